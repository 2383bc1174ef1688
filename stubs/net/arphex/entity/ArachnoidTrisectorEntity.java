// Stand-in for the ArPhEx Arachnoid Trisector boss (not the real mod): its synced attack data and
// attack state, with no AI of its own.
package net.arphex.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Accessors here are built directly with fixed defaults of 0 or false; Minecraft instead obtains
 * them from SynchedEntityData.defineId with a serializer.
 */
public class ArachnoidTrisectorEntity extends Mob {
    public static final EntityType<ArachnoidTrisectorEntity> TYPE = new EntityType<>("arphex:arachnoid_trisector");
    public static final EntityDataAccessor<Integer> DATA_current_final = new EntityDataAccessor<>(0);
    public static final EntityDataAccessor<Integer> DATA_lunge_time = new EntityDataAccessor<>(0);
    public static final EntityDataAccessor<Integer> DATA_attack_trigger_time = new EntityDataAccessor<>(0);
    public static final EntityDataAccessor<Integer> DATA_float_time = new EntityDataAccessor<>(0);
    public static final EntityDataAccessor<Integer> DATA_flash = new EntityDataAccessor<>(0);
    public static final EntityDataAccessor<Boolean> DATA_primed = new EntityDataAccessor<>(false);
    public static final EntityDataAccessor<Boolean> SHOOT = new EntityDataAccessor<>(false);
    private int attackState;

    public ArachnoidTrisectorEntity(Level level) {
        super(TYPE, level, 500.0F);
        width = 3.0F;
        height = 2.5F;
    }

    public int getAttackState() {
        return attackState;
    }

    public void setAttackState(int attackState) {
        this.attackState = attackState;
    }
}
