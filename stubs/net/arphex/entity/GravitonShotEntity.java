// Stand-in for the ArPhEx GravitonShotEntity (not the real mod): Diabolos' yellow homing shot, flying straight.
package net.arphex.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class GravitonShotEntity extends Projectile {
    public static final EntityType<GravitonShotEntity> TYPE = new EntityType<>("arphex:graviton_shot");

    public GravitonShotEntity(Level level) {
        super(TYPE, level);
        setNoGravity(true);
    }
}
