/*
 * Sign-out variant of the review screen: it changes the labels, and its right button opens the
 * sign-out list.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Intent;
import android.os.Bundle;

import net.fentalio.vsfa.R;

public class SignOutReViewActivity extends SignInReViewActivity {
    @Override
    public void onButtonRightClick() {
        // The review is finished so that going back from the list does not return to it.
        startActivity(new Intent(this, SignOutListActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txvTitle.setText(R.string.title_attendanceSignOut);
        btnRight.setText(R.string.label_SignOutList);
    }
}
