/*
 * Checks the Spider Moth's sabotage of vehicles whose rider it targets. On a tank, three grabs
 * wound the hull, disable the turret, then kill the engine and eject the driver. On a helicopter
 * they destroy the main engine and then the tail engine. A grown moth throws a helicopter or
 * ejects a tank driver instead. The tests also check which damage sources can hurt a moth. Results
 * are read from log text captured by HostTest.log, from vehicle part state and from persistent
 * data.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.Ah6Entity;
import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import net.arphex.entity.ArachnoidTrisectorEntity;
import net.arphex.entity.ChronoShotEntity;
import net.arphex.entity.SpiderMothEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

class SpiderMothTest extends HostTest {

    @Test
    void threeGrabsWoundTheHullThenDisableTheTurretThenKillTheEngineAndEjectTheDriver() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 0, 0, 0);
        Player driver = rider(tank);
        // The moth stands 3 blocks from the tank on the ground and targets the driver, not the
        // tank.
        moth(3, 0, 0, driver);

        String log = log(() -> {
            // The loop stops as soon as the driver is out. The 1500-tick bound keeps a cycle that
            // never finishes from running forever.
            for (int i = 0; i < 1500 && driver.getVehicle() != null; i++) tick(1);
        });

        assertTrue(log.contains("SPIDER MOTH GRAB 1/3") && log.contains("SPIDER MOTH RELEASE"));
        assertTrue(log.contains("SPIDER MOTH GRAB 2/3: hull damage=5%; turret/cannon disabled."));
        assertTrue(log.contains("SPIDER MOTH SABOTAGE CYCLE COMPLETE"));
        assertNull(driver.getVehicle());
        // Three grabs of 5% each remove 15% of the hull. For the 400-health tank that leaves 340.
        assertEquals(tank.getMaxHealth() * 0.85F, tank.getHealth(), 1.0E-3F);
        assertTrue(tank.getTurretDamaged());
        // The engine stays at 0 although parts recover each tick, because recovery skips a part
        // that is already at 0.
        assertEquals(0.0F, tank.getMainEngineHealth());
        // The grab counter reads 0 after the cycle. A missing key also reads 0 in this tag, so the
        // check passes whether the key is reset or removed.
        assertEquals(0.0D, tank.getPersistentData().getDouble("arphex_vehicle_moth_grab_count"));
    }

    @Test
    void aHelicopterLosesItsMainThenItsTailEngine() {
        Ah6Entity helicopter = spawn(new Ah6Entity(level), 0, 10, 0);
        // The moth is placed at the helicopter's height of 10, so the moth helper turns off its
        // gravity.
        SpiderMothEntity moth = moth(3, 10, 0, rider(helicopter));

        String log = log(() -> {
            for (int i = 0; i < 1500 && helicopter.getMainEngineHealth() > 0.0F; i++) tick(1);
        });
        assertTrue(log.contains("SPIDER MOTH GRAB 2/3: hull damage=5%; main helicopter engine destroyed."));
        // A further 400 ticks leave room for the third grab after the main engine is gone.
        String last = log(() -> tick(400));

        assertTrue(last.contains("SPIDER MOTH GRAB 3/3: hull damage=5%; tail/sub engine destroyed."));
        assertEquals(0.0F, helicopter.getMainEngineHealth());
        // The helicopter's hull also loses 15% over three grabs: 200 times 0.85 is 170.
        assertEquals(helicopter.getMaxHealth() * 0.85F, helicopter.getHealth(), 1.0E-3F);
        // The moth is not removed after finishing the helicopter cycle.
        assertFalse(moth.isRemoved());
    }

    @Test
    void aGiantBlueMothThrowsAHelicopterOrEjectsATankDriverWithoutHullDamage() {
        Ah6Entity helicopter = spawn(new Ah6Entity(level), 0, 10, 0);
        // The grow flag is set after spawning, before any tick.
        moth(3, 10, 0, rider(helicopter)).getEntityData().set(SpiderMothEntity.DATA_growattack, true);
        // The tank setup is 100 blocks away, so each moth only reaches its own target.
        M1a2Entity tank = spawn(new M1a2Entity(level), 100, 0, 0);
        Player driver = rider(tank);
        moth(103, 0, 0, driver).getEntityData().set(SpiderMothEntity.DATA_growattack, true);

        String log = log(() -> tick(51));

        assertTrue(log.contains("GIANT BLUE SPIDER MOTH THROW: helicopter hurled horizontally"));
        // Only the horizontal speed is checked, as the hypotenuse of x and z, so the throw
        // direction does not matter.
        assertEquals(2.25D, Math.hypot(helicopter.getDeltaMovement().x, helicopter.getDeltaMovement().z), 1.0E-6D);
        assertNull(driver.getVehicle());
        // Exact full health on both vehicles shows that the grown moth's attacks deal no hull
        // damage.
        assertEquals(helicopter.getMaxHealth(), helicopter.getHealth());
        assertEquals(tank.getMaxHealth(), tank.getHealth());
    }

    @Test
    void vehicleContactCannotHurtAMothButPlayersProjectilesAndTheWorldStillDo() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 0, 0, 0);
        // The moth has no target, so no grab runs while these damage calls are made.
        SpiderMothEntity moth = moth(2, 0, 0, null);
        Player player = spawn(new Player(level), 4, 0, 0);
        ChronoShotEntity shot = spawn(new ChronoShotEntity(level), 4, 1, 4);
        shot.setOwner(spawn(new ArachnoidTrisectorEntity(level), 50, 0, 50));
        float start = moth.getHealth();

        // Collision damage caused by the vehicle is refused, and so is a generic source with no
        // entity.
        assertFalse(moth.hurt(new DamageSource("collision", tank, tank), 5.0F));
        assertFalse(moth.hurt(new DamageSource("generic", null, null), 5.0F));
        assertEquals(start, moth.getHealth());
        // A player hit, a hit from an Arachnoid-owned shot, and lava each count. Three hits of 5
        // take 15 from the start health.
        assertTrue(moth.hurt(new DamageSource("player", player, player), 5.0F));
        assertTrue(moth.hurt(new DamageSource("mob_projectile", shot, shot.getOwner()), 5.0F));
        assertTrue(moth.hurt(new DamageSource("lava", null, null), 5.0F));
        assertEquals(start - 15.0F, moth.getHealth());

        // Within one tick: a player's hit counts, a loss with no damage event is restored.
        duringLivingTick = entity -> {
            if (entity != moth) return;
            moth.hurt(new DamageSource("player", player, player), 5.0F);
            // This 10-point loss happens without a damage event. The expected start minus 20 is
            // the earlier 15 plus the player's 5, so the 10 is restored.
            moth.setHealth(moth.getHealth() - 10.0F);
        };
        tick(1);
        assertEquals(start - 20.0F, moth.getHealth());
    }

    /**
     * Turns off gravity only when the moth is placed above the ground, so it hovers at that
     * height. The target is set before spawning.
     */
    private SpiderMothEntity moth(double x, double y, double z, Player target) {
        SpiderMothEntity moth = new SpiderMothEntity(level);
        moth.setNoGravity(y > 0.0D);
        moth.setTarget(target);
        return spawn(moth, x, y, z);
    }

}
