/*
 * Shows a progress bar and text on an activity while a caching run is going, and learns how long a
 * run takes for next time. start resets the shared static state, reads the last stored duration
 * and item total from private preferences, and posts a main-thread ticker every 500 ms that blends
 * elapsed time with a reflected item count into a percent and countdown. finish cancels the
 * ticker, stores the measured duration and count when they look meaningful, shows 100% and hides
 * the views 300 ms later. All state is static, so only one run is tracked at a time, and finish
 * measures from the startMs set by the latest start.
 */
package com.renvavo.niceibo.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * "Caching in progress" indicator + a time/percentage estimate.
 *
 * The displayed percent is derived from elapsed time against a duration learned
 * from previous runs (stored in SharedPreferences), optionally combined with the
 * item count read from Realm. The remaining-time estimate is shown alongside.
 */
public final class CachingProgress {

    private static final String PREFS = "rtx_cache_stats";
    /**
     * Used when no duration has been stored yet; start never uses a baseline below 8000 ms.
     */
    private static final long DEFAULT_DURATION_MS = 45000L;
    private static final long TICK_MS = 500L;

    // Realm model class names we count for a best-effort real item count.
    private static final String[] MODELS = {
            "com.ibopro.ultra.models.EPGChannel",
            "com.ibopro.ultra.models.MovieModel",
            "com.ibopro.ultra.models.SeriesModel"
    };

    /**
     * Shared between start, its ticker and finish; stop clears handler and ticker, but startMs
     * stays so finish can measure the run.
     */
    private static Handler handler;
    private static Runnable ticker;
    private static long startMs;
    private static long startCount;
    private static long lastCount;
    private static long lastTickMs;
    private static int shownPercent;
    private static double shownRemaining;

    private CachingProgress() { }

    /**
     * Looks the view id up by name, first in the package that owns the app label resource, then in
     * the app's own package; 0 means not found or failed, and callers treat 0 as a missing view.
     */
    private static int id(Activity a, String name) {
        try {
            Resources r = a.getResources();
            String pkg = a.getPackageName();
            int labelRes = a.getApplicationInfo().labelRes;
            if (labelRes != 0) pkg = r.getResourcePackageName(labelRes);
            int id = r.getIdentifier(name, "id", pkg);
            if (id == 0) id = r.getIdentifier(name, "id", a.getPackageName());
            return id;
        } catch (Throwable t) { return 0; }
    }

