// Small working replacement of the Money Market backend service, written for this project.
package backend;

import backend.MarketBackend.Call;
import backend.MarketBackend.Fail;
import backend.MarketBackend.Player;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.ServerMatcher;
import dev.felix.smptrade.net.MarketService.ServerInfo;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static backend.MarketBackend.bool;
import static backend.MarketBackend.obj;
import static backend.MarketBackend.str;

/**
 * Geldmarkt: Kaeufer-Anfragen, Annahme durch Verkaeufer, Zahlung (Stand-in: bleibt unbezahlt),
 * Lieferung, Probleme, Statistik. Ablauf: offen -> angenommen (Zahlfrist) -> bezahlt (nur per
 * Test-Haken) -> geliefert -> abgeschlossen; Fristen laufen in {@link #sweep(long)} ab.
 */
final class Market {

    static final int TTL_SECONDS = 900, HEADSTART_SECONDS = 60, MAX_OPEN_REQUESTS = 3;
    static final int PAY_MINUTES = 10, DELIVERY_MINUTES = 30, DEFAULT_FEE = 10;
    static final long BASIC_CENTS = 499, PREMIUM_CENTS = 999;
    static final int MAX_ACTIVE_ORDERS = 5, MAX_UNPAID_PER_DAY = 3;
    static final long CONFIRM_MS = 24 * 3_600_000L, DAY_MS = 24 * 3_600_000L;
    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    static final String NAME = "^[A-Za-z0-9_]{3,16}$";

    /** Die Server des Marktplatzes; "lokal" passt auf localhost, damit ein lokaler Lauf erkannt wird. */
    static final List<ServerInfo> SERVERS = List.of(
            server("hugosmp", "HugoSMP", List.of("*.hugosmp.example"), 100, "1000000", "100000", null,
                    50_000, 10, "1000000", "5000000", "10000000", "50000000"),
            server("windsmp", "WindSMP", List.of("play.windsmp.example", "windsmp.example"), 50, "10000",
                    "10000", "100000000", 25_000, 8, "100000", "1000000", "10000000"),
            server("donutsmp", "DonutSMP", List.of("*.donutsmp.example"), 100, "10000000", "1000000", null,
                    100_000, 10, "10000000", "100000000", "1000000000"),
            server("lokal", "Lokaler Testserver", List.of("localhost", "127.0.0.1"), 10, "1000", "100",
                    "1000000", 10_000, 10, "1000", "10000", "100000"));

    private static ServerInfo server(String id, String name, List<String> addresses, long priceCents,
                                     String per, String min, String max, long maxPriceCents, int fee,
                                     String... quick) {
        return new ServerInfo(id, name, addresses, priceCents, new BigInteger(per), new BigInteger(min),
                max == null ? null : new BigInteger(max), maxPriceCents, fee,
                List.of(quick).stream().map(BigInteger::new).toList(), null, null);
    }

    /** Eine Kaufanfrage. */
    private static final class Req {
        String id, serverId;
        Player buyer, seller;
        BigInteger amount;
        long price, fee, payout;
        int feePercent;
        String status = "offen", pay = "offen", delivery = "offen";
        long createdAt, openedAt, expiresAt, acceptedAt, paidAt, deliveredAt, doneAt, problemAt, takenAt,
                updatedAt;
        String deliveryName, sellerName, paymentId, sellerProof, sellerShown, buyerProof, buyerShown;
        final Set<Player> declinedBy = new HashSet<>();

        ServerInfo server() { return byId(serverId); }
        boolean paid() { return "bestaetigt".equals(pay); }
        boolean active() { return "angenommen".equals(status); }
    }

    private final MarketBackend b;
    private final Map<String, Req> requests = new LinkedHashMap<>();

    Market(MarketBackend b) {
        this.b = b;
    }

    static ServerInfo byId(String id) {
        for (ServerInfo s : SERVERS) if (s.id().equals(id)) return s;
        return null;
    }

