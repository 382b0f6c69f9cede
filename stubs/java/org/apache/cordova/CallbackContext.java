/*
 * STAND-IN for the Cordova host (Apache Cordova), which is not built here: no served Cordova
 * release has CordovaActivity.sendJavascript. Only the members this plug-in calls, and what a host
 * needs to read back results and statements.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps, in order, the results a plug-in answers a call with. */
public class CallbackContext {
    public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());

    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }
}
