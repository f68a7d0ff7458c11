/*
 * Backs a screen that shows a vehicle give-back (unloading) bill and can print it. onCreate
 * connects the vehicle, return-warehouse and delivery-person pickers to their adapters, and
 * onItemClick stores whichever entity was picked. parseDetail takes one JSON detail row and puts
 * it both in mListLoadVehicleBill and in the map keyed by product ID plus stock status.
 * initBigOrSmallPackProductData reads that list and map, so it must run after the rows are parsed;
 * it builds mAllConventProduct by pairing big-pack and small-pack rows. startPrint prints
 * mAllConventProduct, and showBtnByStatu hides controls according to the bill status taken from
 * the intent.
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
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v007v.print.GiveReturnDetailPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;

import org.json.JSONObject;

/**
 * Suppresses the lint check that flags an Activity subclass not declared in the manifest.
 */
@SuppressLint("Registered")
public class AbsBaseUnLoadingDetailActivity extends VSfaBaseActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener {


    /**
     * Intent extra keys; of these four, this class reads only the bill-status key, in
     * showBtnByStatu.
     */
    public static final String EXTRA_INTENT_ON_VHEICLE_UNINSTALL_JSON = "接受外界传递的卸货json对象";
    public static final String EXTRA_INTENT_OF_BILL_STATU_KEY = "还货单状态key";
    public static final String EXTRA_INTENT_IS_ONLY_SHOW = "还货单是否只能查看";
    public static final String EXTRA_INTENT_IS_APPLY_RETURN_KEY = "是否申请还货操作key";
    protected UnLoadingBillDetailAdapter mInnerAdapter;
    public LoadDeliveryPersonAdapter mDeliveryPersonAdapter;
    protected Button btnPrint;
    public TextView txvTitle;
    public Button btnRight;
    public AutoCompleteTextView edtVehicleNumber;
    public AutoCompleteTextView edtDelivery;
    public AutoCompleteTextView edtPickWareHouse;
    public LoadVehicleAdapter mVehicleAdapter;
    public SelectWareHouseAdapter mWareHouseAdapter;

    public List<WareHouseEntity> mWareHouseEntities;
    protected WareHouseEntity mSelectWareHouse;
    /**
     * Passed to LoadVehicleAdapter in onCreate, so it has to exist before onCreate runs.
     */
    public List<LoadVehicleEntity> mLoadVehicles = new ArrayList<>();
    public LoadVehicleEntity mSelectVehicle;

    /**
     * startPrint reads the plan number from this entity, so it must be set before printing.
     */
    protected VehicleGiveBackEntity mExtraBundleEntity;//外界接受过来的申请还货单对象
    public List<LoadDeliveryEntity> mDeliveryPersons = new ArrayList<>();
    public LoadDeliveryEntity mSelectDeliveryPerson;
    /**
     * Filled only by appends in initBigOrSmallPackProductData; this is the list that startPrint
     * prints.
     */
    protected final ArrayList<VehicleProductDetailEntity> mAllConventProduct = new ArrayList<>();

    public NLevelRecyclerTreeView mListView;
    /**
     * Raw rows as parsed by parseDetail; each has its fact load count forced to "0".
     */
    protected List<VehicleProductDetailEntity> mListLoadVehicleBill = new ArrayList<>();
    protected boolean is_with_out_bill_operate = false;//是否无单操作，true：无单进行操作
    protected LinearLayout layoutShowApplyFor;
    protected Button btnApplyCancel;
    //键为产品ID+库存状态
    protected Map<String, VehicleProductDetailEntity> mPidStatusUseTypeKeyAndEntityMap = new HashMap<>();

