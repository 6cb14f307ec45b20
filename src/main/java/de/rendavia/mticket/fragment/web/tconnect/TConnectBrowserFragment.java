/*
 * Shows a TConnectServer's page in a web view and waits for the BrowserInteractionClient to reach
 * that server's done URL. The constructor parcels the server into the arguments and onCreate reads
 * it back, which must happen before createWebViewClient needs it. When the done URL is reached,
 * the request code, plus any error and error message parameters the server names, go into a result
 * Intent with the server id. That Intent is delivered as RESULT_OK and the fragment pops. Cancel
 * and back only pop, back sometimes two fragments.
 */
package de.rendavia.mticket.fragment.web.tconnect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionClient;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.peer.tconnect.ServerRepository;

import java.net.URI;
import java.util.List;

public class TConnectBrowserFragment extends BaseWebFragment
        implements BrowserInteractionClient.BrowserInteractionListener {


    /**
     * All keys are prefixed with the class name so they cannot clash with other extras in the same
     * bundle or Intent.
     */
    private final static String EXTRA_SERVER = TConnectBrowserFragment.class.getName() + ".SERVER";
    public final static String EXTRA_SERVER_ID = TConnectBrowserFragment.class.getName() + ".SERVER_ID";
    public final static String EXTRA_REQUEST_CODE = TConnectBrowserFragment.class.getName() + ".REQUEST_CODE";
    public final static String EXTRA_ERROR = TConnectBrowserFragment.class.getName() + ".ERROR";
    public final static String EXTRA_ERROR_MESSAGE = TConnectBrowserFragment.class.getName() + ".ERROR_MESSAGE";

    private TConnectServer server;
    private BrowserInteractionClient interactionClient;

    public TConnectBrowserFragment() {
        // NEEDED
        super();
    }

    public TConnectBrowserFragment(TConnectServer server, String title) {
        // Dereferences server right away, so the server must not be null.
        super(server.getUrl(), title);
        Bundle args = initArguments();
        args.putParcelable(EXTRA_SERVER, server);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments, not kept from the constructor, so the server is also present
        // when the fragment is recreated through the no-argument constructor.
        this.server = getArguments().getParcelable(EXTRA_SERVER);
    }

    @Override
    protected final WebViewClient createWebViewClient() {
        if (interactionClient == null) {
            // Lazily built once. The done URL given here is the one whose arrival triggers
            // onBrowserInteractionDone.
            interactionClient = new BrowserInteractionClient(getActivity(), server.getDoneUrl(), null, this);
            interactionClient.setListener(this);
        }
        return interactionClient;
    }

    @Override
    public final void onBrowserInteractionDone(URI doneUri) {
        // Converted to an android Uri because getQueryParameter returns decoded values by name.
        Uri uri = Uri.parse(doneUri.toString());

        String requestCode = uri.getQueryParameter(server.getRequestCodeParam());
        // A missing request code is only logged; the result is still delivered with a null request
        // code extra.
        if (requestCode == null) {
            LogCat.w("TConnectBrowserFragment", "onBrowserInteractionDone: requestCodeParam \"" + server.getRequestCodeParam() + "\" not found in doneUri=" + doneUri);
        }

        Intent result = new Intent();
        result.putExtra(EXTRA_SERVER_ID, server.getServerId());
        result.putExtra(EXTRA_REQUEST_CODE, requestCode);

        final String errorParam = server.getErrorParam();
        // Error extras are added only when the server names a parameter; if the parameter is named
        // but absent from the URL, the extra is put with a null value.
        if (errorParam != null) {
            final String error = uri.getQueryParameter(errorParam);
            result.putExtra(EXTRA_ERROR, error);
        }

        final String errorMessageParam = server.getErrorMessageParam();
        if (errorMessageParam != null) {
            final String errorMessage = uri.getQueryParameter(errorMessageParam);
            result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }

        // RESULT_OK is delivered even when an error is present, so the receiver must inspect
        // EXTRA_ERROR to tell failure from success.
        deliverResult(Activity.RESULT_OK, result);
        getEosFragmentManager().popFragment();
    }

    @Override
    public final void onBrowserInteractionCancelled() {
        getEosFragmentManager().popFragment();
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed here; popIfNoAlternatives decides whether one or two fragments
        // go.
        popIfNoAlternatives();
        return true;
    }

    @Override
    protected final void popIfNoAlternatives() {
        List<TConnectServer> authRequiredServers = new ServerRepository(getContext()).queryAll(null, true, null);
        // with only one server and neither online nor demo mode, the fragment below is popped as well
        if (!BackendManager.getInstance().isOnlineAvailable() && !BackendManager.getInstance().isDemoMode() && authRequiredServers.size() == 1) {
            getEosFragmentManager().popFragment();
        }
        // This fragment always pops. For example, offline, not in demo mode and with exactly one
        // server, two fragments pop in total.
        getEosFragmentManager().popFragment();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
