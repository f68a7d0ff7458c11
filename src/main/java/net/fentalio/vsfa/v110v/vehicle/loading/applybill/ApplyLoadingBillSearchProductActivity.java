/*
 * Shows a searchable list of stock products for a loading bill, lets the user tick rows, and hands
 * the ticked ones back to the caller. onCreate first fills the shared product list from the
 * manager's cache. When the cache is empty, it requests warehouse or vehicle stock instead, chosen
 * by an intent flag. It then binds the adapter and drops products the caller already passed in.
 * Typing, scanning and the search button all narrow the adapter through the same filter call. Save
 * returns the adapter's selected map as a parcelable list, and a failed request offers a retry or
 * closes the screen.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v003v.component.ConfigTreeNodeEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 装车单 产品搜索 界面
 */
public class ApplyLoadingBillSearchProductActivity extends VSfaBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Action name sent with the vehicle stock request; the reply carries stock in
     * ResponseVehicleStock.VehicleStocks.
     */
    public static final String VEHICLE_STOCK_PRODUCT = "VehicleCall.VSFAData.GetVehicleStock";
    /**
     * Action name sent with the warehouse stock request; the reply carries stock in
     * ResonseWareHouseStock.Stocks.
     */
    public static final String WareHouseProductUrlAction = "VehicleCall.VSFAData.GetWarehouseStock";
    private List<ConfigTreeNodeEntity> mProductBrandList;
    private List<ConfigTreeNodeEntity> mProductCategoryList;
    /**
     * The same list object is handed to the adapter in onCreate; the code mutates it in place and
     * then calls refresh rather than passing a new list, so it must not be reassigned.
     */
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();
    private ApplyLoadingBillOrderProductAdapter mOrderProductAdapter;
    /**
     * Extra key used both ways: the incoming list of products already chosen by the caller and the
     * outgoing list of rows selected on save.
     */
    public static final String INTENT_PRODUCT_DATA_INFO =  "ProductData";
    private ListView lvProducts;
    private EditText edtKeyWord;
    /**
     * Request code for the scanner; onActivityResult ignores any other request code.
     */
    public static final int INTENT_BAR_CODE_NUM = 1;
    /**
     * Used as the result code on save; the cancel button of the network error dialog also sets 2,
     * but without data.
     */
    public static final int INTENT_KEY_WORD_NUM = 2;
    /**
     * When true, onCreate opens the scanner at once instead of pre-filling the keyword field.
     */
    public static final String INTENT_KEY_IS_SCAN_PARAM = "isScan";
    public static final String INTENT_KEY_WORD_PARAM = "keyword";
    /**
     * Helper for the progress dialog, stock JSON parsing, unit conversion and the stock cache read
     * in initData.
     */
    private LoadingUnloadingVehicleManager mLoadingUnloadingVehicleManager = new LoadingUnloadingVehicleManager();


    /**
     * Reply body of the vehicle stock action; VehicleStocks is a JSON array in string form, parsed
     * with JSONArray.
     */
    public static class ResponseVehicleStock{
        public String VehicleStocks;
    }

    public static class AsyncResponseVehicleStock extends AsyncBaseEntity<ResponseVehicleStock> {
    }

    /**
     * Vehicle to query, from the "VehicleID" extra; a blank value stops executeVehicleStockProduct
     * before any request is made.
     */
    protected String getVehicleID() {
        return getIntent().getStringExtra("VehicleID");
    }

    /**
     * Requests the vehicle's stock for the logged-in domain, account and person, with the vehicle
     * ID as the only parameter, and shows a progress dialog that the callback hides.
     */
    private void executeVehicleStockProduct() {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getVehicleID())) {
            ToastEx.show(getString(R.string.label_LackRequestParametersMsg));
            return;
        }
        JsonObject object = new JsonObject();
        object.addProperty("VehicleID", getVehicleID());
        RequestLoadBill getCarGoodsOrderListNumber = new RequestLoadBill();
        getCarGoodsOrderListNumber.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        getCarGoodsOrderListNumber.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        getCarGoodsOrderListNumber.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        getCarGoodsOrderListNumber.Parameters = object;
        AsyncGetInterface<AsyncResponseVehicleStock> mAsyncDownLoadCarGoodsOrderList =
                new AsyncGetInterface<>(this, VEHICLE_STOCK_PRODUCT, getCarGoodsOrderListNumber,
                        new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {

                            @Override
                            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock result) {
                                // Hidden first so the dialog is gone on every outcome below.
                                ApplyLoadingBillSearchProductActivity.this.mLoadingUnloadingVehicleManager.hideProgressDialog();
                                if (result == null) {
                                    // A missing result is treated as a network failure; type 2
                                    // makes the dialog's retry call this method again.
                                    showNetErrorDialog(2);
                                    return;
                                }
                                // A ResultCode of 100 or more is a server-side refusal; its
                                // message is shown and the list is left as it was.
                                if (result.ResultCode >= 100) {
                                    ToastEx.makeTextAndShowLong(result.Message);
                                    return;
                                }
                                try {
                                    if (TextUtils.isEmpty(result.Data.VehicleStocks)) {
                                        ToastEx.makeTextAndShowLong(R.string.label_NotGetProductData);
                                        return;
                                    }
                                    JSONArray jsonArray = new JSONArray(result.Data.VehicleStocks);
                                    // The list is cleared only when the new array has entries, so
                                    // an empty array keeps the current rows, and if those are
                                    // empty the no-stock toast follows.
                                    if (jsonArray.length() > 0) {
                                        mOrderProductEntityLists.clear();
                                    }
                                    mOrderProductEntityLists.addAll(mLoadingUnloadingVehicleManager.parseStockJson(jsonArray));
                                    if (mOrderProductEntityLists.isEmpty()) {
                                        ToastEx.makeTextAndShowShort(R.string.label_info_NoDownLoadStockMsg);
                                    } else {
                                        // After units are converted and the list redrawn, products
                                        // already passed in by the caller are removed, then the
                                        // raw JSON string is cached so the next initData uses it
                                        // instead of requesting again.
                                        mLoadingUnloadingVehicleManager.conventProductUnit(ApplyLoadingBillSearchProductActivity.this, mOrderProductEntityLists);
                                        mOrderProductAdapter.refresh();
                                        fecthSelectedProduct();
                                        mLoadingUnloadingVehicleManager.setCacheData(ApplyLoadingBillSearchProductActivity.this, result.Data.VehicleStocks);
                                    }
                                } catch (JSONException e) {
                                    // A malformed stock string is logged and reported by toast,
                                    // and setCacheData is not reached, so nothing is cached.
                                    LogEx.e("获取提货单异常", e);
                                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                                }
                            }
                        }, AsyncResponseVehicleStock.class);

        // The request is started before the progress dialog is shown; the completion callback
        // above hides it.
        mAsyncDownLoadCarGoodsOrderList.execute();

        mLoadingUnloadingVehicleManager.showProgressDialog(this, getString(R.string.label_text_IsGettingInfo));
    }


    /**
     * Reply body of the warehouse stock action; Stocks holds the stock JSON array as a string.
     */
    private static class ResonseWareHouseStock {
        private String Stocks;  //库存
    }

    private static class AsyncResponseWareHouseEntity extends AsyncBaseEntity<ResonseWareHouseStock> {
    }

    /**
     * Warehouse to query, from the "WarehouseID" extra; a blank value stops
     * executeWarehouseProduct before any request is made.
     */
    private String getWarehouseID(){
        return getIntent().getStringExtra("WarehouseID");
    }

    /**
     * Same flow as executeVehicleStockProduct, but queried by warehouse ID: same parsing, unit
     * conversion, pruning and caching, while a network failure offers a retry with type 1.
     */
    public void executeWarehouseProduct() {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getWarehouseID())) {
            ToastEx.show(getString(R.string.label_LackRequestParametersMsg));
            return;
        }
        RequestLoadBill getCarGoodsOrderListNumber = new RequestLoadBill();
        getCarGoodsOrderListNumber.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        getCarGoodsOrderListNumber.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        getCarGoodsOrderListNumber.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject object = new JsonObject();
        object.addProperty("WarehouseID", getWarehouseID());
        getCarGoodsOrderListNumber.Parameters = object;

        AsyncGetInterface<AsyncResponseWareHouseEntity> mAsyncDownLoadCarGoodsOrderList =
                new AsyncGetInterface<>(this, WareHouseProductUrlAction, getCarGoodsOrderListNumber,
                        new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseWareHouseEntity>() {

                            @Override
                            public void onAsyncGetInterfaceCompleted(AsyncResponseWareHouseEntity result) {
                                ApplyLoadingBillSearchProductActivity.this.mLoadingUnloadingVehicleManager.hideProgressDialog();
                                if (result == null) {
                                    // Type 1 makes the retry button call this method again.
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
                                    // As in the vehicle reply, an empty array leaves the current
                                    // rows in place.
                                    if (jsonArray.length() > 0) {
                                        mOrderProductEntityLists.clear();
                                    }
                                    mOrderProductEntityLists.addAll(mLoadingUnloadingVehicleManager.parseStockJson(jsonArray));
                                    if (mOrderProductEntityLists.isEmpty()) {
                                        ToastEx.makeTextAndShowShort(R.string.label_info_NoDownLoadStockMsg);
                                    } else {
                                        mLoadingUnloadingVehicleManager.conventProductUnit(ApplyLoadingBillSearchProductActivity.this, mOrderProductEntityLists);
                                        mOrderProductAdapter.refresh();
                                        fecthSelectedProduct();
                                        // Stored through the same setCacheData call as the vehicle
                                        // reply, so initData reads either one back the same way.
                                        mLoadingUnloadingVehicleManager.setCacheData(ApplyLoadingBillSearchProductActivity.this, result.Data.Stocks);
                                    }
                                } catch (JSONException e) {
                                    LogEx.e("获取提货单异常", e);
                                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                                }
                            }
                        }, AsyncResponseWareHouseEntity.class);

        mAsyncDownLoadCarGoodsOrderList.execute();

        mLoadingUnloadingVehicleManager.showProgressDialog(this, "正在获取信息中...");
    }

    /**
     * Removes from the loaded list every product whose ProductID and StockSatus both match an
     * entry in the caller's INTENT_PRODUCT_DATA_INFO list, so items already on the bill are not
     * offered again. Matches are first gathered in a map keyed by ID plus status and removed
     * afterwards, so mOrderProductEntityLists is not changed while it is being iterated. Example:
     * the caller passes P1 with status A, so a loaded P1/A is keyed "P1A" and removed, while a
     * loaded P1/B stays.
     */
    private void fecthSelectedProduct() {
        List<OrderProductEntity> mListOrderProduct = new ArrayList<>();
        if (getIntent() != null) {
            mListOrderProduct = getIntent().getParcelableArrayListExtra(INTENT_PRODUCT_DATA_INFO);
            // With no products passed in there is nothing to prune, and no refresh is done.
            if (mListOrderProduct == null || mListOrderProduct.isEmpty()) {
                return;
            }
            Map<String, OrderProductEntity> tmpMap = new HashMap<>();
            // 先找到完全相同的货品，然后删除
            for (OrderProductEntity productInner : mListOrderProduct) {
                for (OrderProductEntity productOut : mOrderProductEntityLists) {
                    if (productInner.getProductID().equals(productOut.getProductID())
                            && productInner.getStockSatus().equals(productOut.getStockSatus())) {
                        // Several loaded rows with the same ID and status share one key, so each
                        // key removes a single row.
                        tmpMap.put(productOut.getProductID() + productOut.getStockSatus(), productOut);
                    }
                }
            }
            for (String productId : tmpMap.keySet()) {
                // 移除已选中的货品
                mOrderProductEntityLists.remove(tmpMap.get(productId));
            }
            // Redraws after removal so pruned rows disappear from the list.
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * Order matters. initData may fill the list from cache before the adapter exists, and initView
     * must bind lvProducts and edtKeyWord before they are used below. The fetch callbacks call
     * mOrderProductAdapter, which is only assigned here after initData has started the request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_search_product_activity);
        initData();//获取网络数据
        initView();

        mOrderProductAdapter = new ApplyLoadingBillOrderProductAdapter(this, mOrderProductEntityLists);
        lvProducts.setEmptyView(findViewById(R.id.ll_vehicle_summarizing));

        lvProducts.setAdapter(mOrderProductAdapter);
        lvProducts.setOnItemClickListener(this);
        // Prunes the caller's products from cached rows; for fetched rows the callback does this
        // again after loading.
        fecthSelectedProduct();

        // Either opens the scanner straight away, or pre-fills the keyword, whose watcher runs the
        // filter now that the adapter exists.
        if (getIntent().getBooleanExtra(INTENT_KEY_IS_SCAN_PARAM, false)) {
            QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
        } else {
            edtKeyWord.setText(TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_KEY_WORD_PARAM)));
            // Puts the cursor at the end of the pre-filled text.
            edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
        }
    }

    /**
     * Loads the brand and category node lists, each with a name-only root node inserted at index
     * 0. It then fills products from the manager's cache; only an empty cache triggers a request,
     * to the warehouse when the "LOADINGORUNLOAD" extra is true and to the vehicle otherwise.
     */
    private void initData(){
        ConfigTreeNodeEntity.Dao dao = new ConfigTreeNodeEntity.Dao(this);
        mProductBrandList = dao.getAllBrandNodeList();
        ConfigTreeNodeEntity rootProductBrandNode = new ConfigTreeNodeEntity();
        rootProductBrandNode.setNodeName(getString(R.string.label_allProductBrand));
        mProductBrandList.add(0, rootProductBrandNode);
        mProductCategoryList = dao.getAllCategoryNodeList();
        ConfigTreeNodeEntity rootProductCategoryNode = new ConfigTreeNodeEntity();
        rootProductCategoryNode.setNodeName(getString(R.string.label_allProductCategory));
        mProductCategoryList.add(0, rootProductCategoryNode);
        mOrderProductEntityLists.clear();
        //获取缓存数据
        List<OrderProductEntity> cacheData = mLoadingUnloadingVehicleManager.getCacheData(this);

        // The inner if-else belongs to the empty-cache branch; the last else is the cache hit,
        // which adds cached rows without any request.
        if(cacheData.isEmpty())//判断缓存数据是否存在
            if(getIntent().getBooleanExtra("LOADINGORUNLOAD" , false))
                executeWarehouseProduct();
            else executeVehicleStockProduct();
        else mOrderProductEntityLists.addAll(cacheData);
    }

    /**
     * Binds views and click handlers; it must run before the adapter is attached to lvProducts in
     * onCreate.
     */
    private  void initView() {
        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_SearchProduct);

        findViewById(R.id.btn_scan_code).setOnClickListener(this);

        findViewById(R.id.btn_search).setOnClickListener(this);

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<OrderProductEntity> mList = new ArrayList<>();
                // An empty selection still returns an extra holding an empty list.
                if (mOrderProductAdapter.getSelectOrderProductEntityMap().size() > 0) {
                    Set<String> set = mOrderProductAdapter.getSelectOrderProductEntityMap().keySet();
                    for (String id : set) {
                        mList.add(mOrderProductAdapter.getSelectOrderProductEntityMap().get(id));
                    }
                }
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra(INTENT_PRODUCT_DATA_INFO, mList);
                // Returns the selected rows under INTENT_PRODUCT_DATA_INFO with result code
                // INTENT_KEY_WORD_NUM.
                setResult(INTENT_KEY_WORD_NUM, intent);
                finish();
            }
        });

        findViewById(R.id.btnLeft).setOnClickListener(this);

        lvProducts = (ListView) findViewById(R.id.lv_product);

        edtKeyWord = (EditText) findViewById(R.id.edt_keywork);
        // The watcher is attached before the adapter exists, which is why it checks for null.
        edtKeyWord.addTextChangedListener(mTextWatchCode);
    }

    /**
     * Same filter call as the text watcher, but the keyword is not trimmed here.
     */
    private void keyWork2Search(String KeyWork) {
        mOrderProductAdapter.filter("", KeyWork, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scanner reply is used; the scanned text replaces the keyword and,
        // through the watcher, filters the list.
        if (requestCode != INTENT_BAR_CODE_NUM || resultCode != RESULT_OK) {
            return;
        }
        edtKeyWord.setText(QrScanHelper.onResult(requestCode, resultCode, data));
        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every clicked view, including ones that fall to default.
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btn_scan_code:
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
            case R.id.btn_search:
                keyWork2Search(TextUtils.valueOfNoNull(edtKeyWord.getText().toString()));
                break;
            case R.id.btnLeft:
                onBackPressed();
                break;
            default:
                break;

        }
    }

    /**
     * ListView选择货品
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the selected flag on the tapped row and redraws; save later reads the adapter's
        // selected map.
        hideSoftKeyboard();
        // Only clicks from the product list toggle selection.
        if (parent == lvProducts) {
            if (mOrderProductAdapter.getItem(position).isSelected()) {
                mOrderProductAdapter.getItem(position).setSelected(false);
            } else {
                mOrderProductAdapter.getItem(position).setSelected(true);
            }
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * Filters on every edit with the trimmed text, so typing, the pre-fill in onCreate and scanned
     * results all narrow the list.
     */
    private final TextWatcher mTextWatchCode = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Edits made before onCreate creates the adapter are ignored.
            if (mOrderProductAdapter != null)
                mOrderProductAdapter.filter("", s.toString().trim(), "");
        }
    };

    /**
     * Created lazily on the first failure and reused by later ones.
     */
    private AlertDialog netErrorDialog;

    /**
     * Non-cancelable prompt after a failed request. Retry reruns the fetch named by type (1 for
     * warehouse, 2 for vehicle stock), and cancel sets result 2 and closes the screen. Because the
     * dialog is built only once, its retry keeps the type from the first call.
     */
    private void showNetErrorDialog(final int type) {
        if (netErrorDialog == null) {
            netErrorDialog = (new AlertDialog.Builder(this))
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
                            }

                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Result code 2 equals INTENT_KEY_WORD_NUM, the save code, but no
                            // intent data is attached.
                            setResult(2);
                            finish();
                        }
                    }).create();
        }
        // Shown again on each failure, whether newly built or reused.
        netErrorDialog.show();
    }
}
