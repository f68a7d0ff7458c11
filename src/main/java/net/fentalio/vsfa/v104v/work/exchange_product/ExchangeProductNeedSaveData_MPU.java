/*
 * Keeps the state of a multi-unit exchange: a lazily created replacement serial number, public
 * collections linking selected recycle entries to return SKUs and counts, and two private price
 * maps. putProductPrice fills the price maps, and the getters read them back under the same
 * concatenated key, falling back to the product's own formatted price.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

public class ExchangeProductNeedSaveData_MPU implements INeedSaveData
{
    /** 替换号码 */
    public String ReplaceNumber;

    /** 选择回收商品Id-(商品状态etc.)列表 */
    public final List<String> mSelecedRecycleIdStatusList = new ArrayList<String>();
    /** 退货商品Id-状态etc.->是否为是同SKU换新 */
    public final Map<String, Boolean> mSelecedRecycleIdStatusAndIsExchangeSelfMap = new HashMap<String, Boolean>();
    /** 退货商品Id-状态etc.->退货SKUID-状态etc.列表 */
    public final Map<String, List<String>> mSelecedRecycleIdStatusAndReturnIdStatusListMap = new HashMap<String, List<String>>();
    /** Key=回收SKUID-状态etc.,退货SKUID-状态etc.,退货产品ID */
    public final Map<String, Integer> mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap = new HashMap<String, Integer>();

    /**
     * Keyed by recycleIdStatus and productID joined directly, e.g. "R1-0" and "P9" give "R1-0P9";
     * only putProductPrice writes it.
     */
    private final Map<String, String> mSelecedRecycleIdStatusUnitIdAndPriceMap = new HashMap<String, String>();
    /**
     * Uses the same key as the price map; putProductPrice writes both maps together, so a key
     * present in one is present in the other.
     */
    private final Map<String, String> mSelecedRecycleIdStatusUnitIdAndLogicPriceMap = new HashMap<String, String>();

    @NonNull
    public String getProductUnitLogicPrice(String recycleIdStatus, ProductUnitEntity productUnit)
    {
        // The lookup finds a stored value only when given the same productID that was passed to
        // putProductPrice.
        String price = mSelecedRecycleIdStatusUnitIdAndLogicPriceMap.get(recycleIdStatus + productUnit.getProductID());
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(price))
        {
            return price;
        }
        else
        {
            // Falls back to the standard price, the same source the ProductUnitEntity overload of
            // getProductUnitPrice uses.
            return NumberFormatUtils.getPrice(productUnit.getStandardPrice());
        }
    }

    @NonNull
    public String getProductUnitPrice(String recycleIdStatus, ProductUnit productUnit)
    {
        // Returns a stored value only if it passes TextUtils' non-empty, non-whitespace check;
        // otherwise the unit's formatted product price is used.
        String price = mSelecedRecycleIdStatusUnitIdAndPriceMap.get(recycleIdStatus + productUnit.getProductID());
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(price))
        {
            return price;
        }
        else
        {
            return NumberFormatUtils.getPrice(productUnit.getProductPrice());
        }
    }

    @NonNull
    public String getProductUnitPrice(String recycleIdStatus, ProductUnitEntity productUnit)
    {
        String price = mSelecedRecycleIdStatusUnitIdAndPriceMap.get(recycleIdStatus + productUnit.getProductID());
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(price))
        {
            return price;
        }
        else
        {
            return NumberFormatUtils.getPrice(productUnit.getStandardPrice());
        }
    }

    /**
     * Creates the serial number on the first call and caches it in ReplaceNumber, so later calls
     * return the same value until the field is set back to null.
     */
    public String getReplaceNumber()
    {
        if (ReplaceNumber == null)
        {
            ReplaceNumber = VSfaConfig.getSerialNumber();
        }
        return ReplaceNumber;
    }

    public void putProductPrice(String recycleIdStatus, String productID
            , String price, String logicPrice)
    {
        mSelecedRecycleIdStatusUnitIdAndPriceMap.put(recycleIdStatus + productID, price);
        mSelecedRecycleIdStatusUnitIdAndLogicPriceMap.put(recycleIdStatus + productID, logicPrice);
    }
}
