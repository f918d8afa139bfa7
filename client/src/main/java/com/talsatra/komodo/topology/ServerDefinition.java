package com.talsatra.komodo.topology;

/**
 * One host of a server topology.
 */
public class ServerDefinition {

    private final String host;

    public ServerDefinition(final String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
