package com.mivefen.flashreplay.mixin.compat.armourers_workshop;

import com.mivefen.flashreplay.compat.armourers_workshop.ArmourersWorkshopRecorder;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <h2>Flash Replay ↔ Armourer's Workshop: wardrobe-sync capture trigger.</h2>
 *
 * <p>This mixin sits at the tail of AW's {@code UpdateWardrobePacket.accept(IClientPacketHandler,
 * Player)} method. It resolves the packet's entity and notifies
 * {@link com.mivefen.flashreplay.compat.armourers_workshop.ArmourersWorkshopRecorder#onWardrobeSyncPacket(net.minecraft.world.entity.Entity)}.
 *
 * <p>All AW symbols are referenced as {@link Object} or via reflection — the {@code entityId}
 * field is resolved once and cached. The only concretely-typed references are MC classes
 * ({@link Entity}, {@link Player}).
 */
@Pseudo
@Mixin(targets = "moe.plushie.armourers_workshop.core.network.UpdateWardrobePacket", remap = false)
@IfModLoaded("armourers_workshop")
public abstract class MixinArmourersWorkshopWardrobePacket {

    /**
     * One warning per JVM: once LOGGED_FAIL is set, failures on every later packet go unlogged.
     */
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/aw-capture");
    private static volatile boolean LOGGED_FAIL = false;

    /** Cached {@code entityId} field on first use. Resolved via reflection. */
    private static volatile Field ENTITY_ID_FIELD = null;

    /**
     * Fires at {@code TAIL} of AW's packet handling. The AW handler parameter is
     * taken as {@link Object} via {@link Coerce}.
     */
    @Inject(
            method = "accept(Lmoe/plushie/armourers_workshop/api/network/IClientPacketHandler;Lnet/minecraft/world/entity/player/Player;)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void flashReplay$triggerLiveSnapshot(@Coerce Object handler, Player player, CallbackInfo ci) {
        try {
            // Resolve the `entityId` field reflectively on first use.
            if (ENTITY_ID_FIELD == null) {
                // At runtime "this" is the packet instance this mixin is merged into, so the field
                // is looked up on that class. A rename throws NoSuchFieldException, which is
                // caught and logged below.
                Field f = this.getClass().getDeclaredField("entityId");
                f.setAccessible(true);
                // The field is published only after setAccessible, so readers never get an
                // inaccessible field. Two threads racing here just resolve it twice.
                ENTITY_ID_FIELD = f;
            }
            int entityId = ENTITY_ID_FIELD.getInt(this);

            // The id is looked up in the receiving player's level. An id with no loaded entity
            // there gives null, and nothing is recorded.
            Entity entity = player.level().getEntity(entityId);
            if (entity == null) return;
            ArmourersWorkshopRecorder.onWardrobeSyncPacket(entity);
        } catch (Throwable t) {
            if (!LOGGED_FAIL) {
                LOG.warn("[Flash Replay] AW packet capture trigger failed: {}", t.toString());
                LOGGED_FAIL = true;
            }
        }
    }
}
