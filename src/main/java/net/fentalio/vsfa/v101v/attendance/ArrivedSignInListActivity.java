/*
 * Reuses the DepartSignInListActivity screen for arrival sign-ins. It changes the data source to
 * getArriList, the header texts, and the screens that the button and rows open.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import net.fentalio.vsfa.R;

/**
 * 到岗签到列表
 */

public class ArrivedSignInListActivity extends DepartSignInListActivity {

    @Override
    protected List<ArrivedSignInOutEntity> getAttendanceList() {
        return new ArrivedSignInOutEntity.Dao(this).getArriList();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btnLeft) {
            onBackPressed();
        } else if (viewId == R.id.btnRight) {
            Intent intent = new Intent(this, ArrivedSignInActivity.class);
            // Starts the sign-in screen without asking for a result.
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Object itemObj = adapterView.getAdapter().getItem(i);
        // The cast relies on getAttendanceList above filling the adapter with
        // ArrivedSignInOutEntity rows.
        ArrivedSignInOutEntity item = (ArrivedSignInOutEntity) itemObj;
        Intent intent = new Intent(this, ArrivedSignReviewActivity.class);
        intent.putExtra("TID", item.getTID());
        startActivity(intent);
    }

    @Override
    protected void setTitle() {
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_arrilist);
        btnRight.setText(R.string.label_SignIn);
    }
}
