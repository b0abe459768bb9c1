/*
 * Drives MainActivity through the bridge exactly as the page would, checking the reply each plugin
 * call produces. The tests cover the role plugin's set, get and reset cycle, and the offline
 * plugin's gate on a cached technician sign-in. They also cover its assignment cache, its action
 * queue, its recent-reports cache and its status. Each test builds a fresh host, so no test
 * depends on another's order.
 */
package ir.renvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private BridgeHost host;

    @Before
    public void startApp() {
        host = new BridgeHost();
    }

    /**
     * Fails with the whole reply as the message when the call did not succeed. Returns the data
     * object, or null when the reply has none.
     */
    private JSONObject ok(String pluginId, String method, String options) throws Exception {
        JSONObject reply = host.call(pluginId, method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    /**
     * Fails if the call succeeded. Otherwise returns the rejection message for exact comparison.
     */
    private String rejected(String pluginId, String method, String options) throws Exception {
        JSONObject reply = host.call(pluginId, method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void startsWithThePageLoadedAndTheThreePluginsRegistered() {
        assertEquals("https://localhost", shadowOf(host.activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(host.activity.getBridge().getPlugin("AppRole"));
        assertNotNull(host.activity.getBridge().getPlugin("NativeOfflineService"));
        assertNotNull(host.activity.getBridge().getPlugin("LocationTracking"));
    }

    @Test
    public void roleIsNullThenSetThenReset() throws Exception {
        // No role is stored at first, and getRole answers with a null role instead of rejecting.
        assertTrue(ok("AppRole", "getRole", "{}").isNull("role"));
        ok("AppRole", "setRole", "{role:'building_manager'}");
        assertEquals("building_manager", ok("AppRole", "getRole", "{}").getString("role"));
        ok("AppRole", "resetRole", "{}");
        assertTrue(ok("AppRole", "getRole", "{}").isNull("role"));
    }

    @Test
    public void setRoleRejectsAnUnknownOrMissingRole() throws Exception {
        ok("AppRole", "setRole", "{role:'technician'}");
        assertEquals("invalid role", rejected("AppRole", "setRole", "{role:'admin'}"));
        assertEquals("invalid role", rejected("AppRole", "setRole", "{}"));
        // The two rejected calls leave the earlier role in place.
        assertEquals("technician", ok("AppRole", "getRole", "{}").getString("role"));
    }

    private static final String OFFLINE = "NativeOfflineService";

    private void signInTechnician() throws Exception {
        // A cacheAuth with isTechnician true is what unlocks every other offline method.
        ok(OFFLINE, "cacheAuth", "{nonce:'n1',baseUrl:'https://example.test',isTechnician:true}");
    }

    @Test
    public void technicianSignInIsKeptForOfflineWork() throws Exception {
        signInTechnician();
        JSONObject pending = ok(OFFLINE, "getPendingActions", "{}");
        assertEquals("n1", pending.getString("nonce"));
        assertEquals("https://example.test", pending.getString("baseUrl"));
        assertEquals(0, pending.getInt("count"));
    }

    @Test
    public void everyMethodButCacheAuthRejectsUntilATechnicianIsKept() throws Exception {
        String[] methods = { "cacheAssignment", "getCachedAssignment", "clearCachedAssignment", "enqueueAction",
                "getPendingActions", "markActionDone", "markActionFailed", "cacheRecentReports", "getRecentReports",
                "getStatus" };
        // The options hold both json and type, so any rejection here comes from the missing
        // sign-in, not from a missing argument.
        for (String method : methods) rejected(OFFLINE, method, "{json:'{}',type:'t'}");
        signInTechnician();
        ok(OFFLINE, "cacheAssignment", "{json:'{\"id\":7}'}");
        // A non-technician cacheAuth locks the methods again.
        ok(OFFLINE, "cacheAuth", "{isTechnician:false}");
        rejected(OFFLINE, "getStatus", "{}");
        signInTechnician();
        // After signing in again, the assignment cached before the lock is no longer available.
        assertFalse(ok(OFFLINE, "getCachedAssignment", "{}").getBoolean("available"));
    }

    @Test
    public void assignmentIsCachedAndCleared() throws Exception {
        signInTechnician();
        // A json value of only whitespace counts as missing.
        assertEquals("json is required", rejected(OFFLINE, "cacheAssignment", "{json:'  '}"));
        ok(OFFLINE, "cacheAssignment", "{json:'{\"id\":7}'}");
        JSONObject cached = ok(OFFLINE, "getCachedAssignment", "{}");
        assertTrue(cached.getBoolean("available"));
        assertEquals("{\"id\":7}", cached.getString("json"));
        ok(OFFLINE, "clearCachedAssignment", "{}");
        cached = ok(OFFLINE, "getCachedAssignment", "{}");
        assertFalse(cached.getBoolean("available"));
        // A cleared cache answers without the json key, not with an empty one.
        assertFalse(cached.has("json"));
    }

    @Test
    public void queuedActionsLeaveThePendingListWhenDoneOrFailed() throws Exception {
        signInTechnician();
        assertEquals("type is required", rejected(OFFLINE, "enqueueAction", "{type:' '}"));
        // A payload that is a JSON array, not an object, is rejected.
        rejected(OFFLINE, "enqueueAction", "{type:'report',payload:'[1]'}");
        String first = ok(OFFLINE, "enqueueAction", "{type:'report',payload:'{\"a\":1}'}").getString("id");
        String second = ok(OFFLINE, "enqueueAction", "{type:'photo'}").getString("id");
        ok(OFFLINE, "markActionDone", "{id:'" + first + "'}");
        JSONObject third = ok(OFFLINE, "enqueueAction", "{type:'note'}");
        // The first action is done, so only the second and the third are pending.
        assertEquals(2, third.getInt("pending"));
        ok(OFFLINE, "markActionFailed", "{id:'" + second + "',error:'409 conflict'}");
        JSONObject pending = ok(OFFLINE, "getPendingActions", "{}");
        assertEquals(1, pending.getInt("count"));
        // The failed action also leaves the pending list, so only the third remains.
        assertEquals(third.getString("id"), pending.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(1, ok(OFFLINE, "getStatus", "{}").getInt("pendingActions"));
        // Finished actions stay in the stored queue with a status: synced when done, conflict with
        // its error when failed.
        String queue = host.activity.getSharedPreferences("scm_native_offline", 0).getString("action_queue", "");
        assertTrue(queue, queue.contains("\"status\":\"conflict\",\"error\":\"409 conflict\""));
        assertTrue(queue, queue.contains("\"status\":\"synced\""));
    }

    @Test
    public void recentReportsKeepTheLastFiveNewestFirst() throws Exception {
        signInTechnician();
        // Seven reports go in, and only the last five come back in reverse order: 7, 6, 5, 4, 3.
        ok(OFFLINE, "cacheRecentReports", "{json:'[{n:1},{n:2},{n:3},{n:4},{n:5},{n:6},{n:7}]'}");
        assertEquals("[{\"n\":7},{\"n\":6},{\"n\":5},{\"n\":4},{\"n\":3}]",
                ok(OFFLINE, "getRecentReports", "{}").getJSONArray("items").toString());
    }

    @Test
    public void statusShowsTheCachedServiceAndPendingActions() throws Exception {
        signInTechnician();
        JSONObject status = ok(OFFLINE, "getStatus", "{}");
        // cachedService stays false until an assignment is cached.
        assertFalse(status.getBoolean("cachedService"));
        assertEquals(0, status.getInt("pendingActions"));
        ok(OFFLINE, "cacheAssignment", "{json:'{}'}");
        ok(OFFLINE, "enqueueAction", "{type:'report'}");
        status = ok(OFFLINE, "getStatus", "{}");
        assertTrue(status.getBoolean("cachedService"));
        assertEquals(1, status.getInt("pendingActions"));
    }
}
