/*
 * Read-only screen for an existing fee agreement, built by subclassing the edit screen and
 * switching its editing off. It swaps in its own layout, replaces the exchange-plan adapter with
 * one whose counters are read-only, and empties the base hooks for pre-checks and exchange
 * recalculation. After layout it walks the view tree to hide inputs and buttons. When the
 * agreement status is "01", a More menu offers edit, which opens FeeEditActivity and closes this
 * screen on RESULT_OK, and delete, which removes the agreement after confirmation.
 */
package net.fentalio.vsfa.v113v.fee.jxpj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.TraversalViewAndSetToReadOnlyHelper;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.MenuActionItem;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v003v.component.TitleMenuPopup;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;

public class FeeViewActivity extends FeeEditActivity {
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the application
     * context.
     */
    public static void startActivity(Context context,
                                     final String customerId,
                                     final String customerName,
                                     final String customerContactNumber,
                                     final String customerPhoneNumber,
                                     final String address,
                                     final String distanceM,
                                     final String msFeeId) {
        Intent intent = new Intent(context, FeeViewActivity.class);
        intent.putExtra("CustomerId", customerId);
        intent.putExtra("CustomerName", customerName);
        intent.putExtra("CustomerNumber", customerContactNumber);
        intent.putExtra("CustomerPhone", customerPhoneNumber);
        intent.putExtra("Address", address);
        intent.putExtra("Distance", distanceM);

        intent.putExtra("MS_FEE_ID", msFeeId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected String getCustomerId() {
        // Falls back to the loaded agreement's customer id when the intent carried a blank one,
        // e.g. when only MS_FEE_ID was supplied.
        return TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerId()) ? getMS174_FeeAgreementEntity().getCustomerID() : super.getCustomerId();
    }

    @Override
    protected String getCustomerName() {
        return TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerName()) ? getMS174_FeeAgreementEntity().getCustomerName() : super.getCustomerName();
    }

    /**
     * Empty override, so the base pre-check never runs on this screen.
     */
    @Override
    protected void preCheck() {

    }

    @Override
    protected void initView_ListView_DuiXianPlan() {
        super.initView_ListView_DuiXianPlan();
        // Replaces the adapter set by the super call with one that shows each plan row's products
        // as read-only counters.
        getListView(R.id.lsvDuiXianPlanList)
                .setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<FeeAddActivity.DuiXianEntity>(mContext, R.layout.work_fee_add_jxpj_duixian_listitem, mDuiXianPlanList) {
                    @Override
                    public void convertView(@NonNull ViewHolder holder, @NonNull FeeAddActivity.DuiXianEntity item) {
                        holder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(item.Index));
                        holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.Date));

