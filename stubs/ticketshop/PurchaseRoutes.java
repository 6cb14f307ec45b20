// Stand-in for the ticket-shop server of de.rendavia.mticket (a server that cannot be had here); see the class comment.
package ticketshop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the ticket-shop stand-in (TicketShopServer): the cart price and the purchase. Products
 * and their prices come from products.json beside this file; a product with a contingent sells
 * only while it lasts. A purchase is checked (known products, contingent, Google Pay's payment
 * data when paid with it), recorded in server.purchases and answered with its id, customer code
 * and tickets.
 */
final class PurchaseRoutes {
    static final String GOOGLE_PAY = "logpay_wallet_google_pay";

    private PurchaseRoutes() {
    }

    static void register(TicketShopServer server) throws IOException {
        Map<String, JsonObject> products = new HashMap<>();
        for (JsonElement product : TicketShopServer.GSON.fromJson(Files.readString(Paths.get("stubs/ticketshop/products.json")), JsonArray.class)) {
            products.put(product.getAsJsonObject().get("id").getAsString(), product.getAsJsonObject());
        }
        server.route("POST", "/cart/price", false, call -> {
            BigDecimal amount = BigDecimal.ZERO;
            for (JsonElement item : call.json().getAsJsonArray("items")) {
                JsonObject product = products.get(item.getAsJsonObject().get("product").getAsString());
                if (product != null) {
                    amount = amount.add(product.get("price").getAsBigDecimal().multiply(item.getAsJsonObject().get("quantity").getAsBigDecimal()));
                }
            }
            JsonObject price = new JsonObject();
            price.addProperty("amount", amount);
            price.addProperty("currency", "EUR");
            JsonObject answer = new JsonObject();
            answer.add("cartPrice", price);
            return answer;
        });
        server.route("POST", "/customer/purchase", true, call -> {
            JsonObject request = call.json();
            synchronized (products) {
                JsonArray items = request.getAsJsonArray("items");
                for (JsonElement element : items) {
                    JsonObject item = element.getAsJsonObject();
                    JsonObject product = products.get(item.get("product").getAsString());
                    if (product == null) {
                        throw new TicketShopServer.Failure(409, "Product " + item.get("product").getAsString() + " is not sold");
                    }
                    if (product.has("contingent") && product.get("contingent").getAsInt() < item.get("quantity").getAsInt()) {
                        throw new TicketShopServer.Failure(409, product.get("title").getAsString() + " is sold out");
                    }
                }
                if (request.has("paymentMethod") && GOOGLE_PAY.equals(request.get("paymentMethod").getAsString())
                        && (!request.has("paymentData") || !request.get("paymentData").getAsString().contains("tokenizationData"))) {
                    throw new TicketShopServer.Failure(402, "Google Pay payment data missing");
                }
                String purchaseId = "P-" + UUID.randomUUID().toString().substring(0, 13);
                long now = System.currentTimeMillis();
                JsonArray tickets = new JsonArray();
                for (JsonElement element : items) {
                    JsonObject item = element.getAsJsonObject();
                    JsonObject product = products.get(item.get("product").getAsString());
                    int quantity = item.get("quantity").getAsInt();
                    if (product.has("contingent")) {
                        product.addProperty("contingent", product.get("contingent").getAsInt() - quantity);
                    }
                    for (int i = 0; i < quantity; i++) {
                        JsonObject ticket = new JsonObject();
                        ticket.addProperty("ticketId", purchaseId + "-" + (tickets.size() + 1));
                        ticket.addProperty("product", product.get("id").getAsString());
                        ticket.addProperty("title", product.get("title").getAsString());
                        ticket.addProperty("validityBegin", now);
                        ticket.addProperty("validityEnd", now + product.get("validityHours").getAsLong() * 3_600_000L);
                        ticket.addProperty("price", product.get("price").getAsString());
                        ticket.addProperty("currency", product.get("currency").getAsString());
                        tickets.add(ticket);
                    }
                }
                JsonObject purchase = new JsonObject();
                purchase.addProperty("purchaseId", purchaseId);
                purchase.addProperty("customerCode", UUID.randomUUID().toString().substring(0, 8).toUpperCase());
                purchase.add("tickets", tickets);
                JsonObject record = purchase.deepCopy();
                record.addProperty("user", call.user);
                record.add("request", request);
                server.purchases.put(purchaseId, record);
                return purchase;
            }
        });
    }
}
