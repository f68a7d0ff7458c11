/*
 * Shows one day's income and payout records for a coin account and lets the user step one day back
 * or forward. onCreate reads the date extra, builds the views, then calls
 * showCurrentDateDetailInfo(0), which shifts the stored date, zeroes the totals and sends the
 * request through invokeWebApi. The reply callback parses the JSON record list, adds positive coin
 * values into income and the rest into payout, and replaces the adapter's items.
 * mCurrentRecordDate is the state every step shares, so it must hold a yyyy-MM-dd date for any
 * load to run.
 */
package net.fentalio.vsfa.v109v.jmlb.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.adapter.DetailsAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.BillingDetailsResponse;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinDailyRecordDetailActivity;

/**
 * 积分账单-收入支出明细
 */
public class JMLCoinDailyRecordListActivity extends VSfaBaseActivity{

    //日期 String
    public static final String EXTRA_KEY_STR_RECORD_DATE= "RecordDate";
    /**
     * Coin type extra; getCoinType reads it back, and whether it is blank decides which server
     * method invokeWebApi calls.
     */
    public static final String EXTRA_KEY_STR_COIN_TYPE ="CoinType";
    private DetailsAdapter mAdapter;

    /**
     * The day on screen as yyyy-MM-dd; it is moved in place before each request, so the label and
     * field keep the new day even when the load fails.
     */
    private String mCurrentRecordDate;

