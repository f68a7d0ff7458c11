/*
 * Binds delivery notes as groups and their ordered products as children of an expandable list, and
 * runs a keyword search over those products. getGroupView draws each note's number, amount, remark
 * and its single-back and deliver-all buttons, and hands button taps to IDeliveryClickListener.
 * getChildView draws a product row: its status, name, up to three unit price/count rows, a nested
 * use-type list, a delete confirmation and a production date picker. The nested list takes the
 * use-type map of the row's delivery note, looked up at the top of each getChildView call.
 * quicklyLocate keeps the last keyword and the last match position between calls, so each repeated
 * call moves to the next match down or up.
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
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.S243;
import net.fentalio.vsfa.v003v.component.BaseExpandableListAdapterEx4Delivery;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryInnerUseTypeListAdapter_V5;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS166_DeliveryNoteEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class DeliveryOrderAdapter_V5 extends
        BaseExpandableListAdapterEx4Delivery<MS166_DeliveryNoteEntity, OrderDetailProductEntity_MPU> {
    private static final String TAG = DeliveryOrderAdapter_V5.class.getSimpleName();
    private final Context mContext;
    /**
     * Use-type details for each delivery note, keyed by string. getChildView finds the entry by
     * comparing delivery numbers, not by key identity.
     */
    private final Map<MS166_DeliveryNoteEntity, Map<String,OrderUseTypeDetailProduct_MPU>> mMs92AndKeyIdUseTypeMap;
    /**
     * Only getChildView writes this, on each call, and it is then passed to the nested list
     * adapter. When no key matches the row's delivery number, the value from the previous render
     * stays.
     */
    private Map<String,OrderUseTypeDetailProduct_MPU> allReturnProductMap;
    private final IDeliveryClickListener mListener;
    /**
     * Search cursor. A child index of -1 with group 0 makes the first downward search start at
     * child 0 of group 0.
     */
    private int mLastMatchChildPosition = -1;
    private int mLastMatchGroupPosition = 0;
    private String mLastSearchText = null;

        /**
         * The group and child layout ids go to the base class with mainData. The use-type map is
         * stored as given, not copied here.
         */
        DeliveryOrderAdapter_V5(Context context,
                                Map<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> mainData,
                                IDeliveryClickListener l, Map<MS166_DeliveryNoteEntity, Map<String, OrderUseTypeDetailProduct_MPU>> useTypeMap) {
            super(context,
                R.layout.work_delivery_order_expand_list_group_item,
                R.layout.work_delivery_expand_list_child_item_mpu,
                mainData);
        mListener = l;
        mContext = context;
        mMs92AndKeyIdUseTypeMap = useTypeMap;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent, final OrderDetailProductEntity_MPU item) {
        // Scans every key and compares delivery numbers. If several keys share a number, the last
        // one iterated wins.
        for(MS166_DeliveryNoteEntity ms92:mMs92AndKeyIdUseTypeMap.keySet()){
            if(ms92.getDeliveryNumber().equals(getGroup(groupPosition).getDeliveryNumber())){
                allReturnProductMap = mMs92AndKeyIdUseTypeMap.get(ms92);
            }
        }
        StockStatusEnum.initTextView((TextView) convertView.findViewById(R.id.tvProductStatus),item.getStockStatus());
        TextView tvProductName = (TextView) convertView.findViewById(R.id.tvProductName);
        tvProductName.setText(TextUtils.valueOfNoNull(item.getSKUName()));

        // The promotion label is set to GONE first and shown below only for non-blank promotion
        // content, so its visibility depends only on this item.
        View tvPromotion = convertView.findViewById(R.id.tvProductPromotion);
        tvPromotion.setVisibility(View.GONE);

        tvPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String promotion = item.getPromotionContent();
                // A blank name or promotion is shown as an empty string in the message box.
                MessageUtils.showOkMessageBox(mContext,
                                                TextUtils.isEmptyOrOnlyWhiteSpace(item.getSKUName()) ? "":item.getSKUName(),
                                                TextUtils.isEmptyOrOnlyWhiteSpace(promotion) ? "":promotion);
            }

        });
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()))
        convertView.findViewById(R.id.tvProductPromotion).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.ivModify).setVisibility(View.GONE);

        // There are three fixed unit slots. With two units, slots 0 and 1 are filled and slot 2 is
        // hidden; units past the third are never shown.
        View[] layoutUnits = {
                (convertView.findViewById(R.id.layoutProductUnit0)),
                (convertView.findViewById(R.id.layoutProductUnit1)),
                (convertView.findViewById(R.id.layoutProductUnit2))
        };
        for (int i = 0; i < layoutUnits.length; i++) {
            View layoutUnit = layoutUnits[i];
            if (item.getUnits().size() <= i) {
                layoutUnit.setVisibility(View.GONE);
            } else {
                layoutUnit.setVisibility(View.VISIBLE);
                ProductUnit productUnit = item.getUnits().get(i);
                ((TextView) layoutUnit.findViewById(R.id.txvPrice)).setText(NumberUtils.getPrice(productUnit.getProductPrice()));
                ((TextView) layoutUnit.findViewById(R.id.txvCount)).setText(NumberUtils.getInt(StockOperationPresentation_MPU.getInstance().getCount(item,productUnit)));
                ((TextView) layoutUnit.findViewById(R.id.txvUnit)).setText(productUnit.getProductUnit());
            }
        }
        final NestFullListView nestFullListView = (NestFullListView)convertView.findViewById(R.id.lvUesrType);
        // The old inner adapter reference is cleared before a new one is built for this item. That
        // adapter gets the item's sub-items, the nested list view itself, the map resolved at the
        // top of this method, the group and the listener.
        if(nestFullListView.mAdapter!=null){
            nestFullListView.mAdapter = null;
        }
        nestFullListView.setAdapter(new DeliveryInnerUseTypeListAdapter_V5(mContext,
                                                                           item.getSubItems(),
                                                                           nestFullListView,
                                                                           allReturnProductMap,
                                                                           getGroup(groupPosition),
                                                                           mListener));

        // Deletion waits for a confirm dialog. The positive button uses
        // OnNoRepeatDialogClickListener, and the listener is null-checked before deleteProduct is
        // called.
        convertView.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle(item.getSKUName())
                        .setMessage(R.string.label_info_DeleteEnsure).setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if(mListener != null)
                                mListener.deleteProduct(item);
                            }
                        }).show();
            }
        });
        //region 生产日期
        if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductionDate())) {
            // A blank production date is filled with today's date from VSfaInnerClock in
            // yyyy-MM-dd format and written back to the item. Rendering a row therefore changes
            // the data, even when the date row is hidden.
            item.setProductionDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()));
        }
        final TextView tvProductionDate = (TextView) convertView.findViewById(R.id.tvProductionDate);
        tvProductionDate.setText(item.getProductionDate());
        View viewProductionDate = convertView.findViewById(R.id.viewProductionDate);
        viewProductionDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A changed date is written to both the item and the captured text view. An
                // unchanged date does nothing.
                DateTimePickerDialog dateTimePicker = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        LogEx.i(TAG, "生产日期", "oldValue=", oldValue, "newValue=", newValue);
                        item.setProductionDate(newValue);
                        tvProductionDate.setText(newValue);
                    }

                    @Override
                    public void onValueNoChanged(String oldValue) {
                    }
                });
                // Opens on the item's date, or on today if it is empty.
                dateTimePicker.setCurrentValue(TextUtils.isEmpty(item.getProductionDate()) ? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()) : item.getProductionDate());
                dateTimePicker.setPickerType(DateTimePicker.PickerType.Date);
                dateTimePicker.show();
                // The button styles are applied after show().
                dateTimePicker.setCancelBackground(R.drawable.btn_stroke_red, mContext.getResources().getColor(R.color.text_color_light_red));
                dateTimePicker.setConfirmBackground(R.drawable.bg_vehicle_loading_print, mContext.getResources().getColor(R.color.text_color_white));
            }
        });
        // The date row is shown only when the lessee setting enables printing the production date.
        viewProductionDate.setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        //endregion
    }

    @Override
    public boolean hasStableIds() {
        // Returns false, so the list does not keep row state by id across data changes.
        return false;
    }

    @Override
    public void getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent, final MS166_DeliveryNoteEntity item) {
        View layoutMore = convertView.findViewById(R.id.layoutMore);
        View remarkLayout = convertView.findViewById(R.id.layoutRemark);
        TextView txvTitle = (TextView) convertView.findViewById(R.id.txvLabel);
        txvTitle.setText(TextUtils.getString(R.string.z2033));
        convertView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);

        ImageView cursor = (ImageView) convertView.findViewById(R.id.ivGroupIcon);
        // When expanded, the arrow points up and the extra-info and remark areas are shown. The
        // title label is set visible and then hidden, so it ends up GONE in both branches.
        if (isExpanded) {
            cursor.setImageResource(R.drawable.ic_expand_up);
            layoutMore.setVisibility(View.VISIBLE);
            remarkLayout.setVisibility(View.VISIBLE);

            txvTitle.setVisibility(View.VISIBLE);
            txvTitle.setVisibility(View.GONE);
        } else {
            cursor.setImageResource(R.drawable.ic_expand_down);
            layoutMore.setVisibility(View.GONE);
            remarkLayout.setVisibility(View.GONE);
            txvTitle.setVisibility(View.GONE);

        }
        TextView txvCode = (TextView) convertView.findViewById(R.id.tvOrderNumber);
        txvCode.setText(mContext.getString(R.string.label_delivery_number, item.getDeliveryNumber()));
        Button singleBack = (Button) convertView.findViewById(R.id.btnSingleBack);
        // A note that is not single-backed gets one of two labels: the S243 status name for code
        // "06" when reject-only delivery mode is on, or a fixed string otherwise. A single-backed
        // note gets a cancel label with its status name.
        if (!item.isSingleBack()) {
            String statusName = CM01_LesseeCM.isEnableDeliveryOnlyRejectMode() ? S243.getOrderStatusName("06") : mContext.getString(R.string.info_RetiredSingleNotDistribution);
            singleBack.setText(statusName);
        } else {
            singleBack.setText(mContext.getString(R.string.label_cancel_singleback,item.getStatusName()));
        }
        singleBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the delete action, the listener is called here without a null check.
                mListener.onSingleBack(item);
            }
        });
        TextView txvOrderAmount = (TextView) convertView.findViewById(R.id.tvDeliveryMoney);
        txvOrderAmount.setText(mContext.getString(R.string.label_delivery_money, NumberUtils.getPrice(item.getTotalSum())));

        Button deliveryAll = (Button) convertView.findViewById(R.id.btnDeliveryAll);
        // Deliver-all is hidden once the note is single-backed.
        deliveryAll.setVisibility(item.isSingleBack() ? View.GONE : View.VISIBLE);
        deliveryAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mListener.onOnlyDeliveryAll(item);
            }
        });
        String remark = item.getRemark();

        TextView txvRemark = (TextView) convertView.findViewById(R.id.txvRemark);
        // A blank remark hides the remark area even when the group is expanded. A non-blank remark
        // shows the text, and the area's visibility then follows the expansion state set above.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(remark)) {
            remarkLayout.setVisibility(View.GONE);
            txvRemark.setVisibility(View.GONE);
        } else {
            txvRemark.setVisibility(View.VISIBLE);
            txvRemark.setText(mContext.getString(R.string.label_remark) + item.getRemark());
        }
    }

    /**
     * Tests one child. Out-of-range indexes such as -1 or size() return false, so callers can step
     * past either end. A match is a substring of the SKU name, a HanziToPinyinUtils match on the
     * name, or the keyword found in the unit barcode list. On a hit it saves the group and child
     * as the new cursor, scrolls to the child's flat position and shows a toast.
     */
    private boolean quicklyLocate(ExpandableListView mListView, String keyword,int matchGroupPosition, List<OrderDetailProductEntity_MPU> listItems,
                                     int matchChildPosition) {
        if (matchChildPosition >= 0 && matchChildPosition < listItems.size() ) {
            OrderDetailProductEntity_MPU data = listItems.get(matchChildPosition);
            if (data != null && !TextUtils.isEmptyOrOnlyWhiteSpace(data.getSKUName())) {
                String skuName = data.getSKUName();
                if (skuName.contains(keyword)
                        || HanziToPinyinUtils.matchKeyWord2PinYin(skuName, keyword, 7)
                        || data.getUnitBarCodeList().contains(keyword)) {
                    this.mLastMatchGroupPosition = matchGroupPosition;
                    this.mLastMatchChildPosition = matchChildPosition;
                    mListView.smoothScrollToPosition(mListView.getFlatListPosition(
                            ExpandableListView.getPackedPositionForChild(matchGroupPosition, matchChildPosition)));
                    ToastEx.show(Html.fromHtml(TextUtils.getString(R.string.info_finded, skuName)));
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings({ "deprecation"})
    void quicklyLocate(ExpandableListView mListView, final String keyword, int direction) {
        // A keyword that differs from the last one resets the cursor to group 0, child -1. The
        // keyword is saved even if it is blank.
        if (!TextUtils.valueOfNoNull(mLastSearchText).equals(keyword)) {
            mLastSearchText = keyword;
            mLastMatchGroupPosition = 0;
            mLastMatchChildPosition = -1;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(keyword)) {
            return;
        }
        if (getOriginaItems() == null || getOriginaItems().size() == 0) {
            ToastEx.show(TextUtils.getString(R.string.info_UnableFindMatch, keyword));
            return;
        }
        try {
            // Direction 0 moves down and 1 moves up; any other value leaves the index as is and
            // takes the upward branch. For example, with a last match at group 1, child 2, a
            // downward call starts at group 1, child 3 and an upward call at group 1, child 1.
            int childPosition = mLastMatchChildPosition;
                if (direction == 0) {//往下找
                    childPosition++;
                } else if (direction == 1)  {//往上找
                    childPosition--;
                }
                // A group's index is its place in the key iteration order of the source map. This
                // order must match the list's group positions for the scroll to land on the right
                // row.
                MS166_DeliveryNoteEntity[] groupKeys = getOriginaItems().keySet().toArray(new MS166_DeliveryNoteEntity[0]);
                if(direction == 0) {//往下找
                    for (int groupPosition = mLastMatchGroupPosition, groupCount = groupKeys.length;
                         groupPosition < groupCount; groupPosition++) {
                        //region 查找组内
                        if (!mListView.isGroupExpanded(groupPosition)) continue;
                        if (groupPosition != mLastMatchGroupPosition) childPosition = 0;
                        MS166_DeliveryNoteEntity group = groupKeys[groupPosition];
                        List<OrderDetailProductEntity_MPU> listItems = getOriginaItems().get(group);
                        for (int childrenCount = listItems.size(); childPosition < childrenCount; childPosition++) {
                            if (quicklyLocate(mListView, keyword, groupPosition, listItems, childPosition)) return;
                        }
                        //endregion
                    }
                } else {//往上找
                    for (int groupPosition = mLastMatchGroupPosition;
                         groupPosition >= 0; groupPosition--) {
                        //region 查找组内
                        if (!mListView.isGroupExpanded(groupPosition)) continue;
                        MS166_DeliveryNoteEntity group = groupKeys[groupPosition];
                        List<OrderDetailProductEntity_MPU> listItems = getOriginaItems().get(group);
                        // Going up, each earlier group is searched from its last child.
                        if (groupPosition != mLastMatchGroupPosition) childPosition = listItems.size() - 1;
                        for (; childPosition >= 0; childPosition--) {
                            if (quicklyLocate(mListView, keyword, groupPosition, listItems, childPosition)) return;
                        }
                        //endregion
                    }
                }

            // Reached only when no match was found. The cursor is left as it was, so the next call
            // searches from the same place again, without wrapping around.
            ToastEx.show(TextUtils.getString(R.string.info_UnableFindMatch, keyword));
        } catch (Exception ex) {
            ToastEx.makeTextAndShowLong("快速定位出现未知异常\n" + ex.getMessage());
            LogEx.e("DeliveryOrderAdapter", "快速定位出现未知异常", ex);
        }
    }

    /**
     * Callbacks this adapter uses: deliver-all and single-back from the group buttons, and
     * deleteProduct from the confirmed delete on a product row.
     */
    public interface IDeliveryClickListener {
        void onOnlyDeliveryAll(MS166_DeliveryNoteEntity item);

        void onSingleBack(MS166_DeliveryNoteEntity item);
        void deleteProduct(OrderDetailProductEntity_MPU item);
        void totalOrderAmount();
    }



}
