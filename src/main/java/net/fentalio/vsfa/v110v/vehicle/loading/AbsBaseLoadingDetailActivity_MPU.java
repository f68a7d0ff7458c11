/*
 * Shows one loading bill and its product lines, and lets the user pick a vehicle, warehouse and
 * delivery person from drop-downs, cancel the request or print it. onCreate first calls initData,
 * which restores saved state, reads warehouses from the local DAO and builds the adapters over the
 * shared list fields; only then does it inflate the layout and attach those adapters. The bill
 * header comes from an intent extra as JSON and is cached by getExtraVehicleBillEntity. Product
 * lines arrive from a remote call into mListLoadVehicleBill, which the tree adapter and startPrint
 * both read. Subclasses supply per-bill behaviour through differByBill, and button visibility is
 * settled last from intent extras.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.app.Activity;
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
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v007v.print.ApplyForBillDetailPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadingBillDetailAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract  class AbsBaseLoadingDetailActivity_MPU extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra keys, whose literal strings serve only as keys, so callers must use these same
     * constants. The status key drives showBtnByStatuKey, the JSON key feeds
     * getExtraVehicleBillEntity, and the only-show flag is read by isOnlyShow.
     */
    public static final String EXTRA_INTENT_OF_BILL_STATU_KEY = "提货单状态key";
    public static final String EXTRA_IS_WITH_OUT_BILL_KEY = "是否无单操作key";
    public static final String EXTRA_INTENT_ON_VHEICLE_LOADING_BILL_JSON = "接受外界传递的提货单json对象";
    public static final String EXTRA_INTENT_IS_ONLY_SHOW = "提货单是否只能查看";
    /**
     * Index of product lines keyed by product ID, stock status and use type key combined, filled
     * alongside mListLoadVehicleBill. Rows that share all three leave only the last one in the
     * map, while the list keeps every row.
     */
    protected final Map<String, VehicleProductDetailEntity_MPU> mPidStatusUseTypeKeyAndEntityMap = new HashMap<>();
    protected final List<LoadVehicleEntity> mLoadVehicles = new ArrayList<>();// 车辆列表
    protected final List<WareHouseEntity> mWareHouseEntities = new ArrayList<>();// 仓库列表
    protected final List<LoadDeliveryEntity> mDeliveryPersons = new ArrayList<>();  // 送货人列表
    /**
     * This list is final and the detail adapter wraps this same instance, so lines are changed in
     * place and the adapter is then told to refresh.
     */
    protected final List<VehicleProductDetailEntity_MPU> mListLoadVehicleBill = new ArrayList<>();  // 提货单产品列表
    protected LinearLayout mLayoutShowApplyFor;// 中间部分的界面
    protected AutoCompleteTextView edtVehicleNumber;// 用户选择车辆
    protected AutoCompleteTextView edtPickWareHouse;// 用户选择仓库
    protected AutoCompleteTextView edtDelivery;// 用户选择配送人
    protected NLevelRecyclerTreeView mListView;// 二级列表
    protected Button btnApplyCancel;// 撤销申请
    protected Button btnPrint;// 打印
    protected Button btnRight;// 装车确认按钮
    protected LoadVehicleAdapter mVehicleAdapter; // 装车申请车辆adapter
    protected LoadDeliveryPersonAdapter mDeliveryPersonAdapter; // 配送员列表
    protected SelectWareHouseAdapter mWareHouseAdapter; // 选择仓库时需要这个数据源
    protected LoadingBillDetailAdapter_MPU mLoadingBillDetailAdapter; // 提货列表
    protected LoadDeliveryEntity mSelectDeliveryPerson;
    protected WareHouseEntity mSelectWareHouse;
    protected boolean is_with_out_load = false;// 判断是否是无单装车的标识
    /**
     * Cached bill header, set from the saved bundle in initData or lazily from the intent by
     * getExtraVehicleBillEntity; it stays null when neither supplies one.
     */
    protected VehicleLoadingBillEntity mVehicleLoadBill;// 提货单
    protected LoadVehicleEntity mSelectVehicle;
    /**
     * Remote action names passed to AsyncGetInterface: one loads the detail lines, the other
     * cancels the request.
     */
    public static final String UrlActionLoadVehicleDetail = "VehicleCall.VSFAData.GetloadVehiclePlanDetail"; // 接口
    public static final String UrlActionApplyBillCancel = "VehicleCall.LoadVehiclePlan.Cancel"; // 取消接口
    protected boolean is_appply = false;

    /**
     * Parses the intent JSON only on the first call and reuses mVehicleLoadBill afterwards. It
     * returns null when there is no intent, no extras or an empty JSON string; nothing is cached
     * then, so each later call checks the intent again.
     */
    public final VehicleLoadingBillEntity getExtraVehicleBillEntity() {
        if (mVehicleLoadBill == null) {
            if (getIntent() == null || getIntent().getExtras() == null)
                return null;
            String mVehicleLoadBillJson = getIntent().getExtras().getString(EXTRA_INTENT_ON_VHEICLE_LOADING_BILL_JSON);
            if (TextUtils.isEmpty(mVehicleLoadBillJson))
                return null;
            mVehicleLoadBill = VehicleLoadingBillEntity.ojson2Vehicle(mVehicleLoadBillJson);
        }
        return mVehicleLoadBill;
    }

    /**
     * Maps one element of the detail array to a product line. Subclasses can override the mapping,
     * and any parse failure goes to the caller's catch block.
     */
    protected VehicleProductDetailEntity_MPU convertJson2VehicleProductDetailEntity(JSONObject jsonObject) throws Exception {
        return JsonUtils.fromJSONObject(jsonObject,VehicleProductDetailEntity_MPU.class);
    }

    /**
     * initData must run before setContentView and the findViewById calls, because it creates the
     * adapters attached to the three pickers and the tree list below; run later, those views would
     * get null adapters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData(savedInstanceState);
        setContentView(R.layout.vehicle_loading_detail);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_apply_for_of_lading_detail);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_VehicleLoading);
        btnRight.setOnClickListener(this);
        btnApplyCancel = (Button) findViewById(R.id.btnApplyCancel);
        btnApplyCancel.setOnClickListener(this);
        btnPrint = (Button) findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(this);
        // 选择装车的车辆
        edtVehicleNumber = (AutoCompleteTextView) findViewById(R.id.edtVehicleNumber);
        // The pickers cannot take focus, so a tap reaches onClick, which opens the drop-down
        // instead of starting text entry.
        edtVehicleNumber.setFocusable(false);
        edtVehicleNumber.setFocusableInTouchMode(false);
        edtVehicleNumber.setOnClickListener(this);
        edtVehicleNumber.setThreshold(1);
        edtVehicleNumber.setAdapter(mVehicleAdapter);
        edtVehicleNumber.setOnItemClickListener(this);
        // 选择拣货仓库
        edtPickWareHouse = (AutoCompleteTextView) findViewById(R.id.edtPickWareHouse);
        edtPickWareHouse.setThreshold(1);
        edtPickWareHouse.setFocusable(false);
        edtPickWareHouse.setFocusableInTouchMode(false);
        edtPickWareHouse.setOnClickListener(this);
        edtPickWareHouse.setAdapter(mWareHouseAdapter);
        edtPickWareHouse.setOnItemClickListener(this);
        // 选择配送人员
        edtDelivery = (AutoCompleteTextView) findViewById(R.id.edtSendPerson);
        edtDelivery.setThreshold(1);
        edtDelivery.setFocusable(false);
        edtDelivery.setFocusableInTouchMode(false);
        edtDelivery.setOnClickListener(this);
        edtDelivery.setAdapter(mDeliveryPersonAdapter);
        edtDelivery.setOnItemClickListener(this);

        mListView = (NLevelRecyclerTreeView) findViewById(R.id.listView);
        mListView.setAdapter(mLoadingBillDetailAdapter);
        mListView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView parent, NLevelRecyclerTreeView.NLevelTreeNode node) {
                // 让列表不进行展开
                return true;
            }
        });
        mLayoutShowApplyFor = (LinearLayout) findViewById(R.id.layoutShowApplyFor);
        mLayoutShowApplyFor.setVisibility(View.VISIBLE);
        // 显示数据
        if (getExtraVehicleBillEntity() != null) {
            edtVehicleNumber.setText(getExtraVehicleBillEntity().getVehicleNumber());
            edtPickWareHouse.setText(getExtraVehicleBillEntity().getWarehouseName());
            edtDelivery.setText(getExtraVehicleBillEntity().getPersonName());
        }
	    // Order matters: isOnlyShow sets the confirm button, differByBill lets the subclass
	    // adjust, and showBtnByStatuKey runs last, so its hiding for statuses 02 and 03 overrides
	    // any earlier VISIBLE.
	    isOnlyShow();
        differByBill();
		showBtnByStatuKey();
    }

    /**
     * On recreation, restores the header and product lines from the JSON written by
     * onSaveInstanceState; a null or empty saved list adds nothing. Warehouses are always read
     * from the local DAO, even on recreation.
     */
    private void initData(Bundle bundle) {
        if (bundle != null) {
            mVehicleLoadBill = JsonUtils.fromJson(bundle.getString("mVehicleLoadBill"), VehicleLoadingBillEntity.class);
            ArrayList<VehicleProductDetailEntity_MPU> savedProductDetailList = JsonUtils.fromJson(bundle.getString("mListLoadVehicleBill"),
                    new TypeToken<ArrayList<VehicleProductDetailEntity_MPU>>() {
                    }.getType());
            if (savedProductDetailList != null&&savedProductDetailList.size() > 0) {
                mListLoadVehicleBill.addAll(savedProductDetailList);
            }
        }

        // 加载不含车辆的仓库
        WareHouseEntity.WarehouseEntityDao mWareHouseDao = new WareHouseEntity.WarehouseEntityDao(this);

        List<WareHouseEntity> wareHouseList = mWareHouseDao.getWareHouseNameWithoutVehicleList();
        mWareHouseEntities.addAll(wareHouseList);
        // 填充车辆数据源
        mVehicleAdapter = new LoadVehicleAdapter(this, mLoadVehicles);
        // 填充仓库
        mWareHouseAdapter = new SelectWareHouseAdapter(this, mWareHouseEntities);
        // 填充配送员
        mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this, mDeliveryPersons);
        // 二级列表
        mLoadingBillDetailAdapter = new LoadingBillDetailAdapter_MPU(this, mListLoadVehicleBill);

    }

    // 只能查看时隐藏装车按钮
    public final void isOnlyShow() {
        // The extra defaults to true, so a caller that omits it gets a view-only screen with the
        // confirm button hidden; only an explicit false shows it.
        if (getIntent().getBooleanExtra(EXTRA_INTENT_IS_ONLY_SHOW, true)) {
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 无单和单据的点击事件应该需要区分
     */
    public abstract void differByBill();

    // 提交撤销
    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill> {

    }

    /**
     * Empty payload type, because the cancel response is judged only by ResultCode and Message on
     * the wrapper.
     */
    private static class ResponseCancelBill {
    }

    /**
     * Sends the cancel request with the bill's plan ID, or null when no header is available. A
     * null response shows a no-response toast. A ResultCode of 100 or more shows the server
     * Message in a dialog (99 still counts as success). Otherwise the screen finishes with
     * RESULT_OK.
     */
    public void invokeApplyBillCancelAsync() {
        AsyncGetInterface<AsyncResponseChild> asyncGetInterface = new AsyncGetInterface<>(this, UrlActionApplyBillCancel, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChild json) {
                if (json == null) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
                    return;
                }
                if (json.ResultCode >= 100) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), json.Message);
                } else {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }, AsyncResponseChild.class).
                addRequestParams("LoadVehiclePlanID", getExtraVehicleBillEntity() != null ? getExtraVehicleBillEntity().getLoadVehiclePlanID() : null);
        asyncGetInterface.execute();
    }

    private static class AsyncResponseChildDetail extends AsyncBaseEntity<ResponseLoadBillDetail> {

    }

    /**
     * Holds the product lines as a JSON array string, parsed in invokeLoadVehicleDetailAsync.
     */
    private static class ResponseLoadBillDetail {
        public String LoadVehiclePlanDetails;
    }

    // 加载提货单详情
    public void invokeLoadVehicleDetailAsync() {
        // Without a header there is no plan ID to query, so the call stops with a toast. This
        // check also keeps getExtraVehicleBillEntity() in the request parameters below from
        // returning null.
        if (getExtraVehicleBillEntity() == null) {
            ToastEx.makeTextAndShowShort(R.string.label_LostLoadVechileInfo);
            return;
        }
        // The request carries the plan ID, plus IsNeedUseType as "1" or "0" from the same lessee
        // setting that startPrint uses to prefix product names with the use type.
        AsyncGetInterface<AsyncResponseChildDetail> asyncGetInterface = new AsyncGetInterface<>(this, UrlActionLoadVehicleDetail, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChildDetail>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChildDetail json) {
                if (json == null) {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                    return;
                }
                if (json.ResultCode >= 100) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), json.Message);
                } else {
                    try {
                        // An empty string and an empty array get different messages; in both cases
                        // the list is left untouched.
                        if (TextUtils.isEmpty(json.Data.LoadVehiclePlanDetails)) {
                            ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                            return;
                        }
                        JSONArray jsonArray = new JSONArray(json.Data.LoadVehiclePlanDetails);
                        if (jsonArray.length() == 0) {
                            ToastEx.makeTextAndShowLong(R.string.label_NotGetLoadBillDetail);
                            return;
                        }
                        // Each parsed line is marked with setResource(true) and added to both the
                        // list and the key map, after whatever the list already holds.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            VehicleProductDetailEntity_MPU vProduct = convertJson2VehicleProductDetailEntity(jsonArray.getJSONObject(i));
                            vProduct.setResource(true);
                            mListLoadVehicleBill.add(vProduct);
                            mPidStatusUseTypeKeyAndEntityMap.put(vProduct.getProductID()+ vProduct.getStockSatus()+ vProduct.getUseTypeKey(), vProduct);
                        }
                        mLoadingBillDetailAdapter.refresh();
                    } catch (Exception e) {
                        LogEx.i("获取提货单异常", e);
                        ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                    }
                }
            }
        }, AsyncResponseChildDetail.class).
                addRequestParams("LoadVehiclePlanID", getExtraVehicleBillEntity().getLoadVehiclePlanID()).
                addRequestParams("IsNeedUseType", CM01_LesseeCM.is装车申请是否需要显示UseType() ? "1" : "0");
        asyncGetInterface.execute();
    }

    /**
     * Builds one delivery person per JSON object by copying each key with a non-empty name into
     * ContentValues as text, then appends it to mDeliveryPersons; the adapter is not refreshed
     * here. An element that is not an object throws JSONException and ends the loop, keeping
     * earlier entries.
     */
    protected void parseDeliveryJson(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            LoadDeliveryEntity mLoadDeliveryEntity = new LoadDeliveryEntity();
            ContentValues cv = new ContentValues();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = TextUtils.valueOfNoNull(iterator.next());
                if (TextUtils.isEmpty(key))
                    continue;
                cv.put(key, TextUtils.valueOfNoNull(jsonObject.get(key)));
            }
            mLoadDeliveryEntity.setValues(cv, true);
            mDeliveryPersons.add(mLoadDeliveryEntity);
        }
    }

    /**
     * The three pickers open their drop-downs on tap because they cannot take focus. The cancel
     * button asks for confirmation first, and only the yes answer calls
     * invokeApplyBillCancelAsync.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
			case R.id.btnPrint:
				startPrint();
				break;
            case R.id.btnApplyCancel:
                MessageUtils.showQuestionMessageBox(AbsBaseLoadingDetailActivity_MPU.this, R.string.info_ensure_cancel, R.string.answer_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        }, R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                invokeApplyBillCancelAsync();
                            }
                        });
                break;
            case R.id.edtPickWareHouse:
                edtPickWareHouse.showDropDown();
                break;
            case R.id.edtSendPerson:
                edtDelivery.showDropDown();
                break;
            case R.id.edtVehicleNumber:
                edtVehicleNumber.showDropDown();
                break;
            default:
                break;
        }
    }

    /**
     * Tells the drop-downs apart by exact adapter class name, so an adapter subclass would not
     * match, and any other adapter is treated as a warehouse pick. Each branch stores the chosen
     * entity, writes its name, moves the cursor to the end, closes the drop-down and makes the
     * field focusable.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {
            mSelectDeliveryPerson = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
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

    /**
     * Saves the header and product lines as JSON for initData to restore; the picker selections
     * are not saved, and the warehouses are reloaded from the DAO.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mVehicleLoadBill", JsonUtils.toJson(mVehicleLoadBill));
        outState.putString("mListLoadVehicleBill", JsonUtils.toJson(mListLoadVehicleBill));
    }

    /**
     * A null status or "01" leaves the buttons as already set. "02" hides both the confirm and
     * cancel buttons, and "03" hides confirm and the middle layout; any other value changes
     * nothing.
     */
    public void showBtnByStatuKey(){
		String statuKey = getIntent().getStringExtra(EXTRA_INTENT_OF_BILL_STATU_KEY);
		if (statuKey == null)
			return;
		switch (statuKey){
			case "01":
				break;
			case "02":
				btnRight.setVisibility(View.GONE);
				btnApplyCancel.setVisibility(View.GONE);
				break;
			case "03":
				btnRight.setVisibility(View.GONE);
				mLayoutShowApplyFor.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	/**
	 * Fills the print template with the bill number (empty when there is no header), the logged-in
	 * person's name and the current time. It converts each product line and passes the result to
	 * PrintHelper.
	 */
	public final void startPrint() {
		ApplyForBillDetailPrintTemplate printTemplate = new ApplyForBillDetailPrintTemplate(this);
		printTemplate.setInvoiceNumber(getExtraVehicleBillEntity()==null?"":getExtraVehicleBillEntity().getLoadVehiclePlanNumber());
		printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
		printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
		BigDecimal billIncomeAmountOfProductUnitPrice = BigDecimal.ZERO;
		BigDecimal billActualIncomeAmountOfProductUnitPrice = BigDecimal.ZERO;
		List<VehicleProductDetailEntity_MPU> productListSource = mListLoadVehicleBill;
		List<ApplyForBillDetailPrintTemplate.Product> productList = new ArrayList<>(productListSource.size());
		int actualCount = 0;
		int count = 0;
		for (VehicleProductDetailEntity_MPU data : productListSource) {
			ApplyForBillDetailPrintTemplate.Product product = new ApplyForBillDetailPrintTemplate.Product();
			product.Status = VSfaConfig.getStockSatusMap().get(data.getStockSatus());
			product.Name = data.getProductName();
			// With the lessee setting on, the printed name takes the form [use type long
			// name]product name.
			if(CM01_LesseeCM.is装车申请是否需要显示UseType()) {
				product.Name = String.format("[%s]%s", C042.getUseTypeLongName(data.getUseTypeKey()), product.Name);
			}
			product.ActualCount = NumberUtils.getInt(data.getActualCount());
			product.Count = NumberUtils.getInt(data.getCount());
			product.Unit = data.getProductUnit();

			// Totals are gathered only when this build flag is set, and lines skipped from the
			// printout below still add to them. Counts include every line, while amounts use the
			// local standard price and include only lines whose use type passes isHadValidPrice.
			if (BuildConfig.IS_DEV_FOR_JMLJXS) {
				int dataActualCount = Utils.obj2int(data.getActualCount(), 0);
				actualCount += dataActualCount;
				int dataCount = Utils.obj2int(data.getCount(), 0);
				count += dataCount;

                if (C042.isHadValidPrice(data.getUseTypeKey())) {
                    BigDecimal unitPrice = ProductEntity.ProductEntityDao.getStandardPrice(data.getProductID());
					billActualIncomeAmountOfProductUnitPrice = billActualIncomeAmountOfProductUnitPrice.add(unitPrice.multiply(new BigDecimal(dataActualCount)));
					billIncomeAmountOfProductUnitPrice = billIncomeAmountOfProductUnitPrice.add(unitPrice.multiply(new BigDecimal(dataCount)));
                }
			}

			// Lines whose planned and actual counts are both zero or less are left off the
			// printout.
			if (Utils.obj2int(product.Count,0) <= 0 && Utils.obj2int(product.ActualCount,0) <= 0) {
				continue;
			}
			productList.add(product);
		}
		if (BuildConfig.IS_DEV_FOR_JMLJXS) {
			// If no actual quantities were recorded, the planned figures are printed; otherwise
			// the actual ones are. Example: two priced lines with counts 3 and 2, actual counts 0
			// and 0 and a price of 5 each give a total count of 5 and an amount of 25.
			if (actualCount == 0) {
				printTemplate.setProductTotalCount(count);
				printTemplate.setProductTotalAmount(billIncomeAmountOfProductUnitPrice);
			} else {
				printTemplate.setProductTotalCount(actualCount);
				printTemplate.setProductTotalAmount(billActualIncomeAmountOfProductUnitPrice);
			}
		}

		printTemplate.setProductList(productList);

		PrintHelper.Print(this, printTemplate);
	}
}
