package com.talsatra.komodo.client;

import java.util.List;

/**
 * Finds an engine's endpoints.
 */
public interface NameResolver {

    /**
     * @return the endpoints as "host:port", the primary first
     */
    List<String> resolve();
}
