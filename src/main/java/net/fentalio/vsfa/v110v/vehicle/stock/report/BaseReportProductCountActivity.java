/*
 * Runs a screen where one customer's product stock report is entered and sent to a web API. On
 * first start it opens a customer picker, and the picked customer's id and name go into a new
 * ReportProductStockFragment; if the picker is cancelled, the screen closes. The commit button has
 * the fragment save its input, checks the shared state manager for an empty or invalid report,
 * then posts the customer, the person and the product details under an action name that a subclass
 * supplies. Back asks for confirmation, then clears the lazily created state manager before
 * finishing.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * 上报库存
 */
public abstract class BaseReportProductCountActivity extends VSfaBaseActivity implements IStateManagerMapper {
    /**
     * Log tag passed to LogEx for the response warnings in onSaveClick.
     */
    private static final String TAG = "BaseReportProductCountActivity";
    /**
     * Null until the picker returns a customer or the activity is restored with its fragment;
     * onSaveClick and checkIsHadError dereference it.
     */
    private ReportProductStockFragment fragment;
    /**
     * Created on the first getStateManager call and returned for every later call.
     */
    private ReportProductStockManager mReportProductStockManager;

    /**
     * The subclass supplies the string resource that onCreate puts in txvTitle.
     */
    @StringRes
    protected abstract int getTitleName();

    /**
     * The subclass supplies the web API action that onSaveClick passes to AsyncGetInterface.
     */
    @NonNull
    protected abstract String getWebApiActionName();

