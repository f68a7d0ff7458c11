/*
 * Shows a three-level tree for entering stock-take counts: SKU rows at level 0, stock-status rows
 * at level 1, and lot rows at level 2, whose tag is a TakeStockLotModel holding a count for each
 * product unit. convertView and getItemViewLayoutResourceId both pick the row type from the node's
 * level. The four checkboxes on an SKU row add or remove status children through onCheckedChanged
 * and addNewStockStatus. CM01_LesseeCM.isEnableLotMode decides whether a lot picker runs first and
 * whether lots can be added, renamed or deleted. Each change to the tree or to a count is followed
 * by refresh(), and deleting a whole SKU is handed to OnSkuDeleteListener.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.LotManager;

/**
 * One adapter instance is the checked-change listener for all four status checkboxes on every SKU
 * row. The row's node is read back from the checkbox tag.
 */
public class TakeStockAdapter_MPU extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Supplies SKU names and unit lists when rows are bound.
     */
    protected final ProductUnitEntity.Dao productUnitEntityDao = new ProductUnitEntity.Dao();
    /**
     * May be null; onDeleteClick checks for null before calling it.
     */
    private final OnSkuDeleteListener mOnSkuDeleteListener;

    public TakeStockAdapter_MPU(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> nLevelTreeNodeList, OnSkuDeleteListener listener) {
        super(context, nLevelTreeNodeList);
        mOnSkuDeleteListener = listener;
    }

    /**
     * 添加新的在库状态（成功添加了在库状态才会回调doItLater，才应该刷新视图）
     */
    public void addNewStockStatus(final NLevelRecyclerTreeView.NLevelTreeNode skuNode, final String stockStatusID, final Runnable doItLater, @Nullable DialogInterface.OnCancelListener onCancelListener) {
        // In lot mode, the nodes are added only after the picker returns a lot. If the picker is
        // cancelled, onCancelListener runs and doItLater never does. Without lot mode, the status
        // gets a single lot child keyed by an empty string.
        if (CM01_LesseeCM.isEnableLotMode()) {
            LotManager.showLotPicker(getContext(), "", (k, lot) ->
                            addNewStockStatus_DoItNow(skuNode, stockStatusID, doItLater, lot),
                    onCancelListener);
        } else {
            addNewStockStatus_DoItNow(skuNode, stockStatusID, doItLater, "");
        }
    }

    /**
     * lot日期请在前面先处理好
     */
    private void addNewStockStatus_DoItNow(NLevelRecyclerTreeView.NLevelTreeNode skuNode, String stockStatusID, final Runnable doItLater, String lot) {
        {
            // Builds the status node and its one lot child. Both are expanded so the lot row and
            // its unit counters are visible as soon as the view refreshes.
            NLevelRecyclerTreeView.NLevelTreeNode stockStatusItem =
                    new NLevelRecyclerTreeView.NLevelTreeNode(stockStatusID,
                            StockStatusEnum.getStockStatusDisplayName(stockStatusID));
            stockStatusItem.setIsExpanded(true);
            skuNode.addChild(stockStatusItem);
        {
            NLevelRecyclerTreeView.NLevelTreeNode lotItem =
                    new NLevelRecyclerTreeView.NLevelTreeNode(lot, lot);
            lotItem.setIsExpanded(true);
            // The lot model tag is where convertView_2_Lot reads and writes the per-unit counts.
            // Every lot node needs one, because that method casts the tag.
            lotItem.setTag(new TakeStockLotModel().setLot(lot));
            stockStatusItem.addChild(lotItem);
        }
        }
        // Runs synchronously, after both nodes are attached, so a refresh passed in here already
        // sees the new status.
        doItLater.run();
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode node, int pos) {
        // The level equals the node's depth in the tree. Any node deeper than a lot throws,
        // matching getItemViewLayoutResourceId.
        switch (node.getLevel()) {
            case 0:
                convertView_0_SKU(viewHolder, node);
                break;
            case 1:
                convertView_1_StockStatus(viewHolder, node);
                break;
            case 2:
                convertView_2_Lot(viewHolder, node);
                break;
            default:
                throw new RuntimeException();
        }
    }

    private void convertView_0_SKU(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode node) {
        String productID = TextUtils.valueOfNoNull(node.getID());
        // txvSN may be absent from the layout. The number is 1-based within the level, so the
        // third SKU shows "3".
        if (viewHolder.getTextView(R.id.txvSN) != null) {
            viewHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(node.getPositionOfCurrentLevel() + 1));
        }
        ProductImageHelper.showProductImage(productID, (ImageView) viewHolder.getView(R.id.imageView));
        viewHolder.getView(R.id.imageView).setOnClickListener(v -> ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(productID)));
        //START:产品名称、delete按钮
        ProductUnitEntity skuEntity = productUnitEntityDao.getSKUInfo(productID);
        viewHolder.getTextView(R.id.txvProductName).setText(skuEntity.getProductName());
        viewHolder.getTextView(R.id.txvPriceInfo).setVisibility(View.GONE);
        // The adapter does not remove the SKU node itself. After confirmation it only passes the
        // product ID to the listener.
        viewHolder.getView(R.id.ivDelete).setOnClickListener(v ->
                onDeleteClick(productID, skuEntity.getProductName()));
        //END:产品名称、delete按钮
        //START:重置库存状态
        viewHolder.getCheckBox(R.id.cbNormal).setTag(node);
        viewHolder.getCheckBox(R.id.cbBroken).setTag(node);
        viewHolder.getCheckBox(R.id.cbExpiring).setTag(node);
        viewHolder.getCheckBox(R.id.cbOverdue).setTag(node);
        // Listeners are detached before the boxes are set from the model. Otherwise a recycled row
        // would fire onCheckedChanged while binding and add or remove statuses on the wrong SKU.
        viewHolder.getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(null);
        viewHolder.getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(null);
        viewHolder.getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(null);
        viewHolder.getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(null);
        viewHolder.getCheckBox(R.id.cbNormal).setChecked(false);
        viewHolder.getCheckBox(R.id.cbBroken).setChecked(false);
        viewHolder.getCheckBox(R.id.cbExpiring).setChecked(false);
        viewHolder.getCheckBox(R.id.cbOverdue).setChecked(false);
        // Each existing status child ticks its box; for example, children "01" and "03" tick
        // Normal and Expiring. Other IDs tick nothing.
        for (NLevelRecyclerTreeView.NLevelTreeNode m : node.getChilds()) {
            switch (String.valueOf(m.getID())) {
                case "01":
                    viewHolder.getCheckBox(R.id.cbNormal).setChecked(true);
                    break;
                case "02":
                    viewHolder.getCheckBox(R.id.cbBroken).setChecked(true);
                    break;
                case "03":
                    viewHolder.getCheckBox(R.id.cbExpiring).setChecked(true);
                    break;
                case "04":
                    viewHolder.getCheckBox(R.id.cbOverdue).setChecked(true);
                    break;
            }
        }
        // Listeners are reattached only after the boxes match the model, so that only user taps
        // reach onCheckedChanged.
        viewHolder.getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(TakeStockAdapter_MPU.this);
        viewHolder.getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(TakeStockAdapter_MPU.this);
        viewHolder.getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(TakeStockAdapter_MPU.this);
        viewHolder.getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(TakeStockAdapter_MPU.this);
        //END:重置库存状态
    }

    private void convertView_1_StockStatus(final BaseAdapterEx3.ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode) {
        // A status node's parent is its SKU node, which supplies the product ID.
        final String productID = TextUtils.valueOfNoNull(stockStatusNode.getParentNode().getID());
        //START:在库状态
        final String stockStatus = String.valueOf(stockStatusNode.getID());
        StockStatusEnum.initTextView(viewHolder.getTextView(R.id.tvType), stockStatus);
        viewHolder.getTextView(R.id.tvType).setText(StockStatusEnum.getStockStatusDisplayName(stockStatus));
        // Tapping the status label asks for confirmation and then removes the whole status, lots
        // included. On refresh the SKU row rebinds, so the matching checkbox clears because that
        // status child is gone.
        viewHolder.getView(R.id.tvType).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View view) {
                MessageUtils.showDialogSafely(new android.app.AlertDialog.Builder(getContext())
                        .setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.f1041))
                        .setMessage(StockStatusEnum.getStockStatusDisplayName(stockStatus))
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                stockStatusNode.getParentNode().removeChild(stockStatusNode);
                                refresh();
                            }
                        })
                        .create());
            }
        });
        //END:在库状态
        //START:在库总数
        {
            // Warehouse total for this SKU and status, shown for comparison with the counted
            // values.
            viewHolder.getTextView(R.id.txvStockCount).setText(InterfaceGetWarehouseStock.getInstance().getTotalCountOfSku(productID, stockStatus));
        }
        //END:在库总数
        //START:添加lot按钮
        if (CM01_LesseeCM.isEnableLotMode()) {
            viewHolder.getView(R.id.tvLot).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.tvLot).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View view) {
                    // The picker starts empty. A lot already present under this status is rejected
                    // with a message. A new lot is inserted at index 0, so it appears first.
                    LotManager.showLotPicker(getContext(), "", (k, lot) -> {
                        for (NLevelRecyclerTreeView.NLevelTreeNode m : stockStatusNode.getChilds()) {
                            if (lot.equals(TextUtils.valueOfNoNull(m.getID()))) {
                                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.info_same_batch, lot), TextUtils.getString(R.string.info_need_diff_batch));
                                return;
                            }
                        }
                        NLevelRecyclerTreeView.NLevelTreeNode lotItem =
                                new NLevelRecyclerTreeView.NLevelTreeNode(lot,
                                        lot);
                        lotItem.setIsExpanded(true);
                        lotItem.setTag(new TakeStockLotModel().setLot(lot));
                        stockStatusNode.addChild(0, lotItem);
                        refresh();
                    }, null);
                }
            });
        } else {
            viewHolder.getView(R.id.tvLot).setVisibility(View.GONE);
        }
        //END:添加lot按钮
    }

    /**
     * Binds a lot row: the lot label or the occupancy info, the delete button, and up to three
     * unit counters.
     */
    private void convertView_2_Lot(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode lotNode) {
        // The lot's grandparent is the SKU node.
        final String productID = TextUtils.valueOfNoNull(lotNode.getParentNode().getParentNode().getID());
        TakeStockLotModel lotModel = (TakeStockLotModel) lotNode.getTag();
        final NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = lotNode.getParentNode();
        final String stockStatus = String.valueOf(stockStatusNode.getID());
        final String lot = String.valueOf(lotNode.getID());
        //START:lot
        if (CM01_LesseeCM.isEnableLotMode()) {
            // Fills the build-date template with the lot. A blank lot, such as the empty one
            // created outside lot mode, shows the "click to add or edit" prompt instead.
            viewHolder.getTextView(R.id.tvLot).setText(Html.fromHtml(String.format(TextUtils.getString(R.string.info_product_build_date),
                    TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(
                            lot,
                            TextUtils.getString(R.string.info_click_add_or_edit_lot)))));
            viewHolder.getTextView(R.id.tvLot).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View view) {
                    // The picker is preset with the current lot. Choosing the same value does
                    // nothing, and a value already used by a sibling lot is rejected.
                    LotManager.showLotPicker(mContext, lot, (k, newLot) -> {
                        if (newLot.equals(lotModel.getLot())) {
                            return;
                        }
                        for (NLevelRecyclerTreeView.NLevelTreeNode m : stockStatusNode.getChilds()) {
                            if (newLot.equals(TextUtils.valueOfNoNull(m.getID()))) {
                                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.info_same_batch, newLot), TextUtils.getString(R.string.info_need_diff_batch));
                                return;
                            }
                        }
                        // The parent's ID-to-child map is keyed by the lot ID. The entry is
                        // removed under the old ID before setID and re-added under the new one, so
                        // the map stays keyed by the current ID.
                        stockStatusNode.getIdAndChildMap().remove(lotNode.getID());
                        lotNode.setID(newLot);
                        stockStatusNode.getIdAndChildMap().put(lotNode.getID(), lotNode);
                        // Keeps the model's lot equal to the node ID, which is what the
                        // unchanged-value check above compares against.
                        lotModel.setLot(newLot);
                        refresh();
                    }, null);
                }
            });
        } else {
            //START:显示批次占用数
            {
                // Outside lot mode, this fills tvLot and txvInfo2 from the SKU/status totals and
                // this lot's per-product count map.
                InterfaceGetWarehouseStock.getInstance().setTotalDiffCountOfSku((TextView) viewHolder.getView(R.id.tvLot), (TextView) viewHolder.getView(R.id.txvInfo2),
                        productID, stockStatus, lotModel.getPidAndCountMap());
            }
            //END:显示批次占用数
        }
        //END:lot
        //START:delete按钮
        if (CM01_LesseeCM.isEnableLotMode()) {
            //START:在库数
            {
                // In lot mode, txvInfo2 shows the warehouse count for this exact lot, with the
                // s1280 string passed as the last argument.
                viewHolder.getTextView(R.id.txvInfo2).setText(
                        InterfaceGetWarehouseStock.getInstance().getTotalCountOfLot(productID, stockStatus, lot, TextUtils.getString(R.string.s1280)));
                viewHolder.getTextView(R.id.txvInfo2).setVisibility(View.VISIBLE);
            }
            //END:在库数
            viewHolder.getView(R.id.imgDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View view) {
                    // The last lot under a status cannot be deleted from here; the user gets the
                    // p1470 toast. Removing the status from its label is the way to drop it
                    // entirely.
                    if (stockStatusNode.getChilds().size() == 1) {
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1470));
                        return;
                    }
                    MessageUtils.showDialogSafely(new android.app.AlertDialog.Builder(getContext())
                            .setCancelable(true)
                            .setTitle(TextUtils.getString(R.string.f1041))
                            .setMessage(lot)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // Removes the child by its lot ID, so this relies on the ID
                                    // map being kept current by the rename above.
                                    stockStatusNode.removeChild(lot);
                                    refresh();
                                }
                            })
                            .create());
                }
            });
        } else {
            // Outside lot mode, each status holds its single empty-keyed lot, so no delete button
            // is offered.
            viewHolder.getView(R.id.imgDelete).setVisibility(View.GONE);
        }
        //END:delete按钮
        //START:单位
        {
            // Three fixed unit slots. With two units, slots 0 and 1 are shown and slot 2 is
            // hidden; units beyond the third are not displayed.
            final View[] layoutProductUnits = new View[]{viewHolder.getView(R.id.layoutProductUnit0), viewHolder.getView(R.id.layoutProductUnit1), viewHolder.getView(R.id.layoutProductUnit2)};
            final List<ProductUnitEntity> matchedProductUnits = productUnitEntityDao.getUnitList(productID);
            int size = matchedProductUnits.size();
            for (int i = 0; i < 3; i++) {
                View layoutProductUnit = layoutProductUnits[i];
                if (size > i) {
                    layoutProductUnit.setVisibility(View.VISIBLE);
                    // Each slot's sub-ViewHolder is created once and cached in the slot's tag,
                    // then reused every time the row rebinds.
                    if (layoutProductUnit.getTag() == null) {
                        layoutProductUnit.setTag(new BaseAdapterEx3.ViewHolder(layoutProductUnit, null));
                    }
                    convertView_InitSubView(lotModel, (BaseAdapterEx3.ViewHolder) layoutProductUnit.getTag(), matchedProductUnits.get(i));
                } else {
                    layoutProductUnit.setVisibility(View.GONE);
                }
            }
        }
        //END:单位
    }

    /**
     * Binds one unit slot: its label, the current count, and three ways to change the count
     * (keyboard, minus, plus).
     */
    private void convertView_InitSubView(TakeStockLotModel lot, BaseAdapterEx3.ViewHolder subHolder, ProductUnitEntity productUnitEntity) {
        subHolder.getTextView(R.id.tvUnit).setText(productUnitEntity.getUnit());
        // Counts are stored in the lot model per unit product ID, so each unit of the same SKU has
        // its own count.
        subHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(lot.getCount(productUnitEntity.getProductID())));
        subHolder.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View view) {
                // The keyboard is prefilled with the displayed count and accepts values from 0 to
                // 1e6.
                new CountPriceKeyboard(mContext)
                        .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                        .setInputNumber(((TextView) view).getText().toString())
                        .setMinNumber(0d)//在库数量可以填0
                        .setMaxNumber(1e6)
                        .setInputCompletedListener(count -> convertView_InitSubView_onCountChanged(lot, productUnitEntity, count, subHolder))
                        .showAsDropDown(view);
            }
        });
        subHolder.getView(R.id.ivCounterMinus).setOnClickListener(view -> {
            // Reads the displayed count. Minus at 0 gives -1 and returns, so the count stops at
            // zero; 3 becomes 2.
            int count = Utils.obj2int(subHolder.getTextView(R.id.txvCount)) - 1;
            if (count < 0) {
                return;
            }
            convertView_InitSubView_onCountChanged(lot, productUnitEntity, String.valueOf(count), subHolder);
        });
        subHolder.getView(R.id.ivCounterPlus).setOnClickListener(view -> {
            // The plus button has no upper check, unlike the keyboard's 1e6 limit.
            String count = String.valueOf(Utils.obj2int(subHolder.getTextView(R.id.txvCount)) + 1);
            convertView_InitSubView_onCountChanged(lot, productUnitEntity, count, subHolder);
        });
    }

    private void convertView_InitSubView_onCountChanged(TakeStockLotModel lotModel, ProductUnitEntity productUnitEntity, String count, BaseAdapterEx3.ViewHolder subHolder) {
        // The text updates only when onCountChanged reports success, followed by a refresh of the
        // whole tree.
        if (onCountChanged(lotModel, productUnitEntity, count)) {
            subHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(count));
            refresh();
        }
    }

    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
        // Must stay in step with convertView's level switch, since each binder expects the views
        // of its own layout.
        switch (node.getLevel()) {
            case 0:
                return R.layout.take_stock_count_editor_dialog_list_item_0_sku;
            case 1:
                return R.layout.take_stock_count_editor_dialog_list_item_1_stock_status;
            case 2:
                return R.layout.take_stock_count_editor_dialog_list_item_2_lot;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        // The tag was set to the SKU node in convertView_0_SKU.
        NLevelRecyclerTreeView.NLevelTreeNode skuNode = (NLevelRecyclerTreeView.NLevelTreeNode) buttonView.getTag();
        String stockStatusID;
        // Maps each checkbox to its status ID, the same IDs convertView_0_SKU uses to tick the
        // boxes.
        if (buttonView.getId() == R.id.cbNormal) {
            stockStatusID = "01";
        } else if (buttonView.getId() == R.id.cbBroken) {
            stockStatusID = "02";
        } else if (buttonView.getId() == R.id.cbExpiring) {
            stockStatusID = "03";
        } else if (buttonView.getId() == R.id.cbOverdue) {
            stockStatusID = "04";
        } else {
            throw new UnsupportedOperationException();
        }
        // Looks for an existing child with this status so that duplicates are not added and
        // unchecking knows what to remove.
        NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = null;
        for (NLevelRecyclerTreeView.NLevelTreeNode m : skuNode.getChilds()) {
            if (stockStatusID.equals(String.valueOf(m.getID()))) {
                stockStatusNode = m;
                break;
            }
        }
        if (isChecked) {
            // The status already exists, so there is nothing to add.
            if (stockStatusNode != null) {
                return;
            }
            // If the lot picker is cancelled, the box is unchecked with the listener detached, so
            // the uncheck does not re-enter this method. It is then reattached.
            addNewStockStatus(skuNode, stockStatusID,
                    TakeStockAdapter_MPU.this::refresh, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            buttonView.setOnCheckedChangeListener(null);
                            buttonView.setChecked(false);
                            buttonView.setOnCheckedChangeListener(TakeStockAdapter_MPU.this);
                        }
                    });
        } else {
            if (stockStatusNode == null) {
                return;
            }
            // Unchecking removes the status and all its lots immediately, with no confirmation.
            skuNode.removeChild(stockStatusNode);
            refresh();
        }
    }

    /**
     * @return 是否成功修改 (没有变化也当成功处理)
     */
    private boolean onCountChanged(TakeStockLotModel lot, ProductUnitEntity productUnitEntity, String count) {
        // Stores the count string as given and always reports success, so every change leads to a
        // text update and a refresh.
        lot.setCount(productUnitEntity.getProductID(), count);
        return true;
    }

    /**
     * Asks for confirmation with the product name before notifying the listener.
     */
    private void onDeleteClick(final String mSku, String productName) {
        MessageUtils.showDialogSafely(new android.app.AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(TextUtils.getString(R.string.f1041))
                .setMessage(productName)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        if (mOnSkuDeleteListener != null) {
                            mOnSkuDeleteListener.onSkuDelete(mSku);
                        }
                    }
                })
                .create());
    }

    /**
     * Implemented by the owner of the tree, which is responsible for removing the SKU identified
     * by the given product ID.
     */
    public interface OnSkuDeleteListener {
        void onSkuDelete(String sku);
    }
}
