/*
 * Converts a detected frequency into tuner display values: chromatic note name, octave and cents
 * offset, plus the nearest of four fixed ukulele strings and the cents offset from it. Note,
 * octave and chromatic cents all derive from getLogNote, which expresses the frequency in octaves
 * relative to C4. The nearest-string lookups each scan FOUR_STRING_FREQUENCIES by absolute Hz
 * distance. The cents value is finally mapped to a needle angle and animated on an ImageView.
 */
package com.renvovik.ukuleletuner;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

public class Graphics {

    private Tuner tuner;

    final double BASE_FREQ = 261.6255653; // C4/scientific pitch notation/Helmholtz pitch
    /**
     * Parallel to FOUR_STRING_NAMES and FOUR_STRING_OCTAVES, which must stay in the same order.
     */
    private final double[] FOUR_STRING_FREQUENCIES = new double[]{392.00, 261.63, 329.63, 440};
    private final String[] FOUR_STRING_NAMES = new String []{"G", "C", "E", "A"};
    private final int[] FOUR_STRING_OCTAVES = new int[] {4, 4, 4, 4};
    public final int ROTATION_DURATION = 400;


    public Graphics(Tuner tuner) {
        this.tuner = tuner;
    }

    /**
     * For 440 Hz, getLogNote gives 4.75, and the fraction 0.75 × 1200 = 900 falls in the band
     * [850, 950), so 900 is subtracted and the result is 0. Values under 50 stay as measured above
     * C.
     */
    public int getCentsChromatic(double freq) {
        if(freq == 0.0)
            return 0;

        double cents;

        double log_note = getLogNote(freq);
        double log_note_floor = Math.floor(log_note);
        cents = (log_note - log_note_floor) * 1200;

        // Example: 255 Hz gives a log note of about 3.963, which is 1155.6 cents, and this becomes
        // -44 so it counts against the next C.
        if (cents >= 1150) { // note has almost reached next octave, show cents below octave for octave up note
            cents -= 1200; // negative cents value
        } else { // otherwise, subtract the cents of the nearest note below
            double band_bottom = 50;
            for (int i = 1; i <= 11; i++) {
                if ((cents >= band_bottom) && (cents < (band_bottom + 100))) {
                    cents -= i*100;
                    break;
                }
                band_bottom += 100;
            }
        }
        return (int) Math.round(cents);
    }

    public int getCentsUkulele(double freq){
        if(freq == 0.0)
            return  0;

        double closest = getClosestUkuleleFrequency(freq);
        // The cents value is truncated toward zero. For example, 430 Hz against 440 Hz gives
        // -39.8, which becomes -39.
        return (int) (1200 * Math.log(freq / closest)  /Math.log(2));
    }

    public String getNote(double freq) {
        if(freq == 0.0)
            return "";

        String possible_notes[] = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

        double log_note = getLogNote(freq);
        double log_note_floor = Math.floor(log_note);
        int cents = (int) ((log_note - log_note_floor) * 1200);

        // The same 50-cent bands as getCentsChromatic. Band i selects possible_notes[i], so 900
        // cents gives index 9, which is "A".
        if ((cents < 50) || (cents >= 1150)) {
            return "C"; // floor(logNote)
        } else {
            double band_bottom = 50;
            int possible_notes_index = 0;
            for (int i = 1; i <= 11; i++) {
                if ((cents >= band_bottom) && (cents < (band_bottom + 100))) {
                    return possible_notes[possible_notes_index + 1];
                }
                possible_notes_index++;
                band_bottom += 100;
            }
        }

        return "";
    }


    public String getClosestUkuleleNote(double frequency){
        // On equal distances the earlier string wins, because the comparison is strict.
        double diff = Math.abs(frequency - FOUR_STRING_FREQUENCIES[0]);
        int ind = 0;
        for(int i = 1; i < FOUR_STRING_FREQUENCIES.length; i++)
            if(Math.abs(FOUR_STRING_FREQUENCIES[i] - frequency) < diff){
                diff = Math.abs(FOUR_STRING_FREQUENCIES[i] - frequency);
                ind = i;
            }

        return FOUR_STRING_NAMES[ind];
    }

