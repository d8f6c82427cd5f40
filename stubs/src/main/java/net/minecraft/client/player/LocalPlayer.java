// Stand-in for Minecraft's LocalPlayer (host; not rebuilt): the client's own player with its movement input.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    public float yBob;
    public float xBob;
    public float yBobO;
    public float xBobO;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, minecraft.getGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /**
     * Both flags are fixed in this stub; Minecraft's LocalPlayer returns values the server sets.
     */
    public boolean shouldShowDeathScreen() { return true; }
    public boolean getDoLimitedCrafting() { return false; }
}
