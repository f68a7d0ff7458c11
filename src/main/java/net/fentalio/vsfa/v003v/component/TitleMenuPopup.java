/*
 * Shows a list of MenuActionItem rows in a popup window placed below an anchor view near the right
 * screen edge. Adding or clearing items only marks the list dirty. show measures the anchor,
 * attaches a new adapter over the live item list when dirty, and then places the window. Tapping a
 * row dismisses the popup and passes the item at that position, and the position itself, to the
 * registered listener.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.R;

/**
 * 标题栏弹出菜单，菜单项支持显示图标。
 */
public class TitleMenuPopup extends PopupWindow {
    /**
     * 距屏幕右侧的边距
     */
    protected final int LIST_PADDING = 10;
    /**
     * 锚点view在屏幕上的位置
     */
    private final int[] mLocation = new int[2];
    /**
     * 锚点view在屏幕上的区域
     */
    private Rect mRect = new Rect();
    /**
     * Popup的对齐方式
     */
    private int popupGravity = Gravity.NO_GRAVITY;
    /**
     * 列表框
     */
    private ListView mListView;
    /**
     * 是否需要重新布局？每次增删项目后，显示前都会进行一次重新布局
     */
    private boolean mIsDirty;

    /**
     * 要显示的项
     */
    private ArrayList<MenuActionItem> mMenuActionItems = new ArrayList<>();
    /**
     * 单击项目监听器
     */
    private OnItemOnClickListener mItemOnClickListener;
    /**
     * 屏幕大小 宽度
     */
    private int mScreenWidth;
    /**
     * 屏幕大小 高度
     */
    private int mScreenHeight;
    /**
     * 上下文
     */
    private Context mContext;

    public TitleMenuPopup(Context context) {
        // Both sizes are WRAP_CONTENT, so getWidth() later returns the constant -2 rather than a
        // pixel width.
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public TitleMenuPopup(Context context, int width, int height) {
        mContext = context;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        // The screen size is read once here and is not refreshed, so show keeps using these values
        // if the display changes.
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
        mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();

        setWidth(width);
        setHeight(height);

        // PopupWindow handles outside-touch and back-key dismissal through its background, so a
        // background is set, here an empty bitmap drawable.
        setBackgroundDrawable(new BitmapDrawable());

        // The inflated layout must contain R.id.title_list, which initUI looks up right after
        // this.
        setContentView(LayoutInflater.from(mContext).inflate(R.layout.view_title_popup, null));

        initUI();

    }

    /**
     * 添加一个菜单项。
     *
     * @param QuickActionItem 要添加的动作项目。
     */
    public void addAction(MenuActionItem QuickActionItem) {
        // Null is ignored, and the same item may be added more than once.
        if (QuickActionItem != null) {
            mMenuActionItems.add(QuickActionItem);
            mIsDirty = true;
        }
    }

    /**
     * 添加多个菜单项。
     *
     * @param QuickActionItems 要添加的动作项目链表。
     */
    public void addActions(List<MenuActionItem> QuickActionItems) {
        if (QuickActionItems != null) {
            mMenuActionItems.addAll(QuickActionItems);
            mIsDirty = true;
        }
    }


    /**
     * 删除所有用户操作项目
     */
    public void cleanAction() {
        // Clearing an already empty list leaves the dirty flag unchanged.
        if (!mMenuActionItems.isEmpty()) {
            mMenuActionItems.clear();
            //重新布局标志
            mIsDirty = true;
        }
    }

    public MenuActionItem getAction(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index >= 0 && index < mMenuActionItems.size()) {
            return mMenuActionItems.get(index);
        } else {
            return null;
        }
    }

    /**
     * 获取操作项目的数量。
     *
     * @return 菜单项数量。
     */
    public int getActionCount() {
        return mMenuActionItems.size();
    }

    private void initUI() {
        mListView = getContentView().findViewById(R.id.title_list);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mMenuActionItems directly, which matches the rows because
                // the adapter reads the same list.
                dismiss();
                if (null != mItemOnClickListener) {
                    mItemOnClickListener.onItemClick(mMenuActionItems.get(position),position);
                }
            }
        });

    }

    /**
     * 列表项点击侦听器设置。
     *
     * @param onItemOnClickListener 项目单击侦听器。
     */
    public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
        mItemOnClickListener = onItemOnClickListener;
    }

    /**
     * 显示PopupWindow并插入操作项。
     *
     * @param anchor 锚点view
     */
    public void show(View anchor) {
        // mRect.bottom becomes the screen y just below the anchor, and that is used as the popup's
        // y.
        anchor.getLocationOnScreen(mLocation);
        mRect.set(mLocation[0], mLocation[1], mLocation[0] + anchor.getWidth(), mLocation[1] + anchor.getHeight());
        // A new adapter is attached only after items have changed since the last rebuild.
        if (mIsDirty) {
            populateActions();
        }
        // 显示在view的区域右侧。
        showAtLocation(anchor, popupGravity, mScreenWidth - LIST_PADDING - this.getWidth() / 2, mRect.bottom);

    }

    private void populateActions() {
        // The flag is cleared before the rebuild.
        mIsDirty = false;
        BaseAdapter mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mMenuActionItems.size();
            }

            @Override
            public Object getItem(int position) {
                return mMenuActionItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused. Every property is set again below, including the icon.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_pop, parent, false);
                }
                // The TextView is cached in the row's tag, so a recycled row skips findViewById.
                TextView txtTitle = ViewHolder.get(convertView, R.id.txt_title);
                int titleTextColorId = android.R.color.white;
                // The color is resolved from the resources on each bind.
                txtTitle.setTextColor(mContext.getResources().getColor(titleTextColorId));
                // setTextSize with one argument uses sp, while setPadding and
                // setCompoundDrawablePadding take pixels.
                txtTitle.setTextSize(16);
                txtTitle.setGravity(Gravity.CENTER_VERTICAL);
                txtTitle.setPadding(0, 10, 0, 10);
                txtTitle.setSingleLine(true);
                MenuActionItem QuickActionItem = mMenuActionItems.get(position);
                txtTitle.setText(QuickActionItem.mTitle);
                if(QuickActionItem.mDrawable != null) {
                    txtTitle.setCompoundDrawablePadding(20);
                    txtTitle.setCompoundDrawablesWithIntrinsicBounds(QuickActionItem.mDrawable, null, null, null);
                } else {
                    txtTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                return convertView;
            }
        };
        mListView.setAdapter(mAdapter);
    }

    public static class ViewHolder {
        public static <T extends View> T get(View view, int id) {
            // The row's tag must be either null or this SparseArray keyed by view id; any other
            // tag fails the cast.
            SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
            if (null == viewHolder) {
                viewHolder = new SparseArray<>();
                view.setTag(viewHolder);
            }
            View childView = viewHolder.get(id);
            // A missing id yields null, which is stored but searched again on the next call.
            if (null == childView) {
                childView = view.findViewById(id);
                viewHolder.put(id, childView);
            }
            return (T) childView;
        }
    }

    /**
     * The listener receives the tapped item and its index in the popup's item list.
     */
    public interface OnItemOnClickListener {
        public abstract void onItemClick(MenuActionItem QuickActionItem, int pos);
    }
}
