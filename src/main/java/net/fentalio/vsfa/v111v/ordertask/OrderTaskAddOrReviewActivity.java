/*
 * Builds a new delivery task from chosen orders, a vehicle and, unless the warehouse is matched
 * automatically, a warehouse; or shows an existing task read-only. onCreate reads the mode in
 * initData, wires the views, then branches: add mode loads warehouses from the local database and
 * asks the server for free vehicles and the unassigned order count, while review mode fetches one
 * task's detail by id. The selected orders and their product rows live in two lists shared with
 * the list adapters. When orders change and some remain, product details are re-fetched, merged
 * with vehicle stock and unit conversions in convertProductStockCount, and refreshStatistics
 * recomputes totals, capacity bars and tab labels. A failed request opens a retry dialog whose
 * cancel button closes the screen with result 2.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskVerifyProductEntity;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v003v.component.ColorfulProgressBar;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v007v.print.DeliveryTaskDetailPrintTemplate;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetVehicleStock;
import net.fentalio.vsfa.v111v.ordertask.adapter.OrderTaskOrderAdapter;
import net.fentalio.vsfa.v111v.ordertask.adapter.OrderTaskProductAdapter;
import net.fentalio.vsfa.v111v.ordertask.entity.VehicleEntity;
import net.fentalio.vsfa.v111v.ordertask.entity.VehicleProductEntity;

import org.json.JSONArray;

/**
 * Serves as the click listener for the title buttons, the two tab radio buttons and the warehouse
 * and vehicle pickers. It also receives codes from the hardware scanner, which feed the same
 * search-and-add path as the camera scan button.
 */
public class OrderTaskAddOrReviewActivity extends VSfaBaseActivity implements View.OnClickListener, ScanHelper.OnBarCodeScannedListener {
    private static final String TAG = "OrderTaskAddOrReviewActivity";

    /**
     * Intent extra with the task id. It is read only by requestTaskDetailData, which runs only in
     * read-only mode.
     */
    public static final String EXTRA_KEY_STR_DELIVERY_TASK_ID = "INTENT_DELIVERY_TASKID";
    /**
     * Intent extra that selects the mode. When it is absent, initData reads false and the screen
     * opens in add mode.
     */
    public static final String EXTRA_KEY_BOL_IS_READ_ONLY_MODE = "EXTRA_KEY_BOL_IS_READ_ONLY_MODE";

    //支持一次多个订单
    private final List<DeliveryTaskVerifyProductEntity> mSelectedOrderProductList = new ArrayList<>();
    /**
     * Orders chosen for the task; the order adapter renders this list. It is declared as an
     * ArrayList because it goes into an Intent with putParcelableArrayListExtra, which requires
     * that type. The product list above it is cleared and refilled from server replies whenever
     * the orders change.
     */
    private final ArrayList<DeliveryTaskOrderEntity> mSelectedOrderList = new ArrayList<>();
    /**
     * Both adapters wrap the two lists above rather than copies, so after a list is mutated the
     * matching adapter's refresh must be called for the screen to follow.
     */
    private OrderTaskProductAdapter mOrderTaskProductAdapter;
    private OrderTaskOrderAdapter mOrderTaskOrderAdapter;

    /**
     * Capacity bars for volume and weight. Their maximum starts at 1 and becomes the selected
     * vehicle's capacity in updateMaxVolumeAndWeight; their progress is set in refreshStatistics.
     */
    private ColorfulProgressBar pbVolume, pbWeight;

    /**
     * Warehouses loaded from the local database in add mode only. The selection below stays null
     * until the user picks one or the list has exactly one entry.
     */
    private final List<KeyValueEntity> mMainWareHouseList = new ArrayList<>();
    private KeyValueEntity mSelectedWareHouse;

    /**
     * Free vehicles returned by the server in add mode. In read-only mode the selection is instead
     * built from the task detail reply.
     */
    private final List<VehicleEntity> mFreeVehicleList = new ArrayList<>();
    private VehicleEntity mSelectedVehicle;
    private RadioButton rbtnCommodity, rbtnOrder;
    private ViewPager vpDeilveryTaskVerify;
    private TextView txvTotalStockCount, txvTotalDeliveryCount;
    /**
     * Unassigned order count reported by the server, or by the order picker after a selection. The
     * label shows this number minus the number of selected orders.
     */
    private int mReadyOrderNums = 0;

