/*
 * Builds a header in code that reflects the shared player's state. onStateChanged sets the title
 * and the toggle label and restarts the seek-bar tick, which reads position and duration from the
 * player given to setPlayer. Pause, next and seeking go to the Listener, while resume calls
 * player.play() directly. setListener and setPlayer must both be called before any click or state
 * change arrives.
 */
package com.dortaria.universal.providers.audio.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaria.universal.providers.audio.player.player.AudioPlayer;
import com.dortaria.universal.sources.soundcloud.api.model.Track;
import com.oke.stream.R;

/**
 * The play queue's header: the current track, play/pause, next and a seek bar.
 */
public class PlayerView extends LinearLayout implements AudioPlayer.Listener, Runnable {

    public interface Listener {
        void pausePlayback();

        void playNext();

        void seekTo(int progress);
    }

    private final TextView title;
    private final Button toggle;
    private final SeekBar seekBar;
    private Listener listener;
    private AudioPlayer player;

    public PlayerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.playback_view_height)));
        title = new TextView(context);
        addView(title);
        LinearLayout controls = new LinearLayout(context);
        toggle = new Button(context);
        toggle.setText(R.string.play);
        toggle.setOnClickListener(v -> {
            // The action follows the player's real state, not the button's label.
            if (player.isPlaying()) listener.pausePlayback();
            else player.play();
        });
        controls.addView(toggle);
        Button next = new Button(context);
        next.setText(R.string.next);
        next.setOnClickListener(v -> listener.playNext());
        controls.addView(next);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar also calls this for setProgress in run(); fromUser filters those
                // calls out, so a tick never turns into a seek.
                if (fromUser) listener.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // With weight 1 the seek bar takes the rest of the row's width.
        controls.addView(seekBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(controls);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPlayer(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onStateChanged(Track track, boolean playing) {
        title.setText(track == null ? "" : track.getTitle());
        toggle.setText(playing ? R.string.pause : R.string.play);
        // Removing pending ticks first keeps one tick chain; without it, each state change would
        // start another chain.
        removeCallbacks(this);
        run();
    }

    /** Moves the seek bar each second while the player plays. */
    @Override
    public void run() {
        // The loop stops when playback is paused or stopped, which also keeps it from reading a
        // released player.
        if (!player.isPlaying()) return;
        // Both values are in milliseconds and are refreshed on each tick: 30 seconds into a 600000
        // ms track gives progress 30000 out of 600000.
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(player.getPosition());
        postDelayed(this, 1000);
    }
}
