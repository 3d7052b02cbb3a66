/*
 * Shows the seller dashboard, which has a capacity row, a card with open buy requests and a list
 * of up to three active orders. When seller data arrives, onSellerLoaded rebuilds the order-row
 * buttons and, for members, fetches the requests for the current server into avail.
 * updateVisibility works out which fixed buttons to show from the seller state, avail, busy and
 * editing, and drawMain calls it on every frame. drawMain also resets the view whenever the server
 * address changes. Each button action calls MarketService through load, stores or reports the
 * result and then calls refresh.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.BackendClient;
import dev.felix.smptrade.net.MarketService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.sounds.SoundEvents;

/**
 * Seller dashboard inside the shell: capacity on the current server, the
 * current request card, and the active orders with their payment state — the
 * order timer only shows while the buyer is still waiting to pay.
 */
public class SellerScreen extends HubScreen {
    /**
     * X and PW are the left edge and width shared by every widget and panel; Y_CAP, Y_CARD and
     * Y_ACTIVE are the tops of the capacity row, the request card and the orders panel.
     */
    private static final int X = 92, PW = 220;
    private static final int Y_CAP = 79, Y_CARD = 103, Y_ACTIVE = 189;

    /**
     * Last result of available() for the current server; null before the first load, after a
     * server change, or when there is no server address.
     */
    private MarketService.Available avail;
    /**
     * Time avail arrived; the request card subtracts the seconds since then from remainingSeconds
     * so the countdown keeps running between fetches.
     */
    private long fetchedAt;
    /**
     * Index into requests(); loadAvailable clamps it and page() wraps it, so it stays within the
     * list.
     */
    private int page;
    /**
     * True while an accept or payout-setup call is in flight; it disables those buttons and guards
     * against a second call.
     */
    private boolean busy;
    private boolean editing;
    /**
     * Starts as a NUL string, which differs from null, so the first drawMain comparison sees a
     * change and triggers the initial reset and refresh.
     */
    private String lastAddress = "\0";

    private Button acceptBtn, prevBtn, nextBtn, joinBtn;
    private Button editBtn, saveBtn, payoutBtn, payoutsBtn;
    private AmountField capField;
    private Button declineBtn;

    public SellerScreen() {
        super("Verkäufer", MarketScreen.Tab.SELLER);
        refreshEveryMs = 4000;
    }

    @Override
    protected void buildMain() {
        // editBtn and saveBtn sit at the same spot on the capacity row; updateVisibility shows
        // only one of them, depending on editing.
        editBtn = new Button(X + PW - 40, Y_CAP + 4, 36, 12, "Ändern", Button.Style.OUTLINE, this::startEdit)
                .tip("Wie viel Geld du hier verkaufen kannst");
        editBtn.scale(0.55f);
        saveBtn = new Button(X + PW - 44, Y_CAP + 4, 40, 12, "Speichern", Button.Style.PRIMARY, this::saveCapacity);
        saveBtn.scale(0.55f);
        // Placed where drawCapacity prints the read-only amount (X + 56, width 116), so the editor
        // takes the amount's place.
        capField = new AmountField(X + 56, Y_CAP + 3, 116, 14);
        capField.maxScale = 0.75f;
        capField.placeholder = "z. B. 5000000";

        declineBtn = new Button(X + 154, Y_CARD + 41, 60, 11, "Ablehnen", Button.Style.OUTLINE, this::decline)
                .tip("Diese Anfrage nicht mehr anzeigen");
        declineBtn.scale(0.5f);
        acceptBtn = new Button(X + 154, Y_CARD + 21, 60, 18, "ANNEHMEN", Button.Style.PRIMARY, this::accept)
                .icon("check").tip("Wer zuerst annimmt, bekommt den Auftrag");
        prevBtn = new Button(X + 186, Y_CARD + 4, 12, 10, "<", Button.Style.OUTLINE, () -> page(-1));
        nextBtn = new Button(X + 202, Y_CARD + 4, 12, 10, ">", Button.Style.OUTLINE, () -> page(1));

        // joinBtn shows only for non-members and payoutBtn only for members, so these overlapping
        // buttons are never visible together.
        joinBtn = new Button(X + 30, Y_CAP + 54, PW - 60, 20, "MITGLIEDSCHAFT ANSEHEN", Button.Style.PRIMARY,
                () -> open(MarketScreen.Tab.PREMIUM)).icon("crown");
        payoutBtn = new Button(X + 30, Y_CAP + 57, PW - 60, 18, "AUSZAHLUNG EINRICHTEN", Button.Style.PRIMARY,
                this::setupPayout)
                .icon("wallet").tip("Öffnet Stripe im Browser. Deine Daten sieht nur Stripe, nicht Money Market.");
        payoutsBtn = new Button(X + PW - 50, Y_ACTIVE + 3, 48, 10, "Auszahlungen", Button.Style.OUTLINE,
                this::openPayouts)
                .tip("Stripe-Übersicht: Guthaben und Überweisungen aufs Bankkonto");

        acceptBtn.scale(0.75f);
        joinBtn.scale(0.75f);
        payoutBtn.scale(0.75f);
        payoutsBtn.scale(0.5f);
        prevBtn.scale(0.6f); nextBtn.scale(0.6f);
        // The ten fixed widgets are added once here; the per-order buttons live in orderWidgets
        // and are swapped separately.
        for (Widget w : new Widget[] { editBtn, saveBtn, capField, acceptBtn, declineBtn, prevBtn, nextBtn,
                joinBtn, payoutBtn, payoutsBtn }) widgets.add(w);
        // With no seller loaded yet, every button computed below ends up hidden.
        updateVisibility();
    }

