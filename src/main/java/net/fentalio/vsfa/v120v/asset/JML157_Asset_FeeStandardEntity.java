/*
 * Row type and DAO for the JML157_Asset_FeeStandard table, where each accessor reads or writes one
 * named column through BaseEntity's value store. The DAO supplies the table name to BaseEntityDao2
 * and adds a static lookup that lists the distinct brand types for a fee item. That lookup keeps
 * its result in WhenFullInitSyncThenAutoClearCache under a key that includes the fee item ID, so
 * repeat calls for the same ID are answered from the cache.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class JML157_Asset_FeeStandardEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML157_Asset_FeeStandard";

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        this.setValue("TID", value);
    }

    /**
     * Kept as a string; the brand-type query only counts a row where IsDelete = 0.
     */
    public String getIsDelete() {
        return this.getValueNoNull("IsDelete") ;
    }
    public void setIsDelete(String valor) {
        this.setValue("IsDelete", valor);
    }

    /**
     * 获取资产名称
     */
    public String getAssetName() {
        return getValueNoNull("AssetName");
    }

    /**
     * 设置资产名称
     */
    public void setAssetName(String value) {
        this.setValue("AssetName", value);
    }

    /**
     * 获取品牌类型
     */
    public String getBrandType() {
        return getValueNoNull("BrandType");
    }

    /**
     * 设置品牌类型
     */
    public void setBrandType(String value) {
        this.setValue("BrandType", value);
    }

    /**
     * 获取标准数量
     */
    public String getStandardCount() {
        return getValueNoNull("StandardCount");
    }

    /**
     * 设置标准数量
     */
    public void setStandardCount(String value) {
        this.setValue("StandardCount", value);
    }

    /**
     * 获取费用类型名称
     */
    public String getFeeItemName() {
        return getValueNoNull("FeeItemName");
    }

    /**
     * 设置费用类型名称
     */
    public void setFeeItemName(String value) {
        this.setValue("FeeItemName", value);
    }
    /**
     * 获取费用类型ID
     */
    public String getFeeItemID() {
        return getValueNoNull("FeeItemID");
    }

    /**
     * 设置费用类型ID
     */
    public void setFeeItemID(String value) {
        this.setValue("FeeItemID", value);
    }

    public static class DAO extends BaseEntityDao2<JML157_Asset_FeeStandardEntity> {
        public DAO(Context context) {
            super(context);
        }
        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        public static List<String> getBrandTypeListByFeeItemID(String FeeItemID) {
            // One key per fee item: F1 gives
            // JML157_Asset_FeeStandard.getBrandTypeListByFeeItemID.F1, and a null ID becomes the
            // text null in the key through string concatenation.
            String SWC_KEY = JML157_Asset_FeeStandardEntity.TABLE_NAME + ".getBrandTypeListByFeeItemID." + FeeItemID;
            if (WhenFullInitSyncThenAutoClearCache.containsKey(SWC_KEY)) {
                // The cast relies on the value under this key being the list stored by the put
                // below.
                return (List<String>) WhenFullInitSyncThenAutoClearCache.get(SWC_KEY);
            }
            // Grouping by BrandType makes each non-deleted type appear once; only the map's keys
            // are kept, so the per-type counts are discarded.
            Map<String, String> sourceMap = DBHelper.getStringMap(DBHelper.getCursorByArgs("select BrandType, count(0)\n"
                            + "from JML157_Asset_FeeStandard\n"
                            + "where IsDelete = 0\n"
                            + "  and FeeItemID = ?1\n"
                            + "group by BrandType;", new String[]{TextUtils.valueOfNoNull(FeeItemID)}));
            // The caller gets whatever put returns after storing the list; when no rows match, an
            // empty list is stored and returned like any other result.
            return WhenFullInitSyncThenAutoClearCache.put(SWC_KEY, new ArrayList<String>(sourceMap.keySet()));
        }
    }
}