    JsonObject route(String path, String method, Call c) {
        String route = method + " " + path;
        return switch (route) {
            case "GET config" -> config();
            case "POST requests" -> create(c);
            case "GET requests/mine" -> obj("requests", list(c.me(), c.now(), r -> r.buyer == c.me()));
            case "GET requests/available" -> available(c);
            case "POST requests/*/checkout" -> checkout(c);
            case "POST requests/*/cancel" -> one(cancel(c), c);
            case "POST requests/*/received" -> one(received(c), c);
            case "POST requests/*/problem" -> one(problem(c), c);
            case "POST requests/*/accept" -> one(accept(c), c);
            case "POST requests/*/decline" -> obj("released", decline(c));
            case "POST requests/*/delivered" -> one(delivered(c), c);
            case "GET seller" -> seller(c);
            case "POST seller/status" -> status(c);
            case "POST seller/capacity" -> capacity(c);
            case "POST seller/payout/setup" -> payoutUrl(c, true);
            case "POST seller/payout/dashboard" -> payoutUrl(c, false);
            case "GET seller/dashboard" -> dashboard(c);
            case "GET stats" -> stats(c, false);
            case "GET stats/platform" -> stats(c, true);
            case "POST memberships/*/checkout" -> membershipCheckout(c);
            case "GET admin/problems" -> problems(c);
            case "POST admin/requests/*/resolve" -> one(resolve(c), c);
            case "GET updates" -> updates(c);
            default -> null;
        };
    }

    private JsonObject one(Req r, Call c) {
        return obj("request", json(r, c.me(), c.now()));
    }

    // ---------------------------------------------------------------- Fristen

    /** Laesst abgelaufene Fristen wirken; jede Aenderung setzt updatedAt. */
    void sweep(long now) {
        for (Req r : requests.values()) {
            if (r.expiresAt == 0 || now < r.expiresAt) continue;
            if ("offen".equals(r.status)) {
                set(r, r.paid() ? "erstattet" : "abgelaufen", now);
            } else if (r.active() && !r.paid()) {
                r.pay = "nicht_bezahlt";
                set(r, "abgelaufen", now);
            } else if (r.active() && !"geliefert".equals(r.delivery)) {
                set(r, "erstattet", now); // paid, but not delivered in time
            } else if (r.active()) {
                r.doneAt = now;
                set(r, "abgeschlossen", now); // delivered, buyer did not answer
            }
        }
    }

    private static void set(Req r, String status, long now) {
        r.status = status;
        r.updatedAt = now;
        if (!"offen".equals(status) && !"angenommen".equals(status)) r.expiresAt = 0;
    }

    void markPaid(String id, long now) {
        sweep(now);
        Req r = requests.get(id);
        if (r == null || r.paymentId == null || r.paid() || !r.active())
            throw new IllegalStateException("nicht bezahlbar: " + id);
        r.pay = "bestaetigt";
        r.paidAt = now;
        r.delivery = "bereit";
        r.expiresAt = now + DELIVERY_MINUTES * 60_000L;
        r.updatedAt = now;
    }

    // ---------------------------------------------------------------- Kaeufer

    private JsonObject config() {
        JsonArray servers = new JsonArray();
        for (ServerInfo s : SERVERS) {
            JsonArray addresses = new JsonArray();
            s.addresses().forEach(addresses::add);
            JsonArray quick = new JsonArray();
            s.quickAmounts().forEach(q -> quick.add(q.toString()));
            servers.add(obj("id", s.id(), "name", s.name(), "addresses", addresses,
                    "priceCents", s.priceCents(), "perAmount", s.perAmount().toString(),
                    "minAmount", s.minAmount().toString(),
                    "maxAmount", s.maxAmount() == null ? null : s.maxAmount().toString(),
                    "maxPriceCents", s.maxPriceCents(), "feePercent", s.feePercent(), "quickAmounts", quick,
                    "payInPattern", s.payInPattern(), "payOutPattern", s.payOutPattern()));
        }
        JsonArray tiers = new JsonArray();
        tiers.add(obj("tier", "basic", "priceCents", BASIC_CENTS));
        tiers.add(obj("tier", "premium", "priceCents", PREMIUM_CENTS));
        return obj("servers", servers, "memberships", tiers, "defaultFeePercent", DEFAULT_FEE,
                "requestTtlSeconds", TTL_SECONDS, "premiumHeadstartSeconds", HEADSTART_SECONDS,
                "maxOpenRequests", MAX_OPEN_REQUESTS, "paymentsEnabled", true, "paymentsTestMode", true,
                "payMinutes", PAY_MINUTES, "deliveryMinutes", DELIVERY_MINUTES);
    }

