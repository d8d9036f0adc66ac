/*
 * The order of positions is fixed: at most one header, then the tracks, then at most one footer
 * row. getItemViewType works out the type from the position alone, using the same counts as
 * getItemCount. The adapter reads the list passed to its constructor, so the caller's changes show
 * up after a notify. As a player listener it records the current track and redraws every row.
 */
package com.dortaria.universal.sources.soundcloud;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaria.universal.providers.audio.player.player.AudioPlayer;
import com.dortaria.universal.providers.audio.ui.views.PlayerView;
import com.dortaria.universal.providers.audio.ui.views.TrackItemView;
import com.dortaria.universal.sources.soundcloud.api.model.Track;
import com.oke.stream.R;

import java.util.List;

/**
 * Rows of tracks, under an optional player header and over an optional footer. Footer states:
 * 1 idle, 2 error, 3 hidden; a footer view, while set, shows instead. The playing track is marked.
 */
public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AudioPlayer.Listener {
    /**
     * ERROR is the view type of the footer row in state 2 when no footer view is set.
     */
    private static final int TRACK = 0, HEADER = 1, FOOTER = 2, ERROR = 3;
    private final Context context;
    private final TrackItemView.TrackClickListener listener;
    private final List<Track> tracks;
    private View playerView, footerView;
    /**
     * Only state 2 adds a row of its own; states 1 and 3 add none unless a footer view is set.
     */
    private int footerState;
    private Track current;

    public TrackAdapter(Context context, TrackItemView.TrackClickListener listener, List<Track> tracks) {
        this.context = context;
        this.listener = listener;
        this.tracks = tracks;
    }

    public void setPlayerView(PlayerView playerView) {
        this.playerView = playerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public void setFooterState(int footerState) {
        this.footerState = footerState;
    }

    private int headerCount() {
        return playerView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // For example, a header, 20 tracks and state 2 with no footer view give 1 + 20 + 1 = 22
        // rows.
        return headerCount() + tracks.size() + (footerView != null || footerState == 2 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) return HEADER;
        if (position - headerCount() < tracks.size()) return TRACK;
        return footerView != null ? FOOTER : ERROR;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The header and footer reuse the single view instance they were given, so each can occupy
        // only one row.
        if (viewType == HEADER) view = playerView;
        else if (viewType == FOOTER) view = footerView;
        else if (viewType == TRACK) view = new TrackItemView(context);
        else {
            TextView error = new TextView(context);
            error.setText(R.string.connection_error);
            view = error;
        }
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != TRACK) return;
        // The header offset is subtracted: with a header, position 1 shows tracks.get(0).
        Track track = tracks.get(position - headerCount());
        ((TrackItemView) holder.itemView).bind(track, listener);
        // Track.equals compares ids only. The background is always set, so a recycled row loses an
        // old highlight.
        holder.itemView.setBackgroundColor(track.equals(current) ? ContextCompat.getColor(context, R.color.grey) : Color.WHITE);
    }

    @Override
    public void onStateChanged(Track track, boolean playing) {
        current = track;
        // Every row is redrawn because the position of the previously highlighted row is not kept.
        notifyDataSetChanged();
    }
}
