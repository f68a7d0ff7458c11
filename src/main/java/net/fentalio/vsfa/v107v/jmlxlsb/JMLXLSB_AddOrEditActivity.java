/*
 * Lets the user pick products and counts for one organization and submit them to the server as a
 * single save request, either as a new entry or as an edit of an existing record. onCreate first
 * settles the organization: from the edited record, from a picker activity for org managers who
 * have none chosen, or as the adapter already has it. Only then does onCreate_OnOrgIdSelected
 * build the screen and load data. Selected SKUs, counts and the last edited id live in the adapter
 * and its cache. save2cache writes them on back, save and state saving, and they are cleared on
 * discard or after a successful save.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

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

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;

public class JMLXLSB_AddOrEditActivity extends VSfaBaseActivity {

    public static final String TAG = "JMLXLSB_AddOrEditActivity";
    /**
     * Intent extra holding the id of the record to edit; its presence with a non-blank value is
     * what puts the screen into edit mode.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";
    /**
     * Created at the start of onCreate; it holds the selection state, the cache and the selected
     * org that the rest of the activity reads.
     */
    @Nullable
    protected JMLXLSB_ListAdapter mAdapter;
    /**
     * Cache name shared by the instance adapter and the static helpers, so cleanCache and
     * isHadCache see the same data the screen writes.
     */
    public static final String INNER_STATE_MODEL_NAME = TAG;
    /**
     * Request codes that onActivityResult uses to route each returning activity.
     */
    public static final int REQUEST_CODE_ADDPRODUCT = 10000;
    public static final int REQUEST_CODE_BAR_CODE_NUM = 20000;
    public static final int REQUEST_CODE_SELECT_ORG_ID = 30000;
    public static void cleanCache(){
        new JMLXLSB_ListAdapter.InnerCache(INNER_STATE_MODEL_NAME).clear();
    }
    /**
     * Reports a leftover unsaved new entry. It returns false as soon as a last edit id is stored,
     * because that cache belongs to an edit; otherwise it returns true only when at least one
     * product id is cached. Example: a blank last edit id with two cached ids gives true.
     */
    public static boolean isHadCache(){
        JMLXLSB_ListAdapter.InnerCache cache = new JMLXLSB_ListAdapter.InnerCache(INNER_STATE_MODEL_NAME);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(cache.getLastEditId())) {
            return false;
        }
        List<String> productIdSelectedList = cache.getProductIdSelectedList();
        return productIdSelectedList != null && productIdSelectedList.size() > 0;
    }

    /**
     * Returns an empty string when the extra is absent, so callers can compare it without a null
     * check.
     */
    @NonNull
    private String getEditMs214Id() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }

    protected String getEditOrgId() {
        return MS214_SalePutEntity.DAO.getOrgIdByMs214Id(getEditMs214Id());
    }

    /**
     * If the cache was last bound to a different record, or to a new entry stored as an empty id,
     * it is wiped and rebound to this id, so selections from another record never mix in. In edit
     * mode the record's saved products are then merged into the adapter's selection.
     */
    protected void initData() {
        if(!getEditMs214Id().equals(mAdapter.mCache.getLastEditId())){
            mAdapter.mCache.clear();
            mAdapter.mCache.setLastEditId(getEditMs214Id());
        }
        mAdapter.initData();
        if(isInEditMode()) {
            // Keys of this map may be either a product id or a SKU; each is looked up in the
            // adapter's product map.
            Map<String, String> productIdAndCountMap = TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(getEditMs214Id());
            for (Map.Entry<String,String> kv : productIdAndCountMap.entrySet()) {
                String productIdOrSku = kv.getKey();
                ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(productIdOrSku);
                // Saved products the adapter does not know are skipped, so they drop out of the
                // selection.
                if (productEntity == null) {
                    continue;
                }
                // Normalises the key to the entity's SKU for the selection list, while the count
                // below stays under the original key. Example: key P1 whose entity has SKU S1 adds
                // S1 to the list and stores the count under P1.
                String sku = productEntity.getSKU().equals(productIdOrSku) ? productIdOrSku : productEntity.getSKU();
                // Several keys can map to the same SKU, so the list is checked to keep each SKU
                // once.
                if(!mAdapter.mSelectedSKUList.contains(sku)){
                    mAdapter.mSelectedSKUList.add(sku);
                }
                // The stored count text becomes a BigDecimal, with 0.0 passed as the fallback
                // value.
                mAdapter.mSelectedProductIdAndCountMap.put(productIdOrSku,Utils.obj2BigDecimal(kv.getValue(),0.0));
            }
        }
    }

    protected boolean isInEditMode() {
        return getIntent().hasExtra(INTENT_EXTRA_KEY_STR_MS214_ID) && !TextUtils.isEmptyOrOnlyWhiteSpace(getEditMs214Id());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ADDPRODUCT:
                if (mAdapter != null) { mAdapter.onActivityResult(requestCode, resultCode, data); }
                break;
            case REQUEST_CODE_BAR_CODE_NUM:
                // Scanned text goes into the search field, whose TextWatcher re-filters the list;
                // the cursor is then moved to the end of the text.
                EditText  edSearch = getEditText(R.id.edSearch);
                edSearch.setText(QrScanHelper.onResult(requestCode,resultCode,data));
                edSearch.setSelection(edSearch.getText().toString().length());
                break;
            case REQUEST_CODE_SELECT_ORG_ID:
                // A cancelled org pick closes the screen, because onCreate returned before any
                // layout was set and there is no org to work with.
                if(resultCode == RESULT_OK){
                    mAdapter.setSelectedOrgId(data.getStringExtra("SelectedOrgID"));
                    onCreate_OnOrgIdSelected();
                }else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Edit mode has its own dialog and never offers a temporary save.
        if(isInEditMode()) {
            onBackPressedWhenInEditMode();
            return;
        }
        // With nothing selected there is nothing to keep, so the cache is cleared and the normal
        // back behaviour runs.
        if (mAdapter.mSelectedSKUList.isEmpty()) {
            mAdapter.mCache.clear();
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.label_Back)
                    .setMessage("是否临时保存所有待上报销量(方便下次继续)?")
                    .setNegativeButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAdapter.mCache.clear();
                            ToastEx.makeTextAndShowLong("所有待上报销量已删除!");
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setPositiveButton("临时保存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            save2cache();
                            ToastEx.makeTextAndShowLong("所有待上报销量已临时保存");
                            setResult(RESULT_FIRST_USER,getIntent());
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * The positive button has no listener, so it only dismisses the dialog and the user stays on
     * the screen.
     */
    private void onBackPressedWhenInEditMode() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.label_Back)
                .setMessage("是否放弃编辑?")
                .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAdapter.mCache.clear();
                        ToastEx.makeTextAndShowLong("已放弃编辑!");
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setPositiveButton("继续编辑", null)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The anonymous subclass routes the amount texts that the adapter computes into this
        // layout's two text views.
        mAdapter = new JMLXLSB_ListAdapter(this,INNER_STATE_MODEL_NAME){
            @Override
            protected void setFenChengAmount(String str) { getTextView(R.id.txvFenChengAmount).setText(str); }

            @Override
            protected void setTotalAmount(String str) { getTextView(R.id.txvTotalAmount).setText(str); }
        };
        // Edit mode takes the record's org. An org manager with no org chosen is sent to the
        // picker, and the layout waits for its result. Anyone else goes straight to building the
        // screen.
        if(isInEditMode()){
            mAdapter.setSelectedOrgId(getEditOrgId());
            onCreate_OnOrgIdSelected();
        }else {
            if (JMLXLSB_ListAdapter.isOrgManager() && TextUtils.isEmptyOrOnlyWhiteSpace(mAdapter.getSelectedOrgId())) {
                startActivityForResult(new Intent(getApplicationContext(), JMLXLSB_SelectOrgActivity.class), REQUEST_CODE_SELECT_ORG_ID);
                return;
            }
            onCreate_OnOrgIdSelected();
        }
    }

    /**
     * Builds the whole screen once the org is known; it runs either from onCreate or from the org
     * picker's result.
     */
    public void onCreate_OnOrgIdSelected() {
        setContentView(R.layout.jml_xlsb_add);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb);
        // Padding keeps the title clear of the left and right buttons. The marquee needs
        // single-line text and focus to scroll, and -1 makes it repeat without end.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48.0f),0,ScreenUtils.dip2px(64.0f),0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        Button btnRight = ((Button) findViewById(R.id.btnRight));
        btnRight.setText(R.string.label_save);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onSaveClick();
            }
        });

        findViewById(R.id.btn_scan_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrScanHelper.startForResult(JMLXLSB_AddOrEditActivity.this,REQUEST_CODE_BAR_CODE_NUM);
            }
        });
                // Every change to the search text re-filters the adapter's list.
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
                            mAdapter.filter(editable.toString());
                        }
                    }
                });
        findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the current SKUs to preselect and the adapter's product keys as
                // the allowed ids; its result returns through REQUEST_CODE_ADDPRODUCT to the
                // adapter.
                Intent intent = new Intent(getApplicationContext(), OrderSelectProductActivity_JMLXLSB.class);
                intent.putExtra("CustomerID", "");
                intent.putStringArrayListExtra("ProductData", mAdapter.mSelectedSKUList);// skuIdList
                intent.putStringArrayListExtra("客户可以售卖的产品ID列表", new ArrayList<String>(mAdapter.mProductIdAndEntityMap.keySet()));
                startActivityForResult(intent, REQUEST_CODE_ADDPRODUCT);
            }
        });
        getTextView(R.id.txvSelectOrg).setText(mAdapter.getSelectedOrgName());
        // Removing the drawables hides any picker icon, since the org cannot be changed on this
        // screen.
        getTextView(R.id.txvSelectOrg).setCompoundDrawables(null,null,null,null);

        ListViewEx listView = (ListViewEx) findViewById(R.id.new_lv_order_list);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.ll_vehicle_empty));
        // Any change of scroll state hides the soft keyboard.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // initData must run first: it rebinds or wipes the cache for this record before
        // restoreFromCache reads it. Totals are then recomputed, and the list is redrawn last.
        initData();
        mAdapter.restoreFromCache();
        mAdapter.refreshTotalAmount();//刷新分成和总销量
        mAdapter.refresh();
    }

    /**
     * Runs a chain of checks: there must be a selection, every product needs a count, and the
     * network must be up. A confirmation dialog comes last, and only then is the request sent.
     */
    private void onSaveClick() {
        if (mAdapter == null || mAdapter.mSelectedSKUList.isEmpty()) {
            ToastEx.makeTextAndShowLong("没有数据需要保存.");
            return;
        }
        // Clearing focus and writing the cache first commits a count that is still being typed,
        // before checkIsOk4Save reads it.
        save2cache();
        // Each returned entry names a product without a count and is shown on its own line.
        List<String> isNoOkList = mAdapter.checkIsOk4Save();
        if (!isNoOkList.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder();
            for (String string : isNoOkList) {
                errorMessage.append(string).append("\n");
            }
            new AlertDialog.Builder(this)
                    .setTitle("尚未填写以下产品的数量")
                    .setMessage(errorMessage)
                    .setNegativeButton(R.string.label_got_it, null)
                    .show();
            return;
        }

        if(!NetUtils.checkNetworkIsAvailable(this)) {
            MessageUtils.showOkMessageBox(this, R.string.title_Warming, R.string.info_NoNetAvailable);
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.info_ensure_save)
                .setCancelable(true)
                .setNegativeButton(R.string.label_No, null)
                .setPositiveButton(R.string.label_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        save();
                    }
                }).show();

    }

    /**
     * The selection is also written to the cache whenever Android saves the activity state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        save2cache();
    }
    /**
     * Carries no fields of its own; only the base result code and message are read.
     */
    private static class InnerResponseEntity_Save extends AsyncBaseEntity<InnerResponseEntity_Save> {
    }
    /**
     * For each SKU, up to two entries are sent: the count stored under the SKU and the count
     * stored under its big product id, each only if present in the count map. Example: SKU S1 with
     * big product P1 and counts S1=3, P1=2 sends S1:3 and P1:2; if only P1 has a count, only P1:2
     * goes.
     */
    protected void save() {
        List<SaleProduct> productList = new ArrayList<>(mAdapter.mSelectedSKUList.size());
        for (String sku : mAdapter.mSelectedSKUList) {
            String productId = mAdapter.getBigProductIdBySKU(sku);
            if(mAdapter.mSelectedProductIdAndCountMap.containsKey(sku)) {
                productList.add(new SaleProduct(sku, mAdapter.mSelectedProductIdAndCountMap.get(sku)));
            }
            if(null != productId && mAdapter.mSelectedProductIdAndCountMap.containsKey(productId)) {
                productList.add(new SaleProduct(productId, mAdapter.mSelectedProductIdAndCountMap.get(productId)));
            }
        }
        JsonObject data = new JsonObject();
        // ProductList is embedded as a JSON string, not as a nested array.
        data.addProperty("ProductList", JsonUtils.toJson(productList));//商品ID列表(ProductCount为商品数量)
        data.addProperty("OrgId", mAdapter.getSelectedOrgId());
        // SalePut is sent only for edits; without it the request is a new entry.
        if(isInEditMode()){
            data.addProperty("SalePut",getEditMs214Id());
        }

        AsyncGetInterface.RequestParams params = new AsyncGetInterface.RequestParams();
        params.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        params.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        params.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        params.Parameters = data;
        AsyncGetInterface<InnerResponseEntity_Save> getInterface = new AsyncGetInterface<>(this, "JML.SalePut.Save", params, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity_Save>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity_Save responseEntity) throws Exception {
                if (responseEntity == null) {
                    ToastEx.makeTextAndShowLong("没有获取到相关信息.请稍后重试");
                    return;
                }
                // A 500 is logged with the full response, and the screen closes without clearing
                // the cache.
                if (responseEntity.ResultCode == 500) {
                    LogEx.w("JML.SalePut.AddAndEdit", "ResultCode == 500", JsonUtils.toJson(responseEntity));
                    ToastEx.makeTextAndShowLong("服务器500错误!");
                    finish();
                    return;
                }
                // Any other nonzero code shows the server's message and keeps the screen open, so
                // the user can retry.
                if (responseEntity.ResultCode >= 100 || responseEntity.ResultCode != 0) {
                    MessageUtils.showOkMessageBox(JMLXLSB_AddOrEditActivity.this, "信息", responseEntity.Message);
                    return;
                }
                // Only a success clears the cache and returns RESULT_OK.
                mAdapter.mCache.clear();
                ToastEx.makeTextAndShowLong("保存成功!");
                setResult(RESULT_OK);
                finish();
            }
        }, InnerResponseEntity_Save.class);
        getInterface.setDialogMessage("保存中...");
        getInterface.execute();
    }

    /**
     * Clearing focus lets a field being edited hand its value over before the adapter writes the
     * cache.
     */
    private void save2cache() {
        if (getWindow().getCurrentFocus() != null) {
            getWindow().getCurrentFocus().clearFocus();
        }
        if (mAdapter != null) {
            mAdapter.save2cache();
        }
    }
    /**
     * One entry of the ProductList JSON: a product id or SKU with its count.
     */
    private class SaleProduct{
        public SaleProduct(String productID, BigDecimal productCount) {
            ProductID = productID;
            // intValue drops any fraction, so a count of 2.7 is sent as 2.
            ProductCount = productCount.intValue();
        }

        public String ProductID;

        public int ProductCount;
    }
}