    private JsonObject create(Call c) {
        Player me = c.me();
        JsonObject j = c.body();
        if (me.blocked) throw new Fail(403, "gesperrt");
        ServerInfo s = byId(str(j, "serverId"));
        if (s == null) throw new Fail(400, "unbekannter_server");
        if (!bool(j, "manual")) {
            ServerInfo at = ServerMatcher.resolve(SERVERS, str(j, "address"));
            if (at == null) throw new Fail(400, "server_nicht_erkannt");
            if (at != s) throw new Fail(400, "falscher_server");
        }
        BigInteger amount = MarketMath.parseAmount(str(j, "amount"));
        if (amount == null) throw new Fail(400, "ungueltige_menge");
        MarketMath.Quote q = MarketMath.quote(s, amount);
        if (!q.ok()) throw new Fail(400, q.error());
        long open = count(r -> r.buyer == me && Set.of("offen", "angenommen", "problem").contains(r.status));
        if (open >= MAX_OPEN_REQUESTS) throw new Fail(409, "zu_viele_anfragen");
        long unpaid = count(r -> r.buyer == me && "nicht_bezahlt".equals(r.pay) && r.updatedAt > c.now() - DAY_MS);
        if (unpaid >= MAX_UNPAID_PER_DAY) throw new Fail(409, "zu_oft_nicht_bezahlt");
        Req r = new Req();
        do r.id = b.newId(); while (requests.containsKey(r.id));
        r.serverId = s.id();
        r.buyer = me;
        r.amount = amount;
        r.price = q.priceCents();
        r.fee = q.feeCents();
        r.payout = q.payoutCents();
        r.feePercent = s.feePercent();
        r.createdAt = r.openedAt = r.updatedAt = c.now();
        r.expiresAt = c.now() + TTL_SECONDS * 1000L;
        requests.put(r.id, r);
        long online = b.players.values().stream()
                .filter(p -> p != me && p.member() && p.online && !p.blocked).count();
        return obj("request", json(r, me, c.now()), "sellersOnline", online);
    }

    private Req req(Call c) {
        Req r = requests.get(c.param(0));
        if (r == null) throw new Fail(404, "nicht_gefunden");
        return r;
    }

    private Req mineAsBuyer(Call c) {
        Req r = req(c);
        if (r.buyer != c.me()) throw new Fail(403, "nicht_erlaubt");
        return r;
    }

    private JsonObject checkout(Call c) {
        Req r = mineAsBuyer(c);
        JsonObject j = c.body();
        if (!bool(j, "confirmAdult") || !bool(j, "acceptRules")) throw new Fail(400, "bestaetigung_fehlt");
        String name = str(j, "deliveryName");
        if (name == null || !name.matches(NAME)) throw new Fail(400, "ungueltiger_name");
        if (r.paid()) throw new Fail(409, "schon_bezahlt");
        if ("offen".equals(r.status)) throw new Fail(409, "noch_kein_verkaeufer");
        if (!r.active()) throw new Fail(409, "nicht_mehr_offen");
        // Billing stand-in: a checkout session is announced, but nothing is ever paid here.
        r.deliveryName = name;
        r.paymentId = "pay_" + b.random(12);
        r.updatedAt = c.now();
        // The session id in this link is random text, so it names no Checkout Session that Stripe
        // created; Stripe serves checkout pages only for sessions made through its API, and this
        // stub makes no such call. The returned paymentId is random too and is not tied to the
        // link.
        return obj("checkoutUrl", "https://checkout.stripe.com/c/pay/cs_test_" + b.random(24),
                "paymentId", r.paymentId, "testMode", true);
    }

    private Req cancel(Call c) {
        Req r = mineAsBuyer(c);
        if ("offen".equals(r.status)) set(r, r.paid() ? "erstattet" : "storniert", c.now());
        else if (r.active() && !r.paid()) set(r, "storniert", c.now());
        else throw new Fail(409, "nicht_mehr_offen");
        return r;
    }

