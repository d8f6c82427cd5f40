// Stand-in for Minecraft's RegistryFriendlyByteBuf (host; not rebuilt): a FriendlyByteBuf that carries the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.core.RegistryAccess;

import net.neoforged.neoforge.network.connection.ConnectionType;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
	private final RegistryAccess registryAccess;
	private final ConnectionType connectionType;

	public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
		this(source, registryAccess, ConnectionType.OTHER);
	}

	// NeoForge's added constructor: the buffer also knows whether the other side runs NeoForge.
	public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, ConnectionType connectionType) {
		super(source);
		this.registryAccess = registryAccess;
		this.connectionType = connectionType;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public RegistryAccess registryAccess() {
		return registryAccess;
	}

	public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess) {
		return source -> new RegistryFriendlyByteBuf(source, registryAccess);
	}
}
