/*
 * Decides when a spider moth enters its exclusive "blue" attack against a vehicle, and applies the
 * staged effects of a normal grab. isExclusiveBlue reads the moth's raw blue state, checks that
 * its target rides a supported vehicle with no grabs recorded, and then uses the moth's tick count
 * with persistent arm and cooldown ages to limit how often the attack is armed. applyNormalGrab
 * removes five percent of the vehicle's maximum health on each stage, and then disables components
 * depending on the stage and the vehicle kind.
 */
package com.pedro.arphexvehicle;

final class SpiderMothAttackCoordinator {
    private static final String GRAB_COUNT = "arphex_vehicle_moth_grab_count";
    private static final String LAST_GRAB_TIME = "arphex_vehicle_moth_last_grab_time";
    private static final String BLUE_NEXT_AGE = "arphex_vehicle_moth_blue_next_age";
    private static final String BLUE_ARMED_AGE = "arphex_vehicle_moth_blue_armed_age";
    private static final int BLUE_COOLDOWN_TICKS = 1200;
    private static final float GRAB_DAMAGE_FRACTION = 0.05F;

    private SpiderMothAttackCoordinator() {
    }

    /**
     * Once the state, vehicle and grab-count gates pass, the result is true either on the tick the
     * attack was armed or whenever the cooldown has ended, even when the moth is still out of
     * range. Example: at tick 500 with BLUE_NEXT_AGE 0 and a gap of 3.0, the attack arms,
     * BLUE_NEXT_AGE becomes 1700, and the result is true. At tick 600 the ages differ and 600 <
     * 1700, so the result is false.
     */
    static boolean isExclusiveBlue(Object spiderMoth) {
        if (!rawBlueState(spiderMoth)) return false;
        Object driven = ReflectionBridge.mobTarget(spiderMoth);
        Object vehicle = ReflectionBridge.rootVehicle(driven);
        if (vehicle == null || !ReflectionBridge.isSbwVehicle(vehicle)) {
            return false;
        }
        if (!ReflectionBridge.isGroundVehicle(vehicle) && !ReflectionBridge.isHelicopter(vehicle)) {
            return false;
        }
        // The grab count is stored as a double and rounded, so 0.4 counts as zero.
        int count = (int)Math.round(ReflectionBridge.persistentDouble(vehicle, GRAB_COUNT, 0.0));
        if (count > 0) {
            return false;
        }
        // A negative tick count is clamped to 0.
        int tick = Math.max(0, ReflectionBridge.tickCount(spiderMoth));
        if (ReflectionBridge.persistentLong(spiderMoth, BLUE_ARMED_AGE, Long.MIN_VALUE) == (long)tick) {
            return true;
        }
        if (tick < ReflectionBridge.persistentLong(spiderMoth, BLUE_NEXT_AGE, 0L)) return false;
        double gap = ReflectionBridge.distance(spiderMoth, vehicle);
        // The range is at least 3.8. Example: with a width of 4.0 it is 4.0 * 0.6 + 1.8 = 4.2.
        double approachRange = Math.max(3.8, ReflectionBridge.entityWidth(vehicle) * 0.6 + 1.8);
        if (Double.isFinite(gap) && gap <= approachRange) {
            ReflectionBridge.putPersistentLong(spiderMoth, BLUE_ARMED_AGE, tick);
            ReflectionBridge.putPersistentLong(spiderMoth, BLUE_NEXT_AGE, tick + BLUE_COOLDOWN_TICKS);
            // Arming clears the vehicle's grab count and last grab time.
            ReflectionBridge.putPersistentDouble(vehicle, GRAB_COUNT, 0.0);
            ReflectionBridge.putPersistentLong(vehicle, LAST_GRAB_TIME, 0L);
        }
        return true;
    }

