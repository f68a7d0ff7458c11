/*
 * Collects the old, new and confirmation pay passwords from three text fields, checks them on the
 * device, and sends the old and new values to the server through AsyncGetInterface. onCreate wires
 * the right header button to changePassword. changePassword stores the trimmed values in the
 * oldPassword and password fields, and getRequestBody then reads them, so the request can only be
 * built after validation has run. The server's answer comes back in onAsyncGetInterfaceCompleted,
 * which closes the screen on success or on code 500 and leaves it open otherwise.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v109v.jmlb.entity.ChangePayPasswordRequest;
import net.fentalio.vsfa.v109v.jmlb.entity.ResponseBaseEntity;

public class ChangePayPasswordActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseBaseEntity> {

    private final static String url = "JML.Coin.SetPassword";
    private EditText jmlcoin_input_oldPassword;
    private EditText jmlcoin_input_newPassword;
    private EditText jmlcoin_input_confirmPassword;
    /**
     * Written by changePassword and read by getRequestBody; they hold the trimmed input of the
     * last submit attempt.
     */
    private String oldPassword;
    private String password;

    /**
     * Checks run in a fixed order and the first failure shows a toast and stops. Trimming means "
     * 123456 " counts as six characters. Old "abcdef" with new "ABCDEF" is rejected because that
     * comparison ignores case, while the confirmation must match the new password exactly, case
     * included.
     */
    private void changePassword() {
        oldPassword = jmlcoin_input_oldPassword.getText().toString().trim();
        password = jmlcoin_input_newPassword.getText().toString().trim();
        String confirmPassword = jmlcoin_input_confirmPassword.getText().toString().trim();
        // The network is checked before any field, so with no connection only the network message
        // appears.
        if (!NetUtils.checkNetworkIsAvailable(this)) {
            ToastEx.show(R.string.info_NoNetAvailable);
            return;
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(oldPassword)) {
            ToastEx.show(R.string.jmlcoin_changePayPassword_Null);
            return;
        } else if (oldPassword.length() < 6) {
            ToastEx.show("原密码少于6位，请重新输入");
            return;
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(password)) {
            ToastEx.show(R.string.jmlcoin_changePayPassword_Null);
            return;
        } else if (password.length() < 6) {
            ToastEx.show("新密码少于6位，请重新输入");
            return;
        } else if (password.equalsIgnoreCase(oldPassword)) {
            ToastEx.show("新密码不能与原密码一样，请重新输入");
            return;
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(confirmPassword)) {
            ToastEx.show(R.string.jmlcoin_changePayPassword_Null);
            return;
        } else if (!password.equals(confirmPassword)) {
            ToastEx.show(R.string.jmlcoin_changePayPassword_notEquals);
            return;
        }
        // This activity is both the context and the completion listener, so the server's result
        // arrives in onAsyncGetInterfaceCompleted.
        AsyncGetInterface<ResponseBaseEntity> agi = new AsyncGetInterface<>(this, url, getRequestBody(), this, ResponseBaseEntity.class);
        agi.setDialogMessage("验证中...");
        agi.execute();
    }

    /**
     * Identity values come from the login entity of the application singleton; the password pair
     * comes from the fields set in changePassword.
     */
    private ChangePayPasswordRequest getRequestBody() {
        ChangePayPasswordRequest request = new ChangePayPasswordRequest();
        request.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        request.setDomainID(VSfaApplication.getInstance().getLoginEntity().getDomainID());
        request.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());

        ChangePayPasswordRequest.ParametersBean parametersBean = new ChangePayPasswordRequest.ParametersBean();
        parametersBean.setOldPassword(oldPassword);
        parametersBean.setPassword(password);
        request.setParameters(parametersBean);
        return request;
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ResponseBaseEntity response) throws Exception {
        // A null response means nothing usable came back; the screen stays open so the user can
        // retry.
        if (response == null) {
            ToastEx.makeTextAndShowLong("网络异常没有获取到相关信息请稍后重试");
            return;
        }
        if (response.ResultCode == 0) {
            ToastEx.show("修改密码成功");
            finish();
        } else if (response.ResultCode == 403) {
            MessageUtils.showOkMessageBox(this, "信息", "原密码错误");
        } else if (response.ResultCode == 500) {
            ToastEx.show("处理失败");
            finish();
        } else if (response.ResultCode >= 100) {
            MessageUtils.showOkMessageBox(this, "信息", response.Message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pay_password);

        jmlcoin_input_oldPassword = findViewById(R.id.jmlcoin_input_oldPassword);
        jmlcoin_input_newPassword = findViewById(R.id.jmlcoin_input_newPassword);
        jmlcoin_input_confirmPassword = findViewById(R.id.jmlcoin_input_confirmPassword);
        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getButton(R.id.btnRight).setText(R.string.jmlcoin_apply_exchange_confirm);
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_changePayPassword_title);
    }

}
