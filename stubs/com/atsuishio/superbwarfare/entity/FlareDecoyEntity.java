// Stand-in for the Superb Warfare FlareDecoyEntity (not the real mod): a helicopter's flare decoy, hanging where it is put.
package com.atsuishio.superbwarfare.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FlareDecoyEntity extends Entity {
    public static final EntityType<FlareDecoyEntity> TYPE = new EntityType<>("superbwarfare:flare_decoy");

    public FlareDecoyEntity(Level level) {
        super(TYPE, level);
        setNoGravity(true);
    }
}
