/*
 * Renders the lifecycle properties of one actor in a property grid, where the user picks an
 * inserted mode with spawn and despawn ticks or an override mode bound to a recorded entity with
 * start and end ticks. The mode shown is derived from actor.isRecordedOverride() on each call.
 * Every change is applied through ActorCommandHistory.editActor by actor id with a label.
 * bindSelectedEntity resolves the entity selected in ReplayUI against the client level and stores
 * its network id and UUID. A static flag records that render ran, and callers can read it or reset
 * it.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;

public final class ActorLifecycleSection {
    /**
     * Set to true by each render call and back to false only by
     * resetRuntimeSmokeRenderedLifecycleControls, so a caller can reset it, let a frame draw, then
     * ask whether the lifecycle controls were drawn in between.
     */
    private static boolean runtimeSmokeRenderedLifecycleControls = false;

    /**
     * Combo indices whose order must match the modes array built in render: index 0 is the
     * inserted label and index 1 is the override label.
     */
    private static final int MODE_INSERTED = 0;

    private static final int MODE_OVERRIDE = 1;

    private ActorLifecycleSection() {}

    public static void resetRuntimeSmokeRenderedLifecycleControls() {
        runtimeSmokeRenderedLifecycleControls = false;
    }

    public static boolean hasRuntimeSmokeRenderedLifecycleControls() {
        return runtimeSmokeRenderedLifecycleControls;
    }

    public static void render(EditorState editorState, Actor actor) {
        runtimeSmokeRenderedLifecycleControls = true;
        // A one-element array lets the combo lambda write the picked mode back, and the branch
        // after the mode row reads it, so the matching rows appear in the same frame the choice is
        // made without relying on actor already showing the edit.
        int[] mode = {
            actor.isRecordedOverride() ? MODE_OVERRIDE : MODE_INSERTED
        };
        String[] modes = {
            I18n.get("flashreplay.actor.lifecycle.inserted"),
            I18n.get("flashreplay.actor.lifecycle.override")
        };

        if (ReplayUIPropertyGrid.begin("##ActorLifecycleProperties", 118.0f)) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.lifecycle.mode"), () -> {
                int picked = ReplayUICombo.render("##ActorLifecycleMode", modes, mode[0]);
                if (picked != mode[0]) {
                    mode[0] = picked;
                    final int selectedMode = picked;
                    ActorCommandHistory.editActor(editorState, actor.actorId, live -> {
                        // Going to override keeps any existing binding and only stores the
                        // placeholder id 0 where none exists; going to inserted drops both the id
                        // and the UUID.
                        if (selectedMode == MODE_OVERRIDE) {
                            if (live.recordedEntityId == null) {
                                live.recordedEntityId = 0;
                            }
                        } else {
                            live.recordedEntityId = null;
                            live.recordedEntityUuid = null;
                        }
                    }, "Change lifecycle mode");
                }
            });

            if (mode[0] == MODE_OVERRIDE) {
                renderOverride(editorState, actor);
            } else {
                renderInserted(editorState, actor);
            }
            ReplayUIPropertyGrid.end();
        }
    }

    private static void renderInserted(EditorState editorState, Actor actor) {
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.lifecycle.spawn_tick"), () -> {
            int[] spawn = {
                actor.spawnTick
            };
            if (ImGuiHelper.inputInt("##ActorSpawnTick", spawn)) {
                // Every negative entry is stored as -1, so -5 becomes -1 while 0 stays 0; the
                // despawn and override tick rows use the same rule.
                final int value = spawn[0] < 0 ? -1 : spawn[0];
                ActorCommandHistory.editActor(editorState, actor.actorId, live -> live.spawnTick = value, "Edit spawn tick");
            }
        });
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.lifecycle.despawn_tick"), () -> {
            int[] despawn = {
                actor.despawnTick
            };
            if (ImGuiHelper.inputInt("##ActorDespawnTick", despawn)) {
                final int value = despawn[0] < 0 ? -1 : despawn[0];
                ActorCommandHistory.editActor(editorState, actor.actorId, live -> live.despawnTick = value, "Edit despawn tick");
            }
        });
        ReplayUIPropertyGrid.row("", () -> ImGuiHelper.helpMarker(I18n.get("flashreplay.actor.lifecycle.unbounded_help")));
    }

    private static void renderOverride(EditorState editorState, Actor actor) {
        // A missing recorded id is shown as 0, the same value the mode switch stores as a
        // placeholder; it is read once and captured by the label lambda.
        int recordedId = actor.recordedEntityId == null ? 0 : actor.recordedEntityId;
        ReplayUIPropertyGrid.row("ID", () -> ImGui.textUnformatted(I18n.get("flashreplay.actor.lifecycle.recorded_id", recordedId)));
        ReplayUIPropertyGrid.row("", () -> {
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.lifecycle.bind_selected") + "##ActorLifecycleBindSelected")) {
                bindSelectedEntity(editorState, actor);
            }
        });
        ReplayUIPropertyGrid.row("", () -> ImGui.textWrapped(I18n.get("flashreplay.actor.lifecycle.bind_hint")));
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.lifecycle.override_start"), () -> {
            int[] start = {
                actor.overrideStartTick
            };
            if (ImGuiHelper.inputInt("##ActorOverrideStart", start)) {
                final int value = start[0] < 0 ? -1 : start[0];
                ActorCommandHistory.editActor(editorState, actor.actorId, live -> live.overrideStartTick = value, "Edit override start");
            }
        });
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.actor.lifecycle.override_end"), () -> {
            int[] end = {
                actor.overrideEndTick
            };
            if (ImGuiHelper.inputInt("##ActorOverrideEnd", end)) {
                final int value = end[0] < 0 ? -1 : end[0];
                ActorCommandHistory.editActor(editorState, actor.actorId, live -> live.overrideEndTick = value, "Edit override end");
            }
        });
        ReplayUIPropertyGrid.row("", () -> ImGuiHelper.helpMarker(I18n.get("flashreplay.actor.lifecycle.unbounded_help")));
    }

    /**
     * Looks up the UUID selected in ReplayUI among the client level's entities and binds the actor
     * to it; with no selection, no level or no entity for that UUID, it only shows a short overlay
     * message and leaves the actor unchanged.
     */
    private static void bindSelectedEntity(EditorState editorState, Actor actor) {
        UUID selectedEntity = ReplayUI.getSelectedEntity();
        if (selectedEntity == null) {
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.bind.none"));
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntities().get(selectedEntity);
        if (entity == null) {
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.bind.unresolved"));
            return;
        }

        // Values are read from the entity before the edit, so the lambda and the success message
        // use the same id, UUID and name.
        final int networkId = entity.getId();
        final UUID stableUuid = entity.getUUID();
        final String entityName = entity.getName().getString();

        ActorCommandHistory.editActor(editorState, actor.actorId, live -> {
            live.recordedEntityId = networkId;
            live.recordedEntityUuid = stableUuid;
        }, "Bind recorded entity");

        ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.bind.ok", entityName, networkId));
    }
}
