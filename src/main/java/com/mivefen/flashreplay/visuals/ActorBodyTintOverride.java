/*
 * Looks up a per-actor body tint as packed ARGB from the current editor state and multiplies it
 * into a color. A missing state or entry gives opaque white, which applyTo treats as no change.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public final class ActorBodyTintOverride {

    public static final int NO_TINT = 0xFFFFFFFF;

    private ActorBodyTintOverride() {
    }

    public static int resolve(Entity entity) {
        EditorState editorState = EditorStateManager.getCurrent();

        return editorState == null ? NO_TINT : resolve(editorState, entity.getUUID());
    }

    public static int resolve(EditorState editorState, UUID entityUuid) {
        Integer stored = editorState.actorBodyTint.get(entityUuid);

        return stored == null ? NO_TINT : stored;
    }

    public static int applyTo(int color, int tint) {
        // Only the RGB bits are checked, so a white tint with any alpha returns the color
        // untouched.
        if ((tint & 0x00FFFFFF) == 0x00FFFFFF) return color;

        int a = color & 0xFF000000;
        // Each channel is color times tint over 255, rounded to nearest: 200 and 128 give (25600 +
        // 127) / 255 = 100. Alpha comes from the color alone.
        int r = (((color >> 16) & 0xFF) * ((tint >> 16) & 0xFF) + 127) / 255;
        int g = (((color >> 8) & 0xFF) * ((tint >> 8) & 0xFF) + 127) / 255;
        int b = ((color & 0xFF) * (tint & 0xFF) + 127) / 255;
        return a | (r << 16) | (g << 8) | b;
    }
}
