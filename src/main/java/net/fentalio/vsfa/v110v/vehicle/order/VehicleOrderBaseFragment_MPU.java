/*
 * Runs one order-taking step of a vehicle visit: order lines come from text search, barcode scans,
 * a product picker activity, an AI voice dialog, or suggested auto-order data, and all of them end
 * up in mNeedSaveData.OrderDetailList. The user's choices are tracked as keys made of a SKU plus a
 * two-character stock status in mSelectedProductSkuAndStatusList. updateSelectedProduct compares
 * that key list with the order lines and calls deleteProduct and addProduct, which also keep
 * mPidStatusUseTypeAndDetailMap and mNeedLoadProductIds up to date. After each change,
 * totalOrderAmount recomputes the amount and per-unit counts. Flags from CM01_LesseeCM choose
 * between the dealer, factory, main-warehouse-stock, promotion H5 and special sell-limit
 * behaviours. initData must run before initView, because the views bind the adapters and state
 * that initData creates.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zbar.lib.CaptureActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.WebApi4DeliveryAccount;
import net.fentalio.vsfa.WebApi4ShippingAddress;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS112_Warehouse_ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS11_Product_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByCusId;
import net.fentalio.vsfa.v102v.customer.cpr.MS10_WareHouseEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.order.OrderProductListAdapter_MPU;
import net.fentalio.vsfa.v104v.work.sell.AutoOrderManager4Sell;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetCustomerProductPriceOfDealer;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetDealerStock;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockManager_AI;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockNeedSaveData_AI;
import net.fentalio.vsfa.v121v.ai.voice.AiVoiceH5Dialog;
import net.fentalio.vsfa.v123v.special_product.MS321_SpecialProductSellLimitRuleEntity;
import net.fentalio.vsfa.v123v.special_product.TS139_SpecialProductSoldDetailEntity;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5DiscountInfo;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5JavascriptBridge;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Product;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5StateInterface;

/**
 * Generic over the step's state manager type. It implements InnerOrderListListener so the order
 * list adapter can call back into deleteProduct and totalOrderAmount when rows change. Most
 * collections below are shared by reference with the adapters built in initData, so they are
 * mutated in place and never reassigned.
 */
public class VehicleOrderBaseFragment_MPU<T extends VehicleOrderBaseManager_MPU> extends WorkBaseScanFragment<T> implements OrderProductListAdapter_MPU.InnerOrderListListener {
    private static final String TAG = "VehicleOrderBaseFragment";
    /**
     * Records SKUs that came in through the onBarCodeScanned(String) path. onSave copies it into
     * mNeedSaveData, and initData restores it with restoreAllFromOther, so the same instance lives
     * for the whole fragment.
     */
    protected final ScannedSkuHolder mScannedSkuHolder = new ScannedSkuHolder();
    /**
     * 使用类型
     **/
    private final Map<String/*Key*/, String/*Name*/> mUseTypeMap = new LinkedHashMap<>();
    /**
     * PID使用类型库存状态 对应的订单明细
     **/
    private final Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap = new HashMap<>();
    /**
     * Product ids of every unit of every line added in this session or restored. The whole set is
     * passed to InterfaceGetMainWarehouseStock.execute each time stock is requested, so the
     * request covers all lines, not just the newest one. A HashSet keeps ids unique when several
     * lines share units.
     */
    private final HashSet<String> mNeedLoadProductIds = new HashSet<>();
    /**
     * Set only when shipping address selection is enabled in initView_SelectShippingAddress, and
     * null otherwise.
     */
    public View mLayoutAddressVieww;
    private TextView mShippingAddressTextView;
    @Nullable
    private View mShippingAddressLayoutErrorInfoView;
    @Nullable
    private View mNoReportStockNoWorkView;
    @Nullable
    private CheckBox ckbShiFen;
    private final List<TreeNodeEntity> mSortTypeList = new ArrayList<>();
    private RecyclerListView lvOrderList;
    protected OrderProductListAdapter_MPU mSaleOrderProductListAdapter;
    private BaseQuickAdapter<OrderDetailProductEntity_MPU, BaseViewHolder> mAdapter;
    private TextView txvDealerName;
    private List<KeyValueEntity> mCouldSelectDealerList;
    private EditText edtOrderMark; // 备注
    private View mOrderPicListView;
    /**
     * 0 sorts by TimestampComparator and 1 sorts by NameComparator. addProduct and the auto-order
     * fill re-apply the current sort so new lines land in the chosen order. onSortClick changes
     * the value.
     */
    private int mSortType = 0;
    /**
     * Holds everything that must survive leaving the step. initData may replace this default
     * instance with the saved one before any adapter is built. The adapters keep a reference to
     * its OrderDetailList, so the field must not be replaced after initData.
     */
    private VehicleOrderBaseNeedSaveData_MPU mNeedSaveData = new VehicleOrderBaseNeedSaveData_MPU();

