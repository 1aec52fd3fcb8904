/*
 * Checks AppStartup's first-launch update check: it is claimed once per fresh install, notifyReady
 * writes a marker file in the no-backup directory so later hosts see no first launch, and an
 * install whose lastUpdateTime is after its firstInstallTime never counts as a first launch.
 */
package cn.garteto.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {
    @Test
    public void firstLaunchUpdateCheckIsClaimedOnceAndNotifyReadyMarksLaterLaunches() throws Exception {
        AppHost host = AppHost.start();
        // The first claim returns true and a second on the same host returns false.
        assertTrue(shouldCheck(host));
        assertFalse(shouldCheck(host));

        assertTrue(host.call("AppStartup", "notifyReady", null).getBoolean("success"));
        assertTrue(new File(host.activity.getNoBackupFilesDir(), "startup-completed").exists());
        // A new host still sees the marker file that notifyReady left, so this claim returns
        // false.
        assertFalse(shouldCheck(AppHost.start()));
    }

    @Test
    public void anUpgradedInstallThatRanBeforeIsNoFirstLaunch() throws Exception {
        AppHost.start();
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = shadowOf(packageManager).getInternalMutablePackageInfo("cn.garteto.app");
        // A lastUpdateTime later than firstInstallTime marks an upgrade; even though no claim was
        // made on this install, the check is refused.
        info.lastUpdateTime = info.firstInstallTime + 1_000;
        assertFalse(shouldCheck(AppHost.start()));
    }

    private static boolean shouldCheck(AppHost host) throws Exception {
        JSONObject reply = host.call("AppStartup", "claimFirstLaunchUpdateCheck", null);
        return reply.getJSONObject("data").getBoolean("shouldCheck");
    }
}