    @Override
    protected void onSellerLoaded(MarketService.Seller s) {
        // Resets the base for the payment countdown in drawOrdersList, because payRemainingSeconds
        // counts from the moment this seller data arrived.
        sellerLoadedAt = System.currentTimeMillis();
        rebuildOrderRows(s);
        updateVisibility();
        // Non-members never fetch requests, so avail keeps its current value.
        if (s.isMember()) loadAvailable();
    }

    private void loadAvailable() {
        String address = server();
        // Without a server address avail is cleared, so the card falls back to its empty-state
        // message.
        if (address == null) { avail = null; return; }
        load(() -> MarketState.service().available(address), available -> {
            avail = available;
            fetchedAt = System.currentTimeMillis();
            // Clamps the page when the list shrinks: page 4 with 2 requests becomes 1, and an
            // empty list gives max(0, -1) = 0.
            page = Math.min(page, Math.max(0, available.requests().size() - 1));
            updateVisibility();
        }, e -> {
            // A "keine_mitgliedschaft" backend error is ignored silently; every other failure goes
            // to error(e).
            if (e instanceof BackendClient.BackendException be
                    && "keine_mitgliedschaft".equals(be.error)) return;
            error(e);
        });
    }

    private List<MarketService.Request> requests() {
        // Returns an empty list instead of null, so callers can use isEmpty, size and get without
        // a null check.
        return avail == null ? List.of() : avail.requests();
    }

    /** Server the view acts on: the one of *loaded* requests, else the current. */
    private MarketService.ServerInfo serverInfo() {
        var cfg = MarketState.config();
        // Prefers the server named by the loaded requests; if there are no loaded requests or no
        // config, it falls back to the recognised server.
        if (avail != null && avail.serverId() != null && cfg != null) return cfg.server(avail.serverId());
        return recognizedServer();
    }

    private void updateVisibility() {
        var seller = MarketState.seller();
        boolean member = seller != null && seller.isMember();
        boolean onServer = member && serverInfo() != null;
        // seller is non-null here because member already checked it.
        boolean needsPayout = member && seller.payout().needsSetup();
        // Requires a known seller state, so the join button doesn't flash while data is still
        // loading.
        joinBtn.visible = seller != null && !member;   // only when state is known
        // Payout setup replaces the request card until Stripe is done.
        payoutBtn.visible = needsPayout; payoutBtn.enabled = !busy;
        payoutsBtn.visible = member && seller.payout().automatic() && seller.payout().detailsDone();
        // Accept and decline always share visibility and enabled state.
        acceptBtn.visible = declineBtn.visible = member && !needsPayout && !requests().isEmpty();
        acceptBtn.enabled = declineBtn.enabled = !busy;
        prevBtn.visible = nextBtn.visible = member && requests().size() > 1;
        // Capacity: read-only display off the server, editor on it.
        editBtn.visible = onServer && !editing;
        saveBtn.visible = capField.visible = onServer && editing;
    }

