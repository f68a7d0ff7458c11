/*
 * Supplies two lookups: from a CPR item to its product choices, and from a product number to a CPR
 * item name plus product short name. Each backing map is built by one query over RS256 links
 * joined to enabled, undeleted MS50 items and MS06 products. Each map is then stored in the shared
 * cache so later calls skip the database. The two public readers are thin lookups over those
 * cached maps.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * Link row between one CPR item and one product; its Sequence column orders the product choices
 * for the item.
 */
public class RS256_CprItem_ProductEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS256_CprItem_Product";

    //@formatter:off
    //region 生成属性代码
    public String getCPRItemID() { return getValueNoNull("CPRItemID"); }
    public void setCPRItemID(String CPRItemID) { setValue("CPRItemID", CPRItemID); }
    public String getIsDelete() { return getValueNoNull("IsDelete"); }
    public void setIsDelete(String IsDelete) { setValue("IsDelete", IsDelete); }
    public String getProductID() { return getValueNoNull("ProductID"); }
    public void setProductID(String ProductID) { setValue("ProductID", ProductID); }
    public String getSequence() { return getValueNoNull("Sequence"); }
    public void setSequence(String Sequence) { setValue("Sequence", Sequence); }
    public String getTID() { return getValueNoNull("TID"); }
    public void setTID(String TID) { setValue("TID", TID); }
    //endregion
    //@formatter:on

    public static class DAO extends BaseEntityDao<RS256_CprItem_ProductEntity> {

        public DAO(Context dbContext) {
            super(dbContext);
        }


        //获取指标项id对应的可选值列表（已排序）
        @Nullable
        public static List<String> getChoiceArrayByCprItemId(String cprItemId) {
            // Returns null for an item ID with no qualifying product, because the map only holds
            // items that produced at least one row.
            return getCprItemIdAndChoiceArrayMap().get(cprItemId);
        }

        //获取指标项id对应的可选值列表（已排序）
        //Key为指标项id，Value为产品名列表
        @NonNull
        public synchronized static Map<String, List<String>> getCprItemIdAndChoiceArrayMap() {
            // The method is synchronized on the class, so concurrent calls through it do not
            // interleave the cache check with the build. A cached map is returned as is, and every
            // caller shares that one instance.
            if (WhenFullInitSyncThenAutoClearCache.containsKey("RS256_CprItem_Product.getCprItemIdAndChoiceArrayMap")) {
                //noinspection unchecked
                return (Map<String, List<String>>) WhenFullInitSyncThenAutoClearCache.get("RS256_CprItem_Product.getCprItemIdAndChoiceArrayMap");
            }
            // Each row pairs a CPR item TID, read as the key, with a product short name, read as
            // the value. Inner joins drop links whose item or product is deleted or disabled. Rows
            // are ordered by RS256.Sequence cast to an integer, so "10" sorts after "9".
            List<KeyValueEntity> keyValueEntityList = DBHelper.getKeyValueEntityList(DBHelper.getCursor
                    (
                            "select distinct    c.TID,    p.ProductShortName\n" +
                                    "from RS256_CprItem_Product r\n" +
                                    "         inner join MS50_CPRItem c\n" +
                                    "                    on c.IsDelete = 0\n" +
                                    "                        and c.IsEnabled = 1\n" +
                                    "                        and c.TID = r.CPRItemID\n" +
                                    "         inner join MS06_Product p\n" +
                                    "                    on p.IsDelete = 0\n" +
                                    "                        and p.IsEnabled = 1\n" +
                                    "                        and p.TID = r.ProductID\n" +
                                    "where r.IsDelete = 0\n" +
                                    "order by CAST(r.Sequence as integer);"));
            Map<String, List<String>> result = new HashMap<>();
            // Groups rows by item ID, keeping first-seen order and skipping repeated names.
            // Example: rows (C1,"Cola"), (C2,"Tea"), (C1,"Soda"), (C1,"Cola") give C1 →
            // ["Cola","Soda"] and C2 → ["Tea"].
            for (KeyValueEntity keyValueEntity : keyValueEntityList) {
                String cprItemID = keyValueEntity.getKey();
                List<String> productList = result.get(cprItemID);
                if (productList == null) {
                    productList = new ArrayList<>();
                    result.put(cprItemID, productList);
                }
                String productName = keyValueEntity.getValue();
                if (!productList.contains(productName)) {
                    productList.add(productName);
                }
            }
            LogEx.d(TABLE_NAME,"指标项与产品关系表数量=",keyValueEntityList.size(), "指标项数量=",result.size());
            // The map is never null here, but it is empty when no link rows qualify.
            return WhenFullInitSyncThenAutoClearCache.put("RS256_CprItem_Product.getCprItemIdAndChoiceArrayMap", result);
        }

        @Nullable
        public static KeyValueEntity getCprItemNameAndChoiceByProductNumber(String productNumber) {
            // The product number goes through TextUtils.valueOfNoNull before the lookup. A missing
            // or empty row map yields null.
            Map<String, String> map = getCprItemNameAndChoiceByProductNumber_getProductNumberAndCprItemNameAndChoiceMap().get(TextUtils.valueOfNoNull(productNumber));
            if (map == null || map.isEmpty()) return null;
            // The result's key is the CPR item name and its value is the product short name.
            return new KeyValueEntity(map.get("CPRItemName"), map.get("ProductShortName"));
        }

        //key为产品编码 value为指标项名称和候选
        @NonNull
        private static Map<String, Map<String, String>> getCprItemNameAndChoiceByProductNumber_getProductNumberAndCprItemNameAndChoiceMap() {
            // Map keyed by product number, with each row as a column-name map, queried only when
            // the cache lacks its key. It covers undeleted, enabled products that have a non-empty
            // number and an undeleted RS256 link to an enabled, undeleted CPR item.
            if (WhenFullInitSyncThenAutoClearCache.containsKey("RS256_CprItem_Product.getProductNumberAndCprItemNameAndChoiceMap")) {
                //noinspection unchecked
                return (Map<String, Map<String, String>>) WhenFullInitSyncThenAutoClearCache.get("RS256_CprItem_Product.getProductNumberAndCprItemNameAndChoiceMap");
            }
            return WhenFullInitSyncThenAutoClearCache.put("RS256_CprItem_Product.getProductNumberAndCprItemNameAndChoiceMap", DBHelper.getIdAndRowMapByArgs(DBHelper.getCursorByArgs
                    (
                            "select      p.ProductNumber    AS ProductNumber,      c.CPRItemName      AS CPRItemName,      p.ProductShortName AS ProductShortName\n" +
                                    "from MS06_Product p\n" +
                                    "         inner join RS256_CprItem_Product r\n" +
                                    "                    on r.IsDelete = 0\n" +
                                    "                        and r.ProductID = p.TID\n" +
                                    "         inner join MS50_CPRItem c\n" +
                                    "                    on c.IsDelete = 0\n" +
                                    "                        and c.IsEnabled = 1\n" +
                                    "                        and c.TID = r.CPRItemID\n" +
                                    "where p.IsDelete = 0\n" +
                                    "  and p.IsEnabled = 1\n" +
                                    "  and p.ProductNumber is not null\n" +
                                    "  and p.ProductNumber != ''",
                            new String[]{}
                    )));
        }
    }
}
