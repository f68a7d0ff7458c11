/*
 * Shows one customer-close request that arrives as a Parcelable intent extra, lets the user pass
 * or reject it with a remark, and sends the decision to the server. Each of the two decision
 * buttons goes through onClick, which reads the button's tag and hands it to toApproval as the
 * CheckType. toApproval posts the check type, the request's TID and the remark. On success the
 * screen sets RESULT_OK and closes, which the list screen uses to reload. Requests whose status
 * key is not 0 show read-only, with the decision area hidden.
 */
package net.fentalio.vsfa.v102v.customer.approval.close;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;

public class CloseApprovalActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Extra key under which the caller puts the CustomerCloseApprovalEntity;
     * CloseApprovalListActivity uses it when opening this screen.
     */
    public static final String INTENT_APPROVAL_CUSTOMER_KEY = "INTENT_APPROVAL_CUSTOMER_KEY";

    private EditText edtApprovalMark;

    /**
     * Read from the intent in onCreate and dereferenced there and in toApproval without a null
     * check, so every caller must supply the extra.
     */
    protected CustomerCloseApprovalEntity mApprovalEntity;

    public int getTitleStringRes() {
        return R.string.title_customer_close_approval;
    }


    @Override
    public void onClick(View v) {
        // The clicked view's tag is cast to String and sent unchanged as CheckType, so each button
        // wired to this listener must carry a String tag or the cast throws.
        toApproval((String) v.getTag());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.customer_close_approval_activity);

        mApprovalEntity = (CustomerCloseApprovalEntity) this.getIntent().getParcelableExtra(INTENT_APPROVAL_CUSTOMER_KEY);

        // header
        this.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) this.findViewById(R.id.txvTitle)).setText(getTitleStringRes());

        ((TextView) this.findViewById(R.id.txvCustomerName)).setText(mApprovalEntity.getCustomerName());
        // Same channel-label call the list adapter makes for each row, so the label reads the same
        // on both screens.
        CM11_BasiceDataConfigEntity.DAO.setNewTextIfNeed4Channel(getTextView(R.id.txvCustomerChannel));
        ((TextView) this.findViewById(R.id.tvCustomerChannel)).setText(mApprovalEntity.getChannelName());
        ((TextView) this.findViewById(R.id.tvCustomerAddress)).setText(mApprovalEntity.getAddress());
        ((TextView) this.findViewById(R.id.tvCloseName)).setText(mApprovalEntity.getCloseName());
        ((TextView) this.findViewById(R.id.tvApplyTime)).setText(mApprovalEntity.getApplyDate());
        edtApprovalMark = (EditText) this.findViewById(R.id.edtApprovalMark);

        GridView gvCustomerPhotos = (GridView) findViewById(R.id.gvCustomerPhotos);
        // A null or empty photo list hides the grid and also the views ViewUtils returns for
        // sibling offsets -1 and -2, each only when one is found.
        if (mApprovalEntity.getListPhoto() == null || mApprovalEntity.getListPhoto().isEmpty()) {
            gvCustomerPhotos.setVisibility(View.GONE);
            View siblingView = ViewUtils.getSiblingView(gvCustomerPhotos, -1);
            if (siblingView != null) {
                siblingView.setVisibility(View.GONE);
            }
            siblingView = ViewUtils.getSiblingView(gvCustomerPhotos, -2);
            if (siblingView != null) {
                siblingView.setVisibility(View.GONE);
            }
        } else {
            // Item clicks are wired only when photos exist, so onItemClick always has a non-empty
            // adapter behind it.
            gvCustomerPhotos.setAdapter(new ShowDetailImgsAdapter(this, mApprovalEntity.getListPhoto()));
            gvCustomerPhotos.setOnItemClickListener(this);
        }

        // Both buttons route to this activity's onClick through OnNoRepeatClickListener, so pass
        // and reject differ only by their tag.
        findViewById(R.id.btnPass).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnNoPass).setOnClickListener(new OnNoRepeatClickListener(this));

        // Status key 0 marks a pending request, the only kind that still takes a decision, so any
        // other key hides the whole input layout.
        if (mApprovalEntity.getStatusKey() != 0) { // 非待审核的，都要隐藏审核输入栏
            findViewById(R.id.layoutApproval).setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { // 预览图片
        // 跳转至看大图页面
        String strImgFilePath = (String) parent.getAdapter().getItem(position);
        // The adapter item is a stored path string; VSfaConfig.getImageSDFile turns it into a File
        // whose absolute path the viewer opens.
        ShowBigPicActivity.showImage(this, VSfaConfig.getImageSDFile(strImgFilePath).getAbsolutePath());
    }


    /**
     * 审批
     *
     * @param CheckType 审批结果
     */
    public void toApproval(String CheckType) {
        // A null result means the request failed and a generic network toast is shown. Otherwise
        // the server message is always shown, and only a result without error sets RESULT_OK and
        // finishes. On error the screen stays open so the user can retry.
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener listener = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncBaseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncBaseEntity result) throws Exception {
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else {
                    ToastEx.makeTextAndShowShort(result.Message);
                    if (!result.isResultHadError()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }

            }


        };

        // CloseID is the entity's TID, and Reason is the remark text, turned into a non-null
        // string by valueOfNoNull so an empty field is still sent. A progress dialog is shown
        // while the request runs.
        new AsyncGetInterface<>(mContext, getInterfaceUrl(), listener, AsyncBaseEntity.class)
                .addRequestParams("CheckType", CheckType)
                .addRequestParams("CloseID", mApprovalEntity.getTID())
                .addRequestParams("Reason", TextUtils.valueOfNoNull(edtApprovalMark.getText()))
                .setIsShowDialog(true)
                .execute();
    }

    /**
     * Protected, so a subclass can point the same screen at another endpoint.
     */
    protected String getInterfaceUrl() {
        return "BaseData.Customer.CheckCloseCustomerList";
    }
}
