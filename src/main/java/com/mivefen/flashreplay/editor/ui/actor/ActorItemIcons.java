/*
 * Turns an ItemStack into the OpenGL id of a 48×48 offscreen texture showing the item and its
 * decorations, so UI code can draw it by id. textureIdFor looks the stack up in a static map. On a
 * miss it calls renderModern, which points the client's main render target at a new TextureTarget,
 * draws through one shared ModernIconRenderer, then writes back the captured render state. The map
 * and the shared renderer are static and live until clear drops them together. textureIdFor does
 * its work only on the render thread.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.blaze3d.validation.ValidationGpuTexture;

/**
 * Renders item icons into offscreen textures and caches them by item, count and components.
 */
public final class ActorItemIcons {
    /**
     * Side length in pixels of each icon texture, with a depth texture alongside.
     */
    private static final int TEX = 48;
    /**
     * 0.80 is the share of the 20-unit virtual square that a 16-unit item covers (16 / 20).
     */
    private static final float ICON_FILL = 0.80f;
    private static final float VIRT = 20f;
    /**
     * When the map holds this many entries, the next insertion clears all of it, not just the
     * oldest entry.
     */
    private static final int CACHE_CAP = 256;
    /**
     * Keyed by keyOf. Each value owns GPU buffers that must be released with destroyBuffers when
     * it is dropped.
     */
    private static final Map<String, TextureTarget> CACHE = new LinkedHashMap<>();
    /**
     * Holds the one renderer reused for every icon. runCachedRendererAttempt creates it lazily,
     * and it is set back to null when an attempt fails or clear runs.
     */
    private static final AtomicReference<ModernIconRenderer> MODERN_RENDERER = new AtomicReference<>();

    private ActorItemIcons() {}

