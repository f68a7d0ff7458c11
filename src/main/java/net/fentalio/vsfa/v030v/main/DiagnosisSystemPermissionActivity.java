/*
 * Shows a checklist of device settings that help the app keep running in the background, each with
 * an explanation, a satisfied status and, where possible, a button that opens the matching system
 * screen. getItems rebuilds the whole list on every call, reading the live system state for each
 * ok flag. refresh hands that list to the adapter, and onResume calls refresh so the statuses
 * reflect changes the user just made in system settings. Each row's Runnable runs when its open
 * button is tapped.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.ycbjie.notificationlib.NotificationUtils;

import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v050v.timinglocate.BaiduTraceManager;
import net.fentalio.vsfa.v050v.timinglocate.TimingLocateService;

public class DiagnosisSystemPermissionActivity extends BaseActivity {
    /**
     * Assigned in onCreate, so it stays null until then, which refresh checks for.
     */
    private BaseAdapterEx3<PermissionItem> mAdapter;
    /**
     * Rows whose state can't be queried are given false, so their open button shows whenever they
     * have an action; the power-saving row has false and no action, so it shows only its text.
     */
    private List<PermissionItem> getItems()
    {
        // Fallback target for rows without a dedicated settings screen: the system's details page
        // for this app's own package.
        Runnable openSystemAppSetting = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivitySafely(intent);
            }
        };
        // Opens the app details page only when the auto-start helper returns false for this
        // device.
        Runnable autoStartAction = new Runnable() {
            @Override
            public void run() {
                if (!AutoStartPermissionHelper.getAutoStartPermission(mContext)) {
                    openSystemAppSetting.run();
                }
            }
        };
        // The order of these items is the order of the rows on screen.
        return Arrays.asList(
                new PermissionItem("尽量不开启【省电模式】",
                        "如果您的手机系统开启了【省电模式】，在手机锁屏后，本应用会有很大可能被手机系统杀掉,导致您帐号掉线。",
                        false,
                        null),
                new PermissionItem("关闭【电池优化打盹模式】",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? "您的手机系统没有此模式，无需额外操作." : "如果您的手机系统开启了此模式，则当本应用在后台或手机锁屏时，本应用会有很大可能被手机系统强制为休眠打盹的状态，将无法继续为您拉取最新的消息和通知，记录轨迹信息等。",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ((PowerManager)mContext.getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()),
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? null : new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.M)
                            @Override
                            public void run() {
                                BaiduTraceManager.requestIgnoringBatteryOptimizations(mContext);
                            }
                        }),
                new PermissionItem("通知权限",
                        "如果您“不允许”本应用显示【通知】，将会导致所有页面的提示语无法正常闪现，您将无法感知到各种操作是否执行成功！",
                        NotificationUtils.checkIsEnabled(this),
                        openSystemAppSetting
                        ),
                new PermissionItem("通知栏常驻",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? "您的手机系统不支持，无需额外操作." : "设置后，当本应用在后台或手机锁屏时，可以尽可能的减少本应用被手机系统杀掉的可能！",
                        !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !NotificationUtils.checkIsHadOngoingNotification(this, 3115, 114)),
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? null : () -> {
                            TimingLocateService.startOngoingNotification(mContext);
                            // Refreshes at once so the row flips to ok without waiting for the
                            // next onResume.
                            refresh();}
                        ),
                new PermissionItem("在“最近使用的应用”列表加锁",
                        "加锁后，当本应用在后台或手机锁屏时，可以尽可能的减少本应用被手机系统杀掉的可能",
                        false,
                        () -> {
                            Intent intent = new Intent(mContext, WebActivity.class);
                            intent.putExtra("是否启用H5容器模式", true);
                            intent.putExtra("是否启用内置缩放控件", true);
                            // The device brand is inserted into the formatted string resource, so
                            // the page can be chosen per brand.
                            intent.putExtra("url", String.format(TextUtils.getString(R.string.z1047),Build.BRAND));
                            mContext.startActivity(intent);
                        }
                ),
                new PermissionItem("自启动",
                        "如果您“不允许”本应用“自启动”，则当本应用被手机系统杀掉后，将无法继续为您拉取最新的消息和通知，记录轨迹信息等。",
                        false,
                        autoStartAction
                ),
                new PermissionItem("始终允许获取定位",
                        "如果您的定位权限不设置为“始终允许”，则当本应用在后台或手机锁屏时，无法正常获取您的位置，这将导致您的轨迹异常,记录缺失。",
                        false,
                        openSystemAppSetting
                )
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnosis_system_permission);
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }));
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2205));
        // The adapter starts with no items; the first rows arrive from refresh in onResume.
        getListView(R.id.listView).setAdapter(mAdapter = new BaseAdapterEx3<PermissionItem>(this, R.layout.diagnosis_system_permission_item, null) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull final PermissionItem item) {
                holder.getTextView(R.id.txvName).setText(item.getTitle());
                holder.getTextView(R.id.txvTips).setText(item.getInfo());
                // A status appears only for satisfied rows that also have an action, so rows
                // without an action never show one.
                holder.getTextView(R.id.txvStatus).setVisibility(item.isOk()&& item.getAction()!=null ? View.VISIBLE: View.GONE);
                holder.getTextView(R.id.txvStatus).setText(TextUtils.getString(item.isOk()?R.string.z6106:R.string.j1025));
                holder.getTextView(R.id.txvStatus).setCompoundDrawablesWithIntrinsicBounds(0, 0, item.isOk() ? R.drawable.btn_radio_on : R.drawable.btn_radio_off, 0);
                // The button shows only for unsatisfied rows with an action, so invokeAction is
                // reached only for items whose action is non-null.
                holder.getView(R.id.btnOpen).setVisibility(!item.isOk()&& item.getAction()!=null ? View.VISIBLE : View.GONE);
                holder.getView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.invokeAction();
                    }
                }));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here re-reads every check, for example after returning from the app details
        // page.
        refresh();
    }

    private void refresh()
    {
        if (mAdapter == null) return;
        // Replaces the adapter's items with a freshly built list rather than updating the old
        // items in place.
        mAdapter.setOriginalItems(getItems());
        mAdapter.refresh();
    }

    /**
     * Any exception from startActivity, such as no activity handling the intent, is logged as a
     * warning instead of being thrown.
     */
    private void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogEx.w(getClass().getSimpleName(), e);
        }
    }

    /**
     * One row of the checklist: fixed title, explanation and optional action, plus an ok flag
     * fixed when the item is built.
     */
    private static class PermissionItem
    {
        private final Runnable mAction;
        private final String mTitle;
        private final String mInfo;
        private boolean mOk;
        public PermissionItem(String title, String info, boolean isOk, Runnable action)
        {
            mTitle = title;
            mInfo = info;
            mOk = isOk;
            mAction = action;
        }

        public @Nullable Runnable getAction() {
            return mAction;
        }

        public CharSequence getInfo() {
            return mInfo;
        }

        public CharSequence getTitle() {
            return mTitle;
        }

        /**
         * Requires a non-null action; the adapter only exposes the button that calls this when
         * getAction is non-null.
         */
        public void invokeAction() {
            mAction.run();
        }

        public boolean isOk() {
            return mOk;
        }

        public void setOk(boolean ok) {
            mOk = ok;
        }
    }
}
