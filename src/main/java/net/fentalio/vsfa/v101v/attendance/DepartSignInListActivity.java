/*
 * Lists departure attendance records and lets the user open one or start a new sign-in. onCreate
 * binds the layout, wraps both buttons in OnNoRepeatClickListener, labels them, and fills the list
 * from getAttendanceList. Tapping a row opens the review screen with that row's TID, and the right
 * button opens DepartSignInActivity. onResumeNow reloads the list from the database, so a record
 * saved on the sign-in screen appears when the user comes back.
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
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class DepartSignInListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Created once in onCreate and given fresh data in onResumeNow.
     */
    SignInListAdapter adapter;
    /**
     * Assigned in onCreate before setTitle, which sets its text.
     */
    protected Button btnRight;
    protected Button btnLeft;

    /**
     * Queries the DAO again on every call. Subclasses can override it to list different records.
     */
    protected List<ArrivedSignInOutEntity> getAttendanceList() {
        ArrivedSignInOutEntity.Dao dao = new ArrivedSignInOutEntity.Dao(this);
        return dao.getDepartList();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnLeft) {
            onBackPressed();
        } else if (viewId == R.id.btnRight) {
            startActivity(new Intent(this, DepartSignInActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendace_signin_list);
        this.findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        this.btnRight = this.findViewById(R.id.btnRight);
        this.btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        // setTitle must come after btnRight is assigned two lines above; otherwise it would
        // dereference a null field.
        setTitle();
        ListView lv_attenceList = this.findViewById(R.id.lv_attenceList);
        // The initial list is loaded here, and onResumeNow replaces it later.
        adapter = new SignInListAdapter(this, R.layout.attendance_signin_list_item, getAttendanceList());
        lv_attenceList.setAdapter(adapter);
        lv_attenceList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The record is read from the adapter at the tapped position, not from the list loaded in
        // onCreate.
        ArrivedSignInOutEntity entity = (ArrivedSignInOutEntity) adapterView.getAdapter().getItem(i);
        Intent intent = new Intent(this, DepartSignInReviewActivity.class);
        intent.putExtra("TID", entity.getTID());
        startActivity(intent);

    }

    @Override
    protected void onResumeNow() {
        // The list is replaced with a new query result before the adapter is told to redraw.
        adapter.setOriginalItems(getAttendanceList());
        adapter.refresh();
    }

    private class SignInListAdapter extends BaseAdapterEx<ArrivedSignInOutEntity> {

        public SignInListAdapter(Context context, int resource, List<ArrivedSignInOutEntity> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewgroup, ArrivedSignInOutEntity item) {
            TextView tvTime = view.findViewById(R.id.tv_attendance_time);
            try {
                // The stored text must match the pattern with milliseconds. The date is then shown
                // in year/month/day form with Chinese unit characters, followed directly by an
                // HH:mm time with no separator, so seconds and milliseconds are dropped.
                Calendar date = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getAttendanceDateTime());
                String str = DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", date) + DateTimeUtils.getFormatedDateTime("HH:mm", date);
                tvTime.setText(str);
            } catch (ParseException e) {
                // If the stored time cannot be parsed, the row's time text is cleared instead of
                // failing the whole list.
                tvTime.setText(null);
                e.printStackTrace();
            }
            return view;
        }

        @Override
        protected List<ArrivedSignInOutEntity> performFiltering(List<ArrivedSignInOutEntity> originalItems, CharSequence keyword, Object... params) {
            return null;
        }

    }

    /**
     * Sets the screen title and the right button's label. It needs btnRight to be assigned first,
     * and subclasses can override it.
     */
    protected void setTitle() {
        TextView txvTitle = this.findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_departlist);
        btnRight.setText(R.string.label_SignIn);
    }
}
