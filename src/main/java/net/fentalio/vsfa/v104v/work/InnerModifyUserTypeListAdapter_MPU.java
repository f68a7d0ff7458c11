/*
 * Binds one nested-list row per use-type entry of an order, with up to three unit sub-rows and an
 * optional remark field. Each unit sub-row has a price editor, a count editor and minus and plus
 * buttons. Edits are written straight into the bound OrderUseTypeDetailProduct_MPU and ProductUnit
 * objects. Price changes, and accepted count changes on priced non-gift entries, call the
 * InnerModifyUserTypeListListener so the host can recompute the order total. Deleting a use type
 * through a confirmation dialog removes it from the shared key map and the data list, then
 * refreshes the list view. The flag and source-class setters are read during binding, so they take
 * effect only on rows bound after they are set.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.NestFullListViewAdapter;
import net.fentalio.vsfa.v003v.component.NestFullViewHolder;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderBaseFragment_MPU;
import net.fentalio.vsfa.v128v.dealer_price_rule.DealerPriceRuleManager;

public class InnerModifyUserTypeListAdapter_MPU extends NestFullListViewAdapter<OrderUseTypeDetailProduct_MPU> {
    protected final Context mContext;
    /**
     * This map is shared with the caller and keyed by getPidStatusUseTypeAsKey. onUseTypeDeleted
     * removes entries from it and from the data list together, which keeps the two in step.
     */
    protected final Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap;
    /**
     * Defaults to true. When false, no price editor enforces limits, whatever the unit's own
     * setting is.
     */
    protected boolean isNeedCheckPrice = true;
    public boolean isNeedCheckPrice() {
        return isNeedCheckPrice;
    }
    public void setNeedCheckPrice(boolean isNeedCheckPrice) {
        this.isNeedCheckPrice = isNeedCheckPrice;
    }
    /**
     * Defaults to false, which hides the remark layout in every row until setShowRemark(true) is
     * called.
     */
    protected boolean isShowRemark;

    public boolean isShowRemark() {
        return isShowRemark;
    }

    public void setShowRemark(boolean showRemark) {
        isShowRemark = showRemark;
    }

    protected InnerModifyUserTypeListListener mOnTotalAmountListener;
    /**
     * When true, binding disables the price editor, the remark field and the use-type label. It
     * also removes the delete action. Count editing stays available.
     */
    private boolean mAnDeOrderEditMode;
    /**
     * Compared by identity with VehicleOrderBaseFragment_MPU.class to decide whether the extra
     * commission line may be shown.
     */
    private Class<?> mFromClass;
    /**
     * Calling updateUI on this view re-binds rows after a count change or a deletion.
     */
    protected final NestFullListView mUseTypeListView;

    public InnerModifyUserTypeListAdapter_MPU(Context context, Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap, List<OrderUseTypeDetailProduct_MPU> datas, NestFullListView useTypeListView) {
        super(R.layout.vehicle_order_modify_list_usertype_item_mpu, datas);
        this.mContext = context;
        this.mPidStatusUseTypeAndDetailMap = pidStatusUseTypeAndDetailMap;
        mUseTypeListView = useTypeListView;
    }

    @Override
    public void onBind(final int index, final OrderUseTypeDetailProduct_MPU useTypeEntity, final NestFullViewHolder viewHolder) {
        // Hides the separator above the first row, so separators appear only between entries.
        if(index==0){
            viewHolder.getView(R.id.topLine).setVisibility(View.GONE);
        }else{
            viewHolder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        }
        onBind_UseType(useTypeEntity, viewHolder);
        onBind_ProductItem(index, useTypeEntity, viewHolder);
        onBind_Remark(useTypeEntity, viewHolder);
    }

    private void onBind_ProductItem(final int index,final OrderUseTypeDetailProduct_MPU useTypeEntity, final NestFullViewHolder viewHolder) {
        // The layout has exactly three unit slots. For example, an entry with two units shows
        // slots 0 and 1 and hides slot 2, and units beyond the third are never shown.
        View[] views = new View[]{
                viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2),
        };
        for (int i = 0; i < views.length; i++) {
            final View view = views[i];
            if (useTypeEntity.getUnits().size() > i) {
                onBind_ProductItemUnit(viewHolder, view, index, useTypeEntity, useTypeEntity.getUnits().get(i));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 产品ID与产品实体的缓存，用于按费率计算提成
     */
    private Map<String, ProductEntity> mRxsbTidAndEntityMap;
    /**
     * The ProductID-to-entity map is loaded lazily, once per adapter instance, on the first call.
     * The method then multiplies the unit count by the product's "Rate" value; a count of 3 with
     * Rate 1.5 gives 4.5, formatted by NumberUtils.getPrice. A product missing from the map yields
     * the formatted price of 0.
     */
    private CharSequence convertUseTypeDetail_Unit_Price3_JMLYP_FangXiao_getTiCheng(ProductUnit unitEntity){
        if(mRxsbTidAndEntityMap==null){
            mRxsbTidAndEntityMap = new ProductEntity.ProductEntityDao(VSfaApplication.getInstance()).getTidAndEntity4JML_RXSB_Cached();
        }
        ProductEntity productEntity = mRxsbTidAndEntityMap.get(unitEntity.getProductID());
        if(productEntity==null){
            return NumberUtils.getPrice(0);
        }else{
            return NumberUtils.getPrice(MathUtils.multiply(unitEntity.getProductCount(),productEntity.getValueNoNull("Rate")));
        }
    }
    private void onBind_ProductItemUnit(final NestFullViewHolder viewHolder, final View viewUnitItem, final int index, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unitEntity) {
        ((TextView) viewUnitItem.findViewById(R.id.txvUnit)).setText(String.format("%s:", TextUtils.valueOfNoNull(unitEntity.getProductUnit())));

        final PriceEditView edtPrice = (PriceEditView) viewUnitItem.findViewById(R.id.edtPrice);
        edtPrice.setProductName(unitEntity.getProductName());
        // Only entries with a valid price that are not gift types get a live price editor. For the
        // others, the change listener is cleared first, then the price is forced to "0" and the
        // editor is disabled, so a reused view cannot write into the entry it showed before.
        if(useTypeEntity.isHadValidPriceAndNotGiftType()){
            // Limits are enforced only when all of these hold: the adapter-wide check flag, the
            // unit's own limit flag and isNotTeJiaAndNeedCtrlPrice.
            edtPrice.setEnablePriceLimit(isNeedCheckPrice() && unitEntity.isEnablePriceLimits() && useTypeEntity.isHadValidPriceAndNotGiftType() && useTypeEntity.isNotTeJiaAndNeedCtrlPrice());
            // A missing maximum or minimum falls back to 0.
            edtPrice.setMaxPrice(Utils.obj2double(unitEntity.getMaxPrice(),0));
            edtPrice.setMinPrice(Utils.obj2double(unitEntity.getMinPrice(),0));
            edtPrice.setEnabled(true);
            edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(unitEntity.getProductPrice())));
            edtPrice.setHint(TextUtils.getString(R.string.a1009));
            DealerPriceRuleManager.setOnClickListener(mContext, unitEntity, edtPrice);
            edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                @Override
                public double getLastPrice() {
                    return Utils.obj2double(unitEntity.getProductPrice());
                }

                @Override
                public void onPriceChanged(double newPrice) {
                    // Stores the new price as formatted text, then asks the listener, if one is
                    // set, to recompute the order total.
                    unitEntity.setProductPrice(NumberUtils.getPrice(newPrice));
                    InnerModifyUserTypeListListener listener = mOnTotalAmountListener;
                    if (listener != null) {
                        listener.totalOrderAmount();
                    }
                }
            });
            // In edit mode the editor is still fully configured above, but it ends up disabled
            // because this check overrides the earlier setEnabled(true).
            if (mAnDeOrderEditMode) {
                edtPrice.setEnabled(false);
            }
        }else{
            edtPrice.setOnPriceChangeListener(null);
            edtPrice.setEnablePriceLimit(false);
            edtPrice.setEnabled(false);
            edtPrice.setPriceTextNoNotify("0");
            edtPrice.setHint(TextUtils.getString(R.string.a1003));
            DealerPriceRuleManager.convertFakeButton2EditText(edtPrice);
        }

        // The commission line is shown only for rows built from VehicleOrderBaseFragment_MPU, with
        // the IS_DEV_FOR_JML build flag on and dual-server mode off for the last login.
        if(mFromClass == VehicleOrderBaseFragment_MPU.class){
            if(BuildConfig.IS_DEV_FOR_JML && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                onBind_ProductItemUnit_Price3_JMLYP_FangXiao(viewUnitItem, unitEntity);
            }
        }

        final EditTextEx2 edtCount = (EditTextEx2) viewUnitItem.findViewById(R.id.edtCount);
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeEntity));
        // Removing every watcher before setText stops a watcher left from an earlier bind of this
        // reused view from firing with this row's value and writing it into another entity.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(unitEntity.getProductCount())));
        edtCount.setSelection(edtCount.getText().length());
        edtCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // If setProductCount rejects the value, the text is restored from the stored count
                // with the watchers removed, so the restore does not re-enter this method. This
                // same watcher is then re-added. The base implementation accepts every value.
                if(!setProductCount(useTypeEntity, unitEntity, Utils.obj2int(s))){
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(unitEntity.getProductCount())));
                    edtCount.setSelection(edtCount.getText().length());
                    edtCount.addTextChangedListener(this);
                } else if(useTypeEntity.isHadValidPriceAndNotGiftType()){
                    mUseTypeListView.updateUI();
                    InnerModifyUserTypeListListener listener = mOnTotalAmountListener;
                    if (listener != null) {
                        listener.totalOrderAmount();
                    }
                }
            }
        });

        // Reads the current text as an int, defaulting to 0, and steps it down. At 0 the button
        // does nothing, and from 3 it writes "2". Writing the text fires the watcher, which is
        // where the count is actually stored.
        viewUnitItem.findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, viewHolder.getConvertView());
                int i = Utils.obj2int(edtCount, 0);
                i--;
                if (i < 0) {
                    return;
                }
                edtCount.setText(NumberUtils.getInt(Integer.valueOf(i)));
            }
        });

        // The plus button has no upper bound. Like minus, it only rewrites the text and leaves the
        // stored count to the text watcher.
        viewUnitItem.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, viewHolder.getConvertView());
                int i = Utils.obj2int(edtCount, 0);
                i++;
                CharSequence charSequence = NumberUtils.getInt(i);
                edtCount.setText(charSequence);
            }
        });
    }

    /**
     * Turns on the third info line, shows the commission label and value in blue, and takes the
     * value from the rate-based calculation.
     */
    private void onBind_ProductItemUnit_Price3_JMLYP_FangXiao(final View viewUnitItem, ProductUnit unitEntity) {
        viewUnitItem.findViewById(R.id.layoutInfo3).setVisibility(View.VISIBLE);
        ((TextView) viewUnitItem.findViewById(R.id.txvLabel3)).setText(TextUtils.getString(R.string.z2108));
        ((TextView) viewUnitItem.findViewById(R.id.txvLabel3)).setTextColor(Color.BLUE);
        ((TextView) viewUnitItem.findViewById(R.id.txvInfo3)).setText(convertUseTypeDetail_Unit_Price3_JMLYP_FangXiao_getTiCheng(unitEntity));
        ((TextView) viewUnitItem.findViewById(R.id.txvInfo3)).setTextColor(Color.BLUE);
    }

    /**
     * 绑定备注
     */
    private void onBind_Remark(final OrderUseTypeDetailProduct_MPU item, final NestFullViewHolder viewHolder) {
        viewHolder.getView(R.id.layoutRemark).setVisibility(isShowRemark()?View.VISIBLE:View.GONE);

        final TextView edtRemark = (TextView) viewHolder.getView(R.id.etRemark);

        // The tag holds the watcher added by the previous bind of this view. Removing it before
        // setText keeps the new text from being written into the previously bound item.
        TextWatcher textWatcher = (TextWatcher) edtRemark.getTag();
        if (textWatcher != null) {
            edtRemark.removeTextChangedListener(textWatcher);
        }
        edtRemark.setText(item.getRemark());
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke writes the full remark text back into the item.
                item.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // The watcher is saved in the tag so the next bind of this view can find it and detach it.
        edtRemark.setTag(watcher);

        edtRemark.addTextChangedListener(watcher);
        if (mAnDeOrderEditMode) {
            edtRemark.setHint(null);
            edtRemark.setEnabled(false);
        }
    }

    private void onBind_UseType(final OrderUseTypeDetailProduct_MPU item, final NestFullViewHolder viewHolder){
        final TextView tvUseType = (TextView) viewHolder.getView(R.id.tvUseType);
        tvUseType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, viewHolder.getConvertView());
                new AlertDialog.Builder(mContext)
                        .setTitle("[" + item.getUseTypeName() + "]" + item.getSKUName())
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok,
                                new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // The use type used to build the deletion key is read from
                                        // the clicked view's tag as a String, not from the item
                                        // itself.
                                        String usetype = (String) v.getTag();
                                        onUseTypeDeleted(usetype, item);
                                    }
                                }).show();
            }
        });
        C042.setTextViewStyleByUseTypeKey(mContext, tvUseType, item.getUseTypeKey());
        tvUseType.setText(item.getUseTypeName());
        // In edit mode the click listener set above is removed, so the delete dialog cannot be
        // opened.
        if (mAnDeOrderEditMode) {
            tvUseType.setEnabled(false);
            tvUseType.setOnClickListener(null);
        }
    }

    /**
     * Looks up the entry under the key and removes that object from the data list before removing
     * the key from the map, because the lookup supplies the object to remove. It then refreshes
     * the view and notifies the listener.
     */
    protected void onUseTypeDeleted(String tagUseType, OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductMpu) {
        String key = OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(orderUseTypeDetailProductMpu, tagUseType);
        getDatas().remove(mPidStatusUseTypeAndDetailMap.get(key));
        mPidStatusUseTypeAndDetailMap.remove(key);
        mUseTypeListView.updateUI();
        InnerModifyUserTypeListListener listener = mOnTotalAmountListener;
        if (listener != null) {
            listener.totalOrderAmount();
        }
    }

    public void setAnDeOrderEditMode(boolean anDeOrderEditMode) {
        mAnDeOrderEditMode = anDeOrderEditMode;
    }

    public void setFromClass(Class<?> fromClass) {
        mFromClass = fromClass;
    }

    public void setOnInnerModifyUserTypeListListener(InnerModifyUserTypeListListener onOrderTotalAmountUpdateListener) {
        mOnTotalAmountListener = onOrderTotalAmountUpdateListener;
    }

    /**
     * This is a hook for subclasses to validate a typed count. Returning false makes the count
     * watcher restore the previously stored count in the text field.
     */
    @SuppressWarnings({"UnusedReturnValue", "SameReturnValue"})
    protected boolean setProductCount(OrderUseTypeDetailProduct_MPU useTypeEntity, ProductUnit unitEntity, int count) {
        unitEntity.setProductCount(count);
        return true;
    }

    /**
     * The adapter calls this after any price change, any accepted count change on a priced entry,
     * and any deletion.
     */
    public interface InnerModifyUserTypeListListener {
        void totalOrderAmount();
    }
}
