/*
 * Shows the user's coin account: the balance figures at the top and a paged, pull-to-refresh list
 * of records below, plus buttons for the exchange list, coin settings and, in two build flavors,
 * the monthly report. onCreate checks the network, wires the views and then starts two independent
 * requests: refreshCoinBalance for the figures, and the list refresh that reaches
 * invokeWebApi_QueryCoinRecord. The figures arrive in the old response format and are converted
 * before being shown. curPageNum is shared by the list listeners and the request callback.
 * Listeners set it before each request, and the callback corrects it after the reply.
 */
package net.fentalio.vsfa.v109v.jmlb.v1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.adapter.BillAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModelv2;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceResponse;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinRecordResponse;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeListActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.JMLCoinSettingActivity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinDailyRecordListActivity;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v109v.jmlb.widget.NumAnim;
import net.fentalio.vsfa.v116v.month_report.JMLB_MonthReportListActivity;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyEntity;

public class JMLCoinHomeActivity extends VSfaBaseActivity {
    /**
     * Modes passed to invokeWebApi_QueryCoinRecord; they choose whether the list spinners are
     * stopped and whether a page is appended or replaces the rows.
     */
    private final static int REQUEST_STATUS_FIRST = 0;// 首次初始化
    private final static int REQUEST_STATUS_REFRESH = 1; // 下拉刷新
    private final static int REQUEST_STATUS_LOADMORE = 2; // 加载更多
    /**
     * Sent as the "Row" request parameter, so each page asks the server for up to 15 records.
     */
    private static final int PAGERSIZE = 15;

