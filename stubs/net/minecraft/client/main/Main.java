// Stands in for the Minecraft client's start (the host), written for this project: it loads the
// mod's client entrypoints, runs the client loop at 20 ticks a second on the "Render thread" and
// turns input lines (standard input, or Minecraft.input in tests) into game events. Renders nothing.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.ProfileKeyPair;
import net.minecraft.world.entity.player.ProfilePublicKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Main {
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() { };
    private static CommandDispatcher<FabricClientCommandSource> commands;
    private static final Set<String> commandRoots = new HashSet<>();
    private static Screen framedScreen;
    private static int mouseX = -1, mouseY = -1;
    private static int pause;

    private Main() {
    }

    /** start(args, print to stdout) plus a stdin reader; exits with 1 if the client crashed. */
    public static void main(String[] args) throws Exception {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Minecraft client = start(args, stdout::println);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) client.input(line);
            } catch (Exception ignored) {
                // no more input; the client keeps running until stopped
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        client.awaitStop(Long.MAX_VALUE);
        System.exit(client.crash() == null ? 0 : 1);
    }

    /**
     * Starts one client (one per JVM: the mod keeps static state) and returns once its loop runs.
     * Arguments: --gameDir DIR --username NAME --uuid UUID --width W --height H --guiScale N (0 = auto).
     */
    public static Minecraft start(String[] args, Consumer<String> out) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Path gameDir = Path.of(opt.getOrDefault("gameDir", "run")).toAbsolutePath();
        String name = opt.getOrDefault("username", "Player");
        String id = opt.getOrDefault("uuid", "");
        if (id.matches("[0-9a-fA-F]{32}")) id = id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
        UUID uuid = id.isEmpty() ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
                : UUID.fromString(id);
        Window window = new Window(Integer.parseInt(opt.getOrDefault("width", "1920")),
                Integer.parseInt(opt.getOrDefault("height", "1080")), Integer.parseInt(opt.getOrDefault("guiScale", "0")));
        Files.createDirectories(gameDir.resolve("config"));
        FabricLoader.init(gameDir);

        Minecraft client = new Minecraft(gameDir.toFile(), new User(name, uuid), window,
                new ProfileKeyPairManager(Optional.of(keyPair())), out);
        CountDownLatch ready = new CountDownLatch(1);
        Thread thread = new Thread(() -> run(client, ready), "Render thread");
        thread.setDaemon(true);
        thread.start();
        ready.await();
        if (client.crash() != null) throw new IllegalStateException("client start failed", client.crash());
        return client;
    }

    /** A real RSA 2048 pair, valid for 48 hours; the signature is random (no account service here). */
    private static ProfileKeyPair keyPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        byte[] signature = new byte[512];
        new SecureRandom().nextBytes(signature);
        return new ProfileKeyPair(pair.getPrivate(), new ProfilePublicKey(new ProfilePublicKey.Data(
                Instant.now().plus(Duration.ofHours(48)), pair.getPublic(), signature)));
    }

    private static void run(Minecraft client, CountDownLatch ready) {
        try {
            loadMods(client);
            client.gui.setScreen(null); // no world yet: the title screen
            client.log("[host] ready " + client.getUser().getName() + " " + client.getUser().getProfileId() + " "
                    + client.getWindow().getWidth() + "x" + client.getWindow().getHeight() + " gui*"
                    + (int) client.getWindow().getGuiScale() + " " + client.gameDirectory);
        } catch (Throwable e) {
            crash(client, e);
        }
        ready.countDown();
        long next = System.nanoTime();
        try {
            while (client.isRunning()) {
                tick(client);
                client.ticked();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                // When the loop falls behind, the schedule restarts from now and missed ticks are
                // dropped; Minecraft instead runs several ticks in one frame to catch up.
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                else next = System.nanoTime();
            }
        } catch (Throwable e) {
            crash(client, e);
        }
        client.log("[host] stopped");
        client.markStopped();
    }

    private static void crash(Minecraft client, Throwable e) {
        client.log("[crash] " + e);
        e.printStackTrace();
        client.crashed(e);
    }

    /** Calls every "client" entrypoint of every fabric.mod.json on the classpath. */
    private static void loadMods(Minecraft client) throws Exception {
        Enumeration<URL> mods = Main.class.getClassLoader().getResources("fabric.mod.json");
        if (!mods.hasMoreElements()) client.log("[host] no fabric.mod.json on the classpath");
        while (mods.hasMoreElements()) {
            JsonObject mod;
            try (Reader r = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(r).getAsJsonObject();
            }
            JsonObject entry = mod.getAsJsonObject("entrypoints");
            if (entry == null || !entry.has("client")) continue;
            for (JsonElement e : entry.getAsJsonArray("client")) {
                String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                ((ClientModInitializer) Class.forName(cls).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    /** One tick: input lines, queued tasks, tick event, toasts, then one frame of the open screen. */
    private static void tick(Minecraft client) {
        // "screen" shows the last frame, so it never comes after other input in the same tick;
        // "wait N" holds back the following input for N ticks
        if (pause > 0) pause--;
        else for (boolean first = true; client.inputs().peek() != null && pause == 0; first = false) {
            if (!first && client.inputs().peek().strip().equals("screen")) break;
            handle(client, client.inputs().poll());
        }
        client.runTasks();
        // Only the end-of-tick event fires; Fabric also raises a start-of-tick event, and this
        // host never does.
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(client);
        double scale = client.getWindow().getGuiScale();
        client.gui.toastManager().tick(new GuiGraphicsExtractor(scale), client.getWindow().getGuiScaledWidth());
        // Exactly one frame is built per tick, whereas Minecraft renders frames independently of
        // its 20 ticks a second.
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(scale);
        framedScreen = client.gui.screen();
        if (framedScreen != null) framedScreen.extractRenderState(frame, mouseX, mouseY, 1f);
        client.setLastFrame(frame);
    }

    private static void handle(Minecraft client, String line) {
        String in = line.strip();
        if (in.isEmpty()) return;
        if (in.startsWith("/")) {
            command(client, in);
            return;
        }
        String[] p = in.split(" ", 2);
        String arg = p.length > 1 ? p[1] : "";
        Screen screen = client.gui.screen();
        switch (p[0]) {
            case "chat" -> {
                client.log("[server] " + arg);
                // Only the GAME event fires; Fabric first consults ALLOW_GAME and MODIFY_GAME
                // listeners, which never run here.
                for (ClientReceiveMessageEvents.Game l : ClientReceiveMessageEvents.GAME.listeners())
                    l.onReceiveGameMessage(Component.literal(arg), false);
            }
            case "say" -> client.log("[send] " + arg);
            case "join" -> join(client, arg.strip());
            case "hold" -> hold(client, arg.strip());
            case "key" -> {
                Integer code = number(client, arg);
                if (code == null) return;
                if (screen != null) screen.keyPressed(new KeyEvent(code));
                else KeyMapping.press(code);
            }
            case "type" -> {
                if (screen != null) arg.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
            }
            case "click" -> {
                String[] xy = arg.strip().split("\\s+");
                Integer x = number(client, xy[0]), y = xy.length > 1 ? number(client, xy[1]) : null;
                if (x == null || y == null) return;
                double scale = client.getWindow().getGuiScale();
                mouseX = (int) (x / scale);
                mouseY = (int) (y / scale);
                if (screen == null) return;
                MouseButtonEvent click = new MouseButtonEvent(x / scale, y / scale, 0);
                screen.mouseClicked(click, false);
                screen.mouseReleased(click);
            }
            case "close" -> {
                if (screen != null) screen.onClose();
            }
            case "screen" -> {
                client.log("[screen] " + (framedScreen == null ? "none" : framedScreen.getClass().getName()));
                describe(client.lastFrame()).forEach(client::log);
                client.log("[/screen]");
            }
            case "wait" -> {
                Integer ticks = number(client, arg);
                pause = ticks == null ? 0 : Math.max(0, ticks);
            }
            case "quit" -> client.stop();
            default -> client.log("[host] unknown input: " + in);
        }
    }

    private static Integer number(Minecraft client, String s) {
        try {
            return Integer.parseInt(s.strip());
        } catch (NumberFormatException e) {
            client.log("[host] not a number: " + s);
            return null;
        }
    }

    /** A client command through the mod's dispatcher; any other command goes to the server. */
    private static void command(Minecraft client, String line) {
        if (commands == null) {
            client.log("[host] not in a world (join first): " + line);
            return;
        }
        String cmd = line.substring(1);
        if (!commandRoots.contains(cmd.split(" ", 2)[0])) {
            client.log("[send] " + line);
            return;
        }
        try {
            commands.execute(cmd, SOURCE);
        } catch (CommandSyntaxException e) {
            client.gui.hud.getChat().addClientSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
        } catch (RuntimeException e) {
            e.printStackTrace();
            client.gui.hud.getChat().addClientSystemMessage(Component.literal(
                    "An unexpected error occurred trying to execute that command").withStyle(ChatFormatting.RED));
        }
    }

    /** "join ADDRESS" (a server) or "join" (a local world): a player exists, commands are registered. */
    private static void join(Minecraft client, String address) {
        client.joinWorld(address.isEmpty() ? null : new ServerData("Server", address), new LocalPlayer());
        client.gui.setScreen(null);
        commandRoots.clear();
        commands = new CommandDispatcher<>() {
            @Override
            public void register(LiteralArgumentBuilder<FabricClientCommandSource> command) {
                commandRoots.add(command.build().getName());
                super.register(command);
            }
        };
        // The command build context is passed as null, where Fabric hands listeners a real one.
        for (ClientCommandRegistrationCallback l : ClientCommandRegistrationCallback.EVENT.listeners())
            l.register(commands, null);
        client.log("[join] " + (address.isEmpty() ? "local" : address));
        // The packet listener and packet sender are null here, while Fabric supplies both to join
        // listeners.
        for (ClientPlayConnectionEvents.Join l : ClientPlayConnectionEvents.JOIN.listeners()) l.onPlayReady(null, null, client);
    }

    /** "hold ITEM COUNT NAME…" puts that stack in the main hand; "hold" alone empties it. */
    private static void hold(Minecraft client, String arg) {
        if (client.player == null) {
            client.log("[host] no player (join first)");
            return;
        }
        if (arg.isEmpty()) {
            client.player.mainHand = ItemStack.EMPTY;
            return;
        }
        String[] p = arg.split("\\s+", 3);
        Integer count = p.length > 1 ? number(client, p[1]) : Integer.valueOf(1);
        if (count == null) return;
        Identifier item = Identifier.parse(p[0]);
        client.player.mainHand = new ItemStack(new Item(item), count, Component.literal(p.length > 2 ? p[2] : item.path()));
    }

    /**
     * The frame as lines: "[text] X Y W H TEXT" (window coordinates, rounded; pseudo-bold double
     * draws and highlights over a text dropped), then "[icon] X Y W H TEXTURE" for each texture file blitted.
     */
    public static List<String> describe(GuiGraphicsExtractor frame) {
        List<String> lines = new ArrayList<>();
        if (frame == null) return lines;
        List<GuiGraphicsExtractor.Text> kept = new ArrayList<>();
        for (GuiGraphicsExtractor.Text t : frame.texts()) {
            // same text again within 2 units (pseudo-bold, shadows), or a part of a text drawn over it
            if (t.text().isBlank() || kept.stream().anyMatch(k -> Math.abs(k.y() - t.y()) <= 2
                    && (k.text().equals(t.text()) ? Math.abs(k.x() - t.x()) <= 2
                    : k.text().contains(t.text()) && t.x() >= k.x() - 1 && t.x() + t.w() <= k.x() + k.w() + 1)))
                continue;
            kept.add(t);
            lines.add(String.format("[text] %d %d %d %d %s", Math.round(t.x()), Math.round(t.y()),
                    Math.round(t.w()), Math.round(t.h()), t.text()));
        }
        for (GuiGraphicsExtractor.Blit b : frame.blits())
            lines.add(String.format("[icon] %d %d %d %d %s", Math.round(b.x()), Math.round(b.y()),
                    Math.round(b.w()), Math.round(b.h()), b.texture()));
        return lines;
    }
}
