/*
 * Main screen of the app. It hosts a WebViewFragment and routes almost every user action to that
 * fragment's wbPrincipal web view: drawer links, options menu, deep links, back presses, activity
 * results and permission results. onCreate wires the helpers, toolbar, drawer, tabs, floating
 * menus and ad banner in an order where later steps rely on webViewFragment and mDrawerToggle
 * already being set. onResume and onPause broadcast whether the screen is in front. A flag carries
 * the notification-listener permission flow across the trip to system settings.
 */
package com.sybelor.rapid;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelor.rapid.Social.RateClass;
import com.sybelor.rapid.Social.SavedSettingsClass;
import com.sybelor.rapid.Social.ShareClass;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity {

    Activity activity;

    AdView mAdView;
    WebViewFragment webViewFragment;
    TabLayout tabLayout;
    RelativeLayout principalLayout;
    Toast exitToast;
    PatchClass patchClass;
    SavedPreferencesClass savedPreferencesClass;
    SavedSettingsClass savedSettingsClass;
    ShareClass shareClass;
    RateClass rateClass;
    private DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    NavigationView navigationView;
    /**
     * Set true only when the user agrees to open the listener settings, so the next onResume knows
     * it is returning from there and re-checks access.
     */
    boolean acquiringNotificationsPermission = false;

    /**
     * Must run during onCreate, because onPostCreate and onConfigurationChanged call mDrawerToggle
     * without a null check.
     */
    public void initSideMenu()
    {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);


        ImageButton sideButton = findViewById(R.id.sidemenu_button);
        // The toolbar button toggles the drawer by hand, opening it when closed and closing it
        // otherwise.
        sideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDrawerLayout.isDrawerOpen(GravityCompat.START))
                {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                else
                {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });

        // The toggle only tracks drawer state here. Both callbacks are empty, and the app name
        // serves as the accessibility text for both open and close.
        mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,R.string.app_name,R.string.app_name) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Setup item selection
        navigationView.setNavigationItemSelectedListener(
                new NavigationItemSelectedListener());

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private class NavigationItemSelectedListener implements
            NavigationView.OnNavigationItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            // Marks the item checked before navigating, and returning true keeps it shown as
            // selected.
            menuItem.setChecked(true);
            selectItem(menuItem.getItemId());


            return true;
        }
    }

    /**
     * Closes the drawer first, then loads the chosen mobile page. With no fragment the tap only
     * closes the drawer, and unknown ids do nothing more.
     */
    private void selectItem(int id) {

        mDrawerLayout.closeDrawers();

        switch(id)
        {
            case R.id.nav_mostrecent:
                if(webViewFragment != null)
                {
                    // Tries to click the feed link inside the loaded page. If that element is
                    // missing, the thrown error is caught and the script navigates straight to the
                    // chronological home feed instead.
                    webViewFragment.wbPrincipal.loadUrl("javascript:try{document.querySelector('#feed_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/home.php?sk=h_chr';}");
                }
                break;
            case R.id.nav_events:
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/events/upcoming");
                }
                break;
            case R.id.nav_groups:
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/groups/");
                }
                break;
            case R.id.nav_pages:
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/pages/");
                }
                break;
            case R.id.nav_chat:
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/buddylist.php");
                }
                break;
            case R.id.nav_onthisday:
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/onthisday/");
                }
                break;
            case R.id.nav_tendring:
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/search/trending-news/");
                }
                break;
            case R.id.nav_saved:
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/saved/");
                }
                break;
            case R.id.nav_changelanguage:
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/language.php?n=%2Fhome.php");
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        this.activity = this;

        // Helpers are created first because patchClass, savedPreferencesClass and the share and
        // rate objects are used further down in onCreate.
        initClasses();

        principalLayout = findViewById(R.id.principalLayout);
        principalLayout.setBackgroundColor(Color.LTGRAY);

        initActionBar();

        initSideMenu();

        // The fragment is declared in the layout, so it can be looked up right after
        // setContentView. Every later step that hands it views checks it for null.
        webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.principalView);

        if(webViewFragment != null)
        {
            webViewFragment.setParentActivity(true);
        }


        initTabLayout();

        initFloatMenu();

        initAdmob();

        // Each one-time patch whose key is not yet stored runs here, before escribirAppVersion is
        // called.
        patchClass.applyPatches();

        savedPreferencesClass.escribirAppVersion();

        // A single toast is built and reused, so showExitToast can tell from its window whether it
        // is still on screen.
        exitToast = Toast.makeText(activity,getString(R.string.backmessage), Toast.LENGTH_SHORT);

        Uri data = getIntent().getData();

        // A launch link with an http or https scheme and a host opens that link. Any other data,
        // or no data at all, opens the home page.
        if(data != null)
        {
            if(isWebUrl(data))
            {
                String sendedUrl  = data.toString();

                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl(sendedUrl);
                }
            }
            else
            {
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/home.php");
                }
            }

        }
        else
        {
            if(webViewFragment != null)
            {
                webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/home.php");
            }
        }

        if(webViewFragment != null)
        {
            webViewFragment.wbPrincipal.requiresStoragePermission();
        }


        //Rate Share
        if(!savedSettingsClass.getSocialSharing())
        {
            //Sharing
            savedSettingsClass.setSocialSharingNumber(savedSettingsClass.getSocialSharingNumber() + 1);
        }
        else
        {
            //Rate
            if(!savedSettingsClass.getRate())
            {
                savedSettingsClass.setRateNumber(savedSettingsClass.getRateNumber() +1);
            }
        }

        // Until social sharing is recorded, each launch raises the sharing counter. After that,
        // until rating is recorded, each launch raises the rate counter. The rate prompt is
        // checked only when checkSocialSharing returns true.
        if(shareClass.checkSocialSharing())
        {
            rateClass.checkRate();
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so getIntent below and any later call see the new
        // one.
        setIntent(intent);

        Uri data = getIntent().getData();

            // Unlike onCreate, data that is not a web link is ignored here, and the current page
            // stays loaded.
            if(data != null)
            {
                if(isWebUrl(data))
                {
                    String sendedUrl  = data.toString();

                    if(webViewFragment != null)
                    {
                        webViewFragment.wbPrincipal.loadUrl(sendedUrl);
                    }

                }
            }


    }

    /**
     * Returns true only for a URI that has a host and an http or https scheme, compared
     * case-insensitively. So an HTTPS link with a host passes, while a mailto URI fails because it
     * has no host.
     */
    private static boolean isWebUrl(Uri uri)
    {
        String scheme = uri.getScheme();
        return uri.getHost() != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);

        if(webViewFragment != null)
        {
            // Every request code is forwarded to the web view, which made the permission requests.
            webViewFragment.wbPrincipal.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    private void initClasses()
    {
        patchClass = new PatchClass(activity);
        savedPreferencesClass = new SavedPreferencesClass(this);
        savedSettingsClass = new SavedSettingsClass(this);
        shareClass = new ShareClass(this);
        rateClass = new RateClass(this);
    }

    private void initActionBar()
    {
        Toolbar toolBar = findViewById(R.id.actionbar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // Home and title are hidden so that only the custom layout shows. Its views are then
            // found through the activity.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_title_layout);

            TextView tvTitle = findViewById(R.id.action_bar_title);
            tvTitle.setText(getString(R.string.app_name));

            ImageButton ibUp = findViewById(R.id.action_up);
            ibUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(webViewFragment != null)
                    {
                        webViewFragment.wbPrincipal.scrollTo(0, 0);
                    }

                }
            });
            ImageButton btnShare = findViewById(R.id.action_share);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    shareFunction();
                }
            });

        }

    }


    private void initTabLayout()
    {
        tabLayout = findViewById(R.id.tablayout);


        if(webViewFragment != null)
        {
            // The tab layout belongs to the activity layout but is handed to the fragment to set
            // up.
            webViewFragment.initTabLayout(tabLayout);
        }
    }

    private void initFloatMenu()
    {
        FloatingActionMenu  principalFloatMenu = findViewById(R.id.principal_floatmenu);
        FloatingActionMenu mediaFloatMenu = findViewById(R.id.media_floatmenu);

        if(webViewFragment != null)
        {
            webViewFragment.initFloatMenu(principalFloatMenu, mediaFloatMenu);
        }
    }

    private void initAdmob()
    {
        //Preparing the ads.
        mAdView = findViewById(R.id.adView);
        // The emulator and the listed devices receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("1FC95F86C9ED3AF8FD044582E3CE90F3").addTestDevice("F800A5A3532776816A3BF480443F385B").addTestDevice("52810220DCAB2DD2BA77611E31B148CD").addTestDevice("A046A80D64319293D3AA3F28459F6F8A").build();
        mAdView.loadAd(adRequest);

        if(webViewFragment != null)
        {
            // The fragment gets a reference to the banner, while this activity still pauses,
            // resumes and destroys it.
            webViewFragment.setAdView(mAdView);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        mAdView.resume();

        // Announces with notification_event set to true that the screen is in front; onPause sends
        // the same action with false.
        Intent sendIntent = new Intent("com.sybelor.rapid.NOTIFICATION");
        sendIntent.putExtra("notification_event", true);
        sendBroadcast(sendIntent);


        if(acquiringNotificationsPermission)
        {
            acquiringNotificationsPermission = false;

            // The secure setting lists the enabled notification listeners, and finding this
            // package name in it counts as granted. If access is still missing, the explanation
            // dialog appears again, so the prompt repeats on each return until access is granted
            // or the dialog is dismissed.
            String notificationListenerString = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");

            if(notificationListenerString != null && notificationListenerString.contains(this.getPackageName()))
            {
                //The Permission is Given
                chromeNotifiationsSettings();
            }
            else {

                acquireNotificationsPermission();
            }
        }

    }

    @Override
    public void onPause() {
        // The ad and broadcast are handled before super.onPause, the reverse of onResume, which
        // calls super first.
        mAdView.pause();

        Intent sendIntent = new Intent("com.sybelor.rapid.NOTIFICATION");
        sendIntent.putExtra("notification_event", false);
        sendBroadcast(sendIntent);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the web view decides, and the exit logic
        // runs only when it returns true. The first such press shows the toast, and a second press
        // while the toast is still visible finishes the activity.
        if(mDrawerLayout.isDrawerOpen(Gravity.START))
        {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        else
        {

            if (webViewFragment != null) {

                //Check if finish
                if (webViewFragment.wbPrincipal.onBackPressed()) {
                    if (showExitToast()) {
                        super.onBackPressed();

                    }
                }


            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(webViewFragment != null)
        {
            // All results, including file chooser results with INPUT_FILE_REQUEST_CODE, go to the
            // web view unfiltered.
            webViewFragment.wbPrincipal.onActivityResult(requestCode,resultCode,intent);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 4 match the cases in onOptionsItemSelected. The notifications item is
        // added only from KitKat up, the same check that case repeats.
        menu.add(1, 1, 1, getString(R.string.refresh));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            menu.add(2,2,2,"Notifications Settings");
        }
        menu.add(3, 3, 3, getString(R.string.about));
        menu.add(4, 4, 4, getString(R.string.exit));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first look at the item and consumes it when it is the home
        // item.
        if(mDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        switch (item.getItemId()) {
            case 1: {
                // menu item 1
                if(webViewFragment != null)
                {
                    webViewFragment.wbPrincipal.reload();
                }
                break;
            }

            case 2: {
                //Notification Settings
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        // The push settings page is opened in Chrome by package name, so without
                        // Chrome the user only gets an explanation.
                        if(isAppInstalled("com.android.chrome")) {

                            String notificationListenerString = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");

                            // Granted listener access goes straight to the settings prompt;
                            // otherwise the user is first sent to grant it.
                            if (notificationListenerString != null && notificationListenerString.contains(this.getPackageName())) {
                                //The Permission is Given
                                chromeNotifiationsSettings();
                            } else {
                                acquireNotificationsPermission();
                            }

                        }
                        else
                        {
                            // The empty OK handler just lets the dialog close.
                            msgBox(getString(R.string.notifications_needchrome)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                        }
                    }
                    else
                    {
                        msgBox(getString(R.string.notifications_incompatible)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
                    }

                break;
            }
            case 3: {
                //Start Another Activity
                Intent intent = new Intent(this,AboutActivity.class);
                startActivity(intent);

                break;
            }
            case 4: {
                //Finish
                finish();
                break;
            }

            default:
                // Unmatched ids go to the default handling, while every matched case falls through
                // to return true below.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shared dialog builder titled with the app name. Callers add a button and call show.
     */
    private AlertDialog.Builder msgBox(String Message)
    {
        return new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(Message);
    }

    private void acquireNotificationsPermission()
    {
        msgBox(getString(R.string.notifications_androidpermission)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The flag is raised before leaving, so onResume re-checks access when the user
                // comes back.
                acquiringNotificationsPermission = true;
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
            }
        }).show();
    }

    private void chromeNotifiationsSettings()
    {
        msgBox(getString(R.string.notifications_facebookpermission)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String urlString="https://m.facebook.com/settings/notifications/push";


                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                // setPackage sends the link to Chrome instead of showing a chooser, and NEW_TASK
                // opens it in its own task.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.setPackage("com.android.chrome");

                startActivity(myIntent);
            }
        }).show();
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * maps to false.
     */
    public boolean isAppInstalled(String packageName) {
        try {
            getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean showExitToast()
    {
        // A null window token means the toast is not showing, so it is shown and the activity
        // stays. A non-null token means it is still up from the last press, so it is cancelled and
        // the exit is allowed.
        if (exitToast.getView().getWindowToken() == null) {
            exitToast.show();
            return false;
        } else {
            exitToast.cancel();
            return true;
        }
    }

    private void shareFunction()
    {
        // Nothing is shared until the web view has a URL. The current URL is sent as plain text to
        // any app that accepts ACTION_SEND.
        if(webViewFragment != null && webViewFragment.wbPrincipal.getUrl() != null)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, webViewFragment.wbPrincipal.getUrl());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

    }

}
