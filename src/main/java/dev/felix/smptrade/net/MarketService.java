/*
 * Wraps the marketplace HTTP API in typed Java methods for buyers, sellers and admins. Each public
 * method builds a path and an optional Gson body, sends it through the shared AuthedCaller, and
 * turns the JSON reply into immutable records. Parsing goes through the private helpers request,
 * requests, server, row, str and big, so a Request has the same shape whether it comes from a
 * buyer, seller, admin or sync call. Request IDs pass checkId before they go into a path, query
 * values pass enc, and payment or Stripe links are returned only after a prefix and character
 * check. The only state is the caller, so calls need no particular order.
 */
package dev.felix.smptrade.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client fuer die Marktplatz-API: Anfragen von Kaeufern, Uebernahme durch
 * Verkaeufer, Zahlung, Auszahlung, Statistiken und Admin-Entscheidungen.
 */
public final class MarketService {

    /**
     * Every API call and the login state go through this one caller; the class keeps nothing else
     * between calls.
     */
    private final AuthedCaller caller;

    public MarketService(AuthedCaller caller) {
        this.caller = caller;
    }

    /**
     * Delegates to the shared caller, so it reports the same login that every API method here
     * uses.
     */
    public boolean hasLogin() {
        return caller.hasLogin();
    }

    /** Ein Server des Marktplatzes (Name + welche Mengen zulaessig sind). */
    public record ServerInfo(String id, String name, List<String> addresses,
                             long priceCents, BigInteger perAmount, BigInteger minAmount,
                             BigInteger maxAmount, long maxPriceCents, int feePercent,
                             List<BigInteger> quickAmounts, String payInPattern,
                             String payOutPattern) {}

    /** Die veroeffentlichte Marktplatz-Konfiguration. */
    public record Config(List<ServerInfo> servers, int defaultFeePercent, int requestTtlSeconds,
                         int premiumHeadstartSeconds, int maxOpenRequests,
                         long basicCents, long premiumCents,
                         boolean paymentsEnabled, boolean paymentsTestMode,
                         int payMinutes, int deliveryMinutes) {
        /**
         * Linear search by id: the first match wins if ids repeat, and the result is null when
         * nothing matches, so callers must handle null.
         */
        public ServerInfo server(String id) {
            for (ServerInfo s : servers) if (s.id().equals(id)) return s;
            return null;
        }
    }

    /**
     * Required keys such as servers, memberships, defaultFeePercent or paymentsEnabled throw from
     * Gson access when absent, while paymentsTestMode, payMinutes and deliveryMinutes have
     * fallbacks.
     */
    public Config config() throws Exception {
        JsonObject j = caller.call("GET", "/v1/market/config", null);
        List<ServerInfo> servers = new ArrayList<>();
        for (JsonElement e : j.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            servers.add(server(s));
        }
        // A tier missing from the memberships list leaves its price at 0 cents.
        long basic = 0;
        long premium = 0;
        for (JsonElement e : j.getAsJsonArray("memberships")) {
            JsonObject m = e.getAsJsonObject();
            // Tiers other than basic and premium are ignored; if a tier appears twice, the later
            // entry overwrites the earlier price.
            if ("basic".equals(m.get("tier").getAsString())) basic = m.get("priceCents").getAsLong();
            if ("premium".equals(m.get("tier").getAsString())) premium = m.get("priceCents").getAsLong();
        }
        // The fallbacks are false for test mode, 10 pay minutes and 30 delivery minutes, used only
        // when the key is absent.
        return new Config(servers, j.get("defaultFeePercent").getAsInt(),
                j.get("requestTtlSeconds").getAsInt(), j.get("premiumHeadstartSeconds").getAsInt(),
                j.get("maxOpenRequests").getAsInt(), basic, premium,
                j.get("paymentsEnabled").getAsBoolean(),
                j.has("paymentsTestMode") && j.get("paymentsTestMode").getAsBoolean(),
                j.has("payMinutes") ? j.get("payMinutes").getAsInt() : 10,
                j.has("deliveryMinutes") ? j.get("deliveryMinutes").getAsInt() : 30);
    }

