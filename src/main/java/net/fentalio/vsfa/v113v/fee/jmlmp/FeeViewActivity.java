/*
 * Shows a saved fee agreement read-only by reusing the edit screen's form and restore logic, then
 * swapping in its own layout, hiding the next-step controls and locking the views once the layout
 * is sized. The title-bar buttons depend on whether the agreement can be modified: if so, print
 * plus a "more" menu leading to edit or delete; if not, print only. Edit and delete both end by
 * returning RESULT_OK to the caller and closing, edit through the child screen's result. Printing
 * reads the selected fee items, products and count maps filled by the inherited restore steps. A
 * renew button is toggled from OneKeyNewFeeManager state on create and on resume.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.TraversalViewAndSetToReadOnlyHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.MenuActionItem;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.TitleMenuPopup;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplate;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateOuter;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;

public class FeeViewActivity extends FeeEditActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The only child launched here is the edit screen, with request code 0, but the code is
        // not checked: any OK result closes this view and passes RESULT_OK up.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super, so no result is set and the caller gets the
        // default cancel result.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1161), this.getCustomerName()));
        // Keeps the left padding, zeroes top and bottom, and sets a right padding of 104dp
        // converted to pixels for the current density.
        getTextView(R.id.txvTitle).setPadding(getTextView(R.id.txvTitle).getPaddingLeft(), 0, ScreenUtils.dip2px(104f), 0);
        // When modifiable, the right button prints and the left-hand right button opens the
        // edit/delete menu; otherwise the second button is hidden and the first one becomes print.
        if (getMS174_FeeAgreementEntity().isCanModify()) {
            getButton(R.id.BtnRRight2).setVisibility(View.VISIBLE);
            getButton(R.id.BtnRRight2).setText(R.string.label_print_info);
            getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPrintClick();
                }
            });

            getButton(R.id.BtnRRight1).setText(R.string.label_text_More);
            getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMenuMoreClick();
                }
            });
        } else {
            getButton(R.id.BtnRRight2).setVisibility(View.GONE);
            getButton(R.id.BtnRRight1).setVisibility(View.VISIBLE);
            getButton(R.id.BtnRRight1).setText(R.string.label_print_info);
            getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPrintClick();
                }
            });
        }

        getView(R.id.btnNextStep).setVisibility(View.GONE);
        // The view just before the next-step button (sibling offset -1) is hidden with it; it may
        // be absent, hence the null check.
        View siblingView = ViewUtils.getSiblingView(getView(R.id.btnNextStep), -1);
        if(siblingView != null){
            siblingView.setVisibility(View.GONE);
        }

        getTextView(R.id.txvFeeStatus).setText(getMS174_FeeAgreementEntity().getFeeStatusDisplayName());
        // The maker name and the maker time converted from the stored database format are joined
        // with two spaces.
        getTextView(R.id.txvMakeInfo).setText(String.format("%s  %s", getMS174_FeeAgreementEntity().getMakerPersonName(), VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getMakerDateTime(), "yyyy年MM月dd日 HH:mm")));

        // A blank or whitespace-only remark hides the whole remark row (the text view's parent)
        // and its divider line.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getMS174_FeeAgreementEntity().getOptRemark())){
            ((View)getTextView(R.id.txvFeeOptRemark).getParent()).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        }else{
            getTextView(R.id.txvFeeOptRemark).setText(getMS174_FeeAgreementEntity().getOptRemark());
            getView(R.id.line_remark).setVisibility(View.VISIBLE);
        }

        // The renew button is only evaluated when the feature is enabled; otherwise it keeps the
        // layout's default state.
        if(OneKeyNewFeeManager.isEnable()){
            refreshOneKeyNewFeeButtonViewState();
        }

        // Waits until the root layout has a size, then locks its views and sets the photo-grid
        // click handler, which opens the full-size viewer at the tapped position using each
        // photo's original path.
        ViewUtils.runOnSizeReady(getView(R.id.MainRootLayout), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                traversalView((ViewGroup)getView(R.id.MainRootLayout));

                ((GridView)getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long l, PhotoPanelEntity value) {
                        ShowBigPicActivity.showImage(mContext, mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                            @Override
                            public String getImagePath(PhotoPanelEntity item) {
                                return item.getOriginalPath();
                            }
                        });
                    }
                });
                return true;
            }
        });
    }

    private void onDeleteClick() {
        new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.label_delete))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1007))
                .setNegativeButton(R.string.answer_no,
                        null)
                .setPositiveButton(R.string.answer_yes,
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // A confirmed delete removes the agreement through its DAO, shows
                                // a toast, then returns RESULT_OK and closes; choosing "no" only
                                // dismisses the dialog.
                                MS174_FeeAgreementEntity.DAO.delete(mContext, getMS174_FeeAgreementEntity());
                                ToastEx.showLong(TextUtils.getString(R.string.p1116));
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).create().show();
    }

    private void onEditClick() {
        // Editing is refused while a sync download task is running: a message box is shown and
        // nothing is launched.
        if(SyncTaskManager.isHadDownloadingTask()){
            MessageUtils.showOkMessageBox(this , R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return;
        }

        Intent intent = new Intent(mActivity, FeeEditActivity.class);
        // Passing on this screen's extras makes the edit screen open the same agreement; its
        // result is handled in onActivityResult.
        intent.putExtras(getIntent());
        startActivityForResult(intent, 0);
    }

    private void onMenuMoreClick() {
        final TitleMenuPopup mPop = new TitleMenuPopup(mContext);

        mPop.addAction(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit));

        // The delete entry is added only when this config flag is true (default false), so
        // position 0 is always edit and position 1, if present, is delete.
        if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("IsCanDeleteMS174", false))
            mPop.addAction(new MenuActionItem(this, R.string.label_delete, R.drawable.ic_vehicle_order_delete));

        mPop.setItemOnClickListener(new TitleMenuPopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(MenuActionItem item, int position) {
                switch (position) {
                    case 0: {
                        // Edit permission defaults to true; when it is off, a configured tip is
                        // shown, or the default string resource if none is configured, and the
                        // editor is not opened.
                        if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("IsCanEditMS174", true)){
                            ToastEx.makeTextAndShowShort(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("IsCanNotEditMS174Tip",getString(R.string.info_IsCanNotEditMS174Tip)));
                            return;
                        }
                        onEditClick();
                        break;
                    }
                    case 1: {
                        onDeleteClick();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        mPop.show(getButton(R.id.BtnRRight1));
    }

    private void onPrintClick() {
        // printEx prints the company name centred, then the header, maker and time, customer and
        // agreement number, the three dates as yyyy-MM-dd, the display tag, the fee-item section
        // and the product section, then the receipt area.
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
                printer.printText(padLeftAndRight(FeeViewActivity.this.mContext.getString(R.string.text_MakerPersonName), getMakerPersonName()));
                printer.printText(padLeftAndRight(FeeViewActivity.this.mContext.getString(R.string.text_OptDateTime), getOptDateTime()));
                printBoldLine(printer);
                printer.printText(padLeftAndRight("客户名称：" , mMS174_FeeAgreementEntity.getCustomerName()));
                printer.printText(padLeftAndRight("协议编号：" , mMS174_FeeAgreementEntity.getFeeNumber()));
                printLine(printer);
                printer.printText(padLeftAndRight("签约日期：" , VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getSingDate(), "yyyy-MM-dd")));
                printer.printText(padLeftAndRight("开始日期：" , VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getStartDate(), "yyyy-MM-dd")));
                printer.printText(padLeftAndRight("结束日期：" , VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getEndDate(), "yyyy-MM-dd")));
                printer.printText(padLeftAndRight("陈列标签：" , mSelectedFeeFlag.getValue()));
                printLine(printer);
                printHeaderLine(printer, "费用形式");
                // isFirst puts a separator only between entries, so three fee items print two
                // lines between them and none before the first.
                boolean isFirst = true;
                for (NLevelRecyclerTreeView.NLevelTreeNode feeItemNode : mSelectedFeeItemList) {
                    if (!isFirst) printLine(printer);
                    isFirst = false;
                    MS175_FeeItemEntity feeItem = (MS175_FeeItemEntity)feeItemNode.getTag();
                    printer.printText(feeItem.getFeeItemName());
                    // Each item's count is looked up by item TID in the count map and formatted
                    // with that item's own digit count.
                    int digits = feeItem.getDigitsAsNumber();
                    printer.printText(padLeftAndRight(String.format(TextUtils.getString(R.string.z1110), feeItem.getUnit()),
                            NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(feeItem.getTID()),digits)));
                }
                printLine(printer);
                printHeaderLine(printer, "兑现产品");
                isFirst = true;
                for (NLevelRecyclerTreeView.NLevelTreeNode feeProductNode : mSelectedDuiXianProductList) {
                    if (!isFirst) printLine(printer);
                    isFirst = false;
                    MS177_FeeProductEntity feeProduct = (MS177_FeeProductEntity)feeProductNode.getTag();
                    printer.printText(padLeftAndRight(feeProduct.getProductName(),
                            NumberUtils.getRoundPoint(mSelectedDuiXianProductTidAndCountValueMap.get(feeProduct.getTID()),1)));
                }
                printReceivedArea(printer);
            }
        };
        // The invoice number is the fee number, and the operation time is the current date. Both
        // maker and operator are the logged-in user, not the agreement's maker; the dialog then
        // lets the user choose to print or share.
        printTemplate.setInvoiceNumber(getMS174_FeeAgreementEntity().getFeeNumber());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        printTemplate.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.printNowAfterShowSelectPrintOrShareDialog(this);
    }

    @Override
    protected void onResumeNow() {
        super.onResumeNow();

        // The refresh flag is cleared before the async status request, so later resumes skip the
        // request until something sets it again; the callback re-evaluates the renew button.
        if(OneKeyNewFeeManager.isEnable() && OneKeyNewFeeManager.isNeedRefresh()){
            OneKeyNewFeeManager.setNeedRefresh(false);
            OneKeyNewFeeManager.requestSingleFeeStatusOnlineAsync(mContext, getMS174_FeeAgreementTid(), this::refreshOneKeyNewFeeButtonViewState);
        }
    }


    private void refreshOneKeyNewFeeButtonViewState(){
        // When this agreement can be renewed, the button and the view just before it are shown and
        // a click starts a new fee from this agreement; otherwise both are hidden.
        if(OneKeyNewFeeManager.isCanRenew(getMS174_FeeAgreementTid())){
            View siblingView = ViewUtils.getSiblingView(getView(R.id.btnOneKey), -1);
            if(siblingView != null){
                siblingView.setVisibility(View.VISIBLE);
            }

            getView(R.id.btnOneKey).setVisibility(View.VISIBLE);
            getView(R.id.btnOneKey).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View view) {
                    OneKeyNewFeeManager.startNewFee(mContext, getMS174_FeeAgreementTid());
                }
            });
        }else{
            View siblingView = ViewUtils.getSiblingView(getView(R.id.btnOneKey), -1);
            if(siblingView != null){
                siblingView.setVisibility(View.GONE);
            }

            getView(R.id.btnOneKey).setVisibility(View.GONE);
        }
    }

    /**
     * Left empty so the superclass's add check does nothing on this screen.
     */
    @Override
    protected void onCreate_checkIsCanAdd(){

    }

    @Override
    protected void restoreData_FeeItemList() {
        // Each saved detail record adds a tree node built from the fee-item TID map with its
        // stored name, and stores its count under the fee-item ID; printing reads both
        // collections.
        List<TS68_FeeAgreementDtlEntity> feeItemInfoList = new TS68_FeeAgreementDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
        for (TS68_FeeAgreementDtlEntity feeItemNode : feeItemInfoList) {
            mSelectedFeeItemList.add(MS175_FeeItemEntity.DAO.getFeeItemNodeForRestoreOnly(mMS175_TidAndEntityMap, feeItemNode.getFeeItemID(), feeItemNode.getFeeItemName()));
            mFeeItemIdAndCountValueMap.put(feeItemNode.getFeeItemID(), feeItemNode.getCount());
        }
    }

    @Override
    protected void restoreView() {
        // Hides the photo panel's add button before the superclass restores the view; the adapter
        // may not exist yet, hence the null check.
        PhotoPanelAdapter mAdapterPicList = this.mAdapterPicList;
        if(mAdapterPicList!=null){
            mAdapterPicList.setIsNeedShowAddButton(false);
        }
        super.restoreView();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Ignores the requested layout ID and always inflates the view layout, so the inherited
        // setup runs against it.
        super.setContentView(R.layout.work_fee_view_jmlmp);
    }


    //region 设置readOnly属性
    private void traversalView(ViewGroup viewGroup){
        // The back button, the photo grid and the next-step button are excluded from read-only
        // locking; the per-view callback does nothing.
        TraversalViewAndSetToReadOnlyHelper.invoke(viewGroup,Arrays.asList(R.id.btnLeft,R.id.gridView1,R.id.btnNextStep),new Runnable1<View>(){
            @Override
            public void run(View view) {

            }
        });
    }
    //endregion
}
