/*
 * Builds a vehicle loading bill on one screen. It shows the chosen products in a tree list and
 * lets the user find more by hardware scan, camera scan, typed search or a product picker. It
 * keeps a running money total and submits only the rows that carry a load count. SelectedInfoModel
 * holds all selection state, seeded from JSON intent extras, and every add path ends in
 * addProductList, which updates the model before refreshing the tree adapter. Scanner, camera and
 * search-box input all flow into onBarCodeScanned, which swaps the tree list for a filtered search
 * list until resetInputArea swaps them back. Subclasses supply the title, warehouse picking, the
 * request API name and the request parameters.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.app.Activity;
import android.content.BroadcastReceiver;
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
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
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
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface.RequestBaseParams;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.adapter.SellSearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU;

/**
 * onCreate fixes the call order: initData, initView, refreshTotalAmount, then an online stock
 * request whose callback refreshes both lists and the total.
 */
public abstract class AbsBaseLoadingActivity_MPU extends VSfaBaseActivity {
    /**
     * Intent extra holding a JSON array of VehicleProductDetailEntity_MPU rows, which
     * SelectedInfoModel parses to seed the selection when the screen opens.
     */
    public static final String EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY = "接受外界传递的装车单明细 列表的key";
    private static final String TAG = AbsBaseLoadingActivity_MPU.class.getSimpleName();

    /**
     * Tree adapter over the selected products. addProductList null-checks it, but the sort menu
     * and the stock callback call it directly, so it has to be set before either of those runs.
     */
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapter;
    protected NLevelRecyclerTreeView mListView;
    /**
     * Created in initData. initView_WareHouseBar reads the warehouse name from it during initView,
     * which is why initData has to run first.
     */
    protected SelectedInfoModel mSelectedInfoModel;
    /**
     * Created in initView_SearchBar with no items; the warehouse stock callback in onCreate
     * supplies its original items later.
     */
    protected SellSearchResultAdapter_MPU mSearchResultAdapter;
    /**
     * A null value means no receiver is registered. initView_TongJiBar checks this so it registers
     * only once, and onDestroy checks it so it unregisters only once.
     */
    protected BroadcastReceiver mBroadcastReceiverFactloadCountChanged = null;

    /**
     * Merges SKU+status keys into the model, then refreshes the tree and scrolls to the top, where
     * the model puts new keys. A null or empty list changes nothing in the model but still
     * refreshes and shows the success toast when an adapter exists.
     */
    protected void addProductList(@Nullable List<String> skuStatusList) {
        mSelectedInfoModel.addProductList(skuStatusList);
        if (mAdapter != null) {
            mAdapter.refresh();
            mListView.smoothScrollToPosition(0);
            ToastEx.show("添加成功");
        }
    }

    /**
     * The model reads both JSON extras from this activity's intent, so the intent must be set
     * before onCreate reaches this point.
     */
    protected void initData() {
        mSelectedInfoModel = new SelectedInfoModel(this);
    }

