// Stand-in for the ticket-shop server of de.rendavia.mticket (a server that cannot be had here); see the class comment.
package ticketshop;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ticket-shop server that de.rendavia.mticket talks to: an in-memory server on
 * com.sun.net.httpserver at 127.0.0.1:18437 (the vgn-live backend's URL). Accounts come from
 * accounts.json beside this file; requests under /customer/ need HTTP basic authentication.
 * Endpoints live in one route table; later parts add theirs with route(...).
 */
public final class TicketShopServer {

    public static final int PORT = 18437;
    static final Gson GSON = new Gson();

    /** Handles one call; returns the JSON reply (null for 204) or throws Failure. */
    public interface Route {
        Object handle(Call call) throws Failure;
    }

    /** Ends a call with an HTTP error status and a message. */
    public static final class Failure extends Exception {
        final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One call: the authenticated user (or null), the matched path and the body. */
    public static final class Call {
        public final String user;
        public final Matcher path;
        public final String body;

        Call(String user, Matcher path, String body) {
            this.user = user;
            this.path = path;
            this.body = body;
        }

        public JsonObject json() {
            return GSON.fromJson(body, JsonObject.class);
        }
    }

    private record Entry(String method, Pattern path, boolean auth, Route route) { }

    private final HttpServer http;
    private final List<Entry> routes = new ArrayList<>();
    public final Map<String, JsonObject> accounts = new HashMap<>();
    /** user -> storage name -> item key -> item {key, value, updated_at} */
    public final Map<String, Map<String, Map<String, JsonObject>>> storages = new ConcurrentHashMap<>();
    /** purchase id -> purchase {customerCode, ...}; receipt mails sent, as "address purchaseId" */
    public final Map<String, JsonObject> purchases = new ConcurrentHashMap<>();
    public final List<String> mails = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The pages under /web/ and the TConnect authorize endpoint. */
    public final WebPages web;

    private TicketShopServer() throws IOException {
        for (JsonElement account : GSON.fromJson(Files.readString(Paths.get("stubs/ticketshop/accounts.json")), JsonArray.class)) {
            accounts.put(account.getAsJsonObject().get("username").getAsString(), account.getAsJsonObject());
        }
        route("GET", "/customer/login", true, call -> {
            JsonObject customer = accounts.get(call.user).deepCopy();
            customer.remove("password");
            return customer;
        });
        route("GET", "/customer/storage", true, this::readStorages);
        route("PUT", "/customer/storage/([a-z_]+)", true, this::putStorage);
        route("PUT", "/customer/storage/([a-z_]+)/([a-z0-9_-]+)", true, this::putItem);
        route("DELETE", "/customer/storage/([a-z_]+)/([a-z0-9_-]+)", true, this::deleteItem);
        ScreenRoutes.register(this);
        PurchaseRoutes.register(this);
        web = new WebPages(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/", this::serve);
        http.createContext("/web/", web::serve);
        http.start();
    }

    public static TicketShopServer start() throws IOException {
        return new TicketShopServer();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an endpoint; the path is a regular expression over the whole request path. */
    public void route(String method, String path, boolean auth, Route route) {
        routes.add(new Entry(method, Pattern.compile(path), auth, route));
    }

    private Object readStorages(Call call) {
        JsonArray all = new JsonArray();
        for (Map.Entry<String, Map<String, JsonObject>> storage : userStorages(call.user).entrySet()) {
            JsonObject json = new JsonObject();
            json.addProperty("key", storage.getKey());
            JsonArray items = new JsonArray();
            storage.getValue().values().forEach(items::add);
            json.add("items", items);
            all.add(json);
        }
        return all;
    }

    private Object putStorage(Call call) {
        Map<String, JsonObject> items = new LinkedHashMap<>();
        JsonArray given = call.json().getAsJsonArray("items");
        for (JsonElement element : given == null ? new JsonArray() : given) {
            JsonObject item = element.getAsJsonObject();
            if (!item.has("updated_at")) {
                item.addProperty("updated_at", Instant.now().toString());
            }
            items.put(item.get("key").getAsString(), item);
        }
        userStorages(call.user).put(call.path.group(1), items);
        return null;
    }

    private Object putItem(Call call) throws Failure {
        Map<String, JsonObject> items = existingStorage(call);
        JsonObject item = new JsonObject();
        item.addProperty("key", call.path.group(2));
        item.add("value", call.json().get("value"));
        item.addProperty("updated_at", Instant.now().toString());
        items.put(call.path.group(2), item);
        return null;
    }

    private Object deleteItem(Call call) throws Failure {
        existingStorage(call).remove(call.path.group(2));
        return null;
    }

    private Map<String, Map<String, JsonObject>> userStorages(String user) {
        return storages.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    private Map<String, JsonObject> existingStorage(Call call) throws Failure {
        Map<String, JsonObject> items = userStorages(call.user).get(call.path.group(1));
        if (items == null) {
            throw new Failure(404, "Storage " + call.path.group(1) + " not found");
        }
        return items;
    }

    /** The user whose basic-auth name and password match an account; else 401. */
    private String authenticate(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            JsonObject account = accounts.get(pair[0]);
            if (pair.length == 2 && account != null && (account.get("password").getAsString().equals(pair[1])
                    || pair[0].equals(web.webTokens.get(pair[1])))) {
                return pair[0];
            }
        }
        throw new Failure(401, "Wrong user name or password");
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        byte[] pdf = null;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object result = null;
            boolean found = false;
            for (Entry entry : routes) {
                Matcher matcher = entry.path().matcher(exchange.getRequestURI().getPath());
                if (entry.method().equals(exchange.getRequestMethod()) && matcher.matches()) {
                    String user = entry.auth() ? authenticate(exchange) : null;
                    result = entry.route().handle(new Call(user, matcher, body));
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new Failure(404, "No such endpoint");
            }
            pdf = result instanceof byte[] ? (byte[]) result : null;
            reply = result == null || pdf != null ? "" : GSON.toJson(result);
            code = result == null ? 204 : 200;
        } catch (Failure failure) {
            code = failure.code;
            JsonObject error = new JsonObject();
            error.addProperty("message", failure.getMessage());
            reply = error.toString();
        } catch (RuntimeException e) {
            code = 400;
            reply = "{\"message\":\"Bad request\"}";
        }
        byte[] bytes = pdf != null ? pdf : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", pdf != null ? "application/pdf" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
