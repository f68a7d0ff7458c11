/*
 * Wraps rows of MS420_CPRItem_ProductBelong_Config, which tie a knowledge item to product-belong
 * keys and a config text under a given Type. It offers lookups from a product-belong key to a row
 * TID, and from that TID to the config and the item name. Each DAO instance is built for one type.
 * The first lookup runs init, which loads all non-deleted rows of that type into three maps that
 * then serve every later call on the same instance. These caches are instance fields, so a new DAO
 * reloads while an existing one never refreshes.
 */
package net.fentalio.vsfa.v121v.ai.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

/**
 * 知识点与商品归属的配置，按类型区分
 */
public class MS420_CPRItem_ProductBelong_ConfigEntity extends BaseEntity
{
    /**
     * 表名
     */
    public final static String TABLE_NAME = "MS420_CPRItem_ProductBelong_Config";

    /**
     * 获取 知识点ID
     */
    public String getCPRItemID()
    {
        return this.getValueNoNull("CPRItemID");
    }

    /**
     * 设置 知识点ID
     */
    public void setCPRItemID(String value)
    {
        this.setValue("CPRItemID",  value);
    }


    /**
     * 获取 知识点名称
     */
    public String getCPRItemName()
    {
        return this.getValueNoNull("CPRItemName");
    }


    /**
     * 获取 配置
     */
    public String getConfig()
    {
        return this.getValueNoNull("Config");
    }

    /**
     * 设置 配置
     */
    public void setConfig(String value)
    {
        this.setValue("Config",  value);
    }


    /**
     * 获取 是否删除
     */
    public String getIsDelete()
    {
        return this.getValueNoNull("IsDelete");
    }

    /**
     * 设置 是否删除
     */
    public void setIsDelete(String value)
    {
        this.setValue("IsDelete",  value);
    }


    /**
     * 获取 商品归属关键字列表（逗号分隔）
     */
    public String getProductBelongKeyList()
    {
        return this.getValueNoNull("ProductBelongKeyList");
    }

    /**
     * 设置 商品归属关键字列表（逗号分隔）
     */
    public void setProductBelongKeyList(String value)
    {
        this.setValue("ProductBelongKeyList", value);
    }


    /**
     * 获取 主键
     */
    public String getTID()
    {
        return this.getValueNoNull("TID");
    }

    /**
     * 设置 主键
     */
    public void setTID(String value)
    {
        this.setValue("TID",  value);
    }


    /**
     * 获取 类型
     */
    public String getType()
    {
        return this.getValueNoNull("Type");
    }

    /**
     * 设置 类型
     */
    public void setType(String value)
    {
        this.setValue("Type",  value);
    }

    public static class DAO extends BaseEntityDao<MS420_CPRItem_ProductBelong_ConfigEntity> {
        /**
         * All three maps stay null until the first lookup, and init fills them together from one
         * query.
         */
        private Map<String,String> mMs420IdAndCprItemNameMap = null;
        private Map<String,String> mMs420IdAndConfigMap = null;
        private Map<String,String> mProductBelongKeyAndMs420IdMap = null;
        /**
         * Fixed at construction; every query this instance runs binds it as ?1.
         */
        private final String mType;

        public DAO(final Context context , String type)
        {
            super(context);
            mType = type;
        }

        /**
         * Each getter checks only its own map, but init creates all three maps before loading, so
         * one call prepares the others.
         */
        public @Nullable String getConfigByMs420Id(String ms420Id) {
            if(mMs420IdAndConfigMap == null) {
                init();
            }
            // Returns null when the TID is not among the loaded rows of this type.
            return mMs420IdAndConfigMap.get(ms420Id);
        }



        public @Nullable String getCprItemNameByMs420Id(String ms420Id) {
            if(mMs420IdAndCprItemNameMap == null) {
                init();
            }
            return mMs420IdAndCprItemNameMap.get(ms420Id);
        }

        private @NonNull List<MS420_CPRItem_ProductBelong_ConfigEntity> getList(String type) {
            // The LEFT JOIN keeps a config row even when its MS50_CPRItem row is missing or
            // deleted; CPRItemName is then SQL NULL.
            return super.getListByArgs("select M.*, C.CPRItemName AS CPRItemName\n" +
                    "from MS420_CPRItem_ProductBelong_Config M\n" +
                    "         LEFT JOIN MS50_CPRItem C\n" +
                    "                   ON C.IsDelete = 0\n" +
                    "                       AND C.TID = M.CPRItemID\n" +
                    "where M.IsDelete = 0\n" +
                    "  and M.Type = ?1",type);
        }

        public @Nullable String getMs420IdByProductBelongKey(String productBelongKey) {
            if(mProductBelongKeyAndMs420IdMap == null) {
                init();
            }
            // The usual chain is key to TID here, then TID to config or item name. A null at this
            // first step means the key is not configured for this type.
            return mProductBelongKeyAndMs420IdMap.get(productBelongKey);
        }

        private void init() {
            // The maps are created before the query, so if getList throws they stay empty rather
            // than null, and this instance never tries to load again.
            mMs420IdAndConfigMap = new HashMap<>();
            mMs420IdAndCprItemNameMap = new HashMap<>();
            mProductBelongKeyAndMs420IdMap = new HashMap<>();

            try {
                List<MS420_CPRItem_ProductBelong_ConfigEntity> list = getList(mType);

                for (MS420_CPRItem_ProductBelong_ConfigEntity entity : list ) {
                    // Rows are keyed by TID, so each row has one entry in the name map and one in
                    // the config map.
                    mMs420IdAndCprItemNameMap.put(entity.getTID(),entity.getCPRItemName());
                    mMs420IdAndConfigMap.put(entity.getTID(),entity.getConfig());

                    String[] productBelongKeyList = TextUtils.fastSplit(',', entity.getProductBelongKeyList());
                    for (String productBelongKey : productBelongKeyList){
                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productBelongKey)) {
                            // A key listed by several rows maps to the last of them in query
                            // order. The query has no ORDER BY, so which row wins depends on the
                            // database.
                            mProductBelongKeyAndMs420IdMap.put(productBelongKey, entity.getTID());
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are logged with the type and then swallowed; callers afterwards get
                // null from every lookup.
                LogEx.e(TABLE_NAME,"DAO.init",mType,e);
            }
        }
    }
}
