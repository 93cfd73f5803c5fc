/*
 * Hosts a WebView fragment and sends the launching intent into it. A text/plain ACTION_SEND
 * becomes a sharer-page URL built from the first URL found in the shared text. Any other launch
 * loads EXTRA_TEXT only when it is an http or https URL. onCreate sets up the title bar, a custom
 * action bar with back, share and scroll-to-top buttons, and a banner ad, and hands the title view
 * and ad view to the fragment. Permission, activity-result and back events are forwarded to the
 * fragment's wbPrincipal, and resume and pause broadcast a notification_event flag.
 */
package com.sybelor.rapid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Actividad alojada para fragment de WebView
 */
public class SecondActivity extends AppCompatActivity {

    /**
     * initTitleBar fills titleBar and tvTitle; it must run before tvTitle is handed to the
     * fragment and before the share path hides the bar.
     */
    Toolbar titleBar;
    TextView tvTitle;

    RelativeLayout principalLayout;

    Activity activity;

    Toast exitToast;

    /**
     * These are assigned only inside initActionBar's non-null action bar branch, which runs before
     * onCreate hides them in the share path.
     */
    ImageButton btnShare;
    ImageButton btnUp;

    AdView mAdView;

    /**
     * The fragment is looked up from the layout by id, and every later use is guarded by a null
     * check.
     */
    WebViewFragment webViewFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_activity);

        // The Activity is kept so that initTitleBar and other helpers can use it as a context.
        activity=this;

        //color de fondo de la pantalla
        principalLayout=findViewById(R.id.principalLayout);
        principalLayout.setBackgroundColor(Color.LTGRAY);

        //Title Bar
        initTitleBar();

        //WebView fragment
        webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.principalView);

        if (webViewFragment != null) {

            webViewFragment.setActionBarTitle(tvTitle);

        }

        //Action Bar
        initActionBar();

        if (webViewFragment != null) {

            webViewFragment.setParentActivity(false);

        }

        //Admob
        initAdmob();

        exitToast = Toast.makeText(activity, getString(R.string.backmessage), Toast.LENGTH_SHORT);


        //version react Compartir...
        Intent intent = getIntent();

        String action = intent.getAction();

        String type = intent.getType();


        // Only a share that has a MIME type enters this branch. A share with a type other than
        // text/plain passes both inner checks and loads nothing.
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if ("text/plain".equals(type)) {

                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (webViewFragment != null) {

                    // In share mode the page switches to the mobile user agent, and the title bar
                    // and the share and up buttons are hidden, leaving only the back button.
                    webViewFragment.wbPrincipal.useMobileUserAgent();

                }

                titleBar.setVisibility(View.GONE);
                btnShare.setVisibility(View.GONE);
                btnUp.setVisibility(View.GONE);

                if (sharedText != null) {


                    // extraer la primera URL de EXTRA_TEXT y crear la URL de compartir
                    String firstUrl = extractFirstUrl(sharedText);

                    // For example, the text "hi there" contains no match, so extractFirstUrl
                    // returns "" and the bare sharer page loads. Null text or an encoding failure
                    // also loads the bare sharer page.
                    if (firstUrl!="") {

                        try {

                            // URLEncoder turns ':' into %3A and '/' into %2F, so the whole URL
                            // arrives as the single u parameter.
                            String tmpUrl="https://m.facebook.com/sharer.php?u=" + URLEncoder.encode(firstUrl, "UTF-8");

                            if (webViewFragment != null) {

                                webViewFragment.wbPrincipal.loadUrl(tmpUrl);

                            }

                        } catch (UnsupportedEncodingException el) {

                            if (webViewFragment != null) {

                                webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/sharer.php");

                            }
                        }

                    } else {

                        if (webViewFragment != null) {

                            webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/sharer.php");

                        }

                    }

                } else {

                    if (webViewFragment != null) {

                        webViewFragment.wbPrincipal.loadUrl("https://m.facebook.com/sharer.php");

                    }

                }


            }

        } else {
            // Handle other intents, such as being started from the home screen
            String url = intent.getStringExtra(Intent.EXTRA_TEXT);

            // A composer link hides the title bar even if the URL then fails the http/https check
            // below.
            if (url != null && url.contains("facebook.com/composer/mbasic")) {

                titleBar.setVisibility(View.GONE);

            }
            // isWebUrl rejects null and any scheme other than http or https, so a launch without a
            // usable EXTRA_TEXT loads nothing from here.
            if (webViewFragment != null && isWebUrl(url)) {

                webViewFragment.wbPrincipal.loadUrl(url);

            }

        }

        if (webViewFragment != null) {

            // This runs on every launch path, after any URL load above has been requested.
            webViewFragment.wbPrincipal.requiresStoragePermission();

        }



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (webViewFragment != null) {

            // Forwarding lets the permission request started by requiresStoragePermission reach
            // the WebView wrapper.
            webViewFragment.wbPrincipal.onRequestPermissionsResult(requestCode,permissions,grantResults);

        }


    }


    private void initTitleBar() {

        // The view is inflated with a null parent, so addView on the toolbar supplies its layout
        // parameters.
        View mCustomView = LayoutInflater.from(activity).inflate(R.layout.action_bar_title, null);

        titleBar = findViewById(R.id.titlebar);
        titleBar.addView(mCustomView);

        // This lookup comes after addView, because the view with this id is inside the layout that
        // was just inflated.
        tvTitle=findViewById(R.id.action_bar_title);

    }

    private void initActionBar() {

        Toolbar toolBar = findViewById(R.id.adiotionalbar);
        setSupportActionBar(toolBar);

        ActionBar actionBar=getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
            // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone,
            // overriding the individual setters above.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_back_button);

            // findViewById can find the button here because setCustomView has just attached the
            // back button layout to the action bar.
            ImageButton ibBack = findViewById(R.id.action_back);
            ibBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The back button closes the activity at once, without going through the
                    // WebView history that onBackPressed uses.
                    finish();

                }

            });

            btnShare = findViewById(R.id.action_share);
            btnUp = findViewById(R.id.action_up);
            btnShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    shareFunction();

                }

            });
            btnUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (webViewFragment != null) {

                        // This scrolls the WebView to its top-left corner without reloading the
                        // page.
                        webViewFragment.wbPrincipal.scrollTo(0, 0);

                    }

                }

            });



        }

    }

    //AdMob
    private void initAdmob() {

        // Look up the AdView as a resource and load a request.
        mAdView = findViewById(R.id.adView);
        // The emulator and the listed test devices receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("1FC95F86C9ED3AF8FD044582E3CE90F3")
                .addTestDevice("F800A5A3532776816A3BF480443F385B")
                .addTestDevice("52810220DCAB2DD2BA77611E31B148CD")
                .addTestDevice("A046A80D64319293D3AA3F28459F6F8A")
                .build();
        mAdView.loadAd(adRequest);

        // onCreate assigns webViewFragment before initAdmob runs, so the ad view is passed on
        // whenever the fragment exists.
        if (webViewFragment!=null) {

            webViewFragment.setAdView(mAdView);

        }


    }




    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();

        // onCreate assigns mAdView, and the platform always runs onCreate before onResume, onPause
        // and onDestroy.
        mAdView.resume();

        // notification_event is broadcast as true while this screen is in the foreground and as
        // false from onPause; receivers of this action decide what to do with it.
        Intent sendIntent=new Intent("com.sybelor.rapid.NOTIFICATION");
        sendIntent.putExtra("notification_event",true);
        sendBroadcast(sendIntent);

    }


    /** Called when leaving the activity */
    @Override
    public void onPause() {

        mAdView.pause();
        Intent sendIntent=new Intent("com.sybelor.rapid.NOTIFICATION");
        sendIntent.putExtra("notification_event",false);
        sendBroadcast(sendIntent);

        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        if (webViewFragment!=null) {

            // super.onBackPressed runs only when the wrapper returns true, which lets the wrapper
            // consume back presses. With no fragment, the back key does nothing.
            if (webViewFragment.wbPrincipal.onBackPressed()) {

                super.onBackPressed();

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (webViewFragment != null) {

            webViewFragment.wbPrincipal.onActivityResult(requestCode, resultCode, intent);

        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Refresh uses 1 and exit uses 2 for the group, item id and order, and
        // onOptionsItemSelected switches on these ids.
        menu.add(1, 1, 1, getString(R.string.refresh));
        menu.add(2, 2, 2, getString(R.string.exit));

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = true;

        switch (item.getItemId()) {

            case 1:

                if (webViewFragment != null) {

                    webViewFragment.wbPrincipal.reload();


                }

                break;
            case 2:

                finish();

                break;


            default:
                // Any other id goes to the default handling, and its result is returned.
                retorno=super.onOptionsItemSelected(item);
        }

        return retorno;

    }

    private void shareFunction() {

        // This shares the URL currently shown through an ACTION_SEND text/plain intent, and does
        // nothing while no page URL exists.
        if (webViewFragment != null && webViewFragment.wbPrincipal.getUrl() != null) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, webViewFragment.wbPrincipal.getUrl());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);


        }

    }


    /**
     * Comprueba que la URL use http o https
     * @param url URL a comprobar
     * @return true si el esquema es http o https
     */
    private static boolean isWebUrl(String url) {

        if (url == null) {
            return false;
        }
        // Trimming first lets input with leading spaces pass. Case is ignored, so "HTTP" is
        // accepted, while "ftp", relative paths and text without a scheme return false.
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Extrae la primera URL de un texto
     * @param text texto donde buscar
     * @return primera URL encontrada, o "" si no hay ninguna
     */
    private static String extractFirstUrl(String text) {

        String resultText="";
        List<String> containedUrls = new ArrayList<String>();
        String urlRegex = "((https?|ftp|gopher|telnet|file):\\/\\/(?:www\\.|(?!www))[^\\s\\.]+\\.[^\\s]{2,}|www\\.[^\\s]+\\.[^\\s]{2,})";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(text);

        // Every match is collected, though only the first one is returned.
        while (urlMatcher.find())
        {
            containedUrls.add(text.substring(urlMatcher.start(0),
                    urlMatcher.end(0)));
        }

        // An empty list gives "", which onCreate treats as no URL found.
        if (containedUrls.size()!=0)
            resultText = containedUrls.get(0);
        return resultText;
    }





}
