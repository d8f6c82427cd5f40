/*
 * Captures every per-entity override that EditorState holds for one entity UUID and writes it back
 * onto another UUID. copyFrom builds a snapshot into one static slot and replaces any earlier one.
 * hasClipboard reports whether a snapshot exists, and applyTo reads it and sets or clears each
 * override on the target before marking the state dirty. Sets and maps are copied both on capture
 * and on apply, so the snapshot and the targets never share a mutable collection. Boolean flags
 * record set membership, and the other fields record map lookups where null means no entry.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FilePlayerSkin;
import com.mivefen.flashreplay.combo_options.GlowingOverride;
import com.mivefen.flashreplay.state.EditorState;
import com.mojang.authlib.GameProfile;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.jetbrains.annotations.Nullable;

/**
 * Static clipboard for per-entity overrides. Captures every per-entity override from
 * {@link EditorState} for one entity and applies them onto another entity on demand.
 * <p>
 * Storage is one static field.
 */
final class EntityOverrideClipboard {

    /**
     * Each flag is true only when the source UUID was in the matching EditorState set at capture
     * time.
     */
    private final boolean hideDuringExport;
    private final boolean shadowOnly;
    private final boolean muteVoice;
    private final boolean hideNametags;
    private final boolean hideTeamPrefix;
    private final boolean hideTeamSuffix;
    private final boolean hideBelowName;
    private final boolean hideCape;
    /**
     * Null here means the source had no entry in that map, and applyTo then removes the target's
     * entry.
     */
    private final @Nullable String nameOverride;
    private final @Nullable GlowingOverride glowingOverride;
    private final @Nullable GameProfile skinOverride;
    private final @Nullable FilePlayerSkin skinOverrideFromFile;
    private final @Nullable EnumSet<EquipmentSlot> hiddenEquipment;
    private final @Nullable Map<EquipmentSlot, String> equipmentOverride;
    private final @Nullable EnumSet<PlayerModelPart> hiddenModelParts;
    private final @Nullable Float renderScale;
    private final @Nullable Integer outlineColor;

    /**
     * Single static slot shared by all callers; each copyFrom overwrites it, and it is null until
     * the first copy.
     */
    private static @Nullable EntityOverrideClipboard current = null;

    private EntityOverrideClipboard(EditorState state, UUID source) {
        this.hideDuringExport = state.hideDuringExport.contains(source);
        this.shadowOnly = state.shadowOnly.contains(source);
        this.muteVoice = state.muteVoice.contains(source);
        this.hideNametags = state.hideNametags.contains(source);
        this.hideTeamPrefix = state.hideTeamPrefix.contains(source);
        this.hideTeamSuffix = state.hideTeamSuffix.contains(source);
        this.hideBelowName = state.hideBelowName.contains(source);
        this.hideCape = state.hideCape.contains(source);
        this.nameOverride = state.nameOverride.get(source);
        this.glowingOverride = state.glowingOverride.get(source);
        this.skinOverride = state.skinOverride.get(source);
        this.skinOverrideFromFile = state.skinOverrideFromFile.get(source);
        // Copied so later edits to the source's set or map do not change the captured snapshot.
        EnumSet<EquipmentSlot> hiddenEquip = state.hiddenEquipment.get(source);
        this.hiddenEquipment = hiddenEquip == null ? null : hiddenEquip.clone();
        Map<EquipmentSlot, String> eqOverride = state.equipmentOverride.get(source);
        this.equipmentOverride = eqOverride == null ? null : new EnumMap<>(eqOverride);
        EnumSet<PlayerModelPart> parts = state.hiddenModelParts.get(source);
        this.hiddenModelParts = parts == null ? null : parts.clone();
        this.renderScale = state.renderScale.get(source);
        this.outlineColor = state.outlineColor.get(source);
    }

    static void copyFrom(EditorState state, UUID source) {
        current = new EntityOverrideClipboard(state, source);
    }

    static boolean hasClipboard() {
        return current != null;
    }

    /**
     * Replace {@code target}'s override state with the captured snapshot. Every
     * field is treated as an absolute assignment, not a merge.
     */
    static boolean applyTo(EditorState state, UUID target) {
        // The slot is read once into a local so every step below works on the same snapshot.
        EntityOverrideClipboard src = current;
        if (src == null) {
            // With nothing copied, the state is left untouched and not marked dirty.
            return false;
        }
        applyFlag(state.hideDuringExport, target, src.hideDuringExport);
        applyFlag(state.shadowOnly, target, src.shadowOnly);
        applyFlag(state.muteVoice, target, src.muteVoice);
        applyFlag(state.hideNametags, target, src.hideNametags);
        applyFlag(state.hideTeamPrefix, target, src.hideTeamPrefix);
        applyFlag(state.hideTeamSuffix, target, src.hideTeamSuffix);
        applyFlag(state.hideBelowName, target, src.hideBelowName);
        applyFlag(state.hideCape, target, src.hideCape);

        putOrRemove(state.nameOverride, target, src.nameOverride);
        putOrRemove(state.glowingOverride, target, src.glowingOverride);
        putOrRemove(state.skinOverride, target, src.skinOverride);
        putOrRemove(state.skinOverrideFromFile, target, src.skinOverrideFromFile);
        // Copied again on each apply so pasting onto several targets gives each one its own
        // collection. Editing one target then cannot alter the snapshot or another target.
        putOrRemove(state.hiddenEquipment, target, src.hiddenEquipment == null ? null : src.hiddenEquipment.clone());
        putOrRemove(state.equipmentOverride, target, src.equipmentOverride == null ? null : new EnumMap<>(src.equipmentOverride));
        putOrRemove(state.hiddenModelParts, target, src.hiddenModelParts == null ? null : src.hiddenModelParts.clone());
        putOrRemove(state.renderScale, target, src.renderScale);
        putOrRemove(state.outlineColor, target, src.outlineColor);

        // Called only after every field has been written.
        state.markDirty();
        return true;
    }

    /**
     * Assigns membership outright. For example, if the source lacked hideCape, a target that had
     * it loses it.
     */
    private static void applyFlag(Set<UUID> set, UUID target, boolean present) {
        if (present) {
            set.add(target);
        } else {
            set.remove(target);
        }
    }

    /**
     * A null value removes the key rather than storing null, so an override the source lacked is
     * cleared on the target.
     */
    private static <V> void putOrRemove(Map<UUID, V> map, UUID target, @Nullable V value) {
        if (value == null) {
            map.remove(target);
        } else {
            map.put(target, value);
        }
    }
}
