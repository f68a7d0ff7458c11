/*
 * Shows one saved sign-in, found by the "TID" intent extra, in the shared review layout of
 * BaseReViewAcitivity. The boolean extra decides whether the right button, which opens the sign-in
 * list, is visible and enabled. It defaults to false, so the button is hidden unless a caller asks
 * for it.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.vsfa.R;

/**
 * 签到审查
 */
public class SignInReViewActivity extends BaseReViewAcitivity {
    public static final String INTENT_EXTRA_KEY_IS_SHOW_OR_HIDE_RIGHT_BUTTON = "isShowOrHideRightButton";

    @Override
    protected BaseEntity getDetailEntity() {
        String TID = getIntent().getStringExtra("TID");
        // Returns null when no row has that TID, or when the extra is missing.
        return new SignInEntity.Dao(this).getAttandanceByTid(TID);
    }

    @Override
    public void onButtonRightClick() {
        Intent intent = new Intent(this, SignInListActivity.class);
        startActivity(intent);
        // Finishes so that going back from the list does not return to this review.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txvTitle.setText(R.string.title_attendanceSignIn);
        btnRight.setText(R.string.label_SignInList);
        // The same flag controls both the enabled state and the visibility: false gives a disabled
        // button that takes no space.
        boolean isShowOrHideRightButton = getIntent().getBooleanExtra(INTENT_EXTRA_KEY_IS_SHOW_OR_HIDE_RIGHT_BUTTON, false);
        btnRight.setEnabled(isShowOrHideRightButton);
        if(isShowOrHideRightButton) {
            btnRight.setVisibility(View.VISIBLE);
        }else{
            btnRight.setVisibility(View.GONE);
        }
    }
}
