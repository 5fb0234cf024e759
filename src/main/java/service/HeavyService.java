/*
 * Runs the ultrasound detector as a started service. onStartCommand dispatches on the intent's
 * action: the microphone is reopened, the tick interval is taken from the foreground or background
 * speed setting, or a partial wake lock is taken or dropped. Each tick reads one FFT-sized block
 * and finds the strongest bin from the low frequency up. It then publishes state, frequency, level
 * and a spectrum through static fields that the tabs read, logs the event, and checks the alarm.
 * measure returns early while audioRecord is null, so nothing is measured until the audio has
 * opened.
 */
package service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import com.norritix.serge.ultrasounddetector.R;

import audio.AppSettings;
import system.AppUtils;
import system.EventLogUtils;

/**
 * The detector: records the microphone, measures a spectrum on each tick of its timer, tells ultrasound
 * (state 6) from none (state 0), logs the events and raises the alarm.
 */
public class HeavyService extends Service {
    // 0 nothing, 6 ultrasound; 1, 2 and 3 belong to related detectors that share the event log.
    public static int state;

    /**
     * A main-looper handler, so measure, including its audio read, runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioRecord audioRecord;
    private short[] samples;
    /**
     * Milliseconds between ticks, picked from the integer array of the selected speed.
     */
    private long interval;
    private PowerManager.WakeLock wakeLock;
    // The alarm: when the current detection began (-1: none), at which frequency, and whether it has sounded.
    private long detectionStart = -1;
    private float detectionFreq;
    private boolean alarmDone;

