/*
 * Starts and stops the foreground tracking service and keeps its settings in one preferences file.
 * start writes the worker id, base URL, auth header and interval before it starts the service,
 * which reads them when it starts and again for each upload. The service reports each upload
 * result back through recordSync into the same file.
 */
package ir.renvonor.app.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

/**
 * شروع و توقف سرویس ردیابی. تنظیمات و نتیجهٔ آخرین ارسال در scm_location_prefs می‌ماند، همان جایی که
 * LocationTrackingPlugin.getStatus می‌خواند.
 */
public final class LocationTrackingManager {
    /**
     * Package-private so the service reads the same keys that start writes.
     */
    static final String PREFS = "scm_location_prefs";
    static final String KEY_TRACKING = "tracking_enabled";
    static final String KEY_WORKER_ID = "worker_id";
    static final String KEY_BASE_URL = "base_url";
    static final String KEY_AUTH_HEADER = "auth_header";
    static final String KEY_INTERVAL_MS = "interval_ms";

    private LocationTrackingManager() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Settings are written before the service starts, because onStartCommand reads the interval
     * straight away. apply updates the in-memory preferences at once, so the service sees them
     * even before the disk write ends. A null auth header is stored as an empty string, which the
     * service takes to mean that no Authorization header is sent.
     */
    public static void start(Context context, String workerId, String baseUrl, String authHeader, int intervalMs) {
        prefs(context).edit()
                .putString(KEY_WORKER_ID, workerId)
                .putString(KEY_BASE_URL, baseUrl)
                .putString(KEY_AUTH_HEADER, authHeader == null ? "" : authHeader)
                .putInt(KEY_INTERVAL_MS, intervalMs)
                .putBoolean(KEY_TRACKING, true)
                .apply();
        ContextCompat.startForegroundService(context, new Intent(context, LocationTrackingService.class));
    }

    /**
     * The flag is cleared before the service stops, so a status read never shows tracking as on
     * once stop has returned.
     */
    public static void stop(Context context) {
        prefs(context).edit().putBoolean(KEY_TRACKING, false).apply();
        context.stopService(new Intent(context, LocationTrackingService.class));
    }

    /**
     * False when tracking has never started.
     */
    public static boolean isTrackingEnabled(Context context) {
        return prefs(context).getBoolean(KEY_TRACKING, false);
    }

    /** Every upload try records its time and result; count is the number of points sent on success. */
    static void recordSync(Context context, boolean ok, String error, int count) {
        prefs(context).edit()
                .putLong("last_sync_at", System.currentTimeMillis())
                .putBoolean("last_sync_ok", ok)
                .putString("last_sync_error", error)
                .putInt("last_sync_count", count)
                .apply();
    }
}
