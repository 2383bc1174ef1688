// Stand-in for the ArPhEx GenesisShotEntity (not the real mod): Diabolos' blue homing shot, flying straight.
package net.arphex.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class GenesisShotEntity extends Projectile {
    public static final EntityType<GenesisShotEntity> TYPE = new EntityType<>("arphex:genesis_shot");

    public GenesisShotEntity(Level level) {
        super(TYPE, level);
        setNoGravity(true);
    }
}
