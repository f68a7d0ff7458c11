package net.fentalio.vsfa.v102v.customer.cpr;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.Nullable;
import com.sylatia.datasync2.SyncTaskManager;
import java.util.ArrayList;
import java.util.List;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS260_OptLogEntity;
import net.fentalio.vsfa.v003v.component.AutoFlowAdapter;
import net.fentalio.vsfa.v003v.component.AutoFlowLayout;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerTodayAddedStateManager;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;
import net.fentalio.vsfa.v102v.customer.MS265_CustomerAuditApplyEntity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.jml.MS317_CustomerChannelModifyEntity;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;
import org.json.JSONObject;

//新增、编辑门店或经销商
public class CustomerDynamicAddActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback, CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener {
    private List<CM11_BasiceDataConfigEntity> mCPREntityList;
    private CustomerCprAdapter mAdapter;
    private CustomerEntity.CustomerDao mCusomerDao;
    /**
     * 图片集合
     */
    private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<>();
    /**
     * 精度
     */
    private float mLastAccuracy = -1;

    /**
     * 正在编辑的顾客的信息
     **/
    @Nullable
    private CustomerEntity mCustomerDetail;

    /**
     * 新增客户时额外记录的操作日志内容
     */
    private String mLogRemarkOfDealer;

    private AutoFlowLayout mAutoFlowLayout;

    /**
     * Config of the customer-name field. It may be null, in which case the copy button falls back
     * to a fixed label.
     */
    private CM11_BasiceDataConfigEntity mCustomerCPREntityCustomerNameConfig;

    /** 新增或编辑模式 **/
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
    /**
     * Channel value from before editing. It is stored back when a channel change must wait for
     * audit.
     */
    private String mOldChannel;
    private CM11_BasiceDataConfigEntity mCustomerCPREntityPicList;
    private String mOtherSysCustomerId;
    private MS382_CustomerRSRCEntity mMs382;
    private TS179_CustomerrSRC_LogEntity mTs179;

