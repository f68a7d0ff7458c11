/*
 * Shows a searchable, pull-to-refresh, pageable list of stock reports, one row per customer
 * report. When the model is ready the report type is set and a refresh starts; refresh and
 * load-more call the model asynchronously, then hand the model's whole item list to the adapter
 * and reapply the current search text. A radio choice replaces the term in the default search
 * options, installs them as the current options and refreshes, while the search box only filters
 * rows already loaded. Tapping a row opens the detail screen with the customer ID, name and report
 * time; returning from the add screen with RESULT_OK refreshes the list.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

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
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ReportProductStockListActivity extends VSfaBaseActivity3<ReportProductStockListModel> {
    /**
     * Created in initDefaultView_ListView and used without a null check in onModelReady and the
     * refresh callbacks, so initDefaultView must have run before the model becomes ready.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;
    /**
     * Keeps the rows from the model as its original items and shows the subset that matches the
     * search text.
     */
    protected BaseAdapterEx3<ReportProductStockListModel.ResponseListItem> mAdapter;

    public ReportProductStockListActivity() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.report_product_stock_list;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2081));
        getTextView(R.id.btnRight).setText(R.string.label_add_new);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick();
            }
        });
        // A checkedId of -1 means the group was cleared, and the isChecked test skips callbacks
        // for a button that is not checked, so only an actual selection sends a request.
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == -1) return;
                RadioButton rbtn = group.findViewById(checkedId);
                if (rbtn != null && rbtn.isChecked()) {
                    ReportProductStockListSearchOptions searchOptions = getDataModel().getDefaultSearchOptions();
                    // The chosen button's tag holds the term; the default options object itself is
                    // changed and then becomes the current options, so settings that exist only in
                    // the previous current options are not carried over.
                    String term = TextUtils.valueOfNoNull(rbtn.getTag());
                    searchOptions.setTerm(term);
                    ReportProductStockListActivity.this.requestWithNewOptionsAsync(ReportProductStockListActivity.this.getDataModel().getDefaultSearchOptions());
                    clearSearchButtonCheckedState();
                }
            }
        });
        getEditText(R.id.edtSearch).setHint(TextUtils.getString(R.string.a1001));
        // Typing never sends a request; it only narrows the rows already loaded through the
        // adapter's performFiltering.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // mAdapter is assigned only at the end of initDefaultView, after this watcher is
                // registered, hence the null guard.
                if (mAdapter != null) mAdapter.filter(TextUtils.valueOfNoNull(s));
            }
        });
        getImageView(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageView(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        this.initDefaultView_ListView();
    }

    /**
     * Only puts the label back to the secondary text colour; it runs after each radio selection.
     */
    private void clearSearchButtonCheckedState() {
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.secondary_text));
    }

    private void initDefaultView_ListView() {
        ((RecyclerListView) getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        // The adapter starts with no items; rows appear only after a refresh or load-more succeeds
        // and calls setOriginalItems.
        mAdapter = new BaseAdapterEx3<ReportProductStockListModel.ResponseListItem>(mContext, R.layout.report_product_stock_list_item, null) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull ReportProductStockListModel.ResponseListItem item) {
                viewHolder.getTextView(R.id.txvCostomerName).setText(TextUtils.valueOfNoNull(item.CustomerName));
                viewHolder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.ReportDateTime));
                viewHolder.getTextView(R.id.txvStatus).setText(NumberUtils.getPrice(item.TotalAmount));
                // The formatted total amount is written to txvStatus, but the view is then hidden,
                // so rows show only the customer name and the report time.
                viewHolder.getTextView(R.id.txvStatus).setVisibility(View.GONE);
            }

            // Blank or whitespace-only text returns the original list unchanged. Otherwise a row
            // stays if its name, report time or total amount matches, e.g. typing "12" keeps a row
            // whose TotalAmount text contains "12" even when its name does not.
            @Override protected List<ReportProductStockListModel.ResponseListItem> performFiltering(@NonNull List<ReportProductStockListModel.ResponseListItem> originalItems, CharSequence constraint, Object... args) {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(constraint)){
                    return originalItems;
                }
                List<ReportProductStockListModel.ResponseListItem> matchedItems = new ArrayList<>();
                for (ReportProductStockListModel.ResponseListItem item : originalItems) {
                    if(isMatched(constraint,item.CustomerName)
                            || isMatched(constraint,item.ReportDateTime)
                            || isMatched(constraint,item.TotalAmount) ){
                        matchedItems.add(item);
                    }
                }
                return matchedItems;
            }

            /** @see HanziToPinyinUtils */
            private boolean isMatched(CharSequence constraint, String content){
                content = TextUtils.valueOfNoNull(content);
                String constraintStr = constraint.toString();
                return  TextUtils.containsIgnoreCase(content,constraintStr)
                        || HanziToPinyinUtils.matchKeyWord2PinYin(content,constraintStr,content.length());
            }
        };
        ((RecyclerListView) getView(android.R.id.list)).setAdapter(mAdapter);
        ((RecyclerListView) getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReportProductStockListModel.ResponseListItem item = mAdapter.getItem(position);
                // A null item at the tapped position opens nothing.
                if (item == null) return;
                Intent intent = new Intent(mContext, ReportProductStockListDetailActivity.class);
                intent.putExtra(ReportProductStockListDetailModel.EXTRA_KEY_STR_TABLE_TID, item.CustomerID);
                intent.putExtra(ReportProductStockListDetailModel.EXTRA_KEY_STR_TABLE_NAME, item.CustomerName);
                intent.putExtra(ReportProductStockListDetailModel.EXTRA_KEY_STR_TABLE_TIME, item.ReportDateTime);
                startActivity(intent);
            }
        });
        // Pulling down reloads with the current search options through refreshNow; pulling up asks
        // the model for the next page.
        mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list), false)
                .setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {
                    @Override
                    public void onRefresh(SmartSwipeRefresh ssr) {
                        refreshNow();
                    }

                    @Override
                    public void onLoadMore(final SmartSwipeRefresh ssr) {
                        ReportProductStockListModel model = getDataModel();
                        model.requestNextPageAsync(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
                            @Override
                            public void onRequestError(@NonNull Exception ex) {
                                // Every callback ends the swipe state with finished, passing false
                                // on error and true on success.
                                ssr.finished(false);
                                ToastEx.showLong(ex.getMessage());
                            }
                        }, new AsyncGetInterface4.OnRequestSuccessListener<ReportProductStockListModel.ApiResponse>() {
                            @Override
                            public void onRequestSuccess(@NonNull ReportProductStockListModel.ApiResponse result) {
                                ssr.finished(true);
                                // Paging stops when the returned page is null or empty. Refresh
                                // uses a different test: it compares TotalCount with the number of
                                // rows received.
                                ssr.setNoMoreData(result.Data == null || result.Data.getResponseListItemList() == null || result.Data.getResponseListItemList().isEmpty());
                                // The adapter gets the model's full list, not just this page, and
                                // refilter reapplies the search text, so the filter holds after
                                // paging.
                                mAdapter.setOriginalItems(getDataModel().getListItemResponseList());
                                mAdapter.refilter();
                            }
                        });
                    }
                });
        mSmartSwipeRefresh.getSwipeConsumer().as(SlidingConsumer.class).setDrawerExpandable(true);
    }

    /**
     * Passed only to startActivityForResult; onActivityResult does not compare it.
     */
    private static final int REQUEST_CODE_FOR_ADD = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with RESULT_OK starts a refresh, whatever the request code.
        if (resultCode == RESULT_OK) {
            if (mSmartSwipeRefresh != null) {
                mSmartSwipeRefresh.startRefresh();
            }
        }
    }

    protected void onAddClick() {
        Intent intent = new Intent(mContext, ReportProductStockActivity.class);
        startActivityForResult(intent, REQUEST_CODE_FOR_ADD);
    }

    @Override
    public void onModelReady() {
        // The report type is set on the current options before the first refresh, so the first
        // request already carries it.
        getDataModel().getCurrentSearchOptions().setRptType("01");
        this.mSmartSwipeRefresh.startRefresh();
    }

    /**
     * Loads with the model's current options. Each success replaces the adapter's items and
     * reapplies the search text.
     */
    private void refreshNow() {
        ReportProductStockListModel model = getDataModel();
        model.requestWithNewOptionsAsync(mContext, getDataModel().getCurrentSearchOptions(), new AsyncGetInterface4.OnRequestErrorListener() {
            @Override
            public void onRequestError(@NonNull Exception ex) {
                mSmartSwipeRefresh.finished(false);
                ToastEx.showLong(ex.getMessage());
            }
        }, new AsyncGetInterface4.OnRequestSuccessListener<ReportProductStockListModel.ApiResponse>() {
            @Override
            public void onRequestSuccess(@NonNull ReportProductStockListModel.ApiResponse result) {
                mSmartSwipeRefresh.finished(true);
                // Example: TotalCount 20 with 20 rows received stops load-more; 20 with 10 rows
                // allows it. A null Data or null list leaves load-more enabled.
                boolean isNoMoreData = result.Data != null && result.Data.getResponseListItemList() != null && result.Data.TotalCount == result.Data.getResponseListItemList().size();
                mSmartSwipeRefresh.setNoMoreData(isNoMoreData);
                mAdapter.setOriginalItems(getDataModel().getListItemResponseList());
                mAdapter.refilter();
            }
        });
    }

    /**
     * The options object passed in becomes the model's current options, and a fresh load follows
     * at once.
     */
    private void requestWithNewOptionsAsync(ReportProductStockListSearchOptions searchOptionsBuilder) {
        getDataModel().setCurrentSearchOptions(searchOptionsBuilder);
        refreshNow();
    }
}