    /**
     * Read again on every call rather than cached; a missing or blank value makes invokeWebApi use
     * "JML.Coin.QueryRecordDetail" instead of the V2 method.
     */
    private String getCoinType() {
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_COIN_TYPE);
    }


    /**
     * Must run before initView, which writes mCurrentRecordDate into the date label.
     */
    private void initData() {
        Intent intent = getIntent();
        mCurrentRecordDate = intent.getStringExtra(EXTRA_KEY_STR_RECORD_DATE);
    }

    private void initView() {
        setContentView(R.layout.activity_billing_details);

        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //标题栏
        getTextView(R.id.txvTitle).setText("积分收支明细");

        //上一天
        getView(R.id.txvPreDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrentDateDetailInfo(-1);
            }
        });
        getTextView(R.id.txvCurrentDate).setText(mCurrentRecordDate);
        //下一天
        getView(R.id.txvNextDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrentDateDetailInfo(1);
            }
        });
        //收入支出
        getListView(R.id.jmlcoin_detail_listview).setAdapter(mAdapter = new DetailsAdapter(this,new ArrayList<BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean>()));
        // Rows whose getHasDetail() is 0 ignore the tap; any other value opens the detail screen,
        // passing only the record id.
        getListView(R.id.jmlcoin_detail_listview).setOnItemClickListener(new OnItemClickListenerEx<BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean obj) {
                if(obj.getHasDetail() == 0) return;
                Intent intent = new Intent(getApplicationContext(), JMLCoinDailyRecordDetailActivity.class);
                intent.putExtra("RecordId" , obj.getRecordId());
                startActivity(intent);
            }
        });
    }
    private void invokeWebApi(String queryDate) {
        // The same blank check on getCoinType picks the endpoint, and the coin type is also sent
        // as a request parameter.
        new AsyncGetInterface<BillingDetailsResponse>(this, TextUtils.isEmptyOrOnlyWhiteSpace(getCoinType()) ? "JML.Coin.QueryRecordDetail" : "JML.CoinV2.QueryRecordDetail", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<BillingDetailsResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable BillingDetailsResponse result) throws Exception {
                // A null reply is treated as a network failure: only a toast, so the list keeps
                // its rows and the totals stay at the zero set before the request.
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (result.ResultCode == 500) {
                    LogEx.w("JML.Coin.QueryRecordDetail", "ResultCode == 500", JsonUtils.toJson(result));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    finish();
                } else if (result.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), result.Message);
                } else {
                    ArrayList<BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean> jmlCoinRecordBeanArrayList = null;
                    if (result.Data == null) {
                        LogEx.d("后台返回的Data为空");
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1351));
                        // Clearing here stops the previous day's rows from showing under the new
                        // date when the server has nothing.
                        mAdapter.getOriginaItems().clear();
                        mAdapter.refresh();
                        return;
                    } else if (TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.getDetailRecords())) {
                        LogEx.d("后台返回的Records集合为空");
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1355));
                        mAdapter.getOriginaItems().clear();
                        mAdapter.refresh();
                        return;
                    } else {
                        try {
                            jmlCoinRecordBeanArrayList =
                                    JsonUtils.fromJson(result.Data.getDetailRecords(), new TypeToken<ArrayList<BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean>>() {
                                    }.getType());
                        } catch (Exception ex) {
                            LogEx.e("后台返回的Records序列化异常", ex);
                        }
                        // Parsing errors are caught above and end up here as null; this path
                        // toasts and returns without touching the adapter.
                        if (jmlCoinRecordBeanArrayList == null) {
                            LogEx.d("后台返回的Records序列化结果为null", result.Data.getDetailRecords());
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1354));
                            return;
                        }
                    }


                    // Sums for the header, e.g. coins "1,200.50", "-30" and "0" give income
                    // 1200.50 and payout -30; commas are stripped first so thousands separators
                    // still parse.
                    BigDecimal income = BigDecimal.ZERO;
                    BigDecimal payout = BigDecimal.ZERO;
                    for (BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean detailRecordsBean : jmlCoinRecordBeanArrayList) {
                        String coin = TextUtils.valueOfNoNull(detailRecordsBean.getCoin()).replaceAll(",", "").trim();
                        BigDecimal coinValue = Utils.obj2BigDecimal(coin, 0.0);
                        // The sign test uses doubleValue; zero takes the payout branch but adds
                        // nothing, so payout is the negative total.
                        if (coinValue.doubleValue() > 0) {
                            income = income.add(coinValue);
                        } else {
                            payout = payout.add(coinValue);
                        }
                    }
                    getTextView(R.id.txvIncome).setText(NumberUtils.getPrice(income));
                    getTextView(R.id.txvPayout).setText(NumberUtils.getPrice(payout));
                    // Replaces rather than appends, since each request covers exactly one day.
                    mAdapter.getOriginaItems().clear();
                    mAdapter.getOriginaItems().addAll(jmlCoinRecordBeanArrayList);
                    mAdapter.refresh();
                }
            }
        }, BillingDetailsResponse.class)
                .addRequestParams("OperateDate",queryDate)
                .addRequestParams("CoinType",getCoinType())
                .setDialogMessage("获取数据中...")
                .execute();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initData();
        this.initView();
        // A delta of 0 loads the date from the intent unchanged, after reformatting it as
        // yyyy-MM-dd.
        this.showCurrentDateDetailInfo(0);
    }

    /**
     *
     * @param dayDelta 0 表示不变化，-1 表示比当前日期小一天，1表示比当前日期大一天
     */
    private void showCurrentDateDetailInfo(int dayDelta) {
        try {
            // Calendar.add rolls over month and year, so stepping -1 from the first of a month
            // gives the last day of the month before.
            Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mCurrentRecordDate);
            calendar.add(Calendar.DATE, dayDelta);
            mCurrentRecordDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar);
            getTextView(R.id.txvCurrentDate).setText(mCurrentRecordDate);
            // Totals are zeroed before the request, so a failed or empty load never shows the
            // previous day's sums. The list itself is replaced on success and cleared when the day has no records.
            getTextView(R.id.txvIncome).setText(NumberUtils.getPrice(Integer.valueOf(0)));
            getTextView(R.id.txvPayout).setText(NumberUtils.getPrice(Integer.valueOf(0)));
            invokeWebApi(mCurrentRecordDate);
        } catch (ParseException e) {
            // A date that does not match yyyy-MM-dd ends here with an error box; no request is
            // sent.
            LogEx.e("无法正常显示明细", "因为日期格式有误", mCurrentRecordDate, e);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1080), TextUtils.getString(R.string.h1187) + mCurrentRecordDate, false);
        }
    }

}
