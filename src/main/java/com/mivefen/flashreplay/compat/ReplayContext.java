package com.mivefen.flashreplay.compat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.playback.FakePlayer;
import com.mivefen.flashreplay.playback.ReplayPlayer;
import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Central checks for whether a replay is running and whether a given
 * server, level or player belongs to a replay rather than a live world.
 */
public final class ReplayContext {
    private ReplayContext() {}

    /**
     * True while a replay is active. This does not mean the current server
     * is a {@code ReplayServer}; use {@link #isReplay} to test a specific
     * level, server or player.
     */
    public static boolean isActive() {
        return FlashReplay.isInReplay();
    }

    /**
     * Reports the current replay server's {@code initializing} flag.
     *
     * <p>Falls back to {@link #isActive} if no replay server is current.
     */
    public static boolean isInitializing() {
        ReplayServer rs = currentReplayServer();
        if (rs != null) return rs.initializing;
        return FlashReplay.isInReplay();
    }

    /**
     * Accepts any object. Null and unrecognised types return false. Levels and entities count as
     * replay when their server is a ReplayServer.
     */
    public static boolean isReplay(Object serverOrPlayerOrLevel) {
        if (serverOrPlayerOrLevel == null) return false;
        if (serverOrPlayerOrLevel instanceof ReplayServer) return true;
        if (serverOrPlayerOrLevel instanceof ReplayPlayer) return true;
        if (serverOrPlayerOrLevel instanceof FakePlayer) return true;
        if (serverOrPlayerOrLevel instanceof MinecraftServer ms) {
            return ms instanceof ReplayServer;
        }
        if (serverOrPlayerOrLevel instanceof ServerLevel level) {
            return level.getServer() instanceof ReplayServer;
        }
        if (serverOrPlayerOrLevel instanceof Entity entity) {
            return entity.level().getServer() instanceof ReplayServer;
        }
        return false;
    }

    /**
     * True while a replay is active or while its server is still initializing.
     */
    public static boolean suppressLifecycleSideEffects() {
        return isActive() || isInitializing();
    }

    /**
     * Null when there is no Minecraft instance or when the singleplayer server is not a
     * ReplayServer.
     */
    private static ReplayServer currentReplayServer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return null;
        MinecraftServer s = mc.getSingleplayerServer();
        return (s instanceof ReplayServer rs) ? rs : null;
    }
}
