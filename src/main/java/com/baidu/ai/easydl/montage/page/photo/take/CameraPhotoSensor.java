/*
 * Combines three Android sensors and an OrientationEventListener into callbacks on one
 * PhotoSensorListener. Light readings are passed on directly as lux. Accelerometer and
 * magnetometer readings are cached, and once both exist each new reading yields either azimuth,
 * pitch and roll in radians or an error callback. start registers the sources and stop unregisters
 * them.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import java.util.List;

import net.fentalio.ai.AndroidUtilLogEx;
import net.fentalio.framework.exception.LogEx;

public class CameraPhotoSensor implements SensorEventListener {
    private static final String TAG = "CameraPhotoSensor";
    private SensorManager mSensorManager;
    private volatile PhotoSensorListener clientListener;

    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor lightSensor;
    private float[] mGravity = null;
    private float[] mGeomagnetic = null;
    private OrientationEventListener orientationEventListener;

    /**
     * Logs every sensor type on the device joined by '|', for example 1|2|5|, and looks up the
     * default accelerometer, magnetometer and light sensor; nothing is registered until start.
     */
    public CameraPhotoSensor(Context context, PhotoSensorListener photoSensorListener) {
        this.clientListener = photoSensorListener;

        this.orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if(clientListener != null){
                    clientListener.onOrientationEventChanged(orientation);
                }
            }
        };

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        StringBuilder sb = new StringBuilder();
        for (Sensor sensor : list) {
            sb.append(sensor.getType());
            sb.append('|');
        }
        LogEx.i(TAG, "sensorList=", sb);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        //顺便将光线传感器也监听了
        lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //光线传感器的值单位为lux
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            float lux = event.values[0];
            clientListener.onLightChanged(lux);
            return;
        }

        boolean success = false;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies are kept because the event's values array may be reused for later events.
            mGravity = event.values.clone();
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values.clone();
        }

        // Nothing is reported until at least one reading of each kind has arrived; after that, an
        // event from either sensor recomputes the orientation from the latest pair.
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // orientation contains: azimuth, pitch and roll
                float azimuth = orientation[0];
                float pitch = orientation[1];
                float roll = orientation[2];
                if (clientListener == null) {
                    AndroidUtilLogEx.Log.e(TAG, "clientListener is null");
                } else {
                    clientListener.onSensorOrientationChanged(azimuth, pitch, roll);
                }
            } else {
                clientListener.onSensorOrientationError("SensorManager.getRotationMatrix() return false");
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Registers at the UI rate; the sensor listener and the orientation listener both stay active
     * until stop is called.
     */
    public void start() {
        this.orientationEventListener.enable();
        mSensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        this.orientationEventListener.disable();
        mSensorManager.unregisterListener(this, accelerometer);
        mSensorManager.unregisterListener(this, magnetometer);
        mSensorManager.unregisterListener(this, lightSensor);
    }

    public interface PhotoSensorListener {
        void onOrientationEventChanged(int orientation);

        void onSensorOrientationChanged(float azimuth, float pitch, float roll);

        void onSensorOrientationError(String error);

        void onLightChanged(float lux);
    }
}
