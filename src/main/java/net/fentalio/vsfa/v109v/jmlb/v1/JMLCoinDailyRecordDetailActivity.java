/*
 * Shows the score breakdown for one record. onCreate reads the RecordId extra and binds an adapter
 * to a shared list, then invokeAsync queries JML.Coin.QueryScore with that ID. The callback parses
 * the JSON strings inside Data into work-score rows, a totals footer and a summary of coin, grader
 * and phone. The list and views must exist before the query starts, because the callback appends
 * to that list and writes to those views.
 */
package net.fentalio.vsfa.v109v.jmlb.v1;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.adapter.JMLCoinDailyRecordDetailAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.RouteWorkAwardDetailResponse;
import net.fentalio.vsfa.v109v.jmlb.widget.RouteListViewEx;

/**
 * 某条记录的评分明细
 */
public class JMLCoinDailyRecordDetailActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<RouteWorkAwardDetailResponse> {

    /**
     * The interface name is handed to AsyncGetInterface as its url argument.
     */
    private static final String url = "JML.Coin.QueryScore";

    private RouteListViewEx jmlcoin_work_detail_listview;

    /**
     * The same list object is given to the adapter in onCreate. The callback appends to it and
     * then refreshes, so replacing this reference would leave the adapter showing a stale list.
     */
    private List<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean> mWorkScoresBeanList;

    private JMLCoinDailyRecordDetailAdapter mRouteWorkAdapter;
    private TextViewEx jmlcoin_route_gradingPeople;
    private TextViewEx jmlcoin_route_phone;
    /**
     * Read from the "RecordId" extra and sent as the "RecordID" request parameter, so the two keys
     * differ in case.
     */
    private String recordId;

    /**
     * Passes this activity as the listener, so the response arrives in
     * onAsyncGetInterfaceCompleted, while a progress dialog shows the given message.
     */
    private void invokeAsync() {
        new AsyncGetInterface<RouteWorkAwardDetailResponse>(this, url, this, RouteWorkAwardDetailResponse.class)
                .addRequestParams("RecordID", recordId)
                .setDialogMessage("获取数据中...")
                .execute();
    }

    @Override
    public void onAsyncGetInterfaceCompleted( @Nullable RouteWorkAwardDetailResponse response) throws Exception {
        // A null response is treated as a network failure: a toast is shown and nothing on screen
        // changes.
        if (response == null) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
        } else {
            if (!response.isResultHadError()) {
                if (response.Data == null) {
                    //防止后台返回空数据
                    LogEx.d("后台返回的Data为空");
                } else {
                    //处理数据列表WorkScores
                    if(response.Data.getWorkScores() == null || response.Data.getWorkScores().equals("")) {
                        //防止后台返回空数据
                        LogEx.d("后台返回的WorkScores集合为空");
                    } else {
                        // WorkScores comes as a JSON string, and the TypeToken keeps the generic
                        // list type for the parser. Total and Summary are parsed only on this
                        // branch, so when WorkScores is missing the footer and summary views keep
                        // their layout defaults.
                        List<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean> workScores = JsonUtils.fromJson(response.Data.getWorkScores(),new TypeToken<ArrayList<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean>>() {}.getType());
                        // Rows are appended, not replaced, so a second completed call would add
                        // its rows after the first call's rows.
                        mWorkScoresBeanList.addAll(workScores);

                        //处理总计Total
                        RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.TotalBean totalData = JsonUtils.fromJson(response.Data.getTotal(), RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.TotalBean.class);

                        //处理数据列表Total
                        jmlcoin_work_detail_listview.setFooterView(totalData.getSelfScore()+"",totalData.getQCScore()+"",totalData.getCoinScore()+"");
                        // Runs after the list is filled and the footer is set, so one redraw shows
                        // both.
                        mRouteWorkAdapter.refresh();

                        //处理Summary
                        RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.SummaryBean mSummaryBean = JsonUtils.fromJson(response.Data.getSummary(), RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.SummaryBean.class);
                        // Coin is a string turned into a Double and rounded to two places. A null
                        // or non-numeric Coin makes Double.valueOf throw, and the exception leaves
                        // through the callback's throws clause.
                        getTextView(R.id.jmlcoin_route_coinAward).setText(NumberUtils.getRoundPoint(Double.valueOf(mSummaryBean.getCoin()),2));

                        // A null or empty grader name is shown as the placeholder "(无)".
                        if (mSummaryBean.getPersonName() == null || mSummaryBean.getPersonName().equalsIgnoreCase("")) {
                            jmlcoin_route_gradingPeople.setText("(无)");
                        } else {
                            jmlcoin_route_gradingPeople.setText(mSummaryBean.getPersonName());
                        }

                        // A missing or empty phone gets the same "(无)" placeholder.
                        if (mSummaryBean.getPhone() == null || mSummaryBean.getPhone().equals("")) {
                            jmlcoin_route_phone.setText("(无)");
                        } else {
                            jmlcoin_route_phone.setText(mSummaryBean.getPhone());
                        }
                    }
                }
            } else {
                // Result code 500 shows a short toast and closes the screen. Any other error code
                // shows the server's Message in an OK dialog and leaves the screen open.
                if (response.ResultCode == 500) {
                    ToastEx.show(TextUtils.getString(R.string.p1163));
                    finish();
                } else {
                    MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), response.Message);
                }
            }
        }
    }

    /**
     * Builds the views, list and adapter before calling invokeAsync, so that the callback finds
     * them ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_work_award_detail);
        recordId = getIntent().getStringExtra("RecordId");

        jmlcoin_route_gradingPeople = (TextViewEx) this.findViewById(R.id.jmlcoin_route_gradingPeople);
        jmlcoin_route_phone = (TextViewEx)this.findViewById(R.id.jmlcoin_route_phone);
        // The header back button takes the same path as the system back key.
        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_route_title);

        jmlcoin_work_detail_listview = (RouteListViewEx) findViewById(R.id.jmlcoin_work_detail_listview);
        // The list is created before the adapter that wraps it and is never reassigned afterwards.
        mWorkScoresBeanList = new ArrayList<>();
        mRouteWorkAdapter = new JMLCoinDailyRecordDetailAdapter(this, mWorkScoresBeanList);
        jmlcoin_work_detail_listview.setAdapter(mRouteWorkAdapter);

        // Called last, after every view and the adapter are bound, because the callback writes to
        // them.
        invokeAsync();
    }

}
