// Stand-in for the ArPhEx ChronoShotEntity (not the real mod): the Arachnoid's green homing shot, flying straight.
package net.arphex.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class ChronoShotEntity extends Projectile {
    public static final EntityType<ChronoShotEntity> TYPE = new EntityType<>("arphex:chrono_shot");

    public ChronoShotEntity(Level level) {
        super(TYPE, level);
        setNoGravity(true);
    }
}
