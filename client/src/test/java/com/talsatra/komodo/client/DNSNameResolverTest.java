/*
 * Tests DNSNameResolver against a stubbed SRV lookup. The first answer lists the replica before
 * the primary, the second is empty, and later lookups throw. Yet all three resolve calls return
 * the primary-first list, and each queries the same qualified name.
 */
package com.talsatra.komodo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.topology.ServerDefinition;
import com.talsatra.komodo.topology.ServerTopologyDefinition;
import com.spotify.dns.LookupResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.ResolverConfig;

class DNSNameResolverTest {

    @Test
    void resolvesTheSrvRecordsPrimaryFirstAndKeepsTheLastListOnFailure() {
        System.setProperty("dns.server", "127.0.0.1:15353");
        // Sets the search domain that the engine's service name gets qualified with.
        System.setProperty("dns.search", "example.test");
        // Reads the settings again in case dnsjava had read them before.
        ResolverConfig.getCurrentConfig();
        ResolverConfig.refresh();
        final DNSNameResolver resolver = new DNSNameResolver(
                new ServerTopologyDefinition(List.of(new ServerDefinition("engines.example.test"))), EngineId.create("orders", 0));
        final List<String> queried = new ArrayList<>();
        // Priorities 10 and 0 make the second record the primary despite its order. The trailing
        // dots of the host names are dropped in the results.
        final List<List<LookupResult>> answers = new ArrayList<>(List.of(
                List.of(LookupResult.create("replica.example.test.", 7002, 10, 1, 60),
                        LookupResult.create("primary.example.test.", 7001, 0, 1, 60)),
                List.of()));
        resolver.setSrvResolver(name -> {
            queried.add(name);
            if (answers.isEmpty()) {
                throw new IllegalStateException("lookup failed");
            }
            return answers.remove(0);
        });
        final List<String> endpoints = List.of("primary.example.test:7001", "replica.example.test:7002");
        // The next two calls get an empty answer and then an exception, yet they still return this
        // same list.
        assertEquals(endpoints, resolver.resolve());
        assertEquals(endpoints, resolver.resolve());
        assertEquals(endpoints, resolver.resolve());
        // The name is built from the first label of engines.example.test, then "-orders-0", then
        // the search domain example.test.
        assertEquals(List.of("engines-orders-0.example.test", "engines-orders-0.example.test", "engines-orders-0.example.test"),
                queried);
    }
}
