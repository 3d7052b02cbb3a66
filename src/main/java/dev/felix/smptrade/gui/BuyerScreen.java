package dev.felix.smptrade.gui;

import dev.felix.smptrade.SmpTrade;
import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.MarketService;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.sounds.SoundEvents;

/** "Anfrage erstellen" half of the hub: amount field → quote → create. */
public class BuyerScreen extends HubScreen {
    // Amount row ------------------------------------------------------------------
    private AmountField amount;
    private Button create;
    private Button maxBtn;

    /** Server picker buttons, or the button to reset a manual pick. */
    private final List<Widget> serverWidgets = new ArrayList<>();

    // Own requests (status indicator) ----------------------------------------------
    private static final int ROWS = 2;
    /** Height of the request creation panel. */
    private static final int PANEL_H = 135;

    private List<MarketService.Request> requests = List.of();
    private final List<Widget> rowWidgets = new ArrayList<>();
    /** Time of the last fetch, used to interpolate countdowns. */
    private long fetchedAt;
    private boolean busy;
    private String armedCancel;
    private long armedAt;

    // Server recognition (resolved once per address) --------------------------------
    private String lastAddress = "\u0000";
    /** Resolved server id (or null) — changes drive a widget rebuild. */
    private String lastServerId;
    private int pickerPage;
    /** Manually picked server, valid while {@link #server()} equals {@link #manualForAddress}. */
    private static String manualServerId;
    private static String manualForAddress;
    /** Last entered amount, kept across screens. */
    private static String lastDigits = "1000000";

    /** One-shot notices across modal chains (set → the hub opens with the toast). */
    static void flash(String text, boolean isError) {
        flashText = text;
        flashError = isError;
    }

    private final List<Widget> actionWidgets = new ArrayList<>();
    /** Arm-to-confirm for "Problem melden" (like armedCancel). */
    private String armedProblem;
    private long problemArmedAt;

    // --- price-pill polish -------------------------------------------------------
    /** Smoothed price display (cents) and "changed at" tick for the flash overlay. */
    private float shownCents = -1;
    private long lastTween, lastTarget = -1, priceFlashAt;

    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat date = new SimpleDateFormat("dd.MM.");

    /** Layout anchors. */
    private static final int Y_BOX = 79, X = 92, PW = 220;
    private static final int Y_PRICE = 124, Y_CREATE = 160, Y_LIST = 189;

    public BuyerScreen() {
        super("Money Market", MarketScreen.Tab.BUYER);
        refreshEveryMs = 5000; // keep the status indicator fresh
    }

    @Override
    protected void buildMain() {
        amount = new AmountField(X + 37, 95, 135, 17);
        amount.maxScale = 1.05F;
        amount.onChange = () -> lastDigits = amount.digits;
        amount.digits = lastDigits; // restore the last entered amount
        maxBtn = new Button(X + 179, 96, 33, 15, "Max", Button.Style.OUTLINE, this::fillMax)
                .icon("bolt").tip("Größte Menge für eine Zahlung");
        maxBtn.scale(0.6F);
        create = new Button(X, Y_CREATE, PW, 20, "ANFRAGE ERSTELLEN", Button.Style.PRIMARY, this::createRequest)
                .icon("send");
        create.scale(0.83F);
        create.tip("Enter schließt das Menü");
        widgets.add(amount);
        widgets.add(maxBtn);
        widgets.add(create);
        lastAddress = "\u0000"; // trigger server recognition/rebuild on first render
        lastServerId = null;
        if (flashText != null) {
            if (flashError) error(flashText); else success(flashText);
            flashText = null;
        }
    }

    private static String flashText;
    private static boolean flashError;

    // --- server context (drives widget layout and quote) -------------------------

    private boolean paying() {
        MarketService.Config cfg = MarketState.config();
        return cfg != null && cfg.paymentsEnabled();
    }

    private MarketService.ServerInfo current() {
        MarketService.ServerInfo detected = recognizedServer();
        if (detected != null) return detected;
        MarketService.Config cfg = MarketState.config();
        if (cfg != null && manualServerId != null && Objects.equals(manualForAddress, server()))
            return cfg.server(manualServerId);
        return null;
    }

    @Override
    protected MarketService.ServerInfo currentServerForTopBar() { return current(); }

    /** Manual pick active? */
    private boolean isManual() {
        return recognizedServer() == null && current() != null;
    }

