/*
 * Bridges JavaScript calls from a Cordova web view to native features. It forwards event, screen
 * and opt-out calls to MasterApplication, blinks the camera flashes, and streams microphone
 * loudness back to the page in decibels. execute picks the work by the action string, and
 * initCamera must run before flash finds a CameraManager (API 23 and up) or an opened legacy
 * Camera. Blinking and loudness sampling each run on their own java.util.Timer, held in a field
 * that is null while that feature is idle, so a repeated start or stop does nothing. onDestroy
 * cancels both timers and frees the recorder and the legacy camera.
 */
package com.dorsalor.djuced_master;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.LogPrinter;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class EventManager extends CordovaPlugin {
    private static final String tag = "MY_DEBUG";
    private LogPrinter lp = new LogPrinter(Log.DEBUG, tag);
    private boolean DEBUG = false;  // toggle this to change debug msg
    private Camera camera = null;
    private CameraManager cameraM = null;
    /**
     * Torch state on the legacy path, flipped by each flash tick; the delayed stop reads it to
     * decide whether a final switch-off is needed.
     */
    private boolean isLightOn = false;
    /**
     * One torch state per camera, indexed by position in getCameraIdList; it stays empty until
     * initCamera sizes it to the id count.
     */
    private boolean[] isTorchOn = {};
    /**
     * Non-null while blinking runs, so flash uses it as its running flag.
     */
    private Timer flashTimer = null;
    /**
     * Non-null while loudness sampling runs; stop and onDestroy test it before touching
     * mediaRecorder.
     */
    private Timer recordTimer = null;
    /**
     * Each start builds a new recorder, and each stop resets and releases it.
     */
    private MediaRecorder mediaRecorder = null;

    public EventManager() {
        super();
    }

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     JSONArray of arguments for the plugin.
     * @param callback The callback context used when calling back into JavaScript.
     * @return False if the audio recorder could not be prepared, true otherwise.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callback) throws JSONException {
        if (action.equals("sendEvent")){
            if(DEBUG) {lp.println("EventManager: " + action + " " + args.length());}
            // One argument sends only the action, and two send action and label. Any other count
            // is skipped without error, and the call still returns true.
            switch (args.length()){
                case 1:
                    ((MasterApplication) this.cordova.getActivity().getApplication()).sendAction(args.getString(0));
                    break;
                case 2:
                    ((MasterApplication) this.cordova.getActivity().getApplication()).sendActionLabel(args.getString(0), args.getString(1));
                    break;
            }
        }
        else if (action.equals("sendScreen")){
            if(DEBUG) {lp.println("EventManager: " + action + " " + args.length());}
            ((MasterApplication) this.cordova.getActivity().getApplication()).sendScreen(args.getString(0));
        }
        else if (action.equals("initCamera")){
            // Setup runs on Cordova's thread pool, so execute returns before cameraM or camera is
            // set; a flash call that arrives earlier finds both null and does nothing.
            cordova.getThreadPool().execute(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // LOLLIPOP_MR1 is API 22, so API 23 and up takes the camera2 path with torch
                    // control per camera; older devices use the single legacy Camera below.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        cameraM = (CameraManager) cordova.getActivity().getSystemService(Context.CAMERA_SERVICE);
                        if (cameraM == null){
                            if (DEBUG) {
                                lp.println("Device has no camera!");
                            }
                        } else {
                            // If the id list can't be read, this empty default leaves isTorchOn
                            // empty and no camera is inspected.
                            String[] listC = {};
                            try {
                                listC = cameraM.getCameraIdList();
                            } catch (CameraAccessException e) {
                                lp.println("couldn't get camera list");
                            }
                            isTorchOn = new boolean[listC.length];
                            for (int i = 0; i < listC.length; i++) {
                                isTorchOn[i] = false;
                                try {
                                    String id = listC[i];
                                    CameraCharacteristics cha = cameraM.getCameraCharacteristics(id);
                                    // Here flash support is only logged; each flash tick queries
                                    // it again for every camera.
                                    boolean flashAvailable = cha.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                                    if (flashAvailable) {
                                        if (DEBUG){
                                            lp.println("Camera " + id + " has camera flash!");
                                        }
                                    } else {
                                        if (DEBUG){
                                            lp.println("Camera " + id + " has no camera flash!");
                                        }
                                    }

                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                    if (DEBUG) {
                                        lp.println("" + e.getMessage());
                                    }
                                }
                            }
                        }

                    } else {
                        PackageManager pm = cordova.getActivity().getPackageManager();
                        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            if (DEBUG) {
                                lp.println("Device has no camera!");
                            }
                        } else if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                            if (DEBUG) {
                                lp.println("Device has no camera flash!");
                            }
                        } else {
                            if (DEBUG) {
                                lp.println("Device has camera flash!");
                            }
                            // With no argument, Camera.open opens the first back-facing camera;
                            // onDestroy releases it.
                            camera = Camera.open();
                        }
                    }
                }

            });
        }
        else if (action.equals("flash")){
            // Same API split as initCamera: the camera2 branch needs cameraM and the older branch
            // needs camera, so with neither set the call is a no-op.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
               if (cameraM != null){
                   String command = args.getString(0);
                   if (command.equals("true")) {
                       // A second "true" while blinking is ignored, so repeated starts don't add
                       // another timer.
                       if (flashTimer == null) {
                           flashTimer = new Timer();
                           // Runs on the Timer's own thread, first at once and then every 500 ms,
                           // and re-reads the id list and flash support on each tick.
                           flashTimer.scheduleAtFixedRate(new TimerTask() {
                               @SuppressLint("NewApi")
                               @Override
                               public void run() {
                                   String[] listC = {};
                                   try {
                                       listC = cameraM.getCameraIdList();
                                   } catch (CameraAccessException e) {
                                       lp.println("couldn't get camera list");
                                   }
                                   for (int i = 0; i < listC.length; i++) {
                                       try {
                                           String id = listC[i];
                                           CameraCharacteristics cha = cameraM.getCameraCharacteristics(id);
                                           boolean flashAvailable = cha.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                                           if (flashAvailable) {
                                               // Each flash-capable camera flips between on and off
                                               // every 500 ms. The slots start false, so the first
                                               // tick at delay 0 turns the torches on. The index is
                                               // the camera's position in the id list, the same
                                               // indexing initCamera used to size isTorchOn.
                                               isTorchOn[i] = !isTorchOn[i];
                                               cameraM.setTorchMode(id, isTorchOn[i]);
                                           }

                                       } catch (CameraAccessException e) {
                                           e.printStackTrace();
                                           if (DEBUG) {
                                               lp.println("" + e.getMessage());
                                           }
                                       }
                                   }


                               }
                           }, 0, 500);
                       }
                   }

                   if (command.equals("false")) {
                       if (flashTimer != null) {
                           flashTimer.cancel();
                           // Timer.cancel lets a tick that is already running finish, so the final
                           // switch-off is posted one period later. It turns off only torches
                           // still marked on and resets their slots, so a later start again begins
                           // from off.
                           new Handler().postDelayed(new Runnable() {
                                                         @SuppressLint("NewApi")
                                                         public void run() {
                                                             String[] listC = {};
                                                             try {
                                                                 listC = cameraM.getCameraIdList();
                                                             } catch (CameraAccessException e) {
                                                                 lp.println("couldn't get camera list");
                                                             }
                                                             for (int i = 0; i < listC.length; i++) {
                                                                 try {
                                                                     String id = listC[i];
                                                                     CameraCharacteristics cha = cameraM.getCameraCharacteristics(id);
                                                                     boolean flashAvailable = cha.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                                                                     if (flashAvailable) {
                                                                         if (isTorchOn[i]) {
                                                                             cameraM.setTorchMode(id, false);
                                                                             isTorchOn[i] = false;
                                                                         }
                                                                     }

                                                                 } catch (CameraAccessException e) {
                                                                     e.printStackTrace();
                                                                     if (DEBUG) {
                                                                         lp.println("" + e.getMessage());
                                                                     }
                                                                 }
                                                             }

                                                         }
                                                     }
                                   , 500);
                           // Cleared here so the next "true" can start a fresh timer.
                           flashTimer = null;
                       }
                   }
               }
            } else if(camera != null) {
                String command = args.getString(0);
                if (command.equals("true")) {
                    if (flashTimer == null) {
                        flashTimer = new Timer();
                        flashTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // Each tick switches between torch mode with the preview started
                                // and flash off with the preview stopped. isLightOn starts false,
                                // so the first tick at delay 0 turns the light on.
                                Camera.Parameters p = camera.getParameters();
                                if (isLightOn) {
                                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    camera.setParameters(p);
                                    camera.stopPreview();
                                } else {
                                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    camera.setParameters(p);
                                    camera.startPreview();
                                }

                                isLightOn = !isLightOn;
                            }
                        }, 0, 500);
                    }
                }

                if (command.equals("false")) {
                    if (flashTimer != null) {
                        flashTimer.cancel();
                        // Same delayed switch-off as the camera2 branch, applied only if the last
                        // tick left the light on.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (isLightOn) {
                                    Camera.Parameters p = camera.getParameters();
                                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    camera.setParameters(p);
                                    camera.stopPreview();
                                    isLightOn = false;
                                }
                            }
                        }, 500);
                        flashTimer = null;
                    }
                }

            }

        }
        else if (action.equals("measureDb")) {
            // "true" starts sampling and "false" stops it; any other value does nothing.
            String command = args.getString(0);
            if (command.equals("true")) {
                if (recordTimer == null) {
                    recordTimer = new Timer();
                    // The setters run in the order MediaRecorder requires: source, then format,
                    // encoder and output file, then prepare and start.
                    mediaRecorder = new MediaRecorder();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    // Output goes to /dev/null, so no audio is kept; only getMaxAmplitude is read
                    // from the running recorder.
                    mediaRecorder.setOutputFile("/dev/null");
                    try {
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                    } catch (RuntimeException e) {
                        // Also reached when start fails, e.g. with the microphone busy. Clearing
                        // recordTimer lets a later "true" try again. Returning false makes
                        // Cordova report the action as failed.
                        recordTimer = null;
                        mediaRecorder.reset();
                        mediaRecorder.release();
                        e.printStackTrace();
                        return false;
                    } catch (IOException e) {
                        // A failure of prepare takes the same cleanup and failure return as the
                        // runtime case above.
                        recordTimer = null;
                        mediaRecorder.reset();
                        mediaRecorder.release();
                        e.printStackTrace();
                        return false;
                    }
                    // Samples every 50 ms on the Timer thread, starting at once.
                    recordTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            int max;
                            try {
                                // getMaxAmplitude returns the peak since the previous call, so
                                // each tick sees only its own 50 ms window; the first call returns
                                // 0.
                                max = mediaRecorder.getMaxAmplitude();
                            } catch (RuntimeException e) {
                                // "false" or onDestroy reset or released the recorder under this
                                // tick.
                                return;
                            }
                            // Clamping keeps the log finite and the ratio within 0..1, so db runs
                            // from about -90 to 0. For example, max 32767 gives 0, max 3277 gives
                            // 20*log10(0.1) = -20, and max 0 is raised to 1, giving
                            // 20*log10(1/32767) ≈ -90.3, cast to -90.
                            if (max <= 0) max = 1;
                            if (max > Short.MAX_VALUE) max = Short.MAX_VALUE;
                            double value = (double) max / Short.MAX_VALUE;
                            int db = (int) (20 * Math.log10(value));
                            // Locale.US keeps the number in ASCII digits whatever the device
                            // locale, so the generated call stays valid JavaScript.
                            final String jsString = String.format(Locale.US, "javascript:window.control.onDbUpdate(%d);", db);
                            // loadUrl is posted to the web view's thread because this tick runs on
                            // the Timer thread.
                            webView.getView().post(new Runnable() {
                                private String cpjsString = new String(jsString);
                                public void run () {
                                    webView.loadUrl(this.cpjsString);
                                }
                            });
                        }
                    }, 0, 50);
                }
            }

            // Cancel comes before reset and release, so no later tick is scheduled to read the
            // recorder.
            if (command.equals("false")) {
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer = null;
                    mediaRecorder.reset();
                    mediaRecorder.release();
                }
            }
        }
        else if (action.equals("setOptOut")){
            String command = args.getString(0);
            // Only the exact string "YES" opts out; anything else, including "yes", sets the flag
            // to false.
            if (command.equals("YES")) {
                ((MasterApplication) this.cordova.getActivity().getApplication()).setOptOut(true);
            } else {
                ((MasterApplication) this.cordova.getActivity().getApplication()).setOptOut(false);
            }
        }
        // Unknown actions also return true, so Cordova reports them as handled.
        return true;
    }

    @Override
    public void onDestroy() {
        if(DEBUG) {lp.println("EventManager: onDestroy()");}
        // The timers are cancelled but their fields are not cleared.
        if(flashTimer != null) {
            flashTimer.cancel();
        }
        if(recordTimer != null) {
            recordTimer.cancel();
            mediaRecorder.reset();
            mediaRecorder.release();
        }
        // The legacy camera is released only on the older-API path, which is where initCamera
        // opened it.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (camera != null) {
                camera.release();
            }
        }
        super.onDestroy();
    }
}
