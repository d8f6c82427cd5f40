// Stand-in for Minecraft's PrimaryLevelData (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;

public class PrimaryLevelData implements ServerLevelData {
    private final LevelSettings settings;
    private final WorldOptions worldOptions;
    private final SpecialWorldProperty specialWorldProperty;
    private final Lifecycle worldGenSettingsLifecycle;
    private boolean raining;
    private long gameTime;
    private long dayTime;
    private RespawnData respawnData = RespawnData.of(Level.OVERWORLD, BlockPos.ZERO, 0.0F, 0.0F);

    public PrimaryLevelData(LevelSettings settings, WorldOptions worldOptions, SpecialWorldProperty specialWorldProperty, Lifecycle worldGenSettingsLifecycle) {
        this.settings = settings;
        this.worldOptions = worldOptions;
        this.specialWorldProperty = specialWorldProperty;
        this.worldGenSettingsLifecycle = worldGenSettingsLifecycle;
    }

    @Override
    public String getLevelName() {
        return settings.levelName();
    }

    @Override
    public boolean isRaining() {
        return raining;
    }

    @Override
    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    @Override
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public RespawnData getRespawnData() {
        return respawnData;
    }

    @Override
    public void setRespawnData(RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    public enum SpecialWorldProperty {
        NONE,
        FLAT,
        DEBUG
    }
}
