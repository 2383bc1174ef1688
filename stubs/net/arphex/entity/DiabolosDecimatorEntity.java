// Stand-in for the ArPhEx Diabolos Decimator boss (not the real mod): its synced attack data, with
// no AI of its own.
package net.arphex.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class DiabolosDecimatorEntity extends Mob {
    public static final EntityType<DiabolosDecimatorEntity> TYPE = new EntityType<>("arphex:diabolos_decimator");
    public static final EntityDataAccessor<Integer> DATA_current_final = new EntityDataAccessor<>(0);
    public static final EntityDataAccessor<Integer> DATA_flash = new EntityDataAccessor<>(0);
    public static final EntityDataAccessor<Integer> DATA_lunge_time = new EntityDataAccessor<>(0);

    public DiabolosDecimatorEntity(Level level) {
        super(TYPE, level, 750.0F);
        width = 4.0F;
        height = 5.0F;
    }
}
