/*
 * A fragment that shows a paged list of SoundCloud tracks above a slide-up queue headed by a
 * PlayerView, and drives an AudioPlayer from both lists. Setup runs in onActivityCreated: it
 * builds the player, then the library list, whose endless-scroll listener calls loadPage, then the
 * queue list with swipe-to-remove, and finally the padding that parks the queue at the bottom
 * edge. loadPage fetches on a background thread and hands results back to the UI thread. Player
 * listeners are added in onResume and removed in onPause. While registered, the player's
 * onTrackAdded and onTrackRemoved callbacks keep playerTracks in step and show or hide the queue.
 */
package com.dortaria.universal.soundcloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oke.stream.R;
import com.dortaria.universal.HolderActivity;
import com.dortaria.universal.MainActivity;
import com.dortaria.universal.callbacks.PlaybackControls;
import com.dortaria.universal.callbacks.PlaybackHost;
import com.dortaria.universal.sources.Constants;
import com.dortaria.universal.sources.soundcloud.TrackAdapter;
import com.dortaria.universal.sources.soundcloud.api.SoundCloudApi;
import com.dortaria.universal.sources.soundcloud.api.SoundCloudPlaylistApi;
import com.dortaria.universal.sources.soundcloud.api.model.Track;
import com.dortaria.universal.sources.soundcloud.helpers.EndlessScrollListener;
import com.dortaria.universal.providers.audio.player.player.AudioPlayer;
import com.dortaria.universal.providers.audio.player.player.PlayerListener;
import com.dortaria.universal.providers.audio.ui.views.PlayerView;
import com.dortaria.universal.providers.audio.ui.views.TrackItemView;
import com.dortaria.universal.util.Logger;
import com.dortaria.universal.util.MenuUtils;
import com.dortaria.universal.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class provides SoundCloud support
 *
 *  It fetches tracks from {@link SoundCloudApi} or, in playlist mode, from
 *  {@link SoundCloudPlaylistApi}, and populates a RecyclerView.
 *
 *  This class examines the passed in arguments for the value "playlist", which
 *  is used to load the tracks of a playlist if the argument is present,
 *  and if not then the tracks of a user are loaded.
 */
public class SoundCloudFragment extends Fragment implements PlayerView.Listener, PlayerListener, PlaybackControls, PlaybackHost {

    /**
     * Paging listener for the library list; refresh resets it, and in playlist mode loadPage marks
     * when the last page is reached.
     */
    private EndlessScrollListener scrollListener;
    private Activity activity;
    private FrameLayout rootView;
    private RecyclerView libraryView;
    /**
     * Backing list shared with libraryAdapter and changed in place, so the adapter only sees edits
     * after notifyDataSetChanged.
     */
    private ArrayList<Track> libraryTracks;
    private TrackItemView.TrackClickListener libraryListener;
    private TrackAdapter libraryAdapter;
    /**
     * Replaced by a fresh instance whenever it is found released, in onResume, on a library click,
     * or skipped by the play menu item.
     */
    private AudioPlayer player;
    private PlayerView playerHeader;
    private RecyclerView playerListView;
    private TrackAdapter playerAdapter;
    /**
     * Mirror of the player's playlist, filled from player callbacks; its emptiness decides whether
     * the queue is shown at all.
     */
    private ArrayList<Track> playerTracks;
    private TrackItemView.TrackClickListener playerListener;

