package com.talsatra.komodo.client;

import com.talsatra.komodo.api.AutoGson;
import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.google.auto.value.AutoValue;

import io.netty.util.concurrent.Promise;

import javax.annotation.Nullable;

import komodo.shaded.com.google.common.base.Preconditions;

/**
 * Stores information about an {@link EngineRequest} being processed by the {@link Dispatcher}
 *
 */
@AutoGson
@AutoValue
public abstract class EngineCall {

    private static final String CALL_FORMAT = "%s.%s";

    public abstract EngineRequest getEngineRequest();

    /**
     * Null for calls built with subchannelRequest, which must have no channel promise.
     */
    @Nullable
    public abstract Promise<EngineResponse> getChannelPromise();

    public abstract Promise<EngineResponse> getSubchannelPromise();

    @Nullable
    public abstract Long getDispatchDeadline();

    @Nullable
    public abstract Long getRetryDeadline();

    public abstract boolean getForcePrimary();

    /**
     * The maximum amount of time that this call will wait to be routed.
     */
    @Nullable
    public abstract Long getDispatchTimeoutMs();

    public static Builder builder() {
        // AutoValue fails the build when a primitive property was never set, so forcePrimary
        // defaults to false here.
        return new AutoValue_EngineCall.Builder().setForcePrimary(false);
    }

    /**
     * @return A new builder initialized with values from this call
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder setEngineRequest(EngineRequest engineRequest);

        public abstract Builder setChannelPromise(Promise<EngineResponse> responsePromise);

        public abstract Builder setSubchannelPromise(Promise<EngineResponse> responsePromise);

        public abstract Builder setDispatchDeadline(Long deadline);

        public abstract Builder setRetryDeadline(Long retryDeadline);

        public abstract Builder setForcePrimary(boolean force);

        /**
         * @see EngineCall#getDispatchTimeoutMs()
         */
        public abstract Builder setDispatchTimeoutMs(Long timeoutMs);

        abstract Long getDispatchDeadline();
        abstract Long getDispatchTimeoutMs();
        abstract EngineCall autoBuild();

        /**
         * Builds an outer EngineCall, requires the channel promise and will set the deadline if it is not previously set.
         *
         * @return the new call
         */
        public EngineCall channelRequest() {
            Preconditions.checkNotNull(getDispatchTimeoutMs());
            // Only filled when absent, so toBuilder copies keep the existing deadline. Example:
            // timeout 5000 at time 1000 gives a deadline of 6000.
            if (getDispatchDeadline() == null) {
                // If the dispatch deadline is not set, then a new timeout is being started.
                // This shouldn't be the case for retry calls, so it goes here.
                setDispatchDeadline(System.currentTimeMillis() + getDispatchTimeoutMs());
            }
            final EngineCall call = autoBuild();
            Preconditions.checkNotNull(call.getChannelPromise());
            Preconditions.checkNotNull(call.getDispatchDeadline());
            // The retry deadline is never derived and must be set by the caller.
            Preconditions.checkNotNull(call.getRetryDeadline());
            return call;
        }

        /**
         * Builds an EngineCall designed to be paired with a outer EngineCall.
         *
         * @return the new call
         */
        public EngineCall subchannelRequest() {
            final EngineCall call = autoBuild();
            // The subchannel promise is not nullable, so autoBuild fails when it is missing.
            Preconditions.checkState(call.getChannelPromise() == null);
            return call;
        }
    }

    /**
     * Creates a new call that only differs in that new call with a different subchannel promise and an updated dispatchDeadline.
     * We will be creating a new promise each time the call is retried.
     *
     * The dispatchDeadline of the retried call will be the dispatch timeout from now.
     *
     * @param newSubchannelPromise The subchannel promise that should be sent to
     * @param forcePrimary Whether the retried call must be sent to the primary
     * @return A new retry call with an updated dispatchDeadline
     */
    EngineCall createRetryCall(final Promise<EngineResponse> newSubchannelPromise, boolean forcePrimary) {
        // Only the dispatch deadline is reset. Example: timeout 5000, first dispatch at 0, retry
        // at 4000 gives a dispatch deadline of 9000, but the retry deadline stays 5000.
        Preconditions.checkNotNull(getDispatchTimeoutMs());
        return toBuilder()
                .setSubchannelPromise(newSubchannelPromise)
                .setDispatchDeadline(System.currentTimeMillis() + getDispatchTimeoutMs())
                .setForcePrimary(forcePrimary)
                .channelRequest();
    }

    /**
     * @return the fully qualified call name (for logging/errors)
     */
    public String getCallName() {
        // Example: interface "A" and function "b" give "A.b".
        return String.format(CALL_FORMAT, getEngineRequest().getInterfaceName(), getEngineRequest().getFunctionName());
    }
}
