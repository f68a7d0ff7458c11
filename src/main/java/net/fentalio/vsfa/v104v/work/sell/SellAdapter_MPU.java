/*
 * Drives a RecyclerView that edits an order as a three-level tree: group rows
 * (SellGroupEntity_MPU), product rows (OrderDetailProductEntity_MPU) under them, and use-type rows
 * (OrderUseTypeDetailProduct_MPU) under each product, plus two more row types that the QianHuo
 * fragment binds. convert picks a binder by view type. Product rows show unit info, the production
 * date and a use-type popup. Use-type rows hold price, count, remark and lot editors. Every count
 * change goes through StockOperationPresentation_MPU.changeUseCount, and every delete calls
 * restoreStockCount before the rows leave the list. Entities sit both in getData() and in their
 * parent's sub-item list, so each removal edits both. Most redraws are posted to a Handler rather
 * than run inside a bind or text callback.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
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
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.LotManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v128v.dealer_price_rule.DealerPriceRuleManager;
import net.fentalio.vsfa.v129v.jmlmp.SellCountWithAiCountLimitRatioManager;

/**
 * Abstract, with protected hooks (onGroupExpanded, onOrderDetailProductDeleted, the convert*
 * binders and the count watcher factory) that subclasses can override. Group, product and use-type
 * rows are told apart by view type, and the sell group is told apart from the others by its
 * subtitle.
 */
