/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an in-app broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so the static isLoading, isSaving and isExpanding queries can
 * read it without a service instance. The static currentPlaylist links the actions: a successful
 * load or expand stores the playlist there, and EXPAND and SAVE read it back. ACTION_CANCEL is
 * caught in onStartCommand on the main thread, which marks the running PlaylistFile or
 * PlaylistExpander cancelled; the worker checks those flags after the long steps return.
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

public class Audio74763_PlaylistManager extends IntentService
{
    //----------------------------------------
    // Constants
    //----------------------------------------

    public static final String BROADCAST_ACTION_PREFIX = "net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.";
    /**
     * Receivers filter on these actions; ERROR and PLAYLIST_NOT_LOADED carry the status name in
     * EXTRA_STATUS so a listener can tell why.
     */
    public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    public static final String ACTION_PREFIX = "net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.";
    /**
     * These actions are handled in onHandleIntent; CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX = "net.mivorio.dev524178.app504308.PlaylistManager.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; a LOAD intent without this
     * extra gets one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // File where playlist status is saved.
    protected static final String STATUS_FILE_NAME = "net.mivorio.dev524178.app504308.Audio74763.PlaylistManager";
    protected static final String KEY_PLAYLIST_STATUS = "STATUS";

    //----------------------------------------
    // Fields
    //----------------------------------------
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, so the broadcast helpers must not run before the service is created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the job in progress so onStartCommand and onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

    //----------------------------------------
    // Statics
    //----------------------------------------

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    /**
     * Max age 0 turns off the staleness check, so any saved file is accepted however old.
     */
    static Intent createLoadIntent(Context c, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio74763_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * EXPANDING counts as both loading and saving because an expand can end in a save; the value
     * comes from shared preferences, so it is the last status written even after the service has
     * stopped.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.EXPANDING;
    }

    //----------------------------------------
    // Constructors
    //----------------------------------------

    public Audio74763_PlaylistManager()
    {
        super("Audio74763_PlaylistManager");
    }

