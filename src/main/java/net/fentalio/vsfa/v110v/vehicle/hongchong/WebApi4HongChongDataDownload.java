/*
 * Downloads the bills of one visit from the server and writes them into the local tables in a
 * single transaction. If the local checks pass, it then opens the work-step screen in
 * HongChongModifyMode for that visit. requestDataOnlineAndAutoStartModifyActivity drives the flow:
 * its before-post-execute callback clears the two static collections and calls
 * onSuccessBeforePostExecute_save2db, which runs the per-table save methods in a fixed order, and
 * its success callback calls startModify. Each header save first marks the local header and its
 * details deleted and renames them by appending '.HongChong.' plus a serial number, then saves the
 * downloaded row. Every saved row's TID and table name, and a per SKU, status and product quantity
 * balance, are kept in static collections that are exposed through public getters.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.sylatia.datasync.DualServerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.exchange_product.MS236_ReplaceEntity;
import net.fentalio.vsfa.v104v.work.exchange_product.TS91_ReplaceInDetailEntity;
import net.fentalio.vsfa.v104v.work.exchange_product.TS92_ReplaceOutDetailEntity;
import net.fentalio.vsfa.v104v.work.make_collections.MS223_FinanceFeeEntity;
import net.fentalio.vsfa.v104v.work.make_collections.MS38_CustomerTradeNoteEntity;
import net.fentalio.vsfa.v104v.work.make_collections.MS99_CustomerBillEntity;
import net.fentalio.vsfa.v104v.work.make_collections.TS90_FinanceFeeDetailEntity;
import net.fentalio.vsfa.v104v.work.return_sales.MS32_SalesReturnEntity;
import net.fentalio.vsfa.v104v.work.return_sales.TS10_SalesReturnDetailEntity;
import net.fentalio.vsfa.v104v.work.sell.MS31_SaleNoteEntity;
import net.fentalio.vsfa.v104v.work.sell.TS09_SaleNoteDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v132v.promotion.h5.TS345_OrderPromotionDetailEntity;

/**
 * All members are static, so the two collections below are shared across the whole process, and
 * each non-empty download replaces their contents.
 */
public class WebApi4HongChongDataDownload {
    /**
     * Log tag passed as the first argument to every LogEx call in this class.
     */
    private static final String TAG = "红冲修改下载数据接口";
    /**
     * One entry per saved row: the key is the saved TID and the value is the table name. Entries
     * follow save order, so a header's TID comes before its details. The list is cleared only when
     * a response with data arrives.
     */
    private static final List<KeyValueEntity> mDownloadedTidAndTableNameList = new ArrayList<>();

    /**
     * Response envelope parsed by AsyncGetInterface4; its Data field holds the ApiResponseData
     * read by the callbacks below.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    /**
     * Data maps a table name such as "MS31_SaleNote" to its rows, each row being a column name to
     * string value map. WorkTemplateId and CustomerId are handed to startModify.
     */
    public static class ApiResponseData {
        public Map<String, List<Map<String, String>>> Data;
        public String WorkTemplateId;
        public String CustomerId;
    }

    /**
     * Returns the live static list itself, so a caller sees it cleared and refilled by the next
     * non-empty download.
     */
    @NonNull
    public static List<KeyValueEntity> getDownloadedTidAndTableNameMap() {
        return mDownloadedTidAndTableNameList;
    }

