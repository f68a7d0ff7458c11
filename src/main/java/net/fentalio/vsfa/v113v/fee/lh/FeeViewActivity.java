/*
 * Shows a saved fee agreement read-only by reusing the FeeEditActivity screen with its own layout,
 * and offers edit, delete and print actions. onCreate fills the status, maker and remark views and
 * wires the two title buttons by the isCanEdit check. Once the root layout has a size, it walks
 * the view tree to lock inputs. Restored data sits in inherited fields: restoreData_FeeItemList
 * fills the selected item list and the per-item maps keyed by fee item id, and onPrintClick reads
 * those same fields to build a receipt. An OK result from the edit screen, or a confirmed delete,
 * closes this screen with RESULT_OK.
 */
package net.fentalio.vsfa.v113v.fee.lh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.TraversalViewAndSetToReadOnlyHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.MenuActionItem;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v003v.component.TitleMenuPopup;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplate;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateOuter;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;

public class FeeViewActivity extends FeeEditActivity {
    /**
     * The distance argument is accepted but never put into the intent. NEW_TASK lets a
     * non-Activity context start this screen.
     */
    public static void startActivity(Context context, String customerId, String customerName, String customerNumber,
                                     String customerPhone, String address, String distance,
                                     String feeId)
    {
        final Intent intent = new Intent(context, FeeViewActivity.class);
        intent.putExtra("CustomerId", customerId);
        intent.putExtra("CustomerName", customerName);
        intent.putExtra("CustomerNumber", customerNumber);
        intent.putExtra("CustomerPhone", customerPhone);
        intent.putExtra("Address", address);
        intent.putExtra("MS_FEE_ID", feeId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected String getCustomerId() {
        // Prefers the id passed in the intent. When that is blank or whitespace, it falls back to
        // the customer stored on the loaded agreement entity, so the screen can also be opened
        // with only a fee id.
        return !TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerId())?super.getCustomerId():
                getMS174_FeeAgreementEntity().getCustomerID();
    }

    @Override
    protected String getCustomerName() {
        return !TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerName())?super.getCustomerName():
                getMS174_FeeAgreementEntity().getCustomerName();
    }

    @Override
    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB() {
        return new MS177_FeeProductEntity.DAO(getApplicationContext()).getNoDeleteList();
    }

    /**
     * Both conditions must hold: the agreement's fee status equals "01", and CustomerDao reports
     * the customer as below the current user. This one check drives the visibility of BtnRRight2
     * and the role of BtnRRight1.
     */
    private boolean isCanEdit(){
        return getMS174_FeeAgreementEntity().getFeeStatus().equals("01")  &&
                        CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result from an activity started here ends this screen as well and passes
        // RESULT_OK up to its own caller. In practice that is the edit screen started by
        // onEditClick.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Photo grids attached to this activity are switched to read-only mode as soon as they
        // attach.
        if(fragment instanceof PhotoTakerGridViewFragment) {
            ((PhotoTakerGridViewFragment)fragment).setReadOnlyMode(true);
        }
    }

