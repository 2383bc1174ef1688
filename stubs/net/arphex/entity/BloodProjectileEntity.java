// Stand-in for the ArPhEx BloodProjectileEntity (not the real mod): the Arachnoid's small shot, flying straight.
package net.arphex.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class BloodProjectileEntity extends Projectile {
    public static final EntityType<BloodProjectileEntity> TYPE = new EntityType<>("arphex:blood_projectile");

    public BloodProjectileEntity(Level level) {
        super(TYPE, level);
        setNoGravity(true);
    }
}
