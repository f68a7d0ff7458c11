/*
 * Turns a list of first-level objects into the groups of an ExpandableListView and keeps at most
 * one group expanded, scrolling a group to the top when it opens. KPI input for every group is
 * held in one Bundle keyed by a group id string. Subclasses call cacheKpiState to copy the shared
 * KPI entities into it and restoreKpiState to load a group's values back, so the same
 * KpiItemEntity objects serve each group in turn. onSaveInstanceState writes that Bundle and the
 * expanded position, and the constructor reads them back. Child counts and views are left to
 * subclasses.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

public abstract class CprExpandableListAdapterBase implements ExpandableListAdapter {
	protected final Context mContext;
	protected List<CprSimpleObjectEntity> mObject1List;
	protected Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1AndObject2ListMap;
	protected List<KpiItemEntity> mKpiList;
	protected KpiListViewAdapter mKpiListViewAdapter;
    /**
     * The list view's observers register here; only refresh notifies them, so list changes stay
     * unseen until it is called.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
	protected final ExpandableListView mParentView;
	protected int mLastExpandedGroupPosition = AdapterView.INVALID_POSITION;//=AdapterView.INVALID_POSITION表示没有展开，0或者其他值则表示组号
	protected final RS27_CPRObjectGroup_CPRGroupEntity mCprGroupEntity;
	protected final LayoutInflater mLayoutInflater;
	protected final Handler mHandler;

	/**
	 * Keyed by MS51_TID; a true value shows the input mark on a collapsed header. Nothing in this
	 * class writes to it.
	 */
	public Map<String, Boolean> hadInputVlaue = new HashMap<String, Boolean>();

	public CprExpandableListAdapterBase(Context context,
										ExpandableListView expandableListView,
										RS27_CPRObjectGroup_CPRGroupEntity cprGroupEntity,
										List<CprSimpleObjectEntity> object1List,
										Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> object1AndObject2ListMap,
										List<KpiItemEntity> kpiList,
										Bundle SavedInstance,
										Handler handler) {
		this.mContext = context;
		mParentView = expandableListView;
		this.mCprGroupEntity = cprGroupEntity;
		this.mObject1List = object1List;
		this.mObject1AndObject2ListMap = object1AndObject2ListMap;
		mKpiList = kpiList;
		mHandler = handler;
		mLayoutInflater = LayoutInflater.from(context);
		// Created once; it is given the same mKpiList whose entities setKpiState overwrites when
		// the shown group changes.
		mKpiListViewAdapter = new KpiListViewAdapter(mContext, mKpiList, mHandler);

		if(SavedInstance!=null)
		{
			// Saved KPI data sits under this CPR group entity's TID, the same key
			// onSaveInstanceState writes, so each CPR group has its own entry in one outState.
			Bundle kpiItemValueWithObjectList = SavedInstance.getBundle(mCprGroupEntity.getTID());
			if(kpiItemValueWithObjectList!=null)
			{
				// putAll copies the per-group inner Bundles into the existing final field rather
				// than replacing it.
				mKpiItemValueWithObjectMap.putAll(kpiItemValueWithObjectList);
			}
			// A missing key gives INVALID_POSITION, which fits onSaveInstanceState skipping the
			// key when no group is expanded.
			mLastExpandedGroupPosition = SavedInstance.getInt("mLastExpandedGroupPosition", AdapterView.INVALID_POSITION);
		}
	}

	public abstract void onTakePhotoSuccessed(String itemInfo, List<PhotoPanelEntity> hadTakedPhotos);

    /**
     * Snapshots the current KPI entity values under goupId. An empty snapshot removes the entry
     * instead, so a group with no input keeps no key. A null id does nothing.
     */
    protected void cacheKpiState(String goupId){
        if(goupId==null)return;
        Bundle kpiState = getKpiState();
        if(kpiState!=null && kpiState.size()>0)
            mKpiItemValueWithObjectMap.putBundle(goupId, kpiState);
        else
            mKpiItemValueWithObjectMap.remove(goupId);
    }


    private Map<String, String> mCprGroupIdMap;
    /**
     * Queried from the database on the first call and cached after that, so later database changes
     * are not seen. getGroupView looks up type "05" object IDs in it to get an image url.
     */
    public Map<String, String> getCprGroupPic() {
        if (mCprGroupIdMap == null) {
            mCprGroupIdMap = DBHelper.getStringMap(
                    DBHelper.getCursorByArgs(
                            R.string.sql_get_cpr_group_icon,
                            new String[]{mCprGroupEntity.getCPRObjectGroupID()}));
        }
        return mCprGroupIdMap;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        //后加防止NPE
        return mObject1List == null ? null : mObject1List.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mObject1List == null ? 0 : mObject1List.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0 and hasStableIds is false, so the list view cannot tell groups apart by
        // id.
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as is, so the text, icon and visibility below are set on every
        // call; otherwise a row would keep the previous group's state.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.work_cpr_obj_expand_list_view_item, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        getGroupView_PingFen(groupPosition, isExpanded, convertView);
        TextView txvGroupTitle = (TextView) convertView.findViewById(R.id.group_title);
        // The prefix follows the expand state: a group named X shows as "[＋] X" when collapsed and
        // "[－] X" when expanded.
        txvGroupTitle.setText((isExpanded ? "[－] " : "[＋] ") +
                mObject1List.get(groupPosition).Name);

        CprSimpleObjectEntity entity = (CprSimpleObjectEntity) getGroup(groupPosition);
        final ImageView photoImg = (ImageView) convertView.findViewById(R.id.group_title_ico);
        // Only type "05" objects show an icon. An existing local file is decoded, with pic_error
        // shown if decoding fails. A missing file starts a download and shows the default image
        // until the row is drawn again.
        if("05".equals(entity.Type)){
            photoImg.setVisibility(View.VISIBLE);
            String url = getCprGroupPic().get(entity.ID);
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(url)){
                if(VSfaConfig.getImageSDFile(url).exists()){
                    if (!ImageUtils.setImageViewBitmap(photoImg, VSfaConfig.getImageSDFile(url).getAbsolutePath())) {
                        photoImg.setImageResource(R.drawable.pic_error);
                    }
                }else {
                    photoImg.setImageResource(R.drawable.ic_default_photo_selector);
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext, url);
                }
            }else{
                photoImg.setImageResource(R.drawable.ic_default_photo_selector);
            }
        }else{
            photoImg.setVisibility(View.GONE);
        }

        return convertView;
    }
    //开启评分时，在收起的组标题上显示已录入标记和该组总分
    private void getGroupView_PingFen(int groupPosition, boolean isExpanded, View view) {
        TextView txvIco = (TextView) view.findViewById(R.id.txvIco);
        TextView txvScore = (TextView) view.findViewById(R.id.txvScore);
        // The mark and the score are hidden while the group is expanded or when scoring is off.
        if(!CM01_LesseeCM.isOpenPingFen() || isExpanded){
            txvIco.setVisibility(View.GONE);
            txvScore.setVisibility(View.GONE);
            return;
        }
        CprSimpleObjectEntity object1 = (CprSimpleObjectEntity) getGroup(groupPosition);
        if(object1 != null){
            Boolean isHadInput = hadInputVlaue.get(object1.MS51_TID);
            if(isHadInput != null && isHadInput) {
                txvIco.setVisibility(View.VISIBLE);
            }else{
                txvIco.setVisibility(View.GONE);
            }
            // Adds up each KPI's "<ItemID>Score" value stored by getKpiState, and a missing key
            // counts as 0.0. For example, items scored 3.5 and 2 show "5.5分". A total of exactly
            // zero hides the score.
            Bundle groupKpiValue = getKpiItemValueWithObjectMap().getBundle(mObject1List.get(groupPosition).MS51_TID);
            double score = 0.00;
            if(groupKpiValue != null) {
                for (KpiItemEntity kpiItemEntity : mKpiList) {
                    score += groupKpiValue.getDouble(kpiItemEntity.getItemID()+"Score");
                }
            }
            if(score == 0.00){
                txvScore.setVisibility(View.GONE);
            }else{
                txvScore.setText(String.format("%s分", score));
                txvScore.setVisibility(View.VISIBLE);
            }
        }else{
            txvIco.setVisibility(View.GONE);
            txvScore.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Tracking is cleared only when the tracked group collapses; other collapses leave it
        // alone.
        if (mLastExpandedGroupPosition == groupPosition) {
            mLastExpandedGroupPosition = AdapterView.INVALID_POSITION;
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Any other expanded group is collapsed before the new position is recorded, so only one
        // group stays open.
        if (mLastExpandedGroupPosition == AdapterView.INVALID_POSITION || mLastExpandedGroupPosition == groupPosition) {
            mLastExpandedGroupPosition = groupPosition;
        } else {
			mParentView.collapseGroup(mLastExpandedGroupPosition);
            mLastExpandedGroupPosition = groupPosition;
        }
        smoothScrollToPositionFromTopWithBugWorkAround(groupPosition);
    }

	/**
	 * 等列表滚动停止后再把指定的组滚动到顶部，
	 * 以绕开分组内容较长时直接滚动定位不准的问题
	 */
    public void smoothScrollToPositionFromTopWithBugWorkAround(final int groupPosition) {
        // This replaces whatever scroll listener the list had before.
        mParentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The listener removes itself before scrolling again, so the idle state
                    // reached by the second scroll does not start another round.
                    mParentView.setOnScrollListener(null);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                        mParentView.smoothScrollToPositionFromTop(groupPosition, 0);
                    }else{
                        // Below Honeycomb it jumps with setSelection instead of scrolling
                        // smoothly.
                        mParentView.setSelection(groupPosition);
                    }
				}
			}
		});
        // This first scroll creates the scroll-state changes that the listener waits for.
        mParentView.smoothScrollToPositionFromTop(groupPosition, 0);
    }

    public void onSaveInstanceState(Bundle outState){
		// The position is left out when nothing is expanded, so the constructor's default brings
		// back the collapsed state.
		if(mLastExpandedGroupPosition !=AdapterView.INVALID_POSITION) {
			outState.putInt("mLastExpandedGroupPosition", mLastExpandedGroupPosition);
		}
		// Only cached groups are saved. Values still held in mKpiList and not yet passed to
		// cacheKpiState are not included.
		outState.putBundle(mCprGroupEntity.getTID(), mKpiItemValueWithObjectMap);
	}

    public abstract void onUserVisibleHintChanged(boolean isVisibleToUser);


	/**
	 * Outer keys are group ids, and each value is an inner Bundle built by getKpiState. The
	 * reference is final, so the getter and onSaveInstanceState always use the same object.
	 */
	protected final Bundle mKpiItemValueWithObjectMap = new Bundle();
	public Bundle getKpiItemValueWithObjectMap() {
		return mKpiItemValueWithObjectMap;
	}

	private Bundle getKpiState()
	{
		// Each item can write three keys: ItemID for its values, ItemID+"Score" for its score and
		// ItemID+"PHOTO" for its photos. Items with no values and no photos add nothing, so a
		// group without input gives an empty Bundle. The casts need the entity lists to be
		// ArrayLists.
		Bundle data = new Bundle();
		for (KpiItemEntity kpiItemEntity : mKpiList) {
			if(kpiItemEntity.getHadInputOrChoiceValues().size()>0) {
				data.putStringArrayList(kpiItemEntity.getItemID(), (java.util.ArrayList<String>) kpiItemEntity.getHadInputOrChoiceValues());
				//同时保存该项的得分
				data.putDouble(kpiItemEntity.getItemID()+"Score", kpiItemEntity.getItemSelfScore());
			}
			if(kpiItemEntity.getHadTakedPhotos().size()>0){
				data.putParcelableArrayList(kpiItemEntity.getItemID()+"PHOTO", (java.util.ArrayList<? extends Parcelable>) kpiItemEntity.getHadTakedPhotos());
			}
		}
		return data;
	}

	private void setKpiState(Bundle savedState)
	{
		for (KpiItemEntity kpiItemEntity : mKpiList) {
			// A null or empty state clears every entity. Otherwise a missing key reads back as
			// null and clears that item only.
			if(savedState == null || savedState.size() == 0) {
				kpiItemEntity.setHadInputOrChoiceValues(null);
				kpiItemEntity.setHadTakedPhotos(null);
			}
			else
			{
				String itemId = kpiItemEntity.getItemID();
				ArrayList<String> kpiItemValue = savedState.getStringArrayList(itemId);
				kpiItemEntity.setHadInputOrChoiceValues(kpiItemValue);
				ArrayList<PhotoPanelEntity> kpiPic = savedState.getParcelableArrayList(itemId+"PHOTO");
				kpiItemEntity.setHadTakedPhotos(kpiPic);
			}
		}
	}

	public void setObject1List(List<CprSimpleObjectEntity> object1List) {
		// The expanded group is collapsed first so its position cannot point at a different object
		// in the new list. Tracking is cleared only if collapseGroup reports a change. Observers
		// are not notified here; refresh does that.
		if(mLastExpandedGroupPosition !=AdapterView.INVALID_POSITION) {
			if (mParentView.collapseGroup(mLastExpandedGroupPosition))
				mLastExpandedGroupPosition = AdapterView.INVALID_POSITION;
		}
		this.mObject1List = object1List;
	}

	public void setObject1AndObject2ListMap(Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> object1AndObject2ListMap) {
		this.mObject1AndObject2ListMap = object1AndObject2ListMap;
	}

	@Override
	public boolean isEmpty() {
		return getGroupCount() == 0;
	}

	/**
	 * Returns the index of a group whose name contains content (case-sensitive), -2 for blank
	 * content, or -1 when the list is empty or nothing matches. Direction 0 searches forward from
	 * the item after the first visible one, 1 searches backward from the item before it, and any
	 * other value searches backward from the item itself. A negative position starts at 0. For
	 * example, with position 4, direction 0 checks 5, 6 and so on, while direction 1 checks 3 down
	 * to 0.
	 */
	public int quicklyLocate(String content, int currentFirstVisibleItemPosition,final int direction) {
		if(TextUtils.isEmptyOrOnlyWhiteSpace(content)) return -2;
		if(mObject1List==null || mObject1List.size()==0) return -1;
		int indexToStart = currentFirstVisibleItemPosition<0?0:(direction==0?currentFirstVisibleItemPosition+1:(direction==1?currentFirstVisibleItemPosition-1:currentFirstVisibleItemPosition));
		if(direction==0)
		{
			for(int i=indexToStart;i< mObject1List.size();i++)
			{
				CprSimpleObjectEntity obj1 = mObject1List.get(i);
				if(!TextUtils.isEmptyOrOnlyWhiteSpace(obj1.Name)) {
					if(obj1.Name.indexOf(content)!=-1)
					{
						return i;
					}
				}
			}
		}else
		{
			for(int i=indexToStart;i>=0;i--)
			{
				CprSimpleObjectEntity obj1 = mObject1List.get(i);
				if(!TextUtils.isEmptyOrOnlyWhiteSpace(obj1.Name)) {
					if(obj1.Name.indexOf(content)!=-1)
					{
						return i;
					}
				}
			}
		}
		return -1;
	}

	@Override
	public long getCombinedChildId(long l, long l1) {
		return 0;
	}

	public void refresh(){
        mDataSetObservable.notifyChanged();
    }

    @Override
    public long getCombinedGroupId(long l) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	/**
	 * Overwrites the shared KPI entities with the Bundle stored under entityId; if there is no
	 * entry, setKpiState clears them all. A null id leaves them unchanged.
	 */
	protected void restoreKpiState(String entityId) {
        if(entityId==null) return;
		Bundle kpiState = mKpiItemValueWithObjectMap.getBundle(entityId);
		setKpiState(kpiState);
	}
}
