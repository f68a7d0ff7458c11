/*
 * Abstract adapter for multi-unit order rows. Each row shows a serial number, stock status, SKU
 * name, a promotion badge, up to three unit price rows, a delete button and a nested use-type
 * list. Subclasses decide how stock appears on each unit row and which nested adapter lists the
 * use-type lines. A shared map keyed by the entity's product/status/use-type key records which use
 * types a product has. The popup toggles entries through the overridable onUseTypeAdd and
 * onUseTypeDeleted, then refreshes the nested list and asks the outer listener to recompute the
 * total.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.InnerModifyUserTypeListAdapter_MPU;

/**
 * Acts as the listener for each nested adapter it binds, so their changes bubble up through
 * totalOrderAmount.
 */
public abstract class InnerOrderListAdapter_MPU extends BaseAdapterEx3<OrderDetailProductEntity_MPU> implements InnerModifyUserTypeListAdapter_MPU.InnerModifyUserTypeListListener {

    /**
     * Passed to each nested adapter when a row is bound, so later changes only reach rows bound
     * afterwards.
     */
    protected boolean isNeedCheckPrice = true;
    protected InnerOrderListListener mListener;
    protected final Activity mActivity;
    protected final boolean mIsShowPromotion;
    protected final Map<String, String> mUseTypeMap;
    /**
     * Shared with the caller. Keys come from
     * OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey, and a key's presence means the
     * product already has that use-type line.
     */
    protected final Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap;
    /**
     * Handed to every new use-type detail that onUseTypeAdd creates.
     */
    protected final String mProductPriceCustomerGroupdId;

    public InnerOrderListAdapter_MPU(Map<String, OrderUseTypeDetailProduct_MPU> allProductMap, Activity _activity,
                                     List<OrderDetailProductEntity_MPU> _DataList,
                                     Map<String, String> _useTypeMap,
                                     boolean _isShowPromotion,
                                     String productPriceCustomerGroupdId) {
        super(_activity, R.layout.vehicle_order_fragment_list_item_new_mpu, _DataList);
        mPidStatusUseTypeAndDetailMap = allProductMap;
        mActivity = _activity;
        mUseTypeMap = _useTypeMap;
        mIsShowPromotion = _isShowPromotion;
        this.mProductPriceCustomerGroupdId = productPriceCustomerGroupdId;
    }

    @Override
    public void convertView(@NonNull final ViewHolder viewHolder, @NonNull final OrderDetailProductEntity_MPU item) {
        // The first row hides its separator. txvSN shows a 1-based serial, so position 0 displays
        // "1".
        if(viewHolder.position == 0){
            viewHolder.getView(R.id.middleline).setVisibility(View.GONE);
        }else{
            viewHolder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }
        viewHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(viewHolder.position + 1));

        StockStatusEnum.initTextView(viewHolder.getTextView(R.id.tvProductStatus), item.getStockStatus());

