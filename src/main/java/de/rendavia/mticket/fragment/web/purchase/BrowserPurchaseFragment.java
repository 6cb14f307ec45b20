/*
 * Runs a ticket purchase inside a web view. Every request from the web view carries a
 * Device-Identifier header. A PurchaseWebViewClient reports finish or cancel back to this fragment
 * through the PurchaseListener callbacks, and a cancel menu action takes the same path as a cancel
 * reported by the web view. Finishing stops ticket sync, delivers RESULT_OK, clears the session,
 * tracks the purchase and pops the fragment. Cancelling only clears the session and pops. The web
 * view client is created once, on first request, and released when the fragment is destroyed.
 */
package de.rendavia.mticket.fragment.web.purchase;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.device.DeviceIdentifier;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.identity.DeviceIdentityAccessor;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.AppContextProvider;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.tracking.TickeosPurchaseTracker;
import de.tickeos.mobile.android.R;

import java.util.Map;
import java.util.Objects;

/**
 * Fragment that contains the purchase using webview.
 */
public class BrowserPurchaseFragment extends BaseWebFragment implements PurchaseWebViewClient.PurchaseListener {

    /**
     * Created on the first createWebViewClient call and returned again on later calls, so one
     * client serves the fragment's whole lifetime; onDestroy releases it.
     */
    private PurchaseWebViewClient webViewClient;

    public BrowserPurchaseFragment() {
        // NEEDED
        super();
    }

    public BrowserPurchaseFragment(String url, String title) {
        super(url, title);
        // This check runs only after super(url, title) has already received the value, so a null
        // url throws a NullPointerException with the message "url".
        Objects.requireNonNull(url, "url");

        // Zoom is switched off through the argument bundle that initArguments returns, next to
        // whatever the base class stores there.
        Bundle args = initArguments();
        args.putBoolean("zoom_enabled", false);
    }

    @Override
    protected final Map<String, String> getAdditionalHttpHeaders() {
        // Starts from the base class headers and adds one entry, so any headers the base class
        // sets are kept.
        Map<String, String> headers = super.getAdditionalHttpHeaders();
        String id;
        // With device identity enabled, the identifier comes only from DeviceIdentityAccessor and
        // is null when that accessor is unavailable; the legacy DeviceIdentifier is used only when
        // the feature is off.
        if (BackendManager.getInstance().isDeviceIdentityEnabled()) {
            DeviceIdentityAccessor deviceIdentityAccessor = DeviceIdentityAccessor.getInstance(getContext());
            id = deviceIdentityAccessor.isAvailable() ? deviceIdentityAccessor.getDeviceIdentifier() : null;
        } else {
            id = DeviceIdentifier.get(getContext());
        }
        // The header is put even when id is null, so the map may hold a null value.
        headers.put("Device-Identifier", id);
        LogCat.v("BrowserPurchaseFragment", "getAdditionalHttpHeaders() headers=" + headers);
        return headers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where the base class never asked for a client before the
        // fragment was destroyed.
        if (webViewClient != null) {
            webViewClient.release();
        }
        super.onDestroy();
    }

    @Override
    protected final WebViewClient createWebViewClient() {
        if (webViewClient == null) {
            webViewClient = new PurchaseWebViewClient(getActivity(), this);
            webViewClient.setListener(this);
        }
        return webViewClient;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_purchase, menu);
        // The info entry is dropped after inflation; removeItem does nothing if the menu has no
        // such entry.
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cancel) {
            onPurchaseCancelled();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The order matters. Sync stops before the caller gets the result, the session is cleared only
     * after the result is delivered, and the fragment pops last so the tracking call still runs
     * while it is attached.
     */
    @Override
    public final void onPurchaseFinished() {
        TicketSyncService.stop(mActivity);

        // notify caller about code=RESULT_OK, data=null
        deliverResult(Activity.RESULT_OK, null);
        SessionManager.getInstance(AppContextProvider.getAppContext()).clearSession();

        TickeosPurchaseTracker.track(true, false);
        getEosFragmentManager().popFragment();
    }

    @Override
    public final void onPurchaseCancelled() {
        // Unlike a finished purchase, a cancel delivers no result, leaves ticket sync running and
        // tracks nothing.
        SessionManager.getInstance(AppContextProvider.getAppContext()).clearSession();
        getEosFragmentManager().popFragment();
    }

    @Override
    public boolean onBackPressed() {
        return handleBackPress();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

}
