/*
 * Shows one day's coin income and expense records fetched from the JML.Coin.QueryRecordDetail web
 * interface. The date comes from the RecordDate intent extra, and the previous and next buttons
 * shift it by one day through showCurrentDateDetailInfo, which resets the totals and list and then
 * calls invokeWebApi. The response's record JSON is parsed into beans, summed into income and
 * payout totals, and loaded into the adapter. Tapping a record that has details opens
 * RouteWorkAwardDetailActivity with its id.
 */
package net.fentalio.vsfa.v109v.jmlb;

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

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.AsyncGetInterface;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.adapter.DetailsAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.BillingDetailsRequest;
import net.fentalio.vsfa.v109v.jmlb.entity.BillingDetailsResponse;

/**
 * 金币明细界面
 */
public class BillingDetailsActivity extends VSfaBaseActivity {

    /**
     * Intent extra key for the starting date, which must be in yyyy-MM-dd form because
     * showCurrentDateDetailInfo parses it with that pattern.
     */
    public static final String EXTRA_KEY_STR_RECORD_DATE = "RecordDate";
    /**
     * Date currently shown; each previous or next tap replaces it with the shifted date, so steps
     * accumulate from the last shown day.
     */
    private String mCurrentRecordDate;
    private DetailsAdapter mAdapter;

    /**
     * Must run before initView, which writes this date into the title row, and before the first
     * showCurrentDateDetailInfo call that parses it.
     */
    private void initData() {
        mCurrentRecordDate = getIntent().getStringExtra(EXTRA_KEY_STR_RECORD_DATE);
    }