    /**
     * 检查完整性
     */
    private boolean checkIsHadError() {
        // A missing save-data object counts as an empty report, the same as an empty
        // ReportStockProducts list.
        ReportProductStockNeedSaveData needSaveData = fragment.getStateManager().getNeedSaveData();
        boolean isEmpty = needSaveData == null || (needSaveData.ReportStockProducts.isEmpty());
        // Returning true tells onSaveClick to stop, so an empty report only shows a toast and
        // nothing is sent.
        if(isEmpty) {
            ToastEx.show(R.string.label_order_empty_warning);
            return true;
        }else {
            // Every error message from the state manager check is joined with newlines into one
            // message box.
            List<String> errorMessages = fragment.getStateManager().check(mContext, null);
            if (errorMessages != null && errorMessages.size() > 0) {
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1066), android.text.TextUtils.join("\n", errorMessages));
                return true;
            }
            return false;
        }
    }
    /**
     * The key is not consulted: each call returns the same ReportProductStockManager through an
     * unchecked cast, whatever class is asked for.
     */
    @Override
    @NonNull
    public <T extends IStateManager> T getStateManager(@NonNull Class<T> key) {
        if(mReportProductStockManager == null)
            mReportProductStockManager = new ReportProductStockManager();
        return (T) mReportProductStockManager;
    }

    @Override
    public void onBackPressed() {
        // Only the positive button has a listener; the cancel button passes null, so cancelling
        // leaves the screen and its input as they are.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.label_cancel, null, R.string.label_sure,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Clearing the state before finish drops the entered report along with the
                        // screen.
                        getStateManager(ReportProductStockManager.class).clear(mContext);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_product_stock_activity);

        // The title bar's left button goes through onBackPressed so it gets the same confirmation.
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.txvTitle)).setText(getTitleName());
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(TextUtils.getString(R.string.label_commit));
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        // The fragment is not added here. It only exists after the picker returns a customer,
        // or when it is restored with the activity.
        fragment = (ReportProductStockFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // On recreation the fragment manager restores the fragment into R.id.fragment, so the
        // picker only opens when none was found.
        if (fragment == null) {
            onCustomerNameClick();
        }
    }
    /**
     * The jobber-only flag is copied from this activity's own intent to the picker, and it
     * defaults to false when absent.
     */
    protected void onCustomerNameClick() {
            Intent intent = new Intent(mContext, SelectReportCustomerListActivity.class);//选择客户的界面
            boolean isOnlyJxsJob = getIntent().getBooleanExtra("EXTRA_KEY_BOL_IS_JXS_ONLY", false);
            intent.putExtra("EXTRA_KEY_BOL_IS_JXS_ONLY",isOnlyJxsJob);

        // The result comes back through this listener and not through the activity's
        // onActivityResult.
        startActivityForResult(intent,new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Both RESULT_OK and a non-null Intent are needed; any other result shows a toast
                // and finishes, so the screen never stays open without a customer.
                if (resultCode == RESULT_OK && data != null) {
                    String customerId = data.getStringExtra("INTENT_EXTRA_KEY_NAME_CUSTOMER_ID");
                    String customerName = data.getStringExtra("INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME");
                    getTextView(R.id.txvCustomerName).setText(customerName);
                    // Only the customer id and name from the picker are filled in; every other
                    // argument key gets an empty string.
                    Bundle bundle = new Bundle();
                    bundle.putString("\u901a\u8fc7getArguments()\u4f20\u9012\u8fc7\u6765\u7684\u62dc\u8bbf\u8bb0\u5f55\uff08VisitRecord\uff09\u5bf9\u5e94KEY", "");//拜访记录
                    bundle.putString("\u62dc\u8bbf\u7684\u5ba2\u6237ID", customerId);//客户ID
                    bundle.putString("\u62dc\u8bbf\u7684\u5ba2\u6237\u540d\u79f0", customerName);//客户名称
                    bundle.putString("\u62dc\u8bbf\u7684\u5ba2\u6237\u7f16\u7801", "");//客户编码
                    bundle.putString("\u62dc\u8bbf\u7684\u5ba2\u6237\u5730\u5740", "");//客户地址
                    bundle.putString("\u62dc\u8bbf\u65f6\u4e0e\u5ba2\u6237\u7684\u8ddd\u79bb\u5dee", "");//拜访时与客户的距离差
                    bundle.putString("\u4ea7\u54c1\u5ba2\u6237\u7ec4id","");//产品客户组ID
                    // The new fragment replaces the field and is added to the R.id.fragment
                    // container, which is where onCreate looks for it after recreation.
                    fragment = new ReportProductStockFragment();
                    fragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment, fragment)
                            .commit();
                } else {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1297));
                    finish();
                }
            }
        });
    }

    /**
     * Skips submitting once the activity has started to finish.
     */
    private void onSaveClick() {
       if(isFinishing())
           return;

        // onSave runs before the check so the state manager holds the latest input that
        // checkIsHadError reads.
        fragment.onSave();

        if(checkIsHadError())
            return;

            // Read only after the check passes, so it is non-null here. The request sends this
            // customer, the last-login person name and the savable product details as JSON, and it
            // shows a wait dialog while it runs.
            ReportProductStockNeedSaveData needSaveData = fragment.getStateManager().getNeedSaveData();
         new AsyncGetInterface<ResultResponse>(this, getWebApiActionName(),
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(final ResultResponse responseObj) {
                        // A null response means no usable reply came back, so a network error box
                        // is shown and the screen stays open for another try.
                        if (responseObj == null) {
                            LogEx.w(TAG, "responseObj == null");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageUtils.showErrorMessageBox(mContext,
                                            null,
                                            mContext.getString(R.string.label_Net_error_info_message),
                                            false);
                                }
                            });
                        } else if (responseObj.isResultHadError()) {
                            // The server reported an error, so its Message is shown in an OK box
                            // and the input is kept.
                            LogEx.w(TAG, "responseObj", responseObj);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageUtils.showOkMessageBox(mContext , TextUtils.getString(R.string.label_message), responseObj.Message);
                                }
                            });
                        } else {
                            // Success without Data only shows a toast and leaves the screen open.
                            if (responseObj.Data == null) {
                                LogEx.w(TAG, "responseObj.Data == null! responseObj", responseObj);
                                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1480));
                            }else if (!responseObj.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(responseObj.Message);
                            // The input is cleared only when the lessee setting for caching stock
                            // report input is off; otherwise it stays for the next report.
                            if (!CM01_LesseeCM.isEnableStockReportCacheTheInput()) {
                                fragment.getStateManager().clear();
                            }
                            // RESULT_OK tells the caller that the report was accepted.
                            setResult(RESULT_OK);
                            finish();
                            } else {
                                ToastEx.makeTextAndShowLong(responseObj.Message);
                            }
                        }
                    }
                }, ResultResponse.class)
                .addRequestParams("Version", "200512")
                .addRequestParams("CustomerId", needSaveData.CustomerId)
                .addRequestParams("CustomerName", needSaveData.CustomerName)
                .addRequestParams("PersonName", VSfaConfig.getLastLoginEntity().getPersonName())
                .addRequestParams("ProductDetails", JsonUtils.toJson(needSaveData.getSavableProductDetails()))
                .setDialogMessage("请稍后...")
                .execute();
    }

    /**
     * Response wrapper. Its Data type declares no fields, so the code only checks whether Data is
     * present and reads Message and the error flag.
     */
    public static class ResultResponse extends AsyncBaseEntity<ResultResponseParams> {
    }
    public static class ResultResponseParams {
    }
}
