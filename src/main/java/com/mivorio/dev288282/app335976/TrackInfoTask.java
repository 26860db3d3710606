/*
 * Gives the info tasks a common base type and a shared tag reader.
 */
package com.mivorio.dev288282.app335976;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up what the track info dialog shows: a live stream's status page
 * (StreamInfoTask) or a file's tags (AssetInfoTask, LocalInfoTask). Screens hold the running one
 * to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Gets a file's tags; a tag the file lacks, or every tag of an unreadable file, is null. */
    public interface Listener {
        void onTrackInfoReady(String title, String album, String artist, String year);
    }

    /** Title, album, artist and year from a retriever that has its data source set. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order title, album, artist, year matches onTrackInfoReady's parameters, so elements
        // 0 to 3 can be passed straight through. extractMetadata gives null for a tag that is
        // absent.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }
}
