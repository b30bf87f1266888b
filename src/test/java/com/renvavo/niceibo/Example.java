/*
 * Runs the add-on end to end under Robolectric and prints what happens instead of asserting. A
 * movie screen whose player is READY with no video is left for 8 s of main-looper time. If that
 * starts an activity, the started intent is opened as the VLC screen and its title and time text
 * are printed. Then the caching screen is shown while models are inserted each second until finish
 * is called. Timed work only runs as idle moves the main looper's clock on.
 */
package com.renvavo.niceibo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.ibopro.ultra.R;
import com.ibopro.ultra.activities.CachingActivity;
import com.ibopro.ultra.activities.MoviePlayerActivity;
import com.ibopro.ultra.helper.RealmController;
import com.ibopro.ultra.models.MovieModel;
import com.renvavo.niceibo.player.VlcPlayerActivity;
import com.renvavo.niceibo.ui.CachingProgress;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, not a test: the loading app's part under Robolectric. Run it with
 * mvn -B -q test -Dtest=Example [-Dexample.url=URL] [-Dexample.title=TITLE]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Runs every main-looper task that falls due within ms of simulated time; the watchdog, player
     * and indicator timers only advance here.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() {
        // The -D properties replace the stream and title; without them these defaults are used.
        String url = System.getProperty("example.url", "http://localhost:8080/movie/42.mp4");
        String title = System.getProperty("example.title", "Example Movie");

        // The app opens its movie screen, whose player sits READY without video.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MoviePlayerActivity.class)
                .putExtra("url", url).putExtra("title", title);
        MoviePlayerActivity movie = Robolectric.buildActivity(MoviePlayerActivity.class, open)
                .setup().get();
        // READY, play when ready, position 0 and video width 0: a stream that plays but has shown
        // no frame.
        movie.player.set(Player.STATE_READY, true, 0, 0);
        // 8 s is the wait after which the watchdog test expects a handoff, so the next started
        // activity should be the VLC screen.
        idle(8000);
        Intent vlc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Without a started intent there is no VLC screen to open, so the example stops here.
        if (vlc == null) {
            System.out.println("watchdog: no handoff");
            return;
        }
        System.out.println("watchdog: handed " + vlc.getStringExtra(VlcPlayerActivity.EXTRA_URL)
                + " to " + vlc.getComponent().getShortClassName()
                + ", movie screen finishing: " + movie.isFinishing());

        // The handoff intent is replayed as it is, so the VLC screen gets the url, title and
        // position the watchdog put in it.
        VlcPlayerActivity player = Robolectric.buildActivity(VlcPlayerActivity.class, vlc)
                .setup().get();
        idle(3000);
        ViewGroup root = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content))
                .getChildAt(0);
        // The root's third child holds the controls: the title is their first child and the time
        // text their third.
        ViewGroup controls = (ViewGroup) root.getChildAt(2);
        System.out.println("VLC screen: " + ((TextView) controls.getChildAt(0)).getText()
                + " | " + ((TextView) controls.getChildAt(2)).getText());

        // The app's caching screen, while its loader stores 40 models a second.
        Activity caching = Robolectric.buildActivity(CachingActivity.class).setup().get();
        TextView text = caching.findViewById(R.id.caching_progress_text);
        for (int s = 0; s <= 5; s++) {
            System.out.println("caching: " + text.getText().toString().replace('\n', ' '));
            // 40 inserts before each second imitate the loader; the indicator counts what the
            // store holds.
            for (int i = 0; i < 40; i++) RealmController.with().realm.insert(new MovieModel());
            idle(1000);
        }
        // Plays the loader's end, after which the text shows completion.
        CachingProgress.finish(caching);
        System.out.println("caching: " + text.getText());
    }
}
