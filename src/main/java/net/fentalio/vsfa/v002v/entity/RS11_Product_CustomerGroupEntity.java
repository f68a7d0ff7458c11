/*
 * Works out which product IDs a customer group may buy from a given dealer, and answers whether
 * one product is on that list. newInstance either hands off to the dealer price web API or reads
 * the distinct ProductID rows for the group and dealer. For the local read it reuses a map kept in
 * WhenFullInitSyncThenAutoClearCache under the table name. The returned entity carries only that
 * list, which isDoNotHadTheProduct then tests. The nested Dao writes entity lists to the same
 * table.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v102v.customer.MS08_CustomerGroupEntity;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetCustomerProductPriceOfDealer;

public class RS11_Product_CustomerGroupEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS11_Product_CustomerGroup";

    /**
     * Product IDs for one group and dealer pair. It stays null for entities built with the
     * no-argument constructor, and isDoNotHadTheProduct treats that as no products configured.
     */
    private List<String> mSkuList;

    public RS11_Product_CustomerGroupEntity(List<String> skuList){
        mSkuList = skuList;
    }

    public RS11_Product_CustomerGroupEntity() {
    }

    @NonNull
    public static RS11_Product_CustomerGroupEntity newInstance(String customerId, String productCustomerGroupId, String dealerId) {
        // When the web API switch is on, the result comes from getRS11 with only the customer and
        // dealer. The group ID fallback, the local query and the cache below are all skipped.
        if(WebApi4GetCustomerProductPriceOfDealer.isEnable()){
            return WebApi4GetCustomerProductPriceOfDealer.getRS11(customerId,dealerId);
        }

        if(TextUtils.isEmptyOrOnlyWhiteSpace(productCustomerGroupId)){
            // A blank group ID is swapped for the default product customer group only when this
            // CM01 setting is true. Otherwise the blank ID is kept and a warning is logged.
            if(CM01_LesseeCM.getBoolOnlyFromMainServer("没有产品客户组ID时自动获取默认的",true)) {
                productCustomerGroupId = MS08_CustomerGroupEntity.DAO.getDefaultProductCustomerGroupId(); //下面的逻辑，如果productCustomerGroupId为空，会导致StringBuilder连接了null字符串
                LogEx.d(TABLE_NAME, "isDoNotHadTheProduct", "兼容了没有产品客户组ID的情况,自动获取默认产品客户组ID=",
                        productCustomerGroupId, "dealerId=", dealerId);
            }else{
                LogEx.w(TABLE_NAME, "isDoNotHadTheProduct", "CM01强制关闭了兼容了没有产品客户组ID的情况,无法自动获取默认产品客户组ID", "dealerId=", dealerId);
            }
        }

        List<String> skuList = null;
        HashMap<String,List<String>> resultMap = WhenFullInitSyncThenAutoClearCache.get(TABLE_NAME);
        if(resultMap != null && !resultMap.isEmpty()){
            // The lookup key is the group ID followed directly by the dealer ID, so group G1 with
            // dealer D9 gives G1D9.
            skuList = resultMap.get(productCustomerGroupId + dealerId);
        }
        if(skuList == null){
            skuList = DBHelper.getStringList(DBHelper.getCursorByArgs(
                    "SELECT DISTINCT ProductID" + "\n" +
                    "FROM RS11_Product_CustomerGroup" + "\n" +
                    "WHERE IsDelete = 0" + "\n" +
                    "  AND CustomerGroupID = ?1" + "\n" +
                    "  AND DealerId = ?2",new String[]{productCustomerGroupId,dealerId}));
            // A miss replaces the cached map with a new one that holds only this pair, so the
            // cache keeps just the latest group and dealer queried.
            resultMap = new HashMap<>();
            resultMap.put(productCustomerGroupId+dealerId,skuList);
            WhenFullInitSyncThenAutoClearCache.put(TABLE_NAME,resultMap);
        }
        if(skuList.isEmpty()){
            LogEx.w(TABLE_NAME, "isDoNotHadTheProduct", "RS11没有找到这个客户组+经销商对应的产品关系!",skuList.size(),"产品客户组ID=", productCustomerGroupId, "dealerId=", dealerId);
        }else{
            LogEx.d(TABLE_NAME, "isDoNotHadTheProduct", "RS11里该客户组+经销商的产品关系数量=",skuList.size(),"产品客户组ID=", productCustomerGroupId, "dealerId=", dealerId);
        }

        RS11_Product_CustomerGroupEntity returnEntity = new RS11_Product_CustomerGroupEntity();
        returnEntity.mSkuList = skuList;
        return returnEntity;
    }

    public List<String> getSkuList() {
        return mSkuList;
    }

    /**
     * 检查一个客户组是否配置了产品
     * @param productId 要检查的产品ID
     * @return 未配置此客户组或不包含该产品时为true
     */
    public boolean isDoNotHadTheProduct(String productId){
        // True when the list is null, empty or lacks productId. With list [A, B], A gives false
        // and C gives true.
        return !(mSkuList != null && !mSkuList.isEmpty()) || !mSkuList.contains(productId);
    }

    public static class Dao extends BaseEntityDao<RS11_Product_CustomerGroupEntity> {
        public Dao(Context context) {
            super(context);
        }

        public void save(List<RS11_Product_CustomerGroupEntity> addList) {
            try {
                save(TABLE_NAME, addList);
            }catch (Exception ex){
                LogEx.w(TABLE_NAME, ex);
                // Failures are logged and then rethrown unchecked, so callers of save need no
                // checked exception handling.
                throw new RuntimeException(ex);
            }
        }
    }
}
