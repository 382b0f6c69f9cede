/*
 * STAND-IN for the Cordova host (Apache Cordova), which is not built here: no served Cordova
 * release has CordovaActivity.sendJavascript. Only the members this plug-in calls, and what a host
 * needs to read back results and statements.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps, in order, the JavaScript statements sent to the page. */
public class CordovaWebView {
    public final List<String> statements = Collections.synchronizedList(new ArrayList<String>());

    public void sendJavascript(String statement) {
        statements.add(statement);
    }
}
