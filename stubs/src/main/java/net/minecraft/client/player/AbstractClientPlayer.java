// Stand-in for Minecraft's AbstractClientPlayer (host; not rebuilt): a player on the client with its tab-list entry.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    private PlayerInfo playerInfo;
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
    }

    public PlayerInfo getPlayerInfo() {
        if (this.playerInfo == null) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // A missing connection gives null here; Minecraft's method calls getConnection()
            // without this null check.
            this.playerInfo = connection == null ? null : connection.getPlayerInfo(this.getUUID());
        }
        return this.playerInfo;
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = this.getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(this.getUUID()) : info.getSkin();
    }
}
