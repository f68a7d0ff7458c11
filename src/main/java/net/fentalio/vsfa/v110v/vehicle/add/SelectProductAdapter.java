/*
 * Binds ProductV1Entity rows for a product-picking screen and keeps track of what the user has
 * picked. The item type chosen at construction fixes both the row layout and the binding path:
 * normal, stock-count, stock-status radio or stock-status multi-select. Selection is held as
 * strings made of SKU followed by a stock-status key in one list that every row, dialog and filter
 * reads. Editor dialogs add their results to per-SKU maps, and those maps can be seeded from the
 * launching Intent. Customer pricing is loaded lazily and cached, so the customer, group and
 * dealer setters must run before the first bind or filter. performFiltering narrows the data, puts
 * picked items first and publishes per-category counts into a map owned by the caller.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM48_StockAgeTagEntity;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.RS112_Warehouse_ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS11_Product_CustomerGroupEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductCountEditorDialog;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesPriceCountEditorDialog;
import net.fentalio.vsfa.v104v.work.sell.SellEditorDialog;
import net.fentalio.vsfa.v104v.work.sell.SellEditorDialogListener;
import net.fentalio.vsfa.v104v.work.sell.SellEditorSkuStatusModel;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

/**
 * The adapter's items are ProductV1Entity, and its filter input is
 * SelectProductActivity.FilterOptions, which reaches performFiltering. All selection state lives
 * in this adapter rather than in the rows, so it survives refiltering and view recycling.
 */
class SelectProductAdapter extends BaseAdapterEx4<ProductV1Entity, SelectProductActivity.FilterOptions>
{
    /**
     * The hosting activity, used for strings, for Intent checks that decide which editor dialog
     * may start, and for the shared temporary stock presentation that rows and dialogs both read.
     */
    private final SelectProductActivity mContext;
    /**
     * Chooses the layout in getItemLayoutResId and the binding in convertView. Type 1 also makes
     * the sell dialog report that it has no valid stock count.
     */
    private int mItemType;
    /**
     * Cached result of the pricing query, keyed by product ID plus a status suffix (in single-unit
     * mode the suffix is "01"). A null value means getCustomerProductPricing rebuilds it on its
     * next call.
     */
    protected Map<String, RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;
    private String mCustomerId;
    /**
     * Group ID passed to RS11_Product_CustomerGroupEntity.newInstance during filtering and to the
     * exchange dialog. It is not part of the pricing query, so changing it leaves the pricing
     * cache in place.
     */
    private String mProductCustomerGroupdIdFinal;
    /**
     * Group ID used by the pricing query. Its setter nulls the pricing cache so the next lookup
     * uses the new value.
     */
    private String mProductPriceCustomerGroupdIdFinal;
    /**
     * Per-SKU list of sell-dialog results. onOK keeps at most one model per SKU/status pair by
     * removing the old one before adding the new one.
     */
    private final HashMap<String, ArrayList<SellEditorSkuStatusModel>> mSelectedSkuAndSellEditorSkuStatusModelListMap = new HashMap<>();
    /**
     * Seeded from the Intent only when both the edit-now switch and the exchange dialog's start
     * check pass, so edits made earlier reappear. Otherwise it starts empty.
     */
    private final HashMap<String, ArrayList<ExchangeProductCountEditorDialog.RecycleModel>> mSelectedSkuAndRecycleModelListMap;
    /**
     * Filled from the Intent under the same two-part condition as the exchange map, but using the
     * return-sales dialog's start check.
     */
    private final HashMap<String, ArrayList<ReturnSalesPriceCountEditorDialog.StockStatusModel>> mSelectedSkuAndReturnSalesStockStatusModelListMap;
    /**
     * Each entry is SKU concatenated with a status key, for example SKU "A1" and status "02" give
     * "A102". Code that adds entries checks contains first, or first removes every status key for
     * that SKU, so duplicates are not stored.
     */
    private ArrayList<String> mSelectedProductSkuAndStatusList =new ArrayList<>();

    /**是否需要按选中的工厂过滤商品*/
    private boolean isJXS = false;
    //是否需要根据选中的经销商而进行商品的过滤
    private boolean isNeedCtrlByDealerId;
    /**是否需要展示商品促销内容*/
    private boolean isShowPromotion;
    /**选中的工厂Id*/
    private String mSelectedFactoryId;
    /**选中的经销商Id*/
    private String mSelectedDealerId;

    /**全部品类key， 向商品的ProductBelongKey都有它*/
    private String mTotalProductBleongKeyOfGift;

    /**
     * The super call receives -1 as a placeholder layout. mItemLayoutResId is overwritten on the
     * next line from itemType, so the layout always follows the item type.
     */
    SelectProductAdapter(SelectProductActivity context, List<ProductV1Entity> data, int itemType, boolean isShowPromotion) {
        super(context, -1, data);
        this.mItemLayoutResId = getItemLayoutResId(itemType);
        this.mContext = context;
        this.mItemType = itemType;
        this.isShowPromotion = isShowPromotion;
        // Sets the base adapter's forced-filtering flag, so performFiltering is asked for even
        // when the options look unchanged.
        setIsForceInvokePerformFiltering(true);

        // The Intent checks are made once, here. The final maps therefore keep whatever was read
        // at construction, and later edits only change their contents.
        mSelectedSkuAndReturnSalesStockStatusModelListMap = CM01_LesseeCM.isEnableSelectProductAndEditNow()
                && ReturnSalesPriceCountEditorDialog.isEnableStart(context.getIntent())
                ? ReturnSalesPriceCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(context.getIntent()) : new HashMap<>();
        mSelectedSkuAndRecycleModelListMap = CM01_LesseeCM.isEnableSelectProductAndEditNow()
                && ExchangeProductCountEditorDialog.isEnableStart(context.getIntent())
                ? ExchangeProductCountEditorDialog.SelectedSkuAndRecycleModelListMap_readFromIntent(context.getIntent()) : new HashMap<>();
    }

