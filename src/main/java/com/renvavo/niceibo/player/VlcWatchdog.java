package com.renvavo.niceibo.player;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.Player;

/**
 * Observes the app's ExoPlayer from outside via reflection, using
 * playbackState / playWhenReady / position / videoSize.
 *
 * Evaluated once per second while an app player screen is resumed:
 *   healthy    = videoSize.width > 0 && position > 0               -> stop
 *   stuck      = isReady && playWhenReady && position not advancing
 * If the player sat READY without video for READY_NO_VIDEO_LIMIT_S ticks,
 * was stuck for STUCK_LIMIT_S ticks, or never got healthy within
 * NEVER_STARTED_LIMIT_S ticks, hand off to VLC with the same URL/position.
 */
public final class VlcWatchdog implements Application.ActivityLifecycleCallbacks {

    // Thresholds in 1s ticks.
    private static final int READY_NO_VIDEO_LIMIT_S = 8;
    private static final int STUCK_LIMIT_S = 10;   // ready + positionNotAdvancing while playWhenReady
    private static final int NEVER_STARTED_LIMIT_S = 45;           // no first frame ever (cap = worst case)

    /**
     * Matched by exact class name, so subclasses or renamed classes are not watched.
     */
    private static final String[] WATCHED = {
        "com.ibopro.ultra.activities.MoviePlayerActivity",
        "com.ibopro.ultra.activities.SeriesPlayerActivity",
        "com.ibopro.ultra.activities.mobile.MovieMobilePlayer",
        "com.ibopro.ultra.activities.mobile.SeriesMobilePlayer",
    };

    /**
     * Measurement-only targets: observed and traced with the same rule as
     * WATCHED, but never handed off to VLC.
     */
    private static final String[] MEASURE_ONLY = {
        "com.ibopro.ultra.activities.LiveActivity",
        "com.ibopro.ultra.activities.LiveChannelActivity",
        "com.ibopro.ultra.activities.mobile.LiveMobileActivity",
        "com.ibopro.ultra.activities.mobile.LiveChannelMobileActivity",
    };

