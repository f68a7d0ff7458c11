/*
 * Shows one vehicle loading bill and its product lines, lets the user cancel the bill, and prints
 * the lines. The bill comes from a JSON intent extra or from saved state. Its lines are fetched
 * from the server into mListLoadVehicleBill and keyed into mPidStatusUseTypeKeyAndEntityMap.
 * conventProductUnit then expands them into mAllConventProduct, linking small-pack rows to
 * big-pack rows, and startPrint reads that list. onCreate runs in a fixed order: data and
 * adapters, then views, then isOnlyShow, then the subclass hook differByBill, then the
 * status-based button rules.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.PrintHelper;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v007v.print.ApplyForBillDetailPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadingBillDetailAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and item-click listener. One onClick dispatches by view id, and
 * one onItemClick dispatches by adapter class. Subclasses must supply differByBill.
 */
public abstract class AbsBaseLoadingDetailActivity extends VSfaBaseActivity implements  View.OnClickListener, AdapterView.OnItemClickListener{

    protected Button btnRight; // 装车按钮
    protected Button btnApplyCancel;//取消按钮
    protected Button btnPrint;//打印按钮

    public static final String UrlActionApplyBillCancel = "VehicleCall.LoadVehiclePlan.Cancel"; /*取消提货单的接口*/

    public static final String UrlActionLoadVehicleDetail = "VehicleCall.VSFAData.GetloadVehiclePlanDetail"; /*获取提货单详情的接口*/

    protected AutoCompleteTextView edtVehicleNumber; // 提货车辆
    protected AutoCompleteTextView edtPickWareHouse; // 提货仓位
    protected AutoCompleteTextView edtDelivery; // 装货人
    protected LoadVehicleAdapter mVehicleAdapter; // 待装车data
    protected SelectWareHouseAdapter mWareHouseAdapter; // 提货仓位data
    protected LoadDeliveryPersonAdapter mDeliveryPersonAdapter; // 送货人员data
    protected NLevelRecyclerTreeView mListView;
    protected LoadingBillDetailAdapter mLoadingBillDetailAdapter; // 待装车data
    /**
     * Key is productID + stockStatus + useTypeKey joined with no separator, e.g. "P1" + "01" + "A"
     * gives "P101A". It holds server lines and the virtual packs built in conventProductUnit, so a
     * product in one status and use type maps to one shared entity.
     */
    protected final Map<String,VehicleProductDetailEntity> mPidStatusUseTypeKeyAndEntityMap = new HashMap<String, VehicleProductDetailEntity>();
    protected final List<LoadVehicleEntity> mLoadVehicles = new ArrayList<LoadVehicleEntity>();
    protected final List<WareHouseEntity> mWareHouseEntities = new ArrayList<WareHouseEntity>();
    protected final List<LoadDeliveryEntity> mDeliveryPersons = new ArrayList<LoadDeliveryEntity>();
    protected LoadVehicleEntity mSelectVehicle;
    protected WareHouseEntity mSelectWareHouse;
    protected LoadDeliveryEntity mSelectDeliveryPerson;
    protected LinearLayout mLayoutShowApplyFor;  //分类控制三个item的显示
    protected VehicleLoadingBillEntity mVehicleLoadBill; // 提货单实体
    /**
     * Expanded rows read by startPrint, rebuilt from mListLoadVehicleBill by conventProductUnit.
     * That method only appends, so callers clear the list first.
     */
    protected final List<VehicleProductDetailEntity> mAllConventProduct = new ArrayList<VehicleProductDetailEntity>(); // 装货单明细实体
    /**
     * Raw detail lines from the server or from saved state; this is the list behind
     * mLoadingBillDetailAdapter.
     */
    protected final List<VehicleProductDetailEntity> mListLoadVehicleBill = new ArrayList<VehicleProductDetailEntity>(); // 装货单明细实体
    protected boolean is_with_out_load = false;
    protected boolean is_appply = false;
    public final static String EXTRA_IS_WITH_OUT_BILL_KEY = "是否无单操作key";
    public final static String EXTRA_INTENT_IS_ONLY_SHOW = "提货单是否只能查看";
    public final static String EXTRA_INTENT_OF_BILL_STATU_KEY = "提货单状态key"; // 当前打开界面，提货单的状态，用于区别显示 装车按钮 和 取消按钮
    /**
     * Carries the bill as JSON; getExtraVehicleBillEntity parses it on first use.
     */
    public final static String EXTRA_INTENT_ON_VHEICLE_LOADING_BILL_JSON = "接受外界传递的提货单json对象";