    /**
     * The layout is set first because every initView_ step after it looks up views in that layout.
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

    protected void initView_ListView() {
        mListView = ((NLevelRecyclerTreeView) findViewById(R.id.exList));

        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView parent, NLevelRecyclerTreeView.NLevelTreeNode node) {
                // Returning true consumes every node click, and nothing else happens here.
                return true;
            }
        });
    }

    protected void initView_SearchBar() {
        // The scanner callback is held through a weak listener, so the service does not keep the
        // activity alive; onDestroy disables scanning and stops the service.
        ScanHelper.startScanService(this);
        ScanHelper.enableScan(this, new ScanHelper.OnBarCodeScannedWeakListener<AbsBaseLoadingActivity_MPU>(this) {
            @Override
            public void onBarCodeScanned(@NonNull AbsBaseLoadingActivity_MPU parent, @NonNull String barCode) {
                parent.onBarCodeScanned(barCode);
            }
        });

        findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanClick();
            }
        });

        // Typed text takes the same path as a scan, so typing filters the search list and a blank
        // value returns to the tree list.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChangedEx(Editable s) {
                onBarCodeScanned(s.toString());
            }
        });

        ListView searchList = ((ListViewEx) findViewById(R.id.lvSearchResult));
        searchList.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        searchList.setAdapter(mSearchResultAdapter = new SellSearchResultAdapter_MPU(this, null));
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The input is reset first so the tree list is visible again before addProductList
                // scrolls it. The key added is SKU followed by stock status, the same form the
                // model stores.
                resetInputArea();
                ProductSKUStockEntity productSKUStockEntity = mSearchResultAdapter.getItem(position);
                if(productSKUStockEntity !=null) {
                    addProductList(Collections.singletonList(productSKUStockEntity.getSKU() + productSKUStockEntity.getStockStatus()));
                }
            }
        });

        findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives the current selection list, and the list it returns under
                // INTENT_KEY_SELCTED_PRODUCTS is merged through addProductList.
                SelectProductActivity_MPU.start(mActivity, mSelectedInfoModel.mSelectedSKUStatusList, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        if (requestCode == Activity.RESULT_OK && (null != data)) {
                            ArrayList<String> selectedProducts = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                            addProductList(selectedProducts);
                        }
                    }
                });
            }
        });
    }

    private void initView_SortBar() {
        getTextView(R.id.btnSort).setText("添加顺序排序");
        getView(R.id.btnSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up icon marks the menu as open. Both dismissing the menu and choosing an
                // item put the down icon back.
                Drawable drawableUp = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_in);//使用上弹簧图
                drawableUp.setBounds(0, 0, drawableUp.getMinimumWidth(), drawableUp.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawableUp, null);

                List<TreeNodeEntity> treeNodeEntityList = new ArrayList<>();

                TreeNodeEntity entity1 = new TreeNodeEntity();
                entity1.setNodeKey("02");
                entity1.setNodeName("名称排序");
                treeNodeEntityList.add(entity1);

                TreeNodeEntity entity2 = new TreeNodeEntity();
                entity2.setNodeKey("01");
                entity2.setNodeName("添加顺序排序");
                // The add-order entry is built second but inserted at index 0, so it lists first.
                treeNodeEntityList.add(0, entity2);

                TreePopupWindow treePopupWindow = new TreePopupWindow<TreeNodeEntity>(mActivity, treeNodeEntityList);
                treePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Drawable drawableDown = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);//使用下弹簧图
                        drawableDown.setBounds(0, 0, drawableDown.getMinimumWidth(), drawableDown.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawableDown, null);
                    }
                });
                treePopupWindow.setOnTreeNodeClickListener(new TreePopupWindow.OnTreeNodeClickListener<TreeNodeEntity>() {
                    @Override
                    public void onTreeNodeClick(TreeNodeEntity node) {
                        // Key 01 restores the adapter through a plain refresh and key 02 sorts by
                        // name. Any other key only resets the icon.
                        switch (TextUtils.valueOfNoNull(node.getNodeKey())) {
                            case "01":
                                mAdapter.refresh();
                                getTextView(R.id.btnSort).setText("添加顺序排序");
                                break;
                            case "02":
                                mAdapter.sortByName();
                                getTextView(R.id.btnSort).setText("名称排序");
                                break;
                        }

                        Drawable drawableDown = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);//使用下弹簧图
                        drawableDown.setBounds(0, 0, drawableDown.getMinimumWidth(), drawableDown.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawableDown, null);
                    }
                });
                treePopupWindow.showAsDropDown(getTextView(R.id.btnSort));
            }
        });
    }

    protected void initView_TitleBar() {
        //--------左侧按钮----------
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //--------标题----------
        ((TextView) findViewById(R.id.txvTitle)).setText(initView_TitleBar_getTitle());

        //--------右侧按钮----------
        TextView btnRight = (TextView) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_done);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is refused with a toast when offline. When online, the user has to
                // confirm before save runs, and the No button only dismisses the dialog.
                if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext()))
                    ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
                else
                    MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_save, R.string.answer_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, R.string.answer_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                        }
                    });
            }
        });
    }

    protected void initView_TongJiBar() {
        // The statistics bar is shown only when the CM01_LesseeCM setting allows it. The receiver
        // below is registered whether or not the bar is visible.
        getView(R.id.layout_tongji).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
        if (this.mBroadcastReceiverFactloadCountChanged == null) {
            // Each ACTION_FACTLOAD_COUNT_CHANGED broadcast recomputes the money total from the
            // model.
            this.mBroadcastReceiverFactloadCountChanged = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshTotalAmount();
                }
            };
            LocalBroadcastUtils.registerReceiver(this.mBroadcastReceiverFactloadCountChanged,
                    new IntentFilter("ACTION_FACTLOAD_COUNT_CHANGED"));
        }
    }

    protected void initView_WareHouseBar() {
        // Changing the warehouse first asks for confirmation, then hands off to the subclass's
        // pickWareHouse.
        final View pickWareHouseView = getView(R.id.llPickWareHouse);
        pickWareHouseView.setVisibility(View.VISIBLE);
        pickWareHouseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_warn_msg,
                        R.string.answer_no, null,
                        R.string.answer_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pickWareHouse();
                            }
                        });
            }
        });
        // Shows the warehouse name from the loading bill extra, or an empty name when no bill was
        // passed.
        getTextView(R.id.edtPickWareHouse).setText(TextUtils.valueOfNoNull(mSelectedInfoModel.getWarehouseName()));
    }

    @Override
    public void onBackPressed() {
        // The exit prompt appears only when the search box is empty and the results panel is
        // hidden. Otherwise the first back press just closes the search and shows the tree list
        // again.
        if ((getEditText(R.id.edSearch).getText().toString().equals("")) &&
                (findViewById(R.id.rlSearchResult).getVisibility() == View.GONE)) {
            MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel, R.string.answer_no, null,
                    R.string.answer_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            resetInputArea();
        }
    }

    /**
     * Blank input returns to the tree list. Any other input hides the tree, shows the results
     * panel, gives the adapter the current selection and filters by the trimmed code, so " 6901 "
     * filters by "6901".
     */
    protected void onBarCodeScanned(String barCode) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
            resetInputArea();
        } else {
            mListView.setVisibility(View.GONE);
            findViewById(R.id.rlSearchResult).setVisibility(View.VISIBLE);

            // The cast holds because mSelectedSKUStatusList is created as an ArrayList.
            mSearchResultAdapter.setSelectedProductSkuAndStatusList((ArrayList<String>) mSelectedInfoModel.mSelectedSKUStatusList);
            mSearchResultAdapter.filter(barCode.trim());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
        refreshTotalAmount();
        // Stock is requested for the bill's warehouse ID, which is empty when no bill was passed.
        // The callback loads the stock rows into the search adapter and then refreshes the search
        // list, the tree and the total.
        InterfaceGetWarehouseStock.getInstance().requestOnline(this, mSelectedInfoModel.getWarehouseID(), new Runnable() {
            @Override
            public void run() {
                mSearchResultAdapter.setOriginalItems(InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntityList());
                mSearchResultAdapter.refresh();
                mAdapter.refresh();
                refreshTotalAmount();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Undoes the setup from initView: scanning stops, and the receiver is unregistered before
        // the base teardown. The field is set back to null so a repeat call skips the unregister.
        ScanHelper.disableScan(this);
        ScanHelper.stopScanService(this);

        if (mBroadcastReceiverFactloadCountChanged != null) {
            LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiverFactloadCountChanged);
            mBroadcastReceiverFactloadCountChanged = null;
        }
        super.onDestroy();
    }

    protected void onScanClick() {
        // Opens the camera scanner. QrScanHelper.onResult pulls the code from the result, and the
        // value passes through valueOfNoNull before reaching onBarCodeScanned, where a blank value
        // resets the input area.
        startActivityForResult(new Intent(mContext, CaptureActivity.class), new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, requestCode, data)));
            }
        });
    }

    /**
     * Adds count times standard price over every selected row whose use type C042.isHadValidPrice
     * accepts. Each row's unit is found by SKU and then product ID, and rows with no unit map or
     * no matching unit add nothing. For example, a count of 3 at a standard price of 2.50 adds
     * 7.50. Each conversion passes 0.0 as its default.
     */
    protected void refreshTotalAmount() {
        // Layouts without a total view skip the work entirely.
        if (getTextView(R.id.txvTotalAmount) == null) {
            return;
        }
        BigDecimal totalPrice = BigDecimal.ZERO;
        // The SKU-to-product-ID unit maps are loaded once per call rather than once per row.
        Map<String, Map<String, ProductUnitEntity>> unitList = new ProductUnitEntity.Dao().getSKUAndUnitIdAndUnitMaps();
        //从带加单的产品列表中，获取有效价格的金额相加，并显示到合计中
        for (VehicleProductDetailEntity_MPU item : mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.values()) {
            if (!C042.isHadValidPrice(item.getUseTypeKey())) {
                continue;
            }
            Map<String, ProductUnitEntity> listMap = unitList.get(item.getSKU());
            if (listMap == null || listMap.size() <= 0) continue;
            ProductUnitEntity productUnitEntity = listMap.get(item.getProductID());
            if (productUnitEntity != null) {
                BigDecimal price = Utils.obj2BigDecimal(productUnitEntity.getStandardPrice(), 0.0);
                BigDecimal amount = Utils.obj2BigDecimal(item.getFactLoadCount(), 0.0).multiply(price);
                totalPrice = totalPrice.add(amount);
            }
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalPrice));
    }

    /**
     * Every return to the tree list goes through here: it hides the keyboard, clears the search
     * box and removes its focus, and hides the results panel.
     */
    protected final void resetInputArea() {
        hideSoftKeyboard();
        getEditText(R.id.edSearch).setText("");
        getEditText(R.id.edSearch).clearFocus();

        findViewById(R.id.rlSearchResult).setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    protected void save() {
        // Only rows with a non-zero load count are collected. An empty list shows a toast and
        // sends no request.
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> loadBillDetalParamsList = mSelectedInfoModel.save_getNeedSaveList();
        if (loadBillDetalParamsList.isEmpty()) {
            ToastEx.makeTextAndShowShort("没有数据需要保存!");
            return;
        }
        new AsyncGetInterface<AbsBaseLoadingListActivity.AsyncResponseChild>(this,
                save_getRequestApiName(), save_getRequestParams(loadBillDetalParamsList),
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AbsBaseLoadingListActivity.AsyncResponseChild>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable AbsBaseLoadingListActivity.AsyncResponseChild response) {
                        // A null response or a ResultCode of 100 or more keeps the screen open.
                        // Any other result sets RESULT_OK and finishes the activity.
                        if (response == null) {
                            ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
                        } else if (response.ResultCode >= 100) {
                            MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), response.Message);
                        } else {
                            ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                }, AbsBaseLoadingListActivity.AsyncResponseChild.class).setDialogMessage(getString(R.string.label_IsSubmitingDataMsg)).execute();
    }

    /**
     * Text shown in the title bar.
     */
    protected abstract CharSequence initView_TitleBar_getTitle();

    /**
     * Runs after the user confirms the warehouse change.
     */
    protected abstract void pickWareHouse();

    /**
     * Name of the API that save calls.
     */
    protected abstract String save_getRequestApiName();

    /**
     * Wraps the non-zero detail rows into the request that save sends.
     */
    protected abstract RequestBaseParams save_getRequestParams(List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> loadBillDetalParamsList);


    /**
     * Selection is kept as three linked structures: the ordered SKU+status keys, the use types for
     * each key, and detail rows keyed by SKU+status+use type+product ID. For example, SKU A100
     * with status 01, use type 02 and product P7 gives the skuStatus A10001 and the row key
     * A1000102P7.
     */
    public static class SelectedInfoModel {
        protected final List<String> mSelectedSKUStatusList = new ArrayList<>();
        protected final Map<String, List<String>> mSelectedSKUStatusAndUseTypeListMap = new HashMap<>();
        protected final Map<String, VehicleProductDetailEntity_MPU> mSelectedSKUStatusUseTypeUPidAndEntityMap = new HashMap<>();
        /**
         * Parsed from a second intent extra; it stays null when that extra is absent, and the
         * warehouse getters fall back to empty strings in that case.
         */
        private VehicleLoadingBillEntity mVehicleLoadingBillEntity;

        public SelectedInfoModel(BaseActivity activity) {
            // Keys keep the order they are first seen in, and duplicates are skipped. Each row is
            // stored under its own getSKUStatusUseTypeUPidAsKey, which has to match the keys
            // composed in getSelectedVehicleProductDetailEntity for those lookups to find these
            // rows.
            List<VehicleProductDetailEntity_MPU> detailEntityList = JsonUtils.fromJson(activity.getIntent().getStringExtra(EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY), new TypeToken<ArrayList<VehicleProductDetailEntity_MPU>>() {
            }.getType());
            if (null != detailEntityList && detailEntityList.size() > 0) {
                for (VehicleProductDetailEntity_MPU item : detailEntityList) {
                    String skuStatus = item.getSKU() + item.getStockSatus();
                    if (!mSelectedSKUStatusList.contains(skuStatus)) {
                        mSelectedSKUStatusList.add(skuStatus);
                    }
                    addUseType(skuStatus, item.getUseTypeKey());
                    mSelectedSKUStatusUseTypeUPidAndEntityMap.put(item.getSKUStatusUseTypeUPidAsKey(), item);
                }
            }
            mVehicleLoadingBillEntity = JsonUtils.fromJson(activity.getIntent().getStringExtra("接受外界传递的装车单key"), VehicleLoadingBillEntity.class);
        }

        /**
         * New keys go to the front, so the latest additions lead the list. Every key in the input,
         * new or already present, gets use type 01 if it does not have it yet.
         */
        public void addProductList(@Nullable List<String> skuStatusList) {
            if (skuStatusList != null && !skuStatusList.isEmpty()) {
                for (String skuStatus : skuStatusList) {
                    if (!this.mSelectedSKUStatusList.contains(skuStatus)) {
                        this.mSelectedSKUStatusList.add(0, skuStatus);
                    }
                    addUseType(skuStatus, "01");
                }
            }
        }

        /**
         * Creates the list on first use and ignores a use type that is already there, so each use
         * type appears once per key, in the order it was added.
         */
        public void addUseType(String skuStatus, String useType) {
            List<String> useTypeList = mSelectedSKUStatusAndUseTypeListMap.get(skuStatus);
            if (useTypeList == null) {
                mSelectedSKUStatusAndUseTypeListMap.put(skuStatus, useTypeList = new ArrayList<>());
            }
            if (!useTypeList.contains(useType)) {
                useTypeList.add(useType);
            }
        }

        /**
         * Returns the stored row, or creates and stores a new one, so repeated calls for the same
         * key share one object. A new row takes the last two characters of skuStatus as the stock
         * status, so A10001 splits into A100 and 01. New rows are marked as not resource, which
         * lets removeUseType drop them outright.
         */
        @NonNull
        public VehicleProductDetailEntity_MPU getSelectedVehicleProductDetailEntity(String skuStatus, String useType, ProductUnitEntity unitEntity) {
            String key = skuStatus + useType + unitEntity.getProductID();
            VehicleProductDetailEntity_MPU selectedEntity;
            if (mSelectedSKUStatusUseTypeUPidAndEntityMap.containsKey(key)) {
                selectedEntity = mSelectedSKUStatusUseTypeUPidAndEntityMap.get(key);
            } else {
                String sku = skuStatus.substring(0, skuStatus.length() - 2);
                String stockStatus = skuStatus.substring(sku.length());

                selectedEntity = new VehicleProductDetailEntity_MPU();
                selectedEntity.setResource(false);
                selectedEntity.setUseTypeKey(useType);
                selectedEntity.setSKU(sku);
                selectedEntity.setStockSatus(stockStatus);
                selectedEntity.setSpec(unitEntity.getSpec());
                selectedEntity.setProductID(unitEntity.getProductID());
                selectedEntity.setProductUnit(unitEntity.getUnit());
                selectedEntity.setProductName(unitEntity.getProductName());
                mSelectedSKUStatusUseTypeUPidAndEntityMap.put(key, selectedEntity);
            }
            return selectedEntity;
        }

        /**
         * A missing key yields a new empty list that is not stored, so adding to that list does
         * not change the model.
         */
        @NonNull
        public List<String> getUseTypeList(String skuStatus) {
            List<String> resultList = mSelectedSKUStatusAndUseTypeListMap.get(skuStatus);
            if (resultList == null) resultList = new ArrayList<>();
            return resultList;
        }

        @Nullable
        public VehicleLoadingBillEntity getVehicleLoadingBillEntity() {
            return mVehicleLoadingBillEntity;
        }

        @NonNull
        public String getWarehouseID() {
            return mVehicleLoadingBillEntity == null ? "" : mVehicleLoadingBillEntity.getWarehouseID();
        }

        @NonNull
        public String getWarehouseName() {
            return mVehicleLoadingBillEntity == null ? "" : mVehicleLoadingBillEntity.getWarehouseName();
        }

        /**
         * @return 如果不需要再显示使用类型则返回true
         */
        public boolean removeUseType(String skuStatus, String useType) {
            // An unknown skuStatus returns true at once. Otherwise the method walks every unit of
            // the SKU with the same two-character status split used when rows are created.
            List<String> useTypeList = mSelectedSKUStatusAndUseTypeListMap.get(skuStatus);
            if (useTypeList == null) {
                return true;
            }
            boolean isHadCount = false;
            String sku = skuStatus.substring(0, skuStatus.length() - 2);

            ProductUnitEntity.Dao dao = new ProductUnitEntity.Dao();
            List<ProductUnitEntity> productUnitEntityList = dao.getUnitList(sku);
            for (ProductUnitEntity productUnitEntity : productUnitEntityList) {
                String key = skuStatus + useType + productUnitEntity.getProductID();
                VehicleProductDetailEntity_MPU detailEntity = mSelectedSKUStatusUseTypeUPidAndEntityMap.get(key);
                if (detailEntity == null) {
                    continue;
                }
                if (detailEntity.isResource()) {//原始明细标记为待删除
                    isHadCount = true;
                    // The row stays in the map with a count of 0, which save_getNeedSaveList
                    // skips.
                    detailEntity.setFactLoadCount("0");
                } else {
                    mSelectedSKUStatusUseTypeUPidAndEntityMap.remove(key);
                }
            }

            // If any resource row was kept, the use type stays and false is returned. Only when
            // none were kept is the use type removed and true returned.
            if (isHadCount) return false;

            useTypeList.remove(useType);
            return true;
        }

        @NonNull
        public List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> save_getNeedSaveList() {
            // Rows come out in HashMap order, not in selection order.
            List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> result = new ArrayList<>();
            for (VehicleProductDetailEntity_MPU detailEntityMPU : mSelectedSKUStatusUseTypeUPidAndEntityMap.values()) {
                // Uses obj2int with a default of 0, so rows whose count reads as 0 are skipped,
                // including the zeroed rows from removeUseType.
                if (Utils.obj2int(detailEntityMPU.getFactLoadCount(), 0) == 0) continue;
                result.add(VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(detailEntityMPU));
            }
            return result;
        }
    }
}
