/*
 * Builds a settings screen in which each row loads a stored preference into a widget and saves it
 * again when the user changes it. onCreate sets up every section through the onCreate_* helpers.
 * Simple rows send their clicks to the shared onClick, which flips the row's checkbox so that the
 * checkbox's own listener does the saving. The camera rows depend on one another:
 * refreshAiCameraModeVisibility decides whether the AI camera and photomosaic rows are shown,
 * based on the built-in camera switch and on which SDK helpers are usable. The Bluetooth scanner
 * and printer pickers are started for a result, and onActivityResult reloads both device names
 * when they return.
 */
package net.fentalio.vsfa.v030v.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IdRes;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.ai.huawei.HuaweiCameraStartHelper;
import net.fentalio.ai.lenz.LenzCameraStartHelper;
import net.fentalio.ai.waiqin.WaiQinCameraStartHelper;
import net.fentalio.ai.xuanwu.XuanWuCameraStartHelper;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.CameraUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.printer.BtConfig;
import net.fentalio.printer.BtConfigActivity;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.TextSizeConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v006v.scan.BluetoothScannerConfig;
import net.fentalio.vsfa.v006v.scan.BluetoothScannerConfigActivity;
import net.fentalio.vsfa.v007v.print.PrintTypeListActivity;
import net.fentalio.vsfa.v009v.float_helper.FloatHelper;
import net.fentalio.vsfa.v009v.float_helper.SpeechHelper;
import net.fentalio.vsfa.v009v.float_helper.TipData;
import net.fentalio.vsfa.v009v.float_helper.TtsConfig4AudioFiles;
import net.fentalio.vsfa.v020v.sync.SyncCheckVersionAsyncTask;
import net.fentalio.vsfa.v031v.worktemplate.type02.WorkBySelectRouteDetailActivity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.sourceforge.opencamera.MyDebug;
import net.sourceforge.opencamera.PreferenceKeys;

/**
 * Acts as the shared click handler for rows that are registered with `new
 * OnNoRepeatClickListener(this)`, so onClick only receives clicks that pass through that wrapper.
 */
public class SettingActivity extends VSfaBaseActivity implements View.OnClickListener
{
    private static final String TAG = "SettingActivity";
    /**
     * The reminder seek bar covers progress 0..105. With the offset below this maps to reminder
     * values 15..120.
     */
    private static final int maxSeekBarProgress = 105;
    /**
     * Offset added to seek bar progress to get the stored reminder value, and subtracted when the
     * stored value is loaded back; progress 45 means a stored value of 60.
     */
    private static final int minRemindTime      = 15;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both pickers use this callback: the printer uses request code 0 and the scanner uses 1.
        // requestCode is not checked, so any OK result reloads both labels from their config
        // objects.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            ((TextView) findViewById(R.id.setting_bluetooth_scanner_select_device_name)).setText(new BluetoothScannerConfig().getName());
            ((TextView) findViewById(R.id.setting_bluetooth_print_select_device_name)).setText(new BtConfig().getName());
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each row handled by a toggle branch below only flips its checkbox. Saving happens in the
        // OnCheckedChangeListener attached in onCreate, so a row and its checkbox always stay in
        // step.
        int id = v.getId();
        if (id == R.id.layout_setting_check_new_version)
        {
            // Checks the network before building the request, so with no connection the user sees
            // a toast and no task is started.
            if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
                ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
                return;
            }
            SyncCheckVersionAsyncTask.CheckVersionRequestEntity requestEntity = new SyncCheckVersionAsyncTask.CheckVersionRequestEntity();
            // The account and domain come from the last login entity, so this branch relies on a
            // user having logged in before opening this screen.
            requestEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            // The version code is turned into a string with valueOfNoNull before it is put into
            // the request.
            requestEntity.setAppVersionCode(TextUtils.valueOfNoNull(Utils.getVersionCode(SettingActivity.this)));
            // Sends an MD5 of the value returned by getVersionMd5, not that value itself.
            requestEntity.setAppVersionMd5(Utils.computeMd5(Utils.getVersionMd5(this)));
            requestEntity.setDomainID(VSfaConfig.getLastLoginEntity().getDomainID());

