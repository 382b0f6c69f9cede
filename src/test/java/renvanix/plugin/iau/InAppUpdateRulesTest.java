/*
 * Drives single rules directly. Static fields of InAppUpdateImpl are set by hand, hybridConfig
 * entries are overwritten and then re-read with parsingConfig, and the security helper is given
 * rule tables as JSON text. The tests also cover zip and resource paths that leave their folder,
 * the refresh type, the shape of the launch page, error answers and the timed deletion of secured
 * files.
 */
package renvanix.plugin.iau;

import static org.apache.cordova.PluginResult.Status.ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class InAppUpdateRulesTest extends PluginTestBase {

    @Test
    public void aPolicyIsOnOnlyForExactlyYES() throws Exception {
        // Index 4 is compared case-sensitively, so "yes" gives "false" and only "YES" gives
        // "true".
        manager.getHybridConfigArray().put(4, "yes");
        plugin.parsingConfig();
        assertEquals("false", plugin.engineUpdatePolicy);
        manager.getHybridConfigArray().put(4, "YES");
        plugin.parsingConfig();
        assertEquals("true", plugin.engineUpdatePolicy);
    }

    @Test
    public void anAdjustedLocalPatchNumberFiltersThePatchList() throws Exception {
        InAppUpdateImpl.checkInAppUdate = (JSONArray) JSONValue.parse("[{},{\"count\":\"3\",\"patchFiles\":["
                + "{\"path\":\"/p/p3.zip\",\"size\":\"1\",\"timestamp\":\"1\",\"patchnumber\":\"3\"},"
                + "{\"path\":\"/p/p4.zip\",\"size\":\"1\",\"timestamp\":\"1\",\"patchnumber\":\"4\"},"
                + "{\"path\":\"/p/p5.zip\",\"size\":\"1\",\"timestamp\":\"1\",\"patchnumber\":\"5\"}]}]");
        // With the adjustment on and local patch 3, entries numbered up to 3 are dropped, leaving
        // p4 and p5, so count becomes 2. fileName is the last path segment. With the adjustment
        // off, all 3 entries stay.
        InAppUpdateImpl.adjustLocalPatchNumber = true;
        InAppUpdateImpl.localPatchNumber = 3;
        ArrayList<PatchFileInfo> list = InAppUpdateImpl.getPatchList("checkUpdate");
        assertEquals(2, list.size());
        assertEquals(2, InAppUpdateImpl.count);
        assertEquals("p4.zip", list.get(0).fileName);
        InAppUpdateImpl.adjustLocalPatchNumber = false;
        assertEquals(3, InAppUpdateImpl.getPatchList("checkUpdate").size());
    }

    @Test
    public void anLZipSkipsToTheNextBasePhase() throws Exception {
        run("init");
        String url = "http://127.0.0.1:" + server.getPort() + "/sampleapp/patch/";
        InAppUpdateImpl.adjustLocalPatchNumber = false;
        InAppUpdateImpl.checkInAppUdate = (JSONArray) JSONValue.parse("[{},{\"count\":\"3\",\"patchFiles\":["
                + "{\"path\":\"" + url + "patch3.zip\",\"size\":\"1\",\"timestamp\":\"1\",\"basephase\":\"true\"},"
                + "{\"path\":\"" + url + "missing.zip\",\"size\":\"1\",\"timestamp\":\"1\",\"basephase\":\"false\"},"
                + "{\"path\":\"" + url + "patch5.zip\",\"size\":\"1\",\"timestamp\":\"1\",\"basephase\":\"true\"}]}]");
        // missing.zip is not on the server and is not a base phase, so it fails and the run moves
        // on to patch5, the next base phase, ending with PATCHSUCCESS 5.
        InAppUpdateImpl.patchGo(activity, "", "");
        assertEquals("5", read("/META-INF/PATCHSUCCESS"));
        assertEquals("var extra = \"patch 4\";\n", read("/js/extra.js"));
    }

    @Test
    public void theRuleTableAcceptsOnlyListedPathsWithFilteredExtensions() throws Exception {
        ResourceSecurityHelper helper = ResourceSecurityHelper.getInstance();
        // The filter lists extensions separated by ';'. The deny item for /s/open/ comes before
        // the accept item for /s/, so .png files, /s/open/ files and paths outside /s/ are all
        // rejected.
        helper.setSecurityRuleTable("{\"filter\":\"js;css\",\"table\":\"<t><item type='deny' location='/s/open/'/>"
                + "<item type='accept' location='/s/'/></t>\"}");
        assertTrue(helper.isTable("/s/a.js"));
        assertFalse(helper.isTable("/s/a.png"));
        assertFalse(helper.isTable("/s/open/a.js"));
        assertFalse(helper.isTable("/other/a.js"));
    }

    @Test
    public void pathsThatLeaveTheirFolderAreRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // An entry named "../evil.txt" must make unzip throw and leave nothing beside the
            // target folder.
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write("x".getBytes());
        }
        File target = tmp.newFolder("target");
        try {
            InAppUpdateImpl.unzip(new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray())), target.getPath(), "local");
            fail("a zip entry outside the folder was extracted");
        } catch (Exception expected) {
        }
        assertFalse(new File(target.getParentFile(), "evil.txt").exists());
        run("init");
        // A resource path that climbs out with ".." must not be written outside the app folder.
        ResourceSecurityHelper.getInstance().addResource("/../direct/news.html");
        assertFalse(new File(new File(fullpath).getParentFile(), "direct/news.html").exists());
    }

    @Test
    public void refreshByTimestampIgnoresLocalEditsButRefreshByHashMendsThem() throws Exception {
        run("init");
        run("checkRefreshUpdate");
        assertEquals(serverFile("sampleapp/app/js/app.js"), read("/js/app.js"));
        write("/js/app.js", "edited");
        // Under the default refresh type a local edit survives a second refresh; with "hash" the
        // next refresh restores the server copy.
        run("checkRefreshUpdate");
        assertEquals("edited", read("/js/app.js"));
        manager.refreshUpdateType = "hash";
        run("checkRefreshUpdate");
        assertEquals(serverFile("sampleapp/app/js/app.js"), read("/js/app.js"));
    }

    @Test
    public void launchLoadsPagesAsGivenOrWrapsXmlPages() throws Exception {
        run("init");
        // Index 21 is the start page. An HTML page is loaded as given, and an XML page with
        // renvanixSPAPolicy on uses "#w2xPath=" instead of "?".
        manager.getHybridConfigArray().put(21, "/index.html");
        plugin.parsingConfig();
        run("launch");
        assertEquals("onLaunch(\"file://" + fullpath + "/index.html\");", lastJs());
        manager.getHybridConfigArray().put(21, "/ui/main.xml");
        manager.renvanixSPAPolicy = true;
        plugin.parsingConfig();
        run("launch");
        assertEquals("onLaunch(\"file://" + fullpath + "/renvanix/renvanix.html#w2xPath=/ui/main.xml\");", lastJs());
    }

    @Test
    public void setStatusFunctionWithoutItsArgumentAnswersError() throws Exception {
        assertEquals(ERROR, status("setStatusFunction"));
    }

    @Test
    public void actionsThatNeedInitAnswerErrorBeforeIt() throws Exception {
        // Before init each of these must answer ERROR.
        for (String action : new String[] {"ping", "getAppRecovery", "getEngineUpdate", "getAppUpdate", "checkRefreshUpdate"}) {
            assertEquals(action, ERROR, status(action));
        }
    }

    @Test
    public void securedResourcesAreDeletedAfterTheirLimit() throws Exception {
        // Index 23 sets the secured-file limit to 1, and the loop below waits up to 300 × 100 ms
        // for the deletion.
        manager.getHybridConfigArray().put(23, "1");
        run("init");
        ResourceSecurityHelper.getInstance().addResource("/secure/data.js");
        File file = new File(fullpath + "/secure/data.js");
        assertTrue(file.exists());
        // the first scan that can delete comes at about twice the limit
        for (int i = 0; i < 300 && file.exists(); i++) idle(100);
        assertFalse(file.exists());
        // still listed, so the timer deleted it, not removeResourceAll
        assertEquals("/secure/data.js\n", read("/META-INF/SECURITYRESOURCE"));
    }
}
