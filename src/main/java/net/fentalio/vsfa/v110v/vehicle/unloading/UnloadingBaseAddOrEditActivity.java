/*
 * Screen base for creating or editing a vehicle unloading bill, with subclasses supplying the row
 * sub-views, the auto-fill setting and the save. onCreate loads any passed-in bill details, binds
 * them to the SKU list adapter and then asks the server for the vehicle's stock. The stock reply
 * rebuilds the online product map and list, then refreshes the stock counts of the selected rows.
 * Products can be added from the search bar, a scanner, the product picker or the one-key fill
 * button. The selected-row map and view-model list are shared by every path and always keyed by
 * product ID concatenated with stock status.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.CommonSkuListAdapter1;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetVehicleStock;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SellSearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class UnloadingBaseAddOrEditActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<UnloadingBaseAddOrEditActivity.AsyncResponseChild>, CommonSkuListAdapter1.OnItemDeleteListener
{
    //<editor-fold desc="#1 Constants">
    public static final String EXTRA_KEY_LST_DETAIL_ENTITY_LIST_JSON = "接受外界传递的还货单明细 列表的key";
    /**
     * Intent extra key for the target warehouse JSON, read in both onCreate and onNewIntent.
     */
    public static final String EXTRA_KEY_STR_TARGET_WAREHOUSE_ENTITY_JSON = "目标仓库相关信息";

    //</editor-fold>
    //<editor-fold desc="#3 Objects">
    protected final ArrayList<ProductEntity> mSkuProductEntityListOnline = new ArrayList<>();
    /**
     * Online stock keyed by product ID plus stock status, for example ID "A12" with status "1"
     * gives "A121"; a LinkedHashMap, so it keeps the order of the parsed stock JSON.
     */
    protected final Map<String, ProductEntity> mPidStatusAndEntityMapOnline = new LinkedHashMap<>();

    /**
     * 已选择的产品列表
     */
    protected final Map<String, VehicleProductDetailEntity> mSelectedPidStatusAndEntityMap = new HashMap<>();
    /**
     * This very list instance is handed to mAdapter in onCreate, so it is changed in place and
     * then shown by calling mAdapter.refresh().
     */
    protected final List<CommonSkuListAdapter1.InnerModel> mSelectedSkuViewModelList = new ArrayList<>();

    //</editor-fold>
    //<editor-fold desc="Enums & Classes & Consts">
    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseLoadBill>{}
    /**
     * Carries no fields; only the base entity's error flag and Message are read.
     */
    public static class ResponseLoadBill {
    }
    //</editor-fold>
    //<editor-fold desc="#4 Models">
    protected SellSearchResultAdapter mSearchResultAdapter;
    protected VehicleGiveBackEntity mTargetWarehouseEntity;
    protected CommonSkuListAdapter1 mAdapter;

    //</editor-fold>

    //<editor-fold desc="[Init View & Set View Listener]">
    protected void initView()
    {
        // The content view must be set first, because every getView lookup below depends on it.
        setContentView(R.layout.vehicle_unloading);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_UnloadVehicle);

        getTextView(R.id.btnRight).setText(R.string.label_commit);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
        // Choosing a warehouse opens another screen that gets all of this screen's extras, this
        // class name and a true flag; whatever result code comes back is passed on and this screen
        // finishes.
        getView(R.id.llPickWareHouse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
                intent.putExtras(UnloadingBaseAddOrEditActivity.this.getIntent());
                intent.putExtra("跳转到下一个类的key", UnloadingBaseAddOrEditActivity.this.mActivity.getClass().getName());
                intent.putExtra("是否申请还货操作key", true);
                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        UnloadingBaseAddOrEditActivity.this.setResult(resultCode);
                        UnloadingBaseAddOrEditActivity.this.finish();
                    }
                });
            }
        });

        // The search bar creates mSearchResultAdapter here, before onCreate requests stock, so the
        // stock reply can fill it.
        initView_SearchBar();
        initView_SortBar();

        // One-key unloading is shown only when the lessee setting enables it; otherwise the action
        // layout keeps its layout default.
        if (CM01_LesseeCM.isEnableOneKeyUnloading())
        {
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnOneKey).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MessageUtils.showQuestionMessageBox(mContext,
                            R.string.info_clean_product_msg,
                            R.string.answer_no,
                            null,
                            R.string.answer_yes,
                            new OnNoRepeatDialogClickListener()
                            {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which)
                                {
                                    // For each online product, a row already selected gets its
                                    // count reset, and any other product is appended as a new row.
                                    if (!mSkuProductEntityListOnline.isEmpty())
                                    {
                                        for (ProductEntity bigProductEntity : mSkuProductEntityListOnline)
                                        {
                                            VehicleProductDetailEntity productDetailEntity = mSelectedPidStatusAndEntityMap.get(bigProductEntity.getTID() + bigProductEntity.getStockSatus());
                                            if (productDetailEntity != null)
                                            {
                                                //已经存在，单纯更新数量
                                                productDetailEntity.setFactLoadCount((Utils.obj2int(bigProductEntity.getCount(), 0) > 0 ? bigProductEntity.getCount() : "0"));

                                                //同时更新其大包装详情的数量
                                                ProductEntity smallProductEntity = bigProductEntity.getBigPackProductEntity();//这两个对象本应成对存在
                                                VehicleProductDetailEntity smallProductDetailEntity = productDetailEntity.getBigPackEntity();//这两个对象本应成对存在
                                                if (smallProductEntity != null && smallProductDetailEntity != null)
                                                {
                                                    //已经存在，单纯更新数量
                                                    smallProductDetailEntity.setFactLoadCount((Utils.obj2int(smallProductEntity.getCount(), 0) > 0 ? smallProductEntity.getCount() : "0"));
                                                }
                                                //同时更新其大包装详情的数量 第end
                                                CommonSkuListAdapter1.InnerModel oldViewModel = productDetailEntity.BindedViewModel;
                                                // The old model's index is taken before removal so
                                                // the rebuilt model is put back at the same place,
                                                // keeping the list order.
                                                int indexOfOldViewModel = mSelectedSkuViewModelList.indexOf(oldViewModel);
                                                mSelectedSkuViewModelList.remove(oldViewModel);//移除旧的Model
                                                CommonSkuListAdapter1.InnerModel newViewModel = convertBusinessModel2ViewModel(productDetailEntity);
                                                mSelectedSkuViewModelList.add(indexOfOldViewModel, newViewModel);//以相同的排序,添加新的Model
                                                // Re-binds the entity to its new model so a later
                                                // one-key pass finds the current model, not the
                                                // removed one.
                                                productDetailEntity.BindedViewModel = newViewModel;// 绑定新Model与Business
                                            } else
                                            {
                                                // Here new rows are appended at the end, unlike
                                                // add2SelectedList, which puts them first.
                                                VehicleProductDetailEntity unloadingBillProductEntity = LoadingUnloadingVehicleManager.convertToVehicleEntity2(bigProductEntity);
                                                {
                                                    mSelectedPidStatusAndEntityMap.put(unloadingBillProductEntity.getProductID() + unloadingBillProductEntity.getStockSatus(), unloadingBillProductEntity);
                                                    mSelectedSkuViewModelList.add(convertBusinessModel2ViewModel(unloadingBillProductEntity));
                                                }
                                            }
                                        }
                                    }
                                    // Refreshes even when the online list is empty, so the list
                                    // always matches the model list after the dialog.
                                    mAdapter.refresh();
                                }
                            });
                }
            });
        }
    }

    private void initView_SearchBar() {
        // Starts the scan service when the view is built; onDestroy stops it.
        ScanHelper.startScanService(this);//提前唤起扫码服务
        getView(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanClick();
            }
        });
        // Typed text goes through the same path as a scanned code, debounced by the helper's
        // watcher.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                onBarCodeScanned(s.toString());
            }
        });
        getView(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding products requires a target warehouse, since the stock request's vehicle
                // ID comes from it.
                if(mTargetWarehouseEntity == null){
                    ToastEx.show(R.string.label_StockIDIsNull);
                    return;
                }

                // The picker gets the full online list and the online entries of the rows already
                // selected; on RESULT_OK it returns its choice under "SelectedProductEntity".
                UnloadingSelectProductActivity.startActivityForResult(mActivity,
                        mSkuProductEntityListOnline, getSelectedProductEntityList(),
                        new AvoidOnActivityResultListener()
                        {
                            @Override
                            public void onActivityResult(int resultCode, Intent data) {
                                if (resultCode == RESULT_OK)
                                {
                                    ArrayList<ProductEntity> selectedProductEntityList = data.getParcelableArrayListExtra("SelectedProductEntity");
                                    // A cancelled or empty pick leaves the selection unchanged.
                                    if((selectedProductEntityList == null)) return;
                                    add2SelectedList(selectedProductEntityList);
                                    mAdapter.refresh();
                                }
                            }
                        });
            }
        });
        getListView(R.id.lvSearchResult).setEmptyView(getView(R.id.ll_vehicle_search_empty));
        getListView(R.id.lvSearchResult).setAdapter(mSearchResultAdapter = new SellSearchResultAdapter(this, null));
        getListView(R.id.lvSearchResult).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideSoftKeyboard();
                // A tapped result becomes a one-item list so it goes through the same
                // add2SelectedList merge as the picker.
                if (mSearchResultAdapter.getItem(position) != null) {
                    ArrayList<ProductEntity> selectedProductEntities = new ArrayList<ProductEntity>();
                    selectedProductEntities.add(mSearchResultAdapter.getItem(position));
                    add2SelectedList(selectedProductEntities);
                    mAdapter.refresh();
                }
                // After any tap the search text is cleared, the results panel hidden and focus
                // dropped, so a later back press will ask to cancel instead of closing the search.
                getEditText(R.id.edSearch).setText("");
                getView(R.id.rlSearchResult).setVisibility(View.GONE);
                getEditText(R.id.edSearch).clearFocus();

            }
        });
    }

    /**
     * When true, each stock refresh also overwrites the fill count with the stock count, for both
     * the row and its pack detail.
     */
    protected abstract boolean isEnableAutoFillCountAsStockCount();
    /**
     * Merges products into the selection by ID plus status; a new product gets a new detail and a
     * model inserted at the top, while an existing one keeps its place and its model.
     */
    protected void add2SelectedList(final ArrayList<ProductEntity> selectedProductEntityList) {
        for (ProductEntity bigProductEntity : selectedProductEntityList)
        {
            VehicleProductDetailEntity productDetailEntity = mSelectedPidStatusAndEntityMap.get(bigProductEntity.getTID() + bigProductEntity.getStockSatus());
            if (productDetailEntity != null)
            {
                //已经存在，无需操作
            }else
            {
                //不存在的情况，新建还货单对象
                productDetailEntity = LoadingUnloadingVehicleManager.convertToVehicleEntity2(bigProductEntity);
                mSelectedPidStatusAndEntityMap.put(bigProductEntity.getTID() + bigProductEntity.getStockSatus(), productDetailEntity);
                //同时更新其Model对象
                mSelectedSkuViewModelList.add(0, convertBusinessModel2ViewModel(productDetailEntity));
            }
            //新建与已存在时，都需要更新库存
            productDetailEntity.setProductStockCount(bigProductEntity.getCount());
            if (isEnableAutoFillCountAsStockCount()) {//按照UI层的”设置“作为默认填充
                productDetailEntity.setFactLoadCount(NumberUtils.getInt(bigProductEntity.getCount()));
            }


            //无论新建或者已存在，都同时更新其大包装详情的数量
            ProductEntity smallProductEntity = bigProductEntity.getBigPackProductEntity();//这两个对象本应成对存在
            VehicleProductDetailEntity smallProductDetailEntity = productDetailEntity.getBigPackEntity();//这两个对象本应成对存在
            if (smallProductEntity != null && smallProductDetailEntity != null)
            {
                //已经存在，单纯更新数量
                smallProductDetailEntity.setProductStockCount(smallProductEntity.getCount());
                if (isEnableAutoFillCountAsStockCount()) {//按照UI层的”设置“作为默认填充
                    smallProductDetailEntity.setFactLoadCount(NumberUtils.getInt(smallProductEntity.getCount()));
                }
            }
            //同时更新其大包装详情的数量 第end
        }
    }

    /**
     * Builds a two-option sort menu on each tap; the button text shows the current mode and its
     * arrow points up only while the menu is open.
     */
    protected void initView_SortBar() {
        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
        getTextView(R.id.btnSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable dra = getResources().getDrawable(R.drawable.ic_expand_up);
                dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, dra, null);

                List<TreeNodeEntity> result = new ArrayList<TreeNodeEntity>();

                TreeNodeEntity<TreeNodeEntity> node = new TreeNodeEntity<TreeNodeEntity>();
                node.setNodeKey("02");
                node.setNodeName("名称排序");
                result.add(node);

                node = new TreeNodeEntity<TreeNodeEntity>();
                node.setNodeKey("01");
                node.setNodeName("添加顺序排序");
                // Inserted at index 0, so "01" is listed before "02" although it is added second.
                result.add(0, node);

                TreePopupWindow2 sortPopupWindow = new TreePopupWindow2<TreeNodeEntity>(mActivity, result);
                sortPopupWindow.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Drawable dra = getResources().getDrawable(R.drawable.ic_expand_down);
                        dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null, null, dra, null);
                    }
                });
                sortPopupWindow.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<TreeNodeEntity>() {
                    @Override
                    public void onTreeNodeClick(TreeNodeEntity data) {
                        // TextUtils.valueOfNoNull guards the switch against a null key, and an
                        // unknown key changes only the arrow.
                        switch (TextUtils.valueOfNoNull(data.getNodeKey())){
                            case "02"://名称排序
                                mAdapter.sortByName();
                                getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.h1256));
                                break;
                            case "01"://添加顺序排序
                                // Add-order mode calls refresh instead of sortByName; neither
                                // branch here reorders mSelectedSkuViewModelList itself.
                                mAdapter.refresh();
                                getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
                                break;
                        }
                        // The arrow is reset here as well as in the dismiss listener, so it points
                        // down after a choice either way.
                        Drawable dra = getResources().getDrawable(R.drawable.ic_expand_down);
                        dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null, null, dra, null);
                    }
                });
                sortPopupWindow.showAsDropDown(getTextView(R.id.btnSort));
            }
        });
    }

    //</editor-fold>
    //<editor-fold desc="[Async Callback]">
    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseChild entity) throws Exception
    {
        // A null response means no reply was parsed and is shown as a network error; a response
        // flagged with an error shows its Message.
        if (entity == null)
        {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            return;
        } else if (entity.isResultHadError())
        {
            MessageUtils.showOkMessageBox(this,  getString(R.string.label_Erro_Msg), entity.Message);
            return;
        } else
        {
            ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
            // Only a successful submit returns RESULT_OK, so the calling screen can tell a saved
            // bill from a cancel.
            setResult(RESULT_OK);
            finish();
        }
    }
    //</editor-fold>
    //<editor-fold desc="[系统/ BaseActivity]">

    @Override
    public void onBackPressed()
    {
        // Back closes an open search first; only when the search text is empty and results hidden
        // does it ask whether to cancel the bill.
        if (getEditText(R.id.edSearch).getText().toString().equals("") && getView(R.id.rlSearchResult).getVisibility() == View.GONE)
        {
                MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel, R.string.answer_no, null,
                        R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
        }else {
            getEditText(R.id.edSearch).setText("");
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            getEditText(R.id.edSearch).clearFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The views and the search adapter must exist before the warehouse name is shown and
        // before the stock request can fill them.
        initView();

        //获取还货单的目标仓库
        String str = getIntent().getStringExtra(EXTRA_KEY_STR_TARGET_WAREHOUSE_ENTITY_JSON);
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(str)){
            // The warehouse must be parsed before requestVehicleStockInfoOnline below, since
            // getVehicleID reads it.
            mTargetWarehouseEntity = JsonUtils.fromJson(str, VehicleGiveBackEntity.class);
            //显示仓库名称
            getTextView(R.id.edtPickWareHouse).setText(mTargetWarehouseEntity.getWarehouseName());
        }

        List<VehicleProductDetailEntity> vehicleProductDetailEntityList = getDetailEntityList();
        if (vehicleProductDetailEntityList != null && !vehicleProductDetailEntityList.isEmpty()) {
            for (VehicleProductDetailEntity vehicleProductDetailEntity : vehicleProductDetailEntityList) {
                // Passed-in details are marked with the subclass flag before they are keyed and
                // wrapped as view models.
                vehicleProductDetailEntity.setResource(isOldDetailItemNoDeleteAndOnlyHadResetCount());
                //更新字典表
                mSelectedPidStatusAndEntityMap.put(vehicleProductDetailEntity.getProductID() + vehicleProductDetailEntity.getStockSatus(), vehicleProductDetailEntity);
                //更新Adapter数据源
                mSelectedSkuViewModelList.add(convertBusinessModel2ViewModel(vehicleProductDetailEntity));
            }
        }
        // The adapter is created after the preloaded rows are added, so it starts with them.
        mAdapter = new CommonSkuListAdapter1(mContext, mSelectedSkuViewModelList);
        mAdapter.setOnItemDeleteListener(this);
        getListView(android.R.id.list).setEmptyView(getView(android.R.id.empty));
        getListView(android.R.id.list).setAdapter(mAdapter);

        // Requested last, so the reply can refresh the stock counts of the rows loaded just above.
        requestVehicleStockInfoOnline();
    }

    abstract protected boolean isOldDetailItemNoDeleteAndOnlyHadResetCount();
    /**
     * 接受外界传递的，子类实现的单据的明细（已经提交的）；有可能不存在，return null;
     */
    protected @Nullable List<VehicleProductDetailEntity> getDetailEntityList(){
        String vehicleDetailEntityListJson = getIntent().getStringExtra(EXTRA_KEY_LST_DETAIL_ENTITY_LIST_JSON);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(vehicleDetailEntityListJson)){
            return null;
        }
        ArrayList<VehicleProductDetailEntity> detailEntityList = JsonUtils.fromJson(vehicleDetailEntityListJson, new TypeToken<ArrayList<VehicleProductDetailEntity>>(){}.getType());
        return (detailEntityList == null || detailEntityList.size() == 0) ? null : detailEntityList;
    }

    /**
     * Builds one row: the ID is product ID plus status, the tag keeps the detail for reverse
     * lookup, and the children come from the subclass.
     */
    protected CommonSkuListAdapter1.InnerModel convertBusinessModel2ViewModel(VehicleProductDetailEntity vehicleProductDetailEntity) {
        CommonSkuListAdapter1.InnerModel viewModel = new CommonSkuListAdapter1.InnerModel();
        viewModel.setId(vehicleProductDetailEntity.getProductID() + vehicleProductDetailEntity.getStockSatus());
        viewModel.setName(vehicleProductDetailEntity.getProductName());
        viewModel.setStatusKey(vehicleProductDetailEntity.getStockSatus());
        viewModel.setTag(vehicleProductDetailEntity);
        viewModel.addChildren(convertBusinessModel2SubViewModels(vehicleProductDetailEntity, viewModel));
        // 绑定新Model与Business
        vehicleProductDetailEntity.BindedViewModel = viewModel;
        return viewModel;
    }

    /**
     * Subclasses build the sub-rows, such as count inputs, from the detail and its parent model,
     * and must not return null.
     */
    abstract protected @NonNull List<CommonSkuListAdapter1.InnerSubModel> convertBusinessModel2SubViewModels(@NonNull VehicleProductDetailEntity vehicleProductDetailEntity, @NonNull CommonSkuListAdapter1.InnerModel viewModel);

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ScanHelper.stopScanService(this);
    }

    @Override
    public void onItemDelete(CommonSkuListAdapter1.InnerModel model) {
        mSelectedSkuViewModelList.remove(model);
        VehicleProductDetailEntity detailEntity = (VehicleProductDetailEntity) model.getTag();
        mSelectedPidStatusAndEntityMap.remove(detailEntity.getProductID() + detailEntity.getStockSatus());
    }

    protected String getVehicleID() {
        // Null when no warehouse is set; otherwise the vehicle ID, passed through valueOfNoNull.
        return mTargetWarehouseEntity != null ? TextUtils.valueOfNoNull(mTargetWarehouseEntity.getVehicleID()) : null;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent == null)
        {
            return;
        }
        String str = intent.getStringExtra(EXTRA_KEY_STR_TARGET_WAREHOUSE_ENTITY_JSON);
        // Only a non-empty extra replaces the warehouse; unlike onCreate, it neither rebuilds the
        // selection nor requests stock.
        if(!TextUtils.isEmpty(str)){
            mTargetWarehouseEntity = JsonUtils.fromJson(str, VehicleGiveBackEntity.class);
            getTextView(R.id.edtPickWareHouse).setText(mTargetWarehouseEntity.getWarehouseName());
        }
    }

    @Override
    protected void onPause()
    {
        // Scanning is off while paused, and onResumeNow turns it back on, so codes are taken only
        // while this screen is in front.
        ScanHelper.disableScan(this);
        super.onPause();
    }

    @Override
    protected void onResumeNow()
    {
        // The listener hands back the activity as context and forwards each code to the same
        // handler the search box uses.
        ScanHelper.enableScan(this, new ScanHelper.OnBarCodeScannedWeakListener<UnloadingBaseAddOrEditActivity>(this)
        {
            @Override
            public void onBarCodeScanned(@NonNull UnloadingBaseAddOrEditActivity context, @NonNull String barCode)
            {
                context.onBarCodeScanned(barCode);
            }
        });
    }

    protected void onSaveClick()
    {
        // Without a network the save is refused with a toast and no dialog is shown.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext()))
        {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
        } else
        {
            MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_save, R.string.answer_no, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, R.string.answer_yes,
            new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    // Only a "yes" answer calls the subclass save; "no" just dismisses the dialog.
                    onSave();
                }
            });
        }
    }

    protected abstract void onSave();

    //</editor-fold>
    //<editor-fold desc="[扫码事件]">

    private void onScanClick()
    {
        // The camera scanner's result goes through QrScanHelper.onResult into the same code
        // handler as the hardware scanner.
        QrScanHelper.startForResult(this, new AvoidOnActivityResultListener()
        {
            @Override
            public void onActivityResult(int resultCode, Intent data)
            {
                UnloadingBaseAddOrEditActivity.this.onBarCodeScanned(QrScanHelper.onResult(resultCode, data));
            }
        });
    }

    protected void onBarCodeScanned(String barCode)
    {
        // A blank code only hides the results panel and leaves the search text as it is.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(barCode))
        {
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
        } else
        {
            getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
            // Writes the code into the search box and puts the cursor at its end, so a scanned
            // code shows up as if it were typed.
            getEditText(R.id.edSearch).setText(barCode);
            getEditText(R.id.edSearch).setSelection(barCode.length());
            // The search adapter is given the online entries of the current rows before filtering
            // on the trimmed code.
            mSearchResultAdapter.setWareHouseProductEntityList(getSelectedProductEntityList());
            mSearchResultAdapter.filter(barCode.trim());
        }
    }


    /**
     * Maps each selected row, in list order, to its online product through the row tag's ID plus
     * status key.
     */
    private ArrayList<ProductEntity> getSelectedProductEntityList() {
        List<CommonSkuListAdapter1.InnerModel> selectedSkuViewModelList = this.mSelectedSkuViewModelList;
        ArrayList<ProductEntity> selectedProductEntityList = new ArrayList<>();
        if (!selectedSkuViewModelList.isEmpty()) {
            for (CommonSkuListAdapter1.InnerModel innerModel : selectedSkuViewModelList) {
                VehicleProductDetailEntity vehicleEntity = (VehicleProductDetailEntity) innerModel.getTag();
                ProductEntity productEntityOnline = mPidStatusAndEntityMapOnline.get(vehicleEntity.getProductID() + vehicleEntity.getStockSatus());
                selectedProductEntityList.add(productEntityOnline);
            }
        }
        return selectedProductEntityList;
    }
    //</editor-fold>

    protected void requestVehicleStockInfoOnline() {
        InterfaceGetVehicleStock.getInstance().requestOnlineOnlyGetJson(
            this.mActivity,
            getVehicleID(),
            new InterfaceGetVehicleStock.OnGetValidDataListener() {
                @Override
                public void onGetValidData(@NonNull String responseData, @NonNull JSONArray validJsonArray) throws JSONException {
                    {// 1 多包装的ProductEntity列表 mSkuProductEntityListOnline, 以及与之对应的字典表
                        // Step one rebuilds the online map and list from the reply; both are
                        // cleared first so stale stock is not kept.
                        mPidStatusAndEntityMapOnline.clear();
                        mPidStatusAndEntityMapOnline.putAll(InterfaceGetWarehouseStock.parseStockJson(validJsonArray));
                        //再转换为展示List
                        mSkuProductEntityListOnline.clear();
                        mSkuProductEntityListOnline.addAll(InterfaceGetWarehouseStock.convertProductUnit(mActivity, mPidStatusAndEntityMapOnline));
                        // With no stock at all, commit is disabled and the method returns before
                        // the selected rows or either adapter are refreshed.
                        if (mSkuProductEntityListOnline.isEmpty()) {// 没有获取到任何记录, 直接提示并禁用提交
                            ToastEx.makeTextAndShowShort(R.string.label_StockCountEmpty);
                            getTextView(R.id.btnRight).setEnabled(false);
                            return;
                        }
                    }

                    {// 2 根据最新的库存信息对已选的数据进行更新
                        // Step two walks the rows in order and builds a new list, so the order
                        // stays the same while refreshed rows get new models.
                        if (!mSelectedSkuViewModelList.isEmpty()) {
                            List<CommonSkuListAdapter1.InnerModel> newSelectedSkuViewModelList = new ArrayList<>(mSelectedSkuViewModelList.size());
                            for (CommonSkuListAdapter1.InnerModel innerModel : mSelectedSkuViewModelList) {
                                VehicleProductDetailEntity vehicleEntity = (VehicleProductDetailEntity) innerModel.getTag();
                                ProductEntity productEntityOnline = mPidStatusAndEntityMapOnline.get(vehicleEntity.getProductID() + vehicleEntity.getStockSatus());
                                // A row whose product is not in the latest stock is kept as it is,
                                // with its old model and counts.
                                if (productEntityOnline == null) {
                                    //有可能传入的参数中，明细明细内的产品没有在最新的库存列表中
                                    newSelectedSkuViewModelList.add(innerModel);
                                    continue;
                                } else {//因为在旧的库存表里不存在大包装的数据，所以这里只在map表里添加大包装数据，不能在ListView列表里添加
                                    ProductEntity bigProvidProductEntity = productEntityOnline.getBigPackProductEntity();
                                    VehicleProductDetailEntity bigPackVehicleDetailEntity = vehicleEntity.getBigPackEntity();
                                    // When online stock has pack data but the row detail does not,
                                    // a pack detail is built from the online fields and attached
                                    // only to the row, with no list row of its own.
                                    if (bigProvidProductEntity != null && bigPackVehicleDetailEntity == null) {
                                        bigPackVehicleDetailEntity = new VehicleProductDetailEntity();
                                        bigPackVehicleDetailEntity.setProductID(bigProvidProductEntity.getTID());
                                        bigPackVehicleDetailEntity.setProductName(bigProvidProductEntity.getProductName());
                                        bigPackVehicleDetailEntity.setProductUnit(bigProvidProductEntity.getProductUnit());
                                        bigPackVehicleDetailEntity.setStockSatus(bigProvidProductEntity.getStockSatus());
                                        bigPackVehicleDetailEntity.setSpec(bigProvidProductEntity.getSpec());

                                        //把临时对象保存到car表单明细中
                                        vehicleEntity.setBigPackEntity(bigPackVehicleDetailEntity);
                                    }
                                    //已有对象，刷库
                                    vehicleEntity.setProductStockCount(productEntityOnline.getCount());
                                    if (isEnableAutoFillCountAsStockCount()) {// 按照UI层的”设置“作为默认填充
                                        vehicleEntity.setFactLoadCount(NumberUtils.getInt(productEntityOnline.getCount()));
                                    }
                                    // The pack detail gets the online pack's count, and with
                                    // auto-fill its fill count too; this holds for a pack detail
                                    // built just above as well.
                                    if (bigProvidProductEntity != null && bigPackVehicleDetailEntity != null) {
                                        bigPackVehicleDetailEntity.setProductStockCount(bigProvidProductEntity.getCount());
                                        if (isEnableAutoFillCountAsStockCount()) {// 按照UI层的”设置“作为默认填充
                                            bigPackVehicleDetailEntity.setFactLoadCount(NumberUtils.getInt(bigProvidProductEntity.getCount()));
                                        }
                                    }

                                    // Re-putting the detail keeps the key map pointing at the same
                                    // object the new model's tag holds.
                                    mSelectedPidStatusAndEntityMap.put(vehicleEntity.getProductID() + vehicleEntity.getStockSatus(), vehicleEntity);//同时刷新大包装数据
                                    newSelectedSkuViewModelList.add(convertBusinessModel2ViewModel(vehicleEntity));
                                }
                            }
                            // The list is refilled in place, not replaced, because mAdapter holds
                            // this very list instance.
                            mSelectedSkuViewModelList.clear();
                            mSelectedSkuViewModelList.addAll(newSelectedSkuViewModelList);
                        }
                    }

                    mAdapter.refresh();
                    //更新查询列表
                    mSearchResultAdapter.setOriginalItems(mSkuProductEntityListOnline);
                    mSearchResultAdapter.refresh();
                }
            }
        );
    }


}