    private void checkServer() {
        String addr = server();
        MarketService.ServerInfo cur = current();
        String id = cur == null ? null : cur.id();
        if (!Objects.equals(addr, lastAddress)) {
            lastAddress = addr;
            pickerPage = 0;
            load(() -> MarketState.service().config(), cfg -> {
                MarketState.setConfig(cfg);
                lastServerId = "\u0000"; // force widget rebuild with the new config
            });
        }
        if (!Objects.equals(id, lastServerId)) {
            lastServerId = id;
            rebuildServerArea(cur);
            BigInteger v = amount.value();
            if (cur != null && cur.minAmount() != null && (v == null || v.compareTo(cur.minAmount()) < 0))
                amount.set(cur.minAmount());
        }
    }

    /** Server picker when not recognized, otherwise the manual-pick reset button. */
    private void rebuildServerArea(MarketService.ServerInfo cur) {
        widgets.removeAll(serverWidgets);
        serverWidgets.clear();
        MarketService.Config cfg = MarketState.config();
        boolean pick = cur == null && cfg != null;
        amount.visible = maxBtn.visible = !pick;
        if (pick) {
            List<MarketService.ServerInfo> list = cfg.servers();
            final int perPage = 3;
            int from = pickerPage * perPage;
            int x = 128; // three 46 px pills on the row
            for (int i = from; i < Math.min(list.size(), from + perPage); i++) {
                MarketService.ServerInfo s = list.get(i);
                serverWidgets.add(new Button(x, 96, 46, 15, s.name(), Button.Style.OUTLINE, () -> chooseManual(s)).scale(0.55F));
                x += 49;
            }
            if (list.size() > perPage) {
                serverWidgets.add(new Button(x, 96, 14, 15, ">", Button.Style.QUICK, () -> {
                    pickerPage = (pickerPage + 1) % ((list.size() + perPage - 1) / perPage);
                    rebuildServerArea(null);
                })); // cycles through the pages of known servers
            }
        } else if (cur != null && isManual()) {
            serverWidgets.add(new Button(X + 182, 84, 32, 9, "ändern", Button.Style.QUICK, () -> {
                manualServerId = null;
                lastServerId = "\u0000";
            }).scale(0.45F)); // tiny corner reset
        }
        widgets.addAll(serverWidgets);
    }

    private void chooseManual(MarketService.ServerInfo s) {
        manualServerId = s.id();
        manualForAddress = server();
        lastServerId = "\u0000";
        info("Von Hand gewählt: " + s.name() + ". Prüfe, dass das wirklich dein Server ist!");
    }

    private void fillMax() {
        MarketService.ServerInfo cur = current();
        if (cur == null) return;
        BigInteger max = MarketMath.maxAmountForPrice(cur);
        if (cur.maxAmount() != null) max = max.min(cur.maxAmount());
        amount.set(max);
        info("Höchstens " + MarketMath.dollars(max) + " pro Anfrage.");
    }

    // --- live list ---------------------------------------------------------------

    @Override
    protected void refreshMain() {
        load(() -> MarketState.service().myRequests(), list -> {
            requests = list;
            for (MarketService.Request r : list) SmpTrade.noteBuyer(r);
            fetchedAt = System.currentTimeMillis();
            rebuildRows();
        });
    }

    private void rebuildRows() {
        widgets.removeAll(rowWidgets);
        rowWidgets.clear();
        for (int i = 0; i < Math.min(ROWS, requests.size()); i++) {
            MarketService.Request r = requests.get(i);
            int y = rowTop(i);
            if (needsPayment(r)) {
                Button payNow = new Button(X + 176, y + 1, 27, 10, "Zahlen", Button.Style.PRIMARY,
                        () -> McApi.setScreen(minecraft, new PayConfirmScreen(r)))
                        .tip("Ein Verkäufer wartet – jetzt bezahlen");
                payNow.scale(0.5F);
                rowWidgets.add(payNow);
            }
            // paid and accepted: one confirms receipt, one reports a problem
            if (r.isPaidAndTaken() && "angenommen".equals(r.status())) {
                Button got = new Button(X + 176, y + 1, 27, 10, "Erhalten", Button.Style.PRIMARY, () -> received(r))
                        .tip("Geld ist im Spiel angekommen");
                got.scale(0.45F);
                rowWidgets.add(got);
                Button prob = new Button(X + 205, y + 1, 10, 10, "!", Button.Style.OUTLINE, () -> problem(r))
                        .tip("Problem melden (nichts/zu wenig bekommen)");
                prob.scale(0.6F);
                rowWidgets.add(prob);
            } else if (r.canCancel()) {
                Button more = new Button(X + 205, y + 1, 10, 10, "…", Button.Style.OUTLINE, () -> cancel(r))
                        .tip(r.isOpen() && "bestaetigt".equals(r.paymentStatus())
                                ? "Stornieren – Geld kommt zurück" : "Anfrage stornieren");
                more.scale(0.6F);
                rowWidgets.add(more);
            }
        }
        widgets.addAll(rowWidgets);
    }