    private RefreshListViewEx jmlcoin_bill_listview;
    private BillAdapter mAdapter;
    /**
     * The adapter is built over this same list, so rows change only by mutating it in place and
     * then calling mAdapter.refresh().
     */
    private final List<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> mRecordsBeanList = new ArrayList<>();
    /**
     * 1-based page number, read into the "Page" parameter at the moment a request is built.
     */
    private int curPageNum = 1;
    /**
     * 分页查询金币记录
     */
    private void invokeWebApi_QueryCoinRecord(final int currentRequestMode) {
        // Fetches one page of "JML.Coin.QueryRecordNew" without a progress dialog. The callback
        // checks the reply in a fixed order: null, server error 500, a flagged error, missing
        // Data, blank Records, then a failed parse. Each failure shows a message and returns
        // before the list is touched.
        new AsyncGetInterface<JMLCoinRecordResponse>(getApplicationContext(), "JML.Coin.QueryRecordNew"
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<JMLCoinRecordResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable JMLCoinRecordResponse entity) {
                // Refresh and load-more indicators are stopped before any early return below, so
                // an error response still ends the spinner. First-load mode leaves them alone.
                // A load-more page counts as loaded only once its records are parsed; it is
                // stepped back here and advanced again in the load-more case below.
                if(currentRequestMode == REQUEST_STATUS_LOADMORE){
                    curPageNum--;
                }
                if(currentRequestMode != REQUEST_STATUS_FIRST){
                    jmlcoin_bill_listview.stopRefresh();
                    jmlcoin_bill_listview.stopLoadMore();
                    jmlcoin_bill_listview.setRefreshTime("刚刚");
                }
                if(entity == null){
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                // A 500 result is logged with the full reply and closes this screen, unlike the
                // other failures, which keep it open.
                if (entity.ResultCode == 500) {
                    LogEx.w("JML.Coin.QueryRecord", "ResultCode == 500", JsonUtils.toJson(entity));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    finish();
                    return;
                }
                if(entity.isResultHadError()){
                    MessageUtils.showOkMessageBox(mContext,TextUtils.getString(R.string.label_message),entity.Message);
                    return;
                }
                if(entity.Data == null){
                    LogEx.d("后台返回的Data为空");
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1351));
                    return;
                }
                // Records is a JSON string that is parsed separately below, so a blank string is
                // rejected before parsing.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.Data.getRecords())){
                    LogEx.d("后台返回的Records集合为空");
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1355));
                    return;
                }
                ArrayList<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> recordsBeanList = null;
                // A parse exception is only logged; recordsBeanList stays null and the null check
                // below reports it.
                try{
                    recordsBeanList = JsonUtils.fromJson(entity.Data.getRecords(), new TypeToken<ArrayList<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>>(){}.getType());
                }catch (Exception e){
                    LogEx.e("后台返回的Records序列化异常", e);
                }
                if(recordsBeanList == null){
                    LogEx.d("后台返回的Records序列化结果为null", entity.Data.getRecords());
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1354));
                    return;
                }
                switch (currentRequestMode) {
                    case REQUEST_STATUS_LOADMORE:
                        curPageNum++;
                        // An empty page on load-more switches the list to its no-more state
                        // instead of adding rows.
                        if(recordsBeanList.size() == 0) {
                            jmlcoin_bill_listview.stopLoadMoreAndNoMore();
                            ToastEx.show(TextUtils.getString(R.string.p1398));
                        }else{
                            mRecordsBeanList.addAll(recordsBeanList);
                            mAdapter.refresh();
                        }
                        break;
                    case REQUEST_STATUS_REFRESH:
                     case REQUEST_STATUS_FIRST:
                        // On refresh, an empty page only shows a message; the rows already on
                        // screen are not cleared.
                        if(recordsBeanList.size() == 0) {
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1353));
                        }else{
                            mRecordsBeanList.clear();
                            mRecordsBeanList.addAll(recordsBeanList);
                            mAdapter.refresh();
                        }
                        break;
                }

            }
        },JMLCoinRecordResponse.class)
                .addRequestParams("Row", PAGERSIZE)//默认值，每页多少行
                .addRequestParams("Page", curPageNum)
                .setIsShowDialog(false)
                .execute();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a network the screen closes before any layout is set, so none of the views below
        // are created.
        if(!NetUtils.checkNetworkIsAvailable(this)){
            ToastEx.show(R.string.info_NoNetAvailable);
            finish();
            return;
        }
        setContentView(R.layout.activity_jmlcoin);

        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                JMLCoinHomeActivity.this.onBackPressed();
            }
        });
        // 设置标题
        getTextView(R.id.txvTitle).setText(R.string.label_coin);
        // The layout's exchange button (btnRight) is JMLCoinActivity's; this home exchanges through BtnRRight1.
        getButton(R.id.btnRight).setVisibility(View.GONE);

        // The exchange-list button appears only when CM01_LesseeCM.isEnableExchangeCoin() is true;
        // its width is forced to 64dp converted to pixels.
        getButton(R.id.BtnRRight1).setVisibility(CM01_LesseeCM.isEnableExchangeCoin() ? View.VISIBLE : View.GONE);
        getButton(R.id.BtnRRight1).setText(R.string.jmlcoin_exchange_list);
        getButton(R.id.BtnRRight1).getLayoutParams().width = ScreenUtils.dip2px(64);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(mContext, ExchangeListActivity.class);
                // Both the exchange list and the settings screen are started with request code
                // 1000.
                startActivityForResult(intent, 1000);
            }
        });
        getButton(R.id.BtnRRight2).setText(R.string.jmlcoin_manager);
        getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(mContext, JMLCoinSettingActivity.class);
                startActivityForResult(intent, 1000);
            }
        });
        // The report row is shown only in builds where IS_DEV_FOR_JML or IS_DEV_FOR_JMLJXS is set.
        getView(R.id.layoutReport).setVisibility((BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) ? View.VISIBLE : View.GONE);
        getView(R.id.layoutReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(mContext,JMLB_MonthReportListActivity.class));
            }
        });
        // The divider copies the report row's visibility, so it is hidden together with the row.
        getView(R.id.line).setVisibility(getView(R.id.layoutReport).getVisibility());
        jmlcoin_bill_listview = (RefreshListViewEx) findViewById(R.id.jmlcoin_bill_listview);
        mAdapter = new BillAdapter(this, mRecordsBeanList);
        jmlcoin_bill_listview.setAdapter(mAdapter);
        jmlcoin_bill_listview.setPullRefreshEnable(true);
        jmlcoin_bill_listview.setPullLoadEnable(true);
        jmlcoin_bill_listview.setXListViewListener(new RefreshListViewEx.IXListViewListener() {

            @Override
            public void onRefresh() {
                // A refresh always restarts from page 1, so the request sends Page=1 whatever was
                // loaded before.
                curPageNum = 1;
                invokeWebApi_QueryCoinRecord(REQUEST_STATUS_REFRESH);

            }

            @Override
            public void onLoadMore() {
                // The page number is advanced before the request so that Page carries the next
                // page. For example, after page 1 it sends 2; the callback steps it back to 1 and
                // moves it to 2 again only if the page parses.
                curPageNum++;
                invokeWebApi_QueryCoinRecord(REQUEST_STATUS_LOADMORE);

            }
        });
        jmlcoin_bill_listview.setOnItemClickListener(new OnItemClickListenerEx<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id, final JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean bean) {
                // Only records with HasRecord equal to 1 open the daily list; a null bean or any
                // other value shows a message instead.
                if(bean == null || bean.HasRecord != 1){
                    ToastEx.show(TextUtils.getString(R.string.p1412));
                    return;
                }
                Intent intent = new Intent(mContext,JMLCoinDailyRecordListActivity.class);
                intent.putExtra("RecordDate",bean.RecordDate);
                startActivity(intent);
            }
        });
        // The balance request and the list refresh run separately, so either part can fail without
        // affecting the other.
        refreshCoinBalance();
        jmlcoin_bill_listview.startRefresh();
    }

    /**
     * Shows the debt amount, or else the uncollected amount, in txvPendingAmount. For example,
     * QianKuanCoin 0 and WeiShouCoin 12.5 show the WeiShou code with 12.5. When neither value is
     * above zero, the method returns early and the view keeps its layout state. The code name
     * shown is also handed to the detail screen, which uses it as the query code.
     */
    private void onCreate_initPendingAmountView(final @NonNull JMLCoinBalanceModelv2.JMLCoinBalanceData JMLCoinBalanceData) {
        String codeName;
        double Coin;
        if (JMLCoinBalanceData.getQianKuanCoin() > 0) { //欠款优先于未收
            codeName = TextUtils.valueOfNoNull(JMLCoinBalanceData.getQianKuanCode());
            Coin = JMLCoinBalanceData.getQianKuanCoin();
        } else if (JMLCoinBalanceData.getWeiShouCoin() > 0) {
            codeName = TextUtils.valueOfNoNull(JMLCoinBalanceData.getWeiShouCode());
            Coin = JMLCoinBalanceData.getWeiShouCoin();
        } else {
            return;
        }
        TextView view = (TextView) findViewById(R.id.txvPendingAmount);
        view.setVisibility(View.VISIBLE);
        view.setText(String.format("%s: ￥%s", codeName, NumberUtils.getPrice(Double.valueOf(Coin))));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen receives the amount already formatted as text, not as a
                // number.
                JMLCoinPendingAmountDetailListActivity.start(mContext, codeName, NumberUtils.getPrice(Coin));
            }
        });
    }

    @Override
    protected void onResumeNow() {
        // The unconfirmed-item badge is rechecked on every onResumeNow, but only in the two
        // report-enabled build flavors.
        if (BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
            getTextView(R.id.txvState).setVisibility(MS285_PaymentMonthlyEntity.DAO_JiFenCoin.isHadUnConfirmItem() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 刷新金币余额和昨日收益和本月收益
     */
    private void refreshCoinBalance(){
        // The callback receives the old-format balance data and converts it to the v2 model before
        // any view is updated.
        JMLCoinBalanceModel.getInstance().requestOnline(mContext, new Runnable1<JMLCoinBalanceResponse.JMLCoinBalanceDate>() {
            @Override
            public void run(JMLCoinBalanceResponse.JMLCoinBalanceDate jmlCoinBalanceDate) {
                refreshCoinBalance_onSuccess(JMLCoinBalanceModelv2.JMLCoinBalanceData.convertFromOldVersion(jmlCoinBalanceDate));
            }
        });
    }
    private void refreshCoinBalance_onSuccess(@NonNull JMLCoinBalanceModelv2.JMLCoinBalanceData entity) {
        // Yesterday's profit is animated into its view with a duration argument of 1000, while the
        // balance, available balance and last month's profit are set directly as formatted prices.
        NumAnim.startAnim(getTextView(R.id.jmlcoin_income), entity.getYesterdayProfit(), 1000);
        getTextView(R.id.jmlcoin_account_balance).setText(NumberUtils.getPrice(Double.valueOf(entity.getBalance())));
        getTextView(R.id.jmlcoin_account_balance_valid).setText(NumberUtils.getPrice(entity.getAvailableBalance()));
        getTextView(R.id.jmlcoin_month_income).setText(NumberUtils.getPrice(Double.valueOf(entity.getLastMonthProfit())));
        onCreate_initPendingAmountView(entity);
    }
}