    /**
     * 根据大小包装转换关系整理出用于显示的产品列表，
     * 缺少对应的大包装或小包装明细时生成数量为0的虚拟明细
     */
    protected void initBigOrSmallPackProductData() {
        // The first map is keyed by small-pack product ID and yields the big-pack ID; the second
        // is keyed by big-pack ID and yields the small-pack ID.
        Map<String, RS06_ProductConvertEntity> allProductConvertsWithSmallPid = new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithSmallPid();
        Map<String, RS06_ProductConvertEntity> allProductConvertsWithBigPid = new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithBigPid();
        // Small-pack and plain SKU rows go into mAllConventProduct with their big-pack row linked
        // through bigPackEntity. A big-pack row that has a small-pack partner is not added itself,
        // so it appears only through that link.
        for (VehicleProductDetailEntity lvp : mListLoadVehicleBill) {
            //是否为别人的小包装产品
            RS06_ProductConvertEntity bigPid = allProductConvertsWithSmallPid.get(lvp.getProductID());
            // A null result means this row is nobody's small pack.
            if (bigPid == null) {
                //本身是SKU则直接显示
                if (lvp.getProductID().equals(lvp.getSKU())) {
                    mAllConventProduct.add(lvp);
                    continue;
                }

                //再判断是否为别人的大包装产品
                RS06_ProductConvertEntity smallPid = allProductConvertsWithBigPid.get(lvp.getProductID());
                // A row with no conversion in either direction is shown as it is.
                if (smallPid == null) {
                    mAllConventProduct.add(lvp);
                    continue;
                }
                //只有尚无对应的小包装明细时才生成虚拟的小包装明细
                if (mPidStatusUseTypeKeyAndEntityMap.get(smallPid.getSamllPackProductID() + lvp.getStockSatus()) == null) {
                    ProductEntity productEntity = new ProductEntity.ProductEntityDao(this).getProductDetail(smallPid.getSamllPackProductID());
                    // If the small product can't be loaded, the big-pack row is shown by itself
                    // instead.
                    if (productEntity == null) {
                        LogEx.w("卸车申请单详细尝试获取对应虚假的小产品数据失败则直接只显示大包装产品对应的申请单（一般是因为小产品没有分配给此客户）"
                                , "小产品ID为：", smallPid.getSamllPackProductID());
                        mAllConventProduct.add(lvp);
                        continue;
                    }
                    // Placeholder small-pack row with zero counts and product data from
                    // ProductEntity. It takes the status and use type of the big row and links to
                    // it, so printing can fall back to the big-pack count.
                    VehicleProductDetailEntity tmpBean = new VehicleProductDetailEntity();
                    tmpBean.setFactLoadCount("0");
                    tmpBean.setCount("0");
                    tmpBean.setProductID(smallPid.getSamllPackProductID());
                    tmpBean.setProductName(productEntity.getProductName());
                    tmpBean.setStockSatus(lvp.getStockSatus());//状态与大包装相同
                    tmpBean.setProductTypeKey(productEntity.getProductTypeKey());
                    tmpBean.setProductUnit(productEntity.getProductUnit());
                    tmpBean.setBatch(productEntity.getBatch());
                    tmpBean.setBarcode(productEntity.getBarCode());
                    tmpBean.setBigPackEntity(lvp);//关联大包装
                    tmpBean.setUseTypeKey(lvp.getUseTypeKey());
                    tmpBean.setSKU(tmpBean.getProductID());//自己就是自己的SKUid
                    // Registering the placeholder prevents a second one for the same small ID and
                    // status.
                    mPidStatusUseTypeKeyAndEntityMap.put(tmpBean.getProductID() + tmpBean.getStockSatus(), tmpBean);
                    mAllConventProduct.add(tmpBean);
                }
                continue;
            }

            //到了这里，说明lvp为别人的小包装
            if (!lvp.getProductID().equals(lvp.getSKU())) {
                LogEx.e(getClass().getSimpleName(), "大小包装关系异常! 自己不是SKU,但是却又是别人的小产品!", lvp, bigPid);
            }
            mAllConventProduct.add(lvp);

            //明细中没有对应的大包装时，生成一个虚拟的大包装明细
            VehicleProductDetailEntity hasLoadDetail = mPidStatusUseTypeKeyAndEntityMap.get(bigPid.getBigPackProductID() + lvp.getStockSatus());
            if (hasLoadDetail == null) {
                ProductEntity productEntity = new ProductEntity.ProductEntityDao(this).getProductDetail(bigPid.getBigPackProductID());
                if (productEntity == null) {
                    LogEx.w("卸车申请单详细尝试获取小产品对应的大包装数据时失败"
                            , "小产品ID为：", lvp.getProductID()
                            , "大产品ID为：", bigPid.getBigPackProductID()
                    );
                    // The small row stays in the list, but without a big-pack link.
                    continue;
                }
                // This placeholder big-pack row is never added to mAllConventProduct; it can be
                // reached only through the small row's bigPackEntity and the map.
                hasLoadDetail = new VehicleProductDetailEntity();
                hasLoadDetail.setFactLoadCount("0");
                hasLoadDetail.setCount("0");
                hasLoadDetail.setProductID(bigPid.getBigPackProductID());
                hasLoadDetail.setProductName(productEntity.getProductName());
                hasLoadDetail.setStockSatus(lvp.getStockSatus());//状态与小包装相同
                hasLoadDetail.setProductTypeKey(productEntity.getProductTypeKey());
                hasLoadDetail.setProductUnit(productEntity.getProductUnit());
                hasLoadDetail.setBatch(productEntity.getBatch());
                hasLoadDetail.setBarcode(productEntity.getBarCode());
                hasLoadDetail.setUseTypeKey(lvp.getUseTypeKey());
                hasLoadDetail.setSKU(lvp.getProductID());//SKU为对应的小包装
                mPidStatusUseTypeKeyAndEntityMap.put(hasLoadDetail.getProductID() + hasLoadDetail.getStockSatus(), hasLoadDetail);
            }
            lvp.setBigPackEntity(hasLoadDetail);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below.
        setContentView(R.layout.vehicle_loading_detail);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(this);

        edtVehicleNumber = (AutoCompleteTextView) this.findViewById(R.id.edtVehicleNumber);
        // Turning focus off sends taps on the field to the click listener instead of opening text
        // entry; onItemClick turns focus back on once an item is picked.
        edtVehicleNumber.setFocusable(false);
        edtVehicleNumber.setFocusableInTouchMode(false);
        edtVehicleNumber.setOnClickListener(this);
        edtVehicleNumber.setThreshold(1);
        mVehicleAdapter = new LoadVehicleAdapter(this, mLoadVehicles);
        edtVehicleNumber.setAdapter(mVehicleAdapter);
        edtVehicleNumber.setOnItemClickListener(this);

        //还货仓库
        TextView txvWarehouseName = (TextView) this.findViewById(R.id.txvWarehouseName);
        txvWarehouseName.setText(R.string.label_HuanProdutStock);
        edtPickWareHouse = (AutoCompleteTextView) this.findViewById(R.id.edtPickWareHouse);
        edtPickWareHouse.setThreshold(1);
        edtPickWareHouse.setFocusable(false);
        edtPickWareHouse.setFocusableInTouchMode(false);
        edtPickWareHouse.setOnClickListener(this);
        // The warehouse list is loaded from the database once, and the adapter is built over that
        // list.
        mWareHouseEntities = new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList();
        mWareHouseAdapter = new SelectWareHouseAdapter(this, mWareHouseEntities);
        edtPickWareHouse.setAdapter(mWareHouseAdapter);
        edtPickWareHouse.setOnItemClickListener(this);

        edtDelivery = (AutoCompleteTextView) this.findViewById(R.id.edtSendPerson);
        edtDelivery.setThreshold(1);
        edtDelivery.setFocusable(false);
        edtDelivery.setFocusableInTouchMode(false);
        edtDelivery.setOnClickListener(this);
        mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this, mDeliveryPersons);
        edtDelivery.setAdapter(mDeliveryPersonAdapter);
        edtDelivery.setOnItemClickListener(this);
        // The tree view is only found here; this class never fills it.
        mListView = (NLevelRecyclerTreeView) findViewById(R.id.listView);
    }