    private void page(int d) {
        if (requests().isEmpty()) return;
        // Wraps both ways: with 3 requests, page 0 and d = -1 gives floorMod(-1, 3) = 2, and page
        // 2 and d = +1 gives 0.
        page = Math.floorMod(page + d, requests().size());
    }

    private void startEdit() {
        editing = true;
        var cap = avail == null ? null : avail.capacity();
        // A missing or zero capacity leaves the field empty so its placeholder shows; otherwise
        // the current digits are filled in.
        capField.digits = cap == null || cap.signum() == 0 ? "" : cap.toString();
        focus(capField);
        updateVisibility();
    }

    private void saveCapacity() {
        var s = serverInfo();
        // With no resolved server nothing is sent and the editor stays open.
        if (s == null) return;
        // An empty field saves zero.
        BigInteger v = capField.value() == null ? BigInteger.ZERO : capField.value();
        // Only the success callback ends editing, so on failure the entered value stays in the
        // open editor.
        load(() -> MarketState.service().setCapacity(s.id(), v), saved -> {
            editing = false;
            focus(null);
            success("Gespeichert: " + MarketMath.dollars(v) + " auf " + s.name() + ".");
            refresh();
            updateVisibility();
        });
    }

    @Override
    protected boolean onEnter() {
        // Enter is consumed only while editing; returning false lets the base class handle it.
        if (!editing) return false;
        saveCapacity();
        return true;
    }

    // ---- active orders ----------------------------------------------------

    private final List<Widget> orderWidgets = new ArrayList<>();

    /** One row per order: the player's own payout plus a single status pill.
     *  Buttons only where the player has an action left. */
    private void rebuildOrderRows(MarketService.Seller s) {
        // Removes the previous row buttons first, so repeated loads don't stack duplicate widgets.
        widgets.removeAll(orderWidgets);
        orderWidgets.clear();
        var active = s == null ? List.<MarketService.Request>of() : s.activeOrders();
        // Same three-row limit and 15 px spacing as drawOrdersList, so the buttons line up with
        // the drawn rows.
        for (int i = 0; i < Math.min(3, active.size()); i++) {
            var r = active.get(i);
            int y = Y_ACTIVE + 17 + i * 15;
            // "Ready" means the payment is confirmed and delivery is "bereit"; only then, and only
            // with a delivery name, are /pay and Geliefert offered.
            boolean ready = "bestaetigt".equals(r.paymentStatus())
                    && "bereit".equals(r.deliveryStatus());
            if (ready && r.deliveryName() != null) {
                // Pre-fills the chat command; the seller still sends it themselves.
                var pay = new Button(X + 136, y + 2, 24, 10, "/pay", Button.Style.OUTLINE, () -> preparePay(r))
                        .tip("Öffnet den Chat mit /pay " + r.deliveryName() + " " + r.amount()
                                + " – du schickst selbst ab");
                pay.scale(0.5f);
                var done = new Button(X + 163, y + 2, 38, 10, "Geliefert", Button.Style.PRIMARY, () -> delivered(r))
                        .tip("Erst klicken, wenn du per /pay bezahlt hast");
                done.scale(0.45f);
                orderWidgets.add(pay); orderWidgets.add(done);
            }
            // Every shown order that isn't delivered yet gets the give-back button, including
            // ready ones.
            if (!"geliefert".equals(r.deliveryStatus())) {
                var back = new Button(X + 204, y + 2, 10, 10, "\u2026", Button.Style.OUTLINE, () -> giveBack(r))
                        .tip("Auftrag zurückgeben (geht an andere Verkäufer)");
                back.scale(0.6f);
                orderWidgets.add(back);
            }
        }
        widgets.addAll(orderWidgets);
    }

    /**
     * Set at construction so the countdown has a base before the first load.
     */
    private long sellerLoadedAt = System.currentTimeMillis();
    /**
     * Id of the order whose give-back was clicked once; backArmedAt holds the time of that click.
     */
    private String armedBack;
    private long backArmedAt;

