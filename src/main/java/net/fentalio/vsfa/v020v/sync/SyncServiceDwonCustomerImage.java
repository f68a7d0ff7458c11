/*
 * Downloads images into a local image folder and shows them in ImageViews. The source can be a
 * full URL or a server-relative path. setImage resolves the path and shows the local file if it
 * exists; otherwise it shows a placeholder and calls startDownloadImage. That method runs the
 * blocking download on a cached thread pool, and static hash-code lists keep the same URL from
 * downloading twice at once. Each successful download triggers a debounced local broadcast.
 * Screens register for it keyed by their hashCode, and init unregisters them when the activity or
 * fragment is destroyed. All state is static and shared by every caller.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fentalio.framework.BroadcastReceiverWithSoftReference;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.QuietlyCloseUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class SyncServiceDwonCustomerImage {
    private static final String TAG = "SyncServiceDwonCustomerImage";

    /** 图片下载线程池 */
    private static final ExecutorService mCachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Hash codes of URLs whose download succeeded. Later startDownloadImage calls for them only
     * re-fire the broadcast. Read and written under the class lock.
     */
    private static final ArrayList<Integer> mOkUrlHashCodeList = new ArrayList<>();
    /**
     * Hash codes of URLs with a download in progress. The code is added before the task is
     * submitted and removed when the task ends, whether it succeeded or failed, so a failed URL
     * can be tried again.
     */
    private static final ArrayList<Integer> mDownloadingUrlHashCodeList = new ArrayList<>();
    /**
     * Hash codes of URLs whose local file has already been shown, letting setImage skip the disk
     * check. An entry is dropped when showing that file fails.
     */
    private static final HashSet<Integer> sFileExistsHashCodeSet = new HashSet<>();
    /**
     * Created on the first registerReceiver call. Maps a caller's hashCode to a soft reference to
     * its wrapper receiver.
     */
    private static SparseArray<SoftReference<BroadcastReceiver>> mFragmentReceiverMap;

    //region 同步代码
    @WorkerThread
    public static boolean downloadImageFromUrl(String url) {
        // True when a local path comes back, whether the file already existed or was just
        // downloaded.
        return null != downloadImageSyncFromUrlAndGetLocalAbsolutePath(url);
    }

    @WorkerThread
    @Nullable
    public static String downloadImageSyncFromUrlAndGetLocalAbsolutePath(String url) {
        // Declared outside both try blocks so the inner catch and the finally can both close it.
        FileOutputStream fileOutputStream = null;
        try {
            if (!Utils.checkIsHasSdcard()) {
                LogEx.w(TAG, "checkIsHasSdcard == false! 下载终止.");
                return null;
            }
            // The key is the full download URL and the value is the relative path, which also
            // names the local file. The result is null for blank input.
            KeyValueEntity keyValueEntity = getFullUrlAndRelativePath(url);
            if (keyValueEntity == null) return null;
            url = keyValueEntity.getKey();
            File file = VSfaConfig.getImageSDFile(keyValueEntity.getValue());
            // An existing file means no network call at all, so a cached image is never downloaded
            // again.
            if (file.exists()) return file.getAbsolutePath();

            boolean isImage;
            int queryIndex = url.indexOf('?');
            String urlPathPart = queryIndex >= 0 ? url.substring(0, queryIndex) : url;
            String fileName = urlPathPart.substring(urlPathPart.lastIndexOf("/") + 1);
            url = url.replace(fileName, Uri.encode(fileName));

            String urlLowerCase = url.toLowerCase();
            isImage = urlLowerCase.contains(".jpg")
                    || urlLowerCase.contains(".png")
                    || urlLowerCase.contains(".webp");
            // Adds "&" when the URL already has a query, otherwise "?", so exactly one parameter
            // can be appended.
            String queryParameterConjunction = url.contains("?") ? url + "&" : url + "?";
            // Image URLs on these object-storage hosts with no processing parameter get a resize
            // limit set to the larger screen side. On a 1080x2340 screen the suffix is
            // "x-oss-process=image/resize,l_2340".
            if (isImage && urlLowerCase.contains(".oss-") && urlLowerCase.contains(".aliyuncs.com") && !urlLowerCase.contains("x-oss-process"))//加入阿里云OSS的图片压缩裁剪条件
                url = queryParameterConjunction + "x-oss-process=image/resize,l_" + Math.max(ScreenUtils.getHeightPixels(), ScreenUtils.getWidthPixels());
            else if (isImage && urlLowerCase.contains(".obs.") && urlLowerCase.contains(".myhuaweicloud.com") && !urlLowerCase.contains("x-image-process"))//加入华为云OSS的图片压缩裁剪条件
                url = queryParameterConjunction + "x-image-process=image/resize,l_" + Math.max(ScreenUtils.getHeightPixels(), ScreenUtils.getWidthPixels());
            // Parsed after any resize parameter is added, so the log and the CDN signature request
            // see the final path and query. In CDN auth mode the signature suffix is appended to
            // the URL before the GET; an empty suffix leaves the URL unchanged.
            Uri uriData = Uri.parse(url);

            //region 进行HuaweiCDN授权检查
            byte[] imageByte = NetUtils.get(CM01_LesseeCM.isEnableCDNAuthMode() ? url + downloadImageSyncFromUrlAndGetLocalAbsolutePath_requestAuthUrlOnlineSync(uriData) : url);
            //endregion
            if (imageByte == null || imageByte.length == 0) {
                // A missing or empty response is a failure. Nothing is written, so no empty file
                // can later satisfy the exists check.
                LogEx.w(TAG, "saveBmpToSd", "imageByte is empty", file);
                return null;
            }

            {
                //noinspection ConstantConditions
                if (!file.getParentFile().exists()) {
                    // A mkdirs failure is only logged. If the folder is truly missing, the stream
                    // open below throws into the catch.
                    if (!file.getParentFile().mkdirs()) {
                        LogEx.e(TAG, "saveBmpToSd", "file.getParentFile().mkdirs()==false", file);
                    }
                }
                try {
                    // A false result, meaning the file already exists, is only logged; the stream
                    // below overwrites the file anyway.
                    if (!file.createNewFile()) {
                        LogEx.e(TAG, "saveBmpToSd", "file.createNewFile==false,且没抛出异常.", file);
                    }
                    fileOutputStream = new FileOutputStream(file);
                    if(imageByte!=null) {
                        fileOutputStream.write(imageByte);
                    }
                    fileOutputStream.flush();
                    LogEx.i(TAG, "图片下载完毕","Name=", uriData.getLastPathSegment(), "Query=", uriData.getQuery(), "imageByte.size=", imageByte==null?-1:imageByte.length, imageByte==null?-1:Formatter.formatFileSize(VSfaApplication.getInstance(), imageByte.length));
                    return file.getAbsolutePath();
                } catch (Exception e) {
                    // The partial file is deleted so a later exists check cannot mistake it for a
                    // finished image.
                    QuietlyCloseUtils.close(fileOutputStream);
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    // Holds the raw message until the next line lowercases it; a null message
                    // stays null.
                    String errorMessageLowerCase = e.getMessage();
                    errorMessageLowerCase = errorMessageLowerCase==null ? null : errorMessageLowerCase.toLowerCase(Locale.getDefault());
                    // A message containing both "permission" and "denied" is treated as refused
                    // storage access and shown to the user. Any other failure is only logged.
                    if (errorMessageLowerCase != null && errorMessageLowerCase.contains("permission") && errorMessageLowerCase.contains("denied")) {
                        LogEx.w(TAG, "saveBmpToSd", file, e);//存储权限被拒时弹出Toast提示用户
                        ToastEx.makeTextAndShowLong(R.string.info_sdcard_permission_denied);
                    } else
                        LogEx.e(TAG, "saveBmpToSd", file, e);
                } finally {
                    QuietlyCloseUtils.close(fileOutputStream);
                }
            }
        } catch (final Exception e) {
            // Failures outside the write block, such as network errors, go to the NetUtils handler
            // with a callback that only logs. The method then returns null.
            NetUtils.handleAllKnownException((t, title, message) -> LogEx.i(TAG, "onHandledKnownNetworkException", title, message, t.getMessage()), e);
        }
        return null;
    }

    //endregion
    @NonNull
    private static String downloadImageSyncFromUrlAndGetLocalAbsolutePath_requestAuthUrlOnlineSync(Uri uriData) throws Exception {
        // Sends the URL's encoded path to the backend action "Huawei.CDN.Signature" and uses the
        // parsed response returned by request.
        AsyncEntityOfAuthKey asyncBaseEntityOfAuthKey = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEntityOfAuthKey>()
                .setActionName("Huawei.CDN.Signature")
                .addRequestParams("FileName", uriData.getEncodedPath())
                .request(AsyncEntityOfAuthKey.class);
        // The key is prefixed with "?" when the URL has no query and "&" otherwise. For a URL with
        // query "x=1", the result is "&" followed by the key.
        if (asyncBaseEntityOfAuthKey!=null && asyncBaseEntityOfAuthKey.Data != null && !TextUtils.isEmptyOrOnlyWhiteSpace(asyncBaseEntityOfAuthKey.Data.AuthKey)) {
            LogEx.i(TAG, "Huawei.CDN.Signature", "Url=", uriData.getEncodedPath());
            return (uriData.getQuery() == null ? "?" : "&") + asyncBaseEntityOfAuthKey.Data.AuthKey;
        } else {
            LogEx.w(TAG, "Huawei.CDN.Signature", "没有获取到有效的授权", "Url=", uriData, asyncBaseEntityOfAuthKey==null?null:asyncBaseEntityOfAuthKey.OriginalResponseString);
            // An empty suffix makes the caller fetch the unsigned URL rather than give up.
            return "";
        }
    }


    @Nullable
    private static KeyValueEntity getFullUrlAndRelativePath(String url) {
        // Backslashes become slashes first, so backslash-separated stored paths parse as URI
        // paths.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(url)) return null;
        url = url.replace("\\","/");
        Uri uri = Uri.parse(url);
        String urlPath;
        if(uri.isAbsolute()){ // 完整的Url直接使用其路径作为相对路径
            return new KeyValueEntity(url, uri.getPath());
        }
        // A relative string whose parsed path differs, such as "img/a.jpg?v=1", uses only the path
        // "img/a.jpg". The raw string is the fallback when that path is blank.
        if(!url.equals(Uri.parse(url).getPath())){//url与解析出的路径不一致时,优先使用uri的路径
            urlPath = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(uri.getPath(), url);
        }else {
            urlPath = url;
        }
        String baseUrl = CM01_LesseeCM.getImageServerHost();
        // Strips the local image folder prefix, so a stored local absolute path maps back to a
        // server-relative one.
        String relativePathLe = urlPath.replace(VSfaConfig.getImageSDFolderPath(),"");
        boolean relativePathLe_startWith_xie = relativePathLe.startsWith("/");
        boolean baseUrl_endWith_xie = baseUrl.endsWith("/");
        String fullPathLe;
        if(relativePathLe_startWith_xie && baseUrl_endWith_xie){
            fullPathLe = baseUrl + relativePathLe.substring(1); //去relativePathLe的头部的"/"
        }else if(!relativePathLe_startWith_xie && !baseUrl_endWith_xie){
            fullPathLe = baseUrl + "/" + relativePathLe; //在relativePathLe的头部加上"/"
        }else {
            fullPathLe = baseUrl + relativePathLe;
        }
        return new KeyValueEntity(fullPathLe, relativePathLe);
    }
    //region 异步代码
    public static void setImage(final Context context, final ImageView imageView, final String imageUrl, @DrawableRes int defaultImageResId) {
        try {
            KeyValueEntity keyValueEntity = getFullUrlAndRelativePath(imageUrl);
            if(keyValueEntity==null){
                imageView.setImageResource(defaultImageResId);
                return;
            }
            // The caches are keyed by the hash of the raw imageUrl, the same key
            // startDownloadImage uses, not by the resolved URL.
            int imageUrlHashCode = imageUrl.hashCode();
            File file = VSfaConfig.getImageSDFile(keyValueEntity.getValue());
            //region 判断图片文件是否存在
            if (sFileExistsHashCodeSet.contains(imageUrlHashCode) || file.exists()) {
                // A failed display removes the cached hash and shows the error drawable, so the
                // next call checks the disk again.
                if(ImageUtils.setImageViewBitmap(imageView, file.getAbsolutePath())){
                    sFileExistsHashCodeSet.add(imageUrlHashCode);
                }else {
                    sFileExistsHashCodeSet.remove(imageUrlHashCode);
                    imageView.setImageResource(R.drawable.pic_error);
                }
            }else {
                imageView.setImageResource(defaultImageResId);
                // This call never updates imageView after the download. A registered receiver must
                // react to the broadcast, for example by calling setImage again.
                startDownloadImage(context, imageUrl);
            }
            //endregion
        } catch (Exception e) {
            // Any exception is logged and swallowed, and the view keeps whatever it showed before.
            LogEx.e(TAG, "setImage", e);
        }
    }

    public static void setImage(final Context context, final ImageView imageView, final String imageUrl) {
        setImage(context, imageView, imageUrl, R.drawable.ic_default_photo_selector);
    }
    //endregion

    //region 自定义异步
    public static synchronized void startDownloadImage(final Context context, final String imageUrl) {
        // Blank URLs and no network return without marking anything, so a later call can try
        // again.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(imageUrl) || !NetUtils.checkNetworkIsAvailable(context)) {
            return;
        }
        final int imageUrlHashCode = imageUrl.hashCode();
        if (mOkUrlHashCodeList.contains(imageUrlHashCode)) {
            // A URL that already downloaded only re-fires the broadcast, so listeners refresh
            // again.
            mDebounceHelperOfDownloadOk.invoke();
            return;
        }
        if (mDownloadingUrlHashCodeList.contains(imageUrlHashCode)) {
            return;
        }
        // Marked while still holding the class lock, so any later call for this URL returns early
        // while the download runs.
        mDownloadingUrlHashCodeList.add(imageUrlHashCode);
        try {
            mCachedThreadPool.submit(() -> {
                // Runs on a pool thread outside this method's lock, so each list update takes the
                // class lock itself.
                if (downloadImageFromUrl(imageUrl)) {
                    synchronized (SyncServiceDwonCustomerImage.class) {
                        mOkUrlHashCodeList.add(imageUrlHashCode);
                    }
                    // Fired outside the lock; completions all go through the one shared debouncer.
                    mDebounceHelperOfDownloadOk.invoke();
                }
                synchronized (SyncServiceDwonCustomerImage.class) {
                    // Integer.valueOf picks remove(Object). remove(int) would treat the hash code
                    // as a list index.
                    mDownloadingUrlHashCodeList.remove(Integer.valueOf(imageUrlHashCode));
                }
            });
        } catch (SecurityException e) {  //处理OPPO机型的特定异常
            // A SecurityException from submit is logged as a device-specific case and not
            // rethrown.
            LogEx.w(TAG, "OPPO机型特定异常1", e);
        } catch (Exception e) {
            if (TextUtils.valueOfNoNull(e.getMessage()).contains("user 0 is restricted")) {   //处理OPPO机型的特定异常
                LogEx.w(TAG, "OPPO机型特定异常2", e);
            } else {
                LogEx.e(TAG, "startServiceError", e);
            }
        }
    }

    /**
     * Sets up automatic cleanup: receivers registered through the Activity and Fragment overloads
     * are unregistered on destroy, since both sides key on hashCode.
     */
    public static void init(Application application){
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // Only FragmentActivity hosts get fragment callbacks. They are registered
                // recursively, so child fragments are covered as well.
                if(activity instanceof FragmentActivity){
                    FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                        }

                        @Override
                        public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                        }

                        @Override
                        public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                        }

                        @Override
                        public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        }

                        @Override
                        public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        }

                        @Override
                        public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        }

                        @Override
                        public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                            // Pairs with registerReceiver(Fragment); both use f.hashCode() as the
                            // key.
                            unregisterReceiver(f);
                        }
                    };
                    ((FragmentActivity)activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Pairs with registerReceiver(Activity); both use activity.hashCode() as the key.
                unregisterReceiver(activity);
            }
        });
    }

    /**
     * Re-registering a code first unregisters the wrapper stored for it, so each code keeps at
     * most one registration. The caller's receiver is wrapped and listens for
     * INTENT_FILTER_ACTION_NAME.
     */
    public static void registerReceiver(int code, BroadcastReceiver receiver){
        if(mFragmentReceiverMap==null){
            mFragmentReceiverMap = new SparseArray<>();
        }
        //region 取消注册过期的
        else {
            SoftReference<BroadcastReceiver> broadcastReceiverSoftReference = mFragmentReceiverMap.get(code);
            if(broadcastReceiverSoftReference !=null){
                LocalBroadcastUtils.unregisterReceiver(broadcastReceiverSoftReference.get());
            }
        }
        //endregion
        BroadcastReceiver receiverWrapper = new BroadcastReceiverWithSoftReference(receiver);
        // The map holds only a soft reference to the wrapper, not to the caller's receiver
        // directly.
        mFragmentReceiverMap.put(code,new SoftReference<>(receiverWrapper));
        LocalBroadcastUtils.registerReceiver(receiverWrapper, new IntentFilter(INTENT_FILTER_ACTION_NAME));
    }

    public static void registerReceiver(Fragment fragment, BroadcastReceiver receiver){
        registerReceiver(fragment.hashCode(), receiver);
    }

    public static void registerReceiver(Activity activity, BroadcastReceiver receiver){
        registerReceiver(activity.hashCode(), receiver);
    }

    /**
     * Unknown codes and an empty or missing map are ignored. The entry is removed even if its soft
     * reference was already cleared.
     */
    public static void unregisterReceiver(int code){
        if(mFragmentReceiverMap != null && mFragmentReceiverMap.size()!=0){
            if(mFragmentReceiverMap.indexOfKey(code)>=0){
                SoftReference<BroadcastReceiver> broadcastReceiverSoftReference = mFragmentReceiverMap.get(code);
                if(broadcastReceiverSoftReference !=null && broadcastReceiverSoftReference.get()!=null){
                    LocalBroadcastUtils.unregisterReceiver(broadcastReceiverSoftReference.get());
                }
                mFragmentReceiverMap.remove(code);
            }
        }
    }

    public static void unregisterReceiver(Fragment fragment){
        unregisterReceiver(fragment.hashCode());
    }

    public static void unregisterReceiver(Activity activity){
        unregisterReceiver(activity.hashCode());
    }

    /**
     * Action of the local broadcast sent after downloads. registerReceiver filters on the same
     * value.
     */
    public static String INTENT_FILTER_ACTION_NAME = "down_image_cast";

    /**
     * One debouncer, built with 250, is shared by every download and sends the download broadcast
     * when it fires.
     */
    static private final DebounceHelper mDebounceHelperOfDownloadOk = new DebounceHelper(250, ()-> {
        LocalBroadcastUtils.sendBroadcast(new Intent(INTENT_FILTER_ACTION_NAME));
    });

    /**
     * Response type for the signature request. Its Data holds AuthKey, and OriginalResponseString
     * is logged when no key arrives.
     */
    private static class AsyncEntityOfAuthKey extends AsyncBaseEntity<AsyncEntityOfAuthKey> {
        public String AuthKey;
    }

}