    private Req received(Call c) {
        Req r = mineAsBuyer(c);
        if ("abgeschlossen".equals(r.status)) return r;
        if (!r.active() || !r.paid()) throw new Fail(409, "nicht_mehr_offen");
        delivered(r, c.now());
        r.buyerProof = bool(c.body(), "auto") ? "auto" : "manuell";
        r.buyerShown = shown(c.body());
        r.doneAt = c.now();
        set(r, "abgeschlossen", c.now());
        return r;
    }

    private Req problem(Call c) {
        Req r = mineAsBuyer(c);
        if ("problem".equals(r.status)) return r;
        if (!r.active() || !r.paid()) throw new Fail(409, "nicht_mehr_offen");
        r.problemAt = c.now();
        set(r, "problem", c.now());
        return r;
    }

    // ---------------------------------------------------------------- Verkaeufer

    private static void member(Player p) {
        if (p.blocked) throw new Fail(403, "gesperrt");
        if (!p.member()) throw new Fail(403, "keine_mitgliedschaft");
    }

    /** Reservierte Menge: angenommene, noch nicht gelieferte Auftraege auf dem Server. */
    private BigInteger reserved(Player p, String serverId) {
        BigInteger sum = BigInteger.ZERO;
        for (Req r : requests.values()) {
            if (r.seller == p && r.active() && r.serverId.equals(serverId) && !"geliefert".equals(r.delivery))
                sum = sum.add(r.amount);
        }
        return sum;
    }

    private BigInteger free(Player p, String serverId) {
        BigInteger cap = p.caps.get(serverId);
        return cap == null ? null : cap.subtract(reserved(p, serverId)).max(BigInteger.ZERO);
    }

    /** Ab wann der Spieler eine offene Anfrage sieht (Premium sofort, sonst nach dem Vorsprung). */
    private static long visibleAt(Req r, Player p) {
        return r.openedAt + ("premium".equals(p.membership) ? 0 : HEADSTART_SECONDS * 1000L);
    }

    /** Offene Anfragen auf dem Server, die der Spieler sehen und annehmen duerfte. */
    private List<Req> offered(Player p, String serverId, long now) {
        List<Req> out = new ArrayList<>();
        for (Req r : requests.values()) {
            if ("offen".equals(r.status) && r.serverId.equals(serverId) && r.buyer != p
                    && !r.declinedBy.contains(p) && visibleAt(r, p) <= now) out.add(r);
        }
        out.sort(Comparator.comparingLong((Req r) -> r.openedAt));
        return out;
    }

    private JsonObject available(Call c) {
        Player me = c.me();
        member(me);
        ServerInfo s = ServerMatcher.resolve(SERVERS, c.query().get("address"));
        JsonArray arr = new JsonArray();
        int tooBig = 0;
        if (s != null) {
            BigInteger free = free(me, s.id());
            for (Req r : offered(me, s.id(), c.now())) {
                if (free != null && r.amount.compareTo(free) > 0) tooBig++;
                else arr.add(json(r, me, c.now()));
            }
        }
        BigInteger cap = s == null ? null : me.caps.get(s.id());
        return obj("requests", arr, "online", me.online, "serverId", s == null ? null : s.id(),
                "capacity", cap == null ? null : cap.toString(),
                "reserved", s == null ? "0" : reserved(me, s.id()).toString(), "hiddenTooBig", tooBig);
    }