    /** Eine Anfrage, wie die API sie zurueckgibt. */
    public record Request(String id, String serverId, String serverName, BigInteger amount,
                          long priceCents, long feeCents, long payoutCents, int feePercent,
                          String status, String paymentStatus, String deliveryStatus,
                          String buyerId, String sellerId, String role,
                          long createdAt, long expiresAt, long remainingSeconds,
                          String deliveryName, long payRemainingSeconds, String sellerName,
                          String sellerProof, String buyerProof) {

        /** Angenommen, aber noch nicht bezahlt, und die Zahlfrist laeuft noch. */
        public boolean isAwaitingPayment() {
            // Needs a strictly positive pay window: status angenommen with paymentStatus offen but
            // payRemainingSeconds 0 gives false. request() sets 0 when the field is missing.
            return "angenommen".equals(status) && !"bestaetigt".equals(paymentStatus)
                    && payRemainingSeconds > 0;
        }

        /** Bezahlt und uebernommen (auch bei gemeldetem Problem). */
        public boolean isPaidAndTaken() {
            // A request in status problem still counts as paid and taken as long as the payment is
            // bestaetigt.
            return ("angenommen".equals(status) || "problem".equals(status))
                    && "bestaetigt".equals(paymentStatus);
        }

        /** Offen zur Annahme. */
        public boolean isOpen() { return "offen".equals(status); }

        /** Zahlung noch offen. */
        public boolean isUnpaid() { return "zahlung_offen".equals(status); }

        /** Darf der Kaeufer abbrechen? */
        public boolean canCancel() { return isOpen() || isUnpaid() || isAwaitingPayment(); }

        /** Als geliefert markiert (auch bei gemeldetem Problem). */
        public boolean isDelivered() {
            // Checks deliveryStatus, not payment, so it can be true for either angenommen or
            // problem.
            return ("angenommen".equals(status) || "problem".equals(status))
                    && "geliefert".equals(deliveryStatus);
        }
    }

    /** Bezahl-Ziel fuer Stripe Checkout. */
    public record Checkout(String paymentId, String url, boolean testMode) {}

    /** Neu angelegte Anfrage und die Zahl der Verkaeufer, die gerade online sind. */
    public record Created(Request request, int sellersOnline) {}

    /** Legt eine Anfrage an. */
    public Created createRequest(String serverId, String address, boolean manual, BigInteger amount)
            throws Exception {
        // A null address is sent as an empty string rather than omitted. A null amount throws at
        // toString before any call is made.
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("address", address == null ? "" : address);
        body.addProperty("manual", manual);
        // The amount goes out as a decimal string, so BigInteger values larger than a JSON number
        // can hold keep every digit.
        body.addProperty("amount", amount.toString());
        JsonObject j = caller.call("POST", "/v1/market/requests", body);
        // sellersOnline is required in the reply; without it the Gson access throws after the
        // request has already been created on the server.
        return new Created(request(j.getAsJsonObject("request")), j.get("sellersOnline").getAsInt());
    }

    /**
     * Startet die Zahlung einer Anfrage. Der Lieferungsname muss ein gueltiger
     * Minecraft-Spielername sein.
     */
    public Checkout checkoutRequest(String id, String deliveryName,
                                    boolean confirmAdult, boolean acceptRules)
            throws Exception {
        // Checked locally before any network call: 3 to 16 ASCII letters, digits or underscores,
        // so "Steve_01" passes while "ab" or "Max Mustermann" throw.
        if (deliveryName == null || !deliveryName.matches("^[A-Za-z0-9_]{3,16}$"))
            throw new IllegalArgumentException("Ungueltiger Name");
        JsonObject body = new JsonObject();
        body.addProperty("deliveryName", deliveryName);
        body.addProperty("confirmAdult", confirmAdult);
        body.addProperty("acceptRules", acceptRules);
        // checkId throws before sending if the ID does not match the expected format, so no
        // malformed path segment reaches the API.
        JsonObject j = caller.call("POST", "/v1/market/requests/" + checkId(id)
                + "/checkout", body);
        String url = j.get("checkoutUrl").getAsString();
        // The URL from the reply is returned only if isCheckoutUrl accepts it; otherwise the
        // caller gets an exception instead of a link.
        if (!isCheckoutUrl(url)) throw new IllegalStateException("Unerwartete Bezahl-Adresse");
        // testMode falls back to false when the reply leaves it out.
        return new Checkout(j.get("paymentId").getAsString(), url,
                j.has("testMode") && j.get("testMode").getAsBoolean());
    }

