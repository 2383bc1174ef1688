/*
 * Checks how smoke and flare decoys break the homing of ArPhEx shots, and how neutralized shots
 * are kept from doing harm. The shot helper gives each projectile an owner, a +x speed of 0.5 and
 * a position near a decoy. The tests read the persistent flags avdp_lock_broken and
 * avdp_298_hard_neutralized, and write bpp_neutralized the way another mod's countermeasure would.
 * Damage is probed through ProjectileImpactEvent, onHurt and Player.hurt, then checked after the
 * next tick, because the damage guards restore or refuse health within the level tick.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.FlareDecoyEntity;
import com.atsuishio.superbwarfare.entity.SmokeDecoyEntity;
import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import net.arphex.entity.ArachnoidTrisectorEntity;
import net.arphex.entity.ChronoShotEntity;
import net.arphex.entity.DiabolosDecimatorEntity;
import net.arphex.entity.GenesisShotEntity;
import net.arphex.entity.GravitonShotEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import org.junit.jupiter.api.Test;

class CountermeasureTest extends HostTest {

    @Test
    void tankSmokeBreaksChronoHomingSoTheShotIsDeflectedHarmlessAndExpires() {
        // The tank is 30 blocks away, out of the shot's path near the smoke.
        M1a2Entity tank = spawn(new M1a2Entity(level), 30, 0, 0);
        spawn(new SmokeDecoyEntity(level), 0, 2, 0);
        // The shot starts 5 blocks from the smoke at the same height.
        ChronoShotEntity shot = shot(new ChronoShotEntity(level), 5, 2, 0, new ArachnoidTrisectorEntity(level));

        tick(1);

        assertTrue(shot.getPersistentData().getBoolean("avdp_lock_broken"));
        // Deflection means the velocity, which started as (0.5, 0, 0), gained a y or z part.
        assertTrue(shot.getDeltaMovement().y != 0.0D || shot.getDeltaMovement().z != 0.0D);
        // A true result means the impact was canceled: the shot is removed and the tank keeps full
        // health.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(shot, new EntityHitResult(tank))));
        assertTrue(shot.isRemoved());
        assertEquals(tank.getMaxHealth(), tank.getHealth());

        ChronoShotEntity late = shot(new ChronoShotEntity(level), 5, 40, 0, new ArachnoidTrisectorEntity(level));
        spawn(new SmokeDecoyEntity(level), 5, 45, 0);
        // The late shot is neutralized near the smoke at height 45. With a lifetime of 100, it is
        // still present after 100 ticks and gone after 101.
        tick(config().neutralizedProjectileLifetimeTicks);
        assertFalse(late.isRemoved());
        tick(1);
        assertTrue(late.isRemoved());
    }

    @Test
    void helicopterFlaresBreakGenesisGravitonAndChronoHomingWhileNoExternalEngineRuns() {
        assertTrue(ArPhExVehicleDamagePatch.supportsBattlePerformancePatch());
        // Both are preconditions: only with no external countermeasure engine active does this
        // patch's own flare handling run.
        assertFalse(ReflectionBridge.externalCountermeasureEngineActive());
        spawn(new FlareDecoyEntity(level), 0, 20, 0);
        // Three shot types sit 5 blocks around the flare at height 20, each with an owner of the
        // matching boss type.
        Projectile[] shots = {
            shot(new GenesisShotEntity(level), 5, 20, 0, new DiabolosDecimatorEntity(level)),
            shot(new GravitonShotEntity(level), -5, 20, 0, new DiabolosDecimatorEntity(level)),
            shot(new ChronoShotEntity(level), 0, 20, 5, new ArachnoidTrisectorEntity(level))};

        tick(1);

        for (Projectile shot : shots) assertTrue(shot.getPersistentData().getBoolean("avdp_lock_broken"));
    }

    @Test
    void smokeDeflectsDiabolosShotsAndArmsTheGhostDamageGuard() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 30, 0, 0);
        Player driver = rider(tank);
        Player bystander = spawn(new Player(level), 0, 0, 10);
        // The bystander is 10 blocks from the smoke; the far player is about 280 blocks away,
        // outside any nearby shield.
        Player far = spawn(new Player(level), 200, 0, 200);
        DiabolosDecimatorEntity diabolos = spawn(new DiabolosDecimatorEntity(level), -30, 0, 0);
        diabolos.setTarget(driver);
        spawn(new SmokeDecoyEntity(level), 0, 2, 0);
        GenesisShotEntity genesis = shot(new GenesisShotEntity(level), 5, 2, 0, diabolos);
        GravitonShotEntity graviton = shot(new GravitonShotEntity(level), -5, 2, 0, diabolos);

        tick(1);

        for (Projectile shot : new Projectile[] {genesis, graviton}) {
            assertTrue(shot.getPersistentData().getBoolean("avdp_lock_broken"));
            // Shots from Diabolos are also marked hard-neutralized, beyond the broken lock.
            assertTrue(shot.getPersistentData().getBoolean("avdp_298_hard_neutralized"));
        }
        // The target vehicle keeps its health for 12 ticks, and players nearby are shielded.
        tank.onHurt(50.0F, diabolos, true);
        // hurt returns false: a nearby player's damage from the Diabolos is refused.
        assertFalse(bystander.hurt(new DamageSource("mob", diabolos, diabolos), 5.0F));
        tick(1);
        assertEquals(tank.getMaxHealth(), tank.getHealth());
        assertEquals(bystander.getMaxHealth(), bystander.getHealth());
        // Damage whose direct entity is a neutralized shot is cancelled anywhere.
        assertFalse(far.hurt(new DamageSource("mob_projectile", graviton, diabolos), 5.0F));
        // Twelve ticks later the guard has lapsed: the bystander takes damage and the tank keeps
        // its 50-point loss.
        tick(12);
        tank.onHurt(50.0F, diabolos, true);
        assertTrue(bystander.hurt(new DamageSource("mob", diabolos, diabolos), 5.0F));
        tick(1);
        assertEquals(tank.getMaxHealth() - 50.0F, tank.getHealth());
    }

    @Test
    void aShotNeutralizedWhileAnotherLevelTicksFirstFloorsItsTargetInItsOwnLevel() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 30, 0, 0);
        DiabolosDecimatorEntity diabolos = spawn(new DiabolosDecimatorEntity(level), -30, 0, 0);
        diabolos.setTarget(rider(tank));
        GravitonShotEntity graviton = shot(new GravitonShotEntity(level), -25, 2, 0, diabolos);
        Level other = new Level(false);

        // Another mod's countermeasure flags the shot; the game then ticks the other dimension first.
        graviton.getPersistentData().putBoolean("bpp_neutralized", true);
        // The other level ticks first, then this one; the tank takes damage afterwards, and the
        // next tick of its own level must restore it.
        other.tick();
        level.tick();
        tank.onHurt(50.0F, diabolos, true);
        level.tick();

        assertEquals(tank.getMaxHealth(), tank.getHealth());
    }

    @Test
    void aNeutralizedGenesisShotPutsItsTargetBackToThePreTickHealth() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 100, 0, 0);
        DiabolosDecimatorEntity diabolos = spawn(new DiabolosDecimatorEntity(level), -30, 0, 0);
        diabolos.setTarget(rider(tank));
        spawn(new FlareDecoyEntity(level), 0, 20, 0);
        GenesisShotEntity genesis = shot(new GenesisShotEntity(level), 5, 20, 0, diabolos);
        // In the same tick another shot hits the tank.
        ChronoShotEntity hit = shot(new ChronoShotEntity(level), 97.5, 1.3, 0, new ArachnoidTrisectorEntity(level));

        tick(1);

        assertTrue(hit.isRemoved());
        assertTrue(genesis.getPersistentData().getBoolean("avdp_lock_broken"));
        assertEquals(tank.getMaxHealth(), tank.getHealth());
    }

    @Test
    void theImpactGateBlocksOnlyNeutralizedGenesisShots() {
        GenesisShotEntity plain = spawn(new GenesisShotEntity(level), 0, 5, 0);
        GenesisShotEntity neutralized = spawn(new GenesisShotEntity(level), 0, 5, 5);
        neutralized.getPersistentData().putBoolean("bpp_neutralized", true);

        assertFalse(GenesisNeutralizedImpactGate.block(plain));
        // Only the shot flagged bpp_neutralized is blocked and removed; the plain one stays.
        assertTrue(GenesisNeutralizedImpactGate.block(neutralized));
        assertFalse(plain.isRemoved());
        assertTrue(neutralized.isRemoved());
    }

    /** A shot of the given owner flying along +x at 0.5 blocks a tick. */
    private <T extends Projectile> T shot(T shot, double x, double y, double z, Entity owner) {
        // An owner not yet in its level is spawned at (−300, 0, −300), clear of the tests; owners
        // already spawned keep their place.
        if (owner.level().getEntities().stream().noneMatch(e -> e == owner)) spawn(owner, -300, 0, -300);
        shot.setOwner(owner);
        shot.setDeltaMovement(new Vec3(0.5, 0, 0));
        return spawn(shot, x, y, z);
    }
}
