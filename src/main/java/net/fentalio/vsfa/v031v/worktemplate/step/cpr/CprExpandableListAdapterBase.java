/*
 * Backs an ExpandableListView whose groups are the first-level objects in mObject1List, leaving
 * child counts and child views to subclasses. Per-object KPI input is kept as nested Bundles in
 * mKpiItemValueWithObjectMap through cacheKpiState and restoreKpiState, and it survives recreation
 * through onSaveInstanceState and the constructor under the CPR group's TID. Changes from the
 * shared KpiListViewAdapter are forwarded through refresh() to this adapter's own observers.
 * Expanding a group collapses the previously tracked one and scrolls the new one to the top.
 * Collapsed group rows can show an input marker and a summed score, and type "05" objects get an
 * icon.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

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

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;

public abstract class CprExpandableListAdapterBase implements ExpandableListAdapter {
    protected final Context mContext;
    protected List<CprSimpleObjectEntity> mObject1List;
    protected Map<CprSimpleObjectEntity,ArrayList<CprSimpleObjectEntity>> mObject1AndObject2ListMap;
    protected List<KpiItemEntity> mKpiList;
    protected final LayoutInflater mLayoutInflater;
    protected KpiListViewAdapter mKpiListViewAdapter;
    protected final Handler mHandler;

    /**
     * Maps a cache key to a nested Bundle of KPI state. Group rows read it back by the object's
     * MS51_TID and sum doubles stored under "<itemID>Score".
     */
    protected final Bundle mKpiItemValueWithObjectMap = new Bundle();
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * Keyed by MS51_TID. Only a true value shows txvIco on a collapsed row; a missing or false
     * entry hides it.
     */
    public Map<String,Boolean> hadInputVlaue = new HashMap<String,Boolean>();

    /**
     * Index of the tracked expanded group, or -1 for none. It is written to saved state only when
     * it is not -1.
     */
    protected int mLastExpandedGroupPosition = -1;
    /**
     * Lazily filled by getCprGroupPic and then reused for the adapter's lifetime.
     */
    private Map<String, String> mCprGroupIdMap;
    protected final RS27_CPRObjectGroup_CPRGroupEntity mCprGroupEntity;
    protected final ExpandableListView mParentView;

    public CprExpandableListAdapterBase(Context context, final ExpandableListView parentView, RS27_CPRObjectGroup_CPRGroupEntity cprGroupEntity, List<CprSimpleObjectEntity> target1AllList, Map<CprSimpleObjectEntity,ArrayList<CprSimpleObjectEntity>> target1AndTarget2MapList, List<KpiItemEntity> kpiList, Bundle state, Handler handler) {
        mContext = context;
        mParentView = parentView;
        mCprGroupEntity = cprGroupEntity;
        mObject1List = target1AllList;
        mObject1AndObject2ListMap = target1AndTarget2MapList;
        mKpiList = kpiList;
        mHandler = handler;
        mLayoutInflater = LayoutInflater.from(mContext);
        mKpiListViewAdapter = new KpiListViewAdapter(context, mKpiList, mHandler);
        // A change in the KPI list adapter makes this adapter notify its own observers, so the
        // group rows (scores, markers) redraw too.
        mKpiListViewAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void onInvalidated() {
                refresh();
            }
        });
        // The nested state is merged rather than assigned because the map field is final. The
        // position falls back to -1 because onSaveInstanceState omits the key when nothing is
        // expanded.
        if (state != null) {
            Bundle bundle = state.getBundle(cprGroupEntity.getTID());
            if (bundle != null) {
                mKpiItemValueWithObjectMap.putAll(bundle);
            }
            mLastExpandedGroupPosition = state.getInt("mLastExpandedGroupPosition", -1);
        }
    }

    public abstract void onUserVisibleHintChanged(boolean isVisibleToUser);

    public void setObject1AndObject2ListMap(Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> target1AndTarget2MapList) {
        mObject1AndObject2ListMap = target1AndTarget2MapList;
    }

    /**
     * The old index would point at a different object once the list is swapped, so the expanded
     * group is collapsed first. The index is reset only if collapseGroup reports that it collapsed
     * something.
     */
    public void setObject1List(List<CprSimpleObjectEntity> target1AllList) {
        if (mLastExpandedGroupPosition != -1) {
            if (mParentView.collapseGroup(mLastExpandedGroupPosition)) {
                mLastExpandedGroupPosition = -1;
            }
        }
        mObject1List = target1AllList;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void refresh() {
        mDataSetObservable.notifyChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Each KPI writes its state into a fresh Bundle. An empty result removes the key instead of
     * storing an empty entry, and a null key is ignored.
     */
    protected void cacheKpiState(String cacheKey) {
        if (cacheKey == null) return;
        Bundle bundle = new Bundle();
        for(KpiItemEntity kpi : mKpiList){
            kpi.getKpiState(bundle);
        }

        if (bundle.size() > 0) {
            mKpiItemValueWithObjectMap.putBundle(cacheKey, bundle);
        } else {
            mKpiItemValueWithObjectMap.remove(cacheKey);
        }
    }

    /**
     * Runs the query once, on first call, with the object group ID, then returns the cached map of
     * object ID to icon URL. Later database changes are not picked up.
     */
    public Map<String,String> getCprGroupPic() {
        if (mCprGroupIdMap == null) {
            mCprGroupIdMap = DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_cpr_group_icon, new String[]{mCprGroupEntity.getCPRObjectGroupID()}));
        }
        return mCprGroupIdMap;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Returns null instead of throwing when no list was set, matching getGroupCount returning 0.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return mObject1List == null ? null : mObject1List.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mObject1List == null ? 0 : mObject1List.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Only a freshly inflated row gets full-width, wrap-height
        // list layout params.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.work_cpr_obj_expand_list_view_item, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        // The score and marker are set before the title. The title prefix "[－] " or "[＋] "
        // reflects the expand state.
        getGroupView_PingFen(groupPosition, isExpanded, convertView);
        ((TextView)convertView.findViewById(R.id.group_title)).setText((isExpanded ? "[－] " : "[＋] ") + mObject1List.get(groupPosition).Name);
        final CprSimpleObjectEntity item = (CprSimpleObjectEntity) CprExpandableListAdapterBase.this.getGroup(groupPosition);
        ImageView imgIco = (ImageView) convertView.findViewById(R.id.group_title_ico);
        // Only objects of type "05" show the icon, with its URL looked up by object ID in the
        // cached map. All others hide it with GONE so no layout space is kept.
        if ("05".equals(item.Type)) {
            imgIco.setVisibility(View.VISIBLE);
            String url = getCprGroupPic().get(item.ID);
            SyncServiceDwonCustomerImage.setImage(mContext,imgIco, url);
        }else{
            imgIco.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void getGroupView_PingFen(int groupPosition, boolean isExpanded, View convertView) {
        TextView txvIco = (TextView)convertView.findViewById(R.id.txvIco);
        TextView txvScore = (TextView)convertView.findViewById(R.id.txvScore);
        // The badge and score appear only when scoring is enabled and the row is collapsed. Every
        // other path, including a null group, falls through to hide both views.
        if (CM01_LesseeCM.isOpenPingFen() && !isExpanded) {
            //防止源数据为空
            CprSimpleObjectEntity simpleObEntity = (CprSimpleObjectEntity) getGroup(groupPosition);
            if (simpleObEntity != null) {
                Boolean hadInput = hadInputVlaue.get(simpleObEntity.MS51_TID);
                if (hadInput == null || !hadInput) {
                    txvIco.setVisibility(View.GONE);
                }else{
                    txvIco.setVisibility(View.VISIBLE);
                }
                Bundle bd = getKpiItemValueWithObjectMap().getBundle(mObject1List.get(groupPosition).MS51_TID);
                // Example: with KPI items A and B storing "AScore" 2.5 and "BScore" 1.5, the total
                // is 4.0. Bundle.getDouble gives 0.0 for absent keys, so unscored items add
                // nothing. A total of exactly 0.0 hides the score.
                double score = 0.0;
                if (bd != null) {
                    //累加评分
                    for (KpiItemEntity kpiItemEntity : mKpiList) {
                        score += bd.getDouble(kpiItemEntity.getItemID() + "Score");
                    }
                }
                if (score == 0.0) {
                    txvScore.setVisibility(View.GONE);
                }else{
                    txvScore.setText(String.format(TextUtils.getString(R.string.z1021),score));
                    txvScore.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        txvIco.setVisibility(View.GONE);
        txvScore.setVisibility(View.GONE);
    }

    public Bundle getKpiItemValueWithObjectMap() {
        return mKpiItemValueWithObjectMap;
    }

    @Override
    public boolean isEmpty() {
        return getGroupCount() == 0;
    }

    /**
     * Only the first KPI item with AI enabled receives the OCR result; later ones are not visited.
     */
    public void onAiOcrFinalSuccess(AI_OCR_Result ocrResult) {
        for (KpiItemEntity itemEntity : mKpiList) {
            if (itemEntity.getTakePhotoOnlyOptions().isEnableAI()) {
                mKpiListViewAdapter.onAiOcrFinalSuccess(ocrResult, itemEntity);
                break;
            }
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // A different tracked group is collapsed first; that collapse calls onGroupCollapsed,
        // which clears the index before it is set to the new group. Re-expanding the same group
        // just keeps the index.
        if (mLastExpandedGroupPosition != -1 && mLastExpandedGroupPosition != groupPosition) {
            mParentView.collapseGroup(mLastExpandedGroupPosition);
            mLastExpandedGroupPosition = groupPosition;
        } else {
            mLastExpandedGroupPosition = groupPosition;
        }
        smoothScrollToPositionFromTopWithBugWorkAround(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Collapsing any group other than the tracked one leaves the index untouched.
        if (mLastExpandedGroupPosition == groupPosition) mLastExpandedGroupPosition = -1;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    /**
     * The KPI map is stored under the CPR group's TID, the same key the constructor reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (mLastExpandedGroupPosition != -1) {
            outState.putInt("mLastExpandedGroupPosition", mLastExpandedGroupPosition);
        }
        outState.putBundle(mCprGroupEntity.getTID(), mKpiItemValueWithObjectMap);
    }

    /**
     * Only the first item whose ID equals kpiRowID is updated. mContext must be a
     * WorkStepManagerActivity for the cast that supplies the visit record ID. OCR is started here
     * only for items that are not auto-score camera items, and only when AI OCR scoring is enabled
     * and the item itself allows AI.
     */
    public void onTakePhotoSuccessed(String kpiRowID, List<PhotoPanelEntity> takedPhotoList) {
        for (KpiItemEntity item : mKpiList) {
            if (!kpiRowID.equals(item.getItemID())) {
                continue;
            }
            item.setHadTakedPhotos(takedPhotoList);
            if (!AI_OCR_Manager.isEnableStartAiOcrCamera4AutoScore(item)) {//自动评分项不自动调用AI
                AI_OCR_Manager.clearAutoScoreCachedInfo(item, ((WorkStepManagerActivity) mContext).getVisitRecordId());//清除缓存的上一次AI计算结果
                if (AI_OCR_Manager.isEnableAiOcr4AutoScore() && item.getTakePhotoOnlyOptions().isEnableAI()) {
                    mKpiListViewAdapter.onAiOcrButtonClick(item);
                }
            }
            break;
        }
    }

    /**
     * Each KPI receives the cached bundle for the key, or null when nothing was cached under it.
     */
    protected void restoreKpiState(String cacheKey) {
        if (cacheKey == null) return;
        Bundle bundle = mKpiItemValueWithObjectMap.getBundle(cacheKey);
        for (KpiItemEntity kpi : mKpiList) {
            kpi.setKpiState(bundle);
        }
    }

    /**
     * Returns -2 for a blank keyword, -1 for an empty list or no match, otherwise the matching
     * index. A match is a substring of Name or a pinyin match from HanziToPinyinUtils, and blank
     * names are skipped. Example with current 3: direction 0 scans 4 up to the end, direction 1
     * scans 2 down to 0, and any other direction starts at 3 and also scans downward. A negative
     * current starts at 0, so a backward search then checks only index 0.
     */
    public int quicklyLocate(String keyword, int currentObject1ItemPostion, int lastLocateDirection) {
        int startIndex;
        if(TextUtils.isEmptyOrOnlyWhiteSpace(keyword)){
            return -2;
        }
        if(mObject1List == null || mObject1List.size() == 0){
            return -1;
        }
        if(currentObject1ItemPostion < 0){
            startIndex = 0;
        }else{
            if(lastLocateDirection == 0){
                startIndex = currentObject1ItemPostion + 1;
            }else if(lastLocateDirection == 1){
                startIndex = currentObject1ItemPostion - 1;
            }else{
                startIndex = currentObject1ItemPostion;
            }
        }
        if(lastLocateDirection == 0){
            for(int i = startIndex;i<mObject1List.size();i++){
                CprSimpleObjectEntity entity = mObject1List.get(i);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.Name)){
                    continue;
                }
                if(entity.Name.contains(keyword) || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(entity.Name),keyword,7)){
                    return i;
                }
            }
        }else{
            for(int i = startIndex;i>=0;i--){
                CprSimpleObjectEntity entity = mObject1List.get(i);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.Name)){
                    continue;
                }
                if(entity.Name.contains(keyword) || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(entity.Name),keyword,7)){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts the scroll now and, once, again after the list next becomes idle, then removes the
     * listener. This replaces any scroll listener already set on the list.
     */
    public void smoothScrollToPositionFromTopWithBugWorkAround(final int groupPosition) {
        mParentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mParentView.setOnScrollListener(null);
                    mParentView.smoothScrollToPositionFromTop(groupPosition, 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mParentView.smoothScrollToPositionFromTop(groupPosition, 0);
    }
}
