/*
 * Base screen for the detail view of a vehicle unloading bill, with the vehicle, return-warehouse
 * and delivery-person pickers, the product tree and printing. onCreate inflates the layout and
 * wires the three click-only AutoCompleteTextViews to their adapters. onItemClick stores whichever
 * item was picked. Subclasses pass each JSON bill line to parseDetail, which fills
 * mListLoadVehicleBill and the composite-key map. initBigOrSmallPackProductData then links small
 * and big packs, adding placeholder lines where needed, and builds mAllConventProduct, which
 * startPrint turns into print rows.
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
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v007v.print.ApplyForBillDetailPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;

import org.json.JSONObject;

/**
 * 装（卸）车管理 详细界面
 */
@SuppressLint("Registered")
public class UnloadingBaseDetailActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    protected Button btnPrint;

    /**
     * Hidden by showBtnByStatu for status "02". onCreate does not assign it, so it must be
     * non-null before that call.
     */
    protected Button btnApplyCancel;

    /**
     * Hidden by showBtnByStatu for status "03". It must be assigned before that call, as onCreate
     * leaves it null.
     */
    protected LinearLayout layoutShowApplyFor;

    //vehicle_loading_detail
    public TextView txvTitle;
    /**
     * Submit button. It uses the same no-repeat listener as the back button and is hidden for
     * statuses "02" and "03".
     */
    public Button btnRight;

    /**
     * These three fields are pickers only. Their text is set from the selected entity in
     * onItemClick.
     */
    public AutoCompleteTextView edtVehicleNumber;
    public AutoCompleteTextView edtPickWareHouse;
    public AutoCompleteTextView edtDelivery;
    public NLevelRecyclerTreeView mListView;

    /**
     * Display and print list built by initBigOrSmallPackProductData. It is final and never cleared
     * here, so running that method again appends to it instead of rebuilding it.
     */
    protected final ArrayList<VehicleProductDetailEntity> mAllConventProduct = new ArrayList<>();

    //车辆列表
    public List<LoadVehicleEntity> mLoadVehicles = new ArrayList<>();

    //送货人员
    public List<LoadDeliveryEntity> mDeliveryPersons = new ArrayList<>();

    //选择的车辆
    public LoadVehicleEntity mSelectVehicle;

    //选择的送货人员
    public LoadDeliveryEntity mSelectDeliveryPerson;

    //选择的仓库
    protected WareHouseEntity mSelectWareHouse;

    /**
     * Filled once in onCreate with every warehouse that is not a vehicle warehouse.
     */
    public List<WareHouseEntity> mWareHouseEntities;

    //适配器
    public LoadVehicleAdapter mVehicleAdapter; //车辆
    public SelectWareHouseAdapter mWareHouseAdapter;//仓库
    public LoadDeliveryPersonAdapter mDeliveryPersonAdapter;//送货员

    /**
     * Parsed bill lines in arrival order, duplicates included. Each has FactLoadCount reset to "0"
     * by parseDetail.
     */
    protected List<VehicleProductDetailEntity> mListLoadVehicleBill = new ArrayList<>();//申请单详细数据
    /**
     * startPrint reads the bill number, vehicle, warehouse and maker from this, so it must be set
     * before printing.
     */
    protected VehicleGiveBackEntity mExtraBundleEntity;
    protected UnloadingDetailAdapter mInnerAdapter;

    protected boolean is_with_out_bill_operate = false;//默认为false

    /**
     * The key is ProductID followed directly by StockSatus and UseTypeKey with no separator.
     * A later line with the same key replaces the earlier one here, while
     * mListLoadVehicleBill keeps both.
     */
    protected Map<String, VehicleProductDetailEntity> mPidStatusUseTypeKeyAndEntityMap = new HashMap<>();

    public static final String EXTRA_INTENT_IS_ONLY_SHOW = "还货单是否只能查看";
    /**
     * Read by showBtnByStatu. Its values "02" and "03" choose which controls to hide.
     */
    public static final String EXTRA_INTENT_OF_BILL_STATU_KEY = "还货单状态key";
    public static final String EXTRA_INTENT_ON_VHEICLE_UNINSTALL_JSON = "接受外界传递的卸货json对象";
    public static final String EXTRA_INTENT_IS_APPLY_RETURN_KEY = "是否申请还货操作key";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_loading_detail);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        txvTitle = (TextView) findViewById(R.id.txvTitle);

        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        //申请单_详细 申请车辆
        edtVehicleNumber = (AutoCompleteTextView) findViewById(R.id.edtVehicleNumber);
        // With focus disabled the keyboard never opens. A tap reaches onClick through
        // OnNoRepeatClickListener, and the dropdown appears only if that handler shows it.
        edtVehicleNumber.setFocusable(false);
        edtVehicleNumber.setFocusableInTouchMode(false);
        edtVehicleNumber.setOnClickListener(new OnNoRepeatClickListener(this));
        edtVehicleNumber.setThreshold(1);//输入一个字符就开始搜索
        // The vehicle adapter is built over mLoadVehicles, which starts empty here.
        mVehicleAdapter = new LoadVehicleAdapter(this, mLoadVehicles);
        edtVehicleNumber.setAdapter(mVehicleAdapter);
        edtVehicleNumber.setOnItemClickListener(this);
        ((TextView)findViewById(R.id.txvVehicle)).setText(TextUtils.getString(R.string.z2087));

        //申请单_详细 还货仓库
        ((TextView)findViewById(R.id.txvWarehouseName)).setText(R.string.label_HuanProdutStock);
        edtPickWareHouse = (AutoCompleteTextView)findViewById(R.id.edtPickWareHouse);
        edtPickWareHouse.setThreshold(1);
        edtPickWareHouse.setFocusable(false);
        edtPickWareHouse.setFocusableInTouchMode(false);
        edtPickWareHouse.setOnClickListener(new OnNoRepeatClickListener(this));
        // Queried once at creation, so warehouses added later appear only when the screen is
        // recreated.
        mWareHouseEntities = new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList();//获取非[车仓]类型的 所有仓库
        mWareHouseAdapter = new SelectWareHouseAdapter(this,mWareHouseEntities);
        edtPickWareHouse.setAdapter(mWareHouseAdapter);
        edtPickWareHouse.setOnItemClickListener(this);

        //申请单_详细 送货人员
        edtDelivery = (AutoCompleteTextView) findViewById(R.id.edtSendPerson);
        edtDelivery.setThreshold(1);
        edtDelivery.setFocusable(false);
        edtDelivery.setFocusableInTouchMode(false);
        edtDelivery.setOnClickListener(new OnNoRepeatClickListener(this));
        mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this,mDeliveryPersons);
        edtDelivery.setAdapter(mDeliveryPersonAdapter);
        edtDelivery.setOnItemClickListener(this);

        mListView = (NLevelRecyclerTreeView) findViewById(R.id.listView);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The exact runtime class names of the adapters are compared. A subclass of either adapter
        // falls through to the warehouse branch and its item is cast to WareHouseEntity.
        if(parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {//送货人
            mSelectDeliveryPerson = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            edtDelivery.setSelection(edtDelivery.length());
            // The dropdown is closed before the field becomes focusable again after the selection
            // text is written.
            edtDelivery.dismissDropDown();//先让下拉框隐藏
            edtDelivery.setFocusable(true);

        }else if(parent.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName())){//车辆
            mSelectVehicle = (LoadVehicleEntity) parent.getAdapter().getItem(position);
            edtVehicleNumber.setText(mSelectVehicle.getVehicleNumber());
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);

        }else {//仓库
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }

    }

    /**
     * 卸货单详情界面。
     * 大pid和小pid的处理,接口数据中有大小包装的pid时要判断，如果对象为空那就要传一个虚假的用来显示
     * @see RS06_ProductConvertEntity
     */
    protected void initBigOrSmallPackProductData(){

        // The two conversion maps look up a product by its small-pack and by its big-pack id.
        // parseDetail must already have run for every line, because partner lines are found
        // through mPidStatusUseTypeKeyAndEntityMap.
        Map<String/*small_pid*/, RS06_ProductConvertEntity> allProductConvertsWithSmallPid = (new RS06_ProductConvertEntity.DAO(this)).getAllProductConvertsWithSmallPid();
        Map<String/*big_pid*/, RS06_ProductConvertEntity> allProductConvertsWithBigPid = (new RS06_ProductConvertEntity.DAO(this)).getAllProductConvertsWithBigPid();

        //构建好Big与Small的双向引用关系
        for (VehicleProductDetailEntity entity: mListLoadVehicleBill) {

            // A line that is not listed as anyone's small pack takes the branch below and then
            // skips to the next line.
            RS06_ProductConvertEntity productConvertEntity = allProductConvertsWithSmallPid.get(entity.getProductID());
            if (productConvertEntity == null) {//不是别人的小包装
                // A product that is its own SKU is shown as it is and gets no big-pack link, even
                // when the table lists it as a big pack.
                if(entity.getProductID().equals(entity.getSKU())){//sku是自己
                    mAllConventProduct.add(entity);

                }else {//获取productID是否是大包装数据
                    productConvertEntity = allProductConvertsWithBigPid.get(entity.getProductID());
                    if(productConvertEntity == null) {//如果大小包装也找不到。
                        mAllConventProduct.add(entity);
                    }else{
                        // The small partner must share the stock status and use type. For big pid
                        // "B", status "1" and use "A", the lookup key is the small pid followed by
                        // "1A".
                        VehicleProductDetailEntity smallEntity = mPidStatusUseTypeKeyAndEntityMap.get(productConvertEntity.getSamllPackProductID() + entity.getStockSatus() + entity.getUseTypeKey());

                        // When a real small line exists, the big line itself is not added here. It
                        // is reached through that small line's bigPackEntity, which the small-pack
                        // branch sets.
                        if(smallEntity == null){
                            //如果是大包装那就要传一个虚拟的小包装进来
                            ProductEntity productEntity = new ProductEntity.ProductEntityDao(this).getProductDetail(productConvertEntity.getSamllPackProductID());
                            // If there is no product row for the small pid, no placeholder can be
                            // built, so the big line is listed directly.
                            if( productEntity == null ){//为空的话那就只显示大包装
                                LogEx.w("卸车申请单详细尝试获取对应虚假的小产品数据失败则直接只显示大包装产品对应的申请单（一般是因为小产品没有分配给此客户）",
                                        "小产品ID为：", productConvertEntity.getSamllPackProductID());
                                mAllConventProduct.add(entity);
                            }else {
                                smallEntity = new VehicleProductDetailEntity();
                                // Placeholder counts are "0", so startPrint prints the big pack's
                                // count and unit on this row instead.
                                smallEntity.setFactLoadCount("0");
                                smallEntity.setCount("0");
                                smallEntity.setProductID(productConvertEntity.getSamllPackProductID());
                                smallEntity.setProductName(productEntity.getProductName());
                                smallEntity.setStockSatus(entity.getStockSatus());
                                smallEntity.setProductTypeKey(productEntity.getProductTypeKey());
                                smallEntity.setProductUnit(productEntity.getProductUnit());
                                smallEntity.setBatch(productEntity.getBatch());
                                smallEntity.setBarcode(productEntity.getBarCode());
                                smallEntity.setBigPackEntity(entity);
                                smallEntity.setUseTypeKey(entity.getUseTypeKey());
                                // A placeholder small pack is its own SKU. It goes into the map so
                                // that a later big line with the same key reuses it.
                                smallEntity.setSKU(smallEntity.getProductID());//新的小包装的sku是自己,新的那个肯定是SKU
                                mPidStatusUseTypeKeyAndEntityMap
                                        .put(smallEntity.getProductID() + smallEntity.getStockSatus() + smallEntity.getUseTypeKey(), smallEntity);
                                mAllConventProduct.add(smallEntity);
                            }
                        }

                    }
                }
                // Skips the small-pack handling below, which assumes productConvertEntity came
                // from the small-pid map.
                continue;
            }

            // A small pack that is not its own SKU is only logged, and it is still processed
            // normally.
            if (!entity.getProductID().equals(entity.getSKU())) {
                LogEx.w(getClass().getSimpleName(), "大小包装关系异常! 自己不是SKU," + "但是却又是别人的小产品!", entity, productConvertEntity);
            }

            // Every small-pack line is listed, whether or not a big partner is found for it.
            mAllConventProduct.add(entity);


            // The partner may be a real bill line or a placeholder made by an earlier small line
            // with the same key. Two such small lines then share one big entity.
            VehicleProductDetailEntity bigEntity = mPidStatusUseTypeKeyAndEntityMap.get(productConvertEntity.getBigPackProductID() + entity.getStockSatus() + entity.getUseTypeKey());
            if (bigEntity == null) {
                //如果是小包装那就要传一个虚拟的大包装进来
                ProductEntity productEntity = new ProductEntity.ProductEntityDao(this)
                        .getProductDetail(productConvertEntity.getBigPackProductID());
                // With no product row for the big pid, the small line stays listed without a big
                // link, because continue skips the linking step.
                if( productEntity == null ){//为空的话那就直接不用处理了
                    LogEx.w("卸车申请单详细尝试获取小产品对应的大包装数据时失败",
                            "小产品ID为：", entity.getProductID(), "大产品ID为：", productConvertEntity.getBigPackProductID());
                    continue;
                }
                bigEntity = new VehicleProductDetailEntity();
                bigEntity.setFactLoadCount("0");
                bigEntity.setCount("0");
                bigEntity.setProductID(productConvertEntity.getBigPackProductID());
                bigEntity.setProductName(productEntity.getProductName());
                bigEntity.setStockSatus(entity.getStockSatus());
                bigEntity.setProductTypeKey(productEntity.getProductTypeKey());
                bigEntity.setProductUnit(productEntity.getProductUnit());
                bigEntity.setBatch(productEntity.getBatch());
                bigEntity.setBarcode(productEntity.getBarCode());
                bigEntity.setUseTypeKey(entity.getUseTypeKey());
                // Unlike the placeholder small pack, a placeholder big pack takes the small pack's
                // id as its SKU.
                bigEntity.setSKU(entity.getProductID());//新的大包装的sku是别人
                mPidStatusUseTypeKeyAndEntityMap
                        .put(bigEntity.getProductID() + bigEntity.getStockSatus() + bigEntity.getUseTypeKey(), bigEntity);
            }

            // startPrint reads this link to merge the big count into the small row.
            entity.setBigPackEntity(bigEntity);
        }
    }

    /**
     * Every JSON member with a non-empty key and a non-null value is copied as a string into
     * ContentValues. Members with null values are left out, so the entity has no value for them.
     */
    protected void parseDetail(JSONObject jsonObject)throws Exception{//构建申请单详细对象
        VehicleProductDetailEntity detail = new VehicleProductDetailEntity();
        ContentValues values = new ContentValues();
        Iterator<String> iterator = jsonObject.keys();
        while(iterator.hasNext()){
            String key = TextUtils.valueOfNoNull(iterator.next());
            if(!TextUtils.isEmpty(key)) {
                if(!jsonObject.isNull(key))
                    values.put(key, TextUtils.valueOfNoNull(jsonObject.get(key)));
            }
        }
        // setFactLoadCount runs after setValues, so any FactLoadCount in the JSON is replaced with
        // "0".
        detail.setValues(values);
        detail.setFactLoadCount("0");
        // The list keeps every line, while the map below keeps only the last line for each key.
        mListLoadVehicleBill.add(detail);
        // Last write wins for the same ProductID, stock status and use type.
        mPidStatusUseTypeKeyAndEntityMap.put(detail.getProductID() + detail.getStockSatus() + detail.getUseTypeKey(), detail);
    }

    protected void showBtnByStatu() {
        // Any status other than "02" or "03" leaves every control visible.
        String currentStatuKey = TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_INTENT_OF_BILL_STATU_KEY));
        switch (currentStatuKey){
            case "02" : {//隐藏掉提交和撤销的按钮
                btnRight.setVisibility(View.GONE);
                btnApplyCancel.setVisibility(View.GONE);
                break;
            }
            case "03": {//隐藏掉提交和申请信息区域
                btnRight.setVisibility(View.GONE);
                layoutShowApplyFor.setVisibility(View.GONE);
                break;
            }
            default:{}
        }
    }

    protected void startPrint(){

        DBHelper.getStringMap(DBHelper.getCursor(
                R.string.sql_get_stock_statu_keys));

        ApplyForBillDetailPrintTemplate printTemplate = new ApplyForBillDetailPrintTemplate(this, false);
        // mExtraBundleEntity must be non-null here, or printing fails before the template is
        // filled.
        printTemplate.setInvoiceNumber(mExtraBundleEntity.getUnloadVehiclePlanNumber());
        printTemplate.setVehicleNumber(mExtraBundleEntity.getVehicleNumber());
        printTemplate.setWarehouseName(mExtraBundleEntity.getWarehouseName());
        printTemplate.setMakerPersonName(mExtraBundleEntity.getPersonName());
        // Operator and time come from the current login and the app clock, not from the bill.
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());

        // Rows follow mAllConventProduct, so nothing prints unless initBigOrSmallPackProductData
        // has run.
        List<ApplyForBillDetailPrintTemplate.Product> productList = new ArrayList<ApplyForBillDetailPrintTemplate.Product>(mAllConventProduct.size());
        for(VehicleProductDetailEntity product : mAllConventProduct){
            ApplyForBillDetailPrintTemplate.Product printProduct = new ApplyForBillDetailPrintTemplate.Product();
            printProduct.Status = VSfaConfig.getStockSatusMap().get(product.getStockSatus());
            printProduct.Name = product.getProductName();
            // When the lessee setting is on, the name gets a prefix, for example "[long use-type
            // name]product name".
            if(CM01_LesseeCM.is装车申请是否需要显示UseType()) {
                printProduct.Name = String.format("[%s]%s", C042.getUseTypeLongName(product.getUseTypeKey()), printProduct.Name);
            }
            printProduct.Count = NumberUtils.getInt(product.getCount());
            printProduct.Unit = product.getProductUnit();
            VehicleProductDetailEntity bigPackEntity = product.getBigPackEntity();
            // Small count 0 and big count 2 give one row of 2 in the big unit. Small 5 and big 2
            // give Count 5 with BigCount 2. Small 5 and big 0 give only the small count.
            if (bigPackEntity != null) {
                int smallCount = Utils.obj2int(printProduct.Count,0);
                if (smallCount == 0) // 如果小包装数量为0则改为显示大包装
                {
                    printProduct.Unit = bigPackEntity.getProductUnit();
                    printProduct.Count = NumberUtils.getInt(bigPackEntity.getCount());
                }else if(Utils.obj2int(bigPackEntity.getCount(),0) != 0){
                    printProduct.BigUnit = bigPackEntity.getProductUnit();
                    printProduct.BigCount = NumberUtils.getInt(bigPackEntity.getCount());
                }
            }
            // Rows whose count is still zero after the big-pack swap are dropped, so a placeholder
            // whose big line also has count 0 is not printed.
            if(Utils.obj2int(printProduct.Count,0) != 0) {
                productList.add(printProduct);
            }
        }
        printTemplate.setProductList(productList);

        // A dialog asks whether to print or share before the output is sent.
        printTemplate.printNowAfterShowSelectPrintOrShareDialog(this);
    }

    /**
     * Clicks from btnLeft, btnRight and the three picker fields all arrive here. The body is
     * empty, so they do nothing unless a subclass overrides it.
     */
    @Override
    public void onClick(View view) {
    }
}