    /**
     * Nur Stripe-Checkout-Adressen unter 2000 Zeichen, ohne Leer- und
     * Steuerzeichen, Anfuehrungszeichen, spitze Klammern oder Backslash.
     */
    public static boolean isCheckoutUrl(String url) {
        // Null gives false rather than an exception. The length limit allows at most 1999 chars,
        // and the character test rejects space and every code unit up to 0x20 as well as the
        // listed characters. Other non-ASCII characters pass.
        return url != null
                && url.startsWith("https://checkout.stripe.com/")
                && url.length() < 2000
                && url.chars().noneMatch(c -> c <= 0x20 || c == '"' || c == '<'
                        || c == '>' || c == '\\');
    }

    /** Eigene Anfragen als Kaeufer. */
    public List<Request> myRequests() throws Exception {
        // The reply must contain a requests array; each entry is parsed by request() in the order
        // the API sent it.
        return requests(caller.call("GET", "/v1/market/requests/mine", null)
                .getAsJsonArray("requests"));
    }

    /** Kaeufer bricht eine Anfrage ab. */
    public Request cancel(String id) throws Exception {
        // Sends no body; the updated request comes back under the request key.
        JsonObject j = caller.call("POST", "/v1/market/requests/" + checkId(id) + "/cancel", null);
        return request(j.getAsJsonObject("request"));
    }

    /** Kaeufer bestaetigt den Empfang. */
    public Request received(String id) throws Exception {
        // Short form without a proof: auto is false and no shown text is sent.
        return received(id, false, null);
    }

    /** Kaeufer bestaetigt den Empfang, optional mit Nachweis ({@code auto}, {@code shown}). */
    public Request received(String id, boolean auto, String shown) throws Exception {
        // The proof body is always sent, even when it only carries auto=false.
        JsonObject j = caller.call("POST", "/v1/market/requests/" + checkId(id) + "/received",
                proof(auto, shown));
        return request(j.getAsJsonObject("request"));
    }

    /**
     * auto is always present in the body, while shown is left out entirely when null rather than
     * sent as JSON null.
     */
    private static JsonObject proof(boolean auto, String shown) {
        JsonObject body = new JsonObject();
        body.addProperty("auto", auto);
        if (shown != null) body.addProperty("shown", shown);
        return body;
    }

    /** Kaeufer meldet ein Problem. */
    public Request problem(String id) throws Exception {
        // Like cancel, this sends no body and parses the returned request.
        JsonObject j = caller.call("POST", "/v1/market/requests/" + checkId(id) + "/problem", null);
        return request(j.getAsJsonObject("request"));
    }

    /** Passende Anfragen samt Kapazitaet und bereits reservierter Menge. */
    public record Available(List<Request> requests, boolean online, String serverId,
                            BigInteger capacity, BigInteger reserved, int hiddenTooBig) {
        /**
         * A missing capacity counts as zero free, and the result never drops below zero: capacity
         * 100 with 150 reserved gives -50, clamped to 0. reserved is never null when the record
         * comes from available().
         */
        public BigInteger free() {
            return capacity == null ? BigInteger.ZERO
                    : capacity.subtract(reserved).max(BigInteger.ZERO);
        }
    }

    /** Anfragen, die zur angegebenen Server-Adresse passen. */
    public Available available(String address) throws Exception {
        // The address goes through enc, so a null address becomes an empty query value and special
        // characters are percent-encoded.
        JsonObject j = caller.call("GET", "/v1/market/requests/available?address=" + enc(address), null);
        // capacity becomes null when absent or not a digit string, reserved falls back to zero in
        // those cases, and hiddenTooBig falls back to 0.
        return new Available(requests(j.getAsJsonArray("requests")),
                j.get("online").getAsBoolean(), str(j, "serverId"), big(str(j, "capacity")),
                big(str(j, "reserved")) == null ? BigInteger.ZERO : big(str(j, "reserved")),
                j.has("hiddenTooBig") ? j.get("hiddenTooBig").getAsInt() : 0);
    }

