/*
 * Contract for parsers that turn a downloaded feed into AudioItems and playlist info, returned
 * together with a completeness flag, plus hooks for titles, finish state and cancellation.
 */
package com.mivorio.dev288282.app335976;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface FeedParser {

    final class ParseResult {
        public List<AudioItem> items;
        public PlaylistInfo playlist;
        public boolean      complete;
    }

    ParseResult  parse     (ByteArrayInputStream stream, String url, String encoding, String author, AudioItem.Listener listener, String filename);
    List<String> getTitles();
    boolean      isFinished();
    void         cancel();
}
