/*
 * Renders and edits a three-level expandable sales list: group rows hold product rows, and product
 * rows hold use-type rows. Each level is bound to its own layout and picked by view type in
 * convert. Whether a product sits in the sell group decides what its row shows (suggested prices
 * or owed plan counts) and which edits are offered beneath it. Count edits are checked with the
 * StockOperationPresentation singleton, and the typed text is rolled back when it refuses.
 * Deletions hand stock back through InventoryDataRecovery, refreshes are posted to a Handler, and
 * the concrete subclass is told when a group expands or a product row is deleted.
 */
package net.fentalio.vsfa.v104v.work;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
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
 * Abstract so the host supplies the two callbacks at the end. Items are cast to SellGroupEntity,
 * OrderDetailProductEntity or OrderUseTypeDetailProduct purely by their view type, so each entity
 * must report the type that matches its class.
 */
public abstract class SellAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    private static final String TAG = SellAdapter.class.getSimpleName();
    /**
     * View types the entities report; the constructor maps each to a layout and convert switches
     * on them. Level 0 is a group, level 1 a product, and TYPE_USE_TYPE a use-type row under a
     * product.
     */
    public final static int TYPE_LEVEL_0 = 0;
    public final static int TYPE_LEVEL_1 = 1;
    public final static int TYPE_USE_TYPE = 2;

    /**
     * Used for string resources and as the popup's host; dialogs and pickers use the base
     * adapter's mContext instead.
     */
    private final Activity mActivity;
    /**
     * Set in onAttachedToRecyclerView and read only as an attached check before the partial
     * refresh runs.
     */
    private RecyclerView mRecyclerView;

    /**
     * Cache from use-type key to long name for the sell use types, filled on the first call of
     * getUseTypeKeyAndNameMap. As a HashMap, its iteration order, and so the popup's order, need
     * not follow the key list.
     */
    private final Map<String, String> mUseTypeMap = new HashMap<>();

    public SellAdapter(FragmentActivity activity) {
        // Starts without data; the item list is supplied later through the base adapter.
        super(null);
        mActivity = activity;

        addItemType(TYPE_LEVEL_0, R.layout.new_work_sell_item_group);
        addItemType(TYPE_LEVEL_1, R.layout.sell_product_item);
        addItemType(TYPE_USE_TYPE, R.layout.vehicle_order_modify_list_usertype_item);
    }


    /**
     * Collapses a group without animation or a notify, so callers must refresh the list
     * themselves. A group with no sub-item list is left alone, and a group with an empty one only
     * has its flag cleared, since there are no child rows in the adapter to remove.
     */
    public void collapseGroupEntity(final SellGroupEntity groupEntity) {
        if (groupEntity.getSubItems() == null) {
            return;
        }
        if (groupEntity.getSubItems().isEmpty()) {
            if (groupEntity.isExpanded()) {
                groupEntity.setExpanded(false);
            }
            return;
        }
        // The group's own row position; -1 means the entity is not in the adapter's data, so there
        // is nothing to collapse.
        final int meIndex = getParentPosition(groupEntity);
        if(meIndex ==-1){return;}
        collapse(meIndex, false, false);
    }

    /**
     * Dispatches binding by view type; a type outside the three constants binds nothing.
     */
    @Override
    protected void convert(BaseViewHolder holder, MultiItemEntity item){
        switch (holder.getItemViewType()) {
            case SellAdapter.TYPE_LEVEL_0:
                convertGroup(holder, item);
                break;
            case SellAdapter.TYPE_LEVEL_1:
                convertProductDetail(holder, item);
                break;
            case SellAdapter.TYPE_USE_TYPE:
                convertUseTypeDetail(holder, item);
                break;
            default:
                break;
        }
    }

    /**
     * Binds a group header: the title, plus an arrow that shows only when the group has children
     * and whose icon follows the expanded flag.
     */
    private void convertGroup(final BaseViewHolder holder, MultiItemEntity item) {
        final SellGroupEntity groupEntity = (SellGroupEntity) item;
        holder.setText(R.id.tv_sell_title, groupEntity.getSubTitle());

        boolean hasSubItem = groupEntity.getSubItems() != null && !groupEntity.getSubItems().isEmpty();
        holder.setVisible(R.id.iv_groupshow, hasSubItem);
        holder.setImageResource(R.id.iv_groupshow, groupEntity.isExpanded() ?
                R.drawable.ic_vehicle_order_usertype_in : R.drawable.ic_vehicle_order_usertype_out);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, because expanding or
                // collapsing other rows shifts positions after binding.
                int pos = holder.getAdapterPosition();
                if (groupEntity.isExpanded()) {
                    collapse(pos, false, false);
                } else {
                    // expandAll opens the group together with its products' use-type rows. The
                    // subclass callback runs only on expand, never on collapse.
                    expandAll(pos, false, false);
                    onGroupExpanded(groupEntity);
                }
                // Both toggles ran without notifying, so one posted full refresh redraws the list.
                notifyDataSetChangedSafety();
            }
        });

    }

    /**
     * Binds a product row. The parent group decides the labels, whether the promotion label shows
     * and whether the modify icon shows. The group is found by position on every bind, so the
     * product must sit under a group in the adapter data.
     */
    private void convertProductDetail(BaseViewHolder holder, MultiItemEntity item) {
        SellGroupEntity groupEntity = (SellGroupEntity) getItem(getParentPosition(item));
        final OrderDetailProductEntity orderDetailProductEntity = (OrderDetailProductEntity) item;
        final int pos = holder.getAdapterPosition();
        // The first product sits right after its group row: a group at position 4 has its first
        // product at 5, and the connecting line is hidden there.
        int frontPos = getParentPosition(item)+1;
        holder.setVisible(R.id.upline, pos != frontPos);//首项不需要这连线

        //stock status
        TextView tvProductStatus = (TextView) holder.getView(R.id.tvProductStatus);
        // The stock status code picks the badge's background level and its label, and any other
        // value hides the badge. The badge is set visible first because holders are reused and a
        // previous row may have hidden it.
        tvProductStatus.setVisibility(View.VISIBLE);
        switch (TextUtils.valueOfNoNull(orderDetailProductEntity.getStockSatus())) {
            case "01":
                tvProductStatus.getBackground().setLevel(1);
                tvProductStatus.setText("正常");
                break;

            case "02":
                tvProductStatus.getBackground().setLevel(2);
                tvProductStatus.setText("破损");
                break;

            case "03":
                tvProductStatus.getBackground().setLevel(3);
                tvProductStatus.setText("临期");
                break;

            case "04":
                tvProductStatus.getBackground().setLevel(4);
                tvProductStatus.setText("过期");
                break;

            default:
                tvProductStatus.setVisibility(View.GONE);
                break;
        }

        //product name
        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(orderDetailProductEntity.getProductName()));
        // Tapping the promotion label shows the product name and its promotion text in a message
        // box.
        holder.setOnClickListener(R.id.tvProductPromotion, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showOkMessageBox(mContext, orderDetailProductEntity.getProductName(), TextUtils.valueOfNoNull(orderDetailProductEntity.getPromotionContent()));
            }
        });

        //促销信息显示
        if (SellGroupEntity.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
            // The promotion label shows only for sell-group products with non-blank promotion
            // text; products in other groups hide it whatever their content.
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getPromotionContent())) {
                holder.setVisible(R.id.tvProductPromotion, true);
            } else {
                holder.setVisible(R.id.tvProductPromotion, false);
            }
        } else {
            holder.setVisible(R.id.tvProductPromotion, false);
        }

        //price/plan count
        if (SellGroupEntity.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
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

        //bigCount/count
        if (TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getBigProductID())) {
            // Big-unit stock shows only when the product has a big product id. Counts are read
            // live from StockOperationPresentation by product id and stock status, so they reflect
            // count edits once the row is rebound, and a missing stock entry shows 0.
            holder.setVisible(R.id.llBig, false);
        } else {
            holder.setVisible(R.id.llBig, true);
            StockProductEntity stockProductEntity = StockOperationPresentation.getInstance().getStockProduct((orderDetailProductEntity.getProductID()), orderDetailProductEntity.getStockSatus());
            holder.setText(R.id.tvBigCount, NumberUtils.getInt(stockProductEntity == null ? 0 : stockProductEntity.getBigProductCount()));
            holder.setText(R.id.tvBigUnit, orderDetailProductEntity.getBigUnit());
        }
        // The small count is shown for every product and is looked up again here, outside the
        // big-unit branch.
        StockProductEntity stockProductEntity = StockOperationPresentation.getInstance().getStockProduct((orderDetailProductEntity.getProductID()), orderDetailProductEntity.getStockSatus());
        holder.setText(R.id.tvSmallCount, NumberUtils.getInt(stockProductEntity == null ? 0 : stockProductEntity.getProductCount()));
        holder.setText(R.id.tvSmallUnit, orderDetailProductEntity.getUnit());

        //delete
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What delete does depends on the parent group; see
                // convertProductDetail_onDeleteClick.
                convertProductDetail_onDeleteClick(groupEntity, orderDetailProductEntity);
            }
        });
        //modify(仅销售组可见)
        ImageView ivModify = (ImageView) holder.getView(R.id.ivModify);
        // INVISIBLE rather than GONE keeps the icon's space in the layout for products outside the
        // sell group.
        ivModify.setVisibility(SellGroupEntity.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) ? View.VISIBLE : View.INVISIBLE);

        ivModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup gets every sell use type, with the ones this product already carries
                // checked. getHadUseTypeList reads the product's sub-items, so the product must
                // have a sub-item list.
                final VehicleOrderUseTypePopupWindow popupWindow = new VehicleOrderUseTypePopupWindow(v, mActivity, getHadUseTypeList(orderDetailProductEntity));
                popupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                        // The popup closes on the first toggle, so each opening handles a single
                        // change.
                        popupWindow.close();
                        String useTypeKey = (String) buttonView.getTag();
                        if (isChecked) {
                            // A checked use type becomes a new child at index 0 of the product,
                            // carrying its long name from the cached map.
                            OrderUseTypeDetailProduct entity = OrderUseTypeDetailProduct.newInstance(useTypeKey, getUseTypeKeyAndNameMap().get(useTypeKey), orderDetailProductEntity);
                            orderDetailProductEntity.addSubItem(0, entity);
                            // The child list changed under an expanded product, so collapsing and
                            // re-expanding at the same position rebuilds its rows in the adapter
                            // data. A collapsed product picks up the new row on its next expand.
                            if (orderDetailProductEntity.isExpanded()) { // 如果当前是展开状态
                                int curPos = holder.getAdapterPosition();
                                collapse(curPos, false, false);//折叠
                                expandAll(curPos, false, false);//展开 子UseType
                            }

                            notifyDataSetChangedSafety();
                        } else {
                            // Unchecking removes that use-type row and returns its counts to
                            // stock.
                            deleteUseTypeDetail(orderDetailProductEntity, useTypeKey);
                        }
                    }
                });
            }
        });

        //ProductionDate
        if (TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getProductionDate())) {
            // A blank production date is filled with today's date during binding, so the entity
            // changes just by being shown. The format matches the one the picker uses.
            orderDetailProductEntity.setProductionDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()));
        }
        // The date row's visibility comes from CM01_LesseeCM.isPrintProductionDate, but the date
        // default above is applied either way.
        holder.setVisible(R.id.viewProductionDate, CM01_LesseeCM.isPrintProductionDate());
        holder.setText(R.id.tvProductionDate, orderDetailProductEntity.getProductionDate());
        holder.setOnClickListener(R.id.viewProductionDate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String value, String newValue) {
                        // The picked date goes into the entity and straight into this holder's
                        // text, with no list refresh.
                        orderDetailProductEntity.setProductionDate(newValue);
                        holder.setText(R.id.tvProductionDate, orderDetailProductEntity.getProductionDate());
                    }

                    @Override
                    public void onValueNoChanged(String value) {

                    }
                });
                // The picker opens on the stored date, or on today's date if the stored one is
                // empty.
                dateTimePickerDialog.setCurrentValue(TextUtils.isEmpty(orderDetailProductEntity.getProductionDate()) ? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar())
                        : orderDetailProductEntity.getProductionDate());
                dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
                dateTimePickerDialog.show();
                dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, mContext.getResources().getColor(R.color.text_color_light_red));
                dateTimePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, mContext.getResources().getColor(R.color.text_color_white));
            }
        });

        //group expand/collapse
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a product toggles its use-type rows. Unlike the group toggle, the last
                // argument is true, so the base adapter notifies the change itself.
                int curPos = holder.getAdapterPosition();
                if (orderDetailProductEntity.isExpanded()) { // 当前是展开状态则折叠
                    collapse(curPos, false, true);
                } else {
                    expandAll(curPos, false, true);
                }
            }
        });
    }

    /**
     * 点击productDetail项目的删除按钮时的处理逻辑
     * @param groupEntity 当前关联的groupEntity
     * @param orderDetailProductEntity 点击的productEntity
     */
    private void convertProductDetail_onDeleteClick(final SellGroupEntity groupEntity, final OrderDetailProductEntity orderDetailProductEntity) {
        // In the owe group a delete keeps the product row: it returns the owed counts of its
        // single use-type row to stock and zeroes them. Any number of use-type rows other than
        // exactly one is logged and ignored.
        if (SellGroupEntity.GROUP_TAG_OWE.equals(groupEntity.getSubTitle())) { // 当前属于欠货组
            final List<OrderUseTypeDetailProduct> useTypeDetailProductList = orderDetailProductEntity.getSubItems();
            if (useTypeDetailProductList == null || useTypeDetailProductList.size() != 1) {//不应该会发生
                LogEx.e(TAG, "欠货组点击删除按钮时,理论上不会出现找不到UseTypeDetail的情况! size", useTypeDetailProductList == null ? "[null]" : useTypeDetailProductList.size());
                return;
            }
            final OrderUseTypeDetailProduct useTypeDetail = useTypeDetailProductList.get(0);
            // With both counts at zero there is nothing to give back, so only a toast is shown.
            if (Utils.obj2int(useTypeDetail.getProductCount(), 0) == 0
                    && Utils.obj2int(useTypeDetail.getBigProductCount(), 0) == 0) {
                ToastEx.show(mActivity.getString(R.string.label_NotReallyReturnCount));
                return;
            }
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(String.format("%s ( %s ) %s",
                            mActivity.getString(R.string.label_IsDeleteGoodsMsg),
                            orderDetailProductEntity.getProductName(),
                            mActivity.getString(R.string.label_AlsoGoodCount)))
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The first argument is true here and false in the other delete paths.
                            // The counts are read before they are zeroed below.
                            StockOperationPresentation.getInstance().InventoryDataRecovery(
                                    true,
                                    orderDetailProductEntity.getProductID(),
                                    orderDetailProductEntity.getStockSatus(),
                                    Utils.obj2int(useTypeDetail.getBigProductCount(), 0),
                                    Utils.obj2int(useTypeDetail.getProductCount(), 0));
                            useTypeDetail.setProductCount("0");
                            useTypeDetail.setBigProductCount("0");
                            notifyDataSetChangedSafety(); // 刷新列表
                        }
                    }).show();
        } else { // 当前不属于欠货组
            // Outside the owe group, confirming removes the product, and each of its use-type rows
            // gives its counts back to stock.
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.label_info_DeleteEnsure)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<OrderUseTypeDetailProduct> entityList = orderDetailProductEntity.getSubItems();
                            if (entityList != null && (!entityList.isEmpty())) {
                                // The child rows leave the adapter data first. The product's own
                                // sub-item list is not cleared here, and the loop below still
                                // reads the counts from it.
                                getData().removeAll(entityList);
                                /******* 恢复的库存按userType需重新计算 ******/
                                for (final OrderUseTypeDetailProduct useTypeDetail : entityList) {
                                    StockOperationPresentation.getInstance().InventoryDataRecovery(
                                            false,
                                            orderDetailProductEntity.getProductID(),
                                            orderDetailProductEntity.getStockSatus(),
                                            Utils.obj2int(useTypeDetail.getBigProductCount(), 0),
                                            Utils.obj2int(useTypeDetail.getProductCount(), 0));
                                }
                            }
                            // The product must leave both the flat adapter data and its group's
                            // children; otherwise the group would bring it back on its next
                            // expand.
                            getData().remove(orderDetailProductEntity);
                            groupEntity.removeSubItem(orderDetailProductEntity);
                            // The subclass hears of the deletion before the posted refresh runs.
                            onOrderDetailProductDeleted(orderDetailProductEntity);
                            notifyDataSetChangedSafety(); // 刷新列表
                        }
                    })
                    .show();
        }
    }

    /**
     * Binds a use-type row under a product: label style, delete action, price and count editors
     * for each unit, and the remark. The product and the group are found by two parent lookups, so
     * the row must sit under a product that sits under a group.
     */
    private void convertUseTypeDetail(BaseViewHolder holder, MultiItemEntity item) {
        final OrderUseTypeDetailProduct useTypeDetailProduct = (OrderUseTypeDetailProduct) item;
        final OrderDetailProductEntity orderDetailProductEntity = (OrderDetailProductEntity) getItem(getParentPosition(item));
        final SellGroupEntity groupEntity = (SellGroupEntity) getItem(getParentPosition(orderDetailProductEntity));
        // Hides the top line on the first use-type row: with its product at position 7, the first
        // child is at 8.
        holder.setVisible(R.id.topLine, holder.getAdapterPosition() != getParentPosition(item) + 1);

        TextView tvUseType = (TextView) holder.getView(R.id.tvUseType);
        C042.setTextViewStyleByUseTypeKey(mContext,
                tvUseType,
                useTypeDetailProduct.getUseTypeKey());//根据UseTypeKey设置样式

        EditTextEx2 edtCount;
        PriceEditView edt_big_price, edt_small_price;

        // Holders are reused, so the label's listener is cleared before a sell-group handler is
        // attached; otherwise a row in another group could keep a delete action.
        tvUseType.setOnClickListener(null);
        if (SellGroupEntity.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
            tvUseType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the sell group, tapping the label asks for confirmation and then deletes
                    // this use type, returning its counts to stock.
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteUseTypeDetail(orderDetailProductEntity, useTypeDetailProduct.getUseTypeKey());
                                }
                            })
                            .show();
                }
            });
        }

        edt_big_price = holder.getView(R.id.edt_big_price);
        edt_small_price = holder.getView(R.id.edt_small_price);
        // Both price editors are enabled only for use types that C042 reports as having a valid
        // price; the count fields stay editable either way.
        if (C042.isHadValidPrice(useTypeDetailProduct.getUseTypeKey())) {
            edt_big_price.setEnabled(true);
            edt_small_price.setEnabled(true);
        } else {
            edt_big_price.setEnabled(false);
            edt_small_price.setEnabled(false);
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(useTypeDetailProduct.getBigProductID())) {
            // Without a big product id, the big price and big count blocks are hidden and their
            // listeners are not rebound.
            holder.setVisible(R.id.llBigprice, false);
            holder.setVisible(R.id.llbigcount, false);
        } else {
            holder.setVisible(R.id.llBigprice, true);
            holder.setVisible(R.id.llbigcount, true);
            edtCount = holder.getView(R.id.edt_big_count);
            convertUseTypeDetail_Big(holder,
                    groupEntity,
                    orderDetailProductEntity,
                    useTypeDetailProduct,
                    edt_big_price,
                    edtCount);
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(useTypeDetailProduct.getProductID())) {
            holder.setVisible(R.id.llsmallprice, false);
            holder.setVisible(R.id.llsmallcount, false);
        } else {
            holder.setVisible(R.id.llsmallprice, true);
            holder.setVisible(R.id.llsmallcount, true);
            // edtCount is reused here and now points at the small count field.
            edtCount = holder.getView(R.id.edt_small_count);
            convertUseTypeDetail_Small(holder,
                    groupEntity,
                    orderDetailProductEntity,
                    useTypeDetailProduct,
                    edt_small_price,
                    edtCount);
        }

        TextView etRemark = holder.getView(R.id.etRemark);
        // The watcher for this field is kept in the view's tag. Removing the old watcher before
        // setText stops the previous row's watcher from copying this row's remark into the
        // previous row's entity.
        TextWatcher oldTextWatcher = (TextWatcher) etRemark.getTag();
        if (oldTextWatcher != null) {// 先移除复用视图上已存在的TextWatcher,再设置文本
            etRemark.removeTextChangedListener(oldTextWatcher);
        }
        etRemark.setText(useTypeDetailProduct.getRemark());
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The remark is written on every keystroke, with no refresh.
                useTypeDetailProduct.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        etRemark.setTag(textWatcher);
        etRemark.addTextChangedListener(textWatcher);
    }

    /**
     * Binds the big-unit price and count of a use-type row. The price bounds come from the
     * product's big max and min, parsed with 0 as the default, and apply only when
     * convertUseTypeDetail_isEnableBigPriceLimits allows it.
     */
    private void convertUseTypeDetail_Big(final BaseViewHolder holder,
                                          final SellGroupEntity groupEntity,
                                          final OrderDetailProductEntity orderDetailProductEntity,
                                          final OrderUseTypeDetailProduct useTypeDetailProduct,
                                          PriceEditView edt_big_price,
                                          final EditTextEx2 edtCount) {
        holder.setText(R.id.tv_big_unit, String.format("%s:", TextUtils.valueOfNoNull(useTypeDetailProduct.getBigProductUnit())));

        edt_big_price.setEnablePriceLimit(convertUseTypeDetail_isEnableBigPriceLimits(orderDetailProductEntity, useTypeDetailProduct));
        edt_big_price.setProductName(orderDetailProductEntity.getProductName());
        edt_big_price.setMaxPrice(Utils.obj2double(orderDetailProductEntity.getBigMaxPrice(), 0));
        edt_big_price.setMinPrice(Utils.obj2double(orderDetailProductEntity.getBigMinPrice(), 0));
        // The stored price is shown before the change listener below is attached.
        edt_big_price.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(useTypeDetailProduct.getBigProductPrice())));
        edt_big_price.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public void onPriceChanged(double price) {
                // The new price is stored formatted. Every row except this one is refreshed, so
                // the field being typed in is not rebound under the cursor.
                useTypeDetailProduct.setBigProductPrice(NumberUtils.getPrice(price));
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        });

        holder.setOnClickListener(R.id.btn_big_count_minus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                int count = Utils.obj2int(edtCount, 0);
                // Minus never goes below 0. The new text still passes through the count watcher,
                // which may reject it.
                if (count > 0) {
                    edtCount.setText(String.valueOf(count - 1));
                    // Keeps the cursor at the end of the new number.
                    edtCount.setSelection(edtCount.getText().toString().length());
                }
            }
        });

        // All listeners are cleared before the stored count is shown, so a watcher left from the
        // holder's previous row cannot fire and change stock for this text. A fresh watcher is
        // attached afterwards.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(useTypeDetailProduct.getBigProductCount()));
        edtCount.addTextChangedListener(convertUseTypeDetail_getBigCountTextWatcher(holder,
                groupEntity,
                useTypeDetailProduct,
                edtCount));
        edtCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus a zero count is shown blank. Blanking fires the watcher with 0,
                // which matches a stored 0 and so leaves stock untouched.
                if (!hasFocus) {
                    {// 失去焦点时数量为0则清空显示
                        int count = Utils.obj2int(edtCount.getText().toString().trim(), 0);
                        if (count == 0) {
                            edtCount.setText("");
                        }
                    }
                }
            }
        });

        holder.setOnClickListener(R.id.btn_big_count_plus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                // Plus has no upper limit here; the watcher checks stock and, outside the sell
                // group, the planned count.
                edtCount.setText(String.valueOf(Utils.obj2int(edtCount, 0) + 1));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });
    }

    /**
     * Mirrors convertUseTypeDetail_Big for the small unit, using the product's small max and min
     * prices and the row's small price and small count.
     */
    private void convertUseTypeDetail_Small(final BaseViewHolder holder,
                                            final SellGroupEntity groupEntity,
                                            final OrderDetailProductEntity orderDetailProductEntity,
                                            final OrderUseTypeDetailProduct useTypeDetailProduct,
                                            PriceEditView edt_small_price,
                                            final EditTextEx2 edtCount) {
        holder.setText(R.id.tv_small_unit, String.format("%s:", TextUtils.valueOfNoNull(useTypeDetailProduct.getProductUnit())));
        edt_small_price.setEnablePriceLimit(convertUseTypeDetail_isEnableSmallPriceLimits(orderDetailProductEntity, useTypeDetailProduct));
        edt_small_price.setProductName(orderDetailProductEntity.getProductName());
        edt_small_price.setMaxPrice(Utils.obj2double(orderDetailProductEntity.getMaxPrice(), 0));
        edt_small_price.setMinPrice(Utils.obj2double(orderDetailProductEntity.getMinPrice(), 0));
        edt_small_price.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(useTypeDetailProduct.getProductPrice())));
        edt_small_price.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public void onPriceChanged(double price) {
                // As with the big price, the value is stored formatted and only the other rows are
                // refreshed.
                useTypeDetailProduct.setProductPrice(NumberUtils.getPrice(price));
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        });

        holder.setOnClickListener(R.id.btn_small_count_minus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                int count = Utils.obj2int(edtCount, 0);
                // Floors at 0, like the big minus button.
                if (count > 0) {
                    edtCount.setText(String.valueOf(count - 1));
                    edtCount.setSelection(edtCount.getText().toString().length());
                }
            }
        });

        // Same listener reset as for the big count, so an old watcher on a reused holder cannot
        // move stock.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt((useTypeDetailProduct.getProductCount())));
        edtCount.addTextChangedListener(convertUseTypeDetail_getSmallCountTextWatcher(holder,
                groupEntity,
                useTypeDetailProduct,
                edtCount));
        edtCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    {// 失去焦点时数量为0则清空显示
                        // A zero count is shown blank on focus loss, as with the big count.
                        int count = Utils.obj2int(edtCount.getText().toString().trim(), 0);
                        if (count == 0) {
                            edtCount.setText("");
                        }
                    }
                }
            }
        });

        holder.setOnClickListener(R.id.btn_small_count_plus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                // No upper limit here; the small-count watcher enforces the limits.
                edtCount.setText(String.valueOf(Utils.obj2int(edtCount, 0) + 1));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });
    }

    /**
     * Builds the watcher for the big count field. Sell-group rows check only stock. Other groups
     * first cap the count at the big plan count: with a plan of 5, typing 6 restores the stored
     * count and shows a toast, while 5 goes on to the stock check.
     */
    @NonNull
    private TextWatcher convertUseTypeDetail_getBigCountTextWatcher(final BaseViewHolder holder,
                                                                  final SellGroupEntity groupEntity,
                                                                  final OrderUseTypeDetailProduct useTypeDetailProduct,
                                                                  final EditTextEx2 edtCount) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or unparsable text counts as 0.
                int newCount = Utils.obj2int(s.toString(), 0);
                if (SellGroupEntity.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
                    checkProductStock(useTypeDetailProduct, newCount);
                } else {
                    if (Utils.obj2int(useTypeDetailProduct.getBigProductPlanCount(), 0) >= newCount) {
                        checkProductStock(useTypeDetailProduct, newCount);
                    } else {
                        // The stored count is restored with all listeners removed and this watcher
                        // added back afterwards, so the restore does not re-enter
                        // afterTextChanged.
                        edtCount.clearAllTextChangedListener();
                        edtCount.setText(useTypeDetailProduct.getBigProductCount());
                        edtCount.setSelection(edtCount.getText().toString().length());
                        edtCount.addTextChangedListener(this);
                        ToastEx.show(mActivity.getString(R.string.label_info_ExceedGuantityGoods));
                    }
                }
            }

            // Asks the stock singleton to move the big count from the stored value to the new one
            // while keeping the small count. With stored big 2 and small 3, typing 4 calls
            // changeUseStockProductCount(false, id, status, 2, 3, 4, 3); true stores "4", and
            // false restores "2" with a toast. An unchanged count skips the call.
            private void checkProductStock(OrderUseTypeDetailProduct useTypeDetailProduct, int newCount) {
                int oldBigCount = Utils.obj2int(useTypeDetailProduct.getBigProductCount(), 0);
                int oldCount = Utils.obj2int(useTypeDetailProduct.getProductCount(), 0);
                if (oldBigCount == newCount || StockOperationPresentation.getInstance().changeUseStockProductCount(
                        false,
                        useTypeDetailProduct.getProductID(),
                        useTypeDetailProduct.getStockSatus(),
                        oldBigCount,
                        oldCount,
                        newCount,
                        oldCount)) {
                    useTypeDetailProduct.setBigProductCount(String.valueOf(newCount));
                } else {
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(useTypeDetailProduct.getBigProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);
                    ToastEx.show(mActivity.getString(R.string.label_InputOweGoodCountMore));
                }

                // The other rows are refreshed whatever the outcome, so product rows re-read their
                // stock counts; this row is left alone to keep the field being edited.
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        };
    }
    /**
     * Mirrors the big-count watcher for the small count, capping non-sell groups at the small plan
     * count instead.
     */
    @NonNull
    private TextWatcher convertUseTypeDetail_getSmallCountTextWatcher(final BaseViewHolder holder,
                                                                    final SellGroupEntity groupEntity,
                                                                    final OrderUseTypeDetailProduct useTypeDetailProduct,
                                                                    final EditTextEx2 edtCount) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int newCount = Utils.obj2int(s.toString(), 0);
                if (SellGroupEntity.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())) {
                    checkProductStock(useTypeDetailProduct, newCount);
                } else {
                    if (Utils.obj2int(useTypeDetailProduct.getProductPlanCount(), 0) >= newCount) {
                        checkProductStock(useTypeDetailProduct, newCount);
                    } else {
                        // Same restore as in the big watcher: listeners off, stored text back,
                        // cursor at the end, this watcher re-added.
                        edtCount.clearAllTextChangedListener();
                        edtCount.setText(useTypeDetailProduct.getProductCount());
                        edtCount.setSelection(edtCount.getText().toString().length());
                        edtCount.addTextChangedListener(this);
                        ToastEx.show(mActivity.getString(R.string.label_info_ExceedGuantityGoods));
                    }
                }
            }

            // Same stock check for the small unit, with the big count passed unchanged as both old
            // and new. Stored big 2 and small 3 with a typed 1 gives
            // changeUseStockProductCount(false, id, status, 2, 3, 2, 1).
            private void checkProductStock(OrderUseTypeDetailProduct useTypeDetailProduct, int newCount) {
                int oldBigCount = Utils.obj2int(useTypeDetailProduct.getBigProductCount(), 0);
                int oldCount = Utils.obj2int(useTypeDetailProduct.getProductCount(), 0);
                if (oldCount == newCount || StockOperationPresentation.getInstance().changeUseStockProductCount(
                        false,
                        useTypeDetailProduct.getProductID(),
                        useTypeDetailProduct.getStockSatus(),
                        oldBigCount,
                        oldCount,
                        oldBigCount,
                        newCount)) {
                    useTypeDetailProduct.setProductCount(String.valueOf(newCount));
                } else {
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(useTypeDetailProduct.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);
                    ToastEx.show(mActivity.getString(R.string.label_InputOweGoodCountMore));
                }

                // Refreshes every row but this one, as in the big watcher.
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        };
    }

    /**
     * 判断产品是否启用了大包装的价格限制
     * @param orderDetailProductEntity 该产品对应的OrderDetail项
     * @return 是否启用价格限制的值
     */
    private boolean convertUseTypeDetail_isEnableBigPriceLimits(OrderDetailProductEntity orderDetailProductEntity, OrderUseTypeDetailProduct useTypeDetailProduct) {
        // The big-unit bounds apply only when the use type has a valid price and the product has
        // both a big max and a big min. A blank bound turns the limits off rather than counting as
        // 0.
        return C042.isHadValidPrice(useTypeDetailProduct.getUseTypeKey())
                && !TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getBigMaxPrice())
                && !TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getBigMinPrice());
    }

    /**
     * 判断产品是否启用了小包装的价格限制
     * @param orderDetailProductEntity 该产品对应的OrderDetail项
     * @return 是否启用价格限制的值
     */
    private boolean convertUseTypeDetail_isEnableSmallPriceLimits(OrderDetailProductEntity orderDetailProductEntity, OrderUseTypeDetailProduct useTypeDetailProduct) {
        // Same rule for the small unit, using the product's small max and min.
        return C042.isHadValidPrice(useTypeDetailProduct.getUseTypeKey())
                && !TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getMaxPrice())
                && !TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getMinPrice());
    }

    /**
     * Removes the first use-type row of the product whose key matches, after returning its counts
     * to stock with the non-owe flag, then posts a refresh. Keys compare null-safely, and no match
     * or no children does nothing.
     */
    private void deleteUseTypeDetail(OrderDetailProductEntity orderDetailProductEntity, String userTypeKey) {
        List<OrderUseTypeDetailProduct> useTypeDetailProductList = orderDetailProductEntity.getSubItems();
        if (useTypeDetailProductList != null && useTypeDetailProductList.size() > 0) {
            for(final OrderUseTypeDetailProduct useTypeDetail : useTypeDetailProductList){
                if(android.text.TextUtils.equals(userTypeKey, useTypeDetail.getUseTypeKey())) {
                    /******* 恢复的库存按userType需重新计算 ******/
                    StockOperationPresentation.getInstance().InventoryDataRecovery(
                            false,
                            orderDetailProductEntity.getProductID(),
                            orderDetailProductEntity.getStockSatus(),
                            Utils.obj2int(useTypeDetail.getBigProductCount(), 0),
                            Utils.obj2int(useTypeDetail.getProductCount(), 0));

                    orderDetailProductEntity.removeSubItem(useTypeDetail);
                    getData().remove(useTypeDetail);
                    notifyDataSetChangedSafety();
                    break;
                }
            }
        }
    }

    /**
     * Builds the popup entries: one per sell use type from the cached map, checked when the
     * product already has a row with that key, and listed in the map's iteration order.
     */
    private List<UseTypeEntity> getHadUseTypeList(OrderDetailProductEntity orderDetailProductEntity) {

        List<OrderUseTypeDetailProduct> useTypeDetailProductList = orderDetailProductEntity.getSubItems();

        List<String> hadUseTypeList = new ArrayList<>(useTypeDetailProductList.size());
        for(OrderUseTypeDetailProduct useTypeDetailProduct : useTypeDetailProductList){
            hadUseTypeList.add(useTypeDetailProduct.getUseTypeKey());
        }

        List<UseTypeEntity> useTypeList = new ArrayList<>();
        UseTypeEntity entity;

        for (Map.Entry<String,String> entry: getUseTypeKeyAndNameMap().entrySet()){
            entity = new UseTypeEntity();
            entity.setChecked(hadUseTypeList.contains(entry.getKey()));
            entity.setUseType(entry.getValue());
            entity.setUseTypeKey(entry.getKey());
            useTypeList.add(entity);
        }

        return useTypeList;
    }

    /**
     * Fills the cache from CM01_LesseeCM.getUseTypeKeyList4Sell only while it is empty, so later
     * changes to that list are not seen. An empty key list leaves the map empty, and it is rebuilt
     * on every call. Duplicate keys collapse into one entry.
     */
    private Map<String, String> getUseTypeKeyAndNameMap() {
        if(mUseTypeMap.isEmpty())
        {
            for(String key : CM01_LesseeCM.getUseTypeKeyList4Sell()){
                mUseTypeMap.put(key, C042.getUseTypeLongName(key));
            }
        }
        return mUseTypeMap;
    }

    /**
     * Posted to run after the current event. It does nothing until attached, or when the position
     * is -1. The data rows before and after meIndex are refreshed. For example, 10 items with meIndex 3
     * refresh 0 to 2 and 4 to 9, a count of 6. The footer row (the order remark) is left out: its
     * one view can't take a second holder.
     */
    protected void notifyDataSetChangedExceptMe(final int meIndex) {
        // new Handler() ties to the calling thread's looper, and the post defers the refresh until
        // the current callback returns. RecyclerView rejects change notifications made while it is
        // computing a layout or scrolling.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView != null && meIndex != -1) {
                    // With meIndex 0 the first range is empty, so only the rows after it refresh.
                    notifyItemRangeChanged(0, meIndex);
                    notifyItemRangeChanged(meIndex+1, getData().size() - (meIndex+1));
                }
            }
        });
    }

    /**
     * A full refresh posted the same way, but run even when the adapter is not attached.
     */
    protected void notifyDataSetChangedSafety() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept before the base class's own attach handling.
        mRecyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Called from the group row click right after the group and its products are expanded, before
     * the posted refresh runs.
     */
    protected abstract void onGroupExpanded(SellGroupEntity groupEntity);

    /**
     * Called after the product has left the adapter data and its group, and before the posted
     * refresh. It is not called for owe-group deletes, which only zero the counts.
     */
    protected abstract void onOrderDetailProductDeleted(OrderDetailProductEntity orderDetailProductEntity);
}
