/*
 * Turns a server's price settings and a raw amount into a cent quote, and formats amounts and
 * cents in German style. It also maps request and error codes to German UI texts. quote checks the
 * amount and then rounds price and fee half up with integer BigInteger maths. On failure it
 * returns an error code that error() can turn into text. parseAmount yields the positive,
 * length-limited amounts that quote expects. The status methods read a request's status, payment
 * status and delivery status; their precedence differs slightly between the labels.
 */
package dev.felix.smptrade.market;

import dev.felix.smptrade.net.MarketService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Client-side pricing, number formatting and status helpers. */
public final class MarketMath {

    /** Longest accepted raw amount (digits). */
    public static final int MAX_DIGITS = 60;

    private MarketMath() {}

    /**
     * On any error all cent fields are 0 and amount is echoed unchanged, even when null; only a
     * null error makes ok() true. Payout is price minus fee.
     */
    public record Quote(BigInteger amount, long priceCents, long feeCents, long payoutCents, String error) {
        public boolean ok() {
            return error == null;
        }
    }

    private static final BigInteger TWO = BigInteger.valueOf(2);

    /** Half-up rounded quote. */
    public static Quote quote(MarketService.ServerInfo server, BigInteger amount) {
        if (server == null) return new Quote(amount, 0, 0, 0, "unbekannter_server");
        // The digit limit is checked on the decimal string, so the same 60-digit cap applies as in
        // parseAmount.
        if (amount == null || amount.signum() <= 0 || amount.toString().length() > MAX_DIGITS) {
            return new Quote(amount, 0, 0, 0, "ungueltige_menge");
        }
        if (amount.compareTo(server.minAmount()) < 0) return new Quote(amount, 0, 0, 0, "unter_minimum");
        if (server.maxAmount() != null && amount.compareTo(server.maxAmount()) > 0) {
            return new Quote(amount, 0, 0, 0, "ueber_server_maximum");
        }

        BigInteger per = server.perAmount();
        // Rounds amount·priceCents/per half up with integers as (2·amount·priceCents + per) /
        // (2·per), e.g. amount 1005, 1 cent per 10 gives (2010 + 10) / 20 = 101 for an exact
        // 100.5.
        BigInteger price = amount.multiply(BigInteger.valueOf(server.priceCents()))
                .multiply(TWO).add(per).divide(TWO.multiply(per));
        // A price that rounds to 0, such as amounts worth less than half a cent, is reported as
        // below the minimum, not as a free order.
        if (price.signum() < 1) return new Quote(amount, 0, 0, 0, "unter_minimum");
        // The ceiling keeps the price within a long, so longValueExact below cannot throw.
        if (price.compareTo(BigInteger.valueOf(server.maxPriceCents())) > 0) {
            return new Quote(amount, 0, 0, 0, "preis_zu_hoch");
        }
        long p = price.longValueExact();
        // Fee is p·feePercent/100 rounded half up as (2·p·feePercent + 100) / 200; p 150 at 5 %
        // gives (1500 + 100) / 200 = 8, and payout is 142.
        long fee = BigInteger.valueOf(p).multiply(BigInteger.valueOf(server.feePercent())).multiply(TWO)
                .add(BigInteger.valueOf(100)).divide(BigInteger.valueOf(200)).longValueExact();
        return new Quote(amount, p, fee, p - fee, null);
    }

    /** Largest gross amount that the server's price ceiling permits. */
    public static BigInteger maxAmountForPrice(MarketService.ServerInfo s) {
        // Floors maxPriceCents·per/priceCents. Since the exact price of that amount is at most the
        // ceiling, half-up rounding in quote cannot push it over. Math.max keeps the divisor at
        // least 1 for zero or negative prices. The smaller of this and the server maximum is
        // returned.
        BigInteger byPrice = BigInteger.valueOf(s.maxPriceCents()).multiply(s.perAmount())
                .divide(BigInteger.valueOf(Math.max(1, s.priceCents())));
        return s.maxAmount() != null && s.maxAmount().compareTo(byPrice) < 0 ? s.maxAmount() : byPrice;
    }

