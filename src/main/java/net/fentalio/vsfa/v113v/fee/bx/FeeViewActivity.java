/*
 * Shows a stored fee agreement read-only by reusing FeeEditActivity's screen setup. setContentView
 * swaps in the view layout, and restoreData_FeeItemList fills the inherited maps and the selected
 * fee item list from the agreement detail rows and, for goods exchange, the exchange detail rows.
 * After the root layout is measured, traversalView hides buttons and strips the left icon from
 * name labels. When the fee status is "01" the title bar offers a menu with edit and delete plus a
 * separate print button; otherwise BtnRRight1 prints. Printing reads the same maps the restore
 * step filled, and an OK result from the edit screen closes this one with RESULT_OK.
 */
package net.fentalio.vsfa.v113v.fee.bx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.TraversalViewAndSetToReadOnlyHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.MenuActionItem;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.TitleMenuPopup;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplate;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateOuter;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;

public class FeeViewActivity extends FeeEditActivity {

    @Override
    protected String getCustomerId() {
        // A non-blank value from the superclass wins; a blank or whitespace-only one falls back to
        // the customer id stored on the loaded agreement entity.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerId()))
        {
            return super.getCustomerId();
        }
        return getMS174_FeeAgreementEntity().getCustomerID();
    }

    @Override
    protected String getCustomerName() {
        // Same rule as getCustomerId: the superclass name is used unless blank, then the
        // agreement's stored customer name.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerName()))
        {
            return super.getCustomerName();
        }
        return getMS174_FeeAgreementEntity().getCustomerName();
    }

