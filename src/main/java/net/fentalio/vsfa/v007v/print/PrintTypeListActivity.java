/*
 * Entry list of print record types: it shows three fixed type labels and, on a tap, opens
 * PrintRecordListActivity with the tapped label as the TYPE_KEY extra. The labels serve both as
 * display text and as the keys the record list switches on, so changing one constant changes both.
 */
package net.fentalio.vsfa.v007v.print;

import android.content.Context;
import android.content.Intent;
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
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class PrintTypeListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener  {
    class InternalAdapter extends BaseAdapterEx2<String>
    {
        public InternalAdapter(Context context,List<String> data) {
            super(context, R.layout.bluetooth_print_record_type_list_item, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, String item) {
            TextView txvTitle = convertView.findViewById(R.id.txvType);
            txvTitle.setText(item);
            return convertView;
        }

    }
    /**
     * Intent extra name that PrintRecordListActivity reads to learn which type to load.
     */
    public static final String TYPE_KEY = "Type";
    public static final String 收款_KEY = "收款";
    public static final String 补货_KEY = "补货";
    public static final String 还货_KEY = "还货";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_print_record_list);

        // The order these are added is the order shown on screen.
        List<String> dataList = new ArrayList<String>();
        dataList.add(收款_KEY);
        dataList.add(补货_KEY);
        dataList.add(还货_KEY);

        TextView txvTitle = findViewById(R.id.txvTitle);
        txvTitle.setText(getString(R.string.label_setting_bluetooth_print_record));
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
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
        // The adapter's items are the key strings themselves, so the tapped item can be passed on
        // unchanged.
        String type = (String)parent.getAdapter().getItem(position);
        Intent intent = new Intent(this,PrintRecordListActivity.class);
        intent.putExtra(TYPE_KEY,type);
        startActivity(intent);
    }
}
