/*
 * Lists today's check-in records for one rule and controls whether a new one may be started.
 * isCanDoIt checks the daily limit and time window; when it passes, the right button is shown, and
 * each tap runs the check again before opening the vehicle or the normal check-in screen, chosen
 * by rule type "02". Tapping a record opens its review screen. The list reloads on every resume.
 * With a limit of 1 and no record yet, the check-in screen opens automatically.
 */
package net.fentalio.vsfa.v108v.proof;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v108v.proof.entity.CM14_ClockOutRuleEntity;
import net.fentalio.vsfa.v108v.proof.entity.MS135_ClockOutRecordEntity;

public class WorkProofInListActivity extends VSfaBaseActivity {
    /**
     * Each row shows the first 10 characters of the record date and the first 5 of its time, so
     * "08:30:15" shows as "08:30". Shorter strings would make substring throw.
     */
    public static class ProofInAdapter extends BaseAdapterEx3<MS135_ClockOutRecordEntity> {
        public ProofInAdapter(Context context) {
            super(context, R.layout.work_proofin_list_item, null);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull MS135_ClockOutRecordEntity entity) {
            holder.getTextView(R.id.tv_proofIn_time).setText(entity.getClockOutDate().substring(0, 10) + " " + entity.getClockOutTime().substring(0, 5));
            holder.getTextView(R.id.txvRemark).setText(entity.getRemark());
        }
    }

    private ProofInAdapter mAdapter;
    private String mTitle;
    private boolean mIsNeedAutoOpen = false;

    /**
     * Returns null when the rule ID or current date is empty; the adapter then receives null as
     * its items.
     */
    private List<MS135_ClockOutRecordEntity> getProofInList() {
        String ruleId = getIntent().getStringExtra("rule_id");
        String currentDate = VSfaInnerClock.getCurrentYMD3();
        if (!TextUtils.isEmpty(ruleId) && !TextUtils.isEmpty(currentDate)) {
            return new MS135_ClockOutRecordEntity.DAO(this).getLastProofInDataListByRuleId(ruleId, currentDate);
        }
        return null;
    }

    /**
     * Parsed again on every call, without caching.
     */
    private CM14_ClockOutRuleEntity getWorkProofMenuEntity() {
        return JsonUtils.fromJson(getIntent().getStringExtra("举证菜单模板Entity对应的JSON"), CM14_ClockOutRuleEntity.class);
    }

    private boolean isCanDoIt() {
        // A missing extra reads as 0, so it is refused the same way as an explicit zero limit.
        int limitCount = getIntent().getIntExtra("LimitCount", 0);
        if (limitCount == 0) {
            ToastEx.showLong(TextUtils.getString(R.string.p1415));
            return false;
        }
        boolean isAutoOpen = false;
        // Negative limits skip the count check. Otherwise today's records for the rule are
        // counted; limit 3 with 3 done is refused with both numbers shown, and limit 1 with 0 done
        // marks auto-open.
        if (limitCount >= 1) {
            int currentCount = Utils.obj2int(DBHelper.getScalarByArgs(R.string.sql_get_clock_out_proof_state,
                    new String[]{getIntent().getStringExtra("rule_id"), VSfaInnerClock.getCurrentDateTime4DB()})
                    , 0);
            if (currentCount >= limitCount) {
                ToastEx.show(String.format(TextUtils.getString(R.string.p1062), currentCount, limitCount));
                return false;
            }
            if (limitCount == 1 && currentCount == 0) {
                isAutoOpen = true;
            }
        }
        // The time-window check runs after the count check, so auto-open is recorded only when
        // both pass.
        if (!BaseWorkProofActivity.isTimeCanDoIt(BundleHelper.getArgs(this))) {
            return false;
        }
        // Only ever set to true here, never reset.
        if (isAutoOpen) {
            mIsNeedAutoOpen = isAutoOpen;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_proofin_list);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitle = getIntent().getStringExtra("TITLE");
        ((TextView) findViewById(R.id.txvTitle)).setText(mTitle + TextUtils.getString(R.string.text_label_ListModel));

        if (isCanDoIt()) {
            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setText(mTitle);
            getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again on tap because the count and time window can change after
                    // returning from a check-in.
                    if (!isCanDoIt()) return;
                    Intent i = new Intent(mContext, "02".equals(getWorkProofMenuEntity().getRuleTypeKey()) ? WorkProofIn4VehicleActivity.class : WorkProofInActivity.class);
                    i.putExtras(getIntent());
                    startActivity(i);
                }
            });
        } else {
            getTextView(R.id.btnRight).setVisibility(View.GONE);
        }
        ListView listView = findViewById(R.id.lv_proofInList);
        listView.setEmptyView(findViewById(R.id.txv_info));
        listView.setAdapter(mAdapter = new ProofInAdapter(this));
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS135_ClockOutRecordEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS135_ClockOutRecordEntity entity) {
                Intent i = new Intent(mContext, WorkProofReViewActivity.class);
                i.putExtras(getIntent());
                i.putExtra("ProofTID", entity.getTID());
                i.putExtra("TITLE", mTitle);
                startActivity(i);
            }
        });

        // Runs after the listeners are attached, so the simulated click repeats isCanDoIt and
        // opens the check-in screen.
        if (mIsNeedAutoOpen) {
            getTextView(R.id.btnRight).performClick();
        }
    }

    @Override
    protected void onResumeNow() {
        // Reloaded on each resume so that records saved on the check-in screen appear when the
        // user returns.
        mAdapter.setOriginalItems(getProofInList());
        mAdapter.refresh();
    }

}
