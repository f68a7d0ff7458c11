/*
 * Shows a saved special fee read-only, reusing the add screen's pages with a view model that loads
 * the stored record. Once the model is ready, it sets the title from the customer name and offers
 * edit and delete only while the fee status is "01". After the pager has a size, it walks the
 * pager's views to hide or lock editing controls. Edit opens the edit screen for the same MS355 id
 * and closes this page when that screen returns OK; delete soft-deletes, starts the upload and
 * returns OK to the caller.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.IBaseModel4GrandchildrenOverride;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.TraversalViewAndSetToReadOnlyHelper;
import net.fentalio.vsfa.v001v.common.WorkStep;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;

public class FeeSpecialViewActivity extends FeeSpecialAddActivity implements IBaseModel4GrandchildrenOverride<FeeSpecialViewModel> {
    /**
     * The fee id is the MS355 TID, passed under the key that FeeSpecialEditModel.initModelAsync
     * reads.
     */
    public static void startActivityForResult(AvoidOnActivityResultStarter activity, String feeId) {
        Intent intent = new Intent(activity.getContext(), FeeSpecialViewActivity.class);
        intent.putExtra(FeeSpecialEditModel.INTENT_EXTRA_KEY_STR_MS_355_TID, feeId);
        activity.startActivityForResult(intent, null);
    }


    @Override
    public Class<FeeSpecialViewModel> getOverrideDataModelClass() {
        return FeeSpecialViewModel.class;
    }

    @Override
    @NonNull
    public FeeSpecialViewModel requireOverrideDataModel() {
        return (FeeSpecialViewModel) requireDataModel();
    }

    /**
     * The body is empty, so the parent's version does not run for this page.
     */
    @Override
    protected void onModelReady_checkIsCanAdd() {
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        // Only a successful edit closes this page, and it passes RESULT_OK on to its own caller; a
        // cancelled edit leaves the page open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes without calling super.onBackPressed, so the parent's back handling is skipped.
        finish();
    }

    /**
     * Left empty, so the right button is controlled only by the status check in onModelReady.
     */
    @Override
    public void onPageSelected_AutoShowButtonRightWhenAtLastTab(int position) {
        //无操作
    }
    @Override
    public void onModelReady() {
        super.onModelReady();
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1063),requireDataModel().getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(getTextView(R.id.txvTitle).getPaddingLeft(),
                0, ScreenUtils.dip2px(104.0F), 0);
        // Status "01" is the only one that gets the edit and delete buttons; for any other status,
        // both keep the state the layout and parent gave them.
        if ("01".equals(requireOverrideDataModel().getFeeStatus())) {
            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setText(R.string.label_edit);
            getTextView(R.id.btnRight).setOnClickListener(v -> onEditClick());

            getTextView(R.id.btnRight2).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight2).setText(R.string.label_delete);
            getTextView(R.id.btnRight2).setTextColor(ResourceUtils.getColorStateList(R.color.warning_button_text_color_selector_secondary));
            getTextView(R.id.btnRight2).setBackgroundResource(R.drawable.warning_button_bg_selector_secondary);
            getTextView(R.id.btnRight2).setOnClickListener(v -> onDeleteClick());
        }
        // The traversal is deferred until viewPager1 reports a size instead of running
        // immediately.
        ViewUtils.runOnSizeReady(getView(R.id.viewPager1), () -> {
            traversalView((ViewGroup) getView(R.id.viewPager1));
            return true;
        });
    }

    private void onDeleteClick() {
        new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.label_delete))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1007))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, (dialog, which) -> {
                    // Runs only after the user confirms with yes; "no" or cancelling the dialog
                    // changes nothing.
                    requireOverrideDataModel().deleteAndUpload();
                    ToastEx.showLong(TextUtils.getString(R.string.p1116));
                    setResult(RESULT_OK);
                    finish();
                }).create().show();
    }

    private void onEditClick() {
        FeeSpecialEditActivity.startActivityForResult(this, requireOverrideDataModel().getMS355Id());
    }

    private void traversalView(ViewGroup viewGroup) {
        // Passes the ids of btnLeft and gridView1 to the helper, together with a callback that
        // runs for each visited view.
        TraversalViewAndSetToReadOnlyHelper.invoke(viewGroup, Arrays.asList(R.id.btnLeft, R.id.gridView1), view ->
        {
            if (view == null) return;

            // INVISIBLE hides these controls but keeps their space, so surrounding rows do not
            // shift.
            if (view.getId() == R.id.imgDelete || view.getId() == R.id.btnEditor || view.getId() == R.id.btnDelete) {
                view.setVisibility(View.INVISIBLE);
            } else if (view.getId() == R.id.layoutInput) {
                view.setVisibility(View.GONE);
            } else if (view.getId() == R.id.radioGroupIsCollect) {
                view.setVisibility(View.GONE);
                ViewUtils.getSiblingView(view, -1).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected List<WorkStep> initWorkStepConfigList() {
        // Page one is the common information step with ID "01"; each later page is one fee item,
        // keyed by its TID. For example, a fee with two fee items yields three pages.
        List<WorkStep> steps = new ArrayList<>();
        WorkStep workStep;

        workStep = new WorkStep(this, null);
        workStep.ID = "01";
        workStep.Title = "公共信息";
        workStep.ClassType = FeeSpecialAddCommonFragment.class;
        steps.add(workStep);

        //一个陈列项为一页
        List<MS175_FeeItemEntity> feeItems = requireDataModel().getFeeItemEntityList();
        // The list comes from FeeSpecialViewModel, which keeps only the fee items found for the
        // stored agreements.
        for (MS175_FeeItemEntity feeItem : feeItems) {
            workStep = new WorkStep(this, null);
            workStep.ID = feeItem.getTID();
            workStep.Title = feeItem.getFeeItemName();
            workStep.ClassType = FeeSpecialEditFeeItemFragment.class;
            steps.add(workStep);
        }
        return steps;
    }
}