    /**
     * This starting value is overwritten in initData before any code reads it.
     */
    private boolean isReadOnlyMode = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_task_verify_activity);

        // initData must run before initView, because initView_List binds the adapters that
        // initData creates. The mode-specific setup runs last because it changes listeners and
        // visibility that initView has just set up.
        initData();
        initView();

        if (isReadOnlyMode) {
            initView_WhenOnReadOnlyMode();
        } else {
            initView_WhenOnAddMode();
        }
    }

    /**
     * Response wrappers passed to AsyncGetInterface. The callbacks read the error flag, Message
     * and Data from them, and Data has the nested type declared next to each wrapper.
     */
    public static class AsyncDeliveryFreeVehicle extends AsyncBaseEntity<DeliveryFreeVehicle> {

    }

    public static class DeliveryFreeVehicle {
        /**
         * JSON text of an array. requestFreeVehicleList parses it into VehicleEntity items.
         */
        public String VehicleList;
    }

    public static class AsyncOrderCount extends AsyncBaseEntity<OrderCount> {

    }

    public static class OrderCount {
        /**
         * Number sent as text. It is parsed with obj2int, falling back to 0 when it can't be read.
         */
        public String Count;
    }

    public static class AsyncDeliveryTaskDetailStock extends AsyncBaseEntity<DeliveryTaskDetailStock> {

    }

    /**
     * Reply for both GetTaskDetail and GetOrderDetail. Products and Orders hold JSON array text.
     * Volume and Weight are the vehicle capacity as text. The order detail reply only uses
     * Products.
     */
    public static class DeliveryTaskDetailStock {
        public String DeliveryPersonName;
        public String WareHouseID;
        public String WareHouseName;
        public String VehicleID;
        public String VehicleNumber;
        public String Products;
        public String Orders;
        public String Volume;
        public String Weight;
    }

    public static class AsyncDeliveryTaskDetailSubmitStock extends AsyncBaseEntity<DeliveryTaskDetailSubmitStock> {

    }

    /**
     * Has no fields, because the submit callback only checks the error flag and Message.
     */
    public static class DeliveryTaskDetailSubmitStock {

    }

    /**
     * Starts the scan service before the role check, so onDestroy stops it in every add-mode
     * session. When the role and vehicle check fails, the method returns before the title,
     * warehouses and network requests are set up, and nothing is loaded.
     */
    private void initView_WhenOnAddMode() {
        ScanHelper.startScanService(this);
        if (MenuPermissionConfig.isCurrentRoleWasCheXiaoYuan() && MS09_VehicleEntity.DAO.isOutVehicle()) {//不允许车销员外借的出去的车配送,即不能建任务
            MessageUtils.showErrorMessageBox(this, null, getString(R.string.label_text_NotCreateTask), true);
            return;
        }
        getTextView(R.id.txvTitle).setText(R.string.label_text_NewTask);
        getTextView(R.id.btnRight).setVisibility(View.VISIBLE);

        //加载主仓库列表
        mMainWareHouseList.addAll(new KeyValueEntity.Dao(this).getEntitys(R.string.get_main_warwHouse_list_sql));
        // With exactly one warehouse it is selected and shown at once. With zero or several, the
        // user must pick from the dialog opened in onClick.
        if (mMainWareHouseList.size() == 1) {//只有一个仓库,添加并且指定
            mSelectedWareHouse = mMainWareHouseList.get(0);
            getTextView(R.id.edtPickWareHouse).setText(mSelectedWareHouse.getValue());
        }
        // The two requests run independently. Each one fills its own field and view when its reply
        // arrives.
        requestFreeVehicleList();
        requestUnassginOrderCount();
    }

    /**
     * Runs after initView, so clearing the warehouse and vehicle click listeners here undoes what
     * initView set. Hiding the add bar removes search, scan and add-order from the screen.
     */
    private void initView_WhenOnReadOnlyMode() {
        getTextView(R.id.txvTitle).setText(R.string.info_seeTast);
        getTextView(R.id.btnRight).setVisibility(View.GONE);

        findViewById(R.id.ll_addOrder).setVisibility(View.GONE);

        // Removes the placeholder, so a task without a warehouse name shows an empty field instead
        // of a prompt to pick one.
        getTextView(R.id.edtPickWareHouse).setHint(null);
        getView(R.id.llPickWareHouse).setOnClickListener(null);
        getView(R.id.llPickVehicle).setOnClickListener(null);

        getView(R.id.imgWareIndicator).setVisibility(View.GONE);
        getView(R.id.imgVehicleIndicator).setVisibility(View.GONE);

        requestTaskDetailData();
    }

    private void initData() {
        // Defaults to false, so a caller that does not pass the extra gets add mode.
        isReadOnlyMode = getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_READ_ONLY_MODE, false);

        mOrderTaskProductAdapter = new OrderTaskProductAdapter(this, mSelectedOrderProductList);
        // An anonymous subclass adds a delete control to each order row. It reads isReadOnlyMode
        // when a row is drawn, which is why initData sets the mode before creating the adapter.
        mOrderTaskOrderAdapter = new OrderTaskOrderAdapter(this, mSelectedOrderList) {
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull DeliveryTaskOrderEntity item) {
                super.convertView(holder, item);
                // The delete control appears in add mode, or in review mode when the lessee
                // setting allows rejecting orders. In every other case it is hidden.
                if (!isReadOnlyMode || CM01_LesseeCM.isEnableOrderTaskReviewRejectOrder()) {
                    holder.getCheckBox(R.id.cbSelect).setVisibility(View.VISIBLE);
                    holder.getCheckBox(R.id.cbSelect).setButtonDrawable(R.drawable.ic_vehicle_order_delete);
                    holder.getCheckBox(R.id.cbSelect).setOnClickListener(v ->
                            new AlertDialog.Builder(mContext)
                                    .setTitle(R.string.label_warning_infomation)
                                    .setMessage(R.string.label_info_DeleteEnsure)
                                    .setNegativeButton(R.string.label_cancel, null)
                                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            // Whenever the reject setting is on, in either mode,
                                            // the server is asked to reject the order first. The
                                            // row is removed only after a successful reply, and an
                                            // error shows the server message and keeps the row.
                                            if (CM01_LesseeCM.isEnableOrderTaskReviewRejectOrder()) {
                                                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                                                        .setActionName("DeliveryTask.Order.RejectOrder")
                                                        .addRequestParams("OrderId", item.getDeliveryOrderID())
                                                        .setOnError(errorInfo -> MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1054), errorInfo.getMessage()))
                                                        .setOnSuccess(response -> deleteOrder(item))
                                                        .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.d1013));
                                            } else {
                                                // With the setting off, which only happens in add
                                                // mode, the order is dropped from the local
                                                // selection without a server call.
                                                deleteOrder(item);
                                            }
                                        }
                                    }).show());
                } else {
                    holder.getCheckBox(R.id.cbSelect).setVisibility(View.GONE);
                }
            }
        };

        //加载转换规格
        mAallSmallProductConverts.putAll(new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithSmallPid());
        // Two conversion maps are filled once here. convertProductStockCount looks a product's SKU
        // up in the small map first and then in the big map.
        mAllBigProductConverts.putAll(new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithBigPid());
    }

    /**
     * Parses a JSON array of product rows. Callers pass the result straight to addAll inside a try
     * block.
     */
    private ArrayList<DeliveryTaskVerifyProductEntity> parseProductStockJson(String json) {
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<DeliveryTaskVerifyProductEntity>>() {
        }.getType());
    }

    private void initView() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.btnRight).setText(R.string.label_commit);
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(this));

        // When warehouses are matched automatically, the warehouse row is hidden.
        // submitDeliveryTask then skips the warehouse check and sends an empty WarehouseID.
        if (CM01_LesseeCM.isNeedOrderTaskCanAutoMatchWareHouse()) {
            getView(R.id.llPickWareHouse).setVisibility(View.GONE);
        } else {
            getView(R.id.llPickWareHouse).setOnClickListener(new OnNoRepeatClickListener(this));
        }
        getView(R.id.llPickVehicle).setOnClickListener(new OnNoRepeatClickListener(this));

        initView_SearchBar();
        initView_List();
        initView_BottomInfoBar();
    }

    /**
     * The bars start with maximum 1 and progress 0 so they can be drawn before any vehicle exists.
     * The suffix text gives the units, cubic metres and kilograms.
     */
    private void initView_BottomInfoBar() {
        pbVolume = (ColorfulProgressBar) getView(R.id.pbVolume);
        pbVolume.setMax(1D);
        pbVolume.setProgress(0f);
        pbVolume.setPercenttext("m³");

        pbWeight = findViewById(R.id.pbWeight);
        pbWeight.setMax(1D);
        pbWeight.setProgress(0f);
        pbWeight.setPercenttext("Kg");

        TextView text_print = findViewById(R.id.btnPrint);
        Print2ImageHelper.autoSetPrintButtonText(text_print);
        // startPrint refuses to print while the product list is empty. The button is also hidden
        // after an order detail reply that has no products.
        text_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPrint();
            }
        });
    }

    /**
     * The radio buttons and the pager are kept in step in both directions. Clicking a button sets
     * the page in onClick, and swiping a page checks the matching button here.
     */
    private void initView_List() {
        rbtnCommodity = findViewById(R.id.rbtnCommodity);
        rbtnCommodity.setOnClickListener(new OnNoRepeatClickListener(this));
        rbtnOrder = findViewById(R.id.rbtnOrder);
        rbtnOrder.setOnClickListener(new OnNoRepeatClickListener(this));
        rbtnOrder.setChecked(true);
        vpDeilveryTaskVerify = findViewById(R.id.viewPager);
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

        // Inflated without attaching to the pager, because the pager adapter adds and removes
        // these views itself in instantiateItem and destroyItem.
        View productLayout = getLayoutInflater().inflate(R.layout.delivery_task_add_viewpager_product, vpDeilveryTaskVerify, false);
        ListView product_list = productLayout.findViewById(R.id.commodity_order_list);
        product_list.setEmptyView(productLayout.findViewById(R.id.ll_vehicle_empty));
        product_list.setAdapter(mOrderTaskProductAdapter);
        txvTotalStockCount = productLayout.findViewById(R.id.txvTotalStockCount);
        // The stock total is kept invisible; only the delivery unit totals from refreshStatistics
        // are shown in this bar.
        txvTotalStockCount.setVisibility(View.INVISIBLE);
        txvTotalDeliveryCount = productLayout.findViewById(R.id.txvTotalDeliveryCount);

        View orderLayout = getLayoutInflater().inflate(R.layout.delivery_task_verify_viewpage_item, vpDeilveryTaskVerify, false);
        ListView order_list = orderLayout.findViewById(R.id.commodity_order_list);
        order_list.setEmptyView(orderLayout.findViewById(R.id.ll_vehicle_empty));
        order_list.setAdapter(mOrderTaskOrderAdapter);
        // List order fixes the page index: orders are page 0 and products page 1. onPageSelected
        // and the rbtnOrder and rbtnCommodity branches of onClick rely on these indexes.
        List<View> viewList = Arrays.asList(orderLayout, productLayout);
        vpDeilveryTaskVerify.setAdapter(new DeilveryTaskVerifyFragmentAdapter(viewList));
    }

    private void initView_SearchBar() {
        getView(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // The first callback argument is checked against RESULT_OK, so here it carries the
                // camera activity's result. The decoded text, or an empty string when there is
                // none, goes through onBarCodeScanned like a hardware scan.
                startActivityForResult(new Intent(mContext, CaptureActivity.class), new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        if (requestCode == RESULT_OK && data != null) {
                            OrderTaskAddOrReviewActivity.this.onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, requestCode, data)));
                        }
                    }
                });
            }
        });

        // Only outside global search mode, the add button's label switches between two strings
        // depending on whether the search box is blank. The debounced watcher avoids relabelling
        // on every keystroke.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (!CM01_LesseeCM.isSearchOnGlobalWhenAddDeliveryTask()) {
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(getEditText(R.id.edSearch).getText())) {
                        getTextView(R.id.btnAddProduct).setText(TextUtils.getString(R.string.s1470));
                    } else {
                        getTextView(R.id.btnAddProduct).setText(TextUtils.getString(R.string.z2112));
                    }
                }
            }
        });

        getView(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddProductClick();
            }
        });
        // In global search mode the button reads as a search action and the unassigned order count
        // is hidden. In the other mode the count stays visible and the label starts in the
        // blank-search state.
        if (CM01_LesseeCM.isSearchOnGlobalWhenAddDeliveryTask()) {
            getTextView(R.id.btnAddProduct).setText(R.string.label_text_Search);
            getView(R.id.txvReadyOrders).setVisibility(View.GONE);
        } else {
            getTextView(R.id.btnAddProduct).setText(TextUtils.getString(R.string.s1470));
            getView(R.id.txvReadyOrders).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the order picker with the current search text and the current selection. The picker's
     * result replaces the whole selection instead of adding to it. In global search mode a blank
     * search is rejected with a toast before the picker opens.
     */
    private void onAddProductClick() {
        hideSoftKeyboard();
        if (CM01_LesseeCM.isSearchOnGlobalWhenAddDeliveryTask()) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getEditText(R.id.edSearch).getText())) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1555));
                return;
            }
        }
        Intent intent = new Intent(mContext, OrderTaskSelectOrderActivity.class);
        intent.putExtra("selectedOrderNumber", getEditText(R.id.edSearch).getText().toString());
        intent.putParcelableArrayListExtra("selectedOrderList", mSelectedOrderList);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                if (requestCode == RESULT_OK && data != null) {
                    getEditText(R.id.edSearch).clearFocus();
                    getEditText(R.id.edSearch).setText(null);
                    // The picker's total replaces the server count. The label updated next still
                    // subtracts the old selection size; it is corrected when addOrder reaches
                    // refreshStatistics. For example, with 10 reported and 3 newly chosen, it ends
                    // at 7.
                    mReadyOrderNums = data.getIntExtra("TotalOrderCount", 0);
                    updateUnassginOrderCount();
                    addOrder(data.getParcelableArrayListExtra("selectedOrderList"));
                }
            }
        });
    }

    /**
     * Volume, weight, customers and tab labels are recomputed right after the orders are replaced.
     * Product totals follow when the detail request returns, because its callback calls
     * refreshStatistics again. With no orders left, no request is sent and the product list stays
     * empty.
     */
    private void addOrder(List<DeliveryTaskOrderEntity> addList) {
        mSelectedOrderList.clear();
        mSelectedOrderList.addAll(addList);
        refreshStatistics();

        mSelectedOrderProductList.clear();
        if (!mSelectedOrderList.isEmpty()) {
            requestOrderProductData();
        }
        mOrderTaskOrderAdapter.refresh();
        mOrderTaskProductAdapter.refresh();
    }

    /**
     * Removes the row through List.remove, which matches by the entity's equals. The products are
     * cleared and the statistics rebuilt at once. Product rows for the remaining orders are
     * fetched again; after the last order is removed, both lists stay empty.
     */
    private void deleteOrder(DeliveryTaskOrderEntity entity) {
        mSelectedOrderList.remove(entity);
        mSelectedOrderProductList.clear();
        mOrderTaskOrderAdapter.refresh();
        mOrderTaskProductAdapter.refresh();
        refreshStatistics();
        if (!mSelectedOrderList.isEmpty()) {
            requestOrderProductData();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnRight) {
            submitDeliveryTask();

        } else if (i == R.id.btnLeft) {
            onBackPressed();

        } else if (i == R.id.rbtnOrder) {
            // Moves the pager and sets both radio buttons explicitly, so the checked state is
            // right even before onPageSelected fires.
            vpDeilveryTaskVerify.setCurrentItem(0);
            rbtnOrder.setChecked(true);
            rbtnCommodity.setChecked(false);

        } else if (i == R.id.rbtnCommodity) {
            vpDeilveryTaskVerify.setCurrentItem(1);
            rbtnCommodity.setChecked(true);
            rbtnOrder.setChecked(false);

        } else if (i == R.id.llPickWareHouse) {
            // Opens no dialog while the local warehouse list is empty; only a toast is shown.
            if (mMainWareHouseList.isEmpty()) {
                ToastEx.showLong(R.string.label_text_NoWaraHouseInfo);
                return;
            }
            MessageUtils.showSingleChoiceListDialog(mContext, getString(R.string.label_select_warehouse), mMainWareHouseList, mSelectedWareHouse, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                @Override
                public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                    // Items are matched by key, so the current selection is marked even when it is
                    // a different object from the list entry.
                    return item1.getKey().equals(item2.getKey());
                }
            }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                @Override
                public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                    if (selectedItem != null) {
                        mSelectedWareHouse = selectedItem;
                        getTextView(R.id.edtPickWareHouse).setText(mSelectedWareHouse.getValue());
                    }
                }
            });

        } else if (i == R.id.llPickVehicle) {//选择车
            if (mFreeVehicleList.isEmpty()) {
                ToastEx.showLong(R.string.label_text_NoFreeVehicelInfo);
                return;
            }
            MessageUtils.showSingleChoiceListDialog(mContext, getString(R.string.label_select_vehicle), mFreeVehicleList, mSelectedVehicle, new MessageUtils.OnItemEqualsListener<VehicleEntity>() {
                @Override
                public boolean equals(@NonNull VehicleEntity item1, @NonNull VehicleEntity item2) {
                    // Vehicles are matched by VehicleID for the same reason. The read-only vehicle
                    // is built from the task detail and never comes from this list.
                    return item1.getVehicleID().equals(item2.getVehicleID());
                }
            }, new MessageUtils.OnSingleItemsSelectedListener<VehicleEntity>() {
                @Override
                public void OnSingleItemsSelected(@Nullable VehicleEntity selectedItem) {
                    if (selectedItem != null) {
                        selectedVehicle(selectedItem);
                    }
                }
            });
        }
    }

    //选择车
    private void selectedVehicle(VehicleEntity selectedItem) {
        // Sets the capacity bars at once. The stock request runs asynchronously, and its callback
        // recomputes stock counts and the existing load on the vehicle when it returns, so a
        // second vehicle choice replaces the first one's stock map.
        mSelectedVehicle = selectedItem;
        getTextView(R.id.edtPickVehicle).setText(mSelectedVehicle.getVehicleNumber());

        requestVehicleStockProduct(mSelectedVehicle.getVehicleID());

        updateMaxVolumeAndWeight();
    }

    /**
     * 按所选车辆的容积和载重设置进度条最大值,最大值至少为1
     */
    private void updateMaxVolumeAndWeight() {
        // A capacity of "3.2" gives a maximum of 3.2. A value of "0.5", or text that can't be
        // parsed and so reads as 0, gives 1, which keeps the bars from dividing by zero or a tiny
        // maximum.
        double maxVolume = Utils.obj2double(mSelectedVehicle.getVolume(), 0D);
        pbVolume.setMax(maxVolume > 1D ? maxVolume : 1D);
        pbVolume.postInvalidate();

        double maxWeight = Utils.obj2double(mSelectedVehicle.getWeight(), 0D);
        pbWeight.setMax(maxWeight > 1D ? maxWeight : 1D);
        pbWeight.postInvalidate();
    }

    @Override
    public void onBackPressed() {
        // Read-only mode closes without asking. Add mode asks for confirmation first, because the
        // selection is only held in memory.
        if (isReadOnlyMode) {
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.info_exit_infomation)
                    .setNegativeButton(R.string.answer_no, null)
                    .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    protected void onResumeNow() {
        // Registers this activity to receive scanned codes while it is in front. onPause disables
        // scanning again, so a background screen gets no codes.
        ScanHelper.enableScan(this, this);
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // Places the cursor at the end of the code, then performs a click on the add button, which
        // runs onAddProductClick with the scanned text as the search term.
        getEditText(R.id.edSearch).setText(barCode);
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
        getView(R.id.btnAddProduct).performClick();
    }

    @Override
    protected void onDestroy() {
        // Matches initView_WhenOnAddMode, the only place that starts the scan service.
        if (!isReadOnlyMode) {
            ScanHelper.stopScanService(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ScanHelper.disableScan(this);
        super.onPause();
    }

    private void submitDeliveryTask() {
        // Checks run in a fixed order: warehouse (unless matched automatically), then vehicle,
        // then at least one order. The first one that fails shows a toast and stops the submit.
        if (!CM01_LesseeCM.isNeedOrderTaskCanAutoMatchWareHouse() && mSelectedWareHouse == null) {
            ToastEx.show(getString(R.string.label_text_NeedSelectedWarahouse));
            return;
        }
        if (mSelectedVehicle == null) {
            ToastEx.show(getString(R.string.label_text_NeedSelectedVehicle));
            return;
        }
        if (mSelectedOrderList.isEmpty()) {
            ToastEx.show(getString(R.string.info_OrderListCannotBeEmpty));
            return;
        }
        // TODO 超载判断

        StringBuilder str = new StringBuilder();
        // Joins the order ids with commas: A, B and C become "A,B,C". A comma is added only once
        // the builder holds non-blank text, so a blank first id gets no comma after it.
        for (DeliveryTaskOrderEntity entity : mSelectedOrderList) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(str.toString())) {
                str.append(",");
            }
            str.append(entity.getDeliveryOrderID());
        }

        new AsyncGetInterface<AsyncDeliveryTaskDetailSubmitStock>(this, "DeliveryTask.Task.NewCreateTask", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailSubmitStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailSubmitStock data3) {
                try {
                    // A null reply is treated as a network failure. Retry re-runs the whole
                    // submit, checks included, against the current selection.
                    if (data3 == null) {
                        showNetErrorDialog(new Runnable() {
                            @Override
                            public void run() {
                                submitDeliveryTask();
                            }
                        });
                    } else {
                        // A server error keeps the screen open with its message. Success returns
                        // RESULT_OK to the caller and closes.
                        if (data3.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(data3.Message);
                        } else {
                            ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    LogEx.e(TAG, e.getMessage());
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncDeliveryTaskDetailSubmitStock.class)
                .addRequestParams("OrderIds", str.toString())
                .addRequestParams("VehicleID", mSelectedVehicle.getVehicleID())
                .addRequestParams("VehicleNumber", mSelectedVehicle.getVehicleNumber())
                .addRequestParams("WarehouseID", CM01_LesseeCM.isNeedOrderTaskCanAutoMatchWareHouse() ? "" : mSelectedWareHouse.getKey())
                .execute();
    }

    private void requestTaskDetailData() {
        final String deliverTaskID = getIntent().getStringExtra(EXTRA_KEY_STR_DELIVERY_TASK_ID);
        // Without a task id only a toast is shown. The screen stays open with empty lists and no
        // request is made.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(deliverTaskID)) {
            ToastEx.show(getString(R.string.info_MissionNumberCantBeEmpty));
            return;
        }

        new AsyncGetInterface<AsyncDeliveryTaskDetailStock>(this, "DeliveryTask.Task.GetTaskDetail", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailStock data2) {
                if (data2 == null) {
                    showNetErrorDialog(new Runnable() {
                        @Override
                        public void run() {
                            requestTaskDetailData();
                        }
                    });
                } else {
                    try {
                        if (data2.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(data2.Message);
                        } else {
                            //加载产品列表数据
                            if (TextUtils.isEmpty(data2.Data.Products)) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_GoodsNotDownloadedToRelevantDistributionTaskData));
                            } else {

                                // A whitespace-only value passes the isEmpty check above but does
                                // not clear the list before parsing.
                                if (!TextUtils.isEmptyOrOnlyWhiteSpace(data2.Data.Products)) {
                                    mSelectedOrderProductList.clear();
                                }
                                ArrayList<DeliveryTaskVerifyProductEntity> productData = parseProductStockJson(data2.Data.Products);
                                mSelectedOrderProductList.addAll(productData);

                                if (mSelectedOrderProductList.isEmpty()) {
                                    ToastEx.makeTextAndShowShort(getString(R.string.info_GoodsNotDownloadedToRelevantDistributionTaskData));
                                } else {
                                    // The vehicle stock may not be loaded yet. selectedVehicle
                                    // below starts the stock request, and its callback runs the
                                    // conversion again with real stock counts.
                                    convertProductStockCount();
                                    mOrderTaskProductAdapter.refresh();
                                }
                            }

                            //加载订单列表数据
                            if (TextUtils.isEmpty(data2.Data.Orders)) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_DidntGetToRelevantDistributionTaskOrderData));
                            } else {
                                if (!TextUtils.isEmptyOrOnlyWhiteSpace(data2.Data.Orders)) {
                                    mSelectedOrderList.clear();
                                }
                                ArrayList<DeliveryTaskOrderEntity> orderData = JsonUtils.fromJson(data2.Data.Orders, new TypeToken<ArrayList<DeliveryTaskOrderEntity>>() {
                                }.getType());
                                // A null parse result adds nothing, so the empty-list toast below
                                // is shown.
                                if (orderData != null) {
                                    mSelectedOrderList.addAll(orderData);
                                }

                                if (mSelectedOrderList.isEmpty()) {
                                    ToastEx.makeTextAndShowShort(getString(R.string.info_DidntGetToRelevantDistributionTaskOrderData));
                                } else {
                                    mOrderTaskOrderAdapter.refresh();
                                }
                            }

                            //加载车辆列表数据
                            VehicleEntity vehicleData = new VehicleEntity(data2.Data.VehicleID, data2.Data.VehicleNumber, data2.Data.Volume, data2.Data.Weight);
                            // The vehicle is built from the detail fields instead of the free
                            // list. It still goes through selectedVehicle, so the vehicle's
                            // capacity and stock are applied as in add mode.
                            selectedVehicle(vehicleData);

                            //加载仓库名称数据
                            getTextView(R.id.edtPickWareHouse).setText(TextUtils.valueOfNoNull(data2.Data.WareHouseName));

                            // Runs last, after products, orders and the vehicle are in place, so
                            // totals, bars and tab labels reflect the loaded task.
                            refreshStatistics();
                        }
                    } catch (Exception e) {
                        LogEx.e(TAG, e.getMessage());
                        ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                    }
                }

            }
        }, AsyncDeliveryTaskDetailStock.class)
                .addRequestParams("DeliveryTaskID", deliverTaskID).execute();
    }

    private void requestUnassginOrderCount() {
        new AsyncGetInterface<AsyncOrderCount>(mContext, "DeliveryTask.Order.GetUnAssginOrderCount", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncOrderCount>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncOrderCount data1) {
                if (data1 == null) {
                    showNetErrorDialog(new Runnable() {
                        @Override
                        public void run() {
                            requestUnassginOrderCount();
                        }
                    });
                } else {
                    if (data1.isResultHadError()) {
                        ToastEx.makeTextAndShowLong(data1.Message);
                    } else {
                        if (TextUtils.isEmpty(data1.Data.toString())) {
                            ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                        } else {
                            // A count that can't be parsed becomes 0. The label then shows 0 minus
                            // the current selection size.
                            mReadyOrderNums = Utils.obj2int(data1.Data.Count, 0);
                            updateUnassginOrderCount();
                        }
                    }
                }
            }
        }, AsyncOrderCount.class)
                .execute();
    }

    private void updateUnassginOrderCount() {
        // Shows the unassigned orders not yet in this task. For example, 12 reported with 5
        // selected shows 7.
        getTextView(R.id.txvReadyOrders).setText(NumberUtils.getInt(mReadyOrderNums - mSelectedOrderList.size()));
    }

    /**
     * 刷新顶部统计信息
     *
     * @apiNote 改变商品信息时需要调用
     */
    private void refreshStatistics() {
        // LinkedHashMap keeps units in the order they are first met, which fixes the order in the
        // display text. Products that share a unit name add into one entry. A big unit counts only
        // when it is non-blank, while the small unit counts every time.
        HashMap<String, Integer> mStatisticProductCount = new LinkedHashMap<>();//配送统计产品规格数量
        double totalMoney = 0;

        //遍历商品列表数据,初始化小规格商品类型总统计和箱规商品类型总统计
        for (DeliveryTaskVerifyProductEntity product : mSelectedOrderProductList) {
            // The money total adds the small and big sums of each row, each read as 0 when it
            // can't be parsed. The formatted result is stored in mTotalAmount for printing.
            totalMoney += MathUtils.add(Utils.obj2double(product.getSmallTotalSum(), 0D), Utils.obj2double(product.getBigTotalSum(), 0D));
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.getBigUnit())) {
                Integer count = mStatisticProductCount.get(product.getBigUnit());
                if (count == null) {
                    count = 0;
                }
                count += Utils.obj2int(product.getBigCount(), 0);
                mStatisticProductCount.put(product.getBigUnit(), count);
            }
            Integer count = mStatisticProductCount.get(product.getSmallUnit());
            if (count == null) {
                count = 0;
            }
            count += Utils.obj2int(product.getSmallCount(), 0);
            mStatisticProductCount.put(product.getSmallUnit(), count);
        }
        mTotalAmount = NumberUtils.getPrice(totalMoney);
        getTextView(R.id.txvTotalAmount).setText(String.format(TextUtils.getString(R.string.z1020), mTotalAmount));

        //展示规格种类信息
        if (mSelectedOrderProductList.isEmpty()) {
            rbtnCommodity.setText(R.string.label_DeliveryGoods);
        } else {
            rbtnCommodity.setText(String.format(getString(R.string.label_text_distriProducts2), mSelectedOrderProductList.size()));
        }
        // Example: product A with big unit Box count 2 and small unit Bottle count 3, and product
        // B with only Bottle count 4, give Box 2 and Bottle 7, shown as "2Box7Bottle".
        txvTotalDeliveryCount.setText(refreshStatistics_getTotalProductUnitCountDisplayText(mStatisticProductCount));

        double volume = 0D;
        double weight = 0D;
        // Keyed by customer id, so three orders from two customers count as 2 customers.
        Map<String, DeliveryTaskOrderEntity> customerMap = new HashMap<>();
        for (DeliveryTaskOrderEntity entity : mSelectedOrderList) {
            volume += entity.getVolume();
            weight += entity.getWeight();
            customerMap.put(entity.getCustomerID(), entity);
        }
        // The bars show the selected orders' load plus the load already on the vehicle. That load
        // counts as 0 until the vehicle stock reply arrives.
        pbVolume.setProgress((float) MathUtils.add(volume, Utils.obj2double(mVehicleExistingVolume, 0D)));
        pbWeight.setProgress((float) MathUtils.add(weight, Utils.obj2double(mVehicleExistingWeight, 0D)));
        getTextView(R.id.txvCustomerCount).setText(NumberUtils.getInt(customerMap.size()));
        updateUnassginOrderCount();

        if (mSelectedOrderList.isEmpty()) {
            rbtnOrder.setText(R.string.label_ShippingOrder);
        } else {
            rbtnOrder.setText(String.format(getString(R.string.label_text_distriOrders2), mSelectedOrderList.size()));
        }
    }

    /**
     * @param orderStatistics 单位与数量的统计
     * @return 总计的产品数量和单位
     */
    private CharSequence refreshStatistics_getTotalProductUnitCountDisplayText(Map<String, Integer> orderStatistics) {
        // Entries with a null, zero or negative count are skipped. When every entry is skipped, or
        // the map is empty, the text is "0".
        if (orderStatistics == null || orderStatistics.size() == 0) return "0";
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Integer> entry : orderStatistics.entrySet()) {
            Integer value = entry.getValue();
            if (value == null || value < 1) {
                continue;
            }
            result.append(entry.getValue()).append(entry.getKey());
        }
        return result.length() == 0 ? "0" : result;
    }

    private void requestFreeVehicleList() {
        new AsyncGetInterface<AsyncDeliveryFreeVehicle>(this, "DeliveryTask.Vehicle.GetFreeVehicleList", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryFreeVehicle>() {

            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryFreeVehicle data1) {
                if (data1 == null) {
                    showNetErrorDialog(new Runnable() {
                        @Override
                        public void run() {
                            requestFreeVehicleList();
                        }
                    });
                } else {
                    if (data1.isResultHadError()) {
                        ToastEx.makeTextAndShowLong(data1.Message);
                    } else {
                        String vehicleListStr = data1.Data.VehicleList;
                        // An empty list string leaves any earlier vehicle list in place and only
                        // shows a toast.
                        if (TextUtils.isEmpty(vehicleListStr)) {
                            ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                        } else {
                            mFreeVehicleList.clear();
                            List<VehicleEntity> vehicleList = JsonUtils.fromJson(vehicleListStr, new TypeToken<ArrayList<VehicleEntity>>() {
                            }.getType());

                            if (vehicleList != null && !vehicleList.isEmpty()) {
                                mFreeVehicleList.addAll(vehicleList);
                            }
                            // With exactly one free vehicle it is selected automatically, which
                            // also loads its stock and capacity.
                            if (mFreeVehicleList.size() == 1) {
                                selectedVehicle(mFreeVehicleList.get(0));
                            }
                        }
                    }
                }
            }
        }, AsyncDeliveryFreeVehicle.class)
                .execute();
    }

    private void requestOrderProductData() {
        StringBuilder str = new StringBuilder();
        // Every id gets a trailing comma and the last one is removed, so A and B give "A,B". The
        // isEmpty check keeps deleteCharAt from running on an empty builder.
        if (!mSelectedOrderList.isEmpty()) {
            for (DeliveryTaskOrderEntity entity : mSelectedOrderList) {
                str.append(entity.getDeliveryOrderID()).append(",");
            }
            str.deleteCharAt(str.length() - 1);
        }
        // Also catches the case where every id is blank; the request is then skipped with a toast.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(str.toString())) {
            ToastEx.show(getString(R.string.info_OrderNumberCantEmpty));
            return;
        }
        new AsyncGetInterface<AsyncDeliveryTaskDetailStock>(this, "DeliveryTask.Order.GetOrderDetail", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailStock data1) {
                if (data1 == null) {
                    showNetErrorDialog(new Runnable() {
                        @Override
                        public void run() {
                            requestOrderProductData();
                        }
                    });
                } else {
                    try {
                        if (data1.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(data1.Message);
                        } else {
                            if (TextUtils.isEmpty(data1.Data.Products)) {
                                ToastEx.makeTextAndShowLong(getString(R.string.info_DidntGetRelevantDistributionTaskCommodityData));
                            } else {
                                if (!TextUtils.isEmptyOrOnlyWhiteSpace(data1.Data.Products)) {
                                    mSelectedOrderProductList.clear();
                                }
                                ArrayList<DeliveryTaskVerifyProductEntity> productData = parseProductStockJson(data1.Data.Products);
                                mSelectedOrderProductList.addAll(productData);

                                if (mSelectedOrderProductList.isEmpty()) {
                                    ToastEx.makeTextAndShowShort(getString(R.string.info_NoCommodityDataDownloadedTask));
                                    // Printing is offered only while products exist. The button is
                                    // hidden after a reply with no product rows and shown again
                                    // after one with rows.
                                    getView(R.id.btnPrint).setVisibility(View.GONE);
                                } else {
                                    convertProductStockCount();
                                    mOrderTaskProductAdapter.refresh();
                                    getView(R.id.btnPrint).setVisibility(View.VISIBLE);
                                }
                                // Runs whether or not rows came back, so product totals are redone
                                // with the new list or reset to zero.
                                refreshStatistics();
                            }
                        }
                    } catch (Exception e) {
                        LogEx.e(TAG, e.getMessage());
                        ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                    }
                }
            }
        }, AsyncDeliveryTaskDetailStock.class)
                .addRequestParams("OrderIds", str.toString()).execute();
    }

    /**
     * Empty until the first refreshStatistics. startPrint passes it to the print template as is.
     */
    private String mTotalAmount = "";

    /**
     * 车库存字典(Key == 商品ID + 库存状态)
     */
    private final Map<String, VehicleProductEntity> mPidStockStatusAndVehicleProductEntityMap = new HashMap<>();
    /**
     * Filled once in initData. convertProductStockCount looks a SKU up in this map first and falls
     * back to the big map.
     */
    private final Map<String, RS06_ProductConvertEntity> mAallSmallProductConverts = new HashMap<>();
    private final Map<String, RS06_ProductConvertEntity> mAllBigProductConverts = new HashMap<>();
    /**
     * Load already on the selected vehicle, as text from the stock reply. It stays null until that
     * reply and is then added to the order totals.
     */
    private String mVehicleExistingVolume;
    private String mVehicleExistingWeight;

    /**
     * Only the valid-data callback is handled here. It replaces the stock map and then re-applies
     * conversions, the product list and the statistics in that order, because the statistics read
     * unit fields that the conversion sets.
     */
    private void requestVehicleStockProduct(String vehicleID) {
        InterfaceGetVehicleStock.getInstance().requestOnlineOnlyGetJson(mActivity, TextUtils.valueOfNoNull(vehicleID), true,
                new InterfaceGetVehicleStock.OnGetValidDataListener2() {
                    @Override
                    public void onGetValidData(@NonNull String stockProductArrayJson, @NonNull JSONArray stockStatusDetailsArray, @Nullable String usedVolume, @Nullable String usedWeight) {
                        mVehicleExistingVolume = usedVolume;
                        mVehicleExistingWeight = usedWeight;
                        List<VehicleProductEntity> tmpList = JsonUtils.fromJson(stockProductArrayJson, new TypeToken<ArrayList<VehicleProductEntity>>() {
                        }.getType());
                        mPidStockStatusAndVehicleProductEntityMap.clear();
                        if (tmpList != null && !tmpList.isEmpty()) {
                            for (VehicleProductEntity product : tmpList) {
                                // When two rows give the same key, the later one overwrites the
                                // earlier.
                                mPidStockStatusAndVehicleProductEntityMap.put(product.getProductID() + product.getStockSatus(), product);
                            }
                        }
                        convertProductStockCount();
                        mOrderTaskProductAdapter.refresh();
                        refreshStatistics();
                    }
                });
    }

    /**
     * 根据车库存和转换规格,填充商品的大小单位及对应的库存数量
     */
    private void convertProductStockCount() {
        // For each product row it sets the small stock from the vehicle map, then finds a
        // conversion. With a conversion it fills both unit names from the database and, when a big
        // product id exists, the big stock under that id and the same stock status. Without one it
        // clears the big count, unit and stock.
        for (DeliveryTaskVerifyProductEntity entity : mSelectedOrderProductList) {
            final String productID = entity.getSKU();
            final String stockStatus = entity.getStockSatus();
            // The key is the SKU joined directly to the stock status with no separator, the same
            // way the map is filled from vehicle stock. For example, SKU "P1" with status "0"
            // looks up "P10". Both sides must build the key the same way or no stock count is
            // found. When no entry matches, the vehicle holds none and the small stock count is 0.
            VehicleProductEntity productPidStockState = mPidStockStatusAndVehicleProductEntityMap.get(productID + stockStatus);
            entity.setSmallStockCount(productPidStockState != null ? Utils.obj2int(productPidStockState.getCount(), 0) : 0);

            // The SKU may appear in either the small or the big conversion map, so both are tried
            // before treating the product as having no conversion.
            RS06_ProductConvertEntity convert = mAallSmallProductConverts.get(productID);
            if (convert == null) {
                convert = mAllBigProductConverts.get(productID);
            }
            if (convert != null) {
                String bigPid = convert.getBigPackProductID();
                entity.setSmallUnit(DBHelper.getString(R.string.sql_get_product_unit_id, convert.getSamllPackProductID()));
                entity.setBigUnit(DBHelper.getString(R.string.sql_get_product_unit_id, bigPid));
                // With a conversion but a blank big product id, the big stock count keeps whatever
                // value it had before.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(bigPid)) {
                    productPidStockState = mPidStockStatusAndVehicleProductEntityMap.get(bigPid + stockStatus);
                    entity.setBigStockCount(productPidStockState != null ? Utils.obj2int(productPidStockState.getCount(), 0) : 0);
                }
            } else {
                entity.setBigStockCount(0);
                entity.setBigCount(null);
                entity.setBigUnit(null);
            }
        }
    }

    private void startPrint() {
        // Needs at least one product row. The order count and vehicle number may still be zero or
        // empty.
        if (mSelectedOrderProductList.isEmpty()) {
            ToastEx.show(getString(R.string.info_CommodityDataCantBeEmpty));
            return;
        }
        DeliveryTaskDetailPrintTemplate t = new DeliveryTaskDetailPrintTemplate(this);
        t.setCustomerInventoryProductList(mSelectedOrderProductList);
        t.setTotalMoney(mTotalAmount);
        // The time comes from the app's inner clock, not the device clock, formatted as
        // year-month-day hours:minutes:seconds.
        String date = VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss");
        t.setPrintTime(date);
        t.setOrderNum(NumberUtils.getInt(mSelectedOrderList.size()));
        // Prints an empty vehicle number when none is selected yet.
        t.setVehicleNumber(TextUtils.valueOfNoNull(mSelectedVehicle == null ? "" : mSelectedVehicle.getVehicleNumber()));
        t.printNowAfterShowSelectPrintOrShareDialog(this);
    }

    /**
     * Pages over a fixed list of views created in initView_List. The same view objects are added
     * and removed each time instead of being rebuilt.
     */
    public static class DeilveryTaskVerifyFragmentAdapter extends PagerAdapter {
        private final List<View> mViewList;

        DeilveryTaskVerifyFragmentAdapter(List<View> list) {
            mViewList = list;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself, so an identity check is enough to
            // match a view to its page.
            return view == object;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(mViewList.get(position));
        }
    }

    /**
     * @param hint 展示一个错误对话框并询问是否重试,即提供一个操作提供给调用方
     */
    private void showNetErrorDialog(final Runnable hint) {
        // The dialog can't be dismissed with back or an outside tap, so the user must either retry
        // or leave. Retry runs the runnable, which repeats the failed request. Cancel closes the
        // screen with result code 2.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.label_Net_error_info_message)
                .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        hint.run();
                    }
                })
                .setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        setResult(2);
                        finish();
                    }
                })
                .create();
        dialog.show();
    }
}
