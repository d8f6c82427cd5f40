// Stand-in for Minecraft's ClientPacketListener (host; not rebuilt): the tab list and sent commands, held in memory;
// the play packets it is handed go to the listener's (no-op) handlers.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final Set<PlayerInfo> listedPlayers = new LinkedHashSet<>();
    private final List<String> sentCommands = new ArrayList<>();
    private final RegistryAccess registryAccess;
    private final Set<ResourceKey<Level>> levels = new HashSet<>();
    // Private in the game; the mod's access transformer opens it.
    public int serverChunkRadius = 3;

    public ClientPacketListener(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public Collection<PlayerInfo> getOnlinePlayers() { return this.playerInfoMap.values(); }
    public Collection<PlayerInfo> getListedOnlinePlayers() { return this.listedPlayers; }
    public PlayerInfo getPlayerInfo(UUID id) { return this.playerInfoMap.get(id); }

    /** Stand-in only: adds a tab-list entry, as a player-info packet would. */
    public void addPlayerInfo(PlayerInfo info, boolean listed) {
        this.playerInfoMap.put(info.getProfile().id(), info);
        if (listed) {
            this.listedPlayers.add(info);
        }
    }

    public void sendCommand(String command) { this.sentCommands.add(command); }

    public RegistryAccess registryAccess() { return this.registryAccess; }

    public Set<ResourceKey<Level>> levels() { return this.levels; }
}
