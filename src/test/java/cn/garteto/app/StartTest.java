package cn.garteto.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersThePlugins() throws Exception {
        AppHost host = AppHost.start();
        assertNotNull(host.activity.getBridge().getPlugin("AppUpdater"));
        assertNotNull(host.activity.getBridge().getPlugin("AppStartup"));
        assertNotNull(host.activity.getBridge().getPlugin("AppAnalytics"));
        System.out.println(host.call("AppUpdater", "getAppInfo", null));
    }
}
