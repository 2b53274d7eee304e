/*
 * Runs the single tuner screen. It wires four string buttons to sound samples played through a
 * SoundPool, asks for microphone permission, and starts a Tuner. The Tuner calls back from its
 * recording thread after each frequency estimate. That callback is posted to the UI thread, where
 * updateViews reads the latest frequency and uses Graphics to turn it into note, octave, cents,
 * needle angle and colours. A switch picks chromatic or ukulele mode on the Tuner, and the
 * lifecycle callbacks keep Ads informed of visibility and stop recording when the screen stops.
 */
package com.renvovik.ukuleletuner;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ironsource.mediationsdk.IronSource;

public class MainActivity extends AppCompatActivity {

    // UI related instance variables
    private Button[] noteButtons;
    /**
     * Array position, not view id, is what updateViews uses: index 0 holds imgTriangle2 and index
     * 1 holds imgTriangle1, so the index from gfx.getUkuleleIndex must match this order.
     */
    private ImageView[] triangles;

    // Function related instance variables
    private SoundPool soundPool;
    /**
     * SoundPool sample ids in the same order as noteButtons, so sounds[i] is played for
     * noteButtons[i].
     */
    private final int[] sounds = new int[4];

    // Instance to do calculations on the recording signal
    private Tuner tuner;
    private Graphics gfx;
    private Ads ads;

    //request code for permissions
    final int RECORD_PERMISSION_REQUEST = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must follow setContentView, because loadViews looks up views in that layout.
        loadViews();

