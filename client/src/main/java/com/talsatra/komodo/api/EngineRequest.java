package com.talsatra.komodo.api;

import com.talsatra.komodo.util.UUIDUtils;
import com.google.auto.value.AutoValue;

import java.io.Serializable;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A call of one function of an engine's interface, sent to one shard of a topology.
 */
@AutoValue
public abstract class EngineRequest implements Serializable {

    @SuppressWarnings("mutable")
    public abstract byte[] getCorrelationId();

    public abstract String getInterfaceName();

    public abstract String getFunctionName();

    public abstract String getEngineTopologyName();

    public abstract int getShard();

    public abstract boolean getUpdateFlag();

    @Nullable
    public abstract TransactionId getTransactionId();

    /**
     * The call's payload.
     */
    @Nullable
    public abstract Object getArguments();

    public static Builder builder() {
        return new AutoValue_EngineRequest.Builder();
    }

    public abstract Builder toBuilder();

    /**
     * @return a copy whose arguments are replaced, for logging
     */
    public EngineRequest getRedactedEngineRequest() {
        return toBuilder().setArguments("<payload redacted>").clientRequest();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder setCorrelationId(byte[] correlationId);

        public abstract Builder setInterfaceName(String interfaceName);

        public abstract Builder setFunctionName(String functionName);

        public abstract Builder setEngineTopologyName(String engineTopologyName);

        public abstract Builder setShard(int shard);

        public abstract Builder setUpdateFlag(boolean updateFlag);

        public abstract Builder setTransactionId(TransactionId transactionId);

        public abstract Builder setArguments(Object arguments);

        abstract Optional<byte[]> getCorrelationId();

        abstract EngineRequest autoBuild();

        /**
         * Builds the request, giving it a new random correlation id when none was set.
         */
        public EngineRequest clientRequest() {
            if (getCorrelationId().isEmpty()) {
                setCorrelationId(UUIDUtils.uuidToByteArray(UUID.randomUUID()));
            }
            return autoBuild();
        }
    }
}