    /**
     * A new formatter is built on every call; German symbols group with '.', so 1234567 becomes
     * "1.234.567".
     */
    private static DecimalFormat grouping() {
        DecimalFormat f = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.GERMANY));
        f.setParseBigDecimal(true);
        return f;
    }

    public static String grouped(BigInteger amount) {
        return grouping().format(amount);
    }

    public static String grouped(long amount) {
        return grouped(BigInteger.valueOf(amount));
    }

    public static String dollars(BigInteger amount) {
        return grouped(amount) + " $";
    }

    public static String dollars(long amount) {
        return dollars(BigInteger.valueOf(amount));
    }

    public static String euro(long cents) {
        // Shifting the point two places gives scale 2 exactly, so the UNNECESSARY mode never has
        // to round. For example, 123456 becomes "1234.56", which is split at '.' into "1.234" and
        // "56", giving "1.234,56 €".
        String s = new BigDecimal(cents).movePointLeft(2).setScale(2, RoundingMode.UNNECESSARY).toPlainString();
        String[] parts = s.split("\\.");
        // The sign is written apart, so -5 cents keep it ("-0,05 €") although -0 is 0.
        return (cents < 0 ? "-" : "") + grouped(new BigInteger(parts[0]).abs()) + "," + parts[1] + " €";
    }

    private static final String[] UNITS = {"", "k", "M", "B", "T", "Qa", "Qi"};

    /** Compact, always-truncated label such as {@code 10k}. */
    public static String shortAmount(BigInteger amount) {
        // BigDecimal division by 1000 always terminates, so the exact divide cannot throw. Each
        // step moves one unit up, to at most the last entry.
        BigDecimal v = new BigDecimal(amount);
        int unit = 0;
        while (unit < UNITS.length - 1 && v.compareTo(BigDecimal.valueOf(1000)) >= 0) {
            v = v.divide(BigDecimal.valueOf(1000));
            unit++;
        }
        // At 10^21 and above the value still reaches 1000 after the last unit, so the full grouped
        // number is shown instead.
        if (v.compareTo(BigDecimal.valueOf(1000)) >= 0) return grouped(amount);
        // Truncates to one decimal, e.g. 12345 becomes 12.3 and gives "12.3k" with a '.'
        // separator. stripTrailingZeros turns 10.0 into 1E+1, and toPlainString prints that back
        // as "10".
        return v.setScale(1, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + UNITS[unit];
    }

    public static String rate(MarketService.ServerInfo s) {
        // For example, 150 cents per 1000000 reads "1,50 € pro 1.000.000 $".
        return euro(s.priceCents()) + " pro " + dollars(s.perAmount());
    }

    public static String remaining(long seconds) {
        // Minutes are floored, so 119 seconds show as "~ 1 min".
        if (seconds <= 0) return "abgelaufen";
        if (seconds < 60) return "< 1 min";
        return "~ " + seconds / 60 + " min";
    }

    /** Parses a digit string into an amount; null if empty, too long, not only digits, or zero. */
    public static BigInteger parseAmount(String digits) {
        // Only ASCII digits pass. Leading zeros are accepted ("007" gives 7), while "0" or "000"
        // give null through the sign check.
        if (digits == null || digits.isEmpty() || digits.length() > MAX_DIGITS
                || !digits.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return null;
        }
        BigInteger v = new BigInteger(digits);
        return v.signum() > 0 ? v : null;
    }

    /** Buyer-facing status label. */
    public static String statusLabel(MarketService.Request r) {
        return switch (r.status()) {
            // A switch on a null string throws NullPointerException, whereas the "offen" branch
            // compares with equals and treats a null payment status as not confirmed.
            case "zahlung_offen" -> switch (r.paymentStatus()) {
                case "in_pruefung" -> "Zahlung wird geprüft";
                case "fehlgeschlagen" -> "Zahlung fehlgeschlagen";
                default -> "Zahlung offen";
            };
            case "offen" -> "bestaetigt".equals(r.paymentStatus()) ? "Bezahlt – sucht Verkäufer" : "Aktiv";
            case "erstattung" -> "Wird erstattet";
            case "erstattet" -> "Erstattet";
            case "problem" -> "Problem gemeldet";
            // Awaiting payment wins over delivered, and delivered wins over the payment status; an
            // unmatched payment status falls back to "Verkäufer gefunden".
            case "angenommen" -> r.isAwaitingPayment() ? "Verkäufer gefunden – bitte bezahlen"
                    : "geliefert".equals(r.deliveryStatus()) ? "Geliefert – bitte bestätigen"
                    : switch (r.paymentStatus()) {
                        case "bestaetigt" -> "Verkäufer liefert";
                        case "fehlgeschlagen" -> "Zahlung fehlgeschlagen";
                        default -> "Verkäufer gefunden";
                    };
            case "abgeschlossen" -> "Abgeschlossen";
            case "abgelaufen" -> "Abgelaufen";
            case "storniert" -> "Storniert";
            default -> r.status();
        };
    }

    /** Short variant of the status label. */
    public static String statusShort(MarketService.Request r) {
        // Uses the same order of checks as statusLabel, except that a failed payment on an
        // accepted request shows plain "Angenommen".
        return switch (r.status()) {
            case "zahlung_offen" -> "in_pruefung".equals(r.paymentStatus()) ? "Prüfung"
                    : "fehlgeschlagen".equals(r.paymentStatus()) ? "Fehlgeschl." : "Zahlung offen";
            case "offen" -> "bestaetigt".equals(r.paymentStatus()) ? "Sucht Verkäufer" : "Wird bearbeitet";
            case "angenommen" -> r.isAwaitingPayment() ? "Bitte bezahlen"
                    : "geliefert".equals(r.deliveryStatus()) ? "Geliefert"
                    : "bestaetigt".equals(r.paymentStatus()) ? "Wird geliefert" : "Angenommen";
            case "erstattung" -> "Erstattung";
            case "erstattet" -> "Erstattet";
            case "problem" -> "Problem";
            case "abgeschlossen" -> "Fertig";
            case "abgelaufen" -> "Abgelaufen";
            case "storniert" -> "Storniert";
            default -> r.status();
        };
    }

    /** Live progress of an accepted order: the actual payment step plus the delivery step. */
    public static String orderProgress(MarketService.Request r) {
        // Unlike the status labels, this checks delivered before awaiting payment. All statuses
        // other than accepted reuse the long label.
        if (!"angenommen".equals(r.status())) return statusLabel(r);
        if ("geliefert".equals(r.deliveryStatus())) return "Geliefert – Käufer bestätigt";
        if (r.isAwaitingPayment()) return "Käufer bezahlt gerade – noch nicht liefern";
        return switch (r.paymentStatus()) {
            // The amount is appended as is, without the grouping that grouped() adds, giving a
            // ready-to-type "/pay" line.
            case "bestaetigt" -> r.deliveryName() != null
                    ? "Bezahlt – /pay " + r.deliveryName() + " " + r.amount()
                    : "Bezahlt – bereit zur Lieferung";
            case "fehlgeschlagen" -> "Zahlung fehlgeschlagen";
            case "nicht_eingerichtet" -> "Warte auf Zahlung (noch nicht eingerichtet)";
            default -> "Warte auf Zahlung";
        };
    }

    /** Maps server error codes to friendly German texts. */
    public static String error(String code) {
        // Covers the codes quote returns as well as server codes. Any unmatched code is shown raw
        // inside the generic server-error text.
        return switch (code) {
            case "kein_zugriff" -> "Die Plattform-Statistik sieht nur der Betreiber.";
            case "ungueltiges_jahr" -> "Dieses Jahr gibt es in der Statistik nicht.";
            case "ungueltige_menge" -> "Bitte eine gültige Menge eingeben (nur Ziffern).";
            case "unter_minimum" -> "Die Menge ist kleiner als das Minimum dieses Servers.";
            case "ueber_server_maximum" -> "Die Menge ist größer, als dieser Server erlaubt.";
            case "preis_zu_hoch" -> "Zu teuer für eine einzelne Zahlung. Teile die Menge auf mehrere Anfragen auf.";
            case "unbekannter_server" -> "Dieser Server wird nicht unterstützt.";
            case "falscher_server" -> "Du bist auf einem anderen Server. Wechsle dorthin oder wähle den richtigen.";
            case "server_nicht_erkannt" -> "Server nicht erkannt. Bitte wähle einen unterstützten Server.";
            case "zu_viele_anfragen" -> "Du hast schon zu viele aktive Anfragen.";
            case "keine_mitgliedschaft" -> "Dafür brauchst du eine Verkäufer-Mitgliedschaft.";
            case "offline" -> "Stelle deinen Status zuerst auf Online.";
            case "kein_bestand" -> "Gib zuerst an, wie viel Geld du auf diesem Server verkaufen kannst.";
            case "bestand_zu_klein" -> "Dein verfügbares Geld reicht für diese Anfrage nicht.";
            case "bitte_erneut" -> "Gerade beschäftigt – bitte gleich nochmal.";
            case "schon_vergeben" -> "Zu spät – ein anderer Verkäufer war schneller.";
            case "abgelaufen" -> "Diese Anfrage ist nicht mehr verfügbar.";
            case "eigene_anfrage" -> "Das ist deine eigene Anfrage.";
            case "noch_nicht_sichtbar" -> "Diese Anfrage ist für dich noch nicht freigegeben.";
            case "zu_viele_auftraege" -> "Du hast schon zu viele aktive Aufträge.";
            case "nur_premium" -> "Das Dashboard gibt es nur mit PREMIUM.";
            case "zahlung_nicht_eingerichtet" -> "Zahlungen sind noch nicht eingerichtet. Es wurde nichts berechnet.";
            case "schon_mitglied" -> "Diese Mitgliedschaft hast du schon.";
            case "nicht_mehr_offen" -> "Das geht nicht mehr.";
            case "nicht_erlaubt" -> "Das darfst du nicht.";
            case "nicht_gefunden" -> "Nicht gefunden.";
            case "bestaetigung_fehlt" -> "Bitte bestätige zuerst beide Punkte.";
            case "ungueltiger_name" -> "Dein Minecraft-Name konnte nicht gelesen werden.";
            case "schon_bezahlt" -> "Diese Anfrage ist schon bezahlt.";
            case "zahlung_in_pruefung" -> "Deine Zahlung wird noch geprüft (z. B. Lastschrift). Bitte warten.";
            case "zahlung_fehlgeschlagen" -> "Die Kasse konnte nicht geöffnet werden. Bitte später erneut versuchen.";
            case "stripe_nicht_erreichbar" -> "Der Zahlungsanbieter ist gerade nicht erreichbar.";
            case "live_nicht_freigegeben" -> "Echte Zahlungen sind (noch) nicht freigegeben.";
            case "abgelehnt" -> "Du hast diese Anfrage abgelehnt.";
            case "schon_geliefert" -> "Schon geliefert – zurückgeben geht nicht mehr.";
            case "nicht_moeglich" -> "Das geht gerade nicht.";
            case "noch_kein_verkaeufer" -> "Bezahlt wird erst, wenn ein Verkäufer angenommen hat.";
            case "offenes_problem" -> "Bei einem deiner Aufträge wurde ein Problem gemeldet. Erst nach der Klärung geht es weiter.";
            case "gesperrt" -> "Dein Konto ist für den Markt gesperrt.";
            case "neuer_verkaeufer_limit" -> "Als neuer Verkäufer darfst du zuerst nur kleinere Aufträge annehmen.";
            case "auszahlung_fehlt" -> "Richte zuerst deine Auszahlung ein (Verkäufer-Seite), sonst kann dein Geld nicht ankommen.";
            case "auszahlung_nicht_eingerichtet" -> "Automatische Auszahlungen sind gerade nicht eingeschaltet.";
            case "auszahlung_fehlgeschlagen" -> "Stripe ist gerade nicht erreichbar. Bitte später erneut versuchen.";
            case "zu_oft_nicht_bezahlt" -> "Du hast zu oft nicht bezahlt. Versuch es morgen wieder.";
            default -> "Server-Fehler (" + code + ").";
        };
    }
}