    /**
     * Empty here, so clicks on the back button, the right button and the three picker fields do
     * nothing unless a subclass overrides this method.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch compares exact adapter class names, so a subclass of one of these adapters
        // would fall through to the warehouse branch.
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
        } else {//选中仓库
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }

    /**
     * Copies every key of the JSON row as a string into ContentValues and loads them into a new
     * entity. The row is appended to the list and stored in the map; a later row with the same
     * product ID and status replaces the map entry, but both rows stay in the list.
     */
    protected void parseDetail(JSONObject obj) throws Exception {
        VehicleProductDetailEntity entity = new VehicleProductDetailEntity();
        ContentValues contentValues = new ContentValues();
        Iterator<String> keysIterator = obj.keys();
        while (keysIterator.hasNext()) {
            String key = TextUtils.valueOfNoNull(keysIterator.next());
            // Empty keys and JSON null values are skipped, so those columns stay unset on the
            // entity.
            if (TextUtils.isEmpty(key) || obj.isNull(key)) {
                continue;
            }
            Object value = obj.get(key);
            contentValues.put(key, TextUtils.valueOfNoNull(value));
        }
        entity.setValues(contentValues);
        entity.setFactLoadCount("0");

        //加入到list里面
        mListLoadVehicleBill.add(entity);

        // The key is product ID concatenated with stock status; for example, product "P1" with
        // status "01" gives the key "P101".
        mPidStatusUseTypeKeyAndEntityMap.put(entity.getProductID() + entity.getStockSatus(), entity);
    }

