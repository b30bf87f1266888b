/*
 * Plays one stream URL from the launching intent in a full-screen libVLC player, with a bottom bar
 * showing the title, a seek bar and elapsed/total time. onCreate builds the whole view tree in
 * code, creates the LibVLC instance and MediaPlayer, sends video to the SurfaceView, starts
 * playback at the resume position and starts a half-second progress loop on the main-thread
 * handler. Taps and key presses go through togglePlay and seekBy, and each of them calls
 * showControls to restart the four-second hide timer. onDestroy cancels every pending handler
 * callback before it releases the player and then LibVLC.
 */
package com.renvavo.niceibo.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Bundled VLC (libVLC) player, opened as the fallback for playback the app's
 * own player doesn't get going.
 */
public class VlcPlayerActivity extends Activity implements IVLCVout.Callback {

    /**
     * onCreate reads these extras: the URL is required, the title may be null, and the position is
     * in milliseconds, where 0 means start from the beginning.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_POSITION = "position";

    private static final long HIDE_DELAY_MS = 4000L;
    private static final long SEEK_STEP_MS = 10_000L;

    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    private SurfaceView surface;
    private View controls;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ProgressBar spinner;
    /**
     * True while the user drags the seek bar, so progressTick doesn't move the thumb in the middle
     * of a drag.
     */
    private boolean userSeeking;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only posted through showControls, which runs after onCreate has assigned controls.
     */
    private final Runnable hideControls = new Runnable() {
        @Override public void run() {
            controls.setVisibility(View.GONE);
        }
    };

    /**
     * Reposts itself every 500 ms until onDestroy removes it; the seek bar counts whole seconds,
     * so a length of 5,430,000 ms gives a max of 5430.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (mediaPlayer != null && !userSeeking) {
                long len = mediaPlayer.getLength();
                long pos = mediaPlayer.getTime();
                // An unknown length leaves the bar unchanged, and fmt shows a negative length as
                // 0:00:00.
                if (len > 0) {
                    seekBar.setMax((int) (len / 1000));
                    seekBar.setProgress((int) (pos / 1000));
                }
                timeView.setText(fmt(pos) + " / " + fmt(len));
            }
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no URL the activity closes before any view or player exists; the null checks in
        // onDestroy cover this path.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(0xB0000000);
        bar.setPadding(dp(24), dp(12), dp(24), dp(12));

        titleView = new TextView(this);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(18f);
        titleView.setSingleLine(true);
        titleView.setText(getIntent().getStringExtra(EXTRA_TITLE));

        seekBar = new SeekBar(this);
        // Not focusable, so D-pad left and right reach onKeyDown as 10-second seeks instead of
        // nudging the bar.
        seekBar.setFocusable(false);

        timeView = new TextView(this);
        timeView.setTextColor(0xFFFFFFFF);
        timeView.setTextSize(14f);

        bar.addView(titleView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(seekBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(timeView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        controls = bar;
        root.addView(bar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        setContentView(root);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // The fromUser check stops progressTick's own setProgress calls from seeking the
                // player; progress is in seconds, so it is scaled back to milliseconds.
                if (fromUser && mediaPlayer != null) mediaPlayer.setTime(p * 1000L);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { userSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar s) { userSeeking = false; }
        });

        root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlay(); }
        });

        try {
            ArrayList<String> opts = new ArrayList<>();
            // Buffers 3000 ms of network data before playing.
            opts.add("--network-caching=3000");
            // Keep reconnecting flaky live streams rather than ending playback.
            opts.add("--http-reconnect");
            libVLC = new LibVLC(this, opts);
            mediaPlayer = new MediaPlayer(libVLC);
        } catch (Throwable t) {
            Toast.makeText(this, "VLC player unavailable", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override public void onEvent(MediaPlayer.Event e) {
                switch (e.type) {
                    case MediaPlayer.Event.Buffering:
                        // The buffering value is a percentage; the spinner hides only when it
                        // reaches 100.
                        spinner.setVisibility(e.getBuffering() >= 100f ? View.GONE : View.VISIBLE);
                        break;
                    case MediaPlayer.Event.Playing:
                        spinner.setVisibility(View.GONE);
                        break;
                    // An error or the end of the stream closes this screen; no other stream is
                    // tried.
                    case MediaPlayer.Event.EncounteredError:
                        Toast.makeText(VlcPlayerActivity.this,
                                "Playback failed", Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case MediaPlayer.Event.EndReached:
                        finish();
                        break;
                }
            }
        });

        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        // The view must be set before attachViews, and the callback is removed again in onDestroy.
        vlcVout.setVideoView(surface);
        vlcVout.attachViews();
        vlcVout.addCallback(this);

        Media media = new Media(libVLC, Uri.parse(url));
        media.setHWDecoderEnabled(true, false);
        mediaPlayer.setMedia(media);
        // setMedia keeps its own reference to the media, so the local one can be released right
        // away.
        media.release();

        long resumeMs = getIntent().getLongExtra(EXTRA_POSITION, 0L);
        mediaPlayer.play();
        // Seeks after play() so that playback resumes where the other player stopped.
        if (resumeMs > 0) mediaPlayer.setTime(resumeMs);

        showControls();
        handler.post(progressTick);
    }

    /**
     * Both callbacks are left empty because attachViews and detachViews manage the surface.
     */
    @Override public void onSurfacesCreated(IVLCVout vout) { /* surface is attached via views */ }
    @Override public void onSurfacesDestroyed(IVLCVout vout) { /* released in onDestroy */ }

    private void togglePlay() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        else mediaPlayer.play();
        showControls();
    }

    private void showControls() {
        controls.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, HIDE_DELAY_MS);
    }

    /**
     * Clamps the target to the stream: at 3,000 ms a -10,000 step lands on 0; with a length of
     * 600,000 and a time of 595,000, +10,000 gives 605,000, which is clamped to 599,000, one
     * second before the end. With an unknown length, only the lower bound applies.
     */
    private void seekBy(long deltaMs) {
        if (mediaPlayer == null) return;
        long len = mediaPlayer.getLength();
        long target = Math.max(0, mediaPlayer.getTime() + deltaMs);
        if (len > 0) target = Math.min(target, len - 1000);
        mediaPlayer.setTime(target);
        showControls();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled keys return true to consume the event; any other key, such as Back, goes to the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                togglePlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (mediaPlayer != null) mediaPlayer.play();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (mediaPlayer != null) mediaPlayer.pause();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(SEEK_STEP_MS);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-SEEK_STEP_MS);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showControls();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This class has no onResume override, so after a pause playback stays stopped until the
        // user presses play or taps.
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        // Removing everything stops progressTick and hideControls from running against a released
        // player.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            try {
                // The listener is cleared first, so events raised while stopping can't show a
                // toast or call finish again.
                mediaPlayer.setEventListener(null);
                mediaPlayer.stop();
                IVLCVout v = mediaPlayer.getVLCVout();
                v.removeCallback(this);
                v.detachViews();
                mediaPlayer.release();
            } catch (Throwable ignored) {}
            mediaPlayer = null;
        }
        // LibVLC is released only after the player that was built on it.
        if (libVLC != null) {
            try { libVLC.release(); } catch (Throwable ignored) {}
            libVLC = null;
        }
        super.onDestroy();
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: 13 dp at density 1.5 is 19.5, plus 0.5 gives 20.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Formats as hours:minutes:seconds, so 3,725,000 ms gives 3725 s, shown as 1:02:05; a negative
     * value is treated as 0.
     */
    private static String fmt(long ms) {
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}
