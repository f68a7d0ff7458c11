/*
 * Swaps in a product-selection adapter that opens ReportSkuDateAndPriceEditorDialog when a row is
 * clicked. This happens only when the select-and-edit-now setting is on and that dialog's
 * isEnableStart accepts the context. The adapter seeds its SKU-to-model-list map from the
 * activity's launching intent. The dialog's OK and delete callbacks rewrite both that map and the
 * SKU-plus-status selection list. onSave_getIntent writes the map into the result intent under the
 * same two conditions. Activity results are passed on to the most recently opened dialog so it can
 * finish its photo capture.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_Base;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_Normal;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_Base;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_Normal;

public class ReportSkuDateAndPriceSelectProductActivity extends SelectProductActivity_MPU_Normal {
    @Override
    protected SelectProductAdapter_MPU_Base initData_getAdapter() {
        // mProductEntities is handed to the adapter as the row source, so the replacement adapter
        // shows the same products as the base activity.
        return new InnerAdaper(this, mProductEntities);
    }
//----------------------------------------------------------------------------------------------------------------------

    @Override
    protected Intent onSave_getIntent() {
        Intent intent = super.onSave_getIntent();
        // When either check fails, the intent from the base class is returned untouched and no
        // per-SKU model map is attached.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow()//如果是"选择SKU-同时编辑-多个"模式
                && ReportSkuDateAndPriceEditorDialog.isEnableStart(ReportSkuDateAndPriceSelectProductActivity.this))
        {
            // The map goes into the intent through the dialog's helper, which applies its own
            // checks, so an empty or unexpected map may simply not be attached.
            ReportSkuDateAndPriceEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, mAdapter.getSelectedSkuAndStockStatusModelListMap());
        }
        return intent;
    }
//----------------------------------------------------------------------------------------------------------------------

    public static class InnerAdaper extends SelectProductAdapter_MPU_Normal
    {
        /**
         * This field holds the last dialog opened from a row click and stays null until the first
         * click. onActivityResult uses it to route photo results.
         */
        private ReportSkuDateAndPriceEditorDialog mReportSkuDateAndPriceEditorDialog;

        public InnerAdaper(SelectProductActivity_MPU_Base selectProductActivity, List<ProductSKUStockEntity> productEntities) {
            super(selectProductActivity, productEntities);

            // If the check passes, the inherited map field is overwritten with whatever the
            // launching intent carries. This replaces anything the base constructor put there.
            if(ReportSkuDateAndPriceEditorDialog.isEnableStart(mContext))
            {
                //[Start]读取上次存下的批号
                mSelectedSkuAndStockStatusModelListMap = ReportSkuDateAndPriceEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(selectProductActivity.getIntent());
                //[End]读取上次存下的批号
            }
        }
//----------------------------------------------------------------------------------------------------------------------

        @Override
        public void convertView_initOtherView(@NonNull BaseAdapterEx3.ViewHolder holder, final @NonNull ProductSKUStockEntity productEntity) {
            super.convertView_initOtherView(holder, productEntity);
            // Rows get the editor click handler only in select-and-edit-now mode with the dialog
            // enabled. Otherwise the base row behaviour set by super is kept.
            if(CM01_LesseeCM.isEnableSelectProductAndEditNow()//如果是"选择SKU-同时编辑-多个"模式
                    && ReportSkuDateAndPriceEditorDialog.isEnableStart(mContext))
            {
                //设置整个View的[OnClickListener]
                holder.convertView.setOnClickListener(view -> convertView_initOtherView_showReportSkuDateAndPriceEditorDialog(productEntity));
            }
        }
//----------------------------------------------------------------------------------------------------------------------

        private void convertView_initOtherView_showReportSkuDateAndPriceEditorDialog(ProductSKUStockEntity productEntity){
            // The dialog is saved into the field in the same expression so later activity results
            // reach it. It opens with stock status key "01" and with the launching intent's
            // "CollectMode" extra, which falls back to 0 when absent.
            MessageUtils.showDialogSafely(mReportSkuDateAndPriceEditorDialog = new ReportSkuDateAndPriceEditorDialog(
                    mContext,
                    productEntity.getSKU(),
                    "01",//默认的库存类型一般是合格
                    ((Activity)getContext()).getIntent().getIntExtra("CollectMode", 0),
                    getSelectedSkuAndStockStatusModelListMap(),
                    new ReportSkuDateAndPriceEditorDialog.OnEditListener()
                    {
                        @Override
                        public void onDelete() {
                            //删除所有已选择的STOCK
                            for (String stockStatusKey : StockStatusEnum.getKeys()){
                                // Selection entries are the SKU concatenated with a stock status
                                // key, for example SKU "A100" and key "01" give "A10001". Every
                                // known key is removed so that no status for this SKU stays
                                // selected.
                                mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + stockStatusKey);
                            }
                            // The SKU's saved model list is dropped as well, so the map and the
                            // selection list agree once the product is deleted.
                            getSelectedSkuAndStockStatusModelListMap().remove(productEntity.getSKU());

                            refresh();
                        }

                        @Override
                        public void onOK(ArrayList<ReportSkuDateAndPriceModel> selectedStockStatusModelList)
                        {
                            //更新选择的批号
                            getSelectedSkuAndStockStatusModelListMap().put(productEntity.getSKU(),selectedStockStatusModelList);

                            //先删除所有已选择的STOCK
                            for (String stockStatusKey : StockStatusEnum.getKeys()){
                                // Clearing first ensures that a status the user removed in the
                                // dialog does not linger in the selection list.
                                mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + stockStatusKey);
                            }
                            //再把存在的STOCK加上
                            for (ReportSkuDateAndPriceModel stockStatusModel : selectedStockStatusModelList){
                                // Each returned model re-adds its SKU-plus-status entry. Two
                                // models, one with "01" and one with "02", on SKU "A100" leave
                                // "A10001" and "A10002".
                                mSelectedProductSkuAndStatusList.add(productEntity.getSKU() + stockStatusModel.getStockStatusKey());
                            }

                            refresh();
                        }
                    }
            ));
        }
//----------------------------------------------------------------------------------------------------------------------

        @Override
        @NonNull
        public HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> getSelectedSkuAndStockStatusModelListMap(){
            // This is a raw, unchecked cast that presents the base class's map as lists of
            // ReportSkuDateAndPriceModel. Nothing verifies the element types.
            return (HashMap)super.getSelectedSkuAndStockStatusModelListMap();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if(ReportSkuDateAndPriceEditorDialog.isEnableStart(mContext))
            {
                //[Start]传递给对话框正确处理拍照
                if(mReportSkuDateAndPriceEditorDialog != null){
                    // Only the most recently created dialog receives the result, through its
                    // adapter's photo handler.
                    mReportSkuDateAndPriceEditorDialog.getAdapter().onTakePhotoClick_onActivityResult(requestCode, resultCode, data);
                }
                //[End]传递给对话框正确处理拍照
            }
        }
    }
//----------------------------------------------------------------------------------------------------------------------
}
