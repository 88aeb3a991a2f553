/*
 * Streams device tilt from the accelerometer to JavaScript as pitch, roll and yaw values. "init"
 * must run first: on a pool thread it fetches the sensor service and accelerometer, records the
 * display rotation once and builds the listener. "start" registers that listener with a JavaScript
 * callback name taken from the call, and "stop" unregisters it. A shared run flag makes repeated
 * starts or stops do nothing. The listener passes one accelerometer event in three to the web
 * view, scaled to about ±1.57 and adjusted for rotation, as a window.gyro call.
 */
package com.dorsalor.djuced_master;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.util.LogPrinter;
import android.view.Surface;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GyroManager extends CordovaPlugin {
    private static final String tag = "MY_DEBUG";
    private LogPrinter lp = new LogPrinter(Log.DEBUG, tag);
    private boolean DEBUG = false;  // toggle this to change debug msg
    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    private Sensor mMagnetometer = null;
    private Sensor mGyroscope = null;
    private SensorEventListener listener;
    /**
     * Name of the window.gyro method to call; it is null until start sets it, and while it is null
     * nothing is sent.
     */
    private String function = null;
    /**
     * Rebuilt for every sent event, so any runnable that posts it must copy it first.
     */
    private String jsString = null;
    /**
     * Display rotation as 0 to 3, read once in init; -1 until then, and the listener treats -1
     * like 0.
     */
    private int rotation = -1;
    /**
     * True between a successful start and the next stop.
     */
    private boolean run = false;
    /**
     * Counts accelerometer events skipped since the last one sent.
     */
    private int send_js = 0;

    public GyroManager() {
        super();
    }

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param data     JSONArray of arguments for the plugin.
     * @param callback The callback context used when calling back into JavaScript.
     * @return Always true.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, final JSONArray data, CallbackContext callback) throws JSONException {
        if(DEBUG) {lp.println("GyroManager: " + action);}
        if (action.equals("init")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mSensorManager = (SensorManager)cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);
                    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    // Rotation is sampled only here, so turning the screen after init leaves the
                    // axis mapping as it was.
                    int display_rotation = cordova.getActivity().getWindowManager().getDefaultDisplay().getRotation();
                    switch (display_rotation) {
                        case Surface.ROTATION_0:
                            rotation = 0;
                            if(DEBUG) {lp.println("Surface.ROTATION_0");}
                            break;
                        case Surface.ROTATION_90:
                            rotation = 1;
                            if(DEBUG) {lp.println("Surface.ROTATION_90");}
                            break;
                        case Surface.ROTATION_180:
                            rotation = 2;
                            if(DEBUG) {lp.println("Surface.ROTATION_180");}
                            break;
                        case Surface.ROTATION_270:
                            rotation = 3;
                            if(DEBUG) {lp.println("Surface.ROTATION_270");}
                            break;
                    }

                    listener = new SensorEventListener()
                    {
                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
                                // send_js runs 0, 1, 2: the first two events only increment it,
                                // and the third is sent and resets it, so one event in three
                                // reaches JavaScript.
                                if (send_js == 2) {
                                    send_js = 0;
                                    // x is negated into pitch, while y and z become roll and yaw
                                    // before the rotation swap below.
                                    float pitch = -event.values[0];
                                    float roll = event.values[1];
                                    float yaw = event.values[2];
                                    final float RAD_MIN = -1.57F;
                                    final float RAD_MAX = 1.57F;
                                    final float GRAV = 9.81F;
                                    // Each axis is clamped to ±9.81, so the mapping below stays
                                    // within ±1.57 even when shaking pushes readings past gravity.
                                    pitch = (pitch < -GRAV) ? -GRAV : pitch;
                                    pitch = (pitch > GRAV) ? GRAV : pitch;
                                    roll = (roll < -GRAV) ? -GRAV : roll;
                                    roll = (roll > GRAV) ? GRAV : roll;
                                    yaw = (yaw < -GRAV) ? -GRAV : yaw;
                                    yaw = (yaw > GRAV) ? GRAV : yaw;
                                    // map the clamped acceleration linearly onto [RAD_MIN, RAD_MAX]
                                    pitch = ((pitch - (-GRAV)) / (GRAV - (-GRAV))) * (RAD_MAX - RAD_MIN) + RAD_MIN;
                                    // For example, an input of 0 gives 0, 9.81 gives 1.57, and
                                    // -4.905 gives 0.25 * 3.14 - 1.57 = -0.785.
                                    roll = ((roll - (-GRAV)) / (GRAV - (-GRAV))) * (RAD_MAX - RAD_MIN) + RAD_MIN;
                                    yaw = ((yaw - (-GRAV)) / (GRAV - (-GRAV))) * (RAD_MAX - RAD_MIN) + RAD_MIN;
                                    // adapt the axes to the display rotation
                                    float tmp;
                                    // Rotation 0 and the unset -1 swap pitch and roll; 1 negates
                                    // pitch, 2 swaps them with both negated, and 3 negates roll.
                                    // Yaw is left as mapped.
                                    switch (rotation) {
                                        case 1:
                                            pitch = -pitch;
                                            break;
                                        case 2:
                                            tmp = pitch;
                                            pitch = -roll;
                                            roll = -tmp;
                                            break;
                                        case 3:
                                            roll = -roll;
                                            break;
                                        default:
                                            tmp = pitch;
                                            pitch = roll;
                                            roll = tmp;
                                            break;
                                    }
                                    // Used only for debug output, so the default locale is used
                                    // here.
                                    String msg = String.format("pitch: %.2f ", pitch) + String.format("roll: %.2f ", roll);
                                    if (DEBUG) {
                                        lp.println("[A-trans] " + msg);
                                    }
                                    if (function != null) {
                                        // Locale.US keeps a dot as the decimal separator, so the
                                        // object literal parses in any locale; with
                                        // "_onGyroUpdate" the call looks like
                                        // window.gyro._onGyroUpdate({pitch :0.25, roll :-0.79, yaw
                                        // :1.57}).
                                        jsString = "javascript:window.gyro." + function;
                                        jsString += "({pitch :" + String.format(Locale.US, "%.2f",pitch) + ", roll :" + String.format(Locale.US, "%.2f",  roll) + ", yaw :" + String.format(Locale.US, "%.2f",  yaw) + "})";
                                        webView.getView().post(new Runnable () {
                                            // Copied when the runnable is created on the sensor
                                            // thread, because the shared field is overwritten by
                                            // the next sent event, possibly before the UI thread
                                            // runs this.
                                            private String cpjsString = new String(jsString);
                                            public void run () {
                                                webView.loadUrl(this.cpjsString);
                                            }
                                        });
                                    }
                                } else{
                                    send_js++;
                                }
                            }
                        }

                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        }
                    };
                }
            });
        }
        else if (action.equals("start")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // The run flag makes repeated start or stop calls no-ops, and a stop before
                    // any start does nothing. A start before init has made the listener does
                    // nothing either, so a later start still registers it.
                    if (!run && listener != null) {
                        run = true;
                        try {
                            // The callback name comes from the first argument; if it is missing,
                            // getString throws and the fallback name is used.
                            function = data.getString(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (DEBUG) {lp.println("catch data");}
                            function = "_onGyroUpdate";
                        }
                        // If the device has no accelerometer, no listener is registered.
                        if (mSensorManager != null && mAccelerometer != null){
                            // SENSOR_DELAY_NORMAL, and then only every third event is passed on.
                            mSensorManager.registerListener(listener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    }

                }
            });
		}
		else if (action.equals("stop")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (run){
                        run = false;
                        if (mSensorManager != null) {
                            mSensorManager.unregisterListener(listener);
                        }
                    }
                }
            });
        }

        return true;
    }

    @Override
    public void onDestroy() {
        if(DEBUG) {lp.println("GyroManager: onDestroy");}
        if (mSensorManager != null) {
            // Unregisters whether or not run is set.
            mSensorManager.unregisterListener(listener);
        }
        super.onDestroy();
    }
}
