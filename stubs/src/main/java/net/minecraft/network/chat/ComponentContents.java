// Stand-in for Minecraft's ComponentContents (host; not rebuilt): the own text of a component.
package net.minecraft.network.chat;

public interface ComponentContents {
	String resolve();
}
