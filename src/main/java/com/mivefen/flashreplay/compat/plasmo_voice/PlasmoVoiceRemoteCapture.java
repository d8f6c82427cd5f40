package com.mivefen.flashreplay.compat.plasmo_voice;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/// Captures remote Plasmo Voice audio without referencing Plasmo Voice types. Every access
/// goes through the reflection helper {@link #call}; `getSourceInfo` / `getPlayerId` etc. are
/// reflection target names, not typed API calls.
public final class PlasmoVoiceRemoteCapture {

    /// Cache of resolved (and missing) methods, keyed by class+name. Storing an ABSENT sentinel
    /// (not null) means a missing method costs one failed reflection lookup, instead
    /// of re-walking the hierarchy on every voice frame.
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Stored in place of null because ConcurrentHashMap cannot hold null values.
     */
    private static final Method ABSENT = sentinelMethod();

    private PlasmoVoiceRemoteCapture() {
    }

    /// Entry point: dispatch a remote Plasmo audio callback to the right recorder
    /// method based on the runtime source type. Any failure is swallowed.
    public static void capture(Object audioSource, short[] samples) {
        // Any failure, including errors from reflection, is swallowed so nothing propagates into
        // the Plasmo Voice callback.
        try {

            if (audioSource == null || samples == null || samples.length == 0) return;
            if (!PlasmoVoiceRecorder.shouldCaptureVoiceChat()) return;

            Object sourceInfo = call(audioSource, "getSourceInfo");
            if (sourceInfo == null) return;
            java.util.UUID sourceUuid = asUuid(call(sourceInfo, "getId"));
            // Copied because recording is deferred to the client thread while the caller may reuse
            // its array.
            short[] copy = java.util.Arrays.copyOf(samples, samples.length);
            String siName = sourceInfo.getClass().getName();

            // Types are matched by class-name substring. Unrecognised source types fall through to
            // the static branch at the end.
            if (siName.contains("PlayerSourceInfo")) {
                Object playerInfo = call(sourceInfo, "getPlayerInfo");
                java.util.UUID speaker = (playerInfo != null) ? asUuid(call(playerInfo, "getPlayerId")) : null;
                // Falls back to the source id when the player info or its id is unavailable.
                PlasmoVoiceRecorder.captureRemoteEntityFrame(speaker != null ? speaker : sourceUuid, copy);
                return;
            }

            // Both the source info and the source itself must be entity types; otherwise the frame
            // reaches the static fallback.
            if (siName.contains("EntitySourceInfo") && audioSource.getClass().getName().contains("EntitySource")) {
                java.util.UUID uuid = sourceUuid;
                Object entityIdObj = call(sourceInfo, "getEntityId");
                net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
                // The entity id is a client-level int. If the entity isn't loaded, the source id
                // is kept.
                if (entityIdObj instanceof Integer eid && level != null) {
                    net.minecraft.world.entity.Entity ent = level.getEntity(eid);
                    if (ent != null) uuid = ent.getUUID();
                }
                PlasmoVoiceRecorder.captureRemoteEntityFrame(uuid, copy);
                return;
            }

            if (siName.contains("StaticSourceInfo")) {

                // A static source with a position is recorded as locational. Any missing
                // coordinate becomes 0.0.
                Object pos = call(sourceInfo, "getPosition");
                if (pos != null) {
                    net.minecraft.world.phys.Vec3 position = new net.minecraft.world.phys.Vec3(
                            asDouble(call(pos, "getX")), asDouble(call(pos, "getY")), asDouble(call(pos, "getZ")));
                    PlasmoVoiceRecorder.captureRemoteLocationalFrame(sourceUuid, copy, position);
                } else {
                    PlasmoVoiceRecorder.captureRemoteStaticFrame(sourceUuid, copy);
                }
                return;
            }

            if (siName.contains("DirectSourceInfo")) {

                java.util.UUID uuid = sourceUuid;
                Object sender = call(sourceInfo, "getSender");
                java.util.UUID senderId = (sender != null) ? asUuid(call(sender, "getId")) : null;
                if (senderId != null) uuid = senderId;
                // Direct audio is always non-positional, keyed by the sender's id when present.
                PlasmoVoiceRecorder.captureRemoteStaticFrame(uuid, copy);
                return;
            }

            PlasmoVoiceRecorder.captureRemoteStaticFrame(sourceUuid, copy);
        } catch (Throwable ignored) {

        }
    }

    /// Reflectively invoke a zero-arg method, resolving it via a cached
    /// reflection lookup and tolerating it being absent (returns null).
    private static Object call(Object target, String method) {
        if (target == null) return null;
        try {
            // Keyed by the concrete class name, so each implementation class gets its own lookup.
            String key = target.getClass().getName() + "#" + method;
            Method m = METHOD_CACHE.get(key);
            if (m == null) {
                Method found = findMethod(target.getClass(), method);
                m = (found != null) ? found : ABSENT;
                // Concurrent callers may both resolve the same key, but they store the same
                // result.
                METHOD_CACHE.put(key, m);
            }
            return (m == ABSENT) ? null : m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method findMethod(Class<?> cls, String name) {
        // Searches declared methods of any visibility up the class chain, then each class's
        // interfaces. Object itself is excluded, so Object's methods are never returned.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                // Needed for non-public methods, and for public methods declared on non-public
                // classes.
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
            for (Class<?> iface : c.getInterfaces()) {
                try {
                    Method m = iface.getMethod(name);
                    m.setAccessible(true);
                    return m;
                } catch (NoSuchMethodException ignored) {
                }
            }
        }
        return null;
    }

    private static java.util.UUID asUuid(Object o) {
        return (o instanceof java.util.UUID u) ? u : null;
    }

    private static double asDouble(Object o) {
        return (o instanceof Number n) ? n.doubleValue() : 0.0;
    }

    /// A real {@link Method} (`Object.toString`) used as the cache sentinel so "absent"
    /// is distinguishable from a cache miss.
    private static Method sentinelMethod() {
        try {
            // Object always declares toString, so this cannot fail.
            return Object.class.getDeclaredMethod("toString");
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }
}
