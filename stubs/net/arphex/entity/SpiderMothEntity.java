// Stand-in for the ArPhEx Spider Moth (not the real mod): its synced growth flag, with no AI.
package net.arphex.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class SpiderMothEntity extends Mob {
    public static final EntityType<SpiderMothEntity> TYPE = new EntityType<>("arphex:spider_moth");
    public static final EntityDataAccessor<Boolean> DATA_growattack = new EntityDataAccessor<>(false);

    public SpiderMothEntity(Level level) {
        super(TYPE, level, 60.0F);
        width = 1.4F;
        height = 1.2F;
    }
}