    /** Anfrage ablehnen. true = eine Reservierung wurde freigegeben. */
    public boolean decline(String id) throws Exception {
        // The result is false when the reply has no released flag.
        JsonObject j = caller.call("POST", "/v1/market/requests/" + checkId(id) + "/decline", null);
        return j.has("released") && j.get("released").getAsBoolean();
    }

    /** Verkaeufer bestaetigt die Lieferung. */
    public Request delivered(String id) throws Exception {
        // Short form without a proof, mirroring received(id).
        return delivered(id, false, null);
    }

    /** Verkaeufer bestaetigt die Lieferung, optional mit Nachweis ({@code auto}, {@code shown}). */
    public Request delivered(String id, boolean auto, String shown) throws Exception {
        // Uses the same proof body as the buyer's confirmation, but on the delivered endpoint.
        JsonObject j = caller.call("POST", "/v1/market/requests/" + checkId(id) + "/delivered",
                proof(auto, shown));
        return request(j.getAsJsonObject("request"));
    }

    /** Verkaeufer uebernimmt eine Anfrage. */
    public Request accept(String id, String address) throws Exception {
        // Accepting without a seller name sends only the address.
        return accept(id, address, null);
    }

    /**
     * Uebernimmt eine Anfrage, optional mit Spielernamen; der Name wird nur
     * mitgeschickt, wenn er ein gueltiger Minecraft-Name ist.
     */
    public Request accept(String id, String address, String sellerName) throws Exception {
        // As in createRequest, a null address is sent as an empty string.
        JsonObject body = new JsonObject();
        body.addProperty("address", address == null ? "" : address);
        // An invalid name is quietly left out rather than rejected, unlike checkoutRequest, which
        // throws on a bad name.
        if (sellerName != null && sellerName.matches("^[A-Za-z0-9_]{3,16}$"))
            body.addProperty("sellerName", sellerName);
        JsonObject j = caller.call("POST", "/v1/market/requests/" + checkId(id) + "/accept", body);
        return request(j.getAsJsonObject("request"));
    }

    /**
     * Meldet die verfuegbare Menge des Verkaeufers fuer einen Server (negativ
     * wird zu 0); liefert den Wert zurueck, den der Server gespeichert hat.
     */
    public BigInteger setCapacity(String serverId, BigInteger available) throws Exception {
        // A null available throws locally before the call.
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        // Negative values are clamped before sending: -5 is sent as "0", and 42 as "42".
        body.addProperty("available", available.max(BigInteger.ZERO).toString());
        // The returned value is null if the reply's capacity is missing or not a plain digit
        // string.
        return big(str(caller.call("POST", "/v1/market/seller/capacity", body), "capacity"));
    }

    /** Verkaeufer-Uebersicht. */
    public record Seller(String smpId, String membership, boolean online,
                         List<Request> activeOrders, int historyCount, List<Request> history,
                         Map<String, BigInteger> capacities, long earningsCents, boolean admin,
                         boolean canSell, Long limitCents, boolean blocked,
                         Payout payout) {
        /**
         * Membership here means the canSell flag, not the membership tier, so a blocked or
         * restricted tier can read as non-member.
         */
        public boolean isMember() { return canSell; }
        public boolean isPremium() { return "premium".equals(membership); }
    }

    /** Auszahlungsstand des Verkaeufers. */
    public record Payout(boolean automatic, boolean started, boolean ready,
                         boolean detailsDone, long paidCents, long pendingCents) {
        /**
         * Shared placeholder used when the seller reply has no usable payout object: every flag is
         * false and both amounts are 0.
         */
        public static final Payout NONE = new Payout(false, false, false, false, 0, 0);

        /** Automatische Auszahlung, aber noch nicht eingerichtet. */
        public boolean needsSetup() { return automatic && !ready; }
    }

