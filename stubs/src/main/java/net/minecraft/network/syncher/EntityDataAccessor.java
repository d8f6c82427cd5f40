// Stand-in for Minecraft's EntityDataAccessor (host; not rebuilt): a synced data slot id and its serializer.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
