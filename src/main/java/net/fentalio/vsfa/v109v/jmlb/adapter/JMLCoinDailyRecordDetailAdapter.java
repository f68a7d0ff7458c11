/*
 * Binds each work score row with its visit start time, customer number, self score, platform score
 * and coin score. The self score is drawn underlined. When the row has a work id, tapping the self
 * score opens a web page of score details in WebActivity, started for a result by the hosting
 * JMLCoinDailyRecordDetailActivity.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v109v.jmlb.entity.RouteWorkAwardDetailResponse;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinDailyRecordDetailActivity;

//每日评分列表适配器
public class JMLCoinDailyRecordDetailAdapter extends BaseAdapterEx3<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean> {
    /**
     * This must be a JMLCoinDailyRecordDetailActivity, because the click handler casts it to start
     * the web page for a result with request code 2000.
     */
    private final Context mContext;

    public JMLCoinDailyRecordDetailAdapter(Context mContext, List<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean> mData) {
        super(mContext, R.layout.jmlcoin_work_detail_listview_item, mData);


        this.mContext = mContext;
    }


    @Override
    public void convertView(ViewHolder viewHolder, final RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean item) {
        //拜访开始时间
        viewHolder.getTextView(R.id.jmlcoin_route_starttime).setText(item.getStartTime());
        //客户编号
        viewHolder.getTextView(R.id.jmlcoin_route_customerID).setText(item.getCustomerNumber()); //里面可能会出现原数据为空
        //自评分
        //加下划线
        viewHolder.getTextView(R.id.jmlcoin_route_myscore).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        // The preceding setFlags call replaces every paint flag with the underline flag alone, so
        // anti-aliasing has to be turned back on here.
        viewHolder.getTextView(R.id.jmlcoin_route_myscore).getPaint().setAntiAlias(true);   //抗锯齿
        viewHolder.getTextView(R.id.jmlcoin_route_myscore).setText(item.getSelfScore());
        //点击事件
        viewHolder.getTextView(R.id.jmlcoin_route_myscore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //去自评分的h5页面
                if(item.getWorkID()!= null) {
                    // This is reached only when the row has a work id; rows without one ignore the
                    // tap.
                    String Format = ServerConfig.getWebServiceUrl("/Module/CusVisit/VisitExecute/PlatformScore/ScorePanelH5/ScorePanelH5.html", "");
                    // The base URL from ServerConfig gets the work id appended as TID, then the
                    // domain of the last logged-in user as DomainID.
                    String url = Format + "&TID=" + item.getWorkID();
                    String url_end = url + "&DomainID="+ VSfaConfig.getLastLoginEntity().getDomainID();
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url", url_end);
                    intent.putExtra("title", "客户评分明细");
                    // Both display flags are false, so the page opens neither full screen nor in
                    // landscape.
                    intent.putExtra("是否启用全屏", false);
                    intent.putExtra("是否使用横屏显示", false);
                    ((JMLCoinDailyRecordDetailActivity)mContext).startActivityForResult(intent,2000);
                }
            }
        });
        //平台评分
        viewHolder.getTextView(R.id.jmlcoin_route_platformScore).setText(item.getQCScore());
        //核算金额
        viewHolder.getTextView(R.id.jmlcoin_route_coinScore).setText(item.getCoinScore());

    }
}