    private Req accept(Call c) {
        Player me = c.me();
        member(me);
        Req r = req(c);
        if (r.buyer == me) throw new Fail(409, "eigene_anfrage");
        if (!"offen".equals(r.status))
            throw new Fail(409, Set.of("angenommen", "problem", "abgeschlossen").contains(r.status)
                    ? "schon_vergeben" : "abgelaufen");
        if (r.declinedBy.contains(me)) throw new Fail(409, "abgelehnt");
        if (!me.online) throw new Fail(409, "offline");
        if (!me.payoutReady) throw new Fail(409, "auszahlung_fehlt");
        if (count(x -> x.seller == me && "problem".equals(x.status)) > 0) throw new Fail(409, "offenes_problem");
        ServerInfo at = ServerMatcher.resolve(SERVERS, str(c.body(), "address"));
        if (at == null) throw new Fail(400, "server_nicht_erkannt");
        if (!at.id().equals(r.serverId)) throw new Fail(400, "falscher_server");
        if (visibleAt(r, me) > c.now()) throw new Fail(409, "noch_nicht_sichtbar");
        if (count(x -> x.seller == me && x.active()) >= MAX_ACTIVE_ORDERS) throw new Fail(409, "zu_viele_auftraege");
        BigInteger free = free(me, r.serverId);
        if (free == null || me.caps.get(r.serverId).signum() == 0) throw new Fail(409, "kein_bestand");
        if (r.amount.compareTo(free) > 0) throw new Fail(409, "bestand_zu_klein");
        String name = str(c.body(), "sellerName");
        r.seller = me;
        r.sellerName = name != null && name.matches(NAME) ? name : null;
        r.acceptedAt = r.takenAt = c.now();
        r.delivery = r.paid() ? "bereit" : "offen";
        r.expiresAt = c.now() + (r.paid() ? DELIVERY_MINUTES : PAY_MINUTES) * 60_000L;
        set(r, "angenommen", c.now());
        return r;
    }

    /** Ablehnen einer angebotenen Anfrage oder Zurueckgeben eines eigenen Auftrags (released). */
    private boolean decline(Call c) {
        Player me = c.me();
        Req r = req(c);
        if (r.buyer == me) throw new Fail(409, "eigene_anfrage");
        if (r.seller == me && r.active()) {
            if ("geliefert".equals(r.delivery)) throw new Fail(409, "schon_geliefert");
            r.declinedBy.add(me);
            r.seller = null;
            r.sellerName = null;
            r.delivery = "offen";
            r.openedAt = c.now();
            r.expiresAt = c.now() + TTL_SECONDS * 1000L;
            set(r, "offen", c.now());
            return true;
        }
        if (!"offen".equals(r.status)) throw new Fail(409, "nicht_mehr_offen");
        r.declinedBy.add(me);
        return false;
    }

    private Req delivered(Call c) {
        Req r = req(c);
        if (r.seller != c.me()) throw new Fail(403, "nicht_erlaubt");
        if (!r.active() && !"problem".equals(r.status)) throw new Fail(409, "nicht_mehr_offen");
        if (!r.paid()) throw new Fail(409, "nicht_moeglich");
        if (!"geliefert".equals(r.delivery)) {
            delivered(r, c.now());
            r.sellerProof = bool(c.body(), "auto") ? "auto" : "manuell";
            r.sellerShown = shown(c.body());
        }
        return r;
    }

    /** Lieferung vermerken: die Menge geht vom Bestand des Verkaeufers ab. */
    private static void delivered(Req r, long now) {
        if ("geliefert".equals(r.delivery)) return;
        r.delivery = "geliefert";
        r.deliveredAt = now;
        r.updatedAt = now;
        if (r.active()) r.expiresAt = now + CONFIRM_MS;
        BigInteger cap = r.seller.caps.get(r.serverId);
        if (cap != null) r.seller.caps.put(r.serverId, cap.subtract(r.amount).max(BigInteger.ZERO));
    }

    private static String shown(JsonObject body) {
        String s = str(body, "shown");
        return s == null ? null : s.length() > 40 ? s.substring(0, 40) : s;
    }

    private JsonObject seller(Call c) {
        Player me = c.me();
        List<Req> mine = sorted(r -> r.seller == me);
        JsonArray active = new JsonArray(), history = new JsonArray();
        int historyCount = 0;
        long earnings = 0;
        for (Req r : mine) {
            if (r.active()) active.add(json(r, me, c.now()));
            else if (historyCount++ < 20) history.add(json(r, me, c.now()));
            if ("abgeschlossen".equals(r.status)) earnings += r.payout;
        }
        JsonArray caps = new JsonArray();
        me.caps.forEach((id, v) -> caps.add(obj("serverId", id, "available", v.toString())));
        // Billing stand-in: nothing is ever paid out, everything earned stays pending.
        JsonObject payout = obj("automatic", true, "started", me.payoutStarted, "ready", me.payoutReady,
                "detailsDone", me.payoutReady, "paidCents", 0, "pendingCents", earnings);
        return obj("smpId", me.smpId, "membership", me.membership, "online", me.online,
                "activeOrders", active, "historyCount", historyCount, "history", history, "capacities", caps,
                "earningsCents", earnings, "admin", b.admin(me), "canSell", me.member() && !me.blocked,
                "blocked", me.blocked, "payout", payout);
    }

