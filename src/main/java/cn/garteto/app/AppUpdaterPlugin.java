/*
 * Exposes a Capacitor plugin to the web layer that downloads an APK update through the system
 * DownloadManager, reports its progress, checks its size and SHA-256 and hands it to the package
 * installer. All state for the one tracked download lives in a private SharedPreferences file: its
 * id, file path, URL, target version and expected size and hash. That state survives restarts and
 * lets startDownload resume instead of enqueueing again. The expected order is startDownload, then
 * polling getDownloadStatus until it reports successful, then optionally verifyDownload,
 * canInstallPackages or openInstallSettings, and finally installDownloadedApk, which repeats the
 * verification itself. clearDownload wipes the whole preference file, and load does so once the
 * installed version code reaches the stored target.
 */
package cn.garteto.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    /**
     * Preference file holding only this plugin's keys; clearDownload relies on that when it clears
     * the whole file.
     */
    private static final String PREFS_NAME = "app_updater";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * The keys below describe a single download at a time; startDownload clears them all before
     * writing a new set.
     */
    private static final String KEY_DOWNLOAD_ID = "download_id";
    private static final String KEY_FILE_PATH = "file_path";
    private static final String KEY_URL = "url";
    private static final String KEY_TARGET_VERSION = "target_version";
    private static final String KEY_TARGET_VERSION_CODE = "target_version_code";
    /**
     * Zero means the caller gave no size, which turns the size check off.
     */
    private static final String KEY_EXPECTED_SIZE = "expected_size";
    /**
     * Empty when the caller's hash was absent or not 64 hex characters, which turns the hash
     * comparison off.
     */
    private static final String KEY_EXPECTED_SHA256 = "expected_sha256";

    /**
     * Both fields are set in load, and every plugin method assumes load has already run.
     */
    private DownloadManager downloadManager;
    private SharedPreferences preferences;

    @Override
    public void load() {
        downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        preferences = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Runs on each plugin load, so an update that is already installed stops occupying storage
        // and preference state.
        cleanupInstalledUpdate();
    }

    @PluginMethod
    public void getAppInfo(PluginCall call) {
        try {
            PackageInfo packageInfo = getPackageInfo();
            JSObject result = new JSObject();
            result.put("id", getContext().getPackageName());
            // A null versionName is reported as an empty string instead of null.
            result.put("version", packageInfo.versionName == null ? "" : packageInfo.versionName);
            result.put("versionCode", getVersionCode(packageInfo));
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException exception) {
            call.reject("无法读取当前应用版本", "APP_INFO_UNAVAILABLE", exception);
        }
    }

    @PluginMethod
    public void startDownload(PluginCall call) {
        String url = call.getString("url", "").trim();
        String targetVersion = call.getString("version", "").trim();
        // Missing numbers default to 0, which later means unknown: no version-code comparison and
        // no size check.
        long targetVersionCode = call.getData().optLong("versionCode", 0L);
        long expectedSize = call.getData().optLong("size", 0L);
        // An invalid or missing hash becomes an empty string here rather than causing a rejection.
        String expectedSha256 = normalizeSha256(call.getString("sha256", ""));

        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception exception) {
            call.reject("升级地址无效", "INVALID_UPDATE_URL", exception);
            return;
        }

        // An empty or relative string parses to a Uri without an https scheme or host and is
        // rejected here.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            call.reject("升级地址必须使用 HTTPS", "INVALID_UPDATE_URL");
            return;
        }

        long existingId = preferences.getLong(KEY_DOWNLOAD_ID, -1L);
        DownloadSnapshot existing = getDownloadSnapshot(existingId);
        long storedVersionCode = preferences.getLong(KEY_TARGET_VERSION_CODE, 0L);
        // Version codes decide when both are positive; otherwise the version strings are compared.
        // Example: requested code 12 against stored 12 matches even if the names differ, while a
        // request with code 0 falls back to comparing names such as "1.4.0" with "1.4.0".
        boolean sameTarget = targetVersionCode > 0 && storedVersionCode > 0
            ? targetVersionCode == storedVersionCode
            : targetVersion.equals(preferences.getString(KEY_TARGET_VERSION, ""));

        // Resumes only when DownloadManager still knows the stored download, the URL and target
        // match, and it is pending, running, paused or done; a failed download or any change
        // starts over.
        if (
            existing != null &&
            url.equals(preferences.getString(KEY_URL, "")) &&
            sameTarget &&
            existing.isActiveOrSuccessful()
        ) {
            JSObject result = existing.toJSObject();
            result.put("resumed", true);
            addTargetMetadata(result);
            call.resolve(result);
            return;
        }

        // Removes the old DownloadManager entry, deletes its file and wipes all stored keys before
        // a fresh enqueue, so at most one update download is ever tracked.
        clearDownload(true);

        // App-specific external storage; this can be null when that storage is unavailable.
        File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            call.reject("设备没有可用的升级下载目录", "DOWNLOAD_DIRECTORY_UNAVAILABLE");
            return;
        }

        File updateDirectory = new File(directory, "updates");
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            call.reject("无法创建升级下载目录", "DOWNLOAD_DIRECTORY_UNAVAILABLE");
            return;
        }

        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "1.2 beta/3" becomes "1.2_beta_3"; an empty version falls back to the
        // current time in milliseconds.
        String safeVersion = targetVersion.replaceAll("[^0-9A-Za-z._-]", "_");
        if (safeVersion.isEmpty()) {
            safeVersion = String.valueOf(System.currentTimeMillis());
        }
        String fileName = "yidong_app_" + safeVersion + ".apk";
        File destination = new File(updateDirectory, fileName);
        if (destination.exists() && !destination.delete()) {
            call.reject("无法清理旧的升级安装包", "STALE_APK_DELETE_FAILED");
            return;
        }

        try {
            // The DownloadManager destination resolves to the same file as destination above
            // (external downloads dir, then updates/ and the file name), which is the path stored
            // under KEY_FILE_PATH.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle("异动追踪 " + targetVersion)
                .setDescription("正在下载应用更新")
                .setMimeType(APK_MIME_TYPE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    getContext(),
                    Environment.DIRECTORY_DOWNLOADS,
                    "updates/" + fileName
                );

            // Target details are persisted only after enqueue succeeds; if it throws, the
            // preferences stay empty from the earlier clearDownload call.
            long id = downloadManager.enqueue(request);
            preferences.edit()
                .putLong(KEY_DOWNLOAD_ID, id)
                .putString(KEY_FILE_PATH, destination.getAbsolutePath())
                .putString(KEY_URL, url)
                .putString(KEY_TARGET_VERSION, targetVersion)
                .putLong(KEY_TARGET_VERSION_CODE, targetVersionCode)
                .putLong(KEY_EXPECTED_SIZE, expectedSize)
                .putString(KEY_EXPECTED_SHA256, expectedSha256)
                .apply();

            JSObject result = new JSObject();
            result.put("downloadId", id);
            result.put("status", "pending");
            result.put("resumed", false);
            addTargetMetadata(result);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("无法启动应用更新下载", "DOWNLOAD_START_FAILED", exception);
        }
    }

    @PluginMethod
    public void getDownloadStatus(PluginCall call) {
        // An explicit downloadId from the caller wins; otherwise the stored id is used, or -1 when
        // none is stored, which leads to the idle response.
        long id = call.getData().optLong("downloadId", preferences.getLong(KEY_DOWNLOAD_ID, -1L));
        DownloadSnapshot snapshot = getDownloadSnapshot(id);
        // Idle covers a missing id, an id DownloadManager no longer knows, and a failed query
        // alike.
        if (snapshot == null) {
            JSObject result = new JSObject();
            result.put("downloadId", id);
            result.put("status", "idle");
            addTargetMetadata(result);
            call.resolve(result);
            return;
        }
        JSObject result = snapshot.toJSObject();
        addTargetMetadata(result);
        call.resolve(result);
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        // Resolves even when nothing was being downloaded.
        clearDownload(true);
        call.resolve();
    }

    @PluginMethod
    public void verifyDownload(PluginCall call) {
        // Hashing the whole APK can be slow, so it runs on the bridge's executor instead of the
        // calling thread.
        getBridge().execute(() -> {
            try {
                VerificationResult result = verifyDownloadedFile();
                JSObject response = new JSObject();
                response.put("verified", true);
                response.put("size", result.size);
                response.put("sha256", result.sha256);
                call.resolve(response);
            } catch (UpdateException exception) {
                call.reject(exception.getMessage(), exception.code, exception);
            }
        });
    }

    @PluginMethod
    public void canInstallPackages(PluginCall call) {
        JSObject result = new JSObject();
        // Before Android 8.0 there is no per-app install permission, so installs count as allowed
        // and no settings screen is needed.
        boolean allowed =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            getContext().getPackageManager().canRequestPackageInstalls();
        result.put("allowed", allowed);
        result.put("requiresSettings", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !allowed);
        call.resolve(result);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        // The per-app unknown-sources screen exists only from Android 8.0; older versions resolve
        // without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve();
            return;
        }

        Intent intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName())
        );
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException exception) {
            call.reject("无法打开安装未知应用设置", "INSTALL_SETTINGS_UNAVAILABLE", exception);
        }
    }

    @PluginMethod
    public void installDownloadedApk(PluginCall call) {
        getBridge().execute(() -> {
            try {
                // Repeats the full status, size and hash check right before installing, and throws
                // UpdateException on any failure, so a file changed since verifyDownload is not
                // launched.
                verifyDownloadedFile();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !getContext().getPackageManager().canRequestPackageInstalls()) {
                    call.reject("请先允许异动追踪安装未知应用", "INSTALL_PERMISSION_REQUIRED");
                    return;
                }

                // verifyDownloadedFile has already confirmed this path is an existing file.
                File file = new File(preferences.getString(KEY_FILE_PATH, ""));
                // The authority must match the FileProvider declared for the app, and the file
                // must lie inside that provider's configured paths.
                Uri apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file
                );
                // The read grant lets the installer open the content URI without needing any file
                // permission of its own.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Switches from the bridge executor back to the UI thread to launch the installer.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(intent);
                        JSObject result = new JSObject();
                        result.put("launched", true);
                        call.resolve(result);
                    } catch (ActivityNotFoundException exception) {
                        call.reject("设备上没有可用的安装程序", "PACKAGE_INSTALLER_UNAVAILABLE", exception);
                    }
                });
            } catch (UpdateException exception) {
                call.reject(exception.getMessage(), exception.code, exception);
            }
        });
    }

    private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
    }

    private long getVersionCode(PackageInfo packageInfo) {
        // getLongVersionCode exists only from Android 9; older releases have just the int
        // versionCode field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    private void cleanupInstalledUpdate() {
        long targetVersionCode = preferences.getLong(KEY_TARGET_VERSION_CODE, 0L);
        // No stored target code means either no download is tracked or the caller gave no code, so
        // there is nothing to compare.
        if (targetVersionCode <= 0) {
            return;
        }
        try {
            // An installed code at or above the target means the update is applied, e.g. target 12
            // with installed 12 clears the download, while installed 11 keeps it.
            if (getVersionCode(getPackageInfo()) >= targetVersionCode) {
                clearDownload(true);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // Installed version unknown; keep the pending update state.
        }
    }

    private DownloadSnapshot getDownloadSnapshot(long id) {
        // -1 is the default used when no download id is stored, and negative ids are never
        // queried.
        if (id < 0) {
            return null;
        }

        // try-with-resources closes the cursor, and any query or column error is treated the same
        // as an unknown download.
        try (
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))
        ) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            return new DownloadSnapshot(id, status, downloaded, total, reason);
        } catch (Exception exception) {
            return null;
        }
    }

    private void addTargetMetadata(JSObject result) {
        result.put("targetVersion", preferences.getString(KEY_TARGET_VERSION, ""));
        result.put("targetVersionCode", preferences.getLong(KEY_TARGET_VERSION_CODE, 0L));
    }

    private VerificationResult verifyDownloadedFile() throws UpdateException {
        // Everything is read from preferences, so this checks whichever download startDownload
        // last recorded.
        DownloadSnapshot snapshot = getDownloadSnapshot(preferences.getLong(KEY_DOWNLOAD_ID, -1L));
        if (snapshot == null || snapshot.status != DownloadManager.STATUS_SUCCESSFUL) {
            throw new UpdateException("升级安装包尚未下载完成", "DOWNLOAD_NOT_COMPLETE");
        }

        File file = new File(preferences.getString(KEY_FILE_PATH, ""));
        if (!file.isFile()) {
            throw new UpdateException("找不到已下载的升级安装包", "DOWNLOADED_APK_MISSING");
        }

        long expectedSize = preferences.getLong(KEY_EXPECTED_SIZE, 0L);
        // The cheap size check runs before hashing and catches a truncated file early.
        if (expectedSize > 0 && file.length() != expectedSize) {
            throw new UpdateException("升级安装包大小校验失败，请重新下载", "APK_SIZE_MISMATCH");
        }

        String sha256;
        try {
            sha256 = calculateSha256(file);
        } catch (IOException | NoSuchAlgorithmException exception) {
            throw new UpdateException("无法校验升级安装包", "APK_VERIFY_FAILED", exception);
        }

        String expectedSha256 = preferences.getString(KEY_EXPECTED_SHA256, "");
        // With an empty expected hash the comparison is skipped, but the computed hash is still
        // returned.
        if (!expectedSha256.isEmpty() && !expectedSha256.equalsIgnoreCase(sha256)) {
            throw new UpdateException("升级安装包完整性校验失败，请重新下载", "APK_HASH_MISMATCH");
        }

        return new VerificationResult(file.length(), sha256);
    }

    private String calculateSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reads in 64 KiB chunks so a large APK is hashed without being loaded into memory whole.
        byte[] buffer = new byte[65536];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, e.g. byte -1
            // becomes "ff", giving 64 characters for the 32-byte digest.
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    private String normalizeSha256(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.US);
        // After trimming and lowercasing, only exactly 64 hex characters are kept; an uppercase
        // 64-character value is accepted in lowercase, while 63 characters or any non-hex
        // character yields an empty string.
        return normalized.matches("[0-9a-f]{64}") ? normalized : "";
    }

    /**
     * With removeDownload false the DownloadManager entry is kept, but the file and the
     * preferences are still cleared.
     */
    private void clearDownload(boolean removeDownload) {
        long id = preferences.getLong(KEY_DOWNLOAD_ID, -1L);
        if (removeDownload && id >= 0) {
            // Removing the entry also cancels the download if it is still in progress.
            downloadManager.remove(id);
        }
        String path = preferences.getString(KEY_FILE_PATH, "");
        if (!path.isEmpty()) {
            File file = new File(path);
            if (file.isFile()) {
                // The file is also deleted directly, in case DownloadManager no longer tracks it;
                // a failed delete is ignored.
                file.delete();
            }
        }
        // Clears every key in the plugin's preference file, including the target version that
        // cleanupInstalledUpdate reads.
        preferences.edit().clear().apply();
    }

    private static class VerificationResult {
        final long size;
        final String sha256;

        VerificationResult(long size, String sha256) {
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * Carries the error code that call.reject receives together with the message.
     */
    private static class UpdateException extends Exception {
        final String code;

        UpdateException(String message, String code) {
            super(message);
            this.code = code;
        }

        UpdateException(String message, String code, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }

    /**
     * Copy of one DownloadManager row, taken so the cursor can be closed right away.
     */
    private static class DownloadSnapshot {
        final long downloadId;
        final int status;
        final long downloaded;
        final long total;
        final int reason;

        DownloadSnapshot(long downloadId, int status, long downloaded, long total, int reason) {
            this.downloadId = downloadId;
            this.status = status;
            this.downloaded = downloaded;
            this.total = total;
            this.reason = reason;
        }

        /**
         * A failed download counts as neither, which makes startDownload enqueue a new one.
         */
        boolean isActiveOrSuccessful() {
            return status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED
                || status == DownloadManager.STATUS_SUCCESSFUL;
        }

        JSObject toJSObject() {
            JSObject result = new JSObject();
            result.put("downloadId", downloadId);
            result.put("status", statusName(status));
            result.put("downloaded", downloaded);
            result.put("total", total);
            result.put("reason", reason);
            // Percentage capped at 100; a total that is not positive (DownloadManager reports -1
            // while the size is unknown) gives 0. E.g. 3 MB of 12 MB yields 25.0.
            result.put("progress", total > 0 ? Math.min(100.0, (downloaded * 100.0) / total) : 0.0);
            return result;
        }
    }

    private static String statusName(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                return "pending";
            case DownloadManager.STATUS_RUNNING:
                return "running";
            case DownloadManager.STATUS_PAUSED:
                return "paused";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "successful";
            case DownloadManager.STATUS_FAILED:
                return "failed";
            default:
                // Unknown status values are reported as idle, matching the missing-download case.
                return "idle";
        }
    }
}
