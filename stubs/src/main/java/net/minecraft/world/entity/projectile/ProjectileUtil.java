// Stand-in for Minecraft's ProjectileUtil (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** Nearest entity in the box, accepted by the filter, whose bounding box the segment from..to crosses within maxDistanceSqr. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitLocation = null;
        for (Entity candidate : shooter.level().getEntities(shooter, box, filter)) {
            Optional<Vec3> clip = candidate.getBoundingBox().inflate(candidate.getPickRadius()).clip(from, to);
            if (clip.isPresent()) {
                double distance = from.distanceToSqr(clip.get());
                if (distance < best) {
                    best = distance;
                    hitEntity = candidate;
                    hitLocation = clip.get();
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitLocation);
    }
}
