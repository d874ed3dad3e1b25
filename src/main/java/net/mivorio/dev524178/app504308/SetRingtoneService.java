package net.mivorio.dev524178.app504308;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * IntentService that makes a track the device's ringtone, notification sound or alarm sound, one
 * intent at a time on its worker thread. It copies the track (an asset under AUDIO_FOLDER, a file,
 * or a downloaded copy of a remote file) into the shared folder for that kind of sound, registers
 * the copy with the media store, makes it the default for RINGTONE_TYPE and reports RINGTONE_SET
 * or ERROR as a local broadcast. Like every IntentService it stops itself when its queue is empty.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev524178.app504308.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev524178.app504308.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE";

    private static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev524178.app504308.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "net.mivorio.dev524178.app504308.SetRingtoneService.ERROR";

    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        if (item == null || item.uri == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        String name = (item.title != null) ? item.title : item.uri;
        try {
            File copy = copyTrack(item, folder, getSoundFolder(type));
            Uri soundUri = addToMediaStore(copy, name, type);
            if (soundUri == null) {
                broadcastError(getString(R.string.unable_to_set_sound, name, getString(R.string.sound_not_registered)));
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            // RingtoneManager leaves the setting alone, without a word, when the store gives no
            // audio type for the copy; reading it back tells whether the sound was really set.
            if (!soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                broadcastError(getString(R.string.unable_to_set_sound, name, getString(R.string.sound_not_set)));
                return;
            }
            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException | RuntimeException e) {
            broadcastError(getString(R.string.unable_to_set_sound, name, String.valueOf(e.getMessage())));
        }
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The shared folder for each RingtoneManager type; any other type throws.
     */
    private static File getSoundFolder(int type) {
        String folder;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                folder = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return Environment.getExternalStoragePublicDirectory(folder);
    }

    /**
     * An asset is read from the assets under folder (the asset path alone when folder is empty),
     * a remote file is downloaded, anything else is read as a local file. The copy keeps the
     * track's file name and replaces an earlier copy of the same name.
     */
    private File copyTrack(AudioItem item, String folder, File toFolder) throws IOException {
        InputStream in;
        String fileName;
        if (item.isAsset()) {
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
            fileName = new File(item.uri).getName();
        } else if (item.isDownloadable()) {
            in = new URL(item.uri).openStream();
            fileName = URLUtil.guessFileName(item.uri, null, null);
        } else {
            File file = new File(Uri.parse(item.uri).getPath());
            in = new FileInputStream(file);
            fileName = file.getName();
        }
        File copy = new File(toFolder, fileName);
        try (InputStream input = in) {
            if (!toFolder.isDirectory() && !toFolder.mkdirs()) {
                throw new IOException("Unable to create " + toFolder);
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
        return copy;
    }

    /**
     * Registers the copy as a sound of the given type and returns its media store address; an
     * earlier row for the same file is removed first, so setting a track twice leaves one row.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String extension = "";
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The shared sound folders are on external storage, so the copy is an external track.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(contentUri, values);
    }
}
