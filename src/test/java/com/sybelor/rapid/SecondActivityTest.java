/*
 * Tests SecondActivity, the window that opens shared text and single links. Shared text goes to
 * the sharer page, with its first link as the u parameter. A URL in EXTRA_TEXT opens directly,
 * with its page title shown in the bar. Composer pages, ftp links and empty intents change or skip
 * what is loaded. It also checks that this window shows its own error layout and opens photos
 * itself, while tab handling stays with the main window.
 */
package com.sybelor.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {

    static SecondActivity open(Intent intent) {
        return Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
    }

    static Intent shared(String text) {
        // A plain text share, as another app would send it.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    static ShadowWebView page(SecondActivity activity) {
        return shadowOf(activity.webViewFragment.wbPrincipal);
    }

    @Test
    public void sharedTextOpensTheSharerWithItsFirstUrl() {
        assertEquals(SecondActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(shared("x"), 0).activityInfo.name);
        SecondActivity activity = open(shared("Look at this https://example.com/a?b=1 and www.example.org/c"));
        // Only the first link is used, and it is URL-encoded: : becomes %3A, / becomes %2F, ?
        // becomes %3F and = becomes %3D; the www link later in the text is ignored.
        assertEquals("https://m.facebook.com/sharer.php?u=https%3A%2F%2Fexample.com%2Fa%3Fb%3D1", page(activity).getLastLoadedUrl());
        assertEquals(View.GONE, activity.titleBar.getVisibility());
        assertEquals(View.GONE, activity.btnShare.getVisibility());
        assertEquals(View.GONE, activity.btnUp.getVisibility());
        String mobile = activity.webViewFragment.wbPrincipal.getSettings().getUserAgentString();
        // The sharer runs with a different user agent than the main window.
        assertNotEquals(mobile, MainActivityTest.launch().webViewFragment.wbPrincipal.getSettings().getUserAgentString());

        // Text without a link, or no text at all, opens the sharer with no u parameter.
        assertEquals("https://m.facebook.com/sharer.php", page(open(shared("no link here"))).getLastLoadedUrl());
        assertEquals("https://m.facebook.com/sharer.php", page(open(new Intent(Intent.ACTION_SEND).setType("text/plain"))).getLastLoadedUrl());
    }

    @Test
    public void urlOpensInTheSecondWindowWithThePageTitle() {
        String url = "https://m.facebook.com/events/1";
        SecondActivity activity = open(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, url));
        assertEquals(url, page(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.titleBar.getVisibility());

        page(activity).getWebChromeClient().onReceivedTitle(activity.webViewFragment.wbPrincipal, "Concert");
        // A title equal to the page URL is ignored, so the bar keeps Concert.
        page(activity).getWebChromeClient().onReceivedTitle(activity.webViewFragment.wbPrincipal, "https://m.facebook.com/events/1");
        assertEquals("Concert", ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());

        shadowOf(activity).clickMenuItem(1);
        assertEquals(1, page(activity).getReloadInvocations());
        activity.findViewById(R.id.action_back).performClick();
        assertTrue(activity.isFinishing());

        // Composer pages hide the title bar, and menu item 2 closes the window.
        SecondActivity composer = open(new Intent().putExtra(Intent.EXTRA_TEXT, "https://mbasic.facebook.com/composer/mbasic/?c=1"));
        assertEquals(View.GONE, composer.titleBar.getVisibility());
        shadowOf(composer).clickMenuItem(2);
        assertTrue(composer.isFinishing());

        // An ftp link or a missing extra leaves nothing loaded.
        assertNull(page(open(new Intent().putExtra(Intent.EXTRA_TEXT, "ftp://example.com/f"))).getLastLoadedUrl());
        assertNull(page(open(new Intent())).getLastLoadedUrl());
    }

    @Test
    public void secondWindowLeavesTabsAndMenusToTheMainWindow() {
        SecondActivity activity = open(new Intent().putExtra(Intent.EXTRA_TEXT, "https://m.facebook.com/groups/5150/"));
        android.webkit.WebView view = activity.webViewFragment.wbPrincipal;
        WebViewClient client = page(activity).getWebViewClient();
        // Tab handling belongs to the main window; here the call must only pass without failing.
        client.doUpdateVisitedHistory(view, "https://m.facebook.com/home.php", false);

        // A main-page error swaps the web view for the error layout.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://m.facebook.com/groups/5150/");
        assertEquals(View.VISIBLE, activity.webViewFragment.swipeRefreshError.getVisibility());
        assertEquals(View.GONE, view.getVisibility());

        // An image link is not loaded in place but opened in PhotoActivity.
        client.shouldOverrideUrlLoading(view, "https://scontent.xx.fbcdn.net/v/t1/123_n.jpg?oh=1");
        assertEquals(PhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