    /**
     * Closes without setting a result, unlike the delete and edit paths.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The format string receives the customer name from getCustomerName, which may come from
        // the intent or from the agreement entity.
        this.<TextView>getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1161), getCustomerName()));

        //在标题右侧预留104dp的内边距
        this.<TextView>getTextView(R.id.txvTitle).setPadding(this.<TextView>getTextView(R.id.txvTitle).getPaddingLeft(), 0,
                ScreenUtils.dip2px(52 * 2), 0);

        // When editing is allowed, BtnRRight2 prints and BtnRRight1 opens the menu. Otherwise
        // BtnRRight2 is hidden and BtnRRight1 prints, so printing is always reachable from exactly
        // one button.
        this.<Button>getButton(R.id.BtnRRight2).setVisibility(isCanEdit()?View.VISIBLE:View.GONE);
        this.<Button>getButton(R.id.BtnRRight2).setText(R.string.label_print_info);
        this.<Button>getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrintClick();
            }
        });

        // The label reads "More" when editable and print otherwise. The click handler below
        // branches on the same isCanEdit() check.
        this.<Button>getButton(R.id.BtnRRight1).setText(isCanEdit()?R.string.label_text_More:R.string.label_print_info);
        this.<Button>getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isCanEdit()){
                    onMenuMoreClick();
                }else{
                    onPrintClick();
                }
            }
        });
        this.<TextView>getTextView(R.id.txvFeeStatus).setText(getMS174_FeeAgreementEntity().getFinalStatusName());

        // The maker date is reformatted from the database date-time text into a pattern with year,
        // month, day, hour and minute.
        this.<TextView>getTextView(R.id.txvMakeInfo).setText(String.format("%s  %s",
                getMS174_FeeAgreementEntity().getMakerPersonName(),
                VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getMakerDateTime(), "yyyy年MM月dd日 HH:mm")
        ));

        // A blank remark hides the remark row, via the TextView's parent, and its divider line.
        // Otherwise both are shown.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getMS174_FeeAgreementEntity().getOptRemark())) {
            ((View) this.<TextView>getTextView(R.id.txvFeeOptRemark).getParent()).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        }else{
            this.<TextView>getTextView(R.id.txvFeeOptRemark).setText(getMS174_FeeAgreementEntity().getOptRemark());
            getView(R.id.line_remark).setVisibility(View.VISIBLE);
        }

        // The read-only pass runs through ViewUtils.runOnSizeReady once the root layout reports a
        // size, rather than directly inside onCreate.
        ViewUtils.runOnSizeReady(getView(R.id.MainRootLayout), new Callable<Boolean>(){

            @Override
            public Boolean call() {
                traversalView((ViewGroup) getView(R.id.MainRootLayout));
                return true;
            }
        });
    }

    /**
     * Asks for confirmation first. Only the positive button deletes the agreement; the negative
     * button just dismisses the dialog.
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
                        // After the DAO delete, a toast is shown and RESULT_OK is returned to the
                        // caller before the screen closes.
                        MS174_FeeAgreementEntity.DAO.delete(mContext, getMS174_FeeAgreementEntity());
                        ToastEx.showLong(TextUtils.getString(R.string.p1116));
                        setResult(RESULT_OK);
                        finish();
                    }
                }).create().show();
    }

    private void onEditClick() {
        // Calls the inherited static startActivityForResult helper with this activity and the
        // current agreement's tid. Its OK result is handled in onActivityResult.
        startActivityForResult(this,
                getCustomerId(), getCustomerName(), getCustomerNumber(),
                getContactorPhoneOrTel(), getAddress(), getDistance(),
                getMS174_FeeAgreementTid()
        );
    }

    private void onMenuMoreClick() {
        final TitleMenuPopup titleMenuPopup = new TitleMenuPopup(mContext);
        titleMenuPopup.addAction(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit));
        titleMenuPopup.addAction(new MenuActionItem(this, R.string.label_delete, R.drawable.ic_vehicle_order_delete));
        titleMenuPopup.setItemOnClickListener(new TitleMenuPopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(MenuActionItem item, int position) {
                // The positions follow the addAction order above: 0 is edit and 1 is delete.
                switch (position) {
                    case 0:
                        onEditClick();
                        break;
                    case 1:
                        onDeleteClick();
                        break;
                    default:
                        break;
                }
            }
        });
        titleMenuPopup.show(this.<Button>getButton(R.id.BtnRRight1));
    }

    /**
     * Left empty, so no pre-check runs on this view screen.
     */
    @Override
    protected void preCheck() {

    }

