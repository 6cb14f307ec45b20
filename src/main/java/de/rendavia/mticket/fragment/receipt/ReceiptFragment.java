/*
 * Lets the user request a receipt for one stored purchase, either sent to a typed email address or
 * returned as a PDF link. onCreate looks up the ticket metadata from the purchase id in the
 * arguments. onClick builds a ReceiptRequest with a single PurchaseReference and runs it through a
 * RequestCallback. handleReceiptResponse shows any server message and, when a URL comes back,
 * prepares a DownloadManager.Request and starts a PdfDownloadTask. enqueueReceiptDownload adds
 * headers to that request and enqueues it, so it must run after handleReceiptResponse has assigned
 * downloadRequest; the screen pops itself off the back stack after enqueueing, or at once when no
 * URL is returned.
 */
package de.rendavia.mticket.fragment.receipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.rendavia.mticket.TickeosBaseFragment;
import de.rendavia.mticket.AuthenticationAware;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.util.LoadingIndicator;
import de.rendavia.mticket.PdfDownloadTask;
import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.model.receipt.PurchaseReference;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.TicketMeta;
import de.rendavia.mticket.request.receipt.ReceiptRequestCall;
import de.rendavia.mticket.request.RequestCallback;
import de.rendavia.mticket.model.receipt.ReceiptEntry;
import de.rendavia.mticket.model.receipt.ReceiptRequest;
import de.rendavia.mticket.model.receipt.ReceiptResponse;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefsReader;
import de.rendavia.mticket.tracking.TrackingManager;
import de.tickeos.mobile.android.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ReceiptFragment extends TickeosBaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AuthenticationAware {
    /**
     * Prefixed with the class name so the key cannot clash with other keys in the same bundle.
     */
    public static final String ARG_PURCHASE_ID = ReceiptFragment.class.getName() + ".PURCHASE_ID";
    /**
     * Built in handleReceiptResponse from the raw URL string, then completed with headers and a
     * title and enqueued in enqueueReceiptDownload.
     */
    private DownloadManager.Request downloadRequest;
    /**
     * The running PDF task; each new response with a URL cancels it before starting another.
     */
    private AsyncTask<?, ?, ?> downloadTask;
    private View emailGroup;
    private RadioGroup radioGroup;
    private TextView emailText;
    private BaseTicketMeta ticketMeta;
    /**
     * Stays null, or keeps an earlier URL, when the server's string cannot be parsed.
     */
    private URL pdfUrl = null;

    /**
     * Android recreates fragments through this no-argument constructor, so all state must travel
     * in the arguments bundle.
     */
    public ReceiptFragment() {
    }

    /**
     * Stores the purchase id as an argument so it survives recreation through the no-argument
     * constructor.
     */
    public ReceiptFragment(String purchaseId) {
        Bundle args = new Bundle();
        args.putString(ARG_PURCHASE_ID, purchaseId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to have been set, as the one-argument constructor does.
        String purchaseId = getArguments().getString(ARG_PURCHASE_ID);
        // The looked-up metadata supplies the purchase id and customer code for the request and
        // the download title.
        this.ticketMeta = new TicketMeta(DatabaseProvider.getInstance(getActivity())).findByPurchaseId(purchaseId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tickeos_fragment_receipt, container, false);
        this.radioGroup = rootView.findViewById(R.id.grp_radio);
        this.radioGroup.setOnCheckedChangeListener(this);
        this.emailGroup = rootView.findViewById(R.id.grp_email);
        this.emailText = rootView.findViewById(R.id.tv_email);
        this.mProgressbarHorizontal = rootView.findViewById(R.id.progressbar_horizontal);
        this.mProgressbarText = rootView.findViewById(R.id.progressbar_text);
        // The email field is prefilled with the username only for authorized sessions; a
        // NoUsernameException just leaves it blank.
        if (SessionManager.getAuthType(getActivity()) == MobileShopAuthType.AUTHORIZATION) {
            try {
                this.emailText.setText(SessionManager.getUsername(this.mActivity));
            } catch (NoUsernameException e) {
            }
        }
        rootView.findViewById(R.id.btn_continue).setOnClickListener(this);
        // Called once by hand because the listener fires only on later changes, so the email
        // group's visibility starts out matching the initially checked button.
        onCheckedChanged(this.radioGroup, this.radioGroup.getCheckedRadioButtonId());
        // Clears earlier navigation state before setting this screen's title.
        getNavigationController().clear();
        getNavigationController().setTitle(R.string.tickeos_request_receipt_title);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingManager.getInstance().trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_receipt));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The address field is shown only while the email option is checked.
        this.emailGroup.setVisibility(checkedId == R.id.rad_email ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }
        if (v.getId() == R.id.btn_continue) {
            ReceiptRequest request = null;
            // With the email option an address is required; an empty field gets an error and no
            // request is sent. Otherwise the no-argument request is used.
            if (this.radioGroup.getCheckedRadioButtonId() == R.id.rad_email) {
                String email = this.emailText.getText().toString();
                if (email.isEmpty()) {
                    this.emailText.setError(getString(R.string.field_required));
                    return;
                }
                request = new ReceiptRequest(email);
            } else {
                request = new ReceiptRequest();
            }
            // Exactly one purchase is referenced: the one whose metadata was loaded in onCreate.
            PurchaseReference reference = new PurchaseReference(this.ticketMeta.getPurchaseId(), this.ticketMeta.getCustomerCode());
            request.setPurchases(new PurchaseReference[]{reference});
            // The loading indicator and the progress bar shown here are both reset in onFinished.
            LoadingIndicator.show(getActivity());
            updateProgressBar(true, getString(R.string.tickeos_receipt_requesting_msg));
            ReceiptRequestCall receiptRequestCall = new ReceiptRequestCall(getActivity(), request);
            new RequestCallback<ReceiptResponse>(this) {
                @Override
                protected void onFinished() {
                    ReceiptFragment.this.updateProgressBar(false, "");
                    LoadingIndicator.hide(ReceiptFragment.this.getActivity());
                }

                @Override
                protected void onResult(ReceiptResponse receiptResponse) {
                    ReceiptFragment.this.handleReceiptResponse(receiptResponse);
                }
            }.execute(receiptRequestCall);
        }
    }

    /**
     * Only the first entry is used. A message and a URL are handled independently: an entry with
     * both shows a dialog and also starts the download, and the screen stays open until
     * enqueueReceiptDownload closes it.
     */
    protected final void handleReceiptResponse(ReceiptResponse receiptResponse) {
        List<ReceiptEntry> receipts = receiptResponse.getReceipts();
        // With no entries an error dialog is shown, the error is tracked, and the screen stays
        // open.
        if (receipts.isEmpty()) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.error).setMessage(R.string.error_unknown_error_occured).setNegativeButton(R.string.dialog_set, null).show();
            TrackingManager.getInstance().trackErrorEvent("global", getString(R.string.error_unknown_error_occured));
            return;
        }
        ReceiptEntry receiptEntry = receipts.get(0);
        String message = receiptEntry.getMessage();
        String pdfUrl = receiptEntry.getUrl();
        if (message != null) {
            new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.dialog_set, null).show();
        }
        if (pdfUrl != null) {
            // The request takes the raw string, while the task needs a java.net.URL; a parse
            // failure is only logged, and the task then gets whatever pdfUrl already held.
            this.downloadRequest = new DownloadManager.Request(Uri.parse(pdfUrl));
            try {
                this.pdfUrl = new URL(pdfUrl);
            } catch (MalformedURLException e) {
                LogCat.stackTrace("ReceiptFragment", e);
            }
            if (this.downloadTask != null) {
                this.downloadTask.cancel(true);
            }
            // The task gets the application context, which outlives the activity; without a
            // context no task is started.
            if (getContext() != null) {
                this.downloadTask = new PdfDownloadTask(this, getContext().getApplicationContext(), this.pdfUrl).execute();
            }
            // Returning here keeps the screen open while the download is prepared.
            return;
        }
        // No URL came back, so the screen closes after showing any message.
        getFragmentManager().popBackStack();
    }

    @Override
    public final void enqueueReceiptDownload(List<Credentials> list) {
        // Only the first credentials are used; an empty list sends the download without an
        // Authorization header.
        if (!list.isEmpty()) {
            Credentials credentials = list.get(0);
            // HTTP basic authentication for the download
            String auth = credentials.getUsername() + ":" + credentials.getPassword();
            // Encoded without line breaks, because a header value must be a single line. For
            // example, "user:pass" gives "Basic dXNlcjpwYXNz".
            String auth_base64 = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            this.downloadRequest.addRequestHeader("Authorization", "Basic " + auth_base64);
        }
        // The stored customer language is sent, or "en" when none is stored.
        this.downloadRequest.addRequestHeader("Accept-Language", SharedPrefsReader.getString(getContext(), MobileShopPrefKey.CUSTOMER_LANGUAGE, "en"));
        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // The title is the notification title with spaces turned into hyphens, followed by the
        // purchase id with every "Shop" removed and ".pdf" added. For example, "My Receipt" and
        // "Shop123" give "My-Receipt123.pdf".
        String tag = getText(R.string.tickeos_receipt_notification_title).toString().replace(" ", "-") + this.ticketMeta.getPurchaseId().replace("Shop", "") + ".pdf";
        this.downloadRequest.setTitle(tag);
        this.downloadRequest.setMimeType("application/pdf");
        // The notification remains after the download finishes.
        this.downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Without a download service nothing is enqueued, but the screen is still popped.
        if (dm != null) {
            dm.enqueue(this.downloadRequest);
        }
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
