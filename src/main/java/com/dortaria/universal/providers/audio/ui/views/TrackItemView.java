/*
 * Builds a track row in code. The text has weight 1, so the menu button sits at the row's right
 * end. bind sets the title and user, sends row clicks to onTrackClick, and sends button clicks to
 * onTrackMenuClick with the button as the anchor view.
 */
package com.dortaria.universal.providers.audio.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaria.universal.sources.soundcloud.api.model.Track;
import com.oke.stream.R;

/**
 * One track row: its title and user, and a menu button.
 */
public class TrackItemView extends LinearLayout {

    public interface TrackClickListener {
        void onTrackClick(Track track);

        void onTrackMenuClick(Track track, View view);
    }

    private final TextView text;
    private final Button menu;

    public TrackItemView(Context context) {
        super(context);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text = new TextView(context);
        addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        menu = new Button(context);
        menu.setText(R.string.more);
        addView(menu);
    }

    public void bind(Track track, TrackClickListener listener) {
        // Title and user go on two lines, for example "Track 2\nUser 1".
        text.setText(track.getTitle() + "\n" + track.getUser());
        // Handlers are replaced on every bind, so a recycled row reports the track it now shows.
        setOnClickListener(v -> listener.onTrackClick(track));
        menu.setOnClickListener(v -> listener.onTrackMenuClick(track, v));
    }
}
