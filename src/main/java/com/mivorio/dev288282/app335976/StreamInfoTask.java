/*
 * Fetches a live stream's listener figures and current song title off the main thread and hands
 * the result, or null, to a listener on the main thread. doInBackground builds the status page
 * address from the stream's address, read collects the whole body, and parse turns it into a
 * StreamMetadata.
 */
package com.mivorio.dev288282.app335976;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its Shoutcast status page, scheme://host:port/7.html, whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE (the song title may hold commas itself). The listener gets the parsed figures, or
 * null when the server can't be reached or sends no such page.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * A callback of its own, separate from TrackInfoTask's tag Listener, because a stream yields
     * figures rather than tags.
     */
    public interface Listener {
        void onStreamInfo(StreamMetadata metadata);
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            // Only the first argument is used. A malformed address throws MalformedURLException,
            // which is an IOException, and so gives null.
            URL stream = new URL(uris[0]);
            // Keeps the scheme, host and port and drops the stream's path. When the address names
            // no port, getPort gives -1, and URL then uses the scheme's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // Shoutcast servers answer a player's user agent with the stream itself and a
            // browser's with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getInputStream throws on an error response such as 404; the catch below turns
                // that into null.
                return parse(read(connection.getInputStream()));
            } finally {
                // Runs whether reading succeeds or throws, so the connection is released on every
                // path.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // AsyncTask calls this on the main thread, and only if the task was not cancelled, so a
        // cancelled lookup never reaches the listener.
        listener.onStreamInfo(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The bytes are gathered whole and decoded once at the end, so a multi-byte character
            // split across two reads still decodes correctly.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The tags are stripped and the first six comma-separated fields are read as numbers; the
     * rest is the song title. A body that doesn't have that form gives null.
     */
    private static StreamMetadata parse(String page) {
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 stops splitting after the sixth comma. For "7,1,12,500,5,128,Morning
        // Show, with the news at eight", fields[6] holds the whole title, comma included.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException e) {
            // A non-numeric field, including an empty one, rejects the whole page.
            return null;
        }
    }
}
