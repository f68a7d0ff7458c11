/*
 * Drives a screen for building or editing a vehicle unloading list: the user adds
 * SKU-and-stock-status entries by hardware or camera barcode scan, text search over the vehicle's
 * stocked SKUs, a product picker or a one-key bulk add, and each entry shows per-unit counts. Two
 * structures must stay in step: SelectedInfoModel holds the business side (ordered SKU+status
 * keys, their use types, and one detail entity per SKU+status+use type+unit), while
 * mSelectedViewModelList and its id map feed CommonSkuListAdapter1. onCreate runs initData before
 * initView, then requests the vehicle's stock online and, once it arrives, rebuilds the row models
 * from the business model. Any adapter change or a local count-changed broadcast recomputes the
 * amount and count totals. Subclasses supply the sub-row models, the title, two flags and the save
 * itself, whose asynchronous reply closes the screen on success.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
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
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.CommonSkuListAdapter1;
import net.fentalio.vsfa.v001v.common.CommonSkuListAdapter1.InnerModel;
import net.fentalio.vsfa.v001v.common.CommonSkuListAdapter1.InnerSubModel;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetVehicleStock;
import net.fentalio.vsfa.v110v.vehicle.adapter.SellSearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivityHelper;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_PriceCountEditorDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

/**
 * Abstract base for the add and edit variants; it is its own hardware scan listener and the
 * completion listener for the save reply, so onSave implementations report back through
 * onAsyncGetInterfaceCompleted.
 */
