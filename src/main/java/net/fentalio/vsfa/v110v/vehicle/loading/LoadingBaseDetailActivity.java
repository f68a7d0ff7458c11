/*
 * Shows the detail of a loading bill that arrives as JSON in the intent, and leaves differByBill
 * for subclasses to supply. onCreate restores any saved bill and rows, builds the adapters, wires
 * the three drop-down fields and the buttons, fills the fields from the bill, and then applies the
 * only-show, subclass and status-key visibility rules in that order. invokeLoadVehicleDetailAsync
 * fetches the detail rows into mListLoadVehicleBill and a lookup map. conventProductUnit then
 * pairs small-pack and big-pack rows into mAllConventProduct, which startPrint turns into a
 * printable list with optional totals. Cancelling goes through a confirm dialog and a separate
 * request that finishes with RESULT_OK on success.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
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
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadingBillDetailAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提货单相同的控件
 */

public abstract class LoadingBaseDetailActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * 提货单单据状态
     */
    public static final String EXTRA_INTENT_OF_BILL_STATU_KEY = "提货单状态key";

    /**
     * 是否是只能查看
     */
    public static final String EXTRA_INTENT_IS_ONLY_SHOW = "提货单是否只能查看";

    /**
     * 传递单据用的key
     */
    public static final String EXTRA_INTENT_ON_VHEICLE_LOADING_BILL_JSON = "接受外界传递的提货单json对象";

    /**
     * Keyed by productID + stock status + use type key, joined as plain strings (for example "P1"
     * + "01" + "A" gives "P101A"). invokeLoadVehicleDetailAsync adds one entry per fetched row,
     * and conventProductUnit looks rows up here and registers the placeholder rows it creates.
     */
    protected final Map<String, VehicleProductDetailEntity> mPidStatusUseTypeKeyAndEntityMap = new HashMap<>();

    protected NLevelRecyclerTreeView mListView;

    protected LinearLayout mLayoutShowApplyFor;
    protected AutoCompleteTextView edtDelivery;
    protected AutoCompleteTextView edtVehicleNumber;
    protected AutoCompleteTextView edtPickWareHouse;
    protected Button btnApplyCancel;
    protected Button btnRight;

    protected Button btnPrint;

    protected LoadVehicleAdapter mVehicleAdapter;
    protected SelectWareHouseAdapter mWareHouseAdapter;
    protected LoadDeliveryPersonAdapter mDeliveryPersonAdapter;
    protected LoadingBillDetailAdapter mLoadingBillDetailAdapter;
    protected final List<LoadVehicleEntity> mLoadVehicles = new ArrayList<LoadVehicleEntity>();
    protected final List<WareHouseEntity> mWareHouseEntities = new ArrayList<WareHouseEntity>();
    protected final List<LoadDeliveryEntity> mDeliveryPersons = new ArrayList<LoadDeliveryEntity>();
    /**
     * Flattened rows produced by conventProductUnit, which only appends, so callers clear the list
     * before converting; startPrint reads from this list.
     */
    protected final List<VehicleProductDetailEntity> mAllConventProduct = new ArrayList<VehicleProductDetailEntity>();
    /**
     * Raw detail rows, either fetched from the server or restored in initData;
     * mLoadingBillDetailAdapter is built over this list.
     */
    protected final List<VehicleProductDetailEntity> mListLoadVehicleBill = new ArrayList<VehicleProductDetailEntity>();

    /**
     * Filled lazily by getExtraVehicleBillEntity or restored from saved state; every later reader
     * goes through the getter.
     */
    protected VehicleLoadingBillEntity mVehicleLoadBill;

    /**
     * Together with the two fields below, stays null until the user picks an item in onItemClick;
     * filling the text from the bill in onCreate does not set these.
     */
    protected LoadVehicleEntity mSelectVehicle;
    protected WareHouseEntity mSelectWareHouse;
    protected LoadDeliveryEntity mSelectDeliveryPerson;
    protected boolean is_appply = false;

    /**
     * Uses two conversion maps from the RS06 DAO: smallPkids is keyed by the ID of the small-pack
     * product, and bigpkids by the ID of the big-pack product. Each row in mListLoadVehicleBill is
     * either passed through as it is, replaced by a small-pack placeholder linked to it, or added
     * and linked to its big-pack counterpart.
     */
    public final void conventProductUnit() {

        RS06_ProductConvertEntity.DAO dao = new RS06_ProductConvertEntity.DAO(this);
        Map<String, RS06_ProductConvertEntity> smallPkids = dao.getAllProductConvertsWithSmallPid();
        Map<String, RS06_ProductConvertEntity> bigpkids = dao.getAllProductConvertsWithBigPid();
        // smallPkidConvert being null means this product is not the small pack of any conversion,
        // so the row is either a standalone SKU, a big pack, or a product with no conversion at
        // all.
        for (VehicleProductDetailEntity vpd : mListLoadVehicleBill) {
            RS06_ProductConvertEntity smallPkidConvert = smallPkids.get(vpd.getProductID());
            if (smallPkidConvert == null) {
                // A row whose product is its own SKU is shown unchanged.
                if (vpd.getProductID().equals(vpd.getSKU())) {
                    mAllConventProduct.add(vpd);
                } else {
                    RS06_ProductConvertEntity bigPkidConvert = bigpkids.get(vpd.getProductID());
                    if (bigPkidConvert != null) {
                        // The key uses the small product ID with this row's status and use type,
                        // so a small-pack row the server already sent for that combination is
                        // found here. That row picks up this big pack through its own pass in the
                        // else branch below.
                        VehicleProductDetailEntity bigPackDetail = mPidStatusUseTypeKeyAndEntityMap.get(bigPkidConvert.getSamllPackProductID() + vpd.getStockSatus() + vpd.getUseTypeKey());
                        // The bill has no small-pack row for this combination, so a zero-count
                        // small-pack placeholder is built to carry the big pack.
                        if (bigPackDetail == null) {
                            ProductEntity productEntity = new ProductEntity.ProductEntityDao(this).getProductDetail(bigPkidConvert.getSamllPackProductID());
                            // The small product is not in the local product table, so only the
                            // big-pack row is shown; continue skips the placeholder work.
                            if (productEntity == null) {
                                LogEx.w("装车申请单详细尝试获取对应虚假的小产品数据失败则直接只显示大包装产品对应的申请单（一般是因为小产品没有分配给此客户）", "小产品ID为：", bigPkidConvert.getSamllPackProductID());
                                mAllConventProduct.add(vpd);
                                continue;
                            }
                            bigPackDetail = new VehicleProductDetailEntity();
                            // Only FactLoadCount and Count are set to "0". ActualCount stays
                            // unset, and startPrint reads it with a default of 0.
                            bigPackDetail.setFactLoadCount("0");
                            bigPackDetail.setCount("0");
                            bigPackDetail.setProductID(bigPkidConvert.getSamllPackProductID());
                            bigPackDetail.setProductName(productEntity.getProductName());
                            bigPackDetail.setStockSatus(vpd.getStockSatus());
                            bigPackDetail.setProductTypeKey(productEntity.getProductTypeKey());
                            bigPackDetail.setProductUnit(productEntity.getProductUnit());
                            bigPackDetail.setBatch(productEntity.getBatch());
                            bigPackDetail.setBarcode(productEntity.getBarCode());
                            // The big-pack row is reached only through this link, since vpd itself
                            // is not added to mAllConventProduct on this path.
                            bigPackDetail.setBigPackEntity(vpd);
                            bigPackDetail.setUseTypeKey(vpd.getUseTypeKey());
                            // SKU equals the placeholder's own ID, matching the standalone-SKU
                            // shape checked above.
                            bigPackDetail.setSKU(bigPackDetail.getProductID());
                            // Once registered, a second big-pack row that resolves to the same key
                            // finds this placeholder at the lookup above and adds nothing further.
                            mPidStatusUseTypeKeyAndEntityMap.put(bigPackDetail.getProductID() + bigPackDetail.getStockSatus() + bigPackDetail.getUseTypeKey(), bigPackDetail);
                            mAllConventProduct.add(bigPackDetail);
                        }
                    } else {
                        // The product is in neither conversion map, so the row is added as it is.
                        mAllConventProduct.add(vpd);
                    }
                }
            } else {
                // A small-pack row whose ID differs from its SKU is only logged; it is still
                // processed as a small pack.
                if (!vpd.getProductID().equals(vpd.getSKU())) {
                    LogEx.w(this.getClass().getSimpleName(), "大小包装关系异常! 自己不是SKU,但是却又是别人的小产品!", vpd, smallPkidConvert);
                }
                // Small-pack rows are added before the lookup, so they stay in the list even when
                // the continue below skips linking.
                mAllConventProduct.add(vpd);
                // Finds the fetched big-pack row with the same status and use type, or a
                // placeholder an earlier row registered.
                VehicleProductDetailEntity bigPackDetail = mPidStatusUseTypeKeyAndEntityMap.get(smallPkidConvert.getBigPackProductID() + vpd.getStockSatus() + vpd.getUseTypeKey());
                if (bigPackDetail == null) {
                    // No big-pack row exists, so a zero-count placeholder is built from the local
                    // product table. It goes into the map but not into mAllConventProduct.
                    ProductEntity productEntity = new ProductEntity.ProductEntityDao(this).getProductDetail(smallPkidConvert.getBigPackProductID());
                    if (productEntity != null) {
                        bigPackDetail = new VehicleProductDetailEntity();
                        bigPackDetail.setFactLoadCount("0");
                        bigPackDetail.setCount("0");
                        bigPackDetail.setProductID(smallPkidConvert.getBigPackProductID());
                        bigPackDetail.setProductName(productEntity.getProductName());
                        bigPackDetail.setStockSatus(vpd.getStockSatus());
                        bigPackDetail.setProductTypeKey(productEntity.getProductTypeKey());
                        bigPackDetail.setProductUnit(productEntity.getProductUnit());
                        bigPackDetail.setBatch(productEntity.getBatch());
                        bigPackDetail.setBarcode(productEntity.getBarCode());
                        bigPackDetail.setUseTypeKey(vpd.getUseTypeKey());
                        // The placeholder's SKU points at the small product, unlike the small-pack
                        // placeholder, whose SKU is its own ID.
                        bigPackDetail.setSKU(vpd.getProductID());
                        mPidStatusUseTypeKeyAndEntityMap.put(bigPackDetail.getProductID() + bigPackDetail.getStockSatus() + bigPackDetail.getUseTypeKey(), bigPackDetail);
                    } else {
                        LogEx.w("装车申请单详细尝试获取小产品对应的大包装数据时失败", "小产品ID为：", vpd.getProductID(), "大产品ID为：", smallPkidConvert.getBigPackProductID());
                        // The big product is missing locally, so this row keeps no big-pack link.
                        continue;
                    }
                }

                // startPrint reads the big-pack counts and unit through this link.
                vpd.setBigPackEntity(bigPackDetail);
            }
        }
    }

    /**
     * Subclasses can override how a detail row is parsed; by default JsonUtils maps the JSON
     * fields onto the entity.
     */
    protected VehicleProductDetailEntity convertJson2VehicleProductDetailEntity(JSONObject jsonObject) throws Exception {
        return JsonUtils.fromJSONObject(jsonObject, VehicleProductDetailEntity.class);
    }

    /***
     * 不同单据的逻辑
     */
    public abstract void differByBill();

    /**
     * 获取intent中传递的提货单对象
     */
    public final VehicleLoadingBillEntity getExtraVehicleBillEntity() {
        // The bill is parsed once and cached. When the intent, extras or JSON is missing, the
        // method returns null without caching, so later calls try again.
        if (mVehicleLoadBill == null) {
            if (getIntent() == null || getIntent().getExtras() == null) {
                return null;
            }
            String vehicleJson = getIntent().getExtras().getString(EXTRA_INTENT_ON_VHEICLE_LOADING_BILL_JSON);
            if (TextUtils.isEmpty(vehicleJson)) {
                return null;
            }
            mVehicleLoadBill = VehicleLoadingBillEntity.ojson2Vehicle(vehicleJson);
        }
        return mVehicleLoadBill;
    }

    /**
     * Runs before setContentView. It restores the bill and rows written by onSaveInstanceState, so
     * the adapters built below wrap lists that may already hold restored rows.
     */
    private void initData(Bundle savedInstanceState) { //在onCreate中，用于获取需要展示的数据
        if (savedInstanceState != null) {
            mVehicleLoadBill = JsonUtils.fromJson(savedInstanceState.getString("mVehicleLoadBill"), VehicleLoadingBillEntity.class);
            List<VehicleProductDetailEntity> temp = JsonUtils.fromJson(savedInstanceState.getString("mListLoadVehicleBill"), new TypeToken<ArrayList<VehicleProductDetailEntity>>() {
            }.getType());
            // temp is null when the saved key is absent or its JSON does not parse.
            if (temp != null && temp.size() > 0) {
                mListLoadVehicleBill.addAll(temp);
            }
        }
        // Loads the warehouse list from the local database on every creation, excluding vehicle
        // warehouses.
        mWareHouseEntities.addAll(new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList()); // 不含车仓的仓库列表
        // The adapters are built over the shared lists, which is why onCreate must call initData
        // before setAdapter.
        mVehicleAdapter = new LoadVehicleAdapter(this, mLoadVehicles);
        mWareHouseAdapter = new SelectWareHouseAdapter(this, mWareHouseEntities);
        mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this, mDeliveryPersons);
        mLoadingBillDetailAdapter = new LoadingBillDetailAdapter(this, mListLoadVehicleBill);

    }

    /**
     * 申请单作废
     */
    public void invokeApplyBillCancelAsync() {
        // Posts LoadVehiclePlanID, or null when no bill is available. A null response means a
        // network failure, an error flag shows the server's message, and success finishes the
        // activity with RESULT_OK.
        new AsyncGetInterface<AsyncResponseChild>(this
                , "VehicleCall.LoadVehiclePlan.Cancel"
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChild asyncResponseChild) {
                if (asyncResponseChild == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                if (asyncResponseChild.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), asyncResponseChild.Message);
                    return;
                }

                ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                // RESULT_OK tells the caller the bill was cancelled.
                setResult(RESULT_OK);
                finish();
            }

        }, AsyncResponseChild.class)
                .addRequestParams("LoadVehiclePlanID", getExtraVehicleBillEntity() != null ? getExtraVehicleBillEntity().getLoadVehiclePlanID() : null)
                .execute();
    }

    /**
     * The payload class is empty because only the error flag and Message of the response are read.
     */
    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill> {
    }

    private static class ResponseCancelBill {
    }

    /**
     * Sends the plan ID and IsNeedUseType ("1" or "0", taken from the CM01_LesseeCM setting). The
     * returned rows are appended to mListLoadVehicleBill and the map, converted, and shown.
     */
    public void invokeLoadVehicleDetailAsync() {

        // This guard is required because the request parameters below dereference the bill
        // directly.
        if (getExtraVehicleBillEntity() == null) {
            ToastEx.makeTextAndShowShort(R.string.label_LostLoadVechileInfo);
            return;
        }

        new AsyncGetInterface<AsyncResponseChildDetail>(this
                , "VehicleCall.VSFAData.GetloadVehiclePlanDetail"
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChildDetail>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChildDetail asyncResponseChild) {

                if (asyncResponseChild == null) {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                    return;
                }
                if (asyncResponseChild.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), asyncResponseChild.Message);
                    return;
                }
                try {
                    // An empty details string counts as no data; nothing is added and the adapter
                    // is not refreshed.
                    if (TextUtils.isEmpty(asyncResponseChild.Data.LoadVehiclePlanDetails)) {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                        return;
                    }
                    // Malformed JSON or a row that fails to parse lands in the catch. Rows added
                    // before the failure stay in the list, and conversion is skipped.
                    JSONArray loadVehicleBill = new JSONArray(asyncResponseChild.Data.LoadVehiclePlanDetails);
                    if (loadVehicleBill.length() != 0) {
                        for (int i = 0; i < loadVehicleBill.length(); i++) {
                            VehicleProductDetailEntity vehicleProductDetailEntity = convertJson2VehicleProductDetailEntity(loadVehicleBill.getJSONObject(i));
                            mListLoadVehicleBill.add(vehicleProductDetailEntity);
                            // Uses the same key format that conventProductUnit uses for its
                            // lookups.
                            mPidStatusUseTypeKeyAndEntityMap.put(vehicleProductDetailEntity.getProductID() + vehicleProductDetailEntity.getStockSatus() + vehicleProductDetailEntity.getUseTypeKey(), vehicleProductDetailEntity);
                        }
                        // Cleared first because conventProductUnit only appends.
                        mAllConventProduct.clear();
                        conventProductUnit();
                        // The adapter shows mListLoadVehicleBill, which now holds the big-pack
                        // links set during conversion.
                        mLoadingBillDetailAdapter.refresh();
                    } else {
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetLoadBillDetail);
                    }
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

    private static class AsyncResponseChildDetail extends AsyncBaseEntity<ResponseLoadBillDetail> {
    }

    private static class ResponseLoadBillDetail {

        /**
         * The raw JSON array text, parsed by hand in the callback above.
         */
        public String LoadVehiclePlanDetails;
    }

    /**
     * 是否只能查看
     */
    public final void isOnlyShow() {

        // Defaults to true, so the action button is hidden unless the caller explicitly passes
        // false.
        boolean isOnlyShow = getIntent().getBooleanExtra(EXTRA_INTENT_IS_ONLY_SHOW, true);
        if (isOnlyShow) {
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // R.id.btnRight has no case here, so any handling of that button has to come from an
        // override of onClick.
        switch (view.getId()) {
            case R.id.edtVehicleNumber:
                // The three fields are not focusable, so a click opens the suggestion list instead
                // of the keyboard.
                edtVehicleNumber.showDropDown();
                break;
            case R.id.edtPickWareHouse:
                edtPickWareHouse.showDropDown();
                break;
            case R.id.edtSendPerson:
                edtDelivery.showDropDown();
                break;
            case R.id.btnLeft:
                onBackPressed();
                break;

            case R.id.btnPrint:
                startPrint();
                break;
            case R.id.btnApplyCancel:
                // Only the "yes" button sends the cancel request; "no" just dismisses the dialog.
                MessageUtils.showQuestionMessageBox(
                        LoadingBaseDetailActivity.this,
                        R.string.info_ensure_cancel,
                        R.string.answer_no, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        },
                        R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int whichButton) {
                                invokeApplyBillCancelAsync();
                            }
                        });
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the views are bound, because the setAdapter calls below need the
        // adapters created in initData.
        initData(savedInstanceState);
        setContentView(R.layout.vehicle_loading_detail);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_apply_for_of_lading_detail);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_VehicleLoading);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        btnApplyCancel = (Button) findViewById(R.id.btnApplyCancel);
        btnApplyCancel.setOnClickListener(new OnNoRepeatClickListener(this));
        btnPrint = (Button) findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(new OnNoRepeatClickListener(this));
        Print2ImageHelper.autoSetPrintButtonText(btnPrint);
        edtVehicleNumber = (AutoCompleteTextView) findViewById(R.id.edtVehicleNumber); //车辆
        // The field becomes focusable again only after an item is picked in onItemClick.
        edtVehicleNumber.setFocusable(false);
        edtVehicleNumber.setFocusableInTouchMode(false);
        edtVehicleNumber.setOnClickListener(new OnNoRepeatClickListener(this));
        edtVehicleNumber.setThreshold(1);//设置输入一个字符 提示，默认为2
        edtVehicleNumber.setAdapter(mVehicleAdapter);
        edtVehicleNumber.setOnItemClickListener(this);
        edtPickWareHouse = (AutoCompleteTextView) findViewById(R.id.edtPickWareHouse);  //提货仓库
        edtPickWareHouse.setThreshold(1);//设置输入一个字符 提示，默认为2
        edtPickWareHouse.setFocusable(false);
        edtPickWareHouse.setFocusableInTouchMode(false);
        edtPickWareHouse.setOnClickListener(new OnNoRepeatClickListener(this));
        edtPickWareHouse.setAdapter(mWareHouseAdapter);
        edtPickWareHouse.setOnItemClickListener(this);
        edtDelivery = (AutoCompleteTextView) findViewById(R.id.edtSendPerson);  //经手人
        edtDelivery.setThreshold(1);//设置输入一个字符 提示，默认为2
        edtDelivery.setFocusable(false);
        edtDelivery.setFocusableInTouchMode(false);
        edtDelivery.setOnClickListener(new OnNoRepeatClickListener(this));
        edtDelivery.setAdapter(mDeliveryPersonAdapter);
        edtDelivery.setOnItemClickListener(this);
        mListView = (NLevelRecyclerTreeView) findViewById(R.id.listView);
        mListView.setAdapter(mLoadingBillDetailAdapter);
        mLayoutShowApplyFor = (LinearLayout) findViewById(R.id.layoutShowApplyFor);
        // Shown by default; showBtnByStatuKey hides it again for status "03".
        mLayoutShowApplyFor.setVisibility(View.VISIBLE);

        // Fills only the displayed text; the mSelect* fields stay null until the user picks an
        // item.
        if (getExtraVehicleBillEntity() != null) {
            edtVehicleNumber.setText(getExtraVehicleBillEntity().getVehicleNumber());
            edtPickWareHouse.setText(getExtraVehicleBillEntity().getWarehouseName());
            edtDelivery.setText(getExtraVehicleBillEntity().getPersonName());
        }
        // The order matters: showBtnByStatuKey runs last, so statuses "02" and "03" hide btnRight
        // even if isOnlyShow made it visible.
        isOnlyShow();
        differByBill();
        showBtnByStatuKey();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Dispatches on the exact adapter class name. Any adapter that is neither of the first
        // two, including a subclass of them, falls into the warehouse branch and is cast to
        // WareHouseEntity.
        if (adapterView.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {  //经手人
            mSelectDeliveryPerson = (LoadDeliveryEntity) adapterView.getAdapter().getItem(position);
            edtDelivery.setText((mSelectDeliveryPerson.getPersonName()));
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
            // After a pick the field accepts focus, unlike the non-focusable state set in
            // onCreate.
            edtDelivery.setFocusable(true);
        } else if (adapterView.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName())) {  //车辆
            mSelectVehicle = (LoadVehicleEntity) adapterView.getAdapter().getItem(position);
            edtVehicleNumber.setText((mSelectVehicle.getVehicleNumber()));
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);
        } else {
            mSelectWareHouse = (WareHouseEntity) adapterView.getAdapter().getItem(position);
            edtPickWareHouse.setText((mSelectWareHouse.getWarehouseName()));
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written as JSON strings and read back in initData when the activity is
        // recreated.
        outState.putString("mVehicleLoadBill", JsonUtils.toJson(mVehicleLoadBill));
        outState.putString("mListLoadVehicleBill", JsonUtils.toJson(mListLoadVehicleBill));
    }

    /**
     * Copies each object's keys into ContentValues as text values, skipping empty keys, and
     * appends the result to mDeliveryPersons without clearing it first.
     */
    protected void parseDeliveryJson(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i); //经手人的json数
            LoadDeliveryEntity deliveryEntity = new LoadDeliveryEntity();  //经手人实体
            ContentValues contentValues = new ContentValues();
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = TextUtils.valueOfNoNull(it.next());
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                contentValues.put(key, TextUtils.valueOfNoNull(jsonObject.get(key)));
            }
            deliveryEntity.setValues(contentValues, true);
            mDeliveryPersons.add(deliveryEntity);
        }
    }

    public void showBtnByStatuKey() {
        // Only the status codes "02" and "03" change visibility; any other value leaves the
        // buttons as they were.
        String statuKey = TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_INTENT_OF_BILL_STATU_KEY));
        switch (statuKey) {
            // "02" hides the action and cancel buttons, while "03" hides the action button and the
            // apply-for layout.
            case "02":
                btnRight.setVisibility(View.GONE);
                btnApplyCancel.setVisibility(View.GONE);
                break;
            case "03":
                btnRight.setVisibility(View.GONE);
                mLayoutShowApplyFor.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * The header comes from the bill, with empty strings when there is none; the operator and time
     * come from the current login and the inner clock.
     */
    public final void startPrint() {
        ApplyForBillDetailPrintTemplate print = new ApplyForBillDetailPrintTemplate(this, true);
        print.setInvoiceNumber(getExtraVehicleBillEntity() == null ? "" : getExtraVehicleBillEntity().getLoadVehiclePlanNumber());
        print.setVehicleNumber(getExtraVehicleBillEntity() == null ? "" : getExtraVehicleBillEntity().getVehicleNumber());
        print.setWarehouseName(getExtraVehicleBillEntity() == null ? "" : getExtraVehicleBillEntity().getWarehouseName());
        print.setMakerPersonName(getExtraVehicleBillEntity() == null ? "" : getExtraVehicleBillEntity().getPersonName());
        print.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        print.setOptDateTime(VSfaInnerClock.getCurrentDate());
        BigDecimal sumAmount = BigDecimal.ZERO;
        List<ApplyForBillDetailPrintTemplate.Product> tempList = new ArrayList<ApplyForBillDetailPrintTemplate.Product>(mAllConventProduct.size());

        // These totals are computed and used only when BuildConfig.IS_DEV_FOR_JMLJXS is set.
        int totalCount = 0;
        int total = 0;

        BigDecimal countSumAmount = BigDecimal.ZERO;
        for (VehicleProductDetailEntity entity : mAllConventProduct) {

            ApplyForBillDetailPrintTemplate.Product product = new ApplyForBillDetailPrintTemplate.Product();
            // The status code is turned into a display name through the config map.
            product.Status = VSfaConfig.getStockSatusMap().get(entity.getStockSatus());
            product.Name = entity.getProductName();
            if (CM01_LesseeCM.is装车申请是否需要显示UseType()) {
                product.Name = String.format("[%s]%s", C042.getUseTypeLongName(entity.getUseTypeKey()), product.Name);
            }
            product.ActualCount = NumberUtils.getInt(entity.getActualCount());
            product.Count = NumberUtils.getInt(entity.getCount());
            product.Unit = entity.getProductUnit();

            // When the small-pack row has a count, the big-pack counts appear as a second unit
            // only if they are non-zero. When both small counts are zero, the line shows the
            // big-pack counts and unit instead; for example, small 0/0 with big Count 2 prints a
            // line of 2 in the big unit.
            VehicleProductDetailEntity bigPackEntity = entity.getBigPackEntity();
            if (bigPackEntity != null) {
                if (Utils.obj2int(product.Count, 0) > 0 || Utils.obj2int(product.ActualCount, 0) > 0) {
                    if (Utils.obj2int(bigPackEntity.getActualCount(), 0) != 0 || Utils.obj2int(bigPackEntity.getCount(), 0) != 0) {
                        product.BigActualCount = NumberUtils.getInt(bigPackEntity.getActualCount());
                        product.BigUnit = bigPackEntity.getProductUnit();
                        product.BigCount = NumberUtils.getInt(bigPackEntity.getCount());
                    }
                } else {
                    product.ActualCount = NumberUtils.getInt(bigPackEntity.getActualCount());
                    product.Unit = bigPackEntity.getProductUnit();
                    product.Count = NumberUtils.getInt(bigPackEntity.getCount());
                }
            }

            // Raw counts from the row and from its linked big-pack row are added without unit
            // conversion; for example, small actual 3 plus big actual 1 gives a total of 4.
            // Amounts are standard price × count, and only rows with a valid price that are not
            // gifts contribute.
            if (BuildConfig.IS_DEV_FOR_JMLJXS) {
                int actualCount = Utils.obj2int(entity.getActualCount(), 0);
                total += actualCount;
                int count = Utils.obj2int(entity.getCount(), 0);
                totalCount += count;
                if (entity.isHadValidPriceAndNotGiftType()) {
                    BigDecimal price = ProductEntity.ProductEntityDao.getStandardPrice(entity.getProductID());
                    BigDecimal amount = price.multiply(new BigDecimal(actualCount));
                    sumAmount = sumAmount.add(amount);
                    countSumAmount = countSumAmount.add(price.multiply(new BigDecimal(count)));
                }
                if (entity.getBigPackEntity() != null) {
                    VehicleProductDetailEntity vehicleProductDetailEntity = entity.getBigPackEntity();
                    actualCount = Utils.obj2int(vehicleProductDetailEntity.getActualCount(), 0);
                    total += actualCount;
                    count = Utils.obj2int(vehicleProductDetailEntity.getCount(), 0);
                    totalCount += count;
                    if (vehicleProductDetailEntity.isHadValidPriceAndNotGiftType()) {
                        BigDecimal price = ProductEntity.ProductEntityDao.getStandardPrice(vehicleProductDetailEntity.getProductID());
                        BigDecimal amount = price.multiply(new BigDecimal(actualCount));
                        sumAmount = sumAmount.add(amount);
                        countSumAmount = countSumAmount.add(price.multiply(new BigDecimal(count)));
                    }
                }
            }

            // Lines whose counts are both zero after the substitution above are left off the
            // printout.
            if (Utils.obj2int(product.Count, 0) > 0 || Utils.obj2int(product.ActualCount, 0) > 0) {
                tempList.add(product);
            }
        }

        if (BuildConfig.IS_DEV_FOR_JMLJXS) {
            // When nothing has an actual count yet, the totals fall back to the requested counts
            // and their amount.
            if (total == 0) {
                print.setProductTotalCount(totalCount);
                print.setProductTotalAmount(countSumAmount);
            } else {
                print.setProductTotalCount(total);
                print.setProductTotalAmount(sumAmount);
            }
        }


        print.setProductList(tempList);
        // The list and header set above are handed over, and the template shows its print-or-share
        // choice.
        print.printNowAfterShowSelectPrintOrShareDialog(this);
    }
}
