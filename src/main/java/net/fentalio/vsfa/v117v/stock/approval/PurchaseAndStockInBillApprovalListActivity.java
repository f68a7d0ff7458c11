/*
 * Turns the purchase bill list into an approval list. It hides the list's right-hand button and
 * sends item taps to the approval detail screen instead of the parent's handling. When the detail
 * screen returns RESULT_OK, meaning an audit succeeded, the list refreshes so the bill's new
 * status shows.
 */
package net.fentalio.vsfa.v117v.stock.approval;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v117v.stock.PurchaseAndStockInBillListActivity;
import net.fentalio.vsfa.v117v.stock.PurchaseAndStockInBillListModel;

public class PurchaseAndStockInBillApprovalListActivity extends PurchaseAndStockInBillListActivity {

    @Override
    public void initDefaultView() {
        super.initDefaultView();
        getView(R.id.btnRight).setVisibility(View.GONE);
    }

    @Override
    protected void onPurchaseNoteItemClick(PurchaseAndStockInBillListModel.PurchaseNote dataSourceItem) {
        Intent intent = new Intent(mContext, PurchaseAndStockInBillApprovalDetailActivity.class);
        // The detail screen finds its bill through the "TID" extra, and the edit screen later
        // receives the same intent.
        intent.putExtra("TID",dataSourceItem.TID);
        startActivityForResult(intent,new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                if(requestCode != Activity.RESULT_OK) return;
                // A refresh starts only if the swipe-refresh widget has been set up.
                if(mSmartSwipeRefresh!=null)mSmartSwipeRefresh.startRefresh();
            }
        });
    }
}
