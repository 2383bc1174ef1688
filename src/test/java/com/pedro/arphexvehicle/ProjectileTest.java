/*
 * Checks how shots owned by an Arachnoid behave against Superb Warfare vehicles: a green chrono
 * shot damages a wheeled vehicle once and is removed, a small blood shot damages only tanks, and
 * chrono and graviton shots have their speed held. Every shot is made through shoot, which gives
 * it a distant Arachnoid owner and a +x speed of 0.5. A test then either ticks the level or posts
 * ProjectileImpactEvent directly through impact. Health is compared against the values from
 * config().
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.Lav150Entity;
import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import net.arphex.entity.ArachnoidTrisectorEntity;
import net.arphex.entity.BloodProjectileEntity;
import net.arphex.entity.ChronoShotEntity;
import net.arphex.entity.GenesisShotEntity;
import net.arphex.entity.GravitonShotEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import org.junit.jupiter.api.Test;

class ProjectileTest extends HostTest {

    @Test
    void aChronoShotHittingAVehicleDealsTheGreenDamageOnceAndIsRemoved() {
        Lav150Entity vehicle = spawn(new Lav150Entity(level), 0, 0, 0);
        ChronoShotEntity shot = shoot(new ChronoShotEntity(level), -4, 1.2, 0);

        tick(4);

        assertTrue(shot.isRemoved());
        // The expected health is read from config() rather than written as a number. For the
        // 250-health LAV 150, a green damage of 5.0 would give 245.
        float afterHit = vehicle.getMaxHealth() - config().greenProjectileDamage;
        assertEquals(afterHit, vehicle.getHealth(), 1.0E-4F);
        // A repeated impact of the same shot is already handled.
        MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(shot, new EntityHitResult(vehicle)));
        // Health is unchanged after the second post. So the green damage lands only once per shot,
        // even when the same impact is posted again after the shot is removed.
        assertEquals(afterHit, vehicle.getHealth(), 1.0E-4F);
    }

    @Test
    void aBloodProjectileDealsTheSmallShotDamageToTanksAndOtherHitsAreLeftAlone() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 0, 0, 0);
        Lav150Entity other = spawn(new Lav150Entity(level), 0, 0, 30);
        // Both shots sit at z -20 and fly along x, so they pass neither vehicle. The only hits are
        // the ones posted below.
        BloodProjectileEntity blood = shoot(new BloodProjectileEntity(level), 0, 1, -20);
        GenesisShotEntity genesis = shoot(new GenesisShotEntity(level), 0, 1, -20);

        // impact returns true when the event was cancelled. Here that means the blood shot's hit
        // on the tank was taken over.
        assertTrue(impact(blood, tank));
        // A fresh blood shot is used so the outcome does not depend on the first shot's handled
        // hit. A hit on a non-tank vehicle is not cancelled.
        assertFalse(impact(shoot(new BloodProjectileEntity(level), 0, 1, -20), other));
        assertFalse(impact(genesis, tank));

        assertEquals(tank.getMaxHealth() - config().smallShotTankDamage, tank.getHealth(), 1.0E-4F);
        // Exact equality shows that no damage at all reached the non-tank vehicle.
        assertEquals(other.getMaxHealth(), other.getHealth());
        assertFalse(genesis.isRemoved());
    }

    @Test
    void chronoAndGravitonShotsAreHeldAtTheirMultiplierOfTheFirstSeenSpeed() {
        // The chrono shot sits 10 blocks above the origin and the graviton shot sits at z 50, so
        // neither hits anything while ticking.
        ChronoShotEntity chrono = shoot(new ChronoShotEntity(level), 0, 10, 0);
        GravitonShotEntity graviton = shoot(new GravitonShotEntity(level), 0, 10, 50);

        // The first tick lets the speed of 0.5 be seen before it is changed.
        tick(1);
        chrono.setDeltaMovement(2.0, 0, 0);
        tick(1);

        // The x speed is still 0.5 times the multiplier although it was set to 2.0. The hold
        // therefore uses the first speed seen, not the current one. For example, a multiplier of 2
        // gives 1.0.
        assertEquals(0.5 * config().chronoShotSpeedMultiplier, chrono.getDeltaMovement().x, 1.0E-6);
        assertEquals(0.5 * config().gravitonShotSpeedMultiplier, graviton.getDeltaMovement().x, 1.0E-6);
    }

    /** Spawns a shot fired by an Arachnoid far away, flying along +x at 0.5 blocks a tick. */
    private <T extends Projectile> T shoot(T shot, double x, double y, double z) {
        // Each shot gets its own Arachnoid owner at (200, 0, 200), far from every target in these
        // tests.
        shot.setOwner(spawn(new ArachnoidTrisectorEntity(level), 200, 0, 200));
        // The velocity is set before spawning, so it is the shot's speed from its first tick.
        shot.setDeltaMovement(0.5, 0, 0);
        return spawn(shot, x, y, z);
    }

    /**
     * Posts the impact without any flight. Forge's post returns true when a listener cancelled the
     * event.
     */
    private static boolean impact(Projectile shot, Entity target) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(shot, new EntityHitResult(target)));
    }
}
