/*
 * Runs one in-app browser screen built on a NestedWebView. Page callbacks come back through the
 * Listener methods, which send each requested URL to the same WebView, a photo or video handler,
 * or another app, stop the refresh spinners and switch between the page and an error layout. In
 * the main window, visited-history callbacks select the matching tab and show or hide the two
 * floating menus. Injected scripts read badge counts from page elements and pass them through the
 * "android" JavaScript bridge to the tab labels, while tab taps inject scripts that click page
 * links. Vertical scroll moves of ten or more hide or restore the menus.
 */
package com.sybelor.rapid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelor.rapid.AdvancedWebView.FacebookWebView;
import com.sybelor.rapid.NestedWebView.NestedWebView;
import com.sybelor.rapid.WebViewVideo.PlayerActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Hosts the main WebView and handles its FacebookWebView.Listener callbacks. It routes links,
 * keeps the tab bar, badges and floating menus in step with the page, and swaps in an error layout
 * when a load fails. Call setParentActivity and setAdView before page callbacks arrive. The tab
 * bar and floating menus belong to the main window: callbacks touch them only when
 * isParentActivity is set, so initTabLayout and initFloatMenu are needed there alone.
 */
public class WebViewFragment extends Fragment implements FacebookWebView.Listener {

    /**
     * Root of the inflated layout; initControls finds every child view from it, so it must be set
     * first.
     */
    View view;
    /**
     * The single WebView that every callback, injected script and reload in this class works on;
     * initControls looks it up, and onCreateView looks it up again.
     */
    protected  NestedWebView wbPrincipal;
    FloatingActionMenu principalFloatMenu, mediaFloatMenu;
    /**
     * Whether each menu belongs on the current page. doUpdateVisitedHistory sets them, and
     * chechScrollChange re-shows a menu on upward scroll only when its flag is true, so a menu
     * hidden by scrolling does not come back on a page where it was turned off.
     */
    boolean principalfloatMenuActive = false, mediafloatMenuActive = false;
    /**
     * Defaults to false, so until setParentActivity(true) is called no callback touches the tab
     * bar or floating menus, and onReceivedTitle writes page titles to actionBarTitle.
     */
    boolean isParentActivity = false;
    /**
     * Hidden along with the WebView when the error layout shows, and made visible again on each
     * completed load; showErrorLayout and hideErrorLayout assume it has been set.
     */
    AdView mAdView;

    protected void setAdView(AdView adView) {
        mAdView = adView;
    }

    protected void setParentActivity(boolean val){
        isParentActivity = val;
    }

    SwipeRefreshLayout swipeRefreshLayout, swipeRefreshError;
    TabLayout tabLayout;
    /**
     * Kept so setTabNumber can write badge counts and the tab listener can clear them;
     * initTabLayout fixes their positions, with search at 4 and menu at 5.
     */
    TabLayout.Tab newsFeedTab, peopleTab, commentTab, publicTab, searchTab, menuTab;
    /**
     * Icons shared between the tabs and setTabIconColors; a colour filter set on one of these
     * objects changes that tab's icon directly, and setTabIconColors tells them apart by
     * reference.
     */
    Drawable newsFeedDrawable, peopleDrawable, commentDrawable, publicDrawable, menuDrawable, searchDrawable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself; attaching here would add it twice.
        view = inflater.inflate(R.layout.layout_principalview, container, false);
        // initControls has to run before the two swipe setups and the retry listener, since all of
        // them use the views it finds.
        initControls();
        initSwipeRefresh();
        initSwipeRefreshError();

