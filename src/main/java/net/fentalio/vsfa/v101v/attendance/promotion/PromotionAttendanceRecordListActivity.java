/*
 * Shows the historical promotion attendance records in a list under the historical-record title,
 * with a back button wired to onBackPressed. Records are read from the database once in onCreate
 * and given to PromotionAttendanceRecordAdapter. Tapping a row opens
 * PromotionAttendanceReviewActivity with that record's TID.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class PromotionAttendanceRecordListActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promotion_attendance_record);

        this.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.title_historical_record);

        // The query runs once, synchronously, in onCreate, so records added while this screen
        // stays open do not appear until it is recreated.
        List<MS209_PromotionAttendanceEntity> objects = new MS209_PromotionAttendanceEntity.Dao(this).getHistoricalRecord();
        PromotionAttendanceRecordAdapter adapter = new PromotionAttendanceRecordAdapter(this, objects);
        ListView attenceListView = (ListView) findViewById(R.id.lv_attenceList);
        attenceListView.setAdapter(adapter);
        attenceListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The record is taken from the adapter by position rather than from the clicked view.
        MS209_PromotionAttendanceEntity entity = (MS209_PromotionAttendanceEntity)parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, PromotionAttendanceReviewActivity.class);
        // The review screen receives only the record's TID, under the key
        // INTENT_EXTRA_KEY_DETAIL_TID.
        intent.putExtra("INTENT_EXTRA_KEY_DETAIL_TID", entity.getTID());
        startActivity(intent);
    }
}
