/*
 * Reuses the base sign review screen, changing only its title to departure sign-in after base
 * setup.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.os.Bundle;

import net.fentalio.vsfa.R;

public class DepartSignInReviewActivity extends ArrivedSignReviewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txvTitle.setText(R.string.title_departSignIn);
    }
}
