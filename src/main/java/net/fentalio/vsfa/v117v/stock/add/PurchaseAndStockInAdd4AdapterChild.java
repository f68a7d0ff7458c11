/*
 * Binds each product row of a nested list. Each row shows up to three unit slots, each with a
 * purchase-price field, a count field and minus and plus buttons, and an optional remark field.
 * Edits are written straight into the row's ProductUnit objects and mirrored into the
 * PurchaseAndStockInAddModel under a key made of SKU, stock status and unit product ID. Price
 * changes, and count changes on rows with a valid non-gift price, call the registered
 * InnerModifyUserTypeListListener so the caller can recompute totals. setDataModel must be called
 * before the first bind, because unit binding reads the model for every row.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.NestFullListViewAdapter;
import net.fentalio.vsfa.v003v.component.NestFullViewHolder;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Order中ModifyProduct的显示控件的适配器
 */
public class PurchaseAndStockInAdd4AdapterChild extends NestFullListViewAdapter<OrderUseTypeDetailProduct_MPU> {
    /**
     * The outer list view that holds these rows; its updateUI is called after count edits on
     * priced rows so the list redraws.
     */
    private final NestFullListView mUseTypeListView;
    // 是否检查最高/低价，默认是开启检查的
    private boolean isNeedCheckPrice = true;
    /**
     * Used only to hide the soft keyboard when the minus and plus buttons are tapped.
     */
    private final Context mContext;
    /**
     * 数据源
     */
    private PurchaseAndStockInAddModel mDataModel;
    /**
     * 用于项数据总计的监听
     */
    private InnerModifyUserTypeListListener mOnTotalAmountListener;
    /**
     * Read on every bind, so changing it takes effect the next time rows are bound.
     */
    private boolean isShowRemark;

    /**
     * Every row inflates the same item layout; the outer list view is kept so count edits can
     * redraw it.
     */
    public PurchaseAndStockInAdd4AdapterChild(Context context, List<OrderUseTypeDetailProduct_MPU> data, NestFullListView useTypeListView) {
        super(R.layout.vehicle_order_modify_list_usertype_item_mpu, data);
        mContext = context;
        mUseTypeListView = useTypeListView;
    }

    public PurchaseAndStockInAddModel getDataModel() {
        return mDataModel;
    }

    /**
     * Must be set before binding: onBind_ProductItemUnit and the count handlers dereference it
     * without a null check.
     */
    public void setDataModel(PurchaseAndStockInAddModel dataModel) {
        mDataModel = dataModel;
    }

    public boolean isNeedCheckPrice() {
        return isNeedCheckPrice;
    }

    public void setNeedCheckPrice(boolean needCheckPrice) {
        isNeedCheckPrice = needCheckPrice;
    }

    public boolean isShowRemark() {
        return isShowRemark;
    }

    public void setShowRemark(boolean showRemark) {
        isShowRemark = showRemark;
    }

    @Override
    public void onBind(int position, OrderUseTypeDetailProduct_MPU item, NestFullViewHolder viewHolder) {
        // The first row hides its top separator line, so no line is drawn above the list.
        if (position == 0) {
            viewHolder.getView(R.id.topLine).setVisibility(View.GONE);
        } else {
            viewHolder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        }
        // The use-type label, unit slots and remark are bound in that order for every position.
        onBind_UseType(item, viewHolder);
        onBind_ProductItem(position, item, viewHolder);
        onBind_Remark(item, viewHolder);
    }

