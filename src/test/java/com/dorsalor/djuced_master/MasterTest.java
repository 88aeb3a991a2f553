/*
 * Checks Master's own lifecycle and the DeviceFeatures, EventManager and TestPlugin calls the page
 * makes. Tests read results from one of three places: URLs loaded into the web view and drained by
 * loads(), the bridge's callback queue, or the tracker's recorded hits.
 */
package com.dorsalor.djuced_master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MasterTest extends PageTest {
    @Test
    public void start() {
        // The splash must still be up right after launch and gone once two seconds of main-looper
        // time have passed.
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Master loaded " + web.getLastLoadedUrl() + "; splash showing: " + splash.isShowing());
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(splash.isShowing());

        // A second launch brought to the front finishes during create instead of making another
        // page.
        Intent again = new Intent(master, Master.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        assertTrue(Robolectric.buildActivity(Master.class, again).create().get().isFinishing());

        // Pausing tells the page to release any pressed point.
        controller.pause();
        assertEquals("javascript:window.control.ReleasePressedXY();", web.getLastLoadedUrl());
    }

    @Test
    public void setOrientationReservesNinePercentUpTo750PxAndFivePercentAbove() {
        // The width is 400. At height 700, which is at most 750, 9% gives 63, and the height
        // passed is 700 − 2×63 = 574. At height 1000, 5% gives 50, and 1000 − 100 = 900. The
        // rotation argument reaches the page unchanged.
        view.setRight(400);
        view.setBottom(700);
        exec("DeviceFeatures", "setOrientation", "[\"rotate\",1]");
        view.setBottom(1000);
        exec("DeviceFeatures", "setOrientation", "[\"rotate\",\"'left'\"]");
        assertEquals(Arrays.asList("javascript:window.interfaceManager.rotationSet(400,574,63,1);",
                "javascript:window.interfaceManager.rotationSet(400,900,50,'left');"), loads());
    }

    @Test
    public void popRequestsLandscapeOnlyForLandscape() {
        // Only the exact lowercase "landscape" requests landscape, and "Landscape" falls back to
        // portrait.
        exec("DeviceFeatures", "pop", "[\"landscape\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, master.getRequestedOrientation());
        exec("DeviceFeatures", "pop", "[\"Landscape\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, master.getRequestedOrientation());
    }

    @Test
    public void versionAndLanguage() {
        exec("DeviceFeatures", "getVersion", "[]");
        exec("DeviceFeatures", "getLanguage", "[]");
        // The default locale is JVM-wide, so it is restored in finally to keep it from leaking
        // into later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        try {
            exec("DeviceFeatures", "getLanguage", "[]");
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(Arrays.asList("javascript:window.features.set_version('1.0')",
                "javascript:window.translation.setLanguage(0,1)",
                "javascript:window.translation.setLanguage(1,1)"), loads());
    }

    @Test
    public void eventsReachTheTrackerUntilOptOut() {
        exec("EventManager", "sendEvent", "[\"play\"]");
        exec("EventManager", "sendEvent", "[\"play\",\"deck A\"]");
        exec("EventManager", "sendScreen", "[\"mixer\"]");
        // A call without an action sends no hit, and while opted out the stop event is dropped.
        exec("EventManager", "sendEvent", "[]");
        exec("EventManager", "setOptOut", "[\"YES\"]");
        exec("EventManager", "sendEvent", "[\"stop\"]");
        exec("EventManager", "setOptOut", "[\"no\"]");
        exec("EventManager", "sendScreen", "[\"library\"]");
        assertEquals(Arrays.asList("event action=play", "event action=play label=deck A", "screen mixer",
                "screen library"), app().tracker.hits);
    }

    @Test
    public void testPluginReportsEveryActionInvalid() {
        // The failure comes back through the bridge queue in a length-prefixed message, with F
        // marking failure and cbTestPlugin as the callback id.
        exec("TestPlugin", "anything", "[]");
        assertEquals("32 F07 cbTestPlugin sInvalid action", callbacks());
    }
}
