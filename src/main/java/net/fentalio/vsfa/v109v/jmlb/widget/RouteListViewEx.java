package net.fentalio.vsfa.v109v.jmlb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 线路工作奖励明细列表: 末尾固定一行合计(我的得分/平台得分/折算币数), 见 RouteListViewFooter.
 */
public class RouteListViewEx extends ListView {
    private final RouteListViewFooter mFooterView;

    public RouteListViewEx(Context context) {
        this(context, null);
    }

    public RouteListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooterView = new RouteListViewFooter(context);
        addFooterView(mFooterView, null, false);
    }

    public void setFooterView(String myTotalScore, String totalPlatformScore, String totalCoinScore) {
        mFooterView.setMyTotalScore(myTotalScore);
        mFooterView.setTotalPlatformScore(totalPlatformScore);
        mFooterView.setTotalCoinScore(totalCoinScore);
    }
}
