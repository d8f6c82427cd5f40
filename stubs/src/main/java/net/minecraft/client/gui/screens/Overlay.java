// Stand-in for Minecraft's Overlay (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
