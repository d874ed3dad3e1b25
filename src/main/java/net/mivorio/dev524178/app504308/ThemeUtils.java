package net.mivorio.dev524178.app504308;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Looks up theme attributes: resource ids, colours, and the text colours of a themed context such
 * as the toolbar_theme the screens tint their controls with.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme gives attr, or 0 when it gives none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** context with the given theme (a style resource) laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * color dimmed as the theme dims secondary text against primary text, for controls that are
     * off or less important.
     */
    public static int getSecondaryTextColor(Context context, int color) {
        int primaryAlpha = Color.alpha(getPrimaryTextColor(context));
        int secondaryAlpha = Color.alpha(resolveColor(context, android.R.attr.textColorSecondary));
        if (primaryAlpha == 0) {
            return color;
        }
        int alpha = Math.min(255, Color.alpha(color) * secondaryAlpha / primaryAlpha);
        return (alpha << 24) | (color & 0x00ffffff);
    }

    /**
     * The colour the theme gives attr, either a colour value or a colour (state list) resource,
     * whose default colour is used; 0 when the theme gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
            if (colors != null) {
                return colors.getDefaultColor();
            }
        }
        return 0;
    }
}
