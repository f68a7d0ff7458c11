/*
 * Screen for creating a vehicle order for a customer, or editing one when an order ID is passed.
 * onCreate reads the customer and order from the arguments. In edit mode it first loads the
 * existing order into VehicleOrderManager2, under the empty work-step ID, before it adds
 * VehicleOrderFragment2. The fragment therefore starts with the existing values. Saving turns the
 * fragment's products into a JSON detail list and sends a create or update request. A successful
 * save returns RESULT_OK, and finishing always clears the shared state manager.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderListDetailEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.VehicleOrdersProductEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class VehicleOrderAddOrModifyActivity extends VSfaBaseActivity
        implements            IStateManagerMapper
{
    /**
     * Required; initData closes the screen when it is blank.
     */
    public static final String EXTRA_KEY_STR_CUSTOMER_ID = "CustomerID";
    public static final String EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    /**
     * A non-blank order ID puts the screen in edit mode and is sent as OrderID when saving.
     */
    public static final String EXTRA_KEY_STR_EDIT_ORDER_ID = "OrderIDInfo";
    /**
     * JSON of an OrderListDetailEntity, read only in edit mode to prefill the remark, order type
     * and delivery date.
     */
    public static final String EXTRA_KEY_STR_EDIT_ORDER_LIST_DETAIL_ENTITY_JSON = "OrderListDetailEntity";
    /**
     * Parcelable list of OrderDetailProductEntity, used in edit mode to prefill the product lines.
     */
    public static final String EXTRA_KEY_STR_EDIT_ORDER_DETAIL_ENTITY_LIST = "OrderDetailInfo";
    /**
     * One work-step ID serves two purposes: it is passed to the fragment in its arguments and used
     * as the key of the saved data in the state manager.
     */
    public static final String DEFAULT_STATIC_WORK_STEP_ID = "";
    /**
     * Created lazily by getStateManager and shared with the fragment through IStateManagerMapper.
     */
    private VehicleOrderManager2 mStateManager;
    private String mCustomerID;
    private String mCustomerName;
    private String mOrderID = "";
    private VehicleOrderFragment2 mFragment;
    @Override
    public void finish()
    {
        // Clearing first means data saved during this session is not reused the next time the
        // screen opens.
        getStateManager().clear();
        super.finish();
    }
    @Nullable
    private OrderListDetailEntity getOrderListDetailEntity(){
        String jsonStr = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_EDIT_ORDER_LIST_DETAIL_ENTITY_JSON);
        // A blank or missing extra gives null without trying to parse it.
        return !TextUtils.isEmptyOrOnlyWhiteSpace(jsonStr) ? JsonUtils.fromJson(jsonStr,OrderListDetailEntity.class) : null;
    }

    @Override
    @NonNull
    public <T extends IStateManager> T getStateManager(@NonNull Class<T> clazz) {
        // The class argument is not checked. Every caller gets the same VehicleOrderManager2 cast
        // to the requested type.
        return (T)getStateManager();
    }

    public VehicleOrderManager2 getStateManager()
    {
        if(mStateManager != null){
            return mStateManager;
        }
        return mStateManager = new VehicleOrderManager2();
    }

    /**
     * The response body carries no fields; onSaveClick only uses the error flag and Message that
     * AsyncBaseEntity provides.
     */
    private static class ResultResponse extends AsyncBaseEntity<ResultResponseParams>{
    }

    private static class ResultResponseParams {

    }

    private boolean initData()
    {
        mCustomerID = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_CUSTOMER_ID);
        // With no customer ID, a toast is shown and the screen finishes. Returning false then
        // makes onCreate skip initView, so no layout or fragment is set up.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerID))
        {
            ToastEx.show(R.string.label_orderID_empty_warning);
            finish();
            return false;
        }
        mCustomerName = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_CUSTOMER_NAME);

        // The fragment receives nine argument keys. Only the customer ID, the customer name and
        // the work-step ID carry values, and the rest are empty strings.
        Bundle args = new Bundle();
        args.putString("\u901a\u8fc7getArguments()\u4f20\u9012\u8fc7\u6765\u7684\u62dc\u8bbf\u8bb0\u5f55\uff08VisitRecord\uff09\u5bf9\u5e94KEY", "");
        args.putString("\u62dc\u8bbf\u7684\u5ba2\u6237ID", mCustomerID);
        args.putString("\u62dc\u8bbf\u7684\u5ba2\u6237\u540d\u79f0", mCustomerName);
        args.putString("\u62dc\u8bbf\u7684\u5ba2\u6237\u7f16\u7801", "");
        args.putString("\u62dc\u8bbf\u7684\u5ba2\u6237\u5730\u5740", "");
        args.putString("\u62dc\u8bbf\u65f6\u4e0e\u5ba2\u6237\u7684\u8ddd\u79bb\u5dee", "");
        args.putString("\u4ea7\u54c1\u5ba2\u6237\u7ec4id", "");
        // This must match the ID that initData_WhenInEdit writes under, so the fragment finds the
        // prefilled data.
        args.putString("\u8bb0\u5f55\u5f53\u524dFragment\u6240\u5c5e\u7684WorkStep\u7684ID", DEFAULT_STATIC_WORK_STEP_ID);
        args.putString("\u8bb0\u5f55\u5f53\u524dFragment\u6240\u5c5e\u7684WorkStep\u7684Title\u663e\u793a\u540d\u79f0", "");
        mFragment = new VehicleOrderFragment2();
        mFragment.setArguments(args);

        mOrderID = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_EDIT_ORDER_ID);
        // mOrderID has to be read before this check, because isInEditMode depends on it.
        if(isInEditMode()){
            initData_WhenInEdit();
        }
        return true;
    }

    /**
     * 编辑模式下，初始化一些选项值，保证下一步运行时，数据显示一致
     */
    private void initData_WhenInEdit() {
        // Any data already saved under the same ID is kept and updated instead of replaced.
        VehicleOrderBaseNeedSaveData needSaveData = getStateManager().getNeedSaveData(DEFAULT_STATIC_WORK_STEP_ID);
        if(needSaveData == null){
            needSaveData = new VehicleOrderBaseNeedSaveData();
        }
        OrderListDetailEntity orderListDetailEntity = getOrderListDetailEntity();
        if(orderListDetailEntity != null){
            needSaveData.Remark = orderListDetailEntity.getRemark();
            needSaveData.OrderType = orderListDetailEntity.getOrderType();
            needSaveData.ExpectedDeliveryDate = orderListDetailEntity.getREQDeliverDate();
        }
        ArrayList<OrderDetailProductEntity> orderDetailProductEntityList = BundleHelper.getArgs(this).getParcelableArrayList(EXTRA_KEY_STR_EDIT_ORDER_DETAIL_ENTITY_LIST);
        // A null or empty list keeps the existing product lines, so the fragment is not handed an
        // empty order.
        if(orderDetailProductEntityList != null && orderDetailProductEntityList.size() > 0){
            needSaveData.OrderDetailList = orderDetailProductEntityList;
        }
        // Stored before initView adds the fragment, so the data is in place before the fragment
        // starts.
        getStateManager().setNeedSaveData(DEFAULT_STATIC_WORK_STEP_ID,needSaveData);
    }

    private void initView()
    {
        setContentView(R.layout.order_add_or_modify_activity);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView titleView = findViewById(R.id.txvTitle);
        // The title switches on mOrderID, so initData must have run first.
        titleView.setText(isInEditMode() ? R.string.label_text_OrderEdit : R.string.title_Order);
        ButtonEx saveButton = findViewById(R.id.btnRight);
        saveButton.setText(R.string.label_save);
        // Wrapped in OnNoRepeatClickListener, which applies the framework's no-repeat handling to
        // save clicks.
        saveButton.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        }));

        getSupportFragmentManager()
                .beginTransaction().add(R.id.content, mFragment)
                .commit();
    }

    private boolean isInEditMode() {
        return !TextUtils.isEmptyOrOnlyWhiteSpace(mOrderID);
    }

    @Override
    public void onBackPressed() {
        // Leaving always asks for confirmation first. Cancel keeps the screen, and OK calls
        // finish, which also clears the state manager.
        new AlertDialog.Builder(this)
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (initData())
        {
            initView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // When mFragment.onBack() returns false the key is consumed here; when it returns true
            // the base class handles it.
            return !mFragment.onBack() || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onSaveClick()
    {
        List<OrderDetailProductEntity> orderDetailProductEntityList = mFragment.getOrderDetailProductEntityList();
        // The first check rejects an order with no product lines.
        if(orderDetailProductEntityList.isEmpty())
        {
            ToastEx.show(R.string.label_order_empty_warning);
            return;
        }

        String details =onSaveClick_getOrderDetails();
        // The second check rejects lines that have no sub-item with both an ID and a positive
        // count, because onSaveClick_getOrderDetails returns "" in that case.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(details))
        {
            ToastEx.show(R.string.label_orderCount_empty_warning);
            return;
        }
        // The API name follows edit mode. mOrderID is sent in both cases and is empty when
        // creating.
        new AsyncGetInterface<ResultResponse>(mContext,
                isInEditMode() ? "CXOrderManage.Order.UpdateOrder" : "CXOrderManage.Order.CreateOrder",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(ResultResponse async) {
                        // A null response is treated as a network failure. A response with an
                        // error shows the server's Message in a dialog, and the screen stays open
                        // so the user can retry.
                        if(async == null){
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                        }else if(async.isResultHadError()){
                            MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message),async.Message);
                        }else{
                            ToastEx.makeTextAndShowLong(R.string.info_save_success);
                            // RESULT_OK is set before finish so the caller can refresh.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }, ResultResponse.class
        ).addRequestParams("CustomerID", mCustomerID)
                .addRequestParams("CustomerName", mCustomerName)
                .addRequestParams("PersonName", VSfaConfig.getLastLoginEntity().getPersonName())
                .addRequestParams("OrderID", mOrderID)
                .addRequestParams("OrderType", mFragment.getOrderType())
                .addRequestParams("Remark", mFragment.getOrderRemark())
                .addRequestParams("REQDeliverDate", mFragment.getExpectedDeliveryDate())
                .addRequestParams("Details", details)
                .execute();
    }

    @NonNull
    private String onSaveClick_getOrderDetails() {
        List<VehicleOrdersProductEntity> productEntityList = new ArrayList<>();
        for(OrderDetailProductEntity entity:mFragment.getOrderDetailProductEntityList()){
            List<OrderUseTypeDetailProduct> orderUseTypeDetailProductList = entity.getSubItems();
            if(orderUseTypeDetailProductList != null && !orderUseTypeDetailProductList.isEmpty()){
                for(OrderUseTypeDetailProduct product:orderUseTypeDetailProductList) {
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.getBigProductID()) && Utils.obj2int(product.getBigProductCount(), 0) > 0) {
                        VehicleOrdersProductEntity productEntity = new VehicleOrdersProductEntity();
                        productEntity.setProductID(TextUtils.valueOfNoNull(product.getBigProductID()));
                        productEntity.setProductUnit(TextUtils.valueOfNoNull(product.getBigProductUnit()));
                        productEntity.setProductName(TextUtils.valueOfNoNull(product.getBigProductName()));
                        productEntity.setRemark(TextUtils.valueOfNoNull(product.getRemark()));
                        productEntity.setSpec(TextUtils.valueOfNoNull(entity.getSpec()));
                        productEntity.setStockSatus(product.getStockSatus());
                        productEntity.setUseTypeKey(TextUtils.valueOfNoNull(product.getUseTypeKey()));
                        productEntity.setPrice(TextUtils.valueOfNoNull(product.getBigProductPrice()));
                        productEntity.setCount(NumberUtils.getInt(TextUtils.valueOfNoNull(product.getBigProductCount())));
                        // The sum is count × price formatted by NumberUtils.getPrice, but only
                        // when isHadValidPriceAndNotGiftType is true; gift or unpriced items get
                        // "0.00".
                        productEntity.setSum(product.isHadValidPriceAndNotGiftType() ? NumberUtils.getPrice(MathUtils.multiply(product.getBigProductCount(), product.getBigProductPrice())) : "0.00");
                        productEntityList.add(productEntity);
                    }

                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.getProductID()) && Utils.obj2int(product.getProductCount(), 0) > 0) {
                        VehicleOrdersProductEntity productEntity = new VehicleOrdersProductEntity();
                        productEntity.setProductID(TextUtils.valueOfNoNull(product.getProductID()));
                        productEntity.setProductUnit(TextUtils.valueOfNoNull(product.getProductUnit()));
                        productEntity.setProductName(TextUtils.valueOfNoNull(product.getProductName()));
                        productEntity.setRemark(TextUtils.valueOfNoNull(product.getRemark()));
                        productEntity.setSpec(TextUtils.valueOfNoNull(entity.getSpec()));
                        productEntity.setStockSatus(product.getStockSatus());
                        productEntity.setUseTypeKey(TextUtils.valueOfNoNull(product.getUseTypeKey()));
                        productEntity.setPrice(TextUtils.valueOfNoNull(product.getProductPrice()));
                        productEntity.setCount(NumberUtils.getInt(TextUtils.valueOfNoNull(product.getProductCount())));
                        productEntity.setSum(product.isHadValidPriceAndNotGiftType() ? NumberUtils.getPrice(MathUtils.multiply(product.getProductCount(), product.getProductPrice())) : "0.00");
                        productEntityList.add(productEntity);
                    }
                }
            }

        }
        // Returns "" instead of "[]" when no row qualifies, which is what onSaveClick tests for.
        return productEntityList.isEmpty() ? "" : JsonUtils.toJson(productEntityList);
    }
}
