/*
 * Lets the user pick a Bluetooth barcode scanner, save it, and test it by scanning. On create it
 * gets the default adapter and turns it on if needed. It registers one receiver for adapter state,
 * device found, discovery finished and two scan-service actions. With no device saved in mConfig
 * it shows the device list and starts discovery; otherwise it shows the saved device. The open and
 * cancel buttons start and stop the scan service and barcode listening, and which of the two is
 * visible marks whether a test is running, which onDestroy, the delete dialog and the waiting
 * dialog all rely on.
 */
package net.fentalio.vsfa.v006v.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.bluetooth.BluetoothDeviceEx;
import net.fentalio.framework.bluetooth.BluetoothHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.PrintDeviceListAdapter;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * Turns off the lint check for missing Bluetooth permissions for the whole class; nothing in this
 * class requests them.
 */
@SuppressLint("MissingPermission")
public class BluetoothScannerConfigActivity extends BaseActivity
{
    private static final String TAG = "BluetoothScannerConfigActivity";
    /**
     * Device list panel, shown only while no device is saved; its visibility also decides whether
     * an adapter turn-on restarts discovery.
     */
    private View mLayout4BluetoothList;
    private View mLayout4CurrentSelected;
    /**
     * Created by the first showWaitingDialog call and reused after that; hideWaitingDialog only
     * dismisses it.
     */
    private ProgressDialog mWaitingDialog;
    /**
     * Test log rows, each with a time stamp as key and a message as value.
     */
    private BaseAdapterEx3<KeyValueEntity> mTestInfoListAdapter;
    private TextView mTvConnectedDeviceInfo;
    /**
     * Saved scanner choice (address, name, driver, bond type), read at start to decide which panel
     * to show.
     */
    private BluetoothScannerConfig mConfig = new BluetoothScannerConfig();

    /**
     * Found devices, kept unique and sorted by name; mDevicesAdapter wraps this same list, so
     * changes show once refresh is called.
     */
    private final List<BluetoothDeviceEx> mDevices = new ArrayList<>();
    private PrintDeviceListAdapter mDevicesAdapter;

    /**
     * Appends a time-stamped row to the test log and scrolls to the end; it does nothing until
     * initView_Selected has built the adapter.
     */
    private void addTestInfo(String message){
        if(mTestInfoListAdapter == null || mTestInfoListAdapter.getOriginaItems() == null) return;
        KeyValueEntity entity = new KeyValueEntity(VSfaInnerClock.getCurrentDateTime("HH:mm:ss.SSS"),message);
        mTestInfoListAdapter.getOriginaItems().add(entity);
        mTestInfoListAdapter.refresh();
        getListView(R.id.listView).smoothScrollToPosition(mTestInfoListAdapter.getCount());
        LogEx.d(TAG, "addTestInfo", entity.getKey(), entity.getValue());
    }

