package com.renvovik.ukuleletuner;

public class FFT {
    /*
    Iterative in-place radix-2 FFT. Input is zero-padded to the next power of 2,
    optionally weighted with a Hanning window, bit-reverse reordered and then
    combined stage by stage with butterflies.
    */

    private double[] real_output;
    private double[] imaginary_output;
    private double[] output_power;
    private double[] output_magnitude;
    private double[] output_angle;

    // Constructor
    public FFT(double[] input_real, double[] input_imaginary, boolean inverse_transform, boolean apply_hanning_window) throws Exception {
        double phi_T, cosine, sine;
        double tmp_real, tmp_imag;
        double[] real;
        double[] imaginary;
        double theta;
        int n, i, j, k, n1, n2;

        // check if imaginary and real are of the same size, if not, throw Exception()
        if (input_imaginary != null && (input_real.length != input_imaginary.length))
            throw new Exception("Imaginary and real inputs are of different sizes.");
        if (input_real.length < 3)
            throw new Exception("Only " + input_real.length + " samples provided.\n" +
                    "At least three are needed.");

        // standardize and initialize data
        // adjust length of input so that it fits radix2
        n = input_real.length;
        // Input length is rounded up to a power of two, e.g. 1000 samples: floor(log2 1000) = 9,
        // 2^9 = 512 is not 1000, so N = 2^10 = 1024.
        int N = ensureIsPowerOfN(n, 2);
        if (N != input_real.length) //input needs expansion
        {
            real = new double [N];
            for (k=0; k<input_real.length; k++)
                real[k] = input_real[k];
            for (k=input_real.length; k<N; k++)
                real[k] = 0;
            if (input_imaginary == null) {
                imaginary = new double [N];
                for (k=0; k<N; k++)
                    imaginary[k] = 0;
            }
            else {
                imaginary = new double [N];
                for (k=0; k<input_imaginary.length; k++)
                    imaginary[k] = input_imaginary[k];
                for (k=input_imaginary.length; k<N; k++)
                    imaginary[k] = 0;
            }
        }
        else //no expansion needed
        {
            real = input_real;
            if (input_imaginary == null) {
                imaginary = new double [N];
                for (k=0; k<N; k++)
                    imaginary[k] = 0;
            }
            else
                imaginary = input_imaginary;
        }

        // store results in class variables
        this.real_output = new double [N];
        // All later in-place steps work on these copies, so the caller's arrays are only read,
        // even when no padding was needed.
        System.arraycopy(real, 0, this.real_output, 0, N);
        this.imaginary_output = new double [N];
        System.arraycopy(imaginary, 0, this.imaginary_output, 0, N);

        // work with the padded size from here on
        n = N;

        // if wanted, apply Hanning Window on input before calculating FFT
        if (apply_hanning_window) {
            for (i = 0; i < this.real_output.length; i++) {
                // Only the real part is weighted. The weight rises from 0 at i = 0 to 1 at i = n/2
                // and spans the padded length, zeros included.
                double multiplier = 0.5 * (1 - Math.cos(2*Math.PI*i/n));
                this.real_output[i] *= multiplier;
            }
        }

        // set sign if we want the forward or inverse transform
        double sign = (inverse_transform) ? -1 : 1;

        // digital reordering binary reverse counter
        j = 0;
        n2 = n/2;
        // j tracks the bit-reversed value of i. Swapping only when j >= i exchanges each pair
        // once. For n = 8, 1 and 4 swap, and 3 and 6 swap.
        for (i=0; i<n; i++)
        {
            if (j >= i) {
                tmp_real = real_output[j];
                tmp_imag = imaginary_output[j];
                real_output[j] = real_output[i];
                imaginary_output[j] = imaginary_output[i];
                real_output[i] = tmp_real;
                imaginary_output[i] = tmp_imag;
            }

            k = n2;
            // This adds 1 to j from the top bit down. Leading set bits are cleared, then the first
            // clear bit is set: for n = 8, j = 4 (100) becomes 2 (010).
            while (k >= 1 && j >= k)  {
                j = j - k;
                k = k/2;
            }
            j = j+k;
        }

        // the FFT code
        n1 = 1;
        n2 = 2;
        // n1 is the butterfly half-span (1, 2, 4, ...) and n2 = 2*n1 is the stride between groups.
        // There are log2(n) stages.
        while (n1 < n)
        {
            // phi_T = ±π/n1, twiddle angle step for the current stage
            phi_T = sign*Math.PI/n1;

            for (k=0; k<n1; k++)
            {
                theta = k*phi_T;
                cosine = Math.cos(theta);
                sine   = Math.sin(theta);

                // Each butterfly combines i with i+n1: the rotated partner is subtracted into j
                // and added into i.
                for (i=k; i<n ; i=i+n2)
                {
                    j=i+n1;
                    tmp_real   = real_output[j]*cosine - imaginary_output[j]*sine;
                    tmp_imag   = real_output[j]*sine   + imaginary_output[j]*cosine;
                    real_output[j] = real_output[i] - tmp_real;
                    imaginary_output[j] = imaginary_output[i] - tmp_imag;
                    real_output[i] = real_output[i] + tmp_real;
                    imaginary_output[i] = imaginary_output[i] + tmp_imag;
                }
            }
            n1 = n2;
            n2 = 2*n2;
        }

        // clear cached variables
        this.output_angle = null;
        this.output_power = null;
        this.output_magnitude = null;
    }

