/*
 * Detail screen for one arrival sign-in. It reads the TID extra and loads the record through the
 * shared arrival and departure query. BaseReViewAcitivity displays the entity that getDetailEntity
 * returns, and this class only sets the title.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.os.Bundle;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.vsfa.R;

/**
 * 到岗签到详细信息
 */

public class ArrivedSignReviewActivity extends BaseReViewAcitivity {

    @Override
    protected BaseEntity getDetailEntity() {
        String tid = getIntent().getStringExtra("TID");
        // Yields null when no row matches the TID.
        return new ArrivedSignInOutEntity.Dao(this).getArriAndDepartByTid(tid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txvTitle.setText(R.string.title_arrivedSignIn);
    }
}
