/*
 * Lets the user pick a location and returns it to the caller: it gets a position, looks up its
 * address and nearby points of interest, lists them under a static map image, and returns the
 * chosen coordinates. onCreate loads the GPS config and the display type from the intent.
 * beginCollectValidDistenceLocation then either runs a ValidLocationPicker whose success callback
 * builds the screen, or uses coordinates passed in the intent directly. The layout is only set in
 * initView, so nothing is on screen until a location is available. SyncTaskSearchPlace fills
 * listData off the UI thread, a separate thread downloads the map image and hands it to the UI
 * thread through handle, and item taps and the done button share the check* fields that become the
 * result extras.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.StreamUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地理位置信息选择Activity组件
 */
public class LocationPickerActivity extends VSfaBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
    /** 退出时，返回的扩展属性：纬度*/
    public static final String EXTRACHECKLAN = "lan";
    /** 退出时，返回的扩展属性：经度*/
    public static final String EXTRACHECKLON = "lon";
    /** 退出时，返回的扩展属性：地址*/
    public static final String EXTRACHECKADDRESS = "address";
    /** 跳转到该Activity时，传递的扩展属性：定位显示位置的类型 (String类型)*/
    public static final String LOCATIONTYPEKEY = "定位显示位置的类型";
    /** LOCATIONTYPEKEY的取值 "考勤定位显示"*/
    public static final String LOCATIONTTYPEAttendance = "考勤定位显示";
    /** LOCATIONTYPEKEY的取值 "拜访定位显示"*/
    public static final String LOCATIONTTYPEVISIT = "拜访定位显示";
    /** 退出时，返回的扩展属性：定位精度*/
    public static final String LOCATIONTPRECISION = "定位精度";
    /** LOCATIONTYPEKEY的取值 "客户定位精度"*/
    public static final String LOCATIONTTYPECustomerPrecision = "客户定位精度";
    /** 跳转到该Activity时，传递的扩展属性：参考纬坐标(double类型)*/
    public static final String EXTRAVISITKEYLAN = "拜访时参考伟坐标";
    /** 跳转到该Activity时，传递的扩展属性：参考经坐标(double类型)*/
    public static final String EXTRAVISITKEYLON = "拜访时参考经坐标";
    /** 完成定位操作时，返回的结果代码*/
    public final static int INTINT_CHECK_POINT = 100;
    /** 内部使用 */
    public static String type;
    /**
     * Assigned only in initView, so any use of it, such as the meta-data lookup for the API key,
     * must come after initView runs.
     */
    private Context mContext;
    Button btnRight;
    /** 内部使用 */
    GPSConfigEntity configEntity;
    /** 内部使用 */
    GPSConfigEntity.DAO gpsConfig;
    /** 内部使用 */
    String lon;
    /** 内部使用 */
    String lan;
    /** 当前位置对象*/
    public LocationEx mCurrentLocation;
    ImageView pointMap;
    CustomerAdapter adapter;
    ListView listView;
    /**
     * Index of the tapped row, with -1 meaning none; getView compares each position against it to
     * decide which row shows the marker icon.
     */
    int checkPostion = -1;
    View lastView;
    /**
     * Coordinates of the tapped row; 0 means no row was chosen, and the done button then falls
     * back to lon and lan.
     */
    double checkLon = 0;
    double checkLan = 0;
    String checkAddress;
    /** 内部使用 */
    List<LocationEntity> listData;
    ProgressDialog pd;
    /**
     * Set once the map view first has a non-zero size, so the pre-draw listener starts the image
     * download only once even though it fires on every frame.
     */
    boolean hasMeasured = false;
    int width;
    int height;
    /** 经纬度图片显示图标 */
    Handler handle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            pointMap.setImageDrawable((Drawable) msg.obj);
        }

    };

    /** 判断，验证得到的定位是否有效 */
    class VisitLocationReceivedListener implements ValidLocationReceivedListener {

        /**
         * On failure the screen closes after a toast, with no result set.
         */
        @Override
        public void onLocateFailed(LocationEx location) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1386));
            LocationPickerActivity.this.finish();
        }

        @Override
        public void onLocateSuccess(LocationEx location) {
            // Builds the layout first because initView assigns mContext, which the API key lookup
            // below needs; lon and lan are set here, before the map view's first pre-draw reads
            // them.
            initView();
            lon= String.valueOf(location.getLongitude());
            lan= String.valueOf(location.getLatitude());
            mCurrentLocation = location;
            // Arguments are longitude, latitude and the API key from the app's manifest meta-data,
            // in the order doInBackground reads params.
            new SyncTaskSearchPlace().execute(lon,lan, Utils.getAppMetaData(mContext,"com.baidu.poi.API_KEY"));
        }
    }
    /** 下载经纬度对应的地图图片 */
    class ThreadDownMapPic extends Thread {
        private final String urlPath ;
        private final Handler handler;
        public ThreadDownMapPic(String urlpath,Handler handler) {
            urlPath = urlpath;
            this.handler = handler;
        }
        @Override
        public void run() {
            Drawable drawable = LoadImageFromWebOperations(urlPath);
            // A failed download yields null and sends no message, so the map simply stays empty.
            if (drawable!=null) {
                Message message = handler.obtainMessage(0, drawable);
                message.sendToTarget();
            }
        }
    }
    /** 从URL 获取图片 */
    private Drawable LoadImageFromWebOperations(String url) {
        InputStream is = null;
        try {
            is = (InputStream) new URL(url).getContent();
            return Drawable.createFromStream(is, "name");
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtils.closeQuietly(is);
        }
    }
    /** 定位精度及有效范围 */
    private void beginCollectValidDistenceLocation() {
        // Without a stored GPS config none of the pickers can be set up, so the screen closes.
        if(configEntity == null) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1460));
            finish();
            return;
        }

        // Attendance: cancel is disabled, and both the timeout and the required accuracy come from
        // the attendance settings.
        if (LOCATIONTTYPEAttendance.equals(type)) {
            ValidLocationPicker locationPicker = new ValidLocationPicker(this);
            locationPicker.setLocationPickerListener(new LocationPickerActivity.VisitLocationReceivedListener());
            locationPicker.setIsNeedAddress(true);
            locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
            locationPicker.setIsForceNeedGps(false);
            locationPicker.setIsEnableCancel(false);
            locationPicker.setTimeOutInSeconds(configEntity.getAttendanceTimeout());
            locationPicker.setValidAccuracy(configEntity.getAttendancePrecision());
            locationPicker.show();
        } else if (LOCATIONTTYPECustomerPrecision.equals(type)) {
            ValidLocationPicker locationPicker = new ValidLocationPicker(this);
            locationPicker.setLocationPickerListener(new VisitLocationReceivedListener());
            locationPicker.setIsNeedAddress(true);
            locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
            locationPicker.setIsForceNeedGps(false);
            locationPicker.setIsEnableCancel(true);
            locationPicker.setValidAccuracy(configEntity.getCustomerPrecision());
            locationPicker.show();
        }else if (LOCATIONTTYPEVISIT.equals(type)){
            double lon = getIntent().getDoubleExtra(EXTRAVISITKEYLON,0);
            double lan = getIntent().getDoubleExtra(EXTRAVISITKEYLAN,0);
            ValidLocationPicker locationPicker = new ValidLocationPicker(this);
            locationPicker.setLocationPickerListener(new VisitLocationReceivedListener());
            locationPicker.setIsNeedAddress(true);
            locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
            locationPicker.setIsForceNeedGps(false);
            locationPicker.setIsEnableCancel(false);
            locationPicker.setTimeOutInSeconds(configEntity.getVisitGpsTimeout());
            locationPicker.setValidAccuracy(configEntity.getVisitPrecision());
            locationPicker.setValidDistance(LocationUtils.newLocation(lon,lan),configEntity.getVisitValidDistance());
            locationPicker.show();
        }else if (getIntent().getDoubleExtra(EXTRAVISITKEYLON,0) != 0  && getIntent().getDoubleExtra(EXTRAVISITKEYLAN,0) != 0){
            initView();
            lon= String.valueOf(getIntent().getDoubleExtra(EXTRAVISITKEYLON,0));
            lan= String.valueOf(getIntent().getDoubleExtra(EXTRAVISITKEYLAN,0));
            new SyncTaskSearchPlace().execute(lon,lan, Utils.getAppMetaData(mContext,"com.baidu.poi.API_KEY"));
        }else {
            finish();
        }
    }
    /** 初始化页面控件 */
    public void initView() {
        setContentView(R.layout.location_picker);
        pd = new ProgressDialog(this);
        mContext = this;
        pointMap = ((ImageView) findViewById(R.id.pointMap));
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_location_picker);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_done);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        listView = (ListView) findViewById(R.id.listView);
        listData = new ArrayList<>();
        adapter = new CustomerAdapter(this, R.layout.location_picker_item, listData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The view's size is known only at layout time, so the static map URL is built in a
        // pre-draw callback from the measured width and height; returning true lets drawing
        // continue.
        pointMap.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                height = pointMap.getMeasuredHeight();
                width = pointMap.getMeasuredWidth();
                if (!hasMeasured && width !=0 && height != 0) {
                    hasMeasured = true;
                    String path="https://api.map.baidu.com/staticimage?center="+lon+","+lan+"&width="+width+"&height="+height+"&zoom=16&markers="+lon+","+lan;
                    new ThreadDownMapPic(path,handle).start();
                }
                return true;
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                // If no row was tapped (either coordinate still 0), the result falls back to the
                // located or passed-in position, parsed from lon and lan with 0 as the default.
                if (checkLon == 0 || checkLan == 0) {
                    checkLon = Utils.obj2double(lon,0);
                    checkLan = Utils.obj2double(lan,0);
                }
                Intent intent = new Intent();
                Bundle data = new Bundle();
                // Accuracy is only known when a GPS fix came through the picker.
                if(mCurrentLocation != null) {
                    data.putString(LOCATIONTPRECISION, "" + mCurrentLocation.getAccuracy());
                }
                data.putDouble(EXTRACHECKLON, checkLon);
                data.putDouble(EXTRACHECKLAN, checkLan);
                data.putString(EXTRACHECKADDRESS, (!TextUtils.isEmpty(checkAddress)) ? checkAddress : "");
                intent.putExtras(data);
                // The result code is INTINT_CHECK_POINT (100), not RESULT_OK, so callers must
                // check for this value.
                this.setResult(INTINT_CHECK_POINT, intent);
                this.finish();
                break;

            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gpsConfig = new GPSConfigEntity.DAO(this);
        configEntity = gpsConfig.getGPSConfig();
        // type must be read before beginCollectValidDistenceLocation, which branches on it.
        type = getIntent().getStringExtra(LOCATIONTYPEKEY);
        beginCollectValidDistenceLocation();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Resets the previously tapped row, then marks the new one directly so the change shows
        // before adapter.refresh redraws the rows from checkPostion.
        if (lastView != null) {
            lastView.setBackgroundResource(android.R.color.white);
        }
        view.setBackgroundResource(android.R.color.white);
        ((ImageView) view.findViewById(R.id.im_location)).setVisibility(View.VISIBLE);
        lastView = view;
        checkPostion = position;
        // The row's tag is the LocationEntity set by CustomerAdapter.getView, so the selection
        // reads its coordinates from there.
        LocationEntity entity = (LocationEntity) view.getTag();
        checkLon = entity.getLon();
        checkLan = entity.getLan();
        checkAddress = entity.getAddress();
        adapter.refresh();
    }

    /** 同步查询位置信息 */
    class SyncTaskSearchPlace extends ParallelAsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String lonParam = params[0];
            String lanParam = params[1];
            final String apiKey = params[2];
            byte[] json = null;
            String content = null;
            try {
                // The query puts latitude before longitude, the reverse of the params order;
                // callback=renderReverse wraps the JSON in a function call.
                json = NetUtils.get("https://api.map.baidu.com/geocoder/v2/?ak="+apiKey+"&callback=renderReverse&location=" + lanParam + "," + lonParam + "&output=json&pois=1");
                content = new String(json);
                // Keeps the text after the first "(" up to and including the last "}", which
                // strips the callback wrapper; any network or parsing failure leaves content null.
                content = content.substring(content.indexOf("(") + 1, content.lastIndexOf("}") + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            pd.dismiss();
            // A null result from a failed request leaves the list empty.
            if (str == null) {
                return;
            }
            try {
                JSONObject locationObject = new JSONObject(str);
                JSONObject resultObject = locationObject.getJSONObject("result");
                // The first row is the formatted address of the queried point itself, with its
                // business text as the name and the queried lon and lan as its coordinates.
                LocationEntity locationEntity = new LocationEntity();
                String address = resultObject.getString("formatted_address");
                String name = resultObject.getString("business");
                locationEntity.setAddress(address);
                locationEntity.setName(name);
                locationEntity.setLon(Utils.obj2double(lon,0));
                locationEntity.setLan(Utils.obj2double(lan,0));
                listData.add(locationEntity);
                JSONArray poisObject = resultObject.getJSONArray("pois");
                // Each point of interest follows, with point.x taken as longitude and point.y as
                // latitude.
                for (int i=0;i<poisObject.length();i++) {
                    LocationEntity locationEntity1 = new LocationEntity();
                    JSONObject jsonObject = poisObject.getJSONObject(i);
                    String addr = jsonObject.getString("addr");
                    String name1 = jsonObject.getString("name");
                    JSONObject jsonObject1 = jsonObject.getJSONObject("point");
                    double x = jsonObject1.getDouble("x");
                    double y = jsonObject1.getDouble("y");
                    locationEntity1.setAddress(addr);
                    locationEntity1.setName(name1);
                    locationEntity1.setLon(x);
                    locationEntity1.setLan(y);
                    listData.add(locationEntity1);
                }
                adapter.setOriginalItems(listData);
                adapter.refresh();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            pd.setMessage(TextUtils.getString(R.string.f1029));
        }
    }

    @SuppressLint("ResourceAsColor")
    class CustomerAdapter extends BaseAdapterEx<LocationEntity> {

        public CustomerAdapter(Context context, int resource, List<LocationEntity> listData) {
            super(context, resource, listData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, LocationEntity data) {
            TextView txvName = (TextView) convertView.findViewById(R.id.txvLocationName);
            TextView txvAddress = (TextView) convertView.findViewById(R.id.txvLocationAddress);
            ImageView img_location = (ImageView) convertView.findViewById(R.id.im_location);
            txvName.setText(data.getName());
            txvAddress.setText(data.getAddress());
            // Only the row at checkPostion shows the marker icon; row views are reused, so every
            // other row must have its icon hidden again.
            if (checkPostion == position) {
                convertView.setBackgroundResource(android.R.color.white);
                img_location.setVisibility(View.VISIBLE);
            } else {
                convertView.setBackgroundResource(android.R.color.white);
                img_location.setVisibility(View.INVISIBLE);
            }
            // onItemClick reads this tag back to learn which entity was tapped.
            convertView.setTag(data);
            return convertView;
        }

        @Override
        protected List<LocationEntity> performFiltering(List<LocationEntity> originalItems, CharSequence constraint, Object... extras) {
            return null;
        }
    }

}
