/*
 * Drives an ArachnoidTrisectorEntity against Ah6 helicopters, with one M1A2 tank case, on a fresh
 * server level. The tests check the anti-air pounce, its range limits, the low-health air raid,
 * raid abort and anti-stall, and the tank slam holding raids off. Each test spawns entities, ticks
 * the level and captures console output with log, so it can assert on printed markers and on the
 * health, engine and gravity state left behind. Persistent-data stamps are written directly with
 * tick values above the fresh entity's tickCount.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.Ah6Entity;
import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import net.arphex.entity.ArachnoidTrisectorEntity;
import net.arphex.entity.ChronoShotEntity;
import org.junit.jupiter.api.Test;

class ArachnoidAirTest extends HostTest {

    @Test
    void theAntiAirPounceRunsUpLatchesStrikesFourTimesAndReleasesUnderCooldown() {
        Ah6Entity helicopter = spawn(new Ah6Entity(level), 20, 10, 0);
        ArachnoidTrisectorEntity arachnoid = spawn(new ArachnoidTrisectorEntity(level), 0, 0, 0);
        // The target is the helicopter's pilot, a Player that rider mounts at the helicopter's
        // position, not the helicopter itself.
        arachnoid.setTarget(rider(helicopter));

        String log = log(() -> {
            // Ticks one at a time so the loop stops on the first latched tick, giving up after
            // 150; the strike count below is measured from that tick.
            for (int i = 0; i < 150 && !latched(arachnoid, helicopter); i++) tick(1);
        });
        assertTrue(log.contains("ARACHNOID CINEMATIC RUN-UP START"));
        assertTrue(log.contains("POUNCE HANDOFF ACCEPTED"));
        assertTrue(log.contains("ARACHNOID LATCHED TO HELICOPTER SIDE"));
        assertTrue(latched(arachnoid, helicopter));

        // Forty ticks after latching cover all four strikes and the release.
        String strikes = log(() -> tick(40));
        assertTrue(strikes.contains("ARACHNOID LATCH COMPLETE"));
        // Four strikes of 0.0875 of max health each: with a max of 100, health must be 100 × (1 −
        // 0.35) = 65, within 0.001.
        assertEquals(helicopter.getMaxHealth() * (1.0F - 4 * 0.0875F), helicopter.getHealth(), 1.0E-3F);
        assertEquals(0.0F, helicopter.getMainEngineHealth());
        // The latch held gravity off, so the release must turn it back on.
        assertFalse(arachnoid.isNoGravity());
        // The launch tick is read back from persistent data so the cooldown wait below is measured
        // from it.
        long launch = arachnoid.getPersistentData().getLong("avdp_arach_anti_air_leap");

        // Puts the helicopter back in range and stops it, so that only the cooldown can keep a new
        // pounce from starting.
        helicopter.setPos(20, 10, 0);
        helicopter.setDeltaMovement(0, 0, 0);
        // Ticks up to one tick short of launch plus cooldown: with launch 60 and cooldown 1200 it
        // stops at tickCount 1259, and no run-up may appear before then.
        String after = log(() -> {
            while (arachnoid.tickCount < launch + config().arachnoidAntiAirLeapCooldownTicks - 1) tick(1);
        });
        assertFalse(after.contains("RUN-UP START"));
        // Forty more ticks pass the end of the cooldown, so a new run-up must start.
        String again = log(() -> tick(40));
        assertTrue(again.contains("RUN-UP START"));
    }

    @Test
    void noPounceStartsForAHelicopterOutsideThirtySixBlocksOrAboveSeventyTwo() {
        ArachnoidTrisectorEntity far = spawn(new ArachnoidTrisectorEntity(level), 0, 0, 0);
        // Horizontal distance 40 lies beyond the 36-block limit.
        far.setTarget(rider(spawn(new Ah6Entity(level), 40, 10, 0)));
        ArachnoidTrisectorEntity low = spawn(new ArachnoidTrisectorEntity(level), 0, 0, 200);
        // The pair sits at z = 200, away from the first pair; the helicopter is only 10 blocks
        // away horizontally but at height 80, above 72.
        low.setTarget(rider(spawn(new Ah6Entity(level), 10, 80, 200)));

        String log = log(() -> tick(30));

        assertFalse(log.contains("RUN-UP START"));
    }

    @Test
    void aLowHealthAirRaidAscendsDashesThroughTheHelicopterAndRefusesItsOwnChronoShots() {
        Ah6Entity helicopter = spawn(new Ah6Entity(level), 20, 10, 0);
        // Half health is what makes woundedNear's arachnoid eligible for the low-health raid.
        ArachnoidTrisectorEntity arachnoid = woundedNear(helicopter, 0);
        // A raid stamped at tick 50000 before a reload; the reloaded entity counts from 0 again.
        arachnoid.getPersistentData().putLong("avdp_low_health_air_raid_last", 50_000L);

        // Ten ticks in, the arachnoid must have risen above y = 5.
        tick(10);
        assertTrue(arachnoid.getY() > 5.0D);
        ChronoShotEntity shot = new ChronoShotEntity(level);
        shot.setOwner(arachnoid);
        shot.setPos(0, 5, 0);
        // A ChronoShot owned by the raiding arachnoid is refused: addFreshEntity returns false and
        // the shot ends up removed.
        assertFalse(level.addFreshEntity(shot));
        assertTrue(shot.isRemoved());

        String log = log(() -> tick(70));

        assertTrue(log.contains("EXPLOSIVE AIR HEADBUTT PULSE 1"));
        assertTrue(log.contains("EXPLOSIVE AIR HEADBUTT FINISHED"));
        float pulse = helicopter.getMaxHealth() * 0.04F;
        float lost = helicopter.getMaxHealth() - helicopter.getHealth();
        // Each pulse removes 4% of max health, so the loss must be a whole number of pulses: with
        // a max of 100, a loss of 8 leaves a remainder of 0.
        assertEquals(0.0F, lost % pulse, 1.0E-3F);
        // At least one pulse must land, and engine health may be at most 45 plus 0.25 for each of
        // the 70 ticks, which is 62.5.
        assertTrue(lost >= pulse && helicopter.getMainEngineHealth() <= 45.0F + 0.25F * 70);
        assertFalse(arachnoid.isNoGravity());
    }

    @Test
    void losingTheTargetAbortsTheRaidAndAStalledArachnoidGetsARaidReserved() {
        Ah6Entity lost = spawn(new Ah6Entity(level), 20, 10, 0);
        ArachnoidTrisectorEntity raider = woundedNear(lost, 0);
        tick(5);
        // Five ticks in, the raid is airborne with gravity off.
        assertTrue(raider.isNoGravity());
        String aborted = log(() -> {
            // The target vanishes mid-raid; within one tick the raid must log its abort and give
            // gravity back.
            lost.discard();
            tick(1);
        });
        assertTrue(aborted.contains("GREEN AIR-RUSH ABORT RECOVERY"));
        assertFalse(raider.isNoGravity());

        // This second pair sits near x = 200, clear of the first.
        ArachnoidTrisectorEntity stalled = woundedNear(spawn(new Ah6Entity(level), 205, 10, 0), 200);
        // A raid ran just now, so its cooldown blocks the next one; the last anti-stall predates a reload.
        stalled.getPersistentData().putLong("avdp_low_health_air_raid_last", 0L);
        // The anti-stall stamp of 50000 lies above the new entity's tickCount.
        stalled.getPersistentData().putLong("avdp_green_raid_stuck_force_last", 50_000L);
        // For 99 ticks no raid may start; within the next two ticks the anti-stall must fire and
        // start the ascent.
        String waiting = log(() -> tick(99));
        assertFalse(waiting.contains("GREEN ASCENSION START"));
        String reserved = log(() -> tick(2));
        assertTrue(reserved.contains("GREEN AIR-RAID ANTI-STALL"));
        assertTrue(reserved.contains("GREEN ASCENSION START"));
    }

    @Test
    void noRaidStartsWhileATankSlamHoldsRaidsOff() {
        ArachnoidTrisectorEntity arachnoid = woundedNear(spawn(new Ah6Entity(level), 20, 10, 0), 0);
        // The target is switched to a tank's pilot 25 blocks away while the helicopter stays
        // nearby; the slam must start and no ascent may follow.
        arachnoid.setTarget(rider(spawn(new M1a2Entity(level), -25, 0, 0)));

        String log = log(() -> tick(40));

        assertTrue(log.contains("TRIANGULAR TANK SLAM START"));
        assertFalse(log.contains("GREEN ASCENSION START"));
    }

    /** An Arachnoid at half health on the ground at x, near a piloted helicopter. */
    private ArachnoidTrisectorEntity woundedNear(Ah6Entity helicopter, double x) {
        // Mounts a pilot but sets no target on the arachnoid.
        rider(helicopter);
        ArachnoidTrisectorEntity arachnoid = spawn(new ArachnoidTrisectorEntity(level), x, 0, 0);
        arachnoid.setHealth(arachnoid.getMaxHealth() * 0.5F);
        return arachnoid;
    }

    private static boolean latched(ArachnoidTrisectorEntity arachnoid, Ah6Entity helicopter) {
        double dx = arachnoid.getX() - helicopter.getX();
        double dz = arachnoid.getZ() - helicopter.getZ();
        // Latched means gravity is off and the horizontal distance from the helicopter's centre is
        // 3.375 within 0.01; height is not checked.
        return arachnoid.isNoGravity() && Math.abs(Math.sqrt(dx * dx + dz * dz) - 3.375D) < 0.01D;
    }
}
