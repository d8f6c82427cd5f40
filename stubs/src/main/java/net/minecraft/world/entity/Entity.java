// Stand-in for Minecraft's Entity (host; not rebuilt): only the members FlashReplay calls. Holds id, uuid,
// position, old position, rotation and a few flags; no world simulation.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    private final InterpolationHandler interpolation = new InterpolationHandler(this);

    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public double fallDistance;

    private boolean removed;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean sprinting;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.entityData = new SynchedEntityData.Builder(this).build();
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    /**
     * Fixed at 0 here; Minecraft returns the entity's own portal cooldown.
     */
    public int getPortalCooldown() { return 0; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public SynchedEntityData getEntityData() { return entityData; }
    public InterpolationHandler getInterpolation() { return interpolation; }

    public Component getName() { return type == null ? Component.literal(getScoreboardName()) : Component.translatable(type.getDescriptionId()); }
    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return uuid.toString(); }
    public PlayerTeam getTeam() { return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName()); }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public int getBlockX() { return (int) Math.floor(position.x); }
    public int getBlockZ() { return (int) Math.floor(position.z); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot()); }

    public void setOldPos() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
    }

    public void setOldRot() {
        yRotO = yRot;
        xRotO = xRot;
    }

    public void setOldPosAndRot() {
        setOldPos();
        setOldRot();
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * Both rotation setters store any value, NaN and infinity included; Minecraft's setters
     * discard non-finite rotations.
     */
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) { }
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }

    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(getViewXRot(partialTick));
        double yaw = Math.toRadians(-getViewYRot(partialTick));
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position;
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        // Neither angle is wrapped here, so the yaw can fall as low as -270; Minecraft wraps both
        // into the -180 to 180 range.
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        setYHeadRot(getYRot());
        setOldRot();
    }

    /**
     * Always 0.85 of the type's height here, so a player's eyes sit at 1.53; Minecraft gives each
     * type its own eye height, 1.62 for players.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    /**
     * The partial tick is ignored here; Minecraft interpolates between the old and current
     * position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public float getBbWidth() { return type == null ? 0.0F : type.getWidth(); }
    public float getBbHeight() { return type == null ? 0.0F : type.getHeight(); }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public float getPickRadius() { return 0.0F; }
    public boolean isPickable() { return false; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 deltaMovement) { this.deltaMovement = deltaMovement; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSpectator() { return false; }
    public void resetFallDistance() { fallDistance = 0.0; }
    /** The stand-in simulates no fluids or powder snow: nothing is under water or frozen. */
    public boolean isUnderWater() { return false; }
    public boolean isFullyFrozen() { return false; }

    public boolean isRemoved() { return removed; }
    /**
     * Only sets the flag; Minecraft also takes the entity out of its level.
     */
    public void discard() { removed = true; }

    /** This stand-in does not model riding: no entity has a vehicle or passengers. */
    public boolean isPassenger() { return getVehicle() != null; }
    public boolean isVehicle() { return !getPassengers().isEmpty(); }
    public Entity getVehicle() { return null; }
    public List<Entity> getPassengers() { return List.of(); }
    public Entity getRootVehicle() { return this; }

    public void positionRider(Entity passenger) {
        passenger.setPos(getX(), getY() + getBbHeight(), getZ());
    }

    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        setPos(packet.getX(), packet.getY(), packet.getZ());
        setDeltaMovement(packet.getMovement());
        setXRot(packet.getXRot());
        setYRot(packet.getYRot());
        setYHeadRot(packet.getYHeadRot());
        setOldPosAndRot();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    /**
     * Only counts the tick; Minecraft's Entity tick also runs baseTick, which handles fire, fluids
     * and portals.
     */
    public void tick() {
        tickCount++;
    }
}
