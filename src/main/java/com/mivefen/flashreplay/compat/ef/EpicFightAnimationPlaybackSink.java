package com.mivefen.flashreplay.compat.ef;

import com.mivefen.flashreplay.actor.playback.ActionTrackApplier;
import com.mivefen.flashreplay.actor.playback.ActorActionRuntimeSink;
import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a recorded {@link ActorActionKeyframe} onto an Epic Fight entity by invoking Epic
 * Fight's animation API ({@code AnimationManager#byKey(String)} and
 * {@code Animator#playAnimation(AssetAccessor, float)}) reflectively. Every other action
 * goes to the plain {@link ActorActionRuntimeSink}.
 *
 * <h3>Reflected members</h3>
 * <ul>
 *   <li>{@code EpicFightCapabilities.getEntityPatch(Entity, Class)}</li>
 *   <li>{@code LivingEntityPatch#getAnimator()}</li>
 *   <li>{@code AnimationManager#byKey(String)}</li>
 *   <li>{@code Animator#playAnimation(AssetAccessor, float)}</li>
 *   <li>{@code Animator#resetLivingAnimations()} (optional)</li>
 * </ul>
 * If Epic Fight is absent or the required members cannot be resolved, animation keyframes
 * are skipped.
 */
public enum EpicFightAnimationPlaybackSink implements ActionTrackApplier.ActionSink {
    /**
     * Single instance. All resolution state is static and shared across callers.
     */
    INSTANCE;

    public static final String MOD_ID = "epicfight";

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/epicfight-animation");

    /** Crossfade into the captured animation when the keyframe gives no positive value. */
    private static final float DEFAULT_TRANSITION_TICKS = 6f;

    /**
     * Double-checked init: INIT_DONE is written after AVAILABLE and the handles, so a reader that
     * sees it true without the lock also sees the resolved values.
     */
    private static volatile boolean INIT_DONE = false;
    private static volatile boolean AVAILABLE = false;
    /**
     * The LOGGED_ flags make each message log at most once per run; later repeats are silent.
     */
    private static volatile boolean LOGGED_MISSING = false;
    private static volatile boolean LOGGED_FAIL = false;
    private static volatile boolean LOGGED_FIRST_PLAY = false;

    // Resolved reflection handles.
    private static volatile Method GET_ENTITY_PATCH = null;          // EpicFightCapabilities.getEntityPatch(Entity, Class)
    private static volatile Class<?> LIVING_ENTITY_PATCH = null;     // LivingEntityPatch.class (generic arg)
    private static volatile Method GET_ANIMATOR = null;              // LivingEntityPatch.getAnimator()
    private static volatile Method BY_KEY = null;                    // AnimationManager.byKey(String)
    private static volatile Method PLAY_ANIMATION = null;            // Animator.playAnimation(AssetAccessor, float)
    // Optional: used to reset the animator when an empty id is played. Null if the method is absent.
    private static volatile Method RESET_ANIMATIONS = null;          // Animator.resetLivingAnimations()

    @Override
    public void accept(Entity entity, ActorActionKeyframe kf) {
        // A null keyframe is dropped. Actions other than EF_ANIMATION go to the plain sink
        // unchanged.
        if (kf == null) {
            return;
        }
        switch (kf.action) {
            case EF_ANIMATION -> {
                // extraData carries the crossfade length in ticks. Zero or negative falls back to
                // DEFAULT_TRANSITION_TICKS.
                int transition = kf.extraData;    // crossfade ticks
                applyAnimation(entity, kf.customType, transition);
            }
            default -> ActorActionRuntimeSink.INSTANCE.accept(entity, kf);
        }
    }

    /**
     * Begin playing the captured Epic Fight animation id on {@code entity}, or, when
     * {@code animId} is empty, reset the animator. Skipped entirely if Epic Fight's
     * animation API isn't present.
     */
    public static void applyAnimation(Entity entity, String animId, int transitionTicks) {
        // Resolution runs on first use. Once it has failed, every later call returns here without
        // touching Epic Fight.
        if (entity == null || !ensureReflective()) {
            return;
        }
        try {
            Object animator = resolveAnimator(entity);
            // An entity without a living patch has no animator and is skipped.
            if (animator == null) {
                return;
            }
            if (animId == null || animId.isBlank()) {
                // No animation id: reset so the last captured one does not persist.
                if (RESET_ANIMATIONS != null) {
                    RESET_ANIMATIONS.invoke(animator);
                }
                return;
            }
            // byKey is static, hence the null receiver.
            Object accessor = BY_KEY.invoke(null, animId);
            if (accessor == null) {
                // Unknown id: skip.
                return;
            }
            // Examples: 10 gives 10f, while 0 or -3 give 6f.
            float transition = transitionTicks > 0 ? transitionTicks : DEFAULT_TRANSITION_TICKS;
            PLAY_ANIMATION.invoke(animator, accessor, transition);
            noteFirstPlayedOnce(animId);
        } catch (Throwable t) {
            warnFailOnce("playAnimation failed: " + t);
        }
    }

    private static void noteFirstPlayedOnce(String animId) {
        if (!LOGGED_FIRST_PLAY) {
            LOGGED_FIRST_PLAY = true;
            LOG.info("[Flash Replay] Epic Fight animation playback sink played back a captured id '{}'", animId);
        }
    }

    /**
     * Resolve the entity's {@code LivingEntityPatch#getAnimator()} reflectively. Returns
     * {@code null} when the entity has no Epic Fight living patch.
     */
    private static Object resolveAnimator(Entity entity) throws ReflectiveOperationException {
        // Passing LivingEntityPatch as the class argument asks for the living patch; a null result
        // means the entity has none.
        Object patch = GET_ENTITY_PATCH.invoke(null, entity, LIVING_ENTITY_PATCH);
        if (patch == null) {
            return null;
        }
        return GET_ANIMATOR.invoke(patch);
    }

    // --- reflective resolution (guarded, init-synchronized) ----------------------------------

    private static boolean ensureReflective() {
        // Fast path that skips the lock once INIT_DONE is set.
        if (INIT_DONE) {
            return AVAILABLE;
        }
        synchronized (EpicFightAnimationPlaybackSink.class) {
            if (INIT_DONE) {
                return AVAILABLE;
            }
            try {
                // INIT_DONE is set on this path too, so a missing mod is detected once and never
                // rechecked.
                if (!isModLoaded()) {
                    warnMissingOnce("Epic Fight not loaded");
                    AVAILABLE = false;
                    INIT_DONE = true;
                    return false;
                }
                resolveHandles();
                // Only the four required handles decide availability; RESET_ANIMATIONS may stay
                // null.
                AVAILABLE = GET_ENTITY_PATCH != null && GET_ANIMATOR != null
                    && BY_KEY != null && PLAY_ANIMATION != null;
                if (AVAILABLE) {
                    LOG.info("[Flash Replay] Epic Fight animation playback sink resolved its play API"
                        + " (byKey + playAnimation) against the loaded Epic Fight");
                } else {
                    warnMissingOnce("Epic Fight loaded but play API not resolved (version drift)");
                }
            } catch (Throwable t) {
                warnMissingOnce("Epic Fight reflective resolution failed: " + t);
                AVAILABLE = false;
            }
            INIT_DONE = true;
            return AVAILABLE;
        }
    }

    private static void resolveHandles() throws ReflectiveOperationException {
        // Classes are looked up through this class's loader with initialize=false, so the lookup
        // alone runs no Epic Fight static initialisers.
        ClassLoader cl = EpicFightAnimationPlaybackSink.class.getClassLoader();
        Class<?> capabilities = Class.forName(
            "yesman.epicfight.world.capabilities.EpicFightCapabilities", false, cl);
        Class<?> livingPatch = Class.forName(
            "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false, cl);
        Class<?> animator = Class.forName("yesman.epicfight.api.animation.Animator", false, cl);
        Class<?> animationManager = Class.forName("yesman.epicfight.api.animation.AnimationManager", false, cl);
        Class<?> assetAccessor = Class.forName("yesman.epicfight.api.asset.AssetAccessor", false, cl);

        LIVING_ENTITY_PATCH = livingPatch;
        // getMethod finds only public methods, including inherited ones. A missing required method
        // throws NoSuchMethodException out to ensureReflective.
        GET_ENTITY_PATCH = capabilities.getMethod("getEntityPatch", Entity.class, Class.class);
        GET_ANIMATOR = livingPatch.getMethod("getAnimator");
        BY_KEY = animationManager.getMethod("byKey", String.class);
        PLAY_ANIMATION = animator.getMethod("playAnimation", assetAccessor, float.class);
        // Optional reset: its absence is tolerated.
        try {
            RESET_ANIMATIONS = animator.getMethod("resetLivingAnimations");
        } catch (NoSuchMethodException ignored) {
            RESET_ANIMATIONS = null;
        }
    }

    private static boolean isModLoaded() {
        try {
            // A null ModList, or any throw during the check, is treated as Epic Fight not being
            // loaded.
            return ModList.get() != null
                && ModList.get().isLoaded(MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void warnMissingOnce(String msg) {
        if (!LOGGED_MISSING) {
            LOG.info("[Flash Replay] Epic Fight animation playback: {}", msg);
            LOGGED_MISSING = true;
        }
    }

    private static void warnFailOnce(String msg) {
        if (!LOGGED_FAIL) {
            LOG.warn("[Flash Replay] Epic Fight animation playback: {}", msg);
            LOGGED_FAIL = true;
        }
    }

    /**
     * Test hook: the next call resolves again, and the missing and failure warnings can log again.
     */
    static void resetForTest() {
        synchronized (EpicFightAnimationPlaybackSink.class) {
            INIT_DONE = false;
            AVAILABLE = false;
            GET_ENTITY_PATCH = null;
            LIVING_ENTITY_PATCH = null;
            GET_ANIMATOR = null;
            BY_KEY = null;
            PLAY_ANIMATION = null;
            RESET_ANIMATIONS = null;
            LOGGED_MISSING = false;
            LOGGED_FAIL = false;
        }
    }
}
