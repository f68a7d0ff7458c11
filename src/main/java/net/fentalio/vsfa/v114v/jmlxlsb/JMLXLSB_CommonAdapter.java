/*
 * Binds a list of selected small-package product ids (SKUs), one row each, and shows for each row
 * the small product and, when one is linked, a larger-package product, each with editable price
 * and count fields. Product ids key a set of shared maps: user-entered prices, counts, and per-org
 * standard price, cost price and rate. convertView reads these maps to fill a row, and its
 * listeners write back into them; refreshTotalAmount then sums price×count and count×rate over
 * every selected SKU and reports both through the abstract callbacks. initData must run before
 * rows are bound or filtered, because convertView, sorting and filtering look up entities in
 * mProductIdAndEntityMap. Selections move to and from a JMLXLSB_StateManager through save2cache
 * and restoreFromCache, and can be seeded from saved records through restoreWhenInEditMode or
 * restoreWhenInAddMode.
 */
package net.fentalio.vsfa.v114v.jmlxlsb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

@SuppressWarnings("WeakerAccess")
public abstract class JMLXLSB_CommonAdapter extends BaseAdapterEx3<String> {

    /**
     * Request code that onActivityResult matches; the result is used only when the result code is
     * 2 and the "ProductData" extra holds ids.
     */
    public static final int REQUEST_CODE_ADDPRODUCT = 10000;

    /**
     * Receives the formatted sum of current price times count over every selected small id and its
     * big id, as computed by refreshTotalAmount.
     */
    protected abstract void onTotalAmountChanged(String totalPrice);
    /**
     * Receives the formatted sum of count times rate over every selected small and big id, where
     * each term at or below zero adds nothing.
     */
    protected abstract void onFenChengAmountChanged(String totalPrice);

    /**
     * Resolved lazily by getSelectedOrgId; it can stay null, so a later call tries again, while an
     * empty value from the cache is kept and returned as is.
     */
    private String mSelectedOrgId;
    /**
     * Price overrides keyed by small or big product id; getCurrentPrice prefers them over standard
     * and new price, and the price focus listener keeps an entry only when isPriceValidAndChanged
     * returns true.
     */
    public final Map<String,BigDecimal> mSelectedProductIdAndUserInputPriceMap = new HashMap<>();
    /**
     * Quantity per product id, small and big alike; the count listeners remove the entry rather
     * than store zero or a negative, and every reader treats an integer part at or below zero as
     * no quantity.
     */
    public final Map<String,BigDecimal> mSelectedProductIdAndCountMap = new HashMap<>();
    /**
     * Filled by initData either from entity fields or from an org query; a missing key makes
     * display and totals fall back to the entity's own rate.
     */
    public final Map<String,String> mProductIdAndRateMap = new HashMap<>();
    public final Map<String,String> mProductIdAndStandardPriceMap = new HashMap<>();
    public final Map<String,String> mProductIdAndCostPriceMap = new HashMap<>();
    /**
     * Backs the adapter's rows and is handed to setOriginalItems in the constructor and after
     * products are added, so edits to it show after refresh.
     */
    public final ArrayList<String> mSelectedSKUList = new ArrayList<>();
    public final Map<String, ProductEntity> mProductIdAndEntityMap = new HashMap<>();
    /**
     * Maps a small SKU to the big product entity whose TID differs from that SKU; a missing key
     * means the row has no big section.
     */
    public final Map<String, ProductEntity> mSKUAndBigProductIdMap = new HashMap<>();
    public final JMLXLSB_StateManager mCache;

    /**
     * The list is registered before mCache exists, so it is empty until initData and a restore or
     * add fill it.
     */
    public JMLXLSB_CommonAdapter(Context context) {
        super(context, R.layout.jml_xlsb_add_list_item, null);
        setOriginalItems(mSelectedSKUList);
        mCache = new JMLXLSB_StateManager();
    }

    /**
     * Returns the display names of rows where neither the small id nor its big id has a count
     * above zero; an empty list means every row has a quantity. Counts are judged by intValue, so
     * a row with small count 0 and big count 3 is not listed, and a missing big id (null) counts
     * as empty.
     */
    @NonNull
    public List<String> checkIsOk4Save(){
        final List<String> atLeastOneItemNullList = new ArrayList<>();
        for(String pId_Small: mSelectedSKUList){
            String pId_Big = getBigProductIdBySKU(pId_Small);
            boolean isOfferNull_forSmall = !mSelectedProductIdAndCountMap.containsKey(pId_Small)
                    || mSelectedProductIdAndCountMap.get(pId_Small).intValue() <=0;
            boolean isOfferNull_forBig = !mSelectedProductIdAndCountMap.containsKey(pId_Big)
                    || mSelectedProductIdAndCountMap.get(pId_Big).intValue() <=0;

            if(isOfferNull_forSmall && isOfferNull_forBig){
                atLeastOneItemNullList.add(String.format("%s" ,mProductIdAndEntityMap.get(pId_Small).getProductName()));
            }
        }
        return atLeastOneItemNullList;
    }

