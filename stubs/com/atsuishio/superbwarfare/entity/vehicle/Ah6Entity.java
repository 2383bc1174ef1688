// Stand-in for the Superb Warfare Ah6Entity (not the real mod): a helicopter, hovering where it is put.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Ah6Entity extends VehicleEntity {
    public static final EntityType<Ah6Entity> TYPE = new EntityType<>("superbwarfare:ah_6");

    public Ah6Entity(Level level) {
        super(TYPE, level, 200.0F);
        width = 2.5F;
        height = 2.5F;
        setNoGravity(true);
    }
}
