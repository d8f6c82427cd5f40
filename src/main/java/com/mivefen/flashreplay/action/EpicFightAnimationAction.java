package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.FlashReplayResourceLocations;
import com.mivefen.flashreplay.compat.ef.EpicFightAnimationPlaybackSink;
import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes {@code epicfight_animation/optional} payloads and forwards
 * them to live entities via {@link EpicFightAnimationPlaybackSink}.
 *
 * <p>Wire format:
 * {@code [varint entityNetworkId][UTF animationId (≤512)][varint tick]}.
 */
public final class EpicFightAnimationAction implements Action {
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/epicfight-animation");
    private static final Identifier NAME =
            FlashReplayResourceLocations.createPublicResourceLocation("epicfight_animation/optional");
    public static final EpicFightAnimationAction INSTANCE = new EpicFightAnimationAction();
    private static final int MAX_ANIMATION_ID_LENGTH = 512;

    private EpicFightAnimationAction() {
    }

    @Override
    public Identifier name() {
        return NAME;
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf buf) {
        int entityNetworkId;
        String animationId;
        int tick;
        // Decode errors, including an animation id over 512 characters, are logged and the action
        // dropped, so the dispatcher sees a normal return.
        try {
            entityNetworkId = buf.readVarInt();
            animationId = buf.readUtf(MAX_ANIMATION_ID_LENGTH);
            tick = buf.readVarInt();
        } catch (RuntimeException err) {
            LOG.warn("Epic Fight animation action: failed to decode payload", err);
            return;
        }
        // Checked after decoding, so the payload is consumed even when there is no server.
        if (replayServer == null) {
            return;
        }
        Entity entity = findEntity(replayServer, entityNetworkId);
        // An id with no entity in any level is skipped without logging.
        if (entity == null) {
            return;
        }
        EpicFightAnimationPlaybackSink.applyAnimation(entity, animationId, tick);
    }

    /**
     * Look up an entity by its network ID across all levels of the replay server.
     * Returns null if none is found or the lookup fails.
     */
    private static Entity findEntity(ReplayServer replayServer, int entityNetworkId) {
        // The first level holding the id wins. Any throwable ends the search with null, so levels
        // after a failing one are not searched.
        try {
            for (ServerLevel level : replayServer.getAllLevels()) {
                if (level == null) continue;
                Entity e = level.getEntity(entityNetworkId);
                if (e != null) return e;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Writes a payload in the layout read by {@link #handle}. */
    public static void encode(RegistryFriendlyByteBuf buf, int entityNetworkId, String animationId, int tick) {
        buf.writeVarInt(entityNetworkId);
        // null is written as an empty id; ids over 512 characters throw here, matching the read
        // limit in handle.
        buf.writeUtf(animationId == null ? "" : animationId, MAX_ANIMATION_ID_LENGTH);
        buf.writeVarInt(tick);
    }
}
