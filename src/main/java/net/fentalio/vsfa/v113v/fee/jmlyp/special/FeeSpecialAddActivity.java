/*
 * Hosts the tabbed screen for adding an exclusive fee agreement for one customer: a
 * common-information step followed by one step per fee item the model supplies. Callers start it
 * with the customer's id, name and phone as extras. Once the model is ready, the activity hands
 * that same model to every fragment, titles the screen with the customer name, and runs a chain of
 * checks that stops at the first missing precondition with an error box. Saving goes through the
 * model's checkIsOk, then a yes/no confirmation before save runs.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment3;
import net.fentalio.vsfa.VSfaBaseTabActivity;
import net.fentalio.vsfa.v001v.common.WorkStep;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;

public class FeeSpecialAddActivity extends VSfaBaseTabActivity<FeeSpecialAddModel>
{
    /**
     * Any reader of these extras must use the same key strings; note the tel argument is stored
     * under CustomerPhone.
     */
    public static void startActivityForResult(AvoidOnActivityResultStarter starter, String workTypeKey, String customerId, String customerName, String customerTel)
    {
        final Intent intent = new Intent(starter.getContext(), FeeSpecialAddActivity.class);
        intent.putExtra("WorkTypeKey", workTypeKey);
        intent.putExtra("CustomerId", customerId);
        intent.putExtra("CustomerName", customerName);
        intent.putExtra("CustomerPhone", customerTel);
        starter.startActivityForResult(intent, null);
    }

    @Override
    protected void initDefaultView_TitleBar()
    {
        super.initDefaultView_TitleBar();
        // Side padding keeps the title text clear of the bar buttons; the settings below make a
        // long title scroll as a marquee, which needs single-line mode and focus to run, and -1
        // repeats it without limit.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48),0,ScreenUtils.dip2px(52),0);
        //跑马灯效果
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        getButton(R.id.btnRight).setText(R.string.label_save);
        getButton(R.id.btnRight).setOnClickListener(v -> {
            // Clicks are ignored while the activity is finishing; save only runs after checkIsOk
            // passes and the user answers yes, so no or cancel leaves the data untouched.
            if(isFinishing()) return;
            if (requireDataModel().checkIsOk(FeeSpecialAddActivity.this)) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.label_save)
                        .setCancelable(true)
                        .setMessage(net.fentalio.framework.utils.TextUtils.getString(R.string.f1039))
                        .setNegativeButton(R.string.answer_no, null)
                        .setPositiveButton(R.string.answer_yes, (dialog, i) -> requireDataModel().save(FeeSpecialAddActivity.this))
                        .create().show();
            }
        });
    }

    @Override
    protected List<WorkStep> initWorkStepConfigList()
    {
        List<WorkStep> workSteps = new ArrayList<>();

        // The common step comes first with fixed ID 01; each fee item then gets its own step in
        // list order, keyed by the item's TID and titled by its name, all using the same fee item
        // fragment class.
        WorkStep workStep = new WorkStep(this, null);
        workStep.ID="01";
        workStep.Title="公共信息";
        workStep.ClassType=FeeSpecialAddCommonFragment.class;
        workSteps.add(workStep);

        List<MS175_FeeItemEntity> feeItemEntities = requireDataModel().getFeeItemEntityList();

        for (MS175_FeeItemEntity feeItemEntity : feeItemEntities){
            WorkStep workSteps2 = new WorkStep(this, null);
            workSteps2.ID=feeItemEntity.getTID();
            workSteps2.Title=feeItemEntity.getFeeItemName();
            workSteps2.ClassType = FeeSpecialAddFeeItemFragment.class;
            workSteps.add(workSteps2);
        }

        return workSteps;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only the yes button reaches the default back handling,
        // so answering no or dismissing keeps the user on this screen.
        MessageUtils.showQuestionMessageBox(FeeSpecialAddActivity.this, R.string.label_sure_back, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            protected void onClickEx(DialogInterface dialog, int which) {
                FeeSpecialAddActivity.super.onBackPressed();
            }
        });
    }

    @SuppressLint("WrongThread")
    @Override
    public void onModelReady() {
        super.onModelReady();
        // Every attached fragment gets the activity's model pushed in directly and is told the
        // model is ready; the cast assumes each fragment is a VSfaBaseFragment3 and throws
        // otherwise.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            VSfaBaseFragment3 fragment2 = (VSfaBaseFragment3)fragment;
            fragment2.setDataModel(requireDataModel());//强制传递
            fragment2.onModelReady();
            fragment2.hideWaitingView();//确保没有waiting状态
        }
        getTextView(R.id.txvTitle).setText(String.format("新增专属费用协议(%s)", requireDataModel().getCustomerName()));
        onModelReady_checkIsCanAdd();
    }

    /**
     * Checks run in this order and stop at the first failure: the customer must be local, the fee
     * item list non-empty, the account block and selected customer block present, then the block
     * dealer present.
     */
    protected void onModelReady_checkIsCanAdd(){
        if (!requireDataModel().isLocalCustomer) {
            LogEx.w(TAG, "无法新增专属费用协议,因为", "因为没有可选择的片区列表", "getBlockListFromApi Empty");
            MessageUtils.showErrorMessageBox(this, net.fentalio.framework.utils.TextUtils.getString(R.string.h1072), net.fentalio.framework.utils.TextUtils.getString(R.string.h1173), true);
            return;
        }
        if (requireDataModel().getFeeItemEntityList().isEmpty()) {
            LogEx.w(TAG, "无法继续", "片区品项未绑定陈列项目", "getFeeItemList Empty");
            MessageUtils.showErrorMessageBox(this, net.fentalio.framework.utils.TextUtils.getString(R.string.h1086), net.fentalio.framework.utils.TextUtils.getString(R.string.h1224), true);
            return;
        }
        if (requireDataModel().currentAccountBlockIdAndName == null || requireDataModel().mSelectedCustomerBlockInfo == null) {
            MessageUtils.showErrorMessageBox(this, net.fentalio.framework.utils.TextUtils.getString(R.string.h1086), net.fentalio.framework.utils.TextUtils.getString(R.string.h1200), true);
            return;
        }
        if(requireDataModel().currentAccountBlockDealerIDAndName == null){
            MessageUtils.showErrorMessageBox(this, net.fentalio.framework.utils.TextUtils.getString(R.string.h1086), net.fentalio.framework.utils.TextUtils.getString(R.string.h1201), true);
        }
    }
}
