/*
 * Checks MarketMath, which turns a dollar amount into a euro-cent quote for a server, works out
 * the largest amount a server allows, and formats amounts, euros and request states for display.
 * With the server helper's pricing, most expected prices are the dollar amount divided by 100,
 * rounded half up. Failing quotes are checked through err, which requires an error code and no
 * money in the quote. Request states are built with req, whose arguments choose role, status,
 * payment state, delivery state, remaining payment time and names.
 */
package dev.felix.smptrade.market;

import dev.felix.smptrade.net.MarketService.Request;
import dev.felix.smptrade.net.MarketService.ServerInfo;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MarketMathTest {

    static BigInteger n(String v) { return new BigInteger(v); }

    /** 10 Cent pro 1000 $, Ceiling 5000 Cent, 5 % Gebuehr. */
    static ServerInfo server(long min, Long max) {
        // Only the minimum and the optional maximum vary here; a null maximum means the server
        // sets no upper limit.
        return new ServerInfo("hugosmp", "HugoSMP", List.of("hugosmp.net"), 10, n("1000"),
                BigInteger.valueOf(min), max == null ? null : BigInteger.valueOf(max), 5000, 5,
                List.of(), null, null);
    }

    /**
     * Every field the status texts do not read gets a fixed value. A payRemaining above 0 means
     * the buyer's payment window is still running, as the cases with 30 and 0 show.
     */
    static Request req(String id, String role, String status, String pay, String delivery,
                       long amount, String deliveryName, long payRemaining, String sellerName) {
        return new Request(id, "hugosmp", "HugoSMP", BigInteger.valueOf(amount), 0, 0, 0, 5, status,
                pay, delivery, "B", "S", role, 0, 0, 0, deliveryName, payRemaining, sellerName, null, null);
    }

    /**
     * A failed quote must carry its code, report not ok, and have price, fee and payout adding up
     * to 0.
     */
    private static void err(String code, MarketMath.Quote q) {
        assertEquals(code, q.error());
        assertFalse(q.ok());
        assertEquals(0, q.priceCents() + q.feeCents() + q.payoutCents());
    }

    @Test
    void quoteRoundsHalfUpAndChecksLimits() {
        // The 400000-dollar maximum prices at exactly 4000 cents, below the ceiling. In the
        // expected quotes, payout is price minus fee: 13 - 1 = 12 and 12 - 1 = 11.
        ServerInfo s = server(100, 400_000L);
        // 12,5 Cent -> 13, Gebuehr 0,65 -> 1
        assertEquals(new MarketMath.Quote(n("1250"), 13, 1, 12, null), MarketMath.quote(s, n("1250")));
        // 12,4 Cent -> 12, Gebuehr 0,6 -> 1
        assertEquals(new MarketMath.Quote(n("1240"), 12, 1, 11, null), MarketMath.quote(s, n("1240")));
        // Both bounds are inclusive: 100 passes and 99 fails, 400000 passes and 400001 fails.
        assertTrue(MarketMath.quote(s, n("100")).ok());
        err("unter_minimum", MarketMath.quote(s, n("99")));
        assertEquals(4000, MarketMath.quote(s, n("400000")).priceCents());
        err("ueber_server_maximum", MarketMath.quote(s, n("400001")));
        // A null server gives its own error code.
        err("unbekannter_server", MarketMath.quote(null, n("1000")));
        // Null, zero, negative and 10^60, which has 61 digits, all count as invalid amounts. Even
        // when a quote fails it still reports the amount it was given, as the -5 check shows.
        for (BigInteger bad : new BigInteger[]{null, BigInteger.ZERO, n("-5"), BigInteger.TEN.pow(60)}) {
            err("ungueltige_menge", MarketMath.quote(s, bad));
        }
        assertEquals(n("-5"), MarketMath.quote(s, n("-5")).amount());
    }

    @Test
    void quotePriceCeilingAndTinyAmounts() {
        // With no server maximum only the ceiling limits. 500049 dollars is 5000.49 cents and
        // rounds down to 5000, while 500050 rounds up to 5001 and fails.
        ServerInfo s = server(1, null);
        assertEquals(5000, MarketMath.quote(s, n("500049")).priceCents());
        err("preis_zu_hoch", MarketMath.quote(s, n("500050")));
        // 60 Ziffern passieren die Laengenpruefung, scheitern aber an der Preisgrenze
        err("preis_zu_hoch", MarketMath.quote(s, BigInteger.TEN.pow(60).subtract(BigInteger.ONE)));
        // 0,49 Cent rundet auf 0 -> unter_minimum, 0,5 Cent auf 1
        err("unter_minimum", MarketMath.quote(s, n("49")));
        // 50 dollars is 1 cent. The 5 percent fee of 0.05 cents rounds to 0, so the whole cent is
        // paid out.
        assertEquals(new MarketMath.Quote(n("50"), 1, 0, 1, null), MarketMath.quote(s, n("50")));
    }

    @Test
    void maxAmountForPriceTakesSmallerLimitAndFloors() {
        // Without a maximum the ceiling allows 5000 cents * 1000 / 10 = 500000 dollars. A lower
        // server maximum wins over that; a higher one does not.
        assertEquals(n("500000"), MarketMath.maxAmountForPrice(server(1, null)));
        assertEquals(n("400000"), MarketMath.maxAmountForPrice(server(1, 400_000L)));
        assertEquals(n("500000"), MarketMath.maxAmountForPrice(server(1, 600_000L)));
        // At 3 cents per 1000 dollars, 1000 cents buys 333333.33 dollars, floored to 333333. That
        // amount prices at 999.999 cents, which rounds to exactly 1000 and so must still pass.
        ServerInfo third = new ServerInfo("x", "X", List.of(), 3, n("1000"), BigInteger.ONE, null,
                1000, 0, List.of(), null, null);
        BigInteger max = MarketMath.maxAmountForPrice(third);
        assertEquals(n("333333"), max);
        assertTrue(MarketMath.quote(third, max).ok());
        // A rate of 0 still returns a value, 1000000 here, instead of failing on a division by
        // zero.
        ServerInfo free = new ServerInfo("x", "X", List.of(), 0, n("1000"), BigInteger.ONE, null,
                1000, 0, List.of(), null, null);
        assertEquals(n("1000000"), MarketMath.maxAmountForPrice(free));
    }

    @Test
    void shortAmountTruncatesAndFormatsGerman() {
        // Shortening truncates rather than rounds, so 1999 shows as 1.9k, and a zero decimal is
        // dropped. Past the largest suffix, as with 10^24, the full number is written with dot
        // grouping.
        assertEquals("999", MarketMath.shortAmount(n("999")));
        assertEquals("1k", MarketMath.shortAmount(n("1000")));
        assertEquals("1.9k", MarketMath.shortAmount(n("1999")));
        assertEquals("10k", MarketMath.shortAmount(n("10000")));
        assertEquals("1.5M", MarketMath.shortAmount(n("1500000")));
        assertEquals("999Qi", MarketMath.shortAmount(n("999").multiply(BigInteger.TEN.pow(18))));
        assertEquals("1.000.000.000.000.000.000.000.000", MarketMath.shortAmount(BigInteger.TEN.pow(24)));
        // Euro values take cents and use a comma for decimals and dots for grouping. The minus
        // sign stays even below one euro.
        assertEquals("1.234,56 €", MarketMath.euro(123456));
        assertEquals("0,05 €", MarketMath.euro(5));
        assertEquals("-1,50 €", MarketMath.euro(-150));
        assertEquals("-0,05 €", MarketMath.euro(-5));
        assertEquals("1.234.567 $", MarketMath.dollars(1234567));
        assertEquals("0,10 € pro 1.000 $", MarketMath.rate(server(1, null)));
        // Leading zeros are allowed, but zero, exponent notation and 61 digits are refused, the
        // same length at which quotes reject an amount.
        assertEquals(n("7"), MarketMath.parseAmount("007"));
        assertNull(MarketMath.parseAmount("0"));
        assertNull(MarketMath.parseAmount("1e3"));
        assertNull(MarketMath.parseAmount("1".repeat(61)));
    }

    @Test
    void statusTextsFollowPrecedence() {
        // A payment under review decides the text before the order status does.
        assertEquals("Zahlung wird geprüft", MarketMath.statusLabel(req("a", "kaeufer", "zahlung_offen", "in_pruefung", "", 1, null, 0, null)));
        assertEquals("Prüfung", MarketMath.statusShort(req("a", "kaeufer", "zahlung_offen", "in_pruefung", "", 1, null, 0, null)));
        assertEquals("Bezahlt – sucht Verkäufer", MarketMath.statusLabel(req("a", "kaeufer", "offen", "bestaetigt", "", 1, null, 0, null)));
        assertEquals("Aktiv", MarketMath.statusLabel(req("a", "kaeufer", "offen", "offen", "", 1, null, 0, null)));
        assertEquals("xyz", MarketMath.statusLabel(req("a", "kaeufer", "xyz", "offen", "", 1, null, 0, null)));
        // Label: Zahlfrist vor Lieferung; Fortschritt: Lieferung vor Zahlfrist
        Request both = req("a", "kaeufer", "angenommen", "offen", "geliefert", 1, null, 30, null);
        // Here the payment window (30) is still open while the delivery is already marked
        // geliefert.
        assertEquals("Verkäufer gefunden – bitte bezahlen", MarketMath.statusLabel(both));
        assertEquals("Bitte bezahlen", MarketMath.statusShort(both));
        assertEquals("Geliefert – Käufer bestätigt", MarketMath.orderProgress(both));
        // With the window at 0, the same request falls through to the delivery wording.
        Request expired = req("a", "kaeufer", "angenommen", "offen", "geliefert", 1, null, 0, null);
        assertEquals("Geliefert – bitte bestätigen", MarketMath.statusLabel(expired));
        // Seller view of a paid, ready request for 5000 dollars with delivery name Steve. From
        // these, the progress line builds the /pay command the seller should use.
        Request paid = req("a", "verkaeufer", "angenommen", "bestaetigt", "bereit", 5000, "Steve", 0, null);
        assertEquals("Verkäufer liefert", MarketMath.statusLabel(paid));
        assertEquals("Wird geliefert", MarketMath.statusShort(paid));
        assertEquals("Bezahlt – /pay Steve 5000", MarketMath.orderProgress(paid));
        // Without a delivery name the progress line names no /pay target.
        assertEquals("Bezahlt – bereit zur Lieferung", MarketMath.orderProgress(
                req("a", "verkaeufer", "angenommen", "bestaetigt", "bereit", 5000, null, 0, null)));
        // If the payment is open and time remains, the seller is told not to deliver yet. Payment
        // not set up and a cancelled order each have their own text.
        assertEquals("Käufer bezahlt gerade – noch nicht liefern", MarketMath.orderProgress(
                req("a", "verkaeufer", "angenommen", "offen", "bereit", 1, null, 30, null)));
        assertEquals("Warte auf Zahlung (noch nicht eingerichtet)", MarketMath.orderProgress(
                req("a", "verkaeufer", "angenommen", "nicht_eingerichtet", "bereit", 1, null, 0, null)));
        assertEquals("Storniert", MarketMath.orderProgress(req("a", "verkaeufer", "storniert", "offen", "", 1, null, 0, null)));
    }
}
