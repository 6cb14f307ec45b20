// Stand-in for the ticket-shop server of de.rendavia.mticket (a server that cannot be had here); see the class comment.
package ticketshop;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in part of the ticket-shop server (TicketShopServer): the pages a browser shows under
 * /web/ and the TConnect authorize endpoint. A TConnect login page (/web/tconnect/SERVER/login)
 * checks an account's credentials, issues a one-time request code and redirects to the server's
 * done page with it (or with error parameters); POST /tconnect/authorize turns an unused code into
 * a web token, which the server then takes in place of the account's password. The web shop
 * (/web/shop) sells to the device its Device-Identifier header names through its buy link and
 * ends at /web/shop/done, or /web/shop/cancel.
 */
public final class WebPages {

    private static final Pattern TCONNECT = Pattern.compile("/web/tconnect/([a-z0-9_-]+)/(login|done)");

    private final TicketShopServer server;
    /** request code -> {server id, user} */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** web token -> user */
    final Map<String, String> webTokens = new ConcurrentHashMap<>();
    /** Device-Identifier of each web-shop purchase */
    public final List<String> webPurchases = new CopyOnWriteArrayList<>();

    WebPages(TicketShopServer server) {
        this.server = server;
        server.route("POST", "/tconnect/authorize", false, call -> {
            JsonObject body = call.json();
            String[] grant = codes.remove(body.get("request_code").getAsString());
            if (grant == null || !grant[0].equals(body.get("server_id").getAsString())) {
                throw new TicketShopServer.Failure(401, "Unknown request code");
            }
            String token = UUID.randomUUID().toString();
            webTokens.put(token, grant[1]);
            JsonObject reply = new JsonObject();
            reply.addProperty("username", grant[1]);
            reply.addProperty("web_token", token);
            return reply;
        });
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Matcher tconnect = TCONNECT.matcher(path);
        if (tconnect.matches() && tconnect.group(2).equals("login")) {
            String user = query.get("username");
            String done = base + "/web/tconnect/" + tconnect.group(1) + "/done?";
            if (user == null) {
                reply(exchange, 200, null, "<form><input name=\"username\"><input name=\"password\" type=\"password\"><button>Login</button></form>");
            } else if (server.accounts.containsKey(user) && server.accounts.get(user).get("password").getAsString().equals(query.get("password"))) {
                String code = UUID.randomUUID().toString();
                codes.put(code, new String[]{tconnect.group(1), user});
                reply(exchange, 302, done + "code=" + code, "");
            } else {
                reply(exchange, 302, done + "error=access_denied&error_description="
                        + URLEncoder.encode("Wrong user name or password", StandardCharsets.UTF_8), "");
            }
        } else if (path.equals("/web/shop")) {
            String device = URLEncoder.encode(String.valueOf(exchange.getRequestHeaders().getFirst("Device-Identifier")), StandardCharsets.UTF_8);
            reply(exchange, 200, null, "<a href=\"/web/shop/buy?device=" + device + "\">Buy</a> <a href=\"/web/shop/cancel\">Cancel</a>");
        } else if (path.equals("/web/shop/buy")) {
            webPurchases.add(query.get("device"));
            reply(exchange, 302, base + "/web/shop/done", "");
        } else if (tconnect.matches() || path.equals("/web/shop/done") || path.equals("/web/shop/cancel")) {
            reply(exchange, 200, null, "<p>Done</p>");
        } else {
            reply(exchange, 404, null, "<p>Not found</p>");
        }
    }

    private static void reply(HttpExchange exchange, int code, String location, String html) throws IOException {
        byte[] bytes = ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
