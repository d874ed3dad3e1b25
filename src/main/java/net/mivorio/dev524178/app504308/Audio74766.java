/*
 * Shows one playlist screen and controls playback of it through the shared AudioService. A list
 * that needs no expanding is built at once from four resource arrays. Otherwise
 * Audio74766_PlaylistManager, started by intent, loads a saved list or expands the resources; the
 * result is taken from the manager's static current playlist when its local broadcast arrives. The
 * service is bound in onStart and unbound in onStop, and the list is handed to it on connect, on
 * play, on a row click and after each load. Service broadcasts update the seek bar, times, title
 * and play/pause buttons only while the service plays this list. Track info uses two managed
 * dialogs: dialog 3 shows progress and starts a background lookup, and dialog 2 shows the text
 * fields.
 */
package net.mivorio.dev524178.app504308;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import net.mivorio.dev524178.app504308.Playlist.RepeatMode;
import net.mivorio.dev524178.app504308.Playlist.ShuffleMode;

/**
 * The "Evening Mix" screen: an expandable (podcast) list that its playlist manager loads, expands
 * and saves, played through the shared AudioService, with a track-info dialog for files, assets
 * and live streams.
 */
public class Audio74766 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Built while the activity is constructed on the main thread, so runnables posted from the
     * lookup callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBinding is true from bindService until onServiceConnected. With serviceBound it keeps
     * onStart from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean startProgressWhenReady;
    /**
     * Copied from playlistExpandable in onCreate; onCreateOptionsMenu keeps the refresh item only
     * when it is true.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable says the resource tracks need expanding. Only then does the
     * screen load, save, refresh and re-query the manager.
     */
    private boolean playlistExpandable;

    /**
     * The list this screen shows. On connect it is replaced by the service's instance when both
     * are the same list, so index changes made here affect the list that plays.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use outside the connected paths
     * checks it for null first.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use and reused, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;

    // Track info: the item whose lookup runs (dialog 3) and the texts that dialog 2 shows.
    private ActiveTask trackInfoTask;
    /**
     * Set from the context menu before showDialog(3), read when dialog 3 is prepared, cleared by
     * resetTrackInfo and kept across recreation.
     */
    private AudioItem trackInfoItem;
    String infoTitle,
            infoArtist,
            infoAlbum,
            infoGenre,
            infoComment,
            infoDescription;
    /**
     * True while text waits to be shown. Dialog 2 rewrites its views only when this is set, and
     * its OK and cancel handlers clear it; it is saved with the instance state.
     */
    boolean trackInfoChanged;
    /**
     * Inflated once when dialog 2 is created; the prepare step and showInfoSection look up their
     * views in it.
     */
    private View trackInfoView;
    /**
     * Offset posted to the dialog's ScrollView after the text is set; updateTrackInfoViews sets it
     * to 0.
     */
    private int trackInfoScrollY;

    /**
     * The last stream address whose status page failed (codes -1 and -3); a second request for it
     * shows the info without the network.
     */
    volatile String streamError;

    /**
     * The list travels through the manager's static setter, not through the intent, so
     * setCurrentPlaylist must run before startService. The file name extra is the same one that
     * load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.action.SAVE",
                null, this, Audio74766_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME",
                "Audio74766_playlist.json");
        Audio74766_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis goes to the manager as the greatest age of a saved file it accepts; the callers
     * here pass one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.action.LOAD",
                null, this, Audio74766_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME",
                "Audio74766_playlist.json");
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager gets an empty list with the current modes plus the resource ids to expand into
     * it; it saves the expanded list and reports back through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio74766_PlaylistManager.class);
        // The expander gets no resource data here, so it builds a list that holds only the name,
        // type, current modes and owner class; the manager fills it from the array ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio74766/playlist_2";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before startService so the manager finds the list when it handles EXPAND.
        Audio74766_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays are the same ones onCreate reads when it builds a list that needs no
        // expanding.
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio74766_track_files);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio74766_track_titles);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio74766_track_descriptions);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio74766_track_types);
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME",
                "Audio74766_playlist.json");
        // The expanded list is stored under the same file name, so a later LOAD within a day can
        // reuse it.
        intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The progress stays until PLAYLIST_EXPANDED, an expand error or cancel status arrives, or
        // onStop hides it.
        showRefreshProgress();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may give null; the check below allows for that, and flags and icons
            // are still updated.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            serviceBinding = false;
            // The list is null when the manager has not delivered yet; syncServicePlaylist hands
            // it over later.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's list; a service that holds this list
                // already keeps its instance, with its current index and state.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The new list starts at position 0 with resume off.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    refreshList();
                }
            }
            // The controls are refreshed on every connect; when the service plays another list,
            // updateSeekBar shows no track.
            updateSeekBar();
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Hands a newly loaded or expanded list to the service when the service plays this list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service plays the item whose uri is at index 2 of the old list, and the new
        // list holds that uri at index 5. The new list's current index becomes 5, and it takes the
        // service's state before replacing the old instance. If the uri is not found, the new list
        // keeps its own index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            } else if (newPlaylist.isSamePlaylist(servicePlaylist)) {
                // The playing track keeps its place: its address is looked up in the new list.
                AudioItem current = servicePlaylist.getCurrentItem();
                int index = (current != null) ? newPlaylist.indexOfUri(current.uri) : -1;
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.state = audioService.getState();
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Stream status as the dialog shows it: the stream title under the item title and five status
     * lines as the comment. Artist, album and genre are cleared, so their sections hide.
     */
    private void setStreamTrackInfo(AudioItem item, AudioInfoResult info) {
        String comment;
        // The shared empty result counts as no data: only the item title and description remain,
        // and every other section hides.
        if ((info != null) && (info != AudioInfoResult.empty())) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Song" give "Radio", a blank line, then
            // "Song". An empty stream title leaves the item title alone.
            infoTitle = (info.getStreamTitle().length() > 0)
                    ? item.title + newline + newline + info.getStreamTitle() : item.title;
            // A status of 0 reads as offline and any other value as online, followed by the
            // listeners, peak, maximum and bitrate lines.
            comment = getString((info.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            comment = "";
        }
        infoComment = comment;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoDescription = item.description;
    }

    /**
     * Called back from the stream info task; the lookup is dropped first, and the dialogs are
     * switched on the main thread.
     */
    void showTrackInfo(final AudioItem item, final AudioInfoResult info) {
        // The fields are cleared on the calling thread before the post, so trackInfoTask is
        // dropped at once, even before the dialogs change.
        resetTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing dialog 3, not only dismissing it, makes the next request build a fresh
                // progress dialog.
                removeDialog(3);
                setStreamTrackInfo(item, info);
                updateTrackInfoViews();
                // Set before showDialog(2) so that its prepare step rewrites the views with the
                // new text.
                trackInfoChanged = true;
                showDialog(2);
            }
        });
    }

    // Drops the running lookup and its pending item.
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // New text starts at the top of the dialog.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * If the menu is not built yet, startProgressWhenReady remembers the request and
     * onCreateOptionsMenu shows the progress once the item exists.
     */
    private void showRefreshProgress() {
        // The expanded action view of the refresh item is the progress indicator.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Called when expansion ends or fails, and from onStop; it also drops any pending request from
     * showRefreshProgress.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; the options menu passes null, so menu choices give no
        // toast.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Turning shuffle on reorders the list at once, while turning it off only changes the mode.
     * The preference is written either way, even with no list yet.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the next tap reads the new mode back through
        // getShuffleMode.
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(msg);
    }

    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        // The service is told directly, as well as this screen's list.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(msg);
    }

    // The indicator is dimmed while its mode is off.
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        // A missing indicator is skipped; otherwise alpha is 1 for SHUFFLE and 0.4 for SEQUENTIAL.
        View shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setAlpha((shuffleMode == ShuffleMode.SHUFFLE) ? 1f : 0.4f);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // Only ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain icon,
            // and OFF is dimmed.
            repeatIcon.setImageResource((repeatMode == RepeatMode.ONE_TRACK)
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            repeatIcon.setAlpha((repeatMode == RepeatMode.OFF) ? 0.4f : 1f);
        }
    }

    // The stored choices are shared with the other screens.
    private ShuffleMode getShuffleMode() {
        // The stored text must be a constant name; Enum.valueOf throws IllegalArgumentException
        // for any other string.
        return ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    private RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev524178.app504308.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this screen's list.
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Compares with isSamePlaylist rather than by instance, so a list reloaded from the manager
     * still counts as this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another screen's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ("net.mivorio.dev524178.app504308.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.STATE");
                // The extra must hold a State constant name; valueOf throws on null or an unknown
                // name.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        // A new track is starting: the title comes from the service, the pause
                        // button shows and the time resets.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        break;
                    case Stopped:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        break;
                    default:
                        break;
                }
                // After every handled state the adapter is given the list again, so the rows are
                // redrawn.
                refreshList();
            } else if ("net.mivorio.dev524178.app504308.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra gives position 0.
                int position = intent.getIntExtra("net.mivorio.dev524178.app504308.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setCurrentTime(TimeFormat.format(position));
            } else if ("net.mivorio.dev524178.app504308.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string.
                setTrackTitle(((text == null) || (text.length() == 0)) ? getString(R.string.no_track) : text);
            } else if ("net.mivorio.dev524178.app504308.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The result is read from the manager's static holder; the broadcast itself
                // carries no list.
                Playlist newPlaylist = Audio74766_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored modes win over those saved with the list.
                    playlist = newPlaylist;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateSeekBar();
                }
                // Only an expansion showed the progress; a PLAYLIST_LOADED action does not end
                // with this suffix.
                if (action.endsWith("PLAYLIST_EXPANDED")) {
                    hideRefreshProgress();
                }
            } else if ("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No fresh saved list: the list is built from the resources again.
                expandPlaylist();
            } else if ("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.STATUS");
                // Other error statuses, such as those from load or save, leave the progress alone.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)
                        || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    hideRefreshProgress();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; playTrack also rejects indexes past the end.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The list index is stored as the menu item id and group 6 marks the track-info
                // action, which onContextItemSelected reads back.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item gets the generic header and no entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the list index and the group id the action.
        int index = item.getItemId();
        if ((item.getGroupId() == 6) && (playlist != null)) { // track info
            AudioItem info = playlist.getItem(index);
            if (info != null) {
                trackInfoItem = info;
                showDialog(3);
            }
            // The event is consumed even when the index has no item, so it never reaches the
            // superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service, replacing whatever it played, and starts at
                // the list's current index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if ((viewId == R.id.prev) || (viewId == R.id.next)) {
            // Prev and next go to the service only when it plays this list; otherwise only the
            // list's position moves.
            if (isPlayingThisPlaylist()) {
                startService(new Intent((viewId == R.id.prev) ? audioService.getPreviousAction()
                        : audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (viewId == R.id.prev) {
                    // previous and next move only this list's index; MANUAL marks the move as the
                    // user's, not the end of a track.
                    playlist.previous();
                } else {
                    playlist.next(Playlist.Trigger.MANUAL);
                }
                refreshList();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the list's, so it works before any list
            // arrives.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A tap cycles OFF, ONE_TRACK, ALL_TRACKS.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The index is set on the list first, so the service gets the list already pointing at the
     * chosen track.
     */
    private void playTrack(int index) {
        // Without a list, or with an index outside it, nothing happens.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Resume is off, so the chosen track starts from position 0.
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", index);
            startService(intent);
            // The title is rewritten for the new track by the next updateSeekBar().
            trackTitleView = null;
            updateSeekBar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio74766_activity_title);

        // The stub must be inflated before the buttons are looked up. With NO_ID the inflated
        // layout keeps its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        // Buttons missing from the layout are skipped, so the layouts may leave some of them out.
        int[] buttons = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int buttonId : buttons) {
            View button = findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's size does not depend on the adapter's content, so changes to the
        // items do not force a new layout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A track-info request or dialog survives recreation; its dialog is restored by the system.
        if (savedInstanceState != null) {
            // The item is restored as a Parcelable together with every info field, so dialog 2 can
            // show the same text again.
            trackInfoItem = savedInstanceState.getParcelable("TrackInfoItem");
            trackInfoChanged = savedInstanceState.getBoolean("TrackInfoChanged");
            infoTitle = savedInstanceState.getString("InfoTitle");
            infoArtist = savedInstanceState.getString("InfoArtist");
            infoAlbum = savedInstanceState.getString("InfoAlbum");
            infoGenre = savedInstanceState.getString("InfoGenre");
            infoComment = savedInstanceState.getString("InfoComment");
            infoDescription = savedInstanceState.getString("InfoDescription");
            // Restoring streamError keeps a failed address off the network after recreation.
            streamError = savedInstanceState.getString("StreamError");
        }

        // The list comes from the playlist manager: a saved list younger than a day, or else the
        // resources expanded anew. Lists without podcasts are built here at once.
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio74766_track_types, R.array.Audio74766_track_files);
        needRefreshAction = playlistExpandable;
        // While the manager is still working, no new request is sent; only the expand progress is
        // restored.
        if (Audio74766_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Audio74766_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else if (playlistExpandable) {
            // One day is 86,400,000 ms; an older saved list leads to PLAYLIST_NOT_LOADED and then
            // to a new expansion.
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        } else {
            // This list is built at once from the resources and is never saved, since onStop saves
            // expandable lists only.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Audio74766/playlist_2";
            expander = expander.fromResources(this, R.array.Audio74766_track_files,
                    R.array.Audio74766_track_titles, R.array.Audio74766_track_descriptions,
                    R.array.Audio74766_track_types);
            expander.type = Playlist.Type.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshList();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private void refreshList() {
        // The adapter is created once, with this activity as its item click listener and context
        // menu creator; later calls only give it the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio74766));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every info field is saved, so a dialog 2 restored by the system shows the same text.
        outState.putParcelable("TrackInfoItem", trackInfoItem);
        outState.putBoolean("TrackInfoChanged", trackInfoChanged);
        outState.putString("InfoTitle", infoTitle);
        outState.putString("InfoArtist", infoArtist);
        outState.putString("InfoAlbum", infoAlbum);
        outState.putString("InfoGenre", infoGenre);
        outState.putString("InfoComment", infoComment);
        outState.putString("InfoDescription", infoDescription);
        outState.putString("StreamError", streamError);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Broadcasts sent while stopped were missed: the manager's last result is fetched again.
        if (playlistExpandable) {
            PlaylistStatus status = Audio74766_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev524178.app504308.audio.action.START",
                    null, this, AudioService.class);
            // BIND_AUTO_CREATE creates the service when it is not running, so it exists while this
            // screen is started.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Broadcasts are received only while the screen is started.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev524178.app504308.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev524178.app504308.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev524178.app504308.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev524178.app504308.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev524178.app504308.Audio74766.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // Before the connection is made, audioService may still be null, and the controls then
        // show no track.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is saving or expanding it already.
        if (playlistExpandable && (playlist != null)
                && !Audio74766_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A binding that is still connecting is also undone, so no connection is left behind after
        // stop.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are looked up again on the next start. Clearing seekBar also stops
        // progressUpdater, which checks it before posting again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled with interruption; as ActiveTask states, a cancelled task
        // reports nothing, so no dialog change follows destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        resetTrackInfo();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // This screen offers no share or go-to-current-track actions.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        // The refresh item is kept only for expandable lists; a pending progress shows now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked shuffle and repeat entries follow the stored preferences each time the menu
        // opens.
        MenuItem item = menu.findItem((getShuffleMode() == ShuffleMode.SHUFFLE)
                ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        if (item != null) {
            item.setChecked(true);
        }
        RepeatMode repeatMode = getRepeatMode();
        item = menu.findItem((repeatMode == RepeatMode.ONE_TRACK) ? R.id.repeat_mode_single
                : (repeatMode == RepeatMode.ALL_TRACKS) ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        if (item != null) {
            item.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh expands the resources again even when a saved list exists.
        if (itemId == R.id.refresh) {
            expandPlaylist();
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            setRepeatMode(RepeatMode.OFF, null);
        } else if (itemId == R.id.repeat_mode_single) {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else if (itemId == R.id.repeat_mode_all) {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is created once and reused; its text is filled when it is prepared.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK marks the text as shown, so the next showDialog(2) keeps
                            // the views unless new info arrives.
                            trackInfoChanged = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoChanged = false;
                        }
                    }).create();
        } else if (id == 3) {
            // Indeterminate progress, because the lookups report no progress steps.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running lookup; the dialog is built anew on the next request.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    resetTrackInfo();
                    // Removing the dialog makes the next request run onCreateDialog again.
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without new info the dialog keeps the text it showed last time.
            if (trackInfoChanged && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                titleView.setText(((infoTitle != null) && (infoTitle.length() > 0))
                        ? infoTitle : getString(R.string.track_has_no_title));
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                // Passing null always hides the year section.
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
                showInfoSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
                showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        infoDescription);
                // The scroll is posted so that it runs after layout.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem: stream statistics for a live stream
            // (unless its address failed before), tags for an asset or a file.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                // With no item to look up, no task starts; a runnable built with this screen is
                // posted instead.
                handler.post(new Audio74766$19(this));
            } else if (item.type.isLiveStream()) {
                // Example: if item.uri equals streamError, no request is sent and showTrackInfo
                // gets the empty result, so only the title and description show.
                if ((item.uri != null) && !item.uri.equals(streamError)) {
                    // Kept in trackInfoTask so that cancelling dialog 3 or onDestroy can stop it.
                    StreamInfoTask task = new StreamInfoTask(new Audio74766$16(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, AudioInfoResult.empty());
                }
            } else if (item.isAsset()) {
                // Asset paths are relative to the playlist folder when one is set.
                String path = item.uri;
                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                    // folder leaves the uri as it is.
                    path = playlist.folder + "/" + path;
                }
                try {
                    // AssetInfoTask closes this descriptor after reading it. If openFd throws, no
                    // task starts and a runnable built with the item is posted.
                    AssetFileDescriptor descriptor = getAssets().openFd(path);
                    AssetInfoTask task = new AssetInfoTask(new Audio74766$17(this, item));
                    trackInfoTask = task;
                    task.execute(descriptor);
                } catch (IOException e) {
                    handler.post(new Audio74766$18(this, item));
                }
            } else {
                // Any other item is read as a file, with its uri string as the source.
                FileInfoTask task = new FileInfoTask(new Audio74766$17(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    // A section (heading, rule and text) shows only when its value is not empty.
    private void showInfoSection(int headingId, int lineId, int textId, String value) {
        // Null and empty values hide the heading, the rule and the text alike.
        boolean visible = (value != null) && (value.length() > 0);
        trackInfoView.findViewById(headingId).setVisibility(visible ? View.VISIBLE : View.GONE);
        trackInfoView.findViewById(lineId).setVisibility(visible ? View.VISIBLE : View.GONE);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateSeekBar() {
        // The bar is looked up again on each call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Only this screen's list drives the controls; otherwise they show no track.
        if (isPlayingThisPlaylist() && audioService.isPrepared()) {
            seekBar.setEnabled(true);
            int duration = audioService.getDuration();
            int position = audioService.getCurrentPosition();
            // Negative duration or position values are clamped to 0 before they reach the bar and
            // the time texts.
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(Math.max(position, 0));
            setCurrentTime(TimeFormat.format(Math.max(position, 0)));
            setTotalTime(TimeFormat.format(Math.max(duration, 0)));
            setTrackTitle(audioService.getNowPlayingText());
            // The listener is replaced on each call; only moves made by the user, while this list
            // plays, seek the service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public void onStopTrackingTouch(SeekBar bar) { }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            if (audioService.isPlaying()) {
                // Removing the callback first keeps a single updater running, so repeated calls
                // never post it twice.
                seekBar.removeCallbacks(progressUpdater);
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else if (!isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            updatePlayPauseButtons(false);
        }
    }

    // Moves the seek bar once a second while this list plays.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops when onStop clears seekBar, another list plays or playback pauses;
            // the next updateSeekBar starts it again.
            if ((seekBar != null) && isPlayingThisPlaylist() && audioService.isPlaying()) {
                int position = Math.max(audioService.getCurrentPosition(), 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void setTrackTitle(String title) {
        // Looked up once and cached; playTrack and onStop clear the cache so that the view is
        // found again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }
}
