/*
 * Launches the three playlist screens under Robolectric and checks what their lists show. The two
 * plain screens show their resource lists at once. Audio74765 loads a saved list, or else expands,
 * saves and loads it next time. Its refresh shows a spinner until the manager finishes, and a
 * failing feed ends in ERROR_EXPANDING. Screens only queue intents for their manager services;
 * runManager replays those intents through PlaylistManagerTest.handle in the order they were
 * started, and spinnerShown walks the view tree to find a running spinner.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearManagers() {
        // The managers keep their playlists in static state, so clearing them before each test
        // stops one test's list from showing up in the next.
        Audio74762_PlaylistManager.setLoadedPlaylist(null);
        Audio74763_PlaylistManager.setCurrentPlaylist(null);
        Audio74765_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Binds the audio and cache services before building the screen, then runs it through setup.
     * Idling the main looper runs whatever work the screen posted on launch.
     */
    private <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        AppHost.bindAudioService();
        AppHost.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns an empty list when the recycler has no adapter yet.
     */
    private static List<String> titles(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Runs the manager intents the screens have started, in order, and names their actions. */
    private List<String> runManager(Class<? extends IntentService> manager) throws Exception {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Drains the shadow application's queue of started services. Intents for other services
        // are taken off the queue too, even though they are not run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && Class.forName(intent.getComponent().getClassName()).isAssignableFrom(manager)) {
                // Keeps only the text after the last dot of the action, for example an action
                // ending in ".LOAD" is recorded as "LOAD".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                PlaylistManagerTest.handle(manager, intent);
            }
        }
        return actions;
    }

    private static boolean spinnerShown(View view) {
        // isShown is true only if the bar and all its ancestors are visible, so a spinner inside a
        // hidden layout does not count.
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void plainScreensShowTheirListsAtOnce() throws Exception {
        // Both plain screens show their lists straight after launch.
        assertEquals(Arrays.asList("Morning chime", "Sunrise walk", "Morning radio"),
                titles(launch(Audio74762.class).get()));
        assertEquals(Arrays.asList("Jazz corner", "Station chime", "Interview"),
                titles(launch(Audio74763.class).get()));
        // Neither plain screen queued an intent for the Audio74762 manager.
        assertEquals(new ArrayList<String>(), runManager(Audio74762_PlaylistManager.class));
    }

    @Test
    public void expandableScreenExpandsSavesAndLoadsTheSavedListNextTime() throws Exception {
        ActivityController<Audio74765> first = launch(Audio74765.class);
        // The expandable screen starts empty because its list only comes back from the manager.
        assertEquals(0, titles(first.get()).size());
        // No saved file yet: the load finds nothing, the screen asks for an expansion and saves.
        assertEquals(Arrays.asList("LOAD"), runManager(Audio74765_PlaylistManager.class).subList(0, 1));
        List<String> expanded = Arrays.asList("Episode 2: Old records", "Episode 1: First pages",
                "Shelf chime", "Talk radio");
        assertEquals(expanded, titles(first.get()));
        assertFalse(spinnerShown(first.get().getWindow().getDecorView()));
        // After the expansion the list is saved, both in the reported status and as a JSON file in
        // the app's files directory.
        assertEquals(PlaylistStatus.SAVED, Audio74765_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio74765_playlist.json").exists());
        // Tearing the screen down may queue more manager intents; running them here keeps them out
        // of the second launch's actions.
        first.pause().stop().destroy();
        runManager(Audio74765_PlaylistManager.class);

        // Dropping the in-memory playlist forces the second launch to read the saved file.
        Audio74765_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audio74765> second = launch(Audio74765.class);
        List<String> actions = runManager(Audio74765_PlaylistManager.class);
        assertEquals("LOAD", actions.get(0));
        // No EXPAND shows that the saved file was used instead of the feed.
        assertFalse(actions.contains("EXPAND"));
        assertEquals(expanded, titles(second.get()));

        // Refresh expands the list again, with the spinner running meanwhile.
        second.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Idling runs the refresh handler, so the spinner is already showing before the manager
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinnerShown(second.get().getWindow().getDecorView()));
        assertEquals(Arrays.asList("EXPAND"), runManager(Audio74765_PlaylistManager.class));
        assertFalse(spinnerShown(second.get().getWindow().getDecorView()));
        assertEquals(expanded, titles(second.get()));
    }

    @Test
    public void unreadableFeedReportsErrorExpandingAndStopsTheSpinner() throws Exception {
        // Sets the feed path that FeedManager uses. The status and missing file below show the
        // expansion then fails.
        PlaylistManagerTest.FeedManager.feed = "feeds/missing.xml";
        ActivityController<Audio74765> screen = launch(Audio74765.class);
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinnerShown(screen.get().getWindow().getDecorView()));
        // FeedManager is passed as the manager, so it handles the screen's queued intents.
        List<String> actions = runManager(PlaylistManagerTest.FeedManager.class);
        assertTrue(actions.contains("EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio74765_PlaylistManager.getStatus(app));
        assertFalse(spinnerShown(screen.get().getWindow().getDecorView()));
        // A failed expansion writes no saved list.
        assertFalse(new File(app.getFilesDir(), "Audio74765_playlist.json").exists());
    }
}