        // Retry starts the error layout's own spinner and reloads. onPageStarted then leaves the
        // main spinner off while this one runs, and onPageError or a completed load stops it.
        layoutErrorRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeRefreshError.setRefreshing(true);
                wbPrincipal.reload();
            }
        });

        wbPrincipal = view.findViewById(R.id.wbPrincipal);
        wbPrincipal.setListener(getActivity(), this);
        // Exposes WebAppInterface to page scripts as window.android; the badge scripts injected
        // later call window.android.addTabBadger through this name, so the two strings must stay
        // in step.
        wbPrincipal.addJavascriptInterface(new WebAppInterface(getActivity()), "android");
        wbPrincipal.setBackgroundColor(Color.LTGRAY);
        wbPrincipal.useFacebookUserAgent();
        wbPrincipal.initCacheManager();

        // Only the new vertical offset t is used; it drives chechScrollChange, which hides or
        // restores the floating menus.
        wbPrincipal.setOnScrollChangeListener(new FacebookWebView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if(t != 2)
                    chechScrollChange(t);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // WebView.onPause and onResume exist only from API 11, which is why both calls are
        // guarded; resumeTimers undoes the process-wide pauseTimers called in onPause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            wbPrincipal.onResume();

        wbPrincipal.resumeTimers();
    }

    @Override
    public void onPause() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            wbPrincipal.onPause();

        // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
        // process, not only this one, so they all stay paused until onResume runs.
        wbPrincipal.pauseTimers();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        wbPrincipal.onDestroy();
        super.onDestroy();
    }

    /**
     * Looks up the four views from the inflated root; these fields stay null until it runs.
     */
    private void initControls(){
        wbPrincipal = view.findViewById(R.id.wbPrincipal);
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        swipeRefreshError = view.findViewById(R.id.swipe_error);
        layoutErrorRetryButton = view.findViewById(R.id.btnRetry);
    }

    //region [FacebookWebView_Implementation]

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // While the error spinner is running, which means a retry is in progress, the main spinner
        // stays off so only one spinner shows; otherwise every page start turns the main spinner
        // on.
        if(!swipeRefreshError.isRefreshing()){
            swipeRefreshLayout.setRefreshing(true);
        }

    }

    /**
     * Does nothing; onProgressChanged stops the spinners and hides the error layout once loaded is
     * true.
     */
    @Override
    public void onPageFinished(WebView webView, String url) {

    }

    @Override
    public void onPageError(WebView webView, int errorCode, String description, String failingUrl) {
        // In the main window both menus are hidden without animation. In either window the error
        // layout then replaces the WebView.
        if(isParentActivity) {
            if (principalFloatMenu.isShown())
                principalFloatMenu.hideMenu(false);
            if (mediaFloatMenu.isShown())
                mediaFloatMenu.hideMenu(false);
        }

        showErrorLayout();
        // Both spinners are stopped so the error layout does not keep spinning after a failed load
        // or retry.
        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
        if (swipeRefreshError.isRefreshing()){
            swipeRefreshError.setRefreshing(false);
        }
    }

    @Override
    public void onPageRequest(WebView view, String url) {

        // The branches are tried in order and the first match wins, so a facebook.com host never
        // reaches the photo, video or external handlers, even when its URL contains .jpg? or .mp4.
        // isFacebookHost judges the parsed host, not the URL text.
        boolean facebookHost = isFacebookHost(url);

        // Link wrapper: the real destination sits in the u query parameter. For l.php?u=<encoded
        // target>&..., the decoded target opens in another app through ACTION_VIEW and not in this
        // WebView.
        if(facebookHost && url.contains("facebook.com/l.php?u=")) {
            String stringParsed = null;
            try {
                // getQueryParameter returns "u" already decoded, or null when it is absent, and then
                // no activity is started.
                stringParsed = Uri.parse(url).getQueryParameter("u");
            } catch (Exception e) {
                // A parse failure is logged and leaves stringParsed null, so nothing opens.
                e.printStackTrace();
            }
            if(stringParsed != null) {
                Intent mTargetIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(stringParsed));
                // CATEGORY_BROWSABLE limits the match to activities that accept links opened from
                // a browser.
                mTargetIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                getActivity().startActivity(mTargetIntent);
            }
        } else if(facebookHost && url.contains("oauth?") && url.contains("redirect_uri=")){
            wbPrincipal.loadUrl(url);
        } else if(facebookHost && url.contains("facebook.com/sharer.php")) {
            wbPrincipal.loadUrl(url);
        }else if(facebookHost) {
            // Every other facebook.com URL goes through facebookMobileConvert before loading,
            // which moves the bare, www and mbasic hosts to the m host.
            wbPrincipal.loadUrl(facebookMobileConvert(url));
        }else if (url.contains(".jpg?")) {

            // Image URLs outside facebook.com go to the WebView's photoAction; in the main window
            // the media menu then closes with animation.
            wbPrincipal.photoAction(url);
            if(isParentActivity)
                mediaFloatMenu.close(true);
        }else if (url.startsWith("https://video") || url.contains(".mp4")) {
            processVideo(url);
        }else {

            // Anything else goes to whichever app handles ACTION_VIEW for it. When no app does,
            // the failure is ignored, except that a URL naming the package tested below gets an
            // explanatory dialog.
            try{
                Intent mTargetIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(mTargetIntent);
            }catch (ActivityNotFoundException e){
                if(url.contains("package=com.facebook.katana")){
                    // The OK button's listener is empty; the dialog closes on the click by itself.
                    msgBox(getString(R.string.livevideo_incompatible)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            }
        }


    }

    @Override
    public void onProgressChanged(final WebView webView, boolean loaded) {

        // getUrl can be null before a page has a URL; then nothing happens here, and any running
        // spinner keeps running.
        if(webView.getUrl() != null) {

            final String url = webView.getUrl();
            // When loaded is true, the error layout is hidden and both refresh spinners stop.
            if (loaded) {
                hideErrorLayout();

                // Only the home page without a soft= parameter refreshes the six badges here;
                // soft= URLs are mapped to tabs in doUpdateVisitedHistory instead.
                if (url.contains("facebook.com") && isParentActivity) {
                    if(url.contains("facebook.com/home.php") && !url.contains("soft=")){
                        // Each script reads the inner HTML of one jewel element and passes it to
                        // addTabBadger, with that element's id as the type. When the page lacks
                        // the element, getElementById returns null, reading innerHTML throws
                        // inside the page, and that badge stays as it was.
                        wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('messages_jewel',document.getElementById('messages_jewel').innerHTML);");
                        wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('feed_jewel',document.getElementById('feed_jewel').innerHTML);");
                        wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('requests_jewel',document.getElementById('requests_jewel').innerHTML);");
                        wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('notifications_jewel',document.getElementById('notifications_jewel').innerHTML);");
                        wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('search_jewel',document.getElementById('search_jewel').innerHTML);");
                        wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('bookmarks_jewel',document.getElementById('bookmarks_jewel').innerHTML);");
                    }
                }

                // The spinners stop only when loaded is true, so partial progress keeps them
                // visible.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (swipeRefreshError.isRefreshing()) {
                    swipeRefreshError.setRefreshing(false);
                }
            }
        }

    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Receives the HTML of a jewel element from the page to update its tab badge */
        @JavascriptInterface
        public void addTabBadger(String type, String html) {
            // This runs on the bridge thread, which is why setTabNumber posts its tab updates to
            // the UI thread.
            setTabNumber(type, html);
        }

    }

    @Override
    public void onLoadResource(WebView webView, String url) {

        // Badges are also refreshed while a page stays open. A resource from the chat host
        // refreshes only the messages badge; a facebook.com resource with /jewel/ in its URL
        // refreshes the other five. The chat host is checked first, so a URL matching both
        // refreshes only messages.
        if(isParentActivity) {
            if(url.contains("edge-chat.facebook.com")){

                wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('messages_jewel',document.getElementById('messages_jewel').innerHTML);");

            }else if(url.contains("facebook.com") && url.contains("/jewel/")) {

                wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('feed_jewel',document.getElementById('feed_jewel').innerHTML);");
                wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('requests_jewel',document.getElementById('requests_jewel').innerHTML);");
                wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('notifications_jewel',document.getElementById('notifications_jewel').innerHTML);");
                wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('search_jewel',document.getElementById('search_jewel').innerHTML);");
                wbPrincipal.injectJavaScript("javascript: window.android.addTabBadger('bookmarks_jewel',document.getElementById('bookmarks_jewel').innerHTML);");
            }
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url,boolean isReload) {

        // Works only in the main window: it maps the URL to a tab first, then decides each
        // floating menu's visibility.
        if(isParentActivity) {
            // A soft= parameter takes precedence over the path. With soft=messages, tab 2 and
            // commentDrawable are chosen even if the path would match another tab; a soft= value
            // not listed below leaves the selection unchanged and skips the path checks.
            if(url.contains("soft=")){

                if (url.contains("soft=requests")) {
                    // The indices follow the tab order built in initTabLayout: requests 1,
                    // messages 2, notifications 3, search 4, bookmarks 5.
                    updateTabSelection(1);
                    setTabIconColors(peopleDrawable);
                } else if (url.contains("soft=messages")) {
                    updateTabSelection(2);
                    setTabIconColors(commentDrawable);
                } else if (url.contains("soft=notifications")) {
                    updateTabSelection(3);
                    setTabIconColors(publicDrawable);
                } else if (url.contains("soft=search")) {
                    updateTabSelection(4);
                    setTabIconColors(searchDrawable);
                } else if (url.contains("soft=bookmarks")) {
                    updateTabSelection(5);
                    setTabIconColors(menuDrawable);
                }

            }else if (url.contains("facebook.com/friends/center/requests/")) {
                updateTabSelection(1);
                setTabIconColors(peopleDrawable);
            } else if (url.contains("facebook.com/messages/")) {
                updateTabSelection(2);
                setTabIconColors(commentDrawable);
            } else if (url.contains("facebook.com/notifications.php")) {
                updateTabSelection(3);
                setTabIconColors(publicDrawable);
            } else if (url.contains("facebook.com/search/")) {
                updateTabSelection(4);
                setTabIconColors(searchDrawable);
            } else if (url.contains("facebook.com/home.php")) {
                updateTabSelection(0);
                setTabIconColors(newsFeedDrawable);
            }

            // The principal menu shows, without animation, on the mobile-host tab pages, the login
            // page and any soft= URL, and hides elsewhere. Its active flag is set to match, so a
            // later upward scroll restores it only on these pages.
            if (url.contains("m.facebook.com/friends/center/requests/") || url.contains("m.facebook.com/messages/") || url.contains("m.facebook.com/notifications.php") || url.contains("m.facebook.com/search/") || url.contains("m.facebook.com/home.php") || url.contains("m.facebook.com/login.php") || url.contains("soft=")) {
                principalfloatMenuActive = true;
                principalFloatMenu.setVisibility(View.VISIBLE);

                if (!principalFloatMenu.isShown())
                    principalFloatMenu.showMenu(false);
            } else {
                principalfloatMenuActive = false;

                if (principalFloatMenu.isShown())
                    principalFloatMenu.hideMenu(false);
            }

            // The media menu is only for photo pages reached directly. A URL with /photos/ and no
            // soft= turns mediafloatMenuActive on and shows it; the same URL with
            // soft=notifications turns it off.
            if (url.contains("/photos/") || url.contains("photo.php?")) {
                if(url.contains("soft=")){
                    mediafloatMenuActive = false;
                    if (mediaFloatMenu.isShown())
                        mediaFloatMenu.hideMenu(false);
                }else{
                    mediaFloatMenu.setVisibility(View.VISIBLE);
                    mediafloatMenuActive = true;
                    if (!mediaFloatMenu.isShown())
                        mediaFloatMenu.showMenu(false);
                }
            } else {
                mediafloatMenuActive = false;
                if (mediaFloatMenu.isShown())
                    mediaFloatMenu.hideMenu(false);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Titles go to the action bar only outside the main window, and only when they do not
        // contain http, which skips titles that are just a URL. Until setActionBarTitle is called,
        // they are dropped.
        if(!isParentActivity && !title.contains("http")){
            if(actionBarTitle != null) {
                actionBarTitle.setText(title);
            }
        }
    }
    //endregion

    //region [SwipeToRefresh / Error2Refresh / LoadMethods / BarNumMenuActions]
    private void initSwipeRefresh() {
        // Both swipe layouts share this colour scheme.
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
        swipeRefreshLayout.setEnabled(true);
        // setRefreshing is posted and not called directly, so it runs once the view is attached
        // and a spinner shows during the first load; onPageStarted and onProgressChanged take over
        // after that.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // A pull-down reloads the current page; onProgressChanged or onPageError
                        // stops the spinner that the gesture started.
                        wbPrincipal.reload();
                    }
                }
        );
    }

    /**
     * The error layout has its own swipe so the user can pull to retry while the WebView is
     * hidden. It reloads the same WebView, and a successful load then hides the error layout
     * through onProgressChanged.
     */
    private void initSwipeRefreshError() {
        swipeRefreshError.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
        swipeRefreshError.setEnabled(true);

        swipeRefreshError.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        wbPrincipal.reload();
                    }
                }
        );
    }

    /**
     * Uses the theme-aware getDrawable on API 21 and up and the one-argument form below that.
     */
    private Drawable loadDrawable(Integer resource){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getResources().getDrawable(resource, getActivity().getTheme());
        } else {
            return getResources().getDrawable(resource);
        }
    }

    /**
     * Changes only the selected state of the tab views and the indicator position. It never calls
     * Tab.select, so the OnTabSelectedListener does not fire and no navigation script runs for a
     * page that is already open. getSelectedTabPosition therefore still reports the last tab
     * selected through the TabLayout itself.
     */
    private void updateTabSelection(int position){
        // The first child of a TabLayout is the strip that holds one view per tab, in tab order.
        LinearLayout ll = (LinearLayout)tabLayout.getChildAt(0);
        ll.getChildAt(tabLayout.getSelectedTabPosition()).setSelected(false);
        ll.getChildAt(position).setSelected(true);
        // Moves the indicator to the target tab with offset 0 and updates which tab text shows as
        // selected.
        tabLayout.setScrollPosition(position, 0f, true);
    }

    /**
     * MULTIPLY with a near-white colour leaves the selected icon almost unchanged, while every
     * other icon is multiplied by a dark blue. The comparison is by reference, so the argument
     * must be one of the six drawable fields, all loaded by initTabLayout.
     */
    private void setTabIconColors(Drawable drawableSelected){
        drawableSelected.setColorFilter(Color.parseColor("#fafafa"), PorterDuff.Mode.MULTIPLY);
        if(drawableSelected != newsFeedDrawable) newsFeedDrawable.setColorFilter(Color.parseColor("#293E6A"), PorterDuff.Mode.MULTIPLY);
        if(drawableSelected != peopleDrawable) peopleDrawable.setColorFilter(Color.parseColor("#293E6A"), PorterDuff.Mode.MULTIPLY);
        if(drawableSelected != commentDrawable) commentDrawable.setColorFilter(Color.parseColor("#293E6A"), PorterDuff.Mode.MULTIPLY);
        if(drawableSelected != publicDrawable) publicDrawable.setColorFilter(Color.parseColor("#293E6A"), PorterDuff.Mode.MULTIPLY);
        if(drawableSelected != menuDrawable) menuDrawable.setColorFilter(Color.parseColor("#293E6A"), PorterDuff.Mode.MULTIPLY);
        if(drawableSelected != searchDrawable) searchDrawable.setColorFilter(Color.parseColor("#293E6A"), PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Stores the tab bar supplied by the caller; fixed mode with fill gravity spreads the six tabs
     * across its full width.
     */
    protected void initTabLayout(TabLayout tabLayout){
        this.tabLayout = tabLayout;
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        newsFeedDrawable = loadDrawable(R.drawable.ic_newsfeed_24dp);
        peopleDrawable = loadDrawable(R.drawable.ic_people_white_24dp);
        commentDrawable = loadDrawable(R.drawable.ic_forum_white_24dp);
        publicDrawable = loadDrawable(R.drawable.ic_public_white_24dp);
        menuDrawable = loadDrawable(R.drawable.ic_menu_white_24dp);
        searchDrawable = loadDrawable(R.drawable.ic_search_white_24dp);
        // Starts with the news-feed icon highlighted, matching tab 0, which the TabLayout selects
        // when the first tab is added.
        setTabIconColors(newsFeedDrawable);

        newsFeedTab = tabLayout.newTab().setIcon(newsFeedDrawable).setCustomView(R.layout.custom_tab_item);
        peopleTab = tabLayout.newTab().setIcon(peopleDrawable).setCustomView(R.layout.custom_tab_item);
        commentTab = tabLayout.newTab().setIcon(commentDrawable).setCustomView(R.layout.custom_tab_item);
        publicTab = tabLayout.newTab().setIcon(publicDrawable).setCustomView(R.layout.custom_tab_item);
        searchTab = tabLayout.newTab().setIcon(searchDrawable).setCustomView(R.layout.custom_tab_item);
        menuTab = tabLayout.newTab().setIcon(menuDrawable).setCustomView(R.layout.custom_tab_item);

        // Positions 0 to 5 must match the cases in selectTab, the indices passed to
        // updateTabSelection and the tab each badge type updates in setTabNumber.
        tabLayout.addTab(newsFeedTab, 0);
        tabLayout.addTab(peopleTab, 1);
        tabLayout.addTab(commentTab, 2);
        tabLayout.addTab(publicTab, 3);
        tabLayout.addTab(searchTab, 4);
        tabLayout.addTab(menuTab, 5);

        // Selecting or reselecting a tab navigates through selectTab and clears that tab's text,
        // which is where setTabNumber writes the badge count. The listener is added only after all
        // tabs, so the automatic selection of the first tab injects no script.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                selectTab(position);

                tab.setText("");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                selectTab(position);

                tab.setText("");
            }
        });
    }

    /**
     * Each script clicks the link inside the matching jewel element, so the page navigates as its
     * own header link would. When the element is missing, querySelector returns null, click
     * throws, and the catch sets window.location to a fixed mobile-host page instead. Positions
     * outside 0 to 5 do nothing.
     */
    private void selectTab(int position) {
        switch (position){
            case 0:
                wbPrincipal.injectJavaScript("javascript:try{document.querySelector('#feed_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/home.php';}");
                setTabIconColors(newsFeedDrawable);
                break;
            case 1:
                wbPrincipal.injectJavaScript("javascript:try{document.querySelector('#requests_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/friends/center/requests/';}");
                setTabIconColors(peopleDrawable);
                break;
            case 2:
                wbPrincipal.injectJavaScript("javascript:try{document.querySelector('#messages_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/messages/';}");
                setTabIconColors(commentDrawable);
                break;
            case 3:
                wbPrincipal.injectJavaScript("javascript:try{document.querySelector('#notifications_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/notifications.php';}");
                setTabIconColors(publicDrawable);
                break;
            case 4:
                wbPrincipal.injectJavaScript("javascript:try{document.querySelector('#search_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/search/';}");
                setTabIconColors(searchDrawable);
                break;
            case 5:
                // The menu tab falls back to the home page with an sk parameter, not a page of its
                // own.
                wbPrincipal.injectJavaScript("javascript:try{document.querySelector('#bookmarks_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/home.php?sk=h_chr';}");
                setTabIconColors(menuDrawable);
                break;
        }
    }

    //endregion

    //region [ActionBarTitle]
    private TextView actionBarTitle;
    /**
     * Read only by onReceivedTitle, and only outside the main window.
     */
    protected void setActionBarTitle(TextView title){
        actionBarTitle = title;
    }
    //endregion

    //region [NoInternet Layout]
    Button layoutErrorRetryButton;
    /**
     * Replaces the page with the error layout. mAdView must already be set through setAdView,
     * because this calls it directly.
     */
    public void showErrorLayout() {
        swipeRefreshError.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.GONE);
        wbPrincipal.setVisibility(View.GONE);
        mAdView.setVisibility(View.GONE);
    }

    /**
     * Reverses showErrorLayout. onProgressChanged calls it on every completed load, so it also
     * runs when no error layout was showing.
     */
    public void hideErrorLayout() {
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        wbPrincipal.setVisibility(View.VISIBLE);
        swipeRefreshError.setVisibility(View.GONE);
        mAdView.setVisibility(View.VISIBLE);
    }
    //endregion

    //region [CheckScroll for hideFloatButton]
    int scrollBaseline = 0;
    /**
     * Applies hysteresis to the vertical offset. scrollBaseline 0 means no baseline yet, so the
     * first call only records t. After that, moving down by at least 10 hides both menus, and
     * moving up by at least 10 re-shows each menu whose active flag is set; either move resets the
     * baseline to t. Example: baseline 100, t 112 hides and sets 112; t 105 does nothing; t 102
     * shows and sets 102. Returning to offset 0 clears the baseline again.
     */
    private void chechScrollChange(int t){

        if(isParentActivity){
            if(scrollBaseline == 0){
                scrollBaseline = t;
            }else if(t >= scrollBaseline + 10) {
                scrollBaseline = t;
                if (principalFloatMenu.isShown())
                    principalFloatMenu.hideMenu(true);
                if (mediaFloatMenu.isShown())
                    mediaFloatMenu.hideMenu(true);
            }else if(t <= scrollBaseline - 10) {
                scrollBaseline = t;
                if(principalfloatMenuActive && !principalFloatMenu.isShown())
                    principalFloatMenu.showMenu(true);
                if(mediafloatMenuActive && !mediaFloatMenu.isShown())
                    mediaFloatMenu.showMenu(true);
            }
        }
    }
    //endregion

    //region [FloatingMenu]
    protected void initFloatMenu(FloatingActionMenu tmpPrincipalFloatMenu, FloatingActionMenu tmpMediaFloatMenu) {
        // Stores both menus in either window, but adds buttons only in the main window. Each call
        // adds the five buttons again, so call it once, after setParentActivity.
        principalFloatMenu = tmpPrincipalFloatMenu;
        mediaFloatMenu = tmpMediaFloatMenu;

        if(isParentActivity){
            // Marks the principal menu active from the start, so an upward scroll can show it
            // before the first history update.
            principalfloatMenuActive = true;

            FloatingActionButton checkIn = new FloatingActionButton(getActivity());
            checkIn.setColorNormalResId(R.color.blue);
            checkIn.setColorPressedResId(R.color.blue_pressed);
            checkIn.setColorRippleResId(R.color.white);
            Drawable drawableCheckIn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableCheckIn = getResources().getDrawable(R.drawable.ic_location_on, getActivity().getTheme());
            } else {
                drawableCheckIn = getResources().getDrawable(R.drawable.ic_location_on);
            }
            checkIn.setImageDrawable(drawableCheckIn);
            checkIn.setLabelText(getString(R.string.checkin));
            checkIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks the first page element named view_location. If there is none, the
                    // index gives undefined and the click throws inside the page, leaving it
                    // unchanged; the menu closes either way.
                    wbPrincipal.injectJavaScript("javascript: document.getElementsByName('view_location')[0].click();");
                    principalFloatMenu.close(true);
                }
            });
            principalFloatMenu.addMenuButton(checkIn);

            FloatingActionButton addPhotosVideo = new FloatingActionButton(getActivity());
            addPhotosVideo.setColorNormalResId(R.color.blue);
            addPhotosVideo.setColorPressedResId(R.color.blue_pressed);
            addPhotosVideo.setColorRippleResId(R.color.white);
            Drawable drawableAddPhotosVideo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableAddPhotosVideo = getResources().getDrawable(R.drawable.ic_image, getActivity().getTheme());
            } else {
                drawableAddPhotosVideo = getResources().getDrawable(R.drawable.ic_image);
            }
            addPhotosVideo.setImageDrawable(drawableAddPhotosVideo);
            addPhotosVideo.setLabelText(getString(R.string.addphotosvideo));
            addPhotosVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern as check-in, with the element named view_photo; the status
                    // button below uses view_overview.
                    wbPrincipal.injectJavaScript("javascript: document.getElementsByName('view_photo')[0].click();");
                    principalFloatMenu.close(true);
                }
            });
            principalFloatMenu.addMenuButton(addPhotosVideo);

            FloatingActionButton updateStatus = new FloatingActionButton(getActivity());
            updateStatus.setColorNormalResId(R.color.blue);
            updateStatus.setColorPressedResId(R.color.blue_pressed);
            updateStatus.setColorRippleResId(R.color.white);
            Drawable drawableUpdateStatus;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableUpdateStatus = getResources().getDrawable(R.drawable.ic_rate_review, getActivity().getTheme());
            } else {
                drawableUpdateStatus = getResources().getDrawable(R.drawable.ic_rate_review);
            }
            updateStatus.setImageDrawable(drawableUpdateStatus);
            updateStatus.setLabelText(getString(R.string.updatestatus));
            updateStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wbPrincipal.injectJavaScript("javascript: document.getElementsByName('view_overview')[0].click();");
                    principalFloatMenu.close(true);
                }
            });
            principalFloatMenu.addMenuButton(updateStatus);

            FloatingActionButton fullScreenPhoto = new FloatingActionButton(getActivity());
            fullScreenPhoto.setColorNormalResId(R.color.blue);
            fullScreenPhoto.setColorPressedResId(R.color.blue_pressed);
            fullScreenPhoto.setColorRippleResId(R.color.white);
            Drawable drawableFullScreen;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableFullScreen = getResources().getDrawable(R.drawable.ic_fullscreen, getActivity().getTheme());
            } else {
                drawableFullScreen = getResources().getDrawable(R.drawable.ic_fullscreen);
            }
            fullScreenPhoto.setImageDrawable(drawableFullScreen);
            fullScreenPhoto.setLabelText(getString(R.string.fullscreen_photo));
            fullScreenPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both media buttons pass a mode constant to setOpenPhotoScript and, unlike
                    // the principal buttons, leave their menu open.
                    wbPrincipal.setOpenPhotoScript(FacebookWebView.FULLSCREEN_PHOTO);
                }
            });
            // These last two buttons belong to the media menu, which doUpdateVisitedHistory shows
            // only on photo pages.
            mediaFloatMenu.addMenuButton(fullScreenPhoto);

            FloatingActionButton downloadPhoto = new FloatingActionButton(getActivity());
            downloadPhoto.setColorNormalResId(R.color.blue);
            downloadPhoto.setColorPressedResId(R.color.blue_pressed);
            downloadPhoto.setColorRippleResId(R.color.white);
            Drawable drawableDownload;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableDownload = getResources().getDrawable(R.drawable.ic_file_download, getActivity().getTheme());
            } else {
                drawableDownload = getResources().getDrawable(R.drawable.ic_file_download);
            }
            downloadPhoto.setImageDrawable(drawableDownload);
            downloadPhoto.setLabelText(getString(R.string.download_photo));
            downloadPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wbPrincipal.setOpenPhotoScript(FacebookWebView.DOWNLOAD_PHOTO);
                }
            });
            mediaFloatMenu.addMenuButton(downloadPhoto);
        }
    }
    //endregion

    //region [Badger Methods]
    private void setTabNumber(String type, String html){
        // type is the jewel id sent by the injected script, and unknown types are ignored. Each
        // branch parses the HTML with Jsoup and reads the first span whose data-sigil contains
        // count. A count of "0", or no such span, leaves the tab text unchanged, so an old badge
        // stays until the tab is selected. Any text containing the digit 9, such as "19" or "9+",
        // shows as "9"; other text, such as "3", shows as it is.
        if(type.equals("feed_jewel")){
            // Posted to the UI thread because this method runs on the bridge thread and
            // Tab.setText changes views.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Document doc = Jsoup.parse(html);
                    Elements countNumber = doc.select("span[data-sigil*=count]");
                    if (countNumber.size() > 0) {
                        String number = countNumber.first().text();
                        if (!number.equals("0")) {
                            if (number.contains("9"))
                                newsFeedTab.setText("9");
                            else
                                newsFeedTab.setText(number);
                        }
                    }
                }
            });
        } else if(type.equals("requests_jewel")) {
            // Same parsing as above; the count goes to the people tab at position 1.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Document doc = Jsoup.parse(html);
                    Elements countNumber = doc.select("span[data-sigil*=count]");
                    if (countNumber.size() > 0) {
                        String number = countNumber.first().text();
                        if (!number.equals("0")) {
                            if (number.contains("9"))
                                peopleTab.setText("9");
                            else
                                peopleTab.setText(number);
                        }
                    }
                }
            });

        } else if(type.equals("messages_jewel")) {
            // Same parsing; the count goes to the comment tab at position 2.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Document doc = Jsoup.parse(html);
                    Elements countNumber = doc.select("span[data-sigil*=count]");
                    if (countNumber.size() > 0) {
                        String number = countNumber.first().text();
                        if (!number.equals("0")) {
                            if (number.contains("9"))
                                commentTab.setText("9");
                            else
                                commentTab.setText(number);
                        }
                    }
                }
            });

        } else if(type.equals("notifications_jewel")) {
            // Same parsing; the count goes to the public tab at position 3.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Document doc = Jsoup.parse(html);
                    Elements countNumber = doc.select("span[data-sigil*=count]");
                    if (countNumber.size() > 0) {
                        String number = countNumber.first().text();
                        if (!number.equals("0")) {
                            if (number.contains("9"))
                                publicTab.setText("9");
                            else
                                publicTab.setText(number);
                        }
                    }
                }
            });

        } else if(type.equals("search_jewel")) {
            // Same parsing; the count goes to the search tab at position 4.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Document doc = Jsoup.parse(html);
                    Elements countNumber = doc.select("span[data-sigil*=count]");
                    if (countNumber.size() > 0) {
                        String number = countNumber.first().text();
                        if (!number.equals("0")) {
                            if (number.contains("9"))
                                searchTab.setText("9");
                            else
                                searchTab.setText(number);
                        }
                    }
                }
            });

        } else if(type.equals("bookmarks_jewel")) {
            // Same parsing; the count goes to the menu tab at position 5.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Document doc = Jsoup.parse(html);
                    Elements countNumber = doc.select("span[data-sigil*=count]");
                    if (countNumber.size() > 0) {
                        String number = countNumber.first().text();
                        if (!number.equals("0")) {
                            if (number.contains("9"))
                                menuTab.setText("9");
                            else
                                menuTab.setText(number);
                        }
                    }
                }
            });

        }
    }
    //endregion

    //region [Other Methods]
    private AlertDialog.Builder msgBox(String str){
        // Returns a builder with the app name as its title and the given message; the caller adds
        // buttons and shows it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.app_name))
                .setMessage(str);
    }

    public void processVideo(final String url)
    {
        // Opens PlayerActivity with the URL attached under the extra key url.
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("url", url);
        getActivity().startActivity(intent);
    }

    private boolean isFacebookHost(String url) {
        // getHost is null for relative or malformed URLs, which then count as not matching. The
        // host is lowercased with Locale.ROOT so the check does not depend on the device language.
        // It matches the bare domain or any subdomain; a host that ends in facebook.com without a
        // dot before it fails.
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("facebook.com") || host.endsWith(".facebook.com");
    }

    public String facebookMobileConvert(String url){
        String receivedUrl = url;

        if (receivedUrl.contains("://facebook.com")) {
            receivedUrl = receivedUrl.replace("://facebook.com", "://m.facebook.com");
        } else if (receivedUrl.contains("://www.facebook.com")) {
            receivedUrl = receivedUrl.replace("://www.facebook.com", "://m.facebook.com");
        } else if (url.contains("://mbasic.facebook.com")) {
            // Tests url instead of receivedUrl; they are equal at this point because no earlier
            // branch has run.
            receivedUrl = receivedUrl.replace("://mbasic.facebook.com", "://m.facebook.com");
        }

        return receivedUrl;
    }

    //endregion


}
