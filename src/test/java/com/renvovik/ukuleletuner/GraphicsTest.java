/*
 * Pins Graphics' pitch arithmetic on frequencies built from exact cent offsets. It covers where
 * note names and octaves change, how cents are rounded in each mode, note neighbours across the
 * octave boundary, and the needle angle limit.
 */
package com.renvovik.ukuleletuner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GraphicsTest {

    private final Graphics gfx = new Graphics(null);

    /** The frequency that lies the given cents above C of the given octave. */
    private static double at(int octave, double cents) {
        // C4 is 261.6255653 Hz, so for example at(4, 900) gives 440 Hz, which is A4.
        return 261.6255653 * Math.pow(2, octave - 4 + cents / 1200);
    }

    @Test
    public void noteBandsTurnFiftyCentsFromEachSemitone() {
        assertEquals("G#", gfx.getNote(at(4, 848)));
        assertEquals("A", gfx.getNote(at(4, 852)));
        assertEquals("C", gfx.getNote(at(4, 48)));
        assertEquals("C#", gfx.getNote(at(4, 52)));
        assertEquals("", gfx.getNote(0));
    }

    @Test
    public void octaveAndCentsTurnAt1150Cents() {
        double below = at(3, 1148);
        assertEquals("B", gfx.getNote(below));
        assertEquals(3, gfx.getOctave(below));
        assertEquals(48, gfx.getCentsChromatic(below));

        double above = at(3, 1152);
        assertEquals("C", gfx.getNote(above));
        assertEquals(4, gfx.getOctave(above));
        assertEquals(-48, gfx.getCentsChromatic(above));
    }

    @Test
    public void ukuleleCentsAreTruncatedTowardZero() {
        // 445 Hz is about 19.56 cents above A4 and 435 Hz about 19.79 below, so both truncate to
        // 19 in size.
        assertEquals(19, gfx.getCentsUkulele(445));
        assertEquals(-19, gfx.getCentsUkulele(435));
        assertEquals(0, gfx.getCentsUkulele(0));
    }

    @Test
    public void notesAboveAndBelowWrapAroundTheOctave() {
        assertEquals("C", gfx.getNoteAbove("B"));
        assertEquals("B", gfx.getNoteBelow("C"));
    }

    @Test
    public void needleRotationIsClampedAt68Degrees() {
        // 25 cents times 68/50 gives 34 degrees; 80 cents would give 108.8 and is cut to 68.
        assertEquals(34, gfx.getNeedleRotation(25), 1e-9);
        assertEquals(68, gfx.getNeedleRotation(80), 1e-9);
        assertEquals(-68, gfx.getNeedleRotation(-50), 1e-9);
    }
}
