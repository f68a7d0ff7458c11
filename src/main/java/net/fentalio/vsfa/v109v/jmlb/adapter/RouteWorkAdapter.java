/*
 * Fills one list row per work-score entry with its start time, customer number, self score, QC
 * score and coin score. The self score is drawn underlined. When the entry has a work ID, tapping
 * it opens WebActivity on a web page for that ID. That activity is started for a result with
 * request code 2000 through the hosting RouteWorkAwardDetailActivity.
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
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v109v.jmlb.RouteWorkAwardDetailActivity;
import net.fentalio.vsfa.v109v.jmlb.entity.RouteWorkAwardDetailResponse;

public class RouteWorkAdapter extends BaseAdapterEx3<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean> {

    /**
     * On tap this is cast to RouteWorkAwardDetailActivity, so the adapter must be built with that
     * activity; any other Context throws ClassCastException there.
     */
    private final Context mContext;

    public RouteWorkAdapter(Context context, List<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean> data) {
        super(context, R.layout.jmlcoin_work_detail_listview_item, data);
        mContext = context;
    }

    @Override
    public void convertView(ViewHolder viewHolder, final RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate.WorkScoresBean item) {
        viewHolder.getTextView(R.id.jmlcoin_route_starttime).setText(item.getStartTime());
        viewHolder.getTextView(R.id.jmlcoin_route_customerID).setText(item.getCustomerNumber());
        // setFlags replaces all paint flags and clears anti-aliasing, so the next line turns it
        // back on; swapping the two lines would leave the text unsmoothed.
        viewHolder.getTextView(R.id.jmlcoin_route_myscore).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        viewHolder.getTextView(R.id.jmlcoin_route_myscore).getPaint().setAntiAlias(true);
        viewHolder.getTextView(R.id.jmlcoin_route_myscore).setText(item.getSelfScore());
        // The listener is set anew on each bind because rows are recycled; it holds this call's
        // item, so a reused view opens the entry it now shows.
        viewHolder.getTextView(R.id.jmlcoin_route_myscore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries with a null work ID stay underlined but ignore taps.
                if (item.getWorkID()!=null)
                {
                    String url = ServerConfig.getWebServiceUrl_V2("/Module/CusVisit/VisitExecute/PlatformScore/ScorePanelH5/ScorePanelH5.html","");
                    url = url + "&TID=" + item.getWorkID();

                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", "客户评分明细");
                    intent.putExtra("是否启用全屏", false);
                    intent.putExtra("是否使用横屏显示", false);
                    ((RouteWorkAwardDetailActivity) mContext).startActivityForResult(intent, 2000);
                }
            }
        });
        viewHolder.getTextView(R.id.jmlcoin_route_platformScore).setText(item.getQCScore());
        viewHolder.getTextView(R.id.jmlcoin_route_coinScore).setText(item.getCoinScore());
    }
}
