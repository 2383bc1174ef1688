// Stand-in for the ArPhEx Entropy Conduit (not the real mod): the visual column of Diabolos' laser
// barrage.
package net.arphex.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EntropyConduitEntity extends Entity {
    public static final EntityType<EntropyConduitEntity> TYPE = new EntityType<>("arphex:entropy_conduit");

    public EntropyConduitEntity(Level level) {
        super(TYPE, level);
        setNoGravity(true);
    }
}
