package dev.felix.smptrade.net;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Pruefungen vor jedem Aufruf; das Backend (Loopback-Port 9) ist nie erreichbar. */
class MarketServiceTest {

    static final String ID = "MM-ABCDEFGHJK";
    MarketService svc;

    @BeforeEach
    void setUp(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("moneymarket-token.json");
        Files.writeString(file, "{\"token\":\"t\"}");
        BackendClient backend = new BackendClient("http://127.0.0.1:9");
        TokenStore tokens = new TokenStore(file);
        IdService ids = new IdService(backend, tokens, c -> { throw new AssertionError("kein Login"); });
        svc = new MarketService(new AuthedCaller(backend, ids, tokens));
        assertTrue(svc.hasLogin());
    }

    static void rejected(Executable call) {
        assertThrows(IllegalArgumentException.class, call);
    }

    /** Die Pruefung liess den Aufruf durch: er scheitert erst am Netz. */
    static void passed(Executable call) {
        assertThrows(IOException.class, call);
    }

    @Test
    void requestIdsUseFixedAlphabet() {
        passed(() -> svc.cancel(ID));
        passed(() -> svc.problem("MM-23456789ZP"));
        rejected(() -> svc.cancel(null));
        rejected(() -> svc.received("MM-ABCDEFGHJ"));
        rejected(() -> svc.delivered("MM-ABCDEFGHJKL"));
        rejected(() -> svc.decline("MM-ABCDEFGHJ0"));
        rejected(() -> svc.problem("MM-ABCDEFGHJ1"));
        rejected(() -> svc.accept("MM-ABCDEFGHJO", "a.b"));
        rejected(() -> svc.accept("MM-ABCDEFGHJI", "a.b", "Steve"));
        rejected(() -> svc.cancel("mm-abcdefghjk"));
        rejected(() -> svc.cancel("MM-ABCDEFGH/K"));
        rejected(() -> svc.cancel("XX-ABCDEFGHJK"));
        rejected(() -> svc.cancel(" " + ID));
    }

    @Test
    void checkoutNeedsValidDeliveryName() {
        passed(() -> svc.checkoutRequest(ID, "abc", true, true));
        passed(() -> svc.checkoutRequest(ID, "Steve_1234567890", true, true));
        for (String bad : new String[]{null, "ab", "Steve_12345678901", "Ste ve", "Stève", "a-bc"}) {
            rejected(() -> svc.checkoutRequest(ID, bad, true, true));
        }
        rejected(() -> svc.checkoutRequest("MM-1", "Steve", true, true));
    }

    @Test
    void onlyStripeUrlsPass() {
        String co = "https://checkout.stripe.com/c/pay/cs_test_1";
        String cn = "https://connect.stripe.com/setup/e/acct_1";
        assertTrue(MarketService.isCheckoutUrl(co));
        assertTrue(MarketService.isConnectUrl(cn));
        assertFalse(MarketService.isCheckoutUrl(cn));
        assertFalse(MarketService.isConnectUrl(co));
        assertFalse(MarketService.isCheckoutUrl(null));
        assertFalse(MarketService.isConnectUrl(null));
        assertFalse(MarketService.isCheckoutUrl("https://checkout.stripe.com.evil/x"));
        assertFalse(MarketService.isCheckoutUrl("http://checkout.stripe.com/x"));
        for (String bad : new String[]{" ", "\n", "\t", "\"", "<", ">", "\\", "\u0000"}) {
            assertFalse(MarketService.isCheckoutUrl(co + bad), bad);
            assertFalse(MarketService.isConnectUrl(cn + bad), bad);
        }
        assertTrue(MarketService.isCheckoutUrl(co + "x".repeat(1999 - co.length())));
        assertFalse(MarketService.isCheckoutUrl(co + "x".repeat(2000 - co.length())));
        assertTrue(MarketService.isConnectUrl(cn + "x".repeat(1999 - cn.length())));
        assertFalse(MarketService.isConnectUrl(cn + "x".repeat(2000 - cn.length())));
    }

    @Test
    void bigAcceptsOnlyPlainDigits() {
        assertEquals(BigInteger.valueOf(7), MarketService.big("007"));
        assertEquals(new BigInteger("9".repeat(61)), MarketService.big("9".repeat(61)));
        for (String bad : new String[]{null, "", "-5", "+5", " 5", "1.5", "1e3", "9".repeat(62)}) {
            assertNull(MarketService.big(bad), bad);
        }
    }

    @Test
    void statsYearTierAndResolveChecks() {
        passed(() -> svc.stats(2020, false));
        passed(() -> svc.statsCsv(2100, true));
        rejected(() -> svc.stats(2019, true));
        rejected(() -> svc.statsCsv(2101, false));
        passed(() -> svc.checkout("basic"));
        passed(() -> svc.checkout("premium"));
        rejected(() -> svc.checkout("gold"));
        rejected(() -> svc.checkout("Basic"));
        passed(() -> svc.resolve(ID, "erstatten", null));
        passed(() -> svc.resolve(ID, "abschliessen", "verkaeufer"));
        passed(() -> svc.resolve(ID, "erstatten", "kaeufer"));
        rejected(() -> svc.resolve(ID, "ablehnen", null));
        rejected(() -> svc.resolve(ID, "erstatten", "admin"));
        rejected(() -> svc.resolve("MM-X", "erstatten", null));
    }

    @Test
    void payoutDefaultsWhenMissing() {
        assertSame(MarketService.Payout.NONE, MarketService.payout(JsonParser.parseString("{}").getAsJsonObject()));
        assertSame(MarketService.Payout.NONE,
                MarketService.payout(JsonParser.parseString("{\"payout\":\"x\"}").getAsJsonObject()));
        MarketService.Payout p = MarketService.payout(JsonParser.parseString(
                "{\"payout\":{\"automatic\":true,\"ready\":null,\"started\":true,\"paidCents\":150}}").getAsJsonObject());
        assertEquals(new MarketService.Payout(true, true, false, false, 150, 0), p);
        assertTrue(p.needsSetup());
    }
}
