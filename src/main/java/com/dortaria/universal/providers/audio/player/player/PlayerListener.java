package com.dortaria.universal.providers.audio.player.player;

import com.dortaria.universal.sources.soundcloud.api.model.Track;

/**
 * Hears queue changes, whereas AudioPlayer.Listener hears playback state.
 */
public interface PlayerListener {
    void onTrackAdded(Track track);

    /** @param removePlayer true when the queue became empty */
    void onTrackRemoved(Track track, boolean removePlayer);
}
