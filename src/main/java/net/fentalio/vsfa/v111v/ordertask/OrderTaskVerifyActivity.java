/*
 * Screen for building a new delivery task from selected orders, or for showing an existing task
 * read-only. The intent extra "INTENT_IS_TASK" picks the mode. In add mode it loads warehouses
 * from the local database and asks the server for free vehicles, the waiting-order count and
 * vehicle stock, then lets the user pick orders through OrderTaskSelectActivity or by scanning.
 * Each new order selection replaces mTaskOrderList and triggers a product fetch.
 * convertProductStockCount merges the fetched products with the stock map and the pack-conversion
 * maps. Both lists feed adapters in a two-page ViewPager, and submitDeliveryTask sends the order
 * ids, vehicle and warehouse to the server.
 */
package net.fentalio.vsfa.v111v.ordertask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;
import com.zbar.lib.CaptureActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.PrintHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskVerifyProductEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v007v.print.DeliveryTaskDetailPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v111v.ordertask.adapter.OrderTaskOrderAdapter;
import net.fentalio.vsfa.v111v.ordertask.adapter.OrderTaskProductAdapter;
import net.fentalio.vsfa.v111v.ordertask.entity.VehicleEntity;
import net.fentalio.vsfa.v111v.ordertask.entity.VehicleProductEntity;

/**
 * Acts as click listener for the header buttons, both pickers and both tab radio buttons, and as
 * the receiver of hardware scan codes; scanning is enabled only in add mode.
 */
public class OrderTaskVerifyActivity extends VSfaBaseActivity implements View.OnClickListener, ScanHelper.OnBarCodeScannedListener {
    private static final String TAG = "OrderTaskVerifyActivity";
    /**
     * Server action names passed to AsyncGetInterface; each one has its own response wrapper class
     * at the bottom of this class.
     */
    private static final String DELIVERY_TASK_VERIFY_CREAT_URL_ACTION = "DeliveryTask.Task.NewCreateTask";
    private static final String DELIVERY_TASK_VERIFY_URL_ACTION = "DeliveryTask.Task.GetTaskDetail";
    private static final String DELIVERY_TASK_GETORDER_URL_ACTION = "DeliveryTask.Order.GetOrderDetail";
    private static final String DELIVERY_TASK__FREE_VEHICLE_URL_ACTION = "DeliveryTask.Vehicle.GetFreeVehicleList";
    private static final String GET_UNASSGIN_ORDER_COUNT = "DeliveryTask.Order.GetUnAssginOrderCount";
    private static final String VEHICLE_STOCK_PRODUCT = "VehicleCall.VSFAData.GetVehicleStock";
    /**
     * Extra keys shared with OrderTaskSelectActivity: the search text goes out under the first,
     * and the order list goes out and comes back under the second.
     */
    public static final String SELECTED_ORDER_NUMER = "selectedOrderNumber";
    public static final String SELECTED_ORDER_LIST = "selectedOrderList";
    /**
     * Both selections stay null until the user picks one, or until the list has exactly one entry
     * and it is auto-selected; submitDeliveryTask refuses to run while either is null.
     */
    private KeyValueEntity mSelectedWareHouse;
    private KeyValueEntity mSelectedVehicle;
    private ViewPager vpDeilveryTaskVerify;
    private OrderTaskOrderAdapter mOrderTaskOrderAdapter;
    private OrderTaskProductAdapter mOrderTaskProductAdapter;
    /**
     * The adapters are built over these final lists, and the code always changes them in place and
     * then calls refresh, never reassigns them.
     */
    private final List<DeliveryTaskVerifyProductEntity> mDeliveryTaskProductList = new ArrayList<>();
    private final ArrayList<DeliveryTaskOrderEntity> mTaskOrderList = new ArrayList<>();
    private final List<KeyValueEntity> mMainWareHouseList = new ArrayList<>();
    private final List<KeyValueEntity> mFreeVehicleList = new ArrayList<>();
    /**
     * Keyed by product ID concatenated with stock status, for example product "P1" with status
     * "01" gives "P101"; convertProductStockCount looks up with the same concatenation.
     */
    private final Map<String, VehicleProductEntity> mStockMaps = new HashMap<>();
    private RadioButton rbtnCommodity;
    private RadioButton rbtnOrder;
    /**
     * Pack-conversion rows from the local database, one map keyed by small-pack product ID and one
     * by big-pack product ID, loaded once in initData.
     */
    private final Map<String, RS06_ProductConvertEntity> mAallSmallProductConverts = new HashMap<>();
    private final Map<String, RS06_ProductConvertEntity> mAllBigProductConverts = new HashMap<>();
    /**
     * 等待订单数
     */
    private int mReadyOrderNums = 0;
    /**
     * 标记只查看详情
     */
    private boolean isOnlyView = true;
    /**
     * Formatted total from the last refreshOrderAndProductInfo call, reused as the printed total
     * money.
     */
    private String mTotalAmount = "";

