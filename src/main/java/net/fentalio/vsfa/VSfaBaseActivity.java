/*
 * Base activity that enforces lessee-configured GPS and network requirements on every resume,
 * starts the app's background helpers, and rebuilds the page when the text-size setting changes.
 * onCreate records the current text size and applies its theme before super.onCreate, then adds a
 * watermark and the AI-assistant float helper. onResume compares the recorded size with the
 * current one. It either recreates the page or runs the session, GPS and network checks followed
 * by the message, location, sync and reminder services. getResources periodically reapplies a
 * default configuration, and onStart/onStop report visibility to FloatHelper.
 */
package net.fentalio.vsfa;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.efs.sdk.launch.LaunchManager;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.TextSizeConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v009v.float_helper.FloatHelper;
import net.fentalio.vsfa.v009v.float_helper.FloatHelperOfAiAssistant;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v050v.timinglocate.TimingLocateService;
import net.fentalio.vsfa.v100v.message.MessageAutoRefreshService;
import net.fentalio.vsfa.v101v.attendance.ReminderOfAttendance;

public abstract class VSfaBaseActivity extends VSfaBaseActivityWithGloading {
    /**
     * Minimum gap, in elapsedRealtime milliseconds, between two configuration checks in
     * getResources.
     */
    private static final int DEFAULT_GET_RESOURCES_THRESHOLD = 5000;

    private int mLastConfigTextSize;

    /**
     * Hash of the configuration's toString taken right after the last reset, so an unchanged
     * configuration is not reset again.
     */
    private int mLastConfigurationStringHashCode;
    /**
     * Starts at 0, so the first getResources call runs the check unless the device booted under
     * 5000 ms earlier.
     */
    private long mLastGetResourcesTime = 0;
    /**
     * Shared by all instances and filled once by setToDefaults in the static block below.
     */
    private static final Configuration sDefaultConfiguration = new Configuration();
    static {
        sDefaultConfiguration.setToDefaults();
    }

    /**
     * Runs only when the lessee config demands GPS and GPS is off. Yes opens the GPS settings page
     * and No finishes the whole app.
     */
    private void checkGPSStatus() {
        if (CM01_LesseeCM.isNeedAlwaysOpenGPS()) {
            if (!LocationUtils.checkIfOpenGPS(this)) {
                MessageUtils.showQuestionMessageBox(this, R.string.info_close_gps, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        LocationUtils.openGpsSetting(VSfaBaseActivity.this);
                    }
                }, net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        BaseApplication.finishWholeApp(VSfaBaseActivity.this);
                    }
                });
            }
        }
    }

    /**
    * 登录时间是否超时
    * if isLoginSessionTimeOut , show info
     */
    protected void checkLoginSessionIsTimeOut() {
        VSfaInnerClock.checkLoginSessionIsTimeOutAndShowInfo(this);
    }

    /**
     * Same pattern as checkGPSStatus for the network. It logs the active network info, then offers
     * the system settings or exiting the whole app.
     */
    private void checkNetworkStatus() {
        if (CM01_LesseeCM.isNeedAlwaysOpenNetwork()) {
            if (!NetUtils.checkNetworkIsAvailable(this)) {
                LogEx.w("checkNetworkStatus", "CM01设置了必须开启WiFi或移动网络却没有", "ActiveNetworkInfo=", ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
                MessageUtils.showQuestionMessageBox(this, R.string.info_need_always_open_network, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // If no activity handles ACTION_SETTINGS, startActivity throws, and a
                        // toast is shown instead.
                        try {
                            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            ToastEx.makeTextAndShowShort(R.string.info_need_always_open_network_error);
                        }
                    }
                }, net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        BaseApplication.finishWholeApp(VSfaBaseActivity.this);
                    }
                });
            }
        }
    }

    /**
     * This runs at most once per 5000 ms. After a check at 100000 ms, calls at 103000 and 105000
     * skip it and one at 105001 runs it. When the configuration's toString hash differs from the
     * stored one, sDefaultConfiguration is applied, whose fontScale is 1, so a system font-scale
     * setting does not change text sizes.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if(SystemClock.elapsedRealtime() - mLastGetResourcesTime > DEFAULT_GET_RESOURCES_THRESHOLD) {
            mLastGetResourcesTime = SystemClock.elapsedRealtime();
            Configuration config = res.getConfiguration();
            if (config.toString().hashCode() != mLastConfigurationStringHashCode) {
                //noinspection deprecation
                res.updateConfiguration(sDefaultConfiguration, res.getDisplayMetrics());
                mLastConfigurationStringHashCode = res.getConfiguration().toString().hashCode();
            }
        }
        return res;
    }

    /**
     * Gives the AI-assistant float view equal right and bottom margins of one base unit; the cast
     * truncates the dimension to whole pixels.
     */
    public void initFloatViewLayoutParamsOfAIAssistant(FrameLayout.LayoutParams floatViewLayoutParams) {
        floatViewLayoutParams.rightMargin = floatViewLayoutParams.bottomMargin = (int)ResourceUtils.getDimension( R.dimen.base_unit_size);
    }

    /**
     * The two steps before super.onCreate are ordered as their comments say; the watermark and
     * float helper are added only after super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 此值需要在onCreate之前获取才能用于文字大小切换后的重载是否是最新,而且必须要在setThemeByCurrentTextSize之前获取并保存
        mLastConfigTextSize = TextSizeConfig.getCurrentTextSize();

        // 此行必须在super.onCreate之前,而且应该无依赖关系
        TextSizeConfig.setThemeByCurrentTextSize(this);

        VSfaUncaughtExceptionHandler.onCreateChild(this);
        super.onCreate(savedInstanceState);
        WatermarkUtils.addGlobalWatermark(this);
        FloatHelperOfAiAssistant.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Subclasses that override this call super.onResume() first. If the text size changed while the
     * page was in the background, the page is recreated and the checks and services in the other
     * branch are skipped.
     */
    @Override
    protected void onResume() {
        // In the changed branch super.onResume is still called before recreate, because the
        // platform requires it from an overridden onResume.
        if (mLastConfigTextSize != TextSizeConfig.getCurrentTextSize()) {
            // 文字大小已改变,重建页面以应用新的文字大小
            mLastConfigTextSize = TextSizeConfig.getCurrentTextSize();
            super.onResume();
            recreate();
            LaunchManager.onTracePage(this,"page_onResume",false);
        } else {
            // These checks repeat on every resume, so GPS or network switched off while the app
            // was in the background is caught when the user returns.
            VSfaUncaughtExceptionHandler.onResumeChild(this);
            checkLoginSessionIsTimeOut();
            checkGPSStatus();
            checkNetworkStatus();
            super.onResume();
            MessageAutoRefreshService.start(this);
            TimingLocateService.start(this);
            FloatHelper.autoShowWhenOnActivityResume();
            ReminderOfAttendance.autoShowWhenOnActivityResume(this);
            SyncService.tryUpload(this);
            LaunchManager.onTracePage(this,"page_onResume",false);
            VSfaConfig.setLastPushCommandShowDialogConfigJson_showDialogIfNeed();

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        FloatHelper.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FloatHelper.onActivityStop(this);
    }

    public boolean isEnableFloatHelperOfAIAssistant() {
        return true;
    }
}
