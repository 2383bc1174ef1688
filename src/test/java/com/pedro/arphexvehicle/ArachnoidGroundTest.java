/*
 * Checks the arachnoid's ground attacks on SuperbWarfare vehicles: the state 1 charge, the state 0
 * grab, and the long-range tank slam with its miss, abort, envelope and cooldown. The arachnoid
 * helper writes the state into the entity's synced data and targets a pilot mounted on the
 * vehicle. Each test ticks the level and compares hull, engine, part health, motion and printed
 * markers. Expected numbers are taken from the live VehiclePatchConfig rather than fixed
 * constants.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.Lav150Entity;
import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.arphex.entity.ArachnoidTrisectorEntity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class ArachnoidGroundTest extends HostTest {

    @Test
    void aChargeInStateOneHitsTheHullOnceUntilItsCooldownEnds() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 5, 0, 0);
        arachnoid(1, tank);
        VehiclePatchConfig config = config();

        // The first hit lands on tick 1 and the next only after the cooldown: with a cooldown of
        // 40, hits fall on ticks 1 and 41, so one hit shows after 40 ticks and two after 41.
        tick(config.chargeCooldownTicks);
        assertEquals(tank.getMaxHealth() - config.chargeTankDamage, tank.getHealth(), 1.0E-3F);
        tick(1);
        assertEquals(tank.getMaxHealth() - 2 * config.chargeTankDamage, tank.getHealth(), 1.0E-3F);
    }

    @Test
    void aGrabInStateZeroBreaksTheTurretWeakensTheEngineAndThrowsTheVehicle() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 4, 0, 0);
        arachnoid(0, tank);

        tick(1);

        assertTrue(tank.getTurretDamaged());
        assertEquals(0.0F, tank.getTurretHealth());
        // The engine is left at arachnoidEngineRemainingFraction of its max, for example 0.25 of
        // 100 = 25.
        assertEquals(tank.getEngineMaxHealth() * config().arachnoidEngineRemainingFraction, tank.getMainEngineHealth(), 1.0E-3F);
        // The vehicle is thrown away from the arachnoid, which stands at x = 0, along +x faster
        // than 0.5, and upward.
        assertTrue(tank.getDeltaMovement().x > 0.5D && tank.getDeltaMovement().y > 0.0D);
    }

    @Test
    void aNonTankGroundVehicleTakesFiveSixthsOfAStateOneHit() {
        Lav150Entity vehicle = spawn(new Lav150Entity(level), 5, 0, 0);
        arachnoid(1, vehicle);

        tick(1);

        // The factor 0.8333333 is 5/6: with chargeTankDamage 30, the LAV takes 25.
        assertEquals(vehicle.getMaxHealth() - config().chargeTankDamage * 0.8333333F, vehicle.getHealth(), 1.0E-3F);
    }

    @Test
    void nothingHappensOnAClientLevel() {
        // A client-side level; no handler may touch the tank within five ticks.
        level = new Level(true);
        M1a2Entity tank = spawn(new M1a2Entity(level), 5, 0, 0);
        arachnoid(1, tank);

        tick(5);

        assertEquals(tank.getMaxHealth(), tank.getHealth());
    }

    @Test
    void theTankSlamLeapsDivesAndCripplesTheTankThenRetreatsAndCoolsDown() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 25, 0, 0);
        ArachnoidTrisectorEntity arachnoid = arachnoid(0, tank);

        String log = log(() -> tick(80));

        assertTrue(log.contains("TRIANGULAR TANK SLAM START"));
        assertTrue(log.contains("TRIANGULAR TANK SLAM VERTICAL LEAP: 90-degree rise committed to 30 blocks"));
        assertTrue(log.contains("TRIANGULAR TANK SLAM IMPACT"));
        // The impact leaves the tank at 65% of max health.
        assertEquals(tank.getMaxHealth() * 0.65F, tank.getHealth(), 1.0E-3F);
        assertTrue(tank.getPower() <= 0.55F);
        // After 300 more ticks, recovery still has not lifted the wheels or turret above 25.
        tick(300);
        // Parts recover each tick, but the 400-tick lock keeps wheels and turret at 25.
        assertTrue(tank.getLeftWheelHealth() <= 25.0F && tank.getRightWheelHealth() <= 25.0F && tank.getTurretHealth() <= 25.0F);
        assertFalse(arachnoid.isNoGravity());
        // A further 200 ticks must report the cooldown wait and start no new slam.
        String later = log(() -> tick(200));
        assertTrue(later.contains("TRIANGULAR TANK SLAM WAIT: cooldown"));
        assertFalse(later.contains("TRIANGULAR TANK SLAM START"));
    }

    @Test
    void theSlamMissesWhenTheTankEscapesAndAbortsWhenTheTankLeaves() {
        M1a2Entity escaping = spawn(new M1a2Entity(level), 25, 0, 0);
        arachnoid(0, escaping);
        String missed = log(() -> {
            tick(45);
            // After 45 ticks the tank moves 40 blocks along z, out from under the dive, so the
            // slam misses and deals no damage.
            escaping.setPos(25, 0, 40);
            tick(20);
        });
        assertTrue(missed.contains("TRIANGULAR TANK SLAM MISS"));
        assertEquals(escaping.getMaxHealth(), escaping.getHealth());

        M1a2Entity leaving = spawn(new M1a2Entity(level), -200, 0, 0);
        ArachnoidTrisectorEntity second = arachnoid(0, leaving);
        // Placed 25 blocks from its tank near x = −200, away from the first pair.
        second.setPos(-225, 0, 0);
        String aborted = log(() -> {
            tick(30);
            // The target is discarded 30 ticks into the slam; the abort must restore gravity.
            leaving.discard();
        });
        assertTrue(aborted.contains("TRIANGULAR TANK SLAM ABORT: target-left-level"));
        assertFalse(second.isNoGravity());
    }

    @Test
    void noSlamStartsOutsideTheEighteenToFiftyBlockEnvelope() {
        // At 15 blocks the tank is inside the 18-block minimum.
        arachnoid(0, spawn(new M1a2Entity(level), 15, 0, 0));
        ArachnoidTrisectorEntity far = arachnoid(0, spawn(new M1a2Entity(level), 100 + 55, 0, 100));
        // Moving this arachnoid to (100, 0, 100) after spawning leaves its tank 55 blocks away,
        // past the 50-block limit, which logs the outside-envelope reason.
        far.setPos(100, 0, 100);

        String log = log(() -> tick(20));

        assertFalse(log.contains("TRIANGULAR TANK SLAM START"));
        assertTrue(log.contains("vehicle-outside-long-range-envelope"));
    }

    @Test
    void stampsSavedBeforeAReloadHoldNeitherTheSlamCooldownNorThePartLock() {
        // Saved at tick 50000; reloaded entities count their ticks from 0 again.
        M1a2Entity locked = spawn(new M1a2Entity(level), -100, 0, 0);
        // The lock stamp is set on a tank that is not targeted; after one tick its turret must
        // still be above 25, so the lock did not apply.
        locked.getPersistentData().putLong("avdp_tank_slam_part_lock_until", 50_000L);
        ArachnoidTrisectorEntity arachnoid = arachnoid(0, spawn(new M1a2Entity(level), 25, 0, 0));
        // A last-slam stamp above the fresh tickCount must not hold the cooldown, so the slam
        // starts on the very first tick.
        arachnoid.getPersistentData().putLong("avdp_tank_slam_last_v268", 50_000L);

        String log = log(() -> tick(1));

        assertTrue(log.contains("TRIANGULAR TANK SLAM START"));
        assertTrue(locked.getTurretHealth() > 25.0F);
    }

    private ArachnoidTrisectorEntity arachnoid(int state, VehicleEntity vehicle) {
        ArachnoidTrisectorEntity arachnoid = spawn(new ArachnoidTrisectorEntity(level), 0, 0, 0);
        // The state value drives which attack the handlers run: 0 grab and slam, 1 charge.
        arachnoid.getEntityData().set(ArachnoidTrisectorEntity.DATA_current_final, state);
        arachnoid.setTarget(rider(vehicle));
        return arachnoid;
    }
}
