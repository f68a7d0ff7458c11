/*
 * Lists promotion-schedule approval requests, narrowed by a status radio group or a search dialog,
 * with pull-to-refresh and load-more paging. Both kinds of filter store options in the data model
 * and call startRefresh, whose onRefresh reloads from the server with the model's current options,
 * while load-more fetches the next page. After either load the adapter is reset to the model's
 * item list. The search box narrows only the loaded rows locally, by text or pinyin. Tapping a row
 * opens ScheduleApprovalDetailActivity, and a RESULT_OK from it triggers another refresh.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.consumer.SlidingConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;

public class ScheduleApprovalListActivity extends VSfaBaseActivity3<ScheduleApprovalListModel> {
    /**
     * Used by the text filter, row clicks and both loaders. It stays null until
     * initDefaultView_ListView runs, which the text watcher checks for.
     */
    protected BaseAdapterEx3<ScheduleApprovalListModel.ResponseListItem> mAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.schedule_approval_list;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this, R.string.title_work_schedule_approval));
        getTextView(R.id.btnRight).setVisibility(View.GONE);

        // Tags must be set before any radio check fires, because the listener uses the tag as the
        // status filter.
        initDefaultView_Status();

        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The clearCheck in onSearchClick reports NO_ID, which is ignored so that clearing
                // the group does not reload.
                if (checkedId == View.NO_ID) return;
                RadioButton radioButton = group.findViewById(checkedId);
                if (radioButton != null && radioButton.isChecked()) {
                    if (getDataModel() == null) return;

                    // The button's tag ("0,3", "1" or "2") becomes the status in the default
                    // options, and those default options then become the current ones.
                    String currentTag = TextUtils.valueOfNoNull(radioButton.getTag());
                    getDataModel().getDefaultSearchOptions().setStatus(currentTag);
                    requestWithNewOptionsAsync(getDataModel().getDefaultSearchOptions());
                    // Returns the search label to its normal colour, undoing the highlight set by
                    // onSearchClick.
                    clearSearchButtonCheckedState();
                }
            }
        });
        getView(R.id.btnSearch).setOnClickListener(v -> onSearchClick());
        getEditText(R.id.edtSearch).setHint(TextUtils.getString(R.string.a1001));
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // Filters only the rows already loaded; no server request is made.
                BaseAdapterEx adapter = mAdapter;
                if (adapter == null) return;
                adapter.filter(TextUtils.valueOfNoNull(s));
            }
        });
        getImageView(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageView(R.id.imgBtnFiltrate).setVisibility(View.GONE);

        initDefaultView_ListView();
    }

    /**
     * Wires the recycler list: the empty view, an adapter with status styling and local filtering,
     * row clicks to the detail screen, and the swipe loader that performs the server loads.
     */
    private void initDefaultView_ListView() {
        ((RecyclerListView) getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));

        {
            ((RecyclerListView) getView(android.R.id.list)).setAdapter(
                    mAdapter = new BaseAdapterEx3<ScheduleApprovalListModel.ResponseListItem>(mContext, R.layout.schedule_approval_list_item, null) {
                        // A single status styler per adapter, reused for every row.
                        private final CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();

                        @Override
                        public void convertView(@NonNull ViewHolder holder, @NonNull ScheduleApprovalListModel.ResponseListItem item) {
                            holder.getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(item.PersonName));
                            TextView txvStatus = holder.getTextView(R.id.txvStatus);
                            String approvalStatus = TextUtils.valueOfNoNull(item.ApprovalStatus);
                            // Status codes are first mapped to an index, and the index picks a
                            // style. "0"→0 and "3"→1 both get "visiting", and "1"→2 gets
                            // "needDelivered". "2"→3 and "4"→4 fall to "hadVisit", as does any
                            // unknown code, which stays at -1.
                            int index = -1;
                            switch (approvalStatus) {
                                case "0":
                                    index = 0;
                                    break;
                                case "1":
                                    index = 2;
                                    break;
                                case "2":
                                    index = 3;
                                    break;
                                case "3":
                                    index = 1;
                                    break;
                                case "4":
                                    index = 4;
                                    break;
                            }
                            switch (index) {
                                case 0:
                                case 1:
                                    mCustomerListItemStatus.initView_Status(txvStatus, "visiting");
                                    break;
                                case 2:
                                    mCustomerListItemStatus.initView_Status(txvStatus, "needDelivered");
                                    break;
                                case 3:
                                default:
                                    mCustomerListItemStatus.initView_Status(txvStatus, "hadVisit");
                                    break;
                            }

                            // This is set after initView_Status, so this text is what the view
                            // shows, whatever that call writes.
                            txvStatus.setText(ScheduleApprovalStatus.getStatusDisplayName(item.ApprovalStatus));
                            // Removes every four digits followed by a hyphen, so a yyyy-MM-dd
                            // HH:mm value shows as MM-dd HH:mm. A null time shows as empty.
                            holder.getTextView(R.id.txvInfo1).setText(TextUtils.valueOfNoNull(item.ApplyDateTime).replaceAll("\\d{4}-", ""));
                            // Statuses "0" and "3" hide the approval-time row, and every other
                            // value, including empty, shows it.
                            if ("0".equals(approvalStatus) || "3".equals(approvalStatus)) {
                                holder.getView(R.id.txvLabel2).setVisibility(View.GONE);
                                holder.getView(R.id.txvInfo2).setVisibility(View.GONE);
                            } else {
                                holder.getView(R.id.txvLabel2).setVisibility(View.VISIBLE);
                                holder.getTextView(R.id.txvInfo2).setVisibility(View.VISIBLE);
                                holder.getTextView(R.id.txvInfo2).setText(TextUtils.valueOfNoNull(item.ApprovalDateTime).replaceAll("\\d{4}-", ""));
                            }
                        }

                        @Override
                        protected List<ScheduleApprovalListModel.ResponseListItem> performFiltering(@NonNull List<ScheduleApprovalListModel.ResponseListItem> originalList, CharSequence filteringStr, Object... params) {
                            // Blank or whitespace-only text returns the original list itself, so
                            // every loaded row shows.
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(filteringStr)) return originalList;
                            List<ScheduleApprovalListModel.ResponseListItem> filteredList = new ArrayList<>();
                            for (ScheduleApprovalListModel.ResponseListItem item : originalList) {
                                // A row stays when any single field matches on its own. Fields are
                                // not combined, so a query spanning name and date keeps a row only
                                // if one field holds the whole query.
                                if (isMatched(filteringStr, item.PersonName)
                                        || isMatched(filteringStr, item.ApplyDateTime)
                                        || isMatched(filteringStr, item.ApprovalPersonName)
                                        || isMatched(filteringStr, item.ApprovalDateTime)
                                        || isMatched(filteringStr, item.getDisplayDate())
                                ) {
                                    filteredList.add(item);
                                }
                            }
                            return filteredList;
                        }

                        // A null value compares as empty. A case-insensitive substring match is
                        // tried first, then a pinyin match over the value's full length.
                        private boolean isMatched(CharSequence filterStr, String realValue) {
                            realValue = TextUtils.valueOfNoNull(realValue);
                            String filter = filterStr.toString();
                            return TextUtils.containsIgnoreCase(realValue, filter)
                                    || HanziToPinyinUtils.matchKeyWord2PinYin(realValue, filter, realValue.length());
                        }
                    }
            );
            ((RecyclerListView) getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ScheduleApprovalListModel.ResponseListItem item = mAdapter.getItem(position);
                    // A position with no item opens nothing.
                    if (item == null) return;
                    Intent intent = new Intent(mContext, ScheduleApprovalDetailActivity.class);
                    intent.putExtra("ID", item.ms301Tid);
                    // Started for a result, so that a successful audit in the detail screen, which
                    // returns RESULT_OK, refreshes this list in onActivityResult.
                    mContext.startActivityForResult(intent, 0);
                }
            });

            // Each server load goes through this loader: startRefresh elsewhere leads to
            // onRefresh, and scrolling past the end leads to onLoadMore.
            mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list), false)
                    .setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {
                        @Override
                        public void onLoadMore(SmartSwipeRefresh ssr) {
                            // With no model yet, the load is skipped.
                            if (getDataModel() == null) return;

                            getDataModel().requestNextPageAsync(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
                                @Override
                                public void onRequestError(@NonNull Exception error) {
                                    ssr.finished(false);
                                    ToastEx.showLong(error.getMessage());
                                }
                            }, new AsyncGetInterface4.OnRequestSuccessListener<ScheduleApprovalListModel.ApiResponse>() {
                                @Override
                                public void onRequestSuccess(@NonNull ScheduleApprovalListModel.ApiResponse response) {
                                    ssr.finished(true);
                                    // Paging stops when a page comes back empty or without data. A
                                    // short but non-empty page still leaves load-more enabled.
                                    ssr.setNoMoreData(response.Data == null || response.Data.getResponseListItemList() == null || response.Data.getResponseListItemList().isEmpty());
                                    // The adapter is reset to the model's item list rather than to
                                    // the page in the response, then redrawn.
                                    mAdapter.setOriginalItems(getDataModel().getItemList());
                                    mAdapter.refresh();
                                }
                            });

                        }

                        @Override
                        public void onRefresh(SmartSwipeRefresh ssr) {
                            if (getDataModel() == null) return;
                            getDataModel().requestWithNewOptionsAsync(mContext, getDataModel().getCurrentSearchOptions(), new AsyncGetInterface4.OnRequestErrorListener() {
                                        @Override
                                        public void onRequestError(@NonNull Exception error) {
                                            ssr.finished(false);
                                            ToastEx.showLong(error.getMessage());
                                        }
                                    },
                                    new AsyncGetInterface4.OnRequestSuccessListener<ScheduleApprovalListModel.ApiResponse>() {
                                        @Override
                                        public void onRequestSuccess(@NonNull ScheduleApprovalListModel.ApiResponse response) {
                                            ssr.finished(true);
                                            // After a reload, paging is switched off when the
                                            // server's Total equals the number of items returned.
                                            // For example, Total 8 with 8 items disables
                                            // load-more, while Total 20 with 10 items keeps it.
                                            ssr.setNoMoreData(response.Data != null && response.Data.getResponseListItemList() != null && response.Data.Total == response.Data.getResponseListItemList().size());
                                            mAdapter.setOriginalItems(getDataModel().getItemList());
                                            mAdapter.refresh();
                                        }
                                    });

                        }
                    }
            );
            mSmartSwipeRefresh.getSwipeConsumer().as(SlidingConsumer.class).setDrawerExpandable(true);

        }
    }

    protected SmartSwipeRefresh mSmartSwipeRefresh;

    /**
     * Each tag is the status filter for its radio button. "0,3" covers both codes at once and
     * matches the initial filter set in onModelReady.
     */
    protected void initDefaultView_Status() {
        getView(R.id.btn0).setTag("0,3");
        getView(R.id.btn1).setTag("1");
        getView(R.id.btn2).setTag("2");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads, so backing out of the detail screen leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (mSmartSwipeRefresh != null) mSmartSwipeRefresh.startRefresh();
        }
    }

    @Override
    public void onModelReady() {
        // The first load uses status "0,3", the same tag as btn0. This sets only the options, not
        // the radio selection.
        requireDataModel().getDefaultSearchOptions().setStatus("0,3");
        // Needs mSmartSwipeRefresh to have been created in initDefaultView_ListView before the
        // model is ready.
        mSmartSwipeRefresh.startRefresh();
    }

    private void clearSearchButtonCheckedState() {
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.secondary_text));
    }

    /**
     * Clearing the radio group first means no status tab looks active while a dialog search is in
     * force, and its NO_ID callback is ignored. The dialog starts from the current options, and
     * confirming replaces them and reloads.
     */
    private void onSearchClick() {
        getRadioGroup(R.id.radioGroup).clearCheck();
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_secondary));
        new ScheduleApprovalListSearchDialog(mActivity, requireDataModel().getCurrentSearchOptions())
                .setOnEnsureSearchListener(new ScheduleApprovalListSearchDialog.OnEnsureSearchListener() {
                    @Override
                    public void onEnsureSearch(ScheduleApprovalSearchOptions options) {
                        requestWithNewOptionsAsync(options);
                    }
                })
                .show();
    }

    /**
     * Stores the options as current and reloads through onRefresh, which reads them back from the
     * model.
     */
    private void requestWithNewOptionsAsync(ScheduleApprovalSearchOptions currentOptions) {
        requireDataModel().setCurrentSearchOptions(currentOptions);
        mSmartSwipeRefresh.startRefresh();
    }
}
