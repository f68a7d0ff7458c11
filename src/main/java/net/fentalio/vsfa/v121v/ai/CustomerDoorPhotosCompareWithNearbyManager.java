/*
 * Checks a newly added customer's storefront photos against downloaded customers' photos with an
 * AI service, to detect duplicates. The two public entry points turn photo panel entries or stored
 * customer-picture rows into a list of paths. checkIsOkOnlineWithPhotoPathList then checks the
 * network and picks the provider named in server configuration. For Baidu, the path list and
 * listener go straight to the Baidu API; for Lanz, the photos are uploaded first through
 * SyncImageUploader, and URLs built from the image server host are compared with the downloaded
 * customers' photos. save2AiProviderServerSync is a separate worker-thread step that stores a
 * record, identified by tid and table name, with the provider.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduCustomerDoorPhotosCompareApi;
import net.fentalio.vsfa.v121v.ai.lanz.LanzCustomerDoorPhotosCompareApi;

/**
 * AI比对门头照，作为客户新增时去重的依据
 */
public class CustomerDoorPhotosCompareWithNearbyManager {
    private static final String TAG = "CustomerDoorPhotosCompareManager";

    private static final String API_PROVIDER_LANZ = "Lanz";
    private static final String API_PROVIDER_BAIDU = "BaiDu";

    /**
     * AI比较门头照去重
     */
    public static void checkIsOkOnlineWithPhotoPanelEntity(final AvoidOnActivityResultStarter startView, @NonNull List<PhotoPanelEntity> photoPanelEntityList, @Nullable OnCustomerDoorPhotosCompareFinishedListener listener){
        // Returns without calling the listener when the check is disabled or given no photos,
        // unlike the TS25 entry point, which reports no duplicate when disabled.
        if(!isEnabled() || photoPanelEntityList == null || photoPanelEntityList.isEmpty())
            return;

        List<String> photoPathList = new ArrayList<>();
        for (PhotoPanelEntity photoPanelEntity : photoPanelEntityList) {
            // Uses each panel's original save path; entries are not filtered for blank paths.
            photoPathList.add(photoPanelEntity.getOriginalPath4save());
        }
        if(photoPathList.isEmpty()) return;
        checkIsOkOnlineWithPhotoPathList(startView, photoPathList, listener);
    }

