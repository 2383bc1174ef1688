/*
 * Cooldown check and start marker for the low-health raid stamp, using the same
 * avdp_low_health_air_raid_last key as LowHealthAirRaidController. blocked compares the current
 * tick with that stamp against 2400 ticks. markStarted writes the stamp only when executeNow is
 * true.
 */
package com.pedro.arphexvehicle;

final class LowHealthRaidGate {
    private static final String LAST_RAID = "avdp_low_health_air_raid_last";
    private static final int COOLDOWN_TICKS = 2400;

    private LowHealthRaidGate() {
    }

    static boolean blocked(Object arachnoid, String lastRaidKey) {
        int now = ReflectionBridge.tickCount(arachnoid);
        // The far-past default means an Arachnoid with no stored stamp is not blocked.
        long last = ReflectionBridge.persistentLong(
            arachnoid,
            LAST_RAID,
            Long.MIN_VALUE / 4L
        );
        return now - last < COOLDOWN_TICKS;
    }

    static void markStarted(Object arachnoid, String lastRaidKey, boolean executeNow) {
        if (executeNow) {
            ReflectionBridge.putPersistentLong(
                arachnoid,
                LAST_RAID,
                ReflectionBridge.tickCount(arachnoid)
            );
        }
        // The used flag is set on every call, even when executeNow is false.
        ReflectionBridge.putPersistentBoolean(
            arachnoid,
            "avdp_low_health_air_raid_used",
            true
        );
    }
}
