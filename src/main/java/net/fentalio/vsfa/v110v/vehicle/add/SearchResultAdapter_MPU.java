/*
 * Adapter for SKU search over ProductSKUEntity or its stock subtype, matching the keyword against
 * SKUs found in the database and against the pinyin of the SKU name. Before the keyword match, an
 * item may be dropped by a category whitelist, an already-selected list, factory stock, the
 * dealer's product group or on-hand stock. Each of these checks is switched on by a setter or by a
 * lessee or build setting. The setters and the whitelist callable must be in place before
 * filtering, and an empty keyword returns the input list as is.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.RS112_Warehouse_ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS11_Product_CustomerGroupEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class SearchResultAdapter_MPU<T extends ProductSKUEntity> extends BaseAdapterEx3<T>
{
    /**
     * Keys of chosen items: the SKU plus its stock status for stock entities, and the SKU plus 01
     * for plain SKUs, so a plain SKU counts as selected only under that key.
     */
    private ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    private String mSelectedFactoryId;
    private boolean isNeedShowOnlyHadStock;
    private boolean isNeedCtrlByDealerId;

    public SearchResultAdapter_MPU(@NonNull Context context, @Nullable List<T> list)
    {
        super(context, R.layout.order_vehicle_sell_search_item, list);
    }

    /** 是否在从域(副库)的产品中按关键字查找 */
    private boolean mIsSlaveDomain;

    /**
     * Passes isSlaveDomain to the database SKU lookup in performFiltering; the other constructor
     * leaves it false.
     */
    public SearchResultAdapter_MPU(@NonNull Context context, boolean isSlaveDomain, @Nullable List<T> list)
    {
        this(context, list);
        mIsSlaveDomain = isSlaveDomain;
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull T skuInfo)
    {
        holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(skuInfo.getSKUName()));
        final TextView tvUseType = holder.getTextView(R.id.tvUseType);
        // Only stock entities carry a status to show; for plain SKUs the status view is hidden.
        if (skuInfo instanceof ProductSKUStockEntity)
        {
            StockStatusEnum.initTextView(tvUseType, ((ProductSKUStockEntity)skuInfo).getStockStatusKey());
        }
        else
        {
            tvUseType.setVisibility(View.GONE);
        }
    }


    /**
     * Asks the callable set through setIsNeedFilterJMLMP whether to apply the category whitelist.
     * No callable, a false answer or an exception all mean no whitelist filtering.
     */
    private boolean isNeedFilterJMLMP_ProductCategoryKeyWhiteList()
    {
        try
        {
            return mIsNeedFilterJMLMPListener != null && mIsNeedFilterJMLMPListener.call();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    @Nullable
    protected List<T> performFiltering(@NonNull List<T> originalList, CharSequence cs, Object... params)
    {
        if(BuildConfig.IS_DEV_FOR_JMLMF && isJXS && mSelectedFactoryId == null)
            return null;
        RS11_Product_CustomerGroupEntity pcgInfo = null;
        // Dealer filtering needs both lessee settings and setIsNeedCtrlByDealerId(true). When
        // those are on and no dealer key is set, null is returned instead of a list.
        if(CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer() && isNeedCtrlByDealerId)
        {
            if(mSelectedDealer == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealer.getKey()))
                return null;
            else
                pcgInfo = RS11_Product_CustomerGroupEntity.newInstance(mCustomerId, mProductCustomerGroupdIdFinal, mSelectedDealer.getKey());
        }
        String inputedKeyword = TextUtils.valueOfNoNull(cs);

        // This early return skips every per-item exclusion below, including the selected-list and
        // stock checks, and hands back the same list object.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(inputedKeyword))
            return originalList;

        // The database match runs once per call with the keyword and the domain flag; the loop
        // only tests membership in its result.
        List<String> productSkus = ProductSKUEntity.Dao.getMatchedSKUList(inputedKeyword, mIsSlaveDomain);
        final boolean isNeedFilterJMLMP_ProductCategoryKeyWhiteList = isNeedFilterJMLMP_ProductCategoryKeyWhiteList();

        final List<String> productCategoryKeyList = CM01_LesseeCM.getProductCategoryKeyWhiteList();
        List<T> result = new ArrayList<>();
        for (T skuInfo : originalList)
        {
            // With the whitelist on, an empty whitelist excludes every item.
            if(
                    (isNeedFilterJMLMP_ProductCategoryKeyWhiteList && (productCategoryKeyList.size() <= 0 || !productCategoryKeyList.contains(skuInfo.getProductCategoryKey())))
                    ||(mSelectedProductSkuAndStatusList.size() > 0 && (skuInfo instanceof ProductSKUStockEntity ? mSelectedProductSkuAndStatusList.contains(skuInfo.getSKU() + ((ProductSKUStockEntity)skuInfo).getStockStatus()) : mSelectedProductSkuAndStatusList.contains(skuInfo.getSKU() + "01")))
            )
                continue;
            if(BuildConfig.IS_DEV_FOR_JMLMF && isJXS)
            {
                if(mSelectedFactoryId == null || !RS112_Warehouse_ProductEntity.isTheFactoryHadTheProduct(mSelectedFactoryId, skuInfo.getSKU()))
                    continue;
            }
            if(CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer() && isNeedCtrlByDealerId)
            {
                if(mSelectedDealer == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealer.getKey()) || (pcgInfo != null && pcgInfo.isDoNotHadTheProduct(skuInfo.getSKU())))
                    continue;
            }
            // With setNeedShowOnlyHadStock(true), a stock entity needs stock under its own status.
            // A plain SKU is kept if any of the statuses 01, 02, 03 or 04 has stock.
            if(isNeedShowOnlyHadStock && ((skuInfo instanceof ProductSKUStockEntity) ? !StockOperationPresentation_MPU.getInstance().isHadStock(skuInfo.getSKU(), ((ProductSKUStockEntity) skuInfo).getStockStatus()) : !StockOperationPresentation_MPU.getInstance().isHadStock(skuInfo.getSKU(), "01") && !StockOperationPresentation_MPU.getInstance().isHadStock(skuInfo.getSKU(), "02") && !StockOperationPresentation_MPU.getInstance().isHadStock(skuInfo.getSKU(), "03") && !StockOperationPresentation_MPU.getInstance().isHadStock(skuInfo.getSKU(), "04")))
                continue;

            // An item is kept if its SKU is among the database matches or its SKU name matches the
            // keyword through pinyin, with 7 passed as given.
            if(
                !productSkus.contains(skuInfo.getSKU())
                && !HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(skuInfo.getSKUName()), inputedKeyword, 7)
            )
                continue;
            result.add(skuInfo);
        }
        return result;
    }

    private KeyValueEntity mSelectedDealer;
    private String mCustomerId;
    private String mProductCustomerGroupdIdFinal;
    private boolean isJXS = false;

    public void setSelectedDealer(String customerId, KeyValueEntity selectedDealer)
    {
        mCustomerId = customerId;
        mSelectedDealer = selectedDealer;
    }

    public void setProductCustomerGroupdIdFinal(String productCustomerGroupdIdFinal)
    {
        mProductCustomerGroupdIdFinal = productCustomerGroupdIdFinal;
    }

    public void setIsJXS(boolean isJXS)
    {
        this.isJXS = isJXS;
    }

    public void setSelectedFactoryId(String id)
    {
        mSelectedFactoryId = id;
    }

    public void setSelectedProductSkuAndStatusList(ArrayList<String> selectedProductSkuAndStatusList)
    {
        mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    /**
     * Called on each filtering pass that has a non-blank keyword, so its answer can change between
     * searches.
     */
    private Callable<Boolean> mIsNeedFilterJMLMPListener;
    public void setIsNeedFilterJMLMP(Callable<Boolean> l)
    {
        mIsNeedFilterJMLMPListener = l;
    }

    public void setNeedShowOnlyHadStock(boolean b)
    {
        this.isNeedShowOnlyHadStock = b;
    }

    public void setIsNeedCtrlByDealerId(boolean isNeedCtrlByDealerId)
    {
        this.isNeedCtrlByDealerId = isNeedCtrlByDealerId;
    }
}
