/*
 * Connects a WebView page's file-input requests to native pickers and hands the chosen URIs back
 * to the page. A request arrives through onShowFileChooser or openFileChooser, which stores the
 * page's callback in one of two fields. openImageOrFileChooser then routes by accept type to the
 * camera panel, an album menu or a document picker, each started for result under its own request
 * code. onActivityResult dispatches each result to a handler that ends in onReceiveValue or
 * onReceiveValueList; these answer whichever callback is set and then clear both. Album picks are
 * decoded, downscaled, optionally watermarked and saved as new files on a background task before
 * delivery.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.UriUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;

/**
 * Subclasses can override getPhotoWaterMarkInfo, getTrueAcceptTypeAndIsMultiple and
 * openImageOrFileChooser_TakePhoto_getPhotoPanelArgs to change watermark data, routing type, pick
 * count and camera settings.
 */
public class WebChromeClient4FileChooser extends WebChromeClient {
    /**
     * Supplies watermark text when getPhotoWaterMarkInfo returns null. Its getters are read again
     * each time watermark args are built: once per album image and once per camera launch.
     */
    public interface TakePhotoWaterMarkListener
    {
        String getTakePhotoAddress();
        String getTakePhotoDistance();
        String getTakePhotoCustomerNumber();
        String getTakePhotoCustomerName();
    }
    protected static final String TAG = WebChromeClient4FileChooser.class.getSimpleName();
    /**
     * Supplies the context for dialogs and launches pickers for result. Pickers start only when it
     * is an Activity or a Fragment; otherwise the code just logs a warning.
     */
    protected final AvoidOnActivityResultStarter mAvoidOnActivityResultStarter;

    /**
     * The three request codes are distinct so onActivityResult can tell the camera, album and
     * generic-file results apart; any other code is ignored.
     */
    protected static final int REQUEST_CODE_ANY_FILE = 0x000079AF;
    protected static final int REQUEST_CODE_TAKE_PHOTO = 0x000079B0;
    protected static final int REQUEST_CODE_SELECT_FROM_ALBUM = 0x000079B1;

    /**
     * Set by the older single-Uri openFileChooser path; answered with at most one Uri and then
     * cleared.
     */
    protected ValueCallback<Uri> mFileChooserValueCallback1;
    /**
     * Set by onShowFileChooser; answered with a Uri array, or null for cancel, and then cleared.
     */
    protected ValueCallback<Uri[]> mFileChooserValueCallback2;

    public WebChromeClient4FileChooser(AvoidOnActivityResultStarter avoidOnActivityResultHelper) {
        mAvoidOnActivityResultStarter = avoidOnActivityResultHelper;
    }

    private static void openImageOrFileChooser_ShowFileChooser_FixUnspportType(Intent intent, PackageManager packageManager) {
        if(packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            LogEx.w(TAG, "系统不支持的文件选择类型,降级为支持选择所有文件", intent.getType());
            intent.setType("*/*");
        }
    }
    /**
     * Watermark values a subclass can return from getPhotoWaterMarkInfo. EnableAddWaterMark starts
     * true and has only a getter, so from outside the class it reads true.
     */
    public static class PhotoWaterMarkInfo
    {
        private String Address;
        private String CustomerName;
        private String CustomerNumber;
        private String Distance;
        private boolean EnableAddWaterMark = true;

        public String getAddress() {
            return Address;
        }

        public void setAddress(String address) {
            Address = address;
        }

        public String getCustomerName() {
            return CustomerName;
        }

        public void setCustomerName(String customerName) {
            CustomerName = customerName;
        }

        public String getCustomerNumber() {
            return CustomerNumber;
        }

        public void setCustomerNumber(String customerNumber) {
            CustomerNumber = customerNumber;
        }

        public String getDistance() {
            return Distance;
        }

        public void setDistance(String distance) {
            Distance = distance;
        }

        public boolean isEnableAddWaterMark() {
            return EnableAddWaterMark;
        }
    }
    /**
     * Defaults to null. A non-null result takes priority over both the listener and the
     * last-located-address fallback when watermark args are built.
     */
    @Nullable
    protected PhotoWaterMarkInfo getPhotoWaterMarkInfo(){
        return null;
    }
    private TakePhotoWaterMarkListener mTakePhotoWaterMarkListener;

    @Nullable
    public TakePhotoWaterMarkListener getTakePhotoWaterMarkListener() {
        return mTakePhotoWaterMarkListener;
    }

