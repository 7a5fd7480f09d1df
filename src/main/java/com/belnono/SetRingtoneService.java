/*
 * Runs each intent on the IntentService worker thread. It reads the item, its asset folder and a
 * RingtoneManager type from extras keyed by PREFIX, picks the shared folder for that type and
 * fills the media store values. From Android 10 on, the row is inserted first and copy writes into
 * the stream the resolver opens for it. On older versions, copy writes the file itself and the row
 * is inserted afterwards with the file's DATA path. A non-null row uri becomes the default sound;
 * any IOException or RuntimeException leaves the result at ERROR.
 */
package com.belnono;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset, or a remote file) to the shared Ringtones, Notifications or Alarms
 * folder, adds it to the media store and makes it the default sound of that type. Sends
 * RINGTONE_SET, or ERROR on failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extra keys and of the broadcast action names, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.belnono.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless a row is made and set as the default sound.
        String result = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last path segment, e.g. "clips/bell.mp3" gives
            // "bell.mp3"; it is also the title when the item has none.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // Each flag is true only for the type being set.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store owns the shared folders: it makes the entry, then the bytes go through it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    copy(item, folder, resolver.openOutputStream(sound));
                } catch (IOException e) {
                    // The empty row is removed so a failed copy leaves no entry, then the error is
                    // rethrown and the broadcast stays ERROR.
                    resolver.delete(sound, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // The result of mkdirs is not checked; a missing folder then surfaces as an
                // IOException from FileOutputStream.
                dir.mkdirs();
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // an earlier entry for the same file would block the insert
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                sound = resolver.insert(table, values);
            }
            // A null insert skips setting the default, so ERROR is sent.
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // e.g. no storage, an HTTP error, or no right to write settings
            e.printStackTrace();
        }
        // Sent on every path, so a listener always hears one outcome.
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** An asset is read from folder/uri in the assets, anything else over HTTP. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // copy owns out and closes it on every path, so callers must not close it.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            } else {
                // A uri that is not HTTP or HTTPS fails this cast with a RuntimeException, which
                // onHandleIntent catches.
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // out is closed even when opening the input failed.
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
