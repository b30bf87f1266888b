package com.renvavo.niceibo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.ibopro.ultra.App;
import com.ibopro.ultra.activities.LiveActivity;
import com.ibopro.ultra.activities.MoviePlayerActivity;
import com.ibopro.ultra.activities.PlayerScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VlcWatchdogTest {

    private static final String URL = "http://example.test/movie.m3u8";

    /**
     * Gives each screen the url and title extras that PlayerScreen and its subclasses read in
     * onCreate.
     */
    private static <T extends PlayerScreen> ActivityController<T> open(Class<T> screen) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("url", URL).putExtra("title", "Big Movie");
        return Robolectric.buildActivity(screen, i).setup();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Intent started() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent it returns, so each handoff is seen once, and
        // later calls give null until another start.
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean startupLogged(String screen) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("VlcWatchdog")) {
            // Only the prefix is matched, since the measured milliseconds differ from run to run.
            if (l.msg.startsWith("STARTUP " + screen + " first-frame-after-ms=")) return true;
        }
        return false;
    }

    @Test
    public void readyWithoutVideoFor8sHandsOffToVlc() {
        // The watchdog runs only when the test application is App, which registers it in onCreate.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MoviePlayerActivity a = open(MoviePlayerActivity.class).get();
        // READY, playing, 3000 ms in, width 0. Nothing has started after 7 s, the handoff comes in
        // the eighth second, and it carries 3000 as EXTRA_POSITION.
        a.player.set(Player.STATE_READY, true, 3000, 0);
        idle(7);
        assertNull(started());
        idle(1);
        Intent i = started();
        assertEquals(VlcPlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(URL, i.getStringExtra(VlcPlayerActivity.EXTRA_URL));
        assertEquals("Big Movie", i.getStringExtra(VlcPlayerActivity.EXTRA_TITLE));
        assertEquals(3000L, i.getLongExtra(VlcPlayerActivity.EXTRA_POSITION, -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void stuckAndNeverStartedHandOff() {
        // A frozen position while READY and playing: the first tick has nothing to compare with.
        MoviePlayerActivity frozen = open(MoviePlayerActivity.class).get();
        // Width 1280 means a frame exists, but the position stays at 0; the handoff comes between
        // 10 and 11 s.
        frozen.player.set(Player.STATE_READY, true, 0, 1280);
        idle(10);
        assertNull(started());
        idle(1);
        assertEquals(0L, started().getLongExtra(VlcPlayerActivity.EXTRA_POSITION, -1));

        // Buffering without a first frame.
        MoviePlayerActivity buffering = open(MoviePlayerActivity.class).get();
        // Buffering without a frame gets longer: nothing at 44 s, a handoff by 45 s, at position
        // 500.
        buffering.player.set(Player.STATE_BUFFERING, true, 500, 0);
        idle(44);
        assertNull(started());
        idle(1);
        assertEquals(500L, started().getLongExtra(VlcPlayerActivity.EXTRA_POSITION, -1));
        assertTrue(buffering.isFinishing());
    }

    @Test
    public void healthyAndLivePlayersAreOnlyTraced() {
        MoviePlayerActivity movie = open(MoviePlayerActivity.class).get();
        // A frame 2 s in is logged as STARTUP. After that, 60 s of width 0 with a still position
        // bring no handoff.
        idle(2);
        movie.player.set(Player.STATE_READY, true, 1000, 1280);
        idle(1);
        assertTrue(startupLogged("MoviePlayerActivity"));
        movie.player.set(Player.STATE_READY, true, 1000, 0);
        idle(60);
        assertNull(started());
        assertFalse(movie.isFinishing());

        LiveActivity live = open(LiveActivity.class).get();
        // The live screen is not handed off even after 60 s READY without a frame, but its first
        // frame is still logged.
        live.player.set(Player.STATE_READY, true, 0, 0);
        idle(60);
        assertNull(started());
        live.player.set(Player.STATE_READY, true, 4000, 1280);
        idle(1);
        assertTrue(startupLogged("LiveActivity"));
    }

    @Test
    public void pausingStopsTheWatchAndResumingStartsAfresh() {
        ActivityController<MoviePlayerActivity> c = open(MoviePlayerActivity.class);
        c.get().player.set(Player.STATE_READY, true, 3000, 0);
        // 5 s of the 8 s pass before the pause, and 30 s paused start nothing. After resume a full
        // 8 s is needed again, so the count restarts instead of going on from 5.
        idle(5);
        c.pause();
        idle(30);
        assertNull(started());
        c.resume();
        idle(7);
        assertNull(started());
        idle(1);
        assertEquals(URL, started().getStringExtra(VlcPlayerActivity.EXTRA_URL));
    }

    @Test
    public void launchWithoutUrlLeavesTheCallerOpen() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty or null url, or a null caller, returns false without finishing the caller or
        // starting anything.
        assertFalse(VlcFallback.launch(caller, "", "x", 0));
        assertFalse(VlcFallback.launch(caller, null, "x", 0));
        assertFalse(VlcFallback.launch(null, URL, "x", 0));
        assertFalse(caller.isFinishing());
        assertNull(started());
    }
}
