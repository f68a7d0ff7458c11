/*
 * Builds and saves operation-log rows for the MS260_OptLog table, and queues each new row for
 * upload. The static save helpers fill every field this class exposes in one pass. They take the
 * person from the last login and both timestamps from VSfaInnerClock, store the row through the
 * nested DAO, then register it with SyncTaskManager by its new TID. OptLogKey and OptType only
 * group the string and integer constants that callers pass in. getFileName is a separate path
 * helper that touches no row state.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * Column values are written with setValue and read with getValueNoNull under the column name, so
 * each getter and setter pair must use the same name string.
 */
public class MS260_OptLogEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS260_OptLog";

    /**
     * The save method always targets TABLE_NAME, so callers never pass a table name themselves.
     */
    public static class DAO extends BaseEntityDao<MS260_OptLogEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public void save(MS260_OptLogEntity item)
        {
            super.save(TABLE_NAME, item);
        }
    }

    public String getIsDelete()
    {
        return this.getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value)
    {
        this.setValue("IsDelete",value);
    }

    public String getLogKey()
    {
        return this.getValueNoNull("LogKey");
    }

    public void setLogKey(String value)
    {
        this.setValue("LogKey",value);
    }

    public String getOptAfter()
    {
        return this.getValueNoNull("OptAfter");
    }

    public void setOptAfter(String value)
    {
        this.setValue("OptAfter",value);
    }

    public String getOptBefore()
    {
        return this.getValueNoNull("OptBefore");
    }

    public void setOptBefore(String value)
    {
        this.setValue("OptBefore",value);
    }

    public String getOptDate()
    {
        return this.getValueNoNull("OptDate");
    }

    public void setOptDate(String value)
    {
        this.setValue("OptDate",value);
    }

    public String getOptDateTime()
    {
        return this.getValueNoNull("OptDateTime");
    }

    public void setOptDateTime(String value)
    {
        this.setValue("OptDateTime",value);
    }

    public String getOptObject()
    {
        return this.getValueNoNull("OptObject");
    }

    public void setOptObject(String value)
    {
        this.setValue("OptObject",value);
    }

    public String getOptObjectName()
    {
        return this.getValueNoNull("OptObjectName");
    }

    public void setOptObjectName(String value)
    {
        this.setValue("OptObjectName",value);
    }

    public String getOptRemark()
    {
        return this.getValueNoNull("OptRemark");
    }

    public void setOptRemark(String value)
    {
        this.setValue("OptRemark",value);
    }

    public String getOptType()
    {
        // Returns the stored text form, for example "1" after setOptType(OptType.Add), not the int
        // that was passed in.
        return this.getValueNoNull("OptType");
    }

    public void setOptType(@OptType int value)
    {
        // The int constant is stored as its decimal text, so OptType.Edit becomes "2".
        this.setValue("OptType",String.valueOf(value));
    }

    public String getPersonID()
    {
        return this.getValueNoNull("PersonID");
    }

    public void setPersonID(String value)
    {
        this.setValue("PersonID",value);
    }

    public String getPersonName()
    {
        return this.getValueNoNull("PersonName");
    }

    public void setPersonName(String value)
    {
        this.setValue("PersonName",value);
    }

    public String getTID()
    {
        return this.getValueNoNull("TID");
    }

    public void setTID(String value)
    {
        this.setValue("TID",value);
    }

    /**
     * SOURCE retention drops this annotation after compilation. Its constants are ordinary String
     * values that callers pass as both log keys and upload types.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OptLogKey {
        String JournalAccount = "JournalAccount";
        String Car = "Car";
        String StockCheck = "StockCheck";
        String RouteCus = "RouteCus";
        String MoveStock = "MoveStock";
        String PurchaseIn = "PurchaseIn";
        String PurchaseOut = "PurchaseOut";
        String LoadVehicle = "LoadVehicle";
        String UnLoadVehicle = "UnLoadVehicle";
        String AssetTransfer = "AssetTransfer";
        String Payment = "Payment";
        String Collection = "Collection";
        String FinanceFee = "FinanceFee";
        String FundAdjustment = "FundAdjustment";
        String Person = "Person";
        String Product = "Product";
        String Material = "Material";
        String ProductGroup = "ProductGroup";
        String Dealer = "Dealer";
        String CustomerSalesAmountImport = "CustomerSalesAmountImport";
        String OtherIn = "OtherIn";
        String OtherOut = "OtherOut";
        String SalesNote = "SalesNote";
        String MS07_Customer = "MS07_Customer";
        String Replace = "Replace";
        String OrderNote = "OrderNote";
        String AIStandard = "AIStandard";
        String SalesAdjust = "SalesAdjust";
        String ProductChange = "ProductChange";
        String DeliveryTask = "DeliveryTask";
        String DeliveryNote = "DeliveryNote";
        String Verification = "Verification";
        String BlockCus = "BlockCus";
        String MS125_AwardCard = "MS125_AwardCard";
    }

    /**
     * Operation kinds stored in the OptType column. The helpers below use Add for the creation log
     * and Edit for both edit overloads.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OptType {
        int Add = 1;
        int Edit = 2;
    }

    /**
     * Records an Add entry with null before and after values. The row gets a fresh random TID,
     * IsDelete "0", the last-logged-in person's ID and name, and the current clock value.
     * uploadType goes only to SyncTaskManager while logKey is stored in the row, so the two may
     * differ.
     */
    public static void saveAddLogAndUpload(@OptLogKey String uploadType, @OptLogKey String logKey,
                                         String optObject, String optObjectName, String optRemark)
    {
        MS260_OptLogEntity entity = new MS260_OptLogEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        // getLastLoginEntity() is called once per person field, so these helpers rely on a login
        // record being available when they run.
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        // The clock is read separately for OptDate and OptDateTime, and both receive the DB-format
        // time string from VSfaInnerClock.
        entity.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setOptType(OptType.Add);
        entity.setOptBefore(null);
        entity.setOptAfter(null);
        entity.setLogKey(logKey);
        entity.setOptObject(optObject);
        entity.setOptObjectName(optObjectName);
        entity.setOptRemark(optRemark);
        // The row is stored before the upload entry that names it by TID is created. The context
        // for the DAO comes from ActivityTracker.requireContext().
        new DAO(ActivityTracker.requireContext()).save(entity);
        SyncTaskManager.createUploadData(uploadType, MS260_OptLogEntity.TABLE_NAME, entity.getTID());
    }

    /**
     * Same steps as saveAddLogAndUpload but with OptType.Edit. Before and after stay null, so only
     * the remark describes what changed.
     */
    public static void saveEditLogAndUpload(@OptLogKey String uploadType, @OptLogKey String logKey,
                                         String optObject, String optObjectName, String optRemark)
    {
        MS260_OptLogEntity entity = new MS260_OptLogEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        entity.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setOptType(OptType.Edit);
        entity.setOptBefore(null);
        entity.setOptAfter(null);
        entity.setLogKey(logKey);
        entity.setOptObject(optObject);
        entity.setOptObjectName(optObjectName);
        entity.setOptRemark(optRemark);
        new DAO(ActivityTracker.requireContext()).save(entity);
        SyncTaskManager.createUploadData(uploadType, MS260_OptLogEntity.TABLE_NAME, entity.getTID());
    }

    /**
     * Edit overload that also records the before and after values. Apart from those two columns,
     * it matches the five-argument overload step for step.
     */
    public static void saveEditLogAndUpload(@OptLogKey String uploadType, @OptLogKey String logKey,
                                         String optObject, String optObjectName, String optBefore, String optAfter,String optRemark)
    {
        MS260_OptLogEntity entity = new MS260_OptLogEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        entity.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setOptType(OptType.Edit);
        entity.setOptBefore(optBefore);
        entity.setOptAfter(optAfter);
        entity.setLogKey(logKey);
        entity.setOptObject(optObject);
        entity.setOptObjectName(optObjectName);
        entity.setOptRemark(optRemark);
        new DAO(ActivityTracker.requireContext()).save(entity);
        SyncTaskManager.createUploadData(uploadType, MS260_OptLogEntity.TABLE_NAME, entity.getTID());
    }

    /**
     * Returns the text after the last forward slash: "img/2/a.jpg" gives "a.jpg", "a.jpg" comes
     * back whole, and "dir/" gives "". Only '/' is treated as a separator, so a
     * backslash-separated path is returned unchanged.
     */
    @NonNull
    public static String getFileName(String path)
    {
        // Input that the helper reports as empty or whitespace-only yields "" before any indexing
        // happens.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(path))
            return "";
        int index = path.lastIndexOf("/");
        if (index == -1)
            return path;
        return path.substring(index + 1);
    }
}
