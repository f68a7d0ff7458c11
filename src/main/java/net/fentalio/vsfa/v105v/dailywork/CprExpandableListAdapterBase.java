/*
 * Adapts a list of objects to an ExpandableListView in which each group row shows one object's
 * name, and it keeps at most one group expanded at a time. The KPI items in mKpiList are a single
 * set shared by all groups. Subclasses therefore swap each group's inputs in and out with
 * cacheKpiState and restoreKpiState, keyed by a group id, and the cached bundles live in
 * mKpiItemValueWithObjectMap. onSaveInstanceState writes that map under the group entity's
 * RS32_TID along with the expanded position, and the constructor reads both back from the same
 * keys. Changes from the inner KpiListViewAdapter reach this adapter's own observers through
 * refresh.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkObjectGroupAndKpiGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkSimpleObjectEntity;

public abstract class CprExpandableListAdapterBase implements ExpandableListAdapter {
    protected final DailyWorkObjectGroupAndKpiGroupEntity mDailyWorkGroupEntity;
    protected final List<KpiItemEntity> mKpiList;
    protected final Context mContext;
    protected final LayoutInflater mLayoutInflater;
    protected final ExpandableListView mParentView;
    /**
     * Maps a group id to a bundle of that group's KPI values and photos, as built by getKpiState;
     * it is also the bundle persisted by onSaveInstanceState.
     */
    protected final Bundle mKpiItemValueWithObjectMap = new Bundle();
    protected final DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * -1 means no group is expanded; any other value is the one group onGroupExpanded keeps open.
     */
    protected int mLastExpandedGroupPosition = -1;
    /**
     * -1 until getDailyWorkGroupItemHeight first reads the dimension resource.
     */
    protected int mDailyWorkGroupItemHeight = -1;

    public CprExpandableListAdapterBase(Context context, ExpandableListView parentView, DailyWorkObjectGroupAndKpiGroupEntity dailyWorkGroupEntity, List<DailyWorkSimpleObjectEntity> object1Entities, Map<DailyWorkSimpleObjectEntity, ArrayList<DailyWorkSimpleObjectEntity>> objectAndObjectMap, List<KpiItemEntity> kpiList, Bundle savedInstanceStateCache, Handler handler) {
        mContext = context;
        mParentView = parentView;
        mObjectEntityList = object1Entities;
        mDailyWorkGroupEntity = dailyWorkGroupEntity;
        mObjectAndObjectMap = objectAndObjectMap;
        mKpiList = kpiList;
        mHandler = handler;
        mLayoutInflater = LayoutInflater.from(mContext);
        mKpiListViewAdapter = new KpiListViewAdapter(context, kpiList, handler);
        // Any change in the KPI adapter is re-announced to this adapter's observers, so the
        // expandable list redraws as well.
        mKpiListViewAdapter.registerDataSetObserver(new DataSetObserver(){
            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void onInvalidated() {
                refresh();
            }
        });

        //还原相关参数
        //----------------------------------------------------------
        if (savedInstanceStateCache != null) {
            //只还原KPI其他的参数,不还原Object相关参数
            Bundle kpiItemValueWithObjectMap = savedInstanceStateCache.getBundle(dailyWorkGroupEntity.getRS32_TID());
            // Only the KPI cache and the expanded position come back from saved state; the object
            // lists always come from the constructor arguments.
            if (kpiItemValueWithObjectMap != null) {
                mKpiItemValueWithObjectMap.putAll(kpiItemValueWithObjectMap);
            }
            // A missing key yields -1, which matches onSaveInstanceState, since it skips the key
            // when nothing was expanded.
            mLastExpandedGroupPosition = savedInstanceStateCache.getInt("mLastExpandedGroupPosition", -1);
        }
    }
    protected final Handler mHandler;
    protected List<DailyWorkSimpleObjectEntity> mObjectEntityList;
    protected Map<DailyWorkSimpleObjectEntity, ArrayList<DailyWorkSimpleObjectEntity>> mObjectAndObjectMap;
    protected KpiListViewAdapter mKpiListViewAdapter;

    /**
     * An empty state is not stored; any earlier cached entry for the same group is removed.
     */
    protected void cacheKpiState(String groupID) {
        if (groupID == null) return;
        // The snapshot covers every item in the shared mKpiList, so it has to be taken while those
        // items still hold this group's inputs, before restoreKpiState loads another group into
        // them.
        Bundle kpiState = this.getKpiState();
        if (kpiState == null || kpiState.size() <= 0) {
            this.mKpiItemValueWithObjectMap.remove(groupID);
            return;
        }
        this.mKpiItemValueWithObjectMap.putBundle(groupID, kpiState);
    }

    protected int getDailyWorkGroupItemHeight() {
        // The dimension is read once and cached; the cast truncates the float from getDimension to
        // whole pixels.
        if (mDailyWorkGroupItemHeight == -1) {
            mDailyWorkGroupItemHeight = (int) mContext.getResources().getDimension(R.dimen.cpr_group_item_height);
        }
        return mDailyWorkGroupItemHeight;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public abstract void onTakePhotoSuccessed(String photoMappingKey, List<PhotoPanelEntity> oldPhotoList);

    public abstract void onUserVisibleHintChanged(boolean isVisibleToUser);

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mObjectEntityList == null ? null : mObjectEntityList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mObjectEntityList == null ? 0 : mObjectEntityList.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no view to reuse, and its fixed height is set at
        // that point, so recycled rows keep the height.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.dailywork_cpr_obj_expand_list_view_item, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDailyWorkGroupItemHeight()));
        }
        ((TextView)convertView).setText(mObjectEntityList.get(groupPosition).Name);
        return convertView;
    }

    public Bundle getKpiItemValueWithObjectMap() {
        return mKpiItemValueWithObjectMap;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group id is 0, and hasStableIds returns false, which tells the list not to rely on
        // ids.
        return 0;
    }

    /**
     * Builds a bundle with up to two entries per KPI item and leaves out empty lists: input values
     * go under the item id and photos under the item id plus PHOTO. For example, item K1 with two
     * values and one photo gives keys K1 and K1PHOTO, and an item with neither adds nothing.
     */
    private Bundle getKpiState() {
        Bundle kpiState = new Bundle();
        for (KpiItemEntity kpiItem : mKpiList) {
            if (kpiItem.getHadInputOrChoiceValues().size() > 0) {
                kpiState.putStringArrayList(kpiItem.getItemID(), (ArrayList<String>) kpiItem.getHadInputOrChoiceValues());
            }
            if (kpiItem.getHadTakedPhotos().size() > 0) {
                kpiState.putParcelableArrayList(kpiItem.getItemID() + "PHOTO", (ArrayList<? extends Parcelable>) kpiItem.getHadTakedPhotos());
            }
        }
        return kpiState;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    /**
     * A null or empty bundle clears values and photos on every item. Otherwise each item takes its
     * lists from the bundle, and an item with no entry gets null from Bundle's getters, which also
     * clears it.
     */
    private void setKpiState(Bundle kpiState) {
        for (KpiItemEntity kpiItem : mKpiList) {
            if (kpiState == null || kpiState.size() == 0) {
                kpiItem.setHadInputOrChoiceValues(null);
                kpiItem.setHadTakedPhotos(null);
            } else {
                String mKpiID = kpiItem.getItemID();
                kpiItem.setHadInputOrChoiceValues(kpiState.getStringArrayList(mKpiID));
                kpiItem.setHadTakedPhotos(kpiState.getParcelableArrayList(mKpiID + "PHOTO"));
            }
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return this.getGroupCount() == 0;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Only the tracked group resets the marker; collapsing any other group leaves it
        // unchanged.
        if (mLastExpandedGroupPosition == groupPosition) {
            mLastExpandedGroupPosition = -1;
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Expanding a different group collapses the previous one, so only one stays open;
        // expanding with nothing open, or re-expanding the same group, just records the position.
        if(mLastExpandedGroupPosition != -1 && mLastExpandedGroupPosition != groupPosition){
            mParentView.collapseGroup(mLastExpandedGroupPosition);
            mLastExpandedGroupPosition = groupPosition;
        }else {
            mLastExpandedGroupPosition = groupPosition;
        }

    }

    public void onSaveInstanceState(Bundle outState) {
        if (mLastExpandedGroupPosition != -1) {
            outState.putInt("mLastExpandedGroupPosition", mLastExpandedGroupPosition);
        }
        // The KPI map is keyed by the group entity's RS32_TID, so adapters for different groups
        // can write into one outState without overwriting each other's map.
        outState.putBundle(mDailyWorkGroupEntity.getRS32_TID(), mKpiItemValueWithObjectMap);
    }

    /**
     * mode 0 searches forward from the next item, mode 1 searches backward from the previous item,
     * any other mode searches backward from lastLocatedPosition.
     */
    public int quicklyLocate(String textForLocate, int lastLocatedPosition, int mode) {
        // Returns -2 for blank search text, -1 when the list is empty or no name matches, and
        // otherwise the index of the first match in the search direction.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(textForLocate)) return -2;
        if (mObjectEntityList == null || mObjectEntityList.size() == 0) return -1;
        int fromIndex;
        // With no earlier hit, the search starts at 0 in every mode. For example, a last hit of 3
        // gives a start of 4 for mode 0, 2 for mode 1 and 3 for any other mode, while a last hit
        // of -1 in mode 1 checks only index 0.
        if (lastLocatedPosition < 0) {
            fromIndex = 0;
        } else {
            if (mode == 1) {
                fromIndex = lastLocatedPosition - 1;
            } else if (mode == 0) {
                fromIndex = lastLocatedPosition + 1;
            } else {
                fromIndex = lastLocatedPosition;
            }
        }
        if (mode == 0) {
            for (int i = fromIndex; i < mObjectEntityList.size(); i++) {
                DailyWorkSimpleObjectEntity item = mObjectEntityList.get(i);
                String name = item.Name;
                // A name matches when it contains the text literally or when the pinyin helper
                // accepts the text against it; blank names are skipped.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(name) && (item.Name.contains(textForLocate) ||
                        HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.Name), textForLocate, 7)
                )) {
                    return i;
                }
            }
        } else {
            // Every mode other than 0 walks backward down to index 0.
            for (int i = fromIndex; i >= 0; i--) {
                DailyWorkSimpleObjectEntity item = mObjectEntityList.get(i);
                String name = item.Name;
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(name) && (item.Name.contains(textForLocate) ||
                        HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.Name), textForLocate, 7)
                )) {
                    return i;
                }
            }
        }
        return -1;
    }


    public void refresh() {
        // Observers registered through registerDataSetObserver, such as the list view using this
        // adapter, receive onChanged and rebuild their rows.
        mDataSetObservable.notifyChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    protected void restoreKpiState(String groupID) {
        if (groupID == null) return;
        // A group with nothing cached gets null here, and setKpiState treats that as clearing
        // every shared KPI item.
        Bundle dailyWorkItemEntityState = mKpiItemValueWithObjectMap.getBundle(groupID);
        setKpiState(dailyWorkItemEntityState);
    }

    public void setObject1AndObject2ListMap(Map<DailyWorkSimpleObjectEntity, ArrayList<DailyWorkSimpleObjectEntity>> map) {
        mObjectAndObjectMap = map;
    }

    public void setObject1List(List<DailyWorkSimpleObjectEntity> dailyWorkCollectEntityList) {
        // The open group is collapsed before the list is swapped, so the stored position cannot
        // point at a row of the new list; the marker is reset only when collapseGroup reports that
        // the group had been expanded.
        if (mLastExpandedGroupPosition != -1) {
            if (mParentView.collapseGroup(mLastExpandedGroupPosition)) {
                mLastExpandedGroupPosition = -1;
            }
        }
        this.mObjectEntityList = dailyWorkCollectEntityList;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }
}