    /**
     * AI比较门头照去重
     */
    public static void checkIsOkOnlineWithTs25(final AvoidOnActivityResultStarter startView, @NonNull List<TS25_CustomerPicEntity> newTs25CustomerPicEntityList, @Nullable OnCustomerDoorPhotosCompareFinishedListener listener){
        if(!isEnabled()) {
            LogEx.i(TAG,"NoEnabled","已忽略执行");
            // When the check is disabled, the listener receives onNoRepeated with no name, so the
            // add flow goes on as if no duplicate was found.
            if(listener != null) listener.onNoRepeated(null);
            return;
        }

        if(newTs25CustomerPicEntityList == null || newTs25CustomerPicEntityList.isEmpty()) {
            LogEx.w(TAG,"新门头照为空");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.vsfa.R.string.p1537));
            return;
        }

        List<String> photoPathList = new ArrayList<>();
        for (TS25_CustomerPicEntity ts25CustomerPicEntity : newTs25CustomerPicEntityList) {
            // Blank photo URLs are skipped: three rows with one blank give two paths, and
            // all-blank rows end like an empty list, with a toast and no listener call.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ts25CustomerPicEntity.getPhotoURL()))
                photoPathList.add(ts25CustomerPicEntity.getPhotoURL());
        }
        if(photoPathList.isEmpty()) {
            LogEx.w(TAG,"新门头照为空");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.vsfa.R.string.p1537));
            return;
        }
        checkIsOkOnlineWithPhotoPathList(startView, photoPathList, listener);
    }

    /**
     * AI比较门头照去重
     * @param newDoorPhotoPathList 新拍摄的门头照文件地址列表
     */
    private static void checkIsOkOnlineWithPhotoPathList(final AvoidOnActivityResultStarter startView,@NonNull List<String> newDoorPhotoPathList, @Nullable OnCustomerDoorPhotosCompareFinishedListener listener){
        Context context = startView.getContext();
        // Without a network the check stops with a toast only; the listener is not called, so the
        // caller gets no result.
        if(!NetUtils.checkNetworkIsAvailable(context)){
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }

        if(API_PROVIDER_LANZ.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider())){
            // For Lanz, the listener is reduced to a Runnable that reports onNoRepeated(null), so
            // this path can signal only the no-duplicate outcome, and a null listener becomes a
            // null Runnable. A fresh random UUID is passed along.
            uploadAndcheckIsOkOnline(startView, newDoorPhotoPathList, listener == null ? null:()->listener.onNoRepeated(null),RandomUtils.getRrandomUUID());
        } else if(API_PROVIDER_BAIDU.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider())){
            // Baidu takes the local paths and the full listener, with no upload step.
            BaiduCustomerDoorPhotosCompareApi.checkIsOkOnline4CusAdd(startView.getContext(),newDoorPhotoPathList,listener);
        }else {
            // Reached only when the provider read here matches neither name, which the isEnabled
            // checks at both entry points rule out.
            throw new RuntimeException("调用本函数之前会经过IsEnabled判断,所以理论上不会出现本异常");
        }
    }


    //region 配置和有效检测
    public static boolean isEnabled() {
        String provider = getCustomerDoorPhotosCompareApiProvider();
        return API_PROVIDER_LANZ.equalsIgnoreCase(provider)
                ||API_PROVIDER_BAIDU.equalsIgnoreCase(provider);
    }
    public static boolean isBaiduEnabled() {
        String provider = getCustomerDoorPhotosCompareApiProvider();
        return API_PROVIDER_BAIDU.equalsIgnoreCase(provider);
    }

    public static String getCustomerDoorPhotosCompareApiProvider() {
        // Reads a different key from the one the visit check uses, so the two features are
        // configured separately; the null default keeps this check off when the key is unset.
        return CM01_LesseeCM.getValueOnlyFromMainServer("CustomerDoorPhotosCompareApiProvider",null);
    }
    @WorkerThread
    public static boolean save2AiProviderServerSync(String apiProvider, final String tid,final String tableName,@NonNull LocationEx currentLocation)throws Exception{
        // The branch follows the configured provider, not the apiProvider argument, which is only
        // forwarded to Baidu. Lanz stores nothing and reports success, while Baidu saves
        // synchronously, so this must run off the UI thread.
        if(API_PROVIDER_LANZ.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider())) {
            LogEx.d(TAG,"暂不需要将最终保存的朗镜的");
            return true;
        }
        if(API_PROVIDER_BAIDU.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider()))
            return BaiduCustomerDoorPhotosCompareApi.save2BaiduServerSync(apiProvider,tid,tableName,currentLocation);
        throw new RuntimeException("调用本函数之前会经过IsEnabled判断,所以理论上不会出现本异常");
    }
    //endregion

    //region 结果回调
    public interface OnCustomerDoorPhotosCompareFinishedListener {
        /**
         * Within this class only onNoRepeated is called, always with null; the listener is also
         * handed whole to the Baidu API.
         */
        void onRepeated(@Nullable Runnable syncRunnable);
        void onNoRepeated(@Nullable String customerName);
        void reTakeDoorPhoto();
        void onInvalidCompareDoorPhotoAndForceContinue(String logHint);
    }
    //endregion

    //region 朗镜
    /**
     * 调用朗镜的接口，先上传再在线比对
     * @param newDoorPhotoPathList 新拍摄的门头照文件地址列表 已随机临时文件地址
     * @param onSuccessRunnable 回调
     */
    private static void uploadAndcheckIsOkOnline(final AvoidOnActivityResultStarter startView,@NonNull List<String> newDoorPhotoPathList, @Nullable Runnable onSuccessRunnable, @NonNull final String uuid) {
        // The downloaded customers form the comparison set; with none there is nothing to match,
        // so the success runnable runs at once and no upload happens.
        final List<CustomerEntity> downloadedCustomerEntityList = InterfaceDownCustomer.getInstance().getDownloadedCustomers();
        if(downloadedCustomerEntityList.isEmpty()){
            LogEx.i(TAG,"检测到没有附近门店的门头照,所以忽略后续执行");
            if(onSuccessRunnable != null) onSuccessRunnable.run();
            return;
        }
        LogEx.i(TAG,"异步上传新拍摄门头照中");
        SyncImageUploader.startUpload(startView.getContext(), TAG, newDoorPhotoPathList, new SyncImageUploader.OnUploadActions<String>(startView.getContext()) {
            @Override
            @WorkerThread
            protected String getUploadImageChannel() {
                return CM01_LesseeCM.getImageUploadChannel();
            }
            @Override
            @WorkerThread
            public String getRelativeImagePath(String imagePath) {
                return imagePath;
            }

            @Override
            protected int getUploadTimeoutS() {
                // The upload timeout in seconds comes from server configuration and falls back to
                // the base class's default when unset.
                return CM01_LesseeCM.getIntOnlyFromMainServer("CustomerDoorPhotosCompareUploadTimeoutS", super.getUploadTimeoutS());
            }

            @Override
            @WorkerThread
            protected boolean isNeed2Upload(String imagePath) {
                // Every new photo is uploaded, bypassing the base class's own check.
                return true;
            }

            @Override
            @WorkerThread
            public String getModuleCode() {
                return "CustomerAdd_photo";
            }

            // Cancelling does nothing here, so neither the runnable nor the listener is notified.
            @Override
            @UiThread
            protected void onUploadCancel() {

            }

            @Override
            @UiThread
            protected void onUploadSuccess() {
                // URLs are plain concatenations, the host followed directly by the relative path
                // with no separator added; for example, host "h/" and path "p.jpg" give "h/p.jpg".
                String imageServerHost = CM01_LesseeCM.getImageServerHost();
                List<String> newDoorPhotoImageURLList = new ArrayList<>();
                for (String pathFromProvider : newDoorPhotoPathList) {
                    newDoorPhotoImageURLList.add(imageServerHost+pathFromProvider);
                }
                LogEx.i(TAG, "新拍摄的图片上传成功,开始调用AI校验是否重复","照片数量=",newDoorPhotoPathList.size());

                List<String> downloadedCustomerDoorPhotoURLList = new ArrayList<>(downloadedCustomerEntityList.size());
                // Each downloaded customer contributes one URL from its stored image path, and
                // blank paths are not skipped.
                for (CustomerEntity customerEntity : downloadedCustomerEntityList) {
                    downloadedCustomerDoorPhotoURLList.add(imageServerHost+customerEntity.getCustormerImage());
                }

                runCheckNow(newDoorPhotoImageURLList,downloadedCustomerDoorPhotoURLList);
            }

            private void runCheckNow(List<String> newDoorPhotoImageURLList,List<String> downloadedCustomerDoorPhotoURLList){
                Context context = startView.getContext();
                if (API_PROVIDER_LANZ.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider())) {
                    LogEx.i(TAG, "服务启动中", API_PROVIDER_LANZ);
                    // Lanz gets the new and downloaded URL lists plus the success runnable, which
                    // carries the caller's onNoRepeated.
                    new LanzCustomerDoorPhotosCompareApi(context).checkIsOkOnline(
                            newDoorPhotoImageURLList, downloadedCustomerDoorPhotoURLList,
                            onSuccessRunnable);
                }else if (API_PROVIDER_BAIDU.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider())) {
                    // Baidu never reaches this upload path, since checkIsOkOnlineWithPhotoPathList
                    // sends it straight to its own API.
                    throw new RuntimeException("百度不需要先上传到OSS再调用API!");
                }else {
                    throw new RuntimeException("调用本函数之前会经过IsEnabled判断,所以理论上不会出现本异常");
                }
            }
        });
    }
    //endregion
}
