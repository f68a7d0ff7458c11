/*
 * Repairs product numbers in the local product tables on a background thread and logs diagnostic
 * snapshots around the repair. tryFixAsync checks a disable switch twice, first through the server
 * config and then in the local CM01_LesseeCM row. It then asks isHadFixed whether the newest sync
 * timestamp of MS06_Product or MS432_AIOCRItemMap has changed. On a change it rewrites
 * package-level product numbers in MS06_Product and copies them into MS432_AIOCRItemMap inside one
 * transaction. The three query methods build JSON strings of duplicate rows, which are used only
 * in the logs.
 */
package net.fentalio.vsfa.v002v.entity;

import android.os.SystemClock;
import android.text.TextUtils;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class ProductNumberFixer {
    public static final String LAST_FIXED_TIME = "ProductNumberFixer";
    public static String getErrorInfoOfMs06(){
        // Groups non-deleted products by SKU and product number and keeps only groups with more
        // than one row. Each result is one string such as 'P1;A100;Count=2;PackageLevel=1,2', with
        // a NULL product number shown as 'NULL'.
        return JsonUtils.toJson(DBHelper.getRowListByArgs(DBHelper.getCursor("select distinct SKU || ';' || ifnull(ProductNumber, 'NULL') || ';Count=' || count(0) || ';PackageLevel=' ||\n" +
                "                group_concat(distinct PackageLevel) AS ErrorInfo\n" +
                "from MS06_Product\n" +
                "where IsDelete = 0\n" +
                "group by SKU, ProductNumber\n" +
                "having count(0) > 1;\n")));
    }
    public static String getErrorInfoOfMs432(){
        // Lists each product number in MS432_AIOCRItemMap that maps to more than one ElementID,
        // with the distinct names from each source and the ids. The nested select collects the
        // MS06_Product tid for each ElementID, so an ElementID missing from the product table adds
        // nothing to that column.
        return JsonUtils.toJson(DBHelper.getRowListByArgs(DBHelper.getCursor(
                "select ProductNumber                                                      编码,\n" +
                "       count(0)                                                           重复数量,\n" +
                "       group_concat(distinct AiOcrItemName)                               AI,\n" +
                "       group_concat(distinct CPRItemName)                                 CprName,\n" +
                "       group_concat(distinct ElementName)                                 名称,\n" +
                "       group_concat((select tid from MS06_Product where tid = ElementID)) 产品表信息,\n" +
                "       group_concat(distinct ElementID)                                   ElementIDs\n" +
                "from MS432_AIOCRItemMap\n" +
                "group by ProductNumber\n" +
                "having max(ElementID) != min(ElementID);"
        )));
    }
    public static String getSameItemsDetail(){
        // Returns one flat JSON list of 'key=count' strings: first each product number used by
        // more than one mapping row, then each ElementID used by more than one row. Comparing the
        // list taken before and after the repair shows whether duplicates went away.
        return JsonUtils.toJson(DBHelper.getStringList(DBHelper.getCursor("select ifnull(ProductNumber, 'NULL') || '=' || count(0)\n" +
                "from MS432_AIOCRItemMap\n" +
                "group by ProductNumber\n" +
                "having count(0) > 1\n" +
                "union all\n" +
                "select ElementID || '=' || count(0)\n" +
                "from MS432_AIOCRItemMap\n" +
                "group by ElementID\n" +
                "having count(0) > 1;")));
    }
    //用MS06_Product/MS432_AIOCRItemMap最后的同步时间戳作为判断是否需要重新修复的依据
    public static boolean isHadFixed(){
        // Takes the newest sync time across both tables, so a sync of either table counts as a
        // change.
        String timeStampFromTable = DBHelper.getString("select f_last_sync_time\n" +
                "from t_sync_table_time\n" +
                "where f_table_name in ('MS06_Product','MS432_AIOCRItemMap')\n" +
                "order by f_last_sync_time desc\n" +
                "limit 1;");
        String timeStamp = VSfaConfig.getStaticSharedPreferences().getString(LAST_FIXED_TIME, null);
        // The new timestamp is stored before any repair runs, so later calls return true until a
        // sync changes the stamp again. Example: the table gives '1700' and the cache holds
        // '1600', so the cache becomes '1700' and the method returns false. With no sync row and
        // no cached value, both sides are null and TextUtils.equals returns true.
        if(!TextUtils.equals(timeStampFromTable,timeStamp)) {
            VSfaConfig.getStaticSharedPreferences().edit().putString(LAST_FIXED_TIME,timeStampFromTable).apply();
            LogEx.i(LAST_FIXED_TIME,"检测到变更","current=",timeStampFromTable,"last=",timeStamp);
            return false;
        }else{
            return true;
        }
    }
    public static void tryFixAsync(){
        //可以在LesseeCM中设置DisableProductNumberFixer来屏蔽
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableProductNumberFixer",BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao||BuildConfig.IS_DEV_FOR_LH)){
            return;
        }
        new Thread(){
            @Override
            public void run() {
                try{
                    //再次检查本地CM01_LesseeCM表中的屏蔽开关
                    if(Utils.obj2int(DBHelper.getString("select LesseeCMValue from CM01_LesseeCM where LesseeCMKey='DisableProductNumberFixer'"), (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao||BuildConfig.IS_DEV_FOR_LH)?1:0)==1){
                        return;
                    }
                    // Start time for the cost figures. It is taken before isHadFixed and the
                    // 'before' snapshot, so tickOfMS06 also includes those queries.
                    long tick = SystemClock.elapsedRealtime();
                    if(!isHadFixed()){
                        // The snapshot is taken outside the transaction so the warning log can
                        // compare duplicates before and after the repair.
                        String sameItemsDetailBeforFix = getSameItemsDetail();
                        DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                            @Override
                            public void runInTransaction() {
                                // Targets each non-deleted package row (TID differs from SKU)
                                // whose product number still equals the number of its non-deleted
                                // SKU row, and appends the row's PackageLevel. Example: SKU row P1
                                // has 'A100' and its case row with PackageLevel 2 also has 'A100',
                                // so the case row becomes 'A1002'. Rows whose SKU row has a null
                                // or empty number are left alone. A row that was already changed
                                // no longer matches, so a rerun changes nothing more.
                                int updatedRowsOfMs06 = DBHelper.execSQL("UPDATE MS06_Product\n" +
                                        "SET ProductNumber = (SELECT SKU_P.ProductNumber || MS06_Product.PackageLevel\n" +
                                        "                     FROM MS06_Product SKU_P\n" +
                                        "                     WHERE SKU_P.IsDelete = 0\n" +
                                        "                       AND SKU_P.TID = MS06_Product.SKU\n" +
                                        "                       AND SKU_P.ProductNumber IS NOT NULL\n" +
                                        "                       AND SKU_P.ProductNumber != '')" +
                                        "WHERE IsDelete = 0\n" +
                                        "  AND TID != SKU\n" +
                                        "  AND ProductNumber = (SELECT SKU_P.ProductNumber\n" +
                                        "                        FROM MS06_Product SKU_P\n" +
                                        "                        WHERE SKU_P.IsDelete = 0\n" +
                                        "                          AND SKU_P.TID = MS06_Product.SKU\n" +
                                        "                          AND SKU_P.ProductNumber IS NOT NULL\n" +
                                        "                          AND SKU_P.ProductNumber != '');");
                                long tickOfMS06 = SystemClock.elapsedRealtime() - tick;
                                // Runs after the MS06 update so that mapping rows pick up the new
                                // numbers. It copies the number of the product whose TID equals
                                // the ElementID wherever the two numbers differ. Because != is not
                                // true when either side is NULL, rows with a NULL number on either
                                // side are not touched.
                                int updatedRowsOfMs432 = DBHelper.execSQL("UPDATE MS432_AIOCRItemMap\n" +
                                        "SET ProductNumber = (SELECT P.ProductNumber\n" +
                                        "                     FROM MS06_Product P\n" +
                                        "                     WHERE P.TID = MS432_AIOCRItemMap.ElementID)\n" +
                                        "WHERE IsDelete = 0\n" +
                                        "  AND EXISTS(\n" +
                                        "        SELECT 1\n" +
                                        "        FROM MS06_Product P\n" +
                                        "        WHERE P.TID = MS432_AIOCRItemMap.ElementID\n" +
                                        "          AND P.ProductNumber != MS432_AIOCRItemMap.ProductNumber\n" +
                                        "    );");
                                // Time of the MS432 update alone, found by subtracting both the
                                // start and the MS06 share.
                                long tickOfMS432 = SystemClock.elapsedRealtime() - tick-tickOfMS06;
                                // The three extra diagnostic queries run only when both updates
                                // changed rows; otherwise only the counts and times are logged.
                                if(updatedRowsOfMs06!=0&&updatedRowsOfMs432!=0) {
                                    LogEx.w(LAST_FIXED_TIME, "修复MS06的产品编码大包装编码数量=", updatedRowsOfMs06, "耗时=", tickOfMS06
                                            , "同步MS06的产品编码到MS432的数量=", updatedRowsOfMs432, "耗时=", tickOfMS432
                                            , "修复前重复明细=", sameItemsDetailBeforFix
                                            , "修复后重复明细=", getSameItemsDetail()
                                            , "MS06异常信息=", getErrorInfoOfMs06()
                                            , "MS432异常信息=", getErrorInfoOfMs432()
                                    );
                                }else{
                                    LogEx.i(LAST_FIXED_TIME, "修复MS06的产品编码大包装编码数量=", updatedRowsOfMs06, "耗时=", tickOfMS06
                                            , "同步MS06的产品编码到MS432的数量=", updatedRowsOfMs432, "耗时=", tickOfMS432
                                    );
                                }
                            }
                        });
                    }
                }catch (Exception e){
                    // Any exception from the checks or the repair is only logged here and the
                    // thread ends; the timestamp already stored by isHadFixed stays.
                    LogEx.e(LAST_FIXED_TIME,e);
                }
            }
        }.start();
    }
}
