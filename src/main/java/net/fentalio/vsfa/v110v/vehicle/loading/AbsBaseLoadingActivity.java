/*
 * Runs an abstract vehicle-loading screen. It reads an optional loading bill and any existing
 * detail rows from the launching intent, fetches the warehouse stock from the server, and lets the
 * user add products by scanner, typed search or the select/search screens, then submits the loaded
 * counts. onCreate runs initData, initView, the stock fetch and the total refresh in that order.
 * The stock callback fills mProductEntityList and mProductIdAndEntityMap, pairs small and big
 * packages in conventProductUnit, and refreshes the search list and total. mDetailList holds the
 * rows being loaded; adding, deleting, totaling and saving all work on it, while subclasses supply
 * the title, warehouse picking and the save request.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.zbar.lib.CaptureActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface.RequestBaseParams;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSearchProductActivity;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSelectProductActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示装车界面抽象类
 */
public abstract class AbsBaseLoadingActivity extends VSfaBaseActivity{
    /** 接受外界传递的装车单明细 列表的key*/
    public static final String EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY = "接受外界传递的装车单明细 列表的key";
    /**
     * Server API name sent to AsyncGetInterface in getWarehouseStockOnline, with WarehouseID as
     * its only request parameter.
     */
    protected static final String sApiName_GetWarehouseStock = "VehicleCall.VSFAData.GetWarehouseStock";

    /**
     * May be null; every refresh call in this class checks for null first, except the sort menu
     * handler, which calls it directly.
     */
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapter;
    protected NLevelRecyclerTreeView mListView;

    protected SearchResultAdapter mSearchResultAdapter;
    /**
     * Backs mSearchResultAdapter; it is refilled from mManager's cached stock after each
     * successful stock fetch.
     */
    protected final List<OrderProductEntity> mSearchList = new ArrayList<>(); // 表示查询出来的信息
    /**
     * Filled by conventProductUnit with the products to show after small/big pairing; a big
     * package whose small product is also in stock is not added on its own here.
     */
    protected final List<ProductEntity> mAllConventProduct = new ArrayList<>(); //表示所有的数据
    /**
     * Raw stock rows parsed from the server JSON, before small and big packages are paired.
     */
    protected final List<ProductEntity> mProductEntityList = new ArrayList<>(); // 表示转换单位前的数据
    /**
     * One row per product and stock status the user is loading, with an optional nested big-pack
     * row; new rows are inserted at index 0.
     */
    protected final List<VehicleProductDetailEntity> mDetailList = new ArrayList<>(); // 表示装车明细数据
    /**
     * The key is TID and StockSatus joined with no separator, e.g. TID "P7" with status "1" gives
     * "P71"; refreshTotalAmount uses this key to find prices.
     */
    protected final Map<String, ProductEntity> mProductIdAndEntityMap = new HashMap<>(); // ProductID+StockSatus, Entity
    /**
     * Holds the stock JSON cache: cleared in initData and onDestroy, set in the stock callback and
     * read back into mSearchList.
     */
    protected final LoadingUnloadingVehicleManager mManager = new LoadingUnloadingVehicleManager();    //表示车辆装卸货管理类
    /**
     * Sent with the stock request and passed to the select/search screens; it is only taken from
     * the loading bill when one is present.
     */
    protected String mWarehouseID = null;  //表示仓库ID
    /**
     * Kept so the receiver is registered once and can be unregistered in onDestroy.
     */
    protected BroadcastReceiver mBroadcastReceiverFactloadCountChanged = null;

