/*
 * After the client payload handler finishes with a curios sync packet, this hook reads the
 * packet's entityId field by reflection and resolves that id in the current client level. It then
 * passes the entity to CuriosRecorder.onCuriosSyncPacket. Injecting at TAIL means the recorder
 * runs only after the handler body has processed the packet. A null packet, client, level or
 * entity ends the hook quietly, while a thrown error is logged once.
 */
package com.mivefen.flashreplay.mixin.compat.curios;

import com.mivefen.flashreplay.compat.curios.CuriosRecorder;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded("curios")
@Pseudo
@Mixin(targets = "top.theillusivec4.curios.common.network.client.CuriosClientPayloadHandler", remap = false)
public abstract class MixinCuriosSyncPacket {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/curios-capture");
    private static volatile boolean LOGGED_FAIL = false;
    /**
     * getField finds public fields only, inherited ones included. If the lookup throws, the field
     * stays null and is looked up again on the next packet.
     */
    private static volatile Field ENTITY_ID_FIELD = null;

    @Inject(
            method = "handle(Ltop/theillusivec4/curios/common/network/server/sync/SPacketSyncCurios;Lnet/neoforged/neoforge/network/handling/IPayloadContext;)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void flashReplay$triggerLiveSnapshot(@Coerce Object packet, @Coerce Object ctx, CallbackInfo ci) {
        try {
            if (packet == null) return;
            // The Field is taken from the first packet's runtime class and reused for every later
            // packet.
            if (ENTITY_ID_FIELD == null) {
                Field f = packet.getClass().getField("entityId");
                f.setAccessible(true);
                ENTITY_ID_FIELD = f;
            }
            int entityId = ENTITY_ID_FIELD.getInt(packet);

            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            ClientLevel level = mc.level;
            if (level == null) return;

            // An id with no matching entity in this level gives null, and nothing is recorded.
            Entity entity = level.getEntity(entityId);
            if (entity == null) return;

            CuriosRecorder.onCuriosSyncPacket(entity);
        } catch (Throwable t) {
            if (!LOGGED_FAIL) {
                LOG.warn("[Flash Replay] Curios packet capture trigger failed: {}", t.toString());
                LOGGED_FAIL = true;
            }
        }
    }
}
