// Stand-in for Minecraft's PlayerInfo (host; not rebuilt): a tab-list entry; the skin is the default skin for the profile.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private final boolean enforcesSecureChat;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private Component tabListDisplayName;
    private boolean showHat = true;
    private int tabListOrder;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
        this.enforcesSecureChat = enforcesSecureChat;
    }

    public GameProfile getProfile() { return this.profile; }
    /**
     * Always the default skin for the profile id here; Minecraft's PlayerInfo loads the profile's
     * own skin and uses the default only until it arrives.
     */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(this.profile.id()); }
    public GameType getGameMode() { return this.gameMode; }
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
    public int getLatency() { return this.latency; }
    public void setLatency(int latency) { this.latency = latency; }
    public Component getTabListDisplayName() { return this.tabListDisplayName; }
    public void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }
    public boolean showHat() { return this.showHat; }
    public void setShowHat(boolean showHat) { this.showHat = showHat; }
    public int getTabListOrder() { return this.tabListOrder; }
    public void setTabListOrder(int order) { this.tabListOrder = order; }
}
