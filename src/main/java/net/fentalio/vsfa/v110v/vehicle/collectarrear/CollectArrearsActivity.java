/*
 * Hosts the customer arrears screen: it sets the layout, makes the left button act as back, and
 * fills the title from a globally replaced string resource. The two extra keys name the customer
 * ID and customer name that a launching intent passes in; CollectArrearsFragment reads the ID by
 * the first key.
 */
package net.fentalio.vsfa.v110v.vehicle.collectarrear;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaI18N;

public class CollectArrearsActivity extends VSfaBaseActivity {

    public static final String EXTRA_KEY_STR_CUSTOMER_ID = "CustomerID";
    public static final String EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.collect_arrears_activty);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.txvTitle)).setText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomerArrears));
    }
}
