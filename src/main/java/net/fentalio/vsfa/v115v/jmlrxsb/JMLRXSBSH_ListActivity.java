/*
 * Reviewer's list of sale-put records. It reuses the parent list screen and swaps in an adapter
 * that shows the submitter, the submit time and a colored status badge. It also hides the two
 * right-hand buttons and opens the review detail screen for a tapped record.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class JMLRXSBSH_ListActivity extends JMLRXSB_ListActivity {

    /**
     * Row binding for jml_rxsb_list_item_sh; each row shows the put person, the formatted put date
     * and the status badge.
     */
    private final static class InnerAdapter extends BaseAdapterEx3<MS214_SalePutEntity> {
        public InnerAdapter(Context context) {
            super(context, R.layout.jml_rxsb_list_item_sh);
        }

        @Override
        public void convertView(ViewHolder holder, MS214_SalePutEntity item) {
            holder.getTextView(android.R.id.title).setText(item.getPutPersonName());
            holder.getTextView(android.R.id.summary).setText(VSfaInnerClock.getNewPatternFromDBDateTime(item.getPutDate(),"yyyy年MM月dd日 HH:mm:ss"));
            // The key goes through valueOfNoNull first, because a switch on a null String throws.
            // Levels pick the badge background: "01" gives 3, "02" gives 1, and "03" and "04" both
            // give 2.
            switch (TextUtils.valueOfNoNull(item.getStatusKey())){
                case "01":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(3);
                    holder.getTextView(R.id.txvType).setText("待审核");//'待审核'
                    break;
                case "02":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(1);
                    holder.getTextView(R.id.txvType).setText("审核通过");//'审核通过'
                    break;
                case "03":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    holder.getTextView(R.id.txvType).setText("审核不通过");//'审核不通过'
                    break;
                case "04":
                    holder.getTextView(R.id.txvType).getBackground().setLevel(2);
                    holder.getTextView(R.id.txvType).setText("已取消");//'已取消'
                    break;
                // Any other key gets level 4 and the z1123 text formatted with the raw key, so an
                // unexpected "05" still shows its code.
                default:
                    holder.getTextView(R.id.txvType).getBackground().setLevel(4);
                    holder.getTextView(R.id.txvType).setText(String.format(TextUtils.getString(R.string.z1123),item.getStatusKey()));
                    break;
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb_sh);
        findViewById(R.id.BtnRRight1).setVisibility(View.INVISIBLE);
        findViewById(R.id.BtnRRight2).setVisibility(View.INVISIBLE);

        ListView listView = (ListView) findViewById(android.R.id.list);
        // Assigning to the inherited mAdapter field keeps the parent's reference pointing at this
        // adapter.
        listView.setAdapter(mAdapter = new InnerAdapter(this));
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS214_SalePutEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS214_SalePutEntity entity) {
                Intent intent = new Intent(getApplicationContext(), JMLRXSBSH_ListItemDetailActivity.class);
                // Passes the record's TID as the extra named "主表ID"; request code 7791 lets the
                // detail screen's result come back to this activity.
                intent.putExtra("主表ID", entity.getTID());
                startActivityForResult(intent, 7791);
            }
        });
    }
}
