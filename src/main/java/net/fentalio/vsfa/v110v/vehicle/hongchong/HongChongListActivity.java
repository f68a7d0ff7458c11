/*
 * Shows visit records from the VehicleCall.VSFAData.VisitList interface in three term tabs (today,
 * this month, last month), with local name filtering and a server-side search dialog.
 * refreshOnline sends either the current term or the search options. A term result is written into
 * that tab's cached list and handed to InnerAdapter, which filters it by the search box text. When
 * VSfaConfig holds a pending upload whose visit is missing from today's list, a placeholder row is
 * inserted and a runnable checks the sync task table every second until the task leaves its
 * in-progress state, then reloads. Tapping a real row opens a details screen for result, and any
 * result other than a cancel reloads the list.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Each term tab (today, this month, last month) keeps its own cached list, which is refilled in
 * place after each load. The adapter shows whichever list matches mLastSelectTermKey, or a
 * search's results until a tab is tapped. Switching tabs reuses the cache and fetches only when
 * that list is empty.
 */
public class HongChongListActivity extends VSfaBaseActivity {
    /**
     * Term codes are sent as the "Term" request parameter and serve as switch keys in
     * refreshOnline and onActivityResult, so the three values must stay distinct.
     */
    private static final String KEY_TODAY = "01";
    private static final String KEY_THISMONTH = "02";
    private static final String KEY_LASTMONTH = "03";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private InnerAdapter mAdapter;
    /**
     * Created lazily once and then reused, because removeCallbacks only cancels a pending post of
     * the same Runnable instance.
     */
    private Runnable mRefreshLastHongChongModifyItemStateRunnable;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result except RESULT_CANCELED reloads. On the today or this-month tab both of those
        // caches are emptied first, so switching to the other tab fetches again instead of showing
        // stale rows. On the last-month tab only that tab's cache is replaced, by the reload.
        if (Activity.RESULT_CANCELED != resultCode)
        {
            switch (mLastSelectTermKey)
            {
                case KEY_TODAY:
                case KEY_THISMONTH:
                    todayList.clear();
                    thisMonthList.clear();
                    break;
            }
            refreshOnline(null);
        }
    }

    private void onBatchPrintClick() {
        // Offers every entry of todayList, not the adapter's filtered view, labelled by customer
        // name. The checked items go to the batch print screen. The tab listener hides this button
        // on the other two tabs.
        MessageUtils.showMultiChoiceListDialog(mContext, "", todayList, null, data -> data.CustomerInfoName, null, new MessageUtils.OnMultiChoiceListDialogListener<HongChongEntity.HongChongInfoData>() {
            @Override
            public void onOkButtonClick(List<HongChongEntity.HongChongInfoData> items) {
                HongChongBatchPrintActivity.startActivity(HongChongListActivity.this.mActivity, items);
            }
        });
    }

    /**
     * Per-term caches. They are refilled in place with clear and addAll, and an empty list is read
     * as "not loaded yet" by the tab listener.
     */
    private final List<HongChongEntity.HongChongInfoData> todayList = new LinkedList<>();
    private final List<HongChongEntity.HongChongInfoData> thisMonthList = new LinkedList<>();
    private final List<HongChongEntity.HongChongInfoData> lastMonthList = new LinkedList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_hongchong_list);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_VehicleHongChong_list);
        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.z2098));
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onBatchPrintClick();
            }
        });

        // The adapter starts on todayList to match the default mLastSelectTermKey of KEY_TODAY.
        mAdapter = new InnerAdapter(this, todayList);
        // Each notify or invalidate shows a toast with the adapter's current count, so every
        // reload, tab switch and text filter reports the visible rows. For example, filtering 12
        // rows down to 3 toasts 3.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ToastEx.show(String.format(getString(R.string.label_Info_loaded_data), NumberUtils.getInt(mAdapter.getCount())));
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        final ListView lvHongChong = (ListView) findViewById(R.id.lvHongChong);
        lvHongChong.setEmptyView(findViewById(android.R.id.empty));
        lvHongChong.setAdapter(mAdapter);
        lvHongChong.setOnItemClickListener(new OnItemClickListenerEx<HongChongEntity.HongChongInfoData>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, HongChongEntity.HongChongInfoData data) {
                // Placeholder rows stand for an upload the server has not yet returned, so tapping
                // one only shows a toast and opens nothing.
                if(data instanceof HongChongEntity.HongChongInfoFakeData)
                {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1363));
                    return;
                }
                // The details screen is chosen by the multi-product-unit mode. It is started for
                // result so that onActivityResult can reload the list afterwards.
                Intent intent = new Intent(mContext,
                        CM01_LesseeCM.isEnableMultiProductUnitsMode() ? HongChongDetailsActivity_MPU.class : HongChongDetailsActivity.class);
                intent.putExtra("visitID", data.TID);
                intent.putExtra("visitName", data.CustomerInfoName);
                intent.putExtra("StartDateTime", data.StartDateTime);
                startActivityForResult(intent, 0);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout)getView(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // When offline, pull-to-refresh stops the spinner at once and sends nothing. Otherwise
            // it reloads the current term and drops any active search options.
            if(!NetUtils.checkNetworkIsAvailable(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            refreshOnline(null);
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(lvHongChong, mSwipeRefreshLayout);

        // Initial load uses KEY_TODAY, the default term.
        refreshOnline(null);

        getEditText(R.id.edtSearch).setHint(R.string.tv_string_inputeshopname);
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChangedEx(Editable editable) {
                // Typing only refilters the items already loaded in the adapter. No request is
                // sent.
                startSearch();
            }
        });
        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        getView(R.id.btnSearch).setOnClickListener(v -> onSearchClick());
        ((RadioGroup) findViewById(R.id.radioGroup1)).setOnCheckedChangeListener((radioGroup, tabId1)
                -> {
            // Any tab change first resets the search button's highlight. clearCheck in
            // onSearchClick also fires this listener with an id that matches none of the branches
            // below, so only this reset runs.
            getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.secondary_text));
            getView(R.id.btnSearch).setBackgroundResource(0);
            if (tabId1 == R.id.rbtn_Ready) {
                mLastSelectTermKey = KEY_TODAY;
                // A cache that is empty because the server returned no rows for that term is
                // fetched again each time the tab is selected. A filled cache is re-shown with the
                // current search text.
                if(todayList.isEmpty()) {
                    refreshOnline(null);
                }else{
                    mAdapter.setOriginalItemsAndFilter(todayList, getEditText(R.id.edtSearch).getText().toString().trim());
                }
                // Batch print is shown only on the today tab, matching onBatchPrintClick, which
                // reads todayList.
                getView(R.id.btnRight).setVisibility(View.VISIBLE);
            } else if (tabId1 == R.id.rbtn_Already) {
                mLastSelectTermKey = KEY_THISMONTH;
                if(thisMonthList.isEmpty()) {
                    refreshOnline(null);
                }else{
                    mAdapter.setOriginalItemsAndFilter(thisMonthList, getEditText(R.id.edtSearch).getText().toString().trim());
                }
                getView(R.id.btnRight).setVisibility(View.GONE);
            } else if (tabId1 == R.id.rbtn_Cancellation) {
                mLastSelectTermKey = KEY_LASTMONTH;
                if(lastMonthList.isEmpty()) {
                    refreshOnline(null);
                }else{
                    mAdapter.setOriginalItemsAndFilter(lastMonthList, getEditText(R.id.edtSearch).getText().toString().trim());
                }
                getView(R.id.btnRight).setVisibility(View.GONE);
            }
        });
    }

    private void onSearchClick() {
        // The dialog receives the current options so it can prefill them. The callback parameter
        // shadows the field, which is why the assignment below uses this.
        new HongChongListSearchOptionsDialog(
                mActivity,
                mCurrentSearchOptions,
                mCurrentSearchOptions -> {
                    // clearCheck triggers the tab listener, which resets the label colour and
                    // background. The search highlight set on the next two lines must therefore
                    // come after it.
                    getRadioGroup(R.id.radioGroup1).clearCheck();
                    getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.other_button_bg_color));
                    getView(R.id.btnSearch).setBackgroundResource(R.drawable.work_tabbar_item_selected);
                    // mLastSelectTermKey is left unchanged; the search results are shown without
                    // replacing the cache of the tab that was last selected.
                    this.mCurrentSearchOptions = mCurrentSearchOptions;
                    // Non-null options make refreshOnline send the search fields with a null Term
                    // and show the result without touching any tab cache.
                    refreshOnline(mCurrentSearchOptions);
                }
        ).show();
    }

    private HongChongListSearchOptions mCurrentSearchOptions;
    private String mLastSelectTermKey = KEY_TODAY;
    private void refreshLastHongChongModifyItemState() {
        // Polling is scheduled only while a task id is stored and the activity is alive. Removing
        // the pending post first keeps at most one check queued, so repeated calls never stack
        // polls.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getLastHongChongModifyTaskId())) {
            return;
        }
        // isDestroyed only exists from API 17 (JELLY_BEAN_MR1), so older devices rely on
        // isFinishing alone.
        if (!isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
            mSwipeRefreshLayout.removeCallbacks(refreshLastHongChongModifyItemState_getRunnable());
            mSwipeRefreshLayout.postDelayed(refreshLastHongChongModifyItemState_getRunnable(),
                    1000);
        }
    }

    private Runnable refreshLastHongChongModifyItemState_getRunnable() {
        if (mRefreshLastHongChongModifyItemStateRunnable == null) {
            mRefreshLastHongChongModifyItemStateRunnable = new Runnable() {
                @Override
                public void run() {
                    String currentUploadingTaskId = VSfaConfig.getLastHongChongModifyTaskId();
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(currentUploadingTaskId)) {
                        return;
                    }
                    // Reads the task's status from the local sync record table by its id.
                    String status = DBHelper.getStringByArgs(
                            "select f_status from t_sync_task_record where f_id=?1", new String[]{currentUploadingTaskId});
                    // Status "1" schedules another check one second later, which makes this a
                    // polling loop. Status "2" shows a toast, clears the stored info and reloads
                    // the current term.
                    if ("1".equals(status)) {
                        LogEx.d(mContext.getClass().getSimpleName(), "定时刷新红冲数据是否上传完毕结果=还在上传中;将递归继续刷新", "taskId=", currentUploadingTaskId);
                        refreshLastHongChongModifyItemState();
                    } else if ("2".equals(status)) {
                        LogEx.d(mContext.getClass().getSimpleName(), "定时刷新红冲数据是否上传完毕结果=成功上传完成!", "taskId=", currentUploadingTaskId);
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1306));
                        VSfaConfig.setLastHongChongModifyInfo(null, null, null);
                        refreshOnline(null);
                    } else {
                        // Any other non-null status is only logged. The loop stops and the stored
                        // info stays, so the next today reload adds the placeholder again and
                        // restarts polling.
                        LogEx.w(mContext.getClass().getSimpleName(), "定时刷新红冲数据是否上传完毕结果=上传失败!", "taskId=", currentUploadingTaskId, "status=", status);
                        if (status == null)//表示任务已经不存在了
                        {
                            VSfaConfig.setLastHongChongModifyInfo(null, null, null);
                            refreshOnline(null);
                        }
                    }
                }
            };
        }
        return mRefreshLastHongChongModifyItemStateRunnable;
    }

    /**
     * With null options the current term is sent. With options, the search fields are sent and
     * Term is null. A term's result lands in the current tab's list; a search's is only shown.
     */
    protected void refreshOnline(@Nullable HongChongListSearchOptions options) {
        // The spinner is guarded against null before being turned on and again off in the
        // callback.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        new AsyncGetInterface<HongChongEntity.HongChongInfoPanel>(this,
                "VehicleCall.VSFAData.VisitList",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<HongChongEntity.HongChongInfoPanel>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(net.fentalio.vsfa.v110v.vehicle.hongchong.HongChongEntity.HongChongInfoPanel panel)
                            throws Exception {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        // A null panel opens the retry dialog. An error flag or missing Data shows
                        // the server's message and leaves the current list as it is.
                        if (panel == null) {
                            showNetErrorDialog();
                        } else if (panel.isResultHadError() || (panel.Data == null)) {
                            MessageUtils.showErrorMessageBox(mActivity, "", panel.Message, false);
                        } else {
                            // ListDate holds the rows as a JSON string and is parsed here into an
                            // ArrayList of row objects.
                            List<HongChongEntity.HongChongInfoData> itemList = JsonUtils.fromJson(panel.Data.ListDate, new TypeToken<ArrayList<HongChongEntity.HongChongInfoData>>() {
                            }.getType(), new ArrayList<HongChongEntity.HongChongInfoData>());
                            // Search results are shown without replacing any tab's cached list.
                            if (options != null) {
                                // Search results are filtered with the current search box text as
                                // well, so the server search and the local filter combine.
                                mAdapter.setOriginalItemsAndFilter(itemList, getEditText(R.id.edtSearch).getText().toString().trim());
                                return;
                            }
                            // The current tab's cache is refilled in place, so the same list
                            // object stays bound to its tab and the tab listener's emptiness
                            // check.
                            switch (mLastSelectTermKey)
                            {
                                case KEY_TODAY:
                                    todayList.clear();
                                    todayList.addAll(itemList);
                                    // Reconciles today's rows with an upload recorded in
                                    // VSfaConfig, which is checked only for the today term.
                                    String currentUploadingTaskVisitId = VSfaConfig.getLastHongChongModifyVisitId();
                                    boolean hasCurrentUploadingTaskInList;
                                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(currentUploadingTaskVisitId)) {
                                        hasCurrentUploadingTaskInList = false;
                                        for (HongChongEntity.HongChongInfoData item : itemList) {
                                            if (currentUploadingTaskVisitId.equals(item.TID)) {
                                                hasCurrentUploadingTaskInList = true;
                                                break;
                                            }
                                        }
                                        // If the server already returns the stored visit, the
                                        // upload has landed, so the stored info is cleared and no
                                        // placeholder is added.
                                        if(hasCurrentUploadingTaskInList)
                                        {
                                            VSfaConfig.setLastHongChongModifyInfo(null, null, null);
                                        }
                                        else
                                        {
                                            // Otherwise a placeholder is put first and polling
                                            // starts. Example: stored visit id V9 is not among the
                                            // returned TIDs, so row 0 gets TID V9, the stored
                                            // customer name, PaidMoney -1 and today's yyyy-MM-dd
                                            // date.
                                            HongChongEntity.HongChongInfoData fakeItem = new HongChongEntity.HongChongInfoFakeData();
                                            fakeItem.TID = currentUploadingTaskVisitId;
                                            fakeItem.CustomerInfoName = VSfaConfig.getLastHongChongModifyCustomerName();
                                            fakeItem.PaidMoney = -1;
                                            fakeItem.StartDateTime = VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd");
                                            todayList.add(0, fakeItem);
                                            refreshLastHongChongModifyItemState();
                                        }
                                    }
                                    // The current search text is applied again so a reload keeps
                                    // the user's filter.
                                    mAdapter.setOriginalItemsAndFilter(todayList, getEditText(R.id.edtSearch).getText().toString().trim());
                                    break;
                                case KEY_THISMONTH:
                                    thisMonthList.clear();
                                    thisMonthList.addAll(itemList);
                                    mAdapter.setOriginalItemsAndFilter(thisMonthList, getEditText(R.id.edtSearch).getText().toString().trim());
                                    break;
                                case KEY_LASTMONTH:
                                    lastMonthList.clear();
                                    lastMonthList.addAll(itemList);
                                    mAdapter.setOriginalItemsAndFilter(lastMonthList, getEditText(R.id.edtSearch).getText().toString().trim());
                                    break;
                            }

                        }
                    }
                }, HongChongEntity.HongChongInfoPanel.class)
                .addRequestParams("Term", options == null ? mLastSelectTermKey : null)
                .addRequestParams("CustomerNameOrNumber", options == null ? null : options.getCustomerNameOrNumber())
                .addRequestParams("StartDate", options == null ? null : options.getBeginTime())
                .addRequestParams("EndDate", options == null ? null : options.getEndTime())
                .execute();
    }

    private void showNetErrorDialog() {
        // The dialog cannot be cancelled. Retry reloads the current term, dropping any search
        // options, and cancel closes the activity.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.label_Net_error_info_message)
                .setPositiveButton(
                        R.string.label_again,
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                refreshOnline(null);
                            }
                        }
                )
                .setNegativeButton(
                        R.string.label_cancel,
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                )
                .create().show();
    }

    private void startSearch() {
        // Refilters the adapter's current source list with the trimmed box text, without a network
        // call.
        mAdapter.filter(getEditText(R.id.edtSearch).getText().toString().trim());
    }

    /**
     * Filtered list adapter over one source list at a time: performFiltering builds the visible
     * rows and convertView binds each one.
     */
    private class InnerAdapter extends BaseAdapterEx3<HongChongEntity.HongChongInfoData>
    {

        public InnerAdapter(Context context, List<HongChongEntity.HongChongInfoData> originalItems) {
            super(context, R.layout.vehicle_hongchong_list_item, originalItems);
        }
        @Override
        public void convertView(ViewHolder holder, HongChongEntity.HongChongInfoData data) {
            // Null names and times become text through valueOfNoNull before display.
            holder.getTextView(R.id.txvCostomerName).setText(TextUtils.valueOfNoNull(data.CustomerInfoName));
            holder.getTextView(R.id.tvxVisitTime).setText(getString(R.string.label_last_visit_time )+  TextUtils.valueOfNoNull(data.StartDateTime));
            TextView tvxShiShou = holder.getTextView(R.id.tvxShiShou);
            // Placeholder rows hide the label and the arrow and show fixed text instead of an
            // amount. Real rows show them again, so both branches set every view they change.
            if(data instanceof HongChongEntity.HongChongInfoFakeData)
            {
                holder.getView(R.id.txvLabel).setVisibility(View.GONE);
                tvxShiShou.setText(TextUtils.getString(R.string.z2004));
                holder.getView(R.id.right_indicator).setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.getView(R.id.txvLabel).setVisibility(View.VISIBLE);
                // The label text is overridden only in V5 mode. Otherwise the layout's own text is
                // kept.
                if(CM01_LesseeCM.isEnableV5()) {
                    holder.getTextView(R.id.txvLabel).setText(TextUtils.getString(R.string.z2141));
                }
                // PaidMoney is turned into a string and then formatted as a price.
                tvxShiShou.setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(data.PaidMoney)));

                holder.getView(R.id.right_indicator).setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected List<HongChongEntity.HongChongInfoData> performFiltering(List<HongChongEntity.HongChongInfoData> originalItems, CharSequence searchText, Object... params) {
            // The cast assumes a String. Every call shown passes toString().trim() of the search
            // box.
            String filterString = (String) searchText;
            boolean isEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(filterString);
            List<HongChongEntity.HongChongInfoData> filterDateList = new ArrayList<>();
            for (HongChongEntity.HongChongInfoData item : originalItems) {
                // A row is kept when the text is blank, when the name contains it (plain
                // case-sensitive contains) or when the pinyin matcher accepts it. For example, a
                // blank text keeps all rows, and "Li" keeps a row named "Lin Store". The result is
                // a new list, and the source list is left untouched.
                if (isEmpty || //无过滤
                        TextUtils.valueOfNoNull(item.CustomerInfoName).contains(filterString) ||//名称中包含
                        HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.CustomerInfoName),filterString,7) )
                {
                    filterDateList.add(item);
                }
            }
            return filterDateList;
        }

        /**
         * Order matters: the source is replaced before filtering, so the filter runs on the new
         * rows, and refresh then redraws the list.
         */
        public void setOriginalItemsAndFilter(List<HongChongEntity.HongChongInfoData> originalItems, CharSequence searchText) {
            super.setOriginalItems(originalItems);
            this.filter(searchText);
            this.refresh();
        }
    }
}
