package com.renvovik.ukuleletuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.IronSourceBannerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A microphone that hears a sine at {@link #freq} Hz (silence at 0), sampled at 44100 Hz. */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        volatile double freq;
        volatile AudioRecord record;
        private double phase;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) (freq == 0 ? 0 : 10000 * Math.sin(phase));
                phase += 2 * Math.PI * freq / 44100;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    private final Tone tone = new Tone();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        ShadowAudioRecord.setSourceProvider(record -> {
            tone.record = record;
            return tone;
        });
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    private MainActivity launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void startFindsViewsShowsBannerAndRecords() {
        MainActivity activity = launch(true);
        shadowOf(Looper.getMainLooper()).idle();

        FrameLayout banner = activity.findViewById(R.id.bannerContainer);
        assertTrue(banner.getChildAt(0) instanceof IronSourceBannerLayout);
        assertEquals("C", ((android.widget.Button) activity.findViewById(R.id.button1)).getText().toString());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, tone.record.getRecordingState());
        assertEquals("Started Tuning", ShadowToast.getTextOfLatestToast());
    }
}
