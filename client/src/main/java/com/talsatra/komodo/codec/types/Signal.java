package com.talsatra.komodo.codec.types;

import java.io.Serializable;

/**
 * The value an engine answers with when its instance received a signal.
 */
public class Signal implements Serializable {

    private final String name;

    public Signal(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "signal " + name;
    }
}