    /** Opens the chat pre-filled with the payout command; the seller sends it. */
    private void preparePay(MarketService.Request r) {
        // Without a client or a delivery name, nothing is opened.
        if (minecraft == null || r.deliveryName() == null) return;
        McApi.setScreen(minecraft, McApi.chatScreen("/pay " + r.deliveryName() + " " + r.amount()));
    }

    private void delivered(MarketService.Request r) {
        load(() -> MarketState.service().delivered(r.id()), done -> {
            success("Als geliefert markiert. Der Käufer bestätigt den Empfang.");
            refresh();
        });
    }

    /** Two clicks within 3 s, so an accidental click never drops an order. */
    private void giveBack(MarketService.Request r) {
        long now = System.currentTimeMillis();
        // Example: a click on order A at t = 0 arms A, and a second click at t = 2000 releases it;
        // a second click at t = 3500, or a click on order B, only re-arms.
        if (!r.id().equals(armedBack) || now - backArmedAt > 3000) {
            armedBack = r.id();
            backArmedAt = now;
            info("Zum Zurückgeben nochmal klicken.");
            return;
        }
        // Disarms before the request, so a later click starts a new two-click cycle.
        armedBack = null;
        // Uses the same decline endpoint as declining a request card.
        load(() -> MarketState.service().decline(r.id()), released -> {
            info("Zurückgegeben – ein anderer Verkäufer kann übernehmen.");
            refresh();
        });
    }

    /** One click, Stripe opens. The button disables itself meanwhile. */
    private void setupPayout() {
        // The busy flag blocks a second URL request, and updateVisibility also disables the
        // button.
        if (busy) return;
        busy = true;
        // busy is cleared on both success and failure, so the button works again afterwards.
        load(() -> MarketState.service().payoutSetupUrl(), url -> {
            busy = false;
            openCheckout(url);
            info("Stripe ist im Browser offen. Danach einfach hierher zurück – das Menü aktualisiert sich.");
        }, e -> { busy = false; error(e); });
    }

    private void openPayouts() {
        load(() -> MarketState.service().payoutDashboardUrl(), this::openCheckout);
    }

    private void decline() {
        // page stays within the list thanks to the clamp in loadAvailable and the wrap in page(),
        // so get(page) reads the card that is shown.
        if (busy || requests().isEmpty()) return;
        var r = requests().get(page);
        load(() -> MarketState.service().decline(r.id()), x -> {
            info("Abgelehnt. Diese Anfrage wird dir nicht mehr angezeigt.");
            refresh();
        });
    }

    private void accept() {
        if (busy || requests().isEmpty()) return;
        var r = requests().get(page);
        // The current server address and the player's name, which is null without a client, are
        // sent along with the acceptance.
        String address = server();
        // Disables accept and decline at once, before the response arrives.
        busy = true; updateVisibility();
        String me = minecraft == null ? null : minecraft.getUser().getName();
        load(() -> MarketState.service().accept(r.id(), address, me), done -> {
            busy = false;
            // Delivery target known, buyer still has to pay, or payment pending confirmation.
            var cfg = MarketState.config();
            // Picks the first matching case: with a known delivery name, a pay instruction; while
            // awaiting payment, the config's pay minutes, or 10 if no config is loaded; otherwise,
            // wait for confirmation.
            success(done.deliveryName() != null
                            ? "Auftrag gehört dir! Schicke " + MarketMath.dollars(done.amount())
                                    + " per /pay an " + done.deliveryName() + "."
                    : done.isAwaitingPayment()
                            ? "Angenommen! Der Käufer hat " + (cfg == null ? 10 : cfg.payMinutes())
                                    + " Min. zum Bezahlen. Liefere erst danach."
                            : "Auftrag gehört dir! Lieferung erst nach bestätigter Zahlung.");
            sound(SoundEvents.PLAYER_LEVELUP, 1.5f, 0.5f);
            refresh();
        }, e -> { busy = false; error(e); refresh(); });
    }

    // ---- render -----------------------------------------------------------

