/*
 * Runs the location plugin and service under Robolectric against a local HTTP server that records
 * every upload. The tests cover the argument checks, permission denial, a successful upload, a
 * failed upload with retry, rejected fixes, stopping, and the maker guidance and settings screens.
 * Each fix goes through the host, which waits for the service's upload thread, so received is
 * complete when the assertions run.
 */
package ir.renvonor.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import ir.renvonor.app.BridgeHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    /**
     * A fixed epoch-millisecond base for fix times, so that the offsets between fixes are exact.
     */
    private static final long T0 = 1_760_000_000_000L;

    private BridgeHost host;
    private HttpServer server;
    /**
     * Each entry is the Authorization header, a space, then the request body.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Status sent for every upload. A test changes it before the fixes it should affect.
     */
    private int replyStatus = 200;

    @Before
    public void startAppAndServer() throws IOException {
        // Clears the process-wide helper, which still holds the previous test's application and
        // database.
        ReflectionHelpers.setStaticField(LocationDbHelper.class, "instance", null);
        host = new BridgeHost();
        // Port 0 lets the system choose a free port, which baseUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Matches the service's path: the base ending in /api plus /locations.
        server.createContext("/api/locations", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 sends the status with no response body.
            exchange.sendResponseHeaders(replyStatus, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    private JSONObject startTracking() throws Exception {
        // The tracking interval is 1000 ms.
        return host.call("LocationTracking", "startTracking", new JSONObject().put("workerId", "w-7")
                .put("baseUrl", baseUrl()).put("authHeader", "Bearer t0k").put("intervalMs", 1000));
    }

    private JSONObject status() throws Exception {
        return host.call("LocationTracking", "getStatus", "{}").getJSONObject("data");
    }

    private String rejection(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void startTrackingNeedsWorkerIdAndBaseUrl() throws Exception {
        assertEquals("workerId and baseUrl are required",
                rejection(host.call("LocationTracking", "startTracking", "{baseUrl:'http://127.0.0.1:1'}")));
        assertEquals("workerId and baseUrl are required",
                rejection(host.call("LocationTracking", "startTracking", "{workerId:'w-7'}")));
        // A rejected start never requests the service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void locationDeniedAtThePromptRejects() throws Exception {
        // Denies every permission at the prompt.
        host.person = permission -> false;
        assertEquals("Location permission was not granted", rejection(startTracking()));
        assertFalse(LocationTrackingManager.isTrackingEnabled(host.app));
        assertNull(host.service);
    }

    @Test
    public void backgroundDeniedOpensTheAppDetailsAndRejects() throws Exception {
        // Grants foreground location only. Lacking background access makes the plugin open this
        // app's details screen and reject.
        host.person = permission -> !permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        rejection(startTracking());
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ir.renvonor.app", settings.getDataString());
        assertFalse(LocationTrackingManager.isTrackingEnabled(host.app));
    }

    @Test
    public void grantedTrackingStoresAndUploadsAGoodFix() throws Exception {
        JSONObject reply = startTracking();
        assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("started"));
        assertNotNull(host.service);
        // A successful start also asks the user to exempt the app from battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(host.activity).getNextStartedActivity().getAction());

        host.fix(35.7001, 51.4001, 12f, T0);

        assertEquals(1, received.size());
        // The auth header holds one space, so splitting into three parts leaves the body whole in
        // the third.
        String[] request = received.get(0).split(" ", 3);
        assertEquals("Bearer t0k", request[0] + " " + request[1]);
        JSONObject body = new JSONObject(request[2]);
        assertEquals("w-7", body.getString("workerId"));
        JSONObject point = body.getJSONArray("points").getJSONObject(0);
        assertEquals(35.7001, point.getDouble("latitude"), 1e-9);
        assertEquals("good", point.getString("confidence"));
        assertEquals(T0, point.getLong("capturedAtMillis"));
        JSONObject status = status();
        assertTrue(status.getBoolean("tracking"));
        // The upload succeeded, so no point is left pending.
        assertEquals(0, status.getInt("pendingPoints"));
        assertTrue(status.getBoolean("lastSyncOk"));
        assertEquals(1, status.getInt("lastSyncCount"));
        assertEquals("", status.getString("lastSyncError"));
        assertEquals("w-7", status.getString("workerId"));
        assertEquals(baseUrl(), status.getString("baseUrl"));
    }

    @Test
    public void aFailedUploadKeepsThePointsPending() throws Exception {
        // Both fixes below are accepted, but each upload gets 503. That makes two requests and
        // leaves two points pending.
        replyStatus = 503;
        startTracking();
        host.fix(35.7001, 51.4001, 80f, T0);
        host.fix(35.7002, 51.4002, 10f, T0 + 5000);
        assertEquals(2, received.size());
        JSONObject status = status();
        assertEquals(2, status.getInt("pendingPoints"));
        assertFalse(status.getBoolean("lastSyncOk"));
        assertEquals("HTTP 503", status.getString("lastSyncError"));
        assertTrue(status.getLong("lastSyncAt") > 0);

        replyStatus = 200;
        host.fix(35.7003, 51.4003, 10f, T0 + 10000);
        // The next successful upload carries the two earlier points plus the new one.
        assertEquals(3, new JSONObject(received.get(2).split(" ", 3)[2]).getJSONArray("points").length());
        assertEquals(0, status().getInt("pendingPoints"));
        assertEquals(3, status().getInt("lastSyncCount"));
    }

    @Test
    public void fixesTheValidatorRejectsAreNotStored() throws Exception {
        startTracking();
        // The test expects the second fix, with 400 m accuracy, and the third, 0.1 degree of
        // latitude away one second later, both to be rejected. Only the first fix is uploaded.
        host.fix(35.7001, 51.4001, 10f, T0);
        host.fix(35.7001, 51.4001, 400f, T0 + 3000);
        host.fix(35.8001, 51.4001, 10f, T0 + 4000);
        assertEquals(1, received.size());
        assertEquals(0, status().getInt("pendingPoints"));
    }

    @Test
    public void stopTrackingEndsTracking() throws Exception {
        startTracking();
        // The service is destroyed, and a later fix reaches no listener.
        JSONObject reply = host.call("LocationTracking", "stopTracking", "{}");
        assertTrue(reply.getJSONObject("data").getBoolean("stopped"));
        assertNull(host.service);
        assertFalse(status().getBoolean("tracking"));
        host.fix(35.7001, 51.4001, 10f, T0);
        assertTrue(received.isEmpty());
    }

    @Test
    public void oemGuidanceFollowsTheManufacturer() throws Exception {
        // Each row holds a maker name, the expected isXiaomi value and the expected isSamsung
        // value. The plugin reports the maker in lower case.
        String[][] makers = { { "Xiaomi", "true", "false" }, { "samsung", "false", "true" }, { "Google", "false", "false" } };
        for (String[] maker : makers) {
            ShadowBuild.setManufacturer(maker[0]);
            JSONObject guidance = host.call("LocationTracking", "getOemGuidance", "{}").getJSONObject("data");
            assertEquals(maker[0].toLowerCase(), guidance.getString("manufacturer"));
            assertEquals(Boolean.parseBoolean(maker[1]), guidance.getBoolean("isXiaomi"));
            assertEquals(Boolean.parseBoolean(maker[2]), guidance.getBoolean("isSamsung"));
            assertEquals(OemSettingsHelper.instructions(), guidance.getString("instructions"));
        }
    }

    @Test
    public void oemGuidanceDialogShowsOnceOnAXiaomi() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        startTracking();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // After the reset, a second dialog would be seen, so the null result shows that the second
        // start did not show one.
        ShadowAlertDialog.reset();
        startTracking();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsScreensOpen() throws Exception {
        JSONObject battery = host.call("LocationTracking", "openOemBatterySettings", "{}").getJSONObject("data");
        assertTrue(battery.getBoolean("opened"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(host.activity).getNextStartedActivity().getAction());
        assertTrue(host.call("LocationTracking", "openOemAutoStartSettings", "{}").getJSONObject("data").getBoolean("opened"));
        assertTrue(host.call("LocationTracking", "openAppLocationSettings", "{}").getJSONObject("data").getBoolean("opened"));
        // Auto-start and app location settings both open this app's details screen, one after the
        // other.
        for (int i = 0; i < 2; i++) {
            Intent details = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            assertEquals("package:ir.renvonor.app", details.getDataString());
        }
    }
}