    /**
     * Returns -1 when there is nothing to draw, when called off the render thread, when rendering
     * gives up, or when the texture is not an OpenGL one. Each new key costs one offscreen render;
     * later calls with an equal key reuse the cached texture.
     */
    public static int textureIdFor(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !RenderSystem.isOnRenderThread()) return -1;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return -1;
        String key = keyOf(stack);
        TextureTarget target = CACHE.get(key);
        if (target == null) {
            target = render(mc, stack);
            if (target == null) return -1;
            // The eviction callback is clear, so the 257th distinct key first destroys all 256
            // cached textures and the shared renderer, then is stored alone.
            cacheRenderedTarget(CACHE, key, target, CACHE_CAP, ActorItemIcons::clear,
                    RenderTarget::destroyBuffers);
        }
        return glTextureId(target);
    }

    /**
     * Destroy failures are swallowed so that one bad target does not stop the rest from being
     * removed. The renderer is taken out of MODERN_RENDERER before it is closed, so the next
     * render builds a fresh one.
     */
    public static void clear() {
        Iterator<TextureTarget> it = CACHE.values().iterator();
        while (it.hasNext()) {
            TextureTarget target = it.next();
            try { target.destroyBuffers(); } catch (RuntimeException ignored) {}
            it.remove();
        }
        ModernIconRenderer renderer = MODERN_RENDERER.getAndSet(null);
        if (renderer != null) renderer.close();
    }

    /**
     * For a stack of 3 stone the key is the item id, then #3, then the hash of its component map.
     * Stacks that differ only in count or components therefore get separate textures.
     */
    private static String keyOf(ItemStack stack) {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                + "#" + stack.getCount()
                + "#" + stack.getComponents().hashCode();
    }

    /**
     * If the factory throws, nothing is stored. If the attempt throws, the renderer is removed
     * from the holder only if it is still the one there, then closed. Any close failure is
     * attached as suppressed and the original failure is rethrown, so the next call builds a fresh
     * renderer.
     */
    static <T extends AutoCloseable> void runCachedRendererAttempt(AtomicReference<T> cache,
                                                                    Supplier<? extends T> factory,
                                                                    Consumer<? super T> attempt) {
        T renderer = cache.get();
        if (renderer == null) {
            renderer = factory.get();
            cache.set(renderer);
        }
        try {
            attempt.accept(renderer);
        } catch (RuntimeException | Error failure) {
            cache.compareAndSet(renderer, null);
            try {
                renderer.close();
            } catch (Exception | Error cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
    }

    /**
     * Runs eviction first when size has reached capacity, then stores the target. If eviction or
     * put fails and the map does not hold this target under the key, the target is destroyed so
     * its buffers are not left without an owner. The identity check before addSuppressed is needed
     * because a throwable cannot suppress itself.
     */
    static <K, V> void cacheRenderedTarget(Map<K, V> cache, K key, V target, int capacity,
                                           Runnable eviction, Consumer<? super V> destroy) {
        try {
            if (cache.size() >= capacity) eviction.run();
            cache.put(key, target);
        } catch (RuntimeException | Error failure) {
            if (cache.get(key) != target) {
                try {
                    destroy.accept(target);
                } catch (RuntimeException | Error cleanupFailure) {
                    if (cleanupFailure != failure) failure.addSuppressed(cleanupFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Runs both closers even when the first throws: the feature close then runs inside the catch
     * and its failure is suppressed into the first. On the normal path, a failure of the feature
     * close propagates by itself.
     */
    static void closeOwnedResources(Runnable rendererClose, Runnable featureClose) {
        try {
            rendererClose.run();
        } catch (RuntimeException | Error failure) {
            try {
                featureClose.run();
            } catch (RuntimeException | Error cleanupFailure) {
                if (cleanupFailure != failure) failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
        featureClose.run();
    }

    private static TextureTarget render(Minecraft mc, ItemStack stack) {
        return renderModern(mc, stack);
    }

    @SuppressWarnings("deprecation")
    private static TextureTarget renderModern(Minecraft mc, ItemStack stack) {
        // With no fog buffer there is nothing to hand the GUI renderer, so the method gives up
        // before allocating any texture.
        GpuBufferSlice fogBuffer = RenderSystem.getShaderFog();
        if (fogBuffer == null) return null;

        TextureTarget target = new TextureTarget("Flash Replay actor item icon", TEX, TEX, true);
        // A non-positive id means the texture cannot be handed out by id, so the new target is
        // destroyed at once.
        if (glTextureId(target) <= 0) {
            target.destroyBuffers();
            return null;
        }

        ModernRenderState previousState = null;
        boolean rendered = false;
        try {
            // Captured inside the try, so if capture itself fails previousState stays null and the
            // finally block only destroys the target.
            previousState = ModernRenderState.capture(mc);
            RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                    target.getColorTexture(), 0, target.getDepthTexture(), 1.0);
            // The GUI renderer draws into the main render target, so pointing that target at the
            // icon texture redirects the draw; restore puts the original back.
            mc.mainRenderTarget = target;
            runCachedRendererAttempt(MODERN_RENDERER, () -> new ModernIconRenderer(mc), iconRenderer -> {
                GuiGraphics graphics = new GuiGraphics(mc, iconRenderer.renderState, 0, 0);
                float inset = 2.0f;
                // The GUI space is scaled so that 20 virtual units span its full width and height,
                // which reach the 48-pixel target. With a 2-unit inset, a 16-unit item covers
                // units 2 to 18, which is 80% of each side or about 38 of 48 pixels.
                float scaleX = mc.getWindow().getGuiScaledWidth() / VIRT;
                float scaleY = mc.getWindow().getGuiScaledHeight() / VIRT;
                graphics.pose().pushMatrix();
                graphics.pose().scale(scaleX, scaleY);
                graphics.pose().translate(inset, inset);
                graphics.renderFakeItem(stack, 0, 0);
                graphics.renderItemDecorations(mc.font, stack, 0, 0);
                graphics.pose().popMatrix();
                iconRenderer.render(fogBuffer);
            });
            // Set only after the attempt returns, so any failure above leaves it false and the
            // finally block destroys the target.
            rendered = true;
            return target;
        } finally {
            // Restore and destroy failures are gathered into one throwable. It is thrown from
            // here, so it replaces any failure already propagating out of the try.
            Throwable cleanupFailure = null;
            if (previousState != null) {
                try {
                    previousState.restore(mc);
                } catch (RuntimeException | Error failure) {
                    cleanupFailure = failure;
                }
            }
            if (!rendered) {
                try {
                    target.destroyBuffers();
                } catch (RuntimeException | Error destroyFailure) {
                    if (cleanupFailure != null) cleanupFailure.addSuppressed(destroyFailure);
                    else cleanupFailure = destroyFailure;
                }
            }
            if (cleanupFailure != null) throwUnchecked(cleanupFailure);
        }
    }

    /**
     * Erasure makes the cast unchecked, which lets a captured Throwable, checked or not, be
     * rethrown without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwUnchecked(Throwable failure) throws E {
        throw (E) failure;
    }

    /**
     * NeoForge may wrap textures in a validation layer, so the wrapper is unwrapped to reach the
     * GlTexture. Any other texture type yields -1.
     */
    private static int glTextureId(TextureTarget target) {
        GpuTexture texture = target.getColorTexture();
        if (texture instanceof ValidationGpuTexture validationTexture) texture = validationTexture.getRealTexture();
        return texture instanceof GlTexture glTexture ? glTexture.glId() : -1;
    }

    /**
     * Snapshot of the main target, projection, output overrides, shader lights and scissor state,
     * taken before an icon draw and written back after it.
     */
    private record ModernRenderState(RenderTarget mainTarget, GpuBufferSlice projection,
                                      ProjectionType projectionType, GpuTextureView outputColor,
                                      GpuTextureView outputDepth, GpuBufferSlice shaderLights,
                                      boolean scissorEnabled, int scissorX, int scissorY,
                                      int scissorWidth, int scissorHeight) {
        private static ModernRenderState capture(Minecraft mc) {
            ScissorState scissor = RenderSystem.getScissorStateForRenderTypeDraws();
            return new ModernRenderState(mc.mainRenderTarget, RenderSystem.getProjectionMatrixBuffer(),
                    RenderSystem.getProjectionType(), RenderSystem.outputColorTextureOverride,
                    RenderSystem.outputDepthTextureOverride, RenderSystem.getShaderLights(),
                    scissor.enabled(), scissor.x(), scissor.y(), scissor.width(), scissor.height());
        }

        private void restore(Minecraft mc) {
            mc.mainRenderTarget = mainTarget;
            RenderSystem.outputColorTextureOverride = outputColor;
            RenderSystem.outputDepthTextureOverride = outputDepth;
            RenderSystem.setShaderLights(shaderLights);
            if (scissorEnabled) {
                RenderSystem.enableScissorForRenderTypeDraws(scissorX, scissorY, scissorWidth, scissorHeight);
            } else {
                RenderSystem.disableScissorForRenderTypeDraws();
            }
            RenderSystem.setProjectionMatrix(projection, projectionType);
        }
    }

    /**
     * Owns its own GUI render state and submit-node storage but draws with the client's shared
     * buffer sources. It is built once and reused across icons until closed.
     */
    private static final class ModernIconRenderer implements AutoCloseable {
        private final GuiRenderState renderState = new GuiRenderState();
        private final SubmitNodeStorage submitNodes = new SubmitNodeStorage();
        private final FeatureRenderDispatcher features;
        private final GuiRenderer renderer;

        private ModernIconRenderer(Minecraft mc) {
            RenderBuffers buffers = mc.renderBuffers();
            features = new FeatureRenderDispatcher(submitNodes, mc.getBlockRenderer(),
                    buffers.bufferSource(), mc.getAtlasManager(), buffers.outlineBufferSource(),
                    buffers.crumblingBufferSource(), mc.font);
            // The empty list gives the GUI renderer no picture-in-picture renderers.
            renderer = new GuiRenderer(renderState, buffers.bufferSource(), submitNodes, features, List.of());
        }

        /**
         * Each icon draw is treated as a full frame: after rendering, the frame number advances
         * and both the submit storage and the feature dispatcher end their frame.
         */
        private void render(GpuBufferSlice fogBuffer) {
            renderer.render(fogBuffer);
            renderer.incrementFrameNumber();
            submitNodes.endFrame();
            features.endFrame();
        }

        @Override
        public void close() {
            // Closes the GUI renderer first and the feature dispatcher second, running the second
            // even if the first fails.
            ActorItemIcons.closeOwnedResources(renderer::close, features::close);
        }
    }
}
