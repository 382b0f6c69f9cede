/*
 * A Cordova plug-in that turns JavaScript actions for an in-app update flow into calls on
 * InAppUpdateImpl, and answers each one through its CallbackContext. parsingConfig copies settings
 * from ConfigManager's hybrid config array into instance fields: paths, URLs, "true"/"false"
 * policy strings and status texts. The other actions read these fields, so "init" is expected to
 * run first. Long-running actions run on Cordova's thread pool and return true at once; their
 * result arrives later through the callback. After most update steps, updateStatus mirrors marker
 * files under fullpath/META-INF into flags on window.plugins.inappupdate. noticeCheck builds a
 * notice list from a bundled XML asset or a server URL, and passes the notices active now to
 * onNotice.
 */
package renvanix.plugin.iau;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import renvanix.plugin.misc.ConfigManager;
import renvanix.util.RuntimeUtil;
import renvanix.util.StreamUtil;

/**
 * One instance holds all parsed settings in mutable fields. Work posted to the thread pool reads
 * and writes these same fields, so a second "init" or "ping" while a background action runs
 * changes the values that action sees.
 */
public class InAppUpdatePlugin extends CordovaPlugin {
    private static final String TAG = "InAppUpdatePlugin";

    /**
     * The status and progress texts start empty and are filled from ConfigManager's fields each
     * time parsingConfig runs. Callbacks sent before that pass empty strings to the page.
     */
    String STATUS_INIT = "";
    String STATUS_ENGINE_RESTORE = "";
    String STATUS_ENGINE_UPDATE = "";
    String STATUS_APP_RESTORE = "";
    String STATUS_APP_UPDATE = "";
    String STATUS_REFRESH = "";
    String PROGRESS_FILE_DOWN = "";
    String PROGRESS_FILE_INSTALL = "";
    String STATUS_LAUNCH = "";
    String STATUS_BACKUP = "";
    String STATUS_ENOSPC = "";

    /**
     * This holds the config array stored by "init". Later actions log it with obj.toString(), so
     * they expect "init" to have run; while it is still null, those calls end in their catch
     * branch and send an error result.
     */
    JSONArray obj = null;
    String startUrl = "";
    String appID = "";
    String workingDirectory = "";

    /**
     * This is the working root taken from config index 3. Every marker file (ENGINESUCCESS,
     * PATCHSUCCESS, BACKUPSUCCESS, VERSION, CUSTOM, LANG) lives under fullpath + "/META-INF/".
     */
    String fullpath = "";
    String wqStartPage = "";
    String StartPage = "";
    String serverURL = "";
    String copyMode = "";

    String progress = "";
    String log = "";

    /**
     * This is the web directory under fullpath, from config index 8. launch prefixes it to
     * renvanix.html, and getCustomResource joins it to fullpath as the unzip target.
     */
    String wqDirectory = "";
    /**
     * The policy fields hold the text "true" or "false" once parsed from a "YES" flag. They are
     * spliced unquoted into JavaScript, so the page receives real booleans, and the Java branches
     * test them with "true".equals(...).
     */
    String engineUpdatePolicy = "";
    String applicationUpdatePolicy = "";
    String refreshUpdatePolicy = "";

    /**
     * These hold the names of page-side JavaScript functions, set by setStatusFunction and
     * setProgressFunction. They are passed to InAppUpdateImpl's callbacks, so the page should set
     * them before starting update actions.
     */
    String statusFunction = "";
    String progressFunction = "";
    /**
     * Config index 9. doBackup and doRestore do their work only when this is exactly "T" or "R".
     */
    String DTR = "";
    String resourceURL = "";
    String refreshURL = "";
    String securityURL = "";
    String securityPolicy = "";
    String customResourceURL = "";
    String customResourcePolicy = "";
    String iauRetryCount = "";
    String initialPatchNumber = "";
    String deleteSdPathPolicy = "";

    String storageType = "";
    final static String hybridDir = "sdcard";

    /**
     * This keeps the result of checkInAppUpdate from "init". The field is not cleared between
     * calls, so a later "init" with only the application policy on reuses the earlier result
     * instead of checking again.
     */
    org.json.simple.JSONArray checkInAppUdate = null;
    /**
     * parsingNotice replaces this list on each call, and noticeCheck then filters it by time. Its
     * entries are json-simple objects with keys such as start, end, url, title, comment and sng.
     */
    org.json.simple.JSONArray notice = null;

    /**
     * This is the Cordova config object from ConfigManager. parsingNotice looks up its
     * "hybridNotice" map to choose a notice file by language.
     */
    JSONObject cordovaConfigObj = null;
    /**
     * This is the date pattern from the notice XML's <dateformat> tag. When it is empty, start and
     * end are read as epoch milliseconds. parsingNotice does not reset it, so a value from an
     * earlier notice file stays until another <dateformat> tag replaces it.
     */
    String dateformat = "";