    /**
     * The layout has exactly three unit slots. A product with two units binds and shows slots 0
     * and 1 and hides slot 2; units beyond the third are not shown.
     */
    private void onBind_ProductItem(int childPosition, final OrderUseTypeDetailProduct_MPU item, NestFullViewHolder viewHolder) {
        View[] productItem = new View[3];
        productItem[0] = viewHolder.getView(R.id.layoutProductUnit0);
        productItem[1] = viewHolder.getView(R.id.layoutProductUnit1);
        productItem[2] = viewHolder.getView(R.id.layoutProductUnit2);
        for (int i = 0; i < productItem.length; i++) {
            View productItem_i = productItem[i];
            if (item.getUnits().size() > i) {
                onBind_ProductItemUnit(viewHolder, productItem_i, childPosition, item, item.getUnits().get(i));
                productItem_i.setVisibility(View.VISIBLE);
            } else {
                productItem_i.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds one unit slot. Listeners are replaced on every bind so that they capture the current
     * item and unit rather than those of a recycled row.
     */
    private void onBind_ProductItemUnit(final NestFullViewHolder viewHolder, View productUnit, final int childPosition, final OrderUseTypeDetailProduct_MPU item, final ProductUnit unit) {
        ((TextView) productUnit.findViewById(R.id.txvUnit)).setText(String.format("%s:", TextUtils.valueOfNoNull(unit.getProductUnit())));
        ((TextView) productUnit.findViewById(R.id.txvLabel1)).setText("采购价:");
        ((TextView) productUnit.findViewById(R.id.txvLabel1)).setVisibility(getDataModel().isNeedInputPrice() ? View.VISIBLE : View.INVISIBLE);

        final PriceEditView edtPrice = (PriceEditView) productUnit.findViewById(R.id.edtPrice);
        // INVISIBLE rather than GONE keeps the slot's layout width when prices are not entered.
        edtPrice.setVisibility(getDataModel().isNeedInputPrice() ? View.VISIBLE : View.INVISIBLE);
        // The price limit applies only when all four conditions hold; max and min fall back to 0
        // when the unit's values cannot be converted.
        edtPrice.setEnablePriceLimit(isNeedCheckPrice() && unit.isEnablePriceLimits() && item.isHadValidPriceAndNotGiftType() && item.isNotTeJiaAndNeedCtrlPrice());
        edtPrice.setMaxPrice(Utils.obj2double(unit.getMaxPrice(), 0));
        edtPrice.setMinPrice(Utils.obj2double(unit.getMinPrice(), 0));
        edtPrice.setProductName(unit.getProductName());
        // Stores the price formatted by NumberUtils.getPrice into the unit, then asks the listener
        // to recompute the total.
        edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public void onPriceChanged(double priceChanged) {
                unit.setProductPrice(NumberUtils.getPrice(priceChanged));
                if (mOnTotalAmountListener != null) {
                    mOnTotalAmountListener.totalOrderAmount();
                }
            }
        });
        // Rows without a valid non-gift price show 0 in a disabled field. setPriceTextNoNotify
        // fills the field without firing the change listener, so binding never overwrites the
        // unit's stored price.
        if (item.isHadValidPriceAndNotGiftType()) {
            edtPrice.setEnabled(true);
            String productPrice = TextUtils.valueOfNoNull(unit.getProductPrice());
            edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(productPrice));
        } else {
            edtPrice.setPriceTextNoNotify("0");
            edtPrice.setEnabled(false);
        }

        final EditTextEx2 edtCount = (EditTextEx2) productUnit.findViewById(R.id.edtCount);
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(item));
        // Old watchers are cleared before setText; otherwise a recycled view's watcher would fire
        // and write this count into a previous row's unit.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(unit.getProductCount())));
        // Places the cursor after the last digit so typing appends to the count.
        edtCount.setSelection(edtCount.getText().length());
        // Stores the parsed count in the unit and in the model, keyed by SKU + stock status + unit
        // product ID.
        edtCount.addTextChangedListener(new DebounceHelper.TextWatcherEx() {

            @Override
            public void afterTextChangedEx(Editable s) {
                unit.setProductCount(NumberUtils.getInt(s.toString()));
                getDataModel().setSelectedProductCountBySKUStatusUPid(item.getSKU() + item.getStockStatus() + unit.getProductID(), unit.getProductCountAsInt());
                // Only rows with a valid non-gift price redraw the outer list and recompute the
                // total; for other rows the count is stored but nothing is refreshed.
                if (item.isHadValidPriceAndNotGiftType()) {
                    mUseTypeListView.updateUI();
                    if (mOnTotalAmountListener != null) {
                        mOnTotalAmountListener.totalOrderAmount();
                    }
                }
            }
        });

        // Reads the current count, subtracts one and stops below zero: 0 gives -1 and returns with
        // nothing changed. The final setText also fires the count watcher, which stores the count
        // again and refreshes priced rows.
        productUnit.findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {//-号
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, viewHolder.getConvertView());
                int productCount = Utils.obj2int(edtCount, 0) - 1;
                if (productCount < 0) return;

                unit.setProductCount(NumberUtils.getInt(String.valueOf(productCount)));
                getDataModel().setSelectedProductCountBySKUStatusUPid(item.getSKU() + item.getStockStatus() + unit.getProductID(), unit.getProductCountAsInt());
                edtCount.setText(NumberUtils.getInt(Integer.valueOf(productCount)));
            }
        });
        // Adds one to the current count, for example 4 becomes 5, stores it in the unit and the
        // model, then sets the text, which fires the count watcher.
        productUnit.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {//+号
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, viewHolder.getConvertView());
                int productCount = Utils.obj2int(edtCount, 0) + 1;//点一次+号，就+1
                String productCountStr = NumberUtils.getInt(productCount);

                unit.setProductCount(NumberUtils.getInt(String.valueOf(productCountStr)));
                getDataModel().setSelectedProductCountBySKUStatusUPid(item.getSKU() + item.getStockStatus() + unit.getProductID(), unit.getProductCountAsInt());
                edtCount.setText(productCountStr);
            }
        });
    }

    /**
     * The previous watcher is kept in the view's tag and removed before setText, so binding a
     * recycled view does not write this row's remark into the item it showed before.
     */
    private void onBind_Remark(OrderUseTypeDetailProduct_MPU item, NestFullViewHolder viewHolder) {
        viewHolder.getView(R.id.layoutRemark).setVisibility(isShowRemark() ? View.VISIBLE : View.GONE);
        TextView edtRemark = (TextView) viewHolder.getView(R.id.etRemark);
        TextWatcher textWatcher = (TextWatcher) edtRemark.getTag();
        if (textWatcher != null) {
            edtRemark.removeTextChangedListener(textWatcher);
        }
        edtRemark.setText(item.getRemark());
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the remark into the item on every text change, so the item always holds
                // the current text.
                item.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        edtRemark.setTag(textWatcher);//onBind会多次调用
        edtRemark.addTextChangedListener(textWatcher);
    }

    /**
     * The use-type label is always hidden; the item is not read.
     */
    private void onBind_UseType(OrderUseTypeDetailProduct_MPU pairEntity, NestFullViewHolder viewHolder) {
        viewHolder.getView(R.id.tvUseType).setVisibility(View.GONE);
    }

    /**
     * Holds one listener, replacing any earlier one; null is allowed because each call site checks
     * for it.
     */
    public void setOnInnerModifyUserTypeListListener(InnerModifyUserTypeListListener onTotalAmountListener) {
        mOnTotalAmountListener = onTotalAmountListener;
    }

    public interface InnerModifyUserTypeListListener {
        void totalOrderAmount();
    }
}
