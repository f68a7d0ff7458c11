/*
 * Shows one customer's BU tag list read-only in a dialog: onCreate inflates the layout, makes the
 * confirm button dismiss the dialog, and passes the customer's BU list to the BuTagListView. The
 * BuTagOfCustomer is read only in onCreate, through getBuList, which turns a null list into an
 * empty one.
 */
package net.fentalio.vsfa.v134v.bu;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseDialog;
import net.fentalio.vsfa.R;

public class BuTagFullListDialog extends BaseDialog
{
    private final BUManager.BuTagOfCustomer mBuTagOfCustomer;

    public BuTagFullListDialog(@NonNull Context context, BUManager.BuTagOfCustomer mBuTagOfCustomer)
    {
        super(context);
        this.mBuTagOfCustomer = mBuTagOfCustomer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bu_tag_full_list_dialog);

        findViewById(R.id.btnSure).setOnClickListener(v -> BuTagFullListDialog.this.dismiss());

        final BuTagListView listView = (BuTagListView) findViewById(R.id.listView);
        listView.setReadOnlyMode(true);
        listView.setBuList(mBuTagOfCustomer.getBuList());
    }
}
