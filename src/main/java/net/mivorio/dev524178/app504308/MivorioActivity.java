package net.mivorio.dev524178.app504308;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate puts up the screen's own layout through the no-argument
 * setContentView() hook and sets up the action bar from the hooks the screens override; once the
 * bar's colour is known, onToolbarSwatchReady hands it and a readable text colour to the screen,
 * and a moment after each start onDelayedAdLoad lets the screen fill its ad layout.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Delay between onStart and onDelayedAdLoad. */
    private static final long AD_LOAD_DELAY = 1000;

    /**
     * Text colours tried on the bar colour: light first, dark when light is too faint. Neither may
     * be -1 (opaque white), which onToolbarSwatchReady takes as "no colour".
     */
    private static final int LIGHT_TEXT_COLOR = 0xdfffffff;
    private static final int DARK_TEXT_COLOR = 0xde000000;
    /** Lowest contrast ratio at which white text still counts as readable (WCAG large text). */
    private static final double MIN_CONTRAST = 3.0;

    /**
     * Tells whether the parent screen can be reached for a given theme family: "material" needs
     * Lollipop (API 21); any other name must be a style of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(Context context, String theme) {
            if ("material".equals(theme)) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            }
            return context.getResources().getIdentifier(theme, "style", context.getPackageName()) != 0;
        }
    }

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Colour of the action bar and the text colour chosen for it; -1 until known. */
    private int toolbarColor = -1;
    private int toolbarContrastColor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else {
                actionBar.setDisplayHomeAsUpEnabled(hasReachableParent());
            }
        }

        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark);
            if (statusBarColor != 0) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar is drawn with the theme's primary colour, so its colour is known once the screen
        // has been built.
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            toolbarContrastColor = getContrastColor(toolbarColor);
            onToolbarSwatchReady(toolbarColor, toolbarContrastColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /** Puts up the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** Sets the screen's title, which the action bar shows. */
    public void setToolbarTitle(int res) {
        setTitle(res);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(res);
        }
    }

    /**
     * Finishes the options menu the screen has inflated: unless keepIconColors, its icons are
     * tinted with the bar's text colour so they stay readable on the bar.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors && toolbarContrastColor != -1) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(icon, toolbarContrastColor);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && hasReachableParent()) {
            // A detail screen goes back to whatever opened it; any other screen opens its parent.
            if (!isDetailActivity()) {
                Intent intent = new Intent();
                intent.setClassName(this, getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the bar's colour is known, with a text colour readable on it; -1 for either
     * means not known.
     */
    protected void onToolbarSwatchReady(int color, int contrastColor) {
    }

    /** Called a moment after each start, for the screen to load its ad. */
    public void onDelayedAdLoad() {
    }

    /** True when the screen paints the window colours itself; otherwise the status bar is set. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** False hides the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen's Up arrow goes back instead of opening the parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the parent screen named by getParentClassNamesArray can be opened. */
    protected boolean isParentReachable() {
        return true;
    }

    /** Class names of the parent screens, first one used; empty for a top screen. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Used for analytics. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Used for analytics. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    private boolean hasReachableParent() {
        String[] parents = getParentClassNamesArray();
        return parents != null && parents.length > 0 && isParentReachable();
    }

    /** White text unless it is too faint on the colour, then dark text. */
    private static int getContrastColor(int color) {
        if (color == 0) {
            return -1;
        }
        int opaque = ColorUtils.setAlphaComponent(color, 255);
        return ColorUtils.calculateContrast(LIGHT_TEXT_COLOR, opaque) >= MIN_CONTRAST
                ? LIGHT_TEXT_COLOR : DARK_TEXT_COLOR;
    }
}
