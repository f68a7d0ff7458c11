/*
 * Shows a double-page display list grouped by product: each group position indexes an object in
 * mObjectEntityList, and its children are the objects mapped to it in mObjectAndObjectMap. A
 * single KPI panel, mKpiLinearLayout, holds one row per KPI item and is moved into the child row
 * whose title button was last clicked; mLastClickMS51_TID records that object's MS69_TID and is
 * the key for every cacheKpiState and restoreKpiState call. onClick opens, closes or switches the
 * panel, and getChildView keeps it in the right row as row views are recycled. The selected ID is
 * written to and read back from the instance-state bundle.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkObjectGroupAndKpiGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkSimpleObjectEntity;

/**
 * 陈列页，双页-按产品分组
 */
public class CprExpandableListAdapter2 extends CprExpandableListAdapterBase implements View.OnClickListener {
    public CprExpandableListAdapter2(Context conext, ExpandableListView expandableListView,
                                     DailyWorkObjectGroupAndKpiGroupEntity headerView,
                                     List<DailyWorkSimpleObjectEntity> objectEntityList,
                                     Map<DailyWorkSimpleObjectEntity, ArrayList<DailyWorkSimpleObjectEntity>> objectAndObject2Map,
                                     List<KpiItemEntity> kpiItemList, Bundle savedInstanceState,
                                     Handler handler) {
        super(conext, expandableListView, headerView, objectEntityList, objectAndObject2Map, kpiItemList, savedInstanceState, handler);
        // Field initializers run right after super() returns, so the value read here is not reset
        // to null afterwards.
        if(savedInstanceState != null) {
            mLastClickMS51_TID = savedInstanceState.getString(KEY_mLastClickMS51_TID);
        }
        // Built after the ID is restored; the panel stays null when the KPI adapter is empty, and
        // title clicks then do nothing.
        initKpiView();
    }

    private String mLastClickMS51_TID = null;                   //有产品被展开,此时记录其ID
    private LinearLayout mKpiLinearLayout;                      //指标列表

    @Override
    public int getChildrenCount(int i) {
        // Zero when the group has no mapped children or the object list or map is missing.
        return getDailyWorkSimpleObjectEntitys(i).size();
    }

    public DailyWorkSimpleObjectEntity getDailyWorkSimpleObjectEntity(int groupPosition, int childPosition) {
        return getDailyWorkSimpleObjectEntitys(groupPosition).get(childPosition);
    }

