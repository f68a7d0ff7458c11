/*
 * Lets a user change their login password, either through a web page or through this native form,
 * depending on a server flag read in start. The native form checks the inputs locally, hashes both
 * passwords with MD5, and posts them with the account and company code through InnerAsyncTask.
 * That task's onPreExecute shows a progress dialog that onPostExecute dismisses. In
 * strong-password mode, a text watcher on the new-password field colours the rule labels as the
 * user types, and a successful change records the new hash in config. Failures surface either as
 * exceptions captured into title and msg or as numeric server codes mapped to messages.
 */
package net.fentalio.vsfa.v030v.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;

/**
 * 修改密码的界面
 */
public class ChangePasswordActivity extends VSfaBaseActivity implements View.OnClickListener
{
    /**
     * Intent extra key under which start passes the account name that updatePW reads back as
     * AccountName.
     */
    private static final String EXTRA_KEY_STR_USER_NAME = "userName";

    /**
     * Both branches start from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
     * added, as Android requires outside an Activity.
     */
    public static void start(String userName){
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableChangePasswordWithH5")){
            Intent intent = new Intent(VSfaApplication.getInstance(), WebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("是否启用H5容器模式", true);
            // The query carries the trimmed, URL-encoded company code and the encoded user name;
            // e.g. code " ab " and user "li si" give DomainCode=ab&AccountName=li%20si.
            intent.putExtra("url", String.format("%s?DomainCode=%s&AccountName=%s",
                    VSfaConfig.getServerConfig().getChangePasswordH5URL(),
                    Uri.encode(VSfaConfig.getServerConfig().getCompanyCode().trim()),
                    Uri.encode(userName)));
            VSfaApplication.getInstance().startActivity(intent);
        }else{
            Intent intent = new Intent(VSfaApplication.getInstance(), ChangePasswordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_KEY_STR_USER_NAME, userName);
            VSfaApplication.getInstance().startActivity(intent);
        }
    }

	/**
	 * Form fields bound in onCreate and read by updatePW.
	 */
	EditText ed_oldpw, ed_newpw, ed_newpwagain;
	TextView tv_submitPw;

