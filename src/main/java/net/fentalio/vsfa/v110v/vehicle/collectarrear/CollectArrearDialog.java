/*
 * Shows a modal dialog for collecting a payment against a single ArrearEntity and posts that
 * payment to the server. The constructor builds and shows the dialog at once, displaying the
 * outstanding NoVerification amount. The save button validates the entered amount in onClick
 * before collectArrear sends it. A successful post calls
 * OnCollectArrearListener.onPaymentCompleted so the owner can reload, and the dialog closes after
 * any response.
 */
package net.fentalio.vsfa.v110v.vehicle.collectarrear;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class CollectArrearDialog implements View.OnClickListener {

    private ArrearEntity mArrear;

    private Context mContext;
    private Dialog mDialog;

    private EditText etCollectMoney;

    private OnCollectArrearListener mCollectArrearListener;

    /**
     * Constructing the object is enough to display it, because initPopuptWindow inflates and shows
     * the dialog right away; mContext must be an Activity, since it is cast for its layout
     * inflater.
     */
    public CollectArrearDialog(Context context, ArrearEntity arrear, @NonNull OnCollectArrearListener collectArrearListener) {
        mContext = context;
        mArrear = arrear;
        mCollectArrearListener = collectArrearListener;
        initPopuptWindow();
    }

    /**
     * Sends the bill TID and the raw entered text as BillSum. The action name depends on
     * CM01_LesseeCM.isEnableV5, and both paths use the same request body and response type.
     */
    private void collectArrear() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("ReceivableID", mArrear.TID);
        jsonObject.addProperty("BillSum", etCollectMoney.getText().toString());

        String actionName = CM01_LesseeCM.isEnableV5()
                ?
                "DMS.api.Collection.APPSaveCollectionV2" //如果V5透传
                :
                "BaseData.Customer.CustomerBalanceBill";
        AsyncGetInterface asyncGetInterface = new AsyncGetInterface<>(mContext, actionName, jsonObject, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(ResultResponse response) throws Exception {
                // A null response closes the dialog with no message. A server error is toasted,
                // and the dialog then closes as well.
                if (response == null) {
                    dismiss();
                    return;
                }
                if (!response.isResultHadError()) {
                    mCollectArrearListener.onPaymentCompleted();
                    dismiss();
                } else {
                    ToastEx.makeTextAndShowLong(response.Message);
                }
                dismiss();
            }
        },  ResultResponse.class);

        asyncGetInterface.setDialogMessage("请稍后...");
        asyncGetInterface.execute();
    }

    /**
     * The guard makes a call do nothing when the dialog is already closed or was never created.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Both buttons wrap this class in OnNoRepeatClickListener, so onClick tells close and save
     * apart by view ID. Touching outside the dialog does not close it.
     */
    public void initPopuptWindow() {
        View dialogView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.collect_arrear_dialog, null, false);

        dialogView.findViewById(R.id.tvClose).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) dialogView.findViewById(R.id.tvArrear)).setText(NumberUtils.getPrice(mArrear.NoVerification));
        etCollectMoney = (EditText) dialogView.findViewById(R.id.etCollectMoney);

        dialogView.findViewById(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener(this));
        mDialog = new Dialog(mContext, R.style.return_sales_stocksatus_dialog_Style);
        mDialog.setContentView(dialogView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvClose) {
            dismiss();
        } else if (id == R.id.btnSave) {
            // Validation runs in order. Blank input is refused. A value of 0 is refused and the
            // field is cleared. A value above the outstanding amount, or equal to -1, the fallback
            // passed to obj2double, is refused and the field is cleared. For example, with
            // NoVerification "50", entering 60 is rejected and 30 is submitted.
            String collectMoney = etCollectMoney.getText().toString();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(collectMoney)) {
                ToastEx.show(R.string.info_make_collection_add_shishou_amount_empty);
                return;
            }
            double collectMoneyNum = Utils.obj2double(collectMoney, -1);
            if (collectMoneyNum == 0) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_InputAmountNotTo0));
                etCollectMoney.setText(null);
                return;
            }
            // The outstanding amount is parsed with 0 as the fallback, which is the limit the
            // entered value is compared against.
            double arrearNum = Utils.obj2double(mArrear.NoVerification, 0);
            if (collectMoneyNum > arrearNum || collectMoneyNum == -1) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1614));
                etCollectMoney.setText(null);
            } else {
                collectArrear();
            }
        }
    }


    /**
     * Raised only after the server accepts the payment.
     */
    public interface OnCollectArrearListener {
        void onPaymentCompleted();
    }

    /**
     * The response body carries no fields; only the error flag and Message are read.
     */
    private static class ResultResponse extends AsyncBaseEntity<ResultResponse.ResponseParams> {
        static class ResponseParams {
        }
    }
}
