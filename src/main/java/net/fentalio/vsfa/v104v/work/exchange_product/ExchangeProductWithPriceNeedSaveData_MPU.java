/*
 * Keeps the editable state of one exchange document: the products chosen for the recycle list and
 * the return list, and the price, suggested price and count per product unit. It also keeps the
 * running totals for both lists. Every price and count key is the current list mode, then the
 * product-and-status ID, then the unit ID, so the two lists never share entries. Each setter and
 * clear() fires a debounced change callback. refreshTotalInfo recomputes the totals for the list
 * that is currently active and then updates the difference between the two lists.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;

public class ExchangeProductWithPriceNeedSaveData_MPU implements INeedSaveData {
    /**
     * Product-plus-stock-status IDs chosen in recycle mode; refreshTotalInfo drops the last two
     * characters of each entry to get the product ID.
     */
    public final List<String> mSelecedRecycleIdStatusList = new ArrayList<String>();
    public final List<String> mSelecedReturnIdStatusList = new ArrayList<String>();
    /**
     * These values are prefixed to every map key, so the same product unit has separate entries
     * for recycle (1) and return (2).
     */
    public static final int LIST_MODE_RECYCLE = 1;
    public static final int LIST_MODE_RETURN = 2;

    //region 价格与数量
    public final Map<String, String> mSelecedListModeSkuStatusUnitIdAndPriceMap = new HashMap<String, String>();
    /**
     * Count per mode+idStatus+unitId key. For example, mode 1, idStatus "P00101" and unit "U1"
     * give the key "1P00101U1".
     */
    public final Map<String, Integer> mSelecedListModeSkuStatusUnitIdAndCountMap = new HashMap<String, Integer>();
    /**
     * 建议终端零售价
     */
    public final Map<String, String> mSelecedListModeSkuStatusUnitIdAndSuggestionPriceMap = new HashMap<String, String>();
    public CharSequence getTotalCount() {
        return mTotalCount;
    }

    /**
     * Transient display totals are rebuilt by refreshTotalInfo and stay unset until it first runs.
     */
    private transient CharSequence  mTotalCount;
    protected final transient ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();

    public BigDecimal getTotalAmount() {
        return mTotalAmount;
    }

    /**
     * Amount of the active list only; it is copied into the recycle or return total according to
     * the mode at refresh time.
     */
    private transient BigDecimal mTotalAmount;

    public BigDecimal getTotalDiffAmount() {
        return mTotalDiffAmount;
    }

    /**
     * 差额
     */
    private BigDecimal mTotalDiffAmount = BigDecimal.ZERO;

    public BigDecimal getTotalAmount4Recycle() {
        return mTotalAmount4Recycle;
    }

    /**
     * 回收总金额
     */
    private BigDecimal mTotalAmount4Recycle = BigDecimal.ZERO;

    public BigDecimal getTotalAmount4Return() {
        return mTotalAmount4Return;
    }

    /**
     * 销售总金额
     */
    private BigDecimal mTotalAmount4Return = BigDecimal.ZERO;

    /**
     * 换货单号
     */
    public String ReplaceNumber;

    /**
     * Generated lazily from VSfaConfig on first read and then kept, so the number stays stable for
     * this document.
     */
    public String getReplaceNumber() {
        if (ReplaceNumber == null) {
            ReplaceNumber = VSfaConfig.getSerialNumber();
        }
        return ReplaceNumber;
    }
    //endregion

    //region get  set

    public ProductTotalInfoHelper getTotalInfo(){
        return mTotalInfo;
    }


    private final transient ProductUnitEntity.Dao mUnitDao = new ProductUnitEntity.Dao();

    /**
     * Returns 0 when no count has been set for the key in the current mode.
     */
    public int getProductCount(String idStatus,String pProductUnitId) {
        idStatus = mCurrentListMode+idStatus;
        String key = idStatus + pProductUnitId;
        Integer result = mSelecedListModeSkuStatusUnitIdAndCountMap.get(key);
        return result == null ? 0 : result;
    }

    /**
     * Returns null when no price has been set for the key in the current mode.
     */
    public String getProductPrice(String idStatus,String pProductUnitId) {
        idStatus = mCurrentListMode+idStatus;
        String key = idStatus + pProductUnitId;
        return mSelecedListModeSkuStatusUnitIdAndPriceMap.get(key);
    }


    /**
     * 设置置换产品的数量
     */
    public void setProductCount(String idStatus,String pProductUnitId, int count) {
        // The mode prefix is applied here, so a caller must set mCurrentListMode before writing to
        // the right list.
        idStatus = mCurrentListMode+idStatus;
        mSelecedListModeSkuStatusUnitIdAndCountMap.put(idStatus+pProductUnitId, count);
        performPriceOrCountChanged();
    }

    /**
     * 设置置换产品的价格
     */
    public void setProductPrice(String idStatus,String pProductUnitId, String unitPrice, String pSuggestionPrice) {
        // Price and suggested price are stored under the same key and always written together.
        idStatus = mCurrentListMode+idStatus;
        mSelecedListModeSkuStatusUnitIdAndPriceMap.put(idStatus+pProductUnitId, unitPrice);
        mSelecedListModeSkuStatusUnitIdAndSuggestionPriceMap.put(idStatus+pProductUnitId, pSuggestionPrice);
        performPriceOrCountChanged();
    }


    /**
     * 当前列表模式
     */
    public int mCurrentListMode = LIST_MODE_RECYCLE;
    //endregion
    public void clear(){
        // Empties the selections, prices and counts of both modes, but the stored totals remain
        // until refreshTotalInfo runs again.
        mSelecedRecycleIdStatusList.clear();
        mSelecedReturnIdStatusList.clear();
        mSelecedListModeSkuStatusUnitIdAndPriceMap.clear();
        mSelecedListModeSkuStatusUnitIdAndCountMap.clear();
        mSelecedListModeSkuStatusUnitIdAndSuggestionPriceMap.clear();
        performPriceOrCountChanged();
    }


    /**
     * 修改价格或介质数量时的回调
     */
    private transient Runnable mOnPriceOrCountChangedListener;
    private transient DebounceHelper mPriceOrCountChangedDebounceHelper;
    public void setOnPriceOrCountChangedListener(Runnable onPriceOrCountChangedListener){
        mOnPriceOrCountChangedListener = onPriceOrCountChangedListener;
    }
    /**
     * The DebounceHelper is created on first change with a delay of 200, and rapid edits are
     * collapsed into one callback. The listener is read when the callback fires, so one set after
     * the change still receives it; a null listener is skipped.
     */
    private void performPriceOrCountChanged() {
        if(mPriceOrCountChangedDebounceHelper  == null) {
            mPriceOrCountChangedDebounceHelper = new DebounceHelper(200, () -> {
                Runnable onPriceOrCountChanged = mOnPriceOrCountChangedListener;
                if (onPriceOrCountChanged != null) onPriceOrCountChanged.run();
            });
        }
        mPriceOrCountChangedDebounceHelper.invoke();
    }
    //region 总金额、单品总数、总数计算
    public List<String> getCurrentList(){
        // Any mode value other than recycle selects the return list.
        return mCurrentListMode == LIST_MODE_RECYCLE ? mSelecedRecycleIdStatusList : mSelecedReturnIdStatusList;
    }

    /**
     * Only the active list is recomputed. Units whose count is zero or less are skipped, and each
     * remaining unit adds price × count to the total and to mTotalInfo by product group and unit
     * name.
     */
    public void refreshTotalInfo() {
        mTotalAmount = BigDecimal.ZERO;
        mTotalCount = "";
        mTotalDiffAmount = BigDecimal.ZERO;
        mTotalInfo.clear();
        for(String idStatus : getCurrentList()) {
            // Assumes the stock status takes the last two characters, e.g. "P00101" yields product
            // "P001".
            String productId = idStatus.substring(0,idStatus.length() - 2);
            for (ProductUnitEntity unit:mUnitDao.getUnitList(productId)) {
                BigDecimal count = Utils.obj2BigDecimal(getProductCount(idStatus,unit.getProductID()));
                if(count.compareTo(BigDecimal.ZERO) <= 0)
                    continue;
                BigDecimal price = Utils.obj2BigDecimal(getProductPrice(idStatus,unit.getProductID()));
                BigDecimal amount = price.multiply(count);
                mTotalAmount = mTotalAmount.add(amount);
                mTotalInfo.addCountByProductBelongKeyAndUnitName(unit.getProductBelongKey(), unit.getUnit(), count.intValue(), amount);
            }
        }
        mTotalCount = mTotalInfo.getTotalCountDisplayStringByUnitName();
        if(mCurrentListMode == LIST_MODE_RECYCLE)
            mTotalAmount4Recycle = mTotalAmount;
        else
            mTotalAmount4Return = mTotalAmount;
        // Difference is return minus recycle. For example, with return 50 and recycle 30 it gives
        // 20; the other list's total comes from its last refresh.
        mTotalDiffAmount = mTotalAmount4Return.subtract(mTotalAmount4Recycle);
    }
    //endregion

}
