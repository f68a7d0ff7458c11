/*
 * Lets the user change the pay password: it reads three fields, checks them in a fixed order and
 * shows a toast for the first check that fails. When all checks pass it sends the old and new
 * passwords to a server action. The activity is its own completion listener, so
 * onAsyncGetInterfaceCompleted maps the result to a message and decides whether to close.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v109v.jmlb.entity.ResponseBaseEntity;

public class ChangePayPasswordActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseBaseEntity> {

    /**
     * Action name sent to AsyncGetInterface, not a full address.
     */
    private static final String url = "JML.Coin.SetPassword";

    private EditText jmlcoin_input_oldPassword;
    private EditText jmlcoin_input_newPassword;
    private EditText jmlcoin_input_confirmPassword;

    private String oldPassword;
    private String password;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pay_password);

        jmlcoin_input_oldPassword = (EditText) findViewById(R.id.jmlcoin_input_oldPassword);
        jmlcoin_input_newPassword = (EditText) findViewById(R.id.jmlcoin_input_newPassword);
        jmlcoin_input_confirmPassword = (EditText) findViewById(R.id.jmlcoin_input_confirmPassword);

        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getButton(R.id.btnRight).setText(R.string.label_sure);
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_changePayPassword_title);
    }

    /**
     * 修改密码
     */
    private void changePassword() {

        // All three inputs are trimmed, so "  123456 " counts as six characters.
        oldPassword = jmlcoin_input_oldPassword.getText().toString().trim();
        password = jmlcoin_input_newPassword.getText().toString().trim();
        String confirmPassword = jmlcoin_input_confirmPassword.getText().toString().trim();
        // The network check comes first, so an offline user sees the no-network toast even when
        // the fields are empty.
        if (!NetUtils.checkNetworkIsAvailable(this)) {
            ToastEx.show(R.string.info_NoNetAvailable);
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(oldPassword)) {

            ToastEx.show(R.string.jmlcoin_changePayPassword_Null);
        } else if (oldPassword.length() < 6) {
            ToastEx.show(TextUtils.getString(R.string.p1124));
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(password)) {
            ToastEx.show(R.string.jmlcoin_changePayPassword_Null);
        } else if (password.length() < 6) {
            ToastEx.show(TextUtils.getString(R.string.p1312));
        } else if (password.equalsIgnoreCase(oldPassword)) {
            ToastEx.show(TextUtils.getString(R.string.p1311));
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(confirmPassword)) {
            ToastEx.show(R.string.jmlcoin_changePayPassword_Null);
        } else if (!password.equals(confirmPassword)) {
            ToastEx.show(R.string.jmlcoin_changePayPassword_notEquals);
        } else {
            AsyncGetInterface asyncGetInterface = new AsyncGetInterface<ResponseBaseEntity>(this, url, this, ResponseBaseEntity.class);
            // confirmPassword is sent as Password; it is known to equal password once the checks
            // pass.
            asyncGetInterface.addRequestParams("OldPassword", oldPassword).addRequestParams("Password", confirmPassword)
                    .setDialogMessage("验证中...").execute();
        }
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ResponseBaseEntity responseBaseEntity) throws Exception {
        // A null response shows a network error and keeps the screen open. No error closes the
        // screen with a success toast. Code 403 shows a message box and keeps the screen for
        // another try. Code 500 shows a toast and closes. Any other code shows the server's
        // Message.
        if (responseBaseEntity == null) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
        } else if (!responseBaseEntity.isResultHadError()) {
            ToastEx.show(TextUtils.getString(R.string.info_updatepw_success));
            finish();
        } else if (responseBaseEntity.ResultCode == 403) {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), TextUtils.getString(R.string.h1177));
        } else if (responseBaseEntity.ResultCode == 500) {
            ToastEx.show(TextUtils.getString(R.string.p1163));
            finish();
        } else {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), responseBaseEntity.Message);
        }
    }
}
