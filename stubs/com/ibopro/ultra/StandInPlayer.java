// Stand-in for the loading app's ExoPlayer (a renderer, not rebuilt): a SimpleBasePlayer whose
// state the caller sets, playing the stream's part. It starts BUFFERING, to play, at 0, no video.
package com.ibopro.ultra;

import android.os.Looper;

import com.google.android.exoplayer2.SimpleBasePlayer;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;

public class StandInPlayer extends SimpleBasePlayer {

    private int playbackState = STATE_BUFFERING;
    private boolean playWhenReady = true;
    private long positionMs;
    private int videoWidth;

    public StandInPlayer() {
        super(Looper.getMainLooper());
    }

    public void set(int playbackState, boolean playWhenReady, long positionMs, int videoWidth) {
        this.playbackState = playbackState;
        this.playWhenReady = playWhenReady;
        this.positionMs = positionMs;
        this.videoWidth = videoWidth;
        invalidateState();
    }

    @Override
    protected State getState() {
        return new State.Builder()
                .setAvailableCommands(new Commands.Builder().addAllCommands().build())
                .setPlaylist(ImmutableList.of(new MediaItemData.Builder("stream").build()))
                .setPlaybackState(playbackState)
                .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                // A supplier, so the position stays where the caller put it instead of running on.
                .setContentPositionMs(() -> positionMs)
                .setVideoSize(new VideoSize(videoWidth, videoWidth * 9 / 16))
                .build();
    }
}