    /** Laedt die Verkaeufer-Uebersicht. */
    public Seller seller() throws Exception {
        // smpId, membership, online, activeOrders, historyCount and history are required; the
        // remaining keys are optional.
        JsonObject j = caller.call("GET", "/v1/market/seller", null);
        Map<String, BigInteger> caps = new HashMap<>();
        // Without a capacities array the map stays empty. A repeated serverId keeps the later
        // value, and a non-digit available becomes a null map value.
        if (j.has("capacities")) {
            for (JsonElement e : j.getAsJsonArray("capacities")) {
                JsonObject c = e.getAsJsonObject();
                caps.put(c.get("serverId").getAsString(), big(c.get("available").getAsString()));
            }
        }
        // earningsCents defaults to 0, admin and blocked to false, and limitCents to null when
        // absent or JSON null, which is why it is a boxed Long.
        return new Seller(j.get("smpId").getAsString(), j.get("membership").getAsString(),
                j.get("online").getAsBoolean(), requests(j.getAsJsonArray("activeOrders")),
                j.get("historyCount").getAsInt(), requests(j.getAsJsonArray("history")), caps,
                j.has("earningsCents") ? j.get("earningsCents").getAsLong() : 0,
                j.has("admin") && j.get("admin").getAsBoolean(),
                // Fehlt canSell, darf jede Mitgliedschaft (basic/premium) verkaufen.
                j.has("canSell") ? j.get("canSell").getAsBoolean()
                        : ("basic".equals(j.get("membership").getAsString())
                        || "premium".equals(j.get("membership").getAsString())),
                j.has("limitCents") && !j.get("limitCents").isJsonNull()
                        ? j.get("limitCents").getAsLong() : null,
                j.has("blocked") && j.get("blocked").getAsBoolean(),
                payout(j));
    }

    /**
     * Returns NONE when payout is absent or not a JSON object (for example JSON null). Inside the
     * object, missing flags read as false and missing cent values as 0.
     */
    static Payout payout(JsonObject seller) {
        if (!seller.has("payout") || !seller.get("payout").isJsonObject()) return Payout.NONE;
        JsonObject p = seller.getAsJsonObject("payout");
        return new Payout(bool(p, "automatic"), bool(p, "started"), bool(p, "ready"),
                bool(p, "detailsDone"),
                p.has("paidCents") ? p.get("paidCents").getAsLong() : 0,
                p.has("pendingCents") ? p.get("pendingCents").getAsLong() : 0);
    }

    /**
     * An absent key or a JSON null reads as false instead of throwing.
     */
    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    /** Link zur Einrichtung der Auszahlung bei Stripe. */
    public String payoutSetupUrl() throws Exception {
        // Both payout links come from POST calls and are only returned after connectUrl checks
        // them.
        return connectUrl(caller.call("POST", "/v1/market/seller/payout/setup", null));
    }

    /** Link zum Stripe-Dashboard des Verkaeufers. */
    public String payoutDashboardUrl() throws Exception {
        // Same check as the setup link, only a different endpoint.
        return connectUrl(caller.call("POST", "/v1/market/seller/payout/dashboard", null));
    }

    /**
     * A missing or null url key makes str return null, which isConnectUrl rejects, so the method
     * throws instead of returning null.
     */
    private static String connectUrl(JsonObject j) {
        String url = str(j, "url");
        if (!isConnectUrl(url)) throw new IllegalStateException("Unerwartete Stripe-Adresse");
        return url;
    }

    /**
     * Same rules as isCheckoutUrl, but requires the Stripe Connect host prefix.
     */
    public static boolean isConnectUrl(String url) {
        return url != null
                && url.startsWith("https://connect.stripe.com/")
                && url.length() < 2000
                && url.chars().noneMatch(c -> c <= 0x20 || c == '"' || c == '<'
                        || c == '>' || c == '\\');
    }

    /** Online-Status setzen; liefert den neuen Stand. */
    public boolean setOnline(boolean online) throws Exception {
        // Returns the online value from the reply, not the requested one, so the caller sees what
        // the server actually stored.
        JsonObject body = new JsonObject();
        body.addProperty("online", online);
        return caller.call("POST", "/v1/market/seller/status", body).get("online").getAsBoolean();
    }

