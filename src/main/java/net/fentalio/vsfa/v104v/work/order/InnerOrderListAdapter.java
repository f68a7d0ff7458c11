/*
 * Binds each ordered product row of a vehicle order list: name, an optional promotion badge, stock
 * status, big-unit and small-unit prices, a delete button and a nested list of use-type detail
 * lines. The shared allProductMap records which use types each product currently has. Its key is
 * product ID plus stock status plus use-type ID. The use-type popup toggles entries in both that
 * map and the product's sub-item list. Nested-list edits and use-type toggles are both forwarded
 * to the registered InnerOrderListListener as totalOrderAmount calls, while the actual deletion of
 * a product is left to that listener.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.InnerModifyUserTypeListAdapter;

/**
 * Also serves as the listener for every nested use-type adapter it creates, so changes inside
 * those lists reach totalOrderAmount here.
 */
public class InnerOrderListAdapter extends BaseAdapterEx3<OrderDetailProductEntity> implements InnerModifyUserTypeListAdapter.InnerModifyUserTypeListListener {

    /**
     * Copied into each nested adapter when a row is bound, so changing it only affects rows bound
     * afterwards.
     */
    private boolean isNeedCheckPrice = true;
    private InnerOrderListListener listener;
    private Activity context;
    private boolean isShowPromotion;
    /**
     * Maps a use-type ID to its display name; its key set decides which choices the popup offers.
     */
    private Map<String, String> mUseTypeMap;
    /**
     * Shared with the caller. A key such as product "P1", status "2" and use type "U3" joined as
     * "P12U3" being present means the product has that use-type line.
     */
    private Map<String, OrderUseTypeDetailProduct> allProductMap;
    /**
     * Position of the row being bound, written in getView before delegating; convertView hides the
     * separator line when it is 0.
     */
    private int currentPosition = 0;

