/*
 * Shows leave requests as a pull-to-refresh list loaded page by page. Radio buttons choose status
 * "0", "1", "2" or all, and a search box filters by person name. Every fetch goes through
 * loadData, whose callback uses isAll to decide where the returned page goes: mPendingApprovalList
 * for the status tabs or mAllApprovalList for the all tab. It then redraws the one adapter that
 * both lists share. The page number and the server's SearchDateTime are kept per list so
 * loadMoreData can ask for the next page. Tapping an entry opens the detail screen, and an OK
 * result from it reloads from page 1.
 */
package net.fentalio.vsfa.v101v.attendance.approval;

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

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v003v.component.TextViewEx;

public class LeaveApprovalListActivity extends VSfaBaseActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
        /**
         * Backs the adapter while a status tab is chosen; the three status tabs share it, and each
         * tab change empties it.
         */
        protected List<LeaveApprovalEntity> mPendingApprovalList = new ArrayList<>();
        /**
         * Backs the adapter on the all tab. It is kept across tab switches, so going back to all
         * shows it again without a fetch unless it is empty.
         */
        protected List<LeaveApprovalEntity> mAllApprovalList = new ArrayList<>();
        private RefreshListViewEx lvApprocal;
        private TextViewEx txvAllData;
        private LinearLayout llAllData;

        /**
         * SearchDateTime returned with the last page loaded for each list, sent back when that
         * list's next page is asked for.
         */
        private String mPendingLoadTime;
        private String mAllLoadTime;

        /**
         * Last page loaded for each list; loadMoreData asks for this value plus one.
         */
        private int mPendingPage;
        private int mAllPage = 1;
        /**
         * Status sent with each request: "0", "1" or "2" from the status tabs, or "" once
         * refreshData runs while isAll is set.
         */
        private String ApprovalStatus = "0";
        /**
         * true:为全部数据
         */
        private boolean isAll;

        private LeaveApprovalListAdapter mApprovalListAdapter;

        public int getTitleStringRes() {
            return R.string.title_leave_approval;
        }

        /**
         * The request code 0 is not checked in onActivityResult, so any OK result from the detail
         * screen reloads the list.
         */
        public void jumpToApprovalDetail(final LeaveApprovalEntity item) {
            Intent intent = new Intent(this, LeaveApprovalActivity.class);
            intent.putExtra("INTENT_APPROVAL_KEY", item);
            this.startActivityForResult(intent, 0);
        }

        /**
         * Fetches one page: pIndex 1 replaces the current list and higher pages append to it. The
         * person name filter is read from the search box at call time. The list that receives the
         * page is chosen by isAll when the response arrives, not when the request is sent.
         */
        public void loadData(final int pIndex, String pApprovalStatus, String SearchDateTime) {
            AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse> listenter = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
                @Override
                public void onAsyncGetInterfaceCompleted(InterfaceResponse response) throws Exception {
                    lvApprocal.stopRefresh();
                    lvApprocal.stopLoadMore();
                    // Load-more is switched back on for every response and turned off again below
                    // only when the list already holds every entry.
                    lvApprocal.setPullLoadEnable(true);
                    // A null response is shown as a network error and leaves the lists and page
                    // counters as they were.
                    if (response == null) {
                        ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                        return;
                    }
                    if (!response.isResultHadError()) {
                        int totalCount = response.Data.TotalCount;
                        int currentPage = response.Data.PageIndex;
                        String SearchDateTime =  response.Data.SearchDateTime;
                        List<LeaveApprovalEntity> LeaveApprovalList = response.Data.LeaveAuditList;
                        lvApprocal.setRefreshTime(VSfaInnerClock.getCurrentDateTime("yyyy年MM月dd日 HH:mm:ss"));
                        if (isAll) {
                            mAllPage = currentPage;
                            mAllLoadTime = SearchDateTime;
                            // Page 1 starts the list over and later pages add to it, so with 25
                            // entries in pages of 10 the list grows 10, 20, 25.
                            if (currentPage == 1) mAllApprovalList.clear();
                            mAllApprovalList.addAll(LeaveApprovalList);

                            // Once the list holds totalCount or more entries, no more pages are
                            // requested; with 25 of 25 loaded, load-more is switched off.
                            if (mAllApprovalList.size() >= totalCount) {
                                lvApprocal.stopLoadMoreAndNoMore();
                                lvApprocal.setPullLoadEnable(false);
                            }
                            // Both branches set the same count label, built from two string
                            // resources around totalCount; only the row's visibility differs, and
                            // it is hidden when the list is empty.
                            if (mAllApprovalList.isEmpty()) {
                                llAllData.setVisibility(View.GONE);
                                txvAllData.setText(TextUtils.getString(R.string.z2030) + totalCount + TextUtils.getString(R.string.p1000));
                            }else{
                                llAllData.setVisibility(View.VISIBLE);
                                txvAllData.setText(TextUtils.getString(R.string.z2030) + totalCount + TextUtils.getString(R.string.p1000));
                            }
                        } else {
                            mPendingPage = currentPage;
                            mPendingLoadTime = SearchDateTime;
                            if (currentPage == 1) mPendingApprovalList.clear();
                            mPendingApprovalList.addAll(LeaveApprovalList);
                            if (mPendingApprovalList.size() >= totalCount) {
                                lvApprocal.stopLoadMoreAndNoMore();
                                lvApprocal.setPullLoadEnable(false);
                            }
                            if (mPendingApprovalList.isEmpty()) {
                                llAllData.setVisibility(View.GONE);
                                txvAllData.setText(TextUtils.getString(R.string.z2030) + totalCount + TextUtils.getString(R.string.p1000));
                            }else{
                                llAllData.setVisibility(View.VISIBLE);
                                txvAllData.setText(TextUtils.getString(R.string.z2030) + totalCount + TextUtils.getString(R.string.p1000));
                            }
                        }
                        // One adapter serves both lists, so it is redrawn whichever list was
                        // filled.
                        mApprovalListAdapter.refresh();

                    } else {
                        // On a server error the lists and page counters are left unchanged.
                        ToastEx.makeTextAndShowShort(response.Message);
                    }
                }
            };
            new AsyncGetInterface<>(mContext, getInterfaceUrl(), listenter, InterfaceResponse.class)
                    .addRequestParams("ApprovalStatus", pApprovalStatus)
                    .addRequestParams("PageIndex", pIndex)
                    .addRequestParams("SearchDateTime", TextUtils.valueOfNoNull(SearchDateTime))
                    .addRequestParams("PersonName", getTextView(R.id.edtSearch).getText().toString())
                    .setIsShowDialog(true).execute();
        }

        /**
         * Continues the list now shown, using the page after the last one loaded and that list's
         * saved SearchDateTime.
         */
        public void loadMoreData() {
            int page = 0;
            String SearchDateTime = null;
            if (isAll) {
                page = mAllPage + 1;
                SearchDateTime = mAllLoadTime;
            } else {
                page = mPendingPage + 1;
                SearchDateTime = mPendingLoadTime;
            }
            loadData(page, ApprovalStatus, SearchDateTime);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode != RESULT_OK) {
                return;
            }
            // Only the list for the current mode is fetched again here. The other stays empty
            // until its own tab triggers a fetch.
            mPendingApprovalList.clear();
            mAllApprovalList.clear();
            refreshData();
        }

        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            // Each status tab sets its status code, empties the shared pending list, points the
            // adapter at it and reloads page 1.
            if (checkedId == R.id.rbtnToAudit) {
                ApprovalStatus="0";
                isAll = false;
                mPendingApprovalList.clear();
                mApprovalListAdapter.setOriginalItems(mPendingApprovalList);
                refreshData();
            } else if (checkedId == R.id.rbtnAudited) {
                ApprovalStatus="1";
                isAll = false;
                mApprovalListAdapter.setOriginalItems(mPendingApprovalList);
                mPendingApprovalList.clear();
                refreshData();
            } else if (checkedId == R.id.rbtnNotAudit) {
                ApprovalStatus="2";
                isAll = false;
                mApprovalListAdapter.setOriginalItems(mPendingApprovalList);
                mPendingApprovalList.clear();
                refreshData();
            } else if (checkedId == R.id.rbtnAll) {
                isAll = !isAll;
                mApprovalListAdapter.setOriginalItems(mAllApprovalList);
                mApprovalListAdapter.refresh();
                if(mAllApprovalList.isEmpty()){
                    refreshData();
                }
                if(mAllApprovalList.isEmpty()){
                    llAllData.setVisibility(View.GONE);
                }
                else{
                    llAllData.setVisibility(View.VISIBLE);
                }
            }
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
            findViewById(R.id.btnRight).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txvTitle)).setText(getTitleStringRes());
            RadioGroup rgApprocal = findViewById(R.id.rgApprocal);
            rgApprocal.setOnCheckedChangeListener(this);

            findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
            // Search reloads page 1, using the current text of the search box as the person name
            // filter.
            findViewById(R.id.btnSearch).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    refreshData();
                }
            });

            // The adapter starts on the pending list, matching the default status "0" with isAll
            // false.
            mApprovalListAdapter = new LeaveApprovalListAdapter(this, mPendingApprovalList);
            txvAllData = (TextViewEx) findViewById(R.id.txvAllData);
            llAllData = (LinearLayout) findViewById(R.id.llAllData);
            lvApprocal = findViewById(R.id.lvApprocal);
            // Shown in place of the list when the adapter has no rows.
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

            // First load: page 1 of status "0".
            refreshData();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = position;
            // Positions up to the size of the shown list are shifted down by one before the
            // lookup; with five entries, a tap reported at position 3 opens the entry at index 2.
            if (position <= mApprovalListAdapter.getOriginaItems().size()) {
                index = index - 1;
            }
            LeaveApprovalEntity item = mApprovalListAdapter.getItem(index);
            jumpToApprovalDetail(item);
        }

        /**
         * Always restarts from page 1 with no saved SearchDateTime. In all mode the status is
         * cleared first so that entries of every status are asked for.
         */
        public void refreshData() {
            if(isAll){
                ApprovalStatus = "";
            }
            loadData(1, ApprovalStatus, null);
        }

        public String getInterfaceUrl() {
            return "AttendanceManage.LeaveAuditList.LeaveAuditList";
        }

        /**
         * Shape of the response data: total count, one page of entries, that page's index and
         * size, and the search time to send back for later pages.
         */
        private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {
            static class ResponseParams {
                int TotalCount;
                List<LeaveApprovalEntity> LeaveAuditList;
                int PageIndex;
                int PageSize;
                String SearchDateTime;
            }
        }
}
