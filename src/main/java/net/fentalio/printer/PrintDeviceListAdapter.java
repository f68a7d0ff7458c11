/*
 * Shows each discovered Bluetooth device as a row on the printer setup list. A row holds the
 * device name, its address, an icon chosen by device class and a label when the device is bonded.
 * convertView fills one row's views, reached through the holder, for each item.
 */
package net.fentalio.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.bluetooth.BluetoothDeviceEx;

public class PrintDeviceListAdapter extends BaseAdapterEx3<BluetoothDeviceEx> {
    public PrintDeviceListAdapter(Context context, List<BluetoothDeviceEx> items) {
        super(context, R.layout.device_list_item, items);
    }

    @Override
    public void convertView(ViewHolder holder, @NonNull BluetoothDeviceEx item) {
        holder.getTextView(R.id.item_device_name).setText(item.getName());
        //0x680==1664：打印机；其他：蓝牙遥控器
        if (item.getBluetoothClass().getDeviceClass() == 0x680) {
            holder.getImageView(R.id.imageView).setImageResource(R.drawable.ic_printer);
        } else {
            holder.getImageView(R.id.imageView).setImageResource(R.drawable.ic_blue_remote);
        }
        holder.getTextView(R.id.item_device_address).setText(item.getAddress());
        // The status view is hidden explicitly in the other branch because a row view can be
        // reused for a device in a different bond state.
        if (item.getBondState() == BluetoothDevice.BOND_BONDED) {
            holder.getTextView(R.id.item_device_status).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.item_device_status).setText(R.string.info_bluetooth_bonded);
        } else {
            holder.getTextView(R.id.item_device_status).setVisibility(View.GONE);
        }
    }
}
