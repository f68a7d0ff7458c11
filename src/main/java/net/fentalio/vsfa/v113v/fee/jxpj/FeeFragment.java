/*
 * Shows a customer's fee agreements as a pull-to-refresh list, with a button to add an agreement
 * and per-row actions for payment, details and documents. Data moves in two stages. First,
 * refreshFeeAgreementInfo stores agreements locally, either online by customer id or through a
 * local refresh. Its completion callback then calls updateAfterRefresh, which makes InnerAdapter
 * rebuild its lookup maps and rows from local tables. The adapter's maps are keyed by agreement id
 * (TID) or status code and are only read by convertView while binding rows. The first automatic
 * download happens on page selection with a network; onResume and successful activity results
 * rebuild again, while image-sync broadcasts only redraw rows.
 */
package net.fentalio.vsfa.v113v.fee.jxpj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v113v.fee.FeeDocViewActivity;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.FeeStatusJXPJ;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;

public class FeeFragment extends WorkBaseFragment{

    //region 数据显示

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set only inside the refresh completion callbacks, so onPageSelected keeps attempting the
     * automatic download on each selection until one refresh has completed.
     */
    private boolean isHadDownloaded = false;

    /**
     * Binds the adapter, the empty-state view and the swipe gesture; the adapter receives the
     * customer id current at this moment and keeps it for its lifetime.
     */
    private void initView_ListView() {
        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        getListView(android.R.id.list).setAdapter(mAdapter = new InnerAdapter(this, getContext(),
                getCustomerID()));

        mSwipeRefreshLayout = getView(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner is stopped and nothing is fetched; when the
                // context is already null the check is skipped and the refresh still runs.
                if (getContext() != null && !NetUtils.checkNetworkIsAvailable(getContext())) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // true marks the refresh as user-initiated, a flag that only the local refresh
                // path receives.
                refreshFeeAgreementInfo(true);
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android
                .R.id.list), mSwipeRefreshLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any successful result from an activity this fragment launched, such as adding an
        // agreement or paying, triggers a non-manual reload.
        if (resultCode == Activity.RESULT_OK) {
            refreshFeeAgreementInfo(false);
        }
    }

