/*
 * Binds one row per use-type entry of a delivery note. Each row has up to three unit sub-rows, and
 * each sub-row shows the plan count, unit and price and offers an editable count. onBind finds the
 * product model in the shared map, onBind_ProductItem shows one slot per unit, and
 * onBind_ProductItemUnit wires the count field and its buttons. Every count change, typed or from
 * plus/minus, reaches the text watcher. The watcher checks the new count against stock through
 * StockOperationPresentation_MPU.changeUseCount, writes an accepted value into the ProductUnit,
 * asks the listener to recompute the order total and redraws the nested list. Use-type "10" counts
 * are kept negative in the model and shown positive.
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
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.NestFullListViewAdapter;
import net.fentalio.vsfa.v003v.component.NestFullViewHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryOrderAdapter_V5;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS166_DeliveryNoteEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class DeliveryInnerUseTypeListAdapter_V5 extends NestFullListViewAdapter<OrderUseTypeDetailProduct_MPU> {
    private static final String TAG = "DeliveryInnerUseTypeListAdapter_V5";
    private final Context mContext;
    private final NestFullListView mUseTypeListView;
    /**
     * Shared with the caller and keyed by TID + SKU + stock status + use-type key. Its values are
     * the models whose unit counts the watcher changes in place.
     */
    private final Map<String, OrderUseTypeDetailProduct_MPU> mUseTypeDetailProductMap;
    /**
     * Its TID starts every map key, and its isSingleBack flag blocks all count edits in this
     * adapter.
     */
    private final MS166_DeliveryNoteEntity mSelectedOrderEntity;
    /**
     * May be null; every call on it below is guarded.
     */
    private final DeliveryOrderAdapter_V5.IDeliveryClickListener mDeliveryClickListener;
    public DeliveryInnerUseTypeListAdapter_V5(Context context, List<OrderUseTypeDetailProduct_MPU> data, NestFullListView listView, Map<String, OrderUseTypeDetailProduct_MPU> orderUseTypeDetailProductMap, MS166_DeliveryNoteEntity orderEntity, DeliveryOrderAdapter_V5.IDeliveryClickListener deliveryClickListener) {
        super(R.layout.vehicle_delivery_usetype_item_mpu, data);
        mUseTypeListView = listView;
        mSelectedOrderEntity = orderEntity;
        mUseTypeDetailProductMap = orderUseTypeDetailProductMap;
        mContext = context;
        mDeliveryClickListener = deliveryClickListener;
    }

    @Override
    public void onBind(int position, OrderUseTypeDetailProduct_MPU itemBean, NestFullViewHolder holder) {
        TextView txvUseType = ((TextView) holder.getView(R.id.tvUseType));
        C042.setTextViewStyleByUseTypeKey(mContext, txvUseType, itemBean.getUseTypeKey());
        // The key is plain concatenation with no separator and must match the tag built in
        // onBind_ProductItemUnit and the keys the caller puts into the map. The entry found in the
        // map is what gets bound, not itemBean itself.
        onBind_ProductItem(position, mUseTypeDetailProductMap.get(mSelectedOrderEntity.getTID() + itemBean.getSKU()+ itemBean.getStockStatus() + itemBean.getUseTypeKey()), holder);
        // A null or blank remark hides the whole remark block instead of showing an empty line.
        holder.getView(R.id.layoutRemark).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(itemBean.getRemark())?View.GONE:View.VISIBLE);
        ((TextView) holder.getView(R.id.txvRemark)).setText(itemBean.getRemark());

    }



    private void onBind_ProductItem(int position, final OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct_mpu, NestFullViewHolder holder) {


        // There are exactly three slots, so any unit after the third is never shown.
        final View[] layoutProductUnit = {
                holder.getView(R.id.layoutProductUnit0)
                , holder.getView(R.id.layoutProductUnit1)
                , holder.getView(R.id.layoutProductUnit2)
        };
        for (int unitIndex = 0; unitIndex < layoutProductUnit.length; unitIndex++) {
            final View itemView = layoutProductUnit[unitIndex];
            final ProductUnit unitItem;
            // Example: a product with two units binds and shows slots 0 and 1, and hides slot 2.
            if (orderUseTypeDetailProduct_mpu.getUnits().size() > unitIndex) {
                unitItem = orderUseTypeDetailProduct_mpu.getUnits().get(unitIndex);
                onBind_ProductItemUnit(itemView, orderUseTypeDetailProduct_mpu, unitItem);
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
            }
        }
    }

    private void onBind_ProductItemUnit(View itemView, final OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct_mpu, final ProductUnit unitItem) {
        ((TextView) itemView.findViewById(R.id.txvCountLabel)).setText(TextUtils.getString(R.string.z2200));
        ((TextView) itemView.findViewById(R.id.txvPlanCount)).setText(NumberUtils.getInt("10".equals(orderUseTypeDetailProduct_mpu.getUseTypeKey())?(unitItem.getProductPlanCountAsInt()*-1):unitItem.getProductPlanCountAsInt()));
        ((TextView) itemView.findViewById(R.id.txvUnit)).setText(TextUtils.valueOfNoNull(unitItem.getProductUnit()));
        ((TextView) itemView.findViewById(R.id.txvPrice)).setText(TextUtils.valueOfNoNull(unitItem.getProductPrice()));
        final EditTextEx edtCount = ((EditTextEx) itemView.findViewById(R.id.edtCount));
        // Listeners are cleared before setText so that the text written here does not fire a
        // watcher left on this reused view by an earlier bind.
        edtCount.clearAllTextChangedListener();
        // Same sign rule as the plan count: a "10" entry stored as -3 is shown as 3. Other keys
        // pass the raw stored string.
        edtCount.setText(NumberUtils.getInt("10".equals(orderUseTypeDetailProduct_mpu.getUseTypeKey())?(unitItem.getProductCountAsInt()*-1):unitItem.getProductCount()));
        edtCount.setSelection(edtCount.getText().toString().length());
        // The tag carries the same key as the map lookup in onBind.
        edtCount.setTag(mSelectedOrderEntity.getTID() + orderUseTypeDetailProduct_mpu.getSKU()+orderUseTypeDetailProduct_mpu.getStockStatus() + orderUseTypeDetailProduct_mpu.getUseTypeKey());
        // This watcher also runs for every setText in this method and in the button handlers, so
        // every change goes through the checks below.
        edtCount.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(final Editable s) {
                // Empty or non-numeric text counts as 0. This is what happens after the focus
                // handler blanks a zero.
                final int newCount = Utils.obj2int(s.toString(), 0);
                LogEx.i(TAG, "修改数量", "pName=", unitItem.getProductName(), "pId=", unitItem.getProductID(), "newCount=", newCount);
                if ("10".equals(orderUseTypeDetailProduct_mpu.getUseTypeKey())) {//此类型的数量以负数保存
                    StockOperationPresentation_MPU stockOperationPresentation = StockOperationPresentation_MPU.getInstance();
                    // The old stored (negative) count and the negated new count are passed.
                    // Example: typing 3 sends -3. The total and the redraw below run whether or
                    // not the change was accepted.
                    boolean isAval= stockOperationPresentation.changeUseCount(
                            orderUseTypeDetailProduct_mpu.getSKU()
                            , orderUseTypeDetailProduct_mpu.getStockStatus()
                            , unitItem.getProductID()
                            , unitItem.getProductCountAsInt()
                            , newCount*-1);
                    if(isAval){
                        unitItem.setProductCount(String.valueOf(newCount*-1));
                    }
                    if (mDeliveryClickListener != null) {
                        mDeliveryClickListener.totalOrderAmount();
                    }
                    mUseTypeListView.updateUI();
                } else {
                    // Only a real change is handled. Each revert below writes the stored count
                    // back, the watcher fires again, and this check then stops it, so reverts do
                    // not loop.
                    if (Utils.obj2int(unitItem.getProductCount(), 0) != newCount) {
                        // On a single-back note any edit is undone by writing the stored count
                        // back, and then the total and list are refreshed.
                        if (mSelectedOrderEntity.isSingleBack()) {
                            ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                            edtCount.setText("" + Utils.obj2int(unitItem.getProductCount(), 0));
                            edtCount.setSelection(edtCount.getText().toString().length());
                            if (mDeliveryClickListener != null) {
                                mDeliveryClickListener.totalOrderAmount();
                            }
                            mUseTypeListView.updateUI();
                            return;
                        }
                        //只在输入框当前内容与本次回调的内容一致时才处理
                        if(!edtCount.getText().toString().equals(s.toString())){
                            return;
                        }
                        //还货时不能超过预还
                        if ("07".equals(orderUseTypeDetailProduct_mpu.getUseTypeKey())) {
                            if (newCount > (unitItem.getProductPlanCountAsInt())) {
                                LogEx.d(TAG, "超出待还货数量", "pName=", unitItem.getProductName(), "pId=", unitItem.getProductID(), "计划数量=",unitItem.getProductPlanCountAsInt(), "oldCount=", unitItem.getProductCountAsInt(), "newCount=", newCount);
                                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1607));
                                edtCount.setText("" + Utils.obj2int(unitItem.getProductCount(), 0));
                                edtCount.setSelection(edtCount.getText().toString().length());
                                return;
                            }
                        } else if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("DeliveryNoBigThanOrderCount"
                                , BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)) {
                            if (newCount > (unitItem.getProductPlanCountAsInt())) {
                                LogEx.d(TAG, "超出订单数量", "pName=", unitItem.getProductName(), "pId=", unitItem.getProductID(), "计划数量=", unitItem.getProductPlanCountAsInt(), "oldCount=", unitItem.getProductCountAsInt(), "newCount=", newCount);
                                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1608));
                                edtCount.setText("" + Utils.obj2int(unitItem.getProductCount(), 0));
                                edtCount.setSelection(edtCount.getText().toString().length());
                                return;
                            }
                        }

                        // This runs only after the plan-count checks pass, and it receives the
                        // current and requested counts for this SKU, stock status and product.
                        boolean isAval = StockOperationPresentation_MPU.getInstance().changeUseCount(
                                orderUseTypeDetailProduct_mpu.getSKU()
                                , orderUseTypeDetailProduct_mpu.getStockStatus()
                                , unitItem.getProductID()
                                , unitItem.getProductCountAsInt()
                                , newCount);
                        // The model is updated before the total is recomputed, so the total
                        // already includes the new count.
                        if (isAval) {
                            unitItem.setProductCount(String.valueOf(newCount));
                            if (mDeliveryClickListener != null) {
                                mDeliveryClickListener.totalOrderAmount();
                            }
                            mUseTypeListView.updateUI();
                        } else {
                            LogEx.d(TAG, "超过库存数量", "pName=", unitItem.getProductName(), "pId=", unitItem.getProductID(), "oldCount=", unitItem.getProductCountAsInt(), "newCount=", newCount);
                            ToastEx.show(mContext.getString(R.string.text_morethan_stock));
                            // When stock refuses the change, the stored count is written back and
                            // the watcher's equality check then ends the cycle.
                            edtCount.setText("" + Utils.obj2int(unitItem.getProductCount(), 0));
                            edtCount.setSelection(edtCount.getText().toString().length());
                        }
                    }
                }
            }
        });
        // On focus, a count of 0 is cleared so that typing replaces it. Any nonzero value is kept.
        edtCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String countString = edtCount.getText().toString().trim();
                int count = Utils.obj2int(countString, 0);
                if (hasFocus) {
                    if (count == 0) {
                        edtCount.setText("");//只有当原来输入的是0的时候才可以删除
                    }
                }
            }
        });
        itemView.findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are refused up front on single-back notes, like typed edits.
                if (mSelectedOrderEntity.isSingleBack()) {
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                    return;
                }
                // Requesting focus can run the focus handler, which blanks a zero before the field
                // is read.
                edtCount.requestFocus();
                int count = Utils.obj2int(edtCount, 0);
                // Decrementing needs both the field and the stored count (sign-corrected for "10")
                // to be positive. Example: field 1 and stored 1 goes to 0, while field 0 shows the
                // not-below-zero toast.
                if (count > 0 && ("10".equals(orderUseTypeDetailProduct_mpu.getUseTypeKey())?(unitItem.getProductCountAsInt()*-1):unitItem.getProductCountAsInt()) > 0) {//最小为0
                    // Only the text is changed here; the watcher does the model update and the
                    // checks.
                    edtCount.setText(MathUtils.subtract(NumberUtils.getInt(edtCount.getText().toString()), "1"));
                    edtCount.setSelection(edtCount.getText().toString().length());
                } else {
                    ToastEx.show(TextUtils.getString(R.string.label_info_CountNotBelowZero));
                }
            }
        });
        itemView.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedOrderEntity.isSingleBack()) {
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                    return;
                }
                edtCount.requestFocus();
                // There is no upper bound here. The watcher applies the plan-count and stock
                // limits and reverts the field if one is exceeded.
                edtCount.setText(MathUtils.add(NumberUtils.getInt(edtCount.getText().toString()), "1"));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });


    }

}
