/*
 * Exercises the Rss75765 screen end to end through Host, which opens it before every test and
 * closes it after, so each test starts from a newly opened screen. host.activity follows
 * navigation: after a row tap it is the content screen, and after back it is the list again. Row
 * and page texts are compared as fields joined by " / ". One test writes to the content provider
 * directly while a page is shown. Another stops StationServer before a refresh to check that the
 * stored rows survive a failed fetch.
 */
package com.mivorio.dev288282.app335976;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev288282.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

/** The Rss75765 screen's jobs: the feed from the stand-in server is fetched, stored and listed; an item opens. */
@RunWith(RobolectricTestRunner.class)
public class Rss75765Test {

    /**
     * Expected text of row 0, reused after back navigation and after the failed refresh to show
     * that the first row is unchanged.
     */
    private static final String FIRST = "New morning show starts Monday / Wake up with the news at eight. / Dec 7, 2026";

    private Host host;

    @Before
    public void open() throws Exception {
        host = new Host().open(Rss75765.class);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void fetchesTheFeedAndListsItsItems() {
        assertEquals("Mivorio News", host.activity.getTitle().toString());
        // Three items are expected, so row 2 is the last one.
        assertEquals(3, host.list().getAdapter().getItemCount());
        assertEquals(FIRST, host.rowText(0));
        assertEquals("Stream moves to 128k / The live stream now plays at 128 kbit/s. / Dec 1, 2026", host.rowText(2));
        // The swipe indicator must be off once loading has finished.
        assertFalse(((SwipeRefreshLayout) host.activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void tappedItemOpensInTheContentScreen() throws Exception {
        host.tapRow(0);
        assertTrue(host.activity instanceof RSSClassicContentActivity);
        assertEquals("Mivorio News", host.activity.getTitle().toString());
        WebViewPager pager = host.activity.findViewById(R.id.pager);
        // Only the start and the end are compared, because the date in the middle depends on the
        // day the test runs.
        String page = Host.pageText(pager); // title / date (relative to today) / text
        assertTrue(page, page.startsWith("New morning show starts Monday / ")
                && page.endsWith(" / Wake up with the news at eight, the weather at half past, and music in between."));

        // Page 2 is the third item, the same one as row 2 of the list, so the shared text is that
        // item's title and link joined by ": ".
        host.page(2);
        host.menu(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Stream moves to 128k: http://127.0.0.1:8765/news/stream-128k.html", share.getStringExtra(Intent.EXTRA_TEXT));

        host.back();
        assertTrue(host.activity instanceof Rss75765);
        assertEquals(FIRST, host.rowText(0));
    }

    @Test
    public void anItemRepublishedWhileItsPageShowsIsShownAnew() throws Exception {
        host.tapRow(0);
        // The channel id comes from the extra that opened this screen; -1 is only the default when
        // the extra is absent.
        long channelId = host.activity.getIntent().getLongExtra("CHANNELID", -1);
        // A fetch stores the first item again with a new date and text, as RssService does.
        ContentValues item = new ContentValues();
        item.put("channel_id", channelId);
        item.put("title", "New morning show starts Monday");
        item.put("link", "http://127.0.0.1:8765/news/morning-show.html");
        // link and guid equal the first item's link, so the store sees the same item again rather
        // than a fourth one.
        item.put("guid", "http://127.0.0.1:8765/news/morning-show.html");
        item.put("description", "<p>The morning show moves to seven.</p>");
        item.put("summary", "The morning show moves to seven.");
        item.put("content", "<p>The morning show moves to seven, with the news first.</p>");
        item.put("pubdate", DateUtils.formatDate(new Date()));
        item.put("has_date", true);
        host.app.getContentResolver().insert(RssContract.Entries.CONTENT_URI, item);
        // The page is read only after host.settle(), so the assertion sees what the open pager
        // shows once the insert has been handled.
        host.settle();
        String page = Host.pageText((WebViewPager) host.activity.findViewById(R.id.pager));
        // The expected ending is the content column without its tags, not the summary or the
        // description, so the page must be built from content.
        assertTrue(page, page.endsWith(" / The morning show moves to seven, with the news first."));
    }

    @Test
    public void refreshWithTheFeedServerDownKeepsTheStoredItems() throws Exception {
        // The server is stopped before the refresh, so the fetch has to fail.
        StationServer.stop();
        host.menu(R.id.refresh);
        // The first log under the RssService tag names the feed that could not be read.
        assertEquals("Unable to read the feed http://127.0.0.1:8765/rss/rss75765.xml",
                ShadowLog.getLogsForTag("RssService").get(0).msg);
        RecyclerView list = host.list();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(FIRST, host.rowText(0));
        // The indicator is cleared on failure as well as on success.
        assertFalse(((SwipeRefreshLayout) host.activity.findViewById(R.id.swipe_container)).isRefreshing());
    }
}
