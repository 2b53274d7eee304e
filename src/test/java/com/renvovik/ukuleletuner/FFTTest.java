/*
 * Checks FFTUtil's fundamental search and FFT's spectra against synthetic signals sampled at 44100
 * Hz. A two-harmonic tone is used for pitch, and silence for the no-result case. A cosine that
 * falls exactly on one bin checks magnitude, power, phase and bin frequency. The tests also fix
 * padding to the next power of two and the inputs the constructor rejects.
 */
package com.renvovik.ukuleletuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FFTTest {

    /**
     * The signal is the fundamental plus a half-amplitude second harmonic, so the search must pick
     * 440 Hz over the 880 Hz overtone, which also lies in the 100 to 1000 Hz range.
     */
    private static double[] tone(double freq, int samples) {
        double[] signal = new double[samples];
        for (int i = 0; i < samples; i++) {
            double t = 2 * Math.PI * freq * i / 44100;
            signal[i] = Math.sin(t) + 0.5 * Math.sin(2 * t);
        }
        return signal;
    }

    @Test
    public void fundamentalOfAToneWithinTheRange() {
        assertEquals(440, FFTUtil.FindFundamentalFrequency(tone(440, 16383), null, 44100, 100, 1000), 2);
    }

    @Test
    public void noFundamentalWhenTheRangesFirstBinStaysAPeak() {
        assertEquals(0.0, FFTUtil.FindFundamentalFrequency(new double[16383], null, 44100, 100, 1000), 0);
    }

    @Test
    public void spectraOfACosineAndPaddingToAPowerOfTwo() throws Exception {
        assertEquals(1024, new FFT(new double[1000], null, false, false).getRealValues().length);

        double[] signal = new double[1024];
        for (int i = 0; i < signal.length; i++) {
            // Exactly 16 cycles in 1024 samples puts all the energy in bin 16, whose label is 16 *
            // 44100 / 1024, about 689.06 Hz.
            signal[i] = Math.cos(2 * Math.PI * 16 * i / 1024);
        }
        FFT fft = new FFT(signal, null, false, false);
        double[] magnitudes = fft.getMagnitudeSpectrum();
        assertEquals(512, magnitudes.length);
        int peak = 0;
        for (int k = 1; k < magnitudes.length; k++) {
            if (magnitudes[k] > magnitudes[peak]) {
                peak = k;
            }
        }
        assertEquals(16, peak);
        assertEquals(0.5, magnitudes[peak], 1e-9);
        assertEquals(16 * 44100 / 1024.0, fft.getBinLabels(44100)[peak], 1e-9);
        assertEquals(256, fft.getPowerSpectrum()[peak], 1e-6);
        assertEquals(0, fft.getPhaseAngles()[peak], 1e-6);
    }

    @Test
    public void rejectsTooFewSamplesAndMismatchedInputs() {
        assertThrows(Exception.class, () -> new FFT(new double[2], null, false, false));
        assertThrows(Exception.class, () -> new FFT(new double[8], new double[4], false, false));
    }
}