    @Override
    protected void drawMain(GuiGraphicsExtractor c, double mx, double my, long now) {
        String addr = server();
        // On a server change, the old server's requests are dropped and the capacity editor closes
        // before refresh is called.
        if (!Objects.equals(addr, lastAddress)) {
            lastAddress = addr;
            editing = false;
            avail = null;
            refresh();
        }
        // Recomputed every frame, so changes to MarketState.seller() show up without a dedicated
        // callback.
        updateVisibility();
        var seller = MarketState.seller();

        // The border alpha swings between 110 and 150 (130 ± 20) on an 800 ms sine.
        neonPanel(c, X - 5, 50, PW + 11, 135,
                130 + Math.round(20 * (float) Math.sin(now / 800.0)));
        panelHeader(c, 95, 54, "person", 18, "Verkäufer – Anfragen annehmen", 0.84f,
                HEAD, "Wer zuerst annimmt, bekommt den Auftrag.", 0.6f, now);

        // Three states: seller unknown, seller without membership, and member, who sees capacity
        // and the request card.
        if (seller == null) {     // still loading
            Ui.textCenter(c, font, "Lade …", X + PW / 2f, Y_CARD + 20, Theme.TEXT_MUTED, 0.8f, false);
        } else if (!seller.isMember()) {
            innerBox(c, X, Y_CAP, PW, 78);
            Ui.textCenter(c, font, "Du hast noch keine Verkäufer-Mitgliedschaft.", X + PW / 2f, Y_CAP + 8, Theme.TEXT, 0.7f, false);
            Ui.textCenter(c, font, "Mit BASIC oder PREMIUM bekommst du Kaufanfragen", X + PW / 2f, Y_CAP + 18, Theme.TEXT_DIM, 0.6f, false);
            Ui.textCenter(c, font, "und nimmst sie mit einem Klick an.", X + PW / 2f, Y_CAP + 25, Theme.TEXT_DIM, 0.6f, false);
        } else {
            drawCapacity(c);
            drawRequestCard(c, seller, now);
        }
        // Drawn in every state; with no seller the list is empty.
        drawOrdersList(c, seller, now);
    }

    private void drawCapacity(GuiGraphicsExtractor c) {
        var s = serverInfo();
        innerBox(c, X, Y_CAP, PW, 20);
        // Without a resolved server only a warning is drawn, with no amount and no label.
        if (s == null) {
            Ui.textFit(c, font, "Server nicht erkannt – betrete einen unterstützten Server.",
                    X + 6, Y_CAP + 7, Theme.ORANGE, 0.6f, PW - 12);
            return;
        }
        Ui.icon(c, "wallet", X + 5, Y_CAP + 5, 10);
        Ui.text(c, font, "Dein Geld:", X + 19, Y_CAP + 7.5f, Theme.TEXT, 0.6f, false);
        // While editing, capField draws itself in this spot instead.
        if (!editing) {
            var cap = avail == null ? null : avail.capacity();
            // A null capacity shows an orange "nicht angegeben"; a zero capacity is formatted as a
            // dollar amount.
            String capText = cap == null ? "nicht angegeben" : MarketMath.dollars(cap);
            Ui.textFit(c, font, capText, X + 56, Y_CAP + 6.5f,
                    cap == null ? Theme.ORANGE : 0xFFFFFFFF, 0.75f, 116, true);
            // The reserved amount appears only when it is positive.
            if (avail != null && avail.reserved().signum() > 0)
                Ui.textRight(c, font, "verplant " + MarketMath.shortAmount(avail.reserved()), X + PW - 44, Y_CAP + 8,
                        Theme.TEXT_MUTED, 0.5f);
        }
    }

