package service;

/**
 * A radix-2 FFT of a Hann-windowed block of 16-bit samples.
 */
class Fft {

    /** The level of each bin in dBFS: a full-scale sine at a bin's frequency reads 0 dB. */
    static double[] levels(short[] samples) {
        // n must be a power of two, e.g. 1024: the bit reversal and the doubling len loop rely on
        // it. An empty block returns no levels.
        int n = samples.length;
        double[] re = new double[n], im = new double[n];
        for (int i = 0; i < n; i++) {
            // Scales -32768..32767 to [-1, 1) and applies the Hann window.
            re[i] = samples[i] / 32768.0 * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));
        }
        // Bit-reversal permutation: j tracks the reversed i, i < j swaps each pair once, and only
        // re moves because im is still all zero.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
            }
        }
        // Butterflies over blocks of 2, 4, ... n, with twiddle e^(-2πik/len).
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int start = 0; start < n; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = start + k, b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                }
            }
        }
        // Real input mirrors above n/2, so only the lower half is kept. The 1e-12 keeps log10
        // finite for a silent bin, a floor of -240 dB.
        double[] levels = new double[n / 2];
        for (int k = 0; k < n / 2; k++) {
            // Hann's coherent gain is 1/2, so a full-scale sine's bin holds n / 4.
            levels[k] = 20 * Math.log10(Math.hypot(re[k], im[k]) * 4 / n + 1e-12);
        }
        return levels;
    }
}
