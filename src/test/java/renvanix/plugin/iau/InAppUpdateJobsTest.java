/*
 * Checks each plug-in job end to end against the sample app served to the tests, mostly through
 * status and run, whose answers are compared with PluginResult statuses and messages. Almost every
 * test first runs init, drives one job and then asserts on files under fullpath, on the value the
 * plug-in answered or on JavaScript recorded in activity.appView.statements. The server side is
 * made to differ from the local copy with writeServer, and expected content comes from serverFile.
 */
package renvanix.plugin.iau;

import static org.apache.cordova.PluginResult.Status.INVALID_ACTION;
import static org.apache.cordova.PluginResult.Status.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;

/** One test a job, through InAppUpdatePlugin.execute or the public call, as the host joins them. */
public class InAppUpdateJobsTest extends PluginTestBase {

    /**
     * After init, PATCHSUCCESS records patch 1 and ENGINESUCCESS the engine version, both matching
     * the installed files, and /secure/data.js is covered by the security rule table.
     */
    @Test
    public void initAppliesTheBundledAppAndEngineAndLoadsTheRules() throws Exception {
        assertEquals(OK, status("init"));
        assertEquals("1", read("/META-INF/PATCHSUCCESS"));
        assertEquals("var app = \"patch 1\";\n", read("/js/app.js"));
        assertEquals("5.0.11a", read("/META-INF/ENGINESUCCESS"));
        assertEquals("5.0.11a", read("/renvanix/VERSION"));
        assertEquals("1.0.0-1765000000", read("/META-INF/VERSION"));
        assertTrue(ResourceSecurityHelper.getInstance().isTable("/secure/data.js"));
    }

    /**
     * A second init is made to find a stale direct resource, and it must download the server copy
     * again and rewrite the manifest entry.
     */
    @Test
    public void initRevalidatesDirectResourcesOnce() throws Exception {
        run("init");
        write("/direct/news.html", "stale");
        // RESOURCE.MF lines are "path,tag". After init the tag must be 40 lowercase hex digits in
        // place of "stale-tag".
        write("/META-INF/RESOURCE.MF", "/direct/news.html,stale-tag\n");
        assertEquals(OK, status("init"));
        assertEquals(serverFile("sampleapp/app/direct/news.html"), read("/direct/news.html"));
        assertTrue(read("/META-INF/RESOURCE.MF").matches("/direct/news.html,[0-9a-f]{40}\n"));
    }

    /**
     * The copied engine VERSION is 5.0.10a, unlike the 5.0.11a that init left, so the file comes
     * from copyResource and not from init.
     */
    @Test
    public void copyResourceCopiesTheBundledAssetsAndEngine() throws Exception {
        run("init");
        new File(fullpath + "/renvanix/VERSION").delete();
        assertEquals(OK, status("copyResource"));
        assertEquals("5.0.10a", read("/renvanix/VERSION"));
        assertTrue(read("/hybridNotice.xml").contains("<notice>"));
        assertEquals("w2h", read("/.nomedia"));
        // ASSETLIST holds comma-terminated asset names, as OverrideWebViewClient keeps them.
        assertTrue(read("/META-INF/ASSETLIST").contains("www/hybridNotice.xml,"));
    }

    @Test
    public void pingAsksTheServerForTheApp() throws Exception {
        run("init");
        assertEquals(OK, status("ping"));
        assertTrue(InAppUpdateImpl.ping());
        // Renaming the sampleapp folder under data takes the app off the server, so ping must then
        // return false.
        new File(data, "sampleapp").renameTo(new File(data, "gone"));
        assertFalse(InAppUpdateImpl.ping());
    }

