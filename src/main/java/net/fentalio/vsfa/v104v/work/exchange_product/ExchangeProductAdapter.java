/*
 * Shows a flat two-level list for product exchange, with each RecycleItem header followed by its
 * ReturnItem rows. refresh() rebuilds the shown list from the caller's RecycleItems. Header rows
 * show the summed counts of their children. Return rows bind two CounterViews whose changes go
 * into the shared ExchangeProductNeedSaveData maps and to StockOperationPresentation, after which
 * stock is read again. Each counter change also re-binds every other row on a posted Handler
 * message, so header totals and counter limits stay in step.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.os.Handler;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class ExchangeProductAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * mObjects is the adapter's own data list from getData(), so refilling it changes what is
     * shown; mOriginalObjects is the caller's source list and must hold only RecycleItems, since
     * refresh() casts each entry.
     */
    private final List<MultiItemEntity> mObjects;
    private List<MultiItemEntity> mOriginalObjects;

    public ExchangeProductAdapter(List<MultiItemEntity> list) {
        // Starts without data; rows appear only once refresh() fills the list returned by
        // getData().
        super(null);
        mObjects = getData();
        mOriginalObjects = list;
        // Each layout is registered under the constant its item's getItemType() returns, which is
        // how convert() receives the matching view type.
        addItemType(ExchangeProductAdapter.RecycleItem.EXCHANGETURN_RECYCLE_PRODUCT, R.layout.exchange_recycle_product_item);
        addItemType(ExchangeProductAdapter.ReturnItem.EXCHANGETURN_RETURN_PRODUCT, R.layout.exchange_return_product_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        // Dispatches on view type; any other type is left unbound.
        switch (helper.getItemViewType()) {
            case ExchangeProductAdapter.RecycleItem.EXCHANGETURN_RECYCLE_PRODUCT:
                convertRecycleProduct(helper, (ExchangeProductAdapter.RecycleItem) item);
                break;
            case ExchangeProductAdapter.ReturnItem.EXCHANGETURN_RETURN_PRODUCT:
                convertReturnProduct(helper, (ExchangeProductAdapter.ReturnItem) item);
                break;
            default:
                break;
        }
    }

    private void convertRecycleProduct(BaseViewHolder helper, ExchangeProductAdapter.RecycleItem item) {
        int position = helper.getAdapterPosition();
        // The divider above a header is hidden only on the first row of the list.
        helper.setVisible(R.id.viewTopLine, position != 0);

        final TextView tvStockStatus = helper.getView(R.id.tvStockStatus);
        StockStatusEnum.initTextView(tvStockStatus, item.StockStatus);
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.Name));

        // The big-unit count and label are shown only when the header has a non-blank big product
        // id.
        boolean isBigRecycle = !TextUtils.isEmptyOrOnlyWhiteSpace(item.BigProductId);
        helper.setVisible(R.id.tvBigRecycleCount, isBigRecycle);
        helper.setVisible(R.id.tvBigUnit, isBigRecycle);
        // Totals are summed over the children, and null children count as an empty list. For
        // example, children with big counts 1 and 2 and small counts 3 and 0 show 3 and 3.
        List<ReturnItem> subItems = item.getSubItems();
        if (subItems == null) subItems = new ArrayList<>();
        int bigCount = 0;
        int smallCount = 0;
        for (ReturnItem returnItem : subItems) {
            bigCount += returnItem.getBigCount();
            smallCount += returnItem.getSmallCount();
        }
        helper.setText(R.id.tvBigRecycleCount, NumberUtils.getInt(bigCount));
        helper.setText(R.id.tvBigUnit, TextUtils.valueOfNoNull(item.BigUnit));
        helper.setText(R.id.tvSmallRecycleCount, NumberUtils.getInt(smallCount));
        helper.setText(R.id.tvSmallUnit, TextUtils.valueOfNoNull(item.SmallUnit));

        helper.setChecked(R.id.tbExchangeThis, item.isExchangeSelf);
        // Clicks on the toggle and the delete icon are only registered here; the adapter's
        // child-click listener set by the owner handles them.
        helper.addOnClickListener(R.id.tbExchangeThis);
        helper.addOnClickListener(R.id.ivDelete);
    }

    private void convertReturnProduct(final BaseViewHolder helper, final ReturnItem returnItem) {
        // Stock is looked up by SKU and stock status and used without a null check, so a stock row
        // must exist for every return item.
        StockProductEntity stockProduct = StockOperationPresentation.getInstance().getStockProduct(returnItem.SKU, returnItem.StockStatus);
        // Tags the row view with its item so code holding the view can recover the item.
        helper.convertView.setTag(returnItem);
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(returnItem.Name));
        StockStatusEnum.initTextView(helper.getView(R.id.tvStockStatus), returnItem.StockStatus);

        helper.setVisible(R.id.llBigStock, !TextUtils.isEmptyOrOnlyWhiteSpace(stockProduct.getBigProductID()));
        helper.setText(R.id.tvBigStockCount, NumberUtils.getInt(stockProduct.getBigProductCount()));
        helper.setText(R.id.tvBigUnit, TextUtils.valueOfNoNull(returnItem.BigUnit));
        ((CounterView) helper.getView(R.id.cvBigCount)).setMaxValue(Utils.obj2int(stockProduct.getBigProductCount(), 0) + returnItem.getBigCount());
        ((CounterView) helper.getView(R.id.cvBigCount)).setOnCountChangeListener(null);
        ((CounterView) helper.getView(R.id.cvBigCount)).setCountNoNotify(returnItem.getBigCount());
        ((CounterView) helper.getView(R.id.cvBigCount)).setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int lastCount, int newCount) {
                // Goes through setBigCount, which writes the shared map and updates the parent's
                // list of chosen return keys.
                returnItem.setBigCount(Utils.obj2int(newCount, 0));
                // Reports the old and new (big, small) pairs; the small count is the same on both
                // sides because only the big counter moved.
                StockOperationPresentation.getInstance().changeUseStockProductCount(true, returnItem.SKU, returnItem.StockStatus, lastCount, returnItem.getSmallCount(), newCount, returnItem.getSmallCount());
                // Stock is read again after the change so the label and both limits reflect it.
                StockProductEntity stockProduct = StockOperationPresentation.getInstance().getStockProduct(returnItem.SKU, returnItem.StockStatus);
                helper.setText(R.id.tvBigStockCount, NumberUtils.getInt(stockProduct.getBigProductCount()));
                ((CounterView) helper.getView(R.id.cvBigCount)).setMaxValue(Utils.obj2int(stockProduct.getBigProductCount(), 0) + returnItem.getBigCount());
                ((CounterView) helper.getView(R.id.cvSmallCount)).setMaxValue(getMaxSmallCount(returnItem, stockProduct));
                // Re-binds every other row, such as the header totals, but not this row, so its
                // counter is not reset while it is being edited.
                specialUpdate(helper.getAdapterPosition());
            }
        });

        helper.setText(R.id.tvSmallStockCount, NumberUtils.getInt(stockProduct.getProductCount()));
        helper.setText(R.id.tvSmallUnit, TextUtils.valueOfNoNull(returnItem.SmallUnit));
        ((CounterView) helper.getView(R.id.cvSmallCount)).setMaxValue(getMaxSmallCount(returnItem, stockProduct));
        ((CounterView) helper.getView(R.id.cvSmallCount)).setOnCountChangeListener(null);
        ((CounterView) helper.getView(R.id.cvSmallCount)).setCountNoNotify(returnItem.getSmallCount());
        ((CounterView) helper.getView(R.id.cvSmallCount)).setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int lastCount, int newCount) {
                returnItem.setSmallCount(Utils.obj2int(newCount, 0));
                // Same report as for the big counter, with the big count unchanged on both sides.
                StockOperationPresentation.getInstance().changeUseStockProductCount(true, returnItem.SKU, returnItem.StockStatus, returnItem.getBigCount(), lastCount, returnItem.getBigCount(), newCount);
                StockProductEntity stockProduct = StockOperationPresentation.getInstance().getStockProduct(returnItem.SKU, returnItem.StockStatus);
                helper.setText(R.id.tvBigStockCount, NumberUtils.getInt(stockProduct.getBigProductCount()));
                // A small change can also move big stock, so both stock labels and both limits are
                // refreshed.
                helper.setText(R.id.tvSmallStockCount, NumberUtils.getInt(stockProduct.getProductCount()));
                ((CounterView) helper.getView(R.id.cvBigCount)).setMaxValue(Utils.obj2int(stockProduct.getBigProductCount(), 0) + returnItem.getBigCount());
                ((CounterView) helper.getView(R.id.cvSmallCount)).setMaxValue(getMaxSmallCount(returnItem, stockProduct));
                specialUpdate(helper.getAdapterPosition());
            }
        });
    }

    /**
     * Counts all stock in small units, then adds this row's own small count. For example, 2 big
     * units × scale 12 + 5 loose + 3 already chosen = 32. Each conversion passes 0 as its fallback
     * value.
     */
    private int getMaxSmallCount(ReturnItem returnItem, StockProductEntity stockProduct) {
        int maxSmallCount = Utils.obj2int(stockProduct.getBigProductCount(),0) * Utils.obj2int(stockProduct.getScaleFactor(),0);
        maxSmallCount += Utils.obj2int(stockProduct.getProductCount(),0);
        maxSmallCount += returnItem.getSmallCount();
        return maxSmallCount;
    }

    /**
     * Rebuilds the flat list in which each header is followed at once by all of its children,
     * whatever its expanded state, and then re-binds everything.
     */
    public void refresh() {
        mObjects.clear();
        for (MultiItemEntity multiItemEntity : mOriginalObjects) {
            mObjects.add(multiItemEntity);
            List<ReturnItem> subItems = ((RecycleItem) multiItemEntity).getSubItems();
            if (subItems != null && subItems.size() > 0) {
                mObjects.addAll(subItems);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * -1 is RecyclerView's NO_POSITION, returned when the holder is no longer bound to a row, so
     * there is nothing to skip around.
     */
    private void specialUpdate(final int position){
        if(position == -1){
            return;
        }
        // The Handler uses the current thread's looper, so the notifications run after the counter
        // callback has returned instead of inside it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Covers every row except the edited one. For example, position 3 of 10 notifies
                // rows 0–2 and then rows 4–9.
                notifyItemRangeChanged(0, position);
                notifyItemRangeChanged(position + 1, getItemCount() - position - 1);
            }
        });
    }

    /**
     * Header row at expand level 0 whose children are ReturnItems; isExchangeSelf drives the
     * toggle and starts as true.
     */
    public static class RecycleItem extends AbstractExpandableItem<ReturnItem> implements MultiItemEntity {
        public static final int EXCHANGETURN_RECYCLE_PRODUCT = 1;
        public boolean isExchangeSelf = true;
        public String SmallProductId;
        public String BigProductId;
        public String StockStatus;
        public String BigUnit;
        public String SmallUnit;
        public String Name;

        public String getIdStatus() {
            // Joins the product id and stock status, the same key form a ReturnItem builds for its
            // parent.
            return SmallProductId + StockStatus;
        }

        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public int getItemType() {
            return EXCHANGETURN_RECYCLE_PRODUCT;
        }
    }

    /**
     * Holds no counts in fields; they live in the shared ExchangeProductNeedSaveData maps under a
     * parent+child key. Items rebuilt with the same data object therefore keep their counts, and
     * one SKU under two headers is counted separately.
     */
    public static class ReturnItem implements MultiItemEntity {
        public static final int EXCHANGETURN_RETURN_PRODUCT = 2;
        public String SKU;
        public String StockStatus;
        public String BigUnit;
        public String SmallUnit;
        public String Name;
        public RecycleItem ParentRecycleItem;

        public int getBigCount() {
            // A key with no entry reads as 0.
            Integer saveData = mNeedSaveData.mSelecedReturnIdStatusAndBigCountMap.get(mMapKeyCount);
            if(saveData == null){
                return 0;
            }
            return saveData;
        }

        public void setBigCount(int bigCount) {
            mNeedSaveData.mSelecedReturnIdStatusAndBigCountMap.put(mMapKeyCount, bigCount);
            refreshSelecedProductIdStockAndReturnProductIdStockListMap();
        }

        public int getSmallCount() {
            Integer saveData = mNeedSaveData.mSelecedReturnIdStatusAndSmallCountMap.get(mMapKeyCount);
            if(saveData == null){
                return 0;
            }
            return saveData;
        }

        public void setSmallCount(int smallCount) {
            mNeedSaveData.mSelecedReturnIdStatusAndSmallCountMap.put(mMapKeyCount, smallCount);
            refreshSelecedProductIdStockAndReturnProductIdStockListMap();
        }

        /**
         * Key parts are parent SmallProductId+StockStatus, this item's SKU+StockStatus, and the
         * two joined. For example, "P1A" and "S9B" give the count key "P1AS9B".
         */
        private String mMapKeyParent;
        private String mMapKeyThis;
        private String mMapKeyCount;

        /**
         * All three keys are built here, so the parent's SmallProductId and StockStatus must
         * already be set. Later changes to the parent do not alter the keys.
         */
        public ReturnItem(@NonNull RecycleItem parentItem, @NonNull StockProductEntity stockProduct, @NonNull ProductV1Entity product, ExchangeProductNeedSaveData data) {
            ParentRecycleItem = parentItem;
            SKU = stockProduct.getSKU();
            StockStatus = stockProduct.getStockSatus();
            Name = product.getProductName();
            BigUnit = product.getBigProductUnit();
            SmallUnit = product.getProductUnit();
            mMapKeyParent = ParentRecycleItem.SmallProductId + ParentRecycleItem.StockStatus;
            mMapKeyThis = SKU + StockStatus;
            mMapKeyCount = mMapKeyParent + mMapKeyThis;
            mNeedSaveData = data;
        }

        private final ExchangeProductNeedSaveData mNeedSaveData;


        /**
         * Keeps this item's key in the parent's list exactly when either count is above 0. The
         * list is created on first use, and removing before adding prevents duplicates. Setting
         * both counts back to 0 drops the key.
         */
        private void refreshSelecedProductIdStockAndReturnProductIdStockListMap() {
            List<String> returnProducts = mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(mMapKeyParent);
            if(returnProducts == null)
                mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.put(mMapKeyParent, returnProducts = new ArrayList<>());

            returnProducts.remove(mMapKeyThis);
            if (getBigCount() > 0 || getSmallCount() > 0) {
                returnProducts.add(mMapKeyThis);
            }
        }

        @Override
        public int getItemType() {
            return EXCHANGETURN_RETURN_PRODUCT;
        }
    }
}
