/*
 * Dialog for one customer from the map. It shows the customer as a single row through the
 * nearby-list adapter. Tapping the row or button1 dismisses the dialog and broadcasts a click
 * through CustomerMapCallBack. button2 dismisses it and opens the customer's point on a map using
 * its name, LNG and LAT.
 */
package net.fentalio.vsfa.v102v.customer.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;

@SuppressWarnings("ConstantConditions")
public class CustomerMapItemDetailDialog extends BaseDialog {
    /**
     * Set by the constructor and read by the row and both buttons. The map screens set its current
     * location before showing the dialog.
     */
    private CustomerEntity mCustomerEntity;

    public CustomerMapItemDetailDialog(Context context, CustomerEntity customerEntity) {
        super(context);
        mCustomerEntity = customerEntity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_map_item_detail);

        ListView listView = (ListView) findViewById(R.id.listView);
        // singletonList gives the adapter exactly one row.
        listView.setAdapter(new CustomerListNearbyAdapter(getContext(), Collections.singletonList(mCustomerEntity)));
        listView.setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CustomerEntity selectedCustomerEntity) {
                // The dialog is dismissed before the click broadcast goes out. The row and button1
                // share this path through onVisitClick.
                CustomerMapItemDetailDialog.this.dismiss();
                onVisitClick();
            }
        });
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerMapItemDetailDialog.this.dismiss();
                onVisitClick();
            }
        });
        findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerMapItemDetailDialog.this.dismiss();
                // Arguments are passed as name, LNG, then LAT.
                MapUtils.showOnePointOnMap(getContext(), mCustomerEntity.getCustomerName(), mCustomerEntity.getLNG(), mCustomerEntity.getLAT());
            }
        });
    }

    private void onVisitClick() {
        CustomerMapCallBack.invokeOnCustomerClickEvent(mCustomerEntity);
    }
}
