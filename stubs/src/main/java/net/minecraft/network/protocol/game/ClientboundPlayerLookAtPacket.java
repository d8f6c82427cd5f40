// Stand-in for Minecraft's ClientboundPlayerLookAtPacket (host; not rebuilt): turning the player to look at a point or entity.
package net.minecraft.network.protocol.game;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientboundPlayerLookAtPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundPlayerLookAtPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("player_look_at"));

	private final double x;
	private final double y;
	private final double z;
	private final EntityAnchorArgument.Anchor fromAnchor;

	public ClientboundPlayerLookAtPacket(EntityAnchorArgument.Anchor fromAnchor, double x, double y, double z) {
		this.fromAnchor = fromAnchor;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public EntityAnchorArgument.Anchor getFromAnchor() {
		return fromAnchor;
	}

	/**
	 * Ignores level and returns the stored point, while Minecraft's version returns the anchored
	 * position of a target entity when the packet has one.
	 */
	public Vec3 getPosition(Level level) {
		return new Vec3(x, y, z);
	}

	@Override
	public PacketType<ClientboundPlayerLookAtPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleLookAt(this);
	}
}
