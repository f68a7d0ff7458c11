/*
 * Collects a bank card for an identity that has passed identity verification, checks it locally
 * and against server endpoints, and saves it. On start the list of valid ID cards loads
 * asynchronously; the activity closes with a toast if that list is empty. The send-code button
 * runs checkIsInvailInput, which validates the card and phone, resolves the bank name and confirms
 * the card is not already used online, and then asks the server for a verification code. The save
 * button runs the same checks, compares the typed code with the stored one, and saves either
 * through a server call or to the local database with a queued upload. Callbacks chain each step,
 * so a later step runs only after the earlier request has succeeded.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v109v.jmlb.adapter.WebApi4AlipayBackCard;

public class BankCardAddActivity extends VSfaBaseActivity
{
    /**
     * Stays null until getValidIdCardListAsync returns a non-empty list; the select-person click
     * handler returns early while it is null.
     */
    private List<KeyValueEntity> mIdCardList;
    /**
     * Set by the choice dialog, and may be set to null there; getCurrentSelectedIdCard then falls
     * back to the first list entry.
     */
    private KeyValueEntity mCurrentSelectedIdCard;

    /**
     * Holds the bank name from the last successful validation: the typed name when the name field
     * is shown, otherwise the name returned by the online card-number lookup.
     */
    private String mBankName;

    /**
     * Defaults lazily to the first loaded ID card and keeps that choice, so the label, the saved
     * TS115ID and the four-element check all use the same entry until the user picks another.
     */
    @NonNull
    public KeyValueEntity getCurrentSelectedIdCard() {
        if(this.mCurrentSelectedIdCard == null)
        {
            this.mCurrentSelectedIdCard = getIdCardList().get(0);
        }
        return this.mCurrentSelectedIdCard;
    }

    @NonNull
    private List<KeyValueEntity> getIdCardList() {
        return this.mIdCardList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.auth_bankcard_add);

        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        this.getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2158));

        this.getTextView(R.id.txvSelectPerson).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(BankCardAddActivity.this.mIdCardList == null)
                {
                    return;
                }
                // Lists only the loaded ID cards and marks the current selection; entries are
                // matched by key, so the preselected item is found even when it is a different
                // object with the same key.
                MessageUtils.showSingleChoiceListDialog(
                        BankCardAddActivity.this.mContext,
                        TextUtils.getString(R.string.h1156),
                        BankCardAddActivity.this.getIdCardList(),//这边只显示进行了“身份认证”的身份证账号信息
                        BankCardAddActivity.this.getCurrentSelectedIdCard(),
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>()
                        {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity obj1, @NonNull KeyValueEntity obj2)
                            {
                                return obj1.getKey().equals(obj2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>()
                        {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity item)
                            {
                                // The label changes only for a non-null pick, but the field is
                                // overwritten either way; after a null pick the getter falls back
                                // to the first entry.
                                BankCardAddActivity.this.mCurrentSelectedIdCard = item;
                                if(item != null) {
                                    BankCardAddActivity.this.getTextView(R.id.txvSelectPerson).setText(item.getValue());
                                }
                            }
                        }
                );
            }
        });

        // The bank-name row is shown only when configuration requires the user to type the name,
        // otherwise it is hidden with GONE.
        View BankCardNameParent = (View) getTextView(R.id.edtBankCardName).getParent();
        BankCardNameParent.setVisibility(CM01_LesseeCM.isNeedUserInputBankName()?View.VISIBLE:View.GONE);
        // The view ViewUtils.getSiblingView returns for -1, when not null, is given the same
        // visibility, so the label and the input are shown or hidden together.
        View BankCardNameLabel = ViewUtils.getSiblingView(BankCardNameParent, -1);
        if(BankCardNameLabel!= null){
            BankCardNameLabel.setVisibility(BankCardNameParent.getVisibility());
        }

        this.getView(R.id.btnSendVerifyCode).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Captured so the inner success callback can disable this button after a code
                // arrives.
                final View sender = BankCardAddActivity.this.getView(R.id.btnSendVerifyCode);
                // Each network step starts only after the earlier one succeeds: local checks, then
                // the online card checks, then the code request.
                BankCardAddActivity.this.checkIsInvailInput(new Runnable1<String>() {
                    @Override
                    public void run(String text)
                    {
                        BankCardAddActivity.this.mBankName = text;
                        //如果输入正确 通知线上生成验证码
                        BankCardAddActivity.this.resquestVerifyCodeOnline(new Runnable1<String>() {
                            @Override
                            public void run(String text)
                            {
                                // Disabling the button stops repeat code requests; no code in this
                                // class enables it again.
                                sender.setEnabled(false);
                                mRandomCode = text;
                                // Save is enabled only when a bank name is known; when the name
                                // field is hidden, the name comes from the server lookup.
                                if(!TextUtils.isEmptyOrOnlyWhiteSpace(mBankName))
                                {
                                    BankCardAddActivity.this.getView(R.id.btnSure).setEnabled(true);//获取到验证码后，使得SAVE按钮可用
                                }
                            }
                        });
                    }
                });
            }
        });

        // One watcher shared by all three inputs, so any edit recomputes whether Save is enabled
        // from every field's current text.
        TextWatcher textWatcherCheckInputReady = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Card number and phone are always required, and the bank name only when its row is
            // shown; for example, with the name row hidden, a filled card number and phone enable
            // Save even with the name field empty.
            @Override
            public void afterTextChanged(Editable s)
            {
                //银行卡号﹑手机号 这两个必填
                if(TextUtils.isEmptyOrOnlyWhiteSpace(BankCardAddActivity.this.getEditText(R.id.edtBankCardNumber).getText().toString())
                    || (CM01_LesseeCM.isNeedUserInputBankName() && TextUtils.isEmptyOrOnlyWhiteSpace(BankCardAddActivity.this.getTextView(R.id.edtBankCardName).getText().toString()))
                    || TextUtils.isEmptyOrOnlyWhiteSpace(BankCardAddActivity.this.getEditText(R.id.edtPhone).getText().toString())
                  )
                {
                    BankCardAddActivity.this.getView(R.id.btnSure).setEnabled(false);//确定按钮不可用
                }
                else
                {
                    BankCardAddActivity.this.getView(R.id.btnSure).setEnabled(true);//确定按钮可用
                }
            }
        };
        // Adding the watcher to the hidden name field is harmless, because its text is ignored
        // when the name is not required.
        this.getEditText(R.id.edtBankCardNumber).addTextChangedListener(textWatcherCheckInputReady);
        this.getEditText(R.id.edtBankCardName).addTextChangedListener(textWatcherCheckInputReady);
        this.getEditText(R.id.edtPhone).addTextChangedListener(textWatcherCheckInputReady);

        this.getView(R.id.btnSure).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Every validation, including the online calls, runs again on save, so edits made
                // after the code was sent are checked again before the code comparison.
                BankCardAddActivity.this.checkIsInvailInput(new Runnable1<String>() {
                    @Override
                    public void run(String text)
                    {
                        mBankName = text;
                        // A wrong or missing code shows a toast inside isVerifyCodeRight, and
                        // nothing is saved.
                        if(BankCardAddActivity.this.isVerifyCodeRight())
                        {
                            BankCardAddActivity.this.onSave();
                        }
                    }
                });
            }
        });

        // Loads only ID cards that passed identity verification; the result arrives through a
        // callback.
        TS115_IdentityVerificationEntity.DAO.getValidIdCardListAsync(mContext, new Runnable1<List<KeyValueEntity>>()
        {
            @Override
            public void run(@Nullable List<KeyValueEntity> list)
            {
                // Without at least one verified ID card, no bank card can be tied to an identity,
                // so the activity shows a message and closes.
                if(list == null || list.size() <=0)
                {
                    ToastEx.show(TextUtils.getString(R.string.p1498));
                    finish();
                }
                else
                {
                    //这边就先显示个默认的，供参考
                    mIdCardList = list;
                    // Shows the first entry as the default so the label matches what
                    // getCurrentSelectedIdCard will return.
                    getTextView(R.id.txvSelectPerson).setText(getCurrentSelectedIdCard().getValue());
                }
            }
        });
    }

    /**
     * The code returned by the server's verification-code call; it stays null until the first code
     * arrives.
     */
    private String mRandomCode;//API接口获得
    /**
     * Reads the card number and phone again at save time and pairs them with the validated bank
     * name and the selected ID card's key.
     */
    private void onSave()
    {
        String cardNumber =this.getTextView(R.id.edtBankCardNumber).getText().toString();
        String phone = this.getTextView(R.id.edtPhone).getText().toString();
        TS116_IdentityBankCardEntity entity = new TS116_IdentityBankCardEntity();
        // Each save creates a new random TID and marks the row as not deleted ("0").
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setTS115ID(getCurrentSelectedIdCard().getKey());
        entity.setBankCardNO(cardNumber);
        entity.setBankName(this.mBankName);
        entity.setBindPhoneNO(phone);
        // Configuration decides the path: the online path saves only on the server, while the
        // offline path stores the row locally and queues it for upload.
        if(CM01_LesseeCM.isCoinNeedOnline()) {
            this.onSave_online(entity);
        }else {
            this.onSave_offline(entity);
        }


    }

    private void onSave_Success()
    {
        ToastEx.show(TextUtils.getString(R.string.info_save_success));
        // Sets RESULT_OK before finish so the calling screen can tell that a card was added.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Stores the row first, then creates an upload task under a fresh task id naming the table and
     * the row's TID, and starts the upload service with that task id; success is reported without
     * waiting for the upload.
     */
    private void onSave_offline(TS116_IdentityBankCardEntity entity)
    {
        new TS116_IdentityBankCardEntity.DAO(mContext).save(entity);

        String uuid = RandomUtils.getRrandomUUID();
        SyncTaskManager.createUploadData(uuid,"TS116_IdentityBankCard",entity.getTID());
        SyncService.startUploadDataService(this.mContext, "BankCardInfo", uuid);
        onSave_Success();
    }

    /**
     * Sends the entity's fields to the server save action; the three card image fields are sent as
     * the entity holds them, and onSave does not set them.
     */
    private void onSave_online(TS116_IdentityBankCardEntity entity) {
        try {
            AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity> builder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>();
            builder.setActionName("Person.BankCardManage.BankCardSave")
                    .addRequestParams("TS115ID",entity.getTS115ID())
                    .addRequestParams("BankCardNO",entity.getBankCardNO())
                    .addRequestParams("BankName",entity.getBankName())
                    .addRequestParams("BindPhoneNO",entity.getBindPhoneNO())
                    .addRequestParams("BankCardZM", entity.getBankCardZM())
                    .addRequestParams("BankCardFM", entity.getBankCardFM())
                    .addRequestParams("BankCardSC", entity.getBankCardSC())
                    .setOnError(new AsyncGetInterface4.OnRequestErrorListener()
                    {
                        @Override
                        public void onRequestError(@NonNull Exception ex)
                        {
                            MessageUtils.showErrorMessageBox(BankCardAddActivity.this.mContext,TextUtils.getString(R.string.h1014), ex.getMessage(), false);
                        }
                    })
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity>()
                    {
                        @Override
                        public void onRequestSuccess(@NonNull AsyncEmptyEntity resultObj)
                        {
                            // The activity finishes only after the server confirms the save; on a
                            // request error the user stays on the screen with the data still
                            // entered.
                            BankCardAddActivity.this.onSave_Success();
                        }
                    })
                    .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class);
        }
        catch (Exception e)
        {
            LogEx.e(getClass().getSimpleName(), "save2server",e);
            MessageUtils.showErrorMessageBox(mContext,TextUtils.getString(R.string.h1014), e.getMessage(), false);
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast, so each failure
     * shows only one message; the runnable receives the bank name only after both online checks
     * pass.
     */
    private void checkIsInvailInput(final Runnable1<String> runnable)
    {
        //输入框为空
        final String cardNumber =this.getTextView(R.id.edtBankCardNumber).getText().toString();
        {
            // Each check reads the field's current text, so an empty or whitespace-only card
            // number is rejected before the Luhn check.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(cardNumber))
            {
                ToastEx.show(TextUtils.getString(R.string.p1627));
                return;
            }

            //Luhn校验规则验证卡号合法性
            boolean skipLuhnCheck = !TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getValueOnlyFromMainServer("DisableLUHNCheck"));
            if(!skipLuhnCheck && !LuhnUtil.checkString(cardNumber) )
            {
                ToastEx.show(TextUtils.getString(R.string.p1323));
                return;
            }

            //本地唯一性校验
            if(TS116_IdentityBankCardEntity.DAO.isHadTheSame(cardNumber))
            {
                ToastEx.show(TextUtils.getString(R.string.p1489));
                return;
            }

            // The name is required only when its input row is shown, which matches the visibility
            // rule in onCreate.
            if(CM01_LesseeCM.isNeedUserInputBankName()) {
                String cardName = getTextView(R.id.edtBankCardName).getText().toString();
                if (TextUtils.isEmptyOrOnlyWhiteSpace(cardName)) {
                    ToastEx.show(TextUtils.getString(R.string.p1234));
                    return;
                }
            }

            String phone = this.getTextView(R.id.edtPhone).getText().toString();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(phone))
            {
                ToastEx.show(TextUtils.getString(R.string.p1264));
                return;
            }

            //预留手机
            if(!CheckUtils.isMobilePhoneNumber(phone))
            {
                ToastEx.show(TextUtils.getString(R.string.p1317));
                return;
            }

            // When the user types the name, no online lookup is needed, so only the same-card
            // check runs and the typed name is passed on.
            if(CM01_LesseeCM.isNeedUserInputBankName())
            {
                this.resquestIsSameCardOnline(cardNumber, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(runnable != null)
                        {
                            runnable.run(String.valueOf(BankCardAddActivity.this.getTextView(R.id.edtBankCardName).getText()));
                        }
                    }
                });
            }
            else
            {
                //到服务器验证卡号合法性
                WebApi4AlipayBackCard.resquestValidateBankCardNumberOnline(this, this.getTextView(R.id.edtBankCardNumber).getText().toString(),
                                                                           new Runnable1<String>()
                                                                           {
                                                                               @Override
                                                                               public void run(final String bankName)
                                                                               {
                                                                                   // cardNumber was captured before the first request,
                                                                                   // so this check uses the same number even if the
                                                                                   // field changed meanwhile.
                                                                                   BankCardAddActivity.this.resquestIsSameCardOnline(cardNumber, new Runnable()
                                                                                   {
                                                                                       @Override
                                                                                       public void run()
                                                                                       {
                                                                                           if(runnable != null)
                                                                                           {
                                                                                               runnable.run(bankName);
                                                                                           }
                                                                                       }
                                                                                   });
                                                                               }
                                                                           });
            }
        }
    }

    /** 验证码对比: a code other than the one sent shows a toast. */
    private boolean isVerifyCodeRight()
    {
        // mRandomCode stays null until a code arrives, and String.equals returns false for a null
        // argument, so the check fails until a code has been fetched.
        if(!TextUtils.valueOfNoNull(this.getTextView(R.id.edtVerifyCode).getText()).equals(mRandomCode))
        {
            ToastEx.show(TextUtils.getString(R.string.p1647));
            return false;
        }
        return true;
    }
    /**
     * Requires a matching code first, then runs the four-element identity and card check with the
     * selected ID card's key and value, and saves only on a match.
     */
    private void resquestBankInfoIsMatch()
    {
        if(!isVerifyCodeRight())
        {
            return;
        }

        {
            final String cardNumber =this.getTextView(R.id.edtBankCardNumber).getText().toString();
            String phone = this.getTextView(R.id.edtPhone).getText().toString();

            resquestBankInfoIsMatch(getCurrentSelectedIdCard().getKey()
                                   ,getCurrentSelectedIdCard().getValue()
                                   , cardNumber, phone, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            BankCardAddActivity.this.onSave();
                        }
                    });
        }
    }


    /**
     * Luhn checksum helpers for bank card numbers.
     */
    public static class LuhnUtil
    {
        /**
         * Accepts 8 to 19 digits only; for example, the 11-digit "79927398713" sums to 70, and 70
         * % 10 is 0, so it passes.
         */
        public static boolean checkString(String ccNumber)
        {
            if(ccNumber==null)return false;//卡号为8-19位数字
            if(!ccNumber.matches("^\\d{8,19}$"))return false;
            int sum = sum(ccNumber);
            return sum % 10 == 0;
        }
        /**
         * 求出卡号的Luhn校验码
         */
        public static int computeCheckDigit(String ccNumber) {
            // Takes the number without its check digit, so the allowed length is 7 to 18 digits,
            // one less than checkString allows.
            if(ccNumber==null) {
                throw new IllegalArgumentException();
            }
            if(!ccNumber.matches("^\\d{7,18}$")) {
                throw new IllegalArgumentException();
            }
            // Appending "0" puts the unknown digit at the rightmost, undoubled position; for
            // "7992739871", sum("79927398710") is 67, and (10-7)%10 gives 3; the outer %10 turns a
            // result of 10 into 0.
            return (10-sum(ccNumber+"0")%10)%10;
        }
        /**
         * Walks from the rightmost digit; i=0 is that digit.
         */
        private static int sum(String ccNumber) {
            char digitchars[] = ccNumber.toCharArray();
            int sum = 0;
            for (int i = 0,len = digitchars.length,digit;i<len;i++) {
                digit = ((int) digitchars[len-i-1])-'0';
                // Doubles every second digit counted from the right.
                if((i+1)%2==0){//双数位
                    digit*=2;
                }
                // Adds the digits of a doubled value; 8*2=16 adds 1+6=7, while values below 10 add
                // as they are.
                sum += digit/10+digit%10;
            }
            return sum;
        }
    }

    //调用阿里云银行卡四要素接口进行校验
    private void resquestBankInfoIsMatch(String idCardNumber, String idCardName, String cardNumber, String phone, final Runnable onSuccessRunnable)
    {
        // Runs the four-element check off the main thread and calls onSuccessRunnable only when
        // the service reports a match.
        new ParallelAsyncTask<Void, Void, Boolean>()
        {
            // Gson-style mapping of the response envelope; showapi_res_code 0 means the call
            // itself succeeded.
            class ReturnVerifyCodeInfo{
                public int showapi_res_code;
                public String showapi_res_error;
                public ReturnVerifyCodeBody showapi_res_body;
            }
            // The body fields: ret_code 0 means a result was produced, and code gives the match
            // outcome.
            class ReturnVerifyCodeBody{
                int ret_code;
                int code;
                Object belong;
                String msg;
                String error;
            }

            // Builds baseUrl + searchPath + "?" + params; for example, acct_name "A B" becomes
            // acct_name=A%20B through Uri.encode. A HashMap does not keep insertion order, so the
            // parameter order is not fixed.
            private String buildUrl(String baseUrl, String searchPath, Map<String, String> params) throws UnsupportedEncodingException {
                StringBuilder url = new StringBuilder();
                url.append(baseUrl);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(searchPath)) {
                    url.append(searchPath);
                }
                if (null != params) {
                    StringBuilder param = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (param.length() > 0) {
                            param.append("&");
                        }
                        // An entry with a blank key but a value is written as the raw value,
                        // without encoding.
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(entry.getKey()) && !TextUtils.isEmptyOrOnlyWhiteSpace(entry.getValue())) {
                            param.append(entry.getValue());
                        }

                        // An entry with a blank value is written as the bare key, without "=".
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entry.getKey())) {
                            param.append(entry.getKey());
                            if (!TextUtils.isEmptyOrOnlyWhiteSpace(entry.getValue())) {
                                param.append("=");
                                param.append(Uri.encode(entry.getValue()));
                            }
                        }
                    }
                    // The "?" is added only when at least one parameter produced text.
                    if (param.length() > 0) {
                        url.append("?");
                        url.append(param);
                    }
                }
                return url.toString();
            }

            @Override
            protected Boolean doInBackground(Void... voids)
            {
                String url=null;
                String json=null;
                try
                {
                    // The service matches holder name, card number, ID number and phone together;
                    // idCardName is the selected entry's display value.
                    Map<String,String> paramsMap = new HashMap<>();
                    paramsMap.put("acct_name", idCardName);
                    paramsMap.put("acct_pan", cardNumber);
                    paramsMap.put("cert_id",idCardNumber);
                    paramsMap.put("cert_type","01");
                    paramsMap.put("needBelongArea","false");
                    paramsMap.put("phone_num",phone);
                    url = buildUrl(/*baseUrl*/"https://ali-bankcard4.showapi.com"
                                  ,/*searchPath*/"/bank4"
                                  ,/*params*/paramsMap
                                  );
                    final String appCode = "YOUR_APPCODE";
                    // Sends a GET with an "APPCODE "-prefixed Authorization header and decodes the
                    // response body as UTF-8.
                    byte[] responseBodyBytes = NetUtils.get(url,new String[][]{{"Authorization","APPCODE " + appCode}});
                    json = new String(responseBodyBytes, "UTF-8");
                    ReturnVerifyCodeInfo info = JsonUtils.fromJson(json, ReturnVerifyCodeInfo.class);
                    // Only a successful envelope with ret_code 0 reaches the switch; any other
                    // response falls through to the failure log and returns false.
                    if(info != null && info.showapi_res_code==0 ){
                        ReturnVerifyCodeBody returnVerifyCodeBody = info.showapi_res_body;
                        if( returnVerifyCodeBody != null && returnVerifyCodeBody.ret_code == 0){
                            String errorInfo;
                            // Code 0 is the only success; each other listed code maps to a message
                            // shown to the user, and unlisted codes give null.
                            switch (returnVerifyCodeBody.code)
                            {
                                case 0:
                                {
                                    return true;
                                }
                                case 82: errorInfo = "身份证号码有误"; break;
                                case 84: errorInfo = "手机号码不合法"; break;
                                case 83: errorInfo = "银行卡号码有误"; break;
                                case 86: errorInfo = "持卡人信息有误"; break;
                                case 5:  errorInfo = "持卡人认证失败"; break;
                                case 40: errorInfo = "发卡方不支持的交易"; break;
                                case 4:  errorInfo = "此卡被没收,请于发卡方联系"; break;
                                case 15: errorInfo = "此卡无对应发卡方"; break;
                                case 14: errorInfo = "无效卡号"; break;
                                case 34: errorInfo = "作弊卡,吞卡"; break;
                                case 54: errorInfo = "该卡已过期"; break;
                                case 43: errorInfo = "此卡被没收"; break;
                                case 57: errorInfo = "发卡方不允许此交易"; break;
                                case 21: errorInfo = "该卡未初始化或睡眠卡"; break;
                                case 62: errorInfo = "受限制的卡"; break;
                                case 75: errorInfo = "密码错误次数超限"; break;
                                case 96: errorInfo = "交易失败请重试"; break;
                                case 87: errorInfo = "未开通无卡支付"; break;
                                case 41: errorInfo = "此卡已经挂失"; break;
                                default: errorInfo = null; break;
                            }
                            ToastEx.show(errorInfo);
                            LogEx.w(BankCardAddActivity.this.mContext.getClass().getSimpleName(),"resquestAliValidateAndCacheCardInfo" ,"银行卡四要素验证失败", "errorInfo=",errorInfo);
                        }
                    }
                    // Also reached after a mismatch toast, so every failed check logs the URL and
                    // raw JSON.
                    LogEx.w(BankCardAddActivity.this.mContext.getClass().getSimpleName(),"resquestAliValidateAndCacheCardInfo" ,"银行卡四要素验证失败", "URL=",url,"返回JSON=",json);
                }
                catch (final Exception ex)
                {
                    LogEx.w(BankCardAddActivity.this.mContext.getClass().getSimpleName(),"resquestAliValidateAndCacheCardInfo" ,"银行卡四要素出现未知异常", "URL=",url,"返回JSON=",json, ex.getMessage());
                    // Known network exceptions get the handler's own message; any other exception
                    // gets a generic toast.
                    if (!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder()
                     {
                         @Override
                         public void onHandledKnownNetworkException(Exception ex, CharSequence title, CharSequence msg)
                         {
                            LogEx.d(BankCardAddActivity.this.mContext.getClass().getSimpleName(),"resquestAliValidateAndCacheCardInfo" ,"银行卡四要素出现未知异常", "title=",title,"msg=",msg);
                            ToastEx.show(msg);
                         }
                     }, ex))
                     {
                        ToastEx.show("银行卡四要素出现未知异常");
                     }
                }
                // Every path except code 0 ends here, so success depends on the exact response
                // shape.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A null or false result does nothing; the chain stops after the messages already
                // shown.
                if(result != null && result)
                {
                    onSuccessRunnable.run();
                }
            }
        }.execute();
    }

    /**
     * Asks the server whether the card number is acceptable for binding; runnable runs only on
     * success, and an error shows the exception message and ends the chain.
     */
    private void resquestIsSameCardOnline(String cardNumber, final Runnable runnable)
    {
        AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncBaseEntity> builder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>();
        builder.setActionName("JML.CoinV2.BankCardNOVerification")
                .addRequestParams("BankCardNO",cardNumber)
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener()
                {
                    @Override
                    public void onRequestError(@NonNull Exception ex)
                    {
                        MessageUtils.showOkMessageBox(BankCardAddActivity.this.mContext,"",ex.getMessage());
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncBaseEntity>()
                {
                    @Override
                    public void onRequestSuccess(@NonNull AsyncBaseEntity resultObj)
                    {
                        runnable.run();
                    }
                })
                .requestAsyncWithDialog(this.mContext, AsyncBaseEntity.class);
    }

    /**
     * Response type for the code request: the outer object carries the error state and Message,
     * and its Data is another InnerResponseObj holding Code.
     */
    public static class InnerResponseObj extends AsyncBaseEntity<InnerResponseObj>
    {
        public String Code;
    }

    private void resquestVerifyCodeOnline(final Runnable1<String> onSuccessRunnable)
    {
        // The phone is read when the request is built, so the code goes to the number entered at
        // that moment.
        String phone = getTextView(R.id.edtPhone).getText().toString();
        AsyncGetInterface<InnerResponseObj> asyncHelper = new AsyncGetInterface<InnerResponseObj>(mContext,
                "BaseData.Pay.VerifyCode", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseObj>()
        {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseObj outerResult)
            {
                // A null result is treated as a network failure; a server-reported error shows its
                // Message; only a clean result passes Data.Code on.
                if (outerResult == null)
                {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                }
                else if (outerResult.isResultHadError())
                {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), outerResult.Message);
                }
                else
                {
                    InnerResponseObj innerResult = outerResult.Data;
                    onSuccessRunnable.run(innerResult.Code);
                }
            }
        }, InnerResponseObj.class).addRequestParams("phone", phone);

        // The request starts only here, after the phone parameter has been added.
        asyncHelper.execute();
    }

}
