package net.fentalio.vsfa.v050v.timinglocate;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.ycbjie.notificationlib.NotificationUtils;

import java.util.Date;

import net.fentalio.framework.utils.AlarmManagerUtils;
import net.fentalio.framework.BaseService;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;

/**
 * 定时定位采集: 在工作时间内(TimingLocateConfig), 每次由闹钟(TimingLocateTriggerService)拉起后,
 * 在采集时长内定位, 把精度最好的一次写入MS41_GPSAutoCollect(由同步上传), 并记在TimingLocateState.
 */
public class TimingLocateService extends BaseService {
    private static final String TAG = "TimingLocateService";
    /**
     * 常驻通知栏的通知ID (DiagnosisSystemPermissionActivity按此ID检查)
     */
    public static final int ONGOING_NOTIFICATION_ID = 3115;

    private BaiduLocation mBaiduLocation;
    @Nullable
    private LocationEx mBestLocation;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, TimingLocateService.class));
        } catch (Exception ex) {
            LogEx.e(TAG, "start", ex);
        }
    }

    /**
     * 按配置的定位间隔设置(或在未启用时取消)定时触发
     */
    public static void initLocationTimeAlarmUpload(Context context) {
        if (!TimingLocateConfig.isEnabled()) {
            AlarmManagerUtils.cancel(context, TimingLocateTriggerService.class);
            LogEx.i(TAG, "定时定位未启用");
            return;
        }
        int intervalMillis = TimingLocateConfig.getTimingLocateIntervalMillis();
        AlarmManagerUtils.setRepeating(context, new Date(InnerClock.getCurrentTimeMillis() + intervalMillis),
                TimingLocateTriggerService.class, intervalMillis);
    }

    /**
     * 显示常驻通知栏, 以减少应用在后台被系统杀掉的可能
     */
    public static void startOngoingNotification(Context context) {
        try {
            Intent intent = new Intent(context, MainManagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NotificationUtils.showOngoingNotification(context, ONGOING_NOTIFICATION_ID,
                    context.getString(R.string.app_name), TimingLocateConfig.isEnabled() ? "定位服务运行中" : "运行中", intent);
            VSfaConfig.setIsNeedShowOngoingNotification(true);
        } catch (Exception ex) {
            LogEx.e(TAG, "startOngoingNotification", ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
            if (loginEntity == null || TextUtils.isEmptyOrOnlyWhiteSpace(loginEntity.getAccountID())) {
                LogEx.w(TAG, "没有登录信息,停止");
                stopSelf();
                return START_NOT_STICKY;
            }
            if (!TimingLocateConfig.isEnabled() || TimingLocateConfig.isStopTime() || !TimingLocateConfig.isStartTime()) {
                LogEx.i(TAG, "不在采集时间内,停止");
                stopSelf();
                return START_NOT_STICKY;
            }
            if (mBaiduLocation == null) beginCollect();
        } catch (Exception ex) {
            LogEx.e(TAG, "onStartCommand", ex);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void beginCollect() {
        LogEx.i(TAG, "开始采集", "时长(ms)=", TimingLocateConfig.getTimingLocateDurationMillis());
        mBestLocation = null;
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableGps(true);
        mBaiduLocation.setIsNeedAddress(true);
        mBaiduLocation.beginGetLocation(-1, (requester, location) -> {
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) return;
            if (mBestLocation == null || location.getAccuracy() < mBestLocation.getAccuracy()) {
                mBestLocation = location;
            }
        });
        mHandler.postDelayed(this::finishCollect, TimingLocateConfig.getTimingLocateDurationMillis());
    }

    private void finishCollect() {
        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = null;
        try {
            if (mBestLocation != null) save(mBestLocation);
            else LogEx.w(TAG, "采集时长内没有拿到有效的定位");
        } catch (Exception ex) {
            LogEx.e(TAG, "save", ex);
        }
        stopSelf();
    }

    void save(LocationEx location) {
        String now = VSfaInnerClock.getCurrentDateTime4DB();
        TimingLocateEntity entity = new TimingLocateEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setLNG(String.valueOf(location.getLongitude()));
        entity.setLAT(String.valueOf(location.getLatitude()));
        entity.setAccuracy(String.valueOf(location.getAccuracy()));
        entity.setPrecision(String.valueOf(location.getAccuracy()));
        entity.setAddress(location.getAddress());
        entity.setCollectDateTime(now);
        entity.setPhoneModel(Utils.getPhoneModel());
        entity.setIsDelete("0");
        new TimingLocateEntity.Dao(this).save(entity);
        new TimingLocateState(this).setLatitude(location.getLatitude()).setLongitude(location.getLongitude())
                .setAddress(location.getAddress()).setDateTime(now).setLastMinAccuracy(location.getAccuracy()).commit();
        LogEx.i(TAG, "已保存", now, location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = null;
        super.onDestroy();
    }
}
