/*
 * Checks PayDetector, which matches a chat line against regex patterns and returns the payment
 * direction, the other player's name and the amount. The pattern list for a line puts a backend
 * pattern first when one is given, followed by the built-in pattern of the known server id; an
 * unknown id gets only the generic list. amount parses many separator and suffix styles into a
 * value plus a tolerance, which covers uses when comparing against the expected sum. clean strips
 * colour codes and invisible characters before matching, and sameName compares player names
 * loosely.
 */
package dev.felix.smptrade.market;

import dev.felix.smptrade.market.PayDetector.Direction;
import dev.felix.smptrade.market.PayDetector.Payment;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.math.BigInteger;

import static dev.felix.smptrade.market.PayDetector.Direction.IN;
import static dev.felix.smptrade.market.PayDetector.Direction.OUT;
import static org.junit.jupiter.api.Assertions.*;

class PayDetectorTest {

    /**
     * Compares with compareTo, so values with different BigDecimal scales, such as 1000 and
     * 1000.00, count as equal.
     */
    static void num(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " != " + actual);
    }

    /**
     * The name must match exactly as written, including a leading dot, while the value is compared
     * numerically.
     */
    static void pay(Direction d, String name, String value, Payment p) {
        assertNotNull(p);
        assertEquals(d, p.direction());
        assertEquals(name, p.name());
        num(value, p.value());
    }

    /** Das eingebaute Muster steht vorn (ohne Backend-Muster) und erkennt die Zeile. */
    static Payment builtIn(String server, Direction d, String line) {
        assertTrue(PayDetector.patterns(server, d, null).get(0).matcher(line).matches(), line);
        return PayDetector.parse(line, server, null, null);
    }

    @Test
    void builtInServerPatternsPerDirection() {
        // Each server words payments in its own way: dot grouping, k and m suffixes, names
        // starting with a dot, and trailing text such as a tax note.
        String hugoIn = "[HugoSMP] Du hast $1.000 von Steve erhalten.";
        pay(IN, "Steve", "1000", builtIn("hugosmp", IN, hugoIn));
        pay(OUT, "Alex", "500", builtIn("hugosmp", OUT, "[HugoSMP] Du hast $500 an Alex gezahlt."));
        pay(IN, "Steve", "1500", builtIn("windsmp", IN, "BALANCE » You received $1.5k from Steve."));
        pay(OUT, ".Bob", "2000000", builtIn("windsmp", OUT, "BALANCE » You paid .Bob $2m."));
        pay(IN, "Steve", "250", builtIn("donutsmp", IN, "Steve hat dir $250 gezahlt!"));
        pay(OUT, "Alex", "300", builtIn("donutsmp", OUT, "Du hast Alex $300 gezahlt (+$15 Steuer)."));
        // Ein Server-Muster gilt nur fuer seinen Server
        assertNull(PayDetector.parse(hugoIn, "windsmp", null, null));
        // Without a server id that server's line matches nothing, so its wording is not among the
        // generic patterns.
        assertNull(PayDetector.parse(hugoIn, null, null, null));
        // An unknown server id adds no patterns of its own.
        assertEquals(PayDetector.GENERIC_IN.length, PayDetector.patterns("unbekannt", IN, null).size());
    }

    @Test
    void genericPatternsBothDirections() {
        // The generic patterns cover English and German wordings in both directions, with or
        // without trailing punctuation.
        pay(IN, "Bob", "2500", PayDetector.parse("You have received $2.5k from Bob!", null, null, null));
        pay(IN, "Bob", "300", PayDetector.parse("Bob paid you $300", null, null, null));
        pay(IN, "Bob", "300", PayDetector.parse("Bob paid you $300.", null, null, null));
        pay(IN, "Bob", "40", PayDetector.parse("Bob hat dir $40 überwiesen.", null, null, null));
        pay(OUT, ".Bob", "1234567", PayDetector.parse("You sent $1.234.567 to .Bob", null, null, null));
        pay(OUT, "Bob", "200", PayDetector.parse("Du hast Bob $200 überwiesen.", null, null, null));
        pay(IN, "Bob", "6", PayDetector.parse("Du hast $6 von Bob erhalten", null, null, null));
        pay(OUT, "Bob", "5", PayDetector.parse("Du hast $5 an Bob gesendet!", null, null, null));
        pay(OUT, "Bob", "7", PayDetector.parse("PAY » You paid Bob $7", null, null, null));
        // The PAY » prefix is accepted, but another player's chat prefix is not, so quoted payment
        // text is ignored. A malformed amount such as 1,, fails as well.
        assertNull(PayDetector.parse("Bob sagt: You paid Bob $7", null, null, null));
        assertNull(PayDetector.parse("Bob paid you $1,,", null, null, null));
    }

    @Test
    void backendPatternComesFirst() {
        // A backend pattern names its groups name and amount. This one drops the trailing digits
        // from the name, which the built-in pattern keeps.
        String in = "^(?<name>[A-Za-z]+)[0-9]* hat dir \\$(?<amount>[0-9]+) gezahlt\\.$";
        String line = "Steve123 hat dir $50 gezahlt.";
        pay(IN, "Steve123", "50", PayDetector.parse(line, "donutsmp", null, null));
        pay(IN, "Steve", "50", PayDetector.parse(line, "donutsmp", in, null));
        assertEquals(in, PayDetector.patterns("donutsmp", IN, in).get(0).pattern());
        // A backend OUT pattern applies even without a server id.
        pay(OUT, "Ann", "9", PayDetector.parse("gave 9 to Ann", null, null,
                "^gave (?<amount>[0-9]+) to (?<name>\\w+)$"));
        // Kaputtes oder leeres Backend-Muster faellt weg, der Rest gilt weiter
        assertEquals(PayDetector.GENERIC_OUT.length, PayDetector.patterns(null, OUT, "(").size());
        // A pattern of only whitespace counts as empty.
        assertEquals(PayDetector.GENERIC_OUT.length, PayDetector.patterns(null, OUT, " ").size());
    }

    @Test
    void amountSeparatorsSuffixesAndTolerance() {
        // Each row is input, value and tolerance. Here a single separator before three digits is
        // grouping, and before fewer digits it is a decimal point, so 12,5 is 12.5. Without a
        // suffix the tolerance is half the last digit's unit: 1,234.56 gives 0.005. With a suffix
        // it is half a hundredth of the multiplier, so 1.5k gives 5 and 2M gives 5000, unless the
        // shown digits are finer: 1.234k gives 0.5.
        String[][] cases = {
                {"1.234", "1234", "0.5"}, {"1,234", "1234", "0.5"}, {"1.234.567", "1234567", "0.5"},
                {"1,234.56", "1234.56", "0.005"}, {"1.234,567", "1234.567", "0.0005"},
                {"12,5", "12.5", "0.05"}, {"1.5k", "1500", "5"}, {"1.234k", "1234", "0.5"},
                {"2M", "2000000", "5000"}, {"3b", "3000000000", "5000000"},
                {"1t", "1000000000000", "5000000000"}, {"$42", "42", "0.5"}};
        for (String[] c : cases) {
            BigDecimal[] v = PayDetector.amount(c[0]);
            num(c[1], v[0]);
            num(c[2], v[1]);
        }
        // Null, an empty string, a suffix alone, a trailing separator and a leading letter all
        // give null.
        for (String bad : new String[]{null, "", "k", "1.", "1,", "x1"}) assertNull(PayDetector.amount(bad), bad);
        BigInteger want = BigInteger.valueOf(1500);
        // covers adds the tolerance to the value: 1495 + 5 reaches 1500, but 1490 + 5 does not.
        assertTrue(PayDetector.covers(new BigDecimal("1495"), new BigDecimal("5"), want));
        assertFalse(PayDetector.covers(new BigDecimal("1490"), new BigDecimal("5"), want));
        // $1.49k is 1490 with tolerance 5, reaching only 1495. shown keeps the amount as it was
        // written.
        Payment p = PayDetector.parse("Bob paid you $1.49k", null, null, null);
        assertFalse(PayDetector.covers(p.value(), p.halfUnit(), want));
        assertEquals("$1.49k", p.shown());
    }

    @Test
    void cleanStripsFormattingAndNamesIgnoreDot() {
        // clean removes § codes together with the character after them, zero-width and byte-order
        // marks, and outer spaces, and it turns null into an empty string.
        assertEquals("Hi", PayDetector.clean(" §l\u200BH§ai\uFEFF\u2060 "));
        assertEquals("", PayDetector.clean(null));
        // Parsing cleans the line first, so a line with colours and a direction mark still
        // matches.
        pay(IN, "Steve", "100", PayDetector.parse("§aSteve§r\u200E hat dir §6$100 gezahlt.", null, null, null));
        // sameName ignores case and a leading dot on either side but not extra characters, and
        // null never matches.
        assertTrue(PayDetector.sameName(".Steve", "steve"));
        assertTrue(PayDetector.sameName("STEVE", ".steve"));
        assertFalse(PayDetector.sameName("Steve", "Steve2"));
        assertFalse(PayDetector.sameName(null, "Steve"));
    }
}
