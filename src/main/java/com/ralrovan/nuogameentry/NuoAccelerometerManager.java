/*
 * Holds one shared listener that keeps the latest three accelerometer axes and passes them to the
 * native engine through accelerometerEvent. onCreate must run first: until it does, mSingleton is
 * null and the other static calls do nothing. onResume registers the listener and onPause
 * unregisters it, so between a pause and the next resume sendData keeps sending the last values
 * seen.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer between onResume and onPause and keeps its latest values, which
 * sendData hands to the engine once a frame on the GL thread.
 */
public class NuoAccelerometerManager implements SensorEventListener
{
    private static NuoAccelerometerManager mSingleton = null;

    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    /**
     * Volatile because onSensorChanged writes these on the thread the sensor manager delivers to,
     * while sendData reads them on another thread; each write is visible to the next read.
     */
    private volatile float mX = 0.0f;
    private volatile float mY = 0.0f;
    private volatile float mZ = 0.0f;

    private static native void accelerometerEvent(float x, float y, float z);

    public static void onCreate(Activity activity)
    {
        mSingleton = new NuoAccelerometerManager();
        mSingleton.mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mSingleton.mAccelerometer = mSingleton.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static void onResume()
    {
        // A device without an accelerometer registers nothing; the engine keeps getting zeros.
        if (mSingleton != null && mSingleton.mAccelerometer != null)
        {
            mSingleton.mSensorManager.registerListener(mSingleton, mSingleton.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public static void onPause()
    {
        if (mSingleton != null)
        {
            mSingleton.mSensorManager.unregisterListener(mSingleton);
        }
    }

    public static void sendData()
    {
        if (mSingleton != null)
        {
            accelerometerEvent(mSingleton.mX, mSingleton.mY, mSingleton.mZ);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Accelerometer events carry x, y and z in values[0], values[1] and values[2], in m/s².
        mX = event.values[0];
        mY = event.values[1];
        mZ = event.values[2];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}
