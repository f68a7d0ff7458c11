/*
 * Lists every stored attendance record and opens the review screen for the record tapped. The
 * adapter starts with no items, and onResumeNow loads the full list from the record DAO and
 * refreshes it, so returning to the screen shows the current records. A tap forwards this screen's
 * extras to WorkProofReViewActivity. It also sends the record's rule entity as JSON, the record
 * TID and the rule name.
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

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v108v.proof.entity.CM14_ClockOutRuleEntity;
import net.fentalio.vsfa.v108v.proof.entity.MS135_ClockOutRecordEntity;

/**
 * 全部考勤记录列表界面
 */
public class WorkProofAllListActivity extends VSfaBaseActivity {

    private ProofInAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_proofin_list);

        // 设置标题栏信息
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2010));
        getTextView(R.id.btnRight).setVisibility(View.GONE);

        ListView lvProofInList = (ListView) findViewById(R.id.lv_proofInList);
        // The info text shows in place of the list while the adapter has no rows.
        lvProofInList.setEmptyView(findViewById(R.id.txv_info));
        mAdapter = new ProofInAdapter(this);
        lvProofInList.setAdapter(mAdapter);

        lvProofInList.setOnItemClickListener(new OnItemClickListenerEx<MS135_ClockOutRecordEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS135_ClockOutRecordEntity data) {
                Intent intent = new Intent(mContext, WorkProofReViewActivity.class);
                // Copies the caller's extras first, so the keys put below override any with the
                // same names.
                intent.putExtras(getIntent());
                // The rule is fetched by the record's ClockOutRuleID and serialized to JSON under
                // the key the review screen reads.
                intent.putExtra("举证菜单模板Entity对应的JSON", JsonUtils.toJson(new CM14_ClockOutRuleEntity.Dao(mContext).getItemByTID(data.getClockOutRuleID())));
                intent.putExtra("ProofTID", data.getTID());
                intent.putExtra("TITLE",data.getValue("ClockOutRuleName"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResumeNow() {
        // Replaces all items rather than adding to them, so repeated resumes do not duplicate
        // rows.
        mAdapter.setOriginalItems(new MS135_ClockOutRecordEntity.DAO(this).getAllList());
        mAdapter.refresh();
    }

    private static class ProofInAdapter extends BaseAdapterEx3<MS135_ClockOutRecordEntity> {

        public ProofInAdapter(Context context) {
            // Starts with null items; the real list arrives in onResumeNow.
            super(context, R.layout.work_proofin_list_item2, null);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull MS135_ClockOutRecordEntity entity) {
            // Takes characters 5–10 of the date and 0–5 of the time, so "yyyy-MM-dd" plus
            // "08:30:15" shows as "MM-dd 08:30". Shorter or null strings throw.
            holder.getTextView(R.id.txvDate).setText(entity.getClockOutDate().substring(5,10)+" "+entity.getClockOutTime().substring(0,5));
            // The rule name is read by column name from the entity's extra values.
            holder.getTextView(R.id.txvName).setText(entity.getValue("ClockOutRuleName"));
            holder.getTextView(R.id.txvRemark).setText(entity.getRemark());
        }
    }
}
