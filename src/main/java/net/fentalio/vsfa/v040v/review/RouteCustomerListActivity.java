/*
 * Lists the customers planned for the time that RouteActivity passes under the "time" extra. The
 * right-hand button is hidden.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListBaseActivity;

public class RouteCustomerListActivity extends CustomerListBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btnRight = (Button) this.findViewById(R.id.btnRight);
        // The text is set and then the button is hidden, so it keeps its place in the layout
        // without being shown.
        btnRight.setText(TextUtils.getString(R.string.z2059));//不显示
        btnRight.setVisibility(View.INVISIBLE);
    }

    @Override
    public List<CustomerEntity> getNewCustomerList() {
        Intent intent = getIntent();
        String time = intent.getStringExtra("time");
        return new CustomerEntity.CustomerDao(this).getCustomerList(time);
    }
}
