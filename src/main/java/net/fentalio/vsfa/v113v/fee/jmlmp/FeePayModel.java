/*
 * Prepares a new fee payment application for one fee agreement. It reads the agreement id and work
 * record id from the Bundle, loads the agreement and its first exchange product, and exposes that
 * product's id, count and a display summary. initModelAsync ends with checkIsRepeat, which throws
 * when an application already exists, so a duplicate fails initialisation with an error rather
 * than yielding a ready model.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;

class FeePayModel implements IBaseModel {
    public  static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    private String ms174Id;
    private String mPayProductID;
    private String mPayProductCount;
    public String getPayProductCount() {
        return mPayProductCount;
    }

    public String getPayProductID() {
        return mPayProductID;
    }

    public static final String EXTRA_KEY_STR_WORK_RECORD_ID = "WorkRecodID";
    private String mWorkRecordID;
    public String getWorkRecordID(){return mWorkRecordID;}

    private MS174_FeeAgreementEntity ms174FeeAgreementEntity;
    public CharSequence getFeeFlag() {
        if (ms174FeeAgreementEntity == null) return "";
        return SCM04_LesseeKey.getKeyValues("C267").get(getMS174_FeeAgreementEntity().getFeeFlagKey());
    }
    public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        return ms174FeeAgreementEntity;
    }
    public String getMs174Id() {
        return ms174Id;
    }
    private StringBuilder mProductInfo = new StringBuilder();
    public CharSequence getPayProductInfo(){
        return mProductInfo;
    }

    @Override
    public void initModelAsync(@NonNull Bundle args) throws Exception {
        ms174Id = args.getString(EXTRA_KEY_STR_MS174_ID);
        mWorkRecordID = args.getString(EXTRA_KEY_STR_WORK_RECORD_ID);
        ms174FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance()).getItem(ms174Id);
        for(TS70_FeeExChangeDtlEntity _TS70_FeeExChangeDtlEntity:new TS70_FeeExChangeDtlEntity.DAO(VSfaApplication.getInstance()).getItems(ms174Id))
        {
            // Only the first detail row is read because of the break. With no rows, the product id
            // and count stay null and the summary stays empty.
            mPayProductID = _TS70_FeeExChangeDtlEntity.getFeeProductID();
            mPayProductCount = _TS70_FeeExChangeDtlEntity.getCount();
            mProductInfo.append(',').append(_TS70_FeeExChangeDtlEntity.getProductName());
            mProductInfo.append(' ').append(NumberUtils.getRoundPoint(_TS70_FeeExChangeDtlEntity.getCount(),1)).append("/月");
            break;
        }
        // Removes the comma written before the product name.
        if(mProductInfo.length()>0) mProductInfo.deleteCharAt(0);
        // Runs last, so the fields above are already filled even when this throws.
        checkIsRepeat(ms174Id);
    }

    /**
     * The local count is checked first; a count above zero throws a KnownException with a
     * user-facing message before any network request is sent. Otherwise the server action
     * JML.FeeAgreement.FeePlayRepeatCheck is called with the agreement id, and its returned value
     * is not used here.
     */
    public static void checkIsRepeat(String ms174Id)throws Exception{
         if(MS311_FeePlayApplyEntity.DAO.getCurrentFeePayCount4JMLMP(ms174Id)>0){
             throw new AsyncGetInterface4.KnownException("此协议本月已举证费用发放申请！");
         }

        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>().setActionName("JML.FeeAgreement.FeePlayRepeatCheck")
                .addRequestParams("FeeAgreementID",ms174Id)
                .request(ApiResponse.class);

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Response type for the repeat check request; its data class has no fields.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{}
    public static class ApiResponseData{
    }
}
