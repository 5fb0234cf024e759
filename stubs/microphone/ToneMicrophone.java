package microphone;

import android.media.AudioRecord;

import java.util.Random;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone under Robolectric: a ShadowAudioRecord source that hears a sine
 * tone of the given frequency over faint noise, as a real microphone would; frequency 0 gives the noise
 * alone. Install it with ShadowAudioRecord.setSourceProvider(new ToneMicrophone(hz)).
 */
public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSourceProvider,
        ShadowAudioRecord.AudioRecordSource {
    private final double frequency;
    private final Random random = new Random(1);
    private AudioRecord audioRecord;
    private long position;

    public ToneMicrophone(double frequency) {
        this.frequency = frequency;
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
        this.audioRecord = audioRecord;
        return this;
    }

    @Override
    public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
        int rate = audioRecord.getSampleRate();
        // Ignores isBlocking: fills all size samples at once, unlike a real-time microphone.
        for (int i = 0; i < size; i++, position++) {
            double tone = 0.1 * Math.sin(2 * Math.PI * frequency * position / rate);
            audioData[offset + i] = (short) ((tone + 0.001 * random.nextGaussian()) * 32767);
        }
        return size;
    }
}