    private void initView() {
        setContentView(R.layout.activity_billing_details);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText("金币收支明细");
        getView(R.id.txvPreDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrentDateDetailInfo(-1);
            }
        });
        getTextView(R.id.txvCurrentDate).setText(mCurrentRecordDate);
        getView(R.id.txvNextDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrentDateDetailInfo(1);
            }
        });
        // The adapter starts empty; results are later copied into its original item list and shown
        // through refresh.
        getListView(R.id.jmlcoin_detail_listview).setAdapter(mAdapter = new DetailsAdapter(this, new ArrayList<>()));
        getListView(R.id.jmlcoin_detail_listview).setOnItemClickListener(new OnItemClickListenerEx<BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean>(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean item) {
                // Records whose HasDetail is 0 do nothing on tap; any other value opens the detail
                // screen with the RecordId.
                if(item.getHasDetail() == 0){
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), RouteWorkAwardDetailActivity.class);
                intent.putExtra("RecordId",item.getRecordId());
                startActivity(intent);
            }
        });
    }

    private void invokeWebApi(String date) {
        BillingDetailsRequest.ParametersBean parametersBean = new BillingDetailsRequest.ParametersBean();
        parametersBean.setOperateDate(date);
        BillingDetailsRequest request = new BillingDetailsRequest();
        request.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        request.setDomainID(VSfaApplication.getInstance().getLoginEntity().getDomainID());
        request.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        request.setParameters(parametersBean);
        AsyncGetInterface agi = new AsyncGetInterface<>(this, "JML.Coin.QueryRecordDetail", request, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<BillingDetailsResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable BillingDetailsResponse responseData) throws Exception {
                // A null response shows a retry message, a 500 code logs the whole response and
                // closes the screen, code 0 is handled as success, and any other code shows the
                // server's Message in a dialog.
                if (responseData == null) {
                    ToastEx.makeTextAndShowLong("没有获取到相关信息.请稍后重试");
                } else if (responseData.ResultCode == 500) {
                    LogEx.w("JML.Coin.QueryRecordDetail", "ResultCode == 500", JsonUtils.toJson(responseData));
                    ToastEx.makeTextAndShowLong("服务器500错误!");
                    finish();
                } else if (responseData.ResultCode < 100 && responseData.ResultCode == 0) {
                    if (responseData.Data == null) {
                        LogEx.d("后台返回的Data为空");
                        ToastEx.makeTextAndShowLong("服务器返回的数据为空");
                        return;
                    }
                    // DetailRecords arrives as a JSON string, so a blank value is reported as an
                    // empty collection and parsing is skipped.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(responseData.Data.getDetailRecords())) {
                        LogEx.d("后台返回的Records集合为空");
                        ToastEx.makeTextAndShowLong("服务器返回的集合为空");
                        return;
                    }
                    ArrayList<BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean> list = null;
                    // A parse exception is only logged here and leaves list null, which the next
                    // check reports as an unrecognised result.
                    try {
                        list = JsonUtils.fromJson(responseData.Data.getDetailRecords(),
                                new TypeToken<ArrayList<BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean>>() {
                                }.getType());
                    } catch (Exception e) {
                        LogEx.e("后台返回的Records序列化异常", e);
                    }
                    if (list == null) {
                        LogEx.d("后台返回的Records序列化结果为null", responseData.Data.getDetailRecords());
                        ToastEx.makeTextAndShowLong("服务器返回的结果无法识别!");
                        return;
                    }
                    //统计金额
                    BigDecimal incomeTotal = BigDecimal.ZERO;//收入
                    BigDecimal payoutTotal = BigDecimal.ZERO;//支出
                    for (BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean bean : list) {
                        // Thousands separators and surrounding spaces are removed before
                        // conversion. Values above zero count as income and all others, zero
                        // included, as payout, so payout sums negatives: coins "1,200.50", "-300"
                        // and "0" give income 1200.50 and payout -300.
                        BigDecimal bigDecimal = Utils.obj2BigDecimal(TextUtils.valueOfNoNull(bean.getCoin()).replaceAll(",","").trim(), 0D);
                        if(bigDecimal.doubleValue()>0){
                            incomeTotal = incomeTotal.add(bigDecimal);
                        }else {
                            payoutTotal = payoutTotal.add(bigDecimal);
                        }
                    }
                    getTextView(R.id.txvIncome).setText(NumberUtils.getPrice(incomeTotal));
                    getTextView(R.id.txvPayout).setText(NumberUtils.getPrice(payoutTotal));

                    // 刷新列表
                    mAdapter.getOriginaItems().clear();
                    mAdapter.getOriginaItems().addAll(list);
                    mAdapter.refresh();
                } else {
                    MessageUtils.showOkMessageBox(BillingDetailsActivity.this, "信息", responseData.Message);
                }
            }
        }, BillingDetailsResponse.class);
        agi.setDialogMessage("获取数据中...");
        // The request runs asynchronously, so showCurrentDateDetailInfo returns before the
        // callback fills the totals and the list.
        agi.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
        // An offset of 0 reformats the starting date and loads it; the buttons then pass -1 and 1.
        showCurrentDateDetailInfo(0);
    }

    private void showCurrentDateDetailInfo(int amount){
        try {
            Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", mCurrentRecordDate);
            // Calendar.add rolls over month and year, so stepping forward from the last day of a
            // month gives the first day of the next.
            calendar.add(Calendar.DATE,amount);
            mCurrentRecordDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",calendar);
            getTextView(R.id.txvCurrentDate).setText(mCurrentRecordDate);
            // Totals and the list are reset before the request, so they read zero and empty if
            // the request fails or returns nothing.
            getTextView(R.id.txvIncome).setText(NumberUtils.getPrice(0));
            getTextView(R.id.txvPayout).setText(NumberUtils.getPrice(0));
            mAdapter.getOriginaItems().clear();
            mAdapter.refresh();
            invokeWebApi(mCurrentRecordDate);
        } catch (ParseException e) {
            LogEx.e("无法正常显示明细","因为日期格式有误", mCurrentRecordDate, e);
            MessageUtils.showErrorMessageBox(this, "无法正常显示明细", "因为日期格式有误：" + mCurrentRecordDate, false);
        }
    }
}
