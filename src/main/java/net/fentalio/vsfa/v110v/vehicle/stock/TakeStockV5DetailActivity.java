/*
 * Shows one stock check: a header, a three-level tree of product, status and lot rows, and a total
 * per unit. The data comes from TakeStockV5DetailModel, which loads it by the TID intent extra;
 * the header fields and the check-result flag come from the other intent extras. Action buttons
 * appear only for a check whose CheckStatu is 0, and each one is gated by the role's menu
 * permissions. Cancel and complete each ask for confirmation, call TakeStockApiManager with the
 * check's TID, and then return RESULT_OK and close. Continue reopens TakeStockV5Activity with the
 * current selection and closes this screen when that one returns RESULT_OK.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

public class TakeStockV5DetailActivity extends VSfaBaseActivity3<TakeStockV5DetailModel> {
    /**
     * Keys shared with the screen that starts this one. Only the TID is read by the model while
     * loading; the name, time, person and check-result values are read here in onModelReady.
     */
    public static final String EXTRA_KEY_STR_WAREHOUSE_NAME = "WarehouseName";
    public static final String EXTRA_KEY_STR_WAREHOUSE_ID = "WarehouseID";
    public static final String EXTRA_KEY_STR_TABLE_TIME = "Time";
    public static final String EXTRA_KEY_STR_PERSON_NAME = "PersonName";
    public static final String EXTRA_KEY_BOL_CHECK_RESULT = "CheckResult";
    public static final String EXTRA_KEY_STR_TABLE_TID = "TID";

    @Override
    public int getLayoutResId() {
        return R.layout.activity_take_stock_v5_detail;
    }

    @Override
    public void initDefaultView() {
        // The right title button starts hidden; onModelReady shows it only when continuing is
        // allowed.
        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());

        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2172));
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    /**
     * The negative button only dismisses the dialog. The positive button cancels the check by its
     * TID, and the success callback sets RESULT_OK so the caller can tell that the check changed.
     * The TID is read when the button is tapped, which only happens after onModelReady has seen
     * non-null detail info.
     */
    private void onCancelClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(TakeStockV5DetailActivity.this)
                .setTitle(TextUtils.getString(R.string.d1014))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) ->
                        TakeStockApiManager.cancel(TakeStockV5DetailActivity.this, requireDataModel().getDetailInfo().TID, () -> {
                            setResult(RESULT_OK);
                            finish();
                        })).create());
    }

    /**
     * Works the same way as onCancelClick, but calls TakeStockApiManager.complete for the loaded
     * check's TID.
     */
    private void onCompletedClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(TakeStockV5DetailActivity.this)
                .setTitle(TextUtils.getString(R.string.j1010))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) ->
                        TakeStockApiManager.complete(TakeStockV5DetailActivity.this, requireDataModel().getDetailInfo().TID, () -> {
                            setResult(RESULT_OK);
                            finish();
                        })).create());
    }
    private void onContinueClick() {
        // getIntent returns this activity's own Intent object, so only its target class is
        // swapped. Every extra this screen received, including the name, time and TID, is carried
        // over to TakeStockV5Activity.
        Intent newIntent = getIntent();
        newIntent.setClass(mContext, TakeStockV5Activity.class);
        newIntent.putExtra(EXTRA_KEY_STR_WAREHOUSE_ID, requireDataModel().getDetailInfo().WarehouseID);
        // These are the distinct SKU+StockStatus strings, built the same way as the level-0 tree
        // node IDs.
        newIntent.putExtra("INTENT_KEY_SELCTED_PRODUCTS", requireDataModel().getDetailInfo().getSelectedProductSkuAndStatusList());
        // Puts the SKU to stock-status-model map into the intent through the dialog's helper, so
        // the next screen starts from the lots and counts already recorded.
        TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(newIntent, requireDataModel().getDetailInfo().getSelectedSkuAndStockStatusModelListMap());
        startActivityForResult(newIntent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Only RESULT_OK closes this screen and passes OK upward; any other result leaves
                // the detail open.
                if(resultCode == RESULT_OK){
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
    @Override
    public void onModelReady() {
        // If loading failed, detail info stays null and the screen keeps its default layout, with
        // no data, no tree and no action buttons.
        final TakeStockV5DetailModel.StockCheck detailInfo = requireDataModel().getDetailInfo();
        if (detailInfo == null) {
            return;
        }
        getTextView(R.id.txvBillNumber).setText(TextUtils.valueOfNoNull(detailInfo.StockCheckNumber));
        // The error state comes from the intent extra, not from the loaded data. A missing extra
        // counts as false, which selects the normal text, color and check icon.
        final boolean hasError = getIntent().getBooleanExtra(EXTRA_KEY_BOL_CHECK_RESULT, false);
        getTextView(R.id.txvType).setText(TextUtils.getString(hasError ? R.string.z6110 : R.string.z6072));
        getTextView(R.id.txvType).setTextColor(ResourceUtils.getColor(hasError ? R.color.warning_button_text_color_secondary : R.color.primary_text));
        // The second argument places the icon above the text.
        getTextView(R.id.txvType).setCompoundDrawablesWithIntrinsicBounds(0, hasError ? R.drawable.ic_warning : R.drawable.ic_checked, 0,0);
        getTextView(R.id.txvWarehouseName).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_WAREHOUSE_NAME)));
        getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_TABLE_TIME)));
        getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_PERSON_NAME)));
        getView(R.id.bottomLine).setVisibility(View.GONE);
        NLevelRecyclerTreeView nLevelRecyclerTreeView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        // The listener ignores the clicked node and always returns true.
        nLevelRecyclerTreeView.setOnTreeNodeClickListener((adapterView, node) -> true);
        // The tree from getDetailTreeNodeList has level 0 for SKU+status, level 1 for lot and
        // level 2 for count rows. convertView and getItemViewLayoutResourceId must handle the same
        // levels with matching layouts.
        nLevelRecyclerTreeView.setAdapter(new NLevelRecyclerTreeView.NLevelTreeNodeAdapter(mActivity, detailInfo.getDetailTreeNodeList()) {
            @Override
            public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode node, int position) {
                switch (node.getLevel()){
                    case 2:
                        convertView_2_Units(holder,node);
                        break;
                    case 1:
                        convertView_1_Lot(holder,node);
                        break;
                    case 0:
                        convertView_0_SkuStatus(holder,node);
                        break;
                    default:
                        // A node deeper than level 2 stops rendering with an exception.
                        throw new RuntimeException();
                }
            }

            public void convertView_0_SkuStatus(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
                // The stock status string stored by the model under TAG_KEY_STOCK_STATUS is
                // rendered by StockStatusEnum.
                StockStatusEnum.initTextView(holder.getTextView(R.id.tvStockStatus), (String)node.getTag(TakeStockV5DetailModel.TAG_KEY_STOCK_STATUS));
                holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(node.getName()));
            }

            private void convertView_1_Lot(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode node) {
                // When lot mode is off, the lot row's parent is hidden and its height set to 0, so
                // the row takes no space; its level-2 count rows are still drawn.
                if(CM01_LesseeCM.isEnableLotMode()) {
                    holder.getTextView(R.id.tvLot).setText(TextUtils.valueOfNoNull(node.getName()));
                }else{
                    final View parent = (View) holder.getTextView(R.id.tvLot).getParent();
                    parent.setVisibility(View.GONE);
                    ViewUtils.setHeight(parent, 0);
                }
            }

            private void convertView_2_Units(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode node) {
                // The level-2 tags hold strings built by the model; valueOfNoNull covers any tag
                // that was never set.
                holder.getTextView(R.id.txvLabel1).setText(TextUtils.valueOfNoNull(node.getTag(TakeStockV5DetailModel.TAG_KEY_库存数量)));
                holder.getTextView(R.id.txvLabel2).setText(TextUtils.valueOfNoNull(node.getTag(TakeStockV5DetailModel.TAG_KEY_实盘数量)));
                holder.getTextView(R.id.txvLabel3).setText(TextUtils.valueOfNoNull(node.getTag(TakeStockV5DetailModel.TAG_KEY_差异数量)));
                holder.getTextView(R.id.txvInfo1).setText(TextUtils.valueOfNoNull(node.getTag(TakeStockV5DetailModel.TAG_KEY_库存最小单位)));
                holder.getTextView(R.id.txvInfo2).setText(TextUtils.valueOfNoNull(node.getTag(TakeStockV5DetailModel.TAG_KEY_实盘最小单位)));
                holder.getTextView(R.id.txvInfo3).setText(TextUtils.valueOfNoNull(node.getTag(TakeStockV5DetailModel.TAG_KEY_差异最小单位)));
            }

            @Override
            protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
                switch (node.getLevel()){
                    case 2:
                        return R.layout.activity_take_stock_v5_detail_item_2_units;
                    case 1:
                        return R.layout.activity_take_stock_v5_detail_item_1_lot;
                    case 0:
                        return R.layout.activity_take_stock_v5_detail_item_0_skustatus;
                    default:
                        throw new RuntimeException();
                }
            }
        });
        // The text is empty when the check has no items, and "0" when there are items but no
        // positive product counts.
        getTextView(R.id.txvTotalAmount).setText(detailInfo.getTotalProductUnitCountDisplayText());

        // The continue button needs both an open check (CheckStatu 0) and the Add permission.
        // Cancel also needs Delete, and confirm also needs Approval, both checked only inside this
        // branch.
        if(detailInfo.CheckStatu == 0
                && MenuPermissionConfig.isCurrentRoleHaveMenuPermissions(MenuItem.getMenuUrlFromArgs(this), EOperationPermissions.Add)) {
            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.z2195));
            getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    onContinueClick();
                }
            });
            if(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions(MenuItem.getMenuUrlFromArgs(this), EOperationPermissions.Delete)) {
                getView(R.id.btnCancel).setVisibility(View.VISIBLE);
                getView(R.id.btnCancel).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View v) {
                        onCancelClick();
                    }
                });
            }
            if(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions(MenuItem.getMenuUrlFromArgs(this), EOperationPermissions.Approval)) {
                getView(R.id.btnConfirm).setVisibility(View.VISIBLE);
                getView(R.id.btnConfirm).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View v) {
                        onCompletedClick();
                    }
                });
            }
        }

        // The bottom action area and its divider are revealed only when cancel or confirm was made
        // visible; the continue button alone does not reveal them.
        if (getView(R.id.btnCancel).getVisibility() == View.VISIBLE || getView(R.id.btnConfirm).getVisibility() == View.VISIBLE) {
            getView(R.id.line1).setVisibility(View.VISIBLE);
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
        }
    }
}
