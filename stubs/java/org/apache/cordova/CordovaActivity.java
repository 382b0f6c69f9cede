/*
 * STAND-IN for the Cordova host (Apache Cordova), which is not built here: no served Cordova
 * release has CordovaActivity.sendJavascript. Only the members this plug-in calls, and what a host
 * needs to read back results and statements.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's activity; it is also the CordovaInterface its plug-ins get. */
public class CordovaActivity extends Activity implements CordovaInterface {
    public final CordovaWebView appView = new CordovaWebView();
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /** As Cordova's activity does, it makes the web view's cookie store available. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieSyncManager.createInstance(this);
    }

    public Activity getActivity() {
        return this;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public void sendJavascript(String statement) {
        appView.sendJavascript(statement);
    }
}
