/*
 * Enforces a per-product cap on returned quantity for one customer. refreshOnlineWithDialog
 * gathers the product IDs of the selected SKUs that have no cached cap yet, calls the web action
 * and merges the returned caps into the map held by the MPU. checkIsErrorAndShowTips later reads
 * that map to compare an entered quantity with the cap and shows a toast when it is exceeded. Both
 * methods do nothing when isEnable is false. The MPU also keeps the last requested ID string so an
 * identical request is skipped, and that string is cleared on failure so the same IDs can be
 * retried.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

public class WebApi4CustomerReturnLimit
{
    /**
     * 判断指定的产品数量是否大于了限制数量
     * @return 如果未启用 或者 当前数量小于等于限制数量就不是错误返回false
     */
    public static boolean checkIsErrorAndShowTips(ReturnSalesManager_MPU MPU, ProductUnit productUnit, int curProductCount)
    {
        // When the feature is disabled no quantity is treated as an error.
        if(!isEnable()) return false;
        // Looks up the cap in the cached map that refreshOnlineWithDialog fills.
        int totalLimitCount = getTotalLimitCount(MPU, productUnit.getProductID());
        // The test is strictly greater, so with a cap of 5 a count of 5 passes and a count of 6
        // shows the toast and returns true.
        if(curProductCount > totalLimitCount)
        {
            ToastEx.showLong(getLimitTips(productUnit.getProductName(),totalLimitCount,curProductCount));
            return true;
        }

        return false;
    }

    /**
     * 获取限制提示信息
     * @return 限制提示信息
     */
    public static String getLimitTips(String productName, int totalLimitCount,  int curProductCount)
    {
        // Product name, cap and current count fill the resource's placeholders in that order.
        return String.format(TextUtils.getString(R.string.z1050), productName, totalLimitCount, curProductCount);
    }

    /**
     * 获取指定产品可退的数量
     * @return 限制数量
     */
    public static int getTotalLimitCount(ReturnSalesManager_MPU MPU, String productId)
    {
        return Utils.obj2int(MPU.getProductIdAndTotalLimitCountMap().get(productId));
    }

    public static boolean isEnable()
    {
        // && binds tighter than ||, so the second argument is IS_DEV_FOR_JMLMP_JXS, or else
        // IS_DEV_FOR_JMLMP together with a stored login that has dual-server mode enabled.
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("IsLimitReturnQuantity", BuildConfig.IS_DEV_FOR_JMLMP_JXS||BuildConfig.IS_DEV_FOR_JMLMP&&VSfaConfig.getLastLoginEntity()!=null&&VSfaConfig.getLastLoginEntity().isEnabledDualServerMode());
    }

    /**
     * 在退货数量限制功能【已启用】的情况下执行
     *
     * @param customerId 终端的ID
     * @param MPU 数据存储
     * @param selectedSkuIdList 选择的SKU+状态列表，形式如："p002#1"
     */
    public static void refreshOnlineWithDialog(Context context, String customerId, ReturnSalesManager_MPU MPU, List<String> selectedSkuIdList)
    {
        if (!isEnable()) return;
        // With nothing selected no request is sent.
        if (selectedSkuIdList == null || selectedSkuIdList.isEmpty()) return;

        // This map instance is modified in place and stored back on success.
        Map<String, Integer> productIdAndTotalLimitCountMap = MPU.getProductIdAndTotalLimitCountMap();

        // A TreeSet keeps the IDs unique and sorted, so the same products always join to the same
        // string whatever the selection order, which is what the repeat-request check depends on.
        Set<String> productIds = new TreeSet<>();
        Map<String, Map<String, ProductUnitEntity>> skuAndUnitIdAndUnitMaps = new ProductUnitEntity.Dao().getSKUAndUnitIdAndUnitMaps();
        for (String skuId : selectedSkuIdList)
        {
            //去掉末尾2个字符的状态后缀得到SKU
            String id = skuId.substring(0, skuId.length() - 2);
            Map<String, ProductUnitEntity> unitIdAndUnitMap = skuAndUnitIdAndUnitMaps.get(id);
            if (unitIdAndUnitMap == null || unitIdAndUnitMap.isEmpty())
                continue;
            for (String productId : unitIdAndUnitMap.keySet())
            {
                // Products whose cap is already cached are left out, so only the missing caps are
                // requested.
                if (productIdAndTotalLimitCountMap.containsKey(productId))
                    continue;
                productIds.add(productId);
            }
        }

        String joinedIds = android.text.TextUtils.join(",", productIds);
        String lastIds = MPU.getLastRequestLimitCountProductIDs();
        if (lastIds != null && lastIds.equals(joinedIds))
        {
            LogEx.i(TAG, "本次请求的产品ID和上次请求的完全一样,已忽略请求接口", "Size=", productIds.size());
            return;
        }
        else
            MPU.setLastRequestLimitCountProductIDs(joinedIds).commit();

        LogEx.i(TAG, "请求中", "选中SKU状态的数量=", selectedSkuIdList.size(),"实际请求产品ID数量=", productIds.size());


        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("CustomerReturnLimit.ReturnLimit.ReturnLimit")
                .addRequestParams("CustomerId",customerId)
                .addRequestParams("ProductIds", productIds)
                .setOnError(error ->{
                    MPU.setLastRequestLimitCountProductIDs(null).commit(); //清除上次请求的产品ID,以便下次重新请求
                    LogEx.w(TAG, "获取出现错误了", error.getMessage());
                    MessageUtils.showOkMessageBox(context, TextUtils.getString(R.string.h1088),error.getMessage());//给个提示吧，不然用户完全不知道发生了什么
                })
                .setOnSuccess(response -> {
                    // A response without Data is handled like a failure, and the cached caps stay
                    // unchanged.
                    if (response.Data == null)
                    {
                        MPU.setLastRequestLimitCountProductIDs(null).commit(); //清除上次请求的产品ID,以便下次重新请求
                        LogEx.w(TAG, customerId,"返回的数据Data不符合预期 response.Data == null");
                    }
                    else
                    {
                        // putAll keeps caps cached for other products and replaces any key the
                        // server returned again.
                        productIdAndTotalLimitCountMap.putAll(response.Data.getProductIdAndTotalLimitCountMap());
                        MPU.setProductIdAndTotalLimitCountMap(productIdAndTotalLimitCountMap).commit();
                        LogEx.d(TAG, "本次获取成功数量=", response.Data.getProductIdAndTotalLimitCountMap().size(), "总的数量=",  productIdAndTotalLimitCountMap.size());
                    }
                }).requestAsyncWithDialog(context, ApiResponse.class, TextUtils.getString(R.string.d1025));

    }

    //---------------------- class ----------------------

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{}


    /**
     * The payload's product list, converted on demand into an ID-to-cap map.
     */
    public static class ApiResponseData
    {
        public List<ProductTotal> ProductDetail;

        /**
         * Built lazily once per response object and then reused on every later call.
         */
        private transient Map<String, Integer> mProductIdAndTotalLimitCountMap;
        /**
         * 将返回的数据中的部分产品的数量转换为Map，其中以产品ID为键
         *
         * @return 带有退货数量限制的产品MAP
         */
        @NonNull
        public Map<String, Integer> getProductIdAndTotalLimitCountMap()
        {
            if (mProductIdAndTotalLimitCountMap == null)
            {
                mProductIdAndTotalLimitCountMap = new HashMap<>();
                // A missing or empty list yields an empty map, and that empty map is cached too.
                if (ProductDetail == null || ProductDetail.size() <= 0) return mProductIdAndTotalLimitCountMap;

                for (ProductTotal productTotal : ProductDetail)
                {
                    // Entries with blank IDs are dropped because they cannot be matched to a
                    // product.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(productTotal.ProductID))
                    {
                        LogEx.w(TAG, "接口返回了产品ID为空的数据,直接忽略", "pId=", productTotal.ProductID,"数量=", productTotal.Total);
                        continue;
                    }

                    // Negative totals are dropped, while a total of 0 is kept, so any positive
                    // count for that product then fails the check.
                    if(productTotal.Total < 0)
                    {
                        LogEx.w(TAG, "接口返回了数量小于0的数据,直接忽略", "pId=", productTotal.ProductID,"数量=", productTotal.Total);
                        continue;
                    }

                    // For a duplicate ID the last entry wins, so (A,3) followed by (A,5) stores
                    // A→5.
                    if (mProductIdAndTotalLimitCountMap.containsKey(productTotal.ProductID))
                        LogEx.w(TAG, "接口返回了同一个产品ID居然有重复的数量,将以最后的数量为准", "pId=", productTotal.ProductID,"上一个数量=", mProductIdAndTotalLimitCountMap.get(productTotal.ProductID),"当前数量=", productTotal.Total);
                    mProductIdAndTotalLimitCountMap.put(productTotal.ProductID, productTotal.Total);
                }
            }
            return mProductIdAndTotalLimitCountMap;
        }
    }

    /**
     * One product's returnable total, filled into these public fields from the response.
     */
    public static class ProductTotal
    {
        public String ProductID;
        public int Total;
    }

    /**
     * Log tag used by every LogEx call in this class.
     */
    private static final String TAG = "获取门店退货数量限制";
}
