/*
 * Static helpers for an Android app: MD5 hex digests, clipboard access through the application
 * instance, device and package details, number coercion, saving images to the gallery, and
 * launching the dialer, browser, installer and Bluetooth settings. Several lookups fill static
 * fields on their first call and reuse them afterwards: the IMEI group, the version group, the
 * root check, the TV check and the system browser. The IMSI and phone-number getters fill
 * themselves by calling getIMEI, and the version MD5 and name getters by calling getVersionCode.
 * All obj2* converters go through obj2BigDecimal, which maps null, blank or unparsable input to
 * the caller's default.
 */
package net.fentalio.framework.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;

/**
 * Holds only static members, so its cached fields are shared by every caller in the process.
 */
public final class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * True only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as having no
     * card.
     */
    public static boolean checkIsHasSdcard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Encodes as UTF-8 and delegates to the byte overload; any failure is logged and rethrown
     * unchecked, so callers never get null.
     */
    public static String computeMd5(String value) {
        try {
            return computeMd5(value.getBytes("UTF-8"));
        } catch (Exception e) {
            LogEx.e(TAG, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns 32 uppercase hex characters, two for each of the 16 digest bytes; a byte of 0x0A
     * becomes "a", is padded to "0a", and ends as "0A".
     */
    public static String computeMd5(byte[] src) {
        try {
            // A new MessageDigest is created on each call, so concurrent callers never share
            // digest state.
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.reset();
            mDigest.update(src);// 传入要转换的byte[]数组
            byte[] byteArray = mDigest.digest();// MD5运算的加密结果, 看来是16个字节的byte[]
            StringBuilder md5StrBuff = new StringBuilder();
            for (byte b : byteArray) {
                // For example, the byte -1 becomes 255, so toHexString gives "ff" rather than
                // "ffffffff".
                int v = b & 0xff;// b && 0xff: 把高24位抹掉
                if (Integer.toHexString(v).length() == 1)
                    md5StrBuff.append("0");
                md5StrBuff.append(Integer.toHexString(v));
            }
            // Locale.ENGLISH keeps the uppercasing independent of the device language.
            return md5StrBuff.toString().toUpperCase(Locale.ENGLISH);
        } catch (Exception e) {
            LogEx.e(TAG, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty or whitespace-only text is ignored, so the clipboard keeps its current content; any
     * failure, such as a missing clipboard service, is logged and swallowed.
     */
    public static void copy2Clip(String text) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(text)) {
            return;
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) BaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            String label = null;
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            LogEx.e(TAG,"copy2Clip",e);
        }
    }

    /**
     * The context is ignored; only dpValue is passed on to ScreenUtils.
     */
    @Deprecated
    public static int dip2px(Context context, float dpValue) {
        return ScreenUtils.dip2px(dpValue);
    }

    /**
     * 清除当前焦点，以避免 java.lang.IllegalArgumentException: parameter must be a descendant of this view
     */
    public static void fixIllegalArgumentExceptionParameterMustBeDescendantOfThisView(Context context) {
        // Only an Activity has a current focus to clear; any other context, such as the
        // application, is left alone.
        if(context instanceof Activity){
            View currentFocusView = ((Activity)context).getCurrentFocus();
            if(currentFocusView!=null){
                currentFocusView.clearFocus();
            }
        }
    }
    
    /**
     * Reads a manifest meta-data entry of this package. Returns null when the bundle is absent or
     * empty, or on any exception. Otherwise the value, whatever its type, goes through
     * TextUtils.valueOfNoNull, which also decides what an absent key yields.
     */
    @Nullable
    public static String getAppMetaData(@NonNull Context context,@NonNull String key) {  
        try {  
            ApplicationInfo appInfo = context.getPackageManager()  
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo.metaData==null||appInfo.metaData.size()==0){  
                return null;  
            }  
  
            return TextUtils.valueOfNoNull(appInfo.metaData.get(key));
        } catch (Exception e) {
            e.printStackTrace();  
        }  
        return null;  
    }

    @NonNull
    public static String getClipText() {
        try {
            ClipboardManager clipboard = (ClipboardManager) BaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboard==null){return "";}
            ClipData clip = clipboard.getPrimaryClip();
            if(clip !=null&&clip.getItemCount()>0){
                return TextUtils.valueOfNoNull(clip.getItemAt(0).getText());
            }
        } catch (Exception e) {
            LogEx.e(TAG,"getClipText",e);
        }
        return "";
    }

    /**
     * Returns "" when storage is not mounted; otherwise free bytes = block size × available
     * blocks, e.g. 4096 × 1,000,000 = 4,096,000,000, formatted as a size string.
     */
    public static String getFreeSpaceOnSd(Context context) {
        if (!checkIsHasSdcard()) {
            return "";
        }
        StatFs stat = new StatFs(Environment
                .getExternalStorageDirectory().getPath());
        // Both values are held as long before multiplying, so large cards do not overflow int.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return Formatter.formatFileSize(context, blockSize * availableBlocks);
    }

    /**
     * These three are filled together by getIMEI; null means not yet queried and "" means
     * unavailable.
     */
    private static String IMEICode;
    private static String IMSICode;
    private static String PhoneNumber;

    /**
     * Queries once and caches all three values. From API 28 (P) on, all three are set to ""
     * without touching TelephonyManager. A SecurityException, such as a missing phone-state
     * permission, caches "" for all three, so later calls don't retry. Other exceptions propagate
     * and leave the fields null.
     */
    public static String getIMEI(Context context) {
        try {
            if (IMEICode == null) {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                    IMEICode = "";
                    IMSICode = "";
                    PhoneNumber = "";
                }else{
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    IMEICode = TextUtils.valueOfNoNull(telephonyManager.getDeviceId());
                    IMSICode = TextUtils.valueOfNoNull(telephonyManager.getSubscriberId());
                    PhoneNumber = TextUtils.valueOfNoNull(telephonyManager.getLine1Number());
                }
            }
        } catch (SecurityException e) {
            IMEICode = "";
            IMSICode = "";
            PhoneNumber = "";
            LogEx.w("getIMEI",e);
        }
        return IMEICode;
    }

    /**
     * Because getIMEI sets IMSICode together with IMEICode, a single query serves this getter,
     * getIMEI and getPhoneNumber.
     */
    public static String getIMSI(Context context) {
        if (IMSICode == null) {
            getIMEI(context);
        }
        return IMSICode;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Same lazy path as getIMSI, through getIMEI.
     */
    public static String getPhoneNumber(Context context) {
        if (PhoneNumber == null) {
            getIMEI(context);
        }
        return PhoneNumber;
    }

    public static String getPhoneSystemVersion() {
        // Yields the API level as digits, e.g. "29", not the release name.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @NonNull
    public static String getThreadSuffixName(int len,String name) {
        int length = name.length();
        int offset = length - len;
        if (offset < 0) {
            return name;
        }
        // length - offset equals len, so this catches a negative len, whose offset would exceed
        // length; a len of 0 reaches substring and also gives "".
        if (length - offset < 0) {
            return "";
        }
        return name.substring(offset, length);
    }

    /**
     * -1 marks "not yet read"; versionMd5 and versionName are filled in the same query.
     */
    private static int versionCode = -1;
    private static String versionMd5;
    private static String versionName;

    /**
     * Reads PackageInfo once and caches the code, the name and the "VersionMd5" manifest meta-data
     * string. On failure it returns -1 and leaves the cache unset, so the next call queries again.
     */
    public static int getVersionCode(Context context) {

        try {
            if (versionCode == -1) {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),PackageManager.GET_META_DATA);
                versionCode = pi.versionCode;
                versionName = pi.versionName;
                Bundle metaData = pi.applicationInfo.metaData;
                if (metaData != null) {
                    versionMd5 = metaData.getString("VersionMd5");
                }
            }
            return versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns null when the manifest has no VersionMd5 entry; the getVersionCode call then answers
     * from cache and does not query again.
     */
    public static String getVersionMd5(Context context) {
        if (versionMd5 == null) {
            getVersionCode(context);
        }
        return versionMd5;
    }

    /**
     * Filled by the same single query as the version code.
     */
    public static String getVersionName(Context context) {
        if (versionName == null) {
            getVersionCode(context);
        }
        return versionName;
    }

    /**
     * 把图片写入手机相册
     * @param relativeDir Android Q 及以上时，DCIM 下的子目录
     * @param displayName 图片在相册中的标题
     * @param data 图片数据
     * @return 成功时返回图片的 Uri，失败时返回 null
     * @throws Exception 关闭输出流或更新媒体库失败时可能抛出异常
     */
    public static Uri insertImageToDCIM(Context context, String relativeDir, String displayName,byte[] data) throws Exception {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE,displayName);
        // On Q and above, the row goes under DCIM/relativeDir with IS_PENDING=1, so the gallery
        // hides it until the bytes are written. Below Q only the title is set and relativeDir is
        // unused.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM+File.separatorChar
                            +relativeDir);
            values.put(MediaStore.Images.Media.IS_PENDING,1);
        }

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri means the media store refused the row; the user gets a toast and null comes
        // back without an exception.
        if(uri==null){
            LogEx.w(
                    TAG,"resolver.insert 出现异常 = null 把图片插入相册时失败",
                    "title=",displayName
            );
            ToastEx.makeTextAndShowShort("把图片插入相册时失败");
            return null;
        }

        // Opened outside the try, so a failure here reaches the caller as the declared exception.
        OutputStream fos = resolver.openOutputStream(uri);
        try{
            if (fos != null) {
                fos.write(data);
            }
            ToastEx.makeTextAndShowShort("图片保存成功");
        }catch (Exception e){
            LogEx.w(TAG,
                    "resolver.openOutputStream.write 把图片写入相册时失败",
                    "title=",displayName
                    ,e);
            // 写入失败时删除已插入的记录
            resolver.delete(uri, null, null);
            ToastEx.makeTextAndShowShort("把图片写入相册时失败"+e.getMessage());
            return null;
        }finally {
            if (fos != null) {
                fos.close();
            }
            // The finally block runs after both the write and the failed-write path. On Q and
            // above, clearing IS_PENDING publishes the image; values is cleared first so only that
            // flag is sent.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
        }
        return uri;
    }

    /**
     * The Uri comes from UriUtils, which is also handed the intent to grant access to it.
     * setFlags(0) leaves no flags, so the context must be able to start an activity without
     * FLAG_ACTIVITY_NEW_TASK, such as an Activity.
     */
    public static void installApk(Context context, File file) {
        Uri uri= UriUtils.fromFile(context,file);
        Intent it = new Intent("android.intent.action.VIEW");
        it.setFlags(0);
        it.setDataAndType(uri, "application/vnd.android.package-archive");
        UriUtils.grantPermission(context, it, uri);
        context.startActivity(it);
    }

    /**
     * null means not checked yet.
     */
    private static Boolean isRoot = null;

    /**
     * Looks only for an su binary at two fixed paths; the first result is cached for the process,
     * including the false set by an exception.
     */
    public static boolean isRoot(){
        if(isRoot!=null){
            return isRoot;
        }
        try {
            if ((new File("/system/bin/su")).exists()) {
                isRoot = true;
            } else if ((new File("/system/xbin/su")).exists()) {
                isRoot = true;
            } else {
                isRoot = false;
            }
        }catch (Exception e){
            isRoot = false;
            LogEx.e(TAG,e);
        }
        return isRoot;
    }

    /**
     * Matches by fully qualified class name.
     */
    public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass){
        return isServiceRunning(context,serviceClass.getName());
    }

    /**
     * Integer.MAX_VALUE sets no limit on the list size; since API 26, getRunningServices reports
     * only the caller's own services.
     */
    public static boolean isServiceRunning(Context context,String serviceClassName){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static Boolean sIsTv;

    /**
     * Below Lollipop it returns false without caching; otherwise it caches true when either the
     * leanback or the television feature is present.
     */
    public static boolean isTV(Context context) {
        if(sIsTv==null){
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            sIsTv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            if(!sIsTv){
                sIsTv = pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
            }
        }
        return sIsTv;
    }

    /**
     * ACTION_DIAL opens the dialer pre-filled and places no call. FLAG_ACTIVITY_NEW_TASK is needed
     * because it starts from the application context. Each failure shows its own toast and returns
     * false.
     */
    public static boolean makeDial(String number) {
        try {
            Intent dialIntent = new Intent();
            dialIntent.setAction(Intent.ACTION_DIAL);
            dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The number is appended as given, with no encoding.
            Uri uri = Uri.parse("tel:" + number);
            dialIntent.setData(uri);
            BaseApplication.getInstance().startActivity(dialIntent);
            return true;
        } catch (SecurityException e) {
            ToastEx.showLong(R.string.info_NoDialPermission);
        } catch (ActivityNotFoundException e) {
            ToastEx.showLong(R.string.info_CanNotFoundDial);
        } catch (Exception e) {
            ToastEx.showLong(TextUtils.getString(R.string.info_UnknownDialError) + e.getMessage());
        }
        return false;
    }

    /**
     * Uses 0 as the default.
     */
    public static BigDecimal obj2BigDecimal(Object obj){
        return obj2BigDecimal(obj,0);
    }
    /**
     * Order of checks: null gives the default, a BigDecimal is returned as is, boxed numbers are
     * converted, a TextView gives its displayed text, and anything else uses toString. Blank text
     * or a parse failure gives the default. " 12.50 " gives 12.50, and "abc" with a default of 3
     * gives 3.0, since the default goes through String.valueOf(double).
     */
    public static BigDecimal obj2BigDecimal(Object obj,double defaultValue){
        try {
            if (obj == null) {
                return new BigDecimal(String.valueOf(defaultValue));
            }
            if(obj instanceof BigDecimal){
                return ((BigDecimal) obj);
            }
            // Going through String.valueOf keeps 0.1 as 0.1, where new BigDecimal(0.1) would hold
            // the exact binary expansion; NaN and infinity fail to parse and fall to the default.
            if(obj instanceof Double){
                return new BigDecimal(String.valueOf(obj));
            }
            if(obj instanceof Integer){
                return new BigDecimal(((Integer) obj));
            }
            if(obj instanceof Long){
                return new BigDecimal(((Long) obj));
            }
            if(obj instanceof Float){
                return new BigDecimal(String.valueOf(obj));
            }

            String strValue;

            if(obj instanceof TextView){
                strValue = ((TextView) obj).getText().toString();
            }else{
                strValue = String.valueOf(obj);
            }

            if (TextUtils.isEmptyOrOnlyWhiteSpace(strValue)) {
                return new BigDecimal(String.valueOf(defaultValue));
            }
            // Trimming lets padded input such as " 7 " parse as 7.
            return new BigDecimal(strValue.trim());
        } catch (NumberFormatException e) {
            return new BigDecimal(String.valueOf(defaultValue));
        }
    }

    public static double obj2double(Object obj){
        return obj2BigDecimal(obj).doubleValue();
    }
    public static double obj2double(Object obj,double defaultValue){
        return obj2BigDecimal(obj,defaultValue).doubleValue();
    }

    /**
     * The float default is widened to double first, so a default of 0.1f passes through
     * 0.10000000149011612 before floatValue narrows it back.
     */
    public static float obj2float(Object obj,float defaultValue){
        return obj2BigDecimal(obj,defaultValue).floatValue();
    }
    public static float obj2float(Object obj){
        return obj2BigDecimal(obj).floatValue();
    }

    /**
     * intValue drops the fraction toward zero ("12.9" gives 12, "-3.7" gives -3) and keeps only
     * the low 32 bits on overflow (4294967297 gives 1).
     */
    public static int obj2int(Object obj,int defaultValue){
        return obj2BigDecimal(obj, defaultValue).intValue();
    }
    public static int obj2int(Object obj){
        return obj2BigDecimal(obj).intValue();
    }

    public static long obj2long(Object obj,long defaultValue){
        return obj2BigDecimal(obj, defaultValue).longValue();
    }
    public static long obj2long(Object obj){
        return obj2BigDecimal(obj).longValue();
    }

    /**
     * Set by the first successful resolution and then reused for every later url, whatever its
     * scheme.
     */
    private static ComponentName mSystemBrowserComponentName;

    /**
     * 使用系统自带的浏览器打开链接
     */
    public static boolean openBySystemBrowserApp(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            Context context = BaseApplication.getInstance();
            // Resolution runs only until a component is cached; it takes the first app with the
            // FLAG_SYSTEM bit, in queryIntentActivities order.
            if (mSystemBrowserComponentName == null) {
                PackageManager packageManager = context.getPackageManager();
                List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfoList != null) {
                    for (ResolveInfo resolveInfo : resolveInfoList) {
                        if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            mSystemBrowserComponentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                            break;
                        }
                    }
                }
            }
            // Nothing is cached when no system app matched, so the next call resolves again.
            if (mSystemBrowserComponentName == null) {
                ToastEx.showLong(R.string.info_CanNotFoundBrowser);
                return false;
            }
            // An explicit component skips the chooser and any user default.
            intent.setComponent(mSystemBrowserComponentName);
            context.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            ToastEx.showLong(R.string.info_CanNotFoundBrowser);
        }
        return false;
    }

    /**
     * Lets Android choose the handler, so the user's default app or a chooser may open;
     * FLAG_ACTIVITY_NEW_TASK is needed when starting from the application context.
     */
    public static boolean openBySystemDefaultApp(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            BaseApplication.getInstance().startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            ToastEx.showLong(R.string.info_CanNotFoundBrowser);
        }
        return false;
    }

    /**
     * No request code is used, so no result comes back to the caller.
     */
    public static void openSystemBluetoothSetting(Context activity) {
        try {
            Intent bluetoothIntent;
            bluetoothIntent = new Intent(
                    android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            activity.startActivity(bluetoothIntent);
        } catch (android.content.ActivityNotFoundException e) {
            ToastEx.makeTextAndShowShort(R.string.info_NoFoundSystemBluetoothSettings);
        }
    }

    /**
     * The context must be an Activity; the cast's ClassCastException is not caught here.
     */
    public static void openSystemBluetoothSetting(Context activity, int requestCode) {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            ((Activity)activity).startActivityForResult(i, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            ToastEx.makeTextAndShowShort(R.string.info_NoFoundSystemBluetoothSettings);
        }
    }

    /**
     * The result arrives in the fragment's onActivityResult with requestCode.
     */
    public static void openSystemBluetoothSetting(Fragment fragment, int requestCode) {
        try {
            Intent bluetoothIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            fragment.startActivityForResult(bluetoothIntent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            ToastEx.makeTextAndShowShort(R.string.info_NoFoundSystemBluetoothSettings);
        }
    }

    /**
     * An interruption is printed and swallowed, so the method can return before the full delay
     * without telling the caller.
     */
    public static void sleepThreadQuietly(long millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
