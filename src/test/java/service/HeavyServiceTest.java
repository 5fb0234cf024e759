/*
 * Robolectric tests of HeavyService. Each test starts the app with a tone of a given frequency as
 * the microphone, or swaps the tone through listen(). They check HeavyService.state, the
 * AppSettings readings and the event-log preferences. They also check alarm timing, how many
 * microphone reads each timer mode makes, and the wake lock as actions are sent. State 6 is what
 * the tests expect while a tone above the low frequency is heard, and 0 otherwise.
 */
package service;

import static host.AppLauncher.deliverIntents;
import static host.AppLauncher.run;
import static host.AppLauncher.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

import audio.AppSettings;
import microphone.ToneMicrophone;
import system.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class HeavyServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private int reads;

    private void send(String action) {
        context.startService(new Intent(context, HeavyService.class).setAction(action));
        // Processes the queued intent right away, so the action has taken effect when send
        // returns.
        deliverIntents();
    }

    private void listen(double hz) {
        final ToneMicrophone microphone = new ToneMicrophone(hz);
        // Wraps the tone so that every read of the source adds one to reads.
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> {
            reads++;
            return microphone.get(record);
        });
    }

    private int reads(long millis) {
        // Counts only the reads made during this run.
        reads = 0;
        run(millis);
        return reads;
    }

    @Test
    public void toneIsDetectedAndLoggedUntilSilence() {
        startApp(20_000);
        run(1_000);
        assertEquals(6, HeavyService.state);
        assertEquals(20_000, AppSettings.freq, 25);
        // With a 20000 Hz tone the mirror is 44100 - 20000 = 24100.
        assertEquals(44_100 - AppSettings.freq, AppSettings.freqMirror, 0.01);
        // The first episode takes the slot keys suffixed 100000. It stays unfinished until
        // silence.
        assertEquals(1, AppUtils.getInt(context, "EVENT_LOG_SIZE"));
        assertEquals(6, AppUtils.getInt(context, "EVENT_LOG_TYPE100000"));
        assertEquals(0, AppUtils.getInt(context, "EVENT_LOG_FINISHED100000"));

        listen(0);
        run(1_000);
        assertEquals(0, HeavyService.state);
        assertEquals(1, AppUtils.getInt(context, "EVENT_LOG_FINISHED100000"));
    }

    @Test
    public void toneUnderTheLowFrequencyIsNotDetected() {
        // 15000 Hz is under the default low frequency of 17000, so nothing is detected or logged.
        startApp(15_000);
        run(1_000);
        assertEquals(0, HeavyService.state);
        assertEquals(0, AppUtils.getInt(context, "EVENT_LOG_SIZE"));
    }

    @Test
    public void levelAndSpectrumFollowTheUnitAndCorrection() {
        startApp(20_010);
        AppUtils.putInt(context, "LEVEL_UNIT", 0);
        AppUtils.putInt(context, "FREQ_CORRECTION", 0);
        run(1_000);
        // 0.1 of full scale is -20 dBFS, less the window's loss between bins.
        assertEquals(-20, AppSettings.level, 2);
        // Without frequency correction the result is a whole number of bins of 44100/1024, about
        // 43.07 Hz each.
        assertEquals(0, AppSettings.freq % (44_100 / 1024f), 0.01);
        assertEquals(0, system.EventLogUtils.spectrumLevelMax);
        assertEquals(-80, system.EventLogUtils.spectrumLevelMin);

        AppUtils.putInt(context, "LEVEL_UNIT", 1);
        AppUtils.putInt(context, "DBSPL_CALIBRATION", 5);
        AppUtils.putInt(context, "FREQ_CORRECTION", 1);
        run(1_000);
        // Level unit 1 with calibration 5 shifts every level by 125: -20 becomes 105, and the
        // spectrum top moves from 0 to 125.
        assertEquals(105, AppSettings.level, 2);
        // Correction brings the reading within 5 Hz of the tone, finer than one bin.
        assertEquals(20_010, AppSettings.freq, 5);
        assertEquals(125, system.EventLogUtils.spectrumLevelMax);
    }

    @Test
    public void alarmWaitsForTheDelayAndSoundsOnce() {
        startApp(0);
        AppUtils.putInt(context, "VIBRATION", 1);
        AppUtils.putInt(context, "SOUND", 1);
        AppUtils.putInt(context, "ALARM_DELAY", 1); // 1 s
        run(500);
        listen(20_000);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // 600 ms into the tone is still within the 1 s delay. By 1.6 s the vibration has started.
        run(600);
        assertFalse(shadowOf(vibrator).isVibrating());
        run(1_000);
        assertTrue(shadowOf(vibrator).isVibrating());
        run(2_000);
        // Two more seconds of the same tone still give one played tone in total.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void alarmWaitsAgainWhenTheFrequencyLeavesTheTolerance() {
        startApp(20_000);
        AppUtils.putInt(context, "VIBRATION", 1);
        AppUtils.putInt(context, "ALARM_DELAY", 1); // 1 s, within 0.5 kHz
        run(800);
        // A 1000 Hz jump is outside the tolerance. Vibration is still off 800 ms after it, so the
        // delay started again from the change rather than from the first detection.
        listen(19_000);
        run(800);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        run(800);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void actionsChangeRateIntervalAndWakeLock() {
        startApp(20_000);
        listen(20_000);
        run(500);
        assertEquals(20, reads(5_000)); // foreground 0.25 s

        AppUtils.putInt(context, "SAMPLE_RATE", 1);
        send("ACTION_RESTART_AUDIO");
        run(500);
        assertEquals(48_000, AppSettings.sampleRate);
        // Sample-rate index 1 gives 48000 Hz, and the spectrum then reaches the Nyquist frequency,
        // 24000 Hz.
        assertEquals(48_000 / 2, system.EventLogUtils.spectrumFreqMax);

        send("ACTION_RESTART_TIMER_BACKGROUND"); // 2 s
        // With a 2 s interval, five seconds hold two reads, at 2 s and at 4 s.
        assertEquals(2, reads(5_000));
        send("ACTION_RESTART_TIMER_FOREGROUND");
        assertEquals(20, reads(5_000));

        send("ACTION_BACKGROUND_ON");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        send("ACTION_BACKGROUND_OFF");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        send("ACTION_BACKGROUND_ON");
        // Stopping the service while background mode holds the wake lock must release it and reset
        // the state.
        context.stopService(new Intent(context, HeavyService.class));
        deliverIntents();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, HeavyService.state);
    }
}
