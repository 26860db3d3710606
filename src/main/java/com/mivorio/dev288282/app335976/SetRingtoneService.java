/*
 * onHandleIntent opens the track as a stream, picks the public folder from the requested type and
 * fills the MediaStore values. It then writes through one of two paths by SDK level: from Q on,
 * writeThroughMediaStore streams into a pending entry; before Q, writeToFolder copies into the
 * public directory and registers the path. Only a non-null entry uri is made the default sound and
 * switches the broadcast to RINGTONE_SET. An IOException or RuntimeException is printed and leaves
 * ERROR. The result goes out through LocalBroadcastManager, so only receivers in this process hear
 * it.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, one request at a time on a
 * worker thread: the track (an asset, a file or a remote file) is copied into the shared folder
 * for its type with its MediaStore entry, which becomes the default sound of that type. The RINGTONE_SET broadcast
 * tells of success, ERROR of a failure.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev288282.app335976.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone, and any type other than notification or alarm
        // also goes to the ringtone folder below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after the default is set, so every failure
        // path sends ERROR.
        String action = PREFIX + "ERROR";
        try {
            InputStream in;
            if (item.isAsset()) {
                // An asset sits in the playlist's folder, when it has one.
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else if (item.isRemote()) {
                in = new URL(item.uri).openStream();
            } else {
                in = new FileInputStream(item.uri);
            }
            String directory;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
            }
            // The last path segment of the uri becomes the file name, whether the track is an
            // asset, a file or a URL.
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
            // For the three known types exactly one of these flags is true; IS_MUSIC false keeps
            // the track out of music listings.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? writeThroughMediaStore(in, directory, fileName, values)
                    : writeToFolder(in, directory, fileName, values);
            if (uri != null) {
                // The same type value chooses the folder, the flag and which default sound is
                // replaced.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * From Android Q on, MediaStore makes the entry in the shared folder and the track is written
     * through it. Returns the entry's uri, or null when MediaStore refused it.
     */
    private Uri writeThroughMediaStore(InputStream in, String directory, String fileName, ContentValues values)
            throws IOException {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // IS_PENDING 1 hides the entry from other apps while the bytes are written; the update to
        // 0 below publishes it.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            // Closed here because copy, which would close it, never runs on this path.
            in.close();
            return null;
        }
        copy(in, resolver.openOutputStream(uri));
        ContentValues written = new ContentValues();
        written.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, written, null, null);
        return uri;
    }

    /**
     * Before Android Q the track is copied into the shared folder and its path entered in
     * MediaStore, replacing an entry held for the same path. Returns the entry's uri, or null
     * when MediaStore refused it.
     */
    private Uri writeToFolder(InputStream in, String directory, String fileName, ContentValues values)
            throws IOException {
        File targetFolder = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the folder if it is absent; if it cannot exist, the FileOutputStream below
        // throws and the request ends with ERROR.
        targetFolder.mkdirs();
        File target = new File(targetFolder, fileName);
        // A file of the same name already in that folder is overwritten.
        copy(in, new FileOutputStream(target));
        String path = target.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removing any row with this DATA path first keeps a single MediaStore entry when the same
        // track is set again.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(table, values);
    }

    private static String getMimeType(String fileName) {
        // Uri.encode escapes spaces and similar characters before the extension is taken from the
        // name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileName));
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        // Example: "bell.OGG" gives the extension "OGG", which is looked up as "ogg"; a name
        // without a known extension falls back to audio/mpeg.
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Each read fills up to 8192 bytes, and exactly count bytes are written; -1 marks the
            // end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
