/*
 * Scripts an Arachnoid leap at a nearby helicopter, latches it to one side of the hull and spends
 * timed hull hits before wrecking the main engine. tryStart checks gates, range, height and a
 * cooldown stored on the mob, then records a GrabState in the shared weak map and suspends
 * gravity, physics, targeting and navigation. handleActive, given a tick number for one mob, and
 * enforceEndOfLevelTick, run after level or server ticks, both advance the flight through the
 * pounce controller or pin a latched mob to its side point. attach switches to the latched phase,
 * strike spends the hits, and the removal paths go through detachAndRemove, which restores the mob
 * and drops its entry. migrateLegacyConfig separately rewrites the anti-air keys in the config
 * file, once.
 */
package com.pedro.arphexvehicle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Scripted Arachnoid pounce onto helicopters.
 *
 * <p>The Arachnoid commits to a 22-48 tick arc towards the side of the helicopter. If it reaches
 * the hull, it latches on and spends four hits for 35% of the maximum hull health, then destroys
 * the main engine. Pilot and passengers are not damaged directly.
 */
final class ArachnoidHelicopterGrabHooks {
    /**
     * Persistent-data key holding the tick of the last launch; tryStart subtracts it from the
     * current tick to enforce the cooldown.
     */
    private static final String COOLDOWN_KEY = "avdp_arach_anti_air_leap";
    private static final double MAX_HORIZONTAL_RANGE = 36.0;
    private static final double MINIMUM_HEIGHT = 1.0;
    private static final double MAXIMUM_HEIGHT = 72.0;
    /**
     * Distance in blocks from the side attachment point within which a flight that is at least 60%
     * done latches on.
     */
    private static final double CAPTURE_RADIUS = 8.0;
    /**
     * Share of maximum hull health spread over the hits: 0.35 / 4 = 0.0875, the per-hit factor
     * strike uses.
     */
    private static final double TOTAL_DAMAGE_FRACTION = 0.35;
    private static final int DAMAGE_HITS = 4;
    /**
     * Spacing between hits: a latch at tick T hits at T+2, T+10, T+18 and T+26, inside the 62-tick
     * attachment timeout.
     */
    private static final int HIT_INTERVAL_TICKS = 8;
    private static final int ATTACHMENT_TIMEOUT_TICKS = 62;

    /**
     * One active pounce or latch per mob. Weak keys let an entry disappear once the mob object is
     * no longer reachable elsewhere; check-then-put steps still lock the map explicitly, since the
     * wrapper only guards single calls.
     */
    private static final Map<Object, GrabState> STATES =
        Collections.synchronizedMap(new WeakHashMap<Object, GrabState>());

    private ArachnoidHelicopterGrabHooks() {}

