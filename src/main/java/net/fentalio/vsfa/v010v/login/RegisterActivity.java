/*
 * Shows the registration screen. Both header buttons are wrapped in OnNoRepeatClickListener and
 * routed to onClick. The left button goes back. The right button, labelled Register, shows the
 * registration-success message and then closes the screen the same way.
 */
package net.fentalio.vsfa.v010v.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class RegisterActivity extends VSfaBaseActivity implements android.view.View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // The wrapper passes clicks to this activity's onClick. The same wrapping is used for both
        // buttons, which onClick then tells apart by view ID.
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_Register);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_user_register);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            this.onBackPressed();
        }
        else if (id == R.id.btnRight){
            //注册成功
            ToastEx.show(R.string.info_register_success);
            this.onBackPressed();
        }
    }
}
