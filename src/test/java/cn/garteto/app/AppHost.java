/*
 * Sets up a fresh device and app for each test, and gives tests one way to call plugins as the web
 * page would. The log list and the analytics server process live for the whole JVM. start resets
 * the device state and the WorkManager and startup singletons before building a new MainActivity,
 * so prepareDevice must run before the activity exists. call posts a JSON message to the
 * androidBridge handler, idles the main looper until the reply script with the matching callbackId
 * appears, then waits for any upload it triggered. stubLines polls the shared log for one
 * install's lines.
 */
package cn.garteto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: what a device has and Robolectric lacks, the start of the real MainActivity, and
 * the web layer's calls posted to the bridge's androidBridge handler as Capacitor's native-bridge.js
 * posts them. Shared by the tests and the Launcher.
 */
final class AppHost {
    /**
     * Unique work name that uploadWork and awaitUpload look up; it must match the name the app
     * enqueues the upload under.
     */
    static final String UPLOAD_WORK = "app-analytics-upload";
    /** What the analytics stand-in has printed, one line a request. */
    static final List<String> stubLog = new CopyOnWriteArrayList<>();
    /**
     * At most one server process per JVM, guarded by the synchronized start and stop methods.
     */
    private static Process stub;

    final MainActivity activity;
    /**
     * Counts up per host, so the first call on a new host sends id "1" and each reply can be
     * matched to its call.
     */
    private int callbackId;

    private AppHost() {
        // setup() drives the activity through create, start and resume, so the bridge and its web
        // view exist before the first call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sets up the device, starts the analytics stand-in once per JVM, and launches MainActivity. */
    static AppHost start() throws Exception {
        prepareDevice();
        startStub();
        return new AppHost();
    }

    private static void prepareDevice() {
        // Gives ShadowWebView a current WebView package, so code that asks for one gets a package
        // name and version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        // A fresh install may not install packages (Robolectric keeps this flag from test to test).
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        // Marks the active network as having internet and as validated, so code that checks
        // connectivity sees a working connection.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // A device starts the manifest's providers with each process; each test is a new process here.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "cn.garteto.app.androidx-startup");
    }

    static synchronized void startStub() throws Exception {
        // A live process is reused; a stopped or crashed one is replaced.
        if (stub != null && stub.isAlive()) {
            return;
        }
        // Runs the server as a single-file source program on the same JVM that runs the tests,
        // passing it a keystore path, with stderr merged into stdout.
        stub = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/AnalyticsServer.java",
            "target/stub-keystore.p12"
        ).redirectErrorStream(true).start();
        // Kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
        // The first line is read here, so start blocks until the server prints it; that line is
        // echoed but never added to stubLog.
        System.out.println("[analytics stand-in] " + output.readLine());
        // The remaining lines are read on a daemon thread, which does not keep the JVM alive; each
        // one is logged and echoed.
        Thread reader = new Thread(() -> output.lines().forEach(line -> {
            stubLog.add(line);
            System.out.println("[analytics stand-in] " + line);
        }));
        reader.setDaemon(true);
        reader.start();
    }

    static synchronized void stopStub() throws InterruptedException {
        // Assumes startStub has run; waitFor returns only once the process has ended.
        stub.destroy();
        stub.waitFor();
    }

    /** The stand-in's log lines for one install, once at least count of them have come (or 5 s). */
    static List<String> stubLines(String installId, int count) throws InterruptedException {
        // Polls every 10 ms. The trailing space in the filter stops an id from matching a longer
        // id that starts with it. On timeout it returns whatever it has, so callers' size checks
        // or get calls fail.
        List<String> lines = List.of();
        for (long deadline = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            lines = stubLog.stream().filter(line -> line.contains("install_id=" + installId + " ")).collect(Collectors.toList());
            if (lines.size() >= count) {
                break;
            }
        }
        return lines;
    }

    /** The latest run of the analytics upload, or null when none was scheduled. */
    WorkInfo uploadWork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(UPLOAD_WORK).get();
        // The last entry is taken as the latest run; null means the upload was never scheduled.
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /**
     * Posts one call and returns Capacitor's reply to the web view, once the plugin thread, the main
     * looper and any analytics upload that the call started have finished.
     */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        // Pre-increment, so ids run 1, 2, 3 on each host.
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());

        String prefix = "window.Capacitor.fromNative(";
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; ) {
            // Each pass runs the work posted to the main looper, including the evaluation of the
            // reply script; plugin threads run on their own, hence the 5 ms sleep.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            // Only the last evaluated script is inspected, and the callbackId match keeps an
            // earlier call's reply from being taken. The prefix and the closing parenthesis are
            // stripped to leave the JSON.
            if (script != null && script.startsWith(prefix) && script.contains("\"callbackId\":\"" + id + "\"")) {
                awaitUpload();
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
            Thread.sleep(5);
        }
        // Reached after 10 s without a matching reply.
        throw new AssertionError("no reply to " + message);
    }

    /** Waits until the upload that the app scheduled has run once, or no upload waits. */
    void awaitUpload() throws Exception {
        WorkManager workManager = WorkManager.getInstance(activity);
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean waiting = false;
            for (WorkInfo info : workManager.getWorkInfosForUniqueWork(UPLOAD_WORK).get()) {
                // An ENQUEUED run that has already been attempted is a pending retry and is not
                // waited for, which lets retry tests observe ENQUEUED. After 20 s the loop gives
                // up without failing.
                waiting |= info.getState() == WorkInfo.State.RUNNING
                    || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 0;
            }
            if (!waiting) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
