/*
 * Screen for creating or editing one sale record: a list of selected products with counts, plus a
 * price the user can adjust. Edit mode applies when the intent carries a non-blank main-record ID;
 * otherwise it runs in add mode. onCreate builds the adapter and either goes straight to
 * onCreate_OnOrgIdSelected or first opens an organization picker, whose result comes back through
 * onActivityResult. onCreate_OnOrgIdSelected sets the layout, wires the buttons, loads and
 * restores the adapter's selection state, and shows it. Saving validates through the adapter, asks
 * for confirmation, then sends the products, organization and price to the
 * "JML.SalePut.AddAndEdit" interface asynchronously, clearing the adapter's cache on success.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.add2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_CommonAdapter;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_SelectOrgActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.OrderSelectProductActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.TS87_SalePutProductEntity;

public class JMLXLSB_AddOrEditActivity extends VSfaBaseActivity {

    /**
     * Request code for the organization picker; a cancelled pick closes this screen as well. The
     * product picker uses the literal 10000 instead of a named constant.
     */
    public static final int REQUEST_CODE_SELECT_ORG_ID = 30000;
    public static final int REQUEST_CODE_BAR_CODE_NUM = 20000;
    protected JMLXLSB_CommonAdapter mAdapter;
    public static final String TAG = "JMLXLSB_AddOrEditActivity";

    /**
     * Intent extra whose presence and non-blank value switch the screen into edit mode and
     * identify the record being edited.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";

    @NonNull
    private String getEditMs214Id() {
        // Annotated non-null, so callers such as initData compare the result with equals directly;
        // in add mode it is expected to be the empty value.
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }
    protected String getEditOrgId() {
        // Looks up the stored organization of the edited record, so edit mode never shows the
        // organization picker.
        return MS214_SalePutEntity.DAO.getOrgIdByMs214Id(getEditMs214Id());
    }

    protected void initData() {
        // The cache is tied to one record ID, and it is wiped when the ID differs. For example,
        // after a draft was cached while editing record A, opening record B (or add mode, with its
        // empty ID) clears it, so A's entries are never restored into another record.
        if (!getEditMs214Id().equals(mAdapter.mCache.getLastEditId())) {
            mAdapter.mCache.clear();
            mAdapter.mCache.setLastEditId(getEditMs214Id());
        }
        mAdapter.initData();
        if(isInEditMode()) {
            // In edit mode, the stored detail rows of the record are merged into the adapter's
            // selection, keyed by product ID with the count kept as text.
            Map<String, String> productIDAndCountMap = TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(getEditMs214Id());
            for (Map.Entry<String, String> entry : productIDAndCountMap.entrySet()) {
                String productID = entry.getKey();
                ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(productID);
                // Products the adapter does not know (absent from its product map) are dropped
                // from the edit state.
                if (productEntity == null) {
                    continue;
                }
                // Both branches resolve to the product's SKU. For example, product P2 with SKU P1
                // puts P1 into the selected list, while its count is still stored under P2 below.
                String productSKUID = productEntity.getSKU().equals(productID)?productID:productEntity.getSKU();
                // Several product IDs can share one SKU, so the check keeps the selected list free
                // of duplicates.
                if (!mAdapter.mSelectedSKUList.contains(productSKUID)) {
                    mAdapter.mSelectedSKUList.add(productSKUID);
                }
                // A count that cannot be converted falls back to 0.0 rather than skipping the
                // product.
                mAdapter.mSelectedProductIdAndCountMap.put(productID, Utils.obj2BigDecimal(entry.getValue(), 0.0));
            }
        }
    }

    protected boolean isInEditMode(){
        return (getIntent().hasExtra(INTENT_EXTRA_KEY_STR_MS214_ID)) && (!TextUtils.isEmptyOrOnlyWhiteSpace(getEditMs214Id()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // The scanned text goes into the search box. Its TextWatcher then filters the adapter,
            // so no explicit filter call is needed here.
            case REQUEST_CODE_BAR_CODE_NUM:
                EditText edSearch = getEditText(R.id.edSearch);
                edSearch.setText(QrScanHelper.onResult(requestCode, resultCode, data));//再由 edSearch 的 textWatcher 引发Adapter的自动搜索
                edSearch.setSelection(edSearch.getText().toString().length());//将光标移到文字的末尾
                break;
            case REQUEST_CODE_SELECT_ORG_ID:
                // A picked organization lets setup continue. Without one there is nothing to work
                // with, so the screen closes as cancelled.
                if (resultCode == RESULT_OK) {
                    mAdapter.setSelectedOrgId(data.getStringExtra("SelectedOrgID"));
                    onCreate_OnOrgIdSelected();
                } else {
                    setResult(RESULT_CANCELED);//无须回传数据
                    finish();
                }
                break;
        }
        // 10000 is the product picker launched from btnAddProduct. The adapter handles that result
        // itself.
        if(requestCode == 10000){
            if (mAdapter !=null) {
                mAdapter.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isInEditMode()) {
            onBackPressedWhenInEditMode();
            return;
        }

        // In add mode with nothing selected, the cache is cleared and the screen exits without
        // asking.
        if (mAdapter.mSelectedSKUList.isEmpty()) {
            mAdapter.mCache.clear();
            super.onBackPressed();
            return;
        }
        // 新建模式，如果没有选择商品才退出不提示并删除缓存，如果选择了商品，则询问已填写的内容是否要进行删除或临时保存。
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(net.fentalio.framework.R.string.label_Back)
                .setMessage(TextUtils.getString(R.string.f1022))
                .setNegativeButton(TextUtils.getString(R.string.label_delete), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // "Delete" discards the draft from the cache and returns RESULT_CANCELED.
                        mAdapter.mCache.clear();
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1262));
                        setResult(RESULT_CANCELED);//无须回传数据
                        finish();
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.info_TempSave), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // "Temp save" caches the draft. Result code 1 is neither RESULT_OK (-1)
                        // nor RESULT_CANCELED (0), so the caller can tell a temporary save apart.
                        save2cache();
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1261));
                        setResult(1, getIntent());//点击暂存时也给引用方一个操作结果
                        finish();
                    }
                })
                .show();
    }

    /**
     * In edit mode, the negative button drops the cached edits and leaves. The positive button has
     * no listener, so it only dismisses the dialog and the user stays on the screen.
     */
    private void onBackPressedWhenInEditMode() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(net.fentalio.framework.R.string.label_Back)
                .setMessage(TextUtils.getString(R.string.f1023))
                .setNegativeButton(TextUtils.getString(R.string.b1005), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        mAdapter.mCache.clear();
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1201));
                        setResult(RESULT_CANCELED);//无须回传数据
                        finish();
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.c1027), null)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each time the adapter reports a new share amount, it is written both to the label and to
        // the price field, so the editable price resets to that amount.
        mAdapter = new JMLXLSB_CommonAdapter(this) {
            @Override
            protected void onFenChengAmountChanged(String displayFenChengAmountValue) {
                JMLXLSB_AddOrEditActivity.this.getTextView(R.id.txvFenChengAmount).setText(displayFenChengAmountValue);
                JMLXLSB_AddOrEditActivity.this.getEditText(R.id.edtPrice).setText(displayFenChengAmountValue);
            }

            @Override
            protected void onTotalAmountChanged(String amount){
                JMLXLSB_AddOrEditActivity.this.getTextView(R.id.txvTotalAmount).setText(amount);
            }
        };
        // Edit mode takes the record's stored organization. In add mode, the picker is shown only
        // to organization managers who have no organization selected yet.
        if(isInEditMode()) {
            mAdapter.setSelectedOrgId(getEditOrgId());
            onCreate_OnOrgIdSelected();
        }else {
            //不是组织管理者或已选择组织时，直接进行商品选择，无须进行组织选择
            if(!MS03_OrganizationEntity.isOrgManager() || !TextUtils.isEmptyOrOnlyWhiteSpace(mAdapter.getSelectedOrgId())){
                onCreate_OnOrgIdSelected();
            } else {
                // Layout setup is deferred until the picker returns RESULT_OK in onActivityResult.
                startActivityForResult(new Intent(getApplicationContext(), JMLXLSB_SelectOrgActivity.class), REQUEST_CODE_SELECT_ORG_ID);
            }
        }

    }

    /**
     * Must run only after the adapter has an organization ID, because it sets the content view and
     * every view lookup below depends on it.
     */
    public  void onCreate_OnOrgIdSelected() {
        setContentView(R.layout.jml_xlsb_add_v191230);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb);
        //中间为跑马灯，左右留出 48 和 (48+16) 的空间
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(48+16), 0);
        // The marquee only scrolls on a single focused line; a repeat limit of -1 makes it scroll
        // indefinitely.
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_save);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan result returns through onActivityResult under
                // REQUEST_CODE_BAR_CODE_NUM.
                QrScanHelper.startForResult(mContext, REQUEST_CODE_BAR_CODE_NUM);
            }
        });

        getEditText(R.id.edSearch).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mAdapter != null) {
                    // Every text change re-runs the adapter's filter with the full current text.
                    mAdapter.filter(editable.toString());
                }
            }
        });


        findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OrderSelectProductActivity.class);
                // The picker receives an empty customer ID, the SKUs already selected, and every
                // product ID the adapter knows as the list it may offer.
                intent.putExtra("CustomerID", "");
                intent.putStringArrayListExtra("ProductData", mAdapter.mSelectedSKUList);
                intent.putStringArrayListExtra("客户可以售卖的产品ID列表", new ArrayList<>(mAdapter.mProductIdAndEntityMap.keySet()));
                startActivityForResult(intent, 10000);
            }
        });

        getTextView(R.id.txvSelectOrg).setText(mAdapter.getSelectedOrgName());
        getTextView(R.id.txvSelectOrg).setCompoundDrawables(null,null,null,null);
        ListViewEx listView = (ListViewEx) findViewById(R.id.new_lv_order_list);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.ll_vehicle_empty));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change hides the keyboard, so the list is not left covered
                // while the user scrolls.
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A price that cannot be read counts as 0. Subtracting 1 is refused if the result
                // would be negative: for example, 0.50 becomes -0.50, so a toast is shown and the
                // field is unchanged.
                double price = Utils.obj2double(getEditText(R.id.edtPrice), 0.00d);
                price -= 1;
                if(price < 0){
                    ToastEx.show(TextUtils.getString(R.string.p1181));
                    return;
                }else {
                    getEditText(R.id.edtPrice).setText(NumberFormatUtils.getPrice(price));
                }
            }
        });
        getView(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding 1 is capped at the displayed share amount. For example, a price of 9.50
                // with an amount of 10 would become 10.50, which exceeds 10, so it is refused.
                // Only these buttons enforce the range; text typed into the field is not checked
                // here.
                double price = Utils.obj2double(getEditText(R.id.edtPrice), 0.00d);
                double fenchengAmount = Utils.obj2double(getTextView(R.id.txvFenChengAmount), 0.00d);
                price += 1;
                if(price > fenchengAmount){
                    ToastEx.show(TextUtils.getString(R.string.p1180));
                    return;
                }else {
                    getEditText(R.id.edtPrice).setText(NumberFormatUtils.getPrice(price));
                }
            }
        });
        // Server-side switch; when no server value exists, the default comes from the two build
        // flags. When it is on, the price cannot be adjusted and stays at whatever the adapter
        // wrote into it.
        boolean disableXLSBTrueAmount = CM01_LesseeCM.getBoolOnlyFromMainServer("DisableXLSBTrueAmount", BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS);

        if(disableXLSBTrueAmount){
            getView(R.id.btnMinus).setVisibility(View.GONE);
            getView(R.id.edtPrice).setEnabled(false);
            getView(R.id.btnAdd).setVisibility(View.GONE);
            getView(R.id.txvTips).setVisibility(View.GONE);
        }
        // initData must run before the restore calls, so the edit-mode selection built there is
        // already in place when the adapter restores.
        initData();
        if(isInEditMode()){
            mAdapter.restoreWhenInEditMode(getEditMs214Id());
        }else {
            mAdapter.restoreWhenInAddMode();
            mAdapter.restoreFromCache();
        }
        mAdapter.refreshTotalAmount();
        if(isInEditMode()){
            // The stored FactCoin of the edited record is set after restoring and refreshing
            // totals. It is therefore the price shown at this point, even if the adapter's amount
            // callback wrote the field earlier.
            Object price = DBHelper.getStringByArgs("select FactCoin from ms214_saleput where TID =?1", new String[]{getEditMs214Id()});
            getEditText(R.id.edtPrice).setText(NumberFormatUtils.getPrice(price));
        }
        mAdapter.refresh();
    }

    /**
     * 保存按钮点击事件
     */
    private void onSaveClick() {
        // With no product selected there is nothing to submit, so a toast is shown and nothing is
        // cached or sent.
        if (mAdapter == null || mAdapter.mSelectedSKUList.isEmpty()) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1397));
            return;
        }
        // Caching happens before validation, so the latest input survives even when validation
        // fails and the user leaves.
        save2cache();
        List<String> errors = mAdapter.checkIsOk4Save();
        if (!errors.isEmpty()) {
            // All validation errors are shown together, one per line, in a single dialog.
            StringBuilder builder = new StringBuilder();
            for (String error : errors) {
                builder.append(error);
                builder.append("\n");
            }
            new AlertDialog.Builder(JMLXLSB_AddOrEditActivity.this)
                    .setTitle(TextUtils.getString(R.string.j1011))
                    .setMessage(builder)
                    .setNegativeButton(R.string.label_got_it, null)
                    .show();
            return;
        }
        // Network availability is checked before the confirmation; only "Yes" actually submits.
        if (NetUtils.checkNetworkIsAvailable(JMLXLSB_AddOrEditActivity.this)) {
            new AlertDialog.Builder(JMLXLSB_AddOrEditActivity.this).setMessage(R.string.info_ensure_save).setCancelable(true).setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                    .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            save();
                        }
                    }).show();
        } else {
            MessageUtils.showOkMessageBox(JMLXLSB_AddOrEditActivity.this, R.string.title_warning, R.string.info_NoNetAvailable);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving state also writes the draft, which add mode later reads back through
        // restoreFromCache.
        save2cache();
    }

    /**
     * 保存(提交)
     */
    protected void save() {
        // Each selected SKU adds an entry for its own count and, if it has a big-unit product, one
        // for that product's count; IDs without a count are skipped. For example, S1 with 3 and
        // big unit B1 with 2 give [S1,3] and [B1,2].
        List<SaleProduct> ProductList = new ArrayList<>(mAdapter.mSelectedSKUList.size());
        for (String selectedSKUId : mAdapter.mSelectedSKUList) {
            String selectedBitSKUId = mAdapter.getBigProductIdBySKU(selectedSKUId);
            if (mAdapter.mSelectedProductIdAndCountMap.containsKey(selectedSKUId)) {
                ProductList.add(new SaleProduct(selectedSKUId, mAdapter.mSelectedProductIdAndCountMap.get(selectedSKUId)));
            }
            if (selectedBitSKUId != null) {
                if (mAdapter.mSelectedProductIdAndCountMap.containsKey(selectedBitSKUId)) {
                    ProductList.add(new SaleProduct(selectedBitSKUId, mAdapter.mSelectedProductIdAndCountMap.get(selectedBitSKUId)));
                }
            }
        }
        JsonObject Parameters = new JsonObject();
        Parameters.addProperty("ProductList", JsonUtils.toJson(ProductList));
        Parameters.addProperty("OrgId", mAdapter.getSelectedOrgId());
        // FactCoin comes from the price field as formatted by NumberFormatUtils, not from the
        // adapter's amount.
        Parameters.addProperty("FactCoin", NumberFormatUtils.getPrice(getEditText(R.id.edtPrice)));
        if(isInEditMode()){
            // The record ID is sent only in edit mode; without the SalePut key, the request stands
            // for a new record.
            Parameters.addProperty("SalePut", getEditMs214Id());
        }
        AsyncGetInterface<InnerResponseEntity_Save> request = new AsyncGetInterface<>(this, "JML.SalePut.AddAndEdit", Parameters, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity_Save>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity_Save result) throws Exception {
                // A null result is reported as a network error, and the screen stays open.
                if(result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                // A 500 code is logged with the full response and shown as a generic server error,
                // not with the server's message.
                if (result.ResultCode == 500) {
                    LogEx.w("JML.SalePut.AddAndEdit", "ResultCode == 500", JsonUtils.toJson(result));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    return;
                }
                if (result.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), result.Message);
                } else {
                    // Only a successful save clears the cache and returns RESULT_OK.
                    mAdapter.mCache.clear();
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                    setResult(RESULT_OK);
                    finish();
                }
            }
        },InnerResponseEntity_Save.class);
        request.setDialogMessage("保存中...");
        request.execute();
    }

    private void save2cache() {
        // Focus is cleared first, so the field being edited loses focus before the adapter caches
        // its state.
        if (getWindow().getCurrentFocus() != null) {
            getWindow().getCurrentFocus().clearFocus();
        }
        if (mAdapter != null) {
            mAdapter.save2cache();
        }
    }

    /**
     * Item of the ProductList JSON array; the public field names become the JSON keys.
     */
    private static class SaleProduct {
        public String ProductID;
        public int ProductCount;

        public SaleProduct(String productID, BigDecimal productCount) {
            ProductID = productID;
            // intValue drops any fraction: a count of 2.7 is sent as 2.
            ProductCount = productCount.intValue();
        }
    }

    /**
     * 解析服务器返回的数据
     */
    private static class InnerResponseEntity_Save extends AsyncBaseEntity<InnerResponseEntity_Save> {

    }


}