    @Test
    public void getEngineUpdateInstallsTheServerEngineAndItsScripts() throws Exception {
        run("init");
        // Answers "true" while the server engine (5.0.12a) is newer than the installed 5.0.11a,
        // and "false" once it is installed.
        assertEquals("true", run("compareEngineVersion").getMessage());
        assertEquals(OK, status("getEngineUpdate"));
        assertEquals("5.0.12a", read("/renvanix/VERSION"));
        assertEquals("5.0.12a", read("/META-INF/ENGINESUCCESS"));
        // The server's engine scripts are installed under other names, e.g. javascriptHybrid2.js
        // as HybridPluginAll_2.js.
        assertEquals(serverFile("sampleapp/engine/javascriptHybrid2.js"), read("/renvanix/HybridPluginAll_2.js"));
        assertEquals(serverFile("sampleapp/engine/javascriptHybridOthers.js"), read("/renvanix/HybridPluginOthers.js"));
        assertEquals("false", run("compareEngineVersion").getMessage());
    }

    @Test
    public void getEngineRecoveryReinstallsTheServerEngine() throws Exception {
        run("setStatusFunction", "onStatus");
        run("init");
        // The server engine is raised to 5.0.13a and compareEngineVersion runs before recovery, as
        // the host calls them. Recovery must install that version and report the engineRestore
        // status.
        writeServer("sampleapp/engine/renvanix/VERSION", "5.0.13a");
        run("compareEngineVersion");
        assertEquals(OK, status("getEngineRecovery"));
        assertTrue(activity.appView.statements.contains("onStatus('engineRestore');"));
        assertEquals("5.0.13a", read("/renvanix/VERSION"));
    }

    @Test
    public void getAppUpdateAppliesThePatchesInOrder() throws Exception {
        run("init");
        assertEquals("true", run("compareAppVersion").getMessage());
        assertEquals(OK, status("getAppUpdate"));
        // Patches apply in order up to 5. Patch 4's extra.js and patch 5's main.xml both end up
        // present, and old.js is gone.
        assertEquals("5", read("/META-INF/PATCHSUCCESS"));
        assertFalse(new File(fullpath + "/js/old.js").exists());
        assertEquals("var extra = \"patch 4\";\n", read("/js/extra.js"));
        assertEquals(serverFile("sampleapp/patch/patch5/ui/main.xml"), read("/ui/main.xml"));
        assertEquals("false", run("compareAppVersion").getMessage());
    }

    @Test
    public void checkRefreshUpdateFetchesChangedFilesButNotSecuredOnes() throws Exception {
        run("init");
        assertEquals(OK, status("checkRefreshUpdate"));
        assertEquals(serverFile("sampleapp/app/direct/news.html"), read("/direct/news.html"));
        // The refresh fetches the changed direct file but must not create /secure/data.js, and it
        // records "path:" entries in REFRESH.MF.
        assertFalse(new File(fullpath + "/secure/data.js").exists());
        assertTrue(read("/META-INF/REFRESH.MF").contains("/direct/news.html:"));
    }

    @Test
    public void getAppRecoveryUnzipsTheFullAppLeavingSecuredFiles() throws Exception {
        run("init");
        assertEquals(OK, status("getAppRecovery"));
        assertEquals(serverFile("sampleapp/app/ui/main.xml"), read("/ui/main.xml"));
        // info.js under /secure/public/ is written while /secure/data.js is not, so only files the
        // rule table covers are held back.
        assertTrue(new File(fullpath + "/secure/public/info.js").exists());
        assertFalse(new File(fullpath + "/secure/data.js").exists());
    }

    @Test
    public void doBackupAndDoRestoreCopyTheAppFolder() throws Exception {
        run("init");
        assertEquals(OK, status("doBackup"));
        // Index 10 is sdPath, and the backup copy lives at <sdPath>/backup/<appid>.
        String sdPath = manager.getHybridConfigArray().getString(10);
        assertEquals(read("/js/app.js"), renvanix.util.RuntimeUtil.readFile(sdPath + "/backup/sampleapp/js/app.js"));
        assertTrue(activity.appView.statements.contains("window.plugins.inappupdate.backupStatus = true;"));
        write("/js/app.js", "broken");
        assertEquals(OK, status("doRestore"));
        assertEquals("var app = \"patch 1\";\n", read("/js/app.js"));
        // The restore brings back the patch-1 app.js, and PATCHSUCCESS reads as empty afterwards.
        assertEquals("", read("/META-INF/PATCHSUCCESS"));
    }

