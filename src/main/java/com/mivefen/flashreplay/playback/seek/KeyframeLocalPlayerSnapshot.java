/*
 * Captures the local player's identity, position, rotations, velocity, game profile and game-mode
 * id, either from a ServerPlayer or supplied directly. writeTo serialises these to a
 * registry-aware buffer in a fixed field order. The profile is copied on construction and again
 * before encoding, so the snapshot's property multimap is separate from the source profile's.
 */
package com.mivefen.flashreplay.playback.seek;

import com.google.common.collect.ArrayListMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Local player's position, rotation, velocity, profile and game mode at keyframe time.
 *
 * <p>Does not contain the entity's protocol id.</p>
 */
public record KeyframeLocalPlayerSnapshot(
        UUID uuid,
        double x,
        double y,
        double z,
        float xRot,
        float yRot,
        float yHeadRot,
        Vec3 velocity,
        GameProfile profile,
        int gameModeId
) {
    /**
     * uuid, velocity and profile must be non-null; coordinates and angles are not range-checked.
     */
    public KeyframeLocalPlayerSnapshot {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(velocity, "velocity");
        profile = copyProfile(Objects.requireNonNull(profile, "profile"));
    }

    public static KeyframeLocalPlayerSnapshot fromServerPlayer(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        return new KeyframeLocalPlayerSnapshot(
                player.getUUID(),
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getXRot(),
                player.getYRot(),
                player.getYHeadRot(),
                player.getDeltaMovement(),
                player.getGameProfile(),
                player.gameMode.getGameModeForPlayer().getId()
        );
    }

    /**
     * Writes in this order: UUID, three doubles, three floats, the velocity vector, the profile
     * through the GAME_PROFILE codec, then a varint game mode. A reader must consume the fields in
     * the same order.
     */
    public void writeTo(RegistryFriendlyByteBuf buffer) {
        Objects.requireNonNull(buffer, "buffer");
        buffer.writeUUID(uuid);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(xRot);
        buffer.writeFloat(yRot);
        buffer.writeFloat(yHeadRot);
        buffer.writeVec3(velocity);
        ByteBufCodecs.GAME_PROFILE.encode(buffer, copyProfile(profile));
        buffer.writeVarInt(gameModeId);
    }

    /**
     * Puts the properties into a new multimap and builds a new profile with the same id and name,
     * so the returned profile does not share its property map with the input.
     */
    private static GameProfile copyProfile(GameProfile profile) {
        ArrayListMultimap<String, Property> copiedProperties = ArrayListMultimap.create();
        copiedProperties.putAll(profile.properties());
        PropertyMap properties = new PropertyMap(copiedProperties);
        return new GameProfile(profile.id(), profile.name(), properties);
    }
}
