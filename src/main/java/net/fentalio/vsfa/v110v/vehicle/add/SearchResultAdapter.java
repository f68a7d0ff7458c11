/*
 * Adapter that lists ProductV1Entity rows and narrows them by a typed keyword. performFiltering
 * first checks that the factory and dealer chosen through the setters are present when the build
 * and lessee settings require them, and returns null if they are not. It then drops products
 * already selected, products the factory or dealer lacks, and products whose names, barcodes,
 * numbers or pinyin do not match the keyword. The setters must be called before filtering, since
 * performFiltering reads their fields directly.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v002v.entity.RS112_Warehouse_ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS11_Product_CustomerGroupEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public class SearchResultAdapter extends BaseAdapterEx3<ProductV1Entity>
{
    /**
     * Keys of products already chosen, each formed from the SKU followed by the stock status (SKU
     * P1 with status S gives P1S); matching products are left out of results. The setter replaces
     * this list reference rather than copying it.
     */
    private ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    private String mSelectedFactoryId;

    public SearchResultAdapter(@NonNull Context context, @NonNull List<ProductV1Entity> list)
    {
        super(context, R.layout.order_vehicle_sell_search_item, list);
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull ProductV1Entity productInfo)
    {
        holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(productInfo.getProductName()));
        StockStatusEnum.initTextView(holder.getTextView(R.id.tvUseType), productInfo.getStockSatus());
    }

    @Override
    @Nullable
    protected List<ProductV1Entity> performFiltering(@NonNull List<ProductV1Entity> originalList, CharSequence cs, Object... params)
    {
        // When IS_DEV_FOR_JMLMF and isJXS are set and no factory has been chosen, nothing can be
        // checked, so null is returned instead of a list.
        if(BuildConfig.IS_DEV_FOR_JMLMF && isJXS && mSelectedFactoryId == null)
            return null;
        RS11_Product_CustomerGroupEntity pcgInfo = null;
        // The dealer's product group lookup is built once per call and reused for every item in
        // the loop.
        if(CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer())
        {
            if(mSelectedDealer == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealer.getKey()))
                return null;
            else
                pcgInfo = RS11_Product_CustomerGroupEntity.newInstance(mCustomerId, mProductCustomerGroupdIdFinal, mSelectedDealer.getKey());
        }
        String inputedKeyword = TextUtils.valueOfNoNull(cs);

        // An empty or blank keyword skips the text match below, so every product that passes the
        // other checks is returned.
        final boolean containsEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(inputedKeyword);
        List<ProductV1Entity> result = new LinkedList<>();
        for (ProductV1Entity productInfo : originalList)
        {
            if(mSelectedProductSkuAndStatusList.contains(productInfo.getSKU() + productInfo.getStockSatus()))
                continue;
            if(BuildConfig.IS_DEV_FOR_JMLMF && isJXS)
            {
                if(mSelectedFactoryId == null || !RS112_Warehouse_ProductEntity.isTheFactoryHadTheProduct(mSelectedFactoryId, productInfo.getSKU()))
                    continue;
            }
            if(CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer())
            {
                if(mSelectedDealer == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealer.getKey()) || (pcgInfo != null && pcgInfo.isDoNotHadTheProduct(productInfo.getSKU())))
                    continue;
            }
            // Each field pair is joined before matching, so the keyword may hit either part or
            // span the join: name Cola and big name Box give ColaBox, which contains aB. The
            // pinyin check gets the joined names, with 7 passed as given.
            if(
                    !containsEmpty
                            && !(TextUtils.valueOfNoNull(productInfo.getProductName())+TextUtils.valueOfNoNull(productInfo.getBigProductName())).contains(inputedKeyword)
                            && !(TextUtils.valueOfNoNull(productInfo.getBarCode())+TextUtils.valueOfNoNull(productInfo.getBigBarCode())).contains(inputedKeyword)
                            && !(TextUtils.valueOfNoNull(productInfo.getProductNumber())+TextUtils.valueOfNoNull(productInfo.getBigProductNumber())).contains(inputedKeyword)
                            && !HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(productInfo.getProductName())+TextUtils.valueOfNoNull(productInfo.getBigProductName()), inputedKeyword, 7)
            )
                continue;
            result.add(productInfo);
        }
        return result;
    }


    /**
     * The dealer, customer and group ids feed the dealer filter; they are set through
     * setSelectedDealer and setProductCustomerGroupdIdFinal.
     */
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
}