    /** Awaiting payment or unpaid is payable. During verification ("in_pruefung") paying again makes no sense. */
    private static boolean needsPayment(MarketService.Request r) {
        return (r.isAwaitingPayment() || r.isUnpaid()) && !"in_pruefung".equals(r.paymentStatus());
    }

    private void received(MarketService.Request r) {
        load(() -> MarketState.service().received(r.id()), done -> {
            success("Danke! Auftrag abgeschlossen.");
            sound(SoundEvents.PLAYER_LEVELUP, 1.6F, 0.5F);
            refreshMain();
        });
    }

    /** Arm-to-confirm, then reports the problem. */
    private void problem(MarketService.Request r) {
        long now = System.currentTimeMillis();
        if (r.id().equals(armedProblem) && now - problemArmedAt <= 3000L) {
            armedProblem = null;
            load(() -> MarketState.service().problem(r.id()), done -> {
                info("Gemeldet. Der Betreiber klärt das mit dir (ID " + r.id() + ").");
                refreshMain();
            });
        } else {
            armedProblem = r.id();
            problemArmedAt = now;
            info("Nichts oder zu wenig bekommen? Zum Melden nochmal klicken.");
        }
    }

    /** The first click arms, a second click within 3 s cancels. */
    private void cancel(MarketService.Request r) {
        long now = System.currentTimeMillis();
        if (r.id().equals(armedCancel) && now - armedAt <= 3000) {
            armedCancel = null;
            load(() -> MarketState.service().cancel(r.id()), done -> {
                info(!"erstattet".equals(done.status()) && !"erstattung".equals(done.status())
                        ? "Anfrage storniert." : "Storniert – das Geld wird erstattet.");
                refreshMain();
            });
        } else {
            armedCancel = r.id();
            armedAt = now;
            info("Zum Stornieren nochmal klicken.");
        }
    }

    // --- create --------------------------------------------------------------------

    private void createRequest() {
        if (busy) return;
        MarketService.ServerInfo cur = current();
        if (cur == null) {
            error(MarketState.config() == null ? "Server werden noch geladen …" : "Wähle zuerst einen Server aus.");
            return;
        }
        MarketMath.Quote q = MarketMath.quote(cur, amount.value());
        if (!q.ok()) {
            error(MarketMath.error(q.error()));
            return;
        }
        String address = server();
        boolean manual = isManual();
        busy = true;
        create.enabled = false;
        load(() -> MarketState.service().createRequest(cur.id(), address, manual, q.amount()), created -> {
            busy = false;
            McApi.setScreen(minecraft, new SuccessScreen(created));
        }, e -> {
            busy = false;
            create.enabled = true;
            lastServerId = "\u0000"; // config may have been stale → re-validate
            error(e);
        });
    }

    /** Eases the shown price toward the quote's price, plus "changed at" tick for the flash overlay. */
    private long tweenPrice(long target, long now) {
        float dt = lastTween == 0L ? 1.0F : (now - lastTween) / 1000.0F;
        lastTween = now;
        if (shownCents < 0F) shownCents = target; // first frame snaps instead of counting up
        if (lastTarget >= 0 && target != lastTarget) priceFlashAt = now;
        lastTarget = target;
        shownCents = Fx.approach(shownCents, target, dt, 11F);
        if (Math.abs(shownCents - target) < 0.6F) shownCents = target;
        return Math.round(shownCents);
    }

    // --- render ---------------------------------------------------------------------

    private static int rowTop(int i) {
        return Y_LIST + 30 + i * 12; // rows of the request list
    }

