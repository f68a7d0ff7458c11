/*
 * Shows the user's coin balance figures and a paged, pull-to-refresh list of coin records.
 * onCreate checks the network and wires the title bar, the list and item clicks. It then requests
 * the balance once and calls startRefresh on the list. The list listener's onRefresh and
 * onLoadMore set curPageNum and call invokeWebApi_QueryCoinRecord, whose callback either replaces
 * or appends to mRecordsBeanList, the list the BillAdapter shares. Load-more raises the page
 * number before asking, and most failure branches lower it again so the next pull asks for the
 * same page.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.AsyncGetInterface;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.adapter.BillAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceResponse;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinRecordRequest;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinRecordResponse;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeListActivity;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v109v.jmlb.widget.NumAnim;

public class JMLCoinActivity extends VSfaBaseActivity {
    /**
     * Rows requested per page, sent as the row count with every page request.
     */
    private static final int PAGERSIZE = 15;
    private RefreshListViewEx jmlcoin_bill_listview;
    private BillAdapter mAdapter;
    /**
     * Owned by this activity and handed to BillAdapter. It is changed in place with clear and
     * addAll followed by mAdapter.refresh(), and never replaced, so the adapter keeps seeing the
     * same instance.
     */
    private final List<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> mRecordsBeanList = new ArrayList<>();
    /**
     * 1-based number of the page last requested. onRefresh resets it to 1 and onLoadMore
     * increments it before the call. A failed load-more decrements it, so if page 3 fails the
     * value goes back to 2 and the next pull asks for 3 again.
     */
    private int curPageNum = 1;
    /**
     * Request modes passed into invokeWebApi_QueryCoinRecord. They decide whether the list's
     * refresh and load indicators are stopped and whether a result replaces the rows or is
     * appended to them.
     */
    private static final int REQUEST_STATUS_FIRST = 0;
    private static final int REQUEST_STATUS_REFRESH = 1;
    private static final int REQUEST_STATUS_LOADMORE = 2;

    /**
     * Builds a page request from curPageNum and PAGERSIZE plus the logged-in account, domain and
     * person IDs, then runs it through AsyncGetInterface with no progress dialog.
     * currentRequestMode is final because the anonymous callback captures it.
     */
    private void invokeWebApi_QueryCoinRecord(final int currentRequestMode) {
        JMLCoinRecordRequest.ParametersBean parametersBean = new JMLCoinRecordRequest.ParametersBean();
        parametersBean.setPage(curPageNum);
        parametersBean.setRow(PAGERSIZE);

        JMLCoinRecordRequest jmlCoinRecordRequest = new JMLCoinRecordRequest();
        jmlCoinRecordRequest.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        jmlCoinRecordRequest.setDomainID(VSfaApplication.getInstance().getLoginEntity().getDomainID());
        jmlCoinRecordRequest.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        jmlCoinRecordRequest.setParameters(parametersBean);

        AsyncGetInterface<JMLCoinRecordResponse> asyncGetInterface = new AsyncGetInterface<JMLCoinRecordResponse>(getApplicationContext(), "JML.Coin.QueryRecordNew",
                jmlCoinRecordRequest, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<JMLCoinRecordResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable JMLCoinRecordResponse result) throws Exception {
                // Only refresh and load-more come from the list's pull gestures, so only they have
                // indicators to stop. The indicators are stopped before any early return below, so
                // every outcome clears them.
                if(currentRequestMode != REQUEST_STATUS_FIRST) {
                    jmlcoin_bill_listview.stopRefresh();
                    jmlcoin_bill_listview.stopLoadMore();
                    jmlcoin_bill_listview.setRefreshTime("刚刚");
                }
                if(result == null) {
                    ToastEx.makeTextAndShowLong("没有获取到相关信息.请稍后重试");
                    // Undoes the increment made in onLoadMore, so the next pull requests the same
                    // page again.
                    if (currentRequestMode == REQUEST_STATUS_LOADMORE) --curPageNum;
                    return ;
                }
                // A 500 code is treated as fatal: the whole response is logged as JSON and the
                // screen is closed.
                if (result.ResultCode == 500) {
                    LogEx.w("JML.Coin.QueryRecord", "ResultCode == 500", JsonUtils.toJson(result));
                    ToastEx.makeTextAndShowLong("服务器500错误!");
                    finish();
                    return ;
                } else if (result.ResultCode < 100 && result.ResultCode == 0) {
                    if (result.Data == null) {
                        LogEx.d("后台返回的Data为空");
                        ToastEx.makeTextAndShowLong("服务器返回的数据为空");
                        if (currentRequestMode == REQUEST_STATUS_LOADMORE) --curPageNum;
                        return;
                    } else if(TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.getRecords())){
                        LogEx.d("后台返回的Records集合为空");
                        ToastEx.makeTextAndShowLong("服务器返回的集合为空");
                        return;
                    }
                    List<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> recordsBeans = null;
                    try {
                        // The TypeToken gives Gson the element type of the list. A parse exception
                        // is only logged and leaves recordsBeans null, which the next check turns
                        // into a toast.
                        recordsBeans = JsonUtils.fromJson(result.Data.getRecords(), new TypeToken<ArrayList<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>>() {}.getType());
                    }catch (Exception ex){
                        LogEx.e("后台返回的Records序列化异常", ex);
                    }
                    if(recordsBeans == null){
                        LogEx.d("后台返回的Records序列化结果为null", result.Data.getRecords());
                        ToastEx.makeTextAndShowLong("服务器返回的结果无法识别!");
                        if (currentRequestMode == REQUEST_STATUS_LOADMORE) --curPageNum;
                        return;
                    }
                    // First and refresh requests replace every row with page 1, while load-more
                    // appends. An empty page 1 returns early and leaves the rows already shown in
                    // place.
                    switch (currentRequestMode){
                        case REQUEST_STATUS_FIRST:
                        case REQUEST_STATUS_REFRESH:
                            if(recordsBeans.size() == 0){
                                ToastEx.makeTextAndShowLong("服务器返回的数据集合为0!");
                                return ;
                            }
                            mRecordsBeanList.clear();
                            mRecordsBeanList.addAll(recordsBeans);
                            mAdapter.refresh();
                            break;
                        case REQUEST_STATUS_LOADMORE:
                            if(recordsBeans.size() == 0) {
                                // An empty later page is taken as the end of the data, and the
                                // list stops offering load-more. For example, with 15 rows per
                                // page and 30 records, a server that returns an empty array for
                                // page 3 ends up here.
                                jmlcoin_bill_listview.stopLoadMoreAndNoMore();
                                ToastEx.show("没有更多的数据了!");
                            }else {
                                mRecordsBeanList.addAll(recordsBeans);
                                mAdapter.refresh();
                            }
                            break;
                    }
                } else {
                    MessageUtils.showOkMessageBox(JMLCoinActivity.this, "信息", result.Message);
                    // Same rollback as in the other branches, so a load-more that fails with a
                    // server message can be retried on the same page.
                    if (currentRequestMode == REQUEST_STATUS_LOADMORE) --curPageNum;
                }

            }
        }, JMLCoinRecordResponse.class);
        asyncGetInterface.setIsShowDialog(false);
        asyncGetInterface.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 判断网络是否链接
        if(!NetUtils.checkNetworkIsAvailable(this)) {
            ToastEx.show(R.string.info_NoNetAvailable);
            finish();
            return;
        }
        setContentView(R.layout.activity_jmlcoin);

        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_main_title);
        getButton(R.id.btnRight).setText(R.string.jmlcoin_main_exchange);
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(JMLCoinActivity.this, ExchangeListActivity.class);
                // Opens the exchange list and asks for its result under request code 1000.
                startActivityForResult(intent, 1000);
            }
        });
        jmlcoin_bill_listview = (RefreshListViewEx) this.findViewById(R.id.jmlcoin_bill_listview);
        // The adapter wraps the same mRecordsBeanList instance that the request callback fills.
        jmlcoin_bill_listview.setAdapter(mAdapter = new BillAdapter(this, mRecordsBeanList));
        jmlcoin_bill_listview.setPullRefreshEnable(true);
        jmlcoin_bill_listview.setPullLoadEnable(true);
        jmlcoin_bill_listview.setXListViewListener(new RefreshListViewEx.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A pull-down always starts again at page 1, so its result replaces the list
                // instead of being added to it.
                curPageNum = 1;
                invokeWebApi_QueryCoinRecord(REQUEST_STATUS_REFRESH);
            }
            @Override
            public void onLoadMore() {
                // Incremented before the request; the callback steps it back if the page cannot be
                // used.
                ++curPageNum;
                invokeWebApi_QueryCoinRecord(REQUEST_STATUS_LOADMORE);
            }
        });

        jmlcoin_bill_listview.setOnItemClickListener(new OnItemClickListenerEx<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long Recordid
                    , JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean dataRow) {
                // Details open only when HasRecord is 1. The record's date is the only value
                // passed to BillingDetailsActivity, under the "RecordDate" extra.
                if(dataRow != null && dataRow.HasRecord == 1) {
                    Intent intent = new Intent(JMLCoinActivity.this, BillingDetailsActivity.class);
                    intent.putExtra("RecordDate", dataRow.RecordDate);
                    startActivity(intent);
                }else {
                    ToastEx.show("没有详情可供查看!");
                }

            }
        });

        // The balance is fetched separately from the record list. When it arrives it fills the
        // header: yesterday's profit is animated with a duration argument of 1000, and the
        // balance, available balance and last month's profit are formatted with
        // NumberUtils.getPrice.
        JMLCoinBalanceModel.getInstance().requestOnline(mContext, new Runnable1<JMLCoinBalanceResponse.JMLCoinBalanceDate>(){
            @Override
            public void run(JMLCoinBalanceResponse.JMLCoinBalanceDate result) {
                NumAnim.startAnim(getTextView(R.id.jmlcoin_income), result.getYesterdayProfit(), 1000);
                getTextView(R.id.jmlcoin_account_balance).setText(NumberUtils.getPrice(result.getBalance()));
                getTextView(R.id.jmlcoin_account_balance_valid).setText(NumberUtils.getPrice(result.getAvailableBalance()));
                getTextView(R.id.jmlcoin_month_income).setText(NumberUtils.getPrice(result.getLastMonthProfit()));
            }
        });
        // Called last, after the listener and the adapter have been attached to the list.
        jmlcoin_bill_listview.startRefresh();
    }
}
