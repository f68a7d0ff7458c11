/*
 * Holds the state for starting a payment against a fee agreement: the agreement id and work record
 * id from the Bundle, the loaded agreement, and the months that can be chosen. checkIsRepeat is a
 * static guard the caller runs before paying. It first checks a local count of current payments
 * for the agreement, then asks the server through "FeeAgreement.FeePlay.FeePlayRepeatCheck" with
 * the chosen month.
 */
package net.fentalio.vsfa.v113v.fee.jxpj;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;

class FeePayModel implements IBaseModel {
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    public static final String EXTRA_KEY_STR_WORK_RECORD_ID = "WorkRecodID";
    private String ms174Id    ;
    private String mWorkRecordID    ;
    private MS174_FeeAgreementEntity ms174FeeAgreementEntity;
    private List<String> mCouldSelectedMonthList;

    public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        return ms174FeeAgreementEntity;
    }

    public String getMs174Id() {
        return ms174Id;
    }

    /**
     * Returns "" if no agreement was loaded; otherwise it looks up the fee flag key in the "C267"
     * key values. The result can be null when the key is missing.
     */
    public CharSequence getFeeFlag() {
        if (ms174FeeAgreementEntity == null) {
            return "";
        } else {
            return (CharSequence) SCM04_LesseeKey.getKeyValues("C267").get(getMS174_FeeAgreementEntity().getFeeFlagKey());
        }
    }

    public String getWorkRecordID(){
        return mWorkRecordID;
    }

    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {
        ms174Id = bundle.getString(EXTRA_KEY_STR_MS174_ID);
        mWorkRecordID = bundle.getString(EXTRA_KEY_STR_WORK_RECORD_ID);
        ms174FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance())
                .getItem(ms174Id);
        // The month ids come from the TS70 DAO for this agreement; the result may be null and is
        // replaced lazily in getCouldSelectedMonthList.
        mCouldSelectedMonthList = TS70_FeeExChangeDtlEntity.DAO.getMonthIDListByFeeId(ms174Id);
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
    }

    /**
     * Throws KnownException without contacting the server when the local count is above zero.
     * Otherwise it makes a blocking request whose response body is not read, so any failure
     * reaches the caller only through what request throws.
     */
    public static void checkIsRepeat(String feeAgreementID, String monthStr) throws Exception {
        if (MS311_FeePlayApplyEntity.DAO.getCurrentFeePayCount4JXPJ(feeAgreementID) > 0){
            throw new AsyncGetInterface4.KnownException("一个月不可兑付两批产品,请下个月再兑付举证！");
        }

        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("FeeAgreement.FeePlay.FeePlayRepeatCheck")
                .addRequestParams("FeeAgreementID", feeAgreementID)
                .addRequestParams("MonthId", monthStr)
                .request(ApiResponse.class);

    }

    /**
     * Empty payload type: the repeat check's response carries no fields this code reads.
     */
    public static class ApiResponseData {
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    /**
     * Replaces a null list with an empty one on first call and keeps it, so callers never receive
     * null.
     */
    @NonNull
    public List<String> getCouldSelectedMonthList() {
        if (mCouldSelectedMonthList == null) {
            mCouldSelectedMonthList = new ArrayList<>();
        }
        return mCouldSelectedMonthList;
    }
}
