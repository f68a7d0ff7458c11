/*
 * Lets the user pick, pair, unpair and configure the Bluetooth printer used for printing, storing
 * the choice in BtConfig. onCreate builds the views, makes sure Bluetooth is on, and registers one
 * receiver for found-device, discovery-finished and bond-change broadcasts. It then shows the
 * saved printer or starts a scan. Found devices collect in mOptionalPrintDevices, which the list
 * adapter displays. Tapping a bonded device, or completing a pairing, saves it together with the
 * spinner's model and the selected paper width. refreshConnectedDevice picks the layout from the
 * saved config and wipes the config when address, name or model is missing.
 */
package net.fentalio.printer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.bluetooth.BluetoothDeviceEx;
import net.fentalio.framework.bluetooth.BluetoothHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.PrintDeviceModelFactory;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * <pre>
 *
 * 如果判断当前设置的蓝牙信息：MAC、名称、型号，某一项缺失，则显示蓝牙列表，隐藏打印机型号选择
 *
 * 蓝牙列表:
 *   1.自动搜索蓝牙，搜索中显示进度条
 *   2.根据DeviceClass：0x680==1664：打印机；其他：蓝牙遥控器
 *   3.点击item，如该item未绑定，则绑定；如已绑定，则设为默认打印机
 *   4.长按已绑定的item，出现dialog“是否取消配对”
 *
 * 如果蓝牙信息正常，则显示打印机名称和型号(spinner)，RadioGroup(选择58或80mm)，测试打印按钮
 * </pre>
 */
