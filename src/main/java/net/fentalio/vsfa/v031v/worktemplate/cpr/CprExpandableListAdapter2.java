/*
 * Drives an ExpandableListView whose groups are the objects of mObject1List and whose children are
 * the second-level objects mapped to each one in mObject1AndObject2ListMap. A single KPI panel,
 * mKpiLinearLayout, is built once from mKpiListViewAdapter and moved under the row of whichever
 * child's title was clicked. mLastClickMS51_TID names that child, or is null when the panel is
 * closed. Values are swapped per child: restoreKpiState loads the child's stored values before the
 * panel is shown, and cacheKpiState stores them when the panel is closed or moved. When a panel
 * closes, compareHadInput sets the child's filled flag in hadInputVlaue and its score text in
 * hadInputScore, and getChildView then shows both beside the title.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

public class CprExpandableListAdapter2 extends CprExpandableListAdapterBase implements View.OnClickListener
{
    /**
     * Rounded total score text per child MS51_TID, filled by compareHadInput and shown with the 分
     * suffix.
     */
    public Map<String,String> hadInputScore = new HashMap<String,String>();
    /**
     * The shared KPI panel; null when the KPI adapter had no items at construction, and in that
     * case clicks do nothing.
     */
    private LinearLayout mKpiLinearLayout;
    /**
     * MS51_TID of the child whose panel is open; kept across recreation under the key
     * "mLastClickMS51_TID".
     */
    private String mLastClickMS51_TID = null;

    public CprExpandableListAdapter2(Context context
            ,ExpandableListView parent
            ,RS27_CPRObjectGroup_CPRGroupEntity groupEntity
            ,List<CprSimpleObjectEntity> mObject1List
            ,Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1AndObject2ListMap
            ,List<KpiItemEntity> kpiItemList
            ,Bundle savedInstanceState
            ,Handler mHandlerForParent)
    {
        super(context, parent, groupEntity, mObject1List, mObject1AndObject2ListMap, kpiItemList, savedInstanceState, mHandlerForParent);
        // The open child is read back before initKpiView, so the first getChildView for that child
        // can reattach the panel to its row.
        if(savedInstanceState!=null)
        {
            mLastClickMS51_TID = savedInstanceState.getString("mLastClickMS51_TID");
        }
        initKpiView();
    }

    /**
     * Returns false without touching hadInputScore when the stored Bundle is missing or empty, so
     * an earlier score stays. Unlike the check in CprExpandableListAdapter1, circle-type items
     * read their score from the Bundle under itemID+"Score". Every item's score is summed, e.g.
     * 2.5 and 3.0 give 5.5, and the result of NumberUtils.getRoundPoint(total, 1) is stored. Other
     * types count as filled when their first string is non-empty. Photos and door photos count the
     * same way as in CprExpandableListAdapter1.
     */
    public boolean compareHadInput(String MS51_TID)
    {
        boolean hadValue  = false;
        boolean hadPhoto  = false;
        Bundle val = mKpiItemValueWithObjectMap.getBundle(MS51_TID);
        if(val == null || val.size()==0)
        {
            return false;
        }
        double totalScore = 0;
        for (KpiItemEntity entity:mKpiList)
        {
            List<String> controlData = val.getStringArrayList(entity.getItemID());
            List<PhotoPanelEntity> PhotoData = val.getParcelableArrayList(entity.getItemID() + "PHOTO");
            double carveScores = val.getDouble(entity.getItemID() + "Score");
            totalScore += carveScores;
            switch (entity.getControlType())
            {
                case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT:
                case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE:
                {
                    if(!hadValue){hadValue = Utils.obj2double(carveScores,0)!=0.0 ;}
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
            if(KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO ==entity.getControlType())
            {//门牌
                // Assumes mContext is a WorkStepManagerActivity; another context makes the cast
                // throw ClassCastException.
                if(((WorkStepManagerActivity) mContext).getTakedDoorPhotoEntity() != null)
                {
                    if(!hadPhoto)hadPhoto = true;
                }
            }

        }
        hadInputScore.put(MS51_TID,NumberUtils.getRoundPoint(totalScore,1));
        return hadValue || hadPhoto;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Rows are recycled, so a reused convertView may still hold the KPI panel from another
        // child; the branches below move or detach it.
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.work_cpr_obj_kpi_item, parent, false);
        }
        LinearLayout rootLayout = (LinearLayout) convertView.findViewById(R.id.parentLayout);
        CprSimpleObjectEntity curObject2 = getCprSimpleObjectEntity(groupPosition, childPosition);
        // The panel's current parent, or null when it is detached; this is compared with the row's
        // root to see where the panel sits.
        LinearLayout layout = mKpiLinearLayout == null ? null : (LinearLayout) mKpiLinearLayout.getParent();

        TextView txvScore = (TextView) convertView.findViewById(R.id.txvScore);
        String score = hadInputScore.get(curObject2.MS51_TID);
        if(TextUtils.isEmpty(score))
            txvScore.setText("0.0分");
        else
            txvScore.setText(String.format("%s分",score));
        TextView txvChildIco = (TextView) convertView.findViewById(R.id.txvChildIco);
        // The marker and the score show only when the child was last closed with some input; a
        // missing entry counts as no input.
        Boolean hadInput = hadInputVlaue.get(curObject2.MS51_TID);
        if(hadInput==null || !hadInput.booleanValue())
        {
            txvChildIco.setVisibility( View.GONE);
            txvScore.setVisibility(View.GONE);
        }
        else
        {
            txvChildIco.setVisibility(View.VISIBLE);
            txvScore.setVisibility(View.VISIBLE);
        }
        // For the open child the markers are hidden, its values are restored and the panel is
        // rebound. The panel is then attached to this row, after being taken from its old row if
        // it sat elsewhere.
        if(curObject2.MS51_TID.equals(mLastClickMS51_TID))
        {
            txvChildIco.setVisibility(View.GONE);
            txvScore.setVisibility(View.GONE);
            restoreKpiState(mLastClickMS51_TID);
            refreshKpiView();
            if(layout==null && mKpiLinearLayout!=null)
            {
                rootLayout.addView(mKpiLinearLayout);
            }
            else if(layout!=rootLayout)
            {
                layout.removeView(mKpiLinearLayout);
                mKpiLinearLayout.clearFocus();
                rootLayout.addView(mKpiLinearLayout);
            }
        }
        else
        {
            // This recycled row still holds the panel but now shows another child. The open
            // child's values are cached and the panel is detached, while mLastClickMS51_TID keeps
            // it open for when that child's row is drawn.
            if(layout==rootLayout)
            {
                txvChildIco.setVisibility(hadInput!=null && hadInput.booleanValue() ? View.VISIBLE : View.GONE);
                txvScore.setVisibility(hadInput!=null && hadInput.booleanValue() ? View.VISIBLE : View.GONE);
                cacheKpiState(mLastClickMS51_TID);
                layout.removeView(mKpiLinearLayout);
                mKpiLinearLayout.clearFocus();
            }
        }
        {
            int count = mKpiListViewAdapter.getCount();
            for (int i = 0; i < count; i++)
            {
                // The ID joins the group's and the child's MS51_TID, e.g. group "G1" and child
                // "C7" give "G1C7".
                mKpiListViewAdapter.setKpiViewParentGroupId(((CprSimpleObjectEntity) getGroup(groupPosition)).MS51_TID + curObject2.MS51_TID);
            }
        }
        Button btnTitle = (Button) convertView.findViewById(android.R.id.title);
        // The tag carries the child's MS51_TID, which onClick reads to know which child was
        // clicked.
        btnTitle.setOnClickListener(this);
        btnTitle.setTag(curObject2.MS51_TID);
        btnTitle.setText(curObject2.Name);
        ImageView ivIco = (ImageView) convertView.findViewById(R.id.title_ico);
        // Only type "05" children show a picture. The local file for the ID mapped by
        // getCprGroupPic is used when present, and pic_error is shown if it cannot be loaded. A
        // missing file shows the default picture and starts a download, and a blank picture ID
        // shows the default picture.
        if("05".equals(curObject2.Type))
        {
            ivIco.setVisibility(View.VISIBLE);
            String picId = (String) getCprGroupPic().get(curObject2.ID);
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(picId)) {
                if (VSfaConfig.getImageSDFile(picId).exists()) {
                    if (!ImageUtils.setImageViewBitmap(ivIco,
                            VSfaConfig.getImageSDFile(picId).getAbsolutePath()))
                        ivIco.setImageResource(R.drawable.pic_error);
                } else {
                    ivIco.setImageResource(R.drawable.ic_default_photo_selector);
                    //下载图片
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext, picId);
                }
            } else {
                ivIco.setImageResource(R.drawable.ic_default_photo_selector);
            }
        }
        else
        {
            ivIco.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return getCprSimpleObjectEntitys(groupPosition).size();
    }

    public CprSimpleObjectEntity getCprSimpleObjectEntity(int groupPosition, int childPosition)
    {
        return getCprSimpleObjectEntitys(groupPosition).get(childPosition);
    }
    /**
     * Returns a new empty list for position -1, no objects, no map or an unmapped object.
     * Otherwise it returns the map's own list, so changes to it change the map.
     */
    public ArrayList<CprSimpleObjectEntity> getCprSimpleObjectEntitys(int groupPosition)
    {
        if(groupPosition == -1 || mObject1List == null || mObject1List.size() == 0 || mObject1AndObject2ListMap == null)
            return new ArrayList<CprSimpleObjectEntity>();
        ArrayList<CprSimpleObjectEntity> data = mObject1AndObject2ListMap.get(mObject1List.get(groupPosition));
        return (data == null ? new ArrayList<CprSimpleObjectEntity>() : data);
    }

    /**
     * Runs once, and an empty KPI adapter leaves the panel null. Each item view is added in
     * adapter order with its separator shown, so child i of the panel is item i, and
     * refreshKpiView relies on that order. Inflating with a null parent is what the suppressed
     * InflateParams lint check flags.
     */
    @SuppressLint("InflateParams")
    private void initKpiView()
    {
        if (mKpiLinearLayout != null)
            return;
        if (mKpiListViewAdapter.isEmpty())
            return;
        mKpiLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.work_cpr_obj_kpi_layout, null);
        int count = mKpiListViewAdapter.getCount();
        for (int i = 0; i < count; i++)
        {
            View view = mKpiListViewAdapter.getView(i, null, mKpiLinearLayout);
            view.findViewById(R.id.items_separator_line).setVisibility(View.VISIBLE);
            mKpiLinearLayout.addView(view);
        }
    }

    /**
     * There are three cases. If no panel is open, it opens under the clicked row. Clicking the
     * open child closes the panel and records its input. Clicking another child closes the
     * previous panel, if it is attached, and opens the new one. The panel's parent is the title
     * button's grandparent, the row's root layout.
     */
    @Override
    public void onClick(View v)
    {
        if(v.getId() == android.R.id.title && mKpiLinearLayout != null)
        {
            String MS51_TID = (String)v.getTag();
            // Makes the panel visible again in case it was hidden.
            if(!mKpiLinearLayout.isShown())
            {
                mKpiLinearLayout.setVisibility(View.VISIBLE);
            }
            if(mLastClickMS51_TID == null)
            {//如果是第一次点击某一个按钮,
                restoreKpiState(MS51_TID);
                refreshKpiView();
                LinearLayout curKpiParent = (LinearLayout) v.getParent().getParent();
                curKpiParent.addView(mKpiLinearLayout);
                mLastClickMS51_TID = MS51_TID;
                refresh();
                return;
            }
            else if(mLastClickMS51_TID.equals(MS51_TID))//如果是已点击的某一个按钮(即现在要隐藏这个按钮)
            {
                // compareHadInput reads the stored Bundle, so the values must be cached before it
                // runs.
                cacheKpiState(mLastClickMS51_TID);//先把上一个要隐藏的按钮的填写项缓存一下
                boolean hadInput = compareHadInput(mLastClickMS51_TID);
                hadInputVlaue.put(MS51_TID,hadInput);
                LinearLayout preKpiParent = (LinearLayout) mKpiLinearLayout.getParent();
                preKpiParent.removeView(mKpiLinearLayout);//将当前的KpiView隐藏掉
                TextView txvChildIco = (TextView) preKpiParent.findViewById(R.id.txvChildIco);
                TextView txvScore = (TextView) preKpiParent.findViewById(R.id.txvScore);
                String score = hadInputScore.get(MS51_TID);
                if(TextUtils.isEmpty(score))
                    txvScore.setText("0.0分");
                else
                    txvScore.setText(String.format("%s分",score));
                if(hadInput)
                {
                    txvChildIco.setVisibility(View.VISIBLE);
                    txvScore.setVisibility(View.VISIBLE);
                }
                else
                {
                    txvChildIco.setVisibility( View.GONE);
                    txvScore.setVisibility(View.GONE);
                }
                mKpiLinearLayout.clearFocus();
                // This path returns without refresh() and updates only this row's views directly.
                mLastClickMS51_TID = null;
                return;
            }
            else //隐藏上一个按钮，

            {
                LinearLayout preKpiParent = (LinearLayout) mKpiLinearLayout.getParent();
                // The previous panel may already be detached, e.g. after getChildView recycled its
                // row, so the close steps run only when it still has a parent.
                if(preKpiParent!=null)
                {
                    cacheKpiState(mLastClickMS51_TID);//先把上一个要隐藏的按钮的填写项缓存一下
                    boolean hadInput = compareHadInput(mLastClickMS51_TID);
                    hadInputVlaue.put(mLastClickMS51_TID,hadInput);
                    preKpiParent.removeView(mKpiLinearLayout);//将当前的KpiView隐藏掉
                    TextView txvChildIco = (TextView) preKpiParent.findViewById(R.id.txvChildIco);
                    TextView txvScore = (TextView) preKpiParent.findViewById(R.id.txvScore);
                    String score = hadInputScore.get(mLastClickMS51_TID);
                    if(TextUtils.isEmpty(score))
                        txvScore.setText("0.0分");
                    else
                        txvScore.setText(String.format("%s分",score));
                    if(hadInput)
                    {
                        txvChildIco.setVisibility(View.VISIBLE);
                        txvScore.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        txvChildIco.setVisibility( View.GONE);
                        txvScore.setVisibility(View.GONE);
                    }
                    mKpiLinearLayout.clearFocus();
                }
                restoreKpiState(MS51_TID);
                refreshKpiView();
                LinearLayout curKpiParent = (LinearLayout) v.getParent().getParent();
                curKpiParent.addView(mKpiLinearLayout);
                mLastClickMS51_TID = MS51_TID;
            }
        }
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle mSavedinstanceState)
    {
        // Only an open child is saved; with none, the key stays absent and the constructor reads
        // null.
        if(mLastClickMS51_TID!=null)
        {
            mSavedinstanceState.putString("mLastClickMS51_TID",mLastClickMS51_TID);
            cacheKpiState(mLastClickMS51_TID);//把最后的也点击的缓存一下
        }
        super.onSaveInstanceState(mSavedinstanceState);
    }

    /**
     * absolutePath is matched against KPI item IDs. The open child's values are restored, the
     * photos are set on the matching item and the values are cached again, and only the panel is
     * rebound, not the whole list. With no open child the key passed is null.
     */
    @Override
    public void onTakePhotoSuccessed(String absolutePath, List<PhotoPanelEntity> parcelableArrayList)
    {
        restoreKpiState(mLastClickMS51_TID);
        for (KpiItemEntity curKpiItemEntity : mKpiList)
        {
            if(absolutePath.equals(curKpiItemEntity.getItemID()))
            {
                curKpiItemEntity.setHadTakedPhotos(parcelableArrayList);
                break;
            }
        }
        cacheKpiState(mLastClickMS51_TID);
        refreshKpiView();
    }

    /**
     * Only the panel is rebound, not the list; with no open child nothing is restored or cached.
     */
    @Override
    public void onUserVisibleHintChanged(boolean isVisibleToUser)
    {
        if(isVisibleToUser)
        {
            if(mLastClickMS51_TID!=null)
                restoreKpiState(mLastClickMS51_TID);
            refreshKpiView();
        }
        else
        {
            if(mLastClickMS51_TID!=null)
                cacheKpiState(mLastClickMS51_TID);
        }
    }

    /**
     * Rebinds each KPI item view in place by passing panel child i as convertView, which depends
     * on the order set up in initKpiView.
     */
    private void refreshKpiView()
    {
        if(mKpiLinearLayout==null || mKpiListViewAdapter==null || mKpiListViewAdapter.isEmpty())
            return;
        int count = mKpiListViewAdapter.getCount();
        for (int i = 0; i < count; i++)
        {
            mKpiListViewAdapter.getView(i, mKpiLinearLayout.getChildAt(i), mKpiLinearLayout);
        }
    }
}
