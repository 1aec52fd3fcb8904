/*
 * Runs as a JUnit test so it gets the Robolectric environment. It reads the calls file named by
 * -Dcalls (examples/calls.jsonl by default), posts each non-blank line through AppHost.call in
 * order on a single host, so state carries over from one call to the next, and prints each reply's
 * data or its error code and message.
 */
package cn.garteto.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run command: starts the app on the Robolectric host beside the analytics stand-in, posts each
 * web-layer call of the file named by -Dcalls (one JSON object a line) and prints Capacitor's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.jsonl")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            String name = call.getString("pluginId") + "." + call.getString("methodName");
            // A call line without options sends null, which AppHost.call turns into an empty
            // object.
            JSONObject reply = host.call(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
            JSONObject error = reply.optJSONObject("error");
            // optString prints the data as JSON text, or "resolved" when the reply has no data.
            System.out.println(reply.getBoolean("success")
                ? name + " -> " + reply.optString("data", "resolved")
                : name + " -> error " + error.optString("code") + ": " + error.optString("message"));
        }
    }
}
