package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.FilePlayerSkin;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.compat.pehkui.PehkuiScaleSync;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.state.EditorState;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Publishes per-actor render identity and modifiers into {@link EditorState}, keyed by
 * the actor's render-entity UUID: skin and cape overrides, wardrobe reference, curios
 * slot counts, equipment, Pehkui scales, and the opacity / tint / nametag / flag
 * modifiers.
 */
public final class ActorRenderIdentityPublisher {

    private ActorRenderIdentityPublisher() {
    }

    /**
     * Reset the per-frame publisher maps at the top of each render cycle. Maps are
     * cleared in place so existing references to them stay valid. The file-based skin
     * and cape overrides are not cleared here; they are pruned in {@link #endFrame}.
     */
    public static void beginFrame(@Nullable EditorState editorState) {
        if (editorState == null) {
            return;
        }
        // Only maps rebuilt every frame are cleared, so an actor not published this frame has no
        // entries in them.
        editorState.actorSkinOverride.clear();
        editorState.actorWardrobeRefs.clear();
        editorState.actorCuriosSlotCounts.clear();
        editorState.actorEquipmentOverride.clear();
        editorState.actorPehkuiScales.clear();
        editorState.actorOpacity.clear();
        editorState.actorBodyTint.clear();
        editorState.actorBodyRotation.clear();
        editorState.actorNametagColor.clear();
        editorState.actorHideCape.clear();
        editorState.actorSuppressGlint.clear();
        editorState.actorHideNametag.clear();
    }

    /**
     * Publish one actor's identity under its render-entity UUID, using the actor's own
     * {@link ActorIdentity}.
     */
    public static void publish(
            @Nullable EditorState editorState,
            @Nullable Actor actor,
            @Nullable UUID renderUuid
    ) {
        publish(editorState, actor, renderUuid, actor == null ? null : actor.identity);
    }

    /**
     * Publish one actor's modifiers and the given render identity under its render-entity
     * UUID. Modifiers are published even when {@code renderIdentity} is null.
     */
    public static void publish(
            @Nullable EditorState editorState,
            @Nullable Actor actor,
            @Nullable UUID renderUuid,
            @Nullable ActorIdentity renderIdentity
    ) {
        if (editorState == null || actor == null || renderUuid == null) {
            return;
        }
        // Publish pure actor modifiers even when identity is temporarily unresolved.
        publishModifiers(editorState, renderUuid, actor);
        if (renderIdentity == null) {
            return;
        }
        publishSkin(editorState, renderUuid, renderIdentity);
        // This must run after publishSkin. The GameProfile branch there removes the file cape
        // override, and publishCape puts it back when the identity has a cape file.
        publishCape(editorState, renderUuid, renderIdentity);
        publishWardrobe(editorState, renderUuid, renderIdentity);
        publishCurios(editorState, renderUuid, renderIdentity);
        publishEquipment(editorState, renderUuid, renderIdentity);
        publishPehkui(editorState, renderUuid, actor.displayName, renderIdentity);
    }

    /**
     * Publish the per-actor render modifiers: opacity, RGB body tint and nametag color
     * (written only when non-default so the maps stay sparse) plus the hide-cape,
     * hide-nametag and suppress-glint flags. A non-finite opacity is treated as default.
     */
    private static void publishModifiers(EditorState editorState, UUID renderUuid, Actor actor) {
        // Opacity of 1.0 or above, NaN and infinities count as default and publish nothing, while
        // 0.5 is published as 0.5.
        if (Float.isFinite(actor.opacity) && actor.opacity < 1.0F) {
            editorState.actorOpacity.put(renderUuid, actor.opacity);
        }
        // The alpha byte is ignored. 0xFFFFFFFF and 0x00FFFFFF both count as white and are not
        // published, while 0x80FF0000 is published with its full value.
        if ((actor.bodyTint & 0x00FFFFFF) != 0x00FFFFFF) {
            editorState.actorBodyTint.put(renderUuid, actor.bodyTint);
        }
        // Zero means no nametag color override.
        if (actor.nametagColor != 0) {
            editorState.actorNametagColor.put(renderUuid, actor.nametagColor);
        }
        if (actor.hideCape) {
            editorState.actorHideCape.add(renderUuid);
        }
        if (actor.hideNametag) {
            editorState.actorHideNametag.add(renderUuid);
        }
        if (actor.suppressGlint) {
            editorState.actorSuppressGlint.add(renderUuid);
        }
    }

    /**
     * Prune file-skin/cape overrides and cached Pehkui scales whose uuid is no longer in
     * the live set, so despawned actors do not accumulate stale entries across frames.
     */
    public static void endFrame(Set<UUID> activeRenderUuids) {
        // Without an EditorState only the Pehkui scale cache is pruned.
        endFrame(null, activeRenderUuids);
    }

    public static void endFrame(@Nullable EditorState editorState, Set<UUID> activeRenderUuids) {
        if (editorState != null) {
            // These two maps are not cleared by beginFrame. retainAll on their key views drops
            // entries for render UUIDs not seen this frame.
            editorState.actorSkinOverrideFromFile.keySet().retainAll(activeRenderUuids);
            editorState.actorCapeOverrideFromFile.keySet().retainAll(activeRenderUuids);
        }
        PehkuiScaleSync.retainActorScaleCache(activeRenderUuids);
    }

    // ── Aspect mapping ───────────────────────────────────────────────────────

