/*
 * Binds product rows in which each product offers four stock-status check boxes, and keeps the
 * choices as SKU-plus-status-key strings in the base adapter's mSelectedProductSkuAndStatusList.
 * When the lessee enables select-and-edit-now and an editor dialog is enabled, ticking a box or
 * tapping the row opens a count editor dialog instead of toggling. That dialog's OK or delete
 * callback then rewrites both the string list and the per-SKU model map, and refreshes the list.
 * Otherwise ticks toggle the strings directly. A corner image marks rows with any selected status,
 * and activity results are passed on to the last report dialog for photo capture.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM48_StockAgeTagEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockCountEditorDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockStockStatusModel;
import net.fentalio.vsfa.v133v.report_sku.ReportSkuDateCountEditorDialog;

class SelectProductAdapter_MPU_StockStatusMultSelect extends SelectProductAdapter_MPU_Base
{
    /**
     * Held in a field, unlike the take-stock dialog, so onActivityResult can reach the last report
     * dialog opened; it stays null until one is shown.
     */
    private ReportSkuDateCountEditorDialog mReportSkuDateCountEditorDialog;
    public SelectProductAdapter_MPU_StockStatusMultSelect(SelectProductActivity_MPU_Base provider, List<ProductSKUStockEntity> productList)
    {
        super(provider, productList);
        // Restores per-SKU model lists passed in the launching intent. If both dialogs are
        // enabled, the report dialog's read runs second and its map wins.
        if(TakeStockCountEditorDialog.isEnableStart(mContext))
        {
            mSelectedSkuAndStockStatusModelListMap = TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(provider.getIntent());
        }
        if(ReportSkuDateCountEditorDialog.isEnableStart(mContext))
        {
            mSelectedSkuAndStockStatusModelListMap = ReportSkuDateCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(provider.getIntent());
        }
    }

    @Override
    protected int getItemLayoutResId()
    {
        //可配置坏损库存状态排在前面的布局
        if(CM01_LesseeCM.isEnableAddSelectProductItemStockStatusMultiSelectWithBadStatusFirst())
        {
            return R.layout.add_select_product_item_stock_status_multi_select_bad_status_first;
        }
        return R.layout.add_select_product_item_stock_status_multi_select;
    }

    @Override
    public void convertView_initOtherView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull ProductSKUStockEntity productEntity)
    {
        holder.setTag(productEntity);
        final ImageView ivCorner = (ImageView) holder.getView(R.id.ivCorner);
        // One listener serves all four boxes because each box's tag is its status key: for SKU
        // "A1" and a box tagged "02", the key is "A102".
        final CompoundButton.OnCheckedChangeListener onStockStatusItemCheckedChanged = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                String sku_and_status = productEntity.getSKU() + buttonView.getTag();
                // In edit-now mode the tick itself is undone. The box is reset to what the list
                // holds, with the listener detached so setChecked does not re-enter this method,
                // and the dialog for that status decides the selection.
                if(CM01_LesseeCM.isEnableSelectProductAndEditNow() )
                {
                    if(TakeStockCountEditorDialog.isEnableStart(mContext))
                    {
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(mSelectedProductSkuAndStatusList.contains(sku_and_status));
                        buttonView.setOnCheckedChangeListener(this);
                        convertView_initOtherView_showTakeStockCountEditorDialog(productEntity,String.valueOf(buttonView.getTag()));
                        return;
                    }
                    else if(ReportSkuDateCountEditorDialog.isEnableStart(mContext))
                    {
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(mSelectedProductSkuAndStatusList.contains(sku_and_status));
                        buttonView.setOnCheckedChangeListener(this);
                        convertView_initOtherView_showReportSkuDateCountEditorDialog(productEntity,String.valueOf(buttonView.getTag()));
                        return;
                    }
                }
                // Plain mode toggles the key, re-syncs the box from the list and updates this
                // row's corner marker.
                if (mSelectedProductSkuAndStatusList.contains(sku_and_status))
                {
                    mSelectedProductSkuAndStatusList.remove(sku_and_status);
                } else
                {
                    mSelectedProductSkuAndStatusList.add(sku_and_status);
                }
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(mSelectedProductSkuAndStatusList.contains(sku_and_status));
                buttonView.setOnCheckedChangeListener(this);
                refreshRightCornerVisibility(ivCorner, productEntity);
            }
        };

        // Each box follows the same pattern. The listener is removed before setChecked because a
        // recycled row still carries the listener bound to its previous product, and setChecked
        // would fire it and toggle that product's key.
        final CheckBox cbNormal = holder.getCheckBox(R.id.cbNormal);//销售
        // The label is the display name looked up by the box's tag.
        cbNormal.setText(getStockStatusDisplayName(String.valueOf(cbNormal.getTag())));
        String normal_sku_and_status = productEntity.getSKU() + cbNormal.getTag();
        cbNormal.setOnCheckedChangeListener(null);
        cbNormal.setChecked(mSelectedProductSkuAndStatusList.contains(normal_sku_and_status));
        cbNormal.setOnCheckedChangeListener(onStockStatusItemCheckedChanged);

        final CheckBox cbExpiring = holder.getCheckBox(R.id.cbExpiring);//临期
        cbExpiring.setText(getStockStatusDisplayName(String.valueOf(cbExpiring.getTag())));
        String expiring_sku_and_status = productEntity.getSKU() + cbExpiring.getTag();
        cbExpiring.setOnCheckedChangeListener(null);
        cbExpiring.setChecked(mSelectedProductSkuAndStatusList.contains(expiring_sku_and_status));
        cbExpiring.setOnCheckedChangeListener(onStockStatusItemCheckedChanged);

        final CheckBox cbBroken = holder.getCheckBox(R.id.cbBroken);//坏损
        cbBroken.setText(getStockStatusDisplayName(String.valueOf(cbBroken.getTag())));
        String broken_sku_and_status = productEntity.getSKU() + cbBroken.getTag();
        cbBroken.setOnCheckedChangeListener(null);
        cbBroken.setChecked(mSelectedProductSkuAndStatusList.contains(broken_sku_and_status));
        cbBroken.setOnCheckedChangeListener(onStockStatusItemCheckedChanged);

        final CheckBox cbOverdue = holder.getCheckBox(R.id.cbOverdue);//过期
        cbOverdue.setText(getStockStatusDisplayName(String.valueOf(cbOverdue.getTag())));
        String overdue_sku_and_status = productEntity.getSKU() + cbOverdue.getTag();
        cbOverdue.setOnCheckedChangeListener(null);
        cbOverdue.setChecked(mSelectedProductSkuAndStatusList.contains(overdue_sku_and_status));
        cbOverdue.setOnCheckedChangeListener(onStockStatusItemCheckedChanged);

        // Runs after the default labels are set, and receives the normal, broken and expiring
        // boxes; the overdue box is not passed.
        CM48_StockAgeTagEntity.setText(productEntity.getSKU(),cbNormal,cbBroken,cbExpiring);

        // In edit-now mode a row tap opens the editor with status key "01". If both dialogs are
        // enabled, the second setOnClickListener replaces the first, so the report dialog opens.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow() ) {
            if (TakeStockCountEditorDialog.isEnableStart(mContext)) {
                holder.convertView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View v) {
                        convertView_initOtherView_showTakeStockCountEditorDialog(productEntity, "01");
                    }
                });
            }
            if(ReportSkuDateCountEditorDialog.isEnableStart(mContext))
            {
                holder.convertView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View v) {
                        convertView_initOtherView_showReportSkuDateCountEditorDialog(productEntity,"01");
                    }
                });
            }
        }
        else
        {
            // Otherwise a row tap acts like tapping cbNormal, so it goes through the toggle
            // listener above.
            holder.convertView.setOnClickListener(v -> cbNormal.performClick());
        }

        // Sets the corner marker on every bind, since a recycled row keeps the previous product's
        // visibility.
        refreshRightCornerVisibility(ivCorner, productEntity);
    }

    /**
     * Opens a take-stock count dialog seeded with the SKU's saved model list, which is null if the
     * map has no entry for the SKU. This dialog is not kept in a field.
     */
    private void convertView_initOtherView_showTakeStockCountEditorDialog(ProductSKUStockEntity productEntity, String stockStatusKey )
    {
        TakeStockCountEditorDialog takeStockCountEditorDialog = new TakeStockCountEditorDialog(mContext
                , productEntity.getSKU()
                , stockStatusKey
                , getSelectedSkuAndStockStatusModelListMap().get(productEntity.getSKU())
                , new TakeStockCountEditorDialog.OnEditListener() {
            @Override
            public void onDelete() {
                // Delete clears every status key of this SKU from the string list and drops its
                // map entry, so the row shows nothing selected after the refresh.
                for(String key: StockStatusEnum.getKeys())
                {
                    mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + key);
                }
                getSelectedSkuAndStockStatusModelListMap().remove(productEntity.getSKU());
                SelectProductAdapter_MPU_StockStatusMultSelect.this.refresh();
            }
            @Override
            public void onOK(ArrayList<TakeStockStockStatusModel> selectedSkuAndStockStatusModelList) {
                // OK replaces rather than merges: all of this SKU's keys are removed, then one key
                // is added per returned model. For SKU "A1" holding "A101" and "A103", an OK with
                // a single model keyed "02" leaves only "A102".
                getSelectedSkuAndStockStatusModelListMap().put(productEntity.getSKU(),selectedSkuAndStockStatusModelList);
                for(String key: StockStatusEnum.getKeys())
                {
                    mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + key);
                }
                for (TakeStockStockStatusModel model : selectedSkuAndStockStatusModelList)
                {
                    String sku_and_status = productEntity.getSKU() + model.getStockStatusKey();
                    mSelectedProductSkuAndStatusList.add(sku_and_status);
                }
                SelectProductAdapter_MPU_StockStatusMultSelect.this.refresh();
            }
        });
        MessageUtils.showDialogSafely(takeStockCountEditorDialog);
    }

    /**
     * Same flow as the take-stock dialog, except the dialog is stored in
     * mReportSkuDateCountEditorDialog, replacing any earlier one, so photo results can reach it.
     */
    private void convertView_initOtherView_showReportSkuDateCountEditorDialog(ProductSKUStockEntity productEntity, String stockStatusKey)
    {
        mReportSkuDateCountEditorDialog = new ReportSkuDateCountEditorDialog(mContext
                , productEntity.getSKU()
                , stockStatusKey
                , getSelectedSkuAndStockStatusModelListMap().get(productEntity.getSKU())
                , new ReportSkuDateCountEditorDialog.OnEditListener(){
            @Override
            public void onDelete() {
                for(String key: StockStatusEnum.getKeys())
                {
                    mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + key);
                }
                getSelectedSkuAndStockStatusModelListMap().remove(productEntity.getSKU());
                SelectProductAdapter_MPU_StockStatusMultSelect.this.refresh();
            }

            @Override
            public void onOK(ArrayList<TakeStockStockStatusModel> selectedSkuAndStockStatusModelList) {
                // Same replace-then-add rewrite as the take-stock OK handler, leaving the string
                // list and the map consistent for this SKU.
                getSelectedSkuAndStockStatusModelListMap().put(productEntity.getSKU(),selectedSkuAndStockStatusModelList);
                for(String key: StockStatusEnum.getKeys())
                {
                    mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + key);
                }
                for (TakeStockStockStatusModel model : selectedSkuAndStockStatusModelList)
                {
                    String sku_and_status = productEntity.getSKU() + model.getStockStatusKey();
                    mSelectedProductSkuAndStatusList.add(sku_and_status);
                }
                SelectProductAdapter_MPU_StockStatusMultSelect.this.refresh();
            }
        });
        MessageUtils.showDialogSafely(mReportSkuDateCountEditorDialog);
    }

    @NonNull
    @Override
    public HashMap<String,ArrayList<TakeStockStockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        // Raw cast of the base class's map; a map of any other type would throw ClassCastException
        // here.
        return (HashMap) super.getSelectedSkuAndStockStatusModelListMap();
    }

    protected void refreshRightCornerVisibility(ImageView imageView,ProductSKUStockEntity productEntity)
    {
        // Scans the status keys "01" through "04" for this SKU and stops at the first hit; for SKU
        // "X9" it checks "X901" to "X904".
        boolean hasSelect = false;
        for (int i = 1; i <= 4; i++)
        {
            String sku_and_status = productEntity.getSKU() + "0" + i;
            if(mSelectedProductSkuAndStatusList.contains(sku_and_status))
            {
                hasSelect = true;
                break;
            }
        }
        if(hasSelect)
        {
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the image's space, so the row layout does not shift
            // when the selection changes.
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Overridable hook for the box labels; by default it delegates to StockStatusEnum.
     */
    protected CharSequence getStockStatusDisplayName(String stockStatusKey) {
        return StockStatusEnum.getStockStatusDisplayName(stockStatusKey);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results only while the report dialog is enabled and one has been opened; the
        // photo handling lives in that dialog's adapter.
        if (ReportSkuDateCountEditorDialog.isEnableStart(mContext) && mReportSkuDateCountEditorDialog != null) {
            mReportSkuDateCountEditorDialog.getAdapter().convertView_1_PhotoList_onTakePhotoClick_onActivityResult(requestCode, resultCode, data);
        }
    }
}
