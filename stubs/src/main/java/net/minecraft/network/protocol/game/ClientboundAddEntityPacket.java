// Stand-in for Minecraft's ClientboundAddEntityPacket (host; not rebuilt): an entity appearing, with position, rotation bytes and movement.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundAddEntityPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("add_entity"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundAddEntityPacket> STREAM_CODEC = Packet.codec(ClientboundAddEntityPacket::write, ClientboundAddEntityPacket::new);
	private final int id;
	private final UUID uuid;
	private final EntityType<?> type;
	private final double x;
	private final double y;
	private final double z;
	private final Vec3 movement;
	private final byte xRot;
	private final byte yRot;
	private final byte yHeadRot;
	private final int data;

	public ClientboundAddEntityPacket(Entity entity, int data, BlockPos pos) {
		this(entity.getId(), entity.getUUID(), pos.getX(), pos.getY(), pos.getZ(), entity.getXRot(), entity.getYRot(), entity.getType(), data,
				entity.getDeltaMovement(), entity.getYHeadRot());
	}

	public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot, EntityType<?> type, int data,
			Vec3 movement, double yHeadRot) {
		this.id = id;
		this.uuid = uuid;
		this.x = x;
		this.y = y;
		this.z = z;
		this.movement = movement;
		this.xRot = packDegrees(xRot);
		this.yRot = packDegrees(yRot);
		this.yHeadRot = packDegrees((float) yHeadRot);
		this.type = type;
		this.data = data;
	}

	private ClientboundAddEntityPacket(RegistryFriendlyByteBuf input) {
		this.id = input.readVarInt();
		this.uuid = input.readUUID();
		this.type = BuiltInRegistries.ENTITY_TYPE.byId(input.readVarInt());
		this.x = input.readDouble();
		this.y = input.readDouble();
		this.z = input.readDouble();
		this.movement = input.readVec3();
		this.xRot = input.readByte();
		this.yRot = input.readByte();
		this.yHeadRot = input.readByte();
		this.data = input.readVarInt();
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(id);
		output.writeUUID(uuid);
		output.writeVarInt(BuiltInRegistries.ENTITY_TYPE.getId(type));
		output.writeDouble(x);
		output.writeDouble(y);
		output.writeDouble(z);
		output.writeVec3(movement);
		output.writeByte(xRot);
		output.writeByte(yRot);
		output.writeByte(yHeadRot);
		output.writeVarInt(data);
	}

	static byte packDegrees(float degrees) {
		return (byte) Mth.floor(degrees * 256.0F / 360.0F);
	}

	static float unpackDegrees(byte degrees) {
		return degrees * 360.0F / 256.0F;
	}

	public int getId() {
		return id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public EntityType<?> getType() {
		return type;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Vec3 getMovement() {
		return movement;
	}

	public float getXRot() {
		return unpackDegrees(xRot);
	}

	public float getYRot() {
		return unpackDegrees(yRot);
	}

	public float getYHeadRot() {
		return unpackDegrees(yHeadRot);
	}

	public int getData() {
		return data;
	}

	@Override
	public PacketType<ClientboundAddEntityPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleAddEntity(this);
	}
}
