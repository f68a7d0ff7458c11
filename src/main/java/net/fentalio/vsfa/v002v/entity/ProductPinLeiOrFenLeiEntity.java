/*
 * Reads tree-shaped lookup entries (key, name, parent, tips) for the current language code, from
 * SCM05_LesseeTreeKey and from the getPinleiFenleiList resource query. A static helper builds a
 * key-to-name map for each code category and stores it in WhenFullInitSyncThenAutoClearCache under
 * a category-specific key. The Dao's list methods turn rows into TreeNode trees through an
 * extractor that reads the entity's columns. The "C402" map is kept a second time on each Dao
 * instance, and it backs the lookups that turn a ProductBelongKey, or a product TID, into a
 * display name.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * Entity for one row of these lookup queries; each accessor reads a column alias such as KEY,
 * NAME, ParentID or Tips from the row the query produced.
 */
public class ProductPinLeiOrFenLeiEntity extends BaseEntity {
    public static class Dao extends BaseEntityDao<ProductPinLeiOrFenLeiEntity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * 根据code获取
         * @return key <-> name
         * */
        @NonNull
        public static Map<String, String> getKeyAndNameMapByCodeCategory(String codeCategory) {
            // The category is part of the cache key, so each category gets its own entry; put
            // returns the stored map, which lets the miss branch return it directly.
            String KEY = "getKeyAndNameMapByCodeCategory." + codeCategory;
            //noinspection unchecked
            return WhenFullInitSyncThenAutoClearCache.containsKey(KEY)
                    ?(Map<String,String>) WhenFullInitSyncThenAutoClearCache.get(KEY)
                    :WhenFullInitSyncThenAutoClearCache.put(KEY, DBHelper.getStringMap(DBHelper.getCursorByArgs(
                    "SELECT T.[Key]   AS KEY,\n" +
                            "   T.[Value] AS NAME\n" +
                            "FROM SCM05_LesseeTreeKey AS T\n" +
                            "WHERE T.IsDelete = 0\n" +
                            "  AND T.IsEnabled = 1\n" +
                            "  AND (T.ShowType IS NULL OR T.ShowType = 1)\n" +
                            "  AND T.LanguageKey = ?1\n" +
                            "  AND T.CodeCategory = ?2\n" +
                            "ORDER BY CAST(T.[Order] as INTEGER)", new String[]{VSfaConfig.getLanguageCode(),codeCategory})));
        }

        /**
         * 获取产品品类列表
         */
        public List<TreeNode> getPinleiList(@Nullable Map<String,TreeNode> treeNodeMap) {
            // These four wrappers differ only in the code string they pass to getListByCode.
            return getListByCode("C401", treeNodeMap);
        }

        /**
         * 获取产品所属分类列表
         */
        public List<TreeNode> getProductBelongList(@Nullable Map<String,TreeNode> treeNodeMap) {
            return getListByCode("C402", treeNodeMap);
        }
        /**
         * 获取产品渠道列表
         */
        public List<TreeNode> getChannelList(@Nullable Map<String,TreeNode> treeNodeMap) {
            return getListByCode("C403", treeNodeMap);
        }
        /**
         * 获取产品KA列表
         */
        public List<TreeNode> getChainStoreList(@Nullable Map<String,TreeNode> treeNodeMap) {
            return getListByCode("C404", treeNodeMap);
        }

        /**
         * Binds the language code as the first argument and the code as the second, then hands the
         * rows to TreeNode.buildTree; the extractor takes each node's id from KEY, its label from
         * NAME, its parent from ParentID and its optional tips from Tips, and the caller's
         * treeNodeMap is passed on unchanged.
         */
        public List<TreeNode> getListByCode(String code, @Nullable Map<String,TreeNode> treeNodeMap) {
            return TreeNode.buildTree(getList(R.string.getPinleiFenleiList, new Object[]{VSfaConfig.getLanguageCode(),code}),
                    treeNodeMap,
                    new TreeNode.OnTreeNodeFieldDataExtractListener<ProductPinLeiOrFenLeiEntity>() {
                        @NonNull
                        @Override
                        public String getID(@NonNull ProductPinLeiOrFenLeiEntity entity) {
                            return entity.getID();
                        }

                        @NonNull
                        @Override
                        public String getName(@NonNull ProductPinLeiOrFenLeiEntity entity) {
                            return entity.getName();
                        }

                        @NonNull
                        @Override
                        public String getParentId(@NonNull ProductPinLeiOrFenLeiEntity entity) {
                            return entity.getParentID();
                        }

                        @Nullable
                        @Override
                        public String getTips(@NonNull ProductPinLeiOrFenLeiEntity entity) {
                            return entity.getTips();
                        }
                    });
        }

        /**
         * Copy of the "C402" map for this instance; once set, it keeps the same map for the Dao's
         * lifetime, even if the static cache entry is later removed.
         */
        private Map<String, String> mKeyAndNameMap4FenLei;
        /**
         * @return key <-> name
         */
        @NonNull
        public Map<String, String> getKeyAndNameMap4FenLei() {
            if (mKeyAndNameMap4FenLei == null) {
                mKeyAndNameMap4FenLei = getKeyAndNameMapByCodeCategory("C402");
            }
            return mKeyAndNameMap4FenLei;
        }

        /**
         * 根据所属分类的key[即MS06_Product的ProductBelongKey字段]，获取所属分类的名称
         */
        @NonNull
        public String getBelongNameByBelongKey(String belongKey) {
            // A blank or whitespace-only key returns the fixed text "未知" without reading the map.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(belongKey)){
                return "未知";
            }
            String belongName = getKeyAndNameMap4FenLei().get(belongKey);
            // Falls back to the key itself when the map has no usable name; for example, key "X"
            // with no entry in the map yields "X".
            return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(belongName) ? belongName : belongKey;
        }

        /**
         * 根据产品的id，获取所属分类的名称
         */
        @NonNull
        public String getBelongNameByProductId(String productId) {
            // Cached per product id; on a miss it reads ProductBelongKey from the row whose TID
            // equals the id (a null id is bound as an empty string) and resolves it through
            // getBelongNameByBelongKey, with that method's blank and unmatched-key fallbacks.
            String KEY = "getBelongNameByProductId." + productId;
            return WhenFullInitSyncThenAutoClearCache.containsKey(KEY)
                    ?(String) WhenFullInitSyncThenAutoClearCache.get(KEY)
                    :WhenFullInitSyncThenAutoClearCache.put(KEY, this.getBelongNameByBelongKey(DBHelper.getStringByArgs("SELECT ProductBelongKey FROM MS06_Product WHERE TID=?1", new String[]{TextUtils.valueOfNoNull(productId)})));
        }
    }

    /**
     * key
     */
    public String getID() {
        // The tree id and the key come from the same KEY column, so getID and getKey always agree.
        return getValue("KEY");
    }

    /**
     * key
     */
    public String getKey() {
        return getValue("KEY");
    }

    /**
     * 标签名
     */
    public String getName() {
        return getValue("NAME");
    }

    public void setName(String name) {
        setValue("NAME", name);
    }

    /**
     * 父级节点的key
     */
    public String getParentID() {
        // Parent link used by the tree builder; it holds another row's KEY.
        return getValue("ParentID");
    }

    public String getTips() {
        return getValue("Tips");
    }
}
