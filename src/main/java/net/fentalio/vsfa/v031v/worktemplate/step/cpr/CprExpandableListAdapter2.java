/*
 * Expandable list adapter for the CPR step: groups are the first-level objects, each child row is
 * a second-level object, and tapping a child's title opens one shared KPI input panel under that
 * row. Only one panel view exists, and it is moved between rows. mLastClickMS51_TID records which
 * child owns it; cacheKpiState and restoreKpiState save and reload the panel's values under that
 * child's MS51_TID whenever it moves, hides or is saved. After each close, compareHadInput turns
 * the cached values into a has-input flag and a score total, and getChildView uses these for the
 * check mark and score label.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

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
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

public class CprExpandableListAdapter2 extends CprExpandableListAdapterBase implements
        View.OnClickListener
{

    /**
     * The single KPI panel. It stays null when there are no KPI items, and then title taps do
     * nothing.
     */
    private LinearLayout mKpiLinearLayout;
    /**
     * Maps a child's MS51_TID to its KPI score total after NumberUtils.getRoundPoint(total, 1).
     * getChildView and onClick show this text in the row's score label.
     */
    public Map<String,String> hadInputScore = new HashMap<>();

    /**
     * MS51_TID of the child whose row holds the open panel, or null when the panel is closed.
     */
    private String mLastClickMS51_TID = null;


    public CprExpandableListAdapter2(Context context,
                                     ExpandableListView expandableListView,
                                     RS27_CPRObjectGroup_CPRGroupEntity selectedCprGroupEntity,
                                     List<CprSimpleObjectEntity> cprSimpleObjectEntityList,
                                     Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> object1AndObject2ListMap,
                                     List<KpiItemEntity> kpiList, Bundle savedInstanceState, Handler handler) {
        super(context, expandableListView, selectedCprGroupEntity, cprSimpleObjectEntityList, object1AndObject2ListMap, kpiList, savedInstanceState, handler);
        // The open child is restored before the panel is built, so the first getChildView for that
        // child can attach the panel again.
        if (savedInstanceState != null) {
            mLastClickMS51_TID = savedInstanceState.getString("mLastClickMS51_TID");
        }
        initKpiView();
    }

    public boolean compareHadInput(String MS51_TID) {
        // Reads the values cached for this child. With no entry or an empty Bundle, the child
        // counts as not filled in and hadInputScore stays unchanged.
        Bundle bundle = mKpiItemValueWithObjectMap.getBundle(MS51_TID);

        if (bundle == null || bundle.size() == 0) {
            return false;
        }
        double totalScore = 0;
        boolean hadScoreInput = false;
        boolean hadPhotoInput = false;
        for (KpiItemEntity kpiItemEntity:mKpiList){
            List<String> strInputs   = bundle.getStringArrayList(kpiItemEntity.getItemID());
            List<PhotoPanelEntity> photoInputs = bundle.getParcelableArrayList(kpiItemEntity.getItemID() + "PHOTO");
            // Bundle.getDouble gives 0.0 for a missing key, so items without a score add nothing.
            // Example: a type 18 item scored 2.5 and a type 16 item scored 1.25 give totalScore
            // 3.75.
            double score = bundle.getDouble(kpiItemEntity.getItemID() + "Score");
            totalScore += score;
            switch (kpiItemEntity.getControlType()) {
                // score-based control types
                case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT:
                case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE:
                case KpiItemEntity.CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                case KpiItemEntity.CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                    // For scored control types, only a nonzero score counts as input. A score of 0
                    // still leaves the row unmarked.
                    if(!hadScoreInput){
                        hadScoreInput = Utils.obj2double(score,0)!=0;
                    }
                    break;
                default:
                    // Other control types count as input when their first string value is not
                    // empty.
                    if(!hadScoreInput && (strInputs!=null&&strInputs.size()>0&&!TextUtils.isEmpty(strInputs.get(0)))){
                        hadScoreInput =true;
                    }
                    break;

            }
            // A photo counts when the first photo entry of any item has an original path.
            if(photoInputs!=null&&photoInputs.size()>0&&!TextUtils.isEmpty(photoInputs.get(0).getOriginalPath())&&!hadPhotoInput){
                hadPhotoInput = true;
            }
            // For the door-photo item, the photo held by the hosting WorkStepManagerActivity also
            // counts. This cast needs mContext to be that activity.
            if (KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO == kpiItemEntity.getControlType()) {
                // 门头照片
                if (((WorkStepManagerActivity) mContext).getTakedDoorPhotoEntity() != null && !hadPhotoInput) {
                    hadPhotoInput = true;
                }
            }
        }
        // The total is stored even when neither flag is set, so a child with only zero scores
        // still gets a score text.
        hadInputScore.put(MS51_TID,NumberUtils.getRoundPoint(totalScore,1));
        // True if at least one item has a score or text entry, or a photo.
        return hadScoreInput||hadPhotoInput;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.work_cpr_obj_kpi_item, parent, false);
        }
        // parentLayout is the container the shared panel is attached to inside this row.
        LinearLayout parentLayout = (LinearLayout) convertView.findViewById(R.id.parentLayout);
        final CprSimpleObjectEntity simpleObjectEntity = getCprSimpleObjectEntity(groupPosition, childPosition);
        // Where the panel is attached now. Because rows are recycled, this may be another row's
        // layout or this same layout showing a different child.
        LinearLayout parent1 = mKpiLinearLayout == null ? null : (LinearLayout) mKpiLinearLayout.getParent();
        TextView txvScore = (TextView) convertView.findViewById(R.id.txvScore);
        String score  = hadInputScore.get(simpleObjectEntity.MS51_TID);
        if(TextUtils.isEmpty(score)){ //如果子item 没有记录打分，显示未打分
            txvScore.setText(TextUtils.getString(R.string.s1006));
        }else{
            txvScore.setText(String.format(TextUtils.getString(R.string.z1021), score));
        }

        TextView txvChildIco = (TextView) convertView.findViewById(R.id.txvChildIco);
        // Has-input flags live in hadInputVlaue, which onClick fills. With no entry, the check
        // mark and score stay hidden.
        Boolean hashInput = hadInputVlaue.get(simpleObjectEntity.MS51_TID);
        if(hashInput==null || !hashInput){ //填入过值之后，有相关内容显示(√/已打分)
            txvChildIco.setVisibility(View.GONE);
            txvScore.setVisibility(View.GONE);
        }else{
            txvChildIco.setVisibility(View.VISIBLE);
            txvScore.setVisibility(View.VISIBLE);
        }
        // This row shows the child that owns the panel. The markers are hidden while editing, and
        // the panel is refilled and moved here. A View can have only one parent, so it must be
        // removed from its old row before addView.
        if (simpleObjectEntity.MS51_TID.equals(mLastClickMS51_TID)) {
            txvChildIco.setVisibility(View.GONE);
            txvScore.setVisibility(View.GONE);
            restoreKpiState(mLastClickMS51_TID);
            refreshKpiView();
            if (parent1 == null) {
                parentLayout.addView(mKpiLinearLayout);
            } else if (parent1 != parentLayout) {
                parent1.removeView(mKpiLinearLayout);
                mKpiLinearLayout.clearFocus();
                parentLayout.addView(mKpiLinearLayout);
            }
        } else {
            // The recycled row still holds the panel but now shows another child. The owner's
            // values are cached before the panel is detached, so they are not lost.
            if (parent1 == parentLayout) {
                txvChildIco.setVisibility(hashInput != null && hashInput ? View.VISIBLE : View.GONE);
                txvScore.setVisibility(hashInput != null && hashInput ? View.VISIBLE : View.GONE);
                cacheKpiState(mLastClickMS51_TID);
                parent1.removeView(mKpiLinearLayout);
                mKpiLinearLayout.clearFocus();
            }
        }
        int count = mKpiListViewAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Tags the KPI adapter with the group's MS51_TID joined to this child's, e.g. "G1" +
            // "C7" gives "G1C7".
            mKpiListViewAdapter.setKpiViewParentGroupId(((CprSimpleObjectEntity) getGroup(groupPosition)).MS51_TID + simpleObjectEntity.MS51_TID);
        }

        Button btnTitle = (Button) convertView.findViewById(android.R.id.title);
        // Every title tap reaches onClick, which finds the child through the tag set below.
        btnTitle.setOnClickListener(new OnNoRepeatClickListener(this));
        btnTitle.setTag(simpleObjectEntity.MS51_TID);
        btnTitle.setText(simpleObjectEntity.Name);


        ImageView titleIco = (ImageView) convertView.findViewById(R.id.title_ico);
        if ("05".equals(simpleObjectEntity.Type)) {
            titleIco.setVisibility(View.VISIBLE);
            // The image for this row is looked up by the object's ID in the base class's group
            // picture map.
            String pic = getCprGroupPic().get(simpleObjectEntity.ID);
            SyncServiceDwonCustomerImage.setImage(mContext, titleIco, pic);
        } else {
            titleIco.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getCprSimpleObjectEntitys(groupPosition).size();
    }

    public CprSimpleObjectEntity getCprSimpleObjectEntity(int groupPosition, int childPosition) {
        return getCprSimpleObjectEntitys(groupPosition).get(childPosition);
    }

    public ArrayList<CprSimpleObjectEntity> getCprSimpleObjectEntitys(int groupPosition) {
        // Returns a new empty list for position -1, a missing or empty group list, or a missing
        // map. Lists created here are not stored, so adding to them changes nothing.
        if (groupPosition == -1 || mObject1List == null || mObject1List.size() == 0 || mObject1AndObject2ListMap == null) {
            return new ArrayList<>();
        }
        // A group with no entry in the map also gets an empty list, so getChildrenCount returns 0
        // for it.
        ArrayList<CprSimpleObjectEntity> simpleObjectEntities = mObject1AndObject2ListMap.get(mObject1List.get(groupPosition));
        if (simpleObjectEntities == null) {
            simpleObjectEntities = new ArrayList<>();
        }
        return simpleObjectEntities;
    }


    @SuppressLint("InflateParams")
    private void initKpiView() {
        // Builds the panel only once. It stays null when the KPI adapter has no items.
        if (mKpiLinearLayout != null) {
            return;
        }
        if (mKpiListViewAdapter.isEmpty()) {
            return;
        }
        // Inflated with no root because the panel is attached to rows later, in getChildView and
        // onClick.
        mKpiLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.work_cpr_obj_kpi_layout, null);
        int count = mKpiListViewAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Adds one child view per KPI item, in adapter order. refreshKpiView depends on that
            // order.
            View kpiItemView = mKpiListViewAdapter.getView(i, null, mKpiLinearLayout);
            kpiItemView.findViewById(R.id.items_separator_line).setVisibility(View.VISIBLE);
            mKpiLinearLayout.addView(kpiItemView);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == android.R.id.title && mKpiLinearLayout != null) {
            final String MS51_TID = (String) v.getTag();

            // The title's grandparent is the row's parentLayout, and the panel is added there.
            if (!mKpiLinearLayout.isShown()) {
                mKpiLinearLayout.setVisibility(View.VISIBLE);
            }
            // No panel open yet: load the tapped child's values and attach the panel under its
            // row.
            if (mLastClickMS51_TID == null) {
                //第一次初始化
                restoreKpiState(MS51_TID);

                refreshKpiView();
                ((LinearLayout) v.getParent().getParent()).addView(mKpiLinearLayout);
                mLastClickMS51_TID = MS51_TID;
            } else if (mLastClickMS51_TID.equals(MS51_TID)) {
                //显示输入后的那种状态
                cacheKpiState(mLastClickMS51_TID);


                boolean hadInput = compareHadInput(mLastClickMS51_TID);
                hadInputVlaue.put(MS51_TID,hadInput);

                LinearLayout parentLinearLayout = (LinearLayout) mKpiLinearLayout.getParent();
                parentLinearLayout.removeView(mKpiLinearLayout);
                TextView txvChildIco = (TextView) parentLinearLayout.findViewById(R.id.txvChildIco);
                TextView txvScore = (TextView) parentLinearLayout.findViewById(R.id.txvScore);
                String score = hadInputScore.get(MS51_TID);
                if(TextUtils.isEmpty(score)){
                    txvScore.setText(TextUtils.getString(R.string.s1006));
                }else{
                    txvScore.setText(String.format(TextUtils.getString(R.string.z1021), score));
                }
                if(hadInput){
                    txvChildIco.setVisibility(View.VISIBLE);
                    txvScore.setVisibility(View.VISIBLE);
                }else{
                    txvChildIco.setVisibility(View.GONE);
                    txvScore.setVisibility(View.GONE);
                }

                mKpiLinearLayout.clearFocus();
                // Clearing the owner marks the panel as closed. The early return skips refresh(),
                // since this row was updated directly.
                mLastClickMS51_TID = null;
                return;
            } else {
                // Another child was tapped. If the panel is attached, the previous owner is
                // cached, scored and marked as when closing. Then the panel moves to the tapped
                // child.
                LinearLayout parentLinearLayout = (LinearLayout) mKpiLinearLayout.getParent();
                if (parentLinearLayout != null) {
                    //显示添加到item 之后的状态
                    cacheKpiState(mLastClickMS51_TID);

                    boolean hadInput = compareHadInput(mLastClickMS51_TID);
                    hadInputVlaue.put(mLastClickMS51_TID,hadInput);

                    parentLinearLayout.removeView(mKpiLinearLayout);
                    TextView txvChildIco = (TextView) parentLinearLayout.findViewById(R.id.txvChildIco);
                    TextView txvScore = (TextView) parentLinearLayout.findViewById(R.id.txvScore);
                    String score = hadInputScore.get(mLastClickMS51_TID);
                    if(TextUtils.isEmpty(score)){
                        txvScore.setText(TextUtils.getString(R.string.s1006));
                    }else{
                        txvScore.setText(String.format(TextUtils.getString(R.string.z1021), score));
                    }
                    if(hadInput){
                        txvChildIco.setVisibility(View.VISIBLE);
                        txvScore.setVisibility(View.VISIBLE);
                    }else{
                        txvChildIco.setVisibility(View.GONE);
                        txvScore.setVisibility(View.GONE);
                    }

                    mKpiLinearLayout.clearFocus();
                }
                restoreKpiState(MS51_TID);
                refreshKpiView();
                ((LinearLayout) v.getParent().getParent()).addView(mKpiLinearLayout);
                mLastClickMS51_TID = MS51_TID;
            }
        }
        // Redraws the list after the panel opens or moves.
        this.refresh();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The owner id uses the key that the constructor reads back. Its values are cached first,
        // so the base class can save them in outState.
        if (mLastClickMS51_TID != null) {
            outState.putString("mLastClickMS51_TID", mLastClickMS51_TID);
            cacheKpiState(mLastClickMS51_TID);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTakePhotoSuccessed(String controlID, List<PhotoPanelEntity> kpiListTag) {
        // Restores the values before the base class adds the photo and caches them afterwards, so
        // the new photo is saved together with the other values.
        restoreKpiState(mLastClickMS51_TID);//拍照之后要把所有的值看成一个是需要处理的整体，所以要把所有的数据填入到各处
        super.onTakePhotoSuccessed(controlID, kpiListTag);
        cacheKpiState(mLastClickMS51_TID);
        refreshKpiView();
    }

    @Override
    public void onUserVisibleHintChanged(boolean isVisibleToUser) {
        // On becoming visible, the open child's values are loaded back into the panel. On hiding,
        // they are cached, and the owner id is kept for the next showing.
        if (isVisibleToUser) {
            if (mLastClickMS51_TID != null) {
                restoreKpiState(mLastClickMS51_TID);
            }
            refreshKpiView();
        } else {
            if (mLastClickMS51_TID != null) {
                //mLastClickMS51_TID这个属性最好不要清理，因为页面可能会被再次显示。
                cacheKpiState(mLastClickMS51_TID);
            }
        }
    }

    /**
     * Rebinds each KPI item by passing the panel's child at the same index as convertView. This
     * relies on initKpiView having added one child per item, in order.
     */
    private void refreshKpiView() {
        if (mKpiLinearLayout != null) {
            if (mKpiListViewAdapter != null && (!mKpiListViewAdapter.isEmpty())) {
                int count = mKpiListViewAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    mKpiListViewAdapter.getView(i, mKpiLinearLayout.getChildAt(i), mKpiLinearLayout);
                }
            }
        }
    }

}
