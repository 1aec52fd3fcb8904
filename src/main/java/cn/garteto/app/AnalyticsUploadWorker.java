/*
 * Runs as a WorkManager job that first sends any pending detailed-deletion request, then uploads
 * queued events in batches of up to 50, with at most four batches per run. Each batch is posted as
 * one JSON body carrying the install id and token. A 2xx, 400, 413 or 422 response removes the
 * batch from the queue, while 429, 5xx or an I/O error makes WorkManager retry the job. Rows still
 * queued after four batches also lead to a retry.
 */
package cn.garteto.app;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsUploadWorker extends Worker {
    private static final String TAG = "AppAnalytics";
    private static final String API_BASE_URL = "https://analytics-host.example/api/app-analytics";
    private static final int BATCH_SIZE = 50;
    private static final int MAX_BATCHES_PER_RUN = 4;

    public AnalyticsUploadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        // Each run opens its own store and closes it in the finally block.
        AnalyticsStore store = new AnalyticsStore(getApplicationContext());
        try {
            // Deletion goes first; a non-retryable refusal fails the run before any events are
            // uploaded.
            if (store.isDeletionPending()) {
                if (!processDetailedDeletion(store)) {
                    return Result.failure();
                }
            }

            // At most 4 × 50 = 200 events are sent per run.
            for (int batch = 0; batch < MAX_BATCHES_PER_RUN; batch++) {
                List<AnalyticsStore.EventRecord> records = store.loadEvents(BATCH_SIZE);
                if (records.isEmpty()) {
                    return Result.success();
                }

                JSONObject body = new JSONObject();
                body.put("install_id", store.getInstallId());
                body.put("install_token", store.getInstallToken());
                String firstInstallAt = store.getFirstInstallAt();
                if (!firstInstallAt.isEmpty()) {
                    body.put("first_install_at", firstInstallAt);
                }
                JSONArray events = new JSONArray();
                for (AnalyticsStore.EventRecord record : records) {
                    // Stored payload text is parsed back to JSON; a JSONException here lands in
                    // the generic catch and the run fails.
                    events.put(new JSONObject(record.payload));
                }
                body.put("events", events);

                int statusCode = postJson(API_BASE_URL + "/events", body);
                if (statusCode >= 200 && statusCode < 300) {
                    store.deleteEvents(records);
                    continue;
                }
                // These statuses reject the batch itself, so it is dropped rather than retried and
                // the next batch follows.
                if (statusCode == 400 || statusCode == 413 || statusCode == 422) {
                    Log.w(TAG, "Dropping invalid analytics batch, HTTP " + statusCode);
                    store.deleteEvents(records);
                    continue;
                }
                // The batch stays queued and the job is retried with backoff.
                if (statusCode == 429 || statusCode >= 500) {
                    return Result.retry();
                }

                // Any other status, such as 401 or 403, ends the run as failed with the batch
                // kept.
                Log.w(TAG, "Analytics upload rejected, HTTP " + statusCode);
                return Result.failure();
            }

            // Reached only after four full batches; a non-empty queue then asks for a retry.
            return store.queuedEventCount() > 0 ? Result.retry() : Result.success();
        } catch (IOException error) {
            return Result.retry();
        } catch (Exception error) {
            Log.w(TAG, "Analytics worker failed", error);
            return Result.failure();
        } finally {
            store.close();
        }
    }

    /**
     * Returns true once deletion is settled: no identity exists, or the server answered 2xx or
     * 404. A 429 or 5xx throws IOException so doWork retries; any other status returns false and
     * the flag stays pending.
     */
    private boolean processDetailedDeletion(AnalyticsStore store) throws Exception {
        String installId = store.getInstallId();
        String installToken = store.getInstallToken();
        if (installId.isEmpty() || installToken.isEmpty()) {
            store.completeDetailedDeletion();
            return true;
        }

        JSONObject body = new JSONObject();
        body.put("install_id", installId);
        body.put("install_token", installToken);
        body.put("scope", "detailed");

        int statusCode = postJson(API_BASE_URL + "/installation/delete", body);
        if ((statusCode >= 200 && statusCode < 300) || statusCode == 404) {
            store.completeDetailedDeletion();
            return true;
        }
        if (statusCode == 429 || statusCode >= 500) {
            throw new IOException("Analytics deletion temporarily unavailable, HTTP " + statusCode);
        }
        return false;
    }

    /**
     * Sends the body as UTF-8 with a fixed length and 15-second connect and read timeouts; network
     * errors and timeouts surface as IOException.
     */
    private static int postJson(String endpoint, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");

            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }

            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, since getInputStream
            // throws for them.
            drain(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
            return statusCode;
        } finally {
            connection.disconnect();
        }
    }

    private static void drain(InputStream stream) throws IOException {
        if (stream == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            while (reader.readLine() != null) {
                // Discard the response body.
            }
        }
    }
}
