/*
 * Writes one finished-download record into a named cache file on the IntentService worker thread.
 * It prefers the map already published in AudioCacheService, so the map in memory and the file
 * stay in step. Otherwise it builds a private map from the file. Each request rewrites the whole
 * file through AudioCacheSaver.write.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev288282.app335976.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the entry becomes DOWNLOADED and on the device, and the
 * file is saved. Uses the map published for the file if there is one, else the file's content.
 * Answers with SAVED or ERROR, carrying the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.PATH");
        String action = "com.mivorio.dev288282.app335976.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A private map is never put into AudioCacheService, so the next request for the same
            // file reads it from disk again.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheLimit(), null);
                // A missing file starts from an empty map, so the first download recorded for a
                // file name creates that file.
                if (getFileStreamPath(filename).exists()) {
                    AudioCacheLoader.read(this, filename, map);
                }
            }
            map.setOnDevice(key, true);
            // Only the last path element is stored. getPath later rebuilds the full path inside
            // audio_cache, so the download has to live in that directory.
            map.setFileName(key, new File(path).getName());
            // Set after the file fields, so a status listener on a published map already finds the
            // file name when it hears of DOWNLOADED.
            map.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.mivorio.dev288282.app335976.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied into the answer, so receivers can match it to their
        // request by file name, KEY and PATH.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
