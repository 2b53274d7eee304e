/*
 * Estimates the fundamental frequency of an audio block in two stages. A magnitude spectrum yields
 * the five strongest bins inside the caller's frequency range, and each bin gives a narrow range
 * of candidate periods. A time-domain scan then picks the period with the smallest squared
 * difference between the signal and its shifted copy. ScanSignalIntervals hands back its result
 * through the static fields peakValue and interval, which every caller shares, so those fields
 * must be read right after each call.
 */
package com.renvovik.ukuleletuner;

public class FFTUtil {

    /**
     * Linear search that returns the first matching position, or -1 when the value is absent.
     */
    private static int indexOf(int[] a, int value) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == value)
                return i;
        return -1;
    }

    /**
     * Returns 0 when the FFT cannot be built, for example from fewer than three samples, or when
     * the lowest in-range bin is among the peaks.
     */
    static double FindFundamentalFrequency(double[] input, double[] tmp, int sample_rate, double userMinFreq, double userMaxFreq) {

        FFT fft;
        try {
            fft = new FFT(input, null, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        double[] spectrum;
        // get spectrum magnitude and bin labels = frequencies
        try {
            spectrum = fft.getMagnitudeSpectrum();
            fft.getBinLabels(sample_rate);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        // The FFT size N: the spectrum holds only its first N / 2 bins, and bin k lies at
        // k * sample_rate / N Hz, a lag of N / k samples.
        int fftSize = fft.getRealValues().length;
        int usefullMinSpectr = Math.max(0, (int) (fftSize * userMinFreq / sample_rate));
        // A bin count starting at usefullMinSpectr, as FindPeaks(offs, count) takes it. Example:
        // N = 4096 (2048 bins), 100 Hz, 44100 Hz gives offset (int) 9.29 = 9.
        int usefullSpectrCount = Math.min(spectrum.length, (int) (fftSize * userMaxFreq / sample_rate) + 1) - usefullMinSpectr;
        // The five peak bins come back in no particular order, and their spectrum values are
        // discarded.
        int[] peaks = FFTUtil.FindPeaks(spectrum, usefullMinSpectr, usefullSpectrCount, 5);

        // A peak sitting on the lower edge of the range ends the search with 0 instead of a
        // frequency.
        if (indexOf(peaks, usefullMinSpectr) >= 0)
            return 0.0;

        // The number of samples compared per lag is one period of the lowest allowed frequency,
        // for example 44100 / 100 = 441.
        int calcSignalLength = (int) (sample_rate / userMinFreq);
        double minSignDifference = Double.POSITIVE_INFINITY;
        int interv = 0;
        for (int i = 0; i < peaks.length; i++) {
            int peak = peaks[i];
            // Bin k covers lags from N / (k + 1) to N / k. For example, N = 4096 and k = 10 give
            // lags 372 to 409.
            FFTUtil.ScanSignalIntervals(input, 0, calcSignalLength, fftSize / (peak + 1), fftSize / peak);
            // The best lag found across all peaks is the one with the smallest difference sum.
            if (peakValue < minSignDifference) {
                minSignDifference = peakValue;
                interv = interval;
            }
        }

        // The lag converts back to Hz, for example 44100 / 372 ≈ 118.5.
        return (double) sample_rate / interv;
    }

    static double peakValue;
    static int interval;

    /**
     * Tries evenly spaced lags from minInterv up to, but not including, maxInterv, and keeps the
     * one whose shifted copy matches best.
     */
    private static void ScanSignalIntervals(double[] signal, int startElement, int calcSignalLength, int minInterv, int maxInterv) {
        peakValue = Double.POSITIVE_INFINITY;
        interval = 0;
        int interval_count = maxInterv - minInterv;
        // The number of lags tried is clamped to between 1 and 30.
        if (interval_count <= 30) {
            if (interval_count <= 0)
                interval_count = 1;
        } else {
            interval_count = 30;
        }

        for (int n = 0; n < interval_count; n++) {
            // Integer steps: with min 372, max 409 and 30 tries, n = 1 gives 372 + 37 / 30 = 373.
            int currentInterv = minInterv + n * (maxInterv - minInterv) / interval_count;

            double signDifference = 0;

            for (int i = 0; i < calcSignalLength; i++) {
                // Reads up to index startElement + calcSignalLength - 1 + currentInterv, so the
                // signal must be at least that long.
                double val = signal[startElement + i] - signal[startElement + i + currentInterv];
                signDifference += val * val;
            }

            if (peakValue > signDifference) {
                peakValue = signDifference;
                interval = currentInterv;
            }
        }
    }


    /**
     * Keeps the peaksCount largest values among data[offs .. offs + count - 1] by replacing the
     * current minimum each time a larger value is found.
     */
    private static int[] FindPeaks(double[] data, int offs, int count, int peaksCount) {
        double[] peakValues = new double[peaksCount];
        int[] peakIndexes = new int[peaksCount];
        for (int i = 0; i < peaksCount; i++) {
            // The first peaksCount bins seed the list, so they are returned even when count is
            // smaller than peaksCount.
            peakIndexes[i] = offs + i;
            peakValues[i] = data[peakIndexes[i]];
        }

        double minPeak = peakValues[0];
        int minPeakIndex = 0;
        for (int i = 1; i < peaksCount; i++) {
            if (minPeak > peakValues[i]) {
                minPeak = peakValues[i];
                minPeakIndex = i;
            }
        }

        for (int i = peaksCount; i < count; i++) {
            int val_i = offs + i;
            if (minPeak < data[val_i]) {
                peakIndexes[minPeakIndex] = val_i;
                peakValues[minPeakIndex] = data[val_i];

                // After each replacement the minimum is found again by a full scan of the kept
                // values.
                minPeak = peakValues[0];
                minPeakIndex = 0;
                for (int n = 1; n < peaksCount; n++) {
                    if (minPeak > peakValues[n]) {
                        minPeak = peakValues[n];
                        minPeakIndex = n;
                    }
                }
            }
        }
        return peakIndexes;
    }
}
