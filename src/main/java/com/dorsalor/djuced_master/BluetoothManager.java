/*
 * Exposes the Bluetooth connection to JavaScript as a Cordova plugin. execute() dispatches named
 * actions and runs connection attempts and sends on the Cordova thread pool, because conn() blocks
 * while the socket connects. The Handler receives status codes from Bluetooth and keeps hasAddress
 * up to date. hasAddress must be true for "send" and false for "restart", so sends are accepted
 * only after a reader has started. Scripts for the web view are posted to its view so they run on
 * the UI thread.
 */
package com.dorsalor.djuced_master;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LogPrinter;
import android.util.Pair;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BluetoothManager extends CordovaPlugin {
	private static final String tag = "MY_DEBUG";
	private LogPrinter lp = new LogPrinter(Log.DEBUG, tag);
	private boolean DEBUG = false;
	private boolean hasAddress = false;
	private boolean restartDevice = false;
	private Bluetooth bluetooth = null;
	private String jsString = null;
	private Pair<String, String> result = null;
	
	private final Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case Bluetooth.SCAN_START:
					if(DEBUG) lp.println( "Scan start" );
					break;

				case Bluetooth.SCAN_FINISH:
					if(DEBUG) lp.println( "Scan finish" );
					if(Bluetooth.devices != null && Bluetooth.devices.size() == 0){

					}
					// falls through
				case Bluetooth.CONNECT:
					if(DEBUG) lp.println( "Connect device" );
					hasAddress = true;
					break;

				case Bluetooth.RESTART_DEVICE:
					if(DEBUG) lp.println( "Restart device" );

					jsString = "javascript:window.alert_restart_device('" + "Device needs to be restarted!" + "')";
					webView.getView().post(new Runnable() {
						private String cpjsString = new String(jsString);

						@Override
						public void run() {
							webView.loadUrl(cpjsString);
						}
					});

					break;

				case Bluetooth.NOTCONNECT:
					if(DEBUG) lp.println( "NotConnect device" );
					hasAddress = false;
					break;

				case Bluetooth.DATA:
					String cad = (String)msg.obj;
					if(DEBUG) lp.println("DATA: " + cad);
					// DATA delivers one escaped string to receive_message, unlike the
					// four-argument form Bluetooth posts for MIDI.
					jsString = "javascript:window.control.receive_message('" + Bluetooth.escapeJs(cad) + "')";
					webView.getView().post(new Runnable() {
						private String cpjsString = new String(jsString);
						@Override
						public void run() {
							webView.loadUrl(cpjsString);
						}
					});
					break;
			}
		}
	};
		
	public BluetoothManager(){
		if(DEBUG) lp.println( "BluetoothManager: Constructor" );

		bluetooth = new Bluetooth();
	}
	
	/**
	 * Runs when the settings screen started by "openbluetooth" returns, whatever the codes, and
	 * asks the page to restart the connection.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(DEBUG) lp.println( "BluetoothManager: onActivityResult " + requestCode + " " + resultCode);

		super.onActivityResult(requestCode, resultCode, intent);
		jsString = "javascript:window.restart_connection()";
		this.webView.getView().post(new Runnable() {
			private String cpjsString = new String(jsString);
			@Override
			public void run() {
				webView.loadUrl(cpjsString);
			}
		});

	}
	
	@Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
    	if(DEBUG) lp.println("BluetoothManager: " + action );
    	
    	// startBluetoothListener must come first: it passes this plugin's Handler and web view to
    	// init() before calling conn().
    	if(action.equals("startBluetoothListener") && bluetooth != null) {

			this.cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					bluetooth.init(cordova, myHandler, webView);
					result = bluetooth.conn();
					if(result.first.equals("")){
						callbackContext.success(result.second);
					} else {
						callbackContext.error(result.first);
					}
				}
			});
		}
    	
    	if(action.equals("send") && hasAddress && !restartDevice){
			this.cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						bluetooth.send_message(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
    	}
    	
    	if(action.equals("openbluetooth")){
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"));
			// Request code 2 is passed, but onActivityResult does not check it.
			cordova.startActivityForResult(this, intent, 2);
    	}
    	
    	// restart reuses the earlier init() and is ignored while connected.
    	if(action.equals("restart") && bluetooth != null && !hasAddress) {
    		
			this.cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					result = bluetooth.conn();
					if(result.first.equals("")){
						callbackContext.success(result.second);
					} else {
						callbackContext.error(result.first);
					}
				}
			});
		}
    	
        // true is returned for every action, including unknown or gated ones, and those get no
        // callback.
        return true;
    }

	@Override
	public void onDestroy() {
		if(DEBUG) lp.println("BluetoothManager: onDestroy()");

		// Stops the reader and unregisters the receiver before the plugin is torn down.
		if(bluetooth != null) bluetooth.stop();
		super.onDestroy();
	}
}
