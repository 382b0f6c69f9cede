/*
 * STAND-IN for the Cordova host (Apache Cordova), which is not built here: no served Cordova
 * release has CordovaActivity.sendJavascript. Only the members this plug-in calls, and what a host
 * needs to read back results and statements.
 */
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    Activity getActivity();

    ExecutorService getThreadPool();
}