    private void drawRequestCard(GuiGraphicsExtractor c, MarketService.Seller seller, long now) {
        var s = serverInfo();
        var reqs = requests();
        int y = Y_CARD, h = 56;
        var payout = seller.payout();

        // Payout setup takes over the whole card and returns before the hiddenTooBig note is
        // drawn.
        if (payout.needsSetup()) {
            Ui.box(c, X, y, PW, h, 4, 0xE00D0A14, 0xFF9F7AEA);
            Ui.textCenter(c, font, "Richte zuerst deine Auszahlung ein", X + PW / 2f, y + 7, 0xFFFFFFFF, 0.7f, false);
            // Chooses between not started, details submitted and under review, and started but
            // unfinished.
            String sub = !payout.started()
                    ? "Dein Anteil kommt dann nach jedem Auftrag automatisch aufs Bankkonto."
                    : payout.detailsDone()
                            ? "Stripe prüft gerade deine Angaben – das kann etwas dauern."
                            : "Die Einrichtung bei Stripe ist noch nicht fertig.";
            // Divides the 210 px budget by the snapped 0.5 scale, so the fitted text spans about
            // 210 px once drawn at that scale.
            Ui.textCenter(c, font, Ui.fit(font, sub, Math.round(210 / Ui.snap(0.5f))),
                    X + PW / 2f, y + 20, Theme.TEXT_DIM, 0.5f, false);
            return;
        }

        // Pulsing glow and a border runner while a request waits.
        if (!reqs.isEmpty()) Fx.shadow(c, X, y, PW, h, 4, 7,
                Theme.GLOW, 100 + Math.round(45 * (float) Math.sin(now / 400.0)), 0);
        Ui.box(c, X, y, PW, h, 4, 0xE00D0A14,
                reqs.isEmpty() ? 0xFF2A2440 : 0xFF9F7AEA);
        if (!reqs.isEmpty())
            Fx.borderRunner(c, X, y, PW, h, now, 2600, Theme.BORDER_LIGHT);
        if (reqs.isEmpty()) {
            String msg;
            // The checks run in order: offline, no server, capacity unset, blocked, new-seller
            // limit, then the generic message; s is non-null in the last two because the no-server
            // case comes earlier.
            if (!seller.online()) msg = "Du bist offline – stell rechts deinen Status um.";
            else if (s == null) msg = "Betrete einen unterstützten Server.";
            else if (avail != null && avail.capacity() == null) msg = "Gib oben an, wie viel Geld du verkaufen kannst.";
            else if (seller.blocked()) msg = "Dein Konto ist für den Markt gesperrt.";
            else if (seller.limitCents() != null)
                msg = "Keine Anfragen bis " + MarketMath.euro(seller.limitCents()) + " auf " + s.name() + " (Grenze für neue Verkäufer).";
            else msg = "Gerade keine passenden Anfragen auf " + s.name() + ".";
            Ui.icon(c, "megaphone", X + 103, y + 11, 14);
            Ui.textCenter(c, font, Ui.fit(font, msg, Math.round(210 / Ui.snap(0.6f))), X + PW / 2f,
                    y + 33, Theme.TEXT_MUTED, 0.6f, false);
        } else {
            var r = reqs.get(page);
            // Example: 120 s remaining at fetch and 7.5 s elapsed gives 120 - 7 = 113, since the
            // elapsed time is truncated to whole seconds.
            long left = r.remainingSeconds() - (now - fetchedAt) / 1000;
            // The "2/5" counter appears only when there is more than one request.
            Ui.textBold(c, font, "Neue Anfrage" + (reqs.size() > 1 ? "  " + (page + 1) + "/" + reqs.size() : ""), X + 6, y + 5, HEAD, 0.6f);
            float bob = (float) Math.sin(now / 600.0) * 0.6f;
            Ui.icon(c, "coins", X + 6, y + 18 + bob, 22);
            Ui.textFit(c, font, MarketMath.dollars(r.amount()), X + 33, y + 17, 0xFFFFFFFF, 1.05f, 114, true);
            Ui.icon(c, "clock", X + 33, y + 30, 8);
            // Strips the "~ " prefix from MarketMath.remaining's text before drawing.
            Ui.text(c, font, "noch " + MarketMath.remaining(left).replace("~ ", ""), X + 44, y + 31, Theme.TEXT_DIM, 0.55f, false);

            // What the seller actually earns.
            Ui.text(c, font, "Du erhältst", X + 33, y + 42, Theme.TEXT_DIM, 0.55f, false);
            // Measures the label including its trailing space at the label's scale, so the bold
            // payout starts right after it.
            float lw = Ui.widthF(font, "Du erhältst ") * Ui.snap(0.55f);
            Ui.textBold(c, font, MarketMath.euro(r.payoutCents()), X + 33 + lw, y + 41.5f, 0xFF4ADE80, 0.7f);

            Ui.textRight(c, font, "Kaufpreis " + MarketMath.euro(r.priceCents()), X + 148, y + 43, Theme.TEXT_MUTED, 0.5f);
        }
        // The count of requests larger than the capacity is drawn under the card only when
        // positive.
        if (avail != null && avail.hiddenTooBig() > 0)
            Ui.textFit(c, font, avail.hiddenTooBig() + " weitere Anfrage(n) sind größer als dein Geld.",
                    X + 2, y + h + 2, Theme.TEXT_MUTED, 0.5f, PW);
    }

