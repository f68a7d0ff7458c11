/*
 * Adapts a list of CprSimpleObjectEntity groups to an ExpandableListView, drawing each group row
 * and collapsing the previously expanded group when another one opens. It also keeps a cache of
 * KPI input for each object. cacheKpiState and restoreKpiState move values between mKpiList and a
 * Bundle keyed by object ID, and the group rows read that Bundle to show score totals. The
 * constructor reloads the cache and the expanded position from saved state, and
 * onSaveInstanceState writes them back under the group entity's RS27_TID. Changes in the inner
 * KpiListViewAdapter reach this adapter's own observers through refresh.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprGroupEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.KpiItemEntity;

public abstract class CprExpandableListAdapterBase implements ExpandableListAdapter
{
    /**
     * Maps an object ID string to a Bundle of that object's cached KPI values, scores and photos.
     * It is final, so restored state is merged into it with putAll rather than replacing it.
     * getKpiItemValueWithObjectMap and onSaveInstanceState both expose this same instance.
     */
    protected final Bundle mKpiItemValueWithObjectMap = new Bundle();

    protected final Context mContext;
    protected final LayoutInflater mLayoutInflater;
    /**
     * Holds the observers registered on this adapter; refresh notifies them.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * Keyed by a group's MS51_TID; a true value makes getGroupView_PingFen show the txvIco marker
     * for that group. This class only reads it.
     */
    public Map<String, Boolean> hadInputVlaue = new HashMap<>();

    protected final ExpandableListView mParentView;
    protected final CprGroupEntity mCprGroupEntity;

    protected List<CprSimpleObjectEntity> mObject1List;
    protected Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1AndObject2ListMap;
    protected List<KpiItemEntity> mKpiList;

    public CprExpandableListAdapterBase(Context context, ExpandableListView parentView, CprGroupEntity cprGroupEntity, List<CprSimpleObjectEntity> objectList1
            , Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> ObjectAndObject2
            , List<KpiItemEntity> kpiItemList, Bundle mLastState, Handler uiHandler)
    {
        mContext = context;
        mParentView = parentView;
        mCprGroupEntity = cprGroupEntity;
        mObject1List = objectList1;
        mObject1AndObject2ListMap = ObjectAndObject2;
        mKpiList = kpiItemList;
        mHandler = uiHandler;
        mLayoutInflater = LayoutInflater.from(context);
        mKpiListViewAdapter = new KpiListViewAdapter(context, mKpiList,uiHandler);
        // Any change or invalidation of the KPI list adapter calls refresh, so group rows and
        // their totals are redrawn through this adapter's observers.
        mKpiListViewAdapter.registerDataSetObserver(new DataSetObserver() {
                                                        @Override
                                                        public void onChanged()
                                                        {
                                                            CprExpandableListAdapterBase.this.refresh();
                                                        }

                                                        @Override
                                                        public void onInvalidated()
                                                        {
                                                            CprExpandableListAdapterBase.this.refresh();
                                                        }
                                                    }
        );
        // Saved state is optional; with a null bundle the cache stays empty and
        // mLastExpandedGroupPosition stays at -1.
        if (mLastState != null)
        {
            // Reads the sub-bundle under the same RS27_TID key that onSaveInstanceState writes.
            Bundle states = mLastState.getBundle(cprGroupEntity.getRS27_TID());
            if (states != null)
                mKpiItemValueWithObjectMap.putAll(states);
            // The default of -1 matches onSaveInstanceState, which leaves this key out when no
            // group was expanded.
            mLastExpandedGroupPosition = mLastState.getInt("mLastExpandedGroupPosition", -1);
        }
    }

    /**
     * 缓存状态
     *
     * @param validObject 为null时不处理；状态为空时清除该对象的缓存
     */
    protected void cacheKpiState(String validObject)
    {
        if (validObject == null)
        {
            return;
        }
        // getKpiState never returns an empty item entry. An empty result therefore means no item
        // has input or photos, and the object's entry is removed instead of being stored as an
        // empty Bundle.
        Bundle kpiItemValueBundle = getKpiState();
        if (kpiItemValueBundle != null && kpiItemValueBundle.size() > 0)
        {
            mKpiItemValueWithObjectMap.putBundle(validObject, kpiItemValueBundle);
        }
        else
        {
            mKpiItemValueWithObjectMap.remove(validObject);
        }
    }


    /**
     * Created lazily. It maps a group ID to the value passed to
     * SyncServiceDwonCustomerImage.setImage for Type "05" groups. Callers fill it through the
     * reference that getCprGroupPic returns.
     */
    private Map<String, String> mCprGroupIdMap;

    public Map<String, String> getCprGroupPic()
    {
        if (mCprGroupIdMap == null)
        {
            mCprGroupIdMap = new HashMap<>();
        }
        return mCprGroupIdMap;
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        mDataSetObservable.unregisterObserver(observer);
    }


    @Override
    public int getGroupCount()
    {
        // A null list counts as zero groups, and isEmpty relies on this.
        return mObject1List == null ? 0 : mObject1List.size();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return mObject1List == null ? null : mObject1List.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return null;
    }

    /**
     * Every group, child and combined ID is 0, and hasStableIds reports false, so the list view
     * does not use these IDs to track rows.
     */
    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    protected KpiListViewAdapter mKpiListViewAdapter;
    protected final Handler mHandler;

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // Inflates a row only when no recycled view is given; the AbsListView layout params make
        // the row fill the list width.
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.work_cpr_obj_expand_list_view_item, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        // The score widgets, title and icon are all set on every call, because a recycled row
        // still holds the previous group's values.
        getGroupView_PingFen(groupPosition, isExpanded, convertView);
        TextView groupTitle = (TextView) convertView.findViewById(R.id.group_title);
        groupTitle.setText((isExpanded ? "[－] " : "[＋] ") + mObject1List.get(groupPosition).Name);
        CprSimpleObjectEntity group = (CprSimpleObjectEntity) getGroup(groupPosition);
        ImageView ico = (ImageView) convertView.findViewById(R.id.group_title_ico);
        // Only groups whose Type is "05" show the icon, using the value stored for the group ID,
        // which is null if none was put. Other types use GONE, so the icon takes no space.
        if ("05".equals(group.Type))
        {
            ico.setVisibility(View.VISIBLE);
            String TPTID = getCprGroupPic().get(group.ID);
            SyncServiceDwonCustomerImage.setImage(mContext,ico,TPTID);
        }
        else
        {
            ico.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Shows the hadInputVlaue marker and the summed Score of a collapsed group. Both widgets are
     * hidden when CM01_LesseeCM.isOpenPingFen is false or the group is expanded.
     */
    private void getGroupView_PingFen(int groupPosition, boolean isExpanded, View convertView)
    {
        TextView ico = (TextView) convertView.findViewById(R.id.txvIco);
        TextView txvPingFenZhi = (TextView) convertView.findViewById(R.id.txvScore);
        if (!CM01_LesseeCM.isOpenPingFen() || isExpanded)
        {
            ico.setVisibility(View.GONE);
            txvPingFenZhi.setVisibility(View.GONE);

        }
        else
        {
            CprSimpleObjectEntity group = (CprSimpleObjectEntity) getGroup(groupPosition);
            if (group != null)
            {
                // A missing entry counts as false; the null check avoids unboxing a null Boolean.
                Boolean hadInput = hadInputVlaue.get(group.MS51_TID);
                if (hadInput != null && hadInput)
                {
                    ico.setVisibility(View.VISIBLE);
                }
                else
                {
                    ico.setVisibility(View.GONE);
                }
                double pingFenZhi = 0;
                // Reads the cached Bundle for this group's MS51_TID, so the total reflects what
                // cacheKpiState last stored, not input still being edited.
                Bundle states = getKpiItemValueWithObjectMap().getBundle(mObject1List.get(groupPosition).MS51_TID);
                if (states != null)
                {
                    // Adds the "<itemID>Score" value for each KPI. getDouble returns 0 for a
                    // missing key, so items without input add nothing. For example, scores 3.5 and
                    // 2 give 5.5.
                    for (KpiItemEntity kpi : mKpiList)
                    {
                        pingFenZhi = pingFenZhi + states.getDouble(kpi.getItemID() + "Score");
                    }
                }
                // A zero total hides the score text, whether there is no cached state or the
                // scores cancel out.
                if (pingFenZhi == 0)
                {
                    txvPingFenZhi.setVisibility(View.GONE);
                }
                else
                {
                    txvPingFenZhi.setText(String.format(TextUtils.getString(R.string.z1021), pingFenZhi));
                    txvPingFenZhi.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                ico.setVisibility(View.GONE);
                txvPingFenZhi.setVisibility(View.GONE);
            }
        }
    }

    public Bundle getKpiItemValueWithObjectMap()
    {
        return mKpiItemValueWithObjectMap;
    }

    /**
     * 获取状态
     *
     * @return 只有mKpiList中的item才会保存
     */
    private Bundle getKpiState()
    {
        Bundle result = new Bundle();
        for (KpiItemEntity item : mKpiList)
        {
            // An item's values and its Score are written together and only when it has input.
            // setKpiState therefore finds no key for an item that had none.
            if (item.getHadInputOrChoiceValues().size() > 0)
            {
                // The cast requires the item's list to be an ArrayList at runtime, since Bundle
                // stores string lists only as ArrayList.
                result.putStringArrayList(item.getItemID(), (ArrayList<String>) item.getHadInputOrChoiceValues());
                result.putDouble(item.getItemID() + "Score", item.getItemSelfScore());
            }
            // Photos go under "<itemID>PHOTO" whether or not the item has values, so an item can
            // have photos with no Score entry.
            if (item.getHadTakedPhotos().size() > 0)
                result.putParcelableArrayList(item.getItemID() + "PHOTO", (ArrayList<PhotoPanelEntity>) item.getHadTakedPhotos());
        }
        return result;
    }

    /**
     * Overwrites the input values and photos of every item in mKpiList. A null or empty Bundle
     * sets both to null on all items. Scores are not written back here.
     */
    private void setKpiState(Bundle states)
    {
        for (KpiItemEntity item : mKpiList)
        {
            if (states == null || states.size() == 0)
            {
                item.setHadInputOrChoiceValues(null);
                item.setHadTakedPhotos(null);
                continue;
            }
            String id = item.getItemID();
            // An item missing from the Bundle gets null from getStringArrayList and
            // getParcelableArrayList, so its earlier input and photos are cleared.
            item.setHadInputOrChoiceValues(states.getStringArrayList(id));
            item.setHadTakedPhotos(states.<PhotoPanelEntity>getParcelableArrayList(id + "PHOTO"));
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        return getGroupCount() == 0;
    }

    /**
     * Position of the group this adapter last saw expanded, or -1 when there is none.
     */
    protected int mLastExpandedGroupPosition = -1;

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        // Expanding a different group first collapses the tracked one, so opening groups through
        // this path leaves at most one expanded.
        if (mLastExpandedGroupPosition != -1
                && mLastExpandedGroupPosition != groupPosition)
        {
            mParentView.collapseGroup(mLastExpandedGroupPosition);
            mLastExpandedGroupPosition = groupPosition;
        }
        else
        {
            mLastExpandedGroupPosition = groupPosition;
        }
        // Brings the newly expanded group to the top of the list.
        smoothScrollToPositionFromTopWithBugWorkAround(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition)
    {
        // Clears the record only when the collapsed group is the tracked one; collapsing any other
        // group leaves it unchanged.
        if (mLastExpandedGroupPosition == groupPosition)
        {
            mLastExpandedGroupPosition = -1;
        }
    }

    @Override
    public long getCombinedChildId(long groupId, long childId)
    {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId)
    {
        return 0;
    }

    /**
     * Leaves out the position key when nothing is expanded, so the constructor's default of -1
     * applies on restore. The cache holds only what cacheKpiState last stored, so input not yet
     * cached is not saved.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        if (mLastExpandedGroupPosition != -1)
        {
            outState.putInt("mLastExpandedGroupPosition", mLastExpandedGroupPosition);
        }
        outState.putBundle(mCprGroupEntity.getRS27_TID(), mKpiItemValueWithObjectMap);
    }

    public abstract void onTakePhotoSuccessed(String kpiItemID, List<PhotoPanelEntity> photos);

    public abstract void onUserVisibleHintChanged(boolean isVisibleToUser);

    /**
     * 快速定位子项
     *
     * @param keyword      关键字
     * @param startIndex   开始索引不左包含,默认0
     * @param moveRtoLType 移动方向0为向右1为向左
     * @return 当前匹配到监子项，否则-1,如果没有找到关键字返回-2;
     */
    public int quicklyLocate(String keyword, int startIndex, int moveRtoLType)
    {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(keyword))
        {
            return -2;
        }
        if (mObject1List == null || mObject1List.size() == 0)
            return -1;
        // A negative start is clamped to 0 without stepping, so index 0 itself is checked, which
        // is how a search from the first group begins. Directions other than 0 or 1 start at
        // startIndex unchanged.
        if (startIndex < 0)
            startIndex = 0;
        else if (moveRtoLType == 0)
            startIndex++;
        else if (moveRtoLType == 1)
            startIndex--;
        int result = -1;
        if (moveRtoLType == 0)
        {
            for (int i = startIndex; i < mObject1List.size(); i++)
            {
                CprSimpleObjectEntity oItem = mObject1List.get(i);
                // Blank Names never match.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(oItem.Name) && (oItem.Name.contains(keyword) || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(oItem.Name), keyword, 7)))
                {
                    result = i;
                    break;
                }
            }
        }
        else
        {
            for (int i = startIndex; i >= 0; i--)
            {
                CprSimpleObjectEntity oItem = mObject1List.get(i);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(oItem.Name) && (oItem.Name.contains(keyword) || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(oItem.Name), keyword, 7)))
                {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 刷新
     */
    public void refresh()
    {
        mDataSetObservable.notifyChanged();
    }

    /**
     * Loads the cached Bundle for validObject into mKpiList. An object with no cache clears every
     * item, because setKpiState treats a null Bundle as empty.
     */
    protected void restoreKpiState(String validObject)
    {
        if (validObject == null)
        {
            return;
        }
        setKpiState(mKpiItemValueWithObjectMap.getBundle(validObject));
    }

    public void setObject1AndObject2ListMap(Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> object1AndObject2ListMap)
    {
        mObject1AndObject2ListMap = object1AndObject2ListMap;
    }

    public void setObject1List(List<CprSimpleObjectEntity> object1List)
    {
        // Collapses the tracked group before swapping lists so its old position is not applied to
        // the new data. The record is cleared only if collapseGroup reports that it collapsed
        // something. Observers are not notified here, so the list shows the new groups only after
        // refresh.
        if (mLastExpandedGroupPosition != -1)
        {
            if (mParentView.collapseGroup(mLastExpandedGroupPosition))
            {
                mLastExpandedGroupPosition = -1;
            }
        }
        mObject1List = object1List;
    }

    /**
     * The listener set below replaces any scroll listener already on mParentView until the list
     * next becomes idle.
     */
    public void smoothScrollToPositionFromTopWithBugWorkAround(final int groupPosition)
    {
        //Android SDK可能存在的缺陷：如果当前listview当前处于拖动或者飞动滚动时再调用方法smoothScrollToPositionFromTop是无效的，这里用setOnScrollListener解决这个问题
        mParentView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // 0 is AbsListView's idle scroll state. The listener removes itself before
                // scrolling, so it acts only once.
                if (scrollState == 0)
                {
                    mParentView.setOnScrollListener(null);
                    mParentView.smoothScrollToPositionFromTop(groupPosition, 0);//在停止后再滚动
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });
        mParentView.smoothScrollToPositionFromTop(groupPosition, 0);
    }
}