    private static final String[] URL_FIELDS = {"cont_url", "contentUrl"};
    private static final String[] TITLE_FIELDS = {"movie_name", "series_name", "name"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity current;
    private Runnable tick;

    public static void register(Application app) {
        try {
            app.registerActivityLifecycleCallbacks(new VlcWatchdog());
        } catch (Throwable ignored) {
            // Never let the watchdog break the app.
        }
    }

    /**
     * Measure-only names count as watched, so they are observed too; whether to hand off is
     * decided separately.
     */
    private static boolean isWatched(Activity a) {
        String cn = a.getClass().getName();
        for (String w : WATCHED) if (w.equals(cn)) return true;
        return isMeasureOnly(a);
    }

    /** Measurement-only targets never trigger the VLC handoff. */
    private static boolean isMeasureOnly(Activity a) {
        String cn = a.getClass().getName();
        for (String w : MEASURE_ONLY) if (w.equals(cn)) return true;
        return false;
    }

    /**
     * A repeat resume of the same activity keeps its running tick. A different activity replaces
     * the previous observation.
     */
    @Override public void onActivityResumed(final Activity a) {
        if (!isWatched(a) || a == current) return;
        stop();
        current = a;
        tick = new Runnable() {
            private int readyNoVideo;
            private long lastPos = -1;
            private int sinceStart;   // ticks since this player object was first seen
            private Object lastPlayer;
            private int stuck;
            private final boolean measureOnly = isMeasureOnly(a);
            private final long startMs = SystemClock.elapsedRealtime();
            @Override public void run() {
                // A stale tick stops without rescheduling once another screen has taken over or
                // this one is finishing.
                if (current != a || a.isFinishing()) return;
                try {
                    // getField sees only public fields, inherited ones included. A missing field
                    // throws and disables the watchdog below.
                    Object player = field(a, "player");
                    // A new player object resets the observation window.
                    if (player != lastPlayer) {
                        lastPlayer = player; sinceStart = 0; stuck = 0; lastPos = -1;
                        readyNoVideo = 0;
                    }
                    // While no player exists, no counter advances, so neverStarted counts only
                    // ticks that had a player.
                    if (player != null) {
                        // Methods are looked up on the Player interface, so the calls work
                        // whatever the concrete player class is.
                        Class<?> pc = Class.forName("com.google.android.exoplayer2.Player");
                        int state = ((Integer) call(pc, player, "getPlaybackState")).intValue();
                        boolean pwr = ((Boolean) call(pc, player, "getPlayWhenReady")).booleanValue();
                        long pos = ((Number) call(pc, player, "getCurrentPosition")).longValue();
                        Object vs = call(pc, player, "getVideoSize");
                        // A null video size counts as no video.
                        int vw = (vs == null) ? 0
                                : vs.getClass().getField("width").getInt(vs);

                        sinceStart++;

                        // READY without any video width.
                        if (state == Player.STATE_READY) readyNoVideo += (vw > 0) ? 0 : 1;

                        // Count ticks where the player is READY and should play,
                        // but the position hasn't moved; anything else resets.
                        boolean noAdvance = (state == Player.STATE_READY && pwr && pos == lastPos);
                        // The first tick never counts, because lastPos starts at -1. Position
                        // 12000 on two ticks while READY and playing gives stuck 1; any movement
                        // resets it to 0.
                        stuck = noAdvance ? stuck + 1 : 0;
                        lastPos = pos;

                        Log.d("VlcWatchdog", "state=" + state + " pwr=" + pwr
                                + " pos=" + pos + " w=" + vw + " stuck=" + stuck
                                + " rnv=" + readyNoVideo + " t=" + sinceStart);

                        // Healthy: a real frame is on screen.
                        if (vw > 0 && pos > 0) {
                            Log.i("VlcWatchdog", "STARTUP " + a.getClass().getSimpleName()
                                    + " first-frame-after-ms="
                                    + (SystemClock.elapsedRealtime() - startMs));
                            // Clearing current ends this observation. Only a later resume starts a
                            // new one.
                            current = null;
                            return;
                        }

                        // Measurement-only targets keep observing the same rule
                        // (startup trace above still fires) but never hand off.
                        if (measureOnly) {
                            handler.postDelayed(this, 1000L);
                            return;
                        }
                        // readyNoVideo resets only for a new player, so READY ticks without video
                        // add up even when they are not consecutive.
                        boolean readyStuck = readyNoVideo >= READY_NO_VIDEO_LIMIT_S;
                        boolean neverStarted = sinceStart >= NEVER_STARTED_LIMIT_S;

                        if (readyStuck || stuck >= STUCK_LIMIT_S || neverStarted) {
                            current = null;
                            String url = str(a, URL_FIELDS);
                            String title = str(a, TITLE_FIELDS);
                            // VLC resumes at the last position read. The return value is ignored;
                            // on failure this screen simply stays unwatched.
                            VlcFallback.launch(a, url, title, pos);
                            // VlcFallback finishes `a` itself.
                            return;
                        }
                    }
                } catch (Throwable t) {
                    // A changed field/class just disables the watchdog for this screen.
                    Log.w("VlcWatchdog", "disabled: " + t);
                    current = null;
                    return;
                }
                handler.postDelayed(this, 1000L);
            }
        };
        handler.postDelayed(tick, 1000L);
    }

    /**
     * Clearing current also makes an already dequeued tick fail its check.
     */
    private void stop() {
        if (tick != null) handler.removeCallbacks(tick);
        tick = null;
        current = null;
    }

    /**
     * Leaving the screen cancels the pending tick. Coming back starts with fresh counters.
     */
    @Override public void onActivityPaused(Activity a) { if (a == current) stop(); }
    @Override public void onActivityDestroyed(Activity a) { if (a == current) stop(); }
    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }

    // --- Reflection helpers ---------------------------------------------------

    private static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    /**
     * Returns the first non-empty String field among names, skipping missing and non-String
     * fields. Returns "" when none match, which VlcFallback rejects.
     */
    private static String str(Object o, String[] names) {
        for (String n : names) {
            try {
                Object v = field(o, n);
                if (v instanceof String && !((String) v).isEmpty()) return (String) v;
            } catch (Throwable ignored) { }
        }
        return "";
    }

    private static Object call(Class<?> base, Object o, String method) throws Exception {
        return base.getMethod(method).invoke(o);
    }
}