    // function returns the magnitude spectrum
    public double[] getMagnitudeSpectrum() {
        // Covers only the first N/2 bins, each divided by N; e.g. N = 1024 gives 512 values. The
        // same cached array is returned on every call.
        if (this.output_magnitude == null) { // only do calculations if magnitude is called for the first time
            this.output_magnitude = new double[this.imaginary_output.length/2];
            for (int i = 0; i < output_magnitude.length; i++) {
                double magnitude_squared = real_output[i] * real_output[i] + imaginary_output[i] * imaginary_output[i];
                output_magnitude[i] = Math.sqrt(magnitude_squared) / real_output.length;
            }
        }
        return output_magnitude;
    }

    // function returns the power spectrum
    public double[] getPowerSpectrum() {
        // The squared magnitude is divided by N, not N squared.
        if (this.output_power == null) { // only do calculations if power is called for the first time
            this.output_power = new double[this.imaginary_output.length/2];
            for (int i = 0; i < output_power.length; i++)
                output_power[i] = (real_output[i] * real_output[i] + imaginary_output[i] * imaginary_output[i]) / real_output.length;
        }
        return output_power;
    }

    // function returns the phase angles in degrees
    public double[] getPhaseAngles() {
        // Results are in degrees within [-180, 180]. When the real part is 0 and the imaginary
        // part is not, the division gives ±infinity and atan yields ±90.
        if (this.output_angle == null) { // only do calculations if angle is called for the first time
            this.output_angle = new double[this.imaginary_output.length/2];
            for (int i = 0; i < this.output_angle.length; i++) {
                // if both Real and Imaginary are zero, output is also zero (in order to ignore division by zero results)
                if (imaginary_output[i] == 0 && real_output[i] == 0)
                    output_angle[i] = 0;
                else
                    output_angle[i] = Math.atan(imaginary_output[i]/real_output[i]) * 180 / Math.PI;
                // pi-rule modulation (we want all angles between -180 and 180)
                if (this.real_output[i] < 0 && this.imaginary_output[i] == 0.0)
                    this.output_angle[i] = 180;
                else if (this.real_output[i] < 0 && this.imaginary_output[i] == -0.0)
                    this.output_angle[i] = -180;
                else if (this.real_output[i] < 0 && this.imaginary_output[i] > 0.0)
                    this.output_angle[i] = this.output_angle[i] + 180;
                else if (this.real_output[i] < 0 && this.imaginary_output[i] < 0.0)
                    this.output_angle[i] = this.output_angle[i] + -180;
            }
        }
        return this.output_angle;
    }

    // gets bin labels from sampling rate and length
    public double[] getBinLabels(double sampling_rate) {
        // Bin k sits at k * sampling_rate / N, e.g. 44100 / 4096 ≈ 10.77 Hz per bin. Only the
        // first N/2 bins are labelled.
        double bin_width = sampling_rate/this.real_output.length;
        double[] bin_labels = new double[this.imaginary_output.length/2];
        bin_labels[0] = 0;
        for (int k=1; k<bin_labels.length; k++)
            bin_labels[k] = k*bin_width;
        return bin_labels;
    }

    public double[] getRealValues() {
        return this.real_output;
    }

    public double[] getImaginaryValues() {
        return this.imaginary_output;
    }

    /**
     * log is floored by the int cast; an exact power returns itself, anything else returns the
     * next power up.
     */
    public static int ensureIsPowerOfN(int checked, int N) {
        int n = (int) logBaseN(checked, N);
        if (pow(N, n) == checked) // found number was correct, return this
            return pow(N, n);
        else // otherwise, number will have had floor rounding, so increment by 1 and use this
            return pow(N, n+1);
    }

    public static double logBaseN(double value, double N) {
        return Math.log10(value) / Math.log10(N);
    }

    /**
     * Loops power-1 times, so any power below 1 returns base itself.
     */
    public static int pow(int base, int power) {
        int result = base;
        for (int i=1; i<power; i++)
            result = result * base;
        return result;
    }
}
