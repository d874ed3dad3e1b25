/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and picks the job from the intent's action. Each job moves a PlaylistStatus through
 * updateStatus. That method keeps the status in a field and in SharedPreferences, so getStatus and
 * the static is* checks can read it from any context. Each job then reports its outcome as a local
 * broadcast. Loaded and expanded playlists become the static currentPlaylist, which EXPAND and
 * SAVE work on, so a playlist must be loaded or set before either. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the file helper and expander that the worker
 * checks between steps.
 */
package net.mivorio.dev524178.app504308;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio74766_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile fileHelper;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance and by callers of the static accessors. It is set after a load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, and every broadcast goes through it, so the broadcasts reach only receivers
     * in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio74766_PlaylistManager() {
        super("Audio74766_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file, using the same extra keys that onHandleIntent
     * reads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.action.LOAD", null,
                context, Audio74766_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common start of this service's action and broadcast strings.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.";
    }

    /**
     * Returns the playlist read from filename, or null when the file is stale, missing or
     * unreadable, or when the helper ends cancelled or failed. The helper is stored in fileHelper
     * before load() so that a cancel can reach it mid-load. On success the status becomes FRESH
     * and AudioService gets the playlist before it is returned. A cancelled or failed helper
     * leaves the status at LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        fileHelper = new Playlist.PlaylistFile();
        if (fileHelper != null) {
            try {
                // The time is taken before load() so that the age covers the file's time stamp
                // relative to when loading began.
                long now = System.currentTimeMillis();
                fileHelper.load(this, filename);
                // check that we are still OK to continue and if so, try to load the playlist from file
                if (!fileHelper.isCancelled() && !fileHelper.hasFailed()) {
                    // check the time stamp of the file to see whether it's stale or not
                    long age = now - fileHelper.timestamp;
                    // A negative age means the file's time stamp is in the future, and that is
                    // treated as stale too. Example: with maxAge one day and a file saved
                    // 90000000 ms ago, age is greater than maxAge, so STALE is set and nothing is
                    // read.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // load the playlist from file
                        playlist = fileHelper.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // set the current playlist on the media player
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors,
                // which become ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status written by updateStatus, or gives UNKNOWN if none was ever saved. It
     * opens the same preferences file that saveStatus writes, so it works without a running
     * service.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = ctx.getSharedPreferences(
                "net.mivorio.dev524178.app504308.Audio74766.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
            String statusStr = playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusStr);
        }
        return ret;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The file name and
     * playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Publishes the playlist as currentPlaylist before sending, so a receiver reacting to this
     * broadcast finds it through getCurrentPlaylist. Only the id travels in the intent.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio74766_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when loadPlaylist returned null without a cancel. The status extra says why, for
     * example STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like broadcastPlaylistLoaded, this sets currentPlaylist before sending, but it sends no file
     * name.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio74766_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes synchronously with commit(), so a getStatus call made right after this returns sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistPrefs = getSharedPreferences(
                "net.mivorio.dev524178.app504308.Audio74766.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio74766_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, ends in ERROR_SAVING and an error broadcast
     * with no file written. Otherwise the new helper replaces fileHelper, so a cancel from
     * onStartCommand targets it. The result is then SAVED plus PLAYLIST_SAVED, or ERROR_SAVING
     * plus an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            fileHelper = new Playlist.PlaylistFile(playlist);
            if (fileHelper == null) {
                return;
            }
            try {
                fileHelper.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so that the field used in broadcasts and the stored
     * copy read by getStatus stay in step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status, so they reflect the latest job of any instance,
     * including one that has already ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. Any other pending or running file work is marked
        // cancelled so the worker stops at its next check.
        if (status != PlaylistStatus.SAVING && fileHelper != null && (fileHelper.isRunning() || fileHelper.isPending())) {
            fileHelper.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if ("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.action.LOAD".equals(action)) {

                // handle loading of a playlist
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // check that we are still OK to continue
                    if (cancelled || (fileHelper != null && fileHelper.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancellation wins over the load's result, so even a playlist already
                        // read is not broadcast as loaded.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null result without a cancel means the file was stale, missing,
                        // unreadable or failed, and the status extra says which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty file name is rejected before any file work starts.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.action.EXPAND".equals(action)) {

                // handle expansion of the currently loaded playlist
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String id = null;
                // Works on a local snapshot of the shared playlist, so a setCurrentPlaylist call
                // during expansion does not change what is expanded.
                Playlist currentPlaylist = Audio74766_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    id = currentPlaylist.id;
                    // All four resource id extras are required. An absent one reads as 0, which is
                    // not a valid resource id for getStringArray.
                    int filesResId = intent.getIntExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "net.mivorio.dev524178.app504308.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "net.mivorio.dev524178.app504308.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME");
                    // A null file name still passes the empty-string test. So with the save flag
                    // set, saveAfterExpanding is true and savePlaylist(playlist, null) runs,
                    // ending in ERROR_SAVING after EXPANDED has already been broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "net.mivorio.dev524178.app504308.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // check that we are still OK to continue and if so, try to expand the playlist
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so onStartCommand can cancel it
                            // mid-run. The current playlist's metadata is copied over so the
                            // expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.genre = currentPlaylist.genre;
                                expander.imagePath = currentPlaylist.imagePath;
                                expander.description = currentPlaylist.description;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // check that we are still OK to continue
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (playlist != null) {
                        // The player gets the expanded playlist before listeners are told, and the
                        // optional save runs last. The stored status therefore goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast the playlist expanded event
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        // save the expanded playlist if necessary
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No playlist is loaded or set, so there is nothing to expand, and the error
                    // carries neither a file name nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.action.SAVE".equals(action)) {

                // handle saving of a playlist
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If that is null, savePlaylist yields
                // ERROR_SAVING.
                Playlist currentPlaylist = Audio74766_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);

            } else if ("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do as we handle cancellation in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier job. The intent is still passed to
     * super, so CANCEL is also queued and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // set up the task cancellation flags if we receive a cancel intent
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileHelper != null) {
                    fileHelper.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, and its onDestroy also cancels any helper or expander still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
