/*
 * Customer search dialog for picking only: it reuses CustomerListSearchDialogV2 unchanged and then
 * hides the radio group, add button, visit grid and fee-check status views.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import net.fentalio.vsfa.R;

public class CustomerListSearchDialogV2_SelectOnly extends CustomerListSearchDialogV2 {

    public CustomerListSearchDialogV2_SelectOnly(Context context, InterfaceForDialog callback) {
        super(context, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hiding has to follow super.onCreate, which builds the layout that getView looks
        // these views up in.
        super.onCreate(savedInstanceState);
        getView(R.id.radioGroup).setVisibility(View.GONE);
        getView(R.id.btnAdd).setVisibility(View.GONE);
        getView(R.id.gridview_visit).setVisibility(View.GONE);
        getView(R.id.txvFeeCheckStatus).setVisibility(View.GONE);
        getView(R.id.layout_FeeCheckStatus).setVisibility(View.GONE);
    }
}
