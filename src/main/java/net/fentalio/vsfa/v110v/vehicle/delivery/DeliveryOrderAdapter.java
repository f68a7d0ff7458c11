/*
 * Backs an expandable list of delivery orders in which each group row is an order and each child
 * row is one product line. A product row shows stock counts, prices, a nested list of use-type
 * entries, a production date and a delete action. Order-level and product-level actions are passed
 * out through IDeliveryClickListener, and the same listener is handed to the nested adapter of
 * every product row. When a product row is bound, its order's map of return records is looked up
 * by order number and passed to that nested list. A keyword search steps forward or backward
 * through the products of expanded groups and remembers the last match between calls, so pressing
 * again continues from there.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v003v.component.BaseExpandableListAdapterEx4Delivery;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryInnerUseTypeListAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

/**
 * Groups are delivery order entities and children are their product lines; the base adapter
 * receives the group and child layouts together with the order-to-products map.
 */
public class DeliveryOrderAdapter extends BaseExpandableListAdapterEx4Delivery<MS92_DeliveryOrderEntity, OrderDetailProductEntity> {

    private final IDeliveryClickListener mListener;
    private final Context mContext;

    /**
     * Set on each child bind to the return-record map of the row's order and then passed to the
     * nested use-type adapter; shared between binds, so it holds whichever order was bound last.
     */
    private Map<String/*订单基本信息的id表*/,OrderUseTypeDetailProduct> allReturnProductMap;//所有的退货商品记录集合
    /**
     * Keyed by order entity, but lookups in getChildView compare order numbers rather than using
     * map lookup, so keys only need matching order numbers.
     */
    private final Map<MS92_DeliveryOrderEntity,Map<String/*订单基本信息的id表*/,OrderUseTypeDetailProduct>> mMs92AndKeyIdUseTypeMap; //订单实体与退货商品记录的映射

