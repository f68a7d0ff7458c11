/*
 * A six-digit payment password screen that confirms a coin exchange application before it is
 * saved. onCreate rebuilds the application header, its picture list and, only when the TAG extra
 * is 2, its detail list from JSON intent extras. Keypad clicks move the shared cursor field tag
 * and fill one digit box at a time through setTextContent. When the sixth box receives a digit and
 * all six boxes are filled, the password is sent for verification. The verification callback
 * either saves the application and opens the exchange list, or clears the digits and reports the
 * error by result code.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v109v.jmlb.entity.ConfirmPayResponse;
import net.fentalio.vsfa.v109v.jmlb.setting.ChangePayPasswordActivity;
import net.fentalio.vsfa.v109v.jmlb.table.MS277_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS82_CoinApplyDetailEntity;

/**
 * Serves as its own click listener for the keypad and as the completion callback of the password
 * verification request.
 */
public class ConfirmPayActivityNew extends VSfaBaseActivity implements View.OnClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ConfirmPayResponse> {
    private TextViewEx jmlcoin_confirm_pay1;
    private TextViewEx jmlcoin_confirm_pay2;
    private TextViewEx jmlcoin_confirm_pay3;
    private TextViewEx jmlcoin_confirm_pay4;
    private TextViewEx jmlcoin_confirm_pay5;
    private TextViewEx jmlcoin_confirm_pay6;
    /**
     * Count of digits typed so far, which is also the index of the last filled box; digit presses
     * keep raising it past 6, and the back key pulls it down again.
     */
    private int tag = 0;
    /**
     * Action name of the server call that checks the payment password.
     */
    private static final String VERIFY_PASSWORD_ACTION = "JML.Coin.VerifyPassword";
    /**
     * Filled by setTextContent when all six boxes hold a digit, then sent as the Password request
     * parameter.
     */
    private String password;
    /**
     * Read from the TAG extra, defaulting to 0; only the value 2 loads and locally saves the
     * detail list.
     */
    private int FragmentTag = 0;
    private MS277_CoinApplyEntity mMS277_coinApplyEntity;
    private List<TS81_CoinApplyPicsEntity> mTS81_coinApplyPicsEntities;
    private List<TS82_CoinApplyDetailEntity> mTS82_coinApplyDetailEntities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pay);
        // When the TAG extra is absent the default 0 applies, so the detail list stays empty.
        FragmentTag = getIntent().getIntExtra("TAG", 0);
        // The header is parsed from the extra keyed "ms203_coinApplyEntity", even though the
        // entity type is MS277.
        mMS277_coinApplyEntity = JsonUtils.fromJson(getIntent().getStringExtra("ms203_coinApplyEntity"), MS277_CoinApplyEntity.class);
        mTS81_coinApplyPicsEntities = JsonUtils.fromJson(getIntent().getStringExtra("ts81list"), new TypeToken<List<TS81_CoinApplyPicsEntity>>() {}.getType());
        // Starts as an empty list so the online save has a detail list to send even when TAG is
        // not 2.
        mTS82_coinApplyDetailEntities = new ArrayList<>();
        if (FragmentTag==2)
        {
            mTS82_coinApplyDetailEntities = JsonUtils.fromJson(getIntent().getStringExtra("ts82list"), new TypeToken<List<TS82_CoinApplyDetailEntity>>() {}.getType());
        }
        //返回按钮
        getImageButton(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        //标题
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_confirmPay_title);
        // Shows the amount from the ExchangeCoin extra formatted as a price, or 0 when the extra
        // is missing.
        getTextView(R.id.jmlcoin_confirm_pay).setText(NumberFormatUtils.getPrice(getIntent().getDoubleExtra("ExchangeCoin", 0)));//显示消费多少元

        jmlcoin_confirm_pay1 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay1);
        jmlcoin_confirm_pay2 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay2);
        jmlcoin_confirm_pay3 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay3);
        jmlcoin_confirm_pay4 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay4);
        jmlcoin_confirm_pay5 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay5);
        jmlcoin_confirm_pay6 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay6);

        getButton(R.id.jmlcoin_confirm_num1).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num2).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num3).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num4).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num5).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num6).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num7).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num8).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num9).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num0).setOnClickListener(new OnNoRepeatClickListener(this));
        getImageView(R.id.jmlcoin_confirm_num_back).setOnClickListener(new OnNoRepeatClickListener(this));
        // The statement link is underlined and given a click handler, but it is hidden with
        // INVISIBLE, and invisible views receive no taps.
        getTextView(R.id.jmlcoin_confirmPay_statement).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        getTextView(R.id.jmlcoin_confirmPay_statement).getPaint().setAntiAlias(true);
        getTextView(R.id.jmlcoin_confirmPay_statement).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.jmlcoin_confirmPay_statement).setVisibility(View.INVISIBLE);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each digit branch raises tag before checking it, so the first press fills box 1 and the
        // sixth fills box 6; a seventh press is ignored, yet tag still becomes 7.
        if (id == R.id.jmlcoin_confirm_num1) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "1");
        } else if (id == R.id.jmlcoin_confirm_num2) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "2");
        } else if (id == R.id.jmlcoin_confirm_num3) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "3");
        } else if (id == R.id.jmlcoin_confirm_num4) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "4");
        } else if (id == R.id.jmlcoin_confirm_num5) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "5");
        } else if (id == R.id.jmlcoin_confirm_num6) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "6");
        } else if (id == R.id.jmlcoin_confirm_num7) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "7");
        } else if (id == R.id.jmlcoin_confirm_num8) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "8");
        } else if (id == R.id.jmlcoin_confirm_num9) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "9");
        } else if (id == R.id.jmlcoin_confirm_num0) {
                tag += 1;
                if (tag <= 6)
                setTextContent(tag, "0");
        } else if (id == R.id.jmlcoin_confirm_num_back) {
                // Any count of 6 or more, for example 9 after three extra presses, clears box 6
                // and sets tag back to 5, so the next digit lands in box 6 again.
                if (tag>=6) {//已输满6位时，清除第6位
                    setTextContent(6,"");
                    tag = 5;
                }else{//在前5个数里输入，则退格，直到0开始就不能减了
                    // For a count of 3 this clears box 3 and leaves tag at 2; at 0,
                    // setTextContent(0) falls into default and does nothing, and tag stays at 0.
                    setTextContent(tag,"");
                    if (tag>=1) {
                        tag -= 1;
                    }
                }
        } else if (id == R.id.jmlcoin_confirmPay_statement) {//跳转声明页
                // Opens the disclaimer page in WebActivity, using a URL built from the configured
                // web service base.
                Intent intent = new Intent(mContext, WebActivity.class);
                String url = ServerConfig.getWebServiceUrl("/H5/Module/Pay/DisclaimerPage.html", "");
                intent.putExtra("url", url);
                startActivityForResult(intent, REQUEST_CODE_TO_REPORT_MONITOR);
        } else if (id == R.id.btnLeft) {
                onBackPressed();
        }
    }
    /**
     * Request code passed when the disclaimer page is started.
     */
    private static final int REQUEST_CODE_TO_REPORT_MONITOR = 5000;

    @Override
    public void onBackPressed() {
        // Hands RESULT_OK back to the caller before this screen finishes.
        Intent intent = new Intent();
        intent.setClass(this, ApplyforExchangeActivity.class);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }
    /**
     * Empties all six boxes and resets the cursor, so the next digit goes into box 1 again.
     */
    private void clearTextViews(){
        jmlcoin_confirm_pay1.setText("");
        jmlcoin_confirm_pay2.setText("");
        jmlcoin_confirm_pay3.setText("");
        jmlcoin_confirm_pay4.setText("");
        jmlcoin_confirm_pay5.setText("");
        jmlcoin_confirm_pay6.setText("");
        tag=0;//密码输入框输入的位数ID算作0
    }

    /**
     * Each box is trimmed, and empty boxes add nothing, so a result of length 6 means all six
     * boxes hold one digit.
     */
    private String getTextContent(){
        return jmlcoin_confirm_pay1.getText().toString().trim()+jmlcoin_confirm_pay2.getText().toString().trim()+
                jmlcoin_confirm_pay3.getText().toString().trim()+jmlcoin_confirm_pay4.getText().toString().trim()+
                jmlcoin_confirm_pay5.getText().toString().trim()+jmlcoin_confirm_pay6.getText().toString().trim();
    }

    /**
     * The parameter tag shadows the field; it picks the box, from 1 to 6, that receives the
     * content.
     */
    private void setTextContent(int tag, String content){
        switch (tag){
            case 1:
                jmlcoin_confirm_pay1.setText(content);
                break;
            case 2:
                jmlcoin_confirm_pay2.setText(content);
                break;
            case 3:
                jmlcoin_confirm_pay3.setText(content);
                break;
            case 4:
                jmlcoin_confirm_pay4.setText(content);
                break;
            case 5:
                jmlcoin_confirm_pay5.setText(content);
                break;
            case 6:
                jmlcoin_confirm_pay6.setText(content);
                // Verification starts only when box 6 gets a non-empty value and the six boxes
                // join to six characters, so clearing box 6 with back never sends a request;
                // password is assigned inside the condition.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(content)&&((password = getTextContent()).length()==6)){
                    // Without a network the boxes stay filled; the user must press back and type
                    // the last digit again to retry.
                    if(!NetUtils.checkNetworkIsAvailable(ConfirmPayActivityNew.this))
                    {
                        ToastEx.show(R.string.info_NoNetAvailable);
                        return;
                    }
                    // Sends the six-digit password with a progress dialog; the answer arrives in
                    // onAsyncGetInterfaceCompleted.
                    new AsyncGetInterface<>(ConfirmPayActivityNew.this, VERIFY_PASSWORD_ACTION,
                            this, ConfirmPayResponse.class)
                            .addRequestParams("Password",password)
                            .setDialogMessage("验证中...").execute();
                }
                break;
            default:break;
        }
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ConfirmPayResponse response) throws Exception {
        // A null response is reported as a network error, and the typed digits are left in place.
        if (response == null) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            return;
        }
        // On success, the serial number returned by the server is attached to the application
        // before it is saved, and the toast is shown after onSave returns.
        if (!response.isResultHadError()) {
            this.onSave(response.Data.getSerialNumber());
            ToastEx.show(TextUtils.getString(R.string.p1431));
            return;
        }
        // Each error code clears the typed digits: 403 shows a fixed message box, 405 offers to
        // change the payment password, 500 shows a toast, and any other code shows the server's
        // own message.
        switch (response.ResultCode) {
            case 403:
                MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), TextUtils.getString(R.string.h1191));
                clearTextViews();//清空之前输入的密码
                break;
            case 405:
                clearTextViews();//清空之前输入的密码
                AlertDialog.Builder builder =new AlertDialog.Builder(ConfirmPayActivityNew.this);
                builder.setTitle(TextUtils.getString(R.string.label_message));
                builder.setMessage(TextUtils.getString(R.string.f1061));
                builder.setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        Intent intent = new Intent(ConfirmPayActivityNew.this, ChangePayPasswordActivity.class);//修改支付密码
                        // Opens the password change screen with request code 8000.
                        ConfirmPayActivityNew.this.startActivityForResult(intent, 8000);
                    }
                });
                builder.setNegativeButton(TextUtils.getString(R.string.label_cancel), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            case 500:
                ToastEx.show(TextUtils.getString(R.string.p1163));
                clearTextViews();//清空之前输入的密码
                break;
            default:
                clearTextViews();//清空之前输入的密码
                MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), response.Message);
                break;
        }
    }

    private void onSave(String serialNumber) throws Exception{
        // The serial number is stamped on the header before the branch, so both save paths store
        // it; the CM01_LesseeCM setting decides between saving through the server and saving
        // locally with a later sync.
        mMS277_coinApplyEntity.setApplySerialNumber(serialNumber);
        if(CM01_LesseeCM.isCoinNeedOnline())
            onSave_online();
        else
            onSave_offline();
    }

    private void onSave_offline() throws Exception{
        // One upload id groups the header, pictures and details into a single sync batch.
        String uploadId = RandomUtils.getRrandomUUID();
        new MS277_CoinApplyEntity.DAO(this).save(mMS277_coinApplyEntity);
        // Each local save is followed by an upload record keyed by TID, so the sync service sends
        // exactly the rows just stored.
        SyncTaskManager.createUploadData(uploadId, "MS277_CoinApply", mMS277_coinApplyEntity.getTID());
        new TS81_CoinApplyPicsEntity.DAO(this).save(mTS81_coinApplyPicsEntities);
        SyncTaskManager.createUploadData(uploadId, "TS81_CoinApplyPics", "TID",mTS81_coinApplyPicsEntities);
        if (FragmentTag==2)
        {
            new TS82_CoinApplyDetailEntity.DAO(this).save(mTS82_coinApplyDetailEntities);
            SyncTaskManager.createUploadData(ConfirmPayActivityNew.this,uploadId, "TS82_CoinApplyDetail", "TID", mTS82_coinApplyDetailEntities);
        }
        // Uploading starts after all rows of the batch have been registered; the photo upload and
        // the move to the exchange list follow.
        SyncService.startUploadDataService(this, "CoinApply", uploadId);
        onSave_uploadImage();
        onSave_success();
    }

    private void onSave_online()
    {
        try
        {
            // Sends the header, pictures and details in a single call; the details go out even
            // when TAG is not 2, in which case the list is empty.
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setActionName("JML.CoinV2.CoinApplySave")
                    .addRequestParams("MS277", mMS277_coinApplyEntity)
                    .addRequestParams("TS81s", mTS81_coinApplyPicsEntities)
                    .addRequestParams("TS82s", mTS82_coinApplyDetailEntities)
                    .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                        @Override
                        public void onRequestError(@NonNull Exception e) {
                            // On a request error the message box is shown and this screen stays
                            // open, so the user can try again.
                            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1014), e.getMessage(), false);
                        }
                    })
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity>() {
                        @Override
                        public void onRequestSuccess(@NonNull AsyncEmptyEntity entity) {
                            try
                            {
                                // Pictures are queued for upload only after the server accepted
                                // the data; if queueing throws, the navigation below is skipped
                                // and the error is shown as a toast.
                                onSave_uploadImage();
                                onSave_success();
                            }catch (Exception e){
                                ToastEx.makeTextAndShowLong(e.getMessage());
                                LogEx.e(this.getClass().getSimpleName(), "save", e);
                            }

                        }
                    }).requestAsyncWithDialog(mContext, AsyncEmptyEntity.class);
        }catch (Exception e){
            // Covers failures while the request is being built or started, not errors reported
            // later by the server.
            LogEx.e(this.getClass().getSimpleName(), "save2server", e);
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1014), e.getMessage(), false);
        }
    }

    private void onSave_success() {
        Intent intent2 = new Intent(this, ExchangeListActivity.class );
        // With CLEAR_TOP, an existing exchange list screen in the task is brought forward and the
        // screens above it are closed.
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent2);
        finish();
    }

    private void onSave_uploadImage() throws Exception{
        // The "photo" suffix keeps this image batch id separate from the data batch id.
        String uploadId = RandomUtils.getRrandomUUID() + "photo";
        // Queues each picture row's ApplyPicURL file for upload under the image batch.
        SyncTaskManager.createUploadImage(uploadId,"ApplyPicURL",mTS81_coinApplyPicsEntities);
        SyncService.startUploadImageService(this, "CoinApplyPhoto", uploadId);
    }

}
