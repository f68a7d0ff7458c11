/*
 * Runs a background service that connects to one configured Bluetooth LE barcode scanner over GATT
 * and rebroadcasts each scanned code as an intent. onStartCommand calls connect, which checks the
 * bound address, API level and BLE support, then switches the adapter on if needed and waits on a
 * state-change receiver. Once the adapter is on, connect optionally bonds and opens a GATT
 * connection. The GATT callback discovers services, enables notifications on the driver's
 * characteristic through its 0x2902 descriptor and broadcasts ON_SCAN_READY. After that, each
 * notification becomes an ON_SCAN_SUCCESS broadcast while isEnableScan is true. A disconnect
 * broadcasts ON_SCAN_STOPED and stops the service, and onDestroy releases the receiver, the GATT
 * handle and any discovery.
 */
package net.fentalio.vsfa.v006v.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;
import java.util.UUID;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.bluetooth.BluetoothHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

/**
 * The suppression covers every adapter, device and GATT call in the class, so lint flags no
 * Bluetooth permission check anywhere below.
 */
@SuppressLint("MissingPermission")
public class BluetoothScannerScanService extends BaseService {
    private static final String TAG = "BluetoothScannerScanService";
    /**
     * Process-wide flag, set in onCreate and cleared in onDestroy; isServiceRunning(Context) uses
     * it only as a fast first check.
     */
    private static boolean isServiceRunning = false;
    /**
     * Returns true only when the flag is set and Utils.isServiceRunning also finds this class
     * running. If the flag is set but that second check fails, the flag is reset, so later calls
     * return false without repeating the check.
     */
    public static boolean isServiceRunning(Context context)
    {
        if(isServiceRunning)
        {
            if(Utils.isServiceRunning(context, BluetoothScannerScanService.class))
            {
                return true;
            }
            isServiceRunning = false;
        }
        return false;
    }

    /**
     * Below API 18 this returns false without asking the package manager; from 18 on, the answer
     * depends only on the FEATURE_BLUETOOTH_LE system feature.
     */
    public static boolean isSupportBle(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 首先判断是否具备了蓝牙功能
            if (!context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Set only from the enable_scan extra in onStartCommand. While it is false, notifications
     * still arrive, but onCharacteristicChanged drops them without broadcasting.
     */
    private boolean isEnableScan;

    /**
     * Calls the non-public BluetoothGatt.refresh through reflection to clear the cached service
     * list. A null gatt skips the call, and any reflection or invocation failure is logged as a
     * warning and swallowed. Because the method is static synchronized, concurrent calls run one
     * at a time.
     */
    @RequiresApi(18)
    public static synchronized void refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refreshMethod = BluetoothGatt.class.getMethod("refresh");
            if (refreshMethod != null && gatt!= null) {
                boolean success = (Boolean) refreshMethod.invoke(gatt);
                LogEx.i(TAG,"refreshDeviceCache, is success=",success);
            }
        } catch(Exception e) {
            LogEx.w(TAG,"exception occur while refreshing device", e);
        }
    }

    /**
     * Each of these helpers prefixes its log line with this instance's hash code in hex, so that
     * messages from different service instances can be told apart.
     */
    private void LogEx_e(Object... args)
    {
        LogEx.e(TAG,"id=",Integer.toHexString(hashCode()),args);
    }
    private void LogEx_i(Object... args)
    {
        LogEx.i(TAG,"id=",Integer.toHexString(hashCode()),args);
    }
    private void LogEx_w(Object... args)
    {
        LogEx.w(TAG,"id=",Integer.toHexString(hashCode()),args);
    }