    /**
     * Fills the parts shared by every layout: image, name, promotion link and price text. In
     * single-unit mode it also copies the customer's prices onto the entity. After binding, the
     * entity's standard, min and max prices therefore hold customer pricing wherever the pricing
     * map has an entry.
     */
    private void convertBaseProductInfo(@NonNull BaseAdapterEx3.ViewHolder holder, ProductV1Entity productEntity)
    {
        ProductImageHelper.showProductImage(productEntity.getProductID(), holder.getImageView(R.id.imgProductImage));
        holder.getTextView(R.id.tvProductName).setText(productEntity.getProductName());

        TextView tvPromotion = holder.getTextView(R.id.tvPromotion);
        // The listener is set again on every bind because rows are recycled. The captured
        // productEntity must be the one for the current position.
        tvPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                MessageUtils.showOkMessageBox(mContext,
                        TextUtils.valueOfNoNull(productEntity.getProductName())
                        , TextUtils.valueOfNoNull(productEntity.getPromotionContent()));
            }
        });
        //不为空，且_需要展示促销信息 才去显示
        if(isShowPromotion && !TextUtils.isEmptyOrOnlyWhiteSpace(productEntity.getPromotionContent())){
            // The promotion link appears only when promotions are enabled for this adapter and the
            // content is not blank. Otherwise it is GONE and takes no space.
            tvPromotion.setVisibility(View.VISIBLE);
        }
        else{
            tvPromotion.setVisibility(View.GONE);
        }


        // In multi-unit mode each unit's price comes from PriceManager, and the entity's price
        // fields are not changed here.
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            convertBaseProductInfoWhenEnableMultiProductUnitsMode(holder, productEntity);
        }else {
            // The key is the product ID followed by "01"; for example product "P9" is looked up as
            // "P901". If there is no entry, the entity keeps its own prices and those are shown.
            RS10_ProductPrice_CustomerGroupEntity productPriceEntity = getCustomerProductPricing().get(productEntity.getProductID()+"01");
            if(productPriceEntity != null){
                productEntity.setMaxPrice(productPriceEntity.getMaxPrice());
                productEntity.setMinPrice(productPriceEntity.getMinPrice());
                productEntity.setStandardPrice(productPriceEntity.getProductPrice());
            }
            // label_PriceAndUnit gets two arguments: the formatted price with the money-unit
            // suffix, and the unit name (or a null-safe value when the unit is missing).
            holder.getTextView(R.id.tvUnitPrice).setText(String.format(mContext.getString(R.string.label_PriceAndUnit)
                    , NumberUtils.getPrice(productEntity.getStandardPrice())+ mContext.getString(R.string.label_Money_unit)
                    , TextUtils.valueOfNoNull(productEntity.getProductUnit())));
            TextView tvBigUnitPrice = holder.getTextView(R.id.tvBigUnitPrice);
            // The big-unit price row is shown only when the product has a non-blank big product
            // ID. Its price is looked up with the same "01" suffix rule.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productEntity.getBigProductID())) {
                tvBigUnitPrice.setVisibility(View.VISIBLE);
                RS10_ProductPrice_CustomerGroupEntity bigProductPriceEntity = getCustomerProductPricing().get(productEntity.getBigProductID()+"01");
                if(bigProductPriceEntity != null)
                {
                    productEntity.setBigMaxPrice(bigProductPriceEntity.getMaxPrice());
                    productEntity.setBigMinPrice(bigProductPriceEntity.getMinPrice());
                    productEntity.setBigStandardPrice(bigProductPriceEntity.getProductPrice());
                }
                tvBigUnitPrice.setText(String.format(mContext.getString(R.string.label_PriceAndUnit)
                        , NumberUtils.getPrice(productEntity.getBigStandardPrice())+ mContext.getString(R.string.label_Money_unit)
                        , TextUtils.valueOfNoNull(productEntity.getBigProductUnit())));
            } else {
                tvBigUnitPrice.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the big-unit row, because every unit is listed in the single price line. The unit list
     * is read from the database on each bind. Each unit adds "price+money unit" and then
     * getUnitSpaceChars, so the separator also follows the last unit.
     */
    protected void convertBaseProductInfoWhenEnableMultiProductUnitsMode(@NonNull BaseAdapterEx3.ViewHolder holder, ProductV1Entity productEntity){
        TextView tvBigUnitPrice = holder.getTextView(R.id.tvBigUnitPrice);
        tvBigUnitPrice.setVisibility(View.GONE);
        TextView tvUnitPrice = holder.getTextView(R.id.tvUnitPrice);
        StringBuilder priceString = new StringBuilder();//如果数据库类比较慢，考虑缓存起来
        String productID = productEntity.getProductID();
        ProductUnitEntity.Dao dao = new ProductUnitEntity.Dao();
        List<ProductUnitEntity> unitList = dao.getUnitList(productID);
        for(ProductUnitEntity unitItem : unitList)
        {
            priceString.append(String.format(mContext.getString(R.string.label_PriceAndUnit)
                    , NumberUtils.getPrice(convertBaseProductInfoWhenEnableMultiProductUnitsMode_getFinalPrice(unitItem, productEntity.getStockSatus()))
                            + mContext.getString(R.string.label_Money_unit)
                    , TextUtils.valueOfNoNull(unitItem.getUnit())));
            priceString.append(CM01_LesseeCM.getUnitSpaceChars());
        }
        tvUnitPrice.setText(priceString);
    }

    /**根据定价策略和商品而获取到一个定价**/
    private String convertBaseProductInfoWhenEnableMultiProductUnitsMode_getFinalPrice(ProductUnitEntity unit, String stockStatus)
    {
        // Every price PriceManager works out here uses the current customer ID and the cached
        // pricing map. The dialogs reuse this method, so rows and dialogs agree on prices.
        return PriceManager.getSuggestionPrice(getCustomerId(), getCustomerProductPricing(), unit, stockStatus);
    }

    /**
     * Returns a String. The dialog callbacks turn it into a double with Utils.obj2double.
     */
    private String convertBaseProductInfoWhenEnableMultiProductUnitsMode_getMaxPrice(ProductUnitEntity unit, String stockStatus)
    {
        return PriceManager.getSuggestionMaxPrice(getCustomerId(), getCustomerProductPricing(), unit, stockStatus);
    }

    private String convertBaseProductInfoWhenEnableMultiProductUnitsMode_getMinPrice(ProductUnitEntity unit, String stockStatus)
    {
        return PriceManager.getSuggestionMinPrice(getCustomerId(), getCustomerProductPricing(), unit, stockStatus);
    }

    /**
     * Normal rows toggle selection with the checkbox. Clicking the row opens the sell editor when
     * both edit-now checks pass; otherwise the click is passed to the checkbox.
     */
    private void convertNormalTypeItem(@NonNull BaseAdapterEx3.ViewHolder holder, ProductV1Entity productEntity)
    {
        //基础信息
        convertBaseProductInfo(holder, productEntity);

        final CheckBox cbChoice = holder.getCheckBox(R.id.cbChoice);
        // This is the selection key, and every other part of the adapter builds it the same way.
        final String skuAndStatus = productEntity.getSKU() + productEntity.getStockSatus();

        //selected
        cbChoice.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        // The click handler changes the list and then sets the box from the list, so the list
        // stays the only source of truth and a stale checked state cannot persist.
        cbChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus)){
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                }else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                cbChoice.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
            }
        });
        holder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(CM01_LesseeCM.isEnableSelectProductAndEditNow()
                        && SellEditorDialog.isEnableStart(mContext.getIntent())){
                    // The sell editor receives the checkbox so that onOK and onDelete can keep the
                    // row's tick in step with the list.
                    convertStockCountTypeItem_showSellPriceCountEditorDialog(productEntity, skuAndStatus, cbChoice);
                }else {
                    cbChoice.performClick();
                }
            }
        });

    }

    /**
     * Stock-count rows show the stock count and status unless stock simulation is on, in which
     * case both views are GONE. Selection behaves as in normal rows, with one addition: unticking
     * also drops the saved sell-dialog model.
     */
    protected void convertStockCountTypeItem(@NonNull BaseAdapterEx3.ViewHolder holder, ProductV1Entity productEntity)
    {
        //基础信息
        convertBaseProductInfo(holder, productEntity);

        if (CM01_LesseeCM.isEnableStockSimulate()) {
            holder.getView(R.id.tvStockStatus).setVisibility(View.GONE);
            holder.getView(R.id.layoutStockInfo).setVisibility(View.GONE);
        } else {
            View layoutStockInfo = holder.getView(R.id.layoutStockInfo);
            layoutStockInfo.setVisibility(View.VISIBLE);
            TextView tvStockCount = holder.getTextView(R.id.tvStockCount);
            // Multi-unit mode lists a count for each unit. Otherwise the count is shown as big
            // count and small count.
            tvStockCount.setText(CM01_LesseeCM.isEnableMultiProductUnitsMode() ? convertStockCountTypeItem_getStockCount_MPU(productEntity) : convertStockCountTypeItem_getStockCount(productEntity));
            TextView tvStockStatus = (TextView) holder.getView(R.id.tvStockStatus);
            StockStatusEnum.initTextView(tvStockStatus, productEntity.getStockSatus());
        }

        final CheckBox cbChoice = holder.getCheckBox(R.id.cbChoice);
        final String skuAndStatus = productEntity.getSKU() + productEntity.getStockSatus();

        //selected
        cbChoice.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus)){
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                    // Dropping the saved model means a later sell dialog for this SKU/status is
                    // not handed the old edit.
                    SellEditorDialog.removeModel(mSelectedSkuAndSellEditorSkuStatusModelListMap, productEntity.getSKU(), productEntity.getStockSatus());
                }else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                cbChoice.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
            }
        });
        // Uses the framework's OnNoRepeatClickListener wrapper, so the click code lives in
        // onClickEx rather than onClick.
        holder.convertView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v)
            {
                if(CM01_LesseeCM.isEnableSelectProductAndEditNow()
                        && SellEditorDialog.isEnableStart(mContext.getIntent())){
                    convertStockCountTypeItem_showSellPriceCountEditorDialog(productEntity, skuAndStatus, cbChoice);
                }else {
                    cbChoice.performClick();
                }
            }
        });
    }

    /**
     * Builds "big count+big unit/" followed by "count+unit". For example, 3 boxes and 5 pieces
     * give "3box/5pcs". With no small product ID it gives only "3box/". A count that cannot be
     * read is shown as 0, and an empty string is returned when there is no stock product for the
     * SKU/status.
     */
    private CharSequence convertStockCountTypeItem_getStockCount(ProductV1Entity productEntity){
        String stockCount = "";
        StockProductEntity stockProduct = StockOperationPresentation.getInstance().getStockProduct(productEntity.getSKU(), productEntity.getStockSatus());
        if(stockProduct == null){
            return stockCount;
        }
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(stockProduct.getBigProductID())){
            int bigProductCount = Utils.obj2int(stockProduct.getBigProductCount(), 0);
            stockCount = bigProductCount + TextUtils.valueOfNoNull(productEntity.getBigProductUnit()) + "/";
        }
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(stockProduct.getProductID())){
            int productCount = Utils.obj2int(stockProduct.getProductCount(), 0);
            stockCount = stockCount + productCount + TextUtils.valueOfNoNull(productEntity.getProductUnit());
        }
        return stockCount;
    }

    /**
     * Reads each unit's count from the activity's temporary stock presentation rather than from
     * StockOperationPresentation. The counts therefore reflect any uncommitted changes made
     * through the dialogs.
     */
    private CharSequence convertStockCountTypeItem_getStockCount_MPU(ProductV1Entity productEntity){
        StringBuilder stockCount = new StringBuilder();//如果数据库类比较慢，考虑缓存起来
        String productID = productEntity.getProductID();
        ProductUnitEntity.Dao dao = new ProductUnitEntity.Dao();
        List<ProductUnitEntity> unitList = dao.getUnitList(productID);
        for(ProductUnitEntity unitItem : unitList)
        {
            stockCount.append(mContext.getTemporaryStockOperationPresentationInstance().getCount(productID, productEntity.getStockSatus(), unitItem.getProductID()));
            stockCount.append(TextUtils.valueOfNoNull(unitItem.getUnit()));
            stockCount.append(CM01_LesseeCM.getUnitSpaceChars());
        }
        return stockCount;
    }

    /**显示SellEditorDialog*/
    private void convertStockCountTypeItem_showSellPriceCountEditorDialog(final ProductV1Entity productEntity, final String skuAndStatus, final CheckBox cbChoice){
        // The dialog is given any model saved earlier for this SKU/status, so reopening it shows
        // the last confirmed edit.
        MessageUtils.showDialogSafely(new SellEditorDialog(mContext, productEntity.getSKU(), productEntity.getStockSatus(), SellEditorDialog.getModel(mSelectedSkuAndSellEditorSkuStatusModelListMap, productEntity.getSKU(), productEntity.getStockSatus()), new SellEditorDialogListener()
        {
            @Override
            public void onOK(SellEditorSkuStatusModel viewModel)
            {
                // Confirming always leaves the pair selected, and the contains check keeps the
                // list free of duplicates.
                if(!mSelectedProductSkuAndStatusList.contains(skuAndStatus)){
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                cbChoice.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
                // Removing before adding keeps a single model per SKU/status inside the SKU's
                // list. The list is created the first time a SKU is confirmed.
                SellEditorDialog.removeModel(mSelectedSkuAndSellEditorSkuStatusModelListMap, productEntity.getSKU(), productEntity.getStockSatus());
                ArrayList<SellEditorSkuStatusModel> viewModels = mSelectedSkuAndSellEditorSkuStatusModelListMap.get(productEntity.getSKU());
                if(viewModels == null){
                    viewModels = new ArrayList<>();
                    mSelectedSkuAndSellEditorSkuStatusModelListMap.put(productEntity.getSKU(), viewModels);
                }
                viewModels.add(viewModel);
            }

            @Override
            public void onDelete(String sku, String stockStatus)
            {
                // Deleting unselects the pair and discards its model, which reverses everything
                // onOK did.
                mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                cbChoice.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
                SellEditorDialog.removeModel(mSelectedSkuAndSellEditorSkuStatusModelListMap, sku, stockStatus);
            }

            @Override
            public StockOperationPresentation_MPU getStockOperationPresentation()
            {
                // The dialog works on the same temporary presentation the rows read, so the counts
                // it shows match the row.
                return mContext.getTemporaryStockOperationPresentationInstance();
            }

            @Override
            public boolean isEnableShowReadOnlyStockCount()
            {
                return false;
            }

            @Override
            public String getFinalPrice(ProductUnitEntity unit, String stockStatus)
            {
                return convertBaseProductInfoWhenEnableMultiProductUnitsMode_getFinalPrice(unit, stockStatus);
            }

            @Override
            public double getFinalMaxPrice(ProductUnitEntity unit, String stockStatus)
            {
                return Utils.obj2double(convertBaseProductInfoWhenEnableMultiProductUnitsMode_getMaxPrice(unit, stockStatus));
            }

            @Override
            public double getFinalMinPrice(ProductUnitEntity unit, String stockStatus)
            {
                return Utils.obj2double(convertBaseProductInfoWhenEnableMultiProductUnitsMode_getMinPrice(unit, stockStatus));
            }

            @Override
            public boolean isHadValidStockCount(){return mItemType != 1;}
        }));
    }

    //多选
    protected void convertStockStatusMultiSelectTypeItem(@NonNull BaseAdapterEx3.ViewHolder holder, ProductV1Entity productEntity)
    {
        //基础信息
        convertBaseProductInfo(holder, productEntity);

        // Stores the entity on the holder.
        holder.setTag(productEntity);
        final ImageView ivCorner = holder.getImageView(R.id.ivCorner);
        //selected
        CompoundButton.OnCheckedChangeListener mStockStatusCheckChangedListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                final String skuAndButtonStatus = productEntity.getSKU() + buttonView.getTag();
                // In edit-now mode with a dialog available, a tick does not select anything
                // directly. The box is reset to what the list says, and the dialog opens
                // restricted to the clicked status; selection changes only when the dialog
                // confirms.
                if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                    if (ReturnSalesPriceCountEditorDialog.isEnableStart(mContext.getIntent())) {
                        // setChecked would call this listener again, so it is detached, the state
                        // is set and it is reattached. Without this, the reset would recurse.
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndButtonStatus));
                        buttonView.setOnCheckedChangeListener(this);
                        convertStockStatusMultiSelectTypeItem_showReturnSalesPriceCountEditorDialog(productEntity, String.valueOf(buttonView.getTag()));
                        return;
                    } else if (ExchangeProductCountEditorDialog.isEnableStart(mContext.getIntent())) {
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndButtonStatus));
                        buttonView.setOnCheckedChangeListener(this);
                        convertStockStatusMultiSelectTypeItem_showExchangeProductCountEditorDialog(productEntity, String.valueOf(buttonView.getTag()));
                        return;
                    }
                }
                // Without a dialog, the tick toggles the key in the list. The box is then set from
                // the list, again with the listener detached.
                if(mSelectedProductSkuAndStatusList.contains(skuAndButtonStatus)){
                    mSelectedProductSkuAndStatusList.remove(skuAndButtonStatus);
                }else {
                    mSelectedProductSkuAndStatusList.add(skuAndButtonStatus);
                }
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndButtonStatus));
                buttonView.setOnCheckedChangeListener(this);

                // The corner mark is refreshed after each change, because it depends on all four
                // statuses of this SKU.
                refreshRightCornerVisibility(ivCorner, productEntity);
            }
        };

        CheckBox cbNormal = holder.getCheckBox(R.id.cbNormal);
        // The label comes from the tag's status key, through getStockStatusDisplayName, which
        // subclasses can override.
        cbNormal.setText(getStockStatusDisplayName(String.valueOf(cbNormal.getTag())));
        String skuAndStatus = productEntity.getSKU() + cbNormal.getTag();
        // The listener is cleared before setChecked so that binding a recycled row does not fire
        // the listener it had before and flip selection for the wrong product.
        cbNormal.setOnCheckedChangeListener(null);
        cbNormal.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbNormal.setOnCheckedChangeListener(mStockStatusCheckChangedListener);

        CheckBox cbExpiring = holder.getCheckBox(R.id.cbExpiring);
        cbExpiring.setText(getStockStatusDisplayName(String.valueOf(cbExpiring.getTag())));
        skuAndStatus = productEntity.getSKU() + cbExpiring.getTag();
        cbExpiring.setOnCheckedChangeListener(null);
        cbExpiring.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbExpiring.setOnCheckedChangeListener(mStockStatusCheckChangedListener);

        CheckBox cbBroken = holder.getCheckBox(R.id.cbBroken);
        cbBroken.setText(getStockStatusDisplayName(String.valueOf(cbBroken.getTag())));
        skuAndStatus = productEntity.getSKU() + cbBroken.getTag();
        cbBroken.setOnCheckedChangeListener(null);
        cbBroken.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbBroken.setOnCheckedChangeListener(mStockStatusCheckChangedListener);

        CheckBox cbOverdue = holder.getCheckBox(R.id.cbOverdue);
        cbOverdue.setText(getStockStatusDisplayName(String.valueOf(cbOverdue.getTag())));
        skuAndStatus = productEntity.getSKU() + cbOverdue.getTag();
        cbOverdue.setOnCheckedChangeListener(null);
        cbOverdue.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbOverdue.setOnCheckedChangeListener(mStockStatusCheckChangedListener);

        // Runs after the display names are set, so any text it sets on cbNormal, cbBroken or
        // cbExpiring replaces theirs. cbOverdue is not passed and keeps its display name.
        CM48_StockAgeTagEntity.setText(productEntity.getSKU(), cbNormal, cbBroken, cbExpiring);

        // Clicking the row opens the matching dialog with no status restriction (null), so every
        // status can be edited at once. The return-sales dialog is checked first.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            if(ReturnSalesPriceCountEditorDialog.isEnableStart(mContext.getIntent())) {
                holder.convertView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View v) {
                        convertStockStatusMultiSelectTypeItem_showReturnSalesPriceCountEditorDialog(productEntity, null);
                    }
                });
            }else if(ExchangeProductCountEditorDialog.isEnableStart(mContext.getIntent())) {
                holder.convertView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View v) {
                        convertStockStatusMultiSelectTypeItem_showExchangeProductCountEditorDialog(productEntity, null);
                    }
                });
            }
        }
        refreshRightCornerVisibility(ivCorner, productEntity);
    }

    private void convertStockStatusMultiSelectTypeItem_showReturnSalesPriceCountEditorDialog(final ProductV1Entity productEntity, @Nullable final String restrictStockStatus){
        // The dialog is given the SKU's earlier result list from the return-sales map, which is
        // null if the SKU has never been confirmed.
        MessageUtils.showDialogSafely(new ReturnSalesPriceCountEditorDialog(mContext, productEntity.getSKU(), restrictStockStatus
                , mSelectedSkuAndReturnSalesStockStatusModelListMap.get(productEntity.getSKU())
                , new ReturnSalesPriceCountEditorDialog.OnEditListener(){

            @Override
            public void onOK(ArrayList<ReturnSalesPriceCountEditorDialog.StockStatusModel> selectedStockStatusModelList)
            {
                // Confirming replaces the SKU's list and then rebuilds its selection. All of its
                // status keys are removed, and one key is added for each returned model. For
                // example, "A101" and "A103" followed by a result holding only "02" leave "A102".
                mSelectedSkuAndReturnSalesStockStatusModelListMap.put(productEntity.getSKU(), selectedStockStatusModelList);
                for (String key : StockStatusEnum.getKeys())
                {
                    mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + key);
                }
                for (ReturnSalesPriceCountEditorDialog.StockStatusModel stockStatusModel : selectedStockStatusModelList)
                {
                    String skuAndStatus = productEntity.getSKU() + stockStatusModel.getStockStatusKey();
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                // refresh rebinds the rows, so the ticks and the corner mark show the rebuilt
                // selection.
                refresh();
            }

            @Override
            public void onDelete()
            {
                // Deleting clears every status key for the SKU and its saved list, so a later
                // dialog starts empty.
                for (String key : StockStatusEnum.getKeys())
                {
                    mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + key);
                }
                mSelectedSkuAndReturnSalesStockStatusModelListMap.remove(productEntity.getSKU());
                refresh();
            }

            @Override
            public String getFinalPrice(ProductUnitEntity unit, String stockStatus)
            {
                // When the tenant setting is on, the status "01" is used in place of the given
                // stockStatus. All return-sales prices are then looked up under that one status.
                return convertBaseProductInfoWhenEnableMultiProductUnitsMode_getFinalPrice(unit, CM01_LesseeCM.isEnableReturnSalesOnlyUseNormalPrice() ? "01" : stockStatus);
            }

            @Override
            public double getFinalMinPrice(ProductUnitEntity unit, String stockStatus)
            {
                return Utils.obj2double(convertBaseProductInfoWhenEnableMultiProductUnitsMode_getMinPrice(unit, CM01_LesseeCM.isEnableReturnSalesOnlyUseNormalPrice() ? "01" : stockStatus));
            }

            @Override
            public double getFinalMaxPrice(ProductUnitEntity unit, String stockStatus)
            {
                return Utils.obj2double(convertBaseProductInfoWhenEnableMultiProductUnitsMode_getMaxPrice(unit, CM01_LesseeCM.isEnableReturnSalesOnlyUseNormalPrice() ? "01" : stockStatus));
            }
        }));
    }

    private void convertStockStatusMultiSelectTypeItem_showExchangeProductCountEditorDialog(final ProductV1Entity productEntity, @Nullable final String restrictStockStatus){
        // The exchange dialog is also given the customer, the product group ID and the activity's
        // temporary stock presentation, so it can work out counts and prices on its own.
        MessageUtils.showDialogSafely(new ExchangeProductCountEditorDialog(mContext, getCustomerId(), mProductCustomerGroupdIdFinal, mContext.getTemporaryStockOperationPresentationInstance()
                , productEntity.getSKU(), restrictStockStatus
                , mSelectedSkuAndRecycleModelListMap.get(productEntity.getSKU())
                , new ExchangeProductCountEditorDialog.OnEditFinishedListener(){

            @Override
            public void onOK(ArrayList<ExchangeProductCountEditorDialog.RecycleModel> selectedStockStatusModelList, StockOperationPresentation_MPU selectedStockStatusModel)
            {
                // Before selection changes, every use count from the dialog's presentation is
                // copied into the activity's temporary one. Rows read the temporary one, so their
                // stock counts follow the dialog's result.
                mContext.getTemporaryStockOperationPresentationInstance().setAllUseCountFrom(selectedStockStatusModel);
                mSelectedSkuAndRecycleModelListMap.put(productEntity.getSKU(), selectedStockStatusModelList);
                for (String key : StockStatusEnum.getKeys())
                {
                    mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + key);
                }
                for (ExchangeProductCountEditorDialog.RecycleModel exchangeProductStockStatusModel : selectedStockStatusModelList)
                {
                    String skuAndStatus = productEntity.getSKU() + exchangeProductStockStatusModel.getStockStatusKey();
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                refresh();
            }

            @Override
            public void onDelete(StockOperationPresentation_MPU selectedStockStatusModel)
            {
                // Use counts are copied back on delete as well, since the dialog may have changed
                // them before the user deleted.
                mContext.getTemporaryStockOperationPresentationInstance().setAllUseCountFrom(selectedStockStatusModel);
                for (String key : StockStatusEnum.getKeys())
                {
                    mSelectedProductSkuAndStatusList.remove(productEntity.getSKU() + key);
                }
                mSelectedSkuAndRecycleModelListMap.remove(productEntity.getSKU());
                refresh();
            }

            @Override
            public String getFinalPrice(ProductUnitEntity unit, String stockStatus)
            {
                // Unlike the return-sales dialog, the exchange dialog always prices by the given
                // stock status.
                return convertBaseProductInfoWhenEnableMultiProductUnitsMode_getFinalPrice(unit, stockStatus);
            }

            @Override
            public double getFinalMinPrice(ProductUnitEntity unit, String stockStatus)
            {
                return Utils.obj2double(convertBaseProductInfoWhenEnableMultiProductUnitsMode_getMinPrice(unit, stockStatus));
            }

            @Override
            public double getFinalMaxPrice(ProductUnitEntity unit, String stockStatus)
            {
                return Utils.obj2double(convertBaseProductInfoWhenEnableMultiProductUnitsMode_getMaxPrice(unit, stockStatus));
            }

        }));
    }

    //单选
    private void convertStockStatusRadioTypeItem(@NonNull BaseAdapterEx3.ViewHolder holder, ProductV1Entity productEntity)
    {
        //基础信息
        convertBaseProductInfo(holder, productEntity);

        TextView tvStockStatus = (TextView) holder.getView(R.id.tvStockStatus);
        StockStatusEnum.initTextView(tvStockStatus, productEntity.getStockSatus());

        final CheckBox cbChoice = holder.getCheckBox(R.id.cbChoice);
        final String skuAndStatus = productEntity.getSKU() + productEntity.getStockSatus();

        //selected
        cbChoice.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus)){
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                }else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                cbChoice.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
            }
        });
        holder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                cbChoice.performClick();
            }
        });
    }

    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, final @NonNull ProductV1Entity productEntity)
    {
        // Types 4 and 20 share this binding and differ only in the layout chosen by
        // getItemLayoutResId. Types 2, 5, 6, 7 and 18 all use the stock-count binding.
        switch (mItemType)
        {
            case 1:
                convertNormalTypeItem(holder, productEntity);
                break;
            case 3:
                convertStockStatusRadioTypeItem(holder, productEntity);
                break;
            case 4:
                convertStockStatusMultiSelectTypeItem(holder, productEntity);
                break;
            case 20:
                convertStockStatusMultiSelectTypeItem(holder, productEntity);
                break;
            case 2:
            case 5:
            case 6:
            case 7:
            case 18:
                convertStockCountTypeItem(holder, productEntity);
                break;
        }
    }

    public String getCustomerId()
    {
        return mCustomerId;
    }

    public void setCustomerId(String customerId)
    {
        mCustomerId = customerId;
    }

    /**
     * Builds the pricing map once and reuses it. The dealer-specific query is used only when both
     * dealer settings are on and this adapter is set to control products by dealer. setCustomerId
     * does not clear the cache, so the customer must be set before the first price lookup.
     */
    protected Map<String, RS10_ProductPrice_CustomerGroupEntity> getCustomerProductPricing()
    {
        if(mCustomerProductPricing == null){
            if(CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer() && isNeedCtrlByDealerId){
                mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGroupIdAndDealerId(getCustomerId(), mProductPriceCustomerGroupdIdFinal, mSelectedDealerId);
            }
            else
                mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId(getCustomerId(), mProductPriceCustomerGroupdIdFinal);
        }
        return mCustomerProductPricing;
    }

    /**
     * Item types without a case fall back to the normal layout.
     */
    protected int getItemLayoutResId(int itemType){
        switch (itemType)
        {
            case 1:
                return R.layout.add_select_product_item_normal;
            case 3:
                return R.layout.add_select_product_item_stock_status_radio;
            case 4:
                return R.layout.add_select_product_item_stock_status_multi_select;
            case 20:
                return R.layout.add_select_product_item_stock_status_multi_select_bad_status_first;
            case 2:
            case 5:
            case 6:
            case 7:
            case 18:
                return R.layout.add_select_product_item_stock_count;
        }
        return R.layout.add_select_product_item_normal;
    }

    /**
     * Returns the live list, not a copy. Callers that change it change what the adapter treats as
     * selected.
     */
    public ArrayList<String> getSelectedProductSkuAndStatusList()
    {
        return mSelectedProductSkuAndStatusList;
    }

    public HashMap<String, ArrayList<ExchangeProductCountEditorDialog.RecycleModel>> getSelectedSkuAndRecycleModelListMap()
    {
        return mSelectedSkuAndRecycleModelListMap;
    }

    public HashMap<String, ArrayList<ReturnSalesPriceCountEditorDialog.StockStatusModel>> getSelectedSkuAndReturnSalesStockStatusModelListMap()
    {
        return mSelectedSkuAndReturnSalesStockStatusModelListMap;
    }

    /**
     * Replaces the list reference. The click listeners read the field each time they run, so they
     * switch to the new list without a rebind, but the ticks already drawn stay until the rows are
     * rebound.
     */
    public void setSelectedProductSkuAndStatusList(ArrayList<String> selectedProductSkuAndStatusList)
    {
        mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    public HashMap<String, ArrayList<SellEditorSkuStatusModel>> getSelectedSkuAndSellEditorSkuStatusModelListMap()
    {
        return mSelectedSkuAndSellEditorSkuStatusModelListMap;
    }

    protected CharSequence getStockStatusDisplayName(String stockStatusKey){
        return StockStatusEnum.getStockStatusDisplayName(stockStatusKey);
    }

    /**
     * These are the same item types that use the stock-count layout. Only for these does
     * performFiltering apply the stock-status and no-stock checks.
     */
    protected boolean initData_isHadStockInfo(){
        return mItemType == 2
                || mItemType == 18
                || mItemType == 5
                || mItemType == 6
                || mItemType == 7;
    }

    /**
     * Checks only the items currently in the adapter, not the whole source data. An empty adapter
     * returns false, so select-all never reports true when nothing is shown.
     */
    public boolean isHadSelectedAll(){
        if (getCount()>0 && getItems() !=null) {
            boolean selectAll = true;
            for (ProductV1Entity item :getItems()) {
                String  skuAndStatus=item.getSKU() + item.getStockSatus();
                if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                    selectAll = false;
                    break;
                }
            }
            return selectAll;
        }
        return false;
    }
    /**
     * Acts as a toggle. If every shown item is selected, all of them are unselected; otherwise
     * only the missing ones are added. With three items and two selected, the third is added.
     * refilter then runs, which reorders the list so selected items come first.
     */
    public void onSelectAllClick() {
        if (getCount()>0 && getItems() !=null) {
            boolean selectAll = isHadSelectedAll();

            for (ProductV1Entity item : getItems()) {
                String skuAndStatus = item.getSKU() + item.getStockSatus();
                if (selectAll) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                } else {
                    if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus))
                        mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
            }

            refilter();
        }
    }

    /**
     * Matches the item's own status against the statuses chosen in the filter. Subclasses can
     * override it.
     */
    protected boolean isHadSelectedTheStockStatus(SelectProductActivity.FilterOptions filterOptions, ProductV1Entity item) {
        return filterOptions.SelectedStockStatusList.contains(item.getStockSatus());
    }
    @Override
    @Nullable
    protected List<ProductV1Entity> performFiltering(@NonNull List<ProductV1Entity> originData, @NonNull SelectProductActivity.FilterOptions filterOptions) {
        // Returns null rather than a list while the factory gate is on and no factory has been
        // chosen. The dealer gate below does the same when no dealer is set.
        if (BuildConfig.IS_DEV_FOR_JMLMF && isJXS && mSelectedFactoryId == null) {return null;}
        RS11_Product_CustomerGroupEntity RS11 = null;
        if(CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer() && isNeedCtrlByDealerId) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealerId)){
                return null;
            }else {
                // Built once for each filtering pass and then asked about each SKU, rather than
                // built again for every item.
                RS11 = RS11_Product_CustomerGroupEntity.newInstance(mCustomerId, mProductCustomerGroupdIdFinal, mSelectedDealerId);
            }
        }
        List<String> oldKeyList = CM01_LesseeCM.getProductCategoryKeyWhiteList();
        // A null search text becomes an empty string. Since every string contains "", an empty
        // search matches all items.
        final String KEY = TextUtils.valueOfNoNull(filterOptions.SearchText);
        List<ProductV1Entity> filterList = new LinkedList<>();
        // Read once per pass, so the no-stock check is consistent across all items.
        boolean isShowFilterNoStockButton = mContext.isShowFilterNoStockButton();
        // These counts are taken before the belong-key and search-text checks below. Each count
        // therefore reflects only the type, ticked, favorite, factory, dealer, category and stock filters.
        // The total for all categories is kept under the literal key "全部品类数量".
        Map<String/*productBelongKey*/, Integer> productBelongKeyAndCountMap = new HashMap<>();
        for (ProductV1Entity item : originData) {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(filterOptions.ProductTypeKey)
                    && !filterOptions.ProductTypeKey.equals(item.getProductTypeKey()))
                continue;
            // Unselected items are skipped when only selected items should be shown. The key is
            // built the same way as in the rows.
            if (filterOptions.OnlyShowSelected && !mSelectedProductSkuAndStatusList.contains(item.getSKU()+item.getStockSatus()))
                continue;
            if (filterOptions.OnlyShowFavorite) {
                // Favorites are loaded from the database on the first pass that needs them and are
                // then kept for the life of the adapter, so later changes to favorites are not
                // reloaded here.
                if (mFavoriteList == null) {
                    mFavoriteList = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_favorite_product_sku
                            , new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()}));
                }
                String sku = item.getSKU();
                if (!mFavoriteList.contains(sku)) continue;
            }
            if (BuildConfig.IS_DEV_FOR_JMLMF && isJXS && (mSelectedFactoryId == null || !RS112_Warehouse_ProductEntity.isTheFactoryHadTheProduct(mSelectedFactoryId, item.getSKU())))
                continue;
            // An item is skipped if any of these holds: dealer control is on and either no dealer
            // is set or RS11 reports the SKU missing; the item type is 7, the category white list
            // is non-empty and the item's category is blank or not on it; or the item type carries
            // stock info and either its status is not chosen or it has no stock while no-stock
            // items are hidden.
            if ((CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer() && isNeedCtrlByDealerId
                    && (TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealerId) || (RS11 != null && RS11.isDoNotHadTheProduct(item.getSKU()))))
                    || (mItemType == 7 && (oldKeyList.size() > 0)//如果有类别key白名单，则只加载类别key在白名单中的
                    && (TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductCategoryKey()) || !oldKeyList.contains(item.getProductCategoryKey())))
                    || (initData_isHadStockInfo() && (
                    !isHadSelectedTheStockStatus(filterOptions, item)
                    || (isShowFilterNoStockButton && !filterOptions.ShowNoStock && !mContext.getTemporaryStockOperationPresentationInstance().isHadStock(item.getSKU(), item.getStockSatus())))))
                continue;
            // Counting by the SKU-to-F12 map is used only when not in ZengPin mode and the tenant
            // flag is on. If the map has not been set, nothing is counted on this path. Counting
            // happens before the category and search checks, so the counts ignore both.
            if(!mContext.isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()) {
                if (mSkuAndF12Map != null) {
                    String f12 = mSkuAndF12Map.get(item.getSKU());
                    productBelongKeyAndCountMap.put(f12, Utils.obj2int(productBelongKeyAndCountMap.get(f12)) + 1);
                    productBelongKeyAndCountMap.put("全部品类数量", Utils.obj2int(productBelongKeyAndCountMap.get("全部品类数量")) + 1);
                }
            }
            else if(!mContext.isOnlyShowZengPinMode()){
                productBelongKeyAndCountMap.put(item.getProductBelongKey(), Utils.obj2int(productBelongKeyAndCountMap.get(item.getProductBelongKey())) + 1);
                productBelongKeyAndCountMap.put("全部品类数量", Utils.obj2int(productBelongKeyAndCountMap.get("全部品类数量")) + 1);
            }
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(filterOptions.ProductBelongKey)){
                // For type 6, the first ProductBelongKey containing "全部" is kept in
                // mTotalProductBleongKeyOfGift for later passes. An item then passes only if its
                // non-blank belong key occurs as a substring of the filter key.
                if(mItemType == 6){
                    if (mTotalProductBleongKeyOfGift == null && filterOptions.ProductBelongKey.contains("全部"))
                    {
                        mTotalProductBleongKeyOfGift = filterOptions.ProductBelongKey;
                    }
                    if (mTotalProductBleongKeyOfGift != null) {
                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getProductBelongKey())
                                && mTotalProductBleongKeyOfGift.contains(item.getProductBelongKey())){
                            productBelongKeyAndCountMap.put(item.getProductBelongKey(), Utils.obj2int(productBelongKeyAndCountMap.get(item.getProductBelongKey())) + 1);
                            productBelongKeyAndCountMap.put("全部品类数量", Utils.obj2int(productBelongKeyAndCountMap.get("全部品类数量")) + 1);
                        }
                    }
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductBelongKey())
                            || !filterOptions.ProductBelongKey.contains(item.getProductBelongKey())){
                        continue;
                    }
                }else if(!mContext.isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()
                        ? TextUtils.isNotEmptyAndNotOnlyWhiteSpace(filterOptions.ProductBelongKey) && !filterOptions.ProductBelongKey.equals(mSkuAndF12Map == null ? null : mSkuAndF12Map.get(item.getSKU()))
                        : !filterOptions.ProductBelongKey.contains(TextUtils.getString(R.string.label_All))&&
                        (TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductBelongKey()) || !filterOptions.ProductBelongKey.contains(item.getProductBelongKey()))){
                    continue;
                }
            }

            // Searches across the small and big product names joined together, pinyin matches on
            // each name, the joined barcodes and the joined product numbers. Any one match keeps
            // the item.
            String name = TextUtils.valueOfNoNull(item.getProductName())+TextUtils.valueOfNoNull(item.getBigProductName());
            if (!(name.contains(KEY) || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.getProductName()), KEY, 7)
                        || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.getBigProductName()), KEY, 7)
                        || (TextUtils.valueOfNoNull(item.getBarCode())+TextUtils.valueOfNoNull(item.getBigBarCode())).contains(KEY)
                        || (TextUtils.valueOfNoNull(item.getProductNumber())+TextUtils.valueOfNoNull(item.getBigProductNumber())).contains(KEY))){
                continue;
            }
            // Selected items are inserted at the front, which on a LinkedList costs little. Their
            // order among themselves is reversed: for input S1, U, S2 with S1 and S2 selected, the
            // result is S2, S1, U.
            if(mSelectedProductSkuAndStatusList.contains(item.getSKU()+item.getStockSatus())){
                filterList.add(0, item);
            }else {
                filterList.add(item);
            }
        }
        // The caller's map object is cleared and refilled rather than replaced, so anything
        // holding that map from setProductBelongKeyAndCountMap sees the new counts.
        mProductBelongKeyAndCountMap.clear();
        mProductBelongKeyAndCountMap.putAll(productBelongKeyAndCountMap);
        return filterList;
    }


    /**
     * Set from outside through setProductBelongKeyAndCountMap. performFiltering writes into it, so
     * it must be set before the first filtering pass.
     */
    private Map<String, Integer> mProductBelongKeyAndCountMap;
    private List<String> mFavoriteList;

    public void setProductBelongKeyAndCountMap(Map<String, Integer> productBelongKeyAndCountMap)
    {
        mProductBelongKeyAndCountMap = productBelongKeyAndCountMap;
    }

    /**
     * The corner mark is VISIBLE if any of the keys SKU+"01" to SKU+"04" is selected. The loop
     * builds "0"+i for i from 1 to 4. INVISIBLE rather than GONE keeps the row layout from
     * shifting.
     */
    private void refreshRightCornerVisibility(ImageView ivCorner, ProductV1Entity productEntity)
    {
        boolean isHadStockCount = false;
        for(int i=1;i<=4;i++)
        {
            if(mSelectedProductSkuAndStatusList.contains(productEntity.getSKU() + ("0"+i))){
                isHadStockCount = true;
                break;
            }
        }
        if(isHadStockCount){
            ivCorner.setVisibility(View.VISIBLE);
        }else {
            ivCorner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Together with the two tenant dealer settings, this gates dealer-based pricing and filtering.
     * It does not clear the pricing cache.
     */
    public void setIsNeedCtrlByDealerId(boolean isNeedCtrlByDealerId) {
        this.isNeedCtrlByDealerId = isNeedCtrlByDealerId;
    }

    /**
     * With the dev build flag, this gates the factory check in performFiltering.
     */
    public void setIsJXS(boolean mustCtrlSelectFactory) {
        this.isJXS = mustCtrlSelectFactory;
    }

    public void setSelectedFactoryId(String factoryId) {
        mSelectedFactoryId = factoryId;
    }

    /**
     * The dealer ID is part of the dealer pricing query, so the cache is cleared and rebuilt on
     * the next lookup.
     */
    public void setSelectedDealerId(String dealerId) {
        mCustomerProductPricing = null;
        mSelectedDealerId = dealerId;
    }

    /**
     * Changing this does not touch the pricing cache. It affects RS11 in the next filtering pass
     * and any exchange dialog opened later.
     */
    public void setProductCustomerGroupdIdFinal(String productCustomerGroupdIdFinal) {
        mProductCustomerGroupdIdFinal = productCustomerGroupdIdFinal;
    }
    public void setProductPriceCustomerGroupdIdFinal(String productPriceCustomerGroupdIdFinal) {
        // The cache is cleared so the next price lookup uses the new group ID.
        mCustomerProductPricing = null;
        mProductPriceCustomerGroupdIdFinal = productPriceCustomerGroupdIdFinal;
    }

    private Map<String, String> mSkuAndF12Map;
    /**
     * Maps each SKU to its F12 value. It is used both to count categories and, on the F12 path, to
     * match the filter key exactly.
     */
    public void setSkuAndF12Map(Map<String, String> skuAndF12Map) {
        mSkuAndF12Map = skuAndF12Map;
    }

}
