/*
 * Draws ImGui editor controls for an actor's name, colour, entity type, skin source, cape file and
 * Pehkui scale entries. Text and colour being edited live in static buffers shared by every actor.
 * seedIfNeeded refills those buffers from the actor whenever a different actor is shown or one of
 * its mirrored fields changes, and each public render method calls it first. Every user change
 * goes through ActorCommandHistory.editActor as a lambda applied to the live actor by id, with
 * identityForWrite creating an ActorIdentity when none exists. A static flag records that the
 * wardrobe controls were drawn, and callers can reset and read it.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.actor.SkinCatalog;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.state.EditorState;
import com.mojang.authlib.GameProfile;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiColorEditFlags;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.type.ImInt;
import imgui.lordbanana.type.ImString;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/**
 * Holds only static state and cannot be instantiated, so whichever actor is being rendered reuses
 * the same buffers.
 */
public final class ActorIdentitySection {
    /**
     * These values double as indices into the skin source combo, so their order must match the
     * modes array built in renderSkin.
     */
    private static final int SKIN_NONE = 0;
    private static final int SKIN_PROFILE = 1;
    private static final int SKIN_FILE = 2;
    private static final int SKIN_WARDROBE = 3;

    /**
     * Each buffer mirrors one actor field and is overwritten by seedIfNeeded; an edit typed here
     * reaches the actor only through editActor.
     */
    private static final ImString displayNameBuf = ImGuiHelper.createResizableImString("");
    private static final ImString entityTypeBuf = ImGuiHelper.createResizableImString("");
    private static final ImString skinNameBuf = ImGuiHelper.createResizableImString("");
    private static final ImString skinFileBuf = ImGuiHelper.createResizableImString("");
    /**
     * Recomputed on every draw of the catalog row from the actor's current skin file, so its
     * stored value is never carried over between frames.
     */
    private static final ImInt skinCatalogChoice = new ImInt(0);
    private static final ImString skinWardrobeBuf = ImGuiHelper.createResizableImString("");
    private static final ImString capeFileBuf = ImGuiHelper.createResizableImString("");
    /**
     * Not refilled by seedIfNeeded, so the pending key text survives switching between actors.
     */
    private static final ImString newScaleKeyBuf = ImGuiHelper.createResizableImString("pehkui:base");
    /**
     * Red, green and blue in the range 0 to 1, as colorEdit3 expects; pack turns them back into
     * one int.
     */
    private static final float[] colourBuf = new float[3];
    /**
     * Set after every full draw of the wardrobe controls and cleared only by
     * resetRuntimeSmokeRenderedAppearanceControls.
     */
    private static boolean runtimeSmokeRenderedAppearanceControls;
    /**
     * Together with seededSignature, records which actor and which field values the buffers were
     * last filled from.
     */
    private static UUID seededFor = null;
    private static String seededSignature = null;
    private ActorIdentitySection() {
    }

