/*
 * Adapts the shared MS214 list screen for the SH role. It swaps in its own layout, item layout and
 * filter options, and hides the two right-hand title buttons. It also adds entry points to a
 * monthly report list and to a filter screen. The filter options are created lazily, defaulting to
 * the first of the current month through today, and every list load queries the DAO's SH method
 * with them. Tapping a row opens the detail screen with the record id and status key; the filter
 * and detail screens are started for results under request codes 7792 and 7791.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListFilterOptions;
import net.fentalio.vsfa.v114v.jmlxlsb.list2.JMLXLSB_ListActivity;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyEntity;
import net.fentalio.vsfa.v116v.month_report.sh.JMLXLSBSH_MonthReportListActivity;

public class JMLXLSBSH_ListActivity extends JMLXLSB_ListActivity {
    /**
     * Created on the first call to getFilterOptions and reused afterwards, so changes made through
     * it last for the activity's life.
     */
    private JMLXLSBSH_ListFilterOptions mFilterOptions;

    @Override
    protected JMLXLSBSH_ListFilterOptions getFilterOptions() {
        if (mFilterOptions == null) {
            mFilterOptions = new JMLXLSBSH_ListFilterOptions();
            // One list element whose text is 01','02, so the two status keys travel together as a
            // single string.
            mFilterOptions.setStateKeys(Collections.singletonList("01','02"));
            Calendar calendar = VSfaInnerClock.getCurrentCalendar();
            // The end date is today, formatted before the calendar is moved.
            mFilterOptions.setEndDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
            // This changes the same calendar, so it must follow the end-date line; for example, a
            // current date of the 17th gives an end of the 17th and a start of the 1st of that
            // month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            mFilterOptions.setStartDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
        }
        return mFilterOptions;
    }

    protected List<MS214_SalePutEntity> getListItemsByFilterOptions(JMLXLSB_ListFilterOptions filterOptions) {
        // Ignores its parameter and always queries with this class's own filter options.
        return new MS214_SalePutEntity.DAO(mContext).getListForSH(getFilterOptions());
    }

    @Override
    protected boolean isHadUnConfirmPaymentMonthlyItem() {
        return MS285_PaymentMonthlyEntity.DAO_XLSB.isHadUnConfirmItemForSH();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this, R.string.label_work_jml_tcsh));
        // Both right-hand buttons are hidden with INVISIBLE, so they keep their space in the title
        // bar.
        findViewById(R.id.BtnRRight1).setVisibility(View.INVISIBLE);
        findViewById(R.id.BtnRRight2).setVisibility(View.INVISIBLE);
        getView(R.id.layoutReport).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(mContext, JMLXLSBSH_MonthReportListActivity.class));
            }
        });
        getView(R.id.layoutSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, JMLXLSBSH_ListFilterActivity.class);
                // The current filter values are passed under this key so the filter screen can
                // show them.
                intent.putExtra("EXTRA_KEY_STR_OBJ_JSON", getFilterOptions().getValues());
                startActivityForResult(intent, 7792);
            }
        });
        ListView listView = (ListView) findViewById(android.R.id.list);
        // The new adapter is stored in mAdapter as well as set on the list.
        listView.setAdapter(mAdapter = new InnerAdapter(this));
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS214_SalePutEntity>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS214_SalePutEntity item)
            {
                // The status key goes along so the detail screen can decide whether to show its
                // pass and fail buttons.
                startActivityForResult(
                        new Intent(getApplicationContext(), JMLXLSBSH_ListItemDetailActivity.class)
                                .putExtra("主表ID", item.getTID())
                                .putExtra(JMLXLSBSH_ListItemDetailActivity.INTENT_EXTRA_KEY_STR_MS214_STATUS_KEY, item.getStatusKey()),
                        7791);
            }
        });
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID)
    {
        // The given layout id is ignored; this screen always uses its own SH layout.
        super.setContentView(R.layout.jml_xlsb_list_sh_v191230);
    }

    private static final class InnerAdapter extends JMLXLSB_ListActivity.InnerAdapter{
        public InnerAdapter(Context context) {
            super(context);
            // Runs after super(context), so it replaces the item layout the parent adapter set.
            mItemLayoutResId = R.layout.jml_xlsb_list_item_sh_v191230;
        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull MS214_SalePutEntity entity) {
            super.convertView(holder, entity);
            // Adds the put person's name on top of the fields the parent binds.
            holder.getTextView(R.id.txvPerson).setText(entity.getPutPersonName());
        }
    }
}