    /**
     * Reschedules itself after each measurement; restartTimer removes any pending tick first, so
     * only one loop runs.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            measure();
            handler.postDelayed(this, interval);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // A null intent or a missing action opens the audio only when it is closed, then starts
        // the foreground timer.
        if (action == null) {
            if (audioRecord == null) {
                restartAudio();
            }
            restartTimer("FOREGROUND2_SPEED", R.array.foreground2_speed, 1, R.array.integer_foreground2_speed);
        } else if (action.equals("ACTION_RESTART_AUDIO")) {
            restartAudio();
        } else if (action.equals("ACTION_RESTART_TIMER_FOREGROUND")) {
            restartTimer("FOREGROUND2_SPEED", R.array.foreground2_speed, 1, R.array.integer_foreground2_speed);
        } else if (action.equals("ACTION_RESTART_TIMER_BACKGROUND")) {
            restartTimer("BACKGROUND_SPEED", R.array.background_speed, 0, R.array.integer_background_speed);
        } else if (action.equals("ACTION_BACKGROUND_ON")) {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UltrasoundDetector:measure");
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (action.equals("ACTION_BACKGROUND_OFF")) {
            releaseWakeLock();
        }
        // START_STICKY has the system recreate a killed service with a null intent, which then
        // takes the first branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        stopAudio();
        releaseWakeLock();
        // Reset so that the tabs show no ultrasound once the service is gone.
        state = 0;
        super.onDestroy();
    }

    private int value(String key, int namesId, int def, int valuesId) {
        // The stored index, checked against the names array, picks the entry at the same position
        // in the integer array; index 1 gives the second value, so the values array must be at
        // least as long as the names array.
        return getResources().getIntArray(valuesId)[AppUtils.getSelectionIndex(this, key, namesId, def)];
    }

    private void restartTimer(String key, int namesId, int def, int valuesId) {
        interval = value(key, namesId, def, valuesId);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, interval);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void stopAudio() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /** Reopens the microphone with the stored sample rate, source and FFT size. */
    private void restartAudio() {
        stopAudio();
        int rate = value("SAMPLE_RATE", R.array.sample_rate, 0, R.array.integer_sample_rate);
        int source = value("SOURCE", R.array.source, 1, R.array.integer_source);
        int fftSize = value("FFT_SIZE", R.array.fft_size, 1, R.array.integer_fft_size);
        samples = new short[fftSize];
        // The size is in bytes, so it holds at least one block: 2048 samples of 16 bits need 4096
        // bytes.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2 * fftSize);
        // Set before the open, so the rate is published even when the open fails.
        AppSettings.sampleRate = rate;
        AudioRecord record = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // If the device refuses the rate or source, the record is released and audioRecord stays
        // null, so every tick is skipped until the audio is restarted.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return;
        }
        record.startRecording();
        audioRecord = record;
    }

    private void measure() {
        // A short read would leave part of samples from the previous block, so that tick measures
        // nothing.
        if (audioRecord == null || audioRecord.read(samples, 0, samples.length) < samples.length) {
            return;
        }
        int n = samples.length;
        int rate = AppSettings.sampleRate;
        double[] levels = Fft.levels(samples);

        // Bin k lies at k * rate / n Hz, so this is the first bin at or above LOW_FREQ: 17000 Hz
        // with n 2048 at 44100 Hz gives ceil(789.5) = 790. The cap at n/2 - 1 keeps at least one
        // bin to search.
        int lowBin = Math.min((int) Math.ceil((double) AppUtils.getIntOrDefault(this, "LOW_FREQ", 17_000) * n / rate), n / 2 - 1);
        int peak = lowBin;
        double sum = 0;
        for (int k = lowBin; k < n / 2; k++) {
            sum += levels[k];
            if (levels[k] > levels[peak]) peak = k;
        }
        // The divisor is at least 1 because of the cap on lowBin.
        double mean = sum / (n / 2 - lowBin);
        // Each sensitivity step lowers the required margin of the peak over the band's mean by 6
        // dB: step 0 needs 20 dB, 1 needs 14 and 2 needs 8.
        double threshold = 20 - 6 * AppUtils.getInt(this, "SENSITIVITY_ADJUSTMENT");
        state = levels[peak] - mean >= threshold ? 6 : 0;

        double bin = peak;
        // Interpolation runs only when the peak is inside the band, so both neighbours exist and
        // were searched.
        if (AppUtils.getInt(this, "FREQ_CORRECTION") > 0 && peak > lowBin && peak < n / 2 - 1) {
            // The peak of the parabola through the peak bin and its neighbours.
            double a = levels[peak - 1], b = levels[peak], c = levels[peak + 1];
            double denominator = a - 2 * b + c;
            // With a = -40, b = -30 and c = -36, the denominator is -16 and the shift is 0.5 *
            // (-4) / (-16) = 0.125 bin toward the louder neighbour c; three equal levels leave the
            // bin unchanged.
            if (denominator != 0) bin += 0.5 * (a - c) / denominator;
        }
        // Bin to Hz: bin 790 at 44100 Hz with n 2048 gives about 17011 Hz.
        AppSettings.freq = (float) (bin * rate / n);
        AppSettings.freqMirror = rate - AppSettings.freq;

        // dB SPL is taken as 120 dB at full scale, moved by the microphone's calibration.
        double offset = AppUtils.getSelectionIndex(this, "LEVEL_UNIT", R.array.level_unit, 1) == 1
                ? 120 + AppUtils.getInt(this, "DBSPL_CALIBRATION") : 0;
        // The level of the uninterpolated peak bin, moved into the selected unit.
        AppSettings.level = (float) (levels[peak] + offset);
        int[] spectrum = new int[n / 2 - lowBin];
        for (int k = lowBin; k < n / 2; k++) {
            // Stored as whole tenths of a dB, so -35.27 dB becomes -353.
            spectrum[k - lowBin] = (int) Math.round((levels[k] + offset) * 10);
        }
        EventLogUtils.spectrum = spectrum;
        // Integer Hz of the first bin: 790 * 44100 / 2048 = 17011.
        EventLogUtils.spectrumFreqMin = lowBin * rate / n;
        EventLogUtils.spectrumFreqMax = rate / 2;
        // The chart's top is full scale in the chosen unit (0 dBFS, or 120 plus the calibration
        // for dB SPL), and its bottom lies the dynamic range below that.
        EventLogUtils.spectrumLevelMax = (int) offset;
        EventLogUtils.spectrumLevelMin = (int) offset - value("DYNAMIC_RANGE", R.array.dynamic_range2, 2, R.array.integer_dynamic_range);

        if (AppUtils.getInt(this, "EVENT_LOG") > 0) {
            // Passes the state of every tick, detected or not.
            EventLogUtils.logEvent(this, state);
        }
        checkAlarm();
    }

    /** Sounds once per detection, after it has lasted the alarm delay within the matching tolerance. */
    private void checkAlarm() {
        long now = SystemClock.uptimeMillis();
        if (state != 6) {
            // Any tick without ultrasound ends the detection, so the delay must be covered by
            // consecutive detecting ticks.
            detectionStart = -1;
            return;
        }
        long delay = value("ALARM_DELAY", R.array.alarm_delay2, 2, R.array.integer_alarm_delay);
        int tolerance = value("FREQ_MATCHING", R.array.freq_khz_matching, 2, R.array.integer_freq_matching);
        // A detection begins on its first ultrasound tick. Its clock also restarts, before the
        // alarm and only with a nonzero delay, when the frequency has moved more than the
        // tolerance from where it began: starting at 19000 Hz, a reading of 19500 Hz with a
        // tolerance of 300 restarts it.
        if (detectionStart < 0 || (!alarmDone && delay > 0 && Math.abs(AppSettings.freq - detectionFreq) > tolerance)) {
            detectionStart = now;
            detectionFreq = AppSettings.freq;
            alarmDone = false;
        }
        // After the alarm has sounded it stays silent until a tick without ultrasound resets
        // detectionStart; with a delay of 0 it sounds on the first detecting tick.
        if (alarmDone || now - detectionStart < delay) {
            return;
        }
        alarmDone = true;
        if (AppUtils.getInt(this, "VIBRATION") > 0) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(500);
        }
        if (AppUtils.getInt(this, "SOUND") > 0) {
            int[] tones = getResources().getIntArray(R.array.integer_sound);
            // The SOUND_TYPE index selects the tone from the parallel integer_sound array.
            AppUtils.playSoundPreview(this, tones[AppUtils.getSelectionIndex(this, "SOUND_TYPE", R.array.sound)]);
        }
    }
}
