package com.dorsalor.djuced_master;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Launches Master as the manifest declares it and talks to it as the page's JavaScript bridge does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    static final String PAGE = "file:///android_asset/www/index.html";
    ActivityController<Master> controller;
    Master master;
    SystemWebView view;
    CordovaWebView cordovaView;
    ShadowWebView web;
    private String lastSeen;
    private int bridgeSecret;

    @Before
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorsalor.djuced_master");
        Class<? extends Master> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Master.class);
        controller = (ActivityController<Master>) Robolectric.buildActivity(main, intent).setup();
        master = controller.get();
        view = master.findViewById(100);
        cordovaView = view.getCordovaWebView();
        web = shadowOf(view);
        lastSeen = web.getLastLoadedUrl();
        bridgeSecret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    MasterApplication app() {
        return (MasterApplication) master.getApplication();
    }

    CordovaPlugin plugin(String service) {
        return cordovaView.getPluginManager().getPlugin(service);
    }

    /** A call from the page, as cordova.exec makes it. */
    void exec(String service, String action, String args) {
        cordovaView.getPluginManager().exec(service, action, "cb" + service, args);
    }

    /** The plugin results queued for the page since the last poll. */
    String callbacks() {
        return prompt("0", "gap_poll:" + bridgeSecret);
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        web.getWebChromeClient().onJsPrompt(view, PAGE, message, defaultValue, result);
        return result.getStringResult();
    }

    /** Runs the UI thread's queued tasks one at a time and returns each URL loaded into the web view. */
    List<String> loads() {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = web.getLastLoadedUrl();
            if (url != lastSeen) urls.add(url);
            lastSeen = url;
        }
        return urls;
    }

    /** Waits up to five seconds for background threads to make the condition true. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits for background threads to load at least n URLs. */
    List<String> awaitLoads(int n) throws Exception {
        List<String> urls = new ArrayList<>();
        await(() -> {
            urls.addAll(loads());
            return urls.size() >= n;
        });
        return urls;
    }
}