    private JsonObject status(Call c) {
        Player me = c.me();
        boolean online = bool(c.body(), "online");
        if (online) member(me);
        me.online = online;
        return obj("online", me.online);
    }

    private JsonObject capacity(Call c) {
        Player me = c.me();
        member(me);
        ServerInfo s = byId(str(c.body(), "serverId"));
        if (s == null) throw new Fail(400, "unbekannter_server");
        String v = str(c.body(), "available");
        if (v == null || !v.matches("^[0-9]{1,61}$")) throw new Fail(400, "ungueltige_menge");
        me.caps.put(s.id(), new BigInteger(v));
        return obj("serverId", s.id(), "capacity", me.caps.get(s.id()).toString());
    }

    /** Billing stand-in: links to a made-up payout account; the payout never becomes ready here. */
    private JsonObject payoutUrl(Call c, boolean setup) {
        Player me = c.me();
        member(me);
        if (!setup && !me.payoutStarted) throw new Fail(409, "auszahlung_fehlt");
        me.payoutStarted = true;
        String acct = "acct_" + me.smpId.substring(3).toLowerCase();
        // Both links are put together from the player id and random text without calling Stripe;
        // Stripe issues real Connect onboarding and dashboard links through its API, and those
        // links expire.
        return obj("url", setup ? "https://connect.stripe.com/setup/e/" + acct + "/" + b.random(16)
                : "https://connect.stripe.com/express/" + acct + "/" + b.random(16));
    }

    private JsonObject dashboard(Call c) {
        Player me = c.me();
        if (!me.member()) throw new Fail(403, "keine_mitgliedschaft");
        if (!"premium".equals(me.membership)) throw new Fail(403, "nur_premium");
        String serverId = c.query().get("serverId");
        if (serverId != null && byId(serverId) == null) throw new Fail(400, "unbekannter_server");
        BigInteger total = BigInteger.ZERO;
        long revenue = 0, done = 0, refunded = 0, active = 0;
        long[] series = new long[14];
        LocalDate today = LocalDate.ofInstant(Instant.ofEpochMilli(c.now()), BERLIN);
        for (Req r : requests.values()) {
            if (r.seller != me || serverId != null && !serverId.equals(r.serverId)) continue;
            if (r.active()) active++;
            if ("erstattet".equals(r.status)) refunded++;
            if (!"abgeschlossen".equals(r.status)) continue;
            done++;
            total = total.add(r.amount);
            revenue += r.payout;
            long ago = today.toEpochDay() - LocalDate.ofInstant(Instant.ofEpochMilli(r.doneAt), BERLIN).toEpochDay();
            if (ago >= 0 && ago < 14) series[13 - (int) ago] += r.price;
        }
        JsonArray s = new JsonArray();
        for (long v : series) s.add(v);
        return obj("serverId", serverId, "totalAmount", total.toString(), "revenueCents", revenue,
                "successRate", done + refunded == 0 ? null : 100.0 * done / (done + refunded),
                "activeOrders", active, "series", s);
    }

    // ---------------------------------------------------------------- Statistik

