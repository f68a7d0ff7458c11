/*
 * Binds the rows of one product's nested use-type list. Each row shows up to three unit layouts,
 * each with a purchase price field, a count field with minus and plus buttons, and an optional
 * remark. Edits are written to the ProductUnit and mirrored into PurchaseAndStockInEditModel under
 * a key made of SKU, stock status and unit product ID concatenated. A price change always notifies
 * the listener, which the parent adapter turns into refreshStatistics. A typed count notifies it
 * only for items with a valid price that are not gifts. setDataModel must be called before
 * binding, because every bind reads the model.
 */
package net.fentalio.vsfa.v117v.stock.edit;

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

public class PurchaseAndStockInEdit4AdapterChild extends NestFullListViewAdapter<OrderUseTypeDetailProduct_MPU> {
    /**
     * Only one of four conditions for turning on the price-range check in PriceEditView; the
     * others come from the unit and the item.
     */
    private boolean isNeedCheckPrice = true;
    private boolean isShowRemark;
    /**
     * The nested list view that owns these rows; it is refreshed after a typed count change so
     * dependent rows redraw.
     */
    private final NestFullListView mUseTypeListView;

    /**
     * The receiver of total-change notifications; may be null, and each call is guarded.
     */
    private InnerModifyUserTypeListListener mOnTotalAmountListener;
    private PurchaseAndStockInEditModel mDataModel;
    private final Context mContext;

    public interface InnerModifyUserTypeListListener {
        void totalOrderAmount();
    }

    /**
     * The view is kept so count edits can refresh the whole nested list, not just one row.
     */
    public PurchaseAndStockInEdit4AdapterChild(Context context, List<OrderUseTypeDetailProduct_MPU> datas, NestFullListView nestFullListView) {
        super(R.layout.vehicle_order_modify_list_usertype_item_mpu, datas);
        mContext = context;
        mUseTypeListView = nestFullListView;
    }

    public PurchaseAndStockInEditModel getDataModel() {
        return mDataModel;
    }

