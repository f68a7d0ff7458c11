/*
 * Shows one order's header and its product lines, and lets users with the right access approve,
 * reject or edit it. onCreate reads the order ID, builds the list adapter over a shared grouping
 * map, binds the views and then requests the order detail. The response fills the header fields,
 * regroups the lines into that map and redraws the list. Lines are grouped by SKU plus stock
 * status, and a big line is folded into the entry that has the same use type key. Approval posts a
 * pass or reject flag, and editing hands a converted product list to the add-or-modify screen; a
 * successful approval or edit returns RESULT_OK and closes this screen.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailsEntity;
import net.fentalio.vsfa.v002v.entity.OrderListDetailEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v003v.component.MenuActionItem;
import net.fentalio.vsfa.v003v.component.TitleMenuPopup;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.OrderListDetailAdapter;

/**
 * Click handling comes from View.OnClickListener, and every clickable view is wrapped in
 * OnNoRepeatClickListener before it reaches onClick.
 */
public class VehicleOrderDetailActivity extends VSfaBaseActivity implements View.OnClickListener {
    /**
     * The whole response body, kept so that the edit action can pass it on as JSON.
     */
    private OrderListDetailEntity mOrderListDetailEntity;
    private ButtonEx btnRight;
    private TextView txvCustomerName;
    private TextView txvOrderNumber;
    private TextView txvOrderDatetime;
    private TextView txvOrderRemark;
    private TextView txvOrderAcount;
    private TextView txvAddress;
    private TextView txvPhoneNumber;
    private TextView txvPerson;
    private TextView txvExpand;
    private ImageView imEexpandInfo;
    private LinearLayout llMoreInfo;
    private ExpandableListView expandLvDetail;
    /**
     * Taken from the "orderId" extra and sent as OrderID in both the detail and the approval
     * requests.
     */
    private String mOrderID;
    private String mCustomerName;
    private String mCustomerID;
    /**
     * The collapsed view shows this remark in full when it has fewer than 16 characters, and
     * otherwise shows its first 14 characters plus "...".
     */
    private String mOrderRemark;
    /**
     * Maps each group head to that group's lines, in first-seen order. The instance is final and
     * is only cleared and refilled, so the object passed to the adapter in initData() is the same
     * one that initView(bean) refreshes.
     */
    private final Map<OrderDetailsEntity, List<OrderDetailsEntity>> mOrderDetailsEntityListMap = new LinkedHashMap<>();
    /**
     * The ungrouped lines from the response; audit and edit both refuse to run while this list is
     * empty.
     */
    private List<OrderDetailsEntity> mOrderDetailsEntities = new LinkedList<>();
    private OrderListDetailAdapter mOrderListDetailAdapter;

