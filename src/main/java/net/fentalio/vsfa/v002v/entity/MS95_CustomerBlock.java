/*
 * Wraps one row of the MS95_CustomerBlock table as a keyed value store. Each getter and setter
 * reads or writes one named column through getValue and setValue, and the nested Dao turns a
 * stored query into a map of these rows.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * 客户多业态类型
 */
@SuppressWarnings("unused")
public class MS95_CustomerBlock extends BaseObjectEntity {
    public static final String TABLE_NAME="MS95_CustomerBlock";

    public String getBlockName() {
        return getValue("BlockName");
    }

    public void setBlockName(String blockName) {
        setValue("BlockName", blockName);
    }

    public String getBlockNumber() {
        return getValue("BlockNumber");
    }

    public void setBlockNumber(String blockNumber) {
        setValue("BlockNumber", blockNumber);
    }

    public String getIsEnabled() {
        return getValue("IsEnabled");
    }

    public void setIsEnabled(String isEnabled) {
        setValue("IsEnabled", isEnabled);
    }
    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }


    public static class Dao extends BaseEntityDao<MS95_CustomerBlock>{
        public Dao(Context context) {
            super(context);
        }

        @NonNull
        public Map<String,MS95_CustomerBlock> getCustomerBlockOptions(){
            // Keys the rows returned by the string-resource query by their TID column; the NonNull
            // annotation promises callers a map even when no row matches.
            return getMap("TID", R.string.sql_get_customer_block_options);
        }

    }
}
