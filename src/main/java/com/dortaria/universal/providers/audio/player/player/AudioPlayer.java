/*
 * Every instance reads and writes the same static queue, MediaPlayer, index and flags, so each
 * handle is a view onto one shared player. PlayerBuilder fills the per-handle fields, which
 * setPlaying needs for the notification. To play a track, playAt creates a fresh MediaPlayer and
 * prepares it asynchronously; onPrepared starts it, and onCompletion moves on through skipToNext.
 * Every playback change goes through setPlaying, which updates the notification and then calls the
 * Listeners; edits to the queue are reported to the PlayerListeners.
 */
package com.dortaria.universal.providers.audio.player.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.dortaria.universal.sources.soundcloud.api.model.Track;
import com.dortaria.universal.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A handle on the play queue, which plays each track's stream on a MediaPlayer. The queue, the
 * playback and the listeners are shared by all handles, so they outlive one screen; release()
 * ends a handle, and stops the playback unless it plays.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /** Hears the current track, and whether it plays. */
    public interface Listener {
        void onStateChanged(Track track, boolean playing);
    }

    /**
     * The static lists are shared across all handles and kept for as long as the class is loaded.
     */
    private static final ArrayList<Track> playlist = new ArrayList<>();
    private static final List<Listener> listeners = new ArrayList<>();
    private static final List<PlayerListener> playerListeners = new ArrayList<>();
    private static MediaPlayer mediaPlayer;
    /**
     * -1 means there is no current track. stop() resets it, and playAt sets it before preparing.
     */
    private static int index = -1;
    /**
     * prepared is true from onPrepared until stop(). play() uses it to choose between resuming and
     * starting from the head of the queue.
     */
    private static boolean playing, prepared;

    private Context context;
    private String apiKey;
    private Class<?> targetActivity;
    private int notificationIcon;
    private Bundle extras;
    private boolean released;

    public ArrayList<Track> getPlaylist() {
        return playlist;
    }

    /**
     * playNow plays the position just appended, which is always the last one. The PlayerListeners
     * hear of the new track before playback starts.
     */
    public void addTrack(Track track, boolean playNow) {
        playlist.add(track);
        for (PlayerListener listener : playerListeners) listener.onTrackAdded(track);
        if (playNow) playAt(playlist.size() - 1);
    }

    public void removeTrack(Track track) {
        // The track must be in the queue; otherwise indexOf gives -1 and ArrayList.remove(-1)
        // throws.
        removeTrackAt(playlist.indexOf(track));
    }

    public void removeTrackAt(int position) {
        Track track = playlist.remove(position);
        // Removing the current track stops playback, and stop() clears index before it notifies
        // anyone. Removing an earlier track shifts index down so it still points at the same
        // track: with index 3, removing position 1 leaves index 2.
        if (position == index) stop();
        else if (position < index) index--;
        for (PlayerListener listener : playerListeners) listener.onTrackRemoved(track, playlist.isEmpty());
    }

    /** Replaces the queue. */
    public void setTracks(List<Track> tracks) {
        while (!playlist.isEmpty()) removeTrackAt(0);
        // Repeatedly removing position 0 stops playback when the current track is reached, and the
        // last removal is reported with removePlayer true. The new tracks are then appended
        // without starting playback.
        for (Track track : tracks) addTrack(track, false);
    }

    /** Resumes the current track, or plays the queue from its start. */
    public void play() {
        // While a track is still preparing (index set, prepared false), this does nothing.
        if (prepared) {
            mediaPlayer.start();
            setPlaying(true);
        } else if (index < 0 && !playlist.isEmpty()) playAt(0);
    }

    public void pause() {
        if (!playing) return;
        mediaPlayer.pause();
        setPlaying(false);
    }

    public void stop() {
        // The field is nulled after release, so getPosition and getDuration may only be called
        // while a player exists.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
        index = -1;
        setPlaying(false);
    }

    public void skipToNext() {
        // There is no wrap-around: after the last track, playback stops and no track is current.
        if (index + 1 < playlist.size()) playAt(index + 1);
        else stop();
    }

    public void seekTo(int position) {
        if (playing) mediaPlayer.seekTo(position);
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void release() {
        // A playing handle keeps the music and the notification going after its screen lets go of
        // it. A paused or idle handle stops everything.
        released = true;
        if (!playing) stop();
    }

    public boolean isReleased() {
        return released;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // The new listener gets the current state at once, so a new screen shows the right track
        // without waiting for a change.
        listener.onStateChanged(index < 0 ? null : playlist.get(index), playing);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addPlayerListener(PlayerListener listener) {
        playerListeners.add(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        playerListeners.remove(listener);
    }

    private void playAt(int position) {
        // stop() releases the previous MediaPlayer and tells listeners there is no track before
        // the new index is set.
        stop();
        index = position;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            // The API key is appended as a client_id query parameter to the track's stream URL.
            mediaPlayer.setDataSource(playlist.get(position).getStreamUrl() + "?client_id=" + apiKey);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // On failure, index stays on the track but prepared stays false. play() then does
            // nothing until another playAt or stop.
            Logger.log("INFO", "Unable to play " + e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setPlaying(true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        skipToNext();
    }

    /** Tells the listeners, and shows the notification while a track is current. */
    private void setPlaying(boolean playing) {
        // The parameter hides the static field, so the class name is needed here.
        AudioPlayer.playing = playing;
        Track track = index < 0 ? null : playlist.get(index);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification always uses id 1. It is cancelled when no track is current; a paused
        // current track keeps its last notification.
        if (track == null) manager.cancel(1);
        else if (playing) {
            manager.createNotificationChannel(new NotificationChannel("player", "Player", NotificationManager.IMPORTANCE_LOW));
            // The stored extras let the target activity rebuild the same screen.
            // FLAG_UPDATE_CURRENT puts fresh extras into an existing PendingIntent.
            Intent intent = new Intent(context, targetActivity).putExtras(extras);
            manager.notify(1, new Notification.Builder(context, "player").setSmallIcon(notificationIcon)
                    .setContentTitle(track.getTitle()).setContentText(track.getUser()).setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
        for (Listener listener : listeners) listener.onStateChanged(track, playing);
    }

    public static class PlayerBuilder {
        private final AudioPlayer player = new AudioPlayer();

        public void setContext(Context context) {
            // Only the application context is kept, since the handle can outlive the screen that
            // built it.
            player.context = context.getApplicationContext();
        }

        public void setApiKey(int resId) {
            // setContext must be called first, because the key is read from that context.
            player.apiKey = player.context.getString(resId);
        }

        public void setTargetActivity(Activity activity) {
            player.targetActivity = activity.getClass();
        }

        public void setNotificationIcon(int icon) {
            player.notificationIcon = icon;
        }

        public void setExtras(Bundle extras) {
            player.extras = extras;
        }

        public AudioPlayer build() {
            return player;
        }
    }
}
