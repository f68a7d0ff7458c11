/*
 * Shows one stored record, picked by the ID in the intent extra, as a read-only list of products
 * with counts, prices and FenCheng figures, under a header with time, status and audit details.
 * onCreate runs initData, which loads the record and fills the shared maps from the local
 * database, then initView, which builds the screen; the inner adapter and refreshTotalAmount read
 * those same maps. Rows are grouped by SKU: the small-unit product's ID equals the SKU, and an
 * optional big-unit product is reached through it. For status key "01" the header offers editing
 * and cancelling through the web API.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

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
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class JMLXLSB_ListItemDetailActivity extends VSfaBaseActivity {
    /**
     * Request code for the edit screen; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_CODE_EIDT = 779;
    /**
     * Intent extra key holding the record ID; getEditMs214Id reads it and the edit screen is given
     * the same key and value.
     */
    public final static String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";

    private final MS214_SalePutEntity.DAO mDAO = new MS214_SalePutEntity.DAO(this);
    protected MS214_SalePutEntity mMainEntity;
    /**
     * Product ID to count for this record, filled once in initData; small-unit and big-unit
     * products both appear here under their own IDs.
     */
    private final Map<String, BigDecimal> mSelectedProductIdAndCountMap = new HashMap<>();
    /**
     * Per-record FenCheng rate by product ID; where a product has an entry it is used instead of
     * the rate on its ProductEntity.
     */
    private final Map<String, String> mProductIdAndRateMap = new HashMap<>();
    /**
     * Per-record cost price by product ID, used in the same way in preference to the product's own
     * cost price.
     */
    private final Map<String, String> mProductIdAndCostPriceMap = new HashMap<>();
    /**
     * Distinct SKUs of the counted products, in the order first met; this list is the adapter's
     * data, one row per SKU.
     */
    private final ArrayList<String> mSelectedSKUList = new ArrayList<>();
    private final Map<String, ProductEntity> mProductIdAndEntityMap = new HashMap<>();
    /**
     * Maps a SKU to the product whose ID differs from that SKU, the big unit; if several such
     * products share a SKU, the last one loaded replaces the others.
     */
    private final Map<String, ProductEntity> mSKUAndBigProductIdMap = new HashMap<>();
    /**
     * Standard selling price by product ID for this record; a missing entry counts as zero in the
     * totals and leaves the price box empty.
     */
    private final Map<String, String> mProductIdAndStandardPriceMap = new HashMap<>();
    /**
     * Set from the record in initData, so getSelectedOrgId falls back to the last login's
     * organization only while it is still null.
     */
    private String mSelectedOrgId;
    private String mSelectedOrgName;

    @Nullable
    private String getBigProductIdBySKU(String SKU) {
        ProductEntity bigProduct = mSKUAndBigProductIdMap.get(SKU);
        if (bigProduct == null) {
            return null;
        } else {
            return bigProduct.getTID();
        }
    }

    //获取当前产品的标准售价
    private String getCurrentPrice(ProductEntity product) {
        return mProductIdAndStandardPriceMap.get(product.getTID());
    }

    @NonNull
    private String getEditMs214Id() {
        // Never returns null, so the DAO and SQL calls below always receive a value even when the
        // extra is absent.
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }

    private String getSelectedOrgId() {
        if (mSelectedOrgId == null) {
            mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
        }
        return mSelectedOrgId;
    }

    protected String getSelectedOrgName() {
        if (mSelectedOrgName == null) {
            // Queried once and cached; valueOfNoNull turns a missing name into a non-null value,
            // so the title format never receives null.
            mSelectedOrgName = TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT OrgName FROM MS03_Organization WHERE TID = ?1", new String[]{getSelectedOrgId()}));
        }
        return mSelectedOrgName;
    }

    private void initData() {
        // Everything after this, and all of initView, depends on mMainEntity; on failure an error
        // box is shown and every map stays empty, which is why onCreate checks for null.
        mMainEntity = mDAO.getItemById(getEditMs214Id());
        if (mMainEntity == null) {
            MessageUtils.showErrorMessageBox(JMLXLSB_ListItemDetailActivity.this, "initData获取详情失败", "Ms214Id=" + getEditMs214Id(), true);
            return;
        }
        // Set before initView calls getSelectedOrgName, so the title shows the record's
        // organization rather than the login one.
        mSelectedOrgId = mMainEntity.getOrgID();
        List<ProductEntity> products = new ProductEntity.ProductEntityDao(this).getProductList();
        for (ProductEntity item : products) {
            mProductIdAndEntityMap.put(item.getTID(), item);
            if (!item.getTID().equals(item.getSKU())) {//大单位产品,以其SKU为键
                mSKUAndBigProductIdMap.put(item.getSKU(), item);
            }
        }
        // Each of the three queries takes the record ID and yields a product ID to string map;
        // products missing from the cost or rate map fall back to their ProductEntity values when
        // shown.
        mProductIdAndStandardPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_standard_price, new String[]{getEditMs214Id()})));
        mProductIdAndCostPriceMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_cost_price, new String[]{getEditMs214Id()})));
        mProductIdAndRateMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_rate, new String[]{getEditMs214Id()})));
        Map<String, String> productIdAndCountMap = TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(getEditMs214Id());
        for (Map.Entry<String, String> productIdAndCount : productIdAndCountMap.entrySet()) {
            String ProductId = productIdAndCount.getKey();
            ProductEntity product = mProductIdAndEntityMap.get(ProductId);
            // Both branches yield the product's SKU, so a big-unit product adds its SKU's row too,
            // and a row appears even when only the big unit was counted.
            String SKU = product.getSKU().equals(ProductId) ? ProductId : product.getSKU();
            if (!mSelectedSKUList.contains(SKU)) {
                mSelectedSKUList.add(SKU);
            }
            // Counts are parsed to BigDecimal with 0 as the fallback passed to obj2BigDecimal.
            mSelectedProductIdAndCountMap.put(ProductId, Utils.obj2BigDecimal(productIdAndCount.getValue(), 0d));
        }
    }

    private void initView() {
        setContentView(R.layout.jml_xlsb_list_item_detail);
        //=============title
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)", getString(R.string.label_work_jml_xlsb), getSelectedOrgName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(104), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        // A marquee with repeat limit -1 scrolls a long title without end; it only runs on a
        // focused view, hence the two focus calls below.
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);
        //=============title RRight1
        Button button = (Button) findViewById(R.id.BtnRRight1);
        button.setText(R.string.label_edit);
        // Edit and cancel appear only for status key "01"; otherwise INVISIBLE hides them while
        // keeping their space in the layout.
        button.setVisibility("01".equals(mMainEntity.getStatusKey()) ? View.VISIBLE : View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While isHadCache reports true, only a notice is shown and the edit screen is not
                // opened.
                if (JMLXLSB_AddOrEditActivity.isHadCache()) {
                    new AlertDialog.Builder(JMLXLSB_ListItemDetailActivity.this).setCancelable(true).setTitle("无法编辑").setMessage("存在未完成的待上报销量!").setPositiveButton("知道了", null).show();
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), JMLXLSB_AddOrEditActivity.class);
                intent.putExtra(JMLXLSB_ListItemDetailActivity.INTENT_EXTRA_KEY_STR_MS214_ID, getEditMs214Id());
                // Started for a result so that onActivityResult can see the edit screen's
                // RESULT_OK.
                startActivityForResult(intent, REQUEST_CODE_EIDT);
            }
        });
        button = (Button) findViewById(R.id.BtnRRight2);
        button.setText(R.string.label_cancel);
        button.setVisibility("01".equals(mMainEntity.getStatusKey()) ? View.VISIBLE : View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel request is sent only from the "确认取消" button; the other button just
                // closes the dialog.
                new AlertDialog.Builder(JMLXLSB_ListItemDetailActivity.this).setCancelable(true).setTitle("取消上报").setMessage("确认取消当前上报的销量?").setNegativeButton("确认取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invokeWebApi_Delete();
                    }
                }).setPositiveButton("不取消", null).show();
            }
        });
        //===========中间部分
        getTextView(R.id.txvTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMainEntity.getPutDate(), "yyyy年MM月dd日 HH:mm:ss"));
        getTextView(R.id.txvStatus).setText(mMainEntity.getStatusDisplayName());
        getTextView(R.id.txvAuditName).setText(mMainEntity.getAuditPersonName());
        getTextView(R.id.txvAuditTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMainEntity.getAuditDate(), "yyyy年MM月dd日 HH:mm:ss"));
        getTextView(R.id.txvAuditRemark).setText(mMainEntity.getAuditRemark());
        //===========底部列表
        ListView lsv = (ListView) findViewById(android.R.id.list);
        // The adapter is given mSelectedSKUList itself, so its rows follow that list's order.
        lsv.setAdapter(new InnerAdapter(getBaseContext(), mSelectedSKUList));
        // Totals are computed once here, because nothing on this screen changes the counts after
        // initData.
        refreshTotalAmount();
    }

    private void invokeWebApi_Delete() {
        JsonObject jsonObject = new JsonObject();
        // The body carries only the record's TID; the login's domain, account and person IDs
        // travel in the request parameters.
        jsonObject.addProperty("SalePut", this.mMainEntity.getTID());

        AsyncGetInterface.RequestParams requestParams = new AsyncGetInterface.RequestParams();
        requestParams.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestParams.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestParams.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        requestParams.Parameters = jsonObject;
        AsyncGetInterface<InnerResponseEntity> task = new AsyncGetInterface<>(JMLXLSB_ListItemDetailActivity.this, "JML.SalePut.Cancel", requestParams,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity result) throws Exception {
                        // Outcomes: no result shows a toast and keeps the screen open; 500 logs
                        // the response and closes without RESULT_OK; 0 closes with RESULT_OK; any
                        // other code shows the server's Message and stays open.
                        if (result == null) {
                            ToastEx.makeTextAndShowLong("没有获取到相关信息.请稍后重试");
                            return;
                        } else if (result.ResultCode == 500) {
                            LogEx.w("JML.SalePut.Cancel", "ResultCode == 500", JsonUtils.toJson(result));
                            ToastEx.makeTextAndShowLong("服务器500错误!");
                            finish();
                            return;
                        } else if (result.ResultCode < 100 && result.ResultCode == 0) {
                            ToastEx.makeTextAndShowLong("取消成功!");
                            setResult(Activity.RESULT_OK);
                            finish();
                            return;
                        }
                        MessageUtils.showOkMessageBox(JMLXLSB_ListItemDetailActivity.this, "信息", result.Message);
                    }
                },
                InnerResponseEntity.class);
        task.setDialogMessage("取消中...");
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK from the edit screen is passed up as RESULT_OK and this screen closes instead of
        // reloading its data.
        if (requestCode == REQUEST_CODE_EIDT && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView, which reads mMainEntity and all the maps; when it
        // fails no layout is ever set and only the error box from initData is shown.
        initData();
        if (mMainEntity == null) {
            return;
        }
        initView();
    }

    private void refreshTotalAmount() {
        // Sums, over every SKU row, the small-unit value and the big-unit value. Example: SKU A
        // counted 3 at price 2.5 gives 7.5, its big unit B counted 2 at 30 gives 60, so the total
        // is 67.5; FenCheng uses the same counts times each product's rate.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalFenCheng = BigDecimal.ZERO;
        for (String SKU : mSelectedSKUList) {
            String bigProduct = getBigProductIdBySKU(SKU);
            totalAmount = totalAmount
                    .add(refreshTotalAmount_getTotalAmount(SKU))//小单位数量为零也不需要参与总价
                    .add(refreshTotalAmount_getTotalAmount(bigProduct));
            totalFenCheng = totalFenCheng
                    .add(refreshTotalAmount_getTotalFenCheng(SKU))
                    .add(refreshTotalAmount_getTotalFenCheng(bigProduct));
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmount));
        getTextView(R.id.txvFenChengAmount).setText(NumberUtils.getPrice(totalFenCheng));
    }

    private BigDecimal refreshTotalAmount_getTotalAmount(String productId) {
        // Returns count times standard price, or zero when there is no count or count.intValue()
        // is not above zero; a count of 0.5 truncates to 0 and so adds nothing.
        BigDecimal count = mSelectedProductIdAndCountMap.get(productId);
        if (count == null || count.intValue() <= 0) {
            return BigDecimal.ZERO;
        }
        // A missing standard price parses to 0 through the fallback, making this product's amount
        // zero.
        return Utils.obj2BigDecimal(getCurrentPrice((mProductIdAndEntityMap.get(productId))), 0d).multiply(count);
    }

    private BigDecimal refreshTotalAmount_getTotalFenCheng(String productId) {
        // Returns count times rate, preferring the per-record rate over the product's own; for
        // example count 4 at rate 0.5 gives 2. The same intValue check as for the amount applies,
        // and a negative product is clamped to zero.
        BigDecimal count = mSelectedProductIdAndCountMap.get(productId);
        if (count == null || count.intValue() <= 0) {
            return BigDecimal.ZERO;
        }
        ProductEntity product = mProductIdAndEntityMap.get(productId);
        BigDecimal totalFenCheng = count.multiply(mProductIdAndRateMap.containsKey(productId) ? Utils.obj2BigDecimal(mProductIdAndRateMap.get(productId), 0d) : Utils.obj2BigDecimal(product.getRate(), 0d));
        return totalFenCheng.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : totalFenCheng;
    }

    /**
     * One row per SKU: the small-unit product is looked up by the SKU itself and the big unit,
     * when there is one, through mSKUAndBigProductIdMap; all inputs are disabled and the plus,
     * minus and delete controls hidden, so rows only display data.
     */
    private class InnerAdapter extends BaseAdapterEx3<String> {
        public InnerAdapter(Context context, List<String> data) {
            super(context, R.layout.jml_xlsb_list_item_detail_item, data);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder viewHolder, String selectedSKU) {
            ProductEntity smallProduct = mProductIdAndEntityMap.get(selectedSKU);
            ProductImageHelper.showProductImage(selectedSKU, viewHolder.getImageView(R.id.imgProductImage));
            ((TextView) viewHolder.getView(R.id.tvProductName)).setText(smallProduct.getProductName());
            //====================提成显示大箱
            String bigProductId;
            ProductEntity bigProduct = mSKUAndBigProductIdMap.get(selectedSKU);
            // Every big-unit field is set in both branches, so a holder that earlier showed
            // another SKU keeps none of its values.
            if (bigProduct == null) {
                viewHolder.getView(R.id.llBig).setVisibility(View.GONE);
                viewHolder.getTextView(R.id.tvBigCostPrice).setText(null);
                viewHolder.getTextView(R.id.tvBigUnitPrice).setText(null);
                bigProductId = null;
            } else {
                bigProductId = bigProduct.getTID();
                viewHolder.getView(R.id.llBig).setVisibility(View.VISIBLE);
                // Per-record cost price first, else the product's own; the unit label reads 元
                // alone when the product has no unit text.
                if (mProductIdAndCostPriceMap.containsKey(bigProductId)) {
                    viewHolder.getTextView(R.id.tvBigCostPrice).setText(NumberUtils.getPrice(mProductIdAndCostPriceMap.get(bigProductId)));
                } else {
                    viewHolder.getTextView(R.id.tvBigCostPrice).setText(NumberUtils.getPrice(bigProduct.getCostPrice()));
                }
                if (TextUtils.isEmptyOrOnlyWhiteSpace(bigProduct.getProductUnit())) {
                    viewHolder.getTextView(R.id.tvBigUnitPrice).setText("元");
                } else {
                    viewHolder.getTextView(R.id.tvBigUnitPrice).setText(String.format("元/%s", bigProduct.getProductUnit()));
                }
            }

            // Same choice for the small unit: the per-record cost price when present, else the one
            // on the ProductEntity.
            if (mProductIdAndCostPriceMap.containsKey(selectedSKU)) {
                viewHolder.getTextView(R.id.tvSmallCostPrice).setText(NumberUtils.getPrice(mProductIdAndCostPriceMap.get(selectedSKU)));
            } else {
                viewHolder.getTextView(R.id.tvSmallCostPrice).setText(NumberUtils.getPrice(smallProduct.getCostPrice()));
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(smallProduct.getProductUnit())) {
                viewHolder.getTextView(R.id.tvSmallUnitPrice).setText("元");
            } else {
                viewHolder.getTextView(R.id.tvSmallUnitPrice).setText(String.format("元/%s", smallProduct.getProductUnit()));
            }
            if (bigProduct == null) {
                viewHolder.getView(R.id.llBig).setVisibility(View.GONE);
                viewHolder.getTextView(R.id.tvBigFenChengBiLi).setText(null);
            } else {
                viewHolder.getView(R.id.llBig).setVisibility(View.VISIBLE);
                // The big ratio text is set only when a big unit exists and cleared otherwise, so
                // refreshFenChengAmount reads no ratio for SKUs without one.
                if (mProductIdAndRateMap.containsKey(bigProductId)) {
                    viewHolder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberUtils.getPrice(mProductIdAndRateMap.get(bigProductId)));
                } else {
                    viewHolder.getTextView(R.id.tvBigFenChengBiLi).setText(NumberUtils.getPrice(bigProduct.getRate()));
                }
            }
            if (mProductIdAndRateMap.containsKey(selectedSKU)) {
                viewHolder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberUtils.getPrice(mProductIdAndRateMap.get(selectedSKU)));
            } else {
                viewHolder.getTextView(R.id.tvSmallFenChengBiLi).setText(NumberUtils.getPrice(smallProduct.getRate()));
            }
            //===================大小单位的价格与数量
            viewHolder.getView(R.id.ivDelete).setVisibility(View.INVISIBLE);
            //===================大单位
            if (bigProduct == null) {
                viewHolder.getView(R.id.llBigprice).setVisibility(View.GONE);
                viewHolder.getTextView(R.id.tv_big_unit).setText(null);
                // For SKUs without a big unit the focus and text-change listeners are dropped
                // together with the text.
                viewHolder.getEditTextEx(R.id.edt_big_price).setOnFocusChangeListener(null);
                viewHolder.getEditTextEx(R.id.edt_big_price).setText(null);
                viewHolder.getEditTextEx(R.id.edt_big_count).clearAllTextChangedListener();
                viewHolder.getEditTextEx(R.id.edt_big_count).setText(null);
            } else {
                viewHolder.getView(R.id.llBigprice).setVisibility(View.VISIBLE);
                viewHolder.getTextView(R.id.tv_big_unit).setText(bigProduct.getProductUnit());
                // The unit label is hidden when the product's unit text is empty or only white
                // space.
                viewHolder.getTextView(R.id.tv_big_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(viewHolder.getTextView(R.id.tv_big_unit).getText()) ? View.GONE : View.VISIBLE);

                viewHolder.getEditTextEx(R.id.edt_big_price).setText(mProductIdAndStandardPriceMap.get(bigProductId));
                viewHolder.getEditTextEx(R.id.edt_big_price).setEnabled(false);
                viewHolder.getView(R.id.btn_big_count_minus).setVisibility(View.GONE);
                viewHolder.getView(R.id.btn_big_count_plus).setVisibility(View.GONE);

                // A count is shown only when the record has one under that product ID, formatted
                // by NumberUtils.getInt; otherwise the box is blank.
                viewHolder.getEditTextEx(R.id.edt_big_count).setText(mSelectedProductIdAndCountMap.containsKey(bigProductId) ? NumberUtils.getInt(mSelectedProductIdAndCountMap.get(bigProductId)) : null);
                viewHolder.getEditTextEx(R.id.edt_big_count).setEnabled(false);
            }
            //===================小单位
            viewHolder.getTextView(R.id.tv_Small_unit).setText(smallProduct.getProductUnit());
            viewHolder.getTextView(R.id.tv_Small_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(viewHolder.getTextView(R.id.tv_Small_unit).getText()) ? View.GONE : View.VISIBLE);

            // The small-unit price box shows the per-record standard price text and is blank when
            // the record has none.
            viewHolder.getEditTextEx(R.id.edt_Small_price).setText(mProductIdAndStandardPriceMap.get(selectedSKU));
            viewHolder.getEditTextEx(R.id.edt_Small_price).setEnabled(false);
            viewHolder.getView(R.id.btn_Small_count_minus).setVisibility(View.GONE);
            viewHolder.getView(R.id.btn_Small_count_plus).setVisibility(View.GONE);

            viewHolder.getEditTextEx(R.id.edt_Small_count).setText(mSelectedProductIdAndCountMap.containsKey(selectedSKU) ? NumberUtils.getInt(mSelectedProductIdAndCountMap.get(selectedSKU)) : null);
            viewHolder.getEditTextEx(R.id.edt_Small_count).setEnabled(false);
            // Must run last, because it reads back the count and ratio texts just set in this row.
            refreshFenChengAmount(viewHolder);
        }

        private void refreshFenChengAmount(ViewHolder viewHolder) {
            // Works from the displayed texts, not the maps: each count text times its ratio text,
            // with empty or unparsable text taken as 0 through the fallback, and each part and the
            // sum clamped at zero. Example: big count 2 at 1.5 gives 3, small count 4 at 0.5 gives
            // 2, and the row shows 提成:5 as formatted by NumberUtils.getPrice.
            BigDecimal bigFenCheng = Utils.obj2BigDecimal(viewHolder.getTextView(R.id.edt_big_count).getText(), 0d)
                    .multiply(Utils.obj2BigDecimal(viewHolder.getTextView(R.id.tvBigFenChengBiLi).getText(), 0d));
            bigFenCheng = bigFenCheng.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : bigFenCheng;
            BigDecimal smallFenCheng = Utils.obj2BigDecimal(viewHolder.getTextView(R.id.edt_Small_count).getText(), 0d)
                    .multiply(Utils.obj2BigDecimal(viewHolder.getTextView(R.id.tvSmallFenChengBiLi).getText(), 0d));
            smallFenCheng = smallFenCheng.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : smallFenCheng;
            BigDecimal totalFenCheng = bigFenCheng.add(smallFenCheng);
            totalFenCheng = totalFenCheng.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalFenCheng;
            viewHolder.getTextView(R.id.tvTotalFenCheng).setText(String.format("提成:%s", NumberUtils.getPrice(totalFenCheng)));
        }
    }

    /**
     * Concrete response type handed to AsyncGetInterface for the cancel call; the ResultCode and
     * Message read in the callback come from AsyncBaseEntity.
     */
    protected static class InnerResponseEntity extends AsyncBaseEntity<InnerResponseEntity> {
    }

}