    /**
     * The outer key is the SKU string joined directly to the sale status, with no separator. The
     * inner map holds a net quantity per product ID. TS10 and TS91 rows add to it and TS09 and
     * TS92 rows subtract. For example, returning 5 of product P and selling 3 leaves P at 2, and
     * selling 2 more brings it to 0, which removes P.
     */
    private static final Map<String, Map<String, Integer>> mSKUStatusAndUPidUseCountMap = new HashMap<>();
    /**
     * A count that parses to 0 returns before any map is created. Otherwise the inner map for
     * sku+saleStatus is created on first use.
     */
    private static void addUseCount(String sku, String saleStatus, String productID, String count) {
        int iCount = Utils.obj2int(count);
        if(iCount == 0) return;
        Map<String, Integer> useCountMap = mSKUStatusAndUPidUseCountMap.get(sku+saleStatus);
        if(useCountMap == null){
            useCountMap = new HashMap<>();
            mSKUStatusAndUPidUseCountMap.put(sku+saleStatus, useCountMap);
        }
        // A product with no entry yet counts as 0, so the first call stores iCount as is.
        useCountMap.put(productID, Utils.obj2int(useCountMap.get(productID), 0) + iCount);
        // Entries that net to zero are dropped, so inner maps hold only non-zero balances. An
        // emptied inner map itself stays in the outer map.
        if(Utils.obj2int(useCountMap.get(productID)) == 0){
            useCountMap.remove(productID);
        }
    }
    /**
     * Mirror of addUseCount. The balance can go negative: selling 3 of a product with no earlier
     * return stores -3.
     */
    private static void subtractUseCount(String sku, String saleStatus, String productID, String count) {
        int iCount = Utils.obj2int(count);
        if(iCount == 0) return;
        Map<String, Integer> useCountMap = mSKUStatusAndUPidUseCountMap.get(sku+saleStatus);
        if(useCountMap == null){
            useCountMap = new HashMap<>();
            mSKUStatusAndUPidUseCountMap.put(sku+saleStatus, useCountMap);
        }
        useCountMap.put(productID, Utils.obj2int(useCountMap.get(productID), 0) - iCount);
        if(Utils.obj2int(useCountMap.get(productID)) == 0){
            useCountMap.remove(productID);
        }
    }
    /**
     * Returns the live static map, not a snapshot, so a caller sees it cleared and refilled by the
     * next non-empty download.
     */
    public static Map<String, Map<String, Integer>> getSKUStatusAndUPidUseCountMap() {
        return mSKUStatusAndUPidUseCountMap;
    }

