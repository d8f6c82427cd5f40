package com.mivefen.flashreplay.mixin.compat.emote;

import com.mivefen.flashreplay.compat.emote.EmotecraftApi;
import com.mivefen.flashreplay.compat.emote.EmotecraftRecorder;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pure observation of local Emotecraft emote starts/stops -&gt; replay emote track. Wraps nothing and
 * never cancels, so it can't break emote playback. Emotecraft's live pipeline is unchanged (Emotecraft
 * must be installed for this to apply).
 *
 * <p>Targets Emotecraft's {@code io.github.kosmx.emotes.main.emotePlay.EmotePlayProxy}. Because
 * Emotecraft is optional, under {@code require = 0} a missing target is skipped. The entity accessor
 * and start/stop state are read defensively at runtime.
 */
@IfModLoaded("emotecraft")
@Pseudo
@Mixin(targets = "io.github.kosmx.emotes.main.emotePlay.EmotePlayProxy", remap = false)
public abstract class MixinEmotecraftEmoteCapture {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/emotecraft-capture");
    /**
     * Set after the first failure so later failures are swallowed silently, which keeps a hook
     * that fires on every emote from flooding the log.
     */
    private static volatile boolean LOGGED_FAIL = false;

    // Tail-only, observation-only, and never cancels.
    @Inject(method = "playEmote", at = @At("TAIL"), require = 0, remap = false)
    private void flashReplay$captureEmotePlay(CallbackInfo ci) {
        flashReplay$tryCapture();
    }

    // Resolve the owning entity from the proxy defensively, then ask Emotecraft whether it's playing;
    // null or blank id => stop.
    private void flashReplay$tryCapture() {
        try {
            Entity entity = flashReplay$resolveEntity();
            if (entity == null) return;
            String id = EmotecraftApi.currentEmoteId(entity);
            if (id == null || id.isBlank()) {
                EmotecraftRecorder.captureEmoteStop(entity);
            } else {
                // The extra arguments are fixed at 0 and false for every capture; only the emote
                // id comes from Emotecraft here.
                EmotecraftRecorder.captureEmote(entity, id, 0, false);
            }
        } catch (Throwable t) {
            if (!LOGGED_FAIL) {
                LOG.warn("[Flash Replay] Emotecraft emote capture trigger failed: {}", t.toString());
                LOGGED_FAIL = true;
            }
        }
    }

    private Entity flashReplay$resolveEntity() {
        // Reflective so a renamed accessor degrades to "no capture", never a crash.
        for (String accessor : new String[]{"getEntity", "getPlayer", "getOwner"}) {
            try {
                // getMethod only sees public methods, inherited ones included. Accessors are tried
                // in order, and the first one that returns an Entity wins.
                Object found = this.getClass().getMethod(accessor).invoke(this);
                if (found instanceof Entity entity) return entity;
            } catch (ReflectiveOperationException ignored) {
                // try next accessor
            }
        }
        // Null when no accessor exists or none returns an Entity; the caller then records nothing.
        return null;
    }
}
