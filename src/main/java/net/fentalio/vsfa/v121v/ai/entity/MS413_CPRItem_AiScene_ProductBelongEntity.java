/*
 * Builds and serves an in-memory index of the configuration that links knowledge items (CPRItemID)
 * to AI scenes with weighting factors, and to product-belong keys. Callers can ask which scenes an
 * item uses, which items a scene or a key covers, and the factor for a scene. All state lives in
 * static maps of the nested DAO, which initData fills together from one joined query. Each public
 * getter rebuilds everything when the marker in WhenFullInitSyncThenAutoClearCache is missing or
 * its own map is null. AiSceneNameList is parsed as '+'-separated "scene*factor" segments and
 * ProductBelongKeyList as comma-separated keys.
 */
package net.fentalio.vsfa.v121v.ai.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;

/**
 * 1,ms413表存储的“知识点”决定了此知识点匹配哪些“AI场景”
 *  2,此表没有配置的“知识点”图片是无法使用AI开窗预览的
 *
 */
public class MS413_CPRItem_AiScene_ProductBelongEntity extends BaseEntity
{
    /**
     * 表名
     */
    public final static String TABLE_NAME = "MS413_CPRItem_AiScene_ProductBelong";

    /**
     * 获取  AI场景名称
     */
    private String getAiSceneNameList()
    {
        // Private because only the DAO parses it; the raw value is a '+'-joined list of
        // scene*factor pairs such as "Shelf*1.5+Cooler*2".
        return this.getValueNoNull("AiSceneNameList");
    }
    /**
     * 获取  知识点id
     */
    public String getCPRItemID()
    {
        return this.getValueNoNull("CPRItemID");
    }

    /**
     * 获取  得到知识点名称
     */
    public String getCPRItemName()
    {
        return this.getValueNoNull("CPRItemName");
    }

    /**
     * 获取  商品归属关键字向量
     */
    public @NonNull String getProductBelongKeyList()
    {
        // Raw comma-separated key text; the DAO splits it on ',' and skips blank pieces.
        return this.getValueNoNull("ProductBelongKeyList");
    }

    public static class DAO extends BaseEntityDao<MS413_CPRItem_AiScene_ProductBelongEntity> {
        /**
         * One factor per scene name, shared by all items. When two items list the same scene, the
         * value parsed last in the entity map's iteration order wins.
         */
        private static HashMap<String, BigDecimal> mAiSceneNameAndFactorMap;
        /**
         * Maps a scene name to every CPRItemID that lists that scene, whether or not the item also
         * has product-belong keys.
         */
        private static HashMap<String, Set<String>> mAiSceneNameAndCprItemIdListMap;
        /**
         * A subset of the scene map that holds only items without product-belong keys, that is,
         * items matched by scene alone.
         */
        private static HashMap<String, Set<String>> mAiSceneNameAndCprItemIdListOfOnlyMatchedAiSceneNameMap;
        /**
         * The reverse of the scene map: each CPRItemID mapped to the scene names parsed from its
         * AiSceneNameList.
         */
        private static HashMap<String, Set<String>> mCprItemIdAndAiSceneNameListMap;
        /**
         * Maps a product-belong key to the CPRItemIDs whose key list contains it.
         */
        private static HashMap<String, Set<String>> mProductBelongKeyAndCprItemIdListMap;
        /**
         * Loaded rows, holding only items whose MS50_CPRItem row is enabled and not deleted,
         * because the query uses an inner join.
         */
        private static Map<String, MS413_CPRItem_AiScene_ProductBelongEntity> mCprItemIdAndEntityMap;

        /**
         * Uses the application instance as Context, so static code can create the DAO without a
         * caller-supplied Context.
         */
        public DAO() {
            super(VSfaApplication.getInstance());
        }

        /**
         * Returns true when the KPI item's ID is one of the loaded CPRItemIDs; the lazy load runs
         * through getCprItemIdAndEntityMap.
         */
        public static boolean isKpiItemNeedDisableUserInput(KpiItemEntity kpiItem) {
            return getCprItemIdAndEntityMap().containsKey(kpiItem.getItemID());
        }
        public static BigDecimal getAddFactorByAiSceneName(String aiSceneName) {
            if(isNeedInitData() || mAiSceneNameAndFactorMap == null) {
                initData();
            }
            // An unknown scene gives null from the map; 0.00 is passed to obj2BigDecimal as the
            // default argument.
            return Utils.obj2BigDecimal(mAiSceneNameAndFactorMap.get(aiSceneName), 0.00);
        }

