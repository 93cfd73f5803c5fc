/*
 * Drives MainActivity under Robolectric and checks what a user would see: the screen built at
 * launch, links from other apps, the side and options menus, notification setup, back handling,
 * the share and rate prompts, the daily cache clear and the ad lifecycle. Each launch goes through
 * the full create, start and resume sequence. SharedPreferences carry over between launches within
 * one test, which is how counters and dates are checked. Most checks read the main web view
 * through its shadow, comparing the last URL loaded and the reload and go-back counts rather than
 * real page content.
 */
package com.sybelor.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The start page, and also what the share button sends, since nothing else is loaded in these
     * tests.
     */
    static final String HOME = "https://m.facebook.com/home.php";

    /**
     * setup() runs create, start, postCreate, resume and visible, so startup work such as loading
     * the home page is done when this returns.
     */
    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Reads the web view inside the activity's fragment, so the fragment must already exist when
     * this is called.
     */
    static ShadowWebView page(MainActivity activity) {
        return shadowOf(activity.webViewFragment.wbPrincipal);
    }

    static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        // The private preference file named after the package, where the tests read the activity's
        // counters and dates.
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    static void clickDialog(int which) {
        // Idling first lets the dialog be shown before its button is clicked; idling afterwards
        // runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int buttonsOf(FloatingActionMenu menu) {
        // Starting at -1 leaves out one FloatingActionButton child, so four such children give 3.
        int buttons = -1;
        for (int i = 0; i < menu.getChildCount(); i++) {
            buttons += menu.getChildAt(i) instanceof FloatingActionButton ? 1 : 0;
        }
        return buttons;
    }

    @Test
    public void launchBuildsTheScreenAndLoadsHome() {
        MainActivity activity = launch();

        assertEquals(6, activity.tabLayout.getTabCount());
        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());
        assertNotNull(activity.findViewById(R.id.action_up));
        assertNotNull(activity.findViewById(R.id.action_share));
        assertNotNull(activity.findViewById(R.id.sidemenu_button));
        assertEquals(3, buttonsOf(activity.findViewById(R.id.principal_floatmenu)));
        assertEquals(2, buttonsOf(activity.findViewById(R.id.media_floatmenu)));
        assertEquals(HOME, page(activity).getLastLoadedUrl());

        // The first launch writes these markers: the DATE146 flag, the app version code, and a
        // launch counter of 1 that the share and rate prompts use.
        assertTrue(prefs().getBoolean("DATE146", false));
        assertEquals(108, prefs().getInt("AppVersion", 0));
        assertEquals(1, prefs().getInt("SocialSharingNumber", 0));
        // Storage permission is asked at startup, not only on the first download.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void linkFromAnotherAppIsLoadedAtStartAndWhenRunning() {
        String post = "https://www.facebook.com/some.page/posts/1";
        // Checks the manifest filter: a browsable VIEW link on facebook.com must resolve to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(post)).addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(post))).setup();
        assertEquals(post, page(controller.get()).getLastLoadedUrl());

        String other = "https://m.facebook.com/groups/2";
        // newIntent reaches the running activity, which must load the new link instead of staying
        // on the old page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
        assertEquals(other, page(controller.get()).getLastLoadedUrl());

        // A link with a scheme the app does not open falls back to the home page.
        assertEquals(HOME, page(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone@example.com")))).getLastLoadedUrl());
    }

    /**
     * Twenty steps of 50 ms give the drawer one second of main looper time; computeScroll moves
     * its scroller at each step, since nothing is drawn in the test.
     */
    static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void sideMenuOpensClosesAndLoadsEachItem() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.sidemenu_button).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Back first closes an open drawer and must not finish the activity.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        int[] items = {R.id.nav_events, R.id.nav_groups, R.id.nav_pages, R.id.nav_chat, R.id.nav_onthisday,
                R.id.nav_tendring, R.id.nav_saved, R.id.nav_changelanguage, R.id.nav_mostrecent};
        // Paired with the items by index, and each loaded URL must contain its entry; the last
        // entry is a selector, so that item loads script text rather than a page path.
        String[] urls = {"/events/upcoming", "/groups/", "/pages/", "/buddylist.php", "/onthisday/",
                "/search/trending-news/", "/saved/", "/language.php?n=%2Fhome.php", "#feed_jewel > a"};
        for (int i = 0; i < items.length; i++) {
            activity.navigationView.getMenu().performIdentifierAction(items[i], 0);
            assertTrue(urls[i], page(activity).getLastLoadedUrl().contains(urls[i]));
        }
    }

    @Test
    public void optionsMenuRefreshesShowsAboutAndExits() {
        MainActivity activity = launch();
        // Menu item ids: 1 reloads, 2 starts notification setup, 3 opens About and 4 exits.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(1, page(activity).getReloadInvocations());

        shadowOf(activity).clickMenuItem(3);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Built from the captured intent, so the About screen is checked as it would really open.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Rapid", ((TextView) aboutActivity.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 1.0.8", ((TextView) aboutActivity.findViewById(R.id.about_version)).getText().toString());

        shadowOf(activity).clickMenuItem(4);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationSettingsFlow() {
        MainActivity activity = launch();
        // Without Chrome installed, the first dialog only tells the user that Chrome is needed.
        shadowOf(activity).clickMenuItem(2);
        assertEquals(activity.getString(R.string.notifications_needchrome), messageOf(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        // Registering a package named com.android.chrome is enough for the activity to treat
        // Chrome as present.
        shadowOf(activity.getPackageManager()).installPackage(chrome);
        shadowOf(activity).clickMenuItem(2);
        assertEquals(activity.getString(R.string.notifications_androidpermission), messageOf(ShadowDialog.getLatestDialog()));
        // The positive button must open the notification listener settings screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The user grants listener access in the settings screen and comes back
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "com.sybelor.rapid/com.sybelor.rapid.Notifications.NLService");
        // Pausing and resuming is how the activity notices the new access; the next dialog then
        // asks for the site's own push permission.
        activity.onPause();
        activity.onResume();
        assertEquals(activity.getString(R.string.notifications_facebookpermission), messageOf(ShadowDialog.getLatestDialog()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent push = shadowOf(activity).getNextStartedActivity();
        // The push settings page must open in Chrome itself, not in just any browser.
        assertEquals("https://m.facebook.com/settings/notifications/push", push.getDataString());
        assertEquals("com.android.chrome", push.getPackage());
    }

    static String messageOf(android.app.Dialog dialog) {
        // Reads the text of a dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void toolbarUpScrollsToTopAndShareSendsTheUrl() {
        MainActivity activity = launch();
        // After scrolling to 500, pressing up must bring scrollY back to 0.
        activity.webViewFragment.wbPrincipal.scrollTo(0, 500);
        activity.findViewById(R.id.action_up).performClick();
        assertEquals(0, activity.webViewFragment.wbPrincipal.getScrollY());

        activity.findViewById(R.id.action_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the URL of the page on screen, here the home page.
        assertEquals(HOME, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backGoesBackThenAsksAgainBeforeExiting() {
        MainActivity activity = launch();
        // Below Android 11, makeText gives the toast its view; Robolectric's does not
        activity.exitToast.setView(new TextView(activity));
        // Two history entries make canGoBack true, so the first back press must go back rather
        // than warn.
        page(activity).pushEntryToHistory(HOME);
        page(activity).pushEntryToHistory("https://m.facebook.com/groups/");
        activity.onBackPressed();
        assertEquals(1, page(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, the press only shows the exit toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.backmessage), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The system shows the toast: its view is now in a window, and a second press exits
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(activity.exitToast.getView());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareThenRatePromptsAfterMoreThanFourLaunches() {
        for (int i = 0; i < 4; i++) {
            // The counter reaches 4 and no prompt may appear yet.
            launch();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Later: the count starts again
        launch();
        assertEquals(activityString(R.string.share_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The neutral answer resets the counter to 0, so the prompt waits for another five
        // launches.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs().getInt("SocialSharingNumber", -1));

        for (int i = 0; i < 5; i++) {
            launch();
        }
        android.app.AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // A positive answer stores SocialSharing, which keeps the share prompt from coming back.
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("SocialSharing", false));

        // Rate prompt by the same rule, after five more launches
        ShadowAlertDialog.reset();
        for (int i = 0; i < 4; i++) {
            launch();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity activity = launch();
        assertEquals(activityString(R.string.rate_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No store app: the store's web page opens in the browser
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handledOutside("https://play.google.com/store/apps/details?id=com.sybelor.rapid");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.sybelor.rapid", shadowOf(activity).getNextStartedActivity().getDataString());
        // Stores Rate so the rate prompt does not return.
        assertTrue(prefs().getBoolean("Rate", false));
        // Turned off again so later launches are not refused over unresolved intents.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        ShadowAlertDialog.reset();
        // With both answers stored, even six launches show no prompt.
        for (int i = 0; i < 6; i++) {
            launch();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    static void handledOutside(String url) {
        // Registers a fake browser for the URL both with and without the browsable category, so
        // either kind of lookup finds a handler.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(view).addCategory(Intent.CATEGORY_BROWSABLE), browser);
    }

    static String activityString(int id) {
        // Strings from the application context, the same ones the dialogs show.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void cacheIsClearedByTheStoredDate() {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        // The first launch clears the cache and leaves the NoDate placeholder, which differs from
        // today, so the second launch clears again and stores today.
        assertTrue(page(launch()).wasClearCacheCalled());
        assertEquals("NoDate", prefs().getString("FechaClear", null));
        assertTrue(page(launch()).wasClearCacheCalled());
        assertEquals(today, prefs().getString("FechaClear", null));
        // A third launch on the same day finds today's key and skips the clear.
        assertFalse(page(launch()).wasClearCacheCalled());

        // An old stored day must cause a clear and be replaced by today.
        prefs().edit().putString("FechaClear", "20000101").commit();
        assertTrue(page(launch()).wasClearCacheCalled());
        assertEquals(today, prefs().getString("FechaClear", null));
    }

    @Test
    public void adSlotLoadsAndFollowsTheLifecycle() {
        // The controller is kept so the same activity can be paused, resumed and destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        AdView adView = controller.get().findViewById(R.id.adView);
        assertNotNull(adView.getAdRequest());
        // The activity must request an ad at startup and pass pause, resume and destroy on to the
        // ad view.
        controller.pause();
        assertTrue(adView.isPaused());
        controller.resume();
        assertFalse(adView.isPaused());
        controller.pause().stop().destroy();
        assertTrue(adView.isDestroyed());
    }
}
