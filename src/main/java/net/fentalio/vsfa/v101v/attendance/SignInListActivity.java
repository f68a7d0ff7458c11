/*
 * Lists the current user's sign-in records and lets them be narrowed by a date range. Records come
 * from SignInEntity.Dao.getLastSignInDataList into SignInListAdapter, which shows a coloured
 * status text and a formatted time for each row. The right button starts SignInActivity for a
 * result. When that returns, the list is reloaded from the database and the active filter is
 * applied again. Tapping a row opens SignInReViewActivity for that record's TID with its right
 * button hidden.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ListFilterOptionsWithDateOnly;
import net.fentalio.vsfa.v001v.common.ListFilterOptionsWithDateOnlyDialog;

/**
 * 签到列表
 */
public class SignInListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created in onCreate. onActivityResultNow checks it for null before using it.
     */
    SignInListAdapter mAdapter;
    private ListFilterOptionsWithDateOnly mSearchOptions;

    /**
     * Reads from the database on every call, so each caller gets a fresh list.
     */
    protected List<SignInEntity> getAttendanceList() {
        final SignInEntity.Dao dao = new SignInEntity.Dao(this);
        return dao.getLastSignInDataList();
    }

    /**
     * Null until the user confirms the search dialog once, so the first dialog opens without
     * preset options.
     */
    @Nullable
    private ListFilterOptionsWithDateOnly getSearchOptions() {
        return mSearchOptions;
    }

    protected void initTitle() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(this));
        ((Button) findViewById(R.id.btnRight)).setText(R.string.title_attendanceSignIn);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_signIndatalist);
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        super.onActivityResultNow(requestCode, resultCode, data);
        if (mAdapter != null) {
            // The adapter's source list is replaced and then refiltered, so a new sign-in appears
            // while the current date filter still applies.
            mAdapter.setOriginalItems(getAttendanceList());
            mAdapter.refilter();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            Intent intent = new Intent(this, SignInActivity.class);
            // Request code 0. onActivityResultNow reloads without checking the request or result
            // code.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendace_signin_list);
        initTitle();

        findViewById(R.id.layoutSearch).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
               onSearchClick();
            }
        });

        mAdapter = new SignInListAdapter(this, R.layout.attendance_signin_list_item, getAttendanceList());
        ListView listView = (ListView) findViewById(R.id.lv_attenceList);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SignInEntity attandanceDataEntity = (SignInEntity) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, SignInReViewActivity.class);
        intent.putExtra("TID", attandanceDataEntity.getTID());
        intent.putExtra(SignInReViewActivity.INTENT_EXTRA_KEY_IS_SHOW_OR_HIDE_RIGHT_BUTTON, false);
        startActivity(intent);
    }

    /**
     * The dialog's callback stores the chosen options, shows their display string and filters the
     * adapter. The options are kept so the next dialog opens with them.
     */
    private void onSearchClick() {
        new ListFilterOptionsWithDateOnlyDialog(this,
                getSearchOptions(),
                newSrearchOpts -> {
                    mSearchOptions = newSrearchOpts;
                    getTextView(R.id.txvSearchOptions).setText(mSearchOptions.getDisplayOptionsString());
                    mAdapter.filter(mSearchOptions);
                }).show();
    }

    private class SignInListAdapter extends BaseAdapterEx4<SignInEntity, ListFilterOptionsWithDateOnly>{
        public SignInListAdapter(Context context, int textViewResourceId, List<SignInEntity> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder,
                @NonNull SignInEntity entity) {
            if (entity.getStatusKey().equals("01")) {
                holder.getTextView(R.id.tv_attendance_status).setText(TextUtils.getString(R.string.s1664));
                holder.getTextView(R.id.tv_attendance_status).setTextColor(SignInListActivity.this.getResources().getColor(R.color.text_color_dark_red));
            }
            if (entity.getStatusKey().equals("02")) {
                holder.getTextView(R.id.tv_attendance_status).setText(TextUtils.getString(R.string.z2128));
                holder.getTextView(R.id.tv_attendance_status).setTextColor(SignInListActivity.this.getResources().getColor(R.color.text_color_dark_red));
            }
            if (entity.getStatusKey().equals("03")) {
                holder.getTextView(R.id.tv_attendance_status).setText(TextUtils.getString(R.string.s1398));
                holder.getTextView(R.id.tv_attendance_status).setTextColor(SignInListActivity.this.getResources().getColor(R.color.text_color_dark_red));
            }
            if (entity.getStatusKey().equals("04")) {
                holder.getTextView(R.id.tv_attendance_status).setText("异常");
                holder.getTextView(R.id.tv_attendance_status).setTextColor(SignInListActivity.this.getResources().getColor(R.color.text_color_dark_red));
            }
            if (entity.getStatusKey().equals("05")) {
                holder.getTextView(R.id.tv_attendance_status).setText(TextUtils.getString(R.string.s1449));
                holder.getTextView(R.id.tv_attendance_status).setTextColor(SignInListActivity.this.getResources().getColor(R.color.primary_button_text_color_secondary));
            }
            try {
                // Renders as a date in the "yyyy年MM月dd日" pattern, a space, then "HH:mm". Both
                // parts use the cached Calendar, so the text is parsed only once.
                String str = DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", entity.getAttendanceDateTimeAsCalendar()) + " " + DateTimeUtils.getFormatedDateTime("HH:mm", entity.getAttendanceDateTimeAsCalendar());
                holder.getTextView(R.id.tv_attendance_time).setText(str);
            } catch (ParseException e) {
                // An unparsable timestamp clears the time text instead of leaving a value from an
                // earlier row.
                holder.getTextView(R.id.tv_attendance_time).setText(null);
                e.printStackTrace();
            }
        }

        @Nullable
        @Override
        protected List<SignInEntity> performFiltering(@NonNull List<SignInEntity> originalItems,
                @NonNull ListFilterOptionsWithDateOnly searchOptions) {
            // Filtering applies only when both bounds are set. The begin bound is exclusive, so a
            // record exactly at the begin day's 00:00 is left out; the end day is inside the range,
            // so records before the next day's 00:00 are kept.
            if (searchOptions.getBeginTimeCalendar() != null && searchOptions.getEndTimeCalendar() != null) {
                List<SignInEntity> list = new ArrayList<>();
                // With an end day D, dayAfterEnd is D+1, and the before() check keeps everything
                // earlier than that moment.
                Calendar dayAfterEnd = (Calendar) searchOptions.getEndTimeCalendar().clone();
                dayAfterEnd.add(Calendar.DAY_OF_YEAR, 1);
                try {
                    for (SignInEntity item : originalItems) {
                        if (item.getAttendanceDateTimeAsCalendar().after(searchOptions.getBeginTimeCalendar()) && item.getAttendanceDateTimeAsCalendar().before(dayAfterEnd)) {
                            list.add(item);
                        }
                    }
                } catch (Exception e) {
                    LogEx.e(mContext.getClass().getSimpleName(), e);
                }
                return list;
            }
            return originalItems;
        }
    }
}
