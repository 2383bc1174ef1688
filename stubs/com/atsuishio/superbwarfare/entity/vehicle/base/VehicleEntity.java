// Stand-in for the Superb Warfare vehicle base class (not the real mod): hull health with onHurt,
// turret, main and sub engine, wheels, power and seats. Parts that are not destroyed slowly recover each tick.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class VehicleEntity extends Entity {
    private static final float PART_MAX_HEALTH = 100.0F;
    private static final float PART_RECOVERY_PER_TICK = 0.25F;
    private final float maxHealth;
    private float health;
    private float turretHealth = PART_MAX_HEALTH;
    private float mainEngineHealth = PART_MAX_HEALTH;
    private float subEngineHealth = PART_MAX_HEALTH;
    private float leftWheelHealth = PART_MAX_HEALTH;
    private float rightWheelHealth = PART_MAX_HEALTH;
    private boolean turretDamaged;
    private boolean mainEngineDamaged;
    private boolean subEngineDamaged;
    private boolean leftWheelDamaged;
    private boolean rightWheelDamaged;
    private float power = 1.0F;

    public VehicleEntity(EntityType<?> type, Level level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(maxHealth, health));
    }

    public void onHurt(float amount, Entity attacker, boolean send) {
        setHealth(health - amount);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        onHurt(amount, source.getEntity(), true);
        return true;
    }

    public float getTurretHealth() {
        return turretHealth;
    }

    public void setTurretHealth(float value) {
        turretHealth = value;
    }

    public boolean getTurretDamaged() {
        return turretDamaged;
    }

    public void setTurretDamaged(boolean value) {
        turretDamaged = value;
    }

    public float getEngineMaxHealth() {
        return PART_MAX_HEALTH;
    }

    public float getMainEngineHealth() {
        return mainEngineHealth;
    }

    public void setMainEngineHealth(float value) {
        mainEngineHealth = value;
    }

    public void setMainEngineDamaged(boolean value) {
        mainEngineDamaged = value;
    }

    public void setSubEngineHealth(float value) {
        subEngineHealth = value;
    }

    public void setSubEngineDamaged(boolean value) {
        subEngineDamaged = value;
    }

    public float getLeftWheelHealth() {
        return leftWheelHealth;
    }

    public void setLeftWheelHealth(float value) {
        leftWheelHealth = value;
    }

    public void setLeftWheelDamaged(boolean value) {
        leftWheelDamaged = value;
    }

    public float getRightWheelHealth() {
        return rightWheelHealth;
    }

    public void setRightWheelHealth(float value) {
        rightWheelHealth = value;
    }

    public void setRightWheelDamaged(boolean value) {
        rightWheelDamaged = value;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float value) {
        power = value;
    }

    /** Keeps every part within 0..max; a part at 0 counts as damaged. */
    public void handlePartHealth() {
        turretHealth = clampPart(turretHealth);
        mainEngineHealth = clampPart(mainEngineHealth);
        subEngineHealth = clampPart(subEngineHealth);
        leftWheelHealth = clampPart(leftWheelHealth);
        rightWheelHealth = clampPart(rightWheelHealth);
        turretDamaged |= turretHealth <= 0.0F;
        mainEngineDamaged |= mainEngineHealth <= 0.0F;
        subEngineDamaged |= subEngineHealth <= 0.0F;
        leftWheelDamaged |= leftWheelHealth <= 0.0F;
        rightWheelDamaged |= rightWheelHealth <= 0.0F;
    }

    public void pushNew(double x, double y, double z) {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x + x, motion.y + y, motion.z + z);
        hasImpulse = true;
    }

    public int getSeatIndex(Entity passenger) {
        return getPassengers().indexOf(passenger);
    }

    @Override
    public Entity getControllingPassenger() {
        return getFirstPassenger();
    }

    @Override
    public void tick() {
        turretHealth = recover(turretHealth);
        mainEngineHealth = recover(mainEngineHealth);
        subEngineHealth = recover(subEngineHealth);
        leftWheelHealth = recover(leftWheelHealth);
        rightWheelHealth = recover(rightWheelHealth);
        super.tick();
    }

    /** A part that is not destroyed recovers a little each tick. */
    private static float recover(float value) {
        return value > 0.0F ? clampPart(value + PART_RECOVERY_PER_TICK) : value;
    }

    private static float clampPart(float value) {
        return Math.max(0.0F, Math.min(PART_MAX_HEALTH, value));
    }
}
