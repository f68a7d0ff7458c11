/*
 * Shows the detail screen of one vehicle loading bill: it reads the bill passed in as JSON through
 * the intent, fetches its product lines from the server, and fills a tree list, a total bar and,
 * when the tenant option is on, per-product batch lists held in the detail adapter. onCreate runs
 * initData before building the views, then isOnlyShow, the subclass hook differByBill and
 * showBtnByStatuKey last, so the status rules can still hide buttons set earlier. The status key
 * from the intent decides whether cancel or unapprove is offered; each asks for confirmation,
 * calls the server and ends with RESULT_OK. Printing fills a template either from a chosen total
 * summary or from the loaded lines.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper4Detail;
import net.fentalio.vsfa.v007v.print.ApplyForBillDetailPrintTemplate;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.WebApi4UnApproveLoadOrUnload;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadingBillDetailAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.LoadingApplyBillAddOrEditBatchItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提货单详情界面基类：查看提货单明细、取消申请、反审批、打印
 */
public abstract class LoadingBaseDetailActivity_MPU extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra key whose value is the bill as a JSON string; getExtraVehicleBillEntity parses
     * it with VehicleLoadingBillEntity.ojson2Vehicle, so callers must put exactly this key text.
     */
    public static final String EXTRA_INTENT_ON_VHEICLE_LOADING_BILL_JSON = "接受外界传递的提货单json对象";//传入一个VehicleLoadBill对象的json

    /**
     * Intent extra holding the bill status string; showBtnByStatuKey acts only on "01", "02" and
     * "03", and any other value keeps the buttons as onCreate left them.
     */
    public static final String EXTRA_INTENT_OF_BILL_STATU_KEY = "提货单状态key";
    protected LoadVehicleEntity mSelectVehicle;
    protected WareHouseEntity mSelectWareHouse;//选择的提货库房
    protected LoadDeliveryEntity mSelectDeliveryPerson;//选择的送货人

    /**
     * Filled while the server lines are parsed, keyed by product ID, stock status and use type
     * joined as plain strings; a later line with the same three values replaces the earlier entry
     * here, though both stay in mListLoadVehicleBill.
     */
    protected final Map<String, VehicleProductDetailEntity_MPU> mPidStatusUseTypeKeyAndEntityMap = new LinkedHashMap<>();//key: ProductID + StockSatus + UseTypeKey
    protected LoadVehicleAdapter mVehicleAdapter;
    protected LoadDeliveryPersonAdapter mDeliveryPersonAdapter;
    protected LoadingBillDetailAdapter_MPU mLoadingBillDetailAdapter;

    protected Button btnRight;

    /**
     * The adapters built in initData hold these same list instances, so these lists are final and
     * are only filled in place, never replaced.
     */
    protected final List<LoadVehicleEntity> mLoadVehicles = new ArrayList<>();
    protected final List<WareHouseEntity> mWareHouseEntities = new ArrayList<>();
    protected final List<LoadDeliveryEntity> mDeliveryPersons = new ArrayList<>();

    /**
     * Lines shown by mLoadingBillDetailAdapter and walked by startPrintWithDetail; they come
     * either from saved state in initData or from invokeLoadVehicleDetailAsync.
     */
    protected final List<VehicleProductDetailEntity_MPU> mListLoadVehicleBill = new ArrayList<>();//提货单明细
    protected SelectWareHouseAdapter mWareHouseAdapter;
    protected AutoCompleteTextView edtVehicleNumber;
    protected AutoCompleteTextView edtPickWareHouse;
    protected AutoCompleteTextView edtDelivery;
    /**
     * Cache for the bill; set lazily by getExtraVehicleBillEntity or restored from saved state in
     * initData.
     */
    protected VehicleLoadingBillEntity mVehicleLoadBill;//传递过来的提货单
    protected NLevelRecyclerTreeView mListView;
    /**
     * Sums count, actual count and price per product and unit as lines load; the total bar text,
     * its popup and the print menu all read from it.
     */
    protected final ProductTotalInfoHelper4Detail mTotalInfo = new ProductTotalInfoHelper4Detail();
    protected LinearLayout mLayoutShowApplyFor;
    protected Button btnApplyCancel;//申请取消/反审批

    //是否只能查看
    public static final String EXTRA_INTENT_IS_ONLY_SHOW = "提货单是否只能查看";
    protected boolean is_appply = false;

    /**
     * Maps one server line object to an entity through JsonUtils; it is protected and non-final,
     * so a subclass may override it, and any exception it throws lands in the catch of
     * invokeLoadVehicleDetailAsync, which shows a JSON error toast.
     */
    protected VehicleProductDetailEntity_MPU convertJson2VehicleProductDetailEntity(JSONObject jsonObject) throws Exception {
        return (JsonUtils.fromJSONObject(jsonObject, VehicleProductDetailEntity_MPU.class));
    }

    //获取外界传递消息
    public final VehicleLoadingBillEntity getExtraVehicleBillEntity() {
        // The intent is parsed only while nothing is cached; a missing intent, missing extras or
        // an empty JSON string yields null without caching, so the next call tries again, and a
        // bill restored from saved state is returned without reading the intent.
        if (mVehicleLoadBill == null) {
            if (getIntent() == null || getIntent().getExtras() == null) {
                return null;
            }
            String vehicleLoadBillJson = getIntent().getExtras().getString(EXTRA_INTENT_ON_VHEICLE_LOADING_BILL_JSON);
            if (TextUtils.isEmpty(vehicleLoadBillJson)) {
                return null;
            }
            mVehicleLoadBill = VehicleLoadingBillEntity.ojson2Vehicle(vehicleLoadBillJson);
        }
        return mVehicleLoadBill;
    }

    /**
     * Must run before the views are set up in onCreate, because the adapters created here are
     * handed to the pickers and list right after; it restores the bill and lines from the two keys
     * written by onSaveInstanceState and loads warehouses from the local DAO.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mVehicleLoadBill = JsonUtils.fromJson(savedInstanceState.getString("mVehicleLoadBill"), VehicleLoadingBillEntity.class);
            ArrayList<VehicleProductDetailEntity_MPU> temps = JsonUtils.fromJson(savedInstanceState.getString("mListLoadVehicleBill"), new TypeToken<ArrayList<VehicleProductDetailEntity_MPU>>() {
            }.getType());
            // The parsed list may be null; only a non-empty result is added to the lines.
            if (temps != null && temps.size() > 0) {
                mListLoadVehicleBill.addAll(temps);
            }
        }
        mWareHouseEntities.addAll(new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList());
        mVehicleAdapter = new LoadVehicleAdapter(this, mLoadVehicles);
        mWareHouseAdapter = new SelectWareHouseAdapter(this, mWareHouseEntities);
        mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this, mDeliveryPersons);
        mLoadingBillDetailAdapter = new LoadingBillDetailAdapter_MPU(this, mListLoadVehicleBill);
    }

    /**
     * Shows the total bar and lets a tap on its count text open or close the detail popup.
     */
    protected void initView_TongJiBar() {
        getView(R.id.bottomLine).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        getView(R.id.txvTotalCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                initView_TongJiBar_toggleTotalCountDetail();
            }
        });
    }

    protected void initView_TongJiBar_toggleTotalCountDetail() {
        // The open or closed state lives in the view's tag, where a fixed marker string means
        // open; opening sets the tag, switches the arrow and shows the popup, whose dismiss
        // listener calls this method again, finds the marker and takes the else branch, so closing
        // the popup from outside also clears the tag and restores the arrow.
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(mActivity, getView(R.id.bottomLine), getView(R.id.topLine), new PopupWindow.OnDismissListener() {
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

    /**
     * 提货申请取消
     */
    public void invokeApplyBillCancelAsync() {
        // Sends the plan ID (null when no bill is present) to the cancel API; a null result is
        // treated as a network failure, an error result shows the server message, and success
        // closes the screen with RESULT_OK.
        new AsyncGetInterface<>(this, "VehicleCall.LoadVehiclePlan.Cancel", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChild result) {
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (result.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), result.Message);
                } else {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, AsyncResponseChild.class).addRequestParams("LoadVehiclePlanID", getExtraVehicleBillEntity() != null ? getExtraVehicleBillEntity().getLoadVehiclePlanID() : null).execute();
    }

    /**
     * Typed envelope for the cancel call; the body type carries no fields, so only the base
     * envelope's error flag and Message are read.
     */
    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill> {

    }

    private static class ResponseCancelBill {

    }

    /**
     * 查看界面联网获取信息
     */
    public void invokeLoadVehicleDetailAsync() {
        // Without a bill a toast is shown and no request is made, which also keeps the unguarded
        // getExtraVehicleBillEntity() call in the request parameters from seeing null.
        if (getExtraVehicleBillEntity()== null) {
            ToastEx.makeTextAndShowShort(R.string.label_LostLoadVechileInfo);
            return;
        }
        // Posts the plan ID and IsNeedUseType as "1" or "0" from the tenant use-type option, the
        // same option that later adds use-type prefixes to printed names.
        new AsyncGetInterface<>(this, "VehicleCall.VSFAData.GetloadVehiclePlanDetail", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChildDetail>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChildDetail result) {
                if (result != null) {
                    if(result.isResultHadError())
                    {
                        MessageUtils.showOkMessageBox(mContext,getString(R.string.label_Erro_Msg),result.Message);
                    }
                    else {
                        try {
                            ResponseLoadBillDetail data = result.Data;
                            // LoadVehiclePlanDetails is itself a JSON array in string form and is
                            // parsed again here; an empty string gives a no-data toast and an
                            // empty array gives a no-detail toast.
                            if (!TextUtils.isEmpty(data.LoadVehiclePlanDetails)) {
                                JSONArray jsonArray2 = new JSONArray((data.LoadVehiclePlanDetails));
                                if (jsonArray2.length() != 0) {
                                    for (int i = 0; i < jsonArray2.length(); i++) {//根据接口来的数据保存

                                        JSONObject jsonObject2 = jsonArray2.getJSONObject(i);
                                        final VehicleProductDetailEntity_MPU productDetail = convertJson2VehicleProductDetailEntity(jsonObject2);
                                        productDetail.setResource(true);
                                        mListLoadVehicleBill.add(productDetail);
                                        //保存Map
                                        mPidStatusUseTypeKeyAndEntityMap.put(productDetail.getProductID() + productDetail.getStockSatus() + productDetail.getUseTypeKey(), productDetail);
                                        //-----------------------批次信息
                                        if (CM01_LesseeCM.isEnableLoadingApplyBillAddBatchInfo()) {
                                            // Batch entries are read only when the tenant option
                                            // is on and the line has ProductBatchCodes; each needs
                                            // BatchCode, BatchImgPath and BatchCount, or
                                            // getString/getInt throws and the whole load falls to
                                            // the catch. Batches are grouped by product ID alone,
                                            // so two lines of product P with one batch each give a
                                            // single list of two items under P.
                                            if (jsonObject2.has("ProductBatchCodes")) {
                                                JSONArray productBatchInfo = jsonObject2.getJSONArray("ProductBatchCodes");
                                                for (int j = 0; j < productBatchInfo.length(); j++) {
                                                    JSONObject object = productBatchInfo.getJSONObject(j);
                                                    String batchCode = object.getString("BatchCode");
                                                    String batchImgPath = object.getString("BatchImgPath");
                                                    int batchCount = object.getInt("BatchCount");
                                                    ArrayList<LoadingApplyBillAddOrEditBatchItem> loadingApplyBillAddOrEditBatchItems = mLoadingBillDetailAdapter.mLargestProductIDAndBatchItemListMap.get(productDetail.getProductID());
                                                    if (loadingApplyBillAddOrEditBatchItems == null) {
                                                        loadingApplyBillAddOrEditBatchItems = new ArrayList<>();
                                                        mLoadingBillDetailAdapter.mLargestProductIDAndBatchItemListMap.put(productDetail.getProductID(), loadingApplyBillAddOrEditBatchItems);
                                                    }
                                                    LoadingApplyBillAddOrEditBatchItem loadingApplyBillAddOrEditBatchItem = new LoadingApplyBillAddOrEditBatchItem();
                                                    // The server sends no batch ID, so each item gets a
                                                    // new random UUID.
                                                    loadingApplyBillAddOrEditBatchItem.setID(RandomUtils.getRrandomUUID());
                                                    loadingApplyBillAddOrEditBatchItem.setBatchName(batchCode);
                                                    loadingApplyBillAddOrEditBatchItem.setPhotoPath(batchImgPath);
                                                    loadingApplyBillAddOrEditBatchItem.setBatchCount(batchCount);
                                                    loadingApplyBillAddOrEditBatchItems.add(loadingApplyBillAddOrEditBatchItem);
                                                }

                                            }
                                        }

                                        // Adds this line to the per-product and per-unit totals,
                                        // turning count and actual count into ints and the price
                                        // into BigDecimal.
                                        mTotalInfo.addCountByProductIdAndUnitName(productDetail.getProductID(), productDetail.getProductUnit(), Utils.obj2int(productDetail.getCount()), Utils.obj2int(productDetail.getActualCount()),Utils.obj2BigDecimal(productDetail.getLoadUnloadVehiclePrice()));
                                    }
                                    // The adapter is refreshed and the total text set only after
                                    // every line is parsed, so a failure partway skips both steps
                                    // while lines already added remain in the list.
                                    mLoadingBillDetailAdapter.refresh();//注意--刷新界面
                                    getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
                                } else {
                                    ToastEx.makeTextAndShowLong(R.string.label_NotGetLoadBillDetail);
                                }
                            } else {
                                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                            }
                        } catch (Exception e) {
                            // Any parse failure, including a missing batch field, is logged and
                            // reported with a JSON error toast.
                            LogEx.i("获取提货单异常", e);
                            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                        }
                    }
                } else {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                }
            }
        }, AsyncResponseChildDetail.class).addRequestParams("LoadVehiclePlanID", (getExtraVehicleBillEntity().getLoadVehiclePlanID())).addRequestParams("IsNeedUseType", CM01_LesseeCM.is装车申请是否需要显示UseType()?"1":"0").execute();
    }

    private static class AsyncResponseChildDetail extends AsyncBaseEntity<ResponseLoadBillDetail> {
    }

    /**
     * Body of the detail response; the lines arrive as a JSON array string, not as a nested array.
     */
    private static class ResponseLoadBillDetail {
        public String LoadVehiclePlanDetails;
    }

    /**
     * View-only is the default: with no extra, getBooleanExtra returns true and the right button
     * is hidden, and only an explicit false shows it; showBtnByStatuKey may hide it again for
     * statuses "02" and "03".
     */
    public final void isOnlyShow() {
        //只能查看时隐藏装车按钮
        if (getIntent().getBooleanExtra(EXTRA_INTENT_IS_ONLY_SHOW, true)) {
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        super.onActivityResultNow(requestCode, resultCode, data);
        // Any child screen that returns RESULT_OK also closes this one with RESULT_OK, passing the
        // result on to this screen's caller.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the three pickers and the back button are handled here; btnRight also uses this
        // listener but matches none of these ids.
        int vId = v.getId();
        if (vId == R.id.edtVehicleNumber) {
            this.edtVehicleNumber.showDropDown();
        } else if (vId == R.id.edtPickWareHouse) {
            this.edtPickWareHouse.showDropDown();
        } else if (vId == R.id.edtSendPerson) {
            this.edtDelivery.showDropDown();
        } else if (vId == R.id.btnLeft) {
            onBackPressed();
        }
    }

    //子类根据单据不同做差异化设置
    public abstract void differByBill();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData has to come first, because the adapters attached to the views below are created
        // there.
        initData(savedInstanceState);
        setContentView(R.layout.vehicle_loading_detail);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_apply_for_of_lading_detail);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_VehicleLoading);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        btnApplyCancel = (Button) findViewById(R.id.btnApplyCancel);
        TextView btnPrint = (TextView) findViewById(R.id.btnPrint);
        Print2ImageHelper.autoSetPrintButtonText(btnPrint);
        btnPrint.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // The print button opens the total print menu, and its callback hands the chosen
                // summary to startPrint, which prints the detail lines instead when it receives
                // null.
                mTotalInfo.showPrintMenu(mContext, selectedTotalInfo -> startPrint(selectedTotalInfo));
            }
        });

        this.edtVehicleNumber = (AutoCompleteTextView) findViewById(R.id.edtVehicleNumber);
        // The pickers are not focusable, so a tap reaches onClick, which opens the dropdown.
        this.edtVehicleNumber.setFocusable(false);
        this.edtVehicleNumber.setFocusableInTouchMode(false);
        this.edtVehicleNumber.setOnClickListener(new OnNoRepeatClickListener(this));
        this.edtVehicleNumber.setThreshold(1);
        this.edtVehicleNumber.setAdapter(mVehicleAdapter);
        this.edtVehicleNumber.setOnItemClickListener(this);
        this.edtPickWareHouse = (AutoCompleteTextView) findViewById(R.id.edtPickWareHouse);
        this.edtPickWareHouse.setThreshold(1);
        this.edtPickWareHouse.setFocusable(false);
        this.edtPickWareHouse.setFocusableInTouchMode(false);
        this.edtPickWareHouse.setOnClickListener(new OnNoRepeatClickListener(this));
        this.edtPickWareHouse.setAdapter(mWareHouseAdapter);
        this.edtPickWareHouse.setOnItemClickListener(this);
        this.edtDelivery = (AutoCompleteTextView) findViewById(R.id.edtSendPerson);
        this.edtDelivery.setThreshold(1);
        this.edtDelivery.setFocusable(false);
        this.edtDelivery.setFocusableInTouchMode(false);
        this.edtDelivery.setOnClickListener(new OnNoRepeatClickListener(this));
        this.edtDelivery.setAdapter(mDeliveryPersonAdapter);
        this.edtDelivery.setOnItemClickListener(this);
        mListView = (NLevelRecyclerTreeView) findViewById(R.id.listView);
        mListView.setAdapter(mLoadingBillDetailAdapter);
        mListView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView cityRecyclerView, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
                return true;//加减号无点击反应
            }
        });
        mLayoutShowApplyFor = (LinearLayout) findViewById(R.id.layoutShowApplyFor);
        // The apply area starts visible; only status "03" hides it in showBtnByStatuKey.
        mLayoutShowApplyFor.setVisibility(View.VISIBLE);

        // The pickers show the bill's text only; mSelectVehicle, mSelectWareHouse and
        // mSelectDeliveryPerson stay null until the user picks an item.
        if (this.getExtraVehicleBillEntity() != null) {
            this.edtVehicleNumber.setText(getExtraVehicleBillEntity().getVehicleNumber());
            this.edtPickWareHouse.setText(getExtraVehicleBillEntity().getWarehouseName());
            this.edtDelivery.setText(getExtraVehicleBillEntity().getPersonName());
        }

        initView_TongJiBar();
        //只能查看权限
        isOnlyShow();
        // differByBill runs after isOnlyShow and before showBtnByStatuKey, so statuses "02" and
        // "03" can hide a button a subclass has just made visible.
        differByBill();
        //根据状态（不同状态可以不同操作）--通过另一个字段控制
        showBtnByStatuKey();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The picker that fired is found by comparing adapter class names; any adapter that is
        // neither the delivery nor the vehicle adapter goes to the warehouse branch, whose cast
        // expects WareHouseEntity items.
        if (parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {
            mSelectDeliveryPerson = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            this.edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            this.edtDelivery.setSelection(this.edtDelivery.length());//将光标移至文字末尾
            this.edtDelivery.dismissDropDown();
            // After a pick the field becomes focusable again.
            this.edtDelivery.setFocusable(true);
        } else if (parent.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName())) {
            mSelectVehicle = (LoadVehicleEntity) parent.getAdapter().getItem(position);
            this.edtVehicleNumber.setText(mSelectVehicle.getVehicleNumber());
            this.edtVehicleNumber.setSelection(this.edtVehicleNumber.length());//将光标移至文字末尾
            this.edtVehicleNumber.dismissDropDown();
            this.edtVehicleNumber.setFocusable(true);
        } else {
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            this.edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            this.edtPickWareHouse.setSelection(this.edtPickWareHouse.length());//将光标移至文字末尾
            this.edtPickWareHouse.dismissDropDown();
            this.edtPickWareHouse.setFocusable(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the bill and the lines under the two keys that initData reads back after the
        // activity is recreated.
        savedInstanceState.putString("mVehicleLoadBill", JsonUtils.toJson(mVehicleLoadBill));
        savedInstanceState.putString("mListLoadVehicleBill", JsonUtils.toJson(mListLoadVehicleBill));
    }

    /**
     * Builds one delivery entity per array element by copying every non-empty key, with its value
     * turned into text by TextUtils.valueOfNoNull, into ContentValues and passing them to
     * setValues; entries are added to mDeliveryPersons without notifying the delivery adapter.
     */
    protected void parseDeliveryJson(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            BaseEntity baseEntity = new LoadDeliveryEntity();
            ContentValues cv = new ContentValues();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = TextUtils.valueOfNoNull(iterator.next());
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                cv.put(key, TextUtils.valueOfNoNull(jsonObject.get(key)));
            }
            baseEntity.setValues(cv, true);
            mDeliveryPersons.add((LoadDeliveryEntity) baseEntity);
        }
    }


    /**
     * 取消
     */
    private void onCancelClick() {
        // "No" only closes the dialog; "Yes" calls invokeApplyBillCancelAsync.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_cancel, R.string.answer_no, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                invokeApplyBillCancelAsync();
            }
        });
    }

    /**
     * 反审批
     */
    private void onUnapproveClick() {
        // "No" only closes the dialog; "Yes" sends the plan ID (null when no bill is present) to
        // the online unapprove request, whose callback closes the screen with RESULT_OK.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_unapprove, R.string.answer_no, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                WebApi4UnApproveLoadOrUnload.requestOnline4Load(getContext(), getExtraVehicleBillEntity() != null ? getExtraVehicleBillEntity().getLoadVehiclePlanID() : null, () -> {
                    setResult(RESULT_OK);
                    finish();
                });
            }
        });
    }


    //根据提货单状态显示不同的操作按钮
    public void showBtnByStatuKey() {
        // The status passes through valueOfNoNull before the switch, because a switch on a null
        // String throws NullPointerException.
        String loadVehiclePlanStatusKey = TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_INTENT_OF_BILL_STATU_KEY));
        switch (loadVehiclePlanStatusKey) {
            // Pending approval: only the cancel action is offered, and the loading button keeps
            // whatever isOnlyShow and differByBill set.
            case "01"://待审批---取消
                btnApplyCancel.setVisibility(View.VISIBLE);// 装车取消
                btnApplyCancel.setText(TextUtils.getString(R.string.label_vehicle_load_apply_cancel));
                btnApplyCancel.setOnClickListener(v -> onCancelClick());
                break;
            // Approved: loading is hidden, and unapprove is offered only when the feature is
            // enabled and the current role has Approval permission on menu "ZC02".
            case "02"://已审批
                btnRight.setVisibility(View.GONE);
                if (WebApi4UnApproveLoadOrUnload.isEnable() && MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("ZC02",EOperationPermissions.Approval)) {// 审批权限
                    btnApplyCancel.setVisibility(View.VISIBLE);
                    btnApplyCancel.setText(TextUtils.getString(R.string.j1008));
                    btnApplyCancel.setOnClickListener(v -> onUnapproveClick());
                }else{
                    btnApplyCancel.setVisibility(View.GONE);
                }
                break;
            // Rejected: every action and the apply area are hidden; there is no default branch, so
            // other keys change nothing.
            case "03"://拒绝审核
                btnRight.setVisibility(View.GONE);
                btnApplyCancel.setVisibility(View.GONE);
                mLayoutShowApplyFor.setVisibility(View.GONE);

        }
    }

    /**
     * Header fields come from the bill, or are empty when it is absent; the operator is the last
     * logged-in person and the time comes from the inner clock.
     */
    public final void startPrint(@Nullable ProductTotalInfoHelper4Detail totalInfo) {
        ApplyForBillDetailPrintTemplate pt = new ApplyForBillDetailPrintTemplate(this, true);
        pt.setInvoiceNumber(getExtraVehicleBillEntity()==null?"":getExtraVehicleBillEntity().getLoadVehiclePlanNumber());
        pt.setVehicleNumber(getExtraVehicleBillEntity()==null?"":getExtraVehicleBillEntity().getVehicleNumber());
        pt.setWarehouseName(getExtraVehicleBillEntity()==null?"":getExtraVehicleBillEntity().getWarehouseName());
        pt.setMakerPersonName(getExtraVehicleBillEntity()==null?"":getExtraVehicleBillEntity().getPersonName());
        pt.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        pt.setOptDateTime(VSfaInnerClock.getCurrentDate());

        // A null summary means a full detail print built from the lines; otherwise only the
        // summary's print info is set.
        if (totalInfo == null) {
            startPrintWithDetail(pt);
        } else {
            pt.setTotalInfo(totalInfo.getPrintInfo());
        }
        //显示选择打印或分享的对话框
        pt.printNowAfterShowSelectPrintOrShareDialog(this);
    }

    /**
     * Turns the loaded lines into print rows and totals; counts are cut to ints with intValue, so
     * a line with count 0.5 and actual count 0 counts as 0 on both and is left out.
     */
    private void startPrintWithDetail(ApplyForBillDetailPrintTemplate pt) {

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalActualAmount = BigDecimal.ZERO;
        int totalCount = 0;
        int totalActualCount = 0;

        final List<ApplyForBillDetailPrintTemplate.Product> listProduct = new ArrayList<>(mListLoadVehicleBill.size());
        for (VehicleProductDetailEntity_MPU p : mListLoadVehicleBill) {
            BigDecimal actualCount = Utils.obj2BigDecimal(p.getActualCount());
            BigDecimal count = Utils.obj2BigDecimal(p.getCount());

            // A line is printed when either count is above zero, e.g. count 5 with actual 0 adds 5
            // to the requested total and 0 to the actual total.
            if (count.intValue() > 0 || actualCount.intValue() > 0) {
                totalActualCount += actualCount.intValue();//打印实际总数
                totalCount += count.intValue();//打印申请总数

                ApplyForBillDetailPrintTemplate.Product product = new ApplyForBillDetailPrintTemplate.Product();
                listProduct.add(product);
                // The status label is looked up in the stock status map by the line's status key.
                product.Status = VSfaConfig.getStockSatusMap().get(p.getStockSatus());
                product.Name = p.getProductName();
                // With the use-type option on, the name becomes "[use type long name]" followed by
                // the product name.
                if(CM01_LesseeCM.is装车申请是否需要显示UseType()){
                    product.Name=String.format("[%s]%s", C042.getUseTypeLongName(p.getUseTypeKey()), product.Name);
                }
                product.ActualCount = NumberUtils.getInt(actualCount);//单品打印实际数
                product.Count = NumberUtils.getInt(count);//单品打印申请数
                product.Unit = p.getProductUnit();
                // Prices print only when the tenant option is on; lines without a valid price, or
                // of gift type, show "0.00" and add nothing to the amount totals.
                if (CM01_LesseeCM.isPrintProductPrice4Loading()) {
                    if (p.isHadValidPriceAndNotGiftType()) {
                        BigDecimal price = Utils.obj2BigDecimal(p.getLoadUnloadVehiclePrice());
                        // Amounts use the exact count, not the truncated int, e.g. price 2.50 with
                        // count 4 and actual count 3 gives 10.00 and 7.50 before formatting.
                        BigDecimal amount = price.multiply(count);//申请金额
                        BigDecimal actualAmount = price.multiply(actualCount);//实际金额
                        totalAmount = totalAmount.add(amount);
                        totalActualAmount = totalActualAmount.add(actualAmount);

                        product.Price = NumberUtils.getPrice(price);
                        product.Amount = NumberUtils.getPrice(amount);//单品金额
                        product.ActualAmount = NumberUtils.getPrice(actualAmount);//单品实际金额
                    } else {
                        product.Price = "0.00";
                        product.Amount = "0.00";
                        product.ActualAmount = "0.00";
                    }
                }
            }
        }
        // With no actual counts the totals show the requested count and amount, e.g. lines of 4
        // and 6 give 10; once any actual count exists, actual values are used, e.g. actual 3 and 0
        // give 3. The amount totals stay zero when price printing is off.
        if (totalActualCount == 0) {
            pt.setHadActualCount(false);
            pt.setProductTotalCount(totalCount);
            pt.setProductTotalAmount(totalAmount);
        } else {
            pt.setHadActualCount(true);
            pt.setProductTotalCount(totalActualCount);//汇总实际数
            pt.setProductTotalAmount(totalActualAmount);//汇总实际金额
        }
        pt.setProductList(listProduct);//单品
    }
}
