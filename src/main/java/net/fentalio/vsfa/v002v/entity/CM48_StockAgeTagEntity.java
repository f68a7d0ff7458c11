/*
 * Appends stock-age dates for a SKU to three TextViews, and maps the CM48_StockAgeTag table.
 * setText reads the SKU's ExpDate from a cached product map, then fetches and validates the CM48
 * row for that ExpDate. It then subtracts Status01 to Status03, each as a number of days, from the
 * current clock date. Both lookups are cached in WhenFullInitSyncThenAutoClearCache, misses
 * included, so each key is queried once until that cache is cleared.
 */
package net.fentalio.vsfa.v002v.entity;

import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class CM48_StockAgeTagEntity extends BaseEntity {
    public static class DAO extends BaseEntityDao<CM48_StockAgeTagEntity> {
        public DAO() {
            super(VSfaApplication.getInstance());
        }

        public CM48_StockAgeTagEntity getItemByExpDate(int expDate) {
            // Returns the first non-deleted row whose ExpDate equals the given number, bound as
            // text.
            return getItemByArgs("SELECT * FROM CM48_StockAgeTag WHERE IsDelete=0 AND ExpDate=?1 LIMIT 1", new String[]{String.valueOf(expDate)});
        }
    }

    public static final String TABLE_NAME = "CM48_StockAgeTag";


    public static void setText(String sku, TextView tvStatus01, TextView tvStatus02, TextView tvStatus03) {
        Map<String/*SKU*/, String/*ExpDate*/> allExpDateMap;
        // The SKU-to-ExpDate map covers non-deleted products whose TID equals SKU and whose
        // ExpDate casts to a positive integer. It is built on first use and reused after that.
        if(WhenFullInitSyncThenAutoClearCache.containsKey("AllValidSkuAndExpDateMap")){
            allExpDateMap = (Map<String, String>) WhenFullInitSyncThenAutoClearCache.get("AllValidSkuAndExpDateMap");
        }else {
            allExpDateMap = WhenFullInitSyncThenAutoClearCache.put("AllValidSkuAndExpDateMap",DBHelper.getStringMap(DBHelper.getCursorByArgs("select SKU,ExpDate from MS06_Product where IsDelete=0 and TID=SKU and CAST(ExpDate AS INTEGER)>0", new String[0])));
        }

        // An empty map means no product has an ExpDate, so nothing is appended.
        if(allExpDateMap.isEmpty()) return;
        int expDate = Utils.obj2int(allExpDateMap.get(sku));

        // SKUs missing from the map or holding a non-positive value get no dates.
        if (expDate <= 0) return;

        // Cache entries are kept per ExpDate, for example "CM48.180", so SKUs sharing an ExpDate
        // share one row.
        final String cacheKey="CM48."+expDate;
        CM48_StockAgeTagEntity cm48_stockAgeTagEntity;
        // containsKey separates a cached null, meaning a known miss or an invalid row, from a key
        // never looked up.
        if(WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)){
            cm48_stockAgeTagEntity = (CM48_StockAgeTagEntity) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            if(cm48_stockAgeTagEntity==null) return;
        }else {
            cm48_stockAgeTagEntity = new CM48_StockAgeTagEntity.DAO().getItemByExpDate(expDate);
            if (cm48_stockAgeTagEntity == null) {
                WhenFullInitSyncThenAutoClearCache.put(cacheKey,null);
                return;
            }
            int status01 = Utils.obj2int(cm48_stockAgeTagEntity.getStatus01());
            int status02 = Utils.obj2int(cm48_stockAgeTagEntity.getStatus02());
            int status03 = Utils.obj2int(cm48_stockAgeTagEntity.getStatus03());
            // A row with any non-positive day count is rejected and cached as null, so the warning
            // is logged only once per ExpDate.
            if (status01 <= 0 || status02 <= 0 || status03 <= 0) {
                LogEx.w("CM48_StockAgeTag", "CM48配置的出厂天数无效", "expDate=", expDate,
                        "cm48Entity=" , cm48_stockAgeTagEntity);
                WhenFullInitSyncThenAutoClearCache.put(cacheKey,null);
                return;
            }
            // Valid rows are stored and read back from put, the same pattern used for the product
            // map.
            cm48_stockAgeTagEntity = WhenFullInitSyncThenAutoClearCache.put(cacheKey,cm48_stockAgeTagEntity);
        }

        int status01 = Utils.obj2int(cm48_stockAgeTagEntity.getStatus01());
        int status02 = Utils.obj2int(cm48_stockAgeTagEntity.getStatus02());
        int status03 = Utils.obj2int(cm48_stockAgeTagEntity.getStatus03());
        // Cached rows already passed the check above, so the repeated guard covers both paths the
        // same way.
        if (status01 > 0 && status02 > 0 && status03 > 0) {
            Calendar calendarStatus01 = VSfaInnerClock.getCurrentCalendar();
            Calendar calendarStatus02 = VSfaInnerClock.getCurrentCalendar();
            Calendar calendarStatus03 = VSfaInnerClock.getCurrentCalendar();
            // Each calendar moves back by its own day count; for example Status01 = 30 gives the
            // date 30 days before now.
            calendarStatus01.add(Calendar.DAY_OF_YEAR, status01 * -1);
            calendarStatus02.add(Calendar.DAY_OF_YEAR, status02 * -1);
            calendarStatus03.add(Calendar.DAY_OF_YEAR, status03 * -1);

            // 不在当前年份的日期需带上年份
            int currentYear = VSfaInnerClock.getCurrentCalendar().get(Calendar.YEAR);
            // A date in another year gets the yy/MM/dd pattern. For example Status03 = 400 always
            // lands in an earlier year, while 30 does so only early in the year.
            String currentDateFormatStatus01 = calendarStatus01.get(Calendar.YEAR) == currentYear ? "MM/dd" : "yy/MM/dd";
            String currentDateFormatStatus02 = calendarStatus02.get(Calendar.YEAR) == currentYear ? "MM/dd" : "yy/MM/dd";
            String currentDateFormatStatus03 = calendarStatus03.get(Calendar.YEAR) == currentYear ? "MM/dd" : "yy/MM/dd";

            // Each date is appended on a new line after the view's current text, so calling again
            // on the same views adds another line.
            tvStatus01.setText(String.format("%s\n%s", tvStatus01.getText(), DateTimeUtils.getFormatedDateTime(currentDateFormatStatus01, calendarStatus01)));
            tvStatus02.setText(String.format("%s\n%s", tvStatus02.getText(), DateTimeUtils.getFormatedDateTime(currentDateFormatStatus02, calendarStatus02)));
            tvStatus03.setText(String.format("%s\n%s", tvStatus03.getText(), DateTimeUtils.getFormatedDateTime(currentDateFormatStatus03, calendarStatus03)));
        }
    }







    public String getExpDate() {
        return getValueNoNull("ExpDate");
    }


    public void setExpDate(String value) {
        setValue("ExpDate", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getStatus01() {
        return getValueNoNull("Status01");
    }

    public void setStatus01(String value) {
        setValue("Status01", value);
    }

    public String getStatus02() {
        return getValueNoNull("Status02");
    }

    public void setStatus02(String value) {
        setValue("Status02", value);
    }

    public String getStatus03() {
        return getValueNoNull("Status03");
    }

    public void setStatus03(String value) {
        setValue("Status03", value);
    }

    /**
     * 该字段不使用；
     * @return String
     */
    @Deprecated
    public String getStatus04() {
        return getValueNoNull("Status04");
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }
}