        final TextView tvProductName = (TextView) viewHolder.getView(R.id.tvProductName);
        tvProductName.setText(TextUtils.valueOfNoNull(item.getSKUName()));
        tvProductName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the SKU name collapses or expands this row's use-type list.
                if (viewHolder.getView(R.id.lvUesrType).getVisibility() == View.VISIBLE) {
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.GONE);
                } else {
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.VISIBLE);
                }
            }
        });

        // The badge is reset to hidden on every bind. It is shown only for non-blank promotion
        // text when promotions are enabled.
        View textView = viewHolder.getView(R.id.tvProductPromotion);
        textView.setVisibility(View.GONE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the base class context; a blank SKU name or blank promotion text becomes an
                // empty string.
                MessageUtils.showOkMessageBox(mContext,
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getSKUName()) ? "" : item.getSKUName(),
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) ? "" : item.getPromotionContent());
            }
        });
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) && mIsShowPromotion) {
            viewHolder.getView(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        }


        // Unit i fills row i, and rows with no unit are GONE. With two units, rows 0 and 1 are
        // shown and row 2 is hidden. Units beyond the third are never displayed.
        final View[] mProductUnit01Views = new View[]{
                viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2)
                };
        final List<ProductUnit> mProductUnit01s = item.getUnits();
        for(int i = 0,i_max = mProductUnit01Views.length;i<i_max;i++){
            final View views = mProductUnit01Views[i];
            if(mProductUnit01s.size()>i){
                views.setVisibility(View.VISIBLE);
                convertView_ShowProductInfo(views, item.getStockStatus(), mProductUnit01s.get(i));
            }else{
                views.setVisibility(View.GONE);
            }
        }

        viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog shows the SKU name. Only OK calls deleteProduct, and
                // only when a listener is set.
                new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation)
                        .setMessage(item.getSKUName())
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.deleteProduct(item);
                                }
                            }
                        })
                        .show();
            }
        });

        convertView_UseType(viewHolder, item);
    }

    /**
     * Fills one unit row with its formatted suggestion price and a currency-per-unit label, then
     * lets the subclass add stock details to the same row.
     */
    private void convertView_ShowProductInfo(@NonNull View textView, String stockStatus, ProductUnit productInfoUnit) {
        ((TextView) textView.findViewById(R.id.txvProductPrice)).setText(NumberUtils.getPrice(productInfoUnit.getSuggestionPrice()));
        ((TextView) textView.findViewById(R.id.txvUnit)).setText(
                String.format("%s%s",mContext.getString(R.string.text_yuan_slash), productInfoUnit.getProductUnit()));
        convertView_ShowProductInfo_showStockInfo(textView, stockStatus, productInfoUnit);
    }
    /**
     * Called once for each visible unit row on every bind.
     */
    protected abstract void convertView_ShowProductInfo_showStockInfo(@NonNull View textView, String stockStatus, ProductUnit productInfoUnit);

    /**
     * Supplies the nested adapter for the item's use-type lines; it is asked for a new one on
     * every bind.
     */
    protected abstract InnerModifyUserTypeListAdapter_MPU getUserTypeListAdapter(OrderDetailProductEntity_MPU item, NestFullListView useTypeListView);

    private void convertView_UseType(@NonNull final ViewHolder viewHolder, @NonNull final OrderDetailProductEntity_MPU item) {
        final NestFullListView useTypeListView = (NestFullListView) viewHolder.getView(R.id.lvUesrType);
        // An adapter left by a recycled row is dropped and the list refreshed before the new
        // adapter is attached.
        if (useTypeListView.mAdapter != null) {
            useTypeListView.mAdapter = null;
            useTypeListView.updateUI();
        }

        InnerModifyUserTypeListAdapter_MPU userTypeListAdapter = getUserTypeListAdapter(item, useTypeListView);
        userTypeListAdapter.setOnInnerModifyUserTypeListListener(this);
        userTypeListAdapter.setNeedCheckPrice(this.isNeedCheckPrice());
        // Remarks are turned off in the nested list built here.
        userTypeListAdapter.setShowRemark(false);
        useTypeListView.setAdapter(userTypeListAdapter);

        viewHolder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VehicleOrderUseTypePopupWindow popupwindow = new VehicleOrderUseTypePopupWindow(v, mActivity, getUseTypeList(item));
                popupwindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton button, boolean isChecked) {
                        // The branch depends on whether the key is already in the shared map, not
                        // on isChecked. Whichever branch runs, the nested list is refreshed and
                        // the total recomputed afterwards.
                        final String useTypeID = (String) button.getTag();

                        final String pidStatusUseTypeAsKey = OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey(item, useTypeID);
                        if (mPidStatusUseTypeAndDetailMap.containsKey(pidStatusUseTypeAsKey)) {
                            onUseTypeDeleted(pidStatusUseTypeAsKey, item);
                        } else {
                            onUseTypeAdd(useTypeID, pidStatusUseTypeAsKey, item);
                        }
                        useTypeListView.updateUI();
                        if (mListener != null) {
                            mListener.totalOrderAmount();
                        }

                    }
                });
            }
        });
    }

    /**
     * Creates a detail line with the use type's display name and price group, registers it in the
     * shared map, and inserts it at index 0 so it is listed first.
     */
    protected void onUseTypeAdd(String useTypeID, String pidStatusUseTypeAsKey, OrderDetailProductEntity_MPU productEntity) {
        final OrderUseTypeDetailProduct_MPU entity = OrderUseTypeDetailProduct_MPU.newInstance(useTypeID,
                mUseTypeMap.get(useTypeID), productEntity, mProductPriceCustomerGroupdId);
        mPidStatusUseTypeAndDetailMap.put(pidStatusUseTypeAsKey, entity);
        productEntity.addSubItem(0, entity);
    }

    /**
     * The map lookup finds the detail object to remove from the sub-items, so the map entry must
     * be removed only after that.
     */
    protected void onUseTypeDeleted(String pidStatusUseTypeAsKey, OrderDetailProductEntity_MPU productEntity) {
        productEntity.getSubItems().remove(mPidStatusUseTypeAndDetailMap.get(pidStatusUseTypeAsKey));
        mPidStatusUseTypeAndDetailMap.remove(pidStatusUseTypeAsKey);
    }

    /**
     * One entry per use type, checked when the shared map holds this product's key for it. The
     * list is sorted by display name in descending order: "A", "C", "B" becomes "C", "B", "A".
     */
    private List<UseTypeEntity> getUseTypeList(OrderDetailProductEntity_MPU productEntity) {
        List<UseTypeEntity> list = new ArrayList<>();
        for (String masterID : mUseTypeMap.keySet()) {
            UseTypeEntity entity = new UseTypeEntity();
            if (this.mPidStatusUseTypeAndDetailMap.containsKey(OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey(productEntity, masterID))) {
                entity.setChecked(true);
            } else {
                entity.setChecked(false);
            }
            entity.setUseType(mUseTypeMap.get(masterID));
            entity.setUseTypeKey(masterID);
            list.add(entity);
        }
        Collections.sort(list, new Comparator<UseTypeEntity>() {
            public int compare(UseTypeEntity e1, UseTypeEntity e2) {
                String s1 = TextUtils.valueOfNoNull(e1.getUseType());
                String s2 = TextUtils.valueOfNoNull(e2.getUseType());
                return s2.compareTo(s1);
            }
        });
        return list;
    }

    public boolean isNeedCheckPrice() {
        return isNeedCheckPrice;
    }

    public void setNeedCheckPrice(boolean needCheckPrice) {
        isNeedCheckPrice = needCheckPrice;
    }

    public void setOnInnerOrderListListener(InnerOrderListListener _listener) {
        this.mListener = _listener;
    }

    @Override
    public void totalOrderAmount() {
        if (this.mListener != null) {
            mListener.totalOrderAmount();
        }
    }

    /**
     * Implemented by the hosting screen. totalOrderAmount follows use-type toggles and nested
     * changes; deleteProduct follows a confirmed delete.
     */
    public interface InnerOrderListListener {
        void totalOrderAmount();

        void deleteProduct(OrderDetailProductEntity_MPU product);
    }
}