    public InnerOrderListAdapter(Map<String, OrderUseTypeDetailProduct> allProductMap, Activity _activity,
                                 List<OrderDetailProductEntity> _DataList,
                                 Map<String, String> _useTypeMap,
                                 boolean _isShowPromotion) {
        super(_activity, R.layout.vehicle_order_fragment_list_item_new, _DataList);
        this.allProductMap = allProductMap;
        context = _activity;
        mUseTypeMap = _useTypeMap;
        isShowPromotion = _isShowPromotion;
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull final OrderDetailProductEntity item) {
        // Drops the adapter left behind by a recycled row and refreshes, so stale use-type lines
        // are not shown before the new adapter is attached.
        final NestFullListView UseTypeList = (NestFullListView) holder.getView(R.id.lvUesrType);
        if (UseTypeList.mAdapter != null) {
            UseTypeList.mAdapter = null;
        }
        UseTypeList.updateUI();
        if(currentPosition==0){
            holder.getView(R.id.middleline).setVisibility(View.GONE);
        }else{
            holder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }
        TextView tvProductName = (TextView) holder.getView(R.id.tvProductName);
        tvProductName.setText(TextUtils.valueOfNoNull(item.getProductName()));
        // Tapping the product name collapses or expands this row's use-type list.
        tvProductName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UseTypeList.getVisibility() == View.VISIBLE) {
                    UseTypeList.setVisibility(View.GONE);
                } else {
                    UseTypeList.setVisibility(View.VISIBLE);
                }
            }
        });
        // The badge is reset to hidden on every bind. It becomes visible only when there is
        // non-blank promotion text and promotions are enabled.
        View textView = holder.getView(R.id.tvProductPromotion);
        textView.setVisibility(View.GONE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank name or blank promotion text is shown as an empty string in the message
                // box.
                MessageUtils.showOkMessageBox(context,
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductName()) ? "" : item.getProductName(),
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) ? "" : item.getPromotionContent());
            }
        });
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) && isShowPromotion) {
            holder.getView(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        }
        StockStatusEnum.initTextView(holder.getTextView(R.id.tvProductStatus), item.getStockSatus());
        // Stock layouts are INVISIBLE rather than GONE, so they keep their space. The big-unit
        // block is removed entirely when the product has no big-unit ID.
        holder.getView(R.id.layoutBigStock).setVisibility(View.INVISIBLE);
        holder.getView(R.id.layoutSmallStock).setVisibility(View.INVISIBLE);
        holder.getView(R.id.layoutBigProduct).setVisibility(View.VISIBLE);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getBigProductID())) {
            holder.getView(R.id.layoutBigProduct).setVisibility(View.GONE);
        }
        // Both prices go through NumberUtils.getPrice for display; the unit labels are the
        // currency-per string followed by the unit name.
        String bigStandardPrice = NumberUtils.getPrice(TextUtils.valueOfNoNull(item.getBigStandardPrice()));
        TextView tvBigPriceEdit = (TextView) holder.getView(R.id.tvBigStandardPrice);
        tvBigPriceEdit.setText(bigStandardPrice);

        String strBigUnitPrice = context.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getBigUnit());
        TextView tvBigUnitPrice = (TextView) holder.getView(R.id.tvBigUnitPrice);
        tvBigUnitPrice.setVisibility(View.VISIBLE);
        tvBigUnitPrice.setText(strBigUnitPrice);

        String standardPrice = NumberUtils.getPrice(TextUtils.valueOfNoNull(item.getStandardPrice()));
        TextView tvSmallPriceEdit = (TextView) holder.getView(R.id.tvSmallStandardPrice);
        tvSmallPriceEdit.setText(standardPrice);
        String strUnitPrice = context.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getUnit());
        TextView tvUnitPrice = (TextView) holder.getView(R.id.tvSmallUnitPrice);
        tvUnitPrice.setVisibility(View.VISIBLE);
        tvUnitPrice.setText(strUnitPrice);

        // A fresh nested adapter is built on every bind over the item's sub-items and the shared
        // map. Registering this adapter as its listener routes nested changes to totalOrderAmount.
        final InnerModifyUserTypeListAdapter adapter = new InnerModifyUserTypeListAdapter(context, allProductMap, item.getSubItems(), UseTypeList);
        adapter.setOnInnerModifyUserTypeListListener(this);
        adapter.setNeedCheckPrice(this.isNeedCheckPrice());
        UseTypeList.setAdapter(adapter);

        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion asks for confirmation. Only the OK button reaches deleteProduct, and
                // nothing happens when no listener is set.
                new AlertDialog.Builder(context).setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.deleteProduct(item);
                                }
                            }
                        })
                        .show();
            }
        });

        ImageView ivUseTypeAdd = (ImageView) holder.getView(R.id.ivModify);
        ivUseTypeAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup receives every use type with its checked state taken from the shared
                // map.
                VehicleOrderUseTypePopupWindow popupwindow = new VehicleOrderUseTypePopupWindow(view, context, getUseTypeList(item));
                popupwindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton button, boolean isChecked) {
                        // The toggle depends on whether the key is already in the shared map, not
                        // on isChecked. A present key is removed from the sub-items and then the
                        // map; a missing key gets a new detail line. In both branches the nested
                        // list is refreshed and the total recomputed.
                        String useTypeID = (String) button.getTag();
                        if (allProductMap.containsKey(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) + useTypeID)) {
                            item.getSubItems().remove(allProductMap.get(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) + useTypeID));
                            allProductMap.remove(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) + useTypeID);
                            UseTypeList.updateUI();
                            if (listener != null) {
                                listener.totalOrderAmount();
                            }
                        } else {
                            // New detail lines are inserted at index 0, so the newest use type is
                            // listed first.
                            final OrderUseTypeDetailProduct entity = OrderUseTypeDetailProduct.newInstance(useTypeID,
                                    mUseTypeMap.get(useTypeID), item);
                            allProductMap.put(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) + useTypeID, entity);
                            item.addSubItem(0, entity);
                            UseTypeList.updateUI();
                            if (listener != null) {
                                listener.totalOrderAmount();
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * Builds one entry per use type, checked when the shared map holds this product's key for it.
     * It then sorts by display name in descending order: names "A", "C", "B" come out as "C", "B",
     * "A".
     */
    private List<UseTypeEntity> getUseTypeList(OrderDetailProductEntity productEntity) {
        List<UseTypeEntity> list = new ArrayList<>();
        for (String masterID : mUseTypeMap.keySet()) {
            UseTypeEntity entity = new UseTypeEntity();
            if (this.allProductMap.containsKey(productEntity.getProductID() + TextUtils.valueOfNoNull(productEntity.getStockSatus()) + masterID)) {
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

    @Override
    public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull OrderDetailProductEntity item) {
        // Recorded before the base getView runs so that convertView can read this row's position.
        currentPosition = position;
        return super.getView(position, convertView, parent, item);
    }

    public boolean isNeedCheckPrice() {
        return isNeedCheckPrice;
    }

    public void setNeedCheckPrice(boolean needCheckPrice) {
        isNeedCheckPrice = needCheckPrice;
    }

    public void setOnInnerOrderListListener(InnerOrderListListener _listener) {
        this.listener = _listener;
    }

    @Override
    public void totalOrderAmount() {
        if (this.listener != null) {
            listener.totalOrderAmount();
        }
    }

    /**
     * Implemented by the hosting screen. totalOrderAmount follows use-type toggles and nested-list
     * changes; deleteProduct follows a confirmed delete.
     */
    public interface InnerOrderListListener {
        void totalOrderAmount();

        void deleteProduct(OrderDetailProductEntity product);
    }
}
