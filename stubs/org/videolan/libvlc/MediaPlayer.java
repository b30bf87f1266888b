// Stand-in for libVLC's MediaPlayer (the native engine cannot load on the JVM). It keeps the
// player's state for real: the time runs with SystemClock while playing and stands still on pause;
// play() reports Buffering at 100 and Playing, or EncounteredError for a file it cannot read, and
// EndReached when a known length is reached while playing. Events arrive on the main looper.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {

    public static class Event {
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int EncounteredError = 3;
        public static final int EndReached = 4;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() { return buffering; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing;
    /** The time at the last play, pause or seek, and the clock then. */
    private long baseTime;
    private long baseClock;

    private final Runnable end = new Runnable() {
        @Override public void run() {
            if (!playing || media == null || media.length <= 0) return;
            baseTime = media.length;
            playing = false;
            send(Event.EndReached, 0f);
        }
    };

    public MediaPlayer(LibVLC libVLC) { }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public IVLCVout getVLCVout() { return vout; }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public void play() {
        if (media == null || playing) return;
        if (!media.readable) {
            send(Event.EncounteredError, 0f);
            return;
        }
        baseClock = SystemClock.elapsedRealtime();
        playing = true;
        send(Event.Buffering, 100f);
        send(Event.Playing, 0f);
        scheduleEnd();
    }

    public void pause() {
        baseTime = getTime();
        baseClock = SystemClock.elapsedRealtime();
        playing = false;
        handler.removeCallbacks(end);
    }

    public void stop() {
        pause();
        baseTime = 0;
    }

    public void release() {
        stop();
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    public boolean isPlaying() { return playing; }

    public long getLength() { return media == null ? 0 : media.length; }

    public long getTime() {
        long t = baseTime + (playing ? SystemClock.elapsedRealtime() - baseClock : 0);
        long len = getLength();
        return len > 0 ? Math.min(t, len) : t;
    }

    public void setTime(long time) {
        baseTime = time;
        baseClock = SystemClock.elapsedRealtime();
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (playing && getLength() > 0) {
            handler.postDelayed(end, Math.max(0, getLength() - getTime()));
        }
    }

    /** The listener is read when the event is delivered, so one removed before then gets none. */
    private void send(final int type, final float buffering) {
        handler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onEvent(new Event(type, buffering));
            }
        });
    }

    /** Nothing is drawn here, so the views and callbacks it is given are not kept. */
    private static class Vout implements IVLCVout {
        @Override public void setVideoView(SurfaceView view) { }
        @Override public void attachViews() { }
        @Override public void detachViews() { }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
    }
}
