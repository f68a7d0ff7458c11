/*
 * Lists the stored print records of one type and lets the user reprint any of them. The type
 * arrives as the PrintTypeListActivity.TYPE_KEY extra and selects which VSfaPrintRecord loader
 * fills the list, and InternalAdapter shows each record's invoice number and operation time.
 * Tapping a row asks for confirmation, and a yes hands that record template to its own print flow.
 */
package net.fentalio.vsfa.v007v.print;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class PrintRecordListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<VSfaBasePrintTemplate> dataList = new ArrayList<VSfaBasePrintTemplate>();
        String type = getIntent().getStringExtra(PrintTypeListActivity.TYPE_KEY);
        // A type that matches none of the three keys leaves the list empty.
        switch (type)
        {
            case PrintTypeListActivity.收款_KEY:
                dataList.addAll(VSfaPrintRecord.getAllMakeCollectionsPrintRecord());
                break;
            case PrintTypeListActivity.还货_KEY:
                dataList.addAll(VSfaPrintRecord.getAllGiveReturnDetailPrintRecord());
                break;
            case PrintTypeListActivity.补货_KEY:
                dataList.addAll(VSfaPrintRecord.getAllApplyForBillDetailPrintRecord());
                break;
        }
        setContentView(R.layout.bluetooth_print_record_list);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        TextView txvTitle = findViewById(R.id.txvTitle);
        // The type label is also formatted into the title text.
        txvTitle.setText(getString(R.string.title_bluetooth_print_record,type));
        ListView lv = findViewById(R.id.lv);
        lv.setOnItemClickListener(this);
        lv.setAdapter(new InternalAdapter(this,dataList));
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLeft) {
            onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the record templates loaded in onCreate, so the tapped row
        // yields the template to reprint.
        final VSfaBasePrintTemplate item = (VSfaBasePrintTemplate) parent.getAdapter().getItem(position);
        MessageUtils.showQuestionMessageBox(this, R.string.info_bluetooth_reprint,
                R.string.answer_no, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                R.string.answer_yes, new OnNoRepeatDialogClickListener()  {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Reprinting is delegated to the record template itself, using this
                        // activity as the context.
                        item.printNowAfterShowSelectPrintOrShareDialog(PrintRecordListActivity.this.getContext());
                    }
                }
        );
    }

    /**
     * Binds each record template to a row of the record item layout, filling in the invoice number
     * and operation time.
     */
    static class InternalAdapter extends BaseAdapterEx2<VSfaBasePrintTemplate> {
        public InternalAdapter(Context context, List<VSfaBasePrintTemplate> data) {
            super(context, R.layout.bluetooth_print_record_list_item, data);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent, VSfaBasePrintTemplate item) {
            TextView txvInvoiceNumber = convertView.findViewById(R.id.tv_invoiceNumber);
            txvInvoiceNumber.setText(item.getInvoiceNumber());

            TextView txvDateTime = convertView.findViewById(R.id.tv_optDateTime);
            txvDateTime.setText(item.getOptDateTime());
            return convertView;
        }
    }
}
