/*
 * Shows a saved fee agreement as a read-only screen built on the edit screen's logic, with actions
 * to edit, delete or print it. The layout is forced to work_fee_view, and restoreData_FeeItemList
 * fills the inherited item list and value maps from the agreement's TS68 detail rows and, for
 * product exchange, its TS70 product counts. onCreate sets the title and status-dependent buttons,
 * then disables or strips every input once the root layout is sized. Printing reads those same
 * maps, so data must be restored before a print is started. A RESULT_OK from delete or from the
 * launched editor is passed up to this screen's caller, and the screen closes.
 */
package net.fentalio.vsfa.v113v.fee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.printer.PrintHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.MenuActionItem;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.TitleMenuPopup;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplate;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateOuter;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class FeeViewActivity extends FeeEditActivity {
    @Override
    protected String getCustomerId() {
        // Prefers the id supplied by the base activity; when that is null or blank, falls back to
        // the loaded agreement entity's customer id.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerId()))
        {
            return super.getCustomerId();
        }
        return getMS174_FeeAgreementEntity().getCustomerID();
    }

    @Override
    protected String getCustomerName() {
        // Same fallback as getCustomerId: the base value wins unless it is null or blank, then the
        // agreement entity's customer name is used.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerName()))
        {
            return super.getCustomerName();
        }
        return getMS174_FeeAgreementEntity().getCustomerName();
    }

    /**
     * Returns the tree node for a fee item id, taken from the loaded item map when present.
     * Otherwise it builds a stand-alone placeholder entity whose name is read from MS175_FeeItem
     * and suffixed with the deleted marker, so detail rows that point at removed items still
     * render.
     */
    private NLevelRecyclerTreeView.NLevelTreeNode initData_FeeItemList_getFeeItemEntity(String MS175_FeeItemID)
    {
        if(mMS175_TidAndEntityMap.containsKey(MS175_FeeItemID)) {
            return mMS175_TidAndEntityMap.get(MS175_FeeItemID).getTreeNode();
        }
        else {
            //在初始化费用项目数据时，如果之前曾经选中的费用项目此时已经不存在了（被删除了）
            //则间接从数据库补充执行已删除标记实体
            String feeItemName = DBHelper.getStringByArgs("SELECT FeeItemName FROM MS175_FeeItem WHERE Tid=?1", new String[]{MS175_FeeItemID});
            MS175_FeeItemEntity feeItemEntity = new MS175_FeeItemEntity();
            feeItemEntity.setTID(MS175_FeeItemID);
            // valueOfNoNull guards against a null name from the query, so a row missing from
            // MS175_FeeItem shows only the marker.
            feeItemEntity.setFeeItemName(TextUtils.valueOfNoNull(feeItemName) + "[已删除]");
            return feeItemEntity.getTreeNode();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful child result, such as a saved edit, is forwarded to this activity's
        // caller, and this screen closes, so it is not left showing the values from before the
        // edit.
        if(resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result and without calling the base implementation, so the base
        // screen's back handling does not run here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTextView(R.id.txvTitle).setText(String.format("费用详情(%s)",getCustomerName()));
        // Top and bottom padding become 0; the right padding is 104dp converted to pixels.
        getTextView(R.id.txvTitle).setPadding(getTextView(R.id.txvTitle).getPaddingLeft(),0, ScreenUtils.dip2px(104),0);
        // Fee status "01" selects the two-button layout: BtnRRight2 prints and BtnRRight1 opens
        // the edit/delete menu. Any other status hides BtnRRight2 and turns BtnRRight1 into the
        // print button, so edit and delete are reachable only at status "01".
        getButton(R.id.BtnRRight2).setVisibility(getMS174_FeeAgreementEntity().getFeeStatus().equals("01") ? View.VISIBLE : View.GONE);
        getButton(R.id.BtnRRight2).setText(R.string.label_print_info);
        getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrintClick();
            }
        });
        getButton(R.id.BtnRRight1).setText(getMS174_FeeAgreementEntity().getFeeStatus().equals("01") ? R.string.label_text_More : R.string.label_print_info);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status is read again at click time rather than captured when the listener
                // was created.
                if(getMS174_FeeAgreementEntity().getFeeStatus().equals("01"))
                onMenuMoreClick();
                else
                onPrintClick();
            }
        });

        getTextView(R.id.txvFeeStatus).setText(getMS174_FeeAgreementEntity().getFeeStatusDisplayName());
        getTextView(R.id.txvMakeInfo).setText(String.format("%s  %s", getMS174_FeeAgreementEntity().getMakerPersonName(), VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getMakerDateTime(), "yyyy年MM月dd日 HH:mm")));

        // A blank remark hides the remark row (the text view's parent) together with its separator
        // line.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getMS174_FeeAgreementEntity().getOptRemark())){
            ((View)getTextView(R.id.txvFeeOptRemark).getParent()).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        }else {
            getTextView(R.id.txvFeeOptRemark).setText(getMS174_FeeAgreementEntity().getOptRemark());
            getView(R.id.line_remark).setVisibility(View.VISIBLE);
        }

        // Deferred via runOnSizeReady until the root layout is measured, so the traversal covers
        // the views that exist by then.
        ViewUtils.runOnSizeReady(getView(R.id.MainRootLayout), new Runnable() {
            @Override
            public void run() {
                traversalView((ViewGroup)getView(R.id.MainRootLayout));
            }
        });
    }
    private void onDeleteClick(){
        // Deletion happens only on the positive answer; the negative answer and cancelling close
        // the dialog without side effects.
        new AlertDialog.Builder(mActivity)
                .setTitle("删除").setCancelable(true).setMessage("删除后将再也看不见此条数据!")
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MS174_FeeAgreementEntity. DAO.delete(mContext,getMS174_FeeAgreementEntity());
                        ToastEx.showLong("删除完毕！");
                        // RESULT_OK tells the caller that the agreement changed.
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .create().show();
    }
    private void onEditClick(){
        // Opens the editor with the same customer and fee id, using request code 0; its RESULT_OK
        // is handled by onActivityResult, which closes this screen.
        Intent intent = new Intent(mActivity, FeeEditActivity.class);
        intent.putExtra("CustomerId", getCustomerId());
        intent.putExtra("CustomerName", getCustomerName());
        intent.putExtra("MS_FEE_ID", getMS174_FeeAgreementTid());
        startActivityForResult(intent,0);
    }

    private void onMenuMoreClick() {
        TitleMenuPopup popup = new TitleMenuPopup(mContext);
        popup.addAction(new MenuActionItem(this, R.string.label_edit,R.drawable.ic_edit));
        popup.addAction(new MenuActionItem(this, R.string.label_delete,R.drawable.ic_vehicle_order_delete));
        popup.setItemOnClickListener(new TitleMenuPopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(MenuActionItem actionItem, int pos) {
                // Positions follow the order in which actions were added: 0 is edit and 1 is
                // delete. Reordering the addAction calls requires changing these cases.
                switch (pos) {
                    case 0:
                        onEditClick();
                        break;
                    case 1:
                        onDeleteClick();
                        break;
                }
            }
        });
        popup.show(getButton(R.id.BtnRRight1));
    }
    private void onPrintClick() {

        // The receipt body is built from the maps filled by restoreData_FeeItemList. Every padded
        // line uses a width of 48 characters, with the label on the left and the value on the
        // right.
        VSfaBasePrintTemplate template = new VSfaBasePrintTemplateOuter() {
            @Override
            protected String getPrintId() {
                return mMS174_FeeAgreementEntity.getFeeNumber();
            }

            @Override
            public void printEx(IPrinter printer) throws Exception {
                printer.setAlign(PrintAlign.CENTER);
                printer.printText(VSfaConfig.getCompanyName());
                printer.setAlign(PrintAlign.LEFT);

                printHeadInfo(printer, "费用协议");

                printer.printText(PrintUtils.padLeftAndRight(mContext.getString(R.string.text_OptPersonName), getOptPersonName(),48));
                printer.printText(PrintUtils.padLeftAndRight(mContext.getString(R.string.text_OptDateTime), getOptDateTime(),48));

                printBoldLine(printer);
                printer.printText(PrintUtils.padLeftAndRight("客户名称：", mMS174_FeeAgreementEntity.getCustomerName(),48));
                printer.printText(PrintUtils.padLeftAndRight("协议编号：", mMS174_FeeAgreementEntity.getFeeNumber(),48));
                printer.printText(PrintUtils.padLeftAndRight("活动名称：", mMS174_FeeAgreementEntity.getActivityName(),48));

                printLine(printer);

                printer.printText(PrintUtils.padLeftAndRight("签约日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getSingDate(), "yyyy-MM-dd"),48));
                printer.printText(PrintUtils.padLeftAndRight("开始日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getStartDate(),"yyyy-MM-dd"),48));
                printer.printText(PrintUtils.padLeftAndRight("结束日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getEndDate(),"yyyy-MM-dd"),48));
                printer.printText(PrintUtils.padLeftAndRight("首次兑现日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getFirstExChangeDate(), "yyyy-MM-dd"),48));

                printLine(printer);
                // Pay type and pay count may be unselected, and then they print as empty values.
                printer.printText(PrintUtils.padLeftAndRight("兑现方式：", mSelectedFeePayType == null ? "" : mSelectedFeePayType.getValue(),48));
                printer.printText(PrintUtils.padLeftAndRight("兑现次数：", mSelectedFeePayCount == null ? "" : mSelectedFeePayCount.getValue(),48));

                printer.printText("--------------------费用形式--------------------");

                // A separator is printed before every item except the first, so items are divided
                // without a leading rule.
                boolean isFirstItem = true;
                for (NLevelRecyclerTreeView.NLevelTreeNode feeItemNode : mSelectedFeeItemList) {
                    if(!isFirstItem)
                        printLine(printer);
                    isFirstItem = false;
                    MS175_FeeItemEntity feeItemEntity = (MS175_FeeItemEntity) feeItemNode.getTag();
                    printer.printText(feeItemEntity.getFeeItemName());
                    printer.printText(String.format("%s　　%s", feeItemEntity.getFeeItemNumber(), feeItemEntity.getRemark()));
                    // Missing position info prints as an empty value.
                    printer.printText(PrintUtils.padLeftAndRight("位置描述：", mFeeItemIdAndPositionInfoValueMap.get(feeItemEntity.getTID()) == null ? "" : mFeeItemIdAndPositionInfoValueMap.get(feeItemEntity.getTID()).getValue(),48));
                    int feeItemDigitsAsNumber = feeItemEntity.getDigitsAsNumber();
                    // The count is rounded to the number of digits configured on the fee item.
                    printer.printText(PrintUtils.padLeftAndRight(String.format("数量(%s)：", feeItemEntity.getUnit()), NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(feeItemEntity.getTID()), feeItemDigitsAsNumber),48));
                    printer.printText(PrintUtils.padLeftAndRight("具体描述：", TextUtils.valueOfNoNull(mFeeItemIdAndRemarkValueMap.get(feeItemEntity.getTID())),48));
                    // Cash exchange prints one integer amount per item. Product exchange lists
                    // each product whose count stored under this item's key is above 0; missing
                    // counts default to 0 and are skipped.
                    if(isDuiXianCash()) {
                        printer.printText(PrintUtils.padLeftAndRight("兑现现金：", NumberUtils.getInt(mFeeItemIdAndAmountValueMap.get(feeItemEntity.getTID())),48));
                    }else{
                        printer.printText("兑现物品:");
                        printLine(printer);
                        for (NLevelRecyclerTreeView.NLevelTreeNode productItem : getDuiXianProductItemList()) {
                            MS177_FeeProductEntity productEntity = (MS177_FeeProductEntity) productItem.getTag();
                            // The key must be built exactly as restoreData_FeeItemList built it,
                            // or every lookup misses and no products print.
                            String countObj = mFeeItemIdWithPidAndCountValueMap.get(FeeAddActivity.getFeeItemIdWithPidKey(feeItemEntity, productEntity));
                            if (Utils.obj2double(countObj, 0) <= 0) continue;
                            printer.printText(PrintUtils.padLeftAndRight(productEntity.getProductName(), String.valueOf(Utils.obj2int(countObj, 0)),48));
                        }
                    }
                }

                printer.printText("--------------------兑现计划--------------------");

                printer.printText(PrintUtils.padLeftCenterRight("兑现期数", "预计兑现日期", "分摊金额",48));
                // Iteration starts at index 1, so the entry at index 0 is never printed.
                for (int i = 1; i < mDuiXianPlanList.size(); i++) {
                    FeeAddActivity.DuiXianEntity entity = mDuiXianPlanList.get(i);
                    printer.printText(PrintUtils.padLeftCenterRight(String.valueOf(entity.Index), entity.Date, entity.Amount,48));
                }
                printBoldLine(printer);
                printer.printText(padRight(mContext.getString(R.string.text_signatory),48));
            }
        };
        // The invoice number, the current date and the logged-in person's name are set on the
        // template before it is handed to PrintHelper.
        template.setInvoiceNumber(getMS174_FeeAgreementEntity().getFeeNumber());
        template.setOptDateTime(VSfaInnerClock.getCurrentDate());
        template.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());

        PrintHelper.Print(mContext, template);

    }
    @Override
    protected void restoreData_FeeItemList() {
        // Product counts are loaded before the detail rows because the child-building loop below
        // checks mFeeItemIdWithPidAndCountValueMap to decide which products to attach.
        boolean isDuiXianCash = isDuiXianCash();
        if(!isDuiXianCash){
            TS70_FeeExChangeDtlEntity.DAO tS70_FeeExChangeDtlEntityDAO = new TS70_FeeExChangeDtlEntity.DAO(this);
            for (TS70_FeeExChangeDtlEntity ts70_FeeExChangeDtlEntity : tS70_FeeExChangeDtlEntityDAO.getItems(getMS174_FeeAgreementTid())) {
                // The key format is "feeItemId|productId"; for example, item A with product P
                // gives "A|P". It has to match getFeeItemIdWithPidKey for the later lookups to
                // hit.
                mFeeItemIdWithPidAndCountValueMap.put(String.format("%s|%s", ts70_FeeExChangeDtlEntity.getFeeItemID(), ts70_FeeExChangeDtlEntity.getFeeProductID()), ts70_FeeExChangeDtlEntity.getCount());
            }
        }


        TS68_FeeAgreementDtlEntity.DAO dao = new TS68_FeeAgreementDtlEntity.DAO(FeeViewActivity.this);
        // Each detail row adds its node to the selected list and records count, position, remark
        // and, for cash, the amount as an int under the fee item id. Duplicate item ids add the
        // node twice but overwrite the map values.
        for (TS68_FeeAgreementDtlEntity entity : dao.getItems(getMS174_FeeAgreementTid())) {
            NLevelRecyclerTreeView.NLevelTreeNode feeItemNode = initData_FeeItemList_getFeeItemEntity(entity.getFeeItemID());
            mSelectedFeeItemList.add(feeItemNode);
            mFeeItemIdAndCountValueMap.put(entity.getFeeItemID(), entity.getCount());
            // The position is stored with the raw place info as key and its display name as value;
            // the print code reads the value.
            mFeeItemIdAndPositionInfoValueMap.put(entity.getFeeItemID(), new KeyValueEntity(entity.getPlaceInfo(), MS175_FeeItemEntity.getPositionDescDisplayNameByKey(entity.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(entity.getFeeItemID(), entity.getRemark());
            if (isDuiXianCash) {
                mFeeItemIdAndAmountValueMap.put(entity.getFeeItemID(), NumberUtils.getInt(entity.getAmount()));
            } else {
                // For product exchange, each product with a stored count is cloned under the fee
                // item node, and the node is expanded. The clone gives each fee item its own child
                // rather than sharing the product list's node.
                MS175_FeeItemEntity feeItemEntity = (MS175_FeeItemEntity) feeItemNode.getTag();
                for (NLevelRecyclerTreeView.NLevelTreeNode productItem : getDuiXianProductItemList()) {
                    MS177_FeeProductEntity productEntity = (MS177_FeeProductEntity) productItem.getTag();
                    if (mFeeItemIdWithPidAndCountValueMap.containsKey(getFeeItemIdWithPidKey(feeItemEntity, productEntity))) {
                        feeItemNode.setIsExpanded(true);
                        feeItemNode.addChild(productItem.clone());
                    }
                }
            }
        }
    }

    @Override
    public void setContentView(int resId) {
        // resId is ignored, so any layout the base class requests is replaced by the view layout.
        super.setContentView(R.layout.work_fee_view);
    }

    /**
     * Recursively walks the view tree. Any view with id imgDelete becomes INVISIBLE, which keeps
     * its space. Only leaf views lose click listeners, hints and compound drawables; ViewGroups
     * keep theirs.
     */
    private void traversalView(ViewGroup container){
        if (container == null) return;
        for(int i = 0; i<container.getChildCount(); ++i){
            View view = container.getChildAt(i);

            if(view.getId() == R.id.imgDelete){
                view.setVisibility(View.INVISIBLE);
            }
            if(view instanceof ViewGroup){
                traversalView((ViewGroup)view);
            }else {
                view.setOnClickListener(null);
                // This branch also applies to EditText and Button, since both are TextView
                // subclasses.
                if(view instanceof TextView){
                    TextView textView = (TextView)view;
                    textView.setHint(null);
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                if(view instanceof EditText){
                    view.setEnabled(false);
                }
                // Every Button leaf under the root is disabled and set GONE; a control that must
                // stay usable has to sit outside MainRootLayout.
                if(view instanceof Button){
                    view.setEnabled(false);
                    view.setVisibility(View.GONE);
                }
            }
        }
    }


}
