/*
 * Exercises the download, delete, cancel, rewind and play cache entries of three screens through
 * real activities and the bound AudioCacheService. setUp starts the local server, registers a
 * fresh audio_cache.dat map and collects the cache's ERROR, DELETED and SAVED broadcasts in
 * cacheBroadcasts; tearDown undoes each of these and destroys screens and services. Tests use
 * start(), row(), entry() and choose() to open a screen, find a row by title after a layout pass
 * and pick a menu entry. runUntil then drives services and the main looper until the cache reaches
 * the expected state. Setting body, contentType or gate first changes what the server sends.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The long-press cache entries of the three screens, against a local HTTP server. The server is
 * the JVM's HTTP proxy, so the shipped example.com addresses reach it unchanged. Started services
 * run as Android keeps them: one live instance per class, destroyed once it stops itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {

    /**
     * Addresses of the shipped items; through the proxy they reach the local server.
     */
    private static final String SUNRISE = "http://example.com/audio/sunrise.mp3";
    private static final String INTERVIEW = "http://example.com/audio/interview.mp3";
    private static final String EPISODE = "http://example.com/podcast/episode2.mp3";
    private static final String FIRST_EPISODE = "http://example.com/podcast/episode1.mp3";
    /**
     * The extra that names the cache file in a save command.
     */
    private static final String FILENAME = "net.mivorio.dev524178.app504308.extra.FILENAME";
    /**
     * The default reply body; the download test compares the saved file byte for byte against it.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast of the test, in arrival order; broadcast() searches this list.
     */
    private final List<Intent> cacheBroadcasts = new ArrayList<>();
    /**
     * Every screen that was started, so tearDown can destroy it; the restart test removes the one
     * it destroys itself.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheBroadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Volatile because tests set it and the server's thread reads it on each exchange.
     */
    private volatile String contentType = "audio/mpeg";
    private volatile byte[] body = AUDIO;
    /**
     * Null means the whole body goes out at once.
     */
    private volatile CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Read once per exchange, so the length sent and the bytes written come from the same
            // array.
            byte[] reply = body;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is announced even when the gate holds back the rest, so the client
            // knows the total from the start.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // With a gate, the reply stops after 3 MB until the test opens it.
                int first = gate != null ? 3 << 20 : reply.length;
                out.write(reply, 0, first);
                out.flush();
                if (gate != null) {
                    // Waits at most 10 s; on timeout the rest is sent anyway.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(reply, first, reply.length - first);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        // http.proxyHost and http.proxyPort are JVM-wide properties that HttpURLConnection reads
        // for plain http URLs, so every such request lands on this handler whatever its host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // A new process: no cache map is registered yet, and no service or screen of an earlier
        // test still listens on the (static) broadcast manager.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AppHost.application();
        IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app504308.AudioCache.broadcast.ERROR");
        filter.addAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.DELETED");
        filter.addAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(cacheReceiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test: nothing of this one may keep listening.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(cacheReceiver);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Services go after the screens that used them.
        AppHost.destroyServices();
        if (gate != null) {
            // Releases a server thread still waiting at the gate instead of leaving it for the 10
            // s timeout.
            gate.countDown();
        }
        // Clearing the proxy keeps it from affecting tests that run later in this JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private AudioCacheService bindCache() {
        // Binds through AppHost with an explicit intent for AudioCacheService.
        return AppHost.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** Runs the started services and the main looper until done holds. */
    private static void runUntil(String what, BooleanSupplier done) throws Exception {
        AppHost.runUntil(what, done, 15000);
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        // The playback service is bound at most once per test, even when the test bound it itself
        // first.
        if (!AppHost.isBound(AudioService.class)) {
            AppHost.bindAudioService();
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        // Each screen fills its list asynchronously, hence the wait.
        runUntil("the list shows", () -> rowCount(controller.get()) > 0);
        return controller;
    }

    private static RecyclerView recycler(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // An exact 480 by 2000 px layout pass makes rows exist as children; row() only sees rows
        // that fit in that height.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private static int rowCount(Activity activity) {
        RecyclerView.Adapter<?> adapter = recycler(activity).getAdapter();
        // Before the screen installs an adapter, the count reads 0 so runUntil keeps waiting.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static View row(Activity activity, String title) {
        RecyclerView recycler = recycler(activity);
        // Searches laid-out child views, not adapter positions, and takes the first row with a
        // matching title.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.row_title)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The entry of the row's long-press menu with that title, or null. */
    private static MenuItem entry(Activity activity, String title, int entryRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, title).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches by the entry's string resource, so the test follows the app's wording.
            if (activity.getString(entryRes).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        // Null lets tests assert that an entry is not offered for a row.
        return null;
    }

    private static void choose(Activity activity, String title, int entryRes) {
        MenuItem item = entry(activity, title, entryRes);
        assertNotNull(activity.getString(entryRes) + " offered for " + title, item);
        // onContextItemSelected must report the entry as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    /** The first cache broadcast with that action about that address. */
    private Intent broadcast(String action, String uri) {
        for (Intent intent : cacheBroadcasts) {
            // Actions are fully qualified, so only their suffix is matched; the address may sit in
            // either FILE or FROM_URI.
            if (intent.getAction().endsWith(action) && (uri.equals(intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILE"))
                    || uri.equals(intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    private File download(Activity activity, AudioCacheService cache, String title, String uri) throws Exception {
        choose(activity, title, R.string.audio_context_menu_download);
        // The download runs in the background; its path is read once the service records it.
        runUntil("downloaded", () -> cache.isDownloaded(uri));
        return new File(cache.getCachedPath(uri));
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderAndTheCacheFileKeepsItAcrossARestart() throws Exception {
        AudioCacheService cache = bindCache();
        ActivityController<Audio74762> screen = start(Audio74762.class);
        File file = download(screen.get(), cache, "Sunrise walk", SUNRISE);
        // The file holds exactly the bytes served.
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        // getFilePath of the record's file name resolves to the same file.
        assertEquals(file.getAbsolutePath(), cache.getFilePath(cache.getCacheItem(SUNRISE).fileName));
        // Saved once the saver has finished writing, so the restart never reads a file in writing.
        runUntil("the cache file is saved", () -> cacheBroadcasts.stream()
                .anyMatch(intent -> intent.getAction().endsWith(".SAVED")));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Restart: the screen and the service go, and a new process knows no map.
        screens.remove(screen);
        screen.pause().stop().destroy();
        AppHost.destroy(AudioCacheService.class);
        // A fresh map stands for a new process, so the record must come back from audio_cache.dat.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService restarted = bindCache();
        ActivityController<Audio74762> again = start(Audio74762.class);
        runUntil("the record is loaded", () -> restarted.isDownloaded(SUNRISE));
        assertEquals(file.getAbsolutePath(), restarted.getCachedPath(SUNRISE));
        // A downloaded row offers deletion and no longer offers download.
        assertNotNull(entry(again.get(), "Sunrise walk", R.string.audio_context_menu_delete_download));
        assertNull(entry(again.get(), "Sunrise walk", R.string.audio_context_menu_download));
        // Asked again for a file that is there: nothing is fetched and the download notice ends.
        assertTrue(restarted.download(SUNRISE));
        // The service left the foreground, which is what ends the notice.
        assertTrue(shadowOf(restarted).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        AudioService player = AppHost.bindAudioService();
        AudioCacheService cache = bindCache();
        Audio74763 screen = start(Audio74763.class).get();
        // The device knows the downloaded file; the address itself is never played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath("interview.mp3")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(screen, "Interview", R.string.audio_context_menu_download_and_play);
        runUntil("it plays", player::isPlaying);
        assertTrue(new File(cache.getFilePath("interview.mp3")).exists());
        // The current item matches a REMOTE item for the interview's address, even though the
        // local file is what plays.
        assertTrue(player.getCurrentItem().matches(new AudioItem(INTERVIEW, null, null, AudioItem.Type.REMOTE)));
    }

    @Test
    public void cancelDownloadStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // 6 << 20 = 6,291,456 bytes; the gate stops the reply after 3 << 20 = 3,145,728 bytes,
        // which keeps the download running.
        body = new byte[6 << 20];
        gate = new CountDownLatch(1);
        AudioCacheService cache = bindCache();
        Audio74765 screen = start(Audio74765.class).get();
        choose(screen, "Episode 2: Old records", R.string.audio_context_menu_download);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification shows progress above zero.
        runUntil("progress is shown", () -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The progress maximum is the announced length of 6,291,456.
        assertEquals(6 << 20, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Another download waits behind it and is not cancelled with it.
        choose(screen, "Episode 1: First pages", R.string.audio_context_menu_download);
        // Cancels only the running download, while the first episode is still queued.
        choose(screen, "Episode 2: Old records", R.string.audio_context_menu_cancel_download);
        runUntil("it is cancelled", () -> cache.getCacheItem(EPISODE).status == CacheItem.Status.CANCELLED);
        // The server goes on sending; the downloader stops at its next progress report.
        gate.countDown();
        // The partial file sits at the record's cached path.
        File part = new File(cache.getCachedPath(EPISODE));
        runUntil("the part file is gone", () -> !part.exists());
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(EPISODE).status);
        assertFalse(cache.isDownloaded(EPISODE));
        // The cancelled row offers download again.
        assertNotNull(entry(screen, "Episode 2: Old records", R.string.audio_context_menu_download));
        runUntil("the waiting download is done", () -> cache.isDownloaded(FIRST_EPISODE));
        // Finishing the waiting download leaves the cancelled record unchanged.
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(EPISODE).status);
    }

    @Test
    public void deleteDownloadRemovesTheFile() throws Exception {
        AudioCacheService cache = bindCache();
        Audio74762 screen = start(Audio74762.class).get();
        File file = download(screen, cache, "Sunrise walk", SUNRISE);
        choose(screen, "Sunrise walk", R.string.audio_context_menu_delete_download);
        // Deletion counts as done once a DELETED broadcast names the address.
        runUntil("the file is deleted", () -> broadcast(".DELETED", SUNRISE) != null);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(SUNRISE));
        assertNotNull(entry(screen, "Sunrise walk", R.string.audio_context_menu_download));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsGoneStillClearsTheRecord() throws Exception {
        AudioCacheService cache = bindCache();
        File file = download(start(Audio74762.class).get(), cache, "Sunrise walk", SUNRISE);
        // deleteCached returns true, and the service is destroyed before the deletion has ended.
        assertTrue(cache.deleteCached(SUNRISE));
        AppHost.destroy(AudioCacheService.class);
        runUntil("the file is deleted", () -> broadcast(".DELETED", SUNRISE) != null);
        assertFalse(file.exists());
        // The record is cleared in the statically registered map, which is reachable without a
        // service.
        assertFalse(AudioCacheService.getMap("audio_cache.dat").isDownloaded(SUNRISE));
    }

    @Test
    public void theFirstCacheChosenKeepsWhatWasRecordedBeforeIt() throws Exception {
        // The saved file holds only a STOPPED record for the sunrise address.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus(SUNRISE, CacheItem.Status.STOPPED);
        saved.save(app, "audio_cache.dat", null);
        AudioCacheService cache = bindCache();
        // A change made before any cache file is chosen.
        cache.updateItem(INTERVIEW, 42000, CacheItem.Status.STOPPED);
        // Selecting the cache loads the saved file in the background.
        cache.selectCache("audio_cache.dat");
        // Once the file has loaded, the earlier change is still there: position 42000 survives the
        // load.
        runUntil("the file is loaded", () -> cache.getCacheItem(SUNRISE).status == CacheItem.Status.STOPPED);
        assertEquals(42000, cache.getCacheItem(INTERVIEW).position);
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingStaysUnsaved() throws Exception {
        AudioCacheService cache = bindCache();
        // Something unsaved exists before the first save.
        cache.updateItem(INTERVIEW, 42000, CacheItem.Status.STOPPED);
        Intent save = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(FILENAME, "audio_cache.dat");
        // Called directly to start the saver, as the service does for a save command.
        cache.onStartCommand(save, 0, 1);
        Intent saving = shadowOf(app).getNextStartedService();
        // Skips other started services until it reaches the saver's intent.
        while (!saving.getComponent().getClassName().equals(AudioCacheSaver.class.getName())) {
            saving = shadowOf(app).getNextStartedService();
        }
        // The saver writes the file; its SAVED answer waits on the main thread behind a change.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Reflection is used again because onHandleIntent is protected; the saver runs on the test
        // thread.
        handle.invoke(Robolectric.buildService(AudioCacheSaver.class, saving).create().get(), saving);
        Thread.sleep(5);
        // This change lands after the file was written and before SAVED is handled.
        cache.setItemStatus(INTERVIEW, CacheItem.Status.READY);
        // Delivers SAVED only after the change.
        shadowOf(Looper.getMainLooper()).idle();

        // With ONLY_IF_CHANGED, a saver starts only if something is unsaved.
        save.putExtra("net.mivorio.dev524178.app504308.extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(save, 0, 2);
        Intent again = shadowOf(app).getNextStartedService();
        // A second saver starts, so the late SAVED did not mark the change as saved.
        assertNotNull("the change is saved", again);
        assertEquals(AudioCacheSaver.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void rewindResetsTheSavedPosition() throws Exception {
        AudioCacheService cache = bindCache();
        Audio74763 screen = start(Audio74763.class).get();
        cache.updateItem(INTERVIEW, 42000, CacheItem.Status.STOPPED);
        choose(screen, "Interview", R.string.audio_context_menu_rewind);
        // Rewind sets the position to 0 and keeps the status STOPPED.
        assertEquals(0, cache.getCacheItem(INTERVIEW).position);
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem(INTERVIEW).status);
    }

    @Test
    public void anHtmlPageEndsInAnErrorAndNoFile() throws Exception {
        // An HTML content type that carries a charset parameter.
        contentType = "text/html; charset=utf-8";
        AudioCacheService cache = bindCache();
        Audio74765 screen = start(Audio74765.class).get();
        choose(screen, "Episode 2: Old records", R.string.audio_context_menu_download);
        // The ERROR broadcast names the episode's address.
        runUntil("the error", () -> broadcast(".ERROR", EPISODE) != null);
        // The error message names the refused type.
        assertTrue(broadcast(".ERROR", EPISODE).getStringExtra("net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(EPISODE).status);
        // No file is left at the record's path.
        assertFalse(new File(cache.getCachedPath(EPISODE)).exists());
    }
}
