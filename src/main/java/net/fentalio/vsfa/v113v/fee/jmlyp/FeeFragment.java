/*
 * Shows a customer's fee agreements as a tab of a visit's work steps, with pull-to-refresh and an
 * add button. Refreshing goes through FeeManager, online or local depending on whether the
 * customer is below the current user. Every completion sets isHadDownloaded and then reloads the
 * adapter through updateAfterRefresh. The add button may first ask a server API whether the store
 * is bound to the exchange system before it opens FeeAddActivity. An OK result from any started
 * activity triggers a refresh, and a customer-image sync broadcast refreshes the adapter. When
 * OneKeyNewFeeManager is enabled, each adapter update also requests online status for the listed
 * agreement ids.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.jmlmp.OneKeyNewFeeManager;

public class FeeFragment extends WorkBaseFragment {
    private FeeFragmentListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set to true only by the refresh completion callbacks. It stops onPageSelected from
     * downloading again once one refresh has finished. Until then, every time the page is selected
     * it tries again.
     */
    private boolean isHadDownloaded = false;

    private void initView_ListView() {
        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        // The adapter is built from the visit record id, the work template's work type key and the
        // customer id. It is stored in mAdapter for the later refresh calls.
        getListView(android.R.id.list).setAdapter(mAdapter = new FeeFragmentListAdapter(this, getVisitRecordID(), getMS137_WorkTemplateEntity().getWorkTypeKey(), getCustomerID()));

        mSwipeRefreshLayout = getView(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A null context still lets the refresh go ahead without a network check. With no
                // network, the spinner is stopped here, because no refresh callback runs to stop
                // it.
                if (getContext() == null || NetUtils.checkNetworkIsAvailable(getContext())) {
                    refreshFeeAgreementInfo(true);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });


        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list), mSwipeRefreshLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any OK result triggers a non-forced refresh. This
        // includes a return from the add screen started below.
        if (Activity.RESULT_OK == resultCode) {
            refreshFeeAgreementInfo(false);
        }
    }

    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View firstView = inflater.inflate(R.layout.work_fee, container, false);
        initView_ListView();
        View btnAdd = firstView.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The store-binding check runs only when this lessee setting is true. The build
                // flags passed as the second argument are true only on the two dev builds.
                if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAppRichScanOnGetCusInfo",BuildConfig.IS_DEV_FOR_JML|| BuildConfig.IS_DEV_FOR_JMLJXS)){
                    //进行门店的判断逻辑
                    new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>().setActionName("App.RichScan.OnGetCusInfo")
                            .addRequestParams("CustomerID", getCustomerID())
                            .addRequestParams("CustomerNumber", getCustomerNumber())
                            .setOnError(error-> {
                                // On a request failure the error is logged and shown in an error
                                // box, and the add screen is not opened.
                                LogEx.w(getWorkStepTitle(), "OnGetCusInfofromAddClick", "onRequestError", error);
                                MessageUtils.showErrorMessageBox(requireActivity(), TextUtils.getString(R.string.h1072), error.getMessage(), false);
                            })
                            .setOnSuccess((ApiResponse response) -> {
                                // A response with null Data is only logged. The user sees nothing,
                                // and the add screen stays closed.
                                if(response.Data == null){
                                    LogEx.w(getWorkStepTitle(), "OnGetCusInfofromAddClick", "接口响应异常:Data居然为Null");
                                    return;
                                }

                                ApiResponseData responseData = response.Data;
                                // A bound store opens the add screen straight away. Otherwise the
                                // ShopInfo is logged and the user is told the store is not bound.
                                if(responseData.IsBind){
                                    startAddNow();
                                    return;
                                }
                                LogEx.w(getWorkStepTitle(), "OnGetCusInfofromAddClick", "当前门店尚未绑定兑换系统!", "ShopInfo=", response.Data.ShopInfo);
                                MessageUtils.showOkMessageBox(requireContext(), TextUtils.getString(R.string.h1072), TextUtils.getString(R.string.h1227));

                            }).requestAsyncWithDialog(requireContext(), ApiResponse.class);
                    // This return keeps startAddNow from running while the async request is still
                    // pending. When the check is on, the add screen opens only from the success
                    // callback.
                    return;
                }
                startAddNow();
            }

            private void startAddNow(){
                // The screen is started through the fragment, so its result comes back to
                // onActivityResult here and can trigger the refresh there.
                FeeAddActivity.startActivityForResult(mFragment, getMS137_WorkTemplateEntity().getWorkTypeKey(), getCustomerID(), getCustomerName(), getContactorPhoneOrTel());
            }

        });
        // A receiver is registered every time the view is created. It is removed only in
        // onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) {
                    mAdapter.refresh();
                }
            }
        });
        return firstView;
    }

    @Override
    public void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();

        // The automatic download only happens with a context and an available network. When
        // offline it silently waits for a later selection or a manual pull.
        if (!isHadDownloaded) {
            if(getContext() != null && NetUtils.checkNetworkIsAvailable(getContext())){
                refreshFeeAgreementInfo(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is reloaded on every resume, for example after returning from the add or
        // edit screens.
        updateAfterRefresh();
    }

    @Override
    public void onSave() { }

    private void refreshFeeAgreementInfo(boolean isForceRefresh) {
        // Customers not below the current user are refreshed online by customer id. Customers
        // below the current user use the local refresh, which is the only path that receives the
        // force flag.
        if (!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
            FeeManager.refreshFeeAgreementInfoOnline(getActivity(), mSwipeRefreshLayout, getCustomerID(), new Runnable() {
                @Override
                public void run() {
                    isHadDownloaded = true;
                    updateAfterRefresh();
                }
            });
        } else {
            FeeManager.refreshFeeAgreementInfoLocal(getActivity(), mSwipeRefreshLayout, isForceRefresh, new Runnable() {
                @Override
                public void run() {
                    isHadDownloaded = true;
                    updateAfterRefresh();
                }
            });
        }
    }

    private void updateAfterRefresh() {
        if(mAdapter != null) { mAdapter.updateAfterRefresh(); }


        // The status lookup is skipped when the feature is off or the list is empty. For example,
        // three listed agreements produce a list of three TIDs in adapter order.
        if(!OneKeyNewFeeManager.isEnable() || mAdapter.isEmpty() || mAdapter.getOriginaItems()==null) return;
        List<String> fromList = new ArrayList<>();
        for (FeeAndAssetViewModelEntity feeAndAssetViewModel : mAdapter.getOriginaItems()) {
            fromList.add(feeAndAssetViewModel.getTID());
        }
        // When the status request finishes, the adapter is refreshed so the returned states can be
        // shown.
        OneKeyNewFeeManager.requestStatusOnlineAsync(fromList, ()-> mAdapter.refresh());
    }

    /**
     * Filled from the response to App.RichScan.OnGetCusInfo. IsBind decides whether the add screen
     * opens, and ShopInfo is only written to the log.
     */
    public static class ApiResponseData{
        public boolean IsBind;
        public String ShopInfo;
    }

    /**
     * A concrete subclass, so that a class literal can be passed to requestAsyncWithDialog with
     * Data typed as ApiResponseData.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
}
