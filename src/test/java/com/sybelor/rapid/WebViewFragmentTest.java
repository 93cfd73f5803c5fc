/*
 * Robolectric tests that launch the main activity and drive the fragment's main web view through
 * the WebViewClient and WebChromeClient taken from its shadow, calling them as the platform would.
 * Each test sends a URL, a load event, a scroll or a page-script call, then checks what follows:
 * the loaded URL, the started intents, the scripts evaluated, and tab, menu and layout state.
 * start() runs before each test and clears the intents queued during launch, so nextStarted() sees
 * only what the test itself causes. Work that lands on the main looper is checked only after
 * idle().
 */
package com.sybelor.rapid;

import static com.sybelor.rapid.MainActivityTest.HOME;
import static com.sybelor.rapid.MainActivityTest.handledOutside;
import static com.sybelor.rapid.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.sybelor.rapid.AdvancedWebView.FacebookWebView;
import com.sybelor.rapid.NestedWebView.NestedWebView;
import com.sybelor.rapid.WebViewVideo.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * All five are set in start() before every test; page is the fragment's wbPrincipal, and the
     * two clients are the ones registered on it.
     */
    MainActivity activity;
    WebViewFragment fragment;
    NestedWebView page;
    WebViewClient client;
    WebChromeClient chrome;

    @Before
    public void start() {
        activity = launch();
        fragment = activity.webViewFragment;
        page = fragment.wbPrincipal;
        client = shadowOf(page).getWebViewClient();
        chrome = shadowOf(page).getWebChromeClient();
        // Launching may itself start activities; without this the first nextStarted() in a test
        // could return one of them.
        shadowOf(activity).clearNextStartedActivities();
    }

    void request(String url) {
        // The boolean result is ignored; tests judge the routing by the shadow's last loaded URL
        // or by the started intents.
        client.shouldOverrideUrlLoading(page, url);
    }

    Intent nextStarted() {
        // Robolectric removes the intent it returns, so each call yields the next one in order,
        // and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    String lastScript() {
        // Only the most recent script the shadow recorded, so each check must come right after the
        // action that should run it.
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    void idle() {
        // Badge, photo-handler and permission work is checked only after this runs the posted
        // main-thread tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedTabRunsItsScriptAndClearsItsBadge() {
        // The badge is set to 3 first so the assertion below shows that selecting the tab clears
        // it to an empty string.
        fragment.commentTab.setText("3");
        fragment.commentTab.select();
        assertTrue(lastScript().contains("#messages_jewel > a"));
        assertEquals("", fragment.commentTab.getText().toString());

        fragment.newsFeedTab.select();
        assertTrue(lastScript().contains("#feed_jewel > a"));
        // Selecting the already selected feed tab again still runs its script.
        fragment.newsFeedTab.select();
        assertTrue(lastScript().contains("#feed_jewel > a"));
    }

    @Test
    public void visitedSectionSelectsItsTabAndTintsTheIcons() {
        client.doUpdateVisitedHistory(page, "https://m.facebook.com/notifications.php", false);
        // Child 0 of the TabLayout is the strip that holds one view per tab, so strip index n is
        // tab n.
        LinearLayout strip = (LinearLayout) fragment.tabLayout.getChildAt(0);
        assertTrue(strip.getChildAt(3).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        // With notifications selected, the selected public icon is tinted #fafafa and the
        // unselected news-feed icon #293E6A.
        assertEquals(tint("#fafafa"), fragment.publicDrawable.getColorFilter());
        assertEquals(tint("#293E6A"), fragment.newsFeedDrawable.getColorFilter());

        // soft= is read before the path
        client.doUpdateVisitedHistory(page, "https://m.facebook.com/home.php?soft=messages", false);
        // The path home.php would point at the feed, but soft=messages wins and selects tab 2.
        assertTrue(strip.getChildAt(2).isSelected());
        assertFalse(strip.getChildAt(3).isSelected());
    }

    /**
     * assertEquals works because PorterDuffColorFilter compares color and mode in equals.
     */
    static PorterDuffColorFilter tint(String color) {
        return new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY);
    }

    @Test
    public void badgesComeFromTheInjectedScripts() throws Exception {
        // The history entry gives the page a current URL of HOME, so finishing at 100 percent is
        // taken as the home page loaded and the badge script is injected.
        shadowOf(page).pushEntryToHistory(HOME);
        chrome.onProgressChanged(page, 100);
        assertTrue(lastScript().startsWith("javascript: window.android.addTabBadger('bookmarks_jewel'"));
        // A resource load on the chat pull channel runs the badge script again, this time for
        // messages_jewel.
        client.onLoadResource(page, "https://edge-chat.facebook.com/pull?channel=1");
        assertTrue(lastScript().contains("'messages_jewel'"));

        Object android = shadowOf(page).getJavascriptInterface("android");
        // The registered "android" object is called by reflection with the same arguments the
        // injected script passes.
        Method addTabBadger = android.getClass().getMethod("addTabBadger", String.class, String.class);
        addTabBadger.invoke(android, "messages_jewel", "<a><span data-sigil=\"count\">4</span></a>");
        addTabBadger.invoke(android, "requests_jewel", "<span data-sigil=\"count\">29</span>");
        // A count of 0 gives an empty badge, and the feed markup below has no data-sigil="count"
        // span, so it gives none either.
        addTabBadger.invoke(android, "notifications_jewel", "<span data-sigil=\"count\">0</span>");
        addTabBadger.invoke(android, "feed_jewel", "<span>7</span>");
        idle();
        assertEquals("4", badgeOf(fragment.commentTab));
        assertEquals("9", badgeOf(fragment.peopleTab));
        assertEquals("", badgeOf(fragment.publicTab));
        assertEquals("", badgeOf(fragment.newsFeedTab));
    }

    static String badgeOf(android.support.design.widget.TabLayout.Tab tab) {
        // The badge text lives in the text1 view of each tab's custom view.
        return ((TextView) tab.getCustomView().findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void linksAreRoutedByKind() {
        // The u parameter is decoded once: %252B becomes %2B and stays encoded in the target, so
        // q=a%2Bb is kept rather than turned into a plus.
        request("https://l.facebook.com/l.php?u=https%3A%2F%2Fexample.com%2Fs%3Fq%3Da%252Bb");
        assertEquals("https://example.com/s?q=a%2Bb", nextStarted().getDataString());
        handledOutside("https://example.com/a");
        // From here Robolectric throws when no activity resolves a started intent, so the outside
        // links below must resolve through what handledOutside set up.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The extra h parameter is dropped; only the decoded u value becomes the intent data.
        request("https://l.facebook.com/l.php?u=https%3A%2F%2Fexample.com%2Fa&h=x");
        Intent outside = nextStarted();
        assertEquals("https://example.com/a", outside.getDataString());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The OAuth dialog and the sharer are loaded in the page as they are, not rewritten and
        // not sent outside.
        String oauth = "https://www.facebook.com/v2.0/dialog/oauth?client_id=1&redirect_uri=https%3A%2F%2Fexample.com";
        request(oauth);
        assertEquals(oauth, shadowOf(page).getLastLoadedUrl());
        request("https://www.facebook.com/sharer.php?u=x");
        assertEquals("https://www.facebook.com/sharer.php?u=x", shadowOf(page).getLastLoadedUrl());
        // The www and mbasic hosts are rewritten to m.facebook.com with the path kept.
        request("https://www.facebook.com/groups/1");
        assertEquals("https://m.facebook.com/groups/1", shadowOf(page).getLastLoadedUrl());
        request("https://mbasic.facebook.com/story.php");
        assertEquals("https://m.facebook.com/story.php", shadowOf(page).getLastLoadedUrl());
        // None of the Facebook links above started an activity.
        assertNull(nextStarted());

        request("https://example.com/a");
        assertEquals("https://example.com/a", nextStarted().getDataString());

        request("intent://live/#Intent;package=com.facebook.katana;end");
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.livevideo_incompatible), MainActivityTest.messageOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void photoLinkOpensFullScreen() {
        String photo = "https://scontent.xx.fbcdn.net/v/t1/123_n.jpg?oh=1";
        request(photo);
        Intent intent = nextStarted();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        // Building PhotoActivity from the captured intent shows the photo URL travels in that
        // intent and is loaded into its photoWebView.
        PhotoActivity photoActivity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        assertEquals(photo, shadowOf(photoActivity.photoWebView).getLastLoadedUrl());
    }

    @Test
    public void videoLinkOpensThePlayer() {
        String video = "https://video.xx.fbcdn.net/v/t42/clip.mp4?efg=1";
        request(video);
        Intent intent = nextStarted();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // The player receives the same mp4 URL as its VideoView's URI.
        assertEquals(video, shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void floatingMenusFollowThePageAndTheScroll() {
        FloatingActionMenu principal = activity.findViewById(R.id.principal_floatmenu);
        FloatingActionMenu media = activity.findViewById(R.id.media_floatmenu);

        // A photo page hides the main menu and shows the media menu; HOME below reverses both.
        client.doUpdateVisitedHistory(page, "https://m.facebook.com/photo.php?fbid=1", false);
        assertFalse(principal.isShown());
        assertTrue(media.isShown());

        client.doUpdateVisitedHistory(page, HOME, false);
        assertTrue(principal.isShown());
        assertFalse(media.isShown());

        // Traced: down 9 px (100 to 109) keeps the menu, 6 px more (to 115) hides it, up 7 (to
        // 108) keeps it hidden, up 3 more (to 105) shows it again.
        page.scrollTo(0, 100);
        page.scrollTo(0, 109);
        assertTrue(principal.isShown());
        page.scrollTo(0, 115);
        assertFalse(principal.isShown());
        page.scrollTo(0, 108);
        assertFalse(principal.isShown());
        page.scrollTo(0, 105);
        assertTrue(principal.isShown());

        // The check-in button runs its page script
        principal.getChildAt(0).performClick();
        assertTrue(lastScript().contains("view_"));
    }

    /**
     * Opens a photo page and clicks every media-menu button whose label matches, then returns the
     * photoHandler interface so a test can call openPhoto as the injected script would.
     */
    FacebookWebView.PhotoHandler photoPage(String buttonLabel) {
        client.doUpdateVisitedHistory(page, "https://m.facebook.com/photo.php?fbid=1", false);
        FloatingActionMenu media = activity.findViewById(R.id.media_floatmenu);
        for (int i = 0; i < media.getChildCount(); i++) {
            View child = media.getChildAt(i);
            if (child instanceof com.github.clans.fab.FloatingActionButton
                    && buttonLabel.equals(((com.github.clans.fab.FloatingActionButton) child).getLabelText())) {
                child.performClick();
            }
        }
        // The button's script hands the chosen image to window.photoHandler.openPhoto, which the
        // tests then call directly.
        assertTrue(lastScript().contains("window.photoHandler.openPhoto(best,"));
        return (FacebookWebView.PhotoHandler) shadowOf(page).getJavascriptInterface("photoHandler");
    }

    @Test
    public void mediaMenuShowsThePhotoFullScreen() {
        photoPage(activity.getString(R.string.fullscreen_photo)).openPhoto("https://scontent.xx.fbcdn.net/big.jpg", FacebookWebView.FULLSCREEN_PHOTO);
        // openPhoto's effect is posted, so nothing is started until the looper idles.
        idle();
        Intent intent = nextStarted();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        // The URL is read back under the extra key "ImgageUrl", spelled as the code uses it.
        assertEquals("https://scontent.xx.fbcdn.net/big.jpg", intent.getStringExtra("ImgageUrl"));
    }

    @Test
    public void mediaMenuDownloadsThePhotoOnceStorageIsAllowed() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        photoPage(activity.getString(R.string.download_photo)).openPhoto("https://scontent.xx.fbcdn.net/big.jpg", FacebookWebView.DOWNLOAD_PHOTO);
        idle();
        // Without the storage permission nothing is enqueued; the URL waits for the permission
        // result.
        assertEquals(0, downloads.getRequestCount());

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with the fragment's request code; a grant enqueues
        // exactly one download of the waiting URL.
        activity.onRequestPermissionsResult(FacebookWebView.STORAGE_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse("https://scontent.xx.fbcdn.net/big.jpg"), shadowOf(downloads.getRequest(0)).getUri());

        // Refused: nothing is saved
        shadowOf(activity).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((FacebookWebView.PhotoHandler) shadowOf(page).getJavascriptInterface("photoHandler")).openPhoto("https://x.fbcdn.net/b.jpg", FacebookWebView.DOWNLOAD_PHOTO);
        idle();
        activity.onRequestPermissionsResult(FacebookWebView.STORAGE_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result leaves the count at 1, so the second URL is never enqueued.
        assertEquals(1, downloads.getRequestCount());
    }

    /**
     * Minimal chooser parameters for a single-file open; types is a field so a test can change the
     * accepted MIME type.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        String[] types = {"image/*"};
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return types; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    /**
     * called is kept apart from value so a cancel that delivers null can be told from no delivery
     * at all.
     */
    static class Received implements ValueCallback<Uri[]> {
        Uri[] value;
        boolean called;
        public void onReceiveValue(Uri[] v) { value = v; called = true; }
    }

    @Test
    public void fileInputGetsTheChosenFileOrNothingOnCancel() {
        Received picked = new Received();
        // true means the app keeps the callback and will answer it later.
        assertTrue(chrome.onShowFileChooser(page, picked, new Params()));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.value[0]);

        Received cancelled = new Received();
        Params documents = new Params();
        documents.types = new String[]{"application/pdf"};
        chrome.onShowFileChooser(page, cancelled, documents);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // WebView's convention for cancel is a null value, and the callback must still be called.
        assertTrue(cancelled.called);
        assertNull(cancelled.value);
    }

    /** The platform's media scanner, which Android asks about a file:// camera output before starting the chooser */
    public static class MediaProvider extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) { return new android.os.Bundle(); }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void fileInputGetsTheCameraCapture() throws Exception {
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering an activity for ACTION_IMAGE_CAPTURE makes a camera intent available to
        // offer in the chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        Received captured = new Received();
        chrome.onShowFileChooser(page, captured, new Params());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The capture intent is the first of the chooser's initial intents.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output path is read before the result arrives; RESULT_OK with null data then
        // delivers that camera file as the chosen value.
        String output = FileChooserClass.cameraFile.getPath();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(output, captured.value[0].getPath());

        // Android 4.0 to 4.4 call openFileChooser, which WebChromeClient does not declare
        Method legacy = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        legacy.setAccessible(true);
        legacy.invoke(chrome, (ValueCallback<Uri>) value -> { }, "application/pdf", "");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void failedLoadShowsTheErrorLayoutUntilAGoodLoad() throws Exception {
        View error = activity.findViewById(R.id.swipe_error);
        client.onPageStarted(page, HOME, null);
        // Starting a load shows the main refresh spinner.
        assertTrue(fragment.swipeRefreshLayout.isRefreshing());

        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", HOME);
        // Gives the page a current URL so finishing at 100 percent is handled after the recorded
        // error.
        shadowOf(page).pushEntryToHistory(HOME);
        chrome.onProgressChanged(page, 100);
        // After an error the error layout replaces the page, the ad and the main menu are hidden,
        // and the spinner stops.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(((FloatingActionMenu) activity.findViewById(R.id.principal_floatmenu)).isShown());
        assertFalse(fragment.swipeRefreshLayout.isRefreshing());

        pull(fragment.swipeRefreshError);
        // Pulling the error layout reloads the page once.
        assertEquals(1, shadowOf(page).getReloadInvocations());
        activity.findViewById(R.id.btnRetry).performClick();
        // Retry shows the error layout's own spinner and reloads a second time.
        assertTrue(fragment.swipeRefreshError.isRefreshing());
        assertEquals(2, shadowOf(page).getReloadInvocations());
        client.onPageStarted(page, HOME, null);
        // The restarted load keeps the main spinner off while the error layout's spinner is the
        // one showing.
        assertFalse(fragment.swipeRefreshLayout.isRefreshing());
        chrome.onProgressChanged(page, 100);
        // A load finishing with no error restores the page and hides the error layout and its
        // spinner.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertFalse(fragment.swipeRefreshError.isRefreshing());
        pull(fragment.swipeRefreshLayout);
        // The main layout's pull also reloads, making three.
        assertEquals(3, shadowOf(page).getReloadInvocations());
    }

    /** What the layout does when the user pulls it down */
    static void pull(android.support.v4.widget.SwipeRefreshLayout layout) throws Exception {
        // setRefreshing(true) does not notify the listener, so the private mListener of the
        // support SwipeRefreshLayout is read and onRefresh called directly.
        java.lang.reflect.Field listener = layout.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
