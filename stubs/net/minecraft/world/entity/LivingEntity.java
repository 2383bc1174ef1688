// Stand-in for Minecraft's LivingEntity (not the real game). Health, and hurt() posting the attack,
// hurt and damage events in that order, honouring cancel and the amount they leave. Its tick posts
// the living tick event first.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * setHealth clamps health between zero and the maximum, and hurt lowers it by whatever amount the
 * damage event ends with.
 */
public class LivingEntity extends Entity {
    public float yBodyRot;
    public float yHeadRot;
    private final float maxHealth;
    private float health;
    private boolean dead;

    public LivingEntity(EntityType<?> type, Level level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
        this.airFriction = 0.91D;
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

    @Override
    public boolean isAlive() {
        return super.isAlive() && !dead && health > 0.0F;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage)) return false;
        setHealth(health - damage.getAmount());
        if (health <= 0.0F) die(source);
        return true;
    }

    public void die(DamageSource source) {
        // This only sets a flag, while Forge's die first posts a death event that can cancel it.
        dead = true;
    }

    @Override
    public void tick() {
        if (!MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) super.tick();
    }
}
