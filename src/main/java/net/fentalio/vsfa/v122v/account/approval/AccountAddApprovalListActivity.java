/*
 * Lists account entries for review by swapping in the approval list model, and opens the approval
 * detail screen for a tapped row, passing the row's TID.
 */
package net.fentalio.vsfa.v122v.account.approval;

import android.annotation.SuppressLint;
import android.content.Intent;

import net.fentalio.vsfa.v122v.account.add.AccountAddListActivity;
import net.fentalio.vsfa.v122v.account.add.AccountAddReviewData;

public class AccountAddApprovalListActivity extends AccountAddListActivity {

    @Override
    protected void onApiResponseDataItemClick(AccountAddReviewData data) {
        // The detail screen receives only the TID, so it must load everything else itself.
        Intent i = new Intent(mContext,AccountAddApprovalDetailActivity.class);
        i.putExtra("TID", data.TID);
        startActivity(i);
    }

    @SuppressLint("WrongThread")
    @Override
    public void onModelReady() {
        // The model must be set before the parent call, which uses it to run the query.
        setDataModel(new AccountAddApprovalListModel());
        super.onModelReady();
    }
}
