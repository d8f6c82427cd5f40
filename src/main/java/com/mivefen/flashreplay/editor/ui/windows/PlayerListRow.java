package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.actor.playback.ActorSpawnManager;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.editor.ui.EntityNameResolver;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.state.EditorState;
import com.mojang.authlib.GameProfile;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiHoveredFlags;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Renders a single player-list row: visibility eye, subject name with type badge,
 * and (outside simple mode) the teleport, focus and visibility buttons. The
 * command gate is a plain static decision; the ImGui rendering wraps it. */
final class PlayerListRow {
    private PlayerListRow() {}

    // Icon-font codepoints, resolved via ImGuiHelper.iconOrEmpty().
    static final String GLYPH_VISIBLE  = "\uE8F4";
    static final String GLYPH_HIDDEN   = "\uE8F5";
    static final String GLYPH_TELEPORT = "\uE55F";
    static final String GLYPH_FOCUS    = "\uE3B4";
    static final String GLYPH_PIN      = "\uE55A";
    static final String GLYPH_COPY     = "\uE14D";
    static final String GLYPH_CLOSE    = "\uE5CD";
    static final String GLYPH_SPECTATE = "\uE04B";

    /**
     * Two spaces separate icon and label; when the icon font is missing, the bare label is
     * returned so the menu item still reads.
     */
    static String iconLabel(String glyph, String label) {
        String icon = ImGuiHelper.iconOrEmpty(glyph);
        return icon.isEmpty() ? label : icon + "  " + label;
    }

    /** Whether a server command for a subject can be sent, and if not, why. */
    enum CommandGate { READY, NO_CONNECTION, NOT_PRESENT }

    /** Gate for the teleport command: denied without a connection or when the
     * subject is not present in the current level. */
    static CommandGate evaluateCommandGate(@Nullable ClientPacketListener connection, UUID subject) {
        // The connection is checked first, so NO_CONNECTION takes precedence over NOT_PRESENT when
        // both apply.
        if (connection == null) return CommandGate.NO_CONNECTION;
        return resolveEntity(subject) == null ? CommandGate.NOT_PRESENT : CommandGate.READY;
    }

    /** The client level's entity for this id, or {@code null} when there is no
     * level or the subject is not loaded in it. */
    static @Nullable Entity resolveEntity(UUID uuid) {
        ClientLevel level = Minecraft.getInstance().level;
        // The lookup is by UUID in the level's entity getter; subjects not loaded in the level
        // resolve to null.
        return level == null ? null : level.getEntities().get(uuid);
    }

    /** The localization key for the subject's type: actor, non-player entity, or,
     * for players, a regular player when the UUID is version 4 and an NPC otherwise. */
    static String subjectTypeKey(UUID uuid, boolean actorSubject, boolean playerSubject) {
        if (actorSubject) return "flashreplay.player_list.type.actor";
        if (!playerSubject) return "flashreplay.player_list.type.entity";
        return uuid.version() == 4
                ? "flashreplay.player_list.type.player"
                : "flashreplay.player_list.type.npc";
    }

