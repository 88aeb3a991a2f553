/*
 * Listens for Android connectivity-change broadcasts and turns each one into one of four integer
 * states, sent to a Handler. init stores the Cordova interface and handler, then registers the
 * receiver on the Cordova activity. stop unregisters it, guarded by a flag. On each broadcast the
 * receiver queries the active network and sends the state as the what value of an empty message.
 */
package com.dorsalor.djuced_master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.util.LogPrinter;

import org.apache.cordova.CordovaInterface;

public class WifiMonitor {
    private LogPrinter  lp = new LogPrinter(Log.DEBUG, "MY_WIFI");

    private boolean     DEBUG=false;
    private CordovaInterface    cordova=null;
    private Handler     myHandler;
    /**
     * True only between init and stop, so stop unregisters the receiver at most once and does
     * nothing if init never ran.
     */
    private boolean     reg_make=false;

	/**
	 * These values double as message codes read through msg.what; DISCONNECTED is also the
	 * fallback when no connected network of a known type exists.
	 */
	public static final int CONNECTION_DISCONNECTED = 0;
	public static final int	CONNECTION_WIFI         = 1;
	public static final int	CONNECTION_MOBILE       = 2;
    public static final int CONNECTION_ROAMING      = 3;

	// constructor
    public WifiMonitor() {
        if (DEBUG)lp.println("WifiMonitor : Constructor");
    }

    /**
     * The handler is stored before registering, because the receiver sends to it on every
     * connectivity broadcast.
     */
    public void init(CordovaInterface c, Handler h) {
        cordova=c;
        myHandler=h;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        cordova.getActivity().registerReceiver(wifireceiver, filter);
        reg_make=true;
    }
	
	public void stop() {
        if (DEBUG)lp.println("WifiMonitor : Stop");
        if (reg_make) {
            reg_make=false;
            cordova.getActivity().unregisterReceiver(wifireceiver);
        }
	}
	
	// private Receiver
	private final BroadcastReceiver wifireceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            int  state=WifiMonitor.CONNECTION_DISCONNECTED;
            // A null active network, or one that is not connected, leaves the state at
            // DISCONNECTED; a connected network of any other type also stays DISCONNECTED through
            // the default branch.
            if ((networkInfo!=null)&&networkInfo.isConnected()) {
            	switch(networkInfo.getType()) {
            	case ConnectivityManager.TYPE_WIFI   : 
            		state=WifiMonitor.CONNECTION_WIFI;
            		break;
            	case ConnectivityManager.TYPE_MOBILE : 
            		// Mobile connections split on roaming: a roaming connection yields 3,
            		// otherwise 2.
            		if (networkInfo.isRoaming())
            			state=WifiMonitor.CONNECTION_ROAMING;
            		else
            			state=WifiMonitor.CONNECTION_MOBILE;
            		break;
            	default :
            		break;
            	}
            }
            if (DEBUG)lp.println("WifiMonitor state : "+state);
            // envoyer un message
            if (state!=-1) myHandler.sendEmptyMessage(state);
		}
	};

}
