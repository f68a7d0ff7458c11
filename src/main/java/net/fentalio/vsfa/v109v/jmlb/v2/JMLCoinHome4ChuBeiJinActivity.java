/*
 * Home screen of the coin account of type "05": an animated balance at the top and a paged record
 * list below with pull-to-refresh and load-more. onCreate stops early when there is no network,
 * wires the title buttons, the recharge button and the list, then calls forceRefresh to load both
 * balance and records. curPageNum is shared between the list listener and the reply callback: the
 * listener sets it before each request and the callback steps it back when a load-more fails.
 * Tapping a day that has records opens JMLCoinDailyRecordListActivity with that date and coin type
 * "05"; the history and recharge buttons open web pages.
 */
package net.fentalio.vsfa.v109v.jmlb.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v109v.jmlb.adapter.BillAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModelv2;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinRecordResponse;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v109v.jmlb.widget.NumAnim;

/**
 * 出杯金账户首页
 */
public class JMLCoinHome4ChuBeiJinActivity extends VSfaBaseActivity {
    /** 出杯金类型 */
    private static final String mSelectedCoinType = "05";

    /**
     * Request modes for invokeWebApi_QueryCoinRecord; REQUEST_STATUS_FIRST leaves the list's
     * indicators alone, the other two stop them when the reply arrives.
     */
    private static final int REQUEST_STATUS_FIRST  = 0;
    private static final int REQUEST_STATUS_REFRESH  = 1;
    private static final int REQUEST_STATUS_LOADMORE = 2;
    /**
     * Rows per page, sent as "Row" with the 1-based "Page".
     */
    private static final int PAGERSIZE = 15;

    /**
     * 1-based page sent with each record request; onRefresh resets it to 1 and onLoadMore
     * increments it before calling.
     */
    private int curPageNum = 1;
    private BillAdapter mAdapter;
    /**
     * The same list object is handed to BillAdapter, so editing it and then calling
     * mAdapter.refresh() updates the rows; final keeps that shared reference fixed.
     */
    private final List<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> mRecordsBeanList = new ArrayList<>();


    private RefreshListViewEx jmlcoin_bill_listview;

    /**
     * Reloads balance and records together; called at the end of onCreate and when the recharge
     * page returns.
     */
    private void forceRefresh()
    {
        refreshCoinBalance();//额度
        jmlcoin_bill_listview.startRefresh();//流水
    }

