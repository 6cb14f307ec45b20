// Stand-in for the ticket-shop server of de.rendavia.mticket (a server that cannot be had here); see the class comment.
package ticketshop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the ticket-shop stand-in (TicketShopServer): the category tree built from catalogue.json
 * beside this file, the receipt endpoint and the receipt PDFs.
 * With an e-mail address the receipt mail is recorded for the purchase; without one the answer is
 * the address of the purchase's PDF, served behind basic authentication. Unknown purchases (or a
 * wrong customer code) give no receipts.
 */
final class ScreenRoutes {
    private ScreenRoutes() {
    }

    static void register(TicketShopServer server) throws IOException {
        JsonObject catalogue = TicketShopServer.GSON.fromJson(Files.readString(Paths.get("stubs/ticketshop/catalogue.json")), JsonObject.class);
        server.route("GET", "/categories/tree", false, call -> tree(catalogue));
        server.route("POST", "/receipt", false, call -> {
            JsonObject request = call.json();
            JsonArray receipts = new JsonArray();
            for (JsonElement element : request.getAsJsonArray("purchases")) {
                JsonObject reference = element.getAsJsonObject();
                String id = reference.get("purchaseId").getAsString();
                JsonObject purchase = server.purchases.get(id);
                if (purchase == null || !purchase.get("customerCode").equals(reference.get("customerCode"))) {
                    continue;
                }
                JsonObject receipt = new JsonObject();
                if (request.has("email")) {
                    String email = request.get("email").getAsString();
                    server.mails.add(email + " " + id);
                    receipt.addProperty("message", "The receipt for purchase " + id + " was sent to " + email + ".");
                } else {
                    receipt.addProperty("url", "http://127.0.0.1:" + TicketShopServer.PORT + "/receipt/" + id + ".pdf");
                }
                receipts.add(receipt);
            }
            JsonObject answer = new JsonObject();
            answer.add("receipts", receipts);
            return answer;
        });
        server.route("GET", "/receipt/(.+)\\.pdf", true, call -> {
            JsonObject purchase = server.purchases.get(call.path.group(1));
            if (purchase == null) {
                throw new TicketShopServer.Failure(404, "No such purchase");
            }
            return pdf("Receipt " + call.path.group(1) + " " + purchase.get("customerCode").getAsString());
        });
    }

    /**
     * The tree: a node per catalogue category holding an item node (identifier and validity) per
     * product of that category, then the products with their form fields.
     */
    static JsonObject tree(JsonObject catalogue) {
        JsonArray categories = new JsonArray();
        JsonArray products = new JsonArray();
        for (JsonElement c : catalogue.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject();
            JsonObject identifier = new JsonObject();
            identifier.add("id", category.get("id"));
            identifier.addProperty("type", "category");
            JsonObject data = new JsonObject();
            data.add("identifier", identifier);
            data.add("name", category.get("name"));
            JsonArray children = new JsonArray();
            for (JsonElement p : catalogue.getAsJsonArray("products")) {
                JsonObject product = p.getAsJsonObject();
                if (product.get("category").equals(category.get("id"))) {
                    JsonObject id = new JsonObject();
                    id.add("identifier", product.get("id"));
                    JsonObject item = new JsonObject();
                    item.add("productIdentifier", id);
                    item.add("validity", product.get("validity"));
                    children.add(item);
                    JsonObject entry = new JsonObject();
                    entry.add("productIdentifier", id);
                    entry.add("name", product.get("name"));
                    entry.add("fields", product.get("fields"));
                    products.add(entry);
                }
            }
            JsonObject node = new JsonObject();
            node.add("category", data);
            node.add("children", children);
            categories.add(node);
        }
        JsonObject tree = new JsonObject();
        tree.add("categories", categories);
        tree.add("products", products);
        return tree;
    }

    /** A one-page PDF showing one line of text. */
    static byte[] pdf(String text) {
        String stream = "BT /F1 12 Tf 50 780 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
