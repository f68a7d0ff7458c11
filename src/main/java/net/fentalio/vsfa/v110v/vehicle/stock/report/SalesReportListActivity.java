/*
 * Shows the sales reports for one of three periods, chosen with radio buttons, and filters them by
 * customer name as the user types. The reports come from the
 * "Sales.ReportSalesVolume.SalesVolumeList" interface. onCreate builds the title bar, search box,
 * period group and list, then requests the default period. Each period's rows are cached in their
 * own list. Selecting a period whose cache is empty sends a request; otherwise the cached rows are
 * filtered again with the current search text. mLastSelectTermKey is shared state: it is the Term
 * sent with each request and also the key that picks which cache the response fills.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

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
     * Period codes sent to the server as Term; they are also the switch labels in refreshOnline,
     * so each must stay distinct.
     */
    private static final String KEY_TODAY = "01";
    private static final String KEY_THISMONTH = "02";
    private static final String KEY_LASTMONTH = "03";

    /**
     * Starts at today so that the first refreshOnline call in onCreate loads and fills the today
     * cache.
     */
    private String mLastSelectTermKey = KEY_TODAY;

    /**
     * Null until initView_List runs; the radio listener, startSearch and refreshOnline return
     * early while it is null.
     */
    @Nullable
    private InnerAdapter mAdapter;
    /**
     * An empty cache counts as not loaded yet, so a period whose server result had no rows is
     * requested again each time it is selected.
     */
    private List<ResponseObj.SalesReportEntity> mListToday = new LinkedList<>();
    private List<ResponseObj.SalesReportEntity> mListThisMonth = new LinkedList<>();
    private List<ResponseObj.SalesReportEntity> mListLastMonth = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_product_list_activity);
        initView_TitleBar();
        initView_SearchBar();
        initView_DateGroup();
        initView_List();
        // Runs last because refreshOnline does nothing until initView_List has created the
        // adapter.
        refreshOnline();
    }

    private void initView_TitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SalesReportListActivity.this.onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_SalesReport);
        getTextView(R.id.btnRight).setText(R.string.label_add_new);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick();
            }
        });
    }

    private void initView_SearchBar() {
        getEditText(R.id.edtSearch).setHint(R.string.tv_string_inputeshopname);
        // Filtering runs only from afterTextChangedEx; the other two watcher callbacks are left
        // empty.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                startSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // The search bar's map and filter buttons are not used on this screen.
        getView(R.id.imgBtnMap).setVisibility(View.GONE);
        getView(R.id.imgBtnFiltrate).setVisibility(View.GONE);
    }

    private void initView_DateGroup() {
        ((RadioGroup)findViewById(R.id.radioGroup1)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(mAdapter == null){return;}
                // Each branch records its period key before anything else, so a request started
                // here sends that Term and its response fills that period's cache. For example,
                // picking this month while its cache holds 20 rows and the search box holds "Li"
                // shows only the matching rows, with no request.
                if (checkedId == R.id.rbtn_Ready) {
                    mLastSelectTermKey = KEY_TODAY;
                    if (mListToday.isEmpty()) {
                        refreshOnline();
                    } else {
                        mAdapter.setOriginalItemsAndFilter(mListToday, getEditText(R.id.edtSearch).getText().toString().trim());
                    }
                } else if (checkedId == R.id.rbtn_Already) {
                    mLastSelectTermKey = KEY_THISMONTH;
                    if (mListThisMonth.isEmpty()) {
                        refreshOnline();
                    } else {
                        mAdapter.setOriginalItemsAndFilter(mListThisMonth, getEditText(R.id.edtSearch).getText().toString().trim());
                    }
                } else if (checkedId == R.id.rbtn_Cancellation) {
                    mLastSelectTermKey = KEY_LASTMONTH;
                    if (mListLastMonth.isEmpty()) {
                        refreshOnline();
                    } else {
                        mAdapter.setOriginalItemsAndFilter(mListLastMonth, getEditText(R.id.edtSearch).getText().toString().trim());
                    }
                }
            }
        });

    }

    private void initView_List() {
        ListView listView = getView(android.R.id.list);
        // The adapter starts with no items and is stored in mAdapter in the same expression; rows
        // arrive later through setOriginalItemsAndFilter.
        listView.setAdapter(mAdapter = new InnerAdapter(mContext, R.layout.report_product_list_item, null));
        listView.setOnItemClickListener(new OnItemClickListenerEx<ResponseObj.SalesReportEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id, ResponseObj.SalesReportEntity data) {
                // The detail screen gets the report's ID in the "ID" extra; request code 1 is not
                // checked in onActivityResult.
                Intent intent = new Intent(mContext, SalesReportListDetailActivity.class);
                intent.putExtra("ID", data.getID());
                startActivityForResult(intent,1);
            }
        });
        // Shows the visible row count after every data change, which includes the filtering done
        // after each change to the search text.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                ToastEx.show(String.format(getString(R.string.label_Info_loaded_data), NumberUtils.getInt(mAdapter.getCount())));
            }

            public void onInvalidated() {
                onChanged();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from either the add screen (code 0) or the detail screen (code 1) reloads
        // the current period from the server; any other result leaves the list as it is.
        if(resultCode != RESULT_OK)return;
        refreshOnline();
    }

    protected void onAddClick() {
        startActivityForResult(new Intent(mContext, SalesReportActivity.class),0);
    }

    /**
     * Sends the fixed Version parameter and mLastSelectTermKey as Term, showing a progress dialog.
     * A null response is treated as a network failure and shows a toast. A response with an error
     * flag shows its Message in a dialog. Otherwise the returned rows replace the cache for the
     * key selected when the response arrives, and are filtered with the current search text.
     */
    private void refreshOnline() {
        if(mAdapter == null)return;
        //显示对话框，请求正在调用接口
        new AsyncGetInterface<ResponseObj>(mContext, "Sales.ReportSalesVolume.SalesVolumeList"
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseObj>() {//接口调用回调
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable ResponseObj responseObj) {
                //接口有错误输出，显示对话框
                if(responseObj == null)
                {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                }
                else if(responseObj.isResultHadError() )
                {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), responseObj.Message);
                }
                else
                {
                    List<ResponseObj.SalesReportEntity> list = responseObj.Data.getList();
                    switch (mLastSelectTermKey)
                    {
                        case KEY_TODAY:
                            // The cache is cleared and refilled in place, so a reload replaces
                            // that period's rows rather than appending to them.
                            mListToday.clear();
                            mListToday.addAll(list);
                            mAdapter.setOriginalItemsAndFilter(mListToday, getEditText(R.id.edtSearch).getText().toString().trim());
                            break;
                        case KEY_THISMONTH:
                            mListThisMonth.clear();
                            mListThisMonth.addAll(list);
                            mAdapter.setOriginalItemsAndFilter(mListThisMonth, getEditText(R.id.edtSearch).getText().toString().trim());
                            break;
                        case KEY_LASTMONTH:
                            mListLastMonth.clear();
                            mListLastMonth.addAll(list);
                            mAdapter.setOriginalItemsAndFilter(mListLastMonth, getEditText(R.id.edtSearch).getText().toString().trim());
                            break;
                    }
                }
            }
        }, ResponseObj.class)
                .addRequestParams("Version","200512")
                .addRequestParams("Term",mLastSelectTermKey)
                .setIsShowDialog(true)
                .execute();
    }

    private static class InnerAdapter extends BaseAdapterEx3<ResponseObj.SalesReportEntity> {

        public InnerAdapter(Context context, int resId, @Nullable List<ResponseObj.SalesReportEntity> objects) {
            super(context, resId, objects);
        }
        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull ResponseObj.SalesReportEntity entity) {
            // Binds one row. The amount text is always set, but its view is shown only when the
            // lessee setting for sales report prices is enabled.
            holder.getTextView(R.id.txvName).setText(entity.getCustomerName());
            holder.getTextView(R.id.txvTime).setText(entity.getReportDateTime());
            holder.getTextView(R.id.txvMoney).setVisibility(CM01_LesseeCM.isEnableSalesReportPrice() ? View.VISIBLE : View.GONE);
            holder.getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(entity.getTotalAmount()));
        }

        @Override
        protected List<ResponseObj.SalesReportEntity> performFiltering(@NonNull List<ResponseObj.SalesReportEntity> list, CharSequence constraint, Object... params) {
            // A blank or whitespace-only search keeps every row. Otherwise a row is kept if its
            // customer name contains the text or matches it through matchKeyWord2PinYin. A null
            // name is turned into a string by valueOfNoNull before matching. The cast expects
            // callers to pass a String, which every caller in this file does.
            final boolean hasConstraint = !TextUtils.isEmptyOrOnlyWhiteSpace((String) constraint);
            // Results go into a new list, so the source list passed in is only read.
            List<ResponseObj.SalesReportEntity> filterList = new ArrayList<>();
            for (ResponseObj.SalesReportEntity entity : list) {
                if (hasConstraint && !TextUtils.valueOfNoNull(entity.getCustomerName()).contains(constraint) && !HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(entity.getCustomerName()), constraint.toString(), 7) ) {
                    continue;
                }
                filterList.add(entity);
            }
            return filterList;
        }

        /**
         * Replaces the source rows, applies the search text to them, then calls refresh so the
         * list is redrawn with the filtered rows.
         */
        public void setOriginalItemsAndFilter(List<ResponseObj.SalesReportEntity> list, CharSequence constraint) {
            super.setOriginalItems(list);
            filter(constraint);
            refresh();
        }
    }

    /**
     * Filters only the rows already held by the adapter; typing never sends a server request.
     */
    private void startSearch(){
        if(mAdapter == null){return;}
        mAdapter.filter(getEditText(R.id.edtSearch).getText().toString().trim());
    }

    /**
     * Typed response for the list request; Data is a ResponseList, whose getList returns
     * ReportList unchanged.
     */
    public static class ResponseObj extends AsyncBaseEntity<SalesReportListActivity.ResponseObj.ResponseList> {
        public static class ResponseList {
            List<ResponseObj.SalesReportEntity> ReportList;

            public @NonNull
            List<ResponseObj.SalesReportEntity> getList() {
                return ReportList;
            }
        }

        /**
         * One report row. ID is passed to the detail screen, and TotalAmount stays a string until
         * NumberUtils.getPrice formats it for display.
         */
        public static class SalesReportEntity {
            String ID ;
            String CustomerName ;
            String ReportDateTime ;
            String TotalAmount ;//销售额

            public String getID() {
                return ID;
            }

            public String getCustomerName() {
                return CustomerName;
            }

            public String getReportDateTime() {
                return ReportDateTime;
            }

            public String getTotalAmount() {
                return TotalAmount;
            }
        }
    }
}