    @Test
    public void statusAndProgressFunctionsGetTheCallbacks() throws Exception {
        assertEquals(OK, status("setStatusFunction", "onStatus"));
        assertEquals(OK, status("setProgressFunction", "onProgress"));
        run("init");
        // The first statement init sends is the status call, and the second is the progress call
        // with progress 1 wrapped in a temp variable.
        assertEquals("onStatus('init');", activity.appView.statements.get(0));
        assertEquals("var temp = {\"progress\":1,\"name\":\"\",\"message\":\"\"};onProgress(temp);", activity.appView.statements.get(1));
    }

    @Test
    public void launchSendsTheStartPageUnderTheAppFolder() throws Exception {
        run("init");
        assertEquals(OK, status("launch"));
        // The start page is an XML page, so it is wrapped in renvanix.html with "?w2xPath=", and
        // LAUNCHSUCCESS marks the launch.
        assertEquals("onLaunch(\"file://" + fullpath + "/renvanix/renvanix.html?w2xPath=/ui/main.xml\");", lastJs());
        assertTrue(new File(fullpath + "/META-INF/LAUNCHSUCCESS").exists());
    }

    @Test
    public void cleanDeletesTheAppFolder() throws Exception {
        run("init");
        assertEquals(OK, status("clean"));
        assertFalse(new File(fullpath).exists());
    }

    @Test
    public void getSecurityCheckComparesEveryLocalFileWithTheServer() throws Exception {
        run("init");
        // clean followed by getAppRecovery leaves a local copy that matches the server. The check
        // is then false after tampering and true again once the server content is written back, so
        // it compares content.
        run("clean");
        run("getAppRecovery");
        assertEquals(OK, status("getSecurityCheck"));
        assertTrue(InAppUpdateImpl.getSecurityCheck());
        write("/js/app.js", "tampered");
        assertFalse(InAppUpdateImpl.getSecurityCheck());
        write("/js/app.js", serverFile("sampleapp/app/js/app.js"));
        assertTrue(InAppUpdateImpl.getSecurityCheck());
    }

    @Test
    public void getCustomResourceDownloadsOnlyWhenItsETagChanges() throws Exception {
        run("init");
        assertEquals(OK, status("getCustomResource"));
        assertEquals(serverFile("sampleapp/custom/custom/theme.css"), read("/renvanix/custom/theme.css"));
        String tag = read("/META-INF/CUSTOM");
        // The CUSTOM tag is 40 characters long.
        assertEquals(40, tag.length());
        // With the local file deleted but the tag unchanged on the server, a second call must not
        // download again. Only a server change brings the file back with a new tag.
        new File(fullpath + "/renvanix/custom/theme.css").delete();
        assertEquals(OK, status("getCustomResource"));
        assertFalse(new File(fullpath + "/renvanix/custom/theme.css").exists());
        writeServer("sampleapp/custom/custom/theme.css", ".theme { color: #000; }\n");
        assertEquals(OK, status("getCustomResource"));
        assertEquals(".theme { color: #000; }\n", read("/renvanix/custom/theme.css"));
        assertFalse(tag.equals(read("/META-INF/CUSTOM")));
    }

    @Test
    public void noticeCheckSendsTheNoticesWhoseWindowHoldsNow() throws Exception {
        run("init");
        // With LANG "en" no notice is sent and the page goes straight to startInit().
        write("/META-INF/LANG", "en");
        assertEquals(OK, status("noticeCheck"));
        assertEquals("startInit();", lastJs());
        new File(fullpath + "/META-INF/LANG").delete();
        assertEquals(OK, status("noticeCheck"));
        String js = lastJs();
        // Without LANG, onNotice lists maintenance.html with its title escaped by XMLEncoder, and
        // leaves out old.html and short.html, whose time windows do not hold now.
        assertTrue(js, js.startsWith("onNotice([") && js.contains("maintenance.html"));
        assertTrue(js, js.contains("\"title\":\"Maintenance &amp; &quot;updates&quot;\""));
        assertFalse(js, js.contains("old.html") || js.contains("short.html"));
        write("/META-INF/LANG", "ko");
        assertEquals(OK, status("noticeCheck"));
        assertTrue(lastJs(), lastJs().contains("ko.html"));
    }

