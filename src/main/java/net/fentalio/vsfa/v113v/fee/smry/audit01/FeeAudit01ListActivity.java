/*
 * Shows fee records awaiting audit as a list that can be narrowed by status buttons, by a search
 * dialog, or by local text filtering. Status and dialog choices become the model's current search
 * options and reload page one. Pull-to-refresh also reloads page one, and load-more appends the
 * next page. After each request the adapter takes the model's shared fee list as its original
 * items. Tapping a row fetches that record by TID and then opens the view screen. When that screen
 * returns RESULT_OK, the list refreshes.
 */
package net.fentalio.vsfa.v113v.fee.smry.audit01;

import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.consumer.SlidingConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v113v.fee.FeeStatusSMRY;
import net.fentalio.vsfa.v113v.fee.smry.audit01.FeeAudit01ListModel.ResponseListItem;

/**
 * 费用动审核单
 */
public class FeeAudit01ListActivity extends VSfaBaseActivity3<FeeAudit01ListModel> {
    /**
     * Drives pull-to-refresh and load-more on the list. It stays null until
     * initDefaultView_ListView runs, which is why onActivityResult checks it; onModelReady uses it
     * without a check.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;
    /**
     * Holds the model's fee list as its original items, so typing in the search box narrows rows
     * locally without a server request.
     */
    protected BaseAdapterEx3<ResponseListItem> mAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.work_fee_audit_list;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2217));
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        // The tags must exist before any radio event, because the check listener reads the status
        // key from the checked button's tag.
        initDefaultView_Status();
        RadioGroup radioGroup = getRadioGroup(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck in onSearchClick fires this listener with -1. Returning here keeps
                // that from overwriting the options the dialog is about to set.
                if (checkedId == -1) return;
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                // A status choice writes its key into the default options and makes those current,
                // so any criteria from the search dialog are dropped. The search label colour is
                // also reset.
                if (rb != null && rb.isChecked()) {
                    String statusKey = TextUtils.valueOfNoNull(rb.getTag());
                    getDataModel().getDefaultSearchOptions().setStatus(statusKey);
                    requestWithNewOptionsAsync(getDataModel().getDefaultSearchOptions());
                    clearSearchButtonCheckedState();
                }
            }
        });
        getView(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });

        getEditText(R.id.edtSearch).setHint(TextUtils.getString(R.string.a1001));
        // The debounced watcher only re-filters the adapter; the server list is not requested
        // again.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (mAdapter != null) {
                    mAdapter.filter(TextUtils.valueOfNoNull(s));
                }
            }
        });
        getImageView(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageView(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        initDefaultView_ListView();
    }

    /**
     * Builds the list adapter with its local filter, row-click handling and swipe refresh.
     */
    private void initDefaultView_ListView() {
        ((RecyclerListView) getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        ((RecyclerListView) getView(android.R.id.list)).setAdapter(mAdapter = new BaseAdapterEx3<ResponseListItem>(mContext,R.layout.work_fee_audit_list_item,null){
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull ResponseListItem data) {
                holder.getTextView(R.id.txvCostomerName).setText(TextUtils.valueOfNoNull(data.CustomerName));
                holder.getTextView(R.id.txvStatus).setText(FeeStatusSMRY.getFeeStatusDisplayName(data.FeeStatusKey));
                holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(data.getDisplayDate()));
                holder.getTextView(R.id.txvInfo1).setText(TextUtils.valueOfNoNull(data.Channel));
                holder.getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(data.PersonName));
                holder.getTextView(R.id.txvInfo2).setText(TextUtils.valueOfNoNull(data.OrgName));
                holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(data.Amount));
            }

            // Matches when the text contains the keyword ignoring case, or when the pinyin matcher
            // accepts it over the whole text length.
            private boolean isMatched(CharSequence keyword, String originalText) {
                originalText = TextUtils.valueOfNoNull(originalText);
                String keywordString = keyword.toString();
                return TextUtils.containsIgnoreCase(originalText, keywordString)
                        || HanziToPinyinUtils.matchKeyWord2PinYin(originalText, keywordString, originalText.length());
            }

            @Override
            protected List<ResponseListItem> performFiltering(@NonNull List<ResponseListItem> originalItems, CharSequence constraint, Object... args) {
                // A blank or whitespace-only keyword returns the original list itself, unfiltered.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(constraint)) return originalItems;
                List<ResponseListItem> filteredItems = new ArrayList<>();
                for (ResponseListItem item : originalItems) {
                    // A row is kept if any one of customer, salesperson or organisation name
                    // matches. For example, a keyword found only in OrgName still keeps the row.
                    if (isMatched(constraint, item.CustomerName) //检查客户名
                        || isMatched(constraint, item.PersonName)   //检查业务员的
                        || isMatched(constraint, item.OrgName)  //检查机构的
                    ) {
                        filteredItems.add(item);
                    }
                }
                return filteredItems;
            }
        });
        ((RecyclerListView) getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResponseListItem item = mAdapter.getItem(position);
                // A null item ends the click without any request.
                if(item == null) return;
                // The record is fetched by TID before navigating. The view screen opens only on
                // success, and a failure shows its message in an OK dialog.
                FeeAudit01ViewModel.requestAsync(mContext
                        , item.TID
                        , new AsyncGetInterface4.OnRequestErrorListener() {
                            @Override
                            public void onRequestError(@NonNull Exception error) {
                                MessageUtils.showOkMessageBox(mContext, "", error.getMessage());
                            }
                        }
                        , new AsyncGetInterface4.OnRequestSuccessListener<FeeAudit01ViewModel.ApiResponse>() {
                            @Override
                            public void onRequestSuccess(@NonNull FeeAudit01ViewModel.ApiResponse data) {
                                openAuditViewActivity();
                            }
                        });
            }
        });
        mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list), false)
                .setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {
                    @Override
                    public void onRefresh(SmartSwipeRefresh ssr) {
                        refreshNow();
                    }

                    @Override
                    public void onLoadMore(final SmartSwipeRefresh ssr) {
                        // The model advances the page index, appends any rows to its list, and
                        // rolls the index back on failure.
                        getDataModel().requestNextPageAsync(mContext
                                , new AsyncGetInterface4.OnRequestErrorListener() {
                                    @Override
                                    public void onRequestError(@NonNull Exception error) {
                                        ssr.finished(false);
                                        ToastEx.showLong(error.getMessage());
                                    }
                                }
                                , new AsyncGetInterface4.OnRequestSuccessListener<FeeAudit01ListModel.ApiResponse>() {
                                    @Override
                                    public void onRequestSuccess(@NonNull FeeAudit01ListModel.ApiResponse data) {
                                        ssr.finished(true);
                                        // Load-more stops only after a page comes back with no
                                        // rows. When the last page is full, one more empty request
                                        // is made before the list is marked as ending.
                                        boolean isNoMore = data.Data == null
                                                || (data.Data.getResponseListItemList()) == null
                                                || (data.Data.getResponseListItemList().isEmpty());
                                        ssr.setNoMoreData(isNoMore);
                                        // The model list already contains the appended page, so
                                        // the adapter takes the whole list again and redraws.
                                        mAdapter.setOriginalItems(getDataModel().getFeeItemList());
                                        mAdapter.refresh();
                                    }
                                });
                    }
                });
        mSmartSwipeRefresh.getSwipeConsumer().as(SlidingConsumer.class).setDrawerExpandable(true);
    }

    protected void initDefaultView_Status() {
        // The tags are the FeeStatus keys sent to the server. Note that btn1 carries "03" and btn2
        // carries "02".
        getView(R.id.btn0).setTag("01");
        getView(R.id.btn1).setTag("03");
        getView(R.id.btn2).setTag("02");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the view screen reloads the list; any other result leaves it as it
        // was.
        if (resultCode == RESULT_OK && mSmartSwipeRefresh != null) {
            mSmartSwipeRefresh.startRefresh();
        }
    }

    @Override
    public void onModelReady() {
        // "01" matches btn0's tag. Because current options fall back to the default instance when
        // unset, the first refresh uses this status.
        getDataModel().getDefaultSearchOptions().setStatus("01");
        // This requires mSmartSwipeRefresh to have been built by initDefaultView_ListView.
        mSmartSwipeRefresh.startRefresh();
    }

    private void clearSearchButtonCheckedState() {
        //清除筛选按钮的选中状态
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.secondary_text));
    }

    /**
     * Clearing the radio check, which the listener ignores via -1, and highlighting the label mark
     * the dialog's criteria as the active filter. On confirm, the dialog's options become current
     * and page one is reloaded.
     */
    private void onSearchClick() {
        getRadioGroup(R.id.radioGroup).clearCheck();
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_secondary));
        (new FeeAudit01ListSearchDialog(mActivity
                , getDataModel().getCurrentSearchOptions()))
                .setOnEnsureSearchListener(new FeeAudit01ListSearchDialog.OnEnsureSearchListener() {
                    @Override
                    public void onEnsureSearch(FeeAudit01ListSearchOptions newSearchOptions) {
                        requestWithNewOptionsAsync(newSearchOptions);
                    }
                }).show();
    }


    /**
     * Request code 0; the result is handled by onActivityResult, which refreshes on RESULT_OK.
     */
    protected void openAuditViewActivity() {
        mContext.startActivityForResult(new Intent(mContext,FeeAudit01ViewActivity.class),0);
    }

    /**
     * Reloads page one with the current options. The model resets the page index and size and
     * replaces its list only on success.
     */
    private void refreshNow() {
        getDataModel().requestWithNewOptionsAsync(mContext
                , getDataModel().getCurrentSearchOptions()
                , new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception error) {
                        mSmartSwipeRefresh.finished(false);
                        ToastEx.showLong(error.getMessage());
                    }
                }
                , new AsyncGetInterface4.OnRequestSuccessListener<FeeAudit01ListModel.ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull FeeAudit01ListModel.ApiResponse data) {
                        mSmartSwipeRefresh.finished(true);
                        // More data is allowed unless TotalCount equals the rows just returned.
                        // For example, 8 total with 8 rows means no more, while 30 total with 20
                        // rows enables load-more. A null Data also leaves load-more enabled.
                        boolean isNoMore = data.Data != null && (data.Data.getResponseListItemList()) != null && data.Data.TotalCount == data.Data.getResponseListItemList().size();
                        mSmartSwipeRefresh.setNoMoreData(isNoMore);
                        mAdapter.setOriginalItems(getDataModel().getFeeItemList());
                        mAdapter.refresh();
                    }
                }
        );
    }

    /**
     * Stores the options so that refreshNow, which reads the current options, sends them.
     */
    private void requestWithNewOptionsAsync(FeeAudit01ListSearchOptions searchOptions) {
        getDataModel().setCurrentSearchOptions(searchOptions);
        refreshNow();
    }

}
