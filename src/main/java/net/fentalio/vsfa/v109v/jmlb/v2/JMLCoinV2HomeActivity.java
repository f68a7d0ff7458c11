/*
 * Shows a coin account home screen: balance figures for the selected coin type at the top, and a
 * paged, pull-to-refresh list of dated bill records below. onCreate wires the title bar, an
 * optional scan or exchange-code action, the list listeners and the coin-type radio group, then
 * starts a balance request and a list refresh. Each coin-type change repeats that same pair of
 * calls. List requests read curPageNum and mSelectedCoinType when the request is built, so both
 * must be set before invokeWebApi_QueryCoinRecord runs. Balance data flows through
 * refreshCoinBalance_onSuccess into the text views and the pending-amount line.
 */
package net.fentalio.vsfa.v109v.jmlb.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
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
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v030v.main.MS02_PersonEntity;
import net.fentalio.vsfa.v109v.jmlb.adapter.BillAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModelv2;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinRecordResponse;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeListActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.JMLCoinSettingActivity;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinPendingAmountDetailListActivity;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v109v.jmlb.widget.NumAnim;

public class JMLCoinV2HomeActivity extends VSfaBaseActivity {

    /**
     * Request modes passed to invokeWebApi_QueryCoinRecord; they decide whether the list's refresh
     * indicators are stopped and whether results replace or extend mRecordsBeanList.
     */
    private static final int REQUEST_STATUS_FIRST = 0;
    private static final int REQUEST_STATUS_REFRESH = 1;
    private static final int REQUEST_STATUS_LOADMORE = 2;

    /**
     * The same list instance is handed to BillAdapter, so it is cleared and filled in place and
     * the adapter is then refreshed; reassigning it would detach the adapter.
     */
    private final List<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> mRecordsBeanList = new ArrayList<>();
    /**
     * 1-based page number sent as "Page"; pull-to-refresh resets it to 1 and load-more advances it
     * only when a non-empty page arrives.
     */
    private int curPageNum = 1;
    private BillAdapter mAdapter;
    private RefreshListViewEx jmlcoin_bill_listview;
    /**
     * Sent as "Row", the number of records asked for per page.
     */
    private static final int PAGERSIZE = 15;
    /**
     * Coin type sent with both the balance and the record requests; it is replaced by the checked
     * radio button's tag and forwarded to the daily record screen.
     */
    private String mSelectedCoinType = "02";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so with no network the screen closes without building any
        // views or sending requests.
        if (!NetUtils.checkNetworkIsAvailable(this)) {
            ToastEx.show(R.string.info_NoNetAvailable);
            finish();
            return;
        }

        setContentView(R.layout.activity_jmlcoin_v2);

        initView_TitleBar();
        initView_DuiXianMaModeAction();

        jmlcoin_bill_listview = findViewById(R.id.jmlcoin_bill_listview);
        mAdapter = new BillAdapter(this, mRecordsBeanList);
        jmlcoin_bill_listview.setAdapter(mAdapter);
        jmlcoin_bill_listview.setPullRefreshEnable(true);
        jmlcoin_bill_listview.setPullLoadEnable(true);
        jmlcoin_bill_listview.setXListViewListener(new RefreshListViewEx.IXListViewListener() {
            @Override
            public void onRefresh() {
                curPageNum = 1;
                invokeWebApi_QueryCoinRecord(REQUEST_STATUS_REFRESH);
            }

            @Override
            public void onLoadMore() {
                curPageNum++;
                invokeWebApi_QueryCoinRecord(REQUEST_STATUS_LOADMORE);
            }
        });

