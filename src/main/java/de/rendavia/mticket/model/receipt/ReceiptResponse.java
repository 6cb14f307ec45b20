/*
 * receipts starts as an empty list, so getReceipts returns an empty list rather than null unless
 * something replaces it.
 */
package de.rendavia.mticket.model.receipt;

import java.util.ArrayList;
import java.util.List;

/** Answer of the receipt request; empty when the server knows none of the purchases. */
public final class ReceiptResponse {
    List<ReceiptEntry> receipts = new ArrayList<>();

    public List<ReceiptEntry> getReceipts() {
        return receipts;
    }
}
