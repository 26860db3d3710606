/*
 * Stores a published AudioCacheMap as JSON on the IntentService worker thread and reports the
 * outcome by local broadcast. The map must already be put in AudioCacheService under the same file
 * name, because the service reads it from there. onStartCommand moves the service to the
 * foreground before each request is queued. The write and startForeground helpers are also used by
 * AudioCacheUpdater.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService published under a file name to the app file of
 * that name, and answers with its SAVED or ERROR broadcast. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map's entries as JSON to the app file filename.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's earlier content, so each save holds exactly the map's
        // current entries.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // toJson runs under the map's lock, so the written text is one consistent snapshot
            // even while other threads update entries.
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * A notification on AudioCacheService's "audio_cache" channel, for the cache services that are
     * started in the foreground.
     */
    static void startForeground(android.app.Service service, int id) {
        // The "audio_cache" channel is not created here; on Android O and later it has to exist
        // before this is called.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the superclass queues the intent, so the service is in the foreground
        // before any work starts.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
        // The action starts as SAVED, and only a caught failure changes it to ERROR.
        String action = "com.mivorio.dev288282.app335976.AudioCacheSaver.broadcast.SAVED";
        try {
            write(this, filename, AudioCacheService.getCacheMap(filename));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.mivorio.dev288282.app335976.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev288282.app335976.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
