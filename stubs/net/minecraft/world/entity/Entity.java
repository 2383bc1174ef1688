// Stand-in for Minecraft's Entity (not the real game). Position, velocity, rotation, size, riding,
// persistent and synced data. A tick moves the entity by its velocity, with gravity unless it has
// none and air friction for living entities, and stops it on the flat ground of its level; a
// passenger rides on top of its vehicle.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * setPos works out onGround from the level's ground height unless noPhysics is set, and tick picks
 * its landing or airborne branch from that flag, so any direct position change also settles
 * whether the entity is grounded.
 */
public class Entity {
    private static final double GRAVITY = 0.08D;

    public int tickCount;
    public boolean noPhysics;
    public boolean hasImpulse;
    public float fallDistance;
    protected float width = 0.6F;
    protected float height = 1.8F;
    protected boolean onGround;
    /** Share of its velocity an airborne entity keeps each tick. */
    protected double airFriction = 1.0D;
    private final EntityType<?> type;
    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();
    private final SynchedEntityData entityData = new SynchedEntityData();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private boolean noGravity;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        onGround = !noPhysics && y <= level.groundY;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 movement) {
        deltaMovement = movement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    /** Unit vector of the level view: yaw 0 looks along +Z, yaw 90 along -X. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        // The game's view vector also uses pitch; this one has none, so y is always zero.
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public float getBbWidth() {
        return width;
    }

    public float getBbHeight() {
        return height;
    }

    public double getEyeY() {
        return y + height * 0.85D;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        if (removed) return;
        removed = true;
        for (Entity passenger : new ArrayList<>(passengers)) passenger.stopRiding();
        stopRiding();
        level.removeEntity(this);
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean startRiding(Entity mount) {
        if (mount == this || mount.removed) return false;
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public Entity getControllingPassenger() {
        return null;
    }

    public void tick() {
        tickCount++;
        if (vehicle != null) {
            setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight() * 0.5D, vehicle.getZ());
            return;
        }
        Vec3 motion = deltaMovement;
        setPos(x + motion.x, y + motion.y, z + motion.z);
        if (onGround) {
            // Landing stops the fall, and ground friction halves the horizontal speed.
            y = level.groundY;
            fallDistance = 0.0F;
            deltaMovement = new Vec3(motion.x * 0.5D, 0.0D, motion.z * 0.5D);
        } else {
            double vy = noGravity ? motion.y : motion.y - GRAVITY;
            deltaMovement = new Vec3(motion.x * airFriction, vy * airFriction, motion.z * airFriction);
        }
    }
}
