/*
 * Binds each ordered product to a list row that shows its name, a stock-status badge, a promotion
 * link, big-unit and small-unit prices with stock counts, and a nested list of per-use-type lines.
 * Three maps are held by reference from the caller: the use-type line map, the use-type key to
 * display-name map, and the stock count map. The modify popup adds or removes a line in the line
 * map and in the product's sub-items together, so the two stay in step. Line changes reported by
 * the popup, or relayed from the nested adapters, reach the host through InnerOrderListListener,
 * which also receives confirmed deletions.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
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
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

@SuppressWarnings("SameParameterValue")
public class OrderProductListAdapter extends BaseAdapterEx3<OrderDetailProductEntity> implements InnerModifyUserTypeListAdapter.InnerModifyUserTypeListListener {
    private final Activity mActivity;
    /**
     * Keyed by product ID + stock status (passed through valueOfNoNull) + use-type key; for
     * example "P1" + "02" + "A" gives "P102A". Each value is the same object that sits in that
     * product's sub-item list, and the map is also handed to every nested adapter.
     */
    private final Map<String, OrderUseTypeDetailProduct> mAllProductMap;
    /**
     * Use-type key to display name; its key set is the full list of choices in the popup, and its
     * values name newly added lines.
     */
    private final Map<String, String> mUseTypeMap;
    /**
     * Stock counts keyed by product ID + stock status code, read only while a row is bound.
     */
    private final Map<String, String> mProductStockCountMap;
    /**
     * While true, a blank or missing stock count shows the loading text instead of a number.
     */
    private boolean isLoadingMainStock;

    /**
     * Position from the latest getView call, read by convertView to hide the divider above the
     * first row.
     */
    private int mCurrentPosition = 0;

    @Nullable
    private InnerOrderListListener mListener;

    /**
     * Read only in convertView, so rows already on screen keep their old text until they are bound
     * again.
     */
    public void setLoadingMainStock(boolean isLoadingMainStock) {
        this.isLoadingMainStock = isLoadingMainStock;
    }

    @SuppressWarnings("WeakerAccess")
    public interface InnerOrderListListener {
        void totalOrderAmount();

        void deleteProduct(OrderDetailProductEntity type);
    }

    public void setOnInnerOrderListListener(InnerOrderListListener listener) {
        this.mListener = listener;
    }


    /**
     * Each nested use-type adapter calls this; it only relays to the outer listener, so the total
     * is recalculated in one place.
     */
    @Override
    public void totalOrderAmount() {
        if (mListener != null) {
            mListener.totalOrderAmount();
        }
    }

    /**
     * The maps are stored as given, not copied, so changes made by the popup are visible to the
     * caller and to the nested adapters.
     */
    public OrderProductListAdapter(Map<String, OrderUseTypeDetailProduct> allProductMap, @NonNull Activity activity,
                                   @Nullable List<OrderDetailProductEntity> orderProductList,
                                   Map<String, String> useTypeMap, Map<String, String> productStockCountMap) {
        super(activity, R.layout.vehicle_order_fragment_list_item_new, orderProductList);
        this.mAllProductMap = allProductMap;
        this.mActivity = activity;
        this.mUseTypeMap = useTypeMap;
        this.mProductStockCountMap = productStockCountMap;
    }

    @Override
    public void convertView(@NonNull ViewHolder viewHolder, @NonNull OrderDetailProductEntity item) {
        // A recycled row may still hold the nested adapter of the product it showed before; the
        // reference is cleared and updateUI is called before a new adapter is attached further
        // down.
        final NestFullListView lvUesrType = (NestFullListView) viewHolder.getView(R.id.lvUesrType);
        if (lvUesrType.mAdapter != null) {
            lvUesrType.mAdapter = null;
        }
        lvUesrType.updateUI();
        // The divider is hidden only above the row at position 0.
        if (mCurrentPosition == 0) {
            viewHolder.getView(R.id.middleline).setVisibility(View.GONE);
        } else {
            viewHolder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }
        TextView ivProductName = (TextView) viewHolder.getView(R.id.tvProductName);
        ivProductName.setText(TextUtils.valueOfNoNull(item.getProductName()));
        // Tapping the name collapses or expands this row's nested use-type list.
        ivProductName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lvUesrType.getVisibility() == View.VISIBLE) {
                    lvUesrType.setVisibility(View.GONE);
                } else {
                    lvUesrType.setVisibility(View.VISIBLE);
                }
            }
        });

        // Hidden first because rows are reused; it is shown again below only when the product has
        // non-blank promotion content.
        View view = viewHolder.getView(R.id.tvProductPromotion);
        view.setVisibility(View.GONE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank name or content is shown as an empty string in the message box.
                MessageUtils.showOkMessageBox(mActivity, TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductName()) ? "" : item.getProductName(),
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) ? "" : item.getPromotionContent());
            }
        });
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent())) {
            viewHolder.getView(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        }

        final TextView productStatusView = viewHolder.getTextView(R.id.tvProductStatus);
        productStatusView.setVisibility(View.VISIBLE);
        // Each known status code sets a background drawable level from 1 to 4, which picks the
        // badge look, plus a matching label; any other code hides the badge.
        switch (TextUtils.valueOfNoNull(item.getStockSatus())) {
            case "01":
                //正常
                productStatusView.getBackground().setLevel(1);
                productStatusView.setText(mActivity.getString(R.string.text_normal));
                break;
            case "02":
                //破损
                productStatusView.getBackground().setLevel(2);
                productStatusView.setText(mActivity.getString(R.string.text_damaged));
                break;
            case "03":
                //临期
                productStatusView.getBackground().setLevel(3);
                productStatusView.setText(mActivity.getString(R.string.text_Advent));
                break;
            case "04":
                //过期
                productStatusView.getBackground().setLevel(4);
                productStatusView.setText(mActivity.getString(R.string.text_overdue));
                break;
            default:
                productStatusView.setVisibility(View.GONE);
                break;
        }
        // Without a big-unit product ID the whole big-unit block is hidden, though its fields are
        // still filled in below.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getBigProductID())) {
            viewHolder.getView(R.id.layoutBigProduct).setVisibility(View.GONE);
        } else {
            viewHolder.getView(R.id.layoutBigProduct).setVisibility(View.VISIBLE);
        }
        ((TextView) viewHolder.getView(R.id.tvBigStandardPrice)).setText(NumberUtils.getPrice(item.getBigStandardPrice()));
        ((TextView) viewHolder.getView(R.id.tvBigUnitPrice)).setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getBigUnit()));
        ((TextView) viewHolder.getView(R.id.tvBigUnit)).setText(item.getBigUnit());
        //大产品库存
        TextView tvBigStockCount = (TextView) viewHolder.getView(R.id.tvBigStockCount);
        // Key is big product ID + stock status, for example "B1" + "01" gives "B101". The loading
        // text appears only when loading is on and the value is blank; otherwise the value goes
        // through NumberUtils.getInt.
        String bigStockValue = mProductStockCountMap.get(item.getBigProductID() + item.getStockSatus());
        if (isLoadingMainStock && TextUtils.isEmptyOrOnlyWhiteSpace(bigStockValue)) {
            tvBigStockCount.setText("获取中");
        } else {
            tvBigStockCount.setText(NumberUtils.getInt(bigStockValue));
        }

        ((TextView) viewHolder.getView(R.id.tvSmallStandardPrice)).setText(NumberUtils.getPrice(item.getStandardPrice()));
        ((TextView) viewHolder.getView(R.id.tvSmallUnitPrice)).setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getUnit()));
        ((TextView) viewHolder.getView(R.id.tvSmallUnit)).setText(item.getUnit());
        //小产品库存
        TextView tvSmallStockCount = (TextView) viewHolder.getView(R.id.tvSmallStockCount);
        // Same lookup as the big unit, keyed by the small product ID + stock status.
        String smallStockValue = mProductStockCountMap.get(item.getProductID() + item.getStockSatus());
        if (isLoadingMainStock && TextUtils.isEmptyOrOnlyWhiteSpace(smallStockValue)) {
            tvSmallStockCount.setText("获取中");
        } else {
            tvSmallStockCount.setText(NumberUtils.getInt(smallStockValue));
        }
        // A new nested adapter is built on every bind; it shares the line map, works on this
        // product's sub-items and calls back into totalOrderAmount here.
        final InnerModifyUserTypeListAdapter innerModifyUserTypeListAdapter
                = new InnerModifyUserTypeListAdapter(mActivity, mAllProductMap, item.getSubItems(), lvUesrType);
        innerModifyUserTypeListAdapter.setOnInnerModifyUserTypeListListener(this);
        innerModifyUserTypeListAdapter.setNeedCheckPrice(true);
        innerModifyUserTypeListAdapter.setShowRemark(true);
        //使用类型列表
        lvUesrType.setAdapter(innerModifyUserTypeListAdapter);

        // Deletion is only reported to the listener after the user confirms; this adapter never
        // removes the item itself.
        viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mActivity)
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
        // The popup lists every use type, with those that already have a line for this product and
        // status checked.
        viewHolder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VehicleOrderUseTypePopupWindow popupWindow =
                        new VehicleOrderUseTypePopupWindow(v, mActivity, getUseTypeList(item));
                popupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean checked) {
                        // The tag holds the use-type key. Whether to add or remove is decided by
                        // the key's presence in the shared map, not by the checked flag.
                        String useType = (String) buttonView.getTag();
                        if (mAllProductMap.containsKey(item.getProductID()
                                + TextUtils.valueOfNoNull(item.getStockSatus()) + useType)) {
                            // The sub-item removal finds its target through the map value, so it
                            // relies on that value being the same object as the one in the
                            // sub-items; both are removed together.
                            item.getSubItems().remove(mAllProductMap.get(item.getProductID()
                                    + TextUtils.valueOfNoNull(item.getStockSatus()) + useType));
                            mAllProductMap.remove(item.getProductID()
                                    + TextUtils.valueOfNoNull(item.getStockSatus()) + useType);
                            lvUesrType.updateUI();
                            if (mListener != null) {
                                mListener.totalOrderAmount();
                            }
                        } else {
                            // The new line takes its display name from mUseTypeMap and is inserted
                            // at index 0, so it appears at the top of the nested list.
                            OrderUseTypeDetailProduct orderProduct = OrderUseTypeDetailProduct.newInstance(useType, mUseTypeMap.get(useType), item);
                            mAllProductMap.put(item.getProductID()
                                    + TextUtils.valueOfNoNull(item.getStockSatus()) + useType, orderProduct);
                            item.getSubItems().add(0, orderProduct);
                            lvUesrType.updateUI();
                            if (mListener != null) {
                                mListener.totalOrderAmount();
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Builds one popup entry per use-type key, checked when the shared map already holds a line
     * for this product, status and key, then sorts the entries by display name in descending
     * order: names "B", "C", "A" come out as "C", "B", "A".
     */
    private List<UseTypeEntity> getUseTypeList(OrderDetailProductEntity item) {
        List<UseTypeEntity> useTypeList = new ArrayList<>();
        for (String valueitem : mUseTypeMap.keySet()) {
            UseTypeEntity userType = new UseTypeEntity();
            if (mAllProductMap.containsKey(item.getProductID()
                    + TextUtils.valueOfNoNull(item.getStockSatus()) + valueitem)) {
                userType.setChecked(true);
            } else {
                userType.setChecked(false);
            }
            userType.setUseType(mUseTypeMap.get(valueitem));
            userType.setUseTypeKey(valueitem);
            useTypeList.add(userType);
        }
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

    /**
     * Records the position before delegating, so convertView can tell whether it is binding the
     * first row.
     */
    @Override
    public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull OrderDetailProductEntity item) {
        this.mCurrentPosition = position;
        return super.getView(position, convertView, parent, item);
    }
}