    /** Pins a subject to the Director channel and confirms it in the info overlay. */
    static void pinDirectorSubject(UUID uuid) {
        DirectorSubjectChannel.setSubject(uuid);
        ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.player_list.pinned_director_subject",
                EntityNameResolver.resolveDisplayName(uuid)));
    }

    /** Returns the (possibly updated) notificationTime. */
    static long render(PlayerInfo playerInfo, @Nullable EditorState editorState, StudioMode mode,
                       Set<UUID> takeActorIds, long currentTime, long notificationTime) {
        var playerProfile = playerInfo.getProfile();
        UUID uuid = playerProfile.id();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        Entity entity = resolveEntity(uuid);
        // A null editor state counts as visible, and every visibility control then renders
        // disabled.
        boolean isHidden = editorState != null && editorState.hideDuringExport.contains(uuid);
        // Every mode other than SIMPLE counts as advanced.
        boolean advanced = mode != StudioMode.SIMPLE;
        notificationTime = renderVisibilityEye(playerProfile, editorState, isHidden, currentTime, notificationTime);
        // The name is measured to decide whether the subject line stays on the eye button's row.
        ReplayUIButtons.sameLineIfFits(playerProfile.name());
        renderSubjectLine(playerProfile, uuid, entity, isHidden, takeActorIds, advanced);
        if (advanced) {
            CommandGate gate = evaluateCommandGate(connection, uuid);
            ReplayUIButtons.sameLineIfFits(PlayerListRow.toolGlyph(PlayerListRow.GLYPH_TELEPORT));
            if (commandButton(PlayerListRow.toolGlyph(PlayerListRow.GLYPH_TELEPORT), I18n.get("flashreplay.tp"), gate)) {
                // The connection is non-null here: commandButton only returns true for READY,
                // which requires a connection. The command addresses the subject by UUID, not by
                // name.
                connection.sendCommand("teleport " + playerProfile.id());
                notificationTime = currentTime;
            }
            ReplayUIButtons.sameLineIfFits(PlayerListRow.toolGlyph(PlayerListRow.GLYPH_FOCUS));
            if (focusButton(entity, editorState)) {
                notificationTime = currentTime;
            }
            // This glyph must match the one renderVisibilityToggle draws (the action glyph), or
            // the fit check measures the wrong width.
            ReplayUIButtons.sameLineIfFits(PlayerListRow.toolGlyph(isHidden ? PlayerListRow.GLYPH_VISIBLE : PlayerListRow.GLYPH_HIDDEN));
            notificationTime = renderVisibilityToggle(playerProfile, editorState, isHidden, currentTime, notificationTime);
        }
        return notificationTime;
    }

    /** Leading eye button: the glyph shows the current state, the tooltip names
     * the action a click applies. */
    private static long renderVisibilityEye(
            GameProfile playerProfile, @Nullable EditorState editorState, boolean isHidden,
            long currentTime, long notificationTime) {
        // This glyph shows the current state, the reverse of renderVisibilityToggle, which shows
        // the action a click applies.
        String glyph = PlayerListRow.toolGlyph(isHidden ? PlayerListRow.GLYPH_HIDDEN : PlayerListRow.GLYPH_VISIBLE);
        String actionTip = I18n.get(isHidden ? "flashreplay.show" : "flashreplay.hide");
        if (editorState == null) {
            ImGui.beginDisabled();
            ReplayUIButtons.secondarySmallButton(glyph + "##eye");
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.player_list.visibility_unavailable"), ImGuiHoveredFlags.AllowWhenDisabled);
            // Nothing can be toggled without an editor state, so the notification time is returned
            // unchanged.
            return notificationTime;
        }
        // A hidden subject is drawn as an engaged button, so hidden rows stand out.
        boolean clicked = isHidden
                ? engagedSmallButton(glyph + "##eye")
                : ReplayUIButtons.secondarySmallButton(glyph + "##eye");
        ImGuiHelper.tooltip(actionTip);
        if (clicked) {
            notificationTime = toggleVisibility(playerProfile, editorState, isHidden, currentTime, notificationTime);
        }
        return notificationTime;
    }

    /** The subject line: name (dimmed when hidden), the type badge, and in
     * advanced mode a right-click menu to pin the director subject. */
    private static void renderSubjectLine(
            GameProfile playerProfile, UUID uuid, @Nullable Entity entity, boolean isHidden,
            Set<UUID> takeActorIds, boolean advanced) {
        // A subject is an actor if it belongs to the take's actors or its entity id is at least
        // the actor id base.
        boolean actorSubject = takeActorIds.contains(uuid)
                || (entity != null && entity.getId() >= ActorSpawnManager.ACTOR_ID_BASE);
        String label = playerProfile.name();
        ImGuiHelper.pushStyleColor(ImGuiCol.Text, isHidden ? ReplayUIPalette.TEXT_DISABLED : ReplayUIPalette.TEXT_PRIMARY);
        // The ID comes from "###subject" alone, so the visible name does not affect it. The width
        // is the text width, leaving room for the badge on the same line.
        boolean clicked = ImGui.selectable(label + "###subject", false, 0, ImGuiHelper.calcTextWidth(label), 0);
        ImGuiHelper.popStyleColor(1);
        // The context menu attaches to the last item, so it must follow the selectable directly;
        // popStyleColor adds no item.
        if (advanced && ImGui.beginPopupContextItem("##subject_context")) {
            if (ImGui.menuItem(iconLabel(GLYPH_PIN, I18n.get("flashreplay.player_list.pin_director_subject")))) {
                pinDirectorSubject(uuid);
            }
            ImGui.endPopup();
        }
        if (clicked) {
            if (entity != null) {
                ReplayUI.selectEntityWithPopup(uuid);
            } else {
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.player_list.not_present"));
            }
        }
        // Absent subjects explain on hover why a click only shows the overlay message.
        if (entity == null && ImGui.isItemHovered()) {
            ImGui.setTooltip(I18n.get("flashreplay.player_list.not_present"));
        }
        // An unloaded subject is treated as a player, so its badge falls to the UUID version
        // check.
        boolean playerSubject = entity == null || entity instanceof Player;
        String typeBadge = I18n.get(subjectTypeKey(uuid, actorSubject, playerSubject));
        typeBadgePill(typeBadge, typeBadgeTone(uuid, actorSubject, playerSubject), isHidden);
    }

    /** Badge tone per subject type: accent for actors, muted for non-player
     * entities, info for regular players, warning for NPCs. */
    static int typeBadgeTone(UUID uuid, boolean actorSubject, boolean playerSubject) {
        if (actorSubject) return ReplayUIPalette.ACCENT_HOVERED;
        if (!playerSubject) return ReplayUIPalette.TEXT_MUTED;
        return uuid.version() == 4 ? ReplayUIPalette.STATUS_INFO : ReplayUIPalette.STATUS_WARNING;
    }

    /** Draws a type badge as an outlined pill, on the same line when it fits. */
    private static void typeBadgePill(String text, int tone, boolean dimmed) {
        ReplayUIButtons.sameLineIfTextFits(text);
        // Dimmed badges fade the label. The border always uses reduced alpha: 64 when dimmed, 115
        // otherwise.
        int labelColor = dimmed ? ReplayUIPalette.withAlpha(tone, 128) : tone;
        int borderColor = ReplayUIPalette.withAlpha(tone, dimmed ? 64 : 115);
        float padX = ReplayUI.scaleUi(6);
        float padY = ReplayUI.scaleUi(1);
        float rounding = ReplayUI.scaleUi(2);
        float textW = ImGuiHelper.calcTextWidth(text);
        float textH = ImGui.getTextLineHeight();
        // The cursor is read after the same-line decision, so the pill starts where the next item
        // would go.
        float x = ImGui.getCursorScreenPosX();
        float y = ImGui.getCursorScreenPosY();
        // For example, a 40 px label at scale 1 gives w = 40 + 2*6 = 52 and h = line height + 2.
        float w = textW + padX * 2;
        float h = textH + padY * 2;
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addRect(x, y, x + w, y + h, borderColor, rounding, 0, ReplayUI.scaleUi(1));
        drawList.addText(x + padX, y + padY, labelColor, text);
        // Draw-list calls do not move the layout cursor; the dummy reserves the pill's area so
        // later items do not overlap it.
        ImGui.dummy(w, h);
    }

    /** The icon for a glyph, or a middle dot when the icon font is unavailable,
     * so the button still has a visible label. */
    static String toolGlyph(String glyph) {
        String icon = ImGuiHelper.iconOrEmpty(glyph);
        return icon.isEmpty() ? "\u00B7" : icon;
    }

    /** Captures a focus keyframe for the entity. Disabled, with the reason in the
     * tooltip, when the entity is absent or no editor state exists. */
    private static boolean focusButton(@Nullable Entity entity, @Nullable EditorState editorState) {
        boolean unavailable = entity == null || editorState == null;
        if (unavailable) ImGui.beginDisabled();
        boolean clicked = ReplayUIButtons.secondarySmallButton(toolGlyph(GLYPH_FOCUS) + "##focus");
        if (unavailable) {
            ImGui.endDisabled();
            // A missing entity takes precedence in the tooltip message.
            ImGuiHelper.tooltip(I18n.get(entity == null
                            ? "flashreplay.player_list.not_present"
                            : "flashreplay.player_list.editor_unavailable"),
                    ImGuiHoveredFlags.AllowWhenDisabled);
        } else {
            ImGuiHelper.tooltip(I18n.get("flashreplay.player_list.focus"));
        }
        // Requiring availability guarantees that entity and editorState are non-null for the
        // capture.
        if (clicked && !unavailable) {
            SelectedEntityPopup.captureFocusKeyframe(entity, editorState);
            return true;
        }
        return false;
    }

    private static long renderVisibilityToggle(
            GameProfile playerProfile, @Nullable EditorState editorState, boolean isHidden, long currentTime, long notificationTime) {
        if (editorState == null) {
            // Shown as a disabled control; the tooltip explains why.
            ImGui.beginDisabled();
            ReplayUIButtons.secondarySmallButton(toolGlyph(GLYPH_HIDDEN) + "##vis");
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.player_list.visibility_unavailable"), ImGuiHoveredFlags.AllowWhenDisabled);
            return notificationTime;
        }
        // The glyph shows the action a click applies, as does the tooltip.
        String glyph = toolGlyph(isHidden ? GLYPH_VISIBLE : GLYPH_HIDDEN) + "##vis";
        boolean clicked = isHidden ? engagedSmallButton(glyph) : ReplayUIButtons.secondarySmallButton(glyph);
        ImGuiHelper.tooltip(I18n.get(isHidden ? "flashreplay.show" : "flashreplay.hide"));
        if (clicked) {
            notificationTime = toggleVisibility(playerProfile, editorState, isHidden, currentTime, notificationTime);
        }
        return notificationTime;
    }

    /** Toggles whether the player is hidden during export, marks the state dirty
     * and reports the change in the info overlay. */
    private static long toggleVisibility(GameProfile playerProfile, EditorState editorState, boolean isHidden, long currentTime, long notificationTime) {
        if (isHidden) {
            // Both branches mark the state dirty, so hiding and revealing are saved alike.
            editorState.hideDuringExport.remove(playerProfile.id());
            editorState.markDirty();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.player_list.revealed", playerProfile.name()));
        } else {
            editorState.hideDuringExport.add(playerProfile.id());
            editorState.markDirty();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.player_list.concealed", playerProfile.name()));
        }
        // Any toggle returns currentTime, which resets the notification timer.
        return currentTime;
    }

    /** A small button drawn in the engaged state, using the Header colors. */
    static boolean engagedSmallButton(String label) {
        ImGuiHelper.pushStyleColor(ImGuiCol.Button, ReplayUIPalette.HEADER);
        ImGuiHelper.pushStyleColor(ImGuiCol.ButtonHovered, ReplayUIPalette.HEADER_HOVERED);
        ImGuiHelper.pushStyleColor(ImGuiCol.ButtonActive, ReplayUIPalette.HEADER_ACTIVE);
        // finally pops the three colors even if smallButton throws, keeping the style stack
        // balanced; the count must match the pushes.
        try {
            return ImGui.smallButton(label);
        } finally {
            ImGuiHelper.popStyleColor(3);
        }
    }

    private static boolean commandButton(String glyph, String readyTip, CommandGate gate) {
        boolean unavailable = gate != CommandGate.READY;
        if (unavailable) ImGui.beginDisabled();
        // The ID suffix is always ##tp, whatever command the caller passes.
        boolean clicked = ReplayUIButtons.secondarySmallButton(glyph + "##tp");
        if (unavailable) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get(gate == CommandGate.NO_CONNECTION
                            ? "flashreplay.player_list.connection_unavailable"
                            : "flashreplay.player_list.not_present"),
                    ImGuiHoveredFlags.AllowWhenDisabled);
        } else {
            ImGuiHelper.tooltip(readyTip);
        }
        // A forbidden command must not execute; the gate is also the click guard.
        return clicked && !unavailable;
    }
}
