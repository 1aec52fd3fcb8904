package cn.garteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersThePluginsLoadsTheWebLayerAndKeepsTheSplashAtMostEightSeconds() throws Exception {
        AppHost host = AppHost.start();
        for (String pluginId : new String[]{"AppUpdater", "AppStartup", "AppAnalytics"}) {
            assertNotNull(pluginId, host.activity.getBridge().getPlugin(pluginId));
        }
        assertEquals("https://localhost", shadowOf(host.webView()).getLastLoadedUrl());

        assertTrue(splashKept(host));
        // The two idles bracket the limit: the splash is still kept after 7,900 ms and released
        // once the total reaches 8,000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_900));
        assertTrue(splashKept(host));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(splashKept(host));
    }

    static boolean splashKept(AppHost host) {
        // The field is read by reflection, so renaming it breaks this test only at run time.
        return ReflectionHelpers.getField(host.activity, "keepSplashVisible");
    }
}
