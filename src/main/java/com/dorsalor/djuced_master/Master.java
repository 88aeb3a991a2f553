/*
 * Hosts the Cordova web view. onCreate loads the bundled index.html and shows a full-screen splash
 * dialog, which a delayed task dismisses after SPLASH_DURATION. A process-wide flag makes a later
 * instance that was launched with FLAG_ACTIVITY_REORDER_TO_FRONT finish at once.
 * closeSplashRunnable builds a second splash dialog with a centred CLOSE button that dismisses it.
 * onPause tells the page to release any pressed position before the activity pauses.
 */
package com.dorsalor.djuced_master;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LogPrinter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.apache.cordova.CordovaActivity;

public class Master extends CordovaActivity {
    private static final String tag = "MY_DEBUG";
    private LogPrinter lp = new LogPrinter(Log.DEBUG, tag);
    private boolean DEBUG = false;  // toggle this to change debug msg
    /**
     * Static, so it outlives a single activity instance within the process; it is set after the
     * first successful onCreate.
     */
    private static boolean activityStarted = false;
    private static final int SPLASH_DURATION = 2000; // in ms
    protected Dialog splashDialog;
    protected Dialog closeSplashDialog;
    
    private final Runnable splashRunnable = new Runnable() {
        @Override
        public void run() {
                // Built with a translucent theme without title bar, so the splash image covers the
                // window.
                splashDialog = new Dialog(Master.this, android.R.style.Theme_Translucent_NoTitleBar);
                
                LinearLayout mainLayout = new LinearLayout(splashDialog.getContext());
                mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mainLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout splashLayout = new LinearLayout(splashDialog.getContext());
                splashLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                splashLayout.setOrientation(LinearLayout.HORIZONTAL);
				splashLayout.setBackgroundResource(R.drawable.splashmaster);
                mainLayout.addView(splashLayout);

                splashDialog.setContentView(mainLayout);
                splashDialog.setCancelable(false);
                splashDialog.show();
                // Set Runnable to remove splash screen just in case
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        removeSplashScreen();
                    }
                }, SPLASH_DURATION);
        }
    };

    private final Runnable closeSplashRunnable = new Runnable() {
        @Override
        public void run() {
            // now getting screen dimensions
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels; 
            int height = metrics.heightPixels;
            // A resource id of 0 means the platform defines no status bar height, and then the
            // full display height is used.
            int bartop = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (bartop > 0) {
                height -=  getResources().getDimensionPixelSize(bartop);
            }

            closeSplashDialog = new Dialog(Master.this, android.R.style.Theme_Translucent_NoTitleBar);

            LinearLayout mainLayout = new LinearLayout(closeSplashDialog.getContext());
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout splashLayout = new LinearLayout(closeSplashDialog.getContext());
            splashLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            splashLayout.setOrientation(LinearLayout.HORIZONTAL);
            splashLayout.setBackgroundResource(R.drawable.splashmaster);
 
            Button btnlayout = new Button(closeSplashDialog.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width/4, height/10);
            // Worked example for a 1080 x 1920 display with a 63 px status bar: the button is 270
            // x 185, the left margin is 405, so 405 + 270 + 405 = 1080 centres it, and the top
            // margin is 1485, at 80% of 1857.
            params.setMargins((width-width/4)/2, (int)(height*0.80), 0, 0);
            btnlayout.setLayoutParams(params);
 
            btnlayout.setText("CLOSE");
            btnlayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeCloseSplashScreen();
                }
            });
 
            splashLayout.addView(btnlayout);

            mainLayout.addView(splashLayout);

            closeSplashDialog.setContentView(mainLayout);
            closeSplashDialog.setCancelable(false);
            closeSplashDialog.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(DEBUG) {lp.println("Master onCreate()");}
        super.onCreate(savedInstanceState);
        if(activityStarted && getIntent() != null) {
            int flags = getIntent().getFlags();
            // Only a relaunch that carries this flag is closed; other new intents build a fresh
            // page as usual.
            if((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                finish();
                return;
            }
        }
        activityStarted = true;
		super.loadUrl("file:///android_asset/www/index.html");
        // onCreate already runs on the UI thread, so the splash is set up at once and its Handler
        // is bound to the main looper.
        runOnUiThread(splashRunnable);
    }

    /**
     * Removes the Dialog that displays the splash screen
     */
    public void removeSplashScreen() {
        // Clearing the field after dismiss makes repeated calls no-ops.
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    /**
     * Removes the Dialog that displays the splash screen with the CLOSE button
     */
    public void removeCloseSplashScreen() {
        if (closeSplashDialog != null) {
            closeSplashDialog.dismiss();
            closeSplashDialog = null;
        }
    }

    @Override
    protected void onStart() {
        if(DEBUG) {lp.println("Master onStart()");}
        super.onStart();
    }

    @Override
    protected void onStop() {
        if(DEBUG) {lp.println("Master onStop()");}
        super.onStop();
    }

    @Override
    protected void onRestart() {
        if(DEBUG) {lp.println("Master onRestart()");}
        super.onRestart();
    }

    @Override
    protected void onPause() {
        if(DEBUG) {lp.println("Master onPause()");}
        // Runs the page's ReleasePressedXY before the activity pauses.
        loadUrl("javascript:window.control.ReleasePressedXY();");
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(DEBUG) {lp.println("Master onResume()");}
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if(DEBUG) {lp.println("Master onDestroy()");}
        super.onDestroy();
    }
}
