/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through in-process local broadcasts. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * readStatus, isLoading, isExpanding and isSaving without binding to the service. A successful
 * load or expand stores its result in the static loadedPlaylist, which later EXPAND and SAVE
 * intents read as their input, so a load must succeed before either has anything to work on.
 * CANCEL is caught in onStartCommand on the main thread, where it flags the current file object
 * and expander while the worker is still busy.
 */
package net.mivorio.dev524178.app504308;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio74762_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; the same holds for playlistIo, expander and cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; it is the input for EXPAND and SAVE, and each
     * successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set in onCreate; every broadcast goes through it, so the messages stay inside the app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME";
    /**
     * Maximum allowed file age in milliseconds; zero or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "net.mivorio.dev524178.app504308.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev524178.app504308.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev524178.app504308.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev524178.app504308.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev524178.app504308.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev524178.app504308.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev524178.app504308.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev524178.app504308.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String packagePrefix = "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.";

    /**
     * Returns the shared start of this service's action and broadcast names; the EXTRA_ keys use a
     * different prefix that lacks the Audio74762 part.
     */
    public static String getPackagePrefix() {
        return packagePrefix;
    }

    public Audio74762_PlaylistManager() {
        super("Audio74762_PlaylistManager");
    }

    /**
     * Sets a max age of 0, so a file loaded through this intent is never judged stale; an intent
     * without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio74762_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Error broadcasts carry the current status name, so receivers tell cancelled, not-found and
     * failed cases apart by it; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the in-memory status used in broadcasts and also persists it, so readStatus called
     * from other components sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the stored status is already current when the
                // broadcast that follows is sent.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent, otherwise the enum constant
     * whose name setStatus last stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand can
        // end with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets callers outside the service replace the playlist that later EXPAND and SAVE intents
     * will use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio74762_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier job instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it; onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any file work, so isLoading reports true for the
                // whole job.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent carries no max-age extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A result is reported only if nothing cancelled the work.
                    if (!cancelled
                            && (playlistIo == null || !playlistIo.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            // Not cancelled but no playlist: the broadcast carries whatever status
                            // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist stored by an earlier load or expand; without one the job
                // reports ERROR_EXPANDING with no id.
                Playlist source = loadedPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    boolean mustSave = false;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check, because the empty-string comparison
                    // is false for null; savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        mustSave = true;
                    }
                    // A CANCEL received before this point ends the job before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before use, so a CANCEL arriving during expand
                            // can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                final String[] filesArr = resources.getStringArray(filesResId);
                                final String[] titlesArr = resources.getStringArray(titlesResId);
                                final String[] descriptionsArr = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArr = resources.getStringArray(trackTypesResId);

                                // Metadata fields are copied so the expanded playlist keeps the
                                // source's description, genre, author and image.
                                expander.description = source.description;
                                expander.genre = source.genre;
                                expander.author = source.author;
                                expander.imagePath = source.imagePath;

                                playlist = expander
                                        .expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastExpanded also stores the result in loadedPlaylist, so later
                        // SAVE or EXPAND intents use the expanded version.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        if (mustSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh;
     * every other path returns null, leaving STALE, NOT_FOUND or ERROR_LOADING, or leaving LOADING
     * unchanged for a cancelled or failed file object.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo != null) {
            try {
                // Time is taken before load so a slow load does not add to the file's age.
                long now = System.currentTimeMillis();

                playlistIo.load(this, filename);

                // A file object cancelled or failed after load yields a null playlist with no
                // status change.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    // Example: with maxAge at one day (86,400,000 ms) and a timestamp two days
                    // old, age is 172,800,000, which is above maxAge, so the status becomes STALE
                    // and null is returned; with maxAge 0 the check is skipped.
                    long age = now - playlistIo.timestamp;

                    // a file older than maxAge, or dated in the future, is stale
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = playlistIo.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException err) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any path that does not reach the successful return falls through to ERROR_SAVING and an
     * error broadcast, including a null playlist, a null or empty filename and an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistIo with a file object wrapping this playlist, so a CANCEL from
            // onStartCommand now targets the save.
            playlistIo = new Playlist.PlaylistFile(playlist);
            if (playlistIo == null) {
                return;
            }

            try {
                playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException err) {
                err.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is set before the broadcast, so receivers can read it with
            // getLoadedPlaylist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void onDestroy() {
        // During a save the file object is left alone; otherwise a running or pending file object
        // is marked cancelled, and a running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistIo != null
                && (playlistIo.isRunning() || playlistIo.isPending())) {
            playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
