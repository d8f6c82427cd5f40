// Stand-in for Minecraft's PlayerList (host; not rebuilt): the server's joined players and its broadcasts.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.notifications.NotificationService;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final LayeredRegistryAccess<RegistryLayer> registries;
    protected final PlayerDataStorage playerIo;
    private final NotificationService notificationService;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final int viewDistance = 10;

    public PlayerList(MinecraftServer server, LayeredRegistryAccess<RegistryLayer> registries, PlayerDataStorage playerIo,
                      NotificationService notificationService) {
        this.server = server;
        this.registries = registries;
        this.playerIo = playerIo;
        this.notificationService = notificationService;
    }

    /** Gives the player its game connection, adds it to the list and its level, then sends it the join data. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // Only attaches the game listener and calls the empty senders below, so nothing goes out;
        // Minecraft's placeNewPlayer also sends the login packet and announces the join.
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        ServerLevel level = player.level();
        level.addNewPlayer(player);
        sendPlayerPermissionLevel(player);
        sendLevelInfo(player, level);
        sendAllPlayerInfo(player);
    }

    /**
     * Unlike Minecraft, removing a player here does not save its data first.
     */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removePlayerImmediately(player);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public int getMaxPlayers() {
        // Fixed at 8 in this stub; Minecraft returns the server's configured player limit.
        return 8;
    }

    public boolean canBypassPlayerLimit(NameAndId player) {
        return false;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            player.connection.send(packet);
        }
    }

    /** Sends to each player in the dimension within distance of (x, y, z), except the given player. */
    public void broadcast(@Nullable Player except, double x, double y, double z, double distance, ResourceKey<Level> dimension, Packet<?> packet) {
        for (ServerPlayer player : players) {
            if (player == except || player.level().dimension() != dimension) {
                continue;
            }
            double dx = x - player.getX();
            double dy = y - player.getY();
            double dz = z - player.getZ();
            if (dx * dx + dy * dy + dz * dz < distance * distance) {
                player.connection.send(packet);
            }
        }
    }

    /**
     * This and the three send methods below do nothing in this stub; in Minecraft they send the
     * matching packets to players.
     */
    public void broadcastSystemMessage(Component message, Function<ServerPlayer, Component> playerMessage, boolean overlay) {
    }

    public void sendPlayerPermissionLevel(ServerPlayer player) {
    }

    public void sendAllPlayerInfo(ServerPlayer player) {
    }

    public void sendLevelInfo(ServerPlayer player, ServerLevel level) {
    }

    /**
     * Writes nothing in this stub, so saveAll has no effect; Minecraft saves the player's data and
     * stats.
     */
    protected void save(ServerPlayer player) {
    }

    public void saveAll() {
        for (ServerPlayer player : players) {
            save(player);
        }
    }

    public void removeAll() {
        for (ServerPlayer player : players) {
            player.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
        }
    }

    public ServerStatsCounter getPlayerStats(Player player) {
        return new ServerStatsCounter(server, server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_STATS_DIR)
                .resolve(player.getUUID() + ".json"));
    }

    public void tick() {
    }
}
