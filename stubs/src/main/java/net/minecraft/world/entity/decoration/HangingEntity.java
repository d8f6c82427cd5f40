// Stand-in for Minecraft's HangingEntity (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HangingEntity extends Entity {
    protected Direction direction = Direction.SOUTH;

    public HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    public Direction getDirection() {
        return direction;
    }
}