    @Override
    public void convertView(ViewHolder helper, final String pId_Small) {
        final ProductEntity smallProductEntity = mProductIdAndEntityMap.get(pId_Small);

        ProductImageHelper.showProductImage(pId_Small, helper.getImageView(R.id.imgProductImage));
        ((TextView) helper.getView(R.id.tvProductName)).setText(smallProductEntity.getProductName());

        // Stays null when no big product is linked; the delete handler and the map lookups below
        // receive that null.
        String pId_Big = null;
        ProductEntity bigProductEntity = mSKUAndBigProductIdMap.get(pId_Small);
        if(bigProductEntity == null){
            helper.getView(R.id.llBig).setVisibility(View.GONE);
            helper.getTextView(R.id.tvBigCostPrice).setText(null);
            helper.getTextView(R.id.tvBigUnitPrice).setText(null);
        }else{
            pId_Big = bigProductEntity.getTID();
            helper.getView(R.id.llBig).setVisibility(View.VISIBLE);

            if(mProductIdAndCostPriceMap.containsKey(pId_Big)){//如果有缓存的,就使用缓存的数据,否则,就使用原来的固有的数据
                helper.getTextView(R.id.tvBigCostPrice).setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(pId_Big)));
            }else{
                helper.getTextView(R.id.tvBigCostPrice).setText(NumberFormatUtils.getPrice(bigProductEntity.getCostPrice()));
            }