    public int getClosestUkuleleOctave(double frequency) {

        double diff = Math.abs(frequency - FOUR_STRING_FREQUENCIES[0]);
        int ind = 0;
        for(int i = 1; i < FOUR_STRING_FREQUENCIES.length; i++)
            if(Math.abs(FOUR_STRING_FREQUENCIES[i] - frequency) < diff){
                diff = Math.abs(FOUR_STRING_FREQUENCIES[i] - frequency);
                ind = i;
            }
        return FOUR_STRING_OCTAVES[ind];
    }

    public double getClosestUkuleleFrequency(double frequency) {

        double diff = Math.abs(frequency - FOUR_STRING_FREQUENCIES[0]);
        int ind = 0;
        for(int i = 1; i < FOUR_STRING_FREQUENCIES.length; i++)
            if(Math.abs(FOUR_STRING_FREQUENCIES[i] - frequency) < diff){
                diff = Math.abs(FOUR_STRING_FREQUENCIES[i] - frequency);
                ind = i;
            }
        return FOUR_STRING_FREQUENCIES[ind];
    }


    public int getUkuleleIndex(double frequency) {

        double diff = Math.abs(frequency - FOUR_STRING_FREQUENCIES[0]);
        int ind = 0;
        for(int i = 1; i < FOUR_STRING_FREQUENCIES.length; i++)
            if(Math.abs(FOUR_STRING_FREQUENCIES[i] - frequency) < diff){
                diff = Math.abs(FOUR_STRING_FREQUENCIES[i] - frequency);
                ind = i;
            }
        return ind;

    }

    public double getLogNote(double freq) {
        // Returns octave number plus fraction, with BASE_FREQ at exactly 4.0. Doubling the
        // frequency adds 1.
        return (Math.log(freq) - Math.log(BASE_FREQ)) / Math.log(2) + 4;
    }

    public int getOctave(double freq) {
        if(freq == 0.0)
            return 0;

        double log_note = getLogNote(freq);
        double log_note_floor = Math.floor(log_note);
        int cents = (int) ((log_note - log_note_floor) * 1200);

        // This keeps the octave consistent with getNote and getCentsChromatic, so 255 Hz reports C
        // in octave 4, not 3.
        if (cents >= 1150){ // note has almost reached next octave
            log_note_floor = log_note_floor + 1;}

        return (int) log_note_floor;
    }

    public String getNoteAbove(String note) {
        // "B" appears at both ends. indexOf finds the first one, so "B" wraps to "C", and an
        // unknown name returns "".
        List<String> possible_notes = Arrays.asList("B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B");
        if (possible_notes.contains(note)) {
            return possible_notes.get(possible_notes.indexOf(note) + 1);
        }
        return "";
    }

    public String getNoteBelow(String note) {
        String possible_notes[] = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
        int i;
        for (i = 0; i < 12; i++) {
            if (note.equals(possible_notes[i])) {
                break;
            }
        }
        // A name not in the list leaves i at 12 and also returns "B".
        if (i == 0) {
            return possible_notes[11];
        } else {
            return possible_notes[i - 1];
        }
    }


    /**
     * Maps cents linearly to degrees and clamps at ±50 cents to ±68 degrees. For example, 25 cents
     * gives 34.
     */
    public double getNeedleRotation(double cents){
        if(cents >= 50)
            return 68;
        if(cents <= -50)
            return -68;
        return  cents * 68 / 50;
    }

    public void rotateNeedle(ImageView needleImageView, int cents) {

        // The animation sets an absolute rotation target, with 45 degrees added to the needle
        // angle.
        ObjectAnimator animation = ObjectAnimator.ofFloat(needleImageView, "rotation", (float) getNeedleRotation(cents) + 45);
        animation.setDuration(ROTATION_DURATION);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animation);
        animatorSet.start();
        animation.start();
    }
}
