/*
 * Base list adapter for the multi-unit product picker: it draws the shared product info on each
 * row, leaves the rest of the row and its layout to subclasses, and filters the product list from
 * a FilterOptions object. Filtering applies type, favourite, subclass, belonging or brand, and
 * search conditions in turn. It tallies per-belonging counts into a map the activity supplies and
 * moves already selected rows to the top. Selection is kept as SKU-plus-stock-status strings in a
 * list that subclasses change and filtering reads.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public abstract class SelectProductAdapter_MPU_Base extends BaseAdapterEx3<ProductSKUStockEntity> {
    protected SelectProductActivity_MPU_Base mContext;
    /**
     * Each entry is the SKU followed directly by the stock status, so one SKU can be selected once
     * per status; the list is final and only its contents change.
     */
    protected final List<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * Favourite SKUs for the logged-in account, loaded on the first favourite-only pass and then
     * reused for the life of the adapter.
     */
    protected List<String> mFavoriteList;
    /**
     * Must be set before any filtering with options, since performFiltering clears this same map
     * instance and copies the new counts into it.
     */
    protected Map<String, Integer> mProductBelongKeyAndCountMap;
    protected Object mSelectedSkuAndStockStatusModelListMap;
    /**
     * Maps a SKU to its F12 brand key; used for counting and filtering when brand filtering is
     * enabled and the activity is not in gift-only mode.
     */
    protected Map<String, String> mSkuAndF12Map;
    /**
     * Stored from a gift-only pass whose belonging key contains 全部, then used to decide which rows
     * are counted in gift-only mode.
     */
    private String mTotalProductBleongKeyOfGift;

    public Map<String, Integer> getProductBelongKeyAndCountMap() {
        return mProductBelongKeyAndCountMap;
    }

    public void setProductBelongKeyAndCountMap(Map<String, Integer> productBelongKeyAndCountMap) {
        this.mProductBelongKeyAndCountMap = productBelongKeyAndCountMap;
    }

    public static class FilterOptions {
        public boolean OnlyShowFavorite;
        public String ProductTypeKey;
        public String ProductBelongKey;
        public String SearchText;
        public boolean OnlyShowZengPinMode;

        public FilterOptions setSearchText(CharSequence text) {
            // Null text is stored through valueOfNoNull, and returning this lets calls be chained.
            SearchText = TextUtils.valueOfNoNull(text);
            return this;
        }

    }

    public static class StockFilterOptions extends FilterOptions {
        public final Set<String> SelectedStockStatusList = new HashSet<>();
        public boolean ShowNoStock;
    }

    public SelectProductAdapter_MPU_Base(@NonNull SelectProductActivity_MPU_Base context, @NonNull List<ProductSKUStockEntity> datas) {
        super(context, 0, datas);
        this.mContext = context;
        // The layout is asked of the subclass while this constructor runs, so its
        // getItemLayoutResId must not depend on the subclass's own fields.
        mItemLayoutResId = getItemLayoutResId();
    }

    @NonNull
    public List<String> getSelectedProductSkuAndStatusList() {
        return mSelectedProductSkuAndStatusList;
    }

    @Nullable
    public Object getSelectedSkuAndStockStatusModelListMap() {
        return mSelectedSkuAndStockStatusModelListMap;
    }

    public void setSelectedSkuAndStockStatusModelListMap(Object selectedSkuAndStockStatusModelListMap) {
        this.mSelectedSkuAndStockStatusModelListMap = selectedSkuAndStockStatusModelListMap;
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull ProductSKUStockEntity data) {
        convertView_initBaseProductInfoView(holder, data);
        convertView_initOtherView(holder, data);
    }

    @LayoutRes
    protected abstract int getItemLayoutResId();

    protected abstract void convertView_initOtherView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull ProductSKUStockEntity data);

    protected void convertView_initBaseProductInfoView(BaseAdapterEx3.ViewHolder holder, ProductSKUStockEntity data) {
        // By default the row shows image and name and hides the promotion label; the unit-price
        // line is rewritten only when multi-unit mode is on.
        ProductImageHelper.showProductImage(data.getSKU(), holder.getImageView(R.id.imgProductImage));
        ((TextView) holder.getView(R.id.tvProductName)).setText(data.getSKUName());
        ((TextView) holder.getView(R.id.tvPromotion)).setVisibility(View.GONE);//默认隐藏，有些参数需要的时再打开显示控制
        if (CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
            convertView_initBaseProductInfoView_WhenEnableMultiProductUnitsMode(holder, data);
        }
    }

    protected void convertView_initBaseProductInfoView_WhenEnableMultiProductUnitsMode(BaseAdapterEx3.ViewHolder holder, ProductSKUStockEntity data) {
        ((TextView) (holder.getView(R.id.tvBigUnitPrice))).setVisibility(View.GONE);
        holder.getTextView(R.id.tvUnitPrice).setText(convertView_initBaseProductInfoView_WhenEnableMultiProductUnitsMode_getPriceInfo(data));
    }

    protected CharSequence convertView_initBaseProductInfoView_WhenEnableMultiProductUnitsMode_getPriceInfo(ProductSKUStockEntity data) {
        // One price-and-unit entry is appended per unit of the SKU, each followed by the unit
        // separator, so two units give entry, separator, entry, separator, and no units give empty
        // text.
        List<ProductUnitEntity> unitList = new ProductUnitEntity.Dao().getUnitList(data.getSKU());
        StringBuilder priceAndUnitBuilder = new StringBuilder();
        for (ProductUnitEntity unitEntity : unitList) {
            priceAndUnitBuilder.append(String.format(mContext.getString(R.string.label_PriceAndUnit)
                    , NumberUtils.getPrice(unitEntity.getStandardPrice()) + mContext.getString(R.string.label_Money_unit)
                    , TextUtils.valueOfNoNull(unitEntity.getUnit()))).append(CM01_LesseeCM.getUnitSpaceChars());
        }
        return priceAndUnitBuilder;
    }


    /**
     * The generic filter overloads are only pass-throughs marked deprecated; filter(FilterOptions,
     * FilterListener) is the call that hands performFiltering the options it expects.
     */
    @Override
    @Deprecated
    public void filter(Object... argsForPerformFiltering) {
        super.filter(argsForPerformFiltering);
    }

    @Override
    @Deprecated
    public void filter(CharSequence prefix) {
        super.filter(prefix);
    }

    @Override
    @Deprecated
    public void filter(CharSequence prefix, Filter.FilterListener listener) {
        super.filter(prefix, listener);
    }

    @Override
    @Deprecated
    public void filter(Filter.FilterListener listener, Object... argsForPerformFiltering) {
        super.filter(listener, argsForPerformFiltering);
    }


    public void filter(FilterOptions options, Filter.FilterListener listener) {
        // The options become the first extra argument, which performFiltering reads and casts
        // back.
        super.filter(listener, options);
    }

    @Override
    protected List<ProductSKUStockEntity> performFiltering(@NonNull List<ProductSKUStockEntity> originData, CharSequence constraint, Object... argsForPerformFiltering) {
        // Without options the original list is returned as is and the count map is left unchanged.
        if (argsForPerformFiltering == null || argsForPerformFiltering.length == 0) {
            return originData;
        }
        FilterOptions filterOptions = (FilterOptions) argsForPerformFiltering[0];
        List<ProductSKUStockEntity> result = new LinkedList<>();
        List<String> skuListFromFts4 = null;
        Map<String, Integer> allProductBelongCountMap = new HashMap<>();

        for (ProductSKUStockEntity data : originData) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(filterOptions.ProductTypeKey) && !filterOptions.ProductTypeKey.equals(data.getProductTypeKey())) {
                continue;
            }
            if (filterOptions.OnlyShowFavorite) {
                // Filled once and kept, so favourites changed elsewhere are not seen until a new
                // adapter is built.
                if (mFavoriteList == null) {
                    Cursor cursorFavorite = DBHelper.getCursor(R.string.sql_get_favorite_product_sku, VSfaConfig.getLastLoginEntity().getAccountID());
                    mFavoriteList = DBHelper.getStringList(cursorFavorite);
                }
                if (!mFavoriteList.contains(data.getSKU())) {
                    continue;
                }
            }
            if (performFiltering_IsNeedIgnore(filterOptions, data)) {
                continue;//子类条件
            }
            //统计本业务品类下的每个产品品牌的数量
            if (!mContext.isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()) {
                if (mSkuAndF12Map != null) {
                    String f12 = mSkuAndF12Map.get(data.getSKU());
                    allProductBelongCountMap.put(f12, Utils.obj2int(allProductBelongCountMap.get(f12)) + 1);
                    allProductBelongCountMap.put("全部品类数量", Utils.obj2int(allProductBelongCountMap.get("全部品类数量")) + 1);
                }
            } else {
                if (!filterOptions.OnlyShowZengPinMode) {//如果是仅显示赠品，则本次约束暂时不生效
                    allProductBelongCountMap.put(data.getProductBelongKey(), Utils.obj2int(allProductBelongCountMap.get(data.getProductBelongKey())) + 1);
                    allProductBelongCountMap.put("全部品类数量", Utils.obj2int(allProductBelongCountMap.get("全部品类数量")) + 1);
                }
            }
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(filterOptions.ProductBelongKey)) {
                if (filterOptions.OnlyShowZengPinMode) {
                    // In a gift-only pass, a row seen while no key is stored only stores the
                    // option key if it contains 全部; later rows are counted when their belonging
                    // key is a substring of the stored key.
                    if (mTotalProductBleongKeyOfGift == null) {
                        if (filterOptions.ProductBelongKey.contains("全部")) {
                            mTotalProductBleongKeyOfGift = filterOptions.ProductBelongKey;
                        }
                    } else {
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.getProductBelongKey()) && mTotalProductBleongKeyOfGift.contains(data.getProductBelongKey())) {
                            allProductBelongCountMap.put(data.getProductBelongKey(), Utils.obj2int(allProductBelongCountMap.get(data.getProductBelongKey())) + 1);
                            allProductBelongCountMap.put("全部品类数量", Utils.obj2int(allProductBelongCountMap.get("全部品类数量")) + 1);
                        }
                    }
                    // Matching is by substring: a row with belonging A passes when the option key
                    // is A,B, and a row with an empty belonging never passes.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(data.getProductBelongKey()) || !filterOptions.ProductBelongKey.contains(data.getProductBelongKey())) {
                        continue;
                    }
                } else if (!mContext.isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()) {
                    // Brand filtering needs the option key to equal the row's F12 brand exactly.
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(filterOptions.ProductBelongKey) && !filterOptions.ProductBelongKey.equals(mSkuAndF12Map.get(data.getSKU()))) {//F12产品品牌进行过滤
                        continue;
                    }
                } else {
                    // An option key containing the localized all label skips belonging filtering;
                    // otherwise the row needs a non-empty belonging that is a substring of the
                    // option key.
                    if (!filterOptions.ProductBelongKey.contains(TextUtils.getString(R.string.label_All))) {//解决：本产品品类=="全部"时
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(data.getProductBelongKey())) {
                            continue;
                        }
                        if (!filterOptions.ProductBelongKey.contains(data.getProductBelongKey())) {
                            continue;
                        }
                    }
                }
            }

            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(filterOptions.SearchText)) {
                // The full-text lookup runs on the first row that reaches this step, and its SKU
                // list serves the rest of the pass.
                if (skuListFromFts4 == null) {
                    skuListFromFts4 = ProductSKUEntity.Dao.getMatchedSKUList(filterOptions.SearchText);
                }
                //判断名称或拼音缩写是否匹配
                if (!skuListFromFts4.contains(data.getSKU())
                        && !HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(data.getSKUName()), filterOptions.SearchText, 7)
                ) {
                    continue;
                }
            }

            // Selected rows are inserted at the head, so they end up in reverse input order ahead
            // of the rest: input A,B,C,D with B and D selected gives D,B,A,C; the LinkedList keeps
            // each head insert cheap.
            if (mSelectedProductSkuAndStatusList.contains(data.getSKU() + data.getStockStatus())) {
                result.add(0, data);
            } else {
                result.add(data);
            }
        }
        // The map is cleared and refilled in place, so anyone holding it sees this pass's counts.
        mProductBelongKeyAndCountMap.clear();
        mProductBelongKeyAndCountMap.putAll(allProductBelongCountMap);
        return result;
    }

    /**
     * Returning true drops the row before it is counted or checked against belonging and search.
     */
    protected boolean performFiltering_IsNeedIgnore(FilterOptions filterOptions, ProductSKUStockEntity data) {
        return false;//如果子类限定了产品的选择范围，则可以在这里进行过滤处理
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setSkuAndF12Map(Map<String, String> skuAndF12Map) {
        this.mSkuAndF12Map = skuAndF12Map;
    }
}