                        ViewGroup layout = (ViewGroup) holder.getView(R.id.layoutProduct);
                        // Row views are reused, so every product child is hidden first and only
                        // the ones needed below are shown again. This stops leftovers from a row
                        // with more products.
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            layout.getChildAt(i).setVisibility(View.GONE);
                        }
                        // Child i matches product i. Children missing from a new row are inflated
                        // and added, and existing ones are reused. With 3 selected products and 2
                        // existing children, one child is inflated.
                        for (int i = 0; i < mSelectedDuiXianProductList.size(); i++) {
                            MS177_FeeProductEntity itemEntity = (MS177_FeeProductEntity) mSelectedDuiXianProductList.get(i).getTag();

                            View childHolderView = layout.getChildAt(i);
                            if (childHolderView == null) {
                                childHolderView = mInflater.inflate(R.layout.work_fee_add_jxpj_duixian_listitem_child, layout, false);
                                layout.addView(childHolderView);
                            }
                            childHolderView.setVisibility(View.VISIBLE);
                            final TextView txvProductName = childHolderView.findViewById(R.id.txvProductName);
                            txvProductName.setText(itemEntity.getProductName());

                            final CounterView edtCount = childHolderView.findViewById(R.id.edtCount);
                            // setCountNoNotify fills the stored count without triggering the
                            // counter's change callback.
                            edtCount.setCountNoNotify(getDuiXianProductCount(item, itemEntity));
                            edtCount.setReadOnlyMode(true);
                        }
                    }
                });
    }

    @Override
    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB() {
        return new MS177_FeeProductEntity.DAO(getApplicationContext()).getNoDeleteList();
    }

    /**
     * Empty overrides keep the exchange counts and plan list as loaded, with no recalculation from
     * dates.
     */
    @Override
    protected void computeDuiXianCount() {

    }

    @Override
    protected void computeDuiXianList(Calendar feeLateDate) {

    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every photo grid fragment attached to this activity is put in read-only mode.
        if (fragment instanceof PhotoTakerGridViewFragment) {
            ((PhotoTakerGridViewFragment) fragment).setReadOnlyMode(Boolean.TRUE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Ignores the layout id passed in and always uses the view layout, so the base class
        // inflates this layout instead of its own.
        super.setContentView(R.layout.work_fee_view_jxpj);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1161), getCustomerName()));
        // Keeps 104dp of right padding on the title so its text does not run under the right-hand
        // title buttons.
        getTextView(R.id.txvTitle).setPadding(getTextView(R.id.txvTitle).getPaddingLeft(), 0, ScreenUtils.dip2px(104), 0);

        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
        // The More button is shown only for fee status "01", and the click handler checks the
        // status again before opening the menu.
        getButton(R.id.BtnRRight1).setVisibility(getMS174_FeeAgreementEntity().getFeeStatus().equals("01") ? View.VISIBLE : View.GONE);
        getButton(R.id.BtnRRight1).setText(R.string.label_text_More);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMS174_FeeAgreementEntity().getFeeStatus().equals("01")) {
                    onMenuMoreClick();
                }
            }
        });

        getTextView(R.id.txvFeeStatus).setText(getMS174_FeeAgreementEntity().getFeeStatusDisplayName());
        getTextView(R.id.txvMakeInfo).setText(String.format("%s  %s",
                getMS174_FeeAgreementEntity().getMakerPersonName(),
                VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getMakerDateTime(), "yyyy年MM月dd日 HH:mm")
        ));
        // A blank operation remark hides both the remark row (the text view's parent) and its
        // divider line.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getMS174_FeeAgreementEntity().getOptRemark())) {
            ((View) getTextView(R.id.txvFeeOptRemark).getParent()).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        } else {
            getTextView(R.id.txvFeeOptRemark).setText(getMS174_FeeAgreementEntity().getOptRemark());
            getView(R.id.line_remark).setVisibility(View.VISIBLE);
        }

        // The walk is deferred until the root layout has a size, so views added while laying out
        // are also covered.
        ViewUtils.runOnSizeReady(getView(R.id.MainRootLayout), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                traversalView((ViewGroup) getView(R.id.MainRootLayout));
                return true;
            }
        });

    }

    private void traversalView(ViewGroup rootView) {
        // btnLeft and gridView1 are passed as ids the helper treats separately from the rest. The
        // callback runs for each visited child.
        TraversalViewAndSetToReadOnlyHelper.invoke(rootView, Arrays.asList(R.id.btnLeft, R.id.gridView1),
                new Runnable1<View>() {
                    @Override
                    public void run(View child) {
                        // Delete and edit controls become INVISIBLE, keeping their space, while
                        // input areas and any other Button become GONE.
                        if (child.getId() == R.id.imgDelete || child.getId() == R.id.btnEditor || child.getId() == R.id.btnDelete) {
                            child.setVisibility(View.INVISIBLE);
                        }
                        if (child.getId() == R.id.layoutInput) {
                            child.setVisibility(View.GONE);
                        } else if (child instanceof Button) {
                            child.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Any RESULT_OK from a screen started here, such as the editor, is passed back and this screen
     * closes, so the caller reloads and does not show stale data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void onEditClick() {

        FeeEditActivity.startActivityForResult(this,
                getCustomerId(),
                getCustomerName(),
                getCustomerNumber(),
                getContactorPhoneOrTel(),
                getAddress(),
                getDistance(),
                getMS174_FeeAgreementTid()
        );
    }

    private void onMenuMoreClick() {
        final TitleMenuPopup titleMenuPopup = new TitleMenuPopup(mContext);
        // Menu positions follow this add order: 0 is edit and 1 is delete, matching onItemClick
        // below.
        titleMenuPopup.addAction(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit));
        titleMenuPopup.addAction(new MenuActionItem(this, R.string.label_delete, R.drawable.ic_vehicle_order_delete));
        titleMenuPopup.setItemOnClickListener(new TitleMenuPopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(MenuActionItem item, int position) {
                if (position == 0) {
                    onEditClick();
                } else if (position == 1) {
                    onDeleteClick();
                }
            }
        });
        titleMenuPopup.show(getButton(R.id.BtnRRight1));
    }

    private void onDeleteClick() {
        new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.label_delete))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1007))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // After the agreement is deleted, RESULT_OK is returned so the opener can
                        // refresh, and this screen closes.
                        MS174_FeeAgreementEntity.DAO.delete(mContext, getMS174_FeeAgreementEntity());
                        ToastEx.showLong(TextUtils.getString(R.string.p1116));
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .create().show();
    }

    @Nullable
    @Override
    protected NLevelRecyclerTreeView.NLevelTreeNode restoreView_FeeItem_getFeeItemEntity(String feeItemTid, String feeItemKey) {
        return MS175_FeeItemEntity.DAO.getFeeItemNodeForRestoreOnly(mMS175_TidAndEntityMap, feeItemTid, feeItemKey);
    }
}
