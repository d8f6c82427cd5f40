/*
 * Draws the popup for one selected entity and turns its buttons, checkboxes and inputs into
 * changes on the shared EditorState. open loads the entity's existing name and skin overrides into
 * two static text buffers. render then draws a fixed order of sections each frame: header and
 * quick actions, then, outside simple studio mode, audio and visibility, appearance, advanced
 * render, actor studio and override copy/paste. Most toggles follow one pattern: check whether the
 * entity UUID is in an EditorState set or map, flip it on a checkbox click, then call markDirty.
 * Actor entities are the ones whose entity id is at or above ActorSpawnManager.ACTOR_ID_BASE, and
 * their appearance is edited in the actor studio window instead.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FilePlayerSkin;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.actor.playback.ActorSpawnManager;
import com.mivefen.flashreplay.actor.playback.PossessionController;
import com.mivefen.flashreplay.actor.possession.ActorPossessionClientHook;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.CameraShotWriter;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.combo_options.GlowingOverride;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.editor.ui.EntityNameResolver;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.actor.ActorListSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.exporting.AsyncFileDialogs;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.type.ImString;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Vector3d;

/**
 * Popup with actions and overrides for a selected entity.
 */
public class SelectedEntityPopup {

    /**
     * Text buffer for the skin UUID field. It and the name buffer are static, so their contents
     * carry over between entities until open or a reset overwrites them.
     */
    private static ImString changeSkinInput = ImGuiHelper.createResizableImString("");
    private static ImString changeNameInput;

    static {
        // Limits the characters accepted by the skin field to lowercase hex digits and hyphens,
        // the characters of a UUID in its usual lowercase text form.
        changeSkinInput.inputData.allowedChars = "0123456789abcdef-";
        changeNameInput = ImGuiHelper.createResizableImString("");
    }

    /**
     * Icon glyph strings placed in front of button and section labels, through
     * PlayerListRow.iconLabel or the section card call.
     */
    private static final String GLYPH_AUDIO = "\uE88E";
    private static final String GLYPH_PALETTE = "\uE40A";
    private static final String GLYPH_SWITCH_VIDEO = "\uE04B";
    private static final String GLYPH_PUSH_PIN = "\uE518";
    private static final String GLYPH_PASTE = "\uE14D";
    private static final String GLYPH_POSE = "\uE71C";

    /**
     * Must run when the popup opens for an entity, before render. It loads the entity's current
     * name override and skin profile id into the shared buffers, or clears them when no override
     * exists, so the fields never show the previous entity's text. It also resets the equipment
     * picker state, and it runs again after a paste so the fields pick up the pasted overrides.
     */
    public static void open(Entity entity, EditorState editorState) {
        String existingName = editorState.nameOverride.get(entity.getUUID());
        if (existingName != null) {
            changeNameInput.set(existingName);
        } else {
            changeNameInput.set("");
        }
        GameProfile skinOverride = editorState.skinOverride.get(entity.getUUID());
        if (skinOverride != null) {
            // Only profile-based overrides have an id to show. A skin loaded from a file is kept
            // in skinOverrideFromFile and leaves this field empty.
            changeSkinInput.set(skinOverride.id().toString());
        } else {
            changeSkinInput.set("");
        }
        SelectedEntityPopupEquipment.resetPickerState();
    }

    /**
     * Called every frame while the popup is open. The studio mode is read from config on each
     * call, so a mode switch takes effect on the next frame.
     */
    public static void render(Entity entity, EditorState editorState) {
        UUID eUUID = entity.getUUID();
        StudioMode mode = FlashReplay.getConfig().interfaceOptions.studioMode();

        renderHeader(entity, eUUID);
        ImGui.separator();
        renderQuickActions(entity, editorState, eUUID, mode);

        // In simple mode the popup ends here, after the header, the single focus button that
        // renderQuickActions leaves in that mode, and a hint line.
        if (mode == StudioMode.SIMPLE) {
            ImGui.textDisabled(I18n.get("flashreplay.entity_popup.simple_hint"));
            return;
        }

        renderAudioAndVisibility(entity, editorState, eUUID);
        renderAppearanceAndRender(entity, editorState, eUUID);
        renderAdvancedRender(entity, editorState);
        renderActorStudio(entity, editorState, eUUID);
        renderCloneSettings(entity, editorState, eUUID);
    }

