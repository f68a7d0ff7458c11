/*
 * Shows one leave request received as a Parcelable extra and lets the approver add a remark and
 * pass or reject it. The decision is sent to a server interface, and the screen closes with
 * RESULT_OK once the server reports no error. The title and the interface name come from
 * overridable methods, so subclasses can reuse the screen for another approval. The approval
 * controls are hidden unless the request's status is "0".
 */
package net.fentalio.vsfa.v101v.attendance.approval;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

public class LeaveApprovalActivity extends VSfaBaseActivity implements View.OnClickListener {
    /**
     * The extra under this key must hold a LeaveApprovalEntity; onCreate reads its fields without
     * a null check.
     */
    public static final String INTENT_APPROVAL_KEY  = "INTENT_APPROVAL_KEY";
    protected LeaveApprovalEntity mApprovalEntity;
    private EditText edtApprovalRemark;

    /**
     * Subclasses override this to relabel the screen.
     */
    public int getTitleStringRes(){
        return R.string.title_leave_approval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approval_leave_activity);
        mApprovalEntity = getIntent().getParcelableExtra(INTENT_APPROVAL_KEY);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(getTitleStringRes());
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.title_leave_approval_record);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The incoming intent is reused with a new target class, so the record list
                // receives the same extras, including the approval entity.
                Intent intent = getIntent().setClass(mContext,LeaveApprovalRecordListActivity.class);
                startActivity(intent);
            }
        });


        ((TextView) findViewById(R.id.tvProsenName)).setText(mApprovalEntity.getPersonName());
        ((TextView) findViewById(R.id.tvVacationType)).setText(mApprovalEntity.getVacationType());
        ((TextView) findViewById(R.id.tvStartDateTime)).setText(mApprovalEntity.getStartDateTime());
        ((TextView) findViewById(R.id.tvEndDateTime)).setText(mApprovalEntity.getEndDateTime());
        ((TextView) findViewById(R.id.tvRemark)).setText(mApprovalEntity.getRemark());
        edtApprovalRemark = (EditText) findViewById(R.id.edtApprovalRemark);
        // Pass and reject both go to onClick, which tells them apart only by their view tag.
        findViewById(R.id.btnPass).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnNoPass).setOnClickListener(new OnNoRepeatClickListener(this));
        // Any status other than "0" hides the approval layout, leaving the screen read-only.
        if (!mApprovalEntity.getApprovalStatus().equals("0"))
            findViewById(R.id.layoutApproval).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // The tag of the tapped button supplies the status key sent as ApprovalStatus.
        String approvalStatusKey = (String) view.getTag();
        toApproval(approvalStatusKey);
    }

    public void toApproval(String approvalStatusKey) {
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncBaseEntity> listener = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncBaseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(final AsyncBaseEntity result) throws Exception {
                // A null result is shown as a network error. Otherwise the server message is
                // always shown, but the screen closes only when there is no error, so the user can
                // retry.
                if(result == null)
                {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                }else {
                    ToastEx.makeTextAndShowShort(result.Message);
                    if (!result.isResultHadError()) {
                        LeaveApprovalActivity.this.setResult(RESULT_OK);
                        LeaveApprovalActivity.this.finish();
                    }
                }
            }
        };

        // The request sends the entity's ID, name and dates with the approver's remark (turned
        // into a non-null string) and the chosen status, with a progress dialog shown.
        new AsyncGetInterface<AsyncBaseEntity>(mContext, getInterfaceUrl(),
                listener,
                AsyncBaseEntity.class)
                .addRequestParams("ID", mApprovalEntity.getTID())
                .addRequestParams("PersonName", mApprovalEntity.getPersonName())
                .addRequestParams("StartDateTime", mApprovalEntity.getStartDateTime())
                .addRequestParams("EndDateTime", mApprovalEntity.getEndDateTime())
                .addRequestParams("ApprovalRemark", TextUtils.valueOfNoNull(edtApprovalRemark.getText()))
                .addRequestParams("ApprovalStatus", approvalStatusKey)
                .setIsShowDialog(true)
                .execute();
    }

    /**
     * Interface name passed to AsyncGetInterface; subclasses override it to send the decision
     * elsewhere.
     */
    protected String getInterfaceUrl(){
        return "AttendanceManage.LeaveAudit.LeaveAudit";
    }

}
