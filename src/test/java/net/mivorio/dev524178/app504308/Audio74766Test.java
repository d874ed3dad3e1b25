/*
 * Drives the Evening Mix screen end to end under Robolectric. Every test begins with start(),
 * which binds the playback service, launches the activity with a launcher intent and polls until
 * the playlist adapter holds rows. waitFor is the one polling loop: each pass runs the started
 * services through AppHost and sleeps 20 ms, so list expansion, playback and dialog loading only
 * progress inside it. row() forces a layout pass before reading a view holder, and trackInfo()
 * builds on it to open a row's context menu and wait for the info dialog. Stream tests point the
 * radio item at a local HttpServer whose /7.html hits are counted.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The Evening Mix screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio74766Test {

    /**
     * Set only by tests that call statusServer, so stop() checks it for null.
     */
    private HttpServer server;
    /**
     * Kept so stop() can run the lifecycle down; it stays null if start() failed before setup.
     */
    private ActivityController<Audio74766> controller;
    /**
     * The bound playback service, which the tap test reads to see what is playing.
     */
    private AudioService audioService;
    /**
     * Counts requests to /7.html; JUnit makes a new instance per test, so it starts at zero, and
     * badStatusPageIsNotAskedForAgain expects exactly one request across two dialogs.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void stop() {
        // A stopped screen no longer hears the managers' broadcasts of the next test.
        if (controller != null) {
            // Pause, stop and destroy follow the lifecycle order the controller expects.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    /** Launches the screen with the playback service bound and waits for its expanded list. */
    private Audio74766 start() throws Exception {
        // The service is bound before the activity exists, and later tests reach it through
        // audioService.
        audioService = AppHost.bindAudioService();
        // Action MAIN with category LAUNCHER and an explicit component reproduce how the launcher
        // starts the screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("net.mivorio.dev524178.app504308", Audio74766.class.getName());
        // setup() runs create, start, post-create and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(Audio74766.class, launch).setup();
        Audio74766 activity = controller.get();
        // The adapter is null until the screen installs it and empty until the feed is expanded,
        // so both conditions are checked.
        waitFor(() -> (adapter(activity) != null) && (adapter(activity).getItemCount() > 0));
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // The deadline is 10000 ms from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Checked before each pass, so a condition that never holds fails with "timed out"
            // instead of hanging the run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs queued started services, so background work the screen began can finish while
            // the test waits.
            AppHost.runStartedServices();
            Thread.sleep(20);
        }
    }

    private static PlaylistAdapter adapter(Audio74766 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return (PlaylistAdapter) recycler.getAdapter();
    }

    /** The shown row of a track, after a layout pass. */
    private static View row(Audio74766 activity, int index) {
        // Measuring the decor view at exactly 480 by 1600 px and laying it out makes the
        // RecyclerView bind its rows. Without this pass findViewHolderForAdapterPosition can
        // return null and itemView throws. Only rows that fit within 1600 px get a holder.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses a row and picks "Track info"; returns the info dialog once it shows. */
    private static AlertDialog trackInfo(Audio74766 activity, int index) throws Exception {
        // An off-screen context menu that createContextMenu fills the way a long-press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        // Guards the pick below: item 0 must be the Track info entry.
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        activity.onContextItemSelected(menu.getItem(0));
        // The dialog may appear only after the screen's background loading, so the loop waits
        // until the latest dialog is an AlertDialog that is showing.
        waitFor(() -> (ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden or gone views read as null, which lets tests assert that a field is not shown.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private int index(Audio74766 activity, String title) {
        for (int i = 0; i < adapter(activity).getItemCount(); i++) {
            // Comparing from the expected title keeps a null item title from throwing; the first
            // match wins.
            if (title.equals(adapter(activity).getItem(i).title)) {
                return i;
            }
        }
        // If no row has that title, the test fails with the title as its message.
        throw new AssertionError(title);
    }

    /** A status server on 127.0.0.1 whose /7.html answers body; returns the stream address. */
    private String statusServer(String body) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is sent up front, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The returned address names /evening on the same host and port, but the counted handler
        // serves only /7.html. The tests therefore rely on the screen requesting that page from
        // the stream's server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/evening";
    }

    @Test
    public void launcherStartShowsTitleAndExpandedList() throws Exception {
        Audio74766 activity = start();
        assertEquals("Evening Mix", activity.getSupportActionBar().getTitle().toString());
        // The podcast feed is expanded into its two episodes, ahead of the chime and the radio.
        PlaylistAdapter adapter = adapter(activity);
        // Four rows: the two episodes at 0 and 1, the chime at 2 and the radio at 3.
        assertEquals(4, adapter.getItemCount());
        assertEquals("Episode 2: Old records", adapter.getItem(0).title);
        assertEquals("Evening radio", adapter.getItem(3).title);
        // Read from the laid-out row, so this checks the bound view and not just the adapter data.
        TextView title = row(activity, 2).findViewById(R.id.row_title);
        assertEquals("Evening chime", title.getText().toString());
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        // The device knows the episode's media, as it would once it has fetched it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.com/podcast/episode1.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio74766 activity = start();
        int episode = index(activity, "Episode 1: First pages");
        // Playback starts asynchronously after the click, hence the wait that follows.
        row(activity, episode).performClick();
        waitFor(audioService::isPlaying);
        assertEquals("Episode 1: First pages", audioService.getCurrentItem().title);
        // The service's playlist index equals the adapter position, so both lists keep the same
        // order.
        assertEquals(episode, audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Audio74766 activity = start();
        // Kept for an identity check, because refresh builds new item objects with the same
        // addresses.
        AudioItem before = adapter(activity).getItem(0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Reference inequality is used because an equal uri could not show that the refresh
        // happened.
        waitFor(() -> adapter(activity).getItem(0) != before);
        assertNotSame(before, adapter(activity).getItem(0));
        assertEquals(before.uri, adapter(activity).getItem(0).uri);
        // The test ends only once the playlist manager reports SAVED for this activity.
        waitFor(() -> Audio74766_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
    }

    @Test
    public void trackInfoShowsStreamStatistics() throws Exception {
        Audio74766 activity = start();
        int radio = index(activity, "Evening radio");
        // The status page answers with seven comma-separated fields. The assertions read the first
        // as listeners, the fifth as unique listeners, the sixth as bitrate in kbps and the last
        // as the title.
        adapter(activity).getItem(radio).uri = statusServer("<html><body>12,1,30,100,9,128,Night Show</body></html>");
        AlertDialog dialog = trackInfo(activity, radio);
        assertTrue(text(dialog, R.id.title_text).endsWith("Night Show"));
        String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.contains("Listeners: 12 (unique: 9)") && stats.contains("Bitrate: 128 kbps"));
        // No genre is shown for the stream, so the hidden field reads null.
        assertEquals(null, text(dialog, R.id.genre_text));
        assertEquals("Live evening programme", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsFileTags() throws Exception {
        Audio74766 activity = start();
        DataSource episode = DataSource.toDataSource("http://example.com/podcast/episode2.mp3",
                new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Reader");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shelf Talks");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_GENRE, "Podcast");
        AlertDialog dialog = trackInfo(activity, index(activity, "Episode 2: Old records"));
        assertEquals("Episode 2: Old records", text(dialog, R.id.title_text));
        assertEquals("Ann Reader", text(dialog, R.id.artist_text));
        assertEquals("Shelf Talks", text(dialog, R.id.album_text));
        assertEquals("Podcast", text(dialog, R.id.genre_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void badStatusPageIsNotAskedForAgain() throws Exception {
        Audio74766 activity = start();
        int radio = index(activity, "Evening radio");
        // A page without the comma-separated status line.
        adapter(activity).getItem(radio).uri = statusServer("<html>not a status page</html>");
        AlertDialog first = trackInfo(activity, radio);
        assertEquals("Evening radio", text(first, R.id.title_text));
        // The unparsable page leaves the statistics hidden, and the title falls back to the item's
        // own.
        assertEquals(null, text(first, R.id.shoutcast_text));
        first.dismiss();
        AlertDialog second = trackInfo(activity, radio);
        assertEquals("Evening radio", text(second, R.id.title_text));
        // Only the first dialog reached the server: the failed answer is remembered for this
        // address.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        Audio74766 activity = start();
        int chime = index(activity, "Evening chime");
        // A relative path that names no packaged file, so no tags can be read from it.
        adapter(activity).getItem(chime).uri = "audio/missing.wav";
        AlertDialog dialog = trackInfo(activity, chime);
        assertEquals("Evening chime", text(dialog, R.id.title_text));
        assertEquals("A short chime from the app", text(dialog, R.id.description_text));
        // With no readable tags, the artist field stays hidden.
        assertEquals(null, text(dialog, R.id.artist_text));
    }
}
