/*
 * The no-argument constructor leaves email null, which asks for the PDF; purchases stays null
 * until setPurchases is called.
 */
package de.rendavia.mticket.model.receipt;

/** Body of the receipt request: with an e-mail address the receipt is mailed, else a PDF is offered. */
public final class ReceiptRequest {
    String email;
    PurchaseReference[] purchases;

    public ReceiptRequest() {
    }

    public ReceiptRequest(String email) {
        this.email = email;
    }

    public void setPurchases(PurchaseReference[] purchases) {
        this.purchases = purchases;
    }
}
