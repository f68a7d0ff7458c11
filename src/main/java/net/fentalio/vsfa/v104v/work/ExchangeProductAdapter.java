/*
 * Shows a two-level list for a product exchange screen: each parent row is a product being taken
 * back, and the child rows under it are the stock products chosen in exchange, each with big-unit
 * and small-unit counters. Children read and write their counts through a shared
 * ExchangeProductNeedSaveData object keyed by string ids, so the counts outlive any single item
 * object. Counter changes are reported to the StockOperationPresentation singleton, the remaining
 * stock is read back, and the other rows are redrawn so parent totals and sibling limits stay
 * current. Call refresh after changing the parent list or its children to rebuild the flat list
 * the adapter shows.
 */
package net.fentalio.vsfa.v104v.work;

import android.os.Handler;
import android.view.View;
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
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.ProductEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class ExchangeProductAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    /**
     * The adapter's own data list, taken from getData in the constructor, so clearing and
     * refilling it in refresh changes what the base adapter shows without swapping the list.
     */
    private final List<MultiItemEntity> mObjects;
    /**
     * Parent rows only; refresh casts every entry to RecycleItem, so any other type here throws
     * ClassCastException.
     */
    private List<MultiItemEntity> mOriginalObjects;

    public ExchangeProductAdapter(List<MultiItemEntity> originalData) {
        super(null);
        mObjects = getData();
        mOriginalObjects = originalData;
        // The view types registered here are the ones convert switches on; a type that is not
        // registered has no layout to inflate.
        addItemType(RecycleItem.EXCHANGETURN_RECYCLE_PRODUCT, R.layout.exchange_recycle_product_item);
        addItemType(ReturnItem.EXCHANGETURN_RETURN_PRODUCT, R.layout.exchange_return_product_item);
    }

    @Override
    protected void convert(final BaseViewHolder holder, MultiItemEntity item) {
        switch (holder.getItemViewType()) {
            case RecycleItem.EXCHANGETURN_RECYCLE_PRODUCT:
                convertRecycleProduct(holder, (RecycleItem) item);
                break;
            case ReturnItem.EXCHANGETURN_RETURN_PRODUCT:
                convertReturnProduct(holder, (ReturnItem) item);
                break;
        }
    }

    private void convertRecycleProduct(final BaseViewHolder holder, RecycleItem item) {
        // The divider is hidden only for the first row of the list.
        holder.setVisible(R.id.viewTopLine, holder.getAdapterPosition() == 0 ? false : true);
        TextView tvStockStatus = holder.getView(R.id.tvStockStatus);
        tvStockStatus.setVisibility(View.VISIBLE);
        // A null status becomes the value returned by valueOfNoNull, and any code other than the
        // four listed hides the label instead of showing stale text from a recycled view.
        switch (TextUtils.valueOfNoNull(item.StockStatus)) {
            case "01":
                tvStockStatus.getBackground().setLevel(1);
                tvStockStatus.setText("正常");
                break;
            case "02":
                tvStockStatus.getBackground().setLevel(2);
                tvStockStatus.setText("破损");
                break;
            case "03":
                tvStockStatus.getBackground().setLevel(3);
                tvStockStatus.setText("临期");
                break;
            case "04":
                tvStockStatus.getBackground().setLevel(4);
                tvStockStatus.setText("过期");
                break;
            default:
                tvStockStatus.setVisibility(View.GONE);
                break;
        }
        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.Name));
        // Both big-unit views are shown only when the parent has a non-blank big product id.
        boolean isThisRecycleBigProductUnitExist = !TextUtils.isEmptyOrOnlyWhiteSpace(item.BigProductId);
        holder.setVisible(R.id.tvBigRecycleCount, isThisRecycleBigProductUnitExist);
        holder.setVisible(R.id.tvBigUnit, isThisRecycleBigProductUnitExist);
        // The totals are sums over the children's counts in the shared maps; for example children
        // with big counts 2 and 1 and small counts 3 and 0 show 3 and 3. A parent without children
        // shows 0 and 0.
        int bigCount = 0, smallCount = 0;
        List<ReturnItem> listReturnItems = item.getSubItems();
        if (listReturnItems == null) {
            listReturnItems = new ArrayList<>();
        }
        for (ReturnItem returnItem : listReturnItems) {
            bigCount += returnItem.getBigCount();
            smallCount += returnItem.getSmallCount();
        }
        holder.setText(R.id.tvBigRecycleCount, NumberUtils.getInt(bigCount));
        holder.setText(R.id.tvBigUnit, TextUtils.valueOfNoNull(item.BigUnit));
        holder.setText(R.id.tvSmallRecycleCount, NumberUtils.getInt(smallCount));
        holder.setText(R.id.tvSmallUnit, TextUtils.valueOfNoNull(item.SmallUnit));
        holder.setChecked(R.id.tbExchangeThis, item.isExchangeSelf);
        // The toggle and the delete icon only register for the base adapter's child-click
        // callback; what a click does is decided by whoever sets that listener.
        holder.addOnClickListener(R.id.tbExchangeThis);
        holder.addOnClickListener(R.id.ivDelete);
    }

    private void convertReturnProduct(final BaseViewHolder holder,final ReturnItem currentItem) {
        // Current stock for this child's SKU and status; its big and small counts set the labels
        // and the counter limits below.
        StockProductEntity baseSmallStockProduct = StockOperationPresentation.getInstance()
                .getStockProduct(currentItem.SKU, currentItem.StockStatus);
        // Storing the item on the row view lets code holding only the view find which child it
        // shows.
        holder.convertView.setTag(currentItem);
        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(currentItem.Name));
        ((TextView) holder.getView(R.id.tvStockStatus)).setVisibility(View.VISIBLE);
        switch (TextUtils.valueOfNoNull(currentItem.StockStatus)) {
            case "01":
                ((TextView) holder.getView(R.id.tvStockStatus)).getBackground().setLevel(1);
                ((TextView) holder.getView(R.id.tvStockStatus)).setText("正常");
                break;
            case "02":
                ((TextView) holder.getView(R.id.tvStockStatus)).getBackground().setLevel(2);
                ((TextView) holder.getView(R.id.tvStockStatus)).setText("破损");
                break;
            case "03":
                ((TextView) holder.getView(R.id.tvStockStatus)).getBackground().setLevel(3);
                ((TextView) holder.getView(R.id.tvStockStatus)).setText("临期");
                break;
            case "04":
                ((TextView) holder.getView(R.id.tvStockStatus)).getBackground().setLevel(4);
                ((TextView) holder.getView(R.id.tvStockStatus)).setText("过期");
                break;
            default:
                ((TextView) holder.getView(R.id.tvStockStatus)).setVisibility(View.GONE);
                break;
        }
        holder.setVisible(R.id.llBigStock, !TextUtils.isEmptyOrOnlyWhiteSpace(baseSmallStockProduct.getBigProductID()));

        // The big counter's limit is the reported big stock plus this child's own big count, so it
        // never falls below the current value; with stock 5 and a current count of 2 the limit is
        // 7.
        holder.setText(R.id.tvBigStockCount, NumberUtils.getInt(baseSmallStockProduct.getBigProductCount()));
        holder.setText(R.id.tvBigUnit, TextUtils.valueOfNoNull(currentItem.BigUnit));
        ((CounterView) holder.getView(R.id.cvBigCount)).setMaxValue(Utils.obj2int(baseSmallStockProduct.getBigProductCount(), 0) + currentItem.getBigCount());
        ((CounterView) holder.getView(R.id.cvBigCount)).setOnCountChangeListener(null);
        ((CounterView) holder.getView(R.id.cvBigCount)).setCount(currentItem.getBigCount());
        ((CounterView) holder.getView(R.id.cvBigCount)).setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int oldValue, int newValue) {
                // The new count is written to the shared map first, so the getBigCount and
                // getSmallCount calls that follow already return the updated value.
                currentItem.setBigCount(Utils.obj2int(newValue, 0));
                // The presentation is given the old and new big counts with the small count
                // unchanged, so it can adjust the stock in use by the difference.
                StockOperationPresentation.getInstance().changeUseStockProductCount(true, currentItem.SKU, currentItem.StockStatus,oldValue,
                        currentItem.getSmallCount(),newValue,currentItem.getSmallCount());
                StockProductEntity stockProductEntity = StockOperationPresentation.getInstance()
                        .getStockProduct(currentItem.SKU, currentItem.StockStatus);
                holder.setText(R.id.tvBigStockCount, NumberUtils.getInt(stockProductEntity.getBigProductCount()));
                ((CounterView) holder.getView(R.id.cvBigCount)).setMaxValue(Utils.obj2int(stockProductEntity.getBigProductCount(), 0) + currentItem.getBigCount());
                ((CounterView) holder.getView(R.id.cvSmallCount)).setMaxValue(getMaxSmallCount(currentItem, stockProductEntity));
                // Other rows are redrawn so the parent total and any sibling sharing this stock
                // see the new remainder; this row is left out because its views were just updated.
                specialUpdate(holder.getAdapterPosition());
            }
        });
        holder.setText(R.id.tvSmallStockCount, NumberUtils.getInt(baseSmallStockProduct.getProductCount()));
        holder.setText(R.id.tvSmallUnit, TextUtils.valueOfNoNull(currentItem.SmallUnit));
        ((CounterView) holder.getView(R.id.cvSmallCount)).setMaxValue(getMaxSmallCount(currentItem, baseSmallStockProduct));
        ((CounterView) holder.getView(R.id.cvSmallCount)).setOnCountChangeListener(null);
        ((CounterView) holder.getView(R.id.cvSmallCount)).setCount(currentItem.getSmallCount());
        ((CounterView) holder.getView(R.id.cvSmallCount)).setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int oldValue, int newValue) {
                currentItem.setSmallCount(Utils.obj2int(newValue, 0));
                // Same as the big-unit handler, but here the big count stays fixed and only the
                // small count goes from oldValue to newValue.
                StockOperationPresentation.getInstance().changeUseStockProductCount(true, currentItem.SKU, currentItem.StockStatus,
                        currentItem.getBigCount(),oldValue,currentItem.getBigCount(),newValue);
                StockProductEntity stockProductEntity = StockOperationPresentation.getInstance()
                        .getStockProduct(currentItem.SKU, currentItem.StockStatus);
                // Both stock labels are rewritten, since a small-unit change can also change the
                // reported big stock.
                holder.setText(R.id.tvBigStockCount, NumberUtils.getInt(stockProductEntity.getBigProductCount()));
                holder.setText(R.id.tvSmallStockCount, NumberUtils.getInt(stockProductEntity.getProductCount()));
                ((CounterView) holder.getView(R.id.cvBigCount)).setMaxValue(Utils.obj2int(stockProductEntity.getBigProductCount(), 0) + currentItem.getBigCount());
                ((CounterView) holder.getView(R.id.cvSmallCount)).setMaxValue(getMaxSmallCount(currentItem, stockProductEntity));
                specialUpdate(holder.getAdapterPosition());
            }
        });
    }

    /**
     * The small-unit limit is big stock converted with the scale factor, plus small stock, plus
     * this child's own small count; with scale 12, big stock 2, small stock 5 and a current count
     * of 3 it is 24 + 5 + 3 = 32. Values that obj2int cannot read are given 0 as the fallback.
     */
    private int getMaxSmallCount(ReturnItem currentItem, StockProductEntity stockProductEntity) {
        int bigTransSmallCount = Utils.obj2int(stockProductEntity.getScaleFactor(), 0) * Utils.obj2int(stockProductEntity.getBigProductCount(), 0);
        return Utils.obj2int(stockProductEntity.getProductCount(), 0) + currentItem.getSmallCount() + bigTransSmallCount;
    }


    /**
     * Rebuilds the flat list by placing each parent directly before its children; a parent with a
     * null or empty child list is added alone.
     */
    public void refresh() {
        mObjects.clear();
        for (MultiItemEntity item : mOriginalObjects) {
            mObjects.add(item);
            List<ReturnItem> subItems = ((RecycleItem) item).getSubItems();
            if (subItems != null && subItems.size() > 0)
                mObjects.addAll(subItems);
        }
        notifyDataSetChanged();
    }

    public static class RecycleItem extends AbstractExpandableItem<ReturnItem> implements MultiItemEntity {
        public static final int EXCHANGETURN_RECYCLE_PRODUCT = 1;
        public String SmallProductId, StockStatus, Name;
        public String BigProductId, BigUnit, SmallUnit;
        /**
         * Defaults to true for a new parent row; the toggle in convertRecycleProduct shows this
         * value.
         */
        public boolean isExchangeSelf = true;

        /**
         * Produces the same string that ReturnItem builds as mMapKeyParent, so it can be used to
         * look up this parent's entry in mSelecedIdStatusAndReturnIdStatusesMap.
         */
        public String getIdStatus() {
            return SmallProductId + StockStatus;
        }

        @Override
        public int getItemType() {
            return EXCHANGETURN_RECYCLE_PRODUCT;
        }

        @Override
        public int getLevel() {
            // Parents are always at level 0 of the expandable list.
            return 0;
        }
    }

    /**
     * A position of -1 means the holder is no longer bound to a row, so nothing is refreshed. With
     * 5 items and position 2 the ranges are (0, 2) and (3, 2).
     */
    private void specialUpdate(final int position) {
        if (position == -1) return;
        // Refresh every item except the one at position, on a later pass of the main loop
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyItemRangeChanged(0, position);
                notifyItemRangeChanged(position + 1, getItemCount() - position - 1);
            }
        });
    }

    public static class ReturnItem implements MultiItemEntity {
        public static final int EXCHANGETURN_RETURN_PRODUCT = 2;
        public String SKU, Name, StockStatus;
        public String BigUnit, SmallUnit;
        public RecycleItem ParentRecycleItem;
        /**
         * Counts are kept in this shared object, not in the item, so a rebuilt ReturnItem with the
         * same keys and the same object shows the same counts.
         */
        private final ExchangeProductNeedSaveData mNeedSaveData;
        private String mMapKeyParent;
        private String mMapKeyThis;
        private String mMapKeyCount;

        public ReturnItem(@NonNull RecycleItem parentRecycleItem, @NonNull StockProductEntity stockProductEntity, @NonNull ProductEntity productEntity, ExchangeProductNeedSaveData needSaveData) {
            this.ParentRecycleItem = parentRecycleItem;
            this.SKU = stockProductEntity.getSKU();
            this.StockStatus = stockProductEntity.getStockSatus();
            this.Name = productEntity.getProductName();
            this.BigUnit = productEntity.getBigProductUnit();
            this.SmallUnit = productEntity.getProductUnit();
            // The count key joins the parent key and this child's key, so the same stock product
            // picked under two different parents gets separate counts.
            mMapKeyParent = this.ParentRecycleItem.SmallProductId + this.ParentRecycleItem.StockStatus;
            mMapKeyThis = this.SKU + this.StockStatus;
            mMapKeyCount = mMapKeyParent + mMapKeyThis;
            mNeedSaveData = needSaveData;
        }

        @Override
        public int getItemType() {
            return EXCHANGETURN_RETURN_PRODUCT;
        }

        public int getBigCount() {
            Integer count = mNeedSaveData.mSelecedReturnIdStatusAndBigCountMap.get(mMapKeyCount);
            // A key with no stored count reads as 0.
            return count == null ? 0 : count;
        }

        public void setBigCount(int bigCount) {
            mNeedSaveData.mSelecedReturnIdStatusAndBigCountMap.put(mMapKeyCount, bigCount);
            // Each count write also updates the parent's list of selected children, so that list
            // follows the counts.
            refreshSelecedProductIdStockAndReturnProductIdStockListMap();
        }

        public int getSmallCount() {
            Integer count = mNeedSaveData.mSelecedReturnIdStatusAndSmallCountMap.get(mMapKeyCount);
            return count == null ? 0 : count;
        }

        public void setSmallCount(int smallCount) {
            mNeedSaveData.mSelecedReturnIdStatusAndSmallCountMap.put(mMapKeyCount, smallCount);
            refreshSelecedProductIdStockAndReturnProductIdStockListMap();
        }

        /**
         * Removing and then adding back keeps this child's key in its parent's list at most once,
         * and only while the big or small count is above zero; setting both to 0 takes it out. The
         * list for a parent is created the first time any of its children changes a count.
         */
        private void refreshSelecedProductIdStockAndReturnProductIdStockListMap() {
            List<String> returnIdStatusAndBigCountList = mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(mMapKeyParent);
            if (returnIdStatusAndBigCountList == null) {
                mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.put(mMapKeyParent, returnIdStatusAndBigCountList = new ArrayList<>());
            }
            returnIdStatusAndBigCountList.remove(mMapKeyThis);
            if (getBigCount() > 0 || getSmallCount() > 0) {
                returnIdStatusAndBigCountList.add(mMapKeyThis);
            }
        }
    }
}
