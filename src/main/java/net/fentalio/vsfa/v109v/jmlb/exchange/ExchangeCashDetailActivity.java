/*
 * Shows one cash exchange application: its serial number, amount, bank card, remarks, audit
 * status, phone number and attached pictures. onCreate checks CM01_LesseeCM.isCoinNeedOnline() and
 * loads the record either from the server or from the local tables. Both paths build a
 * CoinApplyDetail and pass it to initView. When the status is pending, initView offers a cancel
 * action. That action sends a request whose reply returns through onAsyncGetInterfaceCompleted. In
 * offline mode, that callback also writes the cancelled status back through the record held in the
 * entity field.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NoScrollGridView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.ResponseBaseEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;

public class ExchangeCashDetailActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseBaseEntity> {
    /**
     * Log tag used only in the cancel-result callback.
     */
    private static final String TAG = "ExchangeCoinCancel";
    /**
     * Action name of the cancel request sent from the confirmation dialog in initView.
     */
    private static final String ExchangeCancelUrl = "JML.Coin.ExchangeCancel";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_cash);
        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_exchangeCash_detail_title);
        String applyId = getIntent().getStringExtra("ApplyID");
        if (CM01_LesseeCM.isCoinNeedOnline()) {
            requestDataOnline(applyId);
        } else {
            requestDataFromDB(applyId);
        }

    }

    /**
     * Wrapper matching the online response shape, where the record sits under
     * Data.CoinApplyDetail.
     */
    public static class CoinApplyDetailData {
        public CoinApplyDetail CoinApplyDetail;

    }

    /**
     * Typed response passed to the online request builder so the reply is parsed into
     * CoinApplyDetailData.
     */
    public static class CoinApplyDetailRD extends AsyncBaseEntity<CoinApplyDetailData> {

    }

    /**
     * View model shared by both loading paths. Every value is a String, so the amount is parsed
     * again when it is displayed.
     */
    public static class CoinApplyDetail {
        public String ApplyID;
        public String ApplyDate;  //申请日期
        public String ApplySerialNumber;  //兑换编号
        public String ApplyRemark;  //申请备注
        public String AuditRemark;  //审核备注
        public String BankCardNO;  //银行卡号
        public String PhoneNumber;  //手机号码
        public String Cash;  //兑换金额
        public String StatusKey;  //审核状态Key
        /**
         * Picture URLs. Only the online path fills this field; the offline path passes its list to
         * initView separately.
         */
        public List<String> Pictures;

        public String getApplyDate() {
            return ApplyDate;
        }

        public void setApplyDate(String applyDate) {
            ApplyDate = applyDate;
        }

        public String getApplyID() {
            return ApplyID;
        }

        public void setApplyID(String applyID) {
            ApplyID = applyID;
        }

        public String getApplyRemark() {
            return ApplyRemark;
        }

        public void setApplyRemark(String applyRemark) {
            ApplyRemark = applyRemark;
        }

        public String getApplySerialNumber() {
            return ApplySerialNumber;
        }

        public void setApplySerialNumber(String applySerialNumber) {
            ApplySerialNumber = applySerialNumber;
        }

        public String getAuditRemark() {
            return AuditRemark;
        }

        public void setAuditRemark(String auditRemark) {
            AuditRemark = auditRemark;
        }

        public String getBankCardNO() {
            return BankCardNO;
        }

        public void setBankCardNO(String bankCardNO) {
            BankCardNO = bankCardNO;
        }

        public String getCash() {
            return Cash;
        }

        public void setCash(String cash) {
            Cash = cash;
        }

        public String getPhoneNumber() {
            return PhoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            PhoneNumber = phoneNumber;
        }

        public List<String> getPictures() {
            return Pictures;
        }

        public void setPictures(List<String> pictures) {
            Pictures = pictures;
        }

        public String getStatusKey() {
            return StatusKey;
        }

        public void setStatusKey(String statusKey) {
            StatusKey = statusKey;
        }
    }

    /**
     * Local record, assigned only in requestDataFromDB. The offline branch of the cancel callback
     * relies on it to save the new status.
     */
    private MS203_CoinApplyEntity entity;

    /**
     * Fills every view from one record and wires the cancel button, picture grid and
     * image-download receiver, so it is meant to run once per activity.
     */
    private void initView(final CoinApplyDetail entity, final List<String> pics) {
        getTextView(R.id.exchangeSerialNumber).setText(entity.getApplySerialNumber());
        // Cash is parsed to a double, with 0 as the second argument to obj2double, and then
        // formatted with NumberUtils.getPrice for display.
        getTextView(R.id.jmlcoin_exchangeCash_detail_exchangeAmount).setText(NumberUtils.getPrice(Utils.obj2double(entity.getCash(), 0)));
        getTextView(R.id.jmlcoin_exchangeCash_detail_BCnumber).setText(entity.getBankCardNO());
        getTextView(R.id.jmlcoin_exchangeCash_detail_exchangeDeclare).setText(entity.getApplyRemark());
        getTextView(R.id.jmlcoin_exchangeCash_detail_auditConclusion).setText(entity.getAuditRemark());
        // Status keys are compared after trimming and ignoring case. Only "01" (pending) gets a
        // visible cancel button.
        if (entity.getStatusKey().trim().equalsIgnoreCase("01")) {//审核状态为待审核时可以取消
            getButton(R.id.btnRight).setVisibility(View.VISIBLE);
            getButton(R.id.btnRight).setText(TextUtils.getString(R.string.z2048));
            getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Asks for confirmation first. The negative button has no listener and only
                    // closes the dialog.
                    MessageUtils.showDialogSafely(
                            new AlertDialog.Builder(mActivity).setCancelable(true)
                                    .setMessage(TextUtils.getString(R.string.f1041))
                                    .setNegativeButton(R.string.label_cancel, null)
                                    .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int item) {
                                            // This activity is passed as the listener, so the
                                            // reply arrives in onAsyncGetInterfaceCompleted. No
                                            // progress dialog is shown during this request.
                                            new AsyncGetInterface<>(mContext, ExchangeCancelUrl, ExchangeCashDetailActivity.this, ResponseBaseEntity.class)
                                                    .addRequestParams("ApplyID", entity.getApplyID())
                                                    .setIsShowDialog(false).execute();
                                        }
                                    }).create());
                }
            });

        } else {
            // INVISIBLE hides the button but keeps its space in the title bar layout.
            getButton(R.id.btnRight).setVisibility(View.INVISIBLE);
        }

        TextView jmlcoin_exchangeCash_detail_state = (TextViewEx) findViewById(R.id.jmlcoin_exchangeCash_detail_state);
        if (entity.getStatusKey().trim().equalsIgnoreCase("01")) {//待审核
            // ARGB colour: 0xFFFF0000 is opaque red, used for both pending and rejected.
            jmlcoin_exchangeCash_detail_state.setTextColor(0xFFFF0000);
            jmlcoin_exchangeCash_detail_state.setText(TextUtils.getString(R.string.z2089));
        } else if (entity.getStatusKey().trim().equalsIgnoreCase("02")) {//未通过
            jmlcoin_exchangeCash_detail_state.setTextColor(0xFFFF0000);
            jmlcoin_exchangeCash_detail_state.setText(TextUtils.getString(R.string.text_label_UnChecked));
        } else if (entity.getStatusKey().trim().equalsIgnoreCase("03")) {//已经通过
            // 0xFF00FF00 is opaque green for an approved application.
            jmlcoin_exchangeCash_detail_state.setTextColor(0xFF00FF00);
            jmlcoin_exchangeCash_detail_state.setText(TextUtils.getString(R.string.text_label_Checked));
        } else if (entity.getStatusKey().trim().equalsIgnoreCase("04")) {//已经取消
            jmlcoin_exchangeCash_detail_state.setTextColor(getResources().getColor(R.color.secondary_text));
            jmlcoin_exchangeCash_detail_state.setText(TextUtils.getString(R.string.z2074));
        } else {
            // Any other key only logs, so the status view keeps its layout default text and
            // colour.
            LogEx.d("审核状态错误");
        }
        getTextView(R.id.jmlcoin_exchangeCash_detail_telephone).setText(entity.getPhoneNumber());//申请时的手机号


        // Declared final so the anonymous receiver below can refresh the same adapter.
        final ShowDetailImgsAdapter mAdapter = new ShowDetailImgsAdapter(this, pics);
        // Each broadcast from the image download service refreshes the grid so newly downloaded
        // pictures appear. onDestroy unregisters this receiver.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) {
                    mAdapter.refresh();
                }
            }
        });
        NoScrollGridView gridView1 = (NoScrollGridView) findViewById(R.id.gridView1);
        gridView1.setAdapter(mAdapter);

        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the full-size viewer with the whole list, starting at the tapped position.
                ShowBigPicActivity.showImage(mContext, pics, position);
            }

        });
    }

    /**
     * Offline path. It reads picture URLs from the picture table, using an SQL string resource
     * keyed by the application id, and then reads the application row by its TID.
     */
    private void requestDataFromDB(String applyID) {
        List<String> pics = new ArrayList<>();
        List<TS81_CoinApplyPicsEntity> list = new TS81_CoinApplyPicsEntity.DAO(this).getPicListByApplyId(R.string.sql_get_apply_pics_by_applyid, applyID);
        for (int i = 0; i < list.size(); i++) {
            pics.add(list.get(i).getApplyPicURL());
        }
        // Kept in the field so a later cancel can update and save this same row.
        entity = new MS203_CoinApplyEntity.MS203_Dao(this).getMS203EntityByTID(applyID);
        final CoinApplyDetail detail = new CoinApplyDetail();
        detail.setApplyID(entity.getTID());
        detail.setApplySerialNumber(entity.getApplySerialNumber());
        // Stored already formatted. initView parses and formats it again.
        detail.setCash(NumberUtils.getPrice(entity.getCash()));
        detail.setBankCardNO(entity.getBankCardNO());
        detail.setPhoneNumber(entity.getPhoneNumber());
        detail.setApplyRemark(entity.getApplyRemark());
        detail.setApplyDate(entity.getApplyDate());
        detail.setStatusKey(entity.getStatusKey());
        detail.setAuditRemark(entity.getAuditRemark());
        initView(detail, pics);
    }

    /**
     * Online path. The request shows a progress dialog while it runs, and the view stays empty
     * until it succeeds.
     */
    private void requestDataOnline(String applyId) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<CoinApplyDetailRD>()
                .setActionName("JML.CoinV2.CoinApplyDetail")
                .addRequestParams("ApplyID", applyId)
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception e) {
                        // Request failures show the exception message in an error box.
                        MessageUtils.showErrorMessageBox(mContext, "", e.getMessage(), true);
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<CoinApplyDetailRD>() {
                    @Override
                    public void onRequestSuccess(@NonNull CoinApplyDetailRD rd) {
                        CoinApplyDetailData data = rd.Data;
                        // A reply without data leaves the view unfilled and shows only a long
                        // toast.
                        if (data == null || data.CoinApplyDetail == null) {
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1480));
                            return;
                        }
                        initView(data.CoinApplyDetail, data.CoinApplyDetail.Pictures);
                    }
                })
                .requestAsyncWithDialog(mContext, CoinApplyDetailRD.class);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the picture receiver set in initView before the activity is torn down.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ResponseBaseEntity rd) throws Exception {
        if (rd == null) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            LogEx.w(TAG, "取消兑换申请失败", "取消申请返回的响应体为空");
            return;
        }
        if (!rd.isResultHadError()) {
            ToastEx.show(TextUtils.getString(R.string.p1128));
            LogEx.w(TAG, "取消兑换申请成功");
            // 仅离线模式下更新本地保存的状态
            if(!CM01_LesseeCM.isCoinNeedOnline()){
                entity.setStatusKey("04");

                MS203_CoinApplyEntity.MS203_Dao dao = new MS203_CoinApplyEntity.MS203_Dao(this);
                dao.saveStatusKey(entity);
            }

            // Closes the detail screen after a successful cancel, so the stale pending status is
            // never shown again.
            finish();
            return;
        }

        // This switch is reached only when isResultHadError() is true, so 200 here is a failure
        // code (empty ApplyID), not success.
        switch (rd.ResultCode) {
            case 200:
                ToastEx.show(TextUtils.getString(R.string.p1127));
                LogEx.w(TAG, "取消兑换申请失败", "ApplyID参数为空");
                break;
            // 401 means no matching application was found. It shows the same toast as 200 and
            // differs only in the log text.
            case 401:
                ToastEx.show(TextUtils.getString(R.string.p1127));
                LogEx.w(TAG, "取消兑换申请失败", "未找到对应的兑换申请");
                break;
            default:
                // For any other code, the server's own Message is shown in an OK box.
                MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), rd.Message);
                break;
        }
    }
}
