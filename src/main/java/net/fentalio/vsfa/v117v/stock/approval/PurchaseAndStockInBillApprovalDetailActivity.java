/*
 * Shows one purchase-and-stock-in bill for approval, reusing the parent detail screen and adding
 * approval actions. Once the parent has loaded the bill, onModelReady fills the product list and
 * picks which buttons to show from the bill's last status. The pass, no-pass and reverse-audit
 * actions each ask for confirmation and then send one audit request through invokeAuditWebApi. A
 * successful request closes the screen with RESULT_OK. The edit action opens the edit screen and
 * rebuilds this activity when that screen reports success.
 */
package net.fentalio.vsfa.v117v.stock.approval;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v117v.stock.PurchaseAndStockInBillDetailActivity;
import net.fentalio.vsfa.v117v.stock.PurchaseAndStockInBillDetailModel;
import net.fentalio.vsfa.v117v.stock.edit.PurchaseAndStockInEditActivity;

public class PurchaseAndStockInBillApprovalDetailActivity extends PurchaseAndStockInBillDetailActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_approval_detail;
    }

    /**
     * Builds the summary line from rows with a positive InSum: the money total, then the
     * quantities grouped by unit name. Example: rows of 3 boxes at 2.50 and 2 boxes at 1.00 give
     * boxes=5 and a total of 9.50. A null or empty list gives an empty string.
     */
    protected CharSequence getTotalProductUnitCountDisplayText(List<PurchaseAndStockInBillDetailModel.ProductDetail> productDetailList) {
        if (productDetailList == null || productDetailList.isEmpty()) return "";
        BigDecimal totalMoney = BigDecimal.ZERO;
        // A LinkedHashMap keeps the units in the order they first appear, so the summary lists
        // them in row order.
        Map<String,Integer> totalCountByUnitName = new LinkedHashMap<>();
        for (PurchaseAndStockInBillDetailModel.ProductDetail productDetail:productDetailList){
            // A missing or unparseable InSum becomes 0 and is skipped with the non-positive rows,
            // so it adds neither count nor money.
            int InSum = Utils.obj2int(productDetail.InSum, 0);
            if(InSum <= 0)
                continue;
            // A null unit name becomes its no-null form, so rows without a unit share one key
            // instead of breaking the lookup.
            Integer unitCount = totalCountByUnitName.get(TextUtils.valueOfNoNull(productDetail.ProductUnitName));
            if(unitCount == null)
                unitCount = 0;
            unitCount += InSum;
            totalCountByUnitName.put(TextUtils.valueOfNoNull(productDetail.ProductUnitName), unitCount);
            // The total adds InSum times InPrice for each counted row, using BigDecimal so the
            // money does not pick up floating-point rounding.
            totalMoney = totalMoney.add(Utils.obj2BigDecimal(InSum).multiply(Utils.obj2BigDecimal(productDetail.InPrice)));
        }
        // The formatted price is followed by "元" (yuan), then the per-unit text built from the map
        // by getTotalProductUnitCountDisplayText2.
        return String.format("%s元    %s", NumberUtils.getPrice(totalMoney), getTotalProductUnitCountDisplayText2(totalCountByUnitName));
    }

    /**
     * Posts the audit for this bill, using the bill id from the data model and the given audit
     * type ("1", "2" or "3" from the buttons below), with a progress dialog. On failure it shows
     * the error message and leaves the screen open. On success it shows a toast, sets RESULT_OK
     * and finishes, and that result lets the list screen refresh.
     */
    private void invokeAuditWebApi(final BaseActivity context,final String auditStatus,String noPassReason){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncBaseEntity>()
                .setActionName("Purchase.PurchaseNote.PurchaseNoteAudit")
                .addRequestParams("Ms29Tid", getDataModel().getPurchaseNoteID())
                .addRequestParams("AuditType", auditStatus)
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(Exception error) {
                        MessageUtils.showOkMessageBox(context, "", error.getMessage());
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncBaseEntity>() {
                    @Override
                    public void onRequestSuccess(AsyncBaseEntity result) {
                        ToastEx.show(R.string.info_commit_success);
                        context.setResult(Activity.RESULT_OK);
                        context.finish();
                    }
                }).requestAsyncWithDialog(context, AsyncBaseEntity.class);
    }

    /**
     * Opens the edit screen with this activity's own intent, so it gets the same extras, such as
     * the bill TID.
     */
    private void onEditClick() {
        PurchaseAndStockInEditActivity.start(mActivity, getIntent(), new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                // The listener returns unless the value it is passed equals RESULT_OK.
                if (requestCode != Activity.RESULT_OK) return;
                // recreate rebuilds the activity so the edited bill is loaded and shown again.
                PurchaseAndStockInBillApprovalDetailActivity.this.recreate();

            }
        });
    }

    /**
     * Asks "Confirm reverse audit?" and sends audit type "3" only when the user confirms. The
     * no-repeat listener keeps repeated taps from sending more than one request.
     */
    private void onHongChongClick() {
        new AlertDialog.Builder(mActivity)
                .setCancelable(true)
                .setMessage("确认反审核？")
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton("反审核", new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        invokeAuditWebApi(mContext, "3",null);
                    }
                }).create().show();
    }

    @Override
    public void onModelReady() {
        // The parent runs first, so the data model and its bill detail exist before Details and
        // LastStauts are read below.
        super.onModelReady();
        getListView(android.R.id.list).setAdapter(
            new BaseAdapterEx3<PurchaseAndStockInBillDetailModel.ProductDetail>(mActivity,R.layout.activity_purchase_stock_detail_item_sh,getDataModel().getPurchaseNoteDetail().Details) {
                @Override
                public void convertView(ViewHolder holder, PurchaseAndStockInBillDetailModel.ProductDetail dataSourceItem) {
                    holder.getTextView(R.id.txvProductName).setText(TextUtils.valueOfNoNull(dataSourceItem.ProductName));
                    holder.getTextView(R.id.txvProductSpec).setText(TextUtils.valueOfNoNull(dataSourceItem.Spec));
                    holder.getTextView(R.id.txvCount).setText(String.format("%s %s", NumberUtils.getInt(dataSourceItem.InSum), TextUtils.valueOfNoNull(dataSourceItem.ProductUnitName)));
                    holder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(dataSourceItem.InPrice));
                }
            });

        // The server's LastStauts codes are mapped onto the local status numbers in the comment.
        // For example, server "2" becomes 3 (reverse-audited) and server "3" becomes 2 (not
        // passed). Any other or empty value stays at -1.
        int lastStatus = -1;//-1等待提交，0审核中，1审核通过，2审核未通过，3已反审核
        switch (TextUtils.valueOfNoNull(getDataModel().getPurchaseNoteDetail().LastStauts)){
            case "1":lastStatus=1;break;//审核通过
            case "2":lastStatus=3;break;//反审核
            case "3":lastStatus=2;break;//审核不通过
            case "4":lastStatus=0;break;//提交采购单后变为待审核

        }
        // Only status 0 (pending) wires up editing and both approval buttons. Status 1 (passed)
        // hides Pass and reuses the No-pass button as the reverse-audit action. Every other status
        // hides the whole approval bar and its divider.
        switch (lastStatus){
            case 0:
                getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
                getTextView(R.id.btnRight).setText(R.string.label_edit);
                getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              onEditClick();
                          }
                      });
                getView(R.id.btnPass).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPassClick();
                    }
                });
                getView(R.id.btnNoPass).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNoPassClick();
                    }
                });
                break;
            case 1:
                getView(R.id.btnPass).setVisibility(View.GONE);
                getTextView(R.id.btnNoPass).setText("反审核");
                getTextView(R.id.btnNoPass).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHongChongClick();
                    }
                });
                break;
            default:
                getView(R.id.bottomLine).setVisibility(View.GONE);
                getView(R.id.layoutApproval).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Asks "Confirm not pass?" and sends audit type "2" when the user confirms.
     */
    private void onNoPassClick() {
        new AlertDialog.Builder(mActivity)
                .setCancelable(true)
                .setMessage("确认不通过？")
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton("不通过", new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        invokeAuditWebApi(mContext, "2",null);
                    }
                }).create().show();
    }

    /**
     * Asks "Confirm pass?" and sends audit type "1" when the user confirms.
     */
    private void onPassClick() {
        new AlertDialog.Builder(mActivity)
                .setCancelable(true)
                .setMessage("确认通过？")
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton("通过", new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        invokeAuditWebApi(mContext,"1",null);
                    }
                }).create().show();
    }
}
