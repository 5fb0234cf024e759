package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * The detector's current audio rate and measurement, shared by the service, the tabs and the event log.
 */
public class AppSettings {
    // The rate the audio runs at; 44100 until the service opens the audio with the stored rate.
    public static int sampleRate = 44100;
    // The peak frequency and its mirror (sampleRate - freq), in Hz.
    public static float freq, freqMirror;
    // The peak level in dB, in the unit LEVEL_UNIT selects.
    public static float level;

    /** Returns 1 for each rate that AudioRecord accepts for mono 16-bit recording, else 0. */
    public static int[] isSampleRateSupported(int[] rates) {
        // Same length and order as rates.
        int[] supported = new int[rates.length];
        for (int i = 0; i < rates.length; i++) {
            // getMinBufferSize returns a negative error code for parameters it rejects, so only a
            // positive size counts as supported.
            int size = AudioRecord.getMinBufferSize(rates[i], AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            supported[i] = size > 0 ? 1 : 0;
        }
        return supported;
    }
}
