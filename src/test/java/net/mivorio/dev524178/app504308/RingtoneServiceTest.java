package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {

    /**
     * Prefix shared by the service's action and extra names, for example PREFIX + "RINGTONE_SET".
     */
    static final String PREFIX = "net.mivorio.dev524178.app504308.SetRingtoneService.";

    /**
     * Robolectric has no media store; this stands in for the device's, as the system would have
     * one: it keeps the rows it is given (a deleted row becomes null).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * A row's id is its list index plus one. A deleted row is set to null rather than removed,
         * so the ids of later rows stay the same.
         */
        final List<ContentValues> rows = new ArrayList<>();

        static MediaStoreStandIn install() {
            return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        }

        ContentValues row(Uri uri) {
            // For example, a URI ending in id 2 reads rows.get(1).
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        int liveRows() {
            int count = 0;
            for (ContentValues row : rows) {
                // Counts only rows that have not been deleted.
                count += (row != null) ? 1 : 0;
            }
            return count;
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy of the values and returns the new list size as the id, so the first
            // insert gets id 1 and the second gets id 2.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * The selection string is ignored. Every live row whose DATA column equals the first
         * argument is set to null, and the number of rows removed is returned.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, null);
                    count++;
                }
            }
            return count;
        }

        @Override public String getType(Uri uri) {
            // Answers with the MIME type stored in the row the URI names.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No query is supported: it returns null, and update changes nothing.
            return null;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every answer the service broadcasts is collected here in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaStoreStandIn store;

    @Before
    public void setUp() {
        store = MediaStoreStandIn.install();
        // Listens for both outcomes, success and error. The default category is added to the
        // filter as well.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, which is why run keeps idling that
        // looper while it waits.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the system does and waits for its answer from the worker thread. */
    private Intent run(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        ServiceController<SetRingtoneService> controller = Robolectric.buildService(SetRingtoneService.class, intent);
        // Counting the broadcasts first makes the answer the first new one after this start.
        int before = broadcasts.size();
        // Creates the service and delivers one start command, with flags 0 and start id 1.
        controller.create().startCommand(0, 1);
        // Polls at most 3000 times, 10 ms apart (about 30 s). If nothing arrives,
        // broadcasts.get(before) throws.
        for (int i = 0; i < 3000 && broadcasts.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The service must stop itself once it has answered.
        assertTrue("the service stops itself", shadowOf(controller.get()).isStoppedBySelf());
        return broadcasts.get(before);
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void assetBecomesTheDefaultAlarmSound() throws Exception {
        // The asset path is relative to the app's assets.
        Intent answer = run(new AudioItem("audio/chime.wav", "Chime", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        ContentValues row = store.row(alarm);
        assertEquals(true, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
        // The copy keeps the asset's file name and goes into the public alarms directory; the
        // row's DATA column holds its absolute path, and its bytes must match the asset.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "chime.wav");
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(read(app.getAssets().open("audio/chime.wav")), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void remoteTrackIsDownloadedAndBecomesTheRingtone() throws Exception {
        // The body only needs to survive the download byte for byte; it is not real audio.
        byte[] sound = "ID3 not really a tune".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/bell.mp3";
            Intent answer = run(new AudioItem(uri, "Bell", null, AudioItem.Type.REMOTE), RingtoneManager.TYPE_RINGTONE);
            assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
        } finally {
            server.stop(0);
        }
        // The store checks come after the server has stopped, because the download finished before
        // the answer was broadcast.
        ContentValues row = store.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(true, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.mp3");
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void localFileBecomesTheNotificationSound() throws Exception {
        // A three-byte file in the app's files directory is enough to check the copy.
        File file = new File(app.getFilesDir(), "ping.wav");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });

        run(new AudioItem("file://" + file.getAbsolutePath(), "Ping", null, AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);

        ContentValues row = store.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(true, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "ping.wav");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingTrackBroadcastsAReadableErrorAndSetsNothing() throws Exception {
        Intent answer = run(new AudioItem("audio/missing.wav", "Lost chime", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", answer.getAction());
        String message = answer.getStringExtra("net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE");
        // The error text starts with the item's title and includes the failing asset path; the
        // assertion message shows the whole text if either part is wrong.
        assertTrue(message, message.startsWith("Unable to set Lost chime: ") && message.contains("audio/missing.wav"));
        // A failed run inserts no row and leaves the alarm sound unset.
        assertEquals(0, store.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void settingTheSameTrackAgainLeavesOneRowInTheStore() throws Exception {
        AudioItem chime = new AudioItem("audio/chime.wav", "Chime", null, AudioItem.Type.ASSET);
        run(chime, RingtoneManager.TYPE_ALARM);
        run(chime, RingtoneManager.TYPE_ALARM);

        // Each run inserts a row, so the second gets id 2. Only one row remains live, so the first
        // row must have been deleted through its DATA path before the second insert.
        assertEquals(1, store.liveRows());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
