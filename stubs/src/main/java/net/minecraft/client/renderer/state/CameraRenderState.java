// Stand-in for Minecraft's CameraRenderState (host; not rebuilt): only the type a mixin handler names.
package net.minecraft.client.renderer.state;

public class CameraRenderState {
}
