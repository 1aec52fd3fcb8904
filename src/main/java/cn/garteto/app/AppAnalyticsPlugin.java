/*
 * Exposes the analytics store to JavaScript as the AppAnalytics Capacitor plugin and schedules the
 * upload worker. One store is created in load and closed when the plugin is destroyed. Each call
 * works on that store, and several resolve with a status snapshot from buildStatus. Uploads run as
 * unique work under one name, so repeated scheduling keeps a job that is already queued, except
 * while a deletion is pending.
 */
package cn.garteto.app;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

@CapacitorPlugin(name = "AppAnalytics")
public class AppAnalyticsPlugin extends Plugin {
    private static final String UNIQUE_WORK_NAME = "app-analytics-upload";

    private AnalyticsStore store;

    @Override
    public void load() {
        store = new AnalyticsStore(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        if (store != null) {
            store.close();
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void setConsent(PluginCall call) {
        // A missing value is rejected without touching the stored consent.
        Boolean granted = call.getBoolean("granted");
        if (granted == null) {
            call.reject("缺少授权状态", "CONSENT_REQUIRED");
            return;
        }

        store.setConsent(granted);
        // After a denial, the basic events still queued are uploaded.
        if (!granted && store.queuedEventCount() > 0) {
            scheduleUpload();
        }
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void recordLaunch(PluginCall call) {
        try {
            // The default "" is later left out of the payload as session_id.
            store.recordLaunch(call.getString("sessionId", ""));
            scheduleUpload();
            call.resolve(buildStatus());
        } catch (JSONException error) {
            call.reject("无法记录启动事件", "ANALYTICS_EVENT_FAILED", error);
        }
    }

    @PluginMethod
    public void track(PluginCall call) {
        // Trimmed first, so a name of only whitespace is rejected.
        String eventName = call.getString("name", "").trim();
        if (eventName.isEmpty()) {
            call.reject("缺少事件名称", "EVENT_NAME_REQUIRED");
            return;
        }

        try {
            String eventId = store.enqueueEvent(
                eventName,
                call.getString("sessionId", ""),
                call.getObject("properties", new JSObject())
            );
            // Upload is scheduled only when something was queued; a refused event resolves with
            // queued false and an empty eventId.
            if (!eventId.isEmpty()) {
                scheduleUpload();
            }

            JSObject result = new JSObject();
            result.put("queued", !eventId.isEmpty());
            result.put("eventId", eventId);
            call.resolve(result);
        } catch (JSONException error) {
            call.reject("无法记录统计事件", "ANALYTICS_EVENT_FAILED", error);
        }
    }

    @PluginMethod
    public void flush(PluginCall call) {
        // Only schedules work and resolves at once, without waiting for the upload.
        if (store.queuedEventCount() > 0 || store.isDeletionPending()) {
            scheduleUpload();
        }
        call.resolve();
    }

    @PluginMethod
    public void requestDataDeletion(PluginCall call) {
        // The pending flag is set before scheduling, so scheduleUpload uses REPLACE.
        store.requestDeletion();
        scheduleUpload();

        JSObject result = new JSObject();
        result.put("scheduled", true);
        call.resolve(result);
    }

    /**
     * Each call queries the package manager and counts queued rows.
     */
    private JSObject buildStatus() {
        JSObject status = new JSObject();
        status.put("consentStatus", store.getConsentStatus());
        status.put("installId", store.getInstallId());
        status.put("firstInstallAt", store.getFirstInstallAt());
        status.put("appVersion", store.getVersionName());
        status.put("versionCode", store.getVersionCode());
        status.put("queuedEvents", store.queuedEventCount());
        status.put("deletionPending", store.isDeletionPending());
        return status;
    }

    /**
     * Requires a connected network; retries back off exponentially from 30 seconds.
     */
    private void scheduleUpload() {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AnalyticsUploadWorker.class)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();

        // REPLACE cancels any existing job under this name and queues the new one; KEEP leaves an
        // unfinished existing job in place and discards this request.
        WorkManager.getInstance(getContext()).enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            store.isDeletionPending() ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
            workRequest
        );
    }
}
