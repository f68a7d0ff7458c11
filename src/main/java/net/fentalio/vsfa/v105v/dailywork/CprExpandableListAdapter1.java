/*
 * Shows a single-page display list grouped by product, where each group position indexes an object
 * in mObjectEntityList and every group's children are the same KPI items from mKpiList, drawn by
 * the shared KPI row adapter. Because all groups share those items, KPI state is kept per product
 * under the MS69_TID of the group's object: collapsing a group caches under its key and expanding
 * one restores it. mLastExpandedGroupPosition picks the key for saving state, photo updates and
 * visibility changes, and the key is null when no group is expanded.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkObjectGroupAndKpiGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkSimpleObjectEntity;

/**
 * 陈列页，单页-按产品分组
 */
public class CprExpandableListAdapter1 extends CprExpandableListAdapterBase {

    public CprExpandableListAdapter1(Context conext, ExpandableListView expandableListView,
                                     DailyWorkObjectGroupAndKpiGroupEntity headerView,
                                     List<DailyWorkSimpleObjectEntity> objectEntityList,
                                     Map<DailyWorkSimpleObjectEntity, ArrayList<DailyWorkSimpleObjectEntity>> objectAndObject2Map,
                                     List<KpiItemEntity> kpiItemList, Bundle savedInstanceState,
                                     Handler handler) {
        super(conext, expandableListView, headerView, objectEntityList, objectAndObject2Map, kpiItemList, savedInstanceState, handler);
        // -1 is ExpandableListView.INVALID_POSITION; the last expanded product's entries are
        // restored only when the base constructor left a valid position.
        if(mLastExpandedGroupPosition != -1) {
            String ms51Id = getKpiStateKey(mLastExpandedGroupPosition);
            restoreKpiState(ms51Id);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored: each product shows the same KPI items at the same child
        // positions.
        return mKpiList.get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mKpiList == null? 0:mKpiList.size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return mKpiListViewAdapter.getView(childPosition, convertView, parent);
    }

    private final String getKpiStateKey(int groupPosition){
        // Null for a missing or empty object list or for INVALID_POSITION, so callers can pass
        // mLastExpandedGroupPosition without checking it.
        if(mObjectEntityList == null || mObjectEntityList.size() == 0 || groupPosition == ExpandableListView.INVALID_POSITION){
            return null;
        }
        return mObjectEntityList.get(groupPosition).MS69_TID;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        String ms51Id = getKpiStateKey(groupPosition);
        // Caching comes before super so the entries are stored under the collapsing product's key.
        cacheKpiState(ms51Id);
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // super runs first and the restore after, the reverse of the collapse order.
        super.onGroupExpanded(groupPosition);
        String ms51Id = getKpiStateKey(groupPosition);
        restoreKpiState(ms51Id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(mLastExpandedGroupPosition != ExpandableListView.INVALID_POSITION) {
            String ms51Id = getKpiStateKey(mLastExpandedGroupPosition);
            cacheKpiState(ms51Id);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTakePhotoSuccessed(String kpiItemId, List<PhotoPanelEntity> photoPanelList) {
        // Restore, edit, cache under the same expanded-product key, then refresh; with no expanded
        // group the key is null.
        String lastMs51Id = getKpiStateKey(mLastExpandedGroupPosition);
        restoreKpiState(lastMs51Id);
        for(KpiItemEntity itemEntity : mKpiList){
            // Only the first item with a matching ID is updated; kpiItemId must be non-null when
            // mKpiList has items.
            if(kpiItemId.equals(itemEntity.getItemID())){
                itemEntity.setHadTakedPhotos(photoPanelList);
                break;
            }
        }
        cacheKpiState(lastMs51Id);
        refresh();
    }

    @Override
    public void onUserVisibleHintChanged(boolean visibleToUser) {
        if(visibleToUser){
            if(mLastExpandedGroupPosition != ExpandableListView.INVALID_POSITION) {
                String lastMs51Id = getKpiStateKey(mLastExpandedGroupPosition);
                restoreKpiState(lastMs51Id);
            }
            // Refresh runs on becoming visible even when no group is expanded and nothing was
            // restored.
            refresh();
        }else{
            if(mLastExpandedGroupPosition != ExpandableListView.INVALID_POSITION) {
                String lastMs51Id = getKpiStateKey(mLastExpandedGroupPosition);
                cacheKpiState(lastMs51Id);
            }
        }
    }
}
