// Stand-in for Minecraft's ClientboundMoveEntityPacket (host; not rebuilt): a relative entity move and/or rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Concrete here, while Minecraft's class is abstract and is built only through its Pos, Rot and
 * PosRot subclasses.
 */
public class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundMoveEntityPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("move_entity"));

	/**
	 * Public here, while Minecraft keeps this field protected.
	 */
	public final int entityId;
	protected final short xa;
	protected final short ya;
	protected final short za;
	protected final byte yRot;
	protected final byte xRot;
	protected final boolean onGround;
	protected final boolean hasRot;
	protected final boolean hasPos;

	protected ClientboundMoveEntityPacket(int entityId, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround, boolean hasRot, boolean hasPos) {
		this.entityId = entityId;
		this.xa = xa;
		this.ya = ya;
		this.za = za;
		this.yRot = yRot;
		this.xRot = xRot;
		this.onGround = onGround;
		this.hasRot = hasRot;
		this.hasPos = hasPos;
	}

	public short getXa() {
		return xa;
	}

	public short getYa() {
		return ya;
	}

	public short getZa() {
		return za;
	}

	public float getYRot() {
		return yRot * 360.0F / 256.0F;
	}

	public float getXRot() {
		return xRot * 360.0F / 256.0F;
	}

	public boolean hasRotation() {
		return hasRot;
	}

	public boolean hasPosition() {
		return hasPos;
	}

	public boolean isOnGround() {
		return onGround;
	}

	@Override
	public PacketType<ClientboundMoveEntityPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleMoveEntity(this);
	}
}
