// Stand-in for Minecraft's EntityType (not the real game): carries the registry id.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    private final String id;

    public EntityType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
