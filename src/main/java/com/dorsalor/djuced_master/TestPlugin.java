/*
 * Cordova plugin that logs when DEBUG is on and passes every call to CordovaPlugin's own execute,
 * so it handles no action itself and returns whatever the base class returns.
 */
package com.dorsalor.djuced_master;

import android.util.Log;
import android.util.LogPrinter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TestPlugin extends CordovaPlugin {
    private static final String tag = "MY_DEBUG";
    private LogPrinter lp = new LogPrinter(Log.DEBUG, tag);
    private boolean DEBUG = false;  // toggle this to change debug msg
    public TestPlugin() {
        super();
    }
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if(DEBUG) {lp.println("CALL PLUGIN!!!");}
        return super.execute(action, data, callbackContext);
    }
}