    /**
     * Walks every raw line and appends the rows to show to mAllConventProduct. Plain lines (own
     * SKU, no conversion) go in unchanged. A small-pack line goes in and gets a big-pack link. A
     * big-pack line is represented by its small pack, real or virtual. Relies on the map already
     * holding every raw line, so server counterparts are found before virtual ones are made.
     */
    public final void conventProductUnit()
    {
        //获取小转大的表
        Map<String, RS06_ProductConvertEntity> mProductConvertWithSmallPidMap = new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithSmallPid();

        // Same conversion table, keyed by big-pack product ID, for lines that are the big side of
        // a conversion.
        Map<String, RS06_ProductConvertEntity> mProductConvertWithBigPidMap = new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithBigPid();

        // 进行小转大分装的操作
        for(VehicleProductDetailEntity loadVehicleItemEntity : mListLoadVehicleBill)
        {
            // A hit means this line's product is the small pack of some conversion.
            RS06_ProductConvertEntity convertEntity = mProductConvertWithSmallPidMap.get(loadVehicleItemEntity.getProductID());
            if(convertEntity == null) {
                // ProductID equal to SKU with no small-pack relation is treated as a standalone
                // product.
                if( loadVehicleItemEntity.getProductID().equals(loadVehicleItemEntity.getSKU())){
                    mAllConventProduct.add(loadVehicleItemEntity);
                }
                else {
                    ///如果没有小转大的关系，再尝试使用大产品ID查出对应的小包装
                    convertEntity = mProductConvertWithBigPidMap.get(loadVehicleItemEntity.getProductID());
                    ///如果没有和大包装相关的小产品信息，则直接使用装车申请单上的结果
                    if(convertEntity == null){mAllConventProduct.add(loadVehicleItemEntity);}
                    else{
                        ///如果有相关联的信息，则尝试去构建虚拟的小包装产品
                        VehicleProductDetailEntity vSmallPack = mPidStatusUseTypeKeyAndEntityMap.get(convertEntity.getSamllPackProductID() + loadVehicleItemEntity.getStockSatus()+ loadVehicleItemEntity.getUseTypeKey());
                        // If the small pack already exists in the map, either as a server line or
                        // as an earlier virtual one, this big line is not added itself. It is
                        // reached through the small row's big-pack link. Example: server returns
                        // small S and big B, both status "01" use "A", with B's SKU not equal to
                        // B. S links to B, and B adds no row.
                        if(vSmallPack == null){
                            ProductEntity smallProductEntity = new ProductEntity.ProductEntityDao(this).getProductDetail(convertEntity.getSamllPackProductID());
                            // The small product is not known locally, so the big line is shown on
                            // its own.
                            if(smallProductEntity == null){
                                LogEx.w("装车申请单详细尝试获取对应虚假的小产品数据失败则直接只显示大包装产品对应的申请单（一般是因为小产品没有分配给此客户）",
                                        "小产品ID为：", convertEntity.getSamllPackProductID());
                                ///此处如果获取的小包装产品不存在，则显示大包装
                                mAllConventProduct.add(loadVehicleItemEntity);
                            }
                            else{
                                // Virtual small pack with zero counts and its SKU set to its own
                                // ID. It points back to this big line so printing can fall back to
                                // the big counts.
                                vSmallPack = new VehicleProductDetailEntity();
                                vSmallPack.setFactLoadCount("0");
                                vSmallPack.setCount("0");
                                vSmallPack.setProductID(convertEntity.getSamllPackProductID());
                                vSmallPack.setProductName(smallProductEntity.getProductName());
                                vSmallPack.setStockSatus(loadVehicleItemEntity.getStockSatus());
                                vSmallPack.setProductTypeKey(smallProductEntity.getProductTypeKey());
                                vSmallPack.setProductUnit(smallProductEntity.getProductUnit());
                                vSmallPack.setBatch(smallProductEntity.getBatch());
                                vSmallPack.setBarcode(smallProductEntity.getBarCode());
                                vSmallPack.setBigPackEntity(loadVehicleItemEntity);
                                vSmallPack.setUseTypeKey(loadVehicleItemEntity.getUseTypeKey());
                                vSmallPack.setSKU(vSmallPack.getProductID());
                                //把虚拟的小产品数据增加到列表和Map中，供后续和大产品使用
                                mPidStatusUseTypeKeyAndEntityMap.put(vSmallPack.getProductID()+vSmallPack.getStockSatus() + vSmallPack.getUseTypeKey(),vSmallPack);
                                mAllConventProduct.add(vSmallPack);
                            }
                        }
                    }

                }
                // Skips the common append and linking below, which apply only to small-pack lines.
                continue;
            }
            else{
                // A small-pack line is expected to be its own SKU; a mismatch is only logged, and
                // processing continues.
                if(!loadVehicleItemEntity.getProductID().equals(loadVehicleItemEntity.getSKU())){
                    LogEx.e(getClass().getSimpleName(),"大小包装关系异常! 自己不是SKU,但是却又是别人的小产品!", loadVehicleItemEntity, convertEntity);
                }
            }
            // The small line is always added, even if the big-pack lookup below fails.
            mAllConventProduct.add(loadVehicleItemEntity);
            //对于一个小的包装来说，只会有一个对应的大的产品，但是大的产品可能对应多个小的产品（包括自己）
            VehicleProductDetailEntity vBigPack = mPidStatusUseTypeKeyAndEntityMap.get(convertEntity.getBigPackProductID()+loadVehicleItemEntity.getStockSatus() +loadVehicleItemEntity.getUseTypeKey());
            if(vBigPack == null){
                ProductEntity bigProductEntity = new ProductEntity.ProductEntityDao(this).getProductDetail(convertEntity.getBigPackProductID());
                if(bigProductEntity == null){
                    LogEx.w("装车申请单详细尝试获取小产品对应的大包装数据时失败", "小产品ID为：",loadVehicleItemEntity.getProductID(), "大产品ID为：",convertEntity.getBigPackProductID());
                    // The big product is unknown locally, so the small row stays without a
                    // big-pack link.
                    continue;
                }
                // Virtual big pack with zero counts, SKU set to the small product's ID. It is not
                // added to mAllConventProduct; it is reachable only through links.
                vBigPack = new VehicleProductDetailEntity();
                vBigPack.setFactLoadCount("0");
                vBigPack.setCount("0");
                vBigPack.setProductID(convertEntity.getBigPackProductID());
                vBigPack.setProductName(bigProductEntity.getProductName());
                vBigPack.setStockSatus(loadVehicleItemEntity.getStockSatus());
                vBigPack.setProductTypeKey(bigProductEntity.getProductTypeKey());
                vBigPack.setProductUnit(bigProductEntity.getProductUnit());
                vBigPack.setBatch(bigProductEntity.getBatch());
                vBigPack.setBarcode(bigProductEntity.getBarCode());
                vBigPack.setUseTypeKey(loadVehicleItemEntity.getUseTypeKey());
                vBigPack.setSKU(loadVehicleItemEntity.getProductID());
                //把虚拟的大包装产品数据增加到Map中，供后续的小产品使用
                mPidStatusUseTypeKeyAndEntityMap.put(vBigPack.getProductID()+vBigPack.getStockSatus() + vBigPack.getUseTypeKey(),vBigPack);
            }
            // Several small rows can share one big-pack instance; startPrint depends on that
            // identity to count it once.
            loadVehicleItemEntity.setBigPackEntity(vBigPack);
        }
    }

