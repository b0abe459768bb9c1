/*
 * Checks LocationValidator's verdicts under Robolectric, which supplies a working
 * android.location.Location on the JVM. Test fixes come from fix(), which keeps the longitude
 * fixed and varies the latitude offset, accuracy and timestamp; verdict() unwraps the result of
 * validate(current, previous). One test pins down the accuracy bounds and the fields of a caution
 * result, the other the jump check against a previous fix.
 */
package ir.renvonor.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.location.Location;

import ir.renvonor.app.location.LocationValidator.Verdict;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationValidatorTest {
    /**
     * Fixed base timestamp, so every gap between fixes is an exact number of milliseconds.
     */
    private static final long T0 = 1_760_000_000_000L;
    /** About 300 m north of the first fix, along the meridian. */
    private static final double NORTH_300_M = 0.0027;

    private final LocationValidator validator = new LocationValidator();

    private static Location fix(double latitudeOffset, Float accuracy, long time) {
        Location location = new Location("gps");
        location.setLatitude(35.7 + latitudeOffset);
        location.setLongitude(51.4);
        // Null leaves the Location without any accuracy, which the first test expects to be
        // rejected.
        if (accuracy != null) location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private Verdict verdict(Location current, Location previous) {
        return validator.validate(current, previous).verdict;
    }

    @Test
    public void accuracyDecidesGoodCautionOrRejected() {
        // The pairs 50/50.5 and 150/150.5 place the bounds: up to 50 m is good, up to 150 m
        // inclusive is caution, and anything above is rejected.
        assertEquals(Verdict.ACCEPTED_GOOD, verdict(fix(0, 50f, T0), null));
        assertEquals(Verdict.ACCEPTED_CAUTION, verdict(fix(0, 50.5f, T0), null));
        assertEquals(Verdict.ACCEPTED_CAUTION, verdict(fix(0, 150f, T0), null));
        assertEquals(Verdict.REJECTED_ACCURACY, verdict(fix(0, 150.5f, T0), null));
        assertEquals(Verdict.REJECTED_ACCURACY, verdict(fix(0, null, T0), null));
        // A rejected fix carries no validated location.
        assertNull(validator.validate(fix(0, 151f, T0), null).validated);

        ValidatedLocation caution = validator.validate(fix(0, 80f, T0), null).validated;
        assertEquals("caution", caution.confidence);
        assertEquals(T0, caution.capturedAtMillis);
        // fix() never sets an altitude, so none is reported.
        assertFalse(caution.hasAltitude);
    }

    @Test
    public void aJumpFasterThanLogicalIsRejectedWithinFiveMinutes() {
        Location previous = fix(0, 10f, T0);
        // 4 s allow 4 × 55 + 40 = 260 m.
        assertEquals(Verdict.REJECTED_JUMP, verdict(fix(NORTH_300_M, 10f, T0 + 4000), previous));
        // Two thirds of 300 m is about 200 m, which is under the 260 m allowed in 4 s.
        assertEquals(Verdict.ACCEPTED_GOOD, verdict(fix(NORTH_300_M * 2 / 3, 10f, T0 + 4000), previous));
        // The check is skipped for a gap of five minutes or more, and for a gap that isn't positive.
        assertEquals(Verdict.ACCEPTED_GOOD, verdict(fix(NORTH_300_M * 100, 10f, T0 + 5 * 60 * 1000L), previous));
        assertEquals(Verdict.ACCEPTED_GOOD, verdict(fix(NORTH_300_M, 10f, T0), previous));
        assertEquals(Verdict.ACCEPTED_GOOD, verdict(fix(NORTH_300_M, 10f, T0 - 1000), previous));
    }
}