            // A blank unit shows the fixed currency label; otherwise the unit is inserted into the
            // R.string.z1071 format.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(bigProductEntity.getProductUnit())){
                helper.getTextView(R.id.tvBigUnitPrice).setText("元");
            }else{
                helper.getTextView(R.id.tvBigUnitPrice).setText(String.format(TextUtils.getString(R.string.z1071), bigProductEntity.getProductUnit()));
            }
        }
        if(mProductIdAndCostPriceMap.containsKey(pId_Small)){//如果有缓存的,就使用缓存的数据,否则,就使用原来的固有的数据
            helper.getTextView(R.id.tvSmallCostPrice).setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(pId_Small)));
        }else{
            helper.getTextView(R.id.tvSmallCostPrice).setText(NumberFormatUtils.getPrice(smallProductEntity.getCostPrice()));
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(smallProductEntity.getProductUnit())){
            helper.getTextView(R.id.tvSmallUnitPrice).setText("元");
        }else{
            helper.getTextView(R.id.tvSmallUnitPrice).setText(String.format(TextUtils.getString(R.string.z1071), smallProductEntity.getProductUnit()));
        }

        // Rate display follows the same rule as cost price: a map entry wins when its key exists,
        // even with an empty value; otherwise the entity's own rate is shown.
        if(bigProductEntity == null) {
            helper.getView(R.id.llBig).setVisibility(View.GONE);
            helper.getTextView(R.id.tvBigFenChengBiLi).setText(null);
        } else{
            helper.getView(R.id.llBig).setVisibility(View.VISIBLE);
            if(mProductIdAndRateMap.containsKey(pId_Big)){
                helper.getTextView(R.id.tvBigFenChengBiLi).setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(pId_Big)));
            }else{
                helper.getTextView(R.id.tvBigFenChengBiLi).setText(NumberFormatUtils.getPrice(bigProductEntity.getRate()));
            }
        }
        if(mProductIdAndRateMap.containsKey(pId_Small)){
            helper.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(pId_Small)));
        }else{
            helper.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberFormatUtils.getPrice(smallProductEntity.getRate()));
        }

        // Copied into a final local so the anonymous dialog listener can capture it.
        final String pId_Big_final = pId_Big;

        helper.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Removing from both the original and the filtered list makes the
                                // row disappear even while a filter is active; price and count for
                                // both parts go next so totals drop to match.
                                getOriginaItems().remove(pId_Small);
                                getItems().remove(pId_Small);
                                mSelectedProductIdAndUserInputPriceMap.remove(pId_Small);
                                mSelectedProductIdAndCountMap.remove(pId_Small);
                                mSelectedProductIdAndUserInputPriceMap.remove(pId_Big_final);
                                mSelectedProductIdAndCountMap.remove(pId_Big_final);
                                refreshTotalAmount();
                                JMLXLSB_CommonAdapter.this.refresh();
                            }
                        }).show();
            }
        });

        // Big editors appear only when a big product exists and its rate or standard price from
        // the maps is above zero. For example, rate "0" with standard price "12.5" still shows
        // them, while both at zero hides them.
        if(bigProductEntity == null
                ||(Utils.obj2double(mProductIdAndRateMap.get(pId_Big)) <= 0
                           && Utils.obj2double(mProductIdAndStandardPriceMap.get(pId_Big)) <= 0)) {
            helper.getView(R.id.llBigprice).setVisibility(View.GONE);

            helper.getTextView(R.id.tv_big_unit).setText(null);
            helper.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(null);
            helper.getEditTextEx(R.id.edt_big_price).setText(null);
            helper.getView(R.id.btn_big_count_minus).setOnClickListener(null);
            helper.getView(R.id.btn_big_count_plus).setOnClickListener(null);
            // Old watchers are removed before setText, so filling the field from the map cannot
            // fire a watcher still bound to another product and change that product's count.
            helper.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
            helper.getEditTextEx(R.id.edt_big_count).setText(null);

        }else{
            helper.getView(R.id.llBigprice).setVisibility(View.VISIBLE);
            helper.getTextView(R.id.tv_big_unit).setText(bigProductEntity.getProductUnit());
            helper.getTextView(R.id.tv_big_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(helper.getTextView(R.id.tv_big_unit).getText()) ? View.GONE : View.VISIBLE);
            helper.getEditTextEx(R.id.edt_big_price).setText(getCurrentPrice(bigProductEntity));
            helper.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(new OnFocusChangeListener4Price(bigProductEntity));
            helper.getView(R.id.btn_big_count_minus).setOnClickListener(new OnButtonClickListener4CountWhenSubtract(pId_Big, (EditText) helper.getEditTextEx(R.id.edt_big_count)));
            helper.getView(R.id.btn_big_count_plus).setOnClickListener(new OnButtonClickListener4CountWhenAdd(pId_Big, helper.getEditTextEx(R.id.edt_big_count)));
            helper.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
            // Shows the stored count as an integer only when the map has one; otherwise the field
            // is left empty.
            helper.getEditTextEx(R.id.edt_big_count).setText(mSelectedProductIdAndCountMap.containsKey(pId_Big)?NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(pId_Big)):null);
            // The watcher is attached only after the text is set, so binding the row does not
            // rewrite the count map.
            helper.getEditTextEx(R.id.edt_big_count).addTextChangedListener(new OnTextChangedListener4Count(bigProductEntity, helper));
        }

        // Same rule as the big part, applied to the small id; a hidden small section is logged
        // with its SKU and name.
        if(Utils.obj2double(mProductIdAndRateMap.get(pId_Small)) <= 0
                && Utils.obj2double(mProductIdAndStandardPriceMap.get(pId_Small)) <= 0) {
            //当提成和标准价都为空的时候就不显示
            LogEx.w("小包装无法正常显示","当提成和标准价都为空的情况下,就不显示",
                    "sku=",pId_Small, smallProductEntity.getProductName());
            helper.getView(R.id.llSmallprice).setVisibility(View.GONE);
            helper.getTextView(R.id.tv_Small_unit).setText(null);
            helper.getEditTextEx(R.id.edt_Small_price).setOnFocusChangeListener(null);
            helper.getEditTextEx(R.id.edt_Small_price).setText(null);
            helper.getView(R.id.btn_Small_count_minus).setOnClickListener(null);
            helper.getView(R.id.btn_Small_count_minus).setOnClickListener(null);
            helper.getEditTextEx(R.id.edt_Small_count).clearAllTextChangedListener();
            helper.getEditTextEx(R.id.edt_Small_count).setText(null);
        }else{
            helper.getView(R.id.llSmallprice).setVisibility(View.VISIBLE);
            helper.getTextView(R.id.tv_Small_unit).setText(smallProductEntity.getProductUnit());
            helper.getTextView(R.id.tv_Small_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(helper.getTextView(R.id.tv_Small_unit).getText()) ? View.GONE : View.VISIBLE);
            helper.getEditTextEx(R.id.edt_Small_price).setText(getCurrentPrice(smallProductEntity));
            helper.getEditTextEx(R.id.edt_Small_price).setOnFocusChangeListener(new OnFocusChangeListener4Price(smallProductEntity));
            helper.getView(R.id.btn_Small_count_minus).setOnClickListener(new OnButtonClickListener4CountWhenSubtract(pId_Small, helper.getEditTextEx(R.id.edt_Small_count)));
            helper.getView(R.id.btn_Small_count_plus).setOnClickListener(new OnButtonClickListener4CountWhenAdd(pId_Small, helper.getEditTextEx(R.id.edt_Small_count)));
            // Same order as the big count field: clear watchers, set text from the map, then
            // attach the watcher.
            helper.getEditTextEx(R.id.edt_Small_count).clearAllTextChangedListener();
            helper.getEditTextEx(R.id.edt_Small_count).setText(mSelectedProductIdAndCountMap.containsKey(pId_Small)?NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(pId_Small)):null);
            helper.getEditTextEx(R.id.edt_Small_count).addTextChangedListener(new OnTextChangedListener4Count(smallProductEntity, helper));
        }

        // Runs last so it reads the count fields and rate labels just filled for this product.
        refreshFenChengAmount(helper);
    }

    @Nullable
    public String getBigProductIdBySKU(String productIdSmall){
        ProductEntity bigProductEntity = mSKUAndBigProductIdMap.get(productIdSmall);
        if(bigProductEntity==null){
            return null;
        }else{
            return bigProductEntity.getTID();
        }
    }

    /**
     * Precedence is user override, then org standard price, then the entity's new price, each
     * formatted by NumberFormatUtils.getPrice. With no override and standard price "8", the
     * standard price is returned; the editor text and the totals both use this, so an override
     * changes both.
     */
    public String getCurrentPrice(ProductEntity productEntity){
        if(mSelectedProductIdAndUserInputPriceMap.containsKey(productEntity.getTID())){
            return NumberFormatUtils.getPrice(mSelectedProductIdAndUserInputPriceMap.get(productEntity.getTID()));
        }
        if(mProductIdAndStandardPriceMap.containsKey(productEntity.getTID())){
            return NumberFormatUtils.getPrice(mProductIdAndStandardPriceMap.get(productEntity.getTID()));
        }
        return NumberFormatUtils.getPrice(productEntity.getNewPrice());
    }

    /**
     * Users who are not org managers always get their login org. A manager gets the cached org; if
     * that is blank, the login org is used only when it has no enabled, non-deleted child orgs,
     * and otherwise the blank value is returned.
     */
    public String getSelectedOrgId() {
        if(mSelectedOrgId == null){
            boolean isOrgManager = MS03_OrganizationEntity.isOrgManager();
            if(isOrgManager){
                mSelectedOrgId = mCache.getSelectedOrgId();
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedOrgId)){
                    int subOrgCount = DBHelper.getIntByArgs("select count(0) from MS03_Organization where IsDelete = 0 and IsEnabled = 1 and ParentID = ?1", new String[]{VSfaConfig.getLastLoginEntity().getOrgID()});
                    if(subOrgCount == 0){
                        mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
                    }
                }
            }else{
                mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
            }
        }
        return mSelectedOrgId;
    }
    /**
     * Replaces the org without reloading anything; the price, cost and rate maps keep the old
     * org's values until initData runs again.
     */
    public void setSelectedOrgId(String orgId){
        mSelectedOrgId = orgId;
    }

    @NonNull
    public String getSelectedOrgName(){
        return MS03_OrganizationEntity.DAO.getSelectedOrgName(getSelectedOrgId());
    }

    /**
     * A main-server flag (default BuildConfig.IS_DEV_FOR_JML) picks the price source. The entity
     * maps are rebuilt each call. In self mode each product's StandardPrice, CostPrice and Rate
     * fields are put into the maps without clearing them first, so entries for products no longer
     * loaded stay. Otherwise the three maps are cleared and refilled from the org-specific SQL
     * queries.
     */
    public void initData(){

        boolean isInSelfMode = CM01_LesseeCM.getBoolOnlyFromMainServer("JMLYP_XLSB_UPDATE_TO_RXSB", BuildConfig.IS_DEV_FOR_JML);
        List<ProductEntity> productList4JML_XLSB = new ProductEntity.ProductEntityDao(mContext).getProductList4JML_XLSB(getSelectedOrgId(), isInSelfMode);
        mProductIdAndEntityMap.clear();
        mSKUAndBigProductIdMap.clear();
        for (ProductEntity productEntity : productList4JML_XLSB) {
            mProductIdAndEntityMap.put(productEntity.getTID(), productEntity);
            // A product whose TID equals its SKU is a small item; any other is a big item indexed
            // under the SKU it packs.
            if (!productEntity.getTID().equals(productEntity.getSKU())) {
                mSKUAndBigProductIdMap.put(productEntity.getSKU(), productEntity);
            }
            if (isInSelfMode) {
                mProductIdAndStandardPriceMap.put(productEntity.getTID(), productEntity.getValueNoNull("StandardPrice"));
                mProductIdAndCostPriceMap.put(productEntity.getTID(), productEntity.getValueNoNull("CostPrice"));
                mProductIdAndRateMap.put(productEntity.getTID(), productEntity.getValueNoNull("Rate"));
            }
        }
        if (!isInSelfMode) {
            mProductIdAndStandardPriceMap.clear();
            mProductIdAndStandardPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_org_standard_price, new String[]{getSelectedOrgId()})));
            mProductIdAndCostPriceMap.clear();
            mProductIdAndCostPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_org_cost_price, new String[]{getSelectedOrgId()})));
            mProductIdAndRateMap.clear();
            mProductIdAndRateMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_org_rate, new String[]{getSelectedOrgId()})));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Appends the returned ids, then sorts the whole list by product name, with ids lacking a
        // loaded entity placed first, and rebinds it.
        if (REQUEST_CODE_ADDPRODUCT == requestCode && resultCode == 2) {
            ArrayList<String> pIdSelectedList = data.getStringArrayListExtra("ProductData");
            if (pIdSelectedList != null && pIdSelectedList.size() > 0) {
                mSelectedSKUList.addAll(pIdSelectedList);
                Collections.sort(mSelectedSKUList, new Comparator<String>() {
                    @Override
                    public int compare(String pId0, String pId1) {
                        ProductEntity entry0 = mProductIdAndEntityMap.get(pId0);
                        ProductEntity entry1 = mProductIdAndEntityMap.get(pId1);
                        // Reference equality covers both "both null" and "same entity", which also
                        // keeps the comparator consistent for duplicate ids.
                        if (entry0 == entry1) {
                            return 0;
                        } else if (entry0 == null) {
                            return -1;
                        } else if (entry1 == null) {
                            return +1;
                        } else {
                            return entry0.getProductName().compareTo(entry1.getProductName());
                        }
                    }
                });
                setOriginalItems(mSelectedSKUList);
                refresh();
            }
        }
    }

    @Override
    protected List<String> performFiltering(List<String> originalItems, CharSequence filter, Object... extraParams) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(filter)) {
            return originalItems;
        }
        final String key = filter.toString().toLowerCase();
        final List<String> newItems = new ArrayList<String>();
        for (String productId : originalItems) {
            final ProductEntity productEntity = mProductIdAndEntityMap.get(productId);
            final boolean isSmall_isMatch = performFiltering_isMatch(productEntity, key);

            if (isSmall_isMatch) {
                newItems.add(productId);
            } else {
                final ProductEntity productEntity_big = mSKUAndBigProductIdMap.get(productId);
                if (productEntity_big != null) {
                    final boolean isBig_isMatch = performFiltering_isMatch(productEntity_big, key);
                    if (isBig_isMatch) {
                        newItems.add(productId);
                    }
                }
            }
        }
        return newItems;
    }

    /**
     * True when the lowercased name, barcode or product number contains the key, or when
     * HanziToPinyinUtils matches the key against the name's pinyin (called with 7).
     */
    private boolean performFiltering_isMatch(ProductEntity productEntity, String key) {
        return productEntity.getProductName().toLowerCase().contains(key)
                || HanziToPinyinUtils.matchKeyWord2PinYin(productEntity.getProductName(), key, 7)
                || productEntity.getBarCode().toLowerCase().contains(key)
                || productEntity.getProductNumber().toLowerCase().contains(key);
    }

    /**
     * Computes the row's FenCheng total from what the row shows: big count times the big rate
     * label plus small count times the small rate label, with each part and the sum raised to zero
     * if negative. For example, big count 2 at rate 1.50 plus small count 3 at 0.20 gives 3.00 +
     * 0.60 = 3.60, formatted into R.string.z1109.
     */
    private void refreshFenChengAmount(ViewHolder helper) {
        BigDecimal fenChengPrice1 = Utils.obj2BigDecimal(helper.getTextView(R.id.edt_big_count).getText(), 0.0).multiply(Utils.obj2BigDecimal(helper.getTextView(R.id.tvBigFenChengBiLi).getText(), 0.0));
        fenChengPrice1 = (fenChengPrice1.compareTo(BigDecimal.ZERO) < 0?BigDecimal.ZERO:fenChengPrice1);
        BigDecimal fenChengPrice2 = Utils.obj2BigDecimal(helper.getTextView(R.id.edt_Small_count).getText(), 0.0).multiply(Utils.obj2BigDecimal(helper.getTextView(R.id.tvSmallFenChengBiLi).getText(), 0.0));
        fenChengPrice2 = (fenChengPrice2.compareTo(BigDecimal.ZERO) < 0?BigDecimal.ZERO:fenChengPrice2);
        BigDecimal fenChengPrice = fenChengPrice1.add(fenChengPrice2);
        fenChengPrice = (fenChengPrice.compareTo(BigDecimal.ZERO) < 0?BigDecimal.ZERO:fenChengPrice);
        helper.getTextView(R.id.tvTotalFenCheng).setText(String.format(TextUtils.getString(R.string.z1109),NumberFormatUtils.getPrice(fenChengPrice)));
    }

    /**
     * Walks every selected SKU and adds both its small and big contributions; a row without a big
     * product passes a null id, which finds no count and adds zero.
     */
    public void refreshTotalAmount() {

        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumFenChengAmount = BigDecimal.ZERO;
        for (String pId_Small : mSelectedSKUList) {
            String pId_Big = getBigProductIdBySKU(pId_Small);
            sumAmount = sumAmount.add(refreshTotalAmount_getTotalAmount(pId_Small)).add(refreshTotalAmount_getTotalAmount(pId_Big));
            sumFenChengAmount = sumFenChengAmount.add(refreshTotalAmount_getTotalFenCheng(pId_Small)).add(refreshTotalAmount_getTotalFenCheng(pId_Big));
        }
        onTotalAmountChanged(NumberFormatUtils.getPrice(sumAmount));
        onFenChengAmountChanged(NumberFormatUtils.getPrice(sumFenChengAmount));
    }

    /**
     * Zero when the count is missing or its integer part is at or below zero; otherwise
     * getCurrentPrice times count, so price "12.50" and count 4 give 50.00.
     */
    private BigDecimal refreshTotalAmount_getTotalAmount(String pId) {
        BigDecimal count = mSelectedProductIdAndCountMap.get(pId);
        if (count == null || count.intValue() <= 0) {
            return BigDecimal.ZERO;
        }else {
            String currentPrice = getCurrentPrice(mProductIdAndEntityMap.get(pId));
            return Utils.obj2BigDecimal(currentPrice,0.0).multiply(count);
        }
    }
    /**
     * Uses the map rate when its key exists, else the entity rate; count 3 at rate 0.5 gives 1.5,
     * and any result at or below zero becomes zero.
     */
    private BigDecimal refreshTotalAmount_getTotalFenCheng(String pId) {
        BigDecimal count = mSelectedProductIdAndCountMap.get(pId);
        if (count == null || count.intValue() <= 0) {
            return BigDecimal.ZERO;
        }else {
            ProductEntity productInfo = mProductIdAndEntityMap.get(pId);
            BigDecimal rate = mProductIdAndRateMap.containsKey(pId) ? Utils.obj2BigDecimal(mProductIdAndRateMap.get(pId), 0.0) : Utils.obj2BigDecimal(productInfo.getRate(), 0.0);
            BigDecimal bigDecimal = count.multiply(rate);//提成计算结果
            return bigDecimal.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : bigDecimal;
        }
    }

    /**
     * Each part is replaced only when the cache returns it non-null, so a missing part leaves
     * current state as it is. The org is not restored here; getSelectedOrgId reads it from mCache
     * itself.
     */
    public void restoreFromCache() {
        List<String> productIdList = mCache.getProductIdSelectedList();
        if (productIdList != null) {
            mSelectedSKUList.clear();
            mSelectedSKUList.addAll(productIdList);
        }
        Map<String, BigDecimal> productIdAndPriceMap = mCache.getProductIdAndPriceMap();
        if (productIdAndPriceMap != null ) {
            mSelectedProductIdAndUserInputPriceMap.clear();
            mSelectedProductIdAndUserInputPriceMap.putAll(productIdAndPriceMap);
        }
        Map<String, BigDecimal> productIdAndCountMap = mCache.getProductIdAndCountMap();
        if (productIdAndCountMap != null ) {
            mSelectedProductIdAndCountMap.clear();
            mSelectedProductIdAndCountMap.putAll(productIdAndCountMap);
        }
    }

    /**
     * Rebuilds rows from the latest saved record, then, if counts were loaded, shows how many and
     * clears them, so the rows stay while every quantity starts empty; price overrides are left as
     * they are.
     */
    public void restoreWhenInAddMode() {
        String lastSalePutId = MS214_SalePutEntity.DAO.getLastTid();
        restoreWhenInEditMode(lastSalePutId);

        if(mSelectedProductIdAndCountMap.size() > 0) {
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1649), mSelectedProductIdAndCountMap.size()));
            LogEx.d(this.getClass().getSimpleName(), "restoreWhenInAddMode.上次上报选择的产品数量=", mSelectedProductIdAndCountMap.size());
            mSelectedProductIdAndCountMap.clear();
        }
    }

    /**
     * For each saved id and count, ids not loaded by initData are logged and skipped. Each id is
     * mapped to its SKU so a big and a small product share one row, a row is added only once, and
     * the count is stored under the saved id. For example, big id B with SKU S and count "2" gives
     * row S and count entry B→2.
     */
    public void restoreWhenInEditMode(String salePutId) {
        Map<String, String> orgProductIdAndCount = TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(salePutId);
        for (Map.Entry<String, String> entry : orgProductIdAndCount.entrySet()) {
            String productId = entry.getKey();
            final ProductEntity productInfo = mProductIdAndEntityMap.get(productId);
            if(productInfo == null){
                LogEx.w(this.getClass().getSimpleName(),"TS87_SalePutProduct获取到的产品ID已经找不到了。","pId=",productId);
                continue;
            }
            // For a small item the SKU equals the id, so in both cases the result is the product's
            // SKU.
            final String pId_Small = productInfo.getSKU().equals(productId)?productId:productInfo.getSKU();
            if(!mSelectedSKUList.contains(pId_Small)) {
                mSelectedSKUList.add(pId_Small);
            }
            final String countStr = entry.getValue();
            mSelectedProductIdAndCountMap.put(productId, Utils.obj2BigDecimal(countStr, 0.0));
        }
    }

    /**
     * Writes org, row list, price overrides and counts into the state manager, and calls commit
     * only after every field is set.
     */
    public void save2cache() {
        mCache.setSelectedOrgId(getSelectedOrgId());
        mCache.setProductIdList(mSelectedSKUList);
        mCache.setProductIdAndPriceMap(mSelectedProductIdAndUserInputPriceMap);
        mCache.setProductIdAndCountMap(mSelectedProductIdAndCountMap);
        mCache.commit();
    }

    /**
     * Checks a price editor when it loses focus and keeps or drops the override for its product.
     */
    private final class OnFocusChangeListener4Price implements View.OnFocusChangeListener {
        private final ProductEntity mProductEntity;

        OnFocusChangeListener4Price(ProductEntity productEntity) {
            mProductEntity = productEntity;
        }

        /**
         * Returns true only when an override should be kept. Empty input is reset to the new
         * price; unreadable input keeps focus; input equal to the price that getCurrentPrice falls
         * back to stores nothing; unless
         * both min and max are above zero, any other price is reset; otherwise out-of-range input
         * is clamped to min or max.
         */
        private boolean isPriceValidAndChanged(EditText et) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(et.getText().toString())) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1066));
                et.setText(NumberFormatUtils.getPrice(mProductEntity.getNewPrice()));
                return false; //没有填写售价，就不允许选择了
            }

            // -1 is the parse-failure sentinel, so typed text equal to -1 is handled as unreadable
            // and focus is requested back.
            Double price = Utils.obj2double(et.getText().toString(), -1.0);
            if (price == -1.0) {
                ToastEx.makeTextAndShowLong(R.string.info_error);
                et.requestFocus();
                return false;
            }

            // onFocusChange has already removed the override, so this compares with the standard
            // or new price; typing that price leaves no override.
            if(price == Utils.obj2double(getCurrentPrice(mProductEntity), 0.0)){
                return false;
            }

            Double m_MinPrice = Utils.obj2double(mProductEntity.getNewMinPrice(), 0.0);
            Double m_MaxPrice = Utils.obj2double(mProductEntity.getNewMaxPrice(), 0.0);
            // If either bound is zero, only the new price is accepted; with min 0, max 20 and new
            // price 10, typing 12 resets the field to 10.
            if ((m_MaxPrice == 0.0)||(m_MinPrice == 0.0)) {
                if(price != Utils.obj2double(mProductEntity.getNewPrice(), 0.0)){
                    //如果卖价的最大值和最小值为空，或者为0的情况下是不允许进行自由修改的
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_count_can_not_change_price));
                    et.setText(NumberFormatUtils.getPrice(mProductEntity.getNewPrice()));
                    return false;
                }
            }else{
                // Out-of-range input is clamped in the field and still returns true; with min 5
                // and max 20, typing 3 sets "5.0", and onFocusChange then stores 5.0 because it
                // reads the field after this call.
                if (price < m_MinPrice) {//按最低价修正
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_can_not_lower_minPrice, String.valueOf(m_MinPrice)));
                    et.setText(String.valueOf(m_MinPrice));
                } else if (price > m_MaxPrice) {//按最大价修正
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_can_not_biger_maxPrice, String.valueOf(m_MaxPrice)));
                    et.setText(String.valueOf(m_MaxPrice));
                }
                return true;
            }
            return true;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Acts only on focus loss, and skips work when the activity is finishing.
            if (hasFocus) return;
            if( ((Activity)v.getContext()).isFinishing()) return;

            EditText et = (EditText) v;

            // Removing first means a rejected entry leaves no override, and the check above
            // compares against the fallback price.
            mSelectedProductIdAndUserInputPriceMap.remove(mProductEntity.getTID());
            if (isPriceValidAndChanged(et)) {
                mSelectedProductIdAndUserInputPriceMap.put(mProductEntity.getTID(), Utils.obj2BigDecimal(et.getText().toString(),0.0));
            }
            // Only the grand totals are recomputed; the row's FenCheng label depends on count and
            // rate, not price.
            refreshTotalAmount();
        }
    }

    /**
     * Lowers one product's count by one from the minus button.
     */
    private class OnButtonClickListener4CountWhenSubtract implements View.OnClickListener{
        private final String pId;
        private final EditText edtCount;

        public OnButtonClickListener4CountWhenSubtract(String pId, EditText edtCount) {
            this.pId = pId;
            this.edtCount = edtCount;
        }

        @Override
        public void onClick(View v) {
            // With no count stored, the field is cleared and a short notice is shown.
            if(!mSelectedProductIdAndCountMap.containsKey(pId)){
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1307));
                edtCount.setText(null);
                return;
            }
            BigDecimal subtraction = mSelectedProductIdAndCountMap.get(pId).subtract(BigDecimal.ONE);
            // A count that would fall to zero or below is removed rather than stored, so count 1
            // becomes no entry and an empty field.
            if(subtraction.intValue()<=0){
                mSelectedProductIdAndCountMap.remove(pId);
                edtCount.setText(null);
                return;
            }
            mSelectedProductIdAndCountMap.put(pId, subtraction);
            // setText fires the count watcher on this field, which re-reads the value into the map
            // and recomputes the row and grand totals.
            edtCount.setText(NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(pId)));
        }
    }

    /**
     * Raises one product's count by one; a missing count starts at zero, so the first press gives
     * 1.
     */
    private class OnButtonClickListener4CountWhenAdd implements View.OnClickListener{
        private final String pId;
        private final EditTextEx edtCount;

        public OnButtonClickListener4CountWhenAdd(String pId, EditTextEx edtCount) {
            this.pId = pId;
            this.edtCount = edtCount;
        }

        @Override
        public void onClick(View v) {
            BigDecimal count = mSelectedProductIdAndCountMap.get(pId);
            if(count == null){
                count = BigDecimal.ZERO;
            }
            mSelectedProductIdAndCountMap.put(pId, count.add(BigDecimal.ONE));
            v.setVisibility(View.VISIBLE);
            // As with the minus button, the new text passes through the field's watcher, which
            // refreshes the totals.
            edtCount.setText(NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(pId)));
        }
    }

    /**
     * Keeps the count map in step with typed text in a count field.
     */
    private class OnTextChangedListener4Count implements TextWatcher {
        private final ProductEntity mProductEntity;
        private final ViewHolder mViewHolder;

        public OnTextChangedListener4Count(ProductEntity productEntity, ViewHolder helper) {
            mProductEntity = productEntity;
            this.mViewHolder = helper;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                mSelectedProductIdAndCountMap.remove(mProductEntity.getTID());
                if( !TextUtils.isEmptyOrOnlyWhiteSpace(s.toString()) && (Utils.obj2int(s.toString(), -1)==-1)) {
                    s.clear();
                    s.clearSpans();
                    ToastEx.makeTextAndShowLong(R.string.info_error);
                    return;
                }
                BigDecimal count = Utils.obj2BigDecimal(s, 0.0);
                if (count.intValue() < 0) {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1307));
                    return;
                } else if (count.intValue() == 0) {
                    return;
                }
                mSelectedProductIdAndCountMap.put(mProductEntity.getTID(), count);
            }finally {
                refreshFenChengAmount(this.mViewHolder);
                refreshTotalAmount();
            }
        }
    }
}
