/*
 * Drives an ExpandableListView whose groups are the objects of mObject1List and whose children, in
 * every group, are the same KPI items drawn by mKpiListViewAdapter. Because that KPI list is
 * shared, entered values are swapped per group. Expanding a group restores the values stored under
 * its object's MS51_TID. Collapsing caches them and records in hadInputVlaue whether anything was
 * entered. mLastExpandedGroupPosition, -1 when no group is open, picks the key for photo results,
 * visibility changes and state saves.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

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
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

public class CprExpandableListAdapter1 extends CprExpandableListAdapterBase
{
    public CprExpandableListAdapter1(Context context
            ,ExpandableListView parent
            ,RS27_CPRObjectGroup_CPRGroupEntity groupEntity
            ,List<CprSimpleObjectEntity> mObject1List
            ,Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1AndObject2ListMap
            ,List<KpiItemEntity> kpiItemList
            ,Bundle savedInstanceState
            ,Handler mHandlerForParent)
    {
        // Restores the values of the group left open before recreation; -1 means no group was
        // open.
        super(context, parent, groupEntity, mObject1List, mObject1AndObject2ListMap, kpiItemList, savedInstanceState, mHandlerForParent);
        if(mLastExpandedGroupPosition!=-1)
            this.restoreKpiState(getKpiStateKey(mLastExpandedGroupPosition));
    }

    /**
     * groupPosition is ignored because every group shows the same KPI list.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return mKpiList.get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return mKpiList==null?0:mKpiList.size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        return mKpiListViewAdapter.getView(childPosition, convertView, parent);
    }

    /**
     * Returns null for position -1 or an empty list, so -1 never indexes mObject1List.
     */
    private String getKpiStateKey(int groupPosition)
    {
        if(mObject1List == null || mObject1List.size() == 0 || groupPosition==-1)
            return null;
        return mObject1List.get(groupPosition).MS51_TID;
    }

    /**
     * onGroupCollapsed_isHadValue reads the Bundle stored for this group's key, so the values are
     * cached before the check runs.
     */
    @Override
    public void onGroupCollapsed(int groupPosition)
    {
        cacheKpiState(getKpiStateKey(groupPosition));
        hadInputVlaue.put(getKpiStateKey(groupPosition),onGroupCollapsed_isHadValue(groupPosition));
        super.onGroupCollapsed(groupPosition);
        refresh();
    }

    /**
     * Returns false when no Bundle is stored. Circle-type items (15 to 18) count as filled when
     * the item's own self score is nonzero, e.g. 0.0 gives no value and 2.5 does. Other types
     * count as filled when the first string stored under the item ID is non-empty. A photo counts
     * when the first entry under ID+"PHOTO" has a non-empty original path, or, for a door-photo
     * item, when the activity holds a taken door photo.
     */
    private Boolean  onGroupCollapsed_isHadValue(int groupPosition)
    {
        boolean hadValue  = false;
        boolean hadPhoto  = false;
        Bundle val = mKpiItemValueWithObjectMap.getBundle(getKpiStateKey(groupPosition));
        if(val == null)
            return false;
        for (KpiItemEntity entity:mKpiList)
        {
            List<String> controlData = val.getStringArrayList(entity.getItemID());
            double carveScores = entity.getItemSelfScore();
            List<PhotoPanelEntity> PhotoData = val.getParcelableArrayList(entity.getItemID() + "PHOTO");
            switch (entity.getControlType()) {
                case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT:
                case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE:
                {
                    if(!hadValue)
                    {
                        hadValue = Utils.obj2double(carveScores, 0) != 0;
                    }
                }
                break;
                default:
                {
                    if (controlData != null && controlData.size() > 0 && !TextUtils.isEmpty(controlData.get(0))
                            ) {
                        if(!hadValue)hadValue = true;
                    }
                }
            }
            if (PhotoData != null && PhotoData.size() > 0 && !TextUtils.isEmpty(PhotoData.get(0).getOriginalPath())
                    ) {
                if(!hadPhoto)hadPhoto = true;
            }
            if(KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO == entity.getControlType())
            {//门牌
                // Assumes mContext is a WorkStepManagerActivity; any other context makes this cast
                // throw ClassCastException.
                if(((WorkStepManagerActivity) mContext).getTakedDoorPhotoEntity() != null)
                {
                    if(!hadPhoto)hadPhoto = true;
                }
            }
        }
        return hadValue || hadPhoto;
    }

    /**
     * Tags the KPI adapter with the expanded object's MS51_TID, then loads that object's stored
     * values; getGroup must return a CprSimpleObjectEntity for the cast.
     */
    @Override
    public void onGroupExpanded(int groupPosition)
    {
        super.onGroupExpanded(groupPosition);
        mKpiListViewAdapter.setKpiViewParentGroupId(((CprSimpleObjectEntity) getGroup(groupPosition)).MS51_TID);
        restoreKpiState(getKpiStateKey(groupPosition));
    }

    @Override
    public void onSaveInstanceState(Bundle mSavedinstanceState)
    {
        if(mLastExpandedGroupPosition!=-1)
            cacheKpiState(getKpiStateKey(mLastExpandedGroupPosition));
        super.onSaveInstanceState(mSavedinstanceState);
    }

    /**
     * absolutePath is matched against item IDs. The open group's values are restored, the photo
     * list is set on the matching item, and the result is cached back under the same group key.
     */
    @Override
    public void onTakePhotoSuccessed(String absolutePath, List<PhotoPanelEntity> parcelableArrayList)
    {
        restoreKpiState(getKpiStateKey(this.mLastExpandedGroupPosition));
        for (KpiItemEntity curKpiItemEntity : mKpiList)
        {
            if(absolutePath.equals(curKpiItemEntity.getItemID()))
            {
                curKpiItemEntity.setHadTakedPhotos(parcelableArrayList);
                break;
            }
        }
        cacheKpiState(getKpiStateKey(this.mLastExpandedGroupPosition));
        refresh();
    }

    @Override
    public void onUserVisibleHintChanged(boolean isVisibleToUser)
    {
        if(isVisibleToUser)
        {
            if(this.mLastExpandedGroupPosition!=-1)
                this.restoreKpiState(getKpiStateKey(mLastExpandedGroupPosition));
            refresh();
        }
        else
        {
            if(this.mLastExpandedGroupPosition!=-1)
                cacheKpiState(getKpiStateKey(mLastExpandedGroupPosition));
        }
    }


}
