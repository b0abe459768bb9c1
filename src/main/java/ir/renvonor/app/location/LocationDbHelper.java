/*
 * Keeps accepted location fixes in one SQLite table until the service has sent them. The service
 * inserts each accepted fix, then its upload thread reads pending() and, after a 2xx reply, passes
 * the same row ids to markUploaded. A row's uploaded flag is the only state that separates sent
 * points from waiting ones. countPending feeds the status the plugin reports.
 */
package ir.renvonor.app.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/** نقاط پذیرفته‌شده تا وقتی ارسال نشده‌اند pending می‌مانند. */
public class LocationDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "location_points.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "points";

    /**
     * One helper per process, so the service and the plugin share one connection and see each
     * other's writes.
     */
    private static LocationDbHelper instance;

    /**
     * Synchronized so two threads calling this at once cannot build two helpers. It keeps the
     * application context so that no activity or service is held after it ends.
     */
    public static synchronized LocationDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uploaded defaults to 0, so every inserted row starts pending without insert having to
        // set it.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, accuracy REAL, "
                + "speed REAL, bearing REAL, altitude REAL, has_altitude INTEGER, confidence TEXT, "
                + "captured_at INTEGER, uploaded INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert. captured_at holds the fix time
     * in epoch milliseconds.
     */
    public long insert(ValidatedLocation point) {
        ContentValues values = new ContentValues();
        values.put("latitude", point.latitude);
        values.put("longitude", point.longitude);
        values.put("accuracy", point.accuracy);
        values.put("speed", point.speed);
        values.put("bearing", point.bearing);
        values.put("altitude", point.altitude);
        values.put("has_altitude", point.hasAltitude ? 1 : 0);
        values.put("confidence", point.confidence);
        values.put("captured_at", point.capturedAtMillis);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Counts rows with uploaded = 0 without reading them, for status reports.
     */
    public int countPending() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "uploaded = 0");
    }

    /** The points not uploaded yet, oldest first, by row id. */
    public Map<Long, ValidatedLocation> pending() {
        Map<Long, ValidatedLocation> points = new LinkedHashMap<>();
        // Ordering by the autoincrement id, with a LinkedHashMap, keeps insertion order. The ids
        // become the keys that markUploaded later receives.
        try (Cursor c = getReadableDatabase().query(TABLE, null, "uploaded = 0", null, null, null, "id")) {
            while (c.moveToNext()) {
                points.put(c.getLong(c.getColumnIndexOrThrow("id")), new ValidatedLocation(
                        c.getDouble(c.getColumnIndexOrThrow("latitude")),
                        c.getDouble(c.getColumnIndexOrThrow("longitude")),
                        c.getFloat(c.getColumnIndexOrThrow("accuracy")),
                        c.getFloat(c.getColumnIndexOrThrow("speed")),
                        c.getFloat(c.getColumnIndexOrThrow("bearing")),
                        c.getDouble(c.getColumnIndexOrThrow("altitude")),
                        c.getInt(c.getColumnIndexOrThrow("has_altitude")) != 0,
                        c.getString(c.getColumnIndexOrThrow("confidence")),
                        c.getLong(c.getColumnIndexOrThrow("captured_at"))));
            }
        }
        return points;
    }

    /**
     * All updates run in one transaction: either every id is marked or, if an update throws, none
     * is. An empty id list commits nothing. Ids with no row update nothing.
     */
    public void markUploaded(Iterable<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        db.beginTransaction();
        try {
            for (Long id : ids) {
                db.update(TABLE, values, "id = ?", new String[] { String.valueOf(id) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