    /**
     * Stages outside 1 to 3, or a null vehicle, do nothing. Example: with maximum health 200 and
     * current health 30, the hull drops to 30 - 10 = 20. Health is left untouched when either
     * value is non-positive or not finite, but the stage effects and messages still follow.
     */
    static void applyNormalGrab(Object spiderMoth, Object vehicle, int stage) {
        if (vehicle == null || stage < 1 || stage > 3) {
            return;
        }
        float maximum = ReflectionBridge.vehicleMaxHealth(vehicle);
        float current = ReflectionBridge.vehicleHealth(vehicle);
        if (maximum > 0.0f && current > 0.0f && Float.isFinite(maximum) && Float.isFinite(current)) {
            float fivePercent = maximum * GRAB_DAMAGE_FRACTION;
            ReflectionBridge.setVehicleHealth(vehicle, Math.max(0.0f, current - fivePercent));
        }
        if (stage == 1) {
            System.out.println("[ArPhEx Vehicle Damage 2.9.7] SPIDER MOTH GRAB 1/3: hull damage=5%; no component sabotage.");
            return;
        }
        // The helicopter check runs first, so a vehicle that also counts as a ground vehicle gets
        // helicopter effects. A vehicle of neither kind takes only the hull damage and prints
        // nothing.
        if (ReflectionBridge.isHelicopter(vehicle)) {
            if (stage == 2) {
                breakMainEngine(vehicle);
                System.out.println("[ArPhEx Vehicle Damage 2.9.7] SPIDER MOTH GRAB 2/3: hull damage=5%; main helicopter engine destroyed.");
            } else {
                breakSubEngine(vehicle);
                System.out.println("[ArPhEx Vehicle Damage 2.9.7] SPIDER MOTH GRAB 3/3: hull damage=5%; tail/sub engine destroyed.");
            }
            return;
        }
        if (ReflectionBridge.isGroundVehicle(vehicle)) {
            if (stage == 2) {
                ReflectionBridge.breakTurret(vehicle);
                System.out.println("[ArPhEx Vehicle Damage 2.9.7] SPIDER MOTH GRAB 2/3: hull damage=5%; turret/cannon disabled.");
            } else {
                breakMainEngine(vehicle);
                ejectCurrentTarget(spiderMoth, vehicle);
                System.out.println("[ArPhEx Vehicle Damage 2.9.7] SPIDER MOTH GRAB 3/3: hull damage=5%; engine destroyed and driver ejected.");
            }
        }
    }

    /**
     * Three sources are checked in order: a synced data flag, a persistent flag, then a persistent
     * number. The number defaults to 1.65 when absent, which is not above 1.69, so it then reads
     * as false.
     */
    private static boolean rawBlueState(Object spiderMoth) {
        if (spiderMoth == null) {
            return false;
        }
        if (ReflectionBridge.syncedBoolean(spiderMoth, "net.arphex.entity.SpiderMothEntity", "DATA_growattack")) {
            return true;
        }
        if (ReflectionBridge.persistentBoolean(spiderMoth, "growattack")) {
            return true;
        }
        double enbeetee = ReflectionBridge.persistentDouble(spiderMoth, "enbeetee", 1.65);
        return Double.isFinite(enbeetee) && enbeetee > 1.69;
    }

    /**
     * Each setter is optional, since invokeAny returns false when the method is missing. The
     * fraction-based damage then runs regardless of their results.
     */
    private static void breakMainEngine(Object vehicle) {
        ReflectionCache.invokeAny(vehicle, new String[]{"setMainEngineHealth"}, new Object[]{Float.valueOf(0.0f)});
        ReflectionCache.invokeAny(vehicle, new String[]{"setMainEngineDamaged"}, new Object[]{Boolean.TRUE});
        ReflectionBridge.damageMainEngineToFraction(vehicle, 0.0);
    }

    private static void breakSubEngine(Object vehicle) {
        ReflectionCache.invokeAny(vehicle, new String[]{"setSubEngineHealth"}, new Object[]{Float.valueOf(0.0f)});
        ReflectionCache.invokeAny(vehicle, new String[]{"setSubEngineDamaged"}, new Object[]{Boolean.TRUE});
    }

    /**
     * Only a target whose root vehicle is this exact vehicle instance is dismounted and pushed
     * away.
     */
    private static void ejectCurrentTarget(Object spiderMoth, Object vehicle) {
        Object driver = ReflectionBridge.mobTarget(spiderMoth);
        if (driver == null || ReflectionBridge.rootVehicle(driver) != vehicle) {
            return;
        }
        ReflectionCache.invokeAny(driver, new String[]{"stopRiding", "m_8127_"}, new Object[0]);
        ReflectionBridge.pushAway(driver, vehicle, 0.85, 0.32);
    }
}