    private JsonObject stats(Call c, boolean platform) {
        Player me = c.me();
        boolean admin = b.admin(me);
        if (platform && !admin) throw new Fail(403, "kein_zugriff");
        int year;
        try {
            year = Integer.parseInt(c.query().getOrDefault("year", ""));
        } catch (NumberFormatException e) {
            throw new Fail(400, "ungueltiges_jahr");
        }
        if (year < 2020 || year > 2100) throw new Fail(400, "ungueltiges_jahr");
        long[][] months = new long[12][4]; // count + three values
        long pendingCount = 0, pendingCents = 0;
        for (Req r : requests.values()) {
            if (r.seller == null || !platform && r.seller != me) continue;
            if (r.active() && !r.paid() && yearOf(r.acceptedAt) == year) {
                pendingCount++;
                pendingCents += platform ? r.price : r.payout;
            }
            // Only confirmed payments count, in the Berlin month of the payment; refunds do not.
            if (!r.paid() || r.status.startsWith("erstatt") || yearOf(r.paidAt) != year) continue;
            long[] m = months[ZonedDateTime.ofInstant(Instant.ofEpochMilli(r.paidAt), BERLIN).getMonthValue() - 1];
            m[0]++;
            m[1] += r.price;
            m[2] += platform ? r.payout : r.fee;
            m[3] += platform ? r.fee : r.payout;
        }
        List<String> columns = platform ? List.of("Umsatz", "Auszahlungen", "Gebühren")
                : List.of("Umsatz", "Gebühr", "Auszahlung");
        if ("csv".equals(c.query().get("format"))) return csv(year, platform, columns, months);
        JsonArray rows = new JsonArray();
        long[] sum = new long[4];
        for (int i = 0; i < 12; i++) {
            rows.add(row(i + 1, months[i]));
            for (int k = 0; k < 4; k++) sum[k] += months[i][k];
        }
        JsonArray cols = new JsonArray();
        columns.forEach(cols::add);
        return obj("year", year, "kind", platform ? "plattform" : "verkaeufer", "canSeePlatform", admin,
                "columns", cols, "months", rows, "totals", row(0, sum),
                "pending", obj("count", pendingCount, "cents", pendingCents),
                "note", "Beträge in Euro, Monat der bestätigten Zahlung (deutsche Zeit). Keine Steuerberatung.");
    }

