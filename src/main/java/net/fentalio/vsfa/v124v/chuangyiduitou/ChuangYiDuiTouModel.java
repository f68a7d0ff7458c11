/*
 * Holds the choices for one fee-agreement form and writes them to the local database as a header
 * row and one picture row per photo. The caller must run initModelAsync first, which loads the
 * four lookup lists the screen offers. The screen then fills the model through the setters, with
 * the customer set before getDealerList is used. check validates the fields in a fixed order and
 * returns the first failing prompt, or null when all pass. save2db then saves everything in one
 * transaction, registers every row and photo file for upload under a shared batch id, and starts
 * the upload services.
 */
package net.fentalio.vsfa.v124v.chuangyiduitou;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

class ChuangYiDuiTouModel implements IBaseModel
{
    /**
     * The address and level lists are filled only by initModelAsync and stay null before it runs;
     * mDealerList is a cache that getDealerList fills on first use.
     */
    private List<KeyValueEntity> mCustomerAddressList, mDuiTouAddressList, mCustomerLevelList, mDuiTouLevelList, mDealerList;
    private CustomerEntity mSelectedCustomer;
    /**
     * Each selection is one option from the matching list; at save time its key is stored as the
     * choice and its value as the score.
     */
    private KeyValueEntity mSelectedCustomerAddress, mSelectedDuiTouAddress, mSelectedCustomerLevel, mSelectedDuiTouLevel, mSelectedDealer;
    /**
     * Dates are kept as yyyy-MM-dd text and are converted to the database format only when saving.
     */
    private String mStartDate, mEndDate, mRemark;
    private BigDecimal mFeeAmount;
    /**
     * The four photo lists have no default value, so each must be set through its setter before
     * check or save iterates it.
     */
    private List<PhotoPanelEntity> mCustomerLevelPhotoList, mCustomerEnvironmentPhotoList, mDuiTouPhotoList, mFeePhotoList;