            new SyncCheckVersionAsyncTask(requestEntity, SettingActivity.this, true).execute();
        }
        else if(id == R.id.btnLeft)
            this.onBackPressed();
        else if(id == R.id.layout_setting_diagnosis)
            startActivity(new Intent(this, DiagnosisActivity.class));
        else if(id == R.id.layout_setting_push)
            getCheckBox(R.id.ckb_setting_push).setChecked(!getCheckBox(R.id.ckb_setting_push).isChecked());
        else if(id == R.id.layout_setting_gps_detail)
            getCheckBox(R.id.ckb_setting_gps_detail).setChecked(!getCheckBox(R.id.ckb_setting_gps_detail).isChecked());
        else if(id == R.id.layout_setting_camera2_mode)
            getCheckBox(R.id.ckb_setting_camera2_mode).setChecked(!getCheckBox(R.id.ckb_setting_camera2_mode).isChecked());
        else if(id == R.id.layout_setting_select_route_and_ensure)
            getCheckBox(R.id.ckb_setting_select_route_and_ensure).setChecked(!getCheckBox(R.id.ckb_setting_select_route_and_ensure).isChecked());
        else if(id == R.id.layout_setting_select_last_order_product)
            getCheckBox(R.id.ckb_setting_select_last_order_product_ensure).setChecked(!getCheckBox(R.id.ckb_setting_select_last_order_product_ensure).isChecked());
        else if (id == R.id.layout_setting_bluetooth_print)
        {
            // The picker opens only after the location and Bluetooth permissions are granted,
            // through the callback passed here.
            PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
                Intent intent = new Intent(SettingActivity.this, BtConfigActivity.class);
                // Loads the list of allowed printer models from the local database, so the picker
                // can offer only those models.
                List<String> drives = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_print_drives));
                // putStringArrayListExtra needs an ArrayList, so this cast requires getStringList
                // to return one at runtime; any other List type would throw ClassCastException.
                intent.putStringArrayListExtra(BtConfigActivity.INTENT_OPTIONAL_PRINT_DEVICE_MODELS, (ArrayList<String>) drives);
                // Request code 0 marks the printer picker; onActivityResult refreshes the printer
                // label when it returns OK.
                startActivityForResult(intent, 0);
            }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        }
        else if(id == R.id.layout_setting_bluetooth_print_record)
            startActivity(new Intent(SettingActivity.this, PrintTypeListActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Each section below sets a checkbox's state before attaching its listener, so loading
        // saved values never triggers a write or a dialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        getTextView(R.id.txvTitle).setText(R.string.label_Setting);

        //“返回”按键
        this.findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        //“版本更新”按键
        this.findViewById(R.id.layout_setting_check_new_version).setOnClickListener(new OnNoRepeatClickListener(this));
        //诊断
        findViewById(R.id.layout_setting_diagnosis).setOnClickListener(new OnNoRepeatClickListener(this));
        // The reminder seek bar is set up early. It does not depend on the camera rows that
        // follow.
        onCreate_time_remind();
        //蓝牙扫码枪
        findViewById(R.id.layout_setting_bluetooth_scanner).setOnClickListener(new OnNoRepeatClickListener.OnClickListener(){
            @Override
            public void onClickEx(View v)
            {
                // Request code 1 marks the scanner picker; it uses the same permission gate as the
                // printer branch in onClick.
                PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> startActivityForResult(new Intent(mContext, BluetoothScannerConfigActivity.class), 1), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
            }
        });
        ((TextView) findViewById(R.id.setting_bluetooth_scanner_select_device_name)).setText(new BluetoothScannerConfig().getName());

        //蓝牙打印机
        findViewById(R.id.layout_setting_bluetooth_print).setOnClickListener(new OnNoRepeatClickListener(this));
        // The print record row goes through onClick, which opens the print type list without
        // asking for permissions.
        findViewById(R.id.layout_setting_bluetooth_print_record).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.setting_bluetooth_print_select_device_name)).setText(new BtConfig().getName());

        //消息推送
        findViewById(R.id.layout_setting_push).setOnClickListener(new OnNoRepeatClickListener(this));
        // The saved push flag is applied before the listener below exists, so this call does not
        // save it again.
        getCheckBox(R.id.ckb_setting_push).setChecked(VSfaConfig.getIsEnablePush());
        getCheckBox(R.id.ckb_setting_push).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                LogEx.d(TAG, "消息推送=", isChecked);
                // Saves the push flag straight away on every change; nothing else is triggered
                // here.
                VSfaConfig.setIsEnablePush(isChecked);
            }
        });

        // Runs before the camera sections; it only touches the float helper rows.
        onCreate_float_helper_voice();

        onCreate_gps_detail();

        // The take photo mode must be set up before camera2 and AI, because its saved built-in
        // camera flag controls whether those rows are visible.
        onCreate_take_photo_mode();

        onCreate_camera2_mode();

        // Sets the AI and photomosaic checkbox states, and may set up the threshold seek bar.
        onCreate_camera_ai();

        // Runs last among the camera sections, so the visibility it sets for the AI rows overrides
        // anything set by the helpers above.
        refreshAiCameraModeVisibility();

        //工作模版 - 选择线路
        findViewById(R.id.layout_setting_select_route_and_ensure).setOnClickListener(new OnNoRepeatClickListener(this));
        // A new DialogShowState is created for each read and write; the setting lives in whatever
        // store that class uses, not in these instances.
        getCheckBox(R.id.ckb_setting_select_route_and_ensure).setChecked(new WorkBySelectRouteDetailActivity.DialogShowState().getIsShowEnsureAlertDialog());
        getCheckBox(R.id.ckb_setting_select_route_and_ensure).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                LogEx.d(TAG, "工作模版 - 选择路线 时 是否显示确认对话框=", isChecked);
                // Saves whether choosing a route in the work template asks for confirmation.
                new WorkBySelectRouteDetailActivity.DialogShowState().setIsShowEnsureAlertDialog(isChecked);
            }
        });

        //订单采集时否带入最近一次订单的产品
        findViewById(R.id.layout_setting_select_last_order_product).setOnClickListener(new OnNoRepeatClickListener(this));
        // Loads whether order capture brings in the products from the most recent order, using the
        // same DialogShowState store.
        getCheckBox(R.id.ckb_setting_select_last_order_product_ensure).setChecked(new WorkBySelectRouteDetailActivity.DialogShowState().getIsLoadLastOrderProduct());
        getCheckBox(R.id.ckb_setting_select_last_order_product_ensure).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                LogEx.d(TAG, "订单采集- 是否带入最近一次订单的产品=", isChecked);
                // Saves the last-order product flag straight away on each change.
                new WorkBySelectRouteDetailActivity.DialogShowState().setIsLoadLastOrderProduct(isChecked);
            }
        });

        // Must stay after the other sections: changing the text size recreates the activity, which
        // runs this whole method again.
        onCreate_text_size();

        // This row uses a plain lambda rather than the no-repeat wrapper, so repeated taps each
        // show the toast again.
        findViewById(R.id.layout_setting_clear_web_cache).setOnClickListener(v -> {
            // Only sets a static flag; no cache is cleared here, and the log line says the
            // clearing happens the next time the browser starts.
            WebLayout.NeedClearWebViewCache = true;
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1424));
            LogEx.w(TAG, "已计划下次启动浏览器时清理缓存!");
        });
    }

    /**
     * Called from onCreate_camera_ai only when the Lenz or Baidu helper supports photomosaic. The
     * server flag then decides whether the user may toggle the row.
     */
    private void onCreate_ai_camera_mode_photomosaic(){
        // The default used when the main server gives no value is true, unless either dev build
        // flag is set.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSettingAiCameraPhotomosaicMode", !BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS))
        {
            findViewById(R.id.layout_setting_ai_camera_mode_photomosaic).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setChecked(!getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).isChecked());
                }
            });
            // Shows as checked when either the Lenz or the Baidu photomosaic is both supported and
            // enabled in preferences.
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setChecked((LenzCameraStartHelper.isCanUsePhotomosaic() && VSfaConfig.getTakePhotoIsUseLenzCameraPhotomosaic())
            || (BaiduCameraStartHelper.isCanUsePhotomosaic() && VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(6)));
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    LogEx.d(TAG, "启用AI公司SDK相机的AI拼接相机=", isChecked);
                    // Only one preference is written: Lenz takes priority over Baidu. If both
                    // support photomosaic, the Baidu flag is never changed from here.
                    if(LenzCameraStartHelper.isCanUsePhotomosaic())
                        VSfaConfig.setTakePhotoIsUseLenzCameraPhotomosaic(isChecked);
                    else if(BaiduCameraStartHelper.isCanUsePhotomosaic())
                        VSfaConfig.setTakePhotoIsUseBaiduCameraPhotomosaic(isChecked);
                }
            });
        }
        else
        {
            // Removing the click listener and disabling the checkbox makes the row read-only.
            // Clearing the drawables removes the checkbox graphic, so only the label text is
            // shown.
            findViewById(R.id.layout_setting_ai_camera_mode_photomosaic).setOnClickListener(null);
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setEnabled(false);
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setChecked(false);
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setText(TextUtils.getString(R.string.z2039));
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Reveals and sets up the photomosaic overlap threshold seek bar, but only when the main
     * server enables it; otherwise the row keeps its layout visibility.
     */
    private void onCreate_ai_threshold(){
        // This early return skips the listener setup too, so without the flag the threshold can't
        // be changed on this screen.
        if(!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSettingAiCameraThreshold"))
            return;
        {
            // The seek bar row is the label's parent view. It is shown together with its sibling
            // at offset -1, when there is one.
            View v = ((View) getTextView(R.id.txv_setting_ai_threshold).getParent());
            v.setVisibility(View.VISIBLE);

            v = ViewUtils.getSiblingView(v, -1);
            if(v != null)
                v.setVisibility(View.VISIBLE);
        }
        // Shown as a percentage; a stored value of 70 displays as "70%".
        getTextView(R.id.txv_setting_ai_threshold).setText(String.format("%d%%", VSfaConfig.getAiPhotomosaicModeThreshold()));
        SeekBar seekbar = findViewById(R.id.skb_setting_ai_threshold);
        // Progress is 0..100, and it is saved without any offset, unlike the reminder bar.
        seekbar.setMax(100);
        seekbar.setProgress(VSfaConfig.getAiPhotomosaicModeThreshold());
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /**进度条当前数字*/
            private int mProgress = seekbar.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mProgress = progress;
                getTextView(R.id.txv_setting_ai_threshold).setText(String.format("%d%%", progress));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogEx.d(TAG, "启用AI公司SDK相机的AI拼接相机重合度阀值=", this.mProgress);
                // Saves only when the user lets go of the bar, not on every step. The value is
                // stored in config and also pushed into both SDK helpers, so they use it without
                // reloading.
                VSfaConfig.setAiPhotomosaicModeThreshold(this.mProgress);
                BaiduCameraStartHelper.setAiPhotomosaicModeThreshold(this.mProgress);
                LenzCameraStartHelper.setAiPhotomosaicModeThreshold(this.mProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Chooses one of three states for the camera2 row: turned off by the server, which a long
     * press can override; usable, which toggles the OpenCamera preference; or not supported. The
     * row is then hidden unless the built-in camera is in use.
     */
    private void onCreate_camera2_mode()
    {
        // The server flag defaults to true, so the row is turned off unless the server says
        // otherwise or the user has forced it on.
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("DisableSupportsCamera2", true)
        && !VSfaConfig.isUserForceEnableSupportsCamera2())
        {
            // No click listener is set in this branch, so only a long press reacts. Returning true
            // consumes the long press.
            findViewById(R.id.layout_setting_camera2_mode).setOnLongClickListener(v -> {
                MessageUtils.showQuestionMessageBox(mContext,
                    "强制启用已下线功能？\n\n" +
                    "假如启用后出现【拍照黑屏无响应】的情况，可将此功能关闭后【重启】APP再使用.\n" +
                    "假如启用后出现【拍照黑屏无响应】的情况，可将此功能关闭后【重启】APP再使用.\n" +
                    "假如启用后出现【拍照黑屏无响应】的情况，可将此功能关闭后【重启】APP再使用.",
                    "算了", null, "强制启用", new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which)
                        {
                            // Once forced, the condition above is false on the next onCreate, so
                            // the row falls through to the supported or unsupported branch.
                            VSfaConfig.setUserForceEnableSupportsCamera2(true);
                            // recreate is posted instead of called directly, so it runs after the
                            // dialog's click handling has returned.
                            v.postDelayed(() -> recreate(), 0);
                        }
                    });
                return true;
            });
            getCheckBox(R.id.ckb_setting_camera2_mode).setEnabled(false);
            getCheckBox(R.id.ckb_setting_camera2_mode).setChecked(false);
            getCheckBox(R.id.ckb_setting_camera2_mode).setText(TextUtils.getString(R.string.z2039));
            getCheckBox(R.id.ckb_setting_camera2_mode).setCompoundDrawables(null, null, null, null);
        }
        else if(BuiltInCameraStartHelper.isCanUseOpenCameraAndSupportsCamera2(this))
        {
            findViewById(R.id.layout_setting_camera2_mode).setOnClickListener(new OnNoRepeatClickListener(this));
            // Reads and writes OpenCamera's own camera2 preference key in the default shared
            // preferences, so the built-in camera picks up the same value.
            getCheckBox(R.id.ckb_setting_camera2_mode).setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PreferenceKeys.getUseCamera2PreferenceKey(), false));
            getCheckBox(R.id.ckb_setting_camera2_mode).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The dialog only informs the user; the preference is saved below whether or
                    // not they read it.
                    MessageUtils.showOkMessageBox(mContext,
                        isChecked? "启用" : "禁用",
                        isChecked?
                            "启用APP内置相机的实验性功能后，部分厂家的手机 使用APP内置相机拍照时 原本有声音的，现在将变成静音。\n\n" +
                            "假如启用后出现【拍照黑屏无响应】的情况，可将此功能关闭后【重启】APP再使用.\n" +
                            "假如启用后出现【拍照黑屏无响应】的情况，可将此功能关闭后【重启】APP再使用.\n" +
                            "假如启用后出现【拍照黑屏无响应】的情况，可将此功能关闭后【重启】APP再使用."
                            :"禁用APP内置相机的实验性功能后，部分厂家的手机 使用APP内置相机拍照时 可能会有声音。");
                    LogEx.d(TAG, "APP内置相机的实验性功能后=", isChecked);
                    // apply() writes in the background, so a camera started right after this may
                    // still read the old value for a short time.
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(PreferenceKeys.getUseCamera2PreferenceKey(), isChecked).apply();
                }
            });
        }
        else
        {
            getCheckBox(R.id.ckb_setting_camera2_mode).setEnabled(false);
            getCheckBox(R.id.ckb_setting_camera2_mode).setChecked(false);
            getCheckBox(R.id.ckb_setting_camera2_mode).setText(TextUtils.getString(R.string.z2093));
            getCheckBox(R.id.ckb_setting_camera2_mode).setCompoundDrawables(null, null, null, null);
        }
        // This runs after all three branches, so the row is hidden when the built-in camera is off
        // whatever state it is in. The take photo mode listener shows the row again later.
        if(!VSfaConfig.getTakePhotoIsUseBuiltInCamera())
            findViewById(R.id.layout_setting_camera2_mode).setVisibility(View.GONE);
    }

    private void onCreate_camera_ai()
    {
        // When none of the five SDK helpers is usable, both AI rows are turned off with the same
        // label, and the threshold bar is never set up.
        if (!WaiQinCameraStartHelper.isCanUse() && !XuanWuCameraStartHelper.isCanUse() && !HuaweiCameraStartHelper.isCanUse() && !LenzCameraStartHelper.isCanUse() && !BaiduCameraStartHelper.isCanUse())
        {
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setEnabled(false);
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setChecked(false);
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setText(TextUtils.getString(R.string.z2093));
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setCompoundDrawables(null, null, null, null);

            findViewById(R.id.layout_setting_ai_camera_mode_photomosaic).setOnClickListener(null);
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setEnabled(false);
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setChecked(false);
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setText(TextUtils.getString(R.string.z2093));
            getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setCompoundDrawables(null, null, null, null);
        }
        else
        {
            onCreate_camera_ai_sdk();

            // The photomosaic setup and the threshold bar depend only on Lenz or Baidu; the other
            // three helpers never offer them.
            if (!LenzCameraStartHelper.isCanUsePhotomosaic() && !BaiduCameraStartHelper.isCanUsePhotomosaic())
            {
                findViewById(R.id.layout_setting_ai_camera_mode_photomosaic).setOnClickListener(null);
                getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setEnabled(false);
                getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setChecked(false);
                getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setText(TextUtils.getString(R.string.z2093));
                getCheckBox(R.id.ckb_setting_ai_camera_mode_photomosaic).setCompoundDrawables(null, null, null, null);
            }
            else
            {
                onCreate_ai_camera_mode_photomosaic();
                onCreate_ai_threshold();
            }
        }
    }

    /**
     * Binds the main AI camera switch. One checkbox covers all five SDK helpers, and it can be
     * turned off by the main server flag.
     */
    private void onCreate_camera_ai_sdk()
    {
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSettingAiCameraMode", !BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS))
        {
            findViewById(R.id.layout_setting_ai_camera_mode).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getCheckBox(R.id.ckb_setting_ai_camera_mode).setChecked(!getCheckBox(R.id.ckb_setting_ai_camera_mode).isChecked());
                }
            });
            // Shows as checked when any usable helper has its own preference enabled. Example:
            // Lenz usable but off and Huawei usable and on gives checked.
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setChecked(
                  (LenzCameraStartHelper.isCanUse() && VSfaConfig.getTakePhotoIsUseLenzCamera())
                    || (BaiduCameraStartHelper.isCanUse() && VSfaConfig.getTakePhotoIsUseBaiduCamera())
                    || (HuaweiCameraStartHelper.isCanUse() && VSfaConfig.getTakePhotoIsUseHuaweiCamera())
                    || (XuanWuCameraStartHelper.isCanUse() && VSfaConfig.getTakePhotoIsUseXuanWuCamera())
                    || (WaiQinCameraStartHelper.isCanUse() && VSfaConfig.getTakePhotoIsUseWaiQinCamera())
                );
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    LogEx.d(TAG, "启用APP内置相机的校验功能+AI公司SDK相机=", isChecked);
                    // Only the first usable helper in the order Lenz, Baidu, Huawei, XuanWu,
                    // WaiQin gets the new value. In the example above, unchecking writes Lenz's
                    // flag, so Huawei's flag stays on and the box shows checked again after the
                    // next onCreate.
                    if(LenzCameraStartHelper.isCanUse())
                        VSfaConfig.setTakePhotoIsUseLenzCamera(isChecked);
                    else if(BaiduCameraStartHelper.isCanUse())
                        VSfaConfig.setTakePhotoIsUseBaiduCamera(isChecked);
                    else if(HuaweiCameraStartHelper.isCanUse())
                        VSfaConfig.setTakePhotoIsUseHuaweiCamera(isChecked);
                    else if(XuanWuCameraStartHelper.isCanUse())
                        VSfaConfig.setTakePhotoIsUseXuanWuCamera(isChecked);
                    else if(WaiQinCameraStartHelper.isCanUse())
                        VSfaConfig.setTakePhotoIsUseWaiQinCamera(isChecked);
                    // The photomosaic row's visibility depends on the Lenz and Baidu camera flags
                    // just written, so it is recalculated here.
                    refreshAiCameraModeVisibility();
                }
            });
        }
        else
        {
            findViewById(R.id.layout_setting_ai_camera_mode).setOnClickListener(null);
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setEnabled(false);
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setChecked(false);
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setText(TextUtils.getString(R.string.z2039));
            getCheckBox(R.id.ckb_setting_ai_camera_mode).setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Shown only when the lessee enables both the float helper and spoken tips; otherwise the rows
     * keep their layout visibility and get no listeners.
     */
    private void onCreate_float_helper_voice()
    {
        if(CM01_LesseeCM.isEnableFloatHelper() && CM01_LesseeCM.isEnableFloatHelperSpeakTip())
        {
            // Also reveals the sibling at offset -1, and calls it without a null check, so this
            // layout needs that sibling to exist.
            ViewUtils.getSiblingView(getView(R.id.layout_setting_float_helper_voice), -1).setVisibility(View.VISIBLE);
            getView(R.id.layout_setting_float_helper_voice).setVisibility(View.VISIBLE);
            getView(R.id.layout_setting_float_helper_voice).setOnClickListener(new OnNoRepeatClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getCheckBox(R.id.ckb_setting_float_helper_voice).setChecked(!getCheckBox(R.id.ckb_setting_float_helper_voice).isChecked());
                }
            }));
            getView(R.id.layout_setting_float_helper_voice).setOnLongClickListener(new OnLongClickListener()
            {
                // Long-press counter for a demo sequence; it is kept in this listener instance and
                // starts from zero again whenever the activity is recreated.
                int testCount = 0;

                @Override
                public boolean onLongClick(View v)
                {
                    // The count is read before it is incremented, and 0 matches no case. So the
                    // first long press does nothing, presses two to five show the four demo tips,
                    // the sixth closes the helper and resets the count, and the cycle repeats.
                    switch (testCount++)
                    {
                        case 1:
                            FloatHelper.showFloatHelper(new TipData("你好 Friend?Hello 朋友?",
                                    new TtsConfig4AudioFiles("hello1")));
                            break;
                        case 2:
                        {
                            // Checks whether speech is supported before looking at the user's
                            // preference, so unsupported devices always get the text-only tip.
                            if(SpeechHelper.isNoSupport())
                                FloatHelper.showFloatHelper(new TipData("您的手机暂不支持语音提示"));
                            else if (VSfaConfig.isUserEnableSpeakFloatHelperTip())
                                FloatHelper.showFloatHelper(new TipData("我的声音好听吗?",
                                        new TtsConfig4AudioFiles("loveme")));
                            else
                                FloatHelper.showFloatHelper(new TipData("您为啥不让我说话呢?"));
                            break;
                        }
                        case 3:
                            FloatHelper.showFloatHelper(new TipData("点击可以让我消失哦~",
                                    new TtsConfig4AudioFiles("byeTip")));
                            break;
                        case 4:
                            // The same name and count are passed both to the formatted string and
                            // as segments of the audio-file config, so the text and the speech
                            // match.
                            FloatHelper.showFloatHelper(new TipData(String.format(TextUtils.getString(R.string.z1015), "小姐姐", 5),
                                    new TtsConfig4AudioFiles("小姐姐", "RouteSelected1", String.valueOf(5), "RouteSelected2Male")));
                            break;
                        case 5:
                            FloatHelper.closeFloatHelper();
                            testCount = 0;
                            break;
                    }
                    return true;
                }
            });
            getCheckBox(R.id.ckb_setting_float_helper_voice).setChecked(VSfaConfig.isUserEnableSpeakFloatHelperTip());
            getCheckBox(R.id.ckb_setting_float_helper_voice).setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Saves the flag on every change; the long-press demo reads the same preference.
                VSfaConfig.setUserEnableSpeakFloatHelperTip(isChecked);
                LogEx.d(TAG, "全局小助手自动提醒机器人语音提示=", isChecked);
            });
        }
    }

    private void onCreate_gps_detail()
    {
        // When the lessee hides GPS, both the divider line and the row are hidden and no listener
        // is attached, so the saved flag is left unchanged.
        if (CM01_LesseeCM.getGPSIsHidden())
        {
            findViewById(R.id.line_setting_gps_detail).setVisibility(View.GONE);
            findViewById(R.id.layout_setting_gps_detail).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.line_setting_gps_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_setting_gps_detail).setVisibility(View.VISIBLE);
            // Goes through onClick, which flips the checkbox; the listener below then saves the
            // flag.
            findViewById(R.id.layout_setting_gps_detail).setOnClickListener(new OnNoRepeatClickListener(this));
            getCheckBox(R.id.ckb_setting_gps_detail).setChecked(VSfaConfig.getIsGpsDetail());
            getCheckBox(R.id.ckb_setting_gps_detail).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    LogEx.d(TAG, "GPS详情设置=", isChecked);
                    VSfaConfig.setIsGpsDetail(isChecked);
                }
            });
        }
    }

    /**
     * Works only when OpenCamera can be used; otherwise the switch is turned off and the camera2
     * and AI rows stay controlled by the saved flag alone.
     */
    private void onCreate_take_photo_mode()
    {
        if(BuiltInCameraStartHelper.isCanUseOpenCamera())
        {
            getCheckBox(R.id.ckb_setting_take_photo_mode).setEnabled(true);
            findViewById(R.id.layout_setting_take_photo_mode).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getCheckBox(R.id.ckb_setting_take_photo_mode).setChecked(!getCheckBox(R.id.ckb_setting_take_photo_mode).isChecked());
                }
            });
            findViewById(R.id.layout_setting_take_photo_mode).setOnLongClickListener(new OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // The chained assignment gives both debug fields the negated value of
                    // MyDebug.LOG. This is not saved, so it lasts only until the process ends.
                    MyDebug.LOG = CameraUtils.DEBUG = !MyDebug.LOG;
                    ToastEx.show("内置相机调试模式:" + (MyDebug.LOG ? "已打开" : "已关闭"));
                    return true;
                }
            });
            getCheckBox(R.id.ckb_setting_take_photo_mode).setChecked(VSfaConfig.getTakePhotoIsUseBuiltInCamera());
            getCheckBox(R.id.ckb_setting_take_photo_mode).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LogEx.d(TAG, "APP内置相机=", isChecked);
                    VSfaConfig.setTakePhotoIsUseBuiltInCamera(isChecked);
                    // Switches the camera2 row without rebuilding it, matching the visibility
                    // check at the end of onCreate_camera2_mode.
                    findViewById(R.id.layout_setting_camera2_mode).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // AI camera visibility also depends on the built-in camera flag just saved.
                    refreshAiCameraModeVisibility();
                }
            });
        }
        else
        {
            getCheckBox(R.id.ckb_setting_take_photo_mode).setEnabled(false);
            getCheckBox(R.id.ckb_setting_take_photo_mode).setChecked(false);
            getCheckBox(R.id.ckb_setting_take_photo_mode).setText(TextUtils.getString(R.string.z2093));
            getCheckBox(R.id.ckb_setting_take_photo_mode).setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Stored sizes 1 to 4 map to the four radio buttons; any other stored value leaves no button
     * checked.
     */
    private void onCreate_text_size()
    {
        // 1=小 2=标准 3=大 4=特大
        switch (TextSizeConfig.getCurrentTextSize()) {
            // check() is called before the listener is attached, so this does not trigger
            // recreate; otherwise every recreate would check again and loop.
            case 1:
                ((RadioGroup)getView(R.id.setting_text_size_group)).check(R.id.setting_text_size_small);
                break;
            case 2:
                ((RadioGroup)getView(R.id.setting_text_size_group)).check(R.id.setting_text_size_normal);
                break;
            case 3:
                ((RadioGroup)getView(R.id.setting_text_size_group)).check(R.id.setting_text_size_big);
                break;
            case 4:
                ((RadioGroup)getView(R.id.setting_text_size_group)).check(R.id.setting_text_size_bigger);
                break;
        }
        ((RadioGroup)this.getView(R.id.setting_text_size_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId)
            {
                if(checkedId == R.id.setting_text_size_small) {
                    LogEx.d(TAG, "字体大小设置=", "SIZE_SMALL");
                    TextSizeConfig.setCurrentTextSize(1);
                } else if(checkedId == R.id.setting_text_size_normal) {
                    LogEx.d(TAG, "字体大小设置=", "SIZE_NORMAL");
                    TextSizeConfig.setCurrentTextSize(2);
                } else if(checkedId == R.id.setting_text_size_big) {
                    LogEx.d(TAG, "字体大小设置=", "SIZE_BIG");
                    TextSizeConfig.setCurrentTextSize(3);
                } else if(checkedId == R.id.setting_text_size_bigger) {
                    LogEx.d(TAG, "字体大小设置=", "SIZE_BIGGER");
                    TextSizeConfig.setCurrentTextSize(4);
                }
                // Recreate runs on every change, so the new size is applied by building the screen
                // again. An id outside the four buttons recreates without saving.
                mActivity.recreate();
            }
        });
    }

    /**
     * Sets up the reminder interval bar; the value shown and saved is always progress plus
     * minRemindTime.
     */
    private void onCreate_time_remind()
    {
        getTextView(R.id.txv_setting_time_remind).setText(String.valueOf(VSfaConfig.getTimeRemind()));
        SeekBar seekbar = (SeekBar) findViewById(R.id.skb_setting_time_remind);
        seekbar.setMax(maxSeekBarProgress);
        // Subtracts the offset to get the bar position; a stored 60 puts the bar at 45.
        seekbar.setProgress(VSfaConfig.getTimeRemind() - minRemindTime);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            /** 进度条当前数字 */
            private int changedTime = seekbar.getProgress() + minRemindTime;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // For progress 0 this branch gives 15, which is the same as the else formula, so
                // both paths give the same result.
                if (progress == 0)
                {
                    changedTime = minRemindTime; // 最初值为15
                } else
                {
                    changedTime = progress + minRemindTime; // changedTime为进度条变化时的值
                }
                getTextView(R.id.txv_setting_time_remind).setText(String.valueOf(changedTime));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                LogEx.d(TAG, "同步提醒间隔设置changedTime=", changedTime);
                // Saves only when the user lets go of the bar, so the label can change many times
                // before one write.
                VSfaConfig.setTimeRemind(changedTime);
            }
        });
    }

    /**
     * Shows the AI row only when some SDK helper is usable, AI OCR is enabled and the built-in
     * camera is on. The photomosaic row also needs Lenz or Baidu to support photomosaic and that
     * helper's camera flag to be on.
     */
    private void refreshAiCameraModeVisibility()
    {
        boolean show = (LenzCameraStartHelper.isCanUse() || BaiduCameraStartHelper.isCanUse() || HuaweiCameraStartHelper.isCanUse() || XuanWuCameraStartHelper.isCanUse() || WaiQinCameraStartHelper.isCanUse())
            && AI_OCR_Manager.isEnableAiOcr()
            && VSfaConfig.getTakePhotoIsUseBuiltInCamera();

        findViewById(R.id.layout_setting_ai_camera_mode).setVisibility(show?View.VISIBLE:View.GONE);
        // Checks the Lenz and Baidu camera flags, not their photomosaic flags. Example: Lenz
        // supports photomosaic and its camera flag is on, so the row shows even when the
        // photomosaic option itself is off.
        findViewById(R.id.layout_setting_ai_camera_mode_photomosaic).setVisibility(
            show
                && (
                    (LenzCameraStartHelper.isCanUsePhotomosaic() && VSfaConfig.getTakePhotoIsUseLenzCamera())
                    || (BaiduCameraStartHelper.isCanUsePhotomosaic() && VSfaConfig.getTakePhotoIsUseBaiduCamera())
                )
                ? View.VISIBLE:View.GONE);
    }

    /**
     * Builds a confirmation dialog that resets the camera state and the route confirmation state.
     * The message lists only those two groups, and the other preferences on this screen are not
     * touched.
     */
    private void resetAppSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(TextUtils.getString(R.string.j1037));
        builder.setMessage("" +
                "此操作将会重置以下全部偏好设置：\n\n"
                + "1.系统相机设置\n"
                + "2.选择线路确认对话框设置\n");
        builder.setPositiveButton(TextUtils.getString(R.string.c1029), new OnNoRepeatDialogClickListener()
        {
            @Override
            protected void onClickEx(DialogInterface dialog, int which)
            {
                // Both clearAll calls receive this activity, and the toast is shown only after
                // both return.
                CameraUtils.CameraState.clearAll(SettingActivity.this);
                WorkBySelectRouteDetailActivity.DialogShowState.clearAll(SettingActivity.this);
                ToastEx.makeTextAndShowShort(R.string.info_reset_user_setting_finish);
            }
        });
        builder.setNegativeButton(TextUtils.getString(R.string.label_cancel), new OnNoRepeatDialogClickListener()
        {
            @Override
            protected void onClickEx(DialogInterface dialog, int which)
            {
                // Only closes the dialog; no setting is changed.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
