package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.packet.ReplayRemoteExperience;
import com.mivefen.flashreplay.packet.ReplayRemoteFoodData;
import com.mivefen.flashreplay.packet.ReplayRemoteSelectHotbarSlot;
import com.mivefen.flashreplay.packet.ReplayRemoteSetSlot;
import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A viewer on the replay server: the player of a client watching the replay. It starts where the
 * recorded local player stands and keeps the first-person HUD data (hotbar, selected slot,
 * experience, food) of the player it spectates, so the HUD can be shown in first person.
 */
public class ReplayPlayer extends ServerPlayer {
    private static final int HOTBAR_SIZE = 9;

    private final ReplayServer replayServer;

    /** Moves the viewer to the recorded local player on its next tick. */
    public boolean followLocalPlayerNextTick = false;

    /** The player whose first-person data the fields below describe, or null. */
    public UUID lastFirstPersonDataUUID = null;
    public ItemStack[] lastFirstPersonHotbarItems = emptyHotbar();
    public int lastFirstPersonSelectedSlot = 0;
    public float lastFirstPersonExperienceProgress = 0.0f;
    public int lastFirstPersonTotalExperience = 0;
    public int lastFirstPersonExperienceLevel = 0;
    public int lastFirstPersonFoodLevel = 20;
    public float lastFirstPersonSaturationLevel = 5.0f;

    public ReplayPlayer(ReplayServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(server, level, gameProfile, clientInformation);
        this.replayServer = server;
    }

    private static ItemStack[] emptyHotbar() {
        ItemStack[] items = new ItemStack[HOTBAR_SIZE];
        Arrays.fill(items, ItemStack.EMPTY);
        return items;
    }

    /** Takes over the place and view of the player this viewer replaces as it joins. */
    public void restoreFrom(ServerPlayer that) {
        this.snapTo(that.getX(), that.getY(), that.getZ(), that.getYRot(), that.getXRot());
        this.setYHeadRot(that.getYHeadRot());
    }

    @Override
    public void tick() {
        super.tick();
        if (followLocalPlayerNextTick) {
            Entity localPlayer = replayServer.gamePacketHandler.localPlayer();
            if (localPlayer != null && localPlayer.level() == this.level()) {
                this.snapTo(localPlayer.getX(), localPlayer.getY(), localPlayer.getZ(), localPlayer.getYRot(), localPlayer.getXRot());
                this.setYHeadRot(localPlayer.getYHeadRot());
                followLocalPlayerNextTick = false;
            }
        }
        Entity camera = this.getCamera();
        Player spectated = camera != this && camera instanceof Player player ? player : null;
        UUID spectatedId = spectated == null ? null : spectated.getUUID();
        if (spectated != null && !spectatedId.equals(lastFirstPersonDataUUID)) {
            sendFirstPersonData(spectated);
        }
        lastFirstPersonDataUUID = spectatedId;
    }

    /**
     * A new first-person target: its whole hotbar, slot, experience and food are cached and sent
     * once; later changes follow as the recording sends them.
     */
    private void sendFirstPersonData(Player player) {
        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            ItemStack itemStack = player.getInventory().getItem(slot);
            lastFirstPersonHotbarItems[slot] = itemStack.copy();
            PacketDistributor.sendToPlayer(this, new ReplayRemoteSetSlot(player.getId(), slot, itemStack.copy()));
        }
        lastFirstPersonSelectedSlot = player.getInventory().getSelectedSlot();
        PacketDistributor.sendToPlayer(this, new ReplayRemoteSelectHotbarSlot(player.getId(), lastFirstPersonSelectedSlot));
        lastFirstPersonExperienceProgress = player.experienceProgress;
        lastFirstPersonTotalExperience = player.totalExperience;
        lastFirstPersonExperienceLevel = player.experienceLevel;
        PacketDistributor.sendToPlayer(this, new ReplayRemoteExperience(player.getId(),
                player.experienceProgress, player.totalExperience, player.experienceLevel));
        lastFirstPersonFoodLevel = player.getFoodData().getFoodLevel();
        lastFirstPersonSaturationLevel = player.getFoodData().getSaturationLevel();
        PacketDistributor.sendToPlayer(this, new ReplayRemoteFoodData(player.getId(),
                lastFirstPersonFoodLevel, lastFirstPersonSaturationLevel));
    }
}
