package net.mivorio.dev524178.app504308;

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

import net.mivorio.dev524178.app504308.Playlist.RepeatMode;
import net.mivorio.dev524178.app504308.Playlist.ShuffleMode;

public class Audio74765 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean ENABLED_BY_DEFAULT = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the name resource has not been looked up yet; onCreate fills it from
     * AppInfo.getNameResId, and the share actions use it for their fallback text.
     */
    int appNameRes = -1;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set whenever bindService is
     * called and is cleared only in onStop. Together they keep onStart and playTrack from binding
     * a second time while a bind is in flight.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Built on the thread that creates the activity. showTrackInfo and the dialog-3 error paths
     * post to it, so their dialog work runs there rather than on the caller's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped by the blink runnable on each tick, so the current-time text alternates between
     * shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Set by showRefreshButton when the refresh menu item does not exist yet; onCreateOptionsMenu
     * reads it and expands the item once the menu is built. It is kept across recreation in the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once, either in onServiceConnected or in refreshList, whichever first finds
     * both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    /**
     * The list on screen. It is null until built in onCreate or delivered by the playlist manager,
     * and onServiceConnected may swap it for the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * The item whose details are being fetched for dialog 3. It is set before showDialog(3), read
     * in onPrepareDialog to start the lookup, cleared when the lookup ends or is cancelled, and
     * saved across recreation so the lookup can restart.
     */
    AudioItem gettingTrackItem;
    /**
     * Texts shown by the track info dialog (id 2). setStreamTrackInfo fills them, onPrepareDialog
     * reads them, and they are saved and restored with the instance state so a recreated dialog
     * shows the same content.
     */
    String  trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast;

    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is taken from the live scroll view in
     * onSaveInstanceState and applied after layout in onPrepareDialog; new content resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel; onPrepareDialog fills
     * the views only while it is set.
     */
    boolean showingTrackInfo;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for controls. Primary goes on play, pause, previous, next and the time texts;
     * secondary goes on inactive shuffle and repeat icons. Both are replaced by applyThemeColors.
     */
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

    /**
     * Holds a sound request across permission prompts. The code is 1, 2 or 3 (ringtone,
     * notification or alarm), and the type carries the list index chosen in the context menu. -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The stream URI for which the StreamInfoTask lookup is skipped; onPrepareDialog shows empty
     * info instead when the item's URI equals it. It is declared volatile, so a value written on
     * another thread is seen here, and it is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * These flags gate which entries onCreateItemContextMenu offers and which actions
     * onContextItemSelected carries out; shareMenuEnabled controls the share item in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track list comes from the playlist manager rather than straight from
     * resources; it drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the playlist and the service both exist; an explicit
     * autoPlayTrack takes priority over it.
     */
    private boolean autoPlayPending;
    /**
     * Each receiver reference is non-null only while it is registered with the local broadcast
     * manager, which is between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects. Menu and cache code test it for null and fall back
     * to starting the service with an intent when it is missing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioService audioService;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. Code compares it
     * with the "no track" string to decide whether to overwrite the title, and it is saved across
     * recreation.
     */
    private String statusText;
    private int displayRotation = -1;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager broadcastManager;
    ActiveTask trackInfoTask;

    private CacheSyncTask cacheSyncTask;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener
            pendingLoadTask;

    /**
     * Saving works in two steps. The list goes into the manager's static slot first, and only then
     * is the SAVE action started, so the manager finds the list waiting when it handles the
     * intent. A PLAYLIST_SAVED broadcast follows, which the receiver accepts without further
     * action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.action.SAVE",
                null, this, Audio74765_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME",
                "Audio74765_playlist.json");
        Audio74765_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager decides whether the saved file is young enough by comparing its age with
     * maxAgeMillis. Its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * not-loaded case falls back to expandPlaylist in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.action.LOAD",
                null, this, Audio74765_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME",
                "Audio74765_playlist.json");
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and get() can yield null, so every
            // later use of audioService checks for null first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // When the service is already paused on this list at bind time, the current-time text
            // starts blinking just as it does after a Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState()
                    == AudioService.State.Paused)) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if ( (playlist != null) && (audioService != null) ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this list and starts from
                // position 0 without resuming.
                if ( (servicePlaylist == null) || (servicePlaylist.size() == 0) ) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if ( playlist.isSamePlaylist(servicePlaylist) ) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay is served here if refreshList has not already done it. An
                // explicit index wins over autoPlayPending, which plays track 0, and both are
                // cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
            // the now-bound service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected before the merge, so the activity's own cache file is
            // merged into the selected one. A new CacheSyncTask then reconciles the records, and
            // onStop cancels it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio74765_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute, because doInBackground reads its playlist and
            // services through this field.
            cacheSyncTask.activity = Audio74765.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoadTask = null;
        }
    };

    /**
     * The result is the title, then "(artist, album, year)" with only the non-empty parts, then
     * the URI when isRemote() is set. For example title A, artist B and year C give "A (B, C)".
     * With no title the URI is used, and with neither an empty value is formatted into the string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if ((item.title != null)
                    && (item.title.length() > 0)) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0)),
                        hasAlbum = ((album != null) && (album.length() > 0)),
                        hasYear = ((year != null) && (year.length() > 0));
                // With an album but no artist, title "A", album "X" and year "Y" become "A (X,
                // Y)"; with only a year the result is "A (Y)".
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
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // A remote item gets its URI after a space, so a shared line also carries the
                // address; with no title, the URI alone is used in the else branch.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void setStreamTrackInfo(AudioItem item, AudioInfoResult info) {
        String shoutcast;
        // The test compares against the instance returned by AudioInfoResult.empty() by reference,
        // so only that shared object counts as no data.
        if ((info != null) && (info != AudioInfoResult.empty())) {
            String newline = System.getProperty("line.separator");
            // A non-empty stream title is set under the item title after a blank line. For
            // example, item "Radio" and stream title "Song" give "Radio", an empty line, then
            // "Song".
            trackInfoTitle = (info.getStreamTitle().length() > 0)
                    ? item.title + newline + newline + info.getStreamTitle() : item.title;
            // Five metadata lines: the status is online when info.status is non-zero and offline
            // at 0, followed by current and unique listeners, the peak, the maximum and the
            // bitrate.
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams have no artist, album or year, so those sections of dialog 2 are hidden; the
        // item's own description is still shown.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final AudioInfoResult info) {
        // The task state is cleared at once, so a cancel of the progress dialog that races with
        // this result does nothing.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the handler's thread
            // whatever thread the callback used. Dialog 3 is removed before dialog 2 is shown, and
            // the scroll offset is reset so the new text starts at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the running lookup and the pending item, so a cancel of the progress dialog does
     * nothing afterwards.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * New text in the info dialog starts at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        // The local list gets the mode first and is reshuffled when shuffle is switched on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's copy gets the same mode. It is reshuffled only when there is no local list
        // or hasSameOrder(playlist) is false, so a list the two sides already share in the same
        // order is not shuffled a second time.
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( (shuffleMode == ShuffleMode.SHUFFLE)
                    && ((playlist == null)
                    || !servicePlaylist.hasSameOrder(playlist)) ) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // The mode is stored by enum name and read back with valueOf in loadShufflePref, so only
        // ShuffleMode constant names may ever be written under this key; commit writes
        // synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        // The options-menu paths pass null, so only the toggle button shows a toast.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE keeps the drawable already set and only tints it primary. The other modes
            // reload the plain shuffle drawable and tint it secondary.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        // The service gets the mode before the local list, so the next track decision in a running
        // service already sees it. The value is also persisted by name, and loadRepeatPref reads
        // it back with valueOf.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS uses the plain repeat
            // drawable tinted primary, and OFF or any other value uses the plain drawable tinted
            // secondary.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is on this list, so playback of another list still
        // shows the play button here. Exactly one of play and pause is visible after this call,
        // and both views are looked up lazily.
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null URI gives false, and so does a URI equal to lastBadHtml.
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    private boolean isCachedFilePresent(String fileName) {
        // The path comes from the bound cache service and is checked on disk. With no service, or
        // a null or empty name, the result is false and no file access happens.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track when both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. With no service list, the new list is
        // handed over directly and no index mapping is done.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                // If the service list equals the current local list, index mapping is skipped and
                // only the state is copied. Otherwise a new list that is not the same playlist as
                // the service's is not handed over at all, so the service keeps its unrelated
                // list.
                if ( !servicePlaylist.isEqualTo(playlist) ) {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when its item there equals the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URI; for example, a track at index 3 in
                    // the old list but at 5 in the new one maps to 5.
                    if ( (currentIndex == -1)
                            || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()) ) {
                        AudioItem currentItem
                                = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if ( currentIndex == -1 ) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's play state, so list rows show the state of what
                // is playing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored entirely while the service plays some other list, so this
            // screen's controls stay idle.
            String action = intent.getAction();
            if ( !isPlayingThisPlaylist() ) {
                return;
            }
            if ("net.mivorio.dev524178.app504308.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.STATE");
                intent.getIntExtra("net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", 0);
                // valueOf() throws when the STATE extra is missing or is not a State name;
                // senders must always send a valid name.
                switch (AudioService.State.valueOf(state)) {
                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Preparing:
                        // Preparing takes the title from the service, shows pause, and resets the
                        // bar and time to zero for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than the "no
                        // track" text, which is left in place.
                        if ( (statusText != null)
                                && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change, so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                if ("net.mivorio.dev524178.app504308.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same extra value sets both the bar progress and the formatted current
                    // time, so the bar's max must be in the same unit; updateSeekBar sets it from
                    // getDuration.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev524178.app504308.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else
                if ("net.mivorio.dev524178.app504308.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". When the service is stopped and the title shows
                // something other than "no track", the title is blanked instead. For example,
                // "Song" arriving after a stop gives an empty title.
                if ( (text == null) || (text.length() == 0) ) {
                    text = getString(R.string.no_track);
                } else if ( (audioService != null)
                        && (audioService.getState() == AudioService.State.Stopped)
                        && ( (statusText != null)
                             && !statusText.equals(getString(R.string.no_track)) ) ) {
                    text = "";
                }
                setTrackTitle(text);
            } else
                if ("net.mivorio.dev524178.app504308.broadcast.TRACK_CHANGED".equals(action)) {

            } else
                if ("net.mivorio.dev524178.app504308.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE");
                // A message replaces the title; a missing extra leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev524178.app504308.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing. The toast is created once with empty text and its text
        // is replaced on each call.
        if ( (text != null) && (text.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // -1 means no colour was given, so the primary text colour comes from the toolbar theme.
        // Without a toolbar theme the earlier primary colour stays.
        if ( textColor == -1 ) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryTextColor(themeContext);
            }
        } else {
            primaryColor = textColor;
        }
        // Secondary starts equal to primary and is derived from the toolbar theme when one exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themeContext, primaryColor);
        }

        // Play, pause, previous, next and the time texts take the primary colour; shuffle and
        // repeat start with the secondary one.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        // The request is stored before the dialog appears, because the answer returns later
        // through onActivityResult with code 50, where the same code and index are retried.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the system write-settings screen for this
                                // app's own package.
                                intent.setData(Uri.parse("package:net.mivorio.dev524178.app504308"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, the negative button or any other button drops the
                                // pending request.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    private void setSoundWithPermission(int requestCode, int requestType) {
        // requestCode picks the sound type (1 ringtone, 2 notification, 3 alarm), and requestType
        // carries the list index that setAsRingtone turns into a track.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without storage permission, the request goes to the system with requestCode as its
            // code, so onRequestPermissionsResult maps it back through the same switch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed rather
                                        // than when the dialog was built.
                                        ActivityCompat.requestPermissions(Audio74765.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio74765.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already granted, the sound is set at once and the pending request is
            // cleared; a code other than 1, 2 or 3 only clears it.
            switch (requestCode) {
                case 1: // ringtone
                    setAsRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    setAsRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    setAsRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back or touching outside, and both clear the pending request.
        new AlertDialog.Builder(Audio74765.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty results array, which comes when the request is interrupted, counts as denied. The
     * pending request is cleared after every result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The settings screen's result code is ignored; canWriteSettings is checked again, and
            // a granted permission retries the stored request through the storage check.
            case 50: // Request to show the settings app for the WRITE_SETTINGS permission
                if (canWriteSettings()) {
                    // Let the user try again
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        // The base class gets every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime write-settings permission, so the check passes.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being present, so ringtone entries stay
        // available in that case.
        return ((tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * currentIndex is a list index, not a playlist position kept by the service. The checks run in
     * order: storage mounted, a playlist, a valid index, not a live stream, and, for ringtones
     * only, a phone. The first failure shows a toast and ends the call.
     */
    private void setAsRingtone(int currentIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(currentIndex)) {
                    item = playlist.getItem(currentIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the sound type;
                    // its outcome arrives through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev524178.app504308.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev524178.app504308.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        // Only the three RingtoneManager types are named; any other value throws, so callers must
        // pass one of these constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id carries the action and the item id carries the list index;
        // onContextItemSelected decodes both. An invalid index gives an empty menu.
        if ( (playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache entries (groups 11 to 19) are offered for a downloadable, non-live track,
            // as its cache record stands; pause and stop for the track playing from this list.
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service, the record is CacheItem.empty(), so the choice
                // between the download entries depends on that record's fields.
                CacheItem cached = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cached.available) {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else if ((cached.status == CacheItem.Status.QUEUED) || (cached.status == CacheItem.Status.DOWNLOADING)) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(15, index, 0, R.string.audio_context_menu_stream);
                }
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
            // Pause and stop are offered only on the row that is current in a list the service
            // also holds.
            if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio74765_activity_title);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached from this activity.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands the whole list to the service and starts at the list's current index, or at 0
        // when there is no list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, previous goes to the service. Otherwise only the
            // local cursor moves and the rows are redrawn, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The button toggles between sequential and shuffle, and each change shows a toast.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local cursor moves first, so the list the service receives below already points
            // at the chosen track.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item comes from the adapter, so adapter positions must match playlist indexes.
        // Nothing plays without an item or a service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar set the title from
                // the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    // The play intent doubles as the bind intent when the service is not bound
                    // yet; serviceBinding stops onStart from binding again.
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the list index (see onCreateItemContextMenu), and the group id
        // holds the action. An id of -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Before the storage prompt, setting a sound needs the write-settings
                    // permission; without it the user is first sent to the system settings screen,
                    // with the index kept as the pending type.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if ( playlist != null ) {
                        AudioItem selected = playlist.getItem(index);
                        if ( selected != null ) {
                            // The share text for a chosen row is built from that row's item and
                            // does not depend on what the service is playing.
                            String line = buildNowPlayingText(selected);
                            if (line.length() == 0) {
                                line = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, line);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // track info
                if ( playlist != null ) {
                    AudioItem selected = playlist.getItem(index);
                    if ( selected != null ) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the lookup.
                        gettingTrackItem = selected;
                        showDialog(3);
                    }
                }
                break;
            case 14: // play item
            case 15: // play playlist
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service holds this list and the index is valid;
                // the command goes to whatever track the service is on.
                if ( (audioService != null)
                        && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isValidIndex(index) ) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isValidIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // rewind
                // When the service holds this list, rewinding seeks to 0 and zeroes the cached
                // size for the row's URI. Otherwise only the cached size is zeroed, and that needs
                // a bound cache service. The rows are redrawn only if something changed.
                boolean itemChanged = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isValidIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            itemChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 12: // pin to cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if ( (item1 != null)
                            && item1.isDownloadable()
                            && !item1.type.isLiveStream() ) {
                        Intent intent;
                        // Without a bound cache service, the download is started through an intent
                        // with autoplay off. With one bound, the direct call is made and break
                        // leaves the switch before startService.
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", item1.uri);
                            intent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(item1.uri);
                            break;
                        }
                        startService(intent);
                    }
                }
                break;
            case 19: // remove from cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        // Deleting uses the bound service directly when there is one, and
                        // otherwise an intent with the DELETE action.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", item1.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(item1.uri);
                        }
                    }
                }
                break;
            case 11: // autoplay from cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code. With flags 0, a matching
                            // request code and an equal intent would return the existing
                            // PendingIntent with its old extras, because extras do not count when
                            // intents are compared.
                            int requestCode = RequestCodes.next();
                            Playlist curPlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("net.mivorio.dev524178.app504308.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", 0);
                            if ( curPlaylist != null ) {
                                playIntent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_ID",
                                        curPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio74765_PlaylistManager.getActionPrefix());
                            if ( ( title != null) && !title.isEmpty() ) {
                                playIntent.putExtra("net.mivorio.dev524178.app504308.extra.TITLE", title);
                            }
                            // A nested PendingIntent that reloads the saved playlist file travels
                            // inside the play intent, so the service can rebuild the list when the
                            // download finishes and this activity is gone.
                            Intent loadIntent = Audio74765_PlaylistManager.createLoadIntent(this,
                                    "Audio74765_playlist.json");
                            playIntent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                            PendingIntent playPIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPIntent != null) {
                                // The cache service fires playPIntent when the download is done.
                                // Without a bound service, the same thing goes through a DOWNLOAD
                                // intent with autoplay on.
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY_INTENT",
                                            playPIntent);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.startDownload(item1.uri,
                                            false, true, playPIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 13: // cancel caching
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            default:
                // Groups not handled here go to the base class, which decides the return value.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio74765_activity_title);

        // The controls are inflated into the stub's place. NO_ID lets the inflated view keep the
        // id from its own layout, which onToolbarSwatchReady looks up to colour the background.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count does not change the RecyclerView's own size, which lets it skip relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getNameResId(this);
        }
        // Becomes true when dialog 2 was showing or a lookup was pending before recreation; the
        // load below then passes a maximum age of 0.
        boolean restoredShowing = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            showingTrackInfo = restoredShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoredShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service has bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is started; the
        // result reaches PlaylistManagerReceiver once onStart registers it. Only a fresh start,
        // with no saved state, works out whether refresh is needed.
        if (Audio74765_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio74765_track_types,
                        R.array.Audio74765_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio74765_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio74765_track_types,
                    R.array.Audio74765_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than a day is not used. After
                // recreation with track info pending the age is 0.
                loadPlaylist(restoredShowing ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that is not expandable is built in place from the same four resource
                // arrays that expandPlaylist sends to the manager, under the same name, with the
                // stored modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio74765/playlist_3";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio74765_track_files,
                        R.array.Audio74765_track_titles,
                        R.array.Audio74765_track_descriptions,
                        R.array.Audio74765_track_types);
                expander.type = Playlist.Type.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // The service is not bound yet here, so any autoplay is left for
                // onServiceConnected.
                refreshList();
            }
        }
        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // With -1, colours come from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colours.
        applyThemeColors(-1);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        // The adapter is created once; later calls only hand it the new list. The saved scroll
        // position is then restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio74765));
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        boolean isPlayingThisList;
        // A requested track starts only while the service is stopped, or is paused on a
        // different list, so current playback of this list is not interrupted. The request is
        // consumed either way once the list and the service exist.
        if ( autoPlayTrack >= 0 ) {
            // The request waits until both the list and the service exist, and is then consumed
            // whether or not a track starts.
            if ( (playlist != null) && (audioService != null) ) {
                isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
        } else if ( autoPlayPending ) {
            if ((playlist != null) && (audioService != null)) {
                isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The info view is inflated once and kept, so onPrepareDialog can fill it each
                // time. Managed dialogs are cached until removeDialog, so this runs only on the
                // first showDialog(2).
                trackInfoView = LayoutInflater.from(Audio74765.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio74765.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both end the showing state, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog(3) builds it fresh. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown on the toolbar with its icon, or removed when disabled.
        if ( shareMenuEnabled ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is needed; a progress display requested
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This base-class overload receives the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled, so its callback no longer fires into a destroyed activity; the
        // service reference is dropped too.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices from the menu need a list and show no toast.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index only while the service plays this list
                // and is not stopped.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices leave handled false, so the base class also gets the item
                // after the mode changes.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.share: {
                String line = "";
                String text;

                // A prepared service supplies its now-playing text, which is skipped when it is
                // the "no track" string, followed by the URI of a remote current item. Otherwise
                // the list's current item is formatted. An empty result falls back to the app's
                // name.
                if ((audioService != null) && audioService.isPrepared()) {
                    text = audioService.getNowPlayingText();
                    if ( (text != null) && (text.length() > 0)
                            && !text.equals(getString(R.string.no_track)) ) {
                        line = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( (currentItem != null) && currentItem.isRemote() ) {
                        if (line.length() > 0) {
                            line += " ";
                        }
                        line += currentItem.uri;
                    }
                } else if ( ( playlist != null ) && (playlist.getCurrentIndex() != -1) ) {
                    line = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (line.length() == 0) {
                    line = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, line);
                startActivity(intent);
                handled = true;
            }
            break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row and the list state are stored on every pause.
        saveListPosition();
        retainingInstance = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ( id == 2 ) {
            // Each section, made of a heading, a line and a text, is shown only when its value is
            // non-empty; an empty title shows the "no title" string instead.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText( ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) )
                            ? trackInfoTitle : getString(R.string.track_has_no_title) );
                }
                View viewDivider = trackInfoView.findViewById(R.id.artist_heading);
                View viewHair = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.VISIBLE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.GONE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewDivider = trackInfoView.findViewById(R.id.album_heading);
                viewHair = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.VISIBLE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.GONE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewDivider = trackInfoView.findViewById(R.id.year_heading);
                viewHair = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.VISIBLE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.GONE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewHair = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.VISIBLE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.GONE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewDivider = trackInfoView.findViewById(R.id.description_heading);
                viewHair = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.VISIBLE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the dialog has laid out its
                        // content; only a dialog with a description restores the offset.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.GONE);
                    }
                    if (viewHair != null) {
                        viewHair.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if ( id == 3 ) {
            // Dialog 3 is prepared on every showDialog(3), so this is where the lookup starts.
            final AudioItem item = gettingTrackItem;
            if ( item != null ) {
                // Live streams use StreamInfoTask unless the URI matches lastBadHtml, in which
                // case empty info is shown straight away.
                if ( item.type.isLiveStream() ) {
                    if ( isNewBadHtml(item.uri) ) {
                        gettingTrackItem = item;
                        trackInfoTask = new StreamInfoTask(
                                new Audio74765$16(this, item));
                        trackInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, AudioInfoResult.empty());
                    }
                } else  {
                    gettingTrackItem = item;
                    Audio74765$17 callback
                            = new Audio74765$17(this, item);
                    // Assets are opened through a file descriptor, prefixed by the playlist folder
                    // when one is set. openFd throws for assets stored compressed, and that
                    // IOException clears the lookup and posts the failure callback.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String path = item.uri;
                            if (playlist != null && playlist.folder != null
                                    && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            trackInfoTask.execute(
                                    getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio74765$18(this, item));
                            }
                        }
                    } else {
                        // Any other item is read by FileInfoTask from its URI.
                        trackInfoTask = new FileInfoTask(callback);
                        trackInfoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // After recreation without a stored item, a runnable is posted.
                handler.post(new Audio74765$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ((item != null) && ((item.getSubMenu() != null))) {
            // The checked choice follows getShuffleMode and getRepeatMode, so it reflects stored
            // preferences first.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                item = item.getSubMenu().findItem(R.id.shuffle_mode_off);
            } else {
                item = item.getSubMenu().findItem(R.id.shuffle_mode_on);
            }
            if (item != null) {
                item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if ((item != null) && (item.getSubMenu() != null)) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    item = item.getSubMenu().findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    item = item.getSubMenu().findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    item = item.getSubMenu().findItem(R.id.repeat_mode_all);
                    break;
                default:
                    item = item.getSubMenu().findItem(R.id.repeat_mode_off);
                    break;
            }
            if (item != null) {
                item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list repeats the manager's last step: an expanded list is
        // expanded again, and a saved one is reloaded if under a day old.
        if ( playlistExpandable ) {
            AdManager.reset();
            PlaylistStatus status = Audio74765_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays set from this call until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when present; onCreate treats a restored item as a reason
        // to restart the lookup.
        if ( gettingTrackItem != null ) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while dialog 2 is showing; otherwise no offset is
        // written and onCreate defaults to 0.
        if ( showingTrackInfo && (trackInfoView != null) ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with the START action unless a bind is done or in flight;
        // results arrive in serviceConnection.
        if ( (!serviceBound) && (!serviceBinding) ) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev524178.app504308.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered once per start. onStop unregisters it and nulls the field,
        // so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev524178.app504308.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev524178.app504308.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev524178.app504308.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev524178.app504308.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev524178.app504308.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev524178.app504308.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Shows the service state right away, even before the bind completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if ( playlistExpandable && !Audio74765_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }
        // Cancelling the sync task stops its loop at the next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens when bound or binding. The binding flag is cleared too, so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound on every stop, matching the bind on every start.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so later calls look them up again and the title is set afresh
        // from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }


    private void updateSeekBar() {
        // The bar is looked up again on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service plays this list the bar is enabled, its max is the duration, the
            // title comes from the service when none is set or it shows "no track", the times are
            // filled, and ticking starts if playing.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int progress;
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else {
                        if ( (statusText == null)
                                || statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }
                    String time;
                    progress = audioService.getCurrentPosition();
                    // getCurrentPosition() and getDuration() return -1 when unknown; both are shown as
                    // 0:00 rather than as a negative time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        // The updater runs once a second from here and reposts itself while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every call. Only changes made by the user seek,
                // so progress set from broadcasts does not feed back into seekTo, and seeking
                // happens only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is on another list or not bound, the bar is disabled, times and
                // title are reset, and blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same list by
     * isSamePlaylist(); most control paths use this as the gate.
     */
    private boolean isPlayingThisPlaylist() {
        return ( (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()) );
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick updates the bar and the current time, and it reschedules only while
            // isPlaying holds. After a pause the chain ends and a later Playing broadcast restarts
            // it through updateSeekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    String text;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void stopBlink() {
        // Stopping needs the time view already found; the view is left visible, so it does not
        // stay hidden after a blink.
        if ((blinkHandler != null) && (timeCurrentView != null)) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each time the timer runs this, visibility flips between shown and hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void setTrackTitle(String title) {
        // The text is recorded before the view check, so saved state and the "no track"
        // comparisons use the latest title even when no view exists.
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String duration) {
        if ( timeTotalView == null ) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(duration);
        }
    }

    private void setCurrentTime(String time) {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private RepeatMode getRepeatMode() {
        // loadRepeatPref gives a value whenever getPrefs does, defaulting to OFF, so the playlist
        // and service fallbacks are used only when getPrefs gives null. A stored name that is not
        // a RepeatMode constant makes valueOf throw.
        RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return ((prefs != null))
                ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode getShuffleMode() {
        // Works like getRepeatMode: the stored preference, which defaults to SEQUENTIAL, comes
        // first, then the playlist, then the service.
        ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return ((prefs != null))
                ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity's own getPreferences file that
        // holds the scroll position.
        return getSharedPreferences("net.mivorio.dev524178.app504308.AudioActivity", Context.MODE_PRIVATE);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio74765_PlaylistManager.class);
        // An empty list carrying name, type, modes and owner goes into the manager's static slot.
        // The intent carries the four resource array ids, the file name and a request to save
        // after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The name matches the one used in onCreate.
        expander.name = "Audio74765/playlist_3";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio74765_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio74765_track_files);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio74765_track_titles);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio74765_track_descriptions);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio74765_track_types);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME",
                "Audio74765_playlist.json");
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshButton();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // This is worked out before the list is replaced, so it compares the service's
                // list against the old local one.
                boolean playAfterLoading = (audioService != null)
                        && ( (audioService.getPlaylist() == null)
                             || audioService.getPlaylist().isSamePlaylist(playlist) );
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist
                        = Audio74765_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    // The stored modes override those of the loaded list. The list is then synced
                    // into the service, shown, and saved again.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if ( playAfterLoading ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ( (audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ( "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // A list that cannot be loaded is rebuilt by expanding it from resources.
                expandPlaylist();
            }  else if ( "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean playAfterLoading = (audioService != null)
                        && ( (audioService.getPlaylist() == null)
                             || audioService.getPlaylist().isSamePlaylist(playlist) );
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // Handled like a loaded list, but not saved here, since the expand request asked
                // the manager to save it.
                Playlist expandedPlaylist = Audio74765_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshButton();
            } else if ( "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {

            } else if ( "net.mivorio.dev524178.app504308.Audio74765.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusName
                        = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must be a PlaylistStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING hides the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void showRefreshButton() {
        // Expanding the refresh item's action view shows progress. Before the menu exists, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            // Reads the activity's own preferences, defaulting to row 0.
            int savedItem = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(savedItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for an empty list or one with no fully visible row, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == RecyclerView.NO_POSITION ) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if ( playlist != null ) {
                        // The list's state name and current index are stored next to the scroll
                        // row.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        // -1 means no toolbar color was found, so the control background is left unchanged.
        if ( color != -1 ) {
            toolbarColor = color;
            LinearLayout audioControlsLayout
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The contrast colour sets the control tints, and -1 falls back to the toolbar theme.
        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads this activity's fields from the worker thread.
         */
        Audio74765 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoResumeEnabled = CachePrefs.isAutoResumeEnabled();
                // With a service, each cached row is reconciled: an available entry with caching
                // off or its file gone loses its flag; a DOWNLOADED entry is flagged if its file
                // exists and reset to NONE if not.
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status was read before the updates above, so an entry just
                                // reset to NONE is still seen here as DOWNLOADED.
                                CacheItem.Status status = cacheItem.status;
                                // With auto-resume on, queued downloadable, non-live items start
                                // downloading again. PLAYING or STREAMING entries that are no
                                // longer current become STOPPED.
                                if (autoResumeEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of a list the service plays gets STREAMING, PLAYING
                            // or PAUSED; any other service state leaves its status unchanged.
                            if (playingThisList && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flags and file presence are reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed as a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is notified on the main thread only when the task was not cancelled and
            // an entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