    /**
     * 当拍照时添加水印的监听器
     * @param listener 监听器
     */
    public void setTakePhotoWaterMarkListener(@Nullable TakePhotoWaterMarkListener listener){
        mTakePhotoWaterMarkListener = listener;
    }

    /**
     * Returns key = accept type (passed through unchanged) and value = maximum pick count as a
     * string. The count is VSfaConfig's image max when the params ask for MODE_OPEN_MULTIPLE, and
     * 1 otherwise. For example, the legacy openFileChooser path passes null params, so the value
     * is "1" and multi-select stays off.
     */
    @NonNull
    protected KeyValueEntity getTrueAcceptTypeAndIsMultiple(String originalAcceptType, FileChooserParams fileChooserParams){
        boolean isMultipleEx = false;
        // FileChooserParams and its getMode exist only from API 21. On older systems the count is
        // therefore always 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            isMultipleEx = fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        }
        String acceptType = originalAcceptType;
        String acceptTypeEx = acceptType;
        int maxTakeCount = (isMultipleEx ? VSfaConfig.getImageMaxTakeCount() : 1);
        return new KeyValueEntity(acceptTypeEx, String.valueOf(maxTakeCount));
    }

    /**
     * Results reach this method from outside. Only the three codes above are handled, so the host
     * can pass along results that belong to other requests.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:{
                openImageOrFileChooser_TakePhoto_onActivityResult(resultCode, data);
                break;
            }
            case REQUEST_CODE_SELECT_FROM_ALBUM:{
                openImageOrFileChooser_ShowImageChooser_onActivityResult(resultCode, data);
                break;
            }
            case REQUEST_CODE_ANY_FILE:{
                openImageOrFileChooser_ShowFileChooser_onActivityResult(resultCode, data);
                break;
            }
        }
    }

    /**
     * A single Uri is wrapped in a one-element array for the array callback, and null stays null
     * to signal cancel. Both fields are cleared so an answered callback is never called twice.
     */
    protected void onReceiveValue(Uri uri) {
        if(mFileChooserValueCallback2 != null) {
            mFileChooserValueCallback2.onReceiveValue(uri==null?null:new Uri[]{uri});
        }
        mFileChooserValueCallback2 = null;

        if(mFileChooserValueCallback1 != null) {
            mFileChooserValueCallback1.onReceiveValue(uri);
        }
        mFileChooserValueCallback1 = null;
    }

    /**
     * The single-Uri callback gets the first element, or null when the array is null or empty. For
     * example, [a, b] gives it a. The array callback receives the array exactly as given, which
     * can be empty.
     */
    protected void onReceiveValueList(Uri[] uriList) {
        if(mFileChooserValueCallback2 != null) {
            mFileChooserValueCallback2.onReceiveValue(uriList);
        }
        mFileChooserValueCallback2 = null;

        if(mFileChooserValueCallback1 != null) {
            mFileChooserValueCallback1.onReceiveValue(uriList==null||uriList.length<=0?null:uriList[0]);
        }
        mFileChooserValueCallback1 = null;
    }

    /**
     * A callback that is still pending is first answered with null, so every callback WebView
     * handed over gets exactly one answer. Only the first accept type drives routing, though the
     * full params still reach the generic picker. Returning true tells WebView that the callback
     * will be invoked later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser (WebView webView,
                                      ValueCallback<Uri[]> filePathCallback,
                                      FileChooserParams fileChooserParams){
        if(mFileChooserValueCallback2 != null) {
            mFileChooserValueCallback2.onReceiveValue(null);
            mFileChooserValueCallback2 = null;
        }
        mFileChooserValueCallback2 = filePathCallback;
        // fileChooserParams is dereferenced here without a null check; WebView supplies it on this
        // path.
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        String acceptType = null;
        if(acceptTypes!=null&&acceptTypes.length>0){
            acceptType = acceptTypes[0];
        }
        openImageOrFileChooser(acceptType, fileChooserParams);
        return true;
    }

    /**
     * The capture argument is not used. Null params mean the legacy path always gets a maximum
     * count of 1.
     */
    public void openFileChooser(ValueCallback<Uri> actionFileChooserValueCallback, String acceptType, String capture){
        mFileChooserValueCallback1 = actionFileChooserValueCallback;
        openImageOrFileChooser(acceptType, null);
    }

    protected void openFileChooser(ValueCallback<Uri> actionFileChooserValueCallback) {
        openFileChooser(actionFileChooserValueCallback, "*/*");
    }

