/*
 * Lists products for choosing stock from the vehicle, reusing the warehouse-stock adapter for rows
 * and filtering but reading counts and prices through the InterfaceGetVehicleStock singleton.
 * Selection state lives in two structures. mSelectedProductSkuAndStatusList holds SKU-plus-status
 * keys, and a SKU-keyed map of stock-status models holds the chosen counts; that map is loaded
 * from the activity intent at construction. When the lessee setting allows editing on selection,
 * tapping a row opens a price/count editor dialog. Its listener keeps prices read-only, shows
 * vehicle stock, and writes the result back into both structures before refreshing the list.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetVehicleStock;

class SelectProductAdapter_MPU_VehicleStockOnlineCached extends SelectProductAdapter_MPU_WarehouseStock {
    public SelectProductAdapter_MPU_VehicleStockOnlineCached(SelectProductActivity_MPU_Base selectProductActivity,
                                                             List<ProductSKUStockEntity> dataSet) {
        super(selectProductActivity, dataSet);
        // Overwrites the field after the parent constructor has run, so selections carried in the
        // launching intent are the ones edited here. getSelectedSkuAndStockStatusModelListMap
        // casts this map to a HashMap of ArrayLists.
        mSelectedSkuAndStockStatusModelListMap
                = SelectProductAdapter_MPU_PriceCountEditorDialog
                .SelectedSkuAndStockStatusModelListMap_readFromIntent(selectProductActivity.getIntent());
    }

    @Override
    public void convertView_initOtherView(@NonNull final BaseAdapterEx3.ViewHolder holder, @NonNull final ProductSKUStockEntity item) {
        super.convertView_initOtherView(holder, item);
        // The click handler is attached only when the lessee setting enables edit-on-select;
        // otherwise this method adds no click handler to the row.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow())
        {
            holder.convertView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    convertView_initOtherView_showPriceCountEditorDialog(item);
                }
            });
        }
    }

    private void convertView_initOtherView_showPriceCountEditorDialog(@NonNull final ProductSKUStockEntity skuStockItem) {
        // The SKU's list may hold models for several stock statuses of the same SKU. The loop
        // picks the first whose status key matches this row, so each status row of one SKU edits
        // its own model.
        final ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel> userSelectedStockStatusModels = getSelectedSkuAndStockStatusModelListMap().get(skuStockItem.getSKU());
        SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel userSelectedStockStatusModel = null;
        if(userSelectedStockStatusModels != null){
            for(SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel item : userSelectedStockStatusModels){
                if(item.getStockStatusKey().equals(skuStockItem.getStockStatusKey())){
                    userSelectedStockStatusModel = item;
                    break;
                }
            }
        }
        // The dialog gets a new one-element list with the matching model, or null when this status
        // is not yet chosen. The list fetched above stays captured by the listener, so onOK and
        // onDelete change the list that was in the map when the dialog opened.
        SelectProductAdapter_MPU_PriceCountEditorDialog editDialog = new SelectProductAdapter_MPU_PriceCountEditorDialog(mContext, skuStockItem.getSKU(), skuStockItem.getStockStatusKey(),
                userSelectedStockStatusModel == null ? null
                        :new ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>(Collections.singleton(userSelectedStockStatusModel)),
                new SelectProductAdapter_MPU_PriceCountEditorDialog.OnEditListener(){
                    // No status or use-type choices are offered and total count is never limited.
                    // Price is neither editable nor shown, there is no remark, and the max and min
                    // prices are 0; only the stock line is displayed.
                    @Override
                    public List<KeyValueEntity> getCouldSelectedStatusList() {
                        return null;
                    }

                    @Override
                    @Nullable
                    public List<KeyValueEntity> getCouldSelectedUseTypeList() {
                        return null;
                    }

                    @Override
                    public boolean isHadEnoughTotalCount(List<ProductUnitEntity> productUnitEntities, String stockStatus, HashMap<String, BigDecimal> totalCountListOfSelectedProduct) {
                        return true;
                    }

                    @Override
                    public boolean isEnableEditPrice(String skuAndStockStatus) {
                        return false;
                    }

                    @Override
                    public boolean isEnableShowPriceInfo(String skuAndStockStatus) {
                        return false;
                    }

                    @Override
                    public boolean isEnableShowSkuStatusInfo(String skuAndStockStatus, List<ProductUnitEntity> productUnitEntities, String stockStatus) {
                        return true;
                    }

                    @Override
                    public boolean isEnableShowRemark() {
                        return false;
                    }

                    @Override
                    public double getFinalMaxPrice(ProductUnitEntity productUnitEntity, String stockStatus) {
                        return 0;
                    }

                    @Override
                    public double getFinalMinPrice(ProductUnitEntity productUnitEntity, String stockStatus) {
                        return 0;
                    }

                    @Override
                    public String getFinalPrice(ProductUnitEntity productUnitEntity, String stockStatus) {
                        // The cached standard price is looked up with SKU and stock status joined
                        // into one key, plus the product ID. A blank result falls back to the
                        // product table's standard price, and either value goes through
                        // NumberUtils.getPrice.
                        String price = InterfaceGetVehicleStock.getInstance().getStandardPrice(productUnitEntity.getSKU() + stockStatus, productUnitEntity.getProductID());
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(price)){
                            return NumberUtils.getPrice(ProductEntity.ProductEntityDao.getStandardPrice(productUnitEntity.getProductID()));
                        }
                        return NumberUtils.getPrice(price);
                    }

                    @Override
                    public CharSequence getSkuPriceInfo(String skuAndStockStatus, List<ProductUnitEntity> productUnitEntities) {
                        return null;
                    }

                    @Override
                    public CharSequence getSkuStatusInfo(String skuAndStockStatus, List<ProductUnitEntity> productUnitEntities, String stockStatus) {
                        // Builds the vehicle stock line for the units the dialog passes in: the
                        // prefix, then for each unit its count, its unit name via valueOfNoNull
                        // and the lessee's unit separator.
                        StringBuilder stock = new StringBuilder();
                        stock.append("车存：");
                        for(ProductUnitEntity productUnit : productUnitEntities) {
                            stock.append(InterfaceGetVehicleStock.getInstance().getVehicleCount(productUnit.getSKU(), stockStatus, productUnit.getProductID()));
                            stock.append(TextUtils.valueOfNoNull(productUnit.getUnit()));
                            stock.append(CM01_LesseeCM.getUnitSpaceChars());
                        }
                        // Cuts off the separator appended after the last unit; for example, with a
                        // two-character separator the final two characters are dropped.
                        return stock.subSequence(0, stock.length() - CM01_LesseeCM.getUnitSpaceChars().length());
                    }

                    @Override
                    public CharSequence getStockInfo(String skuAndStockStatus, List<ProductUnitEntity> productUnitEntities, String stockStatus) {
                        return null;
                    }

                    @Override
                    public void onDelete() {
                        // Unmarks the SKU-plus-status key and strips this status's models from the
                        // SKU's list, then refreshes the list.
                        mSelectedProductSkuAndStatusList.remove(skuStockItem.getSKUAndStockStatusKey());
                        onDelete_deleteUserSelectedStockStatusModels();
                        refresh();
                    }

                    private void onDelete_deleteUserSelectedStockStatusModels() {
                        // Removes every model in the captured list whose status key equals this
                        // row's; does nothing when the SKU had no list when the dialog opened.
                        if (userSelectedStockStatusModels != null && userSelectedStockStatusModels.size() > 0) {
                            Iterator<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel> it = userSelectedStockStatusModels.iterator();
                            while (it.hasNext()) {
                                if (it.next().getStockStatusKey().equals(skuStockItem.getStockStatusKey())) {
                                    it.remove();
                                }
                            }
                        }
                    }

                    @Override
                    public void onOK(ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel> selectedSkuStatusPriceCountList) {
                        // The contains check keeps the key from being added twice when an
                        // already-selected row is edited again.
                        if(!mSelectedProductSkuAndStatusList.contains(skuStockItem.getSKUAndStockStatusKey())) {
                            mSelectedProductSkuAndStatusList.add(skuStockItem.getSKUAndStockStatusKey());
                        }
                        // Old models for this status are removed before the new ones are added, so
                        // re-editing replaces them rather than duplicating them. When the SKU had
                        // no list when the dialog opened, the dialog's list is put in the map as
                        // that SKU's entry instead.
                        onDelete_deleteUserSelectedStockStatusModels();
                        if(userSelectedStockStatusModels == null){
                            getSelectedSkuAndStockStatusModelListMap().put(skuStockItem.getSKU(), selectedSkuStatusPriceCountList);
                        }
                        else{
                            userSelectedStockStatusModels.addAll(selectedSkuStatusPriceCountList);
                        }
                        refresh();
                    }
                });
        MessageUtils.showDialogSafely(editDialog);
    }

    @Override
    protected CharSequence convertView_initStockCountTypeItem_getStockCount(String SKU, String stockStatus) {
        // Row version of the vehicle stock text. Units come from the unit table for the SKU rather
        // than from the dialog, and the trailing separator is left in place.
        StringBuilder stock = new StringBuilder();
        stock.append("车存：");
        List<ProductUnitEntity> productUnits = new ProductUnitEntity.Dao().getUnitList(SKU);
        for(ProductUnitEntity productUnit : productUnits) {
            stock.append(InterfaceGetVehicleStock.getInstance().getVehicleCount(SKU, stockStatus, productUnit.getProductID()));
            stock.append(TextUtils.valueOfNoNull(productUnit.getUnit()));
            stock.append(CM01_LesseeCM.getUnitSpaceChars());
        }
        return stock;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.add_select_product_item_stock_count_online;
    }

    @NonNull
    @Override
    public HashMap<String, ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        // Narrows the parent's return type with an unchecked cast so the dialog code can get and
        // put ArrayList values. It depends on the map assigned in the constructor having that
        // type.
        return (HashMap<String, ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>>) super.getSelectedSkuAndStockStatusModelListMap();
    }

    @Override
    protected boolean performFiltering_IsNeedIgnore_IsHadStock(ProductSKUStockEntity productSKUStockEntity) {
        // Returns true as soon as any unit of the SKU has a vehicle count above zero for the
        // item's stock status. Returns false when every count is zero or below, or when the SKU
        // has no units.
        String SKU = productSKUStockEntity.getSKU();
        List<ProductUnitEntity> productUnits = new ProductUnitEntity.Dao().getUnitList(SKU);
        for(ProductUnitEntity productUnit : productUnits) {
            if (InterfaceGetVehicleStock.getInstance().getVehicleCount(SKU, productSKUStockEntity.getStockStatus(), productUnit.getProductID()) > 0
            ) {
                return true;
            }
        }
        return false;
    }
}
