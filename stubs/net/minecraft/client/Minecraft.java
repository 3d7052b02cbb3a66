// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.TextInputManager;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

/**
 * The client's state. It renders nothing; the host start (net.minecraft.client.main.Main) runs its
 * loop and feeds it input. Everything it shows is printed as one plain line each via {@link #log}.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public LocalPlayer player;

    private final User user;
    private final Window window;
    private final ProfileKeyPairManager keys;
    private final TextureManager textures = new TextureManager();
    private final SoundManager sounds = new SoundManager(this);
    private final TextInputManager textInput = new TextInputManager();
    private final Consumer<String> out;
    private ServerData currentServer;
    private boolean localServer;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Queue<String> inputs = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile GuiGraphicsExtractor lastFrame;
    private volatile Throwable crash;
    private long ticks;
    private final CountDownLatch stopped = new CountDownLatch(1);

    public Minecraft(File gameDirectory, User user, Window window, ProfileKeyPairManager keys,
                     Consumer<String> out) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.window = window;
        this.keys = keys;
        this.out = out;
        this.gui = new Gui(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the task on the client thread at the start of the next tick; callable from any thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void schedule(Runnable task) {
        tasks.add(task);
    }

    public void stop() {
        running = false;
    }

    public User getUser() {
        return user;
    }

    public ProfileKeyPairManager getProfileKeyPairManager() {
        return keys;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean isLocalServer() {
        return localServer;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textures;
    }

    public SoundManager getSoundManager() {
        return sounds;
    }

    public TextInputManager textInputManager() {
        return textInput;
    }

    // --- for the host start and for tests ---

    /** Prints one output line (chat, toast, link, sound, ...). */
    public void log(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    /** Queues one input line, exactly as a line read from standard input. */
    public void input(String line) {
        inputs.add(line);
    }

    public Queue<String> inputs() {
        return inputs;
    }

    /** Runs the tasks queued so far (later ones wait for the next tick). */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable r = tasks.poll();
            if (r == null) break;
            r.run();
        }
    }

    /** Sets the world the player is in: a server address, or null for a local world. */
    public void joinWorld(ServerData server, LocalPlayer player) {
        this.currentServer = server;
        this.localServer = server == null;
        this.player = player;
    }

    public boolean isRunning() {
        return running;
    }

    /** What the open screen drew in the last frame (null before the first frame). */
    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }

    public void setLastFrame(GuiGraphicsExtractor frame) {
        lastFrame = frame;
    }

    /** The error that ended the client loop, or null. */
    public Throwable crash() {
        return crash;
    }

    public void crashed(Throwable t) {
        crash = t;
        running = false;
    }

    /** Called by the loop after each tick. */
    public synchronized void ticked() {
        ticks++;
        notifyAll();
    }

    /** Blocks until n more ticks have run, or the client stopped. */
    public synchronized void waitTicks(int n) throws InterruptedException {
        long end = ticks + n;
        while (ticks < end && stopped.getCount() > 0) wait(100);
    }

    public void markStopped() {
        stopped.countDown();
        synchronized (this) {
            notifyAll();
        }
    }

    /** Waits until the client loop has ended; true if it did within the time. */
    public boolean awaitStop(long millis) throws InterruptedException {
        return stopped.await(millis, TimeUnit.MILLISECONDS);
    }
}