        public static @NonNull HashMap<String, Set<String>> getAiSceneNameAndCprItemIdListMap() {
            if(isNeedInitData()|| mAiSceneNameAndCprItemIdListMap == null) {
                initData();
            }
            // Returns the cached map itself, not a copy, so a caller's changes are seen by every
            // later caller until the next rebuild.
            return mAiSceneNameAndCprItemIdListMap;
        }

        public static @NonNull Set<String> getAiSceneNameListByCprItemId(String cprItemId) {
            if(isNeedInitData() || mCprItemIdAndAiSceneNameListMap == null) {
                initData();
            }
            Set<String> aiSceneNameSet = mCprItemIdAndAiSceneNameListMap.get(cprItemId);
            // An unknown item gets a fresh empty set, so adding to it does not touch the cache; a
            // known item gets the cached set itself.
            return aiSceneNameSet == null ? new HashSet<String>() : aiSceneNameSet;
        }

        public static @NonNull Map<String, MS413_CPRItem_AiScene_ProductBelongEntity> getCprItemIdAndEntityMap() {
            if(isNeedInitData() || mCprItemIdAndEntityMap == null) {
                initData();
            }
            return mCprItemIdAndEntityMap;
        }

        public static @NonNull Set<String> getCprItemIdListOfOnlyMatchedAiSceneName(String aiSceneName) {
            if(isNeedInitData() || mAiSceneNameAndCprItemIdListOfOnlyMatchedAiSceneNameMap == null) {
                initData();
            }
            Set<String> cprItemIdSet = mAiSceneNameAndCprItemIdListOfOnlyMatchedAiSceneNameMap.get(aiSceneName);
            // Follows the same pattern: a scene with no key-less items gets a new empty set, not
            // the cache.
            return cprItemIdSet == null ? new HashSet<String>() : cprItemIdSet;
        }

        public static @Nullable String getCprItemNameById(String cprItemId) {
            MS413_CPRItem_AiScene_ProductBelongEntity obj = getMS413EntityByCprItemId(cprItemId);
            // Returns null when the item has no loaded row, for example when its MS50_CPRItem row
            // is disabled.
            return obj != null ? obj.getCPRItemName() : null;
        }

        public static @Nullable MS413_CPRItem_AiScene_ProductBelongEntity getMS413EntityByCprItemId(String cprItemId) {
            return getCprItemIdAndEntityMap().get(cprItemId);
        }

        public static @NonNull HashMap<String, Set<String>> getProductBelongKeyAndCprItemIdListMap() {
            if(isNeedInitData() || mProductBelongKeyAndCprItemIdListMap == null) {
                initData();
            }
            return mProductBelongKeyAndCprItemIdListMap;
        }

        private static boolean isNeedInitData() {
            // The marker under TABLE_NAME is the only signal; removing that key from the shared
            // cache makes the next getter rebuild all six maps.
            return !WhenFullInitSyncThenAutoClearCache.containsKey(TABLE_NAME);
        }