    public ArrayList<DailyWorkSimpleObjectEntity> getDailyWorkSimpleObjectEntitys(int groupPosition) {
        // Returns the mapped list for the group's object, or a new empty list for position -1,
        // missing data or an unmapped object; adding to that new list does not change the map.
        if (groupPosition != -1 && mObjectEntityList != null && mObjectEntityList.size() != 0 && mObjectAndObjectMap != null) {
            DailyWorkSimpleObjectEntity entity = mObjectEntityList.get(groupPosition);
            ArrayList<DailyWorkSimpleObjectEntity> child = mObjectAndObjectMap.get(entity);
            if (child == null) {
                child = new ArrayList<>();
            }
            return child;
        }
        return new ArrayList<>();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row layout must be a LinearLayout, since the panel is appended to it as a child.
            convertView = mLayoutInflater.inflate(R.layout.dailywork_cpr_obj_kpi_item, parent, false);
        }
        DailyWorkSimpleObjectEntity entity = getDailyWorkSimpleObjectEntity(groupPosition, childPosition);
        // Null when the panel is not attached to any row.
        LinearLayout containerLayout = mKpiLinearLayout == null ? null : (LinearLayout) mKpiLinearLayout.getParent();
        // MS69_TID must be non-null. For the selected object the panel is brought into this row:
        // added if detached, moved if it sits in another row view, left alone if already here.
        if (entity.MS69_TID.equals(mLastClickMS51_TID)) {
            // The cache is read only while the panel is detached; an attached panel holds the
            // live entries, which may not be cached yet.
            if (containerLayout == null) {
                restoreKpiState(mLastClickMS51_TID);
            }
            refreshKpiView();
            if (containerLayout == null && mKpiLinearLayout != null) {
                LinearLayout rowContainer = (LinearLayout) convertView;
                rowContainer.addView(mKpiLinearLayout);
            } else if (containerLayout != convertView) {
                containerLayout.removeView(mKpiLinearLayout);
                mKpiLinearLayout.clearFocus();
                LinearLayout rowContainer = (LinearLayout) convertView;
                rowContainer.addView(mKpiLinearLayout);
            }
        } else if (containerLayout == convertView) {
            cacheKpiState(mLastClickMS51_TID);
            containerLayout.removeView(mKpiLinearLayout);
            mKpiLinearLayout.clearFocus();
        }
        Button mProductBt = (Button) convertView.findViewById(android.R.id.title);
        // A new listener is set on each bind and delegates to onClick; the tag carries the
        // MS69_TID that onClick reads back.
        mProductBt.setOnClickListener(new OnNoRepeatClickListener(this));
        mProductBt.setTag(entity.MS69_TID);
        mProductBt.setText(entity.Name);
        return convertView;
    }

    private void initKpiView() {
        if (mKpiLinearLayout != null) {
            return;
        }
        if (mKpiListViewAdapter.isEmpty()) {
            return;
        }
        // Inflated without a parent; it only gains one when added to a child row.
        mKpiLinearLayout = (LinearLayout) (mLayoutInflater.inflate(R.layout.dailywork_cpr_obj_kpi_layout, null));
        int count = mKpiListViewAdapter.getCount();
        // Rows are added in adapter order, so child i of the panel matches adapter position i,
        // which refreshKpiView relies on.
        for (int i = 0; i < count; i++) {
            View convertView = mKpiListViewAdapter.getView(i, null, mKpiLinearLayout);
            convertView.findViewById(R.id.items_separator_line).setVisibility(View.VISIBLE);
            mKpiLinearLayout.addView(convertView);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == android.R.id.title && mKpiLinearLayout != null) {
            String ms51_id = (String) view.getTag();
            // isShown is also false while the panel is detached, in which case this only sets
            // VISIBLE again.
            if (!mKpiLinearLayout.isShown()) {
                mKpiLinearLayout.setVisibility(View.VISIBLE);
            }
            // Three cases, e.g. clicking A with nothing open restores A and attaches the panel
            // under A; clicking B next caches A, detaches, restores B and attaches under B;
            // clicking B again caches B, detaches and clears the selection.
            if (mLastClickMS51_TID == null) {//先点击某个产品Item
                restoreKpiState(ms51_id);
                refreshKpiView();
                LinearLayout rowContainer = (LinearLayout) view.getParent();

                rowContainer.addView(mKpiLinearLayout);
                mLastClickMS51_TID = ms51_id;
            } else if (mLastClickMS51_TID.equals(ms51_id)) {//后点击上一回同一个元素
                cacheKpiState(mLastClickMS51_TID);

                LinearLayout rowContainer = (LinearLayout) mKpiLinearLayout.getParent();
                rowContainer.removeView(mKpiLinearLayout);
                mKpiLinearLayout.clearFocus();

                mLastClickMS51_TID = null;
            } else {
                LinearLayout mPreSelectedViewParent = (LinearLayout) mKpiLinearLayout.getParent();
                // The panel may already be detached by the recycling path in getChildView, which
                // cached its entries before removing it.
                if (mPreSelectedViewParent != null) {
                    cacheKpiState(mLastClickMS51_TID);//前一个mLastClickMS51_TID还未保存，准备切换其他mLastClickMS51_TID
                    mPreSelectedViewParent.removeView(mKpiLinearLayout);
                    mKpiLinearLayout.clearFocus();
                }
                restoreKpiState(ms51_id);
                refreshKpiView();
                LinearLayout rowContainer = (LinearLayout) view.getParent();
                rowContainer.addView(mKpiLinearLayout);
                mLastClickMS51_TID = ms51_id;
            }
        }
    }

    private final static String KEY_mLastClickMS51_TID = "mLastClickMS51_TID";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mLastClickMS51_TID != null) {
            // The ID goes into the bundle and its entries are cached before the base class saves
            // its state.
            outState.putString(KEY_mLastClickMS51_TID, mLastClickMS51_TID);
            cacheKpiState(mLastClickMS51_TID);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTakePhotoSuccessed(String kpiItemId, List<PhotoPanelEntity> photoPanelList) {
        // Restore, edit, cache under the same ID, then refresh only the panel rows; the key is
        // null when no product is open.
        restoreKpiState(mLastClickMS51_TID);
        for(KpiItemEntity itemEntity : mKpiList){
            // Only the first matching item is updated; kpiItemId must be non-null when mKpiList
            // has items.
            if(kpiItemId.equals(itemEntity.getItemID())){
                itemEntity.setHadTakedPhotos(photoPanelList);
                break;
            }
        }
        cacheKpiState(mLastClickMS51_TID);
        refreshKpiView();
    }

    private void refreshKpiView() {
        if (mKpiLinearLayout != null && mKpiListViewAdapter != null && !mKpiListViewAdapter.isEmpty()) {
            int count = mKpiListViewAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // Passes child i as convertView; the returned view is not added to the panel, so
                // rows update only where the adapter rebinds the view it was given.
                mKpiListViewAdapter.getView(i, mKpiLinearLayout.getChildAt(i), mKpiLinearLayout);
            }
        }
    }

    @Override
    public void onUserVisibleHintChanged(boolean visibleToUser) {
        if(visibleToUser){
            // Restore and cache run only while a product is open, but the panel is refreshed on
            // every show.
            if(mLastClickMS51_TID != null){
                restoreKpiState(mLastClickMS51_TID);
            }
            refreshKpiView();
        }else{
            if(mLastClickMS51_TID != null){
                cacheKpiState(mLastClickMS51_TID);
            }
        }
    }
}
