/*
 * Runs a screen for entering or editing a vehicle loading bill. The screen has a product tree
 * list, a search panel, barcode, camera and AI-recognition inputs, and a totals bar, and it
 * submits the chosen quantities to a server API whose name the subclass supplies. onCreate runs
 * initData, then initView, then the warehouse stock request. When that request succeeds it
 * refreshes both adapters and the totals, then asks for the free-vehicle list. Every input path
 * ends in the nested SelectedInfoModel, which keeps the selected SKU+status keys, their use types
 * and one detail entity per SKU+status+use type+unit ID. The list adapter's observer and a local
 * broadcast both recompute totals from that model, and onSave turns its non-zero details into
 * request parameters.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.adapter.SellSearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivityHelper;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_PriceCountEditorDialog;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.LoadingApplyBillAddOrEditBatchItem;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;
import net.fentalio.vsfa.v111v.ordertask.OrderTaskAddOrReviewActivity;
import net.fentalio.vsfa.v111v.ordertask.entity.VehicleEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

/**
 * Subclasses supply the list adapter, the title, the API name, the request parameters, and the two
 * switches for auto-filled counts and vehicle picking. Implementing the scan listener lets the
 * scan service started in initView_SearchBar deliver codes to onBarCodeScanned while scanning is
 * enabled in onResumeNow.
 */
public abstract class LoadingBaseAddOrEditActivity_MPU extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener {
    /**
     * Stays null until the user picks from the dialog or requestFreeVehicleList finds exactly one
     * free vehicle. onSave refuses to submit while it is null if vehicle picking is enabled.
     */
    protected VehicleEntity mSelectedVehicle;
    /**
     * Filled only by requestFreeVehicleList, which clears it after a valid response. The vehicle
     * dialog reads it and shows a toast instead when it is empty.
     */
    private final List<VehicleEntity> mFreeVehicleList = new ArrayList<>();
    protected SellSearchResultAdapter_MPU mSearchResultAdapter ;
    /**
     * Cleared and rebuilt on every refreshTotalAmount, so it always reflects the current model. It
     * also backs the popup shown by initView_TongJiBar_toggleTotalCountDetail.
     */
    protected final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    protected SelectedInfoModel    mSelectedInfoModel;
    /**
     * Remembers a single SKU as key and the status ("01" or "03") the user last chose for it as
     * value. A later scan of the same SKU reuses that status without asking again. Scanning a
     * different SKU that has both statuses replaces the pair.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity(); //sku,defaultStatus
    /**
     * The constant's text is itself the intent extra key. SelectedInfoModel's constructor reads
     * the JSON detail list from the incoming intent under this key.
     */
    public static final String EXTRA_KEY_LST_DETAIL_ENTITY_LIST_JSON = "接受外界传递的装车单明细 列表的key";

    /**
     * Assigned in initView_ListView together with mAdapter. Both stay null until initView runs,
     * which is why add2SelectedList and the scan paths check mAdapter first.
     */
    protected NLevelRecyclerTreeView mListView;
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. initData must create mSelectedInfoModel before initView reads its
        // warehouse name and registers listeners that touch it. The stock request needs
        // mSearchResultAdapter and mAdapter, which initView creates. The final refreshTotalAmount
        // fills the totals bar from any details passed in by intent.
        super.onCreate(savedInstanceState);

