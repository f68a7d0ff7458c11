/*
 * Reuses the inherited attendance list screen for sign-outs by swapping its data source for the
 * latest sign-out records. It hides the right button and opens a tapped record in the sign-out
 * review screen with that screen's right button turned off.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.vsfa.R;

public class SignOutListActivity extends SignInListActivity {

    @Override
    protected List<SignInEntity> getAttendanceList() {
        // The parent list shows whatever this method returns.
        return new SignInEntity.Dao(this).getLastSignOutDataList();
    }

    @Override
    protected void initTitle() {
        // The back button's click goes to this activity's own click handler through a listener
        // that ignores repeated taps.
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_siginOutList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SignInEntity signInEntity = (SignInEntity) parent.getAdapter().getItem(position);
        Intent signInSucceedIntent = new Intent(this, SignOutReViewActivity.class);
        signInSucceedIntent.putExtra("TID", signInEntity.getTID());
        // false is passed here, while a fresh save passes true, so a review opened from the list
        // does not show the right button.
        signInSucceedIntent.putExtra("isShowOrHideRightButton", false);
        startActivity(signInSucceedIntent);
    }
}
