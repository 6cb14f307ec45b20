/*
 * Intercepts WebView navigations and compares each address with a done address and a cancel
 * address. A match is reported to the listener, and the WebView does not load that address. The
 * request-based override funnels into the string one, so both platform paths share one check.
 * Without a listener nothing is intercepted and every page loads.
 */
package de.rendavia.mticket.fragment.web.interaction;

import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

/**
 * Watches where the WebView is sent: the done URL ends the interaction with that address, the
 * cancel URL (when given) cancels it; both stay out of the WebView.
 */
public class BrowserInteractionClient extends WebViewClient {

    public interface BrowserInteractionListener {
        void onBrowserInteractionDone(URI doneUri);

        void onBrowserInteractionCancelled();
    }

    protected Activity activity;
    private final String doneUrl;
    private final String cancelUrl;
    private BrowserInteractionListener listener;

    public BrowserInteractionClient(Activity activity, String doneUrl, String cancelUrl, BrowserInteractionListener listener) {
        this.activity = activity;
        this.doneUrl = doneUrl;
        this.cancelUrl = cancelUrl;
        this.listener = listener;
    }

    public void setListener(BrowserInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Done is checked first, so an address that matches both counts as done.
        if (listener != null && matches(url, doneUrl)) {
            listener.onBrowserInteractionDone(URI.create(url));
            // Returning true keeps the WebView from loading the address.
            return true;
        }
        if (listener != null && matches(url, cancelUrl)) {
            listener.onBrowserInteractionCancelled();
            return true;
        }
        // Returning false lets the WebView load the page itself.
        return false;
    }

    /** True when url is target, with or without a query or fragment. */
    private static boolean matches(String url, String target) {
        // A null target, such as a missing cancel address, never matches.
        if (target == null || !url.startsWith(target)) {
            return false;
        }
        // A prefix only matches at a boundary. With target /done, the addresses /done?id=1 and
        // /done#a match, but /donex does not.
        return url.length() == target.length() || "?#&".indexOf(url.charAt(target.length())) >= 0;
    }
}