public abstract class SellAdapter_MPU extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    private static final String TAG = "SellAdapter_MPU";
    /**
     * View-type ids. Each one is registered with a layout in the constructor and has a branch in
     * convert. A type without a branch is bound to nothing.
     */
    public static final int TYPE_LEVEL_0 = 0;
    public static final int TYPE_LEVEL_1 = 1;
    public static final int TYPE_USE_TYPE = 2;
    public static final int TYPE_PRODUCT_GROUP = 3;
    public static final int TYPE_PRODUCT_GROUP_ITEM = 4;

    /**
     * The sell fragment supplies the sell group, the selected SKU list, the price customer group
     * id and the activity for popups. The QianHuo fragment supplies the other group and binds the
     * two product-group row types.
     */
    protected final SellFragment_MPU mSellFragment;
    protected final SellFragment_QianHuo_MPU mSellFragment_QianHuo;
    /**
     * Use-type key to long name, filled lazily by getUseTypeKeyAndNameMap. LinkedHashMap keeps the
     * configured key order, so the popup lists use types in that order.
     */
    private final Map<String,String> mUseTypeMap = new LinkedHashMap<>();
    /**
     * Set in onAttachedToRecyclerView and null until then. notifyDataSetChangedExceptMe and
     * scrollToPositionWithOffsetSafety do nothing while it is null.
     */
    private RecyclerView mRecyclerView;
    /**
     * Becomes true once the use-type popup has opened by itself, so it opens at most once per bind
     * cycle. Deleting a product sets it back to false.
     */
    private boolean isUseTypeAutoShowOnce = false;
    /**
     * Product id to entity. Loaded on first use by the commission text and then reused for the
     * adapter's lifetime.
     */
    private Map<String, ProductEntity> mRxsbTidAndEntityMap;

    public SellAdapter_MPU(SellFragment_MPU sellFragment, SellFragment_QianHuo_MPU sellFragment_qianhuo) {
        super(null);
        this.mSellFragment = sellFragment;
        this.mSellFragment_QianHuo = sellFragment_qianhuo;
        // The QianHuo fragment gets this adapter before any item type is registered, so
        // initAdapter must not rely on the layouts below.
        sellFragment_qianhuo.initAdapter(this);
        addItemType(TYPE_LEVEL_0, R.layout.new_work_sell_item_group);
        addItemType(TYPE_LEVEL_1, R.layout.sell_product_item_mpu);
        addItemType(TYPE_USE_TYPE, R.layout.vehicle_order_modify_list_usertype_item_mpu);

        addItemType(TYPE_PRODUCT_GROUP, R.layout.vehicle_order_product_group);
        addItemType(TYPE_PRODUCT_GROUP_ITEM, R.layout.vehicle_order_product_group_item);
    }

    /**
     * Called after the user expands a group. The group may have no sub items yet. Only one group is
     * expanded at a time, so the other group of the sell fragment is collapsed.
     */
    protected void onGroupExpanded(SellGroupEntity_MPU groupEntity) {
        // A subtitle equal to GROUP_TAG_SELL marks the sell group. Expanding the sell group
        // collapses QianHuo's group, and expanding any other group collapses m销售清单GroupEntity.
        if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
            collapseGroupEntity(mSellFragment_QianHuo.getGroupEntity());
        } else {
            collapseGroupEntity(mSellFragment.m销售清单GroupEntity);
        }
    }

    /**
     * Called after a product and its rows have left the list and their stock has been restored.
     * The product and stock status leave the fragment's selected list, so they can be added again.
     */
    protected void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU orderDetailProductEntity) {
        // The key is the SKU followed directly by the stock status. It has to match the form used
        // when the product was selected, or the entry stays and the product can't be picked again.
        mSellFragment.mSelectedProductSkuAndStatusList.remove(orderDetailProductEntity.getSKU() + orderDetailProductEntity.getStockStatus());
    }

    /**
     * A group whose sub items are null is left as it is. With an empty list there are no rows to
     * remove, so only the expanded flag is cleared. Otherwise the group's rows are collapsed at
     * its position, with animation and notification both turned off, so the caller must refresh
     * the view.
     */
    public void collapseGroupEntity(SellGroupEntity_MPU groupEntity) {
        LogEx.i(TAG,"collapseGroupEntity",groupEntity.getItemType(),"value.isExpanded()=",groupEntity.isExpanded(),groupEntity.getSubItems() == null ? -1 : groupEntity.getSubItems().size());
        if(groupEntity.getSubItems() == null){
            return;
        }else if(groupEntity.getSubItems().isEmpty()){
            if(groupEntity.isExpanded()){
                groupEntity.setExpanded(false);
            }
            return;
        }
        // -1 means the group row isn't in the adapter data, so there is nothing to collapse.
        int parentPosition = getParentPosition(groupEntity);
        if(parentPosition == -1){
            return;
        }
        collapse(parentPosition, false, false);
    }

    @Override
    protected void convert(final BaseViewHolder holder, MultiItemEntity multiEntity) {
        switch (holder.getItemViewType()) {
            case TYPE_LEVEL_0:
                convertGroup(holder, multiEntity);
                break;
            case TYPE_LEVEL_1:
                convertProductDetail(holder, multiEntity);
                break;
            case TYPE_USE_TYPE:
                convertUseTypeDetail(holder, multiEntity);
                break;
            case TYPE_PRODUCT_GROUP:
                mSellFragment_QianHuo.convertProductGroup(holder, multiEntity);
                break;
            case TYPE_PRODUCT_GROUP_ITEM:
                mSellFragment_QianHuo.convertProductGroupItem(holder, multiEntity);
                break;
        }
    }

    protected void convertGroup(BaseViewHolder helper, final MultiItemEntity multiEntity) {
        final SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) multiEntity;

        helper.setText(R.id.tv_sell_title, groupEntity.getSubTitle());

        // The arrow shows only when the group has at least one sub item. Its icon follows the
        // expanded flag on every bind.
        helper.setVisible(R.id.iv_groupshow,
                groupEntity.getSubItems() != null && !groupEntity.getSubItems().isEmpty());
        helper.setImageResource(R.id.iv_groupshow,
                groupEntity.isExpanded() ? R.drawable.ic_expand_up : R.drawable.ic_expand_down);

        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than bind time, because expanding or
                // collapsing other groups moves this row.
                int position = helper.getAdapterPosition();
                if (groupEntity.isExpanded()) {
                    LogEx.i(TAG, "onClick + groupEntity.isExpanded", groupEntity.getItemType());
                    collapse(position, false, false);
                } else {
                    // expandAll can't open a group with no sub items, so only the flag is set.
                    // onGroupExpanded still runs, which collapses the other group either way.
                    if(groupEntity.hasSubItem()) {
                        expandAll(position, false, true);
                    }else{
                        groupEntity.setExpanded(true);
                    }
                    SellAdapter_MPU.this.onGroupExpanded(groupEntity);
                    LogEx.i(TAG, "onClick + groupEntity onGroupExpanded", groupEntity.getItemType(),
                            groupEntity.getSubItems() == null ? -1 : groupEntity.getSubItems().size());
                }
                // A posted full refresh rebinds the arrow and the rows that the collapse or expand
                // moved.
                notifyDataSetChangedSafety();
            }
        });

    }

    protected void convertProductDetail(final BaseViewHolder helper, final MultiItemEntity multiEntity) {
        // Products sit directly under their group, so the parent position is the group row, and
        // the group's sub-item index gives the number shown on the row.
        final int parentPostion = getParentPosition(multiEntity);
        final SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(parentPostion);
        final OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) multiEntity;
        int adapterPosition = helper.getAdapterPosition();
        // The top line is hidden only on the first product row under its group. For example, with
        // the group at position 5, the product at 6 has no line and the one at 7 has one.
        helper.getView(R.id.upline).setVisibility(adapterPosition != parentPostion+1 ? View.VISIBLE : View.GONE);

        // The number is 1-based within the group. The third product of a group shows "3".
        helper.setText(R.id.txvSN, TextUtils.valueOfNoNull(groupEntity.getSubItemPosition(detailEntity)+1));
        StockStatusEnum.initTextView((TextView) helper.getView(R.id.tvProductStatus), detailEntity.getStockStatus());
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(detailEntity.getSKUName()));
        helper.setOnClickListener(R.id.tvProductPromotion, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showOkMessageBox(mContext, detailEntity.getSKUName(), TextUtils.valueOfNoNull(detailEntity.getPromotionContent()));
            }
        });
        // The promotion link shows only in the sell group and only when the promotion text is not
        // blank. The click handler is attached in every case.
        if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) && !TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getPromotionContent())) {
            helper.setVisible(R.id.tvProductPromotion, true);
        } else {
            helper.setVisible(R.id.tvProductPromotion, false);
        }

        // With lot selling on, the product row has no use-type popup. convertUseTypeDetail_Lot
        // binds one popup per lot instead, on the first use-type row of each lot.
        if (CM01_LesseeCM.isEnableSellWithLot()) {
            helper.getView(R.id.ivModify).setVisibility(View.GONE);
        } else {
            convertProductDetail_UseType(helper, groupEntity, detailEntity, adapterPosition,null);
        }

        // In display mode 1, showProductInfoAsList hides this button and wires ivDelete to the
        // same delete flow.
        helper.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convertProductDetail_onDeleteClick(groupEntity, detailEntity);
            }
        });
        showProductInfoAsList(helper, groupEntity, detailEntity);

        convertProductDetail_ProductionDate(helper, detailEntity);

        // A click toggles this product's use-type rows. Here the notify flag is true, so the
        // adapter updates the rows itself.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = helper.getAdapterPosition();
                LogEx.i(TAG, "holder.itemView", "detailEntity.isExpanded()=", detailEntity.isExpanded(), "pos=", position);
                if (detailEntity.isExpanded()) {
                    collapse(position, false, true);
                } else {
                    expandAll(position, false, true);
                }
            }
        });
    }

    /**
     * Fills up to one unit per unit view. Views past the unit count are hidden, so with 2 units
     * and 3 views the third is gone. The AI block shows only if the product has AI OCR counts, and
     * each unit reads its count by product id.
     */
    private void convertProductDetail_AiInfo(View[] unitViews, OrderDetailProductEntity_MPU detailEntity) {
        final List<ProductUnit> units = detailEntity.getUnits();
        for (int tIndex = 0,unitViewsLength=unitViews.length; tIndex < unitViewsLength; tIndex++) {
            View unitView = unitViews[tIndex];
            if (units.size() <= tIndex) {
                unitView.setVisibility(View.GONE);
            } else {
                unitView.setVisibility(View.VISIBLE);
                final ProductUnit unit = units.get(tIndex);

                unitView.findViewById(R.id.layoutAI).setVisibility(detailEntity.isHadAiOcrCount() ? View.VISIBLE : View.GONE);

                ((TextView) unitView.findViewById(R.id.txvAiCount)).setText(NumberUtils.getInt(detailEntity.getProductUnitIdAndAiOcrCount(unit.getProductID())));
                ((TextView) unitView.findViewById(R.id.txvUnit3)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));

            }
        }
    }

    /**
     * In the sell group each unit shows its suggestion price with a currency-per-unit suffix, and
     * the row appears only when recommended retail price display is on. In any other group each
     * unit always shows its plan count.
     */
    private void convertProductDetail_ProductInfo(View[] unitViews, SellGroupEntity_MPU groupEntity,OrderDetailProductEntity_MPU detailEntity) {
        final List<ProductUnit> units = detailEntity.getUnits();
        for (int tIndex = 0,unitViewsLength=unitViews.length; tIndex < unitViewsLength; tIndex++) {
            View unitView = unitViews[tIndex];
            if (units.size() <= tIndex) {
                unitView.setVisibility(View.GONE);
            } else {
                unitView.setVisibility(View.VISIBLE);
                final ProductUnit unit = units.get(tIndex);

                if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
                    unitView.findViewById(R.id.linearLayout_PriceInfo).setVisibility(CM01_LesseeCM.isNeedShowRecommendedRetailPrice() ? View.VISIBLE : View.GONE);
                    ((TextView) unitView.findViewById(R.id.txvPriceInfo)).setText(R.string.label_text_SuggestionPrice);
                    ((TextView) unitView.findViewById(R.id.txvPrice)).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getSuggestionPrice())));
                    ((TextView) unitView.findViewById(R.id.txvUnit1)).setText(String.format("%s%s",mSellFragment.getString(R.string.text_yuan_slash),TextUtils.valueOfNoNull(unit.getProductUnit())));

                } else {

                    unitView.findViewById(R.id.linearLayout_PriceInfo).setVisibility(View.VISIBLE);
                    ((TextView) unitView.findViewById(R.id.txvPriceInfo)).setText(R.string.label_text_OweGoods);
                    ((TextView) unitView.findViewById(R.id.txvPrice)).setText(NumberUtils.getInt(unit.getProductPlanCount()));
                    ((TextView) unitView.findViewById(R.id.txvUnit1)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));

                }

            }

        }
    }

    /**
     * A blank production date is replaced with today's date from VSfaInnerClock as yyyy-MM-dd, so
     * binding writes into the entity even when the date row is hidden.
     */
    private void convertProductDetail_ProductionDate(final BaseViewHolder holder, final OrderDetailProductEntity_MPU detailEntity) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getProductionDate())) {
            detailEntity.setProductionDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()));
        }
        // The separator and the date row are shown or hidden together, following
        // isPrintProductionDate.
        holder.getView(R.id.items_separator_line).setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        holder.getView(R.id.viewProductionDate).setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        holder.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
        holder.setOnClickListener(R.id.viewProductionDate, new View.OnClickListener() {
            @Override
            public void onClick(final View clickView) {
                // The chosen date goes straight into the entity and the row text without an
                // adapter refresh. An unchanged pick does nothing.
                DateTimePickerDialog calendarDialog = new DateTimePickerDialog(SellAdapter_MPU.this.mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        detailEntity.setProductionDate(newValue);
                        holder.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
                    }

                    @Override
                    public void onValueNoChanged(String newValue) {
                    }
                });
                // The picker opens on the stored date, or on today's date if none is stored.
                calendarDialog.setCurrentValue(TextUtils.isEmpty(detailEntity.getProductionDate()) ?  DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()) : detailEntity.getProductionDate());
                calendarDialog.setPickerType(DateTimePicker.PickerType.Date);
                calendarDialog.show();
                calendarDialog.setCancelBackground(R.drawable.btn_stroke_red, mContext.getResources().getColor(R.color.text_color_light_red));
                calendarDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, mContext.getResources().getColor(R.color.text_color_white));
            }
        });
    }

    /**
     * Shows the live stock count per unit, keyed by SKU, stock status and unit product id. The
     * block is hidden when stock simulation is enabled.
     */
    private void convertProductDetail_StockInfo(View[] unitViews, OrderDetailProductEntity_MPU detailEntity) {
        final List<ProductUnit> units = detailEntity.getUnits();
        for (int tIndex = 0,unitViewsLength=unitViews.length; tIndex < unitViewsLength; tIndex++) {
            View unitView = unitViews[tIndex];
            if (units.size() <= tIndex) {
                unitView.setVisibility(View.GONE);
            } else {
                final ProductUnit unit = units.get(tIndex);
                unitView.setVisibility(View.VISIBLE);

                unitView.findViewById(R.id.layoutStockInfo).setVisibility(CM01_LesseeCM.isEnableStockSimulate() ? View.GONE : View.VISIBLE);

                ((TextView) unitView.findViewById(R.id.txvCount)).setText(NumberUtils.getInt(StockOperationPresentation_MPU.getInstance().getCount(detailEntity.getSKU(), detailEntity.getStockStatus(), unit.getProductID())));
                ((TextView) unitView.findViewById(R.id.txvUnit2)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));

            }
        }
    }

    /**
     * When orderUseTypeDetailProductEntity is null, the popup works on all of the product's
     * use-type rows. When it is given, the popup works only on rows that share its lot. The icon
     * is INVISIBLE rather than GONE outside the sell group, so it keeps its space.
     */
    protected void convertProductDetail_UseType(BaseViewHolder helper, final SellGroupEntity_MPU groupEntity, final OrderDetailProductEntity_MPU detailEntity, final int adapterPosition, @Nullable OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductEntity) {
        ImageView ivModify = helper.getView(R.id.ivModify);
        ivModify.setVisibility(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) ? View.VISIBLE : View.INVISIBLE);

        ivModify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No activity means the fragment is detached, so no popup is opened.
                if(mSellFragment.getActivity()==null){
                    return ;
                }
                // The popup gets every configured use type, with those the product (or the lot)
                // already has marked as checked.
                VehicleOrderUseTypePopupWindow popupWindow = new VehicleOrderUseTypePopupWindow(v, mSellFragment.getActivity(),
                        getHadUseTypeList(detailEntity,orderUseTypeDetailProductEntity == null ? null : orderUseTypeDetailProductEntity.getLot()));

                popupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton button, boolean isChecked) {
                        // Each check box carries its use-type key in its tag.
                        String useTypeKey = (String) button.getTag();
                        if (isChecked) {
                            LogEx.i(TAG,"setUseTypeChangeListener.add","useType=",useTypeKey,"detailEntity=",detailEntity.getSKUName(),detailEntity.getStockStatus(),"detailEntity.isExpanded()=",detailEntity.isExpanded(),"PriceCustomerGroupdId=",mSellFragment.getProductPriceCustomerGroupdIdFinal());
                            // A key already present in the same scope is ignored, so a repeated
                            // check event never adds a second row.
                            if(getHadUseTypeKeyList(detailEntity,orderUseTypeDetailProductEntity == null ? null : orderUseTypeDetailProductEntity.getLot()).contains(useTypeKey)) {
                                return;
                            }
                            OrderUseTypeDetailProduct_MPU useTypeDetailProductEntity = OrderUseTypeDetailProduct_MPU.newInstance(useTypeKey, getUseTypeKeyAndNameMap().get(useTypeKey), detailEntity, mSellFragment.getProductPriceCustomerGroupdIdFinal());

                            // Without a lot the new row goes first. With a lot it takes the index
                            // of the clicked lot's first row, which pushes that row down, so the
                            // lot's rows stay together and the new row becomes the lot's first
                            // row.
                            int insertPosition = 0;
                            if(orderUseTypeDetailProductEntity != null){
                                useTypeDetailProductEntity.setLot(orderUseTypeDetailProductEntity.getLot());
                                int index = detailEntity.getSubItemPosition(orderUseTypeDetailProductEntity);
                                //noinspection ConstantConditions
                                insertPosition = index==-1 ? 0 : index;
                            }
                            detailEntity.addSubItem(insertPosition,useTypeDetailProductEntity);
                            // If the product is open, collapsing and re-expanding it rebuilds its
                            // rows in the adapter data so the new sub item shows at its index.
                            if(detailEntity.isExpanded()) {
                                collapse(adapterPosition,false,false);
                                expandAll(adapterPosition, false, false);
                            }
                            notifyDataSetChangedSafety();
                        } else {
                            LogEx.i(TAG,"setUseTypeChangeListener.del","useType=",useTypeKey,"detailEntity=",detailEntity.getSKUName(),detailEntity.getStockStatus());
                            deleteUseTypeDetail(detailEntity, useTypeKey, orderUseTypeDetailProductEntity == null ? null : orderUseTypeDetailProductEntity.getLot());
                        }
                    }
                });
            }
        });

        // The popup opens by itself only once, only when the feature is on, only when the icon is
        // visible, and only when the fragment is the selected step of a WorkStepManagerActivity.
        if(!isUseTypeAutoShowOnce && CM01_LesseeCM.isEnableUseTypeAutoShowOnce()
                && ivModify.getVisibility() == View.VISIBLE
                && mSellFragment.isVisible()
                && mSellFragment.requireActivity() instanceof WorkStepManagerActivity
                && ((WorkStepManagerActivity) mSellFragment.requireActivity()).isTheWorkStepSelected(mSellFragment)) {
            isUseTypeAutoShowOnce = true;
            // A 500 ms delay lets the row lay out first. The click runs through ThrottleHelper
            // under the popup's class name with 2000, so several rows binding at once open one
            // popup.
            ivModify.postDelayed(() -> ThrottleHelper.invoke(VehicleOrderUseTypePopupWindow.class.getSimpleName(), "", 2000, ivModify::performClick), 500);
        }
    }

    protected void convertProductDetail_onDeleteClick(SellGroupEntity_MPU groupEntity, OrderDetailProductEntity_MPU detailEntity) {
        // Cleared so that the next bound product can open the popup by itself again.
        isUseTypeAutoShowOnce = false;
        // An owe-group product is expected to have exactly one use-type row. Any other count is
        // logged and the click is ignored.
        if (SellGroupEntity_MPU.GROUP_TAG_OWE.equals(groupEntity.getSubTitle())) {
            List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
            if (subItems == null || subItems.size() != 1) {
                LogEx.e(TAG, "欠货组点击删除按钮时,理论上不会出现找不到UseTypeDetail的情况! size", (subItems == null ? "[null]" : subItems.size()));
                return;
            }
            OrderUseTypeDetailProduct_MPU useTypeEntity = subItems.get(0);

            // A row with no count has nothing to give back, so only a toast is shown.
            if (useTypeEntity.isHadNoCount()) {
                ToastEx.show(mSellFragment.getString(R.string.label_NotReallyReturnCount));
                return;
            }
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(String.format("%s ( %s ) %s", mSellFragment.getString(R.string.label_IsDeleteGoodsMsg), detailEntity.getSKUName(), mSellFragment.getString(R.string.label_AlsoGoodCount)))
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface p1, int p2) {
                            LogEx.i(TAG, "存在实际还货的情况.restoreStockCount","useTypeEntity=",useTypeEntity.getUseTypeName(),"detailEntity=",detailEntity.getSKUName(),detailEntity.getStockStatus());
                            // Only that one row's stock is restored. The product and its row stay
                            // in the list.
                            useTypeEntity.restoreStockCount();
                            notifyDataSetChangedSafety();
                        }
                    }).show();
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle(detailEntity.getSKUName())
                    .setMessage(R.string.label_info_DeleteEnsure)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface p1, int p2) {
                            convertProductDetail_onDeleteClick_DeleteIt(groupEntity, detailEntity);
                        }
                    }).show();
        }
    }

    /**
     * Use-type rows leave the adapter data first, and the product's stock is restored only if it
     * had such rows. Then the product leaves both the data and its group, and
     * onOrderDetailProductDeleted frees its SKU and status for reselection.
     */
    private void convertProductDetail_onDeleteClick_DeleteIt(SellGroupEntity_MPU groupEntity, OrderDetailProductEntity_MPU detailEntity) {
        List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
        LogEx.i(TAG,"convertProductDetail_onDeleteClick_DeleteIt","useTypeList=",subItems==null?-1:subItems.size(),"detailEntity=",detailEntity.getSKUName(),detailEntity.getStockStatus());
        if (subItems != null && !subItems.isEmpty()) {
            getData().removeAll(subItems);
            detailEntity.restoreStockCount();
        }
        getData().remove(detailEntity);
        groupEntity.removeSubItem(detailEntity);
        onOrderDetailProductDeleted(detailEntity);
        notifyDataSetChangedSafety();
    }
    public void convertProductDetail_onDeleteClick_DeleteItAll(SellGroupEntity_MPU groupEntity) {
        LogEx.i(TAG,"delete.all",groupEntity.getItemType(),groupEntity.getSubItems()==null?-1:groupEntity.getSubItems().size());
        if (groupEntity.getSubItems() != null && !groupEntity.getSubItems().isEmpty()) {
            // The loop runs over a copy, because removeSubItem changes the group's own list while
            // it runs.
            ArrayList<OrderDetailProductEntity_MPU> list = new ArrayList<>(groupEntity.getSubItems());
            for (OrderDetailProductEntity_MPU detailEntity : list) {
                List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
                if (subItems != null && !subItems.isEmpty()) {
                    getData().removeAll(subItems);
                    detailEntity.restoreStockCount();
                }
                getData().remove(detailEntity);
                groupEntity.removeSubItem(detailEntity);
                onOrderDetailProductDeleted(detailEntity);
            }
            // Unlike the single delete, this refreshes at once rather than through a posted
            // Handler.
            notifyDataSetChanged();
        }
    }

    protected void convertUseTypeDetail(final BaseViewHolder helper, final MultiItemEntity multiEntity) {
        final OrderUseTypeDetailProduct_MPU useTypeEntity = (OrderUseTypeDetailProduct_MPU) multiEntity;

        // Climbs two levels: the use-type row's parent is its product, and the product's parent is
        // its group.
        final OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) getItem(getParentPosition(multiEntity));
        final int parentPosition = getParentPosition(detailEntity);
        final SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(parentPosition);

        // The top line is gone for the first use-type row directly under its product.
        helper.setGone(R.id.topLine, helper.getAdapterPosition()!=getParentPosition(multiEntity)+1);

        convertUseTypeDetail_UseType(helper, useTypeEntity, detailEntity, groupEntity);

        convertUseTypeDetail_Units(helper, useTypeEntity, detailEntity, groupEntity);

        convertUseTypeDetail_Remark(helper, useTypeEntity);

        convertUseTypeDetail_Lot(helper, groupEntity, detailEntity, parentPosition, useTypeEntity);

    }


    /**
     * Lot controls show only with lot selling on, and only on the first row of each run of equal
     * lots. That row carries the lot text (or a placeholder), lot edit, add-lot, delete-lot and
     * the use-type popup for that lot.
     */
    private void convertUseTypeDetail_Lot(BaseViewHolder helper, SellGroupEntity_MPU groupEntity, final OrderDetailProductEntity_MPU detailEntity, final int adapterPosition, final OrderUseTypeDetailProduct_MPU useTypeEntity) {
        if(!CM01_LesseeCM.isEnableSellWithLot()) {
            helper.getView(R.id.layoutLot).setVisibility(View.GONE);
            return;
        }

        if(!convertUseTypeDetail_Lot_isTheFirstLot(detailEntity, useTypeEntity)) {
            helper.getView(R.id.layoutLot).setVisibility(View.GONE);
            return;
        }

        helper.getView(R.id.layoutLot).setVisibility(View.VISIBLE);

        helper.setText(R.id.tvLot, TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(useTypeEntity.getLot(), TextUtils.getString(R.string.label_click_and_set_date)));

        helper.setOnClickListener(R.id.tvLot,new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                convertUseTypeDetail_Lot_edit(useTypeEntity, detailEntity);
            }
        });

        convertProductDetail_UseType(helper, groupEntity, detailEntity, adapterPosition, useTypeEntity);

        helper.setOnClickListener(R.id.btnAddLot,new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                convertUseTypeDetail_add(useTypeEntity, detailEntity, adapterPosition);
            }
        });

        helper.setOnClickListener(R.id.imgDelete,new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                convertUseTypeDetail_Lot_delete(useTypeEntity, detailEntity);
            }
        });
    }

    private void convertUseTypeDetail_Lot_delete(final OrderUseTypeDetailProduct_MPU useTypeEntity, final OrderDetailProductEntity_MPU detailEntity) {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext)
                .setTitle(useTypeEntity.getLot())
                .setMessage(R.string.label_info_DeleteEnsure)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface p1, int p2) {
                        List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
                        // Deleting is refused when there are fewer than two rows, or when all rows
                        // share one lot, so the product always keeps at least one lot.
                        if (subItems == null || subItems.size() <= 1  || onlyOneLot(subItems)) {
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_need_atless_one));
                            return;
                        }
                        // Matches are collected first and removed after, because removeSubItem
                        // changes subItems during the loop. Each matched row has its stock
                        // restored before it is removed.
                        List<OrderUseTypeDetailProduct_MPU> deleteList = new ArrayList<>();
                        for (OrderUseTypeDetailProduct_MPU useType : subItems) {
                            if (android.text.TextUtils.equals(useType.getLot(), useTypeEntity.getLot())) {
                                deleteList.add(useType);
                            }
                        }
                        for (OrderUseTypeDetailProduct_MPU useType : deleteList) {
                            useType.restoreStockCount();
                            detailEntity.removeSubItem(useType);
                            getData().remove(useType);
                        }
                        if (deleteList.isEmpty()) {
                            return;
                        }
                        LogEx.i(TAG, "deleteUseTypeDetail",
                                "删除的同批次数量=", deleteList.size(),
                                "lot=", useTypeEntity.getLot(),
                                "useType=", useTypeEntity.getUseTypeKey(),
                                "size=", subItems.size(),
                                "detailEntity=", detailEntity.getSKUName(), detailEntity.getStockStatus());
                        notifyDataSetChangedSafety();
                    }

                    // Counts distinct lots, with null lots read through valueOfNoNull, and stops
                    // at the second one. Lots A, A, B return false at B. Lots A, A return true.
                    private boolean onlyOneLot(List<OrderUseTypeDetailProduct_MPU> subItems) {
                        Set<String> set = new HashSet<>();
                        for (OrderUseTypeDetailProduct_MPU subItem : subItems) {
                            set.add(TextUtils.valueOfNoNull(subItem.getLot()));
                            if (set.size() > 1) {
                                return false;
                            }
                        }
                        return true;
                    }
                }).create());
    }

    /**
     * Renames every row of the old lot to the picked lot. If rows of another lot already use the
     * picked value, it is refused. With rows A, A, B, renaming A to B is refused and renaming A to
     * C renames both A rows. Picking the same lot again passes, because those rows match oldLot.
     */
    private void convertUseTypeDetail_Lot_edit(final OrderUseTypeDetailProduct_MPU useTypeEntity, final OrderDetailProductEntity_MPU detailEntity) {
        String oldLot = useTypeEntity.getLot();
        LotManager.showLotPicker(mSellFragment.requireContext(), oldLot, (calendar, lot) -> {
            if (detailEntity.getSubItems() == null) {
                return;
            }
            for (OrderUseTypeDetailProduct_MPU useType : detailEntity.getSubItems()) {
                if (!android.text.TextUtils.equals(oldLot, useType.getLot())
                        && lot.equals(useType.getLot())) { // 存在其他批次的相同数据
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.info_same_batch, lot), TextUtils.getString(R.string.info_need_diff_batch));
                    return;
                }
            }
            for (OrderUseTypeDetailProduct_MPU useType : detailEntity.getSubItems()) {
                if (android.text.TextUtils.equals(oldLot, useType.getLot())) {
                    useType.setLot(lot);
                }
            }
            notifyDataSetChangedSafety();
        }, null);
    }

    /**
     * True when the row isn't found, when it is the first sub item, or when the previous row's lot
     * differs. With lots A, A, B, indexes 0 and 2 are first and index 1 isn't. This relies on rows
     * of one lot being adjacent.
     */
    private boolean convertUseTypeDetail_Lot_isTheFirstLot(OrderDetailProductEntity_MPU detailEntity, OrderUseTypeDetailProduct_MPU useTypeEntity) {
        //noinspection ConstantConditions
        int index = detailEntity.getSubItemPosition(useTypeEntity);
        if (index != -1) {
            index--;
            if (index != -1) {
                return !android.text.TextUtils.equals(detailEntity.getSubItem(index).getLot(), useTypeEntity.getLot());
            }
        }
        return true;
    }

    private void convertUseTypeDetail_Remark(BaseViewHolder helper, OrderUseTypeDetailProduct_MPU useTypeEntity) {
        if(!CM01_LesseeCM.isNeedShowRemark4SellDetail()) {
            helper.getView(R.id.layoutRemark).setVisibility(View.GONE);
            return;
        }

        helper.getView(R.id.layoutRemark).setVisibility(View.VISIBLE);
        TextView etRemark = helper.getView(R.id.etRemark);
        // The view is recycled, so the watcher from its previous bind is kept in the tag and
        // removed before setText. Otherwise setText would write this text into the previous row's
        // entity.
        TextWatcher oldWatcher = (TextWatcher) etRemark.getTag();
        if(oldWatcher != null) {
            etRemark.removeTextChangedListener(oldWatcher);
        }

        etRemark.setText(useTypeEntity.getRemark());

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke goes straight into the entity's remark, with no refresh.
                useTypeEntity.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        etRemark.setTag(textWatcher);
        etRemark.addTextChangedListener(textWatcher);
    }

    /**
     * Each unit view gets its unit label, then its price editor, then its count editor.
     */
    protected void convertUseTypeDetail_Unit(final BaseViewHolder helper, final View unitView, final OrderDetailProductEntity_MPU detailEntity, final SellGroupEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unit) {
        ((TextView) unitView.findViewById(R.id.txvUnit)).setText(String.format("%s:", TextUtils.valueOfNoNull(unit.getProductUnit())));
        convertUseTypeDetail_Unit_Price(helper, unitView, useTypeEntity, unit);
        convertUseTypeDetail_Unit_Count(helper, unitView, detailEntity, groupEntity, useTypeEntity, unit);
    }

    /**
     * Binds the unit's price field (and the flavour's cost, profit or commission fields).
     */
    protected void convertUseTypeDetail_Unit_Price(final BaseViewHolder helper, final View unitView, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unit) {
        ((TextView) unitView.findViewById(R.id.txvLabel1)).setText(TextUtils.getString(R.string.label_text_Price));
        PriceEditView edtPrice = unitView.findViewById(R.id.edtPrice);
        edtPrice.setProductName(unit.getProductName());
        // The price is editable only for rows with a valid price that aren't gifts. The limits
        // apply only when the unit enables them and isNotTeJiaAndNeedCtrlPrice holds. A missing
        // max or min reads as 0.
        if (useTypeEntity.isHadValidPriceAndNotGiftType()) {
            edtPrice.setEnablePriceLimit(unit.isEnablePriceLimits() && useTypeEntity.isHadValidPriceAndNotGiftType() && useTypeEntity.isNotTeJiaAndNeedCtrlPrice());
            edtPrice.setMaxPrice(Utils.obj2double(unit.getMaxPrice(), 0));
            edtPrice.setMinPrice(Utils.obj2double(unit.getMinPrice(), 0));
            edtPrice.setEnabled(true);
            // The text is set without notifying, so binding doesn't fire onPriceChanged or refresh
            // other rows.
            edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getProductPrice())));

            DealerPriceRuleManager.setOnClickListener(mSellFragment.requireContext(), unit, edtPrice);

            edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                @Override
                public double getLastPrice() {
                    return Utils.obj2double(unit.getProductPrice());
                }

                @Override
                public void onPriceChanged(double price) {
                    // A new price is stored formatted, the profit text on this unit is updated in
                    // place, and every other row is refreshed.
                    unit.setProductPrice(NumberUtils.getPrice(price));
                    ((TextView) unitView.findViewById(R.id.txvInfo3)).setText(convertUseTypeDetail_Unit_getProfit(unit));
                    notifyDataSetChangedExceptMe(helper.getAdapterPosition());
                }
            });
        } else {
            // The listener is removed, so a recycled editor shown as 0 can't write into this unit.
            edtPrice.setOnPriceChangeListener(null);
            edtPrice.setEnablePriceLimit(false);
            edtPrice.setEnabled(false);
            edtPrice.setPriceTextNoNotify("0");
            DealerPriceRuleManager.convertFakeButton2EditText(edtPrice);
        }

        if (BuildConfig.IS_DEV_FOR_JMLMF) {
            convertUseTypeDetail_Unit_Price2_JMLMF(helper, unitView, useTypeEntity, unit);
        }

        if (BuildConfig.IS_DEV_FOR_JMLMF) {
            convertUseTypeDetail_Unit_Price3_JMLMF(unitView, unit);
        }

        if (BuildConfig.IS_DEV_FOR_JML &&!VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
            convertUseTypeDetail_Unit_Price3_JMLYP_FangXiao(unitView, unit);
        }
    }

    /**
     * Binds the unit's count field with its watcher and the minus and plus buttons.
     */
    protected void convertUseTypeDetail_Unit_Count(final BaseViewHolder helper, final View unitView, final OrderDetailProductEntity_MPU detailEntity, final SellGroupEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unit) {
        // All earlier watchers are cleared before setText, so filling in the stored count fires no
        // watcher and no stock change. The fresh watcher is attached only after the text is in
        // place.
        EditTextEx2 edtCount = unitView.findViewById(R.id.edtCount);
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeEntity));
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(unit.getProductCount())));
        edtCount.addTextChangedListener(convertUseTypeDetail_getCountTextWatcher(helper, unitView, detailEntity, groupEntity, useTypeEntity, unit, edtCount));
        edtCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    return;
                }
                EditTextEx2 edtCountCur = (EditTextEx2) v;
                // On focus, a count of 0 is blanked so that typing replaces it instead of
                // appending to it.
                int count = Utils.obj2int(edtCountCur.getText().toString().trim(), 0);
                if (count == 0) {
                    edtCountCur.setText("");
                }
            }
        });

        unitView.findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(SellAdapter_MPU.this.mContext, helper.getConvertView());
                int count = Utils.obj2int(edtCount, 0);
                // Minus stops at 0. The new text passes through the watcher like typed input.
                if (count > 0) {
                    edtCount.setText(String.valueOf(--count));
                    edtCount.setSelection(edtCount.getText().toString().length());
                }
            }
        });

        unitView.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(SellAdapter_MPU.this.mContext, helper.getConvertView());
                int count = Utils.obj2int(edtCount, 0);
                // Plus has no upper bound here. The count watcher checks the plan and the stock
                // and reverts the text if they refuse.
                count++;
                edtCount.setText(String.valueOf(count));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });

    }

    private void convertUseTypeDetail_Unit_Price2_JMLMF(BaseViewHolder helper, View unitView, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unit) {
        unitView.findViewById(R.id.layoutInfo2).setVisibility(View.VISIBLE);
        ((TextView) unitView.findViewById(R.id.txvLabel2)).setText(TextUtils.getString(R.string.s1309));
        PriceEditView edtPrice2 = unitView.findViewById(R.id.edtPrice2);
        // The cost editor's upper limit is the unit's max price and its lower limit is 0. The
        // limit applies under the same conditions as the sale price editor.
        edtPrice2.setEnablePriceLimit(unit.isEnablePriceLimits() && useTypeEntity.isHadValidPriceAndNotGiftType() && useTypeEntity.isNotTeJiaAndNeedCtrlPrice());
        edtPrice2.setMaxPrice(Utils.obj2double(unit.getMaxPrice(), 0));
        edtPrice2.setMinPrice(0);
        edtPrice2.setProductName(unit.getProductName());
        edtPrice2.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public double getLastPrice() {
                return Utils.obj2double(unit.getCostPrice());
            }

            @Override
            public void onPriceChanged(double price) {
                // A new cost is stored formatted, the profit text is updated, and the other rows
                // are refreshed.
                unit.setCostPrice(NumberUtils.getPrice(price));
                ((TextView) unitView.findViewById(R.id.txvInfo3)).setText(convertUseTypeDetail_Unit_getProfit(unit));
                notifyDataSetChangedExceptMe(helper.getAdapterPosition());
            }
        });
        // Rows without a valid price, or gift rows, show a cost of 0 and the editor is disabled.
        // The listener was attached above in either case.
        if (useTypeEntity.isHadValidPriceAndNotGiftType()) {
            edtPrice2.setEnabled(true);
            edtPrice2.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getCostPrice())));
        } else {
            edtPrice2.setPriceTextNoNotify("0");
            edtPrice2.setEnabled(false);
        }
    }

    private void convertUseTypeDetail_Unit_Price3_JMLMF(View unitView, ProductUnit unit) {
        unitView.findViewById(R.id.layoutInfo3).setVisibility(View.VISIBLE);
        ((TextView) unitView.findViewById(R.id.txvLabel3)).setText(TextUtils.getString(R.string.s1144));
        ((TextView) unitView.findViewById(R.id.txvInfo3)).setText(convertUseTypeDetail_Unit_getProfit(unit));
    }

    private void convertUseTypeDetail_Unit_Price3_JMLYP_FangXiao(View unitView, ProductUnit unit) {
        unitView.findViewById(R.id.layoutInfo3).setVisibility(View.VISIBLE);
        ((TextView) unitView.findViewById(R.id.txvLabel3)).setText(TextUtils.getString(R.string.z2108));
        ((TextView) unitView.findViewById(R.id.txvLabel3)).setTextColor(Color.BLUE);
        ((TextView) unitView.findViewById(R.id.txvInfo3)).setText(convertUseTypeDetail_Unit_Price3_JMLYP_FangXiao_getTiCheng(unit));
        ((TextView) unitView.findViewById(R.id.txvInfo3)).setTextColor(Color.BLUE);
    }

    /**
     * The figure is the unit count times the product entity's "Rate" value, and a product missing
     * from the map gives 0. A count of 4 with a Rate of 1.5 gives 6, formatted by getPrice.
     */
    private CharSequence convertUseTypeDetail_Unit_Price3_JMLYP_FangXiao_getTiCheng(ProductUnit unit) {
        if(mRxsbTidAndEntityMap == null) {
            ProductEntity.ProductEntityDao dao = new ProductEntity.ProductEntityDao(VSfaApplication.getInstance());
            mRxsbTidAndEntityMap = dao.getTidAndEntity4JML_RXSB_Cached();
        }
        BaseEntity productEntity = mRxsbTidAndEntityMap.get(unit.getProductID());
        if (productEntity == null) {
            return NumberUtils.getPrice(0);
        }
        return NumberUtils.getPrice(MathUtils.multiply(unit.getProductCount(), productEntity.getValueNoNull("Rate")));
    }

    private CharSequence convertUseTypeDetail_Unit_getProfit(ProductUnit unit) {
        // Profit is sale price minus cost price. For example, 12.5 minus 10 shows as 2.5.
        return NumberUtils.getPrice(MathUtils.subtract(unit.getProductPrice(), unit.getCostPrice()));
    }

    protected void convertUseTypeDetail_Units(BaseViewHolder helper, final OrderUseTypeDetailProduct_MPU useTypeEntity, final OrderDetailProductEntity_MPU detailEntity, final SellGroupEntity_MPU groupEntity) {
        // Only three unit views exist, so any units past the third aren't shown.
        View[] unitViews = new View[]{helper.getView(R.id.layoutProductUnit0), helper.getView(R.id.layoutProductUnit1), helper.getView(R.id.layoutProductUnit2)};
        for (int tIndex = 0, unitViewsLength = unitViews.length; tIndex < unitViewsLength; tIndex++) {
            View unitView = unitViews[tIndex];
            if (useTypeEntity.getUnits().size() > tIndex) {
                convertUseTypeDetail_Unit(helper, unitView, detailEntity, groupEntity, useTypeEntity, useTypeEntity.getUnits().get(tIndex));
                unitView.setVisibility(View.VISIBLE);
            } else {
                unitView.setVisibility(View.GONE);
            }
        }
    }

    protected void convertUseTypeDetail_UseType(BaseViewHolder helper, final OrderUseTypeDetailProduct_MPU useTypeEntity, final OrderDetailProductEntity_MPU detailEntity, SellGroupEntity_MPU groupEntity) {
        TextView tvUseType = helper.getView(R.id.tvUseType);
        C042.setTextViewStyleByUseTypeKey(mContext, tvUseType, useTypeEntity.getUseTypeKey());
        // The listener is cleared first, because a recycled view could still hold one that deletes
        // from another group.
        tvUseType.setOnClickListener(null);
        if(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())){
            tvUseType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(useTypeEntity.getUseTypeName())
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface p1, int p2) {
                                    // The delete runs within the row's own lot.
                                    // deleteUseTypeDetail still refuses when the product has only
                                    // one row.
                                    deleteUseTypeDetail(detailEntity, useTypeEntity.getUseTypeKey(), useTypeEntity.getLot());
                                }
                            }).show();
                }
            });
        }
        ((TextView) helper.getView(R.id.txvInfo))
                .setText(CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell()!=2 ? null : showProductInfoAsOneLineTextBesideUseType(useTypeEntity, detailEntity, groupEntity));
    }

    private void convertUseTypeDetail_add(final OrderUseTypeDetailProduct_MPU useTypeEntity, final OrderDetailProductEntity_MPU detailEntity, final int oldPos) {
        // Adds a new lot with use type "01". A lot value that any row already has is refused with
        // a message.
        LotManager.showLotPicker(mSellFragment.requireContext(), "", (calendar, lot) -> {
            if (detailEntity.getSubItems() != null) {
                for (OrderUseTypeDetailProduct_MPU useType : detailEntity.getSubItems()) {
                    if (lot.equals(useType.getLot())) {  // 存在相同批次数据
                        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.info_same_batch, lot), TextUtils.getString(R.string.info_need_diff_batch));
                        return;
                    }
                }
            }

            LogEx.i(TAG, "lot.add", "detailEntity=", detailEntity.getSKUName(),detailEntity.getStockStatus(),"detailEntity.isExpanded()=",detailEntity.isExpanded());
            OrderUseTypeDetailProduct_MPU useTypeDetailProductEntity = OrderUseTypeDetailProduct_MPU.newInstance("01", getUseTypeKeyAndNameMap().get("01"), detailEntity, mSellFragment.getProductPriceCustomerGroupdIdFinal());

            useTypeDetailProductEntity.setLot(lot);
            //noinspection ConstantConditions
            int index = detailEntity.getSubItemPosition(useTypeEntity);

            // The new row goes at the index of the clicked lot's first row, so it sits just before
            // that lot.
            detailEntity.addSubItem(index, useTypeDetailProductEntity);
            // If the product is open, collapsing and re-expanding it rebuilds its rows in the
            // adapter data. oldPos is the position captured at bind time.
            if(detailEntity.isExpanded()) {
                collapse(oldPos,false,false);
                expandAll(oldPos, false, false);
            }

            notifyDataSetChangedSafety();
        }, null);
    }

    @NonNull
    protected TextWatcher convertUseTypeDetail_getCountTextWatcher(final BaseViewHolder helper, final View unitView, final OrderDetailProductEntity_MPU detailEntity, final SellGroupEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unit, final EditTextEx2 edtCount) {
        // Subclasses can return a subclass of CountTextWatcher, for example to override
        // onAfterCountChanged.
        return new CountTextWatcher(helper, unitView, detailEntity, groupEntity, useTypeEntity, unit, edtCount);
    }

    /**
     * Watches one unit's count field: checks the plan and the stock, keeps the accepted count on
     * the unit, and tells onAfterCountChanged of each accepted change.
     */
    public class CountTextWatcher implements TextWatcher {
        protected final BaseViewHolder helper;
        protected final View unitView;
        protected final OrderDetailProductEntity_MPU detailEntity;
        protected final SellGroupEntity_MPU groupEntity;
        protected final OrderUseTypeDetailProduct_MPU useTypeEntity;
        protected final ProductUnit unit;
        protected final EditTextEx2 edtCount;

        public CountTextWatcher(BaseViewHolder helper, View unitView, OrderDetailProductEntity_MPU detailEntity, SellGroupEntity_MPU groupEntity, OrderUseTypeDetailProduct_MPU useTypeEntity, ProductUnit unit, EditTextEx2 edtCount) {
            this.helper = helper;
            this.unitView = unitView;
            this.detailEntity = detailEntity;
            this.groupEntity = groupEntity;
            this.useTypeEntity = useTypeEntity;
            this.unit = unit;
            this.edtCount = edtCount;
        }

        /**
         * Called after the unit has taken the new count.
         */
        public void onAfterCountChanged(int newValue, int oldValue) {
        }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or non-numeric text counts as 0.
                int newUseSmallCount = Utils.obj2int(s.toString(), 0);
                LogEx.i(TAG, "afterTextChanged", "newUseSmallCount=", newUseSmallCount, unit.getProductID(), unit.getProductName());
                // Sell-group counts are checked only against stock. Other groups are also capped
                // by the unit's plan count: with a plan of 5, typing 7 restores the stored count
                // and shows a toast, while typing 5 goes on to the stock check.
                if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
                    checkProductStock(newUseSmallCount);
                } else {
                    int maxNeedCount = Utils.obj2int(unit.getProductPlanCount(), 0);
                    if (maxNeedCount >= newUseSmallCount) {
                        checkProductStock(newUseSmallCount);
                    } else {
                        // Watchers are removed while the old text is put back, so the revert
                        // doesn't re-enter afterTextChanged. Only this watcher is added back.
                        edtCount.clearAllTextChangedListener();
                        edtCount.setText(unit.getProductCount());
                        edtCount.setSelection(edtCount.getText().toString().length());
                        edtCount.addTextChangedListener((TextWatcher) this);
                        ToastEx.show(mSellFragment.getString(R.string.label_info_ExceedGuantityGoods));
                    }
                }
            }

            private void checkProductStock(int newUseSmallCount) {
                // With the JMLMP flavour, a refusal from the AI ratio check has already reverted
                // the text, so nothing else runs, not even the refresh.
                if(BuildConfig.IS_DEV_FOR_JMLMP && checkProductStock_JMLMP(newUseSmallCount)) {
                    return;
                }
                // Stock gets both the old and the new count, so it can move by the difference.
                // Going from 2 to 5 asks for 3 more.
                boolean canUse = StockOperationPresentation_MPU.getInstance().changeUseCount(
                        useTypeEntity.getSKU(), useTypeEntity.getStockStatus(), unit.getProductID(),
                        unit.getProductCountAsInt(), newUseSmallCount);
                if (canUse) {
                    int oldUseSmallCount = unit.getProductCountAsInt();
                    unit.setProductCount(String.valueOf(newUseSmallCount));
                    // The hook runs only after the unit holds the new count, with new and old in
                    // that order.
                    onAfterCountChanged(newUseSmallCount, oldUseSmallCount);
                } else {
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(unit.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);
                    ToastEx.show(mSellFragment.getString(R.string.label_InputOweGoodCountMore));
                }

                // Every row except this use-type row is refreshed. Rebinding it would call setText
                // on the field being typed in.
                notifyDataSetChangedExceptMe(helper.getAdapterPosition());

                ((TextView) helper.getView(R.id.txvInfo))
                        .setText(CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() != 2 ? null : showProductInfoAsOneLineTextBesideUseType(useTypeEntity, detailEntity, groupEntity));
                // Only the JML flavour, outside dual-server mode, recomputes the commission figure
                // from the new count.
                if (BuildConfig.IS_DEV_FOR_JML && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    ((TextView) unitView.findViewById(R.id.txvInfo3)).setText(convertUseTypeDetail_Unit_Price3_JMLYP_FangXiao_getTiCheng(unit));
                }
            }

            private boolean checkProductStock_JMLMP(int newUseSmallCount) {
                // Returns true after restoring the stored count when the manager refuses the
                // change. Returns false and changes nothing when it allows it.
                if(SellCountWithAiCountLimitRatioManager.checkIsCanNotContinue(
                        TAG, mSellFragment, unit, unit.getProductCountAsInt(), newUseSmallCount, true)) {
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(unit.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);
                    return true;
                }
                return false;
            }
    }

    protected void deleteUseTypeDetail(OrderDetailProductEntity_MPU detailEntity, String useTypeKey, @Nullable String lot) {
        List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
        LogEx.i(TAG,"deleteUseTypeDetail","lot=",lot,"useType=",useTypeKey,subItems==null?-1:subItems.size(),"detailEntity=",detailEntity.getSKUName(),detailEntity.getStockStatus());
        // The at-least-one rule counts all rows of the product, not only those of the given lot.
        if (subItems == null || subItems.size() <= 1) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_need_atless_one));
        } else {
            for (OrderUseTypeDetailProduct_MPU useType : subItems) {
                // A non-blank lot limits the search to rows of that lot. A blank or null lot
                // searches all rows.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lot) && !android.text.TextUtils.equals(lot, useType.getLot())) { // 如果使用批次号,那么过滤出该批次号的数据
                    continue;
                }
                // Only the first matching row is removed, after its stock is restored. The loop
                // stops at once, since the list it walks has just changed.
                if (useType.getUseTypeKey().equals(useTypeKey)) {
                    useType.restoreStockCount();
                    detailEntity.removeSubItem(useType);
                    getData().remove(useType);
                    notifyDataSetChangedSafety();
                    break;
                }
            }
        }
    }

    private List<String> getHadUseTypeKeyList(OrderDetailProductEntity_MPU detailEntity, String lot) {
        List<String> subItemList = new ArrayList<>();
        List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
        if (subItems != null && subItems.size() > 0) {
            for (OrderUseTypeDetailProduct_MPU useType : subItems) {
                // A non-blank lot gives only the keys used in that lot. Otherwise the keys of all
                // rows are given, and a key used in two lots appears twice.
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lot)) {
                    if(android.text.TextUtils.equals(useType.getLot(), lot)) { // 仅获取该批次已选择的项
                        subItemList.add(useType.getUseTypeKey());
                    }
                } else{
                    subItemList.add(useType.getUseTypeKey());
                }
            }
        }
        return subItemList;
    }

    private List<UseTypeEntity> getHadUseTypeList(OrderDetailProductEntity_MPU detailEntity, @Nullable String lot) {
        // A null lot is passed through valueOfNoNull, so the key list covers the product's rows
        // without a null lot argument.
        List<String> hadUseTypeKeyList = getHadUseTypeKeyList(detailEntity, TextUtils.valueOfNoNull(lot));
        List<UseTypeEntity> useTypeList = new ArrayList<>();
        for (Map.Entry<String, String> entry : getUseTypeKeyAndNameMap().entrySet()) {
            UseTypeEntity useTypeEntity = new UseTypeEntity();
            useTypeEntity.setChecked(hadUseTypeKeyList.contains(entry.getKey()));
            useTypeEntity.setUseType(entry.getValue());
            useTypeEntity.setUseTypeKey(entry.getKey());
            useTypeList.add(useTypeEntity);
        }
        return useTypeList;
    }

    private Map<String,String> getUseTypeKeyAndNameMap() {
        // The map is built once from the configured sell use types. If that list is empty, the map
        // stays empty and is rebuilt on every call.
        if (mUseTypeMap.isEmpty()) {
            List<String> useTypeKeyList4Sell = CM01_LesseeCM.getUseTypeKeyList4Sell();
            for (String useTypeKey : useTypeKeyList4Sell) {
                mUseTypeMap.put(useTypeKey, C042.getUseTypeLongName(useTypeKey));
            }
        }
        return mUseTypeMap;
    }

    protected void notifyDataSetChangedExceptMe(final int meIndex) {
        // new Handler() uses the calling thread's Looper, so the refresh runs after the current
        // bind or text callback returns. meIndex is fixed when the call is made.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView != null && meIndex != -1) {
                    notifyItemRangeChanged(0, meIndex);
                    // Every data row before and after meIndex is refreshed, never meIndex itself. For
                    // example, meIndex 3 with 10 items refreshes positions 0 to 2 and 4 to 9.
                    // Nothing happens for -1 or before the adapter is attached. The footer row (the
                    // order remark) is left out: its one view can't take a second holder.
                    notifyItemRangeChanged(meIndex+1, getData().size() - (meIndex+1));
                }
            }
        });
    }

    protected void notifyDataSetChangedSafety() {
        // Posting keeps notifyDataSetChanged out of the click, dialog or bind callback that asked
        // for it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The view is stored before super runs, so the notify and scroll helpers can use it from
        // here on.
        this.mRecyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void scrollToPositionWithOffsetSafety(@Nullable MultiItemEntity multiItemEntity) {
        if (multiItemEntity == null || mRecyclerView == null || !(mRecyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        // Posted so the scroll runs after pending layout. The index is looked up when the post
        // runs, and offset 0 puts the item at the top.
        mRecyclerView.postDelayed(() -> ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(getData().indexOf(multiItemEntity), 0), 0);
    }

    private void showProductInfoAsList(BaseViewHolder helper, final SellGroupEntity_MPU groupEntity, final OrderDetailProductEntity_MPU detailEntity) {
        // Display mode 1 shows the per-unit block and moves the delete button from imgDelete to
        // ivDelete. Every other mode hides the block and shows imgDelete. Both buttons start the
        // same delete flow.
        if (CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() != 1) {
            helper.getView(R.id.layoutInfo1).setVisibility(View.GONE);
            helper.getView(R.id.imgDelete).setVisibility(View.VISIBLE);
            return;
        }
        helper.getView(R.id.layoutInfo1).setVisibility(View.VISIBLE);
        helper.getView(R.id.imgDelete).setVisibility(View.GONE);

        View[] unitViews = new View[]{helper.getView(R.id.layoutProductUnit0), helper.getView(R.id.layoutProductUnit1), helper.getView(R.id.layoutProductUnit2)};

        convertProductDetail_ProductInfo(unitViews,groupEntity,detailEntity);

        convertProductDetail_StockInfo(unitViews,detailEntity);

        convertProductDetail_AiInfo(unitViews,detailEntity);

        helper.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                convertProductDetail_onDeleteClick(groupEntity,detailEntity);
            }
        });

    }
    private CharSequence showProductInfoAsOneLineTextBesideUseType(OrderUseTypeDetailProduct_MPU useTypeEntity, OrderDetailProductEntity_MPU detailEntity, SellGroupEntity_MPU groupEntity) {

        // The suggestion price is shown only for rows with a valid price that aren't gifts, and
        // only when recommended retail price display is on.
        boolean isNeedShowSuggestion = useTypeEntity.isHadValidPriceAndNotGiftType() && CM01_LesseeCM.isNeedShowRecommendedRetailPrice();

        StringBuilder priceStr = new StringBuilder();
        priceStr.append("<font color=\"#787878\">");
        // The label is the suggestion-price label, or empty when it isn't shown, in the sell
        // group. Any other group gets the owe-goods label.
        priceStr.append(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())?isNeedShowSuggestion?TextUtils.getString(R.string.label_text_SuggestionPrice):""
                :TextUtils.getString(R.string.label_text_OweGoods));
        priceStr.append("</font>");

        StringBuilder stockStr = new StringBuilder();
        stockStr.append("<font color=\"#787878\">");
        stockStr.append("车存:");
        stockStr.append("</font>");

        final boolean hadAiOcrCount = detailEntity.isHadAiOcrCount();
        StringBuilder aiStr = new StringBuilder();
        if (hadAiOcrCount) {
            aiStr.append("<font color=\"red\">");
            aiStr.append("AI");
            aiStr.append("</font>");
            aiStr.append("<font color=\"#787878\">");
            aiStr.append("数量:");
            aiStr.append("</font>");
        }

        List<ProductUnit> units = detailEntity.getUnits();
        for (int j = 0; j < units.size(); j++) {
            ProductUnit unit = units.get(j);
            // Units with a stock count of 0 are left out of the stock part. Stock of 2 boxes and 0
            // bottles shows only the boxes.
            int stockCount = StockOperationPresentation_MPU.getInstance().getCount(detailEntity.getSKU(), detailEntity.getStockStatus(), unit.getProductID());
            if (stockCount != 0) {
                stockStr.append("<font color=\"#323232\">");
                stockStr.append(NumberUtils.getInt(stockCount));
                stockStr.append("</font>");
                stockStr.append("<font color=\"#787878\">");
                stockStr.append(TextUtils.valueOfNoNull(unit.getProductUnit()));
                stockStr.append("</font>");
            }

            // The sell group adds suggestion prices and AI counts per unit. Other groups add plan
            // counts with units.
            if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
                if (isNeedShowSuggestion) {
                    priceStr.append("<font color=\"#323232\">");
                    priceStr.append(NumberUtils.getPrice(unit.getSuggestionPrice()));
                    priceStr.append("</font>");
                    priceStr.append("<font color=\"#787878\">");
                    priceStr.append("元");
                    priceStr.append("</font>");
                }
                if (hadAiOcrCount) {
                    aiStr.append("<font color=\"#323232\">");
                    aiStr.append(NumberUtils.getInt(detailEntity.getProductUnitIdAndAiOcrCount(unit.getProductID())));
                    aiStr.append("</font>");
                    aiStr.append("<font color=\"#787878\">");
                    aiStr.append(TextUtils.valueOfNoNull(unit.getProductUnit()));
                    aiStr.append("</font>");
                }

            } else {
                priceStr.append("<font color=\"#323232\">");
                priceStr.append(NumberUtils.getInt(unit.getProductPlanCount()));
                priceStr.append("</font>");
                priceStr.append("<font color=\"#787878\">");
                priceStr.append(TextUtils.valueOfNoNull(unit.getProductUnit()));
                priceStr.append("</font>");
            }
        }

        // The AI part goes after the price part, with the configured unit spacer between them.
        if (hadAiOcrCount && aiStr.length() > 0) {
            if (priceStr.length() > 0) {
                priceStr.append(CM01_LesseeCM.getUnitSpaceChars());
            }
            priceStr.append(aiStr);
        }
        // With stock simulation on, the stock part is dropped and only the price and AI parts are
        // shown.
        if(CM01_LesseeCM.isEnableStockSimulate()) {
            return Html.fromHtml(priceStr.toString());
        }
        // Otherwise the result is the stock part, then the spacer, then the price part, rendered
        // from HTML so the font colors apply.
        return Html.fromHtml(stockStr.append(CM01_LesseeCM.getUnitSpaceChars()).append(priceStr).toString());

    }
}