    //----------------------------------------
    // Methods
    //----------------------------------------

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds broadcast extras and onDestroy; the preference feeds the static queries.
        status = newStatus;
        saveStatus(KEY_PLAYLIST_STATUS, newStatus);
    }

    // Save status in shared pref.
    private void saveStatus(String theKey, PlaylistStatus theValue)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(theKey, theValue.name());            //save the state for later
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    // Get status from shared pref.
    static PlaylistStatus readStatus(ContextWrapper theContext)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = theContext.getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains(KEY_PLAYLIST_STATUS))
            {
                // Stored strings come from name() in saveStatus, so valueOf maps them back to the
                // same constant.
                status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts stay inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop any loading/expanding still in progress.
        // NOTE: this does not cancel if our status is SAVING
        if (status != PlaylistStatus.SAVING)
        {
            // Load is stopped by forcing the file's state to CANCELLED rather than by a cancel
            // call; a running save is left alone.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Unlike the file, the expander is cancelled even while a save is running.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent theIntent)
    {
        if (theIntent != null)
        {
            final String action = theIntent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = theIntent.getStringExtra(Audio74763_PlaylistManager.EXTRA_FILENAME);
                // With no extra the default is one day; createLoadIntent always passes 0 instead.
                long maxAge = theIntent.getLongExtra(Audio74763_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns
                // null for everything but FRESH.
                Playlist pl = loadPlaylist(filename, maxAge);
                // Cancellation is checked only after the load returns; the expander test also
                // catches a cancel that hit an expand handled earlier by this instance.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null)
                {
                    // Also makes pl the current playlist, which a later EXPAND or SAVE reads.
                    broadcastPlaylistLoaded(filename, pl);
                }
                else
                {
                    // EXTRA_STATUS then tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the file failed without throwing.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on currentPlaylist, so a LOAD or an earlier EXPAND must have
                // succeeded first.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist plIn = currentPlaylist;
                if (plIn == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts sent after plIn may have been replaced as current.
                String inPlaylistId = plIn.id;

                // Get array res ids.
                int filesResId = theIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // All four ids are passed straight to getStringArray below, so the sender must
                // supply each one.
                int titlesResId = theIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = theIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = theIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get filename to save playlist to.
                final String filename = theIntent.getStringExtra(Audio74763_PlaylistManager.EXTRA_FILENAME);
                // Can have filename but not do the save.
                boolean doSave = theIntent.getBooleanExtra(Audio74763_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns the save off; a null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                if ("".equals(filename))
                    doSave = false;

                Playlist plOut = null;

                // If cancelled.
                if (cancelled)
                {
                    // A cancel that arrived before expansion started.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plIn.id);
                    return;
                }
                else
                {
                    // Create PlaylistExpander.
                    if (plIn != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before expand runs so a cancel from
                            // onStartCommand can reach it mid-run.
                            expander = new Playlist.PlaylistExpander(plIn.id, plIn.title);
                            if (expander != null)
                            {
                                String[] files          = res.getStringArray(filesResId);
                                String[] titles         = res.getStringArray(titlesResId);
                                String[] descriptions   = res.getStringArray(descResId);
                                String[] types          = res.getStringArray(typesResId);

                                // Copies the metadata so the expanded playlist keeps it.
                                expander.description = plIn.description;
                                expander.genre = plIn.genre;
                                expander.author = plIn.author;
                                expander.imagePath = plIn.imagePath;

                                // The four arrays are parallel, one entry per track.
                                plOut = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }

                // A cancel during expansion wins over any result it produced.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylistId);
                    return;
                }
                else if (plOut != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then broadcastPlaylistExpanded makes plOut the
                    // current playlist.
                    AudioService.onPlaylistExpanded(plOut);
                    broadcastPlaylistExpanded(plOut);
                    // Listeners get EXPANDED first, then a SAVED or an ERROR broadcast for the
                    // save.
                    if (doSave)
                        savePlaylist(plOut, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // A null current playlist or a null or empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist.
                Playlist plIn = currentPlaylist;
                final String filename = theIntent.getStringExtra(Audio74763_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(plIn, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(String theFilename, long maxAgeMilliSecs)
    {
        //----------------------------------------
        // Load playlist from file.
        //----------------------------------------

        Playlist pl = null;
        // A new PlaylistFile for each load, stored in the field so a cancel can mark it.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the load, so the age is measured from when loading began.
                long currentDate = System.currentTimeMillis();

                playlistFile.load(this, theFilename);

                // If not cancelled and no error, check the expiry.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long refreshDate = playlistFile.timestamp;
                    long age = currentDate - refreshDate;

                    // Example: max age one day (86,400,000 ms) and a file saved two days ago gives
                    // age 172,800,000, so STALE; a timestamp in the future gives a negative age
                    // and is also STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }

                    // Populate playlist with data of the file.
                    pl = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(pl);
                }
            }
            catch (FileNotFoundException e1)
            {
                // A missing file is not an error broadcast; the caller sends PLAYLIST_NOT_LOADED
                // with NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, String filename)
    {
        boolean success = false;

        // Null or empty inputs skip straight to the failure branch below.
        if (pl != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onDestroy can see the save running.
            playlistFile = new Playlist.PlaylistFile(pl);
            if (playlistFile == null)
                return;

            try
            {
                // An IOException leaves success false, so the status becomes ERROR_SAVING.
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                success = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (success)
        {
            broadcastPlaylistSaved(filename);
        }
        else
        {
            // Set before broadcasting so the error's EXTRA_STATUS reads ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, final Playlist pl)
    {
        if (pl != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the id travels in the intent; receivers fetch the playlist itself through
            // getCurrentPlaylist.
            currentPlaylist = pl;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read at send time, so it names the reason set during the load.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist plOut)
    {
        if (plOut != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = plOut;
            intent.putExtra(EXTRA_PLAYLIST_ID, plOut.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String theCurrentPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must allow either to
        // be absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (theCurrentPlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, theCurrentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while onHandleIntent is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which cancels whatever is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    //-----------------------------------------------------------------------------
    // Statics.
    //-----------------------------------------------------------------------------
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
