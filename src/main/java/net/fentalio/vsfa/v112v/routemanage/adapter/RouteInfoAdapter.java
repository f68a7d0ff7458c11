/*
 * Binds route summary rows showing the name, customer count, creator and creation time. Each row
 * also gets a status label whose colour, text and planned-count visibility depend on the status
 * code. Creator and time are always filled in but shown only when isShowPerson is set. Labels for
 * codes 01 and 03 are read from the database with the code as the query argument; code 02 gets a
 * colour but an empty label.
 */
package net.fentalio.vsfa.v112v.routemanage.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteInfoEntity;

public class RouteInfoAdapter extends BaseAdapterEx3<RouteInfoEntity.Routes> {

    /**
     * Read on each bind, so a change shows only after the rows are rebound.
     */
    private boolean isShowPerson = false;

    public RouteInfoAdapter(Context context, List<RouteInfoEntity.Routes> items) {
        super(context, R.layout.route_info_item, items);
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder holder, RouteInfoEntity.Routes item) {
        holder.getTextView(R.id.txvRouteName).setText(
                TextUtils.valueOfNoNull(item.getRouteName()));
        holder.getTextView(R.id.tvCustomerCount).setText(NumberUtils.getInt(Integer.valueOf(item.getRs14CusCount())));

        TextView txvStatus = holder.getTextView(R.id.tvStatus);
        String status = TextUtils.valueOfNoNull(item.getStatus());
        TextView txvPerson = (TextView) holder.getView(R.id.tvPerson);
        TextView txvDateTime = (TextView) holder.getView(R.id.tvDateTime);

        //创建人和创建时间展示
        txvPerson.setText(item.getPersonName());
        // The stored creation time is rewritten into the year-month-day hour:minute:second
        // pattern.
        txvDateTime.setText(VSfaInnerClock.getNewPatternFromDBDateTime(TextUtils.valueOfNoNull(item.getCreateDateTime()), "yyyy-MM-dd HH:mm:ss"));

        View llPerson = (LinearLayout) holder.getView(R.id.llPerson);
        View llDateTime = (LinearLayout) holder.getView(R.id.llDateTime);
        if (isShowPerson) {
            llPerson.setVisibility(View.VISIBLE);
            llDateTime.setVisibility(View.VISIBLE);
        } else {
            llPerson.setVisibility(View.GONE);
            llDateTime.setVisibility(View.GONE);

        }

        // A switch on a null String throws NullPointerException, so the status goes through
        // valueOfNoNull first. A code other than 01, 02 or 03 matches no case, leaving the status
        // text, colour and planned-count views as this view last had them.
        switch (status) {
            case "01":
                txvStatus.setTextColor(mContext.getResources().getColor(R.color.status_color_light_yellow));
                // Runs one database query on each bind of an 01 row.
                String value1 = DBHelper.getStringByArgs(mContext.getString(R.string.sql_get_route_statu_value), "01");
                txvStatus.setText(value1);
                // Only status 01 shows the planned count; it and the view one position before it
                // are shown together, and hidden together in the other cases.
                holder.getTextView(R.id.txvPlanCount).setText(TextUtils.valueOfNoNull(Integer.valueOf(item.getCusCount())));
                holder.getTextView(R.id.txvPlanCount).setVisibility(View.VISIBLE);
                ViewUtils.getSiblingView(holder.getTextView(R.id.txvPlanCount), -1).setVisibility(View.VISIBLE);
                break;
            case "02":
                txvStatus.setTextColor(mContext.getResources().getColor(R.color.label_had_visited));
                // Clears any label left over from a reused row.
                txvStatus.setText(null);
                holder.getTextView(R.id.txvPlanCount).setVisibility(View.GONE);
                ViewUtils.getSiblingView(holder.getTextView(R.id.txvPlanCount), -1).setVisibility(View.GONE);
                break;
            case "03":
                txvStatus.setTextColor(mContext.getResources().getColor(R.color.status_color_light_orange));
                String value03 = DBHelper.getStringByArgs(mContext.getString(R.string.sql_get_route_statu_value), "03");
                txvStatus.setText(value03);
                holder.getTextView(R.id.txvPlanCount).setVisibility(View.GONE);
                ViewUtils.getSiblingView(holder.getTextView(R.id.txvPlanCount), -1).setVisibility(View.GONE);
                break;
        }
    }

    public boolean isShowPerson() {
        return isShowPerson;
    }

    public void setShowPerson(boolean showPerson) {
        isShowPerson = showPerson;
    }
}
