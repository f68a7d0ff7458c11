/*
 * Loads one route work award record, chosen by the "RecordId" extra. It shows the record's
 * per-item scores, a footer with totals, the coin award, and the grader's name and phone. onCreate
 * binds the views and ties the adapter to mWorkScoresBeanList, then invokeAsync sends the request
 * with a progress dialog. The activity is its own completion listener. On success, WorkScores,
 * Total and Summary are each parsed from a separate JSON string; code 500 closes the screen, and
 * codes of 100 or more show the server message.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.adapter.RouteWorkAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.RouteWorkAwardDetailRequest;
import net.fentalio.vsfa.v109v.jmlb.entity.RouteWorkAwardDetailResponse;
import net.fentalio.vsfa.v109v.jmlb.widget.RouteListViewEx;

public class RouteWorkAwardDetailActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<RouteWorkAwardDetailResponse>{
    /**
     * Interface name handed to AsyncGetInterface to select the remote call.
     */
    private static final String url = "JML.Coin.QueryScore" ;
    private String recordId;
    private RouteListViewEx jmlcoin_work_detail_listview;
    /**
     * Created in onCreate before invokeAsync and shared with RouteWorkAdapter. The callback
     * appends to it and then refreshes the adapter.
     */
    private List<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean> mWorkScoresBeanList;
    private RouteWorkAdapter mRouteWorkAdapter;
    private TextViewEx jmlcoin_route_gradingPeople;
    private TextViewEx jmlcoin_route_phone;


    /**
     * Combines the logged-in account, domain and person IDs with recordId. recordId has to be read
     * from the intent first, as onCreate does.
     */
    private RouteWorkAwardDetailRequest getRequestBody() {
        RouteWorkAwardDetailRequest routeWorkAwardDetailRequest = new RouteWorkAwardDetailRequest();
        routeWorkAwardDetailRequest.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        routeWorkAwardDetailRequest.setDomainID(VSfaApplication.getInstance().getLoginEntity().getDomainID());
        routeWorkAwardDetailRequest.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        RouteWorkAwardDetailRequest.ParametersBean parametersBean = new RouteWorkAwardDetailRequest.ParametersBean();
        parametersBean.setRecordID(recordId);
        routeWorkAwardDetailRequest.setParameters(parametersBean);
        return routeWorkAwardDetailRequest;
    }

    private void invokeAsync(){
        // Passing this as the listener routes the result to onAsyncGetInterfaceCompleted below.
        final AsyncGetInterface<RouteWorkAwardDetailResponse> asyncGetInterface = new AsyncGetInterface<RouteWorkAwardDetailResponse>(this, url, getRequestBody(), this,RouteWorkAwardDetailResponse.class);
        asyncGetInterface.setDialogMessage("获取数据中...");
        asyncGetInterface.execute();
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable RouteWorkAwardDetailResponse result) throws Exception {
        // A null result shows a toast and leaves the screen empty.
        if (null == result){
            ToastEx.makeTextAndShowLong("网络异常没有获取到相关信息请稍后重试");
            return;
        }
        if (result.ResultCode == 0){
            if (null == result.Data){
                LogEx.d("后台返回的Data为空");
                return;
            }
            // WorkScores is a JSON string. When it is null or empty, the method returns early, so
            // the totals and summary fields stay unfilled as well.
            if (null == result.Data.getWorkScores() || result.Data.getWorkScores().equals("")){
                LogEx.d("后台返回的WorkScores集合为空");
                return;
            }
            // The TypeToken gives Gson the element type of the ArrayList.
            List<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean> workScoresBeans = JsonUtils.fromJson(
                    result.Data.getWorkScores(), new TypeToken<ArrayList<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean>>() {}.getType());
            // Appended without clearing first; onCreate sends a single request, so the list has
            // nothing in it before this call.
            mWorkScoresBeanList.addAll(workScoresBeans);

            // Total is parsed from its own JSON string. Its self, QC and coin scores become text
            // through string concatenation and go into the list footer.
            RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.TotalBean totalBean = JsonUtils.fromJson(result.Data.getTotal(), RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.TotalBean.class);
            jmlcoin_work_detail_listview.setFooterView(totalBean.getSelfScore()+"", totalBean.getQCScore()+"",totalBean.getCoinScore() +"");

            mRouteWorkAdapter.refresh();


            // Summary is a third JSON string. Its coin value is shown rounded to 2 decimal places.
            RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.SummaryBean summaryBean = JsonUtils.fromJson(result.Data.getSummary(), RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.SummaryBean.class);
            getTextView(R.id.jmlcoin_route_coinAward).setText(NumberUtils.getRoundPoint(summaryBean.getCoin(), 2));
            // A null or empty name shows the "(无)" placeholder, and the phone number below is
            // handled the same way.
            if (null != summaryBean.getPersonName() && !summaryBean.getPersonName().equalsIgnoreCase("")){
                jmlcoin_route_gradingPeople.setText(summaryBean.getPersonName());
            } else {
                jmlcoin_route_gradingPeople.setText("(无)");
            }
            if (null != summaryBean.getPhone() && !summaryBean.getPhone().equals("")){
                jmlcoin_route_phone.setText(summaryBean.getPhone());
            }else {
                jmlcoin_route_phone.setText("(无)");
            }

        }else if (result.ResultCode == 500){
            // Code 500 shows a toast and then closes the screen.
            ToastEx.show("处理失败");
            finish();
        } else if (result.ResultCode >= 100){
            // Codes of 100 or more show the server's Message in a dialog and keep the screen open.
            MessageUtils.showOkMessageBox(this, "信息", result.Message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_work_award_detail);
        Intent intent = getIntent();
        // Read before invokeAsync, because getRequestBody puts it into the request.
        recordId = intent.getStringExtra("RecordId");

        jmlcoin_route_gradingPeople = (TextViewEx) findViewById(R.id.jmlcoin_route_gradingPeople);
        jmlcoin_route_phone = (TextViewEx) findViewById(R.id.jmlcoin_route_phone);

        //左上角返回按钮的监听
        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //标题
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_route_title);

        //底部合计加载
        jmlcoin_work_detail_listview = (RouteListViewEx) findViewById(R.id.jmlcoin_work_detail_listview);

        //绑定数据
        mWorkScoresBeanList = new ArrayList<>();//工作详情记录
        // The list and the adapter must exist before invokeAsync, because the callback adds rows
        // to the list and refreshes the adapter.
        mRouteWorkAdapter = new RouteWorkAdapter(this, mWorkScoresBeanList);
        jmlcoin_work_detail_listview.setAdapter(mRouteWorkAdapter);

        //请求网络
        invokeAsync();
    }

}
