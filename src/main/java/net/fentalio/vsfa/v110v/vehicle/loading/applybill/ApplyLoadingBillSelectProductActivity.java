/*
 * Lets the user pick products for a loading bill from a stock list and hands the picks back to the
 * caller. The list comes from a local cache or, when that is empty, from one of two server
 * requests: warehouse stock when the LOADING_OR_UNLOAD extra is true, vehicle stock otherwise.
 * Products the caller already passed in under "ProductData" are removed from the list. The product
 * list is then narrowed by three filters kept in view state: brand keys in the brand list's tag,
 * the keyword box, and a type string in the radio group's tag. Save returns the picked entries
 * with result code 2. initView must run before initData, because initData refreshes both adapters
 * and clicks the first brand row.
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
import java.util.Iterator;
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

/**
 * 添加产品界面
 */

public class ApplyLoadingBillSelectProductActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * 获取仓库库存
     */
    public static final String WareHouseProductUrlAction = "VehicleCall.VSFAData.GetWarehouseStock";

    /**
     * 加载加载仓库ID
     */
    public static final String WAREHOUSEID = "WarehouseID";
    /**
     * Action name for the vehicle stock request, used when LOADING_OR_UNLOAD is false or missing.
     */
    public static final String VEHICLE_STOCK_PRODUCT = "VehicleCall.VSFAData.GetVehicleStock";
    /**
     * Request code handed to QrScanHelper; onActivityResult ignores any other code.
     */
    public static final int INTENT_BAR_CODE_NUM = 1;/**二维码的request**/
    /**
     * Serves both as the Intent extra key and as the JSON parameter name in the vehicle stock
     * request.
     */
    public static final String VEHICLEID = "VehicleID";

    private Button btnSelectBrand;
    private ListView lvBrandsOrSeries;
    private ListView lvProducts;
    private EditText edtKeyWord;
    private RadioGroup radioGroup1;
    private RadioButton btnResult;

    private ApplyLoadingBillBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    private ApplyLoadingBillOrderProductAdapter mOrderProductAdapter;

    /** 所有的品牌数据**/
    private List<ConfigTreeNodeEntity> mProductBrandList = new ArrayList<ConfigTreeNodeEntity>();
    /** 所有一级目录的品牌数据**/
    private List<ConfigTreeNodeEntity> mProductBrandFirstList = new ArrayList<ConfigTreeNodeEntity>();
    /** 选中某几个目录的品牌数据**/
    private List<ConfigTreeNodeEntity> mSelectedFirstBrandList = new ArrayList<ConfigTreeNodeEntity>();
    /** 经销的所有的产品数据**/
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<OrderProductEntity>();

    /**
     * Built on the first network failure and reused afterwards. Its retry branch is fixed to the
     * type passed on that first call, which matches because one activity only ever issues one kind
     * of request.
     */
    private AlertDialog netErrorDialog;

    /**
     * 装卸车业务操作类
     **/
    private LoadingUnloadingVehicleManager mLoadingUnloadingVehicleManager = new LoadingUnloadingVehicleManager();
    /**
     * 是否为装车(从仓库取库存),否则取车辆库存
     */
    public static final String LOADING_OR_UNLOAD = "LOADINGORUNLOAD";

    /**
     * setContentView must come before initView, which looks up the views, and initView before
     * initData, which uses the adapters it creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_select_product_activity);

        initView();
        initData();
    }


    /**
     * 初始化页面
     */
    private void initView() {
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_text_AddProduct);
        /*******************************添加二维码功能*******************************************/
        findViewById(R.id.btn_scan_code).setOnClickListener(this);

        /*******************************产品品牌选择*******************************************/
        btnSelectBrand = (Button) findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(this);

        /*******************************品牌系列数据*******************************************/
        RadioButton btnProduct =findViewById(R.id.btnProduct);
        btnProduct.setOnClickListener(this);
        // The check is set before radioGroup1 gets its listener further down, so onCheckedChanged
        // does not run for this first selection.
        btnProduct.setChecked(true);
        btnResult =findViewById(R.id.btnResult);
        btnResult.setOnClickListener(this);
        findViewById(R.id.btnGift).setOnClickListener(this);
        /*********************************保存数据******************************************/
        ButtonEx btnSave = ((ButtonEx) findViewById(R.id.btnSave));
        btnSave.setText(R.string.label_add);
        btnSave.setOnClickListener(this);
        /**************************返回effect*******************************************/
        findViewById(R.id.btnLeft).setOnClickListener(this);

        // initShowProductBrand fills mProductBrandList in place and then calls refresh(), so this
        // field is never reassigned.
        mBrandOrSeriseAdapter = new ApplyLoadingBillBrandOrSeriseAdapter(this, mProductBrandList);
        lvBrandsOrSeries = (ListView) findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);
        lvBrandsOrSeries.setOnItemClickListener(this);

        // initData and the download callbacks only clear and addAll on mOrderProductEntityLists;
        // they never replace it, so this adapter and the screen work on the same list object.
        mOrderProductAdapter = new ApplyLoadingBillOrderProductAdapter(this, mOrderProductEntityLists);
        lvProducts = (ListView) findViewById(R.id.lv_product);
        lvProducts.setAdapter(mOrderProductAdapter);
        lvProducts.setOnItemClickListener(this);


        edtKeyWord=(EditText) findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mTextWatchCode);
        radioGroup1=(RadioGroup)findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);
    }
    /**
     * Only afterTextChanged acts. Each edit, including text set in code, switches to the Result
     * tab and filters again.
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
            // If btnResult was not already checked, this fires onCheckedChanged, which filters
            // too, so that edit runs searchProduct twice.
            btnResult.setChecked(true);
            searchProduct();
        }
    };

    /***
     * 初始化数据,如果已有缓存的产品数据,则不请求服务器了
     */
    private void initData() {
        // With an empty cache, the list stays empty here until the async callback fills it.
        mOrderProductEntityLists.clear();
        List<OrderProductEntity> cacheData = mLoadingUnloadingVehicleManager.getCacheData(this);
        if (cacheData.isEmpty()) {
            // The extra defaults to false, so a caller that omits it gets vehicle stock.
            if (getIntent().getBooleanExtra(LOADING_OR_UNLOAD, false)) {
                executeWarehouseProduct();
            } else {
                executeVehicleStockProduct();
            }
        } else {
            mOrderProductEntityLists.addAll(cacheData);
        }
        //筛选出已经选中的产品
        fecthSelectedProduct();
        //从库拿出所有品牌,通过选择用户缓存,仅罗列指定品牌的内容
        mProductBrandFirstList = new ConfigTreeNodeEntity.Dao(this).getAllBrandNodeList();
        // If this returns null, no brand is selected and the "All" entry built in
        // initShowProductBrand has no children.
        List<String> list = VSfaConfig.getSelectUsingFirstProductBrandList(null);
        if(list != null)
        {
            for (ConfigTreeNodeEntity entity : mProductBrandFirstList)
            {
                // Brands are matched on node key only. For example, a saved list ["A"] keeps just
                // the brand whose getNodeKey() is "A".
                if(list.contains(entity.getNodeKey()))
                {
                    mSelectedFirstBrandList.add(entity);
                }
            }
    }
        initShowProductBrand();
    }
    /**
     * Rebuilds the brand list: a made-up "All" node at index 0 whose children are the selected
     * first-level brands, then the child nodes of each of those brands. For example, with brand A
     * (children a1, a2) and brand B (no children) selected, the list is [All, a1, a2] and All
     * holds [A, B].
     */
    private void initShowProductBrand()
    {
        mProductBrandList.clear();
        ConfigTreeNodeEntity allBrandEntity = new ConfigTreeNodeEntity();
        allBrandEntity.setNodeName(getString(R.string.label_All));
        List<ConfigTreeNodeEntity> allBranchChildList = allBrandEntity.getChilds();
        // A freshly built entity may have no child list, so one is created before the brands are
        // added.
        if (allBranchChildList == null) {
            allBranchChildList = new ArrayList<ConfigTreeNodeEntity>();
        }
        for (ConfigTreeNodeEntity entity : mSelectedFirstBrandList)
        {
            allBranchChildList.add(entity);
            List<ConfigTreeNodeEntity> li = entity.getChilds();
            if (li != null) {
                mProductBrandList.addAll(li);
            }
        }
        allBrandEntity.setChilds(allBranchChildList);
        // Inserted at position 0 so the click below always targets "All".
        mProductBrandList.add(0, allBrandEntity);
        mBrandOrSeriseAdapter.refresh();

        // performItemClick needs a row view, so one is built from the adapter. The click goes
        // through onItemClick, which stores the "All" node's keys as the brand filter and runs
        // searchProduct.
        View personView = mBrandOrSeriseAdapter.getView(0, null, null);
        lvBrandsOrSeries.performItemClick(personView, 0, mBrandOrSeriseAdapter.getItemId(0));


    }
    /**
     * 筛选出已经选中的产品
     */
    private void fecthSelectedProduct() {

        // Also called from both download callbacks after the list is filled.
        if (getIntent() == null) return;
        ArrayList<OrderProductEntity> data = getIntent().getParcelableArrayListExtra("ProductData");
        if (data == null || data.isEmpty()) return;

        // Entries are keyed by product ID joined directly with stock status, e.g. "P1" with status
        // "1" gives "P11". If two entries share a key, the later one wins and only that one is
        // removed.
        Map<String, OrderProductEntity> selectedproductmap = new HashMap<String, OrderProductEntity>();

        for (OrderProductEntity orderProductEntity : mOrderProductEntityLists) {
            selectedproductmap.put((orderProductEntity.getProductID()+orderProductEntity.getStockSatus()), orderProductEntity);
        }

        for (OrderProductEntity orderProductEntity : data) {
            // A product passed in by the caller with no match here calls remove(null), which
            // leaves the list unchanged. This works on what the list holds now. With an empty
            // cache, the list is still empty here and the download callback runs this again.
            mOrderProductEntityLists.remove(selectedproductmap.get(orderProductEntity.getProductID()+orderProductEntity.getStockSatus()));
        }
        // Refreshes even when nothing was removed.
        mOrderProductAdapter.refresh();

    }

    /**获取车辆ID**/
    protected String getVehicleID() {
        // May be null when the extra is missing; executeVehicleStockProduct checks it before use.
        return getIntent().getStringExtra(VEHICLEID);
    }

    /**获取仓库ID**/
    private String getWarehouseID() {
        return getIntent().getStringExtra(WAREHOUSEID);
    }

    /**
     * 请求网络上的产品信息
     */
    public void executeWarehouseProduct() {
        // With no warehouse ID, only a toast is shown. No request is sent, no progress dialog
        // opens, and the list stays empty.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getWarehouseID())) {
            ToastEx.show(R.string.label_LackRequestParametersMsg);
            return;
        }
        RequestLoadBill request = new RequestLoadBill();

        // The request carries the logged-in user's domain, account and person IDs.
        request.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        request.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        request.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();

        JsonObject jsonObjectParam = new JsonObject();
        jsonObjectParam.addProperty(WAREHOUSEID, getWarehouseID());
        request.Parameters = jsonObjectParam;

        new AsyncGetInterface<AsyncResponseWareHouseEntity>(this, WareHouseProductUrlAction, request, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseWareHouseEntity>() {

            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseWareHouseEntity response) {
                // Every outcome starts by closing the progress dialog opened after execute()
                // below.
                mLoadingUnloadingVehicleManager.hideProgressDialog();
                if (response == null) {
                    // A null response counts as a network failure; type 1 makes the retry button
                    // call this method again.
                    showNetErrorDialog(1);
                    return;
                }
                // A ResultCode of 100 or more is treated as a server-side failure, and the
                // server's message is shown.
                if (response.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(response.Message);
                    return;
                }
                try {
                    if (TextUtils.isEmpty(response.Data.Stocks)) {
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetProductData);
                        return;
                    }
                    JSONArray reponseArray = new JSONArray(response.Data.Stocks);

                    // An empty array leaves the list as it was, and the isEmpty check below then
                    // decides whether to toast.
                    if (reponseArray.length() > 0) {
                        mOrderProductEntityLists.clear();
                    }
                    mOrderProductEntityLists.addAll(mLoadingUnloadingVehicleManager.parseStockJson(reponseArray));

                    if (mOrderProductEntityLists.isEmpty()) {
                        ToastEx.makeTextAndShowShort(R.string.label_NotGetProductData);
                    } else {
                        // Unit conversion and refresh come before fecthSelectedProduct, so removal
                        // works on the finished list. The raw JSON string is cached only when the
                        // list is non-empty, and the next open reads it through getCacheData.
                        mLoadingUnloadingVehicleManager.conventProductUnit(ApplyLoadingBillSelectProductActivity.this, mOrderProductEntityLists);
                        mOrderProductAdapter.refresh();
                        fecthSelectedProduct();
                        mLoadingUnloadingVehicleManager.setCacheData(ApplyLoadingBillSelectProductActivity.this, response.Data.Stocks);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and reported with a toast; the list keeps what it
                    // already had.
                    LogEx.e("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseWareHouseEntity.class).execute();
        // Shown after the request is started; each callback branch closes it first.
        mLoadingUnloadingVehicleManager.showProgressDialog(this, getString(R.string.label_text_IsGettingInfo));
    }

    /**请求网络上车辆库存的产品信息**/
    private void executeVehicleStockProduct() {

        if (TextUtils.isEmptyOrOnlyWhiteSpace(getVehicleID())) {
            ToastEx.show(R.string.label_LackRequestParametersMsg);
            return;
        }
        JsonObject jsonObjectParam = new JsonObject();
        jsonObjectParam.addProperty(VEHICLEID, getVehicleID());

        RequestLoadBill requstVehicleStock = new RequestLoadBill();
        requstVehicleStock.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requstVehicleStock.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requstVehicleStock.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        requstVehicleStock.Parameters = jsonObjectParam;


        new AsyncGetInterface<AsyncResponseVehicleStock>(this, VEHICLE_STOCK_PRODUCT, requstVehicleStock, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock response) {
                mLoadingUnloadingVehicleManager.hideProgressDialog();
                if (response == null) {
                    showNetErrorDialog(2);
                    return;
                }
                if (response.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(response.Message);
                    return;
                }
                try {
                    if (TextUtils.isEmpty(response.Data.VehicleStocks)) {
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetProductData);
                        return;
                    }
                    JSONArray array = new JSONArray(response.Data.VehicleStocks);
                    if (array.length() > 0) {
                        mOrderProductEntityLists.clear();
                    }
                    mOrderProductEntityLists.addAll(mLoadingUnloadingVehicleManager.parseStockJson(array));

                    if (mOrderProductEntityLists.isEmpty()) {
                        ToastEx.makeTextAndShowShort(R.string.label_NotGetProductData);
                    } else {
                        mLoadingUnloadingVehicleManager.conventProductUnit(ApplyLoadingBillSelectProductActivity.this, mOrderProductEntityLists);
                        mOrderProductAdapter.refresh();
                        fecthSelectedProduct();
                        mLoadingUnloadingVehicleManager.setCacheData(ApplyLoadingBillSelectProductActivity.this, response.Data.VehicleStocks);
                    }
                } catch (JSONException e) {
                    LogEx.e("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseVehicleStock.class).execute();
        mLoadingUnloadingVehicleManager.showProgressDialog(this, getString(R.string.label_text_IsGettingInfo));
    }


    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any button action.
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btn_scan_code:
                // The scanned text comes back through onActivityResult.
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);/**二维码**/
                break;
            case R.id.btnSelectBrand://产品品牌选择
                // Lists every first-level brand, pre-ticks the current selection, and compares
                // entries by node key.
                MessageUtils.showMultiChoiceListDialog(this, getString(R.string.text_label_choosePinpai), mProductBrandFirstList, mSelectedFirstBrandList, new MessageUtils.OnItemEqualsListener<ConfigTreeNodeEntity>() {
                    @Override
                    public boolean equals(@NonNull ConfigTreeNodeEntity item1, @NonNull ConfigTreeNodeEntity item2) {
                        return item1.getNodeKey().equals(item2.getNodeKey());
                    }
                }, new MessageUtils.OnMultiItemsSelectedListener<ConfigTreeNodeEntity>() {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<ConfigTreeNodeEntity> list) {
                        // The dialog result replaces the whole selection, and a null result clears
                        // it. The keys are saved through VSfaConfig so initData restores them next
                        // time, then the brand list is rebuilt.
                        mSelectedFirstBrandList.clear();
                        List<String> selectedstr = new ArrayList<String>();
                        if(list != null) {
                            mSelectedFirstBrandList.addAll(list);
                        }
                        for(ConfigTreeNodeEntity node : mSelectedFirstBrandList)
                        {
                            selectedstr.add(node.getNodeKey());
                        }
                        VSfaConfig.setSelectUsingFirstProductBrandList(selectedstr);
                        initShowProductBrand();
                    }
                });
                break;
            case R.id.btnLeft:  //返回
                onBackPressed();
                break;
            // Collects the values of the adapter's selected map; their order follows the map's key
            // iteration.
            case R.id.btnSave:
                ArrayList<OrderProductEntity> arrayList = new ArrayList<OrderProductEntity>();
                mOrderProductAdapter.getSelectOrderProductEntityMap();

                Iterator iterator = mOrderProductAdapter.getSelectOrderProductEntityMap().keySet().iterator();
                while (iterator.hasNext()) {
                    String productID = (String) iterator.next();
                    arrayList.add(mOrderProductAdapter.getSelectOrderProductEntityMap().get(productID));
                }
                Intent data = new Intent();
                data.putParcelableArrayListExtra("ProductData", arrayList);
                // The cancel button in showNetErrorDialog also returns code 2, but without an
                // Intent, so "ProductData" is absent on that path.
                ApplyLoadingBillSelectProductActivity.this.setResult(2, data);
                finish();
                break;
            default://此处无需实现
                break;
        }
    }

    /**
     * Each tab resets the filters it does not use and then filters again. Product shows the brand
     * list; Result keeps only the keyword; Gift sets type "02".
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        switch (checkedId)
        {
            case R.id.btnProduct:
                lvBrandsOrSeries.setVisibility(View.VISIBLE);
                // The rebuild auto-clicks "All" and filters while the old type tag is still set.
                // The searchProduct call at the end of this case filters again with the cleared
                // tag and keyword.
                initShowProductBrand();
                radioGroup1.setTag(null);
                // The watcher is removed while the text is cleared, because setText(null) would
                // otherwise trigger afterTextChanged and jump to the Result tab.
                edtKeyWord.removeTextChangedListener(mTextWatchCode);
                edtKeyWord.setText(null);
                edtKeyWord.addTextChangedListener(mTextWatchCode);
                btnSelectBrand.setVisibility(View.VISIBLE);
                searchProduct();
                break;
            case R.id.btnResult:
                lvBrandsOrSeries.setVisibility(View.GONE);
                // Clearing the brand tag makes the Result tab search all brands.
                lvBrandsOrSeries.setTag(null);
                radioGroup1.setTag(null);
                btnSelectBrand.setVisibility(View.GONE);
                searchProduct();
                break;
            case R.id.btnGift:
                lvBrandsOrSeries.setVisibility(View.GONE);
                lvBrandsOrSeries.setTag(null);
                // The type string passed to the adapter's filter for the Gift tab.
                radioGroup1.setTag("02");
                edtKeyWord.removeTextChangedListener(mTextWatchCode);
                edtKeyWord.setText(null);
                edtKeyWord.addTextChangedListener(mTextWatchCode);
                btnSelectBrand.setVisibility(View.GONE);
                searchProduct();
                break;

        }
    }

    /**
     * Back asks for confirmation first. Yes finishes without setResult, so the caller gets the
     * default cancelled result; No does nothing.
     */
    @Override
    public void onBackPressed()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.label_info_ExitWarningMsg)
                .setNegativeButton(R.string.answer_no,null)
                .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ApplyLoadingBillSelectProductActivity.this.finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled scan or another request code leaves the keyword unchanged.
        if (requestCode != INTENT_BAR_CODE_NUM || resultCode != RESULT_OK) {
            return;
        }
        // Setting the text triggers the watcher, which switches to the Result tab and filters by
        // the scanned code.
        edtKeyWord.setText(QrScanHelper.onResult(requestCode, resultCode, intent));
        // Moves the caret to the end of the scanned text.
        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        // A brand or series click highlights that row and stores the keys from
        // ITreeNode.NodeUtil.getAllNodeKey for the node as the brand filter, then filters.
        if (parent == lvBrandsOrSeries) {
            //选择品牌或者系列,显示相应的产品信息
            mBrandOrSeriseAdapter.setSelected(position);

            ConfigTreeNodeEntity item = mBrandOrSeriseAdapter.getItem(position);
            lvBrandsOrSeries.setTag(ITreeNode.NodeUtil.getAllNodeKey(item));

            mBrandOrSeriseAdapter.refresh();

            mOrderProductAdapter.refresh();

            //根据选中品牌或者系列查询
            searchProduct();
        } else if (parent == lvProducts) {
            //全部点击事件处理
            if (mOrderProductAdapter.getItem(position).isSelected()) {
                mOrderProductAdapter.getItem(position).setSelected(false);

            } else {
                mOrderProductAdapter.getItem(position).setSelected(true);

            }
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * 搜索产品
     */
    private void searchProduct() {

        // All three filters are read from view state each time; valueOfNoNull turns each value,
        // including null tags, into a String.
        Object objConditon = lvBrandsOrSeries.getTag();
        String condition = TextUtils.valueOfNoNull(objConditon);

        String filter = TextUtils.valueOfNoNull(edtKeyWord.getText());

        String type = TextUtils.valueOfNoNull(radioGroup1.getTag());

        mOrderProductAdapter.filter(condition, filter, type);

    }

    /**
     * 显示网络错误提示
     */
    private void showNetErrorDialog(final int type) {
        if (netErrorDialog == null) {

            netErrorDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            switch (type) {
                                case 1:
                                    executeWarehouseProduct();
                                    break;
                                case 2:
                                    executeVehicleStockProduct();
                                    break;
                            }
                        }
                    }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            setResult(2);
                            finish();
                        }
                    }).create();
        }
        netErrorDialog.show();

    }

    /**
     * A concrete subclass is needed because the class object is passed to AsyncGetInterface at the
     * end of the request call.
     */
    private static class AsyncResponseWareHouseEntity extends AsyncBaseEntity<ResonseWareHouseStock> {
    }

    private static class AsyncResponseVehicleStock extends AsyncBaseEntity<ResponseVehicleStock> {
    }

    /**
     * 获取车辆库存的类
     **/
    static class ResponseVehicleStock {
        /**
         * Holds the vehicle stock array as a JSON string, which the callback parses with org.json.
         */
        String VehicleStocks;
    }

    private static class ResonseWareHouseStock {
        /**
         * Holds the warehouse stock array as a JSON string; this same string is what gets cached.
         */
        private String Stocks;
    }
}
