/*
 * Base screen for submitting per-product counts for one customer to a web action that each
 * subclass names. On first creation it opens the customer picker; the picked customer's ID and
 * name become arguments of a ReportProductStockFragment added to the fragment container, and
 * leaving the picker without a result closes the screen. Submitting saves the fragment, reads its
 * state manager's pending data and posts customer, login person name and the product list as JSON.
 * A successful response ends the screen with RESULT_OK, and a confirmed back press ends it with
 * RESULT_CANCELED.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;

public abstract class BaseReportProductCountActivity extends VSfaBaseActivity implements IStateManagerMapper {
    private static final String TAG = "BaseReportProductCountActivity";
    /**
     * Set when the picker returns, or from the container in onCreate after re-creation;
     * reportProduct dereferences it.
     */
    private ReportProductStockFragment fragment;

    @Nullable
    @Override
    public <T extends IStateManager> T getStateManager(@NonNull Class<T> stateManagerClass) {
        // Answers every request with a new ReportProductStockManager, whatever class is passed;
        // the cast to T is unchecked.
        return (T) new ReportProductStockManager();
    }

    @Override
    public void onBackPressed() {
        // The system back key and the left title button both land here, and nothing happens unless
        // the user confirms in the question dialog.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back,
                R.string.label_cancel, null,
                R.string.label_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls clear on a fresh manager with the activity context before
                        // reporting RESULT_CANCELED and finishing.
                        new ReportProductStockManager().clear(mContext);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_product_stock_activity);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.txvTitle)).setText(getTitleName());

        Button btnAction = (Button) findViewById(R.id.btnRight);
        btnAction.setText("提交");
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportProduct();
            }
        });
        // The fragment does not exist until a customer is picked in this picker, or until it is
        // restored with the activity.
        fragment = (ReportProductStockFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment == null) {
            onCustomerNameClick();
        }
    }

    @StringRes
    protected abstract int getTitleName();

    protected void onCustomerNameClick(){
        // The picker's result arrives through this framework listener rather than through
        // onActivityResult.
        startActivityForResult(new Intent(mContext, SelectReportCustomerListActivity.class), new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Cancelling the picker, or returning without data, closes this screen after a
                // toast, so the fragment is never created without a customer.
                if (resultCode != RESULT_OK || data == null) {
                    ToastEx.makeTextAndShowLong("提报客户不能为空!");
                    finish();
                    return;
                }

                String CustomerID = data.getStringExtra("INTENT_EXTRA_KEY_NAME_CUSTOMER_ID");
                String CustomerName = data.getStringExtra("INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME");
                getTextView(R.id.tvCustomerName).setText(CustomerName);

                Bundle arguments = new Bundle();
                // Of the six arguments only the customer ID and name carry values; the visit
                // record, code, address and product group keys are put as empty strings.
                arguments.putString("通过getArguments()传递过来的拜访记录（VisitRecord）对应KEY", "");
                arguments.putString("拜访的客户ID", CustomerID);
                arguments.putString("拜访的客户名称", CustomerName);
                arguments.putString("拜访的客户编码", "");
                arguments.putString("拜访的客户地址", "");
                arguments.putString("产品客户组id", "");

                fragment = new ReportProductStockFragment();
                fragment.setArguments(arguments);

                // Added to the same container that onCreate searches, so a re-created activity
                // finds it there instead of reopening the picker.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
            }
        });
    }

    private void reportProduct() {
        // The fragment saves before its state manager is asked for pending data; reversing the two
        // would read data from before this save.
        fragment.onSave();
        ReportProductStockNeedSaveData stockNeedSaveData = fragment.getStateManager().getNeedSaveData();

        // Null data or an empty product list stops here with a warning and sends nothing.
        if (stockNeedSaveData == null || stockNeedSaveData.ReportStockProducts.isEmpty()) {
            ToastEx.show(R.string.label_order_empty_warning);
            return;
        }

        // The request goes to the subclass's action name; the listener handles no response, a
        // non-zero result code, missing Data and then success, in that order.
        new AsyncGetInterface<ResultResponse>(BaseReportProductCountActivity.this,
                getWebApiActionName(),
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(final ResultResponse responseObj) {
                        if (responseObj == null) {
                            LogEx.w(TAG, "responseObj == null");
                            // The error dialog is posted to the UI thread from the completion
                            // callback.
                            BaseReportProductCountActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageUtils.showErrorMessageBox(mContext, null,
                                            mContext.getString(R.string.label_Net_error_info_message),false);
                                }
                            });
                            return;
                        }
                        // Any non-zero result code shows the server's Message in a dialog and ends
                        // handling.
                        if (responseObj.ResultCode >= 100 || responseObj.ResultCode != 0) {
                            LogEx.w(TAG, "responseObj", responseObj);
                            BaseReportProductCountActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageUtils.showOkMessageBox(mContext, "信息", responseObj.Message);
                                }
                            });
                            return;
                        }

                        // A zero result with null Data is not treated as success, so the screen
                        // stays open.
                        if(responseObj.Data == null) {
                            LogEx.w(TAG, "responseObj.Data == null! responseObj", responseObj);
                            ToastEx.makeTextAndShowLong("获取到的数据为空!");
                            return;
                        }

                        if( responseObj.ResultCode != 0 ) {
                            ToastEx.makeTextAndShowLong(responseObj.Message);
                        }else {
                            ToastEx.makeTextAndShowLong(responseObj.Message);
                            // Only a zero result code with non-null Data reaches here; the message
                            // is toasted and the caller receives RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                },
                ResultResponse.class
        )
                .addRequestParams("CustomerId", stockNeedSaveData.CustomerId)
                .addRequestParams("CustomerName", stockNeedSaveData.CustomerName)
                .addRequestParams("PersonName", VSfaApplication.getInstance().getLoginEntity().getPersonName())
                .addRequestParams("ProductDetails", JsonUtils.toJson(stockNeedSaveData.ReportStockProducts))
                .setDialogMessage("请稍后...")
                .execute();
    }

    /**
     * Subclasses name the web action that receives the submission.
     */
    @NonNull
    protected abstract String getWebApiActionName();

    /**
     * Only ResultCode, Message and Data are read, and Data only for null, so the parameter class
     * declares no fields.
     */
    public static class ResultResponse extends AsyncBaseEntity<ResultResponseParams>{
    }

    public static class ResultResponseParams{

    }
}
