/*
 * Binds rows of the nearby customer list on top of the status list adapter. It replaces the
 * configurable text lines with the remote display strings at indexes 0 to 3 and restyles the fee
 * check badge. It also adds a second status label that offers activation, takeover or sharing for
 * customers that are not the user's own.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CustomerListNearbyAdapter extends CustomerListWithStatusAdapter {

    public CustomerListNearbyAdapter(Context context, List<CustomerEntity> customers) {
        // The two extra base constructor arguments are always null for this list.
        super(context, customers, null, null);
    }

    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CustomerEntity entity) {
        // The second status label is set after the base binding, so it is applied last for each
        // row.
        super.convertView(holder, entity);
        
        convertView_initStatus2(entity, holder.getTextView(R.id.txvStatus2));
    }
    
    @Override
    protected void convertView_CustomerListItemDisplayConfig(BaseAdapterEx3.ViewHolder holder, CustomerEntity item) {
        // Display indexes 0 to 3 map, in that order, to the number, owner, shop owner and phone
        // views.
        holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(0, item));
        holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(1, item));
        holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(2, item));
        
        holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(3, item));
    }

    @Override
    protected void convertView_FeeCheckStatus(BaseAdapterEx3.ViewHolder holder, CustomerEntity item) {
        // The badge is hidden unless the lessee shows fee check counts and the customer has a fee.
        // A positive check count uses the secondary style; zero uses the warning style.
        if (!CM01_LesseeCM.isShowFeeCheckCount() || !item.isFee()) {
            holder.getView(R.id.txvFeeCheckStatus).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.txvFeeCheckStatus).setVisibility(View.VISIBLE);
            if (item.getFeeExecuteCheckCount() > 0) {
                holder.getTextView(R.id.txvFeeCheckStatus).setText(TextUtils.getString(R.string.s1274));
                holder.getTextView(R.id.txvFeeCheckStatus).setTextColor(ResourceUtils.getColor(R.color.primary_button_text_color_selector_secondary));
                holder.getTextView(R.id.txvFeeCheckStatus).setBackgroundResource(R.drawable.primary_button_bg_selector_secondary);
            } else {
                holder.getTextView(R.id.txvFeeCheckStatus).setText(TextUtils.getString(R.string.s1418));
                holder.getTextView(R.id.txvFeeCheckStatus).setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_selector_secondary));
                holder.getTextView(R.id.txvFeeCheckStatus).setBackgroundResource(R.drawable.warning_button_bg_selector_secondary);
            }
        }
    }
    
    protected void convertView_initStatus2(@NonNull final CustomerEntity item, TextView txvStatus) {
        // The label is hidden first, so a recycled row never keeps a previous customer's text.
        txvStatus.setVisibility(View.GONE);
        // Priority: the user's own customers get no label, then activation wins over takeover; for
        // takeover, types 1 and 4 show one text, type 2 another, and any other type hides the
        // label.
        if ("1".equals(item.getIsMyCustomer())) {
            return;
        }
        if (item.isAllowActivate()) {
            txvStatus.setText(TextUtils.getString(R.string.z2052));
            txvStatus.setVisibility(View.VISIBLE);
            return;
        }
        if ("1".equals(item.getIsAbleToTakeOver())) {
            switch (CM01_LesseeCM.getTakeOverOrShareCustomerType()) {
                case 1:
                case 4:
                    txvStatus.setText(TextUtils.getString(R.string.z2050));
                    txvStatus.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    txvStatus.setText(TextUtils.getString(R.string.z2051));
                    txvStatus.setVisibility(View.VISIBLE);
                    break;
                default:
                    txvStatus.setVisibility(View.GONE);
            }
        } else {
            txvStatus.setVisibility(View.GONE);
        }
    }
}
