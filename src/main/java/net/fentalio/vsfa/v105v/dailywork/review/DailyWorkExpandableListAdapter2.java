/*
 * Shows daily-work groups whose children are title buttons; tapping a title opens a detail panel
 * under it, and tapping it again closes it. One panel, mLinearLayout, is inflated once and moved
 * between rows, while note records the MS60_TID of the child that holds it, or null when none
 * does. onClick decides between open, close and switch, and fills the panel through addDetailView,
 * which builds detail rows and their thumbnail strips with addDetailImgView and createImageView.
 * getChildView reattaches or detaches the panel as rows are recycled so that it stays with the
 * matching child. Thumbnail taps also arrive in onClick and open the image in ShowBigPicActivity.
 */
package net.fentalio.vsfa.v105v.dailywork.review;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class DailyWorkExpandableListAdapter2 implements ExpandableListAdapter, View.OnClickListener {
    private final LayoutInflater miInflater;
    private final List<DailyWorkEntity> groupData;
    private final List<List<DailyWorkEntity>> childData;
    private final Context mContext;
    /**
     * The single shared detail panel; a View can have only one parent, so each move removes it
     * from its current parent before adding it to another.
     */
    private LinearLayout mLinearLayout;
    /**
     * MS60_TID of the child whose panel is open, null when closed; it is compared with equals
     * against each bound child, so while it is null no child matches.
     */
    private String note = null;

    public DailyWorkExpandableListAdapter2(List<DailyWorkEntity> groupData, List<List<DailyWorkEntity>> childData, Context mContext) {
        this.groupData = groupData;
        this.childData = childData;
        this.mContext = mContext;
        this.miInflater = LayoutInflater.from(mContext);
        if (mLinearLayout != null) {
            return;
        }
        // Inflated with no parent, so the panel starts detached and the first attach needs no
        // removal.
        mLinearLayout = (LinearLayout) miInflater.inflate(R.layout.dailywork_cpr_obj_kpi_layout, null);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = miInflater.inflate(R.layout.review_dailywork_detail_fragment_item, null);
        }
        // Where the panel is attached at this moment, or null if detached; this is compared below
        // with the row being bound.
        LinearLayout parentLayout = (LinearLayout) mLinearLayout.getParent();
        // Because of recycling, the open child can be bound into any convertView, so the panel is
        // moved here when the ids match. E.g. with note T7, scrolling rebinds the T7 child into a
        // different view, and the panel leaves its old parent and joins this one.
        if (childData.get(groupPosition).get(childPosition).getMS60_TID().equals(note)) {
            if (parentLayout == null) {
                ((LinearLayout) convertView).addView(mLinearLayout);
            } else {
                // If the panel is already in this view, nothing moves; adding it again while it
                // has a parent would throw IllegalStateException.
                if (parentLayout != convertView) {
                    parentLayout.removeView(mLinearLayout);
                    mLinearLayout.clearFocus();
                    ((LinearLayout) convertView).addView(mLinearLayout);
                }
            }
        } else {
            // A recycled row that held the panel but now shows another child must drop it, or the
            // panel would appear under the wrong title.
            if (parentLayout == convertView) {
                parentLayout.removeView(mLinearLayout);
                mLinearLayout.clearFocus();
            }
        }

        Button btnTitle = (Button) convertView.findViewById(R.id.btn_title);
        btnTitle.setText(childData.get(groupPosition).get(childPosition).getObj2Name());
        // The whole entity is kept as the tag so onClick can read its MS60_TID; the listener is
        // set again on every bind.
        btnTitle.setTag(childData.get(groupPosition).get(childPosition));
        btnTitle.setOnClickListener(new OnNoRepeatClickListener(this));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = miInflater.inflate(R.layout.dailywork_group, null);
        }
        TextView groupName = (TextView) convertView.findViewById(R.id.txvName);
        groupName.setText(groupData.get(groupPosition).getObj1Name());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void onClick(View v) {
        // Title buttons carry this id and createImageView sets no id on thumbnails, so any other
        // click is handled as an image tap.
        if (v.getId() == R.id.btn_title) {
            DailyWorkEntity entity = (DailyWorkEntity) v.getTag();
            // No panel open: fill it with this entity's details, attach it to the button's parent,
            // then record the id.
            if (note == null) {
                LinearLayout layout = (LinearLayout) v.getParent();
                DailyWorkDetailEntity.DailyWorkDetailEntityDao dao = new DailyWorkDetailEntity.DailyWorkDetailEntityDao(mContext);
                List<DailyWorkDetailEntity> detailEntities = dao.getDailyWorkInfoList(entity.getMS60_TID());
                addDetailView(detailEntities);
                layout.addView(mLinearLayout);
                note = entity.getMS60_TID();
            } else {
                // Tapping the same title again closes the panel. Trace: tapping T3 opens it with
                // note T3; tapping T3 again removes it and resets note to null.
                if (note.equals(entity.getMS60_TID())) {
                    ((LinearLayout) (mLinearLayout.getParent())).removeView(mLinearLayout);
                    mLinearLayout.clearFocus();
                    note = null;
                } else {
                    // Switching titles: detach the panel from the previous row if it is still
                    // attached, since that row may have been recycled, then rebuild it for the new
                    // entity. E.g. with note T3, tapping T5 moves the panel under T5 and note
                    // becomes T5.
                    LinearLayout parent = (LinearLayout) mLinearLayout.getParent();
                    if(parent != null) {
                        parent.removeView(mLinearLayout);
                        mLinearLayout.clearFocus();
                    }
                    LinearLayout layout = (LinearLayout) v.getParent();
                    DailyWorkDetailEntity.DailyWorkDetailEntityDao dao = new DailyWorkDetailEntity.DailyWorkDetailEntityDao(mContext);
                    List<DailyWorkDetailEntity> detailEntities = dao.getDailyWorkInfoList(entity.getMS60_TID());
                    addDetailView(detailEntities);
                    layout.addView(mLinearLayout);
                    note = entity.getMS60_TID();
                }
            }
        } else {
            String filePath = (String)v.getTag();
            ShowBigPicActivity.showImage(mContext, filePath);
        }
    }

    /**
     * Rebuilds the panel's contents from scratch: old rows are removed, then one detail row per
     * entity is inflated, bound and appended; an empty list leaves the panel empty.
     */
    public void addDetailView(List<DailyWorkDetailEntity> entities) {
        mLinearLayout.removeAllViews();
        for (int i = 0; i < entities.size(); i++) {
            DailyWorkDetailEntity entity = entities.get(i);
            View view = miInflater.inflate(R.layout.review_dailywork_detail_list_item, null);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView value = (TextView) view.findViewById(R.id.value);
            LinearLayout imgLayout = (LinearLayout) view.findViewById(R.id.img_layout);
            name.setText(entity.getItemName());
            // Only a flag that parses to 1 shows the value; a null or non-numeric flag throws
            // NumberFormatException and stops the rebuild partway.
            if (1 == Integer.parseInt(entity.getISValue())) {
                value.setText(entity.getItemValue());
                value.setVisibility(View.VISIBLE);
            } else {
                value.setVisibility(View.GONE);
            }

            // Photos are looked up by each detail's TS16_TID with a new DAO per detail that has
            // the picture flag set.
            if (1 == Integer.parseInt(entity.getISPic())){
                DailyWorkDetailEntity.DailyWorkDetailEntityDao dao = new DailyWorkDetailEntity.DailyWorkDetailEntityDao(mContext);
                addDetailImgView(dao.getDailyWorkPhotokList(entity.getTS16_TID()), imgLayout);
                imgLayout.setVisibility(View.VISIBLE);
            } else {
                imgLayout.setVisibility(View.GONE);
            }
            mLinearLayout.addView(view);
        }
    }

    //根据图片值生成图片
    private void addDetailImgView(List<DailyWorkDetailEntity> entities, LinearLayout imgLayout) {
        // No clearing is needed here, because imgLayout belongs to a row that addDetailView has
        // just inflated.
        for (int i = 0; i < entities.size(); i++) {
            DailyWorkDetailEntity entity = entities.get(i);
            // Backslashes in the stored URL become forward slashes before it is appended to the
            // image directory path, e.g. a\b.jpg becomes that path followed by /a/b.jpg.
            File file = new File(VSfaConfig.getImageSDFile("").getAbsolutePath() + "/" + (entity.getUrl().replace("\\", "/")));
            View view = createImageView();
            view.setTag(file.getAbsolutePath());
            ImageUtils.setImageViewBitmap(view, file.getAbsolutePath());
            imgLayout.addView(view);
        }
    }

    private ImageView createImageView()
    {
        ImageView img = new ImageView(mContext);
        // A sixth of the screen width by integer division, 40 dp high, with 5 dp side margins;
        // e.g. a 1080-pixel screen gives thumbnails 180 px wide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ScreenUtils.getWidthPixels() / 6,
                Utils.dip2px(mContext, 40));
        params.setMargins(Utils.dip2px(mContext, 5), 0, Utils.dip2px(mContext, 5), 0);
        img.setLayoutParams(params);
        // No id is set on the thumbnail, which is how onClick tells it apart from a title button.
        img.setOnClickListener(new OnNoRepeatClickListener(this));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return img;
    }
}
