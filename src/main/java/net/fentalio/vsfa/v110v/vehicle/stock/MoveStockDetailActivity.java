/*
 * Shows one stock-move bill on screen. Header fields come from the bill JSON passed in the launch
 * arguments. A remark, a tree list of product rows and a per-unit total come from
 * MoveStockDetailModel once onModelReady runs. When the bill has ApproveStatus 2 and the current
 * role holds Approval permission on "MoveStock", an action bar appears. Its cancel button opens a
 * confirmation dialog that calls MoveStockDetailModel.auditOnline with the bill tid. On success
 * the screen shows a toast, sets RESULT_OK and finishes; on failure it shows the exception message
 * in an error box.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;

public class MoveStockDetailActivity extends VSfaBaseActivity3<MoveStockDetailModel> {
    /**
     * Keys for the launch arguments that initModelAsync reads: the bill tid and the bill
     * serialized as JSON.
     */
    public static final String EXTRA_KEY_STR_TABLE_TID = "TID";
    public static final String EXTRA_KEY_STR_ITEM_JSON = "ItemJson";

    @Override
    public int getLayoutResId() {
        return R.layout.activity_move_stock_detail;
    }

    @Override
    public void initDefaultView()
    {
        // The left button acts as back, and the right button is hidden because this screen has no
        // action there.
        getView(R.id.btnLeft).setOnClickListener((v)->onBackPressed());
        ((TextView)getView(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2181));
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    private void onDeleteClick() {
        // Returns early so that no dialog is shown on an activity that is already finishing.
        if (isFinishing()) return;
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mActivity)
            .setTitle(TextUtils.getString(R.string.j1008))
            .setCancelable(true)
            .setMessage(TextUtils.getString(R.string.f1050))
            .setNegativeButton(R.string.answer_no, null)
            .setPositiveButton(TextUtils.getString(R.string.label_ok), new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    // Sends the bill tid to the server. The error callback shows the exception
                    // message, and the success callback leaves the screen with RESULT_OK so that
                    // the launching screen can tell the bill changed.
                    MoveStockDetailModel.auditOnline(mContext, requireDataModel().getBillTid(),
                        e->MessageUtils.showErrorMessageBox(mContext,TextUtils.getString(R.string.h1027),e.getMessage(),false),
                        entity -> {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1125));
                        MoveStockDetailActivity.this.setResult(RESULT_OK);
                        finish();
                    });
                }
            }).create());
    }

    @Override
    public void onModelReady() {
        // Fills the header first, then the remark, the product tree and the total text, all taken
        // from the already loaded model.
        onModelReady_showItemInfo();
        getTextView(R.id.txvRemark).setText(requireDataModel().getRemark());
        NLevelRecyclerTreeView treeView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        // The listener returns true for every node click and does nothing else.
        treeView.setOnTreeNodeClickListener((adapterView, clickedNLevelTreeNode) -> true);
        treeView.setAdapter(new InnerAdapter(mActivity,requireDataModel().getDetailTreeNodeList()));
        getTextView(R.id.txvTotalAmount).setText(requireDataModel().getTotalProductUnitCountDisplayText());

        // The action bar and its separator appear only for status 2 combined with the Approval
        // permission; in every other case both are hidden.
        if(2==requireDataModel().getBill().ApproveStatus
            && MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("MoveStock", EOperationPermissions.Approval))
        {
            getView(R.id.line1).setVisibility(View.VISIBLE);
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnCancel).setOnClickListener(view->onDeleteClick());
        }
        else
        {
            getView(R.id.line1).setVisibility(View.GONE);
            getView(R.id.layoutAction).setVisibility(View.GONE);
        }
    }

    private void onModelReady_showItemInfo() {
        MoveStockListModel.Bill bill = requireDataModel().getBill();
        getTextView(R.id.txvBillNumber).setText(TextUtils.valueOfNoNull(bill.MoveStockNumber));
        getTextView(R.id.txvWarehouseName).setText(TextUtils.valueOfNoNull(bill.TargetWarehouseName));
        getTextView(R.id.txvWareHouse).setText(TextUtils.valueOfNoNull(bill.OutWarehouseName));
        getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(bill.PersonName));
        getTextView(R.id.txvMakerDateTime).setText(TextUtils.valueOfNoNull(bill.CreateDateTime));
        // Status 1 hides the audit block, while any other status shows the audit person and time.
        if (1 == bill.ApproveStatus) {//待审核
            getView(R.id.layoutApproval).setVisibility(View.GONE);
        } else {
            getView(R.id.layoutApproval).setVisibility(View.VISIBLE);
            getTextView(R.id.txvAuditName).setText(TextUtils.valueOfNoNull(bill.AuditPersonName));
            getTextView(R.id.txvAuditTime).setText(TextUtils.valueOfNoNull(bill.AuditDateTime));
        }
        // Shows only the first ten characters of OptDate.
        getTextView(R.id.txvDate).setText(bill.OptDate.substring(0, 10));
        TextView txvStatus = getTextView(R.id.txvStatus);
        CustomerListItemStatus statusHandler = new CustomerListItemStatus();
        // Each known status picks a colour style key for CustomerListItemStatus and a label.
        // Unknown values get the generic style with the raw number appended, so status 5 shows the
        // label followed by "5".
        switch (bill.ApproveStatus) {
        case 1: //待审核
            statusHandler.initView_Status(txvStatus, "visiting");
            txvStatus.setText(TextUtils.getString(R.string.label_to_audit));
            break;
        case 2:
            statusHandler.initView_Status(txvStatus, "needDelivered");
            txvStatus.setText(TextUtils.getString(R.string.s1272));
            break;
        case 3:
            statusHandler.initView_Status(txvStatus, "hadVisit");
            txvStatus.setText(TextUtils.getString(R.string.d1000));
            break;
        default:
            statusHandler.initView_Status(txvStatus, "hadVisit");
            txvStatus.setText(TextUtils.getString(R.string.label_todayvisit_unknown_distance)+bill.ApproveStatus);
            break;
        }
    }

    /**
     * Uses one row layout for every node. Each row is filled from the tags that
     * MoveStockDetailModel.getDetailTreeNodeList stores on the node.
     */
    static class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter{

        public InnerAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> dataList) {
            super(context, dataList);
        }
        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode childItem) {
            return R.layout.activity_move_stock_detail_item_0_skustatus;
        }
        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode item, int position) {
            // The status tag holds the detail's StockStatus String, so the cast matches what the
            // model put there.
            StockStatusEnum.initTextView(holder.getTextView(R.id.tvStockStatus),(String) item.getTag(MoveStockDetailModel.TAG_KEY_STOCK_STATUS));
            holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(item.getName()));
            // The count tag is a StringBuilder of concatenated count-and-unit pieces, turned into
            // text here.
            holder.getTextView(R.id.txvCount).setText(TextUtils.valueOfNoNull(item.getTag(MoveStockDetailModel.TAG_KEY_STR_ALL_COUNT)));
        }

    }

}
