/*
 * Runs on the IntentService worker thread and handles one request at a time. onHandleIntent opens
 * the track's bytes, copies them into the shared folder for the requested sound type, gets a media
 * store URI from mediaUri and sets that URI as the default for the type. The outcome goes out as a
 * local broadcast: RINGTONE_SET with SOUND_URI, or ERROR with the exception message.
 */
package com.ixlerel.dev422322.app734758;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies the bundled asset or
 * the cached download into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * media store and sets it. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The prefix of every extra key and broadcast action the service uses, except the key of the
     * error message.
     */
    private static final String PREFIX = "com.ixlerel.dev422322.app734758.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            InputStream in;
            // An asset lives under the folder when one is given: folder "a" with uri "b.mp3" opens
            // "a/b.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                // A remote track needs a cached download; without one, the message of this
                // IOException reaches the ERROR broadcast.
                String cached = AudioCacheMap.findCachedFile(item.uri);
                if (cached == null) {
                    throw new IOException(getString(R.string.download_track_first));
                }
                in = new FileInputStream(cached);
            }
            // Any type other than notification or alarm goes to the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The copy is named by the last path segment of the uri, so setting the same track
            // again overwrites its earlier copy.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
            target.getParentFile().mkdirs();
            // The asset or cache stream is part of this try, so it is closed even when the copy
            // fails.
            try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            Uri sound = mediaUri(target, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra(PREFIX + "SOUND_URI", sound);
        } catch (IOException | RuntimeException e) {
            // The error intent replaces the success intent, so it carries no SOUND_URI.
            result = new Intent(PREFIX + "ERROR").putExtra("com.ixlerel.dev422322.app734758.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The media store row of the file, added as a sound of the type when there is none. */
    private Uri mediaUri(File file, String title, int type) {
        Uri store = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Looking up the path first means that setting the same file again reuses its media store
        // row and adds no second one.
        try (Cursor cursor = getContentResolver().query(store, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(store, cursor.getString(0));
            }
        }
        // A new row is flagged only for the chosen sound type.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return getContentResolver().insert(store, values);
    }
}
