package com.mivefen.flashreplay.compat.emote;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional reflective shim over Emotecraft's emote-play API.
 *
 * <p>The target {@link Method} handles are resolved lazily on first use and cached. If Emotecraft is
 * absent, or no matching method shape is found, the lookup fails once and every public method
 * silently no-ops. There is no compile-time dependency on Emotecraft.</p>
 *
 * <p>Resolution probes a fixed list of candidate holder classes for static methods by signature
 * shape (play / stop / current emote).</p>
 *
 * <p>Threading: initialization is guarded by a synchronized double-checked flag; the cached handles
 * are volatile.</p>
 */
public final class EmotecraftApi {

    public static final String MOD_ID = "emotecraft";

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/emotecraft");

    /** Candidate classes probed, in order, for the emote API method shapes. */
    private static final String[] CANDIDATE_HOLDER_CLASSES = {
            "io.github.kosmx.emotes.main.emotePlay.EmotePlayProxy",
            "io.github.kosmx.emotes.api.proxy.INetworkInstance",
            "io.github.kosmx.emotes.executor.EmoteInstance",
            "io.github.kosmx.emotes.main.ClientEmotePlay",
    };

    private static volatile boolean INIT_DONE = false;
    private static volatile boolean AVAILABLE = false;
    private static volatile boolean LOGGED_MISSING = false;
    private static volatile boolean LOGGED_FAIL = false;

    /** Cached "play this emote on entity" handle. */
    private static volatile Method PLAY_EMOTE = null;
    /** Cached "stop emote on entity" handle. */
    private static volatile Method STOP_EMOTE = null;
    /** Cached "query active emote id" handle. */
    private static volatile Method CURRENT_EMOTE = null;

    private EmotecraftApi() {
    }

    /** Whether the optional API handles were found and are safe to call. */
    public static boolean isAvailable() {
        return ensureReflective();
    }

    /**
     * Play the emote on the entity. Returns {@code true} if the shim accepted the call.
     */
    public static boolean playEmote(Entity entity, String emoteId, boolean loop) {
        // Blank ids and ids that are not UUIDs return false before any reflection happens.
        if (entity == null || emoteId == null || emoteId.isBlank()) return false;
        if (!ensureReflective() || PLAY_EMOTE == null) return false;
        UUID id = parseEmoteId(emoteId);
        if (id == null) return false;
        try {
            invokePlay(entity, id, loop);
            return true;
        } catch (Throwable t) {
            warnFailOnce("playEmote failed: " + t);
            return false;
        }
    }

    /** Stop any active emote on {@code entity}. No-op if unavailable. */
    public static void stopEmote(Entity entity) {
        if (entity == null || !ensureReflective() || STOP_EMOTE == null) return;
        try {
            STOP_EMOTE.invoke(null, entity);
        } catch (Throwable t) {
            warnFailOnce("stopEmote failed: " + t);
        }
    }

    /** Returns the currently-playing emote id for {@code entity} or {@code null}. */
    public static String currentEmoteId(Entity entity) {
        if (entity == null || !ensureReflective() || CURRENT_EMOTE == null) return null;
        try {
            Object result = CURRENT_EMOTE.invoke(null, entity);
            if (result == null) return null;
            return result.toString();
        } catch (Throwable t) {
            warnFailOnce("currentEmoteId failed: " + t);
            return null;
        }
    }

    private static void invokePlay(Entity entity, UUID id, boolean loop) throws ReflectiveOperationException {
        Method play = PLAY_EMOTE;
        // The play handle can have either shape that isPlayShape accepts. With the two-argument
        // form, the loop flag is dropped.
        if (play.getParameterCount() == 3) {
            play.invoke(null, entity, id, loop);
        } else {
            play.invoke(null, entity, id);
        }
    }

