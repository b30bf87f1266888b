// Stand-in for libVLC's IVLCVout: where a player draws.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

/**
 * Declares only these five methods; libVLC's IVLCVout also has others, such as setWindowSize and
 * setSubtitlesView.
 */
public interface IVLCVout {

    interface Callback {
        void onSurfacesCreated(IVLCVout vout);
        void onSurfacesDestroyed(IVLCVout vout);
    }

    void setVideoView(SurfaceView view);
    void attachViews();
    void detachViews();
    void addCallback(Callback callback);
    void removeCallback(Callback callback);
}
