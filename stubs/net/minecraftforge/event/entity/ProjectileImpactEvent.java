// Stand-in for Forge's ProjectileImpactEvent (not the real Forge); canceling skips the hit.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ProjectileImpactEvent extends EntityEvent {
    private final HitResult result;

    public ProjectileImpactEvent(Projectile projectile, HitResult result) {
        super(projectile);
        this.result = result;
    }

    public Projectile getProjectile() {
        return (Projectile) getEntity();
    }

    public HitResult getRayTraceResult() {
        return result;
    }
}
