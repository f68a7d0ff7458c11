/*
 * Binds purchase-and-stock-in product rows. Each row shows the SKU name, up to three unit rows
 * with the last purchase price, a delete button, and a nested list built by
 * PurchaseAndStockInAdd4AdapterChild for the row's sub-items; tapping the name toggles that nested
 * list. The adapter hands its data model to every child adapter and, as the child's listener,
 * forwards totalOrderAmount to the owner's refreshStatistics. Deletions go to the owner's
 * deleteProduct after a confirmation dialog. setDataModel must be called before rows are bound.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class PurchaseAndStockInAdd4Adapter extends BaseAdapterEx3<OrderDetailProductEntity_MPU> implements PurchaseAndStockInAdd4AdapterChild.InnerModifyUserTypeListListener {
    public static final int LAYOUT_RES_ID = R.layout.activity_purchase_stock_in_add4_list_item;
    /**
     * Shared with every child adapter and read for isNeedInputPrice; convertView dereferences it
     * without a null check.
     */
    private PurchaseAndStockInAddModel mDataModel;
    /**
     * Owner callbacks, optional; each call site checks for null first.
     */
    private InnerOrderListListener mListener;

    public interface InnerOrderListListener {
        void deleteProduct(OrderDetailProductEntity_MPU product);

        void refreshStatistics();

    }

    public PurchaseAndStockInAdd4Adapter(Activity context,List<OrderDetailProductEntity_MPU> products) {
        super(context, LAYOUT_RES_ID, products);
    }

    @Override
    public void convertView(final ViewHolder viewHolder, final OrderDetailProductEntity_MPU item) {
        // The divider line is hidden above the first row only. Because views are recycled, both
        // branches must set visibility.
        if(viewHolder.position  == 0){
            viewHolder.getView(R.id.middleline).setVisibility(View.GONE);
        }else{
            viewHolder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }
        viewHolder.getTextView(R.id.tvProductStatus).setVisibility(View.GONE);
        TextView tvProductName = (TextView) viewHolder.getView(R.id.tvProductName);
        tvProductName.setText(TextUtils.valueOfNoNull(item.getSKUName()));
        // Toggles only this row's nested sub-item list. The state is held in the view itself, and
        // convertView does not reset it.
        tvProductName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(viewHolder.getView(R.id.lvUesrType).getVisibility() == View.VISIBLE){
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.GONE);
                }else{
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.VISIBLE);
                }
            }
        });
        viewHolder.getView(R.id.tvProductPromotion).setVisibility(View.GONE);
        // The extra info bar appears only when the data model requires price input.
        viewHolder.getView(R.id.layoutOtherKeyInfoBar).setVisibility(getDataModel().isNeedInputPrice() ? View.VISIBLE : View.GONE);

        View[] productUnitViews = new View[]{
                viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2),
        };
        List<ProductUnit> productUnits = item.getUnits();
        // Shows at most three unit rows, so a product with more units shows only the first three.
        // Unused slots are hidden so recycled rows do not keep old values.
        for (int i = 0; i < 3; i++) {
            final View view = productUnitViews[i];
            if(productUnits.size()>i) {
                view.setVisibility(View.VISIBLE);
                convertView_ShowProductInfo(view,item.getStockStatus(), productUnits.get(i));
            } else {
                view.setVisibility(View.GONE);
            }
        }

        viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion needs confirmation; the positive button passes the bound item to the
                // owner. The adapter itself does not remove the item from its list.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if(mListener !=null)
                                {
                                    mListener.deleteProduct(item);
                                }
                            }
                        }).show();
            }
        });
        convertView_UseType(viewHolder,item);
    }

    /**
     * Fills one unit row with the label, the formatted last purchase price and the per-unit suffix
     * built from a string resource and the unit name.
     */
    private void convertView_ShowProductInfo(View view, String stockStatus,ProductUnit productUnit) {
        ((TextView) view.findViewById(R.id.txvLabel1)).setText("上次采购价:");
        ((TextView) view.findViewById(R.id.txvProductPrice)).setText(NumberUtils.getPrice(productUnit.getProductPrice()));
        ((TextView) view.findViewById(R.id.txvUnit)).setText(String.format("%s%s", mContext.getString(R.string.text_yuan_slash), productUnit.getProductUnit()));
        // INVISIBLE hides the stock block but, unlike GONE, keeps its space in the layout.
        view.findViewById(R.id.layoutStockInfo).setVisibility(View.INVISIBLE);
    }

    /**
     * Creates a new child adapter on every bind. The old adapter is detached and the list redrawn
     * first, so the nested list does not keep a previous item's sub-items. The child is set to
     * check prices and hide remarks.
     */
    private void convertView_UseType(ViewHolder viewHolder, OrderDetailProductEntity_MPU item) {
        NestFullListView lvListView = (NestFullListView) viewHolder.getView(R.id.lvUesrType);
        if (lvListView.mAdapter != null) {
            lvListView.mAdapter = null;
            lvListView.updateUI();
        }
        PurchaseAndStockInAdd4AdapterChild mSpuTypeAdapter = new PurchaseAndStockInAdd4AdapterChild(mContext, item.getSubItems(), lvListView);
        mSpuTypeAdapter.setOnInnerModifyUserTypeListListener(this);
        mSpuTypeAdapter.setDataModel(getDataModel());
        mSpuTypeAdapter.setNeedCheckPrice(true);
        mSpuTypeAdapter.setShowRemark(false);
        lvListView.setAdapter(mSpuTypeAdapter);
        viewHolder.getView(R.id.ivModify).setVisibility(View.GONE);
    }

    public PurchaseAndStockInAddModel getDataModel() {
        return mDataModel;
    }

    public void setDataModel(PurchaseAndStockInAddModel dataModel) {
        this.mDataModel = dataModel;
    }

    public void setOnInnerOrderListListener(InnerOrderListListener listener) {
        mListener = listener;
    }

    /**
     * Invoked through the child adapter's listener interface; this adapter only relays the call to
     * the owner as refreshStatistics.
     */
    @Override
    public void totalOrderAmount() {
        if(mListener!=null){
            mListener.refreshStatistics();
        }
    }
}
