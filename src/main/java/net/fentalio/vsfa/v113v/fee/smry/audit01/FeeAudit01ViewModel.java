/*
 * Loads one fee agreement from a remote API into static fields shared with FeeAudit01ViewActivity,
 * and sends the audit decision back to the server. requestAsync fetches the details, and on a
 * worker thread, before the success listener runs, converts the response's string maps into
 * entities and stores them. The activity then reads these through the static getters.
 * invokeAuditWebApi posts the agreement id with a status code and either shows an error dialog or
 * toasts success, sets RESULT_OK and closes the calling activity. The IBaseModel lifecycle methods
 * do nothing, so the loaded data is neither saved nor restored with instance state.
 */
package net.fentalio.vsfa.v113v.fee.smry.audit01;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.smry.TS110_FeeAgreementPromotionEntity;

public class FeeAudit01ViewModel implements IBaseModel {

    /**
     * Static, so shared by every instance and replaced by each requestAsync that gets this far;
     * the fields stay null until the first load.
     */
    private static MS174_FeeAgreementEntity sMS174_FeeAgreementEntity;
    private static List<TS110_FeeAgreementPromotionEntity> sTS110_FeeAgreementPromotionEntityList;
    private static List<TS71_FeeAgreementPicEntity> sTS71_FeeAgreementPicEntityList;
    private static List<TS68_FeeAgreementDtlEntity> sTS68_FeeAgreementDtlEntityList;

    /**
     * Copies every entry as a string value so an entity can take it through setValues; an empty
     * map gives an empty ContentValues.
     */
    private static ContentValues getContentValues(Map<String, String> map) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            values.put(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        return values;
    }

    public static MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        return sMS174_FeeAgreementEntity;
    }

    /**
     * Only the first promotion record is exposed; a null or empty list yields null.
     */
    public static TS110_FeeAgreementPromotionEntity getTS110_FeeAgreementPromotionEntity() {
        if (sTS110_FeeAgreementPromotionEntityList == null || sTS110_FeeAgreementPromotionEntityList.isEmpty()) {
            return null;
        }
        return sTS110_FeeAgreementPromotionEntityList.get(0);
    }

    public static List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList() {
        return sTS68_FeeAgreementDtlEntityList;
    }

    public static List<TS71_FeeAgreementPicEntity> getTS71_FeeAgreementPicEntityList() {
        return sTS71_FeeAgreementPicEntityList;
    }

    /**
     * The type argument is the status code chosen by the activity ("02" reject, "03" pass by
     * default).
     */
    public static void invokeAuditWebApi(final BaseActivity context, String agreementId, String type) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder()
                .setActionName("FeeAgreement.Approval.FeeAgreement")
                .addRequestParams("AgreementID", agreementId)
                .addRequestParams("AgreementStatus", type)
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception error) {
                        // The message box has an empty title and shows the exception's message as
                        // its text.
                        MessageUtils.showOkMessageBox(context, "", error.getMessage());
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull ApiResponse result) {
                        ToastEx.show(R.string.info_save_success);
                        // Reports RESULT_OK to whatever started the activity, then closes it, so
                        // the audit screen never stays open after a successful call.
                        context.setResult(Activity.RESULT_OK);
                        context.finish();
                    }
                })
                .requestAsyncWithDialog(context, ApiResponse.class);
    }

    @Override
    public void initModelAsync(@NonNull Bundle savedInstanceState) throws Exception {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }


    /**
     * Typed wrapper whose Data field is read as ApiResponseData in requestAsync.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    /**
     * Each map is one record of column name to string value; the field names match the keys read
     * in requestAsync.
     */
    public class ApiResponseData {
        Map<String, String> FeeAgreementInfo;
        Map<String, String>[] DisplayItems;
        Map<String, String>[] FeeAgreementItems;
        Map<String, String>[] FeeAgreementPic;
        String CustomerName;
    }

    /**
     * The listeners run with the request. The conversion into static fields happens in the
     * before-post-execute hook, so the fields are already set by the time onSuccess runs.
     */
    public static void requestAsync(final BaseActivity activity, String AgreementID, AsyncGetInterface4.OnRequestErrorListener onError,
                                    AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onSuccess) {
        try {
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder()
                    .setActionName("FeeAgreement.GetFeeAgreement.FeeAgreementDetails")
                    .addRequestParams("AgreementID", AgreementID)
                    .setOnError(onError)
                    .setOnSuccess(onSuccess)
                    .setOnSuccessBeforePostExecute(new AsyncGetInterface4.OnRequestSuccessBeforePostExecuteListener<ApiResponse>() {
                        @Override
                        @WorkerThread
                        public void onRequestSuccessBeforePostExecute(@NonNull ApiResponse response) throws Exception {
                            // Agreement info is required; a null value throws before any static
                            // field is touched.
                            if (response.Data.FeeAgreementInfo == null)
                                throw new Exception("response.Data.FeeAgreementInfo == null");
                            sMS174_FeeAgreementEntity = new MS174_FeeAgreementEntity();
                            sMS174_FeeAgreementEntity.setValues(getContentValues(response.Data.FeeAgreementInfo));
                            // The TID comes from the request argument, not from the response maps.
                            sMS174_FeeAgreementEntity.setTID(AgreementID);
                            sMS174_FeeAgreementEntity.setCustomerName(response.Data.CustomerName);


                            // Display items are required: a null or empty array throws. By that
                            // point the agreement entity has already been replaced and this list
                            // reset to empty.
                            sTS110_FeeAgreementPromotionEntityList = new ArrayList<>();
                            if (response.Data.DisplayItems != null && response.Data.DisplayItems.length > 0) {
                                for (Map<String, String> displayItem : response.Data.DisplayItems) {
                                    TS110_FeeAgreementPromotionEntity entity = new TS110_FeeAgreementPromotionEntity();
                                    entity.setValues(getContentValues(displayItem));
                                    sTS110_FeeAgreementPromotionEntityList.add(entity);
                                }
                            } else {
                                throw new Exception("response.Data.DisplayItems(TS110_FeeAgreementPromotion) == null");
                            }

                            // Pictures are optional; with none, the list is left empty rather than
                            // null.
                            sTS71_FeeAgreementPicEntityList = new ArrayList<>();
                            if (response.Data.FeeAgreementPic != null && response.Data.FeeAgreementPic.length > 0) {
                                for (Map<String, String> FeeAgreementPic1 : response.Data.FeeAgreementPic) {
                                    TS71_FeeAgreementPicEntity entity = new TS71_FeeAgreementPicEntity();
                                    entity.setValues(getContentValues(FeeAgreementPic1));
                                    sTS71_FeeAgreementPicEntityList.add(entity);
                                }
                            }

                            // Detail rows are optional in the same way, giving an empty list when
                            // the array is null or empty.
                            sTS68_FeeAgreementDtlEntityList = new ArrayList<>();
                            if (response.Data.FeeAgreementItems != null && response.Data.FeeAgreementItems.length > 0) {
                                for (Map<String, String> FeeAgreementItem : response.Data.FeeAgreementItems) {
                                    TS68_FeeAgreementDtlEntity entity = new TS68_FeeAgreementDtlEntity();
                                    entity.setValues(getContentValues(FeeAgreementItem));
                                    sTS68_FeeAgreementDtlEntityList.add(entity);
                                }
                            }

                        }
                    })
                    .requestAsyncWithDialog(activity, ApiResponse.class);
        } catch (Exception ex) {
            // Exceptions thrown while building or starting the request are passed to onError when
            // one was given, and are otherwise ignored.
            if (onError != null) {
                onError.onRequestError(ex);
            }
        }
    }

}
