/*
 * Runs a one-shot diagnostic screen that checks network reachability and location quality. On
 * creation it starts a worker thread that probes two public web addresses and posts the combined
 * result back to the UI thread. It also arms a delayed handler message that marks location as
 * failed if no usable fix has arrived by then. Each resume starts a location client unless one is
 * already held, and each pause closes and drops it. The location callback and the timeout handler
 * share lastAccuracy, where zero means no usable fix has been seen yet.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class DiagnosisDetailActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback {

    private TextView tv_nowNetwork;
    private TextView tv_GPSValue;
    private ListView mListView;
    private InnerAdapter mInnerAdapter;
    /**
     * Rows shown by the list; lines are only appended, in onReceivedValidLocation, and appear
     * after the adapter is refreshed.
     */
    private List<String> mListViewAdapterData = new ArrayList<>();
    private Handler mTimeoutHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnosis_list_detail);
        getTextView(R.id.txvTitle).setText("一键诊断");
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_nowNetwork = getTextView(R.id.tv_nowNetwork);
        tv_GPSValue = getTextView(R.id.tv_GPSValue);
        mListView = getListView(R.id.listview);
        // The adapter wraps this same list instance, so later additions to mListViewAdapterData
        // show up on refresh without building a new adapter.
        mListView.setAdapter(mInnerAdapter = new InnerAdapter(this, mListViewAdapterData));
        checkNetworkRequest();
        tv_GPSValue.setText("定位中");
        // Report a location failure if no fix arrives within two minutes
        mTimeoutHandler = new Handler(this);
        // The handler is created on the main thread, so handleMessage runs there; the message code
        // 0 is not inspected.
        mTimeoutHandler.sendEmptyMessageDelayed(0, 2 * 60 * 1000);
    }

    /**
     * Each row binds one preformatted multi-line string to a single text view.
     */
    class InnerAdapter extends BaseAdapterEx3<String> {

        public InnerAdapter(Context context, List<String> data) {
            super(context, R.layout.dianosis_list_item_detail, data);
        }

        @Override
        public void convertView(ViewHolder vh, String item) {
            vh.getTextView(R.id.txvLocation).setText(item);
        }
    }

    @Override
    protected void checkLoginSessionIsTimeOut() {

    }

    /**
     * Null means no active location client; beginGetLocation relies on this to avoid starting a
     * second one.
     */
    private BaiduLocation mBaiduLocation;

    @Override
    protected void onPause() {
        super.onPause();
        BaiduLocation.closeSilently(mBaiduLocation);
        // Clearing the field lets the next resume create a fresh client through beginGetLocation.
        mBaiduLocation = null;
    }

    @Override
    protected void onDestroy() {
        if (mTimeoutHandler != null) {
            // A null token removes every pending message, so the timeout cannot touch views after
            // the activity is gone.
            mTimeoutHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResumeNow() {
        super.onResumeNow();
        beginGetLocation();
    }

    /**
     * Smallest accuracy reported so far; stays 0 until a fix with nonzero coordinates arrives.
     */
    private double lastAccuracy = 0D;

    private void beginGetLocation() {
        // When GPS is off, no client is created and the method returns, so the next resume after
        // the user leaves the settings screen tries again.
        if (mBaiduLocation != null) {
            return;
        }
        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(R.string.info_NeedOpenGPS);
            LocationUtils.openGpsSetting(this);
            return;
        }
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.beginGetLocation(-1, this);
        mBaiduLocation.setIsNeedAddress(true);
    }

    private void checkNetworkRequest() {
        tv_nowNetwork.setText("测试网络中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both probes run in sequence; the second call sits before the || so it runs even
                // when the first succeeded, and either returning true marks the network as
                // working.
                boolean isOk = getTestNetWork("https://www.baidu.com/");
                isOk = getTestNetWork("http://www.qq.com/") || isOk;
                // Anonymous inner classes can only capture effectively final locals, hence the
                // copy.
                final boolean finalIsOk = isOk;
                DiagnosisDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalIsOk) {
                            tv_nowNetwork.setText("当前网络正常");
                            tv_nowNetwork.setTextColor(ContextCompat.getColor(DiagnosisDetailActivity.this, R.color.clickable_text_view_text_color));
                        } else {
                            tv_nowNetwork.setText("当前网络失败");
                            tv_nowNetwork.setTextColor(ContextCompat.getColor(DiagnosisDetailActivity.this, R.color.label_unfinish_visited));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns true only for an HTTP 200 status; any exception is logged and yields false. With
     * 60-second connect and read timeouts, one address can block the worker thread for about two
     * minutes.
     */
    private boolean getTestNetWork(String url) {
        boolean isOk = false;
        HttpURLConnection con = null;
        try {
            URL url2 = new URL(url);
            con = (HttpURLConnection) url2.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);
            int code = con.getResponseCode();
            if (200 == code) {
                isOk = true;
            }
        } catch (Exception ex) {
            LogEx.w(this.getClass().getSimpleName(), ex);
        } finally {
            if (con != null) {
                // Runs on both success and failure so the connection is released either way.
                con.disconnect();
            }
        }
        return isOk;
    }

    @Override
    public void onReceivedValidLocation(Object locationClient, LocationEx location) {
        // A zero latitude or longitude is treated as no fix and ignored, leaving lastAccuracy
        // unchanged.
        if (location.getLatitude() == 0 || location.getLongitude() == 0) {
            return;
        }
        // The first fix seeds the value; later fixes only lower it, so the label shows the best so
        // far. For accuracies 300, 150, 200 the label reads 300, 150, 150.
        if (lastAccuracy == 0D) {
            tv_GPSValue.setText(String.format(Locale.getDefault(), "(当前精度:%s)定位中", location.getAccuracy()));
            lastAccuracy = location.getAccuracy();
        } else {
            if (lastAccuracy > location.getAccuracy()) {
                lastAccuracy = location.getAccuracy();
            }
            tv_GPSValue.setText(String.format(Locale.getDefault(), "(当前精度:%s)定位中", lastAccuracy));
        }
        // A fix at 100 or better is recorded and the client closed; the field is not cleared, so a
        // later resume does not restart location until onPause nulls it.
        if (location.getAccuracy() <= 100) {
            tv_GPSValue.setText(String.format(Locale.getDefault(), "(最佳精度:%s)定位成功", location.getAccuracy()));
            mListViewAdapterData.add("地址:" + location.getAddress() + "\n" + "当前精度:" + location.getAccuracy() + "\nLatitude = " + location.getLatitude() + "\nLongitude = " + location.getLongitude());
            mInnerAdapter.refresh();
            BaiduLocation.closeSilently(mBaiduLocation);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only acts when no usable fix ever arrived; any earlier fix makes the timeout a no-op.
        if (lastAccuracy == 0D) {
            tv_GPSValue.setText("定位异常");
            tv_GPSValue.setTextColor(ContextCompat.getColor(this, R.color.label_unfinish_visited));
            BaiduLocation.closeSilently(mBaiduLocation);
        }
        return false;
    }
}
