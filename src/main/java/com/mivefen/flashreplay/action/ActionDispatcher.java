package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.playback.ReplayServer;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches a single replay action body to its {@link Action} handler and
 * classifies the outcome so playback can continue past a failing handler
 * while still logging the underlying throwable.
 *
 * <p>Each action body is wrapped in its own {@code RegistryFriendlyByteBuf}
 * (via {@link ReplayByteBufs#create(ByteBuf, RegistryAccess)}).
 */
public final class ActionDispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/action-dispatch");

    private ActionDispatcher() {
    }

    /**
     * Apply {@code action} to {@code replayServer} using the supplied
     * {@code body} buffer. A throwing handler and a body that is not fully
     * read are logged and reported, not rethrown.
     *
     * @return an {@link Outcome} describing how the body was consumed
     */
    public static Outcome apply(
        Action action,
        ReplayServer replayServer,
        ByteBuf body,
        RegistryAccess registryAccess,
        String context
    ) {
        // The consumption check below reads body's indices, so it depends on reads through this
        // wrapper advancing body.
        RegistryFriendlyByteBuf friendlyByteBuf = ReplayByteBufs.create(body, registryAccess);
        try {
            action.handle(replayServer, friendlyByteBuf);
        } catch (Throwable t) {
            LOGGER.warn("{}: action {} threw during handle; continuing with the next action.", context, action.name(), t);
            return Outcome.THREW;
        }
        // Leftover bytes are only reported. Example: a 20-byte body with reader index 12 gives
        // PARTIAL_READ.
        if (body.readerIndex() < body.writerIndex()) {
            LOGGER.warn("{}: action {} did not fully consume its {}-byte body (read {}); continuing.",
                context, action.name(), body.writerIndex(), body.readerIndex());
            return Outcome.PARTIAL_READ;
        }
        return Outcome.APPLIED;
    }

    public enum Outcome {
        APPLIED,
        PARTIAL_READ,
        THREW
    }
}
