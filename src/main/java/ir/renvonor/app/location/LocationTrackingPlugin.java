/*
 * Capacitor plugin that lets the web layer start, stop and inspect background location tracking
 * and open manufacturer settings screens. startTracking checks workerId and baseUrl, then gets the
 * foreground location permission and, on Android 10 and above, the background one. Each permission
 * callback reads the options back from the saved call before moving to the next step.
 * actuallyStart passes the values to LocationTrackingManager, asks for a battery optimization
 * exemption and may show a one-time manufacturer dialog. The other methods delegate to
 * OemSettingsHelper, stop tracking, or build a status report from the "scm_location_prefs"
 * preferences and LocationDbHelper's pending count.
 */
package ir.renvonor.app.location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * getPermissionState and requestPermissionForAlias look permissions up by the aliases "location"
 * and "backgroundLocation", so renaming an alias means changing every string that uses it.
 * Background location has its own alias so that it can be requested only after foreground access
 * is granted.
 */
@CapacitorPlugin(
        name = "LocationTracking",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
                ),
                @Permission(
                        alias = "backgroundLocation",
                        strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }
                )
        }
)
public class LocationTrackingPlugin extends Plugin {

    @PluginMethod
    public void startTracking(PluginCall call) {
        // authHeader falls back to an empty string and intervalMs to 3000 ms when absent. The same
        // defaults are repeated in both permission callbacks and must stay in sync with these.
        String workerId = call.getString("workerId");
        String baseUrl = call.getString("baseUrl");
        String authHeader = call.getString("authHeader", "");
        int intervalMs = call.getInt("intervalMs", 3000);
        // An empty workerId or baseUrl is rejected the same way as a missing one; intervalMs has
        // no range check.
        if (workerId == null || workerId.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
            call.reject("workerId and baseUrl are required");
            return;
        }

        // مرحله ۱: فقط مجوز نزدیک (foreground)؛ background جداگانه درخواست می‌شود.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // The callback is named by string and must match the method name exactly. Capacitor
            // keeps this call and hands it to that method, which is why the options are read again
            // there.
            requestPermissionForAlias("location", call, "onForegroundLocationPermissionResult");
            return;
        }
        proceedAfterForegroundPermission(call, workerId, baseUrl, authHeader, intervalMs);
    }

    @PermissionCallback
    private void onForegroundLocationPermissionResult(PluginCall call) {
        // The saved call is the original one, so its options are re-read here with the same
        // defaults as startTracking.
        String workerId = call.getString("workerId");
        String baseUrl = call.getString("baseUrl");
        String authHeader = call.getString("authHeader", "");
        int intervalMs = call.getInt("intervalMs", 3000);
        // Reached after the system prompt closes; a denial ends the call with a rejection and
        // nothing is started.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Location permission was not granted");
            return;
        }
        proceedAfterForegroundPermission(call, workerId, baseUrl, authHeader, intervalMs);
    }

    /** مرحله ۲: بعد از اینکه “نزدیک” داده شد، حالا background را جدا درخواست کن. */
    private void proceedAfterForegroundPermission(PluginCall call, String workerId, String baseUrl, String authHeader, int intervalMs) {
        // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q). On older versions the foreground
        // grant is enough, so the code goes straight to actuallyStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && getPermissionState("backgroundLocation") != PermissionState.GRANTED) {
            requestPermissionForAlias("backgroundLocation", call, "onBackgroundLocationPermissionResult");
            return;
        }
        actuallyStart(call, workerId, baseUrl, authHeader, intervalMs);
    }

    /** مرحله ۳: بعد از try مجوز background؛ اگر رد شد به تنظیمات برنامه هدایت کن + تابع را ادامه نده. */
    @PermissionCallback
    private void onBackgroundLocationPermissionResult(PluginCall call) {
        String workerId = call.getString("workerId");
        String baseUrl = call.getString("baseUrl");
        String authHeader = call.getString("authHeader", "");
        int intervalMs = call.getInt("intervalMs", 3000);
        // Rechecks after the prompt. On denial it opens this app's details page so the user can
        // choose "Allow all the time", and then rejects whether or not that page opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && getPermissionState("backgroundLocation") != PermissionState.GRANTED) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                // NEW_TASK lets the settings screen be launched from a plain Context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception ignored) {}
            call.reject("برای ردیابی در پس‌زمینه باید دسترسی موقعیت روی «همیشه مجاز / Allow all the time» باشد. در تنظیمات برنامه، Location را روی Allow all the time قرار دهید و دوباره فعال کنید.");
            return;
        }
        actuallyStart(call, workerId, baseUrl, authHeader, intervalMs);
    }

    // Order matters: tracking is started first, then the exemption request and the guidance dialog
    // are shown. The call resolves with started=true without waiting for either screen.
    private void actuallyStart(PluginCall call, String workerId, String baseUrl, String authHeader, int intervalMs) {
        LocationTrackingManager.start(getContext(), workerId, baseUrl, authHeader, intervalMs);
        requestBatteryOptimizationExemptionIfNeeded();
        showOemGuidanceIfNeeded();
        JSObject result = new JSObject();
        result.put("started", true);
        call.resolve(result);
    }

    /** برای شیائومی/سامسونگ یکبار راهنمای OEM (Autostart/Battery unrestricted) را کاربر می‌بیند. */
    private void showOemGuidanceIfNeeded() {
        // getStatus reads this same preferences file, so both must use the same name.
        SharedPreferences prefs = getContext().getSharedPreferences("scm_location_prefs", Context.MODE_PRIVATE);
        // The flag is set before the dialog is built, so the dialog appears at most once even if
        // it is dismissed. On other manufacturers the flag is never written and the check runs
        // again on each start.
        if (prefs.getBoolean("oem_guidance_shown", false)) return;
        if (!OemSettingsHelper.isXiaomi() && !OemSettingsHelper.isSamsung()) return;
        prefs.edit().putBoolean("oem_guidance_shown", true).apply();

        // isXiaomi() is checked first, so it decides the title whenever both manufacturer checks
        // match.
        String title = OemSettingsHelper.isXiaomi()
                ? "تنظیمات لازم برای شیائومی/ردمی/پوکو"
                : "تنظیمات لازم برای سامسونگ";
        // "Later" only dismisses the dialog; the neutral and positive buttons open the battery and
        // autostart screens through OemSettingsHelper.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(OemSettingsHelper.instructions())
                .setNegativeButton("بعداً", null)
                .setNeutralButton("باتری", (d, w) -> OemSettingsHelper.openBatterySettings(getContext()))
                .setPositiveButton("شروع خودکار", (d, w) -> OemSettingsHelper.openAutoStartSettings(getContext()))
                .show();
    }

    // Opens the system exemption request only when the package is not already exempt. Any
    // exception, including a missing handler for the intent, is swallowed so that starting still
    // resolves.
    private void requestBatteryOptimizationExemptionIfNeeded() {
        try {
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    // ───────── OEM guidance (Battery / Autostart / manufacturer) ─────────

    /** باز کردن تنظیمات بهینه‌سازی باتری. */
    @PluginMethod
    public void openOemBatterySettings(PluginCall call) {
        // opened only means startActivity did not throw. It is also true when the helper fell back
        // to a different screen.
        boolean opened = OemSettingsHelper.openBatterySettings(getContext());
        JSObject r = new JSObject();
        r.put("opened", opened);
        r.put("manufacturer", OemSettingsHelper.manufacturer());
        r.put("instructions", OemSettingsHelper.instructions());
        call.resolve(r);
    }

    /** باز کردن مدیریت اجرای خودکار (Autostart) یا صفحهٔ مشخصات برنامه. */
    @PluginMethod
    public void openOemAutoStartSettings(PluginCall call) {
        // Same result shape as openOemBatterySettings, so the web layer can handle both the same
        // way.
        boolean opened = OemSettingsHelper.openAutoStartSettings(getContext());
        JSObject r = new JSObject();
        r.put("opened", opened);
        r.put("manufacturer", OemSettingsHelper.manufacturer());
        r.put("instructions", OemSettingsHelper.instructions());
        call.resolve(r);
    }

    /** فقط تشخیص سازنده + دستورالعمل فارسی، بدون باز کردن تنظیمات. */
    @PluginMethod
    public void getOemGuidance(PluginCall call) {
        // Detection only: no settings screen is opened.
        JSObject r = new JSObject();
        r.put("manufacturer", OemSettingsHelper.manufacturer());
        r.put("isXiaomi", OemSettingsHelper.isXiaomi());
        r.put("isSamsung", OemSettingsHelper.isSamsung());
        r.put("instructions", OemSettingsHelper.instructions());
        call.resolve(r);
    }

    /** باز کردن جزئیات برنامه در تنظیمات (برای گرفتن مجوز موقعیت). */
    @PluginMethod
    public void openAppLocationSettings(PluginCall call) {
        // opened is false only when starting the app-details screen threw.
        boolean opened = OemSettingsHelper.openAppDetails(getContext());
        JSObject r = new JSObject();
        r.put("opened", opened);
        call.resolve(r);
    }

    @PluginMethod
    public void stopTracking(PluginCall call) {
        // Always resolves stopped=true, whatever state tracking was in before.
        LocationTrackingManager.stop(getContext());
        JSObject result = new JSObject();
        result.put("stopped", true);
        call.resolve(result);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        // Keys that have never been written come back as defaults: "" for text, 0 for numbers and
        // false for lastSyncOk. A lastSyncAt of 0 therefore means no sync has been recorded.
        SharedPreferences prefs = getContext().getSharedPreferences("scm_location_prefs", Context.MODE_PRIVATE);
        result.put("tracking", LocationTrackingManager.isTrackingEnabled(getContext()));
        // The pending count comes from the shared database helper instance.
        result.put("pendingPoints", LocationDbHelper.getInstance(getContext()).countPending());
        result.put("workerId", prefs.getString("worker_id", ""));
        result.put("baseUrl", prefs.getString("base_url", ""));
        result.put("lastSyncAt", prefs.getLong("last_sync_at", 0L));
        result.put("lastSyncOk", prefs.getBoolean("last_sync_ok", false));
        result.put("lastSyncError", prefs.getString("last_sync_error", ""));
        result.put("lastSyncCount", prefs.getInt("last_sync_count", 0));
        call.resolve(result);
    }
}
