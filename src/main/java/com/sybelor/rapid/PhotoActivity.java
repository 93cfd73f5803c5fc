/*
 * Shows one image on a black background by loading the URL from the "ImgageUrl" extra into a
 * WebView. The WebView is set up so the user can zoom, and it sends a fixed user agent.
 */
package com.sybelor.rapid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Actividad para ver imagen
 */
public class PhotoActivity extends AppCompatActivity {

    WebView photoWebView;
    /**
     * This replaces the WebView's default user agent for every request made from this screen.
     */
    private String userAgentString = "Mozilla/5.0 (Linux; U) AppleWebKit/537.36 (KHTML, like Gecko) Safari/537.36";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_activity);

        //ver imagen
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the launching intent has no extras, and this line then
        // throws, so callers must put the "ImgageUrl" key in the intent.
        String imageUrl=extras.getString("ImgageUrl");

        photoWebView = findViewById(R.id.photoWebView);
        photoWebView.setBackgroundColor(Color.BLACK);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        photoWebView.setWebViewClient(new WebViewClient());

        //Zoom
        photoWebView.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode first fits the image to the screen width, and
        // the zoom settings below let the user enlarge it.
        photoWebView.getSettings().setUseWideViewPort(true);
        photoWebView.getSettings().setSupportZoom(true);
        photoWebView.getSettings().setBuiltInZoomControls(true);

        photoWebView.getSettings().setJavaScriptEnabled(true);

        //User Mobile
        photoWebView.getSettings().setUserAgentString(userAgentString);

        photoWebView.loadUrl(imageUrl);

	}

}
