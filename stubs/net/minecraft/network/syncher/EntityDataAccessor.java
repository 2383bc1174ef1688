// Stand-in for Minecraft's EntityDataAccessor (not the real game): the key of one synced value.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    private final T defaultValue;

    public EntityDataAccessor(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    T defaultValue() {
        return defaultValue;
    }
}