    /**
     * The first unmet condition in this order decides which message is returned, so moving a check
     * changes which prompt the user sees first.
     */
    public String check()
    {
        if (getSelectedCustomer() == null)
        {
            return "请选择门店";
        }
        if (getSelectedDealer() == null)
        {
            return "请选择经销商";
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getStartDate()))
        {
            return "请选择开始日期";
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getEndDate()))
        {
            return "请选择结束日期";
        }
        if (getSelectedCustomerAddress() == null)
        {
            return "请选择门店位置";
        }
        if (getSelectedCustomerLevel() == null)
        {
            return "请选择门店规模";
        }
        // The photo lists are dereferenced here, so they must already be set; a null list throws
        // instead of returning a message.
        if (getCustomerLevelPhotoList().isEmpty())
        {
            return "请拍摄门店规模照片";
        }
        if (getCustomerEnvironmentPhotoList().isEmpty())
        {
            return "请拍摄门店环境照片";
        }
        if (getSelectedDuiTouAddress() == null)
        {
            return "请选择堆头位置";
        }
        if (getSelectedDuiTouLevel() == null)
        {
            return "请选择堆头规模";
        }
        if (getDuiTouPhotoList().isEmpty())
        {
            return "请拍摄堆头照片";
        }
        // A remark made only of whitespace counts as missing.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getRemark()))
        {
            return "请输入创意阐述";
        }
        return null;
    }

    public List<KeyValueEntity> getCustomerAddressList()
    {
        return mCustomerAddressList;
    }

    /**
     * The private photo getters feed check and the picture-saving loops.
     */
    @NonNull
    private List<PhotoPanelEntity> getCustomerEnvironmentPhotoList()
    {
        return mCustomerEnvironmentPhotoList;
    }

    public void setCustomerEnvironmentPhotoList(List<PhotoPanelEntity> customerEnvironmentPhotoList)
    {
        mCustomerEnvironmentPhotoList = customerEnvironmentPhotoList;
    }

    public List<KeyValueEntity> getCustomerLevelList()
    {
        return mCustomerLevelList;
    }

    @NonNull
    private List<PhotoPanelEntity> getCustomerLevelPhotoList()
    {
        return mCustomerLevelPhotoList;
    }

    public void setCustomerLevelPhotoList(List<PhotoPanelEntity> customerLevelPhotoList)
    {
        mCustomerLevelPhotoList = customerLevelPhotoList;
    }

    /**
     * Reads a date-only text and rewrites it with time and millisecond fields added, in the format
     * the stored rows use; text that does not match yyyy-MM-dd throws a ParseException, which
     * aborts the save.
     */
    private String getDBDate(String dateText) throws ParseException
    {
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", DateTimeUtils.parse("yyyy-MM-dd", dateText));
    }

    /**
     * Cached on the first call from the selected customer, which must already be set.
     * setSelectedCustomer clears the cache, so a later change of customer reads its own dealers.
     */
    @NonNull
    protected List<KeyValueEntity> getDealerList()
    {
        if (mDealerList == null)
        {
            mDealerList = getSelectedCustomer().getDealerIdAndNameList();
        }
        return mDealerList;
    }

    public List<KeyValueEntity> getDuiTouAddressList()
    {
        return mDuiTouAddressList;
    }

    public List<KeyValueEntity> getDuiTouLevelList()
    {
        return mDuiTouLevelList;
    }

    @NonNull
    private List<PhotoPanelEntity> getDuiTouPhotoList()
    {
        return mDuiTouPhotoList;
    }

    public void setDuiTouPhotoList(List<PhotoPanelEntity> duiTouPhotoList)
    {
        mDuiTouPhotoList = duiTouPhotoList;
    }

    public String getEndDate()
    {
        return mEndDate;
    }

    public void setEndDate(String endDate)
    {
        mEndDate = endDate;
    }

    public BigDecimal getFeeAmount()
    {
        return mFeeAmount;
    }

    public void setFeeAmount(BigDecimal feeAmount)
    {
        mFeeAmount = feeAmount;
    }

    @NonNull
    private List<PhotoPanelEntity> getFeePhotoList()
    {
        return mFeePhotoList;
    }

    public void setFeePhotoList(List<PhotoPanelEntity> feePhotoList)
    {
        mFeePhotoList = feePhotoList;
    }

    public String getRemark()
    {
        return mRemark;
    }

    public void setRemark(String remark)
    {
        mRemark = remark;
    }

    public CustomerEntity getSelectedCustomer()
    {
        return mSelectedCustomer;
    }

    /**
     * The dealer selection is left unchanged here; only the cached dealer list is reset.
     */
    public void setSelectedCustomer(CustomerEntity selectedCustomer)
    {
        mSelectedCustomer = selectedCustomer;
        mDealerList = null;
    }

    public KeyValueEntity getSelectedCustomerAddress()
    {
        return mSelectedCustomerAddress;
    }

    public void setSelectedCustomerAddress(KeyValueEntity selectedCustomerAddress)
    {
        mSelectedCustomerAddress = selectedCustomerAddress;
    }

    public KeyValueEntity getSelectedCustomerLevel()
    {
        return mSelectedCustomerLevel;
    }

    public void setSelectedCustomerLevel(KeyValueEntity selectedCustomerLevel)
    {
        mSelectedCustomerLevel = selectedCustomerLevel;
    }

    public KeyValueEntity getSelectedDealer()
    {
        return mSelectedDealer;
    }

    public void setSelectedDealer(KeyValueEntity selectedDealer)
    {
        mSelectedDealer = selectedDealer;
    }

    public KeyValueEntity getSelectedDuiTouAddress()
    {
        return mSelectedDuiTouAddress;
    }

    public void setSelectedDuiTouAddress(KeyValueEntity selectedDuiTouAddress)
    {
        mSelectedDuiTouAddress = selectedDuiTouAddress;
    }

    public KeyValueEntity getSelectedDuiTouLevel()
    {
        return mSelectedDuiTouLevel;
    }

    public void setSelectedDuiTouLevel(KeyValueEntity selectedDuiTouLevel)
    {
        mSelectedDuiTouLevel = selectedDuiTouLevel;
    }

    public String getStartDate()
    {
        return mStartDate;
    }

    public void setStartDate(String startDate)
    {
        mStartDate = startDate;
    }

    /**
     * Nothing is written to the bundle, so the form state lives only in this instance.
     */
    @Override
    public void onSaveInstanceState(@Nullable Bundle in)
    {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState)
    {

    }

    /**
     * Each list is read by a fixed attribute code, one per selection field; the extras are not
     * read.
     */
    @Override
    public void initModelAsync(@NonNull Bundle extras) throws Exception
    {
        mCustomerAddressList = MS344_IdeaFeeAttrEntity.DAO.getListByCode("CusWZ");
        mCustomerLevelList = MS344_IdeaFeeAttrEntity.DAO.getListByCode("CusGM");
        mDuiTouAddressList = MS344_IdeaFeeAttrEntity.DAO.getListByCode("FeeItemWZ");
        mDuiTouLevelList = MS344_IdeaFeeAttrEntity.DAO.getListByCode("FeeItemGM");
    }

    /**
     * Both callbacks run on the calling thread after the transaction ends; any exception from
     * building or saving the rows reaches onError, and onSuccess is not called.
     */
    public void save2db(final Runnable onSuccess, final Runnable1<Exception> onError)
    {
        try
        {
            // 保存信息
            DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Object, Object>()
            {
                @Nullable
                @Override
                public Object runInTransaction(Object... param) throws Exception
                {
                    // This batch id is shared by every upload record and by both service starts,
                    // and it differs from the TID of each saved row.
                    String tid = RandomUtils.getRrandomUUID();
                    // MS343
                    MS343_IdeaFeeEntity ms343 = save2db_Ms343(tid);
                    // TS152List
                    save2db_Ts152List(tid, ms343);
                    // 上传
                    SyncService.startUploadDataService(VSfaApplication.getInstance(), "FeeAgreement", tid);
                    SyncService.startUploadImageService(VSfaApplication.getInstance(), "FeeAgreementPhoto", tid);

                    return null;
                }
            });
            // Reached only when the whole transaction body finished without throwing.
            onSuccess.run();
        } catch (Exception e)
        {
            onError.run(e);
        }
    }

    /**
     * Builds the header row under a fresh TID of its own, fills the audit and unused score columns
     * with null, and registers the row for upload under the batch id. Every selection it reads
     * must be non-null, which check guarantees for all of them except the fee amount.
     */
    private MS343_IdeaFeeEntity save2db_Ms343(String tid) throws ParseException
    {
        MS343_IdeaFeeEntity entity = new MS343_IdeaFeeEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setCustomerID(getSelectedCustomer().getTID());
        entity.setDealerID(getSelectedDealer().getKey());
        // The form number comes from the app's serial-number source instead of being a random id.
        entity.setFeeNumber(VSfaConfig.getSerialNumber());
        entity.setFeeStatus("01");
        entity.setSingDate(VSfaInnerClock.getCurrentDateTime4DB());
        // A date that fails to parse throws here, before the row is saved.
        entity.setStartDate(getDBDate(getStartDate()));
        entity.setEndDate(getDBDate(getEndDate()));
        entity.setFactEndDate(null);
        entity.setCusWZ(getSelectedCustomerAddress().getKey());
        entity.setCusWZScore(getSelectedCustomerAddress().getValue());
        entity.setCusGM(getSelectedCustomerLevel().getKey());
        entity.setCusGMScore(getSelectedCustomerLevel().getValue());
        entity.setCusXX(null);
        entity.setCusXXScore(null);
        entity.setFeeItemWZ(getSelectedDuiTouAddress().getKey());
        entity.setFeeItemWZScore(getSelectedDuiTouAddress().getValue());
        entity.setFeeItemGM(getSelectedDuiTouLevel().getKey());
        entity.setFeeItemGMScore(getSelectedDuiTouLevel().getValue());
        entity.setFeeItemCY(null);
        entity.setFeeItemCYScore(null);
        entity.setTotalScore(null);
        // The fee amount is converted to text by NumberUtils.getPrice before it is stored.
        entity.setFeeAmount(NumberUtils.getPrice(getFeeAmount()));
        entity.setFeeRemark(getRemark());
        entity.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        entity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setAuditPersonID(null);
        entity.setAuditPersonName(null);
        entity.setAuditDateTime(null);
        entity.setAuditRemark(null);
        new MS343_IdeaFeeEntity.DAO(VSfaApplication.getInstance()).save(entity);
        // Registers this row under the batch id using the header's own TID, which is also what the
        // picture rows store as IdeaFeeID.
        SyncTaskManager.createUploadData(tid, MS343_IdeaFeeEntity.TABLE_NAME, entity.getTID());
        return entity;
    }

    /**
     * The sequence runs across all four lists without restarting. For example, 2 level photos, 1
     * environment photo, 3 photos of the display and no fee photos give sequences 1 and 2 with
     * type 01, 3 with type 02, and 4 to 6 with type 03.
     */
    private void save2db_Ts152List(String tid, MS343_IdeaFeeEntity ms343) throws Exception
    {
        TS152_IdeaFeePicEntity.DAO ts152List = new TS152_IdeaFeePicEntity.DAO(VSfaApplication.getInstance());
        int i = 1;
        for (PhotoPanelEntity entity : getCustomerLevelPhotoList())
        {
            save2db_Ts152List_save(tid, ms343, ts152List, i++, entity, "01");
        }
        for (PhotoPanelEntity entity : getCustomerEnvironmentPhotoList())
        {
            save2db_Ts152List_save(tid, ms343, ts152List, i++, entity, "02");
        }
        for (PhotoPanelEntity entity : getDuiTouPhotoList())
        {
            save2db_Ts152List_save(tid, ms343, ts152List, i++, entity, "03");
        }
        for (PhotoPanelEntity entity : getFeePhotoList())
        {
            save2db_Ts152List_save(tid, ms343, ts152List, i++, entity, "04");
        }
    }

    /**
     * Each picture row points back to the header through the header's TID. Both the row and the
     * photo file at its stored path are registered under the batch id, so the data upload and the
     * image upload can find them.
     */
    private void save2db_Ts152List_save(String tid, MS343_IdeaFeeEntity ms343, TS152_IdeaFeePicEntity.DAO ts152List, int i, PhotoPanelEntity photo, String photoType) throws Exception
    {
        TS152_IdeaFeePicEntity item = new TS152_IdeaFeePicEntity();
        item.setTID(RandomUtils.getRrandomUUID());
        item.setIdeaFeeID(ms343.getTID());
        item.setIsDelete("0");
        item.setPhotoURL(photo.getOriginalPath4save());
        // The sequence number is stored as decimal text.
        item.setSequence(i + "");
        item.setPhotoType(photoType);
        ts152List.save(item);
        SyncTaskManager.createUploadData(tid, "TS152_IdeaFeePic", item.getTID());
        SyncTaskManager.createUploadImage(tid, item.getPhotoURL());
    }
}
