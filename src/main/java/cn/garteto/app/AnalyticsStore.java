/*
 * Keeps a local SQLite queue of analytics events, along with per-install identity, consent and
 * deletion state held in shared preferences. enqueueEvent admits an event only if consent is
 * granted or its name is in the basic set. It builds a JSON payload with app and OS details and
 * inserts it after pruning old or excess rows. The upload side reads the oldest rows with
 * loadEvents and removes them with deleteEvents once they are handled. Denying consent or
 * requesting deletion strips optional events but keeps the basic ones, and the pending-deletion
 * flag stays set until completeDetailedDeletion clears it.
 */
package cn.garteto.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The synchronized methods serialise queue changes within one instance only; the plugin and each
 * worker run create their own instances, which share just the database file and the preferences.
 */
final class AnalyticsStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "app_analytics.db";
    private static final String TABLE_EVENTS = "analytics_events";
    private static final int DATABASE_VERSION = 1;
    /**
     * Upper bound on rows right after an insert, because pruneQueue trims to one below this before
     * each insert.
     */
    private static final int MAX_QUEUED_EVENTS = 2000;
    /**
     * Eight days in milliseconds: 8 × 24 × 60 × 60 × 1000 = 691,200,000.
     */
    private static final long MAX_EVENT_AGE_MS = 8L * 24 * 60 * 60 * 1000;
    private static final String PREFS_NAME = "app_analytics_prefs";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_INSTALL_TOKEN = "install_token";
    private static final String KEY_CONSENT = "consent_status";
    private static final String KEY_PENDING_DELETE = "pending_delete";
    private static final String KEY_FIRST_OPEN_RECORDED = "first_open_recorded";
    private static final String KEY_LAST_VERSION = "last_reported_version";
    /**
     * Events queued even without consent and kept when optional events are cleared; matched by
     * exact name.
     */
    private static final Set<String> BASIC_EVENTS = new HashSet<>(Arrays.asList(
        "first_open",
        "app_open",
        "update_prompt",
        "update_download_started",
        "update_downloaded",
        "update_install_started",
        "update_installed"
    ));

    /**
     * Consent values stored under KEY_CONSENT; unknown is what getConsentStatus returns when
     * nothing has been stored yet.
     */
    static final String CONSENT_UNKNOWN = "unknown";
    static final String CONSENT_GRANTED = "granted";
    static final String CONSENT_DENIED = "denied";

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * The application context is used for both the helper and the preferences, so the store keeps
     * no reference to the context the caller passed.
     */
    AnalyticsStore(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // event_id as primary key makes a duplicate id fail the insert; created_at holds epoch
        // milliseconds and drives ordering and pruning.
        db.execSQL(
            "CREATE TABLE " + TABLE_EVENTS + " (" +
                "event_id TEXT PRIMARY KEY," +
                "payload TEXT NOT NULL," +
                "created_at INTEGER NOT NULL" +
            ")"
        );
        // Serves both the ORDER BY created_at reads and the age-based delete in pruneQueue.
        db.execSQL("CREATE INDEX idx_analytics_events_created_at ON " + TABLE_EVENTS + " (created_at)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    String getConsentStatus() {
        return preferences.getString(KEY_CONSENT, CONSENT_UNKNOWN);
    }

    /**
     * The choice is stored first, so hasConsent already reflects it when identity is created or
     * optional events are cleared. Granting creates the install id and token if missing; denying
     * deletes queued optional events and leaves basic ones.
     */
    void setConsent(boolean granted) {
        preferences.edit().putString(KEY_CONSENT, granted ? CONSENT_GRANTED : CONSENT_DENIED).apply();
        if (granted) {
            ensureIdentity();
        } else {
            clearOptionalQueuedEvents();
        }
    }

    boolean hasConsent() {
        return CONSENT_GRANTED.equals(getConsentStatus());
    }

    /**
     * Creates id and token together, and only when no id is stored. apply() writes to disk
     * asynchronously but updates the in-memory preferences at once, so a following getInstallId
     * sees the new id.
     */
    synchronized void ensureIdentity() {
        if (preferences.contains(KEY_INSTALL_ID)) {
            return;
        }

        preferences.edit()
            .putString(KEY_INSTALL_ID, UUID.randomUUID().toString())
            .putString(KEY_INSTALL_TOKEN, generateInstallToken())
            .apply();
    }

    /**
     * Empty until ensureIdentity has run; the worker treats an empty id or token as nothing to
     * delete on the server.
     */
    String getInstallId() {
        return preferences.getString(KEY_INSTALL_ID, "");
    }

    String getInstallToken() {
        return preferences.getString(KEY_INSTALL_TOKEN, "");
    }

    boolean isDeletionPending() {
        return preferences.getBoolean(KEY_PENDING_DELETE, false);
    }

    /**
     * Sets the pending flag and forces consent to denied in one edit, then drops optional queued
     * events; basic events stay queued for upload.
     */
    void requestDeletion() {
        preferences.edit().putBoolean(KEY_PENDING_DELETE, true).putString(KEY_CONSENT, CONSENT_DENIED).apply();
        clearOptionalQueuedEvents();
    }

    /**
     * Consent stays as requestDeletion left it, denied, unless the user has granted it again since;
     * only then are the optional events queued after that grant kept.
     */
    void completeDetailedDeletion() {
        preferences.edit().putBoolean(KEY_PENDING_DELETE, false).apply();
        if (!hasConsent()) {
            clearOptionalQueuedEvents();
        }
    }

    /**
     * Returns the new event id, or an empty string when a non-basic event is refused for lack of
     * consent, in which case nothing is written. Pruning and insert share one transaction, so with
     * 2000 rows queued the oldest one is removed and the count stays at 2000.
     */
    synchronized String enqueueEvent(String eventName, String sessionId, JSObject properties) throws JSONException {
        if (!hasConsent() && !isBasicEvent(eventName)) {
            return "";
        }

        ensureIdentity();
        String eventId = UUID.randomUUID().toString();
        JSONObject payload = buildEventPayload(eventId, eventName, sessionId, properties);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            pruneQueue(database);
            ContentValues values = new ContentValues();
            values.put("event_id", eventId);
            values.put("payload", payload.toString());
            // Insert time in milliseconds, taken slightly after the occurred_at stamp written into
            // the payload.
            values.put("created_at", System.currentTimeMillis());
            database.insertOrThrow(TABLE_EVENTS, null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return eventId;
    }

    /**
     * Queues first_open once per install, update_installed when the stored version differs from
     * the current one, then app_open on every call; all three are basic, so they are queued
     * whatever the consent.
     */
    synchronized void recordLaunch(String sessionId) throws JSONException {
        ensureIdentity();
        if (!preferences.getBoolean(KEY_FIRST_OPEN_RECORDED, false)) {
            enqueueEvent("first_open", sessionId, new JSObject());
            // The flag is set only after enqueueEvent returns, so if it throws, the next launch
            // tries first_open again.
            preferences.edit().putBoolean(KEY_FIRST_OPEN_RECORDED, true).apply();
        }

        String currentVersion = getVersionName();
        String previousVersion = preferences.getString(KEY_LAST_VERSION, "");
        // No update event on the first recorded launch, since previousVersion is empty then;
        // stored 1.2 with current 1.3 queues update_installed carrying both.
        if (!previousVersion.isEmpty() && !previousVersion.equals(currentVersion)) {
            JSObject properties = new JSObject();
            properties.put("previous_version", previousVersion);
            properties.put("current_version", currentVersion);
            enqueueEvent("update_installed", sessionId, properties);
        }
        // Written on every launch, so each version change is reported once.
        preferences.edit().putString(KEY_LAST_VERSION, currentVersion).apply();

        enqueueEvent("app_open", sessionId, new JSObject());
    }

    /**
     * Oldest first by created_at, at most limit rows; an empty table gives an empty list.
     */
    synchronized List<EventRecord> loadEvents(int limit) {
        List<EventRecord> records = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        try (Cursor cursor = database.query(
            TABLE_EVENTS,
            new String[]{"event_id", "payload"},
            null,
            null,
            null,
            null,
            "created_at ASC",
            Integer.toString(limit)
        )) {
            while (cursor.moveToNext()) {
                records.add(new EventRecord(cursor.getString(0), cursor.getString(1)));
            }
        }
        return records;
    }

    /**
     * All deletes share one transaction, so a batch is removed entirely or not at all; ids no
     * longer present match no row.
     */
    synchronized void deleteEvents(List<EventRecord> records) {
        if (records.isEmpty()) {
            return;
        }

        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (EventRecord record : records) {
                database.delete(TABLE_EVENTS, "event_id = ?", new String[]{record.eventId});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Counts every queued row, basic and optional alike; stays 0 if the cursor has no row.
     */
    synchronized int queuedEventCount() {
        int count = 0;
        SQLiteDatabase database = getReadableDatabase();
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + TABLE_EVENTS, null)) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        }
        return count;
    }

    synchronized void clearQueuedEvents() {
        getWritableDatabase().delete(TABLE_EVENTS, null, null);
    }

    /**
     * Scans all rows and collects the ids of those whose name is not basic, deleting them only
     * after the cursor is closed.
     */
    synchronized void clearOptionalQueuedEvents() {
        SQLiteDatabase database = getWritableDatabase();
        List<String> eventIds = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE_EVENTS, new String[]{"event_id", "payload"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    JSONObject payload = new JSONObject(cursor.getString(1));
                    // A payload without a name yields "", which is not basic, so the row is
                    // removed.
                    String eventName = payload.optString("name", "");
                    if (!isBasicEvent(eventName)) {
                        eventIds.add(cursor.getString(0));
                    }
                } catch (JSONException ignored) {
                    // A payload that cannot be parsed is treated as optional and deleted too.
                    eventIds.add(cursor.getString(0));
                }
            }
        }

        for (String eventId : eventIds) {
            database.delete(TABLE_EVENTS, "event_id = ?", new String[]{eventId});
        }
    }

    private static boolean isBasicEvent(String eventName) {
        return BASIC_EVENTS.contains(eventName);
    }

    /**
     * First install time as a UTC string, or empty on any lookup error.
     */
    String getFirstInstallAt() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return formatUtc(packageInfo.firstInstallTime);
        } catch (Exception error) {
            return "";
        }
    }

    String getVersionName() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * On API 28 and later getLongVersionCode also carries the major version bits; older releases
     * only expose the int versionCode. Returns 0 if the lookup fails.
     */
    long getVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Properties default to an empty object when null, and session_id is left out when null or
     * empty.
     */
    private JSONObject buildEventPayload(String eventId, String name, String sessionId, JSObject properties)
        throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("event_id", eventId);
        payload.put("name", name);
        payload.put("occurred_at", formatUtc(System.currentTimeMillis()));
        payload.put("app_version", getVersionName());
        payload.put("version_code", getVersionCode());
        payload.put("platform", "android");
        payload.put("os_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        payload.put("properties", properties == null ? new JSObject() : properties);
        if (sessionId != null && !sessionId.isEmpty()) {
            payload.put("session_id", sessionId);
        }
        return payload;
    }

    /**
     * First drops rows older than eight days, then removes the oldest rows until at most
     * MAX_QUEUED_EVENTS - 1 remain. With 2005 rows the limit is MAX(0, 2005 - 1999) = 6, so six
     * are removed; with 1500 rows it is 0 and nothing goes.
     */
    private void pruneQueue(SQLiteDatabase database) {
        database.delete(
            TABLE_EVENTS,
            "created_at < ?",
            new String[]{Long.toString(System.currentTimeMillis() - MAX_EVENT_AGE_MS)}
        );

        // Keep room for the event that is about to be inserted.
        database.execSQL(
            "DELETE FROM " + TABLE_EVENTS + " WHERE event_id IN (" +
                "SELECT event_id FROM " + TABLE_EVENTS + " ORDER BY created_at ASC " +
                "LIMIT MAX(0, (SELECT COUNT(*) FROM " + TABLE_EVENTS + ") - " + (MAX_QUEUED_EVENTS - 1) +
            ")" +
            ")"
        );
    }

    /**
     * 32 random bytes in URL-safe Base64 without padding or line breaks, which gives 43
     * characters.
     */
    private static String generateInstallToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * A fresh formatter per call, because SimpleDateFormat is not thread-safe; 0 formats as
     * 1970-01-01T00:00:00.000Z.
     */
    private static String formatUtc(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp));
    }

    /**
     * Row id and raw JSON payload, handed from loadEvents to the uploader and back to
     * deleteEvents.
     */
    static final class EventRecord {
        final String eventId;
        final String payload;

        EventRecord(String eventId, String payload) {
            this.eventId = eventId;
            this.payload = payload;
        }
    }
}
