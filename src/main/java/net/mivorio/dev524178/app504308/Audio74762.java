/*
 * Runs one playlist's audio player screen: a track list, transport buttons and a seek bar, with
 * commands sent as start intents to a bound AudioService. The service's state, now-playing text,
 * position and error broadcasts arrive through a LocalBroadcastManager and update the controls.
 * The playlist is loaded, expanded from resource arrays or saved by Audio74762_PlaylistManager.
 * Its results arrive as broadcasts, replace the playlist field, and are handed to the player when
 * both refer to the same list. Shuffle and repeat modes live in shared preferences and are
 * mirrored into the local and the player's playlists. Receivers and the service binding exist only
 * between onStart and onStop.
 */
package net.mivorio.dev524178.app504308;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's track click and
 * context menu callback, so rows of the PlaylistAdapter route taps into playTrackAt and long
 * presses into onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio74762 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Ids for the managed dialogs driven by showDialog, onCreateDialog and onPrepareDialog;
     * preparing the "getting info" dialog starts the metadata fetch, and its result swaps that
     * dialog for the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These values are both the type carried through the ringtone permission chain and the request
     * code given to requestPermissions, so onRequestPermissionsResult maps a result straight back
     * to a RingtoneManager type; the three must stay distinct.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult continues the pending
     * ringtone request when it sees this code and the grant is now held.
     */
    private static final int RINGTONE_WRITE_PERMISSION_REQUEST = 50;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; null until the dialog is first created.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, written by showTrackInfo and saved to and restored from
     * the instance bundle so an open dialog survives recreation with the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only while the "getting info" dialog is active,
     * and saved in the bundle so a recreated screen treats the dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    ActiveTask infoTask;
    /**
     * Compared with a stream address by isNewErrorHtml; when equal, the stream info fetch is
     * skipped and an empty result shown. Saved and restored under the LastBad7Html bundle key.
     */
    volatile String lastErrorHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent; consumed
     * and reset to -1 by whichever of onServiceConnected and refreshPlaylistView first has both a
     * playlist and a player.
     */
    private int autoPlayTrack = -1;

    /**
     * String resource id from AppInfo.getNameResId, used with AppInfo.getName for the fallback
     * share text; -1 means it has not been looked up yet.
     */
    int appNameRes = -1;

    // data
    private AudioService player;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives, so onStart never issues a second bind while one is pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListener cacheListener;
    private CacheSyncTask syncTask;
    private String statusText;
    private int toolbarColor;

    /**
     * The list shown here. After onServiceConnected it may be the very instance the player holds,
     * so moving its index or changing its modes also changes what the player sees. Null until
     * built or loaded.
     */
    private Playlist playlist;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used for showing various messages to the user. */
    private Toast toast = null;

    /**
     * accentColor tints the transport buttons, title and times and marks active shuffle or repeat;
     * iconColor tints those two indicators when off. Both are recomputed by applyThemeColors.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * startProgressWhenReady means a spinner was requested before the menu item existed; needRefresh
     * keeps the refresh action in the menu; playlistExpandable marks a list built by the manager
     * rather than directly from resources. All three are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private boolean needRefresh;
    private boolean playlistExpandable;

    /* For ringtone, notification sound, and alarm sound. */
    private boolean ringtoneAllowed = true;
    /**
     * Gate the context menu entries in onCreateItemContextMenu and the matching actions in
     * onContextItemSelected; all start true and nothing in this class changes them.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * True while the info dialog is open; cleared by its button and cancel listeners and saved so
     * onCreate knows to keep it.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * Ringtone request carried across asynchronous dialogs, the settings screen and the permission
     * prompt: the type constant and the track index, both -1 when nothing is pending. Every path
     * that finishes or abandons a request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Shared by all instances of this screen; isParentReachable asks it with this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;

    private int rotation = -1;

    private static boolean enabled = true;

    /**
     * Created during construction on the UI thread, so runnables posted from fetch callbacks run
     * on the UI thread, after the current callback returns.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks for track 0 to start once the playlist and player are both ready; onCreate clears it
     * and every auto-play attempt consumes it.
     */
    private boolean autoPlayPending;

    /**
     * Connects to our service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service through ServiceBinder.serviceRef; the result of get() is checked for
        // null before each use below, while the flags and controls are updated regardless.
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService ) {
            player = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;
            updateControls();
            // The blink resumes only when the service is paused on this screen's playlist; another
            // list paused elsewhere leaves the time steady.
            if (player != null && isPlaylistPlaying()) {
                if (player.getState() == AudioService.State.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Synchronize the in-memory playlist (retrieved from our saved file) with the one in use
            // by the player.
            if (playlist != null && player != null) {
                Playlist activePlaylist = player.getPlaylist();
                // A non-empty player list that isSamePlaylist as ours replaces ours, so both share
                // one instance and one current index; a non-empty different list is left playing
                // untouched; a missing or empty one is given ours. Both changing cases reset
                // startPosition to 0 and turn resume off.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        player.startPosition = 0;
                        player.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    player.setPlaylist(playlist);
                    player.startPosition = 0;
                    player.setResumePlayback(false);
                }
                // An explicit track from the launching intent wins over a pending start at track
                // 0; both requests are cleared so refreshPlaylistView does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed even without a playlist, because getShuffleMode and
            // getRepeatMode read the preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) { serviceBound = false; }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cacheService stays null until this connection arrives; while it is, the context menu
            // actions send start intents to AudioCacheService instead of calling it directly.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is chosen first; then this screen's own file, named after the
            // activity, is merged into it and deleted.
            cacheService.selectCache("audio_cache.dat");

            cacheService.mergeCache("Audio74762_cache.dat");

            syncTask = new CacheSyncTask();
            syncTask.activity = Audio74762.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets later code see that cacheService may no longer answer; the
            // reference itself is left as it is.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * This timer is used to make the current time text blink to indicate that
     * the player is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time label between visible and invisible; stopTextBlink
        // stops the timer and forces the label visible again, whatever phase it was in.
        @Override
        public void run()
        {
            if( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Updates the seek bar position periodically.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Does nothing until both the player and the seek bar exist; onStop clears seekBar, which
        // ends the chain on the next tick.
        @Override
        public void run()
        {
            if( player != null ) {
                if ( seekBar != null ) {
                    // A position of -1 means the player has none; the bar is still set to it and
                    // the label shows 0:00.
                    int playPos = player.getCurrentPosition();
                    if( playPos != -1 ) {
                        seekBar.setProgress( playPos );
                        setCurrentTime( TimeFormat.format( playPos));
                    } else {
                        seekBar.setProgress( playPos );
                        setCurrentTime( "0:00" );
                    }

                    // Reschedules itself every 1000 ms only while playing, so the chain ends on
                    // its own after a pause or stop; updateControls starts it again when playback
                    // is running.
                    if( player.isPlaying())
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    /**
     * Handles intents sent by the background player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless the player is on this screen's playlist, so a
         * different list playing elsewhere in the app never moves these controls.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String actionString = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if( "net.mivorio.dev524178.app504308.broadcast.STATE_CHANGED".equals( actionString )) {
                String stateString = intent.getStringExtra( "net.mivorio.dev524178.app504308.extra.STATE" );
                intent.getIntExtra( "net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", 0 );

                // The STATE extra must hold the exact name of an AudioService.State constant;
                // Enum.valueOf throws on a null or unknown name.
                AudioService.State state = AudioService.State.valueOf( stateString );
                switch( state ) {
                    // Preparing already shows the pause button and resets progress to 0:00 so the
                    // previous track's time is not left on screen.
                    case Preparing:
                        if (player != null) {
                            setTrackTitle(player.getNowPlayingText());
                        }
                        updatePlayPauseButtons( true );
                        stopTextBlink();

                        if( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;

                    case Paused:
                        // Paused keeps the current position and starts the blink; Playing and
                        // Preparing stop it.
                        updatePlayPauseButtons( false );
                        if( blinkTimer != null )
                            blinkTimer.start();
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons( true );
                        stopTextBlink();
                        break;

                    case Stopped:
                        // seekBar is looked up again because onStop sets it to null. The title is
                        // blanked unless it already reads no_track.
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        stopTextBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "net.mivorio.dev524178.app504308.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( actionString )) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty one is blanked while the player is
                // stopped and the title is not already no_track, matching what the Stopped case
                // leaves on screen.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (player != null && player.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ( "net.mivorio.dev524178.app504308.broadcast.POSITION_CHANGED".equals( actionString )) {
                if ( seekBar != null ) {
                    // A missing extra gives position 0; the label is formatted from the same value
                    // the bar receives.
                    int position = intent.getIntExtra( "net.mivorio.dev524178.app504308.extra.SEEK_POSITION", 0 );

                    // Update the progress bar:
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormat.format( position ));
                }
            } else if ( "net.mivorio.dev524178.app504308.broadcast.ERROR".equals( actionString )) {
                // Only a non-null error message replaces the title; statusText follows it through
                // setTrackTitle.
                String errorMessage = intent.getStringExtra( "net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE" );
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles intents sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager: a loaded or expanded list replaces the field and is
         * pushed to the player; a failed load triggers an expand; an expanding error ends the
         * spinner.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String actionString = intent.getAction();
            if( "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( actionString )) {
                // fixed is decided before the swap: true when the player has no list or is on the
                // old one. It implies a non-null player, which the later player.setPlaylist call
                // relies on.
                boolean fixed = false;
                if (player != null) {
                    Playlist activePlaylist = player.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
                        fixed = true;
                    }
                }
                // Modes are read before the swap and written onto the loaded list, so the choices
                // held in preferences win over whatever the saved file stored.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist loaded = Audio74762_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // fixed hands the list to the player again even when syncWithPlayer returned
                    // early because the player's list did not match.
                    syncWithPlayer(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is immediately written back through the manager under the
                    // same file name.
                    savePlaylist();
                    if (fixed) {
                        player.setPlaylist(playlist);
                        player.startPosition = 0;
                    }
                    updateControls();
                    if (player != null && isPlaylistPlaying()) {
                        if (player.getState() == AudioService.State.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
                // No usable saved file, so the list is rebuilt from the resource arrays; the
                // outcome arrives as PLAYLIST_EXPANDED or an ERROR status.
                expandPlaylist();
            } else if ("net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
                // Same handover as PLAYLIST_LOADED, without savePlaylist because the expand
                // request already asks the manager to save afterwards; the spinner ends whether or
                // not a list arrived.
                boolean fixed = false;
                if (player != null) {
                    Playlist activePlaylist = player.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
                        fixed = true;
                    }
                }
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist loaded = Audio74762_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncWithPlayer(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (fixed) {
                        player.setPlaylist(playlist);
                        player.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)
                    && "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.ERROR".equals(actionString)) {
                // Only ERROR_EXPANDING has an effect, ending the spinner. The STATUS extra must
                // name a PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status){
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the player, keeping the current track index where possible.
     */
    private void syncWithPlayer(Playlist newPlaylist) {
        // Nothing happens without a player or list. When the player holds no list, the new list is
        // simply handed over with startPosition 0.
        if (player != null && newPlaylist != null) {
            Playlist activePlaylist = player.getPlaylist();
            if (activePlaylist != null) {
                // When the player's list differs in content from the current field and is not the
                // same playlist as the new one, the player is left alone.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Preserve the list index, if possible.
                    int actualIndex = activePlaylist.getCurrentIndex();
                    if (actualIndex == -1 || !AudioItem.areEqual(activePlaylist.getItem(actualIndex), player.getCurrentItem())) {
                        AudioItem nowPlayingItem = player.getCurrentItem();
                        if (nowPlayingItem != null) {
                            actualIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (actualIndex == -1) {
                                actualIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            actualIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(actualIndex)) {
                        newPlaylist.setCurrentIndex(actualIndex);
                    }
                }
                // The new list takes over the player's state before it replaces the player's list.
                newPlaylist.state = player.getState();
            }
            player.setPlaylist(newPlaylist);
            player.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with what the player is
     * doing, then redraws the list if any record changed. activity must be assigned before
     * execute, because doInBackground dereferences it without a check and reads its fields off the
     * UI thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio74762 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When the cache preference is off, every exists below is false, so permanent
                // records lose their flag and DOWNLOADED records fall back to NONE.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean resumeQueued = CachePrefs.isAutoResumeEnabled();

                if (activity.player != null) {
                    // A now-playing item is known only when the player is on this list; otherwise
                    // items are compared with AudioItem.empty().
                    boolean playingOurList = activity.playlist.isSamePlaylist(activity.player.getPlaylist());
                    AudioItem nowPlaying = playingOurList ? activity.player.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Stops early once cancelled, as onStop does with syncTask.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String address = item.uri;
                        boolean same = item.matches(nowPlaying);
                        // A permanent record keeps its flag only while its file exists; a
                        // DOWNLOADED record becomes permanent if the file exists and NONE if not.
                        // Example: a downloaded file deleted from disk turns its record NONE and
                        // sets changed.
                        if (activity.cacheService.containsItem(address)) {
                            // Ensure that the cache item isn't marked as permanent incorrectly.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(address);
                            if (cacheItem.available) {
                                boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    activity.cacheService.setItemFlag(address, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    activity.cacheService.setItemFlag(address, true);
                                } else {
                                    activity.cacheService.setItemStatus(address, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            // If the option to automatically resume queue processing is set, go ahead
                            // and do that for any items marked as queued.
                            CacheItem.Status state = cacheItem.status;
                            if (resumeQueued && state == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) &&
                                     (!playingOurList || !same)) {
                                // The item is marked as playing or streaming but isn't the one being played.
                                activity.cacheService.setItemStatus(address, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // Only this list's now-playing item has its state refreshed from the
                        // player: STREAMING or PLAYING while playing, PAUSED while paused,
                        // untouched when stopped.
                        if (!playingOurList || !same) {
                            continue;
                        }
                        if (activity.player.isPlaying()) {
                            // It must be either streaming or playing.
                            if (activity.player.isStreaming()) {
                                activity.cacheService.setItemStatus(address, CacheItem.Status.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(address, CacheItem.Status.PLAYING);
                            }
                            changed = true;
                        } else if (activity.player.isPaused()) {
                            activity.cacheService.setItemStatus(address, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the permanent and downloaded checks run; play states
                    // are left as they are.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String address = item.uri;
                        if (activity.cacheService.containsItem(address)) {
                            // Ensure that the cache item isn't marked as permanent incorrectly.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(address);
                            if (cacheItem.available) {
                                boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    activity.cacheService.setItemFlag(address, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    activity.cacheService.setItemFlag(address, true);
                                } else {
                                    activity.cacheService.setItemStatus(address, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread; nothing is redrawn when the task was cancelled or no record
         * changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles intents sent by the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String actionString = intent.getAction();

            if( !"net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_SET".equals( actionString )) {
                "net.mivorio.dev524178.app504308.SetRingtoneService.ERROR".equals( actionString );
            }
        }
    }

    /**
     * Handles clicks on the music control buttons.
     */
    @Override
    public void onClick( View view )
    {
        // Null views are ignored, and ids other than those below do nothing.
        if (view == null)
            return;
        int id = view.getId();

        if( id == R.id.play ) {
            if( player != null ) {
                // The player is always given this list before play, so pressing play here switches
                // the player away from any other list. Without a list, track index 0 is sent.
                player.setPlaylist( playlist );
                player.startPosition = 0;

                Intent i = new Intent( player.getPlayAction(),
                        null, this, player.getClass() );
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra( "net.mivorio.dev524178.app504308.extra.TRACK_INDEX", index);
                i.putExtra( "net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", 0);
                startService( i );

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if( id == R.id.pause ) {
            if( player != null ) {
                // Pause and stop are sent whichever list the player is on; previous and next below
                // only go to the service when it is on this list.
                Intent i = new Intent( player.getPauseAction(),
                        null, this, player.getClass() );
                startService( i );
            }
        } else if( id == R.id.stop ) {
            if( player != null ) {
                Intent i = new Intent( player.getStopAction(),
                        null, this, player.getClass() );
                startService( i );
            }
        } else if( id == R.id.prev ) {
            // track previous button: go to the previous track
            if( isPlaylistPlaying()) {
                Intent i = new Intent( player.getPreviousAction(),
                        null, this, player.getClass() );
                startService( i );
            } else {
                // With the player on another list, previous only moves this list's current index
                // and redraws; the next play press sends that index.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if( id == R.id.next ) {
            // track next button: go to the next track
            if( isPlaylistPlaying()) {
                Intent i = new Intent( player.getNextAction(),
                        null, this, player.getClass() );
                startService( i );
            } else {
                // Next with Trigger.MANUAL works the same way, moving only the local index while
                // the player is elsewhere.
                if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each change is toasted and stored in preferences.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Builds the screen, restores the dialog and refresh state from the bundle, then either
        // builds the playlist from resources at once or starts or resumes a load by the manager;
        // the player itself arrives later through onStart's binding.
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle( R.string.Audio74762_activity_title );

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout; NO_ID leaves the inflated root with
        // its own id instead of imposing one, and a failed inflate hides the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub is inflated so buttons from the inflated layout can be found;
        // each is only wired when present.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Wire up the previous, next, shuffle and repeat buttons.
        ImageButton button = (ImageButton) findViewById( R.id.prev );
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById( R.id.next );
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is needed: later code calls getAdapter on it without null checks. A fixed
        // size lets the view skip relayout when the adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getNameResId(this);
        }
        // showing records whether track info was on screen or being fetched; it selects a max age
        // of 0 instead of 86400000 ms (24 hours) for the playlist load below.
        boolean showing = false;
        if (savedInstanceState != null) {
            showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring statusText through setTrackTitle puts the previous title back before the
            // player reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play by index.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;


        // Try to read saved playlist file.

        if (!Audio74762_PlaylistManager.isLoading(this)) {
            // When the manager is not already loading, an expandable list is loaded from the saved
            // file with its result arriving in PlaylistManagerReceiver; otherwise the list is
            // built synchronously from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio74762_track_types, R.array.Audio74762_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(showing ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio74762/playlist_1";
                expander = expander.fromResources(this, R.array.Audio74762_track_files, R.array.Audio74762_track_titles,
                        R.array.Audio74762_track_descriptions, R.array.Audio74762_track_types);
                expander.type = Playlist.Type.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: on a fresh start the flags are recomputed from the
            // resources, otherwise they came from the bundle; the spinner resumes if the manager
            // is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio74762_track_types, R.array.Audio74762_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio74762_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Get orientation.
        WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a contrast colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Cancels any running info fetch and drops the player reference; the service binding
        // itself was already released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        player = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the list scroll position and current track every time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-read on restart: an EXPANDED status triggers a fresh
        // expand, a SAVED one a load with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio74762_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Try to bind to the player service.
        if ( !serviceBound && !serviceBinding ) {
            // serviceBinding is set before bindService so a repeated onStart does not bind twice;
            // BIND_AUTO_CREATE creates the service when it is not running.
            serviceBinding = true;
            Intent service = new Intent( "net.mivorio.dev524178.app504308.audio.action.START",
                    null, Audio74762.this, AudioService.class );
            service.putExtra( "net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", 0);
            bindService( service, serviceConnection, BIND_AUTO_CREATE );
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );

        // Each receiver is registered once and unregistered in onStop, so broadcasts only reach a
        // started activity.
        if ( audioReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev524178.app504308.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev524178.app504308.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev524178.app504308.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev524178.app504308.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev524178.app504308.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction("net.mivorio.dev524178.app504308.SetRingtoneService.ERROR");
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Controls are refreshed now and again in onServiceConnected once the player arrives;
        // without a player they show no_track.
        updateControls();
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStop()
	 */
    @Override
    public void onStop()
    {
        // Tears down in an order where nothing can call back into a half-stopped screen: save,
        // cancel background sync, unbind, unregister receivers, drop cached views.
        super.onStop();

        // Save model.
        if (playlistExpandable && !Audio74762_PlaylistManager.isSaving(this)) {
            // Saved unless a save is already running; non-expandable lists are rebuilt from
            // resources each time and never saved.
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if ( serviceBound || serviceBinding ) {
            // Both flags are cleared so the next onStart binds again; player keeps its reference
            // until onDestroy.
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService( cacheConnection );
        cacheBound = false;

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so setTrackTitle and updateControls look these views up again after a restart.
        titleView = null;
        seekBar = null;

        // The spinner ends and startProgressWhenReady is cleared, so a restart does not bring it back
        // unless a load is still expanding.
        hideRefreshProgress();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Used for analytics */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** Used for analytics */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio74762_activity_title );
    }

    /** {@inheritDoc} */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        // Builds the two managed dialogs; their contents are applied in onPrepareDialog, which
        // runs on every showDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog. Both the button
                // and cancel listeners clear showingTrackInfo so the dialog is not reopened after
                // recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so a later
                // request starts from a freshly created one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog( id );
    }

    /**
     * Managed dialogs are reused, so their contents are applied here on every showDialog rather
     * than once in onCreateDialog.
     */
    @Override
    protected  void onPrepareDialog(int id, Dialog pDialog) {
        super.onPrepareDialog(id, pDialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View view;

                // An empty or missing title falls back to track_has_no_title.
                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    textView = (TextView) view;
                    String text = trackInfoTitle;
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                // Each optional field shows its heading, divider line and text only when
                // non-empty, and hides all three otherwise. Example: showTrackInfo always sets
                // trackInfoArtist to "", so the artist block is hidden.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoArtist);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoAlbum);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoYear);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                // trackInfoShoutcast holds the listener and bitrate summary from showTrackInfo; it
                // is empty when no stream info was found, hiding the block.
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoShoutcast);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoDescription);
                        titleView.setVisibility(View.VISIBLE);

                        // Set the scroll position.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset captured in onSaveInstanceState.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingItem.
            AudioItem target = pendingItem;
            if (target != null) {
                // Live streams use StreamInfoTask only when isNewErrorHtml reports an address
                // different from lastErrorHtml; otherwise the dialog goes straight to an empty
                // result.
                if (target.type.isLiveStream()) {
                    if (isNewErrorHtml(target.uri)) {
                        pendingItem = target;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(AudioInfoResult result) {
                                showTrackInfo(target, result);
                            }

                            @Override
                            public void onError(String address, int code) {
                                // A bad page or no answer: a repeat request skips the network.
                                if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_ANSWER) {
                                    lastErrorHtml = address;
                                }
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{target.uri});
                    } else {
                        showTrackInfo(target, AudioInfoResult.empty());
                    }
                } else {
                    pendingItem = target;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // This screen shows a file's title and description only.
                            showTrackInfo(target, AudioInfoResult.empty());
                        }
                    };
                    // Assets are opened inside the playlist folder: folder "audio" and address
                    // "a.mp3" give "audio/a.mp3", while a null or empty folder, or a playlist still
                    // loading, uses the address alone.
                    if (target.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filename = target.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullname = filename;
                            if (folder != null && !"".equals(folder)) {
                                fullname = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullname);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If openFd fails the fetch is dropped and an empty result is shown,
                            // posted to the handler like any other result.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(target, AudioInfoResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{target.uri});
                    }
                }
            } else {
                // No item to fetch: the dialog is removed in a posted runnable, after this prepare
                // call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called by the fetch callbacks; clears the fetch state at once, then does the dialog work
     * through the handler so it runs on the UI thread after the callback returns.
     */
    private void showTrackInfo(final AudioItem item, final AudioInfoResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String text = "";
                    // A null result or AudioInfoResult.empty() keeps just the item title and
                    // leaves trackInfoShoutcast empty. Otherwise the stream title follows two line
                    // separators, e.g. "Radio" and "Song" give Radio, a blank line, then Song.
                    if (result == null || result == AudioInfoResult.empty()) {
                        // No tags found.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = text;
                    } else {
                        // Format result data.
                        String sep = System.getProperty("line.separator");

                        trackInfoTitle = result.getStreamTitle().length() > 0
                                ? item.title + sep + sep + result.getStreamTitle() : item.title;

                        // Five lines are built: online or offline status from result.status,
                        // current and unique listeners, peak, maximum, then bitrate without a
                        // trailing separator.
                        text += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                        text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep;
                        text += getString(R.string.metadata_peak_listeners, result.peakListeners) + sep;
                        text += getString(R.string.metadata_max_listeners, result.maxListeners) + sep;
                        text += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = text;
                    }

                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // blocks; the description comes from the playlist item and the scroll restarts
                    // at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null address other than lastErrorHtml; while lastErrorHtml is null every
     * non-null address counts as new.
     */
    private boolean isNewErrorHtml(String address) {
        return address != null && !address.equals(lastErrorHtml);
    }

    /**
     * The file is resolved through the cache service's path; false without a service or with a
     * null or empty name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareVisible the share action is pinned to the bar with its icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
            // Set up sharing action item.
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only when needRefresh; a spinner requested before the menu
        // existed (startProgressWhenReady) starts now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the active shuffle mode.
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        // Checks the submenu entry matching the stored shuffle mode; any mode but SEQUENTIAL
        // checks shuffle_mode_on.
        if ( item != null ) {
            SubMenu sub = item.getSubMenu();
            if ( sub != null ) {
                Playlist.ShuffleMode m = getShuffleMode();
                item = sub.findItem( m == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        // Check the active repeat mode.
        item = menu.findItem( R.id.repeat_mode );
        if ( item != null ) {
            SubMenu sub = item.getSubMenu();
            if ( sub != null ) {
                Playlist.RepeatMode m = getRepeatMode();
                // OFF, or any mode not listed, checks repeat_mode_off.
                int menuItemId = R.id.repeat_mode_off;
                switch ( m ) {
                    case ONE_TRACK:	menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:	menuItemId = R.id.repeat_mode_all; break;
                    default: break;
                }

                item = sub.findItem( menuItemId );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;

        int id = item.getItemId();

        // Repeat choices are consumed only when a list exists; otherwise they fall through to the
        // superclass.
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle choices are applied but left unhandled, so the item also goes to
            // super.onOptionsItemSelected.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (player != null) {
                Intent i = new Intent(player.getStopAction(),
                        null, this, player.getClass());
                startService(i);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            if (isPlaylistPlaying() && !player.isStopped()) {
                layoutManager.scrollToPosition(player.getPlaylist().getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position and re-expands from resources; the spinner ends
            // when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            // A prepared player gives listening_to with its now-playing text, plus a space and the
            // address for a remote item; otherwise the local current item goes through
            // buildListeningText. An empty message falls back to listening_to with the app name.
            String message = "";
            if (player != null && player.isPrepared()) {
                String title = player.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = player.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildListeningText(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);

            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle) */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    /** {@inheritDoc} Saves instance state.*/
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Saves everything onCreate reads back, so an open or loading info dialog and the refresh
        // state survive recreation.
        super.onSaveInstanceState( outState );

        // Stored only while a fetch runs; its presence makes onCreate treat the dialog as showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // default 0 is restored.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /** {@inheritDoc} Handles back button.*/
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Updates status text.
     *
     * @param title
     *            the title
     */
    private void setTrackTitle(String title) {
        // statusText mirrors the title so it survives recreation, and other code compares it with
        // no_track to decide whether to replace it.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Updates the current time text.
     */
    private void setCurrentTime(String time) {
        // Looked up once and cached; calls made while the view is missing are ignored.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Updates the total time text.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queuing several; null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        // -1 means no toolbar colour: the control bar keeps its background, but the control
        // colours are still recomputed.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastColor);
    }

    private void applyThemeColors(int contrastColor) {
        // -1 takes the primary text colour from toolbar_theme; without that attribute accentColor
        // keeps its value, initially 0xdfffffff. iconColor starts equal to accentColor and becomes
        // the theme's secondary text colour when the attribute exists.
        if (contrastColor == -1) {
            // Use the contrast color from the toolbar theme.
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            accentColor = contrastColor;
        }

        iconColor = accentColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }

        ImageView imageView;

        // Transport buttons and time labels take accentColor; shuffle and repeat take iconColor
        // here, and updateShuffleIcon and updateRepeatIcon recolour them per mode when they run.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The manager receives the playlist through its static setPlaylist before the SAVE intent
     * starts it; the file name must match the one used for LOAD and EXPAND.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.action.SAVE", null,
                Audio74762.this, Audio74762_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", "Audio74762_playlist.json");
        Audio74762_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // The seeded list carries only name, type, modes and id; the tracks come from the resource
        // array ids in the extras, and the manager is asked to save once expanded. The spinner
        // starts immediately.
        Intent expandIntent = new Intent("net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio74762_PlaylistManager.class);

        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio74762/playlist_1";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio74762_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74762_track_files);
        expandIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74762_track_titles);
        expandIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74762_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74762_track_types);
        expandIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", "Audio74762_playlist.json");
        expandIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * True only when the player holds a list that isSamePlaylist as this screen's; broadcast
     * handling, prev and next, seeking and the play and pause buttons all depend on it.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (player != null && playlist != null) {
            Playlist activePlaylist = player.getPlaylist();
            if (playlist.isSamePlaylist(activePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The request code is the type constant given to requestPermissions; a grant sets that tone
     * for pendingPermissionTrack. Pending state is cleared whatever the outcome, including denials
     * and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Back from the write-settings screen: with the grant, the pending request continues into the
     * storage permission step; without it, it is dropped.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RINGTONE_WRITE_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A device counts as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for TYPE_RINGTONE; each failure toasts and stops. On success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFor(int index, int type) {
        if (!isExternalStorageMounted()) {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("net.mivorio.dev524178.app504308.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("net.mivorio.dev524178.app504308.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. If missing, a rationale dialog is
     * shown when the system suggests one, otherwise the permission is asked for directly, with
     * type as request code either way. If already held, types 1, 2 and 3 map to ringtone,
     * notification and alarm and the tone is set now.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio74762.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            return;
        }
        switch (type) {
            case RINGTONE_PERMISSION_REQUEST:
                setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the need, then opens the system MANAGE_WRITE_SETTINGS screen for this package; the
     * result returns to onActivityResult under RINGTONE_WRITE_PERMISSION_REQUEST. Declining or
     * cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev524178.app504308"));
                                startActivityForResult(intent, RINGTONE_WRITE_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; cancelling
     * goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label used in the refusal toasts; any type other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    /**
     * Sets the list's current index before anything else, so even when playback cannot start the
     * selection has moved.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // The item is read from the adapter, not the playlist; without an adapter, an item or a
        // player nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem current = null;
        if (adapter != null) {
            current = adapter.getItem(i);
        }
        if (current != null && player != null) {
            // The player gets this list with a fresh start and no resume, then the play intent
            // with the index.
            player.setPlaylist(playlist);
            player.startPosition = 0;
            player.setResumePlayback(false);

            Intent intent = new Intent(player.getPlayAction(), null, Audio74762.this, player.getClass());
            intent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", i);
            startService(intent);

            // titleView is cleared so the next title update looks it up again. If the service is
            // not bound yet, the play intent itself is used to bind; otherwise the controls
            // refresh now.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService( intent, serviceConnection, BIND_AUTO_CREATE );
            } else {
                updateControls();
            }
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative indexes are ignored.
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        // The group id chooses the action and the item id carries the track index, which
        // onContextItemSelected reads back. Track info (group 6) is offered only when the item
        // exists, ringtone only on a phone.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem current = playlist.getItem(i);

            if (current != null) {
                menu.setHeaderTitle(current.title);
                menu.add( 6, i, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add( 1, i, 0, R.string.audio_context_menu_ringtone );
            }
            if (notificationAllowed) {
                menu.add( 2, i, 0, R.string.audio_context_menu_notification_sound );
            }
            if (alarmAllowed) {
                menu.add( 3, i, 0, R.string.audio_context_menu_alarm_sound );
            }
            if (shareAllowed) {
                menu.add( 4, i, 0, R.string.audio_context_menu_share );
            }
            // The cache entries (groups 11 to 19) are offered for a downloadable, non-live track,
            // as its cache record stands; pause and stop for the track playing from this list.
            if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                CacheItem cached = cacheService != null ? cacheService.getCacheItem(current.uri) : CacheItem.empty();
                if (cached.available) {
                    menu.add( 14, i, 0, R.string.audio_context_menu_play );
                    menu.add( 19, i, 0, R.string.audio_context_menu_delete_download );
                } else if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING) {
                    menu.add( 13, i, 0, R.string.audio_context_menu_cancel_download );
                } else {
                    menu.add( 11, i, 0, R.string.audio_context_menu_download_and_play );
                    menu.add( 12, i, 0, R.string.audio_context_menu_download );
                    menu.add( 15, i, 0, R.string.audio_context_menu_stream );
                }
                menu.add( 18, i, 0, R.string.audio_context_menu_rewind );
            }
            if (isPlaylistPlaying() && playlist.isCurrentIndex(i)) {
                menu.add( 16, i, 0, R.string.audio_context_menu_pause );
                menu.add( 17, i, 0, R.string.audio_context_menu_stop );
            }
        }
    }

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)*/
    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Item id -1 or an unknown group goes to the superclass; every handled group returns true
        // even when it did nothing.
        int i = item.getItemId();
        if (i != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Tone actions go through requestRingtonePermission when settings are writable,
                // otherwise through the write-settings screen first, carrying the same type and
                // index.
                case 1: // Set as ringtone.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, i);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, i);
                        }
                    }
                    break;
                case 2: // Set as notification sound.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, i);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, i);
                        }
                    }
                    break;
                case 3: // Set as alarm sound.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(ALARM_PERMISSION_REQUEST, i);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, i);
                        }
                    }
                    break;
                case 4: // Send.
                    // The chooser text comes from buildListeningText, with the app name as
                    // fallback; nothing is started when the item or list is missing.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(i);
                            if (selected != null) {
                                String message = buildListeningText(selected);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Setting pendingItem before showDialog makes onPrepareDialog start the fetch for
                // it.
                case 6: // Get track info.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(i);
                        if (selected != null) {
                            pendingItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // Download and play.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(i);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next() keep each
                            // PendingIntent distinct, since intents differing only in extras would
                            // otherwise match an existing PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("net.mivorio.dev524178.app504308.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", i);
                            playIntent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                playIntent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio74762_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev524178.app504308.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist file, along with the list id and manager prefix, so
                            // playback after the download starts on this list.
                            Intent playlistLoadIntent = Audio74762_PlaylistManager.createLoadIntent(this,
                                    "Audio74762_playlist.json");

                            // Put the playlist load intent into playIntent as extra.
                            playIntent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with autoplay and the pending play intent goes
                                // to AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.startDownload(selected.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: queued through the bound service, or sent as a DOWNLOAD intent
                // without autoplay. Live streams and non-downloadable items are skipped.
                case 12: // Download.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(i);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", selected.uri);
                                intent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(selected.uri);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download.
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(i);
                        if (selected != null) {
                            // Needs the bound service; without it cancelling does nothing.
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Play and stream both go through playTrackAt, which picks the action from the
                // player.
                case 14: // Play.
                case 15: // Stream.
                    playTrackAt(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause.
                    // Pause and stop act only on the track that is current in this list while the
                    // player is on it.
                    if (player != null && playlist != null && isPlaylistPlaying()) {
                        if (playlist.isCurrentIndex(i)) {
                            player.startPosition = 0;
                            player.setResumePlayback(false);

                            intent = new Intent(player.getPauseAction(), null, Audio74762.this, player.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop.
                    if (player != null && playlist != null && isPlaylistPlaying()) {
                        if (playlist.isCurrentIndex(i)) {
                            player.startPosition = 0;
                            player.setResumePlayback(false);

                            intent = new Intent(player.getStopAction(), null, Audio74762.this, player.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the track's cached size to 0; if it is the track playing from this list,
                // playback is first moved to position 0. A player is required even for tracks not
                // playing.
                case 18: // Rewind.
                    if (player != null && playlist != null) {
                        boolean changed = false;
                        if (isPlaylistPlaying()) {
                            if (playlist.isCurrentIndex(i)) {
                                player.startPosition = 0;
                                player.setResumePlayback(false);

                                player.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getItemUri(i), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(i), 0);
                                changed = true;
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(i), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete download.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(i);
                        if (selected != null) {
                            if (cacheService == null) {
                                intent = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", selected.uri);
                                startService(intent);
                            } else {
                                // Deletion uses the bound service when present, otherwise a DELETE
                                // intent.
                                cacheService.deleteCached(selected.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the shared text: title, then artist, album and year in parentheses, comma separated,
     * omitting empty ones; e.g. title Song, artist Ann, album Blue give "Song (Ann, Blue)". Remote
     * items append a space and their address; without a title only the address is used, and with
     * neither the formatted text gets an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * ms goes out as MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0.
     */
    private void startPlaylistLoad(long ms) {
        Intent loadIntent = new Intent("net.mivorio.dev524178.app504308.Audio74762.PlaylistManager.action.LOAD", null,
                Audio74762.this, Audio74762_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", "Audio74762_playlist.json");
        loadIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(loadIntent);
    }

    /**
     * Scrolls to the row stored by saveListPosition, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // First fully visible row, or 0 when there is none; the playlist's state name and
            // current index are stored alongside, and commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, leaving the label visible whatever phase
     * the blink was in.
     */
    private void stopTextBlink() {
        if ( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateControls() {
        // The seek bar is looked up on every call; without it nothing at all is updated.
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if (seekBar == null) {
            return;
        }

        int playPos;

        // Not on this list: bar disabled, times 0:00, title no_track, blinking stopped and the
        // list redrawn.
        if (player == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");

            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTextBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            // A prepared player sets the bar's max; the title is replaced only when unset or still
            // no_track, so an error text shown earlier stays. A -1 position or duration shows
            // 0:00.
            if (player.isPrepared()) {
                seekBar.setMax(player.getDuration());

                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(player.getNowPlayingText());
                }

                playPos = player.getCurrentPosition();
                String timeString = "0:00";
                if( playPos != -1 ) {
                    seekBar.setProgress( playPos );
                    timeString = TimeFormat.format( playPos);
                } else {
                    seekBar.setProgress( 0 );
                }
                setCurrentTime( timeString);

                int duration = player.getDuration();
                timeString = "0:00";
                if( duration != -1 ) {
                    timeString = TimeFormat.format( duration );
                }
                setTotalTime(timeString);

                // Starts the one-second progress chain while playing.
                if( player.isPlaying())
                    seekBar.postDelayed( progressUpdater, 1000 );
            } else {
                seekBar.setProgress(0);
            }

            // Add seek bar listener:
            SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
            {
                // Only user drags seek, and only while this list is playing; the time label
                // follows the thumb either way. The listener is re-installed on each call.
                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                {
                    // If the user adjusted the seek bar, set the playback position:
                    if( fromUser && player != null ) {
                        if (isPlaylistPlaying()) {
                            player.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar ) {
                }

                @Override
                public void onStopTrackingTouch( SeekBar seekBar ) {
                }
            };

            seekBar.setOnSeekBarChangeListener( seekBarListener );
            updatePlayPauseButtons( player.isPlaying() );
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the player is on this list; play shows otherwise, so
        // exactly one of them is visible.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Preferences win: loadRepeatMode returns null only when getPrefs does and otherwise defaults
     * to OFF, so the playlist and player fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (player != null) {
                result = player.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applied to the player, the local list, the icon and the REPEAT_MODE preference; toasts only
     * for non-empty text, so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (player != null) {
            player.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the plain icon in accentColor; the final setColorFilter decides the colour in all
     * three.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, and the list
     * or player only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (player != null) {
                result = player.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Shuffling reorders the local list; the player's list is reshuffled only if it lacks this
     * list's shuffle, so both follow one order. Going back to SEQUENTIAL only sets the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (player != null) {
            activePlaylist = player.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !activePlaylist.hasSameOrder(playlist))) {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolours it in accentColor; SEQUENTIAL resets
     * the icon in iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stored names are parsed with valueOf, which throws if the stored string names no constant;
     * an absent key gives SEQUENTIAL here and OFF for repeat.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; the scroll position and current track use
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev524178.app504308.AudioActivity", MODE_PRIVATE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its spinner shows and the pending flag clears; without it the
     * flag is set so onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        // Still pending when the refresh item isn't available yet.
        startProgressWhenReady = pending;
    }

    /**
     * Always clears the pending flag, even when the menu item does not exist yet.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, with this activity as context, click listener and context
     * menu creator; later calls only swap the list. The saved scroll position is restored each
     * time.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio74762));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && player != null) {
            // Auto-play only interrupts a stopped player, or one paused on another list; a player
            // running or paused on this list is left alone. Either way the request is used up.
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = player.getPlaylist();
                boolean same = playlist.isSamePlaylist(activePlaylist);
                if (player.isStopped() ||
                        (player.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist activePlaylist = player.getPlaylist();
                boolean same = playlist.isSamePlaylist(activePlaylist);
                if (player.isStopped() ||
                        (player.isPaused() && !same)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }
}
