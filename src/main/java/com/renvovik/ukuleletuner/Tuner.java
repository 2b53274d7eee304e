/*
 * Captures microphone audio on a background thread and estimates its pitch. startRecording opens
 * an AudioRecord and starts a thread running collectData, which builds 16384-sample windows that
 * overlap by half and skips windows that fail an FFT loudness check. For the rest it estimates the
 * frequency by autocorrelation in findFreqCorr, drops sudden jumps, stores hz and cents, and runs
 * the runnable given to the constructor. stopRecording clears isRecording to end that loop, waits
 * for the thread and releases the recorder, and the tuning-mode flag is only stored here for
 * callers.
 */
package com.renvovik.ukuleletuner;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

public class Tuner {

    /**
     * Last accepted frequency, written on the recording thread and read through getFreq; it stays
     * 0 until the first accepted reading.
     */
    private double hz = 0;
    private int cents = 0;
    private static final String TAG = "Other_Tuner";

    // Tuner specific audio variables
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Loop condition for collectData; stopRecording clears it to end the thread.
     */
    private volatile boolean isRecording = false;
    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    // Audio math variables
    private final int BUFFER_ELEMENTS_2RECORD = 1024 * 16;
    /**
     * Used to size the AudioRecord buffer in bytes: 16384 × 2 = 32768.
     */
    private final int BytesPerElement = 2; // 2 bytes in 16bit format

    /**
     * -1 means no reading has been taken yet, so the next one is accepted without the jump check.
     */
    private double prevFreq;

    /**
     * sData1 and sData2 each hold half a window (8192 samples); after each swap, sData1 holds the
     * newest half and sData2 the half before it.
     */
    private short[] sData1;
    private short[] sData2;
    private Runnable updateViewsRunnable;

    private Context applicationContext;
    private Graphics graphics;

    Tuner(Context context, Graphics g, Runnable updateViewsRunnable) {
        prevFreq = -1;

        sData1 = new short[BUFFER_ELEMENTS_2RECORD / 2];
        sData2 = new short[BUFFER_ELEMENTS_2RECORD / 2];
        this.applicationContext = context;
        this.graphics = g;
        this.updateViewsRunnable = updateViewsRunnable;
    }


    /**
     * Returns log2(freq / baseFreq) + 4, so baseFreq maps to 4.0 and twice baseFreq maps to 5.0.
     * The integer part counts octaves, and the fraction is the position within an octave.
     */
    private double getLogNote(double freq) {
        double baseFreq = 261.6255653;
        return 4.0 + (Math.log(freq) - Math.log(baseFreq)) / Math.log(2);
    }

    /**
     * A frequency of 0 returns 0 before any logarithm is taken.
     */
    private int getCentsChromatic(double freq) {
        if (freq == 0) {
            return 0;
        }
        double currentBottomBinMark = 50; //Starting from CaseNote +- 50cents
        double logNote = getLogNote(freq);
        double cents;
        // The fractional octave is turned into 0–1199 cents above the octave's base note.
        cents = (logNote - Math.floor(logNote)) * 1200;
        // Values of 1150 or more lie within 50 cents below the next octave's base, so they become
        // negative; for example, 1160 gives -40.
        if (cents >= 1150) {
            cents -= 1200;
        } else {
            // Bucket i covers [i·100 − 50, i·100 + 50) and is centred by subtracting i·100; for
            // example, 130 falls in bucket 1 and gives 30, and 300 gives 0. Values under 50 match
            // no bucket and are left unchanged.
            for (int i = 1; i <= 11; i++) {
                // take center of each note bucket +- 50 cents, 100 cent bucket
                if (cents >= currentBottomBinMark && cents < currentBottomBinMark + 100) {
                    cents -= i * 100;
                    break;
                }
                currentBottomBinMark += 100;
            }
        }
        cents = Math.round(cents);
        return (int) (cents);
    }

    /**
     * Without permission nothing is started; if already recording, the old recorder is stopped
     * first.
     */
    public void startRecording(boolean recordPermissionGranted) {
        if (!recordPermissionGranted) {
            return;
        }
        if (isRecording) {
            stopRecording();
        }

        Toast.makeText(applicationContext, "Started Tuning", Toast.LENGTH_LONG).show();
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, BUFFER_ELEMENTS_2RECORD * BytesPerElement);

        recorder.startRecording();
        isRecording = true;
        isFirstTimeRecording = true;
        prevFreq = -1;

