/*
 * Shows a pull-to-refresh, paged list of order bills fetched through VehicleOrderV5ListModel, with
 * status tabs, a search dialog, local text filtering and a batch mode that confirms or voids
 * several bills in one call. onModelReady starts a refresh, whose onRefresh callback runs
 * refreshNow; status tabs and the search dialog first store new search options in the model and
 * then take the same refreshNow path, while load-more goes through requestNextPageAsync. Both
 * request paths hand the model's bill list to InnerAdapter, which filters it by the search box
 * text and keeps the selected bill TIDs. refreshActionBar picks the bottom buttons from search
 * mode, tab status and role permissions, and onBatchModeClick swaps them for batch controls until
 * onBatchModeCancelClick restores them.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.consumer.SlidingConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.ArrayListObservable;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;

/**
 * The generic argument types getDataModel and requireDataModel as VehicleOrderV5ListModel;
 * callbacks that can fire at any time check getDataModel for null, while requireDataModel is used
 * where a model is expected to exist.
 */
public class VehicleOrderV5ListActivity extends VSfaBaseActivity3<VehicleOrderV5ListModel>
{
    //region 顶部标签
    private void clearSearchButtonCheckedState(){
        // Restores the neutral colour of the label that onSearchClick highlights, so choosing a
        // status tab shows the dialog search as no longer active.
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.secondary_text));
    }
    //endregion

    @Override
    public int getLayoutResId() {
        return R.layout.activity_vehicle_order_v5_list;
    }

    /**
     * Listeners registered here that reach the model check getDataModel for null before using it.
     */
    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(view -> onBackPressed());
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(mContext, TextUtils.getString(R.string.label_manager_Order)));

        getTextView(R.id.btnRight).setOnClickListener(view -> onAddClick());
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) -> {
            // onSearchClick calls clearCheck, which fires this listener with -1; returning here
            // keeps that from replacing the dialog's options with a tab status.
            if (checkedId == -1 || getDataModel() == null) return;
            RadioButton rb = group.findViewById(checkedId);
            // Only a button that is now checked supplies the status to apply.
            if (rb == null || !rb.isChecked()) return;
            // Each tab keeps its status key in its view tag; valueOfNoNull turns a missing tag
            // into a non-null string.
            final String status = TextUtils.valueOfNoNull(rb.getTag());
            requireDataModel().getDefaultSearchOptions().setStatus(status);
            // The default options object itself becomes the current options, so refreshNow and
            // refreshActionBar's status check both see this tab's status.
            requestWithNewOptionsAsync(requireDataModel().getDefaultSearchOptions());
            clearSearchButtonCheckedState();
            // Leaving batch mode also clears the selection and rebuilds the action bar for the new
            // tab, because batch buttons are offered only on the "07" tab.
            onBatchModeCancelClick();
        });
        getView(R.id.btnSearch).setOnClickListener(view -> onSearchClick());

        getEditText(R.id.edtSearch).setHint(TextUtils.getString(R.string.a1018));
        // Typing narrows the bills already held by the adapter and sends no request; mAdapter is
        // still null here until initDefaultView_ListView below creates it.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if(mAdapter != null) {
                    mAdapter.filter(TextUtils.valueOfNoNull(s));
                }
            }
        });

        // The map and filter icons are hidden on this screen.
        getImageView(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageView(R.id.imgBtnFiltrate).setVisibility(View.GONE);

        initDefaultView_ListView();
    }

    /**
     * Kept as a field so onActivityResultNow, onModelReady and the batch success callbacks can
     * start a refresh, and refreshNow can report the result to it.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;
    private void initDefaultView_ListView() {
        mAdapter = new InnerAdapter(mContext);
        // Fires whenever the selected TID list reports a change, so the count text follows every
        // toggle, clear and select-all.
        mAdapter.registerSelectStateObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                onBatchModeClick_refreshSelectInfo();
            }

            @Override
            public void onInvalidated() {
                // Invalidation is handled like a change, so the count is redrawn in both cases.
                onChanged();
            }
        });
        ((RecyclerListView) getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        ((RecyclerListView) getView(android.R.id.list)).setAdapter(mAdapter);
        ((RecyclerListView) getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VehicleOrderV5ListModel.Bill item = mAdapter.getItem(position);
                // A tap on a row without a bill does nothing.
                if (item == null) return;
                // In batch mode a tap toggles the bill's TID instead of opening it, and refresh
                // redraws the corner mark.
                if(mAdapter.isAtSelectMode()){
                    mAdapter.switchSelectedState(item);
                    mAdapter.refresh();
                }else {
                    onBillClick(item);
                }
            }
        });

        // Adds pull-to-refresh and load-more gestures to the list; the data loader below routes
        // both into the model.
        final SmartSwipeRefresh ssr = mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list), false);
        ssr.setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {
            @Override
            public void onLoadMore(SmartSwipeRefresh ssr) {
                if (getDataModel() == null) return;
                getDataModel().requestNextPageAsync(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        ssr.finished(false);
                        ToastEx.showLong(ex.getMessage());
                    }
                }, new AsyncGetInterface4.OnRequestSuccessListener<VehicleOrderV5ListModel.ApiResponseOfGetList>() {
                    @Override
                    public void onRequestSuccess(@NonNull VehicleOrderV5ListModel.ApiResponseOfGetList response) {
                        ssr.finished(true);
                        // A page counts as the last one only when it returns no items: after 40 of
                        // 45 bills, a page of 5 keeps load-more on and the next empty page turns
                        // it off.
                        boolean noMoreData = response.Data == null || response.Data.getItems().isEmpty();
                        ssr.setNoMoreData(noMoreData);
                        // The adapter is reset from the model's bill list rather than from
                        // response.Data, so it shows whatever the model holds after the page
                        // request.
                        mAdapter.setOriginalItems(getDataModel().getPurchaseNoteList());
                        mAdapter.refresh();
                    }
                });
            }

            @Override
            public void onRefresh(SmartSwipeRefresh ssr) {
                refreshNow();
            }
        });
        ssr.getSwipeConsumer().as(SlidingConsumer.class).setDrawerExpandable(true);
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        // Both the add screen (request 1) and the bill screens (request 0) return here;
        // requestCode is not checked, so any RESULT_OK reloads the list with the current options.
        if (resultCode == RESULT_OK) {
            if (mSmartSwipeRefresh != null) {
                mSmartSwipeRefresh.startRefresh();
            }
        }
    }

    //region 新增按钮
    private void onAddClick(){
        Intent intent = new Intent(mContext, VehicleOrderV5AddActivity.class);
        // Request code 1 marks the add flow, though onActivityResultNow treats it like 0.
        startActivityForResult(intent, 1);
    }
    //endregion

    //region 批量审核
    private void onBatchConfirmClick() {
        // With nothing selected no dialog is shown.
        if(mAdapter.getSelectedBillIdList().isEmpty()) return;
        // The confirmation message includes the number of selected bills.
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.j1013))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.info_ensure_audit_all, mAdapter.getSelectedBillIdList().size()))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        LogEx.i("批量审核", JsonUtils.toJson(mAdapter.getSelectedBillIdList()));
                        // Sends all selected TIDs in one call with action code "01", the same call
                        // onBatchDeleteClick makes with "06"; the selection is cleared only if the
                        // call succeeds.
                        VehicleOrderV5DetailModel.auditOnline(mContext, mAdapter.getSelectedBillIdList(), "01", new AsyncGetInterface4.OnRequestErrorListener() {
                            @Override
                            public void onRequestError(@NonNull Exception ex) {
                                MessageUtils.showErrorMessageBox(mContext, "", ex.getMessage(), false);
                            }
                        }, new AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity>() {
                            @Override
                            public void onRequestSuccess(@NonNull AsyncEmptyEntity emptyEntity) {
                                // Clearing the list notifies the selection observer, so the count
                                // text drops to zero before the reload.
                                mAdapter.getSelectedBillIdList().clear();
                                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1277));
                                LogEx.i("批量审核", "成功", emptyEntity.OriginalResponseString);
                                // Reloads with the current options so the list shows the bills as
                                // the server now returns them.
                                mSmartSwipeRefresh.startRefresh();
                            }
                        });
                    }
                })
                .create());
    }
    //endregion

    //region 批量删除
    private void onBatchDeleteClick(){
        if(mAdapter.getSelectedBillIdList().isEmpty()) return;
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.j1012))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.info_ensure_delete))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        LogEx.i("批量作废", JsonUtils.toJson(mAdapter.getSelectedBillIdList()));
                        // Same endpoint as batch confirm; only the action code differs.
                        VehicleOrderV5DetailModel.auditOnline(mContext, mAdapter.getSelectedBillIdList(), "06", new AsyncGetInterface4.OnRequestErrorListener() {
                            @Override
                            public void onRequestError(@NonNull Exception ex) {
                                MessageUtils.showErrorMessageBox(mContext, "", ex.getMessage(), false);
                            }
                        }, new AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity>() {
                            @Override
                            public void onRequestSuccess(@NonNull AsyncEmptyEntity emptyEntity) {
                                mAdapter.getSelectedBillIdList().clear();
                                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1276));
                                LogEx.i("批量作废", "成功", emptyEntity.OriginalResponseString);
                                mSmartSwipeRefresh.startRefresh();
                            }
                        });
                    }
                })
                .create());
    }
    //endregion

    //region 批量选择
    //取消按钮
    private void onBatchModeCancelClick() {
        // Select mode is switched off before refresh so convertView hides every corner mark;
        // refreshActionBar then clears the selection again and restores the buttons for the
        // current tab.
        mAdapter.setAtSelectMode(false);
        mAdapter.getSelectedBillIdList().clear();
        mAdapter.refresh();
        refreshActionBar();
    }

    private void onBatchModeClick() {
        // Select mode is set first because convertView and the long-press handler read it; the
        // add, batch and center elements are hidden and the checkbox, count, cancel, delete and
        // confirm controls are shown with their handlers.
        mAdapter.setAtSelectMode(true);
        //核心元素开始
        getView(R.id.btnRight).setVisibility(View.GONE);
        getView(R.id.btnBatch).setVisibility(View.GONE);
        getView(R.id.center).setVisibility(View.GONE);
        //核心元素结束
        getView(R.id.cbSelect).setVisibility(View.VISIBLE);
        // A new listener replaces the previous one each time batch mode opens; the checkbox state
        // itself is not reset here.
        getCheckBox(R.id.cbSelect).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The selection is rebuilt from scratch: unchecking leaves it empty, checking
                // toggles each bill from getOriginaItems, and since the list was just cleared each
                // toggle adds a TID, so three bills give a count of three; a null list is skipped.
                mAdapter.getSelectedBillIdList().clear();
                if (isChecked) {
                    if (mAdapter.getOriginaItems() != null) {
                        for (VehicleOrderV5ListModel.Bill bill : mAdapter.getOriginaItems()) {
                            mAdapter.switchSelectedState(bill);
                        }
                    }
                }
                mAdapter.refresh();
            }
        });
        getView(R.id.txvSelectedCount).setVisibility(View.VISIBLE);
        getView(R.id.btnCancel).setVisibility(View.VISIBLE);
        getView(R.id.btnCancel).setOnClickListener(view -> onBatchModeCancelClick());
        getView(R.id.btnDelete).setVisibility(View.VISIBLE);
        getView(R.id.btnDelete).setOnClickListener(view -> onBatchDeleteClick());
        getView(R.id.btnConfirm).setVisibility(View.VISIBLE);
        getView(R.id.btnConfirm).setOnClickListener(view -> onBatchConfirmClick());
    }
    //更新已选提示
    private void onBatchModeClick_refreshSelectInfo() {
        // The count is formatted into the resource string and the result is parsed as HTML before
        // display.
        getTextView(R.id.txvSelectedCount).setText(Html.fromHtml(getString(R.string.info_selected_count_tip, mAdapter.getSelectedBillIdList().size())));
    }
    //endregion

    protected void onBillClick(VehicleOrderV5ListModel.Bill item) {
        // "07" bills open the add screen and all others the detail screen, each given the TID and
        // the bill as JSON; both use request code 0, so a RESULT_OK from either reloads the list.
        if ("07".equals(item.OrderStatusKey)) {
            Intent intent = new Intent(mContext, VehicleOrderV5AddActivity.class);
            intent.putExtra("TID", item.TID);
            intent.putExtra("ItemJson", JsonUtils.toJson(item));
            startActivityForResult(intent, 0);
        }else {
            Intent intent = new Intent(mContext, VehicleOrderV5DetailActivity.class);
            intent.putExtra("TID", item.TID);
            intent.putExtra("ItemJson", JsonUtils.toJson(item));
            startActivityForResult(intent, 0);
        }
    }

    private InnerAdapter mAdapter;

    @Override
    public void onModelReady() {
        // The first load waits until the model exists; startRefresh leads through onRefresh to
        // refreshNow.
        mSmartSwipeRefresh.startRefresh();
        // The action bar depends on the model's search mode and options, so it is built only once
        // the model is ready.
        refreshActionBar();
    }
    //region 搜索
    private void onSearchClick() {
        if (getDataModel() == null) return;
        // The dialog starts from the current options, and the flag comes from the activity's
        // launch arguments.
        new VehicleOrderV5ListSearchDialog(
                mActivity,
                getDataModel().getCurrentSearchOptions(),//将当前设置的请求参数用作默认值
                BundleHelper.getArgs(this).getBoolean("是否包含车辆仓库key"))
                .setOnEnsureSearchListener(new VehicleOrderV5ListSearchDialog.OnEnsureSearchListener() {
                    @Override
                    public void onEnsureSearch(VehicleOrderV5ListSearchOptions searchOptions) {
                        // Clearing the tabs fires the radio listener with -1, which it ignores, so
                        // the dialog's options stay in effect.
                        getRadioGroup(R.id.radioGroup).clearCheck();
                        // The highlighted label marks that a dialog search, not a tab, defines the
                        // list.
                        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_secondary));
                        requestWithNewOptionsAsync(searchOptions);
                        // Ends batch mode and rebuilds the action bar; if the model now reports
                        // search mode, the whole bar is hidden.
                        onBatchModeCancelClick();
                    }
                }).show();
    }
    //endregion

    //region 刷新当前界面下的actionBar
    private void refreshActionBar() {
        // Every rebuild of the action bar drops the current selection, which also resets the count
        // text through the observer.
        mAdapter.getSelectedBillIdList().clear();
        if (requireDataModel().isSearchMode()) {
            getViewGroup(R.id.layoutAction).setVisibility(View.GONE);
            return;
        }
        //初始化为隐藏状态
        for (int i = 0, count = getViewGroup(R.id.layoutAction).getChildCount(); i < count; i++) {
            // All children of layoutAction start hidden, so each case below shows only what it
            // needs.
            getViewGroup(R.id.layoutAction).getChildAt(i).setVisibility(View.GONE);
        }

        // Both permissions are checked against menu key "SDD01v5"; the batch button can appear
        // only when the default tab status is "07", and only the add button otherwise.
        boolean isNeedAddButton = MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("SDD01v5", EOperationPermissions.Add);
        if ("07".equals(requireDataModel().getDefaultSearchOptions().getStatus())) {
            boolean isNeedAuditButton = MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("SDD01v5", EOperationPermissions.Approval);
            if (isNeedAddButton && isNeedAuditButton) {
                //Case 1:两者都有
                getViewGroup(R.id.layoutAction).setVisibility(View.VISIBLE);
                //核心元素开始
                getView(R.id.center).setVisibility(View.VISIBLE);
                getView(R.id.btnBatch).setVisibility(View.VISIBLE);
                getView(R.id.btnBatch).setOnClickListener(view -> onBatchModeClick());

                getView(R.id.btnRight).setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) getView(R.id.btnRight).getLayoutParams();
                // A rule value of 0 removes ALIGN_PARENT_RIGHT, so the add button sits to the left
                // of the center element instead of at the right edge.
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lps.addRule(RelativeLayout.LEFT_OF, R.id.center);
                getView(R.id.btnRight).setLayoutParams(lps);
                //核心元素结束
            } else if (isNeedAddButton) {
                //Case 2:只有新增权限
                getViewGroup(R.id.layoutAction).setVisibility(View.VISIBLE);
                //核心元素开始
                getView(R.id.btnRight).setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) getView(R.id.btnRight).getLayoutParams();
                // Puts back the right alignment that Case 1 removes when it lays out the same
                // view.
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                getView(R.id.btnRight).setLayoutParams(lps);
                //核心元素结束
            } else if (isNeedAuditButton) {
                //Case 3:只有审核权限
                getViewGroup(R.id.layoutAction).setVisibility(View.VISIBLE);
                //核心元素开始
                getView(R.id.btnBatch).setVisibility(View.VISIBLE);
                getView(R.id.btnBatch).setOnClickListener(view -> onBatchModeClick());
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) getView(R.id.btnBatch).getLayoutParams();
                // Aligning to both parent edges stretches the batch button across the bar's width.
                lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                getView(R.id.btnBatch).setLayoutParams(lps);
                //核心元素结束
            } else {
                //Case 4:两者都没有
                getViewGroup(R.id.layoutAction).setVisibility(View.GONE);
            }
        } else {
            if (isNeedAddButton) {
                //Case 2:只有新增权限
                getViewGroup(R.id.layoutAction).setVisibility(View.VISIBLE);
                //核心元素开始
                getView(R.id.btnRight).setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) getView(R.id.btnRight).getLayoutParams();
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                getView(R.id.btnRight).setLayoutParams(lps);
                //核心元素结束
            } else {
                //Case 4:两者都没有
                getViewGroup(R.id.layoutAction).setVisibility(View.GONE);
            }
        }
    }
    //endregion

    private void refreshNow() {
        if (getDataModel() == null) return;
        // Uses the model's current search options, which requestWithNewOptionsAsync stores just
        // before calling this.
        getDataModel().requestWithNewOptionsAsync(mContext, getDataModel().getCurrentSearchOptions(), new AsyncGetInterface4.OnRequestErrorListener() {
            @Override
            public void onRequestError(@NonNull Exception ex) {
                mSmartSwipeRefresh.finished(false);
                ToastEx.showLong(ex.getMessage());
            }
        }, new AsyncGetInterface4.OnRequestSuccessListener<VehicleOrderV5ListModel.ApiResponseOfGetList>() {
            @Override
            public void onRequestSuccess(@NonNull VehicleOrderV5ListModel.ApiResponseOfGetList response) {
                mSmartSwipeRefresh.finished(true);
                // Here the end is found by comparing total with items returned: a total of 12 with
                // 12 items stops load-more, a total of 45 with 20 items leaves it on, and a null
                // Data counts as more to load.
                boolean noMoreData = response.Data != null && response.Data.getTotal() == response.Data.getItems().size();
                mSmartSwipeRefresh.setNoMoreData(noMoreData);
                mAdapter.setOriginalItems(getDataModel().getPurchaseNoteList());
                mAdapter.refresh();
                // The toast reports how many items this response returned, or 0 when Data is null.
                ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1214),
                        response.Data == null ? 0 : response.Data.getItems().size()));
            }
        });
    }
    //region 请求网络数据
    private void requestWithNewOptionsAsync(VehicleOrderV5ListSearchOptions searchOptions) {
        if (getDataModel() == null) return;
        // The options must be stored first because refreshNow reads them back from the model.
        getDataModel().setCurrentSearchOptions(searchOptions);

        refreshNow();
    }
    //endregion

    //region 内部类
    public class InnerAdapter extends BaseAdapterEx3<VehicleOrderV5ListModel.Bill> {
        /**
         * One shared styler sets the status label look for every row.
         */
        final CustomerListItemStatus mStatus = new CustomerListItemStatus();

        public InnerAdapter(Context context) {
            super(context, R.layout.activity_vehicle_order_v5_list_item, null);
        }

        /**
         * Holds TIDs rather than bills, so convertView and switchSelectedState compare by TID and
         * a bill keeps its mark while its TID stays the same.
         */
        private final ArrayListObservable<String> mSelectedBillIdList = new ArrayListObservable<>();

        public List<String> getSelectedBillIdList() {
            return mSelectedBillIdList;
        }

        public boolean isAtSelectMode() {
            return isAtSelectMode;
        }

        public void setAtSelectMode(boolean atSelectMode) {
            isAtSelectMode = atSelectMode;
        }

        /**
         * Read by convertView and the long-press handler; the activity changes it through
         * setAtSelectMode.
         */
        private boolean isAtSelectMode = false;

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull VehicleOrderV5ListModel.Bill item) {
            // Rows are reused, so a long-press handler left from an earlier "07" bill is removed
            // before the status switch sets one again.
            holder.convertView.setOnLongClickListener(null);

            holder.getTextView(R.id.txvBillNumber).setText(TextUtils.valueOfNoNull(item.OrderNumber));
            holder.getTextView(R.id.txvCustomerName).setText(TextUtils.valueOfNoNull(item.CustomerName));
            holder.getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(item.PersonName) );
            holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(item.TotalSum));
            holder.getTextView(R.id.txvMakerDateTime).setText(TextUtils.valueOfNoNull(item.MakerDateTime));

            TextView statusView = holder.getTextView(R.id.txvStatus);
            statusView.setVisibility(View.VISIBLE);
            switch (item.OrderStatusKey){
                case "07":
                    mStatus.initView_Status(statusView, "visiting");
                    statusView.setText(TextUtils.getString(R.string.label_to_audit));
                    // Long-press on a "07" row enters batch mode with that bill selected, but only
                    // outside select mode, with Approval on "SDD01v5", outside search mode and on
                    // the "07" tab, the same conditions under which refreshActionBar shows the
                    // batch button; returning false leaves the press unhandled.
                    holder.convertView.setOnLongClickListener(view -> {
                        if(isAtSelectMode){
                            return false;
                        }
                        if(!MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("SDD01v5", EOperationPermissions.Approval)){
                            return false;
                        }
                        if(requireDataModel().isSearchMode()){
                            return false;
                        }
                        if(!"07".equals(requireDataModel().getDefaultSearchOptions().getStatus())){
                            return false;
                        }

                        // The bill is selected and redrawn before onBatchModeClick swaps the
                        // action bar to batch controls.
                        setAtSelectMode(true);
                        switchSelectedState(item);
                        refresh();
                        onBatchModeClick();
                        return true;
                    });
                    break;

                case "01":
                    mStatus.initView_Status(statusView, "needDelivered");
                    statusView.setText(TextUtils.getString(R.string.s1272));
                    break;

                default:
                    // Any other status shows the bill's own OrderStatusName.
                    mStatus.initView_Status(statusView, "hadVisit");
                    statusView.setText(item.OrderStatusName);
                    break;
            }

            // The corner mark shows only in select mode and only for TIDs in the selection;
            // outside select mode it stays hidden even if the list still holds TIDs.
            if (isAtSelectMode) {
                if (mSelectedBillIdList.contains(item.TID)) {
                    holder.getView(R.id.ivCorner).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.ivCorner).setVisibility(View.GONE);
                }
            } else {
                holder.getView(R.id.ivCorner).setVisibility(View.GONE);
            }
        }

        private boolean isMatched(CharSequence constraint, String target) {
            target = TextUtils.valueOfNoNull(target);
            String source = constraint.toString();
            // Matches when the target contains the text ignoring case, or when
            // HanziToPinyinUtils.matchKeyWord2PinYin accepts it; a null target is compared as the
            // non-null string from valueOfNoNull.
            return TextUtils.containsIgnoreCase(target, source) || HanziToPinyinUtils.matchKeyWord2PinYin(target, source, target.length());
        }

        @Override
        protected List<VehicleOrderV5ListModel.Bill> performFiltering(@NonNull List<VehicleOrderV5ListModel.Bill> originalItems, CharSequence constraint, Object... other) {
            // Blank or whitespace-only text returns the original list itself, without a copy.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(constraint)) return originalItems;
            List<VehicleOrderV5ListModel.Bill> filteredItems = new ArrayList<>();
            for (VehicleOrderV5ListModel.Bill item : originalItems) {
                // A bill is kept if any of four fields matches, including WarehouseName, which the
                // row does not display; typing "ab" keeps a bill whose CustomerName is "AB Motors"
                // even if its other fields do not match.
                if (isMatched(constraint, item.OrderNumber) ||
                        isMatched(constraint, item.CustomerName) ||
                        isMatched(constraint, item.WarehouseName) ||
                        isMatched(constraint, item.PersonName)
                ) {
                    filteredItems.add(item);
                }
            }
            return filteredItems;
        }

        private void registerSelectStateObserver(DataSetObserver observer) {
            this.mSelectedBillIdList.registerDataSetObserver(observer);
        }

        /**
         * Removes the TID if present and adds it otherwise, so two calls restore the starting
         * state; each change goes through the observable list and so updates the count text.
         */
        public void switchSelectedState(VehicleOrderV5ListModel.Bill item) {
            if (getSelectedBillIdList().contains(item.TID)) {
                getSelectedBillIdList().remove(item.TID);
            } else {
                getSelectedBillIdList().add(item.TID);
            }
        }
    }
    //endregion
}
