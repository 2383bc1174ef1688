// Stand-in for the ArPhEx sphere animation entity (not the real mod), used as Diabolos' black hole.
package net.arphex.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SphereAnimEntity extends Entity {
    public static final EntityType<SphereAnimEntity> TYPE = new EntityType<>("arphex:sphere_anim");
    public static final EntityDataAccessor<Boolean> DATA_black_hole = new EntityDataAccessor<>(false);
    public static final EntityDataAccessor<Integer> DATA_sphere_size = new EntityDataAccessor<>(0);
    public static final EntityDataAccessor<Integer> DATA_max_size = new EntityDataAccessor<>(0);

    public SphereAnimEntity(Level level) {
        super(TYPE, level);
        setNoGravity(true);
    }
}
