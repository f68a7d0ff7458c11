/*
 * Shows one vehicle-sales order loaded by its ID and offers edit, void or approval actions chosen
 * from the order status, the order mode and the current role's permissions. onCreate first reads
 * the intent and builds the action list, and only then binds views, because the right button is
 * sized and labelled from that list; binding ends by starting the detail request. Only a reply
 * holding at least one order line is rendered: initData(entity) copies the order into fields, the
 * shared product map and the edit payload, then initView(entity) fills the views. Edit, void and
 * approval each end with RESULT_OK and finish on success so the caller can reload.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.WebApi4ShippingAddress;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderDetail_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.Order_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.MenuActionItem;
import net.fentalio.vsfa.v003v.component.TitleMenuPopup;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.OrderListDetailAdapter_MPU;

/**
 * Implements View.OnClickListener so the back button, the right action button and both expand
 * controls go through one onClick that branches on the view ID.
 */
public class VehicleOrderDetailActivity_MPU extends VSfaBaseActivity implements View.OnClickListener {

    /**
     * Built lazily on the first approval request that returns no result and reused afterwards, so
     * repeated failures show the same dialog instead of building a new one each time.
     */
    private AlertDialog netErrorDialog;


    /**
     * 车销订单状态
     */
    private String mOrderStatusKey;

    /**
     * mOrderRemark is filled only by initData(entity); the remark display and the expand toggle
     * call length() on it, so they depend on the detail having loaded first.
     */
    private String mOrderID, mOrderRemark, mOrderType, mExpectedDeliveryDate;
    private String mCustomerID, mCustomerName;

    private WebApi4ShippingAddress.ShippingAddress mSelectedShippingAddress;//配送地址
    private List<PhotoPanelEntity> mOrderPhotos;
    /**
     * Snapshot of the loaded order, built once in initData(entity), serialized to JSON and passed
     * to the edit screen as its starting data.
     */
    private VehicleOrderBaseNeedSaveData_MPU mNeedSaveData;//编辑订单时需要携带的信息

    private LinearLayout llMoreInfo;
    /**
     * Its tag holds a Boolean telling whether the extra-info panel is expanded; initView sets it
     * to false and onClick reads and flips it.
     */
    private ImageView imEexpandInfo;
    private ExpandableListView expandLvDetail;

    private TextView txvCustomerName;
    private TextView txvOrderNumber;
    private TextView txvOrderDatetime;
    private TextView txvOrderRemark;
    private TextView txvOrderAcount;
    private TextView txvAddress;
    private TextView txvPhoneNumber;
    private TextView txvPerson;
    private TextView txvExpand;

    /**
     * Keys are order lines and values their use-type breakdown. The LinkedHashMap keeps server
     * order, so group index i in the expandable list is the i-th order line. The adapter is built
     * over this same instance, so filling the map and calling refresh updates the list without
     * handing it new data.
     */
    private final Map<OrderDetail_MPU, List<OrderDetail_MPU.UseType>> mOrderDetailsEntityListMap = new LinkedHashMap<>();
    /**
     * Filled once in initData before initView; its size decides whether the right button is
     * hidden, runs its single action directly, or opens a popup of all actions.
     */
    private final List<MenuActionItem> mMenuActionItemList = new ArrayList<>();
    private OrderListDetailAdapter_MPU mOrderListDetailAdapter;

