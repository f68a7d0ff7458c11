/*
 * Binds each ordered product to a row with a stock-status badge, a promotion link, up to three
 * unit blocks (price, unit name, stock count) and a nested list of use-type lines. The shared map
 * mPidStatusUseTypeAndDetailMap, keyed through
 * OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey, holds the use-type lines, and each entry
 * is also in its product's sub-items. The modify popup adds or removes an entry in both places
 * together. Nested adapters report changes through totalOrderAmount, which is relayed to the outer
 * InnerOrderListListener along with confirmed deletions. Stock counts come from a caller-owned map
 * keyed by each unit's product ID plus the row's status.
 */
package net.fentalio.vsfa.v104v.work;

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

@SuppressWarnings("SameParameterValue")
public class OrderProductListAdapter_MPU extends BaseAdapterEx3<OrderDetailProductEntity_MPU> implements InnerModifyUserTypeListAdapter_MPU.InnerModifyUserTypeListListener {
    /**
     * Row layout handed to the base adapter.
     */
    public static final int LAYOUT_RES_ID = R.layout.vehicle_order_fragment_list_item_new_mpu;
    private final Activity mActivity;
    /**
     * Each value here is the same object as one in a product's sub-item list; the map is shared
     * with the caller and with every nested adapter.
     */
    private final Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap;
    /**
     * Use-type key to display name; its key set supplies the popup choices.
     */
    private final Map<String, String> mUseTypeMap;
    /**
     * Stock counts keyed by a unit's product ID + stock status code, read only while a row is
     * bound.
     */
    private final Map<String, String> mProductStockCountMap;
    /**
     * While true, a blank or missing stock count shows the loading text instead of a number.
     */
    private boolean isLoadingMainStock;

    @Nullable
    private InnerOrderListListener mListener;

    /**
     * Read only while binding, so rows already on screen change only after they are bound again.
     */
    public void setLoadingMainStock(boolean isLoadingMainStock) {
        this.isLoadingMainStock = isLoadingMainStock;
    }

    @SuppressWarnings("WeakerAccess")
    public interface InnerOrderListListener {
        void totalOrderAmount();

        void deleteProduct(OrderDetailProductEntity_MPU type);
    }

    public void setOnInnerOrderListListener(InnerOrderListListener listener) {
        this.mListener = listener;
    }

    /**
     * Called by each nested use-type adapter and relayed unchanged to the outer listener.
     */
    @Override
    public void totalOrderAmount() {
        if (mListener != null) {
            mListener.totalOrderAmount();
        }
    }

    /**
     * The maps are stored by reference, so popup edits are visible to the caller.
     */
    public OrderProductListAdapter_MPU(Map<String, OrderUseTypeDetailProduct_MPU> allProductMap, @NonNull Activity activity,
                                       @Nullable List<OrderDetailProductEntity_MPU> orderProductList,
                                       Map<String, String> useTypeMap, Map<String, String> productStockCountMap) {
        super(activity, LAYOUT_RES_ID, orderProductList);
        this.mPidStatusUseTypeAndDetailMap = allProductMap;
        this.mActivity = activity;
        this.mUseTypeMap = useTypeMap;
        this.mProductStockCountMap = productStockCountMap;
    }

