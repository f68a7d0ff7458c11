/*
 * Decides, at the start of an online store visit, whether the newly taken storefront photo must be
 * compared with the store's stored storefront photo, and then runs that comparison.
 * checkIsOkOnline reads the provider name from server configuration and checks the customer
 * record, both image files and the network. It then hands off to the Baidu API directly or, for
 * Huawei, first uploads both images through SyncImageUploader and calls the Huawei API once the
 * upload succeeds. Problems found after the feature is confirmed are reported through
 * showErrorDialog or the caller's actions callback. The class holds no state, and the provider is
 * read again from configuration at each decision point.
 */
package net.fentalio.vsfa.v121v.ai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.util.Arrays;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduCustomerDoorPhotosCompareApi;
import net.fentalio.vsfa.v121v.ai.huawei.HuaweiCustomerDoorPhotosCompareApi;

public class CustomerDoorPhotosCompareFromVisitManager {
    public static final String TAG = "CustomerDoorPhotosCompareFromVisitManager";
    private static final String API_PROVIDER_HUAWEI = "HuaWei";
    private static final String API_PROVIDER_BAIDU = "BaiDu";

    /**
     * Enabled only when the configured provider matches HuaWei or BaiDu, ignoring case; a null or
     * any other value turns the whole check off.
     */
    public static boolean isEnabled(){
        String provider = getCustomerDoorPhotosCompareApiProvider();
        return API_PROVIDER_HUAWEI.equalsIgnoreCase(provider)
                ||API_PROVIDER_BAIDU.equalsIgnoreCase(provider);
    }

    public static String getCustomerDoorPhotosCompareApiProvider() {
        // Reads the visit-specific provider key from the main server's lessee configuration with a
        // null default, so an unset key leaves isEnabled false.
        return CM01_LesseeCM.getValueOnlyFromMainServer("CusDoorPhotosCompareApiProvider4Visit",null);
    }

    /**
     * 创建在线拜访时使用的门店唯一判定
     * @param context 使用本对象的界面的Context
     * @param customerId 门店TID
     * @param newDoorPhotoPath 新拍摄的门头照文件地址 已随机临时文件地址
     * @param actions 回调 需要实现完成后以及失败等都需要执行的动作
     * @return 开关是否开启，如果true表示开启了，就不应该继续执行原有的普通的拜访流程了
     */
    public static boolean checkIsOkOnline(Context context, String customerId,String storeLongitude,String storeLatitude, String visitRecordId,String newDoorPhotoPath
            ,boolean isNetWorkCanUse, CustomerDoorPhotosCompareFromVisitActions actions){
        // A false return (here, for an unknown customer, or a blank stored photo) tells the caller
        // to run the ordinary visit flow. From the file checks on, every exit returns true, and
        // the outcome reaches the caller only through actions.
        if(!isEnabled()) return false;

        CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerId);
        if(customerEntity == null) return false;

