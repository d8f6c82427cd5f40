// Stand-in for Minecraft's PacketType (host; not rebuilt): a packet's direction and name.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

public record PacketType<T extends Packet<?>>(PacketFlow flow, Identifier id) {
	@Override
	public String toString() {
		return flow.id() + "/" + id;
	}
}
