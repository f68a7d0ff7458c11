/*
 * Shows a single-page display list grouped by indicator, where each group row is a KPI item drawn
 * by the shared KPI row adapter and no group has child rows. All KPI state is kept under one key,
 * the MS69_TID of the first object in mObjectEntityList, so every save, restore, photo update and
 * visibility change calls getKpiStateKey(0). Changes to the KPI items follow a fixed order:
 * restoreKpiState for the key, edit the items, cacheKpiState for the same key, then refresh.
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
import java.util.Set;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkObjectGroupAndKpiGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkSimpleObjectEntity;

/**
 * 陈列页，单页-按指标分组
 */
public class CprExpandableListAdapter0 extends CprExpandableListAdapterBase {
    public CprExpandableListAdapter0(Context conext, ExpandableListView expandableListView,
                                     DailyWorkObjectGroupAndKpiGroupEntity headerView,
                                     List<DailyWorkSimpleObjectEntity> objectEntityList,
                                     Map<DailyWorkSimpleObjectEntity, ArrayList<DailyWorkSimpleObjectEntity>> objectAndObject2Map,
                                     List<KpiItemEntity> kpiItemList, Bundle savedInstanceState,
                                     Handler handler) {
        super(conext, expandableListView, headerView,objectEntityList, objectAndObject2Map, kpiItemList, savedInstanceState, handler);
        // Fixed at 0 after the base constructor runs, whatever value it set there.
        mLastExpandedGroupPosition = 0;
        // Restores only when rebuilding from a saved state and an object list was given; with an
        // empty list the key passed on is null.
        if(savedInstanceState != null && objectEntityList != null) {
            String ms51Id = getKpiStateKey(0);
            restoreKpiState(ms51Id);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Groups are the KPI items themselves; mKpiList is not null-checked here, but
        // getGroupCount reports 0 when it is null, so no group is requested then.
        return mKpiList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Zero groups when there is no object to key the state by, even if KPI items exist; e.g. 5
        // KPI items with an empty object list give 0.
        return mObjectEntityList == null || mObjectEntityList.size() == 0 || mKpiList == null? 0 : mKpiList.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group position is passed straight to the KPI row adapter as its item position, so
        // both orderings must match.
        return mKpiListViewAdapter.getView(groupPosition, convertView, parent);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
    }

    /**
     * Returns null for a missing or empty object list; every caller here passes 0, so the key is
     * the first object's MS69_TID.
     */
    private final String getKpiStateKey(int groupPosition){
        if(mObjectEntityList == null || mObjectEntityList.size() == 0){
            return null;
        }
        return mObjectEntityList.get(groupPosition).MS69_TID;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Entries are cached under the key before the base class saves its state.
        String ms51Id = getKpiStateKey(0);
        cacheKpiState(ms51Id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTakePhotoSuccessed(String kpiItemId, List<PhotoPanelEntity> photoPanelList) {
        // Restore first so the photo change is applied to the items as held for this key, then
        // cache them back under the same key.
        String lastMs51Id = getKpiStateKey(0);
        restoreKpiState(lastMs51Id);
        for(KpiItemEntity itemEntity : mKpiList){
            // Only the first item whose ID matches is updated; kpiItemId must be non-null when the
            // list has items, since equals is called on it.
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
            String lastMs51Id = getKpiStateKey(0);
            // With no key, which happens when there are no objects, every key in
            // mKpiItemValueWithObjectMap is restored in turn, in the set's iteration order.
            if(lastMs51Id == null) {
                Set<String> myHashMap = mKpiItemValueWithObjectMap.keySet();
                for (String keyName : myHashMap) {
                    restoreKpiState(keyName);
                }
            }else{
                restoreKpiState(lastMs51Id);
            }
            refresh();
        }else{
            // On hiding, the current items are cached under the key; a null key is passed through
            // as is.
            String lastMs51Id = getKpiStateKey(0);
            cacheKpiState(lastMs51Id);
        }
    }

    @Override
    public int quicklyLocate(String keyword, int currentDataIndex, int direction) {
        // Result codes: -2 for a blank keyword, -1 when nothing matches or the list is null or
        // empty, otherwise the matching KPI index.
        int result = -1;
        if (TextUtils.isEmptyOrOnlyWhiteSpace(keyword)) {
            return -2;
        }
        int startPos = currentDataIndex;
        if (mKpiList != null && mKpiList.size() != 0) {
            // A negative index starts at 0 in either direction; direction 0 moves forward from the
            // next item, 1 backward from the previous one, and any other value scans backward
            // starting at currentDataIndex itself.
            if (currentDataIndex < 0) {
                startPos = 0;
            } else if (direction == 0) {
                startPos = currentDataIndex + 1;
            } else if (direction == 1) {
                startPos = currentDataIndex - 1;
            }
            if (direction == 0) {
                for (int index = startPos; index < mKpiList.size(); index++) {
                    KpiItemEntity object = mKpiList.get(index);
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(object.getItemName()))
                        continue;
                    // Case-sensitive substring match; e.g. names "Cola shelf", "Juice", "Cola
                    // end", keyword "Cola", current 0, direction 0 starts at 1, skips "Juice" and
                    // returns 2.
                    if (object.getItemName().indexOf(keyword) != -1){
                        result = index;
                        break;
                    }
                }
            } else {
                // Backward example with the same names: current 2, direction 1 starts at 1, skips
                // "Juice" and returns 0.
                for (int index = startPos; index >= 0; index--) {
                    KpiItemEntity object = mKpiList.get(index);
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(object.getItemName()))
                        continue;
                    if (object.getItemName().indexOf(keyword) != -1){
                        result = index;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void setObject1List(List<DailyWorkSimpleObjectEntity> obj1List) {
        // Replaces the list reference; later getKpiStateKey and getGroupCount calls read the new
        // list.
        mObjectEntityList = obj1List;
    }

}