    @Override
    protected void drawMain(GuiGraphicsExtractor c, double mx, double my, long now) {
        checkServer();
        MarketService.ServerInfo cur = current();
        float pulse = (float) Math.sin(now / 800.0);
        // panel with pulsing glow
        neonPanel(c, MAIN_X, MAIN_Y, mainWidth(), PANEL_H, 130 + Math.round(20 * pulse));
        panelHeader(c, X + 3, 54, "cart", 18, "Käufer – Anfrage erstellen", 0.84F, HEAD,
                "Gib ein, wie viel Minecraft-Geld du kaufen möchtest!", 0.6F, now);
        innerBox(c, X, Y_BOX, PW, 39);
        Ui.box(c, X + 3, Y_BOX + 6, 27, 27, 4, 0xFF16112A, 0xFF2A2440); // dark tile holds the coin
        Fx.shadow(c, X + 8, Y_BOX + 11, 17, 17, 8, 5, Theme.GLOW, 70 + Math.round(25 * (float) Math.sin(now / 600.0)), 0);
        Ui.icon(c, "coins", X + 5, Y_BOX + 8 + (float) Math.sin(now / 650.0) * 0.5F, 23);
        MarketService.Config cfg = MarketState.config();
        if (cur == null && cfg != null) {
            Ui.text(c, font, "Server nicht erkannt – wähle deinen Server:", X + 37, Y_BOX + 6.5F, Theme.ORANGE, 0.55F, false);
        } else {
            Ui.text(c, font, "Gewünschter Betrag:", X + 37, Y_BOX + 6.5F, Theme.TEXT, 0.64F, false);
            if (isManual()) Ui.textRight(c, font, "von Hand gewählt", X + PW - 42, Y_BOX + 7, Theme.ORANGE, 0.45F);
        }

        BigInteger value = amount.value();
        MarketMath.Quote q = cur == null || value == null ? null : MarketMath.quote(cur, value);
        boolean ok = q != null && q.ok();
        long total = ok ? tweenPrice(q.priceCents(), now) : 0;
        long fee = ok ? Math.round(total * ((double) q.feeCents() / Math.max(1, q.priceCents()))) : 0;
        if (ok && total == q.priceCents()) fee = q.feeCents(); // settled: exact quote figure
        long net = total - fee;
        int feePct = cur == null ? (cfg == null ? 15 : cfg.defaultFeePercent()) : cur.feePercent();

        // net price and fee on the left, total due on the right
        int splitX = X + 151, totalW = PW - 151;
        innerBox(c, X, Y_PRICE, 151, 31);
        Ui.vline(c, X + 66, Y_PRICE + 5, 151, 0xFF2A2440); // vertical split
        priceCell(c, X + 5, "tag", "Kaufpreis:", ok ? MarketMath.euro(net) : "–", 58);
        priceCell(c, X + 74, "percent", "Plattformgebühr (" + feePct + "%):", ok ? MarketMath.euro(fee) : "–", 74);

        // accent tile: numbers glide between quotes + one shine sweep per change
        float flash = 1F - Fx.clamp01((now - priceFlashAt) / 650F);
        Fx.shadow(c, splitX, Y_PRICE, totalW, 31, 4, 6, Theme.GLOW, 120 + Math.round(25 * (float) Math.sin(now / 500.0)) + Math.round(110 * flash), 0); // bloom on price change
        Ui.round(c, splitX, Y_PRICE, totalW, 31, 4, 0xFF9F7AEA);
        Ui.roundGradient(c, splitX + 1, Y_PRICE + 1, totalW - 2, 29, 3,
                0xFF3F1D86, 0xFF2A1260);
        if (flash > 0F) Fx.shine(c, splitX, Y_PRICE, totalW, 31, Fx.easeOut(1F - flash), Math.round(50 * flash));
        Ui.textFit(c, font, "Du zahlst insgesamt:", splitX + 9, Y_PRICE + 7, 0xFFFFFFFF, 0.53F, totalW - 12);
        Ui.icon(c, "wallet", splitX + 8, Y_PRICE + 15.5F, 11);
        Ui.textFit(c, font, ok ? MarketMath.euro(total) : "–", splitX + 26, Y_PRICE + 16, 0xFFFFFFFF, 0.95F, totalW - 29, true);
        if (q != null && !q.ok()) {
            String hint = MarketMath.error(q.error());
            if ("preis_zu_hoch".equals(q.error())) hint = "Zu teuer für eine Zahlung – drück „Max“.";
            if ("unter_minimum".equals(q.error())) hint = "Mindestens " + MarketMath.dollars(cur.minAmount()) + " auf " + cur.name() + ".";
            Ui.textFit(c, font, hint, X + 37, Y_BOX + 34, Theme.RED, 0.45F, PW - 42);
        }
        create.enabled = !busy && cur != null && ok;

        if (paying() && MarketState.config().paymentsTestMode())
            Ui.box(c, X + 170, Y_BOX - 24, 50, 10, 2, 0xFF3A2606, Theme.ORANGE);
        if (paying() && MarketState.config().paymentsTestMode())
            Ui.textCenterBold(c, font, "TESTMODUS", X + 195, Y_BOX - 21.5F, Theme.ORANGE, 0.5F);

        // animated two-chevron hint on the create button
        float shift = (now % 900) / 900F * 2F;
        int chev = Theme.alpha(0xFFFFFF, create.enabled ? 224 : 80);
        for (int i = 0; i < 2; i++) {
            float cx = X + 198 + i * 5 + shift;
            Ui.line(c, cx, Y_CREATE + 6.5F, cx + 3.5F, Y_CREATE + 10, chev, 1.1F);
            Ui.line(c, cx + 3.5F, Y_CREATE + 10, cx, Y_CREATE + 13.5F, chev, 1.1F);
        }

        // request list panel
        int shown = Math.min(ROWS, requests.size());
        int ly = Y_LIST;
        int lh = shown > 1 ? 67 : 56;
        neonPanel(c, MAIN_X, ly, mainWidth(), lh, 90);
        Ui.icon(c, "clock", X + 2, ly + 4, 10);
        Ui.textBold(c, font, "Deine aktiven Anfragen", X + 16, ly + 5.5F, HEAD, 0.66F);
        if (requests.size() > ROWS)
            Ui.textRight(c, font, "+" + (requests.size() - ROWS) + " weitere", X + 218, ly + 6, Theme.TEXT_MUTED, 0.5F);

        int[] col = {X + 7, X + 52, X + 88, X + 146};
        int tableH = 29 + (shown > 1 ? 12 : 0);
        innerBox(c, X + 1, ly + 15, PW - 2, tableH);
        float hs = Ui.snap(0.57F);
        float hy = ly + 22 - 4F * hs;
        Ui.text(c, font, "Betrag", col[0], hy, Theme.TEXT_DIM, 0.57F, false);
        Ui.text(c, font, "Preis", col[1], hy, Theme.TEXT_DIM, 0.57F, false);
        Ui.text(c, font, "Status", col[2], hy, Theme.TEXT_DIM, 0.57F, false);
        Ui.text(c, font, "Erstellt am", col[3], hy, Theme.TEXT_DIM, 0.57F, false);
        Ui.hline(c, X + 2, X + PW - 2, ly + 27, 0xFF2A2440);

        if (fetchedAt == 0L) {
            // loading placeholder with a shine sweep
            int y = rowTop(0);
            Ui.round(c, col[0], y + 3, 40, 6, 3, 0xFF221E30);
            Ui.round(c, col[2], y + 2, 44, 8, 3, 0xFF221E30);
            Fx.shine(c, X + 2, y, PW - 4, 12, (now % 1300) / 1300F, 26);
        } else if (requests.isEmpty()) {
            Ui.textCenter(c, font, "Noch keine Anfragen – erstelle oben deine erste!", X + PW / 2F, rowTop(0) + 3, Theme.TEXT_MUTED, 0.55F, false);
        }

        long elapsed = (now - fetchedAt) / 1000L; // interpolate countdowns between refreshes
        float vs = Ui.snap(0.62F);
        for (int i = 0; i < shown; i++) {
            MarketService.Request r = requests.get(i);
            int y = rowTop(i);
            float vy = y + 6 - 4F * vs;
            if (i > 0) Ui.hline(c, X + 4, X + PW - 4, y, 0xFF221C35);
            Ui.textFit(c, font, MarketMath.dollars(r.amount()), col[0], vy, 0xFFFFFFFF, 0.62F, col[1] - col[0] - 4, true);
            Ui.textFit(c, font, MarketMath.euro(r.priceCents()), col[1], vy, 0xFFFFFFFF, 0.62F, col[2] - col[1] - 4, true);
            statusPill(c, r, col[2], y + 1.5F, now);
            boolean ticking = r.isOpen() || r.isUnpaid();
            long payLeft = r.payRemainingSeconds() - elapsed;
            // awaiting payment: pay countdown; open/unpaid: time left; else creation date
            String when = r.isAwaitingPayment()
                    ? "zahlen: " + Math.max(0, payLeft) / 60 + ":" + String.format("%02d", Math.max(0, payLeft) % 60)
                    : ticking ? "noch " + MarketMath.remaining(r.remainingSeconds() - elapsed).replace("~ ", "")
                    : created(r.createdAt());
            boolean action = needsPayment(r) || r.isPaidAndTaken() && "angenommen".equals(r.status());
            // leave room for the row's action buttons
            Ui.textFit(c, font, when, col[3], vy, r.isAwaitingPayment() ? Theme.ORANGE : Theme.TEXT,
                    0.62F, X + PW - (action ? 47 : 18) - col[3]);
            if (r.id().equals(armedCancel) && now - armedAt < 3000L)
                Fx.shadow(c, X + 205, y + 1, 10, 10, 3, 5, 0xEF4444, 160, 0F);
        }
    }

