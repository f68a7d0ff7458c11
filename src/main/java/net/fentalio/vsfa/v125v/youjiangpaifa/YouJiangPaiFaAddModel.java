/*
 * Collects the inputs of an application form (customer, address range, dealer, date range, covered
 * headcount, per-item counts and two photo lists), checks them with check and submits them with
 * saveOnline. saveOnline sends the entity JSON and the two photo path arrays to the
 * JML.SendReward.SendRewardApply action. Only after the server answers does it queue every photo
 * for upload under one shared upload ID, inside a DBHelper transaction, and then start the upload
 * service. initModelAsync must run before the address and item lists are read, and a customer must
 * be set before getDealerList is called.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

class YouJiangPaiFaAddModel implements IBaseModel {
    /**
     * Form selections; each stays null until its setter runs, and check reports the first one
     * still missing.
     */
    private CustomerEntity mSelectedCustomer;
    private KeyValueEntity mSelectedCustomerAddress;
    private List<KeyValueEntity> mCustomerAddressList;
    /**
     * Filled once by getDealerList from the selected customer and not reset by
     * setSelectedCustomer.
     */
    private List<KeyValueEntity> mDealerList;
    private KeyValueEntity mSelectedDealer;
    /**
     * Both dates are kept as strings; check only rejects them when blank and does not compare or
     * parse them.
     */
    private String mStartDate;
    private String mEndDate;
    private List<KeyValueEntity> mJGCountItemList;
    private List<PhotoPanelEntity> mTouFangPhotoList;
    private List<PhotoPanelEntity> mXuanChuanPhotoList;

    /**
     * Covered headcount, set directly by callers; it must be above zero to pass check and is sent
     * unchanged as AreaAmount.
     */
    public int AreaAmount;

    public CustomerEntity getSelectedCustomer() {
        return mSelectedCustomer;
    }

    public void setSelectedCustomer(CustomerEntity selectedCustomer) {
        mSelectedCustomer = selectedCustomer;
    }

    public KeyValueEntity getSelectedCustomerAddress() {
        return mSelectedCustomerAddress;
    }

    public void setSelectedCustomerAddress(KeyValueEntity selectedCustomerAddress) {
        mSelectedCustomerAddress = selectedCustomerAddress;
    }

    public List<KeyValueEntity> getCustomerAddressList() {
        return mCustomerAddressList;
    }

    public KeyValueEntity getSelectedDealer() {
        return mSelectedDealer;
    }

    public void setSelectedDealer(KeyValueEntity selectedDealer) {
        mSelectedDealer = selectedDealer;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public List<KeyValueEntity> getJGCountItemList() {
        return mJGCountItemList;
    }

    /**
     * Per-item counts keyed by item key; a put replaces any earlier count for that key, and an
     * unset key reads back as null. check and save_getEntity both look only at values above zero,
     * so an item set to 0 behaves like an unset one.
     */
    private final Map<String,Integer> mJGKeyAndCountMap = new HashMap<>();
    public void setJGCountWithKey(String key, int count){
        mJGKeyAndCountMap.put(key,count);
    }

    /**
     * The count stored under the item key, or null when none was typed for it.
     */
    @Nullable
    public Integer getJGCountWithKey(String key){
        return mJGKeyAndCountMap.get(key);
    }

    /**
     * Used by check and by the save steps; it returns whatever list the caller last set.
     */
    @NonNull
    private List<PhotoPanelEntity> getTouFangPhotoList() {
       return mTouFangPhotoList;
    }

    public void setTouFangPhotoList(List<PhotoPanelEntity> touFangPhotoList) {
        mTouFangPhotoList = touFangPhotoList;
    }

    @NonNull
    private List<PhotoPanelEntity> getXuanChuanPhotoList() {
        return mXuanChuanPhotoList;
    }

    public void setXuanChuanPhotoList(List<PhotoPanelEntity> xuanChuanPhotoList) {
        mXuanChuanPhotoList = xuanChuanPhotoList;
    }

    /**
     * Returns the message of the first failing rule, or null when the form may be submitted. Rules
     * run in a fixed order: customer, dealer, start date, end date, address range, headcount, item
     * counts, then the two photo lists. A form missing both the dealer and the dates therefore
     * reports only the dealer.
     */
    public String check(){
        if(getSelectedCustomer() == null){
           return "请选择门店";
        }
        if(getSelectedDealer() == null){
            return "请选择经销商";
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getStartDate())){
            return "请选择开始日期";
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getEndDate())){
            return "请选择结束日期";
        }
        if(getSelectedCustomerAddress() == null){
            return "请选择派发范围";
        }
        // Zero and negative values both fail; AreaAmount 0 stops here even when items and photos
        // are filled.
        if(AreaAmount<=0){
            return "派发区域覆盖人数必须>0";
        }
        // With counts {A:0, B:3}, the loop finds B and passes. An empty map, or one holding only
        // zeros, fails.
        boolean hasAmountThanZero = false;
        for (Map.Entry<String,Integer> entry : mJGKeyAndCountMap.entrySet()){
            if(entry.getValue()>0) {
                hasAmountThanZero = true;
                break;
            }
        }
        if(!hasAmountThanZero){
            return "至少需要有一个派发品项>0";
        }
        // An empty photo list fails here; the lists come only from the setters.
        if(getTouFangPhotoList().isEmpty()){
            return "请拍摄投放冰箱的照片";
        }
        if(getXuanChuanPhotoList().isEmpty()){
            return "请拍摄宣传海报的照片";
        }
        return null;
    }

    @Override
    public void initModelAsync(@NonNull Bundle intent) throws Exception {
        // Loads the address choices and the item rows whose keys the count map uses; their getters
        // return null until this has run.
        mCustomerAddressList = SCM04_LesseeKey.getKeyValueEntityList("C284");
        mJGCountItemList = CM01_LesseeCM.getJGCountItemList();
    }

    /**
     * Nothing is written here or read back in the restore method, so form state is not carried
     * across instance-state recreation.
     */
    @Override
    public void onSaveInstanceState(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    /**
     * Submits the form through the dialog-wrapped async request. If the customer, dealer or
     * address is null, building the entity throws, and the outer catch hands that exception to
     * onError. onSuccess runs only after the server succeeds and the local upload queueing
     * completes.
     */
    public void saveOnline(Context context,Runnable onSuccess, Runnable1<Exception> onError){
        try {
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setActionName("JML.SendReward.SendRewardApply")
                    .addRequestParams("Entity", save_getEntity())
                    .addRequestParams("BingXiangPictureList", save_getPhotoPathList(getTouFangPhotoList()))
                    .addRequestParams("HaiBaoPictureList", save_getPhotoPathList(getXuanChuanPhotoList()))
                    .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                        @Override
                        public void onRequestError(@NonNull Exception exception) {
                            onError.run(exception);
                        }
                    })
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity>() {
                        @Override
                        public void onRequestSuccess(@NonNull AsyncEmptyEntity response) {
                            // A local failure after a server success is only toasted and logged;
                            // neither onSuccess nor onError runs in that case.
                            try {
                                DBHelper.runInTransaction(params -> {
                                    // A single ID groups both photo lists. For example, two fridge
                                    // photos and one poster photo create three upload tasks under
                                    // the same ID, and the service is started once for it.
                                    String uploadID = RandomUtils.getRrandomUUID();
                                    if(getTouFangPhotoList() != null && getTouFangPhotoList().size() > 0){
                                        for(PhotoPanelEntity photoPanelEntity : getTouFangPhotoList()){
                                            SyncTaskManager.createUploadImage(uploadID, photoPanelEntity.getOriginalPath4save());
                                        }
                                    }
                                    if(getXuanChuanPhotoList() != null && getXuanChuanPhotoList().size() > 0){
                                        for(PhotoPanelEntity photoPanelEntity : getXuanChuanPhotoList()){
                                            SyncTaskManager.createUploadImage(uploadID, photoPanelEntity.getOriginalPath4save());
                                        }
                                    }

                                    // Started only after every task for this ID has been created,
                                    // with the FeeAgreementPhoto tag passed to the service.
                                    SyncService.startUploadImageService(VSfaApplication.getInstance(), "FeeAgreementPhoto",uploadID);

                                    return null;
                                });
                                // Reached only when the transaction block returned without
                                // throwing.
                                onSuccess.run();
                            } catch (Exception ex) {
                                ToastEx.makeTextAndShowLong(ex.getMessage());
                                LogEx.e(this.getClass().getSimpleName(), "save", ex);
                            }
                        }
                    })
                    .requestAsyncWithDialog(context, AsyncEmptyEntity.class);
        } catch (Exception ex) {
            onError.run(ex);
        }
    }

    /**
     * Builds the Entity parameter: fixed fields first, then one property per item key whose count
     * is above zero. With counts {A:2, B:0}, only A=2 is added.
     */
    private JsonObject save_getEntity() {
        JsonObject jsonObject = new JsonObject();
        // CustomerID comes from the customer's TID, while DealerID and AreaRange come from the
        // keys of the chosen key-value entries.
        jsonObject.addProperty("CustomerID",getSelectedCustomer().getTID());
        jsonObject.addProperty("DealerID",getSelectedDealer().getKey());
        jsonObject.addProperty("StartDate",getStartDate());
        jsonObject.addProperty("EndDate",getEndDate());
        jsonObject.addProperty("AreaRange",getSelectedCustomerAddress().getKey());
        jsonObject.addProperty("AreaAmount",AreaAmount);

        for (Map.Entry<String,Integer> entry : mJGKeyAndCountMap.entrySet()){
            if(entry.getValue()>0) {
                jsonObject.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return jsonObject;
    }

    /**
     * Returns null for a null or empty list, so the request gets a null parameter rather than an
     * empty array. Otherwise it returns one original save path per photo, in list order.
     */
    @Nullable
    private JsonArray save_getPhotoPathList(List<PhotoPanelEntity> photoPanelEntityList) {
        if(photoPanelEntityList == null || photoPanelEntityList.isEmpty()){
            return null;
        }
        JsonArray jsonArray = new JsonArray(photoPanelEntityList.size());
        for (PhotoPanelEntity photoPanelEntity : photoPanelEntityList){
            jsonArray.add(photoPanelEntity.getOriginalPath4save());
        }
        return jsonArray;
    }

    /**
     * Parses a yyyy-MM-dd string and reformats it with time and millisecond fields; since only the
     * date is parsed, the time comes out as zeros. Input in any other shape throws ParseException.
     */
    private String getDBDate(String yyyyMMdd) throws ParseException {
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",DateTimeUtils.parse("yyyy-MM-dd",yyyyMMdd));
    }

    /**
     * Reads the dealer list from the selected customer on the first call and returns the cached
     * list afterwards. A customer must be selected before the first call.
     */
    @NonNull
    protected List<KeyValueEntity> getDealerList() {
        if (mDealerList == null) {
            mDealerList = getSelectedCustomer().getDealerIdAndNameList();
        }
        return mDealerList;
    }
}
