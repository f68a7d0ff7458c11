/*
 * Binds a selectable product list in which every row shows an SKU and the user's picks are kept in
 * one shared list of keys made of the SKU joined with a stock status code. The item type given to
 * the constructor fixes both the row layout, via getItemLayoutResId, and the binding method that
 * getView calls. Every binder first fills the name and unit prices, then resets the row's checkbox
 * from the shared list and reattaches listeners that toggle the key. Stock-count rows add per-unit
 * counts fetched from one of two stock sources. Multi-select rows offer several status checkboxes
 * for one SKU and show a corner mark while any of them is picked. Filtering keeps rows whose SKU
 * or name matches the keyword and puts picked rows first.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

class AddSelectProductAdapter_MPU extends BaseAdapterEx2<ProductSKUStockEntity> {
    /**
     * One of the TYPE_ constants. An unknown value still gets the normal layout from
     * getItemLayoutResId, but getView's switch has no default, so such rows are returned without
     * being bound.
     */
    private int mItemType;
    /**
     * Each entry is SKU plus status, e.g. "A100" + "02" gives "A10002". Java turns a null status
     * into "null", e.g. "A100null". The rows' listeners add a key only when it is absent and
     * remove it when present, so a key appears at most once unless the caller's list already holds
     * duplicates.
     */
    private ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    private boolean isShowPromotion;
    AddSelectProductAdapter_MPU(Context context, List<ProductSKUStockEntity> data, int mItemType, boolean isShowPromotion) {
        // getItemLayoutResId must be static because it runs inside the super call, before any
        // field of this object is set.
        super(context, getItemLayoutResId(mItemType), data);
        this.mItemType = mItemType;
        this.isShowPromotion = isShowPromotion;
    }
    /**
     * Returns the field itself, so later row clicks keep changing the list the caller holds.
     */
    ArrayList<String> getSelectedProductSkuAndStatusList(){return mSelectedProductSkuAndStatusList;}
    /**
     * The given list becomes the one every row reads and mutates. Rows bound before this call
     * still show the old state until they are bound again.
     */
    void setSelectedProductSkuAndStatusList(ArrayList<String> selectedProductSkuList) {mSelectedProductSkuAndStatusList = selectedProductSkuList; }
    @Override
    public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull ProductSKUStockEntity item) {
        // TYPE_STOCK_COUNT and TYPE_STOCK_COUNT_ONLINE share one binder, which checks mItemType
        // again to pick its count source.
        switch (mItemType) {
            case TYPE_NORMAL:
                convertNormalTypeItem(convertView, item);
                break;
            case TYPE_STOCK_COUNT:
            case TYPE_STOCK_COUNT_ONLINE:
                convertStockCountTypeItem(convertView, item);
                break;
            case TYPE_STOCK_STATUS_RADIO:
                convertStockStatusRadioTypeItem(convertView, item);
                break;
            case TYPE_STOCK_STATUS_MULTI_SELECT:
                convertStockStatusMultiSelectTypeItem(convertView, item);
                break;
        }
        return convertView;
    }

    @Override
    protected List<ProductSKUStockEntity> performFiltering(List<ProductSKUStockEntity> data, CharSequence keyWordSequence, Object... params) {
        // A null keyword is turned into a non-null string, so the DAO lookup and the pinyin match
        // never get null.
        String keyWord = TextUtils.valueOfNoNull(keyWordSequence);
        List<ProductSKUStockEntity> filterList = new LinkedList<>();
        // Queried once per filter pass and not once per entity.
        List<String> matchSKUList = ProductSKUEntity.Dao.getMatchedSKUList(keyWord);
        for (ProductSKUStockEntity entity : data) {
            if (matchSKUList.contains(entity.getSKU())
                    || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(entity.getSKUName()), keyWord, 7)) {
                // Picked rows go to the head. Inserting at index 0 reverses their order: data
                // A(picked), B, C(picked) becomes [A], then [A,B], then [C,A,B]. LinkedList keeps
                // head inserts cheap.
                if (mSelectedProductSkuAndStatusList.contains(entity.getSKU()+entity.getStockStatus())) {
                    filterList.add(0, entity);
                } else {
                    filterList.add(entity);
                }
            }
        }
        return filterList;
    }
    ///////////////////////////////////////////////////////////////////// Project layout -> convert
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_STOCK_COUNT = 2;
    private static final int TYPE_STOCK_COUNT_ONLINE = 5;
    private static final int TYPE_STOCK_STATUS_RADIO = 3;
    private static final int TYPE_STOCK_STATUS_MULTI_SELECT = 4;
    private static int getItemLayoutResId(int mItemType) {
        int resId;
        switch (mItemType) {
            case TYPE_NORMAL:
                resId = R.layout.add_select_product_item_normal;
                break;
            case TYPE_STOCK_COUNT:
                resId = R.layout.add_select_product_item_stock_count;
                break;
            case TYPE_STOCK_STATUS_RADIO:
                resId = R.layout.add_select_product_item_stock_status_radio;
                break;
            case TYPE_STOCK_STATUS_MULTI_SELECT:
                resId = R.layout.add_select_product_item_stock_status_multi_select;
                break;
            case TYPE_STOCK_COUNT_ONLINE:
                resId = R.layout.add_select_product_item_stock_count_online;
                break;
            // Any unknown type falls back to the normal row layout.
            default:
                resId = R.layout.add_select_product_item_normal;
                break;
        }
        return resId;
    }
    private void convertBaseProductInfo(View convertView, ProductSKUStockEntity item) {
        ((TextView)convertView.findViewById(R.id.tvProductName)).setText(item.getSKUName());
        ((TextView)convertView.findViewById(R.id.tvPromotion)).setVisibility(View.GONE);
        // A global mode flag. When it is off, the recycled view keeps whatever price text the
        // layout or an earlier bind left.
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            convertBaseProductInfoWhenEnableMultiProductUnitsMode(convertView,item);
        }
    }
    private void convertBaseProductInfoWhenEnableMultiProductUnitsMode(View convertView, ProductSKUStockEntity item) {
        ((TextView)convertView.findViewById(R.id.tvBigUnitPrice)).setVisibility(View.GONE);
        TextView tvUnitPrice = (TextView)convertView.findViewById(R.id.tvUnitPrice);
        StringBuilder builder = new StringBuilder();
        String SKU = item.getSKU();
        // One DAO query per row bind, and each unit yields one price segment.
        List<ProductUnitEntity> unitList = new ProductUnitEntity.Dao().getUnitList(SKU);
        for(ProductUnitEntity unitEntity : unitList){
            // label_PriceAndUnit gets the price with the money unit appended as its first argument
            // and the unit name, null made empty, as its second.
            builder.append(String.format(mContext.getString(R.string.label_PriceAndUnit)
                    , NumberUtils.getPrice(unitEntity.getStandardPrice()) + mContext.getString(R.string.label_Money_unit)
                    , TextUtils.valueOfNoNull(unitEntity.getUnit())));
            // An ideographic space separates the segments, and one trailing space is left after
            // the last one.
            builder.append("　");
        }
        // An empty unit list sets empty text, which also clears text left from a recycled row.
        tvUnitPrice.setText(builder);
    }
    private void convertNormalTypeItem(View convertView, ProductSKUStockEntity item) {
        convertBaseProductInfo(convertView, item);

        // Views are recycled, so the checked state and the listeners are set again on every bind,
        // and the new listeners capture this row's key.
        final CheckBox cbSelectProduct = (CheckBox)convertView.findViewById(R.id.cbChoice);
        final String skuAndStatus = item.getSKU() + item.getStockStatus();
        cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click toggles the key's membership in the shared list.
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                } else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                // The checkbox is synced from the list rather than trusting the toggle the click
                // already made, so the view and the list cannot disagree.
                cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
            }
        });
        // A tap anywhere on the row goes through performClick, so it runs the same checkbox
        // listener once.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbSelectProduct.performClick();
            }
        });
    }
    private void convertStockCountTypeItem(View convertView, ProductSKUStockEntity item) {
        convertBaseProductInfo(convertView, item);

        ((TextView)convertView.findViewById(R.id.tvStockCount)).setText(mItemType == TYPE_STOCK_COUNT_ONLINE ? convertStockCountTypeItem_getStockCountOnline_MPU(item) :convertStockCountTypeItem_getStockCount_MPU(item));

        TextView tvStateStatus = (TextView)convertView.findViewById(R.id.tvStockStatus);
        // The label is made visible again first, because a recycled row may have been set GONE by
        // the default branch.
        tvStateStatus.setVisibility(View.VISIBLE);
        // Codes "01" to "04" set the background drawable's level to 1 to 4. Any other code, null
        // included, hides the label.
        switch(TextUtils.valueOfNoNull(item.getStockStatus())) {
            case "01":
                tvStateStatus.getBackground().setLevel(1);
                break;
            case "02":
                tvStateStatus.getBackground().setLevel(2);
                break;
            case "03":
                tvStateStatus.getBackground().setLevel(3);
                break;
            case "04":
                tvStateStatus.getBackground().setLevel(4);
                break;
            default:
                tvStateStatus.setVisibility(View.GONE);
                break;
        }

        final CheckBox cbSelectProduct = (CheckBox)convertView.findViewById(R.id.cbChoice);
        final String skuAndStatus = item.getSKU() + item.getStockStatus();
        cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                } else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbSelectProduct.performClick();
            }
        });

    }
    private CharSequence convertStockCountTypeItem_getStockCountOnline_MPU(ProductSKUStockEntity item) {
        StringBuilder stockCountBuild = new StringBuilder();
        stockCountBuild.append("库存：");
        StringBuilder vehicleStockCountBuild = new StringBuilder();
        vehicleStockCountBuild.append("车存：");
        String skuNO = item.getSKU();
        List<ProductUnitEntity> unitEntityList = new ProductUnitEntity.Dao().getUnitList(skuNO);
        for (ProductUnitEntity productUnitEntity : unitEntityList) {
            // Each unit carries its own product ID, so counts are looked up per SKU, status and
            // unit.
            stockCountBuild.append(InterfaceGetWarehouseStock.getInstance().getCount(skuNO, item.getStockStatus(), productUnitEntity.getProductID()));
            stockCountBuild.append(TextUtils.valueOfNoNull(productUnitEntity.getUnit()));
            stockCountBuild.append("　");

            vehicleStockCountBuild.append(InterfaceGetWarehouseStock.getInstance().getVehicleCount(skuNO,item.getStockStatus(), productUnitEntity.getProductID()));
            vehicleStockCountBuild.append(TextUtils.valueOfNoNull(productUnitEntity.getUnit()));
            vehicleStockCountBuild.append("　");
        }
        return stockCountBuild.append("\n\n").append(vehicleStockCountBuild);
    }

    /**
     * Builds one run of count plus unit name per unit with no label. An SKU with no units yields
     * empty text.
     */
    private CharSequence convertStockCountTypeItem_getStockCount_MPU(ProductSKUStockEntity item) {
        StringBuilder stockCountBuild = new StringBuilder();
        String skuNO = item.getSKU();
        List<ProductUnitEntity> unitEntityList = new ProductUnitEntity.Dao().getUnitList(skuNO);
        for (ProductUnitEntity productUnitEntity : unitEntityList) {
            stockCountBuild.append(StockOperationPresentation_MPU.getInstance().getCount(skuNO, item.getStockStatus(), productUnitEntity.getProductID()));
            stockCountBuild.append(TextUtils.valueOfNoNull(productUnitEntity.getUnit()));
            stockCountBuild.append("　");
        }
        return stockCountBuild;
    }

    /**
     * Binds like the stock-count row without the count text. Each click toggles only this row's
     * key, and nothing here clears other picks.
     */
    private void convertStockStatusRadioTypeItem(View convertView, ProductSKUStockEntity item) {
        convertBaseProductInfo(convertView, item);

        TextView tvStateStatus = (TextView)convertView.findViewById(R.id.tvStockStatus);
        tvStateStatus.setVisibility(View.VISIBLE);
        switch(TextUtils.valueOfNoNull(item.getStockStatus())) {
            case "01":
                tvStateStatus.getBackground().setLevel(1);
                break;
            case "02":
                tvStateStatus.getBackground().setLevel(2);
                break;
            case "03":
                tvStateStatus.getBackground().setLevel(3);
                break;
            case "04":
                tvStateStatus.getBackground().setLevel(4);
                break;
            default:
                tvStateStatus.setVisibility(View.GONE);
                break;
        }

        final CheckBox cbSelectProduct = (CheckBox)convertView.findViewById(R.id.cbChoice);
        final String skuAndStatus = item.getSKU() + item.getStockStatus();
        cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                } else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbSelectProduct.performClick();
            }
        });
    }
    private void convertStockStatusMultiSelectTypeItem(View convertView, final ProductSKUStockEntity item) {
        convertBaseProductInfo(convertView, item);
        // The row view carries its entity as a tag for code outside these binders.
        convertView.setTag(item);

        final ImageView ivCorner = (ImageView)convertView.findViewById(R.id.ivCorner);

        final CheckBox cbNormal = (CheckBox)convertView.findViewById(R.id.cbNormal);
        // The status part of the key comes from the checkbox's tag, through its toString, and not
        // from the item's stock status. This lets one row hold several keys for the same SKU.
        final String skuAndStatus_Normal = item.getSKU() + cbNormal.getTag();
        cbNormal.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Normal));
        cbNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Normal)) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus_Normal);
                } else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus_Normal);
                }
                cbNormal.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Normal));
                refreshRightCornerVisibility(ivCorner, item);
            }
        });

        final CheckBox cbExpiring = (CheckBox)convertView.findViewById(R.id.cbExpiring);
        final String skuAndStatus_Expiring = item.getSKU() + cbExpiring.getTag();
        // Recomputes the same key as skuAndStatus_Expiring.
        cbExpiring.setChecked(mSelectedProductSkuAndStatusList.contains(item.getSKU()+cbExpiring.getTag()));
        cbExpiring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Expiring)) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus_Expiring);
                } else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus_Expiring);
                }
                cbExpiring.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Expiring));
                refreshRightCornerVisibility(ivCorner, item);
            }
        });

        final CheckBox cbBroken = (CheckBox)convertView.findViewById(R.id.cbBroken);
        final String skuAndStatus_Broken = item.getSKU() + cbBroken.getTag();
        cbBroken.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Broken));
        cbBroken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Broken)) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus_Broken);
                } else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus_Broken);
                }
                cbBroken.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Broken));
                refreshRightCornerVisibility(ivCorner, item);
            }
        });

        final CheckBox cbOverdue = (CheckBox)convertView.findViewById(R.id.cbOverdue);
        final String skuAndStatus_Overdue = item.getSKU() + cbOverdue.getTag();
        cbOverdue.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Overdue));
        cbOverdue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Overdue)) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus_Overdue);
                } else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus_Overdue);
                }
                cbOverdue.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_Overdue));
                refreshRightCornerVisibility(ivCorner, item);
            }
        });

        // A row tap toggles only the normal-status checkbox.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbNormal.performClick();
            }
        });
        // Sets the corner mark for the current selection, since a recycled row may still show the
        // mark of an earlier SKU.
        refreshRightCornerVisibility(ivCorner, item);
    }
    // shows the corner mark when any of the stock statuses 01..04 is selected for this SKU
    private void refreshRightCornerVisibility(ImageView ivCorner, ProductSKUStockEntity productEntity) {
        boolean sign = false;
        for(int i = 1; i <=4; i++) {
            // "0" + i builds "01" to "04", e.g. SKU "A100" and i = 3 give "A10003". Keys whose
            // status part differs from these codes never light the mark.
            if(mSelectedProductSkuAndStatusList.contains(productEntity.getSKU()+"0"+i)) {
                sign = true;
                break;
            }
        }
        if(sign) {
            ivCorner.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space, so the row layout does not shift when it toggles.
            ivCorner.setVisibility(View.INVISIBLE);
        }
    }
}
