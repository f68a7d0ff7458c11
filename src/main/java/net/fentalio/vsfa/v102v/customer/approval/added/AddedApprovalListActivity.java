/*
 * Lists new-customer applications under four tabs and lets the user approve or reject pending ones
 * in batches. Each tab change or pull-to-refresh calls refreshData, which asks loadData for page 1
 * of the server query. Load-more asks for the next page, passing back the SearchDateTime the
 * server returned earlier. The response callback appends rows to one of two cached lists and
 * updates the count label. The selection lives in the adapter's checked map, keyed by TID, which
 * onClick and the confirm dialog read back; a RESULT_OK return from a detail screen, like a
 * successful toApproval call, clears it and both caches and reloads.
 */
package net.fentalio.vsfa.v102v.customer.approval.added;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v003v.component.TextViewEx;

/**
 * Title 新增客户申请
 */
public class AddedApprovalListActivity extends VSfaBaseActivity implements  RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * onCreate puts this string into the txvTitle header.
     */
    public int getTitleStringRes() {
        return R.string.title_customer_approval;
    }

    private TextViewEx txvAllData;
    private LinearLayout llAllData;
    private AddedApprovalListAdapter mApprovalListAdapter;
    private RefreshListViewEx lvApprocal;
    /**
     * Backs the adapter on the to-audit, audited and not-audit tabs; the status of its rows
     * depends on the StatusKey of the last load.
     */
    protected List<CustomerAddedApprovalEntity> mPendingApprovalList = new ArrayList<>();
    /**
     * Cached rows for the All tab, kept across tab switches so that returning to All reloads only
     * when this list is empty.
     */
    protected List<CustomerAddedApprovalEntity> mAllApprovalList = new ArrayList<>();

    /**
     * SearchDateTime from the last pending-list response, sent back unchanged with the next-page
     * request; refreshData sends null instead.
     */
    private String mPendingLoadTime;
    private String mAllLoadTime;
    private TextViewEx txvAll;
    private CheckBox checkBox;
    private ButtonEx btnPass;
    private ButtonEx btnNoPass;
    private LinearLayout layoutApproval;
    private ButtonEx btnRight;
    /**
     * Tracks the header select-all checkbox: when true, the next tap clears the selection, and
     * when false, it selects all cached pending rows.
     */
    boolean isAllChecked = false;

    /**
     * Only RESULT_OK from a screen opened by jumpToApprovalDetail resets the list: the batch
     * controls are hidden, the adapter gets a fresh empty checked map, both caches are emptied and
     * page 1 is reloaded, so no earlier selection is kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                txvAll.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                layoutApproval.setVisibility(View.GONE);
                Map<String, CustomerAddedApprovalEntity> temp = new HashMap<>();
                mApprovalListAdapter.setCheckedCustomerMap(temp);
                mPendingApprovalList.clear();
                mAllApprovalList.clear();
                refreshData();
                break;
        }
    }

    /**
     * Last page index the server reported for each list; loadMoreData asks for the one after it.
     */
    private int mPendingPage = 1;
    private int mAllPage = 1;
    /**
     * Server status filter: 01 for the to-audit tab, 02 audited, 03 not-audit. refreshData and
     * loadMoreData set it to an empty string while the All tab is active, and btnRight enables
     * multi-select only when it is 01.
     */
    private String StatusKey = "01";
    /**
     * True while the All tab is shown; it chooses which cached list, page counter and load time
     * the loadData callback updates.
     */
    private boolean isAll;

    /**
     * Opens the full customer-detail screen, passing the TID separately, when the lessee setting
     * enables it, and the plain approval screen otherwise. Either screen gets the whole entity and
     * is started for a result, so onActivityResult can reload on RESULT_OK.
     */
    public void jumpToApprovalDetail(CustomerAddedApprovalEntity customer) {
        Intent intent = null;
        if (CM01_LesseeCM.isEnableAddedApprovalShowAsFullCustomerDetail()) {
            intent = new Intent(this, AddedApprovalWithFullCustomerDetailActivity.class);
            intent.putExtra("CUSTOMER_ID", customer.getTID());
            intent.putExtra("INTENT_APPROVAL_CUSTOMER_KEY", customer);
        } else {
            intent = new Intent(this, AddedApprovalActivity.class);
            intent.putExtra("INTENT_APPROVAL_CUSTOMER_KEY", customer);
        }
        startActivityForResult(intent, 0);
    }

    /**
     * Fetches one page of applications. The listener reads isAll when the response arrives to
     * choose which cache, page counter and load time to update.
     */
    public void loadData(final int pageIndex,String statusKey,String time) {
        final AsyncGetInterface.OnAsyncGetInterfaceCompletedListener onCompletedListener
                = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(InterfaceResponse result) throws Exception {
                // Both spinners stop and load-more is re-enabled before the result is checked, so
                // a null or error response still leaves the list usable; only a complete list
                // turns load-more off again below.
                lvApprocal.stopRefresh();
                lvApprocal.stopLoadMore();
                lvApprocal.setPullLoadEnable(true);
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (result.isResultHadError()) {
                    ToastEx.makeTextAndShowShort(result.Message);
                } else {
                    int TotalCount = result.Data.TotalCount;
                    int PageIndex = result.Data.PageIndex;
                    String SearchDateTime = result.Data.SearchDateTime;
                    List<CustomerAddedApprovalEntity> datas = result.Data.Customers;

                    lvApprocal.setRefreshTime(VSfaInnerClock.getCurrentDateTime("yyyy年MM月dd日 HH:mm:ss"));
                    if(isAll){
                        mAllPage = PageIndex;
                        mAllLoadTime = SearchDateTime;
                        // Page 1 replaces the cache and later pages append. For example, with
                        // TotalCount 25 and 10 rows per page, the cache holds 10, 20 and then 25
                        // rows, and at 25 the size check turns load-more off.
                        if (PageIndex == 1) {
                            mAllApprovalList.clear();
                        }
                        mAllApprovalList.addAll(datas);

                        // An empty result with TotalCount 0 also passes this check (0 >= 0), so an
                        // empty tab shows no load-more footer.
                        if (mAllApprovalList.size() >= TotalCount) {
                            lvApprocal.stopLoadMoreAndNoMore();
                            lvApprocal.setPullLoadEnable(false);
                        }
                        // The count label gets the same text in both branches; only the visibility
                        // of its container depends on whether rows exist.
                        if (mAllApprovalList.isEmpty()) {
                            llAllData.setVisibility(View.GONE);
                            txvAllData.setText(TextUtils.getString(R.string.z2030) + TotalCount + TextUtils.getString(R.string.p1000));
                        } else {
                            llAllData.setVisibility(View.VISIBLE);
                            txvAllData.setText(TextUtils.getString(R.string.z2030) + TotalCount + TextUtils.getString(R.string.p1000));
                        }
                    }else {
                        // Same bookkeeping as the All branch, applied to the cache shared by the
                        // three status tabs.
                        mPendingPage = PageIndex;
                        mPendingLoadTime = SearchDateTime;
                        if (PageIndex == 1) {
                            mPendingApprovalList.clear();
                        }
                        mPendingApprovalList.addAll(datas);

                        if (mPendingApprovalList.size() >= TotalCount) {
                            lvApprocal.stopLoadMoreAndNoMore();
                            lvApprocal.setPullLoadEnable(false);
                        }
                        if (mPendingApprovalList.isEmpty()) {
                            llAllData.setVisibility(View.GONE);
                            txvAllData.setText(TextUtils.getString(R.string.z2030) + TotalCount + TextUtils.getString(R.string.p1000));
                        } else {
                            llAllData.setVisibility(View.VISIBLE);
                            txvAllData.setText(TextUtils.getString(R.string.z2030) + TotalCount + TextUtils.getString(R.string.p1000));
                        }
                    }
                    // Redraws from whichever list the adapter currently holds, which
                    // onCheckedChanged sets.
                    mApprovalListAdapter.refresh();
                }
            }
        };
        // Sends the StatusKey filter (empty for All), the 1-based PageIndex and SearchDateTime
        // (null on refresh), with a progress dialog shown while the request runs.
        new AsyncGetInterface<InterfaceResponse>(mContext
                , "BaseData.Customer.GetCustomerForCheck"
                , onCompletedListener
                , InterfaceResponse.class)
                .addRequestParams("StatusKey", statusKey)
                .addRequestParams("PageIndex", pageIndex)
                .addRequestParams("SearchDateTime", time)
                .setIsShowDialog(true)
                .execute();
    }

    /**
     * Requests the next page of the current list, reusing that list's stored SearchDateTime.
     */
    public void loadMoreData() {
        int page;
        String time;
        if(isAll){
            // Forces the all-status filter, since StatusKey still holds the code of the last
            // status tab.
            StatusKey="";
            page=mAllPage + 1;
            time=mAllLoadTime;
        }else {
            page=mPendingPage + 1;
            time=mPendingLoadTime;
        }
        loadData(page,StatusKey,time);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_approval_list_activity);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txvAll = (TextViewEx) findViewById(R.id.txvAll);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        btnNoPass = (ButtonEx) findViewById(R.id.btnNoPass);
        btnPass = (ButtonEx) findViewById(R.id.btnPass);
        // The header checkbox and both batch buttons route through OnNoRepeatClickListener to this
        // activity's onClick.
        checkBox.setOnClickListener(new OnNoRepeatClickListener(this));
        btnPass.setOnClickListener(new OnNoRepeatClickListener(this));
        btnNoPass.setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnRight.setText(TextUtils.getString(R.string.z2097));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        layoutApproval = (LinearLayout) findViewById(R.id.layoutApproval);
        // The batch approval bar stays hidden until btnRight turns on multi-select on the to-audit
        // tab.
        layoutApproval.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txvTitle)).setText(getTitleStringRes());
        ((RadioGroup) findViewById(R.id.rgApprocal)).setOnCheckedChangeListener(this);

        txvAllData = (TextViewEx) findViewById(R.id.txvAllData);
        llAllData = (LinearLayout) findViewById(R.id.llAllData);


        // The adapter starts on the pending list, matching the initial StatusKey 01;
        // onCheckedChanged later swaps its source list.
        mApprovalListAdapter = new AddedApprovalListAdapter(this, mPendingApprovalList);
        lvApprocal = (RefreshListViewEx) findViewById(R.id.lvApprocal);
        lvApprocal.setEmptyView(findViewById(R.id.ll_emptyData));
        lvApprocal.setAdapter(mApprovalListAdapter);
        lvApprocal.setOnItemClickListener(this);
        lvApprocal.setXListViewListener(new RefreshListViewEx.IXListViewListener() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        lvApprocal.setPullLoadEnable(true);
        lvApprocal.setPullRefreshEnable(true);
        btnNoPass.setVisibility(View.VISIBLE);
        btnPass.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);
        // First load: page 1 with StatusKey 01.
        refreshData();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shifts the list-view position down by one leading row. With 5 items, position 3 maps to
        // index 2, while a position past the item count is used unchanged.
        int index;
        if (position > mApprovalListAdapter.getOriginaItems().size()) {
            index = position;
        } else {
            index = position - 1;
        }
        CustomerAddedApprovalEntity selectedItem = mApprovalListAdapter.getItem(index);
        this.jumpToApprovalDetail(selectedItem);
    }

    /**
     * Restarts paging at page 1 with no SearchDateTime, so the response supplies a new
     * SearchDateTime for later pages.
     */
    public void refreshData() {
        if (isAll) {
            StatusKey="";
        }
        loadData(1,StatusKey,null);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // The three status tabs share mPendingApprovalList. It is emptied and reloaded with the
        // new code, so rows of the previous status are not shown while the request runs.
        if (checkedId == R.id.rbtnToAudit) {
            StatusKey = "01";
            isAll = false;
            mPendingApprovalList.clear();
            mApprovalListAdapter.setOriginalItems(mPendingApprovalList);
            refreshData();
            // Batch controls return only if multi-select was already on; the other status tabs
            // hide them.
            if (mApprovalListAdapter.isShowCheckBox()){
                txvAll.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                layoutApproval.setVisibility(View.VISIBLE);
            }
        } else if (checkedId == R.id.rbtnAudited) {
            StatusKey = "02";
            isAll = false;
            mApprovalListAdapter.setOriginalItems(mPendingApprovalList);
            mPendingApprovalList.clear();
            refreshData();
            txvAll.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            layoutApproval.setVisibility(View.GONE);
        } else if (checkedId == R.id.rbtnNotAudit) {
            StatusKey = "03";
            isAll = false;
            mApprovalListAdapter.setOriginalItems(mPendingApprovalList);
            mPendingApprovalList.clear();
            refreshData();
            txvAll.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            layoutApproval.setVisibility(View.GONE);
        } else if (checkedId == R.id.rbtnAll) {
            isAll = !isAll;
            mApprovalListAdapter.setOriginalItems(mAllApprovalList);
            mApprovalListAdapter.refresh();
            if (mAllApprovalList.isEmpty()){
                refreshData();
            }
            int sz = mAllApprovalList.size();
            if (mAllApprovalList.isEmpty()){
                llAllData.setVisibility(View.GONE);
            }else {
                llAllData.setVisibility(View.VISIBLE);
            }
            txvAll.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            layoutApproval.setVisibility(View.GONE);
        }
    }

    /**
     * The checked map is fetched once up front, because select-all adds to it in place and both
     * batch buttons test it for emptiness.
     */
    @Override
    public void onClick(View v) {
        Map<String, CustomerAddedApprovalEntity> checkedCustomerMap = mApprovalListAdapter.getCheckedCustomerMap();
        List<String> ids = new ArrayList<>();
        for (String key:checkedCustomerMap.keySet()){
            ids.add(key);
        }
        int i = v.getId();
        // Multi-select is offered only on the to-audit tab, since only status 01 rows get a
        // checkbox in the adapter.
        if (i == R.id.btnRight) {
            if ("01".equals(StatusKey)) {
                txvAll.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                layoutApproval.setVisibility(View.VISIBLE);
                mApprovalListAdapter.setShowCheckBox(true);
                mApprovalListAdapter.refresh();
            }
        } else if (i == R.id.checkBox) {
            // Clearing swaps in an empty map. Selecting adds every cached pending row with status
            // 01 to the current map and keeps existing picks: for example, 10 cached rows of which
            // 7 have status 01 add 7 entries. Rows not yet paged in are not selected.
            if (isAllChecked){
                Map<String, CustomerAddedApprovalEntity> temp = new HashMap<>();
                mApprovalListAdapter.setCheckedCustomerMap(temp);
                isAllChecked = false;
            }else {
                if (mPendingApprovalList != null && !mPendingApprovalList.isEmpty()) {
                    for (CustomerAddedApprovalEntity entity : mPendingApprovalList) {
                        if ("01".equals(TextUtils.valueOfNoNull(entity.getStatusKey()))){
                            checkedCustomerMap.put(entity.getTID(), entity);
                        }
                    }
                }
                mApprovalListAdapter.setCheckedCustomerMap(checkedCustomerMap);
                isAllChecked = true;
            }
            mApprovalListAdapter.setShowCheckBox(true);
            mApprovalListAdapter.refresh();
        } else if (i == R.id.btnNoPass) {
            // An empty selection shows a message and sends nothing.
            if (checkedCustomerMap.isEmpty()){
                ToastEx.show(TextUtils.getString(R.string.p1520));
                return;
            }
            showApprovalDialog("03");
        } else if (i == R.id.btnPass) {
            if (checkedCustomerMap.isEmpty()){
                ToastEx.show(TextUtils.getString(R.string.p1520));
                return;
            }
            // Type 02 means pass and 03 means no pass; both go through the confirmation dialog.
            showApprovalDialog("02");
        }
    }

    /**
     * Asks for confirmation, then copies the checked TIDs when the user confirms. A pass is
     * submitted at once; any other type first opens AddedApprovalNoPassDialog and submits with the
     * remark entered there.
     */
    private void showApprovalDialog(String type) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setCancelable(false)
                .setMessage(getString("02".equals(type) ? R.string.info_ensure_all_pass : R.string.info_ensure_all_no_pass))
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        Map<String, CustomerAddedApprovalEntity> checkedCustomerMap = mApprovalListAdapter.getCheckedCustomerMap();
                        List<String> ids=new ArrayList<>(checkedCustomerMap.keySet());
                        if ("02".equalsIgnoreCase(type)) {
                            toApproval(ids, type,null);
                        } else {
                            new AddedApprovalNoPassDialog(mContext)
                                    .setOnSaveListener(new Runnable1<String>() {
                                        @Override
                                        public void run(String remark) {
                                            toApproval(ids, type,remark);
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .setNegativeButton(net.fentalio.printer.R.string.info_cancle, null)
                .create()
                .show();

    }
    /**
     * Sends the TIDs as a JSON array together with the target status and a remark that is null for
     * a pass. The server message is toasted whether or not it reports an error; only success
     * resets batch mode, clears the selection and both caches, and reloads page 1 of the current
     * tab.
     */
    public void toApproval(List<String> ids,String type, String remark) {
        final AsyncGetInterface.OnAsyncGetInterfaceCompletedListener onCompletedListener
                = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncBaseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncBaseEntity result) throws Exception {
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else {
                    ToastEx.makeTextAndShowShort(result.Message);
                    if (!result.isResultHadError()) {
                        txvAll.setVisibility(View.GONE);
                        checkBox.setVisibility(View.GONE);
                        layoutApproval.setVisibility(View.GONE);
                        Map<String, CustomerAddedApprovalEntity> temp = new HashMap<>();
                        mApprovalListAdapter.setCheckedCustomerMap(temp);
                        mPendingApprovalList.clear();
                        mAllApprovalList.clear();
                        refreshData();
                    }
                }
            }
        };
        new AsyncGetInterface<AsyncBaseEntity>(mContext
                , "BaseData.Customer.CheckCustomerList"
                , onCompletedListener
                , AsyncBaseEntity.class)
                .addRequestParams("StatusKey", type)
                .addRequestParams("CustomerID", JsonUtils.getGson().toJsonTree(ids))
                .addRequestParams("AuditRemark", remark)
                .setIsShowDialog(true)
                .execute();
    }


    /**
     * Paged response read by the loadData listener: the total row count, the page index actually
     * returned and the SearchDateTime to reuse for later pages. PageSize is not read here.
     */
    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {


        static class ResponseParams {
            int TotalCount;
            int PageIndex;
            int PageSize;
            String SearchDateTime;
            List<CustomerAddedApprovalEntity> Customers;
        }
    }



}