    /**
     * Shows the display name, the UUID, a colored type badge and a close button. A sameLineIf call
     * with each item's text decides whether that item joins the current row.
     */
    private static void renderHeader(Entity entity, UUID eUUID) {
        ImGui.textUnformatted(EntityNameResolver.resolveDisplayName(eUUID));
        ReplayUIButtons.sameLineIfTextFits(eUUID.toString());
        ImGui.textDisabled(I18n.get("flashreplay.entity_label", eUUID));

        // Same id threshold used across this class to tell actor entities from recorded ones.
        boolean isActorEntity = entity.getId() >= ActorSpawnManager.ACTOR_ID_BASE;
        String typeKey = PlayerListRow.subjectTypeKey(eUUID, isActorEntity, entity instanceof Player);
        String label = I18n.get(typeKey);
        ReplayUIButtons.sameLineIfTextFits(label);
        ImGui.textColored(typeBadgeTone(typeKey), label);

        String closeLabel = PlayerListRow.iconLabel("\ue5cd", I18n.get("flashreplay.entity_popup.close"));
        ReplayUIButtons.sameLineIfFits(closeLabel);
        if (ReplayUIButtons.ghostSmall(closeLabel)) ImGui.closeCurrentPopup();
    }

    /**
     * Maps the translation key chosen by PlayerListRow.subjectTypeKey to a badge color. The match
     * uses exact key strings, so any other key gets the muted default color.
     */
    private static int typeBadgeTone(String typeKey) {
        return switch (typeKey) {
            case "flashreplay.player_list.type.player" -> ReplayUIPalette.STATUS_INFO;
            case "flashreplay.player_list.type.actor" -> ReplayUIPalette.ACCENT_HOVERED;
            case "flashreplay.player_list.type.npc" -> ReplayUIPalette.STATUS_WARN;
            default -> ReplayUIPalette.TEXT_MUTED;
        };
    }

    private static void renderQuickActions(Entity entity, EditorState editorState, UUID eUUID, StudioMode mode) {
        String focusLabel = PlayerListRow.iconLabel(GLYPH_SWITCH_VIDEO, I18n.get("flashreplay.set_focus_keyframe"));
        if (ReplayUIButtons.primaryButton(focusLabel)) {
            // Writes a keyframe that looks from the current camera toward this entity's eyes, then
            // closes the popup.
            captureFocusKeyframe(entity, editorState);
            ImGui.closeCurrentPopup();
        }

        // In simple mode only the focus keyframe button is offered.
        if (mode == StudioMode.SIMPLE) return;

        String lookAtLabel = PlayerListRow.iconLabel("\ue8f4", I18n.get("flashreplay.look_at"));
        ReplayUIButtons.sameLineIfFits(lookAtLabel);

        // Look-at needs a camera entity. Without one, the button is drawn disabled, and the
        // tooltip placed after endDisabled with AllowWhenDisabled still appears on hover to
        // explain why.
        boolean cameraAvailable = Minecraft.getInstance().getCameraEntity() != null;
        if (!cameraAvailable) ImGui.beginDisabled();
        boolean lookAtClicked = ReplayUIButtons.secondaryButton(lookAtLabel);
        if (!cameraAvailable) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.look_at_unavailable"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        // The click is acted on only when a camera exists. The camera entity turns toward the
        // selected entity's eye position, and the popup stays open.
        if (lookAtClicked && cameraAvailable) {
            Minecraft.getInstance().getCameraEntity().lookAt(EntityAnchorArgument.Anchor.EYES, entity.getEyePosition());
        }

        String spectateLabel = PlayerListRow.iconLabel(GLYPH_SWITCH_VIDEO, I18n.get("flashreplay.spectate"));
        ReplayUIButtons.sameLineIfFits(spectateLabel);

        // Spectating goes through the client connection, so the button is disabled when there is
        // none, following the same disabled-plus-tooltip pattern as look-at.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        boolean connected = connection != null;
        if (!connected) ImGui.beginDisabled();
        boolean spectateClicked = ReplayUIButtons.secondaryButton(spectateLabel);
        if (!connected) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.player_list.connection_unavailable"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        if (spectateClicked && connected) {
            // Sends the spectate command with the entity UUID as its target, then closes the
            // popup.
            connection.sendCommand("spectate " + eUUID);
            ImGui.closeCurrentPopup();
        }

