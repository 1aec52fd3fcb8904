/*
 * Gives JavaScript two hooks into the main activity: whether the first-launch update check should
 * run, and a signal that the app is ready so the splash can be released. Both act only when the
 * current activity is MainActivity.
 */
package cn.garteto.app;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppStartup")
public class AppStartupPlugin extends Plugin {
    @PluginMethod
    public void claimFirstLaunchUpdateCheck(PluginCall call) {
        // Decides and resolves on the main thread; shouldCheck is false for any other activity.
        getBridge().executeOnMainThread(() -> {
            JSObject result = new JSObject();
            AppCompatActivity activity = getActivity();
            boolean shouldCheck = activity instanceof MainActivity
                    && ((MainActivity) activity).claimFirstLaunchUpdateCheck();
            result.put("shouldCheck", shouldCheck);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void notifyReady(PluginCall call) {
        if (getActivity() instanceof MainActivity) {
            // notifyReady resolves right away, while the release runs later on the UI thread.
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).releaseSplashWhenAppIsReady());
        }
        call.resolve();
    }
}
