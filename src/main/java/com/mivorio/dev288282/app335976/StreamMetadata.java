/*
 * An immutable record of one status-page reading, as built by StreamInfoTask.parse.
 */
package com.mivorio.dev288282.app335976;

/**
 * The figures of a Shoutcast server's status page 7.html, in the order the page gives them.
 * A status other than 0 means the stream is up.
 */
public class StreamMetadata {

    /**
     * Every figure is zero and the title is empty, so its status of 0 reads as a stream that is
     * down.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Holds the page text after the sixth comma exactly as given.
     */
    private final String songTitle;

    public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "no metadata" instance; callers compare it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
