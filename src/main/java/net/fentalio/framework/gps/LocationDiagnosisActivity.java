/*
 * Runs a location diagnosis screen that starts a BaiduLocation request in diagnostic mode
 * alongside raw platform location updates, and lists each distinct result newest first. Results
 * arrive through onReceivedValidLocation, where back-to-back identical result texts collapse into
 * one row with a repeat count, and each row's text is mapped to its LocationEx so tapping the row
 * shows the point on a map. Platform updates are only written to the log. A background thread
 * probes network reachability and colors a status label. The save button writes every row to the
 * log and finishes with RESULT_OK.
 */
package net.fentalio.framework.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.R;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;

public class LocationDiagnosisActivity extends BaseActivity implements LocationReceivedListener {

    /**
     * Fully qualified because this package has its own LocationManager class.
     */
    private android.location.LocationManager mLocationManager;
    /**
     * Repeat counts per row. A row is stored here only once it repeats, starting at 2, so a
     * missing entry means the row was seen once.
     */
    private final Map<KeyValueEntity, Integer> mLocationAndCountMap = new HashMap<>();
    /**
     * Maps a row's key text to its location so a row click can find the point. Identical texts
     * overwrite the earlier entry.
     */
    private final Map<String,LocationEx> mLocationInfoAndLocationMap = new HashMap<>();
    /**
     * Shared with the adapter by reference. Index 0 holds the newest row, so new rows are inserted
     * at the front.
     */
    private final List<KeyValueEntity> mListViewAdapterData = new ArrayList<>();
    private InnerAdapter mInnerAdapter;
    private LocationListener mLocationListener;
    /**
     * Non-null while a request is running. beginGetLocation returns early while it is set, so it
     * must be nulled before a restart.
     */
    private BaiduLocation mBaiduLocation;
    /**
     * Last row added from a location, compared against the next result to detect consecutive
     * duplicates.
     */
    private KeyValueEntity mLastInfo = null;
    private TextView tv_nowNetwork;

