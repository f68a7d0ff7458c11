/*
 * Lets the user pick stock products for a loading bill and returns them to the caller. onCreate
 * builds the views, then initData fills the product list from the manager's cache or, if that is
 * empty, from a warehouse or vehicle stock request chosen by an intent flag. Products already
 * passed in under "ProductData" are dropped from the list. The left list shows an "All" node plus
 * the series of the brands the user picked. Brand clicks, the keyword box and the
 * product/gift/result radio buttons each store a filter value that searchProduct passes to the
 * product adapter. Save returns the selected products with result code 2.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v003v.component.ConfigTreeNodeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;

import org.json.JSONArray;
import org.json.JSONException;

public class ApplyLoadingBillSelectProductActivity_MPU extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * In gift mode its tag holds "02"; otherwise the tag is null. searchProduct reads the tag as
     * the third filter argument.
     */
    private RadioGroup radioGroup1;
    /**
     * Request code for the QR scan; onActivityResult ignores results carrying any other code.
     */
    public static final int INTENT_BAR_CODE_NUM = 1;
    public static final String VEHICLE_STOCK_PRODUCT = "VehicleCall.VSFAData.GetVehicleStock";
    public static final String WareHouseProductUrlAction = "VehicleCall.VSFAData.GetWarehouseStock";
    /**
     * Intent boolean extra: true loads warehouse stock, false or absent loads vehicle stock.
     */
    public static final String LOADING_OR_UNLOAD = "LOADINGORUNLOAD";
    public static final String VEHICLEID = "VehicleID";
    public static final String EXTRA_KEY_STR_WAREHOUSEID = "WarehouseID";
    public static final String EXTRA_KEY_STRL_SELECTED_SKU_STATUS_LIST = "已选中的商品数据";
    /**
     * Rows of the brand/series list: the synthetic "All" node at index 0, then the child nodes of
     * each selected first-level brand.
     */
    private List<ConfigTreeNodeEntity> mProductBrandList = new ArrayList<>();
    /**
     * Every first-level brand node read from the local tree DAO; the brand picker dialog offers
     * these.
     */
    private List<ConfigTreeNodeEntity> mProductBrandFirstList = new ArrayList<>();
    /**
     * Subset of mProductBrandFirstList the user picked. Its node keys are saved in VSfaConfig, so
     * the choice is restored on the next start.
     */
    private List<ConfigTreeNodeEntity> mSelectedFirstBrandList = new ArrayList<>();
    private ListView lvBrandsOrSeries;
    private ListView lvProducts;
    private EditText edtKeyWord;
    private RadioButton btnResult;
    private Button btnSelectBrand;

    private ApplyLoadingBillBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    private ApplyLoadingBillOrderProductAdapter mOrderProductAdapter;
    /**
     * Products shown in the product list. Fetch callbacks and fecthSelectedProduct change this
     * list in place with clear, addAll and remove.
     */
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();
    private LoadingUnloadingVehicleManager mLoadingUnloadingVehicleManager = new LoadingUnloadingVehicleManager();
    /**
     * Built on the first network failure and reused after that.
     */
    private AlertDialog netErrorDialog;

    private final TextWatcher mTextWatchCode = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        // Any keyword edit switches to result mode before filtering. Code that clears the box
        // detaches this watcher first, so the clearing does not force that switch.
        public void afterTextChanged(Editable s) {
            // Checking btnResult fires onCheckedChanged when the checked button changes. That
            // hides the brand list and clears the brand and gift tags, so the keyword is searched
            // across all products.
            btnResult.setChecked(true);
            searchProduct();
        }
    };


    /**
     * 获取车存商品
     */
    private void executeVehicleStockProduct() {
        // The vehicle ID comes from the intent. If it is missing or blank, a toast is shown and no
        // request is sent.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getVehicleID())) {
            ToastEx.show(R.string.label_LackRequestParametersMsg);
            return;
        }
        JsonObject parameter = new JsonObject();
        parameter.addProperty("VehicleID", getVehicleID());
        RequestLoadBill request = new RequestLoadBill();
        request.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        request.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        request.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        request.Parameters = parameter;

        // The completion listener hides the progress dialog shown right after execute. It then
        // handles a null reply with a retry dialog of type 2, and a ResultCode of 100 or more by
        // showing the server Message.
        AsyncGetInterface<AsyncResponseVehicleStock> orderProductPriceAsyncTask = new AsyncGetInterface<>(this, VEHICLE_STOCK_PRODUCT, request, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock result) {
                mLoadingUnloadingVehicleManager.hideProgressDialog();
                if (result == null) {
                    showNetErrorDialog(2);
                    return;
                }
                if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                    return;
                }
                try {
                    // VehicleStocks holds a JSON array as text. An empty string means no products,
                    // and the current list is left unchanged.
                    if (TextUtils.isEmpty(result.Data.VehicleStocks)) {
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetProductData);
                        return;
                    }
                    JSONArray jsonArray = new JSONArray(result.Data.VehicleStocks);
                    // The old list is cleared only when the reply has entries, so an empty array
                    // leaves the list untouched.
                    if (jsonArray!=null && jsonArray.length()>0) {
                        mOrderProductEntityLists.clear();
                    }
                    mOrderProductEntityLists.addAll(mLoadingUnloadingVehicleManager.parseStockJson(jsonArray));
                    if (mOrderProductEntityLists.isEmpty()) {
                        ToastEx.makeTextAndShowShort(R.string.label_NotGetProductData);
                    } else {
                        // Only a non-empty list goes through unit conversion and refresh.
                        // Already-chosen products are then removed, and the raw reply text is
                        // cached so the next initData can skip the network.
                        mLoadingUnloadingVehicleManager.conventProductUnit(ApplyLoadingBillSelectProductActivity_MPU.this,mOrderProductEntityLists);
                        mOrderProductAdapter.refresh();
                        fecthSelectedProduct();
                        mLoadingUnloadingVehicleManager.setCacheData(ApplyLoadingBillSelectProductActivity_MPU.this, result.Data.VehicleStocks);
                    }
                } catch (JSONException e) {
                    // A malformed array surfaces here as JSONException: it is logged and a JSON
                    // error toast is shown. The list may already have been cleared by then.
                    LogEx.e("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseVehicleStock.class);
        orderProductPriceAsyncTask.execute();
        mLoadingUnloadingVehicleManager.showProgressDialog(this, getString(R.string.label_text_IsGettingInfo));

    }

    /**
     * 获取仓库内商品
     */
    public void executeWarehouseProduct() {
        // Mirrors executeVehicleStockProduct, but posts WarehouseID to the warehouse stock action
        // and parses Data.Stocks. On a null reply it offers a retry with type 1.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getWarehouseID())) {
            ToastEx.show(R.string.label_LackRequestParametersMsg);
            return;
        }
        RequestLoadBill request = new RequestLoadBill();
        request.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        request.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        request.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject parameter = new JsonObject();
        parameter.addProperty("WarehouseID", getWarehouseID());
        request.Parameters = parameter;

        AsyncGetInterface<AsyncResponseWareHouseEntity> orderProductPriceAsyncTask = new AsyncGetInterface<>(this, WareHouseProductUrlAction, request, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseWareHouseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseWareHouseEntity result) {
                mLoadingUnloadingVehicleManager.hideProgressDialog();
                if (result == null) {
                    showNetErrorDialog(1);
                    return;
                }
                if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                    return;
                }
                try {
                    if (TextUtils.isEmpty(result.Data.Stocks)) {
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetProductData);
                        return;
                    }
                    JSONArray jsonArray = new JSONArray(result.Data.Stocks);
                    if (jsonArray!=null &&  jsonArray.length()>0) {
                        mOrderProductEntityLists.clear();
                    }
                    mOrderProductEntityLists.addAll(mLoadingUnloadingVehicleManager.parseStockJson(jsonArray));
                    if (mOrderProductEntityLists.isEmpty()) {
                        ToastEx.makeTextAndShowShort(R.string.label_NotGetProductData);
                    } else {
                        mLoadingUnloadingVehicleManager.conventProductUnit(ApplyLoadingBillSelectProductActivity_MPU.this,mOrderProductEntityLists);
                        mOrderProductAdapter.refresh();
                        fecthSelectedProduct();
                        mLoadingUnloadingVehicleManager.setCacheData(ApplyLoadingBillSelectProductActivity_MPU.this, result.Data.Stocks);
                    }
                } catch (JSONException e) {
                    LogEx.e("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseWareHouseEntity.class);
        orderProductPriceAsyncTask.execute();
        mLoadingUnloadingVehicleManager.showProgressDialog(this, getString(R.string.label_text_IsGettingInfo));

    }

    /**
     * Drops products the caller already chose, passed as the "ProductData" parcelable list. Each
     * one is matched on product ID concatenated with stock status, e.g. ID "P1" and status "01"
     * give key "P101". If two loaded products share a key, the map keeps the later one, so only
     * that entry is removed. A selected product with no match gives remove(null), which removes
     * nothing unless the list holds a null.
     */
    private void fecthSelectedProduct() {
        if (getIntent() == null) return;
        ArrayList<OrderProductEntity> selectedProducts = getIntent().getParcelableArrayListExtra("ProductData");
        if (selectedProducts == null || selectedProducts.isEmpty())
            return;
        Map<String, OrderProductEntity> dataMap = new HashMap<>();
        for (OrderProductEntity product : mOrderProductEntityLists) {
            dataMap.put(product.getProductID() + product.getStockSatus(), product);
        }
        for (OrderProductEntity selectedProduct : selectedProducts) {
            OrderProductEntity dup = dataMap.get(selectedProduct.getProductID() + selectedProduct.getStockSatus());
            mOrderProductEntityLists.remove(dup);
        }

        mOrderProductAdapter.refresh();
    }

    /**
     * Reads the "VehicleID" extra directly; unlike fecthSelectedProduct, it does not check
     * getIntent for null.
     */
    protected String getVehicleID() {
        return getIntent().getStringExtra("VehicleID");
    }

    private String getWarehouseID() {
        return getIntent().getStringExtra("WarehouseID");
    }


    /**
     * Must run after initView, because it refreshes adapters and performs a list click. A cache
     * hit fills the list at once. On a miss, one stock request is started and the list stays empty
     * here.
     */
    private void initData() {
        mOrderProductEntityLists.clear();
        List<OrderProductEntity> localCacheList = mLoadingUnloadingVehicleManager.getCacheData(this);
        if (localCacheList.isEmpty()) {
            boolean loadOrUnload = getIntent().getBooleanExtra(LOADING_OR_UNLOAD, false);
            if (loadOrUnload) {
                executeWarehouseProduct();
            }else {
                executeVehicleStockProduct();
            }
        } else {
            mOrderProductEntityLists.addAll(localCacheList);
        }

        // After a cache hit this removes already-chosen products right away. When a request was
        // started instead, the list is still empty at this point, and the fetch callback repeats
        // this step once data arrives.
        fecthSelectedProduct();

        mProductBrandFirstList = new ConfigTreeNodeEntity.Dao(this).getAllBrandNodeList();
        // Saved first-level brand keys. Only brand nodes whose key is in this list count as
        // selected. A null list selects none, which leaves "All" with no children.
        List<String> selectedBrandNodeKeyList = VSfaConfig.getSelectUsingFirstProductBrandList(null);
        if(selectedBrandNodeKeyList != null) {
            for (ConfigTreeNodeEntity productBrandFirst : mProductBrandFirstList) {
                if(selectedBrandNodeKeyList.contains(productBrandFirst.getNodeKey())) {
                    mSelectedFirstBrandList.add(productBrandFirst);
                }
            }
        }

        initShowProductBrand();
    }

    /**
     * Rebuilds the brand/series rows from mSelectedFirstBrandList. With brand A (series A1, A2)
     * and brand B (series B1) selected, the rows are All, A1, A2, B1, and All's children are A and
     * B.
     */
    private void initShowProductBrand() {
        mProductBrandList.clear();
        ConfigTreeNodeEntity all = new ConfigTreeNodeEntity();
        all.setNodeName(this.getString(R.string.label_All));
        List<ConfigTreeNodeEntity> childs = all.getChilds();
        // A freshly built node may return null children, so a new list is used in that case.
        if(childs == null) {
            childs = new ArrayList<>();
        }
        for (ConfigTreeNodeEntity productBrandFirst : mSelectedFirstBrandList) {
            childs.add(productBrandFirst);
            List<ConfigTreeNodeEntity> items = productBrandFirst.getChilds();
            if(items != null) {
                mProductBrandList.addAll(items);
            }
        }
        all.setChilds(childs);
        mProductBrandList.add(0, all);
        mBrandOrSeriseAdapter.refresh();
        // Simulates a click on "All" so onItemClick sets the brand tag from All's subtree and
        // re-runs the filter, as a user tap would.
        lvBrandsOrSeries.performItemClick(mBrandOrSeriseAdapter.getView(0, null, null), 0, mBrandOrSeriseAdapter.getItemId(0));
    }

    private void initView() {
        TextView tv = this.findViewById(R.id.txvTitle);
        tv.setText(R.string.label_text_AddProduct);

        this.findViewById(R.id.btn_scan_code).setOnClickListener(this);

        btnSelectBrand = this.findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(this);

        // The product radio starts checked; the brand list and brand button start visible to
        // match.
        RadioButton btnTmp = (RadioButton) this.findViewById(R.id.btnProduct);
        btnTmp.setOnClickListener(this);
        btnTmp.setChecked(true);
        btnResult = (RadioButton) this.findViewById(R.id.btnResult);
        btnResult.setOnClickListener(this);
        btnTmp = (RadioButton) this.findViewById(R.id.btnGift);
        btnTmp.setOnClickListener(this);
        ButtonEx save = this.findViewById(R.id.btnSave);
        save.setText(R.string.label_add);
        save.setOnClickListener(this);
        this.findViewById(R.id.btnLeft).setOnClickListener(this);

        //品牌、系列
        mBrandOrSeriseAdapter = new ApplyLoadingBillBrandOrSeriseAdapter(this, mProductBrandList);
        lvBrandsOrSeries = (ListView) this.findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);
        lvBrandsOrSeries.setOnItemClickListener(this);

        //产品
        mOrderProductAdapter = new ApplyLoadingBillOrderProductAdapter(this, mOrderProductEntityLists);
        lvProducts = (ListView) this.findViewById(R.id.lv_product);
        lvProducts.setAdapter(mOrderProductAdapter);
        lvProducts.setOnItemClickListener(this);

        edtKeyWord = (EditText) this.findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mTextWatchCode);

        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan started with INTENT_BAR_CODE_NUM is handled.
        if (requestCode != INTENT_BAR_CODE_NUM || resultCode != RESULT_OK) {
            return;
        }
        String code = QrScanHelper.onResult(requestCode, resultCode, data);
        // Setting the text fires mTextWatchCode, which switches to result mode and searches for
        // the scanned code. The cursor is then moved to the end of the text.
        edtKeyWord.setText(code);
        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before closing. "No" just dismisses the dialog; "Yes" finishes
        // without setting a result here.
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.label_info_ExitWarningMsg)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ApplyLoadingBillSelectProductActivity_MPU.this.finish();
                    }
                }).show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        switch (checkedId) {
            // Product mode shows brands again. initShowProductBrand re-clicks "All" to restore the
            // brand tag, and the gift tag is cleared. The keyword is emptied with the watcher
            // detached, so the empty text does not jump back to result mode.
            case R.id.btnProduct:
                lvBrandsOrSeries.setVisibility(View.VISIBLE);
                initShowProductBrand();
                radioGroup1.setTag(null);
                edtKeyWord.removeTextChangedListener(mTextWatchCode);
                edtKeyWord.setText(null);
                edtKeyWord.addTextChangedListener(mTextWatchCode);
                btnSelectBrand.setVisibility(View.VISIBLE);
                searchProduct();
                break;
            // Gift mode hides brand filtering and clears the brand tag. It sets the "02" tag
            // passed to the filter and clears the keyword with the watcher detached.
            case R.id.btnGift:
                lvBrandsOrSeries.setVisibility(View.GONE);
                lvBrandsOrSeries.setTag(null);
                radioGroup1.setTag("02");
                edtKeyWord.removeTextChangedListener(mTextWatchCode);
                edtKeyWord.setText(null);
                edtKeyWord.addTextChangedListener(mTextWatchCode);
                btnSelectBrand.setVisibility(View.GONE);
                searchProduct();
                break;
            // Result mode clears both tags but keeps the keyword, so only the typed text
            // constrains the search.
            case R.id.btnResult:
                lvBrandsOrSeries.setVisibility(View.GONE);
                lvBrandsOrSeries.setTag(null);
                radioGroup1.setTag(null);
                btnSelectBrand.setVisibility(View.GONE);
                searchProduct();
                break;
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        switch (v.getId()) {
            // Gathers every value in the adapter's selected-product map into the "ProductData"
            // extra and returns it with result code 2.
            case R.id.btnSave:
                ArrayList orderProducts = new ArrayList<>();
                this.mOrderProductAdapter.getSelectOrderProductEntityMap();
                for (String key : mOrderProductAdapter.getSelectOrderProductEntityMap().keySet()) {
                    orderProducts.add(mOrderProductAdapter.getSelectOrderProductEntityMap().get(key));
                }
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("ProductData", orderProducts);
                this.setResult(2, intent);
                finish();
                break;
            case R.id.btnLeft:
                this.onBackPressed();
                break;
            // Opens a multi-choice dialog over all first-level brands, with the current picks
            // preselected and items compared by node key. On confirm, the picks are replaced, a
            // null result becomes an empty selection, the keys are saved and the brand/series rows
            // are rebuilt.
            case R.id.btnSelectBrand: {
                MessageUtils.showMultiChoiceListDialog(this, this.getString(R.string.text_label_choosePinpai),
                        mProductBrandFirstList, mSelectedFirstBrandList, new MessageUtils.OnItemEqualsListener<ConfigTreeNodeEntity>() {
                            @Override
                            public boolean equals(@NonNull ConfigTreeNodeEntity item1, @NonNull ConfigTreeNodeEntity item2) {
                                return item1.getNodeKey().equals(item2.getNodeKey());
                            }
                        }, new MessageUtils.OnMultiItemsSelectedListener<ConfigTreeNodeEntity>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<ConfigTreeNodeEntity> selectedItems) {
                                mSelectedFirstBrandList.clear();
                                List<String> brandKeyList = new ArrayList<>();
                                if (selectedItems != null) {
                                    mSelectedFirstBrandList.addAll(selectedItems);
                                }
                                for (ConfigTreeNodeEntity item: mSelectedFirstBrandList) {
                                    brandKeyList.add(item.getNodeKey());
                                }
                                VSfaConfig.setSelectUsingFirstProductBrandList(brandKeyList);
                                initShowProductBrand();
                            }
                        });
            }
            break;
            case R.id.btn_scan_code:
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_select_product_activity);

        initView();
        initData();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onItemClick(AdapterView<?> view, View v, int position, long id) {
        hideSoftKeyboard();
        // A brand or series click marks that row and stores the key set from
        // ITreeNode.NodeUtil.getAllNodeKey for the clicked node as the list's tag. The products
        // are then filtered by it.
        if (view == lvBrandsOrSeries) {
            mBrandOrSeriseAdapter.setSelected(position);
            ConfigTreeNodeEntity brandSeriesEntity = mBrandOrSeriseAdapter.getItem(position);
            lvBrandsOrSeries.setTag(ITreeNode.NodeUtil.getAllNodeKey(brandSeriesEntity));
            mBrandOrSeriseAdapter.refresh();
            mOrderProductAdapter.refresh();
            searchProduct();
        } else if (view == lvProducts) {
            // A product click flips that item's selected flag; the result is shown when the
            // adapter refreshes.
            if (mOrderProductAdapter.getItem(position).isSelected()) {
                mOrderProductAdapter.getItem(position).setSelected(false);
            } else {
                mOrderProductAdapter.getItem(position).setSelected(true);
            }
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * Combines the three filters: brand tag, keyword text and radio-group tag, each passed through
     * TextUtils.valueOfNoNull. The adapter's filter decides what they mean.
     */
    private void searchProduct() {
        String treeView = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag()) ;
        String code = TextUtils.valueOfNoNull(edtKeyWord.getText());
        String save = TextUtils.valueOfNoNull(radioGroup1.getTag());
        mOrderProductAdapter.filter(treeView, code, save);
    }

    /**
     * Offers a retry or a cancel after a null reply. Type 1 re-runs the warehouse request and type
     * 2 the vehicle request. The dialog is built only on the first call, so its retry branch keeps
     * the type passed then. Cancel returns result code 2 with no data and finishes.
     */
    private void showNetErrorDialog(final int type) {
        if (netErrorDialog == null)
            netErrorDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (type) {
                                case 1:
                                    executeWarehouseProduct();
                                    break;
                                case 2:
                                    executeVehicleStockProduct();
                                    break;
                                default:
                                    break;

                            }
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(2);
                            finish();
                        }
                    })
                    .create();

        netErrorDialog.show();
    }

    /**
     * Data payload of the vehicle stock reply; VehicleStocks carries the product array as JSON
     * text.
     */
    static class ResponseVehicleStock {
        String VehicleStocks;
    }

    /**
     * Typed reply for VEHICLE_STOCK_PRODUCT, read in the callback through ResultCode, Message and
     * Data.
     */
    private static class AsyncResponseVehicleStock extends AsyncBaseEntity<ResponseVehicleStock> {

    }

    /**
     * Data payload of the warehouse stock reply; Stocks carries the product array as JSON text.
     */
    private static class ResonseWareHouseStock {
        private String Stocks;
    }

    /**
     * Typed reply for WareHouseProductUrlAction, handled the same way as
     * AsyncResponseVehicleStock.
     */
    private static class AsyncResponseWareHouseEntity extends AsyncBaseEntity<ResonseWareHouseStock> {
    }

}
