/*
 * Exercises the AppAnalytics plugin along the same bridge path the web layer uses, checking reply
 * data and, where an upload follows, the analytics server's log lines. It covers status and
 * consent, launch recording, basic versus optional event tracking, flush scheduling and data
 * deletion. Replies are unwrapped with AppUpdaterTest's data and errorCode helpers, which first
 * assert the success flag.
 */
package cn.garteto.app;

import static cn.garteto.app.AppUpdaterTest.data;
import static cn.garteto.app.AppUpdaterTest.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppAnalyticsTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @Test
    public void getStatusAndSetConsentCreateTheIdentityOnGrant() throws Exception {
        // A fresh install has no consent answer, no identity, an empty queue and no pending
        // deletion.
        JSONObject status = status();
        assertEquals("unknown", status.getString("consentStatus"));
        assertEquals("", status.getString("installId"));
        assertEquals("1.0", status.getString("appVersion"));
        assertEquals(1, status.getLong("versionCode"));
        assertEquals(0, status.getInt("queuedEvents"));
        assertFalse(status.getBoolean("deletionPending"));

        // A setConsent call without a granted option is refused.
        assertEquals("CONSENT_REQUIRED", errorCode(host.call("AppAnalytics", "setConsent", null)));
        JSONObject granted = data(host.call("AppAnalytics", "setConsent", new JSONObject().put("granted", true)));
        assertEquals("granted", granted.getString("consentStatus"));
        assertEquals(36, granted.getString("installId").length());
        JSONObject denied = data(host.call("AppAnalytics", "setConsent", new JSONObject().put("granted", false)));
        assertEquals("denied", denied.getString("consentStatus"));
        // Denying after granting keeps the same install id.
        assertEquals(granted.getString("installId"), denied.getString("installId"));
    }

    @Test
    public void recordLaunchUploadsFirstOpenOnceAndAppOpenEachTime() throws Exception {
        // The first launch uploads first_open and app_open together (stored=2) and the second only
        // app_open (stored=1); the launch reply already carries an install id without any consent
        // call.
        String installId = data(launch()).getString("installId");
        launch();
        List<String> requests = AppHost.stubLines(installId, 2);
        assertTrue(requests.get(0), requests.get(0).contains("stored=2 status=202"));
        assertTrue(requests.get(1), requests.get(1).contains("stored=1 status=202"));
        assertEquals(0, status().getInt("queuedEvents"));
    }

    @Test
    public void trackQueuesBasicEventsAlwaysAndOptionalOnesWithConsent() throws Exception {
        // A blank name is refused before anything is queued.
        assertEquals("EVENT_NAME_REQUIRED", errorCode(track(" ")));
        // Without consent, screen_view is optional: it is not queued, its eventId is empty, and no
        // upload work is scheduled at all.
        JSONObject optional = data(track("screen_view"));
        assertFalse(optional.getBoolean("queued"));
        assertEquals("", optional.getString("eventId"));
        assertNull(host.uploadWork());

        // update_prompt is queued and uploaded without consent, so it counts as a basic event.
        JSONObject basic = data(track("update_prompt"));
        assertTrue(basic.getBoolean("queued"));
        assertEquals(36, basic.getString("eventId").length());
        String installId = status().getString("installId");
        assertTrue(AppHost.stubLines(installId, 1).get(0).contains("stored=1 status=202"));
    }

    @Test
    public void flushSchedulesTheUploadOnlyWhenSomethingWaits() throws Exception {
        // With an empty queue, flush schedules no upload, so uploadWork finds nothing.
        host.call("AppAnalytics", "flush", null);
        assertNull(host.uploadWork());

        // A second store on the activity queues an event outside the plugin; flush then runs the
        // upload to SUCCEEDED and empties the queue.
        AnalyticsStore store = new AnalyticsStore(host.activity);
        store.enqueueEvent("app_open", "s1", null);
        host.call("AppAnalytics", "flush", null);
        assertEquals(WorkInfo.State.SUCCEEDED, host.uploadWork().getState());
        assertEquals(0, status().getInt("queuedEvents"));
    }

    @Test
    public void requestDataDeletionDeniesConsentAndSendsTheDeletion() throws Exception {
        host.call("AppAnalytics", "setConsent", new JSONObject().put("granted", true));
        assertTrue(data(track("screen_view")).getBoolean("queued"));
        String installId = status().getString("installId");

        // The reply reports the deletion as scheduled; the server's first line is the screen_view
        // upload and the second is the deletion itself.
        assertTrue(data(host.call("AppAnalytics", "requestDataDeletion", null)).getBoolean("scheduled"));
        List<String> requests = AppHost.stubLines(installId, 2);
        assertTrue(requests.get(1), requests.get(1).contains("/installation/delete install_id=" + installId + " deleted=1 status=200"));
        // Afterwards consent is denied, no deletion is pending, and optional events are no longer
        // queued.
        JSONObject status = status();
        assertEquals("denied", status.getString("consentStatus"));
        assertFalse(status.getBoolean("deletionPending"));
        assertFalse(data(track("screen_view")).getBoolean("queued"));
    }

    /**
     * Every launch in these tests uses session s1.
     */
    private JSONObject launch() throws Exception {
        return host.call("AppAnalytics", "recordLaunch", new JSONObject().put("sessionId", "s1"));
    }

    /**
     * Sends the name with a session and a properties object, as the web layer does.
     */
    private JSONObject track(String name) throws Exception {
        return host.call("AppAnalytics", "track", new JSONObject()
            .put("name", name)
            .put("sessionId", "s1")
            .put("properties", new JSONObject().put("screen", "home")));
    }

    private JSONObject status() throws Exception {
        return data(host.call("AppAnalytics", "getStatus", null));
    }
}