    @VisibleForTesting
    public static void testByLastVisitCustomer(final AvoidOnActivityResultStarter c, AvoidOnActivityResultListener onSuccessRunnable){
    }
    /**
     * Calls VehicleCall.Bill.GetBillsByVisit with the visit ID and the current "MAIN" sync schema
     * version, and shows a progress dialog with string d1016 while it runs. Saving is done in the
     * before-post-execute callback and opening the screen in the success callback. A failed
     * request only shows the exception message in a message box.
     */
    public static void requestDataOnlineAndAutoStartModifyActivity(final AvoidOnActivityResultStarter starter, String visitID, AvoidOnActivityResultListener onSuccessRunnable){
        // Context taken once here and captured by the error and pre-success lambdas.
        final Context c = starter.getContext();
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("VehicleCall.Bill.GetBillsByVisit")
                .addRequestParams("VisitID", visitID)
                .addRequestParams("SchameVersion", DualServerManager.getCurrentSyncSchemaVersion(VSfaApplication.getInstance(), "MAIN"))
                .setOnError(e -> {
                    MessageUtils.showOkMessageBox(c, "", e.getMessage());
                })
                .setOnSuccessBeforePostExecute(response -> {
                    // A response without table data returns before the clear. The static
                    // collections then keep the previous download's contents and nothing is
                    // written.
                    if(response.Data == null
                        || response.Data.Data == null
                        || response.Data.Data.isEmpty()){return;}

                    // Cleared right before saving so both collections describe only this download.
                    mDownloadedTidAndTableNameList.clear();
                    mSKUStatusAndUPidUseCountMap.clear();
                    onSuccessBeforePostExecute_save2db(c, response.Data.Data);
                })
                .setOnSuccess(response -> {
                    // Same guard as above, so an empty response opens no screen and shows no
                    // message.
                    if(response.Data == null
                        || response.Data.Data == null
                        || response.Data.Data.isEmpty()){return;}

                    // Uses the CustomerId and WorkTemplateId sent by the server, not values looked
                    // up locally.
                    startModify(starter, visitID, response.Data.CustomerId, response.Data.WorkTemplateId, onSuccessRunnable);
                })
                .requestAsyncWithDialog(c, ApiResponse.class, TextUtils.getString(R.string.d1016));
    }
    /**
     * Matches the 8-4-4-4-12 hyphenated layout of letters and digits. convertRow2Entity lowercases
     * any value it matches, so IDs are saved in lowercase and the WHERE clauses and replaceTid
     * comparisons below use the lowercased form.
     */
    private static final Pattern UUIDPattern = Pattern.compile("^[a-zA-Z0-9]{8}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{12}$", Pattern.CASE_INSENSITIVE);
    private static void onSuccessBeforePostExecute_save2db(final Context c, final Map<String, List<Map<String, String>>> destDataMap) throws Exception {
        // elapsedRealtime is monotonic, so the duration logged at the end is not affected by clock
        // changes.
        final long BEGIN_MILLIS = SystemClock.elapsedRealtime();
        // All the table writes run inside this one DBHelper.runInTransaction call. Headers must be
        // saved before their details: each header step renames the existing detail rows by foreign
        // key (SaleNoteID, SalesReturnID, CustomerBillID, FinanceFeeID, ReplaceID). If the
        // downloaded details were saved first, those updates would also mark them deleted and
        // rename them.
        DBHelper.runInTransaction(db -> {
            // One serial number per download, shared by every rename in this transaction, so all
            // backup rows from one run carry the same suffix. For example, TID "abc" becomes
            // "abc.HongChong.<serial>".
            String CurrentProcessId = VSfaConfig.getSerialNumber();

            onSuccessBeforePostExecute_save2db_MS31(CurrentProcessId, c, destDataMap);
            onSuccessBeforePostExecute_save2db_TS09(c, destDataMap);
            onSuccessBeforePostExecute_save2db_TS345(c, destDataMap);
            onSuccessBeforePostExecute_save2db_MS32(CurrentProcessId, c, destDataMap);
            onSuccessBeforePostExecute_save2db_TS10(c, destDataMap);
            // MS99 also backs up MS223 fees and TS90 fee details, matched by customer and visit,
            // so the MS223 and TS90 saves must come after it.
            onSuccessBeforePostExecute_save2db_MS99(CurrentProcessId, c, destDataMap);
            onSuccessBeforePostExecute_save2db_MS38(c, destDataMap);
            onSuccessBeforePostExecute_save2db_MS223(c,destDataMap);
            onSuccessBeforePostExecute_save2db_TS90(c,destDataMap);
            // Only one replace header is saved. Its TID filters the TS91 and TS92 rows, and when
            // no header qualifies both detail saves are skipped entirely.
            String replaceTid = onSuccessBeforePostExecute_save2db_MS236(CurrentProcessId, c, destDataMap);
            if(replaceTid != null) {
                onSuccessBeforePostExecute_save2db_TS91(c, replaceTid, destDataMap);
                onSuccessBeforePostExecute_save2db_TS92(c, replaceTid, destDataMap);
            }
            // bills.size is the number of tables in the response map, not the number of rows.
            LogEx.i(TAG, "CurrentProcessId=", CurrentProcessId, "bills.size=", destDataMap.size(), "总耗时=", SystemClock.elapsedRealtime() - BEGIN_MILLIS);
            // The transaction callback must return a value; its result is not used here.
            return null;
        });
    }
    /**
     * For each header row it converts the row, marks the local header with the same TID and its
     * TS09 details deleted and renames them, then saves the downloaded entity. It records the TID
     * and counts how many rows now carry it.
     */
    private static void onSuccessBeforePostExecute_save2db_MS31(String CurrentProcessId, Context c, Map<String, List<Map<String, String>>> destDataMap) {
        String tableName = "MS31_SaleNote";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_MS31", "数据为空已经忽略保存");
            return;
        }
        BaseEntityDao2<MS31_SaleNoteEntity> dao = new MS31_SaleNoteEntity.DAO(c);
        // The bool column names are looked up once per table, not once per row.
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            MS31_SaleNoteEntity entity = new MS31_SaleNoteEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);
            {
                // After this rename no row keeps the downloaded TID, so the count query after the
                // save finds only the newly saved row.
                int rowCountInt = DBHelper.execSQLByArgs("update MS31_SaleNote\n" +
                        "set IsDelete =1,\n" +
                        "    TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where TID = ?1", entity.getTID());
                LogEx.i(TAG, "save2db_MS31", "MS31_SaleNote", "备份旧数据行数量=", rowCountInt);
            }
            {
                // Renaming SaleNoteID detaches the old details from the reused header TID.
                // Renaming their TID frees those TIDs for downloaded TS09 rows that reuse them.
                int rowCountInt = DBHelper.execSQLByArgs("update TS09_SaleNoteDetail\n" +
                        "set IsDelete =1\n" +
                        "   ,TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "   ,SaleNoteID=SaleNoteID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where SaleNoteID = ?1", entity.getTID());
                LogEx.i(TAG, "save2db_MS31", "TS09_SaleNoteDetail", "备份旧数据行数量=", rowCountInt);
            }
            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            // Adds 1 when the saved row is found by its TID and 0 when it is not.
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        // A shortfall is only logged; the rows already saved stay in the transaction. For example,
        // 3 downloaded rows with 2 found logs the warning.
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_MS31", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_MS31", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }
    /**
     * Detail rows are saved without their own rename step because the MS31 step already moved the
     * old details away by SaleNoteID.
     */
    private static void onSuccessBeforePostExecute_save2db_TS09(Context c, Map<String, List<Map<String, String>>> destDataMap) {
        String tableName = "TS09_SaleNoteDetail";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_TS09", "数据为空已经忽略保存");
            return;
        }
        BaseEntityDao2<TS09_SaleNoteDetailEntity> dao = new TS09_SaleNoteDetailEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            TS09_SaleNoteDetailEntity entity = new TS09_SaleNoteDetailEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);
            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            // Sold quantity is subtracted from the balance of its SKU, stock status and product.
            // The SKU is looked up from the product ID.
            subtractUseCount(ProductSKUEntity.Dao.getSkuByTid(entity.getProductID()), entity.getStockSatus(),
                    entity.getProductID(), entity.getCount());
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_TS09", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_TS09", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }
    /**
     * Rows are saved without the rename step used for header tables; nothing else in this file
     * touches existing TS345 rows.
     */
    private static void onSuccessBeforePostExecute_save2db_TS345(Context c, Map<String, List<Map<String, String>>> destDataMap) {
        String tableName = "TS345_OrderPromotionDetail";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_TS345", "数据为空已经忽略保存");
            return;
        }
        BaseEntityDao2<TS345_OrderPromotionDetailEntity> dao = new TS345_OrderPromotionDetailEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            TS345_OrderPromotionDetailEntity entity = new TS345_OrderPromotionDetailEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);
            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_TS345", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_TS345", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }
    /**
     * Same pattern as the MS31 save, here for MS32 headers and their TS10 details linked by
     * SalesReturnID.
     */
    private static void onSuccessBeforePostExecute_save2db_MS32(String CurrentProcessId, Context c, Map<String, List<Map<String, String>>> destDataMap) {
        String tableName = "MS32_SalesReturn";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_MS32", "数据为空已经忽略保存");
            return;
        }
        MS32_SalesReturnEntity.DAO dao = new MS32_SalesReturnEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            MS32_SalesReturnEntity entity = new MS32_SalesReturnEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);
            {
                int rowCountInt = DBHelper.execSQLByArgs("update MS32_SalesReturn\n" +
                        "set IsDelete =1,\n" +
                        "    TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where TID = ?1", entity.getTID());
                LogEx.i(TAG, "save2db_MS32", "MS32_SalesReturn", "备份旧数据行数量=", rowCountInt);
            }
            {
                // Renames both TID and SalesReturnID, so the old details neither keep their TIDs
                // nor stay attached to the reused header TID.
                int rowCountInt = DBHelper.execSQLByArgs("update TS10_SalesReturnDetail\n" +
                        "set IsDelete =1\n" +
                        "   ,TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "   ,SalesReturnID=SalesReturnID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where SalesReturnID = ?1", entity.getTID());
                LogEx.i(TAG, "save2db_MS32", "TS10_SalesReturnDetail", "备份旧数据行数量=", rowCountInt);
            }
            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_MS32", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_MS32", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }
    /**
     * Details are saved directly, since the MS32 step already renamed the old ones by
     * SalesReturnID.
     */
    private static void onSuccessBeforePostExecute_save2db_TS10(Context c, Map<String, List<Map<String, String>>> destDataMap) {
        String tableName = "TS10_SalesReturnDetail";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_TS10", "数据为空已经忽略保存");
            return;
        }
        TS10_SalesReturnDetailEntity.DAO dao = new TS10_SalesReturnDetailEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            TS10_SalesReturnDetailEntity entity = new TS10_SalesReturnDetailEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);
            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            // Returned quantity (ReturnNum) is added, the opposite sign of TS09 sale lines.
            addUseCount(ProductSKUEntity.Dao.getSkuByTid(entity.getProductID()), entity.getStockSatus(), entity.getProductID(), entity.getReturnNum());
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_TS10", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_TS10", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }
    /**
     * Besides the bill and its MS38 trade notes, it backs up every MS223 fee with the bill's
     * CustomerID and VisitID, together with their TS90 details. If two downloaded bills share a
     * customer and visit, the second pass finds those fees already renamed and updates nothing.
     */
    private static void onSuccessBeforePostExecute_save2db_MS99(String CurrentProcessId, Context c, Map<String, List<Map<String, String>>> destDataMap) {
        String tableName = "MS99_CustomerBill";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_MS99", "数据为空已经忽略保存");
            return;
        }
        MS99_CustomerBillEntity.DAO dao = new MS99_CustomerBillEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            MS99_CustomerBillEntity entity = new MS99_CustomerBillEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);
            {
                int rowCountInt = DBHelper.execSQLByArgs("update MS99_CustomerBill\n" +
                        "set IsDelete =1,\n" +
                        "    TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where TID = ?1", entity.getTID());
                LogEx.i(TAG, "save2db_MS99", "MS99_CustomerBill", "备份旧数据行数量=", rowCountInt);
            }
            {
                // Trade notes are linked to the bill by CustomerBillID, so both that column and
                // their TID receive the suffix.
                int rowCountInt = DBHelper.execSQLByArgs("update MS38_CustomerTradeNote\n" +
                        "set IsDelete =1\n" +
                        "   ,TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "   ,CustomerBillID=CustomerBillID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where CustomerBillID = ?1", entity.getTID());
                LogEx.i(TAG, "save2db_MS99", "MS38_CustomerTradeNote", "备份旧数据行数量=", rowCountInt);
            }
            {
                // Fee detail lines of the fees backed up below are renamed on FinanceFeeID first,
                // so they detach from the reused fee TIDs.
                int rowCountInt = DBHelper.execSQLByArgs("update TS90_FinanceFeeDetail\n" +
                        "set IsDelete =1\n" +
                        "   ,TID=TID || '.HongChong.' || ?3\n" +
                        "   ,FinanceFeeID=FinanceFeeID || '.HongChong.' || ?3\n" +
                        "where FinanceFeeID in (select TID from MS223_FinanceFee\n" +
                        "                       where CustomerID = ?1\n" +
                        "                         and VisitID = ?2);", entity.getCustomerID(), entity.getVisitID(), CurrentProcessId);
                LogEx.i(TAG, "save2db_MS99", "TS90_FinanceFeeDetail", "备份旧数据行数量=", rowCountInt);
            }
            {
                // Must run after the TS90 update: that update finds fees through CustomerID and
                // the original VisitID, which this statement changes. Renaming VisitID also stops
                // these backup fees from matching the visit afterwards.
                int rowCountInt = DBHelper.execSQLByArgs("update MS223_FinanceFee\n" +
                        "set IsDelete =1\n" +
                        "   ,TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "   ,VisitID=VisitID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where CustomerID = ?1\n" +
                        "  and VisitID = ?2;", entity.getCustomerID(), entity.getVisitID());
                LogEx.i(TAG, "save2db_MS99", "MS223_FinanceFee", "备份旧数据行数量=", rowCountInt);
            }
            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_MS99", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_MS99", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }
    /**
     * Notes are saved directly; old notes of the downloaded bills were already renamed during the
     * MS99 step.
     */
    private static void onSuccessBeforePostExecute_save2db_MS38(Context c, Map<String, List<Map<String, String>>> destDataMap) {
        String tableName = "MS38_CustomerTradeNote";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_MS38", "数据为空已经忽略保存");
            return;
        }
        MS38_CustomerTradeNoteEntity.DAO dao = new MS38_CustomerTradeNoteEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            MS38_CustomerTradeNoteEntity entity = new MS38_CustomerTradeNoteEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);
            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_MS38", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_MS38", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }

    /**
     * Fees are saved directly; the MS99 step already renamed the old fees of each bill's customer
     * and visit.
     */
    private static void onSuccessBeforePostExecute_save2db_MS223(Context c, Map<String, List<Map<String, String>>> destDataMap) {
        String tableName = "MS223_FinanceFee";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_MS223", "数据为空已经忽略保存");
            return;
        }
        MS223_FinanceFeeEntity.DAO dao = new MS223_FinanceFeeEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            MS223_FinanceFeeEntity entity = new MS223_FinanceFeeEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);

            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_MS223", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_MS223", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }
    /**
     * Fee details are saved directly after the MS223 save; the MS99 step already renamed the old
     * ones by FinanceFeeID.
     */
    private static void onSuccessBeforePostExecute_save2db_TS90(Context c, Map<String, List<Map<String, String>>> destDataMap) {
        String tableName = "TS90_FinanceFeeDetail";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_Ts90", "数据为空已经忽略保存");
            return;
        }
        TS90_FinanceFeeDetailEntity.DAO dao = new TS90_FinanceFeeDetailEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            TS90_FinanceFeeDetailEntity entity = new TS90_FinanceFeeDetailEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);

            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_Ts90", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_Ts90", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }

    /*
     * @return 经过红冲修改功能处理的第一个未作废换货单据的TID,如果没有则返回Null;
     */
    private static String onSuccessBeforePostExecute_save2db_MS236(String CurrentProcessId, Context c, Map<String, List<Map<String, String>>> destDataMap) {
        // Walks rows in server order. The first row whose status is not "3" is backed up with its
        // TS91 and TS92 details, saved, recorded and returned at once, so later rows are neither
        // saved nor recorded. No success count is kept here.
        String tableName = "MS236_Replace";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_MS236", "数据为空已经忽略保存");
            return null;
        }
        MS236_ReplaceEntity.DAO dao = new MS236_ReplaceEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        for (Map<String, String> row : data) {
            MS236_ReplaceEntity entity = new MS236_ReplaceEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);

            // Skipped rows leave local data untouched and are not recorded.
            if("3".equals(entity.getStatus())) {//状态：3=作废
                continue;
            }

            {
                int rowCountInt = DBHelper.execSQLByArgs("update MS236_Replace\n" +
                        "set IsDelete =1,\n" +
                        "    TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where TID = ?1", entity.getTID());
                LogEx.i(TAG, "save2db_MS236", "MS236_Replace", "备份旧数据行数量=", rowCountInt);
            }
            {
                // Replace-in details are linked by ReplaceID; both that column and TID get the
                // suffix so they detach from the reused header TID.
                int rowCountInt = DBHelper.execSQLByArgs("update TS91_ReplaceInDetail\n" +
                        "set IsDelete =1\n" +
                        "   ,TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "   ,ReplaceID=ReplaceID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where ReplaceID = ?1", entity.getTID());
                LogEx.i(TAG, "save2db_MS236", "TS91_ReplaceInDetail", "备份旧数据行数量=", rowCountInt);
            }
            {
                // Replace-out details get the same double rename as the replace-in details.
                int rowCountInt = DBHelper.execSQLByArgs("update TS92_ReplaceOutDetail\n" +
                        "set IsDelete =1\n" +
                        "   ,TID=TID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "   ,ReplaceID=ReplaceID || '.HongChong.' || '"+CurrentProcessId+"'\n" +
                        "where ReplaceID = ?1", entity.getTID());
                LogEx.i(TAG, "save2db_MS236", "TS92_ReplaceOutDetail", "备份旧数据行数量=", rowCountInt);
            }

            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            return entity.getTID();
        }

        // Reached only when every row has status "3"; the whole response is logged as JSON.
        LogEx.w(TAG, "save2db_MS236", "有数据,却都是作废后的单据???!", JsonUtils.toJson(destDataMap));
        return null;
    }
    /**
     * Only rows whose ReplaceID equals the saved header's TID are kept.
     */
    private static void onSuccessBeforePostExecute_save2db_TS91(Context c, @NonNull String replaceTid, Map<String, List<Map<String, String>>> destDataMap) throws Exception {
        String tableName = "TS91_ReplaceInDetail";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_Ts91", "数据为空已经忽略保存");
            return;
        }
        TS91_ReplaceInDetailEntity.DAO dao = new TS91_ReplaceInDetailEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            TS91_ReplaceInDetailEntity entity = new TS91_ReplaceInDetailEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);
            // Skipped rows are not counted, so the count check below also logs its warning. For
            // example, 4 rows with 1 for another replace gives 3 of 4.
            if(!replaceTid.equals(entity.getReplaceID())) {
                LogEx.w(TAG, "save2db_Ts91", "红冲接口返回了作废单据的明细数据", "TID=", entity.getTID(), entity.getProductName(), "Count=", entity.getCount());
                continue;
            }

            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            // Replace-in quantity is added to the balance, like returns.
            addUseCount(ProductSKUEntity.Dao.getSkuByTid(entity.getProductID()), entity.getStockSatus(),
                    entity.getProductID(), entity.getCount());
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_Ts91", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_Ts91", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }
    /**
     * Same filter as TS91, for replace-out lines.
     */
    private static void onSuccessBeforePostExecute_save2db_TS92(Context c, @NonNull String replaceTid, Map<String, List<Map<String, String>>> destDataMap) throws Exception {
        String tableName = "TS92_ReplaceOutDetail";
        List<Map<String, String>> data = destDataMap.get(tableName);
        if (data == null || data.isEmpty()) {
            LogEx.d(TAG, "save2db_Ts92", "数据为空已经忽略保存");
            return;
        }
        TS92_ReplaceOutDetailEntity.DAO dao = new TS92_ReplaceOutDetailEntity.DAO(c);
        List<String> boolFieldNameListOfTable = getTableFieldNameListOfBool(tableName);

        int successCount = 0;
        for (Map<String, String> row : data) {
            TS92_ReplaceOutDetailEntity entity = new TS92_ReplaceOutDetailEntity();
            onSuccessBeforePostExecute_save2db_convertRow2Entity(boolFieldNameListOfTable, row, entity);
            if(!replaceTid.equals(entity.getReplaceID())) {
                LogEx.w(TAG, "save2db_Ts92", "红冲接口返回了作废单据的明细数据", "TID=", entity.getTID(), entity.getProductName(), "Count=", entity.getCount());
                continue;
            }
            dao.save(entity);
            mDownloadedTidAndTableNameList.add(new KeyValueEntity(entity.getTID(), tableName));
            // Replace-out quantity is subtracted, like sale lines.
            subtractUseCount(ProductSKUEntity.Dao.getSkuByTid(entity.getProductID()), entity.getStockSatus(),
                    entity.getProductID(), entity.getCount());
            successCount+= DBHelper.getIntByArgs("select count(0) from "+tableName+" where TID=?1", entity.getTID());
        }
        if (data.size() != successCount) {
            LogEx.w(TAG, "save2db_Ts92", "居然没有成功保存所有数据?!", "下载数量=",data.size() ,"成功数量=", successCount);
        } else {
            LogEx.i(TAG, "save2db_Ts92", "下载数量=",data.size() ,"成功数量=", successCount);
        }
    }

    /**
     * Reads the table's metadata definitions whose text contains "type":"bool". From each one it
     * takes the text between the first '[' and the last ']' as the column name, so a definition
     * containing "[IsDelete]" yields IsDelete. A table with no bool columns gives an empty list. A
     * definition without ']' makes substring throw StringIndexOutOfBoundsException.
     */
    @NonNull
    private static List<String> getTableFieldNameListOfBool(String tableName) {
        final List<String> boolFieldNameListOfTable = new ArrayList<>();
        // The LIKE filter is done in SQL, so only bool definitions reach the loop; each matching
        // row adds one name.
        final List<String> tableDefinitionList = DBHelper.getStringList(DBHelper.getCursorByArgs("select f_table_definition\n" +//当前表中bool字段的定义集合
                "from t_table_metadata\n" +
                "where f_table_name = ?1\n" +
                "  and f_table_definition like '%\"type\":\"bool\"%';", tableName));
        for (String boolDefineItemText:tableDefinitionList){
            boolDefineItemText = boolDefineItemText.substring(boolDefineItemText.indexOf('[')+1, boolDefineItemText.lastIndexOf(']'));
            boolFieldNameListOfTable.add(boolDefineItemText);
        }
        return boolFieldNameListOfTable;
    }

    /**
     * Copies every non-null value of the row onto the entity by column name. Null values are
     * skipped, leaving the entity's default. UUID-shaped values are lowercased, and this check
     * comes before the bool check. In bool columns "true"/"false" in any case become "1"/"0". For
     * example, {"IsDelete":"True","Count":"5"} sets IsDelete to "1" and Count to "5".
     */
    private static void onSuccessBeforePostExecute_save2db_convertRow2Entity(List<String> boolFieldNameListOfTable, Map<String, String> row, BaseEntity entity) {
        for (Map.Entry<String, String> rowItem : row.entrySet()) {
            if(rowItem.getValue() == null){
                continue;
            }
            if(UUIDPattern.matcher(rowItem.getValue()).matches()) {
                entity.setValue(rowItem.getKey(), rowItem.getValue().toLowerCase());
            }else if(boolFieldNameListOfTable.contains(rowItem.getKey())) {
                if ("false".equalsIgnoreCase(rowItem.getValue())) {
                    entity.setValue(rowItem.getKey(), "0");
                } else if ("true".equalsIgnoreCase(rowItem.getValue())) {
                    entity.setValue(rowItem.getKey(), "1");
                } else {
                    entity.setValue(rowItem.getKey(), rowItem.getValue());
                    // An unrecognised bool value is still stored unchanged; only a warning is
                    // logged.
                    LogEx.w(TAG, "convertRow2Entity", "检测到字段元数据类型为Bool,结果拿到的Value却不是已知的true或者false", rowItem.getKey(), rowItem.getValue());
                }
            }else{
                entity.setValue(rowItem.getKey(), rowItem.getValue());
            }
        }
    }

    /**
     * Checks run in this order, and the first failure shows its message and stops: a customer is
     * being visited (p1174), the vehicle is not out (h1048), the customer is not under the current
     * user (p1040), the customer is not found (p1390), the template is not found (p1391). These
     * checks run after the download was already written, so a failure leaves the saved rows in
     * place.
     */
    private static void startModify(final AvoidOnActivityResultStarter starter, final String visitID, final String customerId, final String WorkTemplateId, AvoidOnActivityResultListener onSuccessRunnable) {
        final Context c = starter.getContext();
        if(VSfaConfig.isHadVisitingCustomer()){
            LogEx.w(TAG, "存在拜访中的门店不能红冲修改");
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1174));
        }else if(MS09_VehicleEntity.DAO.isOutVehicle() == false){
            LogEx.d(TAG, "不出车不允许修改");
            MessageUtils.showErrorMessageBox(c, null, TextUtils.getString(R.string.h1048), false);
        }else if(CustomerEntity.CustomerDao.isBelowCurrentUser(customerId) == false){
            LogEx.w(TAG, "不是自己的店的时候不允许修改", "CustomerId=", customerId);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1040));
        }else {
            final CustomerEntity customerEntity = new CustomerEntity.CustomerDao(c).getCustomerDetail(customerId);
            if(customerEntity == null){
                LogEx.w(TAG, "没有找到此客户相关信息", "CustomerId=", customerId);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1390));
            }else {
                final MS137_WorkTemplateEntity workTemplate = new MS137_WorkTemplateEntity.DAO(c).getByMs137Id(WorkTemplateId);
                if(workTemplate == null){
                    LogEx.w(TAG, "没有找到此工作模版!", "MS137Id=", WorkTemplateId);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1391));
                }else {
                    // The work-step screen opens only from the dialog's success callback; a failed
                    // download is just logged.
                    DownDeliveryDialog dialog = new DownDeliveryDialog(c, new DownDeliveryDialog.OnDownloadListener() {
                        @Override
                        public void onDownloadFaild() {
                            LogEx.w(TAG, "下载配送数据失败", "onDownloadFaild");
                        }

                        @Override
                        public void onDownloadSuccess() {
                            Bundle startExtras = new Bundle();
                            // Extras are read by these literal keys, so a receiving screen must
                            // use the same strings.
                            startExtras.putString("当前工作模版Entity对应的JSON", JsonUtils.toJson(workTemplate));
                            startExtras.putBoolean("HongChongModifyMode", true);
                            startExtras.putString("HongChongModifyModeVisitId", visitID);
                            // The caller's onSuccessRunnable is passed through to the work-step
                            // screen unchanged.
                            WorkStepManagerActivity.start(starter, startExtras, WorkTemplateId, customerEntity, onSuccessRunnable);
                        }
                    });
                    dialog.show();
                }
            }
        }
    }
}