    private void invokeWebApi_QueryCoinRecord(final int currentRequestMode) {
        // No dialog is shown, since the list view shows its own refresh and load-more indicators.
        new AsyncGetInterface<JMLCoinRecordResponse>(getApplicationContext(), "JML.CoinV2.QueryRecordList", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<JMLCoinRecordResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable JMLCoinRecordResponse result) {
                // Indicators are stopped before any result check so they never stay spinning on an
                // error.
                if (currentRequestMode != REQUEST_STATUS_FIRST) {
                    jmlcoin_bill_listview.stopRefresh();
                    jmlcoin_bill_listview.stopLoadMore();
                    jmlcoin_bill_listview.setRefreshTime("刚刚");
                }
                if (result == null) {
                    // Stepping back after a failed load-more makes the next pull ask for the same
                    // page again, e.g. page 3 fails, curPageNum returns to 2, and the next
                    // onLoadMore requests 3 again.
                    if (currentRequestMode == REQUEST_STATUS_LOADMORE) curPageNum--;
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (result.ResultCode == 500) {
                    LogEx.w("JML.CoinV2.QueryRecordList", "ResultCode == 500", JsonUtils.toJson(result));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    // Code 500 logs the reply and closes the account screen.
                    finish();
                } else if (result.isResultHadError()) {
                    if (currentRequestMode == REQUEST_STATUS_LOADMORE) curPageNum--;
                    MessageUtils.showOkMessageBox(mActivity, TextUtils.getString(R.string.label_message), result.Message);
                } else {
                    ArrayList<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> jmlCoinRecordBeanArrayList = null;
                    // These early returns leave the list rows as they were.
                    if (result.Data == null) {
                        LogEx.d("后台返回的Data为空");
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1351));
                        return;
                    } else if (TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.getRecords())) {
                        LogEx.d("后台返回的Records集合为空");
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1355));
                        return;
                    } else {
                        try {
                            jmlCoinRecordBeanArrayList =
                                    JsonUtils.fromJson(result.Data.getRecords(), new TypeToken<ArrayList<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>>() {
                                    }.getType());
                        } catch (Exception ex) {
                            LogEx.e("后台返回的Records序列化异常", ex);
                        }
                        if (jmlCoinRecordBeanArrayList == null) {
                            LogEx.d("后台返回的Records序列化结果为null", result.Data.getRecords());
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1354));
                            return;
                        }
                    }
                    switch (currentRequestMode) {
                        case REQUEST_STATUS_LOADMORE:
                            // An empty page ends paging through stopLoadMoreAndNoMore; otherwise
                            // the rows are appended after those already shown.
                            if (jmlCoinRecordBeanArrayList.size() == 0) {
                                jmlcoin_bill_listview.stopLoadMoreAndNoMore();
                                ToastEx.show(TextUtils.getString(R.string.p1398));
                            } else {
                                mRecordsBeanList.addAll(jmlCoinRecordBeanArrayList);
                                mAdapter.refresh();
                            }
                            break;
                        case REQUEST_STATUS_FIRST:
                        case REQUEST_STATUS_REFRESH:
                            // An empty first page only toasts and keeps any rows already shown; a
                            // non-empty one replaces them all.
                            if (jmlCoinRecordBeanArrayList.size() == 0) {
                                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1353));
                            } else {
                                mRecordsBeanList.clear();
                                mRecordsBeanList.addAll(jmlCoinRecordBeanArrayList);
                                mAdapter.refresh();
                            }
                            break;
                    }
                }
            }
        }, JMLCoinRecordResponse.class)
                .addRequestParams("Row", PAGERSIZE)
                .addRequestParams("Page", curPageNum)
                .addRequestParams("CoinType",mSelectedCoinType)
                .setIsShowDialog(false)
                .execute();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView; finish plus return keeps the rest of onCreate, including
        // the first requests, from running.
        if(!NetUtils.checkNetworkIsAvailable(this))
        {
            ToastEx.show(R.string.info_NoNetAvailable);
            this.finish();
            return;
        }
        setContentView(R.layout.activity_jmlcoin_chubeijin);

        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JMLCoinHome4ChuBeiJinActivity.this.onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_chubeijin_main_title);
        getButton(R.id.BtnRRight1).setText("历史");
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(JMLCoinHome4ChuBeiJinActivity.this.mContext, WebActivity.class);
				intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/JML/ICBC/history.aspx", null));
				intent.putExtra("title", "充值历史");
				JMLCoinHome4ChuBeiJinActivity.this.mContext.startActivity(intent);
            }
        });
        // Hidden and given an empty click handler, so this button has no effect.
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
        getButton(R.id.BtnRRight2).setText("设置");
        getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        //按配置决定是否显示充值按钮
    	getView(R.id.btnRecharge).setVisibility(CM01_LesseeCM.isNeedShowChuBeiJinChargeButton() ? View.VISIBLE : View.GONE);
        // Whatever the recharge page returns, the listener reloads both balance and records
        // through forceRefresh, ignoring requestCode and data.
        getView(R.id.btnRecharge).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/JML/ICBC/epayment.aspx", null));
				intent.putExtra("title", "充值");
				startActivityForResult(intent,new AvoidOnActivityResultListener(){
					@Override
					public void onActivityResult(int requestCode, Intent data) {
						forceRefresh();
					}
				});
            }
        });

        jmlcoin_bill_listview = (RefreshListViewEx)findViewById(R.id.jmlcoin_bill_listview);

        jmlcoin_bill_listview.setAdapter(mAdapter = new BillAdapter(this, mRecordsBeanList));
        jmlcoin_bill_listview.setPullRefreshEnable(true);
        jmlcoin_bill_listview.setPullLoadEnable(true);
        jmlcoin_bill_listview.setXListViewListener(new RefreshListViewEx.IXListViewListener() {
            @Override
            public void onLoadMore() {
                // Incremented before the request; the callback undoes this when the load fails.
                curPageNum++;
                invokeWebApi_QueryCoinRecord(REQUEST_STATUS_LOADMORE);
            }

            @Override
            public void onRefresh() {
                curPageNum = 1;
                invokeWebApi_QueryCoinRecord(REQUEST_STATUS_REFRESH);
            }



        });
        jmlcoin_bill_listview.setOnItemClickListener(new OnItemClickListenerEx<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean obj) {
                // Rows without a record object, or whose HasRecord is not 1, show a toast instead
                // of opening the day view.
                if(obj == null || obj.HasRecord != 1)
                {
                    ToastEx.show(TextUtils.getString(R.string.p1412));
                    return;
                }
                Intent intent = new Intent(mActivity, JMLCoinDailyRecordListActivity.class);
                intent.putExtra(JMLCoinDailyRecordListActivity.EXTRA_KEY_STR_RECORD_DATE , obj.RecordDate);
                intent.putExtra(JMLCoinDailyRecordListActivity.EXTRA_KEY_STR_COIN_TYPE, mSelectedCoinType);
                startActivity(intent);
            }
        });

        // First load of both parts once all views and listeners are in place.
        forceRefresh();
    }

    private void refreshCoinBalance()
    {
         // Asks the shared JMLCoinBalanceModelv2 instance for the balance of coin type "05"; the
         // Runnable1 callback passes the data to refreshCoinBalance_onSuccess.
         JMLCoinBalanceModelv2.getInstance().requestOnline(mContext, JMLCoinHome4ChuBeiJinActivity.mSelectedCoinType, new Runnable1<JMLCoinBalanceModelv2.JMLCoinBalanceData>() {
                    public void run(JMLCoinBalanceModelv2.JMLCoinBalanceData data) {
                    	refreshCoinBalance_onSuccess(data);                      
                    }
                });
    }

    private void refreshCoinBalance_onSuccess(JMLCoinBalanceModelv2.JMLCoinBalanceData data) {
        // Animates the balance label to the new value over 1000 ms.
        NumAnim.startAnim(getTextView(R.id.jmlcoin_income) , data.getBalance() , 1000L , false);//积分动画
    }
}
