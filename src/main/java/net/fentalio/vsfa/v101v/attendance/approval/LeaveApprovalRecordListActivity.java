/*
 * Shows the leave approval records of one person, named by the LeaveApprovalEntity passed in under
 * INTENT_APPROVAL_KEY, as a pull-to-refresh list loaded page by page. It reuses the approval
 * list's layout and adapter but hides the status radio group and sends no status, filtering only
 * by that entity's person name. loadData fills mAllApprovalList, with page 1 replacing it and
 * later pages appending. It also keeps the page number and returned SearchDateTime so loadMoreData
 * can continue after the last page.
 */
package net.fentalio.vsfa.v101v.attendance.approval;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class LeaveApprovalRecordListActivity extends VSfaBaseActivity {
    /**
     * Read from the intent in onCreate; only its person name is used, as the filter for every
     * request.
     */
    protected LeaveApprovalEntity mApprovalEntity; // 要加载的数据

    protected List<LeaveApprovalEntity> mAllApprovalList = new ArrayList<>();
    private RefreshListViewEx lvApprocal;
    private String mAllLoadTime;
    private TextViewEx txvAllData;
    private LinearLayout llAllData;

    /**
     * Last page loaded; loadMoreData asks for the page after it.
     */
    private int mAllPage = 1;
    private LeaveApprovalListAdapter mApprovalListAdapter;
    public static final String INTENT_APPROVAL_KEY = "INTENT_APPROVAL_KEY";

    public int getTitleStringRes() {
        return R.string.title_leave_approval_record;
    }

    /**
     * pIndex 1 replaces the list and higher pages append to it. mApprovalEntity must be set before
     * the first call, since every request reads its person name.
     */
    public void loadData(final int pIndex, String SearchDateTime) {
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse> listenter = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(InterfaceResponse response) throws Exception {
                lvApprocal.stopRefresh();
                // Only the spinners stop here; load-more is switched back on in refreshData, not
                // on each response.
                lvApprocal.stopLoadMore();

                // A null response shows a network error and a server error shows its message; in
                // both cases the list stays as it was.
                if (response == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                if (!response.isResultHadError()) {
                    int totalCount = response.Data.TotalCount;
                    int currentPage = response.Data.PageIndex;
                    String SearchDateTime = response.Data.SearchDateTime;
                    List<LeaveApprovalEntity> LeaveApprovalList = response.Data.LeaveAuditList;
                    lvApprocal.setRefreshTime(VSfaInnerClock.getCurrentDateTime("yyyy年MM月dd日 HH:mm:ss"));
                    mAllPage = currentPage;
                    mAllLoadTime = SearchDateTime;
                    if (currentPage == 1) mAllApprovalList.clear();
                    mAllApprovalList.addAll(LeaveApprovalList);
                    mApprovalListAdapter.refresh();
                    // The count row appears only when the server reports at least one entry, with
                    // its label built from two string resources around totalCount.
                    if (totalCount > 0) {
                        llAllData.setVisibility(View.VISIBLE);
                        txvAllData.setText(TextUtils.getString(R.string.z2030) + totalCount + TextUtils.getString(R.string.p1000));
                    } else {
                        llAllData.setVisibility(View.GONE);
                    }
                    // Load-more turns off only when the list size equals totalCount exactly; with
                    // 25 entries, it switches off after the page that brings the list to 25.
                    if (mAllApprovalList.size() == totalCount) {
                        lvApprocal.setPullLoadEnable(false);
                    }
                } else {
                    ToastEx.makeTextAndShowShort(response.Message);
                }
            }
        };
        new AsyncGetInterface<>(mContext, getInterfaceUrl(), listenter, InterfaceResponse.class)
                .addRequestParams("PageIndex", pIndex)
                .addRequestParams("SearchDateTime", TextUtils.valueOfNoNull(SearchDateTime))
                .addRequestParams("PersonName", mApprovalEntity.getPersonName())
                .setIsShowDialog(true).execute();
    }

    /**
     * Asks for the page after the last one loaded, along with the SearchDateTime returned with it.
     */
    public void loadMoreData() {
        int page = mAllPage + 1;
        loadData(page, mAllLoadTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_approval_list_activity);
        // Must come before refreshData below, because loadData reads this entity's person name.
        mApprovalEntity = (LeaveApprovalEntity) this.getIntent().getParcelableExtra(INTENT_APPROVAL_KEY);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        llAllData = (LinearLayout) findViewById(R.id.llAllData);
        // The count row stays hidden until a response reports entries.
        llAllData.setVisibility(View.GONE);
        txvAllData = (TextViewEx) findViewById(R.id.txvAllData);
        ((TextView) findViewById(R.id.txvTitle)).setText(getTitleStringRes());
        // No status tabs here, so requests carry no ApprovalStatus.
        findViewById(R.id.rgApprocal).setVisibility(View.GONE);

        mApprovalListAdapter = new LeaveApprovalListAdapter(this, mAllApprovalList);
        lvApprocal = findViewById(R.id.lvApprocal);
        lvApprocal.setAdapter(mApprovalListAdapter);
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

        refreshData();
    }

    /**
     * Re-enables load-more, which loadData may have switched off, then restarts from page 1 with
     * no saved SearchDateTime.
     */
    public void refreshData() {
        lvApprocal.setPullLoadEnable(true);
        loadData(1, null);
    }

    public String getInterfaceUrl() {
        return "AttendanceManage.LeaveAuditList.LeaveAuditList";
    }

    /**
     * Shape of the response data: total count, one page of entries, that page's index and size,
     * and the search time sent back for later pages.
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
