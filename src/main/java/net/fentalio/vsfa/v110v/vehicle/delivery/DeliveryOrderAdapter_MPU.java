/*
 * Shows delivery orders in an expandable list, with one group row per order and one child row per
 * product, and a nested use-type detail list under each product. Group rows offer single-back and
 * deliver-all buttons, and child rows offer delete and a production-date picker. All user actions
 * go to an IDeliveryClickListener supplied by the caller. The field allReturnProductMap is shared
 * state: each child bind refills it from the per-order map and then passes it to the nested
 * adapter. A find-next/find-previous search walks the order-to-products map and keeps the last
 * match in fields, so repeated calls with the same text continue from that spot.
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
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntityOfDiaoHui;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.BaseExpandableListAdapterEx4Delivery;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryInnerUseTypeListAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class DeliveryOrderAdapter_MPU extends BaseExpandableListAdapterEx4Delivery<MS92_DeliveryOrderEntity,
        OrderDetailProductEntity_MPU> {
    private static final String TAG = DeliveryOrderAdapter_MPU.class.getSimpleName();
    private final IDeliveryClickListener mListener;
    private final Context mContext;
    /**
     * Maps each order to its own table from product key id to use-type detail, and getChildView
     * looks the table up by order number.
     */
    private final Map<MS92_DeliveryOrderEntity,Map<String,OrderUseTypeDetailProduct_MPU>> mMs92AndKeyIdUseTypeMap;
    /**
     * Overwritten during child binds and read right after by the nested adapter, so its value
     * belongs to whichever order was bound last.
     */
    private Map<String,OrderUseTypeDetailProduct_MPU> allReturnProductMap;
    DeliveryOrderAdapter_MPU(Context context, Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> orders,
                                    IDeliveryClickListener listener
            , Map<MS92_DeliveryOrderEntity,Map<String,OrderUseTypeDetailProduct_MPU>> ms92AndKeyIdUseTypeMap) {
        // The two layouts are the group row and the child row. The orders map becomes the data
        // that getGroup and getOriginaItems serve.
        super(context, R.layout.work_delivery_order_expand_list_group_item, R.layout.
                work_delivery_expand_list_child_item_mpu, orders);
        mListener = listener;
        mContext = context;
        this.mMs92AndKeyIdUseTypeMap = ms92AndKeyIdUseTypeMap;
    }
    @Override
    public void getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view,
                             ViewGroup parent, final OrderDetailProductEntity_MPU item) {

            //按订单号取出该订单的物品key_id与使用类型对应表
            for (MS92_DeliveryOrderEntity m : mMs92AndKeyIdUseTypeMap.keySet()) {
                // Matches by order number rather than by key identity. If several keys share a
                // number, the last one iterated wins. If none match, the field is left as it was.
                if (m.getOrderNumber().equals(getGroup(groupPosition).getOrderNumber())) {
                    allReturnProductMap = mMs92AndKeyIdUseTypeMap.get(m);
                }
            }

        StockStatusEnum.initTextView((TextView) view.findViewById(R.id.tvProductStatus), item.getStockStatus());
        TextView tvName = view.findViewById(R.id.tvProductName);
        tvName.setText(TextUtils.valueOfNoNull(item.getSKUName()));
        //促销
        final View tvPromotion = view.findViewById(R.id.tvProductPromotion);
        // Hidden first and shown below only when promotion text exists, so each bind sets
        // visibility from this item alone.
        tvPromotion.setVisibility(View.GONE);
        tvPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showOkMessageBox(mContext,
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getSKUName()) ? "" : item.getSKUName(),
                        TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) ? "" : item.getPromotionContent());
            }
        });
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent())) {
            view.findViewById(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        }

        View ivModify = view.findViewById(R.id.ivModify);
        // The modify icon is always hidden in this adapter.
        ivModify.setVisibility(View.GONE);

        View[] views = new View[]{
                view.findViewById(R.id.layoutProductUnit0)
                , view.findViewById(R.id.layoutProductUnit1)
                , view.findViewById(R.id.layoutProductUnit2)};

        // There are exactly three unit slots. For example, a product with two units shows slots 0
        // and 1 and hides slot 2, and any units beyond the third are never displayed.
        for (int unitIndex = 0; unitIndex < views.length; unitIndex++) {
            View unitView = views[unitIndex];
            if (item.getUnits().size() <= unitIndex) {
                unitView.setVisibility(View.GONE);
            } else {
                unitView.setVisibility(View.VISIBLE);
                ProductUnit productUnit = item.getUnits().get(unitIndex);

                ((TextView) unitView.findViewById(R.id.txvPrice))
                        .setText(NumberUtils.getPrice(productUnit.getProductPrice()));

                ((TextView) unitView.findViewById(R.id.txvCount))
                        .setText(NumberUtils.getInt(StockOperationPresentation_MPU.getInstance().
                                getCount(item, productUnit)));

                ((TextView) unitView.findViewById(R.id.txvUnit))
                        .setText(productUnit.getProductUnit());
            }
        }
        NestFullListView innerListView = view.findViewById(R.id.lvUesrType);
        // The inner list is reset and given a new adapter on every bind. This step must follow the
        // order-number lookup above, or the nested adapter would get another order's use-type
        // table.
        if (innerListView.mAdapter != null) {
            innerListView.mAdapter = null;
        }
        //退货商品退货明细
        innerListView.setAdapter(new DeliveryInnerUseTypeListAdapter_MPU(mContext
                , item.getSubItems(), innerListView, allReturnProductMap, getGroup(groupPosition),mListener));

        //删除本品
        view.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A deletion only reaches the listener after the user confirms, and the null check
                // lets the adapter run without a listener here.
                new AlertDialog.Builder(mContext)
                        .setTitle(item.getSKUName())
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if (mListener != null){
                                    mListener.deleteProduct(item);
                                }
                            }
                        }).show();
            }
        });

        if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductionDate())){
            item.setProductionDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()));
        }
        final TextView tvProductionDate = view.findViewById(R.id.tvProductionDate);
        tvProductionDate.setText(item.getProductionDate());
        View viewProductionDate = view.findViewById(R.id.viewProductionDate);
        viewProductionDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a change the picker updates both the entity and the label, so the saved data
                // and the screen stay in step. An unchanged value does nothing.
                DateTimePickerDialog tv = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        LogEx.i(TAG, "生产日期", "oldValue=", oldValue, "newValue=", newValue);
                        item.setProductionDate(newValue);
                        tvProductionDate.setText(newValue);
                    }
                    @Override
                    public void onValueNoChanged(String value) {
                    }
                });
                // Falls back to today if the date has become empty since binding. Otherwise the
                // picker opens on the stored date.
                tv.setCurrentValue(TextUtils.isEmpty(item.getProductionDate()) ? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",VSfaInnerClock.getCurrentCalendar()) : item.getProductionDate());
                tv.setPickerType(DateTimePicker.PickerType.Date);
                tv.show();

                // Button styling is applied after show() has been called.
                tv.setCancelBackground(R.drawable.btn_stroke_red, DeliveryOrderAdapter_MPU.this.mContext.getResources().getColor(R.color.text_color_light_red));
                tv.setConfirmBackground(R.drawable.bg_vehicle_loading_print, DeliveryOrderAdapter_MPU.this.mContext.getResources().getColor(R.color.text_color_white));

            }
        });
        // The date row's visibility follows the lessee setting. The value itself is kept on the
        // entity either way.
        viewProductionDate.setVisibility(CM01_LesseeCM.isPrintProductionDate()?View.VISIBLE:View.GONE);
    }

    @Override
    public void getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent, final MS92_DeliveryOrderEntity item) {

        final LinearLayout layoutMore = view.findViewById(R.id.layoutMore);
        final LinearLayout layoutRemark = view.findViewById(R.id.layoutRemark);
        final TextView txvTabContent = view.findViewById(R.id.txvLabel);
        // This order type shows only its label and returns early. Its order number, buttons, money
        // and remark are never bound.
        if(item instanceof MS92_DeliveryOrderEntityOfDiaoHui){
            txvTabContent.setText(TextUtils.getString(R.string.z6105));
            view.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            layoutMore.setVisibility(View.GONE);
            layoutRemark.setVisibility(View.GONE);
            return;
        }
        else{
            txvTabContent.setText(TextUtils.getString(R.string.z2033));
            view.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
        }
        ImageView imageView = view.findViewById(R.id.ivGroupIcon);

        // The group icon and the more/remark sections follow the expanded state.
        if (isExpanded) {
            imageView.setImageResource(R.drawable.ic_expand_up);
            layoutMore.setVisibility(View.VISIBLE);
            layoutRemark.setVisibility(View.VISIBLE);
            txvTabContent.setVisibility(View.VISIBLE);
            // This follows the VISIBLE call just above, so the label ends hidden in the expanded
            // state as well as the collapsed one.
            txvTabContent.setVisibility(View.GONE);

        } else {
            imageView.setImageResource(R.drawable.ic_expand_down);
            layoutMore.setVisibility(View.GONE);
            layoutRemark.setVisibility(View.GONE);
            txvTabContent.setVisibility(View.GONE);

        }

        TextView orderNumberView = view.findViewById(R.id.tvOrderNumber);
        orderNumberView.setText(mContext.getString(R.string.label_order_number,item.getOrderNumber()));

        Button myBtnSingleBack = view.findViewById(R.id.btnSingleBack);
        // The button text shows either the not-distributed notice or a cancel prompt built from
        // the order status name.
        if(!item.isSingleBack()) {
            myBtnSingleBack.setText(mContext.getString(R.string.info_RetiredSingleNotDistribution));
        }else{
            myBtnSingleBack.setText(mContext.getString(R.string.label_cancel_singleback, item.getOrderStatusName()));
        }
        myBtnSingleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike delete, this has no null check, so group buttons need a non-null
                // listener.
                mListener.onSingleBack(item);
            }
        });

        ((TextView) view.findViewById(R.id.tvDeliveryMoney)).setText(
                mContext.getString(R.string.label_delivery_money, NumberUtils.getPrice(item.getDeliveryMoney())));

        View myBtnDeliveryAll = view.findViewById(R.id.btnDeliveryAll);
        // Deliver-all is offered only for orders not marked single-back.
        myBtnDeliveryAll.setVisibility(item.isSingleBack()?View.GONE:View.VISIBLE);

        myBtnDeliveryAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onOnlyDeliveryAll(item);
            }
        });

        String orderRemar = item.getRemark();

        TextView txvOrderRemark = view.findViewById(R.id.txvRemark);

        // A non-empty remark only sets the text. layoutRemark keeps the expanded-state visibility
        // set above, so the remark appears only on expanded groups.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(orderRemar)){
            layoutRemark.setVisibility(View.GONE);
            txvOrderRemark.setVisibility(View.GONE);
        }else {
            txvOrderRemark.setVisibility(View.VISIBLE);
            txvOrderRemark.setText(mContext.getString(R.string.label_remark) + item.getRemark());
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable, so the list cannot rely on ids to keep rows matched when the data
        // changes.
        return false;
    }

    /**
     * Callbacks for user actions. Child delete calls deleteProduct, and the group buttons call
     * onSingleBack and onOnlyDeliveryAll. The same listener is also given to each nested adapter.
     */
    public interface IDeliveryClickListener {
        void onSingleBack(MS92_DeliveryOrderEntity order);
        void onOnlyDeliveryAll(MS92_DeliveryOrderEntity order);
        void totalOrderAmount();
        void deleteProduct(OrderDetailProductEntity_MPU product);
    }

    /**
     * Search cursor. -1 for the child means no match yet, so a forward step starts at child 0.
     */
    private int mLastMatchChildPosition = -1;
    private int mLastMatchGroupPosition = 0;
    /**
     * The text of the previous search. A different text resets the cursor.
     */
    private String mLastSearchText = null;
    /**
     * Tests one child. Out-of-range indices and items with a blank name return false, which lets
     * callers step past list ends without checking.
     */
    private boolean quicklyLocate(ExpandableListView lv,String text, int groupPosition, List<OrderDetailProductEntity_MPU> dataList, int i) {
        if (i < 0 || i >= dataList.size()) {
            return false;
        }
        OrderDetailProductEntity_MPU item = dataList.get(i);
        if (item == null || TextUtils.isEmptyOrOnlyWhiteSpace(item.getSKUName())) {
            return false;
        }

        // A product matches on a name substring, a pinyin keyword match, or when its unit barcode
        // list contains the text.
        if (item.getSKUName().contains(text)
                || HanziToPinyinUtils.matchKeyWord2PinYin(item.getSKUName(), text, 7)
                || item.getUnitBarCodeList().contains(text)) {
            // The match position is stored so the next call with the same text resumes right after
            // or before it.
            mLastMatchGroupPosition = groupPosition;
            mLastMatchChildPosition = i;

            {
                // Converts the group/child pair into a flat row index that counts group headers
                // and expanded children. Only expanded groups reach this point, so a visible row
                // exists.
                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(groupPosition, i);
                int flatPosition = lv.getFlatListPosition(packedPositionForChild);//目标位置
                lv.smoothScrollToPosition(flatPosition);
            }
            ToastEx.show(Html.fromHtml(TextUtils.getString(R.string.info_finded, item.getSKUName())));
            return true;
        }
        return false;
    }

    /**
     * Direction 0 searches forward. Any other value takes the backward loop, but only 1 steps the
     * cursor back first.
     */
    void quicklyLocate(ExpandableListView lv,String text,int direction/*0:向后1:向前*/) {
        // Runs before the blank check, so even blank text is remembered and resets the cursor.
        if (!TextUtils.valueOfNoNull(mLastSearchText).equals(text)){
            mLastSearchText = text;
            mLastMatchGroupPosition = 0;
            mLastMatchChildPosition = -1;
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(text)){
            return;
        }
        if (getOriginaItems() == null || getOriginaItems().size() == 0) {
            ToastEx.show(TextUtils.getString(R.string.info_UnableFindMatch, text));
            return;
        }
        try {
            // Forward example: a new text gives group 0, child -1+1=0. After a match at (0,2), the
            // next call starts at (0,3).
            int mCurrentChildPosition = mLastMatchChildPosition;
            if (direction == 0){
                mCurrentChildPosition ++;
            }else if (direction == 1){
                mCurrentChildPosition --;
            }
            // Group indices come from the map's key iteration order, and that order must match the
            // list's group order for scrolling to land on the right row.
            MS92_DeliveryOrderEntity[] keys = getOriginaItems().keySet().toArray(new MS92_DeliveryOrderEntity[]{});
            if (direction == 0){
                for (int gi = mLastMatchGroupPosition; gi < keys.length; gi++) {
                    // Collapsed orders are skipped, so their products are never found.
                    if (!lv.isGroupExpanded(gi)){
                        continue;
                    }

                    // Only the group where the search starts resumes mid-list. Each later group
                    // starts at child 0.
                    if (gi != mLastMatchGroupPosition) {
                        mCurrentChildPosition = 0;
                    }
                    MS92_DeliveryOrderEntity group = keys[gi];

                    List<OrderDetailProductEntity_MPU> dataList = getOriginaItems().get(group);
                    for (int i = mCurrentChildPosition; i < dataList.size(); i++) {
                        if(quicklyLocate(lv,text,gi,dataList,i)){
                            //找到后返回
                            return;
                        }
                    }
                }
            }else{
                // Backward example: a new text gives group 0, child -1-1=-2. The inner loop then
                // never runs, and the user gets the no-match message.
                for (int gi =  mLastMatchGroupPosition; gi >= 0; gi--) {
                    if (!lv.isGroupExpanded(gi)){
                        continue;
                    }

                    if (gi != mLastMatchGroupPosition) {
                        // Each earlier group is scanned from its last child.
                        mCurrentChildPosition = getOriginaItems().get(keys[gi]).size() - 1;
                    }
                    MS92_DeliveryOrderEntity group = keys[gi];

                    List<OrderDetailProductEntity_MPU> dataList = getOriginaItems().get(group);
                    for (int i = mCurrentChildPosition; i >=0; i--) {
                        if(quicklyLocate(lv,text,gi,dataList,i)){
                            //找到后返回
                            return;
                        }
                    }
                }
            }

            // Reached when nothing matched. The cursor is unchanged, so the next call repeats from
            // the same spot.
            ToastEx.show(TextUtils.getString(R.string.info_UnableFindMatch, text));
        } catch (Exception e) {
            // Any exception in the search is reported to the user in a long toast and logged,
            // rather than thrown to the caller.
            ToastEx.makeTextAndShowLong("快速定位出现未知异常\n" + e.getMessage());
            LogEx.e("DeliveryOrderAdapter", "快速定位出现未知异常", e);
        }
    }
}
