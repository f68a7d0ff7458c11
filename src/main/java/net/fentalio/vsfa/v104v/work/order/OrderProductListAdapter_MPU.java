/*
 * Binds each product row of an order list: its sequence number, stock status, name, promotion
 * badge, up to three unit price and stock blocks, and a nested list of use-type detail lines. The
 * shared map, keyed by product, stock status and use type, records which detail lines exist. The
 * popup toggles entries in that map and in the row's sub-items together, and getUseTypeList reads
 * the map to tick its checkboxes. The nested adapter can reject a count change against
 * main-warehouse stock. Deletes and amount changes go to an optional InnerOrderListListener, and
 * the setters' values are read each time a row is bound.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.InnerModifyUserTypeListAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;

public class OrderProductListAdapter_MPU extends BaseAdapterEx3<OrderDetailProductEntity_MPU> implements InnerModifyUserTypeListAdapter_MPU.InnerModifyUserTypeListListener {
    public static final int LAYOUT_RES_ID = R.layout.vehicle_order_fragment_list_item_new_mpu;
    private final Activity mActivity;
    private final Map<String, String> mUseTypeMap;
    /**
     * Shared with the caller and with every nested adapter. Its key comes from
     * getPidStatusUseTypeAsKey, and its value is the same detail object held in the product's
     * sub-items, so both must always be changed together.
     */
    private final Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap;
    private final String mProductPriceCustomerGroupdId;
    /**
     * When true, the delete and modify icons are made INVISIBLE, which keeps their space, and the
     * flag is passed on to each nested adapter.
     */
    private boolean mAnDeOrderEditMode;
    /**
     * Used as the log tag when a count is rejected and passed to each nested adapter, so it must
     * be set before a count can be rejected because getName is called on it.
     */
    private Class<?> mFromClass;
    @Nullable
    private InnerOrderListListener mListener;
    /**
     * Fixed at construction. It switches stock display to the main-warehouse map and is one of the
     * two conditions that turn on the stock limit check.
     */
    private final boolean isEnableMainWarehouseInfo;
    /**
     * While true, a unit whose main-stock entry is still blank shows the "querying" text instead
     * of a number.
     */
    private boolean isLoadingMainStock;

    public OrderProductListAdapter_MPU(Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap, Activity activity, List<OrderDetailProductEntity_MPU> data, Map<String, String> useTypeMap, String productPriceCustomerGroupId, boolean isEnableMainWarehouseStockCount) {
        super(activity, LAYOUT_RES_ID, data);
        mPidStatusUseTypeAndDetailMap = pidStatusUseTypeAndDetailMap;
        mActivity = activity;
        mUseTypeMap = useTypeMap;
        mProductPriceCustomerGroupdId = productPriceCustomerGroupId;
        isEnableMainWarehouseInfo = isEnableMainWarehouseStockCount;
    }

    @Override
    public void convertView(@NonNull ViewHolder viewHolder, @NonNull final OrderDetailProductEntity_MPU item) {

        // Only the first row hides the divider. The other branch resets it because a recycled view
        // may come from row 0.
        if (viewHolder.position == 0){
            viewHolder.getView(R.id.middleline).setVisibility(View.GONE);
        }else {
            viewHolder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }

        // Position is zero-based, so the first row shows "1".
        viewHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(viewHolder.position + 1));
        {
            final TextView tvProductStatus = viewHolder.getTextView(R.id.tvProductStatus);
            StockStatusEnum.initTextView(tvProductStatus, item.getStockStatus());
        }
        {
            final TextView tvProductName = (TextView) viewHolder.getView(R.id.tvProductName);
            tvProductName.setText(TextUtils.valueOfNoNull(item.getSKUName()));
            tvProductName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View lvUserType = viewHolder.getView(R.id.lvUesrType);
                    if (lvUserType.getVisibility() == View.VISIBLE) {
                        viewHolder.getView(R.id.lvUesrType).setVisibility(View.GONE);
                    } else {
                        viewHolder.getView(R.id.lvUesrType).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        {
            View tvProductPromotion = viewHolder.getView(R.id.tvProductPromotion);
            // The badge is hidden first and shown again only for non-blank promotion text, so a
            // recycled view never keeps the previous product's badge.
            tvProductPromotion.setVisibility(View.GONE);
            tvProductPromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.isEmptyOrOnlyWhiteSpace(item.getSKUName()) ? "" : item.getSKUName(),
                            TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) ? "" : item.getPromotionContent());
                }
            });
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()))
                viewHolder.getView(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        }

        // Only three unit slots exist. A product with two units shows slots 0 and 1 and hides slot
        // 2, and a fourth unit is not displayed.
        View[] productUnitLayouts = {viewHolder.getView(R.id.layoutProductUnit0), viewHolder.getView(R.id.layoutProductUnit1), viewHolder.getView(R.id.layoutProductUnit2)};
        List<ProductUnit> productUnits = item.getUnits();
        for (int i = 0; i < productUnitLayouts.length; i++) {
            View productUnitLayout = productUnitLayouts[i];
            if (productUnits.size() > i) {
                productUnitLayout.setVisibility(View.VISIBLE);
                convertView_ShowProductInfo(productUnitLayout, item.getStockStatus(), productUnits.get(i));
            } else {
                productUnitLayout.setVisibility(View.GONE);
            }
        }

        viewHolder.getView(R.id.ivDelete).setVisibility(mAnDeOrderEditMode ? View.INVISIBLE : View.VISIBLE);
        viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter does not remove the item itself. After the user confirms, deletion
                // is handed to the listener, and nothing happens if no listener is set.
                new AlertDialog.Builder(mContext).setTitle(item.getSKUName()).setMessage(R.string.label_info_DeleteEnsure).
                        setNegativeButton(R.string.label_cancel, null).setPositiveButton(R.string.label_ok,
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface arg0, int arg1) {
                                if (mListener != null)
                                    mListener.deleteProduct(item);
                            }
                        }).show();
            }

        });

        //显示使用方式
        convertView_UseType(viewHolder, item);
    }

    private void convertView_ShowProductInfo(View productLayout, String rowStockStatus, final ProductUnit unitItem) {
        ((TextView) productLayout.findViewById(R.id.txvProductPrice)).setText(NumberUtils.getPrice(unitItem.getSuggestionPrice()));
        ((TextView) productLayout.findViewById(R.id.txvUnit)).setText(String.format("%s%s", mContext.getString(R.string.text_yuan_slash), unitItem.getProductUnit()));
        if (isEnableMainWarehouseInfo) {
            // The lookup key is the unit's product ID with the row's stock status appended, so the
            // same product in two stock statuses has separate counts.
            String stockCount = InterfaceGetMainWarehouseStock.getInstance().getProductIdStockStatusAndCountMap().get(unitItem.getProductID() + rowStockStatus);//获取该产品的主仓库库存
            // A blank entry counts as "still loading" only while the loading flag is set. Once the
            // flag is cleared, the blank entry is formatted through NumberUtils.getInt.
            if (isLoadingMainStock && TextUtils.isEmptyOrOnlyWhiteSpace(stockCount)) {
                ((TextView) productLayout.findViewById(R.id.txvStockCount)).setText(TextUtils.getString(R.string.z2199));//正在查询……
            } else {
                ((TextView) productLayout.findViewById(R.id.txvStockCount)).setText(NumberUtils.getInt(stockCount));//获取该产品的主仓库库存
            }
        } else if (CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()){
            ((TextView) productLayout.findViewById(R.id.txvStockCount)).setText(NumberUtils.getInt(InterfaceGetWarehouseStock.getInstance().getCount(unitItem, rowStockStatus)));//获取该产品的库存，不分主仓库与非主仓库都获取
        }
        // INVISIBLE rather than GONE keeps the unit blocks aligned whether or not stock is shown.
        productLayout.findViewById(R.id.layoutStockInfo).setVisibility(isEnableMainWarehouseInfo || CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll() ? View.VISIBLE : View.INVISIBLE);

        ((TextView) productLayout.findViewById(R.id.txvProductUnit)).setText(unitItem.getProductUnit());
    }

    private void convertView_UseType(ViewHolder viewHolder, final OrderDetailProductEntity_MPU item) {
        final NestFullListView orderListUseTypeLayout = (NestFullListView) viewHolder.getView(R.id.lvUesrType);
        // The view may be recycled from another product. The old adapter is dropped and the list
        // redrawn before the new adapter is attached.
        if (orderListUseTypeLayout.mAdapter != null) {
            orderListUseTypeLayout.mAdapter = null;
            orderListUseTypeLayout.updateUI();
        }
        // A fresh nested adapter is built on every bind over this product's sub-items. Count
        // changes go through the override below.
        final InnerModifyUserTypeListAdapter_MPU adapter = new InnerModifyUserTypeListAdapter_MPU(mContext, mPidStatusUseTypeAndDetailMap, item.getSubItems(), orderListUseTypeLayout) {
            @Override
            protected boolean setProductCount(OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct, ProductUnit productUnit, int newCount) {
                // The limit applies only when main-warehouse info is enabled and the lessee flag
                // is set. For example, with 5 in stock, a new count of 6 logs, shows a toast and
                // returns false, leaving the count unchanged, while a count of 5 is stored.
                if (isEnableMainWarehouseInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableOrderLimitWithMainStockCount")) {
                    int stockCountOnline = InterfaceGetMainWarehouseStock.getInstance().getCount(productUnit.getProductID(), orderUseTypeDetailProduct.getStockStatus());//获取该产品的主仓库库存
                    if (newCount > stockCountOnline) {
                        LogEx.w(mFromClass.getName(), "主仓库存可能不足", productUnit.getProductName(), "newCount=", newCount, "stockCountOnline=", stockCountOnline);
                        ToastEx.makeTextAndShowShort(VSfaI18N.getResText("AppStrMainStockIsNotEnough", TextUtils.getString(R.string.h1008)));
                        return false;
                    }
                }
                // The parent stores the count, and returning true reports to the nested adapter
                // that the change was accepted.
                super.setProductCount(orderUseTypeDetailProduct, productUnit, newCount);
                return true;
            }
        };
        // Receives totalOrderAmount from the nested list so that count edits reach this adapter's
        // listener.
        adapter.setOnInnerModifyUserTypeListListener(this);
        adapter.setNeedCheckPrice(true);
        adapter.setShowRemark(true);
        adapter.setFromClass(mFromClass);
        adapter.setAnDeOrderEditMode(mAnDeOrderEditMode);
        orderListUseTypeLayout.setAdapter(adapter);

        viewHolder.getView(R.id.ivModify).setVisibility(mAnDeOrderEditMode ? View.INVISIBLE : View.VISIBLE);
        viewHolder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The use-type list is rebuilt on every click, so the checkboxes reflect the
                // current map rather than the state at bind time.
                new VehicleOrderUseTypePopupWindow(view, mActivity, getUseTypeList(item)).setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton compoundButton, boolean checked) {
                        // Each checkbox carries its use-type key as its tag.
                        String useTypekey = (String) compoundButton.getTag();
                        String useTypeAndDetailMapKey = OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey(item, useTypekey);
                        // This toggles the line. An existing line is removed from both the
                        // sub-items and the map. Otherwise a new line is created, put in the map
                        // and inserted at index 0, so the newest line appears first.
                        if (mPidStatusUseTypeAndDetailMap.containsKey(useTypeAndDetailMapKey)) {
                            item.getSubItems().remove(mPidStatusUseTypeAndDetailMap.get(useTypeAndDetailMapKey));
                            mPidStatusUseTypeAndDetailMap.remove(useTypeAndDetailMapKey);
                        } else {
                            OrderUseTypeDetailProduct_MPU newModule = OrderUseTypeDetailProduct_MPU.newInstance(useTypekey, item, mProductPriceCustomerGroupdId);
                            mPidStatusUseTypeAndDetailMap.put(useTypeAndDetailMapKey, newModule);
                            item.addSubItem(0, newModule);
                        }
                        // The nested list is redrawn before the total is recalculated, and the
                        // total is recalculated only if a listener is set.
                        orderListUseTypeLayout.updateUI();
                        if (mListener != null)
                            mListener.totalOrderAmount();
                    }
                });
            }
        });
    }

    /**
     * Builds one entry per configured use type. An entry is checked when the shared map already
     * holds a line for this product, stock status and key.
     */
    private List<UseTypeEntity> getUseTypeList(OrderDetailProductEntity_MPU productItem) {
        List<UseTypeEntity> list = new ArrayList<>();
        for (String key : mUseTypeMap.keySet()) {
            UseTypeEntity tmpBean = new UseTypeEntity();

            if (mPidStatusUseTypeAndDetailMap.containsKey(OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey(productItem, key))) {
                tmpBean.setChecked(true);
            } else {
                tmpBean.setChecked(false);
            }
            tmpBean.setUseType(mUseTypeMap.get(key));
            tmpBean.setUseTypeKey(key);
            list.add(tmpBean);
        }
        // Entries are sorted by display name in descending order, so "B" comes before "A". A null
        // name goes through valueOfNoNull so it can still be compared.
        Collections.sort(list, new Comparator<UseTypeEntity>() {
            @Override
            public int compare(UseTypeEntity useTypeBean, UseTypeEntity useTypeBean1) {
                String keyA = TextUtils.valueOfNoNull(useTypeBean.getUseType());
                String keyB = TextUtils.valueOfNoNull(useTypeBean1.getUseType());
                return keyB.compareTo(keyA);
            }
        });
        return list;
    }

    public void setAnDeOrderEditMode(boolean anDeOrderEditMode) {
        mAnDeOrderEditMode = anDeOrderEditMode;
    }

    public void setFromClass(Class<?> fromClass) {
        mFromClass = fromClass;
    }

    /**
     * This affects only rows bound after the call. Rows already on screen keep their text until
     * they are bound again.
     */
    public void setLoadingMainStock(boolean loadingMainStock) {
        isLoadingMainStock = loadingMainStock;
    }

    public void setOnInnerOrderListListener(InnerOrderListListener listener) {
        mListener = listener;
    }

    /**
     * Forwards nested-list amount changes to the outer listener, if one is set.
     */
    @Override
    public void totalOrderAmount() {
        if (mListener != null) {
            mListener.totalOrderAmount();
        }
    }

    /**
     * deleteProduct receives a row's product after the user confirms deletion. totalOrderAmount is
     * called after each use-type toggle and whenever a nested adapter reports an amount change.
     */
    public interface InnerOrderListListener {
        void deleteProduct(OrderDetailProductEntity_MPU item);

        void totalOrderAmount();
    }
}
