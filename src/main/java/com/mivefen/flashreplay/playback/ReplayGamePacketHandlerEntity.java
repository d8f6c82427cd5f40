/*
 * Applies recorded entity and block packets to the replay server's level, or passes a packet on to
 * the viewers unchanged when there is no level or no matching entity. Each static method takes the
 * owning ReplayGamePacketHandler as `self` and uses its level, its pending-entity map and its
 * `forward` call. Added entities are not spawned straight away: handleAddEntity builds them into
 * `pendingEntities`, and flushPendingEntities later puts them into the level. Until that flush,
 * the data, teleport, motion and equipment handlers can still reach them through
 * getEntityOrPending, so the recorded bootstrap packets of a new entity land on it before it is
 * added.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.ServerLevelExt;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.level.block.Block;

/**
 * Entity and block packets of the recording. Entities the replay server can create live in its levels
 * (so its own tracking sends them to viewers); players and entities it cannot create are passed on
 * to the viewers as recorded.
 */
final class ReplayGamePacketHandlerEntity {
    private ReplayGamePacketHandlerEntity() {
    }

    /**
     * Player entities are always forwarded, and so is every add packet when there is no level. Any
     * other entity is created with the LOAD spawn reason, given the packet's recorded state, and
     * parked under its recorded id until the next flush.
     */
    static void handleAddEntity(ReplayGamePacketHandler self, ClientboundAddEntityPacket packet) {
        ServerLevel level = self.level();
        if (level == null || packet.getType() == EntityType.PLAYER) {
            self.forward(packet);
            return;
        }
        // A recorded id may be reused after the old entity left; the old one goes first.
        Entity existing = self.getEntityOrPending(packet.getId());
        // The old entity may still be pending or already in the level, so it is taken out of the
        // pending map before it is discarded. Otherwise the next flush would add a discarded
        // entity under the id the new one is about to take.
        if (existing != null) {
            self.pendingEntities.remove(packet.getId());
            ReplayEntityTeardown.discardSafely(existing);
        }
        Entity entity = packet.getType().create(level, EntitySpawnReason.LOAD);
        // A null result means this server cannot make the type, so the viewers get the recorded
        // packet instead.
        if (entity == null) {
            self.forward(packet);
            return;
        }
        // This copies the recorded id into the entity, so the key in `pendingEntities` and the
        // entity's own id agree.
        entity.recreateFromPacket(packet);
        self.pendingEntities.put(packet.getId(), entity);
    }

    /** Adds pending entities to their level with the spawn gate opened for them. */
    static void flushPendingEntities(ReplayGamePacketHandler self) {
        // With nothing pending, the level lookup and the opening and closing of the spawn gate are
        // skipped.
        if (self.pendingEntities.isEmpty()) {
            return;
        }
        ServerLevel level = self.level();
        // Without a level the pending entities have nowhere to go, so they are dropped rather than
        // kept for a later flush.
        if (level == null) {
            self.pendingEntities.clear();
            return;
        }
        // The spawn gate is the ServerLevel mixin's; a level without it lets every entity in.
        ServerLevelExt levelExt = level instanceof ServerLevelExt ext ? ext : null;
        if (levelExt != null) {
            levelExt.flashReplay$setCanSpawnEntities(true);
        }
        try {
            for (Entity entity : self.pendingEntities.values()) {
                // Each add has its own catch, so one entity that fails to spawn is logged and the
                // rest of the batch still goes in.
                try {
                    level.addFreshEntity(entity);
                } catch (Throwable t) {
                    FlashReplay.LOGGER.warn("[Flash Replay] Failed to add replay entity {}", entity.getId(), t);
                }
            }
        } finally {
            // The gate is closed and the map cleared even if something escapes the loop, so
            // entities that failed to add are dropped, not retried.
            if (levelExt != null) {
                levelExt.flashReplay$setCanSpawnEntities(false);
            }
            self.pendingEntities.clear();
        }
    }

    static void handleSetEntityData(ReplayGamePacketHandler self, ClientboundSetEntityDataPacket packet) {
        Entity entity = self.getEntityOrPending(packet.id());
        if (entity == null) {
            self.forward(packet);
            return;
        }
        SynchedEntityData data = entity.getEntityData();
        // Recorded field ids are translated to this game's entity-data fields before they are
        // assigned, because the recording's layout may differ from this game's.
        List<SynchedEntityData.DataValue<?>> values = EntityDataFieldIdTranslator.translate(entity, packet.packedItems());
        data.assignValues(values);
    }

    static void handleTeleportEntity(ReplayGamePacketHandler self, ClientboundTeleportEntityPacket packet) {
        Entity entity = self.getEntityOrPending(packet.id());
        if (entity == null) {
            self.forward(packet);
            return;
        }
        // The target combines the entity's current place with the packet's change, using the
        // packet's relative flags. For example, an entity at x = 10 with relative X and a change
        // of 2 ends at x = 12; without the relative flag it ends at x = 2.
        PositionMoveRotation target = PositionMoveRotation.calculateAbsolute(PositionMoveRotation.of(entity),
                packet.change(), packet.relatives());
        // snapTo sets position and rotation in one step, so the entity jumps there instead of
        // moving towards it; motion and the ground flag follow from the same packet.
        entity.snapTo(target.position().x, target.position().y, target.position().z, target.yRot(), target.xRot());
        entity.setDeltaMovement(target.deltaMovement());
        entity.setOnGround(packet.onGround());
    }

    static void handleSetEntityMotion(ReplayGamePacketHandler self, ClientboundSetEntityMotionPacket packet) {
        Entity entity = self.getEntityOrPending(packet.getId());
        if (entity == null) {
            self.forward(packet);
            return;
        }
        entity.setDeltaMovement(packet.getMovement());
    }

    static void handleRotateMob(ReplayGamePacketHandler self, ClientboundRotateHeadPacket packet) {
        ServerLevel level = self.level();
        // Unlike the other entity handlers, this one looks the entity up in the level itself, so
        // an entity that is still pending is not found and its packet is forwarded.
        Entity entity = level == null ? null : packet.getEntity(level);
        if (entity == null) {
            self.forward(packet);
            return;
        }
        // The head rotation travels as a byte of 1/256 turns.
        entity.setYHeadRot(packet.getYHeadRot() * 360.0F / 256.0F);
    }

    static void handleSetEquipment(ReplayGamePacketHandler self, ClientboundSetEquipmentPacket packet) {
        Entity entity = self.getEntityOrPending(packet.getEntity());
        // Only living entities have equipment slots, so a non-living entity or an unknown id both
        // lead to forwarding.
        if (!(entity instanceof LivingEntity living)) {
            self.forward(packet);
            return;
        }
        packet.getSlots().forEach(pair -> living.setItemSlot(pair.getFirst(), pair.getSecond()));
    }

    static void handleBlockUpdate(ReplayGamePacketHandler self, ClientboundBlockUpdatePacket packet) {
        ServerLevel level = self.level();
        if (level == null) {
            self.forward(packet);
            return;
        }
        // UPDATE_CLIENTS sends the change to viewers, and UPDATE_KNOWN_SHAPE skips neighbour shape
        // updates, so the recorded state stays exactly as recorded.
        level.setBlock(packet.getPos(), packet.getBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    static void handleChunkBlocksUpdate(ReplayGamePacketHandler self, ClientboundSectionBlocksUpdatePacket packet) {
        ServerLevel level = self.level();
        if (level == null) {
            self.forward(packet);
            return;
        }
        // Each position and state pair in the section is set with the same flags as a single block
        // update.
        packet.runUpdates((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE));
    }
}
