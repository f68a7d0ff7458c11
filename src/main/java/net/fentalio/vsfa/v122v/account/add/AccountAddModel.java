/*
 * Holds the data behind an account-entry form and sends the finished application to the server.
 * initModelAsync loads a dealer list and three key-value lists from local tables, plus the recruit
 * type keys tied to the top order; it must run before the getters or isMustInputRemark, because
 * those fields stay null until then. The form fills the one lazily created AccountAddSavedData.
 * save2server copies the logged-in person's ID into it and posts it asynchronously behind a
 * dialog.
 */
package net.fentalio.vsfa.v122v.account.add;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class AccountAddModel implements IBaseModel {
    private static final String TAG = "AccountAddModel";
    private AccountAddSavedData mRequestData;
    private List<CustomerEntity> mDealerList;
    private List<KeyValueEntity> mDutyList;
    private List<KeyValueEntity> mPersonBelongList;
    private List<KeyValueEntity> mRecruitTypeList;
    private List<String> mRecruitTypeRequiredKeyList;

    /**
     * Marked non-null, but it holds only after initModelAsync has run; the same applies to the
     * other list getters.
     */
    @NonNull
    protected List<CustomerEntity> getDealerList() {
        return mDealerList;
    }

    @NonNull
    protected List<KeyValueEntity> getDutyList() {
        return mDutyList;
    }

    @NonNull
    protected List<KeyValueEntity> getPersonBelongList() {
        return mPersonBelongList;
    }

    public List<KeyValueEntity> getRecruitTypeList() {
        return mRecruitTypeList;
    }

    /**
     * Created on first use and then reused, so edits made through any earlier call are the same
     * object that save2server_getParams later sends.
     */
    public AccountAddSavedData getRequestData() {
        if (mRequestData == null) {
            mRequestData = new AccountAddSavedData();
        }
        return mRequestData;
    }

    /**
     * Nothing is restored, so the request data is not carried through a saved-state Bundle.
     */
    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {}

    @Override
    public void initModelAsync(@NonNull Bundle thisIntent) throws Exception {
        mDealerList = new CustomerEntity.CustomerDao(VSfaApplication.getInstance()).getList(true);
        mDutyList = SCM04_LesseeKey.getKeyValueEntityList("C220");
        mPersonBelongList = SCM04_LesseeKey.getKeyValueEntityList("C241");
        mRecruitTypeList = SCM04_LesseeKey.getKeyValueEntityList("C289");
        // Recruit type keys with the highest order require a remark
        mRecruitTypeRequiredKeyList = DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT LK.[Key]\n" +
                "FROM SCM04_LesseeKey AS LK\n" +
                "WHERE LK.IsDelete = 0\n" +
                "  AND LK.IsEnabled = 1\n" +
                "  AND (LK.ShowType IS NULL OR LK.ShowType = 1)\n" +
                "  AND LK.LanguageKey = ?1\n" +
                "  AND LK.CodeCategory = ?2\n" +
                "  AND CAST(LK.[Order] AS INTEGER) = (\n" +
                "    SELECT MAX(CAST(LK.[Order] AS INTEGER))\n" +
                "    FROM SCM04_LesseeKey AS LK\n" +
                "    WHERE LK.IsDelete = 0\n" +
                "      AND LK.IsEnabled = 1\n" +
                "      AND (LK.ShowType IS NULL OR LK.ShowType = 1)\n" +
                "      AND LK.LanguageKey = ?1\n" +
                "      AND LK.CodeCategory = ?2\n" +
                ");", new String[]{VSfaConfig.getLanguageCode(), "C289"}));
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {}

    /**
     * A null selection never needs a remark. Otherwise the key must be in the top-order list.
     * Orders are cast to integers, so "10" ranks above "9"; with orders 1, 3 and 3, both order-3
     * keys need a remark.
     */
    public boolean isMustInputRemark(KeyValueEntity selectedItem) {
        if(selectedItem == null){
            return false;
        }
        return mRecruitTypeRequiredKeyList.contains(selectedItem.getKey());
    }

    /**
     * Failures while building or starting the request, such as the ParseException from
     * save2server_getParams, are logged and sent to the same onError the request would use; a null
     * onError is skipped.
     */
    public void save2server(BaseActivity activity, AsyncGetInterface4.OnRequestErrorListener onError, AsyncGetInterface4.OnRequestSuccessListener<SaveResponse> onSuccess) {
        try {
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<SaveResponse>()
                    .setActionName("Account.AccountEntry.Apply")
                    .setRequestParams(save2server_getParams())
                    .setOnError(onError)
                    .setOnSuccess(onSuccess)
                    .requestAsyncWithDialog(activity, SaveResponse.class);
        } catch (Exception e) {
            LogEx.w(TAG, "save2server.onRequestError=", e);
            if(onError != null) {
                onError.onRequestError(e);
            }
        }
    }

    /**
     * Overwrites ApplyPersonID on the shared request data on every call, so the login ID current
     * at send time always wins.
     */
    protected AsyncGetInterface.RequestBaseParams save2server_getParams() throws ParseException {
        SaveRequest params = new SaveRequest();
        params.Parameters = getRequestData();
        params.Parameters.ApplyPersonID = VSfaConfig.getLastLoginEntity().getPersonID();
        return params;
    }

    /**
     * The form data goes in the Parameters field of the request body.
     */
    public static class SaveRequest extends AsyncGetInterface.RequestBaseParams{
        public AccountAddSavedData Parameters;
    }

    /**
     * Has no fields of its own; it only gives the async builder a concrete type to parse the apply
     * response into.
     */
    public static class SaveResponse extends AsyncBaseEntity<SaveResponse>{
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponse>{
    }
}
