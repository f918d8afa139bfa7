/*
 * Checks EngineCall's builder rules. channelRequest derives a dispatch deadline from the 5000 ms
 * dispatch timeout unless one is set, and it rejects a missing retry deadline. createRetryCall
 * resets only the dispatch deadline. subchannelRequest refuses a channel promise.
 */
package com.talsatra.komodo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.api.EngineResponse;

import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import org.junit.jupiter.api.Test;

class EngineCallTest {

    private static Promise<EngineResponse> promise() {
        // Promises on ImmediateEventExecutor notify on the calling thread, so no event loop is
        // needed.
        return ImmediateEventExecutor.INSTANCE.newPromise();
    }

    private static EngineCall.Builder call() {
        return EngineCall.builder().setEngineRequest(TestEngine.request("get", false)).setSubchannelPromise(promise())
                .setDispatchTimeoutMs(5000L);
    }

    @Test
    void channelRequestSetsAnAbsentDispatchDeadlineAndNeedsTheRetryDeadline() {
        final long before = System.currentTimeMillis();
        final EngineCall call = call().setChannelPromise(promise()).setRetryDeadline(7L).channelRequest();
        // The derived deadline lies between the start time plus 5000 and the current time plus
        // 5000. For example, reading the clock at 1000 and 1010 allows 6000 to 6010.
        assertTrue(call.getDispatchDeadline() >= before + 5000 && call.getDispatchDeadline() <= System.currentTimeMillis() + 5000);
        assertEquals(3L, call().setChannelPromise(promise()).setRetryDeadline(7L).setDispatchDeadline(3L).channelRequest()
                .getDispatchDeadline());
        // With no retry deadline set, channelRequest throws NullPointerException.
        assertThrows(NullPointerException.class, () -> call().setChannelPromise(promise()).channelRequest());
    }

    @Test
    void retryCallResetsOnlyTheDispatchDeadline() {
        final EngineCall call = call().setChannelPromise(promise()).setRetryDeadline(7L).setDispatchDeadline(3L).channelRequest();
        final Promise<EngineResponse> retryPromise = promise();
        final EngineCall retry = call.createRetryCall(retryPromise, true);
        // A fresh deadline of about 5000 ms from now replaces 3, with 1000 ms of slack for slow
        // runs.
        assertTrue(retry.getDispatchDeadline() >= System.currentTimeMillis() + 4000);
        assertEquals(7L, retry.getRetryDeadline());
        assertEquals(retryPromise, retry.getSubchannelPromise());
        assertTrue(retry.getForcePrimary());
        assertEquals(call.getChannelPromise(), retry.getChannelPromise());
    }

    @Test
    void subchannelRequestRefusesAChannelPromiseAndCallNameJoinsInterfaceAndFunction() {
        assertThrows(IllegalStateException.class, () -> call().setChannelPromise(promise()).subchannelRequest());
        // The call name joins interface and function with a dot, here KeyValue.get.
        assertEquals("KeyValue.get", call().subchannelRequest().getCallName());
    }
}
