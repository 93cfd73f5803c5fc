/*
 * Wraps a WebView so that every page, progress, title and navigation event goes to one Listener,
 * and adds the app's own photo and file actions on top. setListener must run first: it stores the
 * Activity, builds the file chooser, registers the photoHandler bridge and installs both clients,
 * and the client callbacks and most other methods use those fields. Photo actions flow from an
 * injected script into PhotoHandler, then either to a full-screen PhotoActivity or to
 * DownloadManager. A download waits in pendingDownloadUrl while storage permission is asked. The
 * host Activity must forward its back, permission result, activity result and destroy calls here.
 */
package com.sybelor.rapid.AdvancedWebView;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybelor.rapid.FileChooserClass;
import com.sybelor.rapid.PhotoActivity;
import com.sybelor.rapid.SavedPreferencesClass;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * WebView que entrega los eventos de la pagina a un Listener (WebViewFragment)
 */
public class FacebookWebView extends WebView {

    /**
     * Receives every page event. onProgressChanged gets a loaded flag rather than a percentage,
     * and onPageRequest gets each navigation that the view refuses to perform itself.
     */
    public interface Listener {
        void onPageStarted(WebView webView, String url, Bitmap favicon);
        void onPageFinished(WebView webView, String url);
        void onPageError(WebView webView, int errorCode, String description, String failingUrl);
        void onPageRequest(WebView view, String url);
        void onProgressChanged(WebView webView, boolean loaded);
        void onLoadResource(WebView webView, String url);
        void doUpdateVisitedHistory(WebView webView, String url, boolean isReload);
        void onReceivedTitle(WebView view, String title);
    }

    /**
     * Lets the host follow scrolling; the four positions are passed on unchanged from
     * View.onScrollChanged.
     */
    public interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /** Request codes of the media menu of WebViewFragment */
    public static final int DOWNLOAD_PHOTO = 1010, FULLSCREEN_PHOTO = 1011;
    /**
     * Used both to ask for storage permission and to match the answer in
     * onRequestPermissionsResult.
     */
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 1020;

