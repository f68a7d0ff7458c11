/*
 * Shows a list of key/value entries as a popup below an anchor view, with a
 * DropDownListPopupWindowListener supplying size, offsets, optional setup hooks and the selection
 * callback. Each call to show builds a new ListView and PopupWindow. Tapping a row closes the
 * popup and then reports the chosen entry.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;

/**
 * 单击按钮显示下拉列表界面 的公共类
 */
public class DropDownListPopupWindow {

    public static void show(final View anchorView, List<KeyValueEntity> list, final DropDownListPopupWindowListener listener) {
        final Context context = anchorView.getContext();

        // Size and offsets are read once, before the list exists; the default width is the
        // anchor's current width, which is 0 if the anchor has not been laid out.
        final int width = listener.getPopupWindowWidth(anchorView);
        final int height = listener.getPopupWindowHeight(anchorView);
        final int horizontalOffset = listener.getPopupWindowHorizontalOffset(anchorView);
        final int verticalOffset = listener.getPopupWindowVerticalOffset(anchorView);

        final ListView listView = new ListView(context);
        final PopupWindow pw = new PopupWindow(listView, width, height);
        listView.setAdapter(new InnerAdapter(context, R.layout.popup_view_list_item, list));
        listView.setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, KeyValueEntity selectedItem) {
                // The popup is closed before the listener is told of the selection.
                pw.dismiss();
                listener.onDropDownItemSelected(anchorView, selectedItem);
            }
        });
        // Called after the adapter and item listener are set, so anything the listener changes
        // here replaces them.
        listener.initListView(listView);

        pw.setFocusable(true);// 使其聚集
        pw.setOutsideTouchable(true);// 点击外围隐藏框自动取消
        // 0 is a fully transparent ARGB color.
        pw.setBackgroundDrawable(new ColorDrawable(0));// 设置透明背景
        // Runs after the defaults above, so a listener can change focus, outside-touch behaviour
        // or background.
        listener.initPopupWindow(pw);
        pw.showAsDropDown(anchorView, horizontalOffset, verticalOffset);
    }
    /**
     * Only onDropDownItemSelected must be implemented; the other hooks default to anchor width,
     * wrap-content height and zero offsets.
     */
    public static abstract class DropDownListPopupWindowListener {
        public abstract void onDropDownItemSelected(View anchorView,KeyValueEntity selectedItem);
        public void initListView(ListView listView){}
        public void initPopupWindow(PopupWindow popupWindow){}
        public int getPopupWindowWidth(View anchorView) {
            return anchorView.getWidth();
        }
        public int getPopupWindowHeight(View anchorView) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        public int getPopupWindowHorizontalOffset(View anchorView) {
            return 0;
        }
        public int getPopupWindowVerticalOffset(View anchorView) {
            return 0;
        }
    }

    private static class InnerAdapter extends BaseAdapterEx3<KeyValueEntity>{
        public InnerAdapter(Context context, int mResoures, List<KeyValueEntity> lists) {
            super(context, mResoures, lists);
        }
        /**
         * The row layout's root must be a TextView, because the row view is cast to one to show
         * the entry's value.
         */
        @Override
        public void convertView(ViewHolder viewHolder, KeyValueEntity item) {
            ((TextView)viewHolder.convertView).setText(item.getValue());
        }
    }
}
