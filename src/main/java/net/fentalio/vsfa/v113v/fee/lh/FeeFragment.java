/*
 * Shows a customer's fee agreements as a pull-to-refresh list in a work tab and opens the screens
 * that add, view and pay them. The fragment decides when to refresh: pull-down, first page
 * selection, a RESULT_OK activity result or a row's detail click. FeeManager then reloads the
 * data, online when the customer is not below the current user and locally otherwise. After a
 * successful refresh, and on every resume, InnerAdapter clears its lookup maps, rebuilds them and
 * the agreement rows from the local database, and redraws. An image-sync broadcast only redraws
 * rows with the data already loaded.
 */
package net.fentalio.vsfa.v113v.fee.lh;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ColorUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitStateColorConfig;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v113v.fee.FeeDocViewActivity;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.FeeStatusJXPJ;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;

/* 文件说明
 *    费用协议 - 列表
 */
public class FeeFragment extends WorkBaseFragment {
    /**
     * Passed to both FeeManager refresh calls, and switched off here directly when a pull-down
     * finds no network.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private InnerAdapter mAdapter;
    /**
     * Set only by the success callbacks of refreshFeeAgreementInfo, so onPageSelected keeps trying
     * the automatic refresh until one succeeds.
     */
    private boolean isHadDownloaded = false;

