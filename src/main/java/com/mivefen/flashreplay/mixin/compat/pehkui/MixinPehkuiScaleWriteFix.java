/*
 * Takes over encoding of Pehkui's scale packet when its scales collection is null or empty but
 * syncedScales holds entries. It writes the entity id, the entry count and, for each entry, the
 * identifier followed by fields read from its NBT, then cancels the original write. Public fields
 * are read through Field handles cached in static volatile slots on first use. Any throwable lets
 * Pehkui's own encoder run, because cancelling is the last step.
 */
package com.mivefen.flashreplay.mixin.compat.pehkui;

import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rewrites Pehkui's scale packet {@code write()} when its {@code scales}
 * collection is empty but {@code syncedScales} is not.
 *
 * <p>At {@link At#HEAD} of {@code write()}, check whether {@code scales} is empty but
 * {@code syncedScales} is not. If so, encode the packet by iterating
 * {@code syncedScales} directly and cancel the original encoder.</p>
 */
@IfModLoaded("pehkui")
@Pseudo
@Mixin(
    targets = {"virtuoel.pehkui.network.ScalePayload", "virtuoel.pehkui.network.ScalePacket"},
    remap = false
)
public abstract class MixinPehkuiScaleWriteFix {

    private static final Logger LOG =
            LoggerFactory.getLogger("flashreplay/pehkui-scale-writefix");
    // Counts rewrites across all packets so that logging reports only the first five and then
    // every hundredth.
    private static final AtomicInteger FIX_COUNT = new AtomicInteger(0);

    /**
     * Cached reflection handles — resolved once on first use, reused on subsequent calls.
     * The target's public fields are read via reflection to avoid a compile-time
     * dependency on Pehkui internals.
     */
    private static volatile Field cachedScalesField = null;
    private static volatile Field cachedSyncedScalesField = null;
    private static volatile Field cachedEntityIdField = null;

    @SuppressWarnings("unchecked")
    @Inject(method = "write", at = @At("HEAD"), require = 0, remap = false, cancellable = true)
    private void flashReplay$writeFromSyncedIfScalesEmpty(FriendlyByteBuf buf, CallbackInfo ci) {
        try {
            Field scalesField = cachedScalesField;
            if (scalesField == null) {
                scalesField = getClass().getField("scales");
                cachedScalesField = scalesField;
            }
            // A null scales is treated like an empty one, so the rewrite path is still considered.
            Collection<?> scales = (Collection<?>) scalesField.get(this);

            // scales is populated → leave the original write() alone
            if (scales != null && !scales.isEmpty()) return;

            Field syncedScalesField = cachedSyncedScalesField;
            if (syncedScalesField == null) {
                syncedScalesField = getClass().getField("syncedScales");
                cachedSyncedScalesField = syncedScalesField;
            }
            Map<Identifier, CompoundTag> syncedScales =
                    (Map<Identifier, CompoundTag>) syncedScalesField.get(this);
            // When both collections are empty there is nothing to recover, so Pehkui's own encoder
            // runs.
            if (syncedScales == null || syncedScales.isEmpty()) return;

            // Write from syncedScales
            Field entityIdField = cachedEntityIdField;
            if (entityIdField == null) {
                entityIdField = getClass().getField("entityId");
                cachedEntityIdField = entityIdField;
            }
            int entityId = entityIdField.getInt(this);

            buf.writeVarInt(entityId);
            // The count is a fixed four-byte int, not a VarInt like the entity id above.
            buf.writeInt(syncedScales.size());
            for (Map.Entry<Identifier, CompoundTag> entry : syncedScales.entrySet()) {
                buf.writeIdentifier(entry.getKey());
                writeScaleNbtToPacketByteBuf(buf, entry.getValue());
            }

            // Example: rewrites 1 to 5 are logged, 6 to 99 are not, then 100, 200 and so on.
            int count = FIX_COUNT.incrementAndGet();
            if (count <= 5 || count % 100 == 0) {
                LOG.info("Pehkui ScalePacket.write #{} rewritten from syncedScales: "
                                + "entityId={}, size={}",
                        count, entityId, syncedScales.size());
            }

            // Reached only when the whole rewrite succeeded; any throwable before this point
            // leaves the original write to run.
            ci.cancel();
        } catch (Throwable t) {
            LOG.warn("Pehkui scale write-fix failed (allowing Pehkui's own write): {}", t.toString());
        }
    }

    /**
     * Writes a ScaleData NBT CompoundTag to a Minecraft FriendlyByteBuf,
     * field by field, with defaults for missing entries.
     */
    private static void writeScaleNbtToPacketByteBuf(FriendlyByteBuf buf, CompoundTag nbt) {
        // Missing floats default to 1.0, ticks to 0 and total_ticks to 20; the order of these
        // writes is the byte layout of each entry.
        buf.writeFloat(readFloat(nbt, "scale", 1.0f));
        buf.writeFloat(readFloat(nbt, "previous", 1.0f));
        buf.writeFloat(readFloat(nbt, "initial", 1.0f));
        buf.writeFloat(readFloat(nbt, "target", 1.0f));
        buf.writeInt(readInt(nbt, "ticks", 0));
        buf.writeInt(readInt(nbt, "total_ticks", 20));

        // An absent list, or one holding any non-string element, is written as a count of zero.
        ListTag modifiers = readStringList(nbt, "baseValueModifiers");
        if (!modifiers.isEmpty()) {
            buf.writeInt(modifiers.size());
            for (int i = 0; i < modifiers.size(); i++) {
                buf.writeUtf(readString(modifiers.get(i)));
            }
        } else {
            buf.writeInt(0);
        }

        // One byte holds three states: 1 for true, 0 for false, -1 when the key is absent.
        if (nbt.contains("persistent")) {
            buf.writeByte(readBoolean(nbt, "persistent", false) ? 1 : 0);
        } else {
            buf.writeByte(-1);
        }

        // A boolean flag comes before the easing name, so the string is written only when the key
        // exists.
        if (nbt.contains("easing")) {
            buf.writeBoolean(true);
            buf.writeUtf(readString(nbt, "easing", ""));
        } else {
            buf.writeBoolean(false);
        }
    }

    // These helpers delegate to CompoundTag's Or getters, which return the fallback when the key
    // is missing or holds another type.
    private static float readFloat(CompoundTag nbt, String key, float fallback) {
        return nbt.getFloatOr(key, fallback);
    }

    private static int readInt(CompoundTag nbt, String key, int fallback) {
        return nbt.getIntOr(key, fallback);
    }

    private static boolean readBoolean(CompoundTag nbt, String key, boolean fallback) {
        return nbt.getBooleanOr(key, fallback);
    }

    private static String readString(CompoundTag nbt, String key, String fallback) {
        return nbt.getStringOr(key, fallback);
    }

    private static ListTag readStringList(CompoundTag nbt, String key) {
        // The whole list is rejected if any element is not a StringTag; for example, a list of
        // ints yields an empty list.
        ListTag list = nbt.getListOrEmpty(key);
        for (Tag element : list) {
            if (!(element instanceof StringTag)) {
                return new ListTag();
            }
        }
        return list;
    }

    // Non-string tags fall back to asString(), and to an empty string when that yields nothing.
    private static String readString(Tag tag) {
        return tag instanceof StringTag stringTag
                ? stringTag.value()
                : tag.asString().orElse("");
    }
}
