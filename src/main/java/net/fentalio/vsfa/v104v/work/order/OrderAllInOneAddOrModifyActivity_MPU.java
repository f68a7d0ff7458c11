/*
 * Edits an existing assigned order: it fetches the order by the ID passed in the intent, turns the
 * server's product lines into editable items, hosts a fragment that edits them, and sends the
 * edited lines back with a new total. Control runs from onCreate to either an online request or a
 * restore from the saved bundle. It then goes to initDataASync, which builds the fragment and
 * fills the state manager, and to initView, which attaches the fragment. The state manager is
 * created lazily, can be looked up by class through IStateManagerMapper, and is cleared on finish.
 * Saving goes from onSaveClick through validation and a confirm dialog to onSave2server.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAllInOneAddOrModifyActivity_MPU extends VSfaBaseActivity implements IStateManagerMapper
{
    private static final String TAG = "OrderAllInOneAddOrModifyActivity_MPU";
    public static final String EXTRA_KEY_STR_EDIT_MS92_TID = "MS92_TID";
    public static final String DEFAULT_STATIC_WORK_STEP_ID = "";
    /**
     * Lazily creates the single manager instance, so every caller in this activity shares the same
     * order state until finish clears it.
     */
    public OrderAllInOneManager_MPU getStateManager(){
        if(mStateManager != null) return mStateManager;
        return mStateManager = new OrderAllInOneManager_MPU();
    }

    @NonNull
    @Override
    public <T extends IStateManager> T getStateManager(@NonNull Class<T> stateManagerClass) {
        // Only the OrderAllInOneManager_MPU class is served; any other class gets null despite the
        // @NonNull annotation on the method.
        if(stateManagerClass == OrderAllInOneManager_MPU.class) return (T)getStateManager();
        return null;
    }

    @Override
    public void finish() {
        // The manager may never have been created if loading failed early, hence the null check
        // before clear.
        if(mStateManager != null){
            mStateManager.clear();
        }
        super.finish();
    }

    /**
     * Holds the order ID from the intent. A non-empty value is what isInEditMode tests, and it is
     * sent to the server both when loading and when saving.
     */
    private String mMs92Tid;//非空时表示编辑模式
    private boolean isInEditMode(){return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mMs92Tid);}
    private @Nullable OrderAllInOneFragment_MPU mFragment;
    private @Nullable OrderAllInOneManager_MPU mStateManager;
    /**
     * Keeps the raw server payload so it can be parcelled in onSaveInstanceState and used to
     * rebuild the screen without a new request.
     */
    private @Nullable ApiResponseInfo mResponseData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMs92Tid = getIntent().getStringExtra(EXTRA_KEY_STR_EDIT_MS92_TID);
        setContentView(R.layout.order_all_in_one_add_or_modify_activity);
        findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());

        // A fresh start always goes to the server. A recreated activity reuses the parcelled
        // payload when one was saved, and otherwise falls back to a new request.
        if(savedInstanceState == null) {
            onCreate_RequestDataOnline();
        }else {
            ApiResponseInfo responseData = savedInstanceState.getParcelable("mResponseData");
            if(responseData == null) {
                onCreate_RequestDataOnline();
            }else {
                // restoreMode true rebuilds only the fragment and skips refilling the state
                // manager from the payload.
                initDataASync(responseData, true);
            }
        }
    }

    private void onCreate_RequestDataOnline()
    {
        new ParallelAsyncTask4CpuWithDialog(OrderAllInOneAddOrModifyActivity_MPU.this, TextUtils.getString(R.string.f1058)){
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                // With no order ID there is nothing to load, so a message is shown and the
                // activity finishes. That work goes through publishProgress rather than running in
                // the background body.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mMs92Tid))
                {
                    publishProgress(()->{
                        ToastEx.show(TextUtils.getString(R.string.p1408));
                        OrderAllInOneAddOrModifyActivity_MPU.this.finish();
                    });
                    return false;
                }
                LogEx.d(TAG, "请求数据mMs92Tid=", mMs92Tid);
                ApiResponse responseData = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("OrderManage.OrderAssigned.GetOrderAssignedDetail")
                        .addRequestParams("Ms92Tid", mMs92Tid)
                        .request(ApiResponse.class);
                // A missing response or a missing Data field returns false without building the
                // fragment, so the screen stays without content.
                if(responseData == null || responseData.Data == null)
                {
                    return false;
                }
                // The payload is handed on through publishProgress, and initDataASync then starts
                // its own background task with a dialog.
                publishProgress(()->initDataASync(responseData.Data, false));
                return true;
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // mResponseData may still be null here if loading had not finished; onCreate then treats
        // the missing parcel as a reason to request again.
        outState.putParcelable("mResponseData",  mResponseData);
    }

    private static class ApiResponse extends AsyncBaseEntity<ApiResponseInfo> {
    }
    /**
     * Carries the order header fields and its product lines between the server response and the
     * saved instance state.
     */
    private static class ApiResponseInfo implements Parcelable{
        public List<Ts34> ProductList;

        //以下为编辑模式所需数据
        public String CustomerName;
        public String CustomerID;
        public String OrderNumber;//订单号（单据号）
        public String OrderType;//订单类型
        public String Remark;// 订单总的备注信息，可以为空
        public double TotalAmount;//订单总金额（采购）

        public ApiResponseInfo() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them, so both methods must
         * change together. ProductList is given a fresh list first, because readTypedList fills an
         * existing list.
         */
        protected ApiResponseInfo(Parcel in) {
            CustomerName = in.readString();
            CustomerID = in.readString();
            OrderNumber = in.readString();
            OrderType = in.readString();
            Remark = in.readString();
            TotalAmount = in.readDouble();
            in.readTypedList(ProductList = new ArrayList<>(), Ts34.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(CustomerName);
            dest.writeString(CustomerID);
            dest.writeString(OrderNumber);
            dest.writeString(OrderType);
            dest.writeString(Remark);
            dest.writeDouble(TotalAmount);
            dest.writeTypedList(ProductList);
        }

        public static final Creator<ApiResponseInfo> CREATOR = new Creator<ApiResponseInfo>() {
            @Override
            public ApiResponseInfo createFromParcel(Parcel in) {
                return new ApiResponseInfo(in);
            }

            @Override
            public ApiResponseInfo[] newArray(int size) {
                return new ApiResponseInfo[size];
            }
        };
    }
    /**
     * Holds one order line, used both for the server's lines when loading and for the lines sent
     * when saving. In the parcel methods its fields are written and read in a matching order, and
     * Sum is not among them.
     */
    private static class Ts34 implements Parcelable {
        public String Remark;//该条明细的备注信息
        public String UseTypeKey;
        public String StockStatus;//商品库存状态
        //以下为编辑模式所需数据
        public String ProductID;
        public String Count;// '商品数量',
        public String Price;// '采购价'
        public String Sum;// 采购总金额，SUM=COUNT*PRICE， 若赠品，该字段为空

        public Ts34() {
        }

        protected Ts34(Parcel in) {
            Remark = in.readString();
            UseTypeKey = in.readString();
            StockStatus = in.readString();
            ProductID = in.readString();
            Count = in.readString();
            Price = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(Remark);
            dest.writeString(UseTypeKey);
            dest.writeString(StockStatus);
            dest.writeString(ProductID);
            dest.writeString(Count);
            dest.writeString(Price);
        }

        public static final Creator<Ts34> CREATOR = new Creator<Ts34>() {
            @Override
            public Ts34 createFromParcel(Parcel in) {
                return new Ts34(in);
            }

            @Override
            public Ts34[] newArray(int size) {
                return new Ts34[size];
            }
        };
    }

    /**
     * Creates mFragment before convertApi2SubItems runs, because that method returns null while
     * mFragment is unset and needs the fragment's SKU map and customer values.
     */
    private void initDataASync(@NonNull ApiResponseInfo responseData, boolean restoreMode)
    {
        new ParallelAsyncTask4CpuWithDialog(OrderAllInOneAddOrModifyActivity_MPU.this, TextUtils.getString(R.string.h1305)) {
            @Override protected Boolean doInBackground_ProcessIt()
            {
                // These fields are set inside the background body; the view work waits for the
                // publishProgress call at the end.
                mResponseData = responseData;
                mFragment = new OrderAllInOneFragment_MPU();
                mFragment.setArguments(getFragmentArguments(mResponseData));
                if(restoreMode) {
                    LogEx.d(TAG, "initDataASync", "restoreMode");
                }else {
                    LogEx.d(TAG, "initDataASync", "EditMode", "OrderNumber=",responseData.OrderNumber, "TotalAmount=",responseData.TotalAmount, "Remark=",responseData.Remark);
                    getStateManager().setOrderNumber(responseData.OrderNumber);
                    getStateManager().setOrderType(responseData.OrderType);
                    // The total is passed as the string NumberUtils.getPrice produces from the
                    // server's double.
                    getStateManager().setTotalAmount(NumberUtils.getPrice(responseData.TotalAmount));
                    // The order-level remark is copied only when the lessee setting asks for it to
                    // be shown.
                    if(CM01_LesseeCM.isNeedShowRemark4OrderAllInOneTotal()) {
                        getStateManager().setRemark(responseData.Remark);
                    }
                    getStateManager().setSaleDataAndDetail(convertApi2SubItems(responseData.ProductList));
                }
                publishProgress(()->initView());
                return true;
            }
        }.execute();
    }

    /**
     * Groups the server lines by SKU, stock status and use type into one product item each, with
     * one use-type sub-item, and copies count, price and remark onto the units. For example, a
     * line with ProductID P1, StockStatus A and UseTypeKey 20 whose unit entity has SKU S1 becomes
     * set entry "S1:A:20" and map key "P1A20".
     */
    private List<OrderDetailProductEntity_MPU> convertApi2SubItems(List<Ts34> ts34s){
        if(mFragment == null) {
            return null;
        }else if(ts34s == null || ts34s.isEmpty()){
            LogEx.d(TAG, "initDataASync", "EditMode", "ts34s=",ts34s);
            return null;
        }else {
            Map<String, Ts34> ts34Map = new HashMap<>();
            Set<String> skuAndStockStatusAndUseTypeSet = new HashSet<>();
            // The product-to-unit map is loaded from the local database, so lines whose ProductID
            // is not in it are logged and dropped.
            Map<String, ProductUnitEntity> productIdAndUnitMap = new ProductUnitEntity.Dao().getProductIdAndUnitMap();
            for (Ts34 ts34 : ts34s) {
                ProductUnitEntity unitEntity = productIdAndUnitMap.get(ts34.ProductID);
                if(unitEntity == null) {
                    LogEx.w("convertApi2SubItems", "通过产品ID无法从数据库获取到对应数据", ts34.ProductID);
                }else {
                    // A set is used, so several product IDs that share one SKU, stock status and
                    // use type collapse into a single product item. Their separate counts are
                    // restored in the unit loop below.
                    skuAndStockStatusAndUseTypeSet.add(unitEntity.getSKU() + ":" + ts34.StockStatus + ":" + ts34.UseTypeKey);
                    // The map key concatenates the three values with no separator, and the unit
                    // loop below rebuilds the same key to find the line.
                    ts34Map.put(ts34.ProductID + ts34.StockStatus + ts34.UseTypeKey, ts34);
                }
            }

            List<OrderDetailProductEntity_MPU> vmList = new ArrayList<>();
            for (String skuAndStockStatusAndUseTypeInfo : skuAndStockStatusAndUseTypeSet) {
                String[] skuAndStockStatusAndUseType = skuAndStockStatusAndUseTypeInfo.split(":");
                String sku = skuAndStockStatusAndUseType[0];
                String stockStatus = skuAndStockStatusAndUseType[1];
                String useType= skuAndStockStatusAndUseType[2];

                // SKUs the fragment does not know are skipped, and no product item is made for
                // them.
                ProductSKUEntity entity = mFragment.getProductSkuAndProductEntityMap().get(sku);
                if(entity == null) continue;

                ProductSKUStockEntity stockEntity = new ProductSKUStockEntity(entity, stockStatus);
                OrderDetailProductEntity_MPU product = OrderDetailProductEntity_MPU.newInstance(stockEntity, stockEntity.getStockStatusKey(), mFragment.getCustomerID(), mFragment.getProductPriceCustomerGroupdIdFinal());
                vmList.add(product);

                // Each product item built here gets exactly one use-type sub-item, because the
                // grouping key already includes the use type.
                OrderUseTypeDetailProduct_MPU useTypeDetail = OrderUseTypeDetailProduct_MPU.newInstance(useType, product, mFragment.getProductPriceCustomerGroupdIdFinal());
                product.addSubItem(useTypeDetail);

                // When several units match lines, the remark of the last matching unit wins, and
                // it stays null if none match.
                String remark = null;
                for (ProductUnit unit : useTypeDetail.getUnits()) {
                    Ts34 ts34 = ts34Map.get(unit.getProductID() + stockStatus + useType);
                    // Units with no server line keep whatever count and price newInstance gave
                    // them.
                    if(ts34 == null) continue;
                    // Use type "10" is stored with a negated count, so the sign is turned back here.
                    unit.setProductCount("10".equals(useType) ? String.valueOf(Utils.obj2BigDecimal(ts34.Count).multiply(BigDecimal.valueOf(-1)).intValue()) : ts34.Count);
                    unit.setProductPrice(ts34.Price);
                    remark = ts34.Remark;
                }
                useTypeDetail.setRemark(remark);
            }
            LogEx.d(TAG, "initDataASync", "EditMode", "ts34s.size=",ts34s.size(), "vmList.size=",vmList.size());
            return vmList;
        }
    }

    private void initView()
    {
        ((TextView)findViewById(R.id.txvTitle)).setText(String.format("%s(%s)", getString(isInEditMode() ? R.string.label_text_OrderEdit : R.string.title_Order), (mResponseData == null ? "" : mResponseData.CustomerName)));
        ButtonEx btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_save);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(v -> onSaveClick()));
        // mFragment must already be set by initDataASync; this runs only from that task's
        // publishProgress.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, mFragment).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mFragment != null) {
            // Pausing and resuming are forwarded as page selection events, so the fragment behaves
            // as if its page was switched away from and back to.
            mFragment.performPageUnSelected();
        }
    }

    @Override
    protected void onResumeNow() {
        super.onResumeNow();
        if(mFragment != null) {
            mFragment.performPageSelected();
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // The fragment is attached only after the asynchronous load, possibly after onResumeNow
        // has already run. This call gives it the selection event it would otherwise miss.
        if(mFragment == fragment) {
            mFragment.performPageSelected();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is asked to be confirmed only once a payload with a customer ID is loaded.
        // Before that, back closes the screen at once.
        if(mResponseData == null || TextUtils.isEmptyOrOnlyWhiteSpace(mResponseData.CustomerID)) {
            super.onBackPressed();
        }else {
            new AlertDialog.Builder(OrderAllInOneAddOrModifyActivity_MPU.this)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.label_info_ExitMissInfo)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is offered to the fragment first. When onBack returns false the key is
        // consumed here, and the normal path to onBackPressed is skipped.
        if(mFragment != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if(!mFragment.onBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The fragment reads its inputs from these literal keys, so their text must match exactly what
     * the fragment looks up. Only the customer ID and name carry values; every other key is set to
     * an empty string.
     */
    private Bundle getFragmentArguments(ApiResponseInfo responseData){
        final Bundle bundle = new Bundle();
        bundle.putString("通过getArguments()传递过来的拜访记录（VisitRecord）对应KEY", "");
        bundle.putString("拜访的客户ID", responseData.CustomerID);
        bundle.putString("拜访的客户名称", responseData.CustomerName);
        bundle.putString("拜访的客户编码", "");
        bundle.putString("拜访的客户地址", "");
        bundle.putString("拜访时与客户的距离差", "");
        bundle.putString("产品客户组id", "");
        bundle.putString("记录当前Fragment所属的WorkStep的ID", "");
        bundle.putString("记录当前Fragment所属的WorkStep的Title显示名称", "");
        return bundle;
    }

    private void onSaveClick()
    {
        // Nothing can be saved before the fragment exists.
        if(mFragment == null) return;
        // The fragment's onSave runs before the manager's check, so keep this order when changing
        // the save flow.
        mFragment.onSave();

        List<String> msgList = getStateManager().check(this, null);
        // Each validation message is shown on its own line in one error box, and the save stops
        // there.
        if(msgList != null && msgList.size() > 0) {
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1066), android.text.TextUtils.join("\n", msgList), false);
            return;
        }

        // The server request is sent only after the user confirms this dialog.
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setMessage(TextUtils.getString(R.string.f1033))
                .setCancelable(true)
                .setPositiveButton(getString(net.fentalio.framework.R.string.label_Confirm), new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        onSave2server();
                    }
                })
                .setNegativeButton(getString(net.fentalio.framework.R.string.label_Cancel), null)
                .create());
    }

    private void onSave2server() {
        try{
            // Without a payload there is no loaded order to update.
            if(mResponseData == null) return;
            // The builder is filled by the helper below, which uses it to return the formatted
            // total alongside the line list.
            StringBuilder totalPrice = new StringBuilder();
            List<JSONObject> ts34s = onSave2server_getNeedSavedNewTs34s(totalPrice);
            LogEx.d(TAG, "保存", "TS34s=",ts34s.size(), "总价=",totalPrice);

            // The order ID from the intent is sent as DeliveryOrderID. On success a toast is
            // shown, RESULT_OK is set and the activity closes; on error the message is shown and
            // the screen stays open.
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setActionName("OrderManage.OrderAssigned.UpdateOrderAssignedDetail")
                    .addRequestParams("DeliveryOrderID", mMs92Tid)
                    .addRequestParams("TotalAmount", totalPrice)
                    .addRequestParams("Remark", getStateManager().getRemark())
                    .addRequestParams("Ts34s", ts34s)
                    .setOnError(e -> MessageUtils.showOkMessageBox(mContext, "", e.getMessage()))
                    .setOnSuccess(result -> {
                        ToastEx.makeTextAndShowLong(R.string.info_save_success);
                        setResult(RESULT_OK);
                        finish();
                    }).requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.info_work_saving));

        } catch (Exception e) {
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1014), e.getMessage(), false);
            LogEx.e(TAG, "onSave2server", e);
        }
    }

    /**
     * Turns every unit with a positive count, taken from both the sale and the also lists in the
     * manager, into a JSON line record. It adds each line's sum into a running BigDecimal total,
     * which is appended to totalPrice once at the end.
     */
    private List<JSONObject> onSave2server_getNeedSavedNewTs34s(StringBuilder totalPrice) throws JSONException
    {
        List<OrderDetailProductEntity_MPU> skuStockStatusSubItems = new LinkedList<>();
        skuStockStatusSubItems.addAll(getStateManager().getSaleDataAndDetail());
        skuStockStatusSubItems.addAll(getStateManager().getAlsoDataAndDetail());

        List<JSONObject> ts04s = new ArrayList<>();

        BigDecimal price = BigDecimal.ZERO;
        for (OrderDetailProductEntity_MPU skuStockStatusSubItem : skuStockStatusSubItems) {
            List<OrderUseTypeDetailProduct_MPU> useTypeDetailVMList = skuStockStatusSubItem.getSubItems();
            // Product items with no use-type sub-items add nothing.
            if(useTypeDetailVMList == null || useTypeDetailVMList.isEmpty()) continue;
            for (OrderUseTypeDetailProduct_MPU useTypeDetailVM : useTypeDetailVMList) {
                for (ProductUnit unit : useTypeDetailVM.getUnits()) {
                    // Zero, negative or unparseable counts are skipped; unparseable ones become -1
                    // through the default. For example, "0" and "abc" are both left out.
                    if(Utils.obj2int(unit.getProductCount(), -1) <= 0) continue;
                    Ts34 ts34 = new Ts34();
                    ts34.Remark = useTypeDetailVM.getRemark();
                    ts34.UseTypeKey = useTypeDetailVM.getUseTypeKey();
                    ts34.StockStatus = useTypeDetailVM.getStockStatus();
                    ts34.ProductID = unit.getProductID();

                    // NOTE: 根据商品使用类型判断采购数量是否要乘-1
                    if("10".equals(useTypeDetailVM.getUseTypeKey())) {
                        ts34.Count = String.valueOf(Utils.obj2BigDecimal(unit.getProductCount()).multiply(BigDecimal.valueOf(-1)).intValue());
                    }else {
                        ts34.Count = unit.getProductCount();
                    }
                    ts34.Price = unit.getProductPrice();
                    String sumStr = null;
                    // Gift lines and lines without a valid price leave Sum null. Otherwise Sum is
                    // Count times price, so for use type 10 with count -5 and price 2 it is the
                    // getPrice string of -10.
                    if(useTypeDetailVM.isHadValidPriceAndNotGiftType()){
                        sumStr = NumberUtils.getPrice(Utils.obj2BigDecimal(ts34.Count).multiply(Utils.obj2BigDecimal(unit.getProductPrice())));
                    }
                    ts34.Sum = sumStr;
                    // The total adds each line's Sum, so negated type-10 lines reduce the order
                    // total.
                    price = price.add(Utils.obj2BigDecimal(sumStr));
                    // Each line record goes through JsonUtils to a JSON string and then back into
                    // a JSONObject for the request parameters.
                    ts04s.add(new JSONObject(JsonUtils.toJson(ts34)));
                }
            }
        }
        // totalPrice receives the formatted total only after all lines are processed.
        totalPrice.append(NumberUtils.getPrice(price));
        return ts04s;
    }
}
