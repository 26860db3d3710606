/*
 * Concrete entry-detail screen that pages through a channel's entries, one RSSContentFragment per
 * cursor row. Each fragment receives the entry's title and link, its text chosen by
 * extractContent, and a publication date formatted relative to now. The options menu with a
 * refresh item is used only when links open in the app and the current entry has a link.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    @Override
    protected final ViewPager createPager() {
        return (WebViewPager) findViewById(R.id.pager);
    }

    /**
     * Reads the link of the row at the pager's current page. It falls back to the menu without
     * refresh when there is no cursor or pager yet, the page is out of range, or the link is null
     * or empty.
     */
    @Override
    protected final int getOptionsMenuResource() {
        String link = "";
        Cursor cursor = adapter.getCursor();
        if ((cursor != null) && (pager != null) && cursor.moveToPosition(pager.getCurrentItem())) {
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }
        return ((openLinkInApp && (link != null) && !link.equals("")) ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh);
    }

    @Override
    protected final CursorPagerAdapter createAdapter() {
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }

    public final class ContentPagerAdapter extends CursorPagerAdapter {

        public ContentPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        /**
         * The date string stays empty when pubdate is missing or cannot be parsed, so the fragment
         * shows no date.
         */
        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String content = extractContent(cursor);
            String dateStr = "";
            String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if ((pubdate != null) && !pubdate.equals("")) {
                Date pub = DateUtils.parseDate(pubdate);
                Date now = new Date();
                dateStr = "";
                if (pub != null) {
                    dateStr = DateUtils.formatRelativeDate(pub, now);
                }
            }

            return RSSContentFragment.newInstance(title, link, content, dateStr, openLinkInApp);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    /**
     * Returns an empty array, so no parent class names are supplied.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