    /**
     * Hook that subclasses can override to parse each detail object; any exception it throws is
     * caught in invokeLoadVehicleDetailAsync.
     */
    protected VehicleProductDetailEntity convertJson2VehicleProductDetailEntity(JSONObject detailObject) throws Exception {
        return JsonUtils.fromJSONObject(detailObject, VehicleProductDetailEntity.class);
    }

    /**
     * Lazy cache: the intent is parsed only while mVehicleLoadBill is null. A bill restored in
     * initData wins over the extra. Missing extras or empty JSON return null without caching.
     */
    public final VehicleLoadingBillEntity getExtraVehicleBillEntity()
    {
        if(mVehicleLoadBill == null){
            if (getIntent() == null || getIntent().getExtras() == null)
                return null;
            String vehicleBillJson =getIntent().getExtras().getString(EXTRA_INTENT_ON_VHEICLE_LOADING_BILL_JSON);
            if(TextUtils.isEmpty(vehicleBillJson))
                return null;
            mVehicleLoadBill = VehicleLoadingBillEntity.ojson2Vehicle(vehicleBillJson);
        }
        return mVehicleLoadBill;
    }

    /**
     * Restores the bill and raw lines from the JSON strings written in onSaveInstanceState. The
     * key map and mAllConventProduct are not rebuilt here. The adapters wrap the shared lists, so
     * later additions show after a refresh. Vehicles and delivery persons start empty, and only
     * warehouses are loaded from the local DAO.
     */
    private void initData(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mVehicleLoadBill = JsonUtils.fromJson(savedInstanceState.getString("mVehicleLoadBill"), VehicleLoadingBillEntity.class);
            ArrayList<VehicleProductDetailEntity> arrayList = JsonUtils.fromJson(savedInstanceState.getString("mListLoadVehicleBill"),
                    new TypeToken<ArrayList<VehicleProductDetailEntity>>() {
                    }.getType());
            // Deserialising may yield null, and only non-empty results are added.
            if (arrayList != null && arrayList.size() > 0)
                mListLoadVehicleBill.addAll(arrayList);
        }
        mWareHouseEntities.addAll(new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList());
        mVehicleAdapter = new LoadVehicleAdapter(this, mLoadVehicles);
        mWareHouseAdapter = new SelectWareHouseAdapter(this, mWareHouseEntities);
        mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this, mDeliveryPersons);
        mLoadingBillDetailAdapter= new LoadingBillDetailAdapter(this,mListLoadVehicleBill);
    }

    /**
     * 点击取消，调用的interface方法，
     */
    public void invokeApplyBillCancelAsync() {
        // A null result counts as no response. ResultCode of 100 or more is a server error shown
        // with its message. Anything else reports success, returns RESULT_OK and closes. The plan
        // ID is sent as null when no bill is available.
        new AsyncGetInterface<AsyncResponseChild>(this, UrlActionApplyBillCancel, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChild result) {
                if (result == null) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
                    return;
                }
                if (result.ResultCode >= 100) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), result.Message);
                    return;
                }
                ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                setResult(RESULT_OK);
                finish();
            }
        }, AsyncResponseChild.class).addRequestParams("LoadVehiclePlanID", getExtraVehicleBillEntity() == null ? null : getExtraVehicleBillEntity().getLoadVehiclePlanID())
                .execute();
    }

    /**
     * 获取装车单详细信息
     */

    public void invokeLoadVehicleDetailAsync() {
        // Without a bill there is no plan ID to query, so no request is made.
        if (getExtraVehicleBillEntity() == null) {
            ToastEx.makeTextAndShowShort(R.string.label_LostLoadVechileInfo);
            return;
        }
        new AsyncGetInterface<AsyncResponseChildDetail>(this, UrlActionLoadVehicleDetail, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChildDetail>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChildDetail result) {
                if (result == null) {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                    return;
                }
                if (result.ResultCode >= 100) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), result.Message);
                    return;
                }
                try {
                    // Any exception in this block, from a missing payload to bad JSON, ends in the
                    // JSON-error toast instead of leaving the screen half-filled.
                    if (TextUtils.isEmpty(result.Data.LoadVehiclePlanDetails)) {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                        return;
                    }
                    JSONArray json = new JSONArray(result.Data.LoadVehiclePlanDetails);
                    if (json.length() == 0) {
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetLoadBillDetail);
                        return;
                    }
                    // Each line is appended and keyed into the map before conversion, so
                    // conventProductUnit can find server counterparts. The list itself is not
                    // cleared here.
                    for (int i = 0; i < json.length(); i++) {
                        VehicleProductDetailEntity detailEntity = convertJson2VehicleProductDetailEntity(json.getJSONObject(i));
                        mListLoadVehicleBill.add(detailEntity);
                        mPidStatusUseTypeKeyAndEntityMap.put(detailEntity.getProductID()+detailEntity.getStockSatus()+detailEntity.getUseTypeKey(),detailEntity);
                    }
                    // Needed because conventProductUnit only appends; a second load would
                    // otherwise duplicate rows.
                    mAllConventProduct.clear();
                    conventProductUnit();//对加载回来的明细尝试增加大产品信息
                    // Redraws the detail tree from mListLoadVehicleBill; the expanded list is used
                    // only for printing.
                    mLoadingBillDetailAdapter.refresh();
                } catch (Exception e) {
                    LogEx.i("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseChildDetail.class)
                .addRequestParams("LoadVehiclePlanID", getExtraVehicleBillEntity().getLoadVehiclePlanID())
                .addRequestParams("IsNeedUseType", CM01_LesseeCM.is装车申请是否需要显示UseType() ? "1" : "0")
                .execute();
    }

    /**
     * An absent extra defaults to true, so the load button stays hidden unless the caller passes
     * false. btnRight must already be bound, which onCreate ensures.
     */
    public final void isOnlyShow()
    {
        boolean isOnlyShow = getIntent().getBooleanExtra(EXTRA_INTENT_IS_ONLY_SHOW, true);
        if (isOnlyShow) {
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Called from onCreate after views are bound and isOnlyShow has run, but before
     * showBtnByStatuKey, so the status rules can still hide buttons the subclass shows.
     */
    public abstract void differByBill();

    @Override
    public void onClick(View v) {
        // btnRight is registered with this listener but has no case here. Clicks on it reach this
        // switch and do nothing unless a subclass overrides onClick.
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.edtVehicleNumber:
                edtVehicleNumber.showDropDown();
                break;
            case R.id.edtPickWareHouse:
                edtPickWareHouse.showDropDown();
                break;
            case R.id.edtSendPerson:
                edtDelivery.showDropDown();
                break;
            case R.id.btnApplyCancel:
                // "No" only dismisses the dialog; "yes" sends the cancel request, which closes the
                // screen on success.
                MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_cancel, R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invokeApplyBillCancelAsync();
                    }
                });
                break;
            case R.id.btnPrint:
                startPrint();
                break;
                
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must come before the views are bound, because the adapters it builds are
        // attached to them below.
        super.onCreate(savedInstanceState);
        initData(savedInstanceState);
        setContentView(R.layout.vehicle_loading_detail);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_apply_for_of_lading_detail);
        findViewById(R.id.btnLeft).setOnClickListener(this);

        btnRight = findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_VehicleLoading);
        btnRight.setOnClickListener(this);

        btnApplyCancel = (Button) findViewById(R.id.btnApplyCancel);
        btnApplyCancel.setOnClickListener(this);

        btnPrint = (Button) findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(this);

        edtVehicleNumber = (AutoCompleteTextView) findViewById(R.id.edtVehicleNumber);
        // Not focusable, so tapping sends a click that opens the dropdown instead of raising a
        // keyboard; onItemClick re-enables focus after a pick.
        edtVehicleNumber.setFocusable(false);
        edtVehicleNumber.setFocusableInTouchMode(false);
        edtVehicleNumber.setOnClickListener(this);
        edtVehicleNumber.setThreshold(1);
        edtVehicleNumber.setAdapter(mVehicleAdapter);
        edtVehicleNumber.setOnItemClickListener(this);
        
        edtPickWareHouse = (AutoCompleteTextView) findViewById(R.id.edtPickWareHouse);
        edtPickWareHouse.setThreshold(1);
        edtPickWareHouse.setFocusable(false);
        edtPickWareHouse.setFocusableInTouchMode(false);
        edtPickWareHouse.setOnClickListener(this);
        edtPickWareHouse.setAdapter(mWareHouseAdapter);
        edtPickWareHouse.setOnItemClickListener(this);

        edtDelivery = (AutoCompleteTextView) findViewById(R.id.edtSendPerson);
        edtDelivery.setThreshold(1);
        edtDelivery.setFocusable(false);
        edtDelivery.setFocusableInTouchMode(false);
        edtDelivery.setOnClickListener(this);
        edtDelivery.setAdapter(mDeliveryPersonAdapter);
        edtDelivery.setOnItemClickListener(this);

        // The tree shows the raw lines through mLoadingBillDetailAdapter.
        mListView = findViewById(R.id.listView);
        mListView.setAdapter(mLoadingBillDetailAdapter);

        mLayoutShowApplyFor = findViewById(R.id.layoutShowApplyFor);
        mLayoutShowApplyFor.setVisibility(View.VISIBLE);
        // Only the bill's text is shown; mSelectVehicle, mSelectWareHouse and
        // mSelectDeliveryPerson stay null until the user picks an item.
        if(getExtraVehicleBillEntity() != null) {
            edtVehicleNumber.setText(getExtraVehicleBillEntity().getVehicleNumber());
            edtPickWareHouse.setText(getExtraVehicleBillEntity().getWarehouseName());
            edtDelivery.setText(getExtraVehicleBillEntity().getPersonName());
        }
        // Order matters: each later step can override the button visibility set by an earlier one.
        isOnlyShow();
        differByBill();
        showBtnByStatuKey();/// 根据状体判断显示的按钮还有界面
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Matches the exact adapter class name, so any adapter other than the delivery and vehicle
        // ones, including subclasses of them, falls to the warehouse branch.
        if (parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {
            mSelectDeliveryPerson = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
            // Restores focus that onCreate disabled, now that a value has been chosen.
            edtDelivery.setFocusable(true);
        } else if (parent.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName())) {
            mSelectVehicle = (LoadVehicleEntity) parent.getAdapter().getItem(position);
            edtVehicleNumber.setText(mSelectVehicle.getVehicleNumber());
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);
        } else {
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the bill and the raw lines are saved as JSON. The key map, expanded list and
        // selections are rebuilt or lost on restore.
        outState.putString("mVehicleLoadBill", JsonUtils.toJson(mVehicleLoadBill));
        outState.putString("mListLoadVehicleBill", JsonUtils.toJson(mListLoadVehicleBill));

    }
    /**
     * 请求成功后接口返回状态数据实体
     */
    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill> {
    }

    /**
     * Empty payload; the cancel flow reads only ResultCode and Message from the wrapper.
     */
    private static class ResponseCancelBill {
    }

    /**
     * 请求单据明细返回数据实体
     */
    private static class AsyncResponseChildDetail extends AsyncBaseEntity<ResponseLoadBillDetail> {
    }
    private static class ResponseLoadBillDetail {
        /**
         * The details arrive as a JSON array in a string and are parsed with JSONArray in the
         * detail callback.
         */
        public String LoadVehiclePlanDetails;
    }

    /**
     * Copies every non-empty key of each object into ContentValues as a non-null string and builds
     * one delivery entity from it. Entries are appended to mDeliveryPersons without clearing it,
     * and the adapter is not refreshed here.
     */
    protected void parseDeliveryJson(JSONArray jsonArray) throws JSONException {
        // 解析send person
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            LoadDeliveryEntity entity = new LoadDeliveryEntity();
            ContentValues cv = new ContentValues();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = TextUtils.valueOfNoNull(keys.next());
                if (TextUtils.isEmpty(key))
                    continue;
                cv.put(key, TextUtils.valueOfNoNull(json.get(key)));
            }
            entity.setValues(cv, true);
            mDeliveryPersons.add(entity);
        }
    }

    /**
     * Runs last in onCreate. "01" leaves the visibility as set, "02" hides load and cancel, "03"
     * hides load and the classification layout, and other values change nothing.
     */
    public void showBtnByStatuKey(){
        // A missing extra is read as "" and leaves the buttons as they are.
        String statuKey = TextUtils.valueOfNoNull(getIntent().getStringExtra(AbsBaseLoadingDetailActivity.EXTRA_INTENT_OF_BILL_STATU_KEY));
        switch (statuKey){
            case "01"://待提货，两个按钮都显示
               break;
            case "02"://司机确认已装货,隐藏装车按钮和取消按钮
                btnRight.setVisibility(View.GONE);
                btnApplyCancel.setVisibility(View.GONE);
                break;
            case "03"://已签收，己提货,隐藏装车按钮和分类下面所有布局
                btnRight.setVisibility(View.GONE);
                mLayoutShowApplyFor.setVisibility(View.GONE);
                break;
            default:break;
        }
    }

    // 打印功能能用到的数据
    public final void startPrint() {
        // Builds one print row per entry of mAllConventProduct, merging big-pack counts into the
        // row of the small pack they are linked to.
        ApplyForBillDetailPrintTemplate template = new ApplyForBillDetailPrintTemplate(this);
        template.setInvoiceNumber((getExtraVehicleBillEntity() == null)?"":getExtraVehicleBillEntity().getLoadVehiclePlanNumber());
        template.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        template.setOptDateTime(VSfaInnerClock.getCurrentDate());

        // Totals are only computed and printed in the IS_DEV_FOR_JMLJXS build.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal actualTotalAmount = BigDecimal.ZERO;

        List<ApplyForBillDetailPrintTemplate.Product> products = new ArrayList<ApplyForBillDetailPrintTemplate.Product>(mAllConventProduct.size()/*按明细条数预先分配容量*/);//当前正在售卖的产品列表

        int totalCount=0;
        int totalActualCount=0;
        int smallTemp;
        // A big pack shared by several small rows is printed and counted only once.
        Set<VehicleProductDetailEntity> usedBigPacks = Collections.newSetFromMap(new IdentityHashMap<VehicleProductDetailEntity, Boolean>());
        for (VehicleProductDetailEntity item : mAllConventProduct) {
            ApplyForBillDetailPrintTemplate.Product product = new ApplyForBillDetailPrintTemplate.Product();
            // A status missing from the map leaves Status null.
            product.Status = VSfaConfig.getStockSatusMap().get(item.getStockSatus());
            product.Name = item.getProductName();
            if (CM01_LesseeCM.is装车申请是否需要显示UseType()){
                // Prefixes the use type's long name, e.g. "[X]Name", when the lessee setting asks
                // for use types.
                product.Name = String.format("[%s]%s", C042.getUseTypeLongName(item.getUseTypeKey()), product.Name);
            }
            product.ActualCount = NumberUtils.getInt(item.getActualCount());
            product.Count = NumberUtils.getInt(item.getCount());
            product.Unit = item.getProductUnit();
            // 判断此产品是否包含有大包装和小包装
            VehicleProductDetailEntity bigPack = item.getBigPackEntity();
            // The identity set lets only the first row linked to a big pack carry it. Example: S1
            // and S2 both link B, so only S1 prints B's counts and adds B to the totals.
            if (bigPack != null && !usedBigPacks.add(bigPack)) {
                bigPack = null;
            }
            // With small counts present, big counts become extra columns, but only if one of them
            // is non-zero. With both small counts at zero, the row shows the big pack's counts and
            // unit instead, e.g. small 0/0 and big count 3 prints 3 in the big unit.
            if(bigPack != null){
                ///优先使用小包装（常规的流程）
                if(Utils.obj2int(product.Count,0) >0 || Utils.obj2int(product.ActualCount,0) > 0){
                    ///有填写小包装则在使用开仓的大包装的结果
                    if(Utils.obj2int(bigPack.getActualCount(),0) != 0 || Utils.obj2int(bigPack.getCount(),0) != 0) {
                        product.BigActualCount = NumberUtils.getInt(bigPack.getActualCount());
                        product.BigUnit = bigPack.getProductUnit();
                        product.BigCount = NumberUtils.getInt(bigPack.getCount());
                    }
                }else {//如果没有填写小包装，则使用大包装的结果
                    product.ActualCount = NumberUtils.getInt(bigPack.getActualCount());
                    product.Unit = bigPack.getProductUnit();
                    product.Count = NumberUtils.getInt(bigPack.getCount());
                }
            }
            // 产品汇总信息需求 每单相加 每单实提额
            if (BuildConfig.IS_DEV_FOR_JMLJXS) {
                // Counts are summed as raw numbers across units. Amount is standard price times
                // count, only for use types with a valid price. Example: small actual 2 at price 5
                // gives 10.
                smallTemp = Utils.obj2int(item.getActualCount(),0);
                totalActualCount += smallTemp;
                totalCount += Utils.obj2int(item.getCount(),0);
                if( C042.isHadValidPrice(item.getUseTypeKey())) {
                    actualTotalAmount = actualTotalAmount.add(ProductEntity.ProductEntityDao.getStandardPrice(item.getProductID()).multiply(new BigDecimal(smallTemp)));
                    totalAmount = totalAmount.add(ProductEntity.ProductEntityDao.getStandardPrice(item.getProductID()).multiply(new BigDecimal(Utils.obj2int(item.getCount(), 0))));
                }
                // The linked big pack's counts and amounts are added on top, so small actual 2 and
                // big actual 1 give totalActualCount 3.
                if(bigPack != null){
                    smallTemp = Utils.obj2int(item.getBigPackEntity().getActualCount(),0);
                    totalActualCount += smallTemp;
                    totalCount += Utils.obj2int(item.getBigPackEntity().getCount(),0);
                    if( C042.isHadValidPrice(item.getBigPackEntity().getUseTypeKey())) {
                        actualTotalAmount = actualTotalAmount.add(ProductEntity.ProductEntityDao.getStandardPrice(item.getBigPackEntity().getProductID()).multiply(new BigDecimal(smallTemp)));
                        totalAmount = totalAmount.add(ProductEntity.ProductEntityDao.getStandardPrice(item.getBigPackEntity().getProductID()).multiply(new BigDecimal(Utils.obj2int(item.getBigPackEntity().getCount(), 0))));
                    }
                }
            }
            ///大小包装都没有则不打印此产品
            if(Utils.obj2int(product.Count,0) <=0 && Utils.obj2int(product.ActualCount,0) <= 0){
                // Rows with no positive count after the big-pack fallback are not printed; their
                // totals were already added above.
                continue;
            }
            products.add(product);
        }

        if (BuildConfig.IS_DEV_FOR_JMLJXS) {
            // When nothing has actually been loaded, the planned count and amount are printed
            // instead.
            if (totalActualCount == 0) {
                template.setProductTotalCount(totalCount);
                template.setProductTotalAmount(totalAmount);
            } else {
                template.setProductTotalCount(totalActualCount);
                template.setProductTotalAmount(actualTotalAmount);
            }

        }
        template.setProductList(products);

        // Hands the filled template to the printer helper; the header uses the bill number, or ""
        // when there is no bill.
        PrintHelper.Print(this, template);
    };
}
