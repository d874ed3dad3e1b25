/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a
 * volatile field and in private shared preferences under "STATUS", so the static helpers such as
 * getStatus can check progress from any ContextWrapper without a service instance. The static
 * currentPlaylist links the actions: a successful LOAD or EXPAND stores its result there, and
 * EXPAND and SAVE read it. A CANCEL intent takes effect in onStartCommand on the main thread,
 * which flags the active loader and expander while earlier work may still be running.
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

public class Audio74765_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy and onStartCommand
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and read while handling LOAD and EXPAND; nothing here clears it.
     */
    private volatile boolean cancelled;
    /**
     * PlaylistFile of the latest load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, before any intent is handled; every broadcast of this class goes through
     * it, so receivers must register with LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // Reference to the current playlist, used by the expand and save actions.
    private static Playlist currentPlaylist;

    /**
     * The system creates the service through this no-argument constructor, and the name is given
     * to the worker thread. UNKNOWN is set in memory only; the stored status is unchanged until
     * the first setStatus.
     */
    public Audio74765_PlaylistManager() {
        super("Audio74765_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
     * > 0, so the file is used whatever its timestamp. Without this extra, onHandleIntent falls
     * back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.action.LOAD", null, context, Audio74765_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the stored status rather than the field, so it answers without a running service
     * instance. A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static and shared by every caller and service instance, with no synchronisation.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Abort a running loader unless it is saving, and abort a running expander.
        if (status != PlaylistStatus.SAVING) {
            // A loader that is saving is left to finish, so an interrupted write does not leave a
            // partial file.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once even while onHandleIntent is busy with an earlier intent.
        if ((intent != null) && "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancel any running loader or expander.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Kill this Service.
            stopSelf();
        }
        // The CANCEL intent is still queued through super; onHandleIntent matches it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Load a playlist from file. The data in the file is deserialised into a Playlist.
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Replaces any earlier loader, so a later cancel reaches this load.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The start time is taken before the file is read, so age is measured from the
                // start of the load.
                long started = System.currentTimeMillis();
                loader.load(this, fileName);
                // On cancel or failure the method returns null and leaves the status at LOADING;
                // onHandleIntent then picks the outcome.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day default of 86,400,000 ms, a file stamped
                    // 90,000,000 ms before started has age 90,000,000 > maxAge and is STALE. A
                    // timestamp after started gives a negative age and is also STALE.
                    long age = started - loader.timestamp;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED with status
                        // STALE.
                        return playlist;
                    }
                    // Deserialisation happens only after the age check passes.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent makes this the current playlist
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass, and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Save Playlist to device.
    private void savePlaylist(Playlist playlist, String fileName) {
        // Example: a SAVE sent when no playlist has been loaded gives playlist == null, so the
        // status becomes ERROR_SAVING and the error broadcast carries that status.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, but a CANCEL in
            // onStartCommand still marks it cancelled.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /*
     * Update the status of this Service and store its new value in the shared preferences.
     */
    private void setStatus(PlaylistStatus status){
        // The field and the stored value are both updated, so getStatus agrees with the running
        // service.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written; setStatus is only called on the worker
                // thread.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so each caller sets an ERROR or CANCELLED status first.
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.STATUS", status.name());
        // Load paths pass a file name and no id, and expand paths pass an id and no file name.
        if (fileName != null) {
            intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        Playlist playlist;

        // A null intent is ignored.
        if (intent != null) {

            action = intent.getAction();

            if ("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.action.LOAD".equals(action)) {

                // Open a local file and deserialize its contents to create a Playlist instance.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day.
                long maxAge = intent.getLongExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once, with no loader created.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // && binds tighter than ||, so each null check guards only its own isCancelled
                    // call. Cancellation is checked before the result, so a playlist read before a
                    // late cancel is dropped and never becomes current.
                    if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader was cancelled or failed without an exception.
                        broadcast.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }

            } else if ("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.action.EXPAND".equals(action)) {

                // Expand the current Playlist and optionally save it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    String playlistID = current.id;
                    // Each id must name a string-array resource; the default 0 names none, and
                    // getStringArray then throws Resources.NotFoundException.
                    int filesId = intent.getIntExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a file name that is not empty; a null name passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Only a cancel that arrives before expansion starts is caught here; a cancel
                    // during expand is detected through expander.isCancelled below.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else {
                        if (current != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Metadata is copied from the current playlist, and expand
                                // followed by build makes a new playlist; the current one is
                                // replaced only if this succeeds.
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    expander.description = current.description;
                                    expander.genre = current.genre;
                                    expander.author = current.author;
                                    expander.imagePath = current.imagePath;
                                    expander.ownerClassName = current.ownerClassName;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation outranks a built playlist, which is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // Inform the service that the playlist has been expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (save) {
                            // Runs after the EXPANDED broadcast and writes the expanded playlist,
                            // so the status goes EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is neither an id nor a file name to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.action.SAVE".equals(action)) {

                // SAVING is set here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME");
                // Saves whatever the current playlist holds; null gives ERROR_SAVING.
                savePlaylist(playlist, fileName);

            } else if ("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