    private InnerAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                               @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_fee, container, false);
        initView_ListView();

        view.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launched for a result so that a successful save comes back through
                // onActivityResult and reloads the list.
                FeeAddActivity.startActivityForResult(mFragment, FeeFragment.this.getCustomerID
                        (), FeeFragment.this.getCustomerName(), FeeFragment.this
                        .getCustomerNumber(), FeeFragment.this.getContactorPhoneOrTel(),
                        FeeFragment.this.getAddress(), FeeFragment.this.getDistance());
            }
        });
        // When customer images finish syncing, the rows are only redrawn so newly downloaded
        // agreement photos can be shown; the maps are not reloaded here, and the receiver is
        // removed in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) {
                    mAdapter.refresh();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregistered before the base teardown so the broadcast no longer reaches this fragment
        // once it is destroyed.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onSave() {
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Runs only until the first completed download and only with a network; a null context
        // also skips it.
        if(!isHadDownloaded && (getContext() != null && NetUtils.checkNetworkIsAvailable(getContext()))) {
            refreshFeeAgreementInfo(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list from local tables on every resume, so changes stored by other screens
        // appear even when no download runs.
        updateAfterRefresh();
    }

    private void refreshFeeAgreementInfo(boolean isManual) {
        // Customers for which isBelowCurrentUser is false are fetched online by customer id;
        // otherwise the local refresh runs with the manual flag. Both paths receive the swipe
        // layout and end in the same completion work.
        if(!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
            FeeManager.refreshFeeAgreementInfoOnline(getActivity(),mSwipeRefreshLayout,getCustomerID(),new Runnable() {
                @Override
                public void run() {
                    // Completion marks the first download as done and rebuilds the rows from what
                    // was stored.
                    isHadDownloaded = true;
                    updateAfterRefresh();
                }
            });
        }
        else {
            FeeManager.refreshFeeAgreementInfoLocal(getActivity(),mSwipeRefreshLayout,isManual,new Runnable() {
                @Override
                public void run() {
                    isHadDownloaded = true;
                    updateAfterRefresh();
                }
            });
        }
    }

    /**
     * Can be reached from a refresh callback after the fragment has left a usable state;
     * isInvalidState receives debugInfo, which is logged with the warning when the call is
     * dropped.
     */
    private void updateAfterRefresh() {
        DebugInfoBuilder debugInfo = new DebugInfoBuilder();
        if (isInvalidState(debugInfo)) {
            LogEx.w(getClass().getSimpleName(), "updateAfterRefresh", "InvalidState已忽略执行",
                    debugInfo);
            return;
        }
        LogEx.i(getClass().getSimpleName(), "updateAfterRefresh");

        // The adapter is null until initView_ListView has run, so an early callback only logs.
        if(mAdapter != null){
            mAdapter.updateAfterRefresh();
        }

    }

    /**
     * Row adapter for agreements. Its maps are filled by initLocalInfo from the local database and
     * only read in convertView, so new data needs updateAfterRefresh before it is shown.
     */
    public static class InnerAdapter extends BaseAdapterEx3<MS174_FeeAgreementEntity> {
        protected final String mCustomerID;
        /**
         * Status code to display label, used for txvStatus.
         */
        protected final Map<String, String> mFeeStatusMap = new HashMap<>();
        /**
         * Agreement id to a count string from sql_get_fee_count_map, shown as a number in
         * txvFeeCount.
         */
        protected final Map<String, String> mFeeFXCountMap = new HashMap<>();
        /**
         * Agreement ids that have a fee record in the current month; only key presence is checked.
         */
        protected final Map<String, String> mFeeFXChangeMap = new HashMap<>();
        /**
         * One picture row per agreement; when several exist for the same agreement the last one
         * read wins.
         */
        protected final Map<String, TS71_FeeAgreementPicEntity> mMS174IdAndTS71EntityMap = new HashMap<>();
        /**
         * Detail lines grouped per agreement, whose item names form the fee-object text.
         */
        protected final Map<String, List<TS68_FeeAgreementDtlEntity>> mMS174IdAndTS68EntityListMap = new HashMap<>();
        private final FeeFragment mFragment;

        public InnerAdapter(FeeFragment oFragment, Context context, String customerID) {
            // Starts without rows; initLocalInfo supplies them through setOriginalItems.
            super(context, R.layout.work_fee_argeement_list_item2_jxpj, null);
            mFragment = oFragment;
            mCustomerID = customerID;
        }

        @Override
        public void convertView(@NonNull final ViewHolder viewHolder, @NonNull final MS174_FeeAgreementEntity item) {
            ImageView imageView = viewHolder.getImageView(R.id.imgFeePic);
            TS71_FeeAgreementPicEntity photoEntity = mMS174IdAndTS71EntityMap.get(item.getTID());
            // An agreement without a picture passes a null URL to the image loader.
            SyncServiceDwonCustomerImage.setImage(mContext,imageView, photoEntity == null ? null : photoEntity.getPhotoURL());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeeDocViewActivity.startActivity(mContext,item.getTID());
                }
            });
            viewHolder.getTextView(R.id.txvFeeNumber).setText(item.getFeeNumber());

            View btnFeeChange = viewHolder.getButton(R.id.btnFeeChange);
            View txvHadChangeed = viewHolder.getTextView(R.id.txvHadChangeed);
            // For status 03, txvHadChangeed replaces the button when this month already has a
            // record; otherwise the button shows, disabled while the pay application count is
            // above zero. isCanPay4JXPJ is checked afterwards and overrides both outcomes by
            // making the button visible and enabled.
            if("03".equals(item.getFeeStatus())) {
                //判断本月是否收费过
                if(mFeeFXChangeMap.containsKey(item.getTID())) {
                    txvHadChangeed.setVisibility(View.VISIBLE);
                    btnFeeChange.setVisibility(View.GONE);
                }
                else if(MS311_FeePlayApplyEntity.DAO.getCurrentFeePayCount4JXPJ(item.getTID()) > 0){
                    txvHadChangeed.setVisibility(View.GONE);
                    btnFeeChange.setVisibility(View.VISIBLE);
                    btnFeeChange.setEnabled(false);
                }
                else {
                    txvHadChangeed.setVisibility(View.GONE);
                    btnFeeChange.setVisibility(View.VISIBLE);
                    btnFeeChange.setEnabled(true);
                }
                if(MS175_FeeItemEntity.DAO.isCanPay4JXPJ(item.getTID(),item.getEndDate())) {
                    btnFeeChange.setVisibility(View.VISIBLE);
                    btnFeeChange.setEnabled(true);
                }
            }
            else if("05".equals(item.getFeeStatus())){
                // Status 05 always ends with the button visible and enabled, whatever the branches
                // below decide; only txvHadChangeed depends on this month's records.
                btnFeeChange.setEnabled(false);
                //判断本月是否收费过
                if(mFeeFXChangeMap.containsKey(item.getTID())) {
                    txvHadChangeed.setVisibility(View.VISIBLE);
                    btnFeeChange.setVisibility(View.GONE);
                }
                else {
                    if (MS311_FeePlayApplyEntity.DAO.getCurrentFeePayCount4JXPJ(item.getTID()) > 0) {
                        txvHadChangeed.setVisibility(View.GONE);
                        btnFeeChange.setVisibility(View.VISIBLE);
                    } else {
                        btnFeeChange.setVisibility(View.VISIBLE);
                        txvHadChangeed.setVisibility(View.GONE);
                    }
                }
                btnFeeChange.setVisibility(View.VISIBLE);
                btnFeeChange.setEnabled(true);
            }
            else {
                // Any other status hides both views and disables the button.
                btnFeeChange.setEnabled(false);
                btnFeeChange.setVisibility(View.GONE);
                txvHadChangeed.setVisibility(View.GONE);
            }
            btnFeeChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent lintent = new Intent(mContext,
                            FeePayActivity.class);
                    // FeePayActivity gets the agreement id and the current visit record id.
                    lintent.putExtra("MS174_ID",item.getTID());
                    lintent.putExtra("WorkRecodID",mFragment.getVisitRecordID());
                    mFragment.startActivityForResult(lintent,null);
                }
            });
            // Final visibility comes only from the EnableJXPJNewFeePay setting (default false),
            // replacing what the status branches set; the enabled state from those branches
            // remains.
            btnFeeChange.setVisibility(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableJXPJNewFeePay", false) ? View.VISIBLE:View.GONE);
            try {
                // Stored dates use "yyyy-MM-dd HH:mm:ss SSS" and are shown as
                // "yyyy/MM/dd-yyyy/MM/dd"; a missing or unparsable date clears the text instead of
                // failing the row.
                Calendar lCalendarStartDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getStartDate());
                Calendar lCalendarEndDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getEndDate());
                String lStartDateString = DateTimeUtils.getFormatedDateTime("yyyy/MM/dd",  lCalendarStartDate);
                String lEndDateString = DateTimeUtils.getFormatedDateTime("yyyy/MM/dd",  lCalendarEndDate);
                viewHolder.getTextView(R.id.txvFeeDate).setText(String.format("%s-%s", lStartDateString,lEndDateString));
            }
            catch (Exception ex){
                viewHolder.getTextView(R.id.txvFeeDate).setText("");
            }

            StringBuilder stringBuilder = new StringBuilder();
            List<TS68_FeeAgreementDtlEntity> list =  mMS174IdAndTS68EntityListMap.get(item.getTID());
            if(list != null&& list.size() > 0) {
                for (TS68_FeeAgreementDtlEntity ts68_feeAgreementDtlEntity : list) {
                    stringBuilder.append(ts68_feeAgreementDtlEntity.getFeeItemName());
                    stringBuilder.append("、");
                }
                // Removes the trailing separator: names A and B give "A、B、", the last separator
                // sits at index 3, and substring(0, 3) yields "A、B".
                int index = stringBuilder.toString().lastIndexOf("、");
                viewHolder.getTextView(R.id.txvFeeObject).setText(stringBuilder.toString().substring(0, index));
            }
            else {
                viewHolder.getTextView(R.id.txvFeeObject).setText("");
            }
            // A status code missing from the map yields null as the label.
            viewHolder.getTextView(R.id.txvStatus).setText(mFeeStatusMap.get(item.getFeeStatus()));

            // valueOfNoNull keeps a null status from reaching the switch, which would throw on a
            // null String. Codes 01 and 02 share one color, and unknown codes get the fallback
            // color.
            switch (TextUtils.valueOfNoNull(item.getFeeStatus())) {
                case "01":
                case "02":
                    viewHolder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_02));
                    break;
                case "04":
                    viewHolder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_03));
                    break;
                case "03":
                    viewHolder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_05));
                    break;
                default:
                    viewHolder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_other));
                    break;
            }
            viewHolder.getTextView(R.id.txvFeeProgress).setText(compareProgess(item));
            // Agreements with no count entry show 0.
            viewHolder.getTextView(R.id.txvFeeCount).setText(String.valueOf(Utils.obj2int(mFeeFXCountMap.get(item.getTID()),0)));
            viewHolder.getTextView(R.id.txv_FeeScore).setText(NumberFormatUtils.getRoundPoint(item.getTargetSocre(),1));

            viewHolder.getView(R.id.layout_Detail).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v)
                {
                    FeeViewActivity.startActivity(mFragment.getContext(), mFragment.getCustomerID(), mFragment.getCustomerName(), mFragment.getCustomerNumber(), mFragment.getContactorPhoneOrTel(), mFragment.getAddress(), mFragment.getDistance(), item.getTID());
                }
            });
            viewHolder.getView(R.id.layoutDoc).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v)
                {
                    FeeDocViewActivity.startActivity(mContext,item.getTID());
                }
            });
        }

        /**
         * 界面上实时显示收费进度
         */
        private String compareProgess(MS174_FeeAgreementEntity item) {
            // Returns "elapsed months/total months", counting months inclusively from the start
            // month. Calendar.MONTH is 0-based, so 11 - startMonth + 1 is the number of months
            // left in the start year, including the start month.
            int finished = 0,total = 0;
            int nowYear,nowMonth ,startYear, startMonth,endYear,endMonth;
            try {
                Calendar nowDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS",  VSfaInnerClock.getCurrentDateTime4DB());
                Calendar startDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getStartDate());
                Calendar endDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getEndDate());
                nowYear = nowDate.get(Calendar.YEAR);
                nowMonth = nowDate.get(Calendar.MONTH);
                startYear = startDate.get(Calendar.YEAR);
                startMonth = startDate.get(Calendar.MONTH);
                endYear = endDate.get(Calendar.YEAR);
                endMonth = endDate.get(Calendar.MONTH);
                //取出期间总月数
                if (endYear > startYear) {
                    // Example: a March start (2) and a February end (1) in the next year give 11 -
                    // 2 + 1 = 10, plus 1 + 1 = 2, plus 0 full years between, so 12.
                    total = 11 - startMonth+1 + endMonth+1 + (endYear - startYear - 1) * 12;
                } else { //同年
                    total = endMonth - startMonth+1;
                }
                //取出期间已过月数
                if (nowDate.before(startDate)) { //在收费期间之前
                    finished = 0;
                } else if (nowDate.before(endDate)) {
                    // Inside the period the current month counts as elapsed, using the total's
                    // formula with now as the end; a March start read in May of the same year
                    // gives 4 - 2 + 1 = 3.
                    if (nowYear == startYear) {
                        finished = nowMonth - startMonth+1;
                    } else {
                        finished = 11 - startMonth+1 + nowMonth+1 + (nowYear - startYear - 1) * 12;
                    }
                } else {//在收费期间之后
                    // After the end, finished equals total, for example "12/12".
                    if (endYear == startYear) { //同年
                        finished = endMonth - startMonth+1;
                    } else {
                        finished = 11 - startMonth+1 + endMonth+1 + (endYear - startYear - 1) * 12;
                    }
                }
            }
            catch (Exception ex){
                // A parse failure happens before finished is computed, so the result is "0/0".
                total = 0;
            }
            return finished + "/" + total;
        }

        @Nullable
        protected String getCustomerID() {
            return mCustomerID;
        }


        /**
         * Only adds to the maps and lists, so callers must clear them first, as updateAfterRefresh
         * does; otherwise detail names would be appended twice.
         */
        protected void initLocalInfo() {
            mFeeStatusMap.putAll(FeeStatusJXPJ.getMap());
            List<TS68_FeeAgreementDtlEntity> ts68_feeAgreementDtlEntityList=new TS68_FeeAgreementDtlEntity.DAO(mContext).getTS68DetailListByCustomerId(getCustomerID());
            for (TS68_FeeAgreementDtlEntity item: ts68_feeAgreementDtlEntityList) {
                // A new list is stored once, and later details with the same agreement id are
                // appended to that stored list in place.
                List<TS68_FeeAgreementDtlEntity> list = mMS174IdAndTS68EntityListMap.get(item.getFeeAgreementID());
                if(list == null){
                    list = new ArrayList<>();
                }
                list.add(item);
                if(!mMS174IdAndTS68EntityListMap.containsKey(item.getFeeAgreementID())) {
                    mMS174IdAndTS68EntityListMap.put(item.getFeeAgreementID(), list);
                }
            }
            List<TS71_FeeAgreementPicEntity> ts71_feeAgreementPicEntityList = new TS71_FeeAgreementPicEntity.Dao(mContext).getList(getCustomerID());
            for (TS71_FeeAgreementPicEntity item: ts71_feeAgreementPicEntityList) {
                // Keyed by agreement id, so a later picture for the same agreement replaces an
                // earlier one.
                mMS174IdAndTS71EntityMap.put(item.getFeeAgreementID(), item);
            }
            mFeeFXCountMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_fee_count_map, new String[]{getCustomerID()})));

            //只查当月的收费记录
            String searchMonth = DateTimeUtils.getFormatedDateTime("yyyyMMddHHmmss",  VSfaInnerClock.getCurrentCalendar()).substring(0,6);
            // The first six characters of the "yyyyMMddHHmmss" text are the year and month, which
            // bound the change query to the current month.
            mFeeFXChangeMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_select_fee_change_map, new String[]{getCustomerID(),searchMonth})));

            List<MS174_FeeAgreementEntity> list = new MS174_FeeAgreementEntity.DAO(mContext).getList(getCustomerID());
            for (MS174_FeeAgreementEntity item : list) {
                // The "StatuIndex" value is dropped from each agreement before the rows are handed
                // to the adapter.
                item.getValues().remove("StatuIndex");
            }
            setOriginalItems(list);
        }

        public void updateAfterRefresh() {
            // Cleared first because initLocalInfo only adds entries; refresh then redraws the rows
            // with the new data.
            mMS174IdAndTS71EntityMap.clear();
            mMS174IdAndTS68EntityListMap.clear();
            mFeeStatusMap.clear();
            mFeeFXCountMap.clear();
            mFeeFXChangeMap.clear();
            initLocalInfo();
            refresh();
        }
    }
    //endregion
}