        // Only records flagged HasRecord == 1 open the per-day detail, passing that day and the
        // current coin type; other rows, or a null row, just show a toast.
        jmlcoin_bill_listview.setOnItemClickListener(new OnItemClickListenerEx<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean recordsBean) {
                if (recordsBean != null && recordsBean.HasRecord == 1) {
                    Intent intent = new Intent(mContext, JMLCoinDailyRecordListActivity.class);
                    intent.putExtra("RecordDate", recordsBean.RecordDate);
                    intent.putExtra("CoinType", mSelectedCoinType);
                    startActivity(intent);
                } else {
                    ToastEx.show(TextUtils.getString(R.string.p1412));
                }
            }
        });

        // Initial load: the balance is requested once, and the list refresh starts on the list
        // view.
        refreshCoinBalanceByType();
        jmlcoin_bill_listview.startRefresh();

        getView(R.id.radioGroup1).setVisibility(View.VISIBLE);
        getView(R.id.topLine).setVisibility(View.VISIBLE);
        getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                View radioButton = group.findViewById(checkedId);
                // A cleared selection yields a null view, and an unchecked button is skipped, so
                // only a real selection switches the coin type and reloads both balance and
                // records.
                if (radioButton != null && ((Checkable) radioButton).isChecked()) {
                    mSelectedCoinType = TextUtils.valueOfNoNull(radioButton.getTag());
                    refreshCoinBalanceByType();
                    jmlcoin_bill_listview.startRefresh();
                }
            }
        });

        // With the single-total lessee setting or the EX_COIN_TOTAL menu, the coin-type selector
        // and its divider are hidden again, leaving the default type "02" in use.
        if(CM01_LesseeCM.isNeedExchangeNewCoinOnlyTotalOne() || MenuPermissionConfig.isCurrentRoleHaveMenu("EX_COIN_TOTAL")) {
            getView(R.id.radioGroup1).setVisibility(View.GONE);
            getView(R.id.topLine).setVisibility(View.GONE);
        }
    }

    /**
     * Multi-coin-type support depends only on whether the current role has the "JMLB02" menu.
     */
    public static boolean isEnableJMLMPMutiCoinType() {
        return MenuPermissionConfig.isCurrentRoleHaveMenu("JMLB02");
    }

    private void initView_TitleBar()
    {
        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_coin);
        // In exchange-code mode the first right button links to the H5 exchange details; otherwise
        // it shows the exchange list or a lessee-configured link.
        if(CM01_LesseeCM.isEnableDuiHuanMaMode()) {
            initView_TitleBar_btnRight1_DuiXianMaMode();
        } else {
            initView_TitleBar_btnRight1();
        }


        getButton(R.id.BtnRRight2).setText(R.string.jmlcoin_manager);
        getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, JMLCoinSettingActivity.class);
                // The settings screen and the exchange list both start with request code 1000.
                startActivityForResult(intent, 1000);
            }
        });
    }

    private void initView_TitleBar_btnRight1()
    {
        // Hidden unless exchange is enabled for the lessee; its width is fixed at 64dp, converted
        // to pixels, to fit the label.
        getButton(R.id.BtnRRight1).setVisibility(CM01_LesseeCM.isEnableExchangeCoin() ? View.VISIBLE : View.GONE);
        getButton(R.id.BtnRRight1).getLayoutParams().width = ScreenUtils.dip2px(64);

        // A configured pair overrides the default button: the key becomes the label and web-page
        // title, and the value is a path resolved by ServerConfig into a full URL.
        final KeyValueEntity coinHomeRightButton = CM01_LesseeCM.getCoinHomeRightButtonNameAndUrl();
        if (coinHomeRightButton != null) {
            getButton(R.id.BtnRRight1).setText(coinHomeRightButton.getKey());
            getButton(R.id.BtnRRight1).setOnClickListener(view -> {
                final Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url",  ServerConfig.getWebServiceUrl(coinHomeRightButton.getValue(), null));
                intent.putExtra("title", coinHomeRightButton.getKey());
                mContext.startActivity(intent);
            });
        } else {
            getButton(R.id.BtnRRight1).setText(R.string.jmlcoin_exchange_list);
            getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ExchangeListActivity.class);
                    startActivityForResult(intent, 1000);
                }
            });
        }
    }

    /**
     * Hash-routed H5 base path; a page route is appended and the result is resolved against the
     * web service URL before WebActivity loads it.
     */
    private static final String H5_URL_DUIXIANMODE = "/H5/Module/GoldCoins/GoldCoins.dist/#/";
    private void initView_DuiXianMaModeAction()
    {
        // The action bar stays hidden unless exchange-code mode is on.
        if(!CM01_LesseeCM.isEnableDuiHuanMaMode()) return;
        // In the two flagged dev builds, a duty listed in the main server's configured list gets
        // no action bar, even in exchange-code mode.
        if((BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) &&
                CM01_LesseeCM.getListOnlyFromMainServer("新积分模块扫一扫职务黑名单")
                        .contains(VSfaConfig.getCurrentDutyId())){
            return;
        }
        getView(R.id.layoutAction).setVisibility(View.VISIBLE);
        // The same role check picks both the label and the H5 route, so users for whom isJXS4jmlyp
        // is true get the code-display page and all others get the scan page.
        getTextView(R.id.btnOpen).setText(MS02_PersonEntity.Dao.isJXS4jmlyp() ? "出示兑换码" : "扫一扫");
        getTextView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
               final String url = H5_URL_DUIXIANMODE + (MS02_PersonEntity.Dao.isJXS4jmlyp() ? "pages/detail/ercode" : "pages/app/scan");
                final Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url", ServerConfig.getWebServiceUrl(url, null));
                startActivity(intent);
            }
        });

    }

    private void initView_TitleBar_btnRight1_DuiXianMaMode()
    {
        getButton(R.id.BtnRRight1).setVisibility(View.VISIBLE);
        getButton(R.id.BtnRRight1).getLayoutParams().width = ScreenUtils.dip2px(64);
        getButton(R.id.BtnRRight1).setText("兑换明细");
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direction of the detail list follows the same role check: CoinIn when
                // isJXS4jmlyp is true, CoinOut otherwise.
                String url = H5_URL_DUIXIANMODE + (MS02_PersonEntity.Dao.isJXS4jmlyp() ? "pages/list/CoinIn" : "pages/list/CoinOut");
                final Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url", ServerConfig.getWebServiceUrl(url, null));
                startActivity(intent);
            }
        });
    }

    /**
     * Loads one page of bill records. The "Page" parameter is read when the request is built, so
     * for load-more it already holds the incremented value. The callback undoes that increment
     * first and redoes it only on a non-empty page. Example: after page 1, load-more sets 2 and
     * requests Page=2; the callback drops it back to 1, and 15 records raise it to 2 again. An
     * error or empty result leaves it at 1, so the next load-more asks for page 2 again.
     */
    private void invokeWebApi_QueryCoinRecord(int currentRequestMode) {
        new AsyncGetInterface<JMLCoinRecordResponse>(getApplicationContext(), "JML.CoinV2.QueryRecordList", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<JMLCoinRecordResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable JMLCoinRecordResponse response) {
                // The pull indicators are stopped for refresh and load-more results, including
                // failures, so the list never stays in a loading state.
                if (currentRequestMode != REQUEST_STATUS_FIRST) {
                    jmlcoin_bill_listview.stopRefresh();
                    jmlcoin_bill_listview.stopLoadMore();
                    jmlcoin_bill_listview.setRefreshTime("刚刚");
                }

                if (currentRequestMode == REQUEST_STATUS_LOADMORE) {
                    curPageNum--;
                }

                if (response == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }

                // A 500 result code is logged with the whole response and closes the screen,
                // unlike other errors, which only show the server's message.
                if (response.ResultCode == 500) {
                    LogEx.w("JML.CoinV2.QueryRecordList", "ResultCode == 500", JsonUtils.toJson(response));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    finish();
                    return;
                }

                if (response.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), response.Message);
                    return;
                }

                if (response.Data == null) {
                    LogEx.d("后台返回的Data为空");
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1351));
                    return;
                }

                // Records arrive as a JSON string rather than a parsed list, so a blank string is
                // rejected here before Gson parsing.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(response.Data.getRecords())) {
                    LogEx.d("后台返回的Records集合为空");
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1355));
                    return;
                }

                ArrayList<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> records = null;
                try {
                    // A TypeToken carries the generic element type so Gson builds RecordsBean
                    // items; a parse exception is logged and leaves records null, which the next
                    // check reports.
                    Type type = new TypeToken<ArrayList<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>>() {
                    }.getType();
                    records = JsonUtils.fromJson(response.Data.getRecords(), type);
                } catch (Exception ex) {
                    LogEx.e("后台返回的Records序列化异常", ex);
                }
                if (records == null) {
                    LogEx.d("后台返回的Records序列化结果为null", response.Data.getRecords());
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1354));
                    return;
                }

                switch (currentRequestMode) {
                    case REQUEST_STATUS_FIRST:
                    case REQUEST_STATUS_REFRESH:
                        // An empty first page still clears the old rows, so switching to a coin
                        // type with no records does not leave the previous type's bills on screen.
                        if (records.size() == 0) {
                            mRecordsBeanList.clear();
                            mAdapter.refresh();
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1353));
                        } else {
                            mRecordsBeanList.clear();
                            mRecordsBeanList.addAll(records);
                            mAdapter.refresh();
                        }
                        break;
                    case REQUEST_STATUS_LOADMORE:
                        // An empty later page marks the list as having no more data and keeps the
                        // page number at the last page that loaded.
                        if (records.size() == 0) {
                            jmlcoin_bill_listview.stopLoadMoreAndNoMore();
                            ToastEx.show(TextUtils.getString(R.string.p1398));
                        } else {
                            curPageNum++;
                            mRecordsBeanList.addAll(records);
                            mAdapter.refresh();
                        }
                }
            }
        }, JMLCoinRecordResponse.class)
                .addRequestParams("Row", PAGERSIZE)
                .addRequestParams("Page", curPageNum)
                .addRequestParams("CoinType", mSelectedCoinType)
                .setIsShowDialog(false)
                .execute();

    }

    /**
     * The balance model fetches figures online for the current coin type, and the callback
     * forwards the result to the views.
     */
    private void refreshCoinBalanceByType() {
        JMLCoinBalanceModelv2.getInstance().requestOnline(mContext,
                mSelectedCoinType,
                new Runnable1<JMLCoinBalanceModelv2.JMLCoinBalanceData>() {
                    @Override
                    public void run(JMLCoinBalanceModelv2.JMLCoinBalanceData responseData) {
                        refreshCoinBalance_onSuccess(responseData);
                    }
                });
    }

    private void refreshCoinBalance_onSuccess(JMLCoinBalanceModelv2.JMLCoinBalanceData responseData) {
        // Yesterday's profit is animated with a duration argument of 1000; the other figures are
        // set directly through NumberUtils.getPrice.
        NumAnim.startAnim(getTextView(R.id.jmlcoin_income), responseData.getYesterdayProfit(), 1000);
        getTextView(R.id.jmlcoin_account_balance).setText(NumberUtils.getPrice(responseData.getBalance()));
        getTextView(R.id.jmlcoin_account_balance_valid).setText(NumberUtils.getPrice(responseData.getAvailableBalance()));
        getTextView(R.id.jmlcoin_month_income).setText(NumberUtils.getPrice(responseData.getLastMonthProfit()));
        onCreate_initPendingAmountView(responseData);
    }

    /**
     * Only one pending line is shown. For example, an owed amount of 0 with an uncollected amount
     * of 3 shows the uncollected code and 3. The chosen name and amount are final so the click
     * listener can capture them and open the detail list with the same values.
     */
    private void onCreate_initPendingAmountView(JMLCoinBalanceModelv2.JMLCoinBalanceData responseData) {
        final String name;
        final double coin;
        // Owed coin takes priority over uncollected coin; when neither is positive the view is
        // hidden.
        if (responseData.getQianKuanCoin() > 0) {
            name = TextUtils.valueOfNoNull(responseData.getQianKuanCode());
            coin = responseData.getQianKuanCoin();
        } else if (responseData.getWeiShouCoin() > 0) {
            name = TextUtils.valueOfNoNull(responseData.getWeiShouCode());
            coin = responseData.getWeiShouCoin();
        } else {
            findViewById(R.id.txvPendingAmount).setVisibility(View.GONE);
            return;
        }

        final TextView txvPendingAmount = (TextView) findViewById(R.id.txvPendingAmount);
        txvPendingAmount.setVisibility(View.VISIBLE);
        // The text takes the form "name: ￥amount", and a null code becomes the text from
        // valueOfNoNull rather than failing.
        txvPendingAmount.setText(String.format("%s: ￥%s", name, NumberUtils.getPrice(coin)));
        txvPendingAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JMLCoinPendingAmountDetailListActivity.start(mContext, name, NumberUtils.getPrice(coin));
            }
        });
    }
}