        // The permission request is asynchronous, so startRecording below checks again and does
        // nothing if access is still not granted; onRequestPermissionsResult starts it later.
        if (!checkRecordPermissionGranted()) {
            requestRecordPermission();
        }
        FrameLayout bannerLayout = findViewById(R.id.bannerContainer);
        gfx = new Graphics(tuner);
        ads = new Ads(this, bannerLayout);
        // The Tuner runs this on its recording thread, so the real work is posted with
        // runOnUiThread, because views may only be changed on the main thread.
        Runnable updateViewsFunction = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        };
        tuner = new Tuner(getApplicationContext(), gfx, updateViewsFunction);
        tuner.startRecording(this.checkRecordPermissionGranted());
    }

    private void loadViews() {
        noteButtons = new Button[]{
                findViewById(R.id.button1),
                findViewById(R.id.button2),
                findViewById(R.id.button3),
                findViewById(R.id.button4)
        };

        for (Button b : noteButtons) {
            b.setOnClickListener(noteButtonListener);
        }

        triangles = new ImageView[]{
                findViewById(R.id.imgTriangle2),
                findViewById(R.id.imgTriangle1),
                findViewById(R.id.imgTriangle3),
                findViewById(R.id.imgTriangle4)
        };

        // Marks the samples as music media playback.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Four streams let all four string samples sound at the same time.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(audioAttributes)
                .build();
        // load returns the sample id at once while loading continues in the background; priority 0
        // is passed for every sample.
        sounds[0] = soundPool.load(this, R.raw.c_string, 0);
        sounds[1] = soundPool.load(this, R.raw.g_string, 0);
        sounds[2] = soundPool.load(this, R.raw.e_string, 0);
        sounds[3] = soundPool.load(this, R.raw.a_string, 0);
    }

    //Triggers for clicks
    public void onClick(View v) {
        // Only the mode switch is handled here; for any other view this method does nothing.
        if (v.getId() == R.id.switch1) {
            SwitchCompat toggle = (SwitchCompat) v;

            // Checked means chromatic mode; the switch label always names the mode now in effect.
            if (toggle.isChecked()) {
                toggle.setText(getResources().getString(R.string.chromatic));
                tuner.setTuningModeChromatic(true);
            } else {
                tuner.setTuningModeChromatic(false);
                toggle.setText(getResources().getString(R.string.ukulele));
            }
        }
    }

    public boolean checkRecordPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRecordPermission() {
        // When a rationale should be shown, a dialog explains first; Okay makes the same request
        // as the else branch, and Cancel only dismisses, leaving the microphone unrequested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(this.getResources().getString(R.string.permission_needed))
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                    RECORD_PERMISSION_REQUEST);
                        }
                    })
                    .setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setMessage(this.getResources().getString(R.string.must_grant_access))
                    .create();
            dialog.show();
        } else {
            // request permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_PERMISSION_REQUEST) {
            tuner.startRecording(checkRecordPermissionGranted());
        }
    }

    private void updateViews() {
        // This default is what gets recoloured in chromatic mode, even though every triangle is
        // hidden there.
        ImageView ivTriangle = triangles[0];
        // The frequency is truncated to whole hertz before every Graphics call; for example, 440.7
        // becomes 440.
        int freq = (int) tuner.getFreq();
        int cents;
        String musicalNote;
        String octave;
        if (tuner.isTuningModeChromatic()) {
            musicalNote = gfx.getNote(freq);
            octave = Integer.toString(gfx.getOctave(freq));
            cents = gfx.getCentsChromatic(freq);
        } else {
            musicalNote = gfx.getClosestUkuleleNote(freq);
            octave = Integer.toString(gfx.getClosestUkuleleOctave(freq));
            cents = gfx.getCentsUkulele(freq);
        }

        ((TextView) findViewById(R.id.textCents)).setText(cents + " c");
        ((TextView) findViewById(R.id.textFreq)).setText(freq + " HZ");
        ((TextView) findViewById(R.id.textViewNote)).setText(musicalNote);
        ((TextView) findViewById(R.id.textViewNoteAbove)).setText(gfx.getNoteAbove(musicalNote));
        ((TextView) findViewById(R.id.textViewNoteBelow)).setText(gfx.getNoteBelow(musicalNote));
        ((TextView) findViewById(R.id.tvOctave)).setText(octave);

        if (tuner.isTuningModeChromatic()) {
            for (ImageView im : triangles) {
                im.setVisibility(View.INVISIBLE);
            }
        } else {
            // Only the triangle at the ukulele index stays visible, matched by id against the
            // others.
            int index = gfx.getUkuleleIndex(freq);
            ivTriangle = triangles[index];
            for (ImageView im : triangles) {
                if (im.getId() != triangles[index].getId()) {
                    im.setVisibility(View.INVISIBLE);
                } else {
                    im.setVisibility(View.VISIBLE);
                }
            }
        }

        ImageView ivNeedle = findViewById(R.id.imgNeedle);
        // Colour bands by absolute cents: 25 or more is very out of tune, 10 to 24 is out of tune,
        // under 10 is in tune. For example, -12 gives the out-of-tune needle and triangle.
        if (Math.abs(cents) >= 25) {
            ivNeedle.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.needle_very_out_tune));
            ivTriangle.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.triangle_very_out_tune));
        } else if (Math.abs(cents) >= 10) {
            ivNeedle.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.needle_out_tune));
            ivTriangle.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.triangle_out_tune));
        } else {
            ivNeedle.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.needle_in_tune));
            ivTriangle.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.triangle_in_tune));
        }
        // The needle is rotated after its drawable is swapped, so the new image takes the angle
        // for the current cents.
        gfx.rotateNeedle(ivNeedle, cents);
    }

    // Plays the string sound of the pressed note button
    View.OnClickListener noteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The loop leaves buttonPressed at the index of the clicked button, which is also its
            // index in sounds.
            int buttonPressed = 0;
            for (; buttonPressed < noteButtons.length; buttonPressed++) {
                if (v.getId() == noteButtons[buttonPressed].getId()) {
                    break;
                }
            }

            float rate = 1;
            // The C string sample is played back slightly faster
            if (buttonPressed == 0) {
                rate = 1.0063947F;
            }

            // Both volumes are 1, priority is 0, and a loop of 0 plays the sample once at the
            // chosen rate.
            soundPool.play(sounds[buttonPressed], 1, 1, 0, 0, rate);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and stops recording, but the event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            tuner.stopRecording();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Stopping finishes the activity, releases the SoundPool and stops recording. Coming back
        // therefore needs a fresh onCreate, which builds a new SoundPool and Tuner.
        ads.setActivityVisible(false);
        finish();
        soundPool.release();
        tuner.stopRecording();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Ads is told the screen is hidden before super.onPause, and IronSource gets its pause
        // callback afterwards.
        ads.setActivityVisible(false);
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        // Ads is marked visible again, and IronSource is resumed after super.onResume.
        ads.setActivityVisible(true);
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Ads releases its resources before the activity is destroyed.
        ads.destroy();
        super.onDestroy();
    }

}