    /**
     * Computed once and cached in the Boolean field below. The JML dealer mode for this work
     * template always forces false, so scans and picks then use stock status "01" only. Otherwise
     * the value comes from the tenant configuration.
     */
    public boolean isCanSellMultiStockStatus() {
        if (isCanSellMultiStockStatus == null) {
            if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
                isCanSellMultiStockStatus = false;
            } else {
                isCanSellMultiStockStatus = CM01_LesseeCM.isCanSellMultiStockStatus();//其它:根据配置来
            }
        }
        return isCanSellMultiStockStatus;
    }

    /**
     * Null means the value has not been computed yet. It is filled on the first call to
     * isCanSellMultiStockStatus.
     */
    private Boolean isCanSellMultiStockStatus = null;

    /**
     * True only when main warehouse info is enabled and the "first then all" stock selection mode
     * is off, so the two ways of showing stock never run together in this class.
     */
    protected boolean isEnableShowSelectedProductMainWarehouseInfo() {
        return CM01_LesseeCM.isOrderEnableMainWarehouseInfo()
                && !CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll();
    }

    /**
     * Three-state cache for isJXS: -1 means not yet looked up, 1 means true, 0 means false. It
     * avoids repeating the customer lookup on every scan or search.
     */
    private int isJXS = -1;

    private boolean isJXS() {
        if (isJXS == -1) {
            isJXS = CustomerEntity.CustomerDao.isJXS(getCustomerID()) ? 1 : 0;
        }
        return isJXS == 1;
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData has to come first: it restores mNeedSaveData and creates
        // mSaleOrderProductListAdapter, mAdapter and mSearchResultAdapter, and initView binds all
        // of them to views.
        initData();
        return initView(inflater, container);
    }

    @Override
    public void onSave() {
        // The total is recomputed first so mNeedSaveData.TotalAmount matches the current line
        // counts before the snapshot is stored. The photo list is null when the photo footer
        // fragment was never attached.
        totalOrderAmount();
        mNeedSaveData.ScannedSkuHolder = mScannedSkuHolder;
        mNeedSaveData.OrderType = getOrderType();
        mNeedSaveData.Remark = getOrderRemark();
        mNeedSaveData.TakedPhotoList = mPhotoTakerGridViewFragment == null ? null : mPhotoTakerGridViewFragment.getTakedPhotoList();
        getStateManager().setNeedSaveData(getWorkStepId(), mNeedSaveData);
    }

    public String getOrderType() {
        // Returns "02" only when the ShiFen checkbox exists and is checked, and "01" in every
        // other case. initView_ShiFenAndExpectedDeliveryDate restores the check state by comparing
        // the saved OrderType with "02".
        return ckbShiFen != null && ckbShiFen.isChecked() ? "02" : "01";
    }

    /**
     * Builds one order line with exactly one use-type sub-item and puts it in the list. The caller
     * must already have added the sku+status key to mSelectedProductSkuAndStatusList, because this
     * method does not. The per-dealer constructors are used only when dealer filtering is on and a
     * dealer is chosen. The JML template and all other cases use the plain constructors.
     */
    private void addProduct(ProductSKUEntity productSKUEntity, String stockStatus) {
        OrderDetailProductEntity_MPU orderDetailProductEntity;
        if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
            orderDetailProductEntity = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, stockStatus, getCustomerID(), getProductPriceCustomerGroupdIdFinal());
        } else if (CM01_LesseeCM.isNeedSelectDealer4Order()
                && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()
                && mNeedSaveData.SelectedDealer != null) {
            orderDetailProductEntity = OrderDetailProductEntity_MPU.newInstanceByDealerId(productSKUEntity, stockStatus, getCustomerID(), getProductPriceCustomerGroupdIdFinal(), mNeedSaveData.SelectedDealer.getKey());
        } else {
            orderDetailProductEntity = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, stockStatus, getCustomerID(), getProductPriceCustomerGroupdIdFinal());
        }
        // Gift products get use type "02" and all others get "01". That key chooses the sub-item
        // and is part of the key in mPidStatusUseTypeAndDetailMap.
        String useType = (orderDetailProductEntity.isGiftProductType() ? "02" : "01");
        OrderUseTypeDetailProduct_MPU useTypeDetail;
        if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
            useTypeDetail = OrderUseTypeDetailProduct_MPU.newInstance(useType, orderDetailProductEntity, getProductPriceCustomerGroupdIdFinal());
        } else if (CM01_LesseeCM.isNeedSelectDealer4Order()
                && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()
                && mNeedSaveData.SelectedDealer != null) {
            useTypeDetail = OrderUseTypeDetailProduct_MPU.newInstanceByDealerId(useType, C042.getUseTypeLongName(useType), orderDetailProductEntity, getProductPriceCustomerGroupdIdFinal(), mNeedSaveData.SelectedDealer.getKey());
        } else {
            useTypeDetail = OrderUseTypeDetailProduct_MPU.newInstance(useType, orderDetailProductEntity, getProductPriceCustomerGroupdIdFinal());
        }
        // Every unit id of the new sub-item is queued for main warehouse stock loading.
        // updateSelectedProduct issues the request once after all additions.
        if (useTypeDetail.getUnits().size() > 0) {
            for (ProductUnit unit : useTypeDetail.getUnits()) {
                mNeedLoadProductIds.add(unit.getProductID());
            }
        }
        List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailEntityList = new ArrayList<>();
        orderUseTypeDetailEntityList.add(useTypeDetail);
        orderDetailProductEntity.setSubItems(orderUseTypeDetailEntityList);
        // The adapter finds sub-items by product, stock status and use type, so this entry must be
        // kept in step with the sub-item list. deleteProduct removes it for every configured use
        // type.
        mPidStatusUseTypeAndDetailMap.put(orderDetailProductEntity.getPidStatusUseTypeAsKey(useTypeDetail.getUseTypeKey()), useTypeDetail);
        // The line is inserted at the front and then re-sorted by the current mode. Without a
        // matching sort case, it simply stays first.
        mNeedSaveData.OrderDetailList.add(0, orderDetailProductEntity);
        switch (mSortType) {
            case 0:
                Collections.sort(mNeedSaveData.OrderDetailList, new TimestampComparator());
                mSortType = 0;
                break;
            case 1:
                Collections.sort(mNeedSaveData.OrderDetailList, new NameComparator());
                mSortType = 1;
                break;
        }
        // Scrolls to where the new line ended up after sorting, which may differ from index 0.
        lvOrderList.smoothScrollToPosition(mNeedSaveData.OrderDetailList.indexOf(orderDetailProductEntity));
    }

    public VehicleOrderBaseNeedSaveData_MPU getNeedSaveData() {
        return mNeedSaveData;
    }

    /**
     * Fills in the default delivery date the first time it is read, but only when the configured
     * offset is zero or more. With a negative offset the value stays null, and the display shows
     * the "select a date" prompt.
     */
    @Nullable
    public String getExpectedDeliveryDate() {
        if (mNeedSaveData.ExpectedDeliveryDate == null && CM01_LesseeCM.getExpectedDeliveryDateOffsetDays() >= 0) {
            mNeedSaveData.ExpectedDeliveryDate = VehicleOrderBaseNeedSaveData_MPU.getDefaultExpectedDeliveryDate();
        }
        return mNeedSaveData.ExpectedDeliveryDate;
    }

    /**
     * Returns the prompt string when there is no date. Otherwise it puts the stored date,
     * reformatted as yyyy-MM-dd, into the z1122 template.
     */
    private CharSequence getExpectedDeliveryDate4Display() {
        String expectedDeliveryDate = getExpectedDeliveryDate();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(expectedDeliveryDate)) {
            return TextUtils.getString(R.string.infoSelectDeliveryDate);
        }
        return String.format(TextUtils.getString(R.string.z1122), VSfaInnerClock.getNewPatternFromDBDateTime(expectedDeliveryDate, "yyyy-MM-dd"));
    }

    @NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        // Returns a fresh empty list instead of null when the photo footer fragment has not
        // attached yet, so callers can iterate without checking.
        return mPhotoTakerGridViewFragment == null ? new ArrayList<>() : mPhotoTakerGridViewFragment.getTakedPhotoList();
    }

    public Map<String/*SKU*/, ProductSKUEntity> getProductSkuAndProductEntityMap() {
        return mProductSkuAndProductEntityMap;
    }

    public String getOrderRemark() {
        // Goes through getOrderRemarkView, which inflates the remark field on demand, so this
        // works even before the footer is shown.
        return getOrderRemarkView().getText().toString().trim();
    }

    @NonNull
    public ArrayList<OrderDetailProductEntity_MPU> getOrderDetailProductEntityList() {
        return mNeedSaveData.OrderDetailList;
    }

    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU orderDetailProductEntity) {
        if (orderDetailProductEntity == null) return;
        mSelectedProductSkuAndStatusList.remove(orderDetailProductEntity.getSKUAndStatusAsKey());
        mNeedSaveData.OrderDetailList.remove(orderDetailProductEntity);
        for (String useTypeKey : mUseTypeMap.keySet()) {
            mPidStatusUseTypeAndDetailMap.remove(orderDetailProductEntity.getPidStatusUseTypeAsKey(useTypeKey));
        }
        mSaleOrderProductListAdapter.refresh();
        totalOrderAmount();
    }

    private void initView_AI(View view){
        // The AI voice button stays hidden unless the tenant enables it, so the click handler
        // below is only reachable when enabled.
        if (CM01_LesseeCM.isEnableAiVoice()) {
            View btnAiVoice = view.findViewById(R.id.btnAiVoice);
            btnAiVoice.setVisibility(View.VISIBLE);
            btnAiVoice.setOnClickListener(v -> initView_AI_onAIClick());
        }
    }
    private void initView_AI_onAIClick(){
        try {
            // isTheSkuHadStock answers true for every SKU, so the dialog does no filtering of its
            // own. Each returned SKU is checked afterwards by the same rules a scanned barcode
            // goes through. Any exception while building or showing the dialog is only logged.
            MessageUtils.showDialogSafely(new AiVoiceH5Dialog(this, getCustomerID(), new AiVoiceH5Dialog.OnProductSelectedListener() {
                @Override
                public void onProductSelected(List<AiVoiceH5Dialog.SkuInfo> skuInfoList) {
                    initView_AI_onAIClick_onAiSelectedProducts(skuInfoList);
                }

                @Override
                public boolean isTheSkuHadStock(String sku) {
                    return true;
                }
            }));
        }catch (Exception e){
            LogEx.e(TAG, "initView_AI_onAIClick",e);
        }

    }
    /**
     * For each SKU the AI dialog returns, this applies the scan eligibility checks, then adds the
     * spoken count to the first unit of that SKU under stock status "01". SKUs that fail a check
     * or have no units are logged and skipped. An exception stops the remaining items, but items
     * already added are kept.
     */
    private void initView_AI_onAIClick_onAiSelectedProducts(List<AiVoiceH5Dialog.SkuInfo> skuInfoList){
        try {
            for (AiVoiceH5Dialog.SkuInfo skuInfo : skuInfoList) {
                String sku = skuInfo.SKU;

                ProductSKUEntity productSKUEntity = onBarCodeScannedAndIsCanOrderIt(sku);
                if (productSKUEntity == null) {
                    LogEx.w(TAG, "onAiSelectedProducts", "产品库存不足", skuInfo.Name, sku);
                    continue;
                }
                List<ProductUnitEntity> productUnitEntityList = new ProductUnitEntity.Dao().getUnitList(sku);
                if (productUnitEntityList.isEmpty()) {
                    LogEx.w(TAG, "onAiSelectedProducts", "找不到产品信息", sku);
                    continue;
                }
                // The first unit in the unit list gets the whole count. For example, a SkuInfo
                // with Count 6 adds 6 to that unit, creating the order line first if needed.
                onBarCodeScanned_CountIt(sku, "01", productUnitEntityList.get(0).getProductID(),skuInfo.Count);

            }
        } catch (Exception exception) {
            LogEx.e(TAG, "onAiSelectedProducts", exception);
        }
    }

    protected View initView(LayoutInflater inflater, ViewGroup container) {

        View rootView = inflater.inflate(R.layout.vehicle_order_fragment, container, false);

        // requireArguments throws if the fragment was created without an arguments bundle. In
        // WoShou order mode the divider line is hidden.
        if (requireArguments().getBoolean("WoShouOrderMode")) {
            rootView.findViewById(R.id.vLine).setVisibility(View.GONE);
        }

        initView_SearchBar(rootView);

        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
        // Both the title sort button and the floating sort button open the same popup. Only one of
        // them is visible at a time, depending on whether promotion H5 mode is on.
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View clickedView) {
                onSortClick();
            }
        });
        getView(R.id.btnSortFloat).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                onSortClick();
            }
        });

        initView_AI(rootView);

        initView_ListView(rootView);

        initView_PromotionH5(rootView);
        initView_SelectDeliveryPersion(rootView);
        initView_ShiFenAndExpectedDeliveryDate(rootView);
        initView_SelectDealer();
        initView_SelectShippingAddress(rootView);
        initView_NoReportStockNoWork();

        //在软键盘隐藏后,刷新总价的显示
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<VehicleOrderBaseFragment_MPU>(this) {
            @Override
            public void run(@NonNull VehicleOrderBaseFragment_MPU weakThis) {
                // The getView check skips the work once the view is gone. The 200 ms post lets the
                // refresh run after the keyboard hide has finished, so a count typed into a row is
                // included in the total.
                if (weakThis.getView() != null) {
                    weakThis.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            weakThis.totalOrderAmount();
                            if (weakThis.mSaleOrderProductListAdapter != null) {
                                weakThis.mSaleOrderProductListAdapter.refresh();
                            }
                        }
                    }, 200);
                }
            }
        });

        // Shows the initial total, which includes any restored lines, as soon as the view exists.
        totalOrderAmount();
        return rootView;
    }
    /**
     * 界面设计:如果启用了自动下单又没有上传产品库存的,则展示一个提示让用户去上传产品库存
     */
    private void initView_NoReportStockNoWork(){
        // This hint only applies to auto-order V2. Without that flag, mNoReportStockNoWorkView
        // stays null and onPageSelected skips all of its visibility logic.
        if(!CM01_LesseeCM.isEnableAutoOrder4SellV2()){
            return;
        }

        ViewStub viewStub = getViewStub(R.id.layoutTips);
        // The inflate listener captures the inflated tip view. onPageSelected decides later
        // whether it is shown or hidden, based on whether stock was reported.
        viewStub.setOnInflateListener((stub, inflatedView) -> {
            mNoReportStockNoWorkView = inflatedView;
        });
        viewStub.setVisibility(View.VISIBLE);
    }
    /**
     * 界面设计:促销活动的H5Web端实现方式
     */
    private void initView_PromotionH5(View rootView) {
        try {
            // Promotion H5 mode swaps the title sort button for the floating one and shows a
            // two-tab switch. Tab btn1 is the native order list and the other tab is the web
            // promotion page.
            if (!PromotionH5Manager.isEnable()) {
                return;
            }
            getView(R.id.txvProductList).setVisibility(View.GONE);
            getView(R.id.btnSort).setVisibility(View.GONE);
            getView(R.id.btnSortFloat).setVisibility(View.VISIBLE);
            RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
            radioGroup.setVisibility(View.VISIBLE);

            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.btn1) {
                    getView(R.id.btnSortFloat).setVisibility(View.VISIBLE);

                    // Returning to the native list refreshes it, because counts may have changed
                    // while the web page was showing.
                    lvOrderList.setVisibility(View.VISIBLE);
                    mSaleOrderProductListAdapter.refresh();
                    if (mWebLayout != null) {
                        mWebLayout.setVisibility(View.GONE);
                    }
                } else {
                    getView(R.id.btnSortFloat).setVisibility(View.GONE);
                    getView(R.id.ll_vehicle_empty).setVisibility(View.GONE);

                    if (lvOrderList != null) {
                        lvOrderList.setVisibility(View.GONE);
                    }
                    // The web layout is created lazily on the first switch to the web tab. Later
                    // switches just show it again and reload it so it reflects the current saved
                    // JSON.
                    if (mWebLayout == null) {
                        ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.layoutWeb);
                        /* 只有第一次切到该页面时才开始加载WEB进行显示 */
                        viewStub.setOnInflateListener((viewStub1, inflated) -> {
                            initView_PromotionH5_initWebLayout(inflated);
                        });
                        viewStub.setVisibility(View.VISIBLE);
                    } else {
                        mWebLayout.setVisibility(View.VISIBLE);
                        mWebLayout.reload();
                    }
                }
            });
        } catch (Exception exception) {
            LogEx.e(TAG, "initView_PromotionH5", exception);
        }
    }

    /**
     * The same order date is put into the web URL and into the product picker intent, so both
     * sides ask for promotions on the same day.
     */
    private String initView_PromotionH5_getOrderDate(){
        return VSfaInnerClock.getCurrentYMD3();
    }
    private void initView_PromotionH5_initWebLayout(View inflated) {
        try {
            mWebLayout = (WebLayout) inflated.findViewById(R.id.webLayout);
            // The launch URL carries the customer ID through getWebServiceUrl, plus
            // FromModule=Order and the current order date as query parameters.
            String urlwithQuery = ServerConfig.getWebServiceUrl("/H5/Module/EShop/EShopV2.dist/#/pages/app/list", getCustomerID()) + "&FromModule=Order" + "&OrderDate=" + initView_PromotionH5_getOrderDate();

            new WebLayoutConfig(this, mWebLayout)
                    .setLaunchUrl(urlwithQuery)
                    .setDefaultWebJavascriptBridge(new PromotionH5JavascriptBridge(this, mWebLayout) {
                        @Override
                        public String getWorkTemplateId() {
                            return VehicleOrderBaseFragment_MPU.this.getWorkTemplateID();
                        }

                        @WorkerThread
                        @Override
                        @JavascriptInterface
                        public String getNeedSaveDataJson(final String StepID, final String fragmentUniqueTag) {
                            // The web page's saved JSON is stored in the state manager under
                            // StepID plus fragmentUniqueTag, so each step and fragment pair keeps
                            // its own copy.
                            return getStateManager().getPromotionH5SavedDataJson(StepID + fragmentUniqueTag);
                        }

                        @WorkerThread
                        @Override
                        @JavascriptInterface
                        public void setNeedSaveDataJson(final String StepID, final String fragmentUniqueTag, String json) {
                            // This runs on a worker thread, so the total is recomputed on the UI
                            // thread once the page has stored its data. That keeps promotion items
                            // and discounts in the displayed amount. Nothing is posted if the
                            // fragment is no longer attached to an activity.
                            getStateManager().setPromotionH5SavedDataJson(StepID + fragmentUniqueTag, json);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() ->
                                        totalOrderAmount());// 通知主UI刷新界面
                            }
                        }
                    })
                    .init();
            // The default URL is loaded at most once. Later tab switches call reload instead.
            mWebLayout.loadDefaultUrlOnce();
        } catch (Exception exception) {
            LogEx.e(TAG, "initView_PromotionH5_initWebLayout", exception);
        }
    }

    @Nullable
    private WebLayout mWebLayout;

    /**
     * Does nothing unless promotion H5 is enabled. A result the promotion manager accepts switches
     * to the web tab and reloads it, with no empty view on the native list. Any other result goes
     * back to the native tab and restores the empty view. In-page additions call this with 0 and
     * null, so they go through the same check.
     */
    private void initView_PromotionH5_onActivityResult(int resultCode, Intent data) {
        if (PromotionH5Manager.isEnable()) {
            if (PromotionH5Manager.isActivityResultOk(resultCode, data)) {
                lvOrderList.setEmptyView(null);
                getRadioButton(R.id.btn2).setChecked(true);
                if (mWebLayout != null) {
                    mWebLayout.reload();
                }
            } else {
                lvOrderList.setEmptyView(getView(R.id.ll_vehicle_empty));
                getRadioButton(R.id.btn1).setChecked(true);
            }
        }
    }

    private void initView_SearchBar(View rootView) {

        // The camera scan resets the search area before opening CaptureActivity. A decoded result
        // is passed on with a null holder, so camera scans are not recorded in mScannedSkuHolder,
        // unlike scans that arrive through onBarCodeScanned(String).
        ScanHelper.initScanButton(requireContext(), (ImageView) rootView.findViewById(R.id.btnScanCode), this, (v) -> {
            resetInputArea();
            startActivityForResult(new Intent(getContext(), CaptureActivity.class), new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        String qrCode = TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data));
                        onBarCodeScanned(qrCode, null);
                    }
                }
            });
        });

        getEditText(R.id.edSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && mSearchResultAdapter != null) {
                    // In JML dealer mode with stock limiting, focusing the search field reloads
                    // the result source from the dealer's main warehouse stock, so the list
                    // reflects the most recently loaded stock.
                    if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())
                            && WebApi4GetDealerStock.isEnableLimitCouldSelectByStock()) {
                        mSearchResultAdapter.setOriginalItems(InterfaceGetMainWarehouseStock.getInstance().getProductSKUEntityList(null));
                    }
                    mSearchResultAdapter.refresh();
                }
            }
        });
        // The watcher is kept in a field so resetInputArea can detach it while clearing the text,
        // which stops the clear from starting an empty search.
        getEditText(R.id.edSearch).addTextChangedListener(mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable editable) {
                onSearch(editable);
            }
        });

        ListView lvSearchResult = (ListView) rootView.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(rootView.findViewById(R.id.ll_vehicle_search_empty));

        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity productSKUEntity) {

                hideSoftKeyboard();
                // Picking from the search list first switches back to the native order tab, so the
                // user sees the line being added.
                initView_PromotionH5_onActivityResult(0, null);

                // In either dealer mode, picking is refused with a toast until a dealer is chosen.
                // When a dealer is chosen, control falls through to the stock status handling
                // below.
                if (CM01_LesseeCM.isNeedSelectDealer4Order()
                        || CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
                    if (mNeedSaveData.SelectedDealer == null) {
                        ToastEx.show(TextUtils.getString(R.string.p1505));
                        return;
                    }
                }else if (CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()) {
                    // In "first then all" mode, onSearch fills the result list with stock
                    // entities, which is why this cast holds. The key uses the stock entity's own
                    // status instead of "01". Picking a key that is already selected does nothing.
                    ProductSKUStockEntity productSKUStockEntity = (ProductSKUStockEntity) productSKUEntity;
                    final String skuAndStatus = productSKUStockEntity.getSKUAndStockStatusKey();
                    if (mSelectedProductSkuAndStatusList.contains(skuAndStatus) ) {
                        return;
                    }
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                    addProduct(productSKUEntity, productSKUStockEntity.getStockStatusKey());
                    mSaleOrderProductListAdapter.refresh();
                    totalOrderAmount();
                    // 清空搜索结果
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                    getEditText(R.id.edSearch).setText(null);
                    getEditText(R.id.edSearch).clearFocus();

                    //检查是否需要限量售卖产品
                    checkIsHadSpecialProductSellLimit();
                    return;
                }

                // In multi-status mode a dialog lets the user choose statuses for this SKU against
                // the current selection, and the resulting full list goes through
                // updateSelectedProduct.
                if (isCanSellMultiStockStatus()) {
                    if (productSKUEntity != null) {
                        new SelectStockSatusDialog_MPU(getActivity(),
                                SelectedProductSkuAndStatusList -> updateSelectedProduct(SelectedProductSkuAndStatusList), true)
                                .show(productSKUEntity, mSelectedProductSkuAndStatusList);
                    }
                } else {
                    // Single-status mode always uses status "01". For example, SKU "A100" gives
                    // key "A10001", and picking the same SKU again is ignored.
                    final String skuAndStatus = productSKUEntity.getSKU() + "01";
                    if (mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                        return;
                    }
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                    addProduct(productSKUEntity, "01");
                    mSaleOrderProductListAdapter.refresh();
                    totalOrderAmount();
                    // 清空搜索结果
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                    getEditText(R.id.edSearch).setText(null);
                    getEditText(R.id.edSearch).clearFocus();

                    //检查是否需要限量售卖产品
                    checkIsHadSpecialProductSellLimit();
                    return;
                }
            }
        });
        rootView.findViewById(R.id.btnAddProduct).setOnClickListener(v -> onAddClick());
    }

    @Override
    public boolean onBack() {
        // Returns true only when the search text is empty and the results panel is hidden.
        // Otherwise it clears the search, hides the results and returns false, so that back press
        // only closes the search.
        if (getEditText(R.id.edSearch).getText().toString().equals("") && getView(R.id.rlSearchResult).getVisibility() == View.GONE) {
            return true;
        }
        // 清空搜索结果
        getEditText(R.id.edSearch).setText("");
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        return false;
    }

    public void onAddClick() {
        // Makes sure main warehouse stock is available in "first then all" mode before the picker
        // opens. In other modes the picker opens at once.
        try2GetMainWarehouseStock(this::onAddProductClick);
    }
    private void onAddProductClick() {
        AvoidOnActivityResultListener avoidOnActivityResultListener = new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        ArrayList<String> SelectedProductSkuAndStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");

                        // In multi-status mode the returned list replaces the selection, so
                        // anything the user unchecked is deleted. In single-status mode nothing is
                        // removed: for example, existing [A01] and returned [B01] give [A01, B01].
                        // An empty or null return changes nothing in single mode.
                        if (isCanSellMultiStockStatus()) {
                            updateSelectedProduct(SelectedProductSkuAndStatusList);
                        }else {
                            //只能选择单个库存状态时,不移除原有的选中项
                            if (SelectedProductSkuAndStatusList != null && !SelectedProductSkuAndStatusList.isEmpty()) {
                                ArrayList<String> result = new ArrayList<>(mSelectedProductSkuAndStatusList);//+原有的选中项

                                for (String newSelectedProductSkuAndStatus : SelectedProductSkuAndStatusList) {
                                    if (!mSelectedProductSkuAndStatusList.contains(newSelectedProductSkuAndStatus)) {
                                        result.add(newSelectedProductSkuAndStatus);//+新的选中项
                                    }
                                }
                                updateSelectedProduct(result);
                            }
                        }
                    }
                }
            }
        };


        // Picker mode value: 4 when multiple stock statuses can be sold, otherwise 3, and 5 in
        // "first then all" mode. Dealer stock limiting below forces it back to 3.
        int canSellMultiStockStatus = isCanSellMultiStockStatus() ? 4 : 3;
        if (CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()){
            canSellMultiStockStatus = 5;
        }
        // By default the picker is limited to the WoShou selectable list. When a dealer is chosen
        // and stock limiting applies, the dealer's stock product list replaces it.
        List<String> productIDs = WoShouManager.getCouldSelectSkuList4OrderOfNormal(this, mProductSkuAndProductEntityMap);

        if (mNeedSaveData.SelectedDealer != null && WebApi4GetDealerStock.isEnableLimitCouldSelectByStock()) {
            boolean isENableWebApi4GetDealerStock = CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID()) || WebApi4GetDealerStock.isEnable(mNeedSaveData.SelectedDealer.getKey());
            if (isENableWebApi4GetDealerStock) {
                productIDs = InterfaceGetMainWarehouseStock.getInstance().getCouldSelectPIdList();

                canSellMultiStockStatus = 3;
            }
        }

        Intent intent = SelectProductActivity.getStartIntent(getContext(), getCustomerID(), productIDs, mSelectedProductSkuAndStatusList, canSellMultiStockStatus,
                getProductCustomerGroupIdDownloaded());
        if (PromotionH5Manager.isEnable()) {
            PromotionH5Manager.initStartSelectProductActivityIntent(this, intent, "Order", initView_PromotionH5_getOrderDate());
        }
        WoShouManager.initStartSelectProductActivityIntent(this, intent);
        // These branches can return before the picker opens: the JXS factory build needs a
        // factory, and the dealer modes need a dealer. Only dealer filtering passes the dealer id
        // and the price customer group to the picker.
        if(BuildConfig.IS_DEV_FOR_JMLMF && isJXS()) {
            KeyValueEntity SelectedFactory = mNeedSaveData.SelectedFactory;
            if (SelectedFactory == null) {
                ToastEx.show(TextUtils.getString(R.string.p1562));
                return;
            }
            intent.putExtra("getSelectedFactoryId",SelectedFactory.getKey());
        }else if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
            if (mNeedSaveData.SelectedDealer == null) {
                ToastEx.show(TextUtils.getString(R.string.p1505));
                return;
            }
            intent.putExtra("只显示未选中的项",true);
        }else if (CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()) {
            intent.putExtra("isShowFilterShowNoStockButton", true);
            intent.putExtra("只显示未选中的项", false);
        } else if (CM01_LesseeCM.isNeedSelectDealer4Order()) {
            if (mNeedSaveData.SelectedDealer == null) {
                ToastEx.show(TextUtils.getString(R.string.p1505));
                return;
            } else if(CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()) {//按经销商过滤
                intent.putExtra("getSelectedDealerId", mNeedSaveData.SelectedDealer.getKey());
                intent.putExtra("产品价格客户组id", getProductPriceCustomerGroupdIdFinal());
            }
        }

        startActivityForResult(intent, avoidOnActivityResultListener);
    }

    /**
     * 检查是否需要限量售卖产品
     */
    private void checkIsHadSpecialProductSellLimit() {
        if (!CM01_LesseeCM.isEnableSpecialProductSellLimit()) {
            return;
        }
        Map<String, String> skuAndRuleIdMap = MS321_SpecialProductSellLimitRuleEntity.DAO.getSkuAndRuleIdMap(getCustomerID());
        if (skuAndRuleIdMap.isEmpty()) {
            return;
        }
        Map<String, List<String>> ruleIdAndSkuIdListMap = new HashMap<>();
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : mNeedSaveData.OrderDetailList) {
            String ruleId = skuAndRuleIdMap.get(orderDetailProductEntity.getSKU());
            if (TextUtils.isEmptyOrOnlyWhiteSpace(ruleId)) {
                continue;
            }
            List<String> skuIdList = ruleIdAndSkuIdListMap.get(ruleId);
            if (skuIdList == null) {
                skuIdList = new ArrayList<>();
                ruleIdAndSkuIdListMap.put(ruleId, skuIdList);
            }
            // The same SKU can appear once per stock status, so it is added to the rule's list
            // only once. Otherwise one product held in two statuses would look like two products.
            if (!skuIdList.contains(orderDetailProductEntity.getSKU())) {
                skuIdList.add(orderDetailProductEntity.getSKU());
            }
        }
        if(ruleIdAndSkuIdListMap.isEmpty()){
            return;
        }
        //同一时间只能弹出一个对话框，只要命中一个就不继续判断了
        for (Map.Entry<String, List<String>> ruleIdAndSkuIdListEntry : ruleIdAndSkuIdListMap.entrySet()) {
            String ruleId = ruleIdAndSkuIdListEntry.getKey();
            List<String> skuIdList = ruleIdAndSkuIdListEntry.getValue();
            if (skuIdList.size() > 1) {// 如果命中两个就直接显示
                checkIsHadSpecialProductSellLimit_WhenSelectedMutilProduct(ruleId, skuIdList);
                break;
            } else if (checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct(ruleId, skuIdList.get(0))) {
                break;
            }
        }
    }

    /**
     * {@link #checkIsHadSpecialProductSellLimit}
     */
    private void checkIsHadSpecialProductSellLimit_WhenSelectedMutilProduct(String ruleId, List<String> skuIdList) {
        // Shows the rule name, remark and the conflicting products. The only button leads to the
        // choice list, and the dialog cannot be cancelled, so the user has to resolve the rule.
        final MS321_SpecialProductSellLimitRuleEntity ruleEntity = new MS321_SpecialProductSellLimitRuleEntity.DAO(getContext()).getByRuleId(ruleId);
        new AlertDialog.Builder(getContext())
                .setTitle(ruleEntity.getName())
                .setMessage(checkIsHadSpecialProductSellLimit_WhenSelectedMutilProduct_getDisplayMsg(ruleEntity, skuIdList))
                .setCancelable(false)//针对这种强制的让用户必须操作的，就不再给取消按钮了，而且也不支持返回按钮退出了
                .setPositiveButton(TextUtils.getString(R.string.c1008), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        checkIsHadSpecialProductSellLimit_WhenSelectedMutilProduct_UserMode(ruleId, skuIdList);
                    }
                }).show();
    }

    /**
     * {@link #checkIsHadSpecialProductSellLimit_WhenSelectedMutilProduct}
     */
    private void checkIsHadSpecialProductSellLimit_WhenSelectedMutilProduct_UserMode(String ruleId, List<String> skuIdList) {
        // Lists the rule's SKUs and marks the product sold last time. The chosen SKU is kept, and
        // every line of the other SKUs is deleted in all stock statuses. The OK button is hidden
        // and cancelling reopens the list, so a choice is required.
        final TS139_SpecialProductSoldDetailEntity lastSoldDetailInfo = new TS139_SpecialProductSoldDetailEntity.DAO(getContext()).getLastSoldDetailInfo(getCustomerID(), ruleId);

        Dialog alertDialog = MessageUtils.showSingleChoiceListDialog(getContext(), null, skuIdList, null, new MessageUtils.OnItemDisplayListener<String>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull String sku) {
                        ProductSKUEntity productSKUEntity = mProductSkuAndProductEntityMap.get(sku);
                        //上一次售卖的产品需要标记出来
                        if (lastSoldDetailInfo != null && lastSoldDetailInfo.getProductID().equals(sku)) {
                            return Html.fromHtml(String.format("<font color=\"#787878\">%s</font><font color=\"#ff5e5e\">%s</font>", productSKUEntity.getSKUName(), getString(R.string.info_last_time)));
                        } else {
                            return Html.fromHtml(String.format("<font color=\"#787878\">%s</font>", productSKUEntity.getSKUName()));
                        }
                    }
                },
                new MessageUtils.OnItemEqualsListener<String>() {
                    @Override
                    public boolean equals(@NonNull String itemA, @NonNull String itemB) {
                        return itemA.equals(itemB);
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<String>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable String item) {//选中的项保留,其余的删除
                        // Removing the kept item from skuIdList leaves exactly the SKUs to delete.
                        // For example, [A, B, C] with B chosen deletes A and C.
                        skuIdList.remove(item);

                        // Lines are collected first and deleted afterwards, because deleteProduct
                        // removes from OrderDetailList and deleting while iterating that list
                        // would throw.
                        List<OrderDetailProductEntity_MPU> needSaleOrderProductItemList = new ArrayList<>();
                        for (OrderDetailProductEntity_MPU orderDetailProductEntity : mNeedSaveData.OrderDetailList) {
                            if (skuIdList.contains(orderDetailProductEntity.getSKU())) {
                                needSaleOrderProductItemList.add(orderDetailProductEntity);
                            }
                        }
                        for (OrderDetailProductEntity_MPU orderDetailProductItem : needSaleOrderProductItemList) {
                            deleteProduct(orderDetailProductItem);
                        }

                        mSaleOrderProductListAdapter.refresh();
                        totalOrderAmount();
                        // Runs the check again, because another rule may still have a conflict now
                        // that this one is settled.
                        checkIsHadSpecialProductSellLimit();
                    }
                }
        );
        alertDialog.setCancelable(false);//限定下不让点击取消
        alertDialog.findViewById(android.R.id.button1).setVisibility(View.GONE);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkIsHadSpecialProductSellLimit_WhenSelectedMutilProduct_UserMode(ruleId, skuIdList);
            }
        });
    }

    /**
     * {@link #checkIsHadSpecialProductSellLimit_WhenSelectedMutilProduct}
     */
    private CharSequence checkIsHadSpecialProductSellLimit_WhenSelectedMutilProduct_getDisplayMsg(MS321_SpecialProductSellLimitRuleEntity ruleEntity, List<String> skuIdList) {
        // Builds the message as HTML: an optional italic grey remark, a bold limit notice, then a
        // numbered list of products starting at 1, with the last-sold product marked in red.
        StringBuilder stringBuilder = new StringBuilder();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ruleEntity.getRemark())) {
            stringBuilder.append("<i>");
            stringBuilder.append(String.format("<font color=\"#787878\">%s</font>", ruleEntity.getRemark()));
            stringBuilder.append("</i>");
            stringBuilder.append("<br/>");
            stringBuilder.append("<br/>");
        }
        stringBuilder.append("<b>");
        stringBuilder.append(String.format("<font color=\"#323232\">%s</font>", getString(R.string.info_only_can_select_limit_count)));
        stringBuilder.append("</b>");

        TS139_SpecialProductSoldDetailEntity lastSoldDetailInfo = new TS139_SpecialProductSoldDetailEntity.DAO(getContext()).getLastSoldDetailInfo(getCustomerID(), ruleEntity.getTID());

        for (int index = 0; index < skuIdList.size(); index++) {
            String sku = skuIdList.get(index);
            ProductSKUEntity productSKUEntity = mProductSkuAndProductEntityMap.get(sku);
            stringBuilder.append("<br/>");
            if (lastSoldDetailInfo != null && lastSoldDetailInfo.getProductID().equals(sku)) {
                stringBuilder.append(String.format("%d.&nbsp;&nbsp;<font color=\"#787878\">%s</font><font color=\"#ff5e5e\">%s</font>", index + 1, productSKUEntity.getSKUName(), getString(R.string.info_last_time)));
            } else {
                stringBuilder.append(String.format("%d.&nbsp;&nbsp;<font color=\"#787878\">%s</font>", index + 1, productSKUEntity.getSKUName()));
            }
        }

        return Html.fromHtml(stringBuilder.toString());
    }

    private boolean checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct(String ruleId, String sku) {
        // Returns true only when a dialog was shown: a last sale exists under the rule and it was
        // for a different product than sku. With no history, or the same product as before, it
        // returns false and the caller moves on to the next rule.
        boolean result = false;

        final TS139_SpecialProductSoldDetailEntity lastSoldDetailInfo = new TS139_SpecialProductSoldDetailEntity.DAO(getContext()).getLastSoldDetailInfo(getCustomerID(), ruleId);

        if (lastSoldDetailInfo != null) {
            if (!lastSoldDetailInfo.getProductID().equals(sku)) {
                result = true;
                checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserMode(lastSoldDetailInfo, sku);
            }
        }

        return result;
    }

    /**
     * {@link #checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct}
     */
    private void checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserMode(final TS139_SpecialProductSoldDetailEntity lastSoldDetailInfo, String sku) {

        String titleString = TextUtils.getString(R.string.j1022);
        new AlertDialog.Builder(getContext())
                .setTitle(titleString)
                .setMessage(checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserMode_getDisplayMsg(lastSoldDetailInfo, sku))
                .setCancelable(false)//针对这种强制的让用户必须操作的，就不再给取消按钮了，而且也不支持返回按钮退出了
                .setNegativeButton(TextUtils.getString(R.string.b1001), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserNeedSellLast(sku, lastSoldDetailInfo);
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.c1014), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserNeedChange(sku);
                    }
                }).show();
    }

    /**
     * {@link #checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserMode}
     */
    private CharSequence checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserMode_getDisplayMsg(final TS139_SpecialProductSoldDetailEntity lastSoldDetailInfo, String sku) {
        // Builds an HTML message with the rule name, its optional remark, the limit notice, the
        // last-ordered product and the currently selected product, then asks the user to confirm
        // the change.
        StringBuilder stringBuilder = new StringBuilder();
        MS321_SpecialProductSellLimitRuleEntity specialProductSellLimitRuleEntity = new MS321_SpecialProductSellLimitRuleEntity.DAO(getContext()).getByRuleId(lastSoldDetailInfo.getRuleID());
        stringBuilder.append("<b>");
        stringBuilder.append(String.format("<font color=\"#323232\">%s</font>", specialProductSellLimitRuleEntity.getName()));
        stringBuilder.append("<br/>");
        stringBuilder.append("</b>");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(specialProductSellLimitRuleEntity.getRemark())) {
            stringBuilder.append("<i>");
            stringBuilder.append(String.format("<font color=\"#787878\">%s</font>", specialProductSellLimitRuleEntity.getRemark()));
            stringBuilder.append("</i>");

            stringBuilder.append("<br/>");
            stringBuilder.append("<br/>");
        }
        stringBuilder.append("<b>");
        stringBuilder.append(String.format("<font color=\"#323232\">%s</font>", getString(R.string.info_only_can_select_limit_count)));
        stringBuilder.append("</b>");

        stringBuilder.append("<br/>");
        stringBuilder.append("<b>");
        stringBuilder.append(String.format("<font color=\"#ff5e5e\">%s</font>", getString(R.string.info_last_time_order_sku)));
        stringBuilder.append("</b>");
        ProductSKUEntity recordProductSKUEntity = mProductSkuAndProductEntityMap.get(lastSoldDetailInfo.getProductID());
        stringBuilder.append(String.format("<font color=\"#787878\">%s</font>", recordProductSKUEntity.getSKUName()));
        stringBuilder.append("<br/>");

        stringBuilder.append("<b>");
        stringBuilder.append(String.format("<font color=\"#323232\">%s</font>", getString(R.string.info_current_selected_sku)));
        stringBuilder.append("</b>");
        ProductSKUEntity productSKUEntity = mProductSkuAndProductEntityMap.get(sku);
        stringBuilder.append(String.format("<font color=\"#787878\">%s</font>", productSKUEntity.getSKUName()));

        stringBuilder.append("<br/>");
        stringBuilder.append("<br/>");

        stringBuilder.append(String.format("<font color=\"#787878\">%s</font>", getString(R.string.info_ensure_change2current_selected_sku)));
        return Html.fromHtml(stringBuilder.toString());
    }

    /**
     * {@link #checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserMode}
     */
    private void checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserNeedChange(String sku) {
        final Dialog dialog = new Dialog(getContext(), R.style.return_sales_stocksatus_dialog_Style);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View remarkView = inflater.inflate(R.layout.change_reason_dialog, null, false);

        TextView titleTextView = (TextView) remarkView.findViewById(R.id.txvTitle);
        titleTextView.setText(TextUtils.getString(R.string.z2036));
        final EditText edtRemark = (EditText) remarkView.findViewById(R.id.edtRemark);      //输入的变更原因
        edtRemark.setHint(TextUtils.getString(R.string.a1012));

        View btnSave = remarkView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(edtRemark.getText())) {
                    ToastEx.show(TextUtils.getString(R.string.p1251));
                    return;
                }
                for (OrderDetailProductEntity_MPU orderDetailProductEntity : mNeedSaveData.OrderDetailList) {
                    if (sku.equals(orderDetailProductEntity.getSKU())) {

                        List<OrderUseTypeDetailProduct_MPU> subItems = orderDetailProductEntity.getSubItems();
                        if (subItems != null && subItems.size() > 0) {
                            for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct : subItems) {
                                orderUseTypeDetailProduct.setRemark(TextUtils.valueOfNoNull(edtRemark.getText()));
                            }
                        }
                    }
                }
                dialog.dismiss();
            }
        }));

        dialog.setContentView(remarkView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * {@link #checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserMode}
     */
    private void checkIsHadSpecialProductSellLimit_WhenSelectedOnlyOneProduct_UserNeedSellLast(String sku, TS139_SpecialProductSoldDetailEntity lastSoldDetailInfo) {
        //如果包含将其删除
        String removeStockStatus = "01";
        List<OrderDetailProductEntity_MPU> needDeleteList = new ArrayList<>();
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : mNeedSaveData.OrderDetailList) {
            if (sku.equals(orderDetailProductEntity.getSKU())) {
                removeStockStatus = orderDetailProductEntity.getStockStatus();
                needDeleteList.add(orderDetailProductEntity);
            }
        }
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : needDeleteList) {
            deleteProduct(orderDetailProductEntity);
        }

        // The last sale's product id is used as the SKU key. If that key is already selected, only
        // the removal happens.
        final String skuAndStatus = lastSoldDetailInfo.getProductID() + removeStockStatus;
        if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
            mSelectedProductSkuAndStatusList.add(skuAndStatus);
            String recordSKU = skuAndStatus.substring(0, skuAndStatus.length() - 2);
            String recordStockStatus = skuAndStatus.substring(skuAndStatus.length() - 2);
            addProduct(mProductSkuAndProductEntityMap.get(recordSKU), recordStockStatus);
        }
        mSaleOrderProductListAdapter.refresh();
        totalOrderAmount();
        checkIsHadSpecialProductSellLimit();
    }

    private void initView_ListView(View rootView) {
        // The list's scroll listener hides the keyboard so a count being typed is committed before
        // rows scroll away.
        lvOrderList = (RecyclerListView) rootView.findViewById(R.id.new_lv_order_list);
        lvOrderList.setEmptyView(getView(R.id.ll_vehicle_empty));
        lvOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // mSaleOrderProductListAdapter is set first so its data set observer can be registered.
        // mAdapter then replaces it as the real adapter and delegates each row back to it.
        lvOrderList.setAdapter(mSaleOrderProductListAdapter);
        mSaleOrderProductListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Keeps the remark footer, and the photo footer when photos are enabled, only
                // while there are order lines. Footers are added once, when none are present.
                if (mAdapter == null) return;
                // The item count includes footer views, so equal counts mean no data rows are left
                // and the footers are removed.
                if (mAdapter.getItemCount() == mAdapter.getFooterLayoutCount()) {
                    mAdapter.removeAllFooterView();
                } else {
                    if (mAdapter.getFooterLayoutCount() == 0) {
                        mAdapter.addFooterView(ViewUtils.getRootParentView(getOrderRemarkView()));
                        if (CM01_LesseeCM.isEnableTakePhoto4OrderPic()) {
                            mAdapter.addFooterView(ViewUtils.getRootParentView(getOrderPicListView()));
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                this.onChanged();
            }
        });

        lvOrderList.setAdapter(mAdapter);

        // The observer only reacts to changes, so restored lines need their footers added here.
        // The photo footer waits until the list has a size before it is attached, and any
        // exception while attaching it is logged instead of failing the view.
        if (mNeedSaveData.OrderDetailList.size() > 0) {
            mAdapter.addFooterView(ViewUtils.getRootParentView(getOrderRemarkView()));
            if (CM01_LesseeCM.isEnableTakePhoto4OrderPic()) {
                ViewUtils.runOnSizeReady(lvOrderList, () -> {
                    try {
                        mAdapter.addFooterView(ViewUtils.getRootParentView(getOrderPicListView()));
                    } catch (Exception ex) {
                        LogEx.e(TAG, "addFooterView.OrderPicListView出现异常", ex);
                    }
                    return null;
                });
            }

        }
        // Restores the saved remark into the lazily created remark field.
        getOrderRemarkView().setText(TextUtils.valueOfNoNull(mNeedSaveData.Remark));
    }

    private View getOrderPicListView() {
        // Inflated only once. The attach listener is registered before inflation so the
        // PhotoTakerGridViewFragment the layout creates is captured, its saved photos restored and
        // its watermark arguments set. Any other fragment attached to the same manager is only
        // logged.
        if (this.mOrderPicListView == null) {
            getParentFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
                if (fragment instanceof PhotoTakerGridViewFragment) {
                    mPhotoTakerGridViewFragment = (PhotoTakerGridViewFragment) fragment;
                    if (mNeedSaveData.TakedPhotoList != null && mNeedSaveData.TakedPhotoList.size() > 0) {
                        mPhotoTakerGridViewFragment.setTakedPhotoList(mNeedSaveData.TakedPhotoList);
                    }
                    final PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                    photoPanelArgs.addWaterMark("03", getCustomerName());
                    photoPanelArgs.addWaterMark("04", getCustomerNumber());
                    photoPanelArgs.addWaterMark("05", getAddress());
                    photoPanelArgs.addWaterMark("DISTANCE", getDistance());
                    mPhotoTakerGridViewFragment.setWaterMarkArgs(photoPanelArgs);
                } else {
                    LogEx.w(TAG, "监听到不是PhotoTakerGridViewFragment的Fragment被添加了", fragment, mPhotoTakerGridViewFragment);
                }
            });
            mOrderPicListView = LayoutInflater.from(getContext()).inflate(R.layout.order_pic_list, lvOrderList, false);
        }
        return mOrderPicListView;
    }

    @Nullable
    private PhotoTakerGridViewFragment mPhotoTakerGridViewFragment;

    public EditText getOrderRemarkView() {
        // Inflated with lvOrderList as the parent only for layout parameters, without attaching
        // it. The footer code adds the root of this field through getRootParentView.
        if (this.edtOrderMark == null) {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.remark_view, lvOrderList, false);
            View topLine = root.findViewById(R.id.topLine);
            topLine.setVisibility(View.GONE);

            this.edtOrderMark = (EditText) root.findViewById(R.id.etOrderMark);
        }
        return this.edtOrderMark;
    }

    /**
     * 界面设计:选择发货人
     */
    private void initView_SelectDeliveryPersion(View rootView) {
        // Does nothing unless the tenant requires a delivery person. The saved choice is shown at
        // once, and each new choice updates both the saved data and the field.
        if (!CM01_LesseeCM.isOrderNeedSelectDeliveryPersion()) {
            return;
        }
        KeyValueEntity deliveryAccount = mNeedSaveData.SelectedDeliveryAccount;
        ((TextView) rootView.findViewById(R.id.edtPickVehicle)).setText(deliveryAccount == null ? null : deliveryAccount.getValue());
        View llPickVehicle = rootView.findViewById(R.id.llPickVehicle);
        llPickVehicle.setVisibility(View.VISIBLE);
        llPickVehicle.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                if (getActivity() == null) return;
                WebApi4DeliveryAccount.showSelectDialog(getActivity(), mNeedSaveData.SelectedDeliveryAccount, item -> {
                    mNeedSaveData.SelectedDeliveryAccount = item;
                    ((TextView) rootView.findViewById(R.id.edtPickVehicle)).setText(item == null ? null : item.getValue());
                });
            }
        });
    }

    /**
     * 界面设计:试分订单及预计送货日期
     */
    private void initView_ShiFenAndExpectedDeliveryDate(View rootView) {
        // The ShiFen checkbox always exists, so getOrderType can read it. Only its visibility
        // depends on configuration. Its checked state comes from the saved OrderType.
        ckbShiFen = (CheckBox) rootView.findViewById(R.id.ckbShiFen);
        ckbShiFen.setVisibility(CM01_LesseeCM.isNeedShowShiFen() ? View.VISIBLE : View.GONE);
        ckbShiFen.setChecked("02".equals(mNeedSaveData.OrderType));

        final TextView tvPlanDateTime = (TextView) rootView.findViewById(R.id.tvPlanDateTime);
        tvPlanDateTime.setVisibility(CM01_LesseeCM.isNeedShowExpectedDeliveryDate() ? View.VISIBLE : View.GONE);
        tvPlanDateTime.setText(getExpectedDeliveryDate4Display());
        tvPlanDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePicker2 mDateTimePicker = new DateTimePicker2(getContext(), new DateTimePicker2.OnDateTimePickedListener() {

                    @Override
                    public void onDateTimePicked(Calendar selectedCalendar, String dateTime) {
                        Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
                        // Rejects dates before today by comparing the year first and then the day
                        // of the year. Today itself is accepted. For example, day 40 is refused
                        // when today is day 41 of the same year.
                        if (selectedCalendar.get(Calendar.YEAR) < currentCalendar.get(Calendar.YEAR)
                                || (selectedCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                                && selectedCalendar.get(Calendar.DAY_OF_YEAR) < currentCalendar.get(Calendar.DAY_OF_YEAR))) {
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1356));
                            return;
                        }
                        mNeedSaveData.ExpectedDeliveryDate = dateTime;
                        tvPlanDateTime.setText(getExpectedDeliveryDate4Display());
                    }
                });
                // The picker's string pattern matches how ExpectedDeliveryDate is stored, so the
                // stored value can be fed back into the picker.
                mDateTimePicker.setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS")
                        .setCalendarStringValue(getExpectedDeliveryDate())
                        .setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });

        // For a JXS customer in the JMLMF build, the ShiFen checkbox is hidden and a factory
        // picker is shown. Factory choice then gates search, scanning and the product picker.
        if (BuildConfig.IS_DEV_FOR_JMLMF && isJXS()) {// 经销商需要选择工厂
            ckbShiFen.setVisibility(View.GONE);// 隐藏试分订单选择框
            rootView.findViewById(R.id.layoutMfFactory).setVisibility(View.VISIBLE);// 显示工厂选择控件
            final TextView txvMfFactory = (TextView) rootView.findViewById(R.id.txvMfFactory);
            KeyValueEntity mfFactory = mNeedSaveData.SelectedFactory;
            txvMfFactory.setText(mfFactory == null ? null : mfFactory.getValue());
            txvMfFactory.setOnClickListener(new View.OnClickListener() {

                private List<KeyValueEntity> getFactoryList() {
                    // Lists distinct enabled, not-deleted warehouses that have at least one
                    // not-deleted product row, as key (TID) and value (WarehouseName) pairs.
                    String sql = "SELECT DISTINCT M.TID,M.WarehouseName FROM RS112_Warehouse_Product AS R INNER JOIN MS10_Warehouse AS M " +
                            "ON M.IsDelete=0 AND M.IsEnabled=1 AND R.IsDelete=0 AND R.WarehouseID=M.TID";
                    return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(sql, new String[0]));
                }

                @Override
                public void onClick(View v) {
                    if (getContext() == null) return;
                    // The factory cannot change while the order has lines, because those lines
                    // were checked against the old factory.
                    if (mNeedSaveData.OrderDetailList.size() > 0) {
                        MessageUtils.showOkMessageBox(getContext(), TextUtils.getString(R.string.h1004), TextUtils.getString(R.string.h1168));
                        return;
                    }
                    List<KeyValueEntity> factoryList = getFactoryList();
                    MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.h1155), factoryList, mNeedSaveData.SelectedFactory, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                        @Override
                        public boolean equals(@NonNull KeyValueEntity itemA, @NonNull KeyValueEntity itemB) {
                            return itemA.getKey().equals(itemB.getKey());
                        }
                    }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                        @Override
                        public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                            mNeedSaveData.SelectedFactory = item;
                            txvMfFactory.setText(item == null ? null : item.getValue());
                        }
                    });
                }
            });

        }

    }

    private DebounceHelper.TextWatcherEx mSearchTextWatcher;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;

    // region 选择经销商
    private void initView_SelectDealer() {
        // Runs only in either dealer mode. With online dealer lookup, just a hint is shown here
        // and the list is fetched on click or on page selection.
        if (CM01_LesseeCM.isNeedSelectDealer4Order()
                || CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
            //只有此项参数启用了才启用界面
            getView(R.id.layoutSelectDealer).setVisibility(View.VISIBLE);
            txvDealerName = (TextView) getView(R.id.txvDealerName);

            //获取经销商列表
            boolean enableOnlyOneDealer = false;
            if (WebApi4GetDealersByCusId.isEnable()) {
                txvDealerName.setHint(TextUtils.getString(R.string.a1007));
            } else {
                // With an offline list: no dealers disables the field and returns early. Exactly
                // one dealer is selected and locked. Otherwise the saved dealer is kept, or the
                // configured default is used when none is saved.
                if (initView_SelectDealer_getCouldSelectDealerList().isEmpty()) {//如果一个都没有，直接返回即可
                    txvDealerName.setText(TextUtils.getString(R.string.p1385));
                    txvDealerName.setEnabled(false);
                    txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//删除图标
                    return;
                } else if (initView_SelectDealer_getCouldSelectDealerList().size() == 1) {//只有一家时直接选中
                    enableOnlyOneDealer = true;
                }

                if (enableOnlyOneDealer) {
                    mNeedSaveData.SelectedDealer = initView_SelectDealer_getCouldSelectDealerList().get(0);
                    txvDealerName.setEnabled(false);
                    txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//删除图标
                } else if (mNeedSaveData.SelectedDealer == null) {//还没选过时使用默认经销商
                    mNeedSaveData.SelectedDealer = CM01_LesseeCM.isNeedSelectDealer4Order_getDefaultDealer();
                }
            }
            // Loads prices and stock for whichever dealer is now selected. With no dealer it does
            // nothing.
            refreshDataOnlineByDealer();
            txvDealerName.setText(mNeedSaveData.SelectedDealer == null ? null : mNeedSaveData.SelectedDealer.getValue());
            txvDealerName.setOnClickListener(enableOnlyOneDealer ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() == null) return;
                    // The dealer cannot change while the order has lines, because their prices and
                    // stock belong to the current dealer.
                    if (mNeedSaveData.OrderDetailList.size() > 0) {
                        MessageUtils.showOkMessageBox(getContext(), TextUtils.getString(R.string.h1005), TextUtils.getString(R.string.h1183));
                        return;
                    }

                    // The dialog opens directly when online lookup is off or a list has already
                    // been fetched. Otherwise the list is fetched first and the dialog opens in
                    // the callback.
                    if (!WebApi4GetDealersByCusId.isEnable() || (mCouldSelectDealerList != null && !mCouldSelectDealerList.isEmpty())) {
                        //没启用动态获取或者已获取成功了，就直接显示界面
                        initView_SelectDealer_showCouldSelectDealerListDialog(txvDealerName);
                    } else {
                        //从接口获取列表
                        WebApi4GetDealersByCusId.startAsync(getCustomerID(), list -> {
                            mCouldSelectDealerList = list;
                            initView_SelectDealer_showCouldSelectDealerListDialog(txvDealerName);
                        });
                    }
                }
            });
        }
    }

    /**
     * 获取经销商列表，每次返回的是同一份数据对象
     */
    @NonNull
    private List<KeyValueEntity> initView_SelectDealer_getCouldSelectDealerList() {
        // Loaded once and then the same list object is returned on every call. Online mode starts
        // with an empty list that the fetch callbacks replace. Otherwise the list comes from the
        // local database, filtered through RS37 when that option is enabled.
        if (mCouldSelectDealerList == null) {
            if (WebApi4GetDealersByCusId.isEnable()) {
                mCouldSelectDealerList = new ArrayList<>();
            } else if (CM01_LesseeCM.isNeedSelectDealer4OrderWithRs37()) {
                mCouldSelectDealerList = CustomerEntity.CustomerDao.getAllDealerKeyValueEntityListWithRs37(getCustomerID());
            } else {
                mCouldSelectDealerList = CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList();
            }
        }
        return mCouldSelectDealerList;
    }

    /**
     * 当切换到该界面时需要检测是否需要从接口获取经销商列表
     */
    private void initView_SelectDealer_refreshCouldSelectDealerListOnline() {
        // Fetched only in a dealer mode, with online lookup enabled, and while the list is still
        // empty. An empty result disables the field. A single dealer is selected, locked, and its
        // data refreshed.
        if (CM01_LesseeCM.isNeedSelectDealer4Order()
                || CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
            if (WebApi4GetDealersByCusId.isEnable() && (mCouldSelectDealerList == null || mCouldSelectDealerList.isEmpty())) {
                //从接口获取列表
                WebApi4GetDealersByCusId.startAsync(getCustomerID(), list -> {
                    //转为使用在线经销商列表
                    mCouldSelectDealerList = list;
                    if (initView_SelectDealer_getCouldSelectDealerList().isEmpty()) {//还是没有，直接返回即可
                        txvDealerName.setText(TextUtils.getString(R.string.p1385));
                        txvDealerName.setEnabled(false);
                        txvDealerName.setOnClickListener(null);//清空原先的监听器
                        txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//删除图标
                        return;
                    } else if (initView_SelectDealer_getCouldSelectDealerList().size() == 1) {//有一个时,只能选中一个
                        mNeedSaveData.SelectedDealer = initView_SelectDealer_getCouldSelectDealerList().get(0);
                        txvDealerName.setText(mNeedSaveData.SelectedDealer == null ? null : mNeedSaveData.SelectedDealer.getValue());
                        txvDealerName.setEnabled(false);
                        txvDealerName.setOnClickListener(null);//清空原先的监听器
                        txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//删除图标
                        refreshDataOnlineByDealer();
                    }
                });
            }
        }
    }

    private void initView_SelectDealer_showCouldSelectDealerListDialog(final TextView txvDealerName) {
        // Shows a toast instead of an empty dialog. A new choice updates the saved dealer and the
        // label, and reloads that dealer's data.
        if (initView_SelectDealer_getCouldSelectDealerList().isEmpty()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1385));
            return;
        }
        MessageUtils.showSingleChoiceListDialog(requireContext(), TextUtils.getString(R.string.info_choose_dealer),
                initView_SelectDealer_getCouldSelectDealerList(),
                mNeedSaveData.SelectedDealer, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity itemA, @NonNull KeyValueEntity itemB) {
                        return itemA.getKey().equals(itemB.getKey());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                        mNeedSaveData.SelectedDealer = item;
                        txvDealerName.setText(item == null ? null : item.getValue());
                        refreshDataOnlineByDealer();
                    }
                });
    }

    private void refreshDataOnlineByDealer() {
        // Nothing happens without a dealer. Price refresh and dealer stock caching are each gated
        // by their own switch, and JML mode always requests stock.
        if (mNeedSaveData.SelectedDealer != null) {
            //刷新当前经销商对本客户的提货价
            if (WebApi4GetCustomerProductPriceOfDealer.isEnable()) {
                WebApi4GetCustomerProductPriceOfDealer.requestOnlineWithDialog(getActivity(), getCustomerID(), mNeedSaveData.SelectedDealer.getKey());
            }

            // 获取经销商的库存数据
            if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())
                    || WebApi4GetDealerStock.isEnable(mNeedSaveData.SelectedDealer.getKey())) {
                InterfaceGetMainWarehouseStock.getInstance().requestWebApi4GetDealerStockCacheFirstThenOnline(getCustomerID(), mNeedSaveData.SelectedDealer.getKey());
            }
        }
    }

    // endregion

    /**
     * 界面设计:收货地址
     */
    protected void initView_SelectShippingAddress(View rootView) {
        // Does nothing unless shipping address selection is enabled. Then mShippingAddressTextView
        // stays null and the refresh methods also return early.
        if (!CM01_LesseeCM.isOrderNeedSelectShippingAddress()) {
            return;
        }
        mLayoutAddressVieww = rootView.findViewById(R.id.layoutAddress);
        mLayoutAddressVieww.setVisibility(View.VISIBLE);

        mLayoutAddressVieww.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                initView_SelectShippingAddress_onButtonClick();
            }
        });
        mShippingAddressTextView = ((TextView) rootView.findViewById(R.id.txvCustomerAddress));
    }


    private void initView_SelectShippingAddress_onButtonClick() {
        // After a failed load, tapping retries the request. Otherwise the address picker opens,
        // and the chosen address is stored both in WebApi4ShippingAddress for this customer and in
        // the saved data.
        if (WebApi4ShippingAddress.getLastError(getCustomerID()) != null) {//有错误时重新请求
            initView_SelectShippingAddress_refreshOnline();
        } else {//选择地址
            WebApi4ShippingAddress.ShippingAddress currentItem = WebApi4ShippingAddress.getShippingAddress(getCustomerID());
            ShippingAddressWebActivity.startForResult(mFragment, getCustomerID(), currentItem, new ShippingAddressWebActivity.OnShippingAddressSelectedListener() {
                @Override
                public void onShippingAddressSelected(@NonNull WebApi4ShippingAddress.ShippingAddress item) {
                    WebApi4ShippingAddress.setShippingAddress(getCustomerID(), item);
                    mNeedSaveData.SelectedShippingAddress = item;
                    mShippingAddressTextView.setText(item.ReceiveAddress);
                    initView_SelectShippingAddress_refreshErrorView();
                }
            });
        }
    }


    private void initView_SelectShippingAddress_refreshErrorView() {
        // No error and an address: hide the error panel if it was ever inflated. No error and no
        // address: ask the user to complete the store's information. An error: show it with a
        // retry button.
        final CharSequence lastError = WebApi4ShippingAddress.getLastError(getCustomerID());
        if (lastError == null) {
            if (WebApi4ShippingAddress.getShippingAddress(getCustomerID()) != null) {//将提示界面去掉
                if (mShippingAddressLayoutErrorInfoView == null) {
                    LogEx.i(TAG, "收货地址:没有错误且已经拿到地址,隐藏界面提示", "未初始化省了");
                } else {
                    LogEx.i(TAG, "收货地址:没有错误且已经拿到地址,隐藏界面提示", "已初始化");
                    mShippingAddressLayoutErrorInfoView.setVisibility(View.GONE);
                }
            } else {
                initView_SelectShippingAddress_refreshErrorView_showErrorView("完善信息", "该门店未维护收货地址和收货人信息\n不允许进行订单提报，请先完善信息！");
            }
        } else {
            initView_SelectShippingAddress_refreshErrorView_showErrorView("点击重试", lastError);
        }
    }

    private void initView_SelectShippingAddress_refreshErrorView_showErrorView(final String btnText, final CharSequence lastError) {
        LogEx.d(TAG, "收货地址:btn=", btnText, "error=", lastError);
        // The stub is inflated only once, and its listener fills in the text and button. Later
        // calls reuse the inflated view and only update its text. The button always goes through
        // the same click handler.
        if (mShippingAddressLayoutErrorInfoView == null) {
            getViewStub(R.id.layoutInfo).setOnInflateListener(new ViewStub.OnInflateListener() {
                @Override
                public void onInflate(ViewStub stub, View inflated) {
                    mShippingAddressLayoutErrorInfoView = inflated;
                    ((TextView) mShippingAddressLayoutErrorInfoView.findViewById(R.id.txvInfo)).setText(lastError);
                    TextView btnOpen = (TextView) mShippingAddressLayoutErrorInfoView.findViewById(R.id.btnOpen);
                    btnOpen.setText(btnText);
                    btnOpen.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                        @Override
                        protected void onClickEx(View v) {
                            initView_SelectShippingAddress_onButtonClick();
                        }
                    });
                }
            });
            getViewStub(R.id.layoutInfo).setVisibility(View.VISIBLE);
        } else {
            mShippingAddressLayoutErrorInfoView.setVisibility(View.VISIBLE);
            ((TextView) mShippingAddressLayoutErrorInfoView.findViewById(R.id.txvInfo)).setText(lastError);
            ((TextView) mShippingAddressLayoutErrorInfoView.findViewById(R.id.btnOpen)).setText(btnText);
        }
    }

    /**
     * 界面设计:刷新当前收货地址
     */
    protected void initView_SelectShippingAddress_refreshOnline() {
        if (!CM01_LesseeCM.isOrderNeedSelectShippingAddress()) {
            return;
        }
        //已有临时保存的收货地址时直接恢复
        WebApi4ShippingAddress.ShippingAddress lastItem = mNeedSaveData.SelectedShippingAddress;
        if (lastItem != null) {
            WebApi4ShippingAddress.setShippingAddress(getCustomerID(), lastItem);
            mShippingAddressTextView.setText(lastItem.ReceiveAddress);
            LogEx.d(TAG, "收货地址 从临时保存的数据里恢复了数据", "lastItem=", lastItem);
            return;
        }

        WebApi4ShippingAddress.requestOnlineAsync(getCustomerID(), new Runnable() {
            @Override
            public void run() {
                WebApi4ShippingAddress.ShippingAddress lastItem = WebApi4ShippingAddress.getShippingAddress(getCustomerID());
                if (lastItem != null) {
                    mNeedSaveData.SelectedShippingAddress = lastItem;
                    mShippingAddressTextView.setText(lastItem.ReceiveAddress);
                }
                initView_SelectShippingAddress_refreshErrorView();
            }
        }, this::initView_SelectShippingAddress_refreshErrorView);
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // When auto-order V2 is on, the tip is shown if there is no stock report or the report has
        // neither count map filled. Otherwise it is hidden and auto-fill is tried from the
        // reported stock.
        if (CM01_LesseeCM.isEnableAutoOrder4SellV2() && mNoReportStockNoWorkView != null) {
            ReportProductStockNeedSaveData_AI reportProductStockNeedSaveData_ai = getStateManager(ReportProductStockManager_AI.class).getNeedSaveData();
            if (reportProductStockNeedSaveData_ai == null) {
                mNoReportStockNoWorkView.setVisibility(View.VISIBLE);// 没有库存上报记录,显示
            } else {
                if (reportProductStockNeedSaveData_ai.PidStatusAndCountMapOfOtherList.size() <= 0
                        && reportProductStockNeedSaveData_ai.AiOcrPhotoIndexShelfLayerSnPidAndCountMap.size() <= 0) {
                    mNoReportStockNoWorkView.setVisibility(View.VISIBLE);// 没有库存上传数据,显示
                } else {
                    mNoReportStockNoWorkView.setVisibility(View.GONE);// 否则隐藏
                    AutoOrderManager4Sell.tryAutoFill(this, getCustomerID(), this::onPageSelected_onGetAutoOrderInfo);
                }
            }
        }

        if (VehicleOrderSuggestManager.isEnable()/*后台配置启用了*/
                && !mNeedSaveData.VehicleOrderSuggestHadShow/*还没有获取过建议*/
        ) {
            // The flag is set before the request, so suggestions are fetched at most once per
            // saved state, even if the request fails.
            mNeedSaveData.VehicleOrderSuggestHadShow = true;
            VehicleOrderSuggestManager.requestOnline(this, getCustomerID(), getCustomerName(), new VehicleOrderSuggestManager.OnVehicleOrderSuggestListener() {
                @Override
                protected void onVehicleOrderSuggest(AutoOrderBaseManager.SuggestedInfo suggestedInfo) {
                    onPageSelected_onGetAutoOrderInfo(suggestedInfo);
                }

            });
        }
        initView_SelectShippingAddress_refreshOnline();
        initView_SelectDealer_refreshCouldSelectDealerListOnline();
    }

    private void onPageSelected_onGetAutoOrderInfo(AutoOrderBaseManager.SuggestedInfo suggestedInfo) {
        // Fills the order from suggestions. A null result is logged and ignored. An empty result
        // shows a toast. Suggestions for keys that are already selected, or that have no pid list
        // or unknown SKUs, are skipped.
        if (suggestedInfo == null) {
            LogEx.w(TAG, "Restore4AutoOrder", "异常情况suggestedInfo居然=null,已忽略执行");
            return;
        }
        if (suggestedInfo.mSkuStatusAndPidListMap.isEmpty()) {// 如果没有获取到任何建议产品数量
            LogEx.d(TAG, "Restore4AutoOrder", "获取到建议产品数量为空,已忽略执行", "mSkuStatusAndPidListMap.size=", suggestedInfo.mSkuStatusAndPidListMap.size(), "mPidStatusAndCountMap.size=", suggestedInfo.mPidStatusAndCountMap.size());
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1479));
            return;
        }


        Map<String, String> wrongPidMap = new HashMap<>();

        StringBuilder errorMessage = new StringBuilder();
        for (Map.Entry<String/*sku+state*/, List<String/*pid*/>> skuStatusAndPidListMapEntry : suggestedInfo.mSkuStatusAndPidListMap.entrySet()) {
            List<String> pidList = skuStatusAndPidListMapEntry.getValue();
            if (pidList == null || pidList.isEmpty()) {
                continue;
            }
            String skuStatus = skuStatusAndPidListMapEntry.getKey();
            if (mSelectedProductSkuAndStatusList.contains(skuStatus)) {//被选过了
                continue;
            }
            // Keys are a SKU followed by a two-character stock status. For example, "A100" + "03"
            // gives SKU "A100" and status "03".
            String sku = skuStatus.substring(0, skuStatus.length() - 2);
            String StockStatus = skuStatus.substring(sku.length());

            ProductSKUEntity productSKUEntity = getProductSkuAndProductEntityMap().get(sku);
            if (productSKUEntity == null) {//无法通过SKU找到对应产品信息
                LogEx.w(TAG, "Restore4AutoOrder", "无法通过SKU找到对应产品信息", "sku=", sku, "stockStatus=", StockStatus);
                continue;
            }
            //添加进来
            mSelectedProductSkuAndStatusList.add(skuStatus);
            String useType = (productSKUEntity.isGiftProductType() ? "02" : "01");

            OrderDetailProductEntity_MPU orderDetailProductEntity;
            if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
                orderDetailProductEntity = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, StockStatus, getCustomerID(), getProductPriceCustomerGroupdIdFinal());
            } else if (CM01_LesseeCM.isNeedSelectDealer4Order()
                    && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()
                    && mNeedSaveData.SelectedDealer != null) {
                orderDetailProductEntity = OrderDetailProductEntity_MPU.newInstanceByDealerId(productSKUEntity, StockStatus, getCustomerID(), getProductPriceCustomerGroupdIdFinal(), mNeedSaveData.SelectedDealer.getKey());
            } else {
                orderDetailProductEntity = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, StockStatus, getCustomerID(), getProductPriceCustomerGroupdIdFinal());
            }

            OrderUseTypeDetailProduct_MPU useTypeDetail;
            if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
                useTypeDetail = OrderUseTypeDetailProduct_MPU.newInstance(useType, orderDetailProductEntity, getProductPriceCustomerGroupdIdFinal());
            } else if (CM01_LesseeCM.isNeedSelectDealer4Order()
                    && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()
                    && mNeedSaveData.SelectedDealer != null) {
                useTypeDetail = OrderUseTypeDetailProduct_MPU.newInstanceByDealerId(useType, C042.getUseTypeLongName(useType), orderDetailProductEntity, getProductPriceCustomerGroupdIdFinal(), mNeedSaveData.SelectedDealer.getKey());
            } else {
                useTypeDetail = OrderUseTypeDetailProduct_MPU.newInstance(useType, orderDetailProductEntity, getProductPriceCustomerGroupdIdFinal());
            }
            if (useTypeDetail.getUnits().size() > 0) {
                for (ProductUnit productUnit : useTypeDetail.getUnits()) {
                    // Each unit's count is looked up by its product id plus the stock status, so
                    // units of one line can get different suggested counts.
                    int orderCount = Utils.obj2int(suggestedInfo.mPidStatusAndCountMap.get(productUnit.getProductID() + StockStatus));
                    productUnit.setProductCount(orderCount);
                    mNeedLoadProductIds.add(productUnit.getProductID());
                }
            }

            List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailEntityList = new ArrayList<>();
            orderUseTypeDetailEntityList.add(useTypeDetail);
            orderDetailProductEntity.setSubItems(orderUseTypeDetailEntityList);
            mPidStatusUseTypeAndDetailMap.put(orderDetailProductEntity.getPidStatusUseTypeAsKey(useTypeDetail.getUseTypeKey()), useTypeDetail);
            // Unlike addProduct, lines are appended without scrolling and the list is sorted once
            // after the loop.
            mNeedSaveData.OrderDetailList.add(orderDetailProductEntity);
        }

        // Stock for every queued unit is requested once, after all suggestions are added.
        if (isEnableShowSelectedProductMainWarehouseInfo()) {
            InterfaceGetMainWarehouseStock.getInstance().execute(mNeedLoadProductIds, getCustomerID(), mNeedSaveData.SelectedDealer == null ? null : mNeedSaveData.SelectedDealer.getKey());
        }
        if (errorMessage.length() > 0) {
            LogEx.w(TAG, "Restore4AutoOrder", "填充建议订单时出现了问题", errorMessage);
            MessageUtils.showOkMessageBox(requireContext(), TextUtils.getString(R.string.h1158), errorMessage);
        }
        switch (mSortType) {
            case 0:
                Collections.sort(mNeedSaveData.OrderDetailList, new TimestampComparator());
                mSortType = 0;
                break;
            case 1:
                Collections.sort(mNeedSaveData.OrderDetailList, new NameComparator());
                mSortType = 1;
                break;
        }
        mSaleOrderProductListAdapter.refresh();

        totalOrderAmount();
        // 清空搜索结果
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The promotion tab is chosen from the result before the base class dispatches it.
        initView_PromotionH5_onActivityResult(resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onSortClick() {
        // Flips the title arrow up while the popup is open and back down on dismiss or selection.
        // The drawable bounds must be set, or the compound drawable is not drawn.
        hideSoftKeyboard();
        Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_up);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        //注意必须设置Bounds，否则不会有显示
        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);

        TreePopupWindow2 QueryViewTreePopupWindow = new TreePopupWindow2(getActivity(), mSortTypeList);
        QueryViewTreePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_down);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                //注意必须设置Bounds，否则不会有显示
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);

            }
        });
        QueryViewTreePopupWindow.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<TreeNodeEntity>() {
            @Override
            public void onTreeNodeClick(TreeNodeEntity node) {
                // Node "01" sorts by time added and "02" sorts by name. The title text follows the
                // choice, and other keys only refresh the list.
                switch (TextUtils.valueOfNoNull(node.getNodeKey())) {
                    case "01":
                        Collections.sort(mNeedSaveData.OrderDetailList, new TimestampComparator());
                        mSortType = 0;
                        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
                        break;
                    case "02":
                        Collections.sort(mNeedSaveData.OrderDetailList, new NameComparator());
                        mSortType = 1;
                        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.h1256));
                        break;
                }
                mSaleOrderProductListAdapter.refresh();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_down);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                //注意必须设置Bounds，否则不会有显示
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
            }
        });
        QueryViewTreePopupWindow.showAsDropDown(getView(R.id.llTitle));
    }

    @Override
    public void totalOrderAmount() {
        // Returns early when the fragment is detached or the total view is missing, so callers
        // such as the keyboard listener can call this at any time.
        if (!isAdded() || getTextView(R.id.txvTotalAmount) == null) {
            return;// 可能还没有加载完,直接忽略
        }
        Map<String/*单位*/, Integer> totalCountOfUseTypeUnit = new LinkedHashMap<>();
        BigDecimal totalAmount = BigDecimal.ZERO;

        for (OrderDetailProductEntity_MPU parentItem : mNeedSaveData.OrderDetailList) {
            if (parentItem.getSubItems() == null || parentItem.getSubItems().isEmpty())
                continue;
            for (OrderUseTypeDetailProduct_MPU subItem : parentItem.getSubItems()) {
                // Only sub-items with a valid price and a non-gift use type count. Units with a
                // count of zero or less are skipped.
                if (!subItem.isHadValidPriceAndNotGiftType() || subItem.getUnits().isEmpty()) {
                    continue;
                }
                for (ProductUnit productUnitItem : subItem.getUnits()) {
                    int fixedCount = Utils.obj2int(productUnitItem.getProductCount(), 0);
                    if (fixedCount <= 0) {
                        continue;
                    }
                    String fixedProductUnit = productUnitItem.getProductUnit();
                    Integer originCount = totalCountOfUseTypeUnit.get(fixedProductUnit);
                    if (originCount == null) {
                        originCount = 0;
                    }
                    totalCountOfUseTypeUnit.put(fixedProductUnit, originCount + fixedCount);
                    // The amount is the sum of count times price. For example, 3 units at 2.50 and
                    // 2 units at 10 give 27.50, with counts grouped per unit name.
                    totalAmount = totalAmount.add(Utils.obj2BigDecimal(fixedCount).multiply(Utils.obj2BigDecimal(productUnitItem.getProductPrice())));
                }
            }
        }

        BigDecimal discountAmount = BigDecimal.ZERO;
        if (PromotionH5Manager.isEnable()) {
            final List<PromotionH5Product> orderProductOfPromotionList = PromotionH5Manager.getProductList(((PromotionH5StateInterface) getStateManager()), "Order");
            if (orderProductOfPromotionList != null) {
                for (PromotionH5Product orderProductOfPromotion : orderProductOfPromotionList) {
                    // Promotion items from the web page add their promotion price times count, and
                    // their counts, to the same per-unit totals.
                    totalAmount = totalAmount.add(Utils.obj2BigDecimal(orderProductOfPromotion.PromotionPrice).multiply(Utils.obj2BigDecimal(orderProductOfPromotion.Count)));

                    String fixedProductUnit = orderProductOfPromotion.ProductUnit;
                    Integer originCount = totalCountOfUseTypeUnit.get(fixedProductUnit);
                    if (originCount == null) {
                        originCount = 0;
                    }
                    totalCountOfUseTypeUnit.put(fixedProductUnit, originCount + Utils.obj2int(orderProductOfPromotion.Count));
                }
            }

            final List<PromotionH5DiscountInfo> discountInfoList = PromotionH5Manager.getDiscountInfoList(((PromotionH5StateInterface) getStateManager()), "Order");
            if (discountInfoList != null) {
                for (PromotionH5DiscountInfo orderProductOfPromotion : discountInfoList) {
                    discountAmount = discountAmount.add(Utils.obj2BigDecimal(orderProductOfPromotion.DiscountAmount));
                }
                // Discounts are subtracted only when a discount list exists, so the shown total is
                // net of any promotion discounts.
                totalAmount = totalAmount.subtract(discountAmount);//总金额需要减去优惠金额
            }
        }
        // The saved total uses NumberUtils.getPrice formatting. The display below prints the
        // BigDecimal itself.
        mNeedSaveData.TotalAmount = NumberUtils.getPrice(totalAmount);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(Html.fromHtml(String.format("<font color=\"#323232\">%s</font>", totalAmount)));
        spannableStringBuilder.append(Html.fromHtml(String.format("<font color=\"#787878\">%s</font>", TextUtils.getString(R.string.label_Money_unit))));
        // The discount note appears only when the discount is positive.
        if (discountAmount.doubleValue() > 0) {
            spannableStringBuilder.append(Html.fromHtml(String.format("<font color=\"red\">(%s%s%s)</font>", getString(R.string.label_HadDiscount), NumberUtils.getPrice(discountAmount), TextUtils.getString(R.string.label_Money_unit))));
        }
        spannableStringBuilder.append(" ");
        spannableStringBuilder.append(ProductUnit.getTotalUnitAndCountDisplayText(totalCountOfUseTypeUnit));

        getTextView(R.id.txvTotalAmount).setText(spannableStringBuilder);
    }

    @Override
    public void onBarCodeScanned(@NonNull String barcode) {
        // Barcodes from this path are recorded in mScannedSkuHolder. The camera button path passes
        // null.
        onBarCodeScanned(barcode, mScannedSkuHolder);
    }

    public void onBarCodeScanned(@NonNull String barcode, @Nullable ScannedSkuHolder scannedSkuHolder) {
        // Stock is ensured first, then a missing factory or dealer is refused with a spoken tip.
        // ScanHelper resolves the barcode to candidates, checks each with
        // onBarCodeScannedAndIsCanOrderIt, names them by SKU name, and passes the chosen
        // pid-to-sku entry on for stock status handling.
        try2GetMainWarehouseStock(() -> {
            resetInputArea();
            if (BuildConfig.IS_DEV_FOR_JMLMF && isJXS() && mNeedSaveData.SelectedFactory == null) {
                ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "请选择一个工厂");
                return;
            }

            if (CM01_LesseeCM.isNeedSelectDealer4Order() || CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
                if (mNeedSaveData.SelectedDealer == null) {
                    ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "请先选择一个经销商");
                    return;
                }
            }
            ScanHelper.onBarCodeScannedAndChooseOnlyOne(requireContext(), barcode, TextUtils.getString(R.string.info_not_found_product),
                    (code, barcodeType) -> onBarCodeScannedAndIsCanOrderIt(code), ProductSKUEntity::getSKUName, (item, productSKUEntity) -> onBarCodeScannedAndSelectStockStatus(item, productSKUEntity, scannedSkuHolder)
            );
        });
    }

    @Nullable
    private ProductSKUEntity onBarCodeScannedAndIsCanOrderIt(String sku) {
        if (BuildConfig.IS_DEV_FOR_JMLMF && isJXS()) {// 检查当前工厂是否生产该产品
            KeyValueEntity mNeedSaveDataSelectedFactory = mNeedSaveData.SelectedFactory;
            if (mNeedSaveDataSelectedFactory != null) {
                final String selectedFactoryID = mNeedSaveDataSelectedFactory.getKey();
                if (!RS112_Warehouse_ProductEntity.isTheFactoryHadTheProduct(selectedFactoryID, sku)) {
                    LogEx.w(TAG, "当前工厂不生产该产品!", sku);
                    ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "当前工厂不生产该产品!");
                    return null;
                }
            }
        }

        if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
            if (mNeedSaveData.SelectedDealer != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mNeedSaveData.SelectedDealer.getKey()) && WebApi4GetDealerStock.isEnableLimitCouldSelectByStock()
                    && InterfaceGetMainWarehouseStock.getInstance().isDoNotHadTheProduct(sku)
            ) {
                LogEx.w(TAG, "当前经销商主仓库没有该产品!", sku);
                ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "当前经销商主仓库没有该产品!");
                return null;
            }
        } else if (CM01_LesseeCM.isNeedSelectDealer4Order()
                && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()
                && mNeedSaveData.SelectedDealer != null
        ) {// 检查当前经销商是否可以售卖此产品
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(mNeedSaveData.SelectedDealer.getKey())) {
                RS11_Product_CustomerGroupEntity productData = RS11_Product_CustomerGroupEntity.newInstance(getCustomerID(), getProductCustomerGroupdIdFinal(), mNeedSaveData.SelectedDealer.getKey());
                if (productData.isDoNotHadTheProduct(sku)) {
                    LogEx.w(TAG, "当前经销商不售卖该产品!", sku);
                    ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "当前经销商不售卖该产品!");
                    return null;
                }
            }
        }

        ProductSKUEntity productSKUEntity = mProductSkuAndProductEntityMap.get(sku);
        if (productSKUEntity == null) {
            return null;
        }
        List<String> couldSelectProductIDList = WoShouManager.getCouldSelectSkuList4OrderOfNormal(this, mProductSkuAndProductEntityMap);
        if (couldSelectProductIDList != null && !couldSelectProductIDList.contains(sku)) {
            ArrayList<String> selectProductBelongKeyList = WoShouManager.getCouldSelectProductBelongKeyList(this);
            // An SKU outside the selectable list whose category belongs to the WoShou categories
            // gets a message box pointing to the WoShou document. Every other exclusion is silent
            // apart from the null return.
            if (selectProductBelongKeyList != null && selectProductBelongKeyList.size() > 0) {//不在可选列表中,但属于握手单据可录入的品类时,给出提示
                String productBelongKey = productSKUEntity.getProductBelongKey();
                if (selectProductBelongKeyList.contains(productBelongKey)) {
                    ProductPinLeiOrFenLeiEntity.Dao dao = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
                    String belongNameByBelongKey = dao.getBelongNameByBelongKey(productBelongKey);
                    MessageUtils.showOkMessageBox(requireActivity(), "", String.format("需要在【握手单据】里才能录入“%s”", belongNameByBelongKey), new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            WoShouManager.ShowTipOnClick_SendEvent(VehicleOrderBaseFragment_MPU.class);
                        }
                    });
                }
            }
            return null;
        }
        return productSKUEntity;
    }

    /**
     * 条码扫描成功时根据配置判断是否需要为SKU选择库存状态, 选择完成后累计到订单明细中
     */
    private void onBarCodeScannedAndSelectStockStatus(KeyValueEntity pidAndSkuKeyValueEntity, ProductSKUEntity productSKUEntity, ScannedSkuHolder scannedSkuHolder) {
        // The entry's key is the product id and its value is the SKU. In multi-status mode,
        // scanning the same SKU again reuses the last chosen status, and a different SKU opens the
        // status dialog, which offers "01" and "03". Cancelling the dialog adds nothing and keeps
        // the remembered choice.
        if (pidAndSkuKeyValueEntity == null) {
            return;
        }
        final String sku = pidAndSkuKeyValueEntity.getValue();
        final String pid = pidAndSkuKeyValueEntity.getKey();
        if (scannedSkuHolder != null) {
            scannedSkuHolder.add(sku);
        }
        if (isCanSellMultiStockStatus()) {//可售卖多库存状态时,需要弹出状态选择
            if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku)) {
                //这个sku已经选过一次了 将会默认选择上次的库存状态，避免逐个选择
                onBarCodeScanned_CountIt(sku, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue(), pid);
                return;
            }
            //显示选择界面
            MessageUtils.showSelectDialog(requireContext(), TextUtils.getString(R.string.info_select_sku_state),
                    Arrays.asList(
                            new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                            new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03"))
                    ),
                    (selectSkuAndState) -> {
                        if (selectSkuAndState == null) {
                            return;
                        }
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectSkuAndState.getKey());
                        onBarCodeScanned_CountIt(sku, selectSkuAndState.getKey(), pid);
                    });
        } else {
            onBarCodeScanned_CountIt(sku, "01", pid);
        }
    }

    /**
     * A single-entry memory of the last scanned SKU and the status chosen for it. Only scans in
     * multi-status mode update it.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();//记录最后一次的库存状态选择

    /**
     * 条码扫描成功后计数处理: 必要时先加入列表, 再给对应单位的数量累加
     */
    protected void onBarCodeScanned_CountIt(String sku, String stockStatus, String pid) {
        // Each scan adds one.
        onBarCodeScanned_CountIt(sku, stockStatus, pid, 1);
    }
    /**
     * If the sku+status key is absent, the line is first added through updateSelectedProduct
     * without resetting the UI. Then amount is added to the first unit whose product id equals
     * pid. For example, a count of 2 plus an amount of 3 gives 5. If no unit matches, the count is
     * unchanged.
     */
    protected void onBarCodeScanned_CountIt(String sku, String stockStatus, String pid,int amount) {
        final String skuAndStatus = sku + stockStatus;
        if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
            // A copy of the current keys plus the new one is passed, so the comparison deletes
            // nothing and only adds the new line.
            final ArrayList<String> SelectedProductSkuAndStatusList = new ArrayList<>(mSelectedProductSkuAndStatusList);
            SelectedProductSkuAndStatusList.add(skuAndStatus);
            updateSelectedProduct(SelectedProductSkuAndStatusList, false);
        }
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : mNeedSaveData.OrderDetailList) {
            if (!skuAndStatus.equals(orderDetailProductEntity.getSKUAndStatusAsKey()))
                continue;
            List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailEntities = orderDetailProductEntity.getSubItems();
            if (orderUseTypeDetailEntities == null || orderUseTypeDetailEntities.size() <= 0)
                continue;
            for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct : orderUseTypeDetailEntities) {
                if (orderUseTypeDetailProduct.getUnits().size() > 0) {
                    for (ProductUnit productUnit : orderUseTypeDetailProduct.getUnits()) {
                        if (pid.equals(productUnit.getProductID())) {
                            productUnit.setProductCount(productUnit.getProductCountAsInt() + amount);
                            mSaleOrderProductListAdapter.refresh();
                            totalOrderAmount();
                            initView_PromotionH5_onActivityResult(0, null);
                            return;//只累加第一个命中的单位
                        }
                    }
                }
            }
        }
    }

    public void onSearch(Editable s) {

        // Blank input just hides the results panel. Otherwise the source list depends on the mode:
        // JML dealer stock, "first then all" warehouse stock, or all SKUs narrowed by factory or
        // dealer settings, which need a factory or dealer to be chosen first.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {//搜索框没有输入就什么都不显示
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
        } else if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
            getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
            mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
            if (WebApi4GetDealerStock.isEnableLimitCouldSelectByStock()) {
                mSearchResultAdapter.setOriginalItems(InterfaceGetMainWarehouseStock.getInstance().getProductSKUEntityList(null));
            }
            // 执行过滤、搜索
            mSearchResultAdapter.filter(s.toString().trim());
        } else if (CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()) {
            try2GetMainWarehouseStock(() -> {
                getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
                // In "first then all" mode the results are stock entities limited to the WoShou
                // list. The item click handler relies on that when it casts.
                mSearchResultAdapter.setOriginalItems(InterfaceGetWarehouseStock.getInstance().getProductSKUEntityList(WoShouManager.getCouldSelectSkuList4OrderOfNormal(this, mProductSkuAndProductEntityMap)));
                // 执行过滤、搜索
                mSearchResultAdapter.filter(s.toString().trim());
            });
        } else {
            if (BuildConfig.IS_DEV_FOR_JMLMF && isJXS()) {
                KeyValueEntity SelectedFactory = mNeedSaveData.SelectedFactory;
                if (SelectedFactory == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1562));
                    return;
                }
                mSearchResultAdapter.setIsJXS(true);
                mSearchResultAdapter.setSelectedFactoryId(SelectedFactory.getKey());
            } else if (CM01_LesseeCM.isNeedSelectDealer4Order()) {
                if (mNeedSaveData.SelectedDealer == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1505));
                    return;
                } else if (CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()) {
                    mSearchResultAdapter.setSelectedDealer(getCustomerID(), mNeedSaveData.SelectedDealer);
                    mSearchResultAdapter.setProductCustomerGroupdIdFinal(getProductCustomerGroupdIdFinal());
                }
            }
            getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);

            // Only single-status mode passes the selected keys to the adapter, so in multi-status
            // mode an SKU can be picked again to add another status.
            if (!isCanSellMultiStockStatus()) {//不能多选时,需要传入已选项
                mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
            }

            // 执行过滤、搜索
            mSearchResultAdapter.filter(s.toString().trim());
        }
    }

    /**
     * 初始化数据
     **/
    protected void initData() {
        // Builds the map of all orderable SKUs for this customer and customer group. Search,
        // scans, restores and additions all look products up in it.
        mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        if (isEnableShowSelectedProductMainWarehouseInfo()) {//主仓库存加载完成后刷新列表
            // The receiver holds the fragment weakly and ignores calls after the fragment becomes
            // invalid or before the adapter exists. It clears the adapter's loading state and
            // redraws rows once stock arrives.
            InterfaceGetMainWarehouseStock.getInstance().registerReceiver(new WeakRunnable<VehicleOrderBaseFragment_MPU<?>>(this) {
                @Override
                public void run(@NonNull VehicleOrderBaseFragment_MPU<?> weakThis) {
                    if (weakThis.isInvalidState()) {
                        return;
                    }
                    if (weakThis.mSaleOrderProductListAdapter == null) {
                        return;
                    }
                    weakThis.mSaleOrderProductListAdapter.setLoadingMainStock(false);
                    weakThis.mSaleOrderProductListAdapter.refresh();
                }
            });
        }
        // A LinkedHashMap keeps the configured use type order for the adapter. deleteProduct goes
        // over the same keys.
        for (String useTypeKey : CM01_LesseeCM.getUseTypeKeyList4Order()) {
            mUseTypeMap.put(useTypeKey, C042.getUseTypeLongName(useTypeKey));
        }

        // 排序列表
        mSortTypeList.clear();
        TreeNodeEntity logRecode_2 = new TreeNodeEntity();
        logRecode_2.setNodeKey("02");
        logRecode_2.setNodeName("名称排序");
        mSortTypeList.add(logRecode_2);

        // "01" is inserted at index 0, so the popup lists time-added sorting first, matching
        // mSortType 0 as the default.
        TreeNodeEntity logRecode_1 = new TreeNodeEntity();
        logRecode_1.setNodeKey("01");
        logRecode_1.setNodeName("添加顺序排序");
        mSortTypeList.add(0, logRecode_1);



        // When saved data exists it replaces the default instance. The selection keys, stock ids
        // and sub-item map are then rebuilt from the saved lines, because only the lines
        // themselves are stored.
        VehicleOrderBaseNeedSaveData_MPU savedData = getStateManager().getNeedSaveData(getWorkStepId());
        if (savedData != null) {
            mNeedSaveData = savedData;

            final ScannedSkuHolder scannedSkuHolder = mNeedSaveData.ScannedSkuHolder;
            mScannedSkuHolder.restoreAllFromOther(scannedSkuHolder);
            for (OrderDetailProductEntity_MPU orderDetailProductEntity : mNeedSaveData.OrderDetailList) {
                mSelectedProductSkuAndStatusList.add(orderDetailProductEntity.getSKUAndStatusAsKey());
                List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailEntityList = orderDetailProductEntity.getSubItems();
                if (orderUseTypeDetailEntityList != null && orderUseTypeDetailEntityList.size() > 0) {
                    for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct : orderUseTypeDetailEntityList) {
                        if (orderUseTypeDetailProduct.getUnits().size() > 0) {
                            for (ProductUnit productUnit : orderUseTypeDetailProduct.getUnits()) {
                                mNeedLoadProductIds.add(productUnit.getProductID());
                            }
                        }
                        mPidStatusUseTypeAndDetailMap.put(orderDetailProductEntity.getPidStatusUseTypeAsKey(orderUseTypeDetailProduct.getUseTypeKey()), orderUseTypeDetailProduct);
                    }
                }
            }
            refreshDataOnlineByDealer();
            // Restored stock is loaded by mode: JML mode only logs, main warehouse info requests
            // the restored ids, and "first then all" loads the warehouse stock cache.
            if (mNeedLoadProductIds.size() > 0) {
                if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
                    LogEx.i(TAG, "isNeedSelectDealer4Order_JML=1");
                }else if (isEnableShowSelectedProductMainWarehouseInfo()) {
                    InterfaceGetMainWarehouseStock.getInstance().execute(mNeedLoadProductIds, getCustomerID(), mNeedSaveData.SelectedDealer == null ? null : mNeedSaveData.SelectedDealer.getKey());
                }else if (CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()) {
                    try2GetMainWarehouseStock(null);
                }
            }
        }
        // The search adapter gets its own list copy of every SKU entity, so its filtering does not
        // change the map.
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(requireActivity(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));//所有可被选择产品列表
        mSearchResultAdapter.setIsNeedCtrlByDealerId(CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer());

        // The adapter shares the sub-item map, the order list and the use type map by reference.
        // The last flag turns on the stock display in main-warehouse-info or JML mode.
        mSaleOrderProductListAdapter = new OrderProductListAdapter_MPU(mPidStatusUseTypeAndDetailMap, getActivity(), mNeedSaveData.OrderDetailList, mUseTypeMap, getProductPriceCustomerGroupdIdFinal(), isEnableShowSelectedProductMainWarehouseInfo() || CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID()));
        mSaleOrderProductListAdapter.setOnInnerOrderListListener(this);
        mSaleOrderProductListAdapter.setFromClass(VehicleOrderBaseFragment_MPU.class);
        // A wrapper over the same order list that renders each row through
        // mSaleOrderProductListAdapter.getView, so both adapters stay in step.
        mAdapter = new BaseQuickAdapter<OrderDetailProductEntity_MPU, BaseViewHolder>(OrderProductListAdapter_MPU.LAYOUT_RES_ID, mNeedSaveData.OrderDetailList) {
            @Override
            protected void convert(@NonNull BaseViewHolder helper, OrderDetailProductEntity_MPU item) {
                mSaleOrderProductListAdapter.getView(helper.getAdapterPosition(), helper.convertView, null, item);
            }
        };
    }

    @Deprecated
    private void initData_LimitSelectRange4RxsbOfJMLYP(Map<String, ProductSKUEntity> productSkuEntityMap) {
        if (BuildConfig.IS_DEV_FOR_JML && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
            Map<String/*headerId*/, ProductEntity> entityMap = new ProductEntity.ProductEntityDao(requireContext()).getTidAndEntity4JML_RXSB_Cached();
            if (entityMap.isEmpty()) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1383));
                LogEx.w(TAG, "initData_LimitSelectRange4RxsbOfJMLYP", "JMLYP手机端提报销量需求 一个日薪规则都没有! 将显示空的选择产品列表!");
                productSkuEntityMap.clear();
            } else {
                //只保留有单位在规则里的SKU
                Iterator<Map.Entry<String, ProductSKUEntity>> iterator = productSkuEntityMap.entrySet().iterator();
                boolean isInEntityMap;
                Map.Entry<String, ProductSKUEntity> next;
                while (iterator.hasNext()) {
                    next = iterator.next();
                    isInEntityMap = false;
                    for (String productId : ProductUnitEntity.Dao.getUnitIdListBySku(next.getKey())) {
                        isInEntityMap = entityMap.containsKey(productId);
                        if (isInEntityMap) {
                            break;
                        }
                    }
                    if (!isInEntityMap) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    protected final void resetInputArea() {
        // The watcher is removed while the text is cleared and then re-added, so clearing does not
        // start a search. The results panel is hidden afterwards.
        hideSoftKeyboard();
        getEditText(R.id.edSearch).removeTextChangedListener(mSearchTextWatcher);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
        getEditText(R.id.edSearch).addTextChangedListener(mSearchTextWatcher);
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
    }

    public SearchResultAdapter_MPU<ProductSKUEntity> getSearchResultAdapter() {
        return mSearchResultAdapter;
    }

    private void try2GetMainWarehouseStock(@Nullable Runnable runnable) {
        // Only "first then all" mode outside JML loads main warehouse stock from cache or online
        // before running the runnable. Every other mode runs it at once, and a null runnable is
        // allowed.
        if (CM01_LesseeCM.isNeedSelectDealer4Order_JML(getWorkTemplateID())) {
            if (runnable != null) {
                runnable.run();
            }
        } else if (CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()) {
            InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(requireActivity(), MS10_WareHouseEntity.Dao.getMainWarehouseID(), runnable);
        } else if (runnable != null) {
            runnable.run();
        }
    }

    private void updateSelectedProduct(@Nullable List<String> list) {
        updateSelectedProduct(list, true);
    }

    /**
     * Makes the order lines match the given keys. Null means an empty list, which deletes
     * everything. For example, current [A01, B03] and new [B03, C01] delete A01 and add C01. It
     * then requests stock, re-checks sell limits and, if asked, resets input and refreshes.
     */
    private void updateSelectedProduct(@Nullable List<String> selectedProductSkuAndStatusList, boolean isNeedRefreshUI) {
        if (selectedProductSkuAndStatusList == null) {
            selectedProductSkuAndStatusList = new ArrayList<>();
        }
        // Lines to delete are collected first, because deleteProduct removes them from
        // OrderDetailList.
        List<OrderDetailProductEntity_MPU> needDeleteList = new ArrayList<>();
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : mNeedSaveData.OrderDetailList) {
            if (!selectedProductSkuAndStatusList.contains(orderDetailProductEntity.getSKU() + orderDetailProductEntity.getStockStatus())) {
                needDeleteList.add(orderDetailProductEntity);
            }
        }
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : needDeleteList) {
            deleteProduct(orderDetailProductEntity);
        }
        for (String skuAndStatus : selectedProductSkuAndStatusList) {
            if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                mSelectedProductSkuAndStatusList.add(skuAndStatus);
                // The last two characters are the stock status and the rest is the SKU, so every
                // key must end in a two-character status.
                String sku = skuAndStatus.substring(0, skuAndStatus.length() - 2);
                String stockStatus = skuAndStatus.substring(skuAndStatus.length() - 2);
                addProduct(mProductSkuAndProductEntityMap.get(sku), stockStatus);
            }
        }
        if (isEnableShowSelectedProductMainWarehouseInfo()) {
            mSaleOrderProductListAdapter.setLoadingMainStock(true);
            InterfaceGetMainWarehouseStock.getInstance().execute(mNeedLoadProductIds, getCustomerID(), mNeedSaveData.SelectedDealer == null ? null : mNeedSaveData.SelectedDealer.getKey());
        }
        checkIsHadSpecialProductSellLimit();
        if (isNeedRefreshUI) {
            resetInputArea();
            mSaleOrderProductListAdapter.refresh();
            totalOrderAmount();
        }
    }

    /**
     * Ordered sku+status keys of the current lines, kept in step with OrderDetailList by
     * addProduct's callers and by deleteProduct. The add paths check contains before adding, so
     * keys do not repeat.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * SKU 到 产品的MAP
     **/
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;

    /** false: this page orders against the main domain; the slave domain's page says true. */
    public boolean isSlaveDomain() {
        return false;
    }
}