    /**
     * Creates the adapter for this fragment's customer and attaches it, with an empty view that
     * shows while the adapter has no rows.
     */
    private void initView_ListView() {
        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        getListView(android.R.id.list).setAdapter(mAdapter = new InnerAdapter(this, this.getContext(), this.getCustomerID()));

        mSwipeRefreshLayout = (SwipeRefreshLayout) this.getView(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A null context does not block the refresh; only a known offline state does, and
                // pull-down refreshes are always marked manual.
                if (getContext() == null || NetUtils.checkNetworkIsAvailable(getContext())) {
                    refreshFeeAgreementInfo(null, true);
                } else {
                    // No refresh runs on this branch, so the spinner the gesture started has to be
                    // stopped here.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list), mSwipeRefreshLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled child screens leave the list alone; a RESULT_OK result triggers a non-manual
        // refresh with no follow-up action.
        if (resultCode == Activity.RESULT_OK) {
            refreshFeeAgreementInfo(null, false);
        }
    }

    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_fee, container, false);
        this.initView_ListView();
        // Uses the same isBelowCurrentUser test that makes refreshFeeAgreementInfo take the local
        // path instead of the online one.
        view.findViewById(R.id.btnAdd).setVisibility(CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeeAddActivity.startActivityForResult(FeeFragment.this.mFragment, getCustomerID(), getCustomerName(), getCustomerNumber(), getContactorPhoneOrTel(), getAddress(), getDistance());
            }
        });
        // Downloaded customer images only need a redraw, so refresh() is called instead of
        // updateAfterRefresh, and the maps are not rebuilt.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) mAdapter.refresh();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Releases the receiver registered in onCreateViewEx before the fragment is torn down.
        SyncServiceDwonCustomerImage.unregisterReceiver(FeeFragment.this);
        super.onDestroy();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // The automatic refresh needs a context, a network and no earlier successful download, so
        // leaving and revisiting the page does not download again.
        if (!isHadDownloaded && getContext() != null && NetUtils.checkNetworkIsAvailable(getContext())) {
            refreshFeeAgreementInfo(null, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list from the local database with no network call, so data saved by child
        // screens shows up even when they return no RESULT_OK.
        updateAfterRefresh();
    }

    /**
     * onSuccess runs after the adapter has been reloaded, which is how a row's detail click opens
     * the view screen on fresh data. isManual reaches only the local refresh path.
     */
    private void refreshFeeAgreementInfo(@Nullable final Runnable onSuccess, boolean isManual) {
        if (!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
            FeeManager.refreshFeeAgreementInfoOnline(getActivity(), mSwipeRefreshLayout, getCustomerID(), new Runnable() {
                @Override
                public void run() {
                    // The flag is set before the reload and the caller's callback runs after it,
                    // so onSuccess always sees the rebuilt rows.
                    isHadDownloaded = true;
                    updateAfterRefresh();
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            });
        } else {
            FeeManager.refreshFeeAgreementInfoLocal(getActivity(), mSwipeRefreshLayout, isManual, new Runnable() {
                @Override
                public void run() {
                    // Same order as the online branch: flag, reload, then the caller's callback.
                    isHadDownloaded = true;
                    updateAfterRefresh();
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            });
        }
    }

    /**
     * When isInvalidState reports true, the reload is skipped and the details it collected into
     * debugInfo are logged as a warning.
     */
    private void updateAfterRefresh() {
        DebugInfoBuilder debugInfo = new DebugInfoBuilder();
        if (FeeFragment.this.isInvalidState(debugInfo)) {
            LogEx.w(getClass().getSimpleName(), "updateAfterRefresh", "InvalidState已忽略执行", debugInfo);
            return;
        }
        LogEx.i(getClass().getSimpleName(), "updateAfterRefresh");
        if (mAdapter != null) mAdapter.updateAfterRefresh();
    }

    @Override
    public void onSave() {

    }

    /**
     * Rows are MS174 agreements. The other data shown for each row comes from maps keyed by
     * agreement TID, which initLocalInfo fills and updateAfterRefresh clears.
     */
    public static class InnerAdapter extends BaseAdapterEx3<MS174_FeeAgreementEntity> {
        /**
         * May be null; every query in initLocalInfo is filtered by this value.
         */
        protected final String mCustomerID;

        /**
         * Status names from FeeStatusJXPJ. convertView reads the status name from the entity
         * instead of this map.
         */
        protected final Map<String, String> mFeeStatusMap = new HashMap<>();
        /**
         * Count per agreement TID, loaded by a SQL resource for this customer and read as an
         * integer in convertView.
         */
        protected final Map<String, String> mFeeFXCountMap = new HashMap<>();
        /**
         * Keyed rows for this customer limited to the current year and month (yyyyMM).
         */
        protected final Map<String, String> mFeeFXChangeMap = new HashMap<>();

        /**
         * One picture entity per agreement ID; when several share an ID, the last one loaded wins.
         */
        protected final Map<String, TS71_FeeAgreementPicEntity> mMS174IdAndTS71EntityMap = new HashMap<>();
        /**
         * Detail items grouped by agreement ID, kept in the order the DAO returned them.
         */
        protected final Map<String, List<TS68_FeeAgreementDtlEntity>> mMS174IdAndTS68EntityListMap = new HashMap<>();

        private final VisitStateColorConfig mVisitStateColorConfig = new VisitStateColorConfig();

        private final FeeFragment mFragment;

        public InnerAdapter(FeeFragment fragment, Context context, @Nullable String customerID) {
            // Starts with no items; rows appear only once initLocalInfo calls setOriginalItems
            // through updateAfterRefresh.
            super(context, R.layout.work_fee_argeement_list_item2_lh, null);
            mFragment = fragment;
            mCustomerID = customerID;
        }

        /**
         * Adds to the maps with put and putAll, so calling it without clearing them first would
         * mix old and new entries.
         */
        protected void initLocalInfo() {
            mFeeStatusMap.putAll(FeeStatusJXPJ.getMap());

            TS68_FeeAgreementDtlEntity.DAO daodtl = new TS68_FeeAgreementDtlEntity.DAO(mContext);
            List<TS68_FeeAgreementDtlEntity> alDtl = daodtl.getTS68DetailListByCustomerId(getCustomerID());
            List<TS68_FeeAgreementDtlEntity> listDtlEntity;
            // Get-or-create grouping. For details A1, B1, A2 it builds {A: [A1, A2], B: [B1]}; the
            // containsKey check stores each list once, and later adds mutate it in place.
            for (TS68_FeeAgreementDtlEntity entity : alDtl) {
                listDtlEntity = mMS174IdAndTS68EntityListMap.get(entity.getFeeAgreementID());
                if (listDtlEntity == null) {
                    listDtlEntity = new ArrayList<>();
                }
                listDtlEntity.add(entity);
                if (!mMS174IdAndTS68EntityListMap.containsKey(entity.getFeeAgreementID())) {
                    mMS174IdAndTS68EntityListMap.put(entity.getFeeAgreementID(), listDtlEntity);
                }
            }

            TS71_FeeAgreementPicEntity.Dao daoPic = new TS71_FeeAgreementPicEntity.Dao(mContext);
            List<TS71_FeeAgreementPicEntity> listTS71Entity = daoPic.getList(getCustomerID());
            for (TS71_FeeAgreementPicEntity entity : listTS71Entity) {
                mMS174IdAndTS71EntityMap.put(entity.getFeeAgreementID(), entity);
            }

            mFeeFXCountMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_fee_count_map, new String[]{getCustomerID()})));

            // Formats the inner clock as yyyyMMddHHmmss and keeps the first six characters, giving
            // the yyyyMM value the change query filters on.
            String year_month = DateTimeUtils.getFormatedDateTime("yyyyMMddHHmmss", VSfaInnerClock.getCurrentCalendar()).substring(0, 6);
            mFeeFXChangeMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_select_fee_change_map, new String[]{getCustomerID(), year_month})));

            List<MS174_FeeAgreementEntity> feeAgreementEntityList = new MS174_FeeAgreementEntity.DAO(mContext).getList(getCustomerID());
            for (MS174_FeeAgreementEntity item : feeAgreementEntityList) {
                // The StatuIndex value is dropped from every loaded agreement before the list goes
                // to the adapter.
                item.getValues().remove("StatuIndex");
            }

            // Replaces the adapter's rows with the freshly loaded agreements.
            setOriginalItems(feeAgreementEntityList);
        }

        /**
         * The five maps are cleared first because initLocalInfo only adds to them; refresh() then
         * redraws with the new data.
         */
        public void updateAfterRefresh() {
            mMS174IdAndTS71EntityMap.clear();
            mMS174IdAndTS68EntityListMap.clear();
            mFeeStatusMap.clear();
            mFeeFXCountMap.clear();
            mFeeFXChangeMap.clear();
            initLocalInfo();
            refresh();
        }

        /**
         * Returns "elapsed/total" counted in whole calendar months, both ends inclusive, ignoring
         * days. Example: start in March of year Y (month 2), end in February of Y+1 (month 1), now
         * in June of Y (month 5): total = 11-2+1 + 2 + 0 = 12, progress = 5-2+1 = 4, giving
         * "4/12".
         */
        private String compareProgess(MS174_FeeAgreementEntity feeAgreementEntity){
            int total = 0;
            int curProgress =0;
            try{
                Calendar curDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", VSfaInnerClock.getCurrentDateTime4DB());
                Calendar startCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", feeAgreementEntity.getStartDate());
                Calendar endCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", feeAgreementEntity.getEndDate());
                int curFullYear = curDate.get(Calendar.YEAR);
                int curMonth = curDate.get(Calendar.MONTH);
                int startFullYear = startCalendar.get(Calendar.YEAR);
                int startMonth = startCalendar.get(Calendar.MONTH);
                int endFullYear = endCalendar.get(Calendar.YEAR);
                int endMonth = endCalendar.get(Calendar.MONTH);

                if(endFullYear > startFullYear){
                    // Across years the total is the months left in the start year (12 -
                    // startMonth), plus endMonth + 1 months of the end year, plus 12 for each full
                    // year in between.
                    total = 11 - startMonth +1 + (endMonth + 1) + (endFullYear - startFullYear -1)*12;
                }else{
                    total = endMonth - startMonth +1;
                }
                // Before the start the count is 0; from the end time onward the end branch makes
                // progress equal to total.
                if(curDate.before(startCalendar)){
                    curProgress = 0;
                }else if(curDate.before(endCalendar)){
                    if(curFullYear == startFullYear){
                        curProgress = curMonth - startMonth + 1;
                    }else
                        curProgress = 11 - startMonth + 1 + (curMonth + 1) + (curFullYear - startFullYear -1)*12;
                }else{
                    if(endFullYear == startFullYear){
                        curProgress = endMonth - startMonth + 1;
                    }else{
                        curProgress = 11 - startMonth + 1 + (endMonth + 1) + (endFullYear - startFullYear -1)*12;
                    }
                }
            }catch (Exception e){
                // If any date fails to parse, the row shows "0/0".
                total = 0;
                curProgress = 0;
            }

            return curProgress +"/"+total;
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull final MS174_FeeAgreementEntity item) {

            holder.getTextView(R.id.txvFeeNumber).setText(item.getFeeNumber());
            Button btn = holder.getButton(R.id.btnFeeChange);
            // Visibility and enabled state are decided separately, so the button can be shown but
            // disabled.
            btn.setVisibility(convertView_IsPayShown(item) ? View.VISIBLE : View.GONE);
            btn.setEnabled(convertView_IsCanPay(item));
            // Looks for an existing pay record for this agreement in the default pay month. If one
            // exists, the button edits it by its TID; otherwise it opens the add screen.
            String currentPayedId = MS311_FeePlayApplyEntity.DAO.getCurrentFeePayTid4LH(item.getTID(), MS311_FeePlayApplyEntity.DAO.getDefaultPayMonthId4LH());
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(currentPayedId)) {
                btn.setText(TextUtils.getString(R.string.z2023));
                btn.setTextColor(ResourceUtils.getColorStateList(R.color.other_button_text_color_selector_secondary));
                btn.setBackgroundResource(R.drawable.other_button_bg_selector_secondary);
                btn.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, FeePayEditActivity.class);
                    intent.putExtra("MS311.TID", currentPayedId);
                    intent.putExtra("MS174_ID", item.getTID());
                    intent.putExtra("WorkRecodID", mFragment.getVisitRecordID());
                    mFragment.startActivityForResult(intent, null);
                });
            } else {
                btn.setText(TextUtils.getString(R.string.z2025));
                btn.setTextColor(ResourceUtils.getColorStateList(R.color.primary_button_text_color_selector));
                btn.setBackgroundResource(R.drawable.primary_button_bg_selector);
                btn.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, FeePayAddActivity.class);
                    intent.putExtra("MS174_ID", item.getTID());
                    intent.putExtra("WorkRecodID", mFragment.getVisitRecordID());
                    mFragment.startActivityForResult(intent, null);
                });
            }
            try {
                // Shows the range as yyyy/MM/dd-yyyy/MM/dd from the stored date strings; if either
                // fails to parse, the text is blanked.
                Calendar beginData = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getStartDate());
                Calendar endData = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getEndDate());
                String startTime = DateTimeUtils.getFormatedDateTime("yyyy/MM/dd", beginData);
                String endTime = DateTimeUtils.getFormatedDateTime("yyyy/MM/dd", endData);
                holder.getTextView(R.id.txvFeeDate).setText(String.format("%s-%s", startTime, endTime));
            } catch (Exception e) {
                holder.getTextView(R.id.txvFeeDate).setText("");
            }

            // Joins the detail item names with "、" and then cuts at the last separator to drop the
            // trailing one. For X and Y, "X、Y、" becomes "X、Y".
            StringBuilder sbName = new StringBuilder();
            List<TS68_FeeAgreementDtlEntity> dtlEntityList = mMS174IdAndTS68EntityListMap.get(item.getTID());
            if (dtlEntityList != null && dtlEntityList.size() > 0) {
                for (TS68_FeeAgreementDtlEntity entity : dtlEntityList) {
                    sbName.append(entity.getFeeItemName());
                    sbName.append("、");
                }
                int deletePosition = sbName.toString().lastIndexOf("、");
                holder.getTextView(R.id.txvFeeObject).setText(sbName.toString().substring(0, deletePosition));
            } else {
                holder.getTextView(R.id.txvFeeObject).setText("");
            }

            holder.getTextView(R.id.txvStatus).setText(item.getFinalStatusName());
            // Status 01 uses the visiting colors, 02 and 03 needDelivered, 04 and 06 hadDelivered,
            // and 05 hadVisit. Any other code sets no color.
            switch (item.getFeeStatus()) {
                case "01":
                    holder.getTextView(R.id.txvStatus).setTextColor(this.mVisitStateColorConfig.getByVisitState_TextColor("visiting"));
                    holder.getTextView(R.id.txvStatus).setBackgroundDrawable(ColorUtils.generateShape(this.mVisitStateColorConfig.getByVisitState_BorderColor("visiting")));
                    break;
                case "02":
                case "03":
                    holder.getTextView(R.id.txvStatus).setTextColor(this.mVisitStateColorConfig.getByVisitState_TextColor("needDelivered"));
                    holder.getTextView(R.id.txvStatus).setBackgroundDrawable(ColorUtils.generateShape(this.mVisitStateColorConfig.getByVisitState_BorderColor("needDelivered")));
                    break;
                case "04":
                case "06":
                    holder.getTextView(R.id.txvStatus).setTextColor(this.mVisitStateColorConfig.getByVisitState_TextColor("hadDelivered"));
                    holder.getTextView(R.id.txvStatus).setBackgroundDrawable(ColorUtils.generateShape(this.mVisitStateColorConfig.getByVisitState_BorderColor("hadDelivered")));
                    break;
                case "05":
                    holder.getTextView(R.id.txvStatus).setTextColor(this.mVisitStateColorConfig.getByVisitState_TextColor("hadVisit"));
                    holder.getTextView(R.id.txvStatus).setBackgroundDrawable(ColorUtils.generateShape(this.mVisitStateColorConfig.getByVisitState_BorderColor("hadVisit")));
                    break;
                default:
                    break;
            }

            {
                holder.getTextView(R.id.txvFeeProgress).setText(compareProgess(item));
            }
            {
                // Counts are looked up by the agreement TID, with 0 passed to obj2int as the
                // fallback value.
                int feeCount = Utils.obj2int(mFeeFXCountMap.get(item.getTID()), 0);
                holder.getTextView(R.id.txvFeeCount).setText(String.valueOf(feeCount));
            }
            {
                holder.getTextView(R.id.txv_FeeScore).setText(NumberFormatUtils.getRoundPoint(item.getTargetSocre(), 1));
            }

            holder.getView(R.id.layout_Detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs a manual refresh first and opens the detail screen only from its
                    // success callback, so the screen works on reloaded data.
                    mFragment.refreshFeeAgreementInfo(
                            () -> FeeViewActivity.startActivity(mFragment.getContext(), mFragment.getCustomerID(), mFragment.getCustomerName(), mFragment.getCustomerNumber(), mFragment.getContactorPhoneOrTel(), mFragment.getAddress(), mFragment.getDistance(), item.getTID()),
                            true);
                }
            });
            holder.getView(R.id.layoutDoc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the documents screen directly, with no refresh.
                    FeeDocViewActivity.startActivity(mContext, item.getTID());
                }
            });
        }

        @Nullable
        protected String getCustomerID() {
            return mCustomerID;
        }

        /**
         * Payment is allowed only when all of these hold: today's day of month is within the
         * configured limit (default 15), the start month is strictly before the current month, the
         * end month is at most one month before it, and the pay record is editable. Any exception
         * is logged and returns false.
         */
        private boolean convertView_IsCanPay(MS174_FeeAgreementEntity item) {
            try {
                Calendar now = VSfaInnerClock.getCurrentCalendar();
                if (now.get(Calendar.DAY_OF_MONTH) > CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("FeeIsCanPayLimitDay", 15)) {
                    return false;
                }
                // Encodes year and month as year*12+month, so the differences below are whole
                // months even across year boundaries.
                int now_y_M = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
                Calendar calendarPay = VSfaInnerClock.parseDBDateTimeAsCalendar(item.getStartDate());
                int then_y_M = calendarPay.get(Calendar.YEAR) * 12 + calendarPay.get(Calendar.MONTH);
                // An agreement that starts this month or later cannot be paid yet. Example: a
                // start index one below now gives 1, which passes.
                if (now_y_M - then_y_M <= 0) {
                    return false;
                }

                calendarPay = VSfaInnerClock.parseDBDateTimeAsCalendar(item.getEndDate());
                then_y_M = calendarPay.get(Calendar.YEAR) * 12 + calendarPay.get(Calendar.MONTH);
                // Allows paying up to the month after the end month. For an end index two below
                // now the difference is 2, and payment is refused.
                if (now_y_M - then_y_M > 1) {
                    return false;
                }

                return !MS311_FeePlayApplyEntity.DAO.isCanNotEdit4LH(item.getTID(), MS311_FeePlayApplyEntity.DAO.getDefaultPayMonthId4LH());
            } catch (Exception e) {
                LogEx.e("convertView_IsCanPay", e);
                return false;
            }
        }

        /**
         * The button shows only when the EnableFeePay switch (default true) is on. It then shows
         * for status 03 with execute status 02 or 03, or for status 02 while
         * EnableFeePayOfStatus02 (default true) is on; it is hidden in every other case.
         */
        private boolean convertView_IsPayShown(MS174_FeeAgreementEntity item) {
            if (!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableFeePay", true)) {
                return false;
            }
            if ("03".equals(item.getFeeStatus())) {
                if (Arrays.asList("02", "03").contains(item.getFeeExecuteStatus())) {
                    return true;
                }
            }
            if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableFeePayOfStatus02", true)) {
                return "02".equals(item.getFeeStatus());
            }
            return false;
        }
    }
}
