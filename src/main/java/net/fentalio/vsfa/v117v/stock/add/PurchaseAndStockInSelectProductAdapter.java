/*
 * List adapter for the purchase stock-in product picker. In multi-unit mode, each row shows three
 * price lines (cost, default purchase and last purchase) built from per-unit ProductPriceInfo in
 * the price Bundle, or hides the price panel. When immediate editing is on, tapping a row opens
 * PurchaseAndStockInAddEditorDialog for its SKU. The dialog's callbacks update both the
 * SKU-to-use-type model map and mSelectedProductSkuAndStatusList, then refresh the list.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_Base;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_Normal;

class PurchaseAndStockInSelectProductAdapter extends SelectProductAdapter_MPU_Normal
{
    public PurchaseAndStockInSelectProductAdapter(SelectProductActivity_MPU_Base context, List<ProductSKUStockEntity> products)
    {
        super(context, products);
    }

    /**
     * One LayoutParams shared by every row: full width, wrap height, weight 0, so the three price
     * views stack as separate lines.
     */
    private final LinearLayout.LayoutParams newPriceLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
    @Override
    protected void convertView_initBaseProductInfoView_WhenEnableMultiProductUnitsMode(BaseAdapterEx3.ViewHolder holder, ProductSKUStockEntity item)
    {
        // The ids are reused for new roles: txvLabelPrice shows cost, tvBigUnitPrice the default
        // purchase price and tvUnitPrice the last purchase price. The panel is made vertical to
        // hold them. When prices are disabled, the whole parent panel is set to GONE instead.
        if(isEnableShowPriceInfo())
        {
            LinearLayout pricePanel = (LinearLayout)holder.getTextView(R.id.txvLabelPrice).getParent();
            pricePanel.setOrientation(LinearLayout.VERTICAL);
            holder.getView(R.id.txvLabelPrice).setLayoutParams(newPriceLayoutParams);
            holder.getView(R.id.tvBigUnitPrice).setLayoutParams(newPriceLayoutParams);
            holder.getView(R.id.tvUnitPrice).setLayoutParams(newPriceLayoutParams);
            holder.getTextView(R.id.txvLabelPrice).setGravity(Gravity.CENTER_VERTICAL);
            holder.getTextView(R.id.tvBigUnitPrice).setGravity(Gravity.CENTER_VERTICAL);
            holder.getTextView(R.id.tvUnitPrice).setGravity(Gravity.CENTER_VERTICAL);
            StringBuilder costPriceStringBuilder = new StringBuilder();
            costPriceStringBuilder.append("　　成本价: ");
            StringBuilder createPriceStringBuilder = new StringBuilder();
            createPriceStringBuilder.append("默认采购价: ");
            StringBuilder lastPriceStringBuilder = new StringBuilder();
            lastPriceStringBuilder.append("上次采购价: ");
            String defaultMoneyUnit = mContext.getString(R.string.label_Money_unit);
            // Each unit of the SKU is looked up by its product ID, and units with no entry add
            // nothing. For units box and bottle, the cost line reads the label, then the formatted
            // box cost, the money unit, "/box ", then the same for "/bottle ", ending with a
            // trailing space. If no unit has an entry, each line shows only its label.
            for (ProductUnitEntity productUnit : new ProductUnitEntity.Dao().getUnitList(item.getSKU()))
            {
                PurchaseAndStockInAddModel.ProductPriceInfo productPriceInfo = getPidAndPriceInfoMap().getParcelable(productUnit.getProductID());
                if (productPriceInfo == null) {
                    continue;
                }

                String unitName = TextUtils.valueOfNoNull(productUnit.getUnit());

                costPriceStringBuilder.append(NumberUtils.getPrice(productPriceInfo.CostPrice));
                costPriceStringBuilder.append(defaultMoneyUnit);
                costPriceStringBuilder.append("/");
                costPriceStringBuilder.append(unitName);
                costPriceStringBuilder.append(" ");

                createPriceStringBuilder.append(NumberUtils.getPrice(productPriceInfo.PurchasePrice));
                createPriceStringBuilder.append(defaultMoneyUnit);
                createPriceStringBuilder.append("/");
                createPriceStringBuilder.append(unitName);
                createPriceStringBuilder.append(" ");

                lastPriceStringBuilder.append(NumberUtils.getPrice(productPriceInfo.LastPurchasePrice));
                lastPriceStringBuilder.append(defaultMoneyUnit);
                lastPriceStringBuilder.append("/");
                lastPriceStringBuilder.append(unitName);
                lastPriceStringBuilder.append(" ");
            }
            holder.getTextView(R.id.txvLabelPrice).setText(costPriceStringBuilder);
            holder.getTextView(R.id.tvBigUnitPrice).setText(createPriceStringBuilder);
            holder.getTextView(R.id.tvUnitPrice).setText(lastPriceStringBuilder);
        }
        else
        {
            ((View)holder.getView(R.id.txvLabelPrice).getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void convertView_initOtherView(@NonNull final BaseAdapterEx3.ViewHolder holder, @NonNull final ProductSKUStockEntity item)
    {
        // Calls the base setup first; the click listener below is set after it.
        super.convertView_initOtherView(holder, item);
        // Only when both conditions hold does this method set a row click listener.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow() && PurchaseAndStockInAddEditorDialog.isEnableStart(mContext))
        {
            holder.convertView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
            {
                @Override
                public void onClickEx(View v)
                {
                    convertView_initOtherView_showPriceCountLotEditorDialog(item);
                }
            });
        }
    }

    /**
     * Passes the SKU's current models, which are null if the SKU has none yet, along with the
     * price flag and the price Bundle, so the dialog edits the same data the row shows.
     */
    private void convertView_initOtherView_showPriceCountLotEditorDialog(@NonNull final ProductSKUStockEntity productEntity)
    {
        MessageUtils.showDialogSafely(
                new PurchaseAndStockInAddEditorDialog(mContext, productEntity.getSKU(), getSelectedSkuAndUseTypeModelListMap().get(productEntity.getSKU()), isEnableShowPriceInfo(), getPidAndPriceInfoMap(), new PurchaseAndStockInAddEditorDialog.OnEditListener()
                {
                    @Override
                    public void onDelete()
                    {
                        //删除
                        for (String statusKey : StockStatusEnum.getKeys())
                        {
                            // Selection marks are the SKU concatenated with a stock-status key,
                            // for example SKU "A1" with status "01" gives "A101". Removing every
                            // status combination clears the row no matter which status marked it.
                            mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + statusKey);
                        }
                        getSelectedSkuAndUseTypeModelListMap().remove(productEntity.getSKU());
                        refresh();
                    }

                    @Override
                    public void onOK(ArrayList<PurchaseAndStockInAddUseTypeModel> purchaseAndStockInAddUseTypeModels)
                    {
                        // The models are stored first. All status marks for the SKU are then
                        // cleared and exactly one is added, using the product's own stock status
                        // key, so the SKU appears once in the selection list.
                        getSelectedSkuAndUseTypeModelListMap().put(productEntity.getSKU(),purchaseAndStockInAddUseTypeModels);
                        for (String statusKey : StockStatusEnum.getKeys())
                        {
                            mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + statusKey);
                        }
                        String skuAndStatusKey = productEntity.getSKU() + productEntity.getStockStatusKey();
                        mSelectedProductSkuAndStatusList.add(skuAndStatusKey);
                        refresh();
                    }
                }
        ));
    }

    @NonNull
    public Bundle getPidAndPriceInfoMap()
    {
        // Lazily creates an empty Bundle so callers never get null. Lookups in an empty Bundle
        // return null, so every unit is skipped.
        if(mPidAndPriceInfoMap == null){
            mPidAndPriceInfoMap = new Bundle();
        }
        return mPidAndPriceInfoMap;
    }

    public void setPidAndPriceInfoMap(Bundle pidAndPriceInfoMap)
    {
        // Null is allowed here; the next getter call replaces it with an empty Bundle.
        mPidAndPriceInfoMap = pidAndPriceInfoMap;
    }

    private Bundle mPidAndPriceInfoMap;

    @NonNull
    public HashMap<String,ArrayList<PurchaseAndStockInAddUseTypeModel>> getSelectedSkuAndUseTypeModelListMap()
    {
        // Unchecked cast of the base class's map. It relies on the base storing a HashMap, and the
        // list element types are not checked at runtime.
        return (HashMap<String,ArrayList<PurchaseAndStockInAddUseTypeModel>>)super.getSelectedSkuAndStockStatusModelListMap();
    }

    public boolean isEnableShowPriceInfo()
    {
        return mIsEnableShowPriceInfo;
    }

    public void setEnableShowPriceInfo(boolean enableShowPriceInfo)
    {
        mIsEnableShowPriceInfo = enableShowPriceInfo;
    }

    /**
     * Defaults to false. The activity sets it from its intent when it builds the adapter.
     */
    private boolean mIsEnableShowPriceInfo;
}
