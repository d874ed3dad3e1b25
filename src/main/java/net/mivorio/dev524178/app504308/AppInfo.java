package net.mivorio.dev524178.app504308;

import android.content.Context;

/**
 * The app's name as the manifest gives it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** String resource id of the application label, 0 when the label is not a resource. */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: the string res when it is a resource id, otherwise the manifest label. */
    public static String getName(Context context, int res) {
        if (res > 0) {
            return context.getString(res);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