             initData();
             initView();
             getWarehouseStockOnline();
             refreshTotalAmount();
    }

    /**
     * Shared by the search-result click and the product picker. The model adds the keys and any
     * auto-selected counts, then the list is refreshed. The toast and scroll happen only once the
     * adapter exists.
     */
    protected void add2SelectedList(@Nullable List<String> validResult,@Nullable HashMap<String, ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>> autoSelectedInfoMap) {
        mSelectedInfoModel.addProductList(validResult, autoSelectedInfoMap);
        //添加到选中产品List
        if (mAdapter != null) {
            mAdapter.refresh();//刷新列表
            // New keys are inserted at index 0 of the selected list, so scrolling to the top shows
            // what was just added.
            mListView.smoothScrollToPosition(0);//滚动到顶部,让用户看到新加入的
            ToastEx.show(TextUtils.getString(R.string.p1423));
        }
    }

    /**
     * Uses the bill's warehouse ID, which is "" when no bill came with the intent. The helper may
     * answer from its cache, which onDestroy clears, instead of going online.
     */
    protected void getWarehouseStockOnline() {
        InterfaceGetWarehouseStock.getInstance()
                .requestFromCacheOrOnline(mActivity, mSelectedInfoModel.getWarehouseID(), this::getWarehouseStockOnline_onSuccess);
    }
    /**
     * Runs when stock arrives. The search adapter gets the full stock list as its unfiltered
     * source, and the tree list is redrawn because its rows read stock from the same singleton.
     * The free vehicles are requested only after this point, so that request happens once per
     * successful stock load.
     */
    protected void getWarehouseStockOnline_onSuccess() {
        mSearchResultAdapter.setOriginalItems(InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntityList());
        mSearchResultAdapter.refresh();//刷新
        mAdapter.refresh();//刷新

        refreshTotalAmount();

        //获取有效车辆信息
        requestFreeVehicleList();
    }

    protected void initData(){
        // The auto-fill flag is fixed into the model here, so it must not change after creation.
        // addProductEntityList reads it for every AI result.
        mSelectedInfoModel = new SelectedInfoModel(this,isEnableAutoFillCountAsStockCount());
    }

    /** 是否启用“自动填充实装数” */
    protected abstract boolean isEnableAutoFillCountAsStockCount();

    /**
     * Each part binds to views in the vehicle_loading layout, so setContentView must come first.
     * initView_ListView runs before the search bar needs mListView in resetInputArea.
     */
    protected void initView() {
        setContentView(R.layout.vehicle_loading);

        initView_TitleBar();
        initView_WareHouseBar();
        initView_PickVehicle();
        initView_SearchBar();
        initView_SortBar();
        initView_ListView();
        initView_TongJiBar();
    }


    protected void initView_ListView(){
        // mAdapter is assigned inside the setAdapter call, so every later use of mAdapter sees the
        // instance the list is showing.
        mListView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        mListView.setEmptyView(getView(android.R.id.empty));
        mListView.setAdapter(mAdapter=initView_ListView_getAdapter());
        mListView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView parent, NLevelRecyclerTreeView.NLevelTreeNode node) {
                // Returns true so every node click counts as handled and this screen does no extra
                // work on it. The rows manage their own editing.
                return true;//不处理，直接消费点击事件
            }
        });
        // Any change to the adapter's data, including edits made inside rows, recomputes the
        // totals. An invalidation is treated the same as a change.
        mAdapter.registerDataSetObserver(new DataSetObserver(){
            @Override
            public void onChanged() {
                refreshTotalAmount();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }
    protected abstract NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_ListView_getAdapter();

    protected void initView_PickVehicle() {
        // When the subclass turns vehicle picking off, the row is hidden and no click listener is
        // set. requestFreeVehicleList and the null check in onSave are skipped for the same flag.
        if(!isEnablePickVehicleWhenApplyLoading()){
            getView(R.id.llPickVehicle).setVisibility(View.GONE);
        }else{
            getView(R.id.llPickVehicle).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is empty until the free-vehicle request succeeds with vehicles, so
                    // tapping early shows a toast instead of an empty dialog.
                    if(LoadingBaseAddOrEditActivity_MPU.this.mFreeVehicleList.isEmpty()){
                        ToastEx.showLong(R.string.label_text_NoFreeVehicelInfo);
                    }else{
                        //显示单选车辆对话框
                        MessageUtils.showSingleChoiceListDialog(LoadingBaseAddOrEditActivity_MPU.this.mContext, LoadingBaseAddOrEditActivity_MPU.this.getString(R.string.label_select_vehicle)
                                , LoadingBaseAddOrEditActivity_MPU.this.mFreeVehicleList, LoadingBaseAddOrEditActivity_MPU.this.mSelectedVehicle, new MessageUtils.OnItemEqualsListener<VehicleEntity>() {
                                    @Override
                                    public boolean equals(@NonNull VehicleEntity o1, @NonNull VehicleEntity o2) {
                                        // Vehicles are matched by vehicle ID, so the current
                                        // selection is highlighted even when it is a different
                                        // object than the list entry.
                                        return o1.getVehicleID().equals(o2.getVehicleID());
                                    }
                                }, new MessageUtils.OnSingleItemsSelectedListener<VehicleEntity>() {
                                    @Override
                                    public void OnSingleItemsSelected(@Nullable VehicleEntity selectedItem) {
                                        LoadingBaseAddOrEditActivity_MPU.this.mSelectedVehicle = selectedItem;
                                        // A null selection clears both the field and
                                        // mSelectedVehicle, which makes onSave reject the bill
                                        // again while picking is enabled.
                                        LoadingBaseAddOrEditActivity_MPU.this.getTextView(R.id.edtPickVehicle).setText(LoadingBaseAddOrEditActivity_MPU.this.mSelectedVehicle == null ? null : LoadingBaseAddOrEditActivity_MPU.this.mSelectedVehicle.getVehicleNumber());
                                    }
                                });
                    }
                }
            }));
        }
    }
    protected abstract boolean isEnablePickVehicleWhenApplyLoading();

    protected void initView_SearchBar() {
        // The service started here is stopped in onDestroy. Scanning itself is switched on in
        // onResumeNow and off in onPause.
        ScanHelper.startScanService(this);
        View btnAi = getView(R.id.btnAI);
        btnAi.setVisibility(AI_OCR_Manager.isEnableAiOcr4AutoVehicleLoading() ? View.VISIBLE : View.GONE);
        btnAi.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initView_SearchBar_onAiOcrClick();
            }
        }));
        // The large AI button copies the small one's visibility and forwards its click to it. Both
        // go through the same no-repeat wrapper and the same OCR handler.
        View btnAi2 = getView(R.id.btnAiBig);
        btnAi2.setVisibility(btnAi.getVisibility());
        btnAi2.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAi.performClick();
            }
        }));
        // The txvEmpty view is shown only when the AI buttons are hidden, so the empty area shows
        // one or the other.
        getView(R.id.txvEmpty).setVisibility(btnAi2.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);

        ScanHelper.initScanButton(LoadingBaseAddOrEditActivity_MPU.this,(ImageView)getView(R.id.btnScanCode),this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingBaseAddOrEditActivity_MPU.this.onScanClick();
                    }
                });
        // The debounced watcher sends the final text to onSearch. An empty or blank result closes
        // the search panel.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable textAfterChanged) {
                onSearch(textAfterChanged.toString());
            }
        });
        getListView(R.id.lvSearchResult).setEmptyView(getView(R.id.ll_vehicle_search_empty));
        getListView(R.id.lvSearchResult).setAdapter(mSearchResultAdapter=new SellSearchResultAdapter_MPU(this,null));
        getListView(R.id.lvSearchResult).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The input area is closed before the item is read, so the tree list is visible
                // again when add2SelectedList scrolls it.
                LoadingBaseAddOrEditActivity_MPU.this.resetInputArea();
                final ProductSKUStockEntity productSKUEntity = LoadingBaseAddOrEditActivity_MPU.this.mSearchResultAdapter.getItem(position);
                if(productSKUEntity != null) {
                    //添加到选中产品List
                    add2SelectedList(Collections.singletonList(productSKUEntity.getSKU()+productSKUEntity.getStockStatus()),null);
                }
            }
        });
        getView(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches open the same cached stock picker with the current selection and
                // the default loading filters. In the restricted mode, for the flagged builds when
                // the dealer check and the gift-only option both hold, the true argument is passed
                // and the listener receives only the chosen keys. In that case no auto-selected
                // counts are applied.
                if((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                        && MS320_BlockEntity.DAO.is准DC仓OfCurrentDealer4JMLMPAndEnableOnlyScanerModeOf装卸车()
                        && CM01_LesseeCM.isEnableSelectZengPinOnlyMode()
                ) {
                    SelectProductActivityHelper.showWarehouseAndVehicleStockOnlineCached(mActivity
                            , mSelectedInfoModel.mSelectedSKUStatusList
                            , CM01_LesseeCM.getDefaultFilterStatusList4Loading()
                            , CM01_LesseeCM.isDefaultFilterShowNoStock4Loading()
                            , true
                            , new SelectProductActivityHelper.OnGetValidResultListener() {
                                @Override
                                public void onGetValidResult(@NonNull List<String> validResult) {
                                    //添加到选中产品List
                                    add2SelectedList(validResult, null);
                                }
                            });
                }
                else {
                    SelectProductActivityHelper.showWarehouseAndVehicleStockOnlineCached(mActivity
                            , mSelectedInfoModel.mSelectedSKUStatusList
                            , CM01_LesseeCM.getDefaultFilterStatusList4Loading()
                            , CM01_LesseeCM.isDefaultFilterShowNoStock4Loading()
                            , false
                            , new SelectProductActivityHelper.OnGetValidResultListener() {
                                // In the normal branch, the listener receives both the chosen keys
                                // and any counts the user typed in the picker. add2SelectedList
                                // hands both to the model, which writes them into detail entities.
                                @Override
                                public void onGetValidResult(@NonNull List<String> validResult, HashMap<String, ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>> autoSelectedInfoMap) {
                                    //添加到选中产品List
                                    add2SelectedList(validResult, autoSelectedInfoMap);
                                }
                            });
                }
            }
        });

        // For the flagged builds with the dealer check true, free-text search is hidden and a
        // scrolling tip is shown. The add button stays only when the gift-only option is on,
        // relabelled; otherwise it is hidden.
        if((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                && MS320_BlockEntity.DAO.is准DC仓OfCurrentDealer4JMLMPAndEnableOnlyScanerModeOf装卸车()) {
            if (CM01_LesseeCM.isEnableSelectZengPinOnlyMode()) {
                getTextView(R.id.btnAddProduct).setText(TextUtils.getString(R.string.z2157));
            } else {
                getView(R.id.btnAddProduct).setVisibility(View.GONE);
            }
            getView(R.id.edSearch).setVisibility(View.GONE);
            getView(R.id.txvTips).setVisibility(View.VISIBLE);
            getTextView(R.id.txvTips).setSingleLine(true);
            getTextView(R.id.txvTips).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
            // A marquee runs only on a single-line, focused TextView with marquee ellipsizing. A
            // repeat limit of -1 makes it scroll forever.
            getTextView(R.id.txvTips).setMarqueeRepeatLimit(-1);
            getTextView(R.id.txvTips).setFocusable(true);
            getTextView(R.id.txvTips).setFocusableInTouchMode(true);
            getTextView(R.id.txvTips).requestFocus();

        }
    }

    /**
     * Generated on the first AI click and kept for later clicks, so every recognition done on this
     * screen shares one ID. After a successful save, onSave swaps mAiFKID for the server's bill ID
     * and starts the upload keyed by mAiUUID.
     */
    private String mAiUUID;
    private String mAiFKID;
    /**
     * The keyboard is hidden before the OCR screen opens. The subclass's API name is passed along
     * with the IDs. The listener first clears the current selection, then turns each recognised
     * product number into a selected entry with status "01".
     */
    public void initView_SearchBar_onAiOcrClick() {
        hideSoftKeyboard();
        if(mAiUUID == null){
            mAiUUID = mAiFKID = RandomUtils.getRrandomUUID();
        }
        String requestApiName = save_getRequestApiName();
        AI_OCR_Manager.startAutoOrder(LoadingBaseAddOrEditActivity_MPU.this,
                mAiUUID,
                mAiUUID,
                "",
                mAiFKID,
                requestApiName,
                new OnAiOcrFinishedListener() {
                    final ProductUnitEntity.Dao mDAO = new ProductUnitEntity.Dao();

                    // Empties the tree before applying a new AI result. Each group's ID is used as
                    // a skuStatus key and each child's ID as a use-type key, passed to
                    // removeUseType. A group is dropped only when every child could be removed.
                    // Children backed by existing bill resources keep their row with a count of
                    // "0", and a single toast reports that this happened.
                    @SuppressWarnings("all")
                    public void clearAll(){
                        try {
                            if(mAdapter == null || mAdapter.getOriginaItems() == null || mAdapter.getOriginaItems().isEmpty())
                            {
                                return;
                            }
                            List removeList = new ArrayList();
                            boolean HadNotRemoved = false;
                            for (NLevelRecyclerTreeView.NLevelTreeNode group : mAdapter.getOriginaItems()) {
                                String groupID = String.valueOf(group.getID());
                                boolean hasChild = false;
                                for (NLevelRecyclerTreeView.NLevelTreeNode child : group.getChilds()) {
                                    if(!mSelectedInfoModel.removeUseType(groupID, TextUtils.valueOfNoNull(child.getID()))){
                                        // hasChild marks this group as kept, and HadNotRemoved
                                        // records across all groups that at least one kept row
                                        // exists for the toast below.
                                        hasChild = HadNotRemoved|=true;
                                    }
                                }
                                if(!hasChild){
                                    // Only fully cleared groups lose their SKU+status key. Kept
                                    // groups stay selected, so a later AI result for the same key
                                    // is skipped by isHadSelected.
                                    mSelectedInfoModel.mSelectedSKUStatusList.remove(groupID);
                                    removeList.add(group);
                                }
                            }
                            if (HadNotRemoved) {
                                ToastEx.showLong(TextUtils.getString(R.string.p1168));
                            }
                            // Groups are collected during the loop and removed afterwards, because
                            // removing from the list while iterating over it would throw.
                            mAdapter.getOriginaItems().removeAll(removeList);
                            mAdapter.refresh();
                        }catch (Exception ex){
                            // Any failure while clearing is logged and swallowed, so the
                            // recognition result is still processed against whatever selection
                            // remains.
                            LogEx.w(getClass().getSimpleName(),"clearAll","每次AI会清空所有数据.存在单据中的产品只清空不删除", ex);
                        }

                    }

                    @Override
                    public void onAiOcrFinished(@NonNull AI_OCR_Result aiOcrResult) {
                        //"每次AI会清空所有数据.存在单据中的产品只清空不删除"
                        clearAll();

                        StringBuilder errorInfo = new StringBuilder();
                        List<ProductSKUStockEntity> autoSelectedList = new ArrayList<>(aiOcrResult.size());
                        int errorIndex = 0;
                        // Each recognised product number is looked up locally. Numbers without a
                        // SKU, or without stock in status "01", become numbered HTML error
                        // entries, and valid ones are collected for the model. For example, two
                        // unknown numbers and one valid one give errorIndex 2 and one entry in
                        // autoSelectedList.
                        for (String productNumber : aiOcrResult.keySet()) {
                            ProductUnitEntity productEntity = mDAO.getProductEntityByProductNumber(productNumber);
                            String sku = productEntity == null ? null : productEntity.getSKU();
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(sku)) {
                                errorInfo.append(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>识别数量：<font color='#787878'><b>%s</b></font><br/>错误信息：<font color='red'>%s</font><br/><br/>",
                                                ++errorIndex, productNumber, aiOcrResult.getString(productNumber), "找不到对应的产品信息"));
                                continue;
                            }
                            // Only status "01" is tried here, unlike barcode scanning, which falls
                            // back to "03". A key that is already selected is skipped without an
                            // error entry.
                            String skuStatus = sku + "01";
                            if (mSelectedInfoModel.isHadSelected(skuStatus)) continue;

                            ProductSKUStockEntity productSKUStockEntity = InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntity(skuStatus);
                            if (productSKUStockEntity == null) {
                                // productEntity is non-null here, because a null entity would have
                                // left sku empty and been handled above.
                                errorInfo.append(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>产品名称：%s<br/>识别数量：<font color='#787878'><b>%s</b></font> %s<br/>错误信息：<font color='red'>%s</font><br/><br/>",
                                        ++errorIndex, productNumber, String.format("<font color='#323232'><b>%s</b></font>", productEntity.getProductName()), NumberUtils.getInt(aiOcrResult.getString(productNumber)), productEntity.getUnit(), "没有可用库存"));
                                continue;
                            }

                            // The recognised count is stored on the shared stock entity under
                            // "AI_OCR_COUNT" plus the upper-cased product number. For example,
                            // number "ab12" with count "6" stores 6 under AI_OCR_COUNTAB12.
                            // addProductEntityList reads the same key for each unit of the SKU
                            // when auto-fill is enabled.
                            productSKUStockEntity.setValue("AI_OCR_COUNT" + productNumber.toUpperCase(), NumberUtils.getInt(aiOcrResult.getString(productNumber)));

                            autoSelectedList.add(productSKUStockEntity);
                        }
                        // The error count fills the dialog title's format string, and the HTML
                        // body lists every failure. The same text is also logged.
                        if (errorIndex > 0) {
                            LogEx.w(LoadingBaseAddOrEditActivity_MPU.this.mContext.getClass().getSimpleName(), "onAiOcrSuccess", "以下产品无法正常处理", errorInfo);
                            MessageUtils.showOkMessageBox(LoadingBaseAddOrEditActivity_MPU.this.mContext, String.format(TextUtils.getString(R.string.z1066), errorIndex),
                                    Html.fromHtml(errorInfo.toString()));
                        }

                        // An empty result shows a no-result toast. Otherwise the products go
                        // through addProductEntityList and the list scrolls to the new entries at
                        // the top.
                        if (autoSelectedList.isEmpty()) {
                            ToastEx.show(TextUtils.getString(R.string.info_ai_ocr_no_result));
                        } else {
                            //添加到选中产品List
                            mSelectedInfoModel.addProductEntityList(autoSelectedList);
                            if (mAdapter != null) {
                                mAdapter.refresh();//刷新列表
                                mListView.smoothScrollToPosition(0);//滚动到顶部,让用户看到新加入的
                                ToastEx.show(TextUtils.getString(R.string.p1423));
                            }
                        }
                    }
                });
    }

    protected abstract String save_getRequestApiName() ;
    protected void initView_SortBar() {
        // The button label comes from the saved sort key. Choosing an entry saves the new key, so
        // the next loading screen starts with it.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4Loading()));
        getTextView(R.id.btnSort).setOnClickListener(view -> MessageUtils.showSingleChoiceListDialog(mActivity, "",
                        Arrays.asList(SortTypeHelper.SORT_BY_TIME, SortTypeHelper.SORT_BY_NAME),
                        new KeyValueEntity(VSfaConfig.getSortTypeKey4Loading(), null),
                        (o1, o2) -> o1.getKey().equals(o2.getKey()),
                        entity -> {
                            // A null entity means the dialog was dismissed, and nothing changes.
                            if (entity == null) return;
                            VSfaConfig.setSortTypeKey4Loading(entity.getKey());
                            getTextView(R.id.btnSort).setText(entity.getValue());
                            //执行排序
                            switch (entity.getKey()) {
                                // "Name" asks the adapter to sort, and "Time" only refreshes it.
                                // Any other key updates the label and setting without touching the
                                // list.
                                case "Name":
                                    mAdapter.sortByName();
                                    break;
                                case "Time":
                                    mAdapter.refresh();
                                    break;
                            }
                        }));
    }

    protected void initView_TitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingBaseAddOrEditActivity_MPU.this.onBackPressed();
            }
        });
        // The commit button does not save directly. It goes through onSaveClick, which checks the
        // network and asks for confirmation first.
        getTextView(R.id.txvTitle).setText(initView_TitleBar_getTitle());
        getTextView(R.id.btnRight).setText(R.string.label_commit);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingBaseAddOrEditActivity_MPU.this.onSaveClick();
            }
        });
    }
    protected abstract CharSequence initView_TitleBar_getTitle();

    protected void    initView_TongJiBar(){
        //统计信息
        getView(R.id.bottomLine).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        // Both the label and the number open the count detail popup through one no-repeat
        // listener.
        OnNoRepeatClickListener.OnClickListener tongjiOnClickListener = new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View view) {
                LoadingBaseAddOrEditActivity_MPU.this.initView_TongJiBar_toggleTotalCountDetail();
            }
        };
        getView(R.id.txvCountLabel).setOnClickListener(tongjiOnClickListener);
        getView(R.id.txvTotalCount).setOnClickListener(tongjiOnClickListener);
        //数量统计广播监听
        if (mBroadcastReceiverFactloadCountChanged == null) {
            // The receiver is registered only when the field is null and is unregistered and
            // nulled in onDestroy. Any local broadcast with the fact-load-count action recomputes
            // the totals.
            LocalBroadcastUtils.registerReceiver(mBroadcastReceiverFactloadCountChanged = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LoadingBaseAddOrEditActivity_MPU.this.refreshTotalAmount();
                }
            }, new IntentFilter("ACTION_FACTLOAD_COUNT_CHANGED"));
        }
    }

    protected void initView_TongJiBar_toggleTotalCountDetail(){
        // The view's tag holds the open/closed state. When the popup is dismissed, its listener
        // calls this method again, which sees the "open" tag and resets the arrow and the state.
        if(!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())){
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_expand_down,0);
            mTotalInfo.showTotalCountDetailView(mActivity, getView(R.id.bottomLine), getView(R.id.items_separator_line), new PopupWindow.OnDismissListener(){
                @Override
                public void onDismiss() {
                    LoadingBaseAddOrEditActivity_MPU.this.initView_TongJiBar_toggleTotalCountDetail();
                }
            });
        }else{
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_expand_up,0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    protected void initView_WareHouseBar(){
        // The name is "" when no bill entity was passed, so the field is blank rather than showing
        // null.
        getTextView(R.id.edtPickWareHouse).setText(TextUtils.valueOfNoNull(mSelectedInfoModel.getWarehouseName()));
        getView(R.id.llPickWareHouse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingBaseAddOrEditActivity_MPU.this.onPickWareHouseClick();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open search (non-empty text or visible result panel). Only when
        // neither is present does it ask whether to abandon the bill, and finish on yes.
        if(getEditText(R.id.edSearch).getText().toString().equals("")
                && (getView(R.id.rlSearchResult).getVisibility() == View.GONE)) {
            MessageUtils.showQuestionMessageBox(this
                    , R.string.info_IsSure2Cancel
                    , R.string.answer_no, null
                    , R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }else{
            resetInputArea();
        }
    }

    /**
     * 扫描到条码
     * @param barCode 条码
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // Hardware scans count the SKU as scanned through the model's holder, which later sets
        // SourceType "1" on save.
        onBarCodeScanned(barCode, mSelectedInfoModel.mScannedSkuHolder);
    }
    /**
     * The input area is closed first, so the tree list is visible when the count toast and scroll
     * appear.
     */
    public void onBarCodeScanned(@NonNull String barCode, @Nullable ScannedSkuHolder scannedSkuHolder) {
        resetInputArea();
        // The helper resolves the barcode to candidate SKUs. The stock lookup below keeps only
        // stocked ones, the SKU name labels the choices, and the callback receives the chosen
        // unit/SKU pair with its stock entity.
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(this,
                barCode,
                TextUtils.getString(R.string.h1044),
                this::onBarCodeScannedAndIsTheSkuHadStock,
                productSKUEntity -> productSKUEntity.getSKUName(),
                (key, value) -> onBarCodeScannedAndSelectStockStatus(key,value,scannedSkuHolder));
    }

    /**
     * Tries status "01" first and then "03". It returns null when the SKU has stock in neither,
     * which lets the helper drop that SKU.
     */
    private ProductSKUStockEntity onBarCodeScannedAndIsTheSkuHadStock(String sku, String key2) {
        String skuStatus = sku + "01";
        ProductSKUStockEntity skuStockEntity = InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntity(skuStatus);
        if (skuStockEntity != null) return skuStockEntity;

        skuStatus = sku + "03";
        skuStockEntity = InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntity(skuStatus);
        return skuStockEntity;
    }

    protected void onBarCodeScannedAndSelectStockStatus(KeyValueEntity skuUnitIDEntity, ProductSKUStockEntity productSKUEntity, @Nullable ScannedSkuHolder scannedSkuHolder) {
        final String sku = skuUnitIDEntity.getValue();
        final String unitID = skuUnitIDEntity.getKey();
        // The scanned pair carries the unit ID as key and the SKU as value. The unit must exist in
        // the local unit table, otherwise the user gets a spoken and vibrating tip and nothing is
        // counted.
        final ProductUnitEntity productUnitEntity = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(sku).get(unitID);
        if(productUnitEntity == null){
            ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        boolean had01 = InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntity(sku + "01") != null;
        boolean had03 = InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntity(sku + "03") != null;
        // When stock exists in both statuses, the user chooses once per SKU, and the choice is
        // reused for repeat scans of that SKU. With only one status in stock it is used directly.
        // With neither, nothing happens.
        if(had01 && had03) { //01和03都有，要让用户选择一个
            if(mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku)) {//如果和上次扫码是同一个sku，则使用上一次选择的状态
                onBarCodeScanned_CountIt(sku, productSKUEntity, productUnitEntity, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue(), scannedSkuHolder);
            }else{
                List<KeyValueEntity> skuStatusList = Arrays.asList(
                        new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                        new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03")));
                MessageUtils.showSelectDialog(getContext(),
                        TextUtils.getString(R.string.info_select_sku_state)
                        , skuStatusList
                        ,selected->{
                            // A dismissed dialog leaves the remembered pair unchanged and counts
                            // nothing.
                            if(selected == null) return;
                            mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                            mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selected.getKey());
                            onBarCodeScanned_CountIt(sku, productSKUEntity,productUnitEntity,selected.getKey(), scannedSkuHolder);
                        });
            }
        }else if(had01){
            onBarCodeScanned_CountIt(sku, productSKUEntity,productUnitEntity, "01", scannedSkuHolder);
        }else if(had03){
            onBarCodeScanned_CountIt(sku, productSKUEntity,productUnitEntity, "03", scannedSkuHolder);
        }
    }

    private void onBarCodeScanned_CountIt(String sku, ProductSKUStockEntity productSKUEntity, ProductUnitEntity productUnitEntity, String stockStatus, @Nullable ScannedSkuHolder scannedSkuHolder) {
        // The holder is null on the camera-scan path from onScanClick, so only hardware scans mark
        // the SKU as scanned for SourceType.
        if(scannedSkuHolder != null){
            scannedSkuHolder.add(sku);
        }
        String skuStatus = sku + stockStatus;
        // An existing key keeps its place, and a new key goes to the top of the list.
        if (!mSelectedInfoModel.mSelectedSKUStatusList.contains(skuStatus)) {
            mSelectedInfoModel.mSelectedSKUStatusList.add(0, skuStatus);
        }
        // The use type depends on whether the stock entity is a gift product, giving "02" or "01".
        // The detail key joins SKU+status, use type and unit ID, so each scan adds to one unit's
        // row.
        String stockStatus4UseType = productSKUEntity.isGiftProductType() ? "02" : "01";
        mSelectedInfoModel.addUseType(skuStatus, stockStatus4UseType);

        VehicleProductDetailEntity_MPU finalSelectedProductEntity = mSelectedInfoModel.getSelectedVehicleProductDetailEntity(skuStatus, stockStatus4UseType, productUnitEntity);
        // Each scan adds one unit. For example, a stored count of "4" becomes "5", and the toast
        // shows the name, unit and 5.
        int factLoadCount = Utils.obj2int(finalSelectedProductEntity.getFactLoadCount()) + 1;

        finalSelectedProductEntity.setFactLoadCount(String.valueOf(factLoadCount));
        ToastEx.showLong(String.format(TextUtils.getString(R.string.p1020),
                                        productUnitEntity.getProductName(),
                                        productUnitEntity.getUnit(),
                                        factLoadCount));

        if (mAdapter != null) {
            mAdapter.refresh();
            mListView.smoothScrollToPosition(0);
        }
    }

    @Override
    protected void onDestroy() {
        // The scan service and broadcast receiver started in initView are released here. Clearing
        // the stock cache makes the next loading screen fetch fresh stock instead of reusing this
        // one's.
        super.onDestroy();
        ScanHelper.stopScanService(this);
        //取消注册广播
        if (mBroadcastReceiverFactloadCountChanged != null) {
            LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiverFactloadCountChanged);
            mBroadcastReceiverFactloadCountChanged = null;
        }
        InterfaceGetWarehouseStock.getInstance().clearCache();
    }

    protected BroadcastReceiver mBroadcastReceiverFactloadCountChanged = null;

    @Override
    protected void onPause() {
        // Scanning is disabled while paused and re-enabled in onResumeNow, so codes are not
        // delivered to a screen that is not in front.
        ScanHelper.disableScan(this);
        super.onPause();
    }

    /**
     * Changing the warehouse does not edit this screen. After confirmation it opens the warehouse
     * picker with this screen's extras and class name. Whatever result comes back, it passes the
     * result code on and finishes this screen.
     */
    protected void onPickWareHouseClick(){
        MessageUtils.showQuestionMessageBox(mContext, R.string.info_warn_msg,
                R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        Intent intent = new Intent(LoadingBaseAddOrEditActivity_MPU.this.mContext,SelectWareHouseActivity2.class);
                        intent.putExtras(LoadingBaseAddOrEditActivity_MPU.this.getIntent());
                        intent.putExtra("跳转到下一个类的key", LoadingBaseAddOrEditActivity_MPU.this.mActivity.getClass().getName());
                        LoadingBaseAddOrEditActivity_MPU.this.startActivityForResult(intent,new AvoidOnActivityResultListener(){
                            @Override
                            public void onActivityResult(int resultCode, Intent result) {
                                LoadingBaseAddOrEditActivity_MPU.this.setResult(resultCode);
                                LoadingBaseAddOrEditActivity_MPU.this.finish();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onResumeNow() {
        // Re-enables scanning each time the screen resumes, with this activity as the listener.
        ScanHelper.enableScan(this,this);
    }

    protected void onSave() {
        // The checks run in order: a vehicle is required only when picking is enabled, then at
        // least one detail with a non-zero count. Only after both pass is the request sent.
        if(isEnablePickVehicleWhenApplyLoading() && mSelectedVehicle == null) {
            ToastEx.show(getString(R.string.label_text_NeedSelectedVehicle));
            return;
        }

        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> saveList = mSelectedInfoModel.save_getNeedSaveList();
        if (saveList.isEmpty()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1397));
            return;
        }

        // A progress dialog covers the request. A null response is treated as a network error, and
        // an error result shows the server message. Both leave the screen open for retry.
        new AsyncGetInterface<>(LoadingBaseAddOrEditActivity_MPU.this,save_getRequestApiName(),
                save_getRequestParams(saveList),
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<LoadingBaseListActivity.AsyncResponseChild>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable LoadingBaseListActivity.AsyncResponseChild asyncResponse) {
                        if (asyncResponse == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                            return;
                        }
                        if (asyncResponse.isResultHadError()) {
                            MessageUtils.showOkMessageBox(LoadingBaseAddOrEditActivity_MPU.this.mContext, getString(R.string.label_Erro_Msg), asyncResponse.Message);
                            return;
                        }

                        //region 上传批次照片
                        if (CM01_LesseeCM.isEnableLoadingApplyBillAddBatchInfo()) {
                            // Each batch photo across all products is queued in one transaction
                            // under a single new batch ID, then the upload service is started for
                            // that batch. A failure here is only logged, and the bill still counts
                            // as submitted.
                            try {
                                DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                                    @Override
                                    public void runInTransaction() throws Exception {
                                        String batchId = RandomUtils.getRrandomUUID();
                                        for (ArrayList<LoadingApplyBillAddOrEditBatchItem> lst : mSelectedInfoModel.mLargestProductIDAndBatchItemListMap.values()) {
                                            for (LoadingApplyBillAddOrEditBatchItem item : lst) {
                                                SyncTaskManager.createUploadImage(batchId, item.getPhotoPath());
                                            }
                                        }
                                        SyncService.startUploadImageService(mContext, "LoadVehiclePhotos", batchId);
                                    }
                                });
                            } catch (Exception ex) {
                                LogEx.e("装车申请单上传批次照片报错", "isEnableLoadingApplyBillAddBatchInfo", ex);
                            }
                        }
                        //endregion

                        //上传AI识别图片
                        AI_OCR_DAO.replaceTempFKIDByTrueID(mAiFKID, asyncResponse.Data == null ? null : asyncResponse.Data.TID);
                        // The temporary foreign key used during recognition is replaced with the
                        // server's TID (null if no data came back), then the recognition images
                        // are uploaded under mAiUUID.
                        AI_OCR_DAO.startUploadByOneself(mContext, mAiUUID);
                        //-----------------------------------------------------------------
                        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                        // RESULT_OK tells the calling list screen that a bill was submitted.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, LoadingBaseListActivity.AsyncResponseChild.class)
                    .setDialogMessage(getString(R.string.label_IsSubmitingDataMsg))
                    .execute();
    }

    /**
     * Subclasses wrap the non-empty detail list into their API's request body. It is built only
     * after onSave's checks pass.
     */
    protected abstract AsyncGetInterface.RequestBaseParams save_getRequestParams(List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> saveList) ;

    //提交
    protected void onSaveClick() {
        // The network is checked before asking, so offline users see a toast instead of a
        // confirmation that would then fail.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }

        // 询问是否提交
        MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_save,
                R.string.answer_no, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        onSave();
                    }
                });
    }

    protected void onScanClick() {
        // Camera scans pass a null holder, so these SKUs are not marked as scanned. The result
        // goes through the same barcode path as hardware scans.
        QrScanHelper.startForResult(this, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent result) {
                onBarCodeScanned(QrScanHelper.onResult(resultCode, result), null);
            }
        });
    }

    protected void onSearch(String keyword) {
        // A blank keyword closes the panel. Otherwise the tree is hidden, the result panel is
        // shown and the trimmed keyword filters the stock list.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(keyword)) {
            resetInputArea();
        } else {
            mListView.setVisibility(View.GONE);
            getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
            getEditText(R.id.edSearch).setText(keyword);
            getEditText(R.id.edSearch).setSelection(keyword.length());
            // The adapter receives the current selection keys before filtering, so each result row
            // can show whether it is already selected.
            mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedInfoModel.mSelectedSKUStatusList);
            mSearchResultAdapter.filter(keyword.trim());
        }
    }

    //刷新底部统计信息
    protected void refreshTotalAmount() {
        // Returns early when the totals view cannot be found, so calls from the observer or the
        // broadcast do nothing without it.
        if (getTextView(R.id.txvTotalAmount) == null) {
            return;
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        mTotalInfo.clear();
        // Units are loaded once per refresh as SKU → unit ID → unit. Details whose SKU or unit ID
        // is missing from that table add nothing to the totals.
        Map<String, Map<String, ProductUnitEntity>> skuAndUnitIdAndUnitMaps = new ProductUnitEntity.Dao().getSKUAndUnitIdAndUnitMaps();
        for (VehicleProductDetailEntity_MPU detail : mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.values()) {
            Map<String, ProductUnitEntity> unitIdAndUnitMap = skuAndUnitIdAndUnitMaps.get(detail.getSKU());
            if (unitIdAndUnitMap != null && unitIdAndUnitMap.size() > 0) {
                ProductUnitEntity unitEntity = unitIdAndUnitMap.get(detail.getProductID());
                if (unitEntity != null) {
                    BigDecimal amount = BigDecimal.ZERO;
                    // Only details with a valid price that are not gifts add money. The warehouse
                    // stock price for SKU+status and unit comes first, and the product's standard
                    // price is the fallback when that is blank.
                    if (detail.isHadValidPriceAndNotGiftType()) {
                        String standardPrice = InterfaceGetWarehouseStock.getInstance()
                                .getStandardPrice(unitEntity.getSKU() + detail.getStockSatus(), unitEntity.getProductID());
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(standardPrice)) {
                            standardPrice = NumberUtils.getPrice(ProductEntity.ProductEntityDao.getStandardPrice(unitEntity.getProductID()));
                        }
                        // Unparsable values count as 0. For example, a fact load count of "3" at
                        // price "2.50" adds 7.50, while a gift row adds its count with amount 0.
                        amount = Utils.obj2BigDecimal(detail.getFactLoadCount(), 0.0)
                                .multiply(Utils.obj2BigDecimal(standardPrice, 0.0));
                        totalAmount = totalAmount.add(amount);
                    }
                    mTotalInfo.addCountByProductBelongKeyAndUnitName(unitEntity.getProductBelongKey(), unitEntity.getUnit(),
                            Utils.obj2int(detail.getFactLoadCount()), amount);
                }
            }
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmount));
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
        // With the option on, the count block is centred and shows how many SKU+status keys are
        // selected, whatever their counts.
        if (CM01_LesseeCM.isEnableShowTotalPXCount()) {
            getLinearLayout(R.id.layoutCount).setGravity(Gravity.CENTER);
            getTextView(R.id.txvPXCountLabel).setVisibility(View.VISIBLE);
            getTextView(R.id.txvPXCount).setVisibility(View.VISIBLE);
            getTextView(R.id.txvPXCount).setText(TextUtils.valueOfNoNull(Integer.valueOf(mSelectedInfoModel.mSelectedSKUStatusList.size())));
        } else {
            getLinearLayout(R.id.layoutCount).setGravity(Gravity.RIGHT);
            getTextView(R.id.txvPXCountLabel).setVisibility(View.GONE);
            getTextView(R.id.txvPXCount).setVisibility(View.GONE);
        }
    }

    //获取空闲车辆列表
    private void requestFreeVehicleList() {
        // Skipped entirely when vehicle picking is off, so the vehicle list stays empty on such
        // screens.
        if (!isEnablePickVehicleWhenApplyLoading()) {
            return;
        }
        new AsyncGetInterface<>(LoadingBaseAddOrEditActivity_MPU.this, "DeliveryTask.Vehicle.GetFreeVehicleList",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<OrderTaskAddOrReviewActivity.AsyncDeliveryFreeVehicle>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(OrderTaskAddOrReviewActivity.AsyncDeliveryFreeVehicle asyncResponse) {
                        if (asyncResponse == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                            return;
                        }
                        if (asyncResponse.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(asyncResponse.Message);
                            return;
                        }
                        // An empty vehicle JSON shows a message and keeps the previous list. The
                        // list is cleared only after the response is known to be usable.
                        String vehicleListJson = asyncResponse.Data.VehicleList;
                        if (TextUtils.isEmpty(vehicleListJson)) {
                            ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                            return;
                        }
                        mFreeVehicleList.clear();
                        List<VehicleEntity> vehicleList = JsonUtils.fromJson(vehicleListJson, new TypeToken<ArrayList<VehicleEntity>>() {
                        }.getType());
                        if (vehicleList != null && !vehicleList.isEmpty()) {
                            mFreeVehicleList.addAll(vehicleList);
                        }
                        //只有一辆车时自动选中
                        if (mFreeVehicleList.size() == 1) {
                            // With exactly one free vehicle it is selected and shown
                            // automatically, so the user can save without opening the dialog.
                            mSelectedVehicle = mFreeVehicleList.get(0);
                            getTextView(R.id.edtPickVehicle).setText(mSelectedVehicle.getVehicleNumber());
                        }
                    }
                }, OrderTaskAddOrReviewActivity.AsyncDeliveryFreeVehicle.class)
                .execute();
    }

    /**
     * Puts the screen back into list mode: keyboard hidden, search text emptied, result panel
     * hidden and tree list shown. Clearing the text also goes through the debounced watcher into
     * onSearch.
     */
    protected final void resetInputArea() {
        hideSoftKeyboard();
        getEditText(R.id.edSearch).setText("");
        getEditText(R.id.edSearch).clearFocus();
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    //region  底部bottomLine统计相关代码
    public static class SelectedInfoModel{
        /**
         * Fixed at construction from the activity's hook and read only in addProductEntityList.
         */
        private final boolean isEnableAutoFillCountAsStockCount;
        /**
         * Parsed from the intent and null when none was passed. The warehouse getters return "" in
         * that case.
         */
        private VehicleLoadingBillEntity mVehicleLoadingBillEntity;

        /**
         * Rebuilds the selection from intent extras: the detail JSON list, the bill JSON and the
         * serialised batch map. Keys are added in list order, each detail is stored under its own
         * key, and details marked SourceType "1" put their SKU into the scanned holder.
         */
        public SelectedInfoModel(BaseActivity activity, boolean isEnableAutoFillCountAsStockCount) {
            this.isEnableAutoFillCountAsStockCount = isEnableAutoFillCountAsStockCount;
            mAllSkuAndEntityMapWithNoLimit = new ProductSKUEntity.Dao().getAllSkuAndEntityMapWithNoLimit();
            List<VehicleProductDetailEntity_MPU> localDetailList = JsonUtils.fromJson(activity.getIntent().getStringExtra(LoadingBaseAddOrEditActivity_MPU.EXTRA_KEY_LST_DETAIL_ENTITY_LIST_JSON),
                    new TypeToken<ArrayList<VehicleProductDetailEntity_MPU>>() {
                    }.getType());
            if (localDetailList != null && localDetailList.size() > 0) {
                for (VehicleProductDetailEntity_MPU entity : localDetailList) {
                    // Details loaded with SourceType "1" keep that marking through
                    // save_getNeedSaveList, which writes "1" again for SKUs in the holder.
                    if("1".equals(entity.getSourceType())){
                        mScannedSkuHolder.add(entity.getSKU());
                    }
                    String skuStatus = entity.getSKU() + entity.getStockSatus();
                    if (!mSelectedSKUStatusList.contains(skuStatus)) {
                        mSelectedSKUStatusList.add(skuStatus);
                    }
                    addUseType(skuStatus, entity.getUseTypeKey());
                    // Details from the intent are stored under the key the entity builds itself,
                    // so lookups by getSelectedVehicleProductDetailEntity only find them if that
                    // key uses the same SKU+status+use type+unit ID format.
                    mSelectedSKUStatusUseTypeUPidAndEntityMap.put(entity.getSKUStatusUseTypeUPidAsKey(), entity);
                }
            }

            mVehicleLoadingBillEntity = JsonUtils.fromJson(activity.getIntent().getStringExtra("接受外界传递的装车单key"), VehicleLoadingBillEntity.class);

            //region 用于跨界面传递的大包装产品对应的批次List
            HashMap<String, ArrayList<LoadingApplyBillAddOrEditBatchItem>> LargestProductIDAndBatchItemListMap_Copy =
                    (HashMap<String, ArrayList<LoadingApplyBillAddOrEditBatchItem>>) activity.getIntent().getSerializableExtra("LargestProductIDAndBatchItemListMap");
            // The serialised map is copied into the model's own final map, so later edits do not
            // touch the intent extra.
            if(LargestProductIDAndBatchItemListMap_Copy != null) {
                mLargestProductIDAndBatchItemListMap.putAll(LargestProductIDAndBatchItemListMap_Copy);
            }
            //endregion
        }

        /**
         * Holds SKUs counted by hardware scan or loaded with SourceType "1". It decides SourceType
         * for every saved detail of that SKU.
         */
        protected final ScannedSkuHolder mScannedSkuHolder = new ScannedSkuHolder();
        //region 当前选择的SKU状态 KEY为SKU+StockStatus 例：010000000310
        public final List<String> mSelectedSKUStatusList = new ArrayList<>();
        //endregion

        //region 当前选择的SKU使用类型 KEY为SKU+StockStatus 例：010000000310  VALUE为：使用类型Key List
        public final Map<String, List<String>> mSelectedSKUStatusAndUseTypeListMap = new HashMap<>();
        //endregion

        //region 当前选择的SKU使用类型 KEY：SKU+StockStatus+useTypeKey+UnitID VALUE:VehicleProductDetailEntity
        public final Map<String, VehicleProductDetailEntity_MPU> mSelectedSKUStatusUseTypeUPidAndEntityMap = new LinkedHashMap<>();
        //endregion

        public Map<String, ProductSKUEntity> mAllSkuAndEntityMapWithNoLimit;
        /**
         * Loaded once in the constructor from all SKUs. addProductList and addProductEntityList
         * skip keys whose SKU is missing from it.
         */
        public Map<String, ProductSKUEntity> getAllSkuAndEntityMapWithNoLimit() {
            return mAllSkuAndEntityMapWithNoLimit;
        }


        //region 当前选中的SKU使用状态 List
        @NonNull
        public List<String> getUseTypeList(String skuStatus) {
            // Returns a new empty list for unknown keys, so callers can iterate without a null
            // check. Adding to that empty list does not store it in the map.
            List<String> useTypeList = this.mSelectedSKUStatusAndUseTypeListMap.get(skuStatus);
            return  useTypeList == null ? new ArrayList<String>() : useTypeList;
        }

        @Nullable
        public VehicleLoadingBillEntity getVehicleLoadingBillEntity() {
            return mVehicleLoadingBillEntity;
        }

        @NonNull
        public String getWarehouseID() {
            // An empty ID is sent to the stock request when no bill was passed.
            return mVehicleLoadingBillEntity == null ? "" : mVehicleLoadingBillEntity.getWarehouseID();
        }

        @NonNull
        public String getWarehouseName() {
            return mVehicleLoadingBillEntity == null ? "" : mVehicleLoadingBillEntity.getWarehouseName();
        }

        /**
         * Checks the ordered key list, not the detail map, so a key counts as selected even when
         * all its counts are zero.
         */
        public boolean isHadSelected(String skuStatus) {
            return mSelectedSKUStatusList.contains(skuStatus);
        }

        /** @return 是否完全删除(true: 都能删除；false：有部分含有资源不能删)*/
        public boolean removeUseType(String skuStatus, String useTypeKey){
            // Removes the details of one use type for every unit of the SKU. Details backed by a
            // bill resource are kept with count "0", and any such detail makes the method return
            // false and leaves the use type in the list. An unknown key returns true without doing
            // anything.
            List<String> useTypeList = this.mSelectedSKUStatusAndUseTypeListMap.get(skuStatus);
            if(useTypeList == null) return true;
            // The last two characters are the stock status, so "ABC01" gives SKU "ABC". The
            // per-unit key is then skuStatus+useTypeKey+productID, for example "ABC0102P9".
            String sku = skuStatus.substring(0, skuStatus.length() - 2);
            ProductUnitEntity.Dao dao = new ProductUnitEntity.Dao();
            List<ProductUnitEntity> unitList = dao.getUnitList(sku);
            boolean HadResource = false;
            for (ProductUnitEntity unit : unitList) {
                String key = skuStatus + useTypeKey + unit.getProductID();
                VehicleProductDetailEntity_MPU entity = mSelectedSKUStatusUseTypeUPidAndEntityMap.get(key);
                if(entity == null) continue;
                if(entity.isResource()){
                    HadResource = true;
                    entity.setFactLoadCount("0");
                }else{
                    mSelectedSKUStatusUseTypeUPidAndEntityMap.remove(key);
                }
            }
            if(HadResource) return false;

            useTypeList.remove(useTypeKey);
            return true;
        }

        public void addUseType(String skuStatus, String useTypeKey) {

            // The use-type list is created on first use, and a key already present is not added
            // again, so repeat scans or picks keep one entry per use type.
            List<String> useTypeList = this.mSelectedSKUStatusAndUseTypeListMap.get(skuStatus);
            if (useTypeList == null) {
                this.mSelectedSKUStatusAndUseTypeListMap.put(skuStatus, useTypeList = new ArrayList<String>());
            }
            if (!useTypeList.contains(useTypeKey)) {
                useTypeList.add(useTypeKey);
            }
        }

        /**
         * Finds or creates the detail for one SKU+status, use type and unit. Every input path uses
         * it, so repeated calls for the same key return the same entity and counts build up on it.
         * A new entity is marked as not a resource and has no count set.
         */
        @NonNull
        public VehicleProductDetailEntity_MPU getSelectedVehicleProductDetailEntity(String skuStatus, String useTypeKey, ProductUnitEntity productUnitEntity) {
            String key = skuStatus + useTypeKey + productUnitEntity.getProductID();
            VehicleProductDetailEntity_MPU vehicleProductDetailEntity = mSelectedSKUStatusUseTypeUPidAndEntityMap.get(key);
            if(vehicleProductDetailEntity == null){
                // For example, key "ABC03" splits into SKU "ABC" and status "03", and both are
                // stored on the new entity.
                String sku = skuStatus.substring(0, skuStatus.length() - 2);
                String stockStatus = skuStatus.substring(sku.length());
                vehicleProductDetailEntity = new VehicleProductDetailEntity_MPU();
                vehicleProductDetailEntity.setResource(false);
                vehicleProductDetailEntity.setUseTypeKey(useTypeKey);
                vehicleProductDetailEntity.setSKU(sku);
                vehicleProductDetailEntity.setStockSatus(stockStatus);
                vehicleProductDetailEntity.setSpec(productUnitEntity.getSpec());
                vehicleProductDetailEntity.setProductID(productUnitEntity.getProductID());
                vehicleProductDetailEntity.setProductUnit(productUnitEntity.getUnit());
                vehicleProductDetailEntity.setProductName(productUnitEntity.getProductName());
                mSelectedSKUStatusUseTypeUPidAndEntityMap.put(
                        key,
                        vehicleProductDetailEntity);
            }
            return vehicleProductDetailEntity;
        }

        /**
         * Adds picker or search results. New keys go to the top, and each SKU gets the gift-based
         * use type "02" or "01". When the picker returned counts for this SKU and status, every
         * unit's count is written from the user's model before the use type is recorded.
         */
        public void addProductList(@Nullable List<String> validResult, @Nullable HashMap<String, ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>> autoSelectedInfoMap) {
            if (validResult == null || validResult.isEmpty()) return;
            ProductUnitEntity.Dao productUnitDAO = new ProductUnitEntity.Dao();
            for (String skuStatus : validResult) {
                //添加到已选SKU
                if (!mSelectedSKUStatusList.contains(skuStatus))
                    mSelectedSKUStatusList.add(0, skuStatus);
                // Splits the key the same way as removeUseType, so keys must end in exactly two
                // status characters.
                String sku = skuStatus.substring(0, skuStatus.length() - 2);
                String stockStatus = skuStatus.substring(sku.length());
                ProductSKUEntity skuEntity = mAllSkuAndEntityMapWithNoLimit.get(sku);
                if(skuEntity == null){
                    LogEx.w(getClass().getSimpleName(), "居然无法找到该SKU对应的产品信息!", "SKU=", sku, "mAllSkuAndEntityMapWithNoLimit.Size=", mAllSkuAndEntityMapWithNoLimit.size());
                    continue;
                }
                // The use type comes from the SKU's gift flag, not from the picker. It is also
                // passed as the use-type part of the detail key, so picker counts land in the same
                // rows that scans of that SKU use.
                String initialStockStatus = skuEntity.isGiftProductType() ? "02" : "01";

                if(autoSelectedInfoMap != null && autoSelectedInfoMap.size() > 0){
                    SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel stockStatusModel = SelectProductAdapter_MPU_PriceCountEditorDialog.getStockStatusModel(autoSelectedInfoMap, sku, stockStatus);
                    if(stockStatusModel != null) {
                        List<ProductUnitEntity> unitList = productUnitDAO.getUnitList(sku);
                        for (SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel userSelectedUseTypeModel : stockStatusModel.getUseTypeList()) {
                            for (ProductUnitEntity productUnitEntity : unitList) {
                                // For every use-type model and every unit, the unit's count is set
                                // from the user's input, replacing any count the detail already
                                // had.
                                getSelectedVehicleProductDetailEntity(skuStatus, initialStockStatus, productUnitEntity)
                                        .setFactLoadCount(userSelectedUseTypeModel.getCount(productUnitEntity.getProductID()));
                            }
                        }
                    }
                }

                // Recorded after the counts, and also when no counts were given, so a plain search
                // pick still shows the product with an empty detail.
                addUseType(skuStatus, initialStockStatus);
            }
        }

        /**
         * Used by the AI path. It adds keys and use types like addProductList, but when auto-fill
         * is on it takes each unit's count from the value stashed on the stock entity under
         * "AI_OCR_COUNT" plus that unit's upper-cased product number.
         */
        public void addProductEntityList(@Nullable List<ProductSKUStockEntity> validResult) {
            if (validResult == null || validResult.isEmpty()) return;
            for (ProductSKUStockEntity productSKUEntity : validResult) {
                //添加到已选SKU
                String skuStatus = productSKUEntity.getSKU() + productSKUEntity.getStockStatus();
                if (!mSelectedSKUStatusList.contains(skuStatus)) {
                    mSelectedSKUStatusList.add(0, skuStatus);
                }

                String sku = productSKUEntity.getSKU();
                ProductSKUEntity skuEntity = mAllSkuAndEntityMapWithNoLimit.get(sku);
                if(skuEntity == null){
                    LogEx.w(getClass().getSimpleName(), "居然无法找到该SKU对应的产品信息!", "SKU=", sku, "mAllSkuAndEntityMapWithNoLimit.Size=", mAllSkuAndEntityMapWithNoLimit.size());
                    continue;
                }
                String initialStockStatus = skuEntity.isGiftProductType() ? "02" : "01";

                addUseType(skuStatus, initialStockStatus);
                // With auto-fill off, AI results only select the product, and the user enters
                // counts by hand.
                if(isEnableAutoFillCountAsStockCount) {
                    List<ProductUnitEntity> unitList = new ProductUnitEntity.Dao().getUnitList(sku);
                    for (ProductUnitEntity productUnitEntity : unitList) {
                        getSelectedVehicleProductDetailEntity(skuStatus, initialStockStatus, productUnitEntity)
                                .setFactLoadCount(productSKUEntity.getValue("AI_OCR_COUNT" +productUnitEntity.getProductNumber().toUpperCase()));
                    }
                }
            }

        }//endregion

        //region 大包装产品对应的批次List
        //key：大包装产品ID
        public final Map<String, ArrayList<LoadingApplyBillAddOrEditBatchItem>> mLargestProductIDAndBatchItemListMap = new HashMap<>();
        //endregion

        public static String getFinalProductID(String sku) {
            // Returns the SKU unchanged, so the batch checks below apply only to details whose
            // product ID equals their SKU.
            return sku;
        }

        /** @return 批次数量总和与实装数不一致时提示并返回true */
        public boolean save_CheckIsBatchInfoHadError(Context context) {
            // Walks every detail with a non-zero count whose product ID equals its SKU, and sums
            // that product's batch counts. The first mismatch shows an error box and returns true.
            // For example, batches of 4 and 5 against a fact count of 10 give 9 ≠ 10 and stop. No
            // mismatch returns false.
            for (VehicleProductDetailEntity_MPU detail : mSelectedSKUStatusUseTypeUPidAndEntityMap.values()) {
                int factCount = Utils.obj2int(detail.getFactLoadCount(), 0);
                if(factCount == 0) continue;

                String detailProductID = detail.getProductID();
                String productID = getFinalProductID(detail.getSKU());
                if(detailProductID.equals(productID)){
                    int batchCount = 0;
                    ArrayList<LoadingApplyBillAddOrEditBatchItem> lst = mLargestProductIDAndBatchItemListMap.get(productID);
                    if(lst != null){
                        for (LoadingApplyBillAddOrEditBatchItem item : lst) {
                            batchCount += item.getBatchCount();
                        }
                    }
                    // A product with no batch list sums to 0, so any non-zero count for it is
                    // reported as a mismatch.
                    if(factCount != batchCount){
                        MessageUtils.showErrorMessageBox(context,
                                detail.getProductName(),
                                String.format(TextUtils.getString(R.string.z1106)
                                        , batchCount, detail.getProductUnit(),factCount
                                ), false);
                        return true;
                    }
                }
            }

            return false;
        }

        @NonNull
        public List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> save_getNeedSaveList() {
            // Converts every detail whose count parses to non-zero, in map insertion order, into
            // request parameters. Zero or unparsable counts are left out, which is why onSave
            // rejects an empty result.
            List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> result = new ArrayList<>();
            for (VehicleProductDetailEntity_MPU detail : mSelectedSKUStatusUseTypeUPidAndEntityMap.values()) {
                int realCount = Utils.obj2int(detail.getFactLoadCount(), 0);
                if (realCount != 0) {
                    VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams newInstance = VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(detail);
                    // Every detail of a scanned SKU is marked "1", including units that were
                    // entered by hand.
                    newInstance.setSourceType(mScannedSkuHolder.contains(detail.getSKU())?"1":"0");
                    //附带批次信息
                    String productID = getFinalProductID(detail.getSKU());
                    if (detail.getProductID().equals(productID)) {
                        ArrayList<LoadingApplyBillAddOrEditBatchItem> lst = mLargestProductIDAndBatchItemListMap.get(productID);
                        if (lst != null) {
                            for (LoadingApplyBillAddOrEditBatchItem item : lst) {
                                // Each batch becomes a JSON object with code, photo path and
                                // count, appended to the detail's batch list. These are the same
                                // photos onSave queues for upload after success.
                                JsonObject batchCode = new JsonObject();
                                batchCode.addProperty("BatchCode", item.getBatchName());
                                batchCode.addProperty("BatchImgPath", item.getPhotoPath());
                                batchCode.addProperty("BatchCount", Integer.valueOf(item.getBatchCount()));
                                newInstance.ProductBatchCodes.add(batchCode);
                            }
                        }
                    }
                    result.add(newInstance);
                }
            }
            return result;
        }

    }
    //endregion
}