    /**
     * Turns picked or scanned products into detail rows with a load count of "0", skipping any
     * whose ProductID+StockSatus already exists in mDetailList. Each row is added as soon as it is
     * built, so a duplicate later in the same list is skipped too. Because rows go to index 0,
     * adding [A, B] leaves B ahead of A.
     */
    protected void addProductList(List<OrderProductEntity> list){
        for (OrderProductEntity entity : list) {
            VehicleProductDetailEntity detailEntity = new VehicleProductDetailEntity();
            detailEntity.setResource(false);  //设置资源
            detailEntity.setProductID(entity.getProductID());  //设置产品Id
            detailEntity.setProductName(entity.getProductName());  //设置产品名称
            detailEntity.setStockSatus(entity.getStockSatus());   //设置库存状态
            detailEntity.setProductStockCount(NumberUtils.getInt(entity.getProductCount()));  //设置库存
            detailEntity.setSKU(entity.getProductID());  //设置SKU
            detailEntity.setSpec(entity.getSpec());  //设置规格
            detailEntity.setFactLoadCount("0");   //设置初始装车数量
            detailEntity.setProductUnit(entity.getProductUnit());  //设置单位

            //设置大包装
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getBigProductID())){
                // The big-pack row is nested inside the small row, not added to mDetailList
                // itself; save and total code reach it through getBigPackEntity.
                VehicleProductDetailEntity bigPackDetailEntity = new VehicleProductDetailEntity();

                bigPackDetailEntity.setResource(false);   //设置资源
                bigPackDetailEntity.setProductID(entity.getBigProductID());   //设置产品Id
                bigPackDetailEntity.setProductName(entity.getBigProductName());  //设置产品名称
                bigPackDetailEntity.setStockSatus(entity.getStockSatus());  //设置库存状态
                bigPackDetailEntity.setProductStockCount(NumberUtils.getInt(entity.getBigProductCount()));  //设置库存
                // The big-pack row's SKU is the small product's ID, which ties the two rows to one
                // SKU.
                bigPackDetailEntity.setSKU(entity.getProductID());  //设置SKU
                bigPackDetailEntity.setSpec(entity.getSpec());  //设置规格
                bigPackDetailEntity.setFactLoadCount("0");  //设置初始装车数量
                bigPackDetailEntity.setProductUnit(entity.getBigProductUnit());  //设置单位

                //将大包装设置到产品实体中
                detailEntity.setBigPackEntity(bigPackDetailEntity);
            }

