/*
 * Expandable-list adapter in which each group row is a KPI item itself and there are no children.
 * Group count and group views come from mKpiList and the KPI list view adapter, but there are no
 * groups unless at least one first-level object exists. KPI input state is cached and restored
 * through the base class under a single key: the MS51_TID of the first first-level object. This
 * happens on save, on photo results and on visibility changes. quicklyLocate searches the KPI
 * names for a text.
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
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprGroupEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.KpiItemEntity;

public class CprExpandableListAdapter0 extends CprExpandableListAdapterBase {

    public CprExpandableListAdapter0(Context context, ExpandableListView expandableListView, CprGroupEntity cprGroupEntity,
                                     List<CprSimpleObjectEntity> object1List,
                                     Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> object2MapList,
                                     List<KpiItemEntity> kpiList,
                                     Bundle savedInstanceState,
                                     Handler refreshKpiValueHandler) {
        super(context, expandableListView, cprGroupEntity, object1List, object2MapList, kpiList, savedInstanceState, refreshKpiValueHandler);

        //此类的分组就是指标本身，没有子项，因此默认展开第一个即可
        mLastExpandedGroupPosition = 0;
        // Restoring only makes sense when rebuilding from saved state and first-level objects were
        // passed in.
        if(savedInstanceState!=null&&object1List!=null){//从缓存恢复数据
            restoreKpiState(getKpiStateKey(0));
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the list that not every row is enabled or selectable.
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mKpiList.get(groupPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With zero children per group, the list never asks for child objects or child views.
        return 0;
    }

    @Override
    public int getGroupCount() {
        // For example, an empty object1List gives 0 groups even with 5 KPIs; one object and 5 KPIs
        // give 5 groups.
        return (mObject1List == null || mObject1List.size() == 0 || mKpiList == null) ? 0 : mKpiList.size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group position is used directly as the KPI index in the KPI view adapter.
        return mKpiListViewAdapter.getView(groupPosition, convertView, parent);
    }

    @Override
    public void setObject1List(List<CprSimpleObjectEntity> object1List) {
        // Only replaces the list; no refresh is triggered here.
        mObject1List = object1List;
    }

    private String getKpiStateKey(int groupPosition){
        //因为这个类没有child，所以直接和【一级】进行绑定
        return ( mObject1List !=null && mObject1List.size() !=0) ? mObject1List.get(groupPosition).MS51_TID : null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The current KPI values are cached under the key before the base class saves its state.
        cacheKpiState(getKpiStateKey(0));
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onGroupExpanded(int groupPosition){
        // 分组即指标本身，展开时不做任何事
    }

    @Override
    public void onGroupCollapsed(int groupPosition){
        // 分组即指标本身，收起时不做任何事
    }

    @Override
    public void onTakePhotoSuccessed(String objectId, List<PhotoPanelEntity> photoInfos) {
        // State is restored first so the photo update lands on the current KPI entities, then
        // cached back so the stored state includes the photos.
        restoreKpiState(getKpiStateKey(0));
        for(KpiItemEntity kpiItemEntity:mKpiList)
        {
            // The first KPI whose item ID equals objectId gets the photos; objectId must not be
            // null because equals is called on it.
            if(objectId.equals(kpiItemEntity.getItemID())){
                kpiItemEntity.setHadTakedPhotos(photoInfos);
                break;
            }
        }
        cacheKpiState(getKpiStateKey(0));
        refresh();
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        if (visible) {
            if (getKpiStateKey(0) == null) {//没有一级对象时，逐个恢复所有已缓存的对象
                // With no first-level object there is no key, so every cached key in the map is
                // restored in turn.
                for(String objId : mKpiItemValueWithObjectMap.keySet()) {
                    restoreKpiState(objId);
                }
            } else
                restoreKpiState(getKpiStateKey(0));
            refresh();//恢复数据后立即刷新页面
        } else {
            cacheKpiState(getKpiStateKey(0));
        }
    }

    @Override
    public int quicklyLocate(String findContent, final int srcPosition, final int nextOrPre) {
        // Returns -2 for blank search text and -1 when the list is empty or nothing matches.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(findContent))
            return  -2;

        if (mKpiList == null || mKpiList.size() == 0)
            return -1;

        //srcPosition < 0 ，那么从头开始定位，如果往上寻找则继续从头开始寻找，这样更符合使用习惯
        int position = srcPosition < 0 ? 0 : (nextOrPre == 0 ? srcPosition + 1 : nextOrPre == 1 ? srcPosition - 1 : srcPosition);
        //查找时，如果往下则从下一个开始，如果往上则从上一个开始并往上寻找
        if (nextOrPre == 0) {
            while (position < mKpiList.size()) {
                KpiItemEntity item = mKpiList.get(position);//在一级字段中查找是否有该内容
                // Case-sensitive substring match on the item name; the returned index is also the
                // group position.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getItemName()) &&
                        item.getItemName().indexOf(findContent) != -1)
                    return position;

                position++;
            }
        } else {
            while (position >= 0) {
                KpiItemEntity item = mKpiList.get(position);//在一级字段中查找是否有该内容
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getItemName()) &&
                        item.getItemName().indexOf(findContent) != -1)
                    return position;

                position--;
            }
        }

        return -1;
    }
}
