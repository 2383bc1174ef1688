// Stand-in for Forge's registries (not the real Forge): answers the registry id of an entity type.
package net.minecraftforge.registries;

import net.minecraft.world.entity.EntityType;

public final class ForgeRegistries {
    public static final EntityTypes ENTITY_TYPES = new EntityTypes();

    private ForgeRegistries() {
    }

    public static final class EntityTypes {
        public String getKey(EntityType<?> type) {
            return type == null ? null : type.id();
        }
    }
}
