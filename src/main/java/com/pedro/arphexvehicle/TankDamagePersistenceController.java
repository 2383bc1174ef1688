/*
 * Makes an arachnoid's grab on a tank damage that tank's engine, and sometimes lets a weak
 * arachnoid pick a charge at a tank. Each tick, every tank in the level looks for the nearest
 * grabbing arachnoid (attack state 1) within 14 blocks. A hit drops the engine to 25% and holds it
 * there for 400 ticks, with a 40-tick gap before the next hit can count. After the tank loop,
 * low-health arachnoids may switch to attack state 1, so the tanks react on the next tick.
 */
package com.pedro.arphexvehicle;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

final class TankDamagePersistenceController {
    private static final String ENGINE_LOCK_KEY = "avdp_engine_lock_until";
    private static final String LAST_TRIGGER_KEY = "avdp_last_arach_grab_trigger";
    private static final String HEADBUTT_KEY = "avdp_low_health_headbutt_preference";
    private static final int ENGINE_LOCK_TICKS = 400;

    private TankDamagePersistenceController() {}

    /**
     * Must run once per level tick. It reads tick counts from the tanks themselves, so the
     * cooldowns and lock windows are measured in each tank's own ticks.
     */
    static void tick(Object level, Set<Object> tanks, Set<Object> arachnoids) {
        for (Object tank : tanks) {
            if (!ReflectionBridge.belongsToLevel(tank, level)) continue;
            int now = ReflectionBridge.tickCount(tank);
            // Sets the turret lock to the far-past sentinel on every tick, so the turret is never
            // held by this class.
            ReflectionBridge.putPersistentLong(tank, "avdp_turret_lock_until", Long.MIN_VALUE / 4L);
            Object grab = nearbyGrabArachnoid(tank, arachnoids, level);
            // Long.MIN_VALUE / 4 means "never triggered": now minus it is a huge positive number
            // without overflowing, so a first grab always passes the 40-tick gap. With plain
            // Long.MIN_VALUE the subtraction would wrap around to a negative value.
            if (grab != null && now - ReflectionBridge.persistentLong(tank, LAST_TRIGGER_KEY, Long.MIN_VALUE / 4L) >= 40L) {
                ReflectionBridge.putPersistentLong(tank, LAST_TRIGGER_KEY, now);
                // A grab at tick 1000 locks the engine until tick 1400.
                ReflectionBridge.putPersistentLong(tank, ENGINE_LOCK_KEY, now + ENGINE_LOCK_TICKS);
                ReflectionBridge.damageMainEngineToFraction(tank, 0.25D);
                AdvancedRuntime.forceEngineFraction(tank, 0.25D);
                System.out.println("[ArPhEx Vehicle Damage Patch] TANK ENGINE DAMAGE ACTIVE: engine held at 25%; turret uses normal SBW recovery.");
            }
            long until = ReflectionBridge.persistentLong(tank, ENGINE_LOCK_KEY, Long.MIN_VALUE / 4L);
            // Inside the lock window the 25% cap is applied again on every fifth tick. With a lock
            // to 1400, that happens at 1000, 1005, …, 1400, which undoes any repair in between.
            if (now <= until && now % 5 == 0) {
                ReflectionBridge.damageMainEngineToFraction(tank, 0.25D);
                AdvancedRuntime.forceEngineFraction(tank, 0.25D);
            }
        }
        preferDesperateHeadbutt(level, tanks, arachnoids);
    }

    /**
     * Only an arachnoid that is alive, at 50% health or less, idle (attack state 0), not in a
     * run-up or air raid, and targeting a tank within 14 blocks qualifies. After that it needs 180
     * ticks since its last choice and a 4-in-100 roll. State 1 is exactly what nearbyGrabArachnoid
     * looks for.
     */
    private static void preferDesperateHeadbutt(Object level, Set<Object> tanks, Set<Object> arachnoids) {
        for (Object arachnoid : arachnoids) {
            if (!ReflectionBridge.belongsToLevel(arachnoid, level) || !AdvancedRuntime.alive(arachnoid)) continue;
            if (AdvancedRuntime.healthFraction(arachnoid) > 0.50D || ArachnoidRunUpController.isActive(arachnoid) || LowHealthAirRaidController.isActive(arachnoid)) continue;
            if (AdvancedRuntime.attackState(arachnoid) != 0) continue;
            Object target = ReflectionBridge.rootVehicle(ReflectionBridge.mobTarget(arachnoid));
            if (!ReflectionBridge.isTank(target) || !ReflectionBridge.belongsToLevel(target, level)) continue;
            double d = ReflectionBridge.distance(arachnoid, target);
            // Infinite or NaN distances are skipped along with anything past 14 blocks.
            if (!Double.isFinite(d) || d > 14.0D) continue;
            int now = ReflectionBridge.tickCount(arachnoid);
            if (now - ReflectionBridge.persistentLong(arachnoid, HEADBUTT_KEY, Long.MIN_VALUE / 4L) < 180L) continue;
            if (ThreadLocalRandom.current().nextInt(100) >= 4) continue;
            ReflectionBridge.putPersistentLong(arachnoid, HEADBUTT_KEY, now);
            AdvancedRuntime.setAttackState(arachnoid, 1);
            System.out.println("[ArPhEx Vehicle Damage Patch] LOW-HEALTH HEADBUTT PREFERENCE: Arachnoid chose a desperate vehicle charge.");
        }
    }

    /**
     * Returns the closest arachnoid in state 1 within 14 blocks, or null if there is none. Because
     * the test uses <=, the later one in iteration order wins a tie.
     */
    private static Object nearbyGrabArachnoid(Object tank, Set<Object> arachnoids, Object level) {
        Object best = null;
        double bestDist = 14.0D;
        for (Object arachnoid : arachnoids) {
            if (!ReflectionBridge.belongsToLevel(arachnoid, level)) continue;
            if (AdvancedRuntime.attackState(arachnoid) != 1) continue;
            double d = ReflectionBridge.distance(tank, arachnoid);
            if (Double.isFinite(d) && d <= bestDist) { bestDist = d; best = arachnoid; }
        }
        return best;
    }
}
