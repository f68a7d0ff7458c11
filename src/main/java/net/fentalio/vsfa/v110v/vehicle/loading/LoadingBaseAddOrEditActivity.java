/*
 * Runs the shared screen for adding or editing a vehicle loading bill. Loading lines come in from
 * an intent extra and are kept in mDetailList. The user then adds products by search, barcode, QR
 * scan or a picker screen. After the layout is built, onCreate loads warehouse stock online into a
 * map keyed by product ID plus stock status. That stock feeds the search adapter, the price total
 * and the picker, and only after it loads is the free vehicle list requested. Saving turns lines
 * with a nonzero load count into request rows, which a subclass posts through its API name and
 * parameters.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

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
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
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
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.adapter.SellSearchResultAdapter;
import net.fentalio.vsfa.v111v.ordertask.OrderTaskAddOrReviewActivity;
import net.fentalio.vsfa.v111v.ordertask.entity.VehicleEntity;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class LoadingBaseAddOrEditActivity extends VSfaBaseActivity
{
    /**
     * Intent extra key whose value is a JSON array of VehicleProductDetailEntity, read by
     * initData_getCurrentObjectProductCount to seed the detail list.
     */
    public static final String EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY = "接受外界传递的装车单明细 列表的key";

    /**
     * Online warehouse stock, keyed by product ID concatenated with stock status, for example "P1"
     * and "2" give "P12". It is replaced on each successful stock load and read by every price and
     * lookup step.
     */
    protected final Map<String, ProductEntity> mPidStatusAndEntityMapOnline = new HashMap<>();
    /**
     * Loading lines shown in the tree list. addProductList inserts at index 0, so the newest
     * product sits first, and no two lines share a product ID plus stock status key.
     */
    protected final List<VehicleProductDetailEntity> mDetailList = new ArrayList<>();
    /**
     * Flattened online stock list, rebuilt from the map after each stock load and given to the
     * search adapter and the product picker.
     */
    protected final ArrayList<ProductEntity> mSkuProductEntityListOnline = new ArrayList<>();
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapter;
    protected NLevelRecyclerTreeView mListView;
    protected SellSearchResultAdapter mSearchResultAdapter;
    protected VehicleEntity mSelectedVehicle;
    /**
     * Vehicles returned by the free-vehicle request, offered in the pick dialog and empty until
     * that request succeeds.
     */
    private final List<VehicleEntity> mFreeVehicleList = new ArrayList<>();
    /**
     * Stays null unless the incoming bill supplies a warehouse ID before the stock request.
     */
    protected String mWarehouseID = null;
    protected BroadcastReceiver mBroadcastReceiverFactloadCountChanged = null;

    /**
     * Converts each product into a loading line with a load count of "0". When the product has a
     * big pack, a child line is attached that takes its name, ID, count and unit from the big pack
     * but its SKU, spec and stock status from the base product. Products whose key is already in
     * mDetailList are skipped. Because earlier items from the same call are already inserted,
     * duplicates inside pProductEntityList are also added once.
     */
    protected void addProductList(List<ProductEntity> pProductEntityList)
    {
        for(ProductEntity entity:pProductEntityList)
        {
            VehicleProductDetailEntity vehicleProductDetailEntity = new VehicleProductDetailEntity();
            vehicleProductDetailEntity.setResource(false);
            vehicleProductDetailEntity.setProductID(entity.getTID());
            vehicleProductDetailEntity.setProductName(entity.getProductName());
            vehicleProductDetailEntity.setStockSatus(entity.getStockSatus());
            vehicleProductDetailEntity.setProductStockCount(NumberUtils.getInt(entity.getCount()));
            vehicleProductDetailEntity.setSKU(entity.getTID());
            vehicleProductDetailEntity.setSpec(entity.getSpec());
            vehicleProductDetailEntity.setFactLoadCount("0");
            vehicleProductDetailEntity.setProductUnit(entity.getProductUnit());
            if(entity.getBigPackProductEntity() != null)
            {
                ProductEntity entityBigPack = entity.getBigPackProductEntity();
                VehicleProductDetailEntity entityDealBigPack = new VehicleProductDetailEntity();
                entityDealBigPack.setResource(false);
                entityDealBigPack.setProductID(entityBigPack.getTID());
                entityDealBigPack.setProductName(entityBigPack.getProductName());
                entityDealBigPack.setStockSatus(entity.getStockSatus());
                entityDealBigPack.setProductStockCount(NumberUtils.getInt(entityBigPack.getCount()));
                entityDealBigPack.setSKU(entity.getTID());
                entityDealBigPack.setSpec(entity.getSpec());
                entityDealBigPack.setFactLoadCount("0");
                entityDealBigPack.setProductUnit(entityBigPack.getProductUnit());
                vehicleProductDetailEntity.setBigPackEntity(entityDealBigPack);
            }

            // The duplicate check compares the string concatenation of product ID and stock status
            // against every existing line, not only the first match.
            boolean isAdd = true;
            for(VehicleProductDetailEntity itemDetail:mDetailList){
                String curSKUStatus=TextUtils.valueOfNoNull(itemDetail.getProductID()+itemDetail.getStockSatus());
                String newSKUStatus=vehicleProductDetailEntity.getProductID()+vehicleProductDetailEntity.getStockSatus();
                if(curSKUStatus.equals(newSKUStatus)) {
                    isAdd = false;
                }
            }
            if(isAdd)
            {
                // Inserting at the front puts the newest product at the top of the list.
                mDetailList.add(0,vehicleProductDetailEntity);
            }
        }
    }

    /**
     * Maps each loading line back to its online stock entity, in mDetailList order. A line with no
     * stock entry yet, for example before the stock request returns, adds a null element rather
     * than being skipped.
     */
    protected ArrayList<ProductEntity> getSelectedProductEntityList()
    {
        ArrayList<ProductEntity> entityList = new ArrayList<>();
        for(VehicleProductDetailEntity vehicleProductDetailEntity:mDetailList)
        {
            String pid = vehicleProductDetailEntity.getProductID();
            String status = vehicleProductDetailEntity.getStockSatus();
            ProductEntity entity = mPidStatusAndEntityMapOnline.get(pid+status);
            entityList.add(entity);
        }
        return entityList;
    }

    @Nullable
    protected VehicleLoadingBillEntity getVehicleLoadingBillEntity()
    {
        // Parses the bill JSON from the intent on every call, so each caller gets a fresh object.
        // The result is nullable, and callers check it before use.
        return JsonUtils.fromJson(getIntent().getStringExtra("接受外界传递的装车单key"), VehicleLoadingBillEntity.class);
    }

    /**
     * Takes the warehouse ID from the incoming bill if there is one, otherwise keeps the current
     * mWarehouseID, and requests that warehouse's stock.
     */
    protected void getWarehouseStockOnline()
    {
        VehicleLoadingBillEntity billEntity = getVehicleLoadingBillEntity();
        if(billEntity != null)
            mWarehouseID = billEntity.getWarehouseID();
        InterfaceGetWarehouseStock.getInstance().requestOnlineOnlyGetJson(mActivity, mWarehouseID, new InterfaceGetWarehouseStock.OnGetValidDataListener()
        {
            @Override
            public void onGetValidData(@NonNull String jsonData, @NonNull JSONArray data) throws JSONException
            {
                // The map and the flat list are both cleared before refilling, so a repeated load
                // replaces stock instead of merging it.
                mPidStatusAndEntityMapOnline.clear();
                mPidStatusAndEntityMapOnline.putAll(InterfaceGetWarehouseStock.parseStockJson(data));

                mSkuProductEntityListOnline.clear();
                mSkuProductEntityListOnline.addAll(InterfaceGetWarehouseStock.convertProductUnit(mContext,mPidStatusAndEntityMapOnline));
                mSearchResultAdapter.setOriginalItems(mSkuProductEntityListOnline);
                mSearchResultAdapter.refresh();
                // mAdapter is never assigned in this class, so it is null-checked before
                // refreshing.
                if(mAdapter!=null) {
                    mAdapter.refresh();
                }
                // Prices become available only now, so the total is recomputed here. The total
                // computed in onCreate skips every line whose stock is missing.
                refreshTotalAmount();
                // Chained after stock arrives, so the free vehicle list is requested only when the
                // stock request succeeds.
                requestFreeVehicleList();
            }
        });
    }

    /**
     * Seeds mDetailList from the intent extra; a null or empty parse leaves it empty. It must run
     * before initView and the stock load so those see the passed lines.
     */
    protected void initData()
    {
        List<VehicleProductDetailEntity> detailList = initData_getCurrentObjectProductCount();
        if(detailList!=null&&detailList.size()>0)
            mDetailList.addAll(detailList);
    }

    @Nullable
    protected List<VehicleProductDetailEntity> initData_getCurrentObjectProductCount()
    {
        String json = getIntent().getStringExtra(EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY);
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<VehicleProductDetailEntity>>(){}.getType());
    }

    /**
     * Inflates the layout and then wires each bar. Every initView_ step looks up views in this
     * layout, so setContentView has to come first.
     */
    protected void initView()
    {
        setContentView(R.layout.vehicle_loading);

        initView_TitleBar();
        initView_WareHouseBar();
        initView_PickVehicle();
        initView_SearchBar();
        initView_SortBar();
        initView_ListView();
        initView_TongJiBar();
    }

    protected void initView_ListView()
    {
        mListView = (NLevelRecyclerTreeView) findViewById(android.R.id.list);
        mListView.setEmptyView(findViewById(android.R.id.empty));
        // Returning true from the node click handler consumes every tap on a tree node.
        mListView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView nLevelRecyclerTreeView, NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
                return true;
            }
        }); // 关闭点击行为
    }

    /**
     * Hides the vehicle row entirely when the subclass disables vehicle picking. onSave and
     * requestFreeVehicleList check the same flag, so no vehicle is then required or fetched.
     */
    protected void initView_PickVehicle()
    {
        if(!isEnablePickVehicleWhenApplyLoading())
        {
            getView(R.id.llPickVehicle).setVisibility(View.GONE);
            return;
        }
        getView(R.id.llPickVehicle).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The list is filled only by requestFreeVehicleList, so tapping before that
                // request completes shows the no-vehicle toast.
                if (mFreeVehicleList.isEmpty())
                {
                    ToastEx.showLong(R.string.label_text_NoFreeVehicelInfo);
                    return;
                }

                MessageUtils.showSingleChoiceListDialog(mContext,
                        getString(R.string.label_select_vehicle),
                        mFreeVehicleList,
                        mSelectedVehicle,
                        new MessageUtils.OnItemEqualsListener<VehicleEntity>()
                        {
                            @Override
                            public boolean equals(@NonNull VehicleEntity object1, @NonNull VehicleEntity object2)
                            {
                                // Vehicles are matched by vehicle ID, so the current selection is
                                // pre-checked even when it is a different object instance from the
                                // list entry.
                                return object1.getVehicleID().equals(object2.getVehicleID());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<VehicleEntity>()
                        {
                            @Override
                            public void OnSingleItemsSelected(@Nullable VehicleEntity item)
                            {
                                mSelectedVehicle = item;
                                // A null selection clears both the field and the shown vehicle
                                // number.
                                getTextView(R.id.edtPickVehicle).setText(mSelectedVehicle == null ? null : mSelectedVehicle.getVehicleNumber());
                            }
                        });
            }
        }));
    }

    protected void initView_SearchBar()
    {
        // Starts the hardware scan service, which onDestroy stops. Scanning itself is switched on
        // in onResumeNow and off in onPause.
        ScanHelper.startScanService(this);
        getView(R.id.btnScanCode).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onScanClick();
            }
        });

        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChangedEx(Editable editable)
            {
                // Typed text goes through the same path as a scanned barcode, so manual search and
                // scanning filter results identically.
                onBarCodeScanned(editable.toString());
            }
        });

        //搜索结果列表
        ListViewEx lvSearchResult = (ListViewEx) findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        mSearchResultAdapter = new SellSearchResultAdapter(this, null);
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pPosition, long id)
            {
                // The search is cleared and the tree list shown again before the tapped item is
                // added.
                resetInputArea();
                if (mSearchResultAdapter.getItem(pPosition) != null)
                {
                     addProductList(Collections.singletonList(mSearchResultAdapter.getItem(pPosition)));
                     if(mAdapter!=null){
                         mAdapter.refresh();
                     }
                }
            }
        });

        findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the picker with all online stock plus the products already loaded, then
                // merges the returned selection through addProductList, which drops products
                // already present.
                LoadingSelectProductActivity.startActivityForResult(mActivity, mSkuProductEntityListOnline, getSelectedProductEntityList(), new AvoidOnActivityResultListener()
                {
                    @Override
                    public void onActivityResult(int requestCode, Intent data)
                    {
                        // The first callback argument is compared with RESULT_OK, so only a
                        // confirmed picker result is applied.
                        if (requestCode != RESULT_OK)
                            return;
                        final ArrayList<ProductEntity> addEntityList = data.getParcelableArrayListExtra("SelectedProductEntity");
                        if (addEntityList == null)
                            return;
                        addProductList(addEntityList);
                        if(mAdapter!=null) {
                            mAdapter.refresh();
                        }
                    }
                });
            }
        });
    }

    /**
     * The sort button's label starts as the add-order text, matching the "01" choice.
     */
    protected void initView_SortBar()
    {
        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
        getView(R.id.btnSort).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The arrow icon points up while the popup is open, and both dismissal and a
                // selection set it back to point down.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_up);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);

                List<TreeNodeEntity> list = new ArrayList<>();
                TreeNodeEntity treeNode2 = new TreeNodeEntity();
                treeNode2.setNodeKey("02");
                treeNode2.setNodeName("名称排序");
                list.add(treeNode2);
                TreeNodeEntity nodeEntityTime = new TreeNodeEntity();
                nodeEntityTime.setNodeKey("01");
                nodeEntityTime.setNodeName("添加顺序排序");
                // Inserting at index 0 lists add-order sorting ("01") above name sorting ("02").
                list.add(0,nodeEntityTime);

                TreePopupWindow2<TreeNodeEntity> popupWindow = new TreePopupWindow2<TreeNodeEntity>(mActivity, list);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_down);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
                    }
                });
                popupWindow.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<TreeNodeEntity>()
                {
                    @Override
                    public void onTreeNodeClick(TreeNodeEntity pNode)
                    {
                        // Key "01" sorts by timestamp and "02" by name, each also updating the
                        // button label. Any other key changes nothing but the arrow icon.
                        String sortType = TextUtils.valueOfNoNull(pNode.getNodeKey());
                        switch (sortType)
                        {
                            case "01":
                                mAdapter.sortByTimestamp();
                                getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
                                break;

                            case "02":
                                mAdapter.sortByName();
                                getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.h1256));
                                break;
                        }
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_down);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
                    }
                });
                popupWindow.showAsDropDown(getTextView(R.id.btnSort));
            }
        });

    }

    protected void initView_TitleBar()
    {
        // The back arrow routes through onBackPressed, so it follows the same close-search or
        // confirm-exit rule as the system back key.
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.txvTitle)).setText(initView_TitleBar_getTitle());

        TextView btnRight = (TextView) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_done);
        // The Done button goes through onSaveClick, which checks the network and asks for
        // confirmation before onSave.
        btnRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                 onSaveClick();
            }
        });
    }

    protected void initView_TongJiBar()
    {
        // Shows or hides the total bar from the lessee setting.
        getView(R.id.linearLayoutTongJi).setVisibility(CM01_LesseeCM.is装车申请是否需要显示UseType() ? View.VISIBLE : View.GONE);
        // The null check registers the receiver only once, even if this method runs again.
        // onDestroy unregisters it and clears the field.
        if (mBroadcastReceiverFactloadCountChanged == null)
            LocalBroadcastUtils.registerReceiver(mBroadcastReceiverFactloadCountChanged = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Recomputes the total whenever an "ACTION_FACTLOAD_COUNT_CHANGED" local
                    // broadcast arrives, which keeps it in step with edited load counts.
                    refreshTotalAmount();
                }
            }, new IntentFilter("ACTION_FACTLOAD_COUNT_CHANGED"));
    }

    protected void initView_WareHouseBar()
    {
        View viewPickWareHouse = getView(R.id.llPickWareHouse);
        viewPickWareHouse.setVisibility(View.VISIBLE);
        viewPickWareHouse.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Confirms with a yes/no dialog before handing off to the subclass's
                // pickWareHouse.
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_warn_msg, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        pickWareHouse();
                    }
                });
            }
        });

        // Fills the warehouse name from the incoming bill. A missing name shows as empty text
        // through valueOfNoNull.
        if (getVehicleLoadingBillEntity() != null)
        {
            getTextView(R.id.edtPickWareHouse).setText(TextUtils.valueOfNoNull(getVehicleLoadingBillEntity().getWarehouseName()));
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back has two stages. While a search is typed or results are visible, back only closes
        // the search. When both are clear, it asks before finishing.
        if (getEditText(R.id.edSearch).getText().toString().equals("")
                && getView(R.id.rlSearchResult).getVisibility() == View.GONE)
        {
            MessageUtils.showQuestionMessageBox(this,
                    R.string.info_IsSure2Cancel,
                    R.string.answer_no, null,
                    R.string.answer_yes,new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
        }
        else
        {
            resetInputArea();
        }
    }

    /**
     * Blank or whitespace-only input closes the search. Otherwise the tree list is hidden, the
     * results panel is shown and the results are filtered.
     */
    protected void onBarCodeScanned(String pBarCode)
    {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(pBarCode))
        {
            resetInputArea();
        } else
        {
            mListView.setVisibility(View.GONE);
            getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
            // Writes the code into the search box with the cursor at its end, so a hardware scan
            // shows up as if it were typed.
            getEditText(R.id.edSearch).setText(pBarCode);
            getEditText(R.id.edSearch).setSelection(pBarCode.length());
            // The current selection is handed to the adapter before filtering, so results can
            // reflect products already loaded.
            mSearchResultAdapter.setWareHouseProductEntityList(getSelectedProductEntityList());
            // The filter uses the trimmed code, for example " 690123 " filters by "690123", while
            // the box keeps the untrimmed text.
            mSearchResultAdapter.filter(pBarCode.trim());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters. Data is loaded before views are built, and the stock request is started
        // last because its callback uses mSearchResultAdapter, which initView_SearchBar creates.
        super.onCreate(savedInstanceState);
        initData();
        initView();
        getWarehouseStockOnline();
        // This first total runs before the asynchronous stock arrives, so lines without stock add
        // nothing. The stock callback recomputes it.
        refreshTotalAmount();
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with startScanService in initView_SearchBar and with the receiver registration in
        // initView_TongJiBar.
        ScanHelper.stopScanService(this);
        if (mBroadcastReceiverFactloadCountChanged != null)
        {
            LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiverFactloadCountChanged);
            mBroadcastReceiverFactloadCountChanged = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Scanning is active only between onResumeNow and onPause, so scans reach only the visible
        // screen.
        ScanHelper.disableScan(this);
        super.onPause();
    }

    @Override
    protected void onResumeNow()
    {
        // The listener is given the activity as root on each scan rather than capturing it, and
        // forwards the barcode into the common barcode handler.
        ScanHelper.enableScan(this, new ScanHelper.OnBarCodeScannedWeakListener<LoadingBaseAddOrEditActivity>(this)
        {
            @Override
            public void onBarCodeScanned(@NonNull LoadingBaseAddOrEditActivity root, @NonNull String barcode)
            {
                root.onBarCodeScanned(barcode);
            }
        });
    }

    /**
     * Requires a vehicle when picking is enabled and at least one line with a nonzero load count.
     * It then posts the rows through the subclass's API name and parameters, showing a progress
     * dialog meanwhile.
     */
    protected void onSave()
    {
        if(isEnablePickVehicleWhenApplyLoading() && mSelectedVehicle == null)
        {
            ToastEx.show(getString(R.string.label_text_NeedSelectedVehicle));
            return;
        }
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> needSaveList = save_getNeedSaveList();
        if (needSaveList.isEmpty())
        {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1397));
            return;
        }
        new AsyncGetInterface<LoadingBaseListActivity.AsyncResponseChild>(LoadingBaseAddOrEditActivity.this,
                save_getRequestApiName(),
                save_getRequestParams(needSaveList),
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<LoadingBaseListActivity.AsyncResponseChild>()
                {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable LoadingBaseListActivity.AsyncResponseChild data)
                    {
                        // A null response is treated as a network failure. A result with an error
                        // shows its Message. Only success sets RESULT_OK and closes the screen.
                        if (data == null)
                        {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                            return;
                        }
                        if (data.isResultHadError())
                        {
                            MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), data.Message);
                            return;
                        }
                        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                        setResult(RESULT_OK);
                        finish();
                    }
                },
                LoadingBaseListActivity.AsyncResponseChild.class).setDialogMessage(getString(R.string.label_IsSubmitingDataMsg)).execute();
    }

    /**
     * Checks connectivity through the application context before asking; without a network it
     * stops with a toast and never shows the confirm dialog.
     */
    protected void onSaveClick()
    {
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext()))
        {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }

        MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_save,
                R.string.answer_no, new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                },
                R.string.answer_yes, new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        onSave();
                    }
                });
    }

    /**
     * Opens the camera QR scanner; a missing result becomes an empty string, which
     * onBarCodeScanned treats as closing the search.
     */
    protected void onScanClick()
    {
        QrScanHelper.startForResult(this, new AvoidOnActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, Intent data)
            {
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, requestCode, data)));
            }
        });
    }

    /**
     * Sums load count times price over the loading lines, plus each line's big pack, with prices
     * taken from the online stock map. For example, 3 at 2.50 plus a big pack of 1 at 30 gives
     * 37.50.
     */
    protected void refreshTotalAmount()
    {
        // Returns early when the layout has no total view.
        if (getTextView(R.id.txvTotalAmount) == null)
            return;

        BigDecimal totalAmount = BigDecimal.ZERO;
        for (VehicleProductDetailEntity detailEntity : mDetailList)
        {
            // A line failing the valid-price, non-gift check is skipped together with its big
            // pack.
            if (!detailEntity.isHadValidPriceAndNotGiftType())
                continue;

            ProductEntity productEntity = mPidStatusAndEntityMapOnline.get(detailEntity.getProductID()+detailEntity.getStockSatus());
            if (productEntity != null)
                totalAmount = totalAmount.add(Utils.obj2BigDecimal(detailEntity.getFactLoadCount(), 0.0).multiply(Utils.obj2BigDecimal(productEntity.getNewPrice(), 0.0)));

            VehicleProductDetailEntity detailBigPackEntity = detailEntity.getBigPackEntity();
            if (detailBigPackEntity == null)
                continue;

            // Big packs are looked up by their own product ID with the base stock status, which
            // addProductList copies from the base product.
            ProductEntity bigPackProductEntity = mPidStatusAndEntityMapOnline.get(detailBigPackEntity.getProductID()+detailBigPackEntity.getStockSatus());
            if (bigPackProductEntity == null)
                continue;

            totalAmount = totalAmount.add(Utils.obj2BigDecimal(detailBigPackEntity.getFactLoadCount(), 0.0).multiply(Utils.obj2BigDecimal(bigPackProductEntity.getNewPrice(), 0.0)));
        }

        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmount));
    }

    /**
     * Runs only when vehicle picking is enabled and is called only from the stock callback.
     * Failures show a toast and leave the previous list untouched.
     */
    private void requestFreeVehicleList()
    {
        if(!isEnablePickVehicleWhenApplyLoading())
            return;

        new AsyncGetInterface<OrderTaskAddOrReviewActivity.AsyncDeliveryFreeVehicle>(LoadingBaseAddOrEditActivity.this,
                "DeliveryTask.Vehicle.GetFreeVehicleList", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<OrderTaskAddOrReviewActivity.AsyncDeliveryFreeVehicle>()
        {
            @Override
            public void onAsyncGetInterfaceCompleted(OrderTaskAddOrReviewActivity.AsyncDeliveryFreeVehicle asyncDeliveryFreeVehicle)
            {
                if(asyncDeliveryFreeVehicle == null)
                {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }

                if (asyncDeliveryFreeVehicle.isResultHadError())
                {
                    ToastEx.makeTextAndShowLong(asyncDeliveryFreeVehicle.Message);
                    return;
                }

                String freeVehicleList = asyncDeliveryFreeVehicle.Data.VehicleList;
                if (TextUtils.isEmpty(freeVehicleList))
                {
                    ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                    return;
                }
                // Cleared only after the response is checked. A parse that yields null or nothing
                // then leaves the list empty.
                mFreeVehicleList.clear();
                List<VehicleEntity> list = JsonUtils.fromJson(freeVehicleList, new TypeToken<ArrayList<VehicleEntity>>(){}.getType());
                if (list != null && !list.isEmpty())
                    mFreeVehicleList.addAll(list);


                // 如果只有一个车辆，那么默认选中
                if (mFreeVehicleList.size() == 1)
                {
                    mSelectedVehicle = mFreeVehicleList.get(0);
                    getTextView(R.id.edtPickVehicle).setText(mSelectedVehicle.getVehicleNumber());
                }
            }
        }, OrderTaskAddOrReviewActivity.AsyncDeliveryFreeVehicle.class)
                .execute();
    }

    /**
     * Hides the keyboard, empties and unfocuses the search box, and swaps the results panel back
     * for the tree list. Emptying the box also feeds blank text to the search watcher.
     */
    protected final void resetInputArea()
    {
        hideSoftKeyboard();
        getEditText(R.id.edSearch).setText("");
        getEditText(R.id.edSearch).clearFocus();
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds request rows from the loading lines, adding each big pack row before its base row. A
     * big pack counts only if its load count parses to an int above 0, defaulting to 0. A base row
     * counts whenever its count text is non-empty and not exactly "0".
     */
    protected List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> save_getNeedSaveList()
    {
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> needSaveList = new ArrayList<>();
        for (VehicleProductDetailEntity detailEntity : mDetailList)
        {
            VehicleProductDetailEntity detailBigPackEntity = detailEntity.getBigPackEntity();
            if (detailBigPackEntity != null &&
                    Utils.obj2int(detailBigPackEntity.getFactLoadCount(),0)>0)
            {
                needSaveList.add(VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(detailBigPackEntity));
            }
            if (!TextUtils.isEmpty(detailEntity.getFactLoadCount()) && !"0".equals(detailEntity.getFactLoadCount()))
            {
                needSaveList.add(VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(detailEntity));
            }
        }
        return needSaveList;
    }

    /**
     * Name of the remote API that onSave posts to.
     */
    protected abstract String save_getRequestApiName();

    /**
     * Wraps the rows from save_getNeedSaveList into the request body onSave sends.
     */
    protected abstract AsyncGetInterface.RequestBaseParams save_getRequestParams(List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> needSaveList);

    protected abstract boolean isEnableAutoFillCountAsStockCount();

    /**
     * Controls whether the vehicle row is shown, a vehicle is required on save and free vehicles
     * are fetched.
     */
    protected abstract boolean isEnablePickVehicleWhenApplyLoading();

    /**
     * Called after the user confirms the warehouse change dialog.
     */
    protected abstract void pickWareHouse();

    /**
     * Text for the title bar, read once in initView_TitleBar.
     */
    protected abstract CharSequence initView_TitleBar_getTitle();
}
