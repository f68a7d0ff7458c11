/*
 * Lists customer-close requests under four radio tabs: pending, approved, rejected, and all. The
 * three status tabs share mPendingApprovalList, and the all tab has its own list; isAll decides
 * which list, page counter and search time a response updates. refreshData asks for page 1 with no
 * search time. loadMoreData asks for the next page and passes back the SearchDateTime the server
 * returned last, so later pages stay tied to the first query. Tapping a row opens
 * CloseApprovalActivity for a result; a RESULT_OK clears both lists and reloads.
 */
package net.fentalio.vsfa.v102v.customer.approval.close;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v003v.component.TextViewEx;

public class CloseApprovalListActivity extends VSfaBaseActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    /**
     * Summary bar that shows the total count. It is hidden whenever the list on display is empty.
     */
    private LinearLayout llAllData;// 全部数据钮块
    private TextViewEx txvAllData;
    private RefreshListViewEx lvApprocal;
    private CloseApprovalListAdapter mCloseApprovalListAdapter;
    /**
     * Chooses the all-tab list and paging state over the status-tab ones. It is read when a
     * response arrives, not when the request is sent.
     */
    private boolean isAll;

    /**
     * SearchDateTime from the last response for each mode, passed back by loadMoreData. It stays
     * null until the first successful load.
     */
    private String mPendingLoadTime;
    private String mAllLoadTime;

    // data,注意全部的数据和单项的不同,isAll 标识
    protected List<CustomerCloseApprovalEntity> mPendingApprovalList = new ArrayList<>(); // 待审核
    /**
     * Kept apart from the status-tab list so switching to the all tab can show cached rows without
     * a request.
     */
    protected List<CustomerCloseApprovalEntity> mAllApprovalList = new ArrayList<>(); // 所有

    /**
     * Page last returned for each mode, taken from the response's PageIndex; loadMoreData requests
     * this value plus one.
     */
    private int mPendingPage = 1;
    private int mAllPage = 1; // 页数从1开始
    /**
     * Total stored only for the all tab, so the all branch of onCheckedChanged can fill the
     * summary without a response.
     */
    private int mAllTotalCount;

    /**
     * "0", "1" or "2" come from the status tabs; refreshData sets "" while isAll is true. It
     * starts at "0", so the first load fetches pending requests.
     */
    private String CheckType = "0";

    public int getTitleStringRes() {
        return R.string.title_customer_close_approval;
    }

    /**
     * 审批 跳转到详情页
     */
    public void jumpToApprovalDetail(CustomerCloseApprovalEntity mCustomerApprovalEntity) {
        // Passes the row's entity under the detail screen's key. Request code 0 is never checked
        // in onActivityResult.
        Intent intent = new Intent(this, CloseApprovalActivity.class);
        intent.putExtra(CloseApprovalActivity.INTENT_APPROVAL_CUSTOMER_KEY, mCustomerApprovalEntity);
        this.startActivityForResult(intent, 0);
    }

    /**
     * 根据 页号,审核状态,查询时间 查出客户审批列表
     *
     * @param pageIndex      页号
     * @param searchDateTime 查询时间
     */
    public void loadData(int pageIndex, String CheckType, String searchDateTime) {

        // The listener first stops both refresh indicators and turns load-more back on, so a
        // failed or error response never leaves a spinner running. Load-more is switched off again
        // below once a list is complete.
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener listener = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(InterfaceResponse result) throws Exception {
                lvApprocal.stopRefresh();
                lvApprocal.stopLoadMore();
                lvApprocal.setPullLoadEnable(true);
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else {
                    if (!result.isResultHadError()) {
                        int TotalCount = result.Data.TotalCount;
                        // Named TotalPage, but it holds the response's PageIndex, the page just
                        // returned, which the page counters store for the next load-more.
                        int TotalPage = result.Data.PageIndex;
                        String SearchDateTime = result.Data.SearchDateTime;

                        List<CustomerCloseApprovalEntity> newList = result.Data.Customers;
                        lvApprocal.setRefreshTime(VSfaInnerClock.getCurrentDateTime("yyyy年MM月dd日 HH:mm:ss"));
                        // Page 1 replaces the list and later pages append. For example, if page 1
                        // brings 20 rows with TotalCount 25, load-more stays on; page 2 brings 5
                        // more, 25 >= 25, so load-more is turned off.
                        if (isAll) {
                            mAllPage = TotalPage;
                            mAllLoadTime = SearchDateTime;
                            mAllTotalCount = TotalCount;

                            if (TotalPage == 1) {
                                // 第一页清空列表
                                mAllApprovalList.clear();
                            }

                            mAllApprovalList.addAll(newList);
                            if (mAllApprovalList.size() >= TotalCount) {
                                lvApprocal.stopLoadMoreAndNoMore();
                                lvApprocal.setPullLoadEnable(false);
                            }

                            // The summary text is set in both branches with TotalCount placed
                            // between two string resources; only the bar's visibility depends on
                            // whether the list is empty.
                            if (mAllApprovalList.isEmpty()) {
                                llAllData.setVisibility(View.GONE);
                                txvAllData.setText(TextUtils.getString(R.string.z2030) + TotalCount + TextUtils.getString(R.string.p1000));
                            } else {
                                llAllData.setVisibility(View.VISIBLE);
                                txvAllData.setText(TextUtils.getString(R.string.z2030) + TotalCount + TextUtils.getString(R.string.p1000));
                            }
                        } else {
                            // Same paging steps as the all branch, but the total is not kept,
                            // because the status tabs always reload on selection.
                            mPendingPage = TotalPage;
                            mPendingLoadTime = SearchDateTime;
                            if (TotalPage == 1) {
                                // 第一页清空列表
                                mPendingApprovalList.clear();
                            }

                            mPendingApprovalList.addAll(newList);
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

                        // The adapter holds a reference to whichever list was last given to it, so
                        // it only needs a refresh after the list changes in place.
                        mCloseApprovalListAdapter.refresh();

                    } else {
                        // An error response shows the server message and leaves the lists and page
                        // counters as they were.
                        ToastEx.makeTextAndShowShort(result.Message);
                    }
                }
            }

        };

        // searchDateTime is null on a refresh and the previous response's time on a load-more.
        new AsyncGetInterface<>(mContext, getInterfaceUrl(), listener, InterfaceResponse.class)
                .addRequestParams("CheckType", CheckType)
                .addRequestParams("PageIndex", pageIndex)
                .addRequestParams("SearchDateTime", searchDateTime)
                .setIsShowDialog(true)
                .execute();
    }

    // 加载更多时,查询时间使用上次返回的时间
    public void loadMoreData() {
        // Uses the counters and time of the current mode; for example, after the all tab has
        // loaded page 2, this requests page 3 with mAllLoadTime.
        int mPage;
        String mLoadTime;
        if (isAll) {
            mPage = mAllPage + 1;
            mLoadTime = mAllLoadTime;
        } else {
            mPage = mPendingPage + 1;
            mLoadTime = mPendingLoadTime;
        }
        loadData(mPage, CheckType, mLoadTime);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a decision made on the detail screen reloads. Both lists are cleared so the all tab
        // also fetches again the next time it is chosen, since that tab loads only when its list
        // is empty.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 审核后重新加载列表,且重新加载全部数据
        mPendingApprovalList.clear();
        mAllApprovalList.clear();
        refreshData();

    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Each status tab sets its CheckType, clears isAll, points the adapter at the shared
        // pending list, empties it and reloads from page 1.
        if (checkedId == R.id.rbtnToAudit) {// 待审核
            CheckType = "0";
            isAll = false;
            mPendingApprovalList.clear();
            mCloseApprovalListAdapter.setOriginalItems(mPendingApprovalList);
            refreshData();
        } else if (checkedId == R.id.rbtnAudited) {// 已审核
            CheckType = "1";
            isAll = false;
            mCloseApprovalListAdapter.setOriginalItems(mPendingApprovalList);
            mPendingApprovalList.clear();
            refreshData();
        } else if (checkedId == R.id.rbtnNotAudit) {// 未通过
            CheckType = "2";
            isAll = false;
            mCloseApprovalListAdapter.setOriginalItems(mPendingApprovalList);
            mPendingApprovalList.clear();
            refreshData();
        } else if (checkedId == R.id.rbtnAll) {// 所有
            // isAll is flipped rather than set, and becomes true when this tab is chosen from a
            // status tab. Cached rows are shown at once, and refreshData, which sends an empty
            // CheckType, runs only when the list is empty.
            isAll = !isAll;
            mCloseApprovalListAdapter.setOriginalItems(mAllApprovalList);
            mCloseApprovalListAdapter.refresh();
            if (mAllApprovalList.isEmpty()) {
                refreshData();
            }

            // The summary uses the stored mAllTotalCount because the fetch above, if any, has not
            // answered yet.
            if (mAllApprovalList.size() == 0) {
                llAllData.setVisibility(View.GONE);
            } else {
                llAllData.setVisibility(View.VISIBLE);
                txvAllData.setText(TextUtils.getString(R.string.z2030) + mAllTotalCount + TextUtils.getString(R.string.p1000));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.customer_approval_list_activity);

        // header
        this.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The header's right button is not used on this screen.
        this.findViewById(R.id.btnRight).setVisibility(View.GONE);

        ((TextView) this.findViewById(R.id.txvTitle)).setText(getTitleStringRes());


        ((RadioGroup) findViewById(R.id.rgApprocal)).setOnCheckedChangeListener(this);
        txvAllData = (TextViewEx) findViewById(R.id.txvAllData);
        llAllData = (LinearLayout) findViewById(R.id.llAllData);
        // The adapter starts on the pending list, matching the initial isAll of false and
        // CheckType of "0".
        mCloseApprovalListAdapter = new CloseApprovalListAdapter(this, mPendingApprovalList);
        lvApprocal = (RefreshListViewEx) findViewById(R.id.lvApprocal);
        lvApprocal.setEmptyView(findViewById(R.id.ll_emptyData));
        lvApprocal.setAdapter(mCloseApprovalListAdapter);

        lvApprocal.setOnItemClickListener(this);

        // Pull-down runs refreshData for page 1, and pull-up runs loadMoreData for the next page.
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

        // 第一次加载默认加载待审核的数据
        refreshData();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 列表带有头部,点击位置需减去偏移
         position = position<= mCloseApprovalListAdapter.getOriginaItems().size()?position-1:position;
        CustomerCloseApprovalEntity mCustomerApprovalEntity = mCloseApprovalListAdapter.getItem(position);


        jumpToApprovalDetail(mCustomerApprovalEntity);


    }


    /**
     * 根据isAll来选用pending还是所有的审核
     */
    public void refreshData() {
        // The all tab sends an empty CheckType; the status tabs keep the value their radio button
        // set. A refresh always starts at page 1 with no search time.
        if (isAll) {
            CheckType = "";
        }
        loadData(1, CheckType, null);
    }

    public String getInterfaceUrl() {
        return "BaseData.Customer.GetCloseCustomerList";
    }

    /**
     * Response shape read by loadData through result.Data: TotalCount, PageIndex, SearchDateTime
     * and the Customers page. PageSize is carried but not read here.
     */
    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {
        static class ResponseParams {
            int TotalCount;
            int PageIndex;
            int PageSize;
            String SearchDateTime;
            List<CustomerCloseApprovalEntity> Customers;
        }
    }
}
