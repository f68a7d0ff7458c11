/*
 * Adapter for a two-level tree used to edit stock-move counts. Level-0 rows stand for one SKU in
 * one stock status and show its image, status, name and total stock, plus a delete button. Level-1
 * rows sit under them and show up to three unit slots, whose counts are read from and written to
 * the UserSelectedUseTypeModel stored in the node's tag. Each count change writes the model and
 * then refreshes the whole adapter. A confirmed delete only passes the SKU-status key to
 * OnSkuDeleteListener, which owns removing the node. Layout choice and binding both switch on the
 * node level, and any level other than 0 or 1 throws.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_PriceCountEditorDialog;

public class MoveStockAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {


    /**
     * Supplies the product name for a SKU and the ordered unit list that sets how many unit slots
     * are shown.
     */
    protected final ProductUnitEntity.Dao productUnitEntityDao = new ProductUnitEntity.Dao();
    /**
     * Can be null; delete confirmations are then ignored.
     */
    private final OnSkuDeleteListener mOnSkuDeleteListener;

    public MoveStockAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> orderItems, OnSkuDeleteListener onSkuDeleteListener) {
        super(context, orderItems);
        mOnSkuDeleteListener = onSkuDeleteListener;
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode order, int position) {
        // Must match getItemViewLayoutResourceId, since each level binds views that only exist in
        // its own layout.
        switch (order.getLevel()) {
            case 0:
                convertView_0_SkuStatus(viewHolder, order);
                break;
            case 1:
                convertView_1_Units(viewHolder, order);
                break;
            default:
                throw new RuntimeException();
        }
    }

    private void convertView_0_SkuStatus(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode) {
        // The node ID is a combined SKU-status key that the ProductSKUStockEntity helpers split
        // into the SKU ID and the stock status key.
        String skuStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
        String skuID = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
        String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);

        // The serial number view is optional in the layout; positions count from zero, so the
        // first row of this level shows "1".
        if (viewHolder.getTextView(R.id.txvSN) != null) {
            viewHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(skuStatusNode.getPositionOfCurrentLevel() + 1));
        }

        ProductImageHelper.showProductImage(skuID, (ImageView) viewHolder.getView(R.id.imageView));
        viewHolder.getView(R.id.imageView).setOnClickListener(v -> ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(skuID)));
        StockStatusEnum.initTextView(viewHolder.getTextView(R.id.tv_item_product_status), stockStatusKey);

        ProductUnitEntity productUnit0 = productUnitEntityDao.getSKUInfo(skuID);
        viewHolder.getTextView(R.id.txvProductName).setText(productUnit0.getProductName());
        // The total is looked up per SKU and stock status, so the same SKU in two statuses shows
        // two separate totals.
        viewHolder.getTextView(R.id.txvPriceInfo).setText(InterfaceGetWarehouseStock.getInstance().getTotalCountOfSku(skuID, stockStatusKey));
        // The full SKU-status key is passed, not the bare SKU ID, so deleting one status row
        // leaves the same SKU's other statuses alone.
        viewHolder.getView(R.id.ivDelete).setOnClickListener(v -> onDeleteClick(skuStatus, productUnit0.getProductName()));
    }

    private void convertView_1_Units(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode unitNode) {
        // A unit row's SKU comes from its parent level-0 node, and its tag must be a
        // UserSelectedUseTypeModel or the cast throws.
        String skuID = ProductSKUStockEntity.getSkuFromSkuStatus(TextUtils.valueOfNoNull(unitNode.getParentNode().getID()));
        SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel useTypeModel = (SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel) unitNode.getTag();
        // Both the delete icon and its parent container are hidden because unit rows here cannot
        // be removed one by one.
        View viewDeleteLayout = (View) viewHolder.getView(R.id.imgDelete).getParent();
        viewDeleteLayout.setVisibility(View.GONE);
        viewHolder.getView(R.id.imgDelete).setVisibility(View.GONE);

        View[] productUnitViews = {viewHolder.getView(R.id.layoutProductUnit0), viewHolder.getView(R.id.layoutProductUnit1), viewHolder.getView(R.id.layoutProductUnit2)};
        List<ProductUnitEntity> unitList = productUnitEntityDao.getUnitList(skuID);
        int unitCount = unitList.size();
        // Only the first three units can be shown: with two units, slots 0 and 1 are visible and
        // slot 2 is hidden; a fourth unit never gets a slot.
        for (int i = 0; i < productUnitViews.length; i++) {
            View productUnitView = productUnitViews[i];
            if (unitCount > i) {
                productUnitView.setVisibility(View.VISIBLE);
                if (productUnitView.getTag() == null) {
                    // The slot's ViewHolder is created once and cached in the view tag, so
                    // rebinding a recycled row reuses it.
                    productUnitView.setTag(new BaseAdapterEx3.ViewHolder(productUnitView, null));
                }
                convertView_1_Units_InitUnitView(useTypeModel, (BaseAdapterEx3.ViewHolder) productUnitView.getTag(), unitList.get(i));
            } else {
                productUnitView.setVisibility(View.GONE);
            }
        }
    }

    private void convertView_1_Units_InitUnitView(SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel useTypeModel, BaseAdapterEx3.ViewHolder unitViewHolder, ProductUnitEntity unit) {
        unitViewHolder.getTextView(R.id.tvUnit).setText(unit.getUnit());
        // Counts are kept per unit, keyed by the unit's product ID in the model.
        unitViewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(useTypeModel.getCount(unit.getProductID())));
        unitViewHolder.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                // Typed counts are limited to between 0 and 1000000, starting from the count
                // currently displayed.
                CountPriceKeyboard countPriceKeyboard = new CountPriceKeyboard(mContext).setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                        .setInputNumber(((TextView) v).getText().toString())
                        .setMinNumber(0)
                        .setMaxNumber(1000000)
                        .setInputCompletedListener(userInput -> convertView_1_Units_InitUnitView_onCountChanged(useTypeModel, unit, userInput, unitViewHolder));
                countPriceKeyboard.showAsDropDown(v);
            }
        });

        unitViewHolder.getView(R.id.ivCounterMinus).setOnClickListener(v -> {
            // The current count is read back from the displayed text rather than from the model.
            int currentCount = Utils.obj2int(unitViewHolder.getTextView(R.id.txvCount));
            currentCount--;
            // At 0 the decrement gives -1 and the click returns with no change, so the minus
            // button never goes below zero.
            if (currentCount < 0) {
                return;
            }
            String newCount = String.valueOf(currentCount);
            convertView_1_Units_InitUnitView_onCountChanged(useTypeModel, unit, newCount, unitViewHolder);
        });
        unitViewHolder.getView(R.id.ivCounterPlus).setOnClickListener(v -> {
            int currentCount = Utils.obj2int(unitViewHolder.getTextView(R.id.txvCount));
            // The plus button applies no upper bound of its own, unlike the keyboard.
            currentCount++;
            String newCount = String.valueOf(currentCount);
            convertView_1_Units_InitUnitView_onCountChanged(useTypeModel, unit, newCount, unitViewHolder);
        });
    }

    private void convertView_1_Units_InitUnitView_onCountChanged(SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel useTypeModel, ProductUnitEntity unit, String newCount, BaseAdapterEx3.ViewHolder unitViewHolder) {
        // onCountChanged always returns true, so the text is always updated; refresh then redraws
        // every row, including the level-0 totals.
        if (onCountChanged(useTypeModel, unit, newCount)) {
            unitViewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newCount));
            this.refresh();
        }
    }

    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
        switch (node.getLevel()) {
            case 0:
                return R.layout.move_stock_count_editor_dialog_list_item_0_sku_status;
            case 1:
                return R.layout.move_stock_count_editor_dialog_list_item_1_units;
            default:
                throw new RuntimeException();
        }
    }


    private boolean onCountChanged(SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel userSelectedUseTypeModel, ProductUnitEntity productUnit, String newCount) {
        // The raw input string is stored without conversion; the display converts it with
        // NumberUtils.getInt.
        userSelectedUseTypeModel.setCount(productUnit.getProductID(), newCount);
        return true;
    }

    private void onDeleteClick(String skuStatus, String itemName) {
        // Cancel just closes the dialog; only the positive button reaches the listener.
        MessageUtils.showDialogSafely(new android.app.AlertDialog.Builder(getContext()).setCancelable(true)
                .setTitle(TextUtils.getString(R.string.f1041))
                .setMessage(itemName)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        if (mOnSkuDeleteListener != null) {
                            mOnSkuDeleteListener.onSkuStatusDelete(skuStatus);
                        }
                    }
                })
                .create());
    }

    /**
     * Gets the combined SKU-status key of a level-0 row the user has confirmed for deletion.
     */
    public interface OnSkuDeleteListener {
        void onSkuStatusDelete(String skuStatus);
    }
}
