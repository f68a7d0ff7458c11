/*
 * Drives a two-level tree list for editing sale lines. Level-0 rows stand for a product in one
 * stock status. Level-1 rows are the use types under that row, each with up to three unit sub-rows
 * for price and count. All edits are written into the SellEditorUseTypeModel held in each use-type
 * node's tag, and observers registered through registerPriceObservableOfPriceCount are notified
 * after each accepted price or count. Stock checks depend on the listener's flags and on
 * mNoChangeStockCountMode. In that mode, a count is checked by briefly taking the summed use from
 * the stock presentation and then giving it back. Otherwise, each count change is applied to the
 * presentation directly, and each delete first runs on a temporary clone before use is released on
 * the real one.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Rows are bound through convertView by tree level, and only levels 0 and 1 have layouts. The
 * listener is asked for prices, stock flags, the stock presentation and the delete callback.
 */
public class SellEditorAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter{
    /**
     * Controls the 1-based serial number shown on level-0 rows, when the layout has that view.
     */
    private final boolean mEnableShowSnView;
    /**
     * Replaced by a slave-domain DAO in the five-argument constructor, so every unit list, name
     * and product ID lookup in this adapter follows that flag.
     */
    private ProductUnitEntity.Dao mUnitDao = new ProductUnitEntity.Dao();
    /**
     * Read without a null check in most binding paths; only getStockOperationPresentation falls
     * back when it is null.
     */
    private final SellEditorAdapterListener mListener;
    /**
     * Fired after each accepted price input and each accepted count change, so summary views can
     * recompute totals.
     */
    private final DataSetObservable mDataSetObservableOfPriceCount = new DataSetObservable();
    public SellEditorAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> items, boolean enableShowSnView, SellEditorAdapterListener listener) {
        super(context, items);
        mEnableShowSnView = enableShowSnView;
        mListener = listener;
    }

    /** 是否编辑从域(副库)的商品:单位取从域产品表,只读库存取从域主仓库存 */
    private boolean mIsSlaveDomain;

    /**
     * Runs the four-argument constructor first and then overwrites mUnitDao, so the default DAO
     * created by the field initializer is replaced before any row is bound.
     */
    public SellEditorAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> items, boolean enableShowSnView, SellEditorAdapterListener listener, boolean isSlaveDomain) {
        this(context, items, enableShowSnView, listener);
        mIsSlaveDomain = isSlaveDomain;
        mUnitDao = new ProductUnitEntity.Dao(isSlaveDomain);
    }

    /**
     * 是否不改变库存量模式，新增或编辑商品时，不改变库存量，只是展示数据
     * */
    private boolean mNoChangeStockCountMode = true;

    /**
     * Any level other than 0 or 1 throws RuntimeException, matching getItemViewLayoutResourceId,
     * so the items passed in must not nest deeper than use types.
     */
    @Override
    public void convertView(ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode nodeData, int position) {
        switch (nodeData.getLevel()) {
            case 0:
                convertView_0_SkuStatus(viewHolder, nodeData);
                break;
            case 1:
                convertView_1_UseType(viewHolder, nodeData);
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Binds a level-0 row: serial number, image, product name, delete button, stock status, the
     * stock or price line, promotion info and the use-type picker.
     */
    private void convertView_0_SkuStatus(final ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode node) {
        // A level-0 node's ID is the sku-status key; the sku and stock status key used everywhere
        // below are both taken from it.
        final String skuStatusKey = String.valueOf(node.getID());
        final String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatusKey);
        final String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatusKey);
        // Guarded because the layout may not contain a serial number view; when it does, the flag
        // decides whether it is shown.
        if(viewHolder.getView(R.id.txvSN) != null){
            if(mEnableShowSnView) {
                viewHolder.getView(R.id.txvSN).setVisibility(View.VISIBLE);
                // The position is zero-based within the level, so the first product shows 1.
                viewHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(node.getPositionOfCurrentLevel() + 1));
            }else{
                viewHolder.getView(R.id.txvSN).setVisibility(View.GONE);
            }
        }
        // When the lessee setting turns images off, only visibility is changed and no click
        // listener is set.
        if(CM01_LesseeCM.isEnableShowProductImageAtSelectedView()) {
            ProductImageHelper.showProductImage(sku, (ImageView) viewHolder.getView(R.id.imageView));
            viewHolder.getView(R.id.imageView).setOnClickListener(v -> ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(sku)));
        }else{
            viewHolder.getView(R.id.imageView).setVisibility(View.GONE);
        }
        // Without unit info for the sku, the raw sku is shown as the product name.
        ProductUnitEntity productUnitEntity = mUnitDao.getSKUInfo(sku);
        viewHolder.getTextView(R.id.txvProductName).setText(productUnitEntity == null ? sku : productUnitEntity.getProductName());
        viewHolder.getView(R.id.ivDelete).setOnClickListener(v->convertView_0_SkuStatus_onDeleteClick(sku, stockStatusKey, node));
        convertView_0_SkuStatus_StatusView(viewHolder, stockStatusKey);//状态显示
        // Exactly one of three texts fills txvStockCount. Read-only main-warehouse stock wins
        // first, then live stock from the presentation, and when neither flag is on, the suggested
        // price line.
        if(mListener.isEnableShowReadOnlyStockCount()){
            viewHolder.getTextView(R.id.txvStockCount).setText(InterfaceGetMainWarehouseStock.getInstance(mIsSlaveDomain).getTotalCount4Display(sku,stockStatusKey,getStockCountTextViewPrefix()));
        }else if(mListener.isHadValidStockCount()) {
            getStockOperationPresentation().bindView(sku,stockStatusKey,viewHolder.getTextView(R.id.txvStockCount));
            // The prefix is put into the view's tag and then read back from it to format the text
            // shown right after.
            viewHolder.getTextView(R.id.txvStockCount).setTag(getStockCountTextViewPrefix());
            viewHolder.getTextView(R.id.txvStockCount).setText(getStockOperationPresentation().getTotalCount4Display(sku,stockStatusKey,TextUtils.valueOfNoNull(viewHolder.getTextView(R.id.txvStockCount).getTag())));
        }else{
            viewHolder.getTextView(R.id.txvStockCount).setText(convertView_0_SkuStatus_getPriceInfo(sku, stockStatusKey));
        }
        // Promotion icon, text and divider are shown only when a promotion listener is set and
        // reports info for this sku and status; otherwise all three are hidden.
        if(mPromotionListener!= null && mPromotionListener.isHadPromotionInfo(sku,stockStatusKey)){
            viewHolder.getView(R.id.icon).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.tvPromotion).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.line9).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.tvPromotion).setText(mPromotionListener.getDisplayPromotionInfo(sku,stockStatusKey));
            viewHolder.getTextView(R.id.tvPromotion).setOnClickListener(v->mPromotionListener.onPromotionClick(sku,stockStatusKey));
        }else {
            viewHolder.getView(R.id.icon).setVisibility(View.GONE);
            viewHolder.getView(R.id.tvPromotion).setVisibility(View.GONE);
            viewHolder.getView(R.id.line9).setVisibility(View.GONE);
        }

        // Wires the use-type picker on this row; the picker adds and removes level-1 children of
        // this node.
        convertView_0_SkuStatus_UseType(viewHolder, node, sku, stockStatusKey);
    }

    /**
     * The status label is hidden only when neither stock flag is on, which is the same case in
     * which the row shows the price line instead of stock.
     */
    protected void convertView_0_SkuStatus_StatusView(ViewHolder viewHolder, String stockStatusKey) {
        if(!mListener.isHadValidStockCount() && !mListener.isEnableShowReadOnlyStockCount()){
            viewHolder.getView(R.id.tvStockStatus).setVisibility(View.GONE);
        }else{
            viewHolder.getView(R.id.tvStockStatus).setVisibility(View.VISIBLE);
            StockStatusEnum.initTextView((TextView) viewHolder.getView(R.id.tvStockStatus), stockStatusKey);
        }
    }

    /**
     * Clicking the row's use-type label opens a popup listing every sell use type from the lessee
     * config, with the ones already present as children shown as checked.
     */
    protected void convertView_0_SkuStatus_UseType(ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode, final String sku, final String stockStatusKey) {
        viewHolder.getView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
            // Keeps the config's order of use-type keys; the checked state comes only from
            // membership in the given set.
            private List<UseTypeEntity> getUseTypeList(Set<String> existUseKeySet) {
                List<UseTypeEntity> list = new ArrayList<>();
                for (String useKey : CM01_LesseeCM.getUseTypeKeyList4Sell()) {
                    UseTypeEntity useTypeEntity = new UseTypeEntity();
                    useTypeEntity.setChecked(existUseKeySet.contains(useKey));
                    useTypeEntity.setUseType(C042.getUseTypeLongName(useKey));
                    useTypeEntity.setUseTypeKey(useKey);
                    list.add(useTypeEntity);
                }
                return list;
            }

            @Override
            public void onClick(View v) {
                // The set is rebuilt from the node's child IDs on each click and then shared with
                // the popup listener, so toggles made during one popup see each other's additions
                // and removals.
                Set<String> existUseKeySet = new HashSet<>();
                for (NLevelRecyclerTreeView.NLevelTreeNode node : skuStatusNode.getChilds()) {
                    existUseKeySet.add(String.valueOf(node.getID()));
                }
                new VehicleOrderUseTypePopupWindow(v, ActivityTracker.requireActivity(), getUseTypeList(existUseKeySet))
                        .setUseTypeChangeListener((buttonView, isChecked) -> {
                            // The check button's tag carries the use-type key.
                            String useKey = (String) buttonView.getTag();
                            if (isChecked) {
                                // A repeated checked event for a key already present adds no
                                // second child.
                                if (existUseKeySet.contains(useKey)) {
                                    return;
                                }
                                existUseKeySet.add(useKey);
                                // The child's ID is the use-type key, which is what getChild and
                                // removeChild later look it up by. Its tag model carries the sku,
                                // stock status and use type that level-1 binding needs.
                                NLevelRecyclerTreeView.NLevelTreeNode useNode = new NLevelRecyclerTreeView.NLevelTreeNode(useKey, C042.getUseTypeLongName(useKey));
                                // Expanded so the new use-type row is visible straight away.
                                useNode.setIsExpanded(true);
                                useNode.setTag(new SellEditorUseTypeModel()
                                        .setSku(sku)
                                        .setStockStatusKey(stockStatusKey)
                                        .setUseTypeKey(useKey));
                                skuStatusNode.addChild(useNode);
                                refresh();
                            } else {
                                // Unchecking takes the same delete path as the level-1 label
                                // click, but passes the shared set so the popup's state stays in
                                // step.
                                convertView_1_UseType_onDeleteUseTypeClick(skuStatusNode, useKey, existUseKeySet);
                            }
                        });
            }
        });
    }

    /**
     * Builds the suggested price line: a label, then price 元/unit for each unit joined by the
     * lessee spacer. For example, units 箱 at 24 and 瓶 at 2 give the label followed by 24元/箱, the
     * spacer, and 2元/瓶, with number formatting from NumberUtils.getPrice.
     */
    private CharSequence convertView_0_SkuStatus_getPriceInfo(String sku,String stockStatusKey) {
        StringBuilder builder = new StringBuilder();
        builder.append("建议售价: ");
        for (ProductUnitEntity productUnitEntity : mUnitDao.getUnitList(sku)) {
            builder.append(NumberUtils.getPrice(mListener.getFinalPrice(productUnitEntity,stockStatusKey)))
                    .append("元/").append(productUnitEntity.getUnit())
                    .append(CM01_LesseeCM.getUnitSpaceChars());
        }
        // Drops the spacer appended after the last unit.
        return builder.subSequence(0, builder.length() - CM01_LesseeCM.getUnitSpaceChars().length());
    }

    /**
     * Asks for confirmation before removing the product row; the positive button's listener is a
     * no-repeat type.
     */
    private void convertView_0_SkuStatus_onDeleteClick(String sku, String stockStatusKey, NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode) {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1041))//"确定要删除这个销售明细？"
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // In no-change mode the counts were never kept taken from the
                        // presentation, so the row is only reported for deletion.
                        if(mNoChangeStockCountMode) {
                            mListener.onDelete(sku,stockStatusKey);
                        }else{
                            // Dry run on a temporary clone: releasing every use type's counts must
                            // succeed there, or an error box is shown and nothing is changed.
                            if(resetUseCount(sku,stockStatusKey,null, skuStatusNode, getStockOperationPresentation().cloneForTemporaryUse(SellEditorAdapter.class.getSimpleName()), true)){
                                // Real pass on the shared presentation; this also zeroes the
                                // counts in each use-type model before the listener deletes the
                                // row.
                                resetUseCount(sku,stockStatusKey,null, skuStatusNode, getStockOperationPresentation(), false);//之前的使用量都清空
                                mListener.onDelete(sku,stockStatusKey);
                            }
                        }
                    }
                })
                .create());
    }

    /**
     * Binds a level-1 row. The node's tag must be a SellEditorUseTypeModel, as set when the node
     * is created in the use-type popup.
     */
    protected void convertView_1_UseType(ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode useTypeNode) {
        final SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNode.getTag();
        C042.setTextViewStyleByUseTypeKey(mContext, viewHolder.getTextView(R.id.tvUseType), useTypeModel.getUseTypeKey());
        // Clicking the use-type label deletes this use type from its parent product node.
        viewHolder.getTextView(R.id.tvUseType).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            protected void onClickEx(View v) {
                convertView_1_UseType_onDeleteUseTypeClick(useTypeNode.getParentNode(), useTypeModel.getUseTypeKey(),null);
            }
        });
        ((EditTextEx) viewHolder.getView(R.id.edtRemark)).clearAllTextChangedListener();
        ((EditTextEx) viewHolder.getView(R.id.edtRemark)).setText(useTypeModel.getRemark());
        ((EditTextEx) viewHolder.getView(R.id.edtRemark)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                useTypeModel.setRemark(s.toString());
            }
        });
        // Only three unit sub-layouts exist, so a sku with more units shows just its first three;
        // unused sub-layouts are hidden.
        View[] subViews = new View[]{viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2)};
        List<ProductUnitEntity> productUnitList = mUnitDao.getUnitList(useTypeModel.getSku());
        int productUnitCount = productUnitList.size();
        for (int i = 0; i < 3; i++) {
            View subView = subViews[i];
            if (productUnitCount > i) {
                subView.setVisibility(View.VISIBLE);
                // The sub-row ViewHolder is cached in the view's tag, so it is created once per
                // sub-layout and reused on later binds.
                if (subView.getTag() == null) {
                    ViewHolder subViewHolder = new ViewHolder(subView, null);
                    subView.setTag(subViewHolder);
                }
                convertView_2_Unit(useTypeModel, (ViewHolder) subView.getTag(), productUnitList.get(i));
            } else {
                subView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Removes one use type from a product node. Outside no-change mode it first checks on a clone
     * named with a .del suffix that all of that use type's counts can be released, then releases
     * them for real, then removes the node.
     */
    private void convertView_1_UseType_onDeleteUseTypeClick(NLevelRecyclerTreeView.NLevelTreeNode itemsTreeNode, String useTypeKey, @Nullable Set<String> existUseKeySet) {
        if(mNoChangeStockCountMode){
            convertView_1_UseType_onDeleteUseTypeClick_deleteNow(itemsTreeNode, useTypeKey,existUseKeySet);
        }else{
            // Relies on the child's ID being the use-type key, as set when the node was added.
            SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) itemsTreeNode.getChild(useTypeKey).getTag();
            if(resetUseCount(useTypeModel.getSku(),useTypeModel.getStockStatusKey(),useTypeKey, itemsTreeNode, getStockOperationPresentation().cloneForTemporaryUse(SellEditorAdapter.class.getSimpleName()+".del"), true)){
                resetUseCount(useTypeModel.getSku(),useTypeModel.getStockStatusKey(),useTypeKey, itemsTreeNode, getStockOperationPresentation(), false);
                convertView_1_UseType_onDeleteUseTypeClick_deleteNow(itemsTreeNode, useTypeKey,existUseKeySet);
            }
        }
    }
    private void convertView_1_UseType_onDeleteUseTypeClick_deleteNow(NLevelRecyclerTreeView.NLevelTreeNode itemsTreeNode, String useTypeKey, Set<String> existUseKeySet) {
        itemsTreeNode.removeChild(useTypeKey);
        // Null when the delete comes from the level-1 label, because no popup set exists then.
        if (existUseKeySet != null) {
            existUseKeySet.remove(useTypeKey);
        }
        refresh();
    }
    /**
     * Binds one unit sub-row: unit name, optional price field, count field and the minus and plus
     * buttons.
     */
    protected void convertView_2_Unit(SellEditorUseTypeModel useTypeModel, ViewHolder viewHolder,final ProductUnitEntity productUnitEntity) {
        viewHolder.getTextView(R.id.tvUnit).setText(productUnitEntity.getUnit());
        // Price is shown only for use types with a valid price and a product type that is not a
        // gift. Otherwise it is made INVISIBLE, so the row keeps its layout space.
        if(C042.isHadValidPriceAndNotGiftType(useTypeModel.getUseTypeKey(),productUnitEntity.getProductTypeKey())) {
            viewHolder.getView(R.id.txvLabelPrice).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.txvPrice).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.txvPrice).setEnabled(true);
            viewHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(convertView_2_Unit_getPrice(useTypeModel, useTypeModel.getStockStatusKey(), productUnitEntity)));
            viewHolder.getTextView(R.id.txvPrice).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View view) {
                    // The price keyboard is bounded by the listener's minimum and maximum for this
                    // unit and stock status.
                    new CountPriceKeyboard(mContext)
                            .setInputType(CountPriceKeyboard.INPUT_TYPE_1_PRICE)
                            .setInputNumber(((TextView) view).getText().toString())
                            .setMinNumber(mListener.getFinalMinPrice(productUnitEntity,useTypeModel.getStockStatusKey()))
                            .setMaxNumber(mListener.getFinalMaxPrice(productUnitEntity,useTypeModel.getStockStatusKey()))
                            .setInputCompletedListener(price -> {
                                viewHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(price));
                                // Stores the formatted text of the view rather than the raw
                                // keyboard value, so the model holds what is displayed.
                                useTypeModel.setPrice(productUnitEntity.getProductID(), viewHolder.getTextView(R.id.txvPrice).getText().toString());
                                mDataSetObservableOfPriceCount.notifyChanged();
                            })
                            .showAsDropDown(view);
                }
            });
        }else{
            viewHolder.getView(R.id.txvLabelPrice).setVisibility(View.INVISIBLE);
            viewHolder.getTextView(R.id.txvPrice).setVisibility(View.INVISIBLE);
        }

        // The count is shown as an integer.
        viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(useTypeModel.getCount(productUnitEntity.getProductID())));
        viewHolder.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View view) {
                new CountPriceKeyboard(mContext)
                        .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                        .setInputNumber(((TextView)view).getText().toString())
                        .setMinNumber(0d)
                        .setMaxNumber(1000000d)
                        .setInputCompletedListener(count -> {
                            // The text is updated only when the change is accepted; a rejected
                            // count leaves the old number shown.
                            if(convertView_2_Unit_onCountChanged(useTypeModel,productUnitEntity, count)) {
                                viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(count));
                            }
                        })
                        .showAsDropDown(view);
            }
        });
        viewHolder.getView(R.id.ivCounterMinus).setOnClickListener(v-> {
            // Reads the number currently shown. A shown count of 0 is ignored, and 3 asks for 2,
            // which stays 3 if rejected.
            int oldCount = Utils.obj2int(viewHolder.getTextView(R.id.txvCount));
            if (oldCount - 1 < 0) {
                return;
            }
            if(convertView_2_Unit_onCountChanged(useTypeModel,productUnitEntity, String.valueOf(oldCount - 1))) {
                viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(oldCount - 1));
            }
        });
        viewHolder.getView(R.id.ivCounterPlus).setOnClickListener(v-> {
            int oldCount = Utils.obj2int(viewHolder.getTextView(R.id.txvCount));
            // The new count is the shown number plus one, and it is displayed only if accepted.
            if(convertView_2_Unit_onCountChanged(useTypeModel,productUnitEntity, String.valueOf(oldCount + 1))) {
                viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(oldCount + 1));
            }
        });
    }
    /**
     * Fills an empty or whitespace-only price from the listener's final price and records it as
     * the suggestion price as well. The first bind of a unit therefore fixes both, and later binds
     * keep the stored value.
     */
    private String convertView_2_Unit_getPrice(SellEditorUseTypeModel useTypeModel, String stockStatusKey, ProductUnitEntity productUnitEntity) {
        String price = useTypeModel.getPrice(productUnitEntity.getProductID());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(price)) {
            price = mListener.getFinalPrice(productUnitEntity,stockStatusKey);
            useTypeModel.setPrice(productUnitEntity.getProductID(), price);
            useTypeModel.setSuggestionPrice(productUnitEntity.getProductID(), price);
        }
        return price;
    }
    /**
     * Returns whether the count was accepted. With no valid stock, any count is stored and
     * accepted.
     */
    private boolean convertView_2_Unit_onCountChanged(SellEditorUseTypeModel useTypeModel, ProductUnitEntity productUnitEntity, String countString) {
        if(mListener.isHadValidStockCount()){
            // No-change mode writes the new count first, then checks the summed use of all use
            // types against stock, and restores the old count if it does not fit. For example,
            // with stock 10, another use type at 6 and a new count of 5, the total is 11, so 5 is
            // rolled back and a toast is shown.
            if(mNoChangeStockCountMode){
                String oldCount = useTypeModel.getCount(productUnitEntity.getProductID());
                useTypeModel.setCount(productUnitEntity.getProductID(),countString);
                if(convertView_2_Unit_onCountChanged_isHadEnoughTotalCount(useTypeModel.getSku(),useTypeModel.getStockStatusKey())) {
                    mDataSetObservableOfPriceCount.notifyChanged();
                    return true;
                }
                useTypeModel.setCount(productUnitEntity.getProductID(),oldCount);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1225));//使用量超过库存量！
                return false;
            }
            // Otherwise the delta from old to new count is applied straight to the presentation,
            // and the model is updated only when that succeeds.
            int oldCount = Utils.obj2int(useTypeModel.getCount(productUnitEntity.getProductID()));
            if(getStockOperationPresentation().changeUseCount(useTypeModel.getSku(),useTypeModel.getStockStatusKey(),productUnitEntity.getProductID(),oldCount,Utils.obj2int(countString))) {
                useTypeModel.setCount(productUnitEntity.getProductID(),countString);
                mDataSetObservableOfPriceCount.notifyChanged();
                return true;
            }
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1225));//使用量超过库存量！
            return false;
        }else{
            useTypeModel.setCount(productUnitEntity.getProductID(),countString);
            mDataSetObservableOfPriceCount.notifyChanged();
            return true;
        }
    }

    /**
     * For each unit, tries to take the summed use starting from zero. On the first failure it
     * gives back what was taken and returns false; on success it also gives it all back. The
     * presentation ends unchanged either way, so this only tests availability.
     */
    public boolean convertView_2_Unit_onCountChanged_isHadEnoughTotalCount(String sku, String stockStatusKey) {
        HashMap<String,BigDecimal> pidAndTotalUseCountMap = convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_getPidAndTotalUseCountMap(sku,stockStatusKey);
        final HashMap<String,BigDecimal> tempChangedCountMap = new HashMap<>();
        for (ProductUnitEntity productUnitEntity : mUnitDao.getUnitList(sku)) {
            BigDecimal useCount = Utils.obj2BigDecimal(pidAndTotalUseCountMap.get(productUnitEntity.getProductID()));
            // BigDecimal.intValue drops any fraction, so the summed use is checked as a whole
            // number.
            if(getStockOperationPresentation().changeUseCount(sku,stockStatusKey,productUnitEntity.getProductID(),0,useCount.intValue())){
                tempChangedCountMap.put(productUnitEntity.getProductID(),useCount);
            } else{
                convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_resetTempChangedUseCount(sku,stockStatusKey,tempChangedCountMap);
                return false;
            }
        }
        convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_resetTempChangedUseCount(sku,stockStatusKey,tempChangedCountMap);
        return true;
    }

    /**
     * Sums use counts per product ID across all use-type children of the level-0 items matching
     * this sku and status. Only nonzero counts are added; for example, use types with 2 and 3 of
     * one unit give 5 for that product ID.
     */
    public HashMap<String,BigDecimal> convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_getPidAndTotalUseCountMap(String sku, String stockStatusKey) {
        HashMap<String,BigDecimal> pidAndTotalUseCountMap = new HashMap<>();
        if(getOriginaItems() == null || getOriginaItems().isEmpty()){
            return pidAndTotalUseCountMap;
        }
        // Level-0 IDs are compared against sku followed by stock status key, the same key the
        // row's sku and status were taken from.
        String thisSkuStatusKey = sku + stockStatusKey;
        for (NLevelRecyclerTreeView.NLevelTreeNode skuStatusNodeData : getOriginaItems()) {//原始数据必须为第0层节点
            // Nodes with a null ID are skipped; contentEquals compares the characters of the ID.
            if(skuStatusNodeData.getID() == null || !thisSkuStatusKey.contentEquals(skuStatusNodeData.getID())){
                continue;
            }
            for (NLevelRecyclerTreeView.NLevelTreeNode useTypeNodeData : skuStatusNodeData.getChilds()) {//第1层节点
                SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNodeData.getTag();
                for (ProductUnitEntity productUnitEntity : mUnitDao.getUnitList(sku)) {
                    BigDecimal thisPidUseCount = Utils.obj2BigDecimal(useTypeModel.getCount(productUnitEntity.getProductID()));
                    if(thisPidUseCount.compareTo(BigDecimal.ZERO) != 0){
                        BigDecimal itemPidUseCount = Utils.obj2BigDecimal(pidAndTotalUseCountMap.get(productUnitEntity.getProductID()));
                        pidAndTotalUseCountMap.put(productUnitEntity.getProductID(),itemPidUseCount.add(thisPidUseCount));
                    }
                }
            }
        }
        return pidAndTotalUseCountMap;
    }

    /**
     * Reverses each temporary take by changing that product's use from the taken amount back to
     * zero.
     */
    private void convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_resetTempChangedUseCount(String sku, String stockStatusKey, HashMap<String,BigDecimal> tempChangedCountMap) {
        for (Map.Entry<String, BigDecimal> pidAndCountEntry : tempChangedCountMap.entrySet()) {
            getStockOperationPresentation().changeUseCount(sku,stockStatusKey,pidAndCountEntry.getKey(),pidAndCountEntry.getValue().intValue(),0);
        }
    }

    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
        // Only levels 0 and 1 have layouts; any deeper level throws, as in convertView.
        switch (node.getLevel()) {
            case 0:
                return R.layout.sell_price_count_editor_dialog_list_item_0_sku_status;
            case 1:
                return R.layout.sell_price_count_editor_dialog_list_item_1_use_type;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Prefix placed before the stock count text; it can be replaced through the setter before rows
     * are bound.
     */
    private CharSequence mStockCountTextViewPrefix = TextUtils.getString(R.string.s1280);//存量：
    public CharSequence getStockCountTextViewPrefix() {
        return mStockCountTextViewPrefix;
    }

    public void setStockCountTextViewPrefix(CharSequence stockCountTextViewPrefix) {
        this.mStockCountTextViewPrefix = stockCountTextViewPrefix;
    }

    /**
     * When the listener is null, logs a warning and uses the shared StockOperationPresentation_MPU
     * instance.
     */
    private StockOperationPresentation_MPU getStockOperationPresentation() {
        if(mListener != null){
            return mListener.getStockOperationPresentation();
        }else{
            LogEx.w(getClass().getSimpleName(),"getStockOperationPresentation 居然mListener=null!");
            return StockOperationPresentation_MPU.getInstance();
        }
    }

    /**
     * Observers are notified after each accepted price or count change.
     */
    public void registerPriceObservableOfPriceCount(DataSetObserver observer){
        mDataSetObservableOfPriceCount.registerObserver(observer);
    }
    /**
     * Releases the use counts of one use type, or of all use types when useTypeKey is null, under
     * a product node. With resetTempUse true it is a dry run: any failure shows an error box with
     * the product, remaining stock and use, returns false, and leaves the model counts as they
     * are. With it false, a failure throws RuntimeException, since callers run this only after a
     * successful dry run on a clone.
     */
    private boolean resetUseCount(String sku, String stockStatusKey, String useTypeKey, NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode, StockOperationPresentation_MPU batchStockMPU, boolean resetTempUse) {
        for (NLevelRecyclerTreeView.NLevelTreeNode useTypeNodeData : skuStatusNode.getChilds()) {//第1层节点
            if(useTypeKey == null || useTypeKey.contentEquals(useTypeNodeData.getID())) {
                SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNodeData.getTag();
                for (ProductUnitEntity unitEntity : mUnitDao.getUnitList(sku)) {
                    int thisPidUseCount = Utils.obj2int(useTypeModel.getCount(unitEntity.getProductID()));
                    // Only positive counts are released; zero or empty counts are skipped.
                    if(thisPidUseCount > 0){
                        if(!batchStockMPU.changeUseCount(sku,stockStatusKey,unitEntity.getProductID(),thisPidUseCount,0)){
                            if(!resetTempUse) {
                                throw new RuntimeException();
                            }
                            // Remaining count in the presentation being tested, used in the error
                            // text with the product name and the use that could not be released.
                            int leftCount = batchStockMPU.getCount(sku,stockStatusKey,unitEntity.getProductID());
                            String errMsg = String.format(TextUtils.getString(R.string.z1019), unitEntity.getProductName(), leftCount, thisPidUseCount);//Z1019 %s可用量不足，库存：<font color='red'>%s</font>,使用量：<font color='red'>%s</font>
                            LogEx.d("删除产品时库存不足",sku,stockStatusKey,unitEntity.getProductID(),errMsg);//删除产品时库存不足
                            MessageUtils.showErrorMessageBox(getContext(), TextUtils.getString(R.string.h1044)//删除产品时库存不足
                                ,errMsg, false);
                            return false;
                        }
                        // Counts are zeroed only on the real pass, so a dry run that succeeds
                        // leaves every row as it was.
                        if(!resetTempUse) {
                            useTypeModel.setCount(unitEntity.getProductID(), String.valueOf(0));
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 是否不改变库存量模式，新增或编辑商品时，不改变库存量，只是展示数据
     * */
    public void setNoChangeStockCountMode(boolean noChangeStockCountMode) {
        // Read at each count change and each delete, so a change takes effect from the next edit.
        this.mNoChangeStockCountMode = noChangeStockCountMode;
    }

    //region 促销信息
    private SellEditorPromotionListener mPromotionListener;
    /**
     * Optional; while it is null, every level-0 row hides its promotion icon, text and divider.
     */
    public void setPromotionListener(SellEditorPromotionListener promotionListener){
        mPromotionListener = promotionListener;
    }
    //endregion
}
