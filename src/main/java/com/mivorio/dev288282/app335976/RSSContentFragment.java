/*
 * Builds one content page from the arguments Bundle that newInstance writes; onCreateView reads
 * the values back under the same keys.
 */
package com.mivorio.dev288282.app335976;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A page of the RSS content screen: an item's title, date and content; with openLinkInApp, the
 * page shows the item's link instead of its content.
 */
public class RSSContentFragment extends Fragment {

    public static RSSContentFragment newInstance(String title, String link, String content, String date, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        // Arguments, unlike constructor fields, are restored when the system recreates the
        // fragment, so the page keeps its item.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));
        ExtendedWebView content = view.findViewById(R.id.content);
        String link = args.getString("link");
        // The link is loaded only when openLinkInApp is set and the link is non-null and
        // non-empty; every other case shows the stored HTML.
        if (args.getBoolean("openLinkInApp") && link != null && !link.equals("")) {
            content.loadUrl(link);
        } else {
            // The link serves as the base URL, so relative links and images in the content resolve
            // against it.
            content.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }
}
