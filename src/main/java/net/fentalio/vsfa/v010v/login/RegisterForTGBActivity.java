/*
 * Shows a form for registering today's promoter record, which is stored only after an SMS code is
 * checked, and then queues the record for upload. Entry is through start, which checks a menu
 * permission and whether a record for today already exists. It then runs an account download sync
 * before opening the screen; if the sync turns up a record, the user is asked to confirm it
 * instead. On the screen, the send button checks the phone number, starts a 60-second cooldown and
 * requests a code. Saving checks every field, asks for confirmation, verifies the code and only
 * then writes and uploads the entity. Back is ignored, so the user can only save or log out.
 */
package net.fentalio.vsfa.v010v.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v030v.main.WebApiLogout;

/**注册推广员信息*/
public class RegisterForTGBActivity extends VSfaBaseActivity {
    private static final String TAG="RegisterForTGBActivity";
    /**
     * Seconds left in the resend cooldown; reset to DEFAULT_COUNT_DOWN_TIMER on each send and
     * lowered by one on each tick.
     */
    private int mCountDownTimer;
    /**
     * Set only by the radio group listener, so it stays null until a type is picked, and
     * checkIsHadError rejects that.
     */
    private String mPromoterType;
    private static final int DEFAULT_COUNT_DOWN_TIMER = 60;
    /**
     * Created on the first send and reused after that; cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * Runs the "AccountDownload" sync group with a dialog, then looks up today's record. With no
     * record, onSuccessRunnable runs. With a record, a non-cancelable dialog shows its name and
     * phone: the negative button logs out, and the positive one only closes the dialog, so
     * onSuccessRunnable does not run. On sync failure the user can log out or retry, and retry
     * calls this method again with the same callback.
     */
    private static void refreshSyncData(final BaseActivity mContext, final Runnable onSuccessRunnable){
        SyncTableGroupManager.startSyncWithDialog(mContext,"AccountDownload", new Runnable() {
            @Override
            public void run() {
                // The lookup runs after the download, so it also sees records synced from the
                // server.
                MS296_PromotionsPersonInfoEntity todayInfo = new MS296_PromotionsPersonInfoEntity.DAO(mContext).getTodayInfo();
                if(todayInfo == null){
                    onSuccessRunnable.run();
                }else{
                    new AlertDialog.Builder(mContext).setCancelable(false).setTitle("检测到已存在以下注册信息")
                            .setMessage(String.format("请确认是否为本人\n\n姓名：%s\n手机：%s\n",todayInfo.getPersonName(),todayInfo.getPersonPhone()))
                            .setNegativeButton(TextUtils.getString(R.string.b1007),new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    WebApiLogout.executGetCancel(mContext, false);
                                }
                            })
                            .setPositiveButton(TextUtils.getString(R.string.c1021),null)
                            .show();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                LogEx.w(TAG,"refreshSyncData", "startDownloadModuleData 执行失败");
                new AlertDialog.Builder(mContext).setCancelable(false).setTitle("注册信息更新失败").setMessage("可稍后重试或者退出")
                        .setNegativeButton(TextUtils.getString(R.string.b1021),new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                WebApiLogout.executGetCancel(mContext, false);
                            }
                        })
                        .setPositiveButton(TextUtils.getString(R.string.c1031),new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Retry: repeats the whole sync and check, with no limit on the
                                // number of attempts.
                                refreshSyncData(mContext,onSuccessRunnable);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Returns with no message when the account lacks the "TGYZC" menu. If today's record already
     * exists locally, nothing opens. Otherwise the screen opens only after refreshSyncData finds
     * no record.
     */
    public static void start(final BaseActivity context){
        if(!MenuPermissionConfig.isAccountHaveAnyMenu("TGYZC")) return;
        if (MS296_PromotionsPersonInfoEntity.DAO.isHadInfoToday(context)){
            LogEx.w(TAG, "start", "当前帐号今天已经注册,直接跳过显示.");
        } else {
            refreshSyncData(context,new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent(context, RegisterForTGBActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows a toast and returns true at the first failed check, and returns false only when all
     * checks pass. The checks run in this order: name, ID card, phone, code, promoter type. Any
     * exception also counts as a failure and is shown in a message box.
     */
    private boolean checkIsHadError(){
        try{
            if(TextUtils.isEmptyOrOnlyWhiteSpace(this.getTextView(R.id.edtName))){
                ToastEx.showLong("姓名不能为空！");
                return true;
            }

            // The ID card number is optional: it is checked only when it is not blank.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(this.getTextView(R.id.edtIdCardNumber)) && !CheckUtils.isIDCardNumber(getTextView(R.id.edtIdCardNumber).getText().toString())){
                ToastEx.showLong("身份证号码无效！请仔细核对");
                return true;
            }

            if(TextUtils.isEmptyOrOnlyWhiteSpace(this.getTextView(R.id.edtPhone))){
                ToastEx.showLong("手机号码不能为空！");
                return true;
            }

            if(!CheckUtils.isMobilePhoneNumber(getTextView(R.id.edtPhone).getText().toString())){
                ToastEx.showLong("手机号码无效!请仔细核对");
                return true;
            }

            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtMobileValidate).getText().toString())){
                ToastEx.showLong("短信验证码不能为空!");
                return true;
            }

            // The raw text length is compared, spaces included. For example, "12345" passes the
            // blank check but fails here.
            if(getTextView(R.id.edtMobileValidate).getText().toString().length() != 6){
                ToastEx.showLong("短信验证码长度不正确!请仔细核对");
                return true;
            }

            if(TextUtils.isEmptyOrOnlyWhiteSpace(this.mPromoterType)){
                ToastEx.showLong("请选择促销员类型!");
                return true;
            }

            return false;
        }catch (Exception ex) {
            LogEx.e(TAG, "checkIsHadError", ex);
            MessageUtils.showErrorMessageBox(this, "检测填写的数据有效性时出现未知异常","可到手机异常诊断界面上传诊断日志，方便技术人员排查具体问题\n"+ex.getMessage(),false);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_tgb);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_user_register);

        this.getView(R.id.btnSendVerifyCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the phone checks from checkIsHadError, so no code is requested for a bad
                // number.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtPhone))){
                    ToastEx.showLong("手机号码不能为空！");
                    return;
                }

                if(!CheckUtils.isMobilePhoneNumber(getTextView(R.id.edtPhone).getText().toString())){
                    ToastEx.showLong("手机号码无效!请仔细核对");
                    return;
                }

                // The cooldown starts before the request is sent, so the button stays disabled
                // even if the send fails.
                startSendVerifyCodeTimeout();
                WebApiSMS.requestSendSMS(mContext, getTextView(R.id.edtPhone).getText().toString());
            }
        });

        this.getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // btn0 picks one type id; any other checked button picks the other.
                if(checkedId == R.id.btn0){
                    mPromoterType = "7784c79a-dea7-4562-8885-9845e8828212";
                }else{
                    mPromoterType = "b445ad5f-64db-498c-a36b-c7a8602f3053";
                }
            }
        });

        this.getView(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        this.getView(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebApiLogout.executGetCancel(mContext, false);
            }
        });
    }

    /**返回键不做处理,只能保存或退出*/
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null if no code was ever requested.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    /**
     * Reached only after the SMS code is verified. Builds a new entity with a random UUID,
     * IsDelete "0", the last login's account and person ids, the inner clock's current date and
     * time, and the form values, which valueOfNoNull keeps non-null. Then it saves the entity
     * locally, queues an upload keyed by its TID, starts the upload service and closes the screen
     * with RESULT_OK.
     */
    private void onSave() {
        MS296_PromotionsPersonInfoEntity entity = new MS296_PromotionsPersonInfoEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());

        entity.setPromoterType(this.mPromoterType);
        entity.setPersonName(TextUtils.valueOfNoNull(getTextView(R.id.edtName).getText()));
        entity.setPersonPhone(TextUtils.valueOfNoNull(getTextView(R.id.edtPhone).getText()));
        entity.setPersonIDCardNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtIdCardNumber).getText()));

        new MS296_PromotionsPersonInfoEntity.DAO(mContext).save(entity);
        // The upload entry uses the TID for both keys, and it is created before the service below
        // is started with that same TID.
        SyncTaskManager.createUploadData(entity.getTID(), "MS296_PromotionsPersonInfo",entity.getTID());
        SyncService.startUploadDataService(mContext,"AccountDownload",entity.getTID());
        ToastEx.show(R.string.info_save_success);
        setResult(RESULT_OK);
        finish();
    }

    private void onSaveClick(){

        // Ignores clicks once the activity is finishing, for example after onSave has called
        // finish.
        if(this.isFinishing()){
            LogEx.w(TAG, "onSaveClick", "isFinishing=true");
            return;
        }

        // Checks again for a record saved since the screen opened; if one exists, it is treated as
        // success and the screen closes without saving.
        if (MS296_PromotionsPersonInfoEntity.DAO.isHadInfoToday(mContext)){
            LogEx.w(TAG, "onSaveClick","当前帐号今天已经注册,直接跳过保存");
            ToastEx.makeTextAndShowLong("当前帐号今天已经注册,直接跳过保存");
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (checkIsHadError()) return;

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage("确认保存？")
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // onSave runs only through the success Runnable, so a code that fails
                        // verification saves nothing here.
                        WebApiSMS.verifySMSCode(mContext,
                                getTextView(R.id.edtPhone).getText().toString(),
                                getTextView(R.id.edtMobileValidate).getText().toString(),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        onSave();
                                    }
                                });
                    }
                })
                .create().show();

    }

    /**
     * Disables and greys out the send button, then starts a one-second ticker. The timer length,
     * Integer.MAX_VALUE ms, never limits it; mCountDownTimer does. Ticks show 60, 59, … 1; at 0
     * the tick cancels the timer and calls onFinish itself to re-enable the button. Calling this
     * again cancels the running timer and resets the count to 60.
     */
    private void startSendVerifyCodeTimeout() {
        getTextView(R.id.btnSendVerifyCode).setEnabled(false);
        getTextView(R.id.btnSendVerifyCode).setTextColor(ResourceUtils.getColor(R.color.secondary_text));

        if(countDownTimer == null)
            countDownTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if(mCountDownTimer <= 0){
                        cancel();
                        onFinish();
                    }else {
                        // The post-decrement shows the current value and then lowers it, so the
                        // first tick displays 60.
                        getTextView(R.id.btnSendVerifyCode).setText(String.format("重新发送验证码(%s)", mCountDownTimer--));
                    }
                }

                @Override
                public void onFinish() {
                    getTextView(R.id.btnSendVerifyCode).setEnabled(true);
                    getTextView(R.id.btnSendVerifyCode).setText("重新发送验证码");
                    getTextView(R.id.btnSendVerifyCode).setTextColor(ResourceUtils.getColor(R.color.clickable_text_view_text_color));
                }
            };
        else
            countDownTimer.cancel();

        mCountDownTimer = DEFAULT_COUNT_DOWN_TIMER;
        countDownTimer.start();
    }
}
