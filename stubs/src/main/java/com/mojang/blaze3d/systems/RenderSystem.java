// Stand-in for Minecraft's RenderSystem (host; not rebuilt): holds the render state FlashReplay reads and sets; draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    /**
     * The render thread is whichever thread first loads this class, unlike Minecraft, which
     * records it during render-system startup.
     */
    private static final Thread RENDER_THREAD = Thread.currentThread();
    private static final ScissorState SCISSOR = new ScissorState();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Queue<Runnable> PENDING = new ConcurrentLinkedQueue<>();
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;
    private static GpuBufferSlice shaderFog;
    private static GpuBufferSlice shaderLights;
    private static GpuBufferSlice projectionMatrixBuffer;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
    public static boolean isOnRenderThread() { return Thread.currentThread() == RENDER_THREAD; }

    /**
     * The task runs on the next executePendingTasks call without any fence check, whereas
     * Minecraft runs it only after its GPU fence completes.
     */
    public static void queueFencedTask(Runnable task) { PENDING.add(task); }

    public static void executePendingTasks() {
        Runnable task;
        while ((task = PENDING.poll()) != null) {
            task.run();
        }
    }

    public static GpuBufferSlice getShaderFog() { return shaderFog; }
    public static void setShaderFog(GpuBufferSlice fog) { shaderFog = fog; }
    public static GpuBufferSlice getShaderLights() { return shaderLights; }
    public static void setShaderLights(GpuBufferSlice lights) { shaderLights = lights; }
    public static GpuBufferSlice getProjectionMatrixBuffer() { return projectionMatrixBuffer; }
    public static ProjectionType getProjectionType() { return projectionType; }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projectionMatrixBuffer = buffer;
        projectionType = type;
    }

    public static ScissorState getScissorStateForRenderTypeDraws() { return SCISSOR; }
    public static void enableScissorForRenderTypeDraws(int x, int y, int width, int height) { SCISSOR.enable(x, y, width, height); }
    public static void disableScissorForRenderTypeDraws() { SCISSOR.disable(); }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW_STACK; }
}
