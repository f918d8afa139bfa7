/*
 * Keeps a topology's server definitions as an unmodifiable copy and streams them in the order
 * given.
 */
package com.talsatra.komodo.topology;

import java.util.List;
import java.util.stream.Stream;

public class ServerTopologyDefinition {

    private final List<ServerDefinition> serverDefinitions;

    public ServerTopologyDefinition(final List<ServerDefinition> serverDefinitions) {
        this.serverDefinitions = List.copyOf(serverDefinitions);
    }

    public Stream<ServerDefinition> streamServerDefinitions() {
        return serverDefinitions.stream();
    }
}
