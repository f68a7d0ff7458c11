/*
 * Binds a multi-level RecyclerView for an all-in-one order screen. Sell or owe group rows sit at
 * the top, product rows sit under them, and use-type rows sit under each product, carrying price,
 * count and remark inputs for up to three units. Product-group row types are bound by the QianHuo
 * helper instead. convert dispatches on view type, and each bind finds the enclosing product and
 * group through getParentPosition and getItem. Edits write straight into ProductUnit and use-type
 * entities. Structural changes update the entity's sub-item list and getData() together, then post
 * a refresh through a Handler. Subclasses supply onGroupExpanded and onOrderDetailProductDeleted.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v128v.dealer_price_rule.DealerPriceRuleManager;

/**
 * Abstract adapter. A concrete subclass decides what happens when a group is opened and after a
 * product row has been removed.
 */
public abstract class OrderAllInOneAdapter_MPU extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * Supplies context-bound strings, the activity, the customer group id used for pricing, and
     * mShowByProductBelongMode. That helper renders part of each product row and regroups products
     * after deletions.
     */
    private final OrderAllInOneFragment_MPU mFragment;
    private static final String TAG = "OrderAllInOneAdapter_MPU";

    /**
     * Group row (sell or owe), bound by convertGroup.
     */
    public static final int TYPE_LEVEL_0 = 0;
    /**
     * Product detail row under a group, bound by convertProductDetail.
     */
    public static final int TYPE_LEVEL_1 = 1;
    /**
     * Use-type row under a product, holding the per-unit price, count and remark inputs.
     */
    public static final int TYPE_USE_TYPE = 2;
    /**
     * Product-group row, bound by mQianHuo rather than this class.
     */
    public static final int TYPE_PRODUCT_GROUP = 3;
    /**
     * Item inside a product group, also bound by mQianHuo.
     */
    public static final int TYPE_PRODUCT_GROUP_ITEM = 4;
    /**
     * Set in onAttachedToRecyclerView and null before that. notifyDataSetChangedExceptMe and
     * scrollToPositionWithOffsetSafety return early while it is null.
     */
    private RecyclerView mRecyclerView;
    /**
     * Helper that binds the two product-group view types. It receives this adapter through
     * initAdapter in the constructor.
     */
    private final OrderAllInOneFragment_QianHuo_MPU mQianHuo;
    /**
     * Source of main-warehouse stock counts and stock HTML. The stock column (when stock
     * simulation is off) and the stock tip in the count watcher call it without a null check. It
     * therefore has to be set through setInterfaceGetMainWarehouseStock before those rows bind or
     * counts are typed. The one-line info text is the exception and writes "-" when it is null.
     */
    private InterfaceGetMainWarehouseStock mInterfaceGetMainWarehouseStock;

    public OrderAllInOneAdapter_MPU(OrderAllInOneFragment_MPU fragment, OrderAllInOneFragment_QianHuo_MPU qianHuo) {
        // Passing null lets the library start with its own empty data list; rows are added later.
        super(null);
        mFragment = fragment;
        mQianHuo = qianHuo;
        // The helper gets a reference to this adapter before the view types below are registered,
        // so it must not bind rows inside initAdapter.
        qianHuo.initAdapter(this);
        // Each view type is tied to one layout here. convert switches on the same constants, so a
        // new type needs both an entry here and a case there.
        addItemType(TYPE_LEVEL_0, R.layout.new_work_sell_item_group);
        addItemType(TYPE_LEVEL_1, R.layout.sell_product_item_mpu);
        addItemType(TYPE_USE_TYPE, R.layout.vehicle_order_modify_list_usertype_item_mpu);
        addItemType(TYPE_PRODUCT_GROUP, R.layout.vehicle_order_product_group);
        addItemType(TYPE_PRODUCT_GROUP_ITEM, R.layout.vehicle_order_product_group_item);
    }

    /**
     * Closes a group row without animation and without notifying, leaving the refresh to the
     * caller. A null sub-item list is ignored. An empty list has no child rows to remove, so only
     * the expanded flag is cleared.
     */
    public void collapseGroupEntity(final SellGroupEntity_MPU groupEntity) {
        if(groupEntity.getSubItems() == null){
            return;
        }
        if(groupEntity.getSubItems().isEmpty()) {
            if(groupEntity.isExpanded()) {
                groupEntity.setExpanded(false);
            }
            return;
        }
        // A result of -1 means the group could not be located in the adapter data, so there is
        // nothing to collapse.
        int pos = (getParentPosition(groupEntity));
        if (pos == -1) {
            return;
        }
        collapse(pos, false, false);
    }


    @Override
    protected void convert(BaseViewHolder holder, MultiItemEntity item) {
        // Types not listed below fall through and leave the row unbound.
        switch (holder.getItemViewType()) {
            case TYPE_LEVEL_0:
                convertGroup(holder, item);
                break;
            case TYPE_LEVEL_1:
                convertProductDetail(holder,item);
                break;
            case TYPE_USE_TYPE:
                convertUseTypeDetail(holder, item);
                break;
            case TYPE_PRODUCT_GROUP:
                mQianHuo.convertProductGroup(holder, item);
                break;
            case TYPE_PRODUCT_GROUP_ITEM:
                mQianHuo.convertProductGroupItem(holder, item);
                break;
        }
    }

    /**
     * Called after a group row is opened by a tap, including groups that have no children yet.
     */
    protected abstract void onGroupExpanded(SellGroupEntity_MPU groupEntity);

    /**
     * Shows the group title and an arrow that appears only when the group has children. The arrow
     * points up while the group is expanded and down while it is collapsed.
     */
    private void convertGroup(BaseViewHolder holder, MultiItemEntity item) {
        final SellGroupEntity_MPU groupEntity = ((SellGroupEntity_MPU) item);
        holder.setText(R.id.tv_sell_title,groupEntity.getSubTitle());
        holder.setVisible(R.id.iv_groupshow,groupEntity.getSubItems() != null && !groupEntity.getSubItems().isEmpty());
        holder.setImageResource(R.id.iv_groupshow,groupEntity.isExpanded() ? R.drawable.ic_expand_up: R.drawable.ic_expand_down);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, because expanding and
                // collapsing other groups shifts rows after this one was bound.
                int pos = holder.getAdapterPosition();

                if (groupEntity.isExpanded()) {
                    collapse(pos, false, false);
                } else {
                    // The library can only expand a group that has children. An empty group just
                    // gets its flag set, so the arrow and onGroupExpanded still treat it as open.
                    if(groupEntity.hasSubItem()){
                        expandAll(pos, false, true);
                    }else{
                        groupEntity.setExpanded(true);
                    }
                    onGroupExpanded(groupEntity);
                }
                // Posted full refresh so the arrow icon, serial numbers and divider lines of every
                // row are redrawn after the expand or collapse.
                OrderAllInOneAdapter_MPU.this.notifyDataSetChangedSafety();
            }
        });
    }

    private void convertProductDetail(BaseViewHolder holder, MultiItemEntity subItem) {
        // pos is the position of the group that owns this product. It is used both to fetch the
        // group entity and to decide whether this is the first row under it.
        final int pos = getParentPosition(subItem);
        final SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(pos);
        final OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) subItem;

        mFragment.mShowByProductBelongMode.convertView(holder, groupEntity, detailEntity);

        int adapterPosition = holder.getAdapterPosition();
        // The upper divider is hidden only for the row directly below its group. For example, with
        // the group at position 4, the product at 5 hides it, while a product at 8 shows it.
        holder.getView(R.id.upline).setVisibility(adapterPosition != pos + 1 ? View.VISIBLE: View.GONE);

        // Serial number is the 1-based index of this product within its group, so the third
        // product shows 3 whatever its adapter position.
        holder.setText(R.id.txvSN, TextUtils.valueOfNoNull(groupEntity.getSubItemPosition(detailEntity)+1));
        StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvProductStatus), detailEntity.getStockStatus());
        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(detailEntity.getSKUName()));

        holder.setOnClickListener(R.id.tvProductPromotion, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showOkMessageBox(mContext,detailEntity.getSKUName(),TextUtils.valueOfNoNull(detailEntity.getPromotionContent()));
            }
        });
        // The promotion label is shown only in the sell group and only when the promotion text is
        // not blank. Owe rows never show it.
        if(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) && !TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getPromotionContent())) {
            holder.setVisible(R.id.tvProductPromotion, true);
        } else {
            holder.setVisible(R.id.tvProductPromotion, false);
        }


        // The adapter position captured here is reused later by the use-type popup to collapse and
        // re-expand this product, so it reflects the row's position at bind time.
        convertProductDetail_UseType(holder, groupEntity, detailEntity, adapterPosition);
        holder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convertProductDetail_onDeleteClick(groupEntity, detailEntity);
            }
        });
        // In display mode 1 this hides imgDelete and routes deletion through ivDelete instead.
        // Both lead to the same delete flow.
        showProductInfoAsList(holder, groupEntity, detailEntity);
        // Runs after the info block, and may write a default production date into the entity on
        // every bind.
        convertProductDetail_ProductionDate(holder, detailEntity);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a product toggles its use-type rows. Here the library is asked to
                // notify, so no extra refresh is posted.
                int pos = holder.getAdapterPosition();
                if (detailEntity.isExpanded()) {
                    collapse(pos, false, true);
                }else{
                    expandAll(pos, false, true);
                }
            }
        });
    }

    /**
     * Fills the AI OCR count per unit slot. Slots beyond the product's unit count are hidden, so a
     * product with two units hides the third slot. The AI block is shown or hidden for the whole
     * product, and each count is looked up by the unit's product id.
     */
    private void convertProductDetail_AiInfo(View[] layoutPUs, OrderDetailProductEntity_MPU detailEntity) {
        List<ProductUnit> listUnits =  detailEntity.getUnits();
        for (int i = 0, len = layoutPUs.length; i < len; i++) {
            View layoutPU = layoutPUs[i];
            if(listUnits.size() <= i){
                layoutPU.setVisibility(View.GONE);
                continue;
            }
            layoutPU.setVisibility(View.VISIBLE);

            ProductUnit unit = listUnits.get(i);
            layoutPU.findViewById(R.id.layoutAI).setVisibility(detailEntity.isHadAiOcrCount() ? View.VISIBLE : View.GONE);
            ((TextView)layoutPU.findViewById(R.id.txvAiCount)).setText(NumberUtils.getInt(detailEntity.getProductUnitIdAndAiOcrCount(unit.getProductID())));
            ((TextView)layoutPU.findViewById(R.id.txvUnit3)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));
        }
    }

    /**
     * Fills the price-info part of each unit slot. In the sell group it shows the suggested retail
     * price followed by currency per unit, and the block is shown only when the lessee setting
     * asks for it. In any other group the block is always visible and shows the planned (owed)
     * count and unit instead.
     */
    private void convertProductDetail_ProductInfo(View[] layoutPUs, final SellGroupEntity_MPU groupEntity, OrderDetailProductEntity_MPU detailEntity) {
        List<ProductUnit> listUnits =  detailEntity.getUnits();
        for (int i = 0, len = layoutPUs.length; i < len; i++) {
            View layoutPU = layoutPUs[i];
            if(listUnits.size() <= i){
                layoutPU.setVisibility(View.GONE);
                continue;
            }
            layoutPU.setVisibility(View.VISIBLE);

            ProductUnit unit = listUnits.get(i);
            if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
                View layoutPriceInfo = layoutPU.findViewById(R.id.linearLayout_PriceInfo);
                layoutPriceInfo.setVisibility(CM01_LesseeCM.isNeedShowRecommendedRetailPrice() ? View.VISIBLE : View.GONE);
                ((TextView)layoutPU.findViewById(R.id.txvPriceInfo)).setText(R.string.label_text_SuggestionPrice);
                ((TextView)layoutPU.findViewById(R.id.txvPrice)).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getSuggestionPrice())));
                ((TextView)layoutPU.findViewById(R.id.txvUnit1)).setText(String.format("%s%s",mFragment.getString(R.string.text_yuan_slash), TextUtils.valueOfNoNull(unit.getProductUnit())));
            }else{
                layoutPU.findViewById(R.id.linearLayout_PriceInfo).setVisibility(View.VISIBLE);
                ((TextView)layoutPU.findViewById(R.id.txvPriceInfo)).setText(R.string.label_text_OweGoods);
                ((TextView)layoutPU.findViewById(R.id.txvPrice)).setText(NumberUtils.getInt(unit.getProductPlanCount()));
                ((TextView)layoutPU.findViewById(R.id.txvUnit1)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));
            }
        }
    }


    private void convertProductDetail_ProductionDate(BaseViewHolder holder, final OrderDetailProductEntity_MPU detailEntity) {
        // A blank production date is replaced with today's date in yyyy-MM-dd on bind. The entity
        // therefore carries a date even if the picker is never opened.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getProductionDate())) {
            detailEntity.setProductionDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()));
        }
        // The separator line and the date view both follow the same lessee print-production-date
        // setting, so they are shown or hidden together.
        holder.getView(R.id.items_separator_line).setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        holder.getView(R.id.viewProductionDate).setVisibility(!CM01_LesseeCM.isPrintProductionDate() ? View.GONE : View.VISIBLE);
        holder.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
        holder.setOnClickListener(R.id.viewProductionDate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen date is written into the entity and shown through the holder captured
                // at bind time. Picking the same date again changes nothing.
                final DateTimePickerDialog pickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        detailEntity.setProductionDate(newValue);
                        holder.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
                    }
                    @Override
                    public void onValueNoChanged(String sameValue) {

                    }
                });
                // The picker opens on the stored date, or on today when the stored date is empty.
                pickerDialog.setCurrentValue(TextUtils.isEmpty(detailEntity.getProductionDate()) ?
                        DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar())
                        : detailEntity.getProductionDate());
                pickerDialog.setPickerType(DateTimePicker.PickerType.Date);
                pickerDialog.show();

                // Button styling is applied after show().
                pickerDialog.setCancelBackground(R.drawable.btn_stroke_red,
                        mContext.getResources().getColor(R.color.text_color_light_red));
                pickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print,
                        mContext.getResources().getColor(R.color.text_color_white));

            }
        });
    }

    private void convertProductDetail_UseType(BaseViewHolder holder, final SellGroupEntity_MPU groupEntity,
                                              final OrderDetailProductEntity_MPU detailEntity, final int adapterPosition) {
        // The modify icon is shown only in the sell group. INVISIBLE rather than GONE keeps its
        // space in the row for other groups.
        final ImageView ivModify = holder.getView(R.id.ivModify);
        ivModify.setVisibility(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) ? View.VISIBLE : View.INVISIBLE);
        ivModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment.getActivity() == null) {
                    return;
                }
                // The popup lists every configured use type, with the ones this product already
                // has pre-checked (see getHadUseTypeList). Nothing opens if the fragment is
                // detached from its activity.
                new VehicleOrderUseTypePopupWindow(v, mFragment.getActivity(), getHadUseTypeList(detailEntity))
                        .setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                            @Override
                            public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                                // Each checkbox carries its use-type key as its tag.
                                String useTypeKey = (String) buttonView.getTag();
                                if (isChecked) {
                                    // The new use-type entity is built from the key, its long name
                                    // from the cached map, the parent product and the fragment's
                                    // customer group id for pricing. It is inserted at index 0, so
                                    // the newest use type is listed first.
                                    OrderUseTypeDetailProduct_MPU useTypeEntity = OrderUseTypeDetailProduct_MPU.newInstance(useTypeKey,
                                            getUseTypeKeyAndNameMap().get(useTypeKey),
                                            detailEntity,
                                            mFragment.getProductPriceCustomerGroupdIdFinal());
                                    detailEntity.addSubItem(0, useTypeEntity);
                                    // The new child is in the product's sub-item list but not yet
                                    // in getData(). Collapsing and re-expanding at the product's
                                    // position puts it into the flat list in the right place. A
                                    // collapsed product picks it up on its next expand.
                                    if (detailEntity.isExpanded()) {
                                        collapse(adapterPosition, false, false);
                                        expandAll(adapterPosition, false, false);
                                    }
                                    notifyDataSetChangedSafety();
                                    return;
                                }
                                // Unchecking a use type zeroes its unit counts and removes its row
                                // through deleteUseTypeDetail.
                                deleteUseTypeDetail(detailEntity, useTypeKey);
                            }
                        });
            }
        });

        // Open the use type popup automatically once, only while this work step is the one shown
        if (!isUseTypeAutoShowOnce && CM01_LesseeCM.isEnableUseTypeAutoShowOnce() && ivModify.getVisibility() == View.VISIBLE
                && mFragment.isVisible() && mFragment.requireActivity() instanceof WorkStepManagerActivity
                && ((WorkStepManagerActivity) mFragment.requireActivity()).isTheWorkStepSelected(mFragment)) {
            // The flag is set before posting, so binds of other product rows in the same pass do
            // not queue more popups. The click is delayed 500 ms and passed through
            // ThrottleHelper, keyed by the popup class name with a 2000 ms window.
            isUseTypeAutoShowOnce = true;
            ivModify.postDelayed(() -> ThrottleHelper.invoke(VehicleOrderUseTypePopupWindow.class.getSimpleName(), "",
                    2000, ivModify::performClick), 500L);
        }
    }

    private void convertProductDetail_onDeleteClick(final SellGroupEntity_MPU groupEntity, final OrderDetailProductEntity_MPU detailEntity) {
        // Any delete tap re-arms the automatic use-type popup for the next product bind.
        isUseTypeAutoShowOnce = false;
        // In the owe group the product row is kept and only its owed counts are cleared. In other
        // groups the row is removed after confirmation.
        if(SellGroupEntity_MPU.GROUP_TAG_OWE.equals(groupEntity.getSubTitle())){
            List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();

            // An owe product is expected to have exactly one use-type child. With none or several,
            // the tap is logged and ignored.
            if(subItems == null || subItems.size() != 1){
                LogEx.e(TAG, "欠货组点击删除按钮时,理论上不会出现找不到UseTypeDetail的情况! size", subItems == null ? "[null]": subItems.size());
                return;
            }
            final OrderUseTypeDetailProduct_MPU useTypeEntity = subItems.get(0);
            // When the use type reports no count, there is nothing to clear, so a toast is shown
            // instead of the dialog.
            if(useTypeEntity.isHadNoCount()){
                ToastEx.show(mFragment.getString(R.string.label_NotReallyReturnCount));
                return;
            }

            new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation)
                    .setMessage(String.format("%s ( %s ) %s",mFragment.getString(R.string.label_IsDeleteGoodsMsg),detailEntity.getSKUName(),mFragment.getString(R.string.label_AlsoGoodCount)))
                    .setNegativeButton(R.string.label_cancel,null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Counts are set to 0 on the single use type, and the owe row itself
                            // stays in the list.
                            for (ProductUnit unit : useTypeEntity.getUnits()) {
                                unit.setProductCount(0);
                            }
                            notifyDataSetChangedSafety();
                        }
                    }).show();
        }else {
            new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.label_info_DeleteEnsure)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            convertProductDetail_onDeleteClick_DeleteIt(groupEntity, detailEntity);
                        }
                    }).show();
        }
    }

    /**
     * Removes a product and everything under it. Its use-type rows are removed from the flat list
     * first; removeAll ignores rows that are not present because the product was collapsed. Their
     * unit counts are then set to "0", and the product row is removed from both the data and its
     * group. Finally the subclass is told, products are regrouped by belong name, and a refresh is
     * posted.
     */
    private void convertProductDetail_onDeleteClick_DeleteIt(SellGroupEntity_MPU groupEntity, OrderDetailProductEntity_MPU detailEntity) {

        List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
        if(subItems != null && !subItems.isEmpty()){
            getData().removeAll(subItems);
            // The counts are zeroed after the rows leave getData(). The entities stay in the
            // product's sub-item list, so the subclass callback still sees them with zero counts.
            if(detailEntity.getSubItems() != null && !detailEntity.getSubItems().isEmpty()) {
                for (OrderUseTypeDetailProduct_MPU useTypeEntity : detailEntity.getSubItems()) {
                    for (ProductUnit unit : useTypeEntity.getUnits()) {
                        unit.setProductCount("0");
                    }
                }
            }
        }
        getData().remove(detailEntity);
        groupEntity.removeSubItem(detailEntity);
        onOrderDetailProductDeleted(detailEntity);
        mFragment.mShowByProductBelongMode.groupByBelongName();
        notifyDataSetChangedSafety();
    }

    /**
     * Called after the product has been removed from the adapter data and from its group, but
     * before regrouping and refresh.
     */
    protected abstract void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU detailEntity);

    private void convertUseTypeDetail(final BaseViewHolder holder, final MultiItemEntity item) {
        OrderUseTypeDetailProduct_MPU useTypeEntity = ((OrderUseTypeDetailProduct_MPU)item);
        // Walks up two levels: the use-type row's parent is its product, and the product's parent
        // is its group.
        OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) getItem(getParentPosition(item));
        SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(getParentPosition(detailEntity));

        // The top line is hidden only for the first use-type row directly below its product.
        holder.setGone(R.id.topLine,holder.getAdapterPosition() != getParentPosition(item) + 1);

        convertUseTypeDetail_UseType(holder, useTypeEntity, detailEntity, groupEntity);

        convertUseTypeDetail_Units(holder, useTypeEntity, detailEntity, groupEntity);

        convertUseTypeDetail_Remark(holder, useTypeEntity);
    }

    /**
     * The remark field appears only when the lessee setting enables sell-detail remarks. With the
     * setting off, the field is hidden and no watcher is attached.
     */
    private void convertUseTypeDetail_Remark(BaseViewHolder holder, final OrderUseTypeDetailProduct_MPU useTypeEntity) {
        if(CM01_LesseeCM.isNeedShowRemark4SellDetail()){
            holder.getView(R.id.layoutRemark).setVisibility(View.VISIBLE);
        }else {
            holder.getView(R.id.layoutRemark).setVisibility(View.GONE);
            return;
        }
        final TextView txv = holder.getView(R.id.etRemark);
        // The view's tag holds the watcher from the previous bind. Removing it before setText
        // stops a recycled view from writing this row's remark into the entity it was bound to
        // before.
        final TextWatcher oldTextWatcher = (TextWatcher)txv.getTag();
        if(oldTextWatcher != null){
            txv.removeTextChangedListener(oldTextWatcher);
        }
        txv.setText(useTypeEntity.getRemark());
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke is written straight into the use-type entity, with no refresh.
                useTypeEntity.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        txv.setTag(textWatcher);
        txv.addTextChangedListener(textWatcher);
    }

    private void convertUseTypeDetail_Units(final BaseViewHolder holder, final OrderUseTypeDetailProduct_MPU useTypeEntity,
                                            final OrderDetailProductEntity_MPU detailEntity, final SellGroupEntity_MPU groupEntity) {
        // Three fixed slots; a use type with fewer units hides the unused slots, and any units
        // past the third are not shown.
        View[] layoutPUs = {
                holder.getView(R.id.layoutProductUnit0),
                holder.getView(R.id.layoutProductUnit1),
                holder.getView(R.id.layoutProductUnit2)
        };
        for (int i =0,len= layoutPUs.length;i<len;i++) {
            View view = layoutPUs[i];
            if(useTypeEntity.getUnits().size() > i){
                ProductUnit unit = useTypeEntity.getUnits().get(i);
                convertUseTypeDetail_Unit(holder, view, detailEntity, groupEntity, useTypeEntity, unit);
                view.setVisibility(View.VISIBLE);
            }else{
                view.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Binds one unit slot of a use-type row: unit name, price label, price input, and count input
     * with minus and plus buttons.
     */
    private void convertUseTypeDetail_Unit(final BaseViewHolder holder, final View view, final OrderDetailProductEntity_MPU detailEntity,
                                           final SellGroupEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unit) {
        ((TextView)view.findViewById(R.id.txvUnit)).setText(String.format("%s:",TextUtils.valueOfNoNull(unit.getProductUnit())));

        ((TextView)view.findViewById(R.id.txvLabel1)).setText(C042.getUseTypePriceLabel(useTypeEntity.getUseTypeKey()));
        final PriceEditView edtPrice = ((PriceEditView) view.findViewById(R.id.edtPrice));
        edtPrice.setProductName(unit.getProductName());
        // Use types with a valid price that are not gifts get an editable price. All others get a
        // disabled field fixed at 0.
        if(useTypeEntity.isHadValidPriceAndNotGiftType()){
            // Limits apply only when the unit enables price limits and the use type asks for price
            // control. Unparsable max or min values fall back to 0.0.
            edtPrice.setEnablePriceLimit(
                unit.isEnablePriceLimits()
                    &&  useTypeEntity.isHadValidPriceAndNotGiftType()
                    && useTypeEntity.isNotTeJiaAndNeedCtrlPrice()
            );
            edtPrice.setMaxPrice(Utils.obj2double(unit.getMaxPrice(), 0.0));
            edtPrice.setMinPrice(Utils.obj2double(unit.getMinPrice(), 0.0));
            edtPrice.setEnabled(true);
            // Sets the text without calling the change listener, so binding a row does not write
            // back into the unit or trigger a refresh.
            edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getProductPrice())));
            DealerPriceRuleManager.setOnClickListener(mFragment.requireContext(), unit, edtPrice);
            // getLastPrice gives the stored price for comparison. On a change, the formatted price
            // is stored, the profit text in this slot is updated, and all other rows are refreshed
            // while this one keeps focus.
            edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                @Override
                public double getLastPrice() {
                    return Utils.obj2double(unit.getProductPrice());
                }

                @Override
                public void onPriceChanged(double price) {
                    unit.setProductPrice(NumberUtils.getPrice(price));
                    ((TextView)view.findViewById(R.id.txvInfo3)).setText(convertUseTypeDetail_Unit_getProfit(unit));
                    notifyDataSetChangedExceptMe(holder.getAdapterPosition());
                }
            });
        }else{
            // The listener is removed first, so a recycled view that previously held a priced unit
            // stops writing into that unit.
            edtPrice.setOnPriceChangeListener(null);
            edtPrice.setEnablePriceLimit(false);
            edtPrice.setEnabled(false);
            edtPrice.setPriceTextNoNotify("0");
            DealerPriceRuleManager.convertFakeButton2EditText(edtPrice);
        }

        final EditTextEx2 edtCount = ((EditTextEx2) view.findViewById(R.id.edtCount));
        // The count field is tagged with the key from getPidStatusUseTypeAsKey for this use type.
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeEntity));
        // All earlier watchers are dropped before setText. Otherwise the recycled view's old
        // watcher, tied to another unit, would fire, and the new watcher would react to the bind's
        // own text.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(unit.getProductCount())));
        edtCount.addTextChangedListener(convertUseTypeDetail_getCountTextWatcher(holder, detailEntity, groupEntity, useTypeEntity, unit, edtCount));

        // When the field gains focus, a count of 0 (or unparsable text) is cleared so typing
        // replaces it. Clearing fires the watcher, which reads the empty text as 0.
        edtCount.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus){
                return;
            }
            EditTextEx2 editText = (EditTextEx2) v;
            int count = Utils.obj2int(editText.getText().toString().trim(), 0);
            if (count == 0) {
                editText.setText("");
            }
        });

        // Hides the keyboard and clears focus before changing the value. The count is read from
        // the field (0 when unparsable) and never goes below 0; 0 stays 0.
        view.findViewById(R.id.btnMinus).setOnClickListener(v -> {
            SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
            int count = Utils.obj2int(edtCount,0);
            if(count > 0){
                // setText fires the count watcher, which stores the new count and applies the
                // stock and owe checks.
                edtCount.setText(String.valueOf(--count));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });

        // No upper bound here. In the owe group, the watcher restores the previous count when the
        // plan count would be exceeded.
        view.findViewById(R.id.btnPlus).setOnClickListener(v -> {
            SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
            int count = Utils.obj2int(edtCount,0);
            edtCount.setText(String.valueOf(++count));
            edtCount.setSelection(edtCount.getText().toString().length());
        });
    }

    /**
     * Profit is the unit price minus its cost price, formatted as a price. For example, price 12.5
     * and cost 10 give 2.5 before formatting.
     */
    private CharSequence convertUseTypeDetail_Unit_getProfit(ProductUnit unit) {
        return NumberUtils.getPrice(MathUtils.subtract(unit.getProductPrice(), unit.getCostPrice()));
    }

    @NonNull
    private TextWatcher convertUseTypeDetail_getCountTextWatcher(final BaseViewHolder holder, final OrderDetailProductEntity_MPU detailEntity,
                                                                 final SellGroupEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity,
                                                                 final ProductUnit unit, final EditTextEx2 edtCount) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric text counts as 0.
                int newUseSmallCount = Utils.obj2int(s.toString(), 0);
                // Sell-group counts have no cap. Other groups are capped by the unit's plan count:
                // with a plan of 5, typing 5 is accepted, while typing 7 restores the stored count
                // and shows a toast.
                if(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())){
                    doCheckProductStock(newUseSmallCount);
                }else{

                    int productPlanCount = Utils.obj2int(unit.getProductPlanCount(), 0);
                    boolean isNotExceedPlanCount = productPlanCount >= newUseSmallCount;
                    if (isNotExceedPlanCount) {
                        doCheckProductStock(newUseSmallCount);
                    } else {
                        // The watcher is detached while the old value is restored, so restoring
                        // does not re-enter afterTextChanged. It is then re-attached.
                        edtCount.clearAllTextChangedListener();
                        edtCount.setText(unit.getProductCount());
                        edtCount.setSelection(edtCount.getText().toString().length());
                        edtCount.addTextChangedListener(this);
                        ToastEx.show(mFragment.getString(R.string.label_info_ExceedGuantityGoods));
                    }
                }
            }

            private void doCheckProductStock(int newUseSmallCount) {
                // The stock tip is checked only when the lessee flag is on (its default comes from
                // the build configuration) and the use-type key is not "10". It only warns: the
                // count is stored either way.
                if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("OrderAllInOneMainStockIsNotEnoughTip",
                        BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                        && !"10".equals(useTypeEntity.getUseTypeKey())
                ) {
                    // The online count is looked up by the unit's product id and the use type's
                    // stock status.
                    int stockCountOnline = mInterfaceGetMainWarehouseStock.getCount(unit.getProductID(), useTypeEntity.getStockStatus());
                    if (newUseSmallCount > stockCountOnline) {
                        LogEx.w(TAG, "主仓库存可能不足", unit.getProductName(), "newUseSmallCount=", newUseSmallCount, "stockCountOnline=", stockCountOnline);
                        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1008), unit.getProductName());
                    }
                }

                // The count is stored as a string, e.g. "7". All other rows are refreshed so
                // totals update, and in display mode 2 this row's one-line info is rebuilt.
                unit.setProductCount(String.valueOf(newUseSmallCount));
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
                ((TextView)holder.getView(R.id.txvInfo)).setText(CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() != 2 ?
                        null : showProductInfoAsOneLineTextBesideUseType(useTypeEntity, detailEntity, groupEntity));
            }
        };
    }

    /**
     * Styles the use-type label by key and shows the one-line info text in display mode 2; other
     * modes clear it.
     */
    private void convertUseTypeDetail_UseType(final BaseViewHolder holder, final OrderUseTypeDetailProduct_MPU useTypeEntity,
                                              final OrderDetailProductEntity_MPU detailEntity, final SellGroupEntity_MPU groupEntity) {
        TextView txvUseType = ((TextView) holder.getView(R.id.tvUseType));
        C042.setTextViewStyleByUseTypeKey(mContext, txvUseType, useTypeEntity.getUseTypeKey());
        // The click handler is cleared first, so a recycled view that came from a sell-group row
        // does not keep its delete action in an owe-group row.
        txvUseType.setOnClickListener(null);

        // Only in the sell group does tapping the use-type label offer to delete that use type.
        if(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
            txvUseType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    deleteUseTypeDetail(detailEntity, useTypeEntity.getUseTypeKey());
                                }
                            }).show();
                }
            });
        }

        ((TextView)holder.getView(R.id.txvInfo)).setText(
                CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() != 2 ?
                        null : showProductInfoAsOneLineTextBesideUseType(useTypeEntity, detailEntity, groupEntity));
    }

    /**
     * Removes every product in the group whose SKU-and-status key appears in the list, using the
     * same steps as a single delete. Nothing happens when the group or the key list is null or
     * empty.
     */
    public void delete(final SellGroupEntity_MPU groupEntity, List<String> pidStatusListNeedDeletedNew) {
        if (groupEntity.getSubItems() == null || groupEntity.getSubItems().isEmpty()) {
            return;
        }
        if(pidStatusListNeedDeletedNew == null || pidStatusListNeedDeletedNew.isEmpty()){
            return;
        }
        // Iterates over a copy because removeSubItem changes the group's own list during the loop.
        List<OrderDetailProductEntity_MPU> detailEntityList = new ArrayList<>(groupEntity.getSubItems());
        for (OrderDetailProductEntity_MPU detailEntity : detailEntityList) {
            if(!pidStatusListNeedDeletedNew.contains(detailEntity.getSKUAndStatusAsKey())){
                continue;
            }

            List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
            if(subItems != null && !subItems.isEmpty()){
                getData().removeAll(subItems);
                if(detailEntity.getSubItems() != null && !detailEntity.getSubItems().isEmpty()) {
                    for (OrderUseTypeDetailProduct_MPU useTypeEntity : detailEntity.getSubItems()) {
                        for (ProductUnit unit : useTypeEntity.getUnits()) {
                            unit.setProductCount("0");
                        }
                    }
                }
            }
            getData().remove(detailEntity);
            groupEntity.removeSubItem(detailEntity);
            onOrderDetailProductDeleted(detailEntity);
        }
        mFragment.mShowByProductBelongMode.groupByBelongName();
        // Unlike the single-delete path, this notifies directly instead of posting.
        notifyDataSetChanged();

    }





    /**
     * True once the use-type popup has been opened automatically; cleared again by any delete tap.
     */
    private boolean isUseTypeAutoShowOnce = false;
    /**
     * Cache of use-type key to long name. LinkedHashMap keeps the configured order, which is the
     * order shown in the popup. It is filled once on first use.
     */
    private final Map<String,String> mUseTypeMap = new LinkedHashMap<>();
    /**
     * Zeroes the counts of the first use type matching the key, then detaches it from the product
     * and the flat list, and posts a refresh. android.text.TextUtils.equals also matches two null
     * keys. It returns right after the removal, so the loop never continues over the changed list.
     */
    private void deleteUseTypeDetail(OrderDetailProductEntity_MPU detailEntity, String useTypeKey) {
        List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
        if(subItems == null || subItems.size()<=0){
            return;
        }
        for (OrderUseTypeDetailProduct_MPU useTypeEntity : subItems) {
            if(!android.text.TextUtils.equals(useTypeKey,useTypeEntity.getUseTypeKey())){
                continue;
            }
            for (ProductUnit unit : useTypeEntity.getUnits()) {
                unit.setProductCount(0);
            }
            detailEntity.removeSubItem(useTypeEntity);
            getData().remove(useTypeEntity);
            notifyDataSetChangedSafety();
            return;
        }
    }

    /**
     * Builds one popup entry for each configured use type, in map order, checked when this product
     * already has a child with that key.
     */
    private List<UseTypeEntity> getHadUseTypeList(OrderDetailProductEntity_MPU detailEntity){
        List<String> hadUseTypeList =  new ArrayList<>();
        List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
        if (subItems != null && subItems.size() > 0) {
            for (OrderUseTypeDetailProduct_MPU useTypeEntity : subItems) {
                hadUseTypeList.add(useTypeEntity.getUseTypeKey());
            }
        }
        List<UseTypeEntity> pairs = new ArrayList<>();
        for (Map.Entry<String, String> useTypeKeyAndName : getUseTypeKeyAndNameMap().entrySet()) {
            UseTypeEntity useTypeEntity = new UseTypeEntity();
            useTypeEntity.setChecked(hadUseTypeList.contains(useTypeKeyAndName.getKey()));
            useTypeEntity.setUseType(useTypeKeyAndName.getValue());
            useTypeEntity.setUseTypeKey(useTypeKeyAndName.getKey());
            pairs.add(useTypeEntity);
        }
        return pairs;
    }

    private Map<String, String> getUseTypeKeyAndNameMap() {
        // Filled only while empty. If the configured key list is empty, it is rebuilt, still
        // empty, on every call.
        if(mUseTypeMap.isEmpty()) {
            for (String key : CM01_LesseeCM.getUseTypeKeyList4OrderAllInOne()) {
                mUseTypeMap.put(key,C042.getUseTypeLongName(key));
            }
        }
        return mUseTypeMap;
    }


        /**
         * Refreshes every row except the one at meIndex, so the row being typed in is not rebound
         * and keeps its focus and cursor. With 10 items and meIndex 3, rows 0..2 (count 3) and
         * 4..9 (count 6) are refreshed. It does nothing before the adapter is attached or when the
         * position is -1. The footer row (the order remark) is left out: its one view can't take a
         * second holder.
         */
        protected void notifyDataSetChangedExceptMe(final int meIndex){
            // Posting moves the range notifies out of the text-watcher or price callback that
            // asked for them, and reads the recycler and positions when the post runs.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if(mRecyclerView == null || meIndex == -1){
                        return;
                    }
                    notifyItemRangeChanged(0,meIndex);
                    // When meIndex is the last position, this second range has count 0.
                    notifyItemRangeChanged(meIndex + 1,getData().size() - (meIndex + 1));
                }
            });
        }

        /**
         * Posted full refresh. Unlike notifyDataSetChangedExceptMe, it does not wait for
         * attachment and also redraws the row being edited.
         */
        protected void notifyDataSetChangedSafety() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    OrderAllInOneAdapter_MPU.this.notifyDataSetChanged();
                }
            });
        }



    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Stored before calling super so the refresh and scroll helpers can check attachment.
        mRecyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Scrolls so the entity's row sits at the top, only when attached to a LinearLayoutManager.
     * The index is read when the post runs, so a row that is not in the flat list (for example a
     * child of a collapsed product) gives -1.
     */
    public void scrollToPositionWithOffsetSafety(@Nullable MultiItemEntity productEntity){
        if(productEntity == null || mRecyclerView == null){
            return;
        }
        if(!(mRecyclerView.getLayoutManager() instanceof LinearLayoutManager)){
            return;
        }
        mRecyclerView.postDelayed(() -> ((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(getData().indexOf(productEntity), 0),0);
    }

    /**
     * Must be called before any row that shows main-warehouse stock is bound or before counts are
     * typed.
     */
    public void setInterfaceGetMainWarehouseStock(InterfaceGetMainWarehouseStock interfaceGetMainWarehouseStock) {
        mInterfaceGetMainWarehouseStock = interfaceGetMainWarehouseStock;
    }

    /**
     * Used only in display mode 1. Every other mode hides the info block and shows imgDelete. In
     * mode 1 the same three unit slots receive price or owe info, stock, and AI counts, and
     * deletion moves to ivDelete.
     */
    private void showProductInfoAsList(BaseViewHolder holder, final SellGroupEntity_MPU groupEntity, final OrderDetailProductEntity_MPU detailEntity) {
        if(CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() != 1){
            holder.getView(R.id.layoutInfo1).setVisibility(View.GONE);
            holder.getView(R.id.imgDelete).setVisibility(View.VISIBLE);
            return;
        }

        holder.getView(R.id.layoutInfo1).setVisibility(View.VISIBLE);
        holder.getView(R.id.imgDelete).setVisibility(View.GONE);
        View[] txvInfoList = {
                holder.getView(R.id.layoutProductUnit0),
                holder.getView(R.id.layoutProductUnit1),
                holder.getView(R.id.layoutProductUnit2)
        };

        convertProductDetail_ProductInfo(txvInfoList, groupEntity, detailEntity);

        convertProductDetail_StockInfo(txvInfoList, detailEntity);

        convertProductDetail_AiInfo(txvInfoList, detailEntity);

        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convertProductDetail_onDeleteClick(groupEntity, detailEntity);
            }
        });
    }

    /**
     * With stock simulation on, the stock block is hidden and its text cleared. Otherwise each
     * slot shows stock HTML for the unit, looked up with the product's stock status. txvUnit2 is
     * cleared in both cases.
     */
    private void convertProductDetail_StockInfo(View[] txvUnitList, OrderDetailProductEntity_MPU detailEntity) {
        List<ProductUnit> listUnits = detailEntity.getUnits();
        for (int i = 0, len = txvUnitList.length; i < len; i++) {
            View layoutPUs = txvUnitList[i];
            if(listUnits.size() <= i){
                layoutPUs.setVisibility(View.GONE);
                continue;
            }
            ProductUnit unit = listUnits.get(i);

            layoutPUs.setVisibility(View.VISIBLE);
            layoutPUs.findViewById(R.id.layoutStockInfo).setVisibility(CM01_LesseeCM.isEnableStockSimulate() ? View.GONE : View.VISIBLE);

            ((TextView)layoutPUs.findViewById(R.id.txvCount)).setText(CM01_LesseeCM.isEnableStockSimulate() ? null : mInterfaceGetMainWarehouseStock.getStockDisplayHtmlInfo(unit.getProductID(), unit.getProductUnit(), detailEntity.getStockStatus(), true));
            ((TextView)layoutPUs.findViewById(R.id.txvUnit2)).setText(null);
        }
    }


    /**
     * Builds the mode-2 one-line HTML. A stock segment comes first when stock simulation is off,
     * followed by a price segment (suggested prices in the sell group, planned counts elsewhere),
     * then an AI-count segment when the product has AI counts. Each segment adds one entry per
     * unit, and stock is looked up with the use type's stock status.
     */
    private CharSequence showProductInfoAsOneLineTextBesideUseType(OrderUseTypeDetailProduct_MPU useTypeEntity, OrderDetailProductEntity_MPU detailEntity, SellGroupEntity_MPU groupEntity) {
        boolean isNeedShowRecommendedRetailPrice = useTypeEntity.isHadValidPriceAndNotGiftType() && CM01_LesseeCM.isNeedShowRecommendedRetailPrice();
        StringBuilder oneLineInfoStringBuilderPrice = new StringBuilder();
        // Sell group: the suggestion label when suggested prices are shown, otherwise an empty
        // label. Other groups: the owe label.
        String label = SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) ?
                isNeedShowRecommendedRetailPrice ? TextUtils.getString(R.string.label_text_SuggestionPrice) : "":TextUtils.getString(R.string.label_text_OweGoods);
        oneLineInfoStringBuilderPrice.append("<font color=\"#787878\">").append(label).append("</font>");

        StringBuilder oneLineInfoStringBuilderStock = new StringBuilder();
        oneLineInfoStringBuilderStock.append("<font color=\"#787878\">").append(TextUtils.getString(R.string.label_main_warehose_stock)).append("</font>");

        boolean isHadAiCount = detailEntity.isHadAiOcrCount();
        StringBuilder oneLineInfoStringBuilderAi = new StringBuilder();

        if (isHadAiCount){
            oneLineInfoStringBuilderAi.append("<font color=\"red\">").append("AI").append("</font>").append("<font color=\"#787878\">").append("数量:").append("</font>");
        }
        for (int i = 0,len = detailEntity.getUnits().size();i<len;i++) {
            ProductUnit unit = detailEntity.getUnits().get(i);
            // Without a stock source, each unit contributes "-", so a two-unit product shows "--"
            // after the stock label.
            if(mInterfaceGetMainWarehouseStock == null){
                oneLineInfoStringBuilderStock.append("-");
            }else {
                oneLineInfoStringBuilderStock.append(mInterfaceGetMainWarehouseStock.getStockDisplayHtmlInfo(unit.getProductID(), unit.getProductUnit(), useTypeEntity.getStockStatus(), false));
            }
            // AI counts are added only in the sell group. In other groups, planned counts follow
            // the owe label instead. For example, plans of 3 and 12 produce two count-and-unit
            // pairs.
            if(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())){
                if (isNeedShowRecommendedRetailPrice) {
                    oneLineInfoStringBuilderPrice.append("<font color=\"#323232\">").append(NumberUtils.getPrice(unit.getSuggestionPrice())).append("</font>").append("<font color=\"#787878\">").append("元").append("</font>");
                }if (isHadAiCount){
                    oneLineInfoStringBuilderAi.append("<font color=\"#323232\">").append(NumberUtils.getInt(detailEntity.getProductUnitIdAndAiOcrCount(unit.getProductID()))).append("</font>").append("<font color=\"#787878\">").append(TextUtils.valueOfNoNull(unit.getProductUnit())).append("</font>");
                }
            }else{
                oneLineInfoStringBuilderPrice.append("<font color=\"#323232\">").append(NumberUtils.getInt(unit.getProductPlanCount())).append("</font>").append("<font color=\"#787878\">").append(TextUtils.valueOfNoNull(unit.getProductUnit())).append("</font>");
            }
        }

        // The price builder always holds at least the label's font tag, so the unit spacing is
        // always inserted before the AI segment.
        if (isHadAiCount && oneLineInfoStringBuilderAi.length() > 0){
            if(oneLineInfoStringBuilderPrice.length() > 0) {
                oneLineInfoStringBuilderPrice.append(CM01_LesseeCM.getUnitSpaceChars());
            }
            oneLineInfoStringBuilderPrice.append(oneLineInfoStringBuilderAi);
        }

        CharSequence charSequence;
        // Stock segment plus unit spacing is inserted at the front of the text. With stock
        // simulation on, stock is left out entirely.
        if((!CM01_LesseeCM.isEnableStockSimulate())){
            oneLineInfoStringBuilderStock.append(CM01_LesseeCM.getUnitSpaceChars());
            oneLineInfoStringBuilderPrice.insert(0,oneLineInfoStringBuilderStock);
            charSequence = Html.fromHtml(oneLineInfoStringBuilderPrice.toString());
        }else{
            charSequence = Html.fromHtml(oneLineInfoStringBuilderPrice.toString());
        }
        return charSequence;
    }



}
