/*
 * Keeps per-type histories of printed receipt templates as JSON in three private SharedPreferences
 * files, keyed by invoice number. It also counts and records print events in the
 * MS191_PrintDriveLog table and queues each new log row for upload. init must run before any
 * preferences accessor or savePrintLog, because they all use the stored application context. Each
 * preferences handle is opened on first use and cached in a static field for later calls.
 */
package net.fentalio.vsfa.v007v.print;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.BtConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS191_PrintDriveLogEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class VSfaPrintRecord {
    //SharedPreferences分为几种
    private static final String GIVE_RETURN_DETAIL_RECORD = "GiveReturnDetailPrintRecord";//补售退货上次打印的数据
    private static final String APPLY_FOR_BILL_DETAIL_PRINT_RECORD = "ApplyForBillDetailPrintRecord";//开票单据上次打印的数据
    private static final String MAKE_COLLECTIONS_RECORD = "MakeCollectionsPrintRecord";// 交款上次打印的数据

    /**
     * Set only by init; the lazy accessors and savePrintLog dereference it, so calling them first
     * fails.
     */
    private static Application mContext;
    private VSfaPrintRecord(){}

    private static SharedPreferences mGiveReturnDetailPreferences;
    private static SharedPreferences mApplyForBillDetailPreferences;
    private static SharedPreferences mMakeCollectionsPreferences;

    public static void init(Application context)
    {
        mContext = context;
    }

    /**
     * 添加退货打印记录
     */
    public static void addGiveReturnDetailPrintRecord(ApplyForBillDetailPrintTemplate applyForBillDetail){
        // The invoice number is the key, so printing the same invoice again overwrites its earlier
        // entry; commit writes synchronously before returning.
        getGiveReturnDetailPreferences()
                .edit()
                .putString(applyForBillDetail.getInvoiceNumber(), JsonUtils.toJson(applyForBillDetail))
                .commit();
    }

    /**
     * 获取退货打印记录
     */
    public static List<ApplyForBillDetailPrintTemplate> getAllGiveReturnDetailPrintRecord(){
        List<ApplyForBillDetailPrintTemplate> retArray = new ArrayList<>();
        Map<String, ?> all = getGiveReturnDetailPreferences().getAll();
        // Each value is cast to String because the add methods only ever store JSON strings.
        // getAll makes no ordering promise, so inserting at index 0 reverses the iteration order
        // but does not guarantee newest-first.
        for (String key : all.keySet()) {
            ApplyForBillDetailPrintTemplate item = JsonUtils.fromJson((String) all.get(key), ApplyForBillDetailPrintTemplate.class);
            retArray.add(0, item);
        }
        return retArray;
    }

    /**
     * 获取退货打印记录
     */
    public static SharedPreferences getGiveReturnDetailPreferences() {
        // The handle is opened once and reused; a null mContext here means init was never called.
        if(mGiveReturnDetailPreferences == null)
        {
            mGiveReturnDetailPreferences = mContext.getSharedPreferences(GIVE_RETURN_DETAIL_RECORD, Context.MODE_PRIVATE);
        }
        return mGiveReturnDetailPreferences;
    }

    /**
     * 添加信用进货打印记录
     */
    public static void addApplyForBillDetailPrintRecord(ApplyForBillDetailPrintTemplate applyForBillDetail){
        // Same keying and overwrite rule as the return-goods history, but stored in a separate
        // preferences file.
        getApplyForBillDetailPreferences()
                .edit()
                .putString(applyForBillDetail.getInvoiceNumber(), JsonUtils.toJson(applyForBillDetail))
                .commit();
    }

    /**
     * 获取信用进货打印记录
     */
    public static List<ApplyForBillDetailPrintTemplate> getAllApplyForBillDetailPrintRecord(){
        List<ApplyForBillDetailPrintTemplate> retArray = new ArrayList<>();
        Map<String, ?> all = getApplyForBillDetailPreferences().getAll();
        for (String key : all.keySet()) {
            ApplyForBillDetailPrintTemplate item = JsonUtils.fromJson((String) all.get(key), ApplyForBillDetailPrintTemplate.class);
            retArray.add(0, item);
        }
        return retArray;
    }

    /**
     * 获取信用进货打印记录
     */
    public static SharedPreferences getApplyForBillDetailPreferences() {
        if(mApplyForBillDetailPreferences == null)
        {
            mApplyForBillDetailPreferences = mContext.getSharedPreferences(APPLY_FOR_BILL_DETAIL_PRINT_RECORD, Context.MODE_PRIVATE);
        }
        return mApplyForBillDetailPreferences;
    }

    /**
     * 添加抄表或交款打印记录
     */
    public static void addMakeCollectionsPrintRecord(MakeCollectionsPrintTemplate makeCollections){
        // Stored under the invoice number in its own preferences file, so a repeat invoice
        // replaces its earlier record.
        getMakeCollectionsPreferences()
                .edit()
                .putString(makeCollections.getInvoiceNumber(), JsonUtils.toJson(makeCollections))
                .commit();
    }

    /**
     * 获取抄表或交款打印记录
     */
    public static List<MakeCollectionsPrintTemplate> getAllMakeCollectionsPrintRecord(){
        List<MakeCollectionsPrintTemplate> retArray = new ArrayList<>();
        Map<String, ?> all = getMakeCollectionsPreferences().getAll();
        for (String key : all.keySet()) {
            MakeCollectionsPrintTemplate item = JsonUtils.fromJson((String) all.get(key), MakeCollectionsPrintTemplate.class);
            retArray.add(0, item);
        }
        return retArray;
    }

    /**
     * 获取抄表或交款打印记录
     */
    public static SharedPreferences getMakeCollectionsPreferences() {
        if(mMakeCollectionsPreferences == null)
        {
            mMakeCollectionsPreferences = mContext.getSharedPreferences(MAKE_COLLECTIONS_RECORD, Context.MODE_PRIVATE);
        }
        return mMakeCollectionsPreferences;
    }

    public static int getPrintCount(String printID) {
        // Counts log rows with this PrintID; a result that cannot be converted yields 0.
        return Utils.obj2int(DBHelper.getStringByArgs("SELECT COUNT(0) FROM MS191_PrintDriveLog WHERE PrintID=?1", new String[]{printID}), 0);
    }

    /**
     * 保存一条打印日志并上传
     * @param printID 打印ID
     * @param printInfo 打印信息
     * @param image2print 是否为打印到图片模式
     */
    public static void savePrintLog(String phoneNumber, String printID, String printInfo, boolean image2print){
        // In this mode no log row is written and nothing is uploaded.
        if(VSfaConfig.isTheFangXiaoMode()){
            return;
        }
        // One UUID serves as the row's TID and as the key passed to the upload queue and the
        // upload service.
        String tid = RandomUtils.getRrandomUUID();

        MS191_PrintDriveLogEntity entity = new MS191_PrintDriveLogEntity();
        entity.setValue("TID", tid);
        entity.setValue("IsDelete", "0");
        entity.setValue("PrintDateTime", VSfaInnerClock.getCurrentDateTime4DB());
        entity.setValue("PersonID", TextUtils.valueOfNoNull(VSfaConfig.getLastLoginEntity().getPersonID()));
        entity.setValue("PersonName", TextUtils.valueOfNoNull(VSfaConfig.getLastLoginEntity().getPersonName()));
        entity.setValue("AccountID", TextUtils.valueOfNoNull(VSfaConfig.getLastLoginEntity().getAccountID()));
        entity.setValue("AccountName", TextUtils.valueOfNoNull(VSfaConfig.getLastUserName()));
        entity.setValue("PhoneNumber", TextUtils.valueOfNoNull(phoneNumber));
        entity.setValue("PhoneModel", TextUtils.valueOfNoNull(Utils.getPhoneModel()));
        entity.setValue("PhoneSystemVersion", TextUtils.valueOfNoNull(Utils.getPhoneSystemVersion()));
        entity.setValue("AppPlatformKey", "01");
        // In image mode there is no physical printer, so the drive ID is null; otherwise the drive
        // TID is looked up by the Bluetooth config name.
        entity.setValue("PrintDriveID", image2print?null:DBHelper.getString(R.string.sql_get_print_drive_tid, new Object[]{new BtConfig().getName()}));
        entity.setValue("PrintDriveName", image2print?"Print2ImageMode":TextUtils.valueOfNoNull(new BtConfig().getName()));
        entity.setValue("PrintID", printID);
        entity.setValue("PrintInfo", printInfo);
        new MS191_PrintDriveLogEntity.Dao(mContext).save(entity);

        // The upload task is queued before the service is started so the service can find it.
        SyncTaskManager.createUploadData(mContext, tid, "MS191_PrintDriveLog", entity.getTID());
        SyncService.startUploadDataService(mContext, "PrintDriveLog", tid);
    }
}
