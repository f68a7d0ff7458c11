/*
 * Renders the visit status badge on a customer list row as a TextView with colored text and a thin
 * rounded border. An unfinished visit overrides everything else. Otherwise visitDeliverState picks
 * one of three fixed states, and any other value shows the number of days without a visit, colored
 * by that count.
 */
package net.fentalio.vsfa.v102v.customer;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v103v.todayvisit.VisitStateColorConfig;
import net.fentalio.vsfa.v104v.work.entity.MS218_CustomerVisitDateTimeEntity;

public class CustomerListItemStatus
{
    private final  VisitStateColorConfig mVisitStateColorConfig = new VisitStateColorConfig();
    /**
     * The shape gets a 1dp stroke and a 2dp corner radius converted to pixels, and no fill color
     * is set, so only the border carries the state color.
     */
    public Drawable generateShape(@ColorInt int borderColor)
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setStroke(ScreenUtils.dip2px(1), borderColor);
        shape.setCornerRadius(ScreenUtils.dip2px(2));
        return shape;
    }
    public void initView_Status(@NonNull TextView tv_Status, @NonNull String customerID, boolean isUnfinished, int visitDeliverState)
    {
        tv_Status.setVisibility(View.VISIBLE);
        // The unfinished check runs first and returns early, so visitDeliverState is ignored in
        // that case.
        if(isUnfinished)
        {
            tv_Status.setText(R.string.label_unfinish_visited);
            tv_Status.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("visiting"));
            tv_Status.setBackgroundDrawable(generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("visiting")));
            return;
        }
        // States 1, 2 and 3 map to the color keys hadVisit, hadDelivered and needDelivered, and
        // the text and border colors come from the same key.
        switch (visitDeliverState)
        {
            case 1:
                tv_Status.setText(R.string.label_had_visited);
                tv_Status.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("hadVisit"));
                tv_Status.setBackgroundDrawable(generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("hadVisit")));
                break;
            case 2:
                tv_Status.setText(R.string.label_had_deliverd);
                tv_Status.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("hadDelivered"));
                tv_Status.setBackgroundDrawable(generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("hadDelivered")));
                break;
            case 3:
                tv_Status.setText(R.string.label_need_delivery);
                tv_Status.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("needDelivered"));
                tv_Status.setBackgroundDrawable(generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("needDelivered")));
                break;
            default:
                tv_Status.setVisibility(View.VISIBLE);
                // Any other state, such as 0, queries the unvisited day count for this customer on
                // each call and formats it into the label; both colors are chosen from that count.
                int unVisitDayCount = MS218_CustomerVisitDateTimeEntity.DAO.getUnVisitCount(customerID);
                tv_Status.setText(String.format("%s天未拜访", unVisitDayCount));
                tv_Status.setTextColor(mVisitStateColorConfig.getByUnVisitDayCount_TextColor(unVisitDayCount));
                tv_Status.setBackgroundDrawable(generateShape(mVisitStateColorConfig.getByUnVisitDayCount_BorderColor(unVisitDayCount)));
                break;
        }
    }
}
