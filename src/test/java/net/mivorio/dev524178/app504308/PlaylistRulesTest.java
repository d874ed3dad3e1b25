/*
 * Robolectric tests of the playlist rules: how next and previous move under each repeat mode, how
 * a shuffled order visits every track once starting from the current one, how an AudioItem
 * survives a real parcel round trip, and how a stream plus a podcast feed served by a local HTTP
 * server expand into playlist items. Each test builds its own playlists, so no state is shared
 * between tests.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the playlist from four parallel resource arrays (files, titles, descriptions, types).
     * Each call returns a new instance, which lets the shuffle test keep an untouched copy to
     * compare against.
     */
    private Playlist threeTracks() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.name = "Audio74762/playlist_1";
        return pe.fromResources(app, R.array.Audio74762_track_files, R.array.Audio74762_track_titles,
                R.array.Audio74762_track_descriptions, R.array.Audio74762_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = threeTracks();
        // Under the playlist's initial repeat mode, stepping past either end returns false and
        // leaves the index unchanged.
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.Trigger.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());

        // ALL_TRACKS wraps around at both ends: previous from 0 lands on 2, and next from 2 by
        // completion lands on 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.Trigger.COMPLETION));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK replays index 0 when the track completes, but a MANUAL next still advances to
        // 1, so the trigger decides which rule applies.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.Trigger.COMPLETION));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = threeTracks();
        Playlist same = threeTracks();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // The order is random, so the check runs 20 rounds. Each round reshuffles and starts at
        // the current track, then follows completions until next returns false. A false from add
        // would mean a track was played twice, and a final size of 3 means every track was
        // reached.
        for (int round = 0; round < 20; round++) {
            p.shuffle();
            played.clear();
            played.add(p.getCurrentIndex());
            while (p.next(Playlist.Trigger.COMPLETION)) {
                assertTrue(played.add(p.getCurrentIndex()));
            }
            assertEquals(3, played.size());
            // Resets the start to track 1 so every round shuffles from the same current track.
            p.setCurrentIndex(1);
        }
        // Same list and content, but the play order now starts at track 1.
        assertTrue(p.isSamePlaylist(same));
        // isSamePlaylist and isEqualTo ignore play order, and hasSameOrder does not; two
        // unshuffled builds share the same order.
        assertTrue(p.isEqualTo(same));
        assertFalse(p.hasSameOrder(same));
        assertTrue(same.hasSameOrder(threeTracks()));
    }

    @Test
    public void audioItemSurvivesABundle() {
        // Index 2 is the third resource track; the checks after the round trip show it is a live
        // stream and not downloadable.
        AudioItem item = threeTracks().getItem(2);
        item.artist = "Band";
        Bundle out = new Bundle();
        out.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        // Writing the whole Bundle into a Parcel and reading it back forces AudioItem through its
        // parcel code instead of passing the same object along.
        out.writeToParcel(parcel, 0);
        // Rewinds to the start so readBundle reads what was just written. The class loader lets
        // the Bundle find AudioItem when it unparcels.
        parcel.setDataPosition(0);
        Bundle in = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = in.getParcelable("GettingTrackInfo");
        assertTrue(AudioItem.areEqual(item, back));
        assertTrue(back.type.isLiveStream());
        assertFalse(back.isDownloadable());
        parcel.recycle();
    }

    @Test
    public void httpFeedBecomesEpisodesAndABadOneFails() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back when the base URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /feed.xml has a handler, and it serves the bundled feeds/podcast.xml asset. Any
        // other path, such as /missing.xml, gets the server's 404.
        server.createContext("/feed.xml", exchange -> {
            byte[] body;
            try (InputStream in = app.getAssets().open("feeds/podcast.xml")) {
                body = in.readAllBytes();
            }
            // The exact body length is sent before the body is written, so the client knows where
            // the response ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] types = {"stream", "podcast"};
            // The four arrays are parallel, one entry per source. The stream stays a single item
            // and the feed is replaced by its two episodes, giving 3 items. The feed's title,
            // author and image become the playlist's own.
            Playlist p = new Playlist.PlaylistExpander("id", null).expand(
                    new String[]{"http://radio.example.com:8000/live", base + "/feed.xml"},
                    new String[]{"Radio", "Feed"}, new String[]{"Live", "Episodes"}, types).build();
            assertEquals(3, p.size());
            assertEquals("Radio", p.getItem(0).title);
            assertEquals("Episode 2: Old records", p.getItem(1).title);
            assertEquals("http://example.com/podcast/episode1.mp3", p.getItemUri(2));
            assertTrue(p.getItem(2).isDownloadable());
            assertEquals("Shelf Talks", p.title);
            assertEquals("Mivorio", p.author);
            assertEquals("http://example.com/podcast/cover.png", p.imagePath);

            // The feed URL now returns 404, so the expansion fails. build then returns null, and
            // isCancelled stays false, so a failure is not reported as a cancel.
            Playlist.PlaylistExpander bad = new Playlist.PlaylistExpander("id", null).expand(
                    new String[]{"http://radio.example.com:8000/live", base + "/missing.xml"},
                    new String[]{"Radio", "Feed"}, new String[]{"Live", "Episodes"}, types);
            assertNull(bad.build());
            assertFalse(bad.isCancelled());
        } finally {
            // Stops the server with no delay, and runs even when an assertion fails, so the port
            // is released.
            server.stop(0);
        }
    }
}
