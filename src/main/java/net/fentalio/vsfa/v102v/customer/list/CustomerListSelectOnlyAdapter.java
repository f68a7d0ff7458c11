/*
 * Adapter for a select-only customer list that binds each CustomerEntity into a customer_item row:
 * photo, name, four configurable text lines and two bars. The line texts come from
 * CustomerListItemDisplayConfig, while the location bar and the action or info bar are filled by
 * their own static helpers given the same holder.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CustomerListSelectOnlyAdapter extends CustomerListBaseAdapter {
    public CustomerListSelectOnlyAdapter(Context context, boolean isSlaveDomain, List<CustomerEntity> customerEntities) {
        // The slave-domain flag is passed up and read back as mIsSlaveDomain when the action or
        // info bar is bound.
        super(context, isSlaveDomain, R.layout.customer_item, customerEntities);
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder holder, final CustomerEntity customerEntity) {
        SyncServiceDwonCustomerImage.setImage(mContext, holder.getImageView(R.id.imgCustomerPhone), customerEntity.getCustormerImage(), R.drawable.ic_no_photo_customer_selector);
        holder.getTextView(R.id.txvCustomerName).setText(customerEntity.getCustomerName());
        // Slots 0 to 3 of the display config fill the number, owner, shop-owner and phone fields
        // in that order; what each slot shows is decided by that config, not by these field ids.
        holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(0, customerEntity));
        holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(1, customerEntity));
        holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(2, customerEntity));
        holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(3, customerEntity));
        CustomerListItemLocationBar.convertView(mContext, holder, customerEntity);
        CustomerListItemActionOrInfoBar.convertView(mContext, holder, customerEntity, mIsSlaveDomain);
    }
}
