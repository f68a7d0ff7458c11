/*
 * Backs a list where each row is a selected SKU (a small product) shown with its optional big
 * product, and lets the user enter a price and a count for each. initData loads the products for
 * the selected org and builds the lookup maps that every other method reads. convertView binds a
 * row and wires listeners that write into the shared price and count maps. refreshTotalAmount and
 * refreshFenChengAmount then recompute totals from those maps and views, and hand the results to
 * abstract setters that a subclass implements. State is written to and read from
 * JMLRXSB_StateManager through save2cache and restoreFromCache.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

/**
 * Items are product TID strings of small products, not indexes. A subclass receives the formatted
 * grand totals through setTotalAmount and setFenChengAmount.
 */
public abstract class JMLRXSB_ListAdapter extends BaseAdapterEx3<String>
{
    /**
     * Prices the user typed, keyed by the TID of a small or big product. getCurrentPrice prefers
     * this over the standard and default prices. Entries are written only when
     * OnFocusChangeListener4Price accepts a changed price.
     */
    public final Map<String,BigDecimal> mSelectedProductIdAndUserInputPriceMap = new HashMap<>();
    /**
     * Counts keyed by TID for both small and big products; a missing key means no quantity. The
     * listeners remove a key rather than store a value whose int part is zero or less.
     */
    public final Map<String,BigDecimal> mSelectedProductIdAndCountMap = new HashMap<>();
    public final Map<String, String> mProductIdAndRateMap =new HashMap<>();//默认的提成率
    /**
     * Per-TID strings read in initData from the StandardPrice, CostPrice and Rate columns. When
     * present they take priority over the entity's own getters.
     */
    public final Map<String, String> mProductIdAndStandardPriceMap =new HashMap<>();
    public final Map<String,String> mProductIdAndCostPriceMap =new HashMap<>();
    /**
     * Selected small-product TIDs in display order. This is the list handed to the adapter as its
     * original items, and the list saved to the cache.
     */
    public final ArrayList<String> mSelectedSKUList = new ArrayList<>();
    /**
     * Distinct SKUs of all loaded products, in first-seen order.
     */
    public final List<String> mCouldSelectedSkuList = new ArrayList<>();
    /**
     * Maps an SKU to a loaded product whose TID differs from that SKU; that product is shown as
     * the row's big product. An SKU with no such product has no entry.
     */
    public final Map<String, ProductEntity> mSKUAndBigProductIdMap = new HashMap<>();
    /**
     * Cache behind getProductEntityById, filled by initData and by fallback lookups.
     */
    private final Map<String, ProductEntity> mProductIdAndEntityMap = new HashMap<>();
    /**
     * TIDs resolved only through the fallback lookup in getProductEntityById. convertView hides
     * the small-product part of their rows.
     */
    private final List<String> mFakeSmallProductTidList = new ArrayList<>();
    private ProductEntity.ProductEntityDao mProductEntityDao;
    /**
     * Null means not yet resolved; getSelectedOrgId fills it in on first use.
     */
    private String mSelectedOrgId;
    public final JMLRXSB_StateManager mCache ;

    public JMLRXSB_ListAdapter(Context context)
    {
        // The item list starts as the empty selected list. Nothing is loaded into the state
        // manager here; restoreFromCache and getSelectedOrgId read from it later.
        super(context, R.layout.jml_rxsb_add_list_item,null);
        setOriginalItems(mSelectedSKUList);
        mCache = new JMLRXSB_StateManager();
    }

