/*
 * Shows a customer's fee agreements as a list and keeps the user's unsaved changes to them until
 * the page saves. Rows come from the local database through initLocalInfo, and new agreements made
 * on the device are always placed in front of them. A download, through AsyncGetInterface or a
 * SyncTaskManager task, first writes the server tables to the database and then rebuilds the list
 * from it. Photo changes, exchange clicks, status changes and new agreements are held in the
 * fields below. onSave hands them to the state manager, and restoreFromLastHistory reads most of
 * them back when the view is created again.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.SyncTaskProcessModes;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkBaseFragment;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeeAgreementFragment extends WorkBaseFragment<FeeAgreementManager> implements View.OnClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<FeeAgreementFragment.SearchFeeAgreementChild>, IProgressListener,Handler.Callback {
    private static final int WHAT_MSG_END = 102;
    /**
     * Detail rows grouped by their FeeAgreementID; each key maps to every detail row of that
     * agreement, and the adapter joins their item names into one label.
     */
    public Map<String, List<TS68FeeAgreementDtleEntity>> mMS174TIDKeyTS68ListMap = new HashMap<>();
    /**
     * One picture entity per agreement ID; a later put for the same ID replaces the earlier
     * entity. An entity with an empty TID was made or changed on the device, so onSave sends it.
     */
    public Map<String, TS71_FeeAgreementPicEntity> mMS174TIsDKeyTS71Map = new HashMap<>();
    /**
     * Copies of server pictures that were replaced on the device, each flagged with IsDelete "1".
     * onSave sends them along with the new pictures.
     */
    public Map<String, TS71_FeeAgreementPicEntity> mDeleteMS174TIsDKeyTS71Map = new HashMap<>();

    /**
     * Rows the list shows, in this order: agreements made on the device, then the ones loaded from
     * the database. Every rebuild clears this list and refills it in that order.
     */
    ArrayList<MS174_FeeAgreementEntity> mListViewAdapterData = new ArrayList<>();

    //key：费用状态编码、value：费用状态名称
    Map<String, String> mFeeStatuMap = new HashMap<>();
    //key：费用协议主表ID、value：兑换次数
    Map<String, String> mFeeFXCountMap = new HashMap<>();
    //当前月份兑现记录，key：费用协议主表ID
    Map<String, String> mFeeFXChangeMap = new HashMap<>();

    /**
     * Index into mListViewAdapterData of the row last opened or viewed. onActivityResult reads it
     * to find which agreement a FeeAddActivity result belongs to.
     */
    private int lastSelectPosition;
    //判断是否已下载过,阻止onPageSelected()重复下载
    boolean isHaveDown = false;
    /**
     * Request code for the photo panel that starts a new agreement; it must differ from
     * FeeAddActivity.START_ACTIVIT_FOR_REQUEST_CODE so onActivityResult can tell the two apart.
     */
    private int TAKE_NEW_FEE_PHOTO_REQUEST_CODE = 0X64;
    /**
     * Built with this fragment as its callback, so sync results posted from notifyProcess are
     * handled in handleMessage on the thread that ran onCreateViewEx.
     */
    private Handler mHandler;
    private InnerAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * TIDs whose exchange was pressed in this session. A TID is added on each press, so pressing
     * twice adds it twice, and updateAfterRefresh adds one to the count for each occurrence.
     */
    private List<String> mDuihuoFeeAgreementList = new ArrayList<>();
    /**
     * Agreements read from the database in the latest initLocalInfo call; updateAfterAddRefresh
     * reuses them so it does not have to query again.
     */
    private List<MS174_FeeAgreementEntity> mLocalFeeAgrementList = new ArrayList<>();
    /**
     * Agreements created on this device and not yet saved; addNewFee inserts at index 0, so the
     * newest is first.
     */
    private List<MS174_FeeAgreementEntity> mNewAddFeeAgrementList = new ArrayList<>();
    /**
     * Status-change logs returned by FeeAddActivity for the jie_an action, handed to the state
     * manager in onSave.
     */
    private List<TS73_FeeOperateLogEntity> mTS73_FeeOperateLogEntityList = new ArrayList<>();
    /**
     * Agreements whose status was changed through the jie_an action, kept so onSave can pass them
     * on.
     */
    private List<MS174_FeeAgreementEntity> mJieAnMS174_FeeAgreementEntityList = new ArrayList<>();
    private MS137_WorkTemplateEntity mMS137_workTemplateEntity;//当前工作模板Entity
    private SyncDownImageCast                              mSyncDownBroadCast;
    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The handler is created and the saved state restored before the adapter exists, so
        // restored new agreements are already at the front of mListViewAdapterData.
        super.onCreateViewEx(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.work_fee_argeement, container, false);
        mHandler = new Handler(this);
        restoreFromLastHistory();


        // Only this branch reads the database here; other customers show just the restored new
        // agreements until a download finishes and updateAfterRefresh loads the rest.
        if(CustomerDetailOpenHelper.isLocalCustomer(getCustomerID())) {
            initLocalInfo();
        }

        //费用协议列表
        final ListView listView = view.findViewById(R.id.listView);
        // The adapter is given mListViewAdapterData itself; the rebuild methods change that list
        // and then call mAdapter.refresh() instead of making a new adapter.
        mAdapter = new InnerAdapter(this.getContext(), mListViewAdapterData);
        listView.setAdapter(mAdapter);
        Button btn = view.findViewById(R.id.btnEditor);
        btn.setOnClickListener(this);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner is stopped at once and no download starts;
                // otherwise it keeps spinning until onAsyncGetInterfaceCompleted or handleMessage
                // stops it.
                if(!NetUtils.checkNetworkIsAvailable(getActivity())){
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                mSwipeRefreshLayout.setRefreshing(true);
                refreshFeeAgreementInfo();
            }
        });
        // Created here and registered only between onResume and onPause, so image-download
        // broadcasts redraw the list only while the page is visible.
        this.mSyncDownBroadCast = new SyncDownImageCast();
        return view;
    }
    /**
     * Binds each agreement row from the maps filled by initLocalInfo and from the fragment's
     * pending changes, so a row reflects both stored and unsaved state.
     */
    private class InnerAdapter
            extends BaseAdapterEx3<MS174_FeeAgreementEntity> {
        public static final String PATTERN_YMD4 = "yyyy/MM/dd";

        public InnerAdapter(Context context, List<MS174_FeeAgreementEntity> list) {
            super(context, R.layout.work_fee_argeement_list_item, list);
        }

        /**
         * 将费用协议数据绑定到列表项
         */
        @Override
        public void convertView(ViewHolder viewHolder, final MS174_FeeAgreementEntity itemModule) {

            //设置--图片
            ImageView imgView = viewHolder.getImageView(R.id.imgFeePic);
            // Picture choice: no entity, an empty URL or the literal text "null" shows the
            // no-picture image; a file already on the SD card is loaded; otherwise a placeholder
            // is shown and a download starts, whose broadcast later redraws the row.
            TS71_FeeAgreementPicEntity ts71_feeAgreementPicEntity = mMS174TIsDKeyTS71Map.get(itemModule.getTID());
            if(ts71_feeAgreementPicEntity  != null) {
                if("null".equals(ts71_feeAgreementPicEntity.getPhotoURL())||TextUtils.isEmpty(ts71_feeAgreementPicEntity.getPhotoURL())){
                    imgView.setImageResource(R.drawable.ic_no_pic_selector);
                }else if(VSfaConfig.getImageSDFile(ts71_feeAgreementPicEntity.getPhotoURL()).exists()){
                    ImageUtils.setImageViewBitmap(imgView, VSfaConfig.getImageSDFile(ts71_feeAgreementPicEntity.getPhotoURL()).getAbsolutePath());
                }else{
                    imgView.setImageResource(R.drawable.ic_default_photo_selector);
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext,ts71_feeAgreementPicEntity.getPhotoURL());
                }
            } else {
                imgView.setImageResource(R.drawable.ic_no_pic_selector);
            }
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped row is found by its index in the adapter's items; showPhoto then
                    // reads the same index from mListViewAdapterData.
                    showPhoto(getOriginaItems().indexOf(itemModule));
                }
            });
            //费用编号
            viewHolder.getTextView(R.id.txvFeeNumber).setText(itemModule.getFeeNumber());

            //兑换方式按钮是否显示及可用
            Button btnFeeChange = viewHolder.getButton(R.id.btnFeeChange);

            TextView txvHadChange = viewHolder.getTextView(R.id.txvHadChangeed);
            // Status "05": the button is hidden if an exchange is recorded for this month,
            // disabled if pressed in this session, and shown and enabled otherwise.
            if ("05".equals(itemModule.getFeeStatus())) {//未兑现

                // mFeeFXChangeMap holds only this month's exchange records, so an agreement
                // exchanged in an earlier month gets the button again.
                if(mFeeFXChangeMap.containsKey(itemModule.getTID())) {
                    //01:当前协议从服务器得到的，已经兑现时
                    txvHadChange.setVisibility(View.VISIBLE);
                    btnFeeChange.setVisibility(View.GONE);
                } else if(mDuihuoFeeAgreementList.contains(itemModule.getTID()))  {
                    //02:当前协议点击了兑现按钮时
                    txvHadChange.setVisibility(View.GONE);
                    btnFeeChange.setEnabled(false);
                } else {
                    //03:点击兑现之前
                    txvHadChange.setVisibility(View.GONE);
                    btnFeeChange.setVisibility(View.VISIBLE);
                    btnFeeChange.setEnabled(true);
                }
            } else if ("07".equals(itemModule.getFeeStatus())){
                //已完成
                btnFeeChange.setEnabled(false);

                if(mFeeFXChangeMap.containsKey(itemModule.getTID())) {
                    //01:当前协议从服务器已经兑现时
                    txvHadChange.setVisibility(View.VISIBLE);
                    btnFeeChange.setVisibility(View.GONE);
                } else if(mDuihuoFeeAgreementList.contains(itemModule.getTID())) {
                    //02:当前协议点击了兑现按钮时
                    btnFeeChange.setVisibility(View.VISIBLE);
                    txvHadChange.setVisibility(View.GONE);

                } else {
                    //03、显示
                    btnFeeChange.setVisibility(View.VISIBLE);
                    txvHadChange.setVisibility(View.GONE);
                }

            } else {
                //完成
                btnFeeChange.setEnabled(false);
                btnFeeChange.setVisibility(View.GONE);
                txvHadChange.setVisibility(View.GONE);
            }
            btnFeeChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled at once so a second tap cannot count twice before
                    // refresh redraws the row.
                    v.setEnabled(false);
                    updateFeeChange(itemModule.getTID());
                }
            });

            //费用周期 yyyy/mm/dd-yyyy/mm/dd
            try {
                // Both ends are stored as "yyyy-MM-dd HH:mm:ss SSS" and shown as year/month/day
                // joined by a dash; if either fails to parse, the field is left blank instead of
                // showing half a range.
                Calendar startCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", itemModule.getStartDate());
                Calendar endCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", itemModule.getEndDate());
                String startTime = DateTimeUtils.getFormatedDateTime(PATTERN_YMD4, startCalendar);
                String endTime = DateTimeUtils.getFormatedDateTime(PATTERN_YMD4, endCalendar);
                viewHolder.getTextView(R.id.txvFeeDate).setText(String.format("%s-%s", startTime, endTime));
            }  catch (Exception ex) {
                viewHolder.getTextView(R.id.txvFeeDate).setText("");
            }

            //费用对象
            StringBuilder sb = new StringBuilder();
            List<TS68FeeAgreementDtleEntity> ts68FeeAgreementDtleEntityList = mMS174TIDKeyTS68ListMap.get(itemModule.getTID());
            if(ts68FeeAgreementDtleEntityList != null && ts68FeeAgreementDtleEntityList.size() > 0) {
                for (TS68FeeAgreementDtleEntity entity : ts68FeeAgreementDtleEntityList) {
                    sb.append(entity.getFeeItemName());
                    sb.append("、");
                }
                // Every name is followed by "、", so cutting at the last one drops the trailing
                // separator; names A and B give "A、B、" and then "A、B".
                int index = sb.toString().lastIndexOf("、");
                viewHolder.getTextView(R.id.txvFeeObject).setText(sb.toString().substring(0, index));
            } else {
                viewHolder.getTextView(R.id.txvFeeObject).setText("");
            }
            //费用状态
            viewHolder.getTextView(R.id.txvFeeState).setText(mFeeStatuMap.get(itemModule.getFeeStatus()));
            // The colour follows the same three cases as the button: "05", "07" and everything
            // else.
            if("05".equals(itemModule.getFeeStatus())) {
                //未完成
                viewHolder.getTextView(R.id.txvFeeState).setTextColor(ContextCompat.getColor(mContext,R.color.label_unfinish_visited));
            }
            else if ("07".equals(itemModule.getFeeStatus())){
                //已达成
                viewHolder.getTextView(R.id.txvFeeState).setTextColor(ContextCompat.getColor(mContext,R.color.label_had_visited));
            } else {
                //完成
                viewHolder.getTextView(R.id.txvFeeState).setTextColor(ContextCompat.getColor(mContext,R.color.secondary_text));
            }
            //费用进度 1/12
            viewHolder.getTextView(R.id.txvFeeProgress).setText(compareProgess(itemModule));

            //费用套餐兑现次数
            //01.初始化 从服务器跟新并写入数据库
            //02.点击兑换按钮，次数+1
            int intcount = Utils.obj2int(mFeeFXCountMap.get(itemModule.getTID()),0);
            viewHolder.getTextView(R.id.txvFeeCount).setText(String.valueOf(intcount));
            viewHolder.getTextView(R.id.txv_FeeScore).setText(NumberUtils.getRoundPoint(itemModule.getTargetSocre(), 1));
            viewHolder.getView(R.id.layout_Detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StartFeeAgreement(itemModule);
                }
            });
        }

        /**
         * Same bookkeeping as the dui_huo result in onActivityResult: the TID is recorded and the
         * count goes up by one, for example "2" becomes "3". The row is then redrawn, which sends
         * it down the "pressed in this session" branch.
         */
        private void updateFeeChange(String tID) {
            mDuihuoFeeAgreementList.add(tID);
            int intcount = Utils.obj2int(mFeeFXCountMap.get(tID),0);
            mFeeFXCountMap.put(tID, NumberUtils.getInt(intcount+1));
            refresh();
        }

        /**
         * 根据当前日期计算费用进度（已进行月数/总月数）
         * @param item
         * @return
         */
        private String compareProgess(MS174_FeeAgreementEntity item) {

            final int NONE_PROGRESS = 0;
            int currentProgress = NONE_PROGRESS;
            int maxProgress = 0;
            Calendar currentDateCalendar = null;
            Calendar startDateCalendar = null;
            Calendar endDateCalendar = null;
            try {

                // The current time comes from VSfaInnerClock in the database format, so it is
                // parsed with the same pattern as the agreement dates.
                currentDateCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", VSfaInnerClock.getCurrentDateTime4DB());;
                startDateCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getStartDate());
                endDateCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getEndDate());
                int currentYear = currentDateCalendar.get(Calendar.YEAR);//年
                int currentMonth = currentDateCalendar.get(Calendar.MONTH);//月
                int startYear = startDateCalendar.get(Calendar.YEAR);//年
                int startMonth = startDateCalendar.get(Calendar.MONTH);//月
                int endYear = endDateCalendar.get(Calendar.YEAR);//年
                int endMonth = endDateCalendar.get(Calendar.MONTH);//月

                // When the years differ, the count is the months left in the start year, plus the
                // months up to the end month, plus twelve for each full year in between.
                if (endYear > startYear) {
                    maxProgress = (12 - startMonth) + (endMonth + 1) + ((endYear - startYear - 1) * 12);
                } else {
                    maxProgress = endMonth - startMonth + 1;
                }

                if(currentDateCalendar.before(startDateCalendar)) {//日期小于起始日期
                    currentProgress = NONE_PROGRESS;
                } else if(currentDateCalendar.before(endDateCalendar)) {//日期位于期间
                    if(currentYear == startYear) {
                        currentProgress = currentMonth - startMonth + 1;
                    } else {//如果超过一年，最大值+当前月份
                        // Same formula as the maximum, with the current month in place of the end
                        // month; a current date in January (0) of the next year gives 12-2+0+0+1 =
                        // 11.
                        currentProgress = 12 - startMonth + currentMonth + ((currentYear-startYear-1) * 12) + 1;
                    }
                } else {
                    if(endYear == startYear) {
                        currentProgress = endMonth - startMonth + 1;
                    } else {//如果超过一年，最大值+当前月份
                        currentProgress = 12 - startMonth + (endMonth + 1) + ((endYear-startYear-1) * 12);
                    }
                }
            } catch (Exception ex) {
                maxProgress = 0;
            }
            return currentProgress + "/" + maxProgress;
        }
    }

    /**
     * Remembers the row's position for onActivityResult, then opens FeeAddActivity with the
     * agreement as JSON, its photo URL if there is one, and a flag when an exchange exists for
     * this month or was pressed in this session.
     */
    public void StartFeeAgreement(MS174_FeeAgreementEntity itemModule) {
        this.lastSelectPosition = mListViewAdapterData.indexOf(itemModule);

        Intent intent = new Intent(getContext(), FeeAddActivity.class);
        intent.putExtra("费用协议主表", JsonUtils.toJson(itemModule));
        TS71_FeeAgreementPicEntity ts71_feeAgreementPicEntity = mMS174TIsDKeyTS71Map.get(itemModule.getTID());
        if(ts71_feeAgreementPicEntity != null) intent.putExtra("费用协议主表对应图片", ts71_feeAgreementPicEntity.getPhotoURL());
        if(mFeeFXChangeMap.containsKey(itemModule.getTID()) || mDuihuoFeeAgreementList.contains(itemModule.getTID())) intent.putExtra("当前协议是否已经兑货过", true);
        startActivityForResult(intent,FeeAddActivity.START_ACTIVIT_FOR_REQUEST_CODE);
    }


    /**
     * Asks the server interface "JML.FeeAgreement.Download" for this customer's fee tables without
     * a progress dialog; the parsed SearchFeeAgreementChild is passed to
     * onAsyncGetInterfaceCompleted.
     */
    public void invokeAsync() {

        new AsyncGetInterface<>
                (getContext(),
                        "JML.FeeAgreement.Download",
                        this,
                        SearchFeeAgreementChild.class
                )
                .addRequestParams("CustomerID",getCustomerID())
                .setIsShowDialog(false)
                .execute();
    }

    /**
     * Fills every lookup map and the local agreement list from the database and appends those
     * agreements to mListViewAdapterData. Callers must clear the list and maps first (see
     * updateAfterRefresh), or rows and details would be added twice.
     */
    private void initLocalInfo() {

        // 根据费用协议ID，得到Map(子表费产品用内容)
        TS68FeeAgreementDtleEntity.Dao ts68FeeAgreementDtleEntityDao = new TS68FeeAgreementDtleEntity.Dao(getContext());

        List<TS68FeeAgreementDtleEntity> ts68FeeAgreementDtleEntityList = ts68FeeAgreementDtleEntityDao.getTS68DetailListByFeeId();
        for (TS68FeeAgreementDtleEntity entity : ts68FeeAgreementDtleEntityList) {
            // Each detail row is appended to its agreement's list; the list is put into the map
            // only the first time its agreement ID appears, and later rows go into the same list
            // object.
            List<TS68FeeAgreementDtleEntity> itemListOld = null;
            itemListOld = mMS174TIDKeyTS68ListMap.get(entity.getFeeAgreementID());
            if(itemListOld == null) {
                itemListOld = new ArrayList<>();
            }
            itemListOld.add(entity);
            if(!mMS174TIDKeyTS68ListMap.containsKey(entity.getFeeAgreementID())) {
                mMS174TIDKeyTS68ListMap.put(entity.getFeeAgreementID(), itemListOld);
            }
        }

        // 根据费用协议ID，得到Map(费用协议对应图片用)
        // 当前时间减去2周，得到有效的时间
        Calendar beginCalendar = VSfaInnerClock.getCurrentCalendar();
        // The cutoff is two weeks before the inner clock's current time, formatted like stored
        // dates, and is used for both the picture query and the agreement query below.
        beginCalendar.add(Calendar.WEEK_OF_MONTH, -2);
        String effectiveDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", beginCalendar);

        TS71_FeeAgreementPicEntity.Dao ts71_feeAgreementPicEntityDap = new TS71_FeeAgreementPicEntity.Dao(getContext());
        List<TS71_FeeAgreementPicEntity> ts71_FeeAgreementPicEntityList = ts71_feeAgreementPicEntityDap.getList(getCustomerID(), effectiveDate);
        // Rows are put by agreement ID, so when one agreement has several pictures the last row
        // returned wins.
        for (TS71_FeeAgreementPicEntity entity : ts71_FeeAgreementPicEntityList) {
            mMS174TIsDKeyTS71Map.put(entity.getFeeAgreementID(), entity);
        }

        //费用状态 为界面展示用
        mFeeStatuMap = SCM03_SystemKey.getKeyValues("C088");

        //费用套餐兑现次数
        mFeeFXCountMap = DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_fee_count_map, new String[]{getCustomerID()}));


        //当前月份兑现记录
        // 当前月份兑现的费用协议
        String currentDataTime;
        // The first six characters of "yyyyMMddHHmmss" are the year and month, so the query
        // receives the current year-month as its second argument.
        currentDataTime = DateTimeUtils.getFormatedDateTime("yyyyMMddHHmmss", VSfaInnerClock.getCurrentCalendar());
        currentDataTime = currentDataTime.substring(0,6);
        // These three maps are replaced with new objects rather than filled in place, so clearInfo
        // clearing them only matters for the old maps.
        mFeeFXChangeMap = DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_select_fee_change_map, new String[]{getCustomerID(), currentDataTime}));

        MS174_FeeAgreementEntity.Dao mMS174_FeeAgreementEntityDao = new MS174_FeeAgreementEntity.Dao(getContext());

        //两周以内的费用协议
        mLocalFeeAgrementList = mMS174_FeeAgreementEntityDao.getList(getCustomerID(), effectiveDate);
        // The "StatuIndex" key is removed from each entity's values before the entities are
        // listed.
        for (MS174_FeeAgreementEntity entity : mLocalFeeAgrementList) {
            entity.getValues().remove("StatuIndex");
        }
        // Appended after the new agreements already in the list, which keeps device-made
        // agreements first.
        mListViewAdapterData.addAll(mLocalFeeAgrementList);
    }

    /*点击响应事件*/
    @Override
    public void onClick(View v) {
        // Only the edit button registers this listener; the buttons inside rows use their own
        // listeners from the adapter.
        addNewFeeagrement();
    }
    /**
     * 增加费用协议
     */
    private void addNewFeeagrement() {
        // Opens the photo panel for one photo without a watermark, stored in the folder that holds
        // the user's photo path; the result comes back to onActivityResult with
        // TAKE_NEW_FEE_PHOTO_REQUEST_CODE.
        PhotoPanelArgs photoPanelArgs4TakePhoto = new PhotoPanelArgs();
        photoPanelArgs4TakePhoto.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs4TakePhoto.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs4TakePhoto.MaxPhotoTakeCount = 1;
        photoPanelArgs4TakePhoto.StartMode = 1;
        photoPanelArgs4TakePhoto.mIsNeedAddWaterMark = false;
        photoPanelArgs4TakePhoto.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath())
                .getParentFile().getAbsolutePath();
        PhotoPanelActivity.openPhotoPanel(this, TAKE_NEW_FEE_PHOTO_REQUEST_CODE, photoPanelArgs4TakePhoto);
    }

    /**
     * Relative path of the last photo returned by the panel; addNewFee reads it right after
     * onActivityResult sets it.
     */
    private String takePhotoUrl;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if(requestCode == FeeAddActivity.START_ACTIVIT_FOR_REQUEST_CODE) {
            // The result belongs to the row saved in lastSelectPosition by StartFeeAgreement, so
            // the list must not have been rebuilt into a different order in between.
            MS174_FeeAgreementEntity itemModule = mListViewAdapterData.get(lastSelectPosition);
            FeeAddActivity.OperationType resultType = (FeeAddActivity.OperationType)data.getExtras().get("返回当前动作类型");
            switch (resultType) {
                case update_photo:
                    // The photo case returns early when the URL is unchanged, so the list is not
                    // redrawn in that case.
                    String photoUrl = data.getExtras().getString("费用协议主表对应图片");

                    TS71_FeeAgreementPicEntity ts71FeeAgreementPicEntity = mMS174TIsDKeyTS71Map.get(itemModule.getTID());
                    // An agreement with no picture yet gets a new entity with an empty URL, so the
                    // comparison below works and the entity counts as new in onSave.
                    if(ts71FeeAgreementPicEntity == null) {
                        ts71FeeAgreementPicEntity = new TS71_FeeAgreementPicEntity();
                        ts71FeeAgreementPicEntity.setFeeAgreementID(itemModule.getTID());
                        ts71FeeAgreementPicEntity.setIsDelete("0");
                        ts71FeeAgreementPicEntity.setPhotoURL("");
                        ts71FeeAgreementPicEntity.setSequence("0");
                    }
                    //如果是同一张图片，
                    if(ts71FeeAgreementPicEntity.getPhotoURL().equals(photoUrl)) {
                        return;
                    }

                    //如果更换图片，并且是服务器跟新过的数据
                    if(!TextUtils.isEmpty(ts71FeeAgreementPicEntity.getTID())) {
                        mDeleteMS174TIsDKeyTS71Map.put(itemModule.getTID(), copy2DeleteTS71PicEntity(ts71FeeAgreementPicEntity));
                        ts71FeeAgreementPicEntity.setTID("");
                    }
                    ts71FeeAgreementPicEntity.setPhotoURL(photoUrl);
                    mMS174TIsDKeyTS71Map.put(itemModule.getTID(), ts71FeeAgreementPicEntity);
                    break;
                case jie_an:
                    TS73_FeeOperateLogEntity ts73_feeOperateLogEntity = JsonUtils.fromJson(data.getExtras().getString("费用协议状态更改操作记录"),TS73_FeeOperateLogEntity.class);
                    mTS73_FeeOperateLogEntityList.add(ts73_feeOperateLogEntity);
                    MS174_FeeAgreementEntity ms174FeeAgreementEntity = JsonUtils.fromJson(data.getExtras().getString("费用协议主表"),MS174_FeeAgreementEntity.class);
                    mJieAnMS174_FeeAgreementEntityList.add(ms174FeeAgreementEntity);

                    // The row takes the returned agreement's values, so the list shows the new
                    // status without a reload.
                    itemModule.setValues(ms174FeeAgreementEntity.getValues());//RefreshViewObject
                    break;
                case dui_huo:
                    //01.从服务器获取到数据，初始化
                    //02.点击“兑换”按钮，+1
                    mDuihuoFeeAgreementList.add(itemModule.getTID());
                    int intcount = Utils.obj2int(mFeeFXCountMap.get(itemModule.getTID()),0);
                    mFeeFXCountMap.put(itemModule.getTID(), NumberUtils.getInt(intcount+1));
                    break;
            }
            mAdapter.refresh();
            return;
        }

        // Any other request code is treated as a photo panel result; with no photos, nothing
        // changes.
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
        if (args.PhotoList == null || args.PhotoList.isEmpty()) {
            return;
        }

        String rootDirPath = VSfaConfig.getImageSDFolderPath();
        // The panel allows one photo, and the loop keeps the last path, with the image root folder
        // removed so it matches how picture URLs are stored.
        for (PhotoPanelEntity photo : args.PhotoList) {
            takePhotoUrl = photo.getOriginalPath().replace(rootDirPath,"");
        }

        if (requestCode == TAKE_NEW_FEE_PHOTO_REQUEST_CODE) {
            //新增费用协议
            addNewFee();
        }
    }
    /**
     * 复制原来TS71对象并标记为删除
     */
    private TS71_FeeAgreementPicEntity copy2DeleteTS71PicEntity(TS71_FeeAgreementPicEntity oldEntity) {
        TS71_FeeAgreementPicEntity deleteTs71FeeAgreementPicEntity = new TS71_FeeAgreementPicEntity();
        deleteTs71FeeAgreementPicEntity.setValues(oldEntity.getValues());
        deleteTs71FeeAgreementPicEntity.setIsDelete("1");
        return deleteTs71FeeAgreementPicEntity;
    }
    /**
     * Creates an agreement with a random UUID as TID, a serial fee number, status "01", the
     * customer, the logged-in person and account, and the current time as signing date. Its
     * picture goes into mMS174TIsDKeyTS71Map with no TID, so onSave sends it.
     */
    private void addNewFee() {

        //1 生成MS174
        MS174_FeeAgreementEntity ms174_feeAgreementEntity = new MS174_FeeAgreementEntity();
        String TID = RandomUtils.getRrandomUUID();
        ms174_feeAgreementEntity.setFeeNumber(VSfaConfig.getSerialNumber());
        ms174_feeAgreementEntity.setTID(TID);
        ms174_feeAgreementEntity.setIsDelete("0");
        ms174_feeAgreementEntity.setFeeStatus("01");
        ms174_feeAgreementEntity.setCustomerID(getCustomerID());
        ms174_feeAgreementEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174_feeAgreementEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174_feeAgreementEntity.setSingDate(VSfaInnerClock.getCurrentDateTime4DB());

        //添加到List
        mNewAddFeeAgrementList.add(0,ms174_feeAgreementEntity);

        //当前的图片
        TS71_FeeAgreementPicEntity ts71_feeAgreementPicEntity = new TS71_FeeAgreementPicEntity();
        ts71_feeAgreementPicEntity.setFeeAgreementID(TID);
        ts71_feeAgreementPicEntity.setIsDelete("0");
        ts71_feeAgreementPicEntity.setPhotoURL(takePhotoUrl);
        ts71_feeAgreementPicEntity.setSequence("0");

        mMS174TIsDKeyTS71Map.put(TID, ts71_feeAgreementPicEntity);

        // The list is rebuilt from memory only; no database reload is needed for a device-made
        // agreement.
        updateAfterAddRefresh();
    }

    @Override
    public void onSave() {
        // Hands every pending change to the state manager. Pictures with a TID are unchanged
        // server data and are skipped. The error "photo must not be empty" is added at most once,
        // however many new pictures lack a URL.
        ArrayList<String> errorList = new ArrayList<>();
        ArrayList<TS71_FeeAgreementPicEntity> ts71_feeAgreementPicEntities = new ArrayList<>();
        Iterator iterator = mMS174TIsDKeyTS71Map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if(!TextUtils.isEmpty(((TS71_FeeAgreementPicEntity)entry.getValue()).getTID())) continue;
            ts71_feeAgreementPicEntities.add((TS71_FeeAgreementPicEntity) entry.getValue());
            if(TextUtils.isEmpty(((TS71_FeeAgreementPicEntity)entry.getValue()).getPhotoURL()) && errorList.size() == 0){
                errorList.add("费用协议照片不能为空");
            }
        }

        // Deleted copies follow the new pictures in the same list, so one list carries both adds
        // and removals.
        Iterator iteratorDelet = mDeleteMS174TIsDKeyTS71Map.entrySet().iterator();
        while (iteratorDelet.hasNext()) {
            Map.Entry entry = (Map.Entry) iteratorDelet.next();
            ts71_feeAgreementPicEntities.add((TS71_FeeAgreementPicEntity)entry.getValue());
        }

        // The whole displayed list goes to the state manager, not only the changed rows.
        getStateManager().setFeeAgrementEntity(mListViewAdapterData);;
        // These casts hold because both fields start as ArrayList and are never reassigned.
        getStateManager().setNewAddFeeAgrementEntity((ArrayList<MS174_FeeAgreementEntity>) mNewAddFeeAgrementList);
        getStateManager().setFeeAgrementOperationLogEntity((ArrayList<TS73_FeeOperateLogEntity>) mTS73_FeeOperateLogEntityList);
        getStateManager().setFeeAgrementPICEntity(ts71_feeAgreementPicEntities);
        getStateManager().setFeeAgrementDuiHuoEntity(mDuihuoFeeAgreementList);
        getStateManager().setFeeAgreementEntityList_JieAn(mJieAnMS174_FeeAgreementEntityList);

        getStateManager().setErrorList(errorList);
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        if (!NetUtils.checkNetworkIsAvailable(getContext())) {
            return;
        }
        if(CustomerDetailOpenHelper.isLocalCustomer(getCustomerID())) {
            return;
        }
        if(isHaveDown) {
            return;
        }
        invokeAsync();
    }
    @Override
    public void onPageUnSelected() {
        // Leaving the page always stores the pending changes, so switching pages keeps them.
        onSave();
    }

    /**
     * 刷新新的数据
     */
    private void refreshFeeAgreementInfo() {
        if(CustomerDetailOpenHelper.isLocalCustomer(getCustomerID())) {
            try {
                // Each task gets a new random ID, so repeated refreshes never reuse one.
                String syncTaskID=RandomUtils.getRrandomUUID();
                String SyncTaskType= "CustomerVisit";
                SyncTaskManager.createDownloadDataTask(getActivity(), syncTaskID, SyncTaskType, SyncTaskProcessModes.ASync, this);
            } catch (Exception ex) {
                mSwipeRefreshLayout.setRefreshing(false);
                ToastEx.makeTextAndShowLong("更新失败!");

            }
        } else {
            invokeAsync();
        }
    }

    /**
     * 恢复上次保存的状态
     */
    private void restoreFromLastHistory() {
        FeeAgreementManager stateManager = getStateManager();
        List<MS174_FeeAgreementEntity> newAddFeeAgreementEntityList = stateManager.getNewAddFeeAgreementEntityList();
        if (newAddFeeAgreementEntityList != null && newAddFeeAgreementEntityList.size() > 0) {
            mNewAddFeeAgrementList.addAll(newAddFeeAgreementEntityList);
        }
        mListViewAdapterData.addAll(mNewAddFeeAgrementList);
        List<TS73_FeeOperateLogEntity> feeAgreementOperationLogEntityList = stateManager.getFeeAgreementOperationLogEntityList();
        if (feeAgreementOperationLogEntityList != null && feeAgreementOperationLogEntityList.size() > 0) {
            mTS73_FeeOperateLogEntityList.addAll(feeAgreementOperationLogEntityList);
        }
        List<TS71_FeeAgreementPicEntity> feeAgreementPicEntityList = stateManager.getFeeAgreementPicEntityList();
        if (feeAgreementPicEntityList != null && feeAgreementPicEntityList.size() > 0) {
            for (TS71_FeeAgreementPicEntity entity : feeAgreementPicEntityList) {
                if (TextUtils.isEmpty(entity.getTID())) {
                    mMS174TIsDKeyTS71Map.put(entity.getFeeAgreementID(), entity);
                }
            }
        }
        List<MS174_FeeAgreementEntity> feeAgreementEntityList_JieAn = stateManager.getFeeAgreementEntityList_JieAn();
        if (feeAgreementEntityList_JieAn != null && feeAgreementEntityList_JieAn.size() > 0) {
            mJieAnMS174_FeeAgreementEntityList.addAll(feeAgreementEntityList_JieAn);
        }
    }

    /**
     * Parses the work template from the fragment arguments on first use and reuses that object
     * afterwards.
     */
    private MS137_WorkTemplateEntity getMS137_workTemplateEntity() {
        if(mMS137_workTemplateEntity == null) {
            mMS137_workTemplateEntity = JsonUtils.fromJson(getArguments().getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        return mMS137_workTemplateEntity;
    }
    /**
     * 下载完成之后刷新ListView
     * @param result
     * @throws Exception
     */
    @Override
    public void onAsyncGetInterfaceCompleted(SearchFeeAgreementChild result) throws Exception {
        mSwipeRefreshLayout.setRefreshing(false);
        ToastEx.makeTextAndShowLong("更新完毕");
        if(result == null){
            return;
        }
        // A ResultCode of 100 or more is a server-side error; its message is shown and nothing is
        // stored.
        if(result.ResultCode >= 100) {
            MessageUtils.showOkMessageBox(this,"信息",result.Message);
            return;
        }
        try {
            // No agreement data means nothing to store; isHaveDown stays false so the next page
            // selection downloads again.
            if (result.Data.MS174 == null || "null".equals(result.Data.MS174)) {
                return;
            }
            isHaveDown = true;
            // Saving to the database must finish before updateAfterRefresh, because that method
            // rebuilds the list by reading the database.
            invokeParseJsonObject(result);
            updateAfterRefresh();
        } catch (Exception e) {
            LogEx.e("搜索费用接口异常", e);
            ToastEx.makeTextAndShowLong("数据解析出错:" + e.getMessage());
            return;
        }
    }

    /**
     * 解析数据
     *
     * @param result
     * @throws Exception
     */
    private void invokeParseJsonObject(SearchFeeAgreementChild result) throws Exception{
        // Tables are parsed and saved one after another, so if a later table fails to parse, the
        // earlier tables' save calls have already run.
        List<MS174_FeeAgreementEntity> ms174FeeAgreementEntityList = new ArrayList<>();
        //MS174
        JSONArray jsonArrayMS174 = new JSONArray(result.Data.MS174);
        for (int i = 0; i < jsonArrayMS174.length(); i++) {
            JSONObject jsonObject = jsonArrayMS174.getJSONObject(i);
            MS174_FeeAgreementEntity entity = JsonUtils.fromJSONObject(jsonObject,MS174_FeeAgreementEntity.class);
            ms174FeeAgreementEntityList.add(entity);
        }
        new MS174_FeeAgreementEntity.Dao(getContext()).save(ms174FeeAgreementEntityList);

        //TS68
        List<TS68FeeAgreementDtleEntity> ts68FeeAgreementDtleEntityList = new ArrayList<>();
        JSONArray jsonArrayTS68 = toJSONArray(result.Data.TS68);
        for (int i = 0; i < jsonArrayTS68.length(); i++) {
            JSONObject jsonObject = jsonArrayTS68.getJSONObject(i);
            TS68FeeAgreementDtleEntity entity = JsonUtils.fromJSONObject(jsonObject,TS68FeeAgreementDtleEntity.class);
            ts68FeeAgreementDtleEntityList.add(entity);
        }
        new TS68FeeAgreementDtleEntity.Dao(getContext()).save(ts68FeeAgreementDtleEntityList);

        //TS69
        List<TS69_FeePaymentDtlEntity> ts69_feePaymentDtlEntityList = new ArrayList<>();
        JSONArray jsonArrayTS69 = toJSONArray(result.Data.TS69);
        for (int i = 0; i < jsonArrayTS69.length(); i++) {
            JSONObject jsonObject = jsonArrayTS69.getJSONObject(i);
            TS69_FeePaymentDtlEntity entity = JsonUtils.fromJSONObject(jsonObject,TS69_FeePaymentDtlEntity.class);
            ts69_feePaymentDtlEntityList.add(entity);
        }
        new TS69_FeePaymentDtlEntity.Dao(getContext()).save(ts69_feePaymentDtlEntityList);

        //TS70
        List<TS70_FeeExChangeDtlEntity> ts70_feeExChangeDtlEntityList = new ArrayList<>();
        JSONArray jsonArrayTS70 = toJSONArray(result.Data.TS70);
        for (int i = 0; i < jsonArrayTS70.length(); i++) {
            JSONObject jsonObject = jsonArrayTS70.getJSONObject(i);
            TS70_FeeExChangeDtlEntity entity = JsonUtils.fromJSONObject(jsonObject,TS70_FeeExChangeDtlEntity.class);
            ts70_feeExChangeDtlEntityList.add(entity);
        }
        new TS70_FeeExChangeDtlEntity.Dao(getContext()).save(ts70_feeExChangeDtlEntityList);

        //TS71
        List<TS71_FeeAgreementPicEntity> ts71_feeAgreementPicEntityList = new ArrayList<>();
        JSONArray jsonArrayTS71 = toJSONArray(result.Data.TS71);
        for (int i = 0; i < jsonArrayTS71.length(); i++) {
            JSONObject jsonObject = jsonArrayTS71.getJSONObject(i);
            TS71_FeeAgreementPicEntity entity = JsonUtils.fromJSONObject(jsonObject,TS71_FeeAgreementPicEntity.class);
            ts71_feeAgreementPicEntityList.add(entity);
        }
        new TS71_FeeAgreementPicEntity.Dao(getContext()).save(ts71_feeAgreementPicEntityList);
        //图片在同步服务中更新
        //费用兑换记录
        List<TS74_FeeExChangeRecordEntity> ts74_feeExChangeRecordEntityList = new ArrayList<>();
        JSONArray jsonArrayTS74 = toJSONArray(result.Data.TS74);
        for (int i = 0; i < jsonArrayTS74.length(); i++) {
            JSONObject jsonObject = jsonArrayTS74.getJSONObject(i);
            TS74_FeeExChangeRecordEntity entity = JsonUtils.fromJSONObject(jsonObject,TS74_FeeExChangeRecordEntity.class);
            ts74_feeExChangeRecordEntityList.add(entity);
        }
        new TS74_FeeExChangeRecordEntity.Dao(getContext()).save(ts74_feeExChangeRecordEntityList);
    }

    /**
     * A missing table or the text "null" is read as an empty table.
     */
    private static JSONArray toJSONArray(String table) throws Exception {
        return (table == null || "null".equals(table)) ? new JSONArray() : new JSONArray(table);
    }

    /**
     * Rebuilds from the database: new agreements first, then every map reloaded by initLocalInfo.
     * The database counts do not include clicks from this session, so each TID in
     * mDuihuoFeeAgreementList adds one again; a stored count of 2 with one click shows 3.
     */
    private void updateAfterRefresh() {
        mListViewAdapterData.clear();

        mListViewAdapterData.addAll(mNewAddFeeAgrementList);
        clearInfo();
        initLocalInfo();
        for (String tID : mDuihuoFeeAgreementList) {
            int intcount = Utils.obj2int(mFeeFXCountMap.get(tID),0);
            mFeeFXCountMap.put(tID, NumberUtils.getInt(intcount+1));
        }
        mAdapter.refresh();
    }
    /**
     * Rebuilds the list from memory without touching the database or the lookup maps.
     */
    private void updateAfterAddRefresh() {
        mListViewAdapterData.clear();
        mListViewAdapterData.addAll(mNewAddFeeAgrementList);
        mListViewAdapterData.addAll(mLocalFeeAgrementList);
        mAdapter.refresh();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_MSG_END:
                mSwipeRefreshLayout.setRefreshing(false);
                if(!"2".equals(TextUtils.valueOfNoNull(msg.obj))){
                    ToastEx.makeTextAndShowLong("更新失败");
                }else {
                    updateAfterRefresh();
                    ToastEx.makeTextAndShowLong("更新完毕");
                }
                break;
        }
        return false;
    }

    @Override
    public void notifyProcess(String s, int i, int i1, SyncTaskInfo syncTaskInfo) {
        if(syncTaskInfo == null) return;
        if("1".equals(syncTaskInfo.getStatus())) return;

        if("2".equals(syncTaskInfo.getStatus())||"3".equals(syncTaskInfo.getStatus())){
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_MSG_END;
            msg.obj = syncTaskInfo.getStatus();
            mHandler.sendMessage(msg);
            return;
        }
    }

    /**
     * 查看照片
     * @param position
     */
    private void showPhoto(int position){
        lastSelectPosition = position;
        MS174_FeeAgreementEntity itemModule = mListViewAdapterData.get(position);

        if(mMS174TIsDKeyTS71Map.get(itemModule.getTID()) == null) {
            return;
        }
        final List<String> imageList = new ArrayList<>();
        imageList.add(mMS174TIsDKeyTS71Map.get(itemModule.getTID()).getPhotoURL());

        ShowBigPicActivity.showImage(getContext(), imageList, 0,new ShowBigPicActivity.OnImagePathGetListener<String>() {
            @Override
            public String getImagePath(String s) {
                return s;
            }
        });
    }

    /**
     * Server result whose Data carries the fee tables; ResultCode and Message are checked in
     * onAsyncGetInterfaceCompleted.
     */
    public static class SearchFeeAgreementChild extends AsyncBaseEntity<SearchFeeAgreementPale> {
    }
    /**
     * Each field holds one table as JSON array text; MS174 decides whether anything is stored, and
     * the others may be null or "null" and then count as empty.
     */
    public static class SearchFeeAgreementPale{
        public String MS174;
        public String TS68;
        public String TS69;
        public String TS70;
        public String TS71;
        public String TS74;
    }

    /**
     * 接收同步下载图片完成后的广播事件，并更新界面
     */
    public class SyncDownImageCast extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every image-download broadcast redraws the whole list, so rows whose picture file
            // now exists load it from the SD card.
            mAdapter.refresh();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered only while the
        // fragment is resumed.
        LocalBroadcastUtils.unregisterReceiver(mSyncDownBroadCast);
    }
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastUtils.registerReceiver(mSyncDownBroadCast,new IntentFilter(SyncServiceDwonCustomerImage.INTENT_FILTER_ACTION_NAME));
    }

    /**
     * Resets the data that initLocalInfo fills, before it runs again. The picture map and the
     * exchange list are not cleared, so device-made pictures and clicks stay in memory; database
     * pictures for the same agreement ID are put over them.
     */
    private void clearInfo() {
        mMS174TIDKeyTS68ListMap.clear();
        mFeeStatuMap.clear();
        mFeeFXCountMap.clear();
        mFeeFXChangeMap.clear();
        mLocalFeeAgrementList.clear();
    }
}
