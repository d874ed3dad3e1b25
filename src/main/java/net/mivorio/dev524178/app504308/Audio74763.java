/*
 * Plays a list of audio tracks: a RecyclerView shows the playlist, a control bar with transport
 * buttons and a seek bar sends start intents to AudioService, and each row's context menu offers
 * ringtone, share, download and track-info actions. AudioService and AudioCacheService are bound
 * in onStart and unbound in onStop, and three local receivers registered in the same span turn
 * player, ringtone and playlist-manager broadcasts into UI updates. The playlist is built from
 * resource arrays or, when expandable, loaded or expanded by the playlist manager service, whose
 * broadcasts replace the playlist field. Shuffle and repeat modes persist in shared preferences
 * and are pushed to both the local and the service playlist.
 */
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

public class Audio74763 extends MivorioActivity
  implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuCreator
{
  private static boolean loggingEnabled = true;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
  /**
   * Toolbar background colour from onToolbarSwatchReady, reused to paint the control bar so the
   * two match.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is saved in the instance state, and several handlers
   * compare it with the no_track string to decide whether a stopped player should blank the title.
   */
  private String statusText;
  /**
   * Set when the playback connection is established and cleared in onDestroy. It is null until
   * binding completes, so nearly every use is guarded by a null check.
   */
  private AudioService audioService;
  /**
   * Registered in onStart, unregistered and nulled in onStop; the null test in onStart keeps it
   * from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Usable only while the cache connection is up. When it is null, the cache actions in the
   * context menu send start intents to AudioCacheService instead.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created anew on each cache connection to reconcile the playlist with the cache; onStop cancels
   * it.
   */
  private PlaylistCacheTask cacheTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's text, saved across recreation and applied by a posted
   * scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the text shown by the info dialog. showTrackInfo fills them,
   * onPrepareDialog hides any section whose string is null or empty, and all six are saved and
   * restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is pending. It is parcelled into the saved state, and onCreate treats a
   * restored value as a progress dialog being recreated.
   */
  AudioItem pendingItem;
  /**
   * Background lookup behind the progress dialog; cancelling that dialog or destroying the
   * activity cancels it.
   */
  ActiveTask infoTask;
  /**
   * URI compared by isNewBadHtml: a lookup is started only for a URI different from this one.
   * Being volatile, a write made on another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays mark the playlist as expandable. The playlist then comes from,
   * and is saved through, the playlist manager service instead of being built in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or refreshPlaylistView starts track 0 and then clears
   * the flag.
   */
  private boolean needsPlaylistRefresh;
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action; null before the options menu exists and whenever needRefreshAction removed
   * it from the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
   * start it.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is up; cleared by its OK and cancel listeners and saved across
   * recreation.
   */
  boolean showingTrackInfo;
  /**
   * The playlist shown by the adapter. Playlist manager broadcasts replace it, and the service
   * connection may swap it for the service's own instance when both describe the same list.
   */
  private Playlist playlist;
  private CacheListener cacheNotifier;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource id of the app name, or -1 until onCreate looks it up; used in the share
   * fallback text.
   */
  int appNameRes = -1;
  /**
   * A ringtone request waiting for a permission or settings answer: the code (1 ringtone, 2
   * notification, 3 alarm) and the row index. -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * ARGB tints for active and inactive controls; applyThemeColors replaces these defaults with
   * theme colours.
   */
  private int accentColor = 0xdfffffff;
  private int mutedColor = 0xdfffffff;
  /**
   * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as bindService
   * is called, so onStart and playTrack do not bind twice while a connection is pending. onStop
   * resets both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Feature switches for the row context menu and the share action; each one disables both its
   * menu entry and its handler.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Which visibility the next blink tick applies to the current-time text.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, which is the UI thread, so runnables
   * posted to it run there.
   */
  private final Handler handler = new Handler();
  private int lastRotationValue = -1;
  /**
   * Row to start once both playlist and service are ready, taken from the launching intent's
   * AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected and refreshPlaylistView
   * first runs with both in place consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the playback service binder; the service's playlist and this activity's playlist are
   * reconciled here.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
      // The binder carries a reference to the service itself. The result may be null, which the
      // checks below allow for.
      audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
      serviceBound = true;

      // Draws the seek bar, times and buttons from the service state before the playlists are
      // reconciled.
      updatePlaybackUi();

      if (audioService != null) {
        // A player paused on this playlist makes the current time blink, as the Paused broadcast
        // does.
        if (isPlayingCurrentPlaylist()) {
          AudioService.State playerState = audioService.getState();
          if (playerState == AudioService.State.Paused) {
            if (blinker != null)
              blinker.start();
          }
        }
      }
      // An empty service playlist receives ours. A service playlist describing the same list
      // replaces ours, so both sides share one instance with its current index and state. A
      // different playlist is left playing untouched.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          // The adapter is switched as well, so the rows reflect the instance the service updates.
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A pending autoplay row wins over the refresh request. Both flags are cleared, so
        // refreshPlaylistView does not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsPlaylistRefresh = false;
        } else if (needsPlaylistRefresh) {
          playTrack(0);
          needsPlaylistRefresh = false;
        }
      }
      // The icons are refreshed after every connection, whichever way the playlists were
      // reconciled.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // On each connection the cache is prepared and a PlaylistCacheTask scan is started against it.
    public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
      cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
      cacheBound = true;

      // Both cache calls finish before the scan task is created, so the scan reads the cache as it
      // stands after them.
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeCache("Audio74763_cache.dat");

      cacheTask = new PlaylistCacheTask();
      // The task reads playlist, cacheService and audioService through this field.
      cacheTask.activity = Audio74763.this;
      cacheTask.execute();
    }

    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheNotifier = null;
    }
  };
  /**
   * Toggles the current-time text on each tick, which makes it blink while paused. stopBlinking
   * stops the timer and leaves the text visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible)
          currentTimeView.setVisibility(TextView.VISIBLE);
        else {
          currentTimeView.setVisibility(TextView.INVISIBLE);
        }

        blinkVisible = (!blinkVisible);
      }
    }
  });
  /**
   * Polls the service once a second while it plays and mirrors the position into the seek bar and
   * time label. It stops rescheduling as soon as the service reports it is not playing or the seek
   * bar is gone.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (audioService != null) {
        if (seekBar == null)
          return;
        int position = audioService.getCurrentPosition();
        // -1 means the service has no position; the label then shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // Rescheduled through the seek bar, so the repeated posts are tied to that view.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as its age
   * limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
   * latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.action.LOAD", null, this, Audio74763_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", "Audio74763_playlist.json");
    intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * System.canWrite exists from API 23; on earlier releases true is returned.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Applies the mode to the local and the service playlist, persists it, and toasts message when
   * it is non-empty. When the service holds the very object in this.playlist, as after the
   * connection adopted it, the first shuffle has already reordered it, hasSameOrder is true and it
   * is not shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!servicePlaylist.hasSameOrder(playlist)) {
            servicePlaylist.shuffle();
          }
        } else
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    // Stored under PLAYLIST_MODE as the enum name; getSavedShuffleMode reads it back with valueOf.
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  @SuppressWarnings("deprecation")
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
      switch (mode)
      {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
      }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  @SuppressWarnings("deprecation")
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
      switch (mode)
      {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Null or empty messages are ignored. The Toast is created once with empty text and given new
   * text on each call.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Records the request in the pending fields and asks the user to allow settings writes. OK opens
   * the system screen for this package, and onActivityResult resumes setSoundWithPermission from
   * its result; cancelling in any way clears the pending request.
   */
  private void requestWriteSettings(int requestCode, int indexToSet)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = indexToSet;

    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        // Any answer other than positive drops the pending request.
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          Uri uri = Uri.parse("package:net.mivorio.dev524178.app504308");
          intent.setData(uri);

