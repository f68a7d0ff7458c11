/*
 * Hosts a pay QR page inside a full-screen dialog that cannot be cancelled. It shows the manager's
 * amount and loads an H5 page through a JavaScript bridge. The page path comes from a lessee
 * setting with a built-in default, joined with the customer ID by ServerConfig.getWebServiceUrl.
 * The page reads the customer number, bill number and amount through the bridge. It reports back
 * by calling close, which cancels the dialog, or onPaySuccess, which swaps the close button for
 * the sure button. The sure button only runs mOnOk and does not dismiss the dialog itself.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;

public class PayQrDialog extends BaseFullScreenDialog {
    private static final String TAG = "银联支付";
    @NonNull
    private final AvoidOnActivityResultStarter mStarter;
    private final String mCustomerId;
    private final String mCustomerNumber;
    private final MakeCollectionsManager mManager;
    private final Runnable mOnOk;
    private WebLayout mWebLayout;

    public PayQrDialog(@NonNull AvoidOnActivityResultStarter starter, String customerId, String customerNumber, MakeCollectionsManager manager, Runnable onOk) {
        super(starter.getContext());
        // Back presses and outside touches cannot dismiss the dialog. Within this class it closes
        // only through the close button or the page's close call, while the sure button leaves
        // that to mOnOk.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mStarter = starter;
        mCustomerId = customerId;
        mCustomerNumber = customerNumber;
        mManager = manager;
        mOnOk = onOk;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_qr_dialog);
        LogEx.i(TAG, "待支付金额=",mManager.getTotalAmountOfYinLianZhiFu());
        getTextView(R.id.txvTotalAmount).setText(TextUtils.getString(R.string.z1020, mManager.getTotalAmountOfYinLianZhiFu()));

        // mWebLayout is assigned inside the constructor arguments, which are evaluated before the
        // bridge below is created. So the bridge and its posted callbacks see a non-null layout.
        new WebLayoutConfig(mStarter,(mWebLayout = (WebLayout) this.findViewById(R.id.webLayout)))
                .setLaunchUrl(ServerConfig.getWebServiceUrl(
                        CM01_LesseeCM.getValueOnlyFromMainServer("YinLianZhiFuPayQrH5Url", "/H5/Module/ShouKuan/ShouKuan.dist/#/pages/index"),
                        mCustomerId))
                .setDefaultWebJavascriptBridge(new WebJavascriptBridge(mStarter,mWebLayout){
                    @JavascriptInterface
                    public String getCustomerNumber(){
                        return mCustomerNumber;
                    }
                    @JavascriptInterface
                    public String getBillNumber(){
                        return mManager.getBillNumber();
                    }
                    @JavascriptInterface
                    public String getTotalAmount(){
                        return mManager.getTotalAmountOfYinLianZhiFu();
                    }
                    @Override
                    @JavascriptInterface
                    public void close(){
                        // JavaScript interface methods are called off the main thread, so dialog
                        // and view changes are posted to the layout. The getters above read their
                        // values directly on that thread instead.
                        mWebLayout.post(() -> {
                            LogEx.i(TAG, "放弃支付");
                            PayQrDialog.this.cancel();
                        });
                    }
                    @JavascriptInterface
                    public void onPaySuccess(){
                        LogEx.i(TAG, "支付成功");
                        mWebLayout.post(() -> {
                            // After a reported payment the button row no longer offers cancel, so
                            // the user must confirm instead.
                            PayQrDialog.this.getView(R.id.btnClose).setVisibility(View.GONE);
                            PayQrDialog.this.getView(R.id.btnSure).setVisibility(View.VISIBLE);
                        });
                    }
                })
                .init();

        getView(R.id.btnSure).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                LogEx.i(TAG, "确认保存");
                mOnOk.run();
            }
        });
        getView(R.id.btnClose).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                LogEx.i(TAG, "取消支付");
                cancel();
            }
        });
    }
}
