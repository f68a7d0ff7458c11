/*
 * Builds the shared screen for the details of an unloading bill. onCreate sets up three click-only
 * pickers (vehicle, warehouse, delivery person) and the tree list, and onItemClick stores
 * whichever entity the user picks from a dropdown. Each bill line arrives as JSON through
 * parseDetail, which adds it to mListLoadVehicleBill and to a lookup map keyed by product and
 * stock status. showBtnByStatu hides actions according to the bill status passed in the intent,
 * and startPrint turns the collected lines into a print template. onClick does nothing here, so
 * clicks only take effect where it is overridden.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.PrintHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v007v.print.GiveReturnDetailPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;

import org.json.JSONObject;

/**
 * 卸货 明细 Activity
 */
@SuppressLint("Registered")
public class AbsBaseUnLoadingDetailActivity_MPU extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * intent的key：还货单状态key
     */
    public static final String EXTRA_INTENT_OF_BILL_STATU_KEY = "还货单状态key";
    /**
     * intent的key：接受外界传递的卸货json对象
     */
    public static final String EXTRA_INTENT_ON_VHEICLE_UNINSTALL_JSON = "接受外界传递的卸货json对象";
    /**
     * intent的key：是否申请还货操作key
     */
    public static final String EXTRA_INTENT_IS_APPLY_RETURN_KEY = "是否申请还货操作key";
    /**
     * intent的key：还货单是否只能查看
     */
    public static final String EXTRA_INTENT_IS_ONLY_SHOW = "还货单是否只能查看";

    /**
     * onCreate never looks up these two views or layoutShowApplyFor. showBtnByStatu dereferences
     * them, so they must be assigned before it runs.
     */
    protected Button btnApplyCancel, btnPrint;
    protected LinearLayout layoutShowApplyFor;
    /***标题***/
    public TextView txvTitle;
    /***本车编号控件***/
    public AutoCompleteTextView edtVehicleNumber;
    /***领货人控件***/
    public AutoCompleteTextView edtDelivery;
    /***本车领货仓库，卸货中为补货仓库***/
    public AutoCompleteTextView edtPickWareHouse;
    /***ListView控件***/
    public NLevelRecyclerTreeView mListView;
    /***提交按钮***/
    public Button btnRight;
    protected UnLoadingBillDetailAdapter_MPU mInnerAdapter;
    /**
     * startPrint reads the printed bill number from this entity, so it must be set before
     * printing.
     */
    protected VehicleGiveBackEntity mExtraBundleEntity;

    /**
     * onCreate builds these adapters over the list fields below. onItemClick tells them apart by
     * their class name.
     */
    public LoadVehicleAdapter mVehicleAdapter;
    public LoadDeliveryPersonAdapter mDeliveryPersonAdapter;
    public SelectWareHouseAdapter mWareHouseAdapter;

    /***获得仓库信息***/
    public List<WareHouseEntity> mWareHouseEntities;
    /***选择的仓库***/
    protected WareHouseEntity mSelectWareHouse;
    /***选择的领货人员***/
    public LoadDeliveryEntity mSelectDeliveryPerson;
    /***选择的车辆***/
    public LoadVehicleEntity mSelectVehicle;
    /**
     * Both lists start empty, so the vehicle and person dropdowns offer only what is later added
     * to them.
     */
    public List<LoadVehicleEntity> mLoadVehicles = new ArrayList<LoadVehicleEntity>();
    public List<LoadDeliveryEntity> mDeliveryPersons = new ArrayList<LoadDeliveryEntity>();
    /***卸货单内产品详情***/
    protected List<VehicleProductDetailEntity_MPU> mListLoadVehicleBill = new ArrayList<VehicleProductDetailEntity_MPU>();
    /** 是否无卸货单操作*/
    protected boolean is_with_out_bill_operate = false;

    /**
     * 保存entity的 ProductID 和 stockStatu 组合的key和entity，方便寻值
     */
    protected Map<String, VehicleProductDetailEntity_MPU> mPidStatusUseTypeKeyAndEntityMap = new HashMap<String, VehicleProductDetailEntity_MPU>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_loading_detail);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        txvTitle = (TextView)findViewById(R.id.txvTitle);
        btnRight = (Button)findViewById(R.id.btnRight);
        btnRight.setOnClickListener(this);
        edtVehicleNumber = (AutoCompleteTextView) findViewById(R.id.edtVehicleNumber);
        // The field cannot take focus, so a tap reaches onClick instead of opening the keyboard.
        // The dropdown, with a threshold of 1, then acts as the picker.
        edtVehicleNumber.setFocusable(false);
        edtVehicleNumber.setFocusableInTouchMode(false);
        edtVehicleNumber.setOnClickListener(this);
        edtVehicleNumber.setThreshold(1);
        mVehicleAdapter = new LoadVehicleAdapter(this, mLoadVehicles);
        edtVehicleNumber.setAdapter(mVehicleAdapter);
        edtVehicleNumber.setOnItemClickListener(this);

        ((TextView)findViewById(R.id.txvWarehouseName)).setText(R.string.label_HuanProdutStock);
        edtPickWareHouse = (AutoCompleteTextView) findViewById(R.id.edtPickWareHouse);
        edtPickWareHouse.setThreshold(1);
        edtPickWareHouse.setFocusable(false);
        edtPickWareHouse.setFocusableInTouchMode(false);
        edtPickWareHouse.setOnClickListener(this);
        // The warehouse choices are read from the database once, when the activity is created.
        mWareHouseEntities = new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList();
        mWareHouseAdapter = new SelectWareHouseAdapter(this, mWareHouseEntities);
        edtPickWareHouse.setAdapter(mWareHouseAdapter);
        edtPickWareHouse.setOnItemClickListener(this);

        edtDelivery = (AutoCompleteTextView) findViewById(R.id.edtSendPerson);
        edtDelivery.setThreshold(1);
        edtDelivery.setFocusable(false);
        edtDelivery.setFocusableInTouchMode(false);
        edtDelivery.setOnClickListener(this);
        mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this, mDeliveryPersons);
        edtDelivery.setAdapter(mDeliveryPersonAdapter);
        edtDelivery.setOnItemClickListener(this);

        mListView = (NLevelRecyclerTreeView) findViewById(R.id.listView);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selections are routed by adapter class name. The person and vehicle adapters are matched
        // explicitly, and any other adapter is treated as the warehouse one, with its item cast to
        // WareHouseEntity.
        String clsName = parent.getAdapter().getClass().getName();
        if(clsName.equals(LoadDeliveryPersonAdapter.class.getName()))
        {
            mSelectDeliveryPerson = (LoadDeliveryEntity)parent.getAdapter().getItem(position);
            edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            // After the name is filled in, the cursor moves to its end and the dropdown closes.
            // The field is then made focusable, which onCreate had turned off.
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
            edtDelivery.setFocusable(true);
        }
        else if(clsName.equals(LoadVehicleAdapter.class.getName()))
        {
            mSelectVehicle = (LoadVehicleEntity)parent.getAdapter().getItem(position);
            edtVehicleNumber.setText(mSelectVehicle.getVehicleNumber());
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);
        }
        else
        {
            mSelectWareHouse = (WareHouseEntity)parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }

    /**
     * 解析卸货单明细
     *
     * @param jsonObject jsonObject
     * @throws Exception jsonObject 转换成 mListLoadVehicleBill 的异常
     */
    protected void parseDetail(JSONObject jsonObject) throws Exception {
        // Every JSON key that has a non-null value is copied into ContentValues as a string. Empty
        // keys and JSON null values are left out of what setValues receives.
        VehicleProductDetailEntity_MPU detail = new VehicleProductDetailEntity_MPU();
        ContentValues value = new ContentValues();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = TextUtils.valueOfNoNull(keys.next());
            if (!TextUtils.isEmpty(key) && !jsonObject.isNull(key)) {
                value.put(key,TextUtils.valueOfNoNull(jsonObject.get(key)));
            }
        }
        detail.setValues(value);
        // 需要把实卸数量自动规为0
        detail.setFactLoadCount("0");
        mListLoadVehicleBill.add(detail);

        // The key is a plain concatenation of product ID and stock status, so "P7" with "01" gives
        // "P701". A second line with the same pair replaces the map entry, while both lines stay
        // in the list.
        mPidStatusUseTypeKeyAndEntityMap.put(detail.getProductID() + detail.getStockSatus(), detail);
    }

    /**
     * 根据卸货单不同状态显示不同按钮
     */
    protected void showBtnByStatu() {
        // The status extra must be present, because a switch on a null String throws
        // NullPointerException. "01" leaves every button visible, "02" hides submit and
        // apply-cancel, "03" hides submit and the apply-for layout, and any other value changes
        // nothing.
        String billStatuKey = getIntent().getStringExtra(EXTRA_INTENT_OF_BILL_STATU_KEY);
        switch (billStatuKey) {
            case "01":
                break;
            case "02":
                btnRight.setVisibility(View.GONE);
                btnApplyCancel.setVisibility(View.GONE);
                break;
            case "03":
                btnRight.setVisibility(View.GONE);
                layoutShowApplyFor.setVisibility(View.GONE);
                break;
            default:
        }
    }

    /**
     * 打印卸货单明细
     */
    protected void startPrint() {
        // Maps stock-status keys to display names so that each line's status prints as text. A key
        // missing from the map yields a null Good.
        Map<String,String> stockStatus = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys));
        GiveReturnDetailPrintTemplate printTemplate =
                new GiveReturnDetailPrintTemplate(this);
        printTemplate.setInvoiceNumber(mExtraBundleEntity.getUnloadVehiclePlanNumber());
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        List<GiveReturnDetailPrintTemplate.Product> li = new ArrayList<>(mListLoadVehicleBill.size());
        for(VehicleProductDetailEntity_MPU t:mListLoadVehicleBill) {
            GiveReturnDetailPrintTemplate.Product p = new GiveReturnDetailPrintTemplate.Product();
            p.Name = t.getProductName();
            // Product type "02" prints as a gift and any other type prints as saleable.
            if("02".equals(t.getProductTypeKey()))
            {
                p.Type = getString(R.string.label_GiftProduct);
            }
            else
            {
                p.Type = getString(R.string.label_CanSale);
            }
            // When this setting is on, the type label is also prefixed to the name. For example,
            // label G and name Cola become "[G]Cola".
            if(CM01_LesseeCM.is装车申请是否需要显示UseType())
            {
                p.Name = String.format("[%s]%s",p.Type,p.Name);
            }
            p.Good = stockStatus.get(t.getStockSatus());
            // The printed quantity comes from the line's Count, not from the fact-load count that
            // parseDetail sets to zero. Lines whose count is 0 are left off the printout.
            p.Count=NumberUtils.getInt(t.getCount());
            p.Unit=t.getProductUnit();
            if(Utils.obj2int(p.Count,0)!=0){
                li.add(p);
            }
        }
        printTemplate.setProductList(li);
        PrintHelper.Print(this,printTemplate);
    }

}
