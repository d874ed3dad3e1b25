/*
 * Checks the cache's building blocks one at a time, each against a local HttpServer created in
 * setUp and stopped in tearDown. Downloader.download is tested for refusing an error status and
 * for its progress callbacks, where a true return aborts the transfer and leaves no file.
 * AudioCacheMap is tested for evicting its oldest record, file included, once over capacity, and
 * for picking file names that clash with neither the disk nor other records. The loader and
 * updater services run by calling onHandleIntent directly. Their LocalBroadcastManager answers are
 * collected after idling the main looper.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the cache's downloads and records rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheCoreTest {

    /**
     * Robolectric's application, used for the cache directory, private files and the broadcast
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Holds the Accept header of the latest request; it is volatile because the server thread
     * writes it and the test thread reads it.
     */
    private volatile String accept;

    @Before
    public void setUp() throws Exception {
        // Bound to a free port on loopback, with every path going to the one handler.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // /big.mp3 gets 5 << 20 = 5,242,880 zero bytes; any other path gets the 4 bytes of
            // "gone".
            byte[] body = exchange.getRequestURI().getPath().equals("/big.mp3") ? new byte[5 << 20] : "gone".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Only bodies longer than 4 bytes answer 200, so /big.mp3 succeeds and "gone" comes
            // with a 404, both labelled audio/mpeg.
            exchange.sendResponseHeaders(body.length > 4 ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // The client stopped reading.
            }
        });
        server.start();
        // The base URL carries the chosen port and has no trailing slash.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void anErrorStatusIsRefusedBeforeAnyFileIsMade() throws Exception {
        File file = new File(app.getCacheDir(), "missing.mp3");
        try {
            // The third argument becomes the Accept header, as the progress test confirms.
            Downloader.download(base + "/missing.mp3", file, "audio/*", Collections.singletonList("text/html"), null);
            fail("a 404 must not download");
        } catch (IOException expected) {
            // The IOException message must carry the status code.
            assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
        }
        // The failure leaves no file at the target.
        assertFalse(file.exists());
    }

    @Test
    public void progressComesEveryBufferAndTrueStopsTheDownloadWithoutAFile() throws Exception {
        File file = new File(app.getCacheDir(), "big.mp3");
        List<Long> reports = new ArrayList<>();
        // A one-element array lets the anonymous listener store a value that the test reads
        // afterwards.
        long[] total = new long[1];
        Downloader.download(base + "/big.mp3", file, "audio/*", null, new Downloader.ProgressListener() {
            @Override
            public int getReportInterval() {
                // Asks for a report every 1 << 20 = 1,048,576 bytes.
                return 1 << 20;
            }

            @Override
            public boolean onProgress(long numRead) {
                reports.add(numRead);
                // Returns true on the second report, which stops the download.
                return reports.size() == 2;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }
        });
        assertEquals("audio/*", accept);
        // setTotalBytes received the announced length of 5,242,880.
        assertEquals(5 << 20, total[0]);
        assertEquals(2, reports.size());
        // With a 1,048,576-byte interval, the first report comes after at least that many bytes
        // and the second at least that many bytes later. No report follows the stop.
        assertTrue(reports.get(0) >= 1 << 20 && reports.get(1) >= reports.get(0) + (1 << 20));
        // A stopped download leaves no file behind.
        assertFalse(file.exists());
    }

    @Test
    public void aFullMapDropsItsOldestRecordWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2, and the listener records each dropped key along with its removed flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, removed) -> deleted.add(key + " " + removed));
        for (String name : new String[] {"a", "b", "c"}) {
            String uri = "http://example.com/" + name + ".mp3";
            // createFileLocation only proposes a path; the record takes it through setFileLocation
            // after the file is written.
            String path = map.createFileLocation(uri);
            new File(path).getParentFile().mkdirs();
            Files.write(new File(path).toPath(), name.getBytes());
            map.setFileLocation(uri, path);
            map.setExists(uri, true);
            map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        }
        // Adding c as the third record overflows the capacity of 2, so a, the oldest, is dropped
        // and its file is reported removed.
        assertEquals(Collections.singletonList("http://example.com/a.mp3 true"), deleted);
        assertFalse(map.containsKey("http://example.com/a.mp3"));
        // The dropped record's file under the map's location is deleted as well.
        assertFalse(new File(map.getLocation(), "a.mp3").exists());
        assertTrue(map.isDownloaded("http://example.com/c.mp3"));
    }

    @Test
    public void aFreshLocationNeverReusesAFileOrAnotherRecordsPath() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The first proposal is track.mp3, and a file is written there.
        File taken = new File(map.createFileLocation("http://example.com/one/track.mp3"));
        taken.getParentFile().mkdirs();
        Files.write(taken.toPath(), new byte[1]);
        // track.mp3 exists on disk, so the second proposal becomes track-1.mp3; it is only
        // recorded, never written.
        String second = map.createFileLocation("http://example.com/two/track.mp3");
        map.setFileLocation("http://example.com/two/track.mp3", second);
        // track.mp3 is on disk and track-1.mp3 belongs to a record, so the third proposal becomes
        // track-2.mp3.
        String third = map.createFileLocation("http://example.com/three/track.mp3");
        assertEquals(new File(taken.getParentFile(), "track-1.mp3").getAbsolutePath(), second);
        assertEquals(new File(taken.getParentFile(), "track-2.mp3").getAbsolutePath(), third);
    }

    /** A loader whose service is destroyed as soon as it opens the file, as a cancel would do. */
    public static class DestroyedLoader extends AudioCacheLoader {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // The service is destroyed before super opens the file, so the load goes on with its
            // service already gone.
            onDestroy();
            return super.openFileInput(name);
        }
    }

    @Test
    public void theLoaderAnswersARequestWithoutAFileAndALoadStoppedMidwayWithBroadcasts() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // A map with one STOPPED record, saved to loader_cache.dat for the loader to read.
        map.setStatus("http://example.com/x.mp3", CacheItem.Status.STOPPED);
        map.save(app, "loader_cache.dat", null);
        List<String> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent answer) {
                // Each answer is logged as its action followed by its FILENAME extra, which reads
                // null when absent.
                answers.add(answer.getAction() + " " + answer.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME"));
            }
        };
        IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.ERROR");
        filter.addAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // onHandleIntent is protected in IntentService, so reflection calls it synchronously on
        // the test thread instead of through a worker.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent plain = new Intent(app, AudioCacheLoader.class);
        // With no FILENAME extra, the loader answers ERROR and no file name.
        handle.invoke(Robolectric.buildService(AudioCacheLoader.class, plain).create().get(), plain);
        Intent load = new Intent(app, DestroyedLoader.class);
        load.putExtra("net.mivorio.dev524178.app504308.extra.FILENAME", "loader_cache.dat");
        // With a name and a service destroyed mid-open, the loader answers CANCELLED with that
        // name.
        handle.invoke(Robolectric.buildService(DestroyedLoader.class, load).create().get(), load);
        // LocalBroadcastManager delivers on the main looper, so idling it runs the receiver before
        // the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly two answers arrive, in this order, and there is no LOADED.
        assertEquals(Arrays.asList("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.ERROR null",
                "net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.CANCELLED loader_cache.dat"), answers);
        // The cancelled load registers no map under that name.
        assertNull(AudioCacheService.getMap("loader_cache.dat"));
    }

    @Test
    public void theUpdaterRecordsADownloadInACacheThatIsNotCurrent() throws Exception {
        AudioCacheService.registerMap("other_cache.dat", null);
        Intent intent = new Intent("net.mivorio.dev524178.app504308.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, app, AudioCacheUpdater.class);
        intent.putExtra("net.mivorio.dev524178.app504308.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        intent.putExtra("net.mivorio.dev524178.app504308.extra.KEY", "http://example.com/x.mp3");
        intent.putExtra("net.mivorio.dev524178.app504308.extra.PATH", "/sdcard/x.mp3");
        List<Intent> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent answer) {
                answers.add(answer);
            }
        };
        IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Called directly on the test thread, so the record is written before the looper is idled.
        Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one SAVED answer arrives, carrying the recorded path.
        assertEquals(1, answers.size());
        assertEquals("/sdcard/x.mp3", answers.get(0).getStringExtra("net.mivorio.dev524178.app504308.extra.PATH"));

        // A fresh map loaded from the file shows that the record reached the disk and was not only
        // held in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "other_cache.dat", new CancelFlag());
        assertTrue(saved.isDownloaded("http://example.com/x.mp3"));
        assertEquals("/sdcard/x.mp3", saved.getFileLocation("http://example.com/x.mp3"));
        // The file name is the last segment of the recorded path.
        assertEquals("x.mp3", saved.getFileName("http://example.com/x.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus("http://example.com/x.mp3"));
    }
}
