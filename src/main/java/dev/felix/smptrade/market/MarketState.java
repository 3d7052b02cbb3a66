package dev.felix.smptrade.market;

import dev.felix.smptrade.net.MarketService;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

/** Global market state: backend config, seller data and a shared async runner. */
public final class MarketState {

    public interface Task<T> {
        T run() throws Exception;
    }

    private static MarketService service;
    private static ScheduledExecutorService net;
    private static volatile MarketService.Config config;
    private static volatile MarketService.Seller seller;

    private MarketState() {}

    /**
     * This must run before service() or async() are used, because async dereferences net.
     */
    public static void init(MarketService s, ScheduledExecutorService executor) {
        service = s;
        net = executor;
    }

    public static MarketService service() {
        return service;
    }

    public static MarketService.Config config() {
        return config;
    }

    public static void setConfig(MarketService.Config c) {
        config = c;
    }

    public static MarketService.Seller seller() {
        return seller;
    }

    /** Payment watcher, fed with fresh data on every seller update. */
    public static final PayWatch PAY_WATCH = new PayWatch();

    /** Receives the payment hits found when seller data is updated. */
    public static volatile Consumer<List<PayWatch.Hit>> onPayHits = hits -> {
    };

    /**
     * The seller is stored before the watcher runs, so a listener already sees the new data. A
     * null seller clears the field without calling PAY_WATCH. onPayHits runs on the calling
     * thread.
     */
    public static void setSeller(MarketService.Seller s) {
        seller = s;
        // Compare fresh data with the previous snapshot.
        if (s != null) {
            onPayHits.accept(PAY_WATCH.syncSeller(s.activeOrders(), System.currentTimeMillis()));
        }
    }

    public static boolean isAdmin() {
        MarketService.Seller s = seller();
        return s != null && s.admin();
    }

    /** Whether the user is a seller member and online. */
    public static boolean sellerOnline() {
        // The volatile field is read once so all three checks see the same snapshot.
        MarketService.Seller s = seller;
        return s != null && s.isMember() && s.online();
    }

    /** Runs a blocking call off-thread and posts the outcome back to the client thread. */
    public static <T> void async(Task<T> task, Consumer<T> onDone, Consumer<Exception> onError,
            Consumer<Runnable> runOnClient) {
        // Only Exception is caught, so an Error thrown by the task reaches neither callback. Both
        // outcomes go through runOnClient, which decides the thread they run on.
        net.execute(() -> {
            try {
                T result = task.run();
                runOnClient.accept(() -> onDone.accept(result));
            } catch (Exception e) {
                runOnClient.accept(() -> onError.accept(e));
            }
        });
    }
}
