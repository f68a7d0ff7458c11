/*
 * Shows an exchange list in which each product being taken back is followed by the products handed
 * out in exchange for it, and edits their prices and counts. refresh() flattens the parent items
 * and their children into the adapter's list, and convert() binds each row by its item type.
 * Prices and counts are not held by the items. They are read from and written to one shared
 * ExchangeProductNeedSaveData_MPU under string keys built from SKU, stock status and product ID.
 * Each count change is checked against stock through the StockOperationPresentation_MPU singleton
 * before it is stored, and the list is then redrawn.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class ExchangeProductAdapter_MPU extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    //主列表数据
    private final List<MultiItemEntity> mObjects;//==super.getData();
    /**
     * Holds only the top-level RecycleItem entries; refresh() casts each one to RecycleItem, so
     * nothing else may be put here.
     */
    private final List<MultiItemEntity> mOriginalObjects;
    /**
     * Key (SKU + stock status + product ID) of the count field that last changed while focused; it
     * lets the field take focus back after notifyDataSetChanged rebinds the rows.
     */
    private String mLastFocusViewUId;

    /**
     * The list given here is not shown directly; the adapter starts with its own empty data list,
     * and rows appear only after refresh() copies parents and children into it.
     */
    public ExchangeProductAdapter_MPU(List<MultiItemEntity> data) {
        super(null);
        mObjects = getData();
        mOriginalObjects = data;
        addItemType(RecycleItem.EXCHANGETURN_RECYCLE_PRODUCT, R.layout.exchange_recycle_product_item_mpu);
        addItemType(ReturnItem.EXCHANGETURN_RETURN_PRODUCT, R.layout.exchange_return_product_item_mpu);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, MultiItemEntity item) {
        switch (holder.getItemViewType()) {
            case RecycleItem.EXCHANGETURN_RECYCLE_PRODUCT:
                this.convertRecycleProduct(holder, (RecycleItem) item);
                break;
            case ReturnItem.EXCHANGETURN_RETURN_PRODUCT:
                this.convertReturnProduct(holder, (ReturnItem) item);
                break;
        }
    }

    private void convertRecycleProduct(@NonNull BaseViewHolder holder, RecycleItem item) {
        holder.setGone(R.id.viewTopLine, holder.getAdapterPosition() != 0); //第一条的分割线不显示
        // Numbering counts parents only, so children placed between them do not shift it: the
        // third parent shows "3" even if child rows come before it.
        holder.setText(R.id.txvSN, TextUtils.valueOfNoNull(mOriginalObjects.indexOf(item) + 1));
        StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvStockStatus), item.StockStatus);
        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.getName()));
        holder.setChecked(R.id.tbExchangeThis, item.isExchangeSelf);
        holder.addOnClickListener(R.id.tbExchangeThis);
        holder.addOnClickListener(R.id.ivDelete);

        // The lessee setting chooses the row layout: with price editing on, per-unit price rows
        // are shown; otherwise one text sums the children's counts.
        boolean isExchangeProductNeedChangePrice = CM01_LesseeCM.isExchangeProductNeedChangePrice();
        if (!isExchangeProductNeedChangePrice) {
            holder.setText(R.id.txvCount, convertRecycleProduct_getCount(item));
        }

        holder.getView(R.id.layoutProduct).setVisibility(isExchangeProductNeedChangePrice ? View.VISIBLE : View.GONE);
        holder.getView(R.id.layoutInfo1).setVisibility(isExchangeProductNeedChangePrice ? View.GONE : View.VISIBLE);

        if (isExchangeProductNeedChangePrice) {
            convertRecycleProduct_ProductItem(holder, item);
        }
    }

    private void convertRecycleProduct_ProductItem(@NonNull BaseViewHolder holder, final RecycleItem item) {
        // Only three unit rows exist, so a product with more than three units shows its first
        // three, and rows past the unit count are hidden because recycled views may still show
        // them from an earlier bind.
        final View[] productUnitViews = new View[]{
                holder.getView(R.id.layoutProductUnit0),
                holder.getView(R.id.layoutProductUnit1),
                holder.getView(R.id.layoutProductUnit2),
        };
        for (int i = 0; i < productUnitViews.length; i++) {
            final View productUnitView = productUnitViews[i];
            if (item.getUnits().size() > i) {
                final ProductUnit productUnit = item.getUnits().get(i);
                convertRecycleProduct_ProductItem_Unit(item, productUnitView, productUnit);
                productUnitView.setVisibility(View.VISIBLE);
            } else {
                productUnitView.setVisibility(View.GONE);
            }
        }
    }

    private void convertRecycleProduct_ProductItem_Unit(@NonNull final RecycleItem item, View productUnitView, final ProductUnit productUnit) {
        TextView txvUnit = productUnitView.findViewById(R.id.txvUnit);
        txvUnit.setText(String.format("%s:", TextUtils.valueOfNoNull(productUnit.getProductUnit())));

        final PriceEditView edtPrice = productUnitView.findViewById(R.id.edtPrice);
        edtPrice.setEnablePriceLimit(productUnit.isEnablePriceLimits());
        edtPrice.setMaxPrice(Utils.obj2double(productUnit.getMaxPrice(), 0.0));
        edtPrice.setMinPrice(Utils.obj2double(productUnit.getMinPrice(), 0.0));
        edtPrice.setProductName(productUnit.getProductName());
        // getLastPrice reads the price currently stored for this unit, and onPriceChanged writes
        // the formatted new value back into the shared save data, so the price survives the row
        // being rebound.
        edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public double getLastPrice() {
                return Utils.obj2double(item.getProductPrice(productUnit));
            }

            @Override
            public void onPriceChanged(double value) {
                item.setProductPrice(productUnit, NumberUtils.getPrice(value));
            }
        });
        edtPrice.setEnabled(true);
        // Set after the listener and without notifying, so filling the field on bind does not
        // count as a user edit.
        edtPrice.setPriceTextNoNotify(item.getProductPrice(productUnit));

        TextView txvInfo3 = productUnitView.findViewById(R.id.txvInfo3);
        // Shows the total handed out across all children at this unit's package level, so the
        // parent row reflects what its children hold.
        txvInfo3.setText(item.getTotalReturnCountByPackageLevel(productUnit.getPackageLevelAsInt()));
    }

    /**
     * Sums child counts by unit name, skipping counts of zero or less; the LinkedHashMap keeps the
     * order in which units are first met. Example: children with 2 box, 3 box and 5 bottle give
     * box 5, bottle 5.
     */
    private CharSequence convertRecycleProduct_getCount(RecycleItem item) {
        List<ReturnItem> returnProductList = item.getSubItems();
        if (returnProductList == null) returnProductList = new ArrayList<ReturnItem>();
        Map<String, Integer> unitNameAndCountMap = new LinkedHashMap<>();
        for (ReturnItem returnItem : returnProductList) {
            for (ProductUnit productUnit : returnItem.Units) {
                int returnProductCount = returnItem.getProductCountByUnit(productUnit);
                if (returnProductCount <= 0) continue;
                Integer oldCount = unitNameAndCountMap.get(productUnit.getProductUnit());
                if (oldCount == null) oldCount = 0;
                oldCount += returnProductCount;
                unitNameAndCountMap.put(productUnit.getProductUnit(), oldCount);
            }
        }
        return ProductUnit.getTotalUnitAndCountDisplayText(unitNameAndCountMap);
    }

    private void convertReturnProduct(@NonNull BaseViewHolder holder, ReturnItem item) {
        // Puts the item on the row view so that code holding only the view can reach its item.
        holder.convertView.setTag(item);
        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.Name));
        StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvStockStatus), item.StockStatus);

        final View[] productUnitViews = new View[]{
                holder.getView(R.id.layoutProductUnit0),
                holder.getView(R.id.layoutProductUnit1),
                holder.getView(R.id.layoutProductUnit2),
        };
        for (int i = 0; i < productUnitViews.length; i++) {
            final View productUnitView = productUnitViews[i];
            if (item.Units.size() > i) {
                final ProductUnit productUnit = item.Units.get(i);
                convertReturnProduct_Unit(productUnitView, item, productUnit);
                productUnitView.setVisibility(View.VISIBLE);
            } else {
                productUnitView.setVisibility(View.GONE);
            }
        }
    }

    private void convertReturnProduct_Unit(View productUnitView, final ReturnItem item, final ProductUnit productUnit) {
        TextView txvStockCount = productUnitView.findViewById(R.id.txvStockCount);
        // Shows the stock count the singleton holds for this SKU, status and unit.
        txvStockCount.setText(NumberUtils.getInt(StockOperationPresentation_MPU.getInstance().getCount(item.SKU, item.StockStatus, productUnit.getProductID())));

        TextView txvUnit = productUnitView.findViewById(R.id.txvUnit);
        txvUnit.setText(TextUtils.valueOfNoNull(productUnit.getProductUnit()));

        final CounterView edtCount = productUnitView.findViewById(R.id.edtCount);
        // Views are recycled, so the previous item's listener is removed before the count is set;
        // otherwise setting it could fire a change against the wrong item.
        edtCount.setOnCountChangeListener(null);
        edtCount.setEnableMaxValue(false);
        edtCount.setEnableZero2Empty(true);
        edtCount.setCountNoNotify(item.getProductCountByUnit(productUnit));

        // Change flow: record focus, check this unit's stock, adjust the parent's unit at the same
        // package level, then update this unit's stock use and stored count. A failed check puts
        // back oldCount without notifying and stops before anything is stored.
        edtCount.setOnCountChangeListener((oldCount, newCount) -> {
            // Remembers the focused field so it can take focus again after the full redraw below;
            // losing focus also hides the soft keyboard.
            if (edtCount.hasFocusEx()) {
                ExchangeProductAdapter_MPU.this.mLastFocusViewUId = item.SKU + item.StockStatus + productUnit.getProductID();
            } else {
                ExchangeProductAdapter_MPU.this.mLastFocusViewUId = null;
                SoftKeyboardUtils.hide(ExchangeProductAdapter_MPU.this.mContext, edtCount);
            }
            // Takes the old value from the shared save data, which is the stored count that the
            // stock use was based on.
            int oldProductCount = item.getProductCountByUnit(productUnit);
            if (!StockOperationPresentation_MPU.getInstance().isHadEnoughCount(item.SKU, item.StockStatus, productUnit.getProductID(),
                    oldProductCount, newCount)) {
                LogEx.w("换出的产品库存数量不足"
                        , "ReturnOutSku=", item.SKU
                        , "StockSatus=", item.StockStatus
                        , "ProductID=", productUnit.getProductID(), productUnit.getProductName()
                        , "oldProductCount=", oldProductCount, "newCount=", newCount);
                ToastEx.show(TextUtils.getString(R.string.p1227));
                ((CounterView) productUnitView.findViewById(R.id.edtCount)).setCountNoNotify(oldCount);
                return;
            }
            //对换回产品中包装级别相同的单位调整其可用数量
            for (ProductUnit parentProductUnit : item.ParentRecycleItem.getUnits()) {
                if (parentProductUnit.getPackageLevelAsInt() != productUnit.getPackageLevelAsInt()) {
                    continue;
                }
                if (!StockOperationPresentation_MPU.getInstance().changeUseCount(item.ParentRecycleItem.SKU, item.ParentRecycleItem.StockStatus, parentProductUnit.getProductID(),
                        (-1) * oldProductCount, (-1) * newCount)) {
                    LogEx.w("调回的产品库存数量不足"
                            , "RecycleSku=", item.ParentRecycleItem.SKU
                            , "StockSatus=", item.ParentRecycleItem.StockStatus
                            , "ProductID=", parentProductUnit.getProductID(), parentProductUnit.getProductName()
                            , "oldProductCount=", oldProductCount, "newCount=", newCount);
                    ToastEx.show(TextUtils.getString(R.string.p1596));
                    ((CounterView) productUnitView.findViewById(R.id.edtCount)).setCountNoNotify(oldCount);
                    return;
                }
                break;
            }
            // Runs only after both checks passed. This unit's stock use moves from the old count
            // to the new count, e.g. from 1 to 3.
            StockOperationPresentation_MPU.getInstance().changeUseCount(item.SKU, item.StockStatus, productUnit.getProductID(), oldProductCount, newCount);
            item.setProductCountByUnit(productUnit, newCount);
            // The child must be recorded or removed in the parent's selected list after its count
            // is stored, because isHadAnyCount reads the stored counts.
            item.refreshSelecedRecycleIdStockAndReturnIdStockListMap();
            // A full redraw is needed because the parent row's totals and stock counts on other
            // rows depend on this count.
            ExchangeProductAdapter_MPU.this.notifyDataSetChanged();
        });

        // Restores focus to the field whose key matches the one recorded before the last redraw.
        if (mLastFocusViewUId != null && (item.SKU + item.StockStatus + productUnit.getProductID()).equals(mLastFocusViewUId)) {
            edtCount.requestFocusEx();
        }
    }

    /**
     * Rebuilds the shown list in order: each parent followed by its children, if it has any. Call
     * it after children are added or removed so that rows and positions match the data.
     */
    public void refresh() {
        mObjects.clear();
        for (MultiItemEntity entityWrapper : mOriginalObjects) {
            mObjects.add(entityWrapper);
            final List<ReturnItem> returnProductList = ((RecycleItem)entityWrapper).getSubItems();
            if (returnProductList != null && returnProductList.size() > 0) {
                mObjects.addAll(returnProductList);
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Posts the update to the current thread's looper and refreshes every row except the trigger.
     * With trigger 3 and 10 items, it refreshes ranges (0,3) and (4,6), so the row being edited is
     * left unbound.
     */
    private void specialUpdate(final int triggerPosition) {
        if (triggerPosition == -1) {
            return;
        }
        new android.os.Handler().post(new Runnable() {
            @Override
            public void run() {
                //延后局部刷新除触发位置以外的所有条目
                notifyItemRangeChanged(0, triggerPosition);
                notifyItemRangeChanged(triggerPosition + 1, getItemCount() - triggerPosition - 1);
            }
        });
    }

    /**
     * Parent row for a product taken back. Its children are the ReturnItem products handed out for
     * it, and its prices live in the shared save data under getRecycleIdStatus().
     */
    public static class RecycleItem extends AbstractExpandableItem<ReturnItem> implements MultiItemEntity {
        public static final int EXCHANGETURN_RECYCLE_PRODUCT = 1;
        public String SKU;
        public String CustomerId;
        public String StockStatus;
        @Nullable
        private List<ProductUnit> Units;
        private final ExchangeProductNeedSaveData_MPU mNeedSaveData;

        public RecycleItem(ExchangeProductNeedSaveData_MPU needSaveData) {
            mNeedSaveData = needSaveData;
        }

        private ProductSKUEntity mProductSKUEntity;

        public String getName() {
            return mProductSKUEntity.getSKUName();
        }

        public void setProductSKUEntity(ProductSKUEntity productSKUEntity) {
            this.mProductSKUEntity = productSKUEntity;
        }

        /**
         * Bound to the tbExchangeThis toggle and starts as true.
         */
        public boolean isExchangeSelf = true;
        public Map<String, RS10_ProductPrice_CustomerGroupEntity> pIdStatusAndRs10Map;

        @Override
        public int getItemType() {
            return EXCHANGETURN_RECYCLE_PRODUCT;
        }

        /**
         * A price saved for this parent and unit wins if it is not blank; otherwise the unit's
         * filled default price is used. Both are passed through NumberUtils.getPrice.
         */
        public String getProductPrice(ProductUnit productUnit) {
            String productPrice = mNeedSaveData.getProductUnitPrice(getRecycleIdStatus(), productUnit);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productPrice)) {
                return NumberUtils.getPrice(productPrice);
            } else {
                return NumberUtils.getPrice(productUnit.getProductPrice());
            }
        }

        /**
         * Key made by joining SKU and stock status with no separator, e.g. "S100" and "N" give
         * "S100N"; child keys are built the same way so they can be matched.
         */
        public String getRecycleIdStatus() {
            return SKU + StockStatus;
        }

        /**
         * Totals child counts by package level in a SparseIntArray. A level no child has reads as
         * 0, and having no children returns "0" directly.
         */
        public CharSequence getTotalReturnCountByPackageLevel(int packageLevelAsInt) {
            List<ReturnItem> returnProductList = getSubItems();
            if (returnProductList == null || returnProductList.isEmpty()) return "0";
            SparseIntArray countArray = new SparseIntArray();
            for (ReturnItem returnItem : returnProductList) {
                for (ProductUnit productUnit : returnItem.Units) {
                    int returnProductCount = returnItem.getProductCountByUnit(productUnit);
                    if (returnProductCount <= 0) continue;
                    int oldCount = countArray.get(productUnit.getPackageLevelAsInt());
                    countArray.put(productUnit.getPackageLevelAsInt(), oldCount + returnProductCount);
                }
            }
            return String.valueOf(countArray.get(packageLevelAsInt));
        }

        @Override
        public int getLevel() {
            return 0;
        }

        /**
         * Units are loaded and priced on first call and then cached, so CustomerId, StockStatus
         * and pIdStatusAndRs10Map must be set before the first call.
         */
        public List<ProductUnit> getUnits() {
            if (Units == null) {
                Units = ProductUnit.getUnitList(SKU);
                for (ProductUnit productUnit : Units) {
                    PriceManager.fillAllPrices(CustomerId, pIdStatusAndRs10Map, productUnit, StockStatus);
                }
            }
            return Units;
        }

        /**
         * Stores the edited price together with the unit's suggestion price under this parent's
         * key.
         */
        public void setProductPrice(ProductUnit productUnit, String price) {
            mNeedSaveData.putProductPrice(getRecycleIdStatus(), productUnit.getProductID(), price, productUnit.getSuggestionPrice());
        }
    }

    /**
     * Child row for a product handed out. All its keys are fixed in the constructor, and its
     * counts live in the shared save data.
     */
    public static class ReturnItem implements MultiItemEntity {
        public static final int EXCHANGETURN_RETURN_PRODUCT = 2;
        public final String SKU;
        public final String Name;
        public final String StockStatus;
        @NonNull
        public final List<ProductUnit> Units;
        public final RecycleItem ParentRecycleItem;
        public final ExchangeProductNeedSaveData_MPU mNeedSaveData;
        public final String mMapKeyParent_RecycleIdStatus;
        public final String mMapKeyThis_ReturnIdStatus;
        public final String mMapKeyCount_RecycleIdStatus_ReturnIdStatus;

        public int getItemType() {
            return EXCHANGETURN_RETURN_PRODUCT;
        }

        /**
         * Units are loaded and priced at once, using the parent's customer and price map, so the
         * parent must already hold them.
         */
        public ReturnItem(@NonNull RecycleItem parentRecycleItem, @NonNull String sku, @NonNull String stockStatus,
                          @NonNull ProductSKUEntity productSKUEntity, @NonNull ExchangeProductNeedSaveData_MPU needSaveData) {
            ParentRecycleItem = parentRecycleItem;
            SKU = sku;
            StockStatus = stockStatus;
            Name = productSKUEntity.getSKUName();
            Units = ProductUnit.getUnitList(sku);
            for (ProductUnit productUnit : Units) {
                PriceManager.fillAllPrices(parentRecycleItem.CustomerId, parentRecycleItem.pIdStatusAndRs10Map, productUnit, StockStatus);
            }
            mMapKeyParent_RecycleIdStatus = ParentRecycleItem.SKU + ParentRecycleItem.StockStatus;
            mMapKeyThis_ReturnIdStatus = SKU + StockStatus;
            // Count key is the parent key followed by this item's key; a product ID is added per
            // unit, e.g. "S100N" + "S200N" + "P1".
            mMapKeyCount_RecycleIdStatus_ReturnIdStatus = mMapKeyParent_RecycleIdStatus + mMapKeyThis_ReturnIdStatus;
            mNeedSaveData = needSaveData;
        }


        /**
         * A unit with no stored entry counts as 0.
         */
        public int getProductCountByUnit(ProductUnit productUnit) {
            return Utils.obj2int(mNeedSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.get(mMapKeyCount_RecycleIdStatus_ReturnIdStatus + productUnit.getProductID()), 0);
        }

        /**
         * True if at least one unit has a stored count above zero; it decides whether this child
         * stays in the parent's selected list.
         */
        public boolean isHadAnyCount() {
            for (ProductUnit fromRecycleProductUnit : Units) {
                if (getProductCountByUnit(fromRecycleProductUnit) > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keeps, under the parent's key, the list of child keys that hold any count. The key is
         * removed and added back only if counts remain, which prevents duplicates, and the list is
         * created on first use.
         */
        private void refreshSelecedRecycleIdStockAndReturnIdStockListMap() {
            List<String> selectedIdStatusList = mNeedSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.get(mMapKeyParent_RecycleIdStatus);
            if (selectedIdStatusList == null) {
                selectedIdStatusList = new ArrayList<>();
                mNeedSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.put(mMapKeyParent_RecycleIdStatus, selectedIdStatusList);
            }
            selectedIdStatusList.remove(mMapKeyThis_ReturnIdStatus);
            if (isHadAnyCount()) {
                selectedIdStatusList.add(mMapKeyThis_ReturnIdStatus);
            }
        }

        public void setProductCountByUnit(ProductUnit productUnit, int productCount) {
            // A count of zero removes the entry rather than storing 0, so the map holds only units
            // that have a count.
            if (productCount == 0) {
                mNeedSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.remove(mMapKeyCount_RecycleIdStatus_ReturnIdStatus + productUnit.getProductID());
            } else {
                mNeedSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.put(mMapKeyCount_RecycleIdStatus_ReturnIdStatus + productUnit.getProductID(), productCount);
            }
        }
    }
}
