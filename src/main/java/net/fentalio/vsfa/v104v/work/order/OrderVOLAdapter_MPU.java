/*
 * Binds a multi-level expandable order list: product groups at the top, product detail rows under
 * them, and use-type rows under each detail. Two more row types are passed to the mQianHuo
 * fragment. Binding reads and writes the shared entities directly, so edits to price, count,
 * remark and production date go straight into the ProductUnit and entity objects. A count is
 * accepted only after a stock check through OrderVOLPriceManager. Adding or deleting a use type or
 * product changes both the entity tree and the adapter's flat data list, then refreshes through
 * posted notifications. Subclasses supply the onGroupExpanded and onOrderDetailProductDeleted
 * hooks.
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
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager.NumberUtils;

public abstract class OrderVOLAdapter_MPU extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * View-type ids that convert() dispatches on; each is paired with its own layout in the
     * constructor, so a new type needs both an addItemType call and a switch case.
     */
    public static final int TYPE_LEVEL_0 = 0;//一级菜单
    public static final int TYPE_LEVEL_1 = 1;//二级菜单,
    public static final int TYPE_USE_TYPE = 2;//二级菜单,

    /**
     * Types 3 and 4 are never bound here; convert() forwards them to mQianHuo, which owns their
     * layout logic.
     */
    public static final int TYPE_PRODUCT_GROUP = 3;//加上UseType后在基类中多了一层, 所以又多出一层
    public static final int TYPE_PRODUCT_GROUP_ITEM = 4;//加上UseType后在基类中多了一层, 所以又多出一层

    private static final String TAG = OrderVOLAdapter_MPU.class.getSimpleName();
    private final OrderVOLFragment_MPU mFragment;
    private final OrderVOLFragment_QianHuo_MPU mQianHuo;

    /**
     * Lazily filled cache of use-type key to display name; LinkedHashMap keeps the order of the
     * configured key list, and that order is the order the popup shows.
     */
    private final Map<String, String> mUseTypeMap = new LinkedHashMap<>();
    /**
     * Set in onAttachedToRecyclerView; stays null until the adapter is attached, and the scroll
     * and partial-refresh helpers do nothing while it is null.
     */
    private RecyclerView mRecyclerView;
    /**
     * Guards the automatic use-type popup so it opens at most once per bind cycle; it is set when
     * the popup is scheduled and cleared again whenever a product delete is clicked.
     */
    private boolean isUseTypeAutoShowOnce = false;

    /**
     * Starts with no data (super(null)); the caller fills it later. It registers itself with the
     * second fragment before the view types are declared, so that fragment can bind rows 3 and 4.
     */
    public OrderVOLAdapter_MPU(OrderVOLFragment_MPU fragment, OrderVOLFragment_QianHuo_MPU qiangHuo) {
        super(null);
        mFragment = fragment;
        mQianHuo = qiangHuo;
        qiangHuo.initAdapter(this);

        addItemType(TYPE_LEVEL_0, R.layout.new_work_sell_item_group);
        addItemType(TYPE_LEVEL_1, R.layout.sell_product_item_mpu);

        addItemType(TYPE_USE_TYPE, R.layout.vehicle_order_modify_list_usertype_item_mpu);

        addItemType(TYPE_PRODUCT_GROUP, R.layout.vehicle_order_product_group);
        addItemType(TYPE_PRODUCT_GROUP_ITEM, R.layout.vehicle_order_product_group_item);
    }

    /**
     * Collapses a top-level group. With null children it does nothing. With an empty child list it
     * only clears the expanded flag, because there are no rows to remove. Otherwise it collapses
     * at the group's adapter position without animation or notification, so the caller must
     * refresh afterwards.
     */
    public void collapseGroupEntity(SellGroupEntity_MPU groupEntity) {
        if (groupEntity.getSubItems() == null) return;
        if (groupEntity.getSubItems().isEmpty()) {
            if (groupEntity.isExpanded()) groupEntity.setExpanded(false);
            return;
        }
        int pos = getParentPosition(groupEntity);
        // A position of -1 means the group is not in the adapter data, so there is nothing to
        // collapse.
        if (pos == -1) return;
        collapse(pos, false, false);
    }

    /**
     * Routes each row to its binder by view type; an unknown type matches no case and the row is
     * left as it was inflated.
     */
    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case TYPE_LEVEL_0: {
                convertGroup(helper, item);
                break;
            }
            case TYPE_LEVEL_1: {
                convertProductDetail(helper, item);
                break;
            }
            case TYPE_USE_TYPE: {
                convertUseTypeDetail(helper, item);
                break;
            }
            case TYPE_PRODUCT_GROUP: {
                mQianHuo.convertProductGroup(helper, item);
                break;
            }
            case TYPE_PRODUCT_GROUP_ITEM: {
                mQianHuo.convertProductGroupItem(helper, item);
                break;
            }
        }
    }

    /**
     * Binds a group header: title, an arrow shown only when the group has children, and a click
     * that toggles expansion.
     */
    private void convertGroup(BaseViewHolder helper, MultiItemEntity item) {
        final SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) item;
        helper.setText(R.id.tv_sell_title, groupEntity.getSubTitle());
        helper.setVisible(R.id.iv_groupshow, groupEntity.getSubItems() != null && !groupEntity.getSubItems().isEmpty());
        helper.setImageResource(R.id.iv_groupshow, groupEntity.isExpanded() ? R.drawable.ic_expand_up : R.drawable.ic_expand_down);
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, because rows above may have
                // been inserted or removed since this header was bound.
                int pos = helper.getAdapterPosition();
                if (groupEntity.isExpanded()) {
                    collapse(pos, false, false);
                } else {
                    // An empty group is only flagged as expanded, so the subclass hook still runs
                    // and the arrow flips on the next refresh.
                    if (groupEntity.hasSubItem()) {
                        expandAll(pos, false, true);
                    } else {
                        groupEntity.setExpanded(true);
                    }
                    OrderVOLAdapter_MPU.this.onGroupExpanded(groupEntity);
                }
                // The hook may change the data, so the whole list is refreshed through a posted
                // notify rather than inside the click callback.
                notifyDataSetChangedSafety();
            }
        });
    }

    /**
     * Binds a product detail row. Its parent group is found by adapter position, so the detail
     * must already be in the data under a group. Delegates the belong-mode view setup, serial
     * number, stock status, promotion link, use-type edit button, delete action, unit info and
     * production date to helpers.
     */
    private void convertProductDetail(BaseViewHolder helper, MultiItemEntity item) {
        final int parentPos = getParentPosition(item);
        final SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(parentPos);
        final OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) item;

        mFragment.mShowByProductBelongMode.convertView(helper, groupEntity, detailEntity);

        final int pos = helper.getAdapterPosition();
        // The divider above the row is hidden only for the first child. Example: group at position
        // 3, first detail at 4 gives 4 == 3 + 1, so GONE; the detail at 5 gets VISIBLE.
        helper.getView(R.id.upline).setVisibility(pos != parentPos + 1 ? View.VISIBLE : View.GONE);//第一个什么都不显示

        // The serial number is the detail's index inside its group plus one, not its adapter
        // position, so it stays 1, 2, 3 however many use-type rows are expanded between details.
        helper.setText(R.id.txvSN, TextUtils.valueOfNoNull(groupEntity.getSubItemPosition(detailEntity) + 1));
        StockStatusEnum.initTextView((TextView) helper.getView(R.id.tvProductStatus), detailEntity.getStockStatus());
        // Sets the status text a second time after initTextView, so the display name from
        // OrderVOLStockStatusHelper wins over whatever initTextView wrote.
        helper.setText(R.id.tvProductStatus, OrderVOLStockStatusHelper.getNewStockStatusDisplayName(detailEntity.getStockStatus()));
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(detailEntity.getSKUName()));

        helper.setOnClickListener(R.id.tvProductPromotion, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showOkMessageBox(mContext, detailEntity.getSKUName(),
                        TextUtils.valueOfNoNull(detailEntity.getPromotionContent()));
            }
        });
        // The promotion link appears only for sell-group rows whose promotion text is not blank;
        // the click listener is set either way, but a hidden view cannot be clicked.
        if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())
                && !TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getPromotionContent())) {
            helper.setVisible(R.id.tvProductPromotion, true);
        } else {
            helper.setVisible(R.id.tvProductPromotion, false);
        }

        convertProductDetail_UseType(helper, groupEntity, detailEntity, pos);

        helper.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convertProductDetail_onDeleteClick(groupEntity, detailEntity);
            }
        });

        this.showProductInfoAsList(helper, groupEntity, detailEntity);

        convertProductDetail_ProductionDate(helper, detailEntity);

        // Tapping a detail row toggles its use-type children; the position is again read at click
        // time so it matches the current data.
        helper.itemView.setOnClickListener(new View.OnClickListener() {//点击切换展开/收起
            @Override
            public void onClick(View v) {
                final int pos = helper.getAdapterPosition();
                if (detailEntity.isExpanded()) {
                    collapse(pos, false, true);
                } else {
                    expandAll(pos, false, true);
                }
            }
        });
    }

    /**
     * Fills up to three unit slots with AI counts: slots beyond the product's unit count are
     * hidden, and each shown slot gets the AI count looked up by that unit's product ID plus the
     * unit name.
     */
    private void convertProductDetail_AiInfo(View[] layoutProductUnitList, final OrderDetailProductEntity_MPU detailEntity) {
        final List<ProductUnit> units = detailEntity.getUnits();
        for (int iUnit = 0, iUnitMax = layoutProductUnitList.length; iUnit < iUnitMax; iUnit++) {
            View layoutProductUnit = layoutProductUnitList[iUnit];
            if (units.size() <= iUnit) {
                layoutProductUnit.setVisibility(View.GONE);
                continue;
            }
            layoutProductUnit.setVisibility(View.VISIBLE);
            final ProductUnit unit = units.get(iUnit);

            layoutProductUnit.findViewById(R.id.layoutAI).setVisibility(detailEntity.isHadAiOcrCount() ? View.VISIBLE : View.GONE);
            ((TextView) layoutProductUnit.findViewById(R.id.txvAiCount))
                    .setText(NumberUtils.getInt(detailEntity.getProductUnitIdAndAiOcrCount(unit.getProductID())));
            ((TextView) layoutProductUnit.findViewById(R.id.txvUnit3))
                    .setText(TextUtils.valueOfNoNull(unit.getProductUnit()));
        }
    }

    /**
     * Fills the price or plan-count line in each unit slot. In the sell group it shows the
     * suggested retail price with a currency-per-unit label, hidden unless configured. In any
     * other group it always shows the planned owe count and unit. Extra slots are hidden.
     */
    private void convertProductDetail_ProductInfo(View[] layoutProductUnitList, SellGroupEntity_MPU groupEntity, final OrderDetailProductEntity_MPU detailEntity) {
        final List<ProductUnit> units = detailEntity.getUnits();
        for (int iUnit = 0, iUnitMax = layoutProductUnitList.length; iUnit < iUnitMax; iUnit++) {
            View layoutProductUnit = layoutProductUnitList[iUnit];
            if (units.size() <= iUnit) {
                layoutProductUnit.setVisibility(View.GONE);
                continue;
            }
            layoutProductUnit.setVisibility(View.VISIBLE);
            final ProductUnit unit = units.get(iUnit);

            if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
                layoutProductUnit.findViewById(R.id.linearLayout_PriceInfo)
                        .setVisibility(CM01_LesseeCM.isNeedShowRecommendedRetailPrice() ? View.VISIBLE : View.GONE);
                ((TextView) layoutProductUnit.findViewById(R.id.txvPriceInfo))
                        .setText(R.string.label_text_SuggestionPrice);
                ((TextView) layoutProductUnit.findViewById(R.id.txvPrice))
                        .setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getSuggestionPrice())));
                ((TextView) layoutProductUnit.findViewById(R.id.txvUnit1))
                        .setText(String.format("%s%s", mFragment.getString(R.string.text_yuan_slash),
                                TextUtils.valueOfNoNull(unit.getProductUnit())));
            } else {
                layoutProductUnit.findViewById(R.id.linearLayout_PriceInfo).setVisibility(View.VISIBLE);
                ((TextView) layoutProductUnit.findViewById(R.id.txvPriceInfo)).setText(R.string.label_text_OweGoods);
                ((TextView) layoutProductUnit.findViewById(R.id.txvPrice)).setText(NumberUtils.getInt(unit.getProductPlanCount()));
                ((TextView) layoutProductUnit.findViewById(R.id.txvUnit1)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));
            }
        }
    }

    /**
     * Shows and edits the production date. A blank date is first set to today's date from
     * VSfaInnerClock in yyyy-MM-dd form, so binding alone writes a default into the entity. The
     * row is shown only when production-date printing is configured on.
     */
    private void convertProductDetail_ProductionDate(final BaseViewHolder helper, final OrderDetailProductEntity_MPU detailEntity) {
        //生产日期
        if (TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getProductionDate())) {
            detailEntity.setProductionDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()));
        }
        helper.getView(R.id.items_separator_line).setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        helper.getView(R.id.viewProductionDate).setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        helper.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
        helper.setOnClickListener(R.id.viewProductionDate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker writes the new date into the entity and this holder's text;
                // cancelling leaves both unchanged.
                DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        detailEntity.setProductionDate(newValue);
                        helper.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
                    }

                    @Override
                    public void onValueNoChanged(String oldValue) {

                    }
                });
                // Opens on the stored date, falling back to today if it is empty.
                dialog.setCurrentValue(TextUtils.isEmpty(detailEntity.getProductionDate())
                        ? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar())
                        : detailEntity.getProductionDate());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red, mContext.getResources().getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, mContext.getResources().getColor(R.color.text_color_white));
            }
        });
    }

    /**
     * Shows the stock HTML for each unit slot; when the price manager is disabled the text is
     * cleared to null, and the second unit label is always cleared.
     */
    private void convertProductDetail_StockInfo(View[] layoutProductUnitList, final OrderDetailProductEntity_MPU detailEntity) {
        final List<ProductUnit> units = detailEntity.getUnits();
        for (int iUnit = 0, iUnitMax = layoutProductUnitList.length; iUnit < iUnitMax; iUnit++) {
            View layoutProductUnit = layoutProductUnitList[iUnit];
            if (units.size() <= iUnit) {
                layoutProductUnit.setVisibility(View.GONE);
                continue;
            }
            final ProductUnit unit = units.get(iUnit);
            layoutProductUnit.setVisibility(View.VISIBLE);
            layoutProductUnit.findViewById(R.id.layoutStockInfo).setVisibility(View.VISIBLE);
            ((TextView) layoutProductUnit.findViewById(R.id.txvCount)).setText(!OrderVOLPriceManager.isEnable() ? null :
                    OrderVOLPriceManager.getStockDisplayHtmlInfo(mFragment.getCustomerID(), unit.getProductID(), unit.getProductUnit(),
                            detailEntity.getStockStatus(), true));
            ((TextView) layoutProductUnit.findViewById(R.id.txvUnit2)).setText(null);
        }
    }

    /**
     * Sets up the edit button that opens the use-type popup. The button shows only for sell-group
     * details whose stock status is not LinQi, TeJia or DuiJiang. Otherwise it is INVISIBLE, not
     * GONE, so the row layout keeps its width.
     */
    private void convertProductDetail_UseType(BaseViewHolder helper, SellGroupEntity_MPU groupEntity, OrderDetailProductEntity_MPU detailEntity, int pos) {
        //只有售出组且不是领取、特价、兑奖时才显示'修改'按钮
        boolean showModify = false;
        if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
            if (!OrderVOLUseTypeHelper.isLinQi(detailEntity.getStockStatus())) {
                if (!OrderVOLStockStatusHelper.isStockStatusOfTeJia(detailEntity.getStockStatus())) {
                    if (!OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(detailEntity.getStockStatus())) {
                        showModify = true;
                    }
                }
            }
        }

        final ImageView ivModify = (ImageView) helper.getView(R.id.ivModify);
        ivModify.setVisibility(showModify ? View.VISIBLE : View.INVISIBLE);
        ivModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup needs a host activity; if the fragment is detached the click is
                // ignored.
                if (mFragment.getActivity() == null) return;
                new VehicleOrderUseTypePopupWindow(v, mFragment.getActivity(), getHadUseTypeList(detailEntity)).setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                        String key = (String) buttonView.getTag();
                        if (isChecked) {
                            // A checked use type becomes a new child built from the cached
                            // key-to-name map; an unchecked one is removed together with its
                            // counts by deleteUseTypeDetail.
                            OrderUseTypeDetailProduct_MPU useTypeDetailEntity = OrderUseTypeDetailProduct_MPU.newInstance4VOL(key, getUseTypeKeyAndNameMap().get(key), detailEntity, mFragment.getCustomerID());

                            detailEntity.addSubItem(0, useTypeDetailEntity);
                            // The adapter's flat list does not pick up a child added to the entity
                            // on its own. Collapsing and re-expanding an open detail reinserts all
                            // children, so the new one shows first and the rows stay in order.
                            if (detailEntity.isExpanded()) {//先收起再展开,可以防止Item错乱
                                collapse(pos, false, false);
                                expandAll(pos, false, false);
                            }
                            notifyDataSetChangedSafety();
                        } else {
                            deleteUseTypeDetail(detailEntity, key);
                        }
                    }
                });
            }
        });

        //当前工作步骤被选中时,自动弹出一次用途类型选择窗口
        if (!isUseTypeAutoShowOnce && CM01_LesseeCM.isEnableUseTypeAutoShowOnce() && ivModify.getVisibility() == View.VISIBLE && mFragment.isVisible()
                && mFragment.requireActivity() instanceof WorkStepManagerActivity
                && ((WorkStepManagerActivity) mFragment.requireActivity()).isTheWorkStepSelected(mFragment)) {
            // The auto popup needs every one of these: not yet shown, enabled by config, a visible
            // edit button, a visible fragment, and this fragment's work step selected in
            // WorkStepManagerActivity. The flag is set before posting so later binds in the same
            // pass do not schedule more clicks.
            isUseTypeAutoShowOnce = true;
            // The click is posted 500 ms later so the row is laid out first, and goes through
            // ThrottleHelper keyed on the popup class name with a 2000 value.
            ivModify.postDelayed(() -> ThrottleHelper.invoke(VehicleOrderUseTypePopupWindow.class.getSimpleName(),"", 2000, ivModify::performClick), 500);
        }

    }

    /**
     * Handles the delete button. Owe-group details are not removed; their single use-type child
     * has its counts zeroed. Other details are fully removed after confirmation. Clearing the
     * auto-show flag lets the use-type popup open again on the next bind.
     */
    private void convertProductDetail_onDeleteClick(final SellGroupEntity_MPU qGroupEntity,
                                                    final OrderDetailProductEntity_MPU sellDetailEntity) {

        isUseTypeAutoShowOnce = false;
        if (SellGroupEntity_MPU.GROUP_TAG_OWE.equals(qGroupEntity.getSubTitle())) {
            List<OrderUseTypeDetailProduct_MPU> list = sellDetailEntity.getSubItems();
            // An owe-group detail must have exactly one use-type child; any other size is logged
            // and the click is ignored.
            if (list == null || list.size() != 1) {
                LogEx.e(TAG, "欠货组点击删除按钮时,理论上不会出现找不到UseTypeDetail的情况! size", list == null ? "[null]" : list.size());
                return;
            }

            final OrderUseTypeDetailProduct_MPU entity = list.get(0);
            // If the child has no count there is nothing to clear, so only a toast is shown.
            if (entity.isHadNoCount()) {
                ToastEx.show(mFragment.getString(R.string.label_NotReallyReturnCount));
                return;
            }

            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(String.format("%s ( %s ) %s",
                            mFragment.getString(R.string.label_IsDeleteGoodsMsg),
                            sellDetailEntity.getSKUName(),
                            mFragment.getString(R.string.label_AlsoGoodCount)))
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Confirming zeroes every unit count but keeps the rows, then
                            // refreshes the list.
                            for (ProductUnit unit : entity.getUnits()) {
                                unit.setProductCount(0);
                            }
                            notifyDataSetChangedSafety();
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle(sellDetailEntity.getSKUName())
                    .setMessage(R.string.label_info_DeleteEnsure)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                             convertProductDetail_onDeleteClick_DeleteIt(qGroupEntity, sellDetailEntity);
                        }
                    })
                    .show();
        }
    }

    /**
     * Removes a product detail in order. First its use-type rows leave the flat data list, and
     * their unit counts are reset to "0". Then the detail leaves the data list and its group. Then
     * the subclass is told, the list is regrouped, and a refresh is posted. Skipping the data-list
     * removals would leave orphan rows on screen.
     */
    private void convertProductDetail_onDeleteClick_DeleteIt(SellGroupEntity_MPU qGroupEntity, OrderDetailProductEntity_MPU sellDetailEntity) {
        //step1: 删除所有的子项，从Adapter数据删除
        List<OrderUseTypeDetailProduct_MPU> items = sellDetailEntity.getSubItems();
        if (items != null && !items.isEmpty()) {
            getData().removeAll(items);
            if (sellDetailEntity.getSubItems() != null && !sellDetailEntity.getSubItems().isEmpty()) {
                for (OrderUseTypeDetailProduct_MPU item : sellDetailEntity.getSubItems()) {
                    for (ProductUnit unit : item.getUnits()) {
                        unit.setProductCount("0");
                    }
                }
            }
        }
        //step2: 删除待删除的二级节点，从Adapter数据删除
        getData().remove(sellDetailEntity);
        //step3:从分组信息删除
        qGroupEntity.removeSubItem(sellDetailEntity);
        //step4:通知产品已删除
        onOrderDetailProductDeleted(sellDetailEntity);
        //step5:重新分组
        mFragment.mShowByProductBelongMode.groupByBelongName();
        notifyDataSetChangedSafety();
    }

    /**
     * Binds a use-type row. The detail is its parent by adapter position and the group is the
     * detail's parent, so all three levels must be present in the flat data.
     */
    private void convertUseTypeDetail(BaseViewHolder helper, MultiItemEntity item) {
        final OrderUseTypeDetailProduct_MPU useTypeEntity = (OrderUseTypeDetailProduct_MPU) item;
        // 二级 父节点
        final OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) getItem(getParentPosition(item));
        //三级节点父节点
        final SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(getParentPosition(detailEntity));

        int pos = helper.getAdapterPosition();
        // As with detail rows, the top line is hidden only for the first child directly below its
        // parent.
        helper.setGone(R.id.topLine, pos != getParentPosition(item) + 1);//第一个什么都不显示

        convertUseTypeDetail_UseType(helper, useTypeEntity, detailEntity, groupEntity);

        convertUseTypeDetail_Units(helper, useTypeEntity, detailEntity, groupEntity);

        convertUseTypeDetail_Remark(helper, useTypeEntity);
    }

    /**
     * Binds the optional remark field. The watcher from the previous bind is kept in the view tag
     * and removed before setText. Without that, a recycled view would write this row's text into
     * the previous entity's remark.
     */
    private void convertUseTypeDetail_Remark(BaseViewHolder helper, final OrderUseTypeDetailProduct_MPU useTypeEntity) {
        if(!CM01_LesseeCM.isNeedShowRemark4SellDetail()){
            helper.getView(R.id.layoutRemark).setVisibility(View.GONE);
            return;
        }
        helper.getView(R.id.layoutRemark).setVisibility(View.VISIBLE);
        final TextView etRemark = helper.getView(R.id.etRemark);
        TextWatcher tw = (TextWatcher)etRemark.getTag();
        if(tw != null){
            etRemark.removeTextChangedListener(tw);
        }
        etRemark.setText(useTypeEntity.getRemark());
        // The new watcher copies every change straight into this use-type entity, and it is stored
        // in the tag so the next bind can remove it.
        tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                useTypeEntity.setRemark(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        etRemark.setTag(tw);
        etRemark.addTextChangedListener(tw);
    }

    /**
     * 设置单个包装单位的价格和数量编辑区域
     *
     * @param unitDetailView  当前单位的布局
     * @param viewIndex       当前单位在界面上的位置
     * @param unitDetailViews 所有单位的布局,可为null
     */
    private void convertUseTypeDetail_Unit(BaseViewHolder helper, final View unitDetailView, final OrderDetailProductEntity_MPU detailEntity,
                                           final SellGroupEntity_MPU qGroupEntity, final OrderUseTypeDetailProduct_MPU useTypeDetail,
                                           final ProductUnit productUnit, final int viewIndex, @Nullable final View[] unitDetailViews) {

        ((TextView) unitDetailView.findViewById(R.id.txvUnit)).setText(String.format("%s:", TextUtils.valueOfNoNull(productUnit.getProductUnit())));

        // The price editor has three states: hidden for a DuiJiang detail, read-only, or editable
        // with optional min/max limits. Each branch first resets the listener, then uses
        // setPriceTextNoNotify, so filling a recycled view never fires a price change into the
        // wrong unit.
        final TextView txvLabel1 = unitDetailView.findViewById(R.id.txvLabel1);
        final PriceEditView edtPrice = unitDetailView.findViewById(R.id.edtPrice);
        if (OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(detailEntity.getStockStatus())) {
            txvLabel1.setVisibility(View.INVISIBLE);
            edtPrice.setVisibility(View.INVISIBLE);
            edtPrice.setOnPriceChangeListener(null);
            edtPrice.setEnablePriceLimit(false);
            edtPrice.setEnabled(false);
            edtPrice.setPriceTextNoNotify("0");
        } else {
            txvLabel1.setVisibility(View.VISIBLE);
            // Use-type key "10" gets a fixed label string; any other key asks C042 for its price
            // label.
            txvLabel1.setText("10".equals(useTypeDetail.getUseTypeKey()) ?
                                TextUtils.getString(R.string.z6083)
                                : C042.getUseTypePriceLabel(useTypeDetail.getUseTypeKey()));
            edtPrice.setVisibility(View.VISIBLE);
            edtPrice.setProductName(productUnit.getProductName());
            if (useTypeDetail.isHadValidPriceAndNotGiftTypeOfVOL()) {
                // Read-only when the use type's status is TeJia or DuiJiang, the key is "10", or
                // the price manager forbids editing this unit; the stored price is still shown.
                if (OrderVOLStockStatusHelper.isStockStatusOfTeJia(useTypeDetail.getStockStatus())
                        || OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(useTypeDetail.getStockStatus())
                        || "10".equals(useTypeDetail.getUseTypeKey())
                        || !OrderVOLPriceManager.isEnableProductUnitEditPrice(productUnit)
                ) {
                    edtPrice.setOnPriceChangeListener(null);
                    edtPrice.setEnablePriceLimit(false);
                    edtPrice.setEnabled(false);
                    edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(productUnit.getProductPrice())));
                } else {
                    // For the LinQi-TeJia combination, limits follow only the unit's flag;
                    // otherwise they also need isNotTeJiaAndNeedCtrlPrice. Missing min or max
                    // prices become 0.
                    if (OrderVOLUseTypeHelper.isLinQiTejiaUseType(useTypeDetail.getStockStatus(), useTypeDetail.getUseTypeKey())) {
                        edtPrice.setEnablePriceLimit(productUnit.isEnablePriceLimits());
                    } else {
                        edtPrice.setEnablePriceLimit(productUnit.isEnablePriceLimits()
                                && useTypeDetail.isHadValidPriceAndNotGiftTypeOfVOL() && useTypeDetail.isNotTeJiaAndNeedCtrlPrice());
                    }
                    edtPrice.setMaxPrice(Utils.obj2double(productUnit.getMaxPrice(), 0));
                    edtPrice.setMinPrice(Utils.obj2double(productUnit.getMinPrice(), 0));
                    edtPrice.setEnabled(true);
                    edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(productUnit.getProductPrice())));
                    // getLastPrice lets the editor compare against the stored unit price. A change
                    // stores the formatted price, updates the profit text, derives the smaller
                    // unit's price, and refreshes every row except this one so the editor being
                    // typed in is not rebound.
                    edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                        @Override
                        public double getLastPrice() {
                            return Utils.obj2double(productUnit.getProductPrice());
                        }

                        @Override
                        public void onPriceChanged(double newPrice) {
                            productUnit.setProductPrice(NumberUtils.getPrice(newPrice));
                            ((TextView) unitDetailView.findViewById(R.id.txvInfo3)).setText(convertUseTypeDetail_Unit_getProfit(productUnit));
                            convertUseTypeDetail_Unit_refreshOtherUnitPrice(useTypeDetail.getUnits(), productUnit, productUnit.getProductPrice(), viewIndex, unitDetailViews);
                            notifyDataSetChangedExceptMe(helper.getAdapterPosition());
                        }
                    });
                }
            } else {
                edtPrice.setOnPriceChangeListener(null);
                edtPrice.setEnablePriceLimit(false);
                edtPrice.setEnabled(false);
                edtPrice.setPriceTextNoNotify("0");
            }
        }

        EditTextEx2 edtCount = (EditTextEx2) unitDetailView.findViewById(R.id.edtCount);
        // The tag is the product/status/use-type key, so this count editor can be identified
        // later.
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeDetail));
        // All watchers are cleared before the stored count is written. Otherwise a watcher left on
        // a recycled view would treat the bind as user input and run stock checks for another
        // unit.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(productUnit.getProductCount())));
        edtCount.addTextChangedListener(convertUseTypeDetail_getCountTextWatcher(helper, detailEntity, qGroupEntity, useTypeDetail, productUnit, edtCount));
        // When the field gains focus and its value parses to 0 (or is not a number), it is emptied
        // so the user can type a new count without deleting the zero first.
        edtCount.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) return;
            final EditTextEx2 curEdit = (EditTextEx2) v;
            int iCurrentValue = Utils.obj2int(curEdit.getText().toString().trim(), 0);
            if (iCurrentValue == 0) {//获得焦点时数量为0则清空,方便输入
                curEdit.setText("");
            }
        });
        // Minus hides the keyboard, then lowers the count by one but never below 0. setText fires
        // the count watcher, so the normal stock and multiple checks apply.
        unitDetailView.findViewById(R.id.btnMinus).setOnClickListener(v -> {
            SoftKeyboardUtils.hideAndClearFocus(mContext, helper.getConvertView());
            int iCurrentValue = Utils.obj2int(edtCount, 0);
            if (iCurrentValue > 0) {
                iCurrentValue--;
                edtCount.setText(String.valueOf(iCurrentValue));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });
        // Plus has no upper bound here; the watcher's stock check and DuiJiang rounding decide
        // whether the new value stays.
        unitDetailView.findViewById(R.id.btnPlus).setOnClickListener(v -> {
            SoftKeyboardUtils.hideAndClearFocus(mContext, helper.getConvertView());
            int iCurrentValue = Utils.obj2int(edtCount, 0);
            iCurrentValue++;
            edtCount.setText(String.valueOf(iCurrentValue));
            edtCount.setSelection(edtCount.getText().toString().length());
        });
    }

    /**
     * Profit per unit is price minus cost, formatted as a price; for example price 5.50 and cost
     * 4.00 give 1.50.
     */
    private CharSequence convertUseTypeDetail_Unit_getProfit(final ProductUnit unit) {
        return NumberUtils.getPrice(MathUtils.subtract(unit.getProductPrice(), unit.getCostPrice()));
    }

    /**
     * 价格发生变化后,自动运算出小一级包装单位的价格
     *
     * @param units
     * @param currentUnit      当前单位(已重置过单价的)
     * @param currentUnitPrice 当前单位的单价(已重置过单价的)
     * @param currentIndex     当前单位在界面上的位置(以便更新界面价格)
     * @param unitDetailViews  当前单位在界面上的位置的View
     */
    private void convertUseTypeDetail_Unit_refreshOtherUnitPrice(List<ProductUnit> units, ProductUnit currentUnit, String currentUnitPrice, int currentIndex, @Nullable View[] unitDetailViews) {
        // Any exception during the derivation is caught and logged, so a bad ratio or level never
        // breaks the price edit itself.
        try {
            // Only a larger package pushes its price down; editing the SKU unit changes no other
            // unit.
            if (currentUnit.isSku()) return;
            if (currentUnit.isHaveBiggerPackage()) {
                LogEx.w(TAG, "refreshOtherUnitPrice", "当不是SKU,又有大包装时,说明是中包装,JML暂没有多级包装,所以先不支持", currentUnit.getProductID(), currentUnit.getProductName(), currentUnit.getProductUnit());
                return;
            }
            // Units are looked up by package level as a string; the smaller unit is the one whose
            // level is one less, for example level 2 looks up key "1".
            Map<String, ProductUnit> mapPackageLevelAndUnit = ProductUnitEntity.Dao.getPackageLevelAndUnitMap(units);
            int currentPackageLevel = currentUnit.getPackageLevelAsInt();
            ProductUnit smallerUnit = mapPackageLevelAndUnit.get(String.valueOf(currentPackageLevel - 1));//不是SKU就应该有对应小包装
            if (smallerUnit == null) {
                LogEx.w(TAG, "refreshOtherUnitPrice", currentUnit.getProductName(), currentPackageLevel, "理论上不是SKU就应该有对应小包装,结果居然找不到对应的小包装,已忽略后续执行");
                return;
            }
            // Smaller price = larger price / convert ratio, formatted. Example: 24.00 with ratio
            // 12 gives 2.00, which is stored on the smaller unit.
            String smallerUnitPrice = NumberUtils.getPrice(MathUtils.divide(currentUnitPrice, currentUnit.getConvertRatio()));
            smallerUnit.setProductPrice(smallerUnitPrice);
            // The derived price goes into the view slot after the current one, so this expects the
            // units list to put the larger unit just before its smaller one. When views is null
            // (the "05" path), only the data is updated.
            if (unitDetailViews != null) {
                ((PriceEditView) unitDetailViews[currentIndex + 1].findViewById(R.id.edtPrice)).setPriceTextNoNotify(smallerUnitPrice);
            }

        } catch (Exception e) {
            LogEx.e(TAG, "refreshOtherUnitPrice", "currentUnit=", currentUnit, "price=", currentUnitPrice, e);
        }
    }

    private void convertUseTypeDetail_Units(BaseViewHolder helper, OrderUseTypeDetailProduct_MPU useTypeEntity, OrderDetailProductEntity_MPU detailEntity, SellGroupEntity_MPU qGroupEntity) {
        // Three fixed unit slots; units past the third are not shown, and unused slots are hidden.
        View[] layoutProductUnitList = new View[]{ helper.getView(R.id.layoutProductUnit0), helper.getView(R.id.layoutProductUnit1), helper.getView(R.id.layoutProductUnit2)};
        //用途类型为05时只显示单包装的产品信息
        boolean isShowUnitSKU = "05".equals(useTypeEntity.getUseTypeKey());
        for (int iUnit = 0, maxUnit = layoutProductUnitList.length; iUnit < maxUnit; iUnit++) {
            View v = layoutProductUnitList[iUnit];
            if (useTypeEntity.getUnits().size() > iUnit) {
                if (isShowUnitSKU) {//显示"单包装"信息
                    ProductUnit pu = useTypeEntity.getUnits().get(iUnit);
                    if (pu.getSKU().equals(pu.getProductID())) {//是单包装
                        convertUseTypeDetail_Unit(helper, v, detailEntity, qGroupEntity, useTypeEntity, pu, -1, null);
                        v.setVisibility(View.VISIBLE);
                    } else {
                        v.setVisibility(View.GONE);//其它包装都不显示
                    }
                } else {
                    convertUseTypeDetail_Unit(helper, v, detailEntity, qGroupEntity, useTypeEntity, useTypeEntity.getUnits().get(iUnit), iUnit, layoutProductUnitList);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Styles and labels the use-type name. Its listener is cleared first, so a recycled owe-group
     * row never keeps a sell-group delete action. Only sell-group rows get the tap-to-delete
     * confirmation.
     */
    private void convertUseTypeDetail_UseType(BaseViewHolder helper, OrderUseTypeDetailProduct_MPU useTypeDetail, OrderDetailProductEntity_MPU detailEntity
                                             , SellGroupEntity_MPU qGroupEntity) {
        TextView tvUseType = helper.getView(R.id.tvUseType);
        C042.setTextViewStyleByUseTypeKey(mContext, tvUseType, useTypeDetail.getUseTypeKey());
        tvUseType.setText(useTypeDetail.getUseTypeName());
        tvUseType.setOnClickListener(null);
        if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(qGroupEntity.getSubTitle())) {
            tvUseType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(useTypeDetail.getUseTypeName())
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    deleteUseTypeDetail(detailEntity, useTypeDetail.getUseTypeKey());
                                }
                            })
                            .show();
                }
            });
        }

        TextView txvInfo = helper.getView(R.id.txvInfo);
        // The one-line info text is built only in display mode 2; any other mode clears it.
        txvInfo.setText(CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() == 2
                        ? showProductInfoAsOneLineTextBesideUseType(useTypeDetail, detailEntity, qGroupEntity)
                        : null);//例：建议零售价 0.50元 库存 服务客户 10 瓶 调合制 0 瓶 补充整件 0 瓶
    }

    /**
     * Builds the count watcher for one unit. All work happens in afterTextChanged. Every time it
     * rewrites the text itself, it removes all watchers, sets the text and caret, then re-adds
     * itself, so its own setText cannot call it again.
     */
    @NonNull
    private TextWatcher convertUseTypeDetail_getCountTextWatcher(BaseViewHolder helper, OrderDetailProductEntity_MPU detailEntity, SellGroupEntity_MPU qGroupEntity, final OrderUseTypeDetailProduct_MPU useTypeDetail, final ProductUnit productUnit, final EditTextEx2 edtCount) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric input counts as 0.
                int productCount = Utils.obj2int(s.toString(), 0);
                if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(qGroupEntity.getSubTitle())) {
                    //售出组不变
                    checkProductStock(productCount);
                } else {
                    //欠货组数量不能大于计划数量
                    if (Utils.obj2int(productUnit.getProductPlanCount(), 0) >= productCount) {
                        checkProductStock(productCount);
                    } else {
                        edtCount.clearAllTextChangedListener();
                        edtCount.setText(productUnit.getProductCount());
                        edtCount.setSelection(edtCount.getText().toString().length());
                        edtCount.addTextChangedListener(this);
                        ToastEx.show(mFragment.getString(R.string.label_info_ExceedGuantityGoods));
                    }
                }
            }

            private void checkProductStock(int productCount) {
                // In DuiJiang mode the price info is looked up by product ID plus stock status for
                // this customer; if it is missing, the raw count is kept and a warning is logged.
                if (OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(detailEntity.getStockStatus())) {
                    final OrderVOLPriceManager.PriceInfo priceInfo = OrderVOLPriceManager.getProductIDStatusAndPriceInfoMap(detailEntity.getCustomerId()).get(productUnit.getProductID() + detailEntity.getStockStatus());
                    if (priceInfo == null) {
                        LogEx.w(TAG, "兑奖模式,设置倍数递增的新数量 checkProductStock 时获取不到对应的产品信息", productUnit.getProductID(), detailEntity.getStockStatus());
                    } else {
                        //兑奖模式下数量按倍数递增或递减
                        final int fixedProductCount;
                        // Increase or decrease is judged against the stored count, not the
                        // previous text, so several quick edits are always compared with the last
                        // accepted value.
                        boolean isIncrease = (productCount > productUnit.getProductCountAsInt());
                        // Exchange (DuiJiang) mode snaps the count to a multiple of Factor. On an
                        // increase it rounds up; on a decrease it rounds down; it never goes
                        // below 0. With Factor 6 and a stored count of 6,
                        // typing 7 gives ceil(7/6)=2, so 12. Going from 12 down to 11 gives
                        // floor(11/6)=1, so 6. Going from 6 down to 5 gives floor(5/6)=0, so 0.
                        fixedProductCount = Math.max((int) (isIncrease ? Math.ceil((double) productCount / (double) priceInfo.Factor) : Math.floor((double) productCount / (double) priceInfo.Factor)) * priceInfo.Factor, 0);
                        // The field is rewritten only when rounding changed the value, and the
                        // rounded number is what the stock check and storage below use.
                        if (productCount != fixedProductCount) {
                            LogEx.i(TAG, "兑奖模式,设置倍数递增的新数量", "用户输入数量=", productCount, "倍数递增后新数量=", fixedProductCount, "倍数=", priceInfo.Factor);
                            edtCount.clearAllTextChangedListener();
                            edtCount.setText(String.valueOf(fixedProductCount));
                            edtCount.setSelection(edtCount.getText().toString().length());
                            edtCount.addTextChangedListener(this);
                            productCount = fixedProductCount;
                        }
                    }
                }

                //库存不足时提示并恢复原数量
                if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("OrderVOLMainStockIsNotEnoughTip", true)
                        && !"10".equals(useTypeDetail.getUseTypeKey())
                        && !OrderVOLPriceManager.changeUseCount(mFragment.getCustomerID(), productUnit,
                        useTypeDetail.getStockStatus(), productUnit.getProductCountAsInt(), productCount)) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1044), productUnit.getProductName());
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(productUnit.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);
                    return;
                }

                // Only after the checks pass is the count stored as a string. Other rows are
                // refreshed but this one is not, so the editor keeps focus and caret, and the info
                // line of this row is updated in place instead.
                productUnit.setProductCount(String.valueOf(productCount));
                notifyDataSetChangedExceptMe(helper.getAdapterPosition());
                //例：建议零售价 0.50元 库存 服务客户 10 瓶 调合制 0 瓶 补充整件 0 瓶
                TextView txvInfo = helper.getView(R.id.txvInfo);
                txvInfo.setText(CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() != 2
                                ? null
                                : showProductInfoAsOneLineTextBesideUseType(useTypeDetail, detailEntity, qGroupEntity));
            }
        };
    }

    //region //主题：删除
    public void delete(SellGroupEntity_MPU qGroupEntity, List<String> idList) {
        // Bulk delete by SKU-and-status key. Empty groups or empty id lists are ignored. It loops
        // over a copy because removeSubItem changes the group's child list during the loop.
        if (qGroupEntity.getSubItems() == null || qGroupEntity.getSubItems().isEmpty()) return;
        if (idList == null || idList.isEmpty()) return;
        // Each match goes through the same steps as a single delete: child rows out of the data
        // with counts reset, detail out of data and group, subclass notified.
        for (final OrderDetailProductEntity_MPU detailEntity : new ArrayList<>(qGroupEntity.getSubItems())) {
            if (!idList.contains(detailEntity.getSKUAndStatusAsKey()))
                continue;

            //step1: 删除所有的子项，从Adapter数据删除
            List<OrderUseTypeDetailProduct_MPU> items = detailEntity.getSubItems();
            if (items != null && !items.isEmpty()) {
                getData().removeAll(items);
                if (detailEntity.getSubItems() != null && !detailEntity.getSubItems().isEmpty()) {
                    for (OrderUseTypeDetailProduct_MPU item : detailEntity.getSubItems()) {
                        for (ProductUnit unit : item.getUnits()) {
                            unit.setProductCount("0");
                        }
                    }
                }
            }

            //step2: 删除待删除的二级节点，从Adapter数据删除
            getData().remove(detailEntity);
            //step3:从分组信息删除
            qGroupEntity.removeSubItem(detailEntity);
            //step4:通知产品已删除
            onOrderDetailProductDeleted(detailEntity);
        }

        //step5:重新分组
        mFragment.mShowByProductBelongMode.groupByBelongName();
        // Regrouping and refresh happen once after the loop, and unlike the single-delete path
        // this notify runs at once, not posted.
        notifyDataSetChanged();
    }
    //endregion
    protected abstract void onGroupExpanded(SellGroupEntity_MPU qGroupEntity);
    protected abstract void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU sellDetailEntity);
    /**
     * Removes the first child whose use-type key matches (null-safe compare). Its unit counts are
     * set to 0 before it leaves both the detail and the flat data, so totals read from the entity
     * no longer include it. No match leaves everything unchanged.
     */
    private void deleteUseTypeDetail(OrderDetailProductEntity_MPU detailEntity, String useTypeKey) {
        List<OrderUseTypeDetailProduct_MPU> useTypeDetailEntityList = detailEntity.getSubItems();
        if (useTypeDetailEntityList != null && useTypeDetailEntityList.size() > 0) {
            for (OrderUseTypeDetailProduct_MPU useTypeDetailEntity : useTypeDetailEntityList) {
                if (android.text.TextUtils.equals(useTypeKey, useTypeDetailEntity.getUseTypeKey())) {
                    for (ProductUnit unit : useTypeDetailEntity.getUnits()) {
                        unit.setProductCount(0);
                    }
                    detailEntity.removeSubItem(useTypeDetailEntity);
                    getData().remove(useTypeDetailEntity);//从Adapter数据删除
                    notifyDataSetChangedSafety();
                    // Only one child per key is expected, and the loop stops right after changing
                    // the list it is going over.
                    break;
                }
            }
        }
    }

    /** 获取所有用途类型列表,并标记已选中的 */
    private List<UseTypeEntity> getHadUseTypeList(OrderDetailProductEntity_MPU detailEntity) {
        // Builds one popup entry per configured use type, in map order, and marks it checked if
        // the detail already has a child with that key.
        List<String> selectedUseType = new ArrayList<>();
        List<OrderUseTypeDetailProduct_MPU> useTypeDetailEntityList = detailEntity.getSubItems();
        if (useTypeDetailEntityList != null && useTypeDetailEntityList.size() > 0) {
            for (OrderUseTypeDetailProduct_MPU useTypeDetailEntity : useTypeDetailEntityList) {
                selectedUseType.add(useTypeDetailEntity.getUseTypeKey());
            }
        }

        List<UseTypeEntity> useTypeEntityList = new ArrayList<>();
        for (Map.Entry<String, String> entry : getUseTypeKeyAndNameMap().entrySet()) {
            UseTypeEntity useTypeEntity = new UseTypeEntity();
            useTypeEntity.setChecked(selectedUseType.contains(entry.getKey()));
            useTypeEntity.setUseType(entry.getValue());
            useTypeEntity.setUseTypeKey(entry.getKey());
            useTypeEntityList.add(useTypeEntity);
        }
        return useTypeEntityList;
    }

    /**
     * 获取用途类型Key和名称的映射,首次调用时按工作模板加载
     */
    private Map<String, String> getUseTypeKeyAndNameMap() {
        // Filled only while empty. The key list comes from the VOL2 config when the fragment's
        // work template ID is in the VOL2 list, otherwise from the plain VOL list. If the chosen
        // list is empty, it is looked up again on every call.
        if(mUseTypeMap.isEmpty()) {
            if(CM01_LesseeCM.getEnableVOL2WorkTemplateIDList().contains(mFragment.getWorkTemplateID())){
                for (String useType : CM01_LesseeCM.getUseTypeKeyList4OrderVOL2()) {
                    mUseTypeMap.put(useType, C042.getUseTypeLongName(useType));
                }
            }else {
                for (String useType : CM01_LesseeCM.getUseTypeKeyList4OrderVOL()) {
                    mUseTypeMap.put(useType, C042.getUseTypeLongName(useType));
                }
            }
        }
        return mUseTypeMap;
    }

    /***
     * 刷新除自身外的其它Item的数据
     *
     * @param changedViewPosition
     */
    protected void notifyDataSetChangedExceptMe(final int changedViewPosition) {
        // Posted so it runs after the current text or price callback ends. Two ranges skip only
        // the changed row; with 10 items and position 4 they cover 0..3 (count 4) and 5..9 (count
        // 5).
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Nothing is done before attachment or for a position equal to RecyclerView.NO_ID
                // (-1), which getAdapterPosition returns for a holder no longer in the list.
                if (mRecyclerView != null && changedViewPosition != RecyclerView.NO_ID) {
                    OrderVOLAdapter_MPU.this.notifyItemRangeChanged(0, changedViewPosition);
                    OrderVOLAdapter_MPU.this.notifyItemRangeChanged(changedViewPosition+1, OrderVOLAdapter_MPU.this.getItemCount()-(changedViewPosition+1));
                }
            }
        });
    }
    /**
     * A full refresh posted to the current thread's looper, so it never runs inside a bind, scroll
     * or layout pass that RecyclerView is still in.
     */
    protected void notifyDataSetChangedSafety(){
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                OrderVOLAdapter_MPU.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The RecyclerView is stored before the base call so the helpers can use it from here on.
        mRecyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }
    /**
     * Scrolls the entity's row to the top of the list. It needs a LinearLayoutManager, and its
     * index is looked up when the posted task runs, after any pending data changes.
     */
    public void scrollToPositionWithOffsetSafety(@Nullable final MultiItemEntity entity) {
        if (entity == null) return;//为空时不滚动
        if (mRecyclerView == null || !(mRecyclerView.getLayoutManager() instanceof LinearLayoutManager))
            return;
        mRecyclerView.postDelayed(() -> {
            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(getData().indexOf(entity), 0);
        }, 0);
    }


    /**
     * Display mode 1 shows the per-unit info block and uses its own delete icon (ivDelete), hiding
     * imgDelete. Any other mode hides the block and shows imgDelete. The three unit helpers fill
     * the same three slots in turn.
     */
    private void showProductInfoAsList(BaseViewHolder helper, SellGroupEntity_MPU qGroupEntity, OrderDetailProductEntity_MPU detailEntity) {
        if (CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() != 1) {
            helper.getView(R.id.layoutInfo1).setVisibility(View.GONE);
            helper.getView(R.id.imgDelete).setVisibility(View.VISIBLE);
            return;
        }
        helper.getView(R.id.layoutInfo1).setVisibility(View.VISIBLE);
        helper.getView(R.id.imgDelete).setVisibility(View.GONE);
        View[] layoutProductUnitList = new View[]{
                helper.getView(R.id.layoutProductUnit0),
                helper.getView(R.id.layoutProductUnit1),
                helper.getView(R.id.layoutProductUnit2)};
        convertProductDetail_ProductInfo(layoutProductUnitList, qGroupEntity, detailEntity);
        convertProductDetail_StockInfo(layoutProductUnitList, detailEntity);
        convertProductDetail_AiInfo(layoutProductUnitList, detailEntity);
        helper.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convertProductDetail_onDeleteClick(qGroupEntity, detailEntity);
            }
        });
    }

    /**
     * 生成显示在用途类型旁边的一行产品信息(建议零售价/欠货、AI数量、库存)
     * @param useTypeDetail
     * @param detailEntity
     * @param qGroupEntity
     * @return
     */
    private CharSequence showProductInfoAsOneLineTextBesideUseType(OrderUseTypeDetailProduct_MPU useTypeDetail, OrderDetailProductEntity_MPU detailEntity, SellGroupEntity_MPU qGroupEntity) {
        // Builds three HTML parts. sbInfo holds the price label and prices (sell group) or the owe
        // label and plan counts. sbInfo2 holds AI counts. sbInfo3 holds stock. Grey is used for
        // labels and dark grey for values.
        final boolean isShowProductSuggestionPrice = useTypeDetail.isHadValidPriceAndNotGiftTypeOfVOL() && CM01_LesseeCM.isNeedShowRecommendedRetailPrice();
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("<font color=\"#787878\">");
        // In the sell group the label is empty when the suggested price is hidden, and the prices
        // below are skipped too.
        sbInfo.append(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(qGroupEntity.getSubTitle())
                ? (isShowProductSuggestionPrice ? TextUtils.getString(R.string.label_text_SuggestionPrice) : "")
                : TextUtils.getString(R.string.label_text_OweGoods));
        sbInfo.append("</font>");
        boolean showAi = detailEntity.isHadAiOcrCount();
        StringBuilder sbInfo2 = new StringBuilder();
        if (showAi) {
            sbInfo2.append("<font color=\"red\">");
            sbInfo2.append("AI");
            sbInfo2.append("</font>");
            sbInfo2.append("<font color=\"#787878\">");
            sbInfo2.append("数量:");
            sbInfo2.append("</font>");
        }

        StringBuilder sbInfo3 = new StringBuilder();
        sbInfo3.append("<font color=\"#787878\">");
        sbInfo3.append(TextUtils.getString(R.string.s1280));
        sbInfo3.append("</font>");
        // The "05" filter applies only to the stock part; prices, plan counts and AI counts below
        // are still appended for every unit.
        boolean isUnitSKU = "05".equals(useTypeDetail.getUseTypeKey());//用途类型为05时只取单包装的产品信息
        for (ProductUnit unit : detailEntity.getUnits()) {
            if (isUnitSKU) {
                if (unit.getSKU().equalsIgnoreCase(unit.getProductID())) {
                    if (OrderVOLPriceManager.isEnable()) {
                        sbInfo3.append(OrderVOLPriceManager.getStockDisplayHtmlInfo(mFragment.getCustomerID(), unit.getProductID(), unit.getProductUnit(), useTypeDetail.getStockStatus(), false));
                    } else {
                        sbInfo3.append("-");//不可用时显示-
                    }
                }
            } else {
                // A disabled price manager gives "-" for each unit instead of stock HTML.
                if(OrderVOLPriceManager.isEnable()) {
                    sbInfo3.append(OrderVOLPriceManager.getStockDisplayHtmlInfo(mFragment.getCustomerID(), unit.getProductID(), unit.getProductUnit(), useTypeDetail.getStockStatus(), false));
                } else {
                    sbInfo3.append("-");//不可用时显示-
                }
            }
            if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(qGroupEntity.getSubTitle())) {
                if (isShowProductSuggestionPrice) {
                    sbInfo.append("<font color=\"#323232\">");
                    sbInfo.append(NumberUtils.getPrice(unit.getSuggestionPrice()));
                    sbInfo.append("</font>");
                    sbInfo.append("<font color=\"#787878\">");
                    sbInfo.append("元"  );
                    sbInfo.append("</font>");
                }

                // AI counts appear only in the sell group, one value per unit followed by its unit
                // name.
                if (showAi) {
                    sbInfo2.append("<font color=\"#323232\">");
                    sbInfo2.append(NumberUtils.getInt(detailEntity.getProductUnitIdAndAiOcrCount(unit.getProductID())));
                    sbInfo2.append("</font>");
                    sbInfo2.append("<font color=\"#787878\">");
                    sbInfo2.append(TextUtils.valueOfNoNull(unit.getProductUnit()));
                    sbInfo2.append("</font>");
                }

            } else {
                sbInfo.append("<font color=\"#323232\">");
                sbInfo.append(NumberUtils.getInt(unit.getProductPlanCount()));
                sbInfo.append("</font>");
                sbInfo.append("<font color=\"#787878\">");
                sbInfo.append(TextUtils.valueOfNoNull(unit.getProductUnit()));
                sbInfo.append("</font>");
            }
        }

        // The AI part is joined to the price part with the configured spacing.
        if (showAi && sbInfo2.length() > 0) {
            if (sbInfo.length() > 0) {
                sbInfo.append(CM01_LesseeCM.getUnitSpaceChars());
            }
            sbInfo.append(sbInfo2);
        }

        // Stock goes first and is followed by the price and AI text only when the price manager is
        // enabled; otherwise the stock part is dropped and only the price and AI text is rendered.
        if (OrderVOLPriceManager.isEnable()) {
            return Html.fromHtml(sbInfo3.append(CM01_LesseeCM.getUnitSpaceChars()).append(sbInfo).toString());
        } else {
            return Html.fromHtml(sbInfo.toString());
        }
    }

}
