/*
 * Wraps the trading backend's REST endpoints for offers and orders. Each public method builds a
 * path (and for createOffer a JSON body), sends it through the shared AuthedCaller, and turns the
 * named member of the reply into Offer, Order or Updates records. All requests go through the one
 * private call helper, so every endpoint reaches the backend the same way. Parsing is strict: the
 * static offer and order mappers read each expected field directly, so a reply lacking one throws
 * instead of yielding a partial record. updates is meant to be polled, passing the previous
 * reply's now back as since.
 */
package dev.felix.smptrade.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Marktplatz hinter eingeloggtem Konto: einstellen, kaufen, annehmen/ablehnen,
 * abbrechen und Ereignisse abfragen.
 */
public final class TradeService {

    /** Ein Angebot. {@code mine} = vom eingeloggten Spieler eingestellt. */
    public record Offer(long id, String sellerId, String server, String itemId, String itemName,
                        long amount, long price, String status, boolean mine) {}

    /**
     * Eine Bestellung. {@code role} ist aus Sicht des eingeloggten Spielers,
     * "verkaeufer" heißt: er verkauft.
     */
    public record Order(long id, long offerId, String buyerId, String sellerId, String status,
                        String role, String itemName, long amount, long price, String server) {
        /** true, wenn der eingeloggte Spieler bei dieser Bestellung der Verkäufer ist. */
        public boolean iAmSeller() { return "verkaeufer".equals(role); }
    }

    /** Antwort von {@link #updates(long)}: {@code now} ist die neue Abfrage-Marke. */
    public record Updates(long now, List<Order> orders) {}

    /**
     * The single route to the backend: every endpoint method and hasLogin delegate to it.
     */
    private final AuthedCaller caller;

    public TradeService(BackendClient backend, IdService ids, TokenStore tokens) {
        this.caller = new AuthedCaller(backend, ids, tokens);
    }

    public Offer createOffer(String server, String itemId, String itemName, long amount, long price) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("server", server);
        body.addProperty("itemId", itemId);
        body.addProperty("itemName", itemName);
        body.addProperty("amount", amount);
        body.addProperty("price", price);
        // Only the reply's offer member is read; if it is absent, getAsJsonObject yields null and
        // the mapper fails with a NullPointerException.
        return offer(call("POST", "/v1/offers", body).getAsJsonObject("offer"));
    }

    public List<Offer> listOffers(String server, boolean onlyMine) throws Exception {
        // The server name is URL-encoded so spaces or ampersands cannot break the query, e.g. "my
        // smp" becomes "my+smp"; mine=1 is appended only when onlyMine is true.
        String path = "/v1/offers?server=" + URLEncoder.encode(server, StandardCharsets.UTF_8)
                + (onlyMine ? "&mine=1" : "");
        List<Offer> out = new ArrayList<>();
        for (JsonElement e : call("GET", path, null).getAsJsonArray("offers")) {
            out.add(offer(e.getAsJsonObject()));
        }
        return out;
    }

    public void withdrawOffer(long offerId) throws Exception {
        // The reply is discarded; nothing from it is returned to the caller.
        call("DELETE", "/v1/offers/" + offerId, null);
    }

    public Order order(long offerId) throws Exception {
        // No body is sent; the offer id in the path is the only input.
        return order(call("POST", "/v1/offers/" + offerId + "/orders", null).getAsJsonObject("order"));
    }

    public List<Order> myOrders() throws Exception {
        return orders(call("GET", "/v1/orders", null).getAsJsonArray("orders"));
    }

    public Order accept(long orderId) throws Exception {
        // accept, decline and cancel differ only in the last path segment and each returns the
        // order object found in the reply.
        return order(call("POST", "/v1/orders/" + orderId + "/accept", null).getAsJsonObject("order"));
    }

    public Order decline(long orderId) throws Exception {
        return order(call("POST", "/v1/orders/" + orderId + "/decline", null).getAsJsonObject("order"));
    }

    public Order cancel(long orderId) throws Exception {
        return order(call("POST", "/v1/orders/" + orderId + "/cancel", null).getAsJsonObject("order"));
    }

    /** Ereignisse, die nach {@code since} entstanden sind. {@code now} dient als neue Marke. */
    public Updates updates(long since) throws Exception {
        // A negative since is clamped, e.g. -5 is sent as since=0.
        JsonObject json = call("GET", "/v1/updates?since=" + Math.max(0, since), null);
        // The orders are read from the updates array, using the same mapper as myOrders.
        return new Updates(json.get("now").getAsLong(), orders(json.getAsJsonArray("updates")));
    }

    public boolean hasLogin() { return caller.hasLogin(); }

    /**
     * A null body is passed on unchanged for GET, DELETE and bodiless POST requests.
     */
    private JsonObject call(String method, String path, JsonObject body) throws Exception {
        return caller.call(method, path, body);
    }

    private static List<Order> orders(JsonArray arr) {
        List<Order> out = new ArrayList<>();
        // Keeps the array's order; an empty array gives an empty list.
        for (JsonElement e : arr) out.add(order(e.getAsJsonObject()));
        return out;
    }

    private static Offer offer(JsonObject o) {
        // Each field is read with no default, so a missing or JSON-null field throws.
        return new Offer(o.get("id").getAsLong(), o.get("sellerId").getAsString(),
                o.get("server").getAsString(), o.get("itemId").getAsString(), o.get("itemName").getAsString(),
                o.get("amount").getAsLong(), o.get("price").getAsLong(),
                o.get("status").getAsString(), o.get("mine").getAsBoolean());
    }

    private static Order order(JsonObject o) {
        // role is stored exactly as sent and is only interpreted by iAmSeller.
        return new Order(o.get("id").getAsLong(), o.get("offerId").getAsLong(),
                o.get("buyerId").getAsString(), o.get("sellerId").getAsString(),
                o.get("status").getAsString(), o.get("role").getAsString(), o.get("itemName").getAsString(),
                o.get("amount").getAsLong(), o.get("price").getAsLong(), o.get("server").getAsString());
    }
}
