/*
 * Shows one sale put record, found by the ID passed in the intent, as a read-only screen. onCreate
 * runs initData first, which loads the record and builds product, standard price, cost price, rate
 * and count maps from the local database. Only after that does initView fill the header and bind
 * InnerAdapter to the list of SKUs. Each row pairs a small-unit product with the big-unit product
 * that shares its SKU and shows counts, prices, rates and a computed FenCheng total. Records with
 * status key "01" also offer edit, which opens JMLXLSB_AddOrEditActivity, and cancel, which calls
 * the JML.SalePut.Cancel web API; either one, on success, closes this screen with RESULT_OK.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.list2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_StateManager;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.TS87_SalePutProductEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.add2.JMLXLSB_AddOrEditActivity;

public class JMLXLSB_ListItemDetailActivity extends VSfaBaseActivity {
    /**
     * Callers pass the MS214 record ID under this key. The same key is reused when launching the
     * edit screen, so both screens read the ID from one extra.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";
    /**
     * onActivityResult matches on this code to tell when the edit screen has returned.
     */
    private static final int REQUEST_CODE_EIDT = 779;
    private final MS214_SalePutEntity.DAO mDAO = new MS214_SalePutEntity.DAO(this);
    /**
     * Set in initData. If it is null the lookup failed and initView never runs, so initView and
     * the adapter can dereference it without checks.
     */
    protected MS214_SalePutEntity mMS214SalePutEntity;
    /**
     * Filled lazily from the login org, but initData overwrites it with the record's own org
     * before initView reads it.
     */
    private String mSelectedOrgId;
    private String mSelectedOrgName;
    /**
     * Counts from the record's detail rows, keyed by product ID, which may be a big-unit or a
     * small-unit ID. A missing key leaves that count field empty in the row.
     */
    private final Map<String, BigDecimal> mSelectedProductIdAndCountMap = new HashMap<>();
    /**
     * Per-record rates keyed by product ID. When a product is absent, the row falls back to the
     * rate on its ProductEntity.
     */
    private final Map<String, String> mProductIdAndRateMap = new HashMap<>();
    /**
     * Per-record cost prices keyed by product ID. When a product is absent, the row falls back to
     * the ProductEntity cost price.
     */
    private final Map<String, String> mProductIdAndCostPriceMap = new HashMap<>();
    /**
     * Adapter data: each distinct SKU from the detail rows, stored once, in the order it was first
     * met.
     */
    private final ArrayList<String> mSelectedSKUList = new ArrayList<>();
    /**
     * Every product from the product table, keyed by TID. The adapter and the count loop look up
     * both small and big units here.
     */
    private final Map<String, ProductEntity> mProductIdAndEntityMap = new HashMap<>();
    /**
     * Values are whole entities, not IDs. It holds each product whose TID differs from its SKU,
     * keyed by that SKU, so a row's SKU finds its big-unit product. If several such products share
     * one SKU, the last one in the product list wins.
     */
    private final Map<String, ProductEntity> mSKUAndBigProductIdMap = new HashMap<>();
    private final Map<String, String> mProductIdAndStandardPriceMap = new HashMap<>();

    @Nullable
    private String getBigProductIdBySKU(String SKU) {//可能为null，因为大单位IDkey有时因为不存在而为null
        ProductEntity item = mSKUAndBigProductIdMap.get(SKU);
        if (item == null) {
            return null;
        }
        return item.getTID();
    }

    /**
     * Returns the record's standard price for the product's TID, or null when the price query
     * returned no row for it.
     */
    private String getCurrentPrice(ProductEntity item) {
        return mProductIdAndStandardPriceMap.get(item.getTID());
    }

    @NonNull
    protected String getEditMs214Id() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }

    private String getSelectedOrgId() {
        // Uses the login org only when initData has not already set the record's org.
        if (mSelectedOrgId == null)
            mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
        return mSelectedOrgId;
    }

    protected String getSelectedOrgName() {
        if (mSelectedOrgName == null) {
            // Cached after the first lookup, so the title keeps one org name for the life of the
            // screen.
            mSelectedOrgName = MS03_OrganizationEntity.DAO.getSelectedOrgName(getSelectedOrgId());
        }
        return mSelectedOrgName;
    }

    private void initData() {
        mMS214SalePutEntity = mDAO.getItemById(getEditMs214Id());
        if (mMS214SalePutEntity == null) {
            // Shows the ID that failed. onCreate then sees the null entity and skips initView.
            MessageUtils.showErrorMessageBox(this, "initData获取详情失败", "Ms214Id=" + getEditMs214Id(), true);
            return;
        }
        mSelectedOrgId = mMS214SalePutEntity.getOrgID();
        List<ProductEntity> productList = new ProductEntity.ProductEntityDao(this).getProductList();
        for (ProductEntity item : productList) {
            mProductIdAndEntityMap.put(item.getTID(), item);
            // A product whose TID equals its SKU is itself the small unit. Only the others are
            // indexed as big units under their SKU.
            if (!item.getTID().equals(item.getSKU()))
                mSKUAndBigProductIdMap.put(item.getSKU(), item);
        }
        // Each query takes the record ID as its only argument and yields a product-ID-to-string
        // map. These maps are merged into the fields before the adapter reads them.
        mProductIdAndStandardPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_standard_price, new String[]{getEditMs214Id()})));
        mProductIdAndCostPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_cost_price, new String[]{getEditMs214Id()})));
        mProductIdAndRateMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_rate, new String[]{getEditMs214Id()})));
        final Map<String, String> productIdAndCountMap = TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(getEditMs214Id());
        for (Map.Entry<String, String> item : productIdAndCountMap.entrySet()) {
            String productId = item.getKey();
            ProductEntity detailProduct = mProductIdAndEntityMap.get(productId);
            String SKU;
            // Example: a big unit with TID B and SKU S, and a small unit with TID S, both resolve
            // to SKU S. Both counts therefore land on the same row.
            if (detailProduct.getSKU().equals(productId))
                SKU = productId;
            else {
                SKU = detailProduct.getSKU();
            }
            // The contains check keeps a SKU from being added twice when both of its units have
            // counts.
            if (!mSelectedSKUList.contains(SKU)) {
                mSelectedSKUList.add(SKU);
            }
            // The value is stored under the product's own ID, not the SKU, so the big and small
            // counts stay separate within one row.
            mSelectedProductIdAndCountMap.put(productId, Utils.obj2BigDecimal(item.getValue(), 0.0));
        }
    }

    //region 生命周期
    private void initView() {
        setContentView(R.layout.jml_xlsb_list_item_detail_v191230);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The title reads "label(org name)". The org name comes from the record's org, which
        // initData set.
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)", getString(R.string.label_work_jml_tcck), getSelectedOrgName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(104), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        // A marquee scrolls only while the view is focused or selected. That is why it is made
        // focusable, with a repeat limit of -1 so it scrolls without end.
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        final Button btnRight1 = (Button) findViewById(R.id.BtnRRight1);
        btnRight1.setText(R.string.label_edit);
        // Edit and cancel appear only for status "01". INVISIBLE keeps their space in the title
        // bar, unlike GONE.
        btnRight1.setVisibility("01".equals(mMS214SalePutEntity.getStatusKey()) ? View.VISIBLE : View.INVISIBLE);
        btnRight1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the state manager reports a cache, editing is refused with an info dialog
                // and the edit screen is not opened.
                if (JMLXLSB_StateManager.isHadCache()) {
                    new AlertDialog.Builder(JMLXLSB_ListItemDetailActivity.this)
                            .setCancelable(true)
                            .setTitle(TextUtils.getString(R.string.j1020))
                            .setMessage(TextUtils.getString(R.string.f1016))
                            .setPositiveButton(TextUtils.getString(R.string.label_got_it), null)
                            .show();
                } else {
                    Intent intent = new Intent(getApplicationContext(), JMLXLSB_AddOrEditActivity.class);
                    intent.putExtra(INTENT_EXTRA_KEY_STR_MS214_ID, getEditMs214Id());
                    // The result comes back through onActivityResult under REQUEST_CODE_EIDT.
                    startActivityForResult(intent, REQUEST_CODE_EIDT);
                }
            }
        });
        final Button btnRight2 = (Button) findViewById(R.id.BtnRRight2);
        btnRight2.setText(R.string.label_cancel);
        btnRight2.setVisibility("01".equals(mMS214SalePutEntity.getStatusKey()) ? View.VISIBLE : View.INVISIBLE);
        btnRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(JMLXLSB_ListItemDetailActivity.this)
                        .setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.j1009))
                        .setMessage(TextUtils.getString(R.string.f1044))
                        .setNegativeButton(TextUtils.getString(R.string.b1011), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                invokeWebApi_Delete();
                            }
                        })
                        .setPositiveButton(TextUtils.getString(R.string.c1002), null)
                        .show();
            }
        });
        // The database date-time is reformatted into a year-month-day pattern with the time. The
        // audit time below uses the same pattern.
        getTextView(R.id.txvTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMS214SalePutEntity.getPutDate(), "yyyy年MM月dd日 HH:mm:ss"));
        getTextView(R.id.txvStatus).setText(mMS214SalePutEntity.getStatusDisplayName());
        getTextView(R.id.txvAuditName).setText(mMS214SalePutEntity.getAuditPersonName());
        getTextView(R.id.txvAuditTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMS214SalePutEntity.getAuditDate(), "yyyy年MM月dd日 HH:mm:ss"));
        getTextView(R.id.txvAuditRemark).setText(mMS214SalePutEntity.getAuditRemark());
        ((ListView) findViewById(android.R.id.list)).setAdapter(new InnerAdapter(getBaseContext(), mSelectedSKUList));
        // Called last, once the record is known to be non-null.
        refreshTotalAmount();
    }

    private void invokeWebApi_Delete() {
        JsonObject jsonObject = new JsonObject();
        // The request body carries only the record's TID under "SalePut".
        jsonObject.addProperty("SalePut", mMS214SalePutEntity.getTID());
        AsyncGetInterface asyncGetInterface = new AsyncGetInterface(this, "JML.SalePut.Cancel", jsonObject, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@androidx.annotation.Nullable InnerResponseEntity responseEntity) throws Exception {
                // A null response is treated as a network failure: a toast is shown and the screen
                // stays open.
                if (responseEntity == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                // A 500 is logged with the full response and the screen closes without setting a
                // result, so the caller is not told anything changed.
                if (responseEntity.ResultCode == 500) {
                    LogEx.w("JML.SalePut.Cancel", "ResultCode == 500", JsonUtils.toJson(responseEntity));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    finish();
                    return;
                }
                // Any other error shows the server's message and keeps the screen open, so the
                // user can try again.
                if(responseEntity.isResultHadError()){
                    MessageUtils.showOkMessageBox(JMLXLSB_ListItemDetailActivity.this, TextUtils.getString(R.string.label_message), responseEntity.Message);
                    return;
                }
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1129));
                // RESULT_OK tells the caller that the record has changed.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, InnerResponseEntity.class);
        asyncGetInterface.setDialogMessage("取消中...");
        asyncGetInterface.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved edit also closes this screen and passes RESULT_OK on to its caller, instead of
        // leaving this screen showing the old data.
        if (requestCode == REQUEST_CODE_EIDT && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //***将所有最后处理完成的数据放在setContentView之前
        initData();
        // initData failed. initView would dereference the null entity, so it is skipped.
        if (mMS214SalePutEntity == null) {
            return;
        }
        //***结束
        initView();
    }
    //endregion

    private void refreshTotalAmount() {
        // Both totals come from the record's header fields SumCoin and FactCoin. They are not
        // summed from the rows.
        getTextView(R.id.txvTotalAmount).setText(NumberFormatUtils.getPrice(mMS214SalePutEntity.getSumCoin()));
        getTextView(R.id.txvFenChengAmount).setText(NumberFormatUtils.getPrice(mMS214SalePutEntity.getFactCoin()));
    }

    /**
     * Each item is a SKU, which is also the small unit's product ID. Row views are recycled, so
     * every field is set or cleared on each bind.
     */
    private class InnerAdapter extends BaseAdapterEx3<String> {
        public InnerAdapter(Context context, List<String> data) {
            super(context, R.layout.jml_xlsb_list_item_detail_item, data);
        }

        @Override
        public void convertView(ViewHolder holder, String smallProductId) {
            // The SKU doubles as the small product's TID, so it indexes the product, price, cost,
            // rate and count maps directly.
            ProductEntity smallProduct = mProductIdAndEntityMap.get(smallProductId);
            ProductImageHelper.showProductImage(smallProductId, holder.getImageView(R.id.imgProductImage));
            ((TextView) holder.getView(R.id.tvProductName)).setText(smallProduct.getProductName());

            ProductEntity bigProduct = mSKUAndBigProductIdMap.get(smallProductId);
            final String BigProductId;
            // With no big unit, the big-unit fields are hidden and cleared so that a recycled row
            // does not keep another product's values.
            if (bigProduct == null) {
                BigProductId = null;
                holder.getView(R.id.llBig).setVisibility(View.GONE);
                holder.getTextView(R.id.tvBigCostPrice).setText(null);
                holder.getTextView(R.id.tvBigUnitPrice).setText(null);
            } else {
                BigProductId = bigProduct.getTID();
                holder.getView(R.id.llBig).setVisibility(View.VISIBLE);
                // A record-specific cost wins over the catalogue cost. Example: if the map has
                // "12.5" for the big ID, that is shown even when the entity's cost is 10.
                if (mProductIdAndCostPriceMap.containsKey(BigProductId)) {
                    holder.getTextView(R.id.tvBigCostPrice).setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(BigProductId)));
                } else {
                    holder.getTextView(R.id.tvBigCostPrice).setText(NumberFormatUtils.getPrice(bigProduct.getCostPrice()));
                }
                if (TextUtils.isEmptyOrOnlyWhiteSpace(bigProduct.getProductUnit())) {
                    holder.getTextView(R.id.tvBigUnitPrice).setText("元");
                } else {
                    holder.getTextView(R.id.tvBigUnitPrice).setText(String.format(TextUtils.getString(R.string.z1071), bigProduct.getProductUnit()));
                }
            }

            if (mProductIdAndCostPriceMap.containsKey(smallProductId)) {
                holder.getTextView(R.id.tvSmallCostPrice).setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(smallProductId)));
            } else {
                holder.getTextView(R.id.tvSmallCostPrice).setText(NumberFormatUtils.getPrice(smallProduct.getCostPrice()));
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(smallProduct.getProductUnit())) {
                holder.getTextView(R.id.tvSmallUnitPrice).setText("元");
            } else {
                holder.getTextView(R.id.tvSmallUnitPrice).setText(String.format(TextUtils.getString(R.string.z1071), smallProduct.getProductUnit()));
            }
            // The visibility of llBig is set a second time here, with the same rule as above.
            if (bigProduct == null) {
                holder.getView(R.id.llBig).setVisibility(View.GONE);
                holder.getTextView(R.id.tvBigFenChengBiLi).setText(null);
            } else {
                holder.getView(R.id.llBig).setVisibility(View.VISIBLE);
                if (mProductIdAndRateMap.containsKey(BigProductId)) {
                    holder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(BigProductId)));
                } else {
                    holder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberFormatUtils.getPrice(bigProduct.getRate()));
                }
            }
            if (mProductIdAndRateMap.containsKey(smallProductId)) {
                holder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(smallProductId)));
            } else {
                holder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberFormatUtils.getPrice(smallProduct.getRate()));
            }


            // Detail rows can't be removed, so the delete icon is hidden but keeps its space.
            holder.getView(R.id.ivDelete).setVisibility(View.INVISIBLE);
            //大单位
            if (bigProduct == null) {
                holder.getView(R.id.llBigprice).setVisibility(View.GONE);
                holder.getTextView(R.id.tv_big_unit).setText(null);
                // Listeners are removed before the text is cleared, so a listener left on a
                // recycled view does not react to the reset.
                holder.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(null);
                holder.getEditTextEx(R.id.edt_big_price).setText(null);
                holder.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
                holder.getEditTextEx(R.id.edt_big_count).setText(null);
            } else {
                holder.getView(R.id.llBigprice).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.tv_big_unit).setText(bigProduct.getProductUnit());
                holder.getTextView(R.id.tv_big_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(holder.getTextView(R.id.tv_big_unit).getText()) ? View.GONE : View.VISIBLE);
                holder.getEditTextEx(R.id.edt_big_price).setText(mProductIdAndStandardPriceMap.get(BigProductId));
                // The price and count fields are disabled and the plus/minus buttons hidden, which
                // makes the row read-only.
                holder.getEditTextEx(R.id.edt_big_price).setEnabled(false);
                holder.getView(R.id.btn_big_count_minus).setVisibility(View.GONE);
                holder.getView(R.id.btn_big_count_plus).setVisibility(View.GONE);
                // With no count for the big ID the field is set to null and stays empty.
                // refreshFenChengAmount then reads that empty text with 0.0 passed as the default.
                holder.getEditTextEx(R.id.edt_big_count).setText(mSelectedProductIdAndCountMap.containsKey(BigProductId) ? NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(BigProductId)) : null);
                holder.getEditTextEx(R.id.edt_big_count).setEnabled(false);
            }
            //小单位
            holder.getTextView(R.id.tv_Small_unit).setText(smallProduct.getProductUnit());
            holder.getTextView(R.id.tv_Small_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(holder.getTextView(R.id.tv_Small_unit).getText()) ? View.GONE : View.VISIBLE);
            holder.getEditTextEx(R.id.edt_Small_price).setText(mProductIdAndStandardPriceMap.get(smallProductId));
            holder.getEditTextEx(R.id.edt_Small_price).setEnabled(false);
            holder.getView(R.id.btn_Small_count_minus).setVisibility(View.GONE);
            holder.getView(R.id.btn_Small_count_plus).setVisibility(View.GONE);
            holder.getEditTextEx(R.id.edt_Small_count).setText(mSelectedProductIdAndCountMap.containsKey(smallProductId) ? NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(smallProductId)) : null);
            holder.getEditTextEx(R.id.edt_Small_count).setEnabled(false);
            // Must run after the counts and rates are set, because it reads them back from the
            // row's views, not from the maps.
            refreshFenChengAmount(holder);
        }

        private void refreshFenChengAmount(ViewHolder holder) {
            // Parses the displayed count and rate back from the views, passing 0.0 as the default.
            // Example: a big count of 2 at rate 1.5 gives 3, a small count of 4 at rate 0.5 gives
            // 2, and the row shows 5.
            BigDecimal bigFenCheng = Utils.obj2BigDecimal(holder.getTextView(R.id.edt_big_count).getText(), 0.0).multiply(Utils.obj2BigDecimal(holder.getTextView(R.id.tvBigFenChengBiLi).getText(), 0.0));
            bigFenCheng = bigFenCheng.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : bigFenCheng;
            BigDecimal smallFenCheng = Utils.obj2BigDecimal(holder.getTextView(R.id.edt_Small_count).getText(), 0.0).multiply(Utils.obj2BigDecimal(holder.getTextView(R.id.tvSmallFenChengBiLi).getText(), 0.0));
            smallFenCheng = smallFenCheng.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : smallFenCheng;
            BigDecimal fenCheng = bigFenCheng.add(smallFenCheng);
            // Each part is clamped at zero before it is added, and the sum is clamped again, so a
            // negative rate or count never lowers the total below 0.
            fenCheng = fenCheng.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : fenCheng;
            holder.getTextView(R.id.tvTotalFenCheng).setText(String.format(TextUtils.getString(R.string.z1109), NumberFormatUtils.getPrice(fenCheng)));
        }
    }

    /**
     * Response type for the cancel call. It adds no fields and relies on ResultCode, Message and
     * isResultHadError from the base class.
     */
    public static class InnerResponseEntity extends AsyncBaseEntity<InnerResponseEntity> {

    }
}
