package net.fentalio.framework.utils;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.fentalio.framework.exception.LogEx;

/**
 * 运行时权限：缺少权限时先说明用途，用户同意后再申请；全部获得后才执行后续操作。
 * 申请结果由挂在页面上的无界面Fragment接收，调用方不需要处理onRequestPermissionsResult。
 */
public final class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    private static final String FRAGMENT_TAG = "PermissionUtils.RequestFragment";
    private static Application mContext;

    private PermissionUtils() {
    }

    public static synchronized void init(Application context) {
        if (mContext != null) {
            return;
        }
        mContext = context;
    }

    public static boolean isGranted(@NonNull Context context, @NonNull String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 权限都已获得时立即执行onGranted；否则先弹框说明用途，确定后申请，全部获得后执行onGranted，被拒绝时提示
     */
    public static void showResonTipsThenRequestPermissions(@NonNull Context context, @NonNull Runnable onGranted, @NonNull String... permissions) {
        final List<String> denied = new ArrayList<>();
        for (String permission : new LinkedHashSet<>(java.util.Arrays.asList(permissions))) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            onGranted.run();
            return;
        }
        final FragmentActivity activity = findFragmentActivity(context);
        if (activity == null) {
            LogEx.w(TAG, "showResonTipsThenRequestPermissions", "not a FragmentActivity", context, denied);
            ToastEx.makeTextAndShowLong(getReasonText(denied));
            return;
        }
        StringBuilder message = new StringBuilder(getReasonText(denied));
        message.append("\n\n").append("请在接下来的系统弹框中选择“允许”。");
        MessageUtils.showDialogSafely(new AlertDialog.Builder(activity)
                .setTitle("需要授予权限")
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> requestPermissions(activity, denied, onGranted))
                .create());
    }

    /**
     * Android 13起的通知权限只主动申请一次；无论结果如何都接着执行next
     */
    public static void tryRequestOnceNotificationsPermissions(@NonNull Context context, @NonNull Runnable next) {
        final String permission = "android.permission.POST_NOTIFICATIONS";
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        FragmentActivity activity = findFragmentActivity(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity == null || preferences.getBoolean(permission, false)
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            next.run();
            return;
        }
        preferences.edit().putBoolean(permission, true).apply();
        List<String> list = new ArrayList<>();
        list.add(permission);
        RequestFragment fragment = attachFragment(activity);
        fragment.request(list, next, next);
    }

    private static void requestPermissions(@NonNull FragmentActivity activity, @NonNull List<String> permissions, @NonNull final Runnable onGranted) {
        if (activity.isFinishing()) {
            return;
        }
        final List<String> denied = permissions;
        attachFragment(activity).request(permissions, onGranted, () -> ToastEx.makeTextAndShowLong("未获得权限，无法继续:\n" + getReasonText(denied)));
    }

    private static RequestFragment attachFragment(@NonNull FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof RequestFragment) {
            return (RequestFragment) fragment;
        }
        RequestFragment requestFragment = new RequestFragment();
        fm.beginTransaction().add(requestFragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        return requestFragment;
    }

    private static FragmentActivity findFragmentActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static String getReasonText(List<String> permissions) {
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        for (String permission : permissions) {
            reasons.add(getReason(permission));
        }
        StringBuilder sb = new StringBuilder();
        for (String reason : reasons) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(reason);
        }
        return sb.toString();
    }

    private static String getReason(String permission) {
        switch (permission) {
            case "android.permission.CAMERA":
                return "相机：用于拍照、扫码";
            case "android.permission.ACCESS_COARSE_LOCATION":
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
                return "位置：用于拜访定位、考勤打卡";
            case "android.permission.RECORD_AUDIO":
            case "android.permission.MODIFY_AUDIO_SETTINGS":
                return "麦克风：用于录制视频、语音";
            case "android.permission.READ_PHONE_STATE":
                return "电话：用于识别设备";
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
            case "android.permission.READ_MEDIA_IMAGES":
                return "存储：用于保存和读取照片、文件";
            case "android.permission.BLUETOOTH":
            case "android.permission.BLUETOOTH_ADMIN":
            case "android.permission.BLUETOOTH_CONNECT":
            case "android.permission.BLUETOOTH_SCAN":
                return "蓝牙：用于连接打印机";
            case "android.permission.POST_NOTIFICATIONS":
                return "通知：用于显示上传、下载进度";
            default:
                return permission;
        }
    }

    /**
     * 无界面的Fragment，负责申请权限并接收结果
     */
    public static class RequestFragment extends Fragment {
        private static final int REQUEST_CODE = 0x5A5;
        private Runnable mOnGranted;
        private Runnable mOnDenied;

        void request(List<String> permissions, Runnable onGranted, Runnable onDenied) {
            mOnGranted = onGranted;
            mOnDenied = onDenied;
            //noinspection deprecation
            requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode != REQUEST_CODE) {
                return;
            }
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            Runnable runnable = allGranted ? mOnGranted : mOnDenied;
            mOnGranted = null;
            mOnDenied = null;
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