    private static int yearOf(long ms) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), BERLIN).getYear();
    }

    private static JsonObject row(int month, long[] m) {
        JsonArray v = new JsonArray();
        for (int k = 1; k < 4; k++) v.add(m[k]);
        JsonObject o = obj("count", m[0], "values", v);
        if (month > 0) o.addProperty("month", month);
        return o;
    }

    private static JsonObject csv(int year, boolean platform, List<String> columns, long[][] months) {
        StringBuilder sb = new StringBuilder("Monat;Anzahl;" + String.join(";", columns) + "\n");
        long[] sum = new long[4];
        for (int i = 0; i < 12; i++) {
            sb.append(year).append('-').append(String.format("%02d", i + 1)).append(';').append(months[i][0]);
            for (int k = 1; k < 4; k++) sb.append(';').append(cents(months[i][k]));
            sb.append('\n');
            for (int k = 0; k < 4; k++) sum[k] += months[i][k];
        }
        sb.append("Summe;").append(sum[0]);
        for (int k = 1; k < 4; k++) sb.append(';').append(cents(sum[k]));
        sb.append('\n');
        return obj("filename", "moneymarket-" + year + (platform ? "-plattform" : "-verkaeufe") + ".csv",
                "csv", sb.toString());
    }

    private static String cents(long c) {
        return c / 100 + "," + String.format("%02d", c % 100);
    }

    // ---------------------------------------------------------------- Mitgliedschaft, Admin, Abgleich

    private JsonObject membershipCheckout(Call c) {
        Player me = c.me();
        String tier = c.param(0);
        if (!tier.equals("basic") && !tier.equals("premium")) throw new Fail(404, "nicht_gefunden");
        if (me.membership.equals(tier) || "premium".equals(me.membership)) throw new Fail(409, "schon_mitglied");
        // Billing stand-in: the membership stays as it is until a test marks it bought.
        return obj("checkoutUrl", "https://checkout.stripe.com/c/pay/cs_test_" + b.random(24),
                "paymentId", "pay_" + b.random(12), "testMode", true);
    }

    private JsonObject problems(Call c) {
        if (!b.admin(c.me())) throw new Fail(403, "kein_zugriff");
        JsonArray arr = new JsonArray();
        for (Req r : sorted(r -> "problem".equals(r.status))) {
            JsonObject o = json(r, c.me(), c.now());
            o.addProperty("sellerShown", r.sellerShown);
            o.addProperty("buyerShown", r.buyerShown);
            o.addProperty("problemAt", r.problemAt);
            arr.add(o);
        }
        return obj("problems", arr);
    }

    private Req resolve(Call c) {
        if (!b.admin(c.me())) throw new Fail(403, "kein_zugriff");
        Req r = req(c);
        String decision = str(c.body(), "decision");
        String fraud = str(c.body(), "fraud");
        if (!"erstatten".equals(decision) && !"abschliessen".equals(decision)
                || fraud != null && !fraud.equals("verkaeufer") && !fraud.equals("kaeufer"))
            throw new Fail(400, "ungueltige_anfrage");
        if (!"problem".equals(r.status)) throw new Fail(409, "nicht_mehr_offen");
        if ("verkaeufer".equals(fraud)) r.seller.blocked = true;
        if ("kaeufer".equals(fraud)) r.buyer.blocked = true;
        if ("abschliessen".equals(decision)) r.doneAt = c.now();
        set(r, "erstatten".equals(decision) ? "erstattet" : "abgeschlossen", c.now());
        return r;
    }

    private JsonObject updates(Call c) {
        Player me = c.me();
        long since = Long.parseLong(c.query().getOrDefault("since", "0"));
        String address = c.query().get("address");
        ServerInfo s = address == null ? null : ServerMatcher.resolve(SERVERS, address);
        JsonArray fresh = new JsonArray(), taken = new JsonArray();
        BigInteger free = s == null ? null : free(me, s.id());
        if (free != null && me.member() && me.online && !me.blocked) {
            for (Req r : offered(me, s.id(), c.now())) {
                if (visibleAt(r, me) > since && r.amount.compareTo(free) <= 0) fresh.add(json(r, me, c.now()));
            }
        }
        for (Req r : requests.values()) {
            if (r.takenAt > since && r.seller != null && r.seller != me && (s == null || r.serverId.equals(s.id())))
                taken.add(r.id);
        }
        return obj("now", c.now(), "serverId", s == null ? null : s.id(),
                "myRequests", list(me, c.now(), r -> r.buyer == me && r.updatedAt > since),
                "newRequests", fresh, "takenIds", taken);
    }

    // ---------------------------------------------------------------- JSON

    private long count(Predicate<Req> p) {
        return requests.values().stream().filter(p).count();
    }

    /** Neueste zuerst. */
    private List<Req> sorted(Predicate<Req> p) {
        List<Req> out = new ArrayList<>(requests.values().stream().filter(p).toList());
        out.sort(Comparator.comparingLong((Req r) -> r.updatedAt).thenComparingLong(r -> r.createdAt).reversed());
        return out;
    }

    private JsonArray list(Player me, long now, Predicate<Req> p) {
        JsonArray arr = new JsonArray();
        for (Req r : sorted(p)) arr.add(json(r, me, now));
        return arr;
    }

    /**
     * Die Anfrage aus Sicht des Spielers. Der Liefername geht an den Verkaeufer erst nach der
     * Zahlung, der Spielername des Verkaeufers an den Kaeufer erst nach der Annahme.
     */
    private JsonObject json(Req r, Player me, long now) {
        boolean admin = b.admin(me) && r.buyer != me && r.seller != me;
        String role = r.buyer == me ? "kaeufer" : admin ? "admin" : "verkaeufer";
        boolean seesName = r.buyer == me || admin || r.seller == me && r.paid();
        long remaining = r.expiresAt == 0 ? 0 : Math.max(0, (r.expiresAt - now) / 1000);
        return obj("id", r.id, "serverId", r.serverId, "serverName", r.server().name(),
                "amount", r.amount.toString(), "priceCents", r.price, "feeCents", r.fee,
                "payoutCents", r.payout, "feePercent", r.feePercent, "status", r.status,
                "paymentStatus", r.pay, "deliveryStatus", r.delivery, "buyerId", r.buyer.smpId,
                "sellerId", r.seller == null ? null : r.seller.smpId, "role", role,
                "createdAt", r.createdAt, "expiresAt", r.expiresAt, "remainingSeconds", remaining,
                "deliveryName", seesName ? r.deliveryName : null,
                "payRemainingSeconds", r.active() && !r.paid() ? remaining : 0,
                "sellerName", r.seller == me || r.buyer == me || admin ? r.sellerName : null,
                "sellerProof", r.sellerProof, "buyerProof", r.buyerProof);
    }
}
