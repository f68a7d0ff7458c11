/*
 * Binds one order product row per entry: stock status, name, promotion, big-unit and small-unit
 * prices with main-warehouse stock, a delete button, and a nested list of use-type sub-items. The
 * shared map, keyed by product ID, stock status and use-type key, records which use types each
 * product has. The popup toggle keeps that map and the item's sub-item list in step. Total changes
 * from the inner lists come back through totalOrderAmount and are forwarded to
 * InnerOrderListListener. getView stores the row position before delegating, and convertView reads
 * it to decide the divider.
 */
package net.fentalio.vsfa.v104v.work.order;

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
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.InnerModifyUserTypeListAdapter;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;

public class OrderProductListAdapter extends BaseAdapterEx3<OrderDetailProductEntity>
        implements InnerModifyUserTypeListAdapter.InnerModifyUserTypeListListener {
    public static final int  LAYOUT_RES_ID = R.layout.vehicle_order_fragment_list_item_new;

    /**
     * Set by getView before binding; convertView treats 0 as the first row and hides the divider
     * line.
     */
    private int    mCurrentPosition = 0;

    /**
     * Keys are productID + stock status text + use-type key, joined with no separator. For
     * example, "P1", status "2" and key "A" give "P12A". The same map goes to every inner adapter,
     * and this class adds and removes entries in it.
     */
    private final Map<String, OrderUseTypeDetailProduct> mPidStatusUseTypeAndDetailMap;
    private final Activity mActivity;
    /**
     * Use-type key to display name; its key set decides which options the popup offers.
     */
    private final Map<String, String> mUseTypeMap;

    /**
     * While true, a stock count of -1 shows the loading text instead of a number.
     */
    private boolean isLoadingMainStock;

    @Nullable
    private InnerOrderListListener mListener;

    public OrderProductListAdapter(Map<String, OrderUseTypeDetailProduct> pidStatusUseTypeAndDetailMap,
                                   Activity activity,List<OrderDetailProductEntity> dataSource,
                                   Map<String, String> useTypeMap) {
        super(activity, LAYOUT_RES_ID, dataSource);
        mPidStatusUseTypeAndDetailMap = pidStatusUseTypeAndDetailMap;
        mActivity = activity;
        mUseTypeMap = useTypeMap;
    }

    @Override
    public void convertView(@NonNull final ViewHolder viewHolder,
                               final @NonNull OrderDetailProductEntity item) {
        // Both branches set the divider because row views are reused and may carry the previous
        // row's state.
        if(mCurrentPosition==0){
            viewHolder.getView(R.id.middleline).setVisibility(View.GONE);
        }
        else {
            viewHolder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }

        StockStatusEnum.initTextView(viewHolder.getTextView(R.id.tvProductStatus), item.getStockSatus());
        TextView tvProductname =(TextView)viewHolder.getView(R.id.tvProductName);
        tvProductname.setText(TextUtils.valueOfNoNull(item.getProductName()));
        // Tapping the name shows or hides this row's use-type sub-item list.
        tvProductname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewHolder.getView(R.id.lvUesrType).getVisibility() == View.VISIBLE){
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.GONE);
                }
                else{
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.VISIBLE);
                }
            }
        });

        View orderProductPromotion = viewHolder.getView(R.id.tvProductPromotion);
        // Hidden first so a reused view does not keep a promotion badge; it is shown again only
        // for non-blank promotion content.
        orderProductPromotion.setVisibility(View.GONE);
        orderProductPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showOkMessageBox(mContext,
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductName()) ? "" : item.getProductName(),
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) ? "" : item.getPromotionContent()
                );
            }
        });
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent())){
            viewHolder.getView(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        }
        // The big-unit block appears only when the item has a non-blank big product ID.
        viewHolder.getView(R.id.layoutBigProduct).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(item.getBigProductID()) ? View.GONE :View.VISIBLE );
        viewHolder.getTextView(R.id.tvBigStandardPrice).setText(NumberUtils.getPrice(item.getBigStandardPrice()));
        viewHolder.getTextView(R.id.tvBigUnitPrice).setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getBigUnit()));
        viewHolder.getTextView(R.id.tvBigUnit).setText(item.getBigUnit());
        // Stock is looked up by big product ID and stock status. A -1 result shows the placeholder
        // string only while loading. Otherwise the raw count, including -1, is formatted.
        int stockCount_Big = InterfaceGetMainWarehouseStock.getInstance().getCount(item.getBigProductID(),item.getStockSatus());
        if (isLoadingMainStock && (stockCount_Big == -1)) {
            viewHolder.getTextView(R.id.tvBigStockCount).setText(TextUtils.getString(R.string.z2199));
        } else {
            viewHolder.getTextView(R.id.tvBigStockCount).setText(NumberUtils.getInt(stockCount_Big));
        }

        // INVISIBLE rather than GONE keeps the layout's space, so the rows stay aligned.
        if (CM01_LesseeCM.isOrderNeedHideMainWarehouseInfo()){
            viewHolder.getView(R.id.layoutBigStock).setVisibility(View.INVISIBLE);
        }

        viewHolder.getTextView(R.id.tvSmallStandardPrice).setText(NumberUtils.getPrice(item.getStandardPrice()));
        viewHolder.getTextView(R.id.tvSmallUnitPrice).setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getUnit()));
        viewHolder.getTextView(R.id.tvSmallUnit).setText(item.getUnit());
        // Same lookup and -1 placeholder rule as the big unit, using the small product ID.
        int stockCount_Small = InterfaceGetMainWarehouseStock.getInstance().getCount(item.getProductID(),item.getStockSatus());
        if (isLoadingMainStock && (stockCount_Small == -1)) {
            viewHolder.getTextView(R.id.tvSmallStockCount).setText(TextUtils.getString(R.string.z2199));
        } else {
            viewHolder.getTextView(R.id.tvSmallStockCount).setText(NumberUtils.getInt(stockCount_Small));
        }

        if (CM01_LesseeCM.isOrderNeedHideMainWarehouseInfo()){
            viewHolder.getView(R.id.layoutSmallStock).setVisibility(View.INVISIBLE);
        }

        // Asks for confirmation first. A confirmed delete only notifies the listener, which owns
        // removal from the data source.
        viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if( mListener != null){
                                    mListener.deleteProduct(item);
                                }
                            }
                        })
                        .show();
            }
        });
        convertView_UseType(viewHolder,item);
    }


    /**
     * Rebuilds the nested use-type list for this item and wires the modify button that toggles use
     * types for it.
     */
    private void convertView_UseType(ViewHolder viewHolder, final OrderDetailProductEntity item) {
        final NestFullListView listView = (NestFullListView) viewHolder.getView(R.id.lvUesrType);
        // A reused row may still hold the previous item's inner adapter, so it is cleared and the
        // list refreshed before the new one is attached.
        if(listView.mAdapter != null){
            listView.mAdapter = null;
            listView.updateUI();
        }
        // The inner adapter works directly on the item's sub-item list and the shared map.
        // Registering this adapter as its listener routes its total changes to totalOrderAmount.
        InnerModifyUserTypeListAdapter adapter = new InnerModifyUserTypeListAdapter(mActivity,mPidStatusUseTypeAndDetailMap,item.getSubItems(),listView);
        adapter.setOnInnerModifyUserTypeListListener(this);
        adapter.setNeedCheckPrice(true);
        adapter.setShowRemark(true);
        listView.setAdapter(adapter);

        viewHolder.getView(R.id.ivModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup's checked states come from getUseTypeList, so they reflect the shared
                // map at the moment of the tap.
                new VehicleOrderUseTypePopupWindow(v, mActivity, getUseTypeList(item))
                        .setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                            @Override
                            public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                                // Each option button carries its use-type key as its tag.
                                final String useTypeKey = (String) buttonView.getTag();
                                String pIDUseTypeStatusKey = item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) +useTypeKey;
                                // This is a toggle. An existing key means the use type is
                                // selected, so its sub-item is removed from the item and the map.
                                // Otherwise a new sub-item is created, stored under the key, and
                                // inserted at the front of the item's list.
                                if(mPidStatusUseTypeAndDetailMap.containsKey(pIDUseTypeStatusKey)){
                                    item.getSubItems().remove(mPidStatusUseTypeAndDetailMap.get(pIDUseTypeStatusKey));
                                    mPidStatusUseTypeAndDetailMap.remove(pIDUseTypeStatusKey);
                                } else {
                                    OrderUseTypeDetailProduct entity = OrderUseTypeDetailProduct.newInstance(useTypeKey,mUseTypeMap.get(useTypeKey),item);
                                    mPidStatusUseTypeAndDetailMap.put(pIDUseTypeStatusKey,entity);
                                    item.addSubItem(0,entity);
                                }
                                // The nested list is refreshed before totals are recalculated, so
                                // both reflect the same change.
                                listView.updateUI();
                                if(mListener != null){
                                    mListener.totalOrderAmount();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Builds one option per key in the use-type map. An option is checked when the shared map
     * holds this item's composite key for it. Options are sorted by display name in descending
     * order, with names read through TextUtils.valueOfNoNull. For example, "Gift", "Sale" and
     * "Display" come out as "Sale", "Gift", "Display".
     */
    private List<UseTypeEntity> getUseTypeList(OrderDetailProductEntity item) {
        List<UseTypeEntity> useTypeEntitys = new ArrayList<>();
        for (String key : mUseTypeMap.keySet()) {
            UseTypeEntity entity = new UseTypeEntity();
            if(mPidStatusUseTypeAndDetailMap.containsKey(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) +key)){
                entity.setChecked(true);
            } else {
                entity.setChecked(false);
            }
            entity.setUseType(mUseTypeMap.get(key));
            entity.setUseTypeKey(key);
            useTypeEntitys.add(entity);
        }
        Collections.sort(useTypeEntitys, new Comparator<UseTypeEntity>() {
            @Override
            public int compare(UseTypeEntity o1, UseTypeEntity o2) {
                String useTypeName1 = TextUtils.valueOfNoNull(o1.getUseType());
                String useTypeName2 = TextUtils.valueOfNoNull(o2.getUseType());
                return useTypeName2.compareTo(useTypeName1);
            }
        });
        return useTypeEntitys;
    }

    @Override
    public View getView(final int i, @NonNull View convertView, ViewGroup parent,
                        final @NonNull OrderDetailProductEntity item) {
        // Records the position for convertView before the base class binds the row.
        mCurrentPosition = i;
        return super.getView(i,convertView, parent, item);
    }

    /**
     * Affects only rows bound afterwards. Callers must refresh the list for the placeholder to
     * change.
     */
    public void setLoadingMainStock(boolean isLoadingMainStock){
        this.isLoadingMainStock = isLoadingMainStock;
    }

    public void setOnInnerOrderListListener(InnerOrderListListener listener){
        mListener = listener;
    }

    @Override
    public void totalOrderAmount() {
        if (mListener != null){
            mListener.totalOrderAmount();
        }
    }

    /**
     * Implemented by the host: deleteProduct runs after the user confirms deletion, and
     * totalOrderAmount runs after any use-type or sub-item change.
     */
    public interface InnerOrderListListener {
        void deleteProduct(OrderDetailProductEntity entity);
        void totalOrderAmount();
    }
}
