/*
 * Product picker for the manufacture date report. It reuses the normal multi-unit selection screen
 * but swaps in its own adapter. When the dialog feature is enabled, the adapter starts from a
 * SKU-to-model map read from the launching intent and opens a ReportSkuDateCountEditorDialog on
 * row tap. It writes the dialog's result back into both that map and the selected SKU-plus-status
 * list. Camera results delivered to the screen are forwarded to the most recently opened dialog's
 * photo list.
 */
package net.fentalio.vsfa.v133v.report_sku;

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
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockStockStatusModel;

public class ReportSkuDateSelectProductActivity extends SelectProductActivity_MPU_Normal {

    @Override
    protected SelectProductAdapter_MPU_Base initData_getAdapter() {
        return new InnerAdaper(this, mProductEntities);
    }

    public static class InnerAdaper extends SelectProductAdapter_MPU_Normal {
        /**
         * This holds the last dialog opened, kept so onActivityResult can route photo results to
         * it.
         */
        private ReportSkuDateCountEditorDialog mReportSkuDateCountEditorDialog;

        public InnerAdaper(SelectProductActivity_MPU_Base factory, List<ProductSKUStockEntity> entities) {
            super(factory, entities);
            // When the dialog is enabled, the model map carried by the launching intent replaces
            // the one the base adapter set up.
            if (ReportSkuDateCountEditorDialog.isEnableStart(mContext)) {
                mSelectedSkuAndStockStatusModelListMap = ReportSkuDateCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(factory.getIntent());
            }
        }

        @Override
        public void convertView_initOtherView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull ProductSKUStockEntity productEntity) {
            super.convertView_initOtherView(holder, productEntity);
            // Row taps open the editor only when both the lessee setting and the dialog switch
            // allow it; otherwise any listener set by the base class is left in place.
            if (CM01_LesseeCM.isEnableSelectProductAndEditNow() && ReportSkuDateCountEditorDialog.isEnableStart(mContext)) {
                holder.convertView.setOnClickListener(view -> convertView_initOtherView_showReportSkuDateCountEditorDialog(productEntity));
            }
        }

        private void convertView_initOtherView_showReportSkuDateCountEditorDialog(final ProductSKUStockEntity productEntity) {
            // The dialog receives the SKU, a fixed "01" argument and the SKU's current model list,
            // which is null for a SKU that has not been edited yet.
            MessageUtils.showDialogSafely(mReportSkuDateCountEditorDialog = new ReportSkuDateCountEditorDialog(mContext,
                    productEntity.getSKU(),
                    "01",
                    getSelectedSkuAndStockStatusModelListMap().get(productEntity.getSKU()),
                    new ReportSkuDateCountEditorDialog.OnEditListener() {
                        @Override
                        public void onDelete() {
                            // Status keys are appended directly to the SKU, so removing the SKU
                            // plus every known status key clears this SKU's selection entries.
                            for (String statusEnum : StockStatusEnum.getKeys()) {
                                mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + statusEnum);
                            }
                            getSelectedSkuAndStockStatusModelListMap().remove(productEntity.getSKU());
                            refresh();
                        }

                        @Override
                        public void onOK(ArrayList<TakeStockStockStatusModel> stockStatusModelList) {
                            // OK replaces rather than merges. The old SKU-plus-status entries are
                            // removed and one entry is added per returned model; for example,
                            // models with keys A and B for SKU S add SA and SB.
                            getSelectedSkuAndStockStatusModelListMap().put(productEntity.getSKU(), stockStatusModelList);
                            for (String statusEnum : StockStatusEnum.getKeys()) {
                                mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + statusEnum);
                            }

                            for (TakeStockStockStatusModel model : stockStatusModelList) {
                                String skuAndStatus = productEntity.getSKU() + model.getStockStatusKey();
                                mSelectedProductSkuAndStatusList.add(skuAndStatus);
                            }
                            refresh();
                        }
                    }));
        }

        @Override
        @NonNull
        public HashMap<String, ArrayList<TakeStockStockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
            // This narrows the inherited map's type so the dialog callbacks can store ArrayList
            // values; the raw cast is unchecked.
            return (HashMap) super.getSelectedSkuAndStockStatusModelListMap();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwarding happens only when the dialog feature is enabled and a dialog has been
            // opened at least once.
            if (ReportSkuDateCountEditorDialog.isEnableStart(mContext) && mReportSkuDateCountEditorDialog != null) {
                mReportSkuDateCountEditorDialog.getAdapter().convertView_1_PhotoList_onTakePhotoClick_onActivityResult(requestCode, resultCode, data);
            }
        }

    }
}
