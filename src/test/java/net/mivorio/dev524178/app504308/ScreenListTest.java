/*
 * Robolectric tests that start the player screens with the app's services bound, then check the
 * action bar, the rows of the track list and what tapping or long-pressing a row does. The static
 * helpers are also used by the other test classes in this package. start binds the services, sets
 * the screen up and runs the main looper. row lays the list out so that rows exist, and text reads
 * a row's TextView. Tests then compare row text with the string arrays, count activated rows, and
 * read the service or activity intent that a click started.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The screens' action bar title and track list, as the user sees and touches them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenListTest {

    /**
     * Binds AudioCacheService through AppHost, then binds the audio service. It returns the
     * AudioService that AppHost hands back, so a caller such as the Stop test can read values from
     * it.
     */
    static AudioService bindServices() {
        AppHost.bind(AudioCacheService.class, new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        return AppHost.bindAudioService();
    }

    /**
     * Services are bound before the activity is built, so setup() (create, start, resume and
     * visible) runs with them already in place. The idle() afterwards runs whatever those
     * callbacks posted to the main looper before the caller looks at the views.
     */
    static <T extends Activity> T start(Class<T> screen) {
        bindServices();
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A RecyclerView creates view holders only when it is laid out, so the list is measured and
     * laid out at exactly 480 by 800 px first. A position that falls outside those 800 px has no
     * holder, and the assert fails instead of returning null.
     */
    static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static String text(View row, int id) {
        // Throws a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void actionBarShowsScreenTitleWithoutUpArrow() {
        AppCompatActivity activity = start(Audio74763.class);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Radio Corner", bar.getTitle().toString());
        // activity_000_classes names no parent: a launcher screen has no Up arrow.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void rowsShowTitlesAndDescriptionsWithCurrentTrackMarked() {
        Audio74762 activity = start(Audio74762.class);
        String[] titles = activity.getResources().getStringArray(R.array.Audio74762_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio74762_track_descriptions);
        // Exactly one adapter item per entry in the title array.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        int marked = 0;
        for (int i = 0; i < titles.length; i++) {
            View row = row(activity, i);
            assertEquals(titles[i], text(row, R.id.row_title));
            assertEquals(descriptions[i], text(row, R.id.row_description));
            TextView title = row.findViewById(R.id.row_title);
            // The activated row, meaning the current track, must have a bold title, and every
            // other row a normal one.
            assertEquals(row.isActivated() ? Typeface.BOLD : Typeface.NORMAL, title.getTypeface().getStyle());
            marked += row.isActivated() ? 1 : 0;
        }
        // Exactly one row may be marked, wherever it is.
        assertEquals(1, marked);
    }

    @Test
    public void tapOnRowPlaysThatTrackAndMovesTheMark() {
        Audio74762 activity = start(Audio74762.class);
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes what it returns, so this empty loop drains the services
        // started during startup. The next one read is then the one the tap starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        row(activity, 1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertNotNull(play);
        // The -1 default makes a missing extra fail the assert instead of passing as index 0.
        assertEquals(1, play.getIntExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", -1));
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        assertTrue(row(activity, 1).isActivated());
        assertFalse(row(activity, 0).isActivated());
    }

    @Test
    public void longPressShareSendsThatTrack() {
        Audio74763 activity = start(Audio74763.class);
        View row = row(activity, 1);
        // performLongClick returns true only if a long-click listener consumed the press.
        assertTrue(row.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String share = activity.getString(R.string.audio_context_menu_share);
        int position = 0;
        // Walks the dialog's list until an entry's text equals the Share label. If none matches,
        // getItem runs past the end and throws, which fails the test.
        while (!share.equals(String.valueOf(menu.getAdapter().getItem(position)))) {
            position++;
        }
        shadowOf(menu).performItemClick(position);
        // Runs work posted by the item handler before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to format filled with the long-pressed row's title.
        assertEquals(activity.getString(R.string.listening_to, text(row, R.id.row_title)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
