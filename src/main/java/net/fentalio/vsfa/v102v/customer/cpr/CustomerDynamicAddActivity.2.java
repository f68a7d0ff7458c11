package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.DownloadedNearbyDealerInfoState;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;
import net.fentalio.vsfa.v121v.ai.huawei.HuaweiOcrBusinessLicenseApi;

/***
 * 客户动态字段新增
 */
public class CustomerDynamicAddActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback, CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener {
    private static final int MESSAGE_PHOTOPANEL_OPEN = 780;
    private static final int MESSAGE_PHOTOPANEL_OPEN_统一社会信用代码 = 779;
    private static final int MESSAGE_PHOTOPANEL_TAKED = 781;
    private static final int MESSAGE_HIDE_KEYBOARD = 782;
    private final Handler mHandler = new Handler(this);
    private String mOtherSysCustomerId;
    private CustomerEntity mOtherSysCustomerEntity;
    @Nullable private CustomerEntity mCustomerDetail;
    private MS382_CustomerRSRCEntity mMs382;
    private TS179_CustomerrSRC_LogEntity mTs179;
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_05_组织架构;
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商;
    private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<TS25_CustomerPicEntity>();
    private final ArrayList<TS25_CustomerPicEntity> mPicListOfOld = new ArrayList<TS25_CustomerPicEntity>();
    private List<CM11_BasiceDataConfigEntity> mCPREntityList;
    private GridViewPicListAdapter mAdapterPicList;
    private CustomerCprAdapter mAdapter;
    /**
     * Generated once for each activity instance.
     */
    private final String mNewCustomerTid = RandomUtils.getRrandomUUID();
    private ArrayList<TS25_CustomerPicEntity> mDeletedExistPicList = new ArrayList<TS25_CustomerPicEntity>();
    private CustomerEntity.CustomerDao mCusomerDao;
    private CM11_BasiceDataConfigEntity mCustomerCPREntityCustomerNameConfig;
    private String mOldChannel;
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
    private TS25_CustomerPicEntity.CustomerPicEntityDao mCustomerPicDao;
    /**
     * -1 means no accuracy is known. It stays -1 until a map value with a parsable accuracy is
     * restored.
     */
    private float mLastAccuracy = -1.0F;

    //region 回退相关
    private String mExpandCustomerOrgId;
    private String mExpandCustomerOrgName;
    private String mExpandCustomerRouteId;
    private String mExpandCustomerRouteName;
    private String mInvalidCompareDoorPhotoPathAndRemark;
    //endregion

