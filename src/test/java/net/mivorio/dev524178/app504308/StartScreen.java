/*
 * A runnable example rather than a check. It builds a launcher intent for the screen class named
 * by a system property, binds the services and sets the activity up at a fixed phone size with
 * native graphics. After AppHost.settle, it lays out and draws the window's decor view into a
 * bitmap, saves it as PNG and prints the title and the visible rows.
 */
package net.mivorio.dev524178.app504308;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start example: launches the screen named by -Dscreen as the launcher does, writes a PNG of
 * what it shows to -Dout (default target/SCREEN.png) and prints one line per visible track row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // For example, -Dscreen=Audio74765 with no -Dout writes target/Audio74765.png.
        String screen = System.getProperty("screen", "Audio74762");
        String out = System.getProperty("out", "target/" + screen + ".png");
        String name = "net.mivorio.dev524178.app504308." + screen;
        // An explicit component with ACTION_MAIN and CATEGORY_LAUNCHER, the same form the launcher
        // sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("net.mivorio.dev524178.app504308", name);
        AppHost.bindAudioService();
        AppHost.bind(AudioCacheService.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                AudioCacheService.class));
        // Class.forName throws ClassNotFoundException for a screen name with no matching class.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(name), launch).setup();
        // The screen's pending work gets a chance to run before its views are read.
        AppHost.settle(3000);
        Activity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        // The tree is measured and laid out again at the window's current size, so that drawing
        // uses a fresh layout. A zero width or height makes createBitmap throw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println(activity.getTitle() + " -> " + out);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows laid out as children are printed, numbered from 1. Adapter items below the
        // visible area are left out.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView title = row.findViewById(R.id.row_title);
            TextView description = row.findViewById(R.id.row_description);
            System.out.println((i + 1) + ". " + title.getText() + " - " + description.getText());
        }
    }
}
