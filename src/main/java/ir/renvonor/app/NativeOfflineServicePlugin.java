/*
 * Keeps an offline cache for technicians in one private preferences file: the current assignment
 * JSON, a queue of actions to sync later, the last few reports, and the nonce and base URL needed
 * to sync. cacheAuth must run first with isTechnician true, since every other method rejects until
 * that flag is stored, and calling it with false wipes the whole file. Actions enter the queue as
 * queued through enqueueAction, the web layer reads them with getPendingActions, then reports each
 * outcome through markActionDone or markActionFailed, which change that entry's status in place.
 */
package ir.renvonor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "NativeOfflineService")
public class NativeOfflineServicePlugin extends Plugin {
    /**
     * All keys below live in this one file, so the clear() in cacheAuth removes every one of them
     * together.
     */
    private static final String PREFS = "scm_native_offline";
    private static final String KEY_ASSIGNMENT = "cached_assignment";
    private static final String KEY_QUEUE = "action_queue";
    private static final String KEY_NONCE = "wp_nonce";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_RECENT_REPORTS = "recent_reports";
    private static final String KEY_TECHNICIAN = "is_technician";
    /**
     * Cap on stored reports; cacheRecentReports keeps only the last this many entries of its
     * input.
     */
    private static final int MAX_RECENT_REPORTS = 5;

    /**
     * Defaults to false, so a fresh install or a cleared file counts as not a technician.
     */
    private boolean isTechnician() {
        return prefs().getBoolean(KEY_TECHNICIAN, false);
    }

