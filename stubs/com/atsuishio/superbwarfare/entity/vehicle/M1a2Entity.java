// Stand-in for the Superb Warfare M1a2Entity (not the real mod): a tank.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class M1a2Entity extends VehicleEntity {
    public static final EntityType<M1a2Entity> TYPE = new EntityType<>("superbwarfare:m_1a_2");

    public M1a2Entity(Level level) {
        super(TYPE, level, 400.0F);
        width = 3.6F;
        height = 2.6F;
    }
}
