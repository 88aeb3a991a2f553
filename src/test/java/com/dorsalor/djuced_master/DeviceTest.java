/*
 * Drives the EventManager, GyroManager and WifiMonitorManager plugins through page calls and
 * checks their effects on shadowed Android services: camera torches, the media recorder, the
 * accelerometer and connectivity broadcasts. Each test starts a feature and checks what the page
 * receives as loaded javascript URLs. It then stops the feature, either by a call or by destroying
 * the activity, and checks that the service was released or unregistered. Work on background
 * threads is polled with await, while main-thread loads are drained with loads().
 */
package com.dorsalor.djuced_master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class DeviceTest extends PageTest {
    /**
     * Builds a shadow camera whose only set characteristic is whether it has a flash, so the
     * plugin can tell flash cameras from the others.
     */
    static CameraCharacteristics camera(boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        return characteristics;
    }

    @Test
    public void flashBlinksEveryFlashCameraUntilFalse() throws Exception {
        CameraManager cameras = (CameraManager) master.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera(true));
        shadowOf(cameras).addCamera("1", camera(false));
        // Both torches start off, so each later await on torch 0 sees a real change.
        cameras.setTorchMode("0", false);
        cameras.setTorchMode("1", false);
        exec("EventManager", "initCamera", "[]");
        CordovaPlugin events = plugin("EventManager");
        // initCamera may finish later than the call. The torch-state array having one slot per
        // registered camera, here two, shows it is done before flash is called.
        await(() -> ReflectionHelpers.<boolean[]>getField(events, "isTorchOn").length == 2);
        exec("EventManager", "flash", "[\"true\"]");
        // On, then off, then on again shows that torch 0 blinks rather than just switching on.
        // Camera 1 has no flash and must stay off.
        await(() -> shadowOf(cameras).getTorchMode("0"));
        await(() -> !shadowOf(cameras).getTorchMode("0"));
        await(() -> shadowOf(cameras).getTorchMode("0"));
        assertFalse(shadowOf(cameras).getTorchMode("1"));
        exec("EventManager", "flash", "[\"false\"]");
        // Main-looper time is advanced and real time passes, so a pending blink has run on either
        // the UI thread or a background thread before torch 0 is checked to be off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(600);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void measureDbSendsLevelsUntilFalseOrDestroy() throws Exception {
        // An Arabic default locale checks that the level reaches the page with ASCII digits and a
        // plain minus sign.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        exec("EventManager", "measureDb", "[\"true\"]");
        // Only the first three updates are compared, since more may already have arrived by the
        // time three are seen.
        assertEquals(Collections.nCopies(3, "javascript:window.control.onDbUpdate(-90);"), awaitLoads(3).subList(0, 3));
        MediaRecorder recorder = ReflectionHelpers.getField(plugin("EventManager"), "mediaRecorder");
        exec("EventManager", "measureDb", "[\"false\"]");
        // Stopping must release the recorder. After the pending loads are drained, a 150 ms pause
        // must bring no further updates.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        loads();
        Thread.sleep(150);
        assertEquals(Collections.emptyList(), loads());

        // A second start creates a new recorder, read here, which destroying the activity must
        // release too.
        exec("EventManager", "measureDb", "[\"true\"]");
        MediaRecorder again = ReflectionHelpers.getField(plugin("EventManager"), "mediaRecorder");
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(again).getState());
    }

    @Test
    public void gyroSendsEveryThirdAccelerometerEventUntilStopOrDestroy() throws Exception {
        // A German locale would format decimals with commas, but the expected update uses periods.
        Locale.setDefault(Locale.GERMANY);
        SensorManager sensors = (SensorManager) master.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) plugin("GyroManager").cordova.getThreadPool();
        // Start is called before init. The completed-task count rising shows that the call
        // finished on the plugin's thread pool even without a listener.
        long done = pool.getCompletedTaskCount();
        exec("GyroManager", "start", "[]");
        await(() -> pool.getCompletedTaskCount() > done);
        exec("GyroManager", "init", "[]");
        await(() -> ReflectionHelpers.getField(plugin("GyroManager"), "listener") != null);
        exec("GyroManager", "start", "[]");
        await(() -> !shadowOf(sensors).getListeners().isEmpty());
        // Three identical events yield exactly one update, which loads() picks up from the main
        // looper without waiting.
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[] {20f, 0f, -9.81f}).build());
        }
        assertEquals(Arrays.asList("javascript:window.gyro._onGyroUpdate({pitch :0.00, roll :-1.57, yaw :-1.57})"), loads());
        exec("GyroManager", "stop", "[]");
        await(() -> shadowOf(sensors).getListeners().isEmpty());

        // Starting again re-registers the listener, so destroying the activity can be checked to
        // unregister it.
        exec("GyroManager", "start", "[]");
        await(() -> !shadowOf(sensors).getListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** What the page is told after a connectivity broadcast with this active network. */
    List<String> connectivity(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) master.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
        // The broadcast's receiver runs on the main looper, so loads() runs it and collects the
        // resulting page calls.
        master.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return loads();
    }

    static NetworkInfo network(int type, boolean roaming) {
        // Subtype 0 and available true; only the type and the roaming flag vary between cases.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        return info;
    }

    @Test
    public void networkStateReachesThePageUntilDestroy() {
        exec("WifiMonitorManager", "init", "[]");
        List<String> connected = Arrays.asList("javascript:window.setIsNetworkConnected(1)");
        List<String> disconnected = Arrays.asList("javascript:window.setIsNetworkConnected(0)");
        // Wi-Fi and roaming mobile both count as connected, while no active network and ethernet
        // count as disconnected.
        assertEquals(connected, connectivity(network(ConnectivityManager.TYPE_WIFI, false)));
        assertEquals(connected, connectivity(network(ConnectivityManager.TYPE_MOBILE, true)));
        assertEquals(disconnected, connectivity(null));
        assertEquals(disconnected, connectivity(network(ConnectivityManager.TYPE_ETHERNET, false)));

        // Destroy must unregister the connectivity receiver, leaving no receiver for the action on
        // the application.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(master.getApplication()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }
}