    private static void publishSkin(
            EditorState editorState, UUID renderUuid, ActorIdentity identity
    ) {
        // A skin file path wins over the GameProfile. The file-skin override is only
        // rebuilt when the path changes; publishing one source removes the other.
        if (identity.skinFilePath != null && !identity.skinFilePath.isBlank()) {
            FilePlayerSkin existing = editorState.actorSkinOverrideFromFile.get(renderUuid);
            if (existing == null || !identity.skinFilePath.equals(existing.pathToSkin())) {
                editorState.actorSkinOverrideFromFile.put(renderUuid,
                        new FilePlayerSkin(identity.skinFilePath));
            }
            editorState.actorSkinOverride.remove(renderUuid);
        } else if (identity.gameProfile != null) {
            editorState.actorSkinOverride.put(renderUuid, identity.gameProfile);
            editorState.actorSkinOverrideFromFile.remove(renderUuid);
            editorState.actorCapeOverrideFromFile.remove(renderUuid);
        } else {
            // With neither source, the file override is dropped. actorSkinOverride was already
            // cleared in beginFrame.
            editorState.actorSkinOverrideFromFile.remove(renderUuid);
        }
    }

    private static void publishCape(
            EditorState editorState, UUID renderUuid, ActorIdentity identity) {
        if (identity.capeFilePath != null && !identity.capeFilePath.isBlank()) {
            FilePlayerSkin existing = editorState.actorCapeOverrideFromFile.get(renderUuid);
            if (existing == null || !identity.capeFilePath.equals(existing.pathToSkin())) {
                editorState.actorCapeOverrideFromFile.put(renderUuid, new FilePlayerSkin(identity.capeFilePath));
            }
            return;
        }
        editorState.actorCapeOverrideFromFile.remove(renderUuid);
    }

    private static void publishWardrobe(
            EditorState editorState, UUID renderUuid, ActorIdentity identity) {
        if (identity.wardrobeRef != null && !identity.wardrobeRef.isBlank()) {
            editorState.actorWardrobeRefs.put(renderUuid, identity.wardrobeRef);
        }
    }

    private static void publishCurios(
            EditorState editorState, UUID renderUuid, ActorIdentity identity) {
        if (identity.curios == null || identity.curios.isEmpty()) {
            return;
        }
        // Only the slot counts are published; the identity's ItemStack arrays are not
        // copied or exposed.
        Map<String, Integer> slotCounts = new LinkedHashMap<>();
        for (Map.Entry<String, ItemStack[]> entry : identity.curios.entrySet()) {
            String key = entry.getKey();
            ItemStack[] stacks = entry.getValue();
            // Slots with a blank key or no stacks are skipped. For example, {"ring": 2 stacks, "":
            // 1 stack} publishes {"ring": 2}.
            if (key != null && !key.isBlank() && stacks != null && stacks.length > 0) {
                slotCounts.put(key, stacks.length);
            }
        }
        if (!slotCounts.isEmpty()) {
            // Immutable snapshot so consumers cannot mutate the published map.
            editorState.actorCuriosSlotCounts.put(renderUuid, Map.copyOf(slotCounts));
        }
    }

    private static void publishEquipment(
            EditorState editorState, UUID renderUuid, ActorIdentity identity) {
        // Player inventory layout: 0 = first hotbar slot, 36..39 = feet..head, 40 = offhand.
        if (identity.inventory != null && identity.inventory.length >= ActorEquipmentKeyframe.INVENTORY_SIZE) {
            // The length check makes index 40 readable, and a shorter inventory publishes no
            // equipment.
            Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
            putEquipment(equipment, EquipmentSlot.HEAD, identity.inventory[39]);
            putEquipment(equipment, EquipmentSlot.CHEST, identity.inventory[38]);
            putEquipment(equipment, EquipmentSlot.LEGS, identity.inventory[37]);
            putEquipment(equipment, EquipmentSlot.FEET, identity.inventory[36]);
            putEquipment(equipment, EquipmentSlot.OFFHAND, identity.inventory[40]);
            putEquipment(equipment, EquipmentSlot.MAINHAND, identity.inventory[0]);
            if (!equipment.isEmpty()) {
                // The map is empty when every listed slot is null or empty, and then no equipment
                // entry exists for this frame.
                editorState.actorEquipmentOverride.put(renderUuid, Map.copyOf(equipment));
            }
        }
    }

    private static void putEquipment(
            Map<EquipmentSlot, ItemStack> equipment, EquipmentSlot slot, @Nullable ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            // Each stack is copied so the published map does not share ItemStack instances with
            // the identity.
            equipment.put(slot, stack.copy());
        }
    }

    private static void publishPehkui(
            EditorState editorState,
            UUID renderUuid,
            String displayName,
            ActorIdentity identity
    ) {
        if (identity.pehkuiScales == null || identity.pehkuiScales.isEmpty()) {
            // Clearing the cache stops an actor whose scales were removed from keeping the earlier
            // ones.
            PehkuiScaleSync.clearCachedActorScales(renderUuid);
            return;
        }
        Map<String, Float> scales = new LinkedHashMap<>();
        for (Map.Entry<String, Float> entry : identity.pehkuiScales.entrySet()) {
            String key = entry.getKey();
            Float value = entry.getValue();
            // Blank keys and null or non-finite values are dropped. A map holding only {"height":
            // NaN} ends up empty and clears the cache below.
            if (key != null && !key.isBlank() && value != null && Float.isFinite(value)) {
                scales.put(key, value);
            }
        }
        if (scales.isEmpty()) {
            PehkuiScaleSync.clearCachedActorScales(renderUuid);
            return;
        }
        // The same immutable snapshot goes to the EditorState and the Pehkui cache.
        Map<String, Float> snapshot = Map.copyOf(scales);
        editorState.actorPehkuiScales.put(renderUuid, snapshot);
        PehkuiScaleSync.cacheActorScales(renderUuid, snapshot, displayName);
    }
}
