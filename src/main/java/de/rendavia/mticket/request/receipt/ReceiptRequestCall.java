/*
 * POSTs the receipt request as JSON to the receipt path and parses the reply into a
 * ReceiptResponse, authenticated with the session's credentials when present.
 */
package de.rendavia.mticket.request.receipt;

import android.content.Context;

import de.rendavia.mticket.model.receipt.ReceiptRequest;
import de.rendavia.mticket.model.receipt.ReceiptResponse;
import de.rendavia.mticket.request.RequestBase;

/** Asks the server for the receipts of the purchases named in the request. */
public final class ReceiptRequestCall extends RequestBase<ReceiptResponse> {

    public ReceiptRequestCall(Context context, ReceiptRequest request) {
        super(context, "POST", "receipt", request, ReceiptResponse.class);
    }
}