    @SuppressLint("MissingPermission")
    private LocationListener SystemLocation_getLocationListener() {
        return new LocationListener() {
            // Joins every extra as key:value, each followed by a comma, for example
            // "satellites:7,".
            private String getDetail(Bundle bundle) {
                StringBuilder sb = new StringBuilder();
                for (String key : bundle.keySet()) {
                    sb.append(key).append(":").append(bundle.get(key)).append(',');
                }
                return sb.toString();
            }

            @Override
            public void onLocationChanged(@NonNull Location location) {
                // The mock flag uses isMock on API 31 and above, isFromMockProvider on API 18 to
                // 30, and the string "NULL" on older systems.
                LogEx.w("LocationManager"
                        , "Provider="
                        , location.getProvider()
                        , "isMock="
                        , (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? location.isFromMockProvider() : "NULL"))
                        , "Time="
                        , location.getTime()
                        , "Latitude="
                        , location.getLatitude()
                        , "Longitude="
                        , location.getLongitude()
                        , "Altitude="
                        , location.getAltitude()
                        , "Speed="
                        , location.getSpeed()
                        , "Bearing="
                        , location.getBearing()
                        , "Accuracy="
                        , location.getAccuracy()
                        , "Extras="
                        , location.getExtras() == null ? null : getDetail(location.getExtras())
                );
            }
        };
    }

    @SuppressLint("MissingPermission")
    private void SystemLocation_start() {
        try{
            mLocationManager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
            LogEx.w("LocationManager", mLocationManager.getAllProviders());
            // The try wraps the whole loop, so an exception from one provider, such as a missing
            // permission, stops registration for the providers after it.
            for (String provider : mLocationManager.getAllProviders()) {
                // Created once and kept across restarts, because SystemLocation_stop only removes
                // it and never nulls it.
                if (mLocationListener == null) {
                    mLocationListener = SystemLocation_getLocationListener();
                }
                // Asks for an update at least every 1000 ms, and the near-zero minimum distance
                // lets almost any movement trigger a callback.
                mLocationManager.requestLocationUpdates(provider, 1000, 1E-9f, mLocationListener);
            }
        }catch (Exception e){
            LogEx.w("LocationManager", "", e);
        }
    }

    private void SystemLocation_stop() {
        try{
            // Nothing to remove if SystemLocation_start never ran or failed before creating the
            // listener.
            if (mLocationManager != null && mLocationListener != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        }catch (Exception e){
            LogEx.w("LocationManager", "", e);
        }
    }

    private void beginGetLocation(){
        if(mBaiduLocation != null){
            return;
        }
        // With GPS off, the user is sent to settings and nothing starts. Tapping the GPS label
        // later retries through tryLocation.
        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(R.string.info_NeedOpenGPS);
            LocationUtils.openGpsSetting(this);
            return;
        }

        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setIsDiagnosticMode(true);
        mBaiduLocation.setEnableErrorToast(true);
        mBaiduLocation.setEnableGps(true);
        mBaiduLocation.setIsNeedAddress(true);
        mBaiduLocation.beginGetLocation(-1, this);
        // Marker row with the start time. It has no entry in mLocationInfoAndLocationMap, so
        // tapping it does nothing.
        mListViewAdapterData.add(0,new KeyValueEntity("开始定位", InnerClock.getCurrentDateTime("MM月dd日 HH:mm:ss")));
        mInnerAdapter.refresh();
    }

    private void checkNetworkRequest(){
        // Shown until the worker thread posts its result.
        tv_nowNetwork.setText("测试网络中...");
        new Thread(new Runnable() {
            // Returns true only for a response code of exactly 200. Any exception, including a
            // timeout of up to 60 s each for connect and read, yields false.
            private boolean getTestNetWork(String urlParam){
                boolean isOk = false;
                HttpURLConnection conn = null;
                try{
                    URL url = new URL(urlParam);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    //获取返回码
                    isOk =  200 == conn.getResponseCode();
                }catch(Exception e) {
                    LogEx.w(LocationDiagnosisActivity.this.getClass().getSimpleName(), e);
                }finally {
                    if (conn != null)
                        conn.disconnect();
                }
                return isOk;
            }
            @Override
            public void run() {
                // the network counts as OK when either site answers with 200
                boolean isOk = getTestNetWork("https://www.baidu.com/");
                // The new probe is placed left of the || so it is always made, even when the first
                // site already answered.
                isOk = getTestNetWork("http://www.qq.com/") || isOk;
                final boolean finalIsOk = isOk;
                // The label may only be changed on the UI thread, so the result is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(finalIsOk) {
                            tv_nowNetwork.setText("当前网络正常");
                            tv_nowNetwork.setTextColor(Color.GREEN);
                        }else{
                            tv_nowNetwork.setText("当前网络失败");
                            tv_nowNetwork.setTextColor(Color.RED);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_diagnosis);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText("定位异常诊断");
        getTextView(R.id.btnRight).setText("保存");
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogEx.d("定位异常诊断", "保存诊断信息到日志");
                for(KeyValueEntity item: mListViewAdapterData){
                    // Uses the same format as InnerAdapter, so the log matches what the list
                    // shows, with the repeat line only for counts above 1.
                    int iCount = Utils.obj2int(mLocationAndCountMap.get(item), 0);
                    if(iCount > 1){
                        LogEx.d("定位异常诊断", String.format("%s%s\n重复定位到%d次", item.getValue(),item.getKey(),iCount));
                    }else{
                        LogEx.d("定位异常诊断", String.format("%s%s", item.getValue(), item.getKey()));
                    }
                }
                ToastEx.show("保存成功");
                setResult(RESULT_OK);
                finish();
            }
        });
        tv_nowNetwork = getTextView(R.id.tv_nowNetwork);
        // Restart: both sources stop, and mBaiduLocation is nulled so beginGetLocation does not
        // return early. mLastInfo is cleared so the next result opens a new row instead of
        // counting as a repeat of an older one.
        getTextView(R.id.tv_GPSValue).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                SystemLocation_stop();
                BaiduLocation.closeSilently(mBaiduLocation);
                mBaiduLocation = null;
                tryLocation();
                mLastInfo = null;
            }
        });
        ListView listView = getListView(R.id.listView);
        // The adapter holds mListViewAdapterData itself, so callers change the list and then call
        // refresh.
        listView.setAdapter( mInnerAdapter = new InnerAdapter(this, mListViewAdapterData));
        listView.setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, KeyValueEntity item) {
                // Looks up by the row's key text. Only rows built from a location have an entry.
                LocationEx location = mLocationInfoAndLocationMap.get(item.getKey());
                if(location == null){
                    return;
                }
                MapUtils.showOnePointOnMap(mContext, "", location.getLongitude(), location.getLatitude());
            }
        });
        // Location and the network probe both start on creation. The probe runs once per onCreate.
        tryLocation();
        checkNetworkRequest();
    }

    @Override
    public void onPause() {
        // Both sources stop whenever the screen leaves the foreground. Nulling mBaiduLocation lets
        // a later tryLocation start a new request.
        SystemLocation_stop();
        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = null;
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object requester, LocationEx location) {
        // This text is the row key, the lookup key for mLocationInfoAndLocationMap and the
        // duplicate test, so any change here changes all three.
        String infoKey = "\n类型:"+location.getLocationTypeName() + "\n"
                +"精度:"+location.getAccuracy()+ "\n"
                +"纬度:" + location.getLatitude() + "\n"
                +"经度:" + location.getLongitude() + "\n"
                +"地址:" + location.getAddress() + "\n"
                +location.getDiagnosticMessage()
                ;

        // Compared only against the last location row, so the sequence A, A, A gives one row with
        // count 3, while A, B, A gives three rows.
        if(mLastInfo != null && mLastInfo.getKey().equalsIgnoreCase(infoKey)){
            // The first repeat stores 2, counting the original and this one. Later repeats add 1
            // each.
            if(mLocationAndCountMap.containsKey(mLastInfo)){
                mLocationAndCountMap.put(mLastInfo, Utils.obj2int(mLocationAndCountMap.get(mLastInfo), 0)+1);
            }else{
                mLocationAndCountMap.put(mLastInfo, 2);
            }
        }else {
            mLocationInfoAndLocationMap.put(infoKey, location);
            // Inserted at the top and remembered as the row for the next duplicate check.
            mListViewAdapterData.add(0,mLastInfo = new KeyValueEntity(infoKey, InnerClock.getCurrentDateTime("MM月dd日 HH:mm:ss")));
        }
        mInnerAdapter.refresh();
    }

    class InnerAdapter extends BaseAdapterEx3<KeyValueEntity> {
        public InnerAdapter(Context context, List<KeyValueEntity> listData) {
            super(context, R.layout.location_diagnosis_list_item, listData);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item) {
            // A count of 0 or 1 shows the plain timestamp plus text. Higher counts add a repeat
            // line, for example 3 after three identical results.
            int iCount = Utils.obj2int(mLocationAndCountMap.get(item), 0);
            if(iCount > 1){
                holder.getTextView(R.id.txvLocation).setText(String.format("%s%s\n重复定位到%d次", item.getValue(),item.getKey(),iCount));
            }else{
                holder.getTextView(R.id.txvLocation).setText(String.format("%s%s", item.getValue(), item.getKey()));
            }
        }
    }

    /**
     * The label shows the not-authorized text until the permission callback runs. In the callback,
     * SystemLocation_start runs even when beginGetLocation returned early because GPS is off.
     */
    private void tryLocation() {
        getTextView(R.id.tv_GPSValue).setText("(尚未授权)点击重新申请授权");
        PermissionUtils.showResonTipsThenRequestPermissions(this, () -> {
            getTextView(R.id.tv_GPSValue).setText("(正在定位中)点击开始重新定位");
            beginGetLocation();
            SystemLocation_start();
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
