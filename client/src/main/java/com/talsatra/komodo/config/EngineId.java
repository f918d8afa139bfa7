/*
 * Identifies one shard of a topology as an immutable value. Its toString, e.g. "orders-0", names
 * metrics and DNS lookups.
 */
package com.talsatra.komodo.config;

import com.google.auto.value.AutoValue;

/**
 * One shard of an engine topology.
 */
@AutoValue
public abstract class EngineId {

    public abstract String getTopologyName();

    public abstract int getShard();

    public static EngineId create(final String topologyName, final int shard) {
        return new AutoValue_EngineId(topologyName, shard);
    }

    @Override
    public final String toString() {
        return getTopologyName() + "-" + getShard();
    }
}
