package net.fentalio.vsfa.v010v.login;

import android.text.Editable;
import android.text.TextWatcher;

import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * Fills the activity's host and port fields from the text being typed. When the text is the one
 * preset word, compared ignoring case, it writes the configured default host and port. Any other
 * text, including an empty one, writes a fixed host with port 443, so the fields are overwritten
 * after every edit.
 */
class HostPresetWatcher implements TextWatcher {
    final ServerSettingActivity activity;

    HostPresetWatcher(ServerSettingActivity servierSettingActivity){activity=servierSettingActivity;}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if("weiquan".equalsIgnoreCase(s.toString())){
            activity.edtHostIP.setText(VSfaConfig.getServerConfig().getDefaultServerHostIP());
            activity.edtHostPort.setText(String.valueOf(VSfaConfig.getServerConfig().getDefaultServerHostPort()));
        }else{
            activity.edtHostIP.setText("dealers.example");
            activity.edtHostPort.setText("443");
        }
    }
}
