// Stand-in for libVLC's LibVLC (libVLC is served only as Android-native code that cannot load on
// the JVM): the engine instance that players are built on, with the members this add-on calls.
// The stand-in engine has no settings, so the options are not used.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    public LibVLC(Context context, List<String> options) { }

    /** Nothing native is held, so there is nothing to free. */
    public void release() { }
}
