/*
 * Hosts the vehicle order screen for one customer, either creating a new order or editing an
 * existing one, and sends the result to the server. onCreate reads the customer and order IDs from
 * the launch arguments and builds the argument bundle for an embedded order fragment. In edit mode
 * it also seeds the shared state manager with previously saved data, all before the view is built.
 * The fragment holds the products, photos, remark and addresses. Saving validates them here, asks
 * for confirmation, flattens the products into a JSON detail list and posts it, then queues photo
 * uploads and closes with RESULT_OK on success.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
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
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.VehicleOrdersProductEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class VehicleOrderAddOrModifyActivity_MPU extends VSfaBaseActivity implements IStateManagerMapper
{
    /**
     * Work-step key used when storing the edit-mode saved data in the state manager.
     */
    public static final String DEFAULT_STATIC_WORK_STEP_ID = "";
    public static final String EXTRA_KEY_STR_CUSTOMER_ID = "CustomerID";
    public static final String EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    /**
     * When this extra is non-blank the screen runs in edit mode and the ID is sent as OrderID.
     */
    public static final String EXTRA_KEY_STR_EDIT_ORDER_ID = "OrderIDInfo";
    /**
     * JSON of a VehicleOrderBaseNeedSaveData_MPU, read only in edit mode.
     */
    public static final String EXTRA_KEY_STR_EDIT_SAVED_DATA_JSON = "SavedDataJson";

    private VehicleOrderFragment2_MPU mFragment;
    private String mCustomerID;
    private String mCustomerName;
    /**
     * Replaced in initData by the edit-order extra, which may be null; isInEditMode treats null
     * and blank alike, and the value is sent as OrderID either way.
     */
    private String mOrderID = "";

    @Override
    public void finish()
    {
        // Runs on every exit path: the confirmed back dialog, a successful save and the early exit
        // when no customer ID is passed. The shared order state is therefore cleared each time.
        getStateManager().clear();
        super.finish();
    }

    /**
     * Returns the single lazily created manager whatever class is requested; the cast is
     * unchecked, so the requested type must be one VehicleOrderManager2_MPU satisfies.
     */
    @NonNull
    @Override
    public <T extends IStateManager> T getStateManager(@NonNull Class<T> clazz)
    {
        //noinspection unchecked
        return (T) getStateManager();
    }
    //region 状态管理器
    private VehicleOrderManager2_MPU mStateManager;
    /**
     * Creates the manager on first use and returns that same instance afterwards.
     */
    public VehicleOrderManager2_MPU getStateManager()
    {
        if (mStateManager != null) return mStateManager;
        return mStateManager = new VehicleOrderManager2_MPU();
    }
    //endregion 状态管理器


    private boolean initData()
    {
        mCustomerID = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_CUSTOMER_ID);

        // A missing or blank customer ID aborts the screen: the toast is shown, the activity
        // finishes and onCreate skips initView, so mFragment is never created.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerID))
        {
            ToastEx.show(R.string.label_orderID_empty_warning);
            finish();
            return false;
        }
        mCustomerName = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_CUSTOMER_NAME);
        // Argument bundle for the embedded fragment. Apart from the customer ID and name and the
        // AnDe order flag, every visit-related entry is set to an empty string.
        Bundle intent = new Bundle();
        intent.putBoolean("AnDeOrderMode", getIntent().getBooleanExtra("AnDeOrderMode", false));
        intent.putString("通过getArguments()传递过来的拜访记录（VisitRecord）对应KEY", "");
        intent.putString("拜访的客户ID", mCustomerID);
        intent.putString("拜访的客户名称", mCustomerName);
        intent.putString("拜访的客户编码", "");
        intent.putString("拜访的客户地址", "");
        intent.putString("拜访时与客户的距离差", "");
        intent.putString("产品客户组id", "");
        intent.putString("记录当前Fragment所属的WorkStep的ID", "");
        intent.putString("记录当前Fragment所属的WorkStep的Title显示名称", "");
        mFragment = new VehicleOrderAddOrModifyFragment();
        mFragment.setArguments(intent);
        mOrderID = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_EDIT_ORDER_ID);
        if (isInEditMode())
        {
            // The edit flag is put into the same bundle object already passed to setArguments; the
            // fragment reads it lazily from its arguments.
            intent.putBoolean(VehicleOrderAddOrModifyFragment.EXTRA_KEY_BOL_EDIT_MODE, true);
            initData_WhenInEdit();
        }
        return true;
    }

    /** 加载传递过来的,之前保存的在修改订单时需要加载的数据 */
    private void initData_WhenInEdit()
    {
        String quoteDataJson = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_EDIT_SAVED_DATA_JSON);
        // Blank JSON and a null parse result both fall back to a new saved-data object, so the
        // state manager receives a non-null value in edit mode.
        VehicleOrderBaseNeedSaveData_MPU needSaveData = TextUtils.isEmptyOrOnlyWhiteSpace(quoteDataJson) ? null : JsonUtils.fromJson(quoteDataJson, VehicleOrderBaseNeedSaveData_MPU.class);
        if (needSaveData == null) needSaveData = new VehicleOrderBaseNeedSaveData_MPU();

        getStateManager().setNeedSaveData(DEFAULT_STATIC_WORK_STEP_ID, needSaveData);
    }

    private boolean isInEditMode()
    {
        return !TextUtils.isEmptyOrOnlyWhiteSpace(mOrderID);
    }


    private void initView()
    {
        setContentView(R.layout.order_add_or_modify_activity);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The title-bar back button goes through onBackPressed, so it shows the same exit
                // confirmation.
                onBackPressed();
            }
        });//返回键
        ((TextView) findViewById(R.id.txvTitle)).setText(isInEditMode() ? R.string.label_text_OrderEdit : R.string.title_Order);

        ButtonEx button = (ButtonEx) findViewById(R.id.btnRight);
        button.setText(R.string.label_save);
        button.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSaveClick();
            }
        }));//保存
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment is added only here, after initData has created it; an early exit never
        // reaches this.
        fragmentTransaction.add(R.id.content, mFragment).commit();
    }

    @Override
    public void onBackPressed()
    {
            // Asks for confirmation on every back press without checking whether anything was
            // entered. Only the positive button finishes; cancel leaves the screen open.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.label_info_ExitMissInfo)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int whichButton)
                        {
                            finish();
                        }
                    }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!initData())
            return;
        initView();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The fragment gets the back key first. When onBack returns false the key is consumed
            // here and the activity stays; otherwise default key handling continues.
            if (mFragment.onBack())
            {
                return super.onKeyDown(keyCode, event);
            }
            else
            {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 每次资源被激活后，通知子页面被激活 */
    @Override
    protected void onResumeNow()
    {
        super.onResumeNow();
        // mFragment is null when initData exited early for a missing customer ID.
        if(mFragment!=null)
        {
            mFragment.performPageSelected();
        }
    }

    /**
     * The response carries no payload fields; the callback uses only the error flag and Message.
     */
    private static class ResultResponse extends AsyncBaseEntity<ResultResponseParams>{
    }

    private static class ResultResponseParams{
    }

    private void onSave2server(String orderDetails) {
        // Edit mode picks the update API and the edit URL; a new order picks the create API and
        // the create URL.
        String apiName = isInEditMode() ? "CXOrderManage.Order.UpdateOrder" : "CXOrderManage.Order.CreateOrder";
        String apiUrl = isInEditMode() ? AnDeOrderManager.getApiUrlOfEdit(this, apiName) : AnDeOrderManager.getApiUrlOfCreate(this, apiName);

        new AsyncGetInterface<>(mContext, apiUrl, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>()
        {
            @Override
            public void onAsyncGetInterfaceCompleted(ResultResponse entity)
            {
                try {
                    // A null entity is treated as a network failure; the screen stays open, so
                    // save can be pressed again.
                    if (entity == null) {
                        ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                        return;
                    }
                    if (entity.isResultHadError()) {
                        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), entity.Message);
                        return;
                    }

                    try {
                    // Photo uploads are queued only after the server accepted the order. One
                    // random work-record ID groups all photos, and each photo's original path
                    // becomes an upload task inside one database transaction. The upload service
                    // is then started for that ID.
                    if (CM01_LesseeCM.isEnableTakePhoto4OrderPic() && mFragment.getTakedPhotoList().size() > 0) {
                        DBHelper.runInTransaction(db -> {
                            String workRecordID = RandomUtils.getRrandomUUID();
                            for (PhotoPanelEntity photoPanelEntity : mFragment.getTakedPhotoList()) {
                                SyncTaskManager.createUploadImage(workRecordID, photoPanelEntity.getOriginalPath4save());
                            }
                            SyncService.startUploadImageService(mContext, "WorkRecord_Image", workRecordID);
                            return null;
                        });
                    }
                    } catch (Exception e) {
                        // The order is already saved on the server, so the screen still closes.
                        LogEx.e("VehicleOrderAddOrModifyActivity_MPU", "订单图片上传任务创建失败", e);
                    }

                    ToastEx.makeTextAndShowLong(R.string.info_save_success);
                    setResult(RESULT_OK);
                    finish();
                }catch (Exception e){
                    // Any other exception in the callback is only logged, and the screen stays
                    // open without a message.
                    LogEx.e("VehicleOrderAddOrModifyActivity_MPU", "保存出现未知异常", e);
                }
            }
        }, ResultResponse.class)
                .addRequestParams("CustomerID", mCustomerID)
                .addRequestParams("CustomerName", mCustomerName)
                .addRequestParams("PersonName", VSfaConfig.getLastLoginEntity().getPersonName())
                .addRequestParams("OrderID", mOrderID)
                .addRequestParams("OrderType", AnDeOrderManager.isAnDeOrderMode(this) ? "07" : mFragment.getOrderType())
                .addRequestParams("Remark", mFragment.getOrderRemark()) //订单备注
                .addRequestParams("REQDeliverDate",mFragment.getExpectedDeliveryDate())
                .addRequestParams("Details", orderDetails)
                .addRequestParams("OrderPhotos", onSaveClick_getOrderPhotos())
                .addRequestParams("ReceiveID", CM01_LesseeCM.isOrderNeedSelectShippingAddress() && mFragment.getNeedSaveData().SelectedShippingAddress != null ? mFragment.getNeedSaveData().SelectedShippingAddress.TID : null)
                .addRequestParams("DealerID", CM01_LesseeCM.isNeedSelectDealer4Order() && mFragment.getNeedSaveData().SelectedDealer != null ? mFragment.getNeedSaveData().SelectedDealer.getKey() : null)
                .execute();
    }

    private void onSaveClick() {
        // Checks run in this order, and the first failure shows a toast and returns: delivery
        // date, shipping address, empty product list, no counted quantities, required photos. An
        // offset setting of -1 with no chosen date blocks the save.
        if(CM01_LesseeCM.getExpectedDeliveryDateOffsetDays() == -1 && mFragment.getNeedSaveData().ExpectedDeliveryDate == null)
        {
            ToastEx.show(TextUtils.getString(R.string.p1356Empty));
            return;
        }

        // The address is demanded only when the address view exists and is visible, so screens
        // where the fragment hides it or never builds it skip this check.
        if (CM01_LesseeCM.isOrderNeedSelectShippingAddress() && mFragment.mLayoutAddressVieww != null && mFragment.mLayoutAddressVieww.getVisibility() == View.VISIBLE
                && mFragment.getNeedSaveData().SelectedShippingAddress == null) { //订单-必须选择收货地址,此时友好提示
            ToastEx.show(TextUtils.getString(R.string.s1634));
            return;
        }

        if (mFragment.getOrderDetailProductEntityList().isEmpty())
        {
            ToastEx.show(R.string.label_order_empty_warning);
            return;
        }

        // Computed once and captured by the dialog, so the details sent are exactly those
        // validated here, even if quantities change while the dialog is open.
        final String orderDetails = onSaveClick_getOrderDetails();
        // Blank means products are listed but none has both a product ID and a count above zero.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(orderDetails))
        {
            ToastEx.show(R.string.label_orderCount_empty_warning);
            return;
        }
        if (CM01_LesseeCM.isEnableTakePhoto4OrderPic() && CM01_LesseeCM.isEnableTakePhoto4OrderPicAndForceNeedPhoto() && mFragment.getTakedPhotoList().isEmpty()){ //订单必须拍照
            ToastEx.show(VSfaI18N.getResText("AppStr_NeedTakeOrderPic",TextUtils.getString(R.string.h1290)));
            return;
        }
        // Nothing is sent until the user confirms; cancel or dismissing the dialog leaves the
        // order unsaved and the screen open.
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setMessage(TextUtils.getString(R.string.f1033))
                .setCancelable(true)
                .setPositiveButton(getString(net.fentalio.framework.R.string.label_Confirm), new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        onSave2server(orderDetails);
                    }
                })
                .setNegativeButton(getString(net.fentalio.framework.R.string.label_Cancel), null)
                .create());
    }

    @NonNull
    private String onSaveClick_getOrderDetails()
    {
        // Flattens product groups into their use-type children and each child into its units,
        // producing one detail line per counted unit. Remark, stock status and use type come from
        // the child; product fields, price and count come from the unit.
        List<VehicleOrdersProductEntity> entityList = new ArrayList<>();
        for(OrderDetailProductEntity_MPU group : mFragment.getOrderDetailProductEntityList()){
            List<OrderUseTypeDetailProduct_MPU> childList = group.getSubItems();
            if(childList != null && !childList.isEmpty()){
                for(OrderUseTypeDetailProduct_MPU child: childList){
                    for(ProductUnit productUnit : child.getUnits()){
                        // Units with a blank product ID or a count that converts to 0 or less are
                        // left out.
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(productUnit.getProductID()) && Utils.obj2int(productUnit.getProductCount(),0)>0){

                            VehicleOrdersProductEntity enityTemp = new VehicleOrdersProductEntity();
                            enityTemp.setRemark(TextUtils.valueOfNoNull(child.getRemark()));
                            enityTemp.setStockSatus(child.getStockStatus());
                            enityTemp.setUseTypeKey(TextUtils.valueOfNoNull(child.getUseTypeKey()));

                            enityTemp.setProductID(TextUtils.valueOfNoNull(productUnit.getProductID()));
                            enityTemp.setProductUnit(TextUtils.valueOfNoNull(productUnit.getProductUnit()));
                            enityTemp.setProductName(TextUtils.valueOfNoNull(productUnit.getProductName()));
                            enityTemp.setProductNumber(TextUtils.valueOfNoNull(productUnit.getProductNumber()));
                            enityTemp.setSpec(TextUtils.valueOfNoNull(productUnit.getSpec()));
                            enityTemp.setPrice(TextUtils.valueOfNoNull(productUnit.getProductPrice()));
                            enityTemp.setCount(NumberUtils.getInt(TextUtils.valueOfNoNull(productUnit.getProductCount())));

                            // For example, count 3 at price 2.5 multiplies to 7.5 before
                            // NumberUtils.getPrice.
                            enityTemp.setSum(child.isHadValidPriceAndNotGiftType()
                                    ? NumberUtils.getPrice(MathUtils.multiply(productUnit.getProductCount(), productUnit.getProductPrice()))
                                    : "0.00"); // 没有价格或赠品不需要报总价

                            entityList.add(enityTemp);
                        }
                    }
                }
            }
        }

        // An empty string rather than an empty JSON array signals that nothing was counted;
        // onSaveClick relies on it being blank.
        return entityList.isEmpty() ? "" : JsonUtils.toJson(entityList);
    }

    /**
     * Builds the OrderPhotos value with one object per taken photo, holding its original save path
     * and photo date. Returns null when photos are disabled, none were taken, or building throws;
     * in that last case the error is only logged.
     */
    private JsonArray onSaveClick_getOrderPhotos() {
        try {
            if (CM01_LesseeCM.isEnableTakePhoto4OrderPic() && mFragment.getTakedPhotoList().size() > 0) {
                JsonArray images = new JsonArray();
                for (PhotoPanelEntity photoPanelEntity : mFragment.getTakedPhotoList()) {
                    JsonObject imgObject = new JsonObject();
                    imgObject.addProperty("PhotoUrl", photoPanelEntity.getOriginalPath4save());
                    imgObject.addProperty("PhotoDateTime", photoPanelEntity.getPhotoDate());
                    images.add(imgObject);
                }
                return images;
            }
        } catch (Exception e) {
            LogEx.e("onSaveClick_getOrderPhotos", e);
        }
        return null;
    }
}
