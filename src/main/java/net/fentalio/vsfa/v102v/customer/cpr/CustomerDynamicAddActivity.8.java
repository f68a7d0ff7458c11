package net.fentalio.vsfa.v102v.customer.cpr;
import android.os.Handler;
import com.sylatia.datasync2.SyncTaskManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.MS260_OptLogEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.DownloadedNearbyDealerInfoState;
import net.fentalio.vsfa.v102v.customer.MS08_CustomerGroupEntity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareWithNearbyManager;

public class CustomerDynamicAddActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback, CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener {

    private List<CM11_BasiceDataConfigEntity> mCPREntityList;
    private CM11_BasiceDataConfigEntity mCustomerCPREntityPicList;
    private TS25_CustomerPicEntity.CustomerPicEntityDao mCustomerPicDao;
    /**
     * Begins with the door photo's path; the rest of the string is used as that picture's remark.
     */
    private String mInvalidCompareDoorPhotoPathAndRemark;
    private String mLogRemarkOfDealer;
    private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<>();
    /**
     * Snapshot taken before editing. It is compared with mPicList to build the picture log.
     */
    private final ArrayList<TS25_CustomerPicEntity> mPicListOfOld = new ArrayList<>();
    /**
     * Old copies of each field, keyed by field name. Every field saved in edit mode must have an
     * entry here.
     */
    private final Map<String, CM11_BasiceDataConfigEntity> mFieldNameAndOldCM11Map = new HashMap<>();
    /**
     * Existing pictures removed by the user. They are saved as they are and queued for upload.
     */
    private ArrayList<TS25_CustomerPicEntity> mDeletedExistPicList = new ArrayList<>();
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;

    /**
     * 保存操作日志(编辑):图片变化一条,每个有变化的字段各一条
     */
    private void save2DB_saveOptLog_Edit(String optUserId, CustomerEntity customerEntity, boolean isSkipNeedAdultFields) {
        // Log failures are only written to the log and never reach the caller, so the customer
        // save itself is not affected.
        try {
            save2DB_saveOptLog_Edit_PicList(optUserId, customerEntity);
            for (CM11_BasiceDataConfigEntity entity : mCPREntityList) {
                // A field counts when it may be added in add mode, may be edited in edit mode, or
                // is force-saved.
                boolean isCanSave = mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && entity.getIsCanBeAddApp()
                        || mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && entity.getIsCanBeEditedApp()
                        || save2DB_isCanForceSave(entity);
                // && binds tighter than ||. A field is skipped when it cannot be saved, or when
                // approval fields are being skipped and this one needs approval.
                if (!isCanSave || isSkipNeedAdultFields && entity.getUpdateExtFieldApproveKey_isNeedAdult()) {
                    continue;
                }
                CM11_BasiceDataConfigEntity oldEntity = mFieldNameAndOldCM11Map.get(entity.getFieldName());
                // Every saved field must have an old snapshot. A missing one throws with its label
                // and is caught below, which stops logging the remaining fields.
                if (oldEntity == null) {
                    throw new RuntimeException(entity.getLableText());
                }
                if (CustomerEditNeedAdultPerFieldMode_isFieldHadChanged(oldEntity, entity)) {
                    MS260_OptLogEntity.saveEditLogAndUpload(optUserId, "MS07_Customer", customerEntity.getTID(),
                            customerEntity.getCustomerName(), CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(oldEntity),
                            CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(entity),
                            String.format("%s“%s”:%s=%s;%s=%s", getString(R.string.log_edit_at_android),
                                    entity.getLableText(), TextUtils.getString(R.string.label_edit_before),
                                    oldEntity.getInputValueForShow(), TextUtils.getString(R.string.label_edit_after),
                                    entity.getInputValueForShow()));
                }
            }
        } catch (Exception ex) {
            LogEx.e("save2DB_saveOptLog_Edit", ex);
        }
    }

