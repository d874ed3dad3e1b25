/*
 * STAND-IN for the ad network. The real ad SDK cannot be had here, so this class keeps the calls
 * the screens make and shows nothing: no ad is requested and contentAdLayout stays empty.
 */
package net.mivorio.dev524178.app504308;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into layout; the stand-in shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would drop the loaded ad so the next load fetches a new one; nothing to drop here. */
    public static void reset() {
    }
}