    private ButtonEx btnRight; // 右边按钮

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail_activity);
        // initData must run before initView: initView reads the action list to configure the right
        // button and attaches the adapter that initData creates.
        initData();
        initView();
    }

    /**
     * Response wrapper for the detail request, typed with Order_MPU so the Data field of the reply
     * parses into an order.
     */
    private static class AsyncResponseOrderDetailEntity extends AsyncBaseEntity<Order_MPU> {
    }

    /**
     * 车销订单审核返回json
     */
    public static class ResultResponse extends AsyncBaseEntity<ResultResponseParams> {

    }

    /**
     * 车销订单审核返回参数Params
     */
    public static class ResultResponseParams {
    }


    /**
     * Reads the order ID and status key from the intent, turning missing extras into empty
     * strings, then creates the adapter over the still-empty detail map and builds the action list
     * that depends on the status key.
     */
    public void initData() {
        mOrderID = TextUtils.valueOfNoNull(getIntent().getStringExtra("orderId"));
        mOrderStatusKey = TextUtils.valueOfNoNull(getIntent().getStringExtra("orderStatusKey"));
        mOrderListDetailAdapter = new OrderListDetailAdapter_MPU(this, mOrderDetailsEntityListMap);

        initData_initRightAction();
    }

    /**
     * In AnDe mode, edit and void depend on whether the status key is in lists read from lessee
     * configuration, with "03" and "01,07" passed for the edit and void keys. Otherwise only
     * status "07" offers actions. Example: status "07", another account's order, no edit
     * permission but approval permission gives only the audit item, so the right button shows the
     * audit title and runs it directly.
     */
    private void initData_initRightAction() {
        if (AnDeOrderManager.isAnDeOrderMode(this)) {
            if (CM01_LesseeCM.getListOnlyFromMainServer("AnDeOrderManagerCouldEditStatusKeyList", "03").contains(mOrderStatusKey)) {//如果可编辑，则显示编辑按钮
                mMenuActionItemList.add(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit, this::onEditClick));
            }
            if (CM01_LesseeCM.getListOnlyFromMainServer("AnDeOrderManagerCouldDeleteStatusKeyList", "01,07").contains(mOrderStatusKey)) {//如果可作废，则显示作废按钮
                mMenuActionItemList.add(new MenuActionItem(this, "作废", R.drawable.ic_delete_white, this::onDeleteClick));
            }
        } else {//如果是主体订单，则判断是否可以编辑或审核
            if ("07".equals(mOrderStatusKey)) {//待审核状态
                // Edit is offered when the order's account, taken from the orderAccountID extra,
                // matches the logged-in account, or when the role holds edit permission on the
                // menu.
                if (VSfaConfig.getLastLoginEntity().getAccountID().equals(TextUtils.valueOfNoNull(getIntent().getStringExtra("orderAccountID")))//如果是本人订单
                        || isHaveEditPrivileges()//有编辑权限
                ) {//如果可编辑，则显示编辑按钮
                    mMenuActionItemList.add(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit, this::onEditClick));
                }

                if (isHaveShenHePrivileges()) {//如果有审核权限，则显示审核按钮
                    mMenuActionItemList.add(new MenuActionItem(this, R.string.label_audit, R.drawable.ic_shenhe, this::onApprovalClick));
                }
            }
        }
    }

    /**
     * Both permission checks use the same menu URL derived from code SDD01 and differ only in the
     * operation they ask about.
     */
    private boolean isHaveShenHePrivileges() {
        return MenuPermissionConfig.isCurrentRoleHaveMenuPermissions(AnDeOrderManager.getMenuUrl(this, "SDD01"), EOperationPermissions.Approval);
    }

    private boolean isHaveEditPrivileges() {
        return MenuPermissionConfig.isCurrentRoleHaveMenuPermissions(AnDeOrderManager.getMenuUrl(this, "SDD01"), EOperationPermissions.Edit);
    }

    /**
     * Renders the loaded order and must follow initData(entity), which fills mOrderRemark and the
     * detail map read here. Every group is expanded after refresh because group clicks are
     * consumed elsewhere, so the user has no other way to open them.
     */
    private void initView(final Order_MPU mEntity) {
        txvCustomerName.setText(TextUtils.valueOfNoNull(mEntity.getCustomerName()));
        txvOrderNumber.setText(TextUtils.valueOfNoNull(mEntity.getOrderNumber()));
        txvOrderDatetime.setText(TextUtils.valueOfNoNull(mEntity.getOrderDate()));
        // Remarks shorter than 16 characters show whole; longer ones show the first 14 characters
        // plus "...", so a 20-character remark appears as 17 characters. onClick applies the same
        // rule when collapsing.
        txvOrderRemark.setText(mOrderRemark.length() < 16 ? mOrderRemark : mOrderRemark.substring(0, 14) + "...");
        // A blank total leaves the field empty instead of passing it to the price formatter.
        txvOrderAcount.setText(TextUtils.isEmptyOrOnlyWhiteSpace(mEntity.getTotalSum()) ?
                null : NumberUtils.getPrice(mEntity.getTotalSum()));
        txvAddress.setText(TextUtils.valueOfNoNull(mEntity.getCustomerAddress()));
        txvPhoneNumber.setText(TextUtils.valueOfNoNull(mEntity.getContactsPhone()));
        txvPerson.setText(TextUtils.valueOfNoNull(mEntity.getPersonName()));
        mOrderListDetailAdapter.refresh();
        // The map size equals the group count because the adapter reads this same map.
        for (int i = 0; i < mOrderDetailsEntityListMap.size(); i++) {
            expandLvDetail.expandGroup(i);
        }
        getCheckBox(R.id.ckbShiFen).setVisibility(CM01_LesseeCM.isNeedShowShiFen() ? View.VISIBLE : View.GONE);
        // The box is checked only for order type "02"; its visibility depends separately on lessee
        // configuration.
        getCheckBox(R.id.ckbShiFen).setChecked("02".equals(mEntity.getOrderType()));
        getTextView(R.id.tvPlanDateTime).setVisibility(CM01_LesseeCM.isNeedShowExpectedDeliveryDate() ?
                View.VISIBLE : View.GONE);
        // The requested delivery date is reformatted to yyyy-MM-dd and inserted into the z1122
        // format string.
        getTextView(R.id.tvPlanDateTime).setText(String.format(TextUtils.getString(R.string.z1122)
                , VSfaInnerClock.getNewPatternFromDBDateTime(mEntity.getREQDeliverDate(), "yyyy-MM-dd"))
        );

        // The photo row appears only when order photos are enabled; tapping it opens the photos
        // starting at index 0 using each photo's original path, or shows a toast when the order
        // has none.
        if (CM01_LesseeCM.isEnableTakePhoto4OrderPic()) {
            getTextView(R.id.txvPhotoCount).setText(String.format(TextUtils.getString(R.string.z1002), mEntity.getOrderPhotos().size()));
            View txvPhotoCountContainer = (View) getTextView(R.id.txvPhotoCount).getParent();
            txvPhotoCountContainer.setOnClickListener(v -> {
                // 有照片时打开大图
                if (mEntity.getOrderPhotos().size() > 0) {
                    ShowBigPicActivity.showImage(getContext(), mEntity.getOrderPhotos(), 0,
                            PhotoPanelEntity::getOriginalPath);
                } else {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1403));
                }
            });
            txvPhotoCountContainer.setVisibility(View.VISIBLE);
            // The view one sibling after the container serves as its divider; getSiblingView can
            // return null, so it is only shown when it exists.
            View divider = ViewUtils.getSiblingView(txvPhotoCountContainer, 1);
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
        }
        // With shipping-address selection enabled, the address text shows the order's receive
        // address, or is cleared when the order has none, and tapping the section opens the
        // address screen read-only for this customer.
        if (CM01_LesseeCM.isOrderNeedSelectShippingAddress()) {
            getTextView(R.id.txvAddress).setText(mEntity.getShippingAddress() != null ? mEntity.getShippingAddress().ReceiveAddress : null);
            View containerView = getView(R.id.layoutInfo);
            containerView.setVisibility(View.VISIBLE);
            containerView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {//只读查看配送地址
                    ShippingAddressWebActivity.startReadOnlyMode(mContext, mCustomerID, mEntity.getShippingAddress());
                }
            });
            View divider = ViewUtils.getSiblingView(containerView, 1);
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds views and listeners. The right button is hidden with no actions, shows the single
     * action's title with one, and shows a More label with two or more. The detail request starts
     * last so every view is bound before its callback renders.
     */
    private void initView() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnRight.setVisibility(mMenuActionItemList.isEmpty() ? View.GONE : View.VISIBLE);
        btnRight.setText(mMenuActionItemList.size() == 1 ? mMenuActionItemList.get(0).mTitle : TextUtils.getString(R.string.label_text_More));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_text_OrderDetail);
        txvCustomerName = (TextView) findViewById(R.id.customer_name);
        txvOrderNumber = (TextView) findViewById(R.id.tv_order_number);
        txvOrderDatetime = (TextView) findViewById(R.id.tv_order_datetime);
        txvOrderRemark = (TextView) findViewById(R.id.tv_order_remark);
        txvOrderAcount = (TextView) findViewById(R.id.tv_order_all_acount);
        txvAddress = (TextView) findViewById(R.id.tv_order_customer_address);
        txvPhoneNumber = (TextView) findViewById(R.id.tv_order_phone_number);
        txvPerson = (TextView) findViewById(R.id.tv_order_person);
        txvExpand = (TextView) findViewById(R.id.txvExpand);
        txvExpand.setOnClickListener(new OnNoRepeatClickListener(this));
        imEexpandInfo = (ImageView) findViewById(R.id.im_expand);
        imEexpandInfo.setOnClickListener(new OnNoRepeatClickListener(this));
        // Starts collapsed; onClick casts this tag to boolean, so it must be set before any expand
        // click arrives.
        imEexpandInfo.setTag(false);
        llMoreInfo = (LinearLayout) findViewById(R.id.ll_more_info);
        llMoreInfo.setVisibility(View.GONE);
        expandLvDetail = (ExpandableListView) findViewById(R.id.rv_detail_list);
        expandLvDetail.setGroupIndicator(null);
        expandLvDetail.setAdapter(mOrderListDetailAdapter);

        expandLvDetail.setDivider(new ColorDrawable(Color.BLUE));
        expandLvDetail.setChildDivider(new ColorDrawable(Color.WHITE));

        expandLvDetail.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {//禁止通过点击分组打开或关闭二级列表
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so groups stay as initView(entity) expanded
                // them.
                return true;
            }
        });
        executeOrderDetail();
    }

    /**
     * Requests the detail for mOrderID from the URL AnDeOrderManager chooses for this mode. A null
     * result, an error result or an order without lines each show a message and close the screen,
     * so rendering only ever happens with at least one order line.
     */
    private void executeOrderDetail() {
        new AsyncGetInterface<AsyncResponseOrderDetailEntity>(
                this,
                AnDeOrderManager.getApiUrlOfDetail(this, "CXOrderManage.Order.GetOrderDetail_MPU"),
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseOrderDetailEntity>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseOrderDetailEntity result) {
                        if (result == null) {
                            ToastEx.makeTextAndShowLong(getString(R.string.label_info_NotNetWarningMsg));
                            finish();
                            return;
                        }
                        if (result.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(result.Message);
                            finish();
                            return;
                        }
                        if (result.Data == null || result.Data.getOrderDetailsEntity().isEmpty()) {
                            ToastEx.makeTextAndShowShort(getString(R.string.label_NotGetOrderDetailInfol));
                            finish();
                            return;
                        }
                        // Data is copied before rendering because initView(entity) reads the
                        // fields and the map that initData(entity) fills.
                        initData(result.Data);
                        initView(result.Data);
                    }
                },
                AsyncResponseOrderDetailEntity.class)
                .addRequestParams("OrderID", mOrderID)
                .execute();
    }

    /**
     * Copies order fields with nulls turned into empty strings, fills the product map in server
     * order, and builds the edit payload; the dealer is added only when the lessee requires dealer
     * selection for orders.
     */
    private void initData(final Order_MPU entity) {
        mCustomerID = TextUtils.valueOfNoNull(entity.getCustomerID());
        mCustomerName = TextUtils.valueOfNoNull(entity.getCustomerName());
        mOrderRemark = TextUtils.valueOfNoNull(entity.getRemark());
        mOrderType = TextUtils.valueOfNoNull(entity.getOrderType());
        mExpectedDeliveryDate = TextUtils.valueOfNoNull(entity.getREQDeliverDate());
        mSelectedShippingAddress = entity.getShippingAddress();

        for (OrderDetail_MPU orderDetailEntity : entity.getOrderDetailsEntity()) {
            mOrderDetailsEntityListMap.put(orderDetailEntity, orderDetailEntity.getUseTypes());
        }

        mOrderPhotos = entity.getOrderPhotos();
        mNeedSaveData = new VehicleOrderBaseNeedSaveData_MPU();
        mNeedSaveData.Remark = mOrderRemark;
        mNeedSaveData.OrderType = mOrderType;
        mNeedSaveData.ExpectedDeliveryDate = mExpectedDeliveryDate;
        // Must come after the loop above, since the conversion walks mOrderDetailsEntityListMap.
        mNeedSaveData.OrderDetailList = getEditData_getDetailList(mCustomerID);
        mNeedSaveData.TakedPhotoList = mOrderPhotos;
        mNeedSaveData.SelectedShippingAddress = mSelectedShippingAddress;
        if (CM01_LesseeCM.isNeedSelectDealer4Order()) {
            mNeedSaveData.SelectedDealer = new KeyValueEntity(entity.getDealerID(), entity.getDealerName());
        }
    }

    /**
     * 将订单明细转换为编辑订单时需要的商品列表
     */
    @NonNull
    private ArrayList<OrderDetailProductEntity_MPU> getEditData_getDetailList(@NonNull String customerId) {
        // Loads the customer's SKUs once, keyed by SKU, so each order line is matched with a map
        // lookup instead of a query per line.
        Map<String, ProductSKUEntity> skuEntityMap = new ProductSKUEntity.Dao(mContext).getAllSkuAndEntityMap(customerId, null);
        ArrayList<OrderDetailProductEntity_MPU> orderDetailProductList = new ArrayList<>();
        for (Map.Entry<OrderDetail_MPU, List<OrderDetail_MPU.UseType>> item : mOrderDetailsEntityListMap.entrySet()) {
            OrderDetail_MPU orderDetail = item.getKey();
            // Each order line becomes one product entity built from its local SKU record and the
            // line's stock status, with its use types converted into sub-items below.
            OrderDetailProductEntity_MPU oldOrderDetailProduct = OrderDetailProductEntity_MPU.newInstance(skuEntityMap.get(orderDetail.getSKU())
                    , orderDetail.getStockStatus(), mCustomerID, null);
            List<OrderDetail_MPU.UseType> orderUseTypeList = item.getValue();
            oldOrderDetailProduct.setSubItems(getEditData_getNewUseTypeList(orderUseTypeList, oldOrderDetailProduct));
            orderDetailProductList.add(oldOrderDetailProduct);
        }
        return orderDetailProductList;
    }

    @NonNull
    private List<OrderUseTypeDetailProduct_MPU> getEditData_getNewUseTypeList(List<OrderDetail_MPU.UseType> orderUseTypeList, OrderDetailProductEntity_MPU oldOrderDetailProduct) {
        List<OrderUseTypeDetailProduct_MPU> newUseTypeList = new ArrayList<>();
        for (OrderDetail_MPU.UseType useType : orderUseTypeList) {
            // Indexed by product ID; if two original units share an ID, the later one overwrites
            // the earlier.
            Map<String, OrderDetail_MPU.Unit> originalOrderDetailUnitMap = new HashMap<>();
            for (OrderDetail_MPU.Unit detailUnit : useType.getUnits()) {
                originalOrderDetailUnitMap.put(detailUnit.getProductID(), detailUnit);
            }
            OrderUseTypeDetailProduct_MPU newUseTypeItemProduct = OrderUseTypeDetailProduct_MPU.newInstance(useType.getUseTypeKey(), oldOrderDetailProduct, null);
            newUseTypeItemProduct.setRemark(useType.getRemark());
            for (ProductUnit newUseTypeItemProductUnit : newUseTypeItemProduct.getUnits()) {
                OrderDetail_MPU.Unit prevOrderDetailUnit = originalOrderDetailUnitMap.get(newUseTypeItemProductUnit.getProductID());
                if (prevOrderDetailUnit == null) {
                    continue;
                }
                newUseTypeItemProductUnit.setProductCount(prevOrderDetailUnit.getCount());
                // The stored price is passed through NumberUtils.getPrice before being set on the
                // unit.
                newUseTypeItemProductUnit.setProductPrice(NumberUtils.getPrice(prevOrderDetailUnit.getPrice()));
            }
            newUseTypeList.add(newUseTypeItemProduct);
        }
        return newUseTypeList;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            // Shows a toast for an empty list, although initView hides the button in that case.
            if (mMenuActionItemList.isEmpty()) {
                ToastEx.show(getString(R.string.label_text_NoMoreChoice));
            } else if (mMenuActionItemList.size() == 1) {
                mMenuActionItemList.get(0).InvokeRunnable();
            } else {
                TitleMenuPopup titleMenuPopup = new TitleMenuPopup(this);
                titleMenuPopup.addActions(mMenuActionItemList);
                // The popup hands back the clicked MenuActionItem, whose runnable is then invoked.
                titleMenuPopup.setItemOnClickListener((view1, index) -> view1.InvokeRunnable());
                titleMenuPopup.show(btnRight);
            }
        } else if (id == R.id.im_expand || id == R.id.txvExpand) {
            // Tag true means expanded: collapsing restores the truncated remark, hides the panel
            // and resets icon, tag and label; expanding shows the full remark and the panel and
            // sets the tag to true.
            if ((boolean) imEexpandInfo.getTag()) {
                if (mOrderRemark.length() < 16) {
                    txvOrderRemark.setText(mOrderRemark);
                } else {
                    txvOrderRemark.setText(String.format("%s...", mOrderRemark.substring(0, 14)));
                }
                llMoreInfo.setVisibility(View.GONE);
                imEexpandInfo.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_list_group));
                imEexpandInfo.setTag(false);
                txvExpand.setText(TextUtils.getString(R.string.s1260));
            } else {
                txvOrderRemark.setText(mOrderRemark);
                llMoreInfo.setVisibility(View.VISIBLE);
                imEexpandInfo.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_list_group2));
                imEexpandInfo.setTag(true);
                txvExpand.setText(TextUtils.getString(R.string.z2118));
            }
        }
    }

    /**
     * Passes the customer, order ID, the AnDe flag from the incoming intent and the JSON payload
     * to the edit screen. On RESULT_OK it returns RESULT_OK and closes so the caller reloads; any
     * other result leaves this screen unchanged.
     */
    private void onEditClick() {
        if (mOrderDetailsEntityListMap.isEmpty()) {
            ToastEx.show(getString(R.string.label_OrderEmptyInfo));
            return;
        }
        Intent intent = new Intent(mContext, VehicleOrderAddOrModifyActivity_MPU.class);
        intent.putExtra("AnDeOrderMode", getIntent().getBooleanExtra("AnDeOrderMode", false));
        intent.putExtra("CustomerID", mCustomerID);
        intent.putExtra("CustomerName", mCustomerName);
        intent.putExtra("OrderIDInfo", mOrderID);
        intent.putExtra("SavedDataJson", JsonUtils.toJson(mNeedSaveData));
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == RESULT_OK) {//更新成功
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Asks for confirmation first: the positive button carries the cancel label and only
     * dismisses, while the negative button starts the void request.
     */
    private void onDeleteClick() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(TextUtils.getString(R.string.f1035))
                .setPositiveButton(TextUtils.getString(R.string.label_cancel), null)
                .setNegativeButton(TextUtils.getString(R.string.c1020), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        onDeleteClick_DeleteNow();
                    }
                }).create();
        MessageUtils.showDialogSafely(alertDialog);
    }

    /**
     * Voids through the cancel URL from AnDeOrderManager behind a progress dialog. A failure is
     * logged and shown with the server message and the screen stays open; success shows a toast,
     * returns RESULT_OK and closes.
     */
    private void onDeleteClick_DeleteNow() {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName(AnDeOrderManager.getApiUrlOfCancel(this, null))
                .addRequestParams("OrderID", mOrderID)
                .setOnError(err -> {
                    LogEx.w("onDelete", "作废失败OrderID=", mOrderID, err.getMessage());
                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1012), err.getMessage(), false);
                })
                .setOnSuccess(result -> {
                    LogEx.d("onDelete", "作废成功OrderID=", mOrderID);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1070));
                    setResult(RESULT_OK);
                    finish();
                })
                .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.d1001));
    }

    private void onApprovalClick() {
        // Approval needs at least one loaded order line, so an empty map shows a message instead
        // of the dialog.
        if (mOrderDetailsEntityListMap.isEmpty()) {
            ToastEx.show(getString(R.string.label_OrderInfoIsEmptyCantShenHe));
            return;
        }
        showApprovalOrderDialog();
    }

    /**
     * 车销网络订单审核.通过或驳回
     *
     * @param IsThrough 是否通过.true通过.false不通过
     */
    private void executeReviewed(boolean IsThrough) {
        // Sends OrderID and IsThrough to the approval action. A null result opens the
        // network-error dialog, a server error shows its message and keeps the screen open, and
        // success returns RESULT_OK and closes.
        new AsyncGetInterface<ResultResponse>(
                this,
                "CXOrderManage.Order.ApprovalOrder",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(ResultResponse result) {
                        if (result == null) {
                            showNetErrorDialog();
                            return;
                        }
                        if (result.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(result.Message);
                            return;
                        }

                        if (!result.isResultHadError()) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                },
                ResultResponse.class
        ).addRequestParams("OrderID", mOrderID)
                .addRequestParams("IsThrough", IsThrough)
                .execute();
    }

    /**
     * Its retry button reopens the approval choice dialog, so the user picks pass or reject again
     * instead of resending the earlier choice; the dialog cannot be dismissed without a button.
     */
    private void showNetErrorDialog() {
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setMessage(R.string.info_net_error_infomation)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {//重新提交
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            showApprovalOrderDialog();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .create();
        }
        netErrorDialog.show();
    }

    /**
     * Reject calls executeReviewed(false), pass calls executeReviewed(true), and the neutral
     * button only dismisses; a new dialog is built on every call.
     */
    private void showApprovalOrderDialog() {
        new AlertDialog.Builder(this) // 订单审核确认框
                .setTitle(R.string.label_OrderShenHeInfo)
                .setMessage(R.string.label_ShenHeInfoMsg)
                .setNegativeButton(R.string.label_text_NoPass, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        executeReviewed(false);
                    }
                })
                .setPositiveButton(R.string.label_text_Pass, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        executeReviewed(true);
                    }
                })
                .setNeutralButton(R.string.label_cancel, null).create()
                .show();
    }
}