    @Override
    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB() {
        // Builds the exchange product list from every row the DAO's getNoDeleteList returns, with
        // no customer or agreement filter applied here.
        MS177_FeeProductEntity.DAO dao = new MS177_FeeProductEntity.DAO(getApplicationContext());
        return dao.getNoDeleteList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever the request code, is passed on to the caller and closes this
        // screen. The only launch shown is the edit screen with request code 0, so after an edit
        // the caller gets RESULT_OK and the pre-edit data shown here goes away.
        if (resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result and without calling the superclass back handling.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1161),getCustomerName()));
        // Keeps the top and bottom padding at 0 and reserves 104dp on the right, so a long
        // customer name in the title does not run under the title buttons.
        getTextView(R.id.txvTitle).setPadding(getTextView(R.id.txvTitle).getPaddingLeft(),0,ScreenUtils.dip2px(104),0);
        // Status "01" is the only case with a separate print button; BtnRRight1 then becomes the
        // More menu instead of print.
        getButton(R.id.BtnRRight2).setVisibility(getMS174_FeeAgreementEntity().getFeeStatus().equals("01")?View.VISIBLE:View.GONE);
        getButton(R.id.BtnRRight2).setText(R.string.label_print_info);
        getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onPrintClick();
            }
        }) ;
        getButton(R.id.BtnRRight1).setText(getMS174_FeeAgreementEntity().getFeeStatus().equals("01")?R.string.label_text_More:R.string.label_print_info);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The status is read again at click time rather than captured in onCreate, so the
                // action matches the entity's current status.
                if(getMS174_FeeAgreementEntity().getFeeStatus().equals("01"))
                    onMenuMoreClick();
                else
                    onPrintClick();
            }
        }) ;
        getTextView(R.id.txvFeeStatus).setText(getMS174_FeeAgreementEntity().getFeeStatusDisplayName());

        // Maker name and maker time are joined by two spaces, with the database date-time
        // reformatted to a year-month-day hour:minute pattern.
        getTextView(R.id.txvMakeInfo).setText(String.format("%s  %s",getMS174_FeeAgreementEntity().getMakerPersonName(),VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getMakerDateTime(), "yyyy年MM月dd日 HH:mm")));
        // A blank remark hides the whole remark row (the text view's parent) and its divider line;
        // otherwise both are shown.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getMS174_FeeAgreementEntity().getOptRemark())){
            ((View)getTextView(R.id.txvFeeOptRemark).getParent()).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        }else {
            getTextView(R.id.txvFeeOptRemark).setText(getMS174_FeeAgreementEntity().getOptRemark());
            getView(R.id.line_remark).setVisibility(View.VISIBLE);
        }
        // The read-only pass waits until the root layout has a size, so it runs over the view tree
        // as laid out rather than during onCreate.
        ViewUtils.runOnSizeReady(getView(R.id.MainRootLayout), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                traversalView((ViewGroup) getView(R.id.MainRootLayout));
                return true;
            }
        });
    }

    /**
     * Asks for confirmation; "no" only dismisses. "Yes" deletes the agreement through the DAO,
     * shows a toast, returns RESULT_OK and finishes.
     */
    private void onDeleteClick() {
        new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.label_delete))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1007))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        MS174_FeeAgreementEntity.DAO.delete(mContext, getMS174_FeeAgreementEntity());
                        ToastEx.showLong(TextUtils.getString(R.string.p1116));
                        setResult(RESULT_OK);
                        finish();
                    }
                }).create().show();
    }

    private void onEditClick() {
        // Editing is refused while a sync download task is running; the user gets a message box
        // and no edit screen opens.
        if (SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(FeeViewActivity.this, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return;
        }

        // The edit screen gets the customer id, the customer name and the agreement tid. Request
        // code 0 comes back through onActivityResult.
        Intent intent = new Intent(mActivity, FeeEditActivity.class);
        intent.putExtra("CustomerId", getCustomerId());
        intent.putExtra("CustomerName", getCustomerName());
        intent.putExtra("MS_FEE_ID", getMS174_FeeAgreementTid());
        startActivityForResult(intent, 0);
    }


    private void onMenuMoreClick()
    {
        TitleMenuPopup menuPopup = new TitleMenuPopup(mContext);
        menuPopup.addAction(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit));
        menuPopup.addAction(new MenuActionItem(this, R.string.label_delete, R.drawable.ic_vehicle_order_delete));
        menuPopup.setItemOnClickListener(new TitleMenuPopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(MenuActionItem item, int position) {
                // Positions follow the addAction order above: 0 is edit and 1 is delete.
                // Reordering the menu items needs the same change in these cases.
                switch (position)
                {
                    case 0:
                        onEditClick();
                        break;
                    case 1:
                        onDeleteClick();
                        break;
                }
            }
        });
        menuPopup.show(getButton(R.id.BtnRRight1));
    }

    private void onPrintClick() {
        // The template prints the company name centered, then a left-aligned header, maker and
        // time, customer and agreement dates, payment choices, one block per selected fee item,
        // the exchange plan and a receipt area.
        VSfaBasePrintTemplate printTemplate = new VSfaBasePrintTemplateOuter() {
            @Override
            protected String getPrintId() {
                return mMS174_FeeAgreementEntity.getFeeNumber();
            }

            @Override
            public void printEx(IPrinter iPrinter) throws Exception {
                iPrinter.setAlign(PrintAlign.CENTER);
                iPrinter.printText(VSfaConfig.getCompanyName());

                iPrinter.setAlign(PrintAlign.LEFT);
                printHeadInfo(iPrinter,"费用协议");
                iPrinter.printText(padLeftAndRight(mContext.getString(R.string.text_MakerPersonName),getMakerPersonName()));
                iPrinter.printText(padLeftAndRight(mContext.getString(R.string.text_OptDateTime),getOptDateTime()));
                printBoldLine(iPrinter);
                iPrinter.printText(padLeftAndRight("客户名称：",mMS174_FeeAgreementEntity.getCustomerName()));
                iPrinter.printText(padLeftAndRight("协议编号：",mMS174_FeeAgreementEntity.getFeeNumber()));
                iPrinter.printText(padLeftAndRight("活动名称：",mMS174_FeeAgreementEntity.getActivityName()));
                printLine(iPrinter);
                iPrinter.printText(padLeftAndRight("签约日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getSingDate(), "yyyy-MM-dd")));
                iPrinter.printText(padLeftAndRight("开始日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getStartDate(), "yyyy-MM-dd")));
                iPrinter.printText(padLeftAndRight("结束日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getEndDate(), "yyyy-MM-dd")));
                iPrinter.printText(padLeftAndRight("首次兑现日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getFirstExChangeDate(), "yyyy-MM-dd")));
                printLine(iPrinter);
                // Payment type and payment count print the selected entry's value, or an empty
                // string when nothing is selected.
                KeyValueEntity itemEntity = mSelectedFeePayType;
                iPrinter.printText(padLeftAndRight("兑现方式：", itemEntity == null ? "" : itemEntity.getValue()));
                itemEntity = mSelectedFeePayCount;
                iPrinter.printText(padLeftAndRight("兑现次数：", itemEntity == null ? "" : itemEntity.getValue()));

                printHeaderLine(iPrinter,"费用形式");
                boolean isFirst = true;
                for (NLevelTreeNode item : mSelectedFeeItemList) {

                    // Fee item blocks are separated by a thin line; no line is printed before the
                    // first block.
                    if(!isFirst)
                    {
                        printLine(iPrinter);
                    }

                    MS175_FeeItemEntity feeItem = (MS175_FeeItemEntity) item.getTag();
                    iPrinter.printText(feeItem.getFeeItemName());
                    iPrinter.printText(String.format("%s　　%s",feeItem.getFeeItemNumber(),feeItem.getRemark()));

                    // The position text comes from the map restored per fee item tid; a missing
                    // entry prints as blank.
                    iPrinter.printText(padLeftAndRight("位置描述：",mFeeItemIdAndPositionInfoValueMap.get(feeItem.getTID()) == null?"":mFeeItemIdAndPositionInfoValueMap.get(feeItem.getTID()).getValue()));
                    int numberUnitDigits = feeItem.getDigitsAsNumber();
                    // The count is rounded to the fee item's own digit setting. For example, 3.456
                    // with 2 digits prints at two decimal places.
                    iPrinter.printText(padLeftAndRight(String.format(TextUtils.getString(R.string.z1110),feeItem.getUnit()),NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(feeItem.getTID()), numberUnitDigits)));
                    iPrinter.printText(padLeftAndRight("具体描述：",TextUtils.valueOfNoNull(mFeeItemIdAndRemarkValueMap.get(feeItem.getTID()))));

                    // Cash exchange prints one integer amount per fee item. Goods exchange lists
                    // products under the item instead.
                    if(isDuiXianCash())
                    {
                        iPrinter.printText(padLeftAndRight("兑现金额：",NumberUtils.getInt(mFeeItemIdAndAmountValueMap.get(feeItem.getTID()))));
                    }
                    else
                    {
                        iPrinter.printText("兑现物品:");
                        printLine(iPrinter);
                        for(NLevelTreeNode childItem : getDuiXianProductItemList())
                        {
                            MS177_FeeProductEntity product = (MS177_FeeProductEntity) childItem.getTag();
                            // Product counts are looked up under the combined fee item and product
                            // key built by FeeAddActivity.getFeeItemIdWithPidKey.
                            String productCount = mFeeItemIdWithPidAndCountValueMap.get(FeeAddActivity.getFeeItemIdWithPidKey(feeItem,product));
                            // Counts of zero or below are skipped, as is any value that obj2double
                            // turns into its default of 0, so only products actually exchanged are
                            // printed.
                            if(Utils.obj2double(productCount,0) <= 0)
                            {
                                continue;
                            }
                            iPrinter.printText(padLeftAndRight(product.getProductName(),String.valueOf(Utils.obj2int(productCount,0))));
                        }

                    }


                    isFirst = false;
                }
                printHeaderLine(iPrinter,"兑现计划");

                iPrinter.printText(padLeftCenterRight("兑现期数","预计兑现日期","分摊金额"));
                // The loop starts at index 1, so entry 0 of mDuiXianPlanList is never printed as a
                // row.
                for (int i = 1; i < mDuiXianPlanList.size(); i++) {
                    FeeAddActivity.DuiXianEntity duiXian = mDuiXianPlanList.get(i);
                    iPrinter.printText(padLeftCenterRight(String.valueOf(duiXian.Index),duiXian.Date,duiXian.Amount));
                }
                printReceivedArea(iPrinter);
            }
        };
        // The print uses the agreement's fee number as the invoice number and the current date as
        // the operation time. The last logged-in person is named as both maker and operator. The
        // user then picks print or share from a dialog.
        printTemplate.setInvoiceNumber(getMS174_FeeAgreementEntity().getFeeNumber());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        printTemplate.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());

        printTemplate.printNowAfterShowSelectPrintOrShareDialog(FeeViewActivity.this);

    }

    @Override
    protected void restoreData_FeeItemList() {

        // isDuiXianCash is read once here, so every detail row below is handled in the same mode.
        final boolean isDuiXianCash = isDuiXianCash();
        if(!isDuiXianCash)
        {
            // In goods mode, product counts must be loaded before the TS68 loop, because that loop
            // checks these keys to decide which products to attach. The key is built here as
            // "feeItemId|productId", and lookups use FeeAddActivity.getFeeItemIdWithPidKey, so
            // both must produce the same string or no products attach.
            List<TS70_FeeExChangeDtlEntity> TS70Items = new TS70_FeeExChangeDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
            for (TS70_FeeExChangeDtlEntity item : TS70Items) {
                mFeeItemIdWithPidAndCountValueMap.put(String.format("%s|%s",item.getFeeItemID(),item.getFeeProductID())
                        , item.getCount());
            }
        }
        List<TS68_FeeAgreementDtlEntity> TS68Items = new TS68_FeeAgreementDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());

        for (TS68_FeeAgreementDtlEntity dtl : TS68Items) {

            // The node is resolved from mMS175_TidAndEntityMap using the stored fee item id and
            // name.
            NLevelTreeNode item = MS175_FeeItemEntity.DAO.getFeeItemNodeForRestoreOnly(mMS175_TidAndEntityMap, dtl.getFeeItemID(),dtl.getFeeItemName());
            mSelectedFeeItemList.add(item);
            mFeeItemIdAndCountValueMap.put(dtl.getFeeItemID(),dtl.getCount());
            // The position is kept as its stored key paired with a display name looked up from
            // that key.
            mFeeItemIdAndPositionInfoValueMap.put(dtl.getFeeItemID(),new KeyValueEntity(dtl.getPlaceInfo(),MS175_FeeItemEntity.getPositionDescDisplayNameByKey(dtl.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(dtl.getFeeItemID(),dtl.getRemark());

            if(isDuiXianCash)
            {
                // Cash amounts are kept as integers, which matches the integer amount printed
                // later.
                mFeeItemIdAndAmountValueMap.put(dtl.getFeeItemID(),NumberUtils.getInt(dtl.getAmount()));
            }
            else
            {
                    // attach the products that have a stored count under this fee item
                    MS175_FeeItemEntity tag = (MS175_FeeItemEntity) item.getTag();
                    // For example, if item A has a stored count for product P, then key "A|P"
                    // exists, so A is expanded and gets P. Products with no stored count are left
                    // off.
                    for(NLevelTreeNode childItem : getDuiXianProductItemList())
                    {
                        MS177_FeeProductEntity childTag = (MS177_FeeProductEntity) childItem.getTag();
                        if(mFeeItemIdWithPidAndCountValueMap.containsKey(FeeAddActivity.getFeeItemIdWithPidKey(tag,childTag)))
                        {
                            item.setIsExpanded(true);
                            // A clone is added, so each fee item gets its own child node rather
                            // than sharing the product list's nodes.
                            item.addChild(childItem.clone());
                        }
                    }
            }
        }
    }


    @Override
    public void setContentView(int layoutResID) {
        // always uses the read-only view layout, whatever layout was requested
        super.setContentView(R.layout.work_fee_view);
    }

    private void traversalView(ViewGroup parentView) {
        // The helper receives btnLeft and gridView1 as an id list. For each view it hands to this
        // callback, buttons are hidden, and a TextView with id name loses its left compound
        // drawable while its top, right and bottom drawables are kept.
        TraversalViewAndSetToReadOnlyHelper.invoke(parentView, Arrays.asList(R.id.btnLeft, R.id.gridView1), new Runnable1<View>() {
            @Override
            public void run(View view) {
                if (view instanceof Button) {
                    view.setVisibility(View.GONE);
                } else if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    switch (textView.getId()) {
                        case R.id.name:
                            Drawable[] d = textView.getCompoundDrawables();
                            if (d[0] != null) {
                                textView.setCompoundDrawables(null, d[1], d[2], d[3]);
                            }
                            break;
                    }
                }
            }
        });
    }
}