    private void onPrintClick() {
        // The template overrides getPrintId with the agreement's fee number. printEx writes, in
        // order: the company name centred, then header and maker lines, customer and agreement
        // data, the four dates, the payment type and count, one block per selected fee item, the
        // plan table and the received area.
        VSfaBasePrintTemplate printTemplate = new VSfaBasePrintTemplateOuter() {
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
                printer.printText(padLeftAndRight(mContext.getString(R.string.text_MakerPersonName), getMakerPersonName()));
                printer.printText(padLeftAndRight(mContext.getString(R.string.text_OptDateTime), getOptDateTime()));
                printBoldLine(printer);
                printer.printText(padLeftAndRight("客户名称：", mMS174_FeeAgreementEntity.getCustomerName()));
                printer.printText(padLeftAndRight("协议编号：", mMS174_FeeAgreementEntity.getFeeNumber()));
                printer.printText(padLeftAndRight("活动名称：", mMS174_FeeAgreementEntity.getActivityName()));

                printLine(printer);
                printer.printText(padLeftAndRight("签约日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getSingDate(),  "yyyy-MM-dd")));
                printer.printText(padLeftAndRight("开始日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getStartDate(),  "yyyy-MM-dd")));
                printer.printText(padLeftAndRight("结束日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getEndDate(),  "yyyy-MM-dd")));
                printer.printText(padLeftAndRight("首次兑现日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getFirstExChangeDate(),  "yyyy-MM-dd")));

                printLine(printer);
                KeyValueEntity feePayType = mSelectedFeePayType;
                printer.printText(padLeftAndRight("兑现方式：", feePayType == null ? "" : feePayType.getValue()));
                KeyValueEntity feePayCount = mSelectedFeePayCount;
                printer.printText(padLeftAndRight("兑现次数：", feePayCount == null ? "" : feePayCount.getValue()));

                printHeaderLine(printer, "陈列形式");

                // isFirstItem makes printLine appear only between item blocks. With three items,
                // two separator lines are printed.
                boolean isFirstItem = true;
                for (NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList) {
                    if (isFirstItem) {
                        isFirstItem = false;
                    } else {
                        printLine(printer);
                    }

                    final MS175_FeeItemEntity feeItemDto = (MS175_FeeItemEntity) node.getTag();
                    printer.printText(feeItemDto.getFeeItemName());
                    printer.printText(String.format("%s　　%s", feeItemDto.getFeeItemNumber(), feeItemDto.getRemark()));
                    // The maps are looked up with the tag entity's TID. restoreData_FeeItemList
                    // fills them under the detail row's fee item id. A missing position prints an
                    // empty value, and a missing remark is printed as text by valueOfNoNull.
                    KeyValueEntity dziPositionDesc = mFeeItemIdAndPositionInfoValueMap.get(feeItemDto.getTID());
                    printer.printText(padLeftAndRight("位置描述：", dziPositionDesc==null?"":dziPositionDesc.getValue()));

                    //格式化数字
                    int digitsAsNumber = feeItemDto.getDigitsAsNumber();
                    String displayValue = net.fentalio.vsfa.v008v.utils.NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(feeItemDto.getTID()), digitsAsNumber);
                    printer.printText(padLeftAndRight(String.format(TextUtils.getString(R.string.z1110),feeItemDto.getUnit()), displayValue));

                    printer.printText(padLeftAndRight("具体描述：", TextUtils.valueOfNoNull(mFeeItemIdAndRemarkValueMap.get(feeItemDto.getTID()))));

                    // The amount line is printed only when isDuiXianCash is true, matching
                    // restoreData_FeeItemList, which fills the amount map only in that case.
                    if(isDuiXianCash()){
                        displayValue = net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(mFeeItemIdAndAmountValueMap.get(feeItemDto.getTID()));
                        printer.printText(padLeftAndRight("兑现金额：", displayValue));
                    }
                }

                printHeaderLine(printer, "兑现计划");
                printer.printText(padLeftCenterRight("兑现期数", "预计兑现日期", "分摊金额"));

                // The loop starts at index 1, so the entry at index 0 of mDuiXianPlanList is never
                // printed. An empty or one-entry list prints only the column header.
                for (int i = 1; i < mDuiXianPlanList.size() ; i++) {
                    DuiXianEntity duiXianEntity = mDuiXianPlanList.get(i);
                    printer.printText(padLeftCenterRight(String.valueOf(duiXianEntity.Index), duiXianEntity.Date, duiXianEntity.Amount));
                }

                printReceivedArea(printer);
            }
        };
        // These setters run before printNowAfterShowSelectPrintOrShareDialog. The print time is
        // the current date, and both the maker and operator names are the last logged-in person,
        // not the agreement's maker.
        printTemplate.setInvoiceNumber(getMS174_FeeAgreementEntity().getFeeNumber());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        printTemplate.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.printNowAfterShowSelectPrintOrShareDialog(this);
    }

    @Override
    public void setContentView(final int layoutResID) {
        // Ignores the requested layout id and always inflates work_fee_view_lh, so the inherited
        // edit setup runs against this layout.
        super.setContentView(R.layout.work_fee_view_lh);
    }

    private void traversalView(ViewGroup root) {
        // The listed view ids and the callback go to TraversalViewAndSetToReadOnlyHelper. The
        // callback decides per view, and the order of its instanceof checks matters.
        TraversalViewAndSetToReadOnlyHelper.invoke(root,
                Arrays.asList(R.id.btnLeft, R.id.gridView1, R.id.btnOpen, R.id.layoutCostBenefitRatio),
                new Runnable1<View>() {
                    @Override
                    public void run(View view) {
                        if(view instanceof CounterView){
                            ((CounterView) view).setReadOnlyMode(true);
                            return;
                        }

                        // RadioButton is a subclass of Button, so it must be tested first. Radio
                        // buttons stay visible, while every other Button is hidden.
                        if(view instanceof RadioButton){
                            return;
                        }

                        // Button extends TextView, so buttons are handled before the TextView
                        // branch below can see them.
                        if(view instanceof Button){
                            view.setVisibility(View.GONE);
                            return;
                        }

                        if(view instanceof TextView){
                            final TextView textView = (TextView) view;
                            if(textView.getId() == R.id.txvTips){
                                ((View) textView.getParent()).setVisibility(View.GONE);
                                return;
                            }

                            // Only the left compound drawable (index 0) is removed. The top, right
                            // and bottom drawables are put back unchanged, and their existing
                            // bounds are kept.
                            if(textView.getId() == R.id.name){
                                Drawable[] drawables = textView.getCompoundDrawables();
                                if(drawables[0] != null){
                                    textView.setCompoundDrawables(null, drawables[1], drawables[2], drawables[3]);
                                }
                                return;
                            }
                        }
                    }
                });
    }

    @Override
    protected void restoreData_FeeItemList() {
        // isDuiXianCash is read once before the loop, so every detail row is treated the same way.
        boolean isDuiXianCash = isDuiXianCash();
        for (TS68_FeeAgreementDtlEntity feeItemEntity : new TS68_FeeAgreementDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid())) {
            NLevelRecyclerTreeView.NLevelTreeNode node = MS175_FeeItemEntity.DAO.getFeeItemNodeForRestoreOnly(
                    mMS175_TidAndEntityMap, feeItemEntity.getFeeItemID(), feeItemEntity.getFeeItemName());
            mSelectedFeeItemList.add(node);
            mFeeItemIdAndCountValueMap.put(feeItemEntity.getFeeItemID(), feeItemEntity.getCount());
            // The position is stored as a key/value pair: the raw place info is the key, and its
            // display name from MS175_FeeItemEntity is the value. printEx prints only the value.
            mFeeItemIdAndPositionInfoValueMap.put(feeItemEntity.getFeeItemID(),
                    new KeyValueEntity(feeItemEntity.getPlaceInfo(), MS175_FeeItemEntity.getPositionDescDisplayNameByKey(feeItemEntity.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(feeItemEntity.getFeeItemID(), feeItemEntity.getRemark());
            // Tags come from TS155 rows of the same agreement, joined through the detail rows of
            // this fee item.
            mFeeItemIdAndTagListMap.put(feeItemEntity.getFeeItemID(), TS155_FeeAgreementTagDetailEntity.DAO.getTagKeyAndNameListByFeeItemId(getMS174_FeeAgreementTid(),feeItemEntity.getFeeItemID()));

            if(isDuiXianCash){
                mFeeItemIdAndAmountValueMap.put(feeItemEntity.getFeeItemID(), net.fentalio.vsfa.v008v.utils.NumberUtils.getInt(feeItemEntity.getAmount()));
            }

            // Each detail row's unit list is restored last, after all its map entries are in
            // place.
            restoreData_FeeItemList_getUnitList(feeItemEntity);
        }
    }

    @Override
    protected void refreshCostBenefitRatio() {
        if(mCostBenefitRatio == null) {
            this.<TextView>getTextView(R.id.txvCostBenefitRatio).setText("-");
        }else{
            // The ratio is multiplied by 100 and rounded by getRoundPoint with 2 as the digit
            // argument, then a literal percent sign is added through the escaped %%. For example,
            // 0.1234 becomes 12.34 and is shown as "12.34%". A null ratio shows "-".
            this.<TextView>getTextView(R.id.txvCostBenefitRatio).setText(String.format("%s%%", net.fentalio.vsfa.v008v.utils.NumberUtils.getRoundPoint(mCostBenefitRatio.multiply(BigDecimal.valueOf(100)), 2)));
        }
    }

    @Override
    protected boolean checkInputDateIsInValid_TheStartDateIsInvalid(Calendar startDate) {
        // Always returns false, so no start date is ever reported as invalid on this screen.
        return false;
    }
}