    /**
     * Verkaeufer-Kennzahlen. {@code serverId} null = alle Server zusammen.
     */
    public record Dashboard(String serverId, BigInteger totalAmount, long revenueCents,
                            Double successRate, int activeOrders, long[] series) {}

    /**
     * With a null server id no query is added; otherwise the id is encoded into serverId. series
     * keeps the API's order. successRate becomes null for a JSON null, while an absent key throws.
     */
    public Dashboard dashboard(String serverIdOrNull) throws Exception {
        String path = "/v1/market/seller/dashboard"
                + (serverIdOrNull != null ? "?serverId=" + enc(serverIdOrNull) : "");
        JsonObject j = caller.call("GET", path, null);
        JsonArray s = j.getAsJsonArray("series");
        long[] series = new long[s.size()];
        for (int i = 0; i < series.length; i++) series[i] = s.get(i).getAsLong();
        Double rate = j.get("successRate").isJsonNull() ? null
                : j.get("successRate").getAsDouble();
        // totalAmount becomes null if it is not a digit string of up to 61 digits.
        return new Dashboard(str(j, "serverId"), big(j.get("totalAmount").getAsString()),
                j.get("revenueCents").getAsLong(), rate, j.get("activeOrders").getAsInt(),
                series);
    }

    /** Auswertung eines Kalenderjahrs nach Monaten. */
    public record Stats(int year, String kind, boolean canSeePlatform,
                        List<String> columns, List<Month> months, Month totals,
                        int pendingCount, long pendingCents, String note) {}

    /**
     * Eine Monatszeile. Die Werte liegen als Liste parallel zu
     * {@link Stats#columns()}, nicht in benannten Feldern.
     */
    public record Month(int month, int count, long[] values) {}

    /**
     * The year is range-checked by statsPath before the call. Month values stay parallel to
     * columns only as far as the API sends them in the same order.
     */
    public Stats stats(int year, boolean platform) throws Exception {
        JsonObject j = caller.call("GET", statsPath(year, platform, false), null);
        List<String> columns = new ArrayList<>();
        for (JsonElement e : j.getAsJsonArray("columns")) columns.add(e.getAsString());
        List<Month> months = new ArrayList<>();
        for (JsonElement e : j.getAsJsonArray("months")) months.add(row(e.getAsJsonObject()));
        // The pending object and its count and cents are required; if any is missing, Gson access
        // throws.
        JsonObject pending = j.getAsJsonObject("pending");
        return new Stats(j.get("year").getAsInt(), str(j, "kind"),
                j.get("canSeePlatform").getAsBoolean(), columns, months,
                row(j.getAsJsonObject("totals")),
                pending.get("count").getAsInt(), pending.get("cents").getAsLong(),
                str(j, "note"));
    }

    /** CSV-Export als Text; der Dateiname wird vor Gebrauch geprueft. */
    public record CsvFile(String filename, String csv) {}

    /**
     * Same path as stats, with format=csv appended.
     */
    public CsvFile statsCsv(int year, boolean platform) throws Exception {
        JsonObject j = caller.call("GET", statsPath(year, platform, true), null);
        String name = str(j, "filename");
        // Allows 1 to 60 lowercase letters, digits or hyphens followed by .csv, so "report-7.csv"
        // passes while names with slashes, uppercase letters or extra dots are rejected.
        if (name == null || !name.matches("[a-z0-9-]{1,60}[.]csv"))
            throw new IllegalStateException("ungueltiger Dateiname");
        return new CsvFile(name, j.get("csv").getAsString());
    }

    /**
     * Shared by stats and statsCsv so both apply the same year range and path layout.
     */
    private static String statsPath(int year, boolean platform, boolean csv) {
        // The range is inclusive, 2020 to 2100; 2019 throws before any network call.
        if (year < 2020 || year > 2100) throw new IllegalArgumentException("Jahr");
        // For example, with platform and csv both set the path is
        // /v1/market/stats/platform?year=<year>&format=csv.
        return "/v1/market/stats" + (platform ? "/platform" : "")
                + "?year=" + year + (csv ? "&format=csv" : "");
    }