        // The thread keeps reading until isRecording becomes false.
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                collectData();
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
    }
    public void stopRecording() {
        Toast.makeText(applicationContext, "Stopped Tuning", Toast.LENGTH_LONG).show();
        // The null check makes repeated calls harmless, although the toast is still shown on every
        // call.
        if (null != recorder) {
            isRecording = false;
            recorder.stop();
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorder.release();
            recorder = null;
            recordingThread = null;
        }
    }

    boolean isFirstTimeRecording = true;

    private void collectData() {
        Log.d(TAG, "We are collecting data");
        while (isRecording) {
            short[] sData;
            sData = new short[BUFFER_ELEMENTS_2RECORD];

            // The first pass blocks until a whole window is read and saves its second half to
            // overlap with the next window.
            if (isFirstTimeRecording) {
                isFirstTimeRecording = false;
                recorder.read(sData, 0, BUFFER_ELEMENTS_2RECORD);
                System.arraycopy(sData, BUFFER_ELEMENTS_2RECORD / 2, sData1, 0, BUFFER_ELEMENTS_2RECORD / 2);
            } else {
                // keep the previous half buffer in sData2 and reuse the other array for new samples
                short[] previous = sData1;
                sData1 = sData2;
                sData2 = previous;
                // read the next half buffer from the microphone
                recorder.read(sData1, 0, BUFFER_ELEMENTS_2RECORD / 2);

                // Each window is the previous half followed by the new half. So every 8192 new
                // samples (about 0.19 s at 44100 Hz) give a fresh estimate over about 0.37 s of
                // audio.
                System.arraycopy(sData2, 0, sData, 0, BUFFER_ELEMENTS_2RECORD / 2);
                System.arraycopy(sData1, 0, sData, BUFFER_ELEMENTS_2RECORD / 2,
                        BUFFER_ELEMENTS_2RECORD / 2);
            }

            double[] dData = getDoubleFromShorts(sData);
            // Quiet windows skip the callback, so the display keeps its last values.
            if (!checkFFTSignalExists(dData)) {
                Log.d(TAG, "The FFT did not find a signal worth processing");
                continue;
            }

            double frequency = findFreqCorr(sData);
            Log.d(TAG, "collectData: FrequencyIs: " + frequency);

            // A jump of 250 Hz or more is not shown but is stored, so a change that lasts is
            // accepted on the next window. For example, readings of 260 then 520 skip the 520 once
            // and accept it next time. A -1 reading can also be stored this way, which makes the
            // next reading count as first.
            if (prevFreq == -1) { // check if its the first reading
                prevFreq = frequency;
            } else if (Math.abs(prevFreq - frequency) >= 250) { //check for any spikes
                prevFreq = frequency; // record the spike in prevFreq and move on
                continue;
            }

            // On -1, hz keeps its old value but the callback still runs.
            if (frequency != -1) {
                hz = frequency;
                cents = getCentsChromatic(frequency);
            }
            updateViewsRunnable.run();
        }
    }

    /**
     * Scales samples to [-1, 1] by dividing by 32768; the output is one element shorter because
     * the last sample is not copied.
     */
    private double[] getDoubleFromShorts(short[] sData) {
        double[] dData = new double[sData.length - 1];
        for (int i = 0; i < sData.length - 1; i++) {
            double val = sData[i];
            val /= 32768;
            if (val > 1) {
                val = 1;
            }
            if (val < -1) {
                val = -1;
            }
            dData[i] = val;
        }
        return dData;
    }

    /**
     * Returns true only when the strongest bin labelled between 20 and 20000 exceeds 0.001; if the
     * FFT constructor throws, the window counts as silent.
     */
    private boolean checkFFTSignalExists(double[] doubleData) {
        FFT fft;
        try {
            fft = new FFT(doubleData, null, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        double[] magnitudes = fft.getMagnitudeSpectrum();
        double[] binLabels = fft.getBinLabels(RECORDER_SAMPLERATE);

        //get max magnitude
        double maxMag = Double.NEGATIVE_INFINITY;
        int maxIndex = 0;

        for (int k = 0; k < magnitudes.length; k++) {
            if (binLabels[k] < 20) {
                continue;
            } else if (binLabels[k] > 20000) {
                continue;
            }
            if (magnitudes[k] > maxMag) {
                maxMag = magnitudes[k];
                maxIndex = k;
            }
        }

        boolean hasFFTPeak = false;
        double min_magnitude = 0.001;
        if (maxMag != 0) {
            Log.d("FFT", "magnitudes[maxIndex] = " + magnitudes[maxIndex]
                    + " and min_magnitude is " + min_magnitude);
            if (magnitudes[maxIndex] > min_magnitude) {
                Log.d("CollectData: ", "Supposed Frequency = " + binLabels[maxIndex]);
                hasFFTPeak = true;
            } else {
                Log.d("FFT", "Too soft. Magnitude was " + magnitudes[maxIndex]);
            }
        }
        return hasFFTPeak;
    }

    /**
     * Estimates the frequency of the samples from their autocorrelation.
     *
     * @param sData the recorded samples
     * @return the frequency in Hz, or -1 if none was found
     */
    private double findFreqCorr(short[] sData) {

        // A full window is needed because lags reach well past sample 2200.
        if (sData.length < BUFFER_ELEMENTS_2RECORD) {
            Log.d(TAG, "findFreq: BufferSize too small");
            return -1;
        }

        // finding the auto correlation sum to compare
        double autocorrSum = 0;
        // Zero-lag energy over samples 1000–2199 (1200 samples); it is the reference for the 80%
        // peak test, and totals under 4800 count as silence.
        for (int i = 1000; i < 2200; i++) {
            autocorrSum += sData[i] * sData[i];
        }

        Log.d(TAG, "AutoXSum FOUND: " + autocorrSum);
        if (autocorrSum < 4800) {
            Log.d(TAG, "tooSoft? " + autocorrSum);
            return -1;
        }

        // Plotting autocorrelation sums
        boolean peakFound = false;
        double highestPeak = -1;
        int k_peak = -1;
        // Coarse lags 30–1101 cover about 1470 Hz down to about 40 Hz.
        for (int k = 30; k < 1102; k++) {
            if (k > 400) { // above a lag of 400 only every other lag is checked
                k++;
            }
            double corrSum = 0;
            for (int n = 1000; n < 2200; n++) {
                corrSum = corrSum + (sData[n] * sData[n + k]);
            }
            // After the first lag above the threshold, the search keeps climbing and stops at the
            // first lag that does not rise, which takes the first period's peak rather than a
            // later multiple.
            if (peakFound) { // if already a peak is found, save the highest peak as our fundamental
                if (corrSum > highestPeak) {
                    Log.d(TAG, "Higher Peak: " + corrSum);
                    highestPeak = corrSum;
                    k_peak = k;
                } else {
                    break; // break the loop since we've found the highest peak
                }
            } else { // if peak is not found yet, keep looking
                if (corrSum > 0.80 * autocorrSum) { // find if possible peak
                    Log.d(TAG, "Found Peak: " + corrSum);
                    peakFound = true;
                    highestPeak = corrSum;
                    k_peak = k;
                } else {
                    Log.d(TAG, "Did Not Find Peak Value: " + k + ": " + corrSum + ":" + autocorrSum);
                    // Negative correlation is taken as far from a peak, so two more lags are
                    // skipped.
                    if (corrSum < 0) {
                        k += 2;
                    }
                }
            }
        }

        if (!peakFound) {
            Log.d(TAG, "findFreqCorr: No peak found");
            return -1;
        }

        // Rough estimate only; for example, a lag of 100 gives 44100 / 100 = 441 Hz.
        double roughFrequency = RECORDER_SAMPLERATE * 1.0 / k_peak;
        Log.d(TAG, "PeakFreq W/O Precision: " + roughFrequency);

        // Precision adjustment
        int halfRangeMulti = 1;
        // Refinement looks at the lag halfRangeMulti periods later, where one sample of lag error
        // is spread over that many periods; for example, a lag of 100 is multiplied by 20 to give
        // 2000.
        if (k_peak < 350) {
            halfRangeMulti = 20;
            k_peak = 20 * k_peak;
        } else if (k_peak < 700) {
            halfRangeMulti = 10;
            k_peak = 10 * k_peak;
        } else if (k_peak < 1400) {
            halfRangeMulti = 5;
            k_peak = 5 * k_peak;
        } else if (k_peak < 3500) {
            halfRangeMulti = 2;
            k_peak = 2 * k_peak;
        }
        int new_k = k_peak;

        // For a multiplier of 20, this searches ±22 lags around 2000, that is 1978 to 2021.
        int halfRange = halfRangeMulti + 2;
        int rangeEnd = new_k + halfRange;

        // Starting from 0 means only positive sums can replace new_k; if none is positive, the
        // multiplied lag is kept.
        highestPeak = 0;

        // Plotting autocorrelation sums on precision
        for (int k = new_k - halfRange; k < rangeEnd; k++) {
            double corrSum = 0;
            for (int n = 1000; n < 2200; n++) {
                // Each product is divided by 512 with integer truncation, which only scales the
                // sums being compared.
                corrSum = corrSum + (sData[n] * sData[n + k] / (256 * 2));
            }
            if (corrSum > highestPeak) {
                new_k = k;
                highestPeak = corrSum;
            }
        }
        // For example, a best lag of 2005 with a multiplier of 20 gives 44100 × 20 / 2005 ≈ 439.9
        // Hz.
        double correspondingFreq = RECORDER_SAMPLERATE * halfRangeMulti * 1.0
                / new_k;
            Log.d(TAG, "Corr Frequency: " + correspondingFreq);
        return correspondingFreq;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Always the chromatic cents computed in collectData, whatever the tuning mode.
     */
    public int getCents() {
        return cents;
    }

    public double getFreq() {
        return hz;
    }

    /**
     * Only stored for callers; no computation in this class reads it.
     */
    private boolean tuningModeChromatic = false;

    public boolean isTuningModeChromatic() {
        return tuningModeChromatic;
    }

    public void setTuningModeChromatic(boolean mode) {
        tuningModeChromatic = mode;
    }
}
