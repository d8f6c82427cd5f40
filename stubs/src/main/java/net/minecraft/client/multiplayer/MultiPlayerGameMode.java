// Stand-in for Minecraft's MultiPlayerGameMode (host; not rebuilt): the local game mode and block-breaking state.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    public BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() { return this.localPlayerMode; }
    /**
     * Always null in this stub; Minecraft returns the mode held before the last change.
     */
    public GameType getPreviousPlayerMode() { return null; }
    public void setLocalMode(GameType mode) { this.localPlayerMode = mode; }

    public int getDestroyStage() {
        return this.destroyProgress > 0f ? (int) (this.destroyProgress * 10f) : -1;
    }

    public void setDestroyProgress(float progress) { this.destroyProgress = progress; }
}
