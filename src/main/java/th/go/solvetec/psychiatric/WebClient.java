package th.go.solvetec.psychiatric;

import android.webkit.WebViewClient;

/**
 * Set on every WebView of the app, so that pages and the links followed from them load inside
 * that WebView instead of opening a browser.
 */
public class WebClient extends WebViewClient {
}
