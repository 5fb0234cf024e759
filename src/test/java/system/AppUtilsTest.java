/*
 * Robolectric tests of the AppUtils preference and text helpers, and of PeriodicTask timing on the
 * paused main looper.
 */
package system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norritix.serge.ultrasounddetector.R;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storeRules() {
        // setIntPref returns 1 for a first write, 0 when the value is unchanged, and 2 when it
        // replaces another value.
        assertEquals(1, AppUtils.setIntPref(context, "SOURCE", 2));
        assertEquals(0, AppUtils.setIntPref(context, "SOURCE", 2));
        assertEquals(2, AppUtils.setIntPref(context, "SOURCE", 3));
        assertEquals(3, AppUtils.getInt(context, "SOURCE"));

        // An index outside the array falls back to the given default: 5 gives 2, and -1 with no
        // default gives 0. Index 4 is kept, so alarm_delay2 has at least five entries.
        assertEquals(2, AppUtils.getSelectionIndex(context, "ALARM_DELAY", R.array.alarm_delay2, 2));
        AppUtils.putInt(context, "ALARM_DELAY", 5); // past the array's end
        assertEquals(2, AppUtils.getSelectionIndex(context, "ALARM_DELAY", R.array.alarm_delay2, 2));
        AppUtils.putInt(context, "ALARM_DELAY", -1);
        assertEquals(0, AppUtils.getSelectionIndex(context, "ALARM_DELAY", R.array.alarm_delay2));
        AppUtils.putInt(context, "ALARM_DELAY", 4);
        assertEquals(4, AppUtils.getSelectionIndex(context, "ALARM_DELAY", R.array.alarm_delay2, 2));

        // The first call stores 7. The second keeps it and ignores 9.
        assertEquals(7, AppUtils.getOrPutInt(context, "LEVEL", 7));
        assertEquals(7, AppUtils.getOrPutInt(context, "LEVEL", 9));

        assertNull(AppUtils.getIntArray(context, "SPECTRUM"));
        AppUtils.putIntArray(context, "SPECTRUM", new int[] {-5, 0, 12});
        assertArrayEquals(new int[] {-5, 0, 12}, AppUtils.getIntArray(context, "SPECTRUM"));

        // Text that is not a whole number, or is empty, parses as 0; surrounding spaces are
        // ignored.
        assertEquals(0, AppUtils.parseInt("17k"));
        assertEquals(0, AppUtils.parseInt(""));
        assertEquals(-3, AppUtils.parseInt(" -3 "));

        // One hour, two minutes and three seconds is 3723000 ms. Subtracting the zone's raw offset
        // makes the local-time format read 01:02:03.
        long duration = ((1 * 60 + 2) * 60 + 3) * 1000L;
        assertEquals("01:02:03", AppUtils.formatDuration(context, 0, duration - TimeZone.getDefault().getRawOffset()));
    }

    @Test
    public void periodicTaskTicksUntilItsDurationOrCancel() {
        final int[] counts = new int[2];
        new PeriodicTask(1_000, 500, 3_000) {
            @Override
            public void onTick() {
                counts[0]++;
            }

            @Override
            public void onFinish() {
                counts[1]++;
            }
        }.start();
        // 999 ms is one short of the 1 s delay, so no tick has run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, counts[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000));
        assertArrayEquals(new int[] {4, 1}, counts); // at 1, 1.5, 2 and 2.5 s, then the end at 3 s

        // cancel() inside the first tick allows one more tick and no onFinish. The counts become 5
        // and 1.
        new PeriodicTask(0, 500, 3_000) {
            @Override
            public void onTick() {
                counts[0]++;
                cancel();
            }

            @Override
            public void onFinish() {
                counts[1]++;
            }
        }.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000));
        assertArrayEquals(new int[] {5, 1}, counts);
    }
}
