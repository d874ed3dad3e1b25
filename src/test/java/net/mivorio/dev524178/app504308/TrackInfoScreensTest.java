/*
 * Tests the Track info action on three screens. A local HttpServer answers stream status lookups,
 * and Robolectric's metadata retriever supplies file tags. open binds the services, sets a screen
 * up and waits until its list has items. askInfo sends the context item, and awaitInfo runs the
 * main looper until the info dialog shows. Tests point an item's uri at the server and then check
 * the dialog's text views, the requested path, the request count and the screen's track-info
 * fields. server, hits, gate and path are shared between the server's handler thread and the test
 * thread. tearDown destroys every opened screen, opens the gate, stops the server and resets
 * DataSource.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Long-press "Track info" on the three screens: dialog 3 runs the lookup, dialog 2 shows it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest {

    /**
     * Set by serve. It stays null in tests that use no server, which tearDown allows for.
     */
    private HttpServer server;
    /**
     * Counts every request that reaches the handler. One test uses it to show that a repeated
     * lookup made no network call.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A one-shot latch. After its single countDown, every await returns at once, including those
     * that begin later.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Written on the server thread and read on the test thread, hence volatile.
     */
    private volatile String path;
    /**
     * Every controller that open created, so tearDown can take each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        // The broadcast manager outlives a test: no screen of this one may keep listening.
        for (ActivityController<?> screen : screens) {
            // Runs the lifecycle in order: pause, then stop, then destroy.
            screen.pause().stop().destroy();
        }
        // Releases any handler still blocked on a held response before the server is stopped.
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
        // Clears the static state set in DataSource by the asset tests, so the next test starts
        // without it.
        DataSource.reset();
    }

    /** A SHOUTcast-like server on 127.0.0.1; returns a stream address on it. */
    private String serve(int code, String body, boolean held) throws Exception {
        // Port 0 lets the system pick a free port, and the port is read back to build the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" catches every path, so the handler records whichever path the screen
        // asks for. Each request is counted, optionally held, then answered with the given code
        // and the exact UTF-8 length of the body.
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            hits.incrementAndGet();
            try {
                if (held) {
                    // Waits at most 10 seconds. Whether the gate opens, the wait times out or the
                    // thread is interrupted, the response is still sent.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The returned address ends in /live, but a successful lookup is expected at a different
        // path, as the first test asserts.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        AppHost.bindAudioService();
        AppHost.bind(AudioCacheService.class, new Intent(RuntimeEnvironment.getApplication(),
                AudioCacheService.class));
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        // The podcast screen gets its list from its playlist manager, which the system runs.
        AppHost.runUntil("the list shows", () -> adapter(controller.get()) != null
                && adapter(controller.get()).getItemCount() > 0, 10000);
        return controller;
    }

    private static PlaylistAdapter adapter(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Assumes every screen under test puts a PlaylistAdapter on its list.
        return (PlaylistAdapter) recycler.getAdapter();
    }

    /**
     * Returns the first item with that exact title, or fails the test if there is none.
     */
    private static int indexOf(Activity activity, String title) {
        PlaylistAdapter adapter = adapter(activity);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** The user picks "Track info" in the item's context menu. */
    private static void askInfo(Activity activity, int index) {
        // The row index becomes the menu item's id, and group 6 marks the Track info entry.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static Dialog infoDialog() {
        // Only a dialog that is showing and contains title_text counts, which tells the info
        // dialog apart from any other latest dialog. Otherwise the result is null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                ? dialog : null;
    }

    private static Dialog awaitInfo() throws InterruptedException {
        // Up to 500 rounds of idle() plus a 10 ms sleep, about 5 seconds. The lookup's result has
        // to reach the main looper before the dialog appears.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (infoDialog() != null) {
                return infoDialog();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("info dialog not shown");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so assertNull means that section was hidden, not merely
        // empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void reachableStreamShowsStatusPageOn74763() throws Exception {
        Audio74763 activity = open(Audio74763.class).get();
        int index = indexOf(activity, "Jazz corner");
        // Changes the item's uri in place, so the lookup goes to the local server.
        adapter(activity).getItem(index).uri = serve(200,
                "<html><body>7,1,12,100,5,128,Ella, Louis - Cheek to Cheek</body></html>", false);

        askInfo(activity, index);
        Dialog dialog = awaitInfo();

        // The screen asked for /7.html, not the /live path from the stream address.
        assertEquals("/7.html", path);
        String sep = System.lineSeparator();
        assertEquals("Jazz corner" + sep + sep + "Ella, Louis - Cheek to Cheek",
                text(dialog, R.id.title_text));
        // The body's comma fields map as follows for 7,1,12,100,5,128,Ella, Louis - Cheek to
        // Cheek: 7 is listeners, 1 is Online, 12 is peak, 100 is maximum, 5 is unique, 128 is
        // bitrate, and the rest, commas included, is the song.
        assertEquals("Online" + sep + "Listeners: 7 (unique: 5)" + sep + "Peak listeners: 12" + sep
                + "Maximum listeners: 100" + sep + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Live jazz around the clock", text(dialog, R.id.description_text));
    }

    @Test
    public void unreachableStreamShowsItemOnlyAndIsNotAskedAgainOn74763() throws Exception {
        Audio74763 activity = open(Audio74763.class).get();
        int index = indexOf(activity, "Jazz corner");
        adapter(activity).getItem(index).uri = serve(200, "", false);
        // The server stops right after its address is taken, so the lookup finds nothing listening
        // there.
        server.stop(0);

        askInfo(activity, index);
        Dialog dialog = awaitInfo();
        assertEquals("Jazz corner", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Live jazz around the clock", text(dialog, R.id.description_text));

        dialog.dismiss();
        askInfo(activity, index);
        // Right after the second ask no lookup task exists, so the earlier failed result is
        // reused.
        assertNull("no second lookup", activity.infoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jazz corner", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void badStatusPageShowsItemOnlyAndSecondRequestSkipsNetworkOn74762() throws Exception {
        Audio74762 activity = open(Audio74762.class).get();
        int index = indexOf(activity, "Morning radio");
        // A reachable server whose page lacks the comma list.
        adapter(activity).getItem(index).uri = serve(200, "<html><body>ICY 404</body></html>", false);

        askInfo(activity, index);
        Dialog dialog = awaitInfo();
        assertEquals("Morning radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Live morning programme", text(dialog, R.id.description_text));

        dialog.dismiss();
        askInfo(activity, index);
        awaitInfo();
        // Two asks for the same item still reached the server only once.
        assertEquals(1, hits.get());
    }

    @Test
    public void streamInfoSurvivesRotationOn74762() throws Exception {
        ActivityController<Audio74762> controller = open(Audio74762.class);
        int index = indexOf(controller.get(), "Morning radio");
        adapter(controller.get()).getItem(index).uri =
                serve(200, "<body>3,0,4,50,2,64,</body>", false);
        askInfo(controller.get(), index);
        String shoutcast = text(awaitInfo(), R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.startsWith("Offline"));

        // recreate() destroys the activity and builds a new one from its saved state. The restored
        // dialog must keep the same stream text.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog restored = infoDialog();
        assertEquals("Morning radio", text(restored, R.id.title_text));
        assertEquals(shoutcast, text(restored, R.id.shoutcast_text));
    }

    @Test
    public void assetTagsShowArtistAlbumAndYearOn74765() throws Exception {
        // Makes every file descriptor the retriever opens resolve to the key "asset", so the tags
        // registered below apply to assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The tags are registered before the screen opens, so they are in place when the lookup
        // runs.
        Audio74765 activity = open(Audio74765.class).get();

        askInfo(activity, indexOf(activity, "Shelf chime"));
        Dialog dialog = awaitInfo();

        assertEquals("Shelf chime", text(dialog, R.id.title_text));
        assertEquals("Bell Ringers", text(dialog, R.id.artist_text));
        assertEquals("Chimes", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // A local asset gets no stream section.
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetInfoAskedJustBeforeRotationShowsWhileTheListReloadsOn74765() throws Exception {
        ActivityController<Audio74765> controller = open(Audio74765.class);
        askInfo(controller.get(), indexOf(controller.get(), "Shelf chime"));
        // Turned while the lookup runs: the new screen's list is still loading when Android
        // restores the progress dialog and prepares it again (Robolectric restores no managed
        // dialog, so the test prepares it).
        controller.recreate();
        controller.get().onPrepareDialog(3, new ProgressDialog(controller.get()));
        // The info dialog still shows the item that was asked for on the old instance.
        assertEquals("Shelf chime", text(awaitInfo(), R.id.title_text));
    }

    @Test
    public void fileTagsShowAndUntaggedFileBlanksThemOn74763() throws Exception {
        String uri = "http://example.com/audio/interview.mp3";
        // Tags are keyed by the item's URL, and only artist is given, so album must stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        Audio74763 activity = open(Audio74763.class).get();

        askInfo(activity, indexOf(activity, "Interview"));
        Dialog dialog = awaitInfo();

        assertEquals("Host", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("A recorded interview", text(dialog, R.id.description_text));

        // The chime asset has no tags: the earlier artist must not stay. (Robolectric prepares a
        // managed dialog only once, so the screen's fields are checked here.)
        dialog.dismiss();
        askInfo(activity, indexOf(activity, "Station chime"));
        awaitInfo();
        assertEquals("Station chime", activity.trackInfoTitle);
        // An untagged file leaves the artist empty instead of keeping the earlier artist.
        assertEquals("", activity.trackInfoArtist);
    }

    @Test
    public void fileWithTagsShowsTitleAndDescriptionOnlyOn74762() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        Audio74762 activity = open(Audio74762.class).get();

        askInfo(activity, indexOf(activity, "Morning chime"));
        Dialog dialog = awaitInfo();

        assertEquals("Morning chime", text(dialog, R.id.title_text));
        // Audio74762 hides the artist and genre sections even though the asset has an artist tag.
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.genre_heading));
        assertEquals("A short chime from the app", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingProgressDialogCancelsLookupOn74765() throws Exception {
        Audio74765 activity = open(Audio74765.class).get();
        int index = indexOf(activity, "Talk radio");
        // A held response keeps the lookup waiting on the server until the gate opens, so it can
        // be cancelled mid-request.
        adapter(activity).getItem(index).uri = serve(200, "<body>1,1,1,1,1,1,x</body>", true);

        askInfo(activity, index);
        // Waits up to about 5 seconds for the request to reach the handler.
        for (int i = 0; i < 500 && hits.get() == 0; i++) {
            Thread.sleep(10);
        }
        // Kept in a local variable so its status can be polled after the cancel.
        ActiveTask task = activity.trackInfoTask;
        // While the lookup waits, the latest dialog is the progress dialog, and cancel() fires its
        // cancel listener.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.gettingTrackItem);

        // Lets the held response go, so the task's background work can end.
        gate.countDown();
        // Idles between sleeps so that whatever the finished task posts to the main looper gets to
        // run.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A cancelled lookup shows no info dialog and leaves showingTrackInfo false.
        assertNull(infoDialog());
        assertFalse(activity.showingTrackInfo);
    }
}
