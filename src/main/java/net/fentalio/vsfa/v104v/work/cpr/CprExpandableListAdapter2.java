/*
 * Shows a two-level expandable list of objects in which one shared KPI input panel is built once
 * and moved under whichever child row the user opened. mLastClickMS51_TID names that open row.
 * Before the panel leaves a row, the row's entries go to cacheKpiState; before the panel shows
 * another row, restoreKpiState loads that row's entries and refreshKpiView rebinds the panel.
 * After a row closes, compareHadInput fills hadInputVlaue and hadInputScore, and getChildView and
 * onClick read those maps to show the row's input icon and score.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v104v.work.WorkManagerActivity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprGroupEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.KpiItemEntity;

/**
 * 这个二级菜单终端陈列与一级菜单享有相同的KPI内容
 */
public class CprExpandableListAdapter2 extends CprExpandableListAdapterBase implements View.OnClickListener {
    private LinearLayout mKpiLinearLayout;
    /**
     * Keyed by child MS51_TID; compareHadInput writes the value and the row views read it as the
     * score label.
     */
    public Map<String, String> hadInputScore = new HashMap<>();//存放用户输入KPI时分配的分数
    /**
     * 最后点击的MS51_TID
     */
    private String mLastClickMS51_TID = null;

    /**
     * A saved open-row id is read back before the panel is built, so the next getChildView can
     * reattach the panel to that row.
     */
    public CprExpandableListAdapter2(Context context, ExpandableListView expandableListView, CprGroupEntity cprGroup, List<CprSimpleObjectEntity> object1List, Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> object1AndObject2ListMap, List<KpiItemEntity> kpiList, Bundle  savedInstanceState , Handler onTakePhotoCallbackHandler) {
        super(context, expandableListView, cprGroup, object1List, object1AndObject2ListMap, kpiList, savedInstanceState, onTakePhotoCallbackHandler);
        if (savedInstanceState != null) {
            mLastClickMS51_TID = savedInstanceState.getString("mLastClickMS51_TID");
        }
        initKpiView();
    }