    @NonNull
    public List<String> checkIsOk4Save()
    {
        List<String> invalidNameList = new ArrayList<>();
        for (String pId_Small:mSelectedSKUList)
        {
            String pId_Big = getBigProductIdBySKU(pId_Small);
            BigDecimal _smallProductCount = mSelectedProductIdAndCountMap.get(pId_Small);
            boolean _smallProductIdIsNull = _smallProductCount == null || _smallProductCount.intValue() <= 0;
            BigDecimal _bigProductCount = mSelectedProductIdAndCountMap.get(pId_Big);
            boolean _isMissingBigProduct = _bigProductCount == null || _bigProductCount.intValue() <= 0;
            if(!_smallProductIdIsNull || !_isMissingBigProduct) continue;
            // getProductEntityById throws if the TID cannot be resolved, so an unknown selected ID
            // aborts the whole check.
            invalidNameList.add(String.format("%s",getProductEntityById(pId_Small).getProductName()));
        }
        return invalidNameList;
    }

    @Override
    public void convertView(ViewHolder holder, @NonNull final String position)
    {
        final ProductEntity smallProduct = getProductEntityById(position);
        // This check must follow the getProductEntityById call above, because that call adds the
        // TID to the fake list when it resolves it through the fallback lookup.
        boolean mIsFakeSmallProduct = mFakeSmallProductTidList.contains(position);
        String pId_Small = position,pId_Big=null;
        ProductImageHelper.showProductImage(pId_Small,holder.getImageView(R.id.imgProductImage));
        ((TextView) holder.getView(R.id.tvProductName)).setText(smallProduct.getProductName());
        ProductEntity bigProduct = mSKUAndBigProductIdMap.get(position);
        // Views are recycled, so each hidden branch also clears text that an earlier row may have
        // left.
        if(bigProduct == null)
        {
            holder.getView(R.id.llBig).setVisibility(View.GONE);
            holder.getTextView(R.id.tvBigCostPrice).setText(null);
            holder.getTextView(R.id.tvBigUnitPrice).setText(null);
        }
        else
        {
            pId_Big = bigProduct.getTID();
            holder.getView(R.id.llBig).setVisibility(View.VISIBLE);
            // The CostPrice value loaded in initData wins over the entity's getter; the entity
            // value is used only when the map has no key.
            if (mProductIdAndCostPriceMap.containsKey(pId_Big))
                holder.getTextView(R.id.tvBigCostPrice).setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(pId_Big)));
            else
                holder.getTextView(R.id.tvBigCostPrice).setText(NumberFormatUtils.getPrice(bigProduct.getCostPrice()));
            if (TextUtils.isEmptyOrOnlyWhiteSpace(bigProduct.getProductUnit()))
                holder.getTextView(R.id.tvBigUnitPrice).setText("元");
            else
                holder.getTextView(R.id.tvBigUnitPrice).setText(String.format(TextUtils.getString(R.string.z1071), bigProduct.getProductUnit()));
        }
        if(mIsFakeSmallProduct)
        {
            holder.getView(R.id.llsmall).setVisibility(View.GONE);
            holder.getTextView(R.id.tvSmallCostPrice).setText(null);
            holder.getTextView(R.id.tvSmallUnitPrice).setText(null);
        }
        else
        {
            holder.getView(R.id.llsmall).setVisibility(View.VISIBLE);
            if (mProductIdAndCostPriceMap.containsKey(position))
                holder.getTextView(R.id.tvSmallCostPrice).setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(position)));
            else
                holder.getTextView(R.id.tvSmallCostPrice).setText(NumberFormatUtils.getPrice(smallProduct.getCostPrice()));
            if (TextUtils.isEmptyOrOnlyWhiteSpace(smallProduct.getProductUnit()))
                holder.getTextView(R.id.tvSmallUnitPrice).setText("元");
            else
                holder.getTextView(R.id.tvSmallUnitPrice).setText(String.format(TextUtils.getString(R.string.z1071), smallProduct.getProductUnit()));
        }
        if(bigProduct ==null)
        {
            holder.getView(R.id.llBig).setVisibility(View.GONE);
            holder.getTextView(R.id.tvBigFenChengBiLi).setText(null);
        }
        else
        {
            holder.getView(R.id.llBig).setVisibility(View.VISIBLE);
            // The rate shown here is later parsed back out of this text view by
            // refreshFenChengAmount.
            if (mProductIdAndRateMap.containsKey(pId_Big))
                holder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(pId_Big)));
            else
                holder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberFormatUtils.getPrice(bigProduct.getRate()));
        }
        if(mIsFakeSmallProduct)
        {
            holder.getView(R.id.llsmall).setVisibility(View.GONE);
            holder.getTextView(R.id.tvSmallFenChengBiLi).setText(null);
        }
        else
        {
            holder.getView(R.id.llsmall).setVisibility(View.VISIBLE);
            if (mProductIdAndRateMap.containsKey(position))
                holder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(position)));
            else
                holder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberFormatUtils.getPrice(smallProduct.getRate()));
        }
        // Copies captured by the anonymous listeners; the big ID stays null when the SKU has no
        // big product.
        final String pId_Small_ForLambda = pId_Small;
        final String pId_Big_ForLambda = pId_Big;
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.label_info_DeleteEnsure)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialogInterface, int i)
                        {
                            // Removes the row from both the original and the filtered lists, then
                            // drops the price and count entries of the small and big product.
                            // Removing a null big ID from a HashMap does nothing. Totals are
                            // recomputed before the list is redrawn.
                            getOriginaItems().remove(pId_Small_ForLambda);
                            getItems().remove(pId_Small_ForLambda);
                            mSelectedProductIdAndUserInputPriceMap.remove(pId_Small_ForLambda);
                            mSelectedProductIdAndCountMap.remove(pId_Small_ForLambda);
                            mSelectedProductIdAndUserInputPriceMap.remove(pId_Big_ForLambda);
                            mSelectedProductIdAndCountMap.remove(pId_Big_ForLambda);
                            refreshTotalAmount();
                            refresh();
                        }
                    })
                    .show();
            }
        });

        if(bigProduct == null)
        {
            holder.getView(R.id.llBigprice).setVisibility(View.GONE);
            holder.getTextView(R.id.tv_big_unit).setText(null);
            // Listeners are detached so a recycled view stops acting on the previous row's
            // product.
            holder.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(null);
            holder.getEditTextEx(R.id.edt_big_price).setText(null);
            holder.getView(R.id.btn_big_count_minus).setOnClickListener(null);
            holder.getView(R.id.btn_big_count_plus).setOnClickListener(null);
            holder.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
            holder.getEditTextEx(R.id.edt_big_count).setText(null);
        }
        else
        {
            holder.getView(R.id.llBigprice).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tv_big_unit).setText(bigProduct.getProductUnit());
            holder.getTextView(R.id.tv_big_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(
                holder.getTextView(R.id.tv_big_unit).getText())?View.GONE:View.VISIBLE);
            // Shows the current price using the same priority that the totals use.
            holder.getEditTextEx(R.id.edt_big_price).setText(getCurrentPrice(bigProduct));
            holder.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(new OnFocusChangeListener4Price(bigProduct));
            holder.getView(R.id.btn_big_count_minus).setOnClickListener(new OnButtonClickListener4CountWhenSubtract(pId_Big_ForLambda, holder.getEditTextEx(R.id.edt_big_count)));
            holder.getView(R.id.btn_big_count_plus).setOnClickListener(new OnButtonClickListener4CountWhenAdd(pId_Big_ForLambda, holder.getEditTextEx(R.id.edt_big_count)));
            // The old watcher is removed before setText, so filling the field does not fire a
            // watcher bound to a recycled row's product. The new watcher is added only after the
            // text is set, so binding never changes the count map.
            holder.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
            holder.getEditTextEx(R.id.edt_big_count).setText(mSelectedProductIdAndCountMap.containsKey(pId_Big) ? NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(pId_Big)) : null);
            holder.getEditTextEx(R.id.edt_big_count).addTextChangedListener(new OnTextChangedListener4Count(bigProduct, holder));
        }
        if(mIsFakeSmallProduct)
        {
            holder.getView(R.id.llSmallprice).setVisibility(View.GONE);
            holder.getTextView(R.id.tv_Small_unit).setText(null);
            holder.getEditTextEx(R.id.edt_Small_price).setOnFocusChangeListener(null);
            holder.getEditTextEx(R.id.edt_Small_price).setText(null);
            holder.getView(R.id.btn_Small_count_minus).setOnClickListener(null);
            holder.getView(R.id.btn_Small_count_minus).setOnClickListener(null);
            holder.getEditTextEx(R.id.edt_Small_count).clearAllTextChangedListener();
            holder.getEditTextEx(R.id.edt_Small_count).setText(null);
        }
        else
        {
            holder.getView(R.id.llSmallprice).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tv_Small_unit).setText(smallProduct.getProductUnit());
            holder.getTextView(R.id.tv_Small_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(
                holder.getTextView(R.id.tv_Small_unit).getText())?View.GONE:View.VISIBLE);
            holder.getEditTextEx(R.id.edt_Small_price).setText(getCurrentPrice(smallProduct));
            holder.getEditTextEx(R.id.edt_Small_price).setOnFocusChangeListener(new OnFocusChangeListener4Price(smallProduct));
            holder.getView(R.id.btn_Small_count_minus).setOnClickListener(new OnButtonClickListener4CountWhenSubtract(pId_Small_ForLambda, holder.getEditTextEx(R.id.edt_Small_count)));
            holder.getView(R.id.btn_Small_count_plus).setOnClickListener(new OnButtonClickListener4CountWhenAdd(pId_Small_ForLambda, holder.getEditTextEx(R.id.edt_Small_count)));
            holder.getEditTextEx(R.id.edt_Small_count).clearAllTextChangedListener();
            holder.getEditTextEx(R.id.edt_Small_count).setText(mSelectedProductIdAndCountMap.containsKey(pId_Small) ? NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(pId_Small)) : null);
            holder.getEditTextEx(R.id.edt_Small_count).addTextChangedListener(new OnTextChangedListener4Count(smallProduct, holder));
        }
        // Runs last because it reads counts and rates back from the text views filled above.
        refreshFenChengAmount(holder);
    }

    @Nullable
    public String getBigProductIdBySKU(String pId_Small)
    {
        ProductEntity bigProduct = mSKUAndBigProductIdMap.get(pId_Small);
        if(bigProduct == null)return null;
        return bigProduct.getTID();
    }

    /**
     * The priority is the user-entered price, then the StandardPrice from initData, then the
     * entity's new price. The result is a formatted string that callers parse back. For example,
     * with no typed price and StandardPrice "12", the formatted 12 is returned.
     */
    public String getCurrentPrice(ProductEntity product)
    {
        if(mSelectedProductIdAndUserInputPriceMap.containsKey(product.getTID()))
            return NumberFormatUtils.getPrice(mSelectedProductIdAndUserInputPriceMap.get(product.getTID())); //显示用户预先输入的价格
        else if(mProductIdAndStandardPriceMap.containsKey(product.getTID()))
            return NumberFormatUtils.getPrice(mProductIdAndStandardPriceMap.get(product.getTID())); //显示标准单价
        else
            return NumberFormatUtils.getPrice(product.getNewPrice()); //显示默认的价格
    }

    @NonNull
    public ProductEntity getProductEntityById(String productId)
    {
        productId = String.valueOf(productId);
        ProductEntity result = mProductIdAndEntityMap.get(productId);
        if(result != null)return result;
        result = mProductEntityDao.getFakeCouldSellProductById(productId);
        if(result != null)
        {
            mFakeSmallProductTidList.add(productId);
            mProductIdAndEntityMap.put(productId, result);
            return result;
        }

        throw new NullPointerException("无法从数据库找到以下产品信息:TID="+productId);
    }

    public String getSelectedOrgId()
    {
        if(mSelectedOrgId == null)
        {
            if(MS03_OrganizationEntity.isOrgManager())
                mSelectedOrgId = mCache.getSelectedOrgId();
            else
                mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
        }
        return mSelectedOrgId;
    }

    public void setSelectedOrgId(String selectedOrgId)
    {
        mSelectedOrgId = selectedOrgId;
    }

    @NonNull
    public String getSelectedOrgName()
    {
        return MS03_OrganizationEntity.DAO.getSelectedOrgName(getSelectedOrgId());
    }

    public void initData()
    {
        List<ProductEntity> productList;
        // The DAO must exist before any getProductEntityById call, including the fallback lookups.
        mProductEntityDao = new ProductEntity.ProductEntityDao(mContext);
        productList = mProductEntityDao.getProductList4JML_RXSB(getSelectedOrgId());
        mProductIdAndEntityMap.clear();
        mFakeSmallProductTidList.clear();
        mCouldSelectedSkuList.clear();
        mSKUAndBigProductIdMap.clear();

        mProductIdAndStandardPriceMap.clear();
        mProductIdAndCostPriceMap.clear();
        mProductIdAndRateMap.clear();
        for(ProductEntity product :productList)
        {
            mProductIdAndEntityMap.put(product.getTID(), product);
            if(!mCouldSelectedSkuList.contains(product.getSKU()))
            {
                mCouldSelectedSkuList.add(product.getSKU());
            }
            if(!product.getTID().equals(product.getSKU())) //排除SKU产品本身
                mSKUAndBigProductIdMap.put(product.getSKU(), product);

            mProductIdAndStandardPriceMap.put(product.getTID(), product.getValueNoNull("StandardPrice"));
            mProductIdAndCostPriceMap.put(product.getTID(), product.getValueNoNull("CostPrice"));
            mProductIdAndRateMap.put(product.getTID(), product.getValueNoNull("Rate"));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only this request and result code pair is handled; every other result is ignored.
        if(requestCode== 10000 && resultCode==2)
        {
            ArrayList<String> newProductData = data.getStringArrayListExtra("ProductData");
            if(newProductData != null && newProductData.size()>0)
            {
                // The new IDs are appended and the whole list is sorted by product name. Every ID
                // must resolve through getProductEntityById, or sorting throws.
                mSelectedSKUList.addAll(newProductData);
                Collections.sort(mSelectedSKUList, new Comparator<String>()
                {
                    @Override
                    public int compare(String skuA, String skuB)
                    {
                        ProductEntity productA = getProductEntityById(skuA);
                        ProductEntity productB = getProductEntityById(skuB);
                        if(productA == productB)return 0;
                        if(productA == null)return -1;
                        if(productB == null)return 1;
                        return productA.getProductName().compareTo(productB.getProductName());
                    }
                });
                setOriginalItems(mSelectedSKUList);
                refresh();
            }
        }
    }

    @Override
    protected List<String> performFiltering(@NonNull List<String> originalItems, CharSequence filterText, Object... outAdditions)
    {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(filterText))return originalItems; //没设置过滤条件 则显示所有

        filterText = filterText.toString().toLowerCase();
        List<String> resultList = new ArrayList<>();
        for(String position : originalItems)
        {
            if(performFiltering_isMatch(getProductEntityById(position), (String) filterText))
            {
                resultList.add(position);
            }
            else
            {
                ProductEntity bigProduct = mSKUAndBigProductIdMap.get(position);
                if(bigProduct != null && performFiltering_isMatch(bigProduct, (String) filterText))
                {
                    resultList.add(position);
                }

            }
        }
        return resultList;
    }

    private boolean performFiltering_isMatch(ProductEntity smallProduct,String filterText)
    {
        return smallProduct.getProductName().toLowerCase().contains(filterText) ||
                HanziToPinyinUtils.matchKeyWord2PinYin(smallProduct.getProductName(), filterText, 7) ||
                smallProduct.getBarCode().toLowerCase().contains(filterText) ||
                smallProduct.getProductNumber().toLowerCase().contains(filterText);
    }

    private void refreshFenChengAmount(final ViewHolder holder)
    {
        BigDecimal bAmount_big = Utils.obj2BigDecimal(holder.getTextView(R.id.edt_big_count).getText(),0d)
                .multiply(Utils.obj2BigDecimal(holder.getTextView(R.id.tvBigFenChengBiLi).getText(),0d));
        if(bAmount_big.compareTo(BigDecimal.ZERO)<0)bAmount_big = BigDecimal.ZERO;
        BigDecimal bAmount_small = Utils.obj2BigDecimal(holder.getTextView(R.id.edt_Small_count).getText(),0d)
                .multiply(Utils.obj2BigDecimal(holder.getTextView(R.id.tvSmallFenChengBiLi).getText(),0d));
        if(bAmount_small.compareTo(BigDecimal.ZERO)<0)bAmount_small = BigDecimal.ZERO;
        BigDecimal bAmount = bAmount_big.add(bAmount_small);
        if(bAmount.compareTo(BigDecimal.ZERO)<0)bAmount = BigDecimal.ZERO;
        holder.getTextView(R.id.tvTotalFenCheng).setText(String.format(
                TextUtils.getString(R.string.z1109),NumberFormatUtils.getPrice(bAmount)
        ));
    }

    public void refreshTotalAmount()
    {
        BigDecimal bAmount = BigDecimal.ZERO,bTotalFenCheng = BigDecimal.ZERO;

        for(String pId_Small : mSelectedSKUList)
        {
            String pId_Big = getBigProductIdBySKU(pId_Small);
            bAmount = bAmount.add(refreshTotalAmount_getTotalAmount(pId_Small));
            bAmount = bAmount.add(refreshTotalAmount_getTotalAmount(pId_Big));

            bTotalFenCheng = bTotalFenCheng.add(refreshTotalAmount_getTotalFenCheng(pId_Small));
            bTotalFenCheng = bTotalFenCheng.add(refreshTotalAmount_getTotalFenCheng(pId_Big));
        }

        setTotalAmount(NumberFormatUtils.getPrice(bAmount));
        setFenChengAmount(NumberFormatUtils.getPrice(bTotalFenCheng));
    }

    private BigDecimal refreshTotalAmount_getTotalAmount(String pId)
    {
        BigDecimal count = mSelectedProductIdAndCountMap.get(pId);
        if(count == null || count.intValue() <= 0)return BigDecimal.ZERO;
        BigDecimal price = Utils.obj2BigDecimal(getCurrentPrice(getProductEntityById(pId)), 0d);
        return price.multiply(count);
    }

    private BigDecimal refreshTotalAmount_getTotalFenCheng(String pId)
    {
        BigDecimal count = mSelectedProductIdAndCountMap.get(pId);
        if(count == null || count.intValue() <= 0)return BigDecimal.ZERO;
        ProductEntity singleProduct = getProductEntityById(pId);
        BigDecimal bFenChengBiLi = mProductIdAndRateMap.containsKey(pId)?
                Utils.obj2BigDecimal(mProductIdAndRateMap.get(pId), 0d)
                :Utils.obj2BigDecimal(singleProduct.getRate(), 0d);
        BigDecimal bFenChengAmount = count.multiply(bFenChengBiLi);
        if(bFenChengAmount.compareTo(BigDecimal.ZERO)<=0)bFenChengAmount = BigDecimal.ZERO;
        return bFenChengAmount;
    }

    public void restoreFromCache()
    {
        List<String> productIdSelectedList = mCache.getProductIdSelectedList();
        if(productIdSelectedList != null)
        {
            mSelectedSKUList.clear();
            mSelectedSKUList.addAll(productIdSelectedList);
        }
        Map<String, BigDecimal> productIdAndPriceMap = mCache.getProductIdAndPriceMap();
        if(productIdAndPriceMap != null)
        {
            mSelectedProductIdAndUserInputPriceMap.clear();
            mSelectedProductIdAndUserInputPriceMap.putAll(productIdAndPriceMap);
        }
        Map<String, BigDecimal> productIdAndCountMap = mCache.getProductIdAndCountMap();
        if(productIdAndCountMap != null)
        {
            mSelectedProductIdAndCountMap.clear();
            mSelectedProductIdAndCountMap.putAll(productIdAndCountMap);
        }
    }

    public void save2cache()
    {
        mCache.setSelectedOrgId(getSelectedOrgId());
        mCache.setProductIdList(mSelectedSKUList);
        mCache.setProductIdAndPriceMap(mSelectedProductIdAndUserInputPriceMap);
        mCache.setProductIdAndCountMap(mSelectedProductIdAndCountMap);
        mCache.commit();
    }

    private final class OnFocusChangeListener4Price implements View.OnFocusChangeListener
    {
        private final ProductEntity mProductEntity;
        OnFocusChangeListener4Price(ProductEntity productEntity)
        {
            mProductEntity = productEntity;
        }

        private boolean isPriceValidAndChanged(EditText edtPice)
        {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(edtPice.getText().toString()))
            {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1066));
                edtPice.setText(NumberFormatUtils.getPrice(mProductEntity.getNewPrice()));
                return false;
            }
            // -1 is the default returned on a parse failure, so a typed "-1" is also rejected as
            // an error.
            Double price = Utils.obj2double(edtPice.getText().toString(),-1d);
            if(price.doubleValue() == -1d)
            {
                ToastEx.makeTextAndShowLong(R.string.info_error);
                edtPice.requestFocus();
                return false;
            }
            Double minPrice,maxPrice;
            // A price equal to the price getCurrentPrice falls back to is not stored. It is compared
            // as a double, so "10" and "10.00" both match 10.
            if(price.doubleValue() == Utils.obj2double(getCurrentPrice(mProductEntity), 0d)) //跟原有的价格一样，视为未修改
            {
                return false;
            }
            // A missing or unparseable bound becomes 0, and either bound being 0 means no range.
            minPrice = Utils.obj2double(mProductEntity.getNewMinPrice(), 0d);
            maxPrice = Utils.obj2double(mProductEntity.getNewMaxPrice(),0d);
            // Without a range only the entity's new price is accepted. Example: standard 10 and
            // new 12; typing 12 differs from the current 10, passes this check and is stored.
            if(maxPrice.doubleValue() == 0d || minPrice.doubleValue() == 0d)
            {
                //未设置价格区间时不允许改价
                if(price.doubleValue() != Utils.obj2double(mProductEntity.getNewPrice(),0d))//输入的金额与建议金额不一致时需要弹提示信息
                {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_count_can_not_change_price));
                    edtPice.setText(NumberFormatUtils.getPrice(mProductEntity.getNewPrice()));
                    return false;
                }
            }
            else
            {
                //有价格区间时限制在区间内
                if(price < minPrice)
                {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_can_not_lower_minPrice,String.valueOf(minPrice)));//通知超出最小限价
                    edtPice.setText(String.valueOf(minPrice));
                    return true;
                }
                if(price > maxPrice)
                {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_can_not_biger_maxPrice,String.valueOf(maxPrice)));//通知不能高于最高限价
                    edtPice.setText(String.valueOf(maxPrice));
                }
            }
            return true;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Acts only when focus is lost, and is skipped while the activity finishes. The cast
            // requires the view's context to be an Activity.
            if(hasFocus)return;
            if(((Activity)v.getContext()).isFinishing())return;
            EditText edtText = (EditText)v;

            // The old user price is removed before validation, so getCurrentPrice compares against
            // the standard or default price. A rejected input then leaves no stale entry.
            mSelectedProductIdAndUserInputPriceMap.remove(mProductEntity.getTID());
            if (isPriceValidAndChanged(edtText)) {
                // Reads the text after validation, which may have replaced the input with a bound.
                mSelectedProductIdAndUserInputPriceMap.put(mProductEntity.getTID(), Utils.obj2BigDecimal(edtText.getText().toString(), 0d));
            }
            refreshTotalAmount();
        }
    }

    private class OnButtonClickListener4CountWhenSubtract implements View.OnClickListener
    {
        private final String pId;
        private final EditText edtCount;
        public OnButtonClickListener4CountWhenSubtract(String pId,EditText edtCount)
        {
            this.pId = pId;
            this.edtCount = edtCount;
        }

        @Override
        public void onClick(View v)
        {
            if (!mSelectedProductIdAndCountMap.containsKey(pId)) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1307));
                edtCount.setText(null);
                return;
            }
            // Example: a count of 2 becomes 1, which is stored and shown. A count of 1 becomes 0,
            // which removes the entry and clears the field.
            BigDecimal newCount = mSelectedProductIdAndCountMap.get(pId).subtract(BigDecimal.ONE);
            if(newCount.intValue() <= 0)
            {
                mSelectedProductIdAndCountMap.remove(pId);
                edtCount.setText(null);
            }
            else
            {
                mSelectedProductIdAndCountMap.put(pId, newCount);
                edtCount.setText(NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(pId)));
            }
        }
    }

    private class OnButtonClickListener4CountWhenAdd implements View.OnClickListener
    {
        private final String pId;
        private final EditTextEx edtCount;
        public OnButtonClickListener4CountWhenAdd(String pId,EditTextEx edtCount)
        {
            this.pId = pId;
            this.edtCount = edtCount;
        }

        @Override
        public void onClick(View v)
        {
            BigDecimal oldCount = mSelectedProductIdAndCountMap.get(pId);
            if(oldCount == null)oldCount = BigDecimal.ZERO;
            mSelectedProductIdAndCountMap.put(pId, oldCount.add(BigDecimal.ONE));

            v.setVisibility(View.VISIBLE);
            edtCount.setText(NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(pId)));
        }
    }

    private class OnTextChangedListener4Count implements TextWatcher
    {
        private final ProductEntity mProductEntity;
        private final ViewHolder mViewHolder;
        public OnTextChangedListener4Count(ProductEntity smallProduct, final ViewHolder viewHolder)
        {
            mViewHolder = viewHolder;
            mProductEntity = smallProduct;
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            try
            {
                // The entry is removed first, so empty, invalid, zero or negative text leaves the
                // product with no count.
                JMLRXSB_ListAdapter.this.mSelectedProductIdAndCountMap.remove(mProductEntity.getTID());
                // Non-empty text that fails int parsing is cleared with an error toast; a typed
                // "-1" hits the same default and is cleared too.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(editable.toString()) && Utils.obj2int(editable.toString(),-1) == -1)
                {
                    editable.clear();
                    editable.clearSpans();
                    ToastEx.makeTextAndShowLong(R.string.info_error);
                    return;
                }
                // Empty text parses to zero and ends with no count; setting zero is how a row's
                // quantity is deleted.
                BigDecimal newValue = Utils.obj2BigDecimal(editable, 0d);
                if(newValue.intValue() < 0)
                {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1307));
                    return;
                }
                if(newValue.intValue() == 0)return; //若等于0表示删除
                else JMLRXSB_ListAdapter.this.mSelectedProductIdAndCountMap.put(mProductEntity.getTID(),newValue);
            }
            finally
            {
                // The finally block runs even on early returns, so the totals always reflect the
                // removal above.
                refreshFenChengAmount(mViewHolder);
                refreshTotalAmount();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){}
    }

    /**
     * The subclass receives the formatted grand totals to display.
     */
    protected abstract void setFenChengAmount(String fenChengAmount);
    protected abstract void setTotalAmount(String totalAmount);


}
