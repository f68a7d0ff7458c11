/*
 * Expandable list adapter in which each object from mObject1List is a group and every group shows
 * the full KPI list as its children, drawn by the shared KPI list adapter. KPI input is kept per
 * object, keyed by MS51_TID. Expanding a group restores that object's values. Collapsing caches
 * them and records in hadInputVlaue whether anything was entered. Save, photo capture and
 * visibility changes cache or restore the last expanded group, where a position of -1 means no
 * group is open and yields a null key.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

/**
 * 对象作为分组、KPI作为子项显示的适配器
 */
public class CprExpandableListAdapter1 extends CprExpandableListAdapterBase {

    public CprExpandableListAdapter1(Context mContext,
                                     ExpandableListView mExpandableListView,
                                     RS27_CPRObjectGroup_CPRGroupEntity mCPRGroupEntity,
                                     List<CprSimpleObjectEntity> mObject1List,
                                     Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1012ListMap,
                                     List<KpiItemEntity> mKpiList,
                                     Bundle savedInstanceState,
                                     Handler mHandler
    ) {
        super(mContext, mExpandableListView, mCPRGroupEntity, mObject1List, mObject1012ListMap, mKpiList, savedInstanceState, mHandler);

        // If the base constructor left a group marked as expanded, that group's KPI values are
        // reloaded right away.
        if(mLastExpandedGroupPosition != -1) {
            restoreKpiState(getKpiStateKey(mLastExpandedGroupPosition));
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has the same children, one per KPI; 0 until the KPI list is loaded.
        return mKpiList == null ? 0 : mKpiList.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group is ignored, so all objects share the same KPI entities; the values per object
        // come from restoring that object's cached state.
        return mKpiList.get(childPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // The child position serves as the row index of the KPI list adapter.
        return mKpiListViewAdapter.getView(childPosition, convertView, parent);
    }


/*================================================Group********************************************************************/

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // The KPI adapter is told which object owns the visible views before that object's values
        // are restored into them.
        mKpiListViewAdapter.setKpiViewParentGroupId(((CprSimpleObjectEntity)getGroup(groupPosition)).MS51_TID);

        restoreKpiState(getKpiStateKey(groupPosition));

    }

    /**
     * Values are cached first because onGroupCollapsed_isHadValue reads the bundle stored under
     * this object's key, so the check sees the latest edits.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        /*被收起前，暂存当前组的里的值*/
        cacheKpiState(getKpiStateKey(groupPosition));

        /*收起时记录该项是否有录入*/
        hadInputVlaue.put(getKpiStateKey(groupPosition), onGroupCollapsed_isHadValue(groupPosition));
        super.onGroupCollapsed(groupPosition);
        // Redraws the groups so they reflect the newly recorded input flag.
        refresh();
    }

    /**
     * 判断kpi是否有录入数据
     */
    private Boolean onGroupCollapsed_isHadValue(int groupPosition){
        // True if any KPI shows input. For circle controls this means a nonzero self-score. For
        // other controls it means non-empty first text, or a first photo with an original path, or
        // a taken door photo for a door-photo control. False when no bundle is cached for the
        // object.
        Boolean isHadInputValue = false;
        boolean isHadInputValueRecord = false; //是否录入数据

        Bundle childkpiState = mKpiItemValueWithObjectMap.getBundle(getKpiStateKey(groupPosition));
        if(childkpiState == null)
            return false;
        for (KpiItemEntity kpiItem : mKpiList) {
            // Text values are stored under the item ID and photos under the item ID plus "PHOTO".
            List<String> kpiEditText = childkpiState.getStringArrayList(kpiItem.getItemID());
            // The score comes from the KpiItemEntity itself, not from the object's cached bundle.
            double kpiItemScore = kpiItem.getItemSelfScore();
            List<PhotoPanelEntity> kpiPhoto = childkpiState.getParcelableArrayList(kpiItem.getItemID() + "PHOTO");

            /*判断是否存在录入：这些控件按分值判断，其余按文本判断*/
            switch (kpiItem.getControlType()){
                case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT:
                case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE:
                case KpiItemEntity.CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                case KpiItemEntity.CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                    if(!isHadInputValueRecord){
                        // A score of 0 counts as no input, e.g. a circle control with score 0 is
                        // treated as empty even if text was stored.
                        if(Utils.obj2double(kpiItemScore, 0) != 0){
                            isHadInputValueRecord = true;
                        }
                    }
                    break;
                default:
                    if(kpiEditText != null && kpiEditText.size()>0){
                        if(!TextUtils.isEmpty(kpiEditText.get(0)) && !isHadInputValueRecord){
                            isHadInputValueRecord = true;
                        }
                    }
                    break;
            }

            /*判断是否存在照片录入*/
            if(kpiPhoto != null && kpiPhoto.size() > 0) {
                if (!TextUtils.isEmpty(kpiPhoto.get(0).getOriginalPath()) && !isHadInputValueRecord) {
                    isHadInputValueRecord = true;
                }
            }

            /*判断门店摊位照是否存在*/
            if(KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO == kpiItem.getControlType()
                    && null != ((WorkStepManagerActivity) mContext).getTakedDoorPhotoEntity()
                    && !isHadInputValueRecord){
                isHadInputValueRecord = true;
            }
        }

        if(isHadInputValueRecord){
            isHadInputValue = true;
        }
        return isHadInputValue;
    }

    /*================================================缓存视图状态*********************************************************/
    private String getKpiStateKey(int groupPosition){
        // Returns null for position -1, which stands for no expanded group, and for an empty or
        // null object list.
        return mObject1List == null || mObject1List.size() == 0 || groupPosition == -1 ? null : mObject1List.get(groupPosition).MS51_TID;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only the open group is cached; collapsed groups were already cached when they closed.
        if(mLastExpandedGroupPosition != -1)
            cacheKpiState(getKpiStateKey(mLastExpandedGroupPosition));//Purpose of saving last visited group
        super.onSaveInstanceState(outState);
    }

    public void onTakePhotoSuccessed(String groupId, List<PhotoPanelEntity> photos) {
        // The open group's values are restored before the base applies the photos, cached again
        // afterwards, and the list is then redrawn; with no open group, the key is null.
        restoreKpiState(getKpiStateKey(mLastExpandedGroupPosition));
        super.onTakePhotoSuccessed(groupId, photos);
        cacheKpiState(getKpiStateKey(mLastExpandedGroupPosition));
        refresh();
    }

    public void onUserVisibleHintChanged(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // Only the open group needs reloading, because collapsed groups show no KPI views.
            if(mLastExpandedGroupPosition != -1) {
                restoreKpiState(getKpiStateKey(mLastExpandedGroupPosition));
            }
            refresh();
        } else {
            // When hidden, the open group's edits are cached so they survive until it becomes
            // visible again.
            if(mLastExpandedGroupPosition != -1) {
                cacheKpiState(getKpiStateKey(mLastExpandedGroupPosition));
            }
        }
    }


}