    /**
     * Returns without writing when the file is missing or already contains the marker header line,
     * so repeated calls leave a migrated file alone.
     */
    static void migrateLegacyConfig() {
        Path path = Paths.get("config", "arphex_vehicle_damage_patch.toml");
        if (!Files.exists(path)) return;
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            for (String line : lines)
                if (line.strip().equals("# --- 2.0.0 cinematic combat expansion ---")) return;

            // Insertion order fixes the order in which keys absent from the file are appended.
            Map<String, String> updates = new LinkedHashMap<String, String>();
            updates.put("arachnoid_anti_air_leap_lifetime_ticks", "120");
            updates.put("arachnoid_anti_air_horizontal_range", "36.0");
            updates.put("arachnoid_anti_air_minimum_height", "1.0");
            updates.put("arachnoid_anti_air_maximum_height", "72.0");
            updates.put("arachnoid_anti_air_midair_steering", "1.0");
            updates.put("arachnoid_anti_air_contact_range", "8.0");
            updates.put("arachnoid_anti_air_max_health_damage_fraction", "0.35");
            updates.put("arachnoid_anti_air_minimum_damage", "0.0");
            updates.put("arachnoid_anti_air_leap_cooldown_ticks", "1200");
            updates.put("arachnoid_anti_air_engine_remaining_fraction", "0.0");

            List<String> result = new ArrayList<String>();
            boolean comment = false;
            for (String line : lines) {
                String trimmed = line.strip();
                int equals = trimmed.indexOf('=');
                // The key is the lower-cased text before the first '='. Lines with no '=' or
                // starting with it, such as blanks, get an empty key and are copied unchanged; a
                // commented-out setting keeps its '#' in the key and is not matched.
                String key = equals > 0 ? trimmed.substring(0, equals).strip().toLowerCase(Locale.ROOT) : "";
                // remove lets each key match once: a second line with the same key finds null and
                // is copied as it stands, and whatever is left in the map afterwards was not in
                // the file.
                String replacement = updates.remove(key);
                if (replacement != null) {
                    // The header pair is written once, directly above the first replaced key.
                    if (!comment) {
                        result.add("# --- 2.0.0 cinematic combat expansion ---");
                        result.add("# Scripted arc now commits late in flight, allowing a very difficult sharp-maneuver dodge; 36 blocks, 35% damage and a 60-second cooldown.");
                        comment = true;
                    }
                    // Replaced lines are normalised to "key = value", dropping any spacing or
                    // inline comment they had.
                    result.add(key + " = " + replacement);
                } else {
                    result.add(line);
                }
            }
            if (!updates.isEmpty()) {
                // Separates the appended keys with a blank line unless the output already ends
                // with one.
                if (!result.isEmpty() && !result.get(result.size() - 1).isEmpty()) result.add("");
                if (!comment) {
                    result.add("# --- 2.0.0 cinematic combat expansion ---");
                    result.add("# Scripted arc now commits late in flight, allowing a very difficult sharp-maneuver dodge; 36 blocks, 35% damage and a 60-second cooldown.");
                }
                for (Map.Entry<String, String> entry : updates.entrySet())
                    result.add(entry.getKey() + " = " + entry.getValue());
            }
            Files.write(path, result, StandardCharsets.UTF_8);
            System.out.println("[ArPhEx Vehicle Damage Patch] Migrated anti-air configuration to the 2.0.0 cinematic combat values (36-block range, 35% hull damage, 60-second cooldown).");
        } catch (Exception error) {
            // Any read or write failure is only reported; the caller continues with the file as it
            // was found.
            System.err.println("[ArPhEx Vehicle Damage Patch] Could not migrate 1.8.0 anti-air config: " + error.getMessage());
        }
    }

    /**
     * Starts a pounce only when every gate passes; other controllers get the first say, and a
     * run-up intercept consumes the call. No state in this class changes on an early return.
     */
    static void tryStart(Object mob, Object helicopter, int tick, int attackState,
                         VehiclePatchConfig config) {
        if (!GroundedPounceGate.canStart(mob)) return;
        if (LowHealthAirRaidController.isActive(mob)) return;
        if (ArachnoidRunUpController.intercept(mob, helicopter, tick, attackState, config)) return;
        if (mob == null || helicopter == null || config == null || !config.enabled
                || !config.arachnoidAntiAirLeapEnabled || !ReflectionBridge.isHelicopter(helicopter))
            return;
        // A mob already pouncing or latched is not restarted.
        synchronized (STATES) { if (STATES.containsKey(mob)) return; }

        double horizontal = ReflectionBridge.horizontalDistance(mob, helicopter);
        double height = ReflectionBridge.verticalDifference(mob, helicopter);
        // Rejects NaN or infinite readings, targets beyond 36 blocks horizontally, and height
        // differences outside 1 to 72 blocks.
        if (!Double.isFinite(horizontal) || !Double.isFinite(height) || horizontal > MAX_HORIZONTAL_RANGE
                || height < MINIMUM_HEIGHT || height > MAXIMUM_HEIGHT) return;

        // Cooldown is floored at 20 ticks whatever the config holds.
        int cooldown = Math.max(20, config.arachnoidAntiAirLeapCooldownTicks);
        // A mob with no stored launch reads Long.MIN_VALUE / 4, so the difference is huge and
        // positive without overflowing long arithmetic and the first pounce is allowed.
        if (tick - ReflectionBridge.persistentLong(mob, COOLDOWN_KEY, Long.MIN_VALUE / 4L) < cooldown) return;

        double[] start = ReflectionBridge.position(mob);
        double[] spiderCenter = ReflectionBridge.centerPosition(mob);
        double[] helicopterCenter = ReflectionBridge.centerPosition(helicopter);
        // Flight time grows with 3D distance: 20 blocks gives 18 + 6.4 = 24.4, rounded to 24
        // ticks; under 12.5 blocks it floors at 22, and it caps at 48.
        int flightDuration = (int) Math.round(clamp(18.0 + ReflectionBridge.distance(mob, helicopter) * 0.32,
            22.0, 48.0));
        // Arc apex: horizontal 20 and height 10 give 7 + 3.2 + 0.8 = 11 blocks, kept within 8 to
        // 20.
        double arcHeight = clamp(7.0 + horizontal * 0.16 + Math.max(0.0, height) * 0.08, 8.0, 20.0);
        double side = chooseSideSign(spiderCenter, helicopterCenter, helicopter);
        Object originalTarget = ReflectionBridge.mobTarget(mob);
        // The flight may overrun its nominal duration by 20 ticks before it is abandoned.
        GrabState state = new GrabState(helicopter, originalTarget, tick, tick + flightDuration + 20,
            flightDuration, start[0], start[1], start[2], arcHeight, side);
        synchronized (STATES) { STATES.put(mob, state); }
        // The cooldown starts at launch, not on completion, so a missed leap costs the full
        // cooldown too.
        ReflectionBridge.putPersistentLong(mob, COOLDOWN_KEY, tick);
        // Target, navigation, gravity and physics are suspended so other movement does not fight
        // the scripted path; detachAndRemove restores gravity, physics and the saved target.
        clearCombatTarget(mob);
        stopNavigation(mob);
        setNoGravity(mob, true);
        setNoPhysics(mob, true);
        setImpulse(mob);
        System.out.println("[ArPhEx Vehicle Damage Patch] SCRIPTED ARACHNOID POUNCE START: range="
            + oneDecimal(horizontal) + ", height=" + oneDecimal(height) + ", duration="
            + flightDuration + " ticks, attackState=" + attackState + ".");
    }

    /**
     * Returns true while this class is steering the mob and false when there is no entry or the
     * entry just ended without a latch; a latch timeout still returns true.
     */
    static boolean handleActive(Object mob, int tick, VehiclePatchConfig config) {
        GrabState state;
        synchronized (STATES) { state = STATES.get(mob); }
        if (state == null) return false;
        Object helicopter = state.helicopter;
        if (mob == null || helicopter == null || ReflectionBridge.isRemoved(mob)
                || ReflectionBridge.isRemoved(helicopter) || !ReflectionBridge.isHelicopter(helicopter)) {
            detachAndRemove(mob, state, false);
            return false;
        }
        // Re-cleared on each call so a target or path set elsewhere since the last call does not
        // take effect.
        clearCombatTarget(mob);
        stopNavigation(mob);
        if (state.attached) {
            // A latch that outlives its 62 ticks ends with a push even if hits remain.
            if (tick > state.attachmentExpireTick) {
                detachAndRemove(mob, state, true);
                return true;
            }
            holdOnHelicopter(mob, helicopter, state);
            // At most one hit per call, and none after the fourth; the fourth hit detaches inside
            // strike.
            if (tick >= state.nextHitTick && state.hits < DAMAGE_HITS) strike(mob, helicopter, state, tick);
            return true;
        }

        // An unlatched flight past launch + duration + 20 ends without a push.
        if (tick > state.flightExpireTick) {
            detachAndRemove(mob, state, false);
            return false;
        }
        scriptedPounce(mob, helicopter, state, tick);
        // Fraction of the nominal flight elapsed, clamped to 0..1; 15 ticks into a 24-tick flight
        // gives 0.625, late enough for attach to accept.
        double progress = clamp((tick - state.launchTick) / (double) Math.max(1, state.flightDurationTicks), 0.0, 1.0);
        double[] side = attachmentPoint(mob, helicopter, state.sideSign);
        // Capture is measured from the mob's position, not its centre, to the side point.
        double captureDistance = distanceToPoint(mob, side[0], side[1], side[2]);
        if (captureDistance <= CAPTURE_RADIUS || progress >= 2.0)
            attach(mob, helicopter, state, tick, captureDistance, progress);
        return true;
    }

    /**
     * Re-applies the pounce or latch at the end of a level tick. Entries whose mob or helicopter
     * is gone are dropped; with a level given, only entries in that level are handled.
     */
    static void enforceEndOfLevelTick(Object level) {
        List<Map.Entry<Object, GrabState>> snapshot;
        // Copies the entries first because detachAndRemove removes from STATES during the loop.
        synchronized (STATES) { snapshot = new ArrayList<Map.Entry<Object, GrabState>>(STATES.entrySet()); }
        for (Map.Entry<Object, GrabState> entry : snapshot) {
            Object mob = entry.getKey();
            GrabState state = entry.getValue();
            Object helicopter = state == null ? null : state.helicopter;
            if (mob == null || helicopter == null || ReflectionBridge.isRemoved(mob)
                    || ReflectionBridge.isRemoved(helicopter)
                    || !ReflectionBridge.isHelicopter(helicopter)) {
                detachAndRemove(mob, state, false);
                continue;
            }
            // With a level given, entries in other levels are skipped but kept; a null level
            // handles every entry.
            if (level != null && (!ReflectionBridge.belongsToLevel(mob, level)
                    || !ReflectionBridge.belongsToLevel(helicopter, level))) continue;
            clearCombatTarget(mob);
            stopNavigation(mob);
            // The pounce advances on the mob's own tick count, since no tick is passed in here.
            if (state.attached) holdOnHelicopter(mob, helicopter, state);
            else scriptedPounce(mob, helicopter, state, ReflectionBridge.tickCount(mob));
        }
    }

    private static void scriptedPounce(Object mob, Object helicopter, GrabState state, int tick) {
        // The state, carrying the start point, arc height and side, is handed to the dodgeable
        // pounce controller, which moves the mob.
        DodgeablePounceController.update(mob, helicopter, state, tick);
    }


    private static void attach(Object mob, Object helicopter, GrabState state, int tick,
                               double captureDistance, double flightProgress) {
        // Captures before 60% of the flight are ignored, so the mob keeps flying until late in the
        // arc.
        if (flightProgress < 0.6) return;
        state.attached = true;
        state.attachmentExpireTick = tick + ATTACHMENT_TIMEOUT_TICKS;
        // The first hit comes 2 ticks after the latch, and the 62-tick timeout leaves room for all
        // four at 8-tick spacing.
        state.nextHitTick = tick + 2;
        state.hits = 0;
        setNoGravity(mob, true);
        setNoPhysics(mob, true);
        holdOnHelicopter(mob, helicopter, state);
        System.out.println("[ArPhEx Vehicle Damage Patch] ARACHNOID LATCHED TO HELICOPTER SIDE: captureDistance="
            + oneDecimal(captureDistance) + ", flightProgress=" + oneDecimal(flightProgress * 100.0)
            + "%; beginning four 8.75% hull strikes.");
    }

    /**
     * Pins the mob to the side point on each call and copies the hull's velocity so it moves with
     * the helicopter; fall distance is zeroed so a later fall counts from the release point.
     */
    private static void holdOnHelicopter(Object mob, Object helicopter, GrabState state) {
        double[] attachment = attachmentPoint(mob, helicopter, state.sideSign);
        double[] velocity = ReflectionBridge.velocity(helicopter);
        setNoGravity(mob, true);
        setNoPhysics(mob, true);
        setPosition(mob, attachment[0], attachment[1], attachment[2]);
        setVelocity(mob, velocity[0], velocity[1], velocity[2]);
        faceEntity(mob, helicopter);
        setImpulse(mob);
        clearFallDistance(mob);
    }

    /**
     * Offsets from the hull centre along (cos yaw, sin yaw) by side × lateralDistance and drops
     * 46% of the mob's height. A 2-wide hull gives max(3.25, 1.3 + 1.75 = 3.05) = 3.25; a 4-wide
     * hull gives 4.35.
     */
    private static double[] attachmentPoint(Object mob, Object helicopter, double side) {
        double[] hullCenter = ReflectionBridge.centerPosition(helicopter);
        double yawRadians = Math.toRadians(entityYaw(helicopter));
        double sin = Math.sin(yawRadians);
        double cos = Math.cos(yawRadians);
        double hullWidth = Math.max(1.0, ReflectionBridge.entityWidth(helicopter));
        double mobHeight = Math.max(1.0, ReflectionBridge.entityHeight(mob));
        double lateralDistance = Math.max(3.25, hullWidth * 0.65 + 1.75);
        double x = hullCenter[0] + cos * side * lateralDistance;
        double y = hullCenter[1] - mobHeight * 0.46;
        double z = hullCenter[2] + sin * side * lateralDistance;
        return new double[]{x, y, z};
    }

    /**
     * Projects the mob's offset onto the axis attachmentPoint uses, so the mob latches on the side
     * it leapt from; a zero projection picks +1.
     */
    private static double chooseSideSign(double[] mobCenter, double[] helicopterCenter, Object helicopter) {
        double yawRadians = Math.toRadians(entityYaw(helicopter));
        double sin = Math.sin(yawRadians);
        double cos = Math.cos(yawRadians);
        double dx = mobCenter[0] - helicopterCenter[0];
        double dz = mobCenter[2] - helicopterCenter[2];
        double side = dx * cos + dz * sin;
        return side < 0.0 ? -1.0 : 1.0;
    }

    private static void strike(Object mob, Object helicopter, GrabState state, int tick) {
        float max = ReflectionBridge.vehicleMaxHealth(helicopter);
        // Falls back to current health, at least 1, when maximum health is not finite or not
        // positive.
        if (!Float.isFinite(max) || max <= 0.0F) max = Math.max(1.0F, ReflectionBridge.vehicleHealth(helicopter));
        // One of four equal hits making up 35% of the maximum hull health.
        float requested = max * 0.0875F;
        // Each attempt counts toward the four hits whatever amount was actually applied.
        float applied = ReflectionBridge.applyVehicleDamage(helicopter, mob, requested);
        state.hits++;
        state.nextHitTick = tick + HIT_INTERVAL_TICKS;
        System.out.println("[ArPhEx Vehicle Damage Patch] Arachnoid helicopter latch hit " + state.hits
            + "/" + DAMAGE_HITS + ": requested=" + oneDecimal(requested)
            + ", applied=" + oneDecimal(applied) + ".");
        if (state.hits >= DAMAGE_HITS) {
            // The engine is zeroed through the bridge and again through direct setters, then read
            // back for the log.
            ReflectionBridge.damageMainEngineToFraction(helicopter, 0.0);
            destroyMainEngineFallback(helicopter);
            float engineAfter = readMainEngineHealth(helicopter);
            // The helicopter is pushed away from the mob before the mob is released and pushed off
            // in turn.
            ReflectionBridge.pushAway(helicopter, mob, 0.12, -0.70);
            detachAndRemove(mob, state, true);
            System.out.println("[ArPhEx Vehicle Damage Patch] ARACHNOID LATCH COMPLETE: 35% maximum hull damage; main engine="
                + oneDecimal(engineAfter) + "; pilot/passengers were not directly damaged; 60-second cooldown armed.");
        }
    }

    private static float readMainEngineHealth(Object helicopter) {
        // Reads 0 when the getter is missing or returns a non-number.
        Object result = invokeValue(helicopter, new String[]{"getMainEngineHealth"});
        return result instanceof Number number ? number.floatValue() : 0.0F;
    }

    private static void destroyMainEngineFallback(Object helicopter) {
        // Return values are ignored, so each setter is attempted regardless of the others.
        invokeAny(helicopter, new String[]{"setMainEngineHealth"}, Float.valueOf(0.0F));
        invokeAny(helicopter, new String[]{"setMainEngineDamaged"}, Boolean.TRUE);
        invokeAny(helicopter, new String[]{"handlePartHealth"});
    }

    /**
     * push is true only for endings after a latch (timeout or last hit); flight failures release
     * the mob in place.
     */
    private static void detachAndRemove(Object mob, GrabState state, boolean push) {
        if (mob != null) {
            setNoGravity(mob, false);
            setNoPhysics(mob, false);
            if (push && state != null && state.helicopter != null)
                ReflectionBridge.pushAway(mob, state.helicopter, 0.65, 0.35);
            // Restores the target saved at launch only if it still exists.
            restoreCombatTarget(mob, state == null ? null : state.originalTarget);
        }
        // Removal runs even for a null mob so an entry with a cleared key cannot linger.
        synchronized (STATES) { STATES.remove(mob); }
    }

    private static void clearCombatTarget(Object mob) {
        // Wrapping null in an Object[] makes the varargs call pass one null argument instead of a
        // null array.
        invokeAny(mob, new String[]{"setTarget", "m_6710_"}, new Object[]{null});
    }

    private static void restoreCombatTarget(Object mob, Object target) {
        if (target != null && !ReflectionBridge.isRemoved(target))
            invokeAny(mob, new String[]{"setTarget", "m_6710_"}, target);
    }

    private static void stopNavigation(Object mob) {
        Object navigation = invokeValue(mob, new String[]{"getNavigation", "m_21573_"});
        if (navigation != null) invokeAny(navigation, new String[]{"stop", "m_26573_"});
    }

    private static void faceEntity(Object mob, Object target) {
        double[] a = ReflectionBridge.centerPosition(mob);
        double[] b = ReflectionBridge.centerPosition(target);
        double dx = b[0] - a[0];
        double dz = b[2] - a[2];
        // Yaw in degrees from atan2(-dx, dz): a target straight along +z gives 0, one along +x
        // gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        invokeAny(mob, new String[]{"setYRot", "m_146922_"}, Float.valueOf(yaw));
        invokeAny(mob, new String[]{"setYHeadRot", "m_5616_"}, Float.valueOf(yaw));
        // Body and head rotation fields are written directly as well as through the setters.
        setField(mob, Float.valueOf(yaw), "yBodyRot", "f_20883_");
        setField(mob, Float.valueOf(yaw), "yHeadRot", "f_20885_");
    }

    private static double entityYaw(Object entity) {
        // Tries the getter, then the field, then 0.
        Object value = invokeValue(entity, new String[]{"getYRot", "m_146908_"});
        if (value instanceof Number number) return number.doubleValue();
        Number field = readNumberField(entity, "yRot", "f_19857_");
        return field == null ? 0.0 : field.doubleValue();
    }

    private static double distanceToPoint(Object mob, double x, double y, double z) {
        double[] p = ReflectionBridge.position(mob);
        double dx = p[0] - x;
        double dy = p[1] - y;
        double dz = p[2] - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static void setPosition(Object entity, double x, double y, double z) {
        // The raw setter is tried only when the first call reports failure.
        if (!invokeAny(entity, new String[]{"setPos", "m_6034_"}, Double.valueOf(x), Double.valueOf(y), Double.valueOf(z)))
            invokeAny(entity, new String[]{"setPosRaw", "m_20343_"}, Double.valueOf(x), Double.valueOf(y), Double.valueOf(z));
    }

    private static void setVelocity(Object entity, double x, double y, double z) {
        ReflectionCache.setVelocity(entity, x, y, z);
    }

    private static void setNoGravity(Object entity, boolean value) {
        invokeAny(entity, new String[]{"setNoGravity", "m_20242_"}, Boolean.valueOf(value));
    }

    private static void setNoPhysics(Object entity, boolean value) {
        setField(entity, Boolean.valueOf(value), "noPhysics", "f_19861_");
    }

    private static void setImpulse(Object entity) {
        setField(entity, Boolean.TRUE, "hasImpulse", "f_19812_");
    }

    private static void clearFallDistance(Object entity) {
        setField(entity, Float.valueOf(0.0F), "fallDistance", "f_19789_");
    }

    private static Object invokeValue(Object target, String[] names, Object... args) {
        return ReflectionCache.invokeValue(target, names, args);
    }

    private static boolean invokeAny(Object target, String[] names, Object... args) {
        return ReflectionCache.invokeAny(target, names, args);
    }

    private static boolean setField(Object target, Object value, String... names) {
        return ReflectionCache.setField(target, value, names);
    }

    private static Number readNumberField(Object target, String... names) {
        return ReflectionCache.readNumberField(target, names);
    }

    private static boolean matchesName(String actual, String[] expected) {
        for (String name : expected) if (name.equals(actual)) return true;
        return false;
    }

    /**
     * A null argument fits any non-primitive parameter; otherwise the value's class must be
     * assignable to the parameter type, with primitives boxed first. Only expected.length entries
     * are checked, so actual must be at least that long.
     */
    private static boolean compatible(Class<?>[] expected, Object[] actual) {
        for (int i = 0; i < expected.length; i++) {
            Object value = actual[i];
            if (value == null) {
                if (expected[i].isPrimitive()) return false;
            } else if (!box(expected[i]).isAssignableFrom(value.getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each primitive to its wrapper so isAssignableFrom can match boxed arguments; reference
     * types pass through.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    private static double lerp(double start, double end, double delta) { return start + (end - start) * delta; }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String oneDecimal(double value) { return String.format(Locale.ROOT, "%.1f", value); }

    /**
     * Per-mob record: the final fields are fixed at launch, while attached, attachmentExpireTick,
     * nextHitTick and hits are set by attach and strike.
     */
    private static final class GrabState {
        final Object helicopter;
        final Object originalTarget;
        final int launchTick;
        final int flightExpireTick;
        final int flightDurationTicks;
        final double startX;
        final double startY;
        final double startZ;
        final double arcHeight;
        final double sideSign;
        boolean attached;
        int attachmentExpireTick;
        int nextHitTick;
        int hits;

        GrabState(Object helicopter, Object originalTarget, int launchTick, int flightExpireTick,
                  int flightDurationTicks, double startX, double startY, double startZ,
                  double arcHeight, double sideSign) {
            this.helicopter = helicopter;
            this.originalTarget = originalTarget;
            this.launchTick = launchTick;
            this.flightExpireTick = flightExpireTick;
            this.flightDurationTicks = flightDurationTicks;
            this.startX = startX;
            this.startY = startY;
            this.startZ = startZ;
            this.arcHeight = arcHeight;
            this.sideSign = sideSign;
        }
    }
}