    /**
     * Replaces the selection instead of merging, because the select screen returns the full chosen
     * list. Products are cleared first, so the summary briefly shows zero products until the
     * asynchronous product fetch refills them.
     */
    private void addOrder(List<DeliveryTaskOrderEntity> deliveryOrders) {
        //不跟原有的记录合并
        mTaskOrderList.clear();
        mTaskOrderList.addAll(deliveryOrders);
        mDeliveryTaskProductList.clear();
        refreshOrderAndProductInfo();
        // Skipped for an empty selection because requestOrderProductData would only show its
        // empty-order-number toast.
        if (!mTaskOrderList.isEmpty()) {
            requestOrderProductData();
        }
        //显示数据
        mOrderTaskOrderAdapter.refresh();
        mOrderTaskProductAdapter.refresh();
    }

    /**
     * For each product, sets small stock from mStockMaps[SKU + status], then finds a conversion by
     * small ID first and big ID second. From the conversion it takes the unit names and the
     * big-pack SKU, and reads big stock from mStockMaps[bigSKU + same status]. Example: SKU "A",
     * status "1", conversion A→B, stock "A1"=24 and "B1"=2 gives small stock 24 and big stock 2.
     * Counts with no matching stock entry are left as they were, not zeroed.
     */
    private void convertProductStockCount() {
        for (DeliveryTaskVerifyProductEntity p : mDeliveryTaskProductList) {
            String skuId = p.getSKU();
            String statusKey = p.getStockSatus();
            VehicleProductEntity skuEntity = mStockMaps.get(skuId + statusKey);
            if (skuEntity != null) {
                p.setSmallStockCount(Utils.obj2int(skuEntity.getCount(), 0));
            }
            RS06_ProductConvertEntity productConvert = mAallSmallProductConverts.get(skuId);
            // A product that is itself a big-pack SKU is found only through the big-ID map, so its
            // bigSkuID is its own SKU.
            if (productConvert == null) {
                productConvert = mAllBigProductConverts.get(skuId);
            }
            String bigSkuID = "";
            if (productConvert != null) {
                bigSkuID = productConvert.getBigPackProductID();
                p.setSmallUnit(DBHelper.getString(R.string.get_product_unit_id, productConvert.getSamllPackProductID()));
                p.setBigUnit(DBHelper.getString(R.string.get_product_unit_id, bigSkuID));
            } else {
                // With no conversion row the product has no big pack at all, so big stock, big
                // count and big unit are cleared.
                p.setBigStockCount(0);
                p.setBigCount(null);
                p.setBigUnit(null);
            }
            // Empty when no conversion was found, which skips the second stock lookup.
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(bigSkuID)) {
                skuEntity = mStockMaps.get(bigSkuID + statusKey);
                if (skuEntity != null) {
                    p.setBigStockCount(Utils.obj2int(skuEntity.getCount(), 0));
                }
            }
        }
    }

    /**
     * Fetches free vehicles; a null result opens the retry dialog with type 5, and a ResultCode of
     * 100 or more is treated as a server error whose message is shown. Each VehicleEntity becomes
     * a KeyValueEntity with the vehicle ID as key and the plate number as value.
     */
    private void executeFreeVehicleList() {
        new AsyncGetInterface<>(OrderTaskVerifyActivity.this
                , DELIVERY_TASK__FREE_VEHICLE_URL_ACTION
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryFreeVehicle>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryFreeVehicle result) {
                if (result == null) {
                    showNetErrorDialog(5);
                } else if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                } else {
                    String json = result.Data.VehicleList;
                    if (TextUtils.isEmpty(json)) {
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                        return;
                    }
                    List<VehicleEntity> list = JsonUtils.fromJson(json, new TypeToken<ArrayList<VehicleEntity>>() {
                    }.getType());
                    // The list is replaced only when the parsed list is non-empty, so an empty
                    // response keeps any vehicles from an earlier load.
                    if (list != null && !list.isEmpty()) {
                        mFreeVehicleList.clear();
                        for (VehicleEntity v : list) {
                            KeyValueEntity keyValueEntity = new KeyValueEntity();
                            keyValueEntity.setKey(v.getVehicleID());
                            keyValueEntity.setValue(v.getVehicleNumber());
                            mFreeVehicleList.add(keyValueEntity);
                        }
                    }
                    // With exactly one free vehicle there is nothing to choose, so it is selected
                    // and shown at once.
                    if (mFreeVehicleList.size() == 1) {
                        mSelectedVehicle = mFreeVehicleList.get(0);
                        getTextView(R.id.edtPickVehicle).setText(mSelectedVehicle.getValue());
                    }
                }
            }
        }, AsyncDeliveryFreeVehicle.class).execute();
    }

    /**
     * Asks for the number of unassigned orders for the given vehicle ID; a null result opens the
     * retry dialog with type 4, which retries with the configured vehicle ID.
     */
    private void executeVehicleOrderList(String entryId) {
        new AsyncGetInterface<>(mContext
                , GET_UNASSGIN_ORDER_COUNT
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncOrderCount>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncOrderCount result) {
                if (result == null) {
                    showNetErrorDialog(4);
                } else if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                } else {
                    if (TextUtils.isEmpty(result.Data.toString())) {
                        ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                        return;
                    } else {
                        // Stored for refreshOrderAndProductInfo, which shows this count minus the
                        // orders already selected; a missing or unparsable count becomes 0.
                        mReadyOrderNums = Utils.obj2int(result.Data.Count, 0);
                        getTextView(R.id.txvReadyOrders).setText(NumberUtils.getInt(Integer.valueOf(mReadyOrderNums)));
                    }
                }
            }
        }, AsyncOrderCount.class).addRequestParams("VehicleID", entryId).execute();
    }

    /**
     * Loads stock for the configured vehicle, not for the vehicle picked in the dialog. Entries
     * are added to mStockMaps without clearing it, so matching keys are overwritten and others
     * kept. Calling convertProductStockCount here and again after each product load means stock
     * and products can arrive in either order.
     */
    private void executeVehicleStockProduct() {
        new AsyncGetInterface<>(OrderTaskVerifyActivity.this
                , VEHICLE_STOCK_PRODUCT
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock result) {
                if (result == null) {
                    showNetErrorDialog(3);
                } else if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                } else {
                    if (TextUtils.isEmpty(result.Data.VehicleStocks)) {
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                        return;
                    }
                    List<VehicleProductEntity> listVehicleStockProducts = JsonUtils.fromJson(result.Data.VehicleStocks
                            , new TypeToken<ArrayList<VehicleProductEntity>>() {
                            }.getType());
                    if (listVehicleStockProducts != null && !listVehicleStockProducts.isEmpty()) {
                        for (VehicleProductEntity v : listVehicleStockProducts) {
                            mStockMaps.put(v.getProductID() + v.getStockSatus(), v);
                        }
                    }
                    convertProductStockCount();
                    mOrderTaskProductAdapter.refresh();
                }
            }
        }, AsyncResponseVehicleStock.class)
                .addRequestParams("VehicleID", TextUtils.valueOfNoNull(VSfaConfig.getVehicleID()))
                .execute();
    }

    /**
     * Must run before initView, because initView_List binds the adapters created here. A missing
     * extra means add mode.
     */
    private void initData() {
        isOnlyView = this.getIntent().getBooleanExtra("INTENT_IS_TASK", false);
        mOrderTaskProductAdapter = new OrderTaskProductAdapter(this, mDeliveryTaskProductList);
        mOrderTaskOrderAdapter = new OrderTaskOrderAdapter(this, mTaskOrderList, false);
        // Both maps come from the same local conversion table, indexed once by each pack ID so
        // convertProductStockCount can look up in either direction.
        mAallSmallProductConverts.putAll(new RS06_ProductConvertEntity.DAO(OrderTaskVerifyActivity.this).getAllProductConvertsWithSmallPid());
        mAllBigProductConverts.putAll(new RS06_ProductConvertEntity.DAO(OrderTaskVerifyActivity.this).getAllProductConvertsWithBigPid());
    }

    /**
     * Registers listeners common to both modes; read-only mode later removes the two picker
     * listeners set here.
     */
    private void initView() {
        findViewById(R.id.btnLeft).setOnClickListener(this);
        getTextView(R.id.btnRight).setText(R.string.label_commit);
        getTextView(R.id.btnRight).setOnClickListener(this);
        getView(R.id.llPickWareHouse).setOnClickListener(this);
        getView(R.id.llPickVehicle).setOnClickListener(this);
        initView_SearchBar();
        initView_List();
        //打印按钮
        getView(R.id.btnPrint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPrint();
            }
        });
    }

    /**
     * Page 0 is the order list and page 1 the product list. onPageSelected and the radio-button
     * clicks in onClick keep the two radio buttons and the page in step, and the order tab starts
     * checked.
     */
    private void initView_List() {
        rbtnCommodity = findViewById(R.id.rbtnCommodity);
        rbtnCommodity.setOnClickListener(this);
        rbtnOrder = findViewById(R.id.rbtnOrder);
        rbtnOrder.setOnClickListener(this);
        rbtnOrder.setChecked(true);
        vpDeilveryTaskVerify = findViewById(R.id.vp_commodity_order_list);
        vpDeilveryTaskVerify.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        rbtnOrder.setChecked(true);
                        rbtnCommodity.setChecked(false);
                        break;
                    case 1:
                        rbtnOrder.setChecked(false);
                        rbtnCommodity.setChecked(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // 商品
        View itemCommodity = getLayoutInflater().inflate(
                R.layout.delivery_task_verify_viewpage_item, vpDeilveryTaskVerify, false);
        // Both pages inflate the same layout, so lookups are done on each inflated view rather
        // than on the activity. Inflating with attachToRoot false leaves adding the view to the
        // pager adapter.
        ListView commoditylv = itemCommodity
                .findViewById(R.id.commodity_order_list);
        commoditylv.setEmptyView(itemCommodity.findViewById(R.id.ll_vehicle_empty));
        commoditylv.setAdapter(mOrderTaskProductAdapter);
        // 订单
        View itemOrder = getLayoutInflater().inflate(
                R.layout.delivery_task_verify_viewpage_item, vpDeilveryTaskVerify, false);
        ListView orderlv = itemOrder
                .findViewById(R.id.commodity_order_list);
        orderlv.setEmptyView(itemOrder.findViewById(R.id.ll_vehicle_empty));
        orderlv.setAdapter(mOrderTaskOrderAdapter);

        // The order of this list fixes the page indices used by setCurrentItem in onClick and by
        // onPageSelected.
        DeilveryTaskVerifyFragmentAdapter adapter = new DeilveryTaskVerifyFragmentAdapter(Arrays.asList(itemOrder, itemCommodity));
        vpDeilveryTaskVerify.setAdapter(adapter);
    }

    private void initView_SearchBar() {
        //扫码添加
        getView(R.id.btn_scan_code)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSoftKeyboard();
                        // A camera scan result goes through onBarCodeScanned, the same path as a
                        // hardware scan; a cancelled scan is ignored.
                        startActivityForResult(new Intent(mContext, CaptureActivity.class),
                                new AvoidOnActivityResultListener() {
                                    @Override
                                    public void onActivityResult(int resultCode, Intent data) {
                                        if (resultCode != RESULT_OK) {
                                            return;
                                        }
                                        onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)));
                                    }
                                });
                    }
                });
        // In global-search configuration the button label stays at search and this watcher does
        // nothing. Otherwise the label switches between the add and search labels depending on
        // whether the field is blank.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (CM01_LesseeCM.isSearchOnGlobalWhenAddDeliveryTask())
                    return;

                if (TextUtils.isEmptyOrOnlyWhiteSpace(getEditText(R.id.edSearch).getText()))
                    getTextView(R.id.btn_add_product).setText("添加订单");
                else
                    getTextView(R.id.btn_add_product).setText("搜索订单");
            }
        });
        getView(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();

                // Global search needs a code to look up, so a blank field stops here with a prompt
                // to enter an order barcode.
                if (CM01_LesseeCM.isSearchOnGlobalWhenAddDeliveryTask() && TextUtils.isEmptyOrOnlyWhiteSpace(getEditText(R.id.edSearch).getText())) {
                    ToastEx.makeTextAndShowShort("请输入订单条码");
                    return;
                }

                // The select screen gets the current search text and the current selection. On
                // RESULT_OK the search field is cleared and the returned list replaces the
                // selection through addOrder.
                Intent intent = new Intent(mContext, OrderTaskSelectActivity.class);
                intent.putExtra(SELECTED_ORDER_NUMER, getEditText(R.id.edSearch).getText().toString());
                intent.putParcelableArrayListExtra(SELECTED_ORDER_LIST, mTaskOrderList);
                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == RESULT_OK && data != null) {
                            getEditText(R.id.edSearch).clearFocus();
                            getEditText(R.id.edSearch).setText(null);
                            addOrder(data.getParcelableArrayListExtra(SELECTED_ORDER_LIST));
                        }
                    }
                });
            }
        });

        // Sets the starting label and hides the waiting-order count in global-search
        // configuration.
        if (CM01_LesseeCM.isSearchOnGlobalWhenAddDeliveryTask()) {
            getTextView(R.id.btn_add_product).setText(R.string.label_text_Search);
            getView(R.id.txvReadyOrders).setVisibility(View.GONE);
        } else {
            getTextView(R.id.btn_add_product).setText("添加订单");
            getView(R.id.txvReadyOrders).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 添加模式下预处理
     */
    private void initView_WhenOnAddMode() {
        // Scanning is started before the role check, so it runs even when creation is refused;
        // onDestroy stops it because isOnlyView is false in this mode.
        ScanHelper.startScanService(this);
        ScanHelper.enableScan(this, this);
        //车销员并且车辆已出车则不容许新建任务
        if (MenuPermissionConfig.isCurrentRoleWasCheXiaoYuan() && "02".equals(new net.fentalio.vsfa.v002v.entity.VehicleEntity.VehicleDao(this).getVehicleStatusKey())) {
            MessageUtils.showErrorMessageBox(this, null, getString(R.string.label_text_NotCreateTask), true);
            return;
        }

        getTextView(R.id.txvTitle).setText(R.string.label_text_NewTask);
        getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
        //仓库
        mMainWareHouseList.addAll(new KeyValueEntity.Dao(this).getEntitys(R.string.get_main_warwHouse_list_sql));
        if (mMainWareHouseList.size() == 1) {
            mSelectedWareHouse = mMainWareHouseList.get(0);
            getTextView(R.id.edtPickWareHouse).setText(mSelectedWareHouse.getValue());
        }
        //获取空闲车辆
        executeFreeVehicleList();
        //默认车辆存货订单数
        executeVehicleOrderList(VSfaConfig.getVehicleID());
        //默认车辆商品
        executeVehicleStockProduct();
    }

    /**
     * 查看模式下预处理
     */
    private void initView_WhenOnReadOnlyMode() {
        // Removes everything that edits the task: the commit button, the add-order area, the
        // picker listeners set in initView and the picker arrows. It then loads the task and the
        // stock, whose responses may arrive in either order.
        getTextView(R.id.txvTitle).setText(R.string.info_seeTast);
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        findViewById(R.id.ll_addOrder).setVisibility(View.GONE);
        getTextView(R.id.edtPickWareHouse).setHint(null);
        getView(R.id.llPickWareHouse).setOnClickListener(null);
        getView(R.id.llPickVehicle).setOnClickListener(null);
        getView(R.id.imgWareIndicator).setVisibility(View.GONE);
        getView(R.id.imgVehicleIndicator).setVisibility(View.GONE);
        //获取配送任务详情
        requestTaskDetailData();
        //默认车辆商品
        executeVehicleStockProduct();
    }

    @Override
    public void onBackPressed() {
        // A view-only screen has nothing to lose, so it closes at once; in add mode the user must
        // confirm leaving.
        if (isOnlyView) {
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.info_exit_infomation)
                    .setNegativeButton(R.string.answer_no, null)
                    .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onBarCodeScanned(@NonNull String code) {
        // Puts the code in the search field with the cursor at the end, then clicks the add
        // button. The code therefore passes the same global-search check and opens the select
        // screen with the code as search text.
        getEditText(R.id.edSearch).setText(code);
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
        getView(R.id.btn_add_product).performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                submitDeliveryTask();
                break;
            case R.id.llPickVehicle:
                // With no free vehicles loaded the dialog would be empty, so a toast is shown
                // instead.
                if (mFreeVehicleList.isEmpty()) {
                    ToastEx.showLong(R.string.label_text_NoFreeVehicelInfo);
                    return;
                }
                MessageUtils.showSingleChoiceListDialog(
                        mContext,
                        getString(R.string.label_select_vehicle),
                        mFreeVehicleList,
                        mSelectedVehicle,
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                // Items are compared by key, so the current selection is marked in
                                // the dialog even though the list may have been rebuilt since it
                                // was chosen. A null pick leaves the selection unchanged.
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                                if (item != null) {
                                    mSelectedVehicle = item;
                                    getTextView(R.id.edtPickVehicle).setText(mSelectedVehicle.getValue());
                                }
                            }
                        });
                break;
            case R.id.llPickWareHouse:
                // Same flow as the vehicle picker, over the warehouse list loaded from the local
                // database.
                if (mMainWareHouseList.isEmpty()) {
                    ToastEx.showLong(R.string.label_text_NoWaraHouseInfo);
                    return;
                }
                MessageUtils.showSingleChoiceListDialog(
                        mContext,
                        getString(R.string.label_select_warehouse),
                        mMainWareHouseList,
                        mSelectedWareHouse,
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                                if (item != null) {
                                    mSelectedWareHouse = item;
                                    getTextView(R.id.edtPickWareHouse).setText(mSelectedWareHouse.getValue());
                                }
                            }
                        });
                break;
            // Sets the page and both radio states directly so the tabs stay exclusive even if the
            // buttons are not in one group.
            case R.id.rbtnCommodity:
                vpDeilveryTaskVerify.setCurrentItem(1);
                rbtnCommodity.setChecked(true);
                rbtnOrder.setChecked(false);
                break;
            case R.id.rbtnOrder:
                vpDeilveryTaskVerify.setCurrentItem(0);
                rbtnOrder.setChecked(true);
                rbtnCommodity.setChecked(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_task_verify_activity);
        initData();
        initView();
        if (this.isOnlyView) {
            initView_WhenOnReadOnlyMode();
        } else {
            initView_WhenOnAddMode();
        }
    }

    @Override
    protected void onDestroy() {
        // Scanning is started only in add mode, so it is stopped only then.
        if (!isOnlyView) {
            ScanHelper.disableScan(this);
            ScanHelper.stopScanService(this);
        }
        super.onDestroy();
    }

    /**
     * The TypeToken keeps the element type of the generic list so the JSON array becomes
     * DeliveryTaskVerifyProductEntity objects.
     */
    private ArrayList<DeliveryTaskVerifyProductEntity> parseProductStockJson(String jsonData) {
        return JsonUtils.fromJson(
                jsonData,
                new TypeToken<ArrayList<DeliveryTaskVerifyProductEntity>>() {
                }.getType());
    }

    /**
     * Recomputes the summary row and tab labels from the two lists. The total is the sum over
     * products of small plus big total, each parsed with a default of 0; for example "12.5" and
     * "30" add 42.5. Customers are counted once per distinct CustomerID, so three orders from two
     * customers show 2. The waiting count shown is mReadyOrderNums minus the selected orders, for
     * example 10 minus 3 gives 7.
     */
    private void refreshOrderAndProductInfo() {
        double totalAmount = 0;
        for (DeliveryTaskVerifyProductEntity p : mDeliveryTaskProductList) {
            totalAmount += MathUtils.add(Utils.obj2double(p.getSmallTotalSum(), 0), Utils.obj2double(p.getBigTotalSum(), 0));
        }
        mTotalAmount = NumberUtils.getPrice(totalAmount);
        getTextView(R.id.txvTotalAmount).setText(getString(R.string.label_all_delivery_money, mTotalAmount));
        if (mDeliveryTaskProductList.isEmpty()) {
            rbtnCommodity.setText(R.string.label_DeliveryGoods);
        } else {
            rbtnCommodity.setText(String.format(getString(R.string.label_text_distriProducts2), mDeliveryTaskProductList.size()));
        }

        Map<String, DeliveryTaskOrderEntity> customers = new HashMap<>();
        for (DeliveryTaskOrderEntity order : mTaskOrderList) {
            customers.put(order.getCustomerID(), order);
        }
        String customerCount = NumberUtils.getInt(customers.size());
        getTextView(R.id.txvCustomerCount).setText(String.format(getString(R.string.label_text_customerCount), customerCount));

        getTextView(R.id.txvReadyOrders).setText(NumberUtils.getInt(Integer.valueOf(mReadyOrderNums - mTaskOrderList.size())));

        if (mTaskOrderList.isEmpty()) {
            rbtnOrder.setText(R.string.label_ShippingOrder);
        } else {
            rbtnOrder.setText(String.format(getString(R.string.label_text_distriOrders2), mTaskOrderList.size()));
        }
    }

    /**
     * Joins every DeliveryOrderID with commas and drops the trailing one, so IDs 11 and 12 give
     * "11,12"; an empty result stops here with a toast.
     */
    private void requestOrderProductData() {
        StringBuilder orderIds = new StringBuilder();
        if (!mTaskOrderList.isEmpty()) {
            for (DeliveryTaskOrderEntity deliveryTaskOrder : mTaskOrderList) {
                orderIds.append(deliveryTaskOrder.getDeliveryOrderID()).append(",");
            }
            orderIds.deleteCharAt(orderIds.length() - 1);
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(orderIds.toString())) {
            ToastEx.show(getString(R.string.info_OrderNumberCantEmpty));
            return;
        }
        new AsyncGetInterface<>(this
                , DELIVERY_TASK_GETORDER_URL_ACTION
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailStock result) {
                // Type 1 retries this request in add mode, because showNetErrorDialog checks
                // isOnlyView.
                if (result == null) {
                    showNetErrorDialog(1);
                } else if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                } else {
                    try {
                        DeliveryTaskDetailStock data = result.Data;
                        // With no product text the list stays as addOrder left it, already
                        // cleared. Otherwise it is replaced by the parsed products. The print
                        // button is shown only when at least one product was parsed.
                        if (TextUtils.isEmpty(data.Products)) {
                            ToastEx.makeTextAndShowLong(getString(R.string.info_DidntGetRelevantDistributionTaskCommodityData));
                        } else {
                            if (!TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.Products)) {
                                mDeliveryTaskProductList.clear();
                            }
                            mDeliveryTaskProductList.addAll(parseProductStockJson(data.Products));
                            if (mDeliveryTaskProductList.isEmpty()) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_NoCommodityDataDownloadedTask));
                                getView(R.id.btnPrint).setVisibility(View.GONE);
                            } else {
                                // Stock may already be loaded, so it is merged into the new
                                // products right away.
                                convertProductStockCount();
                                mOrderTaskProductAdapter.refresh();
                                getView(R.id.btnPrint).setVisibility(View.VISIBLE);
                            }
                            refreshOrderAndProductInfo();
                        }
                    } catch (Exception ex) {
                        LogEx.e(TAG, ex.getMessage());
                        ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                    }
                }
            }
        }, AsyncDeliveryTaskDetailStock.class)
                .addRequestParams("OrderIds", orderIds.toString())
                .execute();
    }

    /**
     * Read-only loader: the task ID comes from the "INTENT_DELIVERY_TASKID" extra, and a blank ID
     * stops with a toast before any request is made.
     */
    private void requestTaskDetailData() {
        final String mTaskID = getIntent().getStringExtra("INTENT_DELIVERY_TASKID");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mTaskID)) {
            ToastEx.show(getString(R.string.info_MissionNumberCantBeEmpty));
            return;
        }
        new AsyncGetInterface<>(this
                , DELIVERY_TASK_VERIFY_URL_ACTION
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailStock result) {
                if (result == null) {
                    showNetErrorDialog(1);
                } else if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                } else {
                    try {
                        // Products and orders are handled independently, so a task missing one
                        // still shows the other. Each non-empty JSON replaces its list instead of
                        // merging with it.
                        if (TextUtils.isEmpty(result.Data.Products)) {
                            ToastEx.makeTextAndShowShort(getString(R.string.info_GoodsNotDownloadedToRelevantDistributionTaskData));
                        } else {
                            if (!TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.Products)) {
                                mDeliveryTaskProductList.clear();
                            }
                            mDeliveryTaskProductList.addAll(parseProductStockJson(result.Data.Products));
                            if (mDeliveryTaskProductList.isEmpty()) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_GoodsNotDownloadedToRelevantDistributionTaskData));
                            } else {
                                convertProductStockCount();
                                mOrderTaskProductAdapter.refresh();
                            }
                        }
                        if (TextUtils.isEmpty(result.Data.Orders)) {
                            ToastEx.makeTextAndShowShort(getString(R.string.info_DidntGetToRelevantDistributionTaskOrderData));
                        } else {
                            //不跟原有的记录合并
                            if (!TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.Orders)) {
                                mTaskOrderList.clear();
                            }
                            Type listOrderEntity = new TypeToken<ArrayList<DeliveryTaskOrderEntity>>() {
                            }.getType();
                            ArrayList<DeliveryTaskOrderEntity> list = JsonUtils.fromJson(result.Data.Orders, listOrderEntity);
                            mTaskOrderList.addAll(list);
                            if (mTaskOrderList.isEmpty()) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_DidntGetToRelevantDistributionTaskOrderData));
                            } else {
                                mOrderTaskOrderAdapter.refresh();
                            }
                        }
                        // In this mode the vehicle and warehouse are shown as text only;
                        // mSelectedVehicle and mSelectedWareHouse are not set from the response.
                        getTextView(R.id.edtPickVehicle).setText(TextUtils.valueOfNoNull(result.Data.VehicleNumber));
                        getTextView(R.id.edtPickWareHouse).setText(TextUtils.valueOfNoNull(result.Data.WareHouseName));
                        //显示数据
                        refreshOrderAndProductInfo();
                    } catch (Exception ex) {
                        LogEx.e(TAG, ex.getMessage());
                        ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                    }
                }
            }
        }, AsyncDeliveryTaskDetailStock.class).addRequestParams("DeliveryTaskID", mTaskID).execute();
    }

    /**
     * The type picks what "again" retries: 1 is order products, or task detail in view mode; 2 is
     * submit; 3 is vehicle stock; 4 is the waiting-order count; 5 is the free vehicle list. The
     * dialog cannot be cancelled.
     * "Cancel" closes the screen with result code 2.
     */
    private void showNetErrorDialog(final int type) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.label_Net_error_info_message)
                .setPositiveButton(R.string.label_again,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (type) {
                                    case 1:
                                        // Type 1 covers both detail requests, so the mode flag
                                        // decides which one is repeated.
                                        if (isOnlyView) {
                                            requestTaskDetailData();
                                        } else {
                                            requestOrderProductData();
                                        }
                                        break;
                                    case 2:
                                        submitDeliveryTask();
                                        break;
                                    case 3:
                                        executeVehicleStockProduct();
                                        break;
                                    case 4:
                                        executeVehicleOrderList(VSfaConfig.getVehicleID());
                                        break;
                                    case 5:
                                        executeFreeVehicleList();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                .setNegativeButton(R.string.label_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED
                                // (0), so the calling screen can tell that the user gave up after
                                // a network error.
                                setResult(2);
                                finish();
                            }
                        }).create().show();

    }

    /**
     * Prints the current product list together with the total from the last summary refresh, the
     * order count, the inner-clock time and the selected vehicle's plate number, or an empty
     * string when no vehicle is selected. An empty product list stops with a toast.
     */
    private void startPrint() {
        if (mDeliveryTaskProductList.isEmpty()) {
            ToastEx.show(getString(R.string.info_CommodityDataCantBeEmpty));
            return;
        }
        DeliveryTaskDetailPrintTemplate template = new DeliveryTaskDetailPrintTemplate(OrderTaskVerifyActivity.this);
        template.setCustomerInventoryProductList(mDeliveryTaskProductList);
        template.setTotalMoney(mTotalAmount);
        template.setPrintTime(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        template.setOrderNum(NumberUtils.getInt(mTaskOrderList.size()));
        template.setVehicleNumber(TextUtils.valueOfNoNull(mSelectedVehicle == null ? "" : mSelectedVehicle.getValue()));
        PrintHelper.Print(this, template);
    }

    /**
     * Checks warehouse, vehicle and a non-empty order list in that order, showing a toast and
     * stopping at the first one missing. A retry from the network dialog runs these checks again.
     */
    private void submitDeliveryTask() {
        if (mSelectedWareHouse == null) {
            ToastEx.show(getString(R.string.label_text_NeedSelectedWarahouse));
            return;
        }
        if (mSelectedVehicle == null) {
            ToastEx.show(getString(R.string.label_text_NeedSelectedVehicle));
            return;
        }
        if (mTaskOrderList.isEmpty()) {
            ToastEx.show(getString(R.string.info_OrderListCannotBeEmpty));
            return;
        }
        StringBuilder orderIds = new StringBuilder();
        for (DeliveryTaskOrderEntity deliveryTaskOrder : mTaskOrderList) {
            // A comma goes in before each ID except the first, so IDs 11 and 12 give "11,12".
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(orderIds.toString())) {
                orderIds.append(",");
            }
            orderIds.append(deliveryTaskOrder.getDeliveryOrderID());
        }

        new AsyncGetInterface<>(this
                , DELIVERY_TASK_VERIFY_CREAT_URL_ACTION
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailSubmitStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailSubmitStock result) {
                try {
                    // A null result means no response and offers a resubmit. A ResultCode of 100
                    // or more keeps the screen open with the server message. Success returns
                    // RESULT_OK and closes the screen.
                    if (result == null) {
                        showNetErrorDialog(2);
                    } else if (result.ResultCode >= 100) {
                        ToastEx.makeTextAndShowLong(result.Message);
                    } else {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception ex) {
                    LogEx.e(TAG, ex.getMessage());
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncDeliveryTaskDetailSubmitStock.class)
                .addRequestParams("OrderIds", orderIds.toString())
                .addRequestParams("VehicleID", mSelectedVehicle.getKey())
                .addRequestParams("VehicleNumber", mSelectedVehicle.getValue())
                .addRequestParams("WarehouseID", mSelectedWareHouse.getKey())
                .execute();
    }

    /**
     * Data type for the submit response; its contents are never read, only ResultCode and Message.
     */
    class DeliveryTaskDetailSubmitStock {
    }

    /**
     * Data of both the order-product and the task-detail responses; Products and Orders hold JSON
     * array text that this activity parses again into entity lists.
     */
    public class DeliveryTaskDetailStock {
        public String VehicleNumber;
        public String VehicleID;
        public String DeliveryPersonName;
        public String Products;
        public String WareHouseID;
        String Orders;
        String WareHouseName;
    }

    /**
     * The waiting-order count arrives as a string and is converted with Utils.obj2int, defaulting
     * to 0.
     */
    public class OrderCount {
        public String Count;
    }

    /**
     * Pager over a fixed list of pre-inflated views. Each view is added to the container when its
     * page is created and removed when the page is destroyed. The view itself is the page key, so
     * isViewFromObject compares by identity.
     */
    private class DeilveryTaskVerifyFragmentAdapter extends PagerAdapter {

        private final List<View> mViewList;

        DeilveryTaskVerifyFragmentAdapter(List<View> views) {
            this.mViewList = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView(mViewList.get(position));

        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * VehicleStocks holds a JSON array of VehicleProductEntity that executeVehicleStockProduct
     * parses into mStockMaps.
     */
    static class ResponseVehicleStock {
        String VehicleStocks;
    }

    /**
     * The wrapper classes give AsyncGetInterface a concrete response class per request, exposing
     * the ResultCode, Message and Data fields read in the callbacks.
     */
    private static class AsyncResponseVehicleStock extends AsyncBaseEntity<ResponseVehicleStock> {
    }

    /**
     * VehicleList holds a JSON array of VehicleEntity from the ordertask entity package, parsed in
     * executeFreeVehicleList.
     */
    class DeliveryFreeVehicle {
        String VehicleList;
    }

    private class AsyncDeliveryFreeVehicle extends AsyncBaseEntity<DeliveryFreeVehicle> {
    }

    private class AsyncDeliveryTaskDetailStock extends AsyncBaseEntity<DeliveryTaskDetailStock> {
    }

    private class AsyncOrderCount extends AsyncBaseEntity<OrderCount> {
    }

    private class AsyncDeliveryTaskDetailSubmitStock extends AsyncBaseEntity<DeliveryTaskDetailSubmitStock> {
    }
}
