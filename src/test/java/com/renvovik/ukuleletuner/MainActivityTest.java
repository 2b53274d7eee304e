/*
 * Drives MainActivity and Tuner under Robolectric with a synthetic microphone. The audio source
 * provider hands each AudioRecord a Tone whose frequency the test sets, and await idles the main
 * looper until the recording thread's posted updates reach the views. Tests cover the ukulele and
 * chromatic displays, reference string playback, the permission and rationale flows, the banner's
 * life cycle, finishing on back or stop, and that a restart leaves a single recording thread. Each
 * activity is built through launch so that tearDown can destroy it and clear the source.
 */
package com.renvovik.ukuleletuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ironsource.mediationsdk.IronSourceBannerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A microphone that hears a sine at {@link #freq} Hz (silence at 0), sampled at 44100 Hz. */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * These fields are written by the test thread and read by the recording thread, so they
         * are volatile to make changes visible between reads.
         */
        volatile double freq;
        volatile AudioRecord record;
        volatile long delay = 5;
        /**
         * Phase carries across calls, so consecutive buffers continue one unbroken sine instead of
         * restarting at zero and jumping at each buffer boundary.
         */
        private double phase;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            for (int i = 0; i < size; i++) {
                // An amplitude of 10000 stays well inside the short range of plus or minus 32767.
                data[offset + i] = (short) (freq == 0 ? 0 : 10000 * Math.sin(phase));
                phase += 2 * Math.PI * freq / 44100;
            }
            try {
                // Pauses each read for delay milliseconds, which paces the recording loop; the
                // restart test raises this to 50.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so a caller stopping the thread still sees it.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    private final Tone tone = new Tone();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Every AudioRecord created during the test gets the shared Tone, and the latest one is
        // kept in tone.record so its recording state can be checked.
        ShadowAudioRecord.setSourceProvider(record -> {
            tone.record = record;
            return tone;
        });
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, so a second destroy is skipped.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Removes the provider so the next test does not start with this test's Tone.
        ShadowAudioRecord.clearSource();
    }

    private MainActivity launch(boolean granted) {
        // Granting before setup means the activity finds the permission already held; without it,
        // the activity asks for it instead.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void startFindsViewsShowsBannerAndRecords() {
        MainActivity activity = launch(true);
        // Runs the work posted to the main looper during startup before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        FrameLayout banner = activity.findViewById(R.id.bannerContainer);
        assertTrue(banner.getChildAt(0) instanceof IronSourceBannerLayout);
        assertEquals("C", text(activity, R.id.button1));
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, tone.record.getRecordingState());
        assertEquals("Started Tuning", ShadowToast.getTextOfLatestToast());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int drawable(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Idles the main looper, where the Tuner posts its updates, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after 15 seconds rather than hanging; the 10 ms sleep gives the recording thread
        // time to deliver new windows between idles.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("the display did not change in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void ukuleleTuningShowsTheClosestStringAndItsTune() throws Exception {
        MainActivity a = launch(true);
        tone.freq = 440;
        // 440 Hz is exactly A4, so the note, octave and both neighbours are fixed; the frequency
        // text may round to one hertz either side.
        await(() -> text(a, R.id.textViewNote).equals("A"));
        assertEquals("4", text(a, R.id.tvOctave));
        assertEquals("G#", text(a, R.id.textViewNoteBelow));
        assertEquals("A#", text(a, R.id.textViewNoteAbove));
        assertTrue(text(a, R.id.textFreq), text(a, R.id.textFreq).matches("4(39|40|41) HZ"));
        for (int id : new int[]{R.id.imgTriangle1, R.id.imgTriangle2, R.id.imgTriangle3}) {
            assertEquals(View.INVISIBLE, a.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgTriangle4).getVisibility());
        assertEquals(R.drawable.needle_in_tune, drawable(a, R.id.imgNeedle));
        assertEquals(R.drawable.triangle_in_tune, drawable(a, R.id.imgTriangle4));

        // 445 Hz is about 19 cents sharp and 452 Hz about 47, and each moves the needle and the
        // fourth triangle into the next tune band.
        tone.freq = 445;
        await(() -> drawable(a, R.id.imgNeedle) == R.drawable.needle_out_tune);
        assertEquals(R.drawable.triangle_out_tune, drawable(a, R.id.imgTriangle4));

        tone.freq = 452;
        await(() -> drawable(a, R.id.imgNeedle) == R.drawable.needle_very_out_tune);
        assertEquals(R.drawable.triangle_very_out_tune, drawable(a, R.id.imgTriangle4));

        // Windows still holding the tone may come through after it stops; then the display stays.
        tone.freq = 0;
        // There are two half-second rounds: the first lets leftover windows drain and be shown,
        // and the second proves that silence then changes nothing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String shown = text(a, R.id.textFreq) + text(a, R.id.textCents);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, text(a, R.id.textFreq) + text(a, R.id.textCents));
        int cents = Integer.parseInt(text(a, R.id.textCents).split(" ")[0]);
        // Rotation is 45 degrees plus 68/50 degrees per cent, so for example 19 cents gives 45 +
        // 25.84 = 70.84.
        assertEquals(45 + cents * 68 / 50f, a.findViewById(R.id.imgNeedle).getRotation(), 0.01);
    }

    @Test
    public void chromaticModeShowsTheNearestNoteWithoutTriangles() throws Exception {
        MainActivity a = launch(true);
        View toggle = a.findViewById(R.id.switch1);
        // Clicking the switch toggles the mode, and its label then names the mode now active.
        toggle.performClick();
        assertEquals(a.getString(R.string.chromatic), ((TextView) toggle).getText().toString());
        // 466.16 Hz is A#4, which chromatic mode names directly without showing any string
        // triangle.
        tone.freq = 466.16;
        await(() -> text(a, R.id.textViewNote).equals("A#"));
        assertEquals("4", text(a, R.id.tvOctave));
        for (int id : new int[]{R.id.imgTriangle1, R.id.imgTriangle2, R.id.imgTriangle3, R.id.imgTriangle4}) {
            assertEquals(View.INVISIBLE, a.findViewById(id).getVisibility());
        }

        toggle.performClick();
        assertEquals(a.getString(R.string.ukulele), ((TextView) toggle).getText().toString());
        // In ukulele mode the same tone reads as A, the nearest string, and the fourth triangle is
        // shown again.
        await(() -> text(a, R.id.textViewNote).equals("A"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgTriangle4).getVisibility());
    }

    @Test
    public void referenceStringButtonsPlayTheirSamples() throws Exception {
        // Launched without permission, so no recording runs while the buttons are pressed.
        MainActivity a = launch(false);
        // soundPool is private, so it is read by reflection to reach its shadow.
        Field field = MainActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(a));
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
        int[] samples = {R.raw.c_string, R.raw.g_string, R.raw.e_string, R.raw.a_string};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertTrue(pool.wasResourcePlayed(samples[i]));
            // The first button's sample plays at a fixed rate other than 1 and the others at
            // normal rate; the comparison is exact.
            assertEquals(i == 0 ? 1.0063947f : 1f, pool.getResourcePlaybacks(samples[i]).get(0).rate, 0);
        }
    }

    @Test
    public void withoutPermissionItIsRequestedAndNothingRecords() throws Exception {
        MainActivity a = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The request code must match the one passed to onRequestPermissionsResult below.
        assertEquals(a.RECORD_PERMISSION_REQUEST, request.requestCode);
        // While permission is missing, no AudioRecord is created and no start toast is shown.
        assertNull(tone.record);
        assertNull(ShadowToast.getTextOfLatestToast());

        // The user grants access in the prompt: recording starts without a relaunch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(a.RECORD_PERMISSION_REQUEST, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Recording starts on its own thread, so the test waits for the AudioRecord to appear.
        await(() -> tone.record != null);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, tone.record.getRecordingState());
    }

    @Test
    public void rationaleDialogOkayRequestsAndCancelOnlyDismisses() {
        // When the system reports that a rationale should be shown, the activity opens the
        // explanation dialog before making any request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        MainActivity a = launch(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.must_grant_access),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After cancel the dialog is closed and getLastRequestedPermission stays null, so no
        // request was made.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(a).getLastRequestedPermission());

        // A fresh activity shows the dialog again, this time to test the positive button.
        controller.pause().stop().destroy();
        a = launch(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bannerShowsOnceLoadedAndGoesOnDestroy() {
        MainActivity a = launch(false);
        FrameLayout container = a.findViewById(R.id.bannerContainer);
        // createBanner returns a hidden banner, so VISIBLE here shows that the activity reacted to
        // the load callback fired from loadBanner.
        View banner = container.getChildAt(0);
        assertTrue(banner instanceof IronSourceBannerLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        controller.pause().stop().destroy();
        // destroyBanner detaches the banner from its container when the activity is destroyed.
        assertNull(banner.getParent());
    }

    @Test
    public void backOrStopFinishesAndStopsRecording() {
        MainActivity a = launch(true);
        // The back key finishes the activity and stops the AudioRecord, announced with a toast.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, tone.record.getRecordingState());
        assertEquals("Stopped Tuning", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        a = launch(true);
        // Clears the start toast so the check below sees only the stop toast.
        ShadowToast.reset();
        // Stopping without pressing back also finishes the activity and ends recording.
        controller.pause().stop();
        assertTrue(a.isFinishing());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, tone.record.getRecordingState());
        assertEquals("Stopped Tuning", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts live threads named AudioRecorder Thread, the name the recording loop runs under.
     */
    private static long recordingThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("AudioRecorder Thread")).count();
    }

    @Test
    public void restartLeavesOneRecordingThreadAndStopEndsIt() throws Exception {
        // Builds a Tuner directly, with no activity, a Graphics given null and an empty update
        // callback.
        Tuner tuner = new Tuner(RuntimeEnvironment.getApplication(), new Graphics(null), () -> { });
        // Slower reads keep the first thread inside a read when the second start arrives.
        tone.delay = 50;
        tuner.startRecording(true);
        await(() -> tone.record != null);
        tuner.startRecording(true);
        Thread.sleep(300);
        // A second start must replace the first loop rather than add a second one.
        assertEquals(1, recordingThreads());
        tuner.stopRecording();
        // The count is taken right after stopRecording returns, so the thread must already have
        // ended by then.
        assertEquals(0, recordingThreads());
    }
}