        private static void initData() {
            // The marker is set before the query, so an empty result still counts as loaded and is
            // not retried until the key is removed again.
            WhenFullInitSyncThenAutoClearCache.put(TABLE_NAME,"DaoHadInitData");
            mAiSceneNameAndFactorMap = new HashMap<>();
            mAiSceneNameAndCprItemIdListMap = new HashMap<>();
            mProductBelongKeyAndCprItemIdListMap = new HashMap<>();
            mAiSceneNameAndCprItemIdListOfOnlyMatchedAiSceneNameMap = new HashMap<>();
            mCprItemIdAndAiSceneNameListMap = new HashMap<>();
            // CPRItemID is named as the map key, matching the loop below, which treats each key as
            // an item ID. The join drops rows whose MS50_CPRItem is deleted or disabled.
            mCprItemIdAndEntityMap = new DAO().
                    getMap("CPRItemID","select A.CPRItemID            AS CPRItemID,\n" +
                            "       B.CPRItemName          AS CPRItemName,\n" +
                            "       A.AiSceneNameList      AS AiSceneNameList,\n" +
                            "       A.ProductBelongKeyList AS ProductBelongKeyList\n" +
                            "from MS413_CPRItem_AiScene_ProductBelong A\n" +
                            "         inner join MS50_CPRItem B\n" +
                            "                    On B.IsDelete = 0\n" +
                            "                        AND B.IsEnabled = 1\n" +
                            "                        AND B.TID = A.CPRItemID\n" +
                            "where A.IsDelete = 0;");
            // With no rows, the five derived maps stay empty but non-null, so the getters return
            // empty results rather than failing on null.
            if(mCprItemIdAndEntityMap.isEmpty()) {
                LogEx.i(TABLE_NAME,"没有数据已忽略");
                return;
            }
            for (Map.Entry<String, MS413_CPRItem_AiScene_ProductBelongEntity> entry : mCprItemIdAndEntityMap.entrySet()) {
                String cprItemId = entry.getKey();
                MS413_CPRItem_AiScene_ProductBelongEntity entity = entry.getValue();
                String productBelongKeyListStr = TextUtils.valueOfNoNull(entity.getProductBelongKeyList());
                // For example, "K1,K2" yields the keys K1 and K2, and this item is added to the
                // set of each key.
                String[] productBelongKeyList = TextUtils.fastSplit(',', productBelongKeyListStr);
                for (String productBelongKey : productBelongKeyList) {
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey)) {
                        continue;
                    }
                    Set<String> cprItemIds = mProductBelongKeyAndCprItemIdListMap.get(productBelongKey);
                    if (cprItemIds == null) {
                        mProductBelongKeyAndCprItemIdListMap.put(productBelongKey, cprItemIds = new HashSet<>());
                    }
                    cprItemIds.add(cprItemId);
                }
                String aiSceneNameListStr = TextUtils.valueOfNoNull(entity.getAiSceneNameList());
                // '+' is escaped because String.split takes a regular expression, in which a bare
                // '+' is a quantifier. "Shelf*1.5+Cooler*2" splits into "Shelf*1.5" and
                // "Cooler*2".
                String[] aiSceneDivider = aiSceneNameListStr.split("\\+");
                for (String aiSceneNameAndFactorStr : aiSceneDivider) {
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(aiSceneNameAndFactorStr)) {
                        continue;
                    }
                    // Each segment must contain '*'. A segment without one is skipped.
                    int starIndex = aiSceneNameAndFactorStr.indexOf("*");
                    if(starIndex < 0) {
                        continue;
                    }
                    // Only the first '*' splits the segment: for "Shelf*1.5" the name is "Shelf"
                    // and the factor text is "1.5". The name is not trimmed, so " Shelf" is a
                    // different key.
                    String singleAiSceneName = aiSceneNameAndFactorStr.substring(0, starIndex);
                    String singleAiSceneFactorStr = aiSceneNameAndFactorStr.substring(starIndex + 1);
                    BigDecimal factor = Utils.obj2BigDecimal(singleAiSceneFactorStr);
                    // put overwrites any factor already stored for this scene by an earlier item.
                    mAiSceneNameAndFactorMap.put(singleAiSceneName, factor);
                    {
                        Set<String> rightCprItemIds = mCprItemIdAndAiSceneNameListMap.get(cprItemId);
                        if (rightCprItemIds == null) {
                            mCprItemIdAndAiSceneNameListMap.put(cprItemId, rightCprItemIds = new HashSet<>());
                        }
                        rightCprItemIds.add(singleAiSceneName);
                    }
                    {
                        Set<String> aiSceneCprItemIds = mAiSceneNameAndCprItemIdListMap.get(singleAiSceneName);
                        if (aiSceneCprItemIds == null) {
                            mAiSceneNameAndCprItemIdListMap.put(singleAiSceneName, aiSceneCprItemIds = new HashSet<>());
                        }
                        aiSceneCprItemIds.add(cprItemId);
                        // An item counts as scene-only when its key split gave no pieces or a
                        // single blank one. Such an item, with "Shelf*1.5", lands in both scene
                        // maps under "Shelf".
                        if(productBelongKeyList.length == 0
                                || (productBelongKeyList.length == 1 && TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKeyList[0]))) {
                            //表明只匹配场景，所以一一对应
                            Set<String> onlyMatchedCprItemIds = mAiSceneNameAndCprItemIdListOfOnlyMatchedAiSceneNameMap.get(singleAiSceneName);
                            if (onlyMatchedCprItemIds == null) {
                                mAiSceneNameAndCprItemIdListOfOnlyMatchedAiSceneNameMap.put(singleAiSceneName, onlyMatchedCprItemIds = new HashSet<>());
                            }
                            onlyMatchedCprItemIds.add(cprItemId);
                        }
                    }
                }
            }
            // Logs the factor map, the scene-only map and the sizes of the other maps, so a load
            // can be checked.
            LogEx.d(TABLE_NAME,"initData",mAiSceneNameAndFactorMap
                    ,"只需匹配场景的=",mAiSceneNameAndCprItemIdListOfOnlyMatchedAiSceneNameMap
                    ,"mCprItemIdAndAiSceneNameListMap.size=",mCprItemIdAndAiSceneNameListMap.size()
                    ,"mAiSceneNameAndCprItemIdListMap.size=",mAiSceneNameAndCprItemIdListMap.size()
                    ,"mProductBelongKeyAndCprItemIdListMap.size=",mProductBelongKeyAndCprItemIdListMap.size()
                    ,"mCprItemIdAndEntityMap.size=",mCprItemIdAndEntityMap.size()
            );
        }
    }
}
