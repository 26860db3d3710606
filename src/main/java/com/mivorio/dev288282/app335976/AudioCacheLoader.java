/*
 * Runs on the IntentService worker thread and handles one request at a time. It checks that the
 * named file exists, parses it into a fresh AudioCacheMap sized by AudioCacheService's limit, and
 * publishes that map before it broadcasts. Receivers can therefore fetch the map from
 * AudioCacheService as soon as LOADED arrives. The static read helper is shared with
 * AudioCacheUpdater, which loads a file without publishing it.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file named by FILENAME into a new cache map, publishes it in AudioCacheService
 * under that name and answers with LOADED; FILE_NOT_FOUND when there is no such file, ERROR when
 * it can't be read. The answer carries the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Adds the entries stored in the app file filename to map.
     */
    static void read(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The whole file is buffered first because the JSON array is parsed in one piece; the
            // bytes are decoded as UTF-8, the same encoding AudioCacheSaver.write uses.
            map.putJson(bytes.toString("UTF-8"));
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev288282.app335976.extra.MERGE_AND_DELETE", false);
        String action;
        // A missing file gets its own answer rather than ERROR, and no map is published for it.
        if (!getFileStreamPath(filename).exists()) {
            action = "com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // The map has no entry listener, so entries dropped past the limit while reading
                // still have their files deleted, but no one is told.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheLimit(), null);
                read(this, filename, map);
                // The map is published only after a complete read, so a failed parse never
                // replaces a map already published under this name.
                AudioCacheService.putCacheMap(filename, map);
                action = "com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev288282.app335976.extra.FILENAME", filename);
        // The flag is passed back unchanged; this service neither merges nor deletes anything
        // itself.
        result.putExtra("com.mivorio.dev288282.app335976.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
