/*
 * Backs a three-level editable tree of products, use types and lots for entering purchase and
 * stock-in quantities and prices. Level 0 rows show a product with a price summary and two
 * checkboxes; checking one adds a use-type node ("01" or "02") with one lot child, and in lot mode
 * only after a lot is picked. Level 2 rows show up to three unit sub-rows whose count and price
 * editors write into the PurchaseAndStockInAddLotModel kept as the lot node's tag. The price-info
 * Bundle and the unit DAO are created lazily and shared by all rows. Price edits notify registered
 * observers, and every structural change ends with refresh() so rows are rebound from the tree.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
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
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LotManager;

/**
 * The adapter is its own listener for the two use-type checkboxes on product rows; each checkbox
 * carries its product node as its tag, so onCheckedChanged knows which node to change.
 */
public class PurchaseAndStockInAddAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * May be null; product removal is handed to this listener and the adapter never removes the
     * product node itself.
     */
    private final OnSkuDeleteListener mOnSkuDeleteListener;
    public interface OnSkuDeleteListener{
        void onSkuDelete(String sku);
    }

    public PurchaseAndStockInAddAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> lst, OnSkuDeleteListener onSkuDeleteListener) {
        super(context, lst);
        mOnSkuDeleteListener = onSkuDeleteListener;
    }

    /**
     * In lot mode nothing is added until the picker returns a lot, and the cancel listener goes to
     * the picker so the caller can undo its UI. Outside lot mode the lot is the empty string, so
     * the single lot node has ID "". onCompleted runs only after the node is inserted.
     */
    public void addNewUseType(NLevelRecyclerTreeView.NLevelTreeNode skuNode, String useTypeKey, Runnable onCompleted, @Nullable DialogInterface.OnCancelListener onCancelListener) {
        if (CM01_LesseeCM.isEnableLotMode()) {
            LotManager.showLotPicker(getContext(), "", (newProductDate, newLotNo) -> addNewUseType_DoItNow(skuNode, useTypeKey, onCompleted, newLotNo), onCancelListener);
        } else {
            String lot = "";
            addNewUseType_DoItNow(skuNode, useTypeKey, onCompleted, lot);
        }
    }

    /**
     * Builds the use-type node and its one lot node, both expanded so the lot row shows at once.
     * It does not check whether the use type already exists; onCheckedChanged does that before
     * calling.
     */
    private void addNewUseType_DoItNow(NLevelRecyclerTreeView.NLevelTreeNode skuNode, String useTypeKey, Runnable onCompleted, String lot) {
        NLevelRecyclerTreeView.NLevelTreeNode useNode = new NLevelRecyclerTreeView.NLevelTreeNode(useTypeKey, PurchaseAndStockInEnum.getUseTypeName(useTypeKey));
        useNode.setIsExpanded(true);
        skuNode.addChild(useNode);

        final String skuId = TextUtils.valueOfNoNull(skuNode.getID());
        NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode(lot, lot);
        lotNode.setIsExpanded(true);
        // Lots under "01" get a model seeded with the product's unit list and the shared price
        // Bundle; other use types get an empty model without prices.
        lotNode.setTag("01".equals(useTypeKey)?//正常品(01)需要带价格信息的Model对象
                new PurchaseAndStockInAddLotModel(getProductUnitEntityDao().getUnitList(skuId), getPidAndPriceInfoMap()).setLot(lot):
                new PurchaseAndStockInAddLotModel().setLot(lot));
        useNode.addChild(lotNode);

        onCompleted.run();
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder helper, NLevelRecyclerTreeView.NLevelTreeNode node, int position) {
        // The level must be 0, 1 or 2, the same levels getItemViewLayoutResourceId maps to
        // layouts; any other level throws.
        switch (node.getLevel()) {
            case 0:
                convertView_0_SKU(helper, node);
                break;
            case 1:
                convertView_1_UseType(helper, node);
                break;
            case 2:
                convertView_2_Lot(helper, node);
                break;
            default:
                throw new RuntimeException();
        }
    }

    private void convertView_0_SKU(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode skuNode) {
        final String skuId = TextUtils.valueOfNoNull(skuNode.getID());
        // txvSN is checked because some layouts may lack it; the number shown is 1-based, so the
        // first product at its level reads "1".
        if (holder.getTextView(R.id.txvSN) != null) {
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(skuNode.getPositionOfCurrentLevel() + 1));
        }
        ProductImageHelper.showProductImage(skuId, (ImageView) holder.getView(R.id.imageView));
        holder.getView(R.id.imageView).setOnClickListener(v -> ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(skuId)));
        ProductUnitEntity skuInfo = getProductUnitEntityDao().getSKUInfo(skuId);
        holder.getTextView(R.id.txvProductName).setText(skuInfo.getProductName());
        // When price info is off, the summary line is removed from the layout (GONE) rather than
        // left blank.
        if (isEnableShowPriceInfo()) {
            holder.getTextView(R.id.txvPriceInfo).setText(convertView_0_SKU_getPriceInfo(skuId));
        } else {
            holder.getTextView(R.id.txvPriceInfo).setVisibility(View.GONE);
        }
        holder.getView(R.id.ivDelete).setOnClickListener(v -> onDeleteClick(skuId, skuInfo.getProductName()));

        holder.getCheckBox(R.id.cbNormal).setText(PurchaseAndStockInEnum.getUseTypeName("01"));
        holder.getCheckBox(R.id.cbBroken).setText(PurchaseAndStockInEnum.getUseTypeName("02"));
        holder.getCheckBox(R.id.cbNormal).setTag(skuNode);
        holder.getCheckBox(R.id.cbBroken).setTag(skuNode);
        // Listeners are detached before the checked state is reset, because a recycled row would
        // otherwise fire onCheckedChanged and add or remove use-type nodes while merely being
        // bound.
        holder.getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(null);
        holder.getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(null);
        holder.getCheckBox(R.id.cbNormal).setChecked(false);
        holder.getCheckBox(R.id.cbBroken).setChecked(false);
        // Checked state is rebuilt from the tree: each box is cleared and then set only if a child
        // with ID "01" or "02" exists.
        for (NLevelRecyclerTreeView.NLevelTreeNode node : skuNode.getChilds()) {
            switch (String.valueOf(node.getID())) {
                case "01":
                    holder.getCheckBox(R.id.cbNormal).setChecked(true);
                    break;
                case "02":
                    holder.getCheckBox(R.id.cbBroken).setChecked(true);
                    break;
            }
        }
        // Listeners are reattached only after the state is final, so only user taps reach
        // onCheckedChanged.
        holder.getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(this);
        holder.getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(this);
    }

    /**
     * Reused scratch buffers; each call clears and refills them, and the returned text is the cost
     * buffer itself, which the next call overwrites.
     */
    protected final StringBuilder totalPriceInfoOfCostPrice = new StringBuilder();
    protected final StringBuilder totalPriceInfoOfPurchasePrice = new StringBuilder();
    protected final StringBuilder totalPriceInfoOfLastPurchasePrice = new StringBuilder();
    /**
     * Builds three lines (cost, default purchase, last purchase), each with one "price + mYuan + /
     * + unit" entry per unit that has an entry in the price Bundle. For units "box" and "piece"
     * with cost prices 12 and 1, the first line gets "12.00" then mYuan "/box ", then "1.00" then
     * mYuan "/piece ", assuming getPrice formats to two decimals. Units with no price entry are
     * skipped, so the lines may hold only their labels.
     */
    private CharSequence convertView_0_SKU_getPriceInfo(String skuId) {
        totalPriceInfoOfCostPrice.delete(0, totalPriceInfoOfCostPrice.length());
        totalPriceInfoOfPurchasePrice.delete(0, totalPriceInfoOfPurchasePrice.length());
        totalPriceInfoOfLastPurchasePrice.delete(0, totalPriceInfoOfLastPurchasePrice.length());
        totalPriceInfoOfCostPrice.append("　　成本价: ");
        totalPriceInfoOfPurchasePrice.append("默认采购价: ");
        totalPriceInfoOfLastPurchasePrice.append("上次采购价: ");
        for (ProductUnitEntity entity : getProductUnitEntityDao().getUnitList(skuId)) {
            PurchaseAndStockInAddModel.ProductPriceInfo info = getPidAndPriceInfoMap().getParcelable(entity.getProductID());
            if (info == null) continue;
            String unitName = TextUtils.valueOfNoNull(entity.getUnit());
            totalPriceInfoOfCostPrice.append(NumberUtils.getPrice(info.CostPrice)).append(mYuan).append("/").append(unitName).append(" ");
            totalPriceInfoOfPurchasePrice.append(NumberUtils.getPrice(info.PurchasePrice)).append(mYuan).append("/").append(unitName).append(" ");
            totalPriceInfoOfLastPurchasePrice.append(NumberUtils.getPrice(info.LastPurchasePrice)).append(mYuan).append("/").append(unitName).append(" ");
        }
        // The other two buffers are appended onto the cost buffer, so one CharSequence carries all
        // three lines.
        totalPriceInfoOfCostPrice.append("\n")
                .append(totalPriceInfoOfPurchasePrice).append("\n")
                .append(totalPriceInfoOfLastPurchasePrice);
        return totalPriceInfoOfCostPrice;
    }
    /**
     * Safe in a field initializer because the super constructor, which sets mContext, runs before
     * field initializers.
     */
    protected final String mYuan = mContext.getString(R.string.label_Money_unit);

    /**
     * The use-type row shows its name; tapping the name asks for confirmation and then removes the
     * whole use-type node with all its lots. The product row's checkbox follows on refresh because
     * its state is rebuilt from the children.
     */
    private void convertView_1_UseType(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode useTypeNode) {
        final String mSku = TextUtils.valueOfNoNull(useTypeNode.getParentNode().getID());
        final String useTypeKey = String.valueOf(useTypeNode.getID());
        PurchaseAndStockInEnum.initTextView(holder.getTextView(R.id.tvType), useTypeKey);
        holder.getTextView(R.id.tvType).setText(PurchaseAndStockInEnum.getUseTypeName(useTypeKey));
        holder.getView(R.id.tvType).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                                .setCancelable(true)
                                .setTitle(TextUtils.getString(R.string.f1041))
                                .setMessage(PurchaseAndStockInEnum.getUseTypeName(useTypeKey))
                                .setNegativeButton(R.string.label_cancel,null)/*No*/
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {/*Yes*/
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        useTypeNode.getParentNode().removeChild(useTypeNode);
                                        refresh();
                                    }
                                })
                                .create()
                );
            }
        });
        // The stock count is never shown on this screen.
        holder.getTextView(R.id.txvStockCount).setVisibility(View.GONE);

        // In lot mode tvLot adds another lot under this use type; a lot number already used by a
        // sibling is refused with a message and nothing is added.
        if(CM01_LesseeCM.isEnableLotMode()){
            holder.getView(R.id.tvLot).setVisibility(View.VISIBLE);
            holder.getView(R.id.tvLot).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    LotManager.showLotPicker(getContext(), "",(newProductDate, newLotNo)->{
                        for (NLevelRecyclerTreeView.NLevelTreeNode child : useTypeNode.getChilds()) {
                            if (newLotNo.equals(TextUtils.valueOfNoNull(child.getID()))){
                                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.info_same_batch, newLotNo), TextUtils.getString(R.string.info_need_diff_batch));
                                return;
                            }
                        }

                        // The new lot node is built the same way as in addNewUseType_DoItNow, with
                        // a priced model only for "01".
                        NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode(newLotNo, newLotNo);
                        lotNode.setIsExpanded(true);
                        lotNode.setTag("01".equals(useTypeKey) ? //正常品(01)需要带价格信息的Model对象
                                new PurchaseAndStockInAddLotModel(getProductUnitEntityDao().getUnitList(mSku), getPidAndPriceInfoMap()).setLot(newLotNo) :
                                new PurchaseAndStockInAddLotModel().setLot(newLotNo));
                        useTypeNode.addChild(lotNode);
                        PurchaseAndStockInAddAdapter.this.refresh();
                    }, null);
                }
            });
        }else{
            holder.getView(R.id.tvLot).setVisibility(View.GONE);
        }
    }

    /**
     * The product ID comes from the grandparent node, and the lot model from this node's tag as
     * set when the lot was created.
     */
    private void convertView_2_Lot(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode lotNode) {
        final String skuId = TextUtils.valueOfNoNull(lotNode.getParentNode().getParentNode().getID());
        final PurchaseAndStockInAddLotModel lotModel = (PurchaseAndStockInAddLotModel) lotNode.getTag();

        final NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = lotNode.getParentNode();
        final String useTypeKey = String.valueOf(useTypeNode.getID());

        final String lot = String.valueOf(lotNode.getID());

        // The lot label uses a format string; a blank lot shows the prompt text instead, so the
        // empty lot from non-lot mode still reads as tappable.
        if(CM01_LesseeCM.isEnableLotMode()){
            holder.getTextView(R.id.tvLot).setText(Html.fromHtml(String.format(TextUtils.getString(R.string.info_product_build_date),
                    TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(lot, TextUtils.getString(R.string.info_click_add_or_edit_lot)))));
            holder.getTextView(R.id.tvLot).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    // Picking the same lot again or getting null does nothing. Otherwise sibling
                    // IDs are checked for a duplicate before the model and the node ID are
                    // changed, so two lots under one use type never share a number.
                    LotManager.showLotPicker(mContext, lot,(newProductDate, newLotNo)->{
                        if(newLotNo==null || newLotNo.equals(lotModel.getLot())) {return;}
                        for (NLevelRecyclerTreeView.NLevelTreeNode child : useTypeNode.getChilds()) {
                            if (newLotNo.equals(child.getID())) {
                                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.info_same_batch, newLotNo), TextUtils.getString(R.string.info_need_diff_batch));
                                return;
                            }
                        }
                        // The node is taken out and added back after its ID changes, so the parent
                        // sees it under the new ID.
                        lotModel.setLot(newLotNo);
                        lotNode.getParentNode().removeChild(lotNode);
                        lotNode.setID(newLotNo);
                        lotNode.getParentNode().addChild(lotNode);
                        PurchaseAndStockInAddAdapter.this.refresh();
                    }, null);
                }
            });
            holder.getView(R.id.txvInfo2).setVisibility(View.GONE);
            // Deletion removes the child by its lot ID string after confirmation, using the lot
            // value captured when the row was bound.
            holder.getView(R.id.imgDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                            .setCancelable(true)
                            .setTitle(TextUtils.getString(R.string.f1041))
                            .setMessage(lot)
                            .setNegativeButton(R.string.label_cancel,null)/*No*/
                            .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {/*Yes*/
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    useTypeNode.removeChild(lot);
                                    refresh();
                                }
                            })
                            .create()
                    );
                }
            });
        }else{
            // Outside lot mode the lot label, extra info and delete icon are all hidden, so each
            // use type keeps its single empty-lot row.
            holder.getView(R.id.tvLot).setVisibility(View.GONE);
            holder.getView(R.id.txvInfo2).setVisibility(View.GONE);
            holder.getView(R.id.imgDelete).setVisibility(View.GONE);
        }

        // Only three unit slots exist: a product with five units shows its first three and the
        // rest cannot be edited here; unused slots are hidden.
        View[] layouts = new View[]{holder.getView(R.id.layoutProductUnit0), holder.getView(R.id.layoutProductUnit1), holder.getView(R.id.layoutProductUnit2)};
        List<ProductUnitEntity> productUnits = getProductUnitEntityDao().getUnitList(skuId);
        int size = productUnits.size();
        for(int i = 0; i < 3; i++) {
            View itemView =  layouts[i];
            if (size > i) {
                itemView.setVisibility(View.VISIBLE);
                // Each slot's ViewHolder is built once and cached in the slot view's tag, so
                // rebinding a recycled row reuses it.
                if (itemView.getTag() == null) {
                    itemView.setTag(new BaseAdapterEx3.ViewHolder(itemView, null));
                }
                convertView_InitSubView(useTypeKey, lotModel, (BaseAdapterEx3.ViewHolder) itemView.getTag(), productUnits.get(i));
            }else {
                itemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds one unit slot: unit name, optional price editor and a count editor with minus and plus
     * buttons, all reading from and writing to the lot model under this unit's product ID.
     */
    private void convertView_InitSubView(final String useTypeKey, final PurchaseAndStockInAddLotModel lotModel, BaseAdapterEx3.ViewHolder viewHolder, ProductUnitEntity productUnitEntity) {
        viewHolder.getTextView(R.id.tvUnit).setText(productUnitEntity.getUnit());
        // Prices are editable only when price info is on and the use type is "01", which matches
        // where priced lot models are created.
        if (isEnableShowPriceInfo() && "01".equals(useTypeKey)) {
            viewHolder.getView(R.id.txvLabelPrice).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.txvPrice).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.txvPrice).setEnabled(true);
            viewHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(lotModel.getPrice(productUnitEntity.getProductID())));
            viewHolder.getTextView(R.id.txvPrice).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    // The price keyboard starts from the displayed text. On completion the
                    // formatted text, not the raw input, is stored in the model, so model and
                    // display agree, and price observers are notified.
                    final CountPriceKeyboard keyboard = new CountPriceKeyboard(mContext).setInputType(CountPriceKeyboard.INPUT_TYPE_1_PRICE).setInputNumber(((TextView) v).getText().toString());
                    keyboard.setInputCompletedListener(newPrice -> {
                        viewHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(newPrice));
                        lotModel.setPrice(productUnitEntity.getProductID(), viewHolder.getTextView(R.id.txvPrice).getText().toString());
                        mDataSetObservableOfPrice.notifyChanged();
                    });
                    keyboard.showAsDropDown(v);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the price column's space so the count controls stay
            // aligned across rows.
            viewHolder.getView(R.id.txvLabelPrice).setVisibility(View.INVISIBLE);
            viewHolder.getTextView(R.id.txvPrice).setVisibility(View.INVISIBLE);
        }
        viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(lotModel.getCount(productUnitEntity.getProductID())));
        viewHolder.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                // Keyboard entry of the count is limited to 0..1000000.
                final CountPriceKeyboard keyboard = new CountPriceKeyboard(mContext)
                        .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                        .setInputNumber(((TextView) v).getText().toString())
                        .setMinNumber(0)
                        .setMaxNumber(1000000);
                keyboard.setInputCompletedListener(newData -> {
                    convertView_InitSubView_onCountChanged(lotModel, productUnitEntity, newData, viewHolder);
                });
                keyboard.showAsDropDown(v);
            }
        });
        viewHolder.getView(R.id.ivCounterMinus).setOnClickListener(v -> {/*Minus*/
            // Minus works from the displayed count; at "0" the result is -1 and the tap is
            // ignored, so counts never go negative this way.
            int newCount = Utils.obj2int(viewHolder.getTextView(R.id.txvCount)) - 1;
            if (newCount < 0) return;
            convertView_InitSubView_onCountChanged(lotModel, productUnitEntity, String.valueOf(newCount), viewHolder);
        });
        viewHolder.getView(R.id.ivCounterPlus).setOnClickListener(v -> {/*Plus*/
            // Plus has no upper check, so repeated taps can pass the keyboard's 1000000 limit.
            int newCount = Utils.obj2int(viewHolder.getTextView(R.id.txvCount)) + 1;
            convertView_InitSubView_onCountChanged(lotModel, productUnitEntity, String.valueOf(newCount), viewHolder);
        });
    }

    /**
     * After the model accepts the count, the text is reformatted and the whole list is refreshed.
     */
    private void convertView_InitSubView_onCountChanged(PurchaseAndStockInAddLotModel lotModel, ProductUnitEntity productUnitEntity, String newCount, BaseAdapterEx3.ViewHolder viewHolder) {
        if (onCountChanged(lotModel, productUnitEntity, newCount)) {
            viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newCount));
            PurchaseAndStockInAddAdapter.this.refresh();
        }
    }

    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
        // Levels and layouts must stay in step with convertView; any other level throws.
        switch (item.getLevel()) {
            case 0:
                return R.layout.purchase_stock_in_count_editor_dialog_list_item_0_sku;
            case 1:
                return R.layout.purchase_stock_in_count_editor_dialog_list_item_1_use_type;
            case 2:
                return R.layout.purchase_stock_in_count_editor_dialog_list_item_2_lot;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Created on first use through getProductUnitEntityDao and reused for every row.
     */
    protected ProductUnitEntity.Dao mProductUnitEntityDao;

    /**
     * Maps product IDs to ProductPriceInfo parcelables; read by the product price summary and
     * handed to new "01" lot models.
     */
    private Bundle mPidAndPriceInfoMap;

    @NonNull
    public Bundle getPidAndPriceInfoMap() {
        if (mPidAndPriceInfoMap == null) {
            mPidAndPriceInfoMap = new Bundle();
        }
        return mPidAndPriceInfoMap;
    }

    /**
     * Replaces the Bundle; lot models created earlier keep whatever Bundle they were given.
     */
    public void setPidAndPriceInfoMap(Bundle pidAndPriceInfoMap) {
        mPidAndPriceInfoMap = pidAndPriceInfoMap;
    }

    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if (mProductUnitEntityDao == null) {
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    /**
     * Controls both the price summary on product rows and the price editor on lot rows; it takes
     * effect on the next bind, for example after refresh().
     */
    private boolean mEnableShowPriceInfo;

    public boolean isEnableShowPriceInfo() {
        return mEnableShowPriceInfo;
    }

    public void setEnableShowPriceInfo(boolean isEnableShowPriceInfo) {
        this.mEnableShowPriceInfo = isEnableShowPriceInfo;
    }

    /**
     * Looks up an existing child for the tapped use type: checking adds one only if absent, and
     * unchecking removes it only if present, so a use type never appears twice under a product.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        final NLevelRecyclerTreeView.NLevelTreeNode skuNode = (NLevelRecyclerTreeView.NLevelTreeNode) buttonView.getTag();
        final String useTypeKey;
        if (buttonView.getId() == R.id.cbNormal) {
            useTypeKey = "01";
        } else if (buttonView.getId() == R.id.cbBroken) {
            useTypeKey = "02";
        } else {
            throw new UnsupportedOperationException();
        }
        NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = null;
        for (NLevelRecyclerTreeView.NLevelTreeNode node : skuNode.getChilds()) {
            if (useTypeKey.equals(String.valueOf(node.getID()))) {
                useTypeNode = node;
                break;
            }
        }
        if (isChecked) {
            if (useTypeNode != null) return;
            // refresh() runs as the completion step, so the new rows appear only once the node has
            // really been added.
            addNewUseType(skuNode, useTypeKey, this::refresh, new DialogInterface.OnCancelListener() {
                //取消时复位勾选状态，先移除监听器以免再次触发onCheckedChanged
                @Override
                public void onCancel(DialogInterface dialog) {
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(false);
                    buttonView.setOnCheckedChangeListener(PurchaseAndStockInAddAdapter.this);
                }
            });
        } else {
            // Unchecking removes the use type with all its lots at once, with no confirmation,
            // unlike the delete on the use-type row.
            if (useTypeNode == null) return;
            skuNode.removeChild(useTypeNode);
            refresh();
        }
    }

    /**
     * Always stores the count and returns true; the caller uses the result to decide whether to
     * update the display and refresh.
     */
    private boolean onCountChanged(PurchaseAndStockInAddLotModel lotModel, ProductUnitEntity productUnitEntity, String newCount) {
        lotModel.setCount(productUnitEntity.getProductID(), newCount);
        return true;
    }

    /**
     * Asks for confirmation with the product name, then passes the product ID to the delete
     * listener if one was given.
     */
    private void onDeleteClick(final String mSku, String productName) {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                        .setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.f1041))
                        .setMessage(productName)
                        .setNegativeButton(R.string.label_cancel,null)/*No*/
                        .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {/*Yes*/
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if (mOnSkuDeleteListener != null) {
                                    mOnSkuDeleteListener.onSkuDelete(mSku);
                                }
                            }
                        })
                        .create()
        );
    }

    /**
     * Notified only when a price is edited; count changes do not notify it.
     */
    private final DataSetObservable mDataSetObservableOfPrice = new DataSetObservable();

    public void registerPriceObservableOfPrice(DataSetObserver observer) {
        mDataSetObservableOfPrice.registerObserver(observer);
    }
}