    /**
     * Assigned in connect only after the address, API level and BLE checks pass. onStartCommand
     * treats a non-null value as a sign that a connect has already been tried.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the single GATT handle in use. connect closes any earlier one before replacing it, and
     * onDestroy disconnects, refreshes and closes it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Registered while the adapter this service switched on is still turning on; it connects once
     * the adapter reports STATE_ON.
     */
    private BroadcastReceiver mAdapterOnReceiver;
    /**
     * Supplies the bound address, name, bond type and driver UUIDs, which are read again on each
     * connect and in the callbacks.
     */
    private final BluetoothScannerConfig mConfig = new BluetoothScannerConfig();
    @Override
    public void onCreate() {
        super.onCreate();
        isServiceRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceRunning = false;
        try {
            LogEx_i("onDestroy", "蓝牙资源销毁中");
            // A receiver that is still waiting for STATE_ON is removed here, so it cannot call
            // connect after the service is gone.
            if (mAdapterOnReceiver != null) {
                unregisterReceiver(mAdapterOnReceiver);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    // The refresh runs after disconnect and before close, while the handle is
                    // still usable, so the cached services are dropped before the handle is
                    // released.
                    refreshDeviceCache(mBluetoothGatt);
                    mBluetoothGatt.close();
                }
                if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
            }
            LogEx_i("onDestroy", "蓝牙资源销毁完毕");
        } catch (Exception ex) {
            // Cleanup failures are logged rather than rethrown, so onDestroy always returns
            // normally.
            LogEx_e("onDestroy", "蓝牙资源销毁出现未知异常", ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no extras always calls connect. When extras are present, only enable_scan
        // is acted on; an intent carrying other extras alone does nothing.
        if (intent.getExtras() == null) {
            connect();
        } else {
            if (intent.hasExtra("android.intent.extra.enable_scan")) {
                isEnableScan = intent.getBooleanExtra("android.intent.extra.enable_scan", false);
                LogEx_i("onStartCommand", "isEnableScan=", isEnableScan);
                // Example: a first start with enable_scan=true connects. A later start with false
                // only mutes broadcasts and leaves the connection open. A start with true again
                // does not reconnect, because mBluetoothAdapter is already set.
                if (isEnableScan && mBluetoothAdapter == null)//启用扫描且尚未连接过时才连接
                {
                    connect();
                }
            }
        }
        // If the process is killed, the system restarts the service with the last intent, so the
        // same enable_scan value is applied again.
        return START_REDELIVER_INTENT;
    }

    private void showErrorInfo(String errorInfo) {
        LogEx_w(errorInfo);
        // Messages of five characters or more are shown as a long toast, and shorter ones as a
        // short toast.
        if (errorInfo.length() >= 5) {
            ToastEx.makeTextAndShowLong(errorInfo);
        } else {
            ToastEx.makeTextAndShowShort(errorInfo);
        }
    }

    /**
     * Each early return below shows an error and leaves the GATT field unchanged. The method is
     * re-entered from the adapter receiver once Bluetooth turns on.
     */
    private void connect() {
        try {
            String address = mConfig.getAddress();
            LogEx_i("启动蓝牙扫描枪服务中", address, mConfig.getName());

            // A blank or whitespace-only address means no scanner is bound, so nothing else is
            // initialized.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
                showErrorInfo("没有绑定蓝牙扫描枪");
                return;
            }
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) {/*SDK>=18,系统版本>=4.3*/
                showErrorInfo("手机系统版本过低不支持使用蓝牙扫描枪");
                return;
            }

            if (!BluetoothScannerScanService.isSupportBle(this)) {
                showErrorInfo("手机硬件不支持使用蓝牙扫描枪");
                return;
            }

            // 初始化 Bluetooth adapter
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // 检查设备上是否支持蓝牙
            if (mBluetoothAdapter == null) {
                showErrorInfo("本机没有找到蓝牙硬件或驱动");
                return;
            }
            // enable() only begins turning Bluetooth on. This pass returns, and the receiver below
            // calls connect again when the adapter reports STATE_ON.
            if (!mBluetoothAdapter.isEnabled()) {
                LogEx_i("onCreate", "enable BluetoothAdapter");
                if(!mBluetoothAdapter.enable())
                {
                    showErrorInfo("打开蓝牙失败");
                    return;
                }
                // The connect waits until the adapter reports it is on.
                if (mAdapterOnReceiver == null) {
                    registerReceiver(mAdapterOnReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                                // The receiver removes itself and clears the field before calling
                                // connect. The next pass then finds the adapter enabled and goes
                                // on to bond and connect, and onDestroy does not try to unregister
                                // it again.
                                unregisterReceiver(this);
                                mAdapterOnReceiver = null;
                                connect();
                            }
                        }
                    }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                }
                return;
            }
            // Lower API levels have already returned above, so every path that reaches this point
            // enters the block.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {/*SDK>=18,系统版本>=4.3*/
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Only the AppAuto bond type bonds from the app, and only when the device has no
                // bond at all; a bond in progress or already made is left alone. Any other bond
                // type leaves pairing to the system.
                if (mConfig.getBondType().equals("AppAuto")) {

                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {//检测已经配对成功就不用再配对了
                        LogEx_i("onCreate", "createBond");//创建配对
                        if (!BluetoothHelper.createBond(device)) {
                            showErrorInfo("扫描枪·配对失败2");
                            return;
                        }
                    }
                }
                else{
                    LogEx_i("onCreate", "NO createBond","由系统自己负责配对蓝牙");
                }

                LogEx_i("onCreate", "connectGatt");
                // A connection from an earlier start is released before it is replaced.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                }
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    // From API 23 the LE transport is requested explicitly. Passing
                    // autoConnect=false makes this a direct, one-time connection attempt.
                    mBluetoothGatt = device.connectGatt(this, false, getBluetoothGattCallback(), BluetoothDevice.TRANSPORT_LE);
                }else {
                    mBluetoothGatt = device.connectGatt(this, false, getBluetoothGattCallback());
                }

                if (mBluetoothGatt == null) {
                    showErrorInfo("扫描枪·连接异常");
                    return;
                }
                LogEx_i("onCreate", "connecting");
            }
        } catch (Exception e) {
            // An exception whose message names that internal class is logged as a warning with a
            // compatibility message. Every other exception is logged as an error and shown with
            // its message.
            if (e.getMessage() != null && e.getMessage().contains("com.android.bluetooth.btFreeze.BluetoothBleConnectItem")) {
                LogEx_w("onCreate", e);
                showErrorInfo("已知此手机系统版本不兼容");
            } else {
                LogEx_e("onCreate", e);
                showErrorInfo("扫描枪·未知异常" + e.getMessage());
            }
        }
    }

    /**
     * Builds a new callback object for each connectGatt call. All of these callbacks share the
     * service's config and isEnableScan field.
     */
    @RequiresApi(18)
    private BluetoothGattCallback getBluetoothGattCallback() {
        return new BluetoothGattCallback() {
            @Override//连接状态改变时
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Service discovery starts only after the connection is up, and its result arrives
                // in onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        showErrorInfo("扫描枪·服务异常");
                        return;
                    }
                    LogEx_i("onConnectionStateChange", "discoverServices检索蓝牙服务中");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    LogEx_i("onConnectionStateChange", "status=", status, "newState=", newState, "STATE_DISCONNECTED", "扫描枪·已断开连接");
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1274));
                    if (mConfig.getBondType().equals("AppAuto")) {//仅由程序自己配对时,才解除配对.
                        LogEx_w("onConnectionStateChange", "修复假死抽风的方案4:解除配对结果=", BluetoothHelper.removeBond(mConfig.getAddress()));
                    }
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ON_SCAN_STOPED");//通知界面可进行扫码开关状态开关了
                    sendBroadcast(intent);

                    stopSelf();
                } else {
                    LogEx_w("onConnectionStateChange", "status=", status, "newState=", newState, "STATE_CONNECTED=", false);
                    showErrorInfo("扫描枪·连接失败");
                }
            }

            @Override//服务被发现时
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // The steps below must succeed in order: find the service, find the
                // characteristic, enable notification locally, then find and write the 0x2902
                // descriptor. The first failure shows a message and returns without the ready
                // broadcast.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothScannerDriver driver = mConfig.getDriver();
                    LogEx_i("onServicesDiscovered", "status=", status, "STATE_CONNECTED=", false, "蓝牙扫描枪驱动名称=", driver.getDriverName());
                    // UUID.fromString throws IllegalArgumentException on a malformed driver
                    // string, and nothing in this callback catches it.
                    final UUID serviceUUID = UUID.fromString(driver.getServiceUUID());
                    BluetoothGattService service = gatt.getService(serviceUUID);
                    if (service == null) {
                        LogEx_w("onServicesDiscovered", "serviceUUID=", serviceUUID);
                        showErrorInfo("扫描枪·不支持指定服务");
                        return;
                    }
                    final UUID characteristicUUID = UUID.fromString(driver.getCharacteristicUUID());
                    BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(characteristicUUID);
                    if (mCharacteristic == null) {
                        LogEx_w("onServicesDiscovered", "mCharacteristic == null!", "characteristicUUID=",characteristicUUID);
                        showErrorInfo("扫描枪·不支持指定特征");
                        return;
                    }
                    int charaProp = mCharacteristic.getProperties();
                    if (((charaProp |= BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0)) {
                        LogEx_w("onServicesDiscovered", "this characteristic not support notify!","characteristicUUID=",characteristicUUID,"properties=",mCharacteristic.getProperties(),charaProp);
                        showErrorInfo("扫描枪·不支持指定特征");
                        return;
                    }
                    // This only enables local delivery of notifications. The descriptor write
                    // below is what asks the scanner to send them.
                    if (!gatt.setCharacteristicNotification(mCharacteristic, true)) {
                        showErrorInfo("扫描枪·启用指定特征失败");
                        return;
                    }

                    final UUID notifyUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                    BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(notifyUUID);/*0x2902是特征的客户端配置描述符*/
                    if(descriptor == null){
                        showErrorInfo("扫描枪·指定特征不支持设置");
                        return;
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(descriptor)) {
                        showErrorInfo("扫描枪·指定特征通知设置失败");
                        return;
                    }
                    LogEx_i("onServicesDiscovered", "正常监听蓝牙的通知中");

                    // ON_SCAN_READY is sent once writeDescriptor has been accepted, before
                    // onDescriptorWrite reports the outcome.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ON_SCAN_READY");//通知界面可进行扫码开关状态开关了
                    sendBroadcast(intent);
                } else {
                    LogEx_w("onServicesDiscovered", "status=", status, "STATE_CONNECTED=", false);
                    showErrorInfo("扫描枪·服务检索失败");
                }
            }

            @Override//读取到通知时
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // When scanning is disabled, incoming codes are discarded here rather than queued.
                if(!isEnableScan){
                    LogEx_w("onCharacteristicChanged", "已经禁用扫描时还接收到条码通知", "isEnableScan=", false);
                    return;
                }
                try {
                    final byte[] data = characteristic.getValue();
                    // The bytes are decoded as UTF-8 and trimmed, so trailing line endings are
                    // dropped. For example, the bytes of "123\r\n" become "123".
                    String code = new String(data, "utf-8").trim();
                    // The first argument logged is the raw byte count, before trimming.
                    LogEx_i(data.length,"扫描到的条码=",code);
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ON_SCAN_SUCCESS");//条码已生成
                    intent.putExtra("android.intent.extra.scan_result", code);
                    sendBroadcast(intent);
                } catch (Exception ex) {
                    // A decoding or broadcast failure is logged, and no ON_SCAN_SUCCESS is sent
                    // for that notification.
                    LogEx_e("onCharacteristicChanged",ex);
                }
            }

            // This callback and every one after it only log their arguments and change no state.
            @Override//读取特征时
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                LogEx_i("onCharacteristicRead","status=",status);
            }
            @Override//写入特征时
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                LogEx_i("onCharacteristicWrite","status=",status);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                LogEx_i("onDescriptorRead","status=",status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                LogEx_i("onDescriptorWrite","status=",status);
            }

            @Override//可靠写入事务完成时
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                LogEx_i("onReliableWriteCompleted","status=",status);
            }

            @Override//读取到远程设备的rssi时
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                LogEx_i("onReadRemoteRssi","rssi=",rssi,"status=",status);
            }

            @Override//MTU更改时
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                LogEx_i("onMtuChanged","mtu=",mtu,"status=",status);
            }

            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                LogEx_i("onPhyUpdate","txPhy=",txPhy,"rxPhy=",rxPhy,"status=",status);
            }

            @Override
            public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                LogEx_i("onPhyRead","txPhy=",txPhy,"rxPhy=",rxPhy,"status=",status);
            }
        };
    }


}