    /**
     * Stays null on a device without Bluetooth, and onDestroy uses that to skip the unregister.
     */
    private BluetoothAdapter mBluetoothAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.bluetooth_scanner_config);

        // Views are built before the adapter lookup because onDestroy reads btnCancel even when
        // onCreate returns early.
        initView();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No Bluetooth hardware: show a message and close; the return skips every receiver
        // registration below.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, net.fentalio.printer.R.string.info_is_not_print_device, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Register for adapter state changes so discovery can start once Bluetooth is on
        this.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Check if Bluetooth is currently enabled and ready for use
        if (!BluetoothHelper.checkBluetoothIsEnabled(mBluetoothAdapter)) {
            // enable() only asks for Bluetooth to be switched on, and the screen closes when it
            // returns false; when it succeeds, the STATE_ON broadcast registered above starts
            // discovery later.
            if (!mBluetoothAdapter.enable()) {
                finish();
            }
        }

        // Register for broadcasts when a device is discovered
        this.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // Register for broadcasts when discovery has finished
        this.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Scan service broadcasts: ready ends the waiting dialog and prompts a test scan, and
        // stopped resets the open and cancel buttons.
        this.registerReceiver(mReceiver, new IntentFilter("android.intent.action.ON_SCAN_READY"));
        this.registerReceiver(mReceiver, new IntentFilter("android.intent.action.ON_SCAN_STOPED"));

        // Picks the panel, and starts discovery when nothing is saved.
        refreshConnectedDevice();

        // When BLE is unsupported, only an error box is shown; the setup done above is left in
        // place.
        if(!BluetoothScannerScanService.isSupportBle(this)){
            MessageUtils.showErrorMessageBox(this,TextUtils.getString(R.string.h1052),TextUtils.getString(R.string.h1185),true);
        }
    }

    @Override
    protected void onDestroy() {
        hideWaitingDialog();
        // A visible cancel button means a test is running, so the listener and scan service are
        // stopped along with the screen.
        if(getView(R.id.btnCancel).getVisibility() == View.VISIBLE) {
            ScanHelper.disableScan(mContext);
            ScanHelper.stopScanService(mContext);
        }

        if (mBluetoothAdapter == null) {
            // onCreate finished early, the receiver was never registered
            super.onDestroy();
            return;
        }

        // Discovery runs on the adapter, not this screen, so it is cancelled here before leaving.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // The one receiver instance was registered for five actions, and a single unregister
        // removes all of them.
        this.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * A missing or blank address or name counts as no device: the config is cleared and a new
     * discovery starts. Otherwise the saved device is shown.
     */
    private void refreshConnectedDevice(){
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mConfig.getAddress()) || TextUtils.isEmptyOrOnlyWhiteSpace(mConfig.getName())) {
            saveDevice(null);

            showLayout4BluetoothList();
            searchDevice();
        } else {
            showLayout4CurrentSelected();
        }
    }

    /**
     * Null clears the config; otherwise the address and name are stored and committed. Either way
     * the result is set to RESULT_OK.
     */
    private void saveDevice(@Nullable BluetoothDeviceEx device) {
        if(device == null) mConfig.clear();
        else mConfig.setAddress(device.getAddress()).setName(device.getName()).commit();
        this.setResult(Activity.RESULT_OK);
    }

    private void searchDevice() {
        // startDiscovery is skipped while a discovery is running, so repeated taps don't restart
        // it; the progress bar is shown either way and hidden again by the discovery-finished
        // broadcast.
        if (!mBluetoothAdapter.isDiscovering()) {
            // Request discover from BluetoothAdapter
            mBluetoothAdapter.startDiscovery();
        }
        getProgressBar(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    // BroadcastReceiver for device discovery and scan service events
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a null String throws, so the action goes through valueOfNoNull first.
            String action = TextUtils.valueOfNoNull(intent.getAction());
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:// When discovery finds a device
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice deviceOfAdapter = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (deviceOfAdapter == null) return;
                    BluetoothDeviceEx deviceEx = new BluetoothDeviceEx(deviceOfAdapter);
                    // Only named devices are listed, since the list is sorted and shown by name.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(deviceEx.getName())) return;
                    LogEx.i("BluetoothDevice.found",
                            "Address=", deviceEx.getAddress(),
                            "BondState=", deviceEx.getBondState(),
                            BluetoothHelper.getDeviceTypeName(deviceEx),
                            "DeviceClass=", deviceEx.getBluetoothClass().getDeviceClass(),
                            "MajorDeviceClass=", deviceEx.getBluetoothClass().getMajorDeviceClass(),
                            "Name=", deviceEx.getName()
                    );
                    // contains uses BluetoothDeviceEx.equals to drop repeat reports; each new
                    // device re-sorts the whole list by name, so finding "B" and then "A" shows A
                    // above B.
                    if(!mDevices.contains(deviceEx)) {
                        mDevices.add(deviceEx);
                        Collections.sort(mDevices,(p1, p2) -> p1.getName().compareTo(p2.getName()));
                        mDevicesAdapter.refresh();
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // startDiscovery does not work while the adapter is off, so discovery is
                    // started on STATE_ON, but only while the list panel is showing.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON
                            && mLayout4BluetoothList.getVisibility() == View.VISIBLE) {
                        searchDevice();
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:// When discovery is finished, hide the progress bar
                    getProgressBar(R.id.progressBar).setVisibility(View.GONE);
                    break;
                case "android.intent.action.ON_SCAN_READY":
                    // The scan service is ready: log a prompt asking for a test scan and close the
                    // waiting dialog.
                    addTestInfo("请使用条码枪扫描任意条码试试");
                    hideWaitingDialog();
                    break;
                case "android.intent.action.ON_SCAN_STOPED":
                    hideWaitingDialog();
                    // Clicking cancel swaps the buttons back and logs the stop; its disable and
                    // stop calls then run on a service that has already stopped.
                    getView(R.id.btnCancel).performClick();
                    break;
            }
        }
    };

    /**
     * Does nothing before the first showWaitingDialog; exceptions from dismiss are ignored.
     */
    protected void hideWaitingDialog() {
        if (mWaitingDialog == null) {
            return;
        }
        try {
            mWaitingDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * All four must run before refreshConnectedDevice in onCreate, which uses the panels, the
     * devices adapter and the selected-device text.
     */
    private void initView() {
        initView_TitleBar();
        initView_Selected();
        initView_Driver();
        initView_BluetoothList();
    }

    private void initView_BluetoothList() {
        findViewById(R.id.iv_refreshDevice).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                searchDevice();
            }
        });

        mLayout4BluetoothList = this.findViewById(net.fentalio.printer.R.id.ll_bluetooth);
        ListView lv4mDevices = (ListView) this.findViewById(net.fentalio.printer.R.id.lv_device);
        // The adapter wraps mDevices itself, so the receiver only adds to the list and calls
        // refresh.
        lv4mDevices.setAdapter(mDevicesAdapter = new PrintDeviceListAdapter(this, mDevices));
        lv4mDevices.setOnItemClickListener(new OnItemClickListenerEx<BluetoothDeviceEx>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, BluetoothDeviceEx item) {
                // Discovery is stopped before saving, and refreshConnectedDevice then switches to
                // the selected panel because the saved name and address are now set.
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                saveDevice(item);
                refreshConnectedDevice();
            }
        });
    }

    private void initView_Driver() {
        // Shows the driver stored in mConfig; picking one in the dialog updates both mConfig and
        // this text.
        getTextView(R.id.txvDriver).setText(mConfig.getDriver().getDriverName());
        getTextView(R.id.txvDriver).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                MessageUtils.showSelectDialog(mContext,
                        TextUtils.getString(R.string.h1140),
                        BluetoothScannerDriver.DAO.getDriverList(),
                        BluetoothScannerDriver::getDriverName,
                        (selectedItem) -> {
                            // A dismissed dialog gives null, and the driver stays as it was.
                            if(selectedItem == null) return;
                            mConfig.setDriver(selectedItem);
                            getTextView(R.id.txvDriver).setText(mConfig.getDriver().getDriverName());
                        }
                );
            }
        });
    }

    private void showLayout4BluetoothList() {
        mLayout4BluetoothList.setVisibility(View.VISIBLE);
        mLayout4CurrentSelected.setVisibility(View.GONE);
    }

    private void showLayout4CurrentSelected() {
        mLayout4BluetoothList.setVisibility(View.GONE);
        mLayout4CurrentSelected.setVisibility(View.VISIBLE);
        // Fills the connected-device text with the saved name and address.
        mTvConnectedDeviceInfo.setText(getResources().getString(net.fentalio.printer.R.string.info_connected_device_info, mConfig.getName(), mConfig.getAddress()));
    }

    private void initView_Selected() {
        mLayout4CurrentSelected = this.findViewById(R.id.ll_connected);
        mTvConnectedDeviceInfo = (TextView) this.findViewById(R.id.tv_device);
        mTvConnectedDeviceInfo.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                MessageUtils.showMessageBox(getContext(),
                        -1,
                        R.string.info_ensure_delete_and_repair,
                        mTvConnectedDeviceInfo.getText(),
                        net.fentalio.framework.R.string.label_No,null,
                        R.string.label_delete,new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                // A running test is stopped before the bond is touched and the
                                // config is cleared.
                                if(getView(R.id.btnCancel).getVisibility() == View.VISIBLE) {
                                    getView(R.id.btnCancel).performClick();
                                }
                                // The bond is removed only in AppAuto mode, and the result is
                                // logged; in other modes it is kept.
                                if(mConfig.getBondType().equals("AppAuto")){
                                    LogEx.w(TAG,"用户手动删除配对","解除配对结果=",BluetoothHelper.removeBond(mConfig.getAddress()));
                                }
                                saveDevice(null);
                                showLayout4BluetoothList();
                                searchDevice();
                            }
                        });
            }
        });
        // Any bond type other than AppAuto, SystemAuto included, checks btn2.
        getRadioGroup(R.id.radioGroup).check(mConfig.getBondType().equals("AppAuto")?R.id.btn1:R.id.btn2);
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each change is committed at once. Switching to SystemAuto also removes the bond
                // for the saved address and logs the result, and any other id stores a null bond
                // type.
                if(checkedId == R.id.btn1){
                    mConfig.setBondType("AppAuto").commit();
                }else if(checkedId == R.id.btn2){
                    mConfig.setBondType("SystemAuto").commit();
                    LogEx.w(TAG,"用户切换配对方式为系统管理模式","尝试解除曾经的配对=",BluetoothHelper.removeBond(mConfig.getAddress()));
                }else{
                    mConfig.setBondType(null).commit();
                }
            }
        });
        getView(R.id.btnSetting).setOnClickListener(v -> Utils.openSystemBluetoothSetting(mContext));
        getView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // Swapping the buttons marks a test as running, which onDestroy, the delete dialog
                // and the service-stopped broadcast check.
                v.setVisibility(View.GONE);
                getView(R.id.btnCancel).setVisibility(View.VISIBLE);
                ScanHelper.startScanService(mContext);
                // The listener is given this activity and gets it back as a parameter in
                // onBarCodeScanned, so each scan is logged through that parameter.
                ScanHelper.enableScan(mContext,new ScanHelper.OnBarCodeScannedWeakListener<BluetoothScannerConfigActivity>(BluetoothScannerConfigActivity.this){
                    @Override
                    public void onBarCodeScanned(@NonNull BluetoothScannerConfigActivity activity, @NonNull String barCore) {
                        activity.addTestInfo("扫描到条码"+barCore);
                    }
                });
                // The dialog stays until ON_SCAN_READY or ON_SCAN_STOPED arrives or the user
                // cancels it.
                showWaitingDialog(getString(R.string.info_connecting_bluetooth));
            }
        });
        getView(R.id.btnCancel).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // Undoes the open button: shows it again, logs the stop, then stops listening
                // before stopping the service.
                v.setVisibility(View.GONE);
                getView(R.id.btnOpen).setVisibility(View.VISIBLE);
                addTestInfo("已停止条码测试功能");
                ScanHelper.disableScan(mContext);
                ScanHelper.stopScanService(mContext);
            }
        });
        // The test log starts empty and addTestInfo adds to it; each row shows the time in text1
        // and the message in text2.
        getListView(R.id.listView).setAdapter(mTestInfoListAdapter = new BaseAdapterEx3<KeyValueEntity>(
                this,R.layout.bluetooth_scanner_config_test_info, new ArrayList<KeyValueEntity>()) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull KeyValueEntity keyValueEntity) {
                viewHolder.getTextView(android.R.id.text1).setText(keyValueEntity.getKey());
                viewHolder.getTextView(android.R.id.text2).setText(keyValueEntity.getValue());
            }
        });
    }

    private void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2227));
    }

    protected void showWaitingDialog(CharSequence message) {
        // Built once and reused, so later calls only change the message.
        if (mWaitingDialog == null) {
            this.mWaitingDialog = new ProgressDialog(this);
            this.mWaitingDialog.setTitle(null);
            // The back key can cancel it but a touch outside cannot; cancelling clicks btnCancel,
            // which ends the test.
            this.mWaitingDialog.setCancelable(true);
            this.mWaitingDialog.setCanceledOnTouchOutside(false);
            this.mWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getView(R.id.btnCancel).performClick();
                }
            });
        }
        this.mWaitingDialog.setMessage(message);
        this.mWaitingDialog.show();
    }
}