    /**
     * The return-record map is stored as given and is read on every child bind.
     */
    DeliveryOrderAdapter(Context context, Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity>> items, IDeliveryClickListener listener, Map<MS92_DeliveryOrderEntity,Map<String/*订单基本信息的id表*/,OrderUseTypeDetailProduct>> keyIdUseTypeMap) {
        super(context, R.layout.work_delivery_order_expand_list_group_item, R.layout.work_delivery_expand_list_child_item,items);
        mListener = listener;
        mContext = context;
        mMs92AndKeyIdUseTypeMap = keyIdUseTypeMap;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Search cursor shared by both quicklyLocate methods; -1 with group 0 means no match yet, so a
     * forward step lands on child 0 of group 0.
     */
    private int mLastMatchChildPosition = -1;
    private int mLastMatchGroupPosition = 0;
    /**
     * Compared with each new search text; a different text resets the cursor to the start.
     */
    private String mLastSearchText = null;
    @SuppressWarnings("SameParameterValue")
    private boolean quicklyLocate(ExpandableListView expandableListView, String searchText, int groupPosition, List<OrderDetailProductEntity> subItemList, int childPosition){
        if(childPosition < 0 || childPosition >= subItemList.size()){
            return false;
        }
        OrderDetailProductEntity item = subItemList.get(childPosition);
        if(item == null || TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductName())){
            return false;
        }
        // A product matches if its name contains the text, if the pinyin helper matches the name,
        // or if its barcode (null read as empty) contains the text.
        if(item.getProductName().contains(searchText) || HanziToPinyinUtils.matchKeyWord2PinYin(item.getProductName(),searchText, 7) || TextUtils.valueOfNoNull(item.getBarCode()).contains(searchText)){
            // The cursor is moved only on a match, so a failed search leaves the next search
            // starting from the same place.
            mLastMatchGroupPosition = groupPosition;
            mLastMatchChildPosition = childPosition;
            // Converts the group and child pair to a packed position and then to a flat list
            // position, because smoothScrollToPosition works on flat positions.
            expandableListView.smoothScrollToPosition(expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)));
            ToastEx.show(Html.fromHtml(TextUtils.getString(R.string.info_finded, item.getProductName())));
            return true;
        }
        return false;
    }
    /**
     * The comment's direct 0 searches forward; any other value runs the backward loop, but only 1
     * steps the child index back before the search starts.
     */
    void quicklyLocate(ExpandableListView expandableListView,String searchText,int direct){//direct: 0 向后查找, 其它向前查找
        if(!TextUtils.valueOfNoNull(mLastSearchText).equals(searchText)){
            mLastSearchText = searchText;
            mLastMatchGroupPosition = 0;
            mLastMatchChildPosition = -1;
        }
        // This check comes after the reset, so a blank text still clears the cursor before
        // returning.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(searchText)){
            return;
        }
        if(getOriginaItems()==null || getOriginaItems().size()==0){
            ToastEx.show(TextUtils.getString(R.string.info_UnableFindMatch, searchText));
            return;
        }
        try{

            // Starts one step past the last match in the chosen direction, so the same product is
            // not found twice in a row.
            int childPosition = mLastMatchChildPosition;
            if(direct == 0){
                childPosition++;
            }else if(direct == 1){
                childPosition--;
            }
            // The array index is used as the list's group position for isGroupExpanded and
            // getPackedPositionForChild, so the map's key order must match the order of the groups
            // on screen.
            MS92_DeliveryOrderEntity[] mapGroupKeyArray = getOriginaItems().keySet().toArray(new MS92_DeliveryOrderEntity[0]);
            if(direct == 0){
                // Example: last match at group 1, child 3 gives child 4 in group 1; if nothing
                // matches there, each later expanded group is searched from child 0. Collapsed
                // groups are skipped. There is no wrap-around to the first group.
                for(int i=mLastMatchGroupPosition,l=mapGroupKeyArray.length;i<l;i++){
                    if(!expandableListView.isGroupExpanded(i)){
                        continue;
                    }
                    if(i!=mLastMatchGroupPosition){
                        childPosition = 0;
                    }
                    MS92_DeliveryOrderEntity curMS92 = mapGroupKeyArray[i];
                    List<OrderDetailProductEntity> subItemsList = getOriginaItems().get(curMS92);
                    for(int j=childPosition,k=subItemsList.size();j<k;j++){
                        if(quicklyLocate(expandableListView, searchText, i, subItemsList, j)){
                            return;
                        }
                    }
                }

            }else{
                // Walks groups down to 0; the starting group begins at the stepped child index and
                // each earlier group begins at its last child.
                for(int i=mLastMatchGroupPosition;i>=0;i--){
                    if(!expandableListView.isGroupExpanded(i)){
                        continue;
                    }
                    if(i!=mLastMatchGroupPosition){
                        //向前查找进入新的分组时从该分组最后一个商品开始
                        childPosition = getOriginaItems().get(mapGroupKeyArray[i]).size() - 1;
                    }
                    MS92_DeliveryOrderEntity curMS92 = mapGroupKeyArray[i];
                    List<OrderDetailProductEntity> subItemsList = getOriginaItems().get(curMS92);
                    for(int j=childPosition;j>=0;j--){
                        if(quicklyLocate(expandableListView, searchText, i, subItemsList, j)){
                            return;
                        }
                    }
                }
            }
            // Reached only when every loop ends without a match.
            ToastEx.show(TextUtils.getString(R.string.info_UnableFindMatch, searchText));
        }catch (Exception ex){
            ToastEx.makeTextAndShowLong("快速定位出现未知异常\n"+ex.getMessage());
            LogEx.e("DeliveryOrderAdapter","快速定位出现未知异常", ex);
        }
    }


    @Override
    public void getChildView(int groupPosition, int childPosition, boolean isLastChild, View itemView, ViewGroup parent, final OrderDetailProductEntity product) {
        // Finds the return-record map for this row's order by comparing order numbers; if several
        // keys share the number, the last one iterated wins.
        for (MS92_DeliveryOrderEntity ms92 : mMs92AndKeyIdUseTypeMap.keySet()) {
            if (ms92.getOrderNumber().equals(getGroup(groupPosition).getOrderNumber())){
                allReturnProductMap = mMs92AndKeyIdUseTypeMap.get(ms92);
            }
        }

        {//商品库存状态
            TextView tvProductStatus = (TextView) itemView.findViewById(R.id.tvProductStatus);
            StockStatusEnum.initTextView(tvProductStatus, product.getStockSatus());
        }
        {//商品名称
            TextView tvProductName = (TextView) itemView.findViewById(R.id.tvProductName);
            tvProductName.setText(TextUtils.valueOfNoNull(product.getProductName()));
        }
        {//商品促销
            // Hidden first and then shown only when promotion text is non-blank; clicking shows
            // the product name and promotion in a message box.
            View tvProductPromotion =  itemView.findViewById(R.id.tvProductPromotion);
            tvProductPromotion.setVisibility(View.GONE);
            tvProductPromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String productName = TextUtils.isEmptyOrOnlyWhiteSpace(product.getProductName()) ? "" : product.getProductName();
                    String promotion = !TextUtils.isEmptyOrOnlyWhiteSpace(product.getPromotionContent()) ? product.getPromotionContent() : "";
                    MessageUtils.showOkMessageBox(mContext, productName, promotion);
                }
            });
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.getPromotionContent())) {
                itemView.findViewById(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
            }
        }

        // The big-unit block is made visible on every bind and then hidden below when the product
        // has no big-unit product id, so its state never depends on an earlier bind.
        itemView.findViewById(R.id.llBig).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.ivModify).setVisibility(View.GONE);

        final TextView tvBigCount = (TextView) itemView.findViewById(R.id.tvBigCount);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(product.getBigProductID())) {//大单位
            itemView.findViewById(R.id.llBig).setVisibility(View.GONE);
        } else {
            {
                TextView tvBigUnit = (TextView) itemView.findViewById(R.id.tvBigUnit);
                tvBigUnit.setText(product.getBigUnit());
            }

            // Reads the stock record for this product id and stock status and shows "0" when there
            // is none; the lookup runs twice, once for the null check and once for the value.
            tvBigCount.setText(StockOperationPresentation.getInstance().getStockProduct(product.getProductID(),product.getStockSatus())==null?"0":StockOperationPresentation.getInstance().getStockProduct(product.getProductID(),product.getStockSatus()).getBigProductCount());
        }
        {//小单位及价格信息
            {
                TextView tvSmallUnit = (TextView) itemView.findViewById(R.id.tvSmallUnit);
                   tvSmallUnit.setText(product.getUnit());
            }
            final TextView tvSmallCount = (TextView) itemView.findViewById(R.id.tvSmallCount);
            // The small-unit count comes from the same stock record and uses the same "0"
            // fallback.
            tvSmallCount.setText(StockOperationPresentation.getInstance().getStockProduct(product.getProductID(),product.getStockSatus())==null?"0":StockOperationPresentation.getInstance().getStockProduct(product.getProductID(),product.getStockSatus()).getProductCount());

            {//售价
                TextView txvSellPriceInfo = (TextView) itemView.findViewById(R.id.txvSellPriceInfo);
                txvSellPriceInfo.setText(R.string.label_text_Price);
                TextView txvBigSellPriceInfo = (TextView) itemView.findViewById(R.id.txvBigSellPriceInfo);
                txvBigSellPriceInfo.setText(R.string.label_text_Price);
            }
            ((TextView) itemView.findViewById(R.id.tvBigStandardPrice)).setText(NumberUtils.getPrice(product.getBigStandardPrice()) + TextUtils.getString(R.string.label_Money_unit));
            ((TextView) itemView.findViewById(R.id.tvBigUnitPrice)).setText("/" + TextUtils.valueOfNoNull(product.getBigUnit()));
            ((TextView) itemView.findViewById(R.id.tvSmallStandardPrice)).setText(NumberUtils.getPrice(product.getStandardPrice()) + TextUtils.getString(R.string.label_Money_unit));
            ((TextView) itemView.findViewById(R.id.tvSmallUnitPrice)).setText("/" + TextUtils.valueOfNoNull(product.getUnit()));
        }
        {
            NestFullListView lvUesrType = (NestFullListView) itemView.findViewById(R.id.lvUesrType);

            // Drops the nested list's existing adapter before a new one is built for this product.
            if (lvUesrType.mAdapter != null) {
                lvUesrType.mAdapter = null;
            }
            // The nested adapter receives the product's sub-items, the return-record map chosen
            // above, this row's order and the shared listener.
            lvUesrType.setAdapter(new DeliveryInnerUseTypeListAdapter(mContext, product.getSubItems(), lvUesrType, allReturnProductMap,getGroup(groupPosition),mListener));
        }
        {//商品删除
            View ivDelete = itemView.findViewById(R.id.ivDelete);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion needs confirmation; cancel does nothing, and OK calls deleteProduct
                    // only when a listener was supplied.
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    if (mListener != null) {
                                        mListener.deleteProduct(product);

                                    }
                                }
                            })
                            .show();
                }
            });
        }


            {//生产日期
                // A blank production date is filled with today's date from the app clock as
                // yyyy-MM-dd; this writes to the product entity itself, not only to the view.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(product.getProductionDate())) {
                    product.setProductionDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()));
                }
                final TextView tvProductionDate = (TextView) itemView.findViewById(R.id.tvProductionDate);
                tvProductionDate.setText(product.getProductionDate());
                View viewProductionDate = itemView.findViewById(R.id.viewProductionDate);
                viewProductionDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A picked date is written to both the product entity and the text view;
                        // when the picker is closed without a change, nothing happens.
                        DateTimePickerDialog dateTimePicker = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                            @Override
                            public void onValueChanged(String oldValue, String currentValue) {
                                product.setProductionDate(currentValue);
                                tvProductionDate.setText(currentValue);
                            }

                            @Override
                            public void onValueNoChanged(String value) {

                            }
                        });
                        // Opens at the product's current date, or at today if that is empty.
                        dateTimePicker.setCurrentValue(TextUtils.isEmpty(product.getProductionDate()) ? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()) : product.getProductionDate());
                        dateTimePicker.setPickerType(DateTimePicker.PickerType.Date);
                        dateTimePicker.show();
                        // The button styling is applied after show().
                        dateTimePicker.setCancelBackground(R.drawable.btn_stroke_red, mContext.getResources().getColor(R.color.text_color_light_red));
                        dateTimePicker.setConfirmBackground(R.drawable.bg_vehicle_loading_print, mContext.getResources().getColor(R.color.text_color_white));
                    }
                });
                // The production-date view is shown only when the lessee setting for printing
                // production dates is on; the date is still filled in even when hidden.
                viewProductionDate.setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
            }
        }

    @Override
    public void getGroupView(int groupPosition, boolean isExpanded, View itemView, ViewGroup parent, final MS92_DeliveryOrderEntity ms92) {
        LinearLayout layoutMore = (LinearLayout) itemView.findViewById(R.id.layoutMore);
        LinearLayout layoutRemark = (LinearLayout) itemView.findViewById(R.id.layoutRemark);
        ImageView ivGroupIcon = (ImageView) itemView.findViewById(R.id.ivGroupIcon);
        // The expand or collapse icon and the extra and remark sections follow the group's
        // expanded state.
        if (!isExpanded) {
            ivGroupIcon.setImageResource(R.drawable.ic_expand_down);
            layoutMore.setVisibility(View.GONE);
            layoutRemark.setVisibility(View.GONE);
        } else {
            ivGroupIcon.setImageResource(R.drawable.ic_expand_up);
            layoutMore.setVisibility(View.VISIBLE);
            layoutRemark.setVisibility(View.VISIBLE);
        }

        {
            TextView tvOrderNumber = (TextView) itemView.findViewById(R.id.tvOrderNumber);
            tvOrderNumber.setText(mContext.getString(R.string.label_order_number, ms92.getOrderNumber()));
        }

        final View btnSingleBack = itemView.findViewById(R.id.btnSingleBack);
        // The button label depends on whether the order is marked for whole-order return; the
        // marked label includes the order status name.
        if (ms92.isSingleBack() == false) {
            ((Button) btnSingleBack).setText(mContext.getString(R.string.info_RetiredSingleNotDistribution));
        } else {
            ((Button) btnSingleBack).setText(mContext.getString(R.string.label_cancel_singleback, ms92.getOrderStatusName()));
        }
        // Clicking calls onSingleBack whether or not the order is already marked; the listener
        // decides what the click means.
        btnSingleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSingleBack(ms92);
            }
        });
        ((TextView) itemView.findViewById(R.id.tvDeliveryMoney)).setText(mContext.getString(R.string.label_delivery_money, NumberUtils.getPrice(ms92.getDeliveryMoney())));//配送金额
        Button btnDeliveryAll = (Button) itemView.findViewById(R.id.btnDeliveryAll);
        // Deliver-all is hidden for orders marked for whole-order return.
        btnDeliveryAll.setVisibility(ms92.isSingleBack() ? View.GONE : View.VISIBLE);
        btnDeliveryAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onOnlyDeliveryAll(ms92);
            }
        });

        final String remark = ms92.getRemark();
        TextView txvRemark = (TextView) itemView.findViewById(R.id.txvRemark);
        // A blank remark hides the remark layout even when the group is expanded, overriding the
        // visibility set above.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(remark)) {
            layoutRemark.setVisibility(View.GONE);
            txvRemark.setVisibility(View.GONE);
        } else {
            txvRemark.setVisibility(View.VISIBLE);
            txvRemark.setText(mContext.getString(R.string.label_remark) + ms92.getRemark());
        }
    }

    /**
     * Callbacks from group buttons and product deletion in this adapter; the same instance is also
     * passed to the nested use-type adapter.
     */
    public interface IDeliveryClickListener {
        void onSingleBack(MS92_DeliveryOrderEntity ms92);//整单退货

        void onOnlyDeliveryAll(MS92_DeliveryOrderEntity ms92);//一键配送

        void totalOrderAmount();//合计订单金额

        void deleteProduct(OrderDetailProductEntity orderDetailProduct);//删除商品操作
    }
}
