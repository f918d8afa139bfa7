package com.talsatra.komodo.client;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Picks among one engine's subchannels, kept in endpoint order; the first is the primary.
 * Used on the dispatcher's event loop only.
 */
public class LoadBalancer {

    private final List<EngineSubchannel> subchannels;
    private int next;

    public LoadBalancer(final List<EngineSubchannel> subchannels) {
        this.subchannels = List.copyOf(subchannels);
    }

    /**
     * @return the primary, or null while it is unavailable
     */
    public EngineSubchannel getPrimarySubchannel() {
        return !subchannels.isEmpty() && subchannels.get(0).isAvailable() ? subchannels.get(0) : null;
    }

    public List<EngineSubchannel> getAvailableSubchannels() {
        return subchannels.stream().filter(EngineSubchannel::isAvailable).collect(Collectors.toList());
    }

    /**
     * @return the next available subchannel, round robin, or null when none is available
     */
    public EngineSubchannel pickSubchannel() {
        final List<EngineSubchannel> available = getAvailableSubchannels();
        return available.isEmpty() ? null : available.get(Math.floorMod(next++, available.size()));
    }
}
