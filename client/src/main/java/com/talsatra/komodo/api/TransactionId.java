package com.talsatra.komodo.api;

import com.google.auto.value.AutoValue;

import java.io.Serializable;

/**
 * The position of an engine's last update; reads stamped with it wait for replicas that caught up.
 */
@AutoValue
public abstract class TransactionId implements Serializable {

    private static final TransactionId DEFAULT_TRANSACTION_ID = create(0);

    public abstract long getId();

    public static TransactionId create(final long id) {
        return new AutoValue_TransactionId(id);
    }

    public static TransactionId getDefaultTransactionId() {
        return DEFAULT_TRANSACTION_ID;
    }
}
