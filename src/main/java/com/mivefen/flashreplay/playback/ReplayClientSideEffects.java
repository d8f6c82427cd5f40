package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.packet.ReplayAccurateEntityPosition;
import com.mivefen.flashreplay.packet.ReplayRawCustomPayload;
import com.mivefen.flashreplay.packet.ReplayRemoteExperience;
import com.mivefen.flashreplay.packet.ReplayRemoteFoodData;
import com.mivefen.flashreplay.packet.ReplayRemoteSelectHotbarSlot;
import com.mivefen.flashreplay.packet.ReplayRemoteSetSlot;
import com.mivefen.flashreplay.playback.time.ReplayVisualClock;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side handlers for replay packets. Each action does nothing unless a replay is active at
 * the moment it runs.
 */
public final class ReplayClientSideEffects {
    /**
     * The start the replay server sent ahead of a world border lerp, until the client's border
     * takes it.
     */
    private static volatile long pendingBorderLerpStartMillis = ReplayVisualClock.NO_PENDING_BORDER_START;

    private ReplayClientSideEffects() {
    }

    public static void forceClientTickAsync() {
        runOnClientThread(() -> {
            // This is checked inside the task because the replay may end between queueing and
            // running.
            if (!FlashReplay.isInReplay()) return;
            Minecraft.getInstance().tick();
        });
    }

    public static void clearParticlesAsync() {
        runOnClientThread(() -> {
            if (!FlashReplay.isInReplay()) return;
            Minecraft.getInstance().particleEngine.clearParticles();
        });
    }

