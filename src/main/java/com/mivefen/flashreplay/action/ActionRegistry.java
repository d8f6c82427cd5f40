package com.mivefen.flashreplay.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Every action a replay chunk can hold, by name. A chunk file lists the names of its actions in
 * its header and refers to them by their index there, so a writer takes its table from
 * {@link #actions()} when a chunk starts and a reader resolves the names with {@link #get}.
 * The nine core actions are always present; compat plugins add theirs with {@link #register}.
 */
public final class ActionRegistry {
    private static final Map<Identifier, Action> ACTIONS = new LinkedHashMap<>();

    static {
        register(ActionNextTick.INSTANCE);
        register(ActionGamePacket.INSTANCE);
        register(ActionConfigurationPacket.INSTANCE);
        register(ActionCreateLocalPlayer.INSTANCE);
        register(ActionLevelChunkCached.INSTANCE);
        register(ActionMoveEntities.INSTANCE);
        register(ActionAccuratePlayerPosition.INSTANCE);
        register(ActionBlob.INSTANCE);
        register(EpicFightAnimationAction.INSTANCE);
    }

    private ActionRegistry() {
    }

    /**
     * Registering the same action again does nothing; a different action under a taken name
     * throws.
     */
    public static synchronized void register(Action action) {
        Action previous = ACTIONS.putIfAbsent(action.name(), action);
        if (previous != null && previous != action) {
            throw new IllegalStateException("Replay action " + action.name() + " is already registered by " + previous);
        }
    }

    @Nullable
    public static synchronized Action get(Identifier name) {
        return ACTIONS.get(name);
    }

    /** The registered actions in registration order, core actions first. */
    public static synchronized List<Action> actions() {
        return new ArrayList<>(ACTIONS.values());
    }

    /**
     * Optional actions belong to mods or features a replay can be played without: their names
     * carry "optional" at the end of the path ("blob/optional", "..._optional").
     */
    public static boolean isOptional(Identifier name) {
        String path = name.getPath();
        return path.endsWith("/optional") || path.endsWith("_optional");
    }
}
