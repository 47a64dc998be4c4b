// Stands in for the device's screen: a Robolectric WebView that keeps each page and script the app loads, for the start and the tests to read.
package com.cyvaren.nfc.configurator.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    /** Base URLs of the pages in the order they were loaded, e.g. "fake://doLoadHomePage". */
    public final List<String> pages = new ArrayList<>();
    /** Every javascript: URL, in order. */
    public final List<String> scripts = new ArrayList<>();

    public HostWebView() {
        // each load calls the client's onPageStarted and onPageFinished, as a real WebView does
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:"))
            scripts.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        pages.add(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /** The text of the last page, without its markup, scripts and styles. */
    public String pageText() {
        String html = getLastLoadDataWithBaseURL().data;
        return html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }
}
