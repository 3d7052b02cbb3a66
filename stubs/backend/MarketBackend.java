// Small working replacement of the Money Market backend service, written for this project.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.felix.smptrade.net.LoginProof;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Backend auf 127.0.0.1 mit Zustand im Speicher: Anmeldung, Item-Handel ({@link ItemTrade}) und
 * Geldmarkt ({@link Market}). Bezahlt wird nichts: nur die Test-Haken markieren etwas als bezahlt.
 */
public final class MarketBackend {

    /** Alphabet der Money-Market-IDs (ohne 0, 1, I, O). */
    static final String ID_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    static final long CHALLENGE_MS = 2 * 60_000L;

    /** Ein Spieler, angelegt bei der ersten Anmeldung (oder durch einen Test-Haken). */
    static final class Player {
        final String uuid;
        final String smpId;
        String membership = "keine";
        boolean online;
        boolean payoutStarted;
        boolean payoutReady;
        boolean blocked;
        final Map<String, BigInteger> caps = new LinkedHashMap<>();

        Player(String uuid, String smpId) {
            this.uuid = uuid;
            this.smpId = smpId;
        }

        boolean member() { return !"keine".equals(membership); }
    }

    /** Abgelehnte Anfrage: wird als {"error": code} mit dem Status beantwortet. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    /** Ein Aufruf: Pfad-Parameter, Query, Body, angemeldeter Spieler und Zeit. */
    record Call(List<String> params, Map<String, String> query, JsonObject body, Player me, long now) {
        String param(int i) { return params.get(i); }
    }

    final SecureRandom rnd = new SecureRandom();
    final Set<String> admins;
    final Map<String, Player> players = new HashMap<>();
    private final Map<String, Player> bySmpId = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Long> challenges = new HashMap<>();
    private final ItemTrade items = new ItemTrade(this);
    private final Market market = new Market(this);
    private long clockOffset;
    private HttpServer server;

    public MarketBackend(Set<String> adminUuids) {
        this.admins = new TreeSet<>();
        for (String a : adminUuids) if (!a.isBlank()) admins.add(a.trim().toLowerCase());
    }

    /** Startet ein Backend auf 127.0.0.1; Port 0 = freier Port. */
    public static MarketBackend start(int port, Set<String> adminUuids) throws IOException {
        MarketBackend b = new MarketBackend(adminUuids);
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Argumente: [port] [admin-uuids, kommagetrennt]; sonst -Dmoneymarket.admins=... */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String admins = args.length > 1 ? args[1] : System.getProperty("moneymarket.admins", "");
        MarketBackend b = start(port, Set.of(admins.split(",")));
        System.out.println("Backend: " + b.url());
    }

    // ---------------------------------------------------------------- Test-Haken (nur Java)

    /** TEST-HAKEN: Mitgliedschaft als gekauft markieren ("basic", "premium" oder "keine"). */
    public synchronized void markMembership(String uuid, String tier) {
        if (!Set.of("keine", "basic", "premium").contains(tier)) throw new IllegalArgumentException(tier);
        player(uuid).membership = tier;
    }

    /** TEST-HAKEN: Zahlung einer angenommenen Anfrage (nach dem Checkout) als bestaetigt markieren. */
    public synchronized void markPaid(String requestId) {
        market.markPaid(requestId, now());
    }

    /** TEST-HAKEN: Auszahlung des Verkaeufers als eingerichtet markieren. */
    public synchronized void markPayoutReady(String uuid) {
        Player p = player(uuid);
        p.payoutStarted = true;
        p.payoutReady = true;
    }

    /** TEST-HAKEN: die Uhr des Backends vorstellen (Fristen testen). */
    public synchronized void advanceClock(long ms) {
        clockOffset += ms;
    }

    /** Money-Market-ID eines Spielers (fuer Tests), null = unbekannt. */
    public synchronized String smpIdOf(String uuid) {
        Player p = players.get(UUID.fromString(uuid).toString());
        return p == null ? null : p.smpId;
    }

