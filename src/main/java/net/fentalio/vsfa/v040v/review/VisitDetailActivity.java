/*
 * Shows the read-only details of one visit. onCreate reads the visit id from the "visitTID" intent
 * extra, loads the matching VisitLastEntity through VisitLastEntity.VisitDao and copies its fields
 * into the text views of review_visitinfo_detail. The back button in the title bar closes the
 * screen through onClick.
 */
package net.fentalio.vsfa.v040v.review;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v103v.todayvisit.VisitLastEntity;

public class VisitDetailActivity extends VSfaBaseActivity implements View.OnClickListener {
    TextView txvWorkVisitCustomer,txvWorkVisitSTime,txvWorkVisitETime,txvWorkVisitStatus,txvWorkVisitType,txvWorkVisitIsOut,txvWorkVisitAddress,txvWorkVisitMark2;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_visitinfo_detail);
        {
            // The listener wraps this activity, so taps reach onClick, which treats btnLeft as
            // back.
            findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
            ((TextView)findViewById(R.id.txvTitle)).setText(R.string.title_visitDetail);
        }

        // VisitListActivity.onItemClick sets this extra from the tapped row.
        String visitTID=getIntent().getStringExtra("visitTID");
        VisitLastEntity.VisitDao visitDao=new VisitLastEntity.VisitDao(this.getApplicationContext());
        VisitLastEntity lastEntity= visitDao.getVisitDetail(visitTID);

            txvWorkVisitCustomer= (TextView) findViewById(R.id.txvWorkVisitCustomer);
            txvWorkVisitSTime= (TextView) findViewById(R.id.txvWorkVisitSTime);
            txvWorkVisitETime= (TextView) findViewById(R.id.txvWorkVisitETime);
            txvWorkVisitStatus= (TextView) findViewById(R.id.txvWorkVisitStatus);
            txvWorkVisitType= (TextView) findViewById(R.id.txvWorkVisitType);
            txvWorkVisitIsOut= (TextView) findViewById(R.id.txvWorkVisitIsOut);
            txvWorkVisitAddress= (TextView) findViewById(R.id.txvWorkVisitAddress);
            txvWorkVisitMark2= (TextView) findViewById(R.id.txvWorkVisitMark2);

        // When no visit matches the id, every text view keeps the text from the layout.
        if (null!=lastEntity){
            txvWorkVisitCustomer.setText(lastEntity.getCustomerInfoName());
            txvWorkVisitETime.setText(lastEntity.getFormatedEndDateTime("yyyy年MM月dd日 HH:mm"));
            txvWorkVisitSTime.setText(lastEntity.getFormatedStartDateTime("yyyy年MM月dd日 HH:mm"));
            // Only a status of exactly "0" shows label_unfinish_visited; any other value, null
            // included, shows s1273.
            if ("0".equals(lastEntity.getVisitStatus())){
                txvWorkVisitStatus.setText(TextUtils.getString(R.string.label_unfinish_visited));
            }else{
                txvWorkVisitStatus.setText(TextUtils.getString(R.string.s1273));
            }
            txvWorkVisitType.setText(lastEntity.getVisitTypeName());
            // Likewise only "0" reads as answer_no; a null or any other out-of-line flag shows
            // answer_yes.
            txvWorkVisitIsOut.setText(TextUtils.getString("0".equals(lastEntity.getIsOutLine())?R.string.answer_no:R.string.answer_yes));
            // Only the location goes through valueOfNoNull; the remark below is set exactly as
            // returned.
            txvWorkVisitAddress.setText(TextUtils.valueOfNoNull(lastEntity.getLocation()));
            txvWorkVisitMark2.setText(lastEntity.getRemark());
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft){
            onBackPressed();
        }

    }
}