    @Override
    public void convertView(@NonNull ViewHolder viewHolder, @NonNull OrderDetailProductEntity_MPU item) {
        // The position comes from the holder itself; only the row at position 0 hides its divider.
        if (viewHolder.position == 0) {
            viewHolder.getView(R.id.middleline).setVisibility(View.GONE);
        } else {
            viewHolder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }

        final TextView productStatusView = viewHolder.getTextView(R.id.tvProductStatus);
        productStatusView.setVisibility(View.VISIBLE);
        // A known status code sets a background level from 1 to 4 and a label; any other code
        // hides the badge.
        switch (TextUtils.valueOfNoNull(item.getStockStatus())) {
            case "01":
                //正常
                productStatusView.getBackground().setLevel(1);
                productStatusView.setText(TextUtils.getString(R.string.text_normal));
                break;
            case "02":
                //破损
                productStatusView.getBackground().setLevel(2);
                productStatusView.setText(TextUtils.getString(R.string.text_damaged));
                break;
            case "03":
                //临期
                productStatusView.getBackground().setLevel(3);
                productStatusView.setText(TextUtils.getString(R.string.text_Advent));
                break;
            case "04":
                //过期
                productStatusView.getBackground().setLevel(4);
                productStatusView.setText(TextUtils.getString(R.string.text_overdue));
                break;
            default:
                productStatusView.setVisibility(View.GONE);
                break;
        }

        TextView ivProductName = (TextView) viewHolder.getView(R.id.tvProductName);
        ivProductName.setText(TextUtils.valueOfNoNull(item.getSKUName()));
        // The nested list is looked up through the holder on each tap, so it toggles this row's
        // current list.
        ivProductName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.getView(R.id.lvUesrType).getVisibility() == View.VISIBLE) {
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.GONE);
                } else {
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.VISIBLE);
                }
            }
        });

        // Reset to hidden because rows are reused; it is shown only for non-blank promotion
        // content.
        View view = viewHolder.getView(R.id.tvProductPromotion);
        view.setVisibility(View.GONE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showOkMessageBox(mContext, TextUtils.isEmptyOrOnlyWhiteSpace(item.getSKUName()) ? "" : item.getSKUName(),
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) ? "" : item.getPromotionContent());
            }
        });
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent())) {
            viewHolder.getView(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        }

        // Three fixed slots: unit i fills slot i, units after the third are not shown, and empty
        // slots are hidden. With two units, for example, slots 0 and 1 are shown and slot 2 is
        // hidden.
        View[] layoutProductUnitViews = {
                viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2)
        };

        List<ProductUnit> units = item.getUnits();
        int len = layoutProductUnitViews.length;
        for (int i = 0; i < len; i++) {
            View view1 = layoutProductUnitViews[i];
            if (units.size() > i) {
                view1.setVisibility(View.VISIBLE);
                convertView_ShowProductInfo(view1, item.getStockStatus(), units.get(i));
            } else {
                view1.setVisibility(View.GONE);
            }
        }

        viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.deleteProduct(item);
                                }
                            }
                        }).show();
            }
        });
        convertView_UseType(viewHolder, item);
    }

    /**
     * Fills one unit slot with the formatted price, the text_yuan_slash string followed by the
     * unit name, the stock count and the unit name.
     */
    private void convertView_ShowProductInfo(View layoutProductUnitView, String stockStatus, ProductUnit unit) {
        ((TextView) layoutProductUnitView.findViewById(R.id.txvProductPrice)).setText(NumberUtils.getPrice(unit.getProductPrice()));
        ((TextView) layoutProductUnitView.findViewById(R.id.txvUnit)).setText(String.format("%s%s", mContext.getString(R.string.text_yuan_slash), unit.getProductUnit()));

        // Each unit has its own product ID, so stock is looked up per unit; for example "U2" +
        // "03" gives "U203". The loading text appears only when loading is on and the value is
        // blank.
        String stockCount = mProductStockCountMap.get(unit.getProductID() + stockStatus);
        if (isLoadingMainStock && TextUtils.isEmptyOrOnlyWhiteSpace(stockCount)) {
            ((TextView) layoutProductUnitView.findViewById(R.id.txvStockCount)).setText("获取中");
        } else {
            ((TextView) layoutProductUnitView.findViewById(R.id.txvStockCount)).setText(NumberUtils.getInt(stockCount));
        }

        ((TextView) layoutProductUnitView.findViewById(R.id.txvProductUnit)).setText(unit.getProductUnit());
    }

    /**
     * Clears a nested adapter left over from a recycled row, calling updateUI only in that case.
     * It then attaches a new adapter over this product's sub-items and wires the modify button,
     * which toggles use-type lines.
     */
    private void convertView_UseType(ViewHolder holder, OrderDetailProductEntity_MPU item) {
        final NestFullListView lvUesrType = (NestFullListView) holder.getView(R.id.lvUesrType);
        if (lvUesrType.mAdapter != null) {
            lvUesrType.mAdapter = null;
            lvUesrType.updateUI();
        }
        final InnerModifyUserTypeListAdapter_MPU innerModifyUserTypeListAdapter
                = new InnerModifyUserTypeListAdapter_MPU(mContext, mPidStatusUseTypeAndDetailMap, item.getSubItems(), lvUesrType);
        innerModifyUserTypeListAdapter.setOnInnerModifyUserTypeListListener(this);
        innerModifyUserTypeListAdapter.setNeedCheckPrice(true);
        innerModifyUserTypeListAdapter.setShowRemark(true);
        //使用类型列表
        lvUesrType.setAdapter(innerModifyUserTypeListAdapter);

        holder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VehicleOrderUseTypePopupWindow popupWindow =
                        new VehicleOrderUseTypePopupWindow(v, mActivity, getUseTypeList(item));
                popupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean checked) {
                        // The tag holds the use-type key. Adding or removing depends on whether
                        // the shared map already has the key, not on the checked flag.
                        String useType = (String) buttonView.getTag();
                        String pidStatusUseType = OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey(item, useType);
                        if (mPidStatusUseTypeAndDetailMap.containsKey(pidStatusUseType)) {
                            // The removal finds the sub-item through the map value, so it depends
                            // on both holding the same object; removing from both keeps them in
                            // step.
                            item.getSubItems().remove(mPidStatusUseTypeAndDetailMap.get(pidStatusUseType));
                            mPidStatusUseTypeAndDetailMap.remove(pidStatusUseType);
                        } else {
                            // The new line goes to index 0 of the sub-items, so it is listed
                            // first.
                            OrderUseTypeDetailProduct_MPU orderProduct = OrderUseTypeDetailProduct_MPU.newInstance(useType, item);
                            mPidStatusUseTypeAndDetailMap.put(pidStatusUseType, orderProduct);
                            item.getSubItems().add(0, orderProduct);
                        }
                        // Runs after both add and remove so the nested list and the order total
                        // follow every toggle.
                        lvUesrType.updateUI();
                        if (mListener != null) {
                            mListener.totalOrderAmount();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds one popup entry per use-type key, checked when the shared map has a line for this
     * product, status and key.
     */
    private List<UseTypeEntity> getUseTypeList(OrderDetailProductEntity_MPU item) {
        List<UseTypeEntity> useTypeList = new ArrayList<>();
        for (String valueitem : mUseTypeMap.keySet()) {
            UseTypeEntity userType = new UseTypeEntity();
            if (mPidStatusUseTypeAndDetailMap.containsKey(OrderDetailProductEntity_MPU.getPidStatusUseTypeAsKey(item, valueitem))) {
                userType.setChecked(true);
            } else {
                userType.setChecked(false);
            }
            userType.setUseType(mUseTypeMap.get(valueitem));
            userType.setUseTypeKey(valueitem);
            useTypeList.add(userType);
        }
        // Sorts by display name in descending order, so names "B", "C", "A" come out as "C", "B",
        // "A".
        Collections.sort(useTypeList, new Comparator<UseTypeEntity>() {
            @Override
            public int compare(UseTypeEntity userTypeLeft, UseTypeEntity userTypeRight) {
                String left = TextUtils.valueOfNoNull(userTypeLeft.getUseType());
                String right = TextUtils.valueOfNoNull(userTypeRight.getUseType());
                return right.compareTo(left);
            }
        });
        return useTypeList;
    }
}
