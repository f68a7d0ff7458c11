/*
 * Binds each product row of an order: a stock-status badge, a name that toggles the row's nested
 * use-type list, an optional promotion popup, up to three unit price boxes, a confirmed delete,
 * and the nested use-type list itself. The map passed in, keyed by product, status and use type,
 * is shared with every nested adapter. The use-type popup adds or removes entries in that map and
 * in the product's sub-item list together. Total recalculation and deletion are handed to the
 * registered listener, including totals raised from nested adapters.
 */
package net.fentalio.vsfa.v104v.work;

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
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class InnerOrderListAdapter_MPU extends BaseAdapterEx3<OrderDetailProductEntity_MPU> implements InnerModifyUserTypeListAdapter_MPU.InnerModifyUserTypeListListener {
    private final Activity mActivity;
    private final Map<String, String> mUseTypeMap;
    /**
     * Presence of a key means that use type is selected for that product. Each value is the same
     * object stored in the product's sub-item list. The caller's map is kept by reference, so
     * changes here are visible to the caller.
     */
    private final Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap;
    private final boolean mIsShowPromotion;
    /**
     * Read only when a row's nested adapter is built, so a change reaches rows on their next
     * binding.
     */
    private boolean isNeedCheckPrice = true;

    /**
     * Callback from a nested use-type adapter, passed upward. It does nothing while no listener is
     * registered.
     */
    @Override
    public void totalOrderAmount()
    {
        if(mListener != null)
        {
            mListener.totalOrderAmount();
        }
    }

    public interface InnerOrderListListener
    {
        void totalOrderAmount();
        void deleteProduct(OrderDetailProductEntity_MPU productData);
    }

    private InnerOrderListListener mListener;

    public boolean isNeedCheckPrice() {
        return isNeedCheckPrice;
    }

    public void setNeedCheckPrice(boolean isNeedCheckPrice) {
        this.isNeedCheckPrice = isNeedCheckPrice;
    }

    public void setOnInnerOrderListListener(InnerOrderListListener onInnerProductListAdapterListener)
    {
        mListener = onInnerProductListAdapterListener;
    }

    public InnerOrderListAdapter_MPU(
            Map<String, OrderUseTypeDetailProduct_MPU> ProductNumberMap,
            Activity activity,
            List<OrderDetailProductEntity_MPU> dataList,
            Map<String, String> useTypeMap,
            boolean isShowPromotion
    ) {
        super(activity, R.layout.vehicle_order_fragment_list_item_new_mpu, dataList);
        this.mPidStatusUseTypeAndDetailMap = ProductNumberMap;
        this.mActivity = activity;
        this.mUseTypeMap = useTypeMap;
        this.mIsShowPromotion = isShowPromotion;
    }

    @Override
    public void convertView(@NonNull final ViewHolder viewHolder, @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity) {
        // Both branches are needed because row views are reused and may still hold the previous
        // row's visibility. The divider is hidden only on the first row.
        if(viewHolder.position == 0)
        {
            viewHolder.getView(R.id.middleline).setVisibility(View.GONE);
        }else{
            viewHolder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }
        // The badge is made visible first because the default branch may have hidden it on a
        // reused view.
        TextView textStatus=viewHolder.getTextView(R.id.tvProductStatus);
        textStatus.setVisibility(View.VISIBLE);
        // The background drawable level 1 to 4 follows the status code; any code other than these
        // four hides the badge.
        switch (TextUtils.valueOfNoNull(orderDetailProductEntity.getStockStatus()))//库存状态:01正常,02破损,03临期,04过期,其它隐藏
        {
            case "01":
                //正常
                textStatus.getBackground().setLevel(1);
                textStatus.setText(TextUtils.getString(R.string.text_normal));
                break;
            case "02":
                //破损
                textStatus.getBackground().setLevel(2);
                textStatus.setText(TextUtils.getString(R.string.text_damaged));
                break;
            case "03":
                //临期
                textStatus.getBackground().setLevel(3);
                textStatus.setText(TextUtils.getString(R.string.text_Advent));
                break;
            case "04":
                //过期
                textStatus.getBackground().setLevel(4);
                textStatus.setText(TextUtils.getString(R.string.text_overdue));
                break;
            default:
                textStatus.setVisibility(View.GONE);
        }

        //*名称
        TextView txvProductName=((TextView)viewHolder.getView(R.id.tvProductName));
        txvProductName.setText(TextUtils.valueOfNoNull(orderDetailProductEntity.getSKUName()));
        // The nested list's open or closed state is kept only in the view, not in the entity.
        txvProductName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewHolder.getView(R.id.lvUesrType).getVisibility()==View.VISIBLE)
                {
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.GONE);
                }else
                {
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.VISIBLE);
                }
            }
        });

        // 3.促销描述
        View txvProductPromotion=viewHolder.getView(R.id.tvProductPromotion);
        // Hidden by default, and shown below only when the promotion text is not blank and the
        // adapter was built with promotion display enabled.
        txvProductPromotion.setVisibility(View.GONE);
        txvProductPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name or promotion text is shown as an empty string rather than passed
                // through as it is.
                MessageUtils.showOkMessageBox(
                        mContext,
                        TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getSKUName()) ? "" : orderDetailProductEntity.getSKUName(),
                     !TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getPromotionContent()) ? orderDetailProductEntity.getPromotionContent() : "");
            }
        });
        // 有促销内容且允许显示时显示促销
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getPromotionContent()) && mIsShowPromotion) {
            viewHolder.getView(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        }

        // 显示商品信息
        final View[] dataBoxes = new View[]{viewHolder.getView(R.id.layoutProductUnit0),viewHolder.getView(R.id.layoutProductUnit1),viewHolder.getView(R.id.layoutProductUnit2)};
        List<ProductUnit> productUnits = orderDetailProductEntity.getUnits();
        for (int i = 0, length = dataBoxes.length; i < length; i++) {
            final View dataBox = dataBoxes[i];
            if (productUnits.size() > i) {
                dataBox.setVisibility(View.VISIBLE);
                convertView_ShowProductInfo(dataBox, orderDetailProductEntity.getStockStatus(), productUnits.get(i));
            } else {
                dataBox.setVisibility(View.GONE);
            }
        }
        viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming only notifies the listener; removing the item from the data list and
                // refreshing are left to it.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel,null)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(mListener != null)
                                {
                                    mListener.deleteProduct(orderDetailProductEntity);
                                }
                            }
                        })
                        .show();
            }
        });
        // The nested list is rebuilt on every binding so it always reflects this item's current
        // sub-items.
        convertView_UseType(viewHolder,orderDetailProductEntity);

    }
    /**
     * Fills one unit box with the formatted price and the unit label prefixed by a currency-per
     * string resource. The stock info block is made INVISIBLE rather than GONE, so it keeps its
     * space in the layout.
     */
    private void convertView_ShowProductInfo(View dataBox,String stockStatus, ProductUnit productUnit) {
        // 1.显示价格与单位
        ((TextView) dataBox.findViewById(R.id.txvProductPrice)).setText(NumberUtils.getPrice(productUnit.getProductPrice()));
        ((TextView) dataBox.findViewById(R.id.txvUnit)).setText(String.format("%s%s", mContext.getString(R.string.text_yuan_slash), productUnit.getProductUnit()));

        // 2.1库存信息
        dataBox.findViewById(R.id.layoutStockInfo).setVisibility(View.INVISIBLE);
    }

    private void convertView_UseType(final ViewHolder viewHolder, final OrderDetailProductEntity_MPU item) {
        final NestFullListView useTypeListView = ((NestFullListView) viewHolder.getView(R.id.lvUesrType));
        // Detaching and refreshing first clears entries a reused view may still show from another
        // product.
        if (useTypeListView.mAdapter != null) {
            useTypeListView.mAdapter = null;
            useTypeListView.updateUI();
        }
        // The nested adapter works on the item's own sub-item list and the shared map, so its
        // edits change the entity directly.
        final InnerModifyUserTypeListAdapter_MPU productListAdapter = new InnerModifyUserTypeListAdapter_MPU(mContext, mPidStatusUseTypeAndDetailMap, item.getSubItems(),useTypeListView);
        // Registering this adapter routes nested total changes through totalOrderAmount to the
        // outer listener.
        productListAdapter.setOnInnerModifyUserTypeListListener(this);
        productListAdapter.setNeedCheckPrice(isNeedCheckPrice());
        productListAdapter.setShowRemark(false);
        useTypeListView.setAdapter(productListAdapter);
        // 设置修改指定产品的使用类型监听器.
        viewHolder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup's checked states are computed fresh on each click from the shared map.
                new VehicleOrderUseTypePopupWindow(
                        view, mActivity, getUseTypeList(item))
                        .setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                            @Override
                            public void useTypeChange(CompoundButton compoundButton, boolean isChecked) {

                                // Each popup checkbox carries its use-type key as its tag.
                                String useTypeKey = (String) compoundButton.getTag();
                                String mapKey = OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey(item, useTypeKey);

                                // Toggle. An existing key drops the detail from both the sub-item
                                // list and the map; a missing key creates a detail and adds it to
                                // both. This keeps the rule that every sub-item has a map entry
                                // and every map entry has a sub-item. The isChecked value is not
                                // consulted, only the map.
                                if (mPidStatusUseTypeAndDetailMap.containsKey(mapKey)) {
                                    item.getSubItems().remove(mPidStatusUseTypeAndDetailMap.get(mapKey));
                                    mPidStatusUseTypeAndDetailMap.remove(mapKey);
                                } else {
                                    OrderUseTypeDetailProduct_MPU detail = OrderUseTypeDetailProduct_MPU.newInstance(useTypeKey, mUseTypeMap.get(useTypeKey), item);
                                    mPidStatusUseTypeAndDetailMap.put(mapKey, detail);
                                    // 最新的排前面
                                    item.getSubItems().add(0, detail);
                                }
                                // The list is refreshed before totals are requested, so the
                                // listener sees the updated sub-items.
                                useTypeListView.updateUI();
                                if (mListener != null) {
                                    mListener.totalOrderAmount();
                                }
                            }
                        })
                ;
            }
        });
    }

    /**
     * Builds one popup entry per known use type, checked when the shared map already holds the key
     * for this product and use type.
     */
    private List<UseTypeEntity> getUseTypeList(OrderDetailProductEntity_MPU orderDetail) {
        List<UseTypeEntity> list = new ArrayList<>();
        for (final String key : mUseTypeMap.keySet()) {
            UseTypeEntity useTypeEntity = new UseTypeEntity();
            String pkSKUStatusUseType = OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey(orderDetail, key);
            boolean containsUseType = mPidStatusUseTypeAndDetailMap.containsKey(pkSKUStatusUseType);
            if (containsUseType) {
                useTypeEntity.setChecked(true);
            }else{
                useTypeEntity.setChecked(false);
            }
            useTypeEntity.setUseType(mUseTypeMap.get(key));
            useTypeEntity.setUseTypeKey(key);
            list.add(useTypeEntity);
        }
        // 按使用类型名称倒序
        Collections.sort(list, new Comparator<UseTypeEntity>() {
            @Override
            public int compare(UseTypeEntity lhs, UseTypeEntity rhs) {
                String lhsUseType = TextUtils.valueOfNoNull(lhs.getUseType());
                String rhsUseType = TextUtils.valueOfNoNull(rhs.getUseType());
                return rhsUseType.compareTo(lhsUseType);
            }
        });
        return list;
    }
}
