/*
 * Runs as a foreground service that listens for GPS fixes on the main looper. Each fix is checked
 * against the last accepted one. Accepted fixes are stored as pending rows, and an upload task is
 * then queued on a single worker thread. Each upload sends every pending point in one JSON POST
 * and records the outcome in the manager's preferences. The points stay pending until a 2xx reply.
 */
package ir.renvonor.app.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import ir.renvonor.app.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * سرویس foreground ردیابی: هر fix با LocationValidator سنجیده می‌شود، fix پذیرفته‌شده ذخیره و سپس
 * نقاط pending به baseUrl/locations ارسال می‌شوند.
 */
public class LocationTrackingService extends Service implements LocationListener {
    private static final String CHANNEL_ID = "location_tracking";
    private static final int NOTIFICATION_ID = 7301;
    /**
     * Used for both the connect and read timeouts, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final LocationValidator validator = new LocationValidator();
    /**
     * One thread runs uploads one after another, so an upload reads the pending rows only after
     * the previous one has marked its rows.
     */
    private final ExecutorService uploader = Executors.newSingleThreadExecutor();
    /**
     * Only changes when a fix is accepted, so a rejected fix never becomes the reference for the
     * next check. It is touched only on the main looper.
     */
    private Location lastAccepted;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first on every start command, since a service started with startForegroundService
        // must promptly enter the foreground.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Falls back to 3000 ms when start never saved an interval.
        int intervalMs = LocationTrackingManager.prefs(this).getInt(LocationTrackingManager.KEY_INTERVAL_MS, 3000);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Removing this listener first keeps a repeated start command from registering it a
            // second time.
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0f, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Without location permission the request throws, and the service stops instead of
            // running with no updates.
            stopSelf();
        }
        // Asks the system to recreate the service if it is killed. The settings come from
        // preferences, not from the intent.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationValidator.Result result = validator.validate(location, lastAccepted);
        // A rejected fix is neither stored nor uploaded.
        if (result.validated == null) return;
        lastAccepted = location;
        // The insert finishes on the main thread before the upload is queued, so that upload
        // always finds this point.
        LocationDbHelper.getInstance(this).insert(result.validated);
        // Every accepted fix triggers a send. Earlier points that failed ride along with it, so a
        // retry waits for the next accepted fix.
        uploader.execute(this::uploadPending);
    }

    /** Sends every pending point in one POST; only a 2xx reply marks them uploaded. */
    private void uploadPending() {
        LocationDbHelper db = LocationDbHelper.getInstance(this);
        Map<Long, ValidatedLocation> points = db.pending();
        // With nothing pending, no request is made and no sync result is recorded.
        if (points.isEmpty()) return;
        SharedPreferences prefs = LocationTrackingManager.prefs(this);
        try {
            JSONArray list = new JSONArray();
            for (ValidatedLocation p : points.values()) {
                list.put(new JSONObject()
                        .put("latitude", p.latitude)
                        .put("longitude", p.longitude)
                        .put("accuracy", p.accuracy)
                        .put("speed", p.speed)
                        .put("bearing", p.bearing)
                        .put("altitude", p.altitude)
                        .put("hasAltitude", p.hasAltitude)
                        .put("confidence", p.confidence)
                        .put("capturedAtMillis", p.capturedAtMillis));
            }
            byte[] body = new JSONObject()
                    .put("workerId", prefs.getString(LocationTrackingManager.KEY_WORKER_ID, ""))
                    .put("points", list)
                    .toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL(prefs.getString(LocationTrackingManager.KEY_BASE_URL, "") + "/locations");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            String authHeader = prefs.getString(LocationTrackingManager.KEY_AUTH_HEADER, "");
            // An empty header, stored when start got null, sends no Authorization header.
            if (!authHeader.isEmpty()) connection.setRequestProperty("Authorization", authHeader);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Integer division takes the status class. For example, 503 / 100 = 5 is recorded as a
            // failure, and 204 / 100 = 2 passes.
            if (code / 100 != 2) {
                LocationTrackingManager.recordSync(this, false, "HTTP " + code, 0);
                return;
            }
            // Only the ids read at the start are marked, so a point inserted while the request ran
            // stays pending for the next upload.
            db.markUploaded(points.keySet());
            LocationTrackingManager.recordSync(this, true, "", points.size());
        } catch (Exception e) {
            // A bad URL, a timeout or a JSON error is recorded the same way as a failed status,
            // and the points stay pending.
            LocationTrackingManager.recordSync(this, false, e.toString(), 0);
        }
    }

    private Notification buildNotification() {
        // Notification channels exist only from Android 8 (API 26). Creating an existing channel
        // again just updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.location_tracking_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.location_tracking_channel_description));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.location_tracking_notification_title))
                .setContentText(getString(R.string.location_tracking_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        // Already queued uploads may still run, but no new tasks are accepted.
        uploader.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Abstract before Android 11 (API 30), so they are written out for older devices.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