    private static final String FACEBOOK_USER_AGENT = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36";
    private static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; U) AppleWebKit/537.36 (KHTML, like Gecko) Safari/537.36";

    // Busca la foto mas grande de la pagina y la entrega a window.photoHandler
    private static final String OPEN_PHOTO_SCRIPT = "javascript:(function(){var best=null,area=0,imgs=document.getElementsByTagName('img');"
            + "for(var i=0;i<imgs.length;i++){var a=imgs[i].naturalWidth*imgs[i].naturalHeight;if(a>area){area=a;best=imgs[i].src;}}"
            + "if(best)window.photoHandler.openPhoto(best,%d);})();";

    /**
     * Set only by setListener and null until then, so the photo, download, cache and permission
     * methods need that call first.
     */
    Activity activity;
    Listener listener;
    FileChooserClass fileChooserClass;
    OnScrollChangeListener onScrollChangeListener;
    /**
     * True from a main-page error until the next page start, so a page that failed never reports
     * itself as loaded at 100 percent.
     */
    boolean pageError = false;
    /**
     * Holds at most one photo URL waiting for the permission answer; a second request before the
     * answer replaces the first.
     */
    String pendingDownloadUrl;

    public FacebookWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Activity a, Listener l) {
        activity = a;
        listener = l;
        fileChooserClass = new FileChooserClass(a);
        // The name must match window.photoHandler in OPEN_PHOTO_SCRIPT, or the script finds no
        // bridge to call.
        addJavascriptInterface(new PhotoHandler(), "photoHandler");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared here so an error on an earlier page does not mark this one as failed.
                pageError = false;
                listener.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(view, url);
            }

            // Solo llega para la pagina principal, tambien desde Marshmallow
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pageError = true;
                listener.onPageError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                listener.onPageRequest(view, url);
                // Always true, so the view never navigates on its own; the listener decides
                // whether and how the URL is loaded.
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                listener.onLoadResource(view, url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                listener.doUpdateVisitedHistory(view, url, isReload);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Example: progress 100 after onReceivedError gives false, progress 100 on a clean
                // load gives true, and any lower value gives false.
                listener.onProgressChanged(view, newProgress == 100 && !pageError);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(view, title);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The return value tells the WebView whether a chooser was started; the chosen
                // files come back later through onActivityResult.
                return fileChooserClass.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            // Antes de Lollipop (no es parte del API publico): 4.0 y 4.1 a 4.4
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                fileChooserClass.openFileChooser(uploadMsg, acceptType);
            }

            // A variant with a capture hint; the hint is dropped and the two-argument form does
            // the work.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }
        });
    }

    public void setOnScrollChangeListener(OnScrollChangeListener l) {
        onScrollChangeListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Null until setOnScrollChangeListener is called, so scrolling before that is handled only
        // by the superclass.
        if (onScrollChangeListener != null) {
            onScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Turns on JavaScript, which the injected photo script needs, and DOM storage, then sets the
     * agent string; calling it again only changes the agent.
     */
    private void initSettings(String userAgent) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(userAgent);
    }

    public void useFacebookUserAgent() {
        initSettings(FACEBOOK_USER_AGENT);
    }

    public void useMobileUserAgent() {
        initSettings(MOBILE_USER_AGENT);
    }

    /**
     * Limpia la cache una vez al dia: cuando la fecha guardada no es la de hoy ("NoDate" tampoco)
     */
    public void initCacheManager() {
        SavedPreferencesClass savedPreferencesClass = new SavedPreferencesClass(activity);
        // Locale.ROOT keeps the digits plain, so the key compares equal to the one written earlier
        // on the same day.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        // Any stored value other than today's key, including a placeholder such as NoDate, causes
        // a clear; writing today afterwards stops a second clear on the same day.
        if (!today.equals(savedPreferencesClass.leerFechaClear())) {
            clearCache(true);
            savedPreferencesClass.esribirFechaClear(today);
        }
    }

    public void injectJavaScript(String script) {
        // From KitKat the script runs through evaluateJavascript with no result callback; older
        // versions load it as a javascript: URL, which is why callers pass strings with that
        // prefix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl(script);
        }
    }

    /** Muestra la foto a pantalla completa */
    public void photoAction(String url) {
        Intent intent = new Intent(activity, PhotoActivity.class);
        // PhotoActivity receives the URL under this key exactly as written.
        intent.putExtra("ImgageUrl", url);
        activity.startActivity(intent);
    }

    public void setOpenPhotoScript(int requestCode) {
        // The request code fills the script's %d, so the page calls openPhoto back with the same
        // code; for example FULLSCREEN_PHOTO makes the largest image open full screen.
        injectJavaScript(String.format(Locale.ROOT, OPEN_PHOTO_SCRIPT, requestCode));
    }

    public class PhotoHandler {
        @JavascriptInterface
        public void openPhoto(final String url, final int requestCode) {
            // Bridge calls arrive off the UI thread, so starting an activity or a download is
            // posted to it; codes other than the two photo codes are ignored.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (requestCode == FULLSCREEN_PHOTO) {
                        photoAction(url);
                    } else if (requestCode == DOWNLOAD_PHOTO) {
                        downloadPhoto(url);
                    }
                }
            });
        }
    }

    /**
     * Saves the photo under Pictures/Rapid, named after the URL's last path segment, with a
     * notification when it completes.
     */
    private void downloadPhoto(String url) {
        // When the permission has to be asked, the call stops here, and onRequestPermissionsResult
        // calls this method again with the saved URL.
        if (requiresStoragePermission()) {
            // Se descarga cuando llegue el permiso
            pendingDownloadUrl = url;
            return;
        }
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "Rapid/" + uri.getLastPathSegment());
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    /**
     * Pide el permiso de escritura cuando falta (Marshmallow en adelante)
     * @return true si hubo que pedirlo
     */
    public boolean requiresStoragePermission() {
        // Below Marshmallow permissions are granted at install time, so this never prompts there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
            return true;
        }
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Ignores other request codes, and answers that arrive with no URL waiting.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && pendingDownloadUrl != null) {
            String url = pendingDownloadUrl;
            // The URL is cleared before the retry so that neither a retry nor a denial leaves it
            // waiting; an empty grant array, as after a cancelled request, counts as denied.
            pendingDownloadUrl = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPhoto(url);
            }
        }
    }

    /**
     * Completes a file chooser started through fileChooserClass; results for other request codes
     * are left to the host.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FileChooserClass.INPUT_FILE_REQUEST_CODE) {
            return;
        }
        Uri result = null;
        // Only RESULT_OK yields a file; a cancel still reaches the callback, with null, so the
        // page's pending request is answered.
        if (resultCode == Activity.RESULT_OK) {
            // Order matters: an explicit data Uri from a picker wins, then a saved camera photo
            // path, then the captured camera Uri.
            if (intent != null && intent.getData() != null) {
                result = intent.getData();
            } else if (FileChooserClass.mCameraPhotoPath != null) {
                result = Uri.parse(FileChooserClass.mCameraPhotoPath);
            } else {
                result = FileChooserClass.mCapturedCameraURI;
            }
        }
        // The Lollipop callback takes an array and the older one a single Uri; only one of them is
        // used for each chooser.
        if (FileChooserClass.mFilePathCallback != null) {
            FileChooserClass.mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
        } else if (FileChooserClass.mUploadMessage != null) {
            FileChooserClass.mUploadMessage.onReceiveValue(result);
        }
        // Runs after delivery and never before, since the callbacks and camera fields read above
        // are static on FileChooserClass.
        fileChooserClass.clearStatics();
    }

    /**
     * @return true cuando no queda historial al que volver
     */
    public boolean onBackPressed() {
        // Returns false after stepping back in history, and true when there is nothing to go back
        // to, so the host can handle the press itself.
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        // The view is detached from its parent before destroy, so a destroyed view is not left in
        // the layout.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
