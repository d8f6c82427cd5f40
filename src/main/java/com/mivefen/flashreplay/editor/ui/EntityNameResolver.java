package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a replay entity UUID to a human display name for editor UI surfaces. The lookup order is:
 *
 * <ol>
 *   <li><b>Actor label</b> — an editor-created actor's chosen {@code displayName}.</li>
 *   <li><b>Live game name</b> — the real entity's in-game name, read from the client world then the
 *       replay server.</li>
 *   <li><b>{@code null}</b> — the caller decides the fallback.</li>
 * </ol>
 */
public final class EntityNameResolver {

    private EntityNameResolver() {
    }

    /**
     * A display label for the entity — actor label, else the live in-game name, else the translated
     * {@code flashreplay.entity_name_unknown} fallback. Never {@code null}.
     */
    public static String resolveDisplayName(@Nullable UUID entityId) {
        String name = resolveFrom(entityId,
                EntityNameResolver::actorDisplayName,
                EntityNameResolver::levelEntityName);
        // The fallback is translated on every call, not cached.
        return name != null ? name : I18n.get("flashreplay.entity_name_unknown");
    }

    /**
     * Precedence only (actor label, then live game name, then {@code null}) with no fallback
     * appended; the two lookups are passed in as {@link Function}s.
     */
    @Nullable
    static String resolveFrom(@Nullable UUID entityId,
                              Function<UUID, @Nullable String> actorNameLookup,
                              Function<UUID, @Nullable String> levelNameLookup) {
        // A null id returns before either lookup runs.
        if (entityId == null) {
            return null;
        }
        String actorName = normalize(actorNameLookup.apply(entityId));
        if (actorName != null) {
            return actorName;
        }
        return normalize(levelNameLookup.apply(entityId));
    }

    /** Treats a blank name as absent so it never shadows a real fallback. */
    @Nullable
    private static String normalize(@Nullable String name) {
        return name != null && !name.isBlank() ? name : null;
    }

    /** The editor actor's chosen label, if this entity keys an actor in the current scene. */
    @Nullable
    static String actorDisplayName(UUID entityId) {
        EditorState state = EditorStateManager.getCurrent();
        if (state == null) {
            return null;
        }
        // The read stamp is released in finally, which covers the early returns inside the block.
        long stamp = state.acquireRead();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            if (scene == null) {
                return null;
            }
            for (Actor actor : scene.actors()) {
                // Calling equals on the non-null entityId means an actor with a null actorId never
                // matches.
                if (entityId.equals(actor.actorId)) {
                    // A blank label here is turned into null by normalize, so the level lookup
                    // still runs.
                    return actor.displayName;
                }
            }
            return null;
        } finally {
            state.release(stamp);
        }
    }

    /**
     * The live in-game name of the entity (UUID), or {@code null}. Reads the client world first,
     * then the players of the replay server.
     */
    @Nullable
    static String levelEntityName(UUID entityId) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            Entity entity = level.getEntities().get(entityId);
            if (entity != null) {
                return entity.getName().getString();
            }
        }
        ReplayServer server = FlashReplay.getReplayServer();
        if (server != null) {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(entityId);
                // Only players are found on the server side. This returns the profile name, not
                // the entity's display name.
                return player != null ? player.getGameProfile().name() : null;
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }
}
