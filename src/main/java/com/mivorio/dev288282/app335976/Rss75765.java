/*
 * Shows one RSS feed as a list of cards inside a swipe-to-refresh container, built on
 * RSSActivityBase. The base class drives loading, and this class supplies the feed URL, the
 * adapter, the layout and decoration numbers and the up-navigation intent. It also ties the
 * refresh spinner to the feed callbacks: showProgress turns it on and onFeedStopped turns it off.
 * A pull gesture starts loadFeed(true).
 */
package com.mivorio.dev288282.app335976;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss75765 extends RSSActivityBase {
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Passed both to the adapter and through isMediaSupported, so the list and the base class
     * agree on media handling.
     */
    private boolean mediaSupported = true;
    
    @Override
    protected final int getOpenMode() {
        return viewType;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss75765_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        return mediaSupported;
    }
    
    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The activity is passed as all three context or callback arguments; "16:9" is the ratio
        // string the adapter is given for its cards.
        return new RssListAdapter(
            this,
            this,
            this,
            mediaSupported,
            "16:9");
    }
    
    /**
     * The value returned by getOpenMode; by default items open in the detail activity.
     */
    int viewType = RSSActivityBase.OpenMode.MODE_DETAIL;

    /**
     * Static and created lazily on first use, so every instance of this activity shares one
     * ItemBindingUtils.
     */
    private static ItemBindingUtils itemBindingUtils;

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtils();
        }

        return itemBindingUtils;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent labelled "material"
     * can be reached.
     */
    private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return
            materialChecker.isReachable(this, "material");
    }

    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss75765_activity_title);
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        // CLEAR_TOP brings an existing instance forward instead of stacking a new one, and the
        // HomeAsUp extra tells that instance it was reached by up navigation.
        Intent it =  new Intent(this, Rss75765.class);

        it.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("HomeAsUp", true);
        return it;
    }

    @Override
    protected final void onFeedStopped() {
        // swipeRefresh is null when the layout has no swipe_container, so the callbacks here and
        // in showProgress check for it first.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void showProgress() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }
    
    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected int getLayoutColumns() {
        // These layout numbers are read by the base class; the span sizes allow 4 to 5 spans with
        // a minimum span size of 180.
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Rss75765_activity_title);
        // Has to run after super.onCreate, which sets the content view through setContentView()
        // below.
        swipeRefresh = findViewById(R.id.swipe_container);
        
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public final void onRefresh() {
                            loadFeed(true);
                        }
                    });
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // activity
    public void onResume() {
        super.onResume();
    }
    
    @Override // activity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }
}
