/*
 * Fills a read-only detail screen for one vehicle order from the loaded data model: header fields,
 * a status badge, approval info, the remark, a product tree and the total unit count. When
 * promotion H5 is enabled, a radio group switches between the native product tree and a web page,
 * and the web layout is inflated on first use and given the model's promotion product and discount
 * lists as JSON. For status "01" orders, where the current role also has approval permission on
 * "SDD01v5", a cancel button confirms and then sends the bill id with code "07" to auditOnline. On
 * success the screen finishes with RESULT_OK.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewStub;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5JavascriptBridgeOuter;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;

public class VehicleOrderV5DetailActivity extends VSfaBaseActivity3<VehicleOrderV5DetailModel> {
    public static final String EXTRA_KEY_STR_ITEM_JSON = "ItemJson";
    public static final String EXTRA_KEY_STR_TABLE_TID = "TID";

    @Override
    public int getLayoutResId() {
        return R.layout.activity_vehicle_order_v5_detail;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_text_OrderDetail));
        // The right header button is hidden, so the only actions are back and the optional cancel
        // button.
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        initView_PromotionH5();
    }

    /**
     * Stays null until the ViewStub inflates, and also while H5 is disabled, which is why the tab
     * listener checks it before use.
     */
    @Nullable
    private WebLayout mWebLayout;

    private void initView_PromotionH5() {
        try {
            // When H5 is disabled, the radio group listener is never attached and the product-list
            // label and native tree keep their layout visibility.
            if (!PromotionH5Manager.isEnable()) {
                return;
            }

            getView(R.id.txvProductList).setVisibility(View.GONE);
            RadioGroup radioGroup = (RadioGroup) getView(R.id.radioGroup);
            radioGroup.setVisibility(View.VISIBLE);
            // btn1 selects the native tree; any other checked id selects the web page.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.btn1) {
                    getView(android.R.id.list).setVisibility(View.VISIBLE);
                    if (mWebLayout != null) {
                        mWebLayout.setVisibility(View.GONE);
                    }
                } else {
                    getView(android.R.id.list).setVisibility(View.GONE);
                    if (mWebLayout == null) {
                        // The web layout is inflated lazily on first switch to the promotion tab
                        ViewStub viewStub = (ViewStub) getView(R.id.layoutWeb);
                        // The listener must be set before setVisibility(VISIBLE), because that
                        // call inflates the stub and fires onInflate, passing the inflated view as
                        // collectionView.
                        viewStub.setOnInflateListener((inflateStub, collectionView) -> initView_PromotionH5_initWebLayout(collectionView));
                        viewStub.setVisibility(View.VISIBLE);
                    } else {
                        mWebLayout.setVisibility(View.VISIBLE);
                        // Each later return to the web tab reloads the page instead of showing the
                        // old content.
                        mWebLayout.reload();
                    }
                }
            });
        } catch (Exception ex) {
            LogEx.e("VSfaBaseActivity3", "initView_PromotionH5", ex);
        }
    }

    /**
     * Both saved-data entries are put on the bridge's order manager before loadDefaultUrlOnce, so
     * they are in place before the page starts loading.
     */
    private void initView_PromotionH5_initWebLayout(View collectionView) {
        try {
            mWebLayout = (WebLayout) collectionView.findViewById(R.id.webLayout);
            PromotionH5JavascriptBridgeOuter promotionH5JavascriptBridgeOuter = new PromotionH5JavascriptBridgeOuter(this, mWebLayout, "OrderV5Detail");
            promotionH5JavascriptBridgeOuter.getVehicleOrderManager().setPromotionH5SavedDataJson("OrderproductList", JsonUtils.toJson(requireDataModel().getPromotionProductList()));
            promotionH5JavascriptBridgeOuter.getVehicleOrderManager().setPromotionH5SavedDataJson("OrderpromotionAmount", JsonUtils.toJson(requireDataModel().getPromotionDiscountInfoList()));
            // The extra parameters start with '&', so they are joined to whatever query string
            // getWebServiceUrl builds from the path and customer ID.
            new WebLayoutConfig(this, mWebLayout)
                    .setLaunchUrl(ServerConfig.getWebServiceUrl("/H5/Module/EShop/EShopV2.dist/#/pages/app/list", requireDataModel().getCustomerID())
                            + "&ReadOnly=1&FromModule=Order&OrderDate=" + requireDataModel().getOrderDate())
                    .setDefaultWebJavascriptBridge(promotionH5JavascriptBridgeOuter)
                    .init();
            mWebLayout.loadDefaultUrlOnce();
        } catch (Exception ex) {
            LogEx.e("VSfaBaseActivity3", "initView_PromotionH5_initWebLayout", ex);
        }
    }

    private void onDeleteClick() {
        // No dialog is shown on an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.j1008))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1050))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Cancels by auditing the single bill id with code "07". The same key is
                        // shown as the "to audit" status below. A failure shows the throwable's
                        // message in an error box and keeps the screen open.
                        VehicleOrderV5DetailModel.auditOnline(mContext,
                                Collections.singletonList(requireDataModel().getBillTid()), "07",
                                tr -> MessageUtils.showErrorMessageBox(mContext,
                                        TextUtils.getString(R.string.h1027), tr.getMessage(), false),
                                aEntity -> {
                                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1125));
                                    // RESULT_OK tells the caller the order changed before this
                                    // screen closes.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                });
                    }
                }).create());
    }

    @Override
    public void onModelReady() {
        onModelReady_showItemInfo();
        // Formats as "name ( time )". For example, name "A" and time "T" give "A ( T )". OrderNote
        // must be non-null here.
        getTextView(R.id.txvApprovalPersonName).setText(
                String.format("%s ( %s )"
                        , requireDataModel().getApiResponseData().OrderNote.ApprovalPersonName
                        , requireDataModel().getApiResponseData().OrderNote.ApprovalDateTime));
        getTextView(R.id.txvRemark).setText(requireDataModel().getRemark());
        NLevelRecyclerTreeView nLevelRecyclerTreeView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        // The listener returns true for every node, so each tree click is reported as handled.
        nLevelRecyclerTreeView.setOnTreeNodeClickListener((itemView, item) -> true);
        nLevelRecyclerTreeView.setAdapter(new InnerAdapter(mActivity, requireDataModel().getDetailTreeNodeList()));
        getTextView(R.id.txvTotalCount).setText(requireDataModel().getTotalProductUnitCountDisplayText());
        // The action area and cancel listener are set only for status "01" plus the approval
        // permission. In every other case both views are hidden and the button has no listener
        // from this code.
        if ("01".equals(requireDataModel().getBill().OrderStatusKey) &&
                MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("SDD01v5", EOperationPermissions.Approval)) {
            getView(R.id.line1).setVisibility(View.VISIBLE);
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnCancel).setOnClickListener(v -> onDeleteClick());
        } else {
            getView(R.id.line1).setVisibility(View.GONE);
            getView(R.id.layoutAction).setVisibility(View.GONE);
        }
    }

    private void onModelReady_showItemInfo() {
        VehicleOrderV5ListModel.Bill bill = requireDataModel().getBill();
        getTextView(R.id.txvBillNumber).setText(TextUtils.valueOfNoNull(bill.OrderNumber));
        getTextView(R.id.txvCustomerName).setText(TextUtils.valueOfNoNull(bill.CustomerName));
        getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(bill.PersonName));
        // TotalSum goes through Double.valueOf before NumberUtils.getPrice formats it for display.
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(Double.valueOf(bill.TotalSum)));
        getTextView(R.id.txvMakerDateTime).setText(TextUtils.valueOfNoNull(bill.MakerDateTime));
        CustomerListItemStatus orderBillListItemStatusConfig = new CustomerListItemStatus();
        TextView textViewNextStatus = getTextView(R.id.txvStatus);
        textViewNextStatus.setVisibility(View.VISIBLE);
        // OrderStatusKey must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (bill.OrderStatusKey) {
            case "01":
                // "01" gets the needDelivered style with a fixed label, "07" gets the visiting
                // style with the to-audit label, and any other key gets the hadVisit style with
                // the server's status name.
                orderBillListItemStatusConfig.initView_Status(textViewNextStatus, "needDelivered");
                textViewNextStatus.setText(TextUtils.getString(R.string.s1272));
                break;
            case "07":
                orderBillListItemStatusConfig.initView_Status(textViewNextStatus, "visiting");
                textViewNextStatus.setText(TextUtils.getString(R.string.label_to_audit));
                break;
            default:
                orderBillListItemStatusConfig.initView_Status(textViewNextStatus, "hadVisit");
                textViewNextStatus.setText(bill.OrderStatusName);
        }
    }

    /**
     * Binds every tree node, at any level, to one row layout showing stock status, product name
     * and total count.
     */
    static class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {

        public InnerAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> nodeList) {
            super(context, nodeList);
        }

        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
            // The node and its level are not consulted, so every row looks the same.
            return R.layout.activity_vehicle_order_v5_detail_item_0_skustatus;
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode node, int level) {
            // The stock status tag must hold a String or null. The tag keys are the ones the detail
            // nodes were built with.
            StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvStockStatus), (String) node.getTag(VehicleOrderV5DetailModel.TAG_KEY_STOCK_STATUS));
            holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(node.getName()));
            // The all-count tag is read with the model's key and shown through valueOfNoNull.
            holder.getTextView(R.id.txvCount).setText(TextUtils.valueOfNoNull(node.getTag(VehicleOrderV5DetailModel.TAG_KEY_STR_ALL_COUNT)));
        }
    }
}