    /**
     * Name and colour edits are recorded as separate history entries, one per frame in which the
     * widget reports a change.
     */
    public static void renderIdentityCore(EditorState editorState, Actor actor) {
        seedIfNeeded(actor);
        if (ReplayUIPropertyGrid.begin("##ActorIdentityProperties", 120f)) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.name"), () -> {
                ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
                if (ReplayUIInput.render("##ActorDisplayName", displayNameBuf)) {
                    String value = ImGuiHelper.getString(displayNameBuf);
                    ActorCommandHistory.editActor(editorState, actor.actorId, live -> live.displayName = value, "Edit actor identity");
                }
            });
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.colour"), () -> {
                // colorEdit3 writes into colourBuf directly, and the packed value is sent to the
                // actor on every reported change.
                if (ImGui.colorEdit3("##ActorColour", colourBuf, ImGuiColorEditFlags.NoLabel)) {
                    int value = pack(colourBuf);
                    ActorCommandHistory.editActor(editorState, actor.actorId, live -> live.colour = value, "Edit actor identity");
                }
            });
            ReplayUIPropertyGrid.end();
        }
    }

    public static void renderEntityType(EditorState editorState, Actor actor) {
        seedIfNeeded(actor);
        if (ReplayUIPropertyGrid.begin("##ActorIdentityEntityType", 120f)) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.entity_type"), () -> {
                ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
                if (ReplayUIInput.render("##ActorEntityType", entityTypeBuf)) {
                    // Trimmed input that ends up blank is stored as null instead of an empty id,
                    // which seedIfNeeded shows again as an empty field.
                    String t = ImGuiHelper.getString(entityTypeBuf).trim();
                    ActorCommandHistory.editActor(editorState, actor.actorId, live -> live.entityTypeId = t.isEmpty() ? null : t, "Edit actor identity");
                }
            });
            ReplayUIPropertyGrid.end();
        }
        // Drawn after the grid is closed, so it appears below the entity type row.
        ImGuiHelper.helpMarker(I18n.get("flashreplay.actor.identity.entity_type.help"));
    }

    public static void renderWardrobe(EditorState editorState, Actor actor) {
        seedIfNeeded(actor);
        renderSkin(editorState, actor);
        renderCape(editorState, actor);
        renderPehkui(editorState, actor);
        // Set only after all three wardrobe sections have been drawn.
        runtimeSmokeRenderedAppearanceControls = true;
    }

    public static void resetRuntimeSmokeRenderedAppearanceControls() {
        runtimeSmokeRenderedAppearanceControls = false;
    }

    public static boolean hasRuntimeSmokeRenderedAppearanceControls() {
        return runtimeSmokeRenderedAppearanceControls;
    }

    private static void renderSkin(EditorState editorState, Actor actor) {
        ActorIdentity identity = actor.identity;
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.identity.skin"));

        // Held in a one-element array so the combo lambda can update the mode that the switch
        // below reads.
        int[] mode = {currentSkinMode(identity)};
        String[] modes = {
                I18n.get("flashreplay.actor.identity.skin.none"),
                I18n.get("flashreplay.actor.identity.skin.online"),
                I18n.get("flashreplay.actor.identity.skin.file"),
                I18n.get("flashreplay.actor.identity.skin.wardrobe")
        };

        if (ReplayUIPropertyGrid.begin("##ActorSkinProperties", 120f)) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.skin.source"), () -> {
                int picked = ReplayUICombo.render("##ActorSkinSource", modes, mode[0]);
                // Changing the source rewrites the live identity through applySkinMode using
                // whatever text the matching buffer already holds.
                if (picked != mode[0]) {
                    mode[0] = picked;
                    int selectedMode = picked;
                    ActorCommandHistory.editActor(editorState, actor.actorId, live -> applySkinMode(identityForWrite(live), selectedMode), "Edit actor appearance");
                    // Mirrors applySkinMode's fallback so the name field shows "Actor" when the
                    // profile was created from a blank name.
                    if (selectedMode == SKIN_PROFILE) {
                        String typed = ImGuiHelper.getString(skinNameBuf).trim();
                        skinNameBuf.set(typed.isEmpty() ? "Actor" : typed);
                    }
                }
            });

            // Uses the mode the combo may have just changed, so the rows for a newly chosen source
            // appear in the same frame.
            switch (mode[0]) {
                case SKIN_PROFILE -> ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.skin.online_name"), () -> {
                    ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
                    if (ReplayUIInput.render("##ActorSkinOnlineName", skinNameBuf)) {
                        String name = ImGuiHelper.getString(skinNameBuf).trim();
                        // Clearing the name removes the profile; currentSkinMode then reports the
                        // file, wardrobe or none mode from the remaining fields on the next frame.
                        if (name.isEmpty()) {
                            ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).gameProfile = null, "Edit actor appearance");
                        } else {
                            // The profile gets a name-derived UUID from offlineUuid, so the same
                            // name always yields the same id.
                            GameProfile profile = new GameProfile(offlineUuid(name), name);
                            ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).setSkin(profile), "Edit actor appearance");
                        }
                    }
                });
                case SKIN_FILE -> {
                    ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.skin.file_path"), () -> {
                        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
                        if (ReplayUIInput.render("##ActorSkinFilePath", skinFileBuf)) {
                            String path = ImGuiHelper.getString(skinFileBuf).trim();
                            // Only skinFilePath is cleared here, so with no other source set the
                            // combo falls back to none on the next frame.
                            if (path.isEmpty()) {
                                ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).skinFilePath = null, "Edit actor appearance");
                            } else {
                                ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).setSkinFromFile(path), "Edit actor appearance");
                            }
                        }
                    });
                    // Appears only in file mode and adds nothing when no catalog entries are
                    // found.
                    renderSkinCatalogRow(editorState, actor);
                }
                case SKIN_WARDROBE -> ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.skin.wardrobe_ref"), () -> {
                    ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
                    if (ReplayUIInput.render("##ActorSkinWardrobeRef", skinWardrobeBuf)) {
                        String ref = ImGuiHelper.getString(skinWardrobeBuf).trim();
                        // As with the other sources, a blank reference clears only wardrobeRef.
                        if (ref.isEmpty()) {
                            ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).wardrobeRef = null, "Edit actor appearance");
                        } else {
                            ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).setSkinFromWardrobe(ref), "Edit actor appearance");
                        }
                    }
                });
                default -> {
                }
            }
            ReplayUIPropertyGrid.end();
        }
    }

    private static void renderCape(EditorState editorState, Actor actor) {
        ActorIdentity identity = actor.identity;
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.identity.cape"));

        // Computed from the identity before the grid is drawn; the clear button is disabled and
        // its press ignored when there is no non-blank path.
        boolean hasCapePath = identity != null && identity.capeFilePath != null && !identity.capeFilePath.isBlank();
        if (ReplayUIPropertyGrid.begin("##ActorCapeProperties", 120f)) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.cape.file_path"), () -> {
                ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
                if (ReplayUIInput.render("##ActorCapeFilePath", capeFileBuf)) {
                    String path = ImGuiHelper.getString(capeFileBuf).trim();
                    ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).capeFilePath = path.isEmpty() ? null : path, "Edit actor appearance");
                }
            });

            ReplayUIPropertyGrid.row("", () -> {
                if (!hasCapePath) ImGui.beginDisabled();
                if (ReplayUIButtons.dangerButton(I18n.get("flashreplay.actor.identity.cape.clear"), ImGui.getContentRegionAvailX(), 0f) && hasCapePath) {
                    ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).capeFilePath = null, "Edit actor appearance");
                    // Emptying the buffer keeps the field in step with the cleared path without
                    // waiting for seedIfNeeded.
                    capeFileBuf.set("");
                }
                if (!hasCapePath) ImGui.endDisabled();
            });
            ReplayUIPropertyGrid.end();
        }
    }

    private static void renderPehkui(EditorState editorState, Actor actor) {
        ActorIdentity identity = actor.identity;
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.identity.pehkui"));
        ImGuiHelper.helpMarker(I18n.get("flashreplay.actor.identity.pehkui.help"));

        String removeKey = null;
        // Iterates a copy of the keys, and the list is empty when identity is null, so the loop
        // below never reads a null identity.
        List<String> keys = identity == null ? List.of() : new ArrayList<>(identity.pehkuiScales.keySet());
        if (ImGui.beginTable("##ActorPehkuiTable", 3, 24656)) {
            ImGui.tableSetupColumn("Key", ImGuiTableColumnFlags.WidthStretch);
            ImGui.tableSetupColumn("Scale", ImGuiTableColumnFlags.WidthFixed, 92f);
            ImGui.tableSetupColumn("Action", ImGuiTableColumnFlags.WidthFixed, 82f);
            for (String key : keys) {
                // The per-key ID scope keeps each row's "##Scale" input and remove button
                // distinct, since every row uses the same labels.
                ImGui.pushID("scale_" + key);
                ImGui.tableNextRow();
                ImGui.tableNextColumn();
                ImGui.textUnformatted(key);
                ImGui.tableNextColumn();
                // The map value is read fresh each frame; a key that is no longer present shows 1.
                float[] value = {identity.pehkuiScales.getOrDefault(key, 1f)};
                ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
                if (ImGuiHelper.inputFloat("##Scale", value)) {
                    // Typed values below 0.01 are raised to it, so for example 0 or -2 both become
                    // 0.01 before being stored.
                    float scale = Math.max(0.01f, value[0]);
                    value[0] = scale;
                    ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).pehkuiScales.put(key, scale), "Edit actor appearance");
                }
                ImGui.tableNextColumn();
                if (ReplayUIButtons.dangerButton(I18n.get("flashreplay.actor.identity.pehkui.remove"), ImGui.getContentRegionAvailX(), 0f)) {
                    // The removal is recorded here and applied after the table is closed, one key
                    // per frame, with the last pressed row winning.
                    removeKey = key;
                }
                ImGui.popID();
            }
            ImGui.endTable();
        }
        if (removeKey != null) {
            String key = removeKey;
            ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).pehkuiScales.remove(key), "Edit actor appearance");
        }

        if (ReplayUIPropertyGrid.begin("##ActorPehkuiAdd", 92f)) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.pehkui.new_key"), () -> {
                ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
                // The return value is ignored because the key is only read when Add is pressed.
                ReplayUIInput.render("##ActorPehkuiNewKey", newScaleKeyBuf);
            });
            ReplayUIPropertyGrid.row("", () -> {
                if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.identity.pehkui.add"), ImGui.getContentRegionAvailX(), 0f)) {
                    String key = ImGuiHelper.getString(newScaleKeyBuf).trim();
                    // Blank keys and keys already present are skipped, so an existing entry keeps
                    // its scale; with no identity yet, the add creates one.
                    if (!key.isEmpty() && (identity == null || !identity.pehkuiScales.containsKey(key))) {
                        ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).pehkuiScales.put(key, 1f), "Edit actor appearance");
                    }
                }
            });
            ReplayUIPropertyGrid.end();
        }
    }

    /**
     * Skips refilling when the same actor is shown with an unchanged signature, so the buffers
     * keep the user's text between frames; a change from elsewhere, such as an undo, alters the
     * signature and triggers a refill.
     */
    private static void seedIfNeeded(Actor actor) {
        String signature = identitySignature(actor);
        if (actor.actorId.equals(seededFor) && signature.equals(seededSignature)) return;

        seededFor = actor.actorId;
        seededSignature = signature;
        ActorIdentity id = actor.identity;
        setIfChanged(displayNameBuf, actor.displayName == null ? "" : actor.displayName);
        setIfChanged(entityTypeBuf, actor.entityTypeId == null ? "" : actor.entityTypeId);
        // Unpacks a 0xRRGGBB int; for example 0x3366CC gives 0x33/255 = 0.2, 0x66/255 = 0.4 and
        // 0xCC/255 = 0.8.
        colourBuf[0] = ((actor.colour >> 16) & 0xff) / 255f;
        colourBuf[1] = ((actor.colour >> 8) & 0xff) / 255f;
        colourBuf[2] = (actor.colour & 0xff) / 255f;
        setIfChanged(skinNameBuf, id != null && id.gameProfile != null && id.gameProfile.name() != null ? id.gameProfile.name() : "");
        setIfChanged(skinFileBuf, id != null && id.skinFilePath != null ? id.skinFilePath : "");
        setIfChanged(skinWardrobeBuf, id != null && id.wardrobeRef != null ? id.wardrobeRef : "");
        setIfChanged(capeFileBuf, id != null && id.capeFilePath != null ? id.capeFilePath : "");
    }

    private static void setIfChanged(ImString buffer, String value) {
        // Writes only when the text differs, leaving buffers that already match untouched.
        if (!ImGuiHelper.getString(buffer).equals(value)) buffer.set(value);
    }

    /**
     * Forces the next render call to refill every buffer, even for the same actor with unchanged
     * fields.
     */
    public static void invalidateSeed() {
        seededFor = null;
        seededSignature = null;
    }

    /**
     * Joins the fields that seedIfNeeded mirrors, separated by NUL characters, with null fields
     * written as "null"; Pehkui scales are left out because they are read straight from the actor
     * each frame.
     */
    private static String identitySignature(Actor actor) {
        ActorIdentity id = actor.identity;
        String profileName = id != null && id.gameProfile != null ? id.gameProfile.name() : null;
        return actor.displayName + '\0'
                + actor.colour + '\0'
                + actor.entityTypeId + '\0'
                + profileName + '\0'
                + (id == null ? null : id.skinFilePath) + '\0'
                + (id == null ? null : id.wardrobeRef) + '\0'
                + (id == null ? null : id.capeFilePath);
    }

    /**
     * When more than one source is set, the profile takes precedence over the file, and the file
     * over the wardrobe reference.
     */
    private static int currentSkinMode(ActorIdentity identity) {
        if (identity == null) return SKIN_NONE;
        if (identity.gameProfile != null) return SKIN_PROFILE;
        if (identity.skinFilePath != null) return SKIN_FILE;
        if (identity.wardrobeRef != null) return SKIN_WARDROBE;
        return SKIN_NONE;
    }

    /**
     * Called on the live actor inside the edit lambdas, so an actor without an identity gets a new
     * one at the moment the edit is applied.
     */
    private static ActorIdentity identityForWrite(Actor actor) {
        if (actor.identity == null) actor.identity = new ActorIdentity();
        return actor.identity;
    }

    /**
     * Reads the source text from the shared buffers; for the none mode it nulls all three skin
     * fields but leaves the cape and scales alone.
     */
    private static void applySkinMode(ActorIdentity identity, int mode) {
        switch (mode) {
            case SKIN_PROFILE -> {
                String name = ImGuiHelper.getString(skinNameBuf).trim();
                identity.setSkin(new GameProfile(offlineUuid(name.isEmpty() ? "Actor" : name), name.isEmpty() ? "Actor" : name));
            }
            case SKIN_FILE -> identity.setSkinFromFile(ImGuiHelper.getString(skinFileBuf).trim());
            case SKIN_WARDROBE -> identity.setSkinFromWardrobe(ImGuiHelper.getString(skinWardrobeBuf).trim());
            default -> {
                identity.gameProfile = null;
                identity.skinFilePath = null;
                identity.wardrobeRef = null;
            }
        }
    }

    /**
     * Builds a type 3, MD5-based UUID from "OfflinePlayer:" plus the name, so equal names map to
     * equal UUIDs.
     */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Clamps each channel to 0 to 255 before shifting so out-of-range input cannot spill into
     * another byte; for example 1.2 gives 306, stored as 255.
     */
    private static int pack(float[] rgb) {
        int r = Math.max(0, Math.min(255, Math.round(rgb[0] * 255f)));
        int g = Math.max(0, Math.min(255, Math.round(rgb[1] * 255f)));
        int b = Math.max(0, Math.min(255, Math.round(rgb[2] * 255f)));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Lists the catalog folder under the public data directory each time the file-mode rows are
     * drawn.
     */
    private static void renderSkinCatalogRow(EditorState editorState, Actor actor) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance or game directory the data directory cannot be resolved, so
        // the row is left out.
        if (minecraft == null || minecraft.gameDirectory == null) {
            return;
        }
        List<SkinCatalog.Entry> entries = SkinCatalog.list(
                FlashReplayDataDirectories.skinCatalogFolder(FlashReplayDataDirectories.publicDataDirectory(minecraft.gameDirectory.toPath())));
        // An empty catalog adds no row at all, not an empty combo.
        if (entries.isEmpty()) {
            return;
        }
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.identity.skin.catalog"), () -> {
            // Index 0 is a blank entry shown when the actor's skin file matches no catalog entry;
            // entry i of the catalog sits at index i + 1 and is selected when it is the actor's skin.
            String currentPath = actor.identity == null ? null : actor.identity.skinFilePath;
            // Reset to the blank entry first, so the choice stays 0 unless a catalog path equals
            // the actor's skin file exactly.
            skinCatalogChoice.set(0);
            String[] names = new String[entries.size() + 1];
            names[0] = "";
            for (int i = 0; i < entries.size(); i++) {
                names[i + 1] = entries.get(i).name();
                if (entries.get(i).path().equals(currentPath)) skinCatalogChoice.set(i + 1);
            }
            int picked = ReplayUICombo.render("##ActorSkinCatalog", names, skinCatalogChoice.get());
            // Picking the blank entry does nothing; any other entry sets the skin file to that
            // entry's path.
            if (picked != skinCatalogChoice.get() && picked > 0) {
                skinCatalogChoice.set(picked);
                String path = entries.get(picked - 1).path();
                ActorCommandHistory.editActor(editorState, actor.actorId, live -> identityForWrite(live).setSkinFromFile(path), "Edit actor appearance");
            }
        });
    }
}
