// Stand-in for the Superb Warfare Lav150Entity (not the real mod): a wheeled ground vehicle that is not a tank.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Lav150Entity extends VehicleEntity {
    public static final EntityType<Lav150Entity> TYPE = new EntityType<>("superbwarfare:lav_150");

    public Lav150Entity(Level level) {
        super(TYPE, level, 250.0F);
        width = 2.8F;
        height = 2.4F;
    }
}
