/*
 * Footer row for a list that inflates a layout holding three score text fields and exposes setters
 * for them, plus access to the bottom margin and height of an inner content view. Construction
 * inflates the layout once, and every other method reads the views cached at that point.
 */
package net.fentalio.vsfa.v109v.jmlb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.TextViewEx;

public class RouteListViewFooter extends LinearLayout {
    /**
     * Inner view found by id inside the inflated footer; margin and height changes apply to it,
     * not to this outer layout. Its layout params are cast to LinearLayout.LayoutParams, so its
     * parent in the layout must be a LinearLayout.
     */
    private View mContentView;

    private TextViewEx jmlcoin_route_myTotalScore;
    private TextViewEx jmlcoin_route_totalPlatformScore;
    private TextViewEx jmlcoin_route_totalCoinScore;

    public RouteListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public RouteListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * set bottom margin ,if set bottom < 0, then do nothing.
     */
    public void setBottomMargin(int bottomMargin) {
        // Negative values are ignored and the margin keeps its previous value; zero is accepted.
        if (bottomMargin < 0) return;
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        lp.bottomMargin = bottomMargin;
        mContentView.setLayoutParams(lp);
    }

    public void hide() {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        // Collapses the content view to zero height while leaving it attached; nothing in this
        // class sets the height back.
        lp.height = 0;
        mContentView.setLayoutParams(lp);
    }

    private void initView(Context context) {
        LinearLayout footView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.jmlcoin_work_detail_listview_lastitem, null);
        addView(footView);
        // Inflated with a null parent, so the layout root's own layout params are not applied;
        // full width and wrap-content height are set explicitly after adding.
        footView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mContentView = footView.findViewById(R.id.xlistview_footer_content);

        jmlcoin_route_myTotalScore = (TextViewEx) footView.findViewById(R.id.jmlcoin_route_myTotalScore);
        jmlcoin_route_totalPlatformScore = (TextViewEx) footView.findViewById(R.id.jmlcoin_route_totalPlatformScore);
        jmlcoin_route_totalCoinScore = (TextViewEx) footView.findViewById(R.id.jmlcoin_route_totalCoinScore);
    }


    public void setMyTotalScore(String value) {
        jmlcoin_route_myTotalScore.setText(value);
    }
    public void setTotalCoinScore(String value) {
        jmlcoin_route_totalCoinScore.setText(value);
    }
    public void setTotalPlatformScore(String value) {
        jmlcoin_route_totalPlatformScore.setText(value);
    }
}
