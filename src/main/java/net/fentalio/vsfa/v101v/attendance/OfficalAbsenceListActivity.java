/*
 * Lists the user's office-absence records and opens the entry screen. Each row shows the record
 * time and the record's "va" text. Tapping a row opens OfficialAbsenceActivity with the row's TID
 * and that text, which puts the screen in read-only mode. The right button opens the same screen
 * with no TID, to create a new record. The list is loaded in onCreate and loaded again in
 * onResumeNow, so a record saved on the entry screen shows up on return.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class OfficalAbsenceListActivity extends VSfaBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
    protected Button btnRight;
    protected Button btnLeft;
    private class SignInListAdapter extends BaseAdapterEx<OfficRecordEntity>
    {
        public SignInListAdapter(Context context, int resId, List<OfficRecordEntity> datas) {
            super(context, resId, datas);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent, OfficRecordEntity item) {
            // The stored record time has the form "yyyy-MM-dd HH:mm:ss SSS". It is shown as a
            // "yyyy年MM月dd日" date followed straight by "HH:mm", with no space between them.
            TextView time=(TextView) convertView.findViewById(R.id.tv_attendance_time);
            TextView state=(TextView) convertView.findViewById(R.id.tv_attendance_status);
            try {
                Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getRecordDateTime());
                String strDate = DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", calendar);
                String strTime = DateTimeUtils.getFormatedDateTime("HH:mm", calendar);
                time.setText(strDate + strTime);
            } catch (ParseException e) {
                // A record time that does not parse leaves the time cell empty instead of failing
                // the row.
                time.setText(null);
                e.printStackTrace();
            }
            state.setText(item.getValue());
            return convertView;
        }
        @Override
        protected List<OfficRecordEntity> performFiltering(List<OfficRecordEntity> items, CharSequence constraint, Object... argv) {
            return null;
        }

    }

    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnLeft) {//返回
            this.onBackPressed();
        } else if (i == R.id.btnRight) {
            Intent  intent=new Intent(this,OfficialAbsenceActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendace_signin_list);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        btnRight=(Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(this);
        setTitle();
        ListView lv_attenceList = (ListView) findViewById(R.id.lv_attenceList);
        // The adapter must exist before onResumeNow runs, because onResumeNow replaces its items.
        adapter = new SignInListAdapter(this, R.layout.attendance_signin_list_item, getAttendanceList());
        lv_attenceList.setAdapter(adapter);
        lv_attenceList.setOnItemClickListener(this);
    }

    protected List<OfficRecordEntity> getAttendanceList()
    {
        return new OfficRecordEntity.Dao(this).getOfficeList();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OfficRecordEntity item = (OfficRecordEntity) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this,OfficialAbsenceActivity.class );
        intent.putExtra("TID",item.getTID());
        // Both the TID and the type text come from the same position in the same adapter. The
        // entry screen shows this text as the type name, because it cannot rebuild the name from
        // the stored key.
        intent.putExtra("VacationType",adapter.getItem(position).getValue());
        startActivity(intent);
    }

    SignInListAdapter adapter;
    @Override
    protected void onResumeNow() {
        super.onResumeNow();
        // Loading the list again from the database on each resume is what makes a record saved on
        // the entry screen appear.
        adapter.setOriginalItems(getAttendanceList());
        adapter.refresh();
    }

    protected void setTitle()
    {
        TextView textView = (TextView) findViewById(R.id.txvTitle);
        textView.setText(R.string.label_offical_list);
        // btnRight must already be assigned, so onCreate calls this only after finding the button.
        btnRight.setText(R.string.label_officialAbsence);
    }
}