@SuppressLint("MissingPermission")
public class BtConfigActivity extends BaseActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Intent extra key for an ArrayList of model keys that limits which print models the spinner
     * offers.
     */
    public static String INTENT_OPTIONAL_PRINT_DEVICE_MODELS = "INTENT_OPTIONAL_PRINT_DEVICE_MODELS";
    /**
     * Written by the receiver, cleared by searchDevice and read by the list adapter; it is kept
     * sorted by name.
     */
    private final List<BluetoothDeviceEx> mOptionalPrintDevices = new ArrayList<>();//搜索到的设备
    private BluetoothAdapter mBluetoothAdapter;
    private PrintDeviceListAdapter mDeviceInfoListAdapter;
    /**
     * Filled lazily by getOptionalPrintDeviceModels, and backs the model spinner.
     */
    private final ArrayList<BasePrintDeviceModel> mOptionalPrintDeviceModels = new ArrayList<>();
    private Spinner mSelectModelSpinner;
    /**
     * Every setter call on this object commits to the preferences immediately.
     */
    private final BtConfig config = new BtConfig();


    /**
     * Screen sections that showLayout4BluetoothList and showLayout4CurrentPrinter switch between.
     */
    private View llBluetooth, llConnectedDevice, llPrinterDriver, llPaperType;
    private RadioButton rgbPaperType58, rgbPaperType80;

    private TextView tvConnectedDevice;

    /**
     * Builds the list on the first call and returns the cached list afterwards. It uses the models
     * named in the intent extra if any of them resolve, and otherwise every model the factory
     * knows. For example, an extra whose keys match nothing leaves the list empty, so it falls
     * back to all models.
     */
    private List<BasePrintDeviceModel> getOptionalPrintDeviceModels(){
        if(mOptionalPrintDeviceModels.isEmpty()){
            ArrayList<String> modelKeys = getIntent().getStringArrayListExtra(INTENT_OPTIONAL_PRINT_DEVICE_MODELS);
            if(modelKeys != null){
                mOptionalPrintDeviceModels.addAll(PrintDeviceModelFactory.getModelsByKeys(modelKeys));
            }
            if(mOptionalPrintDeviceModels.isEmpty()){
                mOptionalPrintDeviceModels.addAll(PrintDeviceModelFactory.getAllModels());
            }
        }
        return mOptionalPrintDeviceModels;
    }

    private void initView(){
        ((TextView) findViewById(net.fentalio.framework.R.id.txvTitle)).setText(R.string.info_select_bluetooth);
        findViewById(net.fentalio.framework.R.id.btnLeft).setOnClickListener(this);

        Button btnRight = (Button) findViewById(net.fentalio.framework.R.id.btnRight);
        btnRight.setOnClickListener(this);
        btnRight.setText(R.string.info_test_print);

        llConnectedDevice = findViewById(R.id.ll_connected);
        tvConnectedDevice = (TextView) findViewById(R.id.tv_device);

        llPaperType = findViewById(R.id.ll_paper_type);
        rgbPaperType80 = (RadioButton) findViewById(R.id.rgb_paper_type_80);
        rgbPaperType58 = (RadioButton) findViewById(R.id.rgb_paper_type_58);
        // Only the 58 button is listened to: checked saves 58 and unchecked saves 80, so a change
        // on either radio ends up here.
        rgbPaperType58.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // This also runs when refreshConnectedDevice sets the buttons from code, which
                // rewrites the width already stored.
                config.setPaperType(rgbPaperType58.isChecked() ? 58 : 80);
            }
        });

        llPrinterDriver = findViewById(R.id.ll_printer_driver);
        PrintDeviceModelAdapter deviceModelAdapter = new PrintDeviceModelAdapter(this, R.layout.device_model_item, getOptionalPrintDeviceModels());
        mSelectModelSpinner = (Spinner) findViewById(R.id.spinner_model);
        mSelectModelSpinner.setAdapter(deviceModelAdapter);
        // Restores the saved model as the spinner selection, because savePrintDevice reads the
        // current selection.
        if(deviceModelAdapter.getItems() != null && config.getModel() != null){
            mSelectModelSpinner.setSelection(deviceModelAdapter.getItems().indexOf(config.getModel()), true);
        }
        mSelectModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any model change is saved at once, even before a device has been chosen.
                config.setModel((BasePrintDeviceModel)mSelectModelSpinner.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        llBluetooth = findViewById(R.id.ll_bluetooth);
        mDeviceInfoListAdapter = new PrintDeviceListAdapter(this, mOptionalPrintDevices);
        ListView listView = (ListView) findViewById(R.id.lv_device);
        listView.setAdapter(mDeviceInfoListAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        findViewById(R.id.iv_refreshDevice).setOnClickListener(this);
        // Switching printer shows the device list and starts a scan. The saved config stays until
        // another device is saved.
        findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showLayout4BluetoothList();
                searchDevice();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == net.fentalio.framework.R.id.btnRight){
            TestHelper.testPrint(this);
        } else if(view.getId() == net.fentalio.framework.R.id.btnLeft){
            onBackPressed();
        } else if(view.getId() == R.id.iv_refreshDevice){
            searchDevice();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_config);
        initView();
        // initView has already run by this point, so the views exist even if the activity finishes
        // just below.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //设备是否支持蓝牙
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.info_is_not_print_device, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        //设备自身蓝牙是否开启
        if (!BluetoothHelper.checkBluetoothIsEnabled(mBluetoothAdapter)) {
            // If enable() returns false, Bluetooth could not be turned on and the screen closes.
            // If it returns true, setup continues while the adapter is still powering up.
            if (!mBluetoothAdapter.enable()) {
                finish();
            }
        }

        //搜索蓝牙，广播接收
        {
            // One receiver handles all three actions, so onDestroy unregisters it only once.
            registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }

        // Cancelling a scan that is running lets the later searchDevice call clear the list and
        // start a fresh scan, instead of joining the old one.
        if(mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }

        // Chooses the first layout. An incomplete config is wiped there as well, so the check
        // below sees the same blanks and starts a scan.
        refreshConnectedDevice();
        //如果蓝牙未配置，则需要重新选择
        if(TextUtils.isEmptyOrOnlyWhiteSpace(config.getAddress()) || TextUtils.isEmptyOrOnlyWhiteSpace(config.getName()) || config.getModel() == null){
            searchDevice();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //设备不支持蓝牙时未注册广播
        if (mBluetoothAdapter == null) {
            return;
        }
        if(mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A device can only be saved together with a model from the spinner, so picking a device
        // is blocked when no model is offered.
        if(mSelectModelSpinner.getAdapter().isEmpty()){
            ToastEx.show("没有可选择的打印机驱动");
            return;
        }

        BluetoothDeviceEx deviceInfo = mDeviceInfoListAdapter.getItem(i);
        if (deviceInfo == null)
            return;

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceInfo.getAddress());
        //绑定设备
        switch (device.getBondState()) {
            // Saving is left to the receiver's BOND_BONDED branch instead of happening here.
            case BluetoothDevice.BOND_NONE: //如果未绑定，则绑定
                try {
                    ToastEx.show(R.string.info_ready_bond);
                    BluetoothHelper.createBond(device);
                    mDeviceInfoListAdapter.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BluetoothDevice.BOND_BONDED://如果已绑定，则设为默认
                savePrintDevice(device);
                refreshConnectedDevice();
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        BluetoothDeviceEx deviceInfo = mDeviceInfoListAdapter.getItem(i);
        if (deviceInfo == null)
            return false;
        // The address is captured as final for the dialog callback, which looks the device up
        // again when the user confirms.
        final String address = TextUtils.valueOfNoNull(deviceInfo.getAddress());
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Only a long press on a bonded device is reported as handled; for any other device the
        // method returns false.
        if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
            //长按时如果设备已配对，则弹出“取消配对”
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.info_is_cancle_prai_device)
                    .setPositiveButton(R.string.info_sure, new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                            try {
                                // Unpairing the saved printer comes back through the receiver's
                                // BOND_NONE branch, which clears the config.
                                BluetoothHelper.removeBond(device);//取消配对
                                mDeviceInfoListAdapter.refresh();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton(R.string.info_cancle, null).create().show();
            return true;
        }
        return false;
    }

    /**
     * 广播接收---获取搜索到的蓝牙设备
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            // valueOfNoNull keeps a null action out of the string switch, which would throw.
            String action = TextUtils.valueOfNoNull(intent.getAction());
            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: //搜索结束
                    getProgressBar(R.id.progressBar).setVisibility(View.GONE);
                    break;
                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null)
                        return;
                    final BluetoothDeviceEx deviceInfo = new BluetoothDeviceEx(device);
                    // Devices whose name is empty or only whitespace are not listed.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(deviceInfo.getName()))
                        return;
                    LogEx.i("BluetoothDevice.found", "Address=", deviceInfo.getAddress(), "BondState=", deviceInfo.getBondState(), BluetoothHelper.getDeviceTypeName(deviceInfo), "DeviceClass=", deviceInfo.getBluetoothClass().getDeviceClass(), "MajorDeviceClass=", deviceInfo.getBluetoothClass().getMajorDeviceClass(), "Name=", deviceInfo.getName());
                    // Repeat reports of the same device are dropped, which depends on
                    // BluetoothDeviceEx equality. The list is re-sorted by name on each insert;
                    // for example, adding "B" to ["A","C"] gives ["A","B","C"].
                    if (!mOptionalPrintDevices.contains(deviceInfo)) {
                        mOptionalPrintDevices.add(deviceInfo);
                        Collections.sort(mOptionalPrintDevices, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                        mDeviceInfoListAdapter.refresh();
                    }
                }
                break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: { //状态改变的广播
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null)
                        return;
                    int bondState = device.getBondState();
                    switch (bondState) {
                        case BluetoothDevice.BOND_BONDING: //正在配对
                            break;
                        // This branch runs for any device that finishes pairing while the screen
                        // is open, not only one tapped here.
                        case BluetoothDevice.BOND_BONDED://配对结束
                            {
                                getProgressBar(R.id.progressBar).setVisibility(View.GONE);
                                // The newly paired device is saved only when a model exists to
                                // save with it. refreshConnectedDevice then shows it, or goes back
                                // to the list if the config is still incomplete.
                                if(!mSelectModelSpinner.getAdapter().isEmpty()) {
                                    savePrintDevice(device);
                                }
                                refreshConnectedDevice();
                            }
                            break;

                        case BluetoothDevice.BOND_NONE://取消配对
                        {
                            // Only unpairing the saved printer matters; unpairing other devices
                            // leaves the config alone.
                            if(device.getAddress().equals(config.getAddress())){
                                //当前打印机被取消配对，则清除配置并回到蓝牙列表
                                getProgressBar(R.id.progressBar).setVisibility(View.GONE);
                                config.clear();
                                refreshConnectedDevice();
                            }
                        }
                            break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }

    };

    private void refreshConnectedDevice(){
        // Same completeness test as in onCreate. An incomplete config is wiped entirely, including
        // model and paper type, so a half-saved printer is never shown as connected.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(config.getAddress()) || TextUtils.isEmptyOrOnlyWhiteSpace(config.getName()) || config.getModel() == null) {
            config.clear();
            showLayout4BluetoothList();
        } else {
            showLayout4CurrentPrinter();
        }

        // The device text is filled in even when its section is hidden.
        String deveiceName = getResources().getString(R.string.info_connected_device_info, config.getName(), config.getAddress());
        tvConnectedDevice.setText(config.getDeviceTypeName() + deveiceName);

        // After a clear, the paper type reads back as the default 80, so the 80 button is checked.
        if(config.getPaperType() == 58)
        {
            rgbPaperType80.setChecked(false);
            rgbPaperType58.setChecked(true);
        } else {
            rgbPaperType80.setChecked(true);
            rgbPaperType58.setChecked(false);
        }
    }

    private void savePrintDevice(BluetoothDevice device){
        // Model and paper width come from the current spinner and radio state, so initView must
        // have run first.
        config.setAddress(device.getAddress());
        config.setName(device.getName());
        config.setDeviceTypeName(BluetoothHelper.getDeviceTypeName(device));
        config.setModel((BasePrintDeviceModel)mSelectModelSpinner.getSelectedItem());
        config.setPaperType(rgbPaperType58.isChecked() ? 58 : 80);
    }

    //搜索蓝牙设备
    private void searchDevice() {
        // If a scan is already running, the list is kept and only the progress bar is shown. A new
        // scan first clears the old results, which ACTION_FOUND broadcasts then rebuild.
        if (!mBluetoothAdapter.isDiscovering()) {//如果不是正在搜索，就去搜索
            mOptionalPrintDevices.clear();
            // A false result means no scan started, so no ACTION_DISCOVERY_FINISHED will arrive to
            // hide the progress bar; it is hidden here instead.
            if (!mBluetoothAdapter.startDiscovery()) {
                getProgressBar(R.id.progressBar).setVisibility(View.GONE);
                return;
            }
        }
        getProgressBar(R.id.progressBar).setVisibility(View.VISIBLE);

    }

    /**
     * The two layout methods switch the same four sections in opposite directions.
     */
    private void showLayout4BluetoothList(){
        llBluetooth.setVisibility(View.VISIBLE);
        llConnectedDevice.setVisibility(View.GONE);
        llPaperType.setVisibility(View.GONE);
        llPrinterDriver.setVisibility(View.GONE);
    }
    private void showLayout4CurrentPrinter(){
        llBluetooth.setVisibility(View.GONE);
        llConnectedDevice.setVisibility(View.VISIBLE);
        llPaperType.setVisibility(View.VISIBLE);
        llPrinterDriver.setVisibility(View.VISIBLE);
    }
}
