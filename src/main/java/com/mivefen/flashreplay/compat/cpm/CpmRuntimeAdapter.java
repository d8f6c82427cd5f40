package com.mivefen.flashreplay.compat.cpm;

import com.mivefen.flashreplay.FlashReplay;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/**
 * Adapter over CustomPlayerModels. It performs all CPM-type resolution inside
 * {@code isAvailable()} guards so callers can use it without any compile-time
 * or class-initialization dependency on {@code com.tom.cpm...}. Every CPM-touching method is
 * wrapped in try/catch(Throwable) that logs once and degrades to null/false.
 *
 * <p>CPM state carried for a player is two independent artifacts:
 * <ul>
 *   <li><b>model bytes</b> — {@code ModelDefinitionLoader.serverModels},
 *       a {@code Map<Key, byte[]>} keyed by (loader, profile, path="player").
 *   <li><b>gesture bytes</b> — the loader's {@code cache}, looked up with
 *       {@code getIfPresent(Key)}; specifically the entry's {@code animState.gestureData (byte[])}.
 * </ul>
 * Both read and apply use the same loader + {@code Key(loader, profile, "player")}, so the
 * snapshot keys match the live player's keys exactly.
 */
public final class CpmRuntimeAdapter {

    public static final String MOD_ID = "cpm";
    private static final String MOD_ID_LEGACY = "customplayermodels";

    private static final String CLIENT_ACCESS = "com.tom.cpm.shared.MinecraftClientAccess";
    private static final String LOADER_CLASS = "com.tom.cpm.shared.definition.ModelDefinitionLoader";
    private static final String KEY_CLASS = LOADER_CLASS + "$Key";

    /**
     * PROBED is the publish flag. It is set only after AVAILABLE and the reflection handles are
     * written, so a lock-free reader that sees it true also sees them.
     */
    private static volatile boolean PROBED = false;
    private static volatile boolean AVAILABLE = false;
    private static volatile boolean LOGGED_FAIL = false;

    // Cached reflection handles.
    private static Method clientAccessGet;       // MinecraftClientAccess.get()
    private static Method getDefinitionLoader;   // getDefinitionLoader() on the client access instance
    private static Constructor<?> keyCtor;       // Key(ModelDefinitionLoader loader, Object profile, String path)

    private static Field serverModels;           // ModelDefinitionLoader.serverModels (Map<Key, byte[]>)
    private static Field cache;                  // ModelDefinitionLoader.cache
    private static Method cacheGetIfPresent;     // cache.getIfPresent(Key)

    private static Field playerAnimState;        // cached entry's animState
    private static Field animStateGestureData;   // animState.gestureData (byte[])

    private CpmRuntimeAdapter() {
    }

