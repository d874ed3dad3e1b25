package net.mivorio.dev524178.app504308;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of its playlist with Android's MediaPlayer, for every screen of the app.
 * Screens bind it (action START), hand it their playlist and send it start intents built from the
 * get...Action() names; it answers with local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). While a track plays it is a foreground service whose
 * notification opens the screen that owns the playlist. All work runs on the main thread.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "net.mivorio.dev524178.app504308.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The offline cache whose downloaded copies are played instead of their addresses. */
    private static final String CACHE_KEY = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The list a playlist manager loaded or expanded last, set from its worker thread. A PLAY
     * intent for a list the service does not hold plays this one when the ids match.
     */
    private static volatile Playlist knownPlaylist;

    /**
     * Where the next play starts, in milliseconds; used once, then back to 0. Seeking while
     * nothing is prepared sets it.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean foreground;

    /**
     * With resumePlayback on, playing the item that was stopped last starts where it stopped
     * instead of at startPosition.
     */
    private boolean resumePlayback;
    private AudioItem stoppedItem;
    private int stoppedPosition;

    /** A PLAY request waiting for its playlist manager to deliver the list. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private BroadcastReceiver playlistReceiver;

    /** Keeps the latest list a playlist manager loaded from its file. */
    public static void onPlaylistLoaded(Playlist p) {
        knownPlaylist = p;
    }

    /** Keeps the latest list a playlist manager expanded from the resources. */
    public static void onPlaylistExpanded(Playlist p) {
        knownPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a track is loaded and ready: playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the track comes over the network: a remote file without a cached copy, or a live stream. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The play position in milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The item last given to the player, or null before the first play. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /** Seeks the prepared track; with none prepared the position is kept for the next play. */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        } else {
            startPosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A PLAY for the paused track resumes it. A PLAY naming a list the service does not hold plays
     * the list a manager last delivered with that id, or asks the manager to load it first.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist known = knownPlaylist;
            if (known != null && playlistId.equals(known.id)) {
                playlist = known;
                play(index);
            } else {
                waitForPlaylist(intent, playlistId, index);
            }
        } else if (state == State.Paused && playlist != null
                && (index == -1 || (playlist.isCurrentIndex(index) && playlist.getItem(index).matches(currentItem)))) {
            mediaPlayer.start();
            setState(State.Playing);
        } else {
            play(index == -1 && playlist != null ? playlist.getCurrentIndex() : index);
        }
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || managerPrefix == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                Playlist known = knownPlaylist;
                if (known != null && known.id != null && known.id.equals(pendingPlaylistId)) {
                    broadcastManager.unregisterReceiver(this);
                    playlistReceiver = null;
                    pendingPlaylistId = null;
                    playlist = known;
                    play(pendingIndex);
                }
            }
        };
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            pendingPlaylistId = null;
        }
    }

    /**
     * Starts the given track of the playlist from scratch: Preparing now, Playing once the
     * MediaPlayer is ready, or Stopped with an ERROR broadcast when it cannot be played.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        rememberStop();
        releasePlayer();
        currentItem = item;
        String title = (item.title != null && item.title.length() > 0) ? item.title : getString(R.string.track_has_no_title);
        nowPlayingText = title;
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(title);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onTrackPrepared();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(describeError(what, extra));
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (prepared) {
                    Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
                    positionIntent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
                    broadcast(positionIntent);
                }
            }
        });
        try {
            setDataSource(item);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(getString(R.string.playback_error_open));
        }
    }

    /**
     * An asset is read from the app's assets (inside the playlist's folder, when it has one); a
     * remote file with a downloaded copy in the offline cache plays that copy.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.type == AudioItem.Type.ASSET) {
            String path = item.uri;
            if (playlist.folder != null && playlist.folder.length() > 0) {
                path = playlist.folder + "/" + path;
            }
            // The player keeps its own copy of the descriptor, so it is closed at once.
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else if (item.type == AudioItem.Type.FILE) {
            mediaPlayer.setDataSource(item.uri);
        } else {
            String cached = getCachedCopy(item);
            if (cached != null) {
                mediaPlayer.setDataSource(cached);
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
        }
    }

    /** The path of the item's downloaded copy when the offline cache has it on storage, else null. */
    private static String getCachedCopy(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_KEY);
        if (map != null && !item.type.isLiveStream() && map.isDownloaded(item.uri)) {
            String path = map.getFileLocation(item.uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void onTrackPrepared() {
        prepared = true;
        int position = startPosition;
        if (resumePlayback && currentItem.matches(stoppedItem)) {
            position = stoppedPosition;
        }
        startPosition = 0;
        if (position > 0) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /** At the end of a track the playlist's repeat and shuffle modes choose the next one. */
    private void onTrackCompleted() {
        if (playlist != null && playlist.next(Playlist.Trigger.COMPLETION)) {
            play(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            mediaPlayer.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (state != State.Stopped) {
            rememberStop();
            releasePlayer();
            setState(State.Stopped);
        }
    }

    private void rememberStop() {
        if (prepared) {
            stoppedItem = currentItem;
            stoppedPosition = mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * The Stopped state goes out before the message, because the screens blank their title on
     * Stopped and then show the message.
     */
    private void fail(String reason) {
        releasePlayer();
        String name = currentItem != null && currentItem.title != null ? currentItem.title : "";
        String message = getString(R.string.unable_to_play, name, reason);
        setState(State.Stopped);
        nowPlayingText = message;
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(errorIntent);
    }

    private String describeError(int what, int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return getString(R.string.playback_error_io);
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return getString(R.string.playback_error_malformed);
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return getString(R.string.playback_error_unsupported);
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return getString(R.string.playback_error_timed_out);
            default:
                break;
        }
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            return getString(R.string.playback_error_server_died);
        }
        return getString(R.string.playback_error_unknown, what, extra);
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (newState == State.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
            foreground = true;
        }
        Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
        stateIntent.putExtra(EXTRA_STATE, newState.name());
        stateIntent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(stateIntent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(textIntent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Tapping the notification opens the screen that owns the playlist, marked fromNotification. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? R.drawable.ic_pause : R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }
}