public abstract class UnloadingBaseAddOrEditActivity_MPU extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener,
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<UnloadingBaseAddOrEditActivity_MPU.AsyncResponseChild> {

    /**
     * Tag index under which each row model stores its use type key, "01" for normal and "02" for
     * gift.
     */
    private final static int VIEW_MODEL_INDEX_USE_TYPE = 77901;
    /**
     * Intent extra holding the target warehouse as JSON; initData parses it, and it supplies both
     * the vehicle ID and the warehouse name shown in the bar.
     */
    public static final String EXTRA_KEY_STR_TARGET_WAREHOUSE_ENTITY_JSON = "目标仓库相关信息";
    /**
     * Intent extra holding a JSON array of existing detail entities, used to prefill the selection
     * when editing.
     */
    public static final String EXTRA_KEY_LST_DETAIL_ENTITY_LIST_JSON = "接受外界传递的还货单明细 列表的key";

    /**
     * Records SKUs that came from scanning: hardware scans and bill details whose source type is
     * "1"; camera scans pass a null holder and are not recorded.
     */
    protected final ScannedSkuHolder mScannedSkuHolder = new ScannedSkuHolder();
    /**
     * New entries are inserted at index 0, so the newest row appears first.
     */
    protected final List<InnerModel> mSelectedViewModelList = new ArrayList<>();//这是真实的数据源
    /**
     * Row models by id (SKU followed by stock status), so a repeated scan finds the existing row
     * instead of adding another.
     */
    protected final Map<String, CommonSkuListAdapter1.InnerModel> mSelectedSKUStatusAndViewModelMap = new HashMap<>();
    /**
     * Created in initData; every later step reads it, so initData must run before any view or scan
     * handling.
     */
    protected       SelectedInfoModel                        mSelectedInfoModel;//用于与外界数据进行交互(业务层对象-input or update)
    /**
     * getVehicleID and the warehouse bar treat a null entity or null fields as an empty string.
     */
    protected       VehicleGiveBackEntity                    mTargetWarehouseEntity;
    /**
     * Created in initView_SearchBar; the online stock callback in onCreate fills it with the SKUs
     * that have stock.
     */
    protected       SellSearchResultAdapter_MPU              mSearchResultAdapter;
    protected       ListView                                 mListView;
    protected       CommonSkuListAdapter1                    mAdapter;
    /**
     * Per product group and unit totals, cleared and refilled on every refreshTotalAmount and
     * shown in the count detail popup.
     */
    protected final ProductTotalInfoHelper                   mTotalInfo = new ProductTotalInfoHelper();
    /**
     * Remembers the last SKU for which the user picked a stock status, and that status, so
     * scanning the same SKU again skips the status dialog.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    /**
     * Registered once in initView_TongJiBar and unregistered in onDestroy.
     */
    protected BroadcastReceiver mBroadcastReceiverFactloadCountChanged = null;

    /**
     * 将商品规格和业务层数据模型转换为UI模型
     */
    @NonNull
    protected abstract List<CommonSkuListAdapter1.InnerSubModel> convertBusinessModel2SubViewModels(@NonNull ProductSKUStockEntity productSKUStockEntity);

    /**
     * When true, details loaded from the bill are flagged as resources in initData, so deleting
     * their rows only zeroes their counts instead of removing them (see removeUseType).
     */
    protected abstract boolean isOldDetailItemNoDeleteAndOnlyHadResetCount();

    /**
     * Passed into SelectedInfoModel; when true, newly created detail entities start with the
     * vehicle's current stock count as the unloaded quantity.
     */
    protected abstract boolean isEnableAutoFillCountAsStockCount();

    /**
     * A null response means no reply and shows a network error toast; a flagged error shows the
     * server message in a dialog; otherwise the screen returns RESULT_OK to its caller and closes.
     */
    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseChild response) throws Exception {
        if (response == null) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
        } else if (response.isResultHadError()) {
            MessageUtils.showOkMessageBox(UnloadingBaseAddOrEditActivity_MPU.this, getString(R.string.label_Erro_Msg), response.Message);
        } else {//无错误属结果
            ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     *将ProductEntity转换为最外圈ListView存储的对象
     */
    protected InnerModel convertBusinessModel2ViewModel(@NonNull String selectSkuAndStockStatus, String useTypeKey) {
        // Keys are the SKU followed by a two-character stock status, so the last two characters
        // are split off: "ABC12301" gives SKU "ABC123" and status "01".
        final String sku = selectSkuAndStockStatus.substring(0, selectSkuAndStockStatus.length() - 2);
        final String stockStatus = selectSkuAndStockStatus.substring(selectSkuAndStockStatus.length() - 2);
        // SKUs are looked up without customer-group or type limits; a selectable key with no SKU
        // record is treated as impossible and fails with a runtime exception.
        ProductSKUEntity productSKUEntity = new ProductSKUEntity.Dao().getAllSkuAndEntityMapWithNoCusGroupLimitAndNoTypeLimit().get(sku);
        if (productSKUEntity == null) {
            throw new RuntimeException(new DebugInfoBuilder().append("理论上不存在可以选择产品却拿不到其相关信息的情况",sku,stockStatus,useTypeKey).toString() );
        }
        ProductSKUStockEntity entity = new ProductSKUStockEntity(productSKUEntity,stockStatus);
        InnerModel model = new InnerModel();
        model.setId(entity.getSKU() + entity.getStockStatus());
        model.setName(entity.getSKUName());
        model.setStatusKey(entity.getStockStatus());
        model.setTag(entity);
        // This tag is what tells normal and gift rows for the same SKU and status apart.
        model.putTag(VIEW_MODEL_INDEX_USE_TYPE,useTypeKey);//重要
        // Child rows, one per unit, come from the subclass conversion of the same stock entity.
        model.addChildren(convertBusinessModel2SubViewModels(entity));
        return model;
    }
    protected abstract void onSave();

    /**
     * Back works in two stages: while search text is typed or the result panel shows, it only
     * clears and closes the search; otherwise it asks for confirmation before closing the screen.
     */
    @Override
    public void onBackPressed() {
        if(getEditText(R.id.edSearch).getText().toString().equals("")&&getView(R.id.rlSearchResult).getVisibility()==View.GONE){
             MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }else {
            resetInputArea();
        }
    }

    /**
     * Hardware scanner entry point; passes the shared holder so the scanned SKU is recorded.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        onBarCodeScanned(barCode,mScannedSkuHolder);
    }

    /**
     * Clears any search so the main list is visible, lets ScanHelper resolve the code to a single
     * SKU and unit, using the stock check below as the filter and the product name for display,
     * and then picks the stock status.
     */
    public void onBarCodeScanned(@NonNull String barCode,@Nullable ScannedSkuHolder scannedSkuHolder) {
         resetInputArea();
         ScanHelper.onBarCodeScannedAndChooseOnlyOne(this, barCode,
                 getString(R.string.info_lack_vehicle_stock),
                 this::onBarCodeScannedAndIsTheSkuHadStock,
                 ProductUnitEntity::getProductName,
                 (productEntity, productUnitEntity) -> onBarCodeScannedAndSelectStockStatus(productEntity,productUnitEntity,scannedSkuHolder));
    }

    /**
     * Barcode filter: returns the unit for this product ID only when the vehicle holds a positive
     * count of it under at least one stock status; otherwise null, so ScanHelper treats the match
     * as lacking vehicle stock.
     */
    private ProductUnitEntity onBarCodeScannedAndIsTheSkuHadStock(String sku, String productID) {
        List<String> userStockStatusList = new ArrayList<>();
           for (String stockStatus : StockStatusEnum.getKeys()) {
               if (InterfaceGetVehicleStock.getInstance().getVehicleCount(sku,stockStatus,productID) > 0) {
                   userStockStatusList.add(stockStatus);
               }
           }
         if(userStockStatusList.isEmpty()){
             return null;
         }
         return new ProductUnitEntity.Dao().getUnitIdAndUnitMap(sku).get(productID);
    }

    /**
     * Chooses the stock status for a scanned unit: nothing happens when no status has stock, a
     * single status is used directly, the remembered status is reused for the same SKU, and only
     * otherwise does a dialog appear.
     */
    protected void onBarCodeScannedAndSelectStockStatus(KeyValueEntity productEntity, ProductUnitEntity productUnitEntity,
                                                        @Nullable ScannedSkuHolder scannedSkuHolder){
        String sku =productEntity.getValue();
        List<KeyValueEntity> userStockStatusList = new ArrayList<>();
        for (String stockStatus : StockStatusEnum.getKeys()) {
            if (InterfaceGetVehicleStock.getInstance().getVehicleCount(sku,stockStatus,productUnitEntity.getProductID()) > 0) {
                userStockStatusList.add(new KeyValueEntity(stockStatus, StockStatusEnum.getStockStatusDisplayName(stockStatus)));
            }
        }
        if(userStockStatusList.isEmpty()){//车上没货返回
            return;
        }
        if(userStockStatusList.size()==1){//只有一种库存状态默认为它
            onBarCodeScanned_CountIt(sku,productUnitEntity,userStockStatusList.get(0).getKey(),scannedSkuHolder);
            return;
        }
        // Example: after choosing status "02" for SKU A, scanning A again counts under "02"
        // without asking; scanning B, which has stock under several statuses, shows the dialog and
        // then remembers B instead.
        if(mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku)){//刚参与过选择库存状态,且选择的还是最近选的
            onBarCodeScanned_CountIt(sku,productUnitEntity, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue(),scannedSkuHolder);
            return;
        }
        // Cancelling the dialog yields null and leaves both the remembered choice and all counts
        // unchanged.
        MessageUtils.showSelectDialog(getContext(), TextUtils.getString(R.string.info_select_sku_state), userStockStatusList, selectedOne -> {
            if(selectedOne!=null) {
                mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectedOne.getKey());
                onBarCodeScanned_CountIt(sku,productUnitEntity, selectedOne.getKey(),scannedSkuHolder);
            }
        });
    }

    /**
     * Adds one to the count of the scanned unit under its SKU+status, first creating the row when
     * that key is not yet selected.
     */
    private void onBarCodeScanned_CountIt(String sku,ProductUnitEntity productUnitEntity,String defaultStatus,@Nullable ScannedSkuHolder scannedSkuHolder) {
        if (scannedSkuHolder != null) {
            scannedSkuHolder.add(sku);
        }
        String key = sku+ defaultStatus;
        // Gift units go under use type "02", all others under "01".
        String userTypeKey = productUnitEntity.isGiftProductType() ? "02" : "01";
        InnerModel convertedVM ;
        // New keys go to the front of both the business key list and the row list, matching
        // add2SelectedList.
        if (!mSelectedInfoModel.mSelectedSKUStatusList.contains(key)) {
            mSelectedInfoModel.addUseType(key, userTypeKey);
            mSelectedInfoModel.mSelectedSKUStatusList.add(0, key);
            mSelectedViewModelList.add(0, (convertedVM  = this.convertBusinessModel2ViewModel(key, userTypeKey)));
            mSelectedSKUStatusAndViewModelMap.put(convertedVM.getId(), convertedVM);//只为找到以前的模块
        }else{
            convertedVM = mSelectedSKUStatusAndViewModelMap.get(key);
        }
        // -1 marks that no child row has this unit's product ID; a found count is always at least
        // 1 after the increment.
        int count=-1;
        if(convertedVM!=null){
            // Only the first child with a matching product ID is incremented.
            for (InnerSubModel subModel : convertedVM.getChildren()) {
                if(productUnitEntity.getProductID().equals(subModel.getProductID())){
                    subModel.setCount(subModel.getCount() + 1);
                    count=subModel.getCount();
                    break;
                }
            }
        }
        // By this point the SKU is already in the holder, and a new row may already have been
        // added, even though no unit matched.
        if(count==-1) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext,TextUtils.getString(R.string.info_not_found_product));
            LogEx.w(getClass().getSimpleName(),"model=",convertedVM,"Children.size=",convertedVM!=null?convertedVM.getChildren().size():"","ID=",productUnitEntity.getProductID());
            return;
        }
        // Shows the product, unit and new count; for example, the third scan of the same unit
        // reports a count of 3.
        ToastEx.showLong(String.format(TextUtils.getString(R.string.p1020),
                productUnitEntity.getProductName(),
                productUnitEntity.getUnit(),
                count));
        // mAdapter is set in initData; its refresh also recomputes the totals through the data set
        // observer, and the scroll targets the affected row, which may be an existing one far down
        // the list.
        if (mAdapter != null) {
            mAdapter.refresh();
            mListView.smoothScrollToPosition(mSelectedViewModelList.indexOf(convertedVM));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must come before initView: the list view binds mAdapter and the warehouse bar
        // reads the parsed warehouse, and both are set in initData.
        super.onCreate(savedInstanceState);
        initData();
        initView();
        // Rows are rebuilt only in this callback, after the vehicle stock has loaded; the search
        // adapter also receives the stocked SKUs here.
        InterfaceGetVehicleStock.getInstance().requestOnline(mActivity, getVehicleID(), () -> {
            mSearchResultAdapter.setOriginalItems(InterfaceGetVehicleStock.getInstance().getHadStockSKUEntityList());
            mSearchResultAdapter.refresh();
            mSelectedViewModelList.clear();
            mSelectedSKUStatusAndViewModelMap.clear();
            // One row is built per selected key and use type, so a SKU+status with both normal and
            // gift use types yields two rows, and the id map keeps the last one built for that
            // key.
            for(String selectedKey:mSelectedInfoModel.mSelectedSKUStatusList) {
                for(String userTypeKey:mSelectedInfoModel.getUseTypeList(selectedKey)) {
                    InnerModel model = this.convertBusinessModel2ViewModel(selectedKey, userTypeKey);
                    mSelectedViewModelList.add(model);
                    mSelectedSKUStatusAndViewModelMap.put(model.getId(), model);
                }
            }
            mAdapter.refresh();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan service started in initView_SearchBar.
        ScanHelper.stopScanService(this);
        if (mBroadcastReceiverFactloadCountChanged != null) {
            LocalBroadcastUtils.unregisterReceiver(mBroadcastReceiverFactloadCountChanged);
            // Cleared so a later initView_TongJiBar call would register a fresh receiver.
            mBroadcastReceiverFactloadCountChanged = null;
        }
    }

    @Override
    protected void onPause() {
        // Scanning is disabled while paused and re-enabled in onResumeNow.
        ScanHelper.disableScan(this);
        super.onPause();
    }

    /**
     * After confirmation, opens the warehouse picker with this screen's intent extras and class
     * name; whatever result the picker returns is passed straight to this screen's caller, and
     * this screen closes.
     */
    protected void onPickWareHouseClick() {
        MessageUtils.showQuestionMessageBox(mContext,
                R.string.info_warn_msg,
                R.string.answer_no,
                null,
                R.string.answer_yes,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
                        intent.putExtras(getIntent());
                        intent.putExtra("跳转到下一个类的key",mActivity.getClass().getName());
                        startActivityForResult(intent, new AvoidOnActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent data) {
                                setResult(resultCode);
                                finish();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onResumeNow() {
        // Re-enables hardware scanning with this activity as the listener on every resume.
        ScanHelper.enableScan(this, this);
    }

    /**
     * 保存明细
     */
    protected void onSaveClick() {
        // Saving needs the network; without it only a toast is shown and onSave is never reached.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_save,
                R.string.answer_no, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        UnloadingBaseAddOrEditActivity_MPU.this.onSave();
                    }
                });
    }

    /**
     * Camera scans pass a null holder, so they are counted but not recorded in mScannedSkuHolder.
     */
    protected void onScanClick() {
        QrScanHelper.startForResult(this, new AvoidOnActivityResultListener() {

            @Override
            public void onActivityResult(int resultCode, Intent data) {
                final String code = QrScanHelper.onResult(resultCode, data);
                UnloadingBaseAddOrEditActivity_MPU.this.onBarCodeScanned(code,null);
            }
        });
    }

    /**
     * Called after debounced text changes; blank text restores the main list, otherwise the main
     * list is hidden, the selected keys are handed to the result adapter and the trimmed text
     * filters it.
     */
    protected void onSearch(String searchString) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(searchString)) {
            resetInputArea();
        } else {
            mListView.setVisibility(View.GONE);
            getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
            mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedInfoModel.mSelectedSKUStatusList);
            mSearchResultAdapter.filter(searchString.trim());
        }
    }

    /**
     * Totals come from the business detail entities rather than the row models; entities whose SKU
     * or unit cannot be found are skipped, every counted entity adds to the unit totals, and only
     * priced non-gift ones add to the amount.
     */
    protected void refreshTotalAmount() {
        //布局未加载时跳过
        if(getTextView(R.id.txvTotalAmount) == null){
            return;
        }
        BigDecimal totalAmount =BigDecimal.ZERO;
        mTotalInfo.clear();//已有数据源,清除之前计算数据
        // Loads every SKU's unit map once instead of querying per entity.
        Map<String,Map<String,ProductUnitEntity>> skuAndUnitIdAndUnitMaps = new ProductUnitEntity.Dao().getSKUAndUnitIdAndUnitMaps();
        for (VehicleProductDetailEntity_MPU entity:mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.values()){
            Map<String, ProductUnitEntity> unitIdAndUnitMap = skuAndUnitIdAndUnitMaps.get(entity.getSKU());
            if(unitIdAndUnitMap==null||unitIdAndUnitMap.size()==0){
                continue;
            }
            ProductUnitEntity productUnitEntity = unitIdAndUnitMap.get(entity.getProductID());
            if(productUnitEntity==null){
                continue;
            }
            BigDecimal itemAmount = BigDecimal.ZERO;
            if (entity.isHadValidPriceAndNotGiftType()) {
                // Prefers the vehicle stock's standard price for this SKU+status and unit, and
                // falls back to the product's standard price when that is blank.
                String standardPrice = InterfaceGetVehicleStock.getInstance().getStandardPrice(productUnitEntity.getSKU() + entity.getStockSatus(), productUnitEntity.getProductID());
                if(TextUtils.isEmptyOrOnlyWhiteSpace(standardPrice)){
                    standardPrice=NumberUtils.getPrice(ProductEntity.ProductEntityDao.getStandardPrice(productUnitEntity.getProductID()));
                }
                // Unparseable values count as 0; for example, a loaded count of "3" at a price of
                // "2.50" adds 7.50 to the total.
                itemAmount = Utils.obj2BigDecimal(entity.getFactLoadCount(), 0.0).multiply(Utils.obj2BigDecimal(standardPrice, 0.0));
                totalAmount = totalAmount.add(itemAmount);
            }
            // Gift and unpriced entries still add their count here, with a zero amount.
            mTotalInfo.addCountByProductBelongKeyAndUnitName(productUnitEntity.getProductBelongKey(),
                       productUnitEntity.getUnit(),
                       Utils.obj2int(entity.getFactLoadCount()), itemAmount);
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmount));
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());

        // When enabled, an extra figure shows how many distinct SKU+status keys are selected.
        if (CM01_LesseeCM.isEnableShowTotalPXCount()) {
            getLinearLayout(R.id.layoutCount).setGravity(Gravity.CENTER);
            getTextView(R.id.txvPXCountLabel).setVisibility(View.VISIBLE);
            getTextView(R.id.txvPXCount).setVisibility(View.VISIBLE);
            getTextView(R.id.txvPXCount).setText(TextUtils.valueOfNoNull(mSelectedInfoModel.mSelectedSKUStatusList.size()));
        } else {
            getLinearLayout(R.id.layoutCount).setGravity(Gravity.RIGHT);
            getTextView(R.id.txvPXCountLabel).setVisibility(View.GONE);
            getTextView(R.id.txvPXCount).setVisibility(View.GONE);
        }
    }

    /**
     * Used by back, scanning, search and result taps so that the selected list is visible again;
     * declared final so subclasses keep this behaviour.
     */
    protected final void resetInputArea() {
        this.hideSoftKeyboard();
        getEditText(R.id.edSearch).setText("");
        getEditText(R.id.edSearch).clearFocus();
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

    }

    protected abstract CharSequence initView_TitleBar_getTitle();
    /**
     * Returns null rather than an empty list when the extra is missing, blank or parses to no
     * items, so callers need only one null check.
     */
    @Nullable
    protected List<VehicleProductDetailEntity_MPU> getDetailEntityList(){
        String extJson = getIntent().getStringExtra(EXTRA_KEY_LST_DETAIL_ENTITY_LIST_JSON);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(extJson)){
            return null;
        }
        ArrayList<VehicleProductDetailEntity_MPU> entityArrayList = JsonUtils.fromJson(extJson, new TypeToken<ArrayList<VehicleProductDetailEntity_MPU>>() {}.getType());
        return entityArrayList==null||entityArrayList.size()==0?null:entityArrayList;
    }

    @NonNull
    protected String getVehicleID() {
        // Never null: a missing warehouse or vehicle ID gives "".
        return this.mTargetWarehouseEntity == null ? "" : TextUtils.valueOfNoNull(this.mTargetWarehouseEntity.getVehicleID());
    }

    /**
     * Builds the business model from the intent and creates the adapter with its listeners; row
     * models are not built here but in the stock callback in onCreate.
     */
    protected void initData() {
        mSelectedInfoModel = new SelectedInfoModel(isEnableAutoFillCountAsStockCount());
        mTargetWarehouseEntity = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_TARGET_WAREHOUSE_ENTITY_JSON), VehicleGiveBackEntity.class);
        LogEx.i(getClass().getSimpleName(), mTargetWarehouseEntity.getWarehouseName());
        List<VehicleProductDetailEntity_MPU> giveBackProductEntityList =getDetailEntityList();
        if (giveBackProductEntityList != null && !giveBackProductEntityList.isEmpty()) {
            for (VehicleProductDetailEntity_MPU Entity : giveBackProductEntityList) {
                // Flags each loaded detail as a resource or not, using the subclass rule, which
                // decides whether deleting it can remove it.
                Entity.setResource(isOldDetailItemNoDeleteAndOnlyHadResetCount());
                if ("1".equals(Entity.getSourceType())) {
                    mScannedSkuHolder.add(Entity.getSKU());
                }
                String key = Entity.getSKU() + Entity.getStockSatus();
                if (!mSelectedInfoModel.mSelectedSKUStatusList.contains(key)) {//单据数据初始化时,SKU+StockStatus可能有重复值
                    mSelectedInfoModel.mSelectedSKUStatusList.add(key);
                }
                mSelectedInfoModel.addUseType(key/*SKU+StockStatus*/, Entity.getUseTypeKey());
                mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.put(Entity.getSKUStatusUseTypeUPidAsKey(), Entity);
                // Recorded as SKU+status+use type, so entities created later for the same
                // combination start at "0" instead of being auto-filled from stock.
                mSelectedInfoModel.mSelectedSkuStatusUseTypeLoadFromBill.add(key+Entity.getUseTypeKey());
            }
        }
        this.mAdapter = new CommonSkuListAdapter1(mContext, mSelectedViewModelList);
        // Deleting a row tries to drop its use type; when some detail is a bill resource, the row
        // stays and all its unit counts are set to 0 instead.
        this.mAdapter.setOnItemDeleteListener(new CommonSkuListAdapter1.OnItemDeleteListener() {
            @Override
            public void onItemDelete(CommonSkuListAdapter1.InnerModel viewModel) {
                ProductSKUStockEntity productSKUStockEntity = (ProductSKUStockEntity)viewModel.getTag();
                // The use type passed here comes from the SKU's gift flag, not from the row's
                // stored tag.
                if(mSelectedInfoModel.removeUseType(productSKUStockEntity.getSKU(),productSKUStockEntity.getStockStatus(),productSKUStockEntity.isGiftProductType() ? "02" : "01")){
                    mSelectedSKUStatusAndViewModelMap.remove(viewModel.getId());
                    mSelectedViewModelList.remove(viewModel);
                    ToastEx.show(TextUtils.getString(R.string.p1118));
                }else {
                    for (CommonSkuListAdapter1.InnerSubModel subModel : viewModel.getChildren()) {
                        subModel.setCount(0);
                    }
                    ToastEx.showLong(TextUtils.getString(R.string.p1123));
                }
                mAdapter.refresh();
            }
        });
        // Every refresh or invalidation of the list recomputes the totals.
        this.mAdapter.registerDataSetObserver(new DataSetObserver() {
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

    protected void initView() {
        setContentView(R.layout.vehicle_unloading);
        initView_TitleBar();
        initView_WareHouseBar();
        initView_SearchBar();
        initView_SortBar();
        initView_ListView();
        initView_TongJiBar();
        // When enabled, one-key unloading either lets the user tick the stock statuses or asks to
        // confirm a fixed set: "02", "03" and "04" when isEnableOneKeyUnloadingUnNormalOnly is
        // set, otherwise every status key.
        if(CM01_LesseeCM.isEnableOneKeyUnloading()) {
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnOneKey).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(CM01_LesseeCM.isEnableOneKeyUnloadingWithSelectStockStatus()){
                        MessageUtils.showMultiChoiceListDialog(mContext, "请选择要一键添加到卸车列表的产品状态", Arrays.asList(StockStatusEnum.getKeys()), null, StockStatusEnum::getStockStatusDisplayName, String::equals, list -> {
                            // A null list means the dialog was cancelled.
                            if(list!=null){
                                unloadingNow(list);
                            }
                        });
                        return;
                    }
                    final boolean onlyUnNormal = CM01_LesseeCM.isEnableOneKeyUnloadingUnNormalOnly();
                    MessageUtils.showQuestionMessageBox(mContext,
                            onlyUnNormal?R.string.info_clean_product_msg_unnormal_only:R.string.info_clean_product_msg,
                            R.string.answer_no, null,
                            R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    unloadingNow(onlyUnNormal? Arrays.asList("02", "03", "04"):Arrays.asList(StockStatusEnum.getKeys()));
                                }
                            });
                }
            });
        }
    }

    /**
     * Replaces the whole selection: all four business collections and both row collections are
     * cleared, then every stocked SKU+status whose status is in the list is added, and the one-key
     * action bar is hidden.
     */
    private void unloadingNow(List<String> list) {
        ((View)getView(R.id.btnOneKey).getParent()).setVisibility(View.GONE);
        mSelectedInfoModel.mSelectedSKUStatusList.clear();
        mSelectedInfoModel.mSelectedSKUStatusAndUseTypeListMap.clear();
        mSelectedInfoModel.mSelectedSkuStatusUseTypeLoadFromBill.clear();
        mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.clear();
        mSelectedViewModelList.clear();
        mSelectedSKUStatusAndViewModelMap.clear();
        List<String> allSKUAndStatusList = new ArrayList<>();
        for (ProductSKUStockEntity skuStockEntity : InterfaceGetVehicleStock.getInstance().getHadStockSKUEntityList()) {
            // The bill-loaded record is cleared as well, so the auto-fill rule for new entities
            // applies again to every added key.
            if(list.contains(skuStockEntity.getStockStatusKey())) {
                allSKUAndStatusList.add(skuStockEntity.getSKU()+skuStockEntity.getStockStatusKey());
            }
        }
        add2SelectedList(allSKUAndStatusList,null);
    }

    protected void initView_ListView() {
        mListView = getListView(android.R.id.list);
        mListView.setEmptyView(getView(android.R.id.empty));
        mListView.setAdapter(this.mAdapter);
    }

    protected void initView_SearchBar() {
        // Starts the scan service here; onDestroy stops it.
        ScanHelper.startScanService(this);
        ScanHelper.initScanButton(this, (ImageView) getView(R.id.btnScanCode), this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnloadingBaseAddOrEditActivity_MPU.this.onScanClick();
            }
        });
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                UnloadingBaseAddOrEditActivity_MPU.this.onSearch(s.toString());
            }
        });
        //车辆库存部分
        getListView(R.id.lvSearchResult).setEmptyView(getView(R.id.ll_vehicle_search_empty));
        // The search adapter starts with no items and is filled by the online stock callback in
        // onCreate.
        getListView(R.id.lvSearchResult).setAdapter(mSearchResultAdapter = new SellSearchResultAdapter_MPU(this,null));
        getListView(R.id.lvSearchResult).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a result closes the search and adds that SKU+status; a key already
                // selected is skipped by add2SelectedList.
                UnloadingBaseAddOrEditActivity_MPU.this.resetInputArea();
                ProductSKUStockEntity skuStockEntity = mSearchResultAdapter.getItem(i);
                if (skuStockEntity != null) {
                    UnloadingBaseAddOrEditActivity_MPU.this.add2SelectedList(
                            Collections.singletonList(skuStockEntity.getSKU() + skuStockEntity.getStockStatus()),null);
                }
            }
        });
        getView(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under these build flags, with the dealer check and gift-only selection mode on,
                // the picker opens with its last flag true and returns keys only; otherwise it
                // also returns the counts entered in the picker for each use type.
                if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                    if(MS320_BlockEntity.DAO.is准DC仓OfCurrentDealer4JMLMPAndEnableOnlyScanerModeOf装卸车()) {
                        if (CM01_LesseeCM.isEnableSelectZengPinOnlyMode()) {
                            SelectProductActivityHelper.showVehicleStockOnlineCached(mContext,mSelectedInfoModel.mSelectedSKUStatusList, CM01_LesseeCM.getDefaultFilterStatusList4UnLoading(), CM01_LesseeCM.isDefaultFilterShowNoStock4UnLoading(),true,
                                    new SelectProductActivityHelper.OnGetValidResultListener() {
                                        @Override
                                        public void onGetValidResult(@NonNull List<String> SelectedSKUStatusList) {
                                            UnloadingBaseAddOrEditActivity_MPU.this.add2SelectedList(SelectedSKUStatusList,null);
                                        }
                                    });
                            return;
                        }
                    }
                }
                SelectProductActivityHelper.showVehicleStockOnlineCached(mContext,mSelectedInfoModel.mSelectedSKUStatusList, CM01_LesseeCM.getDefaultFilterStatusList4UnLoading(), CM01_LesseeCM.isDefaultFilterShowNoStock4UnLoading(),false,
                        new SelectProductActivityHelper.OnGetValidResultListener() {
                    @Override
                    public void onGetValidResult(@NonNull List<String> SelectedSKUStatusList, HashMap<String, ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>> map) {
                            UnloadingBaseAddOrEditActivity_MPU.this.add2SelectedList(SelectedSKUStatusList,map);
                        }
                    });
            }
        });
        // In that dealer mode the search box is replaced by a scrolling tip, and the add button is
        // either relabelled for gift-only picking or hidden.
        if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
            if(MS320_BlockEntity.DAO.is准DC仓OfCurrentDealer4JMLMPAndEnableOnlyScanerModeOf装卸车()){
                if (CM01_LesseeCM.isEnableSelectZengPinOnlyMode()) {
                    getTextView(R.id.btnAddProduct).setText(TextUtils.getString(R.string.z2157));
                }else{
                    getView(R.id.btnAddProduct).setVisibility(View.GONE);
                }
                getView(R.id.edSearch).setVisibility(View.GONE);
                getView(R.id.txvTips).setVisibility(View.VISIBLE);
                getTextView(R.id.txvTips).setSingleLine(true);
                // A marquee scrolls only while the text view is single-line and focused, hence the
                // focus calls; a repeat limit of -1 repeats without end.
                getTextView(R.id.txvTips).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
                getTextView(R.id.txvTips).setMarqueeRepeatLimit(-1);
                getTextView(R.id.txvTips).setFocusable(true);
                getTextView(R.id.txvTips).setFocusableInTouchMode(true);
                getTextView(R.id.txvTips).requestFocus();
            }
        }
    }
    protected void initView_SortBar(){
        // The sort choice is stored in VSfaConfig, so the label shows the last choice.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4Unloading()));
        getTextView(R.id.btnSort).setOnClickListener(view -> MessageUtils
                .showSingleChoiceListDialog(mActivity, "",
                        Arrays.asList(SortTypeHelper.SORT_BY_TIME, SortTypeHelper.SORT_BY_NAME),
                        new KeyValueEntity(VSfaConfig.getSortTypeKey4Unloading(), null), (itemT, referenceT) -> itemT.getKey().equals(referenceT.getKey()),
                        item -> {
                            if (item == null) return;
                            VSfaConfig.setSortTypeKey4Unloading(item.getKey());
                            getTextView(R.id.btnSort).setText(item.getValue());
                            // "Name" sorts the adapter; "Time" only refreshes it and relies on the
                            // newest-first insertion order; any other key does nothing.
                            switch (item.getKey()) {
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
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(initView_TitleBar_getTitle());
        getTextView(R.id.btnRight).setText(R.string.label_commit);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
    }

    protected void initView_TongJiBar() {
        getView(R.id.bottomLine).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        OnNoRepeatClickListener.OnClickListener countClickListener = new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                initView_TongJiBar_toggleTotalCountDetail();
            }
        };
        getView(R.id.txvCountLabel).setOnClickListener(countClickListener);
        getView(R.id.txvTotalCount).setOnClickListener(countClickListener);

        // Registered only once; any local broadcast with action ACTION_FACTLOAD_COUNT_CHANGED
        // recomputes the totals.
        if(mBroadcastReceiverFactloadCountChanged ==null){
            mBroadcastReceiverFactloadCountChanged = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshTotalAmount();
                }
            };
            LocalBroadcastUtils.registerReceiver(mBroadcastReceiverFactloadCountChanged, new IntentFilter("ACTION_FACTLOAD_COUNT_CHANGED"));
        }
    }

    /**
     * 切换总数量明细的显示与隐藏
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        // The text view's tag serves as the open/closed flag: "显示中" while the detail popup shows,
        // null otherwise.
        boolean isShow = "显示中".equals(getTextView(R.id.txvTotalCount).getTag());
        if (!isShow) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            // Dismissing the popup calls this method again; it then sees the flag set and runs the
            // hide branch, which resets the tag and arrow.
            mTotalInfo.showTotalCountDetailView(mActivity, getView(R.id.bottomLine), getView(R.id.items_separator_line), new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    initView_TongJiBar_toggleTotalCountDetail();
                }
            });
        } else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    protected void initView_WareHouseBar() {
        // Shows an empty name when the warehouse or its name is missing.
        getTextView(R.id.edtPickWareHouse).setText(TextUtils.valueOfNoNull(this.mTargetWarehouseEntity == null ? "" : TextUtils.valueOfNoNull(this.mTargetWarehouseEntity.getWarehouseName())));
        getView(R.id.llPickWareHouse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               UnloadingBaseAddOrEditActivity_MPU.this.onPickWareHouseClick();
            }
        });
    }
    /**
     * 将选中的SKU+库存状态添加到已选列表的开头,并刷新列表.
     * 此时要进行两个列表的同步处理
     */
    protected void add2SelectedList(@Nullable List<String> selectedSKUStatusList, @Nullable HashMap<String, ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>> selectedSKUStatusListUserInputInfoMap) {
        // Null or empty input is ignored, so callers can pass the picker's result directly.
        if(selectedSKUStatusList==null||selectedSKUStatusList.isEmpty()){
            return;
        }
        InnerModel viewModel;
        Map<String, ProductSKUEntity> allSkuAndEntityMap = new ProductSKUEntity.Dao().getAllSkuAndEntityMapWithNoCusGroupLimitAndNoTypeLimit();
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        for (String selectedKey : selectedSKUStatusList) {
            // Keys that are already selected are skipped, together with any counts entered for
            // them.
            if(mSelectedInfoModel.mSelectedSKUStatusList.contains(selectedKey)){//不可重复添加
                continue;
            }
            final String sku = selectedKey.substring(0, selectedKey.length() - 2);
            final String stockStatus = selectedKey.substring(sku.length());
            // Each key's SKU is expected to exist in the SKU table; the use type follows that
            // SKU's gift flag.
            String userTypeKey = allSkuAndEntityMap.get(sku).isGiftProductType() ? "02" : "01";
           // When the picker supplied counts, a detail entity is fetched or created for every unit
           // of the SKU, under the use type derived above, and its count is set from each use-type
           // model's count for that unit.
           if(selectedSKUStatusListUserInputInfoMap!=null&&selectedSKUStatusListUserInputInfoMap.size()>0){
               SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel stockStatusModel = SelectProductAdapter_MPU_PriceCountEditorDialog.getStockStatusModel(selectedSKUStatusListUserInputInfoMap, sku, stockStatus);
               if(stockStatusModel!=null){
                   List<ProductUnitEntity> unitEntityList = productUnitDao.getUnitList(sku);
                   for (SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel userTypeModel : stockStatusModel.getUseTypeList()) {
                       for(ProductUnitEntity unitEntity:unitEntityList){
                           VehicleProductDetailEntity_MPU detailEntity = mSelectedInfoModel.getSelectedVehicleProductDetailEntity(sku, stockStatus, userTypeKey, unitEntity);
                           detailEntity.setCount(userTypeModel.getCount(unitEntity.getProductID()));
                       }
                   }
               }
           }
            // Inserted at the front so the newest additions show first, which is why the list then
            // scrolls to position 0.
            mSelectedInfoModel.mSelectedSKUStatusList.add(0, selectedKey);
            mSelectedInfoModel.addUseType(selectedKey, userTypeKey);
            mSelectedViewModelList.add(0, (viewModel = this.convertBusinessModel2ViewModel(selectedKey, userTypeKey)));
            mSelectedSKUStatusAndViewModelMap.put(viewModel.getId(), viewModel);
        }
        // One refresh after the loop covers all added keys; the toast appears even when every key
        // was skipped.
        if (mAdapter != null) {
            mAdapter.refresh();
            mListView.smoothScrollToPosition(0);
            ToastEx.show(TextUtils.getString(R.string.p1423));
        }
    }
    /**
     * Selection state kept apart from the views, keyed by strings built from the SKU, the
     * two-character stock status, the use type and the unit's product ID.
     */
    public static class SelectedInfoModel {//业务层数据,这不是视觉层对象
          /**
           * Holds SKU+status+use type for every detail loaded from the bill.
           */
          public final List<String> mSelectedSkuStatusUseTypeLoadFromBill = new ArrayList<>();//单据中已经出现过的
        /**
         * SKU+status keys in display order: newest first for keys added at runtime, bill order for
         * loaded keys.
         */
        public final List<String> mSelectedSKUStatusList;
        /**
         * Maps SKU+status to its use types ("01", "02"), with no duplicates.
         */
        public final Map<String, List<String>> mSelectedSKUStatusAndUseTypeListMap;
        /**
         * Maps SKU+status+use type+product ID to its detail entity; being a LinkedHashMap, it
         * iterates in insertion order in refreshTotalAmount.
         */
        public final Map<String, VehicleProductDetailEntity_MPU> mSelectedSKUStatusUseTypeUPidAndEntityMap;
        private final boolean isEnableAutoFillCountAsStockCount;

        public SelectedInfoModel(boolean isEnableAutoFillCountAsStockCount) {
            this.mSelectedSKUStatusList = new ArrayList<>();
            this.mSelectedSKUStatusAndUseTypeListMap = new HashMap<>();
            this.mSelectedSKUStatusUseTypeUPidAndEntityMap = new LinkedHashMap<>();
            this.isEnableAutoFillCountAsStockCount = isEnableAutoFillCountAsStockCount;
        }

        /**
         * Creates the list on first use and ignores a use type that is already present.
         */
        public void addUseType(String SKUAndStatus, String productType) {
            List<String> useTypeList = mSelectedSKUStatusAndUseTypeListMap.get(SKUAndStatus);
            if (useTypeList == null) {
                mSelectedSKUStatusAndUseTypeListMap.put(SKUAndStatus,(useTypeList=new ArrayList<>()));
            }
            if (!useTypeList.contains(productType)) {
                useTypeList.add(productType);
            }
        }

        /**
         * 因为每一个Unit都会对应一个EntityBean,所以只要在内部生成的,使用方都可直接使用此方法获取
         */
        @NonNull//不可能为Null,原因同上
        public VehicleProductDetailEntity_MPU getSelectedVehicleProductDetailEntity(String sku, String stockStatus, String userTypeKey, ProductUnitEntity productUnitEntity) {
            // Example: SKU "A", status "01", use type "02" and product ID "P1" give the key
            // "A0102P1".
            String bean_key = sku + stockStatus + userTypeKey + productUnitEntity.getProductID();
            VehicleProductDetailEntity_MPU beanToReturn = mSelectedSKUStatusUseTypeUPidAndEntityMap.get(bean_key);
            if (beanToReturn == null) {
                beanToReturn = new VehicleProductDetailEntity_MPU();
                beanToReturn.setResource(false);
                beanToReturn.setUseTypeKey(userTypeKey);
                beanToReturn.setSKU(sku);
                beanToReturn.setStockSatus(stockStatus);
                beanToReturn.setSpec(productUnitEntity.getSpec());
                beanToReturn.setProductID(productUnitEntity.getProductID());
                beanToReturn.setProductUnit(productUnitEntity.getUnit());
                beanToReturn.setProductName(productUnitEntity.getProductName());
                // Combinations already in the bill start at "0" and are never auto-filled;
                // otherwise, with auto-fill on, the vehicle's stock count for this unit is used;
                // with it off, the loaded count is left unset.
                if (mSelectedSkuStatusUseTypeLoadFromBill.contains(sku + stockStatus + userTypeKey)) {
                    //回显状态商品,初始化为0.
                    beanToReturn.setFactLoadCount("0");
                } else if (isEnableAutoFillCountAsStockCount) {
                    beanToReturn.setFactLoadCount(NumberUtils.getInt(InterfaceGetVehicleStock.getInstance().getVehicleCount(sku, stockStatus, productUnitEntity.getProductID())));
                }
                mSelectedSKUStatusUseTypeUPidAndEntityMap.put(bean_key, beanToReturn);
            }else{
                // An existing entity has its loaded count overwritten with its count on every
                // call.
                beanToReturn.setFactLoadCount(beanToReturn.getCount());
            }
            return beanToReturn;
        }

        /**
         * Returns a new empty list that is not stored in the map when the key has no use types, so
         * adding to it changes nothing.
         */
        @NonNull
        public List<String> getUseTypeList(String savedSKU_StockStatusKey/*SKU+StockStatus*/) {
            List<String> mUseTypeList = mSelectedSKUStatusAndUseTypeListMap.get(savedSKU_StockStatusKey);
            if(mUseTypeList==null){
                mUseTypeList = new ArrayList<>();
            }
            return mUseTypeList;
        }

        /**
         * @return 返回了true代表是全删除,有了false就全部不删除
         */
        public boolean removeUseType(String sku, String stockStatus, String usrTypeKeyToRemove) {
            // Non-resource details of this use type are removed for every unit; resource details
            // stay with a loaded count of "0" and block removal of the use type and key. Example:
            // with units P1 (resource) and P2, P2's entity is removed, P1 is zeroed and false is
            // returned; a key with no use types returns true without changes.
            String key = sku + stockStatus;
            List<String> useTypeList = mSelectedSKUStatusAndUseTypeListMap.get(key);
            if(useTypeList==null){
                return true;
            }
            boolean canNotMoveEntity=false;
            List<ProductUnitEntity> specList = new ProductUnitEntity.Dao().getUnitList(sku);
            for(ProductUnitEntity spec:specList) {
                String bean_key = key + usrTypeKeyToRemove + spec.getProductID();
                VehicleProductDetailEntity_MPU itemEntity = mSelectedSKUStatusUseTypeUPidAndEntityMap.get(bean_key);
                if(itemEntity==null){
                    continue;
                }
                if(itemEntity.isResource()){//只要有一个资源类数据,就依然要保留总单
                    canNotMoveEntity=true;
                    itemEntity.setFactLoadCount("0");
                }else {
                    mSelectedSKUStatusUseTypeUPidAndEntityMap.remove(bean_key);
                }
            }
            if(!canNotMoveEntity) {
                useTypeList.remove(usrTypeKeyToRemove);
                if (useTypeList.isEmpty()) {
                    // The key leaves the ordered list only when its last use type is gone.
                    mSelectedSKUStatusAndUseTypeListMap.remove(key);
                    mSelectedSKUStatusList.remove(key);
                }
            }
            return !canNotMoveEntity;
        }
    }
    /**
     * Reply type for the save request; it adds no members to its base.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseLoadBill>{

    }
    /**
     * Payload type for AsyncResponseChild; it declares no fields.
     */
    public static class ResponseLoadBill{

    }
}
