/*
 * Gives Robolectric tests an InAppUpdatePlugin set up on a built CordovaActivity, with
 * ConfigManager pointed at a local UpdateServer that serves a per-test copy of the stubs/server
 * data. Tests call run or status to execute an action and wait for its answer, then check the
 * app's files, the server's files or the last JavaScript sent to the page. tearDown stops the
 * server.
 */
package renvanix.plugin.iau;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import iauserver.UpdateServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renvanix.plugin.misc.ConfigManager;
import renvanix.util.RuntimeUtil;

/**
 * Sets the plug-in up as its host does, with the shipped settings and the update server stand-in on
 * a copy of the sample data, on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    CordovaActivity activity;
    InAppUpdatePlugin plugin;
    ConfigManager manager;
    UpdateServer server;
    File data;
    String fullpath;

    @Before
    public void setUp() throws Exception {
        // The server works on this copy, so writeServer in one test changes neither the sample
        // data nor another test's server.
        data = tmp.newFolder("server");
        Path from = Paths.get("stubs/server");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Files.walk gives a folder before its contents, so each directory exists before
                // any file is copied into it.
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        // Port 0 lets the system choose a free port, which getPort then reads back.
        server = new UpdateServer(data, 0);
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        plugin = new InAppUpdatePlugin();
        plugin.initialize(activity, activity.appView);
        manager = ConfigManager.getInstance();
        // The config must point at the server before any action runs.
        manager.getHybridConfigArray().put(0, "http://127.0.0.1:" + server.getPort());
        // Static state can outlive one test, so it is cleared here.
        ResourceSecurityHelper.clear();
        ConfigManager.client.getCookieStore().clear();
        // read and write join this prefix and a path by plain string concatenation, so "/x/" plus
        // "a.js" gives "/x/a.js".
        fullpath = manager.getHybridConfigArray().getString(3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Calls an action and waits for its answer, keeping the main looper running. */
    PluginResult run(String action, String... args) throws Exception {
        CallbackContext context = new CallbackContext();
        plugin.execute(action, new JSONArray(Arrays.asList(args)), context);
        // Polls for up to 60 seconds. On timeout get(0) throws IndexOutOfBoundsException. Only the
        // first result is returned.
        for (long end = System.currentTimeMillis() + 60000; context.results.isEmpty() && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        return context.results.get(0);
    }

    PluginResult.Status status(String action, String... args) throws Exception {
        return run(action, args).getStatus();
    }

    void idle(long ms) throws InterruptedException {
        // Robolectric runs work posted to the main looper only when idled; the sleep gives
        // background threads time to answer.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    String read(String path) {
        return RuntimeUtil.readFile(fullpath + path);
    }

    void write(String path, String text) throws Exception {
        RuntimeUtil.writeFile(fullpath + path, text);
    }

    void writeServer(String path, String text) throws Exception {
        RuntimeUtil.writeFile(new File(data, path).getPath(), text);
    }

    String serverFile(String path) {
        return RuntimeUtil.readFile(new File(data, path).getPath());
    }

    String lastJs() {
        // Throws when no statement has been sent, because size 0 gives index -1.
        return activity.appView.statements.get(activity.appView.statements.size() - 1);
    }
}
