// Small working replacement of the Money Market backend service, written for this project.
package backend;

import backend.MarketBackend.Call;
import backend.MarketBackend.Fail;
import backend.MarketBackend.Player;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.MarketBackend.obj;

/** Item-Handel: Angebote je Server, Bestellungen darauf und Aenderungen seit einer Zeit. */
final class ItemTrade {

    static final int MAX_OPEN = 20;

    private static final class Offer {
        long id;
        Player seller;
        String server, itemId, itemName, status = "offen";
        long amount, price;
    }

    private static final class Order {
        long id;
        Offer offer;
        Player buyer;
        String status = "angefragt";
        long updatedAt;
    }

    private final MarketBackend b;
    private final Map<Long, Offer> offers = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private long nextOffer = 1, nextOrder = 1;

    ItemTrade(MarketBackend b) {
        this.b = b;
    }

    JsonObject route(String route, Call c) {
        return switch (route) {
            case "POST offers" -> obj("offer", json(create(c), c.me()));
            case "GET offers" -> list(c);
            case "DELETE offers/*" -> obj("offer", json(withdraw(c), c.me()));
            case "POST offers/*/orders" -> obj("order", json(order(c), c.me()));
            case "GET orders" -> obj("orders", orders(c.me(), Long.MIN_VALUE));
            case "POST orders/*/accept", "POST orders/*/decline", "POST orders/*/cancel" ->
                    obj("order", json(change(c, route.substring(route.lastIndexOf('/') + 1)), c.me()));
            case "GET updates" -> {
                long since = Long.parseLong(c.query().getOrDefault("since", "0"));
                yield obj("now", c.now(), "updates", orders(c.me(), since));
            }
            default -> null;
        };
    }

    private Offer create(Call c) {
        JsonObject j = c.body();
        Offer o = new Offer();
        o.seller = c.me();
        o.server = text(MarketBackend.str(j, "server"), 253).toLowerCase(Locale.ROOT);
        o.itemId = text(MarketBackend.str(j, "itemId"), 100);
        o.itemName = text(MarketBackend.str(j, "itemName"), 100);
        o.amount = j.get("amount").getAsLong();
        o.price = j.get("price").getAsLong();
        if (o.amount < 1 || o.amount > 100_000 || o.price < 1 || o.price > 1_000_000_000_000L)
            throw new Fail(400, "ungueltige_anfrage");
        long open = offers.values().stream()
                .filter(x -> x.seller == c.me() && "offen".equals(x.status)).count();
        if (open >= MAX_OPEN) throw new Fail(409, "zu_viele_angebote");
        o.id = nextOffer++;
        offers.put(o.id, o);
        return o;
    }

    private static String text(String s, int max) {
        if (s == null || s.isBlank() || s.length() > max) throw new Fail(400, "ungueltige_anfrage");
        return s.trim();
    }

    private JsonObject list(Call c) {
        String server = c.query().get("server");
        if (server == null || server.isBlank()) throw new Fail(400, "ungueltige_anfrage");
        String key = server.trim().toLowerCase(Locale.ROOT);
        boolean mine = "1".equals(c.query().get("mine"));
        JsonArray arr = new JsonArray();
        for (Offer o : offers.values()) {
            if (o.server.equals(key) && "offen".equals(o.status) && (!mine || o.seller == c.me()))
                arr.add(json(o, c.me()));
        }
        return obj("offers", arr);
    }

    private Offer offer(String id) {
        Offer o = offers.get(Long.parseLong(id));
        if (o == null) throw new Fail(404, "nicht_gefunden");
        return o;
    }

    private Offer withdraw(Call c) {
        Offer o = offer(c.param(0));
        if (o.seller != c.me()) throw new Fail(403, "nicht_erlaubt");
        if (!"offen".equals(o.status)) throw new Fail(409, "nicht_mehr_offen");
        o.status = "zurueckgezogen";
        // Waiting buyers hear about it as a declined order.
        for (Order r : orders.values()) {
            if (r.offer == o && "angefragt".equals(r.status)) set(r, "abgelehnt", c.now());
        }
        return o;
    }

    private Order order(Call c) {
        Offer o = offer(c.param(0));
        if (o.seller == c.me()) throw new Fail(409, "eigenes_angebot");
        if (!"offen".equals(o.status)) throw new Fail(409, "nicht_mehr_offen");
        int open = 0;
        for (Order r : orders.values()) {
            if (r.buyer != c.me()) continue;
            if (r.offer == o && ("angefragt".equals(r.status) || "angenommen".equals(r.status)))
                throw new Fail(409, "schon_angefragt");
            if ("angefragt".equals(r.status)) open++;
        }
        if (open >= MAX_OPEN) throw new Fail(409, "zu_viele_bestellungen");
        Order r = new Order();
        r.id = nextOrder++;
        r.offer = o;
        r.buyer = c.me();
        r.updatedAt = c.now();
        orders.put(r.id, r);
        return r;
    }

    private Order change(Call c, String action) {
        Order r = orders.get(Long.parseLong(c.param(0)));
        if (r == null) throw new Fail(404, "nicht_gefunden");
        Player allowed = "cancel".equals(action) ? r.buyer : r.offer.seller;
        if (allowed != c.me()) throw new Fail(403, "nicht_erlaubt");
        if (!"angefragt".equals(r.status)) throw new Fail(409, "nicht_mehr_offen");
        switch (action) {
            case "accept" -> {
                if (!"offen".equals(r.offer.status)) throw new Fail(409, "nicht_mehr_offen");
                r.offer.status = "verkauft";
                set(r, "angenommen", c.now());
                for (Order other : orders.values()) {
                    if (other.offer == r.offer && "angefragt".equals(other.status)) set(other, "abgelehnt", c.now());
                }
            }
            case "decline" -> set(r, "abgelehnt", c.now());
            default -> set(r, "storniert", c.now());
        }
        return r;
    }

    private static void set(Order r, String status, long now) {
        r.status = status;
        r.updatedAt = now;
    }

    /** Bestellungen, bei denen der Spieler Kaeufer oder Verkaeufer ist, geaendert nach {@code since}. */
    private JsonArray orders(Player me, long since) {
        List<Order> mine = new ArrayList<>();
        for (Order r : orders.values()) {
            if ((r.buyer == me || r.offer.seller == me) && r.updatedAt > since) mine.add(r);
        }
        mine.sort((x, y) -> Long.compare(y.id, x.id));
        JsonArray arr = new JsonArray();
        for (Order r : mine) arr.add(json(r, me));
        return arr;
    }

    private static JsonObject json(Offer o, Player me) {
        return obj("id", o.id, "sellerId", o.seller.smpId, "server", o.server, "itemId", o.itemId,
                "itemName", o.itemName, "amount", o.amount, "price", o.price, "status", o.status,
                "mine", o.seller == me);
    }

    private static JsonObject json(Order r, Player me) {
        Offer o = r.offer;
        return obj("id", r.id, "offerId", o.id, "buyerId", r.buyer.smpId, "sellerId", o.seller.smpId,
                "status", r.status, "role", o.seller == me ? "verkaeufer" : "kaeufer",
                "itemName", o.itemName, "amount", o.amount, "price", o.price, "server", o.server);
    }
}
