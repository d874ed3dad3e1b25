/*
 * Checks the music control strip under two themes. Its background must equal the theme's
 * colorPrimary. The play, prev and next icons and the track title must share one colour: light on
 * the default dark bar, dark under a light theme.
 */
package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The music controls take the action bar's colour and a text colour readable on it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenThemeTest {

    /**
     * The SRC_IN filter keeps each icon's shape and paints it in the given colour. The title text
     * must use that same colour.
     */
    private static void assertTinted(Activity activity, int color) {
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next}) {
            assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                    ((ImageView) activity.findViewById(id)).getColorFilter());
        }
        assertEquals(color, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void controlsTakeBarColourAndLightTextOnDarkBar() {
        Audio74765 activity = ScreenListTest.start(Audio74765.class);
        int bar = ThemeUtils.resolveColor(activity, R.attr.colorPrimary);
        // The default theme's primary colour is opaque, dark blue.
        assertEquals(0xff1565c0, bar);
        assertEquals(bar, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // White at alpha 0xdf, used as the readable colour on the dark bar.
        assertTinted(activity, 0xdfffffff);
    }

    @Test
    public void lightBarGetsDarkControls() {
        ScreenListTest.bindServices();
        ActivityController<Audio74763> controller = Robolectric.buildActivity(Audio74763.class);
        // The theme is set before setup(), so onCreate inflates the screen with the light theme.
        controller.get().setTheme(R.style.Theme_AppCompat_Light);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Black at alpha 0xde for the light bar.
        assertTinted(controller.get(), 0xde000000);
    }
}