    /**
     * Cheap, probe-free presence check (no CPM classloading): is CPM on the FML modlist?
     */
    public static boolean isModPresent() {
        try {
            return ModList.get() != null
                    && (ModList.get().isLoaded(MOD_ID) || ModList.get().isLoaded(MOD_ID_LEGACY));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The single reflection-target probe. Cached and idempotent: the probe runs once and its
     * result is memoized.
     */
    public static boolean isAvailable() {
        // Lock-free fast path. The second check under the lock stops probe() from running twice
        // when threads race on the first call.
        if (PROBED) return AVAILABLE;
        synchronized (CpmRuntimeAdapter.class) {
            if (PROBED) return AVAILABLE;
            // AVAILABLE must be stored before PROBED, or the fast path could return a stale false.
            AVAILABLE = probe();
            PROBED = true;
            return AVAILABLE;
        }
    }

    private static boolean probe() {
        // A missing mod is memoized as unavailable like any other failure, with no retry until
        // resetProbeForTests().
        if (!isModPresent()) return false;
        try {
            Class<?> ca = Class.forName(CLIENT_ACCESS);
            clientAccessGet = ca.getMethod("get");
            Class<?> defLoader = Class.forName(LOADER_CLASS);
            // Looked up on the declared return type of get(), not on the runtime class of the
            // instance.
            getDefinitionLoader = clientAccessGet.getReturnType().getMethod("getDefinitionLoader");
            Class<?> keyCls = Class.forName(KEY_CLASS);
            // The profile parameter is Object, so a GameProfile can be passed without naming a CPM
            // type.
            keyCtor = keyCls.getDeclaredConstructor(defLoader, Object.class, String.class);
            keyCtor.setAccessible(true);
            serverModels = defLoader.getDeclaredField("serverModels");
            serverModels.setAccessible(true);
            cache = defLoader.getDeclaredField("cache");
            cache.setAccessible(true);
            return true;
        } catch (Throwable t) {
            // Shares one log slot with every read and apply failure, so only the first failure of
            // any kind is logged.
            logFailOnce("CPM runtime probe failed", t);
            return false;
        }
    }

    private static Object definitionLoader() throws ReflectiveOperationException {
        Object access = clientAccessGet.invoke(null);
        // A null client access is treated as absent, not as an error.
        if (access == null) return null;
        return getDefinitionLoader.invoke(access);
    }

    private static Object makeKey(Object loader, GameProfile profile) throws ReflectiveOperationException {
        // The path must stay "player" for read and apply alike, or snapshot keys stop matching
        // live keys.
        return keyCtor.newInstance(loader, profile, "player");
    }

    // --- read ---

    /**
     * Raw model bytes for the profile, or null if absent or CPM is unavailable.
     */
    @SuppressWarnings("unchecked")
    public static byte[] readModelBytes(GameProfile profile) {
        if (profile == null || !isAvailable()) return null;
        try {
            Object loader = definitionLoader();
            if (loader == null) return null;
            Object map = serverModels.get(loader);
            // An empty map returns before any Key is constructed.
            if (!(map instanceof Map<?, ?> serverMap) || serverMap.isEmpty()) return null;
            Object value = ((Map<Object, Object>) serverMap).get(makeKey(loader, profile));
            // Returns a copy so callers can't alter the array held in the live map.
            return value instanceof byte[] b ? b.clone() : null;
        } catch (Throwable t) {
            logFailOnce("CPM model-bytes read failed", t);
            return null;
        }
    }

    /**
     * Raw gesture-config bytes for the profile, or null if the profile is not cache-loaded or
     * the animState / gestureData is absent.
     */
    public static byte[] readGestureBytes(GameProfile profile) {
        if (profile == null || !isAvailable()) return null;
        try {
            Object loader = definitionLoader();
            if (loader == null) return null;
            Object cacheObj = cache.get(loader);
            if (cacheObj == null) return null;
            Object definition = invokeGetIfPresent(cacheObj, makeKey(loader, profile));
            if (definition == null) return null;
            return extractGestureData(definition);
        } catch (Throwable t) {
            logFailOnce("CPM gesture-bytes read failed", t);
            return null;
        }
    }

    /**
     * The cache's type is unknown at probe time. getIfPresent is resolved from the first cache
     * object's runtime class and reused afterwards. A cache of another class would then fail at
     * invoke and be caught by the caller.
     */
    private static Object invokeGetIfPresent(Object cacheObj, Object key) throws ReflectiveOperationException {
        Method m = cacheGetIfPresent;
        if (m == null) {
            m = accessibleMethod(cacheObj.getClass(), "getIfPresent", Object.class);
            cacheGetIfPresent = m;
        }
        return m.invoke(cacheObj, key);
    }

    static Object invokeGetIfPresentForTests(Object cacheObj, Object key)
            throws ReflectiveOperationException {
        // Clears the memo so the lookup runs against this call's cache object.
        cacheGetIfPresent = null;
        return invokeGetIfPresent(cacheObj, key);
    }

    /**
     * Failures here return null without logging. Both field handles are resolved from the first
     * definition and animState classes seen, then reused.
     */
    private static byte[] extractGestureData(Object definition) {
        try {
            Field as = playerAnimState;
            if (as == null) {
                as = accessibleField(definition.getClass(), "animState");
                playerAnimState = as;
            }
            Object animState = as.get(definition);
            if (animState == null) return null;
            Field gd = animStateGestureData;
            if (gd == null) {
                gd = accessibleField(animState.getClass(), "gestureData");
                animStateGestureData = gd;
            }
            Object value = gd.get(animState);
            return value instanceof byte[] b ? b.clone() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // --- apply ---

    /**
     * Writes the raw model bytes into {@code serverModels} under key {@code (loader, profile,
     * "player")}.
     */
    @SuppressWarnings("unchecked")
    public static boolean applyModelBytes(GameProfile profile, byte[] modelBytes) {
        // An empty array counts as nothing to apply and is rejected like null.
        if (profile == null || modelBytes == null || modelBytes.length == 0 || !isAvailable()) return false;
        try {
            Object loader = definitionLoader();
            if (loader == null) return false;
            Object map = serverModels.get(loader);
            // Unlike the read path, an empty map is accepted and just gets its first entry.
            if (!(map instanceof Map<?, ?> serverMap)) return false;
            ((Map<Object, Object>) serverMap).put(makeKey(loader, profile), modelBytes.clone());
            return true;
        } catch (Throwable t) {
            logFailOnce("CPM model-bytes apply failed", t);
            return false;
        }
    }

    /**
     * Writes the gesture byte[] into the cached entry's animState.gestureData. Returns
     * false (does nothing) if the profile is not cache-loaded -- there is no entry to mutate.
     */
    public static boolean applyGestureBytes(GameProfile profile, byte[] gestureBytes) {
        // Only an existing cache entry is mutated. Nothing is created when the profile is not
        // loaded.
        if (profile == null || gestureBytes == null || gestureBytes.length == 0 || !isAvailable()) return false;
        try {
            Object loader = definitionLoader();
            if (loader == null) return false;
            Object cacheObj = cache.get(loader);
            if (cacheObj == null) return false;
            Object definition = invokeGetIfPresent(cacheObj, makeKey(loader, profile));
            if (definition == null) return false;
            return setGestureData(definition, gestureBytes);
        } catch (Throwable t) {
            logFailOnce("CPM gesture-bytes apply failed", t);
            return false;
        }
    }

    /**
     * Shares the cached field handles with extractGestureData, so whichever runs first resolves
     * them.
     */
    private static boolean setGestureData(Object definition, byte[] gestureBytes) {
        try {
            Field as = playerAnimState;
            if (as == null) {
                as = accessibleField(definition.getClass(), "animState");
                playerAnimState = as;
            }
            Object animState = as.get(definition);
            if (animState == null) return false;
            Field gd = animStateGestureData;
            if (gd == null) {
                gd = accessibleField(animState.getClass(), "gestureData");
                animStateGestureData = gd;
            }
            // Stores a copy, so the caller keeps ownership of gestureBytes.
            gd.set(animState, gestureBytes.clone());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // --- helpers ---

    private static Method accessibleMethod(Class<?> owner, String name, Class<?>... params)
            throws NoSuchMethodException {
        // Walks declared methods up the superclass chain to reach non-public ones. Public methods
        // declared only on interfaces fall through to the getMethod lookup below.
        Class<?> c = owner;
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        Method m = owner.getMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    /**
     * Same search as accessibleMethod, for fields.
     */
    private static Field accessibleField(Class<?> owner, String name) throws NoSuchFieldException {
        Class<?> c = owner;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        Field f = owner.getField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A null player, or any exception from getGameProfile, yields null.
     */
    public static GameProfile profileOf(Player player) {
        if (player == null) return null;
        try {
            return player.getGameProfile();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void logFailOnce(String what, Throwable t) {
        if (!LOGGED_FAIL) {
            LOGGED_FAIL = true;
            FlashReplay.LOGGER.warn("[Flash Replay] {}: {}", what, t.toString());
        }
    }

    /**
     * Test-only: clear the probe memo and reflection caches so a subsequent call re-probes.
     */
    static void resetProbeForTests() {
        // Takes the probe lock so a reset can't interleave with a probe in progress.
        synchronized (CpmRuntimeAdapter.class) {
            PROBED = false;
            AVAILABLE = false;
            LOGGED_FAIL = false;
            clientAccessGet = null;
            getDefinitionLoader = null;
            keyCtor = null;
            serverModels = null;
            cache = null;
            cacheGetIfPresent = null;
            playerAnimState = null;
            animStateGestureData = null;
        }
    }
}
