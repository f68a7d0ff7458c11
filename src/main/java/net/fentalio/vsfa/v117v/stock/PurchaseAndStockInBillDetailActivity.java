/*
 * Shows one purchase-and-stock-in bill in read-only form, with a tree of product rows, totals,
 * optional photos and status-dependent audit actions. The base activity loads a
 * PurchaseAndStockInBillDetailModel; initDefaultView sets up the fixed chrome, then onModelReady
 * binds every field, builds the tree adapter and calls onModelReady_refreshTotalInfo for the
 * footer. The copy, HongChong, pass and no-pass handlers are wired only from onModelReady, and
 * each of them calls requireDataModel, so they rely on the model already being loaded. Each
 * successful action ends with setResult(RESULT_OK) and finish, so the screen that opened this one
 * can reload.
 */
package net.fentalio.vsfa.v117v.stock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAddActivity;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAddModel;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInEnum;

public class PurchaseAndStockInBillDetailActivity extends VSfaBaseActivity3<PurchaseAndStockInBillDetailModel> {
    public static final String EXTRA_KEY_STR_TABLE_TID = "TID";

    /**
     * Builds the footer count text by appending each count directly before its unit key, with no
     * separator, in the map's iteration order. For example, {"box"=3, "can"=0, "pack"=5} gives
     * "3box5pack". A null or empty map, or a map whose counts are all null or below 1, gives "0".
     */
    public static String getTotalProductUnitCountDisplayText2(Map<String,Integer> totalProductUnitCountMap) {
        if (totalProductUnitCountMap == null || totalProductUnitCountMap.size() == 0) {
            return "0";
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Integer> entry : totalProductUnitCountMap.entrySet()) {
            Integer sumCount = entry.getValue();
            //差异化总计：只显示数量大于0的商品信息，如果没有数量，则为0
            if (sumCount == null || sumCount < 1) {
                continue;
            }
            text.append(entry.getValue()).append(entry.getKey());
        }
        // The ternary mixes a String and a StringBuilder, so String.valueOf takes the Object
        // overload and returns the builder's toString when text is non-empty.
        return String.valueOf(text.length() == 0 ? "0" : text);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_detail;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_purchase_stock_in_list);
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        if (CM01_LesseeCM.isEnableTakePhoto4PurchaseAndStockIn()) {
            getView(R.id.layoutPhoto).setVisibility(View.VISIBLE);
            getView(R.id.layoutPhoto).setOnClickListener(view -> {
                // Opens the full-size viewer at the first photo, using each photo's PhotoUrl as
                // its image source.
                ShowBigPicActivity.showImage(mContext, requireDataModel().getTakedPhotoList(), 0, pic -> pic.PhotoUrl);
            });
        }
    }

    /**
     * Opens the add screen pre-filled from this bill, using the same note ID and the copy-mode
     * flag as extras. When the callback's code equals RESULT_OK, this screen also reports
     * RESULT_OK and closes, so the result passes back to the screen below.
     */
    private void onCopyClick() {
        Intent intent = new Intent(mContext, PurchaseAndStockInAddActivity.class);
        intent.putExtra("PurchaseNoteID", requireDataModel().getPurchaseNoteID());
        intent.putExtra("复制模式", true);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                if (requestCode != RESULT_OK) {
                    return;
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Asks for confirmation, then sends audit code "3" for this note through auditOnline. Failures
     * show an error box and leave the screen open. Success shows a toast and closes with
     * RESULT_OK.
     */
    private void onHongChongClick() {
        // Returns early so no dialog is built for an activity that is already being torn down.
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
                        PurchaseAndStockInAddModel.auditOnline(mContext, requireDataModel().getPurchaseNoteID(),
                                "3",
                                error -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1027), error.getMessage(), false),
                                response -> {
                                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1125));
                                    //刷新上一页
                                    setResult(RESULT_OK);
                                    finish();
                                });
                    }
                })
                .create());
    }

    @Override
    public void onModelReady() {
        // The photo count is set on every model load, even when the photo strip stays hidden.
        getTextView(R.id.txvPhotoCount).setText(String.format(TextUtils.getString(R.string.z1002), requireDataModel().getTakedPhotoList().size()));
        final PurchaseAndStockInBillDetailModel.PurchaseNoteInfo purchaseNoteInfo = requireDataModel().getPurchaseNoteDetail();
        getTextView(R.id.txvBillNumber).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.PurchaseNumber));
        final TextView iconStatusView = getTextView(R.id.txvStatus);
        // Picks the status badge style from LastStauts: "2" and any unknown or null value share
        // the "hadVisit" style, "4" uses "visiting" and "1" uses "needDelivered". The badge text
        // then comes from LastStautsName, not from the style key.
        switch (TextUtils.valueOfNoNull(purchaseNoteInfo.LastStauts)) {
            case "2":
                new CustomerListItemStatus().initView_Status(iconStatusView, "hadVisit");
                break;
            case "4":
                new CustomerListItemStatus().initView_Status(iconStatusView, "visiting");
                break;
            case "1":
                new CustomerListItemStatus().initView_Status(iconStatusView, "needDelivered");
                break;
            default:
                new CustomerListItemStatus().initView_Status(iconStatusView, "hadVisit");
                break;
        }
        iconStatusView.setText(TextUtils.valueOfNoNull(purchaseNoteInfo.LastStautsName));

        getTextView(R.id.txvType).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.PurchaseNoteTypeName));
        // Type key "01" gets the primary text color and the shop-in icon above the text. Every
        // other key, including null, gets the warning color and the return icon.
        getTextView(R.id.txvType).setTextColor(ResourceUtils.getColor("01".equalsIgnoreCase(TextUtils.valueOfNoNull(purchaseNoteInfo.PurchaseNoteTypeKey))?R.color.primary_text:R.color.warning_button_text_color_secondary));
        getTextView(R.id.txvType).setCompoundDrawablesWithIntrinsicBounds(0, "01".equalsIgnoreCase(TextUtils.valueOfNoNull(purchaseNoteInfo.PurchaseNoteTypeKey))?R.drawable.ic_shop_in:R.drawable.ic_return, 0, 0);

        getTextView(R.id.txvWarehouseName).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.WarehouseName));
        getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.PurchaseDateTime));
        getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.SupplierName));

        getTextView(R.id.txvMakerPersonName).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.MakerPersonName));
        getTextView(R.id.txvMakerDateTime).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.MakerDateTime));
        getTextView(R.id.txvRemark).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.Remark));

        getTextView(R.id.txvApprovalPersonName).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.ApprovalPersonName));
        getTextView(R.id.txvApprovalDateTime).setText(TextUtils.valueOfNoNull(purchaseNoteInfo.ApprovalDateTime));
        NLevelRecyclerTreeView recyclerView = getView(android.R.id.list);
        // Builds a two-layout tree. Level-0 nodes are product and use-type headers, and every
        // deeper node is a lot/unit row. getItemViewLayoutResourceId must split on the same level
        // test as convertView, because each convert method looks up view IDs that exist only in
        // its own layout.
        NLevelRecyclerTreeView.NLevelTreeNodeAdapter adapterNLevelTreeNode = new NLevelRecyclerTreeView.NLevelTreeNodeAdapter(mActivity, requireDataModel().getVMNodeList()) {
            @Override
            public void convertView(BaseAdapterEx3.ViewHolder helper, NLevelRecyclerTreeView.NLevelTreeNode node, int position) {
                if (node.getLevel() == 0) {
                    convertView_SkuUseType(helper, node);
                } else {
                    convertView_LotUnits(helper, node);
                }
            }

            private void convertView_LotUnits(BaseAdapterEx3.ViewHolder helper, NLevelRecyclerTreeView.NLevelTreeNode node) {
                // Without lot mode, the lot label and its divider are removed entirely, so the row
                // keeps only price and count.
                if (CM01_LesseeCM.isEnableLotMode()) {
                    (helper.getTextView(R.id.tvLot)).setText(node.getName());
                } else {
                    helper.getView(R.id.tvLot).setVisibility(View.GONE);
                    helper.getView(R.id.topLine).setVisibility(View.GONE);
                }

                // The price and count texts are read from node tags 3115 and 779. These must be
                // CharSequence values or null, because any other type throws ClassCastException
                // here. When prices are hidden, the price text's parent container is removed.
                if(requireDataModel().isEnableShowPriceInfo()){
                    (helper.getTextView(R.id.txvPrice)).setText((CharSequence) node.getTag(3115));
                }else {
                    ((View)helper.getTextView(R.id.txvPrice).getParent()).setVisibility(View.GONE);
                }

                (helper.getTextView(R.id.txvCount)).setText((CharSequence) node.getTag(779));
            }

            private void convertView_SkuUseType(BaseAdapterEx3.ViewHolder helper, NLevelRecyclerTreeView.NLevelTreeNode node) {
                // The node's plain tag holds the use-type key. It sets both the badge styling and
                // its displayed name, so it must be a String.
                PurchaseAndStockInEnum.initTextView(helper.getTextView(R.id.tvType), (String) node.getTag());
                helper.getTextView(R.id.tvType).setText(PurchaseAndStockInEnum.getUseTypeName((String) node.getTag()));
                helper.getTextView(R.id.txvProductName).setText(TextUtils.valueOfNoNull(node.getName()));
            }

            @Override
            protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
                return node.getLevel() == 0 ? R.layout.activity_purchase_stock_detail_sku_usetype : R.layout.activity_purchase_stock_detail_lot_units;
            }
        };
        recyclerView.setAdapter(adapterNLevelTreeNode);
        onModelReady_refreshTotalInfo(purchaseNoteInfo.Details);
        // Shows actions by status and role permission on "CGRK01". Status "4" with Approval shows
        // no-pass and pass buttons. Status "1" shows HongChong with Approval and copy with Add,
        // hiding whichever is not allowed, and hides the whole bar when neither is allowed. Every
        // other status, or "4" without Approval, hides the bar.
        boolean hasAction = false;
        if("4".equals(purchaseNoteInfo.LastStauts)
                && MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("CGRK01", EOperationPermissions.Approval)) {
            getView(R.id.line1).setVisibility(View.VISIBLE);
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            //加上审核通过和未通过
            getTextView(R.id.btnCancel).setText(R.string.text_label_UnChecked);
            getTextView(R.id.btnCancel).setOnClickListener(view -> onNoPassClick());
            getTextView(R.id.btnMore).setText(R.string.text_label_Checked);
            getTextView(R.id.btnMore).setOnClickListener(view -> onPassOkClick());
        }else if ("1".equals(purchaseNoteInfo.LastStauts)) {
            if(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("CGRK01", EOperationPermissions.Approval)) {
                hasAction = true;
                getView(R.id.btnCancel).setOnClickListener(view -> onHongChongClick());
            }else{
                getView(R.id.btnCancel).setVisibility(View.GONE);
            }
            if(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("CGRK01", EOperationPermissions.Add)) {
                hasAction = true;
                getView(R.id.btnMore).setOnClickListener(view -> onCopyClick());
            }else{
                getView(R.id.btnMore).setVisibility(View.GONE);
            }
            if(hasAction){
                getView(R.id.line1).setVisibility(View.VISIBLE);
                getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            }else{
                getView(R.id.line1).setVisibility(View.GONE);
                getView(R.id.layoutAction).setVisibility(View.GONE);
            }
        }else{
            getView(R.id.line1).setVisibility(View.GONE);
            getView(R.id.layoutAction).setVisibility(View.GONE);
        }
        // Any error text the model collected while loading is shown only after all views are
        // bound, so the screen behind the dialog is already filled.
        if(requireDataModel().getErrorInfo().length()>0){
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1081), requireDataModel().getErrorInfo());
        }
    }
    /**
     * Computes the footer totals. Units are counted across every detail, but the amount only sums
     * InSum × InPrice for details whose PurchaseTypeKey is "01". For example, box ×2 at 1.5 ("01")
     * and box ×3 ("02") give the count "5box" and the amount 3.0.
     */
    protected void onModelReady_refreshTotalInfo(List<PurchaseAndStockInBillDetailModel.ProductDetail> productDetails) {
        Map<String, Integer> totalProductUnitCountMap = new LinkedHashMap<>();
        BigDecimal totalAmountFor01 = BigDecimal.ZERO;
        if (productDetails != null && !productDetails.isEmpty()) {
            for (PurchaseAndStockInBillDetailModel.ProductDetail productDetail : productDetails) {
                // A null or unparsable InSum becomes 0, and any detail with a count of zero or
                // less adds nothing to either the count or the amount.
                int sumCount = Utils.obj2int(productDetail.InSum, 0);
                if (sumCount <= 0) {
                    continue;
                }
                if("01".equals(productDetail.PurchaseTypeKey)){
                    totalAmountFor01 = totalAmountFor01.add(Utils.obj2BigDecimal(productDetail.InSum).multiply(Utils.obj2BigDecimal(productDetail.InPrice)));
                }
                // Counts are merged by unit name. Because the map is a LinkedHashMap, units appear
                // in the order they first occur in the details.
                Integer _currentSum = totalProductUnitCountMap.get(TextUtils.valueOfNoNull(productDetail.ProductUnitName));
                if (_currentSum == null) {
                    _currentSum = 0;
                }
                _currentSum += sumCount;
                totalProductUnitCountMap.put(TextUtils.valueOfNoNull(productDetail.ProductUnitName), _currentSum);
            }
        }
        getTextView(R.id.txvTotalCount).setText(getTotalProductUnitCountDisplayText2(totalProductUnitCountMap));

        // When prices are hidden, the amount and its labels are set INVISIBLE rather than GONE, so
        // the footer keeps its layout spacing.
        if(requireDataModel().isEnableShowPriceInfo()){
            getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmountFor01));
        }
        else{
            getView(R.id.txvLabelPrice).setVisibility(View.INVISIBLE);
            getView(R.id.txvTotalAmount).setVisibility(View.INVISIBLE);
            getView(R.id.txvLabel).setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Confirms a no-pass, then sends audit code "2". Errors are titled with the no-pass label, and
     * success closes with RESULT_OK.
     */
    private void onNoPassClick() {
        if (isFinishing()) {
            return;
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.text_label_UnChecked))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.info_ensure_all_no_pass))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        PurchaseAndStockInAddModel.auditOnline(mContext, requireDataModel().getPurchaseNoteID(),
                                "2",
                                error -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.text_label_UnChecked), error.getMessage(), false),
                                response -> {
                                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.text_label_UnChecked));
                                    //刷新上一页
                                    setResult(RESULT_OK);
                                    finish();
                                });
                    }
                })
                .create());
    }
    /**
     * Confirms a pass, then sends audit code "1". The flow is the same as the no-pass dialog apart
     * from the strings and the code.
     */
    private void onPassOkClick() {
        if (isFinishing()) {
            return;
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.text_label_Checked))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.info_ensure_all_pass))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        PurchaseAndStockInAddModel.auditOnline(mContext, requireDataModel().getPurchaseNoteID(),
                                "1",
                                error -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.text_label_Checked), error.getMessage(), false),
                                response -> {
                                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.z2076));
                                    //刷新上一页
                                    setResult(RESULT_OK);
                                    finish();
                                });
                    }
                })
                .create());
    }
}