    /**
     * 判断这个Object是否有输入
     */
    public boolean compareHadInput(String object2_tid) {
        Bundle bundle = this.mKpiItemValueWithObjectMap.getBundle(object2_tid);
        if (bundle == null || bundle.size() == 0) {
            return false;
        }
        double scoreSum = 0d;
        boolean hadInput = false;
        boolean hadPhoto = false;
        for (KpiItemEntity kpiItemEntity : mKpiList) {
            List<String> values = bundle.getStringArrayList(kpiItemEntity.getItemID());
            List<PhotoPanelEntity> photos = bundle.getParcelableArrayList(kpiItemEntity.getItemID() + "PHOTO");
            // Bundle.getDouble gives 0 when the key is missing, so an item with no score adds
            // nothing to the sum.
            double singleScore = bundle.getDouble(kpiItemEntity.getItemID() + "Score");
            scoreSum += singleScore;
            switch (kpiItemEntity.getControlType()) {
                // For control types 15 to 18 only a nonzero score counts as input. Scores of 0 and
                // 2.5 set hadInput, and scores of all 0 leave it false even if values exist.
                case 15:
                case 16:
                case 17:
                case 18: {
                    if (!hadInput) {
                        hadInput = Utils.obj2double(singleScore, 0) != 0;
                    }
                    break;
                }
                default: {
                    // For every other type, a non-empty first value counts as input.
                    if (values != null && values.size() > 0 && !TextUtils.isEmpty(values.get(0))) {
                        if (!hadInput) {
                            hadInput = true;
                        }
                    }
                }
            }
            // A photo counts only if the first entry has a non-empty original path. This is
            // tracked apart from input, so a row with photos but no values still reports true.
            if (photos != null && photos.size() > 0 && !TextUtils.isEmpty(photos.get(0).getOriginalPath())) {
                if (!hadPhoto) {
                    hadPhoto = true;
                }
            }

            // Type 19 looks at the hosting WorkManagerActivity for a door photo rather than at the
            // bundle. The cast fails if mContext is any other kind of context.
            if (19 == kpiItemEntity.getControlType()) {//门头照特殊处理
                if (((WorkManagerActivity) mContext).getTakedDoorPhotoEntity() != null) {
                    if (!hadPhoto) {
                        hadPhoto = true;
                    }
                }
            }
        }
        // The sum of all item scores is stored as the string NumberUtils.getRoundPoint gives for
        // it with 1. For example, scores 2 and 1.5 sum to 3.5 before that call.
        hadInputScore.put(object2_tid, NumberUtils.getRoundPoint(scoreSum, 1));
        return hadInput || hadPhoto;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.work_cpr_obj_kpi_item, parent, false);
        }
        LinearLayout parentLayout = (LinearLayout)convertView.findViewById(R.id.parentLayout);
        CprSimpleObjectEntity cprSimpleEntity = getCprSimpleObjectEntity(groupPosition, childPosition);
        //region 添加KPI
        LinearLayout kpiParent = mKpiLinearLayout == null ? null : (LinearLayout)mKpiLinearLayout.getParent();
        // The score text uses the z1021 format when a score is stored and the s1006 string
        // otherwise. It is shown only when the row is marked as having input.
        TextView score_view = (TextView)convertView.findViewById(R.id.txvScore);
        String score = hadInputScore.get(cprSimpleEntity.MS51_TID);
        if (TextUtils.isEmpty(score)){
            score_view.setText(TextUtils.getString(R.string.s1006));
        }else{
            score_view.setText(String.format(TextUtils.getString(R.string.z1021), score));
        }
        View childIco_view = (TextView)convertView.findViewById(R.id.txvChildIco);
        Boolean hadInput = hadInputVlaue.get(cprSimpleEntity.MS51_TID);
        if (hadInput != null && hadInput == true){
            childIco_view.setVisibility(View.VISIBLE);
            score_view.setVisibility(View.VISIBLE);
        }else{
            childIco_view.setVisibility(View.GONE);
            score_view.setVisibility(View.GONE);
        }
        // While its own row is open, the panel takes the place of the summary, so the icon and
        // score are hidden.
        if(cprSimpleEntity.MS51_TID.equals(mLastClickMS51_TID)){
            childIco_view.setVisibility(View.GONE);
            score_view.setVisibility(View.GONE);
            // The cache is read only while the panel is detached; an attached panel holds the
            // live entries, which may not be cached yet.
            if(kpiParent == null){
                restoreKpiState(mLastClickMS51_TID);
            }
            refreshKpiView();
            // A recycled row view can still hold the panel for another position. In that case the
            // panel is detached from that layout and attached here, with focus cleared so no field
            // in it keeps focus.
            if(kpiParent == null && mKpiLinearLayout != null){
                parentLayout.addView(mKpiLinearLayout);
            }
            else if(kpiParent != parentLayout){
                kpiParent.removeView(mKpiLinearLayout);
                mKpiLinearLayout.clearFocus();
                parentLayout.addView(mKpiLinearLayout);
            }
        }
        else{
            // The recycled view holds the panel but now shows a different child. The open row's
            // entries are cached under mLastClickMS51_TID before the panel is detached, so they
            // are not lost when that row scrolls back.
            if(kpiParent == parentLayout){
                childIco_view.setVisibility(hadInput != null && hadInput ? View.VISIBLE : View.GONE);
                score_view.setVisibility(hadInput != null && hadInput ? View.VISIBLE : View.GONE);
                cacheKpiState(mLastClickMS51_TID);
                kpiParent.removeView(mKpiLinearLayout);
                mKpiLinearLayout.clearFocus();
            }
        }
        for(int i=0;i<mKpiListViewAdapter.getCount();i++){
            // The parent id passed to the KPI adapter joins the group's MS51_TID and the child's
            // MS51_TID, for example "G1" and "C7" give "G1C7".
            mKpiListViewAdapter.setKpiViewParentGroupId(((CprSimpleObjectEntity) getGroup(groupPosition)).MS51_TID + cprSimpleEntity.MS51_TID);
        }
        //endregion
        Button button = (Button) convertView.findViewById(android.R.id.title);
        // The tag carries the child's MS51_TID, which onClick reads to know which row was tapped.
        button.setOnClickListener(new OnNoRepeatClickListener(this));
        button.setTag(getCprSimpleObjectEntity(groupPosition, childPosition).MS51_TID);
        button.setText(getCprSimpleObjectEntity(groupPosition, childPosition).Name);

        ImageView view_ico = (ImageView)convertView.findViewById(R.id.title_ico);
        // Only children of type "05" show an image, taken from the group picture map under the
        // child's ID.
        if("05".equals(getCprSimpleObjectEntity(groupPosition, childPosition).Type)){
            view_ico.setVisibility(View.VISIBLE);
            String pic_key = getCprSimpleObjectEntity(groupPosition, childPosition).ID;
            String url = getCprGroupPic().get(pic_key);
            SyncServiceDwonCustomerImage.setImage(mContext, view_ico, url);
        }else{
            view_ico.setVisibility(View.GONE);
        }


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.getCprSimpleObjectEntitys(groupPosition).size();
    }

    public CprSimpleObjectEntity getCprSimpleObjectEntity(int groupPosition, int childPosition) {
        return this.getCprSimpleObjectEntitys(groupPosition).get(childPosition);
    }

    /**
     * 获取某一组下的子项列表,取不到时返回空列表
     * @param groupPosition groupPosition
     * @return list
     */
    public ArrayList<CprSimpleObjectEntity> getCprSimpleObjectEntitys(int groupPosition) {
        // Gives a new empty list for position -1, for a missing or empty group list, or for a
        // group with no mapped children. Otherwise it gives the mapped list itself, so changes to
        // it change the adapter's data.
        if(groupPosition == -1
                || mObject1List == null
                || mObject1List.size() == 0
                || mObject1AndObject2ListMap == null){
            return new ArrayList<>();
        }
        ArrayList<CprSimpleObjectEntity> children = mObject1AndObject2ListMap.get(mObject1List.get(groupPosition));
        if(children == null){
            return new ArrayList<>();
        }
        return children;
    }

    @SuppressLint("InflateParams")
    private void initKpiView(){
        // Runs once, and makes no panel when there are no KPI items. With no panel, onClick
        // ignores row taps.
        if(mKpiLinearLayout != null){
            return;
        }
        if(mKpiListViewAdapter.isEmpty()){
            return;
        }
        mKpiLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.work_cpr_obj_kpi_layout, null);
        int count = mKpiListViewAdapter.getCount();
        // Children are added in adapter order, which refreshKpiView relies on when it passes
        // getChildAt(index) back as the view to reuse.
        for (int index = 0; index < count; index++) {
            View convertView = mKpiListViewAdapter.getView(index, null, mKpiLinearLayout);
            convertView.findViewById(R.id.items_separator_line).setVisibility(View.VISIBLE);
            mKpiLinearLayout.addView(convertView);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles three cases: no row open yet, the open row tapped again to close it, or another
        // row tapped to move the panel.
        if (v.getId() == android.R.id.title && mKpiLinearLayout != null) {
            String MS51_TID = (String) v.getTag();
            if(!mKpiLinearLayout.isShown()){
                mKpiLinearLayout.setVisibility(View.VISIBLE);
            }
            if(mLastClickMS51_TID == null){      //第一次进入
                restoreKpiState(MS51_TID);
                refreshKpiView();
                ((LinearLayout)v.getParent().getParent()).addView(mKpiLinearLayout);
                mLastClickMS51_TID = MS51_TID;
                refresh();
                return;
            }
            else if(mLastClickMS51_TID.equals(MS51_TID)){             // 点击已打开调查项 要关闭
                // Entries are cached before compareHadInput reads them, so its result matches the
                // latest input.
                cacheKpiState(mLastClickMS51_TID);
                boolean hadInput = compareHadInput(mLastClickMS51_TID);
                hadInputVlaue.put(MS51_TID, hadInput);
                LinearLayout parent = (LinearLayout)mKpiLinearLayout.getParent();
                parent.removeView(mKpiLinearLayout);
                // After the panel is removed, parent still refers to the closed row's layout, so
                // its icon and score can be updated in place.
                View childIco_view = (TextView)parent.findViewById(R.id.txvChildIco);
                TextView score_view = (TextView)parent.findViewById(R.id.txvScore);
                String score = hadInputScore.get(MS51_TID);
                if (TextUtils.isEmpty(score)){
                    score_view.setText(TextUtils.getString(R.string.s1006));
                }else{
                    score_view.setText(String.format(TextUtils.getString(R.string.z1021), score));
                }
                if (hadInput){
                    childIco_view.setVisibility(View.VISIBLE);
                    score_view.setVisibility(View.VISIBLE);
                }else{
                    childIco_view.setVisibility(View.GONE);
                    score_view.setVisibility(View.GONE);
                }
                mKpiLinearLayout.clearFocus();
                mLastClickMS51_TID = null;
                // This path returns early and skips the final refresh(), since the row summary was
                // already updated directly.
                return;
            }
            else{                          // 点击未打开调查项 要打开
                LinearLayout parent = (LinearLayout)mKpiLinearLayout.getParent(); // 从当前行删除KPI
                // The panel can be detached, for example after scrolling recycled its row. In that
                // case the old row is not re-scored here, and the new row's entries are still
                // restored.
                if(parent != null){
                    cacheKpiState(mLastClickMS51_TID);
                    boolean hadInput = compareHadInput(mLastClickMS51_TID);
                    hadInputVlaue.put(mLastClickMS51_TID, hadInput);
                    parent.removeView(mKpiLinearLayout);
                    View childIco_view = (TextView)parent.findViewById(R.id.txvChildIco);
                    TextView score_view = (TextView)parent.findViewById(R.id.txvScore);
                    String score = hadInputScore.get(mLastClickMS51_TID);
                    if (TextUtils.isEmpty(score)){
                        score_view.setText(TextUtils.getString(R.string.s1006));
                    }else{
                        score_view.setText(String.format(TextUtils.getString(R.string.z1021), score));
                    }
                    if (hadInput){
                        childIco_view.setVisibility(View.VISIBLE);
                        score_view.setVisibility(View.VISIBLE);
                    }else{
                        childIco_view.setVisibility(View.GONE);
                        score_view.setVisibility(View.GONE);
                    }
                    mKpiLinearLayout.clearFocus();
                }
                restoreKpiState(MS51_TID);
                refreshKpiView();
                ((LinearLayout)v.getParent().getParent()).addView(mKpiLinearLayout);  // 添加KPI到点击那行
                // The new row's entries are restored and bound before the panel is attached, so it
                // never shows the previous row's values.
                mLastClickMS51_TID = MS51_TID;                                        // 更新全局变量为“已打开”
            }
        }
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The open id goes under the same key the constructor reads. Its entries are cached before
        // the base class saves its own state.
        if(mLastClickMS51_TID != null){
            outState.putString("mLastClickMS51_TID", mLastClickMS51_TID);
            cacheKpiState(mLastClickMS51_TID);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * 照片采集成功后的回调,把照片设置到对应的KPI项上并刷新KPI视图
     * @param itemId KPI项ID
     * @param takePhotos 拍到的照片
     */
    @Override
    public void onTakePhotoSuccessed(String itemId, List<PhotoPanelEntity> takePhotos) {
        //来自KPI的拍照回调(KPI是共享的，所以不用区分是哪一个Activity Of Fragment)
        restoreKpiState(mLastClickMS51_TID);//为了拿到动态生成的EditTextView的值
        for (KpiItemEntity kpiItemEntity: mKpiList) {
            // Only the first KPI item with a matching ID gets the photos. The state is cached
            // again afterwards so the photos stay with the open row.
            if (itemId.equals(kpiItemEntity.getItemID())){
                kpiItemEntity.setHadTakedPhotos(takePhotos);
                break;
            }
        }
        cacheKpiState(mLastClickMS51_TID);
        refreshKpiView();
    }

    @Override
    public void onUserVisibleHintChanged(boolean isVisibleToUser) {
        // On becoming visible, the open row's entries are restored into the panel before it is
        // rebound. On hiding, they are cached so they persist while the page is off screen.
        if(isVisibleToUser){ // 进入之前刷新
            if(mLastClickMS51_TID != null){
                restoreKpiState(mLastClickMS51_TID);
            }
            refreshKpiView();
        }else{ // 退出之前发送缓存
            if(mLastClickMS51_TID != null) {
                cacheKpiState(mLastClickMS51_TID);
            }
        }
    }

    /**
     * Rebinds each KPI view in place rather than building new ones. This assumes the panel still
     * holds one child per adapter item in the same order.
     */
    private void refreshKpiView(){
        if(mKpiLinearLayout != null && mKpiListViewAdapter != null && !mKpiListViewAdapter.isEmpty()) {
            final int count = mKpiListViewAdapter.getCount();
            for (int index = 0; index < count; index++) {
                mKpiListViewAdapter.getView(index, mKpiLinearLayout.getChildAt(index), mKpiLinearLayout);
            }
        }
    }

}
