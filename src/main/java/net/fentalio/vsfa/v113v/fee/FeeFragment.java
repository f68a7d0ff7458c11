/*
 * Lists the current customer's fee agreements on a work page and sends taps on an item or the add
 * button to FeeInitFactory. Data is refreshed online when the customer is not below the current
 * user, and through a local refresh otherwise. Both paths end in a callback that marks the data as
 * downloaded and reloads the adapter from FeeInitFactory.getFeeAgreementList. The first download
 * happens when the page is selected with a network; a pull to refresh repeats it with image
 * refresh, and a returning activity with RESULT_OK repeats it without.
 */
package net.fentalio.vsfa.v113v.fee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class FeeFragment extends WorkBaseFragment {
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Created in initView_ListView and reloaded by updateAfterRefresh, so initView_ListView must
     * have run before onResume or any refresh callback.
     */
    private BaseAdapterEx<MS174_FeeAgreementEntity> mAdapter;

    private void initView_ListView(){
        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        getListView(android.R.id.list).setAdapter(mAdapter = FeeInitFactory.getMS174_FeeAgreementListAdapter(mFragment, false, getVisitRecordID()));
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<MS174_FeeAgreementEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS174_FeeAgreementEntity adapterItem) {
                FeeInitFactory.startViewActivity(mFragment,getMS137_WorkTemplateEntity().getWorkTypeKey(),
                        adapterItem.getTID());
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) getView(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network, the spinner is stopped and nothing is fetched; when there is no
                // context, the check is skipped and the refresh still runs. A pull refresh passes
                // true so that the local path also refreshes images.
                if(getContext() != null && !NetUtils.checkNetworkIsAvailable(getContext())){
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                refreshFeeAgreementInfo(true);
            }
        });

        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list), mSwipeRefreshLayout);
    }

    /**
     * Set by either refresh callback; keeps onPageSelected from downloading again on later
     * selections.
     */
    private boolean isHadDownloaded = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity started from this fragment that returns RESULT_OK triggers a refresh
        // without images.
        if(resultCode != Activity.RESULT_OK) return;
        refreshFeeAgreementInfo(false);
    }

    @Override public void onSave(){
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.work_fee, container, false);
        initView_ListView();
        View btnAdd = layout.findViewById(R.id.btnAdd);
        // Visibility comes from isEnabledAddFee, which subclasses can override; here it returns
        // true.
        btnAdd.setVisibility(!isEnabledAddFee() ? View.GONE : View.VISIBLE);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeeInitFactory.startAddActivity(mFragment,
                        getMS137_WorkTemplateEntity().getWorkTypeKey(),
                        getCustomerID(),getCustomerName()
                );
            }
        });
        return layout;
    }

    protected boolean isEnabledAddFee(){
        return true;
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Downloads only on a selection made before any refresh has completed and while a network
        // is available.
        if (!isHadDownloaded
                && getContext() != null
                && NetUtils.checkNetworkIsAvailable(getContext())) {
            refreshFeeAgreementInfo(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, whether or not a download has happened.
        updateAfterRefresh();
    }

    private void refreshFeeAgreementInfo(boolean isRefreshImage) {
        // The isRefreshImage flag only reaches the local path; the online refresh is given the
        // customer ID instead.
        if (!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
            FeeManager.refreshFeeAgreementInfoOnline(getActivity(), mSwipeRefreshLayout, getCustomerID(), new Runnable() {
                @Override
                public void run() {
                    isHadDownloaded = true;
                    updateAfterRefresh();
                }
            });
        }
        else {
            FeeManager.refreshFeeAgreementInfoLocal(getActivity(), mSwipeRefreshLayout, isRefreshImage, new Runnable() {
                @Override
                public void run() {
                    isHadDownloaded = true;
                    updateAfterRefresh();
                }
            });
        }
    }

    private void updateAfterRefresh() {
        DebugInfoBuilder debugInfo = new DebugInfoBuilder();
        // Refresh callbacks and onResume both land here; when isInvalidState reports a bad state,
        // the update is skipped and the collected debug info is logged.
        if (isInvalidState(debugInfo)) {
            LogEx.w(getClass().getSimpleName(), "updateAfterRefresh", "InvalidState已忽略执行", debugInfo);
            return;
        }
        LogEx.i(getClass().getSimpleName(), "updateAfterRefresh");
        // Replaces the adapter's items with the customer's current agreement list, then refreshes
        // the list view.
        mAdapter.setOriginalItems(FeeInitFactory.getFeeAgreementList(getCustomerID()));
        mAdapter.refresh();
    }
}
