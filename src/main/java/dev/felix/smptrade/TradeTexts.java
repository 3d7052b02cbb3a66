/*
 * Turns backend offers, orders, status codes and error codes into display lines: each line carries
 * its text, a colour and zero or more buttons whose command is a slash command containing the
 * entry's number. offerLine and orderLine build list rows. notification builds a message only for
 * the status changes that matter to the player's role in an order. Seen remembers each
 * number-and-status pair so a caller can show such a message once per change instead of on every
 * poll. Prices use German thousands grouping through price, and item is shared by all three
 * builders.
 */
package dev.felix.smptrade;

import dev.felix.smptrade.net.TradeService;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Übersetzt Backend-Daten und Fehlercodes in allgemeinverständliche Texte.
 * Reine Logik ohne Minecraft-Abhängigkeit.
 */
public final class TradeTexts {

    /** Eine Textzeile mit anklickbaren Aktionen. */
    public record Line(String text, Color color, List<Button> buttons) {}

    /** Eine anklickbare Aktion: Beschriftung + Befehl (mit führendem Slash). */
    public record Button(String label, String command, Color color) {}

    public enum Color { GREEN, RED, YELLOW, GRAY, AQUA, WHITE }

    private TradeTexts() {}

    /** "12345" → "12.345" (Tausendertrennung mit Punkt). */
    public static String price(long value) {
        // A new German-locale formatter is made on every call, so 1234567 becomes "1.234.567" and
        // a negative value keeps its leading minus.
        return NumberFormat.getIntegerInstance(Locale.GERMANY).format(value);
    }

    /** "500x Eiche" */
    public static String item(long amount, String itemName) {
        return amount + "x " + itemName;
    }

    public static Line offerLine(TradeService.Offer o) {
        // Own offers name the seller as "dir" instead of showing the seller id.
        String text = "#" + o.id() + "  " + item(o.amount(), o.itemName())
                + " für " + price(o.price()) + "  von " + (o.mine() ? "dir" : o.sellerId());
        List<Button> buttons;
        // Ownership picks the single button: the player's own offer gets a withdraw command, any
        // other offer gets an order command, each ending in the offer number, e.g. "/moneymarket
        // bestellen 42".
        if (o.mine()) {
            buttons = List.of(new Button("Zurückziehen", "/moneymarket zurueckziehen " + o.id(), Color.RED));
        } else {
            buttons = List.of(new Button("Bestellen", "/moneymarket bestellen " + o.id(), Color.GREEN));
        }
        return new Line(text, Color.WHITE, buttons);
    }

    public static Line orderLine(TradeService.Order o) {
        // Names the other party of the order, judged from which side the player is on.
        String who = o.iAmSeller() ? "Käufer " + o.buyerId() : "Verkäufer " + o.sellerId();
        String text = "#" + o.id() + "  " + item(o.amount(), o.itemName())
                + " für " + price(o.price()) + "  " + who + "  [" + statusWord(o.status()) + "]";
        // Orders in any status other than "angefragt" get no buttons, since only a pending request
        // can still be answered or cancelled.
        List<Button> buttons = List.of();
        if ("angefragt".equals(o.status())) {
            // While pending, the seller may accept or reject and the buyer may only cancel.
            if (o.iAmSeller()) {
                buttons = List.of(
                        new Button("Annehmen", "/moneymarket annehmen " + o.id(), Color.GREEN),
                        new Button("Ablehnen", "/moneymarket ablehnen " + o.id(), Color.RED));
            } else {
                buttons = List.of(new Button("Stornieren", "/moneymarket stornieren " + o.id(), Color.RED));
            }
        }
        return new Line(text, Color.WHITE, buttons);
    }

    /**
     * Benachrichtigung für einen Status-Wechsel einer Bestellung, oder null wenn es
     * nichts zu melden gibt.
     */
    public static Line notification(TradeService.Order o) {
        // The shared item-and-price part, e.g. amount 500, item "Eiche", price 12000 gives "500x
        // Eiche für 12.000".
        String what = item(o.amount(), o.itemName()) + " für " + price(o.price());
        // A seller is told about new requests and buyer cancellations, a buyer about acceptance
        // and rejection; every other status returns null, so callers must check for null before
        // showing anything.
        if (o.iAmSeller()) {
            return switch (o.status()) {
                case "angefragt" -> new Line(
                        "Neue Bestellung #" + o.id() + " von " + o.buyerId() + ": " + what, Color.AQUA,
                        List.of(
                                new Button("Annehmen", "/moneymarket annehmen " + o.id(), Color.GREEN),
                                new Button("Ablehnen", "/moneymarket ablehnen " + o.id(), Color.RED)));
                case "storniert" -> new Line(
                        "Bestellung #" + o.id() + " (" + what + ") wurde vom Käufer storniert.", Color.YELLOW, List.of());
                default -> null;
            };
        } else {
            return switch (o.status()) {
                case "angenommen" -> new Line(
                        "Deine Bestellung #" + o.id() + " (" + what + ") wurde angenommen!", Color.GREEN, List.of());
                case "abgelehnt" -> new Line(
                        "Deine Bestellung #" + o.id() + " (" + what + ") wurde abgelehnt.", Color.RED, List.of());
                default -> null;
            };
        }
    }

    /**
     * Only "angefragt" is reworded (to "wartet"); the other known statuses and any unknown code
     * come back unchanged. A string switch throws NullPointerException on a null status, which
     * also reaches orderLine through this call.
     */
    public static String statusWord(String status) {
        return switch (status) {
            case "angefragt" -> "wartet";
            case "angenommen" -> "angenommen";
            case "abgelehnt" -> "abgelehnt";
            case "storniert" -> "storniert";
            default -> status;
        };
    }

    /** Übersetzt einen Backend-Fehlercode in einen klaren deutschen Satz. */
    public static String error(String code) {
        // Unknown codes fall through to a generic sentence that still shows the raw code, e.g.
        // "xyz" becomes "Server-Fehler (xyz).".
        return switch (code) {
            case "eigenes_angebot" -> "Das ist dein eigenes Angebot.";
            case "schon_angefragt" -> "Du hast dieses Angebot schon bestellt.";
            case "nicht_mehr_offen" -> "Das geht nicht mehr – es wurde schon verkauft, abgelehnt oder zurückgezogen.";
            case "nicht_erlaubt" -> "Das darfst nur du ändern, wenn es dein Angebot bzw. deine Bestellung ist.";
            case "nicht_gefunden" -> "Diese Nummer gibt es nicht.";
            case "zu_viele_angebote" -> "Du hast schon 20 offene Angebote. Ziehe erst eins zurück.";
            case "zu_viele_bestellungen" -> "Du hast schon 20 offene Bestellungen.";
            case "ungueltige_anfrage" -> "Ungültige Eingabe.";
            default -> "Server-Fehler (" + code + ").";
        };
    }

    /** Merkt sich gesehene Stände, damit man nur Status-Wechsel meldet. */
    public static final class Seen {
        /**
         * Keys have the form "id:status"; the set only grows until clear is called.
         */
        private final Set<String> keys = new HashSet<>();

        /** Liefert true, wenn diese Kombination aus Nummer und Status noch nicht gesehen wurde. */
        public boolean firstTime(TradeService.Order o) {
            // HashSet.add returns false for a key already present, so a repeat of "7:angefragt"
            // answers false, while the same order moving on to "7:angenommen" counts as new again.
            return keys.add(o.id() + ":" + o.status());
        }

        /**
         * After clearing, the next check of each order returns true, so every current status would
         * be reported once more.
         */
        public void clear() {
            keys.clear();
        }
    }
}
