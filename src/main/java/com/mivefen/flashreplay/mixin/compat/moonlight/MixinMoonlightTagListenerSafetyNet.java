package com.mivefen.flashreplay.mixin.compat.moonlight;

import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.function.Consumer;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Wraps Moonlight's {@code PlatHelperImpl.addReloadableCommonSetup} tag
 * listener in our defensive try/catch.
 *
 * <p>We redirect the {@code IEventBus.addListener(Consumer)} call inside
 * {@code addReloadableCommonSetup} and register a wrapped
 * {@code TagsUpdatedEvent} consumer instead, which catches {@link Throwable},
 * logs at WARN with the class name, and returns normally so the listener's
 * throws don't propagate.
 */
@IfModLoaded("moonlight")
@Pseudo
@Mixin(targets = "net.mehvahdjukaar.moonlight.api.platform.platform.PlatHelperImpl", remap = false)
public abstract class MixinMoonlightTagListenerSafetyNet {
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/moonlight-safetynet");

    /**
     * Every addListener(Consumer) call in addReloadableCommonSetup is replaced, and each consumer
     * is registered as a TagsUpdatedEvent listener. require = 0 lets the mixin apply even if no
     * such call is found.
     */
    @Redirect(
            method = "addReloadableCommonSetup",
            at = @At(value = "INVOKE",
                    target = "Lnet/neoforged/bus/api/IEventBus;addListener" +
                            "(Ljava/util/function/Consumer;)V"),
            require = 0,
            remap = false)
    private static void flashReplay$wrapInSafetyNet(IEventBus bus, Consumer<?> consumer) {
        Consumer<TagsUpdatedEvent> wrapped = event -> {
            try {
                ((Consumer<TagsUpdatedEvent>) consumer).accept(event);
            } catch (Throwable t) {
                // The trailing Throwable beyond the single placeholder makes SLF4J log its stack
                // trace. This logs on every failure, without throttling.
                LOG.warn("Moonlight reloadable-common-setup tag listener threw {} — " +
                        "swallowing to keep replay/config tick alive", t.getClass().getSimpleName(), t);
            }
        };
        // This registration replaces the original call, so the unwrapped consumer is never
        // registered.
        bus.addListener(TagsUpdatedEvent.class, wrapped);
    }
}
