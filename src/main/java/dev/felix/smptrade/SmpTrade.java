/*
 * Sets up the client side of a trading mod. It loads settings, builds the backend services, and
 * registers the /moneymarket command tree, a key binding, a chat listener and two repeating
 * background polls. Command handlers read game state on the calling thread and hand network work
 * to one daemon thread through background, which turns failures into chat text with explain; all
 * chat output goes back to the client thread through say. Each poll keeps a flag that a server
 * join sets, so its first run afterwards records the current state silently and later runs report
 * only changes. Chat lines are checked for /pay payments, matched against watched requests and
 * reported to the backend by reportPayHits.
 */
package dev.felix.smptrade;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;

import dev.felix.smptrade.gui.BuyerScreen;
import dev.felix.smptrade.gui.DashboardScreen;
import dev.felix.smptrade.gui.Fx;
import dev.felix.smptrade.gui.HubScreen;
import dev.felix.smptrade.gui.MarketToast;
import dev.felix.smptrade.gui.McApi;
import dev.felix.smptrade.gui.SellerScreen;
import dev.felix.smptrade.gui.StatsScreen;
import dev.felix.smptrade.gui.Theme;
import dev.felix.smptrade.gui.WelcomeScreen;
import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.market.PayDetector;
import dev.felix.smptrade.market.PayWatch;
import dev.felix.smptrade.market.ServerMatcher;
import dev.felix.smptrade.net.AuthedCaller;
import dev.felix.smptrade.net.BackendClient;
import dev.felix.smptrade.net.IdService;
import dev.felix.smptrade.net.LoginProof;
import dev.felix.smptrade.net.MarketService;
import dev.felix.smptrade.net.TokenStore;
import dev.felix.smptrade.net.TradeService;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.ProfileKeyPair;
import net.minecraft.world.entity.player.ProfilePublicKey;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static. Most methods dereference ids, trade, config or configFile, which are
 * assigned only in onInitializeClient, so that method must have run before commands, polls or GUI
 * calls reach them.
 */
public class SmpTrade implements ClientModInitializer {

    public static final String MOD_ID = "smptrade";
    public static final Logger LOGGER = LoggerFactory.getLogger("Money Market");

