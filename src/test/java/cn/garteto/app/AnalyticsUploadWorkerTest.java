/*
 * Drives the analytics upload worker end to end: events are queued directly through
 * AnalyticsStore, AppAnalytics.flush is posted through AppHost, and AppHost.call waits until the
 * resulting WorkManager run has had its first attempt. Outcomes are read from three places: the
 * analytics server process's log lines for this install, the store's queue count, and the state of
 * the unique upload work. Every test starts a new AppHost, and the store is opened on that host's
 * activity.
 */
package cn.garteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload as WorkManager runs it once the app schedules it, against the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadWorkerTest {
    private AppHost host;
    private AnalyticsStore store;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        store = new AnalyticsStore(host.activity);
    }

    @Test
    public void sendsBatchesOfFiftyAtMostFourARunAndRetriesForTheRest() throws Exception {
        // 210 events at 50 per batch and at most four batches a run: one run sends 200 and leaves
        // 10, so the worker asks for a retry and the work goes back to ENQUEUED.
        for (int i = 0; i < 210; i++) {
            store.enqueueEvent("app_open", "s1", null);
        }
        host.call("AppAnalytics", "flush", null);
        List<String> requests = AppHost.stubLines(store.getInstallId(), 4);
        assertEquals(4, requests.size());
        for (String request : requests) {
            assertTrue(request, request.endsWith("stored=50 status=202"));
        }
        assertEquals(10, store.queuedEventCount());
        assertEquals(WorkInfo.State.ENQUEUED, host.uploadWork().getState());
    }

    @Test
    public void aPendingDeletionGoesFirstAndAnUnknownInstallCountsAsDeleted() throws Exception {
        store.enqueueEvent("app_open", "s1", null);
        // The deletion is requested after the event is queued, yet the log must show the deletion
        // request before the event batch, and the event is still uploaded.
        store.requestDeletion();
        host.call("AppAnalytics", "flush", null);
        List<String> requests = AppHost.stubLines(store.getInstallId(), 2);
        // The server has never seen this install and answers 404 with deleted=0, yet the pending
        // flag clears and the run succeeds, so an unknown install counts as already deleted.
        assertTrue(requests.get(0), requests.get(0).contains("/installation/delete install_id=" + store.getInstallId() + " deleted=0 status=404"));
        assertTrue(requests.get(1), requests.get(1).contains("/events install_id=" + store.getInstallId() + " stored=1 status=202"));
        assertFalse(store.isDeletionPending());
        assertEquals(WorkInfo.State.SUCCEEDED, host.uploadWork().getState());
    }

    @Test
    public void aBatchRefusedAsMalformedIsDropped() throws Exception {
        // The identity is created first because the raw insert bypasses enqueueEvent, and the
        // install id is needed to pick out this test's log lines.
        store.ensureIdentity();
        // A stored payload without an event_id, which the server refuses.
        AnalyticsStoreTest.insert(store.getWritableDatabase(), "no-event-id", System.currentTimeMillis());

        host.call("AppAnalytics", "flush", null);
        // The server stores nothing and answers 400; an empty queue and SUCCEEDED show the batch
        // is dropped, not retried.
        assertTrue(AppHost.stubLines(store.getInstallId(), 1).get(0).endsWith("stored=0 status=400"));
        assertEquals(0, store.queuedEventCount());
        assertEquals(WorkInfo.State.SUCCEEDED, host.uploadWork().getState());
    }

    @Test
    public void aRefusedTokenFailsTheRunAndKeepsTheEvents() throws Exception {
        store.enqueueEvent("app_open", "s1", null);
        host.call("AppAnalytics", "flush", null);
        // After one successful flush, the saved token is overwritten so the next upload presents a
        // token the server does not recognise.
        host.activity.getSharedPreferences("app_analytics_prefs", Context.MODE_PRIVATE)
            .edit().putString("install_token", "another-token").commit();

        store.enqueueEvent("app_open", "s1", null);
        host.call("AppAnalytics", "flush", null);
        // A 403 keeps the event queued and ends the work as FAILED instead of scheduling a retry.
        assertTrue(AppHost.stubLines(store.getInstallId(), 2).get(1).endsWith("stored=0 status=403"));
        assertEquals(1, store.queuedEventCount());
        assertEquals(WorkInfo.State.FAILED, host.uploadWork().getState());
    }

    @Test
    public void noReachableServerLeavesTheEventsQueuedForARetry() throws Exception {
        // The server stays down for this test; the next AppHost.start sees a dead process and
        // launches a new one.
        AppHost.stopStub();
        store.enqueueEvent("app_open", "s1", null);
        host.call("AppAnalytics", "flush", null);
        WorkInfo work = host.uploadWork();
        // Exactly one attempt ran and the work is ENQUEUED again for a retry; awaitUpload stops
        // waiting after a first attempt, which is why this state is observable.
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(1, work.getRunAttemptCount());
        assertEquals(1, store.queuedEventCount());
    }
}
