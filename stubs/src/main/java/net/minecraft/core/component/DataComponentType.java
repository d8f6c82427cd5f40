// Stand-in for Minecraft's DataComponentType (host; not rebuilt): the type of a data component value.
package net.minecraft.core.component;

public interface DataComponentType<T> {
	static <T> DataComponentType<T> create() {
		return new DataComponentType<>() {
		};
	}
}
