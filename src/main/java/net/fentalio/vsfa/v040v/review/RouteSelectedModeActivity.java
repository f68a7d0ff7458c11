/*
 * Lists the routes, each with its customer count, and opens the customer list for a tapped route.
 * The counts come from one customer query per route, run on the UI thread before the adapter is
 * set. The route's id and name are passed to RouteSelectedModeCustomerListActivity under that
 * activity's extra keys.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;

public class RouteSelectedModeActivity extends VSfaBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_by_select_route_list);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2190));

        List<MS20_Route_Entity> routeList = new MS20_Route_Entity.Dao(this).getRouteList();
        // Stores each route's customer count as text on the entity, so the adapter only formats
        // it. For example, a route with 12 customers stores "12".
        for (MS20_Route_Entity routeEntity:routeList){
            List<WorkCustomerEntity> customerList = new WorkCustomerEntity.DAO(this).getCustomerListDetailByRouteId(routeEntity.getTID());
            routeEntity.setCustomerCount(customerList.size()+"");
        }

        // The view with android.R.id.empty is shown in place of the list when there are no routes.
        getListView(R.id.listView).setEmptyView(findViewById(android.R.id.empty));
        getListView(R.id.listView).setAdapter(new InnerAdapter(this, routeList));

        getListView(R.id.listView).setOnItemClickListener(new OnItemClickListenerEx<MS20_Route_Entity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS20_Route_Entity data) {
                Intent intent = new Intent(RouteSelectedModeActivity.this.mContext, RouteSelectedModeCustomerListActivity.class);
                intent.putExtra(RouteSelectedModeCustomerListActivity.INTENT_EXTRA_KEY_ROUTE_ID,data.getTID());
                intent.putExtra(RouteSelectedModeCustomerListActivity.INTENT_EXTRA_KEY_ROUTE_NAME,data.getRouteName());
                // Starts the customer list with request code 1, passing the tapped route's id and
                // name under the keys that the customer list reads back.
                startActivityForResult(intent, 1);
            }
        });
    }

    class InnerAdapter extends BaseAdapterEx3<MS20_Route_Entity> {

        public InnerAdapter(Context context, List<MS20_Route_Entity> items) {
            super(context, R.layout.work_by_select_route_list_item, items);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull MS20_Route_Entity data) {
            holder.getTextView(R.id.txvRounteName).setText(data.getRouteName());
            holder.getTextView(R.id.txvCustomerCount).setText(String.format("%s",data.getCustomerCount()));
            // The visit date is hidden with INVISIBLE rather than GONE, so the row layout keeps
            // its space.
            holder.getTextView(R.id.txvVisitDate).setVisibility(View.INVISIBLE);
        }
    }
}
