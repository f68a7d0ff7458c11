/*
 * Shows a customer's fee agreements followed by its assets in one swipe-refreshable list, and
 * reloads both from the local database after each data refresh. A refresh starts from the first
 * page selection, a pull gesture or an OK activity result. refreshFeeAgreementInfo fetches online
 * or locally, depending on whether the customer is below the current user. Its callback sets
 * isHadDownloaded and calls updateAfterRefresh, which also runs on every resume. That method
 * rebuilds the adapter contents and, when enabled, asks for one-key renewal status. The add button
 * opens the add screen for the current work type and customer.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v113v.fee.FeeInitFactory;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;
import net.fentalio.vsfa.v129v.jmlmp.JinDuiManager;

public class FeeFragment extends WorkBaseFragment<FeeWorkManager> {
    private BaseAdapterEx<Object> mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set only inside a refresh callback, so onPageSelected tries the first download again on each
     * selection until one refresh has completed.
     */
    private boolean isHadDownloaded = false;

    private void initView_ListView() {
        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        getListView(android.R.id.list).setAdapter(
                mAdapter = new FeeFragmentListAdapter( mFragment,
                        false,
                        getVisitRecordID(),
                        getMS137_WorkTemplateEntity().getWorkTypeKey(),
                        getCustomerID()));
        // Only fee agreement rows open a view screen, keyed by the work type and the agreement's
        // TID; asset rows share the list but ignore taps.
        getListView(android.R.id.list).setOnItemClickListener((adapterView, view, position, id) -> {
            Object item = adapterView.getItemAtPosition(position);
            if(item instanceof MS174_FeeAgreementEntity){
                FeeInitFactory.startViewActivity(mFragment,getMS137_WorkTemplateEntity().getWorkTypeKey(),((MS174_FeeAgreementEntity) item).getTID());
            }
        });
        (mSwipeRefreshLayout = (SwipeRefreshLayout) getView(R.id.swipeRefreshLayout)).setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // With no network the spinner is stopped at once and nothing is fetched; a null
            // context skips this check and goes on to refresh. A pull is the only path that forces
            // a refresh.
            if (getContext() != null && !NetUtils.checkNetworkIsAvailable(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            refreshFeeAgreementInfo("RefreshLayout",true);
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list),mSwipeRefreshLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is handled alike: RESULT_OK reloads without forcing, and any other
        // result changes nothing.
        switch (resultCode){
            case Activity.RESULT_OK:
                refreshFeeAgreementInfo("ActivityResult",false);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_fee, container, false);
        initView_ListView();
        View btnAdd = view.findViewById(R.id.btnAdd);
        // Hidden when isEnabledAddFee returns false; the version here always returns true, so a
        // subclass decides by overriding it.
        btnAdd.setVisibility(isEnabledAddFee() ? View.VISIBLE : View.GONE);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeeInitFactory.startAddActivity(mFragment, getMS137_WorkTemplateEntity().getWorkTypeKey(),getCustomerID(),getCustomerName());
            }
        });
        return view;
    }

    @Override
    public void onSave() {

    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Downloads only on selections made before the first completed refresh, and only with a
        // network; later selections rely on onResume and explicit refreshes.
        if(!isHadDownloaded && getContext() != null && NetUtils.checkNetworkIsAvailable(getContext())){
            refreshFeeAgreementInfo("PageSelected",false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the local database without fetching anything; the tag 'onResume' never
        // matches the PageSelected check in updateAfterRefresh.
        updateAfterRefresh("onResume");
    }

    private void refreshFeeAgreementInfo(final String from, boolean isForceRefresh){
        // Customers below the current user refresh from local data and honour isForceRefresh; all
        // others are fetched online, where the flag is not passed. The from tag gets a suffix,
        // e.g. 'PageSelected' becomes 'PageSelectedrefresh.online'.
        if(!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())){
            FeeManager.refreshFeeAgreementInfoOnline(getActivity(),mSwipeRefreshLayout, getCustomerID(), new Runnable() {
                @Override
                public void run() {
                    isHadDownloaded = true;
                    updateAfterRefresh(from+"refresh.online");
                }
            });
        }else {
            FeeManager.refreshFeeAgreementInfoLocal(getActivity(), mSwipeRefreshLayout, isForceRefresh, new Runnable() {
                @Override
                public void run() {
                    isHadDownloaded = true;
                    updateAfterRefresh(from + "refresh.local");
                }
            });
        }
    }

    private void updateAfterRefresh(String from){
        DebugInfoBuilder debugInfoBuilder = new DebugInfoBuilder();
        // Callbacks may arrive after the fragment has left a usable state; then the redraw is
        // skipped and only logged.
        if(isInvalidState(debugInfoBuilder)) {
            LogEx.w(getClass().getSimpleName(), "updateAfterRefresh", "from=",from, "InvalidState已忽略执行",debugInfoBuilder);
            return;
        }

        LogEx.i(getClass().getSimpleName(), "updateAfterRefresh", "from=",from);
        MS174_FeeAgreementEntity.DAO dao = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance());
        List<MS174_FeeAgreementEntity> list = dao.getList4jmlmp(getCustomerID());


        // Fee agreements come first, then assets, in one untyped list; the adapter picks how to
        // draw each row by the item's class.
        ArrayList<Object> listCurr = new ArrayList<>();
        listCurr.addAll(list);
        MS184_AssetEntity.DAO dao2 = new MS184_AssetEntity.DAO(VSfaApplication.getInstance());
        List<MS184_AssetEntity> list2 = dao2.getList4jmlmp(getCustomerID());
        listCurr.addAll(list2);

        mAdapter.setOriginalItems(listCurr);
        mAdapter.refresh();
        // The adapter is drawn once from local data, then refreshed again when the online status
        // for these fee TIDs arrives; asset IDs are not sent.
        if(OneKeyNewFeeManager.isEnable()){
            List<String> ids = new ArrayList<>();
            for (MS174_FeeAgreementEntity entity : list) {
                ids.add(entity.getTID());
            }
            OneKeyNewFeeManager.requestStatusOnlineAsync(ids, () -> mAdapter.refresh());
        }
        // Matches only refreshes that started from onPageSelected, because the callbacks keep that
        // prefix, e.g. 'PageSelectedrefresh.local'.
        if(from.startsWith("PageSelected")) {
            JinDuiManager.whenAtFeeList(mFragment, getMS137_WorkTemplateEntity(), getCustomerID(), getCustomerNumber());
        }
    }

    protected boolean isEnabledAddFee(){
        return true;
    }
}