        String copyLabel = PlayerListRow.iconLabel(GLYPH_PASTE, I18n.get("flashreplay.copy_uuid"));
        ReplayUIButtons.sameLineIfFits(copyLabel);
        if (ReplayUIButtons.secondaryButton(copyLabel)) {
            // Puts the UUID text on the system clipboard and confirms it with a short overlay
            // message.
            Minecraft.getInstance().keyboardHandler.setClipboard(eUUID.toString());
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.copy_uuid_done"));
            ImGui.closeCurrentPopup();
        }

        String pinLabel = PlayerListRow.iconLabel(GLYPH_PUSH_PIN,
                I18n.get("flashreplay.player_list.pin_director_subject"));
        ReplayUIButtons.sameLineIfFits(pinLabel);
        // Pinning leaves the popup open, unlike the other quick actions that close it.
        if (ReplayUIButtons.secondaryButton(pinLabel)) {
            PlayerListRow.pinDirectorSubject(eUUID);
        }
    }

    private static void renderAudioAndVisibility(Entity entity, EditorState editorState, UUID eUUID) {
        boolean ok = ImGuiHelper.beginBrandedSectionCard("SelectedEntity_AudioVisibility",
                I18n.get("flashreplay.entity_popup.audio_visibility"), GLYPH_AUDIO, true);
        if (ok) {
            // EditorState holds a single audio source. The button clears it when this entity is
            // the source and otherwise replaces whichever entity held it. Example: with A as the
            // source, clicking in B's popup makes B the source; clicking again in B's popup sets
            // it to null.
            boolean isAudioSource = eUUID.equals(editorState.audioSourceEntity);
            String audioLabel = I18n.get(isAudioSource ? "flashreplay.unset_audio_source"
                    : "flashreplay.set_audio_source");
            if (ReplayUIButtons.secondaryButton(audioLabel)) {
                editorState.audioSourceEntity = isAudioSource ? null : eUUID;
                editorState.markDirty();
                ReplayUI.setInfoOverlayShort(isAudioSource
                        ? I18n.get("flashreplay.entity_popup.audio_source_cleared")
                        : I18n.get("flashreplay.entity_popup.audio_source_set",
                                EntityNameResolver.resolveDisplayName(eUUID)));
            }

            // The mute option is offered only when a mod with id voicechat is loaded; otherwise
            // muteVoice is neither shown nor changed here.
            if (ModList.get().isLoaded("voicechat")) {
                boolean isMuted = editorState.muteVoice.contains(entity.getUUID());
                if (ReplayUICheckbox.render("##SelectedEntity_MuteVoice",
                        I18n.get("flashreplay.mute_voice"), isMuted)) {
                    if (isMuted) {
                        editorState.muteVoice.remove(entity.getUUID());
                    } else {
                        editorState.muteVoice.add(entity.getUUID());
                    }
                    editorState.markDirty();
                }
            }

            // Shown read-only; the setting cannot be toggled here.
            ImGui.beginDisabled();
            ReplayUICheckbox.render("##SelectedEntity_HideExport", I18n.get("flashreplay.hide_during_export"),
                    editorState.hideDuringExport.contains(eUUID));
            ImGui.endDisabled();
            // The tooltip explains the read-only mirror and still shows over the disabled
            // checkbox.
            ImGuiHelper.tooltip(I18n.get("flashreplay.entity_popup.hide_mirror_hint"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        // Called outside the ok check, so each section card begin is matched by an end whether or
        // not the card is expanded.
        ImGuiHelper.endBrandedSection();
    }

    private static void renderAppearanceAndRender(Entity entity, EditorState editorState, UUID eUUID) {
        boolean ok = ImGuiHelper.beginBrandedSectionCard("SelectedEntity_Appearance",
                I18n.get("flashreplay.entity_popup.appearance"), GLYPH_PALETTE, true);
        if (ok) {
            // The same id threshold as the header marks actor entities. Their appearance
            // is edited in the actor studio instead of here.
            if (entity.getId() >= ActorSpawnManager.ACTOR_ID_BASE) {
                if (ReplayUIButtons.secondaryButton(PlayerListRow.iconLabel("\ue55a",
                        I18n.get("flashreplay.entity_popup.edit_in_actor_studio")))) {
                    openActorStudioIdentity(editorState, eUUID);
                    ImGui.closeCurrentPopup();
                }
                ImGui.textDisabled(I18n.get("flashreplay.entity_popup.actor_appearance_note"));
            } else if (entity instanceof AbstractClientPlayer player) {
                renderPlayerAppearance(player, entity, editorState);
            } else {
                showGlowingDropdown(entity, editorState);
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    /**
     * Adds the actor window id to the saved set of open windows and schedules a config save so
     * that set persists. It then selects this actor for the current context and asks the window to
     * show its identity tab.
     */
    private static void openActorStudioIdentity(EditorState editorState, UUID eUUID) {
        FlashReplay.getConfig().internal.openedWindows.add("actors");
        FlashReplay.getConfig().delayedSaveToDefaultFolder();
        ActorPanelState.selectActorForCurrentContext(editorState, eUUID);
        ActorPanelWindow.requestIdentityTab();
    }

    private static void renderPlayerAppearance(AbstractClientPlayer player, Entity entity, EditorState editorState) {
        boolean hideNametag = editorState.hideNametags.contains(entity.getUUID());
        // The checkbox shows the opposite of the stored flag: checked means the nametag renders,
        // and hideNametags holds the UUIDs whose nametag is hidden.
        if (ReplayUICheckbox.render("##SelectedEntity_Nametag", I18n.get("flashreplay.render_nametag"), !hideNametag)) {
            if (hideNametag) {
                editorState.hideNametags.remove(entity.getUUID());
            } else {
                editorState.hideNametags.add(entity.getUUID());
            }
            editorState.markDirty();
        }

        // The name and nametag-part controls appear only while the nametag renders. They use the
        // value read before the click, so a toggle shows its effect on the next frame.
        if (!hideNametag) {
            ImGui.sameLine();
            ImGui.setNextItemWidth(ReplayUI.scaleUi(160));
            // The player's scoreboard name goes in the slot where the skin field passes its
            // example text.
            boolean changed = ReplayUIInput.render("##SetNameInput", player.getScoreboardName(),
                    changeNameInput);
            if (changed) {
                String inputString = ImGuiHelper.getString(changeNameInput);
                // An empty field removes the override so the original name shows again. Any other
                // text, including spaces alone, is stored as the new name.
                if (inputString.isEmpty()) {
                    editorState.nameOverride.remove(entity.getUUID());
                } else {
                    editorState.nameOverride.put(entity.getUUID(), inputString);
                }
                editorState.markDirty();
            }
            ImGuiHelper.tooltip(I18n.get("flashreplay.name"));

            renderNametagComponentToggles(player, entity, editorState);
        }

        showGlowingDropdown(entity, editorState);

        // The cape checkbox shows checked when the cape is already hidden, so it can be restored.
        // It shows unchecked only when the player displays a cape model part and the skin has a
        // cape texture; otherwise there is nothing to hide and no checkbox appears.
        if (editorState.hideCape.contains(player.getUUID())) {
            if (ReplayUICheckbox.render("##SelectedEntity_HideCape", I18n.get("flashreplay.hide_cape"), true)) {
                editorState.hideCape.remove(player.getUUID());
                editorState.markDirty();
            }
        } else if (player.isModelPartShown(PlayerModelPart.CAPE) && player.getSkin().cape() != null) {
            if (ReplayUICheckbox.render("##SelectedEntity_HideCape", I18n.get("flashreplay.hide_cape"), false)) {
                editorState.hideCape.add(player.getUUID());
                editorState.markDirty();
            }
        }

        renderSkinCustomization(entity, editorState);
        renderResetAppearance(editorState, entity.getUUID());
    }

    /**
     * Each of the three toggles shows checked when the part is already hidden, so it can be
     * un-hidden. It shows unchecked only when there is something to hide: a non-empty team prefix
     * or suffix, or an objective in the below-name display slot.
     */
    private static void renderNametagComponentToggles(AbstractClientPlayer player, Entity entity,
            EditorState editorState) {
        if (editorState.hideTeamPrefix.contains(player.getUUID())) {
            if (ReplayUICheckbox.render("##SelectedEntity_TeamPrefix",
                    I18n.get("flashreplay.hide_team_prefix"), true)) {
                editorState.hideTeamPrefix.remove(player.getUUID());
                editorState.markDirty();
            }
        } else {
            PlayerTeam team = player.getTeam();
            if (team != null && !Utils.isComponentEmpty(team.getPlayerPrefix())) {
                if (ReplayUICheckbox.render("##SelectedEntity_TeamPrefix",
                        I18n.get("flashreplay.hide_team_prefix"), false)) {
                    editorState.hideTeamPrefix.add(player.getUUID());
                    editorState.markDirty();
                }
            }
        }

        if (editorState.hideTeamSuffix.contains(player.getUUID())) {
            if (ReplayUICheckbox.render("##SelectedEntity_TeamSuffix",
                    I18n.get("flashreplay.hide_team_suffix"), true)) {
                editorState.hideTeamSuffix.remove(player.getUUID());
                editorState.markDirty();
            }
        } else {
            PlayerTeam team = player.getTeam();
            if (team != null && !Utils.isComponentEmpty(team.getPlayerSuffix())) {
                if (ReplayUICheckbox.render("##SelectedEntity_TeamSuffix",
                        I18n.get("flashreplay.hide_team_suffix"), false)) {
                    editorState.hideTeamSuffix.add(player.getUUID());
                    editorState.markDirty();
                }
            }
        }

        if (editorState.hideBelowName.contains(player.getUUID())) {
            if (ReplayUICheckbox.render("##SelectedEntity_BelowName",
                    I18n.get("flashreplay.hide_text_below_name"), true)) {
                editorState.hideBelowName.remove(player.getUUID());
                editorState.markDirty();
            }
        } else {
            // The below-name objective is looked up on the level's scoreboard rather than per
            // player, so this toggle shows for every player whenever any objective occupies that
            // slot.
            Scoreboard scoreboard = player.level().getScoreboard();
            Objective objective = scoreboard.getDisplayObjective(DisplaySlot.BELOW_NAME);
            if (objective != null) {
                if (ReplayUICheckbox.render("##SelectedEntity_BelowName",
                        I18n.get("flashreplay.hide_text_below_name"), false)) {
                    editorState.hideBelowName.add(player.getUUID());
                    editorState.markDirty();
                }
            }
        }
    }

    private static void renderSkinCustomization(Entity entity, EditorState editorState) {
        // Text after ### forms the tree node id, so the node keeps its open state when the
        // translated label changes. Returning early here skips treePop, which is called only after
        // treeNode returned true.
        if (!ImGui.treeNode(I18n.get("flashreplay.change_skin_and_cape") + "###SelectedEntity_SkinCustomization")) {
            return;
        }

        ImGui.setNextItemWidth(ReplayUI.scaleUi(320));
        ReplayUIInput.render("##SetSkinInput", "e.g. d0e05de7-6067-454d-beae-c6d19d886191", changeSkinInput);
        if (!changeSkinInput.isEmpty()) {
            String input = ImGuiHelper.getString(changeSkinInput);
            // The apply button appears only when the text parses as a UUID. UUID.fromString throws
            // on malformed text, and the catch then skips both the apply button and the same-line
            // placement of the upload button.
            try {
                UUID uuid = UUID.fromString(input);
                if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.apply_skin_from_uuid"))) {
                    ProfileResult profileResult = null;
                    try {
                        // The profile lookup runs directly inside the click handler, with true as
                        // the second argument. A thrown error is logged and then handled the same
                        // way as a missing profile.
                        profileResult = Minecraft.getInstance().services().sessionService()
                                .fetchProfile(uuid, true);
                    } catch (Exception lookupError) {
                        FlashReplay.LOGGER.error("SelectedEntityPopup: skin profile lookup failed for " + uuid,
                                lookupError);
                    }
                    if (profileResult == null) {
                        FlashReplay.LOGGER.warn("SelectedEntityPopup: no skin profile found for " + uuid);
                    } else {
                        // Writes under the EditorState write lock, which the finally block always
                        // releases. Storing a profile skin removes any file skin for the entity,
                        // and the file path below does the reverse, so these two buttons leave at
                        // most one of the two overrides set.
                        long stamp = editorState.acquireWrite();
                        try {
                            editorState.skinOverride.put(entity.getUUID(), profileResult.profile());
                            editorState.skinOverrideFromFile.remove(entity.getUUID());
                        } finally {
                            editorState.release(stamp);
                        }
                        editorState.markDirty();
                    }
                }
                // Places the upload button on the apply button's line. When parsing fails this is
                // skipped, and the upload button starts a new line.
                ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.upload_skin_from_file"));
            } catch (Exception e) {
                // Invalid UUID format
            }
        }

        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.upload_skin_from_file"))) {
            Path gameDir = FMLPaths.GAMEDIR.get();
            // The dialog returns a future whose callback runs on whatever thread completes it, so
            // the state change is posted to the client thread through Minecraft.execute. A null
            // path changes nothing.
            CompletableFuture<String> completableFuture = AsyncFileDialogs.openFileDialog(gameDir.toString(),
                    "Skin Texture", "png");
            completableFuture.thenAccept(pathStr -> {
                if (pathStr != null) {
                    Minecraft.getInstance()
                            .execute(() -> {
                                long stamp = editorState.acquireWrite();
                                try {
                                    editorState.skinOverride.remove(entity.getUUID());
                                    editorState.skinOverrideFromFile.put(entity.getUUID(),
                                            new FilePlayerSkin(pathStr));
                                } finally {
                                    editorState.release(stamp);
                                }
                                editorState.markDirty();
                            });
                }
            }).exceptionally(t -> {
                // Logs a failure from the dialog future or from the callback before posting;
                // returning null ends the chain.
                FlashReplay.LOGGER.error("SelectedEntityPopup: skin-file picker failed", t);
                return null;
            });
        }

        ImGui.treePop();
    }

    /**
     * The reset button appears only when at least one of the nine per-entity appearance overrides
     * exists. A click clears all nine for this UUID and empties both static text buffers so the
     * fields don't keep old text.
     */
    private static void renderResetAppearance(EditorState editorState, UUID eUUID) {
        boolean hasOverride = editorState.skinOverride.containsKey(eUUID)
                || editorState.skinOverrideFromFile.containsKey(eUUID)
                || editorState.nameOverride.containsKey(eUUID)
                || editorState.glowingOverride.containsKey(eUUID)
                || editorState.hideCape.contains(eUUID)
                || editorState.hideNametags.contains(eUUID)
                || editorState.hideTeamPrefix.contains(eUUID)
                || editorState.hideTeamSuffix.contains(eUUID)
                || editorState.hideBelowName.contains(eUUID);
        if (!hasOverride) return;

        if (ReplayUIButtons.dangerButton(I18n.get("flashreplay.reset_skin"))) {
            editorState.skinOverride.remove(eUUID);
            editorState.skinOverrideFromFile.remove(eUUID);
            editorState.nameOverride.remove(eUUID);
            editorState.glowingOverride.remove(eUUID);
            editorState.hideCape.remove(eUUID);
            editorState.hideNametags.remove(eUUID);
            editorState.hideTeamPrefix.remove(eUUID);
            editorState.hideTeamSuffix.remove(eUUID);
            editorState.hideBelowName.remove(eUUID);
            changeSkinInput.set("");
            changeNameInput.set("");
            editorState.markDirty();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.entity_popup.appearance_reset"));
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.entity_popup.reset_appearance_warning"));
    }

    private static void renderAdvancedRender(Entity entity, EditorState editorState) {
        if (!ImGui.treeNode(I18n.get("flashreplay.entity_popup.advanced_render")
                + "###SelectedEntity_AdvancedRender")) {
            return;
        }

        // Shadow-only is a plain per-UUID toggle stored in editorState.shadowOnly.
        boolean isShadowOnly = editorState.shadowOnly.contains(entity.getUUID());
        if (ReplayUICheckbox.render("##SelectedEntity_ShadowOnly",
                I18n.get("flashreplay.shadow_only"), isShadowOnly)) {
            if (isShadowOnly) {
                editorState.shadowOnly.remove(entity.getUUID());
            } else {
                editorState.shadowOnly.add(entity.getUUID());
            }
            editorState.markDirty();
        }

        // Equipment, model parts, render scale and outline color are drawn by their own helper
        // classes, in this order, inside the same tree node before treePop.
        SelectedEntityPopupEquipment.render(editorState, entity);
        SelectedEntityPopupModelParts.render(editorState, entity);
        SelectedEntityPopupRenderScale.render(editorState, entity);
        SelectedEntityPopupOutlineColor.render(editorState, entity);

        ImGui.treePop();
    }

    private static void renderActorStudio(Entity entity, EditorState editorState, UUID eUUID) {
        // Only actor entities get the actor studio section.
        if (entity.getId() < ActorSpawnManager.ACTOR_ID_BASE) return;

        boolean ok = ImGuiHelper.beginBrandedSectionCard("SelectedEntity_ActorStudio",
                I18n.get("flashreplay.entity_popup.actor_studio"), "\ue55a", true);
        if (ok) {
            renderPossessionAction(entity, eUUID);
            renderPoseAction(entity, editorState);
        }
        ImGuiHelper.endBrandedSection();
    }

    /**
     * Passes straight through to the override copy and paste buttons.
     */
    private static void renderCloneSettings(Entity entity, EditorState editorState, UUID eUUID) {
        renderEntityOverrideActions(entity, editorState, eUUID);
    }

    private static void renderEntityOverrideActions(Entity entity, EditorState editorState, UUID eUUID) {
        if (ReplayUIButtons.secondaryButton(PlayerListRow.iconLabel(GLYPH_PASTE,
                I18n.get("flashreplay.copy_overrides")))) {
            EntityOverrideClipboard.copyFrom(editorState, eUUID);
            ReplayUI.setInfoOverlay(I18n.get("flashreplay.copy_overrides_done"));
        }
        // Paste is offered only once something has been copied. After a successful apply, open
        // runs again so the name and skin fields reload from the pasted overrides; a false result
        // from applyTo shows no message.
        if (EntityOverrideClipboard.hasClipboard()) {
            String pasteLabel = PlayerListRow.iconLabel(GLYPH_PASTE, I18n.get("flashreplay.paste_overrides"));
            ReplayUIButtons.sameLineIfFits(pasteLabel);
            if (ReplayUIButtons.secondaryButton(pasteLabel)) {
                if (EntityOverrideClipboard.applyTo(editorState, eUUID)) {
                    ReplayUI.setInfoOverlay(I18n.get("flashreplay.paste_overrides_done"));
                    open(entity, editorState);
                }
            }
        }
    }

    private static void renderPossessionAction(Entity entity, UUID eUUID) {
        // Label and button style follow the current possession state: a danger-styled stop button
        // while possessed, a primary start button otherwise. Either click makes the same
        // possessEntity call with this UUID and closes the popup.
        boolean possessing = PossessionController.INSTANCE.isPossessed(eUUID);
        String possessionLabel = I18n.get(possessing
                ? "flashreplay.actor.possession.stop"
                : "flashreplay.actor.possession.start_record");
        boolean clicked = possessing
                ? ReplayUIButtons.dangerButton(possessionLabel)
                : ReplayUIButtons.primaryButton(possessionLabel);
        if (clicked) {
            ActorPossessionClientHook.possessEntity(eUUID);
            ImGui.closeCurrentPopup();
        }
    }

    private static void renderPoseAction(Entity entity, EditorState editorState) {
        String poseLabel = PlayerListRow.iconLabel(GLYPH_POSE,
                I18n.get("flashreplay.actor.pose.pose_this_entity"));
        // Joins the possession button's line when it fits.
        ReplayUIButtons.sameLineIfFits(poseLabel);
        if (ReplayUIButtons.secondaryButton(poseLabel)) {
            ActorListSection.poseEntity(editorState, entity);
            ImGui.closeCurrentPopup();
        }
    }

    /**
     * DEFAULT is represented by the UUID being absent from glowingOverride. Choosing DEFAULT
     * removes the entry and any other value is stored, so this method never writes a DEFAULT
     * entry. A change is detected by enum identity.
     */
    private static void showGlowingDropdown(Entity entity, EditorState editorState) {
        GlowingOverride currentOverride = GlowingOverride.DEFAULT;
        if (editorState.glowingOverride.containsKey(entity.getUUID())) {
            currentOverride = editorState.glowingOverride.get(entity.getUUID());
        }
        ImGui.textDisabled(I18n.get("flashreplay.glowing"));
        GlowingOverride newOverride = ReplayUICombo.enumCombo("##SelectedEntity_Glowing",
                currentOverride);
        if (newOverride != currentOverride) {
            if (newOverride == GlowingOverride.DEFAULT) {
                editorState.glowingOverride.remove(entity.getUUID());
            } else {
                editorState.glowingOverride.put(entity.getUUID(), newOverride);
            }
            editorState.markDirty();
        }
    }

    /**
     * Captures a focus keyframe from the current camera towards the entity's eyes.
     */
    static void captureFocusKeyframe(Entity entity, EditorState editorState) {
        // Uses the current camera entity and falls back to the local player. With neither, it
        // returns without writing anything or showing a message.
        Entity cam = Minecraft.getInstance().getCameraEntity();
        if (cam == null) cam = Minecraft.getInstance().player;
        if (cam == null) return;

        // Roll comes from the replay visuals override when enabled and is 0 otherwise.
        float roll = editorState.replayVisuals.overrideRoll ? editorState.replayVisuals.overrideRollAmount : 0;
        CameraPose cameraPose = new CameraPose(
                new Vector3d(cam.getX(), cam.getY(), cam.getZ()),
                cam.getYRot(), cam.getXRot(), roll, null);

        Vec3 eye = entity.getEyePosition();
        Vector3d focusTarget = new Vector3d(eye.x, eye.y, eye.z);

        // The keyframe lands on the timeline cursor tick. When a cinematic editor backend is
        // active, the point is recorded into its active take with a track name prefix from
        // trackPrefix; otherwise CameraShotWriter writes it into editorState.
        int tick = TimelineWindow.getCursorTick();
        CinematicRuntimeEditor cinematicEditor = EditorStateManager
                .currentBackend(CinematicRuntimeEditor.class)
                .orElse(null);
        CameraShotWriter.WriteResult result;
        if (cinematicEditor == null) {
            result = CameraShotWriter.writeFocusedPoseFromEye(editorState, tick,
                    cameraPose, cam.getEyeHeight(), focusTarget, InterpolationType.getDefault());
        } else {
            result = cinematicEditor.captureFocusedCameraPoint(tick,
                    cameraPose, cam.getEyeHeight(), focusTarget, InterpolationType.getDefault(),
                    trackPrefix(cinematicEditor.activeTake()));
        }
        // The focus target is stored only when a camera track index of zero or more comes back. It
        // is keyed by scene index, that track and the tick, for example scene 0, track 2, tick
        // 120. The done message shows in every case.
        if (result != null && result.cameraTrackIndex() >= 0) {
            editorState.putFocusTarget(FocusTargetGizmoMath.focusKey(
                    editorState.getSceneIndex(), result.cameraTrackIndex(), tick), focusTarget);
        }
        ReplayUI.setInfoOverlay(I18n.get("flashreplay.set_focus_keyframe_done"));
    }

    /**
     * Uses the take's name as the prefix, or the translated default label when the name is null,
     * empty or only whitespace. For example, a take named with two spaces gets the default.
     */
    private static String trackPrefix(CinematicTake activeTake) {
        return activeTake.name == null || activeTake.name.isBlank()
                ? I18n.get("flashreplay.cinematic_take")
                : activeTake.name;
    }
}
