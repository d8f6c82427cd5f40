// Stand-in for Minecraft's EntityType (host; not rebuilt): only the members FlashReplay calls. Each type is
// registered in BuiltInRegistries.ENTITY_TYPE under its vanilla id.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<LivingEntity> ARMOR_STAND = register("armor_stand", LivingEntity::new, LivingEntity.class, 0.5F, 1.975F);
    public static final EntityType<PathfinderMob> COW = register("cow", PathfinderMob::new, PathfinderMob.class, 0.9F, 1.4F);
    public static final EntityType<Player> PLAYER = register("player", null, Player.class, 0.6F, 1.8F);
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", FishingHook::new, FishingHook.class, 0.25F, 0.25F);

    private final EntityFactory<T> factory;
    private final Class<T> entityClass;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, Class<T> entityClass, float width, float height) {
        this.factory = factory;
        this.entityClass = entityClass;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, Class<T> entityClass, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(path), new EntityType<>(factory, entityClass, width, height));
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public String getDescriptionId() {
        Identifier key = getKey(this);
        return key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Makes no feature-flag check; Minecraft returns null for a type not enabled in the level.
     */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T entity = create(level, reason);
        if (entity == null) {
            return null;
        }
        // Always faces yaw 0 here and runs no mob spawn setup; Minecraft picks a random yaw and
        // finalizes a mob's spawn.
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        return level.addFreshEntity(entity) ? entity : null;
    }

    @Override
    public T tryCast(Entity entity) {
        return entity.getType() == this ? entityClass.cast(entity) : null;
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    @Override
    public String toString() {
        return String.valueOf(getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
