/*
 * Expandable list adapter in which each KPI item is a top-level row with no children, drawn by the
 * KPI list adapter shared from the base class. Only the first entry of mObject1List matters: its
 * MS51_TID is the key under which KPI input is cached to, and restored from, the base-class state
 * around instance saving, photo capture and visibility changes. Expanding and collapsing rows does
 * nothing, and a keyword search over KPI names supports quick location.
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
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

/**
 * KPI直接作为分组显示的适配器
 */

public class CprExpandableListAdapter0 extends CprExpandableListAdapterBase {
    public CprExpandableListAdapter0(Context mContext,
                                     ExpandableListView mExpandableListView,
                                     RS27_CPRObjectGroup_CPRGroupEntity mCPRGroupEntity,
                                     List<CprSimpleObjectEntity> mObject1List,
                                     Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1012ListMap,
                                     List<KpiItemEntity> mKpiList,
                                     Bundle savedInstanceState,
                                     Handler mHandler
    ) {
        super(mContext, mExpandableListView, mCPRGroupEntity, mObject1List, mObject1012ListMap, mKpiList, savedInstanceState, mHandler);
        // Assigned after super, so any value the base constructor set is replaced; this layout
        // always works on the first object.
        mLastExpandedGroupPosition = 0;
        if(savedInstanceState != null && mObject1List != null){
            // When rebuilding from saved state, the first object's KPI values are reloaded at
            // once, since no expand event will trigger it.
            restoreKpiState(getKpiStateKey(0));
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getGroupCount() {
        // Rows appear only once both lists are loaded; for example, 1 object and 5 KPIs give 5
        // rows, while an empty object list gives 0 even with KPIs present.
        return mObject1List == null || mObject1List.size() == 0 || mKpiList == null ? 0 : mKpiList.size();//mKpiList 表示没有加载完毕，此时GroupCount为0
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // KPI rows are leaves, so child lookups return 0 or null.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mKpiList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group position is passed straight through as the row index of the KPI list adapter.
        return mKpiListViewAdapter.getView(groupPosition, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        return null;
    }


    /*================================================Group********************************************************************/


    @Override
    public void onGroupExpanded(int groupPosition) {
    }

    /**
     * Left empty and super is not called, so the base expand and collapse handling never runs for
     * these rows.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
    }

    /*================================================缓存视图状态**********************************************************/
    private String getKpiStateKey(int groupPosition) {
        // Null when there are no objects; callers here always pass 0, so state is kept under the
        // first object's key.
        return mObject1List == null || mObject1List.size() == 0 ? null : mObject1List.get(groupPosition).MS51_TID;
    }

    public void onSaveInstanceState(Bundle outState) {
        // The current values are cached before the base writes outState, so that write follows the
        // cache update.
        cacheKpiState(getKpiStateKey(0));
        super.onSaveInstanceState(outState);
    }

    /**
     * The first object's values are restored before the base applies the photos, cached again
     * afterwards, and the list is then redrawn.
     */
    public void onTakePhotoSuccessed(String groupId, List<PhotoPanelEntity> photos) {
        restoreKpiState(getKpiStateKey(0));
        super.onTakePhotoSuccessed(groupId, photos);
        cacheKpiState(getKpiStateKey(0));
        refresh();
    }

    public void onUserVisibleHintChanged(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // With no object key, every key already stored in mKpiItemValueWithObjectMap is
            // restored in turn.
            if(getKpiStateKey(0) == null){
                for (String key : mKpiItemValueWithObjectMap.keySet()) {
                    restoreKpiState(key);
                }
            }
            else {
                restoreKpiState(getKpiStateKey(0));
            }
            refresh();
        } else {
            // When hidden, the edits are cached so they can be restored the next time the view
            // becomes visible.
            cacheKpiState(getKpiStateKey(0));
        }
    }

    /*===========================================Quick Locate============================================================================*/
    @Override
    public int quicklyLocate(String keyword, int lastPosition, int direction) {
        // -2: 关键字无效; -1: 未找到; direction 0: 向下查找, 1: 向上查找
        if (TextUtils.isEmptyOrOnlyWhiteSpace(keyword))
            return -2;
        if (mKpiList == null || mKpiList.size() == 0)
            return -1;

        // A negative lastPosition starts at 0 in either direction; otherwise the search steps one
        // row past the previous hit so that hit is not returned again, e.g. last hit 3 searching
        // down starts at 4.
        if (lastPosition < 0) {
            lastPosition = 0;
        } else if (direction == 0) {
            lastPosition++;
        } else if (direction == 1) {
            lastPosition--;
        }

        // Matching is a case-sensitive substring test on the item name, with blank names skipped;
        // any direction other than 0 searches upward.
        if (direction == 0) {
            for (int i = lastPosition; i < mKpiList.size(); i++) {
                KpiItemEntity entity = mKpiList.get(i);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getItemName()))
                    if (entity.getItemName().indexOf(keyword) != -1)
                        return i;
            }
        } else {
            // Searching up from lastPosition 0 first moves it to -1, so the loop does not run and
            // -1 is returned.
            for (int i = lastPosition; i >= 0; i--) {
                KpiItemEntity entity = mKpiList.get(i);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getItemName()))
                    if (entity.getItemName().indexOf(keyword) != -1)
                        return i;
            }
        }
        return -1;
    }

    /**
     * 手动设置Object1DataList
     */
    public void setObject1List(List<CprSimpleObjectEntity> object1DataList) {
        // Only replaces the list used for row count and state keys; nothing is refreshed here.
        mObject1List = object1DataList;
    }
}