    /**
     * Registers a one-shot layout listener that lays out the queue, and removes it 500 ms later,
     * so only layout passes in that window apply the padding.
     */
    private void setupPlayerPadding() {
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if(getActivity() == null || !isAdded()) return;

                // Collapse view if track is not playing
                int viewHeight = getResources().getDimensionPixelOffset(R.dimen.playback_view_height);
                // Top padding pushes the first row, the player header, to the bottom; e.g. a 1000
                // px list with a 150 px header gets 850 px of padding.
                int padding = playerListView.getMeasuredHeight() - viewHeight;

                // More padding for song list
                playerListView.setPadding(0, padding, 0, 0);
                // The adapter is attached only here, after the padding is computed.
                playerListView.setAdapter(playerAdapter);

                // With an empty queue the list is hidden and shifted down by the header height,
                // which onTrackAdded later animates back to 0.
                if (playerTracks.isEmpty()){
                    playerListView.setVisibility(View.GONE);
                    playerListView.setTranslationY(viewHeight);
                }else {
                    // Otherwise the library gets bottom padding so its last rows are not hidden
                    // behind the header.
                    libraryView.setPadding(0,0,0, viewHeight);
                }
            }
        };
        playerListView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Created on the main thread, since this runs from onActivityCreated, so the removal runs
        // on the thread that owns the view tree.
        final Handler deregisterHandler = new Handler();
        deregisterHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                playerListView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }, 500L);
    }

    private void showTrackMenu(final Track track, View v)
    {
        // Popup anchored to the tapped view; download uses the track's download URL and share
        // sends its permalink as plain text through a chooser.
        PopupMenu popup = new PopupMenu(activity, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.soundcloud_track_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId())
                {
                    case R.id.menu_download:
                        Utils.download(activity, track.getDownloadUrl());
                        return true;

                    case R.id.menu_share:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, track.getPermalink());
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_header)));
                        return true;
                }
                // Any other menu item is reported as not handled.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Prepares the player
     * @return AudioPlayer
     */
    private AudioPlayer createPlayer(){
        // Copies this fragment's args, mode and class into the extras bundle passed to the player
        // builder; getArguments must not be null here.
        String[] args = getArguments().getStringArray(MainActivity.FRAGMENT_ARGS);
        Bundle extras = new Bundle();
        extras.putStringArray(MainActivity.FRAGMENT_ARGS, args);
        extras.putSerializable(MainActivity.FRAGMENT_CLASS, SoundCloudFragment.class);
        extras.putString(MainActivity.FRAGMENT_MODE, getArguments().getString(MainActivity.FRAGMENT_MODE));
        AudioPlayer.PlayerBuilder builder = new AudioPlayer.PlayerBuilder();
        builder.setContext(activity);
        builder.setApiKey(R.string.soundcloud_id);
        builder.setTargetActivity(new HolderActivity());
        builder.setNotificationIcon(R.drawable.ic_radio_playing);
        builder.setExtras(extras);
        return builder.build();
    }

    private void setupPlayerList() {
        playerListener = new TrackItemView.TrackClickListener() {

            @Override
            public void onTrackMenuClick(Track track, View v) {
                showTrackMenu(track, v);
            }

            @Override
            public void onTrackClick(Track track) {
                // Tapping a queue row removes the track from the player; playerTracks is then
                // updated through the onTrackRemoved callback, not here.
                player.removeTrack(track);
            }
        };
        playerHeader = new PlayerView(activity);
        playerHeader.setListener(this);
        playerTracks = new ArrayList<>();
        playerAdapter = new TrackAdapter(getContext(), playerListener, playerTracks);
        playerAdapter.setPlayerView(playerHeader);
        playerListView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL,false));
        // Swipe left only; drag flags are 0 and onMove refuses moves.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Adapter position 0 is the header, so rows are shifted by one; swiping row 3
                // picks playlist index 2.
                Track removedManually = player.getPlaylist().get(viewHolder.getAdapterPosition() -1);
                if(player.getPlaylist().contains(removedManually)) {
                    // The index is looked up in playerTracks, which mirrors the player's playlist,
                    // and removal again flows back through onTrackRemoved.
                    player.removeTrackAt(playerTracks.indexOf(removedManually));
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The header row cannot be swiped.
                if (viewHolder.getAdapterPosition() == 0)
                    return 0;

                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView = viewHolder.itemView;

                    Paint background = new Paint();

                    // While the row slides left, dX is negative, so a grey rectangle fills the
                    // uncovered strip from right plus dX to the right edge.
                    if(dX < 0.0f) {
                        background.setColor(ContextCompat.getColor(activity, R.color.grey));
                        c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), background);
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }

            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(playerListView);
    }

    /**
     * Sets lists and adapters
     */
    private void setupLibraryList()
    {
        libraryListener = new TrackItemView.TrackClickListener() {

            @Override
            public void onTrackMenuClick(Track track, View view) {
                showTrackMenu(track, view);
            }

            @Override
            public void onTrackClick(Track track) {
                // Recreated here because onDestroy or the player itself may have released it.
                if(player.isReleased()) player = createPlayer();
                // Clicking toggles membership: a queued track is removed, otherwise it is added
                // and starts at once only when nothing is playing.
                if (player.getPlaylist().contains(track))
                    player.removeTrack(track);
                else{
                    boolean playNow = !player.isPlaying();
                    player.addTrack(track, playNow);
                    playerAdapter.notifyDataSetChanged();
                    // When the track is only queued behind the current one, a toast tells the user
                    // it was added.
                    if (!playNow)
                        Toast.makeText(activity, getResources().getString(R.string.toast_track_added), Toast.LENGTH_LONG).show();
                }
            }
        };
        libraryTracks = new ArrayList<>();
        libraryAdapter = new TrackAdapter(getContext(), libraryListener, libraryTracks);
        // Footer state 3: hidden
        libraryAdapter.setFooterState(3);
        libraryView.setAdapter(libraryAdapter);

        LinearLayoutManager layoutManager= new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        libraryView.setLayoutManager(layoutManager);
        // The starting page passed to the listener is 1 in playlist mode and 0 otherwise.
        scrollListener = new EndlessScrollListener(layoutManager, isPlaylistMode() ? 1 : 0) {
            @Override
            public void onLoadMore(final int page) {
                // Posted instead of called directly because loadPage notifies the adapter, which
                // RecyclerView does not allow inside a scroll callback.
                libraryView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadPage(page);
                    }
                });
            }
        };
        libraryView.addOnScrollListener(scrollListener);
    }

    private boolean isPlaylistTrack(){
        String[] args = getArguments().getStringArray(MainActivity.FRAGMENT_ARGS);
        // True only when a second argument exists and equals "playlist"; a single argument means
        // user tracks.
        return (args.length > 1 && args[1].equals("playlist"));
    }

    private boolean isPlaylistMode(){
        // This throws if the mode argument is missing.
        return getArguments().getString(MainActivity.FRAGMENT_MODE).equals(Constants.PLAYLIST_MODE);
    }

    /**
     * Loads the next page of data from the API
     * @param page index of the page to load
     */
    private void loadPage(final int page) {
        // Page index to offset, e.g. page 2 asks for tracks 40 to 59.
        final int offset = page * 20; //Using magic number 20 to keep consistency across limit and offset.

        // Shows the loading footer; the inflated view uses playerListView only for layout params
        // and is not attached to it.
        libraryAdapter.setFooterView(LayoutInflater.from(activity).inflate(R.layout.listview_footer, playerListView, false));
        libraryAdapter.notifyDataSetChanged();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the background thread because the fragment may have been detached
                // while the task waited.
                if (getActivity() == null || !isAdded()) return; //If the fragment is not attached, stop.
                final String[] args = getArguments().getStringArray(MainActivity.FRAGMENT_ARGS);

                List<Track> result;
                if (!isPlaylistMode()) {
                    SoundCloudApi api = new SoundCloudApi(getResources().getString(R.string.soundcloud_id));
                    long id = Long.parseLong(args[0]);
                    // Outside playlist mode args[0] must parse as a numeric id, or Long.parseLong
                    // throws; isPlaylistTrack picks playlist tracks over user tracks.
                    result = !isPlaylistTrack() ? api.getUserTracks(id, offset, 20)
                            : api.getPlaylistTracks(id, offset, 20);
                } else {
                    SoundCloudPlaylistApi playlistApi = new SoundCloudPlaylistApi(args[0]);
                    // In playlist mode args[0] configures the API and args[1] is passed with the
                    // page index, which equals page.
                    result = playlistApi.getTracks(args[1], offset / 20);
                    // Marks the end once the page index reaches the API's page count; e.g. with 3
                    // pages, loading page 3 stops further paging.
                    scrollListener.setLastPageReached(offset / 20 >= playlistApi.getPageCount());
                }
                final List<Track> tracks = result;

                // Adapter and list changes must run on the UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        libraryAdapter.setFooterView(null);
                        // A null result means the fetch failed and switches the footer to the
                        // error state; an empty list just leaves it idle.
                        if (tracks != null) {
                            // Footer state 1: idle
                            libraryAdapter.setFooterState(1);
                            if (tracks.size() > 0)
                                libraryTracks.addAll(tracks);
                        }else{
                            Utils.showConnectionError(activity);
                            // Footer state 2: error
                            libraryAdapter.setFooterState(2);
                        }
                        libraryAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public boolean isTitleHidden() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: setupPlayerList creates playerTracks and playerAdapter, which
        // setupPlayerPadding and the seeding below use.
        activity = getActivity();

        player = createPlayer();

        setupLibraryList();
        setupPlayerList();
        setupPlayerPadding();

        // Add current playlist tracks if not empty
        ArrayList<Track> playlist = player.getPlaylist();
        // Seeds the queue with tracks the player already holds, before the layout listener checks
        // whether the queue is empty.
        if(playlist != null)
            playerTracks.addAll(playlist);

        playerHeader.setPlayer(player);

    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.soundcloud_menu, menu);
        MenuUtils.setupMenu(menu, activity);
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        rootView = (FrameLayout)inflater.inflate(R.layout.fragment_audio, container, false);

        // Without this the fragment's options menu items are not shown.
        setHasOptionsMenu(true); //set options menu visible
        
        // Views are looked up here and wired up later in onActivityCreated.
        libraryView = rootView.findViewById(R.id.recyclerview);
        playerListView = rootView.findViewById(R.id.activity_artist_playlist);
        return rootView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player; any later use goes through the isReleased checks that rebuild it.
        player.release();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.refresh:
                //Clear the list and reset to original state
                libraryTracks.clear();
                // Clears loaded tracks and resets paging state so loading can start over from the
                // first page.
                scrollListener.reset();
                libraryAdapter.notifyDataSetChanged();
                break;
            case R.id.play:
                // With a released player the item is consumed and nothing happens.
                if(player.isReleased()) return true;
                // Clear playlist
                for(int i = player.getPlaylist().size() - 1; i >= 0; i--)
                    player.removeTrackAt(i);
                // Removal runs from the last index down so earlier indices stay valid; then the
                // whole loaded library becomes the queue.
                player.setTracks(libraryTracks);
                if(!player.isPlaying())
                    player.play();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Both handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Failures to unregister are only logged, so pausing never throws from here.
        try{
            player.removeListener(playerHeader);
            player.removeListener(playerAdapter);
            player.removePlayerListener(this);
        }catch (Exception e){
            Logger.log("INFO", "Unable to unregister player listeners");
        }
    }

    @Override
    public void stopPlayback() {
        player.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreate the player if it has been released
        if(player.isReleased()) player = createPlayer();

        // These three registrations are undone in onPause, so callbacks only arrive while the
        // fragment is resumed.
        player.addListener(playerHeader);
        player.addListener(playerAdapter);
        player.addPlayerListener(this);
    }

    @Override
    public void onTrackAdded(Track track) {
        // On the first added track, show the queue, slide it up from the offset set in
        // setupPlayerPadding, and pad the library so the header does not cover it.
        if(playerTracks.isEmpty()){
            playerListView.setVisibility(View.VISIBLE);
            playerListView.animate().translationY(0);
            int padding = getResources().getDimensionPixelOffset(R.dimen.playback_view_height);
            libraryView.setPadding(0,0,0, padding);
        }
        playerTracks.add(track);
        playerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isShuffleEnabled() {
        return false;
    }

    @Override
    public boolean collapsePlayer() {
        // A header above its resting top, list height minus header height, means the queue is
        // expanded; scrolling to 0 collapses it and returns true as handled.
        if ((playerHeader.getTop() < (playerListView.getHeight() - playerHeader.getHeight())) && playerTracks.size() > 0){
            playerListView.getLayoutManager().smoothScrollToPosition(playerListView, null, 0);
            return true;
        }
        return false;
    }

    @Override
    public void playNext() {
        player.skipToNext();
    }

    @Override
    public void seekTo(int progress) {
        player.seekTo(progress);
    }

    @Override
    public void onTrackRemoved(Track track, boolean removePlayer) {
        // remove returns false for a track not in the list, which skips the refresh.
        if(playerTracks.remove(track))
            playerAdapter.notifyDataSetChanged();
        if(removePlayer) {
            // When the player itself goes away, the queue slides down by the header height and is
            // hidden only after the animation ends.
            playerListView.animate().translationY(playerHeader.getHeight()).withEndAction(new Runnable() {

                @Override
                public void run() {
                    playerListView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void pausePlayback() {
        player.pause();
    }
}
