/*
 * Public fields with no logic; purchaseId and customerCode are the same pair a PurchaseReference
 * carries, and each BoughtTicket keeps its price as a string beside its currency.
 */
package de.rendavia.mticket.model.purchase;

import java.util.List;

/** The server's answer to a purchase: its id, the customer code and the tickets bought. */
public class ProductBuyInfo {

    public String purchaseId;
    public String customerCode;
    public List<BoughtTicket> tickets;

    public static class BoughtTicket {
        public String ticketId;
        public String product;
        public String title;
        public String description;
        public long validityBegin;
        public long validityEnd;
        public String price;
        public String currency;
    }
}
