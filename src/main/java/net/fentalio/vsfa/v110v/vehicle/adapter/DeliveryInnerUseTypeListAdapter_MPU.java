/*
 * Binds each use-type row of a selected delivery order to a layout with up to three product-unit
 * slots, each showing a plan count, unit, price and an editable delivered count. onBind styles the
 * use-type label and remark, finds the row's unit data in the shared map under the key order TID +
 * SKU + stock status + use-type key, and passes it to onBind_ProductItem, which fills the slots
 * through onBind_ProductItemUnit. A count edit goes through a debounced text watcher that checks
 * limits and asks the stock presentation singleton to apply the change. The watcher then writes
 * the accepted count back to the unit, asks the listener for a new order total and redraws the
 * list. Use type "10" keeps counts negative in the data and shows them positive.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.UseType;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.NestFullListViewAdapter;
import net.fentalio.vsfa.v003v.component.NestFullViewHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryOrderAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class DeliveryInnerUseTypeListAdapter_MPU extends NestFullListViewAdapter<OrderUseTypeDetailProduct_MPU> {
    private static final String TAG = "DeliveryInnerUseTypeListAdapter_MPU";
    /**
     * Nested list view whose updateUI is called after a count change is committed, and after a
     * single-back revert.
     */
    private final NestFullListView mUseTypeListView;
    /**
     * Order whose TID starts every lookup key and whose single-back flag blocks count edits.
     */
    private final MS92_DeliveryOrderEntity mSelectedOrderEntity;
    /**
     * Shared unit data per row, keyed by TID + SKU + stock status + use-type key, the same string
     * set as the count field's tag.
     */
    private final Map<String, OrderUseTypeDetailProduct_MPU> mUseTypeDetailProductMap;
    private final Context mContext;
    /**
     * May be null; each use is null-checked before asking for a new order total.
     */
    private final DeliveryOrderAdapter_MPU.IDeliveryClickListener mDeliveryClickListener;

    public DeliveryInnerUseTypeListAdapter_MPU(Context context, List<OrderUseTypeDetailProduct_MPU> list, NestFullListView listView, Map<String, OrderUseTypeDetailProduct_MPU> useTypeDetailProductMap, MS92_DeliveryOrderEntity selectedOrderEntity, DeliveryOrderAdapter_MPU.IDeliveryClickListener deliveryClickListener) {
        super(R.layout.vehicle_delivery_usetype_item_mpu, list);
        mUseTypeListView = listView;
        this.mSelectedOrderEntity = selectedOrderEntity;
        mUseTypeDetailProductMap = useTypeDetailProductMap;
        mContext = context;
        mDeliveryClickListener = deliveryClickListener;
    }

    @Override
    public void onBind(int groupPosition, OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductMpu, NestFullViewHolder holder) {
        UseType.setTextViewStyleByUseTypeKey(mContext, (TextView) holder.getView(R.id.tvUseType), orderUseTypeDetailProductMpu.getUseTypeKey());
        // The units shown come from the map entry, not from the list item itself; the item only
        // supplies the parts of the key.
        onBind_ProductItem(groupPosition, mUseTypeDetailProductMap.get(mSelectedOrderEntity.getTID() + orderUseTypeDetailProductMpu.getSKU() + orderUseTypeDetailProductMpu.getStockStatus() + orderUseTypeDetailProductMpu.getUseTypeKey()), holder);
        // The remark row is hidden when the remark is empty or only whitespace.
        holder.getView(R.id.layoutRemark).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(orderUseTypeDetailProductMpu.getRemark()) ? View.GONE : View.VISIBLE);
        ((TextView) holder.getView(R.id.txvRemark)).setText(orderUseTypeDetailProductMpu.getRemark());
    }

    /**
     * Fills the three fixed slots in order and hides unused ones; a fourth or later unit has no
     * slot and is not shown. Example: two units show slots 0 and 1 and hide slot 2.
     */
    private void onBind_ProductItem(int groupPosition, final OrderUseTypeDetailProduct_MPU useType, NestFullViewHolder holder) {
        View[] itemViews = {holder.getView(R.id.layoutProductUnit0), holder.getView(R.id.layoutProductUnit1), holder.getView(R.id.layoutProductUnit2)};
        for (int i = 0; i < itemViews.length; i++) {
            View itemView = itemViews[i];
            if (useType.getUnits().size() > i) {
                onBind_ProductItemUnit(itemView, useType, useType.getUnits().get(i));
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For use type "10" the plan and entered counts are negated for display, so a stored count of
     * "-3" shows as 3.
     */
    private void onBind_ProductItemUnit(View view, final OrderUseTypeDetailProduct_MPU useType, final ProductUnit unit) {
        ((TextView) view.findViewById(R.id.txvPlanCount)).setText(NumberUtils.getInt(Integer.valueOf("10".equals(useType.getUseTypeKey()) ? unit.getProductPlanCountAsInt() * -1 : unit.getProductPlanCountAsInt())));
        ((TextView) view.findViewById(R.id.txvUnit)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));
        ((TextView) view.findViewById(R.id.txvPrice)).setText(TextUtils.valueOfNoNull(unit.getProductPrice()));
        final EditTextEx edtCount = view.findViewById(R.id.edtCount);
        // Recycled views keep earlier watchers; clearing them first means the setText below does
        // not fire a watcher and later edits cannot reach a previously bound unit.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt("10".equals(useType.getUseTypeKey()) ? Integer.valueOf(unit.getProductCountAsInt() * -1) : unit.getProductCount()));
        // Puts the caret at the end of the number.
        edtCount.setSelection(edtCount.getText().toString().length());
        edtCount.setTag(mSelectedOrderEntity.getTID() + useType.getSKU() + useType.getStockStatus() + useType.getUseTypeKey());
        // Runs on the settled text; empty or non-numeric text is read as 0.
        edtCount.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable editable) {
                int newCount = Utils.obj2int(editable.toString(), 0);
                LogEx.i(TAG, "修改数量", "pName=", unit.getProductName(), "pId=", unit.getProductID(), "newCount=", newCount);
                // Use type "10": the typed count is negated before it is applied, so typing 4
                // requests -4 and stores "-4" only if changeUseCount succeeds. The total and list
                // refresh run either way, and this branch has no limit or single-back check.
                if ("10".equals(useType.getUseTypeKey())) {
                    if (StockOperationPresentation_MPU.getInstance().changeUseCount(useType.getSKU(), useType.getStockStatus(), unit.getProductID(), unit.getProductCountAsInt(), newCount * -1)) {
                        unit.setProductCount(String.valueOf(newCount * -1));
                    }
                    if (mDeliveryClickListener != null) {
                        mDeliveryClickListener.totalOrderAmount();
                    }
                    mUseTypeListView.updateUI();
                } else {
                    // Other use types act only when the number differs from the stored count. When
                    // a revert below writes the stored value back, the watcher fires again, finds
                    // the values equal and stops there.
                    if (Utils.obj2int(unit.getProductCount(), 0) != newCount) {
                        // A single-back order cannot change counts, so the field is reset to the
                        // stored value.
                        if (mSelectedOrderEntity.isSingleBack()) {
                            ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                            edtCount.setText("" + Utils.obj2int(unit.getProductCount(), 0));
                            edtCount.setSelection(edtCount.getText().toString().length());
                            if (mDeliveryClickListener != null) {
                                mDeliveryClickListener.totalOrderAmount();
                            }
                            mUseTypeListView.updateUI();
                        } else {
                            // Goes on only if the field still holds the text this event was raised
                            // for; otherwise it returns with nothing changed.
                            if (!edtCount.getText().toString().equals(editable.toString())) {
                                return;
                            }
                            // Use type "07" may never exceed its plan count. For example, with a
                            // plan of 5, an entry of 6 is rejected and the field is reset to the
                            // stored count with no stock change.
                            if ("07".equals(useType.getUseTypeKey())) {
                                if (newCount > unit.getProductPlanCountAsInt()) {
                                    LogEx.d(TAG, "超出待还货数量", "pName=", unit.getProductName(), "pId=", unit.getProductID(), "计划数量=", unit.getProductPlanCountAsInt(), "oldCount=", unit.getProductCountAsInt(), "newCount=", newCount);
                                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1607));
                                    edtCount.setText("" + Utils.obj2int(unit.getProductCount(), 0));
                                    edtCount.setSelection(edtCount.getText().toString().length());
                                    return;
                                }
                            } else if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("DeliveryNoBigThanOrderCount", BuildConfig.IS_DEV_FOR_JML.booleanValue() || BuildConfig.IS_DEV_FOR_JMLJXS.booleanValue()) && newCount > unit.getProductPlanCountAsInt()) {
                                LogEx.d(TAG, "超出订单数量", "pName=", unit.getProductName(), "pId=", unit.getProductID(), "计划数量=", unit.getProductPlanCountAsInt(), "oldCount=", unit.getProductCountAsInt(), "newCount=", newCount);
                                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1608));
                                edtCount.setText("" + Utils.obj2int(unit.getProductCount(), 0));
                                edtCount.setSelection(edtCount.getText().toString().length());
                                return;
                            }
                            // changeUseCount receives the old and new counts and returns a success
                            // flag. On true the unit is updated and the total and list refresh. On
                            // false the over-stock message is shown and the field goes back to the
                            // stored count.
                            if (StockOperationPresentation_MPU.getInstance().changeUseCount(useType.getSKU(), useType.getStockStatus(), unit.getProductID(), unit.getProductCountAsInt(), newCount)) {
                                unit.setProductCount(String.valueOf(newCount));
                                if (mDeliveryClickListener != null) {
                                    mDeliveryClickListener.totalOrderAmount();
                                }
                                mUseTypeListView.updateUI();
                            } else {
                                LogEx.d(TAG, "超过库存数量", "pName=", unit.getProductName(), "pId=", unit.getProductID(), "oldCount=", unit.getProductCountAsInt(), "newCount=", newCount);
                                ToastEx.show(mContext.getString(R.string.text_morethan_stock));
                                edtCount.setText("" + Utils.obj2int(unit.getProductCount(), 0));
                                edtCount.setSelection(edtCount.getText().toString().length());
                            }
                        }
                    }
                }
            }
        });
        edtCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Clears a zero on focus so typing replaces it. The empty text reads as 0 in the
                // watcher, which equals a stored 0 and so changes nothing.
                if (hasFocus && Utils.obj2int(edtCount.getText().toString().trim(), 0) == 0) {
                    edtCount.setText("");
                }
            }
        });
        view.findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single-back orders block the button before the field is touched.
                if (mSelectedOrderEntity.isSingleBack()) {
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                    return;
                }
                edtCount.requestFocus();
                // Decrements only when both the field and the stored count (sign-flipped for "10")
                // are above 0. setText then fires the watcher, which applies every check and the
                // stock change.
                if (Utils.obj2int(edtCount, 0) > 0 && ("10".equals(useType.getUseTypeKey()) ? unit.getProductCountAsInt() * -1 : unit.getProductCountAsInt()) > 0) {
                    EditTextEx editTextEx = edtCount;
                    editTextEx.setText(MathUtils.subtract(NumberUtils.getInt(editTextEx.getText().toString()), "1"));
                    edtCount.setSelection(edtCount.getText().toString().length());
                } else {
                    ToastEx.show(TextUtils.getString(R.string.label_info_CountNotBelowZero));
                }
            }
        });
        view.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedOrderEntity.isSingleBack()) {
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                    return;
                }
                edtCount.requestFocus();
                EditTextEx editTextEx = edtCount;
                // No upper bound is checked here; the watcher applies the plan and stock limits to
                // the new text and reverts it if they fail.
                editTextEx.setText(MathUtils.add(NumberUtils.getInt(editTextEx.getText().toString()), "1"));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });
    }
}
