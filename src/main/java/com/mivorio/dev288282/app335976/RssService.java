/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent opens the URL,
 * feeds the response to a namespace-aware pull parser, and hands it to storeItems. storeItems
 * builds one ContentValues per item and inserts it through the content resolver when the item's
 * end tag is read. IOException and XmlPullParserException are only logged, so the closing
 * broadcast still follows, and items inserted before the failure stay stored.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fetches an RSS 2.0 feed (extra URL) and stores its items as entries of the channel CHANNEL_ID
 * in RSSFeedProvider; with MEDIA_SUPPORT, an item's enclosure is kept as its media_link and its
 * media:thumbnail as its thumb. It broadcasts FEED_STARTING when it begins and FEED_PROCESSED
 * (with STARTING false) when it is done, also when the feed could not be read.
 */
public class RssService extends IntentService {

    private static final String TAG = "RssService";
    /**
     * Namespace of content:encoded, which holds an item's full HTML.
     */
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    /**
     * Namespace of Media RSS, used to match media:thumbnail.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        sendBroadcast(new Intent("com.mivorio.dev288282.app335976.intent.action.FEED_STARTING").putExtra("URL", url));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing on, getNamespace returns the declared URI, so
                // content:encoded and media:thumbnail match by namespace and plain RSS tags by an
                // empty one.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the XML declaration or the
                // stream.
                parser.setInput(in, null);
                // A missing CHANNEL_ID extra becomes -1 and is stored as the channel_id.
                storeItems(parser, intent.getLongExtra("CHANNEL_ID", -1), intent.getBooleanExtra("MEDIA_SUPPORT", false));
            } finally {
                // Runs after try-with-resources has closed the stream, on failure as well.
                connection.disconnect();
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Unable to read the feed " + url, e);
        }
        sendBroadcast(new Intent("com.mivorio.dev288282.app335976.intent.action.FEED_PROCESSED")
                .putExtra("URL", url).putExtra("STARTING", false));
    }

    /** Stores each item of the feed as it is read. */
    private void storeItems(XmlPullParser parser, long channelId, boolean mediaSupport) throws IOException, XmlPullParserException {
        // Null outside an item element, so the channel's own title, link and description are
        // skipped.
        ContentValues item = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String ns = parser.getNamespace();
                String name = parser.getName();
                // Every new item starts with channel_id set.
                if (ns.isEmpty() && name.equals("item")) {
                    item = new ContentValues();
                    item.put("channel_id", channelId);
                } else if (item == null) {
                    continue;
                } else if (ns.isEmpty() && (name.equals("title") || name.equals("link") || name.equals("guid"))) {
                    // The stored keys equal the tag names; nextText moves the parser to the end
                    // tag, so the loop resumes after the element.
                    item.put(name, parser.nextText().trim());
                } else if (ns.isEmpty() && name.equals("description")) {
                    String description = parser.nextText().trim();
                    item.put("description", description);
                    // The summary is the description's text without its markup.
                    item.put("summary", description.replaceAll("<[^>]*>", "").trim());
                } else if (ns.isEmpty() && name.equals("pubDate")) {
                    try {
                        // Locale.US keeps day and month names English whatever the device locale;
                        // an unreadable date is logged and leaves pubdate unset, so has_date
                        // becomes false.
                        item.put("pubdate", DateUtils.formatDate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(parser.nextText().trim())));
                    } catch (ParseException e) {
                        Log.w(TAG, "Unreadable pubDate", e);
                    }
                } else if (ns.equals(CONTENT_NS) && name.equals("encoded")) {
                    item.put("content", parser.nextText().trim());
                } else if (mediaSupport && ns.isEmpty() && name.equals("enclosure")) {
                    // Only the url attribute is kept; getAttributeValue gives null when it is
                    // absent.
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                } else if (mediaSupport && ns.equals(MEDIA_NS) && name.equals("thumbnail")) {
                    // With several thumbnails, the last one read overwrites the earlier ones.
                    item.put("thumb", parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && item != null && parser.getName().equals("item")) {
                // Without a pubDate the provider stamps the entry with the time it is stored, so
                // that time must not count when the entry is matched on a later fetch.
                item.put("has_date", item.containsKey("pubdate"));
                // Each item is inserted as soon as its end tag is reached, one insert per item.
                getContentResolver().insert(RssContract.Entries.CONTENT_URI, item);
                // Reset so tags between this item and the next are ignored.
                item = null;
            }
        }
    }
}
