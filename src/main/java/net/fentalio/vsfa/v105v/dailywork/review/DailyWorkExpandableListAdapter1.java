/*
 * Adapts daily-work records into a two-level list: each DailyWorkEntity is a group titled by its
 * Obj1Name, and the inner list at the same index of childData holds that group's detail entries.
 * getChildView binds a detail entry by setting its name, showing its value when the value flag
 * parses to 1, and filling a thumbnail strip when the picture flag parses to 1. Thumbnails are
 * built by addDetailImgView and createImageView, carry their file path as a tag, and open in
 * ShowBigPicActivity through onClick.
 */
package net.fentalio.vsfa.v105v.dailywork.review;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class DailyWorkExpandableListAdapter1 implements ExpandableListAdapter , View.OnClickListener{
    private final List<DailyWorkEntity> groupData;
    /**
     * Must stay index-aligned with groupData: childData.get(i) holds the children of group i, and
     * if it has fewer inner lists than groups, getChildrenCount throws IndexOutOfBoundsException
     * for the groups without one.
     */
    private final List<List<DailyWorkDetailEntity>> childData;
    private final LayoutInflater miInflater;
    private final Context mContext;

    public DailyWorkExpandableListAdapter1(List<DailyWorkEntity> groupData, List<List<DailyWorkDetailEntity>> childData, Context mContext){
        this.groupData = groupData;
        this.childData = childData;
        this.mContext = mContext;
        miInflater = LayoutInflater.from(mContext);
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
       return childData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position is the id, so ids are unique only within a group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // The entry is looked up by both positions; the same indices must be valid in
        // getChildrenCount's list or this throws.
        DailyWorkDetailEntity detail = childData.get(groupPosition).get(childPosition);
        if (convertView == null) {
            // Inflated with no parent, so the row's root layout params are not taken from the
            // list.
            convertView = miInflater.inflate(R.layout.review_dailywork_detail_list_item, null);
        }

        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView value = (TextView) convertView.findViewById(R.id.value);
        LinearLayout imgLayout = (LinearLayout) convertView.findViewById(R.id.img_layout);
        name.setText(detail.getItemName());
        // Only a flag that parses to 1 shows the value; any other number hides it, and a null or
        // non-numeric flag throws NumberFormatException.
        if (1 == Integer.parseInt(detail.getISValue())) {
            value.setText(detail.getItemValue());
            value.setVisibility(View.VISIBLE);
        } else {
            value.setVisibility(View.GONE);
        }

        if (1 == Integer.parseInt(detail.getISPic())) {
            // A new DAO is created on each bind, and photos are fetched by TS16_TID each time the
            // child row is drawn.
            DailyWorkDetailEntity.DailyWorkDetailEntityDao dao = new DailyWorkDetailEntity.DailyWorkDetailEntityDao(mContext);
            addDetailImgView(dao.getDailyWorkPhotokList(detail.getTS16_TID()), imgLayout);
            imgLayout.setVisibility(View.VISIBLE);
        } else {
            imgLayout.setVisibility(View.GONE);
        }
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // On first inflation the title TextView is stored as the row's tag, so binds of a recycled
        // row read it back instead of calling findViewById again.
        if (convertView == null) {
            convertView = miInflater.inflate( R.layout.dailywork_group, null);
            TextView groupName = (TextView) convertView.findViewById(R.id.txvName);
            convertView.setTag(groupName);
        }
        // The cast relies on the tag set above; a group row that arrived with any other tag would
        // throw ClassCastException here.
        TextView groupName = (TextView) convertView.getTag();
        groupName.setText(groupData.get(groupPosition).getObj1Name());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report themselves selectable, so the list can deliver child clicks for them.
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

    //根据图片值生成图片
    private void addDetailImgView(List<DailyWorkDetailEntity> entities, LinearLayout imgLayout) {
        // Clearing first keeps a recycled row from showing the previous entry's thumbnails next to
        // the new ones.
        imgLayout.removeAllViews();
        for (int i = 0; i < entities.size(); i++) {
            DailyWorkDetailEntity entity = entities.get(i);
            // Backslashes in the stored URL become forward slashes before it is joined to the
            // image directory path, e.g. shop\a.jpg becomes that directory followed by
            // /shop/a.jpg.
            File file = new File(VSfaConfig.getImageSDFile("").getAbsolutePath() + "/" + (entity.getUrl().replace("\\", "/")));
            View view = createImageView();
            // The absolute path is stored as the tag and read back by onClick.
            view.setTag(file.getAbsolutePath());
            ImageUtils.setImageViewBitmap(view, file.getAbsolutePath());
            imgLayout.addView(view);
        }
    }

    private ImageView createImageView()
    {
        ImageView img = new ImageView(mContext);
        // A sixth of the screen width by integer division (a 720-pixel screen gives 120 px), 40 dp
        // high, with 5 dp left and right margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ScreenUtils.getWidthPixels() / 6,
                Utils.dip2px(mContext, 40));
        params.setMargins(Utils.dip2px(mContext, 5), 0, Utils.dip2px(mContext, 5), 0);
        img.setLayoutParams(params);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clicks go through OnNoRepeatClickListener and then to this adapter's onClick.
        img.setOnClickListener(new OnNoRepeatClickListener(this));
        return img;
    }

    @Override
    public void onClick(View v) {
        // Every view given this adapter as its listener is a thumbnail tagged with its path, so
        // the cast to String holds.
        String filePath = (String)v.getTag();
        ShowBigPicActivity.showImage(mContext, filePath);
    }
}
