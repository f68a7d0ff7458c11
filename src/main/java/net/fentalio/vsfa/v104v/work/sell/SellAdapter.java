/*
 * Drives a three-level expandable list for a vehicle sell screen: group rows, product rows under
 * each group, and use-type detail rows under each product where the user edits prices, counts and
 * remarks. convert sends each row to a binder by view type. Group and product rows expand and
 * collapse through the base adapter. Detail edits are written straight into the bound entity
 * objects. Count changes are checked against the shared StockOperationPresentation singleton and
 * reserved in it, and deletions return stock to it through InventoryDataRecovery. The adapter's
 * own refresh helpers post to a Handler so rebinding waits until the current callback ends, and
 * subclasses react to group expansion and product deletion through two abstract hooks.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

/**
 * Abstract because the screen must supply onGroupExpanded and onOrderDetailProductDeleted. Every
 * item is a MultiItemEntity, and the casts in the binders assume groups are SellGroupEntity,
 * products are OrderDetailProductEntity and details are OrderUseTypeDetailProduct.
 */
@SuppressWarnings("all")
public abstract class SellAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * View-type codes registered in the constructor; an entity's item type must equal one of these
     * for convert to bind it with the matching layout and binder.
     */
    public static final int TYPE_LEVEL_0 = 0;
    public static final int TYPE_LEVEL_1 = 1;
    public static final int TYPE_USE_TYPE = 2;
    private static final String TAG = "SellAdapter";
    /**
     * Maps use-type key to long display name. LinkedHashMap keeps the order in which CM01_LesseeCM
     * returns the keys, so the popup lists them in that order. It is filled lazily by
     * getUseTypeKeyAndNameMap and never cleared in this class.
     */
    private final Map<String, String> mUseTypeMap = new LinkedHashMap<String, String>();
    private final Activity mActivity;
    /**
     * Set in onAttachedToRecyclerView. notifyDataSetChangedExceptMe only checks it for null, so
     * partial refreshes posted before attachment do nothing.
     */
    private RecyclerView mRecyclerView;

    public SellAdapter(FragmentActivity activity) {
        // Starts with no data list; rows reach the adapter later through the base adapter's data
        // methods.
        super(null);
        mActivity = activity;
        // Each view-type code is paired with its row layout. convert relies on these pairs to know
        // which view ids exist in the holder.
        addItemType(TYPE_LEVEL_0, R.layout.new_work_sell_item_group);
        addItemType(TYPE_LEVEL_1, R.layout.sell_product_item);
        addItemType(TYPE_USE_TYPE, R.layout.vehicle_order_modify_list_usertype_item);
    }

    /**
     * Collapses a group without notifying the adapter, so the caller must refresh the list
     * afterwards.
     */
    public void collapseGroupEntity(SellGroupEntity item){
        // A null child list means there is nothing to collapse and no flag to reset.
        if(item.getSubItems() == null){
            return;
        }
        // With an empty child list there are no child rows to remove, so only the expanded flag is
        // cleared. This keeps the arrow and the next click in step.
        if(item.getSubItems().isEmpty()){
            if(item.isExpanded()){
                item.setExpanded(false);
            }
            return;
        }
        // Looks up the group's row. It is -1 when the item is not in the current data, and then
        // nothing changes.
        int pos = getParentPosition(item);
        if(pos == -1){
            return;
        }
        // The two false arguments turn off animation and the adapter notification.
        collapse(pos, false,false);
    }

    @Override
    protected void convert(final BaseViewHolder holder, final MultiItemEntity multiItemEntity) {
        // View types other than the three registered ones fall through and are left unbound.
        switch (holder.getItemViewType()) {
            case TYPE_LEVEL_0:
                convertGroup(holder, multiItemEntity);
                break;
            case TYPE_LEVEL_1:
                convertProductDetail(holder, multiItemEntity);
                break;
            case TYPE_USE_TYPE:
                convertUseTypeDetail(holder, multiItemEntity);
                break;
        }
    }

    @SuppressWarnings("PointlessBooleanExpression")
    private void convertGroup(final BaseViewHolder holder, MultiItemEntity multiItemEntity) {
        final SellGroupEntity groupEntity = ((SellGroupEntity) multiItemEntity);

        // The arrow is shown only when the group has children. Its icon follows the expanded flag,
        // so each rebind after a toggle updates it.
        holder.setText(R.id.tv_sell_title, groupEntity.getSubTitle());
        holder.setVisible(R.id.iv_groupshow, groupEntity.getSubItems() != null && !groupEntity.getSubItems().isEmpty());
        holder.setImageResource(R.id.iv_groupshow, groupEntity.isExpanded()?R.drawable.ic_expand_up:R.drawable.ic_expand_down);

        // The row's position is read at click time because expanding or collapsing other groups
        // shifts rows after this row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View peekView) {
                int pos = holder.getAdapterPosition();
                if (groupEntity.isExpanded()) {
                    collapse(pos, false,false);
                } else {
                    if (groupEntity.hasSubItem()) {
                        expandAll(pos, false,false);
                    }else{
                        groupEntity.setExpanded(true);
                    }
                    onGroupExpanded(groupEntity);
                }
                // collapse and expandAll were called with notification off, so this posted full
                // refresh is what updates the arrow and the inserted or removed rows.
                notifyDataSetChangedSafety();
            }
        });
    }

    /**
     * 安全的刷新数据
     * 采用handle post的方式延后调用{@link #notifyDataSetChanged()}
     */
    protected void notifyDataSetChangedSafety() {
        // new Handler() binds to the calling thread's Looper, so this helper must run on a thread
        // that has one, here the UI thread. Posting delays notifyDataSetChanged until after the
        // current click or bind returns. RecyclerView throws if it is told of changes while it is
        // laying out or scrolling.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Binds a product row. The first line fetches its parent group, which decides between the sell
     * layout (suggested prices, editable use types, promotion) and the owed-goods layout (planned
     * counts).
     */
    private void convertProductDetail(final BaseViewHolder holder, final MultiItemEntity multiItemEntity) {
        SellGroupEntity groupEntity = (SellGroupEntity) getItem(getParentPosition(multiItemEntity));
        final OrderDetailProductEntity orderDetailProductEntity = ((OrderDetailProductEntity) multiItemEntity);
        final SellGroupEntity final_groupEntity = groupEntity;
        final int adapterPosition = holder.getAdapterPosition();
        // The upper divider is hidden on the first product under its group. Example: a group at
        // row 3 puts its first product at row 4 = 3 + 1, so that row has no top line.
        holder.setVisible(R.id.upline, !(adapterPosition == getParentPosition(multiItemEntity) + 1));

        // Shows the product's stock status.
        StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvProductStatus), orderDetailProductEntity.getStockSatus());
        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(orderDetailProductEntity.getProductName()));

        // The promotion label opens a dialog with the product name as title and the promotion text
        // (empty when null) as message.
        holder.setOnClickListener(R.id.tvProductPromotion, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageUtils.showOkMessageBox(mContext, orderDetailProductEntity.getProductName(), TextUtils.valueOfNoNull(orderDetailProductEntity.getPromotionContent()));
            }
        });

        // The promotion label is shown only in the sell group and only when the promotion text is
        // not blank.
        if (SellGroupEntity.GROUP_TAG_SELL.equals(final_groupEntity.getSubTitle()) &&
                !TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getPromotionContent())) {
            holder.setVisible(R.id.tvProductPromotion, true);
        } else {
            holder.setVisible(R.id.tvProductPromotion, false);
        }

        // The sell group shows suggested big and small unit prices with a currency-per-unit label.
        // Any other group shows the planned (owed) big and small counts with plain unit names, so
        // the same TextViews carry different meanings by group.
        if (SellGroupEntity.GROUP_TAG_SELL.equals(final_groupEntity.getSubTitle())) {
                holder.setText(R.id.txvBigSellPriceInfo, R.string.label_text_SuggestionPrice);

            holder.setText(R.id.tvBigStandardPrice, NumberUtils.getPrice(TextUtils.valueOfNoNull(orderDetailProductEntity.getBigStandardPrice())));
            holder.setText(R.id.tvBigUnitPrice, mActivity.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(orderDetailProductEntity.getBigUnit()));

                holder.setText(R.id.txvSellPriceInfo, R.string.label_text_SuggestionPrice);

            holder.setText(R.id.tvSmallStandardPrice, NumberUtils.getPrice(TextUtils.valueOfNoNull(orderDetailProductEntity.getStandardPrice())));
            holder.setText(R.id.tvSmallUnitPrice, mActivity.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(orderDetailProductEntity.getUnit()));
        } else {
                holder.setText(R.id.txvBigSellPriceInfo, R.string.label_text_OweGoods);
            holder.setText(R.id.tvBigStandardPrice, NumberUtils.getInt(orderDetailProductEntity.getPlanBigCount()));
            holder.setText(R.id.tvBigUnitPrice, TextUtils.valueOfNoNull(orderDetailProductEntity.getBigUnit()));

                holder.setText(R.id.txvSellPriceInfo, R.string.label_text_OweGoods);
            holder.setText(R.id.tvSmallStandardPrice, NumberUtils.getInt(orderDetailProductEntity.getPlanCount()));
            holder.setText(R.id.tvSmallUnitPrice, TextUtils.valueOfNoNull(orderDetailProductEntity.getUnit()));
        }

        // The big-unit stock block is shown only when the product has a big product ID.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getBigProductID())) {
            holder.setVisible(R.id.llBig, false);
        } else {
            holder.setVisible(R.id.llBig, true);
            // Reads the stock entry keyed by product ID and stock status. A missing entry shows 0
            // instead of failing.
            StockProductEntity stockProductEntity_BigProduct = StockOperationPresentation.getInstance().getStockProduct(orderDetailProductEntity.getProductID(), orderDetailProductEntity.getStockSatus());
            holder.setText(R.id.tvBigCount, NumberUtils.getInt(stockProductEntity_BigProduct == null ? (Object) 0 : stockProductEntity_BigProduct.getBigProductCount()));
            holder.setText(R.id.tvBigUnit, orderDetailProductEntity.getBigUnit());
        }

        // Same lookup for the small-unit stock count, with the same fallback to 0 when no entry
        // exists.
        StockProductEntity stockProductEntity = StockOperationPresentation.getInstance().getStockProduct(orderDetailProductEntity.getProductID(), orderDetailProductEntity.getStockSatus());
        holder.setText(R.id.tvSmallCount, NumberUtils.getInt(stockProductEntity == null ? (Object) 0 : stockProductEntity.getProductCount()));

        holder.setText(R.id.tvSmallUnit, orderDetailProductEntity.getUnit());

        // The delete icon passes the group and product captured at bind time to the confirmation
        // flow.
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                convertProductDetail_onDeleteClick(final_groupEntity, orderDetailProductEntity);
            }
        });

        ImageView ivModify = (ImageView) holder.getView(R.id.ivModify);
        // Use types can be changed only in the sell group. INVISIBLE instead of GONE keeps the
        // icon's space, so rows in other groups keep the same layout.
        ivModify.setVisibility(SellGroupEntity.GROUP_TAG_SELL.equals(final_groupEntity.getSubTitle()) ? View.VISIBLE : View.INVISIBLE);
        // Opens a checkbox popup of all configured use types. Types the product already has are
        // pre-checked by getHadUseTypeList.
        ivModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //使用类型 dialog
                new VehicleOrderUseTypePopupWindow(view, mActivity, getHadUseTypeList(orderDetailProductEntity)).
                        setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                            @Override
                            public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                                // Each checkbox carries its use-type key as its tag, as set up by
                                // the popup from the UseTypeEntity list.
                                String key = (String) buttonView.getTag();
                                if (isChecked) {
                                    // A checked type creates a new detail row, named from the key
                                    // map, and inserts it at index 0 so it comes first among the
                                    // product's children.
                                    OrderUseTypeDetailProduct useTypeDetailProduct = OrderUseTypeDetailProduct.newInstance(key, getUseTypeKeyAndNameMap().get(key), orderDetailProductEntity);
                                    orderDetailProductEntity.addSubItem(0, useTypeDetailProduct);
                                    if (orderDetailProductEntity.isExpanded()) {
                                        // Uses the row's position now, not the one captured
                                        // when it was bound.
                                        int curPos = holder.getAdapterPosition();
                                        // Collapsing and then expanding at the current position
                                        // removes and reinserts the child rows, so the new detail
                                        // appears. A collapsed product shows it on its next
                                        // expand.
                                        collapse(curPos, false,false);
                                        expandAll(curPos, false,false);
                                    }
                                    notifyDataSetChangedSafety();
                                } else {
                                    // An unchecked type removes the matching detail and returns
                                    // its counts to stock.
                                    deleteUseTypeDetail(orderDetailProductEntity, key);
                                }
                            }

                        });
            }
        });

        // A blank production date is set to today in yyyy-MM-dd during binding. Any product that
        // has been shown therefore has a date stored, even when the date view is hidden.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getProductionDate())){
            orderDetailProductEntity.setProductionDate(
                    DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar())
            );
        }
        // The separator and the date picker row are shown only when the lessee configuration
        // prints production dates.
        holder.getView(R.id.items_separator_line).setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        holder.getView(R.id.viewProductionDate).setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        holder.setText(R.id.tvProductionDate, orderDetailProductEntity.getProductionDate());
        holder.setOnClickListener(R.id.viewProductionDate, new View.OnClickListener() {
            @Override
            public void onClick(View peekView) {
                // Picks a date only. A change writes the entity and updates this row's text
                // directly, without an adapter refresh.
                DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        orderDetailProductEntity.setProductionDate(newValue);
                        holder.setText(R.id.tvProductionDate, orderDetailProductEntity.getProductionDate());
                    }

                    @Override
                    public void onValueNoChanged(String value) {
                    }
                });
                dialog.setCurrentValue(TextUtils.isEmpty(orderDetailProductEntity.getProductionDate()) ? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()) : orderDetailProductEntity.getProductionDate());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red, mContext.getResources().getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, mContext.getResources().getColor(R.color.text_color_white));
            }
        });

        // A tap on the product row shows or hides its use-type details. The last argument true
        // lets the base adapter notify by itself here, unlike the group toggle, which posts a full
        // refresh.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View peekView) {
                int pos = holder.getAdapterPosition();
                if (orderDetailProductEntity.isExpanded()) {
                    // Position is read at click time for the same reason as in the group click
                    // handler.
                    collapse(pos, false,true);
                } else {
                    expandAll(pos, false,true);
                }
            }
        });
    }

    /**
     * Called after a group is expanded, or only flagged as expanded when it has no children, and
     * before the posted refresh runs.
     */
    protected abstract void onGroupExpanded(SellGroupEntity groupEntity);

    /**
     * Called after the product and its detail rows have left the adapter data and the group's
     * child list, and before the posted refresh runs.
     */
    protected abstract void onOrderDetailProductDeleted(OrderDetailProductEntity productEntity);

    private void convertProductDetail_onDeleteClick(final SellGroupEntity final_groupEntity, final OrderDetailProductEntity orderDetailProductEntity) {
        // Owed-goods products are not removed: their single detail's counts are returned to stock
        // and set to zero. Products in other groups are removed with all their details.
        if (SellGroupEntity.GROUP_TAG_OWE.equals(final_groupEntity.getSubTitle())) {
                List<OrderUseTypeDetailProduct> useTypeDetails = orderDetailProductEntity.getSubItems();
                // An owed-goods product is expected to have exactly one detail. Any other size is
                // logged and the tap does nothing.
                if (useTypeDetails == null || useTypeDetails.size() != 1) {
                    LogEx.e(TAG, "欠货组点击删除按钮时,理论上不会出现找不到UseTypeDetail的情况! size", useTypeDetails == null ? "[null]" : useTypeDetails.size());
                    return;
                }
                final OrderUseTypeDetailProduct useTypeDetail = useTypeDetails.get(0);
                // Blank or unparseable counts read as 0. When both counts are 0 there is nothing
                // to return, so a toast replaces the dialog.
                if (Utils.obj2int(useTypeDetail.getProductCount(), 0) == 0 &&
                        Utils.obj2int(useTypeDetail.getBigProductCount(), 0) == 0) {
                    ToastEx.show(mActivity.getString(R.string.label_NotReallyReturnCount));
                    return;
                }
                // The confirmation message puts the product name in parentheses between two
                // localized strings.
                new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation).
                        setMessage(String.format("%s ( %s ) %s",
                                mActivity.getString(R.string.label_IsDeleteGoodsMsg),
                                orderDetailProductEntity.getProductName(),
                                mActivity.getString(R.string.label_AlsoGoodCount)))
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Returns the detail's big and small counts to stock with the
                                // first flag true, the owed-goods case. The delete path for other
                                // groups passes false.
                                StockOperationPresentation.getInstance().InventoryDataRecovery(true, orderDetailProductEntity.getProductID(), orderDetailProductEntity.getStockSatus(), Utils.obj2int(useTypeDetail.getBigProductCount(), 0), Utils.obj2int(useTypeDetail.getProductCount(), 0));
                                // Counts are zeroed rather than removing the row, so the owed
                                // product stays listed and a second tap hits the zero-count toast.
                                useTypeDetail.setProductCount("0");
                                useTypeDetail.setBigProductCount("0");
                                notifyDataSetChangedSafety();
                            }
                        }).show();

            }else {
                // The OnNoRepeatDialogClickListener wrapper is used on each confirmation in this
                // class, so its callback is written as onClickEx.
                new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation).
                        setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                List<OrderUseTypeDetailProduct> useTypeDetails = orderDetailProductEntity.getSubItems();
                                if (useTypeDetails != null && !useTypeDetails.isEmpty()) {
                                    // Detail rows leave the flat data before the loop, but the
                                    // product's own child list still holds them, so the loop can
                                    // still read each detail's counts for the stock return.
                                    getData().removeAll(useTypeDetails);
                                    for (OrderUseTypeDetailProduct useTypeDetail : useTypeDetails) {
                                        StockOperationPresentation.getInstance().InventoryDataRecovery(false, orderDetailProductEntity.getProductID(), orderDetailProductEntity.getStockSatus(), Utils.obj2int(useTypeDetail.getBigProductCount(), 0), Utils.obj2int(useTypeDetail.getProductCount(), 0));
                                    }
                                }
                                // The product is removed from both the flat row list and its
                                // group's children. Leaving either in place would show the row
                                // again on the next rebuild or refresh.
                                getData().remove(orderDetailProductEntity);
                                final_groupEntity.removeSubItem(orderDetailProductEntity);
                                onOrderDetailProductDeleted(orderDetailProductEntity);
                                notifyDataSetChangedSafety();
                            }
                        }).show();
            }
    }

    /**
     * Binds a use-type detail row. Two parent lookups find its product and then that product's
     * group. The casts assume the detail sits under a product, which sits under a group.
     */
    private void convertUseTypeDetail(final BaseViewHolder holder, final MultiItemEntity multiItemEntity) {
        final OrderUseTypeDetailProduct useTypeDetailProduct = ((OrderUseTypeDetailProduct) multiItemEntity);
        final OrderDetailProductEntity orderDetailProductEntity = (OrderDetailProductEntity) getItem(getParentPosition(multiItemEntity));
        final SellGroupEntity groupEntity = (SellGroupEntity) getItem(getParentPosition(orderDetailProductEntity));

        // The top divider is hidden on the first detail directly under its product, the same rule
        // as the product row's upline.
        holder.setVisible(R.id.topLine, !(holder.getAdapterPosition() == getParentPosition(multiItemEntity) + 1));

        TextView tvUseType = (TextView) holder.getView(R.id.tvUseType);
        // C042 sets the label's text and look from the use-type key.
        C042.setTextViewStyleByUseTypeKey(mContext, tvUseType, useTypeDetailProduct.getUseTypeKey());
        // The old click listener is cleared first because holders are recycled. Without this, a
        // view last bound to a sell-group detail would keep its delete action in another group.
        tvUseType.setOnClickListener(null);
        // Only sell-group details can be deleted by tapping the use-type label, after a
        // confirmation dialog.
        if(SellGroupEntity.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
            tvUseType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation).
                            setMessage(R.string.label_info_DeleteEnsure).setNegativeButton
                            (R.string.label_cancel, null).setPositiveButton(R.string
                            .label_ok, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            deleteUseTypeDetail(orderDetailProductEntity, useTypeDetailProduct.getUseTypeKey());
                        }
                    }).show();
                }
            });
        }

        PriceEditView etBigPrice = (PriceEditView) holder.getView(R.id.edt_big_price);
        PriceEditView etSmallPrice = (PriceEditView) holder.getView(R.id.edt_small_price);
        // Both price editors are editable only when the detail has a valid price and is not a gift
        // type. The same check also gates the price limits further below.
        if (useTypeDetailProduct.isHadValidPriceAndNotGiftType()) {
            etBigPrice.setEnabled(true);
            etSmallPrice.setEnabled(true);
        } else {
            etBigPrice.setEnabled(false);
            etSmallPrice.setEnabled(false);
        }

        // The big-unit price and count controls appear only when the detail has a big product ID.
        // Otherwise they are hidden and their listeners are not rebound.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(useTypeDetailProduct.getBigProductID())) {
            holder.setVisible(R.id.llBigprice, false);
            holder.setVisible(R.id.llbigcount, false);
        } else {
            holder.setVisible(R.id.llBigprice, true);
            holder.setVisible(R.id.llbigcount, true);
            convertUseTypeDetail_Big(holder, groupEntity, orderDetailProductEntity, useTypeDetailProduct, etBigPrice, (EditTextEx2) holder.getView(R.id.edt_big_count));
        }

        // The same rule for the small-unit controls, keyed on the detail's product ID.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(useTypeDetailProduct.getProductID())) {
            holder.setVisible(R.id.llsmallprice, false);
            holder.setVisible(R.id.llsmallcount, false);
        } else {
            holder.setVisible(R.id.llsmallprice, true);
            holder.setVisible(R.id.llsmallcount, true);
            convertUseTypeDetail_Small(holder, groupEntity, orderDetailProductEntity, useTypeDetailProduct, etSmallPrice, (EditTextEx2) holder.getView(R.id.edt_small_count));
        }

        final TextView etRemark = (TextView) holder.getView(R.id.etRemark);

        // The view tag holds the watcher added in the last binding of this recycled view. It is
        // removed before setText, so the old watcher cannot copy this detail's remark into the
        // previously bound detail.
        final TextWatcher tempTextWatchHolder = (TextWatcher) etRemark.getTag();
        if (tempTextWatchHolder != null) {
            etRemark.removeTextChangedListener(tempTextWatchHolder);
        }
        // The text is set while no watcher is attached, so loading the stored remark does not
        // write it back.
        etRemark.setText(useTypeDetailProduct.getRemark());
        // Each keystroke copies the whole remark text into the detail. No refresh is needed
        // because no other row shows the remark.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                useTypeDetailProduct.setRemark(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // The watcher is stored in the tag so the next binding of this view can find and remove
        // it.
        etRemark.setTag(textWatcher);
        etRemark.addTextChangedListener(textWatcher);
    }

    /**
     * Binds the big-unit price editor and count stepper for one detail. Edits are written back to
     * the detail, and counts are checked against stock by the text watcher.
     */
    private void convertUseTypeDetail_Big(final BaseViewHolder holder
            , final SellGroupEntity groupEntity, final OrderDetailProductEntity orderDetailProductEntity
            , final OrderUseTypeDetailProduct useTypeDetailProduct, PriceEditView etBigPrice, final EditTextEx2 edtBigProductCount) {
        // Label is the big unit name followed by a colon. For example, a unit named box shows
        // box:.
        holder.setText(R.id.tv_big_unit, String.format("%s:", TextUtils.valueOfNoNull(useTypeDetailProduct.getBigProductUnit())));

        // Price limits apply only when all three conditions in
        // convertUseTypeDetail_isEnableBigPriceLimits hold. Blank maximum or minimum prices become
        // 0.0.
        etBigPrice.setEnablePriceLimit(convertUseTypeDetail_isEnableBigPriceLimits(orderDetailProductEntity, useTypeDetailProduct));
        etBigPrice.setProductName(orderDetailProductEntity.getProductName());
        etBigPrice.setMaxPrice(Utils.obj2double(orderDetailProductEntity.getBigMaxPrice(), 0.0));
        etBigPrice.setMinPrice(Utils.obj2double(orderDetailProductEntity.getBigMinPrice(), 0.0));

        // The stored price is shown through the no-notify setter, so binding does not fire
        // onPriceChanged and trigger another refresh.
        etBigPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(useTypeDetailProduct.getBigProductPrice())));
        // getLastPrice returns the price currently stored on the detail. onPriceChanged stores the
        // new price formatted by NumberUtils.getPrice.
        etBigPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public double getLastPrice() {
                return Utils.obj2double(useTypeDetailProduct.getBigProductPrice());
            }

            @Override
            public void onPriceChanged(double price) {
                // Only the other rows are refreshed, so the row being edited keeps its focus and
                // cursor.
                useTypeDetailProduct.setBigProductPrice(NumberUtils.getPrice(price));
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        });

        // The keyboard is hidden and focus cleared before stepping. Then setText fires the count
        // watcher, which checks the new value and stores it.
        holder.setOnClickListener(R.id.btn_big_count_minus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                int bigCount = Utils.obj2int(edtBigProductCount, 0);

                // The count steps down only while above 0, so it never goes negative. For example,
                // 3 becomes 2, and 0 stays 0.
                if (bigCount > 0) {
                    --bigCount;
                    edtBigProductCount.setText(String.valueOf(bigCount));
                    edtBigProductCount.setSelection(edtBigProductCount.getText().toString().length());
                }
            }
        });

        // Clear, then set, then add: the watcher is created fresh for this binding, so it captures
        // this holder's detail and not one from an earlier binding.
        edtBigProductCount.clearAllTextChangedListener();/*清空TextWatcher,防止setText方法回调其他事件*/
        edtBigProductCount.setText(NumberUtils.getInt(useTypeDetailProduct.getBigProductCount()));
        edtBigProductCount.addTextChangedListener(convertUseTypeDetail_getBigCountTextWatcher(holder, groupEntity, useTypeDetailProduct, edtBigProductCount));/*还原TextWatcher*/

        // When the field loses focus, a value of 0 or unparseable text is blanked. The watcher
        // reads the blank as 0, so the stored count stays 0.
        edtBigProductCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == false && Utils.obj2int(edtBigProductCount.getText().toString().trim(), 0) == 0) {
                    edtBigProductCount.setText("");
                }
            }
        });

        // The plus button has no upper bound of its own. The watcher enforces the plan limit for
        // owed goods and the stock limit in every group.
        holder.setOnClickListener(R.id.btn_big_count_plus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                int bigCount = Utils.obj2int(edtBigProductCount, 0);
                edtBigProductCount.setText(String.valueOf(bigCount + 1));
                edtBigProductCount.setSelection(edtBigProductCount.getText().toString().length());
            }
        });
    }

    /**
     * Small-unit twin of the big-unit binding. It uses the product's small minimum and maximum
     * prices and the detail's small price and count fields.
     */
    private void convertUseTypeDetail_Small(final BaseViewHolder holder
            , final SellGroupEntity groupEntity, final OrderDetailProductEntity orderDetailProductEntity
            , final OrderUseTypeDetailProduct useTypeDetailProduct, PriceEditView etSmallPrice, final EditTextEx2 edtSmallProductCount) {
        holder.setText(R.id.tv_small_unit, String.format("%s:", TextUtils.valueOfNoNull(useTypeDetailProduct.getProductUnit())));

        // Small-unit limits use the product's small-price flag. The other two conditions are the
        // same as for the big unit.
        etSmallPrice.setEnablePriceLimit(convertUseTypeDetail_isEnableSmallPriceLimits(orderDetailProductEntity, useTypeDetailProduct));
        etSmallPrice.setProductName(orderDetailProductEntity.getProductName());
        etSmallPrice.setMaxPrice(Utils.obj2double(orderDetailProductEntity.getMaxPrice(), 0.0));
        etSmallPrice.setMinPrice(Utils.obj2double(orderDetailProductEntity.getMinPrice(), 0.0));

        // The same no-notify load and write-back as the big price, applied to the small price.
        etSmallPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(useTypeDetailProduct.getProductPrice())));
        etSmallPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public double getLastPrice() {
                return Utils.obj2double(useTypeDetailProduct.getProductPrice());
            }

            @Override
            public void onPriceChanged(double price) {
                useTypeDetailProduct.setProductPrice(NumberUtils.getPrice(price));
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        });

        // Steps the small count down while it is above 0, so it never goes below zero. The change
        // then goes through the same watcher checks.
        holder.setOnClickListener(R.id.btn_small_count_minus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                int smallCount = Utils.obj2int(edtSmallProductCount, 0);

                if (smallCount > 0) {
                    --smallCount;
                    edtSmallProductCount.setText(String.valueOf(smallCount));
                    edtSmallProductCount.setSelection(edtSmallProductCount.getText().toString().length());
                }
            }
        });

        // Same clear, set, add order as the big field, so loading the stored count does not
        // trigger a stock check.
        edtSmallProductCount.clearAllTextChangedListener();/*清空TextWatcher,防止setText方法回调其他事件*/
        edtSmallProductCount.setText(NumberUtils.getInt(useTypeDetailProduct.getProductCount()));
        edtSmallProductCount.addTextChangedListener(convertUseTypeDetail_getSmallCountTextWatcher(holder, groupEntity, useTypeDetailProduct, edtSmallProductCount));/*还原TextWatcher*/

        // Blanks a zero small count when focus leaves, just as the big field does.
        edtSmallProductCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == false && Utils.obj2int(edtSmallProductCount.getText().toString().trim(), 0) == 0) {
                    edtSmallProductCount.setText("");
                }
            }
        });

        // Steps the small count up by one. Limits are left to the small count watcher.
        holder.setOnClickListener(R.id.btn_small_count_plus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                int smallCount = Utils.obj2int(edtSmallProductCount, 0);
                edtSmallProductCount.setText(String.valueOf(smallCount + 1));
                edtSmallProductCount.setSelection(edtSmallProductCount.getText().toString().length());
            }
        });
    }

    /**
     * Builds the watcher for the big count field. Only afterTextChanged acts. It validates each
     * edit against the plan or stock and either stores it or puts back the stored value.
     */
    @NonNull
    private TextWatcher convertUseTypeDetail_getBigCountTextWatcher(final BaseViewHolder holder
            , final SellGroupEntity groupEntity
            , final OrderUseTypeDetailProduct useTypeDetailProduct, final EditTextEx2 edtBigProductCount) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or non-numeric text counts as 0.
                int bigCount = Utils.obj2int(s.toString(), 0);
                // Sell-group details check stock only. Owed-goods details must first stay within
                // their planned big count.
                if (SellGroupEntity.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
                    checkProductStock(useTypeDetailProduct, bigCount);
                } else {
                    int bigPlanCount = Utils.obj2int(useTypeDetailProduct.getBigProductPlanCount(), 0);
                    // The plan allows the count if it is at most the plan. For example, with plan
                    // 5, typing 5 goes on to the stock check, and typing 7 puts back the stored
                    // count and shows the exceed toast.
                    if (bigPlanCount >= bigCount) {
                        checkProductStock(useTypeDetailProduct, bigCount);
                    } else {
                        // Putting back the stored count with the watcher detached means the
                        // setText does not re-enter afterTextChanged. The cursor is then placed at
                        // the end.
                        edtBigProductCount.clearAllTextChangedListener();/*此处若去除,则循环调用*/
                        edtBigProductCount.setText(useTypeDetailProduct.getBigProductCount());
                        edtBigProductCount.setSelection(edtBigProductCount.getText().toString().length());
                        edtBigProductCount.addTextChangedListener(this);/*此处若去除,则循环调用*/

                        ToastEx.show(mActivity.getString(R.string.label_info_ExceedGuantityGoods));
                    }
                }
            }

            // Calls the stock service only when the big count really changed. It passes the old
            // big and small counts and the new big count with the old small count, so a failure
            // leaves both stock and the detail unchanged.
            private void checkProductStock(OrderUseTypeDetailProduct useTypeDetailProduct, int bigCount) {
                int bigProductCountOld = Utils.obj2int(useTypeDetailProduct.getBigProductCount(), 0);
                int productCountOld = Utils.obj2int(useTypeDetailProduct.getProductCount(), 0);
                if (bigProductCountOld != bigCount) {
                    // Example: stored 2 big and 5 small, user types 4, call is (false, id, status,
                    // 2, 5, 4, 5). A false result means stock could not cover the change.
                    if (!StockOperationPresentation.getInstance().changeUseStockProductCount(false, useTypeDetailProduct.getProductID(), useTypeDetailProduct.getStockSatus(), bigProductCountOld, productCountOld, bigCount, productCountOld)) {
                        edtBigProductCount.clearAllTextChangedListener();/*此处若去除,则循环调用*/
                        edtBigProductCount.setText(useTypeDetailProduct.getBigProductCount());
                        edtBigProductCount.setSelection(edtBigProductCount.getText().toString().length());
                        edtBigProductCount.addTextChangedListener(this);/*此处若去除,则循环调用*/

                        ToastEx.show(mActivity.getString(R.string.label_InputOweGoodCountMore));
                        // The other rows are refreshed even when the change is refused, because
                        // they may show stock counts.
                        notifyDataSetChangedExceptMe(holder.getAdapterPosition());
                        return;
                    }
                }
                // Success or an unchanged count stores the parsed value as a string. For example,
                // a blank field stores "0".
                useTypeDetailProduct.setBigProductCount(String.valueOf(bigCount));
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        };
    }

    /**
     * Small-count twin of the big watcher. It uses the planned small count and the stored small
     * count.
     */
    @NonNull
    private TextWatcher convertUseTypeDetail_getSmallCountTextWatcher(final BaseViewHolder holder
            , final SellGroupEntity groupEntity
            , final OrderUseTypeDetailProduct useTypeDetailProduct, final EditTextEx2 edtSmallProductCount) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or non-numeric text reads as 0. Sell-group details go straight to the
                // stock check, and other groups check the plan first.
                int smallCount = Utils.obj2int(s.toString(), 0);
                if (SellGroupEntity.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
                    checkProductStock(useTypeDetailProduct, smallCount);
                } else {
                    // Owed-goods small counts above the planned small count are refused with the
                    // same restore-and-toast steps as the big field.
                    int smallPlanCount = Utils.obj2int(useTypeDetailProduct.getProductPlanCount(), 0);
                    if (smallPlanCount >= smallCount) {
                        checkProductStock(useTypeDetailProduct, smallCount);
                    } else {
                        edtSmallProductCount.clearAllTextChangedListener();/*此处若去除,则循环调用*/
                        edtSmallProductCount.setText(useTypeDetailProduct.getProductCount());
                        edtSmallProductCount.setSelection(edtSmallProductCount.getText().toString().length());
                        edtSmallProductCount.addTextChangedListener(this);/*此处若去除,则循环调用*/

                        ToastEx.show(mActivity.getString(R.string.label_info_ExceedGuantityGoods));
                    }
                }
            }

            // Only a changed small count reaches the stock service. The big count is passed
            // unchanged as both old and new.
            private void checkProductStock(OrderUseTypeDetailProduct useTypeDetailProduct, int smallCount) {
                int bigProductCountOld = Utils.obj2int(useTypeDetailProduct.getBigProductCount(), 0);
                int productCountOld = Utils.obj2int(useTypeDetailProduct.getProductCount(), 0);
                if (productCountOld != smallCount) {
                    // Example: stored 1 big and 3 small, user types 6, call is (false, id, status,
                    // 1, 3, 1, 6). A refusal puts back the stored 3.
                    if (!StockOperationPresentation.getInstance().changeUseStockProductCount(false, useTypeDetailProduct.getProductID(), useTypeDetailProduct.getStockSatus(), bigProductCountOld, productCountOld, bigProductCountOld, smallCount)) {
                        edtSmallProductCount.clearAllTextChangedListener();/*此处若去除,则循环调用*/
                        edtSmallProductCount.setText(useTypeDetailProduct.getProductCount());
                        edtSmallProductCount.setSelection(edtSmallProductCount.getText().toString().length());
                        edtSmallProductCount.addTextChangedListener(this);/*此处若去除,则循环调用*/

                        ToastEx.show(mActivity.getString(R.string.label_InputOweGoodCountMore));
                        notifyDataSetChangedExceptMe(holder.getAdapterPosition());
                        return;
                    }
                }
                // Stores the accepted small count and refreshes every row except this one.
                useTypeDetailProduct.setProductCount(String.valueOf(smallCount));
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        };
    }


    /**
     * Big price limits need all three: a valid non-gift price, the product's big-limit flag, and
     * the detail's own price-control check.
     */
    private boolean convertUseTypeDetail_isEnableBigPriceLimits(OrderDetailProductEntity orderDetailProductEntity, OrderUseTypeDetailProduct useTypeDetailProduct){
        return useTypeDetailProduct.isHadValidPriceAndNotGiftType() && orderDetailProductEntity.isEnableBigPriceLimits() && useTypeDetailProduct.isNotTeJiaAndNeedCtrlPrice();
    }

    /**
     * Identical to the big-unit check except for the product's small-limit flag.
     */
    private boolean convertUseTypeDetail_isEnableSmallPriceLimits(OrderDetailProductEntity orderDetailProductEntity, OrderUseTypeDetailProduct useTypeDetailProduct){
        return useTypeDetailProduct.isHadValidPriceAndNotGiftType() && orderDetailProductEntity.isEnableSmallPriceLimits() && useTypeDetailProduct.isNotTeJiaAndNeedCtrlPrice();
    }

    /**
     * Removes the first detail whose use-type key matches, after returning its counts to stock. A
     * null or empty child list does nothing.
     */
    private void deleteUseTypeDetail(OrderDetailProductEntity orderDetailProductEntity, String useTypeKey) {
        List<OrderUseTypeDetailProduct> useTypeDetailProductList = orderDetailProductEntity.getSubItems();
        if (useTypeDetailProductList == null || useTypeDetailProductList.size() <= 0) {
            return;
        }

        for (OrderUseTypeDetailProduct useTypeDetailProduct_del : useTypeDetailProductList) {
            // android.text.TextUtils.equals accepts nulls, so a detail with a null key matches
            // only a null key.
            if (android.text.TextUtils.equals(useTypeKey, useTypeDetailProduct_del.getUseTypeKey())) {
                StockOperationPresentation.getInstance().InventoryDataRecovery(false, orderDetailProductEntity.getProductID(), orderDetailProductEntity.getStockSatus(), Utils.obj2int(useTypeDetailProduct_del.getBigProductCount(), 0), Utils.obj2int(useTypeDetailProduct_del.getProductCount(), 0));
                orderDetailProductEntity.removeSubItem(useTypeDetailProduct_del);
                // The detail is removed from the product's children and from the flat data, so it
                // does not come back on the next expand or appear in the current list.
                getData().remove(useTypeDetailProduct_del);
                notifyDataSetChangedSafety();
                // Returning right after removal stops the for-each loop before it moves on over
                // the list it just changed, which would throw ConcurrentModificationException.
                // Only one matching detail is removed.
                return;
            }
        }
    }


    /**
     * Builds one popup entry per configured use type, in configuration order. An entry is checked
     * when the product already has a detail with that key. Details whose key is not configured get
     * no entry.
     */
    private List<UseTypeEntity> getHadUseTypeList(OrderDetailProductEntity orderDetailProductEntity) {
        List<String> hadUseTypeKeyList = new ArrayList<String>();
        List<OrderUseTypeDetailProduct> useTypeDetails = orderDetailProductEntity.getSubItems();
        if (useTypeDetails != null && useTypeDetails.size() > 0) {
            for (OrderUseTypeDetailProduct useTypeDetail : useTypeDetails) {
                hadUseTypeKeyList.add(useTypeDetail.getUseTypeKey());
            }
        }

        List<UseTypeEntity> useTypeEntityList = new ArrayList<UseTypeEntity>();

        // The entry's display name and key both come from the cached key-to-name map.
        for (Map.Entry<String, String> entry : getUseTypeKeyAndNameMap().entrySet()) {
            UseTypeEntity useTypeEntity = new UseTypeEntity();
            useTypeEntity.setChecked(hadUseTypeKeyList.contains(entry.getKey()));
            useTypeEntity.setUseType(entry.getValue());
            useTypeEntity.setUseTypeKey(entry.getKey());
            useTypeEntityList.add(useTypeEntity);
        }
        return useTypeEntityList;
    }

    /**
     * Built on first use from the lessee's sell use-type keys. If that list is empty the map stays
     * empty, and it is rebuilt on each call.
     */
    private Map<String, String> getUseTypeKeyAndNameMap() {
        if (mUseTypeMap.isEmpty()) {
            for (String useTypeKey : CM01_LesseeCM.getUseTypeKeyList4Sell()) {
                mUseTypeMap.put(useTypeKey, C042.getUseTypeLongName(useTypeKey));
            }
        }
        return mUseTypeMap;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Stored before the base class's own attach handling runs.
        mRecyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * 仅刷新其他位置,不刷新自身。
     * @param meIndex 自身在items中的索引;如果为-1,则不刷新
     */
    protected void notifyDataSetChangedExceptMe(final int meIndex) {
        // Posted like notifyDataSetChangedSafety, so it never rebinds during the text or price
        // callback that asked for it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A refresh is skipped when the list is not attached or when the holder had no
                // adapter position.
                if (mRecyclerView != null && meIndex != -1) {
                    // Two ranges skip the edited row, so its EditText keeps its focus and
                    // watchers. Example: with 10 items and meIndex 4, the first call covers rows 0
                    // to 3 and the next covers rows 5 to 9.
                    notifyItemRangeChanged(0, meIndex);
                    // The count is getItemCount minus (meIndex + 1). When meIndex is the last row
                    // this is 0, and nothing after it is refreshed.
                    notifyItemRangeChanged(meIndex + 1,getItemCount() - (meIndex + 1));
                }
            }
        });
    }



}