    public void setDataModel(PurchaseAndStockInEditModel dataModel) {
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

    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public void setShowRemark(boolean showRemark) {
        isShowRemark = showRemark;
    }

    @Override
    public void onBind(int position, final OrderUseTypeDetailProduct_MPU item, final NestFullViewHolder viewHolder) {
        // The first row hides its top line; the else branch restores it for views bound later at
        // other positions.
        if(position==0){
            viewHolder.getView(R.id.topLine).setVisibility(View.GONE);
        }else{
            viewHolder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        }

        //使用分类
        onBind_UseType(item, viewHolder);

        //按不同单位绑定数量
        onBind_ProductItem(position,item, viewHolder);

        // The remark is bound last; it rewires its own watcher on each bind.
        onBind_Remark(item, viewHolder);
    }

    private void onBind_ProductItem(int position,final OrderUseTypeDetailProduct_MPU item,final NestFullViewHolder viewHolder) {
        final int maxUnitCount = 3;
        // As in the parent row, at most three units are bound; extra units are not shown.
        View[] layoutList = new View[] {
                viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2),
        };
        View unitView;
        for (int i = 0; i< maxUnitCount; ++i){
            unitView = layoutList[i];
            if (item.getUnits().size() > i){
                // Each unit layout is bound before it is made visible, and layouts past the unit
                // count are hidden.
                onBind_ProductItemUnit(viewHolder,unitView, position, item, item.getUnits().get(i));
                unitView.setVisibility(View.VISIBLE);
            }else{
                unitView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds one unit: the price editor, the count field with its watcher, and the minus and plus
     * buttons. All of them write into the same ProductUnit and the same model key.
     */
    private void onBind_ProductItemUnit(final NestFullViewHolder viewHolder,View unitLayout, final int position, final OrderUseTypeDetailProduct_MPU item,
                                        final ProductUnit unit) {
        final EditTextEx2 edtCount;
        //单位
        ((TextView)unitLayout.findViewById(R.id.txvUnit)).setText(String.format("%s:", TextUtils.valueOfNoNull(unit.getProductUnit())));
        //采购价
        ((TextView)unitLayout.findViewById(R.id.txvLabel1)).setText("采购价:");
            (unitLayout.findViewById(R.id.txvLabel1)).setVisibility(getDataModel().isNeedInputPrice() ? View.VISIBLE : View.INVISIBLE);
            final PriceEditView priceView = (PriceEditView) unitLayout.findViewById(R.id.edtPrice);
            priceView.setVisibility(getDataModel().isNeedInputPrice() ? View.VISIBLE : View.INVISIBLE);
            // The min/max price check is enabled only when all four conditions hold; otherwise any
            // price is accepted.
            if (isNeedCheckPrice() && unit.isEnablePriceLimits() && item.isHadValidPriceAndNotGiftType() && item.isNotTeJiaAndNeedCtrlPrice()) {
                priceView.setEnablePriceLimit(true);
            } else {
                priceView.setEnablePriceLimit(false);
            }
            // A missing maximum or minimum falls back to 0 through obj2double.
            priceView.setMaxPrice(Utils.obj2double(unit.getMaxPrice(), 0));
            priceView.setMinPrice(Utils.obj2double(unit.getMinPrice(), 0));
            priceView.setProductName(unit.getProductName());
            // On change, the price is formatted with NumberUtils.getPrice, stored on the unit,
            // copied into the model under the SKU + status + product ID key, and then totals are
            // refreshed.
            priceView.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                @Override
                public void onPriceChanged(double price) {
                    unit.setProductPrice(NumberUtils.getPrice(price));
                    getDataModel().setSelectedProductPriceBySKUStatusUPid(item.getSKU() + item.getStockStatus() + unit.getProductID(), unit.getProductPrice());
                    if(mOnTotalAmountListener!=null){
                        mOnTotalAmountListener.totalOrderAmount();
                    }
                }
            });
            // Gift items, or items without a valid price, show a fixed "0" and cannot be edited;
            // the others show the unit's stored price.
            if (item.isHadValidPriceAndNotGiftType()) {
                priceView.setEnabled(true);
                priceView.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getProductPrice())));
            } else {
                priceView.setPriceTextNoNotify("0");
                priceView.setEnabled(false);
            }

        //采购数量
        edtCount = (EditTextEx2) unitLayout.findViewById(R.id.edtCount);
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(item));//用于后续对界面控件更新需要

        //清除复用时残留的监听，避免设置初始值时触发
        edtCount.clearAllTextChangedListener();
        // The stored count is shown as an integer string, and the cursor is put at the end so
        // typing appends.
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(unit.getProductCount())));
        edtCount.setSelection(edtCount.getText().length());
        // The watcher is added only after the initial setText, so binding does not write back into
        // the unit or the model.
        edtCount.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // Typed text is parsed back to an integer and stored on the unit and in the model.
                // The list refresh and total update follow only for items with a valid price that
                // are not gifts.
                unit.setProductCount(NumberUtils.getInt(s.toString()));
                getDataModel().setSelectedProductCountBySKUStatusUPid(item.getSKU() + item.getStockStatus() + unit.getProductID(), unit.getProductCountAsInt());
                if (item.isHadValidPriceAndNotGiftType()){
                    mUseTypeListView.updateUI();
                    if(mOnTotalAmountListener!=null){
                        mOnTotalAmountListener.totalOrderAmount();
                    }
                }
            }
        });

        // The keyboard is hidden and focus cleared first, so the button works on the committed
        // count.
        unitLayout.findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, viewHolder.getConvertView());
                // The current count is taken from the field with 0 as the fallback. At 0, minus
                // gives -1 and returns, so the count never goes below zero.
                int intCount = Utils.obj2int(edtCount, 0);
                intCount -=1;//产品数量减一
                if (intCount<0)return;
                unit.setProductCount(NumberUtils.getInt(String.valueOf(intCount)));
                getDataModel().setSelectedProductCountBySKUStatusUPid(item.getSKU() + item.getStockStatus() + unit.getProductID(), unit.getProductCountAsInt());
                // This setText passes through the watcher added above, which stores the count
                // again and, for valid-price items, refreshes the list and totals.
                edtCount.setText(NumberUtils.getInt(Integer.valueOf(intCount)));

            }
        });
        unitLayout.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, viewHolder.getConvertView());
                int intCount = Utils.obj2int(edtCount,0);
                // For example 4 becomes 5; the unit and the model are updated before the field,
                // and the field's setText then runs the same watcher path as minus.
                ++intCount;//产品数量加一
                String productString=NumberUtils.getInt(intCount);
                unit.setProductCount(NumberUtils.getInt(String.valueOf(productString)));
                getDataModel().setSelectedProductCountBySKUStatusUPid(item.getSKU() + item.getStockStatus() + unit.getProductID(), unit.getProductCountAsInt());
                edtCount.setText(productString);

            }
        });
    }

    /**
     * The current watcher is kept in the view tag so a reused view can drop the watcher tied to
     * its previous item.
     */
    private void onBind_Remark(final OrderUseTypeDetailProduct_MPU item, final NestFullViewHolder viewHolder) {
        viewHolder.getView(R.id.layoutRemark).setVisibility(isShowRemark() ? View.VISIBLE : View.GONE);
        TextView etRemark = (TextView) viewHolder.getView(R.id.etRemark);
        // Removing the old watcher before setText keeps the new text from being written into the
        // previous item's remark.
        TextWatcher textWatcher = (TextWatcher) etRemark.getTag();
        if (textWatcher != null) {
            etRemark.removeTextChangedListener(textWatcher);
        }
        //备注
        etRemark.setText(item.getRemark());
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The remark is copied to the item on every change, so the item always holds the
                // latest text.
                item.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        etRemark.setTag(textWatcher);
        etRemark.addTextChangedListener(textWatcher);
    }
    /**
     * 产品使用分类
     */
    private void onBind_UseType(OrderUseTypeDetailProduct_MPU item, NestFullViewHolder viewHolder) {
        // The use-type label is always hidden in this screen.
        viewHolder.getView(R.id.tvUseType).setVisibility(View.GONE);

    }

    /**
     * Normally the parent PurchaseAndStockInEdit4Adapter, which forwards totals to its own
     * listener.
     */
    public void setOnInnerModifyUserTypeListListener(InnerModifyUserTypeListListener mListener){
        mOnTotalAmountListener=mListener;
    }
}
