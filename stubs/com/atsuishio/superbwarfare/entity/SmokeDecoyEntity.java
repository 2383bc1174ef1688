// Stand-in for the Superb Warfare SmokeDecoyEntity (not the real mod): a tank's smoke decoy, hanging where it is put.
package com.atsuishio.superbwarfare.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SmokeDecoyEntity extends Entity {
    public static final EntityType<SmokeDecoyEntity> TYPE = new EntityType<>("superbwarfare:smoke_decoy");

    public SmokeDecoyEntity(Level level) {
        super(TYPE, level);
        setNoGravity(true);
    }
}
