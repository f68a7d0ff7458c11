package net.fentalio.vsfa.v121v.ai.huawei;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.ParallelAsyncTask4IoWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotoNoMatchedDialog;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareFromVisitActions;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareFromVisitManager;

/**
 * 华为 - 拜访时的门头照比对: 两张照片已经通过华为OBS(上传通道2)上传, 由服务器接口在线比对固定的门头照和新拍摄的门头照
 */
public class HuaweiCustomerDoorPhotosCompareApi {
    private static final String TAG = "HuaweiCustomerDoorPhotosCompareApi";

    /**
     * @param customerID 门店TID
     * @param visitRecordId 当前拜访的ID
     * @param oldImagePath4Save 固定的门头照路径
     * @param newImagePath4Save 本次拍摄的门头照路径
     * @param actions 回调 匹配/不匹配/出错时都会通过它回到拜访流程
     */
    public static void checkIsOkOnline(@NonNull Context context, final String customerID, final String visitRecordId,
                                       final String oldImagePath4Save, final String newImagePath4Save,
                                       @NonNull final CustomerDoorPhotosCompareFromVisitActions actions) {
        new ParallelAsyncTask4IoWithDialog<ApiResponse>(context, TextUtils.getString(R.string.f1010)) {
            @Override
            protected ApiResponse doInBackground_1_requestData() {
                updateWaitingDialogMessage("在线校验是否匹配中……");
                try {
                    // The photos were uploaded through channel 2, so their URLs use that channel's host.
                    String imageServerHost = CM01_LesseeCM.getImageServerHost("2", "MAIN");
                    return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                            .setActionName("Huawei.OCR.CustomerDoorPhotosCompare")
                            .addRequestParams("CustomerID", customerID)
                            .addRequestParams("VisitRecordID", visitRecordId)
                            .addRequestParams("OldImageUrl", imageServerHost + oldImagePath4Save)
                            .addRequestParams("NewImageUrl", imageServerHost + newImagePath4Save)
                            .request(ApiResponse.class);
                } catch (Exception e) {
                    LogEx.w(TAG, "在线校验失败", e);
                    publishProgress(() -> CustomerDoorPhotosCompareFromVisitManager.showErrorDialog(mContext, actions, "在线校验失败", e.getMessage()));
                    return null;
                }
            }

            @Override
            protected Boolean doInBackground_2_processResponseData(ApiResponse entity) {
                if (entity == null || entity.Data == null) {
                    return false;
                }
                final String json = entity.OriginalResponseString;
                if (entity.Data.IsMatched) {
                    LogEx.i(TAG, "门头照匹配", "Similarity=", entity.Data.Similarity, "返回JSON=", json);
                    publishProgress(() -> actions.onCompareDoorPhotoAllIsOk("01", String.format(TextUtils.getString(R.string.z1041), json)));
                    return true;
                }
                LogEx.w(TAG, "检测到的门头照不匹配", "Similarity=", entity.Data.Similarity, "返回JSON=", json);
                publishProgress(() -> {
                    ToastEx.makeTextAndShowLong(VSfaI18N.getResText("CompareCusDoorPhotoNoMatchedTip", TextUtils.getString(R.string.h1280)));
                    MessageUtils.showDialogSafely(new CustomerDoorPhotoNoMatchedDialog(mContext, customerID, visitRecordId, oldImagePath4Save, newImagePath4Save, false, json, actions));
                });
                return false;
            }
        }.execute();
    }

    private static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {}

    private static class ApiResponseData {
        /**
         * 两张照片的相似度(0~1)
         */
        public double Similarity;
        public boolean IsMatched;
    }
}
