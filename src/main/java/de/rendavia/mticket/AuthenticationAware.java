/*
 * Callback through which a download step hands over the credentials it needs for a receipt.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.credentials.Credentials;

import java.util.List;

/** Receives the credentials a protected download needs (PdfDownloadTask's callback). */
public interface AuthenticationAware {
    void enqueueReceiptDownload(List<Credentials> credentials);
}