    @Test
    public void removeSecurityResourceDeletesTheSecuredFiles() throws Exception {
        run("init");
        new InAppUpdateImpl().addResource("/secure/data.js");
        assertTrue(new File(fullpath + "/secure/data.js").exists());
        // addResource both writes the file and appends its path as one line to SECURITYRESOURCE.
        assertEquals("/secure/data.js\n", read("/META-INF/SECURITYRESOURCE"));
        // The answer is "true", and both the file and the list are gone afterwards.
        assertEquals("true", run("removeSecurityResource").getMessage());
        assertFalse(new File(fullpath + "/secure/data.js").exists());
        assertFalse(new File(fullpath + "/META-INF/SECURITYRESOURCE").exists());
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // Any name execute does not know must answer INVALID_ACTION, not ERROR.
        assertEquals(INVALID_ACTION, status("noSuchAction"));
    }

    @Test
    public void securedResourcesAreFetchedAndRefetchedWhenChanged() throws Exception {
        run("init");
        InAppUpdateImpl impl = new InAppUpdateImpl();
        impl.addResource("/secure/data.js");
        assertEquals(serverFile("sampleapp/app/secure/data.js"), read("/secure/data.js"));
        // The cookie write is waited for before reading it; the session cookie is stored for the
        // server URL at hybridConfig index 0.
        idle(0);
        String cookie = CookieManager.getInstance().getCookie(manager.getHybridConfigArray().getString(0));
        assertTrue(cookie, String.valueOf(cookie).contains("SESSION="));
        write("/secure/data.js", "tampered");
        // A locally changed secured file is downloaded again by checkResourceTime.
        impl.checkResourceTime("/secure/data.js");
        assertEquals(serverFile("sampleapp/app/secure/data.js"), read("/secure/data.js"));
    }

    @Test
    public void directResourcesAreRevalidatedByETagUnderEach() throws Exception {
        // Under "each", checkResourceTime revalidates by ETag: an unchanged server keeps the file,
        // and a changed one replaces it.
        manager.directResourcePolicy = "each";
        run("init");
        InAppUpdateImpl impl = new InAppUpdateImpl();
        impl.addResource("/direct/news.html");
        assertEquals(serverFile("sampleapp/app/direct/news.html"), read("/direct/news.html"));
        impl.checkResourceTime("/direct/news.html");
        writeServer("sampleapp/app/direct/news.html", "<p>later news</p>\n");
        impl.checkResourceTime("/direct/news.html");
        assertEquals("<p>later news</p>\n", read("/direct/news.html"));
        // without the optional securityResourceURL the resource's own path is asked for
        JSONArray config = manager.getHybridConfigArray();
        while (config.length() > 22) config.remove(22);
        // Drops the helper's state, so the next addResource asks the server again.
        ResourceSecurityHelper.clear();
        writeServer("sampleapp/app/direct/news.html", "<p>by path</p>\n");
        impl.addResource("/direct/news.html");
        assertEquals("<p>by path</p>\n", read("/direct/news.html"));
    }

    @Test
    public void getNativeUpdateAnswersTheServerPolicy() throws Exception {
        // getNativeUpdate returns the server's answer as JSON text.
        assertTrue(InAppUpdateImpl.getNativeUpdate().contains("\"policy\":\"optional\""));
    }

    @Test
    public void localUnzipExtractsAZipUnderTheAppFolderAndDeletesIt() throws Exception {
        run("init");
        // copyResource runs first. unzip then takes extra.zip by name under the app folder, and
        // the zip is no longer a file afterwards.
        run("copyResource");
        new InAppUpdateImpl().unzip(activity, "extra.zip", fullpath, "onProgress", manager.PROGRESS_FILE_INSTALL);
        assertTrue(read("/extra/readme.html").contains("unpacked"));
        assertFalse(new File(fullpath + "/extra.zip").isFile());
    }
}
