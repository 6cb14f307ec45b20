/*
 * Subclasses choose the page's client and headers through two overridable methods, and both are
 * read once while the view is created. The url and title travel in the fragment's arguments, so
 * they are still there when the screen is recreated. The zoom flag is read from the arguments too
 * and defaults to on. Back presses first walk back through the page's history.
 */
package de.rendavia.mticket.fragment.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.rendavia.mticket.TickeosBaseFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen showing one web page: a WebView loads the url argument with the additional headers,
 * through the client createWebViewClient gives; the title argument is the screen's title.
 */
public abstract class BaseWebFragment extends TickeosBaseFragment {

    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    /**
     * No constructor here sets this key, so zoom stays on unless something else puts false into
     * the arguments.
     */
    private static final String ARG_ZOOM_ENABLED = "zoom_enabled";

    protected WebView mWebView;

    /**
     * The framework recreates fragments with this constructor and reads the rest from the
     * arguments.
     */
    public BaseWebFragment() {
        super();
    }

    public BaseWebFragment(String url, String title) {
        super();
        Bundle args = initArguments();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is made each time the view is created, so the page reloads from the url
        // argument.
        mWebView = new WebView(getActivity());
        WebSettings settings = mWebView.getSettings();
        // Scripts run on every page this view shows.
        settings.setJavaScriptEnabled(true);
        boolean zoom = getArguments().getBoolean(ARG_ZOOM_ENABLED, true);
        settings.setSupportZoom(zoom);
        settings.setBuiltInZoomControls(zoom);
        mWebView.setWebViewClient(createWebViewClient());
        // The extra headers go with this load of the url.
        mWebView.loadUrl(getArguments().getString(ARG_URL), getAdditionalHttpHeaders());
        return mWebView;
    }

    /** Headers sent with the page's url. */
    protected Map<String, String> getAdditionalHttpHeaders() {
        // Empty by default, and a new map on each call.
        return new HashMap<>();
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient();
    }

    /** Back goes back in the page's history, else leaves the screen; the press is always handled. */
    protected boolean handleBackPress() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            popIfNoAlternatives();
        }
        return true;
    }

    /**
     * The base version pops this screen; subclasses can override it to go somewhere else.
     */
    protected void popIfNoAlternatives() {
        getEosFragmentManager().popFragment();
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        // The title argument is null when the no-argument constructor was used.
        getNavigationController().setTitle(getArguments().getString(ARG_TITLE));
    }
}
