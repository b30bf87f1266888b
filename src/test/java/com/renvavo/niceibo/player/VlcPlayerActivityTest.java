package com.renvavo.niceibo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VlcPlayerActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A silent 8 kHz WAV of the given length. */
    private String wav(int seconds) throws Exception {
        // TemporaryFolder.newFile fails when the name already exists, so a test may call this only
        // once.
        File f = tmp.newFile("clip.wav");
        AudioFormat fmt = new AudioFormat(8000f, 8, 1, true, false);
        // 8 kHz, 8-bit mono is one byte per frame, so 8000 zero bytes make one second; wav(15)
        // gives a 15 s clip.
        byte[] data = new byte[8000 * seconds];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), fmt, data.length),
                AudioFileFormat.Type.WAVE, f);
        return "file://" + f.getAbsolutePath();
    }

    /** Opens the VLC screen with the intent that VlcFallback.launch starts. */
    private ActivityController<VlcPlayerActivity> open(String url, String title, long pos) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // launch must accept the url and finish the caller; the next started activity is the
        // intent it built.
        assertTrue(VlcFallback.launch(caller, url, title, pos));
        assertTrue(caller.isFinishing());
        Intent i = shadowOf(caller.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(VlcPlayerActivity.class, i).setup();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The root's children: surface, spinner, then the controls (title, seek bar, time). */
    private static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ViewGroup controls(Activity a) { return (ViewGroup) root(a).getChildAt(2); }

    private static String time(Activity a) {
        return ((TextView) controls(a).getChildAt(2)).getText().toString();
    }

    private static void key(Activity a, int code) {
        // Calls the activity's handler directly, so no view focus or key dispatch is involved.
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void playsFromResumePositionToTheEndAndCloses() throws Exception {
        // Resuming at 2000 ms of a 15 s clip: the text starts at 0:00:02, and the bar counts whole
        // seconds, max 15 and progress 2.
        VlcPlayerActivity a = open(wav(15), "Big Movie", 2000).get();
        assertEquals("Big Movie", ((TextView) controls(a).getChildAt(0)).getText().toString());
        // The second child is the spinner, hidden once playback has begun.
        assertEquals(View.GONE, root(a).getChildAt(1).getVisibility());
        assertEquals("0:00:02 / 0:00:15", time(a));
        SeekBar bar = (SeekBar) controls(a).getChildAt(1);
        assertEquals(15, bar.getMax());
        assertEquals(2, bar.getProgress());

        idle(5000);
        assertEquals("0:00:07 / 0:00:15", time(a));
        assertFalse(a.isFinishing());
        idle(8000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void controlsToggleSeekClampAndHide() throws Exception {
        ActivityController<VlcPlayerActivity> c = open(wav(15), "T", 0);
        VlcPlayerActivity a = c.get();
        View controls = controls(a);

        // After the center key, 3 s of idling leave the time at 0:00:00, so playback is paused.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        idle(3000);
        assertEquals("0:00:00 / 0:00:15", time(a));
        // Key 126 restarts the clock: one second later the text reads 0:00:01.
        key(a, 126);
        idle(1000);
        assertEquals("0:00:01 / 0:00:15", time(a));
        key(a, 127);
        // From key 127 until the space key, the time only changes by seeks; 215 still shows 9 s
        // after several seconds of idling. DPAD_RIGHT moves 10 s, from 1 to 11.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(500);
        assertEquals("0:00:11 / 0:00:15", time(a));
        // Fast-forward from 11 s lands at 14 s, short of the 15 s end.
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        idle(500);
        assertEquals("0:00:14 / 0:00:15", time(a));
        // Left then rewind from 14 s would go below zero; the time is clamped at 0:00:00.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        idle(500);
        assertEquals("0:00:00 / 0:00:15", time(a));

        SeekBar bar = (SeekBar) controls(a).getChildAt(1);
        // Calls the bar's listener as a user drag would; since the bar counts seconds, progress 9
        // seeks to 9 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 9, true);
        idle(500);
        assertEquals("0:00:09 / 0:00:15", time(a));

        assertEquals(View.VISIBLE, controls.getVisibility());
        // Left alone a further 3.5 s, the controls hide, and DPAD_UP shows them again.
        idle(3500);
        assertEquals(View.GONE, controls.getVisibility());
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, controls.getVisibility());

        key(a, KeyEvent.KEYCODE_SPACE);
        // While the activity is paused, 2 s pass without the time moving. After resume and a click
        // on the root, 2.5 s take it from 9 to 11 s.
        c.pause();
        idle(2000);
        assertEquals("0:00:09 / 0:00:15", time(a));
        c.resume();
        root(a).performClick();
        // The text refreshes every 500 ms, whatever the phase of the click.
        idle(2500);
        assertEquals("0:00:11 / 0:00:15", time(a));
    }

    @Test
    public void errorPathsClose() {
        // Without EXTRA_URL the screen finishes during setup, before any player event.
        VlcPlayerActivity noUrl = Robolectric.buildActivity(VlcPlayerActivity.class,
                new Intent().putExtra(VlcPlayerActivity.EXTRA_TITLE, "x")).setup().get();
        assertTrue(noUrl.isFinishing());

        VlcPlayerActivity missing = open("file:///no/such/clip.wav", "x", 0).get();
        assertTrue(missing.isFinishing());
        assertEquals("Playback failed", ShadowToast.getTextOfLatestToast());
    }
}