          // Request code 50 is the one onActivityResult checks.
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    };
    showAlertDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
  }

  /**
   * Second step of a ringtone request, once settings writes are allowed: it needs the storage
   * write permission, then maps the code to a RingtoneManager type (1 ringtone, 2 notification, 3
   * alarm) and calls setRingtone. Any other code only clears the pending fields.
   */
  private void setSoundWithPermission(int requestCode, int indexToSet)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = indexToSet;
    int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    // Without the permission the request is deferred, and the pending fields stay set until the
    // result arrives.
    if (permissionState != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the system request is made only after the user confirms the
      // explanation dialog, with the stored code, so onRequestPermissionsResult sees the same 1 to
      // 3.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio74763.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingItemIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        showAlertDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
        return;
      }
      // The answer arrives in onRequestPermissionsResult under requestCode, which then calls
      // setRingtone with the stored index.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    int sound;
    switch (requestCode) {
    case 1:
      sound = RingtoneManager.TYPE_RINGTONE;
      setRingtone(indexToSet, sound);
      break;
    case 2:
      sound = RingtoneManager.TYPE_NOTIFICATION;
      setRingtone(indexToSet, sound);
      break;
    case 3:
      sound = RingtoneManager.TYPE_ALARM;
      setRingtone(indexToSet, sound);
    }

    // Reached after setRingtone ran or when the code matched none of the three; the request is
    // finished either way.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Checks storage, playlist, index and item in turn, and each failure gives its own long toast;
   * on success the item, the playlist folder and the type go to SetRingtoneService. Live streams
   * are refused for every type, and the ringtone type is refused on devices without telephony,
   * while notification and alarm sounds are still allowed there.
   */
  private void setRingtone(int indexToSet, int type) {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(indexToSet))
          item = this.playlist.getItem(indexToSet);
        if (item != null) {
          if (item.type.isLiveStream()) {
            // For example, a live-stream item with TYPE_ALARM shows unable_to_set_live_stream
            // filled with the alarm_sound string.
            String what = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

            Toast.makeText(this, what, Toast.LENGTH_LONG).show();
            return;
          }
          // Only TYPE_RINGTONE requires a phone radio.
          if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev524178.app504308.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev524178.app504308.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
          }
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); return;
    }
    String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * If the TelephonyManager is missing, the device is treated as a phone.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    if ((tm != null) && 
      (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      hasTelephony = false;
    }

    return hasTelephony;
  }

  /**
   * Maps the three RingtoneManager types to their display strings. Any other value, 3 included,
   * throws IllegalArgumentException; the callers here pass only the three types.
   */
  private String getSoundTypeName(int soundType) {
    int res = -1;
    switch (soundType) {
    case RingtoneManager.TYPE_RINGTONE:
      res = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      res = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      res = R.string.alarm_sound;
      break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(res);
  }

  /**
   * Compares with the value of Environment.MEDIA_MOUNTED, so a read-only mount does not count.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise it sets
   * startProgressWhenReady so onCreateOptionsMenu starts the animation once the item is created.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
      this.startProgressWhenReady = true;
  }

  /**
   * Collapses the refresh action view and drops any deferred start.
   */
  void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * statusText is updated even when the view cannot be found yet, so the text can still be saved
   * and restored. The view is looked up lazily and cached; onStop and playTrack null that cache.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  /**
   * Builds the share line for an item. The parenthesis lists album, artist and year in that order,
   * joined by ", " and skipping blanks, and a remote item appends a space and its URI. With title
   * "Song", album "Live", no artist and year "1999" the text is "Song (Live, 1999)". An item
   * without a title uses its URI alone; either way the result is wrapped by listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasAlbum | hasArtist | hasYear)
        {
          title = title + " (";
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
              if (hasYear) {
                title = title + ", " + year;
              }
            } else if (hasYear)
              title = title + ", " + year;
          }
          else {
            if (hasArtist) {
              title = title + artist;
              if (hasYear)
                title = title + ", " + year;
            }
            else if (hasYear) {
              title = title + year;
            }
          }
          title = title + ")";
        }

        if (item.isRemote())
        {
          if (title.length() > 0)
            title = title + " ";
          title = title + item.uri;
        }
        nowPlaying = title;
      }
      else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * The same click listener serves OK and Cancel, and callers tell them apart by the which
   * argument. Back or a touch outside goes to onCancelListener instead.
   */
  private void showAlertDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Fills the dialog fields from a lookup result. A result counts as data unless it is null or the
   * same instance AudioInfoResult.empty() returns; then the title gains two line breaks and the
   * stream title when that is non-empty, and the stream block lists status, listeners, peak,
   * maximum and bitrate on separate lines. Artist, album and year are cleared in both branches,
   * and the description comes from the item.
   */
  private void showTrackInfo(AudioItem item, AudioInfoResult result) {
    if ((result != null) && (result != AudioInfoResult.empty())) {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = (result.getStreamTitle().length() > 0 ? item.title + separator + separator + result.getStreamTitle() : item.title);
      // A status of zero is shown as offline. Any other value is shown as online.
      String isLive = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String listenerLine = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
      String peakLine = getString(R.string.metadata_peak_listeners, result.peakListeners);
      String maxLine = getString(R.string.metadata_max_listeners, result.maxListeners);
      String bitrateLine = getString(R.string.metadata_bitrate, result.bitrate);

      this.trackInfoShoutcast = (isLive + separator + listenerLine + separator + peakLine + separator + maxLine + separator + bitrateLine);
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Entry point for finished lookups. It clears the task and pending item at once, then on the
   * handler's thread removes progress dialog 3, fills the fields, resets the scroll and shows
   * dialog 2.
   */
  void showTrackInfoDialog(final AudioItem item, final AudioInfoResult result)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        public final void run() {
          removeDialog(3);
          showTrackInfo(item, result);
          trackInfoScrollY = 0;
          // Set before showDialog, because onPrepareDialog fills the view only while this flag is
          // true.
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
    this.infoTask = null;
    this.pendingItem = null;
  }

  /**
   * New text in the info dialog starts at the top.
   */
  void updateTrackInfoViews() {
    this.trackInfoScrollY = 0;
  }

  /**
   * Shows play or pause, not both: pause only when includePauseButton is true and the service
   * holds this playlist. updatePlaybackUi passes the service's isPlaying, so a paused or stopped
   * player shows play.
   */
  private void updatePlayPauseButtons(boolean includePauseButton)
  {
    boolean playing = false;
    if ((includePauseButton) && (isPlayingCurrentPlaylist()))
      playing = true;
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (playing)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (playing)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved row.
   * With both playlist and service present, a pending autoplay row, or else a pending refresh,
   * starts playback only if the service is stopped, or paused on a different playlist. For
   * example, autoPlayTrack 2 with the service paused on another playlist plays row 2; the row is
   * reset to -1 even when playback was not started.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio74763));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();

    if ((this.playlist == null) || (this.audioService == null))
      return;
    int toPlay;
    if (this.autoPlayTrack >= 0) {
      toPlay = this.autoPlayTrack;
      boolean ready = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || (
        (this.audioService.isPaused()) && (!ready))) {
        playTrack(toPlay);
      }
      this.autoPlayTrack = -1;
    } else {
      if (!this.needsPlaylistRefresh) {
        return;
      }
      boolean ready = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || (
        (this.audioService.isPaused()) && (!ready)))
        playTrack(0);
    }
    this.needsPlaylistRefresh = false;
  }

  /**
   * color -1 means derive it: the accent becomes the primary text colour of the toolbar theme, or
   * stays as it was if that theme attribute is 0. The muted colour is the toolbar's secondary text
   * colour for that accent, or the accent itself without a toolbar theme. Transport buttons and
   * time labels get the accent; shuffle and repeat get the muted colour until their update methods
   * retint them.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
        color = ThemeUtils.getPrimaryTextColor(toolbarContext);
        this.accentColor = color;
      }
    }
    else {
      this.accentColor = color;
    }

    this.mutedColor = this.accentColor;

    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
      this.mutedColor = ThemeUtils.getSecondaryTextColor(toolbarContext, this.accentColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.accentColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.accentColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setTextColor(this.accentColor);
  }

  private void setCurrentTimeText(String timeString) {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(timeString);
  }

  private void setTotalTimeText(String timeString)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null)
      this.totalTimeView.setText(timeString);
  }

  /**
   * Marks position as current, then uses the adapter's item as a range check: a missing item or an
   * unbound service stops here with only the index changed. Otherwise the service gets this
   * playlist from its start, the play intent carries the row, and the service is bound if needed;
   * when already bound the UI is redrawn at once, else onServiceConnected redraws it.
   */
  private void playTrack(int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    AudioItem item = null;
    // recyclerView is set in onCreate and must exist before any track can be played.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if ((item == null) || (this.audioService == null)) {
      return;
    }
    this.audioService.setPlaylist(this.playlist);
    this.audioService.startPosition = 0;
    this.audioService.setResumePlayback(false);

    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    intent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", position);

    startService(intent);

    // Dropping the cached view makes updatePlaybackUi replace the title with the service's
    // now-playing text.
    this.titleView = null;
    if (!this.serviceBound) {
      this.bindRequested = true;
      bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    } else {
      updatePlaybackUi();
    }
  }

  /**
   * Redraws the seek bar and labels from the service. When the service holds this playlist, a
   * prepared player sets the maximum to the duration, the progress and both times, restarts
   * polling while it plays and fills a missing or no_track title; an unprepared one shows 0.
   * Otherwise everything is reset, the title becomes no_track, blinking stops and the rows are
   * redrawn.
   */
  private void updatePlaybackUi() {
    // The seek bar is looked up on every call, and the method does nothing when it is missing.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null) {
      return;
    }
    if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
      this.seekBar.setEnabled(true);
      if (this.audioService.isPrepared()) {
        this.seekBar.setMax(this.audioService.getDuration());
        if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getCurrentPosition();
        String positionText;
        if (position != -1) {
          this.seekBar.setProgress(position);
          positionText = TimeFormat.format(position);
        } else {
          this.seekBar.setProgress(0);
          positionText = "0:00";
        }
        setCurrentTimeText(positionText);
        int duration = this.audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else {
        this.seekBar.setProgress(0);
      }
      // Set again on every call. Only user drags seek, and only while this playlist is the one in
      // the service, though the label follows the thumb either way.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
          if ((fromUser) && (audioService != null)) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormat.format(progress));
          }
        }

        public final void onStartTrackingTouch(SeekBar bar) {
        }

        public final void onStopTrackingTouch(SeekBar bar) {
        }
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
      return;
    }
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlinking();
    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * The playlist is handed over through a static setter before the SAVE request, which answers
   * with PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.action.SAVE", null, this, Audio74763_PlaylistManager.class);
    serviceIntent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", "Audio74763_playlist.json");
    Audio74763_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(serviceIntent);
  }

  /**
   * Stops the blink and forces the time text visible, since the last tick may have hidden it; it
   * does nothing until the time view has been found.
   */
  private void stopBlinking() {
    if ((this.blinker != null) && (this.currentTimeView != null)) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(TextView.VISIBLE);
    }
  }

  /**
   * Puts the seek bar and the current time back to zero, looking the bar up first if it is not
   * cached.
   */
  private void resetSeekBar() {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  // Hands the new playlist to the audio service, carrying over the track it is currently playing.
  private void mergePlaylists(Playlist newPlaylist) {
    // If the service's playlist isEqualTo the shown one, only its state is copied. If it describes
    // a different list, the method returns and the service keeps it. If it is the same list under
    // another instance, the current row is found again: the old index is kept when it still points
    // at the service's current item, else that item is searched in newPlaylist by equality and
    // then by URI. The service then receives newPlaylist from its start.
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist current = this.audioService.getPlaylist();
      if (current != null) {
        if (!current.isEqualTo(this.playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areEqual(current.getItem(index), this.audioService.getCurrentItem()))) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.state = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * True only when a service and a playlist exist and the service's playlist describes the same
   * list as this one.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Returns "audio_event", built by lower-casing the type name.
   */
  private static String getEventName()
  {
    String type = "Audio";
    String eventName = type.toLowerCase() + "_event";
    return eventName;
  }

  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio74763_activity_title);
  }
  protected boolean isToolbarEnabled() {
    return true;
  }
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }
  protected boolean isDetailActivity() {
    return false;
  }
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  /**
   * Code 50 is the write-settings screen. Its result code is not used; canWriteSettings is asked
   * again, and when writes are now allowed the pending request resumes at its storage-permission
   * step, while a refusal drops it.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1)) {
          this.setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  public void onBackPressed() {
    super.onBackPressed();
  }
  /**
   * Dispatches control-bar taps by view id. Play, pause and stop go to the service as start
   * intents; previous and next do too while this playlist is the service's, and otherwise they
   * only move the local current row and redraw the list.
   */
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        if (this.audioService != null) {
          // Play first hands this playlist to the service, then names its current row, or 0
          // without a playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;

          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());

          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null)
        {
          this.playlist.previous();

          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null)
        {
          this.playlist.next(Playlist.Trigger.MANUAL);

          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      }
      else if (id == R.id.indicator_shuffle) {
        // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        Playlist.ShuffleMode shuffleSetting = getShuffleMode();
        if (shuffleSetting == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleSetting = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleSetting, getString(R.string.audio_shuffle_is_on));
        } else {
          shuffleSetting = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleSetting, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Negative positions, such as an unset adapter position, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action and its item id carries the row; onContextItemSelected
   * decodes both. Track info is offered for any existing item, ringtone only with telephony, and
   * notification, alarm and share when enabled.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int selectedPosition) {
    if ((this.playlist != null) && 
      (this.playlist.isValidIndex(selectedPosition))) {
      AudioItem item = this.playlist.getItem(selectedPosition);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (this.hasTelephony())) {
        menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
        menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
      // The cache entries (groups 11 to 19) are offered for a downloadable, non-live track, as its
      // cache record stands; pause and stop for the track playing from this list.
      if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
        // Without the cache service the record is CacheItem.empty(). Available files offer play
        // and delete, queued or downloading ones offer cancel, and anything else offers
        // download-and-play, download and stream; rewind is added in every case.
        CacheItem cached = (this.cacheService != null) ? this.cacheService.getCacheItem(item.uri) : CacheItem.empty();
        if (cached.available) {
          menu.add(14, selectedPosition, 0, R.string.audio_context_menu_play);
          menu.add(19, selectedPosition, 0, R.string.audio_context_menu_delete_download);
        } else if ((cached.status == CacheItem.Status.QUEUED) || (cached.status == CacheItem.Status.DOWNLOADING)) {
          menu.add(13, selectedPosition, 0, R.string.audio_context_menu_cancel_download);
        } else {
          menu.add(11, selectedPosition, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, selectedPosition, 0, R.string.audio_context_menu_download);
          menu.add(15, selectedPosition, 0, R.string.audio_context_menu_stream);
        }
        menu.add(18, selectedPosition, 0, R.string.audio_context_menu_rewind);
      }
      // Pause and stop appear only for the row the service is currently on within this playlist;
      // playlist is known non-null here from the outer check.
      if ((this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
        (this.playlist.isCurrentIndex(selectedPosition))) {
        menu.add(16, selectedPosition, 0, R.string.audio_context_menu_pause);
        menu.add(17, selectedPosition, 0, R.string.audio_context_menu_stop);
      }
    }
  }

  /**
   * The group id chooses the action and the item id is the row. Groups 1 to 3 check settings-write
   * access first and ask for it when missing, resuming later through onActivityResult. Each group
   * with a case reports handled without calling the superclass.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
      case 1:
        if (this.ringtoneEnabled) {
          if (this.canWriteSettings()) {
            this.setSoundWithPermission(1, position);
          } else {
            this.requestWriteSettings(1, position);
          }

        }
        handled = true;
        break;
      case 2:
        if (this.notificationEnabled) {
          if (this.canWriteSettings()) {
            this.setSoundWithPermission(2, position);
          } else {
            this.requestWriteSettings(2, position);
          }
        }
        handled = true;
        break;
      case 3:
        if (this.alarmEnabled) {
          if (this.canWriteSettings()) {
            this.setSoundWithPermission(3, position);
          } else {
            this.requestWriteSettings(3, position);
          }
        }
        handled = true;
        break;
      case 4:
        if (this.shareEnabled) {
          if (this.playlist != null) {
            // getItem is called without isValidIndex; the row comes from a menu that was built for
            // a valid index.
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
              String text = buildNowPlayingText(selectedItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getName(this, this.appNameRes));
              }
              Intent intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);

              startActivity(intent);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        handled = true;
        break;
      case 11:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(position);
          if ((selectedItem != null) && 
            (selectedItem.isDownloadable()) && 
            (!selectedItem.type.isLiveStream())) {
            // Download then play: the cache service receives autoplayIntent, a PendingIntent for
            // AudioService PLAY with this row, the playlist id, the manager prefix and a further
            // PendingIntent that reloads the saved playlist file.
            int pendingIntentId = RequestCodes.next();
            PendingIntent autoplayIntent = null;
            Playlist pl = this.playlist;

            String title = selectedItem.title;

            Intent intent = new Intent("net.mivorio.dev524178.app504308.audio.action.PLAY", null, this, AudioService.class);

            intent.putExtra("net.mivorio.dev524178.app504308.extra.TRACK_INDEX", position);
            intent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
            if (pl != null) {
              intent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_ID", pl.id);
            }
            intent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_MANAGER_PREFIX", Audio74763_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              intent.putExtra("net.mivorio.dev524178.app504308.extra.TITLE", title);
            }

            Intent itemIntent = Audio74763_PlaylistManager.createLoadIntent(this, "Audio74763_playlist.json");
            // Each PendingIntent uses a fresh request code from RequestCodes.next(), so it does
            // not match and replace an earlier one.
            PendingIntent pending = PendingIntent.getService(this, RequestCodes.next(), itemIntent, 0);
            intent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYLIST_LOAD_INTENT", pending);
            autoplayIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
            if (autoplayIntent != null) {
              if (this.cacheService != null) {
                this.cacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
              } else {
                // Without a bound cache service the same request goes out as a DOWNLOAD start
                // intent with autoplay set.
                Intent serviceIntent = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                serviceIntent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", selectedItem.uri);
                serviceIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", true);
                serviceIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(serviceIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        handled = true;
        break;
      // Plain download without autoplay, through the bound service or through a start intent.
      case 12:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(position);
          if ((selectedItem != null) && 
            (selectedItem.isDownloadable()) && 
            (!selectedItem.type.isLiveStream())) {
            if (this.cacheService == null) {
              Intent cacheIntent = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

              cacheIntent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", selectedItem.uri);
              cacheIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", false);
              startService(cacheIntent);
            } else {
              this.cacheService.download(selectedItem.uri);
            }
          }
        }

        handled = true;
        break;
      // Cancel needs the bound cache service; without it the choice does nothing.
      case 13:
        if (this.playlist != null) {
          if (this.cacheService != null) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
              this.cacheService.cancelDownload(selectedItem.uri);
            }
          }
        }
        handled = true;
        break;
      // Play-cached and stream both start the row through the normal player path.
      case 14:
      case 15:
        this.playTrack(position);
        handled = true;
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // The menu's condition is checked again, as the player may have moved on since the menu
        // opened; startPosition and resume are reset before pausing.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && 
          (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.startPosition = 0;
          this.audioService.setResumePlayback(false);
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

          this.startService(intent);
        }
        handled = true;
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && 
          (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.startPosition = 0;
          this.audioService.setResumePlayback(false);
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

          this.startService(intent);
        }
        handled = true;
        break;
      // Rewind seeks to 0 when the row is the one playing from this list. In both cases a bound
      // cache service sets the size of the item's URI to 0, and the list is redrawn only when
      // something was changed.
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean loaded = false;
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && 
            (this.playlist.isCurrentIndex(position))) {
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            this.audioService.seekTo(0);

            if (this.cacheService != null) {
              this.cacheService.setItemSize(this.playlist.getItemUri(position), 0);
            }
            loaded = true;
          }
          else if (this.cacheService != null) {
            this.cacheService.setItemSize(this.playlist.getItemUri(position), 0);
            loaded = true;
          }

          if (loaded) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        handled = true;
        break;
      case 19:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(position);
          if (selectedItem != null) {
            if (this.cacheService == null) {
              Intent serviceIntent = new Intent("net.mivorio.dev524178.app504308.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

              serviceIntent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", selectedItem.uri);
              startService(serviceIntent);
            } else {
              this.cacheService.deleteCached(selectedItem.uri);
            }
          }
        }
        handled = true;
        break;
      // Track info parks the item in pendingItem and shows dialog 3; onPrepareDialog then starts
      // the lookup for it.
      case 6:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(position);
          if (selectedItem != null) {
            pendingItem = selectedItem;
            showDialog(3);
          }
        }

        handled = true;
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      }
    }
    // Groups without a case, and any item whose id is -1, go to the superclass.
    if (!handled) {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Sets up the views, restores the saved dialog and refresh state, reads the autoplay row, then
   * gets the playlist one of three ways: build it from resource arrays, ask the manager to load
   * the saved one, or, when the manager is already loading, just mirror its progress.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio74763_activity_title);

    // Inflated before the button lookups below, so any controls it contains are found.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout instead of one from the
      // stub.
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControlsView = musicControlsStub.inflate();
      if (musicControlsView == null)
        musicControlsStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));

    // recyclerView is used without a check, so the layout must contain R.id.recycler.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);

    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.appNameRes == -1)
    {
      this.appNameRes = AppInfo.getNameResId(this);
    }
    boolean creatingDialog = false;
    // Restores the info dialog text, the pending lookup and the refresh flags; a restored
    // pendingItem marks a progress dialog being recreated.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      creatingDialog = this.pendingItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent has no autoplay row.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.needsPlaylistRefresh = false;

    // The activity starts loading work itself only when the manager is not already loading.
    if (!Audio74763_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio74763_track_types, R.array.Audio74763_track_files);

      if (this.playlistExpandable) {
        // A saved playlist older than a day is reloaded.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        // With an info dialog shown or being recreated, 0 is passed as the age limit instead of a
        // day.
        if ((this.showingTrackInfo) || (creatingDialog))
        {
          maxAge = 0L;
        }
        this.needRefreshAction = true;
        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays with the
        // stored modes and shown at once; no manager broadcast is involved.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.name = "Audio74763/playlist_0";
        pe = pe.fromResources(this, R.array.Audio74763_track_files, R.array.Audio74763_track_titles, R.array.Audio74763_track_descriptions, R.array.Audio74763_track_types);

        pe.type = Playlist.Type.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();

        pe.ownerClassName = getClass().getName();

        this.playlist = pe.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is still loading: on a fresh start the expandable flag is recomputed, while
      // after recreation the restored flags stand. The load's broadcast later delivers the
      // playlist.
      if (savedInstanceState == null) {
        this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio74763_track_types, R.array.Audio74763_track_files));
      }

      if (Audio74763_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The window service is asked by its string name; its display rotation is recorded.
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.lastRotationValue = display.getRotation();
    }
    // -1 makes applyThemeColors derive the tints from the toolbar theme until onToolbarSwatchReady
    // supplies a colour.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the info dialog and dialog 3 the indeterminate progress shown while a lookup runs;
   * each is created once and refilled in onPrepareDialog. removeDialog(3) discards the spinner, so
   * the next showDialog(3) builds it again.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog d = null;
    switch (id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder dbuilder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);

      dbuilder.setView(this.trackInfoView);

      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      };
      dbuilder.setPositiveButton(android.R.string.ok, okListener);

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      };
      dbuilder.setOnCancelListener(cancelListener);

      d = dbuilder.create();
      break;
    case 3:
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);

      DialogInterface.OnCancelListener spinnerCancelListener = new DialogInterface.OnCancelListener()
      {
        // Cancelling the spinner while a lookup runs cancels the task and forgets the item; if the
        // task has already finished, nothing happens.
        public final void onCancel(DialogInterface dialog)
        {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      };
      dialog.setOnCancelListener(spinnerCancelListener);

      d = dialog;
      break;
    default:
      d = super.onCreateDialog(id);
    }
    return d;
  }

  /**
   * Share is kept as an always-visible action when enabled. The refresh item stays only while
   * needRefreshAction is set, and a refresh requested before the menu existed starts its animation
   * now.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  /**
   * goto_current_track scrolls only when this playlist is the service's and the player is not
   * stopped. Share builds the now-playing text from a prepared service, adding the URI of a remote
   * item, or else from the local current item, and falls back to the app name.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
    case R.id.goto_current_track:
      if (isPlayingCurrentPlaylist() && !this.audioService.isStopped())
        this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
      else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    // Refresh stores the scroll row, then rebuilds the playlist from resources through the
    // manager.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();

      handled = true;
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.stop:
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    case R.id.share:
      String nowPlaying = "";
      if ((this.audioService != null) && (this.audioService.isPrepared())) {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
        {
          nowPlaying = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && 
          (currentItem.isRemote()))
        {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + currentItem.uri;
        }
      }
      else
      {
        if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
          nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
        }
      }
      handled = true;
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, this.appNameRes));
      }

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);

      startActivity(shareIntent);
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * The first fully visible row is stored on every pause and read back by refreshPlaylistView.
   */
  public void onPause() {
    super.onPause();

    saveListPosition();
    this.retainingConfig = false;
  }

  /**
   * Dialog 2: each section (artist, album, year, stream block, description) is shown with its
   * heading and rule when its string is non-empty and hidden otherwise, and the title falls back
   * to track_has_no_title. Dialog 3: starts the lookup for pendingItem, or posts a runnable when
   * there is none.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    boolean validData;
    switch (id) {
    case 2:
      if ((this.showingTrackInfo) && 
        (this.trackInfoView != null)) {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }

        validData = (this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0);
        View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (validData) {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(TextView.VISIBLE);
          if (artistLineView != null)
            artistLineView.setVisibility(TextView.VISIBLE);
          if (artistView != null) {
            artistView.setText(this.trackInfoArtist);
            artistView.setVisibility(TextView.VISIBLE);
          }
        } else {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(TextView.GONE);
          if (artistLineView != null)
            artistLineView.setVisibility(TextView.GONE);
          if (artistView != null) {
            artistView.setVisibility(TextView.GONE);
          }
        }
        validData = (this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0);
        View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (validData) {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(TextView.VISIBLE);
          if (albumLineView != null)
            albumLineView.setVisibility(TextView.VISIBLE);
          if (albumView != null) {
            albumView.setText(this.trackInfoAlbum);
            albumView.setVisibility(TextView.VISIBLE);
          }
        } else {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(TextView.GONE);
          if (albumLineView != null)
            albumLineView.setVisibility(TextView.GONE);
          if (albumView != null) {
            albumView.setVisibility(TextView.GONE);
          }
        }
        validData = (this.trackInfoYear != null) && (this.trackInfoYear.length() > 0);
        View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (validData) {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(TextView.VISIBLE);
          if (yearLineView != null)
            yearLineView.setVisibility(TextView.VISIBLE);
          if (yearView != null) {
            yearView.setText(this.trackInfoYear);
            yearView.setVisibility(TextView.VISIBLE);
          }
        } else {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(TextView.GONE);
          if (yearLineView != null)
            yearLineView.setVisibility(TextView.GONE);
          if (yearView != null) {
            yearView.setVisibility(TextView.GONE);
          }
        }
        validData = (this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0);
        View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (validData) {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(TextView.VISIBLE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(TextView.VISIBLE);
          if (shoutcastView != null) {
            shoutcastView.setText(this.trackInfoShoutcast);
            shoutcastView.setVisibility(TextView.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(TextView.GONE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(TextView.GONE);
          if (shoutcastView != null) {
            shoutcastView.setVisibility(TextView.GONE);
          }
        }
        validData = (this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0);
        View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (validData) {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(TextView.VISIBLE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(TextView.VISIBLE);
          if (descriptionView != null) {
            descriptionView.setText(this.trackInfoDescription);
            descriptionView.setVisibility(TextView.VISIBLE);

            // Posted so the scroll runs after the new text has been laid out.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(TextView.GONE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(TextView.GONE);
          if (descriptionView != null)
            descriptionView.setVisibility(TextView.GONE);
        }
      }
      break;
    case 3:
      final AudioItem item = this.pendingItem;
      if (item != null) {
        // Live streams use a network lookup keyed by URI. A URI equal to lastBadHtml skips the
        // lookup and shows the dialog with an empty result.
        validData = item.type.isLiveStream();
        if (validData) {
          final String uri = item.uri;
          boolean newHtml = isNewBadHtml(uri);
          if (newHtml)
          {
            this.pendingItem = item;
            // A failed fetch records the URI in $16, so a repeat request skips the network.
            Audio74763$16 callback = new Audio74763$16(this, item);
            this.infoTask = new StreamInfoTask(callback);

            this.infoTask.execute(new String[] { uri });
          } else {
            showTrackInfoDialog(item, AudioInfoResult.empty());
          }
        } else {
          this.pendingItem = item;
          // Asset items are opened relative to the playlist folder, for example folder "tracks"
          // and URI "a.mp3" give "tracks/a.mp3"; other items go to a file lookup by URI.
          boolean isProcessingAsset = item.isAsset();
          Audio74763$17 callback = new Audio74763$17(this, item);
          if (isProcessingAsset) {
            this.infoTask = new AssetInfoTask(callback);

            AssetFileDescriptor fd = null;
            String assetPath = item.uri;
            String assetFolder = this.playlist != null ? this.playlist.folder : null;
            if ((assetFolder != null) && (!"".equals(assetFolder)))
              assetPath = assetFolder + "/" + assetPath;
            try
            {
              fd = getAssets().openFd(assetPath);
            } catch (IOException e) {
              e.printStackTrace();
              this.infoTask = null;
              this.pendingItem = null;
              if (this.handler != null)
                this.handler.post(new Audio74763$18(this, item));
              return;
            }
            this.infoTask.execute(new AssetFileDescriptor[] { fd });
          } else {
            this.infoTask = new FileInfoTask(callback);

            String fileUri = item.uri;

            this.infoTask.execute(new String[] { fileUri });
          }
        }
        break;
      }
      // Reached only when pendingItem is null, since the non-null branch breaks earlier; no lookup
      // is started.
      if ((this.handler == null)) {
        break;
      }
      this.handler.post(new Audio74763$19(this));
      break;
    }
  }
  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is shown; a repeat mode other than the two named ones checks repeat_mode_off.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
      if (shuffleSubmenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int currentShuffleMenuSelection = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        shuffleItem = shuffleSubmenu.findItem(currentShuffleMenuSelection);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubmenu = repeatItem.getSubMenu();
      if (repeatSubmenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int currentRepeatMenuSelection = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          currentRepeatMenuSelection = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          currentRepeatMenuSelection = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem repeatModeItem = repeatSubmenu.findItem(currentRepeatMenuSelection);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * Answer to a storage permission request: codes 1 to 3 call setRingtone for the stored row when
   * the first permission was granted. An empty grant array, as from an interrupted request, counts
   * as refused. The pending request is cleared in every case.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean allow = false;
    if (grantResults.length > 0) {
      allow = grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
    switch (requestCode) {
    case 1:
      if (allow) {
        this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (allow) {
        this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (allow) {
        this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }
  /**
   * For an expandable playlist the manager's saved status decides: EXPANDED rebuilds it, SAVED
   * reloads it with a one-day age limit, and other statuses do nothing.
   */
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio74763_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that a configuration change is keeping the instance; onPause clears the mark.
   */
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog scroll offset is read only while the info dialog shows; otherwise no
   * TrackInfoScrollY is written and it restores as 0.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && 
      (this.trackInfoView != null)) {
      View sv = this.trackInfoView.findViewById(R.id.scrollview);

      if (sv != null) {
        this.trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }
  /**
   * Binds both services and registers the three receivers, which onStop undoes step for step, then
   * draws the current player state.
   */
  public void onStart() {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested is set before bindService, so a repeated onStart or a playTrack does not bind
    // again before onServiceConnected.
    if ((!this.serviceBound) && 
      (!this.bindRequested)) {
      this.bindRequested = true;
      Intent intent = new Intent("net.mivorio.dev524178.app504308.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());

      bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start and unbound on every stop.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    // The null checks keep each receiver from being registered twice; onStop nulls them again.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app504308.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev524178.app504308.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev524178.app504308.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev524178.app504308.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev524178.app504308.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev524178.app504308.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updatePlaybackUi();
  }
  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache scan,
   * unbinds both services, unregisters the receivers and forgets cached views; the next onStart
   * redoes each step.
   */
  public void onStop() {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio74763_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinding leaves a started service playing. Only the connection is dropped, also one still
    // pending.
    if (this.serviceBound || this.bindRequested) {
      this.unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    this.unbindService(this.cacheConnection);
    this.cacheBound = false;
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);

      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);

      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);

      this.playlistReceiver = null;
    }

    // Nulled so the next lookups find the views again.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * A background of -1 leaves the control bar's colour unchanged, while primaryColor still goes to
   * applyThemeColors, where -1 means derive from the theme.
   */
  protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;

      LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsContainer != null) {
        controlsContainer.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(primaryColor);
  }
  protected void onUserLeaveHint() {
  }
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Cancels a running lookup and drops the item and the service reference before the superclass
   * tears down.
   */
  public void onDestroy()
  {
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Requests a full rebuild from the resource arrays: the manager gets a shell playlist carrying
   * name, type, modes and owner through a static setter, plus the four array ids and the file
   * name, and is told to save after expanding. PLAYLIST_EXPANDED later installs the result, and
   * the refresh animation runs until then or until an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio74763_PlaylistManager.class);

    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

    pe.name = "Audio74763/playlist_0";
    pe.type = Playlist.Type.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();

    pe.ownerClassName = getClass().getName();

    Audio74763_PlaylistManager.setCurrentPlaylist(pe.build());

    intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74763_track_files);
    intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74763_track_titles);
    intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74763_track_descriptions);
    intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74763_track_types);
    intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.FILENAME", "Audio74763_playlist.json");
    intent.putExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshAnimation();
  }
  /**
   * True for a non-null URI that differs from lastBadHtml; null gives false.
   */
  private boolean isNewBadHtml(String uri) {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * The stored preference comes first; the playlist, then the service, then SEQUENTIAL are used
   * only when no preference value is available.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  /**
   * One named file shared by the shuffle and repeat settings; the list position uses the
   * activity's own getPreferences file instead.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("net.mivorio.dev524178.app504308.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A missing key reads as SEQUENTIAL. A stored string that is not an enum name makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
    }
    return shuffleMode;
  }

  /**
   * Same as the shuffle read: OFF when absent, IllegalArgumentException for a name the enum lacks.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

      repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
    }
    return repeatMode;
  }
  /**
   * Scrolls to the row stored by saveListPosition, or row 0 when none was stored.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Also records the playlist's state and current row. Nothing is written when the layout manager
   * does not exist.
   */
  private void saveListPosition() {
    int firstItemIndex = 0;
    if (this.layoutManager != null) {
      // If no row is fully visible, 0 is stored.
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index != RecyclerView.NO_POSITION)
        firstItemIndex = index;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItemIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.state.name());
            int currentTrack = this.playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
          }
          editor.commit();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist, keeping
   * the current shuffle and repeat modes, merge it into the service and redraw; NOT_LOADED starts
   * an expansion; SAVED is ignored; ERROR with status ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loadOk = true;
      if ("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated against the old playlist: true when the service exists and has no playlist or
        // one describing the same list, so it may be given the new one below.
        if ((Audio74763.this.audioService == null) || ((Audio74763.this.audioService.getPlaylist() != null) && (!Audio74763.this.audioService.getPlaylist().isSamePlaylist(Audio74763.this.playlist)))) {
          loadOk = false;
        }

        // Captured before the swap, since getShuffleMode and getRepeatMode may read the playlist
        // being replaced.
        Playlist.RepeatMode previousRepeatMode = Audio74763.this.getRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = Audio74763.this.getShuffleMode();
        Playlist newPlaylist = Audio74763_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Audio74763.this.playlist = newPlaylist;

          Audio74763.this.playlist.repeatMode = previousRepeatMode;
          Audio74763.this.playlist.shuffleMode = previousShuffleMode;

          Audio74763.this.mergePlaylists(Audio74763.this.playlist);

          Audio74763.this.refreshPlaylistView();
          Audio74763.this.updateShuffleIcon(Audio74763.this.getShuffleMode());
          Audio74763.this.updateRepeatIcon(Audio74763.this.getRepeatMode());
          // Only a loaded playlist is saved again here; the expand request already asks the
          // manager to save.
          Audio74763.this.savePlaylist();
          if (loadOk) {
            // audioService is non-null whenever loadOk is true.
            Audio74763.this.audioService.setPlaylist(Audio74763.this.playlist);
            Audio74763.this.audioService.startPosition = 0;
          }
          Audio74763.this.updatePlaybackUi();
          // Restarts the blink when the service is paused on this playlist.
          if ((Audio74763.this.audioService != null) && 
            (Audio74763.this.isPlayingCurrentPlaylist())) {
            AudioService.State playerState = Audio74763.this.audioService.getState();
            if (playerState == AudioService.State.Paused) {
              if (Audio74763.this.blinker != null)
                Audio74763.this.blinker.start();
            }
          }
        }
      } else if ("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio74763.this.expandPlaylist();
      } else if ("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((Audio74763.this.audioService == null) || ((Audio74763.this.audioService.getPlaylist() != null) && (!Audio74763.this.audioService.getPlaylist().isSamePlaylist(Audio74763.this.playlist)))) {
          loadOk = false;
        }

        Playlist.RepeatMode previousRepeatMode = Audio74763.this.getRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = Audio74763.this.getShuffleMode();
        Playlist newPlaylist = Audio74763_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Audio74763.this.playlist = newPlaylist;
          Audio74763.this.playlist.repeatMode = previousRepeatMode;
          Audio74763.this.playlist.shuffleMode = previousShuffleMode;

          Audio74763.this.mergePlaylists(Audio74763.this.playlist);

          Audio74763.this.refreshPlaylistView();
          Audio74763.this.updateShuffleIcon(Audio74763.this.getShuffleMode());
          Audio74763.this.updateRepeatIcon(Audio74763.this.getRepeatMode());
          if (loadOk) {
            Audio74763.this.audioService.setPlaylist(Audio74763.this.playlist);
            Audio74763.this.audioService.startPosition = 0;
          }
        }
        Audio74763.this.stopRefreshAnimation();
      } else if ((!"net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("net.mivorio.dev524178.app504308.Audio74763.PlaylistManager.broadcast.ERROR".equals(action))) {
        String statusString = intent.getStringExtra("net.mivorio.dev524178.app504308.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status name the enum does not know.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          case ERROR_EXPANDING:
            Audio74763.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Turns player broadcasts into UI updates. Every action is ignored unless the service holds this
   * playlist, so playback of another playlist leaves these controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio74763.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("net.mivorio.dev524178.app504308.broadcast.STATE_CHANGED".equals(action)) {
        String playerStateName = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.STATE");

        intent.getIntExtra("net.mivorio.dev524178.app504308.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());

        // The STATE extra must be a State name. A null or unknown value makes valueOf throw.
        AudioService.State playerState = AudioService.State.valueOf(playerStateName);
        switch (playerState) {
        case Preparing:
          if (Audio74763.this.audioService != null)
          {
            Audio74763.this.setTrackTitle(Audio74763.this.audioService.getNowPlayingText());
          }
          Audio74763.this.updatePlayPauseButtons(true);
          Audio74763.this.stopBlinking();
          if (Audio74763.this.seekBar != null) {
            Audio74763.this.seekBar.setProgress(0);
          }

          Audio74763.this.setCurrentTimeText("0:00");
          break;
        // A stopped player blanks the title unless it already reads no_track.
        case Stopped:
          Audio74763.this.resetSeekBar();
          Audio74763.this.updatePlayPauseButtons(false);
          Audio74763.this.stopBlinking();

          if ((Audio74763.this.statusText == null) || 
            (Audio74763.this.statusText.equals(Audio74763.this.getString(R.string.no_track))))
            break;
          Audio74763.this.setTrackTitle("");

          break;
        // Paused shows play and starts the time blink; Playing redraws, which restarts the
        // position poller, then shows pause and stops the blink.
        case Paused:
          Audio74763.this.updatePlayPauseButtons(false);
          if (Audio74763.this.blinker != null) {
            Audio74763.this.blinker.start();
          }

          break;
        case Playing:
          Audio74763.this.updatePlaybackUi();
          Audio74763.this.updatePlayPauseButtons(true);
          Audio74763.this.stopBlinking();
          break;
        default:
          break;
        }

        // Rows are redrawn after every state change so the adapter reflects the new state.
        RecyclerView.Adapter adapter = Audio74763.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      // The service reports a new position; the bar and the label follow it.
      if ("net.mivorio.dev524178.app504308.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio74763.this.seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev524178.app504308.extra.SEEK_POSITION", 0);

          Audio74763.this.seekBar.setProgress(position);
          Audio74763.this.setCurrentTimeText(TimeFormat.format(position));
        }
        return;
      }
      // Empty text becomes no_track. Non-empty text that arrives while the player is stopped and
      // the title shows something other than no_track blanks the title instead.
      if ("net.mivorio.dev524178.app504308.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.NOW_PLAYING_TEXT");

        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = Audio74763.this.getString(R.string.no_track);
        } else if ((Audio74763.this.audioService != null) && (Audio74763.this.audioService.getState() == AudioService.State.Stopped) && (Audio74763.this.statusText != null) && (!Audio74763.this.statusText.equals(Audio74763.this.getString(R.string.no_track))))
        {
          nowPlayingText = "";
        }
        Audio74763.this.setTrackTitle(nowPlayingText);
        return;
      }
      // TRACK_CHANGED is ignored; an ERROR carrying a message shows it in the title line.
      if ((!"net.mivorio.dev524178.app504308.broadcast.TRACK_CHANGED".equals(action))
          && ("net.mivorio.dev524178.app504308.broadcast.ERROR".equals(action))) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE");

        if (errorMessage != null)
          Audio74763.this.setTrackTitle(errorMessage);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean ringtoneSet = "net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_SET".equals(action);
      if (!ringtoneSet) {
        "net.mivorio.dev524178.app504308.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Runs on a worker thread and reconciles cache records with files on disk and with the player
   * for each playlist row, reading the activity's fields through activity. It returns whether any
   * record changed, so onPostExecute can redraw the list. The loop checks isCancelled before each
   * row, and onStop cancels the task.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    Audio74763 activity;

    protected final Object doInBackground(Object[] params) {
      boolean modified = false;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
        // With keepFiles false every file check fails, so available records lose their flag and
        // downloaded ones drop to NONE.
        boolean keepFiles = CachePrefs.isCacheEnabled();
        boolean autocache = CachePrefs.isAutoResumeEnabled();

        if (this.activity.audioService != null) {
          boolean playingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

          // When another playlist is in the service, the empty item is compared instead of the
          // service's item.
          AudioItem currentItem = playingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

          modified = false;
          int size = this.activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              boolean isCurrentItem = item.matches(currentItem);

              if (this.activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                // An available record whose file is missing loses its available flag; a DOWNLOADED
                // but unavailable record regains the flag if its file exists and otherwise drops
                // to NONE.
                if (cacheItem.available) {
                  boolean hasFile = false;
                  if (keepFiles)
                    if (this.activity.cacheService != null) {
                      String filename = cacheItem.fileName;
                      if ((filename != null) && (filename.length() > 0)) {
                        String fullPath = this.activity.cacheService.getFilePath(filename);
                        hasFile = new File(fullPath).exists();
                      }
                    }
                  if (!hasFile) {
                    this.activity.cacheService.setItemFlag(uri, false);
                    modified = true;
                  }
                } else {
                  if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                    boolean hasFile = false;
                    if (keepFiles)
                      if (this.activity.cacheService != null) {
                        String filename = cacheItem.fileName;
                        if ((filename != null) && (filename.length() > 0)) {
                          String fullPath = this.activity.cacheService.getFilePath(filename);
                          hasFile = new File(fullPath).exists();
                        }
                      }
                    if (hasFile)
                      this.activity.cacheService.setItemFlag(uri, true);
                    else {
                      this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                    }
                    modified = true;
                  }
                }

                CacheItem.Status cacheItemStatus = cacheItem.status;

                // Queued downloadable, non-live items are started again when auto-resume is on; a
                // PLAYING or STREAMING record that is not the service's current item becomes
                // STOPPED.
                if ((autocache) && (cacheItemStatus == CacheItem.Status.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.activity.cacheService.download(item.uri);
                  }
                }
                else if ((cacheItemStatus == CacheItem.Status.PLAYING) || (cacheItemStatus == CacheItem.Status.STREAMING))
                {
                  if ((!playingCurrentPlaylist) || (!isCurrentItem)) {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                    modified = true;
                  }
                }
              }

              // The current row takes the player's live state: STREAMING or PLAYING while playing,
              // PAUSED while paused; in any other state the row is left as it is.
              if (playingCurrentPlaylist) {
                CacheItem.Status status = null;
                if (isCurrentItem) {
                  if (this.activity.audioService.isPlaying()) {
                    if (this.activity.audioService.isStreaming())
                      status = CacheItem.Status.STREAMING;
                    else
                      status = CacheItem.Status.PLAYING;
                  }
                  else if (this.activity.audioService.isPaused()) {
                    status = CacheItem.Status.PAUSED;
                  }
                  else {
                    continue;
                  }

                  this.activity.cacheService.setItemStatus(uri, status);
                  modified = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the file checks run; each contained row whose record changed
          // sets modified, and the others are skipped by continue.
          modified = false;
          int size = this.activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.available) {
                  boolean hasFile = false;
                  if (keepFiles)
                    if (this.activity.cacheService != null) {
                      String filename = cacheItem.fileName;
                      if ((filename != null) && (filename.length() > 0)) {
                        String fullPath = this.activity.cacheService.getFilePath(filename);
                        hasFile = new File(fullPath).exists();
                      }
                    }
                  if (hasFile) continue;
                  this.activity.cacheService.setItemFlag(uri, false);
                }
                else {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) continue;
                  boolean hasFile = false;
                  if (keepFiles)
                    if (this.activity.cacheService != null) {
                      String filename = cacheItem.fileName;
                      if ((filename != null) && (filename.length() > 0)) {
                        String fullPath = this.activity.cacheService.getFilePath(filename);
                        hasFile = new File(fullPath).exists();
                      }
                    }
                  if (hasFile)
                    this.activity.cacheService.setItemFlag(uri, true);
                  else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                }

                modified = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(modified);
    }

    /**
     * Redraws the list only when the scan changed something and was not cancelled.
     */
    protected final void onPostExecute(Object result) {
      boolean modified = ((Boolean)result).booleanValue();
      if ((!isCancelled()) && (modified) && 
        (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    protected final void onCancelled()
    {
    }
  }
}
