// Stand-in for Minecraft's Projectile (not the real game). After moving, it looks for the first
// entity along the path it flew this tick (or the ground), posts the impact event, and unless that
// is canceled it hurts the entity it hit and is removed.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/**
 * findHit runs after super.tick has moved it and tests the segment from the saved start to the new
 * position. An entity counts as hit when its box centre lies within half its larger side plus half
 * the projectile's width of that segment, and the one earliest along the segment wins. The ground
 * counts only when no entity did.
 */
public class Projectile extends Entity {
    protected float damage = 2.0F;
    private Entity owner;

    public Projectile(EntityType<?> type, Level level) {
        super(type, level);
        width = 0.5F;
        height = 0.5F;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    @Override
    public void tick() {
        double[] from = {getX(), getY(), getZ()};
        super.tick();
        HitResult hit = findHit(from);
        if (hit == null || isRemoved() || MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) return;
        if (hit instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else {
            onHitBlock((BlockHitResult) hit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
        result.getEntity().hurt(new DamageSource("mob_projectile", this, owner), damage);
        discard();
    }

    protected void onHitBlock(BlockHitResult result) {
        discard();
    }

    private HitResult findHit(double[] from) {
        double[] to = {getX(), getY(), getZ()};
        Entity best = null;
        double bestAlong = Double.POSITIVE_INFINITY;
        for (Entity other : level().getEntities()) {
            if (other == this || other == owner || other.isRemoved() || other instanceof Projectile) continue;
            double[] center = {other.getX(), other.getY() + other.getBbHeight() * 0.5D, other.getZ()};
            double reach = Math.max(other.getBbWidth(), other.getBbHeight()) * 0.5D + width * 0.5D;
            double along = alongSegment(center, from, to);
            double[] nearest = {from[0] + (to[0] - from[0]) * along, from[1] + (to[1] - from[1]) * along,
                    from[2] + (to[2] - from[2]) * along};
            double dx = center[0] - nearest[0];
            double dy = center[1] - nearest[1];
            double dz = center[2] - nearest[2];
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) <= reach && along < bestAlong) {
                best = other;
                bestAlong = along;
            }
        }
        if (best != null) return new EntityHitResult(best);
        return onGround ? new BlockHitResult() : null;
    }

    private static double alongSegment(double[] point, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double dz = b[2] - a[2];
        double lengthSq = dx * dx + dy * dy + dz * dz;
        if (lengthSq < 1.0E-12D) return 0.0D;
        double t = ((point[0] - a[0]) * dx + (point[1] - a[1]) * dy + (point[2] - a[2]) * dz) / lengthSq;
        return Math.max(0.0D, Math.min(1.0D, t));
    }
}
