/*
 * Shows one saved sale-put document read-only and lets the user edit or cancel it while it is
 * still open. onCreate runs initData, which loads the main record, the product catalogue, the
 * document's prices, rates and counts, and its fee items into the activity's maps and lists.
 * initView then binds those collections to two list adapters and the header and total views. The
 * adapters and refreshTotalAmount only read the maps, so initData must finish before initView.
 * Cancelling calls a web API, and a successful cancel or edit finishes the activity with
 * RESULT_OK.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.list;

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
import androidx.core.text.HtmlCompat;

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
import net.fentalio.framework.utils.BundleHelper;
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
import net.fentalio.vsfa.v114v.jmlxlsb.add.JMLXLSB_AddOrEditActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.add.JMLXLSB_OtherFeeItem;

public class JMLXLSB_ListItemDetailActivity extends VSfaBaseActivity{
    /**
     * Main record loaded by initData; null only when the lookup fails, in which case onCreate
     * stops before initView.
     */
    protected MS214_SalePutEntity mMainEntity;
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";
    public static final String INTENT_EXTRA_KEY_BOL_READ_ONLY_MODE = "ReadOnlyMode";
    /**
     * Request code for the edit screen, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_EIDT = 0x030B;
    private String mSelectedOrgId;
    private String mSelectedOrgName;
    /**
     * Other fee items of this document, shown by InnerOtherFeeItemsAdapter and summed into the
     * totals by refreshTotalAmount.
     */
    public final List<JMLXLSB_OtherFeeItem> mSelectedFeeItemList = new ArrayList<>();
    /**
     * Document quantity per product id, parsed as BigDecimal with 0 as the fallback when a stored
     * value does not parse.
     */
    private final Map<String,BigDecimal> mSelectedProductIdAndCountMap = new HashMap<>();
    /**
     * Per-document rate overrides keyed by product id; when an id is absent, the product's own
     * rate is used.
     */
    private final Map<String,String> mProductIdAndRateMap = new HashMap<>();
    private final Map<String,String> mProductIdAndCostPriceMap = new HashMap<>();
    /**
     * Distinct SKUs of the document's products in first-seen order; each entry becomes one row of
     * InnerAdapter.
     */
    private final ArrayList<String> mSelectedSKUList = new ArrayList<>();
    private final Map<String,ProductEntity> mProductIdAndEntityMap = new HashMap<>();
    /**
     * Maps an SKU to the product whose TID differs from that SKU, so that product is the big unit
     * of the SKU's product. If several such products share an SKU, the last one in the product
     * list wins.
     */
    private final Map<String,ProductEntity> mSKUAndBigProductIdMap = new HashMap<>();
    private final Map<String,String> mProductIdAndStandardPriceMap = new HashMap<>();
    /**
     * Returns the TID of the big unit for an SKU, or null when the SKU has no big unit.
     * refreshTotalAmount passes that null on, and it yields a zero share.
     */
    @Nullable
    private String getBigProductIdBySKU(String sku){
        ProductEntity val = mSKUAndBigProductIdMap.get(sku);
        return val == null ? null : val.getTID();
    }
    /**
     * Standard price saved with this document for the product's TID, or null when the document has
     * none.
     */
    private String getCurrentPrice(ProductEntity item){
        return mProductIdAndStandardPriceMap.get(item.getTID());
    }

    /**
     * Document id from the launching intent, with no null returned even when the extra is missing.
     */
    @NonNull
    private String getEditMs214Id() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }

    /**
     * Lazily falls back to the logged-in user's organisation. initData overwrites the field with
     * the record's own organisation before the title is built.
     */
    private String getSelectedOrgId() {
        if(mSelectedOrgId == null){
            mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
        }
        return mSelectedOrgId;
    }
    protected String getSelectedOrgName() {
        if(mSelectedOrgName == null){
            mSelectedOrgName = MS03_OrganizationEntity.DAO.getSelectedOrgName(getSelectedOrgId());
        }
        return mSelectedOrgName;
    }

    /**
     * Fills every lookup map from the database. It returns early, leaving the maps empty, when the
     * main record cannot be found.
     */
    private void initData() {
        mMainEntity = new MS214_SalePutEntity.DAO(this).getItemById(getEditMs214Id());
        if(mMainEntity == null){
            // The error box is shown and onCreate then skips initView, because initView reads
            // mMainEntity without a null check.
            MessageUtils.showErrorMessageBox(this, "initData获取详情失败", "Ms214Id=" + getEditMs214Id(), true);
            return;
        }else {
            mSelectedOrgId = mMainEntity.getOrgID();
        }

        // Indexes every product by TID, and separately indexes products whose TID differs from
        // their SKU under that SKU, so each row can find its big unit.
        final List<ProductEntity> allProductList = new ProductEntity.ProductEntityDao(this).getProductList();
        for (ProductEntity productEntity : allProductList) {
            mProductIdAndEntityMap.put(productEntity.getTID(), productEntity);
            if(!productEntity.getTID().equals(productEntity.getSKU())){
                mSKUAndBigProductIdMap.put(productEntity.getSKU(), productEntity);
            }
        }
        // Prices, cost prices and rates are all queried by this document's id, so the screen shows
        // the values saved with the document.
        mProductIdAndStandardPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_standard_price, new String[]{getEditMs214Id()})));
        mProductIdAndCostPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_cost_price, new String[]{getEditMs214Id()})));
        mProductIdAndRateMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_rate, new String[]{getEditMs214Id()})));

        Map<String, String> productIdAndCountMap = TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(getEditMs214Id());
        for (Map.Entry<String, String> productIdAndCount : productIdAndCountMap.entrySet()) {
            String productId = productIdAndCount.getKey();
            ProductEntity productEntity = mProductIdAndEntityMap.get(productId);
            // Both branches give the product's SKU, so a big unit and its small product share one
            // row. For example, a product with TID B and SKU S and another with TID S both land
            // under S.
            String sku = productEntity.getSKU().equals(productId) ? productId  : productEntity.getSKU();
            // The contains check keeps each SKU to one row even when both units of a product have
            // counts.
            if(!mSelectedSKUList.contains(sku)){
                mSelectedSKUList.add(sku);
            }
            mSelectedProductIdAndCountMap.put(productId, Utils.obj2BigDecimal(productIdAndCount.getValue(), 0.0));
        }
        mSelectedFeeItemList.addAll(JMLXLSB_OtherFeeItem.getListByMs214Id(getEditMs214Id()));
    }

    /**
     * Builds the screen from the data collected by initData. Calling it before initData would
     * dereference a null mMainEntity.
     */
    private void initView() {
        setContentView(R.layout.jml_xlsb_list_item_detail);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)",getString(R.string.label_work_jml_xlsb),getSelectedOrgName()));
        // Fixed left and right paddings, converted from dp, limit the title width; the single-line
        // marquee below then scrolls long organisation names.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(104), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 makes the marquee repeat indefinitely. The two focusable calls follow,
        // because a TextView marquee only runs while the view is selected or focused.
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        Button btnRRight1 = (Button) findViewById(R.id.BtnRRight1);
        btnRRight1.setText(R.string.label_edit);
        // Edit and Cancel appear only while the status key is "01". Otherwise they stay INVISIBLE
        // and keep their layout space.
        btnRRight1.setVisibility("01".equals(mMainEntity.getStatusKey())?View.VISIBLE:View.INVISIBLE);
        btnRRight1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing is refused with an information dialog while JMLXLSB_StateManager reports
                // cached state, so the edit screen is not opened over it.
                if(JMLXLSB_StateManager.isHadCache()){
                    new AlertDialog.Builder(JMLXLSB_ListItemDetailActivity.this).setCancelable(true).setTitle(TextUtils.getString(R.string.j1020)).setMessage(TextUtils.getString(R.string.f1016)).setPositiveButton(TextUtils.getString(R.string.label_got_it),null).show();
                    return;
                }

                Intent intent = new Intent(getApplicationContext(),JMLXLSB_AddOrEditActivity.class);
                intent.putExtra(INTENT_EXTRA_KEY_STR_MS214_ID,getEditMs214Id());
                // The result comes back in onActivityResult under REQUEST_CODE_EIDT.
                startActivityForResult(intent,REQUEST_CODE_EIDT);
            }
        });

        Button btnRRight2 = (Button) findViewById(R.id.BtnRRight2);
        btnRRight2.setText(R.string.label_cancel);
        btnRRight2.setVisibility("01".equals(mMainEntity.getStatusKey())?View.VISIBLE:View.INVISIBLE);
        btnRRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation. Only the negative button calls invokeWebApi_Delete, and
                // the positive button passes a null listener, so it just dismisses the dialog.
                new AlertDialog.Builder(JMLXLSB_ListItemDetailActivity.this)
                        .setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.j1009))
                        .setMessage(TextUtils.getString(R.string.f1044))
                        .setNegativeButton(TextUtils.getString(R.string.b1011),new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                invokeWebApi_Delete();
                            }
                        })
                        .setPositiveButton(TextUtils.getString(R.string.c1002),null).show();
            }
        });
        // Read-only mode overrides the status check: both buttons become GONE whatever the status
        // key is.
        if(BundleHelper.getArgs(this).getBoolean(INTENT_EXTRA_KEY_BOL_READ_ONLY_MODE,false)){
            btnRRight1.setVisibility(View.GONE);
            btnRRight2.setVisibility(View.GONE);
        }

        getTextView(R.id.txvTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMainEntity.getPutDate(),"yyyy年MM月dd日 HH:mm:ss"));
        getTextView(R.id.txvStatus).setText(mMainEntity.getStatusDisplayName());
        getTextView(R.id.txvAuditName).setText(mMainEntity.getAuditPersonName());
        getTextView(R.id.txvAuditTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMainEntity.getAuditDate(),"yyyy年MM月dd日 HH:mm:ss"));
        getTextView(R.id.txvAuditRemark).setText(mMainEntity.getAuditRemark());

        ((ListView)findViewById(android.R.id.list)).setAdapter(new InnerAdapter(getBaseContext(),mSelectedSKUList));
        ((ListView)findViewById(R.id.listView)).setAdapter(new InnerOtherFeeItemsAdapter(mContext,mSelectedFeeItemList));
        refreshTotalAmount();
    }
    /**
     * Binds one row per SKU: the small product always, plus its big unit when
     * mSKUAndBigProductIdMap has one. All inputs are disabled and the steppers hidden, so the row
     * is display only.
     */
    private class InnerAdapter extends BaseAdapterEx3<String>{
        public InnerAdapter(Context context, List<String> listDataSource) {
            super(context, R.layout.jml_xlsb_list_item_detail_item, listDataSource);
        }

        /**
         * Each branch sets or clears every big-unit view, rather than leaving whatever the
         * holder's views last held, so a row without a big unit shows no stale values.
         */
        @Override
        public void convertView(ViewHolder holder, String item) {
            final String smallProductId = item;
            ProductEntity smallProductEntity = mProductIdAndEntityMap.get(smallProductId);
            ProductImageHelper.showProductImage(smallProductId, holder.getImageView(R.id.imgProductImage));
            ((TextView)holder.getView(R.id.tvProductName)).setText(smallProductEntity.getProductName());

            final String bigProductId;
            ProductEntity bigProductEntity = mSKUAndBigProductIdMap.get(smallProductId);
            if(bigProductEntity == null){
                bigProductId = null;
                holder.getView(R.id.llBig).setVisibility(View.GONE);
                holder.getTextView(R.id.tvBigCostPrice).setText(null);
                holder.getTextView(R.id.tvBigUnitPrice).setText(null);
            }else {
                bigProductId = bigProductEntity.getTID();
                holder.getView(R.id.llBig).setVisibility(View.VISIBLE);
                // The cost price saved with the document takes precedence over the product's
                // default cost price. The same precedence applies to the small unit and to the
                // rates below.
                if (mProductIdAndCostPriceMap.containsKey(bigProductId)) {
                    holder.getTextView(R.id.tvBigCostPrice).setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(bigProductId)));
                } else {
                    holder.getTextView(R.id.tvBigCostPrice).setText(NumberFormatUtils.getPrice(bigProductEntity.getCostPrice()));
                }
                if(TextUtils.isEmptyOrOnlyWhiteSpace(bigProductEntity.getProductUnit())){
                    // With no unit name, the label is the bare currency word; otherwise the unit
                    // is inserted through format resource z1071.
                    holder.getTextView(R.id.tvBigUnitPrice).setText("元");
                }else {
                    holder.getTextView(R.id.tvBigUnitPrice).setText(String.format(TextUtils.getString(R.string.z1071),bigProductEntity.getProductUnit()));
                }
            }
            if(mProductIdAndCostPriceMap.containsKey(smallProductId)){
                holder.getTextView(R.id.tvSmallCostPrice).setText(NumberFormatUtils.getPrice(mProductIdAndCostPriceMap.get(smallProductId)));
            }else {
                holder.getTextView(R.id.tvSmallCostPrice).setText(NumberFormatUtils.getPrice(smallProductEntity.getCostPrice()));
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(smallProductEntity.getProductUnit())){
                holder.getTextView(R.id.tvSmallUnitPrice).setText("元");
            }else {
                holder.getTextView(R.id.tvSmallUnitPrice).setText(String.format(TextUtils.getString(R.string.z1071),smallProductEntity.getProductUnit()));
            }
            // Repeats the big-unit check to fill the rate column. bigProductId is non-null in the
            // else branch, because it was set from the same entity.
            if(bigProductEntity == null){
                holder.getView(R.id.llBig).setVisibility(View.GONE);
                holder.getTextView(R.id.tvBigFenChengBiLi).setText(null);
            }else {
                holder.getView(R.id.llBig).setVisibility(View.VISIBLE);
                if (mProductIdAndRateMap.containsKey(bigProductId)) {
                    holder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(bigProductId)));
                } else {
                    holder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberFormatUtils.getPrice(bigProductEntity.getRate()));
                }

            }
            if(mProductIdAndRateMap.containsKey(smallProductId)){
                holder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberFormatUtils.getPrice(mProductIdAndRateMap.get(smallProductId)));
            }else {
                holder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberFormatUtils.getPrice(smallProductEntity.getRate()));
            }
            // The delete icon is hidden but keeps its space, since this screen never removes
            // products.
            holder.getView(R.id.ivDelete).setVisibility(View.INVISIBLE);
            if(bigProductEntity == null){
                holder.getView(R.id.llBigprice).setVisibility(View.GONE);

                holder.getTextView(R.id.tv_big_unit).setText(null);

                // The focus listener and all text watchers on the big-unit inputs are cleared
                // before the text is emptied, so the reset cannot trigger handlers attached
                // elsewhere.
                holder.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(null);
                holder.getEditTextEx(R.id.edt_big_price).setText(null);
                holder.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
                holder.getEditTextEx(R.id.edt_big_count).setText(null);
            }else {
                holder.getView(R.id.llBigprice).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.tv_big_unit).setText(bigProductEntity.getProductUnit());
                holder.getTextView(R.id.tv_big_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(holder.getTextView(R.id.tv_big_unit).getText())?View.GONE:View.VISIBLE);
                holder.getEditTextEx(R.id.edt_big_price).setText(mProductIdAndStandardPriceMap.get(bigProductId));
                holder.getEditTextEx(R.id.edt_big_price).setEnabled(false);

                holder.getView(R.id.btn_big_count_minus).setVisibility(View.GONE);
                holder.getView(R.id.btn_big_count_plus).setVisibility(View.GONE);
                // The count is shown as an integer; with no count for the big unit, the field is
                // left empty, and refreshFenChengAmount reads empty as 0.
                holder.getEditTextEx(R.id.edt_big_count).setText(mSelectedProductIdAndCountMap.containsKey(bigProductId) ? NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(bigProductId)) : null);
                holder.getEditTextEx(R.id.edt_big_count).setEnabled(false);
            }

            holder.getTextView(R.id.tv_Small_unit).setText(smallProductEntity.getProductUnit());
            holder.getTextView(R.id.tv_Small_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(holder.getTextView(R.id.tv_Small_unit).getText())?View.GONE:View.VISIBLE);
            holder.getEditTextEx(R.id.edt_Small_price).setText(mProductIdAndStandardPriceMap.get(smallProductId));
            holder.getEditTextEx(R.id.edt_Small_price).setEnabled(false);

            holder.getView(R.id.btn_Small_count_minus).setVisibility(View.GONE);
            holder.getView(R.id.btn_Small_count_plus).setVisibility(View.GONE);
            holder.getEditTextEx(R.id.edt_Small_count).setText(mSelectedProductIdAndCountMap.containsKey(smallProductId) ? NumberFormatUtils.getInt(mSelectedProductIdAndCountMap.get(smallProductId)) : null);
            holder.getEditTextEx(R.id.edt_Small_count).setEnabled(false);

            // Must run last, because it parses the count and rate texts that the lines above just
            // wrote.
            refreshFenChengAmount(holder);
        }
        /**
         * Computes the row's share from the displayed text as count × rate per unit, clamping each
         * part and the sum at zero. For example, a big count of 2 at rate 1.50 gives 3.00, a small
         * count of 5 at 0.20 gives 1.00, and the row total is 4.00.
         */
        private void refreshFenChengAmount(ViewHolder holder){
            BigDecimal bigProductTotalAmount = Utils.obj2BigDecimal(holder.getTextView(R.id.edt_big_count).getText(), 0.0).multiply(Utils.obj2BigDecimal(holder.getTextView(R.id.tvBigFenChengBiLi).getText(), 0.0));
            bigProductTotalAmount = bigProductTotalAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : bigProductTotalAmount;
            BigDecimal smallProductTotalAmount = Utils.obj2BigDecimal(holder.getTextView(R.id.edt_Small_count).getText(), 0.0).multiply(Utils.obj2BigDecimal(holder.getTextView(R.id.tvSmallFenChengBiLi).getText(), 0.0));
            smallProductTotalAmount = smallProductTotalAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : smallProductTotalAmount;
            BigDecimal totalFenChengAmount = bigProductTotalAmount.add(smallProductTotalAmount);
            totalFenChengAmount = totalFenChengAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalFenChengAmount;
            holder.getTextView(R.id.tvTotalFenCheng).setText(String.format(TextUtils.getString(R.string.z1109),NumberFormatUtils.getPrice(totalFenChengAmount)));
        }
    }

    /**
     * Shows each fee item's name, a cash marker and its amount, with the right arrow hidden
     * because fee rows open nothing here.
     */
    private class InnerOtherFeeItemsAdapter extends BaseAdapterEx3<JMLXLSB_OtherFeeItem>{
        public InnerOtherFeeItemsAdapter(Context context, List<JMLXLSB_OtherFeeItem> listDataSource) {
            super(context, R.layout.jml_xlsb_add_other_fee_item, listDataSource);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull JMLXLSB_OtherFeeItem item) {
            holder.getTextView(R.id.txvName).setText(item.Name);
            holder.getView(R.id.txvCash).setVisibility(item.IsCash ? View.VISIBLE : View.GONE);
            // Operation defaults to 1 when it does not parse. A negative operation prints the
            // amount in red with a leading minus, matching the subtraction done in
            // refreshTotalAmount.
            if(Utils.obj2int(item.Operation,1) < 0){
                holder.getTextView(R.id.txvAmount).setText(HtmlCompat.fromHtml(String.format("<font color='red'>-%s</font>",item.Amount),HtmlCompat.FROM_HTML_MODE_LEGACY));
            }else{
                holder.getTextView(R.id.txvAmount).setText(item.Amount);
            }
            holder.getView(R.id.ic_right_indicator).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the record's TID as the SalePut parameter. The listener then handles four outcomes: a
     * null result shows a network toast and stays, code 500 logs and finishes without RESULT_OK, a
     * result error shows the server message and stays, and success finishes with RESULT_OK.
     */
    private void invokeWebApi_Delete(){
        // 调用 JML.SalePut.Cancel 取消当前单据
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("SalePut",mMainEntity.getTID());
        AsyncGetInterface<InnerResponseEntity> innerAsyncGetInterface = new AsyncGetInterface<>(this
                , "JML.SalePut.Cancel"
                , requestParams
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity result) throws Exception {
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (result.ResultCode == 500) {
                    LogEx.w("JML.SalePut.Cancel", "ResultCode == 500", JsonUtils.toJson(result));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    finish();
                } else if (result.isResultHadError()) {
                    MessageUtils.showOkMessageBox(JMLXLSB_ListItemDetailActivity.this
                            , TextUtils.getString(R.string.label_message)
                            , result.Message);
                } else {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1129));
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, InnerResponseEntity.class);
        // Progress text shown by AsyncGetInterface while the request runs.
        innerAsyncGetInterface.setDialogMessage("取消中...");
        innerAsyncGetInterface.execute();
    }

    /**
     * Response type for the cancel call; it adds nothing to AsyncBaseEntity, which supplies
     * ResultCode, Message and isResultHadError.
     */
    public static class InnerResponseEntity extends AsyncBaseEntity<InnerResponseEntity> {
    }

    /**
     * A successful edit makes this screen finish with RESULT_OK too, because its maps were filled
     * once in onCreate and no longer match the saved document.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EIDT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * initView is skipped when initData found no main record, since the error box has already been
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        if (mMainEntity == null) {
            return;
        }
        initView();
    }

    /**
     * Sums the shares of each SKU's small product and big unit. The result then adds each fee
     * item's Amount × Operation, with Operation defaulting to 1.0. Cash fees are summed separately
     * and the monthly figure is the total minus cash. For example, shares of 10, a cash fee of 5
     * and a non-cash fee of 3 with Operation -1 give a total of 12, cash of 5 and monthly of 7.
     */
    private void refreshTotalAmount(){
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for(String smallProductId : mSelectedSKUList){
            String bigProductId = getBigProductIdBySKU(smallProductId);
            // A missing big unit gives a null id, which has no count and so adds zero.
            totalAllAmount = totalAllAmount.add(refreshTotalAmount_getTotalFenCheng(smallProductId)).add(refreshTotalAmount_getTotalFenCheng(bigProductId));
        }

        getTextView(R.id.txvName).setText(R.string.label_total_fencheng);
        getTextView(R.id.txvAmount).setText(NumberFormatUtils.getPrice(totalAllAmount));
        getView(R.id.ic_right_indicator).setVisibility(View.GONE);

        // 总金额在分成合计的基础上继续累加其他费用
        BigDecimal totalAllCashAmount = BigDecimal.ZERO;
        final int itemCount = mSelectedFeeItemList.size();
        for(int itemIndex = 0;itemIndex < itemCount;itemIndex++){
            final JMLXLSB_OtherFeeItem item = mSelectedFeeItemList.get(itemIndex);
            BigDecimal amount = Utils.obj2BigDecimal(item.Amount,0.0).multiply(Utils.obj2BigDecimal(item.Operation,1.0));
            totalAllAmount = totalAllAmount.add(amount);
            if(item.IsCash){
                totalAllCashAmount = totalAllCashAmount.add(amount);
            }
        }
        getTextView(R.id.txvTotalAmount).setText(NumberFormatUtils.getPrice(totalAllAmount));
        getTextView(R.id.txvCashAmount).setText(NumberFormatUtils.getPrice(totalAllCashAmount));
        getTextView(R.id.txvMonthlyAmount).setText(NumberFormatUtils.getPrice(totalAllAmount.subtract(totalAllCashAmount)));
    }

    /**
     * Returns standard price × count, with an unparsable or missing price counting as 0. Counts
     * whose integer part is 0 or less return zero, so 0.5 yields zero.
     */
    private BigDecimal refreshTotalAmount_getTotalAmount(String productId) {
        BigDecimal num = mSelectedProductIdAndCountMap.get(productId);
        if (num == null || num.intValue() <= 0) return BigDecimal.ZERO;

        ProductEntity productEntity = mProductIdAndEntityMap.get(productId);
        String price = getCurrentPrice(productEntity);
        return Utils.obj2BigDecimal(price, 0.0).multiply(num);
    }
    /**
     * Returns count × rate, taking the document's rate before the product's rate and clamping
     * results of zero or less to zero. The same integer-part test as above applies, so a count of
     * 0.9 returns zero before any rate lookup.
     */
    private BigDecimal refreshTotalAmount_getTotalFenCheng(String productId) {
        BigDecimal num = mSelectedProductIdAndCountMap.get(productId);
        if (num == null || num.intValue() <= 0) return BigDecimal.ZERO;

        ProductEntity productEntity = mProductIdAndEntityMap.get(productId);
        final BigDecimal fenChengBiLi = mProductIdAndRateMap.containsKey(productId) ? Utils.obj2BigDecimal(mProductIdAndRateMap.get(productId),0.0) : Utils.obj2BigDecimal(productEntity.getRate(),0.0);
        final BigDecimal fenCheng = num.multiply(fenChengBiLi);
        return fenCheng.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : fenCheng;
    }
}
