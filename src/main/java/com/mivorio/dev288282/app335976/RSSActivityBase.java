/*
 * Shows the item list for one RSS feed and keeps that feed's stored copy fresh. On create or
 * resume, loadFeed inserts or looks up a channel row for the subclass's feed URL, which sets
 * channelId. It then starts RssService if the last refresh is empty, unparsable or more than five
 * minutes old. Two broadcast receivers compare the feed URL carried by each broadcast with this
 * activity's URL and drive the refresh menu item's action view. The response receiver also stamps
 * the channel's last_update when processing ends. A CursorLoader lists the channel's entries, and
 * taps open a detail activity, the browser or a share chooser, depending on the subclass's open
 * mode.
 */
package com.mivorio.dev288282.app335976;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, RssListAdapter.OnItemClickListener, RssListAdapter.OnItemLongClickListener {
    /**
     * Set in onCreate for each instance; both receivers compare broadcast URLs against this
     * activity's feed.
     */
    private String feedUrl;

    // Internal members
    private RSSResponseReceiver responseReceiver;
    /**
     * Registered only while the activity is in front: added in onCreate and onResume, removed in
     * onPause.
     */
    private RSSStartReceiver startReceiver;
    /**
     * Null until onCreateOptionsMenu runs, so refresh-state changes made earlier are recorded in
     * refreshPending instead.
     */
    private MenuItem refreshItem;
    /**
     * True when stopRefreshAnimation ran before the menu existed; onCreateOptionsMenu replays it
     * and startRefreshAnimation clears it.
     */
    private boolean refreshPending;

    /**
     * -1 means not yet resolved; onCreate then asks ActivityRegistry, and a value already set is
     * kept.
     */
    int feedListIndex = -1;
    /**
     * Stays -1 until loadFeed finds the channel row, so a loader created before that selects
     * entries with channel_id -1.
     */
    private long channelId = -1;

    /**
     * Values returned by getOpenMode to choose what onItemClick does with a tapped entry.
     */
    public final static class OpenMode {
        public static final int MODE_DETAIL = 1;
        public static final int MODE_DETAIL_IN_APP = 2;
        public static final int MODE_EXTERNAL_VIEW = 3;

        private static final int[] MODES;
        static {
            MODES = new int[]{MODE_DETAIL, MODE_DETAIL_IN_APP, MODE_EXTERNAL_VIEW};
        }

        /**
         * Returns a copy, so callers cannot change the shared MODES array.
         */
        public static int[] values() {
            return MODES.clone();
        }


        protected OpenMode() {
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev288282.app335976.intent.action.FEED_STARTING")) {
                stopRefreshAnimation();
            } else if ((url != null) && url.equals(feedUrl)) {
                // A STARTING flag means the service is still working, so the refresh view stays
                // expanded and the receiver stays registered.
                if (starting) {
                    stopRefreshAnimation();
                } else {
                    // A broadcast without STARTING marks processing as finished: the refresh view
                    // collapses, onFeedStopped runs, and the receiver is removed so loadFeed may
                    // start the next update.
                    startRefreshAnimation();

                    unregisterResponseReceiver();
                    // Stamping last_update with the current time is what lets the five-minute
                    // check in loadFeed skip the next automatic refresh.
                    String refreshDate = DateUtils.getCurrentDate();
                    ContentResolver cr = getContentResolver();
                    ContentValues cvs = new ContentValues();
                    cvs.put("last_update", refreshDate);
                    cr.update(
                            RssContract.Channels.CONTENT_URI,
                            cvs,
                            "_id=?",
                            new String[]{"" + channelId});
                }
            }
        }
    }

    /**
     * Reacts only to FEED_STARTING broadcasts for this activity's feed URL and expands the refresh
     * item's action view.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if ((url != null) && url.equals(feedUrl)) {
                stopRefreshAnimation();
            }
        }
    }

    private void registerStartReceiver() {
        // The null check keeps onCreate and the following onResume from registering a second
        // receiver.
        if (startReceiver == null) {
            IntentFilter startIntentFilter = new IntentFilter("com.mivorio.dev288282.app335976.intent.action.FEED_STARTING");
            startIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startIntentFilter);
        }
    }

    protected abstract int getOpenMode();

    /**
     * Negative positions are ignored. For MODE_DETAIL and MODE_DETAIL_IN_APP it builds an intent
     * for the subclass's detail activity with the entry position and channel id, and the extras
     * that RSSContentActivity reads. For MODE_EXTERNAL_VIEW it hands the entry's link to
     * BrowserLauncher and shows a toast if no app can open it. Any other mode does nothing.
     */
    @Override
    public final void onItemClick(Cursor cursor, int position) {
        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            int openMode = getOpenMode();
            Intent intent = null;
            switch (openMode) {
                case OpenMode.MODE_DETAIL:
                case OpenMode.MODE_DETAIL_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", openMode == OpenMode.MODE_DETAIL_IN_APP);
                    break;
                case OpenMode.MODE_EXTERNAL_VIEW:
                    try {
                        BrowserLauncher.openUrl(this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
            }
            // The intent stays null for external view and for any unknown mode, so only the two
            // detail modes launch an activity.
            if (intent != null) {
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                String title = ActivityRegistry.getTitle(this, feedListIndex);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", title);
                intent.putExtra("SUPPRESS_ADMOB", true);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss75765);
                try {
                    Navigator.launch(this, intent);
                } catch (ActivityNotFoundException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Does nothing while a previous update is still awaiting its FEED_PROCESSED broadcast, or when
     * the feed URL is null or empty. A forced call skips the age check and does not call
     * showProgress.
     */
    public final void loadFeed(boolean force) {
        if ((responseReceiver == null) && (feedUrl != null) && !feedUrl.equals("")) {
            boolean doUpdate = false;

            // Create channel definition and request update.
            ContentResolver cr = getContentResolver();

            ContentValues cvs = new ContentValues();
            cvs.put("title", feedUrl);

            cvs.put("link", feedUrl);
            // The row is inserted with the URL as both title and link. The returned URI is then
            // queried to read that channel's stored last_update.
            Uri channel = cr.insert(RssContract.Channels.CONTENT_URI, cvs);

            String today = DateUtils.getCurrentDate();

            Cursor cursor = cr.query(
                    channel,
                    null,
                    null,
                    null,
                    null
            );
            // If the query yields no row, doUpdate stays false and no service is started.
            if ((cursor != null) && cursor.moveToFirst()) {
                channelId = ContentUris.parseId(channel);

                // Check whether this feed has been updated recently.
                doUpdate = force;
                // Example: last_update is 10:00, so newTime is 10:05. At 10:03 the comparison
                // gives a value of zero or more and the update is skipped; at 10:06 it is
                // negative, so the update goes ahead. An empty or unparsable last_update always
                // updates.
                if (!doUpdate) {
                    doUpdate = true;
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    if ((lastUpdate != null) && !lastUpdate.equals("")) {
                        Date lastDate = DateUtils.parseDate(lastUpdate);
                        if (lastDate != null) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(lastDate);
                            c.add(Calendar.MINUTE, 5); // Feeds are not updated more than once every 5 minutes.
                            Date newTime = c.getTime();
                            Date newDate = DateUtils.parseDate(today);
                            int diff = -1;
                            // If the current time cannot be parsed, diff stays -1 and the update
                            // goes ahead.
                            if ((newTime != null) && (newDate != null)) {
                                diff = newTime.compareTo(newDate);
                            }
                            if (diff >= 0) {
                                doUpdate = false;
                            }
                        }
                    }
                }
                cursor.close();
            }
            if (doUpdate) {
                if (!force) {
                    showProgress();
                }

                // Register response receiver to be told when the feed has been processed.
                IntentFilter responseIntentFilter = new IntentFilter("com.mivorio.dev288282.app335976.intent.action.FEED_PROCESSED");
                responseIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, responseIntentFilter);

                // Clearing last_update makes an update that never finishes count as stale, so the
                // next loadFeed retries instead of waiting five minutes.
                ContentValues cvsErase = new ContentValues();
                cvsErase.put("last_update", "");
                cr.update(
                        RssContract.Channels.CONTENT_URI,
                        cvsErase,
                        "_id=?",
                        new String[]{"" + channelId});

                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(intent);
            } else {
                // No update is needed, so any response receiver left from earlier is removed.
                unregisterResponseReceiver();
            }
        }
    }

    protected abstract String getFeedUrl();

    @Override
    public final void onItemLongClick(Cursor cursor, int position) {
        if (position >= 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            if (!link.equals("")) {
                link += ": ";
            }
            intent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    protected abstract boolean isMediaSupported();

    protected abstract String getAnalyticsType();

    protected abstract String getAnalyticsTitle();

    protected abstract void onFeedStopped();

    protected abstract void showProgress();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Safe to call repeatedly; the field is nulled so loadFeed's guard lets a new update start.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Expands the refresh item's action view, or defers this until the menu exists by setting
     * refreshPending.
     */
    protected final void stopRefreshAnimation() {
        boolean pending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // The menu is not created yet; apply once it is.
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Collapses the refresh item's action view if the menu exists, and always notifies the
     * subclass through onFeedStopped and drops any deferred expand.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        onFeedStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();

        if (feedListIndex == -1) {
            feedListIndex = ActivityRegistry.getIndex(this);
        }

        registerStartReceiver();

        loadFeed(false);

        if ((feedUrl != null) && !feedUrl.equals("")) {
            // The loader is started only for a usable URL, because loadFeed returns early
            // otherwise and channelId would stay -1.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Selects the listed entry columns for the current channelId. There is no sort order, so rows
     * come in the provider's default order.
     */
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
        String[] selectionArgs = new String[]{
                Long.toString(channelId),
        };

        return new android.support.v4.content.CursorLoader(
                this,
                RssContract.Entries.CONTENT_URI,
                columns,
                "channel_id = ?",
                selectionArgs,
                null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Caches the refresh item and applies any expand that was requested before the menu
        // existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            stopRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Only loader 1, the entries loader started in onCreate, feeds the list adapter.
        if (loader.getId() == 1) {
            swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // A forced load; it still does nothing if an earlier update has not reported back yet.
            loadFeed(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removes both receivers, collapses the refresh view and stops RssService. An update in
     * progress therefore leaves last_update empty, and onResume's loadFeed retries it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        startRefreshAnimation();

        stopService(new Intent(this, RssService.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers the start receiver removed in onPause. The response receiver was also
        // cleared there, so loadFeed is not blocked.
        registerStartReceiver();

        loadFeed(false);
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
