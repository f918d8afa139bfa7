/*
 * Resolves an engine's endpoints through DNS SRV lookups and keeps the last successful, non-empty
 * answer as a fallback. The constructor derives a service prefix from the host of one topology
 * server, and each resolve call queries with that prefix, the engine id and the FQDN function,
 * returning the cached list when the lookup fails or comes back empty.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.topology.DNSBackedTopologySettings;
import com.talsatra.komodo.topology.ServerDefinition;
import com.talsatra.komodo.topology.ServerTopologyDefinition;
import com.spotify.dns.DnsSrvResolver;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DNSNameResolver implements NameResolver {

    private static final Logger LOG = LoggerFactory.getLogger(DNSNameResolver.class);
    private final EngineId engineId;
    private final String engineServicePrefix;
    /**
     * Starts as an empty list, so a resolve that fails before any success returns no endpoints.
     */
    private final AtomicReference<List<String>> lastKnownEndpoints = new AtomicReference<>(Collections.emptyList());
    private final UnaryOperator<String> serviceFQDNResolver;
    private DnsSrvResolver srvResolver;

    public DNSNameResolver(final ServerTopologyDefinition serverTopology, final EngineId engineId) {
        this(serverTopology, engineId, DNSBackedTopologySettings::getServiceFQDNOrThrow);
    }

    protected DNSNameResolver(final ServerTopologyDefinition serverTopology, final EngineId engineId, UnaryOperator<String> serviceFQDNResolver) {
        // An empty topology makes get() throw NoSuchElementException here.
        final ServerDefinition serverDefinition =  serverTopology.streamServerDefinitions().findAny().get();
        engineServicePrefix = DNSBackedTopologySettings.getServiceFromTopologyEntry(serverDefinition.getHost());
        this.srvResolver = DNSBackedTopologySettings.createSrvResolver();
        this.engineId = engineId;
        this.serviceFQDNResolver = serviceFQDNResolver;
    }

    @Override
    public List<String> resolve() {
        final List<String> origEndpoints = lastKnownEndpoints.get();
        try {
            final List<String> newEndpoints = DNSBackedTopologySettings.getEndpointsForEngine(srvResolver, engineServicePrefix, engineId, serviceFQDNResolver);
            // An empty answer throws here, so it reaches the catch and the cached list is kept
            // instead of being replaced by nothing.
            Preconditions.checkState(!newEndpoints.isEmpty());
            // Swaps only if the cache still holds the list read at the start; if another resolve
            // got there first, its result is kept and returned.
            lastKnownEndpoints.compareAndSet(origEndpoints, newEndpoints);
            return lastKnownEndpoints.get();
        } catch (Exception e)  {
            LOG.warn("Could not query endpoints for {}, relying on cached result {}", engineId, origEndpoints, e);
            return origEndpoints;
        }
    }

    @VisibleForTesting
    protected void setSrvResolver(final DnsSrvResolver srvResolver) {
        // Later resolve calls query through this resolver instead of the one built in the
        // constructor.
        this.srvResolver = srvResolver;
    }
}
