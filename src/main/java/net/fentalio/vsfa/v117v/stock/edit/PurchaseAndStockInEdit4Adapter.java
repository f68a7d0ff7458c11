/*
 * Binds each product row of the purchase stock-in edit list. A row shows the SKU name, up to three
 * unit layouts with the last purchase price, a delete button, and a nested use-type list bound by
 * PurchaseAndStockInEdit4AdapterChild. Each row registers this adapter as the child's listener, so
 * price or count edits in the nested list reach totalOrderAmount and go on to
 * InnerOrderListListener.refreshStatistics. Deletion goes to the same outer listener after a
 * confirmation dialog. This adapter and every child read the shared PurchaseAndStockInEditModel,
 * so setDataModel must be called before any row is bound.
 */
package net.fentalio.vsfa.v117v.stock.edit;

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

/**
 * 修改采购入库订单适配器
 */
public class PurchaseAndStockInEdit4Adapter extends BaseAdapterEx3<OrderDetailProductEntity_MPU> implements PurchaseAndStockInEdit4AdapterChild.InnerModifyUserTypeListListener {
    public static final int LAYOUT_RES_ID = R.layout.activity_purchase_stock_in_add4_list_item;

    /**
     * Callbacks to the owning screen: refreshStatistics after a nested price or count change, and
     * deleteProduct once the user confirms removing a row.
     */
    public interface InnerOrderListListener {
        void refreshStatistics();
        void deleteProduct(OrderDetailProductEntity_MPU product);
    }
    /**
     * May be null; every call through it is guarded, so events are silently dropped until a
     * listener is set.
     */
    private InnerOrderListListener mListener;
    /**
     * Handed to each nested child adapter; getDataModel is dereferenced during binding without a
     * null check, so it must be set first.
     */
    private PurchaseAndStockInEditModel mDataModel;

    public PurchaseAndStockInEdit4Adapter(Activity context,List<OrderDetailProductEntity_MPU> list) {
        super(context, LAYOUT_RES_ID, list);
    }

    @Override
    public void convertView(final ViewHolder viewHolder, final OrderDetailProductEntity_MPU item) {
        // Only the first row hides its separator. The else branch is needed so that a view bound
        // earlier at position 0 shows the line again when it is bound elsewhere.
        if(viewHolder.position==0){
            viewHolder.getView(R.id.middleline).setVisibility(View.GONE);
        }else{
            viewHolder.getView(R.id.middleline).setVisibility(View.VISIBLE);
        }

        //隐藏可用库存
        viewHolder.getTextView(R.id.tvProductStatus).setVisibility(View.GONE);
        //销售品名称
        TextView tvProduct = (TextView) viewHolder.getView(R.id.tvProductName);
        tvProduct.setText(TextUtils.valueOfNoNull(item.getSKUName()));
        //点击名称展开/收起使用分类列表
        tvProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expanded or collapsed state is read from the view itself, not kept on the
                // item, so it follows the view rather than the product.
                if(viewHolder.getView(R.id.lvUesrType).getVisibility() ==View.VISIBLE){
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.GONE);
                }else{
                    viewHolder.getView(R.id.lvUesrType).setVisibility(View.VISIBLE);
                }
            }
        });

        //促销规则
        viewHolder.getView(R.id.tvProductPromotion).setVisibility(View.GONE);

        //是否显示单价
        viewHolder.getView(R.id.layoutOtherKeyInfoBar).setVisibility(getDataModel().isNeedInputPrice() ? View.VISIBLE : View.GONE);

        //按不同单位显示
        final int maxUnitCount = 3;
        // Three fixed layouts, so at most three units per product are shown. With two units,
        // layouts 0 and 1 are filled and layout 2 is hidden; a fourth unit would not be displayed.
        View[] layoutList = new View[] {
                viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2)
        };
        List<ProductUnit> units = item.getUnits();
        View unitView;
        for (int i = 0; i< maxUnitCount; ++i){
            unitView = layoutList[i];
            if (units.size() > i){
                unitView.setVisibility(View.VISIBLE);
                convertView_ShowProductInfo(unitView, item.getStockStatus(), units.get(i));
            }else{
                unitView.setVisibility(View.GONE);
            }
        }

        viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion only happens from the positive button; cancel just closes the dialog.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if (mListener != null){
                                    mListener.deleteProduct(item);
                                }
                            }
                        })
                        .show();
            }
        });

        // The nested list is rebuilt on every bind, so it always reflects this item's sub-items.
        convertView_UseType(viewHolder, item);
    }

    /**
     * 显示单价相关信息
     * @param unitLayout 需要显示信息的布局
     * @param productUnit 要显示的单位信息
     */
    private void convertView_ShowProductInfo(View unitLayout, String stockStatus, ProductUnit productUnit){
        ((TextView)unitLayout.findViewById(R.id.txvLabel1)).setText("上次采购价:");
        //单价
        ((TextView)unitLayout.findViewById(R.id.txvProductPrice)).setText(NumberUtils.getPrice(productUnit.getProductPrice()));
        //单位
        ((TextView)unitLayout.findViewById(R.id.txvUnit)).setText(
                String.format("%s%s", mContext.getString(R.string.text_yuan_slash), productUnit.getProductUnit())
        );
        //可用库存
        unitLayout.findViewById(R.id.layoutStockInfo).setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a fresh child adapter over item.getSubItems() for this row's nested list, wiring back
     * this adapter as the change listener and sharing the same data model.
     */
    private void convertView_UseType(final ViewHolder viewHolder, final OrderDetailProductEntity_MPU item){
        NestFullListView nestFullListView = (NestFullListView) viewHolder.getView(R.id.lvUesrType);
        // Clears and refreshes the nested list first, so a view reused from another product does
        // not keep that product's adapter before the new one is set.
        if (nestFullListView.mAdapter != null)  {
            nestFullListView.mAdapter = null;
            nestFullListView.updateUI();
        }
        PurchaseAndStockInEdit4AdapterChild adapter = new PurchaseAndStockInEdit4AdapterChild(mContext, item.getSubItems(),
                nestFullListView);
        adapter.setOnInnerModifyUserTypeListListener(this);
        adapter.setDataModel(getDataModel());
        // Price limits are checked in this screen and the remark field is hidden.
        adapter.setNeedCheckPrice(true);
        adapter.setShowRemark(false);
        nestFullListView.setAdapter(adapter);
        viewHolder.getView(R.id.ivModify).setVisibility(View.GONE);
    }

    public PurchaseAndStockInEditModel getDataModel() {
        return mDataModel;
    }

    public void setDataModel(PurchaseAndStockInEditModel dataModel) {
        mDataModel = dataModel;
    }

    public void setOnInnerOrderListListener(InnerOrderListListener listListener) {
        mListener = listListener;
    }

    /**
     * Relays a nested price or count change from the child adapter to the outer listener, which
     * recomputes the statistics.
     */
    @Override
    public void totalOrderAmount() {
        if (mListener != null) {
            mListener.refreshStatistics();
        }
    }
}
