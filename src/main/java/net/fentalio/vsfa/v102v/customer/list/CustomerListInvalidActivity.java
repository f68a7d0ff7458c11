/*
 * Shows a customer list limited to invalid customers. The list is loaded from the customer DAO off
 * the main thread, and each row shows an extra remark. The nested adapter switches to its own item
 * layout. After the parent binding, it fills txvRemark with the audit remark stored for that
 * customer's ID.
 */
package net.fentalio.vsfa.v102v.customer.list;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.MS295_AddCustomerAuditEntity;

@Deprecated
public class CustomerListInvalidActivity extends CustomerListBaseActivity {
    @Override
    protected CharSequence getDisplayTitle() {
        return MenuItem.getMenuNameFromArgs(this, R.string.title_invalid_customer_list);
    }

    @Override
    protected CustomerListAdapter newInstanceAdapter() {
        return new CustomerListAdapterEx(mContext);
    }

    @Override
    @WorkerThread
    public List<CustomerEntity> getNewCustomerList(){
        // Marked as a worker-thread call because it queries the database.
        return new CustomerEntity.CustomerDao(mContext).getInvalidCustomerList();
    }

    @Override
    protected void onCreateFirstStart() {
        // The first start triggers a refresh with the flag false.
        startRefresh(false);
    }

    private static class CustomerListAdapterEx extends CustomerListAdapter {
        public CustomerListAdapterEx(BaseActivity context) {
            super(context);
            // Set after the super constructor, so it replaces the layout the parent chose.
            mItemLayoutResId = R.layout.customer_item_invalid;
        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull CustomerEntity entity) {
            super.convertView(viewHolder, entity);
            // Looks the remark up on every bind, so each row shown makes its own DAO query.
            viewHolder.getTextView(R.id.txvRemark).setText(getRemarkInfoByCustomerId(entity.getTID()));
        }

        private CharSequence getRemarkInfoByCustomerId(String customerID) {
            return MS295_AddCustomerAuditEntity.DAO.getRemarkByCustomerId(customerID);
        }
    }
}