    private String created(long ms) {
        Calendar nowCal = Calendar.getInstance(), thenCal = Calendar.getInstance();
        thenCal.setTimeInMillis(ms);
        boolean today = nowCal.get(Calendar.YEAR) == thenCal.get(Calendar.YEAR)
                && nowCal.get(Calendar.DAY_OF_YEAR) == thenCal.get(Calendar.DAY_OF_YEAR);
        return (today ? "Heute, " : date.format(new Date(ms)) + " ") + time.format(new Date(ms));
    }

    /** One half of the price split card: little icon + label / big value. */
    private void priceCell(GuiGraphicsExtractor c, int x, String icon, String label, String value, int w) {
        Ui.icon(c, icon, x + 1, Y_PRICE + 6, 10);
        Ui.textFit(c, font, label, x + 15, Y_PRICE + 7, Theme.TEXT, 0.53F, w - 15);
        Ui.textFit(c, font, value, x + 15, Y_PRICE + 16, 0xFFFFFFFF, 0.95F, w - 15, true);
    }

    private void statusPill(GuiGraphicsExtractor c, MarketService.Request r, int x, float y, long now) {
        String label = MarketMath.statusShort(r);
        int color = switch (r.status()) {
            case "offen" -> Theme.ACCENT;
            case "abgeschlossen" ->
                    "bestaetigt".equals(r.paymentStatus()) ? Theme.GREEN : Theme.ACCENT;
            case "angenommen" -> r.isAwaitingPayment() ? Theme.ORANGE
                    : "bestaetigt".equals(r.paymentStatus()) ? Theme.GREEN : Theme.ACCENT;
            case "erstattung", "erstattet" -> Theme.ORANGE;
            case "zahlung_offen" -> "fehlgeschlagen".equals(r.paymentStatus())
                    ? Theme.RED : Theme.ORANGE;
            case "problem" -> Theme.RED;
            default -> Theme.TEXT_MUTED;
        };
        // pill sized to its label
        float sc = Ui.snap(0.5F);
        int w = Math.min(56, Math.round(Ui.widthF(font, label) * sc) + (r.isOpen() ? 14 : 8)), iy = Math.round(y);
        Ui.box(c, x, iy, w, 9, 2, Ui.mix(0xFF0D0B14, color, 0.25F), Ui.mix(color, 0xFF0D0B14, 0.2F));
        int tx = x + 4;
        if (r.isOpen()) { // six-dot spinner for open requests
            float a = (now % 1000L) / 1000F * (float) Math.PI * 2F;
            for (int i = 0; i < 6; i++) {
                float b = a + i * (float) Math.PI / 3F;
                Ui.dot(c, x + 6 + (float) Math.cos(b) * 2F, iy + 4.5F + (float) Math.sin(b) * 2F, 1,
                        Theme.alpha(Theme.BORDER_LIGHT, 60 + i * 35));
            }
            tx += 7;
        }
        Ui.textFit(c, font, label, tx, iy + 4.5F - 4 * sc + 0.3F, Theme.lighter(color, 60), 0.5F, x + w - tx - 2);
    }
}