    private void refreshWordList(final String key_wrod) {
        if(mAutoFlowLayout == null){return;}
        final List<String> mAutoFlowWordList = new ArrayList<>();

        boolean isShowWordList = false;
        // Each non-whitespace character becomes its own chip. For example "AB C" gives ["A", "B",
        // "C"], then the button placeholder, so the size is 4 and the button sits at index 3.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(key_wrod)) {
            for (int i = 0; i < key_wrod.length(); i++) {
                String charAt = String.valueOf(key_wrod.charAt(i));
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(charAt)){
                    mAutoFlowWordList.add(charAt);
                }
            }
            isShowWordList = mAutoFlowWordList.size() > 0;
        }
        // The placeholder is added only when at least one chip exists, so blank input shows no
        // button and hides the whole panel.
        if (isShowWordList) {
            //最后一项为复制按钮
            mAutoFlowWordList.add("复制按钮占位符");
        }

        ((View) mAutoFlowLayout.getParent()).setVisibility(isShowWordList ? View.VISIBLE : View.GONE);
        mAutoFlowLayout.setMultiChecked(true);
        mAutoFlowLayout.setOnItemClickListener(new AutoFlowLayout.OnItemClickListener() {
            private String getSelectText() {
                List<View> checkedViews = mAutoFlowLayout.getCheckedViews();
                if (checkedViews != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < mAutoFlowLayout.getChildCount(); i++) {
                        // Skip the final child, which is the copy button, so its label is never
                        // part of the copied text. Chips are joined in layout order, not in click
                        // order.
                        if (i != mAutoFlowWordList.size() - 1) {
                            View view = mAutoFlowLayout.getChildAt(i);
                            if (checkedViews.contains(view)) {
                                stringBuilder.append(((TextView) view).getText());
                            }
                        }
                    }
                    return stringBuilder.toString();
                }
                return "";
            }

            @Override
            public void onItemClick(int position, View view) {
                // The last position is always the copy button, never a character chip. Clicking a
                // chip only toggles its selection; only the button triggers a copy.
                if (position == mAutoFlowWordList.size() - 1) {

                    // Deselect the button and drop it from the checked views before the text is
                    // built, so its state never mixes with the chip selection.
                    view.setSelected(false);
                    mAutoFlowLayout.getCheckedViews().remove(view);
                    String setText = getSelectText();
                    Utils.copy2Clip(setText);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1198) + setText);
                    // With the tenant option on, the copied text also replaces the customer-name
                    // field value. The list is refreshed so the form shows it.
                    if(CM01_LesseeCM.isCustomerAddAutoFillSelectOcrText2CusName()
                            && mCustomerCPREntityCustomerNameConfig != null) {
                        mCustomerCPREntityCustomerNameConfig.setHadInputOrAddOrRemoveChoiceValue(setText, mCustomerAddOrEditMode);
                        if(mAdapter != null){
                            mAdapter.refresh();
                        }
                    }
                }
            }
        });
        // A null adapter is used when there are no chips, so the hidden panel holds no stale
        // items.
        mAutoFlowLayout.setAdapter(isShowWordList ? new AutoFlowAdapter<String>(mAutoFlowWordList) {
            @SuppressLint("SetTextI18n")
            @Override
            public View getView(int position) {
                if (position == mAutoFlowWordList.size() - 1) {
                    View view = LayoutInflater.from(mContext).inflate(R.layout.customer_word_list_item_btn_copy, mAutoFlowLayout, false);
                    if(CM01_LesseeCM.isCustomerAddAutoFillSelectOcrText2CusName()
                            && view instanceof TextView) {
                        String hint = VSfaI18N.getResText("AppStrCustomerAddAutoFillSelectOcrText2CusName", TextUtils.getString(R.string.h1264));
                        String lable = mCustomerCPREntityCustomerNameConfig == null ? "客户名称" : mCustomerCPREntityCustomerNameConfig.getLableText();
                        ((TextView)view).setText(hint+lable);
                    }
                    return view;
                } else {
                    View view = LayoutInflater.from(mContext).inflate(R.layout.customer_word_list_item, mAutoFlowLayout, false);
                    ((TextView) view).setText(getItem(position));
                    return view;
                }
            }
        } : null);
    }

    private CustomerEntity save2DB() throws Exception {
        CustomerEntity customerEntity = save_getCustomerEntity();

        List<PhotoPanelEntity> photoToBeUploadedList = new ArrayList<>();
        final String customerId = customerEntity.getTID();
        final String fullGUID = RandomUtils.getRrandomUUID();
        // True only when editing under per-field audit. Fields flagged for their own approval are
        // then left out of this save and handled elsewhere.
        final boolean isCustomerEditNeedApple = mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && CM01_LesseeCM.isCustomerEditNeedAdultPerFieldMode();
        //图片字段需单独审核时，不在此处设置主图
        if(!isCustomerEditNeedApple|| mCustomerCPREntityPicList == null|| !mCustomerCPREntityPicList.getUpdateExtFieldApproveKey_isNeedAdult()) {
            // The first entry of mPicList becomes the main image, so the list must hold at least
            // one photo when saving.
            customerEntity.setCustormerImage(mPicList.get(0).getPhotoURL());
        }
        String contacts = null;
        List<KeyValueEntity> businessEntityList = null;
        for (CM11_BasiceDataConfigEntity cprEntity : mCPREntityList) {
            // Add mode honours the add flag and edit mode the edit flag. Address, map and XZQY
            // fields are saved in either mode.
            boolean isCanSave = mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && cprEntity.getIsCanBeAddApp()
                    || mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && cprEntity.getIsCanBeEditedApp()
                    || save2DB_isCanForceSave(cprEntity);
            if (!isCanSave) {
                continue;//必须是可以被新增或编辑的字段才保存
            }
            //按字段单独审核的字段不在此处保存
            if(isCustomerEditNeedApple && cprEntity.getUpdateExtFieldApproveKey_isNeedAdult()){
                continue;
            }
            switch (cprEntity.getCtlTypeKey()) {
                case "pic":
                    // Only the main-image field is written from pic controls; other pic fields are
                    // not stored on the customer row here.
                    if (cprEntity.getFieldName().equals("CustormerImage")) {
                        //主照片要特殊处理
                        List<PhotoPanelEntity> photoPanelEntityList = cprEntity.getHadTakedPhotos();
                        if (photoPanelEntityList.size() > 0) {
                            String localPhotoPath = photoPanelEntityList.get(0).getOriginalPath4save();
                            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && mCustomerDetail != null) {
                                String oldPhotoPath = mCustomerDetail.getValues().getAsString(cprEntity.getFieldName());
                                // In edit mode the photo is queued for upload only when its path
                                // differs from the stored one. A null local path is compared
                                // through valueOfNoNull.
                                if (!TextUtils.valueOfNoNull(localPhotoPath).equals(oldPhotoPath)) {//仅在路径有变化的时候才上传
                                    photoToBeUploadedList.addAll(photoPanelEntityList);
                                }
                            } else {
                                photoToBeUploadedList.addAll(photoPanelEntityList);
                            }
                            customerEntity.setValue(cprEntity.getFieldName(), photoPanelEntityList.get(0).getOriginalPath4save());
                        } else {
                            customerEntity.setValue(cprEntity.getFieldName(), "");
                        }
                    }
                    break;
                case "map":
                    if (cprEntity.getHadInputOrChoiceValues().size() > 0) {
                        String hadInputValue = cprEntity.getHadInputOrChoiceValues().get(0);
                        if (!TextUtils.isEmpty(hadInputValue)) {
                            // The value is "lng,lat". For example "116.4,39.9" gives LNG "116.4"
                            // and LAT "39.9". Fewer than two parts leaves both unchanged.
                            String[] lnglat = hadInputValue.split(",");
                            if (lnglat.length > 1) {
                                customerEntity.setValue("LNG", lnglat[0]);
                                customerEntity.setValue("LAT", lnglat[1]);
                                // -1 means no location fix has reported an accuracy, so none is
                                // written.
                                if (mLastAccuracy >= 0) {
                                    customerEntity.setAccuracy(String.valueOf(mLastAccuracy));
                                }
                            }
                        }
                    }
                    break;
                case "ORG":
                    // Kept for the org records written after the loop. If several ORG fields
                    // exist, the last one wins.
                    contacts = cprEntity.getHadInputValue();
                    break;
                case "CusJYZZ":
                    customerEntity.setValue(cprEntity.getFieldName(), cprEntity.getHadInputValue().trim());
                    TS354_CustomerBusinessLicensePicEntity.DAO TS354_DAO = new TS354_CustomerBusinessLicensePicEntity.DAO(mContext);
                    // License photos are queued for upload only when the license record was saved.
                    if (TS354_DAO.saveAndUpload(fullGUID, customerId, cprEntity.getHadTakedPhotos())) {
                        photoToBeUploadedList.addAll(cprEntity.getHadTakedPhotos());
                    }
                    break;
                case "CusLS":
                    customerEntity.setValue(cprEntity.getFieldName(), cprEntity.getHadInputValue().trim());
                    onSave_whenType07连锁IsNew(fullGUID, cprEntity);
                    break;
                case "CusQD":
                    String channel = cprEntity.getHadInputValue();
                    if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
                        customerEntity.setValue(cprEntity.getFieldName(), channel);
                    } else {
                        // Under channel audit the customer keeps its old channel. The requested
                        // change is recorded separately with both the old and the new value.
                        if(CM01_LesseeCM.isCustomerEditChannelNeedAdult()){
                            customerEntity.setValue(cprEntity.getFieldName(),mOldChannel);
                            MS317_CustomerChannelModifyEntity.DAO.saveAndUpload(fullGUID, customerId, mOldChannel, channel);
                        }else{
                            customerEntity.setValue(cprEntity.getFieldName(), channel);
                        }
                    }
                    break;
                case "MultiCusJXS":
                case "CusJXS":
                    // Passed to the add-mode org save after the loop. The last dealer field
                    // processed wins.
                    businessEntityList = cprEntity.getMultiChoiceKeyValueEntity();
                    saveCustomerDealer(fullGUID, customerId, cprEntity, businessEntityList);
                    break;
                case "CusRoute":
                case "CusRouteSingle":
                    saveRouteCustomer(fullGUID, customerId, cprEntity, customerEntity);
                    break;
                case "CusScene":
                case "CusJYFW":
                case "tree":
                default:
                    // With inner spaces disallowed, all whitespace is stripped, so "A B\tC"
                    // becomes "ABC". Other fields are only trimmed.
                    if("CustomerName".equals(cprEntity.getFieldName())&&!CM01_LesseeCM.isCustomerNameAllowInnerSpace()){
                        //客户名称不允许内部空格时去掉所有空白
                        customerEntity.setValue(cprEntity.getFieldName(), cprEntity.getHadInputValue().replaceAll("\\s",""));
                    }else {
                        customerEntity.setValue(cprEntity.getFieldName(), cprEntity.getHadInputValue().trim());
                    }
                    break;
            }
        }

        // Every record below shares fullGUID, so they are queued as one upload batch. When
        // dual-server mode is on, each group and org record is written twice, for MAIN and SECOND.
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
            //保存新增的顾客信息
            if (isJXS()) {
                saveCustomerGroup(fullGUID, customerId, customerEntity, "MAIN");
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerGroup(fullGUID, customerId, customerEntity, "SECOND");
                }
                saveCustomer_User(fullGUID, customerId);
                saveCustomerOrgWhenOnAdd(fullGUID, customerId, contacts, "MAIN", businessEntityList);
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerOrgWhenOnAdd(fullGUID, customerId, contacts, "SECOND", businessEntityList);
                }
            } else {
                //这是门店
                saveCustomerGroup(fullGUID, customerId, customerEntity, "MAIN");
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerGroup(fullGUID, customerId, customerEntity, "SECOND");
                }
                saveCustomer_User(fullGUID, customerId);
                saveCustomerOrgWhenOnAdd(fullGUID, customerId, contacts, "MAIN", businessEntityList);
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerOrgWhenOnAdd(fullGUID, customerId, contacts, "SECOND", businessEntityList);
                }
                saveWareHouseEntity(fullGUID, customerId, customerEntity.getCustomerName());
                MS170_CustomerDimEntity.DAO.saveCustomerDim(fullGUID, customerId);
                // The other-system link and its log are saved only when this customer came from
                // another system's list; mMs382 and mTs179 belong to that case.
                if(OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mOtherSysCustomerId)){
                    new MS382_CustomerRSRCEntity.DAO(this).save(mMs382);
                    SyncTaskManager.createUploadData(fullGUID, "MS382_CustomerRSRC", mMs382.getTID());

                    new TS179_CustomerrSRC_LogEntity.DAO(this).save(mTs179);
                    SyncTaskManager.createUploadData(fullGUID, "TS179_CustomerrSRC_Log", mTs179.getTID());
                }
            }
            // The customer row is written after its related records. The add timestamp and the
            // today-added marker follow it.
            mCusomerDao.save(customerEntity);
            CustomerDynamicAddActivityOpenHelper.setLastAddedNewCustomerTimestamp(InnerClock.getCurrentTimeMillis());
            SyncTaskManager.createUploadData(fullGUID, "MS07_Customer", customerEntity.getTID());
            new CustomerTodayAddedStateManager(this).putCutomerId(customerEntity.getTID());

            save2DB_saveOptLog_Add(fullGUID, customerEntity);
        }else {
            // An empty ORG value leaves the customer's ownership unchanged on edit.
            if (!TextUtils.isEmpty(contacts)) {
                //更新顾客归属
                saveCustomerOrgWhenOnEdit(fullGUID, customerId, contacts, "MAIN");
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerOrgWhenOnEdit(fullGUID, customerId, contacts, "SECOND");
                }
            }
            // Per-field audit writes the row directly, because the fields needing approval were
            // skipped above.
            if(isCustomerEditNeedApple){
                mCusomerDao.save(customerEntity);
                SyncTaskManager.createUploadData(fullGUID, "MS07_Customer", customerEntity.getTID());
            }else {
                // Whole-record audit stores only an audit application built from the edited
                // entity; the customer row itself is not saved here.
                if (CM01_LesseeCM.isCustomerEditNeedAdult()) {
                    MS265_CustomerAuditApplyEntity MS265_CustomerAuditApplyEntity = net.fentalio.vsfa.v102v.customer.MS265_CustomerAuditApplyEntity.DAO.convertFromMs07(customerEntity);
                    MS265_CustomerAuditApplyEntity.DAO MS265_DAO = new MS265_CustomerAuditApplyEntity.DAO(mContext);
                    MS265_DAO.save(MS265_CustomerAuditApplyEntity);
                    SyncTaskManager.createUploadData(fullGUID, "MS265_CustomerAuditApply", MS265_CustomerAuditApplyEntity.getTID());
                }else {
                    mCusomerDao.save(customerEntity);
                    SyncTaskManager.createUploadData(fullGUID, "MS07_Customer", customerEntity.getTID());
                }
            }
            save2DB_saveOptLog_Edit(fullGUID, customerEntity, isCustomerEditNeedApple);
        }
        LogEx.i("新增或编辑保存",  isJXS() ? "经销商" : "门店" , customerEntity.getCustomerName(), customerEntity.getTID(), JsonUtils.convertEntity2JsonObject(customerEntity));
        // Images are queued before the upload service starts, so they join the same batch.
        saveCustomerImage(fullGUID, customerId, photoToBeUploadedList);
        SyncService.startUploadDataService(this, mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode ? "CustomerAdd" : "Customer", fullGUID);
        ToastEx.show(R.string.info_save_success);
        return customerEntity;
    }

    /**
     * These fields are saved whatever the add or edit flags say.
     */
    private boolean save2DB_isCanForceSave(CM11_BasiceDataConfigEntity cprEntity) {
        if("Address".equals(cprEntity.getFieldName())){
            return true;
        }
        switch (cprEntity.getCtlTypeKey()) {
            case "map":
            case "XZQY":
                return true;
        }
        return false;
    }

    /**
     * 保存客户数据变更历史及其明细（原值与新值）
     */
    private void save2DB_saveMs381AndTs178(String fullGUID, CustomerEntity customerEntity, JSONObject originalCustomerEntityJsonObject, JSONObject newCustomerEntityJsonObject) {
        //MS381_DataChangeHistory
        MS381_DataChangeHistoryEntity MS381_DataChangeHistoryEntity = new MS381_DataChangeHistoryEntity();
        MS381_DataChangeHistoryEntity.setTID(RandomUtils.getRrandomUUID());
        MS381_DataChangeHistoryEntity.setIsDelete("0");
        MS381_DataChangeHistoryEntity.setModuleKey("02");
        MS381_DataChangeHistoryEntity.setModuleTableID(customerEntity.getTID());
        MS381_DataChangeHistoryEntity.setOptAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        MS381_DataChangeHistoryEntity.setOptPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        MS381_DataChangeHistoryEntity.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        MS381_DataChangeHistoryEntity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        MS381_DataChangeHistoryEntity.setStatusKey("01");
        MS381_DataChangeHistoryEntity.DAO MS381_DAO = new MS381_DataChangeHistoryEntity.DAO(this);
        MS381_DAO.save(MS381_DataChangeHistoryEntity);
        SyncTaskManager.createUploadData(fullGUID, "MS381_DataChangeHistory", MS381_DataChangeHistoryEntity.getTID());
        //TS178_DataChangeHistoryDetail
        TS178_DataChangeHistoryDetailEntity TS178_DataChangeHistoryDetailEntity = new TS178_DataChangeHistoryDetailEntity();
        TS178_DataChangeHistoryDetailEntity.setTID(RandomUtils.getRrandomUUID());
        TS178_DataChangeHistoryDetailEntity.setIsDelete("0");
        TS178_DataChangeHistoryDetailEntity.setBizChangeID(MS381_DataChangeHistoryEntity.getTID());
        TS178_DataChangeHistoryDetailEntity.setTableName("MS07_Customer");
        TS178_DataChangeHistoryDetailEntity.setTablelID(customerEntity.getTID());
        TS178_DataChangeHistoryDetailEntity.setOriginalValue(originalCustomerEntityJsonObject.toString());
        TS178_DataChangeHistoryDetailEntity.setNewValue(newCustomerEntityJsonObject.toString());
        TS178_DataChangeHistoryDetailEntity.DAO TS178_DAO = new TS178_DataChangeHistoryDetailEntity.DAO(this);
        TS178_DAO.save(TS178_DataChangeHistoryDetailEntity);
        SyncTaskManager.createUploadData(fullGUID, "TS178_DataChangeHistoryDetail", TS178_DataChangeHistoryDetailEntity.getTID());
    }

    /**
     * The creation log and the creator log are always written. The dealer remark is added as a
     * third entry only when it is not blank.
     */
    private void save2DB_saveOptLog_Add(String fullGUID, CustomerEntity customerEntity) {
        MS260_OptLogEntity.saveAddLogAndUpload(fullGUID,
                "MS07_Customer",
                customerEntity.getTID(),
                customerEntity.getCustomerName(),
                getString(R.string.log_create_at_android));

        MS260_OptLogEntity.saveAddLogAndUpload(fullGUID,
                "MS07_Customer",
                customerEntity.getTID(),
                customerEntity.getCustomerName(),
                getString(R.string.log_create_rs_at_android) + VSfaConfig.getLastLoginEntity().getPersonName());

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mLogRemarkOfDealer)){
            MS260_OptLogEntity.saveAddLogAndUpload(fullGUID,
                    "MS07_Customer",
                    customerEntity.getTID(),
                    customerEntity.getCustomerName(),
                    mLogRemarkOfDealer);
        }
    }

}