    private PhotoPanelArgs getPhotoPanelArgsOfWatermark() {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();

        String customerName = null;
        String address = null;
        for (CM11_BasiceDataConfigEntity entity : mCPREntityList) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName) || TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
                String fieldName = entity.getFieldName();
                if (fieldName.equals("CustomerName")) {
                    customerName = entity.getInputValueForShow();
                } else if ("Address".equals(fieldName)) {
                    address = entity.getHadInputValue();
                }
            } else {
                break;
            }
        }


        // After the toast, null is returned, so callers must check for null before opening a
        // panel.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName)) {
            ToastEx.showLong(TextUtils.getString(R.string.p1496));
            return null;
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
            ToastEx.showLong(TextUtils.getString(R.string.p1497));
            return null;
        }

        photoPanelArgs.mIsNeedAddWaterMark = true;

        photoPanelArgs.addWaterMark("03", customerName);
        photoPanelArgs.addWaterMark("05", address);
        return photoPanelArgs;
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_PHOTOPANEL_OPEN_统一社会信用代码:
            case MESSAGE_PHOTOPANEL_OPEN:
                String customerName = null;
                String address = null;
                // The scan stops as soon as both the customer name and the address are non-blank.
                // Both are needed for the watermark, so the panel is not opened while either is
                // missing.
                for (CM11_BasiceDataConfigEntity entity : mCPREntityList) {
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName) || TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
                        String fieldName = entity.getFieldName();
                        if ("CustomerName".equals(fieldName)) {
                            customerName = entity.getInputValueForShow();
                        } else if ("Address".equals(fieldName)) {
                            address = entity.getHadInputValue();
                        }
                    } else {
                        break;
                    }
                }


                if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName)) {
                    ToastEx.showLong(TextUtils.getString(R.string.p1496));
                    return false;
                }


                if (TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
                    ToastEx.showLong(TextUtils.getString(R.string.p1497));
                    return false;
                }

                // msg.obj must carry the field's config entity; its field name goes into the panel
                // ID so the result can be matched back to that field.
                final CM11_BasiceDataConfigEntity configEntity = (CM11_BasiceDataConfigEntity) msg.obj;
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.ID = configEntity.getFieldName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.MaxPhotoTakeCount = CM01_LesseeCM.getCustomerAddMaxTakePhotoCount();
                photoPanelArgs.StartMode = 1;
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("CustomerMT")).getParentFile().getAbsolutePath();
                photoPanelArgs.PhotoList = configEntity.getHadTakedPhotos();
                // The credit-code photo allows a single shot and opens with no earlier photos. The
                // flag rides along in the panel args so the result callback can tell the two modes
                // apart.
                if (msg.what == MESSAGE_PHOTOPANEL_OPEN_统一社会信用代码) {
                    photoPanelArgs.MaxPhotoTakeCount = 1;
                    photoPanelArgs.PhotoList = null;
                    photoPanelArgs.getOtherArgs().putBoolean("is统一社会信用代码", true);
                }

                photoPanelArgs.addWaterMark("03", customerName);
                photoPanelArgs.addWaterMark("05", address);
                PhotoPanelActivity.openPhotoPanel(this, photoPanelArgs, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        if(requestCode != RESULT_OK){
                            return;
                        }
                        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                        List<PhotoPanelEntity> photos = photoPanelArgs.PhotoList;
                        if (photos == null || photos.isEmpty()) {
                            return;
                        }

                        // Credit-code mode replaces the field's photos and runs business-licence
                        // OCR. The recognised value is written into the field and the list
                        // refreshes only when the OCR callback fires. Normal mode appends the new
                        // photos.
                        boolean isUnifiedSocialCreditCode = photoPanelArgs.getOtherArgs().getBoolean("is统一社会信用代码");
                        for (CM11_BasiceDataConfigEntity configEntity : mCPREntityList) {
                            if (!configEntity.getFieldName().equals(photoPanelArgs.ID)) {
                                continue;
                            }

                            if (isUnifiedSocialCreditCode) {
                                configEntity.getHadTakedPhotos().clear();
                                configEntity.getHadTakedPhotos().addAll(photoPanelArgs.PhotoList);
                                new HuaweiOcrBusinessLicenseApi(mContext, photoPanelArgs.PhotoList, value -> {
                                    configEntity.setHadInputOrAddOrRemoveChoiceValue(value, mCustomerAddOrEditMode);
                                    mAdapter.refresh();
                                }).execute();
                            } else {
                                configEntity.getHadTakedPhotos().addAll(photoPanelArgs.PhotoList);
                                mAdapter.refresh();
                            }
                            // Only the first field whose name matches the panel ID is updated.
                            return;
                        }
                    }
                });
                break;
            case MESSAGE_PHOTOPANEL_TAKED:
                mAdapter.refresh();
                break;
            case MESSAGE_HIDE_KEYBOARD:
                if(mCprEntityOf_CONTROL_TYPE_05_组织架构 != null){
                    // The org is taken first from the downloaded nearby dealer whose DealerID
                    // matches the chosen dealer key, then looked up by MS07 id. If neither gives a
                    // result, the org field keeps its current value.
                    String key = mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商.getSingleChoiceKey();
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(key)){
                        KeyValueEntity keyValueEntity = null;
                        List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> list = getDownloadedDealerList();
                        for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo info : list) {
                            if(key.equals(info.DealerID)){
                                keyValueEntity = new KeyValueEntity(info.OrgID, info.OrgName);
                                break;
                            }
                        }
                        if(keyValueEntity == null){
                            keyValueEntity = MS03_OrganizationEntity.DAO.getOrgIdAndNameByMs07Id(key);
                        }
                        if(keyValueEntity != null){
                            mCprEntityOf_CONTROL_TYPE_05_组织架构.setSingleChoiceKeyValueEntity(keyValueEntity);
                        }
                    }
                }
                mAdapter.refresh();
                break;
        }
        // Returning false also lets the Handler's own handleMessage run, and for this Handler that
        // is the empty default.
        return false;
    }

    private void initData(Bundle bundle) {
        mCusomerDao = new CustomerEntity.CustomerDao(this);
        mCustomerPicDao = new TS25_CustomerPicEntity.CustomerPicEntityDao(this);

        // A customer detail found for the passed key switches the screen to edit mode. This must
        // happen before the config entities and adapters are built, because both are given
        // mCustomerAddOrEditMode.
        mCustomerDetail = mCusomerDao.getEditorCustomerDetail(BundleHelper.getArgs(this).getString("接受客户主键key"));//获取修改对象详情

        if(mCustomerDetail != null){
            LogEx.i("编辑门店", mCustomerDetail.getCustomerName(), mCustomerDetail.getTID(), JsonUtils.convertEntity2JsonObject(mCustomerDetail));
            mCustomerAddOrEditMode = CustomerAddOrEditMode.EditMode;//设置为修改模式
            mOldChannel = mCustomerDetail.getChannel();//获取旧的渠道名称，方便修改的时候对比
            //修改客户时候,先获取该客户的图片
            List<TS25_CustomerPicEntity> photoList = mCustomerPicDao.getCustomerPhotosByID(mCustomerDetail.getTID());
            mPicList.addAll(photoList);
            // Both lists get the same stored photos. mPicListOfOld keeps the state as loaded, so
            // later edits to mPicList can be compared against it.
            mPicListOfOld.addAll(photoList);
        }

        initData_initCPR();

        // H5 arguments are applied first and saved instance state second, so values restored after
        // recreation override those from the launching intent.
        initData_RestoreFromH5(getIntent().getExtras());
        initData_Restore(bundle);

        // The take-photo placeholder is added only after all restores, so it is appended to the
        // final photo list.
        autoAddTakePicPlaceholderItem();

        mAdapterPicList = new GridViewPicListAdapter(this, mPicList);

        mAdapter = new CustomerCprAdapter(this, mCPREntityList, mCustomerAddOrEditMode, mHandler);
    }

    private void initData_Restore(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        ArrayList<TS25_CustomerPicEntity> list = bundle.getParcelableArrayList("gridViewlistPic");
        // Saved state replaces the photo list even when it holds no photos, dropping the photos
        // loaded from the database.
        mPicList.clear();
        if (list != null && list.size() > 0) {
            mPicList.addAll(list);
        }
        mDeletedExistPicList.clear();
        mDeletedExistPicList = bundle.getParcelableArrayList("DeleteExitCustoemrPicList");

        mExpandCustomerOrgId = bundle.getString("expandCustomerOrgId");
        mExpandCustomerOrgName = bundle.getString("expandCustomerOrgName");
        mExpandCustomerRouteId = bundle.getString("expandCustomerRouteId");
        mExpandCustomerRouteName = bundle.getString("expandCustomerRouteName");
        mInvalidCompareDoorPhotoPathAndRemark = bundle.getString("mInvalidCompareDoorPhotoPathAndRemark");

        CustomerEntity entity = JsonUtils.fromJson(bundle.getString("CustomerEntity"), CustomerEntity.class);
        initData_Restore(entity, bundle);
    }

    private void initData_Restore(CustomerEntity entity, @Nullable Bundle bundle) {
        if (entity == null) {
            return;
        }
        for (CM11_BasiceDataConfigEntity configEntity : mCPREntityList) {
            String fieldValue = entity.getValue(configEntity.getFieldName());

            //region 针对特别的控件进行数据还原处理
            switch (configEntity.getCtlTypeKey()) {
                // Route and org fields are restored from the saved expand ids and names, not from
                // the customer entity. The continue skips the generic value setter at the end of
                // the loop.
                case "CusRouteSingle":
                case "CusRoute":
                    configEntity.setSingleChoiceKeyValueEntity(mExpandCustomerRouteId, mExpandCustomerRouteName);
                    continue;
                case "ORG":
                    configEntity.setSingleChoiceKeyValueEntity(mExpandCustomerOrgId, mExpandCustomerOrgName);
                    continue;
                case "pic":
                    // The customer image field is rebuilt from the photo URLs in mPicList,
                    // skipping empty paths. Existing panel photos are kept when no usable URL is
                    // found.
                    if (configEntity.getFieldName().equals("CustormerImage")) {
                        List<PhotoPanelEntity> list = configEntity.getHadTakedPhotos();
                        List<PhotoPanelEntity> photos = new ArrayList<>();
                        for (TS25_CustomerPicEntity picEntity : mPicList) {
                            String path = picEntity.getPhotoURL();
                            if (TextUtils.isEmpty(path)) {
                                continue;
                            }
                            PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                            photoPanelEntity.setOriginalPath(picEntity.getPhotoURL());
                            photos.add(photoPanelEntity);
                        }
                        if(photos.size() > 0){
                            list.clear();
                        }
                        list.addAll(photos);
                    } else {
                        configEntity.setHadInputOrAddOrRemoveChoiceValue(fieldValue, mCustomerAddOrEditMode);
                    }

                    continue;
                case "map":
                    // The coordinates are shown as LNG then LAT, with null parts replaced by
                    // valueOfNoNull. An accuracy that cannot be parsed becomes -1.
                    configEntity.setHadInputOrAddOrRemoveChoiceValue(
                            getString(R.string.label_LatitudeAndLongitude,
                                    TextUtils.valueOfNoNull(entity.getValue("LNG")),
                                    TextUtils.valueOfNoNull(entity.getValue("LAT"))), mCustomerAddOrEditMode);
                    mLastAccuracy = Utils.obj2float(entity.getAccuracy(), -1.0f);
                    continue;
                case "CusJYZZ":
                    configEntity.setHadInputOrAddOrRemoveChoiceValue(fieldValue, mCustomerAddOrEditMode);
                    // Licence photos come only from saved state under the "CusJYZZ" key. On the H5
                    // path, where bundle is null, the field's photos are cleared.
                    configEntity.getHadTakedPhotos().clear();
                    if (bundle != null) {
                        ArrayList<PhotoPanelEntity> photoPanelEntities
                                = bundle.getParcelableArrayList("CusJYZZ");
                        if (photoPanelEntities != null && photoPanelEntities.size() > 0) {
                            configEntity.getHadTakedPhotos().addAll(photoPanelEntities);
                        }
                    }
                    continue;
            }
            //endregion

            configEntity.setHadInputOrAddOrRemoveChoiceValue(fieldValue, mCustomerAddOrEditMode);
        }
    }

    //region GTM的代码

    private void initData_RestoreFromH5(Bundle extras) {
        if (extras == null) {
            return;
        }
        // The GTM or normal H5 reader must succeed before anything is restored. A false result
        // leaves the form untouched.
        if(OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM()){
            if(!initData_RestoreFromH5_GTM(extras)){
                return;
            }
        }else{
            if(!initData_RestoreFromH5_Normal(extras)){
                return;
            }
        }
        try {
            initData_Restore(mOtherSysCustomerEntity, null);

            if(mCustomerCPREntityCustomerNameConfig != null){
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mOtherSysCustomerEntity.getCustomerName())) {
                    LogEx.w("从H5调用新增客户时客户名称居然为空!");
                }else if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode &&
                        CM01_LesseeCM.getBoolOnlyFromMainServer("DisableCustomerNameEditWhenAddFromH5",BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)){
                    mCustomerCPREntityCustomerNameConfig.setReadOnlyMode(true);
                }
            }
        }catch (Exception e){
            LogEx.e("CustomerAdd", "initData_RestoreFromH5", e, extras);
        }
    }

    private boolean initData_RestoreFromH5_GTM(@NonNull Bundle extras) {
        try {
            mOtherSysCustomerId = extras.getString("gtmId");
            // A GTM launch without a gtmId is ignored.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(mOtherSysCustomerId)){
                return false;
            }
            String json = extras.getString("OpenPage.ArgsJson");

            LogEx.d("从H5调用了新增客户.GTM", "json=", json);

            mOtherSysCustomerEntity = new CustomerEntity();
            mOtherSysCustomerEntity.setCustomerName(extras.getString("gtmStoreName"));
            mOtherSysCustomerEntity.setAddress(extras.getString("address"));
            mOtherSysCustomerEntity.setF11(initData_RestoreFromH5_GTM_getAreaKey(extras.getString("area")));

            mMs382 = new MS382_CustomerRSRCEntity();
            // A new source record is built for the GTM store, keeping the raw launch JSON in
            // Remark.
            mMs382.setTID(RandomUtils.getRrandomUUID());
            mMs382.setIsDelete("0");
            mMs382.setSourceID(mOtherSysCustomerId);
            mMs382.setCustomerName(mOtherSysCustomerEntity.getCustomerName());
            mMs382.setAddress(mOtherSysCustomerEntity.getAddress());
            mMs382.setCustomerArea(extras.getString("area"));
            mMs382.setChargePerson(extras.getString("empName"));
            mMs382.setHumanTraffic(extras.getString("personFlow"));
            mMs382.setConvenient(extras.getString("traffic"));
            mMs382.setHousePrices(extras.getString("housePrice"));
            mMs382.setChannel(extras.getString("channel"));
            mMs382.setSpendingPower(extras.getString("consume"));
            mMs382.setDenselyStore(extras.getString("storeDense"));
            mMs382.setSource("GTM");
            mMs382.setRemark(json);

            mTs179 = new TS179_CustomerrSRC_LogEntity();
            // The log entry reuses the source record's TID both as its own TID and as
            // CustomerRSRCID.
            mTs179.setTID(mMs382.getTID());
            mTs179.setIsDelete("0");
            mTs179.setCustomerRSRCID(mMs382.getTID());
            mTs179.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            mTs179.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
            mTs179.setOptType("01");

            // The log is bound to the TID generated once for this screen instance, not to an
            // existing customer.
            mTs179.setBindCustomerID(mNewCustomerTid);
            return true;
        } catch (Exception e) {
            LogEx.e("RestoreFromH5_GTM", e);
            return false;
        }
    }
    //endregion
}
