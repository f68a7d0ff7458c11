/*
 * Builds a product order list in which each row is a selected SKU (the small unit), optionally
 * paired with a big-unit product that shares its SKU, and tracks per-product counts and
 * user-entered prices. initData loads the product entities for the selected org and the org's
 * standard price, cost price and rate lookups. onActivityResult appends picked SKUs, and
 * convertView binds each row and attaches listeners that change the shared count and price maps.
 * Each change recomputes the row's commission and the list-wide totals, which go to the abstract
 * setTotalAmount and setFenChengAmount. InnerCache persists the selection, counts, prices and org
 * through save2cache and restoreFromCache, and initData must run before rows are bound or totals
 * computed.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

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

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public abstract class JMLXLSB_ListAdapter extends BaseAdapterEx3<String> {
    /**
     * User-entered prices keyed by product TID, for both small-unit SKU IDs and big-unit TIDs;
     * getCurrentPrice prefers these over the org standard price and the entity price, and the
     * focus listener only keeps an entry when the price check returns true.
     */
    public final Map<String, BigDecimal> mSelectedProductIdAndUserInputPriceMap= new HashMap<>();
    /**
     * Counts keyed by small-unit SKU ID or big-unit TID; the count watcher and the minus button
     * remove an entry instead of storing a value whose intValue is zero or less, so a present key
     * normally means a positive count.
     */
    public final Map<String, BigDecimal> mSelectedProductIdAndCountMap= new HashMap<>();
    /**
     * Org-specific commission rates loaded in initData, held as strings and parsed when used; an
     * entry here overrides the entity's own rate both in the row display and in the totals.
     */
    public final Map<String, String> mProductIdAndRateMap= new HashMap<>();
    /**
     * Org standard prices loaded in initData; second in getCurrentPrice's precedence, after user
     * input and before the entity's NewPrice.
     */
    public final Map<String, String> mProductIdAndStandardPriceMap= new HashMap<>();

    /**
     * Org cost prices loaded in initData; used only for the cost price labels in convertView,
     * where they override the entity's cost price.
     */
    public final Map<String, String> mProductIdAndCostPriceMap= new HashMap<>();

    /**
     * Selected SKU IDs, in display order. This same list instance is registered as the adapter's
     * original items, so deletions through getOriginaItems() change it directly. It also drives
     * the totals, the save check and the cache.
     */
    public final ArrayList<String> mSelectedSKUList= new ArrayList<>();

    /**
     * Every product returned by initData, keyed by TID; convertView, the totals and the filter all
     * assume each selected ID has an entry here.
     */
    public final Map<String, ProductEntity> mProductIdAndEntityMap= new HashMap<>();

    /**
     * Keyed by SKU, with the value being the product whose TID differs from that SKU, i.e. the
     * row's big unit; if several such products share a SKU, the last one put in initData wins.
     */
    public final Map<String, ProductEntity> mSKUAndBigProductIdMap= new HashMap<>();

    /**
     * Preference-backed store whose name is the org ID passed to the constructor.
     */
    public final InnerCache mCache;

    /**
     * No initial items are passed; registering mSelectedSKUList as the original items lets later
     * additions and removals on that list show up in the adapter.
     */
    public JMLXLSB_ListAdapter(Context context, String orgId) {
        super(context, R.layout.jml_xlsb_add_list_item, null);
        setOriginalItems(mSelectedSKUList);
        mCache = new InnerCache(orgId);
    }

    @NonNull
    public static String getSelectedOrgName(String orgId) {
        // Returns an empty string instead of null when no organization row matches the ID.
        return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT OrgName FROM MS03_Organization WHERE TID = ?1",new String[]{orgId}));
    }

    public static boolean isOrgManager() {
        // True only when the logged-in person's PersonTypeKey in their login org parses to 1; a
        // missing row or unparseable value falls back to 0 and gives false. Each call runs a
        // query.
        return Utils.obj2int(DBHelper.getStringByArgs("SELECT PersonTypeKey FROM RS01_Person_Org WHERE IsDelete = 0 AND OrgID = ?1 AND PersonID = ?2",new String[]{VSfaConfig.getLastLoginEntity().getOrgID(), VSfaConfig.getLastLoginEntity().getPersonID()}),0) == 1;
    }

    /** @return 返回未检查通过的产品Name的集合*/
    @NonNull
    public List<String> checkIsOk4Save() {
        // A product fails when neither its small-unit count nor its big-unit count is above zero.
        // For example, small 0 and big 2 passes, while small 0 with no big unit fails. When there
        // is no big unit, pid is null and the HashMap lookup returns null, which counts as zero.
        // intValue truncates, so a count of 0.5 is treated as zero.
        List<String> result = new ArrayList<>();
        for(String skuPid : mSelectedSKUList) {
            String pid = getBigProductIdBySKU(skuPid);

            BigDecimal count = mSelectedProductIdAndCountMap.get(skuPid);//取小单位的订货量
            boolean isSmallUnitCountZero = count == null || count.intValue() <= 0;
            BigDecimal bigUnitCount = mSelectedProductIdAndCountMap.get(pid);//取大单位的订货量
            boolean isBigUnitCountZero = bigUnitCount == null || bigUnitCount.intValue() <= 0;

            if(isSmallUnitCountZero && isBigUnitCountZero) {
                // Reads the name from the entity map, so initData must have loaded every selected
                // SKU before this runs.
                result.add(String.format("%s", mProductIdAndEntityMap.get(skuPid).getProductName()));
            }
        }
        return result;
    }

    /**
     * Session store for an unsaved list. Every setter commits immediately, and the map and list
     * setters remove their key for null or empty input. A later getter then returns null, which
     * restoreFromCache treats as nothing to restore.
     */
    public static class InnerCache extends BaseState {
        public InnerCache(String name) {
            super(name);
        }

        public String getLastEditId() {
            return getString("LastEditId","");
        }

        public void setLastEditId(String lastEditId) {
            putString("LastEditId",lastEditId).commit();
        }

        @Nullable
        public Map<String, BigDecimal> getProductIdAndCountMap() {
            // Reads with a null default so a missing key can be told apart from a stored value;
            // the JSON is parsed through a Gson TypeToken into a HashMap of BigDecimal.
            String json = mPreferences.getString(".ProductIdAndCountMap", null);
            if(json == null) {
                return null;
            }
            TypeToken<HashMap<String, BigDecimal>> type = new TypeToken<HashMap<String, BigDecimal>>() {};
            return JsonUtils.fromJson(json,type.getType());
        }

        public void setProductIdAndCountMap(@Nullable Map<String, BigDecimal> productIdAndCountMap) {
            // An empty map removes the key instead of storing an empty JSON object, so the getter
            // returns null and not an empty map.
            if(productIdAndCountMap == null || productIdAndCountMap.size() == 0) {
                remove(".ProductIdAndCountMap").commit();
            } else {
                String json = JsonUtils.toJson(productIdAndCountMap);
                putString(".ProductIdAndCountMap", json).commit();
            }
        }

        @Nullable
        public Map<String, BigDecimal> getProductIdAndPriceMap() {
            String json = mPreferences.getString(".ProductIdAndPriceMap", null);
            if(json == null) {
                return null;
            }
            TypeToken<HashMap<String, BigDecimal>> type = new TypeToken<HashMap<String, BigDecimal>>() {};
            return JsonUtils.fromJson(json,type.getType());
        }

        public void setProductIdAndPriceMap(@Nullable Map<String, BigDecimal> productIdAndPriceMap) {
            if(productIdAndPriceMap == null|| productIdAndPriceMap.size() == 0) {
                remove(".ProductIdAndPriceMap").commit();
            } else {
                String json = JsonUtils.toJson(productIdAndPriceMap);
                putString(".ProductIdAndPriceMap", json).commit();
            }
        }

        @Nullable
        public List<String> getProductIdSelectedList() {
            // Paired with setProductIdList, which writes the same ".ProductIdSelectedList" key.
            String json = mPreferences.getString(".ProductIdSelectedList", null);
            if(json == null) {
                return null;
            }
            TypeToken<ArrayList<String>> type = new TypeToken<ArrayList<String>>() {};
            return JsonUtils.fromJson(json,type.getType());
        }

        public String getSelectedCustomerEntityJson() {
            // Returns an empty string when nothing has been stored.
            return getString("SelectedCustomerEntityJson","");
        }

        public void setSelectedCustomerEntityJson(String selectedCustomerEntityJson) {
            putString("SelectedCustomerEntityJson", selectedCustomerEntityJson).commit();
        }

        @NonNull
        public String getSelectedOrgId() {
            // Stored under the key "mSelectedOrgId"; returns an empty string when never saved, and
            // the outer getSelectedOrgId can then return that empty value for an org manager.
            return getString("mSelectedOrgId","");
        }

        public void setSelectedOrgId(String selectedOrgId) {
            putString("mSelectedOrgId", selectedOrgId).commit();
        }

        public void setProductIdList(@Nullable List<String> productIdList) {
            // Null or empty lists remove the key, mirroring the map setters.
            if(productIdList == null || productIdList.size() == 0) {
                remove(".ProductIdSelectedList").commit();
            } else {
                String json = JsonUtils.toJson(productIdList);
                putString(".ProductIdSelectedList", json).commit();
            }
        }
    }

    @Override
    public void convertView(ViewHolder holder, final String pId_Small) {
        // The row item is the small-unit SKU ID; its entity is assumed present, since its name is
        // read without a null check.
        final ProductEntity productEntity_Small = mProductIdAndEntityMap.get(pId_Small);

        ProductImageHelper.showProductImage(pId_Small,holder.getImageView(R.id.imgProductImage));
        ((TextView)holder.getView(R.id.tvProductName)).setText(productEntity_Small.getProductName());

        // A null result means the row has only a small unit. The big-unit widgets are then hidden
        // and cleared in each block below, so a recycled view keeps no values from a previous row.
        final ProductEntity productEntity_Big = mSKUAndBigProductIdMap.get(pId_Small);

        //region 大小单位的成本价+大小单位的单位
        final String pId_Big;
        if(productEntity_Big == null) {
            pId_Big = null;
            holder.getView(R.id.llBig).setVisibility(View.GONE);
            holder.getTextView(R.id.tvBigCostPrice).setText(null);
            holder.getTextView(R.id.tvBigUnitPrice).setText(null);
        } else {
            pId_Big = productEntity_Big.getTID();
            holder.getView(R.id.llBig).setVisibility(View.VISIBLE);
            // The org cost price map wins over the entity's cost price; the small unit below
            // follows the same rule.
            if(mProductIdAndCostPriceMap.containsKey(pId_Big)) {
                holder.getTextView(R.id.tvBigCostPrice).setText(NumberUtils.getPrice(mProductIdAndCostPriceMap.get(pId_Big)));
            } else {
                holder.getTextView(R.id.tvBigCostPrice).setText(NumberUtils.getPrice(productEntity_Big.getCostPrice()));
            }
            // With a blank unit the label is just the currency word; otherwise it is the currency
            // word followed by "/" and the unit.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(productEntity_Big.getProductUnit())) {
                holder.getTextView(R.id.tvBigUnitPrice).setText("元");
            } else {
                holder.getTextView(R.id.tvBigUnitPrice).setText(String.format("元/%s", productEntity_Big.getProductUnit()));
            }
        }

        if(mProductIdAndCostPriceMap.containsKey(pId_Small)) {
            holder.getTextView(R.id.tvSmallCostPrice).setText(NumberUtils.getPrice(mProductIdAndCostPriceMap.get(pId_Small)));
        } else {
            holder.getTextView(R.id.tvSmallCostPrice).setText(NumberUtils.getPrice(productEntity_Small.getCostPrice()));
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(productEntity_Small.getProductUnit())) {
            holder.getTextView(R.id.tvSmallUnitPrice).setText("元");
        } else {
            holder.getTextView(R.id.tvSmallUnitPrice).setText(String.format("元/%s", productEntity_Small.getProductUnit()));
        }
        //endregion

        //region 大小单位的提成比例
        if(productEntity_Big == null) {
            holder.getView(R.id.llBig).setVisibility(View.GONE);
            holder.getTextView(R.id.tvBigFenChengBiLi).setText(null);
        } else {
            holder.getView(R.id.llBig).setVisibility(View.VISIBLE);
            if(mProductIdAndRateMap.containsKey(pId_Big)) {
                holder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberUtils.getPrice(mProductIdAndRateMap.get(pId_Big)));
            } else {
                holder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberUtils.getPrice(productEntity_Big.getRate()));
            }
        }

        if(mProductIdAndRateMap.containsKey(pId_Small)){
            holder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberUtils.getPrice(mProductIdAndRateMap.get(pId_Small)));
        } else {
            holder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberUtils.getPrice(productEntity_Small.getRate()));
        }
        //endregion

        //region 点击删除
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getOriginaItems().remove(pId_Small);
                                getItems().remove(pId_Small);
                                // Both units' counts and prices are dropped; pId_Big is null for
                                // single-unit rows, and removing a null key from a HashMap does
                                // nothing.
                                mSelectedProductIdAndUserInputPriceMap.remove(pId_Small);
                                mSelectedProductIdAndCountMap.remove(pId_Small);
                                mSelectedProductIdAndUserInputPriceMap.remove(pId_Big);
                                mSelectedProductIdAndCountMap.remove(pId_Big);
                                // Totals are recomputed before refresh so the footer reflects the
                                // removal even though the list has not yet rebound.
                                refreshTotalAmount();
                                refresh();
                            }
                        })
                        .show();
            }
        });
        //endregion

        //region 大单位的价格
        if(productEntity_Big == null) {
            holder.getView(R.id.llBigprice).setVisibility(View.GONE);
            holder.getTextView(R.id.tv_big_unit).setText(null);
            holder.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(null);
            holder.getEditTextEx(R.id.edt_big_price).setText(null);
            holder.getView(R.id.btn_big_count_minus).setOnClickListener(null);
            holder.getView(R.id.btn_big_count_plus).setOnClickListener(null);
            // Listeners are detached before the text is cleared so that clearing does not fire a
            // watcher still bound to the previous row's product.
            holder.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
            holder.getEditTextEx(R.id.edt_big_count).setText(null);
        }else {
            holder.getView(R.id.llBigprice).setVisibility(View.VISIBLE);

            holder.getTextView(R.id.tv_big_unit).setText(productEntity_Big.getProductUnit());
            holder.getTextView(R.id.tv_big_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(holder.getTextView(R.id.tv_big_unit).getText()) ? View.GONE : View.VISIBLE);
            // The price field is shown disabled, with its value taken from getCurrentPrice's
            // precedence.
            holder.getEditTextEx(R.id.edt_big_price).setEnabled(false);
            holder.getEditTextEx(R.id.edt_big_price).setText(getCurrentPrice(productEntity_Big));
            holder.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(new OnFocusChangeListener4Price(productEntity_Big));

            holder.getView(R.id.btn_big_count_minus).setOnClickListener(new OnButtonClickListener4CountWhenSubtract(pId_Big, holder.getEditTextEx(R.id.edt_big_count)));
            holder.getView(R.id.btn_big_count_plus).setOnClickListener(new OnButtonClickListener4CountWhenAdd(pId_Big, holder.getEditTextEx(R.id.edt_big_count)));
            // The watcher is removed before setText and added again afterwards. Filling in the
            // stored count therefore does not run afterTextChanged, and recycled views do not
            // collect several watchers.
            holder.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
            // Shows the stored count as an integer, or leaves the field empty when the product has
            // no entry.
            holder.getEditTextEx(R.id.edt_big_count).setText(mSelectedProductIdAndCountMap.containsKey(pId_Big) ? NumberUtils.getInt(mSelectedProductIdAndCountMap.get(pId_Big)) : null);
            holder.getEditTextEx(R.id.edt_big_count).addTextChangedListener(new OnTextChangedListener4Count(productEntity_Big, holder));
        }
        //endregion

        //region 小单位的价格
        holder.getTextView(R.id.tv_Small_unit).setText(productEntity_Small.getProductUnit());
        holder.getTextView(R.id.tv_Small_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(holder.getTextView(R.id.tv_Small_unit).getText()) ? View.GONE : View.VISIBLE);
        holder.getEditTextEx(R.id.edt_Small_price).setEnabled(false);
        holder.getEditTextEx(R.id.edt_Small_price).setText(getCurrentPrice(productEntity_Small));
        holder.getEditTextEx(R.id.edt_Small_price).setOnFocusChangeListener(new OnFocusChangeListener4Price(productEntity_Small));


        // The same listener classes serve both units; only the product ID and the target field
        // differ.
        holder.getView(R.id.btn_Small_count_minus).setOnClickListener(new OnButtonClickListener4CountWhenSubtract(pId_Small, holder.getEditTextEx(R.id.edt_Small_count)));
        holder.getView(R.id.btn_Small_count_plus).setOnClickListener(new OnButtonClickListener4CountWhenAdd(pId_Small, holder.getEditTextEx(R.id.edt_Small_count)));
        holder.getEditTextEx(R.id.edt_Small_count).clearAllTextChangedListener();
        holder.getEditTextEx(R.id.edt_Small_count).setText(mSelectedProductIdAndCountMap.containsKey(pId_Small) ? NumberUtils.getInt(mSelectedProductIdAndCountMap.get(pId_Small)) : null);
        holder.getEditTextEx(R.id.edt_Small_count).addTextChangedListener(new OnTextChangedListener4Count(productEntity_Small, holder));
        //endregion

        refreshFenChengAmount(holder);
    }

    @Nullable
    public String getBigProductIdBySKU(String pId) {
        ProductEntity productEntity = mSKUAndBigProductIdMap.get(pId);
        if(productEntity == null) {
            return null;
        } else {
            return productEntity.getTID();
        }
    }

    /**
     * Price precedence is user input, then org standard price, then the entity's NewPrice, always
     * formatted by NumberUtils.getPrice. For example, a user price of 12 wins over a standard
     * price of 10.
     */
    public String getCurrentPrice(ProductEntity productEntity) {
        if (mSelectedProductIdAndUserInputPriceMap.containsKey(productEntity.getTID())) {
            return NumberUtils.getPrice(mSelectedProductIdAndUserInputPriceMap.get(productEntity.getTID()));
        } else {
            if (mProductIdAndStandardPriceMap.containsKey(productEntity.getTID())) {
                return NumberUtils.getPrice(mProductIdAndStandardPriceMap.get(productEntity.getTID()));
            } else {
                return NumberUtils.getPrice(productEntity.getNewPrice());
            }
        }
    }

    /**
     * Decrements a count by one, for either unit. With no entry, the field is cleared and a
     * message shown; from 1 the result is 0, so the entry is removed and the field cleared. From 3
     * the entry becomes 2. Setting the text fires the row's count watcher, which parses it again
     * and refreshes the totals.
     */
    private class OnButtonClickListener4CountWhenSubtract implements View.OnClickListener {
        private final String pId;
        private final EditText edtCount;

        public OnButtonClickListener4CountWhenSubtract(String pId, EditText edtCount) {
            this.pId = pId;
            this.edtCount = edtCount;
        }

        @Override
        public void onClick(View v) {
            if (!mSelectedProductIdAndCountMap.containsKey(pId)) {
                ToastEx.makeTextAndShowShort("数量不允许为负数!");
                edtCount.setText(null);
                return;
            }
            BigDecimal count = mSelectedProductIdAndCountMap.get(pId).subtract(BigDecimal.ONE);
            if (count.intValue() <= 0) {
                mSelectedProductIdAndCountMap.remove(pId);
                edtCount.setText(null);
            } else {
                mSelectedProductIdAndCountMap.put(pId, count);
                edtCount.setText(NumberUtils.getInt(mSelectedProductIdAndCountMap.get(pId)));
            }
        }
    }

    private class OnButtonClickListener4CountWhenAdd implements View.OnClickListener {
        private final String pId;
        private final EditTextEx edtCount;

        public OnButtonClickListener4CountWhenAdd(String pId, EditTextEx edtCount) {
            this.pId = pId;
            this.edtCount = edtCount;
        }

        @Override
        public void onClick(View v) {
            // A missing entry counts as zero, so the first tap stores 1; setting the text then
            // triggers the count watcher, which re-stores the parsed value and refreshes the
            // totals.
            BigDecimal count = mSelectedProductIdAndCountMap.get(pId);
            if (count == null) {
                count = BigDecimal.ZERO;
            }
            mSelectedProductIdAndCountMap.put(pId, count.add(BigDecimal.ONE));
            v.setVisibility(View.VISIBLE);
            edtCount.setText(NumberUtils.getInt(mSelectedProductIdAndCountMap.get(pId)));
        }
    }

    /**
     * Turns typed text into an entry in the count map for one product (big or small) and keeps the
     * row commission and list totals in step.
     */
    private class OnTextChangedListener4Count implements TextWatcher {

        private final ProductEntity mProductEntity;
        private final ViewHolder mViewHolder;

        public OnTextChangedListener4Count(ProductEntity productEntity, ViewHolder viewHolder) {
            mProductEntity = productEntity;
            mViewHolder = viewHolder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                //移除原有输入的数量
                mSelectedProductIdAndCountMap.remove(mProductEntity.getTID());
                // Non-blank text that does not parse as an int, with -1 as the fallback, is
                // cleared and an error shown. Clearing the editable runs this watcher again with
                // empty text, which takes the zero path.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(editable.toString()) && Utils.obj2int(editable.toString(), -1) == -1) {
                    editable.clear();
                    editable.clearSpans();
                    ToastEx.makeTextAndShowLong(R.string.info_error);
                    return;
                }
                // Blank text parses to the default 0.0 and ends at the zero branch below.
                BigDecimal count = Utils.obj2BigDecimal(editable, 0.0);
                // These early returns still run the finally block.
                if(count.intValue() < 0) {
                    ToastEx.makeTextAndShowShort("数量不允许为负数!");
                    return;
                } else if(count.intValue() == 0) {
                    return;
                }else {
                    mSelectedProductIdAndCountMap.put(mProductEntity.getTID(), count);
                }
            } finally {
                // Runs on every path, including the early returns, so the row commission and the
                // totals never keep a removed count.
                refreshFenChengAmount(mViewHolder);
                refreshTotalAmount();
            }
        }
    }

    private final class OnFocusChangeListener4Price implements View.OnFocusChangeListener {

        private final ProductEntity mProductEntity;

        OnFocusChangeListener4Price(ProductEntity productEntity) {
            mProductEntity = productEntity;
        }

        //检查输入的价格是否有变化(有变化才检查有效性)
        private boolean isPriceValidAndChanged(EditText v) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(v.getText().toString())) {
                ToastEx.makeTextAndShowLong("价格不能为空!");
                v.setText(NumberUtils.getPrice(mProductEntity.getNewPrice()));
                return false;
            }
            Double price = Utils.obj2double(v.getText().toString(), -1.0);
            if (price.doubleValue() == -1.0) {
                ToastEx.makeTextAndShowLong(R.string.info_error);
                v.requestFocus();
                return false;
            } else if (price.doubleValue() == Utils.obj2double(getCurrentPrice(mProductEntity), 0.0)) {
                //如果价格没有变化就不检查了
                return false;
            }

            Double minPrice = Utils.obj2double(mProductEntity.getNewMinPrice(), 0.0);
            Double maxPrice = Utils.obj2double(mProductEntity.getNewMaxPrice(), 0.0);
            // When either bound parses to zero, only NewPrice is accepted. For example, with min 0
            // and NewPrice 10, an entry of 12 is rejected and the field is reset to 10.
            if (maxPrice.doubleValue() == 0.0 || minPrice.doubleValue() == 0.0) {
                if (price.doubleValue() != Utils.obj2double(mProductEntity.getNewPrice(), 0.0)) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_count_can_not_change_price));
                    v.setText(NumberUtils.getPrice(mProductEntity.getNewPrice()));
                    return false;
                } else {
                    return true;
                }
            } else {
                // Out-of-range entries are replaced in the field by the bound and still return
                // true, so the caller stores the clamped value. For example, min 8 and max 15 with
                // an entry of 5 sets the field to "8.0" and stores 8.
                if (price < minPrice) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_can_not_lower_minPrice, String.valueOf(minPrice)));
                    v.setText(String.valueOf(minPrice));
                } else {
                    if (price > maxPrice) {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_can_not_biger_maxPrice, String.valueOf(maxPrice)));
                        v.setText(String.valueOf(maxPrice));
                    }
                }
                return true;
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Acts only when focus is lost; the cast assumes the view's context is an Activity.
            if(hasFocus) {
                return;
            }
            if(((Activity)v.getContext()).isFinishing()){
                return;
            }
            EditText edt = ((EditText) v);
            //先移除原有的价格
            mSelectedProductIdAndUserInputPriceMap.remove(mProductEntity.getTID());
            if (isPriceValidAndChanged(edt)) {
                // Reads the text after isPriceValidAndChanged may have replaced it with a bound.
                mSelectedProductIdAndUserInputPriceMap.put(mProductEntity.getTID(), Utils.obj2BigDecimal(edt.getText().toString(),0.0));
            }
            // Only the list totals are refreshed, because the row commission depends on counts and
            // rates, not on price.
            refreshTotalAmount();
        }
    }

    /**
     * Resolved once and then cached in the field. An org manager gets the org saved in the cache,
     * which may be empty; anyone else gets the login org. setSelectedOrgId replaces the cached
     * value.
     */
    public String getSelectedOrgId() {
        if(mSelectedOrgId == null) {
            if(isOrgManager()) {
                mSelectedOrgId = mCache.getSelectedOrgId();
            } else{
                mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
            }
        }
        return mSelectedOrgId;
    }

    public void setSelectedOrgId(String selectedOrgId) {
        mSelectedOrgId = selectedOrgId;
    }
    /**
     * Null until the first getSelectedOrgId call or an explicit set.
     */
    private String mSelectedOrgId;
    @NonNull
    public String getSelectedOrgName() {
        // Returns an empty string when the resolved org ID matches no organization.
        return getSelectedOrgName(getSelectedOrgId());
    }


    /**
     * Computes the row commission from the displayed texts, not the maps. Each unit's count is
     * multiplied by its rate and clamped at zero, and blank or unparseable text reads as 0. For
     * example, big 2 × 1.5 = 3 and small 4 × 0.5 = 2 shows a commission of 5.
     */
    private void refreshFenChengAmount(final ViewHolder viewHolder) {
        BigDecimal bigCount = Utils.obj2BigDecimal(viewHolder.getTextView(R.id.edt_big_count).getText(), 0.0);
        BigDecimal bigFenCheng = Utils.obj2BigDecimal(viewHolder.getTextView(R.id.tvBigFenChengBiLi).getText(), 0.0);
        bigFenCheng = bigCount.multiply(bigFenCheng);
        if(bigFenCheng.compareTo(BigDecimal.ZERO) < 0) {
            bigFenCheng = BigDecimal.ZERO;
        }
        BigDecimal smallCount = Utils.obj2BigDecimal(viewHolder.getTextView(R.id.edt_Small_count).getText(), 0.0);
        BigDecimal smallFenCheng = Utils.obj2BigDecimal(viewHolder.getTextView(R.id.tvSmallFenChengBiLi).getText(), 0.0);
        smallFenCheng = smallCount.multiply(smallFenCheng);
        if(smallFenCheng.compareTo(BigDecimal.ZERO) < 0) {
            smallFenCheng = BigDecimal.ZERO;
        }
        BigDecimal totalFenCheng = bigFenCheng.add(smallFenCheng);
        if(totalFenCheng.compareTo(BigDecimal.ZERO) < 0) {
            totalFenCheng = BigDecimal.ZERO;
        }
        viewHolder.getTextView(R.id.tvTotalFenCheng).setText(String.format("提成:%s",NumberUtils.getPrice(totalFenCheng)));
    }

    /**
     * Sums price × count and rate × count over every selected SKU and its big unit, then passes
     * the formatted totals to the abstract setters. A SKU without a big unit contributes zero for
     * the null ID.
     */
    public void refreshTotalAmount() {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalFenCheng = BigDecimal.ZERO;
        for (String pId : mSelectedSKUList) {
            String pIdSmall = pId;
            final String pIdBig = getBigProductIdBySKU(pId);
            totalAmount = totalAmount.add(refreshTotalAmount_getTotalAmount(pIdSmall)).add(refreshTotalAmount_getTotalAmount(pIdBig));
            totalFenCheng = totalFenCheng.add(refreshTotalAmount_getTotalFenCheng(pIdSmall)).add(refreshTotalAmount_getTotalFenCheng(pIdBig));
        }
        setTotalAmount(NumberUtils.getPrice(totalAmount));
        setFenChengAmount(NumberUtils.getPrice(totalFenCheng));
    }

    /**
     * Uses getCurrentPrice, so user prices take precedence. For example, a price of 3.50 with a
     * count of 4 gives 14.00; a missing count or one whose intValue is zero or less gives zero.
     */
    private BigDecimal refreshTotalAmount_getTotalAmount(String pId) {
        BigDecimal count = mSelectedProductIdAndCountMap.get(pId);
        if(count == null || count.intValue() <= 0) {
            return BigDecimal.ZERO;
        } else {
            return Utils.obj2BigDecimal(getCurrentPrice(mProductIdAndEntityMap.get(pId)), 0.0).multiply(count);
        }
    }

    /**
     * Uses the org rate when present, otherwise the entity rate; a product of zero or less is
     * returned as zero, so negative rates never reduce the total.
     */
    private BigDecimal refreshTotalAmount_getTotalFenCheng(String pId) {
        BigDecimal count = mSelectedProductIdAndCountMap.get(pId);
        if(count == null || count.intValue() <= 0) {
            return BigDecimal.ZERO;
        } else {
            ProductEntity productEntity = mProductIdAndEntityMap.get(pId);
            BigDecimal bigDecimal = count.multiply(mProductIdAndRateMap.containsKey(pId) ? Utils.obj2BigDecimal(mProductIdAndRateMap.get(pId), 0.0) : Utils.obj2BigDecimal(productEntity.getRate(), 0.0));
            if(bigDecimal.compareTo(BigDecimal.ZERO) <= 0) {
                return BigDecimal.ZERO;
            } else {
                return bigDecimal;
            }
        }
    }

    /** 设置合计金额 */
    protected abstract void setTotalAmount(String totalAmount);

    /**
     * Receives the formatted total commission from refreshTotalAmount.
     */
    protected abstract void setFenChengAmount(String fenChengAmount);

    public void initData() {
        // Calling getSelectedOrgId here may trigger its one-time resolution, including the manager
        // query.
        List<ProductEntity> productEntityList = new ProductEntity.ProductEntityDao(mContext).getProductList4JML_XLSB(getSelectedOrgId());

        // Each product is indexed by TID, and a product whose TID differs from its SKU is also
        // indexed by that SKU as a big unit. For example, a product with TID B1 and SKU S1 becomes
        // the big unit of row S1.
        mProductIdAndEntityMap.clear();
        mSKUAndBigProductIdMap.clear();
        for(ProductEntity productEntity : productEntityList) {
            mProductIdAndEntityMap.put(productEntity.getTID(),productEntity);
            if(!productEntity.getTID().equals(productEntity.getSKU())){
                mSKUAndBigProductIdMap.put(productEntity.getSKU(),productEntity);
            }
        }

        // Each org lookup is cleared before refilling, so values from a previously selected org do
        // not linger.
        mProductIdAndStandardPriceMap.clear();
        mProductIdAndStandardPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_org_standard_price, new String[]{getSelectedOrgId()})));

        mProductIdAndCostPriceMap.clear();
        mProductIdAndCostPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_org_cost_price, new String[]{getSelectedOrgId()})));

        mProductIdAndRateMap.clear();
        mProductIdAndRateMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_org_rate, new String[]{getSelectedOrgId()})));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 10000 with a result code equal to
        // OrderSelectProductActivity_JMLXLSB.INTENT_KEY_WORD_NUM; data is assumed non-null in that
        // case.
        if(requestCode == 10000 && resultCode == OrderSelectProductActivity_JMLXLSB.INTENT_KEY_WORD_NUM) {
            ArrayList<String> addSKUList = data.getStringArrayListExtra("ProductData");
            if(addSKUList != null && addSKUList.size() > 0) {
                mSelectedSKUList.addAll(addSKUList);
                // Sorts by the product name pinyin. IDs with no entity sort first, and identical
                // entity references compare equal.
                Collections.sort(mSelectedSKUList, new Comparator<String>() {
                    @Override
                    public int compare(String pid1, String pid2) {
                        ProductEntity productEntity1 = mProductIdAndEntityMap.get(pid1);
                        ProductEntity productEntity2 = mProductIdAndEntityMap.get(pid2);
                        if(productEntity1 == productEntity2) {
                            return 0;
                        } else if(productEntity1 == null){
                            return -1;
                        } else if(productEntity2 == null) {
                            return 1;
                        } else {
                            return productEntity1.getProductNamePinYin().compareTo(productEntity2.getProductNamePinYin());
                        }
                    }
                });
                // Registering the list again and refreshing rebuilds the displayed items from the
                // updated selection.
                setOriginalItems(mSelectedSKUList);
                refresh();
            }
        }
    }

    @Override
    protected List<String> performFiltering(List<String> originaItems, CharSequence constraint, Object... otherParams) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(constraint)) {
            return originaItems;
        } else {
            constraint = constraint.toString().toLowerCase();
            List<String> result = new ArrayList<>();
            for(String itemId : originaItems) {
                if(performFiltering_isMatch(mProductIdAndEntityMap.get(itemId),(String)constraint)){
                    result.add(itemId);
                } else {
                    ProductEntity productEntity = mSKUAndBigProductIdMap.get(itemId);
                    if(productEntity != null&& performFiltering_isMatch(productEntity,(String)constraint)){
                        result.add(itemId);
                    }
                }
            }
            return result;
        }
    }

    private boolean performFiltering_isMatch(ProductEntity productEntity,String constraint) {
        // Case-insensitive substring match on name, pinyin, barcode and product number; the
        // constraint is already lowercase, and none of these fields may be null.
        return productEntity.getProductName().toLowerCase().contains(constraint) ||
                productEntity.getProductNamePinYin().toLowerCase().contains(constraint) ||
                productEntity.getBarCode().toLowerCase().contains(constraint) ||
                productEntity.getProductNumber().toLowerCase().contains(constraint);
    }

    /**
     * Each part is replaced only when the cache holds a value, so a missing key leaves the current
     * contents. It does not restore the org ID, refresh the list or recompute the totals.
     */
    public void restoreFromCache() {
        List<String> selectedList = mCache.getProductIdSelectedList();
        if(selectedList != null) {
            mSelectedSKUList.clear();
            mSelectedSKUList.addAll(selectedList);
        }

        Map<String,BigDecimal> productIdAndPriceMap = mCache.getProductIdAndPriceMap();
        if(productIdAndPriceMap != null) {
            mSelectedProductIdAndUserInputPriceMap.clear();
            mSelectedProductIdAndUserInputPriceMap.putAll(productIdAndPriceMap);
        }
        Map<String,BigDecimal> productIdAndCountMap = mCache.getProductIdAndCountMap();
        if(productIdAndCountMap != null) {
            mSelectedProductIdAndCountMap.clear();
            mSelectedProductIdAndCountMap.putAll(productIdAndCountMap);
        }
    }

    public void save2cache() {
        // The setters commit one by one; empty collections remove their keys, so a later
        // restoreFromCache leaves those parts as they are.
        mCache.setSelectedOrgId(getSelectedOrgId());
        mCache.setProductIdList(mSelectedSKUList);
        mCache.setProductIdAndPriceMap(mSelectedProductIdAndUserInputPriceMap);
        mCache.setProductIdAndCountMap(mSelectedProductIdAndCountMap);
        mCache.commit();
    }
}
