/*
 * Runs MediaMetadataRetriever in doInBackground on the one descriptor passed to execute, then
 * hands the four values from readTags to the listener in onPostExecute.
 */
package com.mivorio.dev288282.app335976;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, opened by the caller, through MediaMetadataRetriever and
 * closes the descriptor. A file the retriever can't read gives null for every tag.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's slice of the packed file;
            // the bare descriptor would also cover other assets.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Four nulls keep the indexing in onPostExecute valid when the data source is
            // rejected.
            return new String[4];
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Every result passed here must hold at least four entries, in the order the listener
        // takes them.
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