    //是否显示依据还货单的还货状态设置相关按钮的显示
    protected void showBtnByStatu() {
        // The status extra must be present, because switching on a null String throws a
        // NullPointerException.
        String statu = getIntent().getStringExtra(EXTRA_INTENT_OF_BILL_STATU_KEY);
        switch (statu) {
            // Status "01" leaves every control visible; any status not listed here changes
            // nothing.
            case "01"://申请过来的还货单
                //1有添加按钮，且操作区域显示
                break;
            case "02"://审批通过的还货单
                btnRight.setVisibility(View.GONE);
                // btnApplyCancel and layoutShowApplyFor are never assigned in this class, so they
                // must be set before this method runs.
                btnApplyCancel.setVisibility(View.GONE);
                break;
            case "03"://取消的审核单
                btnRight.setVisibility(View.GONE);
                layoutShowApplyFor.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 直接通过PrintHelper.Print(this,printTemplate)调起打印
     */
    protected void startPrint() {
        // Prints the output of initBigOrSmallPackProductData, so that method must have run before
        // this one.
        List<VehicleProductDetailEntity> productList = mAllConventProduct;
        // Maps each stock status key to the text printed in the condition column.
        final Map<String, String> goodStatusMap = DBHelper.getStringMap(
                DBHelper.getCursor(R.string.sql_get_stock_statu_keys));

        GiveReturnDetailPrintTemplate printTemplate = new GiveReturnDetailPrintTemplate(this);
        printTemplate.setInvoiceNumber(mExtraBundleEntity.getUnloadVehiclePlanNumber());
        // The operator is the last logged-in person, and the time comes from the app's inner
        // clock.
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        List<GiveReturnDetailPrintTemplate.Product> tProductList = new ArrayList<>(productList.size());

        for (VehicleProductDetailEntity product : productList) {
            GiveReturnDetailPrintTemplate.Product tProduct = new GiveReturnDetailPrintTemplate.Product();

            tProduct.Name = product.getProductName();

            //"02"为赠品
            if ("02".equals(product.getProductTypeKey())) {
                tProduct.Type = getString(R.string.label_GiftProduct);
            } else {
                tProduct.Type = getString(R.string.label_CanSale);
            }

            // When the lessee setting is on, the type is shown as a prefix, for example
            // "[Gift]Name".
            if (CM01_LesseeCM.is装车申请是否需要显示UseType()) {
                tProduct.Name = String.format("[%s]%s", tProduct.Type, tProduct.Name);
            }
            tProduct.Good = goodStatusMap.get(product.getStockSatus());
            tProduct.Count = NumberUtils.getInt(product.getCount());
            tProduct.Unit = product.getProductUnit();

            // Example with a big-pack link: small count 0 and big count 2 prints 2 in the big
            // unit. Small 5 and big 1 prints 5 plus a big column of 1. Small 5 and big 0 prints
            // only the 5.
            VehicleProductDetailEntity bigPackProduct = product.getBigPackEntity();
            if (bigPackProduct != null) {
                if (Utils.obj2int(tProduct.Count, 0) == 0) {//为0时使用大单位
                    tProduct.Unit = bigPackProduct.getProductUnit();
                    tProduct.Count = NumberUtils.getInt(bigPackProduct.getCount());
                } else if (Utils.obj2int(bigPackProduct.getCount(), 0) != 0) {//等于0时不显示大单位
                    tProduct.BigUnit = bigPackProduct.getProductUnit();
                    tProduct.BigCount = NumberUtils.getInt(bigPackProduct.getCount());
                }
            }

            // Lines that still have a zero count are dropped, for example when both the small and
            // big counts are 0.
            if (Utils.obj2int(tProduct.Count, 0) != 0)
                tProductList.add(tProduct);
        }
        printTemplate.setProductList(tProductList);

        // The template is handed to PrintHelper, which starts the actual printing.
        PrintHelper.Print(this, printTemplate);
    }


}
