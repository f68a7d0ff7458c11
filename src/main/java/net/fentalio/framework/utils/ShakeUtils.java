/*
 * Detects shakes from the accelerometer and notifies registered listeners. A lazily created
 * singleton registers for accelerometer events when it is built. bindShakeListener registers again
 * if an earlier unbind of the last listener stopped the events, and unBindShakeListener stops them
 * once no listener is left. onSensorChanged turns spaced samples into a speed, and startShake
 * fires the listeners when that speed reaches the threshold, at most once per rate-limit window.
 */
package net.fentalio.framework.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

import net.fentalio.framework.BaseApplication;

public class ShakeUtils implements SensorEventListener {
  private ArrayList<OnShakeListener> mOnShakeListeners = null ;
  /**
   * Minimum milliseconds, by sensor timestamp, between samples that are evaluated.
   */
  private static final int SHAKE_INTERVAL_MILLSECOND = 55;
  /**
   * Minimum milliseconds of wall-clock time between two notifications, that is 1024.
   */
  private static final int MIN_SHAKE_INTERVAL = 1000+ 24;
  /**
   * Speed threshold, in the units that onSensorChanged computes, that counts as a shake.
   */
  private static final int SPEED_SHAKE_MILLSECONDS=400;
  private long mLastShakeTime =0;
  private long mLastUpdateTime = 0;
  private float mLastX = 0.0f;
  private float mLastY = 0.0f;
  private float mLastZ = 0.0f;
  private boolean mSensorRegistered = false;
  public ShakeUtils() {
    SensorManager sensorManager = (SensorManager) BaseApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
    // Registration starts at construction, even before any listener is bound.
    sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_UI);
    mSensorRegistered = true;
    mOnShakeListeners = new ArrayList<>();
  }

  private SensorManager getSensorManager() {
    return (SensorManager) BaseApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
  }

  private static volatile ShakeUtils instance;
  public static ShakeUtils getInstance(){
    if(instance == null){
      synchronized (ShakeUtils.class){
        if(instance == null){
          instance= new ShakeUtils();
        }
      }
    }
    return instance;
  }

  public void bindShakeListener(OnShakeListener value){
    if(value!=null) {
      mOnShakeListeners.add(value);
      if(!mSensorRegistered) {
        SensorManager sensorManager = getSensorManager();
        sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_UI);
        mSensorRegistered = true;
      }
    }
  }
  public void unBindShakeListener(OnShakeListener value){
    mOnShakeListeners.remove(value);
    if(mOnShakeListeners.isEmpty() && mSensorRegistered) {
      getSensorManager().unregisterListener(this);
      mSensorRegistered = false;
    }
  }

  public interface OnShakeListener {
    public void onShake(double speed);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if(event == null || event.values.length < 3){
      return;
    }
    // Sensor timestamps are nanoseconds; two divisions give milliseconds.
    long currentUpdateTime = event.timestamp / 1000 / 1000;
    long timeInterval = (currentUpdateTime - mLastUpdateTime);
    if (timeInterval < SHAKE_INTERVAL_MILLSECOND){
      return;
    }
    // Only accepted samples advance the time and the stored axes, so the deltas span at least 55
    // ms.
    mLastUpdateTime = currentUpdateTime;

    float x = event.values[SensorManager.DATA_X];
    float y = event.values[SensorManager.DATA_Y];
    float z = event.values[SensorManager.DATA_Z];
    float deltaX = (x - mLastX);
    float deltaY = (y - mLastY);
    float deltaZ = (z - mLastZ);
    if(Float.isNaN(deltaZ)){
      deltaZ = 0;
    }

    mLastX = x;
    mLastY = y;
    mLastZ = z;
    // A change of 24 in x over 55 ms gives 24000 / 55 ≈ 436, which fires; the same change over 100
    // ms gives 240, which does not. On the first event the stored values are zero, so the raw
    // reading counts as the change.
    double shakeForce = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) * 1000.0;
    double speed = shakeForce /timeInterval;
    if(Double.isNaN(speed)){
      return ;
    }
    if(speed >= SPEED_SHAKE_MILLSECONDS){
      startShake(speed);
    }
  }
  private void startShake(double speed){
    long currentShakeTime = System.currentTimeMillis();
    // Uses wall-clock time, not event timestamps, for the rate limit.
    if(currentShakeTime - mLastShakeTime < MIN_SHAKE_INTERVAL){
      return;
    }
    mLastShakeTime = currentShakeTime;
    // Iterating over a copy lets a listener unbind itself inside onShake without changing the list
    // being looped over.
    ArrayList<OnShakeListener> listeners = new ArrayList<>(mOnShakeListeners);
    for(int i = 0; i< listeners.size(); i++) {
      OnShakeListener onShakeListener = listeners.get(i);
      onShakeListener.onShake(speed);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {/*NO USE*/    }
}