    public static void clearEntitiesAsync() {
        runOnClientThread(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (!FlashReplay.isInReplay() || mc.level == null) return;
            for (Entity entity : mc.level.entitiesForRendering()) {
                // Players, including the local player, are kept. Only other entities are
                // discarded.
                if (entity == null || entity instanceof Player) continue;
                try {
                    entity.discard();
                } catch (Throwable t) {
                    // Keep sweeping the remaining entities even if one discard fails.
                    FlashReplay.LOGGER.warn(
                            "ReplayClearEntities: discard of entity id={} threw; continuing.",
                            entity.getId(), t);
                }
            }
        });
    }

    public static void instantlyLerpAsync() {
        runOnClientThread(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (!FlashReplay.isInReplay() || mc.level == null) return;
            for (Entity entity : mc.level.entitiesForRendering()) {
                // Living entities other than the local player jump to their interpolation target
                // and drop the rest of the interpolation.
                if (entity instanceof LivingEntity && !entity.isRemoved() && !(entity instanceof LocalPlayer)) {
                    InterpolationHandler interp = entity.getInterpolation();
                    entity.snapTo(interp.position(), interp.yRot(), interp.xRot());
                    interp.cancel();
                }
                // This applies to every entity, so rendering does not blend from the previous
                // position.
                entity.setOldPosAndRot();
            }
        });
    }

    // The first-person HUD data of the spectated player, on the client's player entity with that id.

    public static void setRemoteSlotAsync(ReplayRemoteSetSlot payload) {
        withRemotePlayer(payload.entityId(), player -> player.getInventory().setItem(payload.slot(), payload.itemStack()));
    }

    public static void selectRemoteHotbarSlotAsync(ReplayRemoteSelectHotbarSlot payload) {
        withRemotePlayer(payload.entityId(), player -> player.getInventory().setSelectedSlot(payload.slot()));
    }

    public static void setRemoteExperienceAsync(ReplayRemoteExperience payload) {
        withRemotePlayer(payload.entityId(), player -> {
            player.experienceProgress = payload.progress();
            player.totalExperience = payload.total();
            player.experienceLevel = payload.level();
        });
    }

    public static void setRemoteFoodDataAsync(ReplayRemoteFoodData payload) {
        withRemotePlayer(payload.entityId(), player -> {
            player.getFoodData().setFoodLevel(payload.food());
            player.getFoodData().setSaturation(payload.saturation());
        });
    }

    private static void withRemotePlayer(int entityId, Consumer<Player> action) {
        runOnClientThread(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (!FlashReplay.isInReplay() || mc.level == null) return;
            if (mc.level.getEntity(entityId) instanceof Player player) {
                action.accept(player);
            }
        });
    }

    /**
     * Puts the entity at the recorded pose at once; the interpolation towards the coarser moves
     * is dropped so it does not pull the entity away again.
     */
    public static void applyAccurateEntityPositionAsync(ReplayAccurateEntityPosition position) {
        runOnClientThread(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (!FlashReplay.isInReplay() || mc.level == null) return;
            Entity entity = mc.level.getEntity(position.entityId());
            if (entity == null) return;
            InterpolationHandler interp = entity.getInterpolation();
            if (interp != null) {
                interp.cancel();
            }
            entity.setPos(position.x(), position.y(), position.z());
            entity.setYRot(position.yaw());
            entity.setXRot(position.pitch());
            entity.setYHeadRot(position.headYRot());
            entity.setOnGround(position.onGround());
        });
    }

    /**
     * Another mod's recorded packet: decoded with the client's play or configuration protocol and
     * handled by the client's listener, as if the server had sent it.
     */
    public static void handleRawCustomPayloadAsync(ReplayRawCustomPayload payload) {
        runOnClientThread(() -> {
            ClientPacketListener listener = Minecraft.getInstance().getConnection();
            if (!FlashReplay.isInReplay() || listener == null) return;
            ByteBuf bytes = Unpooled.wrappedBuffer(payload.packetBytes());
            Packet<?> packet = payload.configPhase()
                    ? ConfigurationProtocols.CLIENTBOUND.codec().decode(bytes)
                    : GameProtocols.CLIENTBOUND_TEMPLATE.bind(ReplayByteBufs.decorator(listener.registryAccess())).codec().decode(bytes);
            handlePacket(packet, listener);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void handlePacket(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }

    public static void setBorderLerpStartTime(long startMillis) {
        pendingBorderLerpStartMillis = startMillis;
    }

    /**
     * The start the client's world border takes for a lerp during a replay: the one the server
     * sent ahead of it, else the replay's visual time. The replay server's own border, ticked on
     * its own thread, keeps the live clock.
     */
    public static long worldBorderLerpStartMillis(long liveMillis) {
        ReplayVisualClock.MovingBorderStartMillis start = ReplayVisualClock.movingBorderStartMillis(isClientBorderInReplay(),
                pendingBorderLerpStartMillis, ReplayClientSideEffects::replayVisualMillis, () -> liveMillis);
        if (start.pendingStartConsumed()) {
            pendingBorderLerpStartMillis = ReplayVisualClock.NO_PENDING_BORDER_START;
        }
        return start.millis();
    }

    /** The time the client's world border measures its lerp with, on the same clock as its start. */
    public static long worldBorderMillis(LongSupplier liveMillis) {
        return ReplayVisualClock.millisForVisualPlayback(isClientBorderInReplay(), ReplayClientSideEffects::replayVisualMillis, liveMillis);
    }

    private static boolean isClientBorderInReplay() {
        return FlashReplay.isInReplay() && Minecraft.getInstance().isSameThread();
    }

    /**
     * The replay time on the scale of the server's border start times: the export's tick while
     * exporting, else the server's.
     */
    private static long replayVisualMillis() {
        ExportJob exportJob = FlashReplay.EXPORT_JOB;
        ReplayServer server = FlashReplay.getReplayServer();
        double tick = exportJob != null ? exportJob.getCurrentTickDouble() : server != null ? server.getPartialReplayTick() : 0.0;
        return (long) (tick * ReplayPlayerListPolicy.MILLIS_PER_TICK);
    }

    private static void runOnClientThread(Runnable action) {
        Minecraft mc = Minecraft.getInstance();
        // The action runs inline on the client thread and is queued onto it otherwise.
        if (mc.isSameThread()) {
            action.run();
        } else {
            mc.execute(action);
        }
    }
}