    /**
     * 取图片的非空URL,保持原有顺序并去重
     */
    private Set<String> save2DB_saveOptLog_Edit_DoorPhoto_getUrlSet(List<TS25_CustomerPicEntity> picList) {
        // LinkedHashSet keeps the first-seen order and drops duplicates.
        Set<String> urlSet = new LinkedHashSet<>();
        for (TS25_CustomerPicEntity entity : picList) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.getPhotoURL())) {
                continue;
            }
            urlSet.add(entity.getPhotoURL());
        }
        return urlSet;
    }

    /**
     * 保存操作日志(编辑):记录删除和新增的图片
     */
    private void save2DB_saveOptLog_Edit_PicList(String optUserId, CustomerEntity customerEntity) {
        // Returns early when no picture field is configured or the list is unchanged. The JSON
        // comparison below is a second check, so lists that serialize identically write no log.
        if (mCustomerCPREntityPicList == null || !CustomerEditNeedAdultPerFieldMode_isPicListHadChanged()) {
            return;
        }
        String oldPicListJson = CustomerEditNeedAdultPerFieldMode_getPicListAsJson(mPicListOfOld);
        String newPicListJson = CustomerEditNeedAdultPerFieldMode_getPicListAsJson(mPicList);
        if (Objects.equals(oldPicListJson, newPicListJson)) {
            return;
        }
        // The URL sets drop blank and repeated URLs. When the JSON differs but no URL was added or
        // removed, the log is still saved with only the header text.
        Set<String> oldUrlSet = save2DB_saveOptLog_Edit_DoorPhoto_getUrlSet(mPicListOfOld);
        Set<String> newUrlSet = save2DB_saveOptLog_Edit_DoorPhoto_getUrlSet(mPicList);
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.log_edit_at_android));
        // Numbering runs across deletions first, then additions. For example, two deleted and one
        // added give entries 1, 2 and 3.
        int index = 0;
        for (String oldUrl : oldUrlSet) {
            if (!newUrlSet.contains(oldUrl)) {
                builder.append(builder.length() > 0 ? "\n" : "");
                index++;
                builder.append(index);
                builder.append(getString(R.string.log_delete_pic));
                builder.append(MS260_OptLogEntity.getFileName(oldUrl));
            }
        }
        for (String newUrl : newUrlSet) {
            if (!oldUrlSet.contains(newUrl)) {
                builder.append(builder.length() > 0 ? "\n" : "");
                index++;
                builder.append(index);
                builder.append(getString(R.string.log_add_pic));
                builder.append(MS260_OptLogEntity.getFileName(newUrl));
            }
        }
        MS260_OptLogEntity.saveEditLogAndUpload(optUserId, "MS07_Customer", customerEntity.getTID(), customerEntity.getCustomerName(),
                oldPicListJson, newPicListJson, builder.toString());
    }

    private void saveCustomerImage(String optUserId, String customerID, List<PhotoPanelEntity> selectedZPAssistSPImages2AddAppList) throws FileNotFoundException {
        ArrayList<String> list = new ArrayList<>();
        // i is the position in mPicList, including skipped entries. So pictures at positions 0 and
        // 2, with an empty one at 1, get sequences 1 and 3.
        int i = 0;
        for (; i < mPicList.size(); i++) {
            TS25_CustomerPicEntity entity = mPicList.get(i);
            // Entries with an empty URL are neither saved nor queued, but still use up a sequence
            // number.
            if (TextUtils.isEmpty(entity.getPhotoURL())) {
                continue;
            }
            // Only pictures without a TID are new. They get an ID, the customer and the
            // not-deleted flag, and their file is queued. Existing pictures are saved again only
            // to store their sequence.
            if (TextUtils.isEmpty(mPicList.get(i).getTID())) {
                entity.setTID(RandomUtils.getRrandomUUID());
                entity.setCustomerID(customerID);
                entity.setIsDelete("0");
                // Applies only to the first picture, in add mode, with door-photo comparison
                // enabled. The stored string must begin with this photo's path, and what remains
                // after removing the path becomes the remark.
                if (i == 0 && mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode
                        && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()) {
                    if (mInvalidCompareDoorPhotoPathAndRemark != null
                            && mInvalidCompareDoorPhotoPathAndRemark.startsWith(entity.getPhotoURL())) {
                        entity.setAiStatus("02");
                        entity.setRemark(mInvalidCompareDoorPhotoPathAndRemark.replace(entity.getPhotoURL(), ""));
                    }
                }
                list.add(entity.getPhotoURL());
            }
            entity.setSequence(String.valueOf(i + 1));
            mCustomerPicDao.save(entity);
            SyncTaskManager.createUploadData(optUserId, "TS25_CustomerPic", entity.getTID());
        }

        // Removed pictures that already existed are saved as they are and their rows queued. No
        // file is uploaded for them.
        for (i = 0; i < mDeletedExistPicList.size(); i++) {
            TS25_CustomerPicEntity entity = mDeletedExistPicList.get(i);
            mCustomerPicDao.save(entity);
            SyncTaskManager.createUploadData(optUserId, "TS25_CustomerPic", entity.getTID());
        }

        // These file paths are uploaded along with the new pictures, but no picture rows are saved
        // for them here.
        for (PhotoPanelEntity photo4Zp : selectedZPAssistSPImages2AddAppList) {
            list.add(photo4Zp.getOriginalPath4save());
        }

        // The upload service is started only when at least one file was queued.
        if (list.size() > 0) {
            SyncTaskManager.createUploadImage(optUserId, list);
            SyncService.startUploadImageService(this, "CustomerAdd_photo", optUserId);
        }
    }

    private String saveCustomerOrg1_getFinalOrgTid(String orgTid, String dataSource, List<KeyValueEntity> selectJXS) {
        // When C575 is off, the order is: the org of the chosen nearby dealer, then the org the
        // user chose, then the org of the first chosen dealer looked up locally. If none of these
        // applies, or when C575 is on, the account's org is used.
        if (!CM01_LesseeCM.getBoolOnlyFromMainServer("C575")) {
            // Defaults to true when the setting is absent. Only the first chosen dealer is
            // considered.
            if (CM01_LesseeCM.getBoolOnlyFromMainServer("强制让新增店的组织架构=已选附近店经销商的架构", true)
                    && getDownloadedDealerList().size() > 0 && selectJXS != null && selectJXS.size() > 0) {
                String userSelectJXSTid = selectJXS.get(0).getKey();
                DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo selectedDealer = null;
                for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo downloadedDealer : getDownloadedDealerList()) {
                    if (downloadedDealer.getDealerID().equals(userSelectJXSTid)) {
                        selectedDealer = downloadedDealer;
                        break;
                    }
                }
                // A blank OrgID on the nearby dealer falls through to the next rule.
                if (selectedDealer != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(selectedDealer.OrgID)) {
                    LogEx.d("最终架构有变化", "用户选择的经销商是附近经销商时,门店组织架构将保持和该经销商的一致.", "最终架构ID=", selectedDealer.OrgID, JsonUtils.toJson(selectedDealer), "userSelectJXSTid=", userSelectJXSTid, "selectJXS.size=", selectJXS.size(), "DownloadedDealerListSize=", getDownloadedDealerList().size(), "userSelectedOrgId=", orgTid);
                    return selectedDealer.OrgID;
                }
            }
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(orgTid)) {
                LogEx.d("最终架构以用户选择的为准", "userSelectedOrgId=", orgTid);
                return orgTid;
            }
            if (selectJXS != null && selectJXS.size() > 0) {
                String userSelectJXSTid = selectJXS.get(0).getKey();
                KeyValueEntity jxsInfo = MS03_OrganizationEntity.DAO.getOrgIdAndNameByMs07Id(userSelectJXSTid);
                if (jxsInfo != null) {
                    LogEx.d("最终架构有变化", "门店组织架构将保持和该经销商的一致.", "最终架构ID=", jxsInfo.getKey(), jxsInfo.getValue(), "userSelectJXSTid=", userSelectJXSTid, "selectJXS.size=", selectJXS.size());
                    return jxsInfo.getKey();
                }
                // Falls through to the account's org.
                LogEx.w("通过经销商ID获取其组织架构失败!无法保持和该经销商的架构一致!改为和当前帐号的架构保持一致!理论上此类情况不应该存在才对!", "userSelectJXSTid=", userSelectJXSTid, "selectJXS.size=", selectJXS.size());
            }
        }

        // Only "MAIN" uses the main-server org. Any other dataSource, including null, uses the
        // second-server org.
        if ("MAIN".equals(dataSource)) {
            String orgID = VSfaConfig.getLastLoginEntity().getOrgID();
            LogEx.d("最终架构以当前帐号的为准", "orgID=", orgID);
            return orgID;
        }
        String orgID4SecondServer = VSfaConfig.getLastLoginEntity().getOrgID4SecondServer();
        LogEx.d("最终架构以当前帐号的为准", "orgID4SecondServer=", orgID4SecondServer);
        return orgID4SecondServer;
    }

    private void saveCustomerOrgWhenOnAdd(String optUserId, String dynamicCustomerID, String orgTid, String dataSource, List<KeyValueEntity> selectJXS) {
        String tid = RandomUtils.getRrandomUUID();
        DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerOrgRs,
                new Object[]{
                        TextUtils.valueOfNoNull(tid),
                        TextUtils.valueOfNoNull(dynamicCustomerID),
                        TextUtils.valueOfNoNull(saveCustomerOrg1_getFinalOrgTid(orgTid, dataSource, selectJXS)),//saveCustomerOrg1_getFinalOrgTid自己内部已经处理了orgTid为null的情况
                        TextUtils.valueOfNoNull(dataSource)
                });
        SyncTaskManager.createUploadData(optUserId, "RS08_Org_Customer", tid);
    }

    private void saveCustomerDealer(String optUserId, String customerID, CM11_BasiceDataConfigEntity dealConfig, List<KeyValueEntity> selectJXS){
        // Add mode inserts one relation per chosen dealer. Edit mode deletes dealers no longer
        // chosen and inserts newly chosen ones.
        if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode){
            if(!dealConfig.getIsCanBeAddApp()){
                return;
            }
            // With no dealer chosen, nothing is inserted and the remark keeps its previous value.
            if(selectJXS != null && selectJXS.size() > 0){
                mLogRemarkOfDealer = getString(R.string.log_bind_dealer);
                for (KeyValueEntity data : selectJXS) {
                    // Each name is followed by the separator, so the remark ends with one.
                    mLogRemarkOfDealer = String.format("%s【%s】\ufe54", mLogRemarkOfDealer, data.getValue());
                    String dealerID = data.getKey();
                    String tid = RandomUtils.getRrandomUUID();
                    DBHelper.execSQL(R.string.sql_Insert_RS37_Dealer_Cus, new Object[]{tid, dealerID, customerID});
                    SyncTaskManager.createUploadData(optUserId, "RS37_Dealer_Cus", tid);
                }
            }
        }else{
            if(!dealConfig.getIsCanBeEditedApp()){
                return;
            }
            List<String> oldRsDealerID = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dealer_by_customer_id,
                    new Object[]{customerID}));
            if(selectJXS != null && selectJXS.size() > 0){
                List<String> needDelete = new ArrayList<>();
                for (String oldDealerID : oldRsDealerID){
                    boolean isOldDealerIDInNewDealerSelect = false;
                    for (KeyValueEntity newDealer : selectJXS){
                        if(TextUtils.valueOfNoNull(oldDealerID).equals(newDealer.getKey())){
                            isOldDealerIDInNewDealerSelect = true;
                            break;
                        }
                    }
                    if(!isOldDealerIDInNewDealerSelect){
                        needDelete.add(oldDealerID);
                    }
                }
                // The remark is rebuilt here from the added and deleted dealers only; unchanged
                // dealers are not listed.
                mLogRemarkOfDealer = getString(R.string.log_bind_dealer_edit);
                List<String> needAdd = new ArrayList<>();
                for (KeyValueEntity newDealer : selectJXS){
                    String newDealerID = newDealer.getKey();
                    if(!oldRsDealerID.contains(newDealerID)){
                        needAdd.add(newDealerID);
                        mLogRemarkOfDealer = String.format("%s【%s】\ufe54", mLogRemarkOfDealer, newDealer.getValue());
                    }
                }
                // The deletion header is appended even when nothing is deleted.
                mLogRemarkOfDealer += getString(R.string.log_bind_dealer_del);
                for (String deleteDealerID : needDelete){
                    // Falls back to the dealer ID when no name is found.
                    mLogRemarkOfDealer = String.format("%s【%s】\ufe54", mLogRemarkOfDealer,
                            TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(CustomerEntity.CustomerDao.getCustomerDealerName(deleteDealerID),deleteDealerID));
                    String rsDealerCusId = CustomerEntity.CustomerDao.getRSDealerCustomerID(customerID, deleteDealerID);
                    // A missing relation row is only warned about, and the other deletions
                    // continue.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(rsDealerCusId)){
                        LogEx.w("修改客户", "要删除的经销商居然找不到,无法正常删除RS37的关系数据", "customerId=", customerID, "toDeleteDealId=",deleteDealerID );
                    }else{
                        DBHelper.execSQL(R.string.sql_update_RS37_Dealer_Cus_delete_by_tid, new Object[]{rsDealerCusId});
                        SyncTaskManager.createUploadData(optUserId, "RS37_Dealer_Cus", rsDealerCusId);
                    }
                }
                for (String newDealerID : needAdd){
                    String tid = RandomUtils.getRrandomUUID();
                    DBHelper.execSQL(R.string.sql_Insert_RS37_Dealer_Cus, new Object[]{tid, newDealerID, customerID});
                    SyncTaskManager.createUploadData(optUserId, "RS37_Dealer_Cus", tid);
                }
            }else{
                for (String deleteDealerID : oldRsDealerID){
                    String rsDealerCusId = CustomerEntity.CustomerDao.getRSDealerCustomerID(customerID, deleteDealerID);
                    DBHelper.execSQL(R.string.sql_update_RS37_Dealer_Cus_delete_by_tid, new Object[]{rsDealerCusId});
                    SyncTaskManager.createUploadData(optUserId, "RS37_Dealer_Cus", rsDealerCusId);
                }
            }
        }
    }

    private void saveCustomerGroup(String optUserId, String customerID, CustomerEntity entity, String dataSource){
        // One relation row is inserted for each group type from 01 to 05. A type missing from the
        // map is passed as a null group ID.
        Map<String, String> groupMap = MS08_CustomerGroupEntity.DAO.getCustomerGroupTypeAndIdMap4AddNew(entity, dataSource);
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("01"), dataSource);
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("02"), dataSource);
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("03"), dataSource);
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("04"), dataSource);
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("05"), dataSource);
    }

    private void saveCustomerGroup_insertGroupById (String optUserId, String customerID, String groupTID, String dataSource){
        String tid = RandomUtils.getRrandomUUID();
        DBHelper.execSQL(R.string.sql_InsertDefaultCustomerGroupRs, new Object[]{
                tid,
                customerID,
                groupTID,
                dataSource
        });
        SyncTaskManager.createUploadData(optUserId, "RS09_Customer_CustomerGroup", tid);
    }
}
