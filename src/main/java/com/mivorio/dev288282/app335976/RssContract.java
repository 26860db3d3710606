package com.mivorio.dev288282.app335976;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs for the RSS feed provider; the authority string must match the provider's.
 */
public final class RssContract {

    /**
     * Content URI of the channels table
     */
    public static final class Channels implements BaseColumns {

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev288282.app335976.provider.RSSFeed/channels");

    }

    /**
     * Content URIs of the entries table
     */
    public static final class Entries implements BaseColumns {

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev288282.app335976.provider.RSSFeed/entries");
        /**
         * A separate path for the list query of entries, distinct from the plain entries table.
         */
        public static final Uri LIST_CONTENT_URI = Uri.parse
                ("content://com.mivorio.dev288282.app335976.provider.RSSFeed/entrieslist");
    }
}
