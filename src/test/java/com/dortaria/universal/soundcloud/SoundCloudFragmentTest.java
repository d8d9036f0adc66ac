/*
 * Robolectric tests drive MainActivity, or HolderActivity with built extras, against the local
 * stub server. Each activity opened through open() is recorded, so tearDown can destroy what a
 * test left open. tearDown also empties the shared AudioPlayer queue, because its static state
 * carries over between tests. Helpers wait for background loads by polling and idling the main
 * looper, and scroll a row into place before reading it. The current track is read from the
 * notification title.
 */
package com.dortaria.universal.soundcloud;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaria.universal.HolderActivity;
import com.dortaria.universal.MainActivity;
import com.dortaria.universal.providers.audio.player.player.AudioPlayer;
import com.dortaria.universal.providers.audio.ui.views.PlayerView;
import com.dortaria.universal.sources.Constants;
import com.oke.stream.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import soundcloud.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SoundCloudFragmentTest {
    /**
     * Static, so the server is started once and later tests reuse its address.
     */
    static String address;
    final List<ActivityController<? extends MainActivity>> opened = new ArrayList<>();
    ActivityController<? extends MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        if (address == null) {
            HttpServer server = ApiServer.start();
            address = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        }
        // Set again before every test because one test points the property at a socket that never
        // answers.
        System.setProperty("soundcloud.api", address);
        // The device's part: the stand-in MediaPlayer knows every stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        // Only activities still alive are taken through pause, stop and destroy.
        for (ActivityController<? extends MainActivity> opened : opened)
            if (!opened.get().isDestroyed()) opened.pause().stop().destroy();
        AudioPlayer.PlayerBuilder builder = new AudioPlayer.PlayerBuilder();
        builder.setContext(getApplication());
        // A fresh handle shares the static queue. Emptying it stops playback and cancels the
        // notification; the context must be set because stop() reaches the NotificationManager
        // through it.
        builder.build().setTracks(new ArrayList<>());
    }

    MainActivity open(Intent intent) {
        // null opens the launcher with its resource defaults; an intent opens HolderActivity with
        // that intent's extras.
        controller = intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(HolderActivity.class, intent);
        // setup() runs create, start and resume, and the controller is recorded for tearDown.
        opened.add(controller.setup());
        return controller.get();
    }

    static Intent holder(String mode, String... args) {
        // These are the extras that HolderActivity passes on as the fragment's arguments.
        return new Intent(getApplication(), HolderActivity.class).putExtra(MainActivity.FRAGMENT_ARGS, args)
                .putExtra(MainActivity.FRAGMENT_CLASS, SoundCloudFragment.class).putExtra(MainActivity.FRAGMENT_MODE, mode);
    }

    static void idle(int seconds) {
        // idleFor advances the clock, so delayed posts such as the seek bar tick also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits in real time, up to 500 rounds of 10 ms, since loads finish on other threads. It
        // then asserts the condition and idles once more so follow-up posts are applied.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
        idle(0);
    }

    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    static RecyclerView queue(Activity activity) {
        return activity.findViewById(R.id.activity_artist_playlist);
    }

    static RecyclerView loaded(Activity activity, int tracks) throws InterruptedException {
        RecyclerView library = activity.findViewById(R.id.recyclerview);
        waitFor(() -> count(library) == tracks);
        return library;
    }

    static ViewGroup row(RecyclerView list, int position) {
        // Scrolling first makes sure the row is laid out; findViewHolderForAdapterPosition finds
        // only laid-out rows.
        list.scrollToPosition(position);
        idle(0);
        return (ViewGroup) list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(RecyclerView list, int position) {
        return ((TextView) row(list, position).getChildAt(0)).getText().toString();
    }

    static void click(RecyclerView list, int... positions) {
        for (int position : positions) {
            row(list, position).performClick();
            idle(0);
        }
    }

    static List<Notification> notifications() {
        return shadowOf(getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static String playing() {
        // The title of the first notification, or null when none is shown.
        return notifications().isEmpty() ? null : notifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void startShowsFirstPage() throws Exception {
        assertEquals("Track 2\nUser 1", text(loaded(open(null), 20), 0));
    }

    @Test
    public void userTracksPageByOffset() throws Exception {
        RecyclerView library = loaded(open(null), 20);
        library.scrollToPosition(19);
        // Scrolling to the last loaded row asks for the next page, taking the count from 20 to 30.
        waitFor(() -> count(library) == 30);
        assertEquals("Track 42\nUser 1", text(library, 20));
    }

    @Test
    public void playlistByIdLoadsItsTracks() throws Exception {
        assertEquals("Track 5\nUser 2", text(loaded(open(holder("user", "5", "playlist")), 12), 0));
    }

    @Test
    public void playlistModeStopsAtPageCount() throws Exception {
        RecyclerView library = loaded(open(holder(Constants.PLAYLIST_MODE, address + "/feed", "jazz")), 10);
        library.scrollToPosition(9);
        waitFor(() -> count(library) == 20);
        assertEquals("Track 33\nUser 2", text(library, 10));
        // Reaching the end after the last page must not load more, so the count stays at 20.
        row(library, 19);
        assertEquals(20, count(library));
    }

    @Test
    public void loadShowsFooterThenFailureShowsError() throws Exception {
        // A backlog-1 socket accepts connections but never answers, so loading stays pending and
        // the list's first child is a progress bar.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("soundcloud.api", "http://" + silent.getInetAddress().getHostName() + ":" + silent.getLocalPort());
        RecyclerView library = open(null).findViewById(R.id.recyclerview);
        assertTrue(library.getChildAt(0) instanceof ProgressBar);
        // Closing the socket makes the pending request fail.
        silent.close();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String error = getApplication().getString(R.string.connection_error);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // After the failure, the error row is the only row left.
        assertEquals(1, count(library));
        assertEquals(error, ((TextView) library.getChildAt(0)).getText());
    }

    @Test
    public void tapPlaysQueuesOrRemoves() throws Exception {
        MainActivity activity = open(null);
        RecyclerView library = loaded(activity, 20);
        click(library, 0);
        // The first tap plays the track without a toast. A second track is queued with a toast,
        // giving a header plus two tracks in the queue.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Track 2", playing());
        click(library, 1);
        assertEquals(activity.getString(R.string.toast_track_added), ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(queue(activity)));
        // Tapping a queued track in the library removes it from the queue.
        click(library, 0);
        assertEquals(2, count(queue(activity)));
    }

    @Test
    public void queueShowsHeaderAndTapRemovesRow() throws Exception {
        MainActivity activity = open(null);
        RecyclerView queue = queue(activity);
        click(loaded(activity, 20), 0, 1);
        // Queue position 0 is the player header.
        assertTrue(row(queue, 0) instanceof PlayerView);
        click(queue, 2);
        assertEquals(2, count(queue));
        click(queue, 1);
        // After the last track is removed, one second lets the queue slide down by the header's
        // height until it is no longer shown.
        idle(1);
        assertEquals(activity.getResources().getDimension(R.dimen.playback_view_height), queue.getTranslationY(), 1);
        assertFalse(queue.isShown());
    }

    @Test
    public void trackMenuDownloadsAndShares() throws Exception {
        MainActivity activity = open(null);
        // Child 1 of a track row is its menu button.
        row(loaded(activity, 20), 0).getChildAt(1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_download));
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(address + "/tracks/2/download", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_share));
        // Sharing goes through a chooser, whose EXTRA_INTENT carries the send intent with the
        // track's link.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(address + "/tracks/2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playQueuesLibraryAndRefreshReloadsIt() throws Exception {
        MainActivity activity = open(null);
        RecyclerView library = loaded(activity, 20);
        shadowOf(activity).clickMenuItem(R.id.play);
        idle(0);
        // 21 is the header plus the 20 loaded tracks.
        assertEquals(21, count(queue(activity)));
        assertEquals("Track 2", playing());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh empties the library at once but leaves the queue alone.
        assertEquals(0, count(library));
        loaded(activity, 20);
        assertEquals(21, count(queue(activity)));
        click(library, 1);
        // Tapping a library track that is already queued removes it.
        assertEquals(20, count(queue(activity)));
    }

    @Test
    public void notificationRebuildsScreenWithQueue() throws Exception {
        click(loaded(open(null), 20), 0);
        Notification notification = notifications().get(0);
        assertEquals(R.drawable.ic_radio_playing, notification.getSmallIcon().getResId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification reopens the screen through HolderActivity; the rebuilt screen shows the
        // header and the one queued track.
        assertEquals(HolderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, count(queue(open(intent))));
    }

    @Test
    public void pauseUnregistersAndDestroyReleases() throws Exception {
        MainActivity activity = open(null);
        RecyclerView library = loaded(activity, 20);
        controller.pause();
        click(library, 0);
        // While the screen is paused, the queue adapter stays at one row after the tap; after
        // resume it reflects taps again.
        assertEquals(1, count(queue(activity)));
        controller.resume();
        click(library, 1);
        assertEquals(2, count(queue(activity)));
        ((SoundCloudFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).pausePlayback();
        controller.pause().stop().destroy();
        // Playback is paused before destroy, so releasing the handle stops the player and the
        // notification is cancelled.
        assertNull(playing());
    }

    @Test
    public void backCollapsesDraggedQueueOnly() throws Exception {
        MainActivity activity = open(null);
        click(loaded(activity, 20), 0, 1);
        idle(1);
        // Dragging the queue by 50 pixels lets the first back press collapse it without finishing;
        // the second back press finishes the activity.
        queue(activity).scrollBy(0, 50);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idle(1);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
