package com.talsatra.komodo.topology;

import com.talsatra.komodo.config.EngineId;
import com.spotify.dns.DnsSrvResolver;
import com.spotify.dns.DnsSrvResolvers;
import com.spotify.dns.LookupResult;

import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.xbill.DNS.Name;
import org.xbill.DNS.ResolverConfig;

/**
 * Finds an engine's servers through DNS SRV records. The DNS server and search domain are dnsjava's
 * (its {@code dns.server} and {@code dns.search} settings).
 */
public final class DNSBackedTopologySettings {

    private DNSBackedTopologySettings() {
    }

    /**
     * @return the host's first DNS label, e.g. {@code engines} for {@code engines.example.test}
     */
    public static String getServiceFromTopologyEntry(final String host) {
        return host.split("\\.", 2)[0];
    }

    public static String getServiceFQDNOrThrow(final String service) {
        final List<Name> searchPath = ResolverConfig.getCurrentConfig().searchPath();
        if (searchPath.isEmpty()) {
            throw new IllegalStateException("No DNS search domain to qualify " + service);
        }
        return service + "." + searchPath.get(0).toString(true);
    }

    public static DnsSrvResolver createSrvResolver() {
        return DnsSrvResolvers.newBuilder().build();
    }

    /**
     * @return the engine's endpoints as "host:port", lowest priority value (the primary) first
     */
    public static List<String> getEndpointsForEngine(final DnsSrvResolver resolver, final String prefix, final EngineId engineId,
                                                     final UnaryOperator<String> fqdnResolver) {
        return resolver.resolve(fqdnResolver.apply(prefix + "-" + engineId)).stream()
                .sorted(Comparator.comparingInt(LookupResult::priority))
                .map(result -> result.host().replaceAll("\\.$", "") + ":" + result.port())
                .collect(Collectors.toList());
    }
}
