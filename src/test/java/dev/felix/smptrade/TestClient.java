package dev.felix.smptrade;

import backend.MarketBackend;

import dev.felix.smptrade.net.AuthedCaller;
import dev.felix.smptrade.net.BackendClient;
import dev.felix.smptrade.net.IdService;
import dev.felix.smptrade.net.LoginProof;
import dev.felix.smptrade.net.MarketService;
import dev.felix.smptrade.net.TokenStore;
import dev.felix.smptrade.net.TradeService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

/**
 * Drives the mod as the start does: the client stand-in with the mod loaded through
 * fabric.mod.json, against the backend replacement on loopback. One client per JVM (the mod
 * keeps static state), so each test class runs in a JVM of its own.
 */
final class TestClient {
    static final String NAME = "Alex";
    static final String UUID_ = uuid(NAME);

    final MarketBackend backend;
    final Minecraft mc;
    final Path dir;
    private final List<String> out;
    private int mark;

    private TestClient(MarketBackend backend, Minecraft mc, Path dir, List<String> out) {
        this.backend = backend;
        this.mc = mc;
        this.dir = dir;
        this.out = out;
    }

    /** Backend and client; {@code firstRun} keeps welcome and tour unseen. */
    static TestClient start(boolean firstRun, boolean admin) throws Exception {
        MarketBackend backend = MarketBackend.start(0, admin ? Set.of(UUID_) : Set.of());
        Path dir = Files.createTempDirectory("moneymarket");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/moneymarket.json"), "{\"backendUrl\": \"" + backend.url() + "\""
                + (firstRun ? "" : ", \"welcomeSeen\": true, \"tourSeen\": true") + "}", StandardCharsets.UTF_8);
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        Minecraft mc = Main.start(new String[] {"--gameDir", dir.toString(), "--username", NAME}, out::add);
        return new TestClient(backend, mc, dir, out);
    }

    /** The number that follows {@code before} in an output line, e.g. "Angebot #" → 7. */
    static long number(String line, String before) {
        return Long.parseLong(line.replaceAll(".*" + before + "(\\d+).*", "$1"));
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Lines typed into the client, one each. */
    void send(String... lines) {
        for (String l : lines) mc.input(l);
    }

    /** The next output line (after the last one found) that contains {@code fragment}. */
    String await(String fragment) {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            synchronized (out) {
                for (int i = mark; i < out.size(); i++) {
                    if (out.get(i).contains(fragment)) {
                        mark = i + 1;
                        return out.get(i);
                    }
                }
            }
            sleep(50);
        }
        throw new AssertionError("no line with \"" + fragment + "\" in:\n" + String.join("\n", lines()));
    }

    /** Output from here on only. */
    void skip() {
        mark = out.size();
    }

    List<String> lines() {
        synchronized (out) { return new ArrayList<>(out.subList(mark, out.size())); }
    }

    /** All texts of the open screen's last frame, one a line. */
    String screenText() {
        GuiGraphicsExtractor frame = mc.lastFrame();
        StringBuilder b = new StringBuilder();
        if (frame != null) for (GuiGraphicsExtractor.Text t : frame.texts()) b.append(t.text()).append('\n');
        return b.toString();
    }

    /** Waits until the open screen draws {@code fragment}. */
    String awaitScreen(String fragment) {
        return awaitTrue(() -> screenText().contains(fragment), "screen text \"" + fragment + "\"");
    }

    String awaitTrue(Supplier<Boolean> check, String what) {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            if (check.get()) return screenText();
            sleep(50);
        }
        throw new AssertionError("no " + what + " in:\n" + screenText() + "\n" + String.join("\n", lines()));
    }

    /** Left click on the middle of the last text drawn as {@code label}. */
    void click(String label) {
        awaitScreen(label);
        GuiGraphicsExtractor.Text hit = null;
        for (GuiGraphicsExtractor.Text t : mc.lastFrame().texts()) if (t.text().equals(label)) hit = t;
        if (hit == null) throw new AssertionError("no text \"" + label + "\" in:\n" + screenText());
        send("click " + Math.round(hit.x() + hit.w() / 2) + " " + Math.round(hit.y() + hit.h() / 2));
    }

    /** Another player, through the mod's own service classes, logged in with a profile key of its own. */
    record Other(String uuid, TradeService trade, MarketService market) {}

    Other other(String name) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair key = gen.generateKeyPair();
        UUID id = UUID.fromString(uuid(name));
        BackendClient client = new BackendClient(backend.url());
        TokenStore tokens = new TokenStore(Files.createTempDirectory("other").resolve("token.json"));
        IdService ids = new IdService(client, tokens, challenge -> LoginProof.create(id,
                key.getPublic().getEncoded(), System.currentTimeMillis() + 3_600_000, new byte[] {1},
                key.getPrivate(), challenge));
        return new Other(id.toString(), new TradeService(client, ids, tokens),
                new MarketService(new AuthedCaller(client, ids, tokens)));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
