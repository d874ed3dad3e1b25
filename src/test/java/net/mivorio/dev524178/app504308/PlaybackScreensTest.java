/*
 * Robolectric tests that drive playback the way a user would: screens start, rows are tapped and
 * buttons clicked, and the one AudioService bound through AppHost does the playing. setUp binds
 * the services before any screen starts, registers the length of every medium the lists can name
 * with ShadowMediaPlayer, and records the shadow of each new MediaPlayer. Each helper that acts on
 * a screen then calls AppHost.runStartedServices, so intents the screen sent reach the service
 * before the test checks the state. Tests read the service's state, the screen's views, the
 * notification and the saved preferences. tearDown destroys the screens before the services they
 * bind to.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback as a user drives it from the screens, with the one bound AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen a test started, so tearDown can take each one through pause, stop and destroy;
     * a test that ends a screen itself removes it from this list first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Replaced when a test plays a new process, so it always points at the instance the screens
     * bind.
     */
    private AudioService player;
    /**
     * Set by the create listener in setUp, so a test can fire an error on the MediaPlayer the
     * service made last.
     */
    private ShadowMediaPlayer lastShadow;

    @Before
    public void setUp() throws Exception {
        // Bound before any screen starts, so a screen's bindService connects to this instance; the
        // first AppHost call also clears what earlier tests left in the host.
        player = AppHost.bindAudioService();
        AppHost.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // The device knows the media: the remote files and streams by address, the asset by its
        // place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("audio/chime.wav");
        // The chime lasts 5000 ms, which is why advancing 5000 ms ends it in the repeat test.
        know(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), 5000);
        for (String address : new String[] {"http://example.com/audio/sunrise.mp3",
                "http://radio.example.com:8000/live", "http://example.com/audio/interview.mp3",
                "http://radio.example.com:8000/jazz", "http://radio.example.com:8000/talk",
                "http://example.com/podcast/episode1.mp3", "http://example.com/podcast/episode2.mp3"}) {
            // Each remote medium lasts 60000 ms, shown as "1:00": 60000 / 1000 = 60 s, which is 0
            // hours, 1 minute and 0 seconds.
            know(DataSource.toDataSource(address), 60000);
        }
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> lastShadow = shadow);
    }

    @After
    public void tearDown() {
        // Screens go first, so they unbind before their services are destroyed.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        AppHost.destroyServices();
    }

    private static void know(DataSource source, int duration) {
        // The zero second argument is the preparation delay, so prepare completes without waiting.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private void advance(long millis) throws Exception {
        // Moves the main looper's clock forward, running delayed work such as progress updates and
        // track completion, then delivers any service intents posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.runStartedServices();
    }

    private <T extends Activity> T start(Class<T> cls, Intent launch) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(cls, launch).setup();
        screens.add(screen);
        T activity = screen.get();
        // The list is filled asynchronously, so this loop runs services and the looper until the
        // adapter has rows, failing after 10 seconds.
        AppHost.runUntil("the list shows", () -> adapter(activity) != null && adapter(activity).getItemCount() > 0,
                10000);
        return activity;
    }

    private <T extends Activity> T start(Class<T> cls) throws Exception {
        return start(cls, new Intent(app, cls));
    }

    private static PlaylistAdapter adapter(Activity activity) {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * A linear search by title; a missing title throws an AssertionError naming it, so the test
     * fails on that title.
     */
    private static int index(Activity activity, String title) {
        for (int i = 0; i < adapter(activity).getItemCount(); i++) {
            if (title.equals(adapter(activity).getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Gives the window a 480-pixel width and the given height; RecyclerView makes view holders
     * only for rows that fit, so the height decides which rows exist.
     */
    private static void layout(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, height);
    }

    /** Taps a track's row and lets it reach the player. */
    private void tap(Activity activity, String title) throws Exception {
        // 1600 pixels is tall enough here for the tapped row to be laid out;
        // findViewHolderForAdapterPosition gives null for a row without a view holder.
        layout(activity, 1600);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(index(activity, title)).itemView.performClick();
        AppHost.runStartedServices();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.runStartedServices();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingATrackPlaysItInTheForeground() throws Exception {
        Audio74762 screen = start(Audio74762.class);
        tap(screen, "Sunrise walk");
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue(player.isStreaming());
        assertEquals("Sunrise walk", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // The 60000 ms length set in setUp.
        assertEquals("1:00", text(screen, R.id.time_total));
        // After 2 s of looper time the seek bar shows at least 1000 ms, and the time label shows
        // the same progress through TimeFormat.
        advance(2000);
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 1000);
        assertEquals(TimeFormat.format(progress), text(screen, R.id.time_current));

        // The notification opens the screen that owns the list.
        Notification notification = shadowOf(player).getLastForegroundNotification();
        // The intent saved in the notification's PendingIntent is the one the tap would send.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio74762.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void notificationOfAManagersListOpensItsScreen() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(Audio74765.class, Audio74766.class)) {
            Activity screen = start(cls);
            tap(screen, adapter(screen).getItem(0).title);
            Notification notification = shadowOf(player).getLastForegroundNotification();
            assertEquals(cls.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void playNamingAnExpandedListPlaysItsEpisode() throws Exception {
        tap(start(Audio74762.class), "Sunrise walk");
        start(Audio74765.class);
        // The play command names Audio74765's current list and index 1 while Audio74762's list is
        // playing; the service must switch to that list.
        AppHost.startCommand(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", 1)
                .putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_ID",
                        Audio74765_PlaylistManager.getCurrentPlaylist().id));
        assertEquals("Episode 1: First pages", player.getCurrentItem().title);
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(Audio74762.class, Audio74763.class, Audio74765.class)) {
            Activity screen = start(cls);
            int last = adapter(screen).getItemCount() - 1;
            tap(screen, adapter(screen).getItem(last).title);
            LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler))
                    .getLayoutManager();
            // Scrolled to the top and laid out 400 pixels high, the last row falls off screen; the
            // menu entry scrolls to it, and the second layout applies that scroll.
            rows.scrollToPosition(0);
            layout(screen, 400);
            assertTrue(rows.findLastVisibleItemPosition() < last);
            assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
            layout(screen, 400);
            assertEquals(last, rows.findLastVisibleItemPosition());
        }
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        Audio74763 screen = start(Audio74763.class);
        tap(screen, "Station chime");
        advance(1000);
        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertTrue(shown(screen, R.id.play));
        // The label's visibility is read, then compared 500 ms later: while paused it must have
        // toggled.
        boolean visible = shown(screen, R.id.time_current);
        advance(500);
        assertNotEquals(visible, shown(screen, R.id.time_current));

        click(screen, R.id.play);
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue(shown(screen, R.id.time_current));
        // Resuming keeps the position reached before the pause instead of starting over.
        assertTrue(player.getCurrentPosition() >= 1000);
    }

    @Test
    public void stopMenuEntryResetsTheTimeAndLeavesTheForeground() throws Exception {
        Audio74765 screen = start(Audio74765.class);
        tap(screen, "Shelf chime");
        advance(2000);
        // The menu entry is invoked directly, so services are run by hand afterwards.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AppHost.runStartedServices();
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(player).isForegroundStopped());
    }

    @Test
    public void previousAndNextMoveThroughTheList() throws Exception {
        Audio74762 screen = start(Audio74762.class);
        tap(screen, "Morning chime");
        click(screen, R.id.next);
        assertEquals("Sunrise walk", player.getCurrentItem().title);
        assertEquals("Sunrise walk", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Morning chime", player.getCurrentItem().title);

        // With another screen's list playing, next only moves this screen's list.
        Audio74763 other = start(Audio74763.class);
        tap(other, "Interview");
        click(screen, R.id.next);
        assertEquals("Interview", player.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player.getState());
    }

    @Test
    public void shuffleOffGoesBackToListOrder() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(Audio74762.class, Audio74763.class, Audio74765.class,
                Audio74766.class)) {
            Activity screen = start(cls);
            tap(screen, adapter(screen).getItem(0).title);
            // Two clicks turn shuffle on, then off again; next must then step through rows 1 to
            // the last in list order.
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_shuffle);
            for (int i = 1; i < adapter(screen).getItemCount(); i++) {
                click(screen, R.id.next);
                // The screen's class name is the message, so a failure shows which screen broke
                // order.
                assertEquals(cls.getSimpleName(), adapter(screen).getItem(i).title, player.getCurrentItem().title);
            }
        }
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Audio74765 screen = start(Audio74765.class);
        tap(screen, "Talk radio");
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true plays a drag to 30000 ms; advance(0) runs the posted work, and 30000 /
        // 1000 = 30 s shows as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        advance(0);
        assertEquals(30, player.getCurrentPosition() / 1000);
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndAreKeptAcrossRestarts() throws Exception {
        Audio74762 screen = start(Audio74762.class);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The filter before the click, to show that turning repeat on tints the button.
        Object offColour = repeat.getColorFilter();
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertNotEquals(offColour, repeat.getColorFilter());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // Menu entries change the modes without a toast.
        int toasts = ShadowToast.shownToastCount();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The modes are saved under these keys as the enum names.
        SharedPreferences prefs = app.getSharedPreferences("net.mivorio.dev524178.app504308.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // A new process: a fresh service takes the modes from the restarted screen's list.
        screens.remove(0).pause().stop().destroy();
        AppHost.destroy(AudioService.class);
        player = AppHost.bindAudioService();
        // The restarted screen's list carries the saved modes into the fresh service.
        start(Audio74762.class);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception {
        // AutoPlayTrack 2 names the third row, "Interview".
        Audio74763 screen = start(Audio74763.class, new Intent(app, Audio74763.class).putExtra("AutoPlayTrack", 2));
        AppHost.runUntil("it plays", player::isPlaying, 10000);
        assertEquals("Interview", player.getCurrentItem().title);
        assertEquals("Interview", text(screen, R.id.track_title));
    }

    @Test
    public void aTrackThatFailsToPrepareShowsItsErrorAsTitle() throws Exception {
        // Replaces the station's entry: a preparation delay of -1 means prepare never completes by
        // itself, so the player stays Preparing until the test fires an error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example.com:8000/live"),
                new ShadowMediaPlayer.MediaInfo(-1, -1));
        Audio74762 screen = start(Audio74762.class);
        tap(screen, "Morning radio");
        assertEquals(AudioService.State.Preparing, player.getState());
        // MEDIA_ERROR_IO as the extra gives the "could not be read" wording of the title.
        lastShadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AppHost.runStartedServices();
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("Unable to play Morning radio: it could not be read", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAMessage() throws Exception {
        Audio74762 screen = start(Audio74762.class);
        // The row is pointed at an asset the package lacks, so opening it fails before any
        // preparing.
        adapter(screen).getItem(index(screen, "Morning chime")).uri = "audio/missing.wav";
        tap(screen, "Morning chime");
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("Unable to play Morning chime: the file could not be opened", text(screen, R.id.track_title));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        Audio74762 screen = start(Audio74762.class);
        tap(screen, "Morning chime");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // With repeat single, reaching the chime's 5000 ms end plays it again.
        advance(5000);
        assertEquals("Morning chime", player.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player.getState());

        tap(screen, "Morning radio");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // With repeat all, the end of Morning radio's 60000 ms moves playback on to Morning chime.
        advance(60000);
        assertEquals("Morning chime", player.getCurrentItem().title);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        tap(screen, "Morning radio");
        // With repeat off, the end of the track stops playback and the finished track stays
        // current.
        advance(60000);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("Morning radio", player.getCurrentItem().title);
    }

    @Test
    public void playForAListItDoesNotHoldWaitsForItsManager() throws Exception {
        // A list built from Audio74763's resources under another name, so nothing the service
        // holds matches its id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "other/list";
        Playlist list = expander.fromResources(app, R.array.Audio74763_track_files, R.array.Audio74763_track_titles,
                R.array.Audio74763_track_descriptions, R.array.Audio74763_track_types).build();
        Intent load = Audio74763_PlaylistManager.createLoadIntent(app, "other.json");
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", 2)
                .putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_ID", list.id)
                .putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio74763_PlaylistManager.getActionPrefix())
                .putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        AudioService.onPlaylistLoaded(null);
        AppHost.startCommand(play);
        // The service sends the load PendingIntent, which Robolectric records as a started
        // service, and does not play yet.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(player.isStopped());

        // The manager delivers the list: the waiting track plays.
        AudioService.onPlaylistLoaded(list);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio74763_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals("Interview", player.getCurrentItem().title);
    }
}
