/*
 * Both values are set by the constructor, with no setters; ReceiptRequest.setPurchases takes an
 * array of these for one request.
 */
package de.rendavia.mticket.model.receipt;

/** One purchase a receipt is asked for: its id and the customer code it was bought under. */
public final class PurchaseReference {
    String purchaseId;
    String customerCode;

    public PurchaseReference(String purchaseId, String customerCode) {
        this.purchaseId = purchaseId;
        this.customerCode = customerCode;
    }
}
