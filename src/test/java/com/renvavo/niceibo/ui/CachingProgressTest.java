package com.renvavo.niceibo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ibopro.ultra.R;
import com.ibopro.ultra.activities.CachingActivity;
import com.ibopro.ultra.helper.RealmController;
import com.ibopro.ultra.models.EPGChannel;
import com.ibopro.ultra.models.MovieModel;
import com.ibopro.ultra.models.SeriesModel;

import io.realm.Realm;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachingProgressTest {

    /**
     * The same store the indicator counts, reached through RealmController's single instance.
     */
    private final Realm realm = RealmController.with().realm;

    @Before
    public void emptyStore() {
        realm.deleteAll();
    }

    private static SharedPreferences stats() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("rtx_cache_stats", Activity.MODE_PRIVATE);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.caching_progress_text)).getText().toString();
    }

    private static ProgressBar bar(Activity a) {
        return (ProgressBar) a.findViewById(R.id.caching_progress);
    }

    @Test
    public void showsProgressTimeLeftItemsAndCompletion() {
        Activity a = Robolectric.buildActivity(CachingActivity.class).setup().get();
        // With no stored duration the estimate is 45 s: 0% and about 45 s left.
        assertEquals("Caching, please wait... 0%\nAbout 45s left", text(a));

        idle(10_000);
        // 10 s of 45 is 22% (10/45 = 0.22), and 45 - 10 leaves 35 s.
        assertEquals(22, bar(a).getProgress());
        assertEquals("Caching, please wait... 22%\nAbout 35s left", text(a));

        realm.insert(new EPGChannel());
        realm.insert(new MovieModel());
        realm.insert(new SeriesModel());
        idle(500);
        // One object of each model class counts as 3 items, appended after two spaces and a
        // bullet.
        assertTrue(text(a), text(a).endsWith("  •  3 items loaded"));

        CachingProgress.finish(a);
        assertEquals("Caching complete - 100%", text(a));
        assertEquals(100, bar(a).getProgress());
        // 10 s plus 500 ms were idled before finish, so the stored duration lies in [10500,
        // 11000); the 3 counted items become total_items. 300 ms later both views are gone.
        long measured = stats().getLong("duration_ms", 0);
        assertTrue(String.valueOf(measured), measured >= 10_500 && measured < 11_000);
        assertEquals(3L, stats().getLong("total_items", 0));
        idle(300);
        assertEquals(View.GONE, bar(a).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.caching_progress_text).getVisibility());
    }

    @Test
    public void learnedDurationFloorRealCountAndEmptyFinish() {
        // A stored 4 s run is taken as 8 s: halfway after 4 s, not crawling past 95%.
        stats().edit().putLong("duration_ms", 4000).commit();
        Activity quick = Robolectric.buildActivity(CachingActivity.class).setup().get();
        idle(4000);
        assertEquals(50, bar(quick).getProgress());

        // The store starts below 30% of the last total: the count leads the clock.
        stats().edit().putLong("duration_ms", 45_000).putLong("total_items", 1000).commit();
        Activity recache = Robolectric.buildActivity(CachingActivity.class).setup().get();
        // 600 of the last run's 1000 items give 60%, far ahead of 1 s of a 45 s clock.
        for (int i = 0; i < 600; i++) realm.insert(new MovieModel());
        idle(1000);
        assertEquals("Caching, please wait... 60%\nAbout 1s left  •  600 items loaded", text(recache));

        // Nothing stored: finish learns nothing.
        realm.deleteAll();
        // With the stats cleared and the store empty, finish sees zero items; the text still
        // completes, but duration_ms is not written.
        stats().edit().clear().commit();
        Activity empty = Robolectric.buildActivity(CachingActivity.class).setup().get();
        idle(5000);
        CachingProgress.finish(empty);
        assertEquals("Caching complete - 100%", text(empty));
        assertFalse(stats().contains("duration_ms"));
    }
}
