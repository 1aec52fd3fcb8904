/*
 * Hosts the Capacitor web view and keeps the system splash screen up until the app reports it is
 * ready or a fail-safe timer fires. It registers the native plugins before the bridge is built and
 * decides once per process whether a first-launch update check is pending. A marker file in
 * no-backup storage, together with an upgrade check, separates never-started installs from later
 * launches. releaseSplash is the single point that lets the splash go and cancels the timer.
 */
package cn.garteto.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.IOException;

public class MainActivity extends BridgeActivity {
    /**
     * Upper bound in milliseconds for keeping the splash without a release; the timer restarts
     * once when the first-launch check is claimed.
     */
    private static final long SPLASH_FAIL_SAFE_DELAY_MS = 8_000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by the splash keep-on-screen condition; turning false lets the splash dismiss.
     */
    private boolean keepSplashVisible = true;
    private boolean firstLaunchUpdatePending;
    private File startupMarker;
    private final Runnable splashFailSafe = this::releaseSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the splash is attached before the activity draws.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> keepSplashVisible);
        startupMarker = new File(getNoBackupFilesDir(), "startup-completed");
        // Pending only when no startup has completed and this is not an upgrade of a binary that
        // already ran.
        firstLaunchUpdatePending = !startupMarker.exists() && !hasOpenedBeforeUpgrade();
        // Plugins must be registered before super.onCreate, which creates the bridge.
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(AppStartupPlugin.class);
        registerPlugin(AppAnalyticsPlugin.class);
        mainHandler.postDelayed(splashFailSafe, SPLASH_FAIL_SAFE_DELAY_MS);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops the fail-safe from firing after the activity is destroyed.
        mainHandler.removeCallbacks(splashFailSafe);
        super.onDestroy();
    }

    private boolean hasOpenedBeforeUpgrade() {
        // A stored lastBinaryVersionCode means an earlier binary has already run;
        // without it the app is treated as never opened before.
        if (!getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).contains("lastBinaryVersionCode")) {
            return false;
        }

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // An update time later than the install time means the package has been replaced by an
            // update.
            return packageInfo.lastUpdateTime > packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Returns true at most once per process and restarts the fail-safe, giving the claimed check a
     * full eight-second window.
     */
    boolean claimFirstLaunchUpdateCheck() {
        if (!firstLaunchUpdatePending) {
            return false;
        }

        firstLaunchUpdatePending = false;
        mainHandler.removeCallbacks(splashFailSafe);
        mainHandler.postDelayed(splashFailSafe, SPLASH_FAIL_SAFE_DELAY_MS);
        return true;
    }

    void releaseSplashWhenAppIsReady() {
        try {
            // createNewFile returns false without error when the marker already exists; on failure
            // only a warning is logged, so the next launch may count as first again.
            startupMarker.createNewFile();
        } catch (IOException exception) {
            Log.w("AppStartup", "Could not record completed startup", exception);
        }

        // Without a web view there is nothing to wait for, so the splash is released at once.
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) {
            releaseSplash();
            return;
        }

        // The callback runs once the web view's current content has been drawn, so the splash goes
        // only after the page is visible.
        webView.postVisualStateCallback(
            System.nanoTime(),
            new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    releaseSplash();
                }
            }
        );
    }

    private void releaseSplash() {
        // Also ends any unclaimed first-launch check, so a claim after release returns false.
        firstLaunchUpdatePending = false;
        keepSplashVisible = false;
        mainHandler.removeCallbacks(splashFailSafe);
    }
}