            // Starts true and becomes false when a row with the same ProductID+StockSatus is
            // found; only a true value adds the row.
            boolean isHasSameProduct = true;
            //判断产品是否已经添加
            for (VehicleProductDetailEntity vehicleProductDetailEntity : mDetailList) {
                // Concatenation turns null parts into the text "null", so two rows that both have
                // null IDs and statuses still compare equal here.
                if(TextUtils.valueOfNoNull(vehicleProductDetailEntity.getProductID()+vehicleProductDetailEntity.getStockSatus())
                        .equals(detailEntity.getProductID()+detailEntity.getStockSatus())){
                    isHasSameProduct = false;
                }
            }
            //如果没有配置该产品则设置这个产品
            if(isHasSameProduct){
                mDetailList.add(0,detailEntity);
            }
        }
    }
    /**
     * Pairs small and big packages using the local conversion tables. Example: stock holds small S
     * (TID equals SKU) and big B, and one conversion links S to B. For S, the small-ID table
     * matches, so S is added and given B as its big pack when B+status is in the map. For B, only
     * the big-ID table matches; S+status is already in the map, so B is not added separately. If S
     * were not in stock, S would be loaded from local product data, given B as its big pack, and
     * added instead.
     */
    protected void conventProductUnit(){
        // Small products built from local data are collected here and put into the map only after
        // the loop.
        ArrayList<ProductEntity> tempConventedProductList = new ArrayList<>();  //表示转换单位后临时的产品信息
        //首先获取大小包装转换信息
        Map<String, RS06_ProductConvertEntity> allProductConvertsWithSmallPid = new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithSmallPid();
        Map<String, RS06_ProductConvertEntity> allProductConvertsWithBigPid = new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithBigPid();

        for (ProductEntity item : mProductEntityList) {
            // Non-null means this product is the small side of some conversion.
            RS06_ProductConvertEntity smallPidConvertEntity = allProductConvertsWithSmallPid.get(item.getTID());
            if(smallPidConvertEntity == null){ //如果自己不是别人的小产品
                if(item.getTID().equals(item.getSKU())){ //如果TID和SKU相同,表示自己是SKU
                    mAllConventProduct.add(item);
                    continue;
                }
                //否则查找以自己为大包装的转换信息
                RS06_ProductConvertEntity bigPidConvertEntity = allProductConvertsWithBigPid.get(item.getTID());
                if(bigPidConvertEntity == null){ //没有转换信息则直接加入集合
                    mAllConventProduct.add(item);
                }else{
                    //判断对应的小产品是否已经加入集合,如果没有则加入集合
                    ProductEntity productEntity = mProductIdAndEntityMap.get(bigPidConvertEntity.getSamllPackProductID()+item.getStockSatus());
                    if(productEntity == null){
                        //获取产品详细信息
                        ProductEntity entity = new ProductEntity.ProductEntityDao(this).getProductDetail(bigPidConvertEntity.getSamllPackProductID());
                        // With no local small-product record, the big package is shown on its own
                        // so it stays loadable.
                        if(entity == null){
                            LogEx.w("装车尝试获取虚假的小产品数据失败则直接只显示大包装产品（一般是因为小产品没有分配给此客户）","小产品ID为：",bigPidConvertEntity.getSamllPackProductID());
                            mAllConventProduct.add(item);
                            continue;
                        }else{
                            //设置大包装商品
                            entity.setBigPackProductEntity(item);
                            //设置单位转换信息
                            entity.setProductConvertEntity(bigPidConvertEntity);
                            //设置库存状态
                            entity.setStockSatus(item.getStockSatus());
                            //初始化数量为0
                            entity.setCount("0");
                            tempConventedProductList.add(entity);
                            mAllConventProduct.add(entity);
                        }

                    }
                }
            }else{
                if(!  item.getTID().equals(item.getSKU())){
                    //自己不是SKU却又是别人的小产品,关系异常
                    LogEx.e(getClass().getSimpleName(),"大小包装关系异常! 自己不是SKU,但是却又是别人的小产品!",item,smallPidConvertEntity);
                }
                // Every small-side product is shown, whether or not its big package is in stock.
                mAllConventProduct.add(item);
                //查找对应的大包装产品
                ProductEntity bigPidProductEntity = mProductIdAndEntityMap.get(smallPidConvertEntity.getBigPackProductID()+item.getStockSatus());
                // The big package is not in stock under this status, so no pairing is set.
                if(bigPidProductEntity == null){
                    continue;
                }
                item.setProductConvertEntity(smallPidConvertEntity);
                item.setBigPackProductEntity(bigPidProductEntity);
            }
        }

        //把临时的转换过单位的产品信息以TID+StockSatus为key填充到主集合中
        for (ProductEntity entity : tempConventedProductList) {
            // Makes prices and details of the created small products findable by the same
            // TID+StockSatus key as parsed stock.
            mProductIdAndEntityMap.put(entity.getTID()+entity.getStockSatus(),entity);
        }
    }

    /**
     * 获取外界传递的装车单
     */
    @Nullable
    protected VehicleLoadingBillEntity getVehicleLoadingBillEntity(){
        // Reads the loading bill JSON from a fixed extra key; callers must handle a null result,
        // as the annotation says.
        Intent intent = getIntent();
        String jsonStr = intent.getStringExtra("接受外界传递的装车单key");
        return JsonUtils.fromJson(jsonStr, VehicleLoadingBillEntity.class);
    }

    /**
     * 联网获取仓库的库存数据
     */
    protected void getWarehouseStockOnline(){
        // The bill is read again on every call, including retries, so mWarehouseID follows the
        // bill whenever one is passed.
        VehicleLoadingBillEntity entity = getVehicleLoadingBillEntity();
        if (entity!=null){
            mWarehouseID = entity.getWarehouseID();
        }
        // The callback handles four outcomes: no response (retry-or-close dialog), ResultCode of
        // 100 or more (server message), empty Stocks text (toast), or parsing followed by
        // refreshes of the lists and total.
        new AsyncGetInterface<>(this,
            sApiName_GetWarehouseStock,new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseWareHouseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseWareHouseEntity responseEntity) {
                //如果访问网络失败,则提示重试或退出
                if (responseEntity == null) {
                    // Not cancelable, so the user must choose retry or close.
                    AlertDialog mAlertDialog = new AlertDialog.Builder(mContext)
                            .setCancelable(false)
                            .setMessage(R.string.label_Net_error_info_message)
                            .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //重新获取
                                    getWarehouseStockOnline();
                                }
                            })
                            .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //关闭当前界面
                                    setResult(2);
                                    finish();
                                }
                            })
                            .create();
                    mAlertDialog.show();
                    return;
                } else if (responseEntity.ResultCode >= 100) {
                    //如果结果大于100，表示异常,则直接提示异常信息
                    ToastEx.makeTextAndShowLong(responseEntity.Message);
                    return;
                }
                // The try covers JSON parsing; a malformed Stocks string shows a JSON error toast
                // and leaves the lists as they were.
                try {
                    if(TextUtils.isEmpty(responseEntity.Data.Stocks)){
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                        return;
                    }
                    JSONArray stockArrays = new JSONArray(responseEntity.Data.Stocks);
                    // The raw Stocks text is cached in the manager; mSearchList is later rebuilt
                    // from this cache, not from the parsed entities.
                    mManager.setCacheData(mContext, responseEntity.Data.Stocks);

                    //只有获取到数据之后才清空
                    if( stockArrays.length()>0){
                        // An empty array keeps earlier stock rows; the map is never cleared here,
                        // so keys stay until they are overwritten.
                        mProductEntityList.clear();
                    }

                    parseStockJson(stockArrays);
                    //如果没有获取任何产品则提示空库存
                    if (mProductEntityList.isEmpty()) {
                        ToastEx.makeTextAndShowShort(R.string.label_StockCountEmpty);
                    }
                    // Must run after parseStockJson, because pairing reads mProductEntityList and
                    // the map that parsing fills.
                    conventProductUnit();
                    mSearchList.clear();
                    mSearchList.addAll(mManager.getCacheData(mContext));
                    // The search adapter gets the fresh list before refresh, so searches run
                    // against current stock.
                    mSearchResultAdapter.setOriginalItems(mSearchList);
                    mSearchResultAdapter.refresh();

                    //然后更新列表
                    if(mAdapter!=null){
                        mAdapter.refresh();
                    }
                    // The map now holds prices, so the total is recomputed with them.
                    refreshTotalAmount();
                } catch (JSONException e) {
                    LogEx.e("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }

            // Copies each stock object's non-null fields into ContentValues as strings, skipping
            // empty keys and renaming ProductID to TID so the entity's TID matches local product
            // IDs. Each entity is then added to both mProductEntityList and the map.
            protected void parseStockJson(JSONArray stockArrays) throws JSONException {
                for (int i = 0; i < stockArrays.length(); i++) {
                    JSONObject stockObject = stockArrays.getJSONObject(i);
                    ProductEntity entity = new ProductEntity();

                    ContentValues contentValue = new ContentValues();
                    Iterator<String> keys = stockObject.keys();
                    while (keys.hasNext()) {
                        String key = TextUtils.valueOfNoNull(keys.next());
                        if (TextUtils.isEmpty(key)) {
                            continue;
                        }
                        // JSON nulls are skipped rather than stored as text.
                        if (stockObject.isNull(key)) {
                            continue;
                        }
                        String value = TextUtils.valueOfNoNull(stockObject.get(key));
                        //如果是ProductID,则转换成TID
                        if ("ProductID".equals(key)) {
                            contentValue.put("TID", value);
                            continue;
                        }
                        contentValue.put(key, value);
                    }
                    // All values are passed as strings; the entity converts them through
                    // setValues.
                    entity.setValues(contentValue, true);
                    mProductEntityList.add(entity);
                    mProductIdAndEntityMap.put(entity.getTID()+entity.getStockSatus(),entity);
                }
            }
        },AsyncResponseWareHouseEntity.class)
                .addRequestParams("WarehouseID",mWarehouseID)
                .execute();
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        // Clears cached stock and raw products first, so earlier cached data is not reused;
        // mDetailList is not cleared, and the intent's rows are appended to it.
        mManager.clear(this);
        mProductEntityList.clear();
        List<VehicleProductDetailEntity> currentObjectProductCount = initData_getCurrentObjectProductCount();
        if(currentObjectProductCount!=null && currentObjectProductCount.size()>0){
            mDetailList.addAll(currentObjectProductCount);
        }
    }
    @Nullable
    protected List<VehicleProductDetailEntity> initData_getCurrentObjectProductCount(){
        // Reads the detail rows passed in as JSON under EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY; a null
        // or empty result leaves mDetailList unchanged in initData.
        Intent intent = getIntent();
        String jsonStr = intent.getStringExtra(EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY);
        return JsonUtils.fromJson(jsonStr, new TypeToken<ArrayList<VehicleProductDetailEntity>>() {}.getType());
    }

    /**
     * 初始化界面
     */
    protected void initView() {
        setContentView(R.layout.vehicle_loading);
        initView_TitleBar();
        initView_WareHouseBar();
        initView_SearchBar();
        initView_SortBar();
        initView_ListView();
        initView_TongJiBar();
    }

    /**
     * The empty view is shown when the tree has no rows.
     */
    protected void initView_ListView(){
        mListView = findViewById(R.id.exList);
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView currentTreeView,
                                           NLevelRecyclerTreeView.NLevelTreeNode treeNodeIAdapter) {

                //无论如何,用户都应该可以操作所有的节点列表，所以一直返回true
                return  true;
            }
        });
    }

    /**
     * 初始化搜索
     */
    protected void initView_SearchBar() {
        //表示开启线程服务
        ScanHelper.startScanService(this);
        //表示打开监听
        ScanHelper.enableScan(this, new ScanHelper.OnBarCodeScannedWeakListener<AbsBaseLoadingActivity>(this) {
            @Override
            public void onBarCodeScanned(@NonNull AbsBaseLoadingActivity target, @NonNull String code) {
                target.onBarCodeScanned(code);
            }
        });

        // Opens the search screen in scan mode with request code 2, passing the current rows and
        // warehouse; onActivityResult handles its reply.
        findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ApplyLoadingBillSearchProductActivity.class);
                intent.putExtra("LOADINGORUNLOAD",true);
                intent.putExtra("WarehouseID",mWarehouseID);
                intent.putExtra("isScan",true);
                // Uses putExtra with an ArrayList, while the add button uses
                // putParcelableArrayListExtra for the same key.
                intent.putExtra("ProductData",toSelectProduct());
                startActivityForResult(intent, 2);
            }
        });

        //文字改变监听
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChangedEx(Editable editable) {
                // Typed text goes through the same path as scanned codes; clearing the text leads
                // to resetInputArea there.
                onBarCodeScanned(editable.toString());
            }
        });

        ListView lvSearchResult = (ListViewEx) findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        mSearchResultAdapter = new SearchResultAdapter(this, mSearchList);
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                //操作完毕后之后应该重置输入区域
                resetInputArea();

                if(mSearchResultAdapter.getItem(position)!=null){

                    addProductList(Collections.singletonList(mSearchResultAdapter.getItem(position)));

                    if(mAdapter!=null){
                        mAdapter.refresh();
                    }
                }

            }
        });

        // Opens the select screen in non-scan mode with the rows already chosen, using request
        // code 2 like the scan button.
        findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        Intent intent = new Intent(mContext, ApplyLoadingBillSelectProductActivity.class);
                        intent.putExtra("isScan",false);
                        intent.putParcelableArrayListExtra("ProductData",toSelectProduct());
                        intent.putExtra("WarehouseID",mWarehouseID);
                        intent.putExtra("LOADINGORUNLOAD",true);
                        startActivityForResult(intent,2);
            }
        });
    }

    /**
     * 初始化排序条
     */
    private void initView_SortBar() {
        // The default label matches the first menu entry, add-order sorting.
        getTextView(R.id.btnSort).setText("添加顺序排序");
        getView(R.id.btnSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow icon switches to its open state while the popup shows and back to
                // closed on dismiss or after a choice.
                Drawable nav_up = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_in);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null,null,nav_up,null);

                List<TreeNodeEntity> treeNodeEntities = new ArrayList<>();
                TreeNodeEntity e2 = new TreeNodeEntity();
                e2.setNodeKey("02");
                e2.setNodeName("名称排序");
                treeNodeEntities.add(e2);

                TreeNodeEntity e1 = new TreeNodeEntity();
                e1.setNodeKey("01");
                e1.setNodeName("添加顺序排序");
                // Inserted at index 0, so the menu lists key "01" before "02".
                treeNodeEntities.add(0,e1);

                TreePopupWindow<TreeNodeEntity> treePopupWindow = new TreePopupWindow<>(mActivity, treeNodeEntities);
                treePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Drawable nav_up = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null,null,nav_up,null);
                    }
                });
                treePopupWindow.setOnTreeNodeClickListener(new TreePopupWindow.OnTreeNodeClickListener<TreeNodeEntity>() {
                    @Override
                    public void onTreeNodeClick(TreeNodeEntity entity) {
                        // valueOfNoNull keeps a null key out of the string switch; unmatched keys
                        // change nothing but the icon.
                        switch (TextUtils.valueOfNoNull(entity.getNodeKey())) {
                            case "01":
                                mAdapter.sortByTimestamp();
                                getTextView(R.id.btnSort).setText("添加顺序排序");
                                break;
                            case "02":
                                mAdapter.sortByName();
                                getTextView(R.id.btnSort).setText("名称排序");
                        }
                        Drawable nav_up = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null,null,nav_up,null);
                    }
                });
                treePopupWindow.showAsDropDown(getTextView(R.id.btnSort));
            }
        });
    }

    /**
     * 初始化标题条
     */
    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) (findViewById(R.id.txvTitle))).setText(initView_TitleBar_getTitle());
        TextView rightBtn = (TextView) findViewById(R.id.btnRight);
        rightBtn.setText(R.string.label_done);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs the network, so the check runs before the confirmation dialog.
                if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
                    ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
                    return;
                }
                //点击确定后，弹框询问是否需要保存，如果需要则调用save方法
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_save,
                    R.string.answer_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, R.string.answer_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the yes answer calls save, which sends the request and closes
                            // the screen on success.
                            save();
                        }
                    });
            }
        });
    }

    /**
     * 表示初始化标题条的标题
     */
    protected abstract CharSequence initView_TitleBar_getTitle();

    /**
     * 表示统计数据
     */
    protected void initView_TongJiBar(){
        // The totals bar is shown only when the lessee setting for showing use types is on;
        // refreshTotalAmount returns early if the amount view is missing.
        getView(R.id.layout_tongji).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType()?View.VISIBLE:View.GONE);
        // The null check keeps a second initView from registering another receiver.
        if(mBroadcastReceiverFactloadCountChanged==null) {
            LocalBroadcastUtils.registerReceiver(mBroadcastReceiverFactloadCountChanged = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any local broadcast with this action recomputes the total from mDetailList.
                    refreshTotalAmount();
                }
            }, new IntentFilter("ACTION_FACTLOAD_COUNT_CHANGED"));
        }
    }

    /**
     * 表示初始化仓库选择条
     */
    protected void initView_WareHouseBar() {
        View llPickWareHouse = getView(R.id.llPickWareHouse);
        llPickWareHouse.setVisibility(View.VISIBLE);
        llPickWareHouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing warehouse asks for confirmation first; only yes calls the subclass's
                // pickWareHouse.
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_warn_msg,
                        R.string.answer_no, null,R.string.answer_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pickWareHouse();
                            }
                        });
            }
        });

        // The bill is parsed again for the name; without a bill the field keeps its layout text.
        if(getVehicleLoadingBillEntity()!=null){
            getTextView(R.id.edtPickWareHouse).setText(TextUtils.valueOfNoNull(getVehicleLoadingBillEntity().getWarehouseName()));
        }
    }

    protected abstract void pickWareHouse();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 comes from the scan and add buttons; result 2 means products were returned in
        // ProductData.
        switch (requestCode) {
            case 2:  {
                switch (resultCode){
                    case 2:
                        //添加成功 刷新二级列表
                        ArrayList<OrderProductEntity> productData = data.getParcelableArrayListExtra("ProductData");
                        if(productData!=null){
                            // Duplicate products are skipped inside addProductList, so returning
                            // rows that are already present is harmless.
                            addProductList(productData);
                            if(mAdapter!=null)mAdapter.refresh();
                        }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press while searching only closes the search panel; leaving needs the
        // search cleared and a confirmation.
        if (!getEditText(R.id.edSearch).getText().toString().equals("")
                || getView(R.id.rlSearchResult).getVisibility() != View.GONE) {
            resetInputArea();
            return;
        }
        MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel,
                R.string.answer_no, null, R.string.answer_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Blank input returns to the tree list. Otherwise the tree is hidden, the search panel is
     * shown, the text is set with the cursor at its end, and the adapter filters on the trimmed
     * code using the currently chosen rows.
     */
    protected void onBarCodeScanned(String barCode) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
            resetInputArea();
            return;
        }
        mListView.setVisibility(View.GONE);
        getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
        getEditText(R.id.edSearch).setText(barCode);
        getEditText(R.id.edSearch).setSelection(barCode.length());
        // Passes the current rows so the adapter can tell which results are already chosen.
        mSearchResultAdapter.setWareHouseProductEntityList(toSelectProduct());
        mSearchResultAdapter.filter(barCode.trim());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView must follow initData and precede the stock fetch, because the fetch callback
        // uses mSearchResultAdapter, which initView_SearchBar creates.
        super.onCreate(savedInstanceState);
        initData();
        initView();
        getWarehouseStockOnline();
        refreshTotalAmount();

    }

    @Override
    protected void onDestroy() {
        // Clears cached stock, stops scanning and unregisters the receiver before the base class
        // is destroyed.
        mManager.clear(this);
        ScanHelper.disableScan(this);
        ScanHelper.stopScanService(this);
        if(mBroadcastReceiverFactloadCountChanged!=null){
            LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiverFactloadCountChanged);
            mBroadcastReceiverFactloadCountChanged = null;
        }
        super.onDestroy();
    }

    protected void onScanClick() {
        // QrScanHelper turns the capture result into a code; a null result becomes empty text,
        // which onBarCodeScanned treats as a reset.
        startActivityForResult(new Intent(mContext, CaptureActivity.class),
                new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        String strCode = TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode,
                                data));
                        onBarCodeScanned(strCode);
                    }
                });
    }

    /**
     * Sums count times price over priced rows and their big packs, with missing counts or prices
     * taken as 0. Example: a small row loading "3" at price 2.50 adds 7.50, and its big pack
     * loading "1" at 30 adds 30, for a total of 37.50. Rows whose use type key fails
     * C042.isHadValidPrice are skipped, big pack included.
     */
    protected void refreshTotalAmount(){
        if(getTextView(R.id.txvTotalAmount) == null){  //没有统计金额的控件则不需要统计
            return;
        }
        //遍历明细中的有价商品,求出各商品【实际装车数量*价格】的总和
        BigDecimal temResult = BigDecimal.ZERO;
        for (VehicleProductDetailEntity item : mDetailList) {
            if(!C042.isHadValidPrice(item.getUseTypeKey())){
                continue;
            }
            // The price comes from the stock map by ProductID+StockSatus; a row with no stock
            // entry adds nothing.
            ProductEntity productEntity = mProductIdAndEntityMap.get(item.getProductID() + item.getStockSatus());
            if(productEntity != null){
                temResult = temResult.add(Utils.obj2BigDecimal(item.getFactLoadCount(), 0D).multiply(Utils.obj2BigDecimal(productEntity.getNewPrice(), 0D)));
            }

            VehicleProductDetailEntity bigPackEntity = item.getBigPackEntity();
            if(bigPackEntity != null){
                ProductEntity bigPackProductEntity = mProductIdAndEntityMap.get(bigPackEntity.getProductID() + bigPackEntity.getStockSatus());
                if(bigPackProductEntity != null){
                    temResult = temResult.add(Utils.obj2BigDecimal(bigPackEntity.getFactLoadCount(), 0D).multiply(Utils.obj2BigDecimal(bigPackProductEntity.getNewPrice(), 0D)));
                }
            }

        }

        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(temResult));
    }

    /**
     * Final, so this reset order stays fixed: keyboard hidden, text cleared, search panel hidden,
     * tree list shown.
     */
    protected final void resetInputArea() {
        hideSoftKeyboard();
        getEditText(R.id.edSearch).setText("");
        getEditText(R.id.edSearch).clearFocus();
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * An empty save list only shows a toast. Otherwise the subclass's API name and parameters are
     * sent with a progress message; no response shows a toast, ResultCode of 100 or more shows the
     * server message, and success returns RESULT_OK and finishes.
     */
    protected void save(){
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> needSaveList = save_getNeedSaveList();
        if(needSaveList.isEmpty()){
            ToastEx.makeTextAndShowShort("没有数据需要保存!");
            return;
        }
        //提交装车数据到服务器
        new AsyncGetInterface<AbsBaseLoadingListActivity.AsyncResponseChild>
        (this,save_getRequestApiName(),save_getRequestParams(needSaveList),new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AbsBaseLoadingListActivity.AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable AbsBaseLoadingListActivity.AsyncResponseChild responseEntitys) {
                if(responseEntitys == null){
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
                    return;
                }
                if(responseEntitys.ResultCode >= 100){
                    MessageUtils.showOkMessageBox(mContext,getString(R.string.label_Erro_Msg),responseEntitys.Message);
                    return;
                }
                ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));

                setResult(RESULT_OK);
                finish();
            }
        },AbsBaseLoadingListActivity.AsyncResponseChild.class).setDialogMessage(getString(R.string.label_IsSubmitingDataMsg)).execute();
    }

    protected abstract RequestBaseParams save_getRequestParams(List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> needSaveList);

    protected abstract String save_getRequestApiName();

    /**
     * Each big pack with a count above 0 is added before its small row, so the request keeps that
     * pair order. A small row is skipped only when its count is empty or exactly "0"; the big-pack
     * check parses its count with a default of 0.
     */
    protected List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> save_getNeedSaveList(){
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> list = new ArrayList<>();
        for (VehicleProductDetailEntity item : mDetailList) {
            VehicleProductDetailEntity bigPackEntity = item.getBigPackEntity();
            if(bigPackEntity!=null && Utils.obj2int(bigPackEntity.getFactLoadCount(),0)>0){//只提交实际装货数量大于0的大包装
                list.add(VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(bigPackEntity));
            }
            if(TextUtils.isEmpty(item.getFactLoadCount()) || "0".equals(item.getFactLoadCount())){
                continue;
            }
            list.add(VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(item));
        }
        return list;
    }

    /**
     * Stocks holds JSON array text that the stock callback parses itself.
     */
    protected static class ResonseWareHouseStock {
        String Stocks;
    }

    protected static class AsyncResponseWareHouseEntity extends AsyncBaseEntity<ResonseWareHouseStock> { }

    /**
     * Builds a fresh list from mDetailList, so the other screens and the search adapter see the
     * current choices.
     */
    protected ArrayList<OrderProductEntity> toSelectProduct() {
        ArrayList<OrderProductEntity> productEntities = new ArrayList<>();
        for (VehicleProductDetailEntity entity : mDetailList) {
            productEntities.add(OrderProductEntity.newEntity(entity));
        }
        return productEntities;
    }

    /**
     * Removes a detail row (the delete button of VehicleApplyForAdapter's rows) and refreshes the list
     * and the total.
     */
    public void deleteProduct(VehicleProductDetailEntity entity) {
        // Removal relies on the entity's equals; if nothing matches, the list stays as it is but
        // the view and total are still refreshed.
        mDetailList.remove(entity);
        if (mAdapter != null) {
            mAdapter.refresh();
        }
        refreshTotalAmount();
    }
}
