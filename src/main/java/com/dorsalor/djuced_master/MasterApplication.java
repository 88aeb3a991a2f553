package com.dorsalor.djuced_master;

import android.app.Application;

import analytics.Tracker;

/**
 * The app's Application: EventManager and Bluetooth hand their analytics events here, and each
 * one goes to the tracker as one hit unless the user opted out.
 */
public class MasterApplication extends Application {
    final Tracker tracker = new Tracker();
    private boolean optOut = false;

    public void sendAction(String action) {
        if (!optOut) tracker.send("event action=" + action);
    }

    public void sendActionLabel(String action, String label) {
        if (!optOut) tracker.send("event action=" + action + " label=" + label);
    }

    public void sendScreen(String name) {
        if (!optOut) tracker.send("screen " + name);
    }

    public void setOptOut(boolean optOut) {
        this.optOut = optOut;
    }
}