    /**
     * Loads the order by ID. A null result is treated as no network, and a server error, missing
     * data or an empty line list each show a message and finish the activity. So initData(bean)
     * and initView(bean) only ever see an order with at least one line.
     */
    private void executeOrderDetail() {
        new AsyncGetInterface<>(this, "CXOrderManage.Order.GetOrderDetail", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseOrderDetailEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseOrderDetailEntity result) {
                if (null == result) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_info_NotNetWarningMsg));
                    finish();
                } else {
                    if (result.isResultHadError()) {
                        // The server's error text is shown as it is, and then the screen closes.
                        ToastEx.makeTextAndShowLong(result.Message);
                        finish();
                    } else {
                        if (result.Data == null || result.Data.getOrderDetailsEntity() == null || result.Data.getOrderDetailsEntity().isEmpty()) {
                            ToastEx.makeTextAndShowShort(getString(R.string.label_NotGetOrderDetailInfol));
                            finish();
                        } else {
                            // initData(bean) must run first, because it fills mOrderRemark and the
                            // grouped map that initView(bean) reads.
                            initData(result.Data);
                            initView(result.Data);
                        }
                    }
                }
            }
        }, AsyncResponseOrderDetailEntity.class)
                .addRequestParams("OrderID", mOrderID)
                .execute();
    }

    /**
     * Sends the approval decision: true comes from the pass button and false from the reject
     * button.
     */
    private void executeReviewed(boolean isThrough) {
        new AsyncGetInterface<>(this, "CXOrderManage.Order.ApprovalOrder", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(ResultResponse result) throws Exception {
                if (result == null) {
                    // The retry button in this dialog reopens the approval dialog, so the user
                    // picks pass or reject again; the request is not resent directly.
                    showNetErrorDialog();
                } else {
                    if (result.isResultHadError()) {
                        ToastEx.makeTextAndShowLong(result.Message);
                    } else {
                        if (!result.isResultHadError()) {
                            // RESULT_OK tells the starting activity that the order changed before
                            // this screen closes.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            }
        }, ResultResponse.class)
                .addRequestParams("OrderID", mOrderID)
                .addRequestParams("IsThrough", isThrough)
                .execute();
    }

    /**
     * Stores the response and rebuilds the grouped map. Each group from initData_conventer becomes
     * one map entry, keyed by the group's first element, which is also the first child in that
     * group.
     */
    private void initData(OrderListDetailEntity OrderListDetailEntity) {
        this.mOrderListDetailEntity = OrderListDetailEntity;
        this.mOrderDetailsEntities = OrderListDetailEntity.getOrderDetailsEntity();
        this.mCustomerID = TextUtils.valueOfNoNull(OrderListDetailEntity.getCustomerID());
        this.mCustomerName = TextUtils.valueOfNoNull(OrderListDetailEntity.getCustomerName());
        // The remark goes through valueOfNoNull because initView(bean) and onClick both call
        // length() and substring() on it.
        this.mOrderRemark = TextUtils.valueOfNoNull(OrderListDetailEntity.getRemark());
        Map<String, List<OrderDetailsEntity>> mapData = initData_conventer(mOrderDetailsEntities);
        // Cleared before refilling so that a repeated load does not keep old groups.
        mOrderDetailsEntityListMap.clear();
        if (mapData.size() > 0) {
            // Iteration follows insertion order, so groups appear in the order in which their
            // first line came from the server.
            for (String s : mapData.keySet()) {
                List<OrderDetailsEntity> data = mapData.get(s);
                mOrderDetailsEntityListMap.put(data.get(0), data);
            }
        }
    }

    /**
     * Runs before initView(), which hands mOrderListDetailAdapter to the list. The adapter is
     * built over the map while the map is still empty.
     */
    public void initData() {
        mOrderID = TextUtils.valueOfNoNull(getIntent().getStringExtra("orderId"));
        mOrderListDetailAdapter = new OrderListDetailAdapter(this, this.mOrderDetailsEntityListMap);
    }

    /**
     * Groups lines by SKU joined with stock status and, inside a group, merges lines that share a
     * use type key. A big line is attached through setBigOrderDetailsEntity, and a normal line's
     * product, price, count and sum fields are written onto the entity. Example: a big line
     * followed by a normal line, both with SKU "P", status "S" and key K, give group "PS". That
     * group holds one entity that carries the normal line's values and has the big line attached.
     */
    private Map<String, List<OrderDetailsEntity>> initData_conventer(List<OrderDetailsEntity> list) {
        Map<String, List<OrderDetailsEntity>> result = new LinkedHashMap<>();
        for (OrderDetailsEntity orderDetailsEntity : list) {
            String keyPro = orderDetailsEntity.getSKU() + orderDetailsEntity.getStockSatus();
            List<OrderDetailsEntity> detailsEntities = result.get(keyPro);
            // A new list only enters the map through the put at the end of this iteration.
            if (detailsEntities == null) {
                detailsEntities = new LinkedList<>();
            }
            boolean isFound = false;
            for (OrderDetailsEntity detailsEntity : detailsEntities) {
                // A match means an earlier line with the same use type key already holds this
                // slot. A second normal line with the same key overwrites the first line's values
                // here.
                if (detailsEntity.getUseTypeKey().equals(orderDetailsEntity.getUseTypeKey())) {
                    // The existing entity keeps its identity and its place in the list. An
                    // incoming big line is attached to it, and an incoming normal line has its
                    // values copied onto it.
                    if (orderDetailsEntity.isBig()) {
                        detailsEntity.setBigOrderDetailsEntity(orderDetailsEntity);
                    } else {
                        detailsEntity.setIsBig(orderDetailsEntity.getIsBig());
                        detailsEntity.setProductID(orderDetailsEntity.getProductID());
                        detailsEntity.setProductName(orderDetailsEntity.getProductName());
                        detailsEntity.setProductUnit(orderDetailsEntity.getProductUnit());
                        detailsEntity.setProductTypeKey(orderDetailsEntity.getProductTypeKey());
                        detailsEntity.setSpec(orderDetailsEntity.getSpec());
                        detailsEntity.setRemark(orderDetailsEntity.getRemark());
                        detailsEntity.setBarCode(orderDetailsEntity.getBarCode());
                        detailsEntity.setBatch(orderDetailsEntity.getBatch());
                        detailsEntity.setPrice(orderDetailsEntity.getPrice());
                        detailsEntity.setCount(orderDetailsEntity.getCount());
                        detailsEntity.setSum(orderDetailsEntity.getSum());

                    }
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                OrderDetailsEntity newDetailEntity;
                // A big line is not listed on its own. Instead, a wrapper copies its product, use
                // type, stock status and SKU fields and holds the big line, so a later normal line
                // with the same key can fill in the rest.
                if (orderDetailsEntity.isBig()) {
                    newDetailEntity = new OrderDetailsEntity();
                    newDetailEntity.setProductID(orderDetailsEntity.getProductID());
                    newDetailEntity.setProductName(orderDetailsEntity.getProductName());
                    newDetailEntity.setProductUnit(orderDetailsEntity.getProductUnit());
                    newDetailEntity.setProductTypeKey(orderDetailsEntity.getProductTypeKey());
                    newDetailEntity.setSpec(orderDetailsEntity.getSpec());
                    newDetailEntity.setRemark(orderDetailsEntity.getRemark());
                    newDetailEntity.setBarCode(orderDetailsEntity.getBarCode());
                    newDetailEntity.setBatch(orderDetailsEntity.getBatch());
                    newDetailEntity.setUseType(orderDetailsEntity.getUseType());
                    newDetailEntity.setUseTypeKey(orderDetailsEntity.getUseTypeKey());
                    newDetailEntity.setStockSatus(orderDetailsEntity.getStockSatus());
                    newDetailEntity.setSKU(orderDetailsEntity.getSKU());
                    newDetailEntity.setBigOrderDetailsEntity(orderDetailsEntity);
                } else {
                    // A normal line is used directly, so later merges change that element of the
                    // passed-in list in place.
                    newDetailEntity = orderDetailsEntity;
                }
                // Priced non-gift entries go to the front of the group and the others go to the
                // end. When there are several priced entries, the one added last comes first.
                if (newDetailEntity.isHadValidPriceAndNotGiftType()) {
                    detailsEntities.add(0, newDetailEntity);
                } else {
                    detailsEntities.add(newDetailEntity);
                }
            }
            // This runs on every iteration; for an existing key it stores the same list again.
            result.put(keyPro, detailsEntities);
        }
        return result;
    }
    /**
     * Fills the header from the response and opens every group. It runs only after initData(bean).
     */
    private void initView(OrderListDetailEntity bean) {
        txvCustomerName.setText(TextUtils.valueOfNoNull(bean.getCustomerName()));
        txvOrderNumber.setText(TextUtils.valueOfNoNull(bean.getOrderNumber()));
        txvOrderDatetime.setText(TextUtils.valueOfNoNull(bean.getOrderDate()));
        // Example: a 20-character remark shows its first 14 characters plus "...", while a
        // 15-character remark is shown whole.
        String orderRemarks = mOrderRemark.length() < 16 ? mOrderRemark : mOrderRemark.substring(0, 14) + "...";
        txvOrderRemark.setText(orderRemarks);
        // A blank total leaves the field empty instead of formatting it.
        txvOrderAcount.setText(TextUtils.isEmptyOrOnlyWhiteSpace(bean.getTotalSum()) ? null : NumberUtils.getPrice(bean.getTotalSum()));
        txvAddress.setText(TextUtils.valueOfNoNull(bean.getCustomerAddress()));
        txvPhoneNumber.setText(TextUtils.valueOfNoNull(bean.getContactsPhone()));
        txvPerson.setText(TextUtils.valueOfNoNull(bean.getPersonName()));
        mOrderListDetailAdapter.refresh();
        // Groups are indexed from 0 to size minus 1 in map order. Because the group click listener
        // consumes clicks, all of them stay open.
        for (int i = 0; i < mOrderDetailsEntityListMap.size(); i++) {
            expandLvDetail.expandGroup(i);
        }
        // Both rows depend on lessee settings, and the check box is ticked only for order type
        // "02".
        getCheckBox(R.id.ckbShiFen).setVisibility(CM01_LesseeCM.isNeedShowShiFen() ? View.VISIBLE : View.GONE);
        getCheckBox(R.id.ckbShiFen).setChecked("02".equals(bean.getOrderType()));
        getTextView(R.id.tvPlanDateTime).setVisibility(CM01_LesseeCM.isNeedShowExpectedDeliveryDate() ? View.VISIBLE : View.GONE);
        // The requested delivery date is reformatted as yyyy-MM-dd and placed into the z1122
        // format string. The text is set even when the view is hidden.
        getTextView(R.id.tvPlanDateTime).setText(String.format(TextUtils.getString(R.string.z1122), VSfaInnerClock.getNewPatternFromDBDateTime(bean.getREQDeliverDate(), "yyyy-MM-dd")));
    }
    /**
     * Binds all the views and then starts the detail request. It must run after initData() so that
     * the adapter set on the list is not null.
     */
    private void initView() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = ((ButtonEx) findViewById(R.id.btnRight));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        // The menu button is shown only for status "07", and only when the user has approve or
        // edit permission or placed the order. Each of these cases lets onClick add at least one
        // menu item.
        if ("07".equals(TextUtils.valueOfNoNull(getIntent().getStringExtra("orderStatusKey")))
                && (isHaveShenHePrivileges() || isHaveEditPrivileges()
                || VSfaConfig.getLastLoginEntity().getAccountID().equals(TextUtils.valueOfNoNull(getIntent().getStringExtra("orderAccountID"))))) {
            btnRight.setText(R.string.label_text_More);
            btnRight.setTag(false);
        } else {
            btnRight.setVisibility(View.GONE);
        }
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
        // The tag holds the expand state, where false means the extra info is hidden; onClick
        // reads it and flips it.
        imEexpandInfo.setTag(false);
        llMoreInfo = (LinearLayout) findViewById(R.id.ll_more_info);
        llMoreInfo.setVisibility(View.GONE);
        expandLvDetail = ((ExpandableListView) findViewById(R.id.rv_detail_list));
        // No group indicator is shown, since groups cannot be collapsed.
        expandLvDetail.setGroupIndicator(null);
        expandLvDetail.setAdapter(mOrderListDetailAdapter);
        expandLvDetail.setDivider(new ColorDrawable(Color.BLUE));
        expandLvDetail.setChildDivider(new ColorDrawable(Color.WHITE));
        expandLvDetail.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //consume the click so groups stay expanded
                return true;
            }
        });

        // Results arrive asynchronously, so the fields and the list stay empty until then.
        executeOrderDetail();
    }

    /**
     * Checks the current role's Edit permission on menu code "SDD01"; isHaveShenHePrivileges
     * checks Approval on the same code.
     */
    private boolean isHaveEditPrivileges() {
        return MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("SDD01", EOperationPermissions.Edit);
    }

    private boolean isHaveShenHePrivileges() {
        return MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("SDD01", EOperationPermissions.Approval);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                // A new popup is built on each press, so the menu items follow the current
                // permissions and order status.
                final TitleMenuPopup actionMenu = new TitleMenuPopup(this);
                String orderStatusKey = TextUtils.valueOfNoNull(getIntent().getStringExtra("orderStatusKey"));
                // Any other status leaves the popup empty, which leads to the no-more-choice toast
                // below.
                if ("07".equals(orderStatusKey)) {
                    //the ordering account or a role with edit permission may edit
                    if (VSfaConfig.getLastLoginEntity().getAccountID().equals(TextUtils.valueOfNoNull(getIntent().getStringExtra("orderAccountID")))
                            || isHaveEditPrivileges()) {
                        actionMenu.addAction(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit));
                    }
                    if (isHaveShenHePrivileges()) {
                        actionMenu.addAction(new MenuActionItem(this, R.string.label_audit, R.drawable.ic_shenhe));
                    }
                }
                actionMenu.setItemOnClickListener(new TitleMenuPopup.OnItemOnClickListener() {
                    @Override
                    public void onItemClick(MenuActionItem item, int position) {
                        // Items are matched by their displayed title, so each case lists literal
                        // title text. A title that matches no case does nothing.
                        String itemTreID = TextUtils.valueOfNoNull(item.mTitle);
                        switch (itemTreID) {
                            case "审核":
                            case "Verifikasi":
                                // Approval needs at least one order line.
                                if (mOrderDetailsEntities.isEmpty()) {
                                    ToastEx.show(getString(R.string.label_OrderInfoIsEmptyCantShenHe));
                                    return;
                                }
                                showApprovalOrderDialog();
                                break;
                            case "打印":
                            case "Print":
                                ToastEx.show(R.string.label_text_NetFunctionComing);
                                break;
                            case "编辑":
                            case "Edit":
                                if (mOrderDetailsEntities.isEmpty()) {
                                    ToastEx.show(getString(R.string.label_OrderEmptyInfo));
                                    return;
                                }
                                // The edit screen receives the customer, the order ID, the order
                                // as JSON, and the grouped lines converted by
                                // transformOrderDetailEntity.
                                Intent intent = new Intent(mContext, VehicleOrderAddOrModifyActivity.class);
                                intent.putExtra("CustomerID", mCustomerID);
                                intent.putExtra("CustomerName", mCustomerName);
                                intent.putExtra("OrderIDInfo", mOrderID);
                                intent.putExtra("OrderListDetailEntity", JsonUtils.toJson(mOrderListDetailEntity));
                                intent.putParcelableArrayListExtra("OrderDetailInfo", transformOrderDetailEntity(mOrderDetailsEntityListMap));
                                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                                    @Override
                                    public void onActivityResult(int resultCode, Intent intent) {
                                        // A successful edit is passed on as RESULT_OK, and this
                                        // screen closes as well.
                                        if (resultCode == RESULT_OK) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                });
                                break;
                        }
                    }
                });
                if (actionMenu.getActionCount() > 0) {
                    actionMenu.show(btnRight);
                } else {
                    // Reached when the user has no permission that adds an item, so the popup
                    // would be empty.
                    ToastEx.show(getString(R.string.label_text_NoMoreChoice));
                }
                break;
            case R.id.txvExpand:
            case R.id.im_expand:
                // A tag of true means expanded. In that case the code collapses the view,
                // shortening the remark with the same 16/14 rule as initView(bean) and hiding the
                // extra info. Otherwise it shows the whole remark and the extra info.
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
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail_activity);
        initData();
        initView();
    }

    /**
     * Created on the first network failure and reused after that.
     */
    private android.app.AlertDialog netErrorDialog;
    /**
     * Three buttons: reject sends false, pass sends true, and cancel only closes the dialog.
     */
    private void showApprovalOrderDialog() {
        new android.app.AlertDialog.Builder(VehicleOrderDetailActivity.this).setTitle(R.string.label_OrderShenHeInfo)
                .setMessage(R.string.label_ShenHeInfoMsg).setNegativeButton(R.string.label_text_NoPass, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                executeReviewed(false);
            }
        }).setPositiveButton(R.string.label_text_Pass, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                executeReviewed(true);
            }
        }).setNeutralButton(R.string.label_cancel, null).create().show();
    }

    private void showNetErrorDialog() {
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setMessage(R.string.info_net_error_infomation)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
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
     * Turns each group into an OrderDetailProductEntity for the edit screen. Product data is read
     * from the local product DAO: the group head's SKU gives the base product, and the attached
     * big line's product ID gives the big product, whose unit, name and prices are copied. Each
     * line becomes an OrderUseTypeDetailProduct, with priced non-gift lines placed first.
     */
    private ArrayList<OrderDetailProductEntity> transformOrderDetailEntity(Map<OrderDetailsEntity, List<OrderDetailsEntity>> entityMap) {
        final ArrayList<OrderDetailProductEntity> result = new ArrayList<>();
        final ProductEntity.ProductEntityDao productEntityDao = new ProductEntity.ProductEntityDao(this);
        // Timestamps count down from the number of groups. With 3 groups, the entries get 3, 2 and
        // 1 in map order.
        int keyCount = entityMap.keySet().size();
        for (OrderDetailsEntity orderDetailsEntity : entityMap.keySet()) {
            ProductEntity productDetail = productEntityDao.getProductDetail(orderDetailsEntity.getSKU());
            final OrderDetailProductEntity orderDetailProductEntity = OrderDetailProductEntity.newEntity(productDetail);
            orderDetailProductEntity.setStockSatus(orderDetailsEntity.getStockSatus());
            OrderDetailsEntity bigOrderDetailsEntityInfo = orderDetailsEntity.getBigOrderDetailsEntity();
            ProductEntity bigProductDetail = null;
            if (bigOrderDetailsEntityInfo != null) {
                bigProductDetail = productEntityDao.getProductDetail(bigOrderDetailsEntityInfo.getProductID());
                // Big product values come from the local product record, not from the order line.
                orderDetailProductEntity.setBigProductID(bigProductDetail.getTID());
                orderDetailProductEntity.setBigUnit(bigProductDetail.getProductUnit());
                orderDetailProductEntity.setBigProductName(bigProductDetail.getProductName());
                orderDetailProductEntity.setBigCostPrice(bigProductDetail.getCostPrice());
                orderDetailProductEntity.setBigMaxPrice(bigProductDetail.getMaxPrice());
                orderDetailProductEntity.setBigMinPrice(bigProductDetail.getMinPrce());
                orderDetailProductEntity.setBigStandardPrice(bigProductDetail.getStandardPrice());
            }
            final List<OrderUseTypeDetailProduct> orderUseTypeDetailProducts = new ArrayList<>();
            // For priced non-gift lines this is the sum of each line plus its attached big line's sum.
            // For example, 12.5 + 30 gives 42.5, stored by string concatenation as "42.5". With no
            // such line it stays 0 and is stored as "0.0".
            double totalAmount = 0;
            List<OrderDetailsEntity> orderDetailsEntityList = entityMap.get(orderDetailsEntity);
            for (OrderDetailsEntity detailsEntity : orderDetailsEntityList) {
                // Both the base and the big product are passed, so each sub-item can use data from
                // either.
                OrderUseTypeDetailProduct orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance(detailsEntity.getUseTypeKey(), detailsEntity.getUseType(), detailsEntity, productDetail, bigProductDetail);
                if (orderUseTypeDetailProduct.isHadValidPriceAndNotGiftType()) {
                    double bigpriceSum = 0;
                    if (detailsEntity.getBigOrderDetailsEntity() != null)
                        bigpriceSum = detailsEntity.getBigOrderDetailsEntity().getSum();
                    totalAmount += detailsEntity.getSum() + bigpriceSum;
                    orderUseTypeDetailProducts.add(0, orderUseTypeDetailProduct);
                } else {
                    orderUseTypeDetailProducts.add(orderUseTypeDetailProduct);
                }
            }
            orderDetailProductEntity.setTotalAmount(totalAmount + "");
            orderDetailProductEntity.setSubItems(orderUseTypeDetailProducts);
            orderDetailProductEntity.setTimestamp(keyCount);
            result.add(orderDetailProductEntity);
            keyCount--;
        }
        return result;
    }
    /**
     * A typed wrapper for the detail call; its Data holds the OrderListDetailEntity that
     * executeOrderDetail reads.
     */
    private static class AsyncResponseOrderDetailEntity extends AsyncBaseEntity<OrderListDetailEntity> {
    }
    /**
     * The approval reply. Only its error flag and Message are read, and its params type declares
     * no fields.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class ResultResponse extends AsyncBaseEntity<ResultResponseParams> {

    }
    @SuppressWarnings("UnusedDeclaration")
    public static class ResultResponseParams {
    }
}
