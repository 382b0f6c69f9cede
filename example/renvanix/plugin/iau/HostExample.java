/*
 * Builds a CordovaActivity under Robolectric, hands it to a fresh InAppUpdatePlugin and then runs
 * a comma-separated call list in order. Four names are called straight on InAppUpdateImpl; every
 * other name goes through plugin.execute with a new CallbackContext, whose results are polled
 * while the main looper is idled. After the last call it prints the JavaScript statements recorded
 * on the activity's appView and a sorted listing of the app folder taken from hybridConfig index
 * 3. A call that throws is printed as "threw" and the run goes on with the next call.
 */
package renvanix.plugin.iau;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renvanix.plugin.misc.ConfigManager;

/**
 * Does the Cordova host's part, under Robolectric, against the update server at the settings'
 * serverURL: it sets the plug-in up, calls each action given in -Dactions=name[:arg],... (all of
 * them when none is given), and prints what each answered, the JavaScript the plug-in sent and the
 * files under the app's folder. Not a test: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The order matters: the status and progress functions are set before the first init, and init
     * runs again after clean and after removeSecurityResource. unknownAction comes last to show
     * what the plug-in answers for a name it does not know.
     */
    static final String ALL = "setStatusFunction:onStatus,setProgressFunction:onProgress,init,clean,init,ping,copyResource,"
            + "noticeCheck,compareEngineVersion,getEngineUpdate,getEngineRecovery,compareAppVersion,getAppUpdate,"
            + "checkRefreshUpdate,getSecurityCheck,getCustomResource,getCustomResource,doBackup,getAppRecovery,doRestore,"
            + "addResource:/secure/data.js,checkResourceTime:/secure/data.js,addResource:/direct/news.html,"
            + "checkResourceTime:/direct/news.html,removeSecurityResource,init,getNativeUpdate,unzip:extra.zip,launch,"
            + "unknownAction";

    @Test
    public void run() throws Exception {
        CordovaActivity activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        InAppUpdatePlugin plugin = new InAppUpdatePlugin();
        plugin.initialize(activity, activity.appView);
        ConfigManager manager = ConfigManager.getInstance();
        // Lets a run pick the refresh mode without editing the asset, e.g.
        // -DrefreshUpdateType=hash, overriding what the settings loaded.
        if (System.getProperty("refreshUpdateType") != null) {
            manager.refreshUpdateType = System.getProperty("refreshUpdateType");
        }
        // Index 3 is the app folder that ConfigManager.load sets to <sdPath>/<appid>; the unzip
        // call and the final listing both use it.
        String fullpath = manager.getHybridConfigArray().getString(3);
        String actions = System.getProperty("actions", "");
        for (String call : (actions.isEmpty() ? ALL : actions).split(",")) {
            // Only the first ':' splits, so "addResource:/secure/data.js" gives name addResource
            // and arg /secure/data.js, and an argument may itself hold ':'. A call without ':' has
            // a null arg.
            String name = call.contains(":") ? call.substring(0, call.indexOf(':')) : call;
            String arg = call.contains(":") ? call.substring(call.indexOf(':') + 1) : null;
            System.out.println("== " + call);
            try {
                if (name.equals("addResource")) {
                    new InAppUpdateImpl().addResource(arg);
                } else if (name.equals("checkResourceTime")) {
                    new InAppUpdateImpl().checkResourceTime(arg);
                } else if (name.equals("getNativeUpdate")) {
                    System.out.println("   -> " + InAppUpdateImpl.getNativeUpdate());
                } else if (name.equals("unzip")) {
                    new InAppUpdateImpl().unzip(activity, arg, fullpath, plugin.progressFunction, manager.PROGRESS_FILE_INSTALL);
                } else {
                    CallbackContext context = new CallbackContext();
                    // A null arg becomes an empty argument array and any other arg becomes a
                    // one-element array, so every action gets at most one argument from here.
                    plugin.execute(name, arg == null ? new JSONArray() : new JSONArray(Arrays.asList(arg)), context);
                    // The plug-in may answer later from posted tasks, so this loop idles the main
                    // looper every 20 ms until the context holds a result or 120 s have passed. An
                    // action that never answers prints nothing and the run moves on.
                    for (long end = System.currentTimeMillis() + 120000; context.results.isEmpty() && System.currentTimeMillis() < end; ) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(20);
                    }
                    for (PluginResult result : context.results) {
                        System.out.println("   -> " + result.getStatus() + (result.getMessage() == null ? "" : " " + result.getMessage()));
                    }
                }
            } catch (Exception e) {
                System.out.println("   -> threw " + e);
            }
            // Runs main-looper tasks left by this call, including calls made directly on
            // InAppUpdateImpl, before the next call starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== JavaScript sent");
        // Iterates a copy, so the loop reads a fixed snapshot of the recorded statements.
        for (String statement : new ArrayList<String>(activity.appView.statements)) {
            System.out.println("   " + statement);
        }
        System.out.println("== files under " + fullpath);
        // Passing the folder's path length makes every printed path relative to it, e.g.
        // "/js/app.js 24".
        list(new File(fullpath), fullpath.length());
    }

    /**
     * Depth-first in File's natural sort order. listFiles gives null for a plain file, which
     * prints its relative path and byte length; a path that does not exist prints nothing.
     */
    private static void list(File file, int from) {
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) System.out.println("   " + file.getPath().substring(from) + " " + file.length());
            return;
        }
        List<File> sorted = new ArrayList<File>(Arrays.asList(children));
        sorted.sort(null);
        for (File child : sorted) list(child, from);
    }
}