    private void drawOrdersList(GuiGraphicsExtractor c, MarketService.Seller seller, long now) {
        // The panel stretches from Y_ACTIVE down to MAIN_BOTTOM.
        int y = Y_ACTIVE, lh = MAIN_BOTTOM - y;
        neonPanel(c, X - 5, y, PW + 11, lh, 90);
        Ui.icon(c, "briefcase", X + 2, y + 4, 10);
        Ui.textBold(c, font, "Deine aktiven Aufträge", X + 16, y + 5.5f, HEAD, 0.66f);
        if (seller != null) {
            var p = seller.payout();
            // With automatic payout this shows the paid total plus any positive pending amount;
            // otherwise it shows the sales count.
            String right = p.automatic()
                    ? "Ausgezahlt " + MarketMath.euro(p.paidCents())
                            + (p.pendingCents() > 0 ? " · ausstehend " + MarketMath.euro(p.pendingCents()) : "")
                    : seller.historyCount() + " Verkäufe gesamt";
            // The right edge moves to X + 166 while the Auszahlungen button is visible, leaving
            // room for it.
            Ui.textRight(c, font, right, payoutsBtn.visible ? X + 166 : X + PW - 2, y + 6, Theme.TEXT_MUTED, 0.5f);
        }
        innerBox(c, X + 1, y + 15, PW - 2, lh - 20);

        var active = seller == null ? List.<MarketService.Request>of() : seller.activeOrders();
        if (active.isEmpty())
            Ui.textCenter(c, font, "Keine aktiven Aufträge.", X + PW / 2f, y + 35, Theme.TEXT_MUTED, 0.6f, false);
        // Compact rows: amount and payout on top, server · progress below.
        for (int i = 0; i < Math.min(3, active.size()); i++) {
            var r = active.get(i);
            // Same row y as in rebuildOrderRows, so this row's buttons sit on it.
            int ry = y + 17 + i * 15;
            // A separator is drawn above every row except the first.
            if (i > 0) Ui.hline(c, X + 4, X + PW - 4, ry - 1, 0xFF221C35);
            Ui.textFit(c, font, MarketMath.dollars(r.amount()), X + 7, ry + 1.5f, 0xFFFFFFFF, 0.62f, 66, true);
            Ui.textFit(c, font, "+" + MarketMath.euro(r.payoutCents()), X + 76, ry + 1.5f,
                    0xFF4ADE80, 0.62f, 44, true);
            Ui.textFit(c, font,
                    (r.serverName() == null ? "" : r.serverName() + " · ") + MarketMath.orderProgress(r),
                    X + 7, ry + 8, Theme.TEXT_MUTED, 0.45f, 124);

            // Status pill only while the order is not ready for delivery.
            boolean ready = "bestaetigt".equals(r.paymentStatus())
                    && "bereit".equals(r.deliveryStatus()) && r.deliveryName() != null;
            // Ready rows show the /pay and Geliefert buttons instead of a pill.
            if (!ready) {
                // Counted from sellerLoadedAt and clamped at zero: 600 s and 65 s elapsed gives
                // 535, shown as "8:55".
                long left = Math.max(0, r.payRemainingSeconds() - (now - sellerLoadedAt) / 1000);
                // Order of checks: delivered, then confirmed payment ("Bereit"), then awaiting
                // payment with a timer, else a plain waiting label.
                String pill = "geliefert".equals(r.deliveryStatus()) ? "Geliefert"
                        : "bestaetigt".equals(r.paymentStatus()) ? "Bereit"
                        : r.isAwaitingPayment()
                                ? "Warte auf Zahlung " + left / 60 + ":" + String.format("%02d", left % 60)
                                : "Warte auf Zahlung";
                // Green when payment is confirmed, orange otherwise.
                pill(c, X + 200, ry + 2, pill, "bestaetigt".equals(r.paymentStatus()) ? Theme.GREEN : Theme.ORANGE);
            }
        }
    }
}