    /**
     * Used for both the monthly rows and the totals row. A missing month key becomes 0, while
     * count and values are required.
     */
    private static Month row(JsonObject o) {
        JsonArray v = o.getAsJsonArray("values");
        long[] values = new long[v.size()];
        for (int i = 0; i < values.length; i++) values[i] = v.get(i).getAsLong();
        return new Month(o.has("month") ? o.get("month").getAsInt() : 0,
                o.get("count").getAsInt(), values);
    }

    /** Mitgliedschaft kaufen — liefert die Bezahl-URL. */
    public String checkout(String tier) throws Exception {
        // Only the two known tiers may go into the path; a null tier throws a NullPointerException
        // from equals.
        if (!tier.equals("basic") && !tier.equals("premium"))
            throw new IllegalArgumentException(tier);
        // The tier goes into the path without encoding, which the allowlist above makes possible.
        JsonObject j = caller.call("POST", "/v1/market/memberships/" + tier + "/checkout", null);
        String url = j.get("checkoutUrl").getAsString();
        // The membership link gets the same Checkout URL check as the request checkout.
        if (!isCheckoutUrl(url)) throw new IllegalStateException("Unerwartete Bezahl-Adresse");
        return url;
    }

    /** Eine Problemmeldung aus der Admin-Sicht. */
    public record Problem(Request request, String buyerId, String sellerId,
                          String sellerProof, String sellerShown,
                          String buyerProof, String buyerShown, long problemAt) {}

    /** Problemmeldungen — nur fuer Admins. */
    public List<Problem> problems() throws Exception {
        List<Problem> out = new ArrayList<>();
        // Each problem entry is parsed as a Request from the same object, and the admin-only
        // fields are read beside it.
        for (JsonElement e : caller.call("GET", "/v1/market/admin/problems", null)
                .getAsJsonArray("problems")) {
            JsonObject o = e.getAsJsonObject();
            // problemAt becomes 0 when absent or JSON null; the proof and shown texts become null
            // in those cases.
            out.add(new Problem(request(o), str(o, "buyerId"), str(o, "sellerId"),
                    str(o, "sellerProof"), str(o, "sellerShown"),
                    str(o, "buyerProof"), str(o, "buyerShown"),
                    o.has("problemAt") && !o.get("problemAt").isJsonNull()
                            ? o.get("problemAt").getAsLong() : 0));
        }
        return out;
    }

    /**
     * Admin: "erstatten" oder "abschliessen". {@code fraud} markiert optional
     * Betrug durch eine Seite: "verkaeufer" oder "kaeufer".
     */
    public Request resolve(String id, String decision, String fraud) throws Exception {
        // decision must be one of the two values; a null decision throws a NullPointerException
        // from equals.
        if (!decision.equals("erstatten") && !decision.equals("abschliessen"))
            throw new IllegalArgumentException(decision);
        // fraud may be null, but any other non-null value outside the two sides is rejected before
        // the call.
        if (fraud != null && !fraud.equals("verkaeufer") && !fraud.equals("kaeufer"))
            throw new IllegalArgumentException(fraud);
        JsonObject body = new JsonObject();
        body.addProperty("decision", decision);
        // With no fraud marking, the key is left out of the body rather than sent as null.
        if (fraud != null) body.addProperty("fraud", fraud);
        JsonObject j = caller.call("POST", "/v1/market/admin/requests/" + checkId(id) + "/resolve", body);
        return request(j.getAsJsonObject("request"));
    }

    /**
     * Der Abgleich: eigene Aenderungen seit {@code since}, neue Anfragen und
     * inzwischen vergebene IDs. {@code addressOrNull} = optionale Server-Adresse.
     */
    public record Updates(long now, String serverId, List<Request> myRequests,
                          List<Request> newRequests, List<String> takenIds) {}

    /**
     * A negative since is clamped: -3 is sent as since=0. The address parameter is added only when
     * one is given.
     */
    public Updates updates(long since, String addressOrNull) throws Exception {
        String path = "/v1/market/updates?since=" + Math.max(0, since)
                + (addressOrNull != null ? "&address=" + enc(addressOrNull) : "");
        JsonObject j = caller.call("GET", path, null);
        List<String> taken = new ArrayList<>();
        // takenIds is required; each element is read as a string in the order received.
        for (JsonElement e : j.getAsJsonArray("takenIds")) taken.add(e.getAsString());
        // now is required, serverId may be null, and both request lists are parsed with the same
        // request() helper.
        return new Updates(j.get("now").getAsLong(), str(j, "serverId"),
                requests(j.getAsJsonArray("myRequests")),
                requests(j.getAsJsonArray("newRequests")), taken);
    }

