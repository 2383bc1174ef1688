/*
 * Runs each tick over the tracked projectiles and smoke entities of one level. A projectile within
 * range of a smoke entity has its lock broken and is flagged with the same persistent flags that
 * NeutralizedProjectileDamageGuard checks. A neutralized projectile has its broken lock maintained
 * on every later tick.
 */
package com.pedro.arphexvehicle;

import java.util.Set;

final class SmokeGravitonController {
    private static final double SMOKE_RADIUS = 12.0;

    private SmokeGravitonController() {
    }

    /**
     * Entities from other levels are skipped in both sets.
     */
    static void tick(Object level, Set<Object> projectiles, Set<Object> smokes) {
        for (Object projectile : projectiles) {
            if (!AdvancedRuntime.sameLevel(projectile, level)) continue;
            // A fresh check needs both flags to be absent. A projectile that has either one goes
            // straight to lock maintenance.
            if (!ReflectionBridge.persistentBoolean(projectile, "avdp_lock_broken")
                    && !ReflectionBridge.persistentBoolean(projectile, "avdp_countermeasure_neutralized")) {
                Object smoke = nearestSmoke(projectile, smokes, level);
                if (smoke == null) continue;
                // The lock is broken before the flags are written. The flags are written even when
                // diverted is false.
                boolean diverted = ReflectionBridge.breakProjectileLock(projectile, 75.0);
                ReflectionBridge.putPersistentBoolean(projectile, "avdp_lock_broken", true);
                ReflectionBridge.putPersistentBoolean(projectile, "avdp_countermeasure_neutralized", true);
                ReflectionBridge.putPersistentBoolean(projectile, "bpp_neutralized", true);
                // Stores the projectile's own tick count at the moment it was neutralized.
                ReflectionBridge.putPersistentLong(projectile, "avdp_neutralized_tick", ReflectionBridge.tickCount(projectile));
                CountermeasureGhostDamageGuard.neutralizedNow(level, projectile);
                System.out.println("[ArPhEx Vehicle Damage Patch] SMOKE COUNTERMEASURE / GRAVITON SHOT ACTIVE: projectile visibly diverted; lock broken=" + diverted + ", targeted ghost-damage guard armed.");
                // The continue means a newly neutralized projectile gets no lock maintenance until
                // the next tick.
                continue;
            }
            ReflectionBridge.maintainBrokenProjectileLock(projectile);
        }
    }

    private static Object nearestSmoke(Object projectile, Set<Object> smokes, Object level) {
        Object smoke = null;
        // Each hit shrinks the radius, so the nearest smoke within SMOKE_RADIUS wins; with equal
        // distances the later candidate wins because of <=. Non-finite distances are skipped.
        double radius = SMOKE_RADIUS;
        for (Object candidate : smokes) {
            if (!AdvancedRuntime.sameLevel(candidate, level)) continue;
            double distance = ReflectionBridge.distance(projectile, candidate);
            if (!Double.isFinite(distance) || !(distance <= radius)) continue;
            radius = distance;
            smoke = candidate;
        }
        return smoke;
    }
}
