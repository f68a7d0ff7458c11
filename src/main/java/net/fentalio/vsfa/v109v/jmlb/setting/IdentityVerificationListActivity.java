/*
 * Shows the person's ID card records as a pull-to-refresh list. On every refresh a lessee setting
 * decides whether the records come from the server or from the local TS115 table. Each row shows a
 * photo, a coloured state label, the name, a masked number, an optional e-contract link and a
 * delete button whose visibility depends on the record's state. Deleting follows the same online
 * or offline switch and then reloads the list. The add button may first require a pay-password
 * confirmation, and it is enabled or disabled after each reload from the row count. The list also
 * reloads on every resume and redraws on each image download broadcast.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v109v.jmlb.exchange.ConfirmPayPswOnlyActivity;

public class IdentityVerificationListActivity extends VSfaBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_person_list);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2061));

        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the pay password is enabled, the add screen opens only if the confirmation
                // screen returns RESULT_OK. Cancelling there leaves the user on this list.
                if(CM01_LesseeCM.isEnablePayPsw()) {
                    startActivityForResult(new Intent(mContext, ConfirmPayPswOnlyActivity.class),new AvoidOnActivityResultListener(){
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            if(resultCode != Activity.RESULT_OK){
                                return;
                            }
                            startActivity(new Intent(mContext, IdentityVerificationAddActivity.class));
                        }
                    });
                }else{
                    startActivity(new Intent(mContext,IdentityVerificationAddActivity.class));//身份证
                }
            }
        });

        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        // The adapter starts with no items; rows come only from startRefresh(List), which replaces
        // them all at once.
        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<IdCardInfo>(mContext, R.layout.auth_person_list_item, null){

            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull final IdCardInfo item) {
                {
                    // The photo value is handed over as a string, with R.drawable.shenfenzheng_zm
                    // passed as the default image.
                    SyncServiceDwonCustomerImage.setImage(mContext, holder.getImageView(android.R.id.icon), String.valueOf(item.getPhoto()), R.drawable.shenfenzheng_zm);
                }
                holder.getTextView(R.id.txvState).setText(item.getStateName());
                holder.getTextView(android.R.id.primary).setText(TextUtils.valueOfNoNull(item.getIdCardName()));
                holder.getTextView(android.R.id.summary).setText(maskIt(TextUtils.valueOfNoNull(item.getIdCardNumber())));

                // The contract link is hidden unless e-contracts are enabled for the lessee. When
                // shown, its text, colour and click action all depend on whether the record has a
                // non-blank contract address.
                holder.getTextView(R.id.txvShow).setVisibility(CM01_LesseeCM.isEnableEContract()?View.VISIBLE:View.GONE);//控制展示电子合同
                holder.getTextView(R.id.txvShow).setText(TextUtils.getString(item.isHadEContract()?R.string.s1434:R.string.z6080));
                holder.getTextView(R.id.txvShow).setTextColor(ResourceUtils.getColor(item.isHadEContract()?R.color.clickable_text_view_text_color:R.color.text_color_red));

                holder.getTextView(R.id.txvShow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(item.isHadEContract()){//如果是已签署
                            Intent intent = new Intent(mContext, WebActivity.class);
                            intent.putExtra("title", "电子合同");
                            // The record's TS115 ID is appended as the TS115 query value. The path
                            // keeps the $domain_id$, $person_id$ and $account_id$ tokens as
                            // written and is passed to getWebServiceUrl with a null second
                            // argument.
                            intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Contract/view.html?DomainID=$domain_id$&PersonID=$person_id$&AccountID=$account_id$&TS115=" + item.getTS115Id(), null));
                            mContext.startActivity(intent);
                            return;
                        }
                        // A record without a contract asks the server for a new signing page
                        // instead.
                        startReSignEContract(item.getTS115Id());
                    }
                });
                holder.getView(R.id.ivDelete).setVisibility(item.isCanDelete()?View.VISIBLE:View.GONE);
                holder.getView(R.id.ivDelete).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext)
                                .setMessage(R.string.label_info_DeleteEnsure)
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener(){

                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // The online or offline choice is read when the user
                                        // confirms, using the same setting that startRefresh uses
                                        // to pick its source.
                                        if(CM01_LesseeCM.isCoinNeedOnline()){
                                            delete_online();
                                        }else{
                                            delete_offline();
                                        }
                                    }

                                    // Asks the server to delete the record by its TS115 ID. On
                                    // success it toasts and reloads the list; on error it shows
                                    // the message and leaves the list as it is.
                                    private void delete_online() {
                                        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>().setActionName("Contract.IdentityManage.IdentityDel")
                                                .addRequestParams("IdentityID",item.getTS115Id())
                                                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                                                    @Override
                                                    public void onRequestError(@NonNull Exception ex) {
                                                        MessageUtils.showOkMessageBox(mContext,"",ex.getMessage());
                                                    }
                                                }).setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity>() {
                                            @Override
                                            public void onRequestSuccess(@NonNull AsyncEmptyEntity data) {
                                                ToastEx.show(TextUtils.getString(R.string.p1116));
                                                startRefresh();
                                            }
                                        })
                                                .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class);
                                    }

                                    // Deletes the local TS115 row and queues that ID for upload
                                    // under a new task ID. It then deletes and queues each bank
                                    // card linked to the record under the same task ID, starts the
                                    // upload service with that task, toasts and reloads.
                                    private void delete_offline() {
                                        String taskID = RandomUtils.getRrandomUUID();
                                        TS115_IdentityVerificationEntity.DAO.delete(item.getTS115Id());
                                        SyncTaskManager.createUploadData(taskID, "TS115_IdentityVerification", item.getTS115Id());
                                        // Linked bank cards arrive through a callback. A null or
                                        // empty list means there are none to remove, and each
                                        // entry's key is the bank card row ID that is deleted and
                                        // queued.
                                        TS116_IdentityBankCardEntity.DAO.getListByIdCardTid(mContext, item.getTS115Id(), new Runnable1<List<KeyValueEntity>>() {
                                            @Override
                                            public void run(@Nullable List<KeyValueEntity> list) {
                                                if(list!=null && !list.isEmpty()) {
                                                    for (KeyValueEntity key : list
                                                    ) {
                                                        TS116_IdentityBankCardEntity.DAO.delete(key.getKey());
                                                        SyncTaskManager.createUploadData(taskID, "TS116_IdentityBankCard", key.getKey());
                                                    }
                                                }
                                            }
                                        });
                                        // The service is keyed by the simple class name
                                        // "IdCardInfo" and the task ID that groups every row
                                        // queued above.
                                        SyncService.startUploadDataService(mContext, IdCardInfo.class.getSimpleName(), taskID);
                                        ToastEx.show(TextUtils.getString(R.string.p1116));
                                        startRefresh();
                                    }
                                })
                                .create());
                    }
                }));
            }

            public String maskIt(@NonNull String identityCardNumber){
                // Each word character that has at least three word characters before it and three
                // after it becomes '*'. For example, "ABC1234XYZ" gives "ABC****XYZ". A string of
                // six or fewer characters is left unchanged.
                return identityCardNumber.replaceAll("(?<=\\w{3})\\w(?=\\w{3})","*");
            }
        });

        mSwipeRefreshLayout = ((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout));
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner is stopped and nothing reloads, even when the
                // offline source is selected.
                if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                mSwipeRefreshLayout.setRefreshing(true);
                startRefresh();
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list), mSwipeRefreshLayout);
        // Each image download broadcast redraws the current rows, so photos that finish
        // downloading appear without a reload. The receiver is removed in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) {
                    mAdapter.refresh();
                }
            }
        });
    }

    /**
     * Requests a new contract signing page for the given record and opens the returned PageUrl in
     * the web screen. With no network it stops after a toast, and on a server error it shows the
     * message.
     */
    private void startReSignEContract(String idCardId) {
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {//无网络访问
            LogEx.w(this.getClass().getSimpleName(), "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return;
        }
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse4ContractSign>().setActionName("Contract.ContractManage.ContractReSign").addRequestParams("IdentityID", idCardId)
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        MessageUtils.showOkMessageBox(mContext, "", ex.getMessage());
                    }
                }).setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse4ContractSign>() {
            @Override
            public void onRequestSuccess(@NonNull ApiResponse4ContractSign response) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", response.Data.PageUrl);
                intent.putExtra("title", "在线签约合同");
                mContext.startActivity(intent);
            }

        })
                .requestAsyncWithDialog(mContext, ApiResponse4ContractSign.class);
    }

    @Override
    protected void onDestroy() {
        // The image receiver is unregistered before the base class tears down, matching the
        // registration made in onCreate.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);

        super.onDestroy();
    }

    @Override
    protected void onResumeNow() {
        // Reloading on each resume means that returning from the add screen or a contract web page
        // shows current data.
        startRefresh();
    }

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected BaseAdapterEx3<IdCardInfo> mAdapter;

    /**
     * The source is chosen again on every call, so a change to the lessee setting takes effect on
     * the next refresh or delete.
     */
    protected void startRefresh() {
        if(CM01_LesseeCM.isCoinNeedOnline()){
            startRefresh_online();
        }else{
            startRefresh_offline();
        }
    }

    /**
     * This is where both loading paths end. With no adapter yet it only stops the spinner.
     * Otherwise it wraps each entity in an IdCardInfo, with a null list giving no rows, replaces
     * the adapter's items, redraws, and stops the spinner.
     */
    private void startRefresh(List<TS115_IdentityVerificationEntity> entityList) {
        if (mAdapter == null) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        List<IdCardInfo> infoList = new ArrayList<>();
        if(entityList!=null) {
            for (TS115_IdentityVerificationEntity entity : entityList) {
                infoList.add(new IdCardInfo(entity));
            }
        }

        mAdapter.setOriginalItems(infoList);
        mAdapter.refresh();

        // The add button follows the adapter's row count after the redraw, so it is checked again
        // each time the list reloads or a row is deleted.
        getTextView(R.id.btnRight).setEnabled(CM01_LesseeCM.isEnableAddIdCard(mAdapter.getCount()));
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The offline path reads the whole local table at once and hands it straight to the shared
     * list update.
     */
    protected void startRefresh_offline() {
        TS115_IdentityVerificationEntity.DAO dao = new TS115_IdentityVerificationEntity.DAO(mContext);
        List<TS115_IdentityVerificationEntity> entityList = dao.getList();
        startRefresh(entityList);
    }

    private void startRefresh_online(){
        // On error the message is toasted and the spinner stops, while the rows already shown are
        // kept. On success a null Data is passed on as null, which clears the list.
        IdentityVerificationListWebApi.getInstance().getOnline(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
            @Override
            public void onRequestError(@NonNull Exception ex) {
                ToastEx.makeTextAndShowLong(ex.getMessage());
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new AsyncGetInterface4.OnRequestSuccessListener<IdentityVerificationListWebApi.ApiResponse>() {
            @Override
            public void onRequestSuccess(@NonNull IdentityVerificationListWebApi.ApiResponse data) {
                ToastEx.show(TextUtils.getString(R.string.info_UpdatedCompletely));
                startRefresh(data.Data == null?null:data.Data.getEntityList());
            }
        });
    }

    /**
     * Holds the fields a list row needs, copied from one entity when it is built. The contract
     * flag is worked out once here and is not re-read from the entity later.
     */
    public static class IdCardInfo{
        private final String TS115Id;
        private final CharSequence IdCardName;
        private final CharSequence IdCardNumber;
        private final CharSequence Photo;
        private final String StateKey;
        private final boolean isHadEContract;

        public IdCardInfo(TS115_IdentityVerificationEntity entity) {
            TS115Id = entity.getTID();
            IdCardName = entity.getIDCardName();
            IdCardNumber = entity.getIDCardNumber();
            StateKey = entity.getStatusKey();
            Photo = entity.getIDCardZM();
            // A record counts as having an e-contract when its contract address is neither empty
            // nor only whitespace.
            isHadEContract = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getECAddress());
        }

        public CharSequence getIdCardName() {
            return IdCardName;
        }

        public CharSequence getIdCardNumber() {
            return IdCardNumber;
        }

        public CharSequence getPhoto() {
            return Photo;
        }

        public String getStateKey() {
            return StateKey;
        }

        @NonNull
        public CharSequence getStateName() {
            // Keys "01", "02" and "03" map to red, green and gray labels built from HTML font
            // tags. Any other key, e.g. "04", falls through to plain unknown-state text with the
            // key appended, giving text ending in "04".
            switch (TextUtils.valueOfNoNull(StateKey)){
                case "01": return Html.fromHtml("<font color='red'>待审核</font>");
                case "02": return Html.fromHtml("<font color='#45c01a'>审核通过</font>");
                case "03": return Html.fromHtml("<font color='gray'>审核不通过</font>");
            }
            return "未知状态"+TextUtils.valueOfNoNull(StateKey);
        }

        public String getTS115Id() {
            return TS115Id;
        }

        public boolean isCanDelete() {
            // States "01" and "03" can always be deleted, while "02" can be deleted only when the
            // lessee setting allows it. Any other key, including an unknown one, hides the delete
            // button.
            switch (TextUtils.valueOfNoNull(StateKey)){
                case "01": return true;
                case "02": return CM01_LesseeCM.isEnableDeleteTs115WhenPass();
                case "03": return true;
            }
            return false;
        }

        public boolean isHadEContract() {
            return isHadEContract;
        }
    }

}