    protected void openFileChooser( ValueCallback<Uri> actionFileChooserValueCallback, String acceptType ) {
        openFileChooser(actionFileChooserValueCallback, acceptType, null);
    }

    /**
     * Routes by accept type. image/png opens the camera with the front camera, image/jpeg with the
     * rear camera, and any other image/... type opens a five-item menu. A null or non-image type
     * goes to the generic chooser. Exceptions thrown while starting answer the callback with null
     * and show a toast.
     */
    protected void openImageOrFileChooser(@Nullable String originalAcceptType, final FileChooserParams fileChooserParams){
        try {
            KeyValueEntity trueAcceptType = getTrueAcceptTypeAndIsMultiple(originalAcceptType, fileChooserParams);
            final String acceptType = trueAcceptType.getKey();
            // If the count string does not parse, obj2int falls back to the configured image
            // maximum.
            final int maxTakeCount = Utils.obj2int(trueAcceptType.getValue(),VSfaConfig.getImageMaxTakeCount());
            if(acceptType!=null&&acceptType.toLowerCase().startsWith("image/")){
                if(acceptType.equalsIgnoreCase("image/png")) {
                    openImageOrFileChooser_TakePhoto(true, maxTakeCount);
                } else if(acceptType.equalsIgnoreCase("image/jpeg")) {
                    openImageOrFileChooser_TakePhoto(false, maxTakeCount);
                } else {
                    LogEx.w(TAG, "拍照+相册", "acceptType", acceptType, "fileChooserParams", fileChooserParams);
                    // The KEY_BY_FILE variants differ only in the intent flags passed below: FILE
                    // uses ACTION_PICK alone, FILE2 ACTION_GET_CONTENT alone, FILE3 ACTION_PICK
                    // inside a chooser, and FILE4 ACTION_GET_CONTENT inside a chooser.
                    final List<KeyValueEntity> menuKeyValueList = Arrays.asList(
                            new KeyValueEntity("KEY_TAKE_PHOTO", TextUtils.getString(R.string.label_TakePhoto)),
                            new KeyValueEntity("KEY_BY_FILE", TextUtils.getString(R.string.h1433)),
                            new KeyValueEntity("KEY_BY_FILE2", TextUtils.getString(R.string.h1434)),
                            new KeyValueEntity("KEY_BY_FILE3", TextUtils.getString(R.string.h1435)),
                            new KeyValueEntity("KEY_BY_FILE4", TextUtils.getString(R.string.h1436))
                    );
                    // The selection handler runs later, after the user taps an item, so the outer
                    // try cannot catch its errors; the handler therefore has its own catch blocks
                    // that answer null. Cancelling the dialog also answers null.
                    MessageUtils.showSingleChoiceListDialog(mAvoidOnActivityResultStarter.getContext(),
                            TextUtils.getString(R.string.info_choose),
                            menuKeyValueList,
                            null, KeyValueEntity::getValue,
                            (lhs, rhs) -> lhs.getKey().equals(rhs.getKey()),
                            (KeyValueEntity entity) ->{
                                // A null selection returns without answering the callback.
                                if(entity == null){
                                    return;
                                }
                                try {
                                    LogEx.i(TAG,"拍照+相册", "用户选择了=",entity.getKey(), entity.getValue());
                                    switch (entity.getKey()){
                                        case "KEY_TAKE_PHOTO":
                                            openImageOrFileChooser_TakePhoto(false, maxTakeCount);
                                            break;
                                        case "KEY_BY_FILE2":
                                            // Album multi-select is enabled only when more than
                                            // one pick is allowed.
                                            openImageOrFileChooser_ShowImageChooser(maxTakeCount>1,true, false);
                                            break;
                                        case "KEY_BY_FILE3":
                                            openImageOrFileChooser_ShowImageChooser(maxTakeCount>1, false, true);
                                            break;
                                        case "KEY_BY_FILE4":
                                            openImageOrFileChooser_ShowImageChooser(maxTakeCount>1, true, true);
                                            break;
                                        case "KEY_BY_FILE":
                                            openImageOrFileChooser_ShowImageChooser(maxTakeCount>1, false, false);
                                            break;
                                    }
                                } catch (ActivityNotFoundException e) {
                                    // The album intents here are started without the type fix, so
                                    // a missing album app surfaces as this exception.
                                    onReceiveValue(null);
                                    LogEx.w(TAG, "找不到可以选择相册的APP", e);
                                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1281));
                                } catch (Throwable e) {
                                    onReceiveValue(null);
                                    LogEx.e(TAG, "选择相册时出现未知异常", e, "acceptType", acceptType,
                                            "fileChooserParams", fileChooserParams, "count=", maxTakeCount);
                                    ToastEx.makeTextAndShowShort("选择相册时出现未知异常:" + e.getMessage());
                                }
                            })
                            .setOnCancelListener(dialog -> onReceiveValue(null));
                }
            } else {
                // Non-image and null types land here; multi-select follows the count from
                // getTrueAcceptTypeAndIsMultiple.
                openImageOrFileChooser_ShowFileChooser(acceptType, fileChooserParams, maxTakeCount > 1);
            }
        } catch (ActivityNotFoundException e) {
            onReceiveValue(null);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1279));
        } catch (Throwable e) {
            onReceiveValue(null);
            LogEx.e(TAG, "H5想选择文件时发生了未知异常", e, "acceptType", originalAcceptType,
                    "fileChooserParams", fileChooserParams);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1280) + e.getMessage());
        }
    }

    /**
     * Decides between a camera-or-file dialog and a plain picker. It does this by searching the
     * accept type plus all params accept types, joined with spaces, for an image file extension.
     * For example, ".pdf" with types [".pdf", ".png"] gives ".pdf.pdf .png", which contains
     * ".png", so the dialog is shown. MIME strings such as image/png contain no dot extension and
     * do not match.
     */
    protected void openImageOrFileChooser_ShowFileChooser(@Nullable String originalAcceptType, FileChooserParams fileChooserParams, boolean isMultiple){
        if(mAvoidOnActivityResultStarter == null) {
            LogEx.w(TAG, "openImageOrFileChooser_ShowFileChooser","失败", "mActivityResultStarter==null");
            return;
        }
        String acceptType = TextUtils.valueOfNoNull(originalAcceptType);
        if(fileChooserParams != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The original type is appended with no separator; that is harmless because the
            // pattern only needs to find an extension anywhere in the string.
            acceptType = acceptType + android.text.TextUtils.join(" ", fileChooserParams.getAcceptTypes());
        }
        // Case-insensitive and matched with find(), so ".JPG" anywhere counts. ".tif" also matches
        // inside ".tiff".
        Pattern imagePattern = Pattern.compile("\\.((jpeg)|(jpg)|(png)|(gif)|(bmp)|(tiff)|(tif)|(webp)|(svg)|(ico))", Pattern.CASE_INSENSITIVE);
        if(imagePattern.matcher(acceptType).find()) {
            openImageOrFileChooser_ShowFileChooser_WithTakePhotoDialog(originalAcceptType,
                    fileChooserParams,
                    isMultiple);
        } else {
            openImageOrFileChooser_ShowFileChooser_OnlyFileMode(originalAcceptType,
                    fileChooserParams,
                    isMultiple);
        }
    }

    /**
     * Builds the document-picker intent. On API 21+ with params, it uses WebView's createIntent,
     * which carries the page's accept types, and adds the multi-select flag. Otherwise it builds
     * an openable ACTION_GET_CONTENT intent with the given type. When the starter is neither an
     * Activity nor a Fragment, nothing is started and the stored callback is not answered here.
     */
    private void openImageOrFileChooser_ShowFileChooser_OnlyFileMode(String acceptType, FileChooserParams fileChooserParams, boolean isMultipleEx) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fileChooserParams != null){
            intent = fileChooserParams.createIntent();
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultipleEx);
            LogEx.d(TAG, "openImageOrFileChooser_ShowFileChooser", "fileChooserParams.createIntent", "Mult=", isMultipleEx, "AcceptTypes=", fileChooserParams.getAcceptTypes(), "filename=", fileChooserParams.getFilenameHint(), "Title=", fileChooserParams.getTitle(), "Mode=",fileChooserParams.getMode(), intent);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(acceptType);
            // EXTRA_ALLOW_MULTIPLE is honoured only from API 18, so it is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultipleEx);
            }
            LogEx.d(TAG, "openImageOrFileChooser_ShowFileChooser","first acceptType mode", acceptType, "Mult=", isMultipleEx, intent);
        }
        if(mAvoidOnActivityResultStarter instanceof Activity) {
            Activity activity = (Activity) mAvoidOnActivityResultStarter;
            // The type check runs on the inner intent before wrapping, because the chooser wrapper
            // itself always resolves and would hide an unsupported type.
            openImageOrFileChooser_ShowFileChooser_FixUnspportType(intent, activity.getPackageManager());
            activity.startActivityForResult(Intent.createChooser(intent, "File Browser"), REQUEST_CODE_ANY_FILE);
        } else if (mAvoidOnActivityResultStarter instanceof Fragment) {
            Fragment fragment = (Fragment) mAvoidOnActivityResultStarter;
            // requireContext throws if the fragment is detached; the calling method's catch blocks
            // receive that exception.
            openImageOrFileChooser_ShowFileChooser_FixUnspportType(intent, fragment.requireContext().getPackageManager());
            fragment.startActivityForResult(Intent.createChooser(intent, "File Browser"), REQUEST_CODE_ANY_FILE);
        } else {
            LogEx.w(TAG, "openImageOrFileChooser_ShowFileChooser", "失败", "mAvoidOnActivityResultStarter类型错误既不是Activity又不是Fragment", mAvoidOnActivityResultStarter.getClass());
        }
    }

    /**
     * Offers the camera or the file picker for pages whose accept types name image extensions. The
     * camera count is the configured maximum when multiple is allowed and 1 otherwise. Errors from
     * either choice are only logged, and cancelling answers null.
     */
    private void openImageOrFileChooser_ShowFileChooser_WithTakePhotoDialog(final String acceptType, final FileChooserParams fileChooserParams, final boolean isMultipleEx){
        //类型检查在调用前已经做了
        final List<KeyValueEntity> menuKeyValueList = Arrays.asList(
                new KeyValueEntity("KEY_TAKE_PHOTO", TextUtils.getString(R.string.label_TakePhoto)),
                new KeyValueEntity("KEY_BY_FILE", TextUtils.getString(R.string.h1439))
        );
        MessageUtils.showSingleChoiceListDialog(mAvoidOnActivityResultStarter.getContext(),
                TextUtils.getString(R.string.info_choose),
                menuKeyValueList,
                null, KeyValueEntity::getValue,
                (lhs, rhs) -> lhs.getKey().equals(rhs.getKey()),
                (KeyValueEntity entity) ->{
                    if(entity == null){
                        return;
                    }
                    try {
                        LogEx.i(TAG,"拍照+选择文件", "用户选择了=",entity.getKey(), entity.getValue());
                        switch (entity.getKey()){
                            case "KEY_TAKE_PHOTO":
                                openImageOrFileChooser_TakePhoto(false, isMultipleEx ? VSfaConfig.getImageMaxTakeCount() : 1);
                                break;
                            case "KEY_BY_FILE":
                                openImageOrFileChooser_ShowFileChooser_OnlyFileMode(acceptType, fileChooserParams, isMultipleEx);
                                break;
                        }
                    } catch (Exception e) {
                        LogEx.e(TAG, "openImageOrFileChooser_ShowFileChooser_WithTakePhotoDialog", e);
                    }
                })
                .setOnCancelListener(dialog -> onReceiveValue(null));
    }

    /**
     * A single pick arrives in getData, and a multi-select usually arrives in ClipData with no
     * data Uri, so getData is checked first. For example, three files picked with no data Uri
     * deliver a three-element array. A non-OK result or an empty intent answers null.
     */
    private void openImageOrFileChooser_ShowFileChooser_onActivityResult(int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri result = data.getData();
            if (result != null) {
                onReceiveValue(result);
            } else {
                ClipData clipData = data.getClipData();
                if (clipData!=null && clipData.getItemCount() > 0) {
                    Uri[] results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                    onReceiveValueList(results);
                } else {
                    onReceiveValue(null);
                }
            }
        } else {
            onReceiveValue(null);
        }
    }

    private void openImageOrFileChooser_ShowImageChooser(boolean isMultipleEx, boolean isGetContent, boolean isWithChooser){
        if(mAvoidOnActivityResultStarter == null) {
            LogEx.w(TAG,"openImageOrFileChooser_ShowFileChooser","失败", "mActivityResultStarter==null");
            return;
        }

        Intent albumIntent;
        if(isGetContent) {
            albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
            albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
            albumIntent.setType("image/*"); //选择图片
        } else{
            albumIntent = new Intent(Intent.ACTION_PICK);
            albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        // EXTRA_ALLOW_MULTIPLE exists only from API 18.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        { //开启多选模式
            albumIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultipleEx);
        }
        if(isWithChooser){
            albumIntent = Intent.createChooser(albumIntent, "请选择相册");
        }
        if(mAvoidOnActivityResultStarter instanceof Activity) {
            Activity activity = (Activity) mAvoidOnActivityResultStarter;
            activity.startActivityForResult(albumIntent, REQUEST_CODE_SELECT_FROM_ALBUM);
        } else if (mAvoidOnActivityResultStarter instanceof Fragment) {
            Fragment fragment = (Fragment) mAvoidOnActivityResultStarter;
            fragment.startActivityForResult(albumIntent, REQUEST_CODE_SELECT_FROM_ALBUM);
        } else {
            LogEx.w(TAG, "openImageOrFileChooser_ShowFileChooser", "失败", "mAvoidOnActivityResultStarter类型错误既不是Activity又不是Fragment", mAvoidOnActivityResultStarter.getClass());
        }
    }

    /**
     * Collects the picked URIs the same way as the file result, but passes them to the resize step
     * instead of delivering the originals. Any exception answers null with a toast.
     */
    private void openImageOrFileChooser_ShowImageChooser_onActivityResult(int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                Uri result = data.getData();
                if (result != null) {
                    List<Uri> uriList = Collections.singletonList(result);
                    openImageOrFileChooser_ShowImageChooser_onActivityResult_Resize(uriList);
                } else {
                    ClipData clipData = data.getClipData();
                    if (clipData!=null && clipData.getItemCount() > 0) {
                        Uri[] results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }
                        List<Uri> uriList = Arrays.asList(results);
                        openImageOrFileChooser_ShowImageChooser_onActivityResult_Resize(uriList);
                    } else {
                        onReceiveValue(null);
                    }
                }
            } catch (Exception e) {
                LogEx.e(TAG, "selectFromAlbum_onActivityResult: 处理选中的照片时出现未知异常;e=", e);
                ToastEx.makeTextAndShowLong("处理选中的照片时出现未知异常" + e.getMessage());
                onReceiveValue(null);
            }
        } else {
            onReceiveValue(null);
        }
    }

    /**
     * An empty or null list answers null right away. Otherwise a non-cancelable progress dialog
     * covers the background processing. The post-execute step dismisses the dialog and delivers
     * the resulting array, which may be shorter than the input or empty.
     */
    private void openImageOrFileChooser_ShowImageChooser_onActivityResult_Resize(List<Uri> uriList){
        if(uriList == null || uriList.isEmpty())
        {
            onReceiveValue(null);
            return;
        }
        final ProgressDialog mWaitingDialog = new ProgressDialog(mAvoidOnActivityResultStarter.getContext());
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(R.string.f1009));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        MessageUtils.showDialogSafely(mWaitingDialog);
        new ParallelAsyncTask<Void, Void, Uri[]>(){
            @Override
            protected Uri[] doInBackground(Void... params) {
                return openImageOrFileChooser_ShowImageChooser_onActivityResult_Resize_getNewUriList(uriList);
            }

            @Override
            protected void onPostExecute(Uri[] result) {
                mWaitingDialog.dismiss();
                onReceiveValueList(result);
            }
        }.execute();
    }

    /**
     * Turns each picked image into a new saved file and returns the new URIs in input order. Each
     * image goes through a bounds-only decode, a sampled decode, a resize to the configured
     * maximum size, an optional watermark, and a save at the configured quality. The first failure
     * stops the loop and returns only the URIs gathered so far. For example, if the second of
     * three images cannot be decoded, a one-element array comes back.
     */
    private Uri[] openImageOrFileChooser_ShowImageChooser_onActivityResult_Resize_getNewUriList(List<Uri> uriList){
        final List<Uri> newUriList = new ArrayList<>();
        final ContentResolver contentResolver= mAvoidOnActivityResultStarter.getContext().getApplicationContext().getContentResolver();
        if(contentResolver == null) {
            LogEx.e(TAG, "selectFromAlbum_onActivityResult: contentResolver == null", "uriList=", uriList.size());
            ToastEx.makeTextAndShowLong("APP状态异常!请重启后再试试!");
            return newUriList.toArray(new Uri[0]);
        } else {
            for (Uri uri : uriList) {
                InputStream inputStream = null;
                try {
                    if(uri == null){
                        LogEx.e(TAG, "selectFromAlbum_onActivityResult: uri=null", "uriList=", uriList.size());
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1483));
                        return newUriList.toArray(new Uri[0]);
                    }
                    inputStream = contentResolver.openInputStream(uri);
                    if(inputStream == null) {
                        LogEx.e(TAG, "selectFromAlbum_onActivityResult: inputStream == null;uri=", uri, "uriList=", uriList.size());
                        ToastEx.makeTextAndShowLong("无法正常读取照片!请多试几次看看");
                        return newUriList.toArray(new Uri[0]);
                    }
                    int maxImageSize = VSfaConfig.getImageMaxSize();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // 先仅测量图片大小,用于计算采样率
                    options.inJustDecodeBounds = true;
                    // The bounds pass only reads the dimensions into options.outWidth and
                    // outHeight; it returns no bitmap.
                    BitmapFactory.decodeStream(inputStream, null, options);
                    options.inSampleSize = ImageUtils.getSmartSampleSize(options.outWidth, options.outHeight, maxImageSize, true);
                    options.inJustDecodeBounds = false; // 解析图片
                    // The bounds pass consumed the stream, so a fresh stream is opened for the
                    // real decode.
                    inputStream.close();
                    inputStream = contentResolver.openInputStream(uri);
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
                    if(bmp == null) {
                        LogEx.e(TAG, "selectFromAlbum_onActivityResult: 无法正常压缩照片!请多试几次看看;uri=", uri, "uriList=", uriList.size());
                        ToastEx.makeTextAndShowLong("无法正常压缩照片!请多试几次看看");
                        return newUriList.toArray(new Uri[0]);
                    }
                    // Sampling reduces the image only by a whole factor, so the bitmap is resized
                    // again against the same configured limit.
                    bmp = ImageUtils.getResizedImage(bmp, VSfaConfig.getImageMaxSize(), false);
                    if(bmp == null) {
                        LogEx.e(TAG, "selectFromAlbum_onActivityResult: 缩小图片失败!请多试几次看看;uri=", uri, "uriList=", uriList.size());
                        ToastEx.makeTextAndShowLong("无法正常缩小照片!请多试几次看看");
                        return newUriList.toArray(new Uri[0]);
                    }
                    // Args are rebuilt for each image, so the watermark source is read once per
                    // picked photo.
                    PhotoPanelArgs args = openImageOrFileChooser_ShowImageChooser_onActivityResult_Resize_getNewUriList_getArgs();
                    // The inner clock's current calendar is passed along with the args to the
                    // watermark helper.
                    bmp = WatermarkUtils.addWatermarkWhenNeed(bmp,args, VSfaInnerClock.getCurrentCalendar());

                    String newImagePath = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getAbsolutePath();
                    String savedImagePath = ImageUtils.saveBitmapToSd(bmp, VSfaConfig.getImageQuantity(),newImagePath);
                    // The bitmap is recycled right after saving because only the saved path is
                    // used from here on.
                    ImageUtils.recycleQuietly(bmp);
                    // Both an empty returned path and a returned path with no file behind it count
                    // as a failed save.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(savedImagePath)) {
                        LogEx.e(TAG, "selectFromAlbum_onActivityResult|saveBitmapToSd失败！返回的新路径为空！", "uri=", uri, "newImagePath=", newImagePath, "uriList=",uriList.size());
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1081));
                        return newUriList.toArray(new Uri[0]);
                    } else if(!FileUtils.exists(savedImagePath)) {
                        LogEx.e(TAG, "selectFromAlbum_onActivityResult|saveBitmapToSd失败！返回的新路径文件不存在！", "uri=", uri, "newImagePath=", newImagePath, "uriList=",uriList.size());
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1073));
                        return newUriList.toArray(new Uri[0]);
                    }
                    newUriList.add(UriUtils.fromFile(mAvoidOnActivityResultStarter.getContext(), savedImagePath));
                } catch (Exception e) {
                    LogEx.e(TAG, "openImageOrFileChooser_ShowImageChooser_onActivityResult_Resize", e, "uriList=",uriList.size());
                    return newUriList.toArray(new Uri[0]);
                } finally {
                    if(inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ex){
                            // ignore
                        }
                    }
                }
            }
            return newUriList.toArray(new Uri[0]);
        }
    }

    /**
     * Chooses the watermark source in priority order. A PhotoWaterMarkInfo from the subclass
     * supplies all four fields and its enable flag. Without it and without a listener, only the
     * last located address is added. Otherwise the listener's four getters supply the values. The
     * need-watermark flag starts true, and only the info object can turn it off.
     */
    private PhotoPanelArgs openImageOrFileChooser_ShowImageChooser_onActivityResult_Resize_getNewUriList_getArgs(){
        final PhotoPanelArgs args = new PhotoPanelArgs();
        args.mIsNeedAddWaterMark = true;
        PhotoWaterMarkInfo photoWaterMarkInfo = getPhotoWaterMarkInfo();
        if (photoWaterMarkInfo != null)
        {
            args.mIsNeedAddWaterMark = photoWaterMarkInfo.isEnableAddWaterMark();
            args.addWaterMark("05", photoWaterMarkInfo.getAddress());
            args.addWaterMark("DISTANCE", photoWaterMarkInfo.getDistance());
            args.addWaterMark("04", photoWaterMarkInfo.getCustomerNumber());
            args.addWaterMark("03", photoWaterMarkInfo.getCustomerName());
            LogEx.i(TAG, "WaterMarkType=Info",JsonUtils.toJson(args));
        }
        else if (getTakePhotoWaterMarkListener() == null)
        {
            args.addWaterMark("05", LocationManager.getLastLocatedAddress());
            LogEx.i(TAG, "WaterMarkType=null",JsonUtils.toJson(args));
        }
        else
        {
            args.addWaterMark("05", getTakePhotoWaterMarkListener().getTakePhotoAddress());
            args.addWaterMark("DISTANCE", getTakePhotoWaterMarkListener().getTakePhotoDistance());
            args.addWaterMark("04", getTakePhotoWaterMarkListener().getTakePhotoCustomerNumber());
            args.addWaterMark("03", getTakePhotoWaterMarkListener().getTakePhotoCustomerName());
            LogEx.i(TAG, "WaterMarkType=Listener",JsonUtils.toJson(args));
        }
        return args;
    }

    /**
     * Opens the photo panel for result under REQUEST_CODE_TAKE_PHOTO; its result is handled by
     * openImageOrFileChooser_TakePhoto_onActivityResult.
     */
    protected void openImageOrFileChooser_TakePhoto(boolean defaultUseFrontCamera, int maxTakeCount){
        final PhotoPanelArgs args = openImageOrFileChooser_TakePhoto_getPhotoPanelArgs(defaultUseFrontCamera, maxTakeCount);
        PhotoPanelActivity.openPhotoPanel(mAvoidOnActivityResultStarter,REQUEST_CODE_TAKE_PHOTO, args);
    }

    /**
     * Starts from the same watermark args as album copies and adds size, quality and count limits,
     * take-only mode and the camera choice. PhotoList is null so the panel starts with no photos.
     */
    protected PhotoPanelArgs openImageOrFileChooser_TakePhoto_getPhotoPanelArgs(boolean defaultUseFrontCamera, int maxTakeCount){
        final PhotoPanelArgs args = openImageOrFileChooser_ShowImageChooser_onActivityResult_Resize_getNewUriList_getArgs();
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        args.MaxPhotoTakeCount = maxTakeCount;
        args.StartMode = PhotoPanelArgs.StartModes.TAKE_PHOTO_ONLY;
        args.DefaultStartFrontCamera = defaultUseFrontCamera;
        args.PhotoList = null;
        // The save directory is the parent of the path from the same config calls used to name
        // album copies.
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        return args;
    }

    /**
     * A non-OK result or an empty photo list answers null. One photo goes through onReceiveValue,
     * which still reaches the array callback as a one-element array. Several photos are delivered
     * as an array in panel order, each built from the photo's original path.
     */
    private void openImageOrFileChooser_TakePhoto_onActivityResult(int resultCode, Intent data){
        if (resultCode != Activity.RESULT_OK ) {
            onReceiveValue(null);
            return;
        }
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
        if(args.PhotoList!=null && !args.PhotoList.isEmpty()){
            if(args.PhotoList.size()==1) {
                onReceiveValue(UriUtils.fromFile(mAvoidOnActivityResultStarter.getContext(), args.PhotoList.get(0).getOriginalPath()));
            } else {
                Uri[] uris = new Uri[args.PhotoList.size()];
                for(int i=0;i<args.PhotoList.size();i++) {
                    uris[i] = UriUtils.fromFile(mAvoidOnActivityResultStarter.getContext(), args.PhotoList.get(i).getOriginalPath());
                }
                onReceiveValueList(uris);
            }
        } else {
            onReceiveValue(null);
        }
    }

}
