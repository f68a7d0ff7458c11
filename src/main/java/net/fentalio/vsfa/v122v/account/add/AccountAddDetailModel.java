/*
 * Loads one account-add record for the detail screen. initModelAsync reads the TID from the launch
 * bundle, calls the "Account.AccountEntry.GetByID" action with it, and keeps the Account part of
 * the reply for AccountAddDetailActivity to display. The save and restore hooks keep nothing.
 */
package net.fentalio.vsfa.v122v.account.add;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class AccountAddDetailModel implements IBaseModel 
{
    /**
     * Record TID from the launch bundle; null if the caller did not put one under that key.
     */
    private String mTID;
	/**
	 * Stays null until a reply has a non-null Data.Account; the activity checks for null before
	 * filling the screen.
	 */
	private AccountAddDetailData mAccountAddDetailData;

	public AccountAddDetailData getAccountAddDetailData() {
        return this.mAccountAddDetailData;
    }

    public String getTID()
    {
        return mTID;
    }

    @Override
	public void initModelAsync(@NonNull Bundle bundle) throws Exception {
        mTID=bundle.getString(AccountAddDetailActivity.EXTRA_KEY_STR_TABLE_TID);
        ApiResponse response =
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("Account.AccountEntry.GetByID")
                        .addRequestParams("TID", mTID)
                        .request(ApiResponse.class);
        // Each level of the reply is checked, so an empty or partial response leaves the record
        // null instead of throwing.
        if (response != null && response.Data != null && response.Data.Account!=null) {
            mAccountAddDetailData = response.Data.Account;
        }
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    /**
     * Shape of the reply's Data part; only Account is read.
     */
    public static class ApiData
    {
        public AccountAddDetailData Account;
    }

    /**
     * StatusKey drives the activity's status switch, and DutyName decides whether the bank and
     * address rows appear.
     */
    public static class AccountAddDetailData {
        public String NickName;
        public String PersonName;
        public String IDCard;
        public String Phone;
        public String DutyName;
        public String DealerName;
        public String RoleName;
        public String BelongName;
        public String BankCardNO;
        public String BankName;
        public String OpeningBankName;
        public String EntryAddressKey;
        //证明图片
        public String IDCardPhotoUrl;
        public String BankCardPhotoUrl;
        public String SCPhotoUrl;
        public String ApplyRemark;

        public String Remark;                        //审核意见
        /**
         * Starts with a default operation; OperationName is printed before the status name in the
         * activity's status line.
         */
        public String OperationKey="01";
        public String OperationName="新增";
        public String StatusKey;
        public String RecruitTypeName;
        public String MakerPersonName;
        public String MakerDateTime;
        public String ApprovalPersonName;
        public String ApprovalDateTime;
    }

    /**
     * Binds the reply wrapper to ApiData so response.Data is typed.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiData> {
    }
}
