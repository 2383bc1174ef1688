/*
 * After an interrupted raid, rewinds the shooter's stored last-raid tick by its health-based
 * cooldown minus 200. At 0.20 health the cooldown is 700, so the stored value becomes tickCount
 * minus 500.
 */
package com.pedro.arphexvehicle;

final class AirRaidRetryPolicy {
    private static final String LAST_RAID = "avdp_low_health_air_raid_last";

    private AirRaidRetryPolicy() {}

    static void markAbort(Object shooter) {
        if (shooter == null || ReflectionBridge.isRemoved(shooter)) return;
        double fraction = AdvancedRuntime.healthFraction(shooter);
        int cooldown = fraction <= 0.15D ? 500 : fraction <= 0.25D ? 700 : fraction <= 0.35D ? 1100 : 1600;
        ReflectionBridge.putPersistentLong(shooter, LAST_RAID, ReflectionBridge.tickCount(shooter) - Math.max(0, cooldown - 200));
        System.out.println(ArPhExVehicleDamagePatch.LOG_PREFIX + " GREEN AIR-RUSH ABORT RECOVERY: target lifecycle interrupted; a fresh attempt may be reserved after 10 seconds.");
    }
}
