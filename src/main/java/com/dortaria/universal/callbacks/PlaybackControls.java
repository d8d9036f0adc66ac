/*
 * Controls for stopping playback and reading the shuffle setting.
 */
package com.dortaria.universal.callbacks;

public interface PlaybackControls {
    void stopPlayback();

    boolean isShuffleEnabled();
}
