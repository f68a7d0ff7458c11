/*
 * Expandable-list adapter in which groups are first-level objects and every expanded group lists
 * the whole KPI list as its children. KPI input state is kept per object, keyed by the group's
 * MS51_TID, in the base class's mKpiItemValueWithObjectMap. Expanding a group passes its id to the
 * KPI view adapter and restores its state. Collapsing caches the state, records in hadInputVlaue
 * whether anything was entered, then refreshes. Saving, photo results and visibility changes act
 * only on mLastExpandedGroupPosition, where -1 means no group.
 */
package net.fentalio.vsfa.v104v.work.cpr;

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
import net.fentalio.vsfa.v104v.work.WorkManagerActivity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprGroupEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.KpiItemEntity;

public class CprExpandableListAdapter1 extends CprExpandableListAdapterBase {

    public CprExpandableListAdapter1(Context context, ExpandableListView listView, CprGroupEntity cprGroupEntity,
                                     List<CprSimpleObjectEntity> object1List,
                                     Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> object2MapList,
                                     List<KpiItemEntity> kpiList,
                                     Bundle savedInstanceState,
                                     Handler refreshKpiValueHandler) {
        super(context, listView, cprGroupEntity, object1List, object2MapList, kpiList, savedInstanceState, refreshKpiValueHandler);

        // The value left by the base constructor; -1 means nothing was expanded, so nothing is
        // restored.
        int groupPosition = mLastExpandedGroupPosition;
        if(groupPosition != -1){//恢复上次展开的分组的数据
            restoreKpiState(getKpiStateKey(groupPosition));
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Every group shares the same children: the full KPI list, indexed by child position.
        return mKpiList.get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mKpiList == null ? 0 : mKpiList.size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The same KPI item views serve every group; which object's values they show depends on
        // the state restored last.
        return mKpiListViewAdapter.getView(childPosition, convertView, parent);
    }

    private String getKpiStateKey(int groupPosition){
        //子项的指标数据统一用一级对象的id进行绑定
        return (groupPosition!=-1 && mObject1List !=null && mObject1List.size() !=0) ? mObject1List.get(groupPosition).MS51_TID : null;
    }

    @Override
    public void onGroupCollapsed(int groupPosition){
        // Caching must come first because the has-value check reads the just-cached bundle from
        // mKpiItemValueWithObjectMap.
        cacheKpiState(getKpiStateKey(groupPosition));
        hadInputVlaue.put(getKpiStateKey(groupPosition),onGroupCollapsed_isHadValue(groupPosition));
        super.onGroupCollapsed(groupPosition);
        refresh();
    }
    private Boolean onGroupCollapsed_isHadValue(int groupPosition) {
        //获取数据
        Bundle hadInputValues = mKpiItemValueWithObjectMap.getBundle(getKpiStateKey(groupPosition));
        // A group whose state was never cached counts as having no input.
        if(hadInputValues == null) return false;
        boolean hadOtherInputKPI=false;
        boolean hadDoorPhotoKPI = false;
        //检测每个指标是否已录入数值或已拍照
        for (KpiItemEntity kpiItem : mKpiList) {
            List<String> entKpiInputValueList = hadInputValues.getStringArrayList(kpiItem.getItemID());
            double entKpiInputScoreValue = kpiItem.getItemSelfScore();
            List<PhotoPanelEntity> hadTakedPhotoList = hadInputValues.getParcelableArrayList(kpiItem.getItemID() + "PHOTO");
            // Control types 15–18 count as entered when the KPI entity's own self-score is
            // non-zero, for example 3.5 but not 0.0. All other types count when the first cached
            // string value is non-empty.
            switch (kpiItem.getControlType()) {
                case 15:
                case 16:
                case 17:
                case 18:
                    //这几类控件以自评分是否非0判断是否已录入
                    if(!hadOtherInputKPI) {
                        hadOtherInputKPI = Utils.obj2double(entKpiInputScoreValue, 0.0) != 0.0;
                    }
                    break;
                default:
                    if(entKpiInputValueList != null && entKpiInputValueList.size() > 0
                            && !TextUtils.isEmpty(entKpiInputValueList.get(0)) && !hadOtherInputKPI) {
                        hadOtherInputKPI = true;
                    }
                    break;
            }
            // Any KPI whose cached photo list has a non-empty original path on its first photo
            // counts as photographed.
            if(hadTakedPhotoList != null && hadTakedPhotoList.size() > 0
                    && !TextUtils.isEmpty(hadTakedPhotoList.get(0).getOriginalPath()) && !hadDoorPhotoKPI) {
                hadDoorPhotoKPI = true;
            }
            //门头照控件以已拍的门头照为准
            if(19 == kpiItem.getControlType() && ((WorkManagerActivity) mContext).getTakedDoorPhotoEntity() != null
                    && !hadDoorPhotoKPI) {
                hadDoorPhotoKPI = true;
            }
        }
        return hadOtherInputKPI||hadDoorPhotoKPI;
    }

    @Override
    public void onGroupExpanded(int groupPosition){
        super.onGroupExpanded(groupPosition);
        // The KPI views learn the group's id before its cached values are restored into them.
        mKpiListViewAdapter.setKpiViewParentGroupId(((CprSimpleObjectEntity)getGroup(groupPosition)).MS51_TID);
        restoreKpiState(getKpiStateKey(groupPosition));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        int groupPosition = mLastExpandedGroupPosition;
        if(groupPosition != -1) {
            cacheKpiState(getKpiStateKey(groupPosition));
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onTakePhotoSuccessed(String objectId, List<PhotoPanelEntity> photoInfos) {
        // If no group is expanded, the key is null for both the restore and the later cache.
        restoreKpiState(getKpiStateKey(mLastExpandedGroupPosition));
        for(KpiItemEntity kpiItemEntity:mKpiList)
        {
            if(objectId.equals(kpiItemEntity.getItemID())){
                kpiItemEntity.setHadTakedPhotos(photoInfos);
                break;
            }
        }
        cacheKpiState(getKpiStateKey(mLastExpandedGroupPosition));
        refresh();
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible){
        if (visible) {
            int groupPosition = mLastExpandedGroupPosition;
            // Only the last expanded group's state is restored when the page becomes visible, and
            // cached again when it is hidden.
            if(groupPosition != -1) {
                restoreKpiState(getKpiStateKey(groupPosition));
            }
            refresh();//恢复数据后立即刷新页面
        } else {
            int groupPosition = mLastExpandedGroupPosition;
            if(groupPosition != -1) {
                cacheKpiState(getKpiStateKey(groupPosition));
            }
        }
    }
}
