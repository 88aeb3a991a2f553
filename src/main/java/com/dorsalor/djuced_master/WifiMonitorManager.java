/*
 * Cordova plugin that links WifiMonitor to the web page. The JavaScript action "init" starts
 * monitoring with this plugin's handler. Each state message becomes a call to
 * window.setIsNetworkConnected, with 1 for any connected state and 0 for disconnected, run through
 * loadUrl on the web view's thread. onDestroy stops the monitor.
 */
package com.dorsalor.djuced_master;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LogPrinter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class WifiMonitorManager extends CordovaPlugin {
    private LogPrinter  lp = new LogPrinter(Log.DEBUG, tag);
    private static final String tag = "MY_WIFI";	// Filtre logCat

    private boolean     DEBUG=false;
    private WifiMonitor	wifiMonitor=null;
    /**
     * Holds the last script built by the handler; each Runnable copies it when created, so a later
     * message cannot change the script a pending post will run.
     */
    private String      jsString=null;

    private final Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (DEBUG) lp.println("WifiMonitorManager handler : "+msg.what);
            // WIFI, MOBILE and ROAMING all count as connected, so for example a roaming message
            // (3) produces setIsNetworkConnected(1).
            if (msg.what!=WifiMonitor.CONNECTION_DISCONNECTED) {
                // la connexion a retrouvé le réseau
                jsString="javascript:window.setIsNetworkConnected(1)";
                // loadUrl is posted to the web view's own view rather than called directly inside
                // the handler.
                webView.getView().post(new Runnable() {
                    private String cpjsString=new String(jsString);
                    @Override
                    public void run() {
                        webView.loadUrl(cpjsString);
                    }
                    
                });
            } else {
                jsString="javascript:window.setIsNetworkConnected(0)";
                webView.getView().post(new Runnable() {
                    private String cpjsString=new String(jsString);
                    @Override
                    public void run() {
                        webView.loadUrl(cpjsString);
                    }
                    
                });
            }
        }
    };
   
    // constructor
    public WifiMonitorManager() {
        if (DEBUG) lp.println("WifiMonitorManager : Constructor");
    	// Created eagerly so execute and onDestroy find a monitor; receiver registration waits for
    	// the "init" action.
    	wifiMonitor=new WifiMonitor();
    }
    @Override
    public void onDestroy() {
        if (DEBUG) lp.println("WifiMonitorManager : onDestroy");
    	// stop is safe to call even if "init" never ran, since the monitor only unregisters after
    	// a registration.
    	if (wifiMonitor!=null) wifiMonitor.stop();
    	super.onDestroy();
    } 

	@Override
	public boolean execute(String actions, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (DEBUG) lp.println("WifiMonitorManager execute : "+actions);
		if (actions.equals("init")) {
            if (wifiMonitor!=null) wifiMonitor.init(this.cordova, this.myHandler);
		}
		// Returns true for any action name; only "init" has an effect.
		return true;
	}
}