    /**
     * The host calls this once when it sets the plug-in up; it (re)loads the app's settings.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Loading happens here, before any action arrives, so that parsingConfig and the
        // SPA-policy check in launch can read the loaded values from ConfigManager.getInstance().
        ConfigManager.getInstance().load(cordova.getActivity());
    }

    /**
     * The method dispatches on the action name. Synchronous branches return true after OK and
     * false after sending an error. Thread-pool branches return true as soon as the task is
     * queued, and report success or failure later through callbackContext. In init, copyResource,
     * the engine and app update branches and getCustomResource, an exception whose message is
     * exactly "ENOSPC" is reported with the configured STATUS_ENOSPC text instead of the raw
     * message. Unknown actions get INVALID_ACTION.
     */
    @SuppressWarnings("unchecked")
    public boolean execute(final String action, final JSONArray args,
            final CallbackContext callbackContext) {

        Log.d(TAG, "[execute] Start - " + action);

        if (action.equals("init")) {
            // The init work does network and file I/O, so it runs on Cordova's thread pool and
            // keeps the bridge thread free. The caller sees only the later PluginResult.
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        Log.d(TAG, "[execute]-" + "init Start");
                        // ConfigManager에서 config.xml에 입력한 값을 받아옴
                        obj = parsingConfig();
                        // WebSquare에서 상태를 받아볼 수 있게 CallBack
                        InAppUpdateImpl.statusCallback(cordova,
                                statusFunction, STATUS_INIT);
                        // After the status and a first progress tick, the next statement writes
                        // the five policy flags into window.plugins.inappupdate.updatePolicy. Each
                        // flag is "true" or "false", so the script assigns JavaScript booleans.
                        InAppUpdateImpl.progressCallback(cordova,
                                progressFunction, 1, "", "");
                        // Javascript를 이용하여서 UpdatePolicy를 설정
                        webView.sendJavascript("window.plugins.inappupdate.updatePolicy.engineUpdatePolicy = "
                                + engineUpdatePolicy
                                + ";"
                                + "window.plugins.inappupdate.updatePolicy.applicationUpdatePolicy = "
                                + applicationUpdatePolicy + ";"
                                + "window.plugins.inappupdate.updatePolicy.refreshUpdatePolicy = "
                                + refreshUpdatePolicy + ";" + "window.plugins.inappupdate.updatePolicy.securityPolicy = " +
                                securityPolicy + ";" + "window.plugins.inappupdate.updatePolicy.customResourcePolicy = " +
                                customResourcePolicy + ";");
                        // The freshly parsed array is handed to InAppUpdateImpl before any of its
                        // update steps in this branch run.
                        InAppUpdateImpl.setConfig(obj);
                        // This local json-simple object hides the field obj inside this block.
                        // Only its "patchInit" and "timestamp" values are used below, cast to
                        // String; a missing key gives null.
                        JSONObject obj = InAppUpdateImpl.checkInAppUpdateClean(cordova);
                        String patchInit = (String) obj.get("patchInit");
                        String timestamp = (String) obj.get("timestamp");
                        // This is the installed package's versionName. It feeds localPatchInit and
                        // the VERSION file, which is written as versionName-timestamp; for
                        // example, versionName 2.1 and timestamp 42 give "2.1-42".
                        String bundleVersion = cordova.getActivity().getApplicationContext().getPackageManager().getPackageInfo(cordova.getActivity().getApplicationContext().getPackageName(), 0).versionName;
                        Log.d(TAG, "[execute]-" + "init securityPolicy[" + securityPolicy + "]");
                        // The security rule set is fetched before any local patch step, and only
                        // when the security policy flag parsed as "true".
                        if ("true".equals(securityPolicy)) {
                            InAppUpdateImpl.getSecurityRuleMetrix();
                        }
                        InAppUpdateImpl.localPatchInit(cordova, bundleVersion);
                        // A patchInit of "init" writes an empty PATCHSUCCESS marker before
                        // localPatchApplication runs, so updateStatus later reports
                        // applicationStatus true.
                        if (patchInit != null && patchInit.equals("init")) {
                            RuntimeUtil.writeFile(fullpath + "/META-INF/PATCHSUCCESS", "");
                        }
                        InAppUpdateImpl.localPatchApplication(cordova);
                        Log.d(TAG, "[execute]-" + "init engineUpdatePolicy[" + engineUpdatePolicy + "]");


                        if ("true".equals(engineUpdatePolicy)) {
                            checkInAppUdate = InAppUpdateImpl.checkInAppUpdate(cordova);
                        }

                        Log.d(TAG, "[execute]-" + "init applicationUpdatePolicy[" + applicationUpdatePolicy + "]");
                        // With both policies on, the engine check has already filled
                        // checkInAppUdate, so this second call is skipped and checkInAppUpdate
                        // runs once.
                        if ("true".equals(applicationUpdatePolicy) && checkInAppUdate == null) {
                            checkInAppUdate = InAppUpdateImpl.checkInAppUpdate(cordova);
                        }
                        Log.d(TAG, "[execute]-" + "init refreshUpdatePolicy[" + refreshUpdatePolicy + "]");

                        Log.d(TAG, "[execute]-" + "init securityPolicy[" + securityPolicy + "]");
                        Log.d(TAG, "[execute]-" + "init customResourcePolicy[" + customResourcePolicy + "]");

                        // The order is fixed: local engine patch, then direct resources, then
                        // updateStatus reads the marker files, so the page flags reflect these
                        // steps before OK is sent.
                        InAppUpdateImpl.localPatchEngine(cordova);
                        InAppUpdateImpl.checkDirectResource(cordova);
                        updateStatus(action);
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

                        // VERSION is written only after the success result has gone out, and only
                        // in the same "init" case that wrote PATCHSUCCESS above.
                        if (patchInit != null && patchInit.equals("init")) {
                            RuntimeUtil.writeFile(fullpath + "/META-INF/VERSION", bundleVersion + "-" + timestamp);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "[execute]-" + "init Exception.", e);
                        // The ENOSPC message is compared exactly and case-sensitively; any other
                        // message, including null, is forwarded as it is.
                        if ("ENOSPC".equals(e.getMessage())) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.ERROR,
                                    STATUS_ENOSPC));
                        } else {
                            callbackContext
                                    .sendPluginResult(new PluginResult(
                                            PluginResult.Status.ERROR, e
                                            .getMessage()));
                        }
                    }
                }
            });
            return true;
        } else if (action.equals("copyResource")) {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        Log.d(TAG, "[execute]-" + "copyResource Start");
                        // The copy runs on the thread pool. updateStatus then refreshes the page
                        // flags from the marker files, and only after that is OK sent.
                        InAppUpdateImpl.copyResource(cordova);
                        updateStatus(action);
                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                    } catch (Exception e) {
                        Log.w(TAG, "[execute]-" + "copyResource Exception.", e);
                        if ("ENOSPC".equals(e.getMessage())) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.ERROR,
                                    STATUS_ENOSPC));
                        } else {
                            callbackContext
                                    .sendPluginResult(new PluginResult(
                                            PluginResult.Status.ERROR, e
                                            .getMessage()));
                        }
                    }
                }
            });

            return true;
        } else if (action.equals("getAppRecovery")) {
            // This branch runs on the calling thread, so the recovery work blocks until it
            // finishes. On an exception it sends an error and returns false.
            try {
                Log.d(TAG, "[execute]-" + "getAppRecovery Start");
                // statusCallback을 이용하여 현재 status를 WebSquare에게 전달함
                InAppUpdateImpl.statusCallback(cordova,
                        statusFunction, STATUS_APP_RESTORE);
                InAppUpdateImpl.progressCallback(cordova,
                        progressFunction, 1, "", "");
                Log.d(TAG, "[execute]-" + "getAppRecovery JSON[" + obj.toString() + "]");
                InAppUpdateImpl.getAppRecovery();
                updateStatus(action);
                callbackContext
                        .sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "[execute]-" + "getAppRecovery Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("ping")) {
            try {
                Log.d(TAG, "[execute]-" + "ping Start");
                // Re-parsing here refreshes every config field as a side effect. The local obj
                // hides the field, so the stored array from "init" is left unchanged.
                JSONArray obj = parsingConfig();
                Log.d(TAG, "[execute]-" + "ping JSON[" + obj.toString() + "]");
                InAppUpdateImpl.ping();
                updateStatus(action);
                callbackContext
                        .sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "[execute]-" + "ping Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("getEngineUpdate")) {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        Log.d(TAG, "[execute]-" + "getEngineUpdate Start");
                        InAppUpdateImpl.statusCallback(cordova,
                                statusFunction, STATUS_ENGINE_UPDATE);
                        InAppUpdateImpl.progressCallback(cordova,
                                progressFunction, 1, "", "");
                        Log.d(TAG, "[execute]-" + "getEngineUpdate JSON[" + obj.toString() + "]");
                        // Engine update and engine recovery share getEngineUpdate; only the mode
                        // string differs ("getEngineUpdate" here, "getEngineRecoveryFile" in the
                        // recovery branch). Both report progress with PROGRESS_FILE_DOWN through
                        // progressFunction.
                        InAppUpdateImpl.getEngineUpdate(cordova,
                                "getEngineUpdate", progressFunction,
                                PROGRESS_FILE_DOWN);
                        updateStatus(action);
                        callbackContext
                                .sendPluginResult(new PluginResult(
                                        PluginResult.Status.OK));
                    } catch (Exception e) {
                        Log.w(TAG, "[execute]-" + "getEngineUpdate Exception.", e);
                        if ("ENOSPC".equals(e.getMessage())) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.ERROR,
                                    STATUS_ENOSPC));
                        } else {
                            callbackContext
                                    .sendPluginResult(new PluginResult(
                                            PluginResult.Status.ERROR, e
                                            .getMessage()));
                        }
                    }
                }
            });
            return true;
        } else if (action.equals("getEngineRecovery")) {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        Log.d(TAG, "[execute]-" + "getEngineRecovery Start");
                        InAppUpdateImpl.statusCallback(cordova,
                                statusFunction, STATUS_ENGINE_RESTORE);
                        InAppUpdateImpl.progressCallback(cordova,
                                progressFunction, 1, "", "");
                        Log.d(TAG, "[execute]-" + "getEngineRecovery JSON[" + obj.toString() + "]");
                        InAppUpdateImpl.getEngineUpdate(cordova,
                                "getEngineRecoveryFile", progressFunction,
                                PROGRESS_FILE_DOWN);
                        updateStatus(action);
                        callbackContext
                                .sendPluginResult(new PluginResult(
                                        PluginResult.Status.OK));
                    } catch (Exception e) {
                        Log.w(TAG, "[execute]-" + "getEngineRecovery Exception.", e);
                        if ("ENOSPC".equals(e.getMessage())) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.ERROR,
                                    STATUS_ENOSPC));
                        } else {
                            callbackContext
                                    .sendPluginResult(new PluginResult(
                                            PluginResult.Status.ERROR, e
                                            .getMessage()));
                        }
                    }

                }
            });
            return true;
        } else if (action.equals("checkRefreshUpdate")) {
            // The refresh check runs synchronously on the calling thread. Unlike the thread-pool
            // branches, its failure passes the raw message, with no ENOSPC mapping.
            try {
                Log.d(TAG, "[execute]-" + "checkRefreshUpdate Start");
                InAppUpdateImpl.statusCallback(cordova,
                        statusFunction, STATUS_REFRESH);
                InAppUpdateImpl.progressCallback(cordova,
                        progressFunction, 1, "", "");
                Log.d(TAG, "[execute]-" + "checkRefreshUpdate JSON[" + obj.toString() + "]");
                InAppUpdateImpl.checkRefreshUpdate(cordova,
                        progressFunction, PROGRESS_FILE_DOWN);
                updateStatus(action);
                callbackContext
                        .sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "[execute]-" + "checkRefreshUpdate Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("getAppUpdate")) {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        Log.d(TAG, "[execute]-" + "getAppUpdate Start");
                        InAppUpdateImpl.statusCallback(cordova,
                                statusFunction, STATUS_APP_UPDATE);
                        InAppUpdateImpl.progressCallback(cordova,
                                progressFunction, 1, "", "");
                        Log.d(TAG, "[execute]-" + "getAppUpdate JSON[" + obj.toString() + "]");
                        // The app update is done by patchGo, with PROGRESS_FILE_DOWN as the
                        // progress text shown while files download.
                        InAppUpdateImpl.patchGo(cordova,
                                progressFunction, PROGRESS_FILE_DOWN);
                        updateStatus(action);
                        callbackContext
                                .sendPluginResult(new PluginResult(
                                        PluginResult.Status.OK));
                    } catch (Exception e) {
                        Log.w(TAG, "[execute]-" + "getAppUpdate Exception.", e);
                        if ("ENOSPC".equals(e.getMessage())) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.ERROR,
                                    STATUS_ENOSPC));
                        } else {
                            callbackContext
                                    .sendPluginResult(new PluginResult(
                                            PluginResult.Status.ERROR, e
                                            .getMessage()));
                        }
                    }
                }
            });

            return true;
        } else if (action.equals("doBackup")) {
            try {
                // Any DTR value other than "T" or "R" skips the backup and updateStatus, but still
                // answers OK, so the caller cannot tell a skipped backup from a done one.
                if (DTR.equals("T") || DTR.equals("R")) {
                    Log.d(TAG, "[execute]-" + "doBackup Start");
                    InAppUpdateImpl.statusCallback(cordova,
                            statusFunction, STATUS_BACKUP);
                    InAppUpdateImpl.progressCallback(cordova,
                            progressFunction, 1, "", "");
                    Log.d(TAG, "[execute]-" + "doBackup JSON[" + obj.toString() + "]");
                    InAppUpdateImpl.backup(cordova, statusFunction,
                            STATUS_BACKUP);
                    updateStatus(action);
                }
                callbackContext
                        .sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "[execute]-" + "getAppUpdate Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("doRestore")) {
            try {
                // The same DTR rule applies here: other values return OK without restoring or
                // refreshing the status flags.
                if (DTR.equals("T") || DTR.equals("R")) {
                    Log.d(TAG, "[execute]-" + "doRestore Start");
                    InAppUpdateImpl.statusCallback(cordova,
                            statusFunction, STATUS_APP_RESTORE);
                    InAppUpdateImpl.progressCallback(cordova,
                            progressFunction, 1, "", "");
                    Log.d(TAG, "[execute]-" + "doRestore JSON[" + obj.toString() + "]");
                    InAppUpdateImpl.doRestore();
                    updateStatus(action);
                }
                callbackContext
                        .sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "[execute]-" + "getAppUpdate Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("setStatusFunction")) {
            try {
                Log.d(TAG, "[execute]-" + "setStatusFunction Start");
                // A missing first argument makes getString throw JSONException, so the old
                // function name stays and an error is returned.
                this.statusFunction = args.getString(0);
                Log.d(TAG, "[execute]-" + "setStatusFunction statusFunction["
                        + statusFunction + "]");
                callbackContext
                        .sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "[execute]-" + "setStatusFunction Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("setProgressFunction")) {
            try {
                Log.d(TAG, "[execute]-" + "setProgressFunction Start");
                // As with the status function, the name is stored as given. It is used only on
                // later callbacks, not on callbacks already under way.
                this.progressFunction = args.getString(0);
                Log.d(TAG, "[execute]-" + "setProgressFunction progressFunction["
                        + progressFunction + "]");
                callbackContext
                        .sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "[execute]-" + "setProgressFunction Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("launch")) {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {

                        // The launch status is sent before the page URL is built, so the page
                        // hears about the launch even if a later step fails.
                        InAppUpdateImpl.statusCallback(cordova,
                                statusFunction, STATUS_LAUNCH);
                        Log.d(TAG, "[execute]-" + "launch Start");
                        String tmpStartPage = "";
                        // A start page without ".xml", or with ".xml" at index 0, is loaded as
                        // given. Otherwise it is wrapped in renvanix.html. For example,
                        // wqDirectory "/renvanix" and wqStartPage "/ui/main.xml" give
                        // "/renvanix/renvanix.html?w2xPath=/ui/main.xml", or "#w2xPath=" under
                        // the SPA policy.
                        if (wqStartPage.indexOf(".xml") <= 0) {
                            tmpStartPage = wqStartPage;
                        } else {
                            if (ConfigManager.getInstance().renvanixSPAPolicy) {
                                tmpStartPage = wqDirectory
                                        + "/renvanix.html#w2xPath="
                                        + wqStartPage;
                            } else {
                                tmpStartPage = wqDirectory
                                        + "/renvanix.html?w2xPath="
                                        + wqStartPage;
                            }
                        }
                        Log.d(TAG, "[execute]-" + "launch loadUrl[" + fullpath + tmpStartPage + "]");
                        // InAppUpdateImpl.complete receives the META-INF directory and the name
                        // LAUNCHSUCCESS before the page is told to navigate.
                        InAppUpdateImpl.complete(fullpath + "/META-INF/", "LAUNCHSUCCESS");
                        webView.sendJavascript("onLaunch(\"file://" + fullpath + tmpStartPage + "\");");
                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                    } catch (Exception e) {
                        Log.w(TAG, "launch Exception.", e);
                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.ERROR, e.getMessage()));
                    }
                }
            });
            return true;
        } else if (action.equals("clean")) {
            try {
                Log.d(TAG, "[execute]-" + "clean Start");
                // This removes the whole working root, including META-INF and its markers.
                // Afterwards updateStatus would report every flag as false until the files are
                // written again.
                RuntimeUtil.delete(fullpath, null);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "[execute]-" + "clean Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("getSecurityCheck")) {
            try {
                Log.d(TAG, "[execute]-" + "getSecurityCheck Start");
                InAppUpdateImpl.getSecurityCheck();
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.OK));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "[execute]-" + "getSecurityCheck Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("getCustomResource")) {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {

                        Log.d(TAG, "[execute]-" + "getCustomResource Start");

                        // The custom resources unzip into fullpath joined with wqDirectory.
                        String path = RuntimeUtil.appendingPathComponent(fullpath, wqDirectory);
                        // The ETag from the last custom download is kept in META-INF/CUSTOM. A
                        // missing file becomes "", so the request goes out with no previous tag.
                        String ETag = RuntimeUtil.readFile(fullpath + "/META-INF/CUSTOM");
                        if (ETag == null) {
                            ETag = "";
                        }
                        String rETag = InAppUpdateImpl.CustomUnzip(serverURL,
                                customResourceURL, path, ETag);
                        // The tag is stored only when the server returned a non-empty one that
                        // differs from the stored tag. For example, stored "a1" and returned "a1"
                        // means no write, while returned "b2" overwrites it.
                        if (rETag != null && rETag.length() > 0 && !ETag.equals(rETag)) {
                            RuntimeUtil.writeFile(fullpath + "/META-INF/CUSTOM", rETag);
                        }

                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                    } catch (Exception e) {
                        Log.w(TAG, "[execute]-" + "getCustomResource Exception.", e);
                        if ("ENOSPC".equals(e.getMessage())) {
                            callbackContext.sendPluginResult(new PluginResult(
                                    PluginResult.Status.ERROR,
                                    STATUS_ENOSPC));
                        } else {
                            callbackContext
                                    .sendPluginResult(new PluginResult(
                                            PluginResult.Status.ERROR, e
                                            .getMessage()));
                        }
                    }
                }
            });
            return true;
        } else if (action.equals("compareEngineVersion")) {
            try {
                // The comparison result goes back as the OK result's payload, so the page reads
                // the value in its success callback.
                callbackContext
                        .sendPluginResult(new PluginResult(
                                PluginResult.Status.OK, InAppUpdateImpl
                                .compareEngineVersion(cordova)));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "compareEngineVersion Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("compareAppVersion")) {
            try {
                callbackContext
                        .sendPluginResult(new PluginResult(
                                PluginResult.Status.OK, InAppUpdateImpl
                                .compareAppVersion(cordova)));
                return true;
            } catch (Exception e) {
                Log.w(TAG, "compareAppVersion Exception.", e);
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }
        } else if (action.equals("noticeCheck")) {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {

                        // parsingNotice fills the notice field before the filter below reads it.
                        // On its own errors it sets an empty array, so the loop then finds
                        // nothing.
                        parsingNotice();

                        // Each notice window is compared with the device clock in epoch
                        // milliseconds.
                        long ts = System.currentTimeMillis();

                        StringBuffer sb = new StringBuffer();

                        for (int i = 0; i < notice.size(); i++) {

                            JSONObject tmpObj = (JSONObject) notice.get(i);

                            String startStr = String.valueOf(tmpObj.get("start"));
                            String endStr = String.valueOf(tmpObj.get("end"));

                            long start;
                            long end;
                            // With a pattern set, a value whose length differs from the pattern's
                            // is skipped. For example, a 12-character pattern skips an 8-character
                            // value. An unparsable value is skipped too, so one bad entry does not
                            // fail the rest.
                            if (dateformat.length() > 0) {
                                if (startStr.length() != dateformat.length()
                                        || endStr.length() != dateformat.length()) {
                                    continue;
                                }
                                try {
                                    start = RuntimeUtil.getTime(startStr, dateformat);
                                    end = RuntimeUtil.getTime(endStr, dateformat);
                                } catch (Exception e) {
                                    continue;
                                }

                            } else {
                                // Without a pattern, start and end must be numeric milliseconds. A
                                // missing key becomes the text "null", parseLong throws, and the
                                // outer catch fails the whole action.
                                start = Long.parseLong(startStr);
                                end = Long.parseLong(endStr);
                            }
                            // The window excludes start and includes end. With start 1000 and end
                            // 2000, ts 1000 is left out and ts 2000 is kept.
                            if (start < ts && ts <= end) {
                                // A json-simple object's toString gives JSON text. The matches are
                                // therefore joined as "{...},{...}," and made into an array below,
                                // after the trailing comma is cut.
                                sb.append(tmpObj).append(",");
                            }
                        }

                        String retStr = sb.toString();

                        if (retStr.length() > 0) {
                            retStr = "[" + retStr.substring(0, retStr.length() - 1) + "]";
                            Log.d(TAG, "[noticeCheck] Notice \n" + retStr);
                            // Re-parsing the built array and concatenating it writes the JSON back
                            // as a JavaScript array literal inside the onNotice call.
                            webView.sendJavascript("onNotice(" + JSONValue.parse(retStr) + ");");
                        } else {
                            // When no notice is active now, the page's startInit is called instead
                            // of onNotice.
                            webView.sendJavascript("startInit();");
                        }

                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.OK));
                    } catch (Exception e) {
                        Log.w(TAG, "noticeCheck Exception.", e);
                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.ERROR, e.getMessage()));
                    }

                }
            });

            return true;
        } else if (action.equals("removeSecurityResource")) {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        // The result of removeResourceAll becomes the OK payload. This work runs
                        // on the thread pool, so the page waits for the callback.
                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.OK, InAppUpdateImpl.removeResourceAll()));
                    } catch (Exception e) {
                        Log.w(TAG, "noticeCheck Exception.", e);
                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.ERROR, e.getMessage()));
                    }

                }
            });
            return true;
        } else {
            // Unmatched action names fall through to here. They get INVALID_ACTION, so Cordova
            // reports an unknown action.
            Log.d(TAG, "[execute] End (else) - " + action);
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.INVALID_ACTION));
            return false;
        }
    }

    /**
     * updateStatus
     *
     * @param msg action값 (로그에 남김)
     */
    public void updateStatus(String msg) {
        // Each of the three markers is checked on its own, and the matching flag is set to true or
        // false. If fullpath is still empty, the paths become /META-INF/... at the file system
        // root.
        Log.d(TAG, "[updateStatus] Start - " + msg);
        File check = new File(fullpath + "/META-INF/ENGINESUCCESS");
        if (check.exists()) {
            webView.sendJavascript("window.plugins.inappupdate.engineStatus = true;");
        } else {
            webView.sendJavascript("window.plugins.inappupdate.engineStatus = false;");
        }
        check = new File(fullpath + "/META-INF/PATCHSUCCESS");
        if (check.exists()) {
            webView.sendJavascript("window.plugins.inappupdate.applicationStatus = true;");
        } else {
            webView.sendJavascript("window.plugins.inappupdate.applicationStatus = false;");
        }
        check = new File(fullpath + "/META-INF/BACKUPSUCCESS");
        if (check.exists()) {
            webView.sendJavascript("window.plugins.inappupdate.backupStatus = true;");
        } else {
            webView.sendJavascript("window.plugins.inappupdate.backupStatus = false;");
        }
        Log.d(TAG, "[updateStatus] End - " + msg);
    }

    /**
     * @return ConfigManger에서 config.xml에 설정으로 입력한 값을 가져옴
     */
    public JSONArray parsingConfig() {

        // Settings are read by fixed position in the hybrid config array. Indices 4, 5, 6, 14, 16
        // and 19 are flags, which give "true" only for the exact, case-sensitive text "YES". The
        // other read indices are strings.
        Log.d(TAG, "[parsingConfig] Start");

        ConfigManager manager = ConfigManager.getInstance();

        JSONArray obj = manager.getHybridConfigArray();

        // Each index is read in its own try block. A missing index throws JSONException, which is
        // logged, and that field keeps its earlier value while the rest are still read.
        try {
            if (obj.get(4).equals("YES")) {
                engineUpdatePolicy = "true";
            } else {
                engineUpdatePolicy = "false";
            }
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[engineUpdatePolicy]");
        }
        try {
            if (obj.get(5).equals("YES")) {
                applicationUpdatePolicy = "true";
            } else {
                applicationUpdatePolicy = "false";
            }
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[applicationUpdatePolicy]");
        }
        try {
            if (obj.get(6).equals("YES")) {
                refreshUpdatePolicy = "true";
            } else {
                refreshUpdatePolicy = "false";
            }
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[refreshUpdatePolicy]");
        }
        try {
            if (obj.get(14).equals("YES")) {
                securityPolicy = "true";
            } else {
                securityPolicy = "false";
            }
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[securityPolicy]");
        }
        try {
            if (obj.get(16).equals("YES")) {
                customResourcePolicy = "true";
            } else {
                customResourcePolicy = "false";
            }
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[customResourcePolicy]");
        }
        try {
            if (obj.get(19).equals("YES")) {
                deleteSdPathPolicy = "true";
            } else {
                deleteSdPathPolicy = "false";
            }
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[deleteSdPathPolicy]");
        }
        try {
            serverURL = obj.getString(0);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[serverURL]");
        }
        try {
            appID = obj.getString(1);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[appID]");
        }
        try {
            fullpath = obj.getString(3);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[fullpath]");
        }
        try {
            customResourceURL = obj.getString(15);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[customResourceURL]");
        }
        try {
            wqStartPage = obj.getString(21);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[wqStartPage]");
        }
        try {
            copyMode = obj.getString(26);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[copyMode]");
        }
        try {
            DTR = obj.getString(9);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[DTR]");
        }
        try {
            resourceURL = obj.getString(11);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[resourceURL]");
        }
        try {
            refreshURL = obj.getString(12);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[refreshURL]");
        }
        try {
            securityURL = obj.getString(13);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[securityURL]");
        }
        try {
            customResourceURL = obj.getString(15);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[customResourceURL]");
        }
        try {
            iauRetryCount = obj.getString(17);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[iauRetryCount]");
        }
        try {
            initialPatchNumber = obj.getString(18);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[initialPatchNumber]");
        }
        try {
            storageType = obj.getString(20);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[storageType]");
        }
        try {
            wqDirectory = obj.getString(8);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[wqDirectory]");
        }
        try {
            workingDirectory = obj.getString(2);
        } catch (JSONException e) {
            Log.w(TAG, "[parsingConfig] JSONException.[workingDirectory]");
        }

        // The status texts are copied from ConfigManager's fields on every call, so a reload of
        // the manager shows up at the next parse.
        STATUS_INIT = manager.STATUS_INIT;
        STATUS_ENGINE_RESTORE = manager.STATUS_ENGINE_RESTORE;
        STATUS_ENGINE_UPDATE = manager.STATUS_ENGINE_UPDATE;
        STATUS_APP_RESTORE = manager.STATUS_APP_RESTORE;
        STATUS_APP_UPDATE = manager.STATUS_APP_UPDATE;
        STATUS_REFRESH = manager.STATUS_REFRESH;
        PROGRESS_FILE_DOWN = manager.PROGRESS_FILE_DOWN;
        PROGRESS_FILE_INSTALL = manager.PROGRESS_FILE_INSTALL;
        STATUS_LAUNCH = manager.STATUS_LAUNCH;
        STATUS_BACKUP = manager.STATUS_BACKUP;
        STATUS_ENOSPC = manager.STATUS_ENOSPC;
        // The Cordova config object is stored here so parsingNotice can look up language-specific
        // notice file names.
        cordovaConfigObj = manager.cordovaConfigObj;
        return obj;
    }

    public void parsingNotice() {

        // The notice asset is chosen by language, and its <notice> entries are built into JSON
        // text. If the file names a server, that server's JSON array replaces the list. Parse
        // errors and other errors leave notice as an empty array.
        Log.d(TAG, "[parsingNotice] Start");

        InputStream raw = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            XmlPullParser myxml = factory.newPullParser();
            String defaultHybridNoticeFileName = "www/hybridNotice.xml";
            String hybridNoticeFileName = defaultHybridNoticeFileName;
            // A non-empty META-INF/LANG value picks the file www/hybridNotice_<lang>.xml; for
            // example, "ko" picks www/hybridNotice_ko.xml.
            String lang = RuntimeUtil.readFile(fullpath + "/META-INF/LANG");
            if (lang.length() != 0) {
                hybridNoticeFileName = "www/hybridNotice_" + lang + ".xml";
            } else {
                String tmpHybridNoticeFileName = null;
                try {
                    // Without LANG, the device locale is cut at its first "_" (for example,
                    // "en_US" becomes "en") and looked up in the hybridNotice map. Any failure,
                    // such as a missing map or key, falls back to the default name.
                    tmpHybridNoticeFileName = (String) ((JSONObject) cordovaConfigObj.get("hybridNotice")).get(cordova.getActivity().getResources().getConfiguration().locale.toString().split("_")[0]);
                } catch (Exception e) {
                    tmpHybridNoticeFileName = null;
                }
                if (tmpHybridNoticeFileName != null && tmpHybridNoticeFileName.length() != 0) {
                    hybridNoticeFileName = "www/" + tmpHybridNoticeFileName + ".xml";
                }
            }

            // 지정 언어 파일 로드
            try {
                // If the chosen asset cannot be opened, the default www/hybridNotice.xml is tried.
                // If that fails too, raw stays null and no parsing happens.
                raw = cordova.getActivity().getApplicationContext().getAssets().open(hybridNoticeFileName);
            } catch (Exception e) {
                // default 언어 파일 로드
                try {
                    raw = cordova.getActivity().getApplicationContext().getAssets().open(defaultHybridNoticeFileName);
                } catch (Exception ee) {
                    // 파일이 없음
                    Log.w(TAG, "[parsingNotice] hybridNotice.xml does not exist!!!");
                }
            }

            if (raw != null) {
                myxml.setInput(raw, null);

                int eventType = myxml.getEventType();

                boolean isNoticeTag = false;

                // This local serverURL hides the config field of the same name; it holds only the
                // <server> value from the notice file.
                String serverURL = "";
                String retStr = "";

                StringBuffer sb = new StringBuffer();


                // Values read with nextText or nextToken leave the parser on their end tag, and
                // next() then steps past it. So inside a notice, the first END_TAG this loop sees
                // is usually the one closing <notice>.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (myxml.getName().equals("server")) {
                            serverURL = myxml.nextText();
                        } else if (myxml.getName().equals("dateformat")) {
                            dateformat = myxml.nextText();
                        } else if (myxml.getName().equals("notice")) {
                            isNoticeTag = true;
                        } else if (myxml.getName().equals("start")) {
                            // Dates in the dateformat are quoted as text; epoch milliseconds stay
                            // numbers.
                            sb.append("\"start\":");
                            sb.append(dateformat.length() > 0 ? "\"" + myxml.nextText() + "\"" : myxml.nextText());
                            sb.append(",");
                        } else if (myxml.getName().equals("end")) {
                            sb.append("\"end\":");
                            sb.append(dateformat.length() > 0 ? "\"" + myxml.nextText() + "\"" : myxml.nextText());
                            sb.append(",");
                        } else if (myxml.getName().equals("url")) {
                            sb.append("\"url\":");
                            sb.append("\"" + myxml.nextText() + "\"");
                            sb.append(",");
                        } else if (myxml.getName().equals("title")) {
                            sb.append("\"title\":");
                            // The single token after the title tag is read raw (XmlPullParser
                            // reports a CDATA section as its own token) and escaped with
                            // XMLEncoder. The second nextToken moves onto the closing tag.
                            myxml.nextToken();
                            sb.append("\"" + StreamUtil.XMLEncoder(myxml.getText()) + "\"");
                            sb.append(",");
                            myxml.nextToken();
                        } else if (myxml.getName().equals("comment")) {
                            sb.append("\"comment\":");
                            myxml.nextToken();
                            sb.append("\"" + StreamUtil.XMLEncoder(myxml.getText()) + "\"");
                            sb.append(",");
                            myxml.nextToken();
                        } else if (myxml.getName().equals("sng")) {
                            sb.append("\"sng\":");
                            sb.append("\"" + myxml.nextText() + "\"");
                            sb.append(",");
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // notice 태그가 닫히면 모은 항목을 JSON 객체 하나로 묶음
                        if (isNoticeTag == true) {
                            isNoticeTag = false;
                            String tmpStr = sb.toString();
                            sb = new StringBuffer();
                            // The trailing comma is cut. For example, "start":1,"end":2, becomes
                            // {"start":1,"end":2},. A notice with no recognised child leaves
                            // tmpStr empty, substring(0, -1) throws, and the catch below sets an
                            // empty list.
                            retStr += "{" + tmpStr.substring(0, tmpStr.length() - 1) + "},";
                        }
                    }
                    eventType = myxml.next();
                }

                // Entries are wrapped as a JSON array, and no entries gives "[]", so the parse
                // below yields a list even for an empty file.
                if (retStr.length() > 0) {
                    retStr = "[" + retStr.substring(0, retStr.length() - 1) + "]";
                } else {
                    retStr = "[]";
                }

                notice = (org.json.simple.JSONArray) JSONValue.parse(retStr);

                // A <server> URL makes the downloaded JSON replace the asset entries completely. A
                // failed download returns null bytes, so new String throws, and a non-array body
                // fails the cast; both cases set an empty list.
                if (serverURL.length() > 0) {
                    try {
                        notice = (org.json.simple.JSONArray) JSONValue.parse(new String(conn(serverURL)));
                    } catch (Exception e) {
                        notice = (org.json.simple.JSONArray) JSONValue.parse("[]");
                    }
                }

            }

            // When no asset could be opened, notice keeps whatever an earlier call left. It is
            // forced to an empty array only if it is still null, for example when the server body
            // was not valid JSON.
            if (notice == null) {
                notice = (org.json.simple.JSONArray) JSONValue.parse("[]");
            }

        } catch (XmlPullParserException e) {
            notice = (org.json.simple.JSONArray) JSONValue.parse("[]");
            Log.w(TAG, "[parsing] XmlPullParserException.", e);
        } catch (Exception e) {
            notice = (org.json.simple.JSONArray) JSONValue.parse("[]");
            Log.w(TAG, "[parsing] Exception.", e);
        } finally {
            // The asset stream is closed whether or not parsing succeeded. A close failure is
            // ignored, so it cannot replace the notice result.
            try {
                if (raw != null) {
                    raw.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * This fetches the given URL and returns the body bytes on HTTP 200. A non-200 response, a
     * timeout or any other exception is logged and gives null, so callers have to handle a null
     * result.
     */
    private byte[] conn(String serverURL) throws Exception {

        HttpURLConnection conn = null;
        InputStream is = null;
        byte[] ret = null;
        // The read timeout is 10000 ms, that is, 10 seconds of silence while reading the body. No
        // connect timeout is set here.
        int readTimeout = 10000;

        try {

            URL url = new URL(serverURL);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setReadTimeout(readTimeout);

            conn.setRequestProperty("Content-Type", "text/xml");

            try {
                // Both inner catches rethrow the same exception, so every connect failure reaches
                // the outer catch and ends with a null return.
                conn.connect();
            } catch (SocketTimeoutException ste) {

                throw ste;
            } catch (Exception e) {
                throw e;
            }

            // Any status other than 200, including redirects left unfollowed, throws an empty
            // exception, so the outer catch returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception();
            } else {

                is = conn.getInputStream();

                ret = StreamUtil.getBytes(is);
            }
            return ret;
        } catch (Exception e) {
            Log.w(TAG, "[conn] Page 404!!!");
            return ret;
        } finally {
            try {
                // Only the response stream is closed here; close errors are ignored so they do not
                // change the return value.
                if (is != null) is.close();
            } catch (Exception e) {
            }
        }
    }
}
