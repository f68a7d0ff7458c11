/*
 * Binds order products to list rows, each row holding a nested list of its use-type sub-items
 * driven by an InnerModifyUserTypeListAdapter. The shared allProductMap records which use-type
 * sub-items exist, keyed by product ID, stock status and use-type key joined together. The edit
 * popup and getUseTypeList both read this map, and toggles update it together with the product's
 * sub-item list. Deletions and total recalculations go to an InnerOrderListListener, including
 * totals raised by the nested adapters, which report back through this class.
 */
package net.fentalio.vsfa.v104v.work;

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
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class InnerOrderListAdapter extends BaseAdapterEx3<OrderDetailProductEntity> implements InnerModifyUserTypeListAdapter.InnerModifyUserTypeListListener {

    private Activity context;
    private InnerOrderListListener listener;
    /**
     * Defaults to true; copied into each nested adapter when its row is bound.
     */
    private boolean isNeedCheckPrice = true;
    /**
     * Position of the row last passed to getView; convertView, which gets no position, reads it to
     * hide the middleline divider on row 0.
     */
    private int currentPosition = 0;
    /**
     * Passed as is to every nested adapter, and changed in place by the use-type toggles below.
     */
    private Map<String, OrderUseTypeDetailProduct> allProductMap;
    /**
     * Maps each use-type key to its display name; its keys define the choices offered in the edit
     * popup.
     */
    private Map<String, String> mUseTypeMap;
    private boolean isShowPromotion;

    public InnerOrderListAdapter(Map<String, OrderUseTypeDetailProduct> allProductMap, Activity context, List<OrderDetailProductEntity> subItems, Map<String, String> useTypeMap, boolean boolIsShowPromotion) {
        super(context, R.layout.vehicle_order_fragment_list_item_new, subItems);
        this.allProductMap = allProductMap;
        this.context = context;
        this.mUseTypeMap = useTypeMap;
        this.isShowPromotion = boolIsShowPromotion;
    }

    @Override
    public void convertView(@NonNull ViewHolder viewHolder, @NonNull final OrderDetailProductEntity item) {


        final NestFullListView UseTypeList = (NestFullListView) viewHolder.getView(R.id.lvUesrType);

        // A recycled row may still carry the nested adapter of its previous product, so that
        // adapter is dropped and the view refreshed before the new adapter is set further down.
        if (UseTypeList.mAdapter != null) {
            UseTypeList.mAdapter = null;
        }

        UseTypeList.updateUI();

        // Row 0 hides the middleline; every other row shows it.
        if (currentPosition == 0) {
            viewHolder.getView(R.id.middleline).setVisibility(View.GONE);
        } else {
            viewHolder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }

        TextView tvProductName = (TextView) viewHolder.getView(R.id.tvProductName);
        tvProductName.setText(TextUtils.valueOfNoNull(item.getProductName()));
        tvProductName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UseTypeList.getVisibility() == View.VISIBLE) {
                    UseTypeList.setVisibility(View.GONE);
                } else {
                    UseTypeList.setVisibility(View.VISIBLE);
                }
            }
        });
        View tvProductPromotion = viewHolder.getView(R.id.tvProductPromotion);
        // Hidden by default because the row may be recycled; it reappears only for non-blank
        // promotion content when isShowPromotion is set. A click shows the product name as title
        // and the promotion text as message, with each blank value replaced by an empty string.
        tvProductPromotion.setVisibility(View.GONE);
        tvProductPromotion.setOnClickListener(v -> MessageUtils.showOkMessageBox(context, TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductName())?"":item.getProductName(),!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent())?item.getPromotionContent():""));
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) && isShowPromotion) {
            viewHolder.getView(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        }

        TextView tvProductStatus = viewHolder.getTextView(R.id.tvProductStatus);

        tvProductStatus.setVisibility(View.VISIBLE);
        // Codes 01 to 04 select background level 1 to 4 and a matching label; any other code, such
        // as 05 or empty text, hides the label.
        switch (TextUtils.valueOfNoNull(item.getStockSatus())) {
            case "01":
                tvProductStatus.getBackground().setLevel(1);
                tvProductStatus.setText(context.getString(R.string.text_normal));
                break;
            case "02":
                tvProductStatus.getBackground().setLevel(2);
                tvProductStatus.setText(context.getString(R.string.text_damaged));
                break;
            case "03":
                tvProductStatus.getBackground().setLevel(3);
                tvProductStatus.setText(context.getString(R.string.text_Advent));
                break;
            case "04":
                tvProductStatus.getBackground().setLevel(4);
                tvProductStatus.setText(context.getString(R.string.text_overdue));
                break;
            default:
                tvProductStatus.setVisibility(View.GONE);
                break;
        }

        // The stock blocks stay INVISIBLE, keeping their space; the big-unit price block is shown
        // unless the product has a blank BigProductID.
        viewHolder.getView(R.id.layoutBigStock).setVisibility(View.INVISIBLE);
        viewHolder.getView(R.id.layoutSmallStock).setVisibility(View.INVISIBLE);
        viewHolder.getView(R.id.layoutBigProduct).setVisibility(View.VISIBLE);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getBigProductID())) {
            viewHolder.getView(R.id.layoutBigProduct).setVisibility(View.GONE);
        }

        String BigPrice = NumberUtils.getPrice(TextUtils.valueOfNoNull(item.getBigStandardPrice()));
        ((TextView) viewHolder.getView(R.id.tvBigStandardPrice)).setText(BigPrice);
        // Each unit label joins a resource prefix with the unit name, for both the big and the
        // small unit.
        String strBigUnitPrice = context.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getBigUnit());

        TextView tvBigUnitPrice = (TextView) viewHolder.getView(R.id.tvBigUnitPrice);

        tvBigUnitPrice.setVisibility(View.VISIBLE);
        tvBigUnitPrice.setText(strBigUnitPrice);

        String SmallPrice = NumberUtils.getPrice(TextUtils.valueOfNoNull(item.getStandardPrice()));
        ((TextView) viewHolder.getView(R.id.tvSmallStandardPrice)).setText(SmallPrice);
        String strSmallUnitPrice = context.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getUnit());

        TextView tvSmallUnitPrice = (TextView) viewHolder.getView(R.id.tvSmallUnitPrice);

        tvSmallUnitPrice.setVisibility(View.VISIBLE);
        tvSmallUnitPrice.setText(strSmallUnitPrice);


        // A new nested adapter is created on each bind over the product's own sub-item list, with
        // this adapter as its listener so that its total changes reach the outer listener.
        InnerModifyUserTypeListAdapter innerModifyUserTypeListAdapter = new InnerModifyUserTypeListAdapter(context, allProductMap, item.getSubItems(), UseTypeList);
        innerModifyUserTypeListAdapter.setOnInnerModifyUserTypeListListener(this);
        innerModifyUserTypeListAdapter.setNeedCheckPrice(isNeedCheckPrice());
        UseTypeList.setAdapter(innerModifyUserTypeListAdapter);

        // Deletion asks for confirmation and then only notifies the listener; this adapter does
        // not remove the item itself.
        viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setTitle(R.string.label_warning_infomation).setMessage(R.string.label_info_DeleteEnsure).setNegativeButton(R.string.label_cancel, null).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.deleteProduct(item);
                        }
                    }
                }).show();
            }
        });


        ImageView ivModify = (ImageView) viewHolder.getView(R.id.ivModify);

        ivModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup lists every use type, with checkmarks from getUseTypeList. Each toggle
                // flips membership depending on whether the composite key already exists, not on
                // isChecked.
                new VehicleOrderUseTypePopupWindow(v, context, getUseTypeList(item)).setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                        String UseTypeKey = (String) buttonView.getTag();

                        // Composite key example: product P1 with stock status 01 and use type K2
                        // gives P101K2. An existing entry is removed from both the sub-item list
                        // and the map; otherwise a new sub-item is created, put in the map and
                        // inserted at the top of the list. Either way the nested list is refreshed
                        // and the total recalculated.
                        if (allProductMap.containsKey(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) + UseTypeKey)) {
                            item.getSubItems().remove(allProductMap.get(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) + UseTypeKey));
                            allProductMap.remove(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) + UseTypeKey);
                            UseTypeList.updateUI();
                            if (listener != null) {
                                listener.totalOrderAmount();
                            }
                        } else {
                            OrderUseTypeDetailProduct orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance(UseTypeKey, mUseTypeMap.get(UseTypeKey), item);
                            allProductMap.put(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) + UseTypeKey, orderUseTypeDetailProduct);
                            item.getSubItems().add(0, orderUseTypeDetailProduct);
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
     * Builds one entry per key of mUseTypeMap, checked when allProductMap already holds this
     * product's sub-item for that key, so the popup reflects the current order lines.
     */
    private List<UseTypeEntity> getUseTypeList(OrderDetailProductEntity item) {

        List<UseTypeEntity> useTypeList = new ArrayList<UseTypeEntity>();

        for (String UseTypeKey : mUseTypeMap.keySet()) {
            UseTypeEntity useTypeEntity = new UseTypeEntity();

            if (allProductMap.containsKey(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) + UseTypeKey)) {
                useTypeEntity.setChecked(true);
            } else {
                useTypeEntity.setChecked(false);
            }
            useTypeEntity.setUseType(mUseTypeMap.get(UseTypeKey));
            useTypeEntity.setUseTypeKey(UseTypeKey);
            useTypeList.add(useTypeEntity);
        }

        // descending by use type name
        Collections.sort(useTypeList, new Comparator<UseTypeEntity>() {
            @Override
            public int compare(UseTypeEntity o1, UseTypeEntity o2) {
                // Comparing o2 to o1 reverses the natural order: names A, C, B come out as C, B,
                // A.
                return TextUtils.valueOfNoNull(o2.getUseType()).compareTo(TextUtils.valueOfNoNull(o1.getUseType()));
            }

        });

        return useTypeList;
    }

    @Override
    public View getView(int position, @NonNull View scrap, ViewGroup root, @NonNull OrderDetailProductEntity data) {
        currentPosition = position;
        return super.getView(position, scrap, root, data);
    }

    public boolean isNeedCheckPrice() {
        return isNeedCheckPrice;
    }

    /**
     * Affects only rows bound after the call; nested adapters already created keep the earlier
     * value.
     */
    public void setNeedCheckPrice(boolean needCheckPrice) {
        isNeedCheckPrice = needCheckPrice;
    }

    /**
     * Optional; every callback checks for null, so without a listener, deletes and totals are
     * ignored.
     */
    public void setOnInnerOrderListListener(InnerOrderListListener listener) {
        this.listener = listener;
    }

    @Override
    public void totalOrderAmount() {
        if (listener != null) {
            listener.totalOrderAmount();
        }
    }


    /**
     * Implemented by the owner of this adapter: deleteProduct receives the confirmed item, and
     * totalOrderAmount is called after sub-items change so the order total can be recomputed.
     */
    public interface InnerOrderListListener {
        void deleteProduct(OrderDetailProductEntity product);

        void totalOrderAmount();
    }
}
