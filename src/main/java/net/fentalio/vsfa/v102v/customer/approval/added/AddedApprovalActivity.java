/*
 * Shows one added customer awaiting approval, read from the intent, with its photos, and lets the
 * reviewer pass or reject it through a server call. Rejecting first asks for a remark in a dialog.
 * Each button sends the status key held in its own view tag. Local photos that exist but fail to
 * decode are queued for download. A receiver registered on resume refreshes both photo grids and
 * is unregistered on pause. When a tenant switch is on, visit photos are fetched in the background
 * and shown in a second grid.
 */
package net.fentalio.vsfa.v102v.customer.approval.added;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;

public class AddedApprovalActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * onCreate requires a parcelable approval entity under this extra and uses it with no null
     * check.
     */
    public static final String INTENT_APPROVAL_CUSTOMER_KEY = "INTENT_APPROVAL_CUSTOMER_KEY";
    protected CustomerAddedApprovalEntity mApprovalEntity;
    private ShowDetailImgsAdapter mShowDetailImgsAdapter;
    private ShowDetailImgsAdapter mShowDetailImgsAdapterOfVisit;

    /**
     * Public and non-final, so a subclass can change the title set in onCreate.
     */
    public int getTitleStringRes() {
        return R.string.title_customer_approval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_added_approval_activity);

        mApprovalEntity = getIntent().getParcelableExtra(INTENT_APPROVAL_CUSTOMER_KEY);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(getTitleStringRes());
        ((TextView)findViewById(R.id.txvCustomerName)).setText(mApprovalEntity.getCustomerName());
        // Config may replace the label text of the channel field.
        CM11_BasiceDataConfigEntity.DAO.setNewTextIfNeed4Channel(getTextView(R.id.txvCustomerChannel));
        ((TextView)findViewById(R.id.tvCustomerChannel)).setText(mApprovalEntity.getChannelName());
        ((TextView)findViewById(R.id.tvCustomerAddress)).setText(mApprovalEntity.getAddress());
        ((TextView)findViewById(R.id.tvApplyTime)).setText(mApprovalEntity.getApplyDate());
        GridView gridView = (GridView)this.findViewById(R.id.gvCustomerPhotos);
        // The adapter is kept in a field so the download receiver can refresh it.
        gridView.setAdapter(mShowDetailImgsAdapter = new ShowDetailImgsAdapter(this, mApprovalEntity.getListPhoto()));
        gridView.setOnItemClickListener(this);

        findViewById(R.id.btnPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing sends the button's tag as the status key with a null remark.
                toApproval((String) view.getTag(), null);
            }
        });

        findViewById(R.id.btnNoPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The remark entered in the dialog is sent together with the reject button's tag.
                new AddedApprovalNoPassDialog(mContext).setOnSaveListener(new Runnable1<String>() {
                    @Override
                    public void run(String param) {
                        toApproval((String)view.getTag(), param);
                    }
                }).show();
            }
        });
        findViewById(R.id.btnOpen).setOnClickListener(v ->
        AddedApprovalNearbyCustomerListActivity.start(this, mApprovalEntity.getCustomerName(), mApprovalEntity.getLNG(), mApprovalEntity.getLAT()));

        //状态不为01时隐藏审核操作区
        if (!mApprovalEntity.getStatusKey().equals("01")) {
            findViewById(R.id.layoutApproval).setVisibility(View.GONE);
        }

        // The loop stops at the first blank path, so later paths are not checked. Files that do
        // not exist are skipped here rather than downloaded.
        for(String imagePathName : mApprovalEntity.getListPhoto()) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(imagePathName)){
                break;
            }
            File imageFile = VSfaConfig.getImageSDFile(imagePathName);
            if(imageFile.exists()){
                // The throwaway ImageView only tests whether the file decodes; a failed decode
                // queues a fresh download.
                if(!ImageUtils.setImageViewBitmap(new ImageView(this), imageFile.getAbsolutePath())){
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext, imagePathName);
                }
            }
        }
        tryGetVisitPhotoOnline();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list that feeds the adapter.
        ShowBigPicActivity.showImage(this, mApprovalEntity.getListPhoto(), position);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
    }

    @Override
    protected void onResumeNow() {
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mShowDetailImgsAdapter != null){
                    mShowDetailImgsAdapter.refresh();
                }
                if(mShowDetailImgsAdapterOfVisit != null){
                    // The visit adapter is null until the visit photo fetch succeeds with at least
                    // one photo.
                    mShowDetailImgsAdapterOfVisit.refresh();
                }
            }
        });
    }

    /**
     * A null result shows the network error toast. Otherwise the server message is shown, and the
     * screen closes with RESULT_OK only when the result has no error.
     */
    public void toApproval(String statusKey, String remark){
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener completed = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncBaseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncBaseEntity result) throws Exception {
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                ToastEx.makeTextAndShowShort(result.Message);

                if(!result.isResultHadError()){
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
        new AsyncGetInterface<>(mContext, "BaseData.Customer.CheckCustomer", completed, AsyncBaseEntity.class)
                .addRequestParams("StatusKey", statusKey)
                .addRequestParams("CustomerID", mApprovalEntity.getTID())
                .addRequestParams("AuditRemark", remark)
                .setIsShowDialog(true)
                .execute();
    }
    /**
     * getVisitPics swaps a missing list for an empty one and keeps it, so later calls return the
     * same non-null list.
     */
    public static class ApiResponseData {
        public List<String> VisitPics; // 拜访照片路径

        @NonNull
        public List<String> getVisitPics() {
            if(VisitPics == null){
                VisitPics  = new ArrayList<>();
            }
            return VisitPics;
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
    //BaseData.Customer.GetCustomerAddDayVisitPic
    private void tryGetVisitPhotoOnline() {
        if (!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableCustomerAddApprovalShowVisitPhoto")) {
            return;
        }
        // The request runs on the background task behind a dialog. The UI changes are posted
        // through publishProgress, and both paths return null.
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(net.fentalio.vsfa.R.string.h1322)) {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                ApiResponse response = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("BaseData.Customer.GetCustomerAddDayVisitPic")
                        .addRequestParams("CustomerID", mApprovalEntity.getTID())
                        .request(ApiResponse.class);
                // With no response or no Data, nothing is posted and the visit section keeps its
                // layout state.
                if (response == null || response.Data == null)
                    return null;
                LogEx.i("获取拜访照片", "CustomerID=", mApprovalEntity.getTID(), "Size=", response.Data.getVisitPics().size());
                publishProgress(() -> {
                    (AddedApprovalActivity.this.findViewById(R.id.layoutPhoto)).setVisibility(View.VISIBLE);
                    GridView gridView = (GridView) AddedApprovalActivity.this.findViewById(R.id.gridview_visit);
                    if (response.Data.getVisitPics().size() > 0) {
                        gridView.setVisibility(View.VISIBLE);
                        gridView.setAdapter(mShowDetailImgsAdapterOfVisit = new ShowDetailImgsAdapter(mContext, response.Data.getVisitPics()));
                        gridView.setOnItemClickListener(new OnItemClickListenerEx<String>() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id, String data) {
                                // The click opens the same list that backs the visit grid, at the
                                // clicked position.
                                ShowBigPicActivity.showImage(mContext, response.Data.getVisitPics(), position);
                            }
                        });
                        (AddedApprovalActivity.this.findViewById(R.id.ll_emptyData)).setVisibility(View.GONE);
                    } else {
                        gridView.setVisibility(View.GONE);
                        (AddedApprovalActivity.this.findViewById(R.id.ll_emptyData)).setVisibility(View.VISIBLE);
                    }
                });
                return null;
            }
        }.execute();
    }
}