        String oldDoorPhotoImageRelativePath = customerEntity.getCustormerImage();
        // The stored relative path can hold the literal text "null" as well as blank text, and
        // both mean there is no reference photo to compare against.
        if("null".equals(oldDoorPhotoImageRelativePath) || TextUtils.isEmptyOrOnlyWhiteSpace(oldDoorPhotoImageRelativePath)){
            //门店的固定门头照片已经缺省，所以不能执行本判断
            LogEx.w(TAG, "固定的门头照路径为空,已放弃继续比对", oldDoorPhotoImageRelativePath);
            return false;
        }
        // The new photo is checked before the stored one, so a missing capture leads to a retake
        // request rather than the download-pending dialog.
        if(!VSfaConfig.getImageSDFile(newDoorPhotoPath).exists()){
            LogEx.w(TAG, "新拍摄的门头照文件不存在");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1286));
            actions.reTakeDoorPhoto();
            return true;
        }
        if(!VSfaConfig.getImageSDFile(oldDoorPhotoImageRelativePath).exists()){
            LogEx.w(TAG, "固定的门头照,本地文件不存在,可能还没有下载过,或者没有,或者大概率是正在排队下载",oldDoorPhotoImageRelativePath);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1282));
            showErrorDialog(context,actions,"找不到固定的门头照","可能正在排队下载中,请稍后再拜访");
            return true;
        }

        // Checked before a provider is chosen, so both branches stop the same way, with a dialog
        // that lets the user cancel or continue.
        if(!NetUtils.checkNetworkIsAvailable(context)){
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            showErrorDialog(context,actions,"没有可用的网络连接","请确保网络正常后再做拜访");
            return true;
        }

        // The provider is read again here instead of reusing the value from isEnabled, so a value
        // matching neither name falls to the final branch and its dialog.
        if (API_PROVIDER_HUAWEI.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider())) {
            uploadAndCheckIsOkOnline(context, customerId, visitRecordId,oldDoorPhotoImageRelativePath, newDoorPhotoPath, actions);
        } else if(API_PROVIDER_BAIDU.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider())){
            // Only the Baidu path needs the store's coordinates; a blank longitude or latitude
            // stops before any request and offers cancel or continue. isNetWorkCanUse is forwarded
            // only on this path.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(storeLongitude) || TextUtils.isEmptyOrOnlyWhiteSpace(storeLatitude)){
                LogEx.w(TAG, "门店没有经纬度无法进行门头召回比对操作", oldDoorPhotoImageRelativePath);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1632));
                showErrorDialog(context,actions,"无法进行门头比对","门店没有经纬度");
            }else {
                BaiduCustomerDoorPhotosCompareApi.checkIsOkOnline4Visit(context, customerId,storeLongitude, storeLatitude,visitRecordId, oldDoorPhotoImageRelativePath, newDoorPhotoPath,
                        isNetWorkCanUse, actions);
            }
        }else {
            LogEx.w(TAG, "暂不支持的AI服务提供商" + getCustomerDoorPhotosCompareApiProvider());
            ToastEx.makeTextAndShowShort("暂不支持的AI服务提供商"+getCustomerDoorPhotosCompareApiProvider());
            showErrorDialog(context,actions,"暂不支持的AI服务提供商",getCustomerDoorPhotosCompareApiProvider());
        }

        return true;
    }

    //region 处理结果
    public static void showErrorDialog(Context context,CustomerDoorPhotosCompareFromVisitActions actions,CharSequence title,CharSequence message){
        // The dialog cannot be cancelled by back or an outside touch, so the visit stays blocked
        // until a button is pressed. A blank title is dropped and a blank message falls back to
        // the title; for example, title "No network" with message "" shows "No network" as the
        // body.
        MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                .setTitle(TextUtils.isEmptyOrOnlyWhiteSpace(title) ? null : title)
                .setMessage(TextUtils.isEmptyOrOnlyWhiteSpace(message) ? title : message)
                .setCancelable(false)
                .setPositiveButton(TextUtils.getString(R.string.info_CancelVisit), new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        LogEx.i(TAG, "门头比对出现了错误", "用户选择了放弃拜访",title,message);
                        actions.cancelVisitAndFinish();
                    }
                }).setNegativeButton(TextUtils.getString(R.string.b1019), new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        LogEx.d(TAG, "门头比对出现了错误", "用户选择了继续拜访",title,message);
                        // The hint joins title and message with a colon, so "A" and "B" give
                        // "A:B", and that text is handed to the callback.
                        actions.onCompareDoorPhotoHadErrorAndForceContinue(String.format("%s:%s",title,message));
                    }
                }).create());
    }
    //endregion

    //region 华为
    /**
     * 调用华为的接口，先上传再在线比对
     * @param customerID 门店TID
     * @param newImagePath4Save 已随机临时文件地址
     * @param actions 回调 需要实现完成后以及失败等都需要执行的动作
     */
    private static void uploadAndCheckIsOkOnline(Context context,final String customerID, final String visitRecordId,final String oldImagePath4Save, final String newImagePath4Save, final CustomerDoorPhotosCompareFromVisitActions actions) {
        // The stored photo and the new photo are queued together, and the Huawei comparison starts
        // only after the upload reports success.
        SyncImageUploader.startUpload(context, TAG, Arrays.asList(oldImagePath4Save, newImagePath4Save), new SyncImageUploader.OnUploadActions<String>(context) {
            @Override
            @WorkerThread
            protected boolean isNeed2Upload(String imagePath) throws Exception {
                // The new photo (any path other than the stored one) is always uploaded; the
                // stored photo is uploaded only if the base class's own check asks for it.
                return !imagePath.equals(oldImagePath4Save) || super.isNeed2Upload(imagePath);
            }

            @Override
            @WorkerThread
            public String getRelativeImagePath(String imagePath) {
                return imagePath;
            }

            @Override
            @WorkerThread
            protected String getUploadImageChannel() {
                // The provider is checked again on the worker thread because configuration is read
                // fresh; anything other than HuaWei aborts the upload with an exception.
                if (!API_PROVIDER_HUAWEI.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider()))
                    throw new RuntimeException("调用本函数之前会经过IsEnabled判断,所以理论上不会出现本异常");
                return "2";
            }

            @Override
            @WorkerThread
            public String getModuleCode() {
                return "WorkRecord_Image";
            }

            @Override
            @UiThread
            protected void onUploadCancel() {
                // Cancelling the upload cancels the visit itself, not just the comparison.
                actions.cancelVisitAndFinish();
            }

            @Override
            @UiThread
            protected void onUploadSuccess() {
                if (!API_PROVIDER_HUAWEI.equalsIgnoreCase(getCustomerDoorPhotosCompareApiProvider()))
                    throw new RuntimeException("调用本函数之前会经过IsEnabled判断,所以理论上不会出现本异常");
                LogEx.i(TAG, "服务启动中", API_PROVIDER_HUAWEI);
                // mContext is the context the upload actions were built with; the Huawei API gets
                // the same ids, both paths and the caller's actions to deliver the result.
                HuaweiCustomerDoorPhotosCompareApi.checkIsOkOnline(mContext, customerID,visitRecordId,
                        oldImagePath4Save, newImagePath4Save, actions);
            }
        });
    }
    //endregion
}
