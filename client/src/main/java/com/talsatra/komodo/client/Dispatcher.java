package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.TransactionId;
import com.talsatra.komodo.api.exceptions.SignalException;
import com.talsatra.komodo.api.exceptions.TimeoutException;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.codec.types.Signal;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.logging.CallTraceLogger;
import com.talsatra.komodo.util.ByteKey;

import io.netty.channel.EventLoop;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The responsibility of this class is to dispatch {@link EngineRequest}s to {@link EngineSubchannel}s picked by a {@link LoadBalancer}.
 *
 * {@link #dispatch(EngineRequest, long)} is where calls are made to this class.
 *
 * Internally, {@link EngineCall}s are used to track the life cycle of a request as it is dispatched asynchronously. There are 2 separate
 * promises on an {@link EngineCall}. The channel promise is the outer promise returned by {@link #dispatch(EngineRequest, long)}
 * and always corresponds to the promise created by the initial call. The subchannel promise is the inner promise that is
 * passed to the subchannels for async processing and is replaced in the event of retries.
 *
 * <b>Retry logic:</b>
 * Any calls that specify an updateFlag of true are considered to be writes. Calls that represent writes are not retried, except for
 * {@link RequestNotProcessedException}s. A {@link TooFarBehindException} response is retried on the primary. Any other failure
 * of a call that does not specify a true updateFlag is retried while the retry deadline has not passed. This logic lives behind the
 * {@link EngineResponseListener#operationComplete(Future)} listener.
 *
 */
public class Dispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(Dispatcher.class);
    private static final CallTraceLogger TRACE_LOGGER = CallTraceLogger.getLogger(LOGGER);
    private static final String TIMEOUT_FORMAT = "Timed out sending %s to %s";

    private final EventLoop eventLoop;
    private final EngineId engineId;
    private final EngineChannelMetrics metrics;
    private final List<EngineChannel.EngineResponseCallback> subchannelResponseCallbacks;
    private final LoadBalancer loadBalancer;
    private final ClientConfiguration featureToggleConfig;
    /**
     * Read and written only by tasks and promise listeners on eventLoop. It keeps the default id
     * until the first updated OK response arrives.
     */
    private TransactionId lastUpdateTxId;
    /**
     * Checked before every reschedule and retry. Calls already handed to a subchannel are not
     * affected.
     */
    private volatile boolean closed;


    Dispatcher(final EngineId engineId,
               final EventLoop eventLoop,
               final List<EngineChannel.EngineResponseCallback> subchannelResponseCallbacks,
               final LoadBalancer loadBalancer,
               final ClientConfiguration featureToggleConfig) {
        this.engineId = engineId;
        this.metrics = new EngineChannelMetrics(engineId);
        this.eventLoop = eventLoop;
        this.subchannelResponseCallbacks = ImmutableList.<EngineChannel.EngineResponseCallback>builder()
                .addAll(subchannelResponseCallbacks)
                .build();
        this.loadBalancer = loadBalancer;
        this.featureToggleConfig = featureToggleConfig;
        this.lastUpdateTxId = TransactionId.getDefaultTransactionId();
        this.closed = false;
    }

    /**
     * Mark as closed.  Retries and rescheduled dispatches stop once closed.
     */
    public void close() {
        closed = true;
    }

    /**
     * Processes the {@link EngineRequest} on the given {@link EventLoop} and sends it to a subchannel picked via the {@link LoadBalancer}.
     * If unable to route before the EngineCall dispatchDeadline then a {@link TimeoutException} is returned.
     *
     * @param engineRequest The given {@link EngineRequest} to process
     * @param timeoutMs How long the call may wait to be routed, and how long failed calls are retried
     * @return A {@link Future} representing the processing of the {@link EngineRequest} by the {@link Dispatcher},
     *  if successful this will contain an {@link EngineResponse}.
     *  If unsuccessful will contain one of the following exceptions:
     *   - {@link TimeoutException} if the call could not be routed or retried in time
     *   - {@link SignalException} if an instance received a signal
     *   - {@link UnrecognizedResponseCodeException} if the response had an unknown status code
     *   - the failure reported by the subchannel otherwise
     */
    public Future<EngineResponse> dispatch(EngineRequest engineRequest, long timeoutMs) {
        TRACE_LOGGER.trace("Starting EngineRequest", engineRequest);
        // Retry deadline bounds how long failed calls are retried
        final long deadline = System.currentTimeMillis() + timeoutMs;
        final EngineCall engineCall = EngineCall.builder()
                .setEngineRequest(engineRequest)
                .setChannelPromise(eventLoop.newPromise())
                .setSubchannelPromise(eventLoop.newPromise())
                .setDispatchTimeoutMs(timeoutMs)
                .setRetryDeadline(deadline)
                .channelRequest();
        metrics.recordRequest(engineRequest);
        // These listeners are on the outer promise, so metrics and cancellation happen once per
        // dispatch, not once per retry.
        engineCall
                .getChannelPromise()
                .addListener(new EngineChannelMetricsListener(engineRequest, metrics))
                .addListener(new CallCancellationListener(engineRequest));
        // Routing runs on the event loop so lastUpdateTxId is only touched from that thread.
        eventLoop.execute(new DispatchRunnable(engineCall));
        return engineCall.getChannelPromise();
    }

    /**
     * Listens for cancellations on the outer promise. Cancellations will propagate to the subchannels.
     *
     */
    public final class CallCancellationListener implements GenericFutureListener<Future<EngineResponse>> {

        private final EngineRequest engineRequest;

        CallCancellationListener(final EngineRequest engineRequest) {
            this.engineRequest = engineRequest;
        }

        @Override
        public void operationComplete(final Future<EngineResponse> future) {
            if (future.isCancelled()) {
                final ByteKey key = new ByteKey(engineRequest.getCorrelationId());
                if (engineRequest.getUpdateFlag()) {
                    // Used the primary for updates, so only cancel the update on the primary subchannel
                    loadBalancer.getPrimarySubchannel().cancelRequest(key);
                } else {
                    // A read may have been sent or retried on any subchannel, so the cancellation
                    // goes to every available one.
                    for (final EngineSubchannel subchannel : loadBalancer.getAvailableSubchannels()) {
                        subchannel.cancelRequest(key);
                    }
                }
            }
        }
    }

    /**
     * Listens for responses on a subchannel. This is separated from the channelPromise to provide retry logic on the subchannel promise
     * while the channelPromise will only complete once.
     *
     */
    public final class EngineResponseListener implements GenericFutureListener<Future<EngineResponse>> {

        private final EngineCall engineCall;
        private final EventLoop eventLoop;
        private final EngineSubchannel subchannel;

        EngineResponseListener(final EngineCall engineCall, final EventLoop eventLoop, final EngineSubchannel subchannel) {
            this.engineCall = engineCall;
            this.eventLoop = eventLoop;
            this.subchannel = subchannel;
        }

        @Override
        public void operationComplete(final Future<EngineResponse> future) {
            TRACE_LOGGER.trace("EngineCall completed", engineCall.getEngineRequest());
            // Callbacks run after handleSuccess, so the channel promise may already be complete.
            // They fire for every attempt, including ones that are then retried.
            if (future.isSuccess()) {
                handleSuccess(future.getNow());
                for (final EngineChannel.EngineResponseCallback callback : getSubchannelResponseCallbacks()) {
                    callback.onResponse(engineCall.getEngineRequest(), future.getNow(), subchannel.getEndpoint().getHost(),
                            subchannel.getEndpoint().getPort());
                }
            } else {
                handleFailure(future.cause());
                for (final EngineChannel.EngineResponseCallback callback : getSubchannelResponseCallbacks()) {
                    callback.onThrowable(engineCall.getEngineRequest(), future.cause(), subchannel.getEndpoint().getHost(),
                            subchannel.getEndpoint().getPort());
                }
            }
        }

        /**
         * Completes, retries or fails the call depending on the response value and status code
         */
        private void handleSuccess(final EngineResponse response) {
            // A signal fails the call at once, without checking the status code and without
            // retrying, even for reads.
            if (response.getValue() instanceof Signal) {
                TRACE_LOGGER.trace("EngineCall received signal " + response.getValue(), engineCall.getEngineRequest());
                engineCall.getChannelPromise().tryFailure(new SignalException((Signal) response.getValue(), engineCall.getCallName(),
                        engineId));
                return;
            }
            final EngineResponse.StatusCode statusCode = EngineResponse.StatusCode.valueOf(response.getStatusCode());
            switch (statusCode) {
                case OK:
                    // Only updated OK responses move lastUpdateTxId forward. Plain reads never
                    // change it.
                    if (response.getUpdated()) {
                        lastUpdateTxId = response.getTransactionId();
                    }
                    TRACE_LOGGER.trace("EngineCall succeeded", engineCall.getEngineRequest());
                    engineCall.getChannelPromise().trySuccess(response);
                    break;
                case TOO_FAR_BEHIND:
                    // Retried on the primary whether or not the call is a write.
                    retryCallIfNotTimedOut(true, new TooFarBehindException());
                    break;
                default:
                    handleUnrecognizedResponseCode(response.getStatusCode());
            }
        }

        private void retryCallIfNotTimedOut(boolean forcePrimary, Exception exception) {
            // The timeout carries the exception that triggered the retry as its cause.
            if (deadlinePassed()) {
                TRACE_LOGGER.trace(String.format("EngineCall encountered %s, but passed deadline", exception), engineCall.getEngineRequest());
                engineCall.getChannelPromise().tryFailure(new TimeoutException(String.format(
                        TIMEOUT_FORMAT, engineCall.getCallName(), engineId
                ), exception));
            } else {
                TRACE_LOGGER.trace(String.format("EngineCall %s, retrying", exception), engineCall.getEngineRequest());
                retryCall(forcePrimary, exception);
            }
        }

        private void handleUnrecognizedResponseCode(final Integer statusCode) {
            // An unknown code goes through the normal failure path, so reads are retried and
            // writes fail with this exception.
            handleFailure(new UnrecognizedResponseCodeException(statusCode, engineCall.getCallName(), engineId));
        }

        private void handleFailure(final Throwable cause) {
            // Retried even for writes. forcePrimary is false, but route still sends writes to the
            // primary because of the update flag.
            if (cause instanceof RequestNotProcessedException) {
                // This means that we never used server logic to process the call and thus it can be replayed on any endpoint
                retryCallIfNotTimedOut(false, (RequestNotProcessedException) cause);
            } else if (engineCall.getEngineRequest().getUpdateFlag() || deadlinePassed()) {
                // Write will not be retried except the above RequestNotProcessedException exception
                // If deadline passed then we can't retry
                if (TRACE_LOGGER.traceEnabled()) {
                    String message = String.format("EngineCall failed due to %s, but cannot retry due to %s", cause.getLocalizedMessage(),
                            deadlinePassed() ? "deadline passed" : "write call");
                    TRACE_LOGGER.trace(message, engineCall.getEngineRequest());
                }
                // tryFailure does nothing if the channel promise was already completed or
                // cancelled.
                engineCall.getChannelPromise().tryFailure(cause);
            } else {
                if (TRACE_LOGGER.traceEnabled()) {
                    String message = String.format("EngineCall failed due to %s, retrying ", cause.getLocalizedMessage());
                    TRACE_LOGGER.trace(message, engineCall.getEngineRequest());
                }
                retryCall(false, cause);
            }
        }

        /**
         * Strictly greater, so a check made exactly at the deadline still allows a retry.
         */
        private boolean deadlinePassed() {
            return System.currentTimeMillis() > engineCall.getRetryDeadline();
        }

        private void retryCall(boolean forcePrimary, Throwable cause) {
            // Once closed, the retry is dropped and the call fails with the cause of the retry.
            if (!closed) {
                // Hand off retry to event loop
                final EngineCall newEngineCall = engineCall.createRetryCall(eventLoop.newPromise(), forcePrimary);
                eventLoop.execute(new DispatchRunnable(newEngineCall));
            } else {
                engineCall.getChannelPromise().tryFailure(cause);
            }
        }
    }

    /**
     * Gets the callbacks that will be invoked every time a response is received by a {@link EngineSubchannel}.
     *
     * Mainly for testing.
     */
    @VisibleForTesting
    List<EngineChannel.EngineResponseCallback> getSubchannelResponseCallbacks() {
        return subchannelResponseCallbacks;
    }

    @VisibleForTesting
    ClientConfiguration getFeatureToggleConfig() {
        return featureToggleConfig;
    }

    private final class DispatchRunnable implements Runnable {

        final EngineCall engineCall;

        DispatchRunnable(final EngineCall engineCall) {
            this.engineCall = engineCall;
        }

        @Override
        public void run() {
            TRACE_LOGGER.trace("Dispatching EngineCall", engineCall.getEngineRequest());
            final EngineSubchannel subchannel = route(engineCall);
            // Keeps retrying routing while no subchannel is available, the dispatch deadline has
            // not passed and the dispatcher is open.
            if (subchannel == null && System.currentTimeMillis() <= engineCall.getDispatchDeadline() && !closed) {
                LOGGER.info("Retrying {} request {} on {}", engineCall.getEngineRequest().getUpdateFlag() ? "WRITE" : "READ",
                        engineCall.getCallName(), engineId);
                TRACE_LOGGER.trace("Rescheduling dispatch for EngineCall", engineCall.getEngineRequest());
                // A 100 ms delay instead of execute keeps an unroutable call from spinning on the
                // event loop.
                eventLoop.schedule(this, 100, TimeUnit.MILLISECONDS); // Should always schedule in the event of retrys
            } else if (subchannel == null) {
                // The conversion truncates, so a 1500 ms timeout is logged as 1 second.
                LOGGER.error("Unable to route {} request {} for {} within {} seconds", engineCall.getEngineRequest().getUpdateFlag() ? "WRITE" : "READ",
                        engineCall.getCallName(), engineId, TimeUnit.SECONDS.convert(engineCall.getDispatchTimeoutMs(), TimeUnit.MILLISECONDS));
                TRACE_LOGGER.trace("Dispatch timeout for EngineCall", engineCall.getEngineRequest());
                engineCall.getChannelPromise().tryFailure(new TimeoutException(String.format(
                        TIMEOUT_FORMAT, engineCall.getCallName(), engineId
                )));
            } else {
                EngineCall call = engineCall;
                // Set the transaction id if one was not explicitly set by the user
                if (!engineCall.getEngineRequest().getUpdateFlag()) {
                    final TransactionId incomingTxnId = engineCall.getEngineRequest().getTransactionId();
                    final boolean isTxnIdProvided = incomingTxnId != null && !TransactionId.getDefaultTransactionId().equals(incomingTxnId);
                    if (!isTxnIdProvided) {
                        final EngineRequest transactionedRequest = engineCall
                                .getEngineRequest()
                                .toBuilder()
                                .setTransactionId(lastUpdateTxId)
                                .clientRequest();
                        // channelRequest keeps the dispatch deadline already set on this call.
                        call = engineCall
                                .toBuilder()
                                .setEngineRequest(transactionedRequest)
                                .channelRequest();
                    }
                }
                // Hand off the call to the subchannel
                call
                      .getSubchannelPromise()
                      .addListener(new EngineResponseListener(call, eventLoop, subchannel));
                // Logs the request as the caller passed it, before any transaction id was
                // substituted.
                TRACE_LOGGER.trace("Sending EngineCall to " + subchannel.getEndpoint(), engineCall.getEngineRequest());
                subchannel.send(call);
            }
        }
    }

    /**
     *
     * Collect a subchannel
     *
     * @param engineCall The {@link EngineCall} to be routed
     * @return  The subchannel where the {@link EngineCall} should be sent. null if none is available
     */
    private EngineSubchannel route(final EngineCall engineCall) {
        // Pick a subchannel using the loadBalancer.
        if (engineCall.getEngineRequest().getUpdateFlag() || engineCall.getForcePrimary()) {
            // A null from either branch makes DispatchRunnable reschedule until the dispatch
            // deadline.
            TRACE_LOGGER.trace("EngineCall is a write call", engineCall.getEngineRequest());
            return loadBalancer.getPrimarySubchannel();
        } else {
            return loadBalancer.pickSubchannel();
        }
    }
}
