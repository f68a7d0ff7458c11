/*
 * Shows a dialog listing the customers passed in by the caller and lets the user cancel or
 * confirm. The constructor only stores the list and the listener. onCreate builds the layout,
 * sizes the window, fills the list through the inner adapter and wires both buttons to onClick.
 * Cancel closes the dialog. Confirm calls the listener's onPositiveListener, and onClick leaves
 * the dialog open.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.vsfa.R;

public class RrepeatCustomerDialog extends BaseDialog implements View.OnClickListener{
    /**
     * Called when the user confirms; onClick calls it without a null check, so it must be non-null
     * by the time btnSure is clicked.
     */
    CustomerRepeatListener onListener;
    private final List<CustomerEntity> listCustomer;

    public RrepeatCustomerDialog(Context context, List<CustomerEntity> data,CustomerRepeatListener listener) {
        super(context);
        listCustomer = data;
        onListener = listener;

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnCancel) {
            cancel();
        } else if (id == R.id.btnSure) {
            // onClick does not dismiss the dialog on confirm, so what happens next is up to the
            // listener.
            onListener.onPositiveListener();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_repeat_dialog_select);
        float margin = getContext().getResources().getDimension(R.dimen.base_unit_size);
        Window window = getWindow();
        // Width is the screen width minus one base unit of margin on each side, and height is 80%
        // of the screen height. For example, a 1080x1920 px screen with a 16 px margin gives a
        // 1048x1536 window.
        window.setLayout((int) (ScreenUtils.getWidthPixels() - 2 * margin), (int) (ScreenUtils.getHeightPixels() * 0.8));
        final ListView listView = findViewById(R.id.listView);
        CustomerRepeatAdapter customerAdapter=new CustomerRepeatAdapter(getContext(), listCustomer);
        listView.setAdapter(customerAdapter);
        // Both buttons wrap this dialog in OnNoRepeatClickListener, so clicks reach onClick
        // through that wrapper.
        findViewById(R.id.btnCancel).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnSure).setOnClickListener(new OnNoRepeatClickListener(this));

    }
    public interface CustomerRepeatListener{
        void onPositiveListener();
    }


    public final class CustomerRepeatAdapter extends BaseAdapterEx3<CustomerEntity> {

        public CustomerRepeatAdapter(Context context, List<CustomerEntity> list) {
            super(context, R.layout.dailywork_customer_item, list);
        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder vh, @NonNull CustomerEntity item) {
            // INVISIBLE hides the distance view but keeps its space in the row layout; each row
            // then shows name, contact and address.
            vh.getView(R.id.tv_distance).setVisibility(View.INVISIBLE);
            ((TextView) vh.getView(R.id.txvCustomerName)).setText(item.getCustomerName());
            ((TextView) vh.getView(R.id.txvCustomerHead)).setText(item.getContactor());
            ((TextView) vh.getView(R.id.tv_adress)).setText(item.getAddress());//详细地址
        }
    }


}