    /**
     * Calls stop first so an earlier ticker cannot keep updating; without the progress bar view
     * the method returns quietly and nothing is scheduled.
     */
    public static void start(final Activity a) {
        stop();
        if (a == null) return;
        try {
            final int pid = id(a, "caching_progress");
            final int tid = id(a, "caching_progress_text");
            final ProgressBar bar = pid != 0 ? a.findViewById(pid) : null;
            final TextView txt = tid != 0 ? a.findViewById(tid) : null;
            if (bar == null) return;

            SharedPreferences prefs = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            // For example, a stored 5000 ms run is raised to 8000 ms, so the time-based percent
            // does not race to 95.
            final long duration = Math.max(8000L, prefs.getLong("duration_ms", DEFAULT_DURATION_MS));
            final long priorTotal = prefs.getLong("total_items", 0L);
            startMs = SystemClock.elapsedRealtime();
            shownPercent = 0;
            shownRemaining = duration / 1000.0;
            lastTickMs = 0;
            lastCount = 0;

            bar.setMax(100);
            bar.setProgress(0);
            bar.setVisibility(View.VISIBLE);
            if (txt != null) {
                txt.setVisibility(View.VISIBLE);
                txt.setGravity(Gravity.CENTER);
                txt.setSingleLine(false);
                txt.setMaxLines(3);
                txt.setText(text(0, (long) Math.ceil(duration / 1000.0), 0));
            }

            final Object realm = openRealm();
            // countItems returns -1 when the database cannot be opened, so the clamp makes
            // startCount 0 in that case.
            startCount = Math.max(0, countItems(realm));
            // Real-count mode only when the DB starts well below the last known total.
            final boolean useRealCount =
                    priorTotal > 0 && startCount < priorTotal * 0.3;

            handler = new Handler(Looper.getMainLooper());
            ticker = new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.elapsedRealtime() - startMs;

                    long c = countItems(realm);
                    // lastCount only ever grows, and a failed count (-1) leaves it unchanged.
                    if (c >= 0) lastCount = Math.max(lastCount, c);

                    // Percent target (time-driven baseline)
                    double timePct = Math.min(95.0, elapsed * 100.0 / duration);
                    // Example with duration 45000 and elapsed 60000: (15000 / 5000) + 95 gives 98,
                    // so past the baseline the percent gains one point every 5 s.
                    if (elapsed > duration) {
                        // slower than last run: crawl 95 → 99 maximum
                        timePct = Math.min(99.0, (elapsed - duration) / 5000.0 + 95.0);
                    }
                    double target;
                    if (useRealCount && lastCount > 0) {
                        // real count, capped at 97%, but never below half
                        // of the time-based value
                        double realPct = Math.min(97.0, lastCount * 100.0 / priorTotal);
                        // Example with priorTotal 10000, lastCount 4000 and timePct 90: realPct is
                        // 40, the floor is 45, so the target is 45.
                        target = Math.max(realPct, timePct * 0.5);
                    } else {
                        target = timePct;
                    }
                    // Taking the max with shownPercent keeps the bar from moving backwards, and
                    // the 99 cap leaves 100 for finish alone.
                    int pct = (int) Math.max(shownPercent, Math.min(99.0, target));

                    // Remaining-time estimate from the measured pace so far
                    double estRemaining;
                    if (pct >= 3) {
                        // Extrapolates from the pace so far, e.g. 20000 ms elapsed at 40% gives 20
                        // * 60 / 40 = 30 s; below 3% the division would be too noisy, so the
                        // baseline is used instead.
                        estRemaining = elapsed / 1000.0 * (100 - pct) / pct;
                    } else {
                        estRemaining = duration / 1000.0;
                    }
                    // cap pathological estimates
                    estRemaining = Math.max(1.0, Math.min(estRemaining, 600.0));

                    // Smooth countdown: interpolate remaining between ticks
                    long nowReal = SystemClock.elapsedRealtime();
                    // The first tick subtracts nothing because there is no earlier tick to measure
                    // from.
                    double dt = lastTickMs == 0 ? 0 : (nowReal - lastTickMs) / 1000.0;
                    lastTickMs = nowReal;
                    // Because of the min, the shown countdown never rises: it falls by the real
                    // time passed or drops straight to a lower estimate, and it never shows less
                    // than 1 s.
                    shownRemaining = Math.max(1.0, Math.min(shownRemaining - dt, estRemaining));

                    shownPercent = pct;
                    bar.setProgress(pct);
                    if (txt != null) {
                        // Items are shown in real-count mode or once the count has changed since
                        // start; passing 0 makes text leave the count out.
                        txt.setText(text(pct, (long) Math.ceil(shownRemaining),
                                (useRealCount || lastCount != startCount) ? lastCount : 0));
                    }
                    // After stop clears handler, a tick that is already running does not
                    // reschedule itself.
                    if (handler != null) handler.postDelayed(this, TICK_MS);
                }
            };
            handler.post(ticker);
        } catch (Throwable ignored) { }
    }

    /**
     * Stops the ticker before anything else so it cannot overwrite the final 100% text.
     */
    public static void finish(final Activity a) {
        stop();
        if (a == null) return;
        try {
            int pid = id(a, "caching_progress");
            int tid = id(a, "caching_progress_text");
            final ProgressBar bar = pid != 0 ? a.findViewById(pid) : null;
            final TextView txt = tid != 0 ? a.findViewById(tid) : null;
            if (bar == null) return;

            // Persist the observed duration + item count as the learned
            // baseline for the next caching run.
            try {
                long measured = SystemClock.elapsedRealtime() - startMs;
                long items = countItems(openRealm());
                // Only runs longer than 3 s with a nonzero count replace the stored baseline, and
                // the new values overwrite the old ones rather than being averaged.
                if (measured > 3000 && items > 0) {
                    SharedPreferences prefs = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
                    // Use the value directly (latest = truth).
                    prefs.edit()
                            .putLong("duration_ms", measured)
                            .putLong("total_items", items)
                            .apply();
                }
            } catch (Throwable ignored) { }

            bar.setProgress(100);
            if (txt != null) txt.setText("Caching complete - 100%");
            // Hides both views after 300 ms so the completed state is visible briefly.
            bar.postDelayed(new Runnable() {
                @Override public void run() {
                    bar.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
            }, 300);
        } catch (Throwable ignored) { }
    }

    /**
     * The %,d pattern with Locale.US groups thousands with commas, e.g. 12345 becomes 12,345; an
     * item count of 0 omits that part.
     */
    private static String text(int pct, long remaining, long items) {
        StringBuilder sb = new StringBuilder("Caching, please wait... ").append(pct).append('%');
        sb.append("\nAbout ").append(remaining).append("s left");
        if (items > 0) {
            sb.append("  •  ").append(String.format(Locale.US, "%,d", items)).append(" items loaded");
        }
        return sb.toString();
    }

    /**
     * Gets the database object by reflection through a static with() and a public realm field; any
     * failure returns null, which countItems reports as -1.
     */
    private static Object openRealm() {
        try {
            Class<?> controller = Class.forName("com.ibopro.ultra.helper.RealmController");
            Object instance = controller.getMethod("with").invoke(null);
            return controller.getField("realm").get(instance);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sums the count of every listed model; a model whose class or query fails adds nothing, and
     * -1 is returned only for a null handle or when no where(Class) method exists.
     */
    private static long countItems(Object realm) {
        if (realm == null) return -1;
        try {
            Method where = realm.getClass().getMethod("where", Class.class);
            long total = 0;
            for (String model : MODELS) {
                try {
                    Class<?> cls = Class.forName(model);
                    Object query = where.invoke(realm, cls);
                    Method count = query.getClass().getMethod("count");
                    total += ((Number) count.invoke(query)).longValue();
                } catch (Throwable ignored) { }
            }
            return total;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Safe to call when nothing is running; clearing handler is also what stops a running ticker
     * from reposting itself.
     */
    private static void stop() {
        if (handler != null && ticker != null) {
            try { handler.removeCallbacks(ticker); } catch (Throwable ignored) { }
        }
        handler = null;
        ticker = null;
    }
}
