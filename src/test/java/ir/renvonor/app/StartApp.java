/*
 * Prints, for each step, the step read from the calls file and then the reply the bridge gave to
 * it. One host serves every step, so later steps see the state left by earlier ones. A fix step
 * runs the service's upload before the next line is read.
 */
package ir.renvonor.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): builds MainActivity, then plays the web page's part with
 * the calls file named by -Dcalls, one JSON line a step: a plugin call {"pluginId", "methodName",
 * "options"} is posted to the bridge and printed with its reply; {"fix": {"latitude", "longitude",
 * "accuracy", "time"}} hands a fix to the location manager. Not a test: it asserts nothing, and the
 * plain test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        BridgeHost host = new BridgeHost();
        System.out.println("started " + host.activity.getClass().getName() + ", plugins: AppRole "
                + (host.activity.getBridge().getPlugin("AppRole") != null) + ", NativeOfflineService "
                + (host.activity.getBridge().getPlugin("NativeOfflineService") != null) + ", LocationTracking "
                + (host.activity.getBridge().getPlugin("LocationTracking") != null));
        // Takes the file path from the calls system property. Without it, Paths.get fails and the
        // run ends.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines are skipped and never printed.
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            // A line holding a fix key is handled as a fix, and any plugin fields on the same line
            // are ignored.
            JSONObject fix = step.optJSONObject("fix");
            if (fix != null) {
                host.fix(fix.getDouble("latitude"), fix.getDouble("longitude"), (float) fix.getDouble("accuracy"),
                        fix.getLong("time"));
                continue;
            }
            // Steps without options pass null, which call replaces with an empty object.
            JSONObject reply = host.call(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options"));
            System.out.println("< window.Capacitor.fromNative(" + reply + ")");
        }
    }
}
