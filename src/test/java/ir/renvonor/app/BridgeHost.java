/*
 * Each call goes through the WebView's androidBridge interface and is then pumped by idle until
 * the matching fromNative reply appears. idle also answers any new permission prompt and turns
 * service start and stop requests into a ServiceController, which fix waits on so that its upload
 * has finished. A new host must be built for each test.
 */
package ir.renvonor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.getcapacitor.MessageHandler;

import ir.renvonor.app.location.LocationTrackingService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, for the tests and the start runner: it starts MainActivity, makes
 * plugin calls as the web page does (through the bridge's "androidBridge" interface), answers the
 * permission prompts as a person would, builds the services that the app starts and feeds location
 * fixes to the platform's location manager.
 */
public class BridgeHost {
    public final MainActivity activity;
    public final Application app = RuntimeEnvironment.getApplication();
    /** Which permissions the person at the prompt grants. */
    public Predicate<String> person = permission -> true;
    /**
     * Null while no service is running. The same controller is reused for later start commands.
     */
    public ServiceController<LocationTrackingService> service;
    private final ShadowWebView webView;
    /**
     * The last prompt answered, so the same request is not answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Grows with each call, so each reply is matched to its own request.
     */
    private int callbackId;
    /**
     * Each start command gets a new start id.
     */
    private int startId;

    public BridgeHost() {
        // Capacitor reads the WebView package's version, which Robolectric leaves unset.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs the activity through create, start and resume, which registers the plugins
        // and loads the page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Posts {"pluginId", "methodName", "options"} as the page does; returns the fromNative reply. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The reply is awaited for up to 500 rounds of idling plus 20 ms sleep, about 10 s, before
        // the call fails.
        for (int i = 0; i < 500; i++) {
            idle();
            String js = webView.getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, and it must carry this call's callbackId.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // Strips the fromNative( prefix and the final parenthesis, leaving the reply JSON.
                return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no reply to " + message);
    }

    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        // org.json accepts unquoted keys and single-quoted strings, which the tests' short option
        // strings rely on.
        return call(pluginId, methodName, new JSONObject(options));
    }

    /** Hands a fix to the platform's location manager, as the device would. */
    public void fix(double latitude, double longitude, float accuracy, long time) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Both the wall-clock time and the elapsed-realtime clock come from the same millisecond
        // value.
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(time));
        // The shadow location manager passes the fix to the listeners registered with it.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Lets the main looper deliver the fix, so that the service stores it and queues its
        // upload.
        idle();
        if (service != null) {
            // The service uploads on one worker thread: a no-op queued behind the upload waits for it.
            ExecutorService uploader = ReflectionHelpers.getField(service.get(), "uploader");
            // The wait is capped at 20 s.
            uploader.submit(() -> { }).get(20, TimeUnit.SECONDS);
        }
    }

    /** Runs the main looper, answers a new permission prompt and starts or stops services. */
    public void idle() {
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only a prompt that has not yet been answered is handled.
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                boolean granted = person.test(request.requestedPermissions[i]);
                // Granted permissions are also granted to the application, so later permission
                // checks pass.
                if (granted) shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // Android clears this flag when the answer comes back; the next prompt waits on it.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            ShadowLooper.idleMainLooper();
        }
        // A started service is built once from the first intent. Each later start sends a new
        // start command to the same instance.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            if (service == null) service = Robolectric.buildService(LocationTrackingService.class, started).create();
            service.withIntent(started).startCommand(0, ++startId);
        }
        // A stop request destroys the service and clears it, so the next start builds a new one.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        // Runs whatever the started or stopped service posted to the main looper.
        ShadowLooper.idleMainLooper();
    }
}
