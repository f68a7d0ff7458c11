/*
 * Shows one saved sale-put record, found by the ID passed in the intent, as a read-only screen,
 * and lets the user edit or cancel it while its status key is "01". onCreate runs initData first,
 * which loads the record, the product catalogue, and the record's per-product standard prices,
 * cost prices, rates and counts into the map fields. initView then binds the header, the buttons
 * and the list, and all later figures are read from those maps. The list has one row per SKU,
 * showing that SKU's own product and the "big" product filed under the same SKU with a different
 * TID. Totals are standard price times count and count times rate. A successful edit or cancel
 * closes the screen with RESULT_OK.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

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
import net.fentalio.vsfa.v114v.jmlxlsb.TS87_SalePutProductEntity;

public class JMLRXSB_ListItemDetailActivity extends VSfaBaseActivity {
    /**
     * Intent extra key for the record ID. The same key is reused when the edit screen is launched,
     * so both screens read the ID the same way.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";
    /**
     * Request code for the edit screen, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_EIDT = 779;
    /**
     * Set by initData. It stays null only when no record matches the ID, and in that case initView
     * is never run.
     */
    protected MS214_SalePutEntity mMainEntity;
    private final MS214_SalePutEntity.DAO mDAO = new MS214_SalePutEntity.DAO(this);
    private String mSelectedOrgId;
    private String mSelectedOrgName;
    /**
     * Count per product TID, filled from the record's TS87 rows. The keys are product IDs, not
     * SKUs, so a SKU row looks up both its own ID and its big product's ID here.
     */
    private final Map<String, BigDecimal> mSelectedProductIdAndCountMap = new HashMap<>();
    /**
     * Per-record values keyed by product TID. When an ID is absent, the adapter and the totals
     * fall back to the ProductEntity's own rate or cost price.
     */
    private final Map<String, String> mProductIdAndRateMap = new HashMap<>();
    private final Map<String, String> mProductIdAndCostPriceMap = new HashMap<>();
    /**
     * Adapter data: the distinct SKUs, in the order their first product appears in the count map.
     */
    private final ArrayList<String> mSelectedSKUList = new ArrayList<>();
    private final Map<String, ProductEntity> mProductIdAndEntityMap = new HashMap<>();
    /**
     * Maps a SKU to the product whose TID differs from that SKU. If several such products share
     * one SKU, the last one read from the product list wins.
     */
    private final Map<String, ProductEntity> mSKUAndBigProductIdMap = new HashMap<>();
    /**
     * Standard price per product TID for this record. It has no catalogue fallback: a missing
     * entry counts as a zero price in totals and as an empty price field in a row.
     */
    private final Map<String, String> mProductIdAndStandardPriceMap = new HashMap<>();

    /**
     * Returns the TID of the big product under the given SKU, or null when the SKU has no such
     * product. refreshTotalAmount passes that null straight on, and the count lookup then yields
     * null, so it adds zero.
     */
    @Nullable
    private String getBigProductIdBySKU(String productId)
    {
        ProductEntity entity = mSKUAndBigProductIdMap.get(productId);
        if(entity == null)
        {
            return null;
        }
        return entity.getTID();
    }

    //返回商品的现价，取自本单的标准价
    private String getCurrentPrice(ProductEntity productEntity){
        // Gives null when the record has no standard price for this product. The caller turns that
        // into a zero price.
        return mProductIdAndStandardPriceMap.get(productEntity.getTID());
    }

    @NonNull
    private String getEditMs214Id() {
        // Never returns null, so the DAO and the SQL arguments always receive a string, even when
        // the extra is missing.
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }
    /**
     * Falls back to the logged-in user's organization. initData sets the field from the record
     * first, so once a record is loaded, the record's organization is used.
     */
    private String getSelectedOrgId() {
        if (mSelectedOrgId == null)
        {
            mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
        }
        return mSelectedOrgId;
    }

    /**
     * Cached after the first lookup. initView calls it only after initData has set the
     * organization ID, so the title shows the record's organization.
     */
    protected String getSelectedOrgName() {
        if (mSelectedOrgName == null)
        {
            mSelectedOrgName = MS03_OrganizationEntity.DAO.getSelectedOrgName(getSelectedOrgId());
        }
        return mSelectedOrgName;
    }

    private void initData() {
        mMainEntity = mDAO.getItemById(getEditMs214Id());
        if (mMainEntity == null) {
            LogEx.w("JMLRXSB_ListItemDetail", "initData获取详情失败", "Ms214Id=" + getEditMs214Id());
            return;
        }
        // Must be set before initView builds the title from the organization name.
        mSelectedOrgId = mMainEntity.getOrgID();
        // Builds two indexes: every product by TID, and each product whose TID differs from its
        // SKU by that SKU. The second index is how a row finds its big product.
        for(ProductEntity obj : new ProductEntity.ProductEntityDao(this).getProductList())
        {
            mProductIdAndEntityMap.put(obj.getTID(), obj);
            if(!obj.getTID().equals(obj.getSKU()))
            {
                mSKUAndBigProductIdMap.put(obj.getSKU(), obj);
            }
        }

        // All three queries take the record ID. The adapter uses catalogue values only for IDs
        // these maps lack.
        mProductIdAndStandardPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_standard_price, new String[]{getEditMs214Id()})));
        mProductIdAndCostPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_cost_price, new String[]{getEditMs214Id()})));
        mProductIdAndRateMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_rate, new String[]{getEditMs214Id()})));
        // For each product with a count in this record, adds its SKU to the list once and stores
        // the count. Both branches below end with the product's SKU. Example: S (TID = SKU = S)
        // with count 2 and B (TID B, SKU S) with count 1 give the list [S] and the counts {S:2,
        // B:1}.
        for(Map.Entry<String, String> entry:TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(getEditMs214Id()).entrySet()) {
            String defaultPid = entry.getKey();
            ProductEntity prodEntity = mProductIdAndEntityMap.get(defaultPid);
            String sku;
            if(prodEntity.getSKU().equals(defaultPid)) {
                sku = defaultPid;
            }else {
                sku = prodEntity.getSKU();
            }
            // The contains check stops a SKU from being listed twice when both its products have
            // counts.
            if(!mSelectedSKUList.contains(sku))
            {
                mSelectedSKUList.add(sku);
            }
            mSelectedProductIdAndCountMap.put(defaultPid, Utils.obj2BigDecimal(entry.getValue(), 0.0));
        }
    }

    /**
     * Must run only after initData has produced a non-null mMainEntity, because the buttons and
     * labels read it directly.
     */
    private void initView() {
        setContentView(R.layout.jml_rxsb_list_item_detail);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)",getString(R.string.label_work_jml_xlsb), getSelectedOrgName()));
        // The side padding keeps the title clear of the left and right buttons. Being single-line
        // and focusable is what lets the Android marquee scroll a long title.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48.0F), 0, ScreenUtils.dip2px(104.0F), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        Button BtnRRight1 = findViewById(R.id.BtnRRight1);
        BtnRRight1.setText(R.string.label_edit);
        // Edit and cancel are offered only for status key "01". INVISIBLE keeps their space in the
        // layout, unlike GONE.
        BtnRRight1.setVisibility("01".equals(mMainEntity.getStatusKey())?View.VISIBLE:View.INVISIBLE);
        BtnRRight1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While JMLRXSB_StateManager reports a cached entry, editing is blocked with an
                // information dialog instead of opening the edit screen.
                if(JMLRXSB_StateManager.isHadCache())
                {
                    new AlertDialog.Builder(JMLRXSB_ListItemDetailActivity.this)
                            .setCancelable(true)
                            .setTitle(TextUtils.getString(R.string.j1020))
                            .setMessage(TextUtils.getString(R.string.f1015))
                            .setPositiveButton(TextUtils.getString(R.string.label_got_it), null)
                            .show();
                }else {
                    Intent intent = new Intent(getApplicationContext(), JMLRXSB_AddOrEditActivity.class);
                    intent.putExtra(INTENT_EXTRA_KEY_STR_MS214_ID,getEditMs214Id());
                    // The edit screen's result comes back in onActivityResult under
                    // REQUEST_CODE_EIDT.
                    startActivityForResult(intent, REQUEST_CODE_EIDT);
                }
            }
        });
        Button BtnRRight2 = findViewById(R.id.BtnRRight2);
        BtnRRight2.setText(R.string.label_cancel);
        BtnRRight2.setVisibility("01".equals(mMainEntity.getStatusKey())?View.VISIBLE:View.INVISIBLE);
        BtnRRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog: the negative button runs the cancel call, and the positive
                // button only closes the dialog.
                new AlertDialog.Builder(JMLRXSB_ListItemDetailActivity.this)
                        .setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.j1009))
                        .setMessage(TextUtils.getString(R.string.f1043))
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


        // Both dates are reformatted from the database datetime form. The audit time also keeps
        // hours, minutes and seconds.
        getTextView(R.id.txvTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMainEntity.getPutDate(), "yyyy年MM月dd日"));
        getTextView(R.id.txvStatus).setText(mMainEntity.getStatusDisplayName());
        getTextView(R.id.txvAuditName).setText(mMainEntity.getAuditPersonName());
        getTextView(R.id.txvAuditTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMainEntity.getAuditDate(), "yyyy年MM月dd日 HH:mm:ss"));
        getTextView(R.id.txvAuditRemark).setText(mMainEntity.getAuditRemark());

        ListView listView = findViewById(android.R.id.list);
        // Each list row is one SKU string from mSelectedSKUList.
        listView.setAdapter(new InnerAdapter(getBaseContext(), mSelectedSKUList));
        // The footer totals are computed once here. Nothing on this screen changes the counts
        // afterwards.
        refreshTotalAmount();
    }

    /**
     * Sends the record's TID under "SalePut" to JML.DayCoin.Cancel. A null response shows a
     * network toast and the screen stays open. ResultCode 500 is logged and closes the screen
     * without setting a result. Any other error shows the server message and stays open. Success
     * sets RESULT_OK and closes the screen.
     */
    private void invokeWebApi_Delete() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("SalePut", mMainEntity.getTID());
        AsyncGetInterface asyncGetInterface = new
                AsyncGetInterface<>(
                JMLRXSB_ListItemDetailActivity.this,
                "JML.DayCoin.Cancel",
                jsonObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity response) throws Exception {
                        if (response == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                        } else if (response.ResultCode == 500) {
                            LogEx.w("JML.DayCoin.Cancel", "ResultCode == 500", JsonUtils.toJson(response));
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                            finish();
                        } else if (response.isResultHadError()) {
                            MessageUtils.showOkMessageBox(JMLRXSB_ListItemDetailActivity.this,
                                    TextUtils.getString(R.string.label_message), response.Message);
                        } else {
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1129));
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                },
                InnerResponseEntity.class);
        asyncGetInterface.setDialogMessage("取消中...");
        asyncGetInterface.execute();
    }

    /**
     * Declares no fields of its own. Only the inherited ResultCode, Message and error check are
     * read.
     */
    protected static class InnerResponseEntity extends AsyncBaseEntity<InnerResponseEntity> {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful edit is passed up to the caller, and this screen closes instead of
        // reloading the record.
        if (requestCode == REQUEST_CODE_EIDT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        // With no record, an error box is shown and initView is skipped, since initView
        // dereferences mMainEntity.
        if(mMainEntity == null)
        {
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1058)
                    , TextUtils.getString(R.string.h1210), true);
        }
        else
            {
            initView();
        }
    }

    /**
     * For each SKU row, adds the SKU's own product and its big product. Example: S with count 2 at
     * price 2.50, and B with count 1 at price 30, give 5.00 + 30 = 35.00. With rates 0.5 and 3,
     * the split is 1.0 + 3 = 4.0.
     */
    private void refreshTotalAmount() {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalFenChengAmount = BigDecimal.ZERO;
        for (String selectedProductId : mSelectedSKUList) {
            String bigPid = getBigProductIdBySKU(selectedProductId);
            totalAmount = totalAmount.add(refreshTotalAmount_getTotalAmount(selectedProductId)).add(refreshTotalAmount_getTotalAmount(bigPid));
            totalFenChengAmount = totalFenChengAmount.add(refreshTotalAmount_getTotalFenCheng(selectedProductId)).add(refreshTotalAmount_getTotalFenCheng(bigPid));
        }
        getTextView(R.id.txvTotalAmount).setText(NumberFormatUtils.getPrice(totalAmount));
        getTextView(R.id.txvFenChengAmount).setText(NumberFormatUtils.getPrice(totalFenChengAmount));
    }

    /**
     * A count counts only when its integer part is above zero: 0.5 has intValue 0 and adds
     * nothing. A null ID or a missing count also adds zero.
     */
    private BigDecimal refreshTotalAmount_getTotalAmount(String productId) {
        BigDecimal editCount = mSelectedProductIdAndCountMap.get(productId);
        if (editCount != null && editCount.intValue() > 0) {
            ProductEntity productEntity = mProductIdAndEntityMap.get(productId);
            // A missing or unparsable standard price becomes 0.0 through the fallback passed to
            // obj2BigDecimal.
            return Utils.obj2BigDecimal(getCurrentPrice(productEntity),0.0).multiply(editCount);
        } else {
            return BigDecimal.ZERO;
        }
    }
    private BigDecimal refreshTotalAmount_getTotalFenCheng(String productId) {
        BigDecimal editCount = mSelectedProductIdAndCountMap.get(productId);
        if (editCount != null && editCount.intValue() > 0) {
            ProductEntity productEntity = mProductIdAndEntityMap.get(productId);

            // The record's rate is preferred, then the catalogue rate. 0E+18 is a double literal
            // equal to zero, used as the parse fallback.
            BigDecimal rate = mProductIdAndRateMap.containsKey(productId)?
                    Utils.obj2BigDecimal(mProductIdAndRateMap.get(productId),0E+18):
                    Utils.obj2BigDecimal(productEntity.getRate(), 0E+18);
            BigDecimal fenCheng = editCount.multiply(rate);
            // Zero or negative products add nothing. Example: count 4 at rate 0.5 adds 2.0, while
            // count 4 at rate -1 adds 0.
            return fenCheng.compareTo(BigDecimal.ZERO)<=0?BigDecimal.ZERO:fenCheng;
        } else {
            return BigDecimal.ZERO;
        }
    }



    /**
     * Binds one row per SKU. Rows are reused, so each branch resets every view that an earlier row
     * may have changed.
     */
    private class InnerAdapter extends BaseAdapterEx3<String>{
        public InnerAdapter(Context context, List<String> data) {
            super(context, R.layout.jml_rxsb_list_item_detail_item, data);
        }

        @Override
        public void convertView(ViewHolder viewHolder, String defaultProductId) {
            // The list item is a SKU string, looked up as a product TID. The rows rely on the
            // SKU's own product existing under that ID.
            ProductEntity productEntity = mProductIdAndEntityMap.get(defaultProductId);
            ProductImageHelper.showProductImage(defaultProductId, viewHolder.getImageView(R.id.imgProductImage));
            TextView tvProductName = (TextView) viewHolder.getView(R.id.tvProductName);
            tvProductName.setText(productEntity.getProductName());

            TextView tvBigCostPrice = viewHolder.getTextView(R.id.tvBigCostPrice);
            TextView tvSmallCostPrice = viewHolder.getTextView(R.id.tvSmallCostPrice);
            TextView tvBigUnitPrice = viewHolder.getTextView(R.id.tvBigUnitPrice);
            TextView tvSmallUnitPrice = viewHolder.getTextView(R.id.tvSmallUnitPrice);
            TextView tvBigFenChengBiLi = viewHolder.getTextView(R.id.tvBigFenChengBiLi);
            TextView tvSmallFenChengBiLi = viewHolder.getTextView(R.id.tvSmallFenChengBiLi);
            String defaultBigProductId;
            {//初始化成本价、单位价与分成比例
                // The first pass over bigPEntity fills the cost-price, unit-label and rate texts
                // for the big and small sides.
                ProductEntity bigPEntity = mSKUAndBigProductIdMap.get(defaultProductId);
                if(bigPEntity == null)
                {
                    defaultBigProductId = null;
                    // With no big product, the big block is hidden and its texts are cleared, so a
                    // reused row shows no leftover values.
                    viewHolder.getView(R.id.llBig).setVisibility(View.GONE);
                    tvBigCostPrice.setText(null);
                    tvBigUnitPrice.setText(null);
                }
                else
                {
                    defaultBigProductId = bigPEntity.getTID();
                    viewHolder.getView(R.id.llBig).setVisibility(View.VISIBLE);
                    // Cost price comes from the record when present, otherwise from the catalogue
                    // product.
                    if(mProductIdAndCostPriceMap.containsKey(defaultBigProductId))
                    {
                        tvBigCostPrice.setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(defaultBigProductId)));
                    }else
                    {
                        tvBigCostPrice.setText(NumberFormatUtils.getPrice(bigPEntity.getCostPrice()));
                    }
                    // A blank unit shows just "元". Otherwise the unit is formatted into the z1071
                    // template.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(bigPEntity.getProductUnit())) {
                        tvBigUnitPrice.setText("元");
                    } else {
                        tvBigUnitPrice.setText(String.format(TextUtils.getString(R.string.z1071), bigPEntity.getProductUnit()));
                    }
                }

                if(mProductIdAndCostPriceMap.containsKey(defaultProductId))
                {
                    tvSmallCostPrice.setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(defaultProductId)));
                }else
                {
                    tvSmallCostPrice.setText(NumberFormatUtils.getPrice(productEntity.getCostPrice()));
                }
                if (TextUtils.isEmptyOrOnlyWhiteSpace(productEntity.getProductUnit())) {
                    tvSmallUnitPrice.setText("元");
                } else {
                    tvSmallUnitPrice.setText(String.format(TextUtils.getString(R.string.z1071), productEntity.getProductUnit()));
                }

                // The same big-product check is repeated for the rate labels, which
                // refreshFenChengAmount later parses back.
                if(bigPEntity == null)
                {
                    viewHolder.getView(R.id.llBig).setVisibility(View.GONE);
                    tvBigFenChengBiLi.setText(null);
                }
                else
                {
                    viewHolder.getView(R.id.llBig).setVisibility(View.VISIBLE);

                    if(mProductIdAndRateMap.containsKey(defaultBigProductId))
                    {
                        tvBigFenChengBiLi.setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(defaultBigProductId)));
                    }else
                    {
                        tvBigFenChengBiLi.setText(NumberFormatUtils.getPrice(bigPEntity.getRate()));
                    }
                }
                if(mProductIdAndRateMap.containsKey(defaultProductId))
                {
                    tvSmallFenChengBiLi.setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(defaultProductId)));
                }else
                {
                    tvSmallFenChengBiLi.setText(NumberFormatUtils.getPrice(productEntity.getRate()));
                }
            }

            // The delete icon is hidden because this screen is read-only.
            viewHolder.getView(R.id.ivDelete).setVisibility(View.INVISIBLE);

            {//初始化大件相关
                ProductEntity bigPEntity = mSKUAndBigProductIdMap.get(defaultProductId);
                // The second pass fills the price and count fields. Every field is disabled and
                // the plus/minus buttons are hidden, so nothing here can be edited.
                if(bigPEntity == null)
                {
                    viewHolder.getView(R.id.llBigprice).setVisibility(View.GONE);
                    viewHolder.getTextView(R.id.tv_big_unit).setText(null);
                    // Clearing the listeners and text resets fields that a reused row may have
                    // had.
                    viewHolder.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(null);
                    viewHolder.getEditTextEx(R.id.edt_big_price).setText(null);
                    viewHolder.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
                    viewHolder.getEditTextEx(R.id.edt_big_count).setText(null);
                }else
                {
                    final String bigProductId = bigPEntity.getTID();
                    viewHolder.getView(R.id.llBigprice).setVisibility(View.VISIBLE);
                    viewHolder.getTextView(R.id.tv_big_unit).setText(bigPEntity.getProductUnit());
                    viewHolder.getTextView(R.id.tv_big_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(viewHolder.getTextView(R.id.tv_big_unit).getText()) ? View.GONE : View.VISIBLE);

                    viewHolder.getEditTextEx(R.id.edt_big_price).setText(mProductIdAndStandardPriceMap.get(bigProductId));
                    viewHolder.getEditTextEx(R.id.edt_big_price).setEnabled(false);
                    viewHolder.getView(R.id.btn_big_count_minus).setVisibility(View.GONE);
                    viewHolder.getView(R.id.btn_big_count_plus).setVisibility(View.GONE);
                    // The count is shown as an integer, or left empty when the record has no count
                    // for the big product.
                    viewHolder.getEditTextEx(R.id.edt_big_count).setText(mSelectedProductIdAndCountMap.containsKey(bigProductId) ? NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(bigProductId)) : null);
                    viewHolder.getEditTextEx(R.id.edt_big_count).setEnabled(false);
                }
            }
            {
                //初始化小件相关
                viewHolder.getTextView(R.id.tv_Small_unit).setText(productEntity.getProductUnit());
                viewHolder.getTextView(R.id.tv_Small_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(viewHolder.getTextView(R.id.tv_Small_unit).getText()) ? View.GONE : View.VISIBLE);

                // A missing standard price leaves the price field empty.
                viewHolder.getEditTextEx(R.id.edt_Small_price).setText(mProductIdAndStandardPriceMap.get(defaultProductId));
                viewHolder.getEditTextEx(R.id.edt_Small_price).setEnabled(false);
                viewHolder.getView(R.id.btn_Small_count_minus).setVisibility(View.GONE);
                viewHolder.getView(R.id.btn_Small_count_plus).setVisibility(View.GONE);
                viewHolder.getEditTextEx(R.id.edt_Small_count).setText(mSelectedProductIdAndCountMap.containsKey(defaultProductId) ? NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(defaultProductId)) : null);
                viewHolder.getEditTextEx(R.id.edt_Small_count).setEnabled(false);
            }

            // The row total is parsed from the texts just set, so it must run after them.
            refreshFenChengAmount(viewHolder);
        }

        /**
         * Parses the displayed count and rate texts, with 0.0 as the fallback. It clamps each side
         * and the sum at zero, then formats the result into z1109. Example: a big side of count 1
         * at rate 2.00 plus a small side of count 3 at rate 0.50 gives 2.00 + 1.50 = 3.50.
         */
        private void refreshFenChengAmount(ViewHolder viewHolder) {
            BigDecimal bigPFenCheng = Utils.obj2BigDecimal(viewHolder.getTextView(R.id.edt_big_count).getText(),0.0)
                    .multiply(Utils.obj2BigDecimal(viewHolder.getTextView(R.id.tvBigFenChengBiLi).getText(),0.0));
            bigPFenCheng = bigPFenCheng.compareTo(BigDecimal.ZERO)<0?BigDecimal.ZERO:bigPFenCheng;

            BigDecimal smallPFenCheng = Utils.obj2BigDecimal(viewHolder.getTextView(R.id.edt_Small_count).getText(),0.0)
                    .multiply(Utils.obj2BigDecimal(viewHolder.getTextView(R.id.tvSmallFenChengBiLi).getText(),0.0));
            smallPFenCheng = smallPFenCheng.compareTo(BigDecimal.ZERO)<0?BigDecimal.ZERO:smallPFenCheng;

            BigDecimal totalFenCheng = bigPFenCheng.add(smallPFenCheng);
            totalFenCheng = totalFenCheng.compareTo(BigDecimal.ZERO)<0?BigDecimal.ZERO:totalFenCheng;
            viewHolder.getTextView(R.id.tvTotalFenCheng).setText(String.format(TextUtils.getString(R.string.z1109), NumberFormatUtils.getPrice(totalFenCheng)));
        }
    }
}
