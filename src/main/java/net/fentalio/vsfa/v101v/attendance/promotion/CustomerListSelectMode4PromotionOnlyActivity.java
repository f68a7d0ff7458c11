/*
 * Shows the customer selection list limited to promotion customers, read through CustomerDao, with
 * a fixed title and with each row's action bar hidden. The right button opens the nearby promotion
 * picker unless the lessee setting DisableNearby4PromotionOnly is true. A customer chosen there is
 * returned as this activity's own result, so the caller receives a nearby choice the same way as a
 * choice from the list.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemActionOrInfoBar;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

public class CustomerListSelectMode4PromotionOnlyActivity extends CustomerListSelectModeActivity {
    @Override
    public List<CustomerEntity> getNewCustomerList() {
        // Rows come from CustomerDao's promotion-only query and not from the base class's general
        // list.
        return new CustomerEntity.CustomerDao(mContext).getList4PromotionOnly();
    }

    @Override
    protected CharSequence getDisplayTitle() {
        return "选择打卡的终端";
    }

    /**
     * The parameter named requestCode is the result listener, not a number.
     */
    public static void start(AvoidOnActivityResultStarter context, AvoidOnActivityResultListener requestCode){
        Intent intent = new Intent(context.getContext(), CustomerListSelectMode4PromotionOnlyActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected net.fentalio.vsfa.v102v.customer.list.CustomerListAdapter newInstanceAdapter() {
        return new CustomerListAdapter(mContext) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull CustomerEntity customer) {
                // super runs first so the base row is fully drawn, then hideAllView hides any
                // action/info bar that super showed.
                super.convertView(holder, customer);
                CustomerListItemActionOrInfoBar.hideAllView(holder);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true setting hides the button, which removes the only way into the nearby picker from
        // this screen.
        getTextView(R.id.btnRight).setVisibility(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("DisableNearby4PromotionOnly") ? View.GONE : View.VISIBLE);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerListNearbyFromSelectMode4PromotionOnlyActivity.startActivityForResult(mContext, new CustomerListNearbyFromSelectModeActivity.OnActivityResultListener() {
                    @Override
                    public void onCustomerSelected(@NonNull CustomerEntity customer) {
                        // Reuses the intent that launched this activity as the result carrier, so
                        // any extras the caller put on it come back together with CustomerId,
                        // CustomerName and SelectedCustomerEntityJSON.
                        Intent intent = getIntent();
                        intent.putExtra("CustomerId", customer.getTID());
                        intent.putExtra("CustomerName", customer.getCustomerName());
                        intent.putExtra("SelectedCustomerEntityJSON", JsonUtils.toJson(customer));
                        // After the nearby picker returns, this list also closes, so the selection
                        // goes straight back to the original caller.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });
    }
}