    // ---------------------------------------------------------------- intern

    private static ServerInfo server(JsonObject o) {
        // addresses is required and every entry must be a string primitive.
        List<String> addresses = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("addresses")) addresses.add(e.getAsString());
        List<BigInteger> quick = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("quickAmounts")) {
            // An invalid quick amount is dropped instead of failing the whole server entry.
            BigInteger q = big(e.getAsString());
            if (q != null) quick.add(q);
        }
        // maxAmount is optional and read through str, while perAmount and minAmount must exist but
        // still become null when they are not digit strings.
        return new ServerInfo(o.get("id").getAsString(), o.get("name").getAsString(), addresses,
                o.get("priceCents").getAsLong(), big(o.get("perAmount").getAsString()),
                big(o.get("minAmount").getAsString()), big(str(o, "maxAmount")),
                o.get("maxPriceCents").getAsLong(),
                o.get("feePercent").getAsInt(), quick,
                str(o, "payInPattern"), str(o, "payOutPattern"));
    }

    /**
     * Menge oder null, wenn der Text nicht aus 1 bis 61 Ziffern besteht.
     * Ein kaputtes Stueck in der Liste darf die ganze Liste nicht kippen.
     */
    static BigInteger big(String digits) {
        // No sign or separators are allowed: "007" gives 7, while "-5", "1.5" or a 62-digit string
        // give null.
        return digits != null && digits.matches("^[0-9]{1,61}$") ? new BigInteger(digits) : null;
    }

    /** Gueltige IDs sind {@code MM-} + 10 Zeichen aus Grossbuchstaben und Ziffern (ohne 0, 1, I, O). */
    private static String checkId(String id) {
        if (id == null || !id.matches("^MM-[23456789A-HJ-NP-Z]{10}$"))
            throw new IllegalArgumentException("Ungueltige Anfrage-ID");
        return id;
    }

    private static String enc(String s) {
        // Null becomes an empty value. Encoding is UTF-8 form encoding, so a space turns into "+".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * Keeps the API's order. A non-object element or any faulty entry aborts the whole list with
     * an exception.
     */
    private static List<Request> requests(JsonArray arr) {
        List<Request> out = new ArrayList<>();
        for (JsonElement e : arr) out.add(request(e.getAsJsonObject()));
        return out;
    }

    /**
     * An amount outside the digit rule becomes zero. The other numeric fields, status values and
     * role are required and throw when missing, while the ids, names and proofs may be null.
     */
    private static Request request(JsonObject o) {
        BigInteger amount = big(o.get("amount").getAsString());
        return new Request(o.get("id").getAsString(), str(o, "serverId"), str(o, "serverName"),
                // Eine ungueltige Menge wird zu 0 statt den ganzen Abgleich abzubrechen.
                amount != null ? amount : BigInteger.ZERO,
                o.get("priceCents").getAsLong(),
                o.get("feeCents").getAsLong(), o.get("payoutCents").getAsLong(),
                o.get("feePercent").getAsInt(),
                o.get("status").getAsString(), o.get("paymentStatus").getAsString(),
                o.get("deliveryStatus").getAsString(),
                str(o, "buyerId"), str(o, "sellerId"), o.get("role").getAsString(),
                o.get("createdAt").getAsLong(), o.get("expiresAt").getAsLong(),
                o.get("remainingSeconds").getAsLong(),
                str(o, "deliveryName"), o.has("payRemainingSeconds")
                ? o.get("payRemainingSeconds").getAsLong() : 0, str(o, "sellerName"),
                str(o, "sellerProof"), str(o, "buyerProof"));
    }

    /**
     * An absent key or a JSON null gives null. A numeric primitive yields its text, so big can
     * still parse values the API sends as numbers.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
