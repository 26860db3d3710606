/*
 * Base screen that pages through a channel's entries, configured by the extras that the feed list
 * puts on its launch intent. onCreate reads those extras, builds the pager and adapter through
 * subclass hooks, and then starts a CursorLoader. The loader's results are swapped into the
 * adapter, and the pager jumps to the starting position. The options menu adds a share action that
 * sends the current entry's title and link, and the home action uses the UP_INTENT extra when one
 * was supplied.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {

    /**
     * Uses the first non-empty of content, description and summary, and never returns null.
     * Example: content "", description null and summary "abc" give "abc"; if all three are null or
     * empty, the result is "".
     */
    protected static String extractContent(Cursor cursor) {
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (content == null) {
                content = "";
            }
        }
        return content;
    }

    protected ViewPager pager;
    protected CursorPagerAdapter adapter;
    String feedTitle = "";
    boolean openLinkInApp = false;
    /**
     * Not read or written by the code in this class.
     */
    int lastPosition = -1;
    private long channelId = 0;
    private int startPosition = -1;
    private boolean suppressAdmob;
    private boolean suppressAds;
    private Intent upIntent;
    private boolean onlyShowFeedItems = false;

    protected abstract ViewPager createPager();

    protected abstract int getOptionsMenuResource();

    protected abstract CursorPagerAdapter createAdapter();

    @Override
    protected String getActivityTitleForAnalytics() {
        return feedTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras at all, startPosition stays -1 and channelId stays 0. With extras,
        // missing keys give position 0 and channel -1.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            startPosition = bundle.getInt("POSITION", 0);

            channelId = bundle.getLong("CHANNELID", -1);

            feedTitle = bundle.getString("FEED_LIST_ACTIVITY_TITLE");

            openLinkInApp = bundle.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = bundle.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = bundle.getBoolean("SUPPRESS_ADS", false);
            upIntent = (Intent) bundle.getParcelable("UP_INTENT");

            onlyShowFeedItems = bundle.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }
        if (feedTitle == null) {
            feedTitle = "";
        }
        setToolbarTitle(feedTitle);

        // The pager and adapter must exist before initLoader, because onLoadFinished writes into
        // both.
        pager = createPager();

        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2); // This allows for the front/prev/back to be loaded in the pager.
        adapter = createAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        String[] columns = new String[]{
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };
        String channelStr = Long.toString(channelId);
        String selection;
        String[] selectionArgs = new String[]{
                channelStr,
        };

        // When limited to items in the feed and a date string is saved for this channel id, only
        // entries whose last_update is at or after that saved value are selected. Without a saved
        // value, all of the channel's entries are shown.
        if (onlyShowFeedItems) {
            SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev288282.app335976.RssRefreshDates", Context.MODE_PRIVATE);
            String startDate = null;
            if (sp != null) {
                startDate = sp.getString(channelStr, null);
            }
            if (startDate != null) {
                selection = "channel_id = ?" + " AND last_update >= ?";
                selectionArgs = new String[]{
                        channelStr,
                        startDate
                };
            } else {
                selection = "channel_id = ?";
            }
        } else {
            selection = "channel_id = ?";
        }

        return new android.support.v4.content.CursorLoader(
                this,
                RssContract.Entries.CONTENT_URI,
                columns,
                selection,
                selectionArgs,
                null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The subclass chooses the base menu, and a share action shown in the action bar with a
        // share icon is then added to it.
        getMenuInflater().inflate(getOptionsMenuResource(), menu);

        MenuItem item;
        item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds) {
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object result) {
        Cursor data = (Cursor) result;
        // Each delivered cursor moves the pager back to startPosition without animation, including
        // cursors from later reloads.
        if (loader.getId() == 1) {
            if (adapter != null) {
                adapter.swapCursor(data);
            }
            if (pager != null) {
                pager.setCurrentItem(startPosition, false);
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Home uses the supplied up intent when there is one. Without one, control falls through
        // into the share case.
        switch (id) {
            case android.R.id.home:
                if (upIntent != null) {
                    Navigator.launch(this, upIntent);
                    return true;
                }
                // Else fall through to generate share intent.

            case R.id.share:
                int index = pager.getCurrentItem();
                Intent sharingIntent = null;
                Cursor cursor = adapter.getCursor();
                // Shares nothing, but still reports the item as handled, when the cursor is
                // missing or empty.
                if ((index >= 0) && (cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToPosition(index);
                    // String.valueOf turns a null title into the text "null". A non-empty title is
                    // followed by ": ", so the title "News" and the link L give "News: L".
                    String title = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                    sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    if (!title.equals("")) {
                        title += ": ";
                    }
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, title + link);
                }
                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
