/*
 * Builds each screen's options menu by hand, by calling the activity's own onCreateOptionsMenu and
 * onPrepareOptionsMenu on a support MenuBuilder. It then checks which entries exist and which
 * shuffle and repeat choices are checked. It also checks what Go to current track, Share and Stop
 * do. Screens come from ScreenListTest.start, so services are bound first. After each menu click
 * the menu is built again, so the checked marks reflect the state those clicks left behind.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screens' options menu: its entries, checked modes, Stop, Go to current track and Share. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {

    /**
     * A new menu on every call. The create call must return true, and prepare is run too, so the
     * items carry the state they would have when shown.
     */
    private static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void plainListMenuHasEntriesButNoRefresh() {
        Menu menu = menu(ScreenListTest.start(Audio74762.class));
        // Audio74762 has no refresh entry, while Audio74765 below must have one.
        assertNull(menu.findItem(R.id.refresh));
        for (int id : new int[] {R.id.share, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop, R.id.goto_current_track}) {
            assertNotNull(menu.findItem(id));
        }
        // Shuffle and repeat are submenus, and their choices are the ids clicked in the next test.
        assertTrue(menu.findItem(R.id.shuffle_mode).hasSubMenu());
        assertTrue(menu.findItem(R.id.repeat_mode).hasSubMenu());
    }

    @Test
    public void expandableListMenuHasRefresh() {
        assertNotNull(menu(ScreenListTest.start(Audio74765.class)).findItem(R.id.refresh));
    }

    @Test
    public void chosenShuffleAndRepeatAreChecked() {
        Audio74763 activity = ScreenListTest.start(Audio74763.class);
        // clickMenuItem sends these ids to the activity's item handler, as if the user picked
        // them.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The opposite choices must move the checked marks, not just add new ones.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio74765 activity = ScreenListTest.start(Audio74765.class);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        // With nothing playing on this screen, the toast uses the no_current_track string.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithNothingPlayingSendsTheListsCurrentTrack() {
        Audio74762 activity = ScreenListTest.start(Audio74762.class);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // With nothing playing, Share uses the list's current track, which here has the title
        // Morning chime.
        assertEquals("Listening to Morning chime", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopAsksThePlayerToStop() {
        // Unlike ScreenListTest.start, this keeps the AudioService, so its stop action can be
        // compared at the end.
        AudioService player = ScreenListTest.bindServices();
        Audio74763 activity = Robolectric.buildActivity(Audio74763.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Empties the queue of services started during setup, so the next one read comes from
        // Stop.
        while (shadowOf(activity).getNextStartedService() != null) {
        }
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        assertEquals(player.getStopAction(), shadowOf(activity).getNextStartedService().getAction());
    }
}
