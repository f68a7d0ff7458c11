/*
 * Reuses the downloaded customer detail screen to review one pending customer approval request.
 * The request arrives as a parcelable intent extra, and its applicant and apply date fill the
 * header. Only a request whose status key is "01" gets working pass, reject and nearby-customer
 * buttons; any other status hides the approval area. A pass or reject posts the decision to the
 * server through toApproval, which finishes with RESULT_OK on success.
 */
package net.fentalio.vsfa.v102v.customer.approval.added;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v102v.customer.CustomerDetailDownloadActivity;

public class AddedApprovalWithFullCustomerDetailActivity extends CustomerDetailDownloadActivity {
    public static final String INTENT_APPROVAL_CUSTOMER_KEY = "INTENT_APPROVAL_CUSTOMER_KEY";
    /**
     * This is required: if the intent extra is missing, the field is null and the following
     * setText calls throw.
     */
    protected CustomerAddedApprovalEntity mApprovalEntity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base screen's action bar is hidden, since approval actions take its place.
        findViewById(R.id.layoutAction).setVisibility(View.GONE);
        mApprovalEntity = (CustomerAddedApprovalEntity) getIntent().getParcelableExtra(INTENT_APPROVAL_CUSTOMER_KEY);

        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_customer_approval);
        ((TextView) findViewById(R.id.txvMakerPersonName)).setText(mApprovalEntity.getApplyPersonName());
        ((TextView) findViewById(R.id.tvApplyTime)).setText(mApprovalEntity.getApplyDate());
        // The string is compared directly, so a null status key throws here.
        if(mApprovalEntity.getStatusKey().equals("01")) {
            // The status sent is the clicked button's view tag, and a pass sends no remark.
            findViewById(R.id.btnPass).setOnClickListener(v -> toApproval((String) v.getTag(),null));
            // This uses the inherited downloaded customer's coordinates. The nearby list refuses
            // to open when either one is zero or below.
            findViewById(R.id.btnOpen).setOnClickListener(v->AddedApprovalNearbyCustomerListActivity.start(this,downLoadCustomer.getCustomerName(),downLoadCustomer.getLNG(),downLoadCustomer.getLAT()));
            // A reject goes through the dialog first, and only a non-blank remark reaches
            // toApproval.
            findViewById(R.id.btnNoPass).setOnClickListener(v ->
                    new AddedApprovalNoPassDialog(mContext).setOnSaveListener(value -> toApproval((String) v.getTag(), value)).show());
        }
        else{
            findViewById(R.id.layoutApproval).setVisibility(View.GONE);
        }
    }


    @Override
    public void setContentView(int layoutResID) {
        // Any layout id passed in is ignored and the approval layout is always used.
        super.setContentView(R.layout.customer_added_approval_activity2);
    }

    /**
     * 审批
     */
    public void toApproval(String statusKey,String remark){
        // The callback gets null on a network failure and shows a generic error. Otherwise it
        // shows the server's message, and only an error-free result sets RESULT_OK and closes the
        // screen.
        AsyncGetInterface<AsyncBaseEntity> asyncHelper = new AsyncGetInterface<>(
                mContext,
                "BaseData.Customer.CheckCustomer", result -> {
            if(result ==null){
                //出现网络连接异常
                ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                return;
            }
            ToastEx.makeTextAndShowShort(result.Message);
            if(!result.isResultHadError()){
                setResult(RESULT_OK);
                finish();
            }
        }, AsyncBaseEntity.class);
        asyncHelper.addRequestParams("StatusKey", statusKey);
        // The customer id sent is the approval entity's TID.
        asyncHelper.addRequestParams("CustomerID", mApprovalEntity.getTID());
        asyncHelper.addRequestParams("AuditRemark", remark);
        asyncHelper.setIsShowDialog(true);
        asyncHelper.execute();
    }
}