	@Override
    public void onClick(View v)
    {
		// Back closes the screen; the submit view runs the local checks and then the request.
		switch (v.getId())
		{
		case R.id.btnLeft:
			onBackPressed();
			break;
		case R.id.tv_submitpw:
			// 提交修改按钮
			updatePW();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		// 返回按钮
		findViewById(R.id.btnLeft).setOnClickListener(
				new OnNoRepeatClickListener(this));
		// 标题
		((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_change_psw);
		// 原密码输入框
        ed_oldpw = (EditText) findViewById(R.id.ed_old);
		// 新密码输入框
		ed_newpw = (EditText) findViewById(R.id.ed_newpw);
		// 重复输入新密码框
		ed_newpwagain = (EditText) findViewById(R.id.ed_newpwagin);
		// 提交修改按钮
		(tv_submitPw = (TextView) findViewById(R.id.tv_submitpw)).setOnClickListener(
				new OnNoRepeatClickListener(this));

        // The rule panel is shown and the watcher added only in strong-password mode.
        if(CM01_LesseeCM.isEnableStrongPswMode()){
            getView(R.id.layoutDetail).setVisibility(View.VISIBLE);
            // Rule labels are found by tag within the panel, so the layout's tags must match these
            // strings exactly.
            TextView txv组合 = getView(R.id.layoutDetail).findViewWithTag("组合");
            TextView txv大写 = getView(R.id.layoutDetail).findViewWithTag("大写");
            TextView txv小写 = getView(R.id.layoutDetail).findViewWithTag("小写");
            TextView txv数字 = getView(R.id.layoutDetail).findViewWithTag("数字");
            TextView txv特殊 = getView(R.id.layoutDetail).findViewWithTag("特殊");
            TextView txv长度 = getView(R.id.layoutDetail).findViewWithTag("长度");
            // The length label is filled from the configured minimum length.
            txv长度.setText(String.format(TextUtils.getString(R.string.z1112), CM01_LesseeCM.isEnableStrongPswMode_getPswLength()));
            ed_newpw.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    boolean is大写 = false, is小写 = false, is数字 = false, is特殊 = false;
                    for (int i = 0; i < s.length(); i++)
                    {
                        char c = s.charAt(i);
                        // Only printable ASCII, 0x20 to 0x7E, counts toward a character type;
                        // other characters are skipped here but still count in s.length() for the
                        // length rule below.
                        if(c < 0x20 || c > 0x7E){
                            continue;//必须是指定范围内的有效字符
                        }

                        // Each character sets exactly one flag; any printable character that is
                        // not a letter or digit, including space, counts as special.
                        if (Character.isUpperCase(c))      is大写 = true;
                        else if (Character.isLowerCase(c)) is小写 = true;
                        else if (Character.isDigit(c))     is数字 = true;
                        else                               is特殊 = true;
                    }

                    // Each type label takes the pressed-primary colour when that type is present
                    // and the pressed-warning colour when it is absent.
                    txv大写.setTextColor(ResourceUtils.getColor(is大写 ? R.color.primary_button_bg_color_pressed : R.color.warning_button_bg_color_pressed));
                    txv小写.setTextColor(ResourceUtils.getColor(is小写 ? R.color.primary_button_bg_color_pressed : R.color.warning_button_bg_color_pressed));
                    txv数字.setTextColor(ResourceUtils.getColor(is数字 ? R.color.primary_button_bg_color_pressed : R.color.warning_button_bg_color_pressed));
                    txv特殊.setTextColor(ResourceUtils.getColor(is特殊 ? R.color.primary_button_bg_color_pressed : R.color.warning_button_bg_color_pressed));
                    int count = 0;
                    if(is大写)count++;
                    if(is小写)count++;
                    if(is数字)count++;
                    if(is特殊)count++;
                    // E.g. with a required type count of 3, "abc12" sets only lower and digit, so
                    // count is 2 and the combination label shows the warning colour.
                    txv组合.setTextColor(ResourceUtils.getColor(count >= CM01_LesseeCM.isEnableStrongPswMode_getTypeCount() ? R.color.primary_button_bg_color_pressed : R.color.warning_button_bg_color_pressed));
                    txv长度.setTextColor(ResourceUtils.getColor(s.length() >= CM01_LesseeCM.isEnableStrongPswMode_getPswLength() ? R.color.primary_button_bg_color_pressed : R.color.warning_button_bg_color_pressed));

                    // Once enough types are present, the missing ones are greyed instead of
                    // warned, as they are no longer needed; e.g. with 2 required, "abc12" greys
                    // the upper and special labels.
                    if(count >= CM01_LesseeCM.isEnableStrongPswMode_getTypeCount()){
                        if(!is大写)txv大写.setTextColor(ResourceUtils.getColor(R.color.secondary_text));
                        if(!is小写)txv小写.setTextColor(ResourceUtils.getColor(R.color.secondary_text));
                        if(!is数字)txv数字.setTextColor(ResourceUtils.getColor(R.color.secondary_text));
                        if(!is特殊)txv特殊.setTextColor(ResourceUtils.getColor(R.color.secondary_text));
                    }
                }
            });
        }
	}

	/***
	 * 提交修改后的密码
	 */
	private void updatePW()
	{
        // Inputs are trimmed, so leading or trailing spaces never reach the comparisons or the
        // hash.
        String str_oldpw = ed_oldpw.getText().toString().trim();
        String str_newpw = ed_newpw.getText().toString().trim();
        String str_newpwagin = ed_newpwagain.getText().toString().trim();

        // Checks run in this order and stop at the first failure, each with its own toast.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(str_oldpw)) {
            ToastEx.show(R.string.info_oldPwcannotnull);
            return;
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(str_newpw)) {
            ToastEx.show(R.string.info_newpasswordcanotnull);
            return;
		}

        // The strong-password rule test runs on the repeated entry; once the equality check below
        // passes, that is also the new password.
        if(CM01_LesseeCM.isEnableStrongPswMode_isInvalid(str_newpwagin)){
            ToastEx.show(TextUtils.getString(R.string.p1310));
            return;
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(str_newpwagin))
        {
            ToastEx.show(R.string.info_newpwagaincanotnull);
            return;
        }
		if (!str_newpw.equals(str_newpwagin))
		{
            ToastEx.show(R.string.info_twonewpwnotsame);
            return;
		}
		if (str_newpw.equals(str_oldpw))
		{
            ToastEx.show(R.string.label_newandoldsame);
            return;
		}
        // A six-character minimum applies in every mode, alongside any strong-mode length.
        if (str_newpw.length() < 6)
        {
            ToastEx.show(R.string.label_newminlength);
            return;
        }

		// No request is sent without a network; a dialog explains why instead.
		if (!NetUtils.checkNetworkIsAvailable(mContext)){
			MessageUtils.showOkMessageBox(mContext, R.string.title_warning, R.string.info_NoNetAvailable);
			return;
		}
        try
        {
            RequestObj requestObj = new RequestObj();
            // The account name comes from the start intent's extra, and both passwords are sent as
            // MD5 hashes of the trimmed text.
            requestObj.AccountName = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_USER_NAME);
            requestObj.DomainCode = VSfaConfig.getServerConfig().getCompanyCode();
            requestObj.NewPassword = Utils.computeMd5(str_newpw);
            requestObj.OldPassword = Utils.computeMd5(str_oldpw);

            // The URL comes from the server configuration; exceptions while building the request
            // or starting the task are logged and toasted.
            new InnerAsyncTask(VSfaConfig.getServerConfig().getChangePasswordURL().toString()).execute(requestObj);
        } catch (Exception e)
        {
            LogEx.e("testConnect", e);
            ToastEx.showLong(e.getMessage());
        }
    }

    /**
     * Empty override, so the inherited timeout-check behaviour does not run for this screen.
     */
    @Override
    protected void checkLoginSessionIsTimeOut() { }

    /**
     * Request body for the change-password call, filled in updatePW.
     */
    static class RequestObj
    {
        public String AccountName;
        public String OldPassword;
        public String NewPassword;
        public String DomainCode;
    }

    /**
     * Server reply: onPostExecute treats ErrorCode 0 as success and passes other values to
     * showChangePwdResultToast.
     */
    static class ResponseObj
    {
        public int ErrorCode;
        public String ErrorInfo;
    }

    /***
	 * 调用修改密码接口的异步任务
	 */
	class InnerAsyncTask extends ParallelAsyncTask<RequestObj, Void, ResponseObj> implements
			NetUtils.OnHandledKnownNetworkExceptionHanlder
	{

        /**
         * Target URL, fixed at construction.
         */
        private final String murl;
        public InnerAsyncTask(String url) {
            murl = url;
        }

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so the task must run through
         * execute for the dismiss to find it.
         */
        private ProgressDialog waitingProgress;
        /**
         * Hashed new password copied from the request, kept so onPostExecute can store it on
         * success.
         */
        private String mNewPassword;
        /**
         * Written during doInBackground by onHandledKnownNetworkException and read in
         * onPostExecute, where a non-null msg or title takes precedence over the reply.
         */
        CharSequence title = null;
        CharSequence msg = null;

        @Override
        protected ResponseObj doInBackground(RequestObj... params)
        {
            try {
                RequestObj fristObj = params[0]; // 传递进来的数组中获取第一个
                mNewPassword = fristObj.NewPassword;
                // Only the first request object is used; on an exception the method falls through
                // and returns null.
                return NetUtils.postWithObjByJson(murl, fristObj, ResponseObj.class,false);
            } catch (Exception e) {
                // If the helper does not handle the exception, a generic title with no message is
                // recorded, so onPostExecute shows it as a long toast.
                if (!NetUtils.handleAllKnownException(this, e)) {
                    onHandledKnownNetworkException(e, TextUtils.getString(R.string.info_TestUnkonwExeption), null);
                }
            }
            return null;
        }
		@Override
		public void onHandledKnownNetworkException(Exception e, CharSequence title, CharSequence msg)
		{
			this.title = title;
			this.msg = msg;
		}

		@Override
		protected void onPostExecute(ResponseObj result) {
			waitingProgress.dismiss();
			// Success needs both a parsed reply and ErrorCode 0.
			if (result != null && result.ErrorCode == 0) // 修改成功
			{
                //启用强密码模式时，标记本设备已经被用户录入过复杂密码了
                if(CM01_LesseeCM.isEnableStrongPswMode()){
                    // The stored value is the MD5 hash, because NewPassword was hashed in
                    // updatePW.
                    VSfaConfig.setIsStrongPsw(mNewPassword);
                }
                ToastEx.show(R.string.info_updatepw_success);
                // The screen closes only on success; on failure the form stays open for another
                // try.
                finish(); // Activity关闭功能
			} else {
			    // Failure order: a dialog when a message text was captured, a long toast for a
			    // title alone, a generic error when no reply arrived, otherwise the message for
			    // the server code.
			    if(msg != null) {
                    MessageUtils.showOkMessageBox(mContext, title, msg);
                } else if(title != null){
                    ToastEx.showLong(title);
                } else if(result == null) {
                    ToastEx.show(R.string.label_updatepw_error);
                } else {
                    showChangePwdResultToast(result.ErrorCode);
                }
			}
		}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate, non-cancelable dialog with an empty title, shown until the reply is
            // handled.
            waitingProgress = ProgressDialog.show(mContext, "",
                    getString(R.string.info_TestConnectService), true, false);
        }

        //修改密码返回的code错误码处理
        public void showChangePwdResultToast(int errorCode) {
            String toastMessage = null;
            // Codes 1 to 9 and 500 have specific strings; any other code, e.g. 42, falls to the
            // generic message.
            switch (errorCode){
                case 1:
                    toastMessage = getString(R.string.info_PleaseEnterTheOldPassword);
                    break;
                case 2:
                    toastMessage = getString(R.string.info_PleaseEnterTheNewPassword);
                    break;
                case 3:
                    toastMessage = getString(R.string.info_InvalidCompanyCode);
                    break;
                case 4:
                    toastMessage = getString(R.string.info_CompanyCodeDoesNotExist);
                    break;
                case 5:
                    toastMessage = getString(R.string.info_InvalidAccountValue);
                    break;
                case 6:
                    toastMessage = getString(R.string.info_InvalidAccount);
                    break;
                case 7:
                    toastMessage = getString(R.string.info_AccountIsNotAvailable);
                    break;
                case 8:
                    toastMessage = getString(R.string.info_AccountIslocked);
                    break;
                case 9:
                    toastMessage = getString(R.string.info_PasswordMistake);
                    break;
                case 500:
                    toastMessage = getString(R.string.info_ServerError);
                    break;
                default:
                    toastMessage = getString(R.string.info_Situation);
                    break;
            }
            ToastEx.show(toastMessage);
        }
    }
}