    private static final long POLL_SECONDS = 30;
    /**
     * A single daemon thread runs both scheduled polls and every background task, so none of them
     * overlap. That is why seen, lastPoll, marketSince, marketTick, marketSeen, announcedOffers
     * and sellerTrack can be plain fields and collections without locks. Being a daemon, the
     * thread does not keep the JVM alive when the game exits.
     */
    private static final ScheduledExecutorService NET = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MoneyMarket-Netz");
        t.setDaemon(true);
        return t;
    });

    private static IdService ids;
    private static TradeService trade;
    /**
     * Shared by poll and changeOrder, both of which run on NET. firstTime returns false for an
     * order state it has already recorded, so an answer the player gives through a command is not
     * announced again by the next poll.
     */
    private static final TradeTexts.Seen seen = new TradeTexts.Seen();
    /**
     * Volatile because the join event writes it on the client thread while poll reads and clears
     * it on the NET thread.
     */
    private static volatile boolean freshJoin = true;
    private static long lastPoll;

    /**
     * Same handover as freshJoin, but for marketPoll.
     */
    private static volatile boolean marketFresh = true;
    private static long marketSince;
    /**
     * Counts marketPoll runs that get past the login check. The throttling below uses it modulo 3
     * and modulo 6.
     */
    private static int marketTick;
    // Bereits gemeldete Ereignisse, damit jede Meldung nur einmal kommt
    private static final Set<String> marketSeen = new HashSet<>();
    // Gemeldete Kaufanfragen (fuer die Meldung, wenn ein anderer Verkaeufer sie annimmt)
    private static final Map<String, BigInteger> announcedOffers = new HashMap<>();

    /**
     * Assigned once during init and read on every client tick to drain key presses.
     */
    private static KeyMapping marketKey;

    private static SmpTradeConfig config;
    private static Path configFile;

    @Override
    public void onInitializeClient() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        // Old file names are moved only when the new file does not exist yet, so an existing new
        // file is never overwritten. This happens before SmpTradeConfig.load and before the
        // TokenStore is built, so both read the new path.
        migrate(configDir.resolve("smptrade.json"), configDir.resolve("moneymarket.json"));
        migrate(configDir.resolve("smptrade-token.json"), configDir.resolve("moneymarket-token.json"));
        configFile = configDir.resolve("moneymarket.json");
        config = SmpTradeConfig.load(configFile);
        // Pushes the loaded toggles into the GUI classes; saveConfig repeats this after every
        // change.
        MarketToast.enabled = config.toasts;
        Fx.enabled = config.effects;

        BackendClient backend = new BackendClient(config.backendUrl);
        TokenStore tokens = new TokenStore(configDir.resolve("moneymarket-token.json"));
        // IdService receives proveWithPlayerKey as a callback. It is called with a server
        // challenge whenever a login proof is needed.
        ids = new IdService(backend, tokens, SmpTrade::proveWithPlayerKey);
        // TradeService shares the same backend and token store with IdService, so one login serves
        // both.
        trade = new TradeService(backend, ids, tokens);
        // MarketState gets the same NET executor, so its async calls queue behind the polls and
        // command tasks on the one thread.
        MarketState.init(new MarketService(new AuthedCaller(backend, ids, tokens)), NET);
        MarketState.onPayHits = SmpTrade::reportPayHits;

        // /pay-Nachrichten im Chat mitlesen: so erkennt der Mod Zahlungen automatisch
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay messages (action-bar text) are skipped; only regular chat lines go to the
            // /pay detection.
            if (!overlay) onServerLine(message.getString());
        });

        marketKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.smptrade.markt", 257, keyCategory()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick is drained in a loop, so several presses within one tick open the
            // market at most once. A press does nothing when no player exists or when McApi.screen
            // reports a screen already open.
            while (marketKey.consumeClick()) {
                if (client.player != null && McApi.screen(client) == null) {
                    McApi.setScreen(client, marketEntry());
                }
            }
        });

        // Every executes lambda returns 1, Brigadier's success count. The real work is deferred
        // through openLater or background, so the command returns at once and the game does not
        // wait on the network.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("moneymarket")
                        // /moneymarket ohne Argument zeigt die Hilfe
                        .executes(ctx -> { help(); return 1; })
                        .then(ClientCommands.literal("id")
                                .executes(ctx -> { showMyId(); return 1; }))
                        .then(ClientCommands.literal("markt")
                                .executes(ctx -> { openLater(SmpTrade::marketEntry); return 1; })
                                .then(ClientCommands.literal("hilfe")
                                        .executes(ctx -> {
                                            // The help entry requests the tour and then opens the
                                            // buyer screen, where the tour is shown.
                                            HubScreen.requestTour();
                                            openLater(BuyerScreen::new); return 1; }))
                                .then(ClientCommands.literal("kaeufer")
                                        .executes(ctx -> {
                                            // Opens the buyer tab directly, without the welcome
                                            // check in marketEntry.
                                            openLater(BuyerScreen::new); return 1; }))
                                .then(ClientCommands.literal("verkaeufer")
                                        .executes(ctx -> { openLater(SellerScreen::new); return 1; }))
                                .then(ClientCommands.literal("dashboard")
                                        .executes(ctx -> { openLater(DashboardScreen::new); return 1; }))
                                .then(ClientCommands.literal("statistik")
                                        .requires(src -> MarketState.isAdmin())
                                        .executes(ctx -> { openLater(StatsScreen::new); return 1; })))
                        .then(ClientCommands.literal("abmelden")
                                .executes(ctx -> { logout(); return 1; }))
                        .then(ClientCommands.literal("verkaufen")
                                .then(ClientCommands.argument("preis", LongArgumentType.longArg(1))
                                        .executes(ctx -> {
                                            // longArg(1) already rejects prices below 1. Passing 0
                                            // as the amount tells sell to use the size of the held
                                            // stack.
                                            sell(LongArgumentType.getLong(ctx, "preis"), 0);
                                            return 1; })
                                        .then(ClientCommands.argument("menge", IntegerArgumentType.integer(1, 100000))
                                                .executes(ctx -> {
                                                    sell(LongArgumentType.getLong(ctx, "preis"),
                                                            IntegerArgumentType.getInteger(ctx, "menge"));
                                                    return 1; }))))
                        .then(ClientCommands.literal("angebote")
                                .executes(ctx -> { listOffers(false); return 1; }))
                        .then(ClientCommands.literal("meine")
                                .executes(ctx -> { listOffers(true); return 1; }))
                        .then(ClientCommands.literal("zurueckziehen")
                                .then(ClientCommands.argument("nr", LongArgumentType.longArg(1))
                                        .executes(ctx -> {
                                            withdraw(LongArgumentType.getLong(ctx, "nr"));
                                            return 1; })))
                        .then(ClientCommands.literal("bestellen")
                                .then(ClientCommands.argument("nr", LongArgumentType.longArg(1))
                                        .executes(ctx -> {
                                            order(LongArgumentType.getLong(ctx, "nr"));
                                            return 1; })))
                        .then(ClientCommands.literal("bestellungen")
                                .executes(ctx -> { listOrders(); return 1; }))
                        .then(ClientCommands.literal("annehmen")
                                .then(ClientCommands.argument("nr", LongArgumentType.longArg(1))
                                        .executes(ctx -> {
                                            // The action strings must match the case labels in
                                            // changeOrder. Anything other than "annehmen" or
                                            // "ablehnen" falls through to cancel.
                                            changeOrder(LongArgumentType.getLong(ctx, "nr"), "annehmen");
                                            return 1; })))
                        .then(ClientCommands.literal("ablehnen")
                                .then(ClientCommands.argument("nr", LongArgumentType.longArg(1))
                                        .executes(ctx -> {
                                            changeOrder(LongArgumentType.getLong(ctx, "nr"), "ablehnen");
                                            return 1; })))
                        .then(ClientCommands.literal("stornieren")
                                .then(ClientCommands.argument("nr", LongArgumentType.longArg(1))
                                        .executes(ctx -> {
                                            changeOrder(LongArgumentType.getLong(ctx, "nr"), "stornieren");
                                            return 1; })))));

        // Runs on every join, including a switch to another server. The next run of each poll then
        // rebuilds its baseline instead of reporting what happened while the player was away.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            freshJoin = true; // Beim Join keine alten Meldungen nachliefern
            marketFresh = true;
        });
        // With a fixed delay, the 30 s count starts after a run finishes, so a slow request pushes
        // the next run back instead of stacking runs. The market poll starts 2 s later than the
        // order poll.
        NET.scheduleWithFixedDelay(SmpTrade::poll, 10, POLL_SECONDS, TimeUnit.SECONDS);
        // Markt-Takt: alle 10 s
        NET.scheduleWithFixedDelay(SmpTrade::marketPoll, 12, 10, TimeUnit.SECONDS);

        if (SmokeTest.enabled()) {
            SmokeTest.register();
        }

        LOGGER.info("[MoneyMarket] Geladen. Backend: {}", config.backendUrl);
    }

    /** Beweist dem Server, dass dieses Profil den Minecraft-Schlüssel besitzt (siehe LoginProof). */
    private static LoginProof proveWithPlayerKey(String challenge) throws Exception {
        // Called by IdService on whatever thread does the login, normally NET. It blocks for up to
        // 30 s while the key pair is prepared, and get throws a TimeoutException if that takes
        // longer.
        Minecraft client = Minecraft.getInstance();
        UUID uuid = client.getUser().getProfileId();
        Optional<ProfileKeyPair> pair = client.getProfileKeyPairManager()
                .prepareKeyPair().get(30, TimeUnit.SECONDS);
        // A missing profile id or an empty key pair both become NoPlayerKeyException, which
        // explain turns into a readable hint instead of the generic error text.
        if (uuid == null || pair.isEmpty()) throw new NoPlayerKeyException();
        ProfilePublicKey.Data data = pair.get().publicKey().data();
        // The proof is built from the encoded public key, its expiry in epoch milliseconds, the
        // key signature, the private key and the challenge from the server.
        return LoginProof.create(uuid, data.key().getEncoded(), data.expiresAt().toEpochMilli(),
                data.keySignature(), pair.get().privateKey(), challenge);
    }

    /** Kein Spieler-Schlüssel verfügbar; explain() macht daraus einen lesbaren Text. */
    static final class NoPlayerKeyException extends Exception {}

    /** Eine Aufgabe im Netzwerk-Hintergrund. */
    private interface NetTask {
        void run() throws Exception;
    }

    // --- Befehlshandler: GUIs starten, eigentliche Arbeit im Hintergrund ---

    private static void showMyId() {
        // This grey line appears at once, before the network call. The ID follows in a second line
        // when the background task finishes.
        say(Component.literal("Money Market: frage deine ID ab ...").withStyle(ChatFormatting.GRAY));
        background(() -> {
            String id = ids.fetchMyId();
            say(Component.literal("Deine Money-Market-ID: ").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(id).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)));
        });
    }

    private static void logout() {
        background(() -> {
            // Any exception from logout skips the confirmation; background shows the explained
            // error instead.
            ids.logout();
            say(Component.literal("Money Market: abgemeldet. Beim nächsten Befehl meldest du dich neu an.")
                    .withStyle(ChatFormatting.YELLOW));
        });
    }

    private static void sell(long price, int amountOrZero) {
        Minecraft client = Minecraft.getInstance();
        String server = currentServer(client);
        // Both checks happen on the client thread before any network work. currentServer returns
        // null outside a world or server.
        if (server == null || client.player == null) {
            say(error("Du musst in einer Welt oder auf einem Server sein."));
            return;
        }
        // Die Werte jetzt einlesen, bevor die Arbeit in den Hintergrund geht
        ItemStack stack = client.player.getMainHandItem();
        if (stack.isEmpty()) {
            say(error("Nimm das Item, das du verkaufen willst, in die Hand."));
            return;
        }
        // The registry key is the namespaced item id, for example "minecraft:diamond". The hover
        // name may be a custom name given to the item.
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String itemName = stack.getHoverName().getString();
        // Example: holding 32 items, "/moneymarket verkaufen 100" offers 32, while "/moneymarket
        // verkaufen 100 5" offers 5.
        int amount = amountOrZero > 0 ? amountOrZero : stack.getCount();
        // The lambda captures only the strings and numbers read above, not the ItemStack, so the
        // background task no longer reads game state.
        background(() -> {
            TradeService.Offer o = trade.createOffer(server, itemId, itemName, amount, price);
            // The confirmation uses the values the backend returned in the offer, not the local
            // inputs.
            say(Component.literal("Angebot #" + o.id() + " erstellt: " + TradeTexts.item(o.amount(), o.itemName())
                    + " für " + TradeTexts.price(o.price()) + ". Andere sehen dich als deine Money-Market-ID.")
                    .withStyle(ChatFormatting.GREEN));
        });
    }

    private static void listOffers(boolean onlyMine) {
        // Only the server check runs on the calling thread. Offers are always requested for the
        // current server key.
        String server = currentServer(Minecraft.getInstance());
        if (server == null) {
            say(error("Du musst in einer Welt oder auf einem Server sein."));
            return;
        }
        background(() -> {
            List<TradeService.Offer> offers = trade.listOffers(server, onlyMine);
            say(Component.literal((onlyMine ? "Deine Angebote" : "Angebote") + " auf " + server + " ("
                    + offers.size() + "):").withStyle(ChatFormatting.GOLD));
            // An empty result gets a hint line. The hint differs between the player's own list and
            // the full list.
            if (offers.isEmpty()) {
                say(Component.literal(onlyMine
                        ? "  Keine. Verkaufen: Item in die Hand, dann /moneymarket verkaufen <preis>"
                        : "  Noch keine Angebote.").withStyle(ChatFormatting.GRAY));
            }
            // TradeTexts builds each line with its buttons, and toText makes those buttons
            // clickable.
            for (TradeService.Offer o : offers) say(toText(TradeTexts.offerLine(o)));
        });
    }

    private static void withdraw(long offerId) {
        background(() -> {
            trade.withdrawOffer(offerId);
            say(Component.literal("Angebot #" + offerId + " zurückgezogen.").withStyle(ChatFormatting.YELLOW));
        });
    }

    private static void order(long offerId) {
        background(() -> {
            // The order goes to the backend by offer number only. Item, price and seller in the
            // reply come from the server.
            TradeService.Order o = trade.order(offerId);
            say(Component.literal("Bestellung #" + o.id() + " geschickt: "
                            + TradeTexts.item(o.amount(), o.itemName()) + " für "
                            + TradeTexts.price(o.price()) + " bei " + o.sellerId()
                            + ". Du bekommst eine Nachricht, sobald der Verkäufer antwortet.")
                    .withStyle(ChatFormatting.GREEN));
        });
    }

    private static void listOrders() {
        background(() -> {
            // The list has the same source that poll uses on join.
            List<TradeService.Order> orders = trade.myOrders();
            say(Component.literal("Deine Bestellungen (" + orders.size() + "):")
                    .withStyle(ChatFormatting.GOLD));
            if (orders.isEmpty()) {
                say(Component.literal("  Noch keine.").withStyle(ChatFormatting.GRAY));
            }
            // One chat line per order, with the buttons TradeTexts.orderLine supplies.
            for (TradeService.Order o : orders) say(toText(TradeTexts.orderLine(o)));
        });
    }

    private static void changeOrder(long orderId, String action) {
        background(() -> {
            // The backend call decides the result. An unknown action string is treated as a
            // cancellation.
            TradeService.Order o = switch (action) {
                case "annehmen" -> trade.accept(orderId);
                case "ablehnen" -> trade.decline(orderId);
                default -> trade.cancel(orderId);
            };
            seen.firstTime(o); // Bescheid, den man selbst gibt, nicht spaeter nochmal melden
            // The wording follows the same action string, so the message always matches the call
            // made above.
            say(Component.literal(switch (action) {
                case "annehmen" -> "Bestellung #" + o.id()
                        + " angenommen. Andere Anfragen zu diesem Angebot wurden abgelehnt.";
                case "ablehnen" -> "Bestellung #" + o.id() + " abgelehnt.";
                default -> "Bestellung #" + o.id() + " storniert.";
            }).withStyle(ChatFormatting.YELLOW));
        });
    }

    // --- Benachrichtigungen: alle 30 s abrufen, nur neue Nachrichten anzeigen ---

    private static void poll() {
        // Runs on NET every POLL_SECONDS. It returns before any request while no player is in a
        // world or no login is stored, so polling alone does not start a login.
        try {
            Minecraft client = Minecraft.getInstance();
            if (client.player == null || !trade.hasLogin()) return;

            // The first run after a join records every current order in seen without announcing
            // it. Only the count of orders waiting for this player's answer as seller is shown,
            // with a button to list them.
            if (freshJoin) {
                // Beim Beitreten Zustand uebernehmen, keine alte Chronik nachliefern
                freshJoin = false;
                seen.clear();
                List<TradeService.Order> orders = trade.myOrders();
                // Only orders where the player is the seller and whose status is "angefragt" count
                // as waiting for an answer.
                long waiting = orders.stream()
                        .filter(TradeService.Order::iAmSeller)
                        .filter(o -> "angefragt".equals(o.status())).count();
                orders.forEach(seen::firstTime);
                if (waiting > 0) {
                    say(toText(new TradeTexts.Line(
                            "Money Market: " + waiting + " Bestellung(en) warten auf deine Antwort.",
                            TradeTexts.Color.AQUA,
                            List.of(new TradeTexts.Button("Anzeigen",
                                    "/moneymarket bestellungen", TradeTexts.Color.YELLOW)))));
                }
                // Setting lastPoll to one minute before now makes the next updates request, at
                // lastPoll - 5000, reach 65 s back. With a 30 s poll that covers the whole gap
                // since the baseline, and seen drops anything already recorded.
                lastPoll = System.currentTimeMillis() - 60000;
                return;
            }

            // The 5 s overlap keeps changes near the boundary from being missed. Orders seen twice
            // are filtered by seen.firstTime, and TradeTexts.notification may return null for
            // states that need no notice.
            TradeService.Updates upd = trade.updates(lastPoll - 5000);
            for (TradeService.Order o : upd.orders()) {
                if (!seen.firstTime(o)) continue;
                TradeTexts.Line line = TradeTexts.notification(o);
                if (line != null) say(toText(line));
            }
            // The next window starts from the timestamp in the update response rather than the
            // local clock.
            lastPoll = upd.now();
        } catch (Exception e) {
            LOGGER.debug("[MoneyMarket] Benachrichtigungen nicht abrufbar: {}", e.toString());
        }
    }

    // --- Markt ---

    /** Markt-Abruf im Hintergrund; meldet neue Ereignisse fuer Kaeufer und Verkaeufer. */
    private static void marketPoll() {
        try {
            Minecraft client = Minecraft.getInstance();
            MarketService market = MarketState.service();
            // Like poll, it returns before any request without a player or market login.
            // marketTick does not advance in that case.
            if (client.player == null || !market.hasLogin()) return;

            marketTick++; // laeuft nur, waehrend ein Spieler angemeldet ist
            // The first run after a join clears all dedup state and the PAY_WATCH entries. It then
            // records the seller side and the player's buyer requests without announcing them.
            // noteBuyer also hands those requests to PAY_WATCH, so open payments can be detected
            // again.
            if (marketFresh) {
                // Join: alte Meldungen uebernehmen, nichts nachliefern
                marketFresh = false;
                marketSeen.clear();
                announcedOffers.clear();
                marketSince = System.currentTimeMillis();
                MarketState.PAY_WATCH.clear(); // frische Sitzung: offene Zahlungen neu erkennen
                sellerTrack.clear();
                // Aktuellen Stand der Verkaufsauftraege uebernehmen, ohne ihn zu melden
                MarketService.Seller first = market.seller();
                MarketState.setSeller(first);
                trackSeller(first, false);
                buyerActive.clear();
                for (MarketService.Request r : market.myRequests()) noteBuyer(r);
                return;
            }
            // Ohne Verkaeufer-Status und offene Kaeufer-Auftraege nur jeden dritten Takt abrufen
            if (!MarketState.sellerOnline() && buyerActive.isEmpty() && marketTick % 3 != 0) return;

            // Verkaufsseite alle 6 Takte (~60s) abrufen, sofort solange Auftraege offen sind
            if (marketTick % 6 == 0 || sellerHasOpenOrders()) {
                MarketService.Seller s = market.seller();
                MarketState.setSeller(s);
                trackSeller(s, true);
            }

            // Same 5 s overlap as poll; marketSeen removes duplicates. currentServer passes the
            // server key the player is on.
            MarketService.Updates upd = market.updates(marketSince - 5000, currentServer(client));
            marketSince = upd.now();

            // noteBuyer runs before the dedup check, so every update refreshes the buyer tracking
            // and PAY_WATCH even when nothing is announced.
            for (MarketService.Request r : upd.myRequests()) {
                noteBuyer(r);
                // The key joins id, status, payment status and delivery status. Each distinct
                // combination is announced once per session, and a request that returns to an
                // earlier combination is not announced again.
                if (!marketSeen.add(r.id() + ":" + r.status() + ":" + r.paymentStatus() + ":"
                        + r.deliveryStatus())) continue; // jede Aenderung nur einmal melden
                String amount = MarketMath.dollars(r.amount());
                notifyBuyer(r, amount);
                switch (r.status()) {
                    // The checks run in a fixed order: waiting for payment, then delivered, then
                    // payment confirmed, otherwise just accepted. The minutes are whole minutes of
                    // payRemainingSeconds with a floor of 1, for example 150 s gives 2 and 30 s
                    // gives 1.
                    case "angenommen" -> say(toText(new TradeTexts.Line(r.isAwaitingPayment()
                            ? "Verkäufer gefunden! Bezahle " + MarketMath.euro(r.priceCents())
                                    + " innerhalb von " + Math.max(1, r.payRemainingSeconds() / 60)
                                    + " Minuten, sonst geht der Auftrag zurück."
                            : "geliefert".equals(r.deliveryStatus())
                                    ? "Der Verkäufer hat " + amount + " per /pay geschickt. "
                                            + "Bitte prüfe dein Geld und bestätige im Menü."
                            : "bestaetigt".equals(r.paymentStatus())
                                    ? "Zahlung bestätigt! " + r.sellerId() + " schickt dir "
                                            + amount + " jetzt per /pay."
                            : "Verkäufer gefunden! " + r.sellerId() + " hat deine Anfrage über "
                                    + amount + " angenommen.", TradeTexts.Color.GREEN,
                            List.of(new TradeTexts.Button(
                                    r.isAwaitingPayment() ? "Bezahlen" : "Öffnen",
                                    "/moneymarket markt kaeufer", TradeTexts.Color.YELLOW)))));
                    // In this status, chat reacts only to a failed payment, and notifyBuyer shows
                    // no toast.
                    case "zahlung_offen" -> {
                        if ("fehlgeschlagen".equals(r.paymentStatus())) say(Component.literal(
                                "Money Market: Die Zahlung für " + amount + " ist fehlgeschlagen. "
                                        + "Du kannst es im Menü erneut versuchen.")
                                .withStyle(ChatFormatting.RED));
                    }
                    case "offen" -> {
                        if ("bestaetigt".equals(r.paymentStatus())) say(toText(new TradeTexts.Line(
                                "Zahlung über " + MarketMath.euro(r.priceCents())
                                + " bestätigt! Verkäufer werden jetzt benachrichtigt (" + amount + ").",
                                TradeTexts.Color.GREEN,
                                List.of(new TradeTexts.Button("Öffnen", "/moneymarket markt kaeufer",
                                        TradeTexts.Color.YELLOW)))));
                    }
                    // The reason text depends on the payment status: "nicht_bezahlt" means the
                    // buyer did not pay in time, anything else that no seller accepted.
                    case "abgelaufen" -> say(Component.literal("Money Market: Deine Anfrage über " + amount
                            + ("nicht_bezahlt".equals(r.paymentStatus())
                                ? " ist abgelaufen – du hast nicht rechtzeitig bezahlt."
                                : " ist abgelaufen – kein Verkäufer hat rechtzeitig angenommen."))
                            .withStyle(ChatFormatting.YELLOW));
                    case "erstattet" -> say(Component.literal("Money Market: Deine Anfrage über " + amount
                            + " wurde erstattet. Das Geld geht auf dein Zahlungsmittel zurück "
                            + "(je nach Bank einige Tage).").withStyle(ChatFormatting.YELLOW));
                    default -> { }
                }
            }

            for (MarketService.Request r : upd.newRequests()) {
                // putIfAbsent returns the earlier value for a request already shown, so each new
                // request gets one toast and one chat line. The stored amount is kept for the
                // "taken" notice below.
                if (announcedOffers.putIfAbsent(r.id(), r.amount()) != null) continue;
                MarketToast.show("megaphone", "Neue Kaufanfrage!", MarketMath.shortAmount(r.amount())
                        + " $ auf " + r.serverName() + " · du erhältst "
                        + MarketMath.euro(r.payoutCents()), Theme.ACCENT);
                say(toText(new TradeTexts.Line("Neue Kaufanfrage auf " + r.serverName() + ": "
                        + MarketMath.dollars(r.amount()) + " – du erhältst "
                        + MarketMath.euro(r.payoutCents()), TradeTexts.Color.AQUA,
                        List.of(new TradeTexts.Button("Ansehen",
                                "/moneymarket markt verkaeufer", TradeTexts.Color.GREEN)))));
            }
            // Only requests announced in this session produce a notice. Removing the entry ensures
            // that the notice comes once.
            for (String id : upd.takenIds()) {
                BigInteger amount = announcedOffers.remove(id);
                if (amount != null) say(Component.literal("Money Market: Die Anfrage über "
                        + MarketMath.dollars(amount) + " wurde bereits von einem anderen Verkäufer angenommen.")
                        .withStyle(ChatFormatting.GRAY));
            }
        } catch (Exception e) {
            LOGGER.debug("[MoneyMarket] Markt-Benachrichtigungen nicht abrufbar: {}", e.toString());
        }
    }

    // --- Schnittstelle fuer das GUI-Paket ---

    /** Aktuelle Einstellungen. */
    public static SmpTradeConfig config() {
        // Before init this returns a fresh default object that is not kept, so changes made to it
        // are not saved.
        return config != null ? config : new SmpTradeConfig();
    }

    /** Einstellungen speichern und sofort anwenden (Toasts, Effekte). */
    public static void saveConfig() {
        // Does nothing before init. Otherwise it writes the file and reapplies both toggles so
        // they take effect without a restart.
        if (config == null) return;
        config.save(configFile);
        MarketToast.enabled = config.toasts;
        Fx.enabled = config.effects;
    }

    /** Vom Menue aus: Verkaeufer-Status zuruecksetzen, dann abmelden. */
    public static void logoutFromMenu() {
        // The seller state is cleared first, so the menu stops showing it before the background
        // logout finishes.
        MarketState.setSeller(null);
        logout();
    }

    /** Einstieg in den Markt; beim ersten Mal mit Willkommen und Tour. */
    public static Screen marketEntry() {
        // Until tourSeen is stored, every entry requests the tour. The welcome screen comes first
        // until welcomeSeen is stored.
        if (config != null && !config.tourSeen) HubScreen.requestTour();
        // The welcome comes once; its button leads on to the buyer tab, where the tour starts.
        if (config != null && !config.welcomeSeen) return new WelcomeScreen(SmpTrade::markWelcomeSeen);
        return new BuyerScreen();
    }

    /** Tour und Willkommen als gesehen speichern. */
    public static void markTourSeen() {
        // Writes only when a flag actually changes. Finishing the tour also marks the welcome as
        // seen.
        if (config != null && (!config.tourSeen || !config.welcomeSeen)) {
            config.tourSeen = true;
            config.welcomeSeen = true;
            saveConfig();
        }
    }

    /** Willkommen als gesehen speichern. */
    private static void markWelcomeSeen() {
        // Saves with config.save directly instead of saveConfig, because only the flag changes and
        // the toast and effect toggles need not be reapplied.
        if (config != null && !config.welcomeSeen) {
            config.welcomeSeen = true;
            config.save(configFile);
        }
    }

    /** Toast fuer den eigenen Kaufauftrag. */
    private static void notifyBuyer(MarketService.Request r, String amount) {
        // Shows only the toast; marketPoll writes the matching chat line for the same update. In
        // the offen status a toast appears only once the payment is confirmed.
        switch (r.status()) {
            case "offen" -> {
                if ("bestaetigt".equals(r.paymentStatus()))
                    MarketToast.show("wallet", "Zahlung bestätigt!", "Suche Verkäufer · " + amount, Theme.GREEN);
            }
            // Icon, title and colour follow the same check order as the chat text in marketPoll. A
            // null server name becomes an empty string so the subtitle does not read "null".
            case "angenommen" -> MarketToast.show(r.isAwaitingPayment() ? "wallet" : "check",
                    r.isAwaitingPayment() ? "Verkäufer gefunden – jetzt bezahlen!"
                            : "geliefert".equals(r.deliveryStatus()) ? "Geliefert – bitte bestätigen"
                            : "bestaetigt".equals(r.paymentStatus()) ? "Zahlung bestätigt!" : "Verkäufer gefunden!",
                    amount + " · " + (r.serverName() == null ? "" : r.serverName()),
                    r.isAwaitingPayment() ? Theme.ORANGE : Theme.GREEN);
            case "abgelaufen" -> MarketToast.show("clock", "Anfrage abgelaufen",
                    amount + " – niemand hat angenommen", Theme.ORANGE);
            case "erstattet" -> MarketToast.show("coins", "Erstattet", amount, Theme.ORANGE);
            default -> { }
        }
    }

    /** Offene Käufer-Aufträge für den Abruf-Takt. */
    private static final Set<String> buyerActive =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Merkt offene Käufer-Aufträge vor und gibt sie an die /pay-Erkennung weiter. */
    public static void noteBuyer(MarketService.Request r) {
        // Only requests where the player is the buyer are tracked or passed to PAY_WATCH. The five
        // listed statuses count as open; any other status removes the id, so finished requests
        // stop forcing the 10 s rate.
        if (!"kaeufer".equals(r.role())) return;
        switch (r.status()) {
            case "offen", "zahlung_offen", "angenommen", "problem", "erstattung" -> buyerActive.add(r.id());
            default -> buyerActive.remove(r.id());
        }
        // Any hits PAY_WATCH returns for this request are reported at once, the same way as hits
        // found in chat.
        reportPayHits(MarketState.PAY_WATCH.offerBuyer(r, System.currentTimeMillis()));
    }

    /** Zuletzt gesehener Zustand je Verkaufsauftrag (fuer Echtzeit-Meldungen bei Zustandswechsel). */
    private static final Map<String, String> sellerTrack = new HashMap<>();

    private static boolean sellerHasOpenOrders() {
        // Schon gemeldete Abschluesse (Key startet mit "ende:") brauchen keinen Schnelltakt mehr
        for (String v : sellerTrack.values()) {
            // Any tracked order not yet marked "ende:" keeps the fast seller polling going.
            if (!v.startsWith("ende:")) return true;
        }
        MarketService.Seller s = MarketState.seller();
        // An empty map after a join still counts open orders from the last stored seller state.
        return s != null && !s.activeOrders().isEmpty();
    }

    /**
     * Gleicht die eigene Verkaufsseite mit dem zuletzt gesehenen Zustand ab. Hat ein Kaeufer
     * bezahlt und ist die Lieferung bereit, meldet der Mod das (Toast + Chatzeile mit
     * /pay-Schaltflaeche). Verschwindet ein Auftrag aus den offenen Auftraegen, wird sein
     * Endzustand aus der History gemeldet. Mit announce = false wird nur eingeordnet.
     */
    private static void trackSeller(MarketService.Seller s, boolean announce) {
        // A null seller, for example after logoutFromMenu, leaves the tracking unchanged.
        if (s == null) return;
        Set<String> active = new HashSet<>();
        for (MarketService.Request r : s.activeOrders()) {
            active.add(r.id());
            // Example key: "bestaetigt:bereit". put returns the previous key, or null for an order
            // not seen before.
            String key = r.paymentStatus() + ':' + r.deliveryStatus();
            String old = sellerTrack.put(r.id(), key);
            boolean ready = "bestaetigt".equals(r.paymentStatus()) && "bereit".equals(r.deliveryStatus())
                    && r.deliveryName() != null;
            // The notice fires only when the key changes while the order is ready. An order first
            // tracked during the silent join baseline is stored without a notice and stays quiet
            // until its state changes again.
            if (announce && ready && !key.equals(old)) {
                MarketService.Config cfg = MarketState.config();
                String amount = MarketMath.dollars(r.amount());
                MarketToast.show("wallet", "Käufer hat bezahlt!",
                        "Schicke " + amount + " an " + r.deliveryName(), Theme.GREEN);
                say(toText(new TradeTexts.Line("Der Käufer hat bezahlt! Schicke jetzt " + amount
                        + " per /pay an " + r.deliveryName() + " ("
                        + (cfg == null ? 30 : cfg.deliveryMinutes()) + " Min. Zeit).",
                        TradeTexts.Color.GREEN, List.of(new TradeTexts.Button("/pay vorbereiten",
                                "/pay " + r.deliveryName() + " " + r.amount(), TradeTexts.Color.YELLOW)))));
            }
        }
        for (MarketService.Request h : s.history()) {
            // History entries are used only if they were tracked earlier and are no longer active.
            // Orders that ended before this session, or never appeared as active, are ignored.
            if (active.contains(h.id()) || !sellerTrack.containsKey(h.id())) continue;
            String key = "ende:" + h.status() + ':' + h.deliveryStatus();
            // Storing the "ende:" key happens even without announce, so the silent baseline also
            // marks finished orders. An unchanged key means the end was already reported.
            if (key.equals(sellerTrack.put(h.id(), key)) || !announce) continue;
            String amount = MarketMath.dollars(h.amount());
            switch (h.status()) {
                case "abgeschlossen" -> {
                    MarketToast.show("check", "Auftrag abgeschlossen!",
                            amount + " · +" + MarketMath.euro(h.payoutCents()), Theme.GREEN);
                    say(Component.literal("Money Market: Der Käufer hat " + amount
                            + " erhalten. Auftrag abgeschlossen – du bekommst "
                            + MarketMath.euro(h.payoutCents()) + ".").withStyle(ChatFormatting.GREEN));
                }
                // Both refund statuses produce the same message.
                case "erstattung", "erstattet" -> say(Component.literal(
                        "Money Market: Der Auftrag über " + amount
                        + " wurde erstattet (nicht rechtzeitig geliefert).").withStyle(ChatFormatting.RED));
                case "problem" -> say(Component.literal("Money Market: Der Käufer meldet ein Problem "
                        + "mit " + amount + ". Bis zur Klärung kannst du keine neuen Aufträge "
                        + "annehmen.").withStyle(ChatFormatting.RED));
                // Expired and cancelled orders both mean the buyer did not pay, so the seller gets
                // a neutral grey notice.
                case "abgelaufen", "storniert" -> say(Component.literal("Money Market: Der Käufer hat "
                        + amount + " nicht bezahlt. Der Auftrag ist weg – du musst nichts tun.")
                        .withStyle(ChatFormatting.GRAY));
                default -> { }
            }
        }
    }

    /**
     * Eine Zeile aus dem Server-Chat: erkennt ein- und ausgehende /pay-Zahlungen und meldet sie.
     * Nur kurze lokale Arbeit; das Melden ans Backend laeuft im Hintergrund.
     */
    private static void onServerLine(String line) {
        try {
            // Nothing is parsed until the market config has loaded and a player exists.
            MarketService.Config cfg = MarketState.config();
            Minecraft client = Minecraft.getInstance();
            if (cfg == null || client.player == null) return;
            // ServerMatcher links the current server key to a configured server entry; servers
            // without an entry give null.
            MarketService.ServerInfo server = ServerMatcher.resolve(cfg.servers(), currentServer(client));
            if (server == null) return; // Nachrichten von fremden Servern ignorieren
            // Each server has its own patterns for incoming and outgoing /pay messages. A line
            // that matches neither gives null.
            PayDetector.Payment p = PayDetector.parse(line, server.id(),
                    server.payInPattern(), server.payOutPattern());
            if (p == null) return;
            // PAY_WATCH compares the payment with watched requests and returns at most one hit per
            // line.
            PayWatch.Hit hit = MarketState.PAY_WATCH.onPayment(p, System.currentTimeMillis());
            if (hit != null) reportPayHits(List.of(hit));
        } catch (Exception e) {
            LOGGER.debug("[MoneyMarket] /pay-Erkennung: {}", e.toString());
        }
    }

    /**
     * Erkannte Zahlungen ans Backend melden und das Ergebnis anzeigen.
     * Netzwerk im Hintergrund, Chat am Client.
     */
    public static void reportPayHits(List<PayWatch.Hit> hits) {
        Minecraft client = Minecraft.getInstance();
        // Each hit is reported separately. An incoming payment is sent as received, an outgoing
        // one as delivered, both for the hit's request id.
        for (PayWatch.Hit h : hits) {
            boolean in = h.direction() == PayDetector.Direction.IN;
            // MarketState.async runs the call on its executor. The success and error callbacks are
            // dispatched through client::execute, so the toast and chat line are created on the
            // client thread.
            MarketState.async(() -> in
                            ? MarketState.service().received(h.requestId(), true, h.shown())
                            : MarketState.service().delivered(h.requestId(), true, h.shown()),
                    r -> {
                        MarketToast.show("check", in ? "Geld erhalten – fertig!" : "Lieferung erkannt!",
                                MarketMath.dollars(r.amount()) + (in
                                        ? " · Auftrag abgeschlossen" : " · der Käufer bekommt Bescheid"),
                                Theme.GREEN);
                        say(Component.literal("Money Market: " + (in
                                ? MarketMath.dollars(r.amount()) + " sind angekommen. "
                                        + "Der Auftrag ist abgeschlossen."
                                : "Deine Zahlung über " + MarketMath.dollars(r.amount())
                                        + " wurde erkannt und als geliefert gemeldet."))
                                .withStyle(ChatFormatting.GREEN));
                    },
                    e -> LOGGER.info("[MoneyMarket] Erkannte Zahlung konnte nicht gemeldet werden: {}",
                            e.toString()),
                    client::execute);
        }
    }

    /** Übernimmt eine Datei unter dem früheren Namen, falls die neue noch fehlt. */
    static void migrate(Path oldFile, Path newFile) {
        try {
            // Failures here are logged and start-up continues.
            if (Files.exists(oldFile) && !Files.exists(newFile)) Files.move(oldFile, newFile);
        } catch (Exception e) {
            LOGGER.warn("[MoneyMarket] Konnte {} nicht uebernehmen: {}",
                    oldFile.getFileName(), e.toString());
        }
    }

    /** GUI erst im Renderthread anlegen und oeffnen. */
    private static void openLater(java.util.function.Supplier<Screen> screen) {
        Minecraft client = Minecraft.getInstance();
        // The supplier runs later via McApi.schedule, so the screen is built inside the scheduled
        // task, not inside the command handler.
        McApi.schedule(client, () -> McApi.setScreen(client, screen.get()));
    }

    // --- Gemeinsame Helfer ---

    /**
     * Aktueller Server in Kleinbuchstaben, auf dem das Angebot haengt:
     * beim Multiplayer die Server-IP (also z. B. "mc.server.example"),
     * in Einzelspieler-Welten "einzelspieler".
     */
    public static String currentServer(Minecraft client) {
        // Example: a server entry with ip " Play.Example.org " gives "play.example.org". A port
        // written in the address stays part of the key.
        ServerData entry = client.getCurrentServer();
        if (entry != null && entry.ip != null && !entry.ip.isBlank()) {
            return entry.ip.trim().toLowerCase(java.util.Locale.ROOT);
        }
        // Without a usable server address, a local world gives "einzelspieler". Anything else
        // gives null, which callers treat as "not in a world".
        if (client.isLocalServer()) return "einzelspieler";
        return null;
    }

    /** Netzwerkarbeit fernab vom Renderthread; Fehler kommen deutsch im Chat an. */
    private static void background(NetTask task) {
        // The task's exception is caught inside the submitted runnable, logged at warn level and
        // shown in red through explain. It never escapes the runnable.
        NET.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                LOGGER.warn("[MoneyMarket] Fehler: {}", e.toString());
                say(error(explain(e)));
            }
        });
    }

    private static void help() {
        say(Component.literal("Money Market – anonym handeln. Andere sehen nur deine Money-Market-ID.")
                .withStyle(ChatFormatting.GOLD));
        // Each row is a command and its description, shown as a yellow command followed by a grey
        // explanation.
        String[][] cmds = {
                {"Enter oder /moneymarket markt", "Money Market öffnen (Geld kaufen/verkaufen)"},
                {"/moneymarket id", "deine Money-Market-ID"},
                {"/moneymarket verkaufen <preis> [menge]", "Item in der Hand anbieten"},
                {"/moneymarket angebote", "Angebote auf diesem Server"},
                {"/moneymarket meine", "deine Angebote"},
                {"/moneymarket bestellungen", "deine Bestellungen und Anfragen"},
        };
        for (String[] c : cmds) {
            say(Component.literal("  " + c[0]).withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(" – " + c[1]).withStyle(ChatFormatting.GRAY)));
        }
    }

    /** Fehler als lesbarer deutscher Text fuer den Chat. */
    public static String explain(Exception e) {
        // The order of checks matters: the player-key case first, then backend error codes, then
        // connection failures and HTTP timeouts. Everything else gets a generic text that points
        // to the log.
        if (e instanceof NoPlayerKeyException) {
            return "Minecraft hat keinen Spieler-Schl\u00fcssel f\u00fcr dein Konto. "
                    + "Starte das Spiel neu und versuche es nochmal.";
        }
        if (e instanceof BackendClient.BackendException be) {
            // Both login error codes give the same message. Every other backend code is translated
            // by TradeTexts.error.
            return switch (be.error) {
                case "anmeldung_fehlgeschlagen", "code_ungueltig" ->
                        "Anmeldung abgelehnt. Bitte nochmal versuchen.";
                default -> TradeTexts.error(be.error);
            };
        }
        if (e instanceof java.net.ConnectException || e instanceof java.net.http.HttpTimeoutException) {
            return "Money-Market-Server nicht erreichbar.";
        }
        return "Unbekannter Fehler. Details stehen im Log.";
    }

    private static Component error(String message) {
        return Component.literal("Money Market: " + message).withStyle(ChatFormatting.RED);
    }

    private static Component toText(TradeTexts.Line line) {
        // The text keeps the line's colour. Each button is appended after a space in bold, with
        // its command run or suggested on click and shown on hover.
        var text = Component.literal(line.text())
                .withStyle(format(line.color()));
        for (TradeTexts.Button b : line.buttons()) {
            text.append(Component.literal(" "));
            text.append(Component.literal("[" + b.label() + "]")
                    .withStyle(s -> s.withColor(format(b.color())).withBold(true)
                            .withClickEvent(click(b.command()))
                            .withHoverEvent(hover(Component
                                    .literal("Klicken: " + b.command())))));
        }
        return text;
    }

    private static net.minecraft.network.chat.ClickEvent click(String command) {
        // /pay mit Zielname und Betrag: nur vorschlagen, Enter schickt (vor dem Senden sichtbar)
        boolean suggest = command.startsWith("/pay ");
        return suggest
                ? new net.minecraft.network.chat.ClickEvent.SuggestCommand(command)
                : new net.minecraft.network.chat.ClickEvent.RunCommand(command);
    }

    private static net.minecraft.network.chat.HoverEvent hover(
            Component text) {
        return new net.minecraft.network.chat.HoverEvent.ShowText(text);
    }


    private static KeyMapping.Category keyCategory() {
        // Registers the category "smptrade:main"; it is called once, while the key mapping is
        // registered during init.
        return KeyMapping.Category.register(net.minecraft.resources.Identifier
                .fromNamespaceAndPath(MOD_ID, "main"));
    }

    private static ChatFormatting format(TradeTexts.Color c) {
        // The switch expression over the enum has no default, so adding a TradeTexts.Color
        // constant without a case here fails to compile.
        return switch (c) {
            case GREEN -> ChatFormatting.GREEN;
            case RED -> ChatFormatting.RED;
            case YELLOW -> ChatFormatting.YELLOW;
            case GRAY -> ChatFormatting.GRAY;
            case AQUA -> ChatFormatting.AQUA;
            case WHITE -> ChatFormatting.WHITE;
        };
    }

    private static void say(Component text) {
        Minecraft client = Minecraft.getInstance();
        // May be called from any thread. The message is posted to the client thread, because chat
        // must be changed there.
        client.execute(() -> McApi.addChatMessage(client, text));
    }
}
