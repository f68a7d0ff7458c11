/*
 * Shows one saved fee agreement read-only by reusing the edit screen's inherited behaviour,
 * swapping in its own layout and turning off date checks and pre-checks. In onCreate, header
 * buttons, title, status, maker line and remark row are filled from the agreement entity. Once the
 * root layout has a size, inputs are locked or hidden. Edit and delete are offered only when
 * isCanEdit holds; printing is always reachable. Any RESULT_OK, whether from the edit screen or a
 * delete, is passed back and closes this screen so the caller can react.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

import android.app.Activity;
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
     * The distance parameter is not written to the intent. The fee ID goes under "MS_FEE_ID".
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen.
     */
    public static void startActivity(Context context,
                                     String customerId,
                                     String customerName,
                                     String customerNumber,
                                     String customerPhoneOrTel,
                                     String address,
                                     String distance,
                                     String feeId) {
        Intent intent = new Intent(context, FeeViewActivity.class);
        intent.putExtra("CustomerId", customerId);
        intent.putExtra("CustomerName", customerName);
        intent.putExtra("CustomerNumber", customerNumber);
        intent.putExtra("CustomerPhone", customerPhoneOrTel);
        intent.putExtra("Address", address);
        intent.putExtra("MS_FEE_ID", feeId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected String getCustomerId() {
        // The inherited value wins when it has any non-whitespace text. Otherwise the customer ID
        // stored on the agreement is used, so the screen still works when the caller passed no
        // customer.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerId())){
            return super.getCustomerId();
        }else{
            return getMS174_FeeAgreementEntity().getCustomerID();
        }
    }

    @Override
    protected String getCustomerName() {
        // Same fallback as getCustomerId: a blank inherited name is replaced by the name saved on
        // the agreement.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerName())){
            return super.getCustomerName();
        }else{
            return getMS174_FeeAgreementEntity().getCustomerName();
        }
    }

    @Override
    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB() {
        // Builds a new DAO on the application context and returns its getNoDeleteList result as
        // the product list.
        MS177_FeeProductEntity.DAO dao = new MS177_FeeProductEntity.DAO(getApplicationContext());
        return dao.getNoDeleteList();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Ignores the requested layout ID and always inflates the view layout, so the parent's own
        // setContentView call loads this screen's layout instead.
        super.setContentView(R.layout.work_fee_view_lh);
    }

    private boolean isCanEdit(){
        // Editing requires both the fee status "01" and a customer that
        // CustomerDao.isBelowCurrentUser accepts; failing either leaves the screen print-only.
        return  getMS174_FeeAgreementEntity().getFeeStatus().equals("01")
                &&
                CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from any started activity, such as the edit screen, is forwarded to this
        // screen's caller and closes this now-stale view.
        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each photo grid fragment is switched to read-only as it attaches, so photos can be seen
        // but not changed.
        if (fragment instanceof PhotoTakerGridViewFragment)
            ((PhotoTakerGridViewFragment)fragment).setReadOnlyMode(Boolean.TRUE);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly and does not call super.onBackPressed.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is the formatted string resource filled with the customer name. The second
        // line keeps the left padding, sets top and bottom to 0 and sets the right to 104 dp.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1161),getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(getTextView(R.id.txvTitle).getPaddingLeft(), 0, ScreenUtils.dip2px(104.0F), 0);
        // With editing allowed, BtnRRight2 prints and BtnRRight1 opens the More menu. Otherwise
        // BtnRRight2 is gone and BtnRRight1 prints, so one print button is always visible.
        // isCanEdit is checked again on each click rather than once here.
        getButton(R.id.BtnRRight2).setVisibility(isCanEdit() ? View.VISIBLE : View.GONE);
        getButton(R.id.BtnRRight2).setText(R.string.label_print_info);
        getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrintClick();
            }
        });
        getButton(R.id.BtnRRight1).setText(isCanEdit() ? R.string.label_text_More : R.string.label_print_info);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isCanEdit()) {
                    onMenuMoreClick();
                }else{
                    onPrintClick();
                }
            }
        });
        getTextView(R.id.txvFeeStatus).setText(getMS174_FeeAgreementEntity().getFinalStatusName());
        getTextView(R.id.txvMakeInfo).setText(String.format("%s  %s",
                getMS174_FeeAgreementEntity().getMakerPersonName(),
                VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getMakerDateTime(),"yyyy年MM月dd日 HH:mm")));
        // A blank remark hides both the remark row (the text view's parent) and its divider line.
        // Otherwise both are shown with the text.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getMS174_FeeAgreementEntity().getOptRemark())){
            ((View)getTextView(R.id.txvFeeOptRemark).getParent()).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        }else {
            getTextView(R.id.txvFeeOptRemark).setText(getMS174_FeeAgreementEntity().getOptRemark());
            getView(R.id.line_remark).setVisibility(View.VISIBLE);
        }
        // The read-only pass waits until the root layout has a size, then walks its whole view
        // tree once.
        ViewUtils.runOnSizeReady(getView(R.id.MainRootLayout), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                traversalView((ViewGroup) getView(R.id.MainRootLayout));
                return true;
            }
        });
    }

    private void onDeleteClick() {
        // Delete asks for a yes/no confirmation. On yes, the agreement is deleted through its DAO,
        // a toast is shown, and RESULT_OK is set before finishing so the caller knows the
        // agreement is gone.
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
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                )
                .create()
                .show();
    }

    private void onEditClick() {
        // Opens the edit screen for result with this screen's customer details and agreement TID.
        // A RESULT_OK from it closes this view through onActivityResult.
        FeeEditActivity.startActivityForResult(this, getCustomerId(), getCustomerName(), getCustomerNumber(), getContactorPhoneOrTel(), getAddress(), getDistance(), getMS174_FeeAgreementTid());
    }

    private void onMenuMoreClick() {
        TitleMenuPopup popup = new TitleMenuPopup(mContext);
        popup.addAction(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit));
        popup.addAction(new MenuActionItem(this, R.string.label_delete, R.drawable.ic_vehicle_order_delete));
        popup.setItemOnClickListener(new TitleMenuPopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(MenuActionItem item, int position) {
                // Positions follow the addAction order above: 0 is edit and 1 is delete.
                // Reordering the actions requires changing these cases too.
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
        popup.show(getButton(R.id.BtnRRight1));
    }

    private void onPrintClick() {
        // The anonymous template lays out the receipt from the fields and maps already filled in
        // by restoreData_FeeItemList and the inherited screen state.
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
                printer.printText(padLeftAndRight("签约日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getSingDate(),"yyyy-MM-dd")));
                printer.printText(padLeftAndRight("开始日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getStartDate(),"yyyy-MM-dd")));
                printer.printText(padLeftAndRight("结束日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getEndDate(),"yyyy-MM-dd")));
                printer.printText(padLeftAndRight("首次兑现日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getFirstExChangeDate(),"yyyy-MM-dd")));
                printLine(printer);

                // A pay type or pay count that was never selected prints as an empty value instead
                // of failing.
                printer.printText(padLeftAndRight("兑现方式：", mSelectedFeePayType==null?"":mSelectedFeePayType.getValue()));
                printer.printText(padLeftAndRight("兑现次数：", mSelectedFeePayCount==null?"":mSelectedFeePayCount.getValue()));

                printHeaderLine(printer,"陈列形式");
                // isFirst puts a separator line between items but not before the first one.
                boolean isFirst = true;
                for (NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList) {
                    if(!isFirst) {
                        printLine(printer);
                    }
                    isFirst = false;
                    MS175_FeeItemEntity feeItem = (MS175_FeeItemEntity) node.getTag();

                    printer.printText(feeItem.getFeeItemName());
                    printer.printText(String.format("%s　　%s", feeItem.getFeeItemNumber(), feeItem.getRemark()));

                    // A fee item with no position entry prints an empty position description.
                    KeyValueEntity keyValueEntity = mFeeItemIdAndPositionInfoValueMap.get(feeItem.getTID());
                    String positionDesc = keyValueEntity == null ? "" : keyValueEntity.getValue();
                    printer.printText(padLeftAndRight("位置描述：", positionDesc));

                    int digits = feeItem.getDigitsAsNumber();
                    // The count is rounded to the fee item's own digit count; for example, a
                    // digits value of 0 prints a whole number.
                    printer.printText(padLeftAndRight(String.format(TextUtils.getString(R.string.z1110), feeItem.getUnit()), NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(feeItem.getTID()), digits)));

                    String remark = TextUtils.valueOfNoNull(mFeeItemIdAndRemarkValueMap.get(feeItem.getTID()));
                    printer.printText(padLeftAndRight("具体描述：", remark));

                    // The amount line is printed only in cash mode and shows only the integer
                    // part.
                    if(isDuiXianCash()){
                        //兑现金额只取整
                        printer.printText(padLeftAndRight("兑现金额：", NumberUtils.getInt(mFeeItemIdAndAmountValueMap.get(feeItem.getTID()))));
                    }
                }
                printHeaderLine(printer,"兑现计划");
                printer.printText(padLeftCenterRight("兑现期数","预计兑现日期","分摊金额"));
                // The loop starts at index 1, so the entry at index 0 is not printed; each printed
                // row shows its Index, Date and Amount.
                for(int i=1;i<mDuiXianPlanList.size();i++){
                    FeeAddActivity.DuiXianEntity duiXianEntity = mDuiXianPlanList.get(i);
                    printer.printText(padLeftCenterRight(String.valueOf(duiXianEntity.Index),duiXianEntity.Date,duiXianEntity.Amount));
                }
                printReceivedArea(printer);
            }
        };
        // The invoice number is the agreement's fee number. The operation time is the current
        // date. Both maker and operator are the last logged-in person, not the agreement's maker.
        // The template then shows a print-or-share choice before printing.
        printTemplate.setInvoiceNumber(getMS174_FeeAgreementEntity().getFeeNumber());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        printTemplate.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.printNowAfterShowSelectPrintOrShareDialog(this);
    }

    @Override
    protected void refreshCostBenefitRatio(){
        if(mCostBenefitRatio==null) {
            getTextView(R.id.txvCostBenefitRatio).setText("-");
        }else {
            // The ratio is stored as a fraction and shown as a percentage to two places; for
            // example, 0.1234 becomes 12.34 and then "12.34%". A null ratio shows "-".
            getTextView(R.id.txvCostBenefitRatio).setText(String.format("%s%%", NumberUtils.getRoundPoint(mCostBenefitRatio.multiply(BigDecimal.valueOf(100)), 2)));
        }
    }

    private void traversalView(ViewGroup parent) {
        // The four listed view IDs are passed to the helper together with the callback below,
        // which the helper applies to views in the tree.
        TraversalViewAndSetToReadOnlyHelper.invoke(parent, Arrays.asList(
                R.id.btnLeft,
                R.id.gridView1,
                R.id.btnOpen,
                R.id.layoutCostBenefitRatio
        ), new Runnable1<View>() {
            @Override
            public void run(View v) {
                // Order of checks matters: RadioButton is a Button and Button is a TextView. If
                // the Button branch came first, radio buttons would be hidden. If the TextView
                // branch came first, buttons would never be hidden.
                if (v instanceof CounterView) {
                    ((CounterView) v).setReadOnlyMode(true);
                } else if (v instanceof RadioButton) {
                    //单选按钮保持原样
                } else if (v instanceof Button) {
                    v.setVisibility(View.GONE);
                } else if (v instanceof TextView) {
                    TextView textView = ((TextView) v);
                    // For the tips text view, its whole parent row is hidden. For the name view,
                    // only the left compound drawable is dropped and the top, right and bottom
                    // drawables are kept.
                    if (textView.getId() == R.id.txvTips) {
                        ((View)textView.getParent()).setVisibility(View.GONE);
                    } else if(textView.getId()==R.id.name){
                        //hideLeftDrawable
                        Drawable[] drawables = textView.getCompoundDrawables();
                        if(drawables[0] != null){
                            textView.setCompoundDrawables(null,drawables[1],drawables[2],drawables[3]);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected boolean checkInputDateIsInValid_TheStartDateIsInvalid(Calendar startDate) {
        // Always returns false, so no start date is ever reported invalid on this screen.
        return false;
    }

    @Override
    protected void preCheck() {
        //DO NOTHING
    }

    @Override
    protected void restoreData_FeeItemList() {
        // Cash mode is read once before the loop, so every row uses the same setting.
        boolean isDuiXianCash = isDuiXianCash();
        TS68_FeeAgreementDtlEntity.DAO feeItemDAO = new TS68_FeeAgreementDtlEntity.DAO(this);
        // Rebuilds the parent's selection state from each saved detail row of this agreement. A
        // tree node goes into the selected list, and count, position, remark, tags and, in cash
        // mode, the integer amount go into maps keyed by fee item ID. If two rows share a fee item
        // ID, both nodes are listed but the later row's values overwrite the earlier ones in each
        // map.
        for (TS68_FeeAgreementDtlEntity ms68Entity : feeItemDAO.getItems(getMS174_FeeAgreementTid())) {
            NLevelRecyclerTreeView.NLevelTreeNode node = MS175_FeeItemEntity.DAO.getFeeItemNodeForRestoreOnly(mMS175_TidAndEntityMap, ms68Entity.getFeeItemID(), ms68Entity.getFeeItemName());
            mSelectedFeeItemList.add(node);
            mFeeItemIdAndCountValueMap.put(ms68Entity.getFeeItemID(), ms68Entity.getCount());
            // The position entry keeps the saved key together with its display name, so printing
            // and the UI can show the name without another lookup.
            mFeeItemIdAndPositionInfoValueMap.put(ms68Entity.getFeeItemID(), new KeyValueEntity(ms68Entity.getPlaceInfo(), MS175_FeeItemEntity.getPositionDescDisplayNameByKey(ms68Entity.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(ms68Entity.getFeeItemID(), ms68Entity.getRemark());
            mFeeItemIdAndTagListMap.put(ms68Entity.getFeeItemID(),TS155_FeeAgreementTagDetailEntity.DAO.getTagKeyAndNameListByFeeItemId(getMS174_FeeAgreementTid(),ms68Entity.getFeeItemID()));
            if(isDuiXianCash) {
                //费用申请的金额要取整显示
                mFeeItemIdAndAmountValueMap.put(ms68Entity.getFeeItemID(), NumberUtils.getInt(ms68Entity.getAmount()));
            }
            // Unit data is restored per row after the maps for that fee item are filled.
            restoreData_FeeItemList_getUnitList(ms68Entity);
        }
    }
}
