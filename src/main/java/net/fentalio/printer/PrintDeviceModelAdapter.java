/*
 * Shows print device models by display name in the printer setup spinner, using the row layout the
 * caller passes in. Each name goes through valueOfNoNull before it is set on the view.
 */
package net.fentalio.printer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.utils.TextUtils;

public class PrintDeviceModelAdapter extends BaseAdapterEx3<BasePrintDeviceModel> {

    public PrintDeviceModelAdapter(Context context, int resourceId, List<BasePrintDeviceModel> items) {
        super(context, resourceId, items);
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull BasePrintDeviceModel item) {
        holder.getTextView(R.id.tv_device).setText(TextUtils.valueOfNoNull(item.getDeviceName()));
    }
}
