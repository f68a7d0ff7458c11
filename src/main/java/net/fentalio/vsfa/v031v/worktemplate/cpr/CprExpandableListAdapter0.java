/*
 * Shows the CPR KPI items as a flat list inside an ExpandableListView: every KPI item is one group
 * row drawn by mKpiListViewAdapter, and no group has children, so expand and collapse do nothing.
 * All entered KPI values belong to the first object in mObject1List, and its MS51_TID is the one
 * key passed to restoreKpiState and cacheKpiState. Construction, photo results, visibility changes
 * and state saves each restore under that key before touching mKpiList and cache afterwards, so
 * values survive view and fragment rebuilds. quicklyLocate offers a substring search over the item
 * names.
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
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

public class CprExpandableListAdapter0 extends CprExpandableListAdapterBase
{
    /**
     * Group 0 is marked as last expanded after the base constructor runs. Saved values are
     * restored only when both a saved Bundle and an object list are present, since without objects
     * the key would be null.
     */
    public CprExpandableListAdapter0(Context context
            ,ExpandableListView parent
            ,RS27_CPRObjectGroup_CPRGroupEntity groupEntity
            ,List<CprSimpleObjectEntity> mObject1List
            ,Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1AndObject2ListMap
            ,List<KpiItemEntity> kpiItemList
            ,Bundle savedInstanceState
            ,Handler mHandlerForParent)
    {
        super(context, parent, groupEntity, mObject1List, mObject1AndObject2ListMap, kpiItemList, savedInstanceState, mHandlerForParent);
        mLastExpandedGroupPosition = 0;
        if(savedInstanceState!=null && mObject1List!=null)
        {
            restoreKpiState(getKpiStateKey(0));
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return null;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return mKpiList.get(groupPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 0;
    }

    @Override
    public int getGroupCount()
    {
        // No rows are shown while there is no object to attach values to, even if KPI items exist.
        if(mObject1List == null || mObject1List.size() == 0
                || mKpiList == null) return 0;
        return mKpiList.size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        return null;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return mKpiListViewAdapter.getView(groupPosition, convertView, parent);
    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        return;
    }

    @Override
    public void onGroupCollapsed(int groupPosition)
    {
        return;
    }

    /**
     * Returns null when there are no objects, and callers pass that null on as the key; this class
     * only ever asks for position 0.
     */
    private String getKpiStateKey(int groupPosition)
    {
        if(mObject1List == null || mObject1List.size() == 0)
            return null;
        return mObject1List.get(groupPosition).MS51_TID;
    }

    @Override
    public void onSaveInstanceState(Bundle mSavedinstanceState)
    {
        cacheKpiState(getKpiStateKey(0));
        super.onSaveInstanceState(mSavedinstanceState);
    }

    /**
     * absolutePath is compared with each item's ID, so it names the item the photos belong to.
     * State is restored first so the photo list is set on the current values, then cached again
     * under the same key before the redraw.
     */
    @Override
    public void onTakePhotoSuccessed(String absolutePath, List<PhotoPanelEntity> parcelableArrayList)
    {
        restoreKpiState(getKpiStateKey(0));
        for (KpiItemEntity curKpiItemEntity : mKpiList)
        {
            if(absolutePath.equals(curKpiItemEntity.getItemID()))
            {
                curKpiItemEntity.setHadTakedPhotos(parcelableArrayList);
                break;
            }
        }
        cacheKpiState(getKpiStateKey(0));
        refresh();
    }

    @Override
    public void onUserVisibleHintChanged(boolean isVisibleToUser)
    {
        if(isVisibleToUser)
        {
            // With no object key, every key stored in mKpiItemValueWithObjectMap is restored in
            // turn; with a key, only that one is restored.
            if(getKpiStateKey(0) == null)
            {
                for (String key:mKpiItemValueWithObjectMap.keySet())
                    restoreKpiState(key);
            }
            else
                restoreKpiState(getKpiStateKey(0));
            refresh();
        }
        else
        {
            cacheKpiState(getKpiStateKey(0));
        }
    }

    /**
     * Returns -2 for blank input, -1 when there are no items or nothing matches, else the index of
     * the first item whose name contains newText. Direction 0 searches forward and 1 backward. A
     * negative mCurrentIndex starts at 0; otherwise the search starts one step past the current
     * hit, e.g. current 3 forward begins at 4. Moving backward from 0 gives -1 without searching.
     * Matching uses indexOf, so it is case-sensitive.
     */
    @Override
    public int quicklyLocate(String newText, int mCurrentIndex, int direction)
    {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(newText))
            return -2;//此值表示无输入内容，无需进行查询
        if(mKpiList == null || mKpiList.size() == 0)
            return -1;
        if(mCurrentIndex<0)//第一次查询,从头开始遍历
            mCurrentIndex = 0;
        else if(0==direction)//下一个
            mCurrentIndex+= 1;
        else if(1==direction)//上一个
            mCurrentIndex-= 1;
        if(0==direction)//向下
        {
            for(int i=mCurrentIndex;i<mKpiList.size();i++)
            {
                KpiItemEntity curKpiItemEntity = mKpiList.get(i);
                // Items with blank names are skipped rather than matched.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(curKpiItemEntity.getItemName())
                        && curKpiItemEntity.getItemName().indexOf(newText) != -1)
                {
                    return i;
                }
            }
        }
        else //向上
        {
            for(int i=mCurrentIndex;i>=0;i--)
            {
                KpiItemEntity curKpiItemEntity = mKpiList.get(i);
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(curKpiItemEntity.getItemName())
                        && curKpiItemEntity.getItemName().indexOf(newText) != -1)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void setObject1List(List<CprSimpleObjectEntity> object1List) {
        mObject1List = object1List;
    }
}
