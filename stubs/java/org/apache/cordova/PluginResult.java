/*
 * STAND-IN for the Cordova host (Apache Cordova), which is not built here: no served Cordova
 * release has CordovaActivity.sendJavascript. Only the members this plug-in calls, and what a host
 * needs to read back results and statements.
 */
package org.apache.cordova;

public class PluginResult {
    public enum Status { OK, ERROR, INVALID_ACTION }

    private final Status status;
    private final String message;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, boolean b) {
        this(status, String.valueOf(b));
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
