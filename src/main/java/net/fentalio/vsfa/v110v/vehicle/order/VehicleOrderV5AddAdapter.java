/*
 * Binds a two-level tree of stock lines for the vehicle order screen. Level-0 rows each stand for
 * one SKU in one stock status and show its image, name, status and total warehouse count. Level-1
 * rows hang under them and let the user edit a count for each unit of that SKU. convertView and
 * getItemViewLayoutResourceId both branch on the node level and must stay in step. Edited counts
 * are written into the model held in the level-1 node's tag. Deleting a level-0 row only asks for
 * confirmation and then hands its key to the OnSkuDeleteListener.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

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

public class VehicleOrderV5AddAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
    /**
     * Gives both the SKU info for level-0 rows and the unit list for level-1 rows, so every row is
     * read from the local data on each bind.
     */
    protected final ProductUnitEntity.Dao productUnitEntityDao = new ProductUnitEntity.Dao();

    /**
     * Called only after the user confirms the dialog; the argument is the level-0 node ID, which
     * is the combined sku/status key.
     */
    public interface OnSkuDeleteListener{
        void onSkuStatusDelete(String skuStatusKey);
    }

    /**
     * May be null; onDeleteClick checks it before calling.
     */
    private final OnSkuDeleteListener mOnSkuDeleteListener;

    public VehicleOrderV5AddAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> listData
            , OnSkuDeleteListener onSkuDeleteListener) {
        super(context, listData);
        this.mOnSkuDeleteListener = onSkuDeleteListener;
    }

    /**
     * Only levels 0 and 1 are supported; any other level throws, just as
     * getItemViewLayoutResourceId does.
     */
    @Override
    public void convertView(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode, int positionInAllList) {
        int nodeLevel = nLevelTreeNode.getLevel();
        switch (nodeLevel) {
            case 0:
                convertView_0_SkuStatus(viewHolder, nLevelTreeNode);
                break;
            case 1:
                convertView_1_Units(viewHolder, nLevelTreeNode);
                break;
            default:
                throw new RuntimeException();
        }
    }

    private void convertView_0_SkuStatus(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
        // The node ID packs the SKU and the stock status into one string; the two
        // ProductSKUStockEntity helpers split it back apart.
        String skuStatus = TextUtils.valueOfNoNull(nLevelTreeNode.getID());
        final String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
        String status = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
        // The serial-number view is optional in the layout; it shows a 1-based position within the
        // level, so position 0 shows "1".
        if(viewHolder.getTextView(R.id.txvSN) != null) {
            viewHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(nLevelTreeNode.getPositionOfCurrentLevel() + 1));
        }
        ProductImageHelper.showProductImage(sku, (ImageView) viewHolder.getView(R.id.imageView));
        viewHolder.getView(R.id.imageView).setOnClickListener((v)-> ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(sku)));
        StockStatusEnum.initTextView(viewHolder.getTextView(R.id.tv_item_product_status), status);
        ProductUnitEntity productEntity = productUnitEntityDao.getSKUInfo(sku);
        viewHolder.getTextView(R.id.txvProductName).setText(productEntity.getProductName());
        // The price-info field holds the total stock count for this SKU and status, taken from the
        // shared warehouse stock instance.
        viewHolder.getTextView(R.id.txvPriceInfo).setText(InterfaceGetWarehouseStock.getInstance().getTotalCountOfSku(sku, status));
        // The full sku/status key is passed, so the listener can tell apart two statuses of the
        // same SKU; the product name becomes the dialog message.
        viewHolder.getView(R.id.ivDelete).setOnClickListener((v)-> onDeleteClick(skuStatus, productEntity.getProductName()));
    }

    private void convertView_1_Units(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
        // Unit rows carry no SKU of their own, so the SKU is read from the parent level-0 node's
        // key.
        String sku = ProductSKUStockEntity.getSkuFromSkuStatus(TextUtils.valueOfNoNull(nLevelTreeNode.getParentNode().getID()));
        // The tag model keeps counts keyed by unit product ID and is changed in place by the count
        // editors below.
        final SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel input =  (SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel) nLevelTreeNode.getTag();
        ((View)viewHolder.getView(R.id.imgDelete).getParent()).setVisibility(View.GONE);
        viewHolder.getView(R.id.imgDelete).setVisibility(View.GONE);
        // The layout has three fixed unit slots; a unit list longer than three gets no slot for
        // the extra units.
        View[] itemView_Unit_array = new View[]{
                viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2),
        };
        final List<ProductUnitEntity> productUnit_list = productUnitEntityDao.getUnitList(sku);
        int unit_list_count = productUnit_list.size();

        for(int i = 0; i < itemView_Unit_array.length; i++) {
            View itemView_Unit_list = itemView_Unit_array[i];
            if (unit_list_count > i) {
                itemView_Unit_list.setVisibility(View.VISIBLE);
                // A ViewHolder is cached in the slot's tag on first use, so a recycled row reuses
                // it instead of creating a new one.
                if (itemView_Unit_list.getTag() == null) {
                    itemView_Unit_list.setTag(new BaseAdapterEx3.ViewHolder(itemView_Unit_list, null));
                }
                convertView_1_Units_InitUnitView(input, ((BaseAdapterEx3.ViewHolder) itemView_Unit_list.getTag()), productUnit_list.get(i));
            } else {
                itemView_Unit_list.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every listener here captures the same model, unit and holder, so each slot edits only the
     * count for its own unit product ID.
     */
    private void convertView_1_Units_InitUnitView(final SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel input
            , final BaseAdapterEx3.ViewHolder viewHolder_item
            , final ProductUnitEntity productUnitEntity){
        viewHolder_item.getTextView(R.id.tvUnit).setText(productUnitEntity.getUnit());
        viewHolder_item.getTextView(R.id.txvCount).setText(NumberUtils.getInt(input.getCount(productUnitEntity.getProductID())));
        viewHolder_item.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View view) {
                // The keyboard opens on the displayed count and is limited to 0 through 1000000;
                // its result goes through the same change path as the +/- buttons.
                new CountPriceKeyboard(mContext)
                        .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                        .setInputNumber(((TextView)view).getText().toString())
                        .setMinNumber(0)
                        .setMaxNumber(1000000)
                        .setInputCompletedListener(input1 -> convertView_1_Units_InitUnitView_onCountChanged(input, productUnitEntity, input1, viewHolder_item))
                        .showAsDropDown(view);
            }
        });
        viewHolder_item.getView(R.id.ivCounterMinus).setOnClickListener(view -> {
            // Reads the count currently shown rather than the model; at 0, newCount becomes -1 and
            // the click is ignored, so this button can't make a count negative.
            int newCount = Utils.obj2int(viewHolder_item.getTextView(R.id.txvCount)) - 1;
            if (newCount < 0) {
                return;
            }
            String newCount2Str = String.valueOf(newCount);
            convertView_1_Units_InitUnitView_onCountChanged(input, productUnitEntity, newCount2Str, viewHolder_item);
        });
        viewHolder_item.getView(R.id.ivCounterPlus).setOnClickListener(view -> {
            // Adds one to the shown count, so a displayed 4 is saved as "5".
            String editValues = String.valueOf(Utils.obj2int(viewHolder_item.getTextView(R.id.txvCount)) + 1);
            convertView_1_Units_InitUnitView_onCountChanged(input, productUnitEntity, editValues, viewHolder_item);
        });
    }
    /**
     * The model is written first; the label and the whole adapter are refreshed only when
     * onCountChanged reports success.
     */
    private void convertView_1_Units_InitUnitView_onCountChanged(SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel input, ProductUnitEntity productUnitEntity, String newValue, BaseAdapterEx3.ViewHolder viewHolder_item) {
        if(onCountChanged(input, productUnitEntity, newValue)){
            viewHolder_item.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newValue));
            this.refresh();
        }
    }

    /**
     * Must match the levels handled in convertView; other levels throw.
     */
    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
        int nodeLevel = nLevelTreeNode.getLevel();
        switch (nodeLevel) {
            case 0:
                return R.layout.move_stock_count_editor_dialog_list_item_0_sku_status;
            case 1:
                return R.layout.move_stock_count_editor_dialog_list_item_1_units;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Stores the raw text under the unit's product ID and always returns true.
     */
    private boolean onCountChanged(SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel input, ProductUnitEntity productUnitEntity, String text) {
        input.setCount(productUnitEntity.getProductID(), text);
        return true;
    }

    /**
     * The second parameter receives the product name, which is shown as the message; cancelling
     * does nothing.
     */
    private void onDeleteClick(final String skuStatusKey, final String sku) {
        MessageUtils.showDialogSafely(
                new AlertDialog.Builder(VehicleOrderV5AddAdapter.this.getContext())
                        .setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.f1041))
                        .setMessage(sku)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // The adapter doesn't remove the node itself; removing it and
                                // refreshing is left to the listener.
                                if (VehicleOrderV5AddAdapter.this.mOnSkuDeleteListener != null) {
                                    VehicleOrderV5AddAdapter.this.mOnSkuDeleteListener.onSkuStatusDelete(skuStatusKey);
                                }
                            }
                        }).create());
    }
}
