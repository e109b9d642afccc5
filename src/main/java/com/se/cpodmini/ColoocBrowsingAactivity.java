/*
 * Displays, inside the app, the web page whose address arrives as the launching intent's data URI.
 */
package com.se.cpodmini;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows in the app the web page whose address is the intent's data.
 */
public class ColoocBrowsingAactivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colooc_browsing);
        WebView webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps link taps loading inside this WebView instead of handing
        // them to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // With no data URI nothing is loaded and the WebView stays blank.
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        }
    }
}
