/*
 * Shows a list of sales reports for one of three terms (today, this month, last month), fetched
 * from "Sales.ReportSalesVolume.SalesVolumeList" with the selected term key sent as the "Term"
 * parameter. Each term keeps its own cached list. Switching the radio button reuses a non-empty
 * cache and fetches only when the cache is empty. The adapter takes the active list as its source
 * and filters it by the search box text, matching customer names either directly or by pinyin.
 * When the add screen or the detail screen returns RESULT_OK, the caches of the other terms are
 * dropped and the current term is fetched again.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class SalesReportListActivity extends VSfaBaseActivity {

    /**
     * The term keys are sent as the "Term" request parameter and also pick which cache list a
     * reply fills.
     */
    private static final String KEY_TODAY = "01";
    private static final String KEY_THISMONTH = "02";
    private static final String KEY_LASTMONTH = "03";
    /**
     * The response callback reads this again when the reply arrives, to decide which cache
     * receives the rows and which one is shown.
     */
    private String mLastSelectTermKey = KEY_TODAY;

    /**
     * An empty list counts as not loaded. A term whose server result is empty is therefore fetched
     * again every time it is selected.
     */
    private List<ResponseObj.SalesReportEntity> mListToday = new LinkedList<>();
    private List<ResponseObj.SalesReportEntity> mListThisMonth = new LinkedList<>();
    private List<ResponseObj.SalesReportEntity> mListLastMonth = new LinkedList<>();


    /**
     * Stays null until initView_List runs, so every handler and refreshOnline return early while
     * it is null.
     */
    @Nullable private InnerAdapter mAdapter;

    /**
     * The right button opens SalesReportActivity with request code 0, and its result comes back
     * through onActivityResult.
     */
    private void initView_TitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_SalesReport);
        getTextView(R.id.btnRight).setText(R.string.label_add_new);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mContext, SalesReportActivity.class), 0);
            }
        });
    }
    private void initView_DateGroup() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The listener can fire before the adapter exists, so it does nothing until then.
                if (mAdapter == null) {
                    return;
                }
                // rbtn_Ready maps to today, rbtn_Already to this month and rbtn_Cancellation to
                // last month; any other id changes nothing.
                switch (checkedId) {
                    case R.id.rbtn_Ready:
                        mLastSelectTermKey = KEY_TODAY;
                        if (mListToday.isEmpty()) {
                            refreshOnline();
                        } else {
                            // Passing the current search text keeps the filter in place when the
                            // user switches to a cached term.
                            mAdapter.setOriginalItemsAndFilter(mListToday, getEditText(R.id.edtSearch).getText().toString().trim());
                        }
                        break;
                    case R.id.rbtn_Already:
                        mLastSelectTermKey = KEY_THISMONTH;
                        if (mListThisMonth.isEmpty()) {
                            refreshOnline();
                        } else {
                            mAdapter.setOriginalItemsAndFilter(mListThisMonth, getEditText(R.id.edtSearch).getText().toString().trim());
                        }
                        break;
                    case R.id.rbtn_Cancellation:
                        mLastSelectTermKey = KEY_LASTMONTH;
                        if (mListLastMonth.isEmpty()) {
                            refreshOnline();
                        } else {
                            mAdapter.setOriginalItemsAndFilter(mListLastMonth, getEditText(R.id.edtSearch).getText().toString().trim());
                        }
                        break;
                }
            }
        });
    }
    private void initView_SearchBar() {
        getEditText(R.id.edtSearch).setHint(R.string.tv_string_inputeshopname);
        // The search runs only from afterTextChangedEx; the other two callbacks are left empty on
        // purpose.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChangedEx(Editable s) {
                startSearch();
            }
        });
        // The map and filter buttons are hidden, so only the text search is offered on this
        // screen.
        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);
    }
    private void initView_List() {
        ListView list = (ListView) getView(android.R.id.list);
        // The adapter starts with no items and is first filled by setOriginalItemsAndFilter once
        // the first fetch succeeds.
        list.setAdapter(mAdapter = new InnerAdapter(mContext, R.layout.report_product_list_item, null));
        list.setOnItemClickListener(new OnItemClickListenerEx<ResponseObj.SalesReportEntity>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, ResponseObj.SalesReportEntity item) {
                Intent intent = new Intent(mContext, SalesReportListDetailActivity.class);
                // The row ID becomes the detail screen's EXTRA_KEY_STR_ID. Request code 1 routes
                // that screen's result to onActivityResult.
                intent.putExtra(SalesReportListDetailActivity.EXTRA_KEY_STR_ID, item.getID());
                startActivityForResult(intent, 1);
            }
        });
        // Each data-set change or invalidation shows a toast with the adapter's current count.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                final String labelInfoLoadedData = getString(R.string.label_Info_loaded_data);
                ToastEx.show(String.format(labelInfoLoadedData, NumberUtils.getInt(mAdapter.getCount())));
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Both request codes are handled the same way, and only RESULT_OK goes on to reload.
        super.onActivityResult(requestCode, resultCode, data);
        //判断请求是否成功，RESULT_OK即为成功
        if (resultCode != RESULT_OK)
            return;
        // Example: with this month selected, the today and last-month caches are cleared, so they
        // are fetched on their next selection. This month is kept here and then replaced by
        // refreshOnline.
        if (!KEY_TODAY.equals(mLastSelectTermKey)) mListToday.clear();
        if (!KEY_THISMONTH.equals(mLastSelectTermKey)) mListThisMonth.clear();
        if (!KEY_LASTMONTH.equals(mLastSelectTermKey)) mListLastMonth.clear();
        refreshOnline();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_product_list_activity);

        // initView_List must run before refreshOnline, because refreshOnline returns without a
        // request while mAdapter is null.
        initView_TitleBar();
        initView_SearchBar();
        initView_DateGroup();
        initView_List();

        refreshOnline();
    }

    private void refreshOnline() {
        if (mAdapter == null) {
            return;
        }
        new AsyncGetInterface<>(mContext,
                "Sales.ReportSalesVolume.SalesVolumeList",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseObj>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable ResponseObj responseObj) {
                        // A null reply is treated as a network failure: a toast is shown and every
                        // cache stays unchanged.
                        if (responseObj == null) {
                            ToastEx.makeTextAndShowLong("网络异常没有,请稍后重试");
                            return;
                        }
                        // Success needs ResultCode exactly 0 and a Message equal to "OK" in any
                        // case, so "ok" passes. A null Message becomes "null" through
                        // String.valueOf and fails. Any failure shows the server's message in a
                        // dialog.
                        if (responseObj.ResultCode >= 100 || responseObj.ResultCode != 0 || !"OK".equals(String.valueOf(responseObj.Message).toUpperCase())) {
                            MessageUtils.showOkMessageBox(mContext, "信息", responseObj.Message);
                            return;
                        }


                        List<ResponseObj.SalesReportEntity> items = responseObj.Data.getList();
                        // The cache that receives the rows follows the term selected at completion
                        // time, not the term that was sent.
                        switch (mLastSelectTermKey) {
                            case KEY_TODAY:
                                mListToday.clear();
                                mListToday.addAll(items);
                                mAdapter.setOriginalItemsAndFilter(mListToday, getEditText(R.id.edtSearch).getText().toString().trim());
                                break;
                            case KEY_THISMONTH:
                                mListThisMonth.clear();
                                mListThisMonth.addAll(items);
                                mAdapter.setOriginalItemsAndFilter(mListThisMonth, getEditText(R.id.edtSearch).getText().toString().trim());
                                break;
                            case KEY_LASTMONTH:
                                mListLastMonth.clear();
                                mListLastMonth.addAll(items);
                                mAdapter.setOriginalItemsAndFilter(mListLastMonth, getEditText(R.id.edtSearch).getText().toString().trim());
                                break;
                        }
                    }
                }, ResponseObj.class)
                .addRequestParams("Term", mLastSelectTermKey)
                .setIsShowDialog(true)
                .execute();
    }
    /**
     * Filters only the adapter's current source list; the caches are not touched.
     */
    private void startSearch() {
        if (null == mAdapter)
            return;
        mAdapter.filter(getEditText(R.id.edtSearch).getText().toString().trim());
    }


    /**
     * List adapter over report rows. It binds customer name, time and amount, and filters rows by
     * customer name.
     */
    private static class InnerAdapter extends BaseAdapterEx3<ResponseObj.SalesReportEntity> {
        public InnerAdapter(Context context, int layoutRes, @Nullable List<ResponseObj.SalesReportEntity> originalItems) {
            super(context, layoutRes, originalItems);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull ResponseObj.SalesReportEntity item) {
            holder.getTextView(R.id.txvName).setText(item.getCustomerName());
            holder.getTextView(R.id.txvTime).setText(item.getReportDateTime());
            // Only visibility depends on the lessee setting; the amount text is filled either way.
            holder.getTextView(R.id.txvMoney).setVisibility(CM01_LesseeCM.isEnableSalesReportPrice() ? View.VISIBLE : View.GONE);
            holder.getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(item.getTotalAmount()));
        }

        @Override
        protected List<ResponseObj.SalesReportEntity> performFiltering(@NonNull List<ResponseObj.SalesReportEntity> originalItems, CharSequence keyword, Object... tag) {
            // The cast to String holds because both callers pass a trimmed String.
            String SearchText = (String) keyword;
            // A blank or whitespace-only keyword keeps every row.
            boolean hasKeyword = !TextUtils.isEmptyOrOnlyWhiteSpace(SearchText);
            List<ResponseObj.SalesReportEntity> newItems = new ArrayList<>();
            for (ResponseObj.SalesReportEntity item : originalItems) {
                // A row matches if its customer name contains the keyword as a case-sensitive
                // substring, or if HanziToPinyinUtils matches the keyword against the name with
                // flag 0x07.
                if (!hasKeyword
                        ||
                        TextUtils.valueOfNoNull(item.getCustomerName()).contains(SearchText)
                                ||
                        HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.getCustomerName()), SearchText, 0x07)
                        ) {
                    newItems.add(item);
                }
            }
            return newItems;
        }

        /**
         * Replaces the source list, re-applies the keyword filter, then refreshes the view, in
         * that order.
         */
        public void setOriginalItemsAndFilter(List<ResponseObj.SalesReportEntity> items, CharSequence keyword) {
            super.setOriginalItems(items);
            filter(keyword);
            this.refresh();
        }
    }

    /**
     * Reply of the list call. Data holds a ResponseList whose ReportList supplies the rows.
     */
    public static class ResponseObj extends AsyncBaseEntity<ResponseObj.ResponseList> {

        public static class SalesReportEntity {
            String ReportDateTime;//列表记录-记录时间
            String CustomerName;//列表记录-客户名称
            /**
             * Sent to the detail screen as its lookup key.
             */
            String ID;
            /**
             * Kept as a string and formatted for display by NumberUtils.getPrice.
             */
            String TotalAmount;

            public String getCustomerName() {
                return CustomerName;
            }

            public String getID() {
                return ID;
            }

            public String getReportDateTime() {
                return ReportDateTime;
            }

            public String getTotalAmount() {
                return TotalAmount;
            }
        }

        public static class ResponseList {
            List<SalesReportEntity> ReportList;

            @NonNull
            public List<SalesReportEntity> getList() {
                return ReportList;
            }
        }
    }
}
