package net.mivorio.dev524178.app504308;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's podcast player settings, kept in their own shared preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "net.mivorio.dev524178.app504308.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none was stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