    // ---------------------------------------------------------------- HTTP

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject out;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                out = route(ex, raw);
            }
        } catch (Fail f) {
            status = f.status;
            out = obj("error", f.code);
        } catch (RuntimeException e) {
            status = 400;
            out = obj("error", "ungueltige_anfrage");
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject route(HttpExchange ex, String raw) {
        long now = now();
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith("/v1/")) throw new Fail(404, "nicht_gefunden");
        // Ids in the path become "*" in the route key and are passed on as parameters.
        List<String> params = new ArrayList<>();
        List<String> key = new ArrayList<>();
        String prev = "";
        for (String part : path.substring(4).split("/", -1)) {
            boolean param = part.matches("[0-9]{1,18}|MM-[" + ID_CHARS + "]{10}") || prev.equals("memberships");
            if (param) params.add(part);
            key.add(param ? "*" : part);
            prev = part;
        }
        String route = ex.getRequestMethod() + " " + String.join("/", key);
        if (route.equals("POST auth/challenge")) return challenge(now);
        if (route.equals("POST auth/login")) return login(raw, now);
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String token = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
        Player me = players.get(tokens.getOrDefault(token, ""));
        if (me == null) throw new Fail(401, "nicht_angemeldet");
        JsonObject body = raw.isBlank() ? new JsonObject() : parseBody(raw);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Call c = new Call(params, query, body, me, now);
        if (route.equals("GET me")) return obj("smpId", me.smpId);
        if (route.equals("POST auth/logout")) {
            tokens.remove(token);
            me.online = false;
            return new JsonObject();
        }
        market.sweep(now);
        JsonObject r = route.startsWith("GET market/") || route.startsWith("POST market/")
                ? market.route(route.substring(route.indexOf(' ') + 8), route.substring(0, route.indexOf(' ')), c)
                : items.route(route, c);
        if (r == null) throw new Fail(404, "nicht_gefunden");
        return r;
    }

    private static JsonObject parseBody(String raw) {
        JsonElement e = JsonParser.parseString(raw);
        if (!e.isJsonObject()) throw new Fail(400, "ungueltige_anfrage");
        return e.getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---------------------------------------------------------------- Anmeldung

    private JsonObject challenge(long now) {
        challenges.values().removeIf(exp -> exp < now);
        String c = random(24);
        challenges.put(c, now + CHALLENGE_MS);
        return obj("challenge", c);
    }

    /**
     * Prueft die Challenge-Signatur mit dem mitgeschickten Profilschluessel. Die Mojang-Signatur
     * ueber den Schluessel ist hier nicht pruefbar und wird angenommen (Ersatz fuer die Anmeldung).
     */
    private JsonObject login(String raw, long now) {
        try {
            JsonObject b = parseBody(raw);
            String uuid = b.get("uuid").getAsString();
            String challenge = b.get("challenge").getAsString();
            Long exp = challenges.remove(challenge); // single use, even when the proof fails
            if (exp == null || exp < now || !UUID.fromString(uuid).toString().equals(uuid)
                    || b.get("expiresAt").getAsLong() <= now
                    || Base64.getDecoder().decode(b.get("keySignature").getAsString()).length == 0) {
                throw new Fail(403, "anmeldung_fehlgeschlagen");
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(b.get("publicKey").getAsString())));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(LoginProof.signedText(uuid, challenge));
            if (!sig.verify(Base64.getDecoder().decode(b.get("signature").getAsString()))) {
                throw new Fail(403, "anmeldung_fehlgeschlagen");
            }
            String token = random(32);
            tokens.put(token, player(uuid).uuid);
            return obj("token", token, "smpId", player(uuid).smpId);
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Fail(403, "anmeldung_fehlgeschlagen");
        }
    }

    /** Spieler zur UUID, bei Bedarf neu mit eigener Money-Market-ID. */
    Player player(String uuid) {
        String u = UUID.fromString(uuid).toString();
        return players.computeIfAbsent(u, k -> {
            String id;
            do id = newId(); while (bySmpId.containsKey(id));
            Player p = new Player(k, id);
            bySmpId.put(id, p);
            return p;
        });
    }

    Player bySmpId(String smpId) {
        return bySmpId.get(smpId);
    }

    boolean admin(Player p) {
        return admins.contains(p.uuid);
    }

    /** MM- + 10 Zeichen aus {@link #ID_CHARS}. */
    String newId() {
        StringBuilder sb = new StringBuilder("MM-");
        for (int i = 0; i < 10; i++) sb.append(ID_CHARS.charAt(rnd.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    String random(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---------------------------------------------------------------- JSON-Helfer

    /** JSON-Objekt aus Schluessel/Wert-Paaren; null wird zu JSON null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Boolean bo) o.addProperty(k, bo);
            else if (v instanceof Number n) o.addProperty(k, n);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
