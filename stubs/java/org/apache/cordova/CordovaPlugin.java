/*
 * STAND-IN for the Cordova host (Apache Cordova), which is not built here: no served Cordova
 * release has CordovaActivity.sendJavascript. Only the members this plug-in calls, and what a host
 * needs to read back results and statements.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
