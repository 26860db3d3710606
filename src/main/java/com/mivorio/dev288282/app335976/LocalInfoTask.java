/*
 * Reads a track's tags on a background thread and hands the four values to the listener on the
 * main thread. doInBackground opens the source by its scheme, reads the tags through readTags and
 * always releases the retriever. onPostExecute passes array entries 0 to 3 on in order.
 */
package com.mivorio.dev288282.app335976;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is no asset: a local or cached file by its path, or a file on
 * a server by its http(s) address. A file the retriever can't read gives null for every tag.
 */
public class LocalInfoTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    public LocalInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Server addresses go through the overload that takes request headers, with an empty
            // map here. Anything else is opened as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A runtime failure while opening or reading becomes an array of four nulls, so
            // onPostExecute can still index 0 to 3.
            return new String[4];
        } finally {
            try {
                // Runs on success and on failure alike, and frees the retriever's native
                // resources.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
