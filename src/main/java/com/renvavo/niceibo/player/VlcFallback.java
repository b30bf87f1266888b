package com.renvavo.niceibo.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Re-plays whatever the app was playing in the bundled VLC player (libVLC).
 * Called from the {@link VlcWatchdog} when the app's own player doesn't get
 * a stream going.
 */
public final class VlcFallback {

    private VlcFallback() {}

    /**
     * Finishes {@code activity} and opens {@link VlcPlayerActivity} with the
     * same stream + resume position.
     *
     * @return true if the VLC activity was started (caller should treat the
     *     original player as finished); false if there's nothing to play it.
     */
    public static boolean launch(Activity activity, String contUrl, String title, long positionMs) {
        // Without a URL nothing can be replayed, so the app's own player is left running and false
        // is returned.
        if (activity == null || contUrl == null || contUrl.isEmpty()) return false;
        try {
            Intent i = new Intent(activity, VlcPlayerActivity.class);
            i.putExtra(VlcPlayerActivity.EXTRA_URL, contUrl);
            i.putExtra(VlcPlayerActivity.EXTRA_TITLE, title);
            i.putExtra(VlcPlayerActivity.EXTRA_POSITION, positionMs);
            // The VLC screen is started before this one is finished; if starting throws, the
            // original screen stays open and false is returned.
            activity.startActivity(i);
            activity.finish();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
