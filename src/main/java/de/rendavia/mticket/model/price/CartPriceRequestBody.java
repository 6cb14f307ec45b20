/*
 * Holds a list of items, each a product text, a quantity and a credit flag, and counts them.
 */
package de.rendavia.mticket.model.price;

import java.util.ArrayList;
import java.util.List;

/** The cart's items as they are sent to the server for pricing and for the purchase. */
public class CartPriceRequestBody {

    /**
     * Starts empty, so a new body counts zero items and can take items at once.
     */
    public List<Item> items = new ArrayList<>();

    public static class Item {
        public String product;
        public int quantity;
        /** A credit is validated, not bought. */
        public boolean credit;

        public Item(String product, int quantity, boolean credit) {
            this.product = product;
            this.quantity = quantity;
            this.credit = credit;
        }
    }

    public int getItemCount() {
        return items.size();
    }
}
