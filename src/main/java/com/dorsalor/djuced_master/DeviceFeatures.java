/*
 * Handles actions called from the web page through Cordova and answers them by running JavaScript
 * back in the page. Depending on the action, it computes a layout size from the web view, locks
 * the activity's orientation, or reports the app version name or a Chinese-language flag plus
 * version code. Replies are built into the shared field jsString and then posted to the view's UI
 * thread as javascript: URLs, and each posted Runnable copies the string when it is created. The
 * CallbackContext is never used, so no action answers through Cordova's callback channel.
 */
package com.dorsalor.djuced_master;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.LogPrinter;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceFeatures extends CordovaPlugin {
    //LOG ON ADB
    private LogPrinter lp = new LogPrinter(Log.DEBUG, tag);
    private static final String tag = "MY_DEBUG";
    private boolean DEBUG = false;
    boolean isPortrait = true;
    private boolean call_js = false;
    private String jsString = null;
    public DeviceFeatures() {
        if (DEBUG) lp.println("DeviceFeature: Constructor");
    }
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("setOrientation")) {
            try {
                // get parameters
                String message = data.getString(0);
                String dir = data.getString(1);
                if (DEBUG) lp.println("DeviceFeature: " + action + " " + message + " " + dir);

                // These are the view's current pixel sizes, which are 0 if the view has not been
                // laid out yet.
                int w = webView.getView().getWidth();
                int h = webView.getView().getHeight();
                if (DEBUG) lp.println("DeviceFeature: webView init h:" + h +" w:" + w);

                double ratio = 0;
                // Shorter views get a larger bar share, for example h=700 gives ratio 0.09 and
                // tab=63, while h=1600 gives ratio 0.05 and tab=80.
                if (h <= 750)
                    ratio = 0.09;
                else
                    ratio = 0.05;

                int tab = (int)(h*ratio);
                // Two bars are removed from the height, so h=700 becomes 700-126=574.
                h = h-2*(tab);

                if (DEBUG) lp.println("DeviceFeature: webView h:" + h +" w:" + w +" bar: "+ratio);
                // dir is inserted without quotes, so the page receives it as a JavaScript
                // expression rather than a string.
                jsString = "javascript:window.interfaceManager.rotationSet("+w+","+h+","+tab+","+dir+");";

                // Call the JavaScript function on the UI thread
                webView.getView().post(new Runnable() {
                    // The copy is taken when the Runnable is built, so the queued script stays
                    // this call's even if jsString is overwritten before run executes.
                    private String cpjsString = new String(jsString);
                    @Override
                    public void run() {
                        webView.loadUrl(cpjsString);
                    }
                });
 
                return true;
            } catch (Exception e) {
                if (DEBUG) lp.println("couldn't get orientation from javascript runtime");
            }
        }else if(action.equals("print")){
              try {
                // get parameters
                String message = data.getString(0);
                if (DEBUG) lp.println("DeviceFeature: " + action + " " + message);
              } catch (Exception e) {
                  if (DEBUG) lp.println("DeviceFeature: error print");
              } 
        }else if(action.equals("start")){
            if (DEBUG) lp.println("DeviceFeature: Start");
        }else if(action.equals("pop")){
            if (DEBUG) lp.println("DeviceFeature: Pop");
            // get parameters
            String orientation = data.getString(0);
            // Any value other than exactly "landscape" locks the activity to portrait.
            if(orientation.equals("landscape")) {
                cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else{
                cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else if(action.equals("getVersion")){
            String packageName = cordova.getActivity().getPackageName();  
            try {  
                PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);  
                String versionName = packageInfo.versionName;  
                // versionName is wrapped in single quotes as a JavaScript string literal.
                jsString = "javascript:window.features.set_version('"+versionName+"')";

                webView.getView().post(new Runnable() {
                    private String cpjsString = new String(jsString);
                    @Override
                    public void run() {
                        webView.loadUrl(cpjsString);
                    }
                }); 

            } catch (PackageManager.NameNotFoundException e) {  
                // If the lookup fails, nothing is posted, so the page never receives set_version.
                e.printStackTrace();  
            }
        }else if (action.equals("getLanguage")){
            String packageName = cordova.getActivity().getPackageName();  
            // This stays 0 if the package lookup fails, and that 0 is still sent to the page.
            int versionNumber = 0;
            try {  
                PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);  
                versionNumber = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {  
                e.printStackTrace();  
            } 
            if (DEBUG) lp.println("DeviceFeature VersionCode: "+ versionNumber);

            if (DEBUG) lp.println("DeviceFeature Language: "+ Locale.getDefault().getDisplayLanguage()+" "
            +Locale.getDefault().getLanguage());

            String language = Locale.getDefault().getDisplayLanguage();
            int is_chinese = 0;
            // Both constants use language zh, so any Chinese locale sets the flag, since the
            // comparison is between display names in the default locale.
            if (language.equals(Locale.CHINA.getDisplayLanguage()) || language.equals(Locale.CHINESE.getDisplayLanguage())) {
                is_chinese = 1;
            }

            jsString = "javascript:window.translation.setLanguage("+is_chinese+","+versionNumber+")";

            webView.getView().post(new Runnable() {
                private String cpjsString = new String(jsString);
                @Override
                public void run() {
                    webView.loadUrl(cpjsString);
                }
            });

            
        }

        // Reached by every branch that does not return early or throw.
        return true;
    }
}
