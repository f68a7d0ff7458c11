/*
 * Shows a two-level list in which each recycle product row is followed by the return product rows
 * it owns, and each return row takes a quantity per unit. refresh() flattens the caller's list of
 * RecycleItem parents into the adapter's own data list, so it must be called after that list or
 * any parent's sub items change. Binding picks a layout by item type: a parent row shows the
 * per-unit sum of its children's counts, and a child row shows stock and a counter for up to three
 * units. Each counter change is first offered to the StockOperationPresentation_MPU singleton,
 * which can refuse it. Accepted changes are written into the ProductUnit and redraw the whole
 * list, so the parent totals follow.
 */
package net.fentalio.vsfa.v104v.work;

import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * 兑换回收商品相关UI
 */
public class ExchangeProductAdapter_MPU extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * Same list object the base adapter renders, taken from getData() in the constructor; it is
     * only cleared and refilled, never replaced, so the base adapter keeps seeing the current
     * rows.
     */
    private final List<MultiItemEntity> mObjects;
    /**
     * Source parents as passed in; refresh() casts each element to RecycleItem, so anything else
     * in this list fails there.
     */
    private List<MultiItemEntity> mOriginalObjects;

    /**
     * Starts with no rows; nothing is shown until refresh() copies the parents and their children
     * into mObjects.
     */
    public ExchangeProductAdapter_MPU(List<MultiItemEntity> objects) {
        super(null);
        mObjects = getData();
        mOriginalObjects = objects;
        // Type 1 rows use the recycle layout and type 2 rows use the return layout; convert()
        // relies on these same constants to choose a binder.
        addItemType(RecycleItem.EXCHANGETURN_RECYCLE_PRODUCT, R.layout.exchange_recycle_product_item_mpu);
        addItemType(ReturnItem.EXCHANGETURN_RETURN_PRODUCT, R.layout.exchange_return_product_item_mpu);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case RecycleItem.EXCHANGETURN_RECYCLE_PRODUCT:
                convertRecycleProduct(helper, (RecycleItem) item);
                break;
            case ReturnItem.EXCHANGETURN_RETURN_PRODUCT:
                convertReturnProduct(helper, (ReturnItem) item);
                break;
            default:
                break;
        }
    }

    /**
     * Binds a parent row; tbExchangeThis and ivDelete are only registered as child-click targets
     * here, so their clicks reach the adapter's item-child click listener set by the owner.
     */
    private void convertRecycleProduct(BaseViewHolder helper, RecycleItem item) {
        // The divider is hidden only on the first adapter position, so the list does not start
        // with a line.
        helper.setVisible(R.id.viewTopLine, helper.getAdapterPosition() != 0);

        TextView tvStockStatus = (TextView) helper.getView(R.id.tvStockStatus);
        tvStockStatus.setVisibility(View.VISIBLE);
        // Status codes 01 to 04 set both a label and the background drawable level 1 to 4; any
        // other value, including null read as the no-null text, hides the badge.
        switch (TextUtils.valueOfNoNull(item.StockStatus)) {
            case "01"://正常
                tvStockStatus.getBackground().setLevel(1);
                tvStockStatus.setText("正常");
                break;
            case "02"://破损
                tvStockStatus.getBackground().setLevel(2);
                tvStockStatus.setText("破损");
                break;
            case "03"://临期
                tvStockStatus.getBackground().setLevel(3);
                tvStockStatus.setText("临期");
                break;
            case "04"://过期
                tvStockStatus.getBackground().setLevel(4);
                tvStockStatus.setText("过期");
                break;
            default://未知
                tvStockStatus.setVisibility(View.GONE);
                break;
        }
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.Name));
        helper.setChecked(R.id.tbExchangeThis, item.isExchangeSelf);
        helper.addOnClickListener(R.id.tbExchangeThis);
        helper.addOnClickListener(R.id.ivDelete);
        helper.setText(R.id.txvCount, convertRecycleProduct_getCount(item));
    }

    /**
     * Sums the children's counts per unit name. For example, children with 2 箱 and 3 箱 plus one
     * with 1 瓶 give 5 箱 and 1 瓶, each pair followed by a full-width space.
     */
    private CharSequence convertRecycleProduct_getCount(RecycleItem item) {
        List<ReturnItem> subItems = item.getSubItems();
        // A parent with no children is treated as an empty list, which ends in the "无" text.
        if(subItems == null) {
            subItems = new ArrayList<>();
        }
        Map<String,Integer> unitAndCountMap = new HashMap<>();
        for (ReturnItem returnItem : subItems) {
            for (ProductUnit unit : returnItem.Units) {
                // Zero or negative counts are skipped, so a unit that nobody entered a count for
                // does not appear with a 0.
                if(unit.getProductCountAsInt() <= 0) {
                    continue;
                }
                Integer countInt = unitAndCountMap.get(unit.getProductUnit());
                if(countInt == null) {
                    countInt = 0;
                }
                // Units are grouped by their display name, not by product id, so two units with
                // the same name merge into one total.
                unitAndCountMap.put(unit.getProductUnit(),countInt + unit.getProductCountAsInt());
            }
        }
        SpannableStringBuilder countSsb = new SpannableStringBuilder();
        // HashMap iteration order is not defined, so the order of units in the summary can differ
        // between parents.
        for (  Map.Entry<String,Integer> entry : unitAndCountMap.entrySet()) {
            countSsb.append(Html.fromHtml(String.format("<font color=\"#323232\">%s<font>",entry.getValue())));
            countSsb.append(Html.fromHtml(String.format("<font color=\"#787878\">%s<font>",entry.getKey())));
            countSsb.append("　");
        }
        // Nothing positive was counted, so "无" is shown instead of an empty text.
        if(countSsb.length() == 0) {
            countSsb.append("无");
        }
        return countSsb;
    }

    /**
     * Binds a child row; the row view is tagged with its ReturnItem so code holding only the view
     * can get back to the item.
     */
    private void convertReturnProduct(BaseViewHolder helper, final ReturnItem item) {
        helper.convertView.setTag(item);

        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.Name));

        ((TextView) helper.getView(R.id.tvStockStatus)).setVisibility(View.VISIBLE);
        switch (TextUtils.valueOfNoNull(item.StockStatus)) {
            case "01"://正常
                ((TextView) helper.getView(R.id.tvStockStatus)).getBackground().setLevel(1);
                ((TextView) helper.getView(R.id.tvStockStatus)).setText("正常");
                break;
            case "02"://破损
                ((TextView) helper.getView(R.id.tvStockStatus)).getBackground().setLevel(2);
                ((TextView) helper.getView(R.id.tvStockStatus)).setText("破损");
                break;
            case "03"://临期
                ((TextView) helper.getView(R.id.tvStockStatus)).getBackground().setLevel(3);
                ((TextView) helper.getView(R.id.tvStockStatus)).setText("临期");
                break;
            case "04"://过期
                ((TextView) helper.getView(R.id.tvStockStatus)).getBackground().setLevel(4);
                ((TextView) helper.getView(R.id.tvStockStatus)).setText("过期");
                break;
            default://未知
                ((TextView) helper.getView(R.id.tvStockStatus)).setVisibility(View.GONE);
        }

        // The layout has exactly three unit slots, so only the first three entries of Units are
        // shown, and unused slots are hidden.
        View[] layoutProductUnits = new View[]{
                helper.getView(R.id.layoutProductUnit0),
                helper.getView(R.id.layoutProductUnit1),
                helper.getView(R.id.layoutProductUnit2),
        };

        for (int i = 0, layoutProductUnitsLength = layoutProductUnits.length; i < layoutProductUnitsLength; i++) {
            final View view = layoutProductUnits[i];
            if(item.Units.size() > i) {
                final ProductUnit unit = item.Units.get(i);
                convertReturnProduct_Unit(helper, view, item, unit);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the stock on hand for this SKU, stock status and unit id, plus the unit name, and
     * wires the counter to the stock check.
     */
    private void convertReturnProduct_Unit(final BaseViewHolder helper, View view, final ReturnItem currentItem, final ProductUnit unit) {
        ((TextView) view.findViewById(R.id.txvStockCount)).setText(
                NumberUtils.getInt(StockOperationPresentation_MPU.getInstance().getCount(currentItem.SKU,currentItem.StockStatus,unit.getProductID()))
        );
        ((TextView) view.findViewById(R.id.txvUnit)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));

        final CounterView edtCount = view.findViewById(R.id.edtCount);
        // The listener is cleared before setCount so that loading this item's count into a
        // recycled counter does not fire the listener left from the row bound before.
        edtCount.setOnCountChangeListener(null);
        // A count that is missing or not a number starts the counter at 0.
        edtCount.setCount(Utils.obj2int(unit.getProductCount(), 0));
        edtCount.setEnableMaxValue(false);
        edtCount.setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int oldCount, int newCount) {
                // Passes both the unit's stored count and the new one, so the stock side can weigh
                // the change rather than the total; a false result means the change is refused.
                if(StockOperationPresentation_MPU.getInstance().changeUseCount(currentItem.SKU,currentItem.StockStatus,unit.getProductID(),unit.getProductCountAsInt(),newCount)) {
                    unit.setProductCount(String.valueOf(newCount));
                    // The stored count is updated only after the stock side accepts it; a full
                    // refresh is used because the parent row's unit sum depends on this value.
                    notifyDataSetChanged();
                } else {
                    ToastEx.show("库存数量不足!");
                    // On refusal the counter shows the old value again without notifying, so the
                    // listener is not called a second time with the rejected count.
                    edtCount.setCountNoNotify(oldCount);
                    return;
                }
            }
        });
    }

    /**
     * Rebuilds the flat list in parent-then-children order. For example, parents P1 with children
     * C1, C2 and P2 with none give P1, C1, C2, P2.
     */
    public void refresh() {
        mObjects.clear();
        for (MultiItemEntity multiItemEntity : mOriginalObjects) {
            mObjects.add(multiItemEntity);
            List<ReturnItem> subItems = ((RecycleItem) multiItemEntity).getSubItems();
            if(subItems != null && subItems.size() > 0){
                mObjects.addAll(subItems);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Redraws every row except the one at index, for example index 3 with 10 rows gives ranges 0
     * to 2 and 4 to 9; -1 means no row and does nothing.
     */
    private void specialUpdate(final int index) {
        if(index == -1){
            return;
        }
        // The notifications are posted to this thread's handler, so they run after the current
        // call returns rather than during it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyItemRangeChanged(0,index);
                notifyItemRangeChanged(index + 1 ,getItemCount() - index -1);
            }
        });
    }

    /**
     * Parent row at expandable level 0 whose sub items are its ReturnItem children.
     */
    public static class RecycleItem extends AbstractExpandableItem<ReturnItem> implements MultiItemEntity {
        public static final int EXCHANGETURN_RECYCLE_PRODUCT = 1;
        public String SKU;
        public String Name;
        public String StockStatus;
        public List<ProductUnit> Units;

        /**
         * Bound to the tbExchangeThis toggle and starts checked for each new item.
         */
        public boolean isExchangeSelf = true;

        /**
         * Key built as SKU followed by stock status, the same form a child stores in
         * mMapKeyParent.
         */
        public String getIdStatus() {
            return SKU + StockStatus;
        }

        @Override
        public int getItemType() {
            return EXCHANGETURN_RECYCLE_PRODUCT;
        }

        @Override
        public int getLevel() {
            return 0;
        }
    }

    /**
     * Child row; all fields are set once in the constructor, but the ProductUnit objects in Units
     * hold counts that change through the counter.
     */
    public static class ReturnItem implements MultiItemEntity {
        public static final int EXCHANGETURN_RETURN_PRODUCT = 2;
        public final String SKU;
        public final String Name;
        public final String StockStatus;
        public final List<ProductUnit> Units;
        public final RecycleItem ParentRecycleItem;
        public final ExchangeProductNeedSaveData_MPU mNeedSaveData;
        public final String mMapKeyParent;
        public final String mMapKeyThis;
        public final String mMapKeyCount;

        public ReturnItem(@NonNull RecycleItem parent,
                          @NonNull String sku,
                          @NonNull String stockStatus,
                          @NonNull ProductSKUEntity skuEntity,
                          @NonNull ExchangeProductNeedSaveData_MPU needSaveData) {
            ParentRecycleItem = parent;
            SKU = sku;
            StockStatus = stockStatus;
            Name = skuEntity.getSKUName();
            // Units are looked up by this row's own SKU, not the parent's.
            Units = ProductUnit.getUnitList(SKU);
            // With a parent of SKU A1 and status 01 and a child of SKU B2 and status 02, the keys
            // are A101, B202 and A101B202.
            mMapKeyParent = ParentRecycleItem.SKU + ParentRecycleItem.StockStatus;
            mMapKeyThis = SKU + StockStatus;
            mMapKeyCount = mMapKeyParent + mMapKeyThis;
            mNeedSaveData = needSaveData;
        }

        /**
         * Makes sure the shared map has a list under the parent key, adding an empty one if
         * absent, then takes this row's key out of that list.
         */
        private void refreshSelecedProductIdStockAndReturnProductIdStockListMap() {
            List<String> list = mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(mMapKeyParent);
            if(list == null){
                mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.put(mMapKeyParent,list = new ArrayList<String>());
            }
            // Only the first matching entry is removed, so a key stored twice leaves one copy in
            // the list.
            list.remove(mMapKeyThis);
        }
        @Override
        public int getItemType() {
            return EXCHANGETURN_RETURN_PRODUCT;
        }
    }
}
