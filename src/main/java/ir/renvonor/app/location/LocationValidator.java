package ir.renvonor.app.location;

import android.location.Location;

/**
 * اعتبارسنجی fix را فقط وقتی رد می‌کند که accuracy > ۱۵۰m باشد یا jump غیرمنطقی در زنجیره رخ دهد.
 * در غیر این صورت دقت پایین فقط confidence="caution" می‌گیرد.
 */
public class LocationValidator {

	/** دقت ≤ ۵۰m → خوب. دقت بیشتر → محتاط (اما همچنان قابل ذخیره). */
	private static final float ACCEPTED_ACCURACY_METERS = 50.0f;

	/** حداکثر دقت قابل قبول. فقط بالاتر از این rejected شمرده می‌شود. */
	private static final float MAX_ACCEPTABLE_ACCURACY_METERS = 150.0f;

	/** حداکثر سرعت منطقی (m/s) در بررسی jump. */
	private static final float MAX_LOGICAL_SPEED_MPS = 55.0f;

	/** مارجین خطای GPS در بررسی jump. */
	private static final float JUMP_TOLERANCE_METERS = 40.0f;

	/** بالاتر از این زمان شکاف، jump را بررسی نمی‌کنیم. */
	private static final long MAX_CHECKABLE_GAP_MS = 5 * 60 * 1000L;

	public static class Result {
		public final Verdict verdict;
		public final ValidatedLocation validated;   // null if rejected
		Result(Verdict v, ValidatedLocation vl) { this.verdict = v; this.validated = vl; }
	}

	public enum Verdict {
		/** رد شد: دقت بیش از حد پایین. */
		REJECTED_ACCURACY,   // accuracy > 150m
		/** رد شد: logically جمپ بیش از حد (مثلاً ۱۰ km در ۴ ثانیه) */
		REJECTED_JUMP,
		/** پذیرفته شد، خوب. */
		ACCEPTED_GOOD,
		/** پذیرفته شد، اما محتاط (دقت بین ۵۰ و ۱۵۰m). */
		ACCEPTED_CAUTION,
	}

	/**
	 * اعتبارسنجی یک Location.
	 * @param current  fix فعلی.
	 * @param previous آخرین fix معتبر قبلی. اگر null، jump-check skip.
	 */
	public Result validate(Location current, Location previous) {
		// A fix without accuracy becomes Float.MAX_VALUE, so the 150 m check always rejects it.
		float acc = current.hasAccuracy() ? current.getAccuracy() : Float.MAX_VALUE;
		if (acc > MAX_ACCEPTABLE_ACCURACY_METERS) {
			return new Result(Verdict.REJECTED_ACCURACY, null);
		}
		String confidence = acc <= ACCEPTED_ACCURACY_METERS
				? "good"
				: "caution";

		if (previous != null) {
			long gapMs = current.getTime() - previous.getTime();
			// The jump check runs only for a positive gap under 5 minutes. Equal or earlier
			// timestamps, and longer gaps, skip it.
			if (gapMs > 0 && gapMs < MAX_CHECKABLE_GAP_MS) {
				double distance = previous.distanceTo(current);
				// For example, a 4000 ms gap gives 4 × 55 + 40 = 260 m, so a fix 300 m away is
				// REJECTED_JUMP.
				double expectedMaxMeters = (gapMs / 1000.0) * MAX_LOGICAL_SPEED_MPS + JUMP_TOLERANCE_METERS;
				if (distance > expectedMaxMeters) {
					return new Result(Verdict.REJECTED_JUMP, null);
				}
			}
		}

		// Missing speed, bearing and altitude are stored as 0. hasAltitude tells a real 0 m
		// altitude from a missing one.
		ValidatedLocation validated = new ValidatedLocation(
				current.getLatitude(),
				current.getLongitude(),
				acc,
				current.hasSpeed() ? current.getSpeed() : 0f,
				current.hasBearing() ? current.getBearing() : 0f,
				current.hasAltitude() ? current.getAltitude() : 0d,
				current.hasAltitude(),
				confidence,
				current.getTime()
		);
		return new Result(confidence.equals("good") ? Verdict.ACCEPTED_GOOD : Verdict.ACCEPTED_CAUTION, validated);
	}
}
