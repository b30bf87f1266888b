// Stand-in for libVLC's Media: a uri to play. The length of a local file: uri is read with
// javax.sound.sampled (a WAV); anything else has an unknown length (0), as a live stream does.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class Media {

    /** Length in ms, 0 when unknown. */
    final long length;
    /** False for a file: uri that cannot be read. */
    final boolean readable;

    public Media(LibVLC libVLC, Uri uri) {
        long len = 0;
        boolean ok = true;
        if ("file".equals(uri.getScheme())) {
            try {
                AudioFileFormat f = AudioSystem.getAudioFileFormat(new File(uri.getPath()));
                len = (long) (f.getFrameLength() * 1000.0 / f.getFormat().getFrameRate());
            } catch (Exception e) {
                ok = false;
            }
        }
        length = len;
        readable = ok;
    }

    /** Decoding is not done here, so the choice has no effect. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) { }

    /** The player keeps its own reference; nothing native is held. */
    public void release() { }
}
