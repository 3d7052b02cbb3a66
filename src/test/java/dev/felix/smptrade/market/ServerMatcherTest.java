/*
 * Checks ServerMatcher, which normalizes a typed server address and finds the ServerInfo whose
 * address list matches it. normalize trims, lower-cases, and drops a trailing dot and the default
 * port 25565, and it returns null for anything not shaped as a host with an optional port. resolve
 * compares normalized forms, supports leading-wildcard entries, and returns the first match in
 * list order.
 */
package dev.felix.smptrade.market;

import dev.felix.smptrade.net.MarketService.ServerInfo;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ServerMatcherTest {

    /**
     * The name equals the id; only the address list matters to these tests.
     */
    static ServerInfo s(String id, String... addresses) {
        return new ServerInfo(id, id, List.of(addresses), 10, BigInteger.TEN, BigInteger.ONE, null,
                100, 5, List.of(), null, null);
    }

    @Test
    void normalizeCaseDefaultPortAndTrailingDot() {
        assertEquals("play.hugo.net", ServerMatcher.normalize(" Play.Hugo.NET "));
        assertEquals("a.b", ServerMatcher.normalize("a.b:25565"));
        assertEquals("a.b", ServerMatcher.normalize("a.b."));
        assertEquals("a.b", ServerMatcher.normalize("a.b.:25565"));
        // Only port 25565 is dropped; any other port stays part of the address.
        assertEquals("a.b:25566", ServerMatcher.normalize("a.b.:25566"));
        // Spaces, extra colons, schemes, paths, over-long ports, empty input and null are all
        // refused.
        for (String bad : new String[]{null, "a b", "::1", "a:1:2", "http://a.b", "a.b/x", "a.b:255650", ""}) {
            assertNull(ServerMatcher.normalize(bad), bad);
        }
    }

    @Test
    void resolvePortsWildcardsAndUnknown() {
        ServerInfo hugo = s("hugosmp", "hugosmp.net", "*.hugo.gg");
        ServerInfo wind = s("windsmp", "play.wind.de:25570");
        ServerInfo dup = s("dup", "hugosmp.net");
        List<ServerInfo> all = List.of(hugo, wind, dup);
        assertSame(hugo, ServerMatcher.resolve(all, "HugoSMP.net:25565"));
        // An entry without a port matches any port. An entry with a port needs that exact port, so
        // play.wind.de without 25570 finds nothing.
        assertSame(hugo, ServerMatcher.resolve(all, "hugosmp.net:25570"));
        // *.hugo.gg matches subdomains and the bare domain, but not xhugo.gg.
        assertSame(hugo, ServerMatcher.resolve(all, "mc.eu.hugo.gg."));
        assertSame(hugo, ServerMatcher.resolve(all, "hugo.gg"));
        assertSame(wind, ServerMatcher.resolve(all, "Play.Wind.de:25570"));
        assertNull(ServerMatcher.resolve(all, "play.wind.de"));
        assertNull(ServerMatcher.resolve(all, "xhugo.gg"));
        // A known host followed by further labels does not match.
        assertNull(ServerMatcher.resolve(all, "hugosmp.net.evil"));
        assertNull(ServerMatcher.resolve(all, "unknown.net"));
        assertNull(ServerMatcher.resolve(all, "a b"));
        assertNull(ServerMatcher.resolve(null, "hugosmp.net"));
    }
}
