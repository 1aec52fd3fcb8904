/*
 * Checks the rules of AnalyticsStore's local event queue against a real SQLite database under
 * Robolectric: which events survive a consent denial, which events each launch queues, that the
 * install identity is made only once, and how old or surplus rows are pruned. Each test gets a
 * fresh store on the application context from the @Before method. The static insert helper writes
 * raw rows that skip the store's own rules, and AnalyticsUploadWorkerTest reuses it.
 */
package cn.garteto.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queue rules that the analytics jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsStoreTest {
    /**
     * One day in milliseconds; the pruning test builds its timestamps as multiples of it.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private AnalyticsStore store;

    @Before
    public void open() {
        store = new AnalyticsStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void denialDropsOnlyTheOptionalEvents() throws Exception {
        store.setConsent(true);
        store.enqueueEvent("screen_view", "s1", null);
        store.enqueueEvent("update_downloaded", "s1", null);
        // Both events are queued while consent holds; the denial then removes the already queued
        // screen_view and keeps update_downloaded, so a denial purges optional events that are
        // already waiting, not just later ones.
        store.setConsent(false);
        assertEquals(List.of("update_downloaded"), names());
    }

    @Test
    public void launchesQueueFirstOpenOnceAndUpdateInstalledOnAVersionChange() throws Exception {
        store.recordLaunch("s1");
        store.recordLaunch("s2");
        // Changing versionName before the third launch is what makes that launch see a version
        // change. The first launch queued first_open before app_open, and the second queued only
        // app_open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("cn.garteto.app").versionName = "1.1";
        store.recordLaunch("s3");
        assertEquals(List.of("first_open", "app_open", "app_open", "update_installed", "app_open"), names());
        // Index 3 in load order is update_installed; previous_version comes from the earlier
        // launches, while app_version and session_id come from the launch that saw the change.
        JSONObject update = new JSONObject(store.loadEvents(10).get(3).payload);
        assertEquals("1.0", update.getJSONObject("properties").getString("previous_version"));
        assertEquals("1.1", update.getString("app_version"));
        assertEquals("s3", update.getString("session_id"));
    }

    @Test
    public void theIdentityIsMadeOnce() {
        store.ensureIdentity();
        String installId = store.getInstallId();
        String token = store.getInstallToken();
        // Granting consent after ensureIdentity must reuse the id and token it made rather than
        // replace them.
        store.setConsent(true);
        assertEquals(installId, store.getInstallId());
        assertEquals(token, store.getInstallToken());
        assertEquals(43, token.length());
    }

    @Test
    public void eventsPastEightDaysAndPastTwoThousandArePrunedBeforeAnInsert() throws Exception {
        long now = System.currentTimeMillis();
        SQLiteDatabase database = store.getWritableDatabase();
        // All 2001 seed rows go in under one transaction and are committed together.
        database.beginTransaction();
        // One row just over eight days old, then 2000 rows one millisecond apart starting seven
        // days back, so their order by created_at is known.
        insert(database, "expired", now - 8 * DAY_MS - 60_000);
        for (int i = 0; i < 2000; i++) {
            insert(database, "kept-" + i, now - 7 * DAY_MS + i);
        }
        database.setTransactionSuccessful();
        database.endTransaction();

        // Trace: 2001 rows, the expired one is pruned (2000 left), then one more is dropped so the
        // new event fits, and the total stays 2000. Loading then yields kept-1 first, so the
        // oldest kept row, kept-0, was the one dropped, and loadEvents returns the oldest first.
        store.enqueueEvent("app_open", "s1", null);
        assertEquals(2000, store.queuedEventCount());
        List<String> ids = new ArrayList<>();
        for (AnalyticsStore.EventRecord record : store.loadEvents(2)) {
            ids.add(record.eventId);
        }
        assertEquals(List.of("kept-1", "kept-2"), ids);
    }

    /**
     * Writes one row straight into analytics_events, with a payload holding only a name;
     * insertOrThrow makes a refused row fail the test instead of returning -1.
     */
    static void insert(SQLiteDatabase database, String eventId, long createdAt) {
        ContentValues row = new ContentValues();
        row.put("event_id", eventId);
        row.put("payload", "{\"name\":\"app_open\"}");
        row.put("created_at", createdAt);
        database.insertOrThrow("analytics_events", null, row);
    }

    /**
     * Reads up to 100 events in the store's load order and keeps each payload's name field.
     */
    private List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        for (AnalyticsStore.EventRecord record : store.loadEvents(100)) {
            names.add(new JSONObject(record.payload).getString("name"));
        }
        return names;
    }
}
