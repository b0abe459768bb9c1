/*
 * Immutable record of one accepted fix, as built by LocationValidator. Speed, bearing and altitude
 * hold 0 when the source lacks them, and confidence is "good" or "caution".
 */
package ir.renvonor.app.location;

/**
 * نتیجهٔ اعتبارسنجی یک fix.
 */
public class ValidatedLocation {
	public final double  latitude;
	public final double  longitude;
	public final float   accuracy;
	public final float   speed;       // m/s
	public final float   bearing;     // degrees
	public final double  altitude;
	/**
	 * Needed because altitude 0 is used both for a real reading and for a missing one.
	 */
	public final boolean hasAltitude;
	public final long    capturedAtMillis;    // زمان fix به UTC (ms since epoch)

	/** "good" | "caution" */
	public final String  confidence;

	public ValidatedLocation(double latitude, double longitude, float accuracy,
							 float speed, float bearing, double altitude, boolean hasAltitude,
							 String confidence, long capturedAtMillis) {
		this.latitude         = latitude;
		this.longitude        = longitude;
		this.accuracy         = accuracy;
		this.speed            = speed;
		this.bearing          = bearing;
		this.altitude         = altitude;
		this.hasAltitude      = hasAltitude;
		this.confidence       = confidence;
		this.capturedAtMillis = capturedAtMillis;
	}
}