    /**
     * Rejects the call and returns false when the flag is unset; each caller must return at once
     * on false so the call is not resolved twice.
     */
    private boolean requireTechnician(PluginCall call) {
        if (!isTechnician()) {
            call.reject("\u0627\u06cc\u0646 \u0642\u0627\u0628\u0644\u06cc\u062a \u0641\u0642\u0637 \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u06cc\u0633\u200c\u06a9\u0627\u0631 \u0641\u0639\u0627\u0644 \u0627\u0633\u062a.");
            return false;
        }
        return true;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void cacheAssignment(PluginCall call) {
        if (!requireTechnician(call)) return;
        String json = call.getString("json", "");
        // Blank or whitespace-only input is rejected so an empty string never reaches storage;
        // getCachedAssignment and getStatus treat empty as no assignment.
        if (json == null || json.trim().isEmpty()) {
            call.reject("json is required");
            return;
        }
        prefs().edit().putString(KEY_ASSIGNMENT, json).apply();
        call.resolve();
    }

    @PluginMethod
    public void getCachedAssignment(PluginCall call) {
        if (!requireTechnician(call)) return;
        String json = prefs().getString(KEY_ASSIGNMENT, "");
        JSObject ret = new JSObject();
        ret.put("available", !json.isEmpty());
        if (!json.isEmpty()) {
            ret.put("json", json);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void clearCachedAssignment(PluginCall call) {
        if (!requireTechnician(call)) return;
        prefs().edit().remove(KEY_ASSIGNMENT).apply();
        call.resolve();
    }

    @PluginMethod
    public void cacheAuth(PluginCall call) {
        String nonce = call.getString("nonce", "");
        String baseUrl = call.getString("baseUrl", "");
        boolean isTechnician = call.getBoolean("isTechnician", false);
        SharedPreferences.Editor editor = prefs().edit();
        // Any non-technician login clears every key, including the assignment, queue and reports
        // of a previous technician, and stores no nonce or URL.
        if (!isTechnician) {
            editor.clear().apply();
            call.resolve();
            return;
        }
        editor.putBoolean(KEY_TECHNICIAN, true)
                .putString(KEY_NONCE, nonce == null ? "" : nonce)
                .putString(KEY_BASE_URL, baseUrl == null ? "" : baseUrl)
                .apply();
        call.resolve();
    }

    @PluginMethod
    public void enqueueAction(PluginCall call) {
        if (!requireTechnician(call)) return;
        String type = call.getString("type", "");
        // payload must be a JSON object string; an array or malformed text makes the JSONObject
        // constructor throw, and the call is rejected with nothing stored.
        String payload = call.getString("payload", "{}");
        if (type == null || type.trim().isEmpty()) {
            call.reject("type is required");
            return;
        }
        try {
            // The queue is read, appended and written back as one string, so each action costs a
            // full parse and rewrite of the stored array.
            JSONArray queue = new JSONArray(prefs().getString(KEY_QUEUE, "[]"));
            JSONObject action = new JSONObject();
            action.put("id", UUID.randomUUID().toString());
            action.put("type", type);
            action.put("payload", new JSONObject(payload == null ? "{}" : payload));
            action.put("created_at", System.currentTimeMillis());
            action.put("status", "queued");
            queue.put(action);
            prefs().edit().putString(KEY_QUEUE, queue.toString()).apply();
            JSObject ret = new JSObject();
            ret.put("id", action.getString("id"));
            // Synced and conflict entries stay in the queue, so only queued ones are counted, as in
            // getStatus.
            ret.put("pending", countQueued(queue));
            call.resolve(ret);
        } catch (Exception error) {
            call.reject("Could not queue action", error);
        }
    }

    @PluginMethod
    public void getPendingActions(PluginCall call) {
        if (!requireTechnician(call)) return;
        try {
            JSONArray queue = new JSONArray(prefs().getString(KEY_QUEUE, "[]"));
            JSArray visible = new JSArray();
            for (int index = 0; index < queue.length(); index++) {
                JSONObject action = queue.optJSONObject(index);
                // Entries with no status are treated as queued; non-object entries are skipped
                // rather than failing the read.
                if (action != null && "queued".equals(action.optString("status", "queued"))) {
                    visible.put(action);
                }
            }
            JSObject ret = new JSObject();
            ret.put("items", visible);
            ret.put("count", visible.length());
            // The stored nonce and base URL travel with the items so the web layer has what it
            // needs to replay them.
            ret.put("nonce", prefs().getString(KEY_NONCE, ""));
            ret.put("baseUrl", prefs().getString(KEY_BASE_URL, ""));
            call.resolve(ret);
        } catch (Exception error) {
            call.reject("Could not read queue", error);
        }
    }

    @PluginMethod
    public void markActionDone(PluginCall call) {
        if (!requireTechnician(call)) return;
        // Resolves whether or not the id matched an entry; updateAction applies the status change
        // without reporting back.
        updateAction(call.getString("id", ""), "synced", "");
        call.resolve();
    }

    @PluginMethod
    public void markActionFailed(PluginCall call) {
        if (!requireTechnician(call)) return;
        String error = call.getString("error", "unknown");
        // The entry is marked conflict and keeps the error text, which defaults to unknown when
        // none is given.
        updateAction(call.getString("id", ""), "conflict", error == null ? "unknown" : error);
        call.resolve();
    }

    @PluginMethod
    public void cacheRecentReports(PluginCall call) {
        if (!requireTechnician(call)) return;
        String json = call.getString("json", "[]");
        try {
            JSONArray source = new JSONArray(json == null ? "[]" : json);
            JSONArray reports = new JSONArray();
            // Keeps the last five entries, newest first: with 8 source reports start is 3, and the
            // loop reads indexes 7 down to 3 and stores them in that order. Non-object entries
            // inside that window are dropped, so fewer than five may be kept.
            int start = Math.max(0, source.length() - MAX_RECENT_REPORTS);
            for (int index = source.length() - 1; index >= start; index--) {
                JSONObject report = source.optJSONObject(index);
                if (report != null) reports.put(report);
            }
            prefs().edit().putString(KEY_RECENT_REPORTS, reports.toString()).apply();
            call.resolve();
        } catch (Exception error) {
            call.reject("\u06af\u0632\u0627\u0631\u0634\u200c\u0647\u0627\u06cc \u0627\u062e\u06cc\u0631 \u0642\u0627\u0628\u0644 \u0630\u062e\u06cc\u0631\u0647 \u0646\u06cc\u0633\u062a.", error);
        }
    }

    @PluginMethod
    public void getRecentReports(PluginCall call) {
        if (!requireTechnician(call)) return;
        JSObject ret = new JSObject();
        try {
            // A stored value that no longer parses yields an empty list instead of a rejection.
            ret.put("items", new JSONArray(prefs().getString(KEY_RECENT_REPORTS, "[]")));
        } catch (Exception ignored) {
            ret.put("items", new JSONArray());
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        if (!requireTechnician(call)) return;
        JSObject ret = new JSObject();
        // True when any non-empty assignment string is cached; its content is not parsed.
        ret.put("cachedService", !prefs().getString(KEY_ASSIGNMENT, "").isEmpty());
        try {
            ret.put("pendingActions", countQueued(new JSONArray(prefs().getString(KEY_QUEUE, "[]"))));
        } catch (Exception ignored) {
            ret.put("pendingActions", 0);
        }
        call.resolve(ret);
    }

    private static int countQueued(JSONArray queue) throws JSONException {
        int pending = 0;
        for (int index = 0; index < queue.length(); index++) {
            // getJSONObject throws on a non-object entry, which reports 0 for the whole count in
            // getStatus, while getPendingActions skips such entries.
            if ("queued".equals(queue.getJSONObject(index).optString("status", "queued"))) pending++;
        }
        return pending;
    }

    /**
     * Rewrites the matching entry's status in place and stops at the first id match; with no match
     * the queue is written back unchanged. An empty error leaves any earlier error field on the
     * entry. Parse or write failures are swallowed, so callers never learn of them.
     */
    private synchronized void updateAction(String id, String status, String error) {
        if (id == null || id.isEmpty()) return;
        try {
            JSONArray queue = new JSONArray(prefs().getString(KEY_QUEUE, "[]"));
            for (int index = 0; index < queue.length(); index++) {
                JSONObject action = queue.optJSONObject(index);
                if (action != null && id.equals(action.optString("id"))) {
                    action.put("status", status);
                    if (!error.isEmpty()) action.put("error", error);
                    queue.put(index, action);
                    break;
                }
            }
            prefs().edit().putString(KEY_QUEUE, queue.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
