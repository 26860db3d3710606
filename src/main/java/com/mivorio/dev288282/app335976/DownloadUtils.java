/*
 * Opens an HTTP GET connection, lets callers reject a response by its content type, and streams
 * the body to a file in buffer-sized chunks while a listener follows progress and can cancel.
 * Callers open with openConnection, may check hasUnacceptableContentType, then call download,
 * which disconnects the connection whether it returns or throws.
 */
package com.mivorio.dev288282.app335976;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download helpers for FileDownloader.
 */
final class DownloadUtils {

    /**
     * Told of a download's size and progress; onProgress returns true to stop it.
     */
    interface DownloadListener {
        int getBufferSize();

        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * A GET connection to the url that follows redirects, with the Accept and User-Agent headers
     * when they are given.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection follows redirects only within one protocol, so a hop from http to
        // https ends at the redirect response.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types;
     * for example "text/html; charset=utf-8" matches "text/html".
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            // With no Content-Type header there is nothing to reject.
            return false;
        }
        // Example: "Audio/MPEG ; codecs=x" becomes "audio/mpeg" after the cut at ';', the trim and
        // the lowercasing, so the listed types must be lower case.
        int i = contentType.indexOf(';');
        if (i >= 0) {
            contentType = contentType.substring(0, i);
        }
        return unacceptableMimeTypes.contains(contentType.trim().toLowerCase());
    }

    /**
     * Writes the response body to file, filling a buffer of the listener's size and reporting the
     * bytes written after each one. When the listener asks to stop, or reading fails, the partial
     * file is deleted.
     */
    static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            // getContentLength gives -1 when the length is unknown or too large for an int, and
            // the listener gets that value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            OutputStream out = new FileOutputStream(file);
            try {
                // getBufferSize must return a positive size; with 0, each pass reads nothing yet
                // counts as a full buffer, so only the listener could end the loop.
                byte[] buffer = new byte[listener.getBufferSize()];
                long written = 0;
                boolean stopped = false;
                int filled;
                do {
                    filled = 0;
                    int count;
                    // Keeps reading until the buffer is full or the stream ends, since one read
                    // can return fewer bytes. Example: with an 8192-byte buffer and a 20000-byte
                    // body, progress is reported at 8192, 16384 and 20000.
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    written += filled;
                    stopped = listener.onProgress(written);
                } while (filled == buffer.length && !stopped);
                // Stopping on the last report still counts as incomplete and deletes the file,
                // even if every byte was written.
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // complete is still false when reading or writing throws, so the partial file is
                // deleted then as well.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            // Runs even when getInputStream or opening the file throws.
            connection.disconnect();
        }
    }
}
