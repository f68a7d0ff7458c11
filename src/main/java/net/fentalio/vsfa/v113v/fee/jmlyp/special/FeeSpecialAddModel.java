/*
 * Holds the state of a screen that adds a special fee record for one customer. initModelAsync
 * reads the customer id, name and phone from the arguments, then loads the current duty config's
 * special type, the fee items for that type, and the account's block and dealer. A view model is
 * built lazily for each fee item and cached by its TID, while a separate list records which items
 * the user wants included. checkIsOk validates the dealer, phone, handwriting image and each
 * included item. save then writes, in one DBHelper transaction, an MS355 record, each included
 * item's own save and an RS154 link row per item, queuing uploads under the new record's id.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS124_Block_AccountEntity;

class FeeSpecialAddModel implements IBaseModel {
    public static final String TAG = "FeeSpecialAddModel";
    public static final int DUI_XIAN_PRODUCT_COUNT_DIGITS = 2;
    /**
     * Bundle keys read by initModelAsync; a phone passed under the phone key is used as is, so
     * getContactorPhoneOrTel skips the customer lookup.
     */
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_ID = "CustomerId";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_PHONE = "CustomerPhone";
    public static final String INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY = "WorkTypeKey";

    protected String mCustomerId;
    protected String mCustomerName;
    protected String mFeeNumber;
    /**
     * Set in initModelAsync from CustomerDao.isBelowCurrentUser for the passed customer id.
     */
    public boolean isLocalCustomer;
    /**
     * Empty string when no duty config is found, and the fee items are then loaded for that empty
     * type.
     */
    protected String mFeeSpecialType;
    protected List<MS175_FeeItemEntity> mFeeItemEntityList;
    /**
     * Both block entries must be non-null for mSelectedCustomerBlockInfo and the dealer fields to
     * be filled.
     */
    public KeyValueEntity currentAccountBlockIdAndName;
    public KeyValueEntity currentAccountBlockDealerIDAndName;
    /**
     * Stays null when either block lookup returned null.
     */
    public String mSelectedDealerID;
    public String mSelectedDealerName;

    @Override
    public void initModelAsync(@NonNull Bundle arguments) throws Exception {
        mCustomerId = arguments.getString(INTENT_EXTRA_KEY_STR_CUSTOMER_ID);//这是门店编号
        mCustomerName = arguments.getString(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME);//这门店名称
        mContactorPhoneOrTel = arguments.getString(INTENT_EXTRA_KEY_STR_CUSTOMER_PHONE);//这是门店电话
        // Calls getCustomerId, so mCustomerId must already be assigned, which the first line of
        // this method does.
        isLocalCustomer = CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerId());
        MS361_Duty_ConfigEntity.DutyConfig currentDutyConfig = MS361_Duty_ConfigEntity.DAO.getCurrentDutyConfig();//获取当前配置
        mFeeSpecialType = currentDutyConfig == null ? "" : currentDutyConfig.FeeSpecialType;
        // The map must be built before the list; getSelectedFeeItem looks fee items up in this map
        // by TID.
        mFeeItemIdAndEntityMap = new MS175_FeeItemEntity.DAO(VSfaApplication.getInstance()).getTidAndEntityMapByFeeSpecialType(mFeeSpecialType);
        // The list copies the map's values, so its order is the iteration order of the map the DAO
        // returned.
        mFeeItemEntityList = new ArrayList<>(mFeeItemIdAndEntityMap.values());
        currentAccountBlockIdAndName = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockIdAndName();//所在端的名称
        currentAccountBlockDealerIDAndName = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockDealerIDAndName();//经销商名称
        // If either lookup is null, mSelectedCustomerBlockInfo stays null and checkIsOk refuses to
        // save.
        if (currentAccountBlockIdAndName != null && currentAccountBlockDealerIDAndName != null) {
            mSelectedCustomerBlockInfo = new FeeManager.CustomerBlockInfo(currentAccountBlockIdAndName, currentAccountBlockDealerIDAndName);
            mSelectedDealerID = mSelectedCustomerBlockInfo.getDealerID();//经销商 id
            mSelectedDealerName = mSelectedCustomerBlockInfo.getDealerName();//经销商名称
        }
    }

    /**
     * Null until initModelAsync finds both the block and its dealer; getPinXiangID and checkIsOk
     * both guard against null.
     */
    @Nullable
    public FeeManager.CustomerBlockInfo mSelectedCustomerBlockInfo;
    /**
     * Nothing is read from or written to the bundle, so the caches and selection lists of this
     * model are not carried across instance state.
     */
    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @NonNull
    public String getPinXiangID(){//获取品项id
        // Returns an empty string rather than null when no block is selected, keeping the @NonNull
        // contract.
        if (mSelectedCustomerBlockInfo != null) {
            return mSelectedCustomerBlockInfo.getPinXiangID();
        }
        return "";
    }
    /**
     * getDuiXianProductItemList wraps these rows as tree nodes and caches them, so this DB read
     * runs at most once per model instance.
     */
    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB(){//在数据库获取兑现产品
        return new MS177_FeeProductEntity.DAO(VSfaApplication.getInstance())
                .getEnabledList();
    }
    /**当前方案的付费单 摊派到各品项对应的单*/
    public final Map<String/*MS175_FeeItemEntity.TID*/, FeeSpecialAddFeeItemViewModel> mMS175IdAndMs174Map = new HashMap<>();

    @NonNull
    public FeeSpecialAddFeeItemViewModel getNewOrCachedFeeAgreement(String ms175ID){
        // A miss builds a view model for the matching fee item and stores it, so later calls with
        // the same TID return the same instance with its edits.
        FeeSpecialAddFeeItemViewModel ms174 = mMS175IdAndMs174Map.get(ms175ID);
        if(ms174 == null){
            mMS175IdAndMs174Map.put(ms175ID, ms174 = new FeeSpecialAddFeeItemViewModel(this,getSelectedFeeItem(ms175ID)));
        }
        return ms174;
    }
    /**
     * The order of ids here is the order in which items are checked in checkIsOk and saved in
     * save2db.
     */
    public final List<String/*MS175_FeeItemEntity.TID*/> mNeedAddMS175IdList = new ArrayList<>();

    public void setIsNeedAddFeeItem(String ms175Id, boolean isNeedAdd){
        // Removing first keeps ids unique: marking the same id twice leaves one entry, re-marking
        // moves it to the end, and false just drops it.
        mNeedAddMS175IdList.remove(ms175Id);
        if(isNeedAdd){
            mNeedAddMS175IdList.add(ms175Id);
        }
    }
    public boolean isNeedAddFeeItem(String ms175Id){
        return mNeedAddMS175IdList.contains(ms175Id);
    }

    @NonNull
    public List<MS175_FeeItemEntity> getFeeItemEntityList() {
        // Gives an empty list when initModelAsync has not filled the field.
        if(mFeeItemEntityList == null){
            mFeeItemEntityList = new ArrayList<>();
        }
        return mFeeItemEntityList;
    }

    public List<NLevelRecyclerTreeView.NLevelTreeNode> mMS177_FeeProductEntityList;

    protected String getFeeNumber() {
        // The serial number is fetched once and reused, so every save of this model writes the
        // same fee number.
        if(mFeeNumber == null){
            mFeeNumber = VSfaConfig.getSerialNumber();
        }
        return mFeeNumber;
    }
    public String mContactorPhoneOrTel = null;//联系方式
    @NonNull
    public String getContactorPhoneOrTel() {
        // A blank stored value does not count as cached, so the customer lookup runs again on each
        // call until a non-blank number is found.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mContactorPhoneOrTel)){
            return mContactorPhoneOrTel;
        }
        CustomerEntity customer = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerId());
        if(customer == null){
            mContactorPhoneOrTel = "";
            return "";
        }
        // The assignment inside the condition stores the customer's number before it is tested for
        // blankness.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel = customer.getContactorPhoneOrTel())){
            mContactorPhoneOrTel = "";
            return "";
        }
        return mContactorPhoneOrTel;
    }

    public void setContactorPhoneOrTel(String contactorPhoneOrTel) {
        mContactorPhoneOrTel = contactorPhoneOrTel;
    }

    public String mHandwritingImagePath;
    public String getHandwritingImagePath4Save(){
        // Strips the image folder prefix so a relative path is stored, e.g. folder "/img/" and
        // path "/img/a.jpg" give "a.jpg"; a null path stays null.
        return mHandwritingImagePath == null ? null : mHandwritingImagePath.replace(VSfaConfig.getImageSDFolderPath(), "");
    }

    public static String NumberFormatUtils_getRoundPoint(Object obj, int point) {
        // Rounds toward zero and avoids exponent notation, e.g. 12.349 with point 2 gives "12.34".
        return Utils.obj2BigDecimal(obj, 0.0).setScale(point, RoundingMode.DOWN).toPlainString();
    }
    @SuppressWarnings("RedundantThrows")
    public void save(BaseActivity activity){
        try {
            // The view screen is opened only after save2db returns; any exception skips finish,
            // leaving the user on the form with the error box.
            String ms355Id = save2db(activity);
            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            FeeSpecialViewActivity.startActivityForResult(activity, ms355Id);
        } catch (Exception ex) {
            LogEx.e(TAG, "onSave", ex);
            MessageUtils.showErrorMessageBox(activity, TextUtils.getString(R.string.h1017), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
        }
    }
    @Nullable
    protected String save2db(BaseActivity activity) throws Exception {
        // All record writes and upload-queue entries below run inside one DBHelper transaction,
        // and the lambda's return value becomes save2db's result.
        return DBHelper.runInTransaction((params)->{
            // This UUID is both the MS355 TID and the group key passed to every upload task
            // created in this transaction.
            String ms355_id = RandomUtils.getRrandomUUID();

            MS355_SpecialFeeEntity ms355SpecialFee = new MS355_SpecialFeeEntity();
            ms355SpecialFee.setTID(ms355_id);
            ms355SpecialFee.setIsDelete("0");
            ms355SpecialFee.setFeeNumber(getFeeNumber());
            ms355SpecialFee.setFeeStatus("01");

            ms355SpecialFee.setCustomerID(getCustomerId());
            ms355SpecialFee.setSpecialType(getFeeSpecialType());

            new MS355_SpecialFeeEntity.DAO(VSfaApplication.getInstance()).save(ms355SpecialFee);
            SyncTaskManager.createUploadData(ms355_id, "MS355_SpecialFee", ms355SpecialFee.getTID());

            // Only ids marked through setIsNeedAddFeeItem are saved; cached view models for
            // unmarked items are ignored.
            for (String ms175ID:mNeedAddMS175IdList) {
                FeeSpecialAddFeeItemViewModel mFeeItemViewModel = getNewOrCachedFeeAgreement(ms175ID);
                // Each item view model saves its own agreement under this MS355 id and returns the
                // agreement id that the link row points to.
                String ms174ID = mFeeItemViewModel.save(activity, ms355_id);

                RS154_SpecialFee_FeeEntity rs154SpecialFeeFee = new RS154_SpecialFee_FeeEntity();
                rs154SpecialFeeFee.setTID(RandomUtils.getRrandomUUID());
                rs154SpecialFeeFee.setIsDelete("0");
                rs154SpecialFeeFee.setSpecialFeeID(ms355SpecialFee.getTID());
                rs154SpecialFeeFee.setFeeAgreementID(ms174ID);

                new RS154_SpecialFee_FeeEntity.DAO(VSfaApplication.getInstance()).save(rs154SpecialFeeFee);
                SyncTaskManager.createUploadData(ms355_id, "RS154_SpecialFee_Fee", rs154SpecialFeeFee.getTID());
            }

            // The upload service is started only after the header and all link rows have been
            // queued under the same id.
            SyncService.startUploadDataService(activity, "FeeAgreement", ms355_id);
            //noinspection ConstantConditions
            SyncTaskManager.createUploadImage(ms355_id, getHandwritingImagePath4Save());
            // The handwriting image is queued under the same MS355 id and sent by a separate image
            // upload service.
            SyncService.startUploadImageService(activity, "FeeAgreementPhoto", ms355_id);

            return ms355SpecialFee.getTID();
        });
    }
    public String getSelectedDealerName() {
        return mSelectedDealerName;
    }
    public boolean checkIsOk(Context context) {
        try {
            // Checks run in order: dealer, phone, handwriting image, then each included item; the
            // first failure shows its message and returns false.
            if(mSelectedCustomerBlockInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedCustomerBlockInfo.getDealerID())){
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1617));
                return false;
            }
            // Goes through getContactorPhoneOrTel, so a phone missing from the arguments triggers
            // a customer lookup here.
            if(!CheckUtils.isPhoneNumber(getContactorPhoneOrTel())){
                ToastEx.showLong(TextUtils.getString(R.string.p1316));
                return false;
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath)){
                ToastEx.showLong(TextUtils.getString(R.string.p1524));
                return false;
            }
            for (String ms175ID:mNeedAddMS175IdList) {
                // This may create a fresh view model for an item that was marked but never opened;
                // no extra message is shown here when it fails.
                if(getNewOrCachedFeeAgreement(ms175ID).checkIsInvalid()){
                    return false;
                }
            }
        }catch (Exception ex){
            // Any exception thrown during the checks is shown in an error box and counted as a
            // failed check.
            LogEx.e(TAG, "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(context, TextUtils.getString(R.string.h1108),
                    TextUtils.getString(R.string.h1178) + ex.getMessage(),false);
            return false;
        }
        return true;
    }
    protected String getCustomerName() {
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mCustomerName)){
            return mCustomerName;
        }
        CustomerEntity customer = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerId());
        if(customer == null){
            // Falls back to the customer id when no customer is found; storing it in mCustomerName
            // lets later calls skip the lookup.
            return mCustomerName = getCustomerId();
        }
        // The assignment inside the condition stores the customer's name before it is tested, and
        // a blank name falls back to the customer id.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerName = customer.getCustomerName())){
            return mCustomerName = getCustomerId();
        }
        return mCustomerName;
    }

    protected String getCustomerId() {
        return mCustomerId;
    }

    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getDuiXianProductItemList(){
        // Built once; a null or empty DB result caches an empty list, so later calls do not query
        // the DB again.
        if(mMS177_FeeProductEntityList == null){
            List<MS177_FeeProductEntity> list = getDuiXianProductItemListFromDB();
            if(list == null || list.isEmpty()) {
                mMS177_FeeProductEntityList = new ArrayList<>();
            }else{
                mMS177_FeeProductEntityList = new ArrayList<>(list.size());
                for (MS177_FeeProductEntity ms177 : list) {
                    mMS177_FeeProductEntityList.add(ms177.newTreeNode());
                }
            }
        }
        return mMS177_FeeProductEntityList;
    }

    public String getFeeSpecialType() {
        return mFeeSpecialType;
    }
    /** 品项 Entity **/
    public Map<String, MS175_FeeItemEntity> mFeeItemIdAndEntityMap;
    /** 品项 Selected Entity **/
    public MS175_FeeItemEntity getSelectedFeeItem(String ms175ID) {
        // Returns the fee item loaded for the current special type; a TID outside that set gives
        // null.
        return mFeeItemIdAndEntityMap.get(ms175ID);
    }

}
