/*
 * Drives the AppUpdater plugin through the bridge against Robolectric's DownloadManager shadow:
 * URL checks, the request's destination, resuming, status and progress, cancelling, size and hash
 * verification, the install permission, the install intent, and clearing stale targets on load. No
 * bytes are ever transferred; complete marks a request successful and writes the file where the
 * plugin expects it. The data and errorCode helpers are shared with AppAnalyticsTest.
 */
package cn.garteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /** SHA-256 of "abcd". */
    private static final String ABCD_SHA256 = "88d4266fd4e6338d13b845fcf289579d209c897823b9217da3e161936f031589";

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @Test
    public void getAppInfoGivesThePackageAndItsVersion() throws Exception {
        JSONObject info = data(host.call("AppUpdater", "getAppInfo", null));
        assertEquals("cn.garteto.app", info.getString("id"));
        assertEquals("1.0", info.getString("version"));
        assertEquals(1, info.getLong("versionCode"));
    }

    @Test
    public void startDownloadTakesHttpsOnlyAndResumesTheSameTarget() throws Exception {
        // Only https URLs are accepted.
        assertEquals("INVALID_UPDATE_URL", errorCode(host.call("AppUpdater", "startDownload",
            new JSONObject().put("url", "http://downloads.example/a.apk").put("version", "1.2.0"))));

        JSONObject started = startDownload(5, 0, "");
        assertFalse(started.getBoolean("resumed"));
        assertEquals(5, started.getLong("targetVersionCode"));
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(started.getLong("downloadId"));
        assertEquals(new File(updates(), "yidong_app_1.2.0.apk").toURI().toString(),
            shadowOf(request).getDestination().toString().replace("file:///", "file:/"));

        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // Asking again for the same target while its download is running returns the earlier
        // download id, with resumed set.
        JSONObject resumed = startDownload(5, 0, "");
        assertTrue(resumed.getBoolean("resumed"));
        assertEquals(started.getLong("downloadId"), resumed.getLong("downloadId"));
    }

    @Test
    public void getDownloadStatusReportsTheAskedDownload() throws Exception {
        assertEquals("idle", data(host.call("AppUpdater", "getDownloadStatus", null)).getString("status"));
        long id = startDownload(5, 0, "").getLong("downloadId");
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setBytesSoFar(50);
        shadowOf(request).setTotalSize(200);

        JSONObject status = data(host.call("AppUpdater", "getDownloadStatus", null));
        assertEquals("running", status.getString("status"));
        // 50 bytes of 200 is reported as a percentage: 25.0.
        assertEquals(25.0, status.getDouble("progress"), 0.0);
        assertEquals("1.2.0", status.getString("targetVersion"));
        // Asking about another id reports that id as idle, not the current download.
        JSONObject other = data(host.call("AppUpdater", "getDownloadStatus", new JSONObject().put("downloadId", id + 7)));
        assertEquals(id + 7, other.getLong("downloadId"));
        assertEquals("idle", other.getString("status"));
    }

    @Test
    public void cancelDownloadRemovesTheDownloadItsFileAndTheTarget() throws Exception {
        // Size 4 and the hash of the content written by complete, so the file is a valid finished
        // download.
        File apk = complete(startDownload(5, 4, ABCD_SHA256).getLong("downloadId"), "abcd");
        assertTrue(host.call("AppUpdater", "cancelDownload", null).getBoolean("success"));
        // Cancelling removes the request, deletes the file and clears the target version.
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
        assertFalse(apk.exists());
        JSONObject status = data(host.call("AppUpdater", "getDownloadStatus", null));
        assertEquals("idle", status.getString("status"));
        assertEquals("", status.getString("targetVersion"));
    }

    @Test
    public void verifyDownloadChecksCompletionFileSizeAndHash() throws Exception {
        // The expected hash is passed in upper case; the check still passes, and the reply reports
        // the digest in lower case.
        long id = startDownload(5, 4, ABCD_SHA256.toUpperCase()).getLong("downloadId");
        // The checks run in order: not complete, then file missing, then size (3 bytes against 4),
        // then hash (4 bytes but different content), and finally success.
        assertEquals("DOWNLOAD_NOT_COMPLETE", errorCode(host.call("AppUpdater", "verifyDownload", null)));
        File apk = complete(id, "abcd");
        apk.delete();
        assertEquals("DOWNLOADED_APK_MISSING", errorCode(host.call("AppUpdater", "verifyDownload", null)));
        complete(id, "abc");
        assertEquals("APK_SIZE_MISMATCH", errorCode(host.call("AppUpdater", "verifyDownload", null)));
        complete(id, "abce");
        assertEquals("APK_HASH_MISMATCH", errorCode(host.call("AppUpdater", "verifyDownload", null)));
        complete(id, "abcd");
        JSONObject verified = data(host.call("AppUpdater", "verifyDownload", null));
        assertTrue(verified.getBoolean("verified"));
        assertEquals(4, verified.getLong("size"));
        assertEquals(ABCD_SHA256, verified.getString("sha256"));
    }

    @Test
    public void installPermissionIsAskedForInTheUnknownSourcesSettings() throws Exception {
        // prepareDevice turned the install permission off, so the plugin says the settings screen
        // is needed.
        JSONObject permission = data(host.call("AppUpdater", "canInstallPackages", null));
        assertFalse(permission.getBoolean("allowed"));
        assertTrue(permission.getBoolean("requiresSettings"));

        assertTrue(host.call("AppUpdater", "openInstallSettings", null).getBoolean("success"));
        // The settings intent targets this package's unknown-sources page.
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.garteto.app", settings.getDataString());
    }

    @Test
    public void installDownloadedApkNeedsThePermissionThenHandsTheContentUriToTheInstaller() throws Exception {
        complete(startDownload(5, 4, ABCD_SHA256).getLong("downloadId"), "abcd");
        // A finished download is still refused until the permission is granted.
        assertEquals("INSTALL_PERMISSION_REQUIRED", errorCode(host.call("AppUpdater", "installDownloadedApk", null)));

        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(data(host.call("AppUpdater", "installDownloadedApk", null)).getBoolean("launched"));
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a FileProvider content URI under the updates path, the APK MIME type
        // and a read grant, rather than a file path.
        assertEquals("content://cn.garteto.app.fileprovider/updates/yidong_app_1.2.0.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void onLoadAnInstalledTargetIsClearedAndANewerOneKept() throws Exception {
        startDownload(2, 0, "");
        // A new host reloads the plugin: target versionCode 2 is newer than the installed 1 and is
        // kept.
        host = AppHost.start();
        assertEquals(2, data(host.call("AppUpdater", "getDownloadStatus", null)).getLong("targetVersionCode"));

        startDownload(1, 0, "");
        // Target versionCode 1 equals the installed version, so on reload the target is cleared
        // and its request removed.
        host = AppHost.start();
        assertEquals(0, data(host.call("AppUpdater", "getDownloadStatus", null)).getLong("targetVersionCode"));
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
    }

    /**
     * The URL varies with versionCode, but the version is always 1.2.0, so every download maps to
     * the same file name.
     */
    private JSONObject startDownload(long versionCode, long size, String sha256) throws Exception {
        return data(host.call("AppUpdater", "startDownload", new JSONObject()
            .put("url", "https://downloads.example/yidong-" + versionCode + ".apk")
            .put("version", "1.2.0")
            .put("versionCode", versionCode)
            .put("size", size)
            .put("sha256", sha256)));
    }

    /** What the download manager does when a download ends: the file in place, the status successful. */
    private File complete(long downloadId, String content) throws Exception {
        // The inner shadowOf reaches the DownloadManager shadow and the outer one the shadow of
        // its request.
        shadowOf(shadowOf(downloadManager()).getRequest(downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(updates(), "yidong_app_1.2.0.apk");
        Files.write(apk.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    private File updates() {
        return new File(host.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
    }

    private DownloadManager downloadManager() {
        return host.activity.getSystemService(DownloadManager.class);
    }

    /**
     * Asserts success and returns the data object, or null when the reply has none.
     */
    static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    /**
     * Asserts failure and returns the error code.
     */
    static String errorCode(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }
}
