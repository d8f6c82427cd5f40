// Stand-in for Minecraft's TriState (host; not rebuilt): true, false or default.
package net.minecraft.util;

public enum TriState {
	TRUE,
	FALSE,
	DEFAULT
}