    private static UUID parseEmoteId(String raw) {
        try {
            // Only UUID-form emote ids are supported.
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean ensureReflective() {
        // This fast path is a lock-free volatile read. AVAILABLE and the handles are always
        // written before INIT_DONE, so a reader that sees INIT_DONE true also sees their final
        // values.
        if (INIT_DONE) return AVAILABLE;
        synchronized (EmotecraftApi.class) {
            if (INIT_DONE) return AVAILABLE;
            try {
                // An absent mod is a final answer: INIT_DONE latches, and resolution is not
                // retried until resetForTest.
                if (!ModList.get().isLoaded(MOD_ID)) {
                    warnMissingOnce("Emotecraft not loaded");
                    AVAILABLE = false;
                    INIT_DONE = true;
                    return false;
                }
                resolveHandles();
                // Only the play handle decides availability. Stop and current may stay null, which
                // is why each public method also checks its own handle.
                AVAILABLE = PLAY_EMOTE != null;
                if (!AVAILABLE) {
                    warnMissingOnce("Emotecraft loaded but emote-play API not resolved (version drift)");
                }
            } catch (Throwable t) {
                // Any Throwable, including linkage errors from the mod's classes, disables the
                // shim. INIT_DONE is still set below, so resolution is not retried.
                warnMissingOnce("Emotecraft reflective resolution failed: " + t);
                AVAILABLE = false;
            }
            INIT_DONE = true;
            return AVAILABLE;
        }
    }

    /** Probe the candidate holder classes for play/stop/current shapes. */
    private static void resolveHandles() {
        for (String candidate : CANDIDATE_HOLDER_CLASSES) {
            Class<?> holder = tryLoad(candidate);
            if (holder == null) continue;
            // getMethods returns public methods only, including inherited ones. Because of the
            // else-if chain, each method fills at most one slot, and the first match wins.
            for (Method m : holder.getMethods()) {
                Class<?>[] params = m.getParameterTypes();
                if (PLAY_EMOTE == null && isPlayShape(m, params)) {
                    PLAY_EMOTE = m;
                } else if (STOP_EMOTE == null && isStopShape(m, params)) {
                    STOP_EMOTE = m;
                } else if (CURRENT_EMOTE == null && isCurrentShape(m, params)) {
                    CURRENT_EMOTE = m;
                }
            }
            // Probing stops at the first class that yields play. Stop and current handles
            // therefore come only from classes up to and including that one.
            if (PLAY_EMOTE != null) break;
        }
    }

    private static boolean isPlayShape(Method m, Class<?>[] params) {
        if (!Modifier.isStatic(m.getModifiers())) return false;
        // The name match ignores case, and the return type is not checked.
        if (!m.getName().toLowerCase(Locale.ROOT).contains("play")) return false;
        boolean twoArg = params.length == 2 && acceptsEntityArg(params[0]) && params[1] == UUID.class;
        boolean threeArg = params.length == 3 && acceptsEntityArg(params[0])
                && params[1] == UUID.class
                && (params[2] == boolean.class || params[2] == Boolean.class);
        return twoArg || threeArg;
    }

    private static boolean isStopShape(Method m, Class<?>[] params) {
        return Modifier.isStatic(m.getModifiers())
                && params.length == 1
                && acceptsEntityArg(params[0])
                && m.getReturnType() == void.class
                && m.getName().toLowerCase(Locale.ROOT).contains("stop");
    }

    private static boolean isCurrentShape(Method m, Class<?>[] params) {
        // No name check is made here: any static method taking an Entity and returning UUID
        // matches.
        return Modifier.isStatic(m.getModifiers())
                && params.length == 1
                && acceptsEntityArg(params[0])
                && m.getReturnType() == UUID.class;
    }

    private static boolean acceptsEntityArg(Class<?> paramType) {
        // The parameter must accept an Entity (Entity itself or a supertype).
        return paramType.isAssignableFrom(Entity.class);
    }

    private static Class<?> tryLoad(String name) {
        try {
            // This also initializes the class. Any failure, including LinkageError, is treated as
            // the class being absent.
            return Class.forName(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void warnMissingOnce(String msg) {
        // Both the absent-mod case and the unresolved-API case share this flag, so only the first
        // of them is logged until a reset.
        if (!LOGGED_MISSING) {
            LOG.info("[Flash Replay] Emotecraft emote compat: {}", msg);
            LOGGED_MISSING = true;
        }
    }

    private static void warnFailOnce(String msg) {
        if (!LOGGED_FAIL) {
            LOG.warn("[Flash Replay] Emotecraft emote compat: {}", msg);
            LOGGED_FAIL = true;
        }
    }

    /** Visible-for-test reset; not for production use. */
    /* package */ static void resetForTest() {
        // The reset holds the same lock as initialization, so ensureReflective never resolves
        // against half-cleared handles.
        synchronized (EmotecraftApi.class) {
            INIT_DONE = false;
            AVAILABLE = false;
            PLAY_EMOTE = null;
            STOP_EMOTE = null;
            CURRENT_EMOTE = null;
            LOGGED_MISSING = false;
            LOGGED_FAIL = false;
        }
    }
}
