/*
 * Shows a stored fee agreement read-only by reusing the edit screen with a different layout.
 * onCreate adds status, maker info and remark, then, once the root has a size, makes every view
 * read-only except the back button and the photo grid. The header buttons depend on whether
 * FeeStatus equals "01": if so, one button opens an edit/delete menu and a second one prints;
 * otherwise the single button prints. Editing launches FeeEditActivity for a result, and a
 * RESULT_OK from editing or deleting is passed back before the screen closes. Printing lays out
 * the agreement header and each selected fee item with its count.
 */
package net.fentalio.vsfa.v113v.fee.smry;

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
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.TraversalViewAndSetToReadOnlyHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.MenuActionItem;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.TitleMenuPopup;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplate;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateOuter;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;

public class FeeViewActivity extends FeeEditActivity
{
    /**
     * Walks the view tree from the given root and sets it read-only, leaving btnLeft and gridView1
     * usable; the per-view callback does nothing.
     */
    public static void traversalView(ViewGroup targetViewRoot) {
        List<Integer> excludeViewList = Arrays.asList(R.id.btnLeft, R.id.gridView1);
        TraversalViewAndSetToReadOnlyHelper.invoke(targetViewRoot,
                excludeViewList,
                new Runnable1<View>() {
                    @Override
                    public void run(View v) {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Any request that returns RESULT_OK, such as the edit screen after saving, is forwarded
        // to this screen's caller, and the now stale view closes.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        // Back closes the screen at once and skips the parent's own back handling.
        finish();
    }
    @Override
    public void setContentView(int layoutResID)
    {
        // The requested layout id is ignored, so the parent's setContentView call always inflates
        // the view layout.
        super.setContentView(R.layout.work_fee_view_smry);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2218));

        // The separate print button is shown only when FeeStatus equals "01"; in that case
        // BtnRRight1 holds the menu instead.
        getButton(R.id.BtnRRight2).setVisibility(getMS174_FeeAgreementEntity().getFeeStatus().equals("01")? View.VISIBLE : View.GONE);
        getButton(R.id.BtnRRight2).setText(R.string.label_print_info);
        getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrintClick();
            }
        });

        // BtnRRight1 does two jobs: with status "01" it opens the more menu; otherwise it prints,
        // and the text and the click action are chosen by the same test.
        getButton(R.id.BtnRRight1).setText(getMS174_FeeAgreementEntity().getFeeStatus().equals("01")? R.string.label_text_More : R.string.label_print_info);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getMS174_FeeAgreementEntity().getFeeStatus().equals("01")) {
                    onMenuMoreClick();
                }else {
                    onPrintClick();
                }
            }
        });

        getTextView(R.id.txvFeeStatus).setText(getMS174_FeeAgreementEntity().getFeeStatusDisplayName());
        getTextView(R.id.txvMakeInfo).setText(String.format("%s  %s",
                getMS174_FeeAgreementEntity().getMakerPersonName(),
                VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getMakerDateTime(),
                        "yyyy年MM月dd日 HH:mm")));
        // A blank or whitespace-only remark hides the whole remark row, meaning the text view's
        // parent, together with its separator line.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getMS174_FeeAgreementEntity().getOptRemark())){
            ((View) getTextView(R.id.txvFeeOptRemark).getParent()).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        }else {
            getTextView(R.id.txvFeeOptRemark).setText(getMS174_FeeAgreementEntity().getOptRemark());
            getView(R.id.line_remark).setVisibility(View.VISIBLE);
        }

        // Deferred until the root has a size, so the traversal and the grid listener are applied
        // to the laid-out view tree.
        ViewUtils.runOnSizeReady(getView(R.id.MainRootLayout), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                traversalView((ViewGroup)getView(R.id.MainRootLayout));
                ((GridView)getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity photoPanelEntity) {
                        // The viewer receives the whole restored photo list and the tapped
                        // position, and reads each image through its original path.
                        ShowBigPicActivity.showImage(
                                mContext,
                                mTakedPhotoList,
                                position,
                                new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                    @Override
                                    public String getImagePath(PhotoPanelEntity photoPanelEntity) {
                                        return photoPanelEntity.getOriginalPath();
                                    }
                                });
                    }
                });
                return true;
            }
        });
    }

    @Override
    protected void restoreData_PicList(){
        super.restoreData_PicList();
        // After the parent restores photos, the maximum photo count is set to the number restored.
        mImageMaxTakeCount = mTakedPhotoList.size();
    }

    @Override
    protected void restoreData_FeeItemList(){
        // Unlike the parent, no row is skipped: each detail row adds the node that
        // getFeeItemNodeForRestoreOnly builds from the id map, the item id and the stored item
        // name.
        for(TS68_FeeAgreementDtlEntity entity : new TS68_FeeAgreementDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid())){
            NLevelRecyclerTreeView.NLevelTreeNode feeItemEntity = MS175_FeeItemEntity.DAO.getFeeItemNodeForRestoreOnly(mMS175_TidAndEntityMap,entity.getFeeItemID(),entity.getFeeItemName());
            mSelectedFeeItemList.add(feeItemEntity);
            mFeeItemIdAndCountValueMap.put(entity.getFeeItemID(),entity.getCount());
        }
    }

    private void onDeleteClick() {
        // Asks for confirmation; yes deletes the agreement, shows a toast, returns RESULT_OK so
        // the caller can react, and closes the screen.
        new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.label_delete))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1007))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes,new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        MS174_FeeAgreementEntity.DAO.delete(mContext,getMS174_FeeAgreementEntity());
                        ToastEx.showLong(TextUtils.getString(R.string.p1116));
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void onEditClick() {
        // The same download guard as checkIsOk: no edit screen is opened while a sync download is
        // running.
        if(SyncTaskManager.isHadDownloadingTask()){
            MessageUtils.showOkMessageBox(this,
                    R.string.title_can_not_do_while_downloading,
                    R.string.info_can_not_do_while_downloading);
            return;
        }
        // The edit screen gets the customer id and name and the agreement TID under the keys
        // FeeEditActivity reads; its result comes back through onActivityResult.
        Intent intent = new Intent(mActivity,FeeEditActivity.class);
        intent.putExtra("CustomerId", getCustomerId());
        intent.putExtra("CustomerName", getCustomerName());
        intent.putExtra("MS_FEE_ID",getMS174_FeeAgreementTid());
        startActivityForResult(intent,0);
    }

    private void onMenuMoreClick() {
        TitleMenuPopup popup = new TitleMenuPopup(mContext);
        popup.addAction(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit));
        popup.addAction(new MenuActionItem(this, R.string.label_delete, R.drawable.ic_vehicle_order_delete));
        popup.setItemOnClickListener(new TitleMenuPopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(MenuActionItem item, int itemPosition) {
                // Positions follow the order of the addAction calls: 0 is edit and 1 is delete;
                // any other position does nothing.
                switch (itemPosition) {
                    case 0: {
                        FeeViewActivity.this.onEditClick();
                        break;
                    }
                    case 1: {
                        FeeViewActivity.this.onDeleteClick();
                        break;
                    }
                }
            }
        });
        popup.show(getButton(R.id.BtnRRight1));
    }

    private void onPrintClick(){
        VSfaBasePrintTemplate printTemplate = new VSfaBasePrintTemplateOuter() {
            @Override
            protected String getPrintId() {
                // The cached field is read directly; onCreate has already loaded it through
                // getMS174_FeeAgreementEntity before any print button can be tapped.
                return mMS174_FeeAgreementEntity.getFeeNumber();
            }

            @Override
            public void printEx(IPrinter printer) throws Exception {
                printer.setAlign(PrintAlign.CENTER);
                printer.printText(VSfaConfig.getCompanyName());
                printer.setAlign(PrintAlign.LEFT);
                printHeadInfo(printer,"费用协议");
                printer.printText(padLeftAndRight(mContext.getString(R.string.text_MakerPersonName), getMakerPersonName()));
                printer.printText(padLeftAndRight(mContext.getString(R.string.text_OptDateTime), getOptDateTime()));
                printBoldLine(printer);
                printer.printText(padLeftAndRight("客户名称：", mMS174_FeeAgreementEntity.getCustomerName()));
                printer.printText(padLeftAndRight("协议编号：", mMS174_FeeAgreementEntity.getFeeNumber()));
                printLine(printer);
                printer.printText(padLeftAndRight("签约日期：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getSingDate(),"yyyy-MM-dd")));
                printer.printText(padLeftAndRight("开始月份：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getStartDate(),"yyyy年MM月")));
                printer.printText(padLeftAndRight("结束月份：", VSfaInnerClock.getNewPatternFromDBDateTime(mMS174_FeeAgreementEntity.getEndDate(),"yyyy年MM月")));
                printHeaderLine(printer,"费用形式");

                // A separator line is printed before every item except the first, so items are
                // only divided between each other.
                boolean isFirst = true;
                for(NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList){
                    if(!isFirst){
                        printLine(printer);
                    }
                    MS175_FeeItemEntity item = (MS175_FeeItemEntity)node.getTag();
                    printer.printText(item.getFeeItemName());
                    printer.printText(String.format("%s　　%s", item.getFeeItemNumber(), item.getRemark()));
                    // Each item's count is looked up by its TID and rounded to the item's digit
                    // setting before it is padded into a line.
                    int roundPoint = item.getDigitsAsNumber();
                    printer.printText(padLeftAndRight(
                            String.format(TextUtils.getString(R.string.z1110), item.getUnit()),
                            NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(item.getTID()),roundPoint))
                    );
                    isFirst = false;
                }

                printReceivedArea(printer);
            }
        };
        // The invoice number is the agreement number, the operation date is now, and both maker
        // and operator are the last logged-in person.
        printTemplate.setInvoiceNumber(getMS174_FeeAgreementEntity().getFeeNumber());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        printTemplate.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        // Printing starts only after the user picks print or share in the dialog.
        printTemplate.printNowAfterShowSelectPrintOrShareDialog(this);
    }
}
