/*
 * Shows a dialog that hosts a web page for the current customer and lets the user either go back
 * or save anyway. onCreate inflates the layout, builds a WebLayout whose launch URL comes from the
 * server config plus the activity's customer ID, and wires two buttons. A JavaScript bridge gives
 * the page read access to the owning WorkStepManagerActivity: the CPR data waiting to be saved,
 * the customer's channel key, the customer record as JSON and its region ID. The confirm button
 * dismisses the dialog and then runs the callback supplied at construction, so the caller decides
 * how the save continues.
 */
package net.fentalio.vsfa.v126v.must_sell;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprManager;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprSetManager;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CodeItemTipDialog extends BaseDialog{
    private static final String TAG = "CodeItemTipDialog";
    /**
     * Owning activity; every bridge method reads customer and step state through it.
     */
    private final WorkStepManagerActivity mWorkStepManagerActivity;
    /**
     * Runs only when the confirm button is pressed, after the dialog has been dismissed.
     */
    private final Runnable mOnContinueSaveClick;

    public CodeItemTipDialog(@NonNull WorkStepManagerActivity context,
                             @NonNull Runnable onContinueSaveClick) {
        super(context);
        mWorkStepManagerActivity = context;
        mOnContinueSaveClick = onContinueSaveClick;
    }

    public WorkStepManagerActivity getWorkStepManagerActivity(){
        return mWorkStepManagerActivity;
    }

    /**
     * Must run after setContentView because it looks up the WebLayout in the inflated layout.
     * ServerConfig.getWebServiceUrl combines the fixed H5 route with the activity's customer ID to
     * form the launch URL.
     */
    private void initView_WebLayout() {
        WebLayout webLayout = (WebLayout) getView(R.id.webLayout);
        WebLayoutConfig webLayoutConfig = new WebLayoutConfig(getWorkStepManagerActivity(), webLayout)
                .setLaunchUrl(ServerConfig.getWebServiceUrl(
                        "/H5/Module/FinishVisit/FinishVisit.dist/#/pages/jmlyp/code_item"
                        , getWorkStepManagerActivity().getCustomerID()));
        // The page's JavaScript can call only the methods marked @JavascriptInterface, and WebView
        // runs them on its own background thread rather than the UI thread. Each method returns
        // null as soon as an object it needs is missing, so the page must handle a null result.
        webLayoutConfig.setDefaultWebJavascriptBridge(new WebJavascriptBridge(getWorkStepManagerActivity(), webLayout) {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String getAllNeedSaveDataOfCpr() {
                // Asks the activity for its CprSetManager state manager. If there is none, the
                // page gets null instead of a JSON string.
                CprManager manager = getWorkStepManagerActivity().getStateManager(CprSetManager.class);
                if (manager == null) return null;
                return JsonUtils.toJson(manager.getAllNeedSaveData());
            }

            /**
             * 获取当前销售任务的客户渠道ID
             *
             * @return 当前销售任务的客户渠道ID
             */
            @SuppressWarnings("unused")
            @JavascriptInterface
            @Nullable
            public String getCustomerChannelKey() {
                if (getWorkStepManagerActivity() == null) return null;
                WorkStepManagerActivity.WorkCustomerArgs entityArgs = getWorkStepManagerActivity().getCustomerEntity();
                if (entityArgs == null) return null;
                KeyValueEntity channelKeyAndName = entityArgs.getCustomerChannelKeyAndName();
                if (channelKeyAndName == null) return null;
                return channelKeyAndName.getKey();
            }

            /**
             * 获取当前销售任务的客户信息
             *
             * @return 当前销售任务的客户信息
             */
            @SuppressWarnings("unused")
            @JavascriptInterface
            @Nullable
            public String getCustomerEntity() {
                if (getWorkStepManagerActivity() == null) return null;
                // Looks the customer up again on every call, using the activity's current customer
                // ID, and serializes the whole entity with JsonUtils.
                CustomerEntity workCustomerID = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getWorkStepManagerActivity().getCustomerID());
                if (workCustomerID == null) return null;
                return JsonUtils.toJson(workCustomerID);
            }

            /**
             * 获取当前销售任务的客户 所在省份代码
             *
             * @return 当前销售任务的客户 所在省份代码
             */
            @JavascriptInterface
            @SuppressWarnings("unused")
            @Nullable
            public String getStateRegionID() {
                if (getWorkStepManagerActivity() == null) return null;
                // Same lookup as getCustomerEntity, but returns only the region field of the
                // record.
                CustomerEntity workCustomerID = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getWorkStepManagerActivity().getCustomerID());
                if (workCustomerID == null) return null;
                return workCustomerID.getStateRegionID();
            }
        });

        // Called last, after the bridge has been registered on the config.
        webLayoutConfig.init();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because initView_WebLayout and the button lookups below find
        // their views in it.
        setContentView(R.layout.code_item_tip);
        initView_WebLayout();
        // Cancel only logs the choice and closes the dialog; the pending save does not continue.
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            LogEx.i(TAG,"用户选择了:继续补码");
            dismiss();
        });
        // Confirm logs the choice, closes the dialog first, and then continues the save through
        // the callback given to the constructor.
        findViewById(R.id.btnConfirm).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                LogEx.i(TAG,"用户选择了:仍然保存");
                dismiss();
                if(mOnContinueSaveClick!=null){
                    mOnContinueSaveClick.run();
                }
            }
        });
    }

    @Override
    protected void setDefaultMarginSpace(){
        // Sizes the window to the screen minus a margin on each side. Example: a 1080-pixel-wide
        // screen with a 48-pixel side margin gives a width of 1080 - 96 = 984 pixels. The vertical
        // margin is twice the base_unit_size_twice dimension and is applied at the top and at the
        // bottom.
        float horizontalMargin = ResourceUtils.getDimension(net.fentalio.framework.R.dimen.base_dialog_margin_left_right);
        float verticalMargin = ResourceUtils.getDimension(R.dimen.base_unit_size_twice)*2;
        Window window = getWindow();
        window.setLayout((int)(ScreenUtils.getWidthPixels() - horizontalMargin * 2)
                ,(int)(ScreenUtils.getHeightPixels() - verticalMargin * 2));
        double width = ScreenUtils.getWidthPixels();
        double height = ScreenUtils.getHeightPixels();
        // Height divided by width. Below 1.5 an error is logged with both values, but the window
        // size is left unchanged. Example: 1080x2340 gives about 2.17 and logs nothing, while a
        // landscape 2340x1080 gives about 0.46 and is logged.
        double widthHeightRatio = height / width;
        if (widthHeightRatio < 1.5)
        {
            LogEx.e(this.getClass().getSimpleName(), "屏幕宽度获取的值不一致异常", "纵横比=", widthHeightRatio, "widthPixels=", width, "heightPixels=", height);
        }
    }
}
